/*
 * Draws each meal in the agenda calendar. render fills a meal_event row with the slot name and
 * color, the meal notes, a day divider when the event is day-final, and a nested list of the
 * meal's items. Tapping the row opens the meal's add/edit modal through the planner fragment and
 * records the meal date on that fragment. SubItemAdapter draws each item with a photo, status
 * icons and a link button, and its taps first ask ProFeatureManager whether the PLAN feature is
 * available. SubSubItemAdapter lists FoodMenuItem names in the same row layout.
 */
package com.tormedor.cheftap.widgets.agendaviews;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.welsalix.agendacalendarview.render.EventRenderer;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.models.MealPlanning.FoodMenuItem;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealItem;
import com.tormedor.cheftap.ui.mealplanning.MealAddEditModalFragment;
import com.tormedor.cheftap.ui.mealplanning.MenuDetailActivity;
import com.tormedor.cheftap.ui.mealplanning.PlannerActivityFragment;
import com.tormedor.cheftap.ui.recipedisplay.RecipeActivity;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.utils.ViewHolder;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;
import com.tormedor.cheftap.widgets.NonScrollableListView;

import java.util.ArrayList;
import java.util.Objects;

public class MealEventRenderer extends EventRenderer<MealCalendarEvent> {
    /**
     * Host fragment: provides the activity whose fragment manager shows the modal, is handed to
     * the modal, and receives the last tapped meal date.
     */
    private final PlannerActivityFragment m_fragment;

    public MealEventRenderer(PlannerActivityFragment fragment) {
        m_fragment = fragment;
    }

    @Override
    public void render(View view, MealCalendarEvent event) {
        // Captured by the click listener; since setOnClickListener replaces any earlier listener,
        // a reused view always opens the meal it currently shows.
        final Meal meal = event.getMeal();

        TextView eventTitle = view.findViewById(R.id.meal_slot_name);
        eventTitle.setText(meal.getMealSlotName());
        eventTitle.setTextColor(meal.getMealSlotColor());

        View eventColor = view.findViewById(R.id.tie_bar);
        eventColor.setBackgroundColor(meal.getMealSlotColor());

        view.setOnClickListener((View v) -> {
            // requireNonNull throws if the fragment has no activity at tap time. The tapped meal's
            // date is stored only after show is called.
            MealAddEditModalFragment.newInstanceForMeal(meal.getId(), m_fragment)
                    .show(Objects.requireNonNull(m_fragment.getActivity()).getSupportFragmentManager(), "mealAddEditModalFragment");
            m_fragment.setLastEventTappedTimestamp(meal.getMealDate().getMillis());
        });

        TextView notesView = view.findViewById(R.id.notes);
        // Null or empty notes hide the view with GONE, so it takes no space. Visibility is set in
        // both branches because the view may be reused from another event.
        if (TextUtils.isEmpty(meal.getNotes())) {
            notesView.setVisibility(View.GONE);
        }
        else {
            notesView.setVisibility(View.VISIBLE);
            notesView.setText(meal.getNotes());
        }

        NonScrollableListView subItemsListView = view.findViewById(R.id.sub_items);
        // A new adapter is built on every render and bound to this meal. Its constructor runs the
        // meal's sanityCheck before any item is read.
        SubItemAdapter foodItemAdapter = new SubItemAdapter(view.getContext(), event.getMeal());
        subItemsListView.setAdapter(foodItemAdapter);

        View dayDivider = view.findViewById(R.id.day_divider);
        // Set both ways so a reused view does not keep the divider of another event.
        dayDivider.setVisibility(event.isDayFinal() ? View.VISIBLE : View.GONE);
    }

    @Override
    public Class<MealCalendarEvent> getRenderType() {
        return MealCalendarEvent.class;
    }

    @Override
    public int getEventLayout() {
        return R.layout.meal_event;
    }

    /**
     * Shows only each FoodMenuItem's name. The nested sub_items list in the row is made INVISIBLE,
     * so it keeps its space but shows nothing.
     */
    private class SubSubItemAdapter extends BaseAdapter {
        private final static String LOG_TAG = "SubItemAdapter";

        /**
         * The empty initial list is replaced by the constructor argument, which is stored by
         * reference, not copied.
         */
        private ArrayList<FoodMenuItem> m_menuItems = new ArrayList<>();

        public SubSubItemAdapter(ArrayList<FoodMenuItem> menuItems) {
            super();
            m_menuItems = menuItems;
        }

        @Override
        public int getCount() {
            return m_menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return m_menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are the items' hash codes, which hasStableIds reports as stable.
            return m_menuItems.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;

            // Reuse current view if we can
            if (convertView == null) {
                LayoutInflater inflator = LayoutInflater.from(parent.getContext());
                row = inflator.inflate(R.layout.meal_event_sub_item, parent, false);
            }
            else row = convertView;

            final FoodMenuItem item = m_menuItems.get(position);

            final TextView textView = ViewHolder.get(row, R.id.name);
            textView.setText(item.getName(row.getContext()));

            NonScrollableListView subItemsListView = ViewHolder.get(row, R.id.sub_items);
            subItemsListView.setVisibility(View.INVISIBLE);

            return row;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }

    /**
     * Reads the meal's item list on every call instead of keeping a copy, so count and rows follow
     * the meal's current items.
     */
    private class SubItemAdapter extends BaseAdapter {
        private final static String LOG_TAG = "SubItemAdapter";

        private final Meal m_meal;

        public SubItemAdapter(Context context, Meal meal) {
            super();

            m_meal = meal;

            // Runs once per adapter, that is once per render of the event, before getCount or
            // getView read the items.
            meal.sanityCheck(context);
        }

        @Override
        public int getCount() {
            return m_meal.getMealItems().size();
        }

        @Override
        public Object getItem(int position) {
            return m_meal.getMealItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            return m_meal.getMealItems().get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;

            // Reuse current view if we can
            if (convertView == null) {
                LayoutInflater inflator = LayoutInflater.from(parent.getContext());
                row = inflator.inflate(R.layout.meal_event_sub_item, parent, false);
            }
            else row = convertView;

            // Final so both click listeners below can capture this row's item.
            final MealItem item = m_meal.getMealItems().get(position);

            // Photo
            ImageView image = row.findViewById(R.id.photo);
            // The photo is requested at 48 dp converted to pixels for this display. Alpha is reset
            // to the full 255 because a reused row may have been dimmed as a leftover.
            PhotoCache.loadPhoto(parent.getContext(), item, GraphicsUtils.dp2pixels(parent.getContext(), 48), image, null);
            image.setImageAlpha(255);
            // Kept so the leftover branch can dim the background instead of the photo.
            Drawable backgroundDrawable = item.getBackgroundDrawable(parent.getContext());
            image.setBackground(backgroundDrawable);

            final TextView textView = ViewHolder.get(row, R.id.name);
            textView.setText(item.getName(parent.getContext()));

            ImageView shoppingListItem = row.findViewById(R.id.on_shopping_list);
            // Each status icon is first made INVISIBLE and shown only if its test passes, so a
            // reused row drops stale icons. INVISIBLE keeps the icon's space in the row.
            shoppingListItem.setImageResource(R.drawable.ic_basket_grey600_36dp);
            shoppingListItem.setVisibility(View.INVISIBLE);
            if (item.isOnShoppingList(row.getContext()))
                shoppingListItem.setVisibility(View.VISIBLE);

            ImageView isLeftover = row.findViewById(R.id.is_leftover);
            isLeftover.setVisibility(View.INVISIBLE);
            // Leftovers get a green oval badge and are dimmed to alpha 128, about half of 255. The
            // background drawable is dimmed if the item has one; otherwise the photo is.
            if (item.isLeftover()) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setShape(GradientDrawable.OVAL);
                gradientDrawable.setColor(row.getResources().getColor(R.color.ct_v2_ab_green));
                isLeftover.setBackground(gradientDrawable);

                isLeftover.setVisibility(View.VISIBLE);

                if (backgroundDrawable != null)
                    backgroundDrawable.setAlpha(128);
                else
                    image.setImageAlpha(128);
            }

            ImageView onMakeList = row.findViewById(R.id.on_make_list);
            onMakeList.setVisibility(View.INVISIBLE);
            if (item.isOnMakeList(row.getContext()))
                onMakeList.setVisibility(View.VISIBLE);

            // Row taps open the modal only when the PLAN check reports available; otherwise
            // nothing happens. Tapping any item edits the whole meal, not the single item.
            row.setOnClickListener((View v) -> ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, v.getContext(), "FoodItemAdapter", new ProFeatureManager.ProFeatureResult() {
                @Override
                public void result(boolean available) {
                    if (available) {
                        MealAddEditModalFragment.newInstanceForMeal(m_meal.getId(), m_fragment)
                                .show(Objects.requireNonNull(m_fragment.getActivity())
                                        .getSupportFragmentManager(), "mealAddEditModalFragment");
                        m_fragment.setLastEventTappedTimestamp(m_meal.getMealDate().getMillis());
                    }
                }
            }));

            // The link button gets a grey tint, then a recipe or menu icon. Other types hide it
            // with GONE, so it takes no space.
            ImageButton itemLink = row.findViewById(R.id.item_link);
            itemLink.setImageTintList(ColorStateList.valueOf(row.getResources().getColor(R.color.ct_v2_lt_gray)));
            switch (item.getType()) {
            case Recipe:
                itemLink.setImageResource(R.drawable.ic_recipe_white_24dp);
                itemLink.setVisibility(View.VISIBLE);
                break;
            case Menu:
                itemLink.setImageResource(R.drawable.ic_menu_white_24dp);
                itemLink.setVisibility(View.VISIBLE);
                break;
            default:
                itemLink.setVisibility(View.GONE);
                break;
            }
            // The item type is read again at tap time. Recipe starts RecipeActivity with the item
            // id in the com.cheftap.recipe_id extra. Menu opens the item's food menu, casting the
            // host activity to AppCompatActivity. Any other type falls back to the meal modal.
            itemLink.setOnClickListener((View v) -> ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, v.getContext(), "FoodItemAdapter", new ProFeatureManager.ProFeatureResult() {
                @Override
                public void result(boolean available) {
                    if (available) {
                        switch (item.getType()) {
                            case Recipe:
                                Intent intent = new Intent(m_fragment.getActivity(), RecipeActivity.class);
                                intent.putExtra("com.cheftap.recipe_id", item.getItemId());
                                v.getContext().startActivity(intent);
                                break;
                            case Menu:
                                MenuDetailActivity.launchMenuDetailActivity((AppCompatActivity) m_fragment.getActivity(), item.getFoodMenu(v.getContext()));
                                break;
                            default:
                                MealAddEditModalFragment.newInstanceForMeal(m_meal.getId(), m_fragment)
                                        .show(Objects.requireNonNull(m_fragment.getActivity())
                                                .getSupportFragmentManager(), "mealAddEditModalFragment");
                                m_fragment.setLastEventTappedTimestamp(m_meal.getMealDate().getMillis());
                                break;
                        }
                    }
                }
            }));

            View divider = row.findViewById(R.id.divider);
            divider.setVisibility(View.VISIBLE);
            // The divider goes between rows only. With three items, position 2 equals getCount() -
            // 1, so its divider is hidden, while positions 0 and 1 keep theirs.
            if (getCount() - 1 == position) // Last row
                divider.setVisibility(View.GONE);

            return row;
        }

        @Override
        public boolean isEmpty() {
            return m_meal.getMealItems().size() == 0;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        /**
         * Ids are the items' hash codes, so they stay stable only while those hash codes do.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }
    }
}
