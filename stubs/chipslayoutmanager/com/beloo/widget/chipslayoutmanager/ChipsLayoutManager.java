// Stand-in for ChipsLayoutManager (com.beloo.widget.chipslayoutmanager), which no registry serves:
// lays items out left to right in rows that wrap, each row centred vertically; scrolls vertically.
package com.beloo.widget.chipslayoutmanager;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class ChipsLayoutManager extends RecyclerView.LayoutManager {
    private boolean m_scrollingEnabled = true;
    private int m_scrollY = 0;
    private int m_contentHeight = 0;

    /** With scrolling off the rows never scroll; the view is expected to grow to hold them all. */
    public void setScrollingEnabledContract(boolean enabled) {
        m_scrollingEnabled = enabled;
        if (!enabled) {
            m_scrollY = 0;
        }
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    /**
     * Every item gets a view, bound and attached on each layout pass, and scrolling only shifts
     * the views already placed. The library's ChipsLayoutManager instead lays out only what fills
     * the visible area and recycles views as they scroll out.
     */
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int top = getPaddingTop();
        int x = left;
        List<View> row = new ArrayList<>();
        int rowHeight = 0;
        for (int i = 0; i < state.getItemCount(); i++) {
            View child = recycler.getViewForPosition(i);
            addView(child);
            measureChildWithMargins(child, 0, 0);
            int width = widthWithMargins(child);
            if (x + width > right && !row.isEmpty()) {
                placeRow(row, top, rowHeight);
                top += rowHeight;
                row.clear();
                rowHeight = 0;
                x = left;
            }
            row.add(child);
            x += width;
            rowHeight = Math.max(rowHeight, heightWithMargins(child));
        }
        placeRow(row, top, rowHeight);
        m_contentHeight = top + rowHeight - getPaddingTop();
        int scroll = Math.max(0, Math.min(m_scrollY, maxScroll()));
        offsetChildrenVertical(-scroll);
        m_scrollY = scroll;
    }

    private void placeRow(List<View> row, int top, int rowHeight) {
        int x = getPaddingLeft();
        for (View child : row) {
            int width = widthWithMargins(child);
            int height = heightWithMargins(child);
            int childTop = top + (rowHeight - height) / 2;
            layoutDecoratedWithMargins(child, x, childTop, x + width, childTop + height);
            x += width;
        }
    }

    private int widthWithMargins(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredWidth(child) + lp.leftMargin + lp.rightMargin;
    }

    private int heightWithMargins(View child) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        return getDecoratedMeasuredHeight(child) + lp.topMargin + lp.bottomMargin;
    }

    private int maxScroll() {
        return Math.max(0, m_contentHeight - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    public boolean canScrollVertically() {
        return m_scrollingEnabled && maxScroll() > 0;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int target = Math.max(0, Math.min(m_scrollY + dy, maxScroll()));
        int moved = target - m_scrollY;
        offsetChildrenVertical(-moved);
        m_scrollY = target;
        return moved;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return m_scrollY;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return m_contentHeight;
    }
}
