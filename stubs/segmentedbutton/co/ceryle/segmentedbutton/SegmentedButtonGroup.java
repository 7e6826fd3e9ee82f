// Stand-in for SegmentedButtonGroup (co.ceryle.segmentedbutton), which no registry serves: a row of
// SegmentedButtons of which one is chosen; a tap chooses a button and reports its position.
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SegmentedButtonGroup extends LinearLayout {
    public interface OnClickedButtonListener {
        void onClickedButton(int position);
    }

    private OnClickedButtonListener m_listener = null;
    private int m_position = 0;

    public SegmentedButtonGroup(Context context) {
        this(context, null);
    }

    public SegmentedButtonGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // Border, radius and selector color are fixed here; the library's group reads them from
        // its sbg_ attributes and animates the selector between buttons, which this stub does not.
        GradientDrawable border = new GradientDrawable();
        border.setCornerRadius(dp(4));
        border.setStroke(dp(1), SegmentedButton.COLOR);
        setBackground(border);
        int pad = dp(1);
        setPadding(pad, pad, pad, pad);
    }

    public void setOnClickedButtonListener(OnClickedButtonListener listener) {
        m_listener = listener;
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof SegmentedButton) {
            child.setOnClickListener(v -> {
                choose(buttons().indexOf(v));
                if (m_listener != null) {
                    m_listener.onClickedButton(m_position);
                }
            });
            choose(m_position);
        }
    }

    private List<View> buttons() {
        List<View> buttons = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof SegmentedButton) {
                buttons.add(getChildAt(i));
            }
        }
        return buttons;
    }

    private void choose(int position) {
        m_position = position;
        List<View> buttons = buttons();
        for (int i = 0; i < buttons.size(); i++) {
            View button = buttons.get(i);
            button.setSelected(i == position);
            button.setBackgroundColor(i == position ? SegmentedButton.COLOR : 0x00000000);
        }
    }

    private int dp(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }
}
