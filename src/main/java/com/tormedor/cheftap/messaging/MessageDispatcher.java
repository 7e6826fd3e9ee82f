/*
 * Turns an incoming cloud message into an app action. The Intent's String extras are copied into a
 * map, and its "type" value picks one handler. The handlers queue a recipe URL for import, post a
 * notification, start a sync, refresh server configuration or check a recipe's photos. Database
 * and network work for photos and configuration goes to AsyncTasks, and import hands off to a
 * service, while notifications and the import checks run on the caller's thread. The only shared
 * state is the stored context.
 */
package com.tormedor.cheftap.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.core.content.ContextCompat;
import android.widget.Toast;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.NotificationIds;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.importer.services.BackupRestoreService;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.sync.SyncService;
import com.tormedor.cheftap.ui.onboarding.NotificationActivity;
import com.tormedor.cheftap.utils.DBTime;

import java.util.HashMap;

public class MessageDispatcher {
    private final static String LOG_TAG = "MessageDispatcher";
    private Context m_context = null;

    MessageDispatcher(final Context context) {
        m_context = context;
    }

    /**
     * Only String extras are copied; values of any other type are dropped, so a handler reading
     * that key sees null.
     */
    public void dispatchMessage(final Intent intent) {
        Bundle bundle = intent.getExtras();
        HashMap<String, String> values = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                values.put(key, (String)value);
            }
        }
        dispatchMessage(values);
    }

    private void dispatchMessage(final HashMap<String, String> values) {
        // A message without a type is logged and ignored; a type not matched by the switch below
        // also does nothing.
        if (values.get("type") == null) {
            Log.w(LOG_TAG, "dispatchMessage called without a type!");
            return;
        }
        Log.i(LOG_TAG, "Cloud message: " + values.get("type"));

        // Route the message by its type.
        switch (values.get("type")) {
            case "import":
                importRecipe(values);
                break;

            case "notification":
                sendNotification(values);
                break;

            case "sync":
                scheduleSync();
                break;

            case "config_change":
                configChange();
                break;

            case "upload_photos":
                uploadPhotos(values);
                break;
        }
    }

    private void uploadPhotos(HashMap<String, String> values) {
        final String recipeId = values.get("recipe_id");
        // Does nothing without recipe_id; otherwise the lookup and server call run on the serial
        // executor, so queued photo checks run one at a time in order.
        if (recipeId == null) {
            return;
        }
        (new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Recipe recipe = ChefTapDBAdapter.getInstance(m_context).getRecipeNoItems(recipeId, false);
                if (recipe != null) {
                    UserInfo info = ChefTapDBAdapter.getInstance(m_context).getCurrentUser();
                    String username = "";
                    String password = "";
                    // With no current user the server call goes out with an empty username and
                    // password.
                    if (info != null) {
                        info.retrieveAccount(m_context);
                        username = info.username;
                        password = info.password;
                    }
                    Server server = new Server(m_context, username, password);
                    server.verifyRecipePhotos(recipe, 0);
                    return null;
                }
                return null;
            }
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, (Void)null);
    }

    private void importRecipe(final HashMap<String, String> values) {
        try {
            // Imports are refused while a backup or restore is active, with a toast saying why.
            if (BackupRestoreService.isActive()) {
                Toast.makeText(m_context, R.string.toast_no_import_during_backup, Toast.LENGTH_LONG).show();
                return;
            }

            // If the user has no import rights, tell them.
            ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
            // When the user cannot import, the message is dropped. With a user, a toast appears
            // only once the recipe count has reached maxFree, for example maxFree 25 and 25
            // recipes. Without a user, the need-free-account toast is shown.
            if (!dbAdapter.currentUserCanImport()) {
                UserInfo user = dbAdapter.getCurrentUser();
                if (user != null) {
                    int myRecipeCount = dbAdapter.getRecipeCount();
                    if (user.serverInfo.maxFree <= myRecipeCount) {
                        Toast.makeText(m_context, R.string.toast_need_pro_account, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(m_context, R.string.toast_need_free_account, Toast.LENGTH_LONG).show();
                }
                return;
            }

            Log.i(LOG_TAG, "Cloud importing: " + values.get("url"));

            // Add the recipe to the import queue and launch the importer service.
            ChefTapDBAdapter.getInstance(m_context).saveURLQueueItem(
                    new URLQueueItem(values.get("url"), null, true, false, 0));
            // The queue item is saved before the service starts, so it is already in the queue
            // when the service runs.
            Toast.makeText(m_context, R.string.toast_importing_recipe, Toast.LENGTH_LONG).show();
            // ContextCompat calls startForegroundService on Android O and later and startService
            // on older releases.
            ContextCompat.startForegroundService(m_context, new Intent("com.tormedor.cheftap.startImport", null, m_context.getApplicationContext(), ImportService.class));
        }
        catch (Throwable th) {
            // Any failure while checking or queueing is logged, and the message is dropped.
            Log.e(LOG_TAG, "Unable to clip recipe", th);
        }
    }

    private void configChange() {
        // Hands the context to ServerInfoTask on the thread pool; nothing here waits for or uses
        // its result.
        new ServerInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_context);
    }

    private void sendNotification(final HashMap<String, String> values) {
        NotificationManager mgr = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notifyIntent = new Intent(m_context, NotificationActivity.class);
        String title = values.get("title");
        notifyIntent.putExtra("com.cheftap.is_notification", true);
        notifyIntent.putExtra("com.cheftap.title", title);
        notifyIntent.putExtra("com.cheftap.message", values.get("message"));
        notifyIntent.putExtra("com.cheftap.is_update", "true".equals(values.get("is_update")));
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each new message
        // replaces the extras left by the previous one.
        PendingIntent notifyPendingIntent = PendingIntent.getActivity(m_context, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the notification.
        Notification.Builder builder = new Notification.Builder(m_context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(title)
                .setContentText("");
        // From Android O a notification needs a channel; creating "cloud_messages" again when it
        // already exists does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("cloud_messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT);
            mgr.createNotificationChannel(channel);
            builder.setChannelId("cloud_messages");
        }
        builder.setContentIntent(notifyPendingIntent);
        // Every message uses the same NotificationIds.MESSAGE id, so a new one replaces the shown
        // notification instead of stacking.
        mgr.notify(NotificationIds.MESSAGE, builder.getNotification());
    }

    // Schedule a sync 3 seconds from now.
    private void scheduleSync() {
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(m_context, true);
        long modTimeMillis = prefs.getLong(Preferences.LAST_SYNC, 0);
        DBTime modTime = new DBTime(modTimeMillis);
        // Skips when the last sync is 5 minutes old or less. A sync 3 minutes ago gives a span of
        // 3 and returns; one 10 minutes ago goes on to sync.
        if (modTime.getSpanMinutes(new DBTime()) <= 5) {
            return;
        }

        // Off the main thread the caller itself waits the 3 seconds; on the main thread a Handler
        // posts the call, so the UI thread is not blocked.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            // Wait a few seconds before syncing.
            try {
                // An interrupt cuts the wait short, and the sync then starts at once.
                Thread.sleep(3000);
            }
            catch (InterruptedException ex) { }
            startSync();
        }
        else {
            // new Handler() binds to the current thread's looper, which this branch has shown is
            // the main one.
            new Handler().postDelayed(() -> MessageDispatcher.this.startSync(), 3000);
        }
    }

    private void startSync() {
        SyncService.startSync(m_context, true, true, false, false);
    }
}
