/*
 * Draws a centred row of hollow circles, one per adapter item of the attached ViewFlow, plus one
 * filled circle placed by how far the flow has scrolled, counted in pages. Until setViewFlow is
 * called the page count is zero, so the view measures to its padding and one circle's height and
 * draws nothing. The flow reports raw scroll offsets through onScrolled and settled pages through
 * onSwitched. Both update m_scrollPages and redraw.
 */
package com.tormedor.cheftap.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of circles under a ViewFlow, one per page: a hollow circle for each page and a filled one
 * that slides along with the scrolling to the page shown.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

    private static final float RADIUS_DP = 4f;
    private static final float SPACING_DP = 6f;

    private final float m_radius;
    private final float m_spacing;
    private final Paint m_inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint m_activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewFlow m_viewFlow;
    /* how far the flow has scrolled, in pages */
    private float m_scrollPages = 0f;

    public CircleFlowIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        m_radius = RADIUS_DP * density;
        m_spacing = SPACING_DP * density;
        m_inactivePaint.setStyle(Paint.Style.STROKE);
        m_inactivePaint.setStrokeWidth(density);
        m_inactivePaint.setColor(Color.GRAY);
        m_activePaint.setStyle(Paint.Style.FILL);
        m_activePaint.setColor(Color.DKGRAY);
    }

    @Override
    public void setViewFlow(ViewFlow view) {
        m_viewFlow = view;
        m_scrollPages = view.getCurrentPosition();
        requestLayout();
        invalidate();
    }

    @Override
    public void onScrolled(int h, int v, int oldh, int oldv) {
        if (m_viewFlow != null && m_viewFlow.getWidth() > 0) {
            // Converts the horizontal scroll to pages. For example, a flow 1080 px wide scrolled
            // to 1620 gives 1.5, which puts the filled circle halfway between the second and third
            // circles. A zero width is skipped so the division never happens.
            m_scrollPages = (float) h / m_viewFlow.getWidth();
            invalidate();
        }
    }

    @Override
    public void onSwitched(View view, int position) {
        m_scrollPages = position;
        invalidate();
    }

    private int getPageCount() {
        return m_viewFlow != null && m_viewFlow.getAdapter() != null ? m_viewFlow.getAdapter().getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getPageCount();
        // For example, 3 pages at density 2 give a radius of 8 and spacing of 12, so the row is
        // 3*16 + 2*12 = 72 px plus padding. The stroke width is added to the height because a
        // stroked circle reaches half a stroke beyond its radius on each side.
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + count * 2 * m_radius + Math.max(0, count - 1) * m_spacing);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * m_radius + m_inactivePaint.getStrokeWidth());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // The row is centred in the view.
        float step = 2 * m_radius + m_spacing;
        float rowWidth = count * 2 * m_radius + (count - 1) * m_spacing;
        // This is the centre x of the first circle, not its left edge. Each later circle sits one
        // step further right.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + m_radius;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, m_radius, m_inactivePaint);
        }
        // A fractional m_scrollPages puts the filled circle between two hollow ones, so it slides
        // while the flow is dragged.
        canvas.drawCircle(left + m_scrollPages * step, cy, m_radius, m_activePaint);
    }
}
