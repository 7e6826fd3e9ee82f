package com.tormedor.cheftap.importer.services;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.LongSparseArray;

import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;
import com.tormedor.cheftap.ui.recipelist.RecipeListFragment;

/**
 * Runs a database restore from an IntentService, optionally followed by a backup.
 */
public class BackupRestoreService extends IntentService {
  private static final String LOG_TAG = "BackupRestoreService";
  private static final int    NOTIFICATION_ID = 1;

  /**
   * Holds the ids of work items already handled. Entries are only added, never removed, so a
   * finished id stays finished while the process lives.
   */
  private static final LongSparseArray<Boolean> m_workItems = new LongSparseArray<>();

  /**
   * Static so callers can check it without a reference to the service. It is true only while
   * onHandleIntent is running.
   */
  private static boolean m_isActive = false;

  private boolean m_shareBackup = false;

  public BackupRestoreService() { super("BackupRestoreService"); }

  @Override
  protected void onHandleIntent(Intent workIntent) {
    m_isActive = true;
    m_shareBackup = false;

    // Run a restore, if requested.
    if (workIntent.getBooleanExtra("com.cheftap.run_restore", false)) {
      Log.i(LOG_TAG, "Running a restore...");
      SplashActivity.sendStatus(this, "Restoring snapshot...");

      // The steps below run after the restore, so they act on the restored database.
      ChefTapDBAdapter.sdRestoreDB(this);

      //--- clear the fetched import url record
      ChefTapDBAdapter.clearImportURLs(this);

      RecipeListFragment.setAdapter(this);

      //--- reset the stored timestamp
      final SharedPreferences pref = Preferences.getDefaultSharedPreferences(this, false);
      SharedPreferences.Editor editor = pref.edit();
      editor.putLong(Preferences.LAST_SYNC, 0L);
      editor.apply();

      // This may queue a second start when the FTS step also reports work. IntentService handles
      // queued intents one at a time, so the upgrades never overlap.
      startService(new Intent(this, RecipeUpgradeService.class));
    }

    // Always add recipes to the FTS index; start the upgrader if that reports work to do.
    ChefTapDBAdapter.getInstance(this);
    if (ChefTapDBAdapter.getInstance(this).addAllRecipesToFTS()) {
      startService(new Intent(this, RecipeUpgradeService.class));
    }

    // Runs a backup, if requested. Forced takes priority.
    if (workIntent.getBooleanExtra("com.cheftap.force_backup", false)) {
      Log.i( LOG_TAG, "Running a manual backup..." );
      ChefTapDBAdapter.sdBackupDB( this, true );
      m_shareBackup = true;
    } else if (ChefTapDBAdapter.needsBackup(this)) {
      Log.i( LOG_TAG, "Running a scheduled backup...." );
      if (ChefTapDBAdapter.backup(this)) {
        m_shareBackup = true;
      }
    }

    // Notify listeners that the sync has finished.
    Intent sync = new Intent("com.tormedor.cheftap.syncFinished");
    // Forced backups always set this flag. Scheduled backups set it only when backup() returned
    // true.
    sync.putExtra("com.cheftap.share_backup", m_shareBackup);
    sendBroadcast(sync);

    Intent listRefresh = new Intent("com.tormedor.cheftap.recipeListChanged");
    sendBroadcast(listRefresh);

    // Mark the work item finished.
    synchronized (m_workItems) {
      m_workItems.put(workIntent.getLongExtra("com.cheftap.backup_workitem", -1L), true);
    }

    // Sent after the broadcasts and the work-item record, so listeners are told before the
    // notification goes away.
    stopForeground(true);

    m_isActive = false;
  }

  /**
   * An intent without the work-item extra is recorded under -1. So isWorkItemFinished(-1) turns
   * true after any such intent.
   */
  public static boolean isWorkItemFinished(long workItem) {
    synchronized (m_workItems) {
      return m_workItems.get(workItem) != null;
    }
  }

  public static boolean isActive() { return m_isActive; }

}
