/*
 * Runs the app's startup sequence behind a splash screen, then hands off to the main screen, an
 * account-locked dialog or the beta-end screen. doTheNextThing is a state machine over boolean
 * step flags: storage permission, backup or restore, inventory, database load, sync request, then
 * any stored sync error dialog, then finishUp. Each step either sets its flag and re-enters
 * doTheNextThing directly, or starts asynchronous work. That work re-enters it through a broadcast
 * receiver, an AsyncTask's onPostExecute, a dialog button or an activity result. Most step flags
 * are saved in onSaveInstanceState and restored in init, so a recreated activity resumes at the
 * same step rather than restarting it.
 */
package com.tormedor.cheftap.holo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Process;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebViewDatabase;
import android.widget.TextView;
import android.widget.Toast;

import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.authenticator.SigninActivity;
import com.tormedor.cheftap.beta.R;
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
import com.tormedor.cheftap.logging.ConfigureLog4J;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.sync.SyncAdapter;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.PermissionManager;
import com.tormedor.cheftap.utils.billing.google.IabHelper;
import com.tormedor.cheftap.utils.billing.google.Purchase;

import java.io.File;
import java.util.Collection;
import java.util.Date;

import org.xmlrpc.android.XMLRPCException;

/**
 * Implements NetworkManagerCallback so the NetworkManager built with this activity can call
 * retryConnection or cancel. The permission callback lets the storage permission answer reach
 * onRequestPermissionsResult.
 */
public class SplashActivity extends AppCompatActivity implements NetworkManagerCallback, ActivityCompat.OnRequestPermissionsResultCallback {
	
    private static final String LOG_TAG = "SplashActivity";
	
	/**
	 * Set only when write permission is granted; while it is false, each doTheNextThing call asks
	 * for the permission again.
	 */
	private boolean 		  m_permissionsRequested = false;
	private boolean           m_backupFinished = false;
	private boolean           m_dbFinished = false;
	private boolean           m_syncFinished = false;
	/**
	 * Starts true, so the inventory step in doTheNextThing is passed over unless the flag is
	 * cleared; ServerVerifyTask sets it back to true when it ends.
	 */
	private boolean 		  m_inventoryFinished = true;
	/**
	 * Millisecond timestamp identifying the backup request sent to BackupRestoreService, with -1
	 * meaning no request has been sent yet. It is saved so a recreated activity checks the same
	 * item instead of starting another.
	 */
	private long              m_backupWorkItem = -1;
	private boolean           m_manualSync = false;
	private boolean           m_runRestore = false;
	private boolean 		  m_forceBackup = false;
	/**
	 * Server clock in the form DBTime takes, fetched by ServerInfoTask. -1 means unknown, which
	 * skips both time skew checks; it is not saved with the instance state.
	 */
	private long 			  m_serverTime = -1;
	
	/**
	 * Dialog built by m_syncErrorReceiver for activation or suspension errors; doTheNextThing
	 * shows it only once the permission, backup, DB and sync steps are done.
	 */
	private AlertDialog 	  m_syncError = null;	
	private NetworkManager 	  m_networkManager = null;
	/**
	 * Static, so the resolved sync account outlives this activity and is reused by later instances
	 * while its name still matches the current username.
	 */
	private static Account    m_curAccount = null;
	/**
	 * Set by m_statusReceiver; once it is true, the one-minute fallback in startDBTask no longer
	 * forces the DB step to finish.
	 */
	private boolean			  m_messageReceived = false;

	IabHelper 				  m_helper;
	private TextView 		  m_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {		

		// requestWindowFeature has to be called before the content view is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.hide();
		}

		setContentView(R.layout.splash);

		m_networkManager = new NetworkManager(this);

		m_helper = new IabHelper(this);
		m_helper.enableDebugLogging(true);
		
		m_message = (TextView) findViewById(android.support.design.R.id.message);
		
		// Obtains the WebView database through a WebViewContext wrapper; the returned instance is
		// not kept.
		WebViewDatabase.getInstance(new WebViewContext(this, "ChefTapApp"));
		
        // Receivers are registered before init and doTheNextThing so that broadcasts from any step
        // started there reach this activity; onDestroy unregisters them.
        IntentFilter filter = new IntentFilter("com.tormedor.cheftap.syncProgress");
        registerReceiver(m_statusReceiver, filter);
        
        filter = new IntentFilter("com.tormedor.cheftap.syncFinished");
        registerReceiver(m_syncFinishedReceiver, filter);

		filter = new IntentFilter("com.tormedor.cheftap.syncError");
		registerReceiver(m_syncErrorReceiver, filter);

		// init settles the step flags first, so doTheNextThing starts at the first unfinished
		// step.
		init(savedInstanceState);
		doTheNextThing();
	}

	/**
	 * Reposts itself on the first child of the content view until layout has given that view a
	 * non-zero size, because the blur is drawn to fit it. With no child it does nothing.
	 */
	private void setBackground() {
		ViewGroup cv = (ViewGroup)findViewById(android.R.id.content);
		ViewGroup child = (ViewGroup)cv.getChildAt(0);
		if (child != null) {
			if ((child.getHeight() < 1) || (child.getWidth() < 1)) {
				// Wait until the layout has a size
				child.post(new Runnable() {
					@Override
					public void run() {
						setBackground();
					}
				});
			} else {
				Photo.setBlurredBackground(this, null, child);
			}
		}
	}

	/**
	 * Restores the step flags from a saved bundle, or otherwise reads the manual sync, restore and
	 * forced backup requests from the launching intent, each false when absent.
	 */
	private void init(Bundle savedInstanceState) {
		
		Log.i(LOG_TAG, "Init...");
		
		if (savedInstanceState != null) {
			
			m_permissionsRequested = savedInstanceState.getBoolean("com.cheftap.permissions_requested");
			m_backupFinished = savedInstanceState.getBoolean("com.cheftap.backup_finished");
			m_backupWorkItem = savedInstanceState.getLong("com.cheftap.backup_workitem");
			m_dbFinished = savedInstanceState.getBoolean("com.cheftap.db_finished");
			m_syncFinished = savedInstanceState.getBoolean("com.cheftap.sync_finished");
			m_manualSync = savedInstanceState.getBoolean("com.cheftap.manual_sync");
			m_runRestore = savedInstanceState.getBoolean("com.cheftap.run_restore");
			m_forceBackup = savedInstanceState.getBoolean("com.cheftap.force_backup");

		} else {

			m_manualSync = getIntent().getBooleanExtra("com.cheftap.manual_sync", false);
			
			boolean autoSync = true; 
			if (!m_manualSync && !autoSync) {
				m_syncFinished = true;
			}

			m_runRestore = getIntent().getBooleanExtra("com.cheftap.run_restore", false);
			m_forceBackup = getIntent().getBooleanExtra("com.cheftap.force_backup", false);
		}
		
		// A restore always counts as a manual sync, which also keeps startDBTask off its fast
		// path.
		if (m_runRestore) {
			m_manualSync = true;
		}
	}

	/**
	 * Advances startup by running the first step whose flag is still false. Steps that finish at
	 * once set their flag and recurse. Asynchronous steps return and are resumed later by
	 * m_syncFinishedReceiver, task callbacks, dialog buttons, onActivityResult or the
	 * NetworkManagerCallback methods.
	 */
	private void doTheNextThing() {

		if (!m_permissionsRequested) {
			// Returns after asking. A grant sets the flag in onRequestPermissionsResult, and the
			// ServerInfoTask started from setupExternalDirectory calls back here from its
			// onPostExecute.
			PermissionManager.askExternalDirWritePermission(this);

		} else if (!m_backupFinished)	{

			Log.i(LOG_TAG, "Do a backup if necessary");
			// A value other than -1 means a request was already sent, for example before a
			// rotation, so no second service start is made.
			if (m_backupWorkItem == -1) {
				Log.i(LOG_TAG, "No currently running backup");
				// The current time in milliseconds becomes the work item id that the service
				// reports against.
				m_backupWorkItem = new Date().getTime();
				Intent intent = new Intent(this, BackupRestoreService.class);
				intent.putExtra("com.cheftap.force_backup", m_forceBackup);
				intent.putExtra("com.cheftap.run_restore", m_runRestore);
				intent.putExtra("com.cheftap.backup_workitem", m_backupWorkItem);
				startService(intent);
				
			} else if (BackupRestoreService.isWorkItemFinished(m_backupWorkItem)) {
				Log.i(LOG_TAG, "Backup work item finished. " + m_backupWorkItem);
				m_backupFinished = true;
				doTheNextThing();
			}

		} else if (!m_inventoryFinished) {
			Log.i(LOG_TAG, "Inventory check");
			m_inventoryFinished = true;
			doTheNextThing();
			
		} else if (!m_dbFinished) {

			Log.i(LOG_TAG, "Starting DB task");
			startDBTask();

		} else if (!m_syncFinished) {

			Log.i(LOG_TAG, "Starting sync");
			boolean time_ok = true;
			// Repeats the skew check made after ServerInfoTask, but here the OK button also marks
			// the sync step done, so no sync is requested.
			if (m_serverTime != -1) {

				DBTime serverDate = new DBTime(m_serverTime);
				DBTime deviceDate = new DBTime();

				// The comparison is strict: a span of 26 hours shows the warning and holds the
				// flow until OK is pressed, while a span of exactly 25 does not.
				if (serverDate.getSpanHours(deviceDate) > 25) {

					time_ok = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.time_skew_warning_title);
					builder.setMessage(String.format(getString(R.string.time_skew_warning_body), serverDate.getUserTime(), deviceDate.getUserTime()) + getString(R.string.time_skew_warning_no_sync));
					builder.setNeutralButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							m_syncFinished = true;
							doTheNextThing();
						}

					});
					builder.create().show();

					Log.i(LOG_TAG, "The device time is wrong! Server: " + serverDate.getUserTime() + " Device time: " + deviceDate.getUserTime());
				}
			}

			if (time_ok) {

				// First check if there is an Internet connection
				if (m_networkManager.isConnected()) {

					// Attempt to start sync
					AccountManager accountMgr = AccountManager.get(this);
					// Looks the account up again when none is cached or the cached name no longer
					// matches the stored username, ignoring case.
					if ((m_curAccount == null) || !m_curAccount.name.equalsIgnoreCase(ChefTapDBAdapter.getCurrentUsername(this))) {
						m_curAccount = null;
						Account[] accounts = accountMgr.getAccountsByType("com.tormedor.cheftap.acct_type");
						String username = ChefTapDBAdapter.getCurrentUsername(this);
						// An empty username, or no accounts of this type, leaves m_curAccount null
						// and no sync is requested.
						if ((accounts != null) && (accounts.length > 0) && (username.length() != 0)) {
							for (int i=0; i<accounts.length; i++) {
								// Compares lowercased names; if several accounts match, the last
								// one wins.
								if (accounts[i].name.toLowerCase().equals(username.toLowerCase())) {
									m_curAccount = accounts[i];
								}
							}
						}
					}
					if (m_curAccount != null) {
						m_messageReceived = false;
						Bundle bundle = new Bundle();
						// The manual and expedited extras ask the sync framework to run the sync
						// now rather than on its own schedule.
						bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
						bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
						ContentResolver.requestSync(m_curAccount, "com.tormedor.cheftap", bundle);
						// The DB flag is checked before the sync flag, so clearing it makes the
						// recursive call below rerun the DB step. Startup then waits on
						// startDBTask again before finishing.
						m_dbFinished = false;
					}
					m_syncFinished = true;
					doTheNextThing();

				} else if (m_networkManager.useWifiOnly() && (!m_networkManager.isWiFiOnlyDevice()) && m_manualSync) {

					// If WiFi only is turned on display options to turn it off
					m_networkManager.displayWIfiSettingDialog(this);

				} else {
					
					// Otherwise just continue...
					m_syncFinished = true;
					doTheNextThing();
					
				}
				
			}
			
		} else if (m_syncError != null) {

			// Reached only after the sync step; the dialog keeps control until one of its buttons
			// or a cancel leads to finishUp.
			try {
				// The dialog's buttons, or cancelling it, call finishUp
				m_syncError.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finishUp();
					}
				});
				m_syncError.show();
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Unable to display sync error.", t);
				finishUp();
			}

		} else {

			finishUp();

		}
	}
	
	/**
	 * Final step: the beta-end screen takes priority, then a locked account blocks entry with a
	 * dialog, and otherwise the main screen opens. Each path finishes this activity, the locked
	 * path only once a button is pressed.
	 */
	private void finishUp() {
		
		Log.i(LOG_TAG, "Finishing startup");
				
		if (BetaEndActivity.updateWarning() || BetaEndActivity.updateAvailable(this) || BetaEndActivity.isBetaOver()) {
			
			Intent intent = new Intent(this, BetaEndActivity.class);
			startActivity(intent);
			finish();
			
		} else {
			
			final UserInfo userInfo = ChefTapDBAdapter.getInstance(this).getCurrentUser();
			// A null user is not treated as locked and goes straight to the main screen.
			if ((userInfo != null) && userInfo.accountLocked) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.account_locked_dialog_title);
				builder.setMessage(R.string.account_locked_dialog_body);
				builder.setPositiveButton("Contact Support", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						// Email customer service
						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						sendIntent.setType("text/rfc1521");
						sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
						sendIntent.putExtra(Intent.EXTRA_SUBJECT,getString(R.string.account_locked_email_subject, userInfo.username));
						sendIntent.putExtra(Intent.EXTRA_TEXT,getString(R.string.account_locked_email_body));
						startActivity(sendIntent);
						finish();
					}
				});
				builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				// Not cancelable, so the user has to press one of the two buttons, and each of
				// them finishes the activity.
				builder.setCancelable(false);
				builder.create().show();
			} else {
				
				// Go to the app if everything is ok
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				// Tells recipeListChanged receivers that the list may differ after the startup
				// work.
				sendBroadcast(new Intent("com.tormedor.cheftap.recipeListChanged"));
				finish();
			}
		}
	}

	/**
	 * Skips the load when recipes are already loaded and nothing forces a reload; a restore,
	 * forced backup or manual sync always starts the task.
	 */
	private void startDBTask() {
		
		if (RecipeListFragment.recipesLoaded() && !m_runRestore && !m_forceBackup && !m_manualSync) {
			
			m_dbFinished = true;
			doTheNextThing();
			
		} else {
			
			// The task ends by broadcasting syncFinished, which m_syncFinishedReceiver turns into
			// m_dbFinished = true.
			new StartDBTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
			// Move on if no status message has arrived in time
			getWindow().getDecorView().postDelayed(new Runnable() {

				@Override
				public void run() {
					// Acts only if no status broadcast arrived within 60000 ms and the DB step is
					// still open. If any message arrived, the flow waits for the task's broadcast
					// instead.
					if (!m_messageReceived && !m_dbFinished) {
						m_dbFinished = true;
						doTheNextThing();
					}
				}
				
			}, 60000); // Allow one minute from starting DB task to receiving first message
		}
	}

	@Override
	public void onBackPressed() {
		
		// Don't let the user escape the splash screen until the sync and DB finished
		if (m_dbFinished && m_syncFinished) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		
		// Let the RecipeUpgradeService resume
		RecipeUpgradeService.m_sPauseRecipeUpgrade = false;

		super.onPause();
	}

	@Override
	protected void onResume() {
		
		// Ask the RecipeUpgradeService to pause
		RecipeUpgradeService.m_sPauseRecipeUpgrade = true;

		super.onResume();
	}

    /**
     * Each receiver is unregistered in its own try, so a failure on one does not skip the others
     * or the helper disposal.
     */
    @Override
   	protected void onDestroy() {
    	
        try {
        	unregisterReceiver(m_statusReceiver);
        } catch (Throwable t) {
        	// Must not have registered ;)
        }
        
        try {
        	unregisterReceiver(m_syncFinishedReceiver);
        } catch (Throwable t) {
        	// Must not have registered ;)
        }
        
        try {
        	unregisterReceiver(m_syncErrorReceiver);
        } catch (Throwable t) {
        	// Must not have registered ;)
        }
			
    	Log.d(LOG_TAG, "Destroying helper.");
        
    	// The helper is disposed and dropped so nothing uses it after the activity is destroyed.
    	if (m_helper != null) {
    		m_helper.dispose();
    	}
    	m_helper = null;

        super.onDestroy();
    }
    
	/**
	 * Keys match those read in init. m_serverTime, m_syncError and m_inventoryFinished are not
	 * saved, so a recreated activity starts with no server time and no stored error dialog.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		outState.putBoolean("com.cheftap.permissions_requested", m_permissionsRequested);
		outState.putBoolean("com.cheftap.backup_finished", m_backupFinished);
		outState.putLong("com.cheftap.backup_workitem", m_backupWorkItem);
		outState.putBoolean("com.cheftap.db_finished", m_dbFinished);
		outState.putBoolean("com.cheftap.sync_finished", m_syncFinished);
		outState.putBoolean("com.cheftap.manual_sync", m_manualSync);
		outState.putBoolean("com.cheftap.run_restore", m_runRestore);
		outState.putBoolean("com.cheftap.force_backup", m_forceBackup);

		super.onSaveInstanceState(outState);
	}

    /**
     * Only the first result is read, as a single permission is requested. An empty array means the
     * request was cancelled, and the flag stays false.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		switch (requestCode) {
			case PermissionManager.PERMISSION_REQUEST_WRITE_EXTERNAL: {

				// If request is cancelled, the result arrays are empty.
				if (grantResults.length != 0) {

					if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						setupExternalDirectory();
						m_permissionsRequested = true;
					} else {
						// Denial shows the rationale and leaves m_permissionsRequested false.
						PermissionManager.showExternalDirectoryRationale(this);
					}
				}
				break;
			}
		}
	}

    /**
     * Runs once the storage permission is granted. It sets up logging and the no-media files, logs
     * device details, blurs the background and tracks the page. Last, it starts ServerInfoTask,
     * whose onPostExecute resumes doTheNextThing.
     */
    private void setupExternalDirectory() {

		// Initialize logging
		ConfigureLog4J.configure();

		Photo.createNoMediaFiles();
		  
		Log.i(LOG_TAG, "Primary PID:" + Process.myPid());

		// Log phone info, version, etc
		Log.i(LOG_TAG, ChefTapApp.getDeviceInfo(this));
		Log.i(LOG_TAG, "ChefTap directory: " + PermissionManager.getExternalDirectory() + File.separator + "ChefTap" + File.separator);

		// Apply blur to background
		setBackground();

		// Track the splash page opening
		try {
			int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			Log.i(LOG_TAG, "SplashActivity/" + versionCode);
			ChefTapApp.tracker.trackPageView("SplashActivity/" + versionCode);
			ChefTapApp.tracker.trackEvent("Report", "Device Info", ChefTapApp.getDeviceInfo(this), 1);
		} catch (Throwable t) {
			Log.w(LOG_TAG, t);
		}

		// Check server time and log user in
		try {
			new ServerInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		} catch (Throwable t) {
			Log.w(LOG_TAG, t);
		}
	}

    /**
     * Shows progress text sent by sendStatus, and records that a message arrived, which disarms
     * the startDBTask timeout.
     */
    BroadcastReceiver m_statusReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			m_messageReceived = true;
			String message = intent.getStringExtra("com.cheftap.message");
			
			if ((message != null) && (message.length() > 0)) {
				if (m_message == null) {
					m_message = (TextView) findViewById(android.support.design.R.id.message);
				}
				if (m_message != null) { // findViewById can return null
					m_message.setText(message);
				}
			}
		}
	};
	
	/**
	 * One broadcast resumes whichever step is waiting, chosen by the flags: the backup first, then
	 * the sync step, then the DB step. For example, a backup finishing with share_backup true
	 * shows the share dialog. Its No button, or the SAVE_BACKUP result, rebroadcasts without that
	 * extra, and that second broadcast marks the backup finished.
	 */
	BroadcastReceiver m_syncFinishedReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (!m_backupFinished) {
				if (intent.getBooleanExtra("com.cheftap.share_backup", false)) {
					shareBackup(SplashActivity.this);
				} else {
					m_backupFinished = true;
					doTheNextThing();
				}
			} else if (m_dbFinished && !m_syncFinished) {
				// A missing sync_result extra counts as success, so only an explicit false shows
				// the failure toast.
				if (!intent.getBooleanExtra("com.cheftap.sync_result", true)) {
					Toast.makeText(SplashActivity.this, R.string.toast_sync_failed, Toast.LENGTH_LONG).show();
				}
				m_syncFinished = true;
				doTheNextThing();
			} else if (!m_dbFinished) {
				m_dbFinished = true;
				doTheNextThing();
			}
		}
		
	};

	/**
	 * Turns a sync error type into a follow-up: an update notice screen, a stored dialog for
	 * activation or suspension, or the sign-in screen. An unknown or missing type (-1) does
	 * nothing.
	 */
	BroadcastReceiver m_syncErrorReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			int errType = intent.getIntExtra("com.cheftap.sync_error_type", -1);
			AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
			switch (errType) {
				case IntentExtras.SYNC_ERROR_UPGRADE: // App version too old
					Intent i = new Intent(SplashActivity.this, NotificationActivity.class);
					String title = getString(R.string.sync_error_min_version_title);
					String message = getString(R.string.sync_error_min_version_body);
					i.putExtra("com.cheftap.is_notification", true);
					i.putExtra("com.cheftap.title", title);
					i.putExtra("com.cheftap.message", message);
					i.putExtra("com.cheftap.is_update", true);
					startActivity(i);
					// finishUp runs once the remaining steps are done
					break;
				case IntentExtras.SYNC_ERROR_ACTIVATE: // Account not activated
					builder.setTitle(R.string.sync_error_activate_title);
					builder.setMessage(R.string.sync_error_activate_body);
					builder.setPositiveButton(R.string.button_text_resend_activation, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
							final Server server = new Server(SplashActivity.this, "", "");
							// The resend is a network call, so it runs on the thread pool while
							// finishUp proceeds without waiting for it.
							AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

								@Override
								public void run() {
									try {
										UserInfo userInfo = ChefTapDBAdapter.getInstance(SplashActivity.this).getCurrentUser();
										server.resendActivation(userInfo.username);
									} catch (XMLRPCException e) {
										Log.e(LOG_TAG, "Unable to resend activation link", e);
									}
								}
							});
							finishUp();
						}
					});
					builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finishUp();
						}
					});
					break;
				case IntentExtras.SYNC_ERROR_SUSPENDED: // Account suspended
					
					String serverMessage = intent.getStringExtra("com.cheftap.sync_error_message");
					// A null or empty server message falls back to the default text.
					if ((serverMessage == null) || (serverMessage.length() == 0)) {
						serverMessage = getString(R.string.sync_error_suspended_default_message);
					}
					
					builder.setTitle(R.string.sync_error_suspended_title);
					builder.setMessage(String.format(getString(R.string.sync_error_suspended_body), serverMessage));
					builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finishUp();
						}
					});
					break;
				case IntentExtras.SYNC_ERROR_SIGNIN: // Sign in required
					
					Intent accountIntent = new Intent(SplashActivity.this, SigninActivity.class);
					// When sign-in returns, onActivityResult reruns doTheNextThing.
					startActivityForResult(accountIntent, RequestCodes.SIGN_IN);
					break;
			}
			
			// Only these two cases fill in the builder, so only they store a dialog for
			// doTheNextThing to show.
			if ((errType == IntentExtras.SYNC_ERROR_ACTIVATE) || (errType == IntentExtras.SYNC_ERROR_SUSPENDED)) {
				m_syncError = builder.create();
			}
		}
	};

	/**
	 * Called from StartDBTask on a worker thread; the broadcast reaches m_statusReceiver, which
	 * sets the text on the main thread. Null or empty messages are dropped.
	 */
	public static void sendStatus(Context context, String message) {
		if ((message != null) && (message.length() != 0)) {
			Intent intent = new Intent("com.tormedor.cheftap.syncProgress");
			intent.putExtra("com.cheftap.message", message);
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Asks whether to share the backup zip. Yes opens a chooser under SAVE_BACKUP so
	 * onActivityResult resumes the flow; No broadcasts syncFinished directly. Either broadcast
	 * carries no share_backup extra, so the backup step then completes.
	 */
	public static void shareBackup(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.share_backup_dialog_title);
		builder.setMessage(R.string.share_backup_dialog_body);
		builder.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// Share the backup file
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("application/zip");

				// The file name is the current username directly followed by the fixed zip name,
				// inside the backup folder under the external directory.
				String dest = PermissionManager.getExternalDirectory() + File.separator + "ChefTap" + File.separator + "backup" + File.separator + ChefTapDBAdapter.getCurrentUsername(activity) + "ChefTapBak.zip";
				// FileProvider requires the authority to match a provider declared for the app and
				// the file to lie within its configured paths; otherwise it throws
				// IllegalArgumentException.
				Uri uri = FileProvider.getUriForFile(activity, "com.tormedor.cheftap.beta.provider", new File(dest));

				sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
				activity.startActivityForResult(Intent.createChooser(sendIntent, activity.getText(R.string.share_backup_file)), RequestCodes.SAVE_BACKUP);

				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent intent = new Intent("com.tormedor.cheftap.syncFinished");
				activity.sendBroadcast(intent);
			}
		});
		builder.create().show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case RequestCodes.SAVE_BACKUP:

				// Resume sync process
				Intent intent = new Intent("com.tormedor.cheftap.syncFinished");
				sendBroadcast(intent);

				break;
			// Runs whether or not sign-in succeeded, so the flow picks up at the first unfinished
			// step.
			case RequestCodes.SIGN_IN:
				// Continue after sign in
				doTheNextThing();
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Reruns whichever step is pending, here normally the sync step.
	 */
	@Override
	public void retryConnection() {
		doTheNextThing();
	}

	/**
	 * Gives up the sync step and moves on to the remaining steps.
	 */
	@Override
	public void cancel() {
		m_syncFinished = true;
		doTheNextThing();
	}

	/**
	 * Sends each purchase's JSON and signature to the server, consumes purchases of the test SKU,
	 * refreshes the user record, then marks the inventory step finished. A failed verification is
	 * logged and the loop continues with the next purchase.
	 */
	private class ServerVerifyTask extends AsyncTask<Void, Void, Void> {
		
		private Collection<Purchase> m_purchases = null;
		private Server m_server = null;
		
		public ServerVerifyTask(Collection<Purchase> purchases) {
			m_purchases  = purchases;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			
			UserInfo userInfo = ChefTapDBAdapter.getInstance(SplashActivity.this).getCurrentUser();
			String username = userInfo.username;
			String password = userInfo.password;
			m_server = new Server(SplashActivity.this, username, password);
			
			for (Purchase p : m_purchases) {
				String signedData = p.getOriginalJson();
				String json = p.getSignature();
				try {
					m_server.verifyPurchase(signedData, json);
				} catch (XMLRPCException e) {
					Log.e(LOG_TAG, "Unable to verify purchase", e);
				}
			}
			
			for (Purchase p : m_purchases) {
				if (p.getSku().equals("android.test.purchased")) {
					// Consumption is started with no listener, so its outcome is not awaited.
					m_helper.consumeAsync(p, null);
				}
			}

			try {
				m_server.getUserInfo();
				ChefTapDBAdapter.getInstance(SplashActivity.this).addUpdateUser(userInfo);
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Error refreshing user info", t);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the main thread after the background work, so the flag change and the
			// resumed flow happen in order there.
			m_inventoryFinished = true;
			doTheNextThing();
		}
	}
	
	/**
	 * Loads the DB off the main thread. Any error is logged and onPostExecute still broadcasts, so
	 * a failed load still lets startup continue.
	 */
	private class StartDBTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context... params) {
			
			try {
				// Temp files are left alone while a sync is in progress.
				if (!SyncAdapter.isSyncing()) {
					sendStatus(params[0], "Clearing cached files...");
					Photo.deleteTempFiles();
				}

				new ProductImporter(params[0]);
				sendStatus(params[0], "Loading recipes...");
				RecipeListFragment.setAdapter(params[0]);
				
				//  Start the RecipeUpgradeService
				Intent intent = new Intent(params[0], RecipeUpgradeService.class);
				params[0].startService(intent);
			} catch (Throwable t) {
				Log.e(LOG_TAG, "Unable to load the DB", t);
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Allow regular flow to continue (by broadcasting sync complete)
			Intent intent = new Intent("com.tormedor.cheftap.syncFinished");
			sendBroadcast(intent);
		}
	}
	
	/**
	 * When online, checks sign-in and fetches the server time on a worker thread. Offline, or on
	 * any error, m_serverTime stays -1 and the skew check is skipped.
	 */
	private class ServerInfoTask extends AsyncTask<Context, Void, Void> {

		@Override
		protected Void doInBackground(Context ... context) {
			if (m_networkManager.isConnected()) {
				try {

					Log.i(LOG_TAG, "Getting server info...");
					UserInfo localInfo = ChefTapDBAdapter.getInstance(context[0]).getCurrentUser();
					
					// Without a local user, the server object keeps blank credentials and is used
					// only for the server info request.
					String username = "";
					String password = "";
					Server server = new Server(context[0], username, password);
					server.setTimeouts(5000);
					if (localInfo != null) {

						Log.i(LOG_TAG, "Checking sign in...");
						localInfo.retrieveAccount(context[0]);
						username = localInfo.username;
						password = localInfo.password;
						server = new Server(context[0], username, password);
						server.setTimeouts(5000);
						// Only a successful login replaces the stored user with the server's copy.
						if (server.checkLogin()) {
							UserInfo serverInfo = server.getUserInfo();
							ChefTapDBAdapter.getInstance(SplashActivity.this).addUpdateUser(serverInfo);
						}
					}

					server.getServerInfo();
					// AsyncTask makes this write visible to onPostExecute on the main thread.
					m_serverTime = server.getServerTime();

				} catch (Throwable t) {
					// Can't get the server time at the moment.
					Log.w(LOG_TAG, t);
				}
			}
			return null;
		}

		/**
		 * Either continues at once or, when the clocks differ by more than 25 hours, waits for the
		 * warning's OK button. Unlike the check in doTheNextThing, this one does not skip sync.
		 */
		@Override
		protected void onPostExecute(Void result) {
			// Proceed
			
			boolean time_ok = true;
			if (m_serverTime != -1) {
			
				Log.i(LOG_TAG, "Verifing device time...");
				DBTime serverDate = new DBTime(m_serverTime);
				DBTime deviceDate = new DBTime();
				
				if (serverDate.getSpanHours(deviceDate) > 25) {

					time_ok = false;
					AlertDialog.Builder builder = new AlertDialog.Builder(SplashActivity.this);
					builder.setTitle(R.string.time_skew_warning_title);
					builder.setMessage(String.format(getString(R.string.time_skew_warning_body), serverDate.getUserTime(), deviceDate.getUserTime()) + getString(R.string.time_skew_warning_end));
					builder.setNeutralButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							doTheNextThing();
						}
					});
					builder.create().show();

					Log.i(LOG_TAG, "The device time is wrong! Server: " + serverDate.getUserTime() + " Device time: " + deviceDate.getUserTime());
				}
			}
			
			if (time_ok) {
				doTheNextThing();
			}
		}
	}
}
