/*
 * Callback that receives the scroll progress, the maximum scroll and the view being scrolled.
 */
package com.tormedor.cheftap.widgets.parallaxlistview;

import android.view.View;

public interface ParallaxScrollEvent {

    void onScroll(double progress, double maxScroll, View view);
}
