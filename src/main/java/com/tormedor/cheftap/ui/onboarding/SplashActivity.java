/*
 * Runs app startup as a chain of stages (a backup or restore service, an inventory stage, a
 * background recipe database load, then an account sync) and finally opens the main screen.
 * doTheNextThing checks the stage flags in a fixed order and starts the first one that is
 * unfinished. Most stages report back through one shared syncFinished broadcast, whose receiver
 * marks the first pending flag and calls doTheNextThing again. The flags are saved to the instance
 * state bundle, so a recreated activity resumes at the same stage. Sync errors only build a
 * dialog, which is shown after the stages end, before finishUp picks the beta-end screen, an
 * account-locked dialog or the main screen.
 */
package com.tormedor.cheftap.ui.onboarding;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebViewDatabase;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.authenticator.SigninActivity;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.NetworkManagerCallback;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.IntentExtras;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.http.WebViewContext;
import com.tormedor.cheftap.importer.ProductImporter;
import com.tormedor.cheftap.importer.services.BackupRestoreService;
import com.tormedor.cheftap.importer.services.RecipeUpgradeService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.sync.SyncAdapter;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.ui.recipelist.RecipeListFragment;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.managers.PermissionManager;

import java.io.File;

import org.xmlrpc.android.XMLRPCException;

/**
 * Startup activity. Runs the backup, DB load and sync steps in order, then launches
 * MainActivity.
 */
public class SplashActivity extends AppCompatActivity implements NetworkManagerCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    private static final String LOG_TAG = "SplashActivity";

    /**
     * Static, so an account found once is reused by later SplashActivity instances in the same
     * process while it matches the current username; otherwise the account search below runs.
     */
    private static Account   m_curAccount   = null;

    /**
     * Shows the status text sent by sendStatus broadcasts; the status receiver looks it up again
     * if it is still null.
     */
    private       TextView   m_message;

    private       boolean    m_backupFinished     = false;    // Only do one successful backup per launch
    /**
     * Set by the syncFinished receiver, by the 60 second fallback in startDBTask, or directly when
     * the recipes are already loaded; cleared again after a sync request so the load reruns.
     */
    private       boolean    m_dbFinished         = false;
    private       boolean    m_syncFinished       = false;
    /**
     * Starts true, so doTheNextThing skips the inventory stage; when false, that stage only flips
     * it to true and moves on.
     */
    private       boolean    m_inventoryFinished  = true;
    /**
     * -1 means no backup has been started; otherwise it holds the start time in milliseconds, used
     * as the work item id given to BackupRestoreService and later polled with isWorkItemFinished.
     */
    private       long      m_backupWorkItem     = -1;
    /**
     * Read from the launch intent or saved state and forced true by m_runRestore. It makes
     * startDBTask rerun the load, and it lets a Wi-Fi-only setting open the Wi-Fi settings dialog
     * instead of skipping the sync.
     */
    private       boolean    m_manualSync         = false;
    /**
     * Passed to the backup service, and also forces the database task to run.
     */
    private       boolean    m_runRestore         = false;
    private       boolean    m_forceBackup        = false;
    /**
     * The time-skew check in the sync stage runs only when this is above 1, so the initial -1
     * means no server time is known.
     */
    private       long       m_serverTime         = -1;

    /**
     * Built only by m_syncErrorReceiver for the suspended and unactivated error types;
     * doTheNextThing shows it once every stage is done, in place of calling finishUp directly.
     */
    private AlertDialog      m_syncError          = null;

    private NetworkManager   m_networkManager     = null;

    /**
     * Set by any status broadcast. The 60 second fallback in startDBTask acts only while it is
     * still false, and it is reset before each sync request.
     */
    private boolean          m_messageReceived    = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Make this into a full activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // The support action bar is hidden on its own; it is null when the theme provides none.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        setContentView(R.layout.splash);

        // Built with this activity, which implements NetworkManagerCallback through cancel and
        // retryConnection below.
        m_networkManager = new NetworkManager(this);
        m_message        = (TextView) findViewById(R.id.message);

        try {
            // Failure here is logged and swallowed so that startup still proceeds.
            WebViewDatabase.getInstance(new WebViewContext(this, "ChefTapApp"));
        }
        catch (Throwable tr) {
            Log.e(LOG_TAG, "Unable to set the WebViewContext", tr);
        }

        // The receivers are registered before the first stage starts, so a broadcast sent by that
        // stage cannot arrive unheard.
        registerAppReceiver(m_statusReceiver,       new IntentFilter("com.tormedor.cheftap.syncProgress"));
        registerAppReceiver(m_syncFinishedReceiver, new IntentFilter("com.tormedor.cheftap.syncFinished"));
        registerAppReceiver(m_syncErrorReceiver,    new IntentFilter("com.tormedor.cheftap.syncError"));

        // The flags must be restored before doTheNextThing reads them, or a recreated activity
        // would start the backup over.
        init(savedInstanceState);

        doTheNextThing();
    }

    /**
     * Registers a receiver for the app's own broadcasts, not exported from API 33 on (the flag
     * form of ContextCompat.registerReceiver needs a newer androidx core than the build links).
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The not-exported flag keeps other apps from delivering these actions to the
            // receivers; it is only available from API 33.
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Try to set the background blur. If we have to wait for the layout to be ready, post
     * this task to the event queue and try again.
     */
    private void setBackground() {
        // The first child of the content frame is the root of the splash layout.
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);

        ViewGroup root = (ViewGroup) content.getChildAt(0);

        // No child means no layout yet. A width or height below 1 means the view is not measured
        // yet, so the method posts itself to the view's queue and retries on each pass until the
        // root has a size.
        if (root == null) {
            return;
        }
        else if (root.getHeight() < 1 || root.getWidth() < 1) {
            // Not ready, schedule for later
            root.post(this::setBackground);
        }
        else {
            try  {
                // The blur is cosmetic only, so any failure leaves the plain background in place.
                Photo.setBlurredBackground(this, null, root);
            }
            catch (Throwable tr) {
                // Safe to ignore
            }
        }
    }

    private void init(Bundle savedInstanceState) {
        Log.i(LOG_TAG, "Init...");

        // Saved state takes priority over the intent, so stages already finished before recreation
        // are not run again.
        if (savedInstanceState != null) {
            m_backupFinished    = savedInstanceState.getBoolean("com.cheftap.backup_finished");
            m_backupWorkItem    = savedInstanceState.getLong   ("com.cheftap.backup_workitem");
            m_dbFinished        = savedInstanceState.getBoolean("com.cheftap.db_finished");
            m_syncFinished      = savedInstanceState.getBoolean("com.cheftap.sync_finished");
            m_manualSync        = savedInstanceState.getBoolean("com.cheftap.manual_sync");
            m_runRestore        = savedInstanceState.getBoolean("com.cheftap.run_restore");
            m_forceBackup       = savedInstanceState.getBoolean("com.cheftap.force_backup");
        }
        else {
            // A fresh launch reads only the three option extras; all stage flags keep their
            // defaults.
            Intent intent = getIntent();
            m_manualSync  = intent.getBooleanExtra("com.cheftap.manual_sync", false);
            m_runRestore  = intent.getBooleanExtra("com.cheftap.run_restore", false);
            m_forceBackup = intent.getBooleanExtra("com.cheftap.force_backup", false);
        }

        // With manual sync set, startDBTask always reruns the load and the Wi-Fi settings dialog
        // can appear.
        if (m_runRestore) {
            // Always sync to get the current data
            m_manualSync = true;
        }
    }

    /**
     * Handle the next step in the login process. The steps are:
     *  1. Push off a backup if necessary (or check on the progress of the last backup
     *  2. Make a decision as to whether an inventory check should be done.
     *  3. Launch the DB setup Async Task
     *  4. Pass the work to the Async Task
     *  5. Launch a sync
     *  6. Pass the work to the sync. The sync may show dialogs.
     *  7. Call this method from BroadcastReceivers to go to the next step.
     */
    private void doTheNextThing() {
        // Backup stage. It ends when a syncFinished broadcast arrives, or when a later call finds
        // the work item finished.
        if (!m_backupFinished) {
            Log.i(LOG_TAG, "Do a backup if necessary");

            // First call: the current time becomes the work item id. The method then returns and
            // waits for the service's broadcast.
            if (m_backupWorkItem == -1) {
                Log.i(LOG_TAG, "No currently running backup");
                m_backupWorkItem = System.currentTimeMillis();

                Intent backupIntent = new Intent(this, BackupRestoreService.class);

                backupIntent.putExtra("com.cheftap.force_backup",   m_forceBackup);
                backupIntent.putExtra("com.cheftap.run_restore",    m_runRestore);
                backupIntent.putExtra("com.cheftap.backup_workitem", m_backupWorkItem);

                this.startService(backupIntent);
            }
            else if (BackupRestoreService.isWorkItemFinished(m_backupWorkItem)) {
                Log.i(LOG_TAG, "Backup work item finished. " + m_backupWorkItem);
                m_backupFinished = true;
                doTheNextThing();
            }
        }
        else if (! m_inventoryFinished) {
            Log.i(LOG_TAG, "Inventory check");
            m_inventoryFinished = true;
            doTheNextThing();
        }
        else if (! m_dbFinished) {
            Log.i(LOG_TAG, "Starting DB task");
            startDBTask();
        }
        else if (! m_syncFinished) {
            Log.i(LOG_TAG, "Starting sync");

            boolean continueSync = true;

            // Does the device's date look right?
            if (m_serverTime > 1) {
                DBTime serverTime = new DBTime(m_serverTime);
                DBTime deviceTime = new DBTime();

                // When getSpanHours reports more than 25 hours between the two clocks (for example
                // 26), the sync is skipped. The OK button then marks the stage done and continues.
                if (serverTime.getSpanHours(deviceTime) > 25) {
                    continueSync = false;

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle(R.string.time_skew_warning_title);
                    builder.setMessage(String.format(getString(R.string.time_skew_warning_body),
                                                     serverTime.getUserTime(),
                                                     deviceTime.getUserTime()) + getString(R.string.time_skew_warning_no_sync));
                    builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
                        m_syncFinished = true;
                        doTheNextThing();
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    Log.i(LOG_TAG, "The device time is wrong! Server: " + serverTime.getUserTime()
                                      + " Device time: " + deviceTime.getUserTime());
                }
            }

            if (continueSync) {
                // Online path: find the sync account for the current username, reusing the cached
                // static account when the names match ignoring case.
                if (m_networkManager.isConnected()) {
                    AccountManager am = AccountManager.get(this);

                    String current = ChefTapDBAdapter.getCurrentUsername(this);

                    if (m_curAccount == null || ! m_curAccount.name.equalsIgnoreCase(current)) {
                        m_curAccount = null;
                        Account[] accounts = am.getAccountsByType("com.tormedor.cheftap.acct_type");

                        // With an empty username or no accounts of this type, the search is
                        // skipped and m_curAccount stays null, so no sync is requested.
                        if (accounts != null && accounts.length > 0 && current.length() != 0) {
                            // NOTE: This search should be case insensitive! Important!
                            for (Account account : accounts) {
                                // Both names are lower-cased before comparing. If several accounts
                                // match, the last one wins.
                                if (account.name.toLowerCase().equals(current.toLowerCase())) {
                                    // FIXME: GET RID OF ACCOUNT MANAGER!
                                    m_curAccount = account;
                                }
                            } // Search all accounts
                        }
                    }

                    if (m_curAccount != null) {
                        // Sync the database - For first time login, wait until after the recipes
                        // are loaded (above) for being less awkward when the user launches a recipe
                        m_messageReceived = false;
                        // The keys "force" and "expedited" are the sync framework's manual and
                        // expedited extras, asking for an immediate run.
                        Bundle extras = new Bundle();
                        extras.putBoolean("force", true);
                        extras.putBoolean("expedited", true);

                        // Request a sync.
                        ContentResolver.requestSync(m_curAccount, "com.tormedor.cheftap", extras);
                        // Together with m_syncFinished below, this sends the next doTheNextThing
                        // call back to the DB stage instead of finishing. startDBTask then runs
                        // again, and a later syncFinished broadcast marks the DB stage done.
                        m_dbFinished = false;   // Trigger the DB reload once the sync finishes
                    }

                    // The sync itself runs in the background, so the stage counts as done once it
                    // is requested or skipped.
                    m_syncFinished = true;
                    doTheNextThing();
                }
                else if (m_networkManager.useWifiOnly() && ! m_networkManager.isWiFiOnlyDevice()) {
                    if (m_manualSync) {
                        m_networkManager.displayWIfiSettingDialog(this);
                        // doTheNextThing called when the callback fires
                    }
                    else {
                        m_syncFinished = true;
                        doTheNextThing();
                    }
                }
                else {
                    m_syncFinished = true;
                    doTheNextThing();
                }
            } // Continue sync
        } // sync
        else if (m_syncError != null) {
            try {
                // The dialog's buttons, or cancelling it, call finishUp
                m_syncError.setOnCancelListener(dialog -> finishUp());
                m_syncError.show();
            }
            catch (Throwable tr) {
                Log.e(LOG_TAG, "Unable to display sync error.", tr);
                // If the dialog cannot be shown, startup still completes.
                finishUp();
            }
        }
        else {
            finishUp();
        }
    } // doTheNextThing()

    private void finishUp() {
        Log.i(LOG_TAG, "Finishing startup");

        // The beta-end screen takes precedence over both the locked-account check and the main
        // screen.
        if (BetaEndActivity.updateWarning() || BetaEndActivity.updateAvailable(this) || BetaEndActivity.isBetaOver()) {
            startActivity(new Intent(this, BetaEndActivity.class));
            finish();
        }
        else {
            UserInfo userInfo = ChefTapDBAdapter.getInstance(this).getCurrentUser();

            // A locked account never reaches MainActivity; each button of this non-cancelable
            // dialog ends with finish.
            if (userInfo != null && userInfo.accountLocked) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.account_locked_dialog_title);
                builder.setMessage(R.string.account_locked_dialog_body);
                builder.setPositiveButton("Contact Support", (dialog, which) -> {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                    emailIntent.setType("text/rfc1521");

                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,   new String[] {"support@appsupport.example"});
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.account_locked_email_subject, userInfo.username));
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,    getString(R.string.account_locked_email_body));

                    startActivity(emailIntent);
                    finish();
                });
                builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> finish());
                // Back and outside taps cannot dismiss it, so one of the two buttons must be
                // pressed.
                builder.setCancelable(false);

                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else {
                // Normal exit: open the recipe list and then remove the splash from the back
                // stack.
                startActivity(new Intent(this, MainActivity.class));

                // Lets any registered listener reload the recipe list that the DB stage may have
                // changed.
                sendBroadcast(new Intent("com.tormedor.cheftap.recipeListChanged"));

                finish();
            }
        }
    }

    private void startDBTask() {
        // The load runs when recipes are not yet in memory or when restore, forced backup or
        // manual sync was requested; otherwise the stage is marked done at once.
        if (! RecipeListFragment.recipesLoaded() || m_runRestore || m_forceBackup || m_manualSync) {
            // The thread pool executor keeps this task from queuing behind other AsyncTasks on the
            // serial executor. The activity is passed as the task's context.
            new StartDBTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);

            // Fallback: move on if no status message has arrived within a minute
            getWindow().getDecorView().postDelayed(() -> {
                // Any status broadcast before the delay ends disarms this fallback. The stage then
                // ends only through the syncFinished broadcast.
                if (! m_messageReceived) {
                    if (! m_dbFinished) {
                        m_dbFinished = true;
                        doTheNextThing();
                    }
                }
            }, 60000);
        }
        else {
            m_dbFinished = true;
            doTheNextThing();
        }
    }

    /**
     * Clears temp files, runs the product importer, loads the recipe adapter and starts the
     * upgrade service, all off the main thread. Failures are caught so onPostExecute still sends
     * the completion broadcast.
     */
    private class StartDBTask extends AsyncTask<Context, Void, Void> {
        @Override
        protected Void doInBackground(Context... contexts) {
            try {
                // Cached files are only deleted while SyncAdapter reports no sync in progress.
                if (!SyncAdapter.isSyncing()) {
                    sendStatus(contexts[0], "Clearing cached files...");
                    Photo.deleteTempFiles(contexts[0]);
                }

                // Run the product importer
                new ProductImporter(contexts[0]);

                // Load the recipe list
                sendStatus(contexts[0], "Loading recipes...");
                // Loads the recipe list into the fragment's shared adapter, which recipesLoaded
                // later reports on.
                RecipeListFragment.setAdapter(contexts[0]);

                // Send an intent to start the RecipeUpdate service
                Intent intent = new Intent(contexts[0], RecipeUpgradeService.class);
                contexts[0].startService(intent);
            }
            catch (Throwable tr) {
                Log.e(LOG_TAG, "Unable to load the DB", tr);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread. With the backup already finished and m_dbFinished false,
            // the receiver treats this broadcast as the end of the DB stage.
            Intent intent = new Intent("com.tormedor.cheftap.syncFinished");
            SplashActivity.this.sendBroadcast(intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Ignored until the db is stable
        if (m_dbFinished && m_syncFinished) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        // The pause flag is true only while the splash is in the foreground, and is released when
        // it leaves.
        RecipeUpgradeService.m_sPauseRecipeUpgrade = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        RecipeUpgradeService.m_sPauseRecipeUpgrade = true;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        try {
            // Each unregister has its own try block, because unregistering a receiver that is not
            // registered throws, and one failure must not skip the others.
            unregisterReceiver(m_statusReceiver);
        }
        catch (Throwable ignore) {

        }

        try {
            unregisterReceiver(m_syncFinishedReceiver);
        }
        catch (Throwable ignore) {

        }

        try {
            unregisterReceiver(m_syncErrorReceiver);
        }
        catch (Throwable ignore) {

        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The keys match those read in init. Saving the work item id lets a recreated activity
        // poll the same backup instead of starting a new one.
        outState.putBoolean("com.cheftap.backup_finished", m_backupFinished);
        outState.putLong   ("com.cheftap.backup_workitem", m_backupWorkItem);
        outState.putBoolean("com.cheftap.db_finished",     m_dbFinished);
        outState.putBoolean("com.cheftap.sync_finished",   m_syncFinished);
        outState.putBoolean("com.cheftap.manual_sync",     m_manualSync);
        outState.putBoolean("com.cheftap.run_restore",     m_runRestore);
        outState.putBoolean("com.cheftap.force_backup",    m_forceBackup);
        super.onSaveInstanceState(outState);
    }

    /**
     * Logs the process id, device info and version code, starts the background blur, then advances
     * the startup chain.
     */
    private void setupExternalDirectory() {
        Log.i(LOG_TAG, "Primary PID:" + android.os.Process.myPid());
        Log.i(LOG_TAG, ChefTapApp.getDeviceInfo(this));

        setBackground();

        try {
            Log.i(LOG_TAG, "SplashActivity/" + getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        }
        catch (Throwable t) {
            Log.w(LOG_TAG, t);
        }

        doTheNextThing();
    }

    final BroadcastReceiver m_statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Set even when the message is empty, which still disarms the DB fallback.
            m_messageReceived = true;

            String statusMessage = intent.getStringExtra("com.cheftap.message");

            if (statusMessage != null && statusMessage.length() > 0) {
                // The view is looked up again if onCreate's lookup returned null.
                if (m_message == null) {
                    m_message = (TextView) findViewById(R.id.message);
                }

                if (m_message != null) {
                    m_message.setText(statusMessage);
                }
            }
        }
    }; // m_statusReceiver

    /**
     * One action serves every stage, so the first stage still pending among backup, DB and sync,
     * in the order doTheNextThing runs them, is the one marked done. The same broadcast therefore
     * advances a different step depending on which flags are already set.
     */
    final BroadcastReceiver m_syncFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (! m_backupFinished) {
                // When the service asks to share the backup, the stage stays open. The share
                // dialog's No button, or the chooser's result, sends syncFinished again without
                // this extra, and that marks the backup done.
                boolean shareBackup = intent.getBooleanExtra("com.cheftap.share_backup", false);

                if (shareBackup) {
                    shareBackup(SplashActivity.this);
                }
                else {
                    m_backupFinished = true;
                    doTheNextThing();
                }
            }
            else if (m_dbFinished && ! m_syncFinished) {
                // A missing result extra counts as success; only an explicit false shows the
                // failure toast.
                boolean success = intent.getBooleanExtra("com.cheftap.sync_result", true);

                if (! success) {
                    Toast.makeText(SplashActivity.this, R.string.toast_sync_failed, Toast.LENGTH_LONG).show();   // Display "We tried to sync, it didn't work"
                }

                m_syncFinished = true;
                doTheNextThing();
            }
            else if (! m_dbFinished) {
                m_dbFinished = true;
                doTheNextThing();
            }
        }
    };

    /**
     * The user has canceled the progress dialoag – finish
     */
    @Override
    public void cancel() {
        // Called when the progress dialog is canceled; the sync stage is treated as done and
        // startup continues.
        m_syncFinished = true;
        doTheNextThing();
    }

    final BroadcastReceiver m_syncErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is only built here. doTheNextThing shows m_syncError once all steps are
            // done. Only the suspended and unactivated types store a dialog.
            int errorType = intent.getIntExtra("com.cheftap.sync_error_type", -1);

            AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);

            switch(errorType) {
                case IntentExtras.SYNC_ERROR_SUSPENDED: // UNAUTHORIZED
                    String message = intent.getStringExtra("com.cheftap.sync_error_message");

                    if (message == null || message.length() == 0) {
                        message = getString(R.string.sync_error_suspended_default_message);
                    }

                    builder.setTitle(R.string.sync_error_suspended_title);
                    builder.setMessage(String.format   (getString(R.string.sync_error_suspended_body), message));
                    builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
                        finishUp();
                    });
                    break;
                case IntentExtras.SYNC_ERROR_ACTIVATE: // UNACTIVATED
                    builder.setTitle(R.string.sync_error_activate_title);
                    builder.setMessage(R.string.sync_error_activate_body);
                    builder.setPositiveButton(R.string.button_text_resend_activation, (dialog, which) -> {
                        // Resend the activation
                        Server server = new Server(SplashActivity.this, "", "");

                        // The network call runs off the main thread, and startup continues at once
                        // without waiting for it.
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                            try {
                                server.resendActivation(ChefTapDBAdapter.getInstance(SplashActivity.this).getCurrentUser().username);
                            }
                            catch (XMLRPCException ex) {
                                Log.e(LOG_TAG, "Unable to resend activation link", ex);
                            }
                        });

                        finishUp();
                    });
                    builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> {
                        dialog.dismiss();
                        finishUp();
                    });
                    break;
                case IntentExtras.SYNC_ERROR_SIGNIN: // non-authenticated
                    // The result comes back through onActivityResult under SIGN_IN, which calls
                    // doTheNextThing again.
                    SigninActivity.showSignIn(SplashActivity.this, RequestCodes.SIGN_IN);
                    break;

                case IntentExtras.SYNC_ERROR_UPGRADE: // UNSUPPORTED -- Upgrade required
                    // Opens the notification screen flagged as an update. This receiver does not
                    // stop startup.
                    Intent notification = new Intent(SplashActivity.this, NotificationActivity.class);

                    String title = getString(R.string.sync_error_min_version_title);

                    notification.putExtra("com.cheftap.is_notification", true);
                    notification.putExtra("com.cheftap.title",           title);
                    notification.putExtra("com.cheftap.message",         getString(R.string.sync_error_min_version_body));
                    notification.putExtra("com.cheftap.is_update",       true);

                    startActivity(notification);

                    // finishUp runs once the remaining steps are done
                    break;
            }

            // Only these two types keep a dialog for doTheNextThing to show later.
            if (errorType == IntentExtras.SYNC_ERROR_ACTIVATE || errorType == IntentExtras.SYNC_ERROR_SUSPENDED) {
                m_syncError = builder.create();
            }
        }
    };

    /**
     * Retry the current step after a connection problem
     */
    @Override
    public void retryConnection() {
        // Reruns whichever stage is current, for example polling a backup that is still running.
        doTheNextThing();
    }

    /**
     * Send a status message to the user.
     *
     * @param status the message to show; ignored when null or empty
     */
    public static void sendStatus(Context context, String status) {
        // Null or empty text sends nothing; otherwise the text goes to this activity's status
        // receiver as a syncProgress broadcast.
        if (status != null && status.length() != 0) {
            Intent messageIntent = new Intent("com.tormedor.cheftap.syncProgress");
            messageIntent.putExtra("com.cheftap.message", status);
            context.sendBroadcast(messageIntent);
        }
    }

    /**
     * Static, so any AppCompatActivity can offer it. Both answers lead to a syncFinished
     * broadcast: directly for No, or through onActivityResult under SAVE_BACKUP for Yes.
     */
    public static void shareBackup(final AppCompatActivity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setTitle(R.string.share_backup_dialog_title);
        builder.setMessage(R.string.share_backup_dialog_body);
        builder.setPositiveButton(R.string.button_text_yes, (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_SEND);

            intent.setType("application/zip");

            // The backup zip sits in a backup folder under the internal directory, and its file
            // name starts with the current username.
            String path = PermissionManager.getInternalDirectory(activity)
                          + File.separator + "ChefTap"
                          + File.separator + "backup"
                          + File.separator + ChefTapDBAdapter.getCurrentUsername(activity) + "ChefTapBak.zip";

            // The authority must match a FileProvider declared for this package, or getUriForFile
            // throws. The content URI lets the chosen app read the private file.
            Uri uri = FileProvider.getUriForFile(activity, "com.tormedor.cheftap.beta.provider", new File(path));

            intent.putExtra(Intent.EXTRA_STREAM, uri);

            // The SAVE_BACKUP result code makes onActivityResult send syncFinished once the
            // chooser returns.
            activity.startActivityForResult(Intent.createChooser(intent, activity.getText(R.string.share_backup_file)), RequestCodes.SAVE_BACKUP);
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.button_text_no, (dialog, which) -> {
            dialog.dismiss();
            // Declining to share still completes the backup stage through the same broadcast.
            activity.sendBroadcast(new Intent("com.tormedor.cheftap.syncFinished"));
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RequestCodes.SAVE_BACKUP:     // Share backup file request
                // Returning from the share chooser, whatever its result, closes the backup stage.
                sendBroadcast(new Intent("com.tormedor.cheftap.syncFinished"));
                break;

            case RequestCodes.SIGN_IN:  // Returned from the SigninActivity
                // After sign-in, the current stage is retried.
                doTheNextThing();
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}     // SplashActivity
