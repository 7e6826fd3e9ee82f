/*
 * Drives the list inside the meal add/edit modal. Rows run in a fixed order: date and meal-slot
 * row, action bar, item header, one row per meal item, an add-item button, then the notes field.
 * Binding reads the shared `m_meal` and hands most user actions to the host through `Listener`.
 * Notes edits, drag reordering, date changes and leftover planning write to `ChefTapDBAdapter`
 * directly. After such writes, `reloadMeal` or a merge callback re-reads or replaces `m_meal` and
 * calls `notifyDataSetChanged`, so each row is rebound from the stored meal. The draggable-adapter
 * callbacks keep dragging inside the item rows.
 */
package com.tormedor.cheftap.ui.mealplanning;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.draggable.DraggableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.draggable.ItemDraggableRange;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractDraggableItemViewHolder;
import android.text.format.DateUtils;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealItem;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;
import com.tormedor.cheftap.ui.dialogs.LeftoverPlanDialogFragment;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;
import com.tormedor.cheftap.widgets.ActionStateRecipeBar;
import com.tormedor.cheftap.widgets.ListItemActionButtonViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Acts as both the RecyclerView adapter and the drag-and-drop adapter. The drag library calls the
 * methods at the end of the class to decide which rows may move and to apply a move.
 */
class MealAddEditModalAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    implements DraggableItemAdapter<RecyclerView.ViewHolder>
{

    private static final String LOG_TAG = "MealAddEditModalAdapter";

    /**
     * Callback handed to the host when a new meal slot must be created. The host reports either
     * the created slot or a cancel. This adapter adapts it both for the slot popup and for the
     * leftover planning dialog.
     */
    public abstract static class CreateMealSlotListener {
        abstract void onNewMealSlot(MealSlot slot);
        abstract void onCanceled();
    }

    /**
     * Host callbacks. The adapter does not change shopping, make or leftover state itself; it
     * forwards the meal and, where relevant, the tapped item. It also asks the host to redraw or
     * to move to a date.
     */
    public interface Listener {
        void toggleShopMeal();
        void toggleMakeMeal();
        void refreshUI();
        void setCurrentDate(DBTime date);
        void mealItemClicked(Meal meal, MealItem item);
        void createMealSlot(CreateMealSlotListener listener);
        void addMealItem(Meal meal);
        void removeMealItem(Meal meal, MealItem item);
        void planLeftoverItem(Meal meal, MealItem item);
        void toggleMakeMealItem(Meal meal, MealItem item);
        void toggleShopMealItem(Meal meal, MealItem item);
        void toggleLeftover(Meal meal, MealItem item);
    }

    /**
     * View type ids returned by `getItemViewType` and switched on in `onCreateViewHolder` and
     * `onBindViewHolder`. Their values only need to be distinct.
     */
    private static final int ITEM_TYPE_ACTIONS = 0;
    private static final int ITEM_TYPE_HEADER = 1;
    private static final int ITEM_TYPE_DATE = 2;
    private static final int ITEM_TYPE_NOTES = 3;
    private static final int ITEM_TYPE_ITEM = 4;
    private static final int ITEM_TYPE_ADD = 5;
    private static final int ITEM_TYPE_SCHEDULE = 6;

    private final MealAddEditModalFragment m_fragment;
    /**
     * The meal every row binds from. It is replaced wholesale by `reloadMeal` and by the
     * date-merge callback. Lambdas that read this field see the current meal, while ones that
     * capture `finalMeal` keep the meal from bind time.
     */
    private Meal m_meal = null;
    /**
     * Only the latest leftover snackbar is kept, so a new one can dismiss the previous one first.
     */
    private Snackbar m_snackbar = null;
    /**
     * Set while a delayed `refreshUI` from notes typing is pending, so a burst of keystrokes posts
     * only one refresh.
     */
    private boolean m_refreshScheduled = false;
    private final Listener m_listener;


    /**
     * Stable ids let RecyclerView and the drag library follow item rows across
     * `notifyDataSetChanged`. `getItemId` derives those ids from the meal item ids.
     */
    MealAddEditModalAdapter(MealAddEditModalFragment fragment, @NonNull Meal meal, Listener listener) {

        m_fragment = fragment;
        m_listener = listener;
        m_meal = meal;
        setHasStableIds(true);
    }

    public Meal getMeal() {
        return m_meal;
    }

/* ----------------------------------------------------------------------------------------------------
 * View Holder Classes
 -----------------------------------------------------------------------------------------------------*/

    private class ItemViewHolder extends AbstractDraggableItemViewHolder {
        /**
         * Views are looked up once when the holder is built. The draggable base class lets the
         * drag library track this row's drag state.
         */
        final TextView  title = itemView.findViewById(R.id.title);
        final ImageView photo = itemView.findViewById(R.id.photo);
        final ImageView isLeftover = itemView.findViewById(R.id.is_leftover);
        final ImageView makeIndicator = itemView.findViewById(R.id.on_make_list);
        final ImageView shopIndicator = itemView.findViewById(R.id.on_shopping_list);
        final ImageView overflowMenu = itemView.findViewById(R.id.overflow_menu);

        ItemViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.fragment_mealaddeditmodal_item, container, false));
        }
    }

    private class ItemHeaderViewHolder extends RecyclerView.ViewHolder {
        final TextView reorderHint = itemView.findViewById(R.id.hint);

        ItemHeaderViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.fragment_mealaddeditmodal_item_header, container, false));
        }
    }

    private class NotesViewHolder extends RecyclerView.ViewHolder {
        final TextInputEditText notes = itemView.findViewById(R.id.notes);
        /**
         * The watcher attached at the last bind, kept so the next bind of this recycled holder can
         * detach it before adding a fresh one.
         */
        TextWatcher watcher = null;

        NotesViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.fragment_mealaddeditmodal_notes_item, container, false));
        }
    }

    private class ActionsViewHolder extends RecyclerView.ViewHolder {
        final ActionStateRecipeBar actionBar = itemView.findViewById(R.id.action_bar);
        ActionsViewHolder(LayoutInflater inflater, ViewGroup container) {
            super(inflater.inflate(R.layout.fragment_mealaddeditmodal_actions_item, container, false));
        }
    }

    private interface Draggable extends DraggableItemConstants {}

/* ----------------------------------------------------------------------------------------------------
 * View / View Holder Members
 -----------------------------------------------------------------------------------------------------*/

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // `ITEM_TYPE_ADD` and `ITEM_TYPE_SCHEDULE` share the generic action-button holder and
        // differ only in how they are bound. Any unknown type falls through to a meal item holder.
        switch (viewType) {
            case ITEM_TYPE_HEADER:
                holder = new ItemHeaderViewHolder(LayoutInflater.from(parent.getContext()), parent);
                break;
            case ITEM_TYPE_DATE:
                holder = new PlannerDateViewHolder(LayoutInflater.from(parent.getContext()), parent);
                break;
            case ITEM_TYPE_ACTIONS:
                holder = new ActionsViewHolder(LayoutInflater.from(parent.getContext()), parent);
                break;
            case ITEM_TYPE_NOTES:
                holder = new NotesViewHolder(LayoutInflater.from(parent.getContext()), parent);
                break;
            case ITEM_TYPE_ADD:
            case ITEM_TYPE_SCHEDULE:
                holder = new ListItemActionButtonViewHolder(LayoutInflater.from(parent.getContext()), parent);
                break;
            case ITEM_TYPE_ITEM:
            default:
                holder = new ItemViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The view type is recomputed from the position. Each bind helper then checks the holder
        // class or type again and logs instead of binding on a mismatch.
        int itemType = getItemViewType(position);

        switch (itemType) {

            case ITEM_TYPE_ACTIONS:
                onBindActionsViewHolder(holder, position);
                break;
            case ITEM_TYPE_HEADER:
                onBindItemHeaderViewHolder(holder, position);
                break;
            case ITEM_TYPE_DATE:
                onBindDateViewHolder(holder, position);
                break;
            case ITEM_TYPE_NOTES:
                onBindNotesViewHolder(holder, position);
                break;
            case ITEM_TYPE_ADD:
                onBindAddItemViewHolder(holder, position);
                break;
            case ITEM_TYPE_SCHEDULE:
                onBindScheduleItemViewHolder(holder, position);
                break;
            case ITEM_TYPE_ITEM:
            default:
                onBindItemViewHolder(holder, position);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // Five fixed rows (date, actions, header, add, notes) plus one per meal item. Two items
        // give 7 rows; no meal gives an empty list.
        return m_meal != null ? 5 + m_meal.getMealItems().size() : 0;
    }

    @Override
    public int getItemViewType(int position) {

        // Each check consumes one row from the front of the layout. With two items, positions 0 to
        // 6 map to date, actions, header, item, item, add and notes.
        if (position == 0) {
            return ITEM_TYPE_DATE;
        }

        if (--position == 0) {
            return ITEM_TYPE_ACTIONS;
        }

        if (--position == 0) {
            return ITEM_TYPE_HEADER;
        }

        // Position is now relative to the first item row, so it indexes the item list directly.
        // For example, adapter position 4 becomes index 1.
        position -= 1;
        if (position < m_meal.getMealItems().size()) {
            return ITEM_TYPE_ITEM;
        }

        // After the items, the first remaining row is the add button and anything later is treated
        // as notes.
        position -= m_meal.getMealItems().size();

        if (position == 0) {
            return ITEM_TYPE_ADD;
        }

        return ITEM_TYPE_NOTES;
    }

    @Override
    public long getItemId(int position) {

        if (m_meal != null) {
            // Only item rows, positions 3 through 2 + item count, get ids from the meal item id's
            // hash. With three items that is positions 3 to 5. The fixed rows fall back to the
            // default adapter id.
            if (position > 2 && position < 3 + m_meal.getMealItems().size()) {
                return m_meal.getMealItems().get(position - 3).getId().hashCode();
            }
        }

        return super.getItemId(position);
    }

    private int xlatePosition2MealItem(int position) {
        // Item rows start at adapter position 3, so position 5 maps to list index 2. With no meal
        // the result is -1.
        return m_meal != null ? position - 3 : -1;
    }

    private void onBindDateViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof PlannerDateViewHolder) {

            // The date row exists only at position 0. Any other position is logged and left
            // unbound.
            if (position != 0) {
                Log.e(LOG_TAG, "onBindDateViewHolder passed in invalid position");
                return;
            }

            PlannerDateViewHolder dateHolder = (PlannerDateViewHolder) holder;
            // Shows the meal date as formatted by `getJournalDate` for the fragment's context.
            // `requireNonNull` throws if the fragment is no longer attached.
            dateHolder.dateText.setText(m_meal.getMealDate().getJournalDate(Objects.requireNonNull(m_fragment.getContext()), false));

            // Captured at bind time so the picker callbacks can tell later whether `m_meal` still
            // refers to this same meal after a reload.
            final Meal finalMeal = m_meal;

            dateHolder.dateText.setOnClickListener((final View v) -> {

                // Splits the meal's stored millis into year, month and day in the default time
                // zone, to preset the picker on the current date. `Calendar.MONTH` is zero-based,
                // like the month the picker expects and returns.
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(finalMeal.getMealDate().getMillis());
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);

                // The picked date is applied only after `ProFeatureManager` reports the plan
                // feature as available. Otherwise the selection is silently dropped.
                DatePickerDialog dialog = new DatePickerDialog(Objects.requireNonNull(holder.itemView.getContext()) ,
                        (view, Y, M, D) ->
                ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, view.getContext(), "MealAddEditActivity", new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isPro) {
                        if (isPro) {

                            // Builds the new date from the picker's year, zero-based month and day
                            // as they come from the dialog.
                            DBTime time = new DBTime(Y, M, D);

                            // `canChangeToDate` refuses dates that would put this meal's leftovers
                            // before their parent meal. In that case an alert is shown and nothing
                            // is changed.
                            if (!finalMeal.canChangeToDate(view.getContext(), time)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                builder.setTitle(R.string.list_action_button_leftovers);
                                builder.setMessage(view.getContext().getString(R.string.leftovers_cant_come_before_parents));
                                builder.setPositiveButton(R.string.button_text_ok, null);
                                builder.create().show();

                                return;
                            }

                            // Looks up a meal already stored in the same slot on the target date.
                            // The result is passed to the merge as is, even when none exists.
                            Meal otherMeal = ChefTapDBAdapter.getInstance(view.getContext()).getMeal(m_meal.getMealSlotId(), time);

                            // Merges this meal into the target date with the `Ask` leftover
                            // strategy. The callback receives the resulting meal.
                            finalMeal.mergeMeals(view.getContext(), otherMeal, null, time, Meal.LeftoverStrategy.Ask, (Meal meal) -> {
                                reloadMeal();
                                // When the adapter still shows the original meal and the reload
                                // left it with no items, its contents moved to the other meal. The
                                // empty original is then marked deleted and saved, and the adapter
                                // switches to the merged meal and its date.
                                if (finalMeal.getId().equals(m_meal.getId()) && m_meal.getMealItems().size() == 0) {
                                    m_meal.setDeleted();
                                    ChefTapDBAdapter.getInstance(Objects.requireNonNull(m_fragment.getContext())).saveMeal(m_meal);
                                    m_meal = meal;
                                    notifyDataSetChanged();
                                    if (null != m_listener) {
                                        m_listener.refreshUI();
                                        m_listener.setCurrentDate(m_meal.getMealDate());
                                    }
                                }
                            });

                            // Runs right after `mergeMeals` is called, without waiting for its
                            // callback. The host redraws at once and the callback redraws again
                            // once the merge reports back.
                            if (null != m_listener) {
                                m_listener.refreshUI();
                            }
                            notifyDataSetChanged();
                        }
                    }
                }), year, month, day);

                dialog.show();
            });

            // The slot button shows the slot name in the slot's own colour. Tapping it opens the
            // slot chooser for the meal captured at bind time.
            dateHolder.mealSlotButton.setText(m_meal.getMealSlotName());
            dateHolder.mealSlotButton.setTextColor(m_meal.getMealSlotColor());

            dateHolder.mealSlotButton.setOnClickListener((View v) -> showSpinnerPopup(v, finalMeal));

        } else {
            Log.e(LOG_TAG, "Invalid view holder type");
        }
    }

    private void showSpinnerPopup(View v, Meal meal) {

        // show a popupwindow with the appropriate contents

        PopupMenu popup = new PopupMenu(v.getContext(), v);

        // Reads the meal slots from the database each time the popup opens, passing `false` to
        // `getMealSlots`.
        final ArrayList<MealSlot> MealSlots =
                ChefTapDBAdapter.getInstance(v.getContext()).getMealSlots(false);

        // Counts the slots so the extra "add new meal type" entry is ordered right after them.
        int order = 0;

        for(MealSlot mealType : MealSlots) {
            SpannableString s = new SpannableString(mealType.getName());
            s.setSpan(new ForegroundColorSpan(mealType.getColor()), 0, s.length(), 0);

            // Each slot entry takes the slot's own position as its menu order. The click handler
            // later uses that order as an index into `MealSlots`, so slot positions must equal
            // their index in this list. With three slots at positions 0, 1 and 2, they map back to
            // indexes 0 to 2.
            popup.getMenu().add(0, 0, mealType.getPosition(), s);
            order++;
        }

        // Every entry shares item id 0, so entries are told apart only by their order. This one's
        // order equals the slot count, for example 3 for three slots.
        popup.getMenu().add(0, 0, order, R.string.add_new_meal_type);

        popup.setOnMenuItemClickListener(menuItem -> {


            // selected the new meal slot option?
            if (menuItem.getOrder() == MealSlots.size()) {
                // Without a host listener, choosing "add new" does nothing. A created slot is
                // applied to the meal and the meal is reloaded; a cancel leaves the meal
                // unchanged.
                if (m_listener != null) {
                    m_listener.createMealSlot(new CreateMealSlotListener() {
                        @Override
                        void onNewMealSlot(MealSlot mealSlot) {
                            meal.handleSlotChange(Objects.requireNonNull(m_fragment.getContext()), mealSlot, (g) -> reloadMeal());
                        }

                        @Override
                        void onCanceled() {

                        }
                    });
                }
            } else {
                // Moves the meal to the chosen existing slot through `handleSlotChange`, then
                // reloads the meal from the database.
                meal.handleSlotChange(Objects.requireNonNull(m_fragment.getContext()), MealSlots.get(menuItem.getOrder()), (g) -> reloadMeal());
            }

            // Returns false to report the click as not handled. The popup still runs the change
            // above before returning.
            return false;
        });

        popup.show();
    }

    private void onBindActionsViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The action bar is bound fresh on each bind. Its listener reads `m_meal` when the bar
        // asks for state, so labels follow the current meal, not the one from bind time.
        if (holder instanceof ActionsViewHolder) {

            ActionsViewHolder actionsViewHolder = (ActionsViewHolder) holder;

            if (m_meal != null && m_meal.getMealItems().size() == 0) {
                // An empty meal enables no button. Any other case, including a null meal, enables
                // shop, make and leftovers.
                actionsViewHolder.actionBar.enableButtons(ActionStateRecipeBar.NONE);
            } else {
                actionsViewHolder.actionBar.enableButtons(ActionStateRecipeBar.SHOP | ActionStateRecipeBar.MAKE | ActionStateRecipeBar.LEFTOVER);
            }

            // Only shop, make and leftover planning are wired. Image, scale and plan hooks return
            // null or do nothing, so the bar has no text for them.
            actionsViewHolder.actionBar.setListener(new ActionStateRecipeBar.ActionStateRecipeBarListener() {
                @Override
                public void onAddImagesButtonClick() {

                }

                @Override
                public String getScaleText() {
                    return null;
                }

                @Override
                public void onScaleButtonClick() {

                }

                @Override
                public String getPlanText() {
                    return null;
                }

                @Override
                public void onPlanButtonClick() {

                }

                @Override
                public String getShopText() {
                    // Shows an "x on list" label with the meal's shopping-list count while the
                    // meal is on the shopping list, and no label otherwise. The make label below
                    // follows the same rule.
                    if (m_meal.isOnShoppingList(Objects.requireNonNull(m_fragment.getContext()), false)) {
                        return m_fragment.getString(R.string.x_on_list, m_meal.getMealItemShoppingListCount(m_fragment.getContext()));
                    }

                    return null;
                }

                @Override
                public boolean isOnMakeList() {
                    return m_meal.isOnMakeList(Objects.requireNonNull(m_fragment.getContext()));
                }

                @Override
                public String getMakeText() {
                    if (m_meal.isOnMakeList(Objects.requireNonNull(m_fragment.getContext()))) {
                        return m_fragment.getString(R.string.x_on_list, m_meal.getMealItemMakeListCount(m_fragment.getContext()));
                    }
                    return null;
                }

                @Override
                public void onShopButtonClick() {
                    if (m_listener != null) {
                        m_listener.toggleShopMeal();
                    }
                }

                @Override
                public void onMakeButtonClick() {
                    if (m_listener != null) {
                        m_listener.toggleMakeMeal();
                    }
                }

                @Override
                public void onPlanLeftoversButtonClick() {
                    showPlanLeftovers();
                }

                @Override
                public boolean hasLeftovers() {
                    // The bar asks this to know whether leftovers already exist. It counts the
                    // leftover meals found for this meal.
                    return m_meal.getLeftovers(m_fragment.getContext()).size() > 0;
                }
            });
        }
    }

    private void onBindNotesViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof NotesViewHolder) {

            final NotesViewHolder notesViewHolder = (NotesViewHolder) holder;

            // Detaches the previous watcher before `setText`. Otherwise loading this meal's notes
            // would fire a stale watcher, and each rebind would stack another watcher on the
            // recycled field.
            if (notesViewHolder.watcher != null) {
                notesViewHolder.notes.removeTextChangedListener(notesViewHolder.watcher);
            }
            // The field is filled before the new watcher is added, so loading the saved notes does
            // not count as an edit.
            notesViewHolder.notes.setText(m_meal.getNotes());
            notesViewHolder.watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    // Reads the whole field rather than the changed range, so the stored notes
                    // always equal the visible text.
                    String text = Objects.requireNonNull(notesViewHolder.notes.getText()).toString();
                    // Saves only when the text differs from the stored notes, so events that leave
                    // the text unchanged do not write to the database.
                    if (!m_meal.getNotes().equals(text)) {
                        m_meal.setNotes(text);
                        // Writes on every keystroke that changes the text. Only the host refresh
                        // below is throttled.
                        ChefTapDBAdapter.getInstance(notesViewHolder.itemView.getContext()).saveMeal(m_meal);

                        if (!m_refreshScheduled) {
                            m_refreshScheduled = true;
                            Handler handler = new Handler();
                            // The first change posts a refresh 2000 ms later and sets the flag.
                            // Later changes in that window save but post nothing, and the flag
                            // clears when the refresh runs. The no-argument `Handler` posts to the
                            // looper of the thread running this code.
                            handler.postDelayed(() -> {
                                if (m_listener != null) {
                                    m_listener.refreshUI();
                                }

                                m_refreshScheduled = false;
                            }, 2000);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            };
            notesViewHolder.notes.addTextChangedListener(notesViewHolder.watcher);

        } else {
            Log.e(LOG_TAG, "Invalid view holder type");
        }

    }

    private void onBindItemHeaderViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ItemHeaderViewHolder) {

            final ItemHeaderViewHolder headerViewHolder = (ItemHeaderViewHolder) holder;

            // Reset first because the holder may be recycled from a state where the hint was
            // visible.
            headerViewHolder.reorderHint.setVisibility(View.INVISIBLE);

            // The reorder hint appears only with two or more items, the least that can be
            // reordered.
            if (m_meal != null &&
                m_meal.getMealItems().size() > 1) {
                headerViewHolder.reorderHint.setVisibility(View.VISIBLE);
            }

        } else {
            Log.e(LOG_TAG, "Invalid view holder type");
        }

    }

    private void onBindItemViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ItemViewHolder) {

            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            final Context context = itemViewHolder.itemView.getContext();

            // Item rows start at adapter position 3, so position 3 binds the first meal item.
            final MealItem item = m_meal.getMealItems().get(position - 3);

            // The click and menu lambdas read `m_meal` when they run, but keep the item found at
            // bind time.
            itemViewHolder.itemView.setOnClickListener(v -> {
                if (m_listener != null) {
                    m_listener.mealItemClicked(m_meal, item);
                }
            });

            itemViewHolder.title.setText(item.getName(context));
            PhotoCache.loadPhoto(context, item, GraphicsUtils.dp2pixels(context,48),itemViewHolder.photo, null);
            itemViewHolder.photo.setBackground(item.getBackgroundDrawable(context));

            // All three indicators are hidden first because the holder may be recycled from
            // another item.
            itemViewHolder.isLeftover.setVisibility(View.INVISIBLE);
            itemViewHolder.shopIndicator.setVisibility(View.INVISIBLE);
            itemViewHolder.makeIndicator.setVisibility(View.INVISIBLE);

            // The shopping-list indicator takes precedence over the leftover badge. An item on the
            // shopping list never shows the badge even if it is a leftover. The make-list
            // indicator is decided separately and can show with either.
            if (item.isOnShoppingList(context)) {
                itemViewHolder.shopIndicator.setVisibility(View.VISIBLE);
            }
            else if (item.isLeftover()) {
                // The leftover badge gets a new green oval background at each bind.
                itemViewHolder.isLeftover.setVisibility(View.VISIBLE);
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(context.getResources().getColor(R.color.ct_v2_ab_green));
                itemViewHolder.isLeftover.setBackground(shape);
            }

           if (item.isOnMakeList(context)) {
                itemViewHolder.makeIndicator.setVisibility(View.VISIBLE);
            }

           itemViewHolder.overflowMenu.setOnClickListener((View v) -> {

               // The menu is built at tap time, so its labels match the item's state at the moment
               // of the tap rather than at bind time.
               PopupMenu popupMenu = new PopupMenu(context, itemViewHolder.overflowMenu);
               popupMenu.inflate(R.menu.meal_add_edit_item);

               // When the item is already on the shopping list, the shop entry is relabelled to
               // removal. The same toggle listener call then removes it. The make entry below
               // follows the same rule.
               if (item.isOnShoppingList(v.getContext())) {
                   MenuItem shopItem = popupMenu.getMenu().findItem(R.id.shop);
                   shopItem.setTitle(R.string.remove_from_shopping_list);
               }

               if (item.isOnMakeList(v.getContext())) {
                   MenuItem makeItem = popupMenu.getMenu().findItem(R.id.make);
                   makeItem.setTitle(R.string.meal_add_edit_remove_make_list);
               }

               MenuItem leftoverItem = popupMenu.getMenu().findItem(R.id.leftover);
               // The leftover entry's check mark mirrors whether the item is a leftover. Choosing
               // it asks the host to toggle that state.
               leftoverItem.setChecked(item.isLeftover());

               popupMenu.setOnMenuItemClickListener((MenuItem menuItem) -> {

                   switch (menuItem.getItemId()) {
                       case R.id.leftover:
                           if (m_listener != null) {
                               m_listener.toggleLeftover(m_meal, item);
                           }
                           break;

                       case R.id.plan:
                           if (m_listener != null) {
                               m_listener.planLeftoverItem(m_meal, item);
                           }
                           break;

                       case R.id.shop:
                           // Leftover items cannot be put on the shopping list. The shop entry
                           // shows an alert for them instead of calling the host.
                           if (item.isLeftover()) {
                               AlertDialog.Builder builder = new AlertDialog.Builder(m_fragment.getContext());
                               builder.setTitle(R.string.leftover);
                               builder.setMessage(context.getString(R.string.leftover_no_go_on_list));
                               builder.setPositiveButton(R.string.button_text_ok, null);
                               builder.create().show();
                           } else {

                               if (null != m_listener) {
                                   m_listener.toggleShopMealItem(m_meal, item);
                               }
                           }
                           break;

                       case R.id.make:
                           if (m_listener != null) {
                               m_listener.toggleMakeMealItem(m_meal, item);
                           }

                           break;

                       case R.id.remove:
                           if (m_listener != null) {
                               m_listener.removeMealItem(m_meal, item);
                           }

                           break;

                   }
                   // Every selection is reported as handled, including ids that match no case.
                   return true;
               });
               popupMenu.show();
           });

        } else {
            Log.e(LOG_TAG, "Invalid view holder type");
        }

    }

    private void onBindAddItemViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Re-derives the type from the position and binds only when it is the add-button row. The
        // cast below relies on this check.
        int itemType = getItemViewType(position);

        if (itemType != ITEM_TYPE_ADD) {
            Log.e(LOG_TAG, "onBindAddItemViewHolder called for wrong item type");
            return;
        }

        // Sets the meal-item label and asks the host to add an item to whichever meal `m_meal`
        // refers to at tap time.
        ListItemActionButtonViewHolder buttonViewHolder = (ListItemActionButtonViewHolder) holder;
        buttonViewHolder.setText(m_fragment.getString(R.string.list_action_button_meal));
        buttonViewHolder.setOnClickListener((View v) -> {
            if (null != m_listener) {

                m_listener.addMealItem(m_meal);
            }
        });
    }

    private void onBindScheduleItemViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int itemType = getItemViewType(position);

        if (itemType != ITEM_TYPE_SCHEDULE) {
            Log.e(LOG_TAG, "onBindScheduleItemViewHolder called for the wrong item type");
            return;
        }

        ListItemActionButtonViewHolder buttonViewHolder = (ListItemActionButtonViewHolder) holder;
        buttonViewHolder.setText(m_fragment.getString(R.string.list_action_button_leftovers));
        buttonViewHolder.setOnClickListener((View v) -> {

            // Planning leftovers needs at least one item to copy. An empty meal gets an alert
            // instead of the planning dialog.
            if (m_meal.getMealItems().size() == 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(m_fragment.getContext());
                builder.setTitle(R.string.list_action_button_leftovers);
                builder.setMessage("Add items to this meal before planning leftovers");
                builder.setPositiveButton(R.string.button_text_ok, null);

                builder.create().show();
            } else {

                showPlanLeftovers();
            }
        });
    }

    /**
     * Opens the leftover planning dialog for this meal's slot. The dialog reports existing
     * leftover dates through this listener and returns the chosen dates to `setLeftovers`.
     */
    private void showPlanLeftovers() {

        // leftovers start being offered from the day after this meal
        LeftoverPlanDialogFragment.newInstance(
                m_meal.getMealSlotId(),
                new DBTime(
                        m_meal.getMealDate().getMillisPlus(DateUtils.DAY_IN_MILLIS)),
                new LeftoverPlanDialogFragment.LeftoverPlanDialogListener() {

                    // Marks each date that already holds a leftover of this meal as selected,
                    // keyed by that leftover meal's date. A second leftover on the same date
                    // replaces the first in the map.
                    @Override
                    public HashMap<DBTime, LeftoverPlanDialogFragment.SelectionState> getScheduledDates()
                    {
                        HashMap<DBTime, LeftoverPlanDialogFragment.SelectionState> dates = new HashMap<>();
                        ArrayList<Meal> leftovers = ChefTapDBAdapter.getInstance(
                                Objects.requireNonNull(m_fragment.getContext())).getLeftovers(m_meal
                        );

                        for (Meal meal : leftovers) {
                            dates.put(meal.getMealDate(), new LeftoverPlanDialogFragment.SelectionState(meal.getId(), meal.getMealSlot(), false));
                        }

                        return dates;
                    }

                    @Override
                    public void onSelectedDates(
                            HashMap<DBTime, LeftoverPlanDialogFragment.SelectionState> dates)
                    {
                        setLeftovers(dates);
                    }

                    @Override
                    public void createMealSlot(final LeftoverPlanDialogFragment.CreateMealSlotListener listener)
                    {
                        // Forwards slot creation from the dialog to the host, passing back the
                        // created slot or the cancel.
                        m_listener.createMealSlot(new CreateMealSlotListener() {
                            @Override
                            void onNewMealSlot(MealSlot mealSlot) {
                                listener.onNewMealSlot(mealSlot);
                            }

                            @Override
                            void onCanceled() {
                                listener.onCanceled();
                            }
                        });
                    }
                })
                .show(m_fragment.getFragmentManager(), "LeftoverPlanDialogFragment");
    }

    private void setLeftovers(HashMap<DBTime, LeftoverPlanDialogFragment.SelectionState> selectedDates) {

        // remove meals by this parent meal that are no longer selected

        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(m_fragment.getContext()));

        // Each returned date is handled on its own. First this meal's old leftover items on that
        // date are removed, then the date is filled again if it is still selected. Re-selecting a
        // date therefore replaces its leftover items instead of adding duplicates.
        for (Map.Entry<DBTime, LeftoverPlanDialogFragment.SelectionState> entry : selectedDates.entrySet()) {

            LeftoverPlanDialogFragment.SelectionState state = entry.getValue();

            // save all the meal items for matching against saved previous leftovers
            ArrayList<String> idList = new ArrayList<>();
            // The id list is rebuilt for every date from the current items. A stored item counts
            // as this meal's leftover when its leftover parent id is one of these ids.
            for (MealItem mealItem : m_meal.getMealItems()) {
                idList.add(mealItem.getId());
            }

            // find all leftovers scheduled for this date and remove any leftover item from the same
            // meal
            ArrayList<Meal> prevLeftovers = db.getMeals(entry.getKey());
            // Checks every meal stored on that date, whatever its slot. An item is marked deleted
            // rather than removed from the list, so the meal is saved with the deletion.
            for (Meal prevLeftover : prevLeftovers) {

                boolean saveMeal = false;

                for (MealItem prevItem : prevLeftover.getMealItems()) {

                    for (String id : idList) {

                        // The inner loop stops at the first matching parent id, because one match
                        // is enough to delete the item.
                        if (prevItem.getLeftoverParentId() != null && prevItem.getLeftoverParentId().equals(id)) {
                            prevItem.setDeleted();
                            saveMeal = true;
                            break;
                        }
                    }
                }

                // Only meals that lost an item are saved. If none of their items is left without a
                // deletion date, the whole meal is marked deleted as well.
                if (saveMeal) {
                    boolean deletedMeal = true;

                    for (MealItem prevItem : prevLeftover.getMealItems()) {
                        if (prevItem.getDateDeleted() == null) {
                            deletedMeal = false;
                        }
                    }

                    if (deletedMeal) {
                        prevLeftover.setDeleted();
                    }

                    db.saveMeal(prevLeftover);
                }
            }

            // if the date is still selected, then find the meal for that date, and add all the items
            // that are not currently there of this meal
            if (!state.deleted) {

                // Builds a leftover copy of this meal for the date. If the chosen slot already has
                // a meal that day, the copy's items go into that meal and it is saved. Otherwise
                // the copy itself is saved under the chosen slot.
                Meal leftover = m_meal.createLeftover(entry.getKey());

                // lets find the meal for that day
                Meal day = db.getMeal(state.mealSlot.getId(), entry.getKey());
                if (day != null) {
                    day.addAllMealItems(leftover);
                    leftover = day;
                } else {
                    leftover.setMealSlot(state.mealSlot);
                }

                db.saveMeal(leftover);
            }
        }

        // Dismisses any earlier snackbar so repeated planning shows one message at a time.
        if (m_snackbar != null) {
            m_snackbar.dismiss();
        }

        m_snackbar = Snackbar.make(Objects.requireNonNull(m_fragment.getView()), "Leftovers planned",
                BaseTransientBottomBar.LENGTH_LONG);

        // Replaces the text given to `make`, so the snackbar displays only this message.
        m_snackbar.setText( "Leftovers have been updated");

        // "View" moves the host to the date of the first leftover found, if any. It then closes
        // both the snackbar and the modal.
        m_snackbar.setAction("View", v -> {

            ArrayList<Meal> leftovers = m_meal.getLeftovers(m_fragment.getContext());
            if (leftovers.size() > 0) {
                if (m_listener != null) {
                    m_listener.setCurrentDate(leftovers.get(0).getMealDate());
                }
            }

            m_snackbar.dismiss();
            m_fragment.dismiss();
        });

        m_snackbar.show();

        // Reloads last so the rows reflect the saved leftovers and their leftover state.
        reloadMeal();
    }

    public void reloadMeal() {

        // Re-reads the meal by id, so edits saved elsewhere in the database become visible here.
        // The host is then told to redraw and to show the meal's date, which may have changed.
        m_meal = ChefTapDBAdapter.getInstance(Objects.requireNonNull(m_fragment.getContext())).getMeal(m_meal.getId());

        notifyDataSetChanged();

        if (null != m_listener) {
            m_listener.refreshUI();
            m_listener.setCurrentDate(m_meal.getMealDate());
        }
    }

/* ----------------------------------------------------------------------------------------------------
 * Drag and Drop
 -----------------------------------------------------------------------------------------------------*/

    @Override
    public boolean onCheckCanStartDrag(@NonNull RecyclerView.ViewHolder holder, int position, int x, int y) {
        // Only meal item rows can start a drag; the fixed rows cannot.
        return holder instanceof ItemViewHolder;
    }

    @Nullable
    @Override
    public ItemDraggableRange onGetItemDraggableRange(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Limits dragging to the item rows, positions 3 to 2 + item count. With four items that is
        // rows 3 to 6.
        return new ItemDraggableRange(3, 3 + m_meal.getMealItems().size() - 1);
    }

    @Override
    public void onMoveItem(int fromPosition, int toPosition) {

        if (m_meal != null) {

            // Converts both adapter positions to list indexes and moves the item. Dragging row 5
            // to row 3 moves index 2 to index 0. The insert index is computed on the shortened
            // list, which matches the index the item ends at.
            MealItem mealItem = m_meal.getMealItems().remove(xlatePosition2MealItem(fromPosition));
            m_meal.getMealItems().add(xlatePosition2MealItem(toPosition), mealItem);

            // `reorderMealItems` is called on the new list order before the meal is saved.
            m_meal.reorderMealItems();

            ChefTapDBAdapter.getInstance(Objects.requireNonNull(m_fragment.getContext())).saveMeal(m_meal);
        }

        // Rebinds everything so the row positions and indicators match the new list.
        notifyDataSetChanged();

        if (null != m_listener) {
            Handler handler = new Handler();
            // The host refresh is delayed 1000 ms and posted through a `Handler` created on this
            // thread.
            handler.postDelayed(() -> m_listener.refreshUI(), 1000);
        }
    }

    @Override
    public boolean onCheckCanDrop(int fromPosition, int toPosition) {
        // Any drop is accepted because `onGetItemDraggableRange` already keeps moves inside the
        // item rows.
        return true;
    }

    @Override
    public void onItemDragStarted(int position) {}

    @Override
    public void onItemDragFinished(int fromPosition, int toPosition, boolean result) {}
}
