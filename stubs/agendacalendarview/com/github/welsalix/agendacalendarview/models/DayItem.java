// Stand-in for agendacalendarview (com.github.welsalix.agendacalendarview), which no registry
// serves: one calendar day. Its calendar and date are handed out as copies.
package com.github.welsalix.agendacalendarview.models;

import com.github.welsalix.agendacalendarview.CalendarManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DayItem implements IDayItem {
    private Calendar m_calendar;
    private boolean m_selected = false;

    public DayItem(Calendar calendar) {
        setCalendar(calendar);
    }

    /** The start of the calendar's day, in milliseconds: the same for every time on that day. */
    public static long key(Calendar calendar) {
        Calendar day = (Calendar) calendar.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    @Override
    public void setSelected(boolean selected) {
        m_selected = selected;
    }

    @Override
    public boolean isSelected() {
        return m_selected;
    }

    @Override
    public Date getDate() {
        return m_calendar.getTime();
    }

    @Override
    public void setDate(Date date) {
        m_calendar.setTime(date);
        m_calendar.setTimeInMillis(key(m_calendar));
    }

    @Override
    public int getDayOfMonth() {
        return m_calendar.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public String getMonth() {
        return new SimpleDateFormat("MMM", CalendarManager.getInstance().getLocale()).format(m_calendar.getTime());
    }

    @Override
    public boolean isFirstDayOfTheMonth() {
        return getDayOfMonth() == 1;
    }

    @Override
    public boolean isToday() {
        return key(m_calendar) == key(Calendar.getInstance());
    }

    @Override
    public Calendar getCalendar() {
        return (Calendar) m_calendar.clone();
    }

    @Override
    public void setCalendar(Calendar calendar) {
        m_calendar = (Calendar) calendar.clone();
        m_calendar.setTimeInMillis(key(calendar));
    }

    @Override
    public IDayItem copy() {
        DayItem copy = new DayItem(m_calendar);
        copy.setSelected(m_selected);
        return copy;
    }

    @Override
    public String toString() {
        return "DayItem{" + new SimpleDateFormat("yyyy-MM-dd", CalendarManager.getInstance().getLocale()).format(m_calendar.getTime()) + "}";
    }
}
