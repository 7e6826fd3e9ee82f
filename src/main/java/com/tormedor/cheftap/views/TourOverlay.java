/*
 * Shades the whole view except one rectangular hole, which is outlined in the stroke color. The
 * shade is drawn as four bands: above, left of, right of and below the hole. Because the view is
 * set clickable, it takes touches over its whole area, including the hole.
 */
package com.tormedor.cheftap.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shaded overlay that visually highlights a cutout
 */
public class TourOverlay extends View {
    private Paint mPaint;

    /**
     * The default empty hole at the origin gives zero-height top and middle bands, so the bottom
     * band shades the whole view.
     */
    private Rect m_hole = new Rect(0, 0, 0, 0);
    /**
     * ARGB values: a mostly opaque black shade and a fully opaque green outline.
     */
    private int m_color = 0xdd000000;
    private int m_stroke = 0xff00ff00;

    public TourOverlay(Context context) {
        super(context);
        init();
    }

    public TourOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TourOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setClickable(true);
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(3);
        mPaint.setColor(m_stroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setTextSize(16);
        mPaint.setTextAlign(Paint.Align.RIGHT);
    }

    /**
     * Takes a color resource id, not a color value. It does not invalidate, so the change shows on
     * the next redraw.
     */
    public void setShadeColor(int colorResId) {
        m_color = getResources().getColor(colorResId);
    }

    public void setStrokeColor(int colorResId) {
        m_stroke = getResources().getColor(colorResId);
        mPaint.setColor(m_stroke);
    }

    /**
     * Keeps the caller's Rect instead of copying it, and does not invalidate; call invalidate
     * after setting it.
     */
    public void setHole(Rect hole) {
        m_hole = hole;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Top section
        canvas.save();
        canvas.clipRect(0, 0, canvas.getWidth(), m_hole.top);
        canvas.drawColor(m_color);
        canvas.restore();

        // Middle left section
        canvas.save();
        // The band is drawn in coordinates shifted to the hole's top, so the clip height is the
        // hole's height.
        canvas.translate(0, m_hole.top);
        canvas.clipRect(0, 0, m_hole.left, m_hole.bottom - m_hole.top);
        canvas.drawColor(m_color);
        canvas.restore();

        // Middle right section
        canvas.save();
        canvas.translate(m_hole.right, m_hole.top);
        // Width past the right edge is harmless because drawing stays within the canvas.
        canvas.clipRect(0, 0, canvas.getWidth(), m_hole.bottom - m_hole.top);
        canvas.drawColor(m_color);
        canvas.restore();

        // Bottom section
        canvas.save();
        canvas.clipRect(0, m_hole.bottom, canvas.getWidth(), canvas.getHeight());
        canvas.drawColor(m_color);
        canvas.restore();

        // Inset by half the 3-pixel stroke width so the whole outline stays inside the hole.
        canvas.drawRect(m_hole.left + 1.5f, m_hole.top + 1.5f,
                m_hole.right - 1.5f, m_hole.bottom - 1.5f, mPaint);
    }
}
