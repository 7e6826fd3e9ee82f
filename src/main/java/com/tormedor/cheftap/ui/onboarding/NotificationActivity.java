/*
 * Opened from a notification, this activity has no layout of its own. On its first creation, and
 * only when the intent marks it as coming from a notification, it cancels the message
 * notification. After a 300 ms delay it then shows a NotificationDialog filled from the intent's
 * title, message and update flag.
 */
package com.tormedor.cheftap.ui.onboarding;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.view.Window;

import com.tormedor.cheftap.constants.NotificationIds;
import com.tormedor.cheftap.ui.dialogs.NotificationDialog;

public class NotificationActivity extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // When the activity is recreated, savedInstanceState is non-null, so the notification is
        // not cancelled again and no second dialog is queued, since the fragment manager restores
        // the existing one.
        if (savedInstanceState == null && getIntent().getBooleanExtra("com.cheftap.is_notification", false)) {
            // Clear the notification that opened us
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Only the notification with the fixed MESSAGE id is cleared, not any others the app
            // has posted.
            mgr.cancel(NotificationIds.MESSAGE);

            // Now show the notification dialog
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    NotificationDialog dlg = new NotificationDialog();
                    Bundle args = new Bundle();
                    args.putString("com.cheftap.title", getIntent().getStringExtra("com.cheftap.title"));
                    args.putString("com.cheftap.message", getIntent().getStringExtra("com.cheftap.message"));
                    // When the extra is absent, the dialog receives false.
                    args.putBoolean("com.cheftap.is_update", getIntent().getBooleanExtra("com.cheftap.is_update", false));
                    dlg.setArguments(args);
                    // The dialog is added under this tag in the activity's support fragment
                    // manager.
                    dlg.show(getSupportFragmentManager(), "NotificationDialog");
                }
            }, 300);
        }
    }
}
