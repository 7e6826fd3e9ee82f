/*
 * Shows one food menu read from the database by the id in the fragment's arguments, with a
 * drag-reorderable list of its recipe and product items and a Plan/Shop/Make button bar. Control
 * enters through onResume, where reloadUI reloads the menu and, once a PLAN feature check passes,
 * fills the title, list and bar. User actions arrive as adapter and dialog callbacks that edit the
 * menu, the meal plan, the Make list or the grocery lists, and most are gated by ProFeatureManager
 * checks. Grocery-list removals run in AsyncTasks that reach back to the fragment through weak
 * references. Snackbars offer undo, and the fields m_snackbar, m_deletedMenuItem, m_productUndo
 * and m_toList carry the pending state between a snackbar's action and its dismissal callback.
 */
package com.tormedor.cheftap.ui.mealplanning;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.FoodMenuItem;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealItem;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.ui.dialogs.megafinder.MegaFinderDialogFragment;
import com.tormedor.cheftap.ui.grocerylist.AddProductToListDialogFragment;
import com.tormedor.cheftap.ui.grocerylist.GroceryParserMediator;
import com.tormedor.cheftap.ui.grocerylist.ShoppingListListActivity;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;
import com.tormedor.cheftap.widgets.ActionStateRecipeBar;
import com.tormedor.cheftap.widgets.chips.ProductChip;
import com.tormedor.cheftap.widgets.chips.RecipeChip;
import com.pchmn.materialchips.model.ChipInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

/**
 * A fragment representing a single Food Menu detail screen.
 */
public class MenuDetailFragment extends Fragment implements
    AddProductToListDialogFragment.AddProductToListDialogFragmentListener,
    FoodItemAdapter.Listener,
    PlanItemDialogFragment.Listener
{

    /**
     * Argument key holding the menu id; reloadUI loads nothing and leaves the screen untouched
     * when the arguments lack it.
     */
    public static final String ARG_MENU_ID = "menu_id";
    private static final String LOG_TAG = "MenuDetailFragment";

    /**
     * Built once on the first setupRecyclerView call; later reloads hand it the freshly loaded
     * menu rather than rebuilding the drag-and-drop wiring.
     */
    private FoodItemAdapter m_adapter = null;
    /**
     * Replaced by a fresh database read on every reloadUI, so any cached reference to an older
     * FoodMenu object goes stale after a reload.
     */
    private FoodMenu        m_foodMenu;
    private TextInputLayout m_titleLayout;
    /**
     * The single current snackbar; each place that shows a new one dismisses this first, and
     * dismissal callbacks compare against it to learn whether they were replaced.
     */
    private Snackbar        m_snackbar = null;
    /**
     * Set in onActivityCreated; refreshUI does nothing while it is still null.
     */
    private MenuDetailFragmentListener m_listener = null;
    /**
     * Set by shopProduct before the add-to-list dialog opens; onBeforeProductAdded returns early
     * while it is null, and onAddProductDialogCancelled clears it.
     */
    private Product         m_productUndo;  // Undo/pause product add
    private GroceryList     m_toList;       // Undo/pause product add
    /**
     * Spinner created by removeAllItemsFromShoppingLists and then updated and dismissed by
     * RemoveAllItemsTask through its weak reference.
     */
    private ProgressDialog  m_shopProgress = null;
    /**
     * Holds only the most recent parse started by startShopAllRecipes or shopRecipe; each new
     * parse overwrites it, and onDestroy cancels whichever one it holds.
     */
    private GroceryParserMediator m_groceryParserMediator = null;
    private int m_selectedPosition = -1;
    /**
     * Menu item removed by the last onDeleteItem, kept so its snackbar's undo can put it back;
     * cleared by that undo or by the snackbar's dismissal while it is still the same item.
     */
    private FoodMenuItem m_deletedMenuItem = null;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate
     * the fragment (e.g. upon screen orientation changes).
     */
    public MenuDetailFragment() {
    }

    /** {@inheritDoc} */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Add a menu to this fragment
        setHasOptionsMenu(true);
    }

    /** {@inheritDoc} */
    @Override
    public void onCreateOptionsMenu( @NonNull Menu menu, MenuInflater inflater ) {
        // Adds the food_menu_detail entries to the options menu; onOptionsItemSelected only acts
        // on the delete entry.
        inflater.inflate(R.menu.food_menu_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected( final MenuItem item ) {
        // The delete only runs from the MENU feature callback and only for the delete entry. The
        // method returns super's result for every item without using the callback's outcome.
        ProFeatureManager.isAvailable( ProFeatureManager.Type.MENU,
                                       Objects.requireNonNull( getActivity() ),
                                       LOG_TAG,
                                       new ProFeatureManager.ProFeatureResult() {
                                           @Override
                                           public void result( boolean available ) {
                                               if ( available ) {
                                                   if ( item.getItemId() == R.id.food_menu_detail_delete ) {
                                                       deleteMenu();
                                                   }
                                               }
                                           }
                                       } );
        return super.onOptionsItemSelected( item );
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState ) {

        // The view is not attached here; reloadUI later looks up the title, list and bar inside it
        // through getView.
        return inflater.inflate( R.layout.menu_detail, container, false );
    }

    /** {@inheritDoc} */
    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        super.onActivityCreated( savedInstanceState );

        // The host activity must implement MenuDetailFragmentListener; any other host fails at
        // once with Fragment's unchecked InstantiationException rather than with a later cast
        // error.
        if ( !( getActivity() instanceof MenuDetailFragmentListener ) ) {
            throw new InstantiationException(
                    "Containing Activity must support MenuEditActivityFragmentListener", null );
        }
        m_listener = ( MenuDetailFragmentListener ) getActivity();
    }

    /** {@inheritDoc} */
    @Override
    public void onPause() {
        super.onPause();
    }

    /** {@inheritDoc} */
    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume rereads the menu from the database, so edits made on other
        // screens show up when the user returns.
        reloadUI();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reset the menu items state
        Objects.requireNonNull( getActivity() ).invalidateOptionsMenu();

        // Only the last started parse is cancelled, since each parse overwrites the field.
        if ( m_groceryParserMediator != null ) {
            m_groceryParserMediator.cancel();
        }
    }

    @Override
    public AppCompatActivity getParentActivity() {
        // Supplies the host to the adapter; the cast requires the host to be an AppCompatActivity.
        return (AppCompatActivity) getActivity();
    }

    /**
     * Opens the plan dialog for the item's recipe id or product id, with this fragment as the
     * dialog's listener; items of any other type open nothing.
     */
    @Override
    public void onPlanFoodMenuItem( FoodMenuItem foodMenuItem ) {

        // Pop plan dialog
        if ( foodMenuItem.getType() == FoodMenuItem.Type.Recipe ) {
            PlanItemDialogFragment dialog = PlanItemDialogFragment
                    .newRecipeInstance( foodMenuItem.getItemId(), null, null );
            dialog.setListener( this );
            dialog.show( Objects.requireNonNull( getActivity() ).getSupportFragmentManager(),
                         "PlanItemDialogFragment" );
        }
        else if ( foodMenuItem.getType() == FoodMenuItem.Type.Product ) {
            PlanItemDialogFragment dialog = PlanItemDialogFragment
                    .newProductInstance( foodMenuItem.getItemId(), null, null );
            dialog.setListener( this );
            dialog.show( Objects.requireNonNull( getActivity() ).getSupportFragmentManager(),
                         "PlanItemDialogFragment" );
        }
    }

    /**
     * Carries one menu item and one grocery list id from RemoveFromGroceryListTask to its undo
     * task. The same instance goes to both, so the undo acts on the very GroceryList object the
     * removal changed.
     */
    private static class DeleteFoodMenuItemFromListInfo
    {
        private final String        m_listId;
        private final FoodMenuItem m_foodMenuItem;
        private GroceryList         m_groceryList;

        DeleteFoodMenuItemFromListInfo( String listId, FoodMenuItem foodMenuItem ) {
            m_listId = listId;
            m_foodMenuItem = foodMenuItem;
        }

        /**
         * Loads the list from the database on first use and caches it; RemoveFromGroceryListTask
         * makes that first call on its background thread so that later UI-thread calls read the
         * cache.
         */
        public GroceryList getGroceryList( Context context ) {
            if ( m_groceryList == null ) {
                m_groceryList = ChefTapDBAdapter.getInstance( Objects.requireNonNull( context ) )
                        .getGroceryList( m_listId, false );
            }
            return m_groceryList;
        }

        String getItemName( Context context ) {
            return m_foodMenuItem.getName( context );
        }

        /**
         * Goes through getGroceryList, so it loads the list from the database if that has not
         * happened yet.
         */
        String getListName( Context context ) {
            return getGroceryList( context ).getName();
        }

        /**
         * Recipe items remove their ingredients and product items remove the product; other types
         * change nothing. GroceryListCollection.reloadInstance runs afterwards for every type.
         */
        void removeFromList( Context context ) {
            switch ( m_foodMenuItem.getType() ) {
                case Recipe:
                    getGroceryList( context )
                            .removeRecipeIngredients( context, m_foodMenuItem.getItemId(), null );
                    break;
                case Product:
                    getGroceryList( context )
                            .removeProduct( context, m_foodMenuItem.getItemId(), null );
                    break;
                default:
                    break;
            }
            GroceryListCollection.reloadInstance( context );
        }

        /**
         * Mirrors removeFromList on the same cached list, then reloads the GroceryListCollection
         * instance as well.
         */
        void undoRemoveFromList( Context context ) {
            switch ( m_foodMenuItem.getType() ) {
                case Recipe:
                    getGroceryList( context )
                            .undoRemoveRecipeIngredients( context, m_foodMenuItem.getItemId() );
                    break;
                case Product:
                    getGroceryList( context )
                            .undoRemoveProduct( context, m_foodMenuItem.getItemId() );
                    break;
                default:
                    break;
            }
            GroceryListCollection.reloadInstance( context );
        }
    }

    /**
     * One action per row of toggleShopItem's options dialog; rows and actions are appended in the
     * same order, so the clicked row index picks its action.
     */
    private abstract class ShopFoodMenuAction
    {
        public abstract void execute();
    }

    /**
     * Rereads the menu and, behind the PLAN check, sets the title, the list and the button bar.
     * The first call creates the adapter, and later calls swap the new menu into it. Called on
     * resume and after a meal is scheduled or meal slots change.
     */
    public void reloadUI() {

        if (getArguments() != null && getArguments().containsKey(ARG_MENU_ID)) {
            // Load the detail content presently referenced by this fragment
            m_foodMenu = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getFoodMenu(
                    getArguments().getString(ARG_MENU_ID) );
            // When the id no longer loads a menu, the error is logged, the host activity finishes,
            // and the UI setup below is skipped.
            if ( m_foodMenu == null ) {
                Log.e( LOG_TAG, "Unable to retrieve the food menu from the DB." );
                getActivity().finish();
                return;
            }

            ProFeatureManager.isAvailable( ProFeatureManager.Type.PLAN,
                                           Objects.requireNonNull( getActivity() ),
                                           LOG_TAG,
                                           new ProFeatureManager.ProFeatureResult() {
                                               @Override
                                               public void result( boolean available ) {
                                                   if ( available ) {
                                                       // getView must already exist here; the resume path
                                                       // guarantees that, because onCreateView runs before
                                                       // onResume.
                                                       m_titleLayout = Objects.requireNonNull(getView()).findViewById(R.id.title_layout);
                                                       Objects.requireNonNull( m_titleLayout.getEditText() )
                                                           .setText( m_foodMenu.getName() );

                                                       // Set the adapter
                                                       View myView = Objects.requireNonNull(getView()).findViewById(R.id.food_menu_items);
                                                       setupRecyclerView((RecyclerView) myView);

                                                       setupButtonBar();
                                                   }
                                               }
                                           } );
        }
    }

    public void scrollToTop() {
        Objects.requireNonNull(getView()).findViewById(R.id.food_menu_items).scrollTo(0, 0);
    }

    /**
     * For each menu item, removes that item from every grocery list in the collection, then saves
     * all lists at once. It holds the fragment through a WeakReference, and its spinner names the
     * item currently being removed.
     */
    private static class RemoveAllItemsTask extends AsyncTask< Void, String, Void >
    {
        private final WeakReference< MenuDetailFragment > m_weakThis;

        RemoveAllItemsTask( MenuDetailFragment caller ) {
            m_weakThis = new WeakReference<>( caller );
        }

        @Override
        protected void onProgressUpdate( String... values ) {

            // Update the dialog message
            String message = m_weakThis.get().getString( R.string.remove_shop_recipe_progress_message, values[0] );
            m_weakThis.get().m_shopProgress.setMessage( message );
        }

        @Override
        protected Void doInBackground( Void... args ) {
            ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance( Objects.requireNonNull( m_weakThis.get().getContext() ) );
            GroceryListCollection groceryListCollection = GroceryListCollection
                    .getInstance(m_weakThis.get().getContext() );
            ArrayList<GroceryList> groceryLists = groceryListCollection.getLists();
            // Example: a menu of 2 items and 3 grocery lists makes 6 removal calls, publishes
            // progress twice and saves once.
            for ( FoodMenuItem foodMenuItem : m_weakThis.get().m_foodMenu.getItems() ) {
                publishProgress( foodMenuItem.getName( m_weakThis.get().getContext() ) );

                for ( GroceryList groceryList : groceryLists ) {
                    switch ( foodMenuItem.getType() ) {
                        case Recipe:
                            groceryList.removeRecipeIngredients( Objects.requireNonNull( m_weakThis.get().getContext() ), foodMenuItem.getItemId(), null );
                            break;
                        case Product:
                            groceryList.removeProduct( m_weakThis.get().getContext(), foodMenuItem.getItemId(), null );
                            break;
                        default:
                            break;
                    }
                }
            }
            // A single save after all removals; if an exception is thrown inside the loop, no save
            // happens at all.
            dbAdapter.saveGroceryLists( groceryListCollection, false );
            return null;
        }

        @Override
        protected void onPostExecute( Void result ) {
            // Runs on the UI thread once the background work has finished, refreshing the rows and
            // closing the spinner shown by removeAllItemsFromShoppingLists.
            m_weakThis.get().m_adapter.notifyDataSetChanged();
            m_weakThis.get().m_shopProgress.dismiss();
        }
    }

    /**
     * The first call wires the adapter, drag-and-drop, the animator and the touch guard onto the
     * RecyclerView. Later calls only point the adapter at the reloaded menu. Both paths then tell
     * the host to refresh and redraw the rows.
     */
    private void setupRecyclerView( @NonNull RecyclerView recyclerView ) {

        if (m_adapter == null) {
            m_adapter = new FoodItemAdapter( this, m_foodMenu );

            RecyclerViewDragDropManager recyclerViewDragDropManager = new RecyclerViewDragDropManager();

            // The RecyclerView receives the drag manager's wrapper instead of m_adapter itself;
            // the wrapper forwards to m_adapter, so notifying m_adapter still updates the list.
            RecyclerView.Adapter wrappedAdapter = recyclerViewDragDropManager.createWrappedAdapter(m_adapter);

            final GeneralItemAnimator animator = new DraggableItemAnimator();
            animator.setSupportsChangeAnimations(false);

            recyclerView.setAdapter(wrappedAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));
            recyclerView.setItemAnimator(animator);

            RecyclerViewTouchActionGuardManager guardMgr = new RecyclerViewTouchActionGuardManager();
            guardMgr.setInterceptVerticalScrollingWhileAnimationRunning(true);
            guardMgr.setEnabled(true);
            guardMgr.attachRecyclerView(recyclerView);

            // Drag & drop manager
            recyclerViewDragDropManager.setInitiateOnLongPress(true);
            // Dragging starts only on a long press, not on plain touch movement.
            recyclerViewDragDropManager.setInitiateOnMove(false);
            recyclerViewDragDropManager.attachRecyclerView(recyclerView);
        }
        else {
            // the reload made a new menu object; the adapter shows that one from now on
            m_adapter.setFoodMenu( m_foodMenu );
        }

        // Lets the host refresh its list of food menus, since the menu may have been reloaded or
        // changed.
        refreshUI();

        m_adapter.notifyDataSetChanged();
    }

    /**
     * Shows the Plan, Shop and Make buttons. The listener below computes each button's badge text
     * from the current m_foodMenu whenever the bar asks for it, and sends each click to this
     * fragment's actions.
     */
    private void setupButtonBar() {
        ChefTapDBAdapter.getInstance( Objects.requireNonNull( getContext() ) );

        // Display the Make Statuses and buttons
        ActionStateRecipeBar actionStateRecipeBar = getView().findViewById(R.id.state_bar);
        actionStateRecipeBar.enableButtons(ActionStateRecipeBar.PLAN | ActionStateRecipeBar.SHOP | ActionStateRecipeBar.MAKE);

        actionStateRecipeBar.setListener( new ActionStateRecipeBar.ActionStateRecipeBarListener() {
            @Override
            public String getPlanText() {
                // Example: when the menu is on the plan and 2 of its 3 items are on the meal plan,
                // the text is built with 2; when the menu is not on the plan, null is returned.
                if ( m_foodMenu.isOnPlan( getContext() ) ) {
                    int numberOnPlan = 0;
                    for (FoodMenuItem foodMenuItem : m_foodMenu.getItems()) {
                        if (foodMenuItem.isOnMealPlan(getContext())) {
                            numberOnPlan++;
                        }
                    }
                    return getString(R.string.plan_button_text_info, numberOnPlan);
                }
                else {
                    return null;
                }
            }

            @Override
            public String getShopText() {
                // The size check runs first, so an empty menu returns null without any
                // shopping-list lookup. Otherwise the count adds the recipes and products on a
                // shopping list; for example, 2 recipes and 1 product give 3.
                if (m_foodMenu.getItems().size() > 0 &&
                    m_foodMenu.isOnShoppingList( Objects.requireNonNull( getContext() ), null )) {
                    int numberOnList = m_foodMenu.getRecipesOnShoppingList(getContext(), null).size() +
                                       m_foodMenu.getProductsOnShoppingList(getContext(), null).size();
                    return getString(R.string.x_on_list, numberOnList );
                }
                else {
                    return null;
                }
            }

            @Override
            public String getScaleText() {
                return null;
            }

            @Override
            public String getMakeText() {

                // Counts the items that report being on the Make list, and only when the menu as a
                // whole reports that it is.
                if ( m_foodMenu.isOnMakeList( getContext() ) ) {
                    int numberOnMakeList = 0;
                    for ( FoodMenuItem foodMenuItem : m_foodMenu.getItems() ) {
                        if ( foodMenuItem.isOnMakeList( getContext() ) ) {
                            numberOnMakeList++;
                        }
                    }
                    return getString(R.string.x_on_list, numberOnMakeList);
                }
                else {
                    return null;
                }
            }

            @Override
            public boolean hasLeftovers() {
                return false;
            }

            @Override
            public boolean isOnMakeList() {
                // Uses FoodMenu's own check; toggleMakeList instead chooses its direction from
                // this fragment's private isOnMakeList.
                return m_foodMenu.isOnMakeList( getContext() );
            }

            @Override
            public void onAddImagesButtonClick() {}

            // Plan opens the whole-menu plan dialog, Shop adds or removes the menu's items on
            // grocery lists, and Make toggles the recipes' cooking flag. The leftovers, scale and
            // add-images buttons do nothing.
            @Override
            public void onPlanButtonClick() {
                addFoodMenuToPlan();
            }

            @Override
            public void onPlanLeftoversButtonClick() {

            }

            @Override
            public void onShopButtonClick() {
                shopFoodMenu();
            }

            @Override
            public void onScaleButtonClick() {

            }

            @Override
            public void onMakeButtonClick() {
                toggleMakeList();
            }
        } );

        // Show the button bar if there are items
        if ( m_foodMenu.getItems().size() == 0 ) {
            // An empty menu hides the whole bar, so none of its buttons can be used until items
            // are added.
            actionStateRecipeBar.setVisibility( View.GONE );
        }
        else {
            actionStateRecipeBar.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Asks for confirmation; Yes marks the menu deleted, saves it, and reports it to the host
     * through onFoodMenuDeleted, while Cancel leaves everything unchanged.
     */
    private void deleteMenu() {

        // Issue the confirmation dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setTitle(R.string.delete_food_menu_title);
        alertDialogBuilder.setMessage( getResources()
                                               .getString( R.string.delete_food_menu_body,
                                                           m_foodMenu.getName() ) );

        alertDialogBuilder.setPositiveButton(R.string.button_text_yes, (dialog, id) -> {

            // Delete the menu
            m_foodMenu.setDeleted();
            // The delete is a flag set on the menu and then saved, not a removal of the row.
            ChefTapDBAdapter.getInstance( Objects.requireNonNull( getContext() ) ).saveFoodMenu( m_foodMenu );

            // Notify the activity
            ((MenuDetailFragmentListener) Objects.requireNonNull(getActivity())).onFoodMenuDeleted( m_foodMenu );
        });

        alertDialogBuilder.setNegativeButton(R.string.button_text_cancel , null );

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * When every recipe item is already cooking, all are cleared; otherwise all are set. Example:
     * with 3 recipes of which 2 are cooking, setMake is true, so only the third changes, yet all
     * three are saved. Product items are skipped.
     */
    private void toggleMakeList() {
        boolean setMake = !isOnMakeList();
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance( Objects.requireNonNull(getContext() ) );
        for ( FoodMenuItem foodMenuItem : m_foodMenu.getItems() ) {
            if ( foodMenuItem.getType() == FoodMenuItem.Type.Recipe ) {
                try {
                    Recipe recipe = foodMenuItem.getRecipe( getContext() );
                    if ( setMake ) {
                        if ( !recipe.isNowCooking() ) {

                            // Add to the Make list
                            recipe.setNowCooking();
                        }
                    } else {
                        if ( recipe.isNowCooking() ) {

                            // Remove from the Make list
                            recipe.clearNowCooking();
                        }
                    }

                    // Saves even when the flag already had the wanted value; a failure for one
                    // recipe is logged and the loop carries on with the rest.
                    db.saveRecipeMeta( recipe, true );
                } catch ( Throwable e ) {
                    Log.e( LOG_TAG, "Unable to toggle food menu Make list!", e );
                }
            }
        }
        m_adapter.notifyDataSetChanged();
    }

    /**
     * True only when every recipe item is cooking. Products are ignored, a menu with no recipes
     * gives true, and an item whose recipe lookup throws is logged and skipped as if it were
     * cooking.
     */
    private boolean isOnMakeList() {
        for ( FoodMenuItem foodMenuItem : m_foodMenu.getItems() ) {
            if ( foodMenuItem.getType() == FoodMenuItem.Type.Recipe ) {
                try {
                    Recipe recipe = foodMenuItem.getRecipe( getContext() );
                    if ( !recipe.isNowCooking() ) {
                        return false;
                    }
                } catch ( Throwable e ) {
                    Log.e( LOG_TAG, "Unable to tell if this item is on the Make list!", e );
                }
            }
        }
        return true;
    }

    private void shopFoodMenu() {

        // An empty menu only gets a warning dialog; nothing is parsed or removed.
        if ( m_foodMenu.getItems().size() == 0 ) {

            // Issue the warning dialog
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
            alertDialogBuilder.setTitle(R.string.empty_menu_dialog_title);
            alertDialogBuilder.setMessage( getResources()
                                                   .getString( R.string.empty_menu_dialog_body ) );

            alertDialogBuilder.setPositiveButton(R.string.button_text_ok , null );
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        } else {
            ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP,
                    Objects.requireNonNull(getActivity()),
                    LOG_TAG,
                    new ProFeatureManager.ProFeatureResult() {
                        @Override
                        public void result(boolean available) {
                            if (available) {
                                startShopAllRecipes();
                            }
                        }
                    });
        }
    }

    /**
     * Works as a toggle. When at least one recipe is not yet on a shopping list, those recipes and
     * all the menu's products are parsed onto lists; when none is missing, every item is removed
     * from every list instead. Example: 3 recipes with 1 off the lists parses just that one
     * recipe.
     */
    private void startShopAllRecipes() {

        // Get the recipes not on shopping lists
        ArrayList< Recipe > recipesNotOnShoppingLists = m_foodMenu.getRecipesNotOnShoppingList( Objects.requireNonNull(getContext() ), null);

        if ( recipesNotOnShoppingLists.size() > 0) {

            // Launch the GroceryParser
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            // Products are passed on every time, whether or not they are already on a list.
            m_groceryParserMediator = GroceryParserMediator
                    .parse( Objects.requireNonNull(activity),
                            recipesNotOnShoppingLists,
                            m_foodMenu.getProducts(getContext()),
                            null, null );
        }
        else {

            // Launch the remove all task
            removeAllItemsFromShoppingLists();
        }
    }

    /**
     * Shows a spinner that the back key cannot close; its Cancel button has an empty handler, so
     * pressing it does not stop the task.
     */
    private void removeAllItemsFromShoppingLists() {

        // Create the progress dialog
        m_shopProgress = new ProgressDialog( getActivity() );
        m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_shopProgress.setTitle(R.string.remove_shop_recipe_progress_title);
        m_shopProgress.setCancelable(false);
        m_shopProgress.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_text_cancel),
                                 (dialog, which) -> {

                                 });
        m_shopProgress.show();

        // Go remove the items
        RemoveAllItemsTask task = new RemoveAllItemsTask( this );
        // The thread-pool executor lets this task run alongside other AsyncTasks instead of
        // waiting in the default serial queue.
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{ null } );
    }

    /**
     * Routes one item to the recipe parse or the product dialog; other types do nothing.
     */
    private void shopFoodMenuItem( FoodMenuItem foodMenuItem ) {

        switch ( foodMenuItem.getType() ) {
            case Recipe:
                shopRecipe( foodMenuItem.getRecipe( getContext() ) );
                break;
            case Product:
                shopProduct( foodMenuItem.getProduct( getContext() ) );
                break;
            default:
                // No-op
                break;
        }
    }
    /**
     * The product is not added here. onBeforeProductAdded later receives the chosen list and
     * delays the add until that snackbar is dismissed without an undo.
     */
    private void shopProduct( Product product ) {
        m_productUndo = product;
        FragmentManager fragmentManager = Objects.requireNonNull( getActivity() ).getSupportFragmentManager();
        AddProductToListDialogFragment addProductToListDialogFragment =
                AddProductToListDialogFragment.newInstance( product.getName() );
        addProductToListDialogFragment.setListener( this );
        addProductToListDialogFragment.show( fragmentManager,
                                             "AddProductDialogFragment" );
    }

    /**
     * Repeats the SHOP check, because the option dialog in toggleShopItem can reach this path,
     * then parses this single recipe and redraws the rows when the parse finishes.
     */
    private void shopRecipe( final Recipe recipe ) {
        ProFeatureManager.isAvailable( ProFeatureManager.Type.SHOP,
                                       Objects.requireNonNull( getContext() ),
                                       LOG_TAG,
                                       new ProFeatureManager.ProFeatureResult() {
                                           @Override
                                           public void result( boolean available ) {
                                               if ( available ) {
                                                   AppCompatActivity activity = (AppCompatActivity) getActivity();
                                                   m_groceryParserMediator = GroceryParserMediator
                                                           .parse( Objects.requireNonNull(activity),
                                                                   recipe,
                                                                   null, new GroceryParserMediator.Listener() {
                                                                       @Override
                                                                       public void onFinished() {
                                                                           m_adapter.notifyDataSetChanged();
                                                                       }
                                                                   } );
                                               }
                                           }
                                       } );
    }

    /**
     * The adapter's add request opens the finder, and the chosen items are added to this menu.
     */
    @Override
    public void onAddItem() {
        addItems();
    }

    /**
     * After the SHOP check, an item not on any list is shopped at once. An item already on lists
     * gets a dialog with Open and Remove rows for each list, followed by an Add again row.
     * Example: lists A and B give Open A, Remove from A, Open B, Remove from B, Add again, and row
     * 3 removes the item from B. When the item reports being on a list but no list ids are found,
     * nothing happens.
     */
    @Override
    public void toggleShopItem( final FoodMenuItem foodMenuItem ) {

        // Start by checking to see if we can add
        ProFeatureManager.isAvailable( ProFeatureManager.Type.SHOP,
                                       Objects.requireNonNull( getContext() ),
                                       LOG_TAG,
                                       new ProFeatureManager.ProFeatureResult() {
                                           @Override
                                           public void result( boolean available ) {
                                               if ( available ) {

                                                   if ( foodMenuItem.isOnGroceryList(getContext()) ) {

                                                       // Check which grocery lists the item is on
                                                       ArrayList< String > listIds = foodMenuItem
                                                               .getShoppingListIds(getContext());
                                                       if ( listIds.size() > 0 ) {

                                                           // Bring up the options
                                                           final ArrayList< ShopFoodMenuAction >
                                                                   shopFoodMenuActions = new ArrayList<>();
                                                           ArrayList<String> items = new ArrayList<>();
                                                           // Each list adds two rows and two actions in the
                                                           // same order, which keeps row indexes and action
                                                           // indexes aligned.
                                                           for ( final String listId : listIds ) {

                                                               // Add open option
                                                               String listName = ChefTapDBAdapter
                                                                       .getInstance( getContext() )
                                                                       .getGroceryListName(listId);
                                                               items.add(String.format(getString(R.string.menu_detail_shop_options_open),
                                                                                       listName));
                                                               shopFoodMenuActions.add( new ShopFoodMenuAction()
                                                               {
                                                                   @Override
                                                                   public void execute() {
                                                                       // Open the grocery list view
                                                                       Intent intent = new Intent(getContext(),
                                                                                                  ShoppingListListActivity.class);
                                                                       // The list to open is passed to
                                                                       // ShoppingListListActivity under the launch_list_id
                                                                       // extra.
                                                                       intent.putExtra("launch_list_id",
                                                                                       listId);
                                                                       startActivity(intent);
                                                                   }
                                                               });

                                                               // Add delete option
                                                               String item = foodMenuItem.getName(getContext());
                                                               items.add(String.format(getString(R.string.menu_detail_shop_options_remove),
                                                                                       item, listName));
                                                               shopFoodMenuActions.add( new ShopFoodMenuAction() {
                                                                   @Override
                                                                   public void execute() {

                                                                       // Delete the item from the list
                                                                       deleteMenuItemFromList( foodMenuItem, listId );
                                                                   }
                                                               });
                                                           }

                                                           // Add again option.
                                                           items.add(getString(R.string.shoppinglist_shop_options_add_again));
                                                           shopFoodMenuActions.add( new ShopFoodMenuAction() {
                                                               @Override
                                                               public void execute() {
                                                                   shopFoodMenuItem( foodMenuItem );
                                                               }
                                                           } );

                                                           // Issue the dialog
                                                           AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                                           builder.setTitle(R.string.shoppinglist_shop_options_title);
                                                           // The clicked row index selects the matching action;
                                                           // an index outside the action list is caught and
                                                           // logged instead of crashing.
                                                           builder.setItems(items.toArray(new String[]{}),
                                                                            (dialog, which) -> {
                                                                                try {
                                                                                    ShopFoodMenuAction shopFoodMenuAction = shopFoodMenuActions.get( which );
                                                                                    shopFoodMenuAction.execute();
                                                                                } catch ( Throwable t ) {

                                                                                    // Bad index!
                                                                                    Log.e(LOG_TAG, "Bad index for shop dialog options!", t);
                                                                                }
                                                                            } );
                                                           builder.setNegativeButton(R.string.button_text_cancel, null);
                                                           builder.create().show();
                                                       }
                                                   } else {

                                                       // Go add it
                                                       shopFoodMenuItem( foodMenuItem );
                                                   }
                                               }
                                           }
                                       } );
    }

    /**
     * After the SHOP check, removes the item from one list in the background;
     * RemoveFromGroceryListTask then offers an undo snackbar.
     */
    protected void deleteMenuItemFromList( final FoodMenuItem foodMenuItem, final String listId ) {

        // Check for PRO
        ProFeatureManager.isAvailable( ProFeatureManager.Type.SHOP,
                                       Objects.requireNonNull( getContext() ),
                                       LOG_TAG,
                                       new ProFeatureManager.ProFeatureResult() {
                                           @Override
                                           public void result( boolean available ) {
                                               if ( available ) {

                                                   // Go with it
                                                   RemoveFromGroceryListTask task =
                                                           new RemoveFromGroceryListTask( MenuDetailFragment.this );
                                                   task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR,
                                                                           new DeleteFoodMenuItemFromListInfo( listId,
                                                                                                                foodMenuItem ) );
                                               }
                                           }
                                       } );
    }

    /**
     * Shows a spinner, removes the item from the list in the background, then replaces any current
     * snackbar with one whose undo starts UndoRemoveFromGroceryListTask on the same info object.
     */
    private static class RemoveFromGroceryListTask extends
                                                AsyncTask< DeleteFoodMenuItemFromListInfo, Void, Void >
    {
        private final WeakReference< MenuDetailFragment > m_weakThis;
        private DeleteFoodMenuItemFromListInfo m_itemInfo;
        private ProgressDialog m_progress;

        RemoveFromGroceryListTask( MenuDetailFragment caller ) {
            m_weakThis = new WeakReference<>( caller );
        }

        @Override
        protected void onPreExecute() {
            m_progress = new ProgressDialog( m_weakThis.get().getContext() );
            m_progress.setMessage( m_weakThis.get().getString( R.string.shop_recipe_progress_loading ) );
            m_progress.show();
        }

        @Override
        protected Void doInBackground( DeleteFoodMenuItemFromListInfo... args ) {

            // Remove the item from the list
            m_itemInfo = args[ 0 ];
            // Loads and caches the list before publishing progress, so onProgressUpdate on the UI
            // thread reads the cached list instead of querying the database.
            m_itemInfo.getGroceryList( Objects.requireNonNull( m_weakThis.get().getContext() ) );
            publishProgress( ( Void) null );
            m_itemInfo.removeFromList( Objects.requireNonNull( m_weakThis.get().getContext() ) );
            return null;
        }

        @Override
        protected void onProgressUpdate( Void... values ) {
            m_progress.setMessage( String.format( m_weakThis.get().getString( R.string.menu_detail_removing_from ),
                                                   m_itemInfo.getItemName( Objects.requireNonNull( m_weakThis.get().getContext() ) ),
                                                   m_itemInfo.getGroceryList( Objects.requireNonNull( m_weakThis.get().getContext() ) ).getName() ) );
        }

        @Override
        protected void onPostExecute( Void result ) {

            // Dismiss any current snackbar
            if ( m_weakThis.get().m_snackbar != null ) {
                m_weakThis.get().m_snackbar.dismiss();
                m_weakThis.get().m_snackbar = null;
            }

            // dismiss the dialog
            m_progress.dismiss();
            m_weakThis.get().m_adapter.notifyDataSetChanged();

            Context context = Objects.requireNonNull(m_weakThis.get().getContext());
            String undoMessage = String.format( context.getString( R.string.menu_detail_delete ),
                                                m_itemInfo.getItemName( context ),
                                                m_itemInfo.getListName( context ) );
            m_weakThis.get().m_snackbar =
                    Snackbar.make( Objects.requireNonNull(m_weakThis.get().getActivity()).findViewById(android.R.id.content),
                                   undoMessage,
                                   Snackbar.LENGTH_LONG );
            m_weakThis.get().m_snackbar
                    .setAction(R.string.button_text_undo,
                               view -> new UndoRemoveFromGroceryListTask(m_weakThis.get())
                .executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, m_itemInfo ) );
            m_weakThis.get().m_snackbar.show();
        }

        /**
         * Mirrors its enclosing task: it shows a spinner, names the item and list while restoring,
         * calls undoRemoveFromList in the background, and then redraws the rows.
         */
        private static class UndoRemoveFromGroceryListTask extends
                                                            AsyncTask< DeleteFoodMenuItemFromListInfo, Void, Void >
        {
            private final WeakReference< MenuDetailFragment > m_weakThis;
            private DeleteFoodMenuItemFromListInfo m_itemInfo;
            private ProgressDialog m_progress;

            UndoRemoveFromGroceryListTask( MenuDetailFragment caller ) {
                m_weakThis = new WeakReference<>( caller );
            }

            @Override
            protected void onPreExecute() {
                m_progress = new ProgressDialog( m_weakThis.get().getContext() );
                m_progress.show();
            }

            @Override
            protected Void doInBackground( DeleteFoodMenuItemFromListInfo... args ) {

                // Put the item back on the list
                m_itemInfo = args[ 0 ];
                publishProgress( ( Void) null );
                m_itemInfo.undoRemoveFromList( Objects.requireNonNull( m_weakThis.get().getContext() ) );
                return null;
            }

            @Override
            protected void onProgressUpdate( Void... values ) {
                String statusMessage = String.format( m_weakThis.get().getString( R.string.menu_detail_undo_remove_from ),
                                                      m_itemInfo.getItemName( Objects.requireNonNull( m_weakThis.get().getContext() ) ),
                                                      m_itemInfo.getListName( Objects.requireNonNull( m_weakThis.get().getContext() ) ) );
                m_progress.setMessage( statusMessage );
            }

            @Override
            protected void onPostExecute( Void result ) {
                m_progress.dismiss();
                m_weakThis.get().m_adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Opens the plan dialog for the whole menu by its id, with this fragment as the listener.
     */
    public void addFoodMenuToPlan() {

        PlanItemDialogFragment dialog = PlanItemDialogFragment
                .newFoodMenuInstance( m_foodMenu.getId(), null, null );
        dialog.setListener( this );
        FragmentManager fragmentManager =
                Objects.requireNonNull( getActivity() ).getSupportFragmentManager();
        dialog.show( fragmentManager, "PlanItemDialogFragment" );
    }

    /**
     * Asks the host activity to refresh its food menu list; this is skipped until
     * onActivityCreated has set the listener.
     */
    @Override
    public void refreshUI() {
        if ( m_listener != null ) {
            m_listener.onRefreshFoodMenuList();
        }
    }

    /**
     * For each chip chosen in the finder, adds its product or recipe to the menu and saves the
     * menu after each add; chips of other types are ignored. Example: 2 products and 1 recipe mean
     * 3 saves, then a single refresh.
     */
    private void addItems() {
        MegaFinderDialogFragment
                .showMegaFinder(this, false, true, true, items -> {
                    Iterator< ChipInterface > iterator = items.iterator();
                    while ( iterator.hasNext() ) {
                        ChipInterface chipInterface = iterator.next();
                        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance( Objects.requireNonNull(getContext() ) );
                        if ( chipInterface instanceof ProductChip ) {
                            ProductChip productChip = (ProductChip) chipInterface;
                            m_foodMenu.addItem( productChip.getProduct() );
                            dbAdapter.saveFoodMenu( m_foodMenu );
                        }
                        else if ( chipInterface instanceof RecipeChip ) {
                            RecipeChip recipeChip = (RecipeChip) chipInterface;
                            // A recipe is added with a context, while a product is added without
                            // one.
                            m_foodMenu.addItem(getContext(), recipeChip.getRecipe() );
                            dbAdapter.saveFoodMenu( m_foodMenu );
                        }
                    }
                    refreshUI();
                    m_adapter.notifyDataSetChanged();
                });
    }

    /**
     * Flags the item deleted, removes it from the menu and saves both the menu and the removed
     * item. An undo snackbar then replaces any current one.
     */
    @Override
    public void onDeleteItem( FoodMenuItem foodMenuItem ) {

        // Delete the item
        foodMenuItem.setDeleted();
        // deleteItem's return value is what gets saved and what the undo restores, so it is kept
        // in m_deletedMenuItem rather than the argument.
        m_deletedMenuItem = m_foodMenu.deleteItem( foodMenuItem );
        ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).saveFoodMenu( m_foodMenu );
        ChefTapDBAdapter.getInstance( getContext() ).saveFoodMenuItem( m_deletedMenuItem );
        refreshUI();
        m_adapter.notifyDataSetChanged();

        // Delete any pending snackbar
        if ( m_snackbar != null ) {
            m_snackbar.dismiss();
            m_snackbar = null;
        }

        // Set the message
        String deleteMessage =
                String.format( getString( R.string.menu_edit_delete_item_snacbar ),
                                          foodMenuItem.getName( getContext() ) );

        // Create the snacbar
        m_snackbar =
                Snackbar.make( Objects.requireNonNull(getActivity()).findViewById(android.R.id.content),
                               deleteMessage,
                               Snackbar.LENGTH_LONG );
        // Undo puts the held item back, saves the menu, and releases the held item.
        m_snackbar.setAction( R.string.button_text_undo, view -> {

            // Actually capture the undelete
            m_foodMenu.undoDeleteItem( m_deletedMenuItem );
            ChefTapDBAdapter.getInstance( getContext() ).saveFoodMenu( m_foodMenu );
            m_deletedMenuItem = null;
            refreshUI();
            m_adapter.notifyDataSetChanged();
        } );
        // This fires for every dismissal, including after undo. The held item is released only
        // while it is still this snackbar's item, not a later deletion's.
        final FoodMenuItem deletedMenuItem = m_deletedMenuItem;
        m_snackbar.addCallback( new BaseTransientBottomBar.BaseCallback< Snackbar >() {
            @Override
            public void onDismissed( Snackbar transientBottomBar, int event ) {
                super.onDismissed( transientBottomBar, event );

                // There is no undo, now we can clear it out
                if ( m_deletedMenuItem == deletedMenuItem ) {
                    m_deletedMenuItem = null;
                }
            }
        } );
        m_snackbar.show();
    }

    /**
     * The MealItem overloads of these callbacks do nothing on this screen.
     */
    @Override public void onDeleteItem( MealItem mealItem ) {}
    @Override public void toggleShopItem( MealItem mealItem ) {}

    /**
     * Opens the planner on the meal the user tapped.
     */
    @Override
    public void onScheduledItemClicked( Meal meal ) {

        // Launch the Planner for the Meal
        PlannerActivity.launchPlanner(Objects.requireNonNull((AppCompatActivity) getActivity()), meal);
    }

    @Override
    public void onMealScheduled( Meal meal ) {
        // Reloads so the plan badge and rows reflect the newly scheduled meal.
        reloadUI();
    }

    @Override
    public void onRefreshMealSlots() {
        reloadUI();
    }

    /**
     * Receives the list chosen in the add-product dialog, but adds nothing yet. A snackbar is
     * shown, and its dismissal callback adds the product unless undo was pressed. When no product
     * is pending, it returns at once.
     */
    @Override
    public void onBeforeProductAdded( GroceryList groceryList ) {

        if ( m_productUndo == null ) {
            return;
        }

        // Dismiss any current snackbar
        if ( m_snackbar != null ) {
            m_snackbar.dismiss();
            m_snackbar = null;
        }

        // Assign the list
        m_toList = groceryList;

        // Issue the snackbar
        String undoMessage = String.format( getString( R.string.shoppinglist_product_add_snackbar ),
                                            m_productUndo.getName(),
                                            groceryList.getName() );
        m_snackbar = Snackbar.make( Objects.requireNonNull(getActivity()).findViewById(android.R.id.content),
                                    undoMessage,
                                    Snackbar.LENGTH_LONG );
        // Undo only clears m_toList; the dismissal callback reads that to skip the add.
        m_snackbar.setAction( R.string.button_text_undo, view -> {

            // Don't add it to the list
            m_toList = null;
        });

        // The product and list are captured so the callback adds the right pair even if a later
        // shopProduct or onBeforeProductAdded changes the fields first.
        final Product product = m_productUndo;
        final GroceryList toList = groceryList;
        m_snackbar.addCallback( new BaseTransientBottomBar.BaseCallback< Snackbar >() {
            @Override
            public void onDismissed( Snackbar snackbar, int event ) {

                // If we didn't undo, then add the item
                if (snackbar != m_snackbar || m_toList != null) {
                    toList.add( product, null );
                    ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).saveGroceryList(toList, true);
                }
                // Rows are redrawn on every dismissal, whether or not the product was added.
                m_adapter.notifyDataSetChanged();

                super.onDismissed( snackbar, event );
            }
        } );
        m_snackbar.show();
    }

    @Override
    public void onAddProductDialogCancelled() {

        // Dismiss
        m_productUndo = null;
        m_toList = null;
    }
}
