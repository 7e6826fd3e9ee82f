/*
 * Builds the account row of the slide-out menu: account type, a recipe quota bar for limited
 * accounts, the time of the next allowed sync with its progress, an upgrade button and a Sync Now
 * button. getView reloads the current user, the recipe counts and the last sync time every time it
 * runs. scheduleRefresh calls getView again on the saved parent every ten minutes while the row
 * stays attached to a window. Sync Now leads to startSync, which checks connectivity and free
 * space; for a free account with a sync span, it first asks the server for its recipe count on a
 * background thread, then shows a warning or a confirmation. The class is also the NetworkManager
 * callback, so a retry from the Wi-Fi dialog runs startSync again.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tormedor.cheftap.authenticator.SigninActivity;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.NetworkManagerCallback;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.SyncListItem;
import com.tormedor.cheftap.sync.SyncService;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.ViewHolder;
import com.tormedor.cheftap.utils.managers.PermissionManager;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlrpc.android.XMLRPCException;

public class MainSlideoutItemAccount extends MainSlideoutItem 
                                implements NetworkManagerCallback {
  private static final String LOG_TAG = "MainSlideoutItemAccount";

  /** 
   *  Data
   */
  private UserInfo      m_userInfo   = null;
  /**
   * Guards scheduleRefresh, so only one refresh is pending at a time. It is cleared when the
   * refresh runs, which posts the next one while the row is still in a window.
   */
  private boolean       m_scheduled = false;

  /*************************************************************************
   *  Support classes
   */
  
  private SlidingFragmentActivity m_activity = null;

  // Save the parent of the m_view for refresh timer
  private ViewGroup m_parent = null;

  /*************************************************************************
   *  Construction
   */
  public MainSlideoutItemAccount(SlidingFragmentActivity activity, 
                          String title,
                          String subtitle,
                          MainSlideoutItem.Action action,
                          UserInfo userInfo) {
    super(title, subtitle, false/*isSection*/, action);

    m_activity = activity;
    m_userInfo = userInfo;

    // If the first timer fires before any getView call, m_parent and m_view are still null, so
    // that run neither redraws nor reschedules; the next getView call starts a new timer.
    scheduleRefresh();
  }

  /**
   * Get account view
   * 
   * Account type
   * Num recipes
   * Upgrade / get more recipes
   * Next Sync
   * Sync Now
   */
  @Override
  public View getView(ViewGroup parent) {
    // The parent is kept so the refresh timer can rebuild the row without going through the list
    // adapter.
    m_parent = parent;
    // A row shown again after its refresh stopped starts refreshing again.
    scheduleRefresh();
    // The layout is inflated once and reused; each later call only updates the children of the
    // same view.
    if (m_view == null) {
      m_view = View.inflate(parent.getContext(), R.layout.main_slideout_item_account, null);
    }

    // The user is reloaded from the database on each call and replaces the one given to the
    // constructor, so account changes appear on the next refresh.
    m_userInfo = ChefTapDBAdapter.getInstance(m_activity).getCurrentUser();

    // Show the info area
    ViewHolder.get(m_view, R.id.info).setVisibility(View.VISIBLE);
    ((ImageView) ViewHolder.get(m_view, R.id.caret)).setImageResource(R.drawable.ic_action_collapse);

    //
    //  Account type
    //
    Context context = parent.getContext();
    TextView accountTypeTv = (TextView) ViewHolder.get(m_view, R.id.account_type);
    // Account type 0 is shown as free; any other value is shown as pro.
    if (m_userInfo.getAccountType() == 0) {
      accountTypeTv.setText(context.getString(R.string.free_account));
    }
    else {
      accountTypeTv.setText(context.getString(R.string.pro_account));
    }

    //
    //  Progress x of y recipes
    //
    if (m_userInfo.unlimitedRecipes()) {
      // With unlimited recipes the whole quota block is hidden, so the recipe count is not read
      // from the database at all.
      ViewHolder.get(m_view, R.id.num_recipes).setVisibility(View.GONE);
    }
    else {
      ViewHolder.get(m_view, R.id.num_recipes).setVisibility(View.VISIBLE);
      int recCount = ChefTapDBAdapter.getInstance(context).getRecipeCount();
      ProgressBar pbar = (ProgressBar) ViewHolder.get(m_view, R.id.progress_num_recipes);
      TextView recTV   = (TextView)    ViewHolder.get(m_view, R.id.x_of_y_recipes);

      // Once the local count reaches the server's free limit, the bar is hidden and the text asks
      // for a pro account. For example, with maxFree 50, 50 recipes show the pro message, while 30
      // recipes show the x-of-y text and a bar at 30 out of 50.
      if (recCount >= m_userInfo.serverInfo.maxFree) {
        recTV.setText(R.string.needs_pro_account);
        pbar.setVisibility(View.GONE);
      }
      else {
        String recStr = String.format(context.getString(R.string.x_of_y_recipes), 
            recCount, m_userInfo.serverInfo.maxFree);
        recTV.setText(recStr);
        pbar.setMax(m_userInfo.serverInfo.maxFree);
        pbar.setProgress(Math.min(recCount, m_userInfo.serverInfo.maxFree));
        pbar.setVisibility(View.VISIBLE);
      }
    }

    //
    // Next Sync
    //
    boolean showSync = true;
    SharedPreferences preferences = Preferences.getDefaultSharedPreferences(m_activity, true);
    long nowTime  = System.currentTimeMillis();
    // A stored value of 0 means no sync has been recorded, which later keeps the next-sync line
    // hidden.
    long lastSync = preferences.getLong(Preferences.LAST_SYNC, 0L);

    // Edge case: the clock can be set earlier than the last sync time.
    // If the last sync is ahead of the time now, reset the last sync time to now.
    if (nowTime < lastSync) {
      Log.e(LOG_TAG, "Time skew!!! Now: " + new DBTime(nowTime).getUserTime("%b %d %I:%M %p"));
      Log.e(LOG_TAG, "Time skew!!! Last sync: " + new DBTime(lastSync).getUserTime("%b %d %I:%M %p"));
      SharedPreferences.Editor prefsEditor = preferences.edit();
      prefsEditor.putLong(Preferences.LAST_SYNC, nowTime);
      prefsEditor.apply();
      // The local value is updated too, so the rest of this call uses the corrected time and not
      // the value from before the write.
      lastSync = nowTime;
    }

    new DBTime(lastSync);

    // Both next-sync views are hidden first, so a reused view does not keep them after the account
    // becomes unlimited or the span drops to zero.
    ViewHolder.get(m_view, R.id.next_sync).setVisibility(View.GONE);
    ViewHolder.get(m_view, R.id.progress_next_sync).setVisibility(View.GONE);
    // The next-sync line appears only for limited syncing, after at least one recorded sync, and
    // with a positive span.
    if (!m_userInfo.unlimitedSyncing() && (lastSync > 0 && m_userInfo.syncSpan() > 0L)) {
      ViewHolder.get(m_view, R.id.next_sync).setVisibility(View.VISIBLE);
      ViewHolder.get(m_view, R.id.progress_next_sync).setVisibility(View.VISIBLE);
      // The next allowed sync is the last sync time plus the account's span, both in milliseconds.
      long nextSync = lastSync + m_userInfo.syncSpan();
      DBTime nextSyncDBTime = new DBTime(nextSync);
      String nextSyncUserTime = nextSyncDBTime.getUserTime("%b %d %I:%M %p");

      TextView syncTV = (TextView) ViewHolder.get(m_view, R.id.next_sync);
      String nextSyncStr = String.format(context.getString(R.string.next_sync_at), 
          nextSyncUserTime);
      syncTV.setText(nextSyncStr);

      // The progress should go from the time of the last sync up until the next sync
      ProgressBar pbar = (ProgressBar) ViewHolder.get(m_view, R.id.progress_next_sync);
      // The values are in seconds so they fit in an int. Example: with the last sync at 12:00 and
      // a one-hour span, next is 3600; at 12:15, now is 900, so the bar is a quarter full and Sync
      // Now is hidden. Only after 13:00, when now exceeds next, does the button return.
      int next   = (int) ((nextSync - lastSync) / 1000L);
      pbar.setMax(next);
      int now = (int) ((nowTime - lastSync) / 1000L);
      pbar.setProgress(Math.min(now, next));

      // Don't show sync now if it will be too soon
      if (now > next) {
        showSync = true;
      }
      else {
        showSync = false;
      }

      Log.i(LOG_TAG, "Next sync: " + new DBTime(nextSync).getUserTime("%b %d %I:%M %p"));
      Log.i(LOG_TAG, "Next sync max: " + next + " Next sync progress: " + now);
    }

    //
    //  Don't show sync if there are recipes that need to be upgraded.
    //
    if (ChefTapDBAdapter.getInstance(m_activity).getRecipesToUpgrade().size() > 0) {
      Log.i(LOG_TAG, "Not showing the Sync button because there are recipes that need to be upgraded");
      showSync = false;
    }

    //
    // Upgrade button
    //  - shown when a pro account is available
    //
    if (m_userInfo.proAccountAvailable()) {
      Button upgradeBtn = (Button) ViewHolder.get(m_view, R.id.go_pro);
      upgradeBtn.setVisibility(View.VISIBLE);
      // The discounted label is chosen only while discountExpiry is after the current time.
      if ((m_userInfo.discountExpiry != null) && 
          m_userInfo.discountExpiry.after(new DBTime())) {
        upgradeBtn.setText(R.string.go_pro_discount);
      }
      // Each call sets a new listener that replaces the one from the previous refresh.
      upgradeBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Server.launchGoProPage(m_activity);
        }
      });
    }
    else {
      // Without an available pro account the upgrade button is hidden, and no listener is set.
      ViewHolder.get(m_view, R.id.go_pro).setVisibility(View.GONE);
    }

    //
    // Sync Now
    //
    TextView syncBtn = (TextView) ViewHolder.get(m_view, R.id.sync_now);

    // The button is a TextView whose listener is reattached on every call, like the upgrade
    // button's.
    if (showSync) {
      syncBtn.setVisibility(View.VISIBLE);
      syncBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          startSync();
        }
      });
    }
    else {
      syncBtn.setVisibility(View.GONE);
    }

    return m_view;
  }

  /*************************************************************************
   *  Support
   */
  private void startSync() {
    // Without a connection, a Wi-Fi-only setting on a device that also has mobile data leads to
    // the Wi-Fi settings dialog, with this object as its callback; in every other offline case a
    // simple alert with only an OK button appears.
    NetworkManager nm = new NetworkManager(m_activity);
    if (!nm.isConnected()) {
      if (nm.useWifiOnly() && !nm.isWiFiOnlyDevice()) {
        nm.displayWIfiSettingDialog(this);
      }
      else {
        // No connection
        AlertDialog.Builder adb = new AlertDialog.Builder(m_activity);
        adb.setTitle(R.string.sync_no_net_title);
        adb.setMessage(R.string.sync_no_net_body);
        adb.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface arg0, int arg1) {
            arg0.dismiss();
          }
        });
        AlertDialog dialog = adb.create();
        dialog.show();
      }
    }
    else {
      // A free-space value under 100 ends the sync attempt here, and this method itself shows
      // nothing.
      float freeSpace = PermissionManager.checkStorageAndWarn(m_activity);
      if (freeSpace < 100.0f) {
        return;
      }

      // Only free accounts with a limited sync span go through the server count check and a
      // dialog; all other accounts start the sync at once.
      if ((m_userInfo.getAccountType() == 0) &&
        (m_userInfo.syncSpan() > 0L)) {
        // The server call runs on the thread pool to keep network I/O off the UI thread.
        // doInBackground returns either a ready warning builder or null, and onPostExecute then
        // shows either that warning or a plain confirmation.
        new AsyncTask<Context, Void, AlertDialog.Builder>() {

          @Override
          protected AlertDialog.Builder doInBackground(Context... params) {
            try {
              Server server = new Server(params[0]);
              int serverCount = server.getRecipeCount();
              ServerInfo sinfo = new ServerInfo(params[0]);

              // Trip-wire, if the count is large enough
              if (serverCount >= sinfo.maxFree) {
                ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(params[0]);
                ArrayList<SyncListItem> unsyncedItems = dbAdapter.getUnsyncedRecipeList();
                if (unsyncedItems.size() > 0) {
                  AlertDialog.Builder adb = new AlertDialog.Builder(params[0]);
                  adb.setTitle(R.string.tripwire_warning_title);
                  StringBuilder sb = new StringBuilder(params[0].getString(R.string.tripwire_warning_body));
                  for (SyncListItem item : unsyncedItems) {
                    String entry = String.format("* %s \n", dbAdapter.getRecipeNoItems(item.recipe_id, true).getTitle());
                    sb.append(entry);
                  }
                  adb.setMessage(sb);
                  adb.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                      // The go-pro handler runs the account lookup and the token fetch on a
                      // separate background task, because blockingGetAuthToken blocks and must not
                      // run on the main thread.
                      new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                          AccountManager accountManager = 
                            AccountManager.get(m_activity);
                          String accountType = "com.tormedor.cheftap.acct_type";
                          Account[] accounts = accountManager.getAccountsByType(accountType);
                          Account account = null;
                          String currentAccount = ChefTapDBAdapter.getCurrentUsername(m_activity);
                          // Accounts are matched to the stored username by case-insensitive name;
                          // if several match, the last one is used.
                          if (accounts.length > 0 && (currentAccount.length() != 0)) {
                            for (Account a : accounts) {
                              if (a.name.toLowerCase().equals(currentAccount.toLowerCase())) {
                                account = a;
                              }
                            }
                          }

                          // The plain go-pro URL is the default. It is replaced by the login URL
                          // with the encoded username only when both the token fetch and
                          // cacheLogin succeed; any failure is logged, and the browser still opens
                          // with the default.
                          String serverUrl = Server.getGoProUrl();
                          try {
                            String token = accountManager.blockingGetAuthToken(
                                account, "com.tormedor.cheftap.token_type", true);
                            Server server = new Server(m_activity, account.name, token);
                            // Cache the login before calling login elsewhere.
                            server.cacheLogin();
  
                            serverUrl = Server.SERVER_HOST + "/wp-login.php?redirect_to=/go-pro/&log=" + Uri.encode(m_userInfo.username);
                          }
                          catch (Throwable th) {
                            Log.e(LOG_TAG, "Log cache error:", th);
                          }

                          Intent openInBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(serverUrl));
                          m_activity.startActivity(openInBrowser);
                          return null;
                        }
                      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                  });
                  // This choice deletes every local recipe that has not been synced, then starts
                  // the same sync as the other paths.
                  adb.setNegativeButton(R.string.button_text_delete_recipes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                      // Delete the unsynced recipes and sync
                      ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(m_activity);
                      ArrayList<SyncListItem> localUnsynced = adapter.getUnsyncedRecipeList();
                      for (SyncListItem item : localUnsynced) {
                        adapter.deleteRecipe(item.recipe_id);
                      }
                      // Sync again
                      SplashActivity.sendStatus(m_activity, "Starting sync");
                      SyncService.startSync(m_activity, true, true, false, false);
                    }
                  });

                  return adb;
                }
              }
            } catch (AuthenticatorException | OperationCanceledException | XMLRPCException | IOException exc) {
              Log.e(LOG_TAG, "Unable to check recipe count.", exc);
            }
            return null;
          }

          @Override
          protected void onPostExecute(AlertDialog.Builder adb) {
            // A non-null builder means the trip-wire fired; the sync then starts only through one
            // of that dialog's buttons.
            if (adb != null) {
              AlertDialog ad = adb.create();
              ad.show();
            }
            else {
              // Confirm the sync and start
              AlertDialog.Builder confirmAdb = new AlertDialog.Builder(m_activity);
              confirmAdb.setTitle(R.string.free_sync_confirm_title);
              confirmAdb.setMessage(R.string.free_sync_confirm_body);
              confirmAdb.setPositiveButton(R.string.button_text_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                  // Start the sync
                  SplashActivity.sendStatus(m_activity, "Starting sync");
                  SyncService.startSync(m_activity, true, true, false, false);
                  arg0.dismiss();
                }
              });
              confirmAdb.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                  arg0.dismiss();
                }
              });
              AlertDialog ad = confirmAdb.create();
              ad.show();
            }
          }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_activity);
      }
      else {
        // Pro accounts, and free accounts without a sync span, start syncing with no dialog.
        SplashActivity.sendStatus(m_activity, "Starting sync");
        SyncService.startSync(m_activity, true, true, false, false);
      }
    } 
  }

  /**
   * Refresh the view every 10 minutes.
   */
  private void scheduleRefresh() {
    if (m_scheduled) return;
    m_scheduled = true;

    // new Handler() binds to the looper of the thread that calls scheduleRefresh, so the refresh
    // and its getView call run on that same thread.
    new Handler().postDelayed(new Runnable() {

      @Override
      public void run() {
        try {
          if (m_parent != null) {
            getView(m_parent);
          }
        }
        catch (Throwable th) {
          // Ignore; the refresh is scheduled again below.
        }
        // The getView call above also calls scheduleRefresh, but it returns early because the flag
        // is still set; clearing the flag only here keeps just one timer pending.
        m_scheduled = false;
        // A row that left the list or a closed activity stops refreshing until getView shows it
        // again.
        if (m_view != null && m_view.getWindowToken() != null) {
          scheduleRefresh();
        }
      }
    }, 10*60*1000L);
  }


  /**
   * Finds the account whose name matches the stored username, ignoring case, and returns it or
   * null. When a username is stored but no matching account, or no account of this type, exists,
   * it opens sign-in before returning null.
   */
  private Account getCurrentAccount() {
    AccountManager accountManager = AccountManager.get(m_activity);
    String accountType = "com.tormedor.cheftap.acct_type";
    Account[] accounts = accountManager.getAccountsByType(accountType);
    Account account = null;
    String currentAccount = ChefTapDBAdapter.getCurrentUsername(m_activity);
    if ((accounts != null) && accounts.length > 0) {
      if (currentAccount.length() != 0) {
        for (Account a : accounts) {
          if (a.name.toLowerCase().equals(currentAccount.toLowerCase())) {
            account = a;
          }
        }

        // If there is a username in the DB, but not account, login again.
        if (account == null) {
          SigninActivity.showSignIn(m_activity, -1);
        }
      }
    } 
    else {
      // If there is a username in the DB, but not account, login again.
      if ((currentAccount != null) && (currentAccount.length() > 0)) {
        SigninActivity.showSignIn(m_activity, -1);
      }
    }
    return account;
  }

  /*************************************************************************
   *  NetworkManagerCallbacks
   */

  @Override
  public void retryConnection() {
    // Called from the Wi-Fi settings dialog; it runs the whole sync flow again, including the
    // connectivity check.
    startSync();
  }

  /**
   * Cancelling the Wi-Fi dialog needs no action here.
   */
  @Override
  public void cancel() {
  }

}
