// Stand-in for rangedatepicker (com.savvi.rangedatepicker), which no registry serves: restyles a
// day cell each time the calendar binds it.
package com.savvi.rangedatepicker;

import java.util.Date;

public interface CalendarCellDecorator {
    void decorate(CalendarCellView cellView, Date date);
}
