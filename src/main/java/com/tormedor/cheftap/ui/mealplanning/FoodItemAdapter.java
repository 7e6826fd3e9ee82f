/*
 * Shows the entries of either a food menu or a meal in a RecyclerView, with one extra "add" row
 * after the last entry. Only one source is set at a time, because each constructor sets one field
 * and each setter clears the other. Rows show a photo, a name and list indicators. Taps and
 * overflow menu choices first pass a ProFeatureManager availability check, then either change the
 * model directly or call back into the Listener. Drag-and-drop moves an entry within the backing
 * list, asks the model to reorder, saves it through ChefTapDBAdapter and rebinds every row.
 */
package com.tormedor.cheftap.ui.mealplanning;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.FoodMenuItem;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealItem;
import com.tormedor.cheftap.ui.recipedisplay.RecipeActivity;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;
import com.tormedor.cheftap.widgets.ListItemActionButtonViewHolder;

import java.util.Objects;

/**
 * Adapter listing the items of a food menu or a meal, followed by an "add item" action row.
 */
public class FoodItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements DraggableItemAdapter<RecyclerView.ViewHolder> {
    /**
     * Used for logging and for the title and indicator feature checks. The overflow menus pass a
     * different tag string to ProFeatureManager.
     */
    private static final String LOG_TAG = "FoodItemAdapter";

    /**
     * View types: a regular item, and the trailing action button.
     */
    private static final int ITEM_TYPE  = 0;
    /**
     * getItemViewType returns this only for the position equal to the entry count, which is the
     * trailing add row.
     */
    private static final int ACTION_TYPE  = 1;

    // The attaching activity will be the place where an item is edited/deleted.
    public interface Listener {
        /**
         * Serves as the Intent context for RecipeActivity and supplies the fragment manager for
         * planning dialogs. Callers wrap it in Objects.requireNonNull before starting an activity
         * or showing a dialog.
         */
        AppCompatActivity getParentActivity();
        void onAddItem();
        /**
         * Used only from the food menu overflow menu. Meal entries open PlanItemDialogFragment
         * themselves instead.
         */
        void onPlanFoodMenuItem(FoodMenuItem foodMenuItem);
        void onDeleteItem(FoodMenuItem foodMenuItem);
        void onDeleteItem(MealItem mealItem);
        void toggleShopItem(FoodMenuItem foodMenuItem);
        void toggleShopItem(MealItem mealItem);
        /**
         * Called after a make-list toggle from either overflow menu and after every drag ends.
         */
        void refreshUI();
    }

    /**
     * Set together with m_meal only through the constructors and setters, so at most one of the
     * two is non-null. The binders, counts and ids all branch on which one is set.
     */
    private FoodMenu m_foodMenu;
    private Meal m_meal;
    private final Listener m_listener;


    /**
     * Stable ids are enabled so that getItemId's hashed entry ids let RecyclerView match rows
     * across the frequent notifyDataSetChanged calls.
     */
    FoodItemAdapter( Listener listener, FoodMenu foodMenu) {
        m_listener = listener;
        m_foodMenu = foodMenu;

        setHasStableIds( true );
    }

    FoodItemAdapter( Listener listener, Meal meal) {
        m_listener = listener;
        m_meal     = meal;

        setHasStableIds( true );
    }

    /**
     * Clearing m_foodMenu first matters because every branch checks m_foodMenu before m_meal. A
     * leftover menu would hide the new meal.
     */
    public void setMeal( Meal meal ) {
        m_foodMenu = null;
        m_meal = meal;
        this.notifyDataSetChanged();
    }

    public void setFoodMenu( FoodMenu foodMenu ) {
        m_meal = null;
        m_foodMenu = foodMenu;
        this.notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        // Any view type other than ACTION_TYPE gets the entry layout and this class's draggable
        // ViewHolder.
        if( viewType != ACTION_TYPE ) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.food_item_content, parent, false);
            return new ViewHolder(itemView);
        }

        return new ListItemActionButtonViewHolder( LayoutInflater.from( parent.getContext() ), parent );
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Dispatch uses the holder's class rather than the position. Entry holders go to whichever
        // source is currently set.
        if( holder instanceof ListItemActionButtonViewHolder ) {
            onBindActionHolder( (ListItemActionButtonViewHolder)holder, position);
        }
        else if( m_foodMenu != null ) {
            onBindFoodMenuViewHolder((ViewHolder) holder, position);
        }
        else if( m_meal != null ) {
            onBindMealViewHolder( (ViewHolder)holder, position );
        }
    }

    @Override
    public int getItemCount() {
        // The total is the entry count plus one for the add row. For example, three menu items
        // give four rows, with the add row at position 3. With neither source set there are no
        // rows at all, not even the add row.
        int count = 0;
        if( m_foodMenu != null ) {
            count += m_foodMenu.getItems().size();
        }
        else if( m_meal != null ) {
            count += m_meal.getMealItems().size();
        }
        else {
            return 0;
        }

        return count+1;
    }

    @Override
    public long getItemId(int position) {
        // Fixed id kept for positions past the end of the list, which in practice is the add row.
        long id = 1486025453;

        // The size check stops the add row's position from indexing past the list. The id's int
        // hashCode is widened to long.
        if( m_foodMenu != null && m_foodMenu.getItems().size() > position ) {
            id = m_foodMenu.getItems().get( position ).getId().hashCode();
        }
        else if( m_meal != null && m_meal.getMealItems().size() > position ) {
            id = m_meal.getMealItems().get( position ).getId().hashCode();
        }

        return id;
    }

    @Override
    public int getItemViewType (int position) {
        // The last position holds the action button.
        int count = 0;
        if( m_foodMenu != null ) {
            count = m_foodMenu.getItems().size();
        }
        else if( m_meal != null ) {
            count = m_meal.getMealItems().size();
        }

        // Example: a meal with two items gives count 2, so position 2 is the action row and
        // positions 0 and 1 are items. When no source is set, count is 0, but getItemCount then
        // reports no rows, so this is never asked.
        if( position == count ) {
            return ACTION_TYPE;
        }
        return ITEM_TYPE;
    }


    // Menu Item
    private void onBindFoodMenuViewHolder(ViewHolder holder, int position) {
        // The position is below the list size here, because onBindViewHolder routes the last
        // position to the action holder.
        final FoodMenuItem foodMenuItem = m_foodMenu.getItems().get( position );
        final Context context = holder.itemView.getContext();

        // Stores the bound model on the row view itself.
        holder.itemView.setTag( foodMenuItem );

        // Set the photo.
        PhotoCache.loadPhoto( context, foodMenuItem,
                GraphicsUtils.dp2pixels(context, 48.0F), holder.photo,
                () -> {
                    // This callback, handed to PhotoCache.loadPhoto with a 48dp target size
                    // converted to pixels, only gives Product items a green oval background. Other
                    // types keep whatever background the photo view has.
                    if (foodMenuItem.getType() == FoodMenuItem.Type.Product) {
                        // Colored circle background for products.
                        GradientDrawable diamond = new GradientDrawable();

                        diamond.setShape( GradientDrawable.OVAL );
                        diamond.setColor( context.getResources().getColor(R.color.ct_v2_ab_green ) );

                        holder.photo.setBackground( diamond );
                    }
                });

        // Set the name
        holder.title.setText(foodMenuItem.getName(context));
        // Only Recipe items react to a title tap. The MENU feature check must pass before
        // RecipeActivity is opened with the item's id under the "com.cheftap.recipe_id" extra.
        holder.title.setOnClickListener((view) -> {
            if( foodMenuItem.getType() == FoodMenuItem.Type.Recipe ) {
                ProFeatureManager.isAvailable(
                        ProFeatureManager.Type.MENU,
                        context,
                        LOG_TAG,
                        new ProFeatureManager.ProFeatureResult() {
                            @Override
                            public void result(boolean available) {
                                // Nothing happens when the feature is unavailable.
                                if (available) {
                                    Intent recipeActivity = new Intent(m_listener.getParentActivity(), RecipeActivity.class);
                                    recipeActivity.putExtra("com.cheftap.recipe_id", foodMenuItem.getItemId());
                                    Objects.requireNonNull(m_listener.getParentActivity()).startActivity(recipeActivity);
                                }
                            }
                        });
            }
        });

        // Set the visibility of the indicators.
        boolean isOnPlan = foodMenuItem.isOnMealPlan( context );
        // Both branches set visibility because recycled holders keep the previous row's state.
        // INVISIBLE, unlike GONE, keeps the indicator's space, so food menu rows keep a fixed
        // layout.
        if( isOnPlan ) {
            holder.planIndicator.setVisibility(View.VISIBLE);
        }
        else {
            holder.planIndicator.setVisibility(View.INVISIBLE);
        }

        boolean isOnMakeList = foodMenuItem.isOnMakeList(context);
        if( isOnMakeList ) {
            holder.makeIndicator.setVisibility(View.VISIBLE);
        }
        else {
            holder.makeIndicator.setVisibility(View.INVISIBLE);
        }

        boolean isOnShoppingList = foodMenuItem.isOnGroceryList(context);
        if( isOnShoppingList ) {
            holder.shopIndicator.setVisibility(View.VISIBLE);
        }
        else {
            holder.shopIndicator.setVisibility(View.INVISIBLE);
        }

        // Setup overflow menu button.
        holder.overflowMenu.setOnClickListener( view ->
        {
            // The popup is built on each click, so its labels reflect the item's state at tap time
            // rather than at bind time.
            PopupMenu popupMenu = new PopupMenu( holder.itemView.getContext(), holder.overflowMenu);
            popupMenu.inflate( R.menu.menu_add_edit_item);

            // Label options can be an update depending on state of the item.
            if( foodMenuItem.isOnGroceryList(view.getContext()) ) {
                // The shopping option changes to its removal wording when the item is already on
                // the grocery list. The same applies to the make option just below.
                popupMenu.getMenu().findItem( R.id.shop).setTitle( R.string.remove_from_shopping_list );
            }
            if( foodMenuItem.isOnMakeList(view.getContext()) ) {
                popupMenu.getMenu().findItem( R.id.make).setTitle( R.string.meal_add_edit_remove_make_list );
            }

            popupMenu.setOnMenuItemClickListener(item ->
            {
                // Every menu choice is gated by the PLAN feature check. The click handler returns
                // true right after starting the check, whatever the result.
                ProFeatureManager.isAvailable(
                        ProFeatureManager.Type.PLAN,
                        holder.itemView.getContext(),
                        "MealAddEditModalAdapter", new ProFeatureManager.ProFeatureResult() {
                            @Override
                            public void result(boolean available) {
                                if (available) {
                                    switch (item.getItemId()) {
                                        // The make list is toggled on the model here, then every
                                        // row is rebound and the listener is asked to refresh.
                                        // Shop and remove are left entirely to the listener.
                                        case R.id.make:
                                            if (m_listener != null) {
                                                foodMenuItem.toggleMakeList( context );
                                                notifyDataSetChanged();
                                                m_listener.refreshUI();
                                            }
                                            break;
                                        // Planning a food menu item is passed to the listener,
                                        // unlike meal items, which open the dialog here.
                                        case R.id.plan:
                                            if (m_listener != null) {
                                                m_listener.onPlanFoodMenuItem(foodMenuItem);
                                            }
                                            break;
                                        case R.id.remove:
                                            if (m_listener != null) {
                                                // Any Throwable from the listener's delete is logged
                                                // rather than thrown out of the menu callback.
                                                try {
                                                    m_listener.onDeleteItem( foodMenuItem );
                                                } catch (Throwable e) {
                                                    Log.e( LOG_TAG, "Unable to delete item!", e );
                                                }
                                            }
                                            break;
                                        case R.id.shop:
                                            if (m_listener != null) {
                                                m_listener.toggleShopItem(foodMenuItem);
                                            }
                                            break;
                                    }
                                }
                            }});
                return true;
            });

            popupMenu.show();
        });
    }

    // Meal Item
    private void onBindMealViewHolder(ViewHolder holder, int position) {
        // Meal rows pass no photo callback, so no product background is added here.
        final MealItem mealItem = m_meal.getMealItems().get( position );
        final Context context = holder.itemView.getContext();

        holder.itemView.setTag( mealItem );

        // Set the photo.
        PhotoCache.loadPhoto( context, mealItem,
                GraphicsUtils.dp2pixels(context, 48.0F), holder.photo,
                null);

        // Set the name
        holder.title.setText( mealItem.getName(context) );
        // Unlike food menu rows, the title tap uses the PLAN check. A Recipe opens RecipeActivity,
        // a Menu opens its detail screen with the food menu loaded through getFoodMenu(context),
        // and any other type does nothing.
        holder.title.setOnClickListener((view) -> {
            ProFeatureManager.isAvailable(
                    ProFeatureManager.Type.PLAN,
                    context,
                    LOG_TAG,
                    new ProFeatureManager.ProFeatureResult() {
                        @Override
                        public void result(boolean available) {
                            if( available ) {
                                if( mealItem.getType() == MealItem.Type.Recipe ) {
                                    Intent recipeActivity = new Intent( m_listener.getParentActivity(), RecipeActivity.class);
                                    recipeActivity.putExtra("com.cheftap.recipe_id", mealItem.getItemId() );
                                    Objects.requireNonNull(m_listener.getParentActivity()).startActivity( recipeActivity );
                                }
                                else if( mealItem.getType() == MealItem.Type.Menu ) {
                                    MenuDetailActivity.launchMenuDetailActivity(m_listener.getParentActivity(), mealItem.getFoodMenu( context) );
                                }
                            }
                        }
                    });
        });

        // Set the visibility of the indicators.
        // No plan indicator for meal items.
        holder.planIndicator.setVisibility(View.GONE);

        // Make list.
        boolean isOnMakeList = mealItem.isOnMakeList( context );
        // Meal rows use GONE, so absent indicators take no space. The make indicator is only
        // shown, and only clickable, while the item is on the make list. Tapping it toggles the
        // item off again.
        if( isOnMakeList ) {
            holder.makeIndicator.setVisibility(View.VISIBLE);

            // Tapping the indicator toggles the make list.
            holder.makeIndicator.setOnClickListener((view) -> ProFeatureManager.isAvailable(
                    ProFeatureManager.Type.PLAN,
                    context,
                    LOG_TAG,
                    new ProFeatureManager.ProFeatureResult() {
                        @Override
                        public void result(boolean available) {
                            if( available ) {
                                mealItem.toggleMakeList(context);
                                // Only this adapter is rebound here. No refreshUI call is made,
                                // unlike the overflow menu's make option.
                                notifyDataSetChanged();
                            }
                        }
                    }));
        }
        else {
            holder.makeIndicator.setVisibility(View.GONE);
        }

        // Shopping list
        boolean isOnShoppingList = mealItem.isOnShoppingList( context );
        // Like the make indicator, this is only visible while the item is on the shopping list. A
        // tap hands the toggle to the listener.
        if( isOnShoppingList ) {
            holder.shopIndicator.setVisibility(View.VISIBLE);
            holder.shopIndicator.setOnClickListener((view) -> ProFeatureManager.isAvailable(
                    ProFeatureManager.Type.PLAN,
                    context,
                    LOG_TAG,
                    new ProFeatureManager.ProFeatureResult() {
                        @Override
                        public void result(boolean available) {
                            if( available ) {
                                m_listener.toggleShopItem( mealItem );
                            }
                        }
                    }));
        }
        else {
            holder.shopIndicator.setVisibility(View.GONE);
        }

        // Setup overflow menu button.
        holder.overflowMenu.setOnClickListener( view ->
        {
            PopupMenu popupMenu = new PopupMenu( holder.itemView.getContext(), holder.overflowMenu);
            // Meal entries use their own menu resource but handle the same option ids as food menu
            // items.
            popupMenu.inflate( R.menu.meal_add_edit_item);

            // Label options can be an update depending on state of the item.
            if( mealItem.isOnShoppingList(view.getContext()) ) {
                popupMenu.getMenu().findItem( R.id.shop).setTitle( R.string.remove_from_shopping_list );
            }
            if( mealItem.isOnMakeList(view.getContext()) ) {
                popupMenu.getMenu().findItem( R.id.make).setTitle( R.string.meal_add_edit_remove_make_list );
            }

            popupMenu.setOnMenuItemClickListener(item ->
            {
                ProFeatureManager.isAvailable(
                        ProFeatureManager.Type.PLAN,
                        holder.itemView.getContext(),
                        "MealAddEditModalAdapter", new ProFeatureManager.ProFeatureResult() {
                            @Override
                            public void result(boolean available) {
                                if( available ) {
                                    switch (item.getItemId()) {
                                        case R.id.make:
                                            if (m_listener != null) {
                                                mealItem.toggleMakeList( context );
                                                notifyDataSetChanged();
                                                m_listener.refreshUI();
                                            }
                                            break;
                                        case R.id.plan:
                                            if (m_listener != null) {
                                                // Only Recipe and Product items open a planning
                                                // dialog, each built from the item id with the other
                                                // two arguments null. Other types, such as Menu,
                                                // fall to default and do nothing.
                                                switch(mealItem.getType()) {
                                                    case Recipe:
                                                        PlanItemDialogFragment.newRecipeInstance(mealItem.getItemId(), null, null)
                                                                .show(Objects.requireNonNull(m_listener.getParentActivity()).getSupportFragmentManager(), "PlanItemDialogFragment");
                                                        break;
                                                    case Product:
                                                        PlanItemDialogFragment.newProductInstance(mealItem.getItemId(), null, null)
                                                                .show(Objects.requireNonNull(m_listener.getParentActivity()).getSupportFragmentManager(), "PlanItemDialogFragment");
                                                        break;
                                                    default:
                                                        break;
                                                }

                                            }
                                            break;
                                        case R.id.remove:
                                            if (m_listener != null) {
                                                try {
                                                    m_listener.onDeleteItem( mealItem );
                                                } catch (Throwable e) {
                                                    Log.e( LOG_TAG, "Unable to delete item!", e );
                                                }
                                            }
                                            break;
                                        case R.id.shop:
                                            if (m_listener != null) {
                                                m_listener.toggleShopItem(mealItem);
                                            }
                                            break;
                                    }
                                }
                            }});
                return true;
            });

            popupMenu.show();
        });
    }

    /**
     * Extends the drag library's holder so it can track drag state on each entry row. The add row
     * uses a different holder class.
     */
    class ViewHolder extends AbstractDraggableItemViewHolder
    {
        final ImageView photo;
        final TextView title;
        final ImageView shopIndicator;
        final ImageView makeIndicator;
        final ImageView planIndicator;
        final ImageView overflowMenu;

        ViewHolder( View itemView) {
            super( itemView );
            photo     = itemView.findViewById( R.id.photo );
            title     = itemView.findViewById( R.id.title );
            // The three indicators are cast explicitly to ImageView. The visibility and click
            // handling in both binders rely on these ids being present in food_item_content.
            shopIndicator  = (ImageView)itemView.findViewById( R.id.on_shopping_list);
            makeIndicator  = (ImageView)itemView.findViewById( R.id.on_make_list);
            planIndicator  = (ImageView)itemView.findViewById( R.id.on_plan);
            overflowMenu = itemView.findViewById( R.id.overflow_menu );
        }
    }


    /**
     * The label depends on which source is set. The click always calls onAddItem, checking only
     * that a listener exists.
     */
    private void onBindActionHolder( ListItemActionButtonViewHolder holder, int position) {
        // If a food menu.
        if( m_foodMenu != null ) {
            holder.setText(holder.itemView.getContext().getString(R.string.list_action_button_food_menu));
        }
        else if( m_meal != null ) {
            holder.setText(holder.itemView.getContext().getString(R.string.list_action_button_meal));
        }
        holder.setOnClickListener( (view) -> {
            if( m_listener != null ) {
                m_listener.onAddItem();
            }
        });
    }

    // -------- Support for Draggable List -----------------------------------------------------

    @Override
    public boolean onCheckCanStartDrag(RecyclerView.ViewHolder holder, int position, int x, int y) {
        // Dragging may start from any touch point on any row, since no handle area or position is
        // checked.
        return true;
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {
        // The entry is removed and then reinserted at toPosition. For example, [A, B, C] moved
        // from 0 to 2 becomes [B, C] and then [B, C, A]. The model's reorder method runs before
        // saving, so the saved copy reflects the new order.
        try {
            if (m_foodMenu != null) {
                // Move item in place.
                FoodMenuItem item = m_foodMenu.getItems().remove(fromPosition);
                m_foodMenu.getItems().add(toPosition, item);
                m_foodMenu.reorderItems();
                // Save it.
                ChefTapDBAdapter.getInstance(Objects.requireNonNull(m_listener.getParentActivity())).saveFoodMenu(m_foodMenu);
            } else  if (m_meal != null) {
                // Move item in place.
                MealItem item = m_meal.getMealItems().remove(fromPosition);
                m_meal.getMealItems().add(toPosition, item);
                m_meal.reorderMealItems();
                // Save it.
                ChefTapDBAdapter.getInstance(Objects.requireNonNull(m_listener.getParentActivity())).saveMeal(m_meal);
            }
            notifyDataSetChanged();
        }
        catch( Throwable e) {
            // Ignore failed moves.
        }
    }

    /**
     * With three entries, dropping at position 3 is refused, because getItemViewType reports the
     * action row there.
     */
    @Override
    public boolean onCheckCanDrop(int draggingPosition, int dropPosition) {
        // Any drop position except the trailing action row is accepted. Other invalid moves are
        // handled by the catch in onMoveItem.
        return getItemViewType(dropPosition) != ACTION_TYPE;
    }

    /**
     * Nothing is needed at drag start. Saving happens in onMoveItem and refreshing in
     * onItemDragFinished.
     */
    @Override
    public void onItemDragStarted(int position) {
        // Starting to drag the item.
    }

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {
        // The listener refreshes after every drag, whether or not the drop was accepted.
        m_listener.refreshUI();
    }

    @Override
    public ItemDraggableRange onGetItemDraggableRange(RecyclerView.ViewHolder holder, int position) {
        // no drag-sortable range specified
        return null;
    }

    private interface Draggable extends DraggableItemConstants {}

}
