/*
 * Hosts the sync adapter that Android binds to and watches connectivity so that a running sync can
 * be stopped. onCreate builds the adapter and registers a connectivity receiver, onBind hands the
 * adapter's binder to the system, and onDestroy unregisters the receiver. When the network drops
 * while SyncAdapter reports a sync in progress, the receiver finds the current user's account and
 * cancels the sync through both ContentResolver and the adapter. It then posts an error
 * notification that opens MainActivity. Static helpers request a sync for the current account when
 * online, look that account up, and report minutes since the last recorded sync.
 */
package com.tormedor.cheftap.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.constants.NotificationIds;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.utils.DBTime;

import java.util.Objects;

/**
 * Service that hosts the SyncAdapter and cancels running syncs when connectivity is lost.
 */
public class SyncService extends Service
{
    /**
     * Static lock guarding the check-and-create of the adapter in onCreate.
     */
    private static final Object     m_lock = new Object();
    private SyncAdapter             m_adapter = null;
    private NetworkManager          m_networkManager = null;

    private static final String     LOG_TAG = "SyncService";
    // Notification channel ID for API 26+
    static final String             CHANNEL_ID = "sync_notification_channel";
    private static final int        NOTIFICATION_ID = 1;

    /*
     *  Callbacks
     */
    @Override
    public void onCreate()
    {
        synchronized (m_lock)
        {
            // The adapter must exist before onBind, which dereferences it without a null check.
            if (m_adapter == null)
                m_adapter = new SyncAdapter(getApplicationContext(), true, this);
        }

        m_networkManager = new NetworkManager(this);
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the service.
        this.registerReceiver(m_networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void makeForeground()
    {
        // Notification channels exist only from API 26 (O). There the channel must be created
        // before any notification can be posted on it, including the network error notification
        // that reuses CHANNEL_ID. Creating an existing channel again is allowed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            CharSequence name = getString(R.string.sync_notification_title);
            String description = getString(R.string.sync_notification_description);
            int importance = NotificationManager.IMPORTANCE_LOW;

            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            mChannel.setDescription(description);

            NotificationManager notificationManager = Objects.requireNonNull((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE));
            notificationManager.createNotificationChannel(mChannel);
        }

        // Tapping the notification opens the main activity.
        final Intent cancelActivity = new Intent(SyncService.this, MainActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents from API 31 on.
        PendingIntent pCancelIntent = PendingIntent.getActivity(SyncService.this, 0, cancelActivity, PendingIntent.FLAG_IMMUTABLE);

        // On API 26+ the channel's low importance governs, and the builder's priority applies only
        // on older versions.
        Notification notification = new NotificationCompat.Builder(SyncService.this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_action_sync)
            .setContentTitle(getText(R.string.sync_notification_title))
            .setContentText(getText(R.string.sync_notification_text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pCancelIntent)
            .build();

        // Run the service in the foreground
        startForeground(NOTIFICATION_ID, notification);
    }

    @Override
    public void onDestroy()
    {
        // Passing true also removes the foreground notification that makeForeground posted.
        stopForeground(true);
        m_adapter = null;

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Catching it here means super.onDestroy still runs.
        try {
            unregisterReceiver(m_networkReceiver);
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Unable to unregister receivers", e);
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Android calls onCreate before onBind, so m_adapter has already been built here.
        return m_adapter.getSyncAdapterBinder();
    }

    /*
     * METHODS
     */
    final BroadcastReceiver m_networkReceiver = new BroadcastReceiver()
    {
        // Connectivity lost while syncing: cancel the sync and notify the user
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The broadcast fires on any connectivity change, so only a loss during an active sync
            // leads to action.
            boolean connected = m_networkManager.isConnected();

            if (!connected && SyncAdapter.isSyncing())
            {
                AccountManager accountManager =
                    AccountManager.get(SyncService.this);
                Account[] accounts = accountManager.getAccountsByType(
                    "com.tormedor.cheftap.acct_type");
                String currentUser = ChefTapDBAdapter.getCurrentUsername(SyncService.this);
                Account account = null;

                // Uses the same matching as getCurrentAccount. An empty username matches nothing,
                // and names compare case-insensitively, so account "UserA" matches user "usera".
                // If several accounts match, the last one wins.
                if ((accounts.length > 0) && (currentUser.length() != 0))
                {
                    for (Account a : accounts)
                    {
                        if (a.name.toLowerCase().equals(currentUser.toLowerCase()))
                            account = a;
                    }
                }

                if (account != null)
                {
                    SplashActivity.sendStatus(SyncService.this, "Cancelling sync. Lost WiFi connectivity");
                    // Cancels through the framework and through SyncAdapter's own static
                    // cancelSync, then tells the user.
                    ContentResolver.cancelSync(account, "com.tormedor.cheftap");
                    SyncAdapter.cancelSync();

                    // Notify the user
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    Intent i = new Intent(SyncService.this, MainActivity.class);
                    // MainActivity receives the error text as an extra, tagged with this action.
                    i.putExtra("com.cheftap.network_error", SyncService.this.getString(R.string.alert_network_error_sync_body));
                    i.setAction("com.cheftap.network_error_action");

                    // Uses NETWORK_ERROR_SYNC as the request code and again as the notification ID
                    // below. A repeated loss therefore replaces the earlier notification instead
                    // of stacking a new one.
                    PendingIntent pIntent = PendingIntent.getActivity(SyncService.this, NotificationIds.NETWORK_ERROR_SYNC, i, PendingIntent.FLAG_IMMUTABLE);

                    Notification n = new NotificationCompat.Builder(SyncService.this, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notify_err)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(SyncService.this.getString(R.string.notification_network_error_sync_title))
                        .setContentText(SyncService.this.getString(R.string.notification_network_error_sync_body))
                        .setContentIntent(pIntent).build();

                    Objects.requireNonNull(notificationManager).notify(NotificationIds.NETWORK_ERROR_SYNC, n);
                }
            }
        }
    };

    /*
        BOUND STATIC METHODS
     */

    /**
     * Requests a sync for the current account, if the network is connected.
     */
    public static void startSync(Context context, boolean manual, boolean expedited, boolean silent, boolean periodic)
    {
        NetworkManager nm = new NetworkManager(context);

        // Returns without requesting anything while offline.
        if (!nm.isConnected())
            return;

        Account acct = getCurrentAccount(context);

        // No request is made when no account matches the current user.
        if (acct != null)
        {
            // The silent flag is set on SyncAdapter before the request is queued, and it is also
            // carried in the extras bundle.
            SyncAdapter.setSilent(silent);

            Bundle settingsBundle = new Bundle();
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, manual);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, expedited);
            settingsBundle.putBoolean("com.cheftap.sync_silent", silent);
            settingsBundle.putBoolean("com.cheftap.sync_periodic", periodic);

            ContentResolver.requestSync(acct, "com.tormedor.cheftap", settingsBundle);
        }
    }

    public static void scheduleSync(Context context)
    {
        // Periodic sync is not scheduled.
    }

    public static Account getCurrentAccount(Context context)
    {
        // Only ChefTap accounts matching the current user are considered
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.tormedor.cheftap.acct_type");
        String currentUser = ChefTapDBAdapter.getCurrentUsername(context);
        Account account = null;

        // Returns null when there are no accounts of this type, when the username is empty, or
        // when no name matches.
        if ((accounts.length > 0) && (currentUser.length() != 0))
        {
            for (Account a : accounts)
            {
                if (a.name.toLowerCase().equals(currentUser.toLowerCase()))
                    account = a;
            }
        }

        return account;
    }

    public static double minutesSinceSync(Context c)
    {
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(c, false);
        // Defaults to 0 when no sync has been recorded, so the span is then measured from
        // DBTime(0).
        long lastSync = prefs.getLong(Preferences.LAST_SYNC, 0);

        DBTime lastSyncTime;
        DBTime currentTime;

        lastSyncTime = new DBTime(lastSync);
        currentTime = new DBTime();

        // The span from the last sync to now, in minutes, as computed by DBTime.getSpanMinutes.
        return currentTime.getSpanMinutes(lastSyncTime);
    }
}
