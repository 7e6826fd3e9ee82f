/*
 * A dialog-style activity without a title bar that shows the import_fail_more_info layout. Both of
 * its buttons only close it. About 100 ms after creation it looks up the title view and title
 * divider by resource name and recolors them when they are present in the window.
 */
package com.tormedor.cheftap.holo;

import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;

public class MoreInfoActivity extends AppCompatActivity {
    private static final String LOG_TAG = "MoreInfoActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before any content is added, so this
        // call comes first.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_fail_more_info);

        Button closeButton = (Button) findViewById(R.id.button_close);
        closeButton.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });
        // The help button does the same as close and simply finishes the activity.
        Button helpButton = (Button) findViewById(R.id.button_help);
        helpButton.setOnClickListener(
                new Button.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                });

        // Try to set the color override prettily.
        final Handler handler = new Handler();
        // The ids are resolved by name within the beta package; getIdentifier returns 0 when a
        // name is not found, and in that case the null checks below skip the recoloring.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
               int resId = getResources().getIdentifier("title", "id", "com.tormedor.cheftap.beta");
               TextView title = (TextView) MoreInfoActivity.this.getWindow().findViewById(resId);
               if (title != null) {
                   title.setBackgroundColor(MoreInfoActivity.this.getResources().getColor(R.color.ct_v2_ab_green));
                   title.setTextColor(MoreInfoActivity.this.getResources().getColor(R.color.ct_v2_white_gray));
               }
                int dividerId = getResources().getIdentifier("titleDivider", "id", "com.tormedor.cheftap.beta");
                View titleDivider = MoreInfoActivity.this.getWindow().findViewById(dividerId);
                if (titleDivider != null) {
                    // A transparent background hides the divider line under the title.
                    titleDivider.setBackgroundColor(MoreInfoActivity.this.getResources().getColor(android.R.color.transparent));
                }
            }
        }, 100);
    }

    /**
     * Only delegates to the superclass and adds no behavior of its own.
     */
    @Override
    protected  void onResume() {
        super.onResume();
    } // onResume

}
