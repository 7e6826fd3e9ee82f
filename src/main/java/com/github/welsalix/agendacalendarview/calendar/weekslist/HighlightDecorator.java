/*
 * Declares per-day highlight checks for a day item and for its morning and evening, a switch for
 * past days, and the text and line colors used when highlighting.
 */
package com.github.welsalix.agendacalendarview.calendar.weekslist;

import com.github.welsalix.agendacalendarview.models.IDayItem;

public interface HighlightDecorator {
  boolean isHighlighted(IDayItem dayItem);

  boolean highlightPast();

  boolean highlightMorning(IDayItem dayItem);

  boolean highlightEvening(IDayItem dayItem);

  int getHighlightTextColor();

  int getHighlightLineColor();
}
