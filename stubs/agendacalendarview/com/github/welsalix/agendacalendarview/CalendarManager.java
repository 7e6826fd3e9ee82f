// Stand-in for agendacalendarview (com.github.welsalix.agendacalendarview), which no registry
// serves: the locale and the events, by day, of the agenda last set up.
package com.github.welsalix.agendacalendarview;

import com.github.welsalix.agendacalendarview.models.CalendarEvent;
import com.github.welsalix.agendacalendarview.models.DayItem;
import com.github.welsalix.agendacalendarview.models.IDayItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CalendarManager {
    private static CalendarManager s_instance = null;

    private Locale m_locale = Locale.getDefault();
    private Map<Long, List<CalendarEvent>> m_eventsByDay = new HashMap<>();

    public static synchronized CalendarManager getInstance() {
        if (s_instance == null) {
            s_instance = new CalendarManager();
        }
        return s_instance;
    }

    public Locale getLocale() {
        return m_locale;
    }

    /** The events on that day, in the agenda's order; empty when it has none. */
    public List<CalendarEvent> getEvents(IDayItem day) {
        List<CalendarEvent> events = m_eventsByDay.get(DayItem.key(day.getCalendar()));
        return (events == null) ? new ArrayList<>() : new ArrayList<>(events);
    }

    void load(Locale locale, Map<Long, List<CalendarEvent>> eventsByDay) {
        m_locale = locale;
        m_eventsByDay = eventsByDay;
    }
}
