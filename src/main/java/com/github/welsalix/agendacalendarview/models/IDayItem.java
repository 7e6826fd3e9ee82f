/*
 * Declares what a calendar day entry exposes: its Date and Calendar, the day of month and month
 * text, today and first-of-month flags, a selected flag, and a copy method.
 */
package com.github.welsalix.agendacalendarview.models;

import java.util.Calendar;
import java.util.Date;

public interface IDayItem {
  void setSelected(boolean selected);

  boolean isSelected();

  Date getDate();

  void setDate(Date date);

  int getDayOfMonth();

  String getMonth();

  boolean isFirstDayOfTheMonth();

  boolean isToday();

  Calendar getCalendar();

  void setCalendar(Calendar calendar);

  IDayItem copy();

  String toString();
}
