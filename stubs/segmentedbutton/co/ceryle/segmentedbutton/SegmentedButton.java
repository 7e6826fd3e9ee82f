// Stand-in for SegmentedButton (co.ceryle.segmentedbutton), which no registry serves: one segment of
// a SegmentedButtonGroup. Its label is the private field text (from android:text), shown by initText().
package co.ceryle.segmentedbutton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class SegmentedButton extends TextView {
    static final int COLOR = 0xFF1976D2;

    private String text;

    public SegmentedButton(Context context) {
        this(context, null);
    }

    public SegmentedButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only android:text is read; colors, text size and padding are fixed here, where the
        // library's button takes them from its sb_ attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        CharSequence label = a.getText(0);
        a.recycle();
        text = (label == null) ? "" : label.toString();
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        int pad = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics()));
        setPadding(2 * pad, pad, 2 * pad, pad);
        setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}}, new int[]{0xFFFFFFFF, COLOR}));
        initText();
    }

    private void initText() {
        setText(text);
    }
}
