// Stand-in for agendacalendarview (com.github.welsalix.agendacalendarview), which no registry
// serves: an event shown in the agenda.
package com.github.welsalix.agendacalendarview.models;

import java.util.Calendar;

public interface CalendarEvent {
    int getColor();

    String getTitle();

    Calendar getStartTime();

    Calendar getEndTime();

    boolean isAllDay();

    boolean isPlaceholder();

    /** The day of the agenda this event is shown on. */
    Calendar getInstanceDay();

    void setInstanceDay(Calendar instanceDay);

    IDayItem getDayReference();

    void setDayReference(IDayItem dayReference);

    /** A copy, shown on each further day of an event that spans days. */
    CalendarEvent copy();
}
