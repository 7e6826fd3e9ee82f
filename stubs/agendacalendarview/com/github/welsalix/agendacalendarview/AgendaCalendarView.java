// Stand-in for agendacalendarview's AgendaCalendarView (com.github.welsalix.agendacalendarview),
// which no registry serves: a week strip over an agenda list of every day between two dates. Each
// day lists its events, drawn by the registered EventRenderer whose type fits, or a placeholder
// event when it has none.
package com.github.welsalix.agendacalendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.github.welsalix.agendacalendarview.calendar.weekslist.HighlightDecorator;
import com.github.welsalix.agendacalendarview.models.BaseCalendarEvent;
import com.github.welsalix.agendacalendarview.models.CalendarEvent;
import com.github.welsalix.agendacalendarview.models.DayItem;
import com.github.welsalix.agendacalendarview.models.IDayItem;
import com.github.welsalix.agendacalendarview.render.EventRenderer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class AgendaCalendarView extends LinearLayout {
    private static final int ACCENT = 0xFF1976D2;

    private static class Row {
        final DayItem day;
        final CalendarEvent event;
        final boolean firstOfDay;

        Row(DayItem day, CalendarEvent event, boolean firstOfDay) {
            this.day = day;
            this.event = event;
            this.firstOfDay = firstOfDay;
        }
    }

    private static class RowHolder {
        TextView dayName;
        TextView dayNumber;
        FrameLayout slot;
        Object shownBy;
        View eventView;
    }

    /**
     * In this stub the strip is one hand-drawn week that only follows the selection, so other
     * weeks cannot be scrolled to. In the library, the week view is a scrolling list of all the
     * weeks in the range.
     */
    private final WeekStrip m_strip;
    private final ListView m_list;
    private final AgendaAdapter m_adapter = new AgendaAdapter();
    private final List<DayItem> m_days = new ArrayList<>();
    private final List<Row> m_rows = new ArrayList<>();
    private final List<Integer> m_firstRowOfDay = new ArrayList<>();
    private final List<EventRenderer<?>> m_renderers = new ArrayList<>();
    private List<CalendarEvent> m_events = new ArrayList<>();
    private CalendarPickerController m_controller = null;
    private HighlightDecorator m_decorator = null;
    private Locale m_locale = Locale.getDefault();
    private DayItem m_selected = null;
    private DayItem m_topDay = null;
    private boolean m_userScrolling = false;

    public AgendaCalendarView(Context context) {
        this(context, null);
    }

    public AgendaCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        m_strip = new WeekStrip(context);
        addView(m_strip, new LayoutParams(LayoutParams.MATCH_PARENT, dp(64)));
        View line = new View(context);
        line.setBackgroundColor(0x1F000000);
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 1));
        m_list = new ListView(context);
        m_list.setDivider(null);
        m_list.setAdapter(m_adapter);
        m_list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                m_userScrolling = (scrollState != SCROLL_STATE_IDLE);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (firstVisibleItem < 0 || firstVisibleItem >= m_rows.size()) {
                    return;
                }
                DayItem top = m_rows.get(firstVisibleItem).day;
                if (top == m_topDay) {
                    return;
                }
                m_topDay = top;
                // A scroll by the user moves the selection along; a scroll to a set day does not.
                if (m_userScrolling) {
                    select(top);
                }
                if (m_controller != null) {
                    m_controller.onScrollToDate(top.getCalendar());
                }
            }
        });
        addView(m_list, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * Shows every day from minDate to maxDate with the events that fall on it; an event that spans
     * days is shown on each through copies. The selected day stays if it is still in range, else
     * today, else the first day.
     */
    public void init(List<CalendarEvent> events, Calendar minDate, Calendar maxDate, Locale locale, CalendarPickerController controller) {
        m_events = events;
        m_locale = locale;
        m_controller = controller;
        m_days.clear();
        Map<Long, List<CalendarEvent>> byDay = new HashMap<>();
        Calendar day = Calendar.getInstance(locale);
        day.setTimeInMillis(DayItem.key(minDate));
        long last = DayItem.key(maxDate);
        Map<Long, DayItem> dayItems = new HashMap<>();
        while (day.getTimeInMillis() <= last) {
            DayItem item = new DayItem(day);
            m_days.add(item);
            dayItems.put(day.getTimeInMillis(), item);
            byDay.put(day.getTimeInMillis(), new ArrayList<>());
            day.add(Calendar.DATE, 1);
        }
        for (CalendarEvent event : events) {
            Calendar start = (event.getStartTime() != null) ? event.getStartTime() : event.getInstanceDay();
            if (start == null) {
                continue;
            }
            Calendar end = (event.getEndTime() != null) ? event.getEndTime() : start;
            Calendar each = Calendar.getInstance(locale);
            each.setTimeInMillis(DayItem.key(start));
            boolean first = true;
            while (each.getTimeInMillis() <= DayItem.key(end)) {
                DayItem item = dayItems.get(each.getTimeInMillis());
                if (item != null) {
                    CalendarEvent shown = first ? event : event.copy();
                    shown.setInstanceDay(item.getCalendar());
                    shown.setDayReference(item);
                    byDay.get(each.getTimeInMillis()).add(shown);
                }
                first = false;
                each.add(Calendar.DATE, 1);
            }
        }
        m_rows.clear();
        m_firstRowOfDay.clear();
        for (DayItem item : m_days) {
            List<CalendarEvent> dayEvents = byDay.get(item.getCalendar().getTimeInMillis());
            Collections.sort(dayEvents, (a, b) -> {
                if (a.isAllDay() != b.isAllDay()) {
                    return a.isAllDay() ? -1 : 1;
                }
                return Long.compare(a.getStartTime() == null ? 0 : a.getStartTime().getTimeInMillis(), b.getStartTime() == null ? 0 : b.getStartTime().getTimeInMillis());
            });
            m_firstRowOfDay.add(m_rows.size());
            if (dayEvents.isEmpty()) {
                BaseCalendarEvent placeholder = new BaseCalendarEvent();
                placeholder.setPlaceholder(true);
                placeholder.setAllDay(true);
                placeholder.setStartTime(item.getCalendar());
                placeholder.setEndTime(item.getCalendar());
                placeholder.setInstanceDay(item.getCalendar());
                placeholder.setDayReference(item);
                m_rows.add(new Row(item, placeholder, true));
            }
            for (int i = 0; i < dayEvents.size(); i++) {
                m_rows.add(new Row(item, dayEvents.get(i), i == 0));
            }
        }
        CalendarManager.getInstance().load(locale, byDay);

        long wanted = (m_selected != null) ? m_selected.getCalendar().getTimeInMillis() : DayItem.key(Calendar.getInstance());
        m_selected = null;
        m_topDay = null;
        m_adapter.notifyDataSetChanged();
        if (!m_days.isEmpty()) {
            int index = dayIndex(wanted);
            if (index < 0) {
                index = Math.max(0, dayIndex(DayItem.key(Calendar.getInstance())));
            }
            select(m_days.get(index));
            m_list.setSelection(m_firstRowOfDay.get(index));
        }
    }

    /** A renderer for a type replaces the one given before for that type. */
    public void addEventRenderer(EventRenderer<?> renderer) {
        for (int i = 0; i < m_renderers.size(); i++) {
            if (m_renderers.get(i).getRenderType() == renderer.getRenderType()) {
                m_renderers.remove(i);
                break;
            }
        }
        m_renderers.add(renderer);
        m_adapter.notifyDataSetChanged();
    }

    public void setCalendarHighlightDecorator(HighlightDecorator decorator) {
        m_decorator = decorator;
        m_strip.refresh();
    }

    /** Null until init has run. */
    public IDayItem getSelectedDay() {
        return m_selected;
    }

    /** Selects the day holding the time and scrolls the agenda to it; a day out of range is ignored. */
    public void setSelectedDay(long millis) {
        Calendar calendar = Calendar.getInstance(m_locale);
        calendar.setTimeInMillis(millis);
        int index = dayIndex(DayItem.key(calendar));
        if (index >= 0) {
            select(m_days.get(index));
            m_list.setSelection(m_firstRowOfDay.get(index));
        }
    }

    /** The list given to init, as given. */
    public List<CalendarEvent> getEventList() {
        return m_events;
    }

    private int dayIndex(long key) {
        if (m_days.isEmpty()) {
            return -1;
        }
        long first = m_days.get(0).getCalendar().getTimeInMillis();
        for (int i = (int) Math.max(0, Math.min(m_days.size() - 1, (key - first) / 86400000L - 1)); i < m_days.size(); i++) {
            long dayKey = m_days.get(i).getCalendar().getTimeInMillis();
            if (dayKey == key) {
                return i;
            }
            if (dayKey > key) {
                break;
            }
        }
        return -1;
    }

    private void select(DayItem day) {
        if (m_selected != null) {
            m_selected.setSelected(false);
        }
        m_selected = day;
        day.setSelected(true);
        m_strip.refresh();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private EventRenderer rendererFor(CalendarEvent event) {
        for (int i = m_renderers.size() - 1; i >= 0; i--) {
            if (m_renderers.get(i).getRenderType().isInstance(event)) {
                return m_renderers.get(i);
            }
        }
        return null;
    }

    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private class AgendaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return m_rows.size();
        }

        @Override
        public Object getItem(int position) {
            return m_rows.get(position).event;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();
            LinearLayout rowView = (LinearLayout) convertView;
            RowHolder holder;
            if (rowView == null) {
                rowView = new LinearLayout(context);
                rowView.setOrientation(HORIZONTAL);
                rowView.setPadding(dp(8), dp(4), dp(8), dp(4));
                holder = new RowHolder();
                LinearLayout label = new LinearLayout(context);
                label.setOrientation(VERTICAL);
                label.setGravity(Gravity.CENTER_HORIZONTAL);
                holder.dayName = new TextView(context);
                holder.dayName.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                holder.dayName.setTextColor(0x8A000000);
                label.addView(holder.dayName);
                holder.dayNumber = new TextView(context);
                holder.dayNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                holder.dayNumber.setTextColor(0xDE000000);
                label.addView(holder.dayNumber);
                rowView.addView(label, new LayoutParams(dp(56), LayoutParams.WRAP_CONTENT));
                holder.slot = new FrameLayout(context);
                rowView.addView(holder.slot, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
                rowView.setTag(holder);
            } else {
                holder = (RowHolder) rowView.getTag();
            }

            Row row = m_rows.get(position);
            holder.dayName.setText(row.firstOfDay ? new SimpleDateFormat("EEE", m_locale).format(row.day.getDate()) : "");
            holder.dayNumber.setText(row.firstOfDay ? Integer.toString(row.day.getDayOfMonth()) : "");
            holder.dayNumber.setTypeface(null, row.day.isToday() ? Typeface.BOLD : Typeface.NORMAL);

            EventRenderer renderer = rendererFor(row.event);
            Object shownBy = (renderer != null) ? renderer : AgendaAdapter.class;
            if (holder.shownBy != shownBy) {
                holder.slot.removeAllViews();
                holder.eventView = (renderer != null)
                        ? LayoutInflater.from(context).inflate(renderer.getEventLayout(), holder.slot, false)
                        : new TextView(context);
                holder.slot.addView(holder.eventView);
                holder.shownBy = shownBy;
            }
            if (renderer != null) {
                renderer.render(holder.eventView, row.event);
            } else {
                showPlain((TextView) holder.eventView, row.event);
            }
            rowView.setOnClickListener(v -> {
                select(row.day);
                if (m_controller != null) {
                    m_controller.onEventSelected(row.event);
                }
            });
            return rowView;
        }

        private void showPlain(TextView view, CalendarEvent event) {
            view.setPadding(dp(12), dp(12), dp(12), dp(12));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            if (event.isPlaceholder()) {
                view.setText("No events");
                view.setTextColor(0x8A000000);
                view.setBackground(null);
            } else {
                view.setText(event.getTitle());
                view.setTextColor(0xFFFFFFFF);
                GradientDrawable background = new GradientDrawable();
                background.setCornerRadius(dp(4));
                background.setColor(event.getColor() | 0xFF000000);
                view.setBackground(background);
            }
        }
    }

    /** The seven days of the selected day's week; a tap selects a day and scrolls the agenda to it. */
    private class WeekStrip extends View {
        private final Paint m_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final DayItem[] m_week = new DayItem[7];
        private final boolean[] m_highlighted = new boolean[7];
        private final boolean[] m_morning = new boolean[7];
        private final boolean[] m_evening = new boolean[7];

        WeekStrip(Context context) {
            super(context);
            m_paint.setTextAlign(Paint.Align.CENTER);
        }

        // The highlights are worked out here, once per change, not on every draw.
        void refresh() {
            if (m_selected == null) {
                invalidate();
                return;
            }
            Calendar day = m_selected.getCalendar();
            day.add(Calendar.DATE, -((day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7));
            long today = DayItem.key(Calendar.getInstance());
            for (int i = 0; i < 7; i++) {
                m_week[i] = new DayItem(day);
                boolean show = m_decorator != null && (m_decorator.highlightPast() || day.getTimeInMillis() >= today);
                m_highlighted[i] = show && m_decorator.isHighlighted(m_week[i]);
                m_morning[i] = m_highlighted[i] && m_decorator.highlightMorning(m_week[i]);
                m_evening[i] = m_highlighted[i] && m_decorator.highlightEvening(m_week[i]);
                day.add(Calendar.DATE, 1);
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (m_selected == null) {
                return;
            }
            float cell = getWidth() / 7f;
            float centerY = getHeight() * 0.62f;
            float radius = Math.min(cell, getHeight() * 0.6f) * 0.4f;
            SimpleDateFormat dayName = new SimpleDateFormat("EEEEE", m_locale);
            for (int i = 0; i < 7; i++) {
                float centerX = cell * i + cell / 2;
                DayItem day = m_week[i];
                m_paint.setTypeface(Typeface.DEFAULT);
                m_paint.setTextSize(dp(11));
                m_paint.setColor(0x8A000000);
                canvas.drawText(dayName.format(day.getDate()), centerX, getHeight() * 0.22f, m_paint);
                int textColor = 0xDE000000;
                if (m_highlighted[i]) {
                    m_paint.setColor(m_decorator.getHighlightLineColor());
                    float left = m_morning[i] ? cell * i : centerX;
                    float right = m_evening[i] ? cell * (i + 1) : centerX;
                    if (right > left) {
                        canvas.drawRect(left, centerY - radius * 0.35f, right, centerY + radius * 0.35f, m_paint);
                    }
                    canvas.drawCircle(centerX, centerY, radius, m_paint);
                    textColor = m_decorator.getHighlightTextColor();
                }
                if (day.getCalendar().getTimeInMillis() == m_selected.getCalendar().getTimeInMillis()) {
                    m_paint.setColor(ACCENT);
                    m_paint.setStyle(Paint.Style.STROKE);
                    m_paint.setStrokeWidth(dp(2));
                    canvas.drawCircle(centerX, centerY, radius, m_paint);
                    m_paint.setStyle(Paint.Style.FILL);
                }
                m_paint.setColor(textColor);
                m_paint.setTextSize(dp(15));
                m_paint.setTypeface(day.isToday() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
                canvas.drawText(Integer.toString(day.getDayOfMonth()), centerX, centerY - (m_paint.ascent() + m_paint.descent()) / 2, m_paint);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (m_selected == null) {
                return false;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                int column = Math.max(0, Math.min(6, (int) (event.getX() / (getWidth() / 7f))));
                int index = dayIndex(m_week[column].getCalendar().getTimeInMillis());
                if (index >= 0) {
                    DayItem day = m_days.get(index);
                    select(day);
                    m_list.setSelection(m_firstRowOfDay.get(index));
                    if (m_controller != null) {
                        m_controller.onDaySelected(day);
                    }
                }
                performClick();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }
    }
}
