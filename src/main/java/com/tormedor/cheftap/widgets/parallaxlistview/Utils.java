/*
 * Hands out unique view ids by delegating to the platform's View.generateViewId.
 */
package com.tormedor.cheftap.widgets.parallaxlistview;

import android.view.View;

import java.util.concurrent.atomic.AtomicInteger;

class Utils {
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    public static int generateId() {
        return View.generateViewId();
    }
}
