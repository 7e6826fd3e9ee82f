// Stand-in for rangedatepicker's CalendarCellView (com.savvi.rangedatepicker), which no registry
// serves: one day of the month grid, with an indicator dot. Its drawable state holds the app's
// attrs tsquare_state_today and tsquare_state_current_month (found by name) when they apply.
package com.savvi.rangedatepicker;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class CalendarCellView extends FrameLayout {
    private static final int[] NO_STATE = {};

    private final TextView m_dayView;
    private final View m_indicator;
    private final int[] m_todayState;
    private final int[] m_currentMonthState;
    private boolean m_today = false;
    private boolean m_currentMonth = true;
    private boolean m_selectable = true;
    private boolean m_highlighted = false;

    public CalendarCellView(Context context) {
        super(context);
        m_todayState = appState(context, "tsquare_state_today");
        m_currentMonthState = appState(context, "tsquare_state_current_month");
        m_dayView = new TextView(context);
        m_dayView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        m_dayView.setGravity(Gravity.CENTER);
        addView(m_dayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        m_indicator = new View(context);
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(CalendarPickerView.ACCENT);
        m_indicator.setBackground(dot);
        m_indicator.setVisibility(GONE);
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()));
        LayoutParams lp = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        lp.bottomMargin = size / 2;
        addView(m_indicator, lp);
    }

    private static int[] appState(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "attr", context.getPackageName());
        return (id == 0) ? NO_STATE : new int[]{id};
    }

    public View getIndicator() {
        return m_indicator;
    }

    public void setHighlighted(boolean highlighted) {
        m_highlighted = highlighted;
        refresh();
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        refresh();
    }

    void bind(int dayOfMonth, boolean currentMonth, boolean today, boolean selectable) {
        m_dayView.setText(Integer.toString(dayOfMonth));
        m_currentMonth = currentMonth;
        m_today = today;
        m_selectable = selectable;
        refreshDrawableState();
        refresh();
    }

    boolean isSelectable() {
        return m_selectable;
    }

    private void refresh() {
        int color;
        if (!m_currentMonth) {
            color = 0xFFBDBDBD;
        } else if (!m_selectable) {
            color = 0xFF9E9E9E;
        } else if (isSelected()) {
            color = 0xFFFFFFFF;
        } else if (m_highlighted) {
            color = CalendarPickerView.ACCENT;
        } else {
            color = 0xDE000000;
        }
        m_dayView.setTextColor(color);
        m_dayView.setTypeface(null, (m_today || m_highlighted) ? Typeface.BOLD : Typeface.NORMAL);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Only today and current-month states are merged here; the library's cell also adds its
        // selectable, highlighted and range states to the drawable state.
        int[] state = super.onCreateDrawableState(extraSpace + 2);
        if (m_today) {
            mergeDrawableStates(state, m_todayState);
        }
        if (m_currentMonth) {
            mergeDrawableStates(state, m_currentMonthState);
        }
        return state;
    }
}
