/*
 * Builds one child view for every adapter item and stacks them from the top padding down, with no
 * recycling during layout. onMeasure inflates and measures every item once, then caches the total
 * size plus the background padding in m_listHeight and m_listWidth; setAdapter clears the height
 * so that the next measure recomputes it. onLayout then re-creates every child at the measured
 * content width and positions them. Touches move through the resting, click and scroll states: a
 * down starts a long-press timer, movement past a 10-pixel box switches to scroll, and an up while
 * still in click state fires the item click at that point.
 */
package com.tormedor.cheftap.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.tormedor.cheftap.logging.Log;

import java.util.LinkedList;

/**
 * An AdapterView that lays out all of its adapter's items at once, one below the other,
 * sizes itself to fit them (plus the background's padding) and reports item clicks and
 * long clicks.
 */
public class NonScrollableListView extends AdapterView<Adapter> {
    private static final String LOG_TAG = NonScrollableListView.class.getName();

    /**
     * Null until setAdapter; measuring and layout add no children while it is null.
     */
    private Adapter m_adapter;

    private int m_listTopStart;
    private int m_listTopOffset;

    /**
     * Adapter position of child 0; click handlers add it to a child index to get the adapter
     * position.
     */
    private int m_firstItemPosition;
    private int m_lastItemPosition;

    private static final int INVALID_INDEX = -1;

    /**
     * Background padding, read once on the first measure and kept from then on, so a later
     * background change does not update it; addAndMeasureChild and positionItems need it to be
     * set.
     */
    private Rect m_padding;

    /**
     * RESTING becomes CLICK on a down, CLICK becomes SCROLL once movement leaves the threshold
     * box, and an up, a cancel or a handled long press returns it to RESTING.
     */
    private int m_touchState = TOUCH_STATE_RESTING;
    private Runnable m_longPressRunnable;
    private int m_touchStartX;
    private int m_touchStartY;
    private static final int TOUCH_STATE_RESTING= 0;
    private static final int TOUCH_STATE_CLICK = 1;
    private static final int TOUCH_STATE_SCROLL = 2;
    /**
     * Reused for hit testing so that each touch lookup allocates nothing.
     */
    private Rect m_rect;

    /**
     * Pixels allowed on each axis around the down point; from (100,200), a move to (109,211)
     * leaves the 190..210 band on y and so starts a scroll.
     */
    private static final int TOUCH_SCROLL_THRESHOLD = 10;

    /**
     * ABOVE inserts a new child at index 0, and BELOW appends it at the end.
     */
    private static final int LAYOUT_MODE_BELOW = 0;
    private static final int LAYOUT_MODE_ABOVE = 1;

    /**
     * Detached item views handed back to the adapter as convertView by getCachedView.
     */
    private final LinkedList<View> m_cachedItemViews = new LinkedList<>();

    /**
     * Cached size including padding; 0 means not yet computed, and a cached size is used only when
     * both values are non-zero.
     */
    private int m_listHeight = 0;
    private int m_listWidth = 0;

    public NonScrollableListView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        // Clearing only the height is enough to force a fresh measure, because getListSize needs
        // both cached values to be non-zero before it reuses them.
        m_adapter = adapter;
        m_listHeight = 0;
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public Adapter getAdapter() {
        return m_adapter;
    }

    @Override
    public void setSelection(int position) {
        // Selection is not tracked, so both selection calls throw.
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public View getSelectedView() {
        throw new UnsupportedOperationException("Not supported");
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Returns true only once a move leaves the threshold box, which takes the rest of the
        // gesture away from the children.
        boolean retVal = false;
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // startTouch reads child 0, so tracking starts only when children exist.
                if (getChildCount() > 0) {
                    startTouch(ev);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                retVal = startScrollIfNeeded(ev);
                break;
            default:
                endTouch();
                break;
        }

        return retVal;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // With no children the gesture is not consumed, and it passes to other views.
        boolean retVal = true;
        if(getChildCount() == 0) {
            retVal = false;
        }
        else {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    startTouch  (ev);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move may first promote CLICK to SCROLL; in scroll state, each move passes
                    // the vertical distance from the down point to scrollList.
                    if(m_touchState == TOUCH_STATE_CLICK) {
                        startScrollIfNeeded(ev);
                    }
                    if(m_touchState == TOUCH_STATE_SCROLL) {
                        scrollList(((int) ev.getY() - m_touchStartY));
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (m_touchState == TOUCH_STATE_CLICK) {
                    /* Short press event */
                        try {
                            // The item under the up position is clicked, and any exception from
                            // the adapter or the listener is logged and swallowed so that endTouch
                            // still runs.
                            clickChildAt((int) ev.getX(), (int) ev.getY());
                        } catch (Throwable th) {
                            Log.e(LOG_TAG, "Unable to click an item!", th);
                        }
                    }
                    endTouch();
                    break;
                default:
                    endTouch();
                    break;
            }
        }

        return retVal;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Each layout pass re-creates every child from the adapter with a null convertView, so the
        // child count equals the adapter count.
        super.onLayout(changed, left, top, right, bottom);
        if (m_adapter != null) {
            // Remove all laid out views
            removeAllViewsInLayout();

            for (int i = 0; i < m_adapter.getCount(); i++) {
                View childView = m_adapter.getView(i, null, this);
                addAndMeasureChild(childView, LAYOUT_MODE_BELOW);
            }

            // Layout the children
            positionItems();
            invalidate();
        } // if (m_adapter != null)
    } // END onLayout(..)

    private void startTouch(MotionEvent ev) {
        m_touchStartX = (int) ev.getX();
        m_touchStartY = (int) ev.getY();
        // The caller must ensure that at least one child exists.
        m_listTopStart = getChildAt(0).getTop() - m_listTopOffset;
        startLongPressCheck();
        m_touchState = TOUCH_STATE_CLICK;
    }

    private void endTouch() {
        removeCallbacks(m_longPressRunnable);
        m_touchState = TOUCH_STATE_RESTING;
    }

    private void scrollList(int distanceScrolled) {
        int newListTop = m_listTopStart + distanceScrolled;
        requestLayout();
    }

    /**
     * A single runnable is created lazily and posted again on each down. When it fires while still
     * in click state, it long-clicks the child under the down point; if a long-click listener is
     * set, the state goes to RESTING so that the following up does not also fire a click.
     */
    private void startLongPressCheck() {
        if(m_longPressRunnable == null) {
            m_longPressRunnable = new Runnable() {
                @Override
                public void run() {
                    if(NonScrollableListView.this.m_touchState == TOUCH_STATE_CLICK) {
                        int childIndex = getContainingChildIndex(NonScrollableListView.this.m_touchStartX, NonScrollableListView.this.m_touchStartY);
                        if (childIndex != INVALID_INDEX) {
                            longClickChild(childIndex);
                            if (getOnItemLongClickListener() != null) {
                                NonScrollableListView.this.m_touchState = TOUCH_STATE_RESTING;
                            }
                        }
                    }
                }

            };
        }
        postDelayed(m_longPressRunnable, ViewConfiguration.getLongPressTimeout());
    }

    /**
     * Returns false while the pointer stays inside the box; otherwise it cancels the long press,
     * switches to scroll state and returns true.
     */
    private boolean startScrollIfNeeded(MotionEvent ev) {
        int xPos = (int) ev.getX();
        int yPos = (int) ev.getY();
        if(xPos >= m_touchStartX - TOUCH_SCROLL_THRESHOLD
                && xPos <= m_touchStartX + TOUCH_SCROLL_THRESHOLD
                && yPos >= m_touchStartY - TOUCH_SCROLL_THRESHOLD
                && yPos <= m_touchStartY + TOUCH_SCROLL_THRESHOLD) {
            return false;
        }
        else {
            removeCallbacks(m_longPressRunnable);
            m_touchState = TOUCH_STATE_SCROLL;
            return true;
        }
    }

    /**
     * Hit rects are in this view's coordinates, the same as the event's; the first matching child
     * wins, and a touch in the padding or below the last child gives -1.
     */
    private int getContainingChildIndex(int x, int y) {
        if(m_rect == null) { m_rect=new Rect(); }
        for(int index=0;index<getChildCount() ;index++) {
            getChildAt(index).getHitRect(m_rect);
            if(m_rect.contains(x,y)) {
                return index;
            }
        }
        return INVALID_INDEX;
    }

    private void clickChildAt(int x, int y) {
        int childIndex = getContainingChildIndex(x, y);
        if (childIndex != INVALID_INDEX) {
            View itemView = getChildAt(childIndex);
            int position = m_firstItemPosition + childIndex;
            long id = m_adapter.getItemId(position);
            performItemClick(itemView, position, id);
        }
    }

    private void longClickChild(int childIndex) {
        View itemView = getChildAt(childIndex);
        int position = m_firstItemPosition + childIndex;
        long id = m_adapter.getItemId(position);
        AdapterView.OnItemLongClickListener listener = getOnItemLongClickListener();
        if(listener != null) {
            listener.onItemLongClick(this, itemView, position, id);
        }
    }

    private void removeNonVisibleViews(int listTop) {
        int childCount = getChildCount();
        // Unless the last adapter item is shown, drop children scrolled off the top
        if (m_lastItemPosition != m_adapter.getCount() - 1 &&
                childCount > 1) {
            View child = getChildAt(0);
            while (child != null && child.getBottom() + listTop < 0) {
                removeViewInLayout(child);
                childCount--;
                m_cachedItemViews.addLast(child);
                // The top child has been removed. Fix the list positions
                m_firstItemPosition += 1;
                m_listTopOffset += child.getMeasuredHeight();

                if (childCount > 1) {
                    child = getChildAt(0);
                } else {
                    // We reached the last child so stop now
                    child = null;
                }
            }
        }

        // Unless the first adapter item is shown, drop children scrolled off the bottom
        if (m_firstItemPosition != 0 && childCount > 1) {
            View child = getChildAt(childCount - 1);
            while (child != null && child.getTop() + listTop > getHeight()) {
                removeViewInLayout(child);
                childCount--;
                m_cachedItemViews.addLast(child);
                // The last child has been removed. Fix the list positions
                m_lastItemPosition -= 1;

                if (childCount > 1) {
                    child = getChildAt(childCount - 1);
                } else {
                    // We reached the last child so stop now
                    child = null;
                }
            }
        }
    }

    private void fillList(int listTop) {
        int listBottom = getChildAt(getChildCount() - 1).getBottom();
        fillListDown(listBottom, listTop);

        int listTopStart = getChildAt(0).getTop();
        fillListUp(listTopStart, listTop);
    }

    private void fillListDown(int listBottom, int offset) {
        while (listBottom + offset < getHeight() &&
                m_lastItemPosition < (m_adapter.getCount() - 1)) {
            m_lastItemPosition++;
            View newBottomChild = m_adapter.getView(m_lastItemPosition, getCachedView(), this);
            addAndMeasureChild(newBottomChild, LAYOUT_MODE_BELOW);
            listBottom += newBottomChild.getMeasuredHeight();
        }
    }

    private void fillListUp(int listTop, int offset) {
        while (listTop + offset > 0 && m_firstItemPosition > 0) {
            m_firstItemPosition--;
            View newTopChild = m_adapter.getView(m_firstItemPosition, getCachedView(), this);
            addAndMeasureChild(newTopChild, LAYOUT_MODE_ABOVE);
            int measuredHeight = newTopChild.getMeasuredHeight();
            listTop -= measuredHeight;
            // A new view was added above the current views, so shift the list top offset up by its height
            m_listTopOffset -= measuredHeight;
        }
    }

    /**
     * With index -1 the child is appended. The width spec is exact at the content width, while a
     * height spec of 0 is UNSPECIFIED, so the child takes the height it wants.
     */
    private void addAndMeasureChild(View child, int layoutMode) {
        ViewGroup.LayoutParams params = child.getLayoutParams();
        if(params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // Add the child at the top or the bottom depending on the layout mode
        addViewInLayout(child, layoutMode == LAYOUT_MODE_ABOVE ? 0 : -1, params, false);

        // Measure the size of the child. At least make sure the width fits
        int width = getWidth() - m_padding.left - m_padding.right;
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
        child.measure(widthSpec, 0);
    }

    /**
     * Stacks the children from the top padding with no gaps; with a top padding of 8 and heights
     * 40 and 60, the children span 8..48 and 48..108.
     */
    private void positionItems() {
        int top = m_padding.top;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            int measuredWidth = child.getMeasuredWidth();
            int measuredHeight = child.getMeasuredHeight();
            int left = m_padding.left;
            child.layout(left, top, left + measuredWidth, top + measuredHeight);
            top += measuredHeight;
        }
    }

    /**
     * Takes cached views oldest first; null makes the adapter create a fresh view.
     */
    private View getCachedView(){
        View cachedView;
        if(m_cachedItemViews.size() != 0) {
            cachedView = m_cachedItemViews.removeFirst();
        } else {
            cachedView = null;
        }
        return cachedView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The incoming specs are ignored, and the computed size is written into this view's own
        // LayoutParams and used as the measured size. With no adapter or no items the params stay
        // unchanged, and negative values such as MATCH_PARENT or WRAP_CONTENT clamp to 0.
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        getListSize(m_adapter, layoutParams);

        setLayoutParams(layoutParams);
        setMeasuredDimension(Math.max(0, layoutParams.width), Math.max(0, layoutParams.height));
    }

    /**
     * Each item is added temporarily, measured unconstrained and then removed. For example, items
     * 40 and 60 tall and 200 and 250 wide, with a padding of 8 on every side, give a height of 116
     * and a width of 266.
     */
    private void getListSize(Adapter adapter, ViewGroup.LayoutParams layoutParams) {
        if (m_padding == null) {
            Drawable background = getBackground();
            m_padding = new Rect();
            if(background != null) {
                background.getPadding(m_padding);
            }
        }

        if (m_listHeight != 0 && m_listWidth != 0) {
            // The size has already been calculated. Return immediately
            layoutParams.height = m_listHeight;
            layoutParams.width = m_listWidth;
        } else if (m_adapter == null || m_adapter.getCount() == 0) {
            // Nothing to measure if there's no adapter or items in the adapter
            return;
        } else {
            // Keep track of the height
            int height = 0;
            int width = 0;
            for (int index = 0; index < m_adapter.getCount(); index++) {
                // Measure the height of each child
                View view = adapter.getView(index, null, this);
                ViewGroup.LayoutParams params = view.getLayoutParams();
                if (params == null) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                // Passing true keeps these temporary adds from requesting another layout.
                addViewInLayout(view, -1, params, true);
                // MeasureSpec of 0 specifies that this view takes the size that it wants
                view.measure(0, 0);
                height += view.getMeasuredHeight();
                // Pick the width of the widest child
                if(view.getMeasuredWidth() > width) {
                    width = view.getMeasuredWidth();
                }
            }
            m_listHeight = height + m_padding.top + m_padding.bottom;
            m_listWidth = width + m_padding.left + m_padding.right;
            layoutParams.height = m_listHeight;
            layoutParams.width = m_listWidth;
            // We don't want to keep these views around. They'll just take up memory
            removeAllViewsInLayout();
        }
    }

    /**
     * Presets the cached size, so the next measure uses it without measuring items if both sides
     * are non-zero; Rect(0,0,300,500) gives a width of 300 and a height of 500. No layout is
     * requested here.
     */
    public void setDimensions (Rect size) {
        m_listHeight = size.bottom - size.top;
        m_listWidth = size.right - size.left;
    }

    /**
     * Returns the cached size anchored at the origin; it is all zero before the first measure.
     */
    public Rect getDimensions () {
        return new Rect(0, 0, m_listWidth, m_listHeight);
    }
}
