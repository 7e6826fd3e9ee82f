package com.tormedor.cheftap.widgets.parallaxlistview;

/**
 * How a ParallaxView moves its parallax view: by scrollMultiplier times the list's scroll, so the
 * view moves at half the list's speed.
 */
public class Parameters
{
    private final float m_scrollMultiplier = 0.5f;

    public float getScrollMultiplier()
    {
        return m_scrollMultiplier;
    }
}
