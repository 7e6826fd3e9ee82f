/*
 * Pages through an adapter sideways. reload builds one child per item, onLayout places child i at
 * i page widths, and the view's scrollX decides which page shows. A touch is taken from the
 * children once it moves horizontally past the touch slop. onTouchEvent then drags the pages,
 * clamped to the first and last. On release it picks a page from the velocity or from how far the
 * drag went, and animates there with the Scroller. computeScroll drives that animation and, when
 * it ends, notifies the indicator and listener. m_currentPosition is held within 0..childCount-1,
 * or 0 when there are no pages.
 */
package com.tormedor.cheftap.widgets;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * A row of pages, one view of the adapter each, shown one at a time. A swipe turns to the next
 * or previous page when it is fast or passes half a page, and setSelection moves to a page. The FlowIndicator follows the scrolling; it and the ViewSwitchListener hear of each
 * page the flow settles on.
 */
public class ViewFlow extends AdapterView<Adapter> {

    /** A swipe faster than this many dp per second turns the page whatever its length. */
    private static final int SNAP_VELOCITY_DP = 500;
    /**
     * Every snap takes this long, however far it has to travel.
     */
    private static final int SNAP_DURATION_MS = 300;

    public interface ViewSwitchListener {
        /**
         * @param view the page now shown
         * @param position its adapter position
         */
        void onSwitched(View view, int position);
    }

    private Adapter m_adapter;
    private int m_currentPosition = 0;
    private FlowIndicator m_indicator;
    private ViewSwitchListener m_switchListener;

    private final Scroller m_scroller;
    /**
     * Obtained on the first touch event of a gesture and recycled in endDrag, so it is null
     * between gestures.
     */
    private VelocityTracker m_velocityTracker;
    private final int m_touchSlop;
    private final int m_snapVelocity;
    /**
     * Updated both here and while intercepting, so the first handled move measures from where the
     * drag began and does not jump by the slop distance.
     */
    private float m_lastMotionX;
    private float m_downX;
    private float m_downY;
    private boolean m_dragging = false;
    /* a page was chosen and the listeners hear of it once the scroll stops */
    private boolean m_switchPending = false;

    /**
     * Any change or invalidation of the data rebuilds every page.
     */
    private final DataSetObserver m_observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            reload();
        }

        @Override
        public void onInvalidated() {
            reload();
        }
    };

    public ViewFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_scroller = new Scroller(context);
        m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        m_snapVelocity = (int) (SNAP_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
    }

    @Override
    public Adapter getAdapter() {
        return m_adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (m_adapter != null) {
            m_adapter.unregisterDataSetObserver(m_observer);
        }
        m_adapter = adapter;
        if (m_adapter != null) {
            m_adapter.registerDataSetObserver(m_observer);
        }
        reload();
    }

    @Override
    public View getSelectedView() {
        // Child index equals adapter position, because reload adds exactly one child per item in
        // order.
        return getChildAt(m_currentPosition);
    }

    /**
     * Shows the page at once, without scrolling to it. A position past either end shows the
     * first or last page.
     */
    @Override
    public void setSelection(int position) {
        if (getChildCount() == 0) {
            return;
        }
        // For example, with 5 pages, position 7 shows page 4 and -2 shows page 0.
        m_currentPosition = Math.max(0, Math.min(position, getChildCount() - 1));
        if (!m_scroller.isFinished()) {
            m_scroller.abortAnimation();
        }
        scrollTo(m_currentPosition * getWidth(), 0);
        // Clearing the flag stops computeScroll from reporting the aborted snap. The switch is
        // reported right away instead.
        m_switchPending = false;
        notifySwitched();
    }

    /**
     * @return the position of the page shown, or of the page being scrolled to.
     */
    public int getCurrentPosition() {
        return m_currentPosition;
    }

    public void setFlowIndicator(FlowIndicator indicator) {
        m_indicator = indicator;
    }

    public void setOnViewSwitchListener(ViewSwitchListener listener) {
        m_switchListener = listener;
    }

    /* one child per adapter item, made again whenever the data changes */
    private void reload() {
        // Children are added without each addition requesting a layout. A single requestLayout
        // follows once all of them are in.
        removeAllViewsInLayout();
        if (m_adapter != null) {
            for (int i = 0; i < m_adapter.getCount(); i++) {
                View child = m_adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                }
                addViewInLayout(child, -1, params, true);
            }
        }
        // Keeps the position valid when the data shrinks. For example, showing page 4 when the
        // data drops to 3 items moves to page 2.
        m_currentPosition = Math.max(0, Math.min(m_currentPosition, getChildCount() - 1));
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's size is used whatever its mode, and every page is made exactly that wide.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, 0, LayoutParams.MATCH_PARENT);
        int tallest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(childWidthSpec, childHeightSpec);
            tallest = Math.max(tallest, child.getMeasuredHeight());
        }
        // An exact height is kept as given. Otherwise the height comes from the tallest page,
        // limited by the spec.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(heightMeasureSpec) : resolveSize(tallest, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // For example, with a width of 1080, page 2 spans x 2160..3240 and shows when scrollX
            // is 2160.
            child.layout(i * width, 0, (i + 1) * width, child.getMeasuredHeight());
        }
        // While a snap is animating, the scroller owns scrollX, so a layout then does not jump to
        // the target page.
        if (m_scroller.isFinished()) {
            scrollTo(m_currentPosition * width, 0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                m_downX = m_lastMotionX = ev.getX();
                m_downY = ev.getY();
                // A touch during a page scroll catches the page.
                m_dragging = !m_scroller.isFinished();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = Math.abs(ev.getX() - m_downX);
                // The move must exceed the slop and be more horizontal than vertical. Vertical
                // drags therefore stay with the children.
                if (dx > m_touchSlop && dx > Math.abs(ev.getY() - m_downY)) {
                    m_dragging = true;
                    m_lastMotionX = ev.getX();
                }
                break;
            default:
                m_dragging = false;
                break;
        }
        return m_dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() == 0) {
            return false;
        }
        if (m_velocityTracker == null) {
            m_velocityTracker = VelocityTracker.obtain();
        }
        m_velocityTracker.addMovement(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops a running snap so the finger holds the pages where they are.
                if (!m_scroller.isFinished()) {
                    m_scroller.abortAnimation();
                }
                m_lastMotionX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A finger moving left gives a positive delta, which scrolls toward the next page.
                // The result is clamped between the first and last page.
                int delta = (int) (m_lastMotionX - ev.getX());
                m_lastMotionX = ev.getX();
                int maxScroll = (getChildCount() - 1) * getWidth();
                scrollTo(Math.max(0, Math.min(getScrollX() + delta, maxScroll)), 0);
                break;
            case MotionEvent.ACTION_UP:
                // Velocity is in pixels per second. A positive value is a finger moving right,
                // which turns to the previous page.
                m_velocityTracker.computeCurrentVelocity(1000);
                float velocity = m_velocityTracker.getXVelocity();
                int page;
                if (velocity > m_snapVelocity) {
                    page = m_currentPosition - 1;
                } else if (velocity < -m_snapVelocity) {
                    page = m_currentPosition + 1;
                } else {
                    // the page that shows most
                    page = getWidth() > 0 ? (getScrollX() + getWidth() / 2) / getWidth() : m_currentPosition;
                }
                endDrag(page);
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture returns to the page it started from.
                endDrag(m_currentPosition);
                break;
        }
        return true;
    }

    private void endDrag(int page) {
        snapToPage(page);
        m_dragging = false;
        m_velocityTracker.recycle();
        m_velocityTracker = null;
    }

    private void snapToPage(int page) {
        // A fling past either end is clamped, so the pages snap back to the first or last page.
        m_currentPosition = Math.max(0, Math.min(page, getChildCount() - 1));
        int delta = m_currentPosition * getWidth() - getScrollX();
        m_scroller.startScroll(getScrollX(), 0, delta, 0, SNAP_DURATION_MS);
        // Listeners hear of the page only once the animation has finished, in computeScroll.
        m_switchPending = true;
        invalidate();
    }

    @Override
    public void computeScroll() {
        // The offset is true while the animation runs. postInvalidate requests another frame,
        // which calls computeScroll again until the scroll stops.
        if (m_scroller.computeScrollOffset()) {
            scrollTo(m_scroller.getCurrX(), m_scroller.getCurrY());
            postInvalidate();
        } else if (m_switchPending) {
            m_switchPending = false;
            notifySwitched();
        }
    }

    @Override
    protected void onScrollChanged(int h, int v, int oldh, int oldv) {
        super.onScrollChanged(h, v, oldh, oldv);
        // Every scroll change reaches the indicator, including drags, snap frames and setSelection
        // jumps.
        if (m_indicator != null) {
            m_indicator.onScrolled(h, v, oldh, oldv);
        }
    }

    private void notifySwitched() {
        View view = getChildAt(m_currentPosition);
        if (m_indicator != null) {
            m_indicator.onSwitched(view, m_currentPosition);
        }
        if (m_switchListener != null) {
            m_switchListener.onSwitched(view, m_currentPosition);
        }
    }
}
