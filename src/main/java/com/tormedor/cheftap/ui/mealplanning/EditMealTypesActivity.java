/*
 * Shows the meal slots stored in the database as a reorderable list where the user can drag to
 * reorder, add or edit slots, and pick the default slot. The activity loads the slots, wraps them
 * in a SlotAdapter and attaches it to a ChefTapDynamicListView. A draggable manager lets drags
 * start only on slot rows. When a drag ends, the activity saves the renumbered list. The adapter
 * adds two rows after the slots: one opens MealSlotEditDialogFragment to add a slot, the other is
 * a dropdown for the default slot. Dialog callbacks reload the list from the database.
 */
package com.tormedor.cheftap.ui.mealplanning;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;
import com.tormedor.cheftap.widgets.ActionStateButton;
import com.tormedor.cheftap.widgets.ChefTapDynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter;
import com.nhaarman.listviewanimations.util.Swappable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * Display all current meal types
 * Add new meal types ( + button )
 * Items can be reordered with drag/drop
 *
 */

public class EditMealTypesActivity
        extends AppCompatActivity
        implements ChefTapDynamicListView.ChefTapDynamicListViewListener, MealSlotEditDialogFragment.Listener {
    @SuppressWarnings("unused")
	private static final String LOG_TAG = "EditMealTypesActivity";


    /**
     * Set in onCreate before any listener can fire; the item-moved callback and endDrag both go
     * through it.
     */
    private SlotAdapter mSlotAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_planner_edit);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // Change the title
        setTitle(getString(R.string.meal_types_title));

        ChefTapDynamicListView lv = findViewById(android.R.id.list);


        lv.enableDragAndDrop();
        // Each move during a drag redraws the rows so they show the order swapItems has just
        // produced.
        lv.setOnItemMovedListener((originalPosition, newPosition) -> mSlotAdapter.notifyDataSetChanged());


        // Get an adapter for displaying
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(this);
        ArrayList<MealSlot> displaySlots = dbAdapter.getMealSlots(false);
        mSlotAdapter = new SlotAdapter(this,displaySlots);


        // Drags start only from the view with id grabber inside a row. The manager also needs the
        // adapter to reject the two action rows.
        lv.setDraggableManager(new MealSlotEditDraggableManager(R.id.grabber, mSlotAdapter));
        lv.setAdapter(mSlotAdapter);
        // Registers this activity so endDrag is called here and the new order is saved.
        lv.setListener(this);

        // If there are no meal types then prompt for a new one
        if (displaySlots.size() == 0) {
            // With no slots, the add dialog opens on its own after a 200 ms post rather than
            // inside onCreate. It passes null as the slot, as the add button does, and this
            // activity as listener, so saving or cancelling reloads the adapter.
            Handler h = new Handler();
            h.postDelayed(() -> MealSlotEditDialogFragment.showMealSlotEditDialog(getSupportFragmentManager(), EditMealTypesActivity.this, null), 200);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // The action bar's up arrow, enabled above, just closes this screen.
            case (android.R.id.home): {
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------
    // From ChefTapDynamicListViewListener
    @Override
    public void endDrag () {
        // Save the meal slots to the database
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(this);
        // Saves the whole list. Each slot's position field was already set to its list index by
        // swapItems.
        dbAdapter.saveMealSlots(mSlotAdapter.getMealSlots());
        mSlotAdapter.notifyDataSetChanged();
    }


    // ---------------------
    // From MealSlotEditDialogFragment.Listener
    @Override
    public void onMealSlotSaved(MealSlot slot) {
        // Reads the list back from the database rather than inserting the returned slot, so the
        // new or edited slot appears in stored order.
        mSlotAdapter.reload();
    }

    @Override
    public void onCancelMealSlotEdit() {
        mSlotAdapter.reload();
    }

    /**
     * Restricts dragging to real slot rows so the add and default rows stay at the end of the
     * list.
     */
    public class MealSlotEditDraggableManager extends TouchViewDraggableManager {
        private final SlotAdapter mSlotAdapter;

        public MealSlotEditDraggableManager(int touchViewResId, SlotAdapter adapter) {
            super(touchViewResId);
            mSlotAdapter = adapter;
        }

        @Override
        public boolean isDraggable(View view, int position, float dX, float dY) {
            // Only the meal slots can be dragged, not the trailing action items
            if (position >= mSlotAdapter.getMealSlots().size()) {
                // With three slots, positions 3 (add) and 4 (default) return false here.
                return false;
            }
            return super.isDraggable(view, position, dX, dY);
        }
    }



    /* **********************************************************
     *
     * Adapter for displaying the meal slot items
     */
    @SuppressWarnings("rawtypes")
    public class SlotAdapter
            extends ExpandableListItemAdapter
            implements ListAdapter, Swappable, MealSlotEditDialogFragment.Listener {
        private static final String LOG_TAG = "EditMealTypesActivity.SlotAdapter";
        /**
         * Replaced by a fresh database read on reload or save. Callers of getMealSlots get
         * whichever list is current.
         */
        private ArrayList<MealSlot> m_mealSlots;
        private final AppCompatActivity m_activity;

        /**
         * Row kinds used by getItemViewType and getTitleView. getViewTypeCount must match their
         * count.
         */
        private static final int ITEM_TYPE_MEAL_SLOT = 0;
        private static final int ITEM_TYPE_ADD_SLOT = 1;
        private static final int ITEM_TYPE_DEFAULT_SLOT = 2;


        public SlotAdapter(AppCompatActivity a, ArrayList<MealSlot> slots) {
            super( a, slots);
            m_activity = a;
            m_mealSlots = slots;
        }

        // Reload the data from the database
        public void reload() {
            ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_activity);
            m_mealSlots = dbAdapter.getMealSlots(false);
            notifyDataSetChanged();
        }

        public ArrayList<MealSlot> getMealSlots() { return m_mealSlots; }


        /*
         * Number of items in the set will be the number if items plus
         * 2 -- one for "add" action and one for default
         */
        @Override
        public int getCount() {
            // With three slots this returns 5: rows 0 to 2 are slots, row 3 is add, row 4 is
            // default.
            return m_mealSlots.size() + 2;
        }

        @Override
        public MealSlot getItem(int position) {
            if (position < m_mealSlots.size()) {
                return m_mealSlots.get(position);
            } else {
                // The two action rows have no MealSlot behind them.
                return null;
            }
        }

        @Override
        public long getItemId(int position) {
            if (position < m_mealSlots.size()) {
                // Slot rows use the hash of the slot id, so a row keeps its id as it moves, which
                // hasStableIds promises. The two action rows use fixed constants instead.
                return m_mealSlots.get(position).getId().hashCode();
            } else if (position == m_mealSlots.size()){
                return 1468252445;
            } else {
                return -708459395;
            }
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getTitleView(int position, View convertView, ViewGroup parent) {
            // Routes each row to its builder by kind, as worked out by getItemViewType from its
            // position.
            switch (getItemViewType(position)) {
                case (ITEM_TYPE_MEAL_SLOT) : {
                    return getMealSlotView(position, convertView, parent);
                }
                case (ITEM_TYPE_ADD_SLOT) : {
                    return getAddSlotView(position, convertView, parent);
                }
                case (ITEM_TYPE_DEFAULT_SLOT) : {
                    return getDefaultSlot(position, convertView, parent);
                }
                default : {
                    return new View(EditMealTypesActivity.this);
                }
            }
        }

        @Override
        public View getContentView(int position, View convertView, ViewGroup parent) {
            // Every row's expandable part is an empty view, so expanding a row shows nothing
            // extra.
            return new View(parent.getContext());

        }


        /**
         * Default dropdown - for selecting the default meal. This is a special
         * last item in the list that will re-set the default whenever the
         * value is changed.
         */
        private View getDefaultSlot (int position, View convertView, ViewGroup parent) {
            // Inflated fresh on every call without reusing convertView, so it always shows the
            // current default.
            View v = View.inflate(parent.getContext(), R.layout.activity_planner_edit_default_meal, null );

            MealSlot defaultSlot = MealSlot.getDefaultMealSlot(m_activity);
            ActionStateButton sb = v.findViewById(R.id.default_meal_dropdown);
            sb.setText(defaultSlot.getName());
            sb.setTextColor(defaultSlot.getColor());
            sb.showDecor(ActionStateButton.DECOR_DROPDOWN);
            // Tapping the button opens a popup listing all slots, from which a new default is
            // chosen.
            sb.setOnClickListener(this::showSpinnerPopup);
            return v;
        }

        private void showSpinnerPopup(final View anchor) {
            PopupMenu menu = new PopupMenu(anchor.getContext(), anchor);
            // Reads the slots from the database rather than using m_mealSlots, so the popup shows
            // what is stored.
            ArrayList<MealSlot> slots = ChefTapDBAdapter.getInstance(anchor.getContext()).getMealSlots(false);

            for (MealSlot slot : slots) {
                SpannableString ss = new SpannableString( slot.getName());
                // Each entry's title is drawn in its slot's color. The slot's position becomes the
                // item's order, which sorts the menu and later identifies the choice.
                ss.setSpan( new ForegroundColorSpan( slot.getColor()), 0, ss.length(), 0);
                // Add a new item. Use the slot's position as the order
                // and then set the title as the slot's contents
                menu.getMenu().add(0,0,slot.getPosition(), ss);
            }
            // The picked item's order is used as an index into slots. This relies on positions
            // running 0 to n-1 in list order, as swapItems assigns them. For example, the entry
            // with order 2 resolves to slots.get(2).
            menu.setOnMenuItemClickListener((item) -> {
                // Set as the default
                slots.get(item.getOrder()).setAsDefault(m_activity);
                // Rebuilds the rows so the default row shows the new default's name and color.
                notifyDataSetChanged();
                return false;
            });
            menu.show();

        }

        private View getAddSlotView( final int position, View convertView, ViewGroup parent) {
            View view = View.inflate(parent.getContext(), R.layout.activity_planner_edit_action_item, null );

            ActionStateButton addButton = view.findViewById(R.id.add_meal_type);

            // Passes the adapter as listener, so a save reloads m_mealSlots directly. The null
            // slot asks the dialog for a new entry.
            addButton.setOnClickListener((v) ->
                    MealSlotEditDialogFragment.showMealSlotEditDialog(getSupportFragmentManager(), SlotAdapter.this, null));

            return view;
        }

        private View getMealSlotView( final int position, View convertView, ViewGroup parent) {

            View v = View.inflate(parent.getContext(), R.layout.activity_planner_edit_content, null );
            View colorPatch = v.findViewById(R.id.color_patch);

            // Safe index, since this builder is only reached for positions below the slot count.
            final MealSlot mealSlot = m_mealSlots.get(position);

            // Create the color patch
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(mealSlot.getColor());
            colorPatch.setBackground(shape);
            colorPatch.setVisibility(View.VISIBLE);

            final TextView titleText = v.findViewById(R.id.title);
            titleText.setText(mealSlot.getName());

            final ImageButton btn = v.findViewById(R.id.meal_slot_name);
            // Tapping anywhere on the row opens the editor for this slot, with the adapter as
            // listener.
            v.setOnClickListener((flbtn) -> MealSlotEditDialogFragment.showMealSlotEditDialog(m_activity.getSupportFragmentManager(), SlotAdapter.this, mealSlot));

            return v;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (position < m_mealSlots.size()) {
                return ITEM_TYPE_MEAL_SLOT;
            } else if (position == m_mealSlots.size()) {
                return ITEM_TYPE_ADD_SLOT;
            } else {
                return ITEM_TYPE_DEFAULT_SLOT;
            }
        }

        @Override
        public boolean isEmpty() {
            // Never empty, because the add and default rows are always present, even with no
            // slots.
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }


        @Override
        public void swapItems(int positionOne, int positionTwo) {
            try {
                // Swaps the pair, then renumbers every slot by index. For example, A(0), B(1),
                // C(2) with 0 and 1 swapped becomes B(0), A(1), C(2). Any failure, such as an
                // index past the slots, is logged and the list keeps its state.
                Collections.swap(m_mealSlots, positionTwo, positionOne);

                for (int i = 0; i < m_mealSlots.size(); i++) {
                    m_mealSlots.get(i).setPosition(i);
                }
            } catch (Throwable t) {
                Log.e(LOG_TAG, "swap fail - positionOne: " + positionOne + " positionTwo: " + positionTwo, t);
            }
            // Runs even after a failed swap, so the rows redraw from whatever the list now holds.
            notifyDataSetChanged();
        }

        // ----------------------------
        // Implement from MealSlotEditDialogFragment.Listener

        @Override
        public void onMealSlotSaved(MealSlot slot) {
            ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_activity);
            // Same reload as reload(), triggered when the dialog saves a slot it opened from this
            // adapter.
            m_mealSlots = dbAdapter.getMealSlots(false);
            notifyDataSetChanged();
        }

        /**
         * Nothing was changed, so there is nothing to reload here, unlike the activity's handler.
         */
        @Override
        public void onCancelMealSlotEdit() {
        }
    }
}
