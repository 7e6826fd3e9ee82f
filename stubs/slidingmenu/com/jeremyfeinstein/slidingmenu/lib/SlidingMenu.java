// Stand-in for SlidingMenu (com.jeremyfeinstein.slidingmenu), which no registry serves: a menu
// panel behind the content, built over androidx DrawerLayout. The content slides aside to show it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public class SlidingMenu extends DrawerLayout {
    /** The menu sits at the left of the content. */
    public static final int LEFT = 0;

    /** The menu can be dragged open from anywhere on the content. */
    public static final int TOUCHMODE_FULLSCREEN = 1;
    /** The menu opens only through showMenu() or toggle(). */
    public static final int TOUCHMODE_NONE = 2;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout m_content;
    private final FrameLayout m_behind;
    private int m_gravity = Gravity.START;
    private int m_behindOffset = 0;
    private int m_shadowWidth = 0;
    private Drawable m_shadow = null;
    private float m_scrollScale = 0.33f;
    private boolean m_slidingEnabled = true;
    private int m_touchModeAbove = TOUCHMODE_FULLSCREEN;
    private OnOpenListener m_openListener = null;
    private OnClosedListener m_closedListener = null;
    private boolean m_opening = false;
    private int m_state = STATE_IDLE;

    // Steps a settling slide each frame. DrawerLayout steps it from computeScroll() while drawing;
    // this keeps it going where nothing draws (a host without a surface).
    private final Runnable m_settle = new Runnable() {
        @Override
        public void run() {
            computeScroll();
            if (m_state == STATE_SETTLING) {
                postOnAnimation(this);
            }
        }
    };

    private final int m_touchSlop;
    private float m_downX;
    private float m_downY;

    public SlidingMenu(Context context) {
        super(context);
        m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        m_content = new FrameLayout(context);
        addView(m_content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        m_behind = new FrameLayout(context);
        addView(m_behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, m_gravity));
        // The menu lies behind the content: no elevation, and the content itself moves aside.
        setDrawerElevation(0);
        setFadeDegree(0.33f);
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {
                if (slideOffset > 0 && !m_opening) {
                    notifyOpen();
                }
                placeLayers(slideOffset);
            }

            @Override
            public void onDrawerStateChanged(int newState) {
                m_state = newState;
                if (newState == STATE_SETTLING) {
                    removeCallbacks(m_settle);
                    postOnAnimation(m_settle);
                }
            }

            @Override
            public void onDrawerOpened(@NonNull View drawerView) {
                if (!m_opening) {
                    notifyOpen();
                }
                placeLayers(1);
            }

            @Override
            public void onDrawerClosed(@NonNull View drawerView) {
                m_opening = false;
                placeLayers(0);
                if (m_closedListener != null) {
                    m_closedListener.onClosed();
                }
            }
        });
        updateLockMode();
    }

    /** The frame that holds the activity's content view. */
    public FrameLayout getContentFrame() {
        return m_content;
    }

    /** Replaces the view shown behind the content. */
    public void setMenu(View view) {
        m_behind.removeAllViews();
        m_behind.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public void setMode(int mode) {
        m_gravity = (mode == LEFT) ? Gravity.START : Gravity.END;
        ((LayoutParams) m_behind.getLayoutParams()).gravity = m_gravity;
        updateLockMode();
        requestLayout();
    }

    /** The menu leaves this much of the content in view when open. */
    public void setBehindOffsetRes(int dimenRes) {
        m_behindOffset = getResources().getDimensionPixelSize(dimenRes);
        requestLayout();
    }

    public void setShadowWidthRes(int dimenRes) {
        m_shadowWidth = getResources().getDimensionPixelSize(dimenRes);
        invalidate();
    }

    public void setShadowDrawable(int drawableRes) {
        m_shadow = ContextCompat.getDrawable(getContext(), drawableRes);
        invalidate();
    }

    /** How fast the menu moves compared with the content: 0 stays put, 1 moves along with it. */
    public void setBehindScrollScale(float scale) {
        m_scrollScale = scale;
    }

    /** How dark the uncovered content gets when the menu is fully open, 0 to 1. */
    public void setFadeDegree(float degree) {
        setScrimColor(Color.argb(Math.round(Math.max(0f, Math.min(1f, degree)) * 255), 0, 0, 0));
    }

    public void setSlidingEnabled(boolean enabled) {
        m_slidingEnabled = enabled;
        updateLockMode();
    }

    public boolean isSlidingEnabled() {
        return m_slidingEnabled;
    }

    public void setTouchModeAbove(int mode) {
        m_touchModeAbove = mode;
        updateLockMode();
    }

    public int getTouchModeAbove() {
        return m_touchModeAbove;
    }

    public boolean isMenuShowing() {
        return isDrawerOpen(m_gravity);
    }

    public void showMenu(boolean animate) {
        openDrawer(m_gravity, animate);
    }

    public void showContent() {
        closeDrawer(m_gravity, true);
    }

    public void toggle() {
        if (isDrawerVisible(m_gravity)) {
            showContent();
        } else {
            showMenu(true);
        }
    }

    public void setOnOpenListener(OnOpenListener listener) {
        m_openListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        m_closedListener = listener;
    }

    private void notifyOpen() {
        m_opening = true;
        if (m_openListener != null) {
            m_openListener.onOpen();
        }
    }

    private void updateLockMode() {
        boolean touchable = m_slidingEnabled && m_touchModeAbove != TOUCHMODE_NONE;
        setDrawerLockMode(touchable ? LOCK_MODE_UNLOCKED : LOCK_MODE_LOCKED_CLOSED, m_gravity);
    }

    // The content moves by the uncovered width of the menu; the menu trails it by the scroll scale.
    private void placeLayers(float offset) {
        int width = m_behind.getWidth();
        int sign = (m_gravity == Gravity.START) == (getLayoutDirection() == LAYOUT_DIRECTION_LTR) ? 1 : -1;
        m_content.setTranslationX(sign * offset * width);
        m_behind.setTranslationX(sign * (1 - offset) * width * (1 - m_scrollScale));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        LayoutParams lp = (LayoutParams) m_behind.getLayoutParams();
        int width = Math.max(0, MeasureSpec.getSize(widthMeasureSpec) - m_behindOffset);
        if (lp.width != width) {
            lp.width = width;
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    // The menu is drawn only where the moved content has uncovered it.
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child != m_behind) {
            return super.drawChild(canvas, child, drawingTime);
        }
        float edge = m_content.getTranslationX();
        canvas.save();
        if (edge >= 0) {
            canvas.clipRect(0, 0, edge, getHeight());
        } else {
            canvas.clipRect(getWidth() + edge, 0, getWidth(), getHeight());
        }
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restore();
        return more;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float edge = m_content.getTranslationX();
        if (m_shadow != null && m_shadowWidth > 0 && edge != 0) {
            int x = Math.round(edge > 0 ? edge : getWidth() + edge);
            if (edge > 0) {
                m_shadow.setBounds(x - m_shadowWidth, 0, x, getHeight());
            } else {
                m_shadow.setBounds(x, 0, x + m_shadowWidth, getHeight());
            }
            m_shadow.draw(canvas);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return fullScreenDrag(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return fullScreenDrag(ev) || super.onTouchEvent(ev);
    }

    // Full-screen touch mode: a sideways drag anywhere on the closed content opens the menu.
    private boolean fullScreenDrag(MotionEvent ev) {
        if (!m_slidingEnabled || m_touchModeAbove != TOUCHMODE_FULLSCREEN || isDrawerVisible(m_gravity)) {
            return false;
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            m_downX = ev.getX();
            m_downY = ev.getY();
            break;
        case MotionEvent.ACTION_MOVE:
            float dx = ev.getX() - m_downX;
            float dy = ev.getY() - m_downY;
            boolean towardsMenu = (m_gravity == Gravity.START) == (getLayoutDirection() == LAYOUT_DIRECTION_LTR) ? dx > 0 : dx < 0;
            if (towardsMenu && Math.abs(dx) > m_touchSlop && Math.abs(dx) > 2 * Math.abs(dy)) {
                showMenu(true);
                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }
}
