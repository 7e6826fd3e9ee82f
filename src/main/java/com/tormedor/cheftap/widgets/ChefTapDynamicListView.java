/*
 * A DynamicListView subclass that tells an optional listener when each touch gesture ends, then
 * passes every event to the superclass unchanged.
 */
package com.tormedor.cheftap.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

public class ChefTapDynamicListView extends DynamicListView {

    public interface ChefTapDynamicListViewListener {
        void endDrag();
    }

    private ChefTapDynamicListViewListener m_listener;

    public ChefTapDynamicListView(Context context) {
        super(context);
    }

    public ChefTapDynamicListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChefTapDynamicListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Listeners
    ///////////////////////////////////////////////////////////////////////////

    public void setListener( ChefTapDynamicListViewListener listener ) {
        m_listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // getActionMasked removes the pointer index, so this check also works during multi-touch;
        // no drag state is checked, so endDrag fires when any gesture ends.
        if( ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL ) {
            if( m_listener != null )
                m_listener.endDrag();
        }
        // The superclass always handles the event after the listener, and its return value is
        // passed through.
        return super.onTouchEvent(ev);
    }
}
