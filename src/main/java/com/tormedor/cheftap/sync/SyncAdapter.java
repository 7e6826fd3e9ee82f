/*
 * Two-way reconciliation between the local database and a remote XML-RPC server, covering recipes,
 * photos, grocery products and lists, meal slots, menus and meals. onPerformSync runs a chain of
 * guards (matching account, storage, one run at a time, network, current user, free-tier recipe
 * limit), then logs in and asks needsSync whether a full pass is due. sync then runs each stage in
 * a fixed order and checks isCanceled between stages. The recipe and photo stages work in two
 * phases: loadRecipeLists and loadMediaLists sort items into instance work lists, then syncRecipes
 * and syncMedia act on those lists and clear them. Static flags guarded by m_sSyncSync coordinate
 * runs across adapter instances, and the last-sync cutoff is kept in shared preferences.
 */
package com.tormedor.cheftap.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.net.ParseException;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.IntentExtras;
import com.tormedor.cheftap.constants.NotificationIds;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;
import com.tormedor.cheftap.models.MediaListItem;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.SyncListItem;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.PhotoImporter;
import com.tormedor.cheftap.utils.managers.PermissionManager;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**
 * The platform sync framework calls onPerformSync. Per-run state lives in instance fields so the
 * classification and transfer phases can share it. Only the running, cancel and silent flags are
 * static, so they are shared by every instance.
 */
@SuppressWarnings("unused")
public class SyncAdapter extends AbstractThreadedSyncAdapter
{
    private static final String LOG_TAG = "SyncAdapter";

    private final Context m_context;
    private final AccountManager m_accountManager;
    /**
     * Cutoff for every "changed since" comparison in a run. Setting it to time 0 in memory forces
     * full comparisons for the rest of the run (see needsSync and syncRecipes). The classifiers
     * treat any value below 1 ms as a full sync.
     */
    private DBTime m_lastSync;
    /**
     * Single-run guard shared by all instances. Every read and write is inside a synchronized
     * (m_sSyncSync) block, so the check-and-set in onPerformSync is atomic.
     */
    private static boolean m_sSyncRunning = false;
    /**
     * Sticky cancel request for the current run. It is set by cancelSync or by isCanceled when the
     * network drops, and cleared only when a new run claims the running flag.
     */
    private static boolean m_canceled = false;
    private NetworkManager m_networkManager;
    private SyncService m_service;
    /**
     * Built in onPerformSync with the account's auth token. Every stage helper below dereferences
     * it, so they may only run after login succeeded.
     */
    private Server m_server;
    /**
     * The six recipe work lists are filled by loadRecipeLists and drained in syncRecipes. New
     * items with post ID -1 go to upload, server-only items to download, server-newer items to
     * local update, and locally changed items to update. The last two lists hold deletions to
     * apply locally or on the server.
     */
    private final ArrayList<SyncListItem> m_uploadList = new ArrayList<>();
    private final ArrayList<SyncListItem> m_downloadList = new ArrayList<>();
    private final ArrayList<SyncListItem> m_localUpdateList = new ArrayList<>();
    private final ArrayList<SyncListItem> m_updateList = new ArrayList<>();
    private final ArrayList<SyncListItem> m_localDeleteList = new ArrayList<>();
    private final ArrayList<SyncListItem> m_remoteDeleteList = new ArrayList<>();
    /**
     * Static and overwritten from the request extras at the start of each run. When true, the run
     * skips the foreground call, status messages and the offline notification, and the no-changes
     * path does not sync grocery lists.
     */
    private static boolean m_silent = false;
    /**
     * Photo work lists, filled by loadMediaLists and drained by syncMedia in the order upload,
     * download, local delete, remote delete.
     */
    private final ArrayList<MediaListItem> m_photoUploadList = new ArrayList<>();
    private final ArrayList<MediaListItem> m_photoDownloadList = new ArrayList<>();
    private final ArrayList<MediaListItem> m_photoLocalDeleteList = new ArrayList<>();
    private final ArrayList<MediaListItem> m_photoRemoteDeleteList = new ArrayList<>();
    /**
     * Counts recursive redo passes in uploadPhotos. It is reset to 0 only just before sync() runs,
     * so the cap of 10 applies to the whole run, not to each call.
     */
    private int m_photoRedoTries = 0;
    /**
     * Set by needsSync. When false, the server's recipe and media lists are never fetched, and the
     * classifiers only push local changes and deletions.
     */
    private boolean m_remoteSync = false;
    /**
     * A zero-length array used purely as a static monitor object for the shared flags.
     */
    private static final Object[] m_sSyncSync = new Object[0];
    /**
     * Captured at the start of sync() and saved by setLastSync as the next cutoff. Using the start
     * time rather than the finish time means anything modified while the run was in progress is
     * newer than the cutoff and gets compared again next time.
     */
    private DBTime m_syncStart = null;
    /**
     * Set whenever a recipe, photo or deletion is pushed to the server. Combined with
     * m_brokenLinks, it decides the flag passed to finishedSync.
     */
    private boolean m_updatesSent = false;
    /**
     * Set when a photo download returned 404, 403 or -1, or when an uploaded photo could not be
     * verified on the server. It turns the finishedSync argument false.
     */
    private boolean m_brokenLinks = false;

    //==============================
    // CONSTRUCTOR
    //==============================
    SyncAdapter(Context context, boolean autoInitialize, SyncService syncService)
    {
        // The stored cutoff is read here once. onPerformSync reads it again at each run because
        // setLastSync changes it after successful runs.
        super(context, autoInitialize);
        m_context = context;
        m_accountManager = AccountManager.get(context);
        m_lastSync = new DBTime(getLastSync());
        m_networkManager = new NetworkManager(m_context);
        m_service = syncService;
    }

    /**
     * Reads the shared flag under the same lock onPerformSync uses, so another thread sees the
     * value set by the most recent start or finish.
     */
    public static boolean isSyncing()
    {
        boolean rval;
        synchronized (m_sSyncSync)
        {
            rval = m_sSyncRunning;
        }
        return rval;
    }

    //==============================
    // performSync
    //==============================
    // This is called whenever a sync is requested.  If the server is needed, we do a
    // getSyncList at the lastSync date to get what's been updated since then.
    @SuppressWarnings("SameReturnValue")
    @Override
    public synchronized void onPerformSync (Account account, Bundle extras,
                                            String authority, ContentProviderClient provider,
                                            SyncResult syncResult)
    {
        // if username does not match up with current user -
        // account belongs to an old user that was deleted

        if (!account.name.toLowerCase().equals(ChefTapDBAdapter.getCurrentUsername
                                                        (m_context).toLowerCase()))
        {
            // Account names are compared case-insensitively, e.g. "Cook@x" matches "cook@x". This
            // exit happens before the running flag is claimed, so nothing needs undoing and no
            // finished broadcast is sent.
            return;
        }

        // check storage
        float storageSpace = PermissionManager.checkStorage(m_context);
        // Like the account check, this exit happens before the running flag is set, so it returns
        // without any broadcast.
        if (storageSpace < 100)
        {
            return;
        }

        // run at the default thread priority
        Process.setThreadPriority (Process.THREAD_PRIORITY_DEFAULT);
        // Because the flag is static, this value also controls every sendStatus call made during
        // the run, including calls from other code through the static sendStatus.
        m_silent = extras.getBoolean ("com.cheftap.sync_silent", false);
        if (!m_silent)
        {
            m_service.makeForeground();
        }
        // The periodic extra only affects logging; periodic and manual requests follow the same
        // path below.
        if (extras.getBoolean ("com.cheftap.sync_periodic", false))
        {
            Log.i (LOG_TAG, "Periodic sync starting...");
        }

        // check to see if a sync is already running (only one at a time)
        synchronized (m_sSyncSync)
        {
            // The test and the set happen inside one locked block, so two requests arriving
            // together cannot both proceed. The loser returns without touching the flag.
            if (m_sSyncRunning)
            {
                Log.v (LOG_TAG, "SyncTrace: Sync already running");
                syncResult = SyncResult.ALREADY_IN_PROGRESS;
                return;
            }
            m_sSyncRunning = true;
            // Clearing here discards any cancelSync call made before this run started, so a stale
            // cancel cannot stop a new run.
            m_canceled = false;
        }

        // if there is no network connection, don't start
        if (!m_networkManager.isConnected())
        {
            // Every early exit after the flag has been claimed must reset it. Otherwise isSyncing
            // would stay true and every later request would be refused as already running.
            Intent intent = new Intent ("com.tormedor.cheftap.syncFinished");
            intent.putExtra ("com.cheftap.sync_result", false);
            m_context.sendBroadcast(intent);
            synchronized (m_sSyncSync)
            {
                m_sSyncRunning = false;
            }
            return;
        }

        UserInfo currentUser = ChefTapDBAdapter.getInstance(m_context).getCurrentUser();
        // A missing user row stops the run with only the flag reset; unlike the offline exit, no
        // finished broadcast is sent.
        if (currentUser == null)
        {
            Log.e (LOG_TAG, "UserInfo was null. Can't sync.");
            synchronized (m_sSyncSync)
            {
                m_sSyncRunning = false;
            }
            return;
        }

        // check recipe count for free users
        if (currentUser.getAccountType() == 0)
        {
            // Account type 0 is limited. If the server already holds at least maxFree recipes and
            // any local recipe is unsynced, the run is refused with a false result. For example,
            // with maxFree 50, a server count of 50 and one unsynced recipe stops the run; a
            // server count of 49 lets it continue.
            try
            {
                // don't sync if a free user reached the max recipes allowed and has unsynced recipes
                Server server = new Server(m_service);
                // This count comes from a Server built from the service alone, before the
                // account's auth token is fetched further down.
                int recipeCount = server.getRecipeCount();
                int maxAllowed = new ServerInfo(m_service).maxFree;
                if (recipeCount >= maxAllowed
                        && ChefTapDBAdapter.getInstance(m_service).getUnsyncedRecipeList().size() > 0)
                {
                    Intent intent = new Intent ("com.tormedor.cheftap.syncFinished");
                    intent.putExtra ("com.cheftap.sync_result", false);
                    m_context.sendBroadcast(intent);
                    synchronized (m_sSyncSync)
                    {
                        m_sSyncRunning = false;
                    }
                    return;
                }
            }
            catch (AuthenticatorException
                    | OperationCanceledException
                    | XMLRPCException
                    | IOException e)
            {
                // If the limit cannot be checked, the run is refused the same way as when the
                // limit is reached, so an unreachable server blocks limited accounts.
                Log.e (LOG_TAG, "Unable to check recipe count.", e);
                Intent intent = new Intent ("com.tormedor.cheftap.syncFinished");
                intent.putExtra ("com.cheftap.sync_result", false);
                m_context.sendBroadcast(intent);
                synchronized (m_sSyncSync)
                {
                    m_sSyncRunning = false;
                }
                return;
            }
        }

        // cancel last network error notification
        NotificationManager notificationManager =
                (NotificationManager)
                        m_context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null)
        {
            // Clears any offline notice left by an earlier failed run before this attempt begins.
            notificationManager.cancel (NotificationIds.NETWORK_ERROR_SYNC);
        }
        // Reset per run so finishedSync reflects only what this run sent and found.
        m_updatesSent = false;
        m_brokenLinks = false;
        Log.i (LOG_TAG, "Sync starting...");
        try
        {
            // get the last sync date and calculate when the next one should occur
            long lastSync = getLastSync();
            // Read again here, not taken from the constructor, because each successful run moves
            // the stored cutoff forward.
            m_lastSync = new DBTime(lastSync);
            // For example, with lastSync at 1,000,000 ms and a sync span of 3,600,000 ms, a full
            // check happens only after 4,600,000 ms, unless syncing is unlimited or lastSync is 0
            // (never synced).
            long nextSync = lastSync + currentUser.syncSpan();
            long now = System.currentTimeMillis();          // milliseconds
            Log.i (LOG_TAG, "Last sync: " + m_lastSync.getUserTime());

            // The standard AccountManager call that blocks until the token is available. Passing
            // true asks the platform to notify the user if authentication fails.
            String authToken = m_accountManager.blockingGetAuthToken
                    (account, "com.tormedor.cheftap.token_type", true);
            m_server = new Server (m_context, account.name, authToken);
            // On an empty token or a failed login, a sign-in error is broadcast. The return still
            // goes through finally, which clears the flag and sends the finished broadcast.
            if (TextUtils.isEmpty(authToken) || !m_server.checkLogin())
            {
                Intent intent = new Intent ("com.tormedor.cheftap.syncError");
                intent.putExtra ("com.cheftap.sync_error_type", IntentExtras.SYNC_ERROR_SIGNIN);
                m_context.sendBroadcast(intent);
                return;
            }

            sendStatus (m_context, "Logging in...");
            UserInfo userInfo = m_server.getUserInfo();
            // The user row is refreshed from the server before the sync-span test below. However,
            // that test uses currentUser, which was loaded before this refresh.
            ChefTapDBAdapter.getInstance(m_context).addUpdateUser(userInfo);
            // only sync if the sync span is passed
            if (currentUser.unlimitedSyncing() || lastSync == 0 || now > nextSync)
            {
                // needsSync also sets m_remoteSync and can reset m_lastSync to 0, both of which
                // steer the classifiers. It must therefore run before sync().
                if (needsSync())
                {
                    m_photoRedoTries = 0;
                    // The stored cutoff moves only when sync() returns true. A failed or canceled
                    // run keeps the old cutoff, so the same changes are compared again next time.
                    if (sync(syncResult))
                    {
                        // A forced media reload is cleared only after a successful full pass, so
                        // an interrupted reload is retried on the next run.
                        resetReloadMedia();
                        setLastSync();
                        // The server gets true only when this run sent something and no broken
                        // photo links were seen.
                        m_server.finishedSync(m_updatesSent && !m_brokenLinks);
                    }
                }
                else
                {
                    if (!m_silent)
                    {
                        // With nothing to sync, only grocery lists are refreshed, and only for
                        // non-silent runs. The cutoff is still moved so the span check waits
                        // again.
                        syncGroceryLists();
                    }
                    setLastSync();
                }
            }

        }
        catch (XMLRPCFault e)
        {
            // Each known fault code maps to a sync error type for the receivers. Any other code
            // falls through with no error broadcast, leaving only the finished broadcast from
            // finally.
            switch (e.getFaultCode())
            {
                case 402:
                    Intent intent1 = new Intent ("com.tormedor.cheftap.syncError");
                    intent1.putExtra ("com.cheftap.sync_error_type", IntentExtras.SYNC_ERROR_LOCKED);
                    m_context.sendBroadcast(intent1);
                    break;
                case 426:
                    Intent intent2 = new Intent ("com.tormedor.cheftap.syncError");
                    intent2.putExtra ("com.cheftap.sync_error_type", IntentExtras.SYNC_ERROR_UPGRADE);
                    m_context.sendBroadcast(intent2);
                    break;
                case 428:
                    Intent intent3 = new Intent ("com.tormedor.cheftap.syncError");
                    intent3.putExtra ("com.cheftap.sync_error_type", IntentExtras.SYNC_ERROR_ACTIVATE);
                    m_context.sendBroadcast(intent3);
                    break;
                case 503:
                    Intent intent4 = new Intent ("com.tormedor.cheftap.syncError");
                    intent4.putExtra ("com.cheftap.sync_error_type", IntentExtras.SYNC_ERROR_SUSPENDED);
                    intent4.putExtra ("com.cheftap.sync_error_message", e.getMessage());
                    m_context.sendBroadcast(intent4);
                    break;
            }
        }
        catch (XMLRPCException e)
        {
            // Transport failures are logged. The user is only notified when the device is actually
            // offline and the run is not silent.
            Log.e (LOG_TAG, "Unable to contact server", e);

            if (!m_networkManager.isConnected() && !m_silent)
            {
                Intent intent = new Intent (m_context, MainActivity.class);
                intent.putExtra ("com.cheftap.network_error",
                            m_context.getString (R.string.alert_network_error_sync_body));
                intent.setAction ("com.cheftap.network_error_action");
                // The notification id doubles as the request code. FLAG_IMMUTABLE supplies the
                // mutability flag that recent Android versions require for PendingIntent.
                PendingIntent pendingIntent = PendingIntent.getActivity
                                                (m_context,
                                            NotificationIds.NETWORK_ERROR_SYNC,
                                            intent,
                                        PendingIntent.FLAG_IMMUTABLE);

                Notification notification = new NotificationCompat.Builder(m_context, SyncService.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notify_err)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(m_context.getString
                                    (R.string.notification_network_error_sync_title))
                        .setContentText(m_context.getString
                                    (R.string.notification_network_error_sync_body))
                        .setContentIntent(pendingIntent)
                        .build();
                if (notificationManager != null)
                {
                    notificationManager.notify
                            (NotificationIds.NETWORK_ERROR_SYNC, notification);
                }
            }
        }
        catch (AuthenticatorException e)
        {
            // Counted under numParseExceptions in the SyncResult stats the framework receives.
            syncResult.stats.numParseExceptions++;
            Log.e (LOG_TAG, "AuthenticatorException", e);
        }
        catch (OperationCanceledException e)
        {
            Log.e (LOG_TAG, "OperationCanceledExcetpion", e);
        }
        catch (IOException e)
        {
            Log.e (LOG_TAG, "IOException", e);
            syncResult.stats.numIoExceptions++;
        }
        catch (IllegalStateException e)
        {
            // IllegalStateException is counted as an auth exception in the stats.
            syncResult.stats.numAuthExceptions++;
            Log.e (LOG_TAG, "AuthenticationException", e);
        }
        catch (ParseException e)
        {
            syncResult.stats.numParseExceptions++;
            Log.e (LOG_TAG, "ParseException", e);
        }
        finally
        {
            // Runs on every exit from the try block, including the sign-in failure return and
            // every handled exception. Once the main block is entered, the finished broadcast
            // (with result true) and the flag reset therefore always happen.
            Intent intent = new Intent ("com.tormedor.cheftap.syncFinished");
            intent.putExtra ("com.cheftap.sync_result", true);
            m_context.sendBroadcast(intent);
            synchronized (m_sSyncSync)
            {
                m_sSyncRunning = false;
            }
        }
    }

    //==============================
    // sync
    //==============================
    private boolean sync (SyncResult syncResult)
    {
        // Stays false unless every stage up to the media transfer completed; each cancel check
        // returns false immediately.
        boolean returnValue = false;
        // Captured before the first stage so that items changed while this run is in progress are
        // newer than the saved cutoff.
        m_syncStart = new DBTime(System.currentTimeMillis());
        try
        {
            // Meal slots and products come first and catch their own errors, so a failure there
            // never stops the recipe stages.
            syncMealSlots();
            if (isCanceled())
            {
                Log.i (LOG_TAG, "Sync cancelled after meal slots");
                return false;
            }
            syncProducts();
            if (isCanceled())
            {
                Log.i (LOG_TAG, "Sync cancelled after syncing products");
                return false;
            }

            m_server.syncTags();
            if (isCanceled())
            {
                Log.i (LOG_TAG, "Sync cancelled after tags");
                return false;
            }

            // Must come before syncRecipes because it fills the six recipe work lists that
            // syncRecipes drains.
            loadRecipeLists();
            if (isCanceled())
            {
                Log.i (LOG_TAG, "Sync cancelled after loading recipe lists");
                return false;
            }

            // The recipe result is kept but only combined with the photo result further down. A
            // recipe failure alone still lets menus, meals, grocery lists and media run.
            boolean recipeSyncOk = syncRecipes();
            if (isCanceled())
            {
                Log.i (LOG_TAG, "Sync cancelled after recipes");
                return false;
            }

            syncFoodMenus();
            if (isCanceled())
            {
                Log.i (LOG_TAG, "Sync cancelled after syncing food menus");
                return false;
            }
            // syncMeals reads m_lastSync, which syncRecipes may have reset to 0 after a count
            // mismatch. In that case meals are also compared in full.
            syncMeals();
            if (isCanceled())
            {
                Log.i (LOG_TAG, "Sync cancelled after syncing meals.");
                return false;
            }
            syncGroceryLists();
            if (isCanceled())
            {
                Log.i (LOG_TAG, "Sync cancelled after grocery lists");
                return false;
            }

            Log.v (LOG_TAG, "SyncTrace: Sync clip URLs");
            sendStatus (m_context, "Requesting Clip URLs...");

            m_server.getUrlClipList();

            if (isCanceled())
            {
                Log.i (LOG_TAG, "Sync cancelled after clip URLs");
                return false;
            }

            // Runs after the recipe stage. New photos are only queued for upload once their parent
            // recipe has a server post ID, and the cutoff may already have been reset to 0 by
            // syncRecipes.
            loadMediaLists();
            if (isCanceled())
            {
                Log.i (LOG_TAG, "Sync cancelled after loading media lists");
                return false;
            }
            boolean photoSyncOk = syncMedia();
            // Only the recipe and photo results decide success. Products, grocery lists, meal
            // slots, menus and meals swallow their own errors and never affect it.
            returnValue = photoSyncOk && recipeSyncOk;
            if (isCanceled())
            {
                Log.i (LOG_TAG, "Sync cancelled after media");
                return false;
            }
            m_server.checkForOrphanPhotos();
        }
        catch (XMLRPCException e)
        {
            syncResult.stats.numIoExceptions++;
            returnValue = false;
            Log.e (LOG_TAG, "XMLRPCException", e);
        }
        catch (Throwable throwable)
        {
            syncResult.stats.numIoExceptions++;
            returnValue = false;
            Log.e (LOG_TAG, "Unknown Error: ", throwable);
        }
        Log.i (LOG_TAG, "sync() returning" + returnValue);
        return returnValue;
    }

    //==============================
    // needsSync
    //==============================
    private boolean needsSync() throws XMLRPCException
    {
        // Local side: asks the database whether anything changed since the in-memory cutoff.
        boolean localSync = ChefTapDBAdapter.getInstance(m_context).needsSync (m_lastSync);
        m_remoteSync = false;

        // check server
        try
        {
            // m_remoteSync is cleared first, so a thrown exception leaves it false. The rethrow
            // sends the failure to onPerformSync's XMLRPCException handler.
            m_remoteSync = m_server.needsSync
                                        (m_lastSync.getMillis());
        }
        catch (XMLRPCException e)
        {
            Log.e (LOG_TAG, "Unable to call needsSync on the server.", e);
            throw e;
        }

        // check photos
        int serverMediaCount = m_server.getMediaCount();
        int localMediaCount = ChefTapDBAdapter.getInstance(m_context).getMediaListCount();
        Log.i (LOG_TAG, "needsSync serverMediaCount: " + serverMediaCount);
        Log.i (LOG_TAG, "needsSync localMediaCount: " + localMediaCount);
        // The branches are checked in order. A forced reload resets the cutoff to 0 and forces
        // remote sync. Otherwise, differing recipe counts force it. Otherwise, having more local
        // media than the server forces it. For example, 12 local and 10 server forces remote sync,
        // while 10 local and 12 server does not through this branch.
        if (getReloadMedia())
        {
            // Only the in-memory cutoff is reset. The stored preference keeps its value until a
            // successful run calls setLastSync.
            m_lastSync = new DBTime (0);
            m_remoteSync = true;
        }
        else if (ChefTapDBAdapter.getInstance(m_context).getRecipeCount()
                != m_server.getRecipeCount())
        {
            m_remoteSync = true;
        }
        else if (localMediaCount > serverMediaCount)
        {
            Log.e (LOG_TAG, "The number of photos on the server do not match the number of photos we have!");
            m_remoteSync = true;
        }
        // A full sync is needed when either side reports changes.
        return localSync || m_remoteSync;
    }

    //==============================
    // getLastSync
    //==============================
    private long getLastSync()
    {
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences (m_context, true);
        // Returns 0 when no sync has ever been stored; onPerformSync treats 0 as always due.
        return prefs.getLong (Preferences.LAST_SYNC, 0);
    }

    //==============================
    // setLastSync
    //==============================
    private void setLastSync()
    {
        // Saves the start time of this instance's last sync() call. If sync() never ran in this
        // instance, nothing is written.
        if (m_syncStart != null)
        {
            SharedPreferences prefs =
                    Preferences.getDefaultSharedPreferences (m_context, true);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong (Preferences.LAST_SYNC, m_syncStart.getMillis());
            editor.apply();
            m_lastSync = new DBTime(m_syncStart.getMillis());
        }
        else
        {
            Log.e (LOG_TAG, "setLastSync() called without starting a sync");
        }
    }

    //==============================
    // loadRecipeLists
    //==============================
    private void loadRecipeLists() throws Throwable
    {
        Log.v (LOG_TAG, "SyncTrace: Sync recipes");
        sendStatus(m_context, "Requesting recipe list from sync-server.example...");
        // Stays null unless remote sync is on. Every later use of it is guarded by the same
        // m_remoteSync flag.
        SparseArray<SyncListItem> exportedList = null;
        // if we're syncing remotely then get the sync list from the server
        if (m_remoteSync)
        {
            // The returned array is keyed by server post ID, which lets each local item look up
            // its server twin directly.
            exportedList = m_server.getSyncList(m_lastSync.getMillis());
            Log.i(LOG_TAG, "Server recipe list count: " + exportedList.size());
        }
        if (isCanceled())
        {
            return;
        }

        ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(m_context);
        ArrayList<SyncListItem> syncList = adapter.getSyncList();
        sendStatus(m_context, "Sorting recipe list...");
        // make sure the sync list is consistent
        int syncListCount = syncList.size();
        int recipeCount = adapter.getRecipeCount();
        Log.i(LOG_TAG, "Sync list count: " + syncListCount);
        Log.i(LOG_TAG, "Recipe count: " + recipeCount);
        // When there are fewer sync rows than recipes, the sync list is repaired and reloaded
        // before classification, so recipes without rows are not silently skipped.
        if (syncListCount < recipeCount)
        {
            adapter.repairSyncList ();
            syncList = adapter.getSyncList();
        }
        for (SyncListItem localItem : syncList)
        {
            if (isCanceled())
            {
                return;
            }

            // A negative post ID means the recipe was never on the server. With -1, a deleted
            // recipe is only removed locally and a live one is uploaded. Any other negative value,
            // e.g. -2, is skipped entirely.
            if (localItem.post_id < 0)
            {
                if (localItem.post_id == -1)
                {
                    // we need to delete the local recipe because it
                    // never existed on the server
                    if (localItem.date_deleted != null)
                    {
                        Log.v (LOG_TAG, "SyncTrace: local delete (never on server)"
                                + localItem.toString());
                        m_localDeleteList.add(localItem);
                    }
                    // we need to upload the new recipe
                    else
                    {
                        Log.v (LOG_TAG, "SyncTrace: Upload " + localItem.toString());
                        m_uploadList.add(localItem);
                    }
                }
                continue;
            }
            // we have a real postId, so look for potential matches on the server.
            if (m_remoteSync)
            {
                // Non-null here because it was fetched under the same m_remoteSync check at the
                // top.
                SyncListItem remoteItem = Objects.requireNonNull
                                (exportedList).get(localItem.post_id);
                if (remoteItem != null)
                {
                    // the item was deleted locally, delete it on the server
                    if (localItem.date_deleted != null)
                    {
                        Log.v (LOG_TAG, "SyncTrace: Remote delete " + localItem.toString());
                        m_remoteDeleteList.add(localItem);
                    }
                    // the item was deleted on the server, delete local
                    else if (remoteItem.date_deleted != null)
                    {
                        Log.v (LOG_TAG, "SyncTrace: local delete " + localItem.toString());
                        m_localDeleteList.add(localItem);
                    }
                    // the item exists on the server and locally, which one is more recent?
                    else if (remoteItem.date_modified.getSpanSeconds(localItem.date_modified) > 5)
                    {
                        // Only differences greater than 5 seconds, as reported by getSpanSeconds,
                        // count. The newer side then wins: a newer server copy goes to local
                        // update, a newer local copy goes to update. Identical timestamps queue
                        // nothing.
                        if (remoteItem.date_modified.after(localItem.date_modified))
                        {
                            Log.v (LOG_TAG, "SyncTrace: Local update " + localItem.toString());
                            m_localUpdateList.add(localItem);
                        }
                        else if (remoteItem.date_modified.before(localItem.date_modified))
                        {
                            Log.v (LOG_TAG, "SyncTrace: remote update " + localItem.toString());
                            m_updateList.add(localItem);
                        }
                    }
                }
                else
                {
                    // On a full sync (cutoff below 1 ms), a recipe with a post ID the server did
                    // not list is re-posted. This check comes before the deletion check, so it
                    // applies even to locally deleted recipes.
                    if (m_lastSync.getMillis() < 1)
                    {
                        Log.w (LOG_TAG, "Found an orphan recipe " + localItem.recipe_id);
                        Log.v (LOG_TAG, "SyncTrace: Upload " + localItem.toString());
                        m_updateList.add(localItem);
                    }
                    // we have a post ID but it's not on the server
                    else if (localItem.date_deleted != null)
                    {
                        Log.v (LOG_TAG, "SyncTrace: Remote delete " + localItem.toString());
                        m_remoteDeleteList.add(localItem);
                    }
                    // the item has been modified after the last sync, re-post it
                    else if (localItem.date_modified.after(m_lastSync))
                    {
                        Log.v (LOG_TAG, "SyncTrace: remote update " + localItem.toString());
                        m_updateList.add(localItem);
                    }
                }
                // A live sync item whose recipe row is missing or marked deleted has its local
                // recipe removed, and its server entry is left in exportedList. The loop below
                // then queues it for download if the server copy is live. Every other item is
                // removed from exportedList to mark it as handled.
                Recipe recipe = ChefTapDBAdapter.getInstance(m_context)
                        .getRecipeNoItems(localItem.recipe_id, false);
                if (localItem.date_deleted == null && (recipe == null ||
                        recipe.getDateDeleted() != null))
                {
                    Log.w (LOG_TAG, "We're missing the recipe " + localItem.recipe_id + " download it from the server");
                    ChefTapDBAdapter.getInstance(m_context).deleteRecipePermanently(localItem.recipe_id);
                }
                else
                {
                    // mark the item as processed. We will download remote items we don't have
                    exportedList.remove (localItem.post_id);
                }
            }
            else
            {
                // look for deleted items since the last sync
                if (localItem.date_deleted != null)
                {
                    Log.v (LOG_TAG, "SyncTrace: Remote delete " + localItem.toString());
                    m_remoteDeleteList.add(localItem);
                }
                // look for changes since the last sync
                else if (localItem.date_modified.after(m_lastSync))
                {
                    Log.v (LOG_TAG, "SyncTrace: remote update " + localItem.toString());
                    m_updateList.add(localItem);
                }
            }
        }
        // Whatever is left in exportedList exists only on the server, or was left for re-download
        // above. Live entries are downloaded and server-deleted ones are ignored.
        if (m_remoteSync)
        {
            // any items on the server that weren't processed, we need
            // to download them.
            for (int i = 0; i < Objects.requireNonNull(exportedList).size(); ++i)
            {
                SyncListItem remoteItem = exportedList.valueAt (i);
                if (remoteItem != null)
                {
                    if (remoteItem.date_deleted == null)
                    {
                        Log.v (LOG_TAG, "SyncTrace: downloading " + remoteItem.toString());
                        m_downloadList.add(remoteItem);
                    }
                }
            }
        }
    }

    //==============================
    // syncRecipes
    //==============================
    private boolean syncRecipes() throws  Throwable
    {
        // delete the recipes that were deleted on the server first
        deleteLocalRecipes (m_localDeleteList);

        // Local deletions come first, before any download, so recipes the server deleted are not
        // touched by later steps.
        if (isCanceled())
        {
            return false;
        }

        // any end-result errors we encounter during this sync
        boolean success = true;

        // The items returned by the server's getRecipes call for this download batch are queued as
        // remote deletions, so the next step removes them both on the server and locally.
        m_remoteDeleteList.addAll (downloadRecipes (m_downloadList, false));

        if (isCanceled())
        {
            return false;
        }

        // delete items on the server
        if (!deleteRemoteRecipes (m_remoteDeleteList))
        {
            // A failed server deletion marks the stage as failed but does not stop the steps that
            // follow.
            success = false;
        }

        if (isCanceled())
        {
            return false;
        }

        // add recipes to the server
        downloadRecipes (uploadRecipes (m_uploadList), false);

        if (isCanceled())
        {
            return false;
        }


        // update recipes on the server
        updateRecipes (m_updateList);

        // Remote updates are pushed before server-newer copies are downloaded. The two lists come
        // from opposite branches of the newer-wins test, so one recipe cannot be both pushed and
        // pulled here.
        if (isCanceled())
        {
            return false;
        }

        // update the local recipes if the server version is newer
        downloadRecipes (m_localUpdateList, true);
        if (isCanceled())
        {
            return false;
        }

        Log.i (LOG_TAG, "syncRecipes() returning " + success);

        // The lists are cleared only when no cancel occurred. A canceled run leaves its entries to
        // be combined with the next run's classification.
        m_uploadList.clear();
        m_downloadList.clear();
        m_localUpdateList.clear();
        m_updateList.clear();
        m_localDeleteList.clear();
        m_remoteDeleteList.clear();
        // compare the final counts; if they differ, reset the last sync date so
        // that all recipe data is requested next time.

        if (ChefTapDBAdapter.getInstance(m_context).getRecipeCount()
                != m_server.getRecipeCount())
        {
            // If the counts still differ, the in-memory cutoff is reset to 0 and the stage reports
            // failure. The stored cutoff is then left as is, and the later media and meal stages
            // of this run compare in full.
            m_lastSync = new DBTime (0);
            success = false;
        }
        Log.i (LOG_TAG, "syncRecipes() returning " + success);

        return success;
    }

    //==============================
    // uploadRecipes
    //==============================
    private ArrayList<SyncListItem> uploadRecipes(ArrayList<SyncListItem> uploadList) throws Throwable
    {
        // Each new recipe is posted with -1 as its post ID, the same marker loadRecipeLists uses
        // for never-synced items.
        ArrayList<SyncListItem> newItems = new ArrayList<>();
        for (SyncListItem item : uploadList)
        {
            try
            {
                m_server.updateRecipe (item.recipe_id, -1);
                m_updatesSent = true;
            }
            catch (Throwable e)
            {
                // A single failure is logged and skipped while the device is online. Once offline,
                // the error is rethrown so sync() aborts the whole run.
                Log.w (LOG_TAG, e);
                if (!m_networkManager.isConnected())
                {
                    throw e;
                }
            }
            if (isCanceled())
            {
                return newItems;
            }
        }
        return newItems;
    }

    //==============================
    // downloadRecipes
    //==============================
    private ArrayList<SyncListItem> downloadRecipes(ArrayList<SyncListItem> downloadList,
                                                    boolean forceRefresh) throws Throwable
    {
        // this might get heavy, so strip out any duplicates just to make it faster
        downloadList = stripDuplicateSync(downloadList);

        // build a list of just the remote IDs we need
        ArrayList<Integer> remoteIDList = new ArrayList<>();
        for (SyncListItem item : downloadList)
        {
            Log.v (LOG_TAG, "SyncTrace: downloading " + item.toString());
            remoteIDList.add(item.post_id);
        }

        ArrayList<SyncListItem> deadRecipes =
                m_server.getRecipes(remoteIDList, forceRefresh);

        // verify that we have the photos for each of the local recipes
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
        // After the download, every local recipe in the batch has its photo files checked on disk.
        // Missing files are fetched only if the server reports having them.
        for (SyncListItem item : downloadList)
        {
            Recipe recipe = dbAdapter.getRecipeNoItems(item.recipe_id, false);
            if (recipe == null)
            {
                continue;
            }
            int total = recipe.getPhotos().size();
            int count = 0;
            for (Photo photo : recipe.getPhotos())
            {
                if (photo == null)
                {
                    continue;
                }
                // For example, with 4 photos the third gives 3/4*100 = 75, shown as " 75%". Null
                // entries are skipped without counting, so the percentage stays below 100 when the
                // list contains nulls.
                float currentCount = (++count) / ((float) total) * 100;
                sendStatus
                        (m_context, "Verifying photos " + String.format("%3.0f", currentCount) + "%");
                Log.v (LOG_TAG, "SyncTrace: checking " + photo.getPath(m_context));
                File file = new File (photo.getPath(m_context));
                if (!file.exists())
                {
                    Log.v (LOG_TAG, "SyncTrace: photo doesn't exist " + photo.getPath(m_context));
                    if (m_server.fileExistsOnServer(photo, false))
                    {
                        photo.downloadPhoto(m_context);
                    }
                }
            }
            // Cancellation is checked once per recipe, not per photo, so a recipe with many photos
            // finishes its check first.
            if (isCanceled())
            {
                break;
            }
        }
        return deadRecipes;
    }

    //==============================
    // updateRecipes
    //==============================
    private void updateRecipes (ArrayList<SyncListItem> updateList) throws  Throwable
    {
        // Deduplicated by recipe_id because loadMediaLists and repairDBPhotos can queue the same
        // recipe more than once.
        updateList = stripDuplicateSync (updateList);

        for (SyncListItem item : updateList)
        {
            if (item != null)
            {
                Log.v (LOG_TAG, "SyncTrace: remote updating " + item.toString());
                try
                {
                    // Unlike uploadRecipes, the existing post ID is passed, so the server updates
                    // that recipe in place.
                    m_server.updateRecipe(item.recipe_id, item.post_id);
                    m_updatesSent = true;
                }
                catch (Throwable e)
                {
                    // Same rule as uploads: skip and log while online, rethrow once the network is
                    // gone.
                    Log.w (LOG_TAG, e);
                    if (!m_networkManager.isConnected())
                    {
                        throw e;
                    }
                }

            }
            if (isCanceled())
            {
                break;
            }
        }
    }

    //==============================
    // deleteLocalRecipes
    //==============================
    private void deleteLocalRecipes (ArrayList<SyncListItem> deleteList)
    {
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
        for (SyncListItem item : deleteList)
        {
            if (item != null)
            {
                sendStatus(m_context, "Syncing recipes");
                Log.v (LOG_TAG, "SyncTrace: local delete " + item.toString());
                // Deletes the recipe from the local database permanently. Null entries are
                // skipped.
                dbAdapter.deleteRecipePermanently (item);
            }
        }
    }

    //==============================
    // deleteRemoteRecipes
    //==============================
    private boolean deleteRemoteRecipes (ArrayList<SyncListItem> deleteList) throws  XMLRPCException
    {
        boolean success = true;

        // An empty list returns true without calling the server.
        deleteList = stripDuplicateSync (deleteList);
        int size = deleteList.size();
        if (size > 0)
        {
            ArrayList<Integer> idList = new ArrayList<>();
            for (SyncListItem item : deleteList)
            {
                if (item != null)
                {
                    Log.v (LOG_TAG, "SyncTrace: remote delete " + item.toString());
                    idList.add(item.post_id);
                }
            }
            // All deletions go in one batch call. The local copies are then removed whether or not
            // the server reported success.
            success = m_server.deleteRecipes(idList);
            deleteLocalRecipes(deleteList);
            m_updatesSent = true;
        }
        return success;
    }

    //==============================
    // getReloadMedia
    //==============================
    private boolean getReloadMedia()
    {
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences (m_context, true);
        // When true, needsSync forces a full media and recipe comparison from time 0. It is
        // cleared only after a successful run.
        return prefs.getBoolean ("force_media_reload", false);
    }

    //==============================
    // resetReloadMedia
    //==============================
    private void resetReloadMedia()
    {
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences (m_context, true);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean ("force_media_reload", false);
        editor.apply();
    }

    //==============================
    // loadMediaLists
    //==============================
    private void loadMediaLists() throws XMLRPCException
    {
        Log.v (LOG_TAG, "SyncTrace: syncing media");
        sendStatus(m_context, "Requesting photo list from sync-server.example...");
        SparseArray<MediaListItem> exportedList = null;
        if (m_remoteSync)
        {
            // The window is widened by 20,000 ms (20 seconds), so media stamped just before the
            // cutoff is still listed. With a cutoff of 0, the value passed is -20000.
            exportedList = m_server.getMediaList(m_lastSync.getMillis() - 20000);
        }
        if (isCanceled())
        {
            return;
        }

        ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(m_context);
        ArrayList<MediaListItem> mediaList = adapter.getMediaList();
        sendStatus(m_context, "Sorting photo list...");
        adapter = ChefTapDBAdapter.getInstance(m_context);
        // make sure the sync list is consistent
        int mediaListCount = mediaList.size();
        int photoCount = adapter.getPhotoCount();
        Log.i (LOG_TAG, "Media list count: " + mediaListCount);
        Log.i (LOG_TAG, "DB photo count: " + photoCount);
        // A shorter media list means some photos lack sync rows, so the list is repaired and
        // reloaded. A shorter photo table means the opposite, and repairDBPhotos rebuilds the
        // photos.
        if (mediaListCount < photoCount)
        {
            adapter.repairSyncList();
            mediaList = ChefTapDBAdapter.getInstance(m_context).getMediaList();
        }
        if (photoCount < mediaListCount)
        {
            repairDBPhotos(mediaList);
        }

        for (MediaListItem localMediaItem : mediaList)
        {

            // We don't have a remote ID since we see -1
            if (localMediaItem.attachment_id < 0)
            {
                // An attachment ID of -1 means the photo was never uploaded. Other negative IDs
                // fall through with no queueing in this branch.
                if (localMediaItem.attachment_id == -1)
                {
                    // we need to delete the photo locally
                    // because it never existed on the server
                    if (localMediaItem.date_deleted != null)
                    {
                        Log.v (LOG_TAG, "SyncTrace: local delete add " + localMediaItem.toString());
                        m_photoLocalDeleteList.add(localMediaItem);
                    }
                    // we need to upload the new photo
                    else
                    {
                        Photo photo = adapter.getPhoto(localMediaItem.photo_id);
                        if (photo != null)
                        {
                            // A new photo is only uploaded once its recipe has a server post ID (>
                            // -1). Otherwise it waits for a later run, after its recipe has been
                            // posted.
                            SyncListItem parentItem = adapter.getSyncItem(photo.getRecipeId());
                            if (parentItem != null && parentItem.post_id > -1)
                            {
                                Log.v (LOG_TAG, "SyncTrace: upload add " + localMediaItem.toString());
                                m_photoUploadList.add(localMediaItem);
                            }
                        }
                    }
                }
            }
            // we have a real attachment ID, so look for potential matches on the server.
            else if (m_remoteSync)
            {
                // Photos have no modification-time comparison. Only deletions on either side are
                // acted on when both sides know the item.
                MediaListItem remoteMediaItem = Objects.requireNonNull
                                (exportedList).get(localMediaItem.attachment_id);
                if (remoteMediaItem != null)
                {
                    // the item was deleted locally, delete it on the server
                    if (localMediaItem.date_deleted != null)
                    {
                        Log.v (LOG_TAG, "SyncTrace: remote delete add " + localMediaItem.toString());
                        m_photoRemoteDeleteList.add(localMediaItem);
                    }
                    // the item was deleted on the server, delete local
                    else if (remoteMediaItem.date_deleted != null)
                    {
                        Log.v (LOG_TAG, "SyncTrace: local delete add " + localMediaItem.toString());
                        m_photoLocalDeleteList.add(localMediaItem);
                    }
                }
                else
                {
                    // we have an ID but it's not on the server
                    if (localMediaItem.date_deleted != null)
                    {
                        Log.v (LOG_TAG, "SyncTrace: remote delete add " + localMediaItem.toString());
                        m_photoRemoteDeleteList.add(localMediaItem);
                    }
                    // on a full sync, upload the photo and its recipe info
                    else if (m_lastSync.getMillis() < 1 && localMediaItem.date_deleted == null)
                    {
                        // On a full sync, a live photo the server does not list is uploaded, and
                        // its recipe is re-saved and queued for update. The recipe stage has
                        // already drained m_updateList this run, so that update waits for the next
                        // syncRecipes.
                        Log.v (LOG_TAG, "SyncTrace: upload add " + localMediaItem.toString());
                        m_photoUploadList.add(localMediaItem);
                        Photo photo = adapter.getPhoto(localMediaItem.photo_id);
                        if (photo != null)
                        {
                            Recipe recipe = adapter.getRecipeNoItems(photo.getRecipeId(), false);
                            if (recipe != null)
                            {
                                adapter.saveRecipeMeta(recipe, true);
                            }
                            SyncListItem syncListItem = adapter.getSyncItem(photo.getRecipeId());
                            m_updateList.add(syncListItem);
                        }
                    }

                }
            }
            else
            {
                // look for items deleted locally
                if (localMediaItem.date_deleted != null)
                {
                    Log.v (LOG_TAG, "SyncTrace: remote delete add " + localMediaItem.toString());
                    m_photoRemoteDeleteList.add(localMediaItem);
                }
            }
            // Every local item, including those with negative IDs, is removed from the server
            // list, so the leftover loop only sees server-only media.
            if (m_remoteSync)
            {
                // mark the item as processed so we don't download it later
                Objects.requireNonNull(exportedList).remove(localMediaItem.attachment_id);
            }

            // The media item doesn't exist in the local DB or on disk, so we should try downloading it.
            Photo photo = adapter.getPhoto(localMediaItem.photo_id);
            // This check is separate from the classification above. A live item whose photo row or
            // file is missing is recovered even if it was already queued for something else.
            if ((photo == null || !photo.exists(m_context)) && localMediaItem.date_deleted == null)
            {
                // With an attachment ID, download it; otherwise try to get the ID from the server
                // and, if the media is not found on the server, import it again
                if (localMediaItem.attachment_id != -1)
                {
                    if (photo != null)
                    {
                        Log.i(LOG_TAG, "The file " + photo.getPath(m_context) +
                                " doesn't exist, try downloading it.");
                    }
                    // With a known attachment ID, the photo is simply downloaded again.
                    m_photoDownloadList.add(localMediaItem);
                }
                else
                {
                    // Without an ID, the server is asked for one by photo ID, and the result
                    // overwrites the item in place. The branch at the bottom depends on this new
                    // value.
                    localMediaItem.attachment_id = m_server.getMediaId(localMediaItem.photo_id);
                    if (photo != null)
                    {
                        // The media doesn't exist on the server or the local device -> re-import it
                        Log.i(LOG_TAG, "The file " + photo.getPath(m_context) +
                                " doesn't exist on the device or the server as far as we know.");
                        // When the server also lacks the file, the recipe's missing unsynced
                        // photos are dropped and the photos are re-imported from the recipe's
                        // source URL, if it has one.
                        if (!m_server.fileExistsOnServer(localMediaItem, false))
                        {
                            String recipeId = photo.getRecipeId();
                            if (recipeId != null)
                            {
                                Recipe r = adapter.getRecipe(recipeId);
                                if (r != null)
                                {
                                    Log.w(LOG_TAG, "Photo missing for " + r.getTitle());
                                    String sourceUrl = r.getSourceURL();
                                    if (sourceUrl != null && sourceUrl.length() > 0)
                                    {
                                        try
                                        {
                                            int i;
                                            ArrayList<MediaListItem> deleteList = new ArrayList<>();
                                            // Iterating backwards keeps the indices of unvisited
                                            // photos valid after each removal. The recipe is saved
                                            // after every removal.
                                            for (i = r.getPhotos().size() - 1; i > -1; --i)
                                            {
                                                Photo p = r.getPhotos().get(i);
                                                if (!p.exists(m_context))
                                                {
                                                    MediaListItem m = adapter.getMediaListItem(p.getId());
                                                    if (m.attachment_id == -1)
                                                    {
                                                        r.getPhotos().remove(i);
                                                        adapter.saveRecipe(r);
                                                        deleteList.add(m);
                                                    }
                                                }
                                            }
                                            // The media rows and photos of the dropped entries are
                                            // removed locally before the import starts, so they
                                            // are not uploaded later.
                                            deleteLocalPhotos(deleteList);

                                            PhotoImporter.addRecipe(r);
                                            PhotoImporter importer =
                                                    PhotoImporter.getInstance(m_context);
                                            // startImport is followed directly by waitForFinish,
                                            // and any failure is only logged, so the loop
                                            // continues with the next media item.
                                            importer.startImport();
                                            importer.waitForFinish();
                                        }
                                        catch (Throwable e)
                                        {
                                            Log.i(LOG_TAG, "Unable to import missing photos.", e);
                                        }
                                    }
                                }
                                // notify the server about the recipe
                                m_server.sendUploadMessage(recipeId);
                            }
                        }
                        else
                        {
                            // The file is on the server but missing its attachment id -> download
                            if (localMediaItem.attachment_id != -1)
                            {
                                // Reached only when getMediaId returned a real ID. The server has
                                // the file, so it is downloaded.
                                Log.i(LOG_TAG, "Photo " + photo.getId() + " was missing its attachment id.");
                                m_photoDownloadList.add(localMediaItem);
                            }
                        }
                    }
                }
            }

            // Media exists on the device
            if (photo != null && photo.exists(m_context))
            {
                // on a full sync, ensure the existing files have been uploaded
                if (m_lastSync.getMillis() < 1 && localMediaItem.attachment_id != -1)
                {
                    // On a full sync, each existing file with an attachment ID costs one server
                    // check, and files the server lacks are queued for upload.
                    sendStatus(m_context, "Sorting photo list...");
                    if (!m_server.fileExistsOnServer(localMediaItem, false))
                    {
                        Log.i(LOG_TAG, "The file " + photo.getPath(m_context) +
                                " doesn't exist on the server - upload");
                        m_photoUploadList.add(localMediaItem);
                    }
                }
            }
        }

        // do any photo downloads we need to before this
        if (m_remoteSync)
        {
            // Each live server-only item is downloaded unless the download list already holds the
            // same photo_id under a different attachment ID. For example, if photo P is queued
            // with attachment 7 and the server also lists P under 9, then 9 is permanently deleted
            // on the server and not downloaded.
            for (int i = 0; i < Objects.requireNonNull(exportedList).size(); ++i)
            {
                MediaListItem remotePhotoItem = exportedList.valueAt (i);
                if (remotePhotoItem != null)
                {
                    if (remotePhotoItem.date_deleted == null)
                    {
                        boolean dupe = false;
                        // determine if we have already marked a local file to download as a duplicate
                        for (MediaListItem dlToCheck : m_photoDownloadList)
                        {
                            if (dlToCheck.photo_id.equals (remotePhotoItem.photo_id) &&
                                    dlToCheck.attachment_id !=
                                                                remotePhotoItem.attachment_id)
                            {
                                // we have a duplicate, so delete the remote copy of this file
                                try
                                {
                                    ArrayList<Integer> deleteList = new ArrayList<>();
                                    deleteList.add (remotePhotoItem.attachment_id);
                                    m_server.deleteMediaPermanently(deleteList);
                                }
                                catch (Throwable e)
                                {
                                    Log.w (LOG_TAG, e);
                                }
                                dupe = true;
                            }
                        }
                        if (!dupe)
                        {
                            Log.v (LOG_TAG, "SyncTrace: download add " + remotePhotoItem.toString());
                            m_photoDownloadList.add(remotePhotoItem);
                        }
                    }
                }
            }
        }
    }

    //==============================
    // repairDBPhotos
    //==============================
    // This function goes through the local media list that does not exist in the photos table and
    // attempts to repair the issue by re-downloading the recipe information from the server and then
    // importing the missing photo.
    private void repairDBPhotos(ArrayList<MediaListItem> mediaListItems)
    {
        // The early return allows a null list; otherwise it only acts on live media rows whose
        // photo row is missing or marked deleted.
        if (mediaListItems == null)
        {
            return;
        }
        ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(m_context);
        for (MediaListItem mediaListItem : mediaListItems)
        {
            Photo photo = adapter.getPhoto(mediaListItem.photo_id);
            if (mediaListItem.date_deleted == null && (photo == null ||
                    photo.getDateDeleted() != null))
            {
                // parent holds the recipe's server post ID. If it is -1, the item is refreshed
                // from the server. If it is still -1 afterwards, or the refresh fails, the item is
                // skipped.
                int recipe_post_id = mediaListItem.parent;
                if (recipe_post_id == -1)
                {
                    try
                    {
                        mediaListItem =
                                m_server.refreshMediaListItem(mediaListItem);
                        recipe_post_id = mediaListItem.parent;
                    }
                    catch (XMLRPCException e)
                    {
                        Log.w(LOG_TAG, e);
                        continue;
                    }
                    if (recipe_post_id == -1)
                    {
                        Log.w(LOG_TAG, "No parent for " + mediaListItem);
                        continue;
                    }
                }
                SyncListItem syncItem = adapter.getSyncItem(recipe_post_id);
                if (syncItem != null)
                {
                    try
                    {
                        // The recipe is fetched again with forcing enabled so the local copy is
                        // current before the missing photo is rebuilt.
                        m_server.getRecipe(syncItem.post_id, true);

                        Recipe recipe = adapter.getRecipeNoItems(syncItem.recipe_id, false);
                        if (recipe != null)
                        {
                            // The third argument is true only when the recipe has no photos yet.
                            // The photo reuses the media item's photo ID, so the existing media
                            // row matches it again.
                            Photo p = new Photo (mediaListItem.photo_id,
                                    recipe.getId(m_context), recipe.getPhotos().size() == 0, "");
                            p.processNewPhoto(m_context);
                            recipe.addPhoto(p);

                            adapter.saveRecipeNoItems(recipe);
                            syncItem = adapter.getSyncItem(recipe_post_id);
                            // This queues a recipe update, but m_updateList is drained by
                            // syncRecipes, which already ran this run. The update is therefore
                            // sent on the next run.
                            m_updateList.add(syncItem);
                        }
                    }
                    catch (Throwable e)
                    {
                        Log.w(LOG_TAG, e);
                    }
                }
            }
        }
    }

    private void verifyAllPhotos()
    {
        // Checks every local media row against the server, one call per row, and uploads any
        // missing file. Only XMLRPCFault is caught here; other exceptions propagate.
        ArrayList<MediaListItem> items = ChefTapDBAdapter.getInstance(m_context).getMediaList();
        for (MediaListItem item : items)
        {
            if (!m_server.fileExistsOnServer(item, false))
            {
                try
                {
                    m_server.uploadMediaFile(item);
                }
                catch (XMLRPCFault e)
                {
                    Log.e(LOG_TAG, "Unable to upload missing photo", e);
                }
            }
        }
    }

    //==============================
    // syncMedia
    //==============================
    @SuppressWarnings("RedundantThrows")
    private boolean syncMedia() throws Throwable
    {
        // Writing each step as "call && success" puts the call first, so every step still runs
        // after an earlier failure. Only a cancel stops the chain.
        boolean success = true;
        success = uploadPhotos(m_photoUploadList) && success;
        if (isCanceled())
        {
            return false;
        }

        success = downloadPhotos(m_photoDownloadList) && success;
        if (isCanceled())
        {
            return false;
        }

        deleteLocalPhotos(m_photoLocalDeleteList);

        if (isCanceled())
        {
            return false;
        }

        success = deleteRemotePhotos(m_photoRemoteDeleteList) && success;
        if (isCanceled())
        {
            return false;
        }

        // The lists are cleared only when no cancel occurred, matching the recipe stage.
        m_photoUploadList.clear();
        m_photoDownloadList.clear();
        m_photoLocalDeleteList.clear();
        m_photoRemoteDeleteList.clear();

        // A count mismatch after the transfers triggers a full per-photo verification, but it does
        // not change the returned result.
        int serverMediaCount = m_server.getMediaCount();
        int localMediaItemCount = ChefTapDBAdapter.getInstance(m_context).getMediaListCount();
        if (localMediaItemCount > serverMediaCount)
        {
            Log.e (LOG_TAG, "The number of photos on the server do not match the number of photos we have!");
            verifyAllPhotos();
        }

        Log.i (LOG_TAG, "syncMedia() returning " + success);
        return success;
    }

    //==============================
    // uploadPhotos
    //==============================
    // uploadPhotos, downloadPhotos, and deleteLocalPhotos are for classes of photo items:
    //      uploadPhotos - found here locally, not found on the server
    //      downloadPhotos - found on the server, not found here locally
    //      deleteLocalPhotos - deleted from the server, found here and needs deleting
    private boolean uploadPhotos(ArrayList<MediaListItem> uploadList) throws Throwable
    {
        boolean success = true;

        // Deduplicated by photo_id. The float counters drive the progress text, e.g. the 3rd of 8
        // items gives 37.5, which "%3.0f" rounds to " 38%".
        uploadList = stripDuplicateMedia(uploadList);
        float mCurrent = 0;
        float mTotal = uploadList.size();

        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);

        for (MediaListItem item : uploadList)
        {
            sendStatus
                    (m_context, "Uploading photos " + String.format("%3.0f", (++mCurrent / mTotal * 100)) + "%");
            Log.v (LOG_TAG, "SyncTrace: upload " + item.toString());
            try
            {
                boolean result = m_server.uploadMediaFile(item);
                // mark that we failed
                if (!result || !success)
                {
                    success = false;
                }
                m_updatesSent = true;
            }
            catch (Throwable e)
            {
                Log.w (LOG_TAG, e);
                // Upload errors are logged and skipped while online, and rethrown once the network
                // is gone.
                if (!m_networkManager.isConnected())
                {
                    throw e;
                }
            }
            if (isCanceled())
            {
                return false;
            }
        }
        // The second pass reloads each item from the database to get its current attachment ID.
        // Items that still have no ID, or that the server cannot confirm, are retried.
        ArrayList<MediaListItem> mediaToRedo = new ArrayList<>();
        mCurrent = 0;
        for (MediaListItem item : uploadList)
        {
            if (item == null || item.photo_id == null)
            {
                continue;
            }
            item = dbAdapter.getMediaListItem (item.photo_id);
            if (item == null)
            {
                continue;
            }
            try
            {
                Photo photo = dbAdapter.getPhoto(item.photo_id);
                if (photo == null)
                {
                    continue;
                }
                File f = new File (photo.getPath(m_context));
                // Missing files, and files under 1024 bytes, are skipped without verification or
                // retry.
                if (!f.exists() || f.length() < 1024)
                {
                    Log.v (LOG_TAG, "SyncTrace: photo doesn't exist " +
                            photo.getPath(m_context));
                    continue;
                }
                sendStatus
                        (m_context, "Verifying photos "
                                + String.format("%3.0f", (++mCurrent / mTotal * 100)) + "%");
                Log.v (LOG_TAG, "SyncTrace: checking " + item.toString());
                if (!m_server.fileExistsOnServer(item, true) || item.attachment_id == -1)
                {
                    // An unconfirmed upload counts as a broken link, which turns the finishedSync
                    // flag false even if a retry succeeds later.
                    m_brokenLinks = true;
                    mediaToRedo.add(item);
                }
            }
            catch (Throwable e)
            {
                Log.w (LOG_TAG, e);
            }
            if (isCanceled())
            {
                return false;
            }
        }
        // The postfix increment compares the old value. Checks see 0 through 9 and recurse, and
        // the 11th check sees 10 and stops, so there are at most 10 redo passes per run. The
        // retry's own result is not combined into success.
        if (mediaToRedo.size() > 0 && m_photoRedoTries++ < 10)
        {
            uploadPhotos(mediaToRedo);
        }

        return success;
    }

    //==============================
    // downloadPhotos
    //==============================
    private boolean downloadPhotos(ArrayList<MediaListItem> downloadList)
    {
        boolean success = true;
        downloadList = stripDuplicateMedia(downloadList);
        float mCurrent = 0;
        float mTotal = downloadList.size();

        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);

        for (MediaListItem item : downloadList)
        {
            sendStatus(m_context, "Downloading photos " + String.format("%3.0f", (++mCurrent / mTotal * 100)) + "%");
            Log.v (LOG_TAG, "SyncTrace: download media " + item.toString());
            Photo photo = dbAdapter.getPhoto (item.photo_id);
            // If the photo is already on disk, only the media list row is refreshed from the
            // server item and no download happens.
            if (photo != null && photo.exists(m_context))
            {
                dbAdapter.updateMediaListItem(item);
                continue;
            }
            int status = m_server.downloadMediaFile(item);

            // 404, 403 and -1 are rewritten to OK but flagged as broken links. Any other non-OK
            // status, e.g. 500, makes the result false.
            if (status == HttpURLConnection.HTTP_NOT_FOUND ||
                    status == HttpURLConnection.HTTP_FORBIDDEN)
            {
                // source images will be missing on some clips this is okay
                m_brokenLinks = true;
                status = HttpURLConnection.HTTP_OK;
            }
            else if (status == -1)
            {
                m_brokenLinks = true;
                status = HttpURLConnection.HTTP_OK;
            }

            // mark that we failed
            if (status != HttpURLConnection.HTTP_OK || !success)
            {
                success = false;
            }
            if (isCanceled())
            {
                return false;
            }
        }
        return success;
    }

    //==============================
    // deleteLocalPhotos
    //==============================
    private void deleteLocalPhotos(ArrayList<MediaListItem> deleteList)
    {
        // Progress is computed inside the loop, so an empty list never evaluates the division.
        float mTotal = deleteList.size();
        float mCurrent = 0;

        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
        for (MediaListItem item : deleteList)
        {
            sendStatus(m_context, "Processing photos " + String.format("%3.0f", (++mCurrent / mTotal * 100)) + "%");
            Log.v (LOG_TAG, "SyncTrace: delete local media " + item.toString());
            // The media row is removed before the photo is looked up and deleted, so both records
            // go away even if the photo row is missing.
            dbAdapter.removeMediaListItem (item.photo_id);
            Photo photo = dbAdapter.getPhoto(item.photo_id);
            dbAdapter.deletePhotoPermanantly(photo);
        }
    }

    //==============================
    // deleteRemotePhotos
    //==============================
    private boolean deleteRemotePhotos(ArrayList<MediaListItem> deleteList) throws XMLRPCException
    {
        // Unlike deleteRemoteRecipes, the batch call is made even when the list is empty. The
        // local copies are then deleted regardless of the server's answer.
        deleteList = stripDuplicateMedia(deleteList);
        ArrayList<Integer> remoteIdList = new ArrayList<>();
        for (MediaListItem item : deleteList)
        {
            Log.v (LOG_TAG, "SyncTrace: delete remote media " + item.toString());
            remoteIdList.add(item.attachment_id);
        }
        if (isCanceled())
        {
            return false;
        }

        boolean success = m_server.deleteMedia(remoteIdList);
        deleteLocalPhotos (deleteList);
        return success;
    }

    //==============================
    // stripDuplicateMedia
    //==============================
    private ArrayList<MediaListItem> stripDuplicateMedia(ArrayList<MediaListItem> list)
    {
        // Keeps the first item for each photo_id in the original order, keeps every item with a
        // null photo_id, and drops null items. For example, [A(p1), B(p2), C(p1)] becomes [A, B].
        ArrayList<MediaListItem> newList = new ArrayList<>();
        HashMap<String, Boolean> duplicateChecker = new HashMap<>();
        for (MediaListItem item : list)
        {
            if (item == null)
            {
                continue;
            }
            if (item.photo_id == null)
            {
                newList.add(item);
            }
            else if (duplicateChecker.get(item.photo_id) == null)
            {
                newList.add(item);
                duplicateChecker.put(item.photo_id, true);
            }
        }
        return newList;
    }

    //==============================
    // stripDuplicateSync
    //==============================
    private ArrayList<SyncListItem> stripDuplicateSync(ArrayList<SyncListItem> list)
    {
        // Same rule as stripDuplicateMedia, keyed on recipe_id: the first occurrence wins, null-ID
        // items are all kept, and null items are dropped.
        ArrayList<SyncListItem> newList = new ArrayList<>();
        HashMap<String, Boolean> duplicateChecker = new HashMap<>();
        for (SyncListItem item : list)
        {
            if (item == null)
            {
                continue;
            }
            if (item.recipe_id == null)
            {
                newList.add(item);
            }
            else if (duplicateChecker.get(item.recipe_id) == null)
            {
                newList.add(item);
                duplicateChecker.put(item.recipe_id, true);
            }
        }
        return newList;
    }

    //==============================
    // syncProducts
    //==============================
    private void syncProducts()
    {
        Log.v (LOG_TAG, "Syncing products");
        sendStatus(m_context, "Syncing products");
        // merge local and server products, keeping the newest version of each
        try
        {
            ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
            ArrayList<Product> local = dbAdapter.getProductSyncList();
            ArrayList<Product> server = m_server.getGroceryProducts();
            // If both sides are empty, the stage does nothing. Any failure in the block is logged
            // and the sync carries on.
            if (local.size() > 0 || server.size() > 0)
            {
                ArrayList<Product> newList = new ArrayList<>();
                for (Product serverProduct : server)
                {
                    boolean found = false;
                    for (Product localProduct : local)
                    {
                        if (localProduct.getId().equals(serverProduct.getId()))
                        {
                            // Matching is by exact ID. The server copy wins only when it is
                            // strictly newer, so equal timestamps keep the local copy.
                            if (localProduct.getDateModified().before(serverProduct.getDateModified()))
                            {
                                found = true;
                                newList.add(serverProduct);
                            }
                            else
                            {
                                found = true;
                                newList.add(localProduct);
                            }
                            break;
                        }
                    }
                    if (!found)
                    {
                        newList.add(serverProduct);
                    }
                }
                // Local products the server does not have are appended after the merged server
                // products.
                for (Product localProduct : local)
                {
                    boolean found = false;
                    for (Product product : newList)
                    {
                        if (localProduct.getId().equals(product.getId()))
                        {
                            found = true;
                            break;
                        }
                    }
                    if (!found)
                    {
                        newList.add(localProduct);
                    }
                }
                // clean up any empty products
                for (int i = newList.size() - 1; i > -1; i--)
                {
                    // Names that are empty, or made only of spaces and apostrophes (e.g. " ' "),
                    // are dropped. A name like "a'" is kept. These products are neither saved
                    // locally nor sent.
                    Product product = newList.get(i);
                    if (product.getName().length() == 0 ||
                            product.getName().replaceAll("[ ']", "").length() == 0)
                    {
                        newList.remove (i);
                    }
                }
                for (Product product : newList)
                {
                    // A product is promoted to primary when the database says it should be; an
                    // existing primary flag is never cleared here.
                    if (!product.isPrimary() && dbAdapter.productShouldBePrimary(product))
                    {
                        product.setPrimary(true);
                    }
                    dbAdapter.saveProduct (product, null, false);
                }
                // The full merged list is sent to the server after the local saves.
                m_server.updateGroceryProducts(newList);
            }
        }
        catch (Throwable e)
        {
            Log.e (LOG_TAG, "Unable to sync products", e);
        }
    }

    //==============================
    // syncGroceryLists
    //==============================
    private void syncGroceryLists()
    {
        Log.v (LOG_TAG, "Syncing grocery lists");
        sendStatus(m_context, "Syncing grocery lists");
        // merge local and server lists
        try
        {
            ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
            GroceryListCollection localLists =
                    GroceryListCollection.getSyncList(m_context);
            GroceryListCollection serverLists = m_server.getGroceryLists();
            // With both sides present, the server lists are merged into the local collection,
            // deleted lists are purged, and the result is pushed, saved and reloaded into the
            // shared instance. With only the local side, it is pushed as is. If only the server
            // side is present, nothing changes.
            if (localLists != null && serverLists != null)
            {
                localLists.sync(m_context, serverLists);
                localLists.purgeDeletedPermanently (m_context);
                m_server.updateGroceryLists(localLists);
                dbAdapter.saveGroceryLists (localLists, false);
                GroceryListCollection.reloadInstance(m_context);
            }
            else if (localLists != null)
            {
                m_server.updateGroceryLists (localLists);
            }
        }
        catch (Throwable e)
        {
            Log.e (LOG_TAG, "Unable to sync grocery lists", e);
        }
    }

    //==============================
    // syncMealSlots
    //==============================
    private void syncMealSlots()
    {
        Log.v (LOG_TAG, "Syncing meal slots");
        sendStatus(m_context, "Syncing meal types");
        ArrayList<MealSlot> serverSlots;

        // fetch meal slots from the server - if not possible, just exit
        try
        {
            // If the server slots cannot be read, the stage ends without any local change.
            serverSlots = m_server.getMealSlots();
        }
        catch (Throwable e)
        {
            Log.e(LOG_TAG, "Failed to get meal slots", e);
            return;
        }

        // build a master list to send back to the server
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
        ArrayList<MealSlot> localSlots = dbAdapter.getMealSlots(true);
        ArrayList<MealSlot> mealSlots = new ArrayList<>();

        for (MealSlot serverSlot : serverSlots)
        {
            boolean found = false;
            // The loop runs backwards because matched local slots are removed, and whatever local
            // slots remain are appended as local-only. IDs match ignoring case, and the local copy
            // wins ties.
            for (int i = localSlots.size() - 1; i > -1; --i)
            {
                MealSlot localSlot = localSlots.get(i);
                if (serverSlot.getId().equalsIgnoreCase(localSlot.getId()))
                {
                    found = true;
                    localSlots.remove(localSlot);
                    if (serverSlot.getDateModified().after(localSlot.getDateModified()))
                    {
                        mealSlots.add(serverSlot);
                    }
                    else
                    {
                        mealSlots.add(localSlot);
                    }
                }
            }
            if (!found)
            {
                mealSlots.add(serverSlot);
            }
        }
        mealSlots.addAll(localSlots);

        // send the updated meal slots to the server
        try
        {
            // A failed server update is only logged. The merged slots are still saved locally
            // below.
            m_server.updateMealSlots(mealSlots);
        }
        catch (XMLRPCException e)
        {
            Log.e(LOG_TAG, "Unable to sync meal slots", e);
        }

        // update the local copy
        dbAdapter.saveMealSlots(mealSlots);
    }

    //==============================
    // syncFoodMenus
    //==============================
    private void syncFoodMenus()
    {
        Log.v (LOG_TAG, "Syncing menus");
        sendStatus(m_context, "Syncing menus");
        ArrayList<FoodMenu> serverMenus;

        try
        {
            // As with meal slots, a failed read ends the stage with nothing changed.
            serverMenus = m_server.getFoodMenus();
        }
        catch (Throwable e)
        {
            Log.e (LOG_TAG, "Unable to retrieve food menus from server");
            return;
        }

        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
        ArrayList<FoodMenu> localMenus = dbAdapter.getFoodMenus(true);
        ArrayList<FoodMenu> mealMenus = new ArrayList<>();

        for (FoodMenu serverMenu : serverMenus)
        {
            boolean found = false;
            // Same merge as meal slots: case-insensitive ID match, backwards loop with removal,
            // strictly newer server copy wins, local copy wins ties, local-only menus appended.
            for (int i = localMenus.size() - 1; i > -1; --i)
            {
                FoodMenu localMenu = localMenus.get(i);
                if (serverMenu.getId().equalsIgnoreCase(localMenu.getId()))
                {
                    found = true;
                    localMenus.remove(localMenu);
                    if (serverMenu.getDateModified().after(localMenu.getDateModified()))
                    {
                        mealMenus.add(serverMenu);
                    }
                    else
                    {
                        mealMenus.add(localMenu);
                    }
                }
            }
            if (!found)
            {
                mealMenus.add(serverMenu);
            }
        }
        mealMenus.addAll(localMenus);

        try
        {
            // Any server failure is logged, and the merged menus are saved locally regardless.
            m_server.updateFoodMenus(mealMenus);
        }
        catch (Throwable e)
        {
            Log.e (LOG_TAG, "Unable to update food menus on the server", e);
        }
        dbAdapter.saveFoodMenus(mealMenus);
    }

    //==============================
    // syncMeals
    //==============================
    private void syncMeals()
    {
        Log.v (LOG_TAG, "Syncing meal plan");
        sendStatus(m_context, "Syncing meal plan");
        ArrayList<Meal> serverMeals;

        try
        {
            // Both sides are limited to meals changed since the cutoff. After syncRecipes resets
            // the cutoff to 0, this covers every meal.
            serverMeals = m_server.getMeals (m_lastSync);
        }
        catch (Throwable e)
        {
            Log.e (LOG_TAG, "Unable to retrieve server meal list");
            return;
        }

        // don't save the newer local meals to the database yet, we have to sync them back up first.
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(m_context);
        ArrayList<Meal> localMeals = dbAdapter.getMealsModifiedSince (m_lastSync);
        ArrayList<Meal> mealPlan = new ArrayList<>();

        // find the newest of each meal and save those to the database locally
        for (Meal serverMeal : serverMeals)
        {
            boolean found = false;
            // A strictly newer server meal is saved locally right away. Otherwise the local meal
            // is kept for upload and is not re-saved locally.
            for (int i = localMeals.size() - 1; i > -1; --i)
            {
                Meal localMeal = localMeals.get(i);
                if (serverMeal.getId().equalsIgnoreCase(localMeal.getId()))
                {
                    found = true;
                    localMeals.remove(localMeal);
                    if (serverMeal.getDateModified().after(localMeal.getDateModified()))
                    {
                        dbAdapter.saveMeal (serverMeal);
                    }
                    else
                    {
                        mealPlan.add(localMeal);
                    }
                }
            }
            // save meals not found locally
            if (!found)
            {
                // Server-only meals are saved straight to the database.
                dbAdapter.saveMeal (serverMeal);
            }
        }
        // anything remaining in local is a new meal
        mealPlan.addAll(localMeals);
        // update the server with all the new local meals
        try
        {
            // Sends the local meals that won a comparison plus all local-only meals. A failure
            // here is only logged.
            m_server.updateMeals(mealPlan);
        }
        catch (Throwable e)
        {
            Log.e (LOG_TAG, "Unable to sync meals", e);
        }

    }

    //==============================
    // isCanceled
    //==============================
    private boolean isCanceled()
    {
        // The network check runs outside the lock. Once connectivity is lost, the cancel becomes
        // sticky for the rest of the run, even if the network returns.
        boolean hasNW = m_networkManager.isConnected();
        boolean canceled;
        synchronized (m_sSyncSync)
        {
            if (!hasNW)
            {
                m_canceled = true;
            }
            canceled = m_canceled;
        }
        return canceled;
    }

    //==============================
    // cancelSync
    //==============================
    static public void cancelSync()
    {
        // Only sets the flag. A running sync notices it at its next isCanceled check, between
        // stages or items. If no run is active, the next start clears it.
        synchronized (m_sSyncSync)
        {
            m_canceled = true;
        }
    }

    //==============================
    // sendStatus
    //==============================
    static public void sendStatus (Context context, String status)
    {
        // Reads the static silent flag, so status text is dropped for the entire silent run.
        if (!m_silent)
        {
            SplashActivity.sendStatus (context, status);
        }
    }

    /**
     * Writes the same static flag that onPerformSync overwrites from the request extras at each
     * start.
     */
    static void setSilent (boolean silent)
    {
        m_silent = silent;
    }

    //==============================
    // onSyncCanceled
    //==============================
    @Override
    public void onSyncCanceled()
    {
        // nothing to do
    }
}
