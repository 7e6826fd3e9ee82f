/*
 * Recolors the standard panels of an already built dialog so that they match the app's palette.
 * The work runs in a runnable posted 50 ms later on the calling thread's Handler, so the same
 * dialog is returned at once and is changed only when that runnable runs. Each panel is looked up
 * by its framework id name, and any panel that is not found at that moment is left unchanged.
 */
package com.tormedor.cheftap.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;

public class ThemeUtils {

    public static Dialog dialogCrowbar(final Context context, final Dialog alert) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // getIdentifier returns 0 when the platform has no id of that name, and the null
                // check below then skips that panel.
                int id = context.getResources().getIdentifier("topPanel", "id", "android");
                View v = alert.getWindow().findViewById(id);
                if(v!= null) {
                    v.setBackgroundColor(context.getResources().getColor(R.color.ct_v2_ab_green));
                }

                id = context.getResources().getIdentifier("customPanel", "id", "android");
                v = alert.getWindow().findViewById(id);
                if(v != null) {
                    v.setBackgroundColor(context.getResources().getColor(R.color.ct_v2_white_gray));
                }

                id = context.getResources().getIdentifier("contentPanel", "id", "android");
                v = alert.getWindow().findViewById(id);
                if(v != null) {
                    v.setBackgroundColor(context.getResources().getColor(R.color.ct_v2_white_gray));
                }

                id = context.getResources().getIdentifier("buttonPanel", "id", "android");
                v = alert.getWindow().findViewById(id);
                if(v != null) {
                    v.setBackgroundColor(context.getResources().getColor(R.color.ct_v2_white_gray));
                }

                id = context.getResources().getIdentifier("alertTitle", "id", "android");
                // The title view gets a text color rather than a background, using the same gray
                // as the body panels.
                TextView tv = (TextView) alert.getWindow().findViewById(id);
                if(tv != null) {
                    tv.setTextColor(context.getResources().getColor(R.color.ct_v2_white_gray));
                }

                // Hide the title divider line.
                id = context.getResources().getIdentifier("titleDivider", "id", "android");
                v= alert.getWindow().findViewById(id);
                if(v != null) {
                    v.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                }

            } // END: run()

        }, 50 );

        // The dialog comes back before the delayed recoloring has run.
        return alert;

    } // End: dialogCrowbar()
}
