/*
 * Adapts a Meal to the agenda calendar library's event model so the calendar can list meals. Most
 * getters read live from the wrapped Meal: title and color come from its meal slot, start and end
 * both equal the meal date, and the id is a hash of the meal id. The event is always all-day and
 * never a placeholder. Every setter overridden here does nothing, so calendar code cannot change
 * what is shown, and the day-final flag is carried for the renderer.
 */
package com.tormedor.cheftap.widgets.agendaviews;

import android.content.Context;

import com.github.welsalix.agendacalendarview.models.BaseCalendarEvent;
import com.github.welsalix.agendacalendarview.models.CalendarEvent;
import com.tormedor.cheftap.models.MealPlanning.Meal;

import java.util.Calendar;

public class MealCalendarEvent extends BaseCalendarEvent {
    private static final String LOG_TAG = "MealCalendarEvent";

    /**
     * Source of every displayed value; the copy constructor shares this reference rather than
     * cloning the meal.
     */
    private final Meal m_meal;
    /**
     * Read by the renderer, which shows the day divider below this event only when it is true.
     */
    private final boolean m_dayFinal;

    public MealCalendarEvent(long id, int color, String title, String description, String location, long dateStart, long dateEnd, int allDay, String duration, Meal meal, boolean dayFinal) {
        super(id, color, title, description, location, dateStart, dateEnd, allDay, duration);
        m_meal = meal;
        m_dayFinal = dayFinal;
    }

    public MealCalendarEvent(String title, String description, String location, int color, Calendar startTime, Calendar endTime, boolean allDay, Meal meal, boolean dayFinal) {
        super(title, description, location, color, startTime, endTime, allDay);
        m_meal = meal;
        m_dayFinal = dayFinal;
    }

    public MealCalendarEvent(MealCalendarEvent event) {
        super(event);
        m_meal = event.getMeal();
        m_dayFinal = event.isDayFinal();
    }

    /**
     * Fills the base-class fields through super calls because this class's own setters are no-ops,
     * so unqualified calls would leave those fields unset. Start, end and instance day all get the
     * same Calendar set to the meal date.
     */
    public MealCalendarEvent(Meal meal, boolean dayFinal) {
        super();
        m_meal = meal;
        m_dayFinal = dayFinal;

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(m_meal.getMealDate().getMillis());
        super.setAllDay(true);
        super.setStartTime(calendar);
        super.setEndTime(calendar);
        super.setInstanceDay(calendar);
    }

    public Meal getMeal() {
        return m_meal;
    }

    public boolean isDayFinal() {
        return m_dayFinal;
    }

    public boolean isOnShoppingList(Context context, boolean forTrip) {
        return m_meal.isOnShoppingList(context, forTrip);
    }

    @Override
    public CalendarEvent copy() {
        return new MealCalendarEvent(this);
    }

    @Override
    public int getColor() {
        return m_meal.getMealSlotColor();
    }

    @Override
    public Calendar getEndTime() {
        // A new Calendar is built on each call, so a caller that shifts the returned value does
        // not change the meal or later results.
        Calendar mealDate = Calendar.getInstance();
        mealDate.setTimeInMillis(m_meal.getMealDate().getMillis());
        return mealDate;
    }

    @Override
    public long getId() {
        // The int hash of the meal id, widened to long: equal meal ids give equal event ids,
        // copies included.
        return m_meal.getId().hashCode();
    }

    @Override
    public Calendar getStartTime() {
        Calendar mealDate = Calendar.getInstance();
        mealDate.setTimeInMillis(m_meal.getMealDate().getMillis());
        return mealDate;
    }

    @Override
    public String getTitle() {
        return m_meal.getMealSlotName();
    }

    @Override
    public String getDescription() {
        // Always empty; the renderer builds its text from the meal instead.
        return "";
    }

    @Override
    public String getDuration() {
        return "";
    }

    @Override
    public String getLocation() {
        return "";
    }

    @Override
    public boolean isAllDay() {
        return true;
    }

    @Override
    public boolean isPlaceholder() {
        return false;
    }

    /**
     * Ignored because isAllDay is fixed; the other no-op setters below likewise leave values that
     * their getters read from the meal or fix.
     */
    @Override
    public void setAllDay(boolean allDay) {
        // Nothing to do.
    }

    @Override
    public void setColor(int color) {
        // Nothing to do.
    }

    @Override
    public void setDuration(String duration) {
        // Nothing to do.
    }

    @Override
    public void setEndTime(Calendar endTime) {
        // Nothing to do.
    }

    @Override
    public void setLocation(String location) {
        // Nothing to do.
    }

    @Override
    public void setPlaceholder(boolean isPlaceholder) {
        // Nothing to do.
    }

    @Override
    public void setStartTime(Calendar startTime) {
        // Nothing to do.
    }

    @Override
    public void setTitle(String title) {
        // Nothing to do.
    }
}
