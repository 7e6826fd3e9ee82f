// Stand-in for agendacalendarview (com.github.welsalix.agendacalendarview), which no registry
// serves: a plain event holding its own values.
package com.github.welsalix.agendacalendarview.models;

import java.util.Calendar;

public class BaseCalendarEvent implements CalendarEvent {
    private long m_id;
    private int m_color;
    private String m_title;
    private String m_description;
    private String m_location;
    private String m_duration;
    private Calendar m_startTime;
    private Calendar m_endTime;
    private boolean m_allDay;
    private boolean m_placeholder;
    private Calendar m_instanceDay;
    private IDayItem m_dayReference;

    public BaseCalendarEvent() {
    }

    /** Start and end are in milliseconds; allDay is 1 for an all-day event. */
    public BaseCalendarEvent(long id, int color, String title, String description, String location, long dateStart, long dateEnd, int allDay, String duration) {
        m_id = id;
        m_color = color;
        m_title = title;
        m_description = description;
        m_location = location;
        m_startTime = Calendar.getInstance();
        m_startTime.setTimeInMillis(dateStart);
        m_endTime = Calendar.getInstance();
        m_endTime.setTimeInMillis(dateEnd);
        m_allDay = (allDay == 1);
        m_duration = duration;
    }

    public BaseCalendarEvent(String title, String description, String location, int color, Calendar startTime, Calendar endTime, boolean allDay) {
        m_title = title;
        m_description = description;
        m_location = location;
        m_color = color;
        m_startTime = startTime;
        m_endTime = endTime;
        m_allDay = allDay;
    }

    /** A copy made through the getters, so a subclass's values are the ones copied. */
    public BaseCalendarEvent(BaseCalendarEvent event) {
        m_id = event.getId();
        m_color = event.getColor();
        m_title = event.getTitle();
        m_description = event.getDescription();
        m_location = event.getLocation();
        m_duration = event.getDuration();
        m_startTime = event.getStartTime();
        m_endTime = event.getEndTime();
        m_allDay = event.isAllDay();
        m_placeholder = event.isPlaceholder();
        m_instanceDay = event.getInstanceDay();
        m_dayReference = event.getDayReference();
    }

    public long getId() {
        return m_id;
    }

    @Override
    public int getColor() {
        return m_color;
    }

    public void setColor(int color) {
        m_color = color;
    }

    @Override
    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public String getDescription() {
        return m_description;
    }

    public String getLocation() {
        return m_location;
    }

    public void setLocation(String location) {
        m_location = location;
    }

    public String getDuration() {
        return m_duration;
    }

    public void setDuration(String duration) {
        m_duration = duration;
    }

    @Override
    public Calendar getStartTime() {
        return m_startTime;
    }

    public void setStartTime(Calendar startTime) {
        m_startTime = startTime;
    }

    @Override
    public Calendar getEndTime() {
        return m_endTime;
    }

    public void setEndTime(Calendar endTime) {
        m_endTime = endTime;
    }

    @Override
    public boolean isAllDay() {
        return m_allDay;
    }

    public void setAllDay(boolean allDay) {
        m_allDay = allDay;
    }

    @Override
    public boolean isPlaceholder() {
        return m_placeholder;
    }

    public void setPlaceholder(boolean placeholder) {
        m_placeholder = placeholder;
    }

    @Override
    public Calendar getInstanceDay() {
        return m_instanceDay;
    }

    @Override
    public void setInstanceDay(Calendar instanceDay) {
        m_instanceDay = instanceDay;
    }

    @Override
    public IDayItem getDayReference() {
        return m_dayReference;
    }

    @Override
    public void setDayReference(IDayItem dayReference) {
        m_dayReference = dayReference;
    }

    @Override
    public CalendarEvent copy() {
        return new BaseCalendarEvent(this);
    }
}
