package com.tormedor.cheftap.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.widgets.ActionStateButton;
import com.savvi.rangedatepicker.CalendarCellDecorator;
import com.savvi.rangedatepicker.CalendarCellView;
import com.savvi.rangedatepicker.CalendarPickerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

/**
 * Calendar dialog that assigns dates to meal slots. The calendar runs from the start date to one
 * year from now and allows multiple selections. This fragment draws every cell itself and handles
 * every tap.
 */
public class LeftoverPlanDialogFragment extends DialogFragment implements CalendarCellDecorator,
        CalendarPickerView.OnDateSelectedListener {

    private static final String LOG_TAG = "LeftoverPlanDialogFragment";

    // The string for the ID of the current meal slot.
    private static final String ARG_MEAL_SLOT_ID = "arg_meal_slot_id";
    // The start date of the calendar. Must be specified.
    private static final String ARG_START_DATE = "arg_start_date";

    private MealSlot m_mealSlot;
    private DBTime m_startDate;

    // Tracks scheduled dates and the meal slot they're scheduled/being scheduled in.
    // Maps DBTime to SelectionState.
    private HashMap<DBTime, SelectionState> m_selectedDates = new HashMap<>();

    private CalendarPickerView m_calendarPickerView;
    private LeftoverPlanDialogListener m_listener;

    public LeftoverPlanDialogFragment() {
    }

    /**
     * startDate must be non-null. The listener is not kept in the arguments, so a recreated
     * fragment or a reattached one gets it from the host context in onAttach instead.
     */
    public static LeftoverPlanDialogFragment newInstance(String mealSlotId, DBTime startDate,
            LeftoverPlanDialogListener listener) {

        LeftoverPlanDialogFragment fragment = new LeftoverPlanDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MEAL_SLOT_ID, mealSlotId);
        // A start time of 0 is read back as "not set" in onViewCreated and closes the dialog.
        args.putLong(ARG_START_DATE, startDate.getMillis());
        fragment.setArguments(args);
        fragment.setListener(listener);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.leftover_plan_dialog_fragment, container, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Override the onBackPressed method so that we dismiss this dialog.
        Dialog dialog = new Dialog(Objects.requireNonNull(getActivity())) {
            @Override
            public void onBackPressed() {
                dismiss();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Make sure that we found everything we need.
        if (getArguments() != null) {
            String mealSlotId = getArguments().getString(ARG_MEAL_SLOT_ID);
            if (mealSlotId != null) {
                // If this stays null, setupMealSlotButton falls back to the first stored slot.
                m_mealSlot = ChefTapDBAdapter.getInstance(getContext()).getMealSlot(mealSlotId);
            }
            // getLong returns 0 when the key is missing, so 0 is the "unset" marker.
            long millis = getArguments().getLong(ARG_START_DATE);
            if (millis == 0) {
                // Abort because we will surely get in trouble.
                Log.e(LOG_TAG, "ARG_START_DATE not set. Aborting.");
                dismiss();
                return;
            } else {
                m_startDate = new DBTime(millis);
            }
        } else {
            Log.e(LOG_TAG, "ARG_START_DATE not set. Aborting.");
            dismiss();
            return;
        }

        View titleBar = view.findViewById(R.id.titlebar);

        // Set button functionality.
        ImageButton b = titleBar.findViewById(R.id.done_button);
        b.setOnClickListener(v -> {
            // Hands back the listener's own map, including entries flagged deleted. The receiver
            // must check the deleted flag rather than treat every key as scheduled.
            m_listener.onSelectedDates(m_selectedDates);
            dismiss();
        });
        b = titleBar.findViewById(R.id.cancel_button);
        b.setOnClickListener(v -> dismiss());

        // This runs before the calendar is built because the date handlers need m_mealSlot to be
        // set.
        setupMealSlotButton();

        // === Date Picker Setup ===
        m_calendarPickerView = Objects.requireNonNull(getView()).findViewById(R.id.calendar_view);

        // Set this fragment as the decorator.
        ArrayList<CalendarCellDecorator> decorators = new ArrayList<>();
        decorators.add(this);
        m_calendarPickerView.setDecorators(decorators);

        // Range runs from the start date to one year from now.
        Calendar startDate = Calendar.getInstance();
        // The lower bound is the start date, but the upper bound is one year from the current
        // clock, not from the start date.
        startDate.setTimeInMillis(m_startDate.getMillis());
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 1);

        // Every key is highlighted, including keys whose entries are flagged deleted. decorate()
        // then draws those as unselected.
        m_calendarPickerView.init(startDate.getTime(), nextYear.getTime()) //
                .inMode(CalendarPickerView.SelectionMode.MULTIPLE) //
                .withHighlightedDates(getScheduledDates());

        m_calendarPickerView.setOnDateSelectedListener(this);
    }

    /**
     * Uses the listener given through setListener, or the attached context if none was set,
     * and takes the current scheduled dates from it.
     */
    @Override
    public void onAttach(Context context) {
        // An explicit listener from newInstance takes precedence over the host context.
        super.onAttach(context);
        if (m_listener == null) {
            if (context instanceof LeftoverPlanDialogListener) {
                m_listener = (LeftoverPlanDialogListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }

        // This is the listener's own map, not a copy, so every tap edits it directly. Edits made
        // before Cancel stay in the map.
        m_selectedDates = m_listener.getScheduledDates();
    }

    @Override
    public void onStart() {
        super.onStart();
        // m_calendarPickerView is assigned in onViewCreated, unless that closed the dialog early.
        if (m_calendarPickerView != null) {
            m_calendarPickerView.fixDialogDimens();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get screen size info.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;

        // Example: 500dp at density 2.0 is 1000px. A 1080px-wide screen gets a 1000px dialog, and
        // a 720px screen gets full width.
        int maxWidth = GraphicsUtils.dp2pixels(getContext(), 500);

        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

        // Set the width to MATCH PARENT or specific pixels if it's more than the max of 500dp.
        if (screenWidth > maxWidth) {
            params.width = maxWidth;
        } else {
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
        }

        // Set the height to MATCH PARENT.
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The meal-slot menu checks for null here and skips creating a slot once the fragment is
        // detached.
        m_listener = null;
    }

    public void setListener(LeftoverPlanDialogListener listener) {
        m_listener = listener;
    }

    // To allow easy date selection in date selector.
    private Collection<Date> getScheduledDates() {
        ArrayList<Date> dates = new ArrayList<>();

        Set<DBTime> dbTimes = m_selectedDates.keySet();
        for (DBTime date : dbTimes) {
            dates.add(new Date(date.getMillis()));
        }

        return dates;
    }

    // ===== Meal Slot =====

    private void setupMealSlotButton() {
        if (m_mealSlot == null) {
            // If not set, use the first meal slot.
            ArrayList<MealSlot> slots =
                    ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()))
                    .getMealSlots(false);
            if (slots.size() == 0) {
                // No meal slots exist. Abort.
                dismiss();
                return;
            } else {
                m_mealSlot = slots.get(0);
            }
        }

        ActionStateButton b = Objects.requireNonNull(getView()).findViewById(R.id.meal_slot_button);
        b.setText(m_mealSlot.getName());
        b.setTextColor(m_mealSlot.getColor());
        b.showDecor(ActionStateButton.DECOR_DROPDOWN);
        b.setOnClickListener(this::showSpinnerPopup);
    }

    /**
     * Loads the meal slots into the static cache if not loaded yet or if forced.
     * @param forceRefresh True if we should pull fresh data from database.
     */
    private void loadMealSlots(boolean forceRefresh) {
        // Load the meal slots if not yet loaded.
        if (m_sMealSlots == null || forceRefresh) {
            m_sMealSlots = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()))
                    .getMealSlots(false);
        }
    }
    /**
     * Static and shared by all instances. It is only reloaded when a new slot is created.
     */
    static ArrayList<MealSlot> m_sMealSlots;

    private void showSpinnerPopup(View v) {
        // Get all valid meal slots.
        loadMealSlots(false);
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        for (MealSlot slot : m_sMealSlots) {
            SpannableString str = new SpannableString(slot.getName());
            str.setSpan(new ForegroundColorSpan(slot.getColor()), 0, str.length(), 0);
            // Item order is the slot's position, and the click handler indexes the list by that
            // order. So each slot's position must equal its list index, e.g. the slot at index 2
            // has position 2.
            popup.getMenu().add(0, 0, slot.getPosition(), str);
        }

        // Add option at end to add new meal.
        popup.getMenu().add(0, 0, m_sMealSlots.size(), R.string.add_new_meal_type);

        popup.setOnMenuItemClickListener(item -> {
            if (item.getOrder() == m_sMealSlots.size()) {
                if (m_listener != null) {
                    // The result comes back asynchronously. A cancel leaves the current slot
                    // unchanged.
                    m_listener.createMealSlot(new CreateMealSlotListener() {
                        @Override
                        public void onNewMealSlot(MealSlot newSlot) {
                            // Reload the meal slots so the new one shows up in the menu.
                            loadMealSlots(true);

                            // When finished, switch to the new meal slot.
                            m_mealSlot = newSlot;
                            setupMealSlotButton();
                        }

                        @Override
                        public void onCanceled() {
                        }
                    });
                }
            } else {
                // Within range since the new meal slot option has been handled above.
                m_mealSlot = m_sMealSlots.get(item.getOrder());
                setupMealSlotButton();
            }

            return true;
        });

        popup.show();
    }

    // ===== Calendar Decorator =====

    @Override
    public void decorate(CalendarCellView cellView, Date date) {
        // Called for each visible cell. The lookup only hits if a DBTime built from the cell's
        // Date matches the key stored by the listener.
        DBTime day = new DBTime(date.getTime());
        SelectionState state = m_selectedDates.get(day);

        int insetDP = GraphicsUtils.dp2pixels(Objects.requireNonNull(getContext()), 2);

        // Entries flagged deleted are drawn the same as dates that were never scheduled.
        if (state == null || state.deleted) {
            // Reset.
            cellView.setSelected(false);
            cellView.setHighlighted(false);

            // Create a state list drawable with just today outline.
            StateListDrawable background = new StateListDrawable();

            GradientDrawable viewState = new GradientDrawable();
            viewState.setShape(GradientDrawable.OVAL);

            // Today frame.
            viewState.setStroke(GraphicsUtils.dp2pixels(Objects.requireNonNull(getContext()), 2),
                    getResources().getColor(R.color.ct_v2_ab_green));
            // The today ring only shows when today is also in the displayed month.
            background.addState(new int[]{R.attr.tsquare_state_today,
                    R.attr.tsquare_state_current_month
            }, viewState);

            // Transparent.
            background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            // The state is applied immediately so the new drawable matches the cell's current
            // flags.
            background.setState(cellView.getDrawableState());

            LayerDrawable backgroundLayer = new LayerDrawable(new Drawable[]{background});
            // The 2dp inset on every side keeps the oval from filling the whole cell.
            backgroundLayer.setLayerInset(0, insetDP, insetDP, insetDP, insetDP);
            cellView.setBackground(backgroundLayer);
        } else {
            // Set as selected and add background.
            cellView.setSelected(true);

            // The first matching state wins, so states are added in priority order.
            StateListDrawable background = new StateListDrawable();

            // Selected.
            GradientDrawable viewState = new GradientDrawable();
            viewState.setShape(GradientDrawable.OVAL);
            viewState.setColor(state.mealSlot.getColor());
            // The slot-colored fill only shows for current-month cells. Other cells fall through
            // to the later states.
            background.addState(new int[]{android.R.attr.state_selected,
                    R.attr.tsquare_state_current_month,
            }, viewState);

            // Today frame.
            viewState = new GradientDrawable();
            viewState.setShape(GradientDrawable.OVAL);
            viewState.setStroke(GraphicsUtils.dp2pixels(Objects.requireNonNull(getContext()), 2),
                    getResources().getColor(R.color.ct_v2_ab_green));
            background.addState(new int[]{R.attr.tsquare_state_today,
                    R.attr.tsquare_state_current_month
            }, viewState);

            // Transparent.
            background.addState(new int[]{}, new ColorDrawable(Color.TRANSPARENT));
            background.setState(cellView.getDrawableState());

            LayerDrawable backgroundLayer = new LayerDrawable(new Drawable[]{background});
            backgroundLayer.setLayerInset(0, insetDP, insetDP, insetDP, insetDP);
            cellView.setBackground(backgroundLayer);
        }

        // Remove indicator.
        cellView.getIndicator().setVisibility(View.GONE);
    }

    // ===== Calendar OnDateSelectedListener =====

    @Override
    public void onDateSelected(Date date) {
        DBTime day = new DBTime(date.getTime());
        SelectionState state = m_selectedDates.get(day);

        if (state != null) {
            // We already have it. We need to either:
            // 1. Move it to the current meal slot (and restore it if it was deleted), or
            // 2. Mark it deleted if it's active in the current meal slot.

            if (state.deleted || !state.mealSlot.getId().equals(m_mealSlot.getId())) {
                state.mealSlot = m_mealSlot;
                state.deleted = false;
            } else {
                state.deleted = true;
            }
        } else {
            // A null meal id marks a date added in this dialog rather than loaded from the
            // listener.
            state = new SelectionState(null, m_mealSlot, false);
        }

        // The put is needed for new entries. Existing entries are the same object and are just
        // reinserted.
        m_selectedDates.put(day, state);
        // Redraws the cells so decorate() picks up the changed state.
        m_calendarPickerView.notifyDataSetChanged();
    }

    @Override
    public void onDateUnselected(Date date) {
        // The entry stays in the map on unselect so the caller can see the removal. Dates with no
        // entry are ignored.
        DBTime day = new DBTime(date.getTime());
        SelectionState state = m_selectedDates.get(day);

        if (state != null) {
            if (state.mealSlot.getId().equals(m_mealSlot.getId())) {
                // Mark for delete from this meal slot.
                state.deleted = true;
            } else {
                // Reselect the date and move it to the current meal slot.
                m_calendarPickerView.selectDate(date);
                // The state here is active in another slot, so onDateSelected moves it to the
                // current slot instead of removing it.
                onDateSelected(date);
            }

            m_calendarPickerView.notifyDataSetChanged();
        }
    }

    // ===== LeftoverPlanDialogListener =====

    public static class SelectionState {
        public boolean deleted;     // If the item has been deleted. True or false.
        public String mealId;       // The meal ID for the date. May be null if not scheduled.
        public MealSlot mealSlot;   // The meal slot for the date.

        public SelectionState(String mealId, MealSlot mealSlot, boolean deleted) {
            this.mealId = mealId;
            this.mealSlot = mealSlot;
            this.deleted = deleted;
        }
    }

    /**
     * Returning from getScheduledDates hands the map to the dialog. The dialog edits that same map
     * until Done.
     */
    public interface LeftoverPlanDialogListener {
        /**
         * Passes back the current (user selected) map of scheduled dates when the user
         * presses done.
         */
        void onSelectedDates(HashMap<DBTime, SelectionState> selectedDates);

        /**
         * Fragment implementor should return mapping with current scheduled dates. The fragment
         * will then mutate that map as the user changes their selections.
         */
        HashMap<DBTime, SelectionState> getScheduledDates();

        /**
         * Creates a new meal slot using the specified listener to return control when done.
         */
        void createMealSlot(CreateMealSlotListener listener);
    }

    /**
     * Callback used by LeftoverPlanDialogFragment when a new meal slot is requested.
     */
    public static abstract class CreateMealSlotListener {

        /**
         * Called when meal slot creation is canceled.
         */
        public abstract void onCanceled();

        /**
         * Called with the newly created meal slot.
         */
        public abstract void onNewMealSlot(MealSlot newMealSlot);
    }
}
