/*
 * Package-private contract for views that accept a parallax child view, Parameters and a scroll
 * callback.
 */
package com.tormedor.cheftap.widgets.parallaxlistview;

import android.view.View;

interface ParallaxView
{
    View setParallaxView(View view);


    void setParameters(Parameters parameterController);

    Parameters getParameters();


    void setScrollEvent(ParallaxScrollEvent event);
}
