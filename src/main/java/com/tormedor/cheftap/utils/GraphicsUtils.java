package com.tormedor.cheftap.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class GraphicsUtils {

    /**
     * @return dp density-independent pixels in pixels on this screen, rounded.
     */
    public static int dp2pixels(Context context, int dp) {
        return dp2pixels(context, (float) dp);
    }

    public static int dp2pixels(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * @return px pixels in density-independent pixels, rounded.
     */
    public static int convertPxToDp(Context context, int px) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * @return the height of the activity's display in pixels.
     */
    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }
}
