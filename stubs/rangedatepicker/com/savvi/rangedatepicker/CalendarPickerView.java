// Stand-in for rangedatepicker's CalendarPickerView (com.savvi.rangedatepicker), which no registry
// serves: a scrolling list of month grids between two dates, with single, multiple or range
// selection, highlighted dates and cell decorators.
package com.savvi.rangedatepicker;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CalendarPickerView extends ListView {
    static final int ACCENT = 0xFF1976D2;
    private static final int WEEKS = 6;

    /** The order is kept: callers save a mode by its ordinal. */
    public enum SelectionMode {
        SINGLE, MULTIPLE, RANGE
    }

    public interface OnDateSelectedListener {
        void onDateSelected(Date date);

        void onDateUnselected(Date date);
    }

    public class FluentInitializer {
        public FluentInitializer inMode(SelectionMode mode) {
            m_mode = mode;
            return this;
        }

        public FluentInitializer withHighlightedDates(Collection<Date> dates) {
            for (Date date : dates) {
                m_highlighted.add(dayStart(date).getTimeInMillis());
            }
            notifyDataSetChanged();
            return this;
        }
    }

    private final MonthAdapter m_adapter = new MonthAdapter();
    private final List<Calendar> m_months = new ArrayList<>();
    private final List<Date> m_selected = new ArrayList<>();
    private final Set<Long> m_highlighted = new HashSet<>();
    private List<CalendarCellDecorator> m_decorators = new ArrayList<>();
    private OnDateSelectedListener m_listener = null;
    private SelectionMode m_mode = SelectionMode.SINGLE;
    private Calendar m_min;
    private Calendar m_max;

    public CalendarPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDivider(null);
        setAdapter(m_adapter);
    }

    /** Days from min (included) to max (left out) can be chosen; the list shows their months. */
    public FluentInitializer init(Date minDate, Date maxDate) {
        // Nothing is checked here, so a min after max just leaves the list with no months; the
        // library's init throws IllegalArgumentException for that.
        m_min = dayStart(minDate);
        m_max = dayStart(maxDate);
        m_selected.clear();
        m_highlighted.clear();
        m_mode = SelectionMode.SINGLE;
        m_months.clear();
        Calendar month = (Calendar) m_min.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        while (month.getTimeInMillis() < m_max.getTimeInMillis()) {
            m_months.add((Calendar) month.clone());
            month.add(Calendar.MONTH, 1);
        }
        m_adapter.notifyDataSetChanged();
        // Again once laid out: a data change before the first layout can drop the position.
        int todayMonth = monthIndex(dayStart(new Date()));
        setSelection(todayMonth);
        post(() -> setSelection(todayMonth));
        return new FluentInitializer();
    }

    public void setDecorators(List<CalendarCellDecorator> decorators) {
        m_decorators = new ArrayList<>(decorators);
        notifyDataSetChanged();
    }

    public void setOnDateSelectedListener(OnDateSelectedListener listener) {
        m_listener = listener;
    }

    /** The chosen days in date order; a range gives every day from its first to its last. */
    public List<Date> getSelectedDates() {
        List<Date> dates = new ArrayList<>(m_selected);
        Collections.sort(dates);
        return dates;
    }

    /** Chooses a day as a tap would, without telling the listener. */
    public void selectDate(Date date) {
        Calendar day = dayStart(date);
        // A day outside min..max is silently ignored here and nothing is returned; the library's
        // selectDate throws IllegalArgumentException for such a day and returns a boolean.
        if (inRange(day) && indexOf(day) < 0) {
            choose(day);
            notifyDataSetChanged();
        }
    }

    public void notifyDataSetChanged() {
        m_adapter.notifyDataSetChanged();
    }

    /** Keeps the view at its current size, so a dialog does not resize as months of 5 or 6 weeks scroll by. */
    public void fixDialogDimens() {
        if (getMeasuredHeight() > 0) {
            fixSize();
        } else {
            post(() -> {
                if (getMeasuredHeight() > 0) {
                    fixSize();
                }
            });
        }
    }

    private void fixSize() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        lp.width = getMeasuredWidth();
        lp.height = getMeasuredHeight();
        setLayoutParams(lp);
    }

    private static Calendar dayStart(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private boolean inRange(Calendar day) {
        return m_min != null && !day.before(m_min) && day.before(m_max);
    }

    private int monthIndex(Calendar day) {
        for (int i = 0; i < m_months.size(); i++) {
            Calendar month = m_months.get(i);
            if (month.get(Calendar.YEAR) == day.get(Calendar.YEAR) && month.get(Calendar.MONTH) == day.get(Calendar.MONTH)) {
                return i;
            }
        }
        return 0;
    }

    private int indexOf(Calendar day) {
        for (int i = 0; i < m_selected.size(); i++) {
            if (m_selected.get(i).getTime() == day.getTimeInMillis()) {
                return i;
            }
        }
        return -1;
    }

    // Adds a day to the choice as the mode says: alone, beside the others, or closing a range.
    private void choose(Calendar day) {
        switch (m_mode) {
        case MULTIPLE:
            m_selected.add(day.getTime());
            break;
        case RANGE:
            if (m_selected.size() == 1 && day.after(dayStart(m_selected.get(0)))) {
                Calendar next = dayStart(m_selected.get(0));
                next.add(Calendar.DATE, 1);
                while (!next.after(day)) {
                    m_selected.add(next.getTime());
                    next.add(Calendar.DATE, 1);
                }
                break;
            }
            m_selected.clear();
            m_selected.add(day.getTime());
            break;
        default:
            m_selected.clear();
            m_selected.add(day.getTime());
            break;
        }
    }

    private void onCellTapped(Calendar day) {
        int index = indexOf(day);
        if (m_mode == SelectionMode.MULTIPLE && index >= 0) {
            m_selected.remove(index);
            notifyDataSetChanged();
            if (m_listener != null) {
                m_listener.onDateUnselected(day.getTime());
            }
            return;
        }
        choose(day);
        notifyDataSetChanged();
        if (m_listener != null) {
            m_listener.onDateSelected(day.getTime());
        }
    }

    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private class MonthAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return m_months.size();
        }

        @Override
        public Object getItem(int position) {
            return m_months.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout monthView = (convertView != null) ? (LinearLayout) convertView : newMonthView(parent.getContext());
            bindMonth(monthView, m_months.get(position));
            return monthView;
        }

        // A title, a row of weekday names, then six rows of seven cells.
        private LinearLayout newMonthView(Context context) {
            LinearLayout monthView = new LinearLayout(context);
            monthView.setOrientation(LinearLayout.VERTICAL);
            monthView.setPadding(dp(8), dp(8), dp(8), dp(8));
            TextView title = new TextView(context);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            title.setTextColor(0xDE000000);
            title.setGravity(Gravity.CENTER);
            title.setPadding(0, dp(8), 0, dp(8));
            monthView.addView(title);

            LinearLayout header = new LinearLayout(context);
            String[] names = new DateFormatSymbols(Locale.getDefault()).getShortWeekdays();
            int firstDay = Calendar.getInstance().getFirstDayOfWeek();
            for (int i = 0; i < 7; i++) {
                TextView name = new TextView(context);
                name.setText(names[(firstDay - 1 + i) % 7 + 1]);
                name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                name.setTextColor(0x8A000000);
                name.setGravity(Gravity.CENTER);
                header.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            }
            monthView.addView(header);

            for (int week = 0; week < WEEKS; week++) {
                LinearLayout row = new LinearLayout(context);
                for (int i = 0; i < 7; i++) {
                    row.addView(new CalendarCellView(context), new LinearLayout.LayoutParams(0, dp(44), 1));
                }
                monthView.addView(row);
            }
            return monthView;
        }

        private void bindMonth(LinearLayout monthView, Calendar month) {
            ((TextView) monthView.getChildAt(0)).setText(new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(month.getTime()));
            Calendar today = dayStart(new Date());
            Calendar day = (Calendar) month.clone();
            int lead = (day.get(Calendar.DAY_OF_WEEK) - day.getFirstDayOfWeek() + 7) % 7;
            day.add(Calendar.DATE, -lead);
            for (int week = 0; week < WEEKS; week++) {
                LinearLayout row = (LinearLayout) monthView.getChildAt(2 + week);
                boolean rowInMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
                row.setVisibility(week == 0 || rowInMonth ? VISIBLE : GONE);
                for (int i = 0; i < 7; i++) {
                    bindCell((CalendarCellView) row.getChildAt(i), (Calendar) day.clone(), month, today);
                    day.add(Calendar.DATE, 1);
                }
            }
        }

        private void bindCell(CalendarCellView cell, Calendar day, Calendar month, Calendar today) {
            boolean currentMonth = day.get(Calendar.MONTH) == month.get(Calendar.MONTH);
            boolean selectable = currentMonth && inRange(day);
            cell.bind(day.get(Calendar.DAY_OF_MONTH), currentMonth, day.equals(today), selectable);
            cell.setSelected(indexOf(day) >= 0);
            cell.setHighlighted(m_highlighted.contains(day.getTimeInMillis()));
            cell.getIndicator().setVisibility(GONE);
            cell.setBackground(defaultBackground());
            cell.setOnClickListener(selectable ? v -> onCellTapped(day) : null);
            cell.setClickable(selectable);
            for (CalendarCellDecorator decorator : m_decorators) {
                decorator.decorate(cell, day.getTime());
            }
        }

        private StateListDrawable defaultBackground() {
            GradientDrawable chosen = new GradientDrawable();
            chosen.setShape(GradientDrawable.OVAL);
            chosen.setColor(ACCENT);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_selected}, new InsetDrawable(chosen, dp(2)));
            background.addState(new int[]{}, new ColorDrawable(0x00000000));
            return background;
        }
    }
}
