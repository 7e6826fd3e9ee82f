/*
 * Shows the meal plan as an agenda calendar that runs from the 1st of the month a year back to a
 * year ahead. The data is reloaded from the database on every resume and whenever refreshUI is
 * called. MealLoader reads meals on a background thread and turns them into calendar events. Back
 * on the UI thread it re-initializes the agenda, installs the meal renderer and the shopping-list
 * highlight decorator, and starts scrollToLastCurrentDay to restore the day taken from
 * m_lastEventTappedTimestamp or m_lastTimeStamp. Menu actions, adding meals and deleting meals
 * pass a PLAN feature check first, and deletion is a chain of confirmations about leftovers and
 * shopping-list items that may detour through RemoveFromShoppingListTask. A chosen date range
 * sends that range's unlisted meal items to GroceryParserMediator, which is cancelled when the
 * fragment is destroyed.
 */
package com.tormedor.cheftap.ui.mealplanning;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.github.welsalix.agendacalendarview.AgendaCalendarView;
import com.github.welsalix.agendacalendarview.CalendarManager;
import com.github.welsalix.agendacalendarview.CalendarPickerController;
import com.github.welsalix.agendacalendarview.calendar.weekslist.HighlightDecorator;
import com.github.welsalix.agendacalendarview.models.CalendarEvent;
import com.github.welsalix.agendacalendarview.models.DayItem;
import com.github.welsalix.agendacalendarview.models.IDayItem;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealItem;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;
import com.tormedor.cheftap.ui.dialogs.DateRangePickerDialogFragment;
import com.tormedor.cheftap.ui.grocerylist.GroceryParserMediator;
import com.tormedor.cheftap.ui.recipedisplay.RecipeActivity;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;
import com.tormedor.cheftap.widgets.agendaviews.MealCalendarEvent;
import com.tormedor.cheftap.widgets.agendaviews.MealEventRenderer;
import com.savvi.rangedatepicker.CalendarPickerView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The fragment passes itself as the listener to the agenda, the date-range dialog and the meal
 * modal, so their taps and results all come back to methods of this class.
 */
public class PlannerActivityFragment extends Fragment implements CalendarPickerController,
        DateRangePickerDialogFragment.DateRangePickerDialogListener, MealAddEditModalFragment.Listener
{
    /**
     * Intent extra holding a day in epoch milliseconds. It is read only when there is no saved
     * state, and a value of 0 or below is ignored.
     */
    public static final String ARG_SCROLL_TO_DAY = "scroll_to_day";

    private static final String LOG_TAG = "PlannerActivityFragment";
    /**
     * Bundle key for the selected day's epoch milliseconds, written in onSaveInstanceState and
     * read back in onViewCreated.
     */
    private static final String ARG_CURRENT_TIMESTAMP = "arg_current_day";

    /**
     * Intent extra holding a meal id. When a load finishes, the edit modal is opened for that
     * meal, and the id is then cleared.
     */
    public static final String ARG_HIGHLIGHT_ITEM = "show_item";

    private AgendaCalendarView          m_agendaView;
    /**
     * Day to come back to, in epoch milliseconds. 0 means not set, and scrollToLastCurrentDay then
     * falls back to the start of today and stores that here.
     */
    private long                m_lastTimeStamp = 0;
    /**
     * Timestamp of the last tapped event. When it is non-zero it beats m_lastTimeStamp as the
     * scroll target, and setCurrentDate clears it.
     */
    private long                m_lastEventTappedTimestamp = 0;
    /**
     * Counts the confirming re-checks made after the agenda already shows the target day.
     */
    private int                 m_scrollTries = 0;
    /**
     * Counts setSelectedDay attempts that have not yet produced the target day. It is reset to 0
     * when the day matches or when the 200 tries run out.
     */
    private int                 m_selectTries = 0;
    private String              m_highlightItemId = null;
    /**
     * The undo bar for the latest deletion. A new deletion dismisses the old bar first, so only
     * one undo is pending at a time.
     */
    private Snackbar            m_snackbar = null;

    /**
     * Set only once a grocery range has been chosen in onSelectedDates.
     */
    private GroceryParserMediator m_groceryParserMediator = null;

    @SuppressWarnings("NullableProblems")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Without this call, onCreateOptionsMenu is not called for the fragment and the planner
        // menu never appears.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_planner, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        m_agendaView = view.findViewById(R.id.agenda_calendar_view);

        // On recreation the saved day wins over the intent extra. A missing key reads as 0 and
        // becomes the current time.
        if (savedInstanceState != null)
        {
            m_lastTimeStamp = savedInstanceState.getLong(ARG_CURRENT_TIMESTAMP);
            if (m_lastTimeStamp == 0)
            {
                m_lastTimeStamp = (new DBTime()).getMillis();
            }
        }
        else
        {
            // check for argument
            long scrollTo = Objects.requireNonNull(getActivity()).getIntent().getLongExtra(ARG_SCROLL_TO_DAY, 0);
            // With no saved state and no positive extra, m_lastTimeStamp keeps its value (0 on a
            // new instance), and scrollToLastCurrentDay picks the day later.
            if (scrollTo > 0)
            {
                m_lastTimeStamp = scrollTo;
            }
        }
        // This is read on every view creation, including recreation with the same intent, so the
        // highlighted meal opens again after that view's first load.
        m_highlightItemId = Objects.requireNonNull(getActivity()).getIntent().getStringExtra(PlannerActivityFragment.ARG_HIGHLIGHT_ITEM);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.planner, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Throwable is caught because the agenda may have no selected day yet. In that case the
        // state is saved without the key, and onViewCreated turns the missing value into the
        // current time.
        try
        {
            outState.putLong(ARG_CURRENT_TIMESTAMP, m_agendaView.getSelectedDay().getDate().getTime());
        }
        catch (Throwable ignore)
        {
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause()
    {
        // Remembers the visible day so that the reload started in onResume scrolls back to it.
        if (m_agendaView.getSelectedDay() != null)
        {
            m_lastTimeStamp = m_agendaView.getSelectedDay().getDate().getTime();
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Null unless a grocery range was chosen during this fragment's life.
        if (m_groceryParserMediator != null)
        {
            m_groceryParserMediator.cancel();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so changes made in screens opened from here, such as meal-type
        // editing, show up on return. The first run also initializes the agenda.
        reloadMeals(); // initializes as well
    }


    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        // The chosen action runs only inside the feature callback. Super's result is returned
        // straight away, whatever the check decides.
        ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, Objects.requireNonNull(getActivity()), LOG_TAG, new ProFeatureManager.ProFeatureResult()
        {
                public void result(boolean isAvailable)
                {
                    if (isAvailable)
                    {
                        switch (item.getItemId())
                        {
                            case R.id.planner_menu_help:
                            {
                                Server.launchPlannerHelp(Objects.requireNonNull(getContext()));
                                break;
                            }
                            case R.id.planner_menu_add:
                            {
                                // Adds to the day currently selected in the agenda, whose date
                                // addNewMeal reads directly.
                                addNewMeal(m_agendaView.getSelectedDay());
                                break;
                            }
                            case R.id.planner_menu_grocery:
                            {
                                // Results come back in onSelectedDates, because this fragment is
                                // registered as the dialog's listener.
                                new DateRangePickerDialogFragment.Builder()
                                        .title(getString(R.string.grocery_list))
                                        .instructions(getString(R.string.grocery_generator_instructions))
                                        .selectionMode(CalendarPickerView.SelectionMode.RANGE )
                                        .listener(PlannerActivityFragment.this)
                                        .show(PlannerActivityFragment.this);
                                break;
                            }
                            case R.id.planner_menu_edit:
                            {
                                Intent intent = new Intent(getActivity(), EditMealTypesActivity.class);
                                Objects.requireNonNull(getActivity()).startActivity(intent);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            }
        );


        return super.onOptionsItemSelected(item);
    }



    /**
     * Lower bound of the loaded range: twelve months back, then moved to the 1st of that month,
     * keeping the current time of day. Called mid-month, it gives the 1st of the same month a year
     * earlier.
     */
    private Calendar getMinDate()
    {
        Calendar minDate = Calendar.getInstance();
        minDate.add(Calendar.MONTH, -12);
        minDate.set(Calendar.DATE, 1);
        return minDate;
    }

    /**
     * Upper bound of the loaded range: exactly one year from now, same day and time.
     */
    private Calendar getMaxDate()
    {
        Calendar maxDate = Calendar.getInstance();
        maxDate.add(Calendar.YEAR, 1);
        return maxDate;
    }

    /**
     * Target day, in priority order: the last tapped event, then m_lastTimeStamp, then the start
     * of today (which is also stored). Polls every 5 ms until the agenda reports a selected day
     * and moves it to the target. Once they match, it re-checks six more times before resetting
     * m_scrollTries, so a selection that changes during those checks is set back. m_scrollTries is
     * shared by every pending chain. A day that is not selected after 200 tries (one outside the
     * loaded range) ends the chain, and so does a fragment that is no longer added.
     */
    private void scrollToLastCurrentDay()
    {
        // Keeps retrying on a short delay until the agenda view shows the wanted day
        Handler handler = new Handler();
        // Each call posts one new check 5 ms later, and the chain goes on only by calling itself
        // from inside the check. Calls from each load's onPostExecute and from setCurrentDate can
        // therefore run chains side by side that share the same counters.
        handler.postDelayed(() -> {
                // the planner has gone: nothing is left to scroll
                if (!isAdded())
                {
                    return;
                }

                long currentTime = m_lastEventTappedTimestamp;
                if (currentTime == 0)
                {
                    currentTime = m_lastTimeStamp;
                }

                if (currentTime == 0)
                {
                    // nothing set yet, use the start of today
                    currentTime = new DBTime().getDateStart().getMillis();
                    m_lastTimeStamp = currentTime;
                }

                IDayItem currentSelected = m_agendaView.getSelectedDay();
                // By this point currentTime is non-zero, so only the null test decides. A null
                // selected day retries with no limit, stopped only by the isAdded check.
                if (currentSelected != null && currentTime != 0)
                {
                    DBTime preTime = new DBTime(currentSelected.getDate().getTime());
                    DBTime currTime = new DBTime(currentTime);
                    // Compares calendar dates only, so a target at any time of the selected day
                    // counts as reached.
                    if (!preTime.isSameDate(currTime))
                    {
                        // a day outside the loaded range is never selected: the tries end
                        if (m_selectTries++ < 200)
                        {
                            // The next pass reads getSelectedDay again to see whether this call
                            // took effect, rather than assuming it did.
                            m_agendaView.setSelectedDay(currentTime);
                            scrollToLastCurrentDay();
                        }
                        else
                        {
                            m_selectTries = 0;
                        }
                    }
                    else
                    {
                        m_selectTries = 0;
                        // Example: matches seen while m_scrollTries is 0 through 5 schedule
                        // another check. The seventh match sees 6 and ends the chain.
                        if (m_scrollTries++ < 6)
                        {
                            scrollToLastCurrentDay();
                        }
                        else
                        {
                            m_scrollTries = 0; // reset for next time we call it
                        }
                    }
                }
                else
                {
                    // try again!
                    scrollToLastCurrentDay();
                }
        }, 5);
    }


    /**
     * Called from outside the fragment. The next scroll chain then prefers this day over
     * m_lastTimeStamp.
     */
    public void setLastEventTappedTimestamp(long lastEventTapped)
    {
        m_lastEventTappedTimestamp = lastEventTapped;
    }

    /**
     * Selects now directly, without the retry chain. It leaves the stored timestamps alone, and
     * those are what the scroll chain after each reload uses.
     */
    public void scrollToToday()
    {
        if (m_agendaView != null)
        {
            m_agendaView.setSelectedDay(new DBTime().getMillis());
        }
    }


    private void addNewMeal(IDayItem dayItem)
    {
        DBTime prefillDefaultDate = new DBTime(dayItem.getDate().getTime());
        // Asks the database for a meal slot to prefill on that day. Null means there is none to
        // offer, and the branch below tells the two reasons apart by whether any meal slots exist
        // at all.
        MealSlot slot = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getNextMealSlot(prefillDefaultDate, null);
        if (slot != null)
        {
            // This fragment is passed in as the modal's listener, so the modal's results come back
            // through this class's Listener methods.
            MealAddEditModalFragment fragment = MealAddEditModalFragment.newInstance(
                    getContext(),
                    prefillDefaultDate,
                    slot.getId(),
                    PlannerActivityFragment.this
            );
            fragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), "mealAddEditModalFragment");
        }
        else
        {
            // No slot available. Offer to jump to edit-meal types
            if (ChefTapDBAdapter.getInstance(getContext()).getMealSlots(false).size() == 0)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.no_meal_types);
                builder.setMessage(R.string.you_dont_have_any_meal_types);
                builder.setPositiveButton(R.string.button_text_yes, (dialog, which) -> {
                    Intent intent = new Intent(getActivity(), EditMealTypesActivity.class);
                    Objects.requireNonNull(getActivity()).startActivity(intent);
                } );
                builder.setNegativeButton(R.string.button_text_cancel, null );
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else // all meal types are already scheduled on this day
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.no_unscheduled_meals_title);
                // The day is formatted into the message so it names the date that has no free meal
                // type.
                builder.setMessage(getString(R.string.no_unscheduled_meals_body, prefillDefaultDate.getJournalDate(getContext(), true)));
                builder.setPositiveButton(R.string.button_text_create_meal_type, (dialog, which) -> {
                    Intent intent = new Intent(getActivity(), EditMealTypesActivity.class);
                    Objects.requireNonNull(getActivity()).startActivity(intent);
                } );
                builder.setNegativeButton(R.string.button_text_cancel, null );
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    private void reloadMeals()
    {
        // A new loader is created on each call. execute() queues tasks on AsyncTask's serial
        // executor, so overlapping reloads run in turn, and each one re-initializes the agenda
        // when it finishes.
        MealLoader loader = new MealLoader(this);
        loader.execute();
    }

    /**
     * Nothing happens on a day tap. The selected day is read back from the agenda in onPause and
     * onSaveInstanceState.
     */
    @Override
    public void onDaySelected(IDayItem dayItem)
    {
    }

    @Override
    public void onEventSelected(CalendarEvent event)
    {
        // Any event that is not a MealCalendarEvent opens the add-meal flow for that event's day,
        // once the feature check passes.
        if (!(event instanceof MealCalendarEvent))
        {
            // ask if they want to add a meal...
            ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, Objects.requireNonNull(getActivity()), LOG_TAG, new ProFeatureManager.ProFeatureResult()
                    {
                        public void result(boolean isAvailable)
                        {
                            if (isAvailable)
                            {
                                addNewMeal(event.getDayReference());
                            }
                        }
                    }
            );
        }

        // Stored for every tapped event, meal or not, so the scroll chain after the next reload
        // returns to this day first.
        m_lastEventTappedTimestamp = event.getInstanceDay().getTimeInMillis();
    }

    @Override
    public void onScrollToDate(Calendar calendar)
    {
        // The title shows only the month name, in the calendar manager's locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM", CalendarManager.getInstance().getLocale());
        String title = dateFormat.format(calendar.getTime());
        Objects.requireNonNull(getActivity()).setTitle(title);
    }


    /**
     * Walks the events currently in the agenda and collects the date of each meal that is on the
     * shopping list. A day with two such meals appears twice.
     */
    @Override
    public ArrayList<DBTime> getScheduledDates()
    {
        ArrayList<DBTime> dates = new ArrayList<>();
        List<CalendarEvent> events = m_agendaView.getEventList();
        for (CalendarEvent event : events)
        {
            if (event instanceof MealCalendarEvent)
            {
                MealCalendarEvent meal = (MealCalendarEvent) event;
                if (meal.isOnShoppingList(getContext(), true))
                {
                    dates.add(meal.getMeal().getMealDate());
                }
            }
        }
        return dates;
    }

    /**
     * Same walk as getScheduledDates, but it takes every meal's date, whether listed or not.
     * Non-meal events are skipped.
     */
    @Override
    public ArrayList<DBTime> getIndicatorDates()
    {
        ArrayList<DBTime> dates = new ArrayList<>();
        List<CalendarEvent> events = m_agendaView.getEventList();
        for (CalendarEvent event : events)
        {
            if (event instanceof MealCalendarEvent)
            {
                dates.add(((MealCalendarEvent) event).getMeal().getMealDate());
            }
        }
        return dates;
    }


    @Override
    public void onSelectedDates(final ArrayList<DBTime> dates)
    {
        // An empty selection does nothing.
        if (dates.size() == 0)
        {
            return;
        }
        // collect the meal items in the range that aren't on the shopping list yet
        ArrayList<Meal> meals = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getMeals(dates.get(0), dates.get(dates.size() - 1));
        ArrayList<MealItem> mealItemsToAdd = new ArrayList<>();
        for (Meal meal : meals)
        {
            for (MealItem item : meal.getMealItems() )
            {
                if (!item.isOnShoppingList(getContext()))
                {
                    mealItemsToAdd.add(item);
                }
            }
        }

        // A range with no meals always has no items, so both tests lead to the same notice. The
        // notice also shows when every item in the range is already on the list.
        if (meals.size() == 0 || mealItemsToAdd.size() == 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
            builder.setTitle(R.string.no_meals_planned);
            builder.setMessage(R.string.planner_activity_no_meals_for_list_body);
            builder.setPositiveButton(R.string.button_text_ok, null );
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        else
        {
            // Only items not yet on the list are passed, so choosing the same range again does not
            // add them twice.
            m_groceryParserMediator = GroceryParserMediator.parseMealItems(Objects.requireNonNull((AppCompatActivity) getActivity()), mealItemsToAdd, null);
        }
    }


    /**
     * Loads events for the full min/max range on a background thread and applies them on the UI
     * thread. It holds the fragment through a weak reference, so a pending load does not keep a
     * closed screen in memory.
     */
    private static class MealLoader extends AsyncTask<Void, Void, List<CalendarEvent>>
    {
        /**
         * Set in doInBackground and reused in onPostExecute, so init receives the same bounds the
         * query used.
         */
        private Calendar                  m_minDate;
        private Calendar                  m_maxDate;
        /**
         * Non-null only when onPreExecute showed the spinner.
         */
        private ProgressDialog            m_progress = null;

        private WeakReference<PlannerActivityFragment> m_weakThis; // these can be destroyed may at any time

        MealLoader(PlannerActivityFragment activity)
        {
            m_weakThis = new WeakReference<>(activity);
        }

        @Override
        protected void onPreExecute()
        {
            // only show progress on the first load
            if (!isAgendaInitialized())
            {
                m_progress = new ProgressDialog(m_weakThis.get().getContext());
                m_progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                m_progress.setTitle(R.string.planner_fragment_loading_meals);
                m_progress.setCancelable(false);
                m_progress.show();
            }
        }

        private boolean isAgendaInitialized()
        {
            PlannerActivityFragment activity = m_weakThis.get();
            // An agenda with an empty event list counts as not initialized, so a plan with no
            // meals in range shows the spinner on every reload.
            return (activity.m_agendaView.getEventList() != null && activity.m_agendaView.getEventList().size() != 0);
        }

        @Override
        protected List<CalendarEvent> doInBackground(Void... p)
        {
            PlannerActivityFragment activity = m_weakThis.get();
            Context context = (activity != null) ? activity.getContext() : null;
            // The screen may have been left while the load waited; there is nothing to load for
            if (context == null)
            {
                return null;
            }
            m_minDate = activity.getMinDate();
            m_maxDate = activity.getMaxDate();

            // Load events
            ArrayList<Meal> meals = ChefTapDBAdapter.getInstance(context).getMeals( new DBTime(m_minDate.getTimeInMillis()), new DBTime(m_maxDate.getTimeInMillis()) );
            // make em into cal events
            List<CalendarEvent> eventList = new ArrayList<>();
            // Each meal is added one pass late, once the next meal is known. Its flag is true when
            // the next meal's date is after its own, and the final meal always gets true. Example:
            // A and B on one day and C on a later day give A false, B true, C true.
            Meal lastMeal = null;
            for (Meal currMeal : meals)
            {
                if (lastMeal != null)
                {
                    if (currMeal.getMealDate().after(lastMeal.getMealDate()))
                    {
                        eventList.add(new MealCalendarEvent(lastMeal, true));
                    }
                    else
                    {
                        eventList.add(new MealCalendarEvent(lastMeal, false));
                    }
                }
                lastMeal = currMeal;
            }
            // With no meals the loop adds nothing, and an empty list is returned rather than null.
            if (lastMeal != null)
            {
                eventList.add(new MealCalendarEvent(lastMeal, true));
            }

            return eventList;
        }

        @Override
        protected void onPostExecute(List<CalendarEvent> eventList)
        {
            PlannerActivityFragment activity = m_weakThis.get();
            // Left while loading: the agenda and the progress window went with the screen
            if (activity == null || !activity.isAdded())
            {
                return;
            }
            // init runs on every load and replaces the events. The renderer and decorator are
            // added again each time, and passing the fragment as controller routes taps and
            // scrolls back to it.
            activity.m_agendaView.init(eventList, m_minDate, m_maxDate, Locale.getDefault(), activity);
            activity.m_agendaView.addEventRenderer(new MealEventRenderer(activity));
            activity.m_agendaView.setCalendarHighlightDecorator(new ShoppingListHighlightDecorator(activity));
            // The first check in the chain waits 5 ms, so it runs after init has already populated
            // the agenda.
            activity.scrollToLastCurrentDay();

            if (m_progress != null)
            {
                m_progress.dismiss();
            }

            // if we have a meal to load ontop of
            if (!TextUtils.isEmpty(activity.m_highlightItemId))
            {
                MealAddEditModalFragment fragment = MealAddEditModalFragment.newInstanceForMeal(activity.m_highlightItemId, activity);
                fragment.show(Objects.requireNonNull(activity.getActivity()).getSupportFragmentManager(), "mealAddEditModalFragment");
                // Cleared so that later reloads, which happen on every resume and refresh, do not
                // open the modal again.
                activity.m_highlightItemId = null;
            }
        }
    }


    /**
     * Only recipe and menu items navigate anywhere; other item types do nothing.
     */
    @Override
    public void mealItemClicked(Meal meal, MealItem mealItem)
    {
        // if we're a recipe, were going into the recipe
        if (mealItem.getType() == MealItem.Type.Recipe)
        {
            Intent intent = new Intent(getContext(), RecipeActivity.class);
            String recipeID = mealItem.getRecipe(getContext()).getId(getContext());
            intent.putExtra("com.cheftap.recipe_id", recipeID);
            Objects.requireNonNull(getActivity()).startActivity(intent);
        }
        // if menu, show menu detail
        else if (mealItem.getType() == MealItem.Type.Menu)
        {
            MenuDetailActivity.launchMenuDetailActivity((AppCompatActivity) getActivity(), mealItem.getFoodMenu(getContext()));
        }
    }

    @Override
    public void deleteMealFromPlan(final Meal meal)
    {
        // The public entry starts the chain with all three checks on. Every re-entry from a dialog
        // or from the task passes false for checkForUndo, so the undo bar can appear only when no
        // dialog was shown.
        ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, Objects.requireNonNull(getContext()), "MealAddEditActivity", new ProFeatureManager.ProFeatureResult()
                    {
                        public void result(boolean isAvailable)
                        {
                            if (isAvailable)
                            {
                                deleteMealFromPlan(meal, true, true, true);
                            }
                        }
                    }
        );
    }


    // check for leftovers and remove itself from shopping list, check for grocery
    private void deleteMealFromPlan(final Meal meal, boolean checkShoppingList, boolean checkLeftovers, boolean checkForUndo)
    {

        // if there are leftovers, have them remove their meals, restart deletemealfromplan
        final ArrayList<Meal> leftovers = meal.getLeftovers(getContext());
        // Leftovers are handled first. Confirming deletes each leftover meal and re-enters with
        // the leftover check off and no undo. Cancelling leaves everything as it was.
        if (checkLeftovers && leftovers.size() > 0)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
            builder.setTitle(R.string.list_action_button_leftovers);
            builder.setMessage(getString(R.string.this_meal_has_leftovers_delete));
            builder.setPositiveButton(getResources().getString(R.string.button_text_delete_leftovers), (dialog, id) -> {

                // kill leftovers
                ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(getContext());
                for (Meal leftover : leftovers)
                {
                    leftover.setDeleted();
                    dbAdapter.saveMeal(leftover);
                }
                // checkShoppingList is passed through, so the shopping-list question can still
                // follow the leftover question.
                deleteMealFromPlan(meal, checkShoppingList, false, false);
            });
            builder.setNegativeButton(R.string.button_text_cancel, null);
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        // If it is on shopping list, needs user confirmation
        // if they keep it, check leftovers, otherwise delete it from grocery, then delete it from plan
        if (checkShoppingList && meal.isOnShoppingList(Objects.requireNonNull(getContext()), true))
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.delete_meal);
            builder.setMessage(getString(R.string.delete_meal_keep_grocery_question));
            // Keep: re-enters with the shopping-list check off, so the meal is deleted from the
            // plan and its grocery entries stay.
            builder.setPositiveButton(getString(R.string.button_text_keep), (dialogInterface, i) -> deleteMealFromPlan(meal, false, checkLeftovers, false));
            builder.setNegativeButton(R.string.button_text_delete, (dialogInterface, i) -> {
                // Delete: the task removes the meal from the list on a background thread, then
                // re-enters here with the list check off.
                RemoveFromShoppingListTask task = new RemoveFromShoppingListTask(this, meal, checkLeftovers);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return;
        }

        // Remove from plan....
        meal.setDeleted();
        ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).saveMeal(meal);

        // Reloads the agenda so the deleted meal disappears from it.
        this.refreshUI();

        // Meals without items get no undo bar.
        if (checkForUndo && meal.getMealItems().size() > 0)
        {
            // Dismissing the previous bar leaves its meal deleted; only the newest deletion can be
            // undone.
            if (m_snackbar != null)
            {
                m_snackbar.dismiss();
                m_snackbar = null;
            }
            m_snackbar = Snackbar.make(Objects.requireNonNull(getView()), R.string.meal_add_edit_deleting, Snackbar.LENGTH_LONG)
                    .setAction(R.string.button_text_undo, v -> {
                        // Undo clears the deleted flag, saves the meal and reloads the agenda so
                        // it reappears.
                        meal.undoDeleted();
                        ChefTapDBAdapter.getInstance(getContext()).saveMeal(meal);
                        refreshUI();
                    });

            // This callback adds nothing beyond the base class's onDismissed.
            m_snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>()
            {
                @Override
                public void onDismissed(Snackbar snackbar, int event)
                {
                    super.onDismissed(snackbar, event);
                }
            });
            m_snackbar.show();
        }
    }


    @Override
    public void setCurrentDate(DBTime mealDate)
    {
        // Clearing the tapped timestamp lets mealDate take priority as the scroll target.
        m_lastEventTappedTimestamp = 0;
        m_lastTimeStamp = mealDate.getMillis();
        scrollToLastCurrentDay();
    }

    @Override
    public void refreshUI()
    {
        // Reloads everything from the database; there is no partial update.
        reloadMeals();
    }


    /**
     * Runs on the thread-pool executor instead of the default serial one, so it does not wait
     * behind MealLoader tasks queued with execute().
     */
    private static class RemoveFromShoppingListTask extends AsyncTask<Void, Void, Void>
    {
        private ProgressDialog                          m_progress;
        private WeakReference<PlannerActivityFragment>  m_weakThis;
        private Meal                                    m_meal;
        private boolean                                 m_checkLeftovers;

        RemoveFromShoppingListTask(PlannerActivityFragment activity, Meal meal, boolean checkLeftovers)
        {
            m_weakThis = new WeakReference<>(activity);
            m_meal = meal;
            m_checkLeftovers = checkLeftovers;
        }

        @Override
        protected void onPreExecute()
        {
            m_progress = new ProgressDialog(m_weakThis.get().getContext());
            m_progress.setMessage(m_weakThis.get().getString(R.string.shop_recipe_progress_loading));
            m_progress.show();
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // Publishing before the work makes onProgressUpdate replace the loading text with a
            // message naming the meal's slot while the removal runs.
            publishProgress((Void) null);
            PlannerActivityFragment fragment = m_weakThis.get();
            Context context = (fragment != null) ? fragment.getContext() : null;
            // The screen was closed first: the meal stays as it was, on the list and in the plan
            if (context == null)
            {
                return null;
            }
            m_meal.removeMealFromShoppingList(context);
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... breadCrumbs)
        {
            PlannerActivityFragment fragment = m_weakThis.get();
            // The text is updated only while the fragment is still attached.
            if (fragment != null && fragment.isAdded())
            {
                m_progress.setMessage(String.format(fragment.getString(R.string.menu_detail_removing_meal), m_meal.getMealSlot().getName() ));
            }
        }

        @Override
        protected void onPostExecute(Void res)
        {
            PlannerActivityFragment fragment = m_weakThis.get();
            // Closed while removing: the progress window went with the screen, and the delete
            // can't go on without it
            if (fragment == null || !fragment.isAdded())
            {
                return;
            }
            m_progress.dismiss();
            // Continues the deletion with the shopping-list check off, carrying the leftover flag
            // from the original call.
            fragment.deleteMealFromPlan(m_meal, false, m_checkLeftovers, false);
        }
    }

    /**
     * Marks days that have a meal on the shopping list. MealLoader installs it on the agenda after
     * each load.
     */
    public static class ShoppingListHighlightDecorator implements HighlightDecorator
    {
        WeakReference<PlannerActivityFragment> m_weakThis;

        ShoppingListHighlightDecorator(PlannerActivityFragment plannerActivity)
        {
            m_weakThis = new WeakReference<>(plannerActivity);
        }

        @Override
        public int getHighlightLineColor()
        {
            // Dereferences the weak reference and the context directly, so it relies on the
            // fragment still being attached.
            return Objects.requireNonNull(m_weakThis.get().getContext()).getResources().getColor(R.color.ct_v2_ab_green);
        }

        @Override
        public int getHighlightTextColor()
        {
            return Color.WHITE;
        }

        @Override
        public boolean highlightPast()
        {
            return false;
        }

        @Override
        public boolean isHighlighted(IDayItem day)
        {
            // Reads the day's events from the CalendarManager singleton rather than from the
            // fragment's own agenda.
            List<CalendarEvent> events = CalendarManager.getInstance().getEvents(day);

            if (events.size() == 0)
            {
                return false;
            }

            // Returns true on the first meal event that is on the shopping list. Non-meal events
            // are ignored.
            for (CalendarEvent event : events)
            {
                if (event instanceof MealCalendarEvent)
                {
                    MealCalendarEvent mealEvent = (MealCalendarEvent) event;
                    if (mealEvent.isOnShoppingList(m_weakThis.get().getContext(), false))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public boolean highlightMorning(IDayItem day)
        {
            // A day's morning is highlighted when the day before it is highlighted.
            Calendar dayCheck = day.getCalendar();
            dayCheck.add(Calendar.DAY_OF_MONTH, -1);
            IDayItem dayItem = new DayItem(dayCheck);
            return isHighlighted(dayItem);
        }

        @Override
        public boolean highlightEvening(IDayItem day)
        {
            // A day's evening is highlighted when the day after it is highlighted.
            Calendar dayCheck = day.getCalendar();
            dayCheck.add(Calendar.DAY_OF_MONTH, 1);
            IDayItem dayItem = new DayItem(dayCheck);
            return isHighlighted(dayItem);
        }
    }
}
