package com.tormedor.cheftap.widgets.parallaxlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose header (the parallax view) scrolls off more slowly than the list under it.
 * setParallaxView wraps the view in a frame (a RelativeLayout, as the callers give the view
 * RelativeLayout params) that clips it; the adapter shows that frame as its
 * first item.
 */
public class ParallaxListView extends RecyclerView implements ParallaxView
{
    private Parameters m_parameters = new Parameters();
    private ParallaxScrollEvent m_scrollEvent;
    private View m_parallaxView;
    private RelativeLayout m_frame;

    public ParallaxListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        addOnScrollListener(new OnScrollListener()
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                applyParallax();
            }
        });
    }

    /**
     * @return the frame around the view: the header to give the adapter
     */
    @Override
    public View setParallaxView(View view)
    {
        if (view.getParent() instanceof ViewGroup)
        {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        m_parallaxView = view;
        m_frame = new RelativeLayout(getContext());
        m_frame.setId(Utils.generateId());
        m_frame.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        m_frame.addView(view);
        return m_frame;
    }

    /**
     * @return the view given to setParallaxView, or null before it is called
     */
    public View getParallaxView()
    {
        return m_parallaxView;
    }

    @Override
    public void setParameters(Parameters parameterController)
    {
        m_parameters = parameterController;
    }

    @Override
    public Parameters getParameters()
    {
        return m_parameters;
    }

    @Override
    public void setScrollEvent(ParallaxScrollEvent event)
    {
        m_scrollEvent = event;
    }

    /* While the header is in the list, its view moves down by part of what the frame scrolled up. */
    private void applyParallax()
    {
        if (m_frame == null || m_frame.getParent() != this)
        {
            return;
        }
        float scrolled = Math.max(0, -m_frame.getTop());
        m_parallaxView.setTranslationY(scrolled * m_parameters.getScrollMultiplier());
        if (m_scrollEvent != null)
        {
            double maxScroll = m_frame.getHeight();
            m_scrollEvent.onScroll(maxScroll > 0 ? Math.min(1, scrolled / maxScroll) : 0, maxScroll, m_parallaxView);
        }
    }
}
