// Stand-in for materialchips (com.pchmn.materialchips), which no registry serves: unit helper.
package com.pchmn.materialchips.util;

import android.content.res.Resources;

public class ViewUtil {
    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
