// Stand-in for agendacalendarview (com.github.welsalix.agendacalendarview), which no registry
// serves: what the agenda reports to its host.
package com.github.welsalix.agendacalendarview;

import com.github.welsalix.agendacalendarview.models.CalendarEvent;
import com.github.welsalix.agendacalendarview.models.IDayItem;

import java.util.Calendar;

public interface CalendarPickerController {
    /** A day was tapped in the week strip. */
    void onDaySelected(IDayItem dayItem);

    /** An event's row was tapped (an empty day shows a placeholder event). */
    void onEventSelected(CalendarEvent event);

    /** The agenda's first visible day changed. */
    void onScrollToDate(Calendar calendar);
}
