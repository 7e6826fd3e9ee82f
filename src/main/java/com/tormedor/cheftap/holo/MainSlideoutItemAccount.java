/*
 * Builds the account row of the slide-out menu, showing free or pro status, recipe quota, a
 * countdown to the next allowed sync, a go-pro button and a sync-now button, and redraws itself
 * every ten minutes while on screen. getView re-reads the current user and shared preferences on
 * every call, so toggleInfo and the timed refresh both redraw by calling getView again on the last
 * parent. The expanded or collapsed state of the info section is kept under
 * "account_spinner_state", so a new instance opens the same way. startSync picks between a
 * no-network dialog, a server recipe-count check for free users with a limited sync span, or an
 * immediate sync; retryConnection re-enters it after the Wi-Fi dialog.
 */
package com.tormedor.cheftap.holo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tormedor.cheftap.authenticator.SigninActivity;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.NetworkManagerCallback;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.SyncListItem;
import com.tormedor.cheftap.sync.SyncService;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.ViewHolder;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlrpc.android.XMLRPCException;

public class MainSlideoutItemAccount extends MainSlideoutItem implements NetworkManagerCallback {
	private static final String LOG_TAG = "MainSlideoutItemAccount";
	/**
	 * Used for preferences, the database, dialogs and starting activities, including from
	 * background tasks.
	 */
	private SlidingFragmentActivity m_activity = null;
	/**
	 * Last parent given to getView; stays null until the first render, so toggleInfo and the timer
	 * do not redraw before then.
	 */
	private ViewGroup m_parent = null;
	private UserInfo m_userInfo = null;
	/**
	 * Mirrors the info section's visibility as "open" or "closed", the same strings stored in
	 * preferences.
	 */
	private String m_spinnerState = "open";
	/**
	 * Guards scheduleRefresh so at most one delayed redraw is pending.
	 */
	private boolean m_scheduled = false;

	/**
	 * Posts the first refresh at once; since scheduleRefresh creates a Handler with no Looper
	 * argument, the constructor must run on a thread that has a Looper, normally the main thread.
	 */
	public MainSlideoutItemAccount(SlidingFragmentActivity context, String title, String subtitle, Action action, UserInfo info) {
		super(title, subtitle, false, action);
		m_activity = context;
		m_userInfo = info;
		scheduleRefresh();
	}
	
	/**
	 * Flips the info section and caret, saves the new state, then redraws; the preference must be
	 * committed first because getView reads it back and would otherwise restore the old state.
	 */
	public void toggleInfo() {
		// Needs m_view, which exists only after getView, and the header click that calls this is
		// wired only there.
		if (ViewHolder.get(m_view, R.id.info).getVisibility() == View.VISIBLE) {
			ViewHolder.get(m_view, R.id.info).setVisibility(View.GONE);
			((ImageView)ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.caret)).setImageResource(com.tormedor.cheftap.beta.R.drawable.ic_action_expand);
			m_spinnerState = "closed";
		} else {
			ViewHolder.get(m_view, R.id.info).setVisibility(View.VISIBLE);			
			((ImageView)ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.caret)).setImageResource(com.tormedor.cheftap.beta.R.drawable.ic_action_collapse);
			m_spinnerState = "open";
		}
		SharedPreferences prefs = Preferences.getDefaultSharedPreferences(m_activity, true);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("account_spinner_state", m_spinnerState);
		edit.commit();
		// Errors from the redraw are swallowed so a failed refresh does not break the click.
		try {
			if (m_parent != null) {
				getView(m_parent);
			}
		} catch (Throwable t) {}		
	}
	
	@Override
	public View getView(ViewGroup parent) {
		// Kept so toggleInfo and the timer can redraw with the same parent.
		m_parent = parent;
		// A row shown again after its refresh stopped starts refreshing again.
		scheduleRefresh();
		// Inflated once and reused; later calls only rebind data and listeners.
		if (m_view == null) {
			m_view = View.inflate(parent.getContext(), com.tormedor.cheftap.beta.R.layout.main_slideout_item_account, null);
		}
		// The user is re-read on each render and replaces the one passed to the constructor, so
		// account changes show at the next redraw.
		m_userInfo = ChefTapDBAdapter.getInstance(m_activity).getCurrentUser();
		// Setting the listener replaces any earlier one, so rebinding on every render still
		// toggles once per click.
		ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.header).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				toggleInfo();
			}
		});
		SharedPreferences prefs = Preferences.getDefaultSharedPreferences(m_activity, true);
		// Default "open" applies when no state has been saved yet.
		if (prefs.getString("account_spinner_state", "open").equals("closed")) {
			ViewHolder.get(m_view, R.id.info).setVisibility(View.GONE);
			((ImageView)ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.caret)).setImageResource(com.tormedor.cheftap.beta.R.drawable.ic_action_expand);
			m_spinnerState = "closed";
		} else {
			ViewHolder.get(m_view, R.id.info).setVisibility(View.VISIBLE);			
			((ImageView)ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.caret)).setImageResource(com.tormedor.cheftap.beta.R.drawable.ic_action_collapse);
			m_spinnerState = "open";
		}

		Context context = parent.getContext();
		TextView text = (TextView) ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.account_type);
		// Type 0 is shown as a free account; any other value as pro.
		if (m_userInfo.getAccountType() == 0) {
			text.setText(context.getString(com.tormedor.cheftap.beta.R.string.free_account));
		} else  {
			text.setText(context.getString(com.tormedor.cheftap.beta.R.string.pro_account));
		}
		if (m_userInfo.unlimitedRecipes()) {
			ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.num_recipes).setVisibility(View.GONE);
		} else {
			ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.num_recipes).setVisibility(View.VISIBLE);
			int numRecipes = ChefTapDBAdapter.getInstance(context).getRecipeCount();
			ProgressBar progress = (ProgressBar) ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.progress_num_recipes);
			TextView recipeCountText = (TextView) ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.x_of_y_recipes);
			// With maxFree 20, 12 local recipes format the text with 12 and 20 and fill the bar to
			// 12 of 20; 20 or more show the needs-pro text and hide the bar.
			if (numRecipes >= m_userInfo.serverInfo.maxFree) {
				recipeCountText.setText(com.tormedor.cheftap.beta.R.string.needs_pro_account);
				progress.setVisibility(View.GONE);
			} else {
				recipeCountText.setText(String.format(context.getString(com.tormedor.cheftap.beta.R.string.x_of_y_recipes), numRecipes, m_userInfo.serverInfo.maxFree));
				progress.setMax(m_userInfo.serverInfo.maxFree);
				progress.setProgress(Math.min(numRecipes, m_userInfo.serverInfo.maxFree));
				progress.setVisibility(View.VISIBLE);			
			}
		}
		
		long now = System.currentTimeMillis();
		long timestamp = prefs.getLong(Preferences.LAST_SYNC, 0);
		Log.i(LOG_TAG, "Now: " + new DBTime(now).getUserTime("%b %d %I:%M %p"));
		Log.i(LOG_TAG, "Last sync: " + new DBTime(timestamp).getUserTime("%b %d %I:%M %p"));
		// A last sync later than now means the clock moved back; the stored value and local
		// timestamp are reset to now so elapsed time starts at zero instead of going negative.
		if (now < timestamp) {
			Log.e(LOG_TAG, "Time skew!!! Now: " + new DBTime(now).getUserTime("%b %d %I:%M %p"));
			Log.e(LOG_TAG, "Time skew!!! Last sync: " + new DBTime(timestamp).getUserTime("%b %d %I:%M %p"));
			SharedPreferences.Editor edit = prefs.edit();
			edit.putLong(Preferences.LAST_SYNC, now);
			edit.commit();			
			timestamp = now;
		}
		new DBTime(timestamp);
		// Sync is offered by default; only limited users with a recorded sync and a positive span
		// get the countdown that can withhold it.
		boolean syncAvailable = true;
		ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.next_sync).setVisibility(View.GONE);
		ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.progress_next_sync).setVisibility(View.GONE);
		// A timestamp of 0 is getLong's default, meaning no sync has been recorded, so no
		// countdown is shown.
		if (!m_userInfo.unlimitedSyncing() && timestamp > 0 && m_userInfo.syncSpan() > 0) {
			ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.next_sync).setVisibility(View.VISIBLE);
			ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.progress_next_sync).setVisibility(View.VISIBLE);			
			
			long nextsynctimestamp = timestamp + m_userInfo.syncSpan();
			DBTime nextSync = new DBTime(nextsynctimestamp);
			TextView nextSyncText = (TextView) ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.next_sync);
			nextSyncText.setText(String.format(context.getString(com.tormedor.cheftap.beta.R.string.next_sync_at), nextSync.getUserTime("%b %d %I:%M %p")));
			ProgressBar progress = (ProgressBar) ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.progress_next_sync);
			// nextsynctimestamp minus timestamp is just syncSpan, so max is the span in seconds: a
			// span of 3,600,000 ms gives 3600, and 1,800,000 ms elapsed gives current 1800, a
			// half-full bar with sync-now hidden until current exceeds 3600.
			int max = (int)((nextsynctimestamp - timestamp) / 1000L);
			progress.setMax(max);
			int current = (int)((now - timestamp) / 1000L);
			progress.setProgress(Math.min(current, max));
			syncAvailable = current > max;
			Log.i(LOG_TAG, "Next sync: " + new DBTime(nextsynctimestamp).getUserTime("%b %d %I:%M %p"));				
			Log.i(LOG_TAG, "Next sync max: " + max + " Next sync progress: " + current);				
		} 
		// Recipes awaiting upgrade hide sync-now even after the span has passed.
		if (ChefTapDBAdapter.getInstance(m_activity).getRecipesToUpgrade().size() > 0) {
			Log.i(LOG_TAG, "Not showing the Sync button because there are recipes that need to be upgraded");
			syncAvailable = false;
		}		
		
		if (m_userInfo.proAccountAvailable()) {
			Button goPro = (Button) ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.go_pro);
			goPro.setVisibility(View.VISIBLE);
			// The discount label is used only while discountExpiry lies in the future.
			if (m_userInfo.discountExpiry != null && m_userInfo.discountExpiry.after(new DBTime())) {
				goPro.setText(com.tormedor.cheftap.beta.R.string.go_pro_discount);				
			}
			goPro.setOnClickListener(new View.OnClickListener() {
				@SuppressLint("StaticFieldLeak")
                @Override
				public void onClick(View v) {
					// Runs off the main thread because blockingGetAuthToken blocks while the
					// account manager answers.
					AsyncTask<Void, Void, Void> checkRecipeTask = new AsyncTask<Void, Void, Void>() {
						@Override
						protected Void doInBackground(Void... arg0) {
							// get the current account
							Account curAccount = null;
							AccountManager accountMgr = AccountManager.get(m_activity);
							Account[] accounts = accountMgr.getAccountsByType("com.tormedor.cheftap.acct_type");
							String username = ChefTapDBAdapter.getCurrentUsername(m_activity);
							if (accounts.length <= 0 || username.length() == 0) {
							} else {
								// Matches the stored username case-insensitively; if several
								// accounts match, the last one wins.
								for (Account account : accounts) {
									if (account.name.toLowerCase().equals(username.toLowerCase())) {
										curAccount = account;
									}
								}
							}	
							
							// log in to see if you're not already logged in
							String url = Server.getGoProUrl();
							try {
								// If no account matched or the token or cacheLogin fails, the
								// Throwable is logged and url stays the plain go-pro address; on
								// success it becomes a login URL that redirects to the go-pro
								// page.
								String authtoken = accountMgr.blockingGetAuthToken(curAccount, "com.tormedor.cheftap.token_type", true);
								Server server = new Server(m_activity, curAccount.name, authtoken);
								server.cacheLogin();
								url = Server.SERVER_HOST + "/wp-login.php?redirect_to=/go-pro/&log=" + m_userInfo.username;
							} catch (Throwable t) {
								Log.e(LOG_TAG, "Log cache error:", t);								
							}
							
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							m_activity.startActivity(browserIntent);
							
							return null;
						}
					};
					checkRecipeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			});			
		} else {
			ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.go_pro).setVisibility(View.GONE);
		}
		
		TextView syncNow = (TextView) ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.sync_now);
		// syncAvailable combines the countdown and the upgrade check above.
		if (syncAvailable) {
			syncNow.setVisibility(View.VISIBLE);
			syncNow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					startSync();
				}
			});
		} else {
			syncNow.setVisibility(View.GONE);
		}
		
		ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.settings).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(m_activity, SettingsActivity.class);
					m_activity.startActivity(intent);
				}
			});
		
		return m_view;
	}
	
	/**
	 * Starts a sync by one of three paths: dialogs when offline, a server quota check for free
	 * accounts with a sync span, or an immediate sync for everyone else.
	 */
	@SuppressLint("StaticFieldLeak")
    private void startSync() {
    	NetworkManager nm = new NetworkManager(m_activity);	    	    	
    	if (!nm.isConnected()) {
	    	// When the Wi-Fi-only setting blocks a device that has other networks,
	    	// NetworkManager's dialog gets this object as callback, which calls retryConnection
	    	// and so comes back here.
	    	if (nm.useWifiOnly() && !nm.isWiFiOnlyDevice()) {
	    		nm.displayWIfiSettingDialog(this);
	    	} else {
	    		AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
	    		builder.setTitle(com.tormedor.cheftap.beta.R.string.sync_no_net_title);
	    		builder.setMessage(com.tormedor.cheftap.beta.R.string.sync_no_net_body);
				builder.setNeutralButton(com.tormedor.cheftap.beta.R.string.button_text_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
	    		builder.create().show();				
	    	}
    	} else if (m_userInfo.getAccountType() == 0 && m_userInfo.syncSpan() > 0) {
    		// Free user with a limited sync span: check the server recipe count before syncing
			AsyncTask<Context, Void, AlertDialog.Builder> checkRecipeTask = new AsyncTask<Context, Void, AlertDialog.Builder>() {
				@Override
				protected AlertDialog.Builder doInBackground(Context... context) {
					try {
						// First check recipe count to see if it is too high and some of the unsynced recipes may have to be removed
						int serverRecipeCount = new Server(context[0]).getRecipeCount();
						
						// If the server recipe count is too high then give the user the ability to remove the recipes that are causing it to be too high
						ServerInfo serverInfo = new ServerInfo(context[0]);
						// With maxFree 20, a server count of 20 and 3 unsynced local recipes, the
						// dialog lists those 3 titles and offers going pro or deleting them; below
						// the limit or with nothing unsynced, null is returned.
						if (serverRecipeCount >= serverInfo.maxFree) {
							ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context[0]);
							ArrayList<SyncListItem> unsyncedRecipes = db.getUnsyncedRecipeList();
							if (unsyncedRecipes.size() > 0) {
								// Built on the background thread but only shown in onPostExecute,
								// which runs on the main thread.
								AlertDialog.Builder builder = new AlertDialog.Builder(context[0]);				
								builder.setTitle(com.tormedor.cheftap.beta.R.string.tripwire_warning_title);
								StringBuilder body = new StringBuilder(context[0].getString(com.tormedor.cheftap.beta.R.string.tripwire_warning_body));
								for (SyncListItem unsyncedRecipe : unsyncedRecipes) {
									Recipe recipe = db.getRecipeNoItems(unsyncedRecipe.recipe_id, true);
									body.append(String.format("* %s \n", recipe.getTitle()));
								}
								builder.setMessage(body);
								builder.setPositiveButton(com.tormedor.cheftap.beta.R.string.go_pro, new DialogInterface.OnClickListener() {									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Same account lookup and login-then-browser flow as the
										// go-pro button in getView.
										AsyncTask<Void, Void, Void> checkRecipeTask = new AsyncTask<Void, Void, Void>() {
											@Override
											protected Void doInBackground(Void... arg0) {
												// get the current account
												Account curAccount = null;
												AccountManager accountMgr = AccountManager.get(m_activity);
												Account[] accounts = accountMgr.getAccountsByType("com.tormedor.cheftap.acct_type");
												String username = ChefTapDBAdapter.getCurrentUsername(m_activity);
												if (accounts.length <= 0 || username.length() == 0) {
												} else {
													for (Account account : accounts) {
														if (account.name.toLowerCase().equals(username.toLowerCase())) {
															curAccount = account;
														}
													}
												}	

												// log in to see if you're not already logged in
												String url = Server.getGoProUrl();
												try {
													String authtoken = accountMgr.blockingGetAuthToken(curAccount, "com.tormedor.cheftap.token_type", true);
													Server server = new Server(m_activity, curAccount.name, authtoken);
													server.cacheLogin();
													url = Server.SERVER_HOST + "/wp-login.php?redirect_to=/go-pro/&log=" + m_userInfo.username;
												} catch (Throwable t) {
													Log.e(LOG_TAG, "Log cache error:", t);								
												}
												
												Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
												m_activity.startActivity(browserIntent);
												
												return null;
											}
										};
										checkRecipeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
									}
								});
								builder.setNegativeButton(com.tormedor.cheftap.beta.R.string.button_text_delete_recipes, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_activity);
										// The unsynced list is queried again at click time, and
										// every recipe in it is deleted before the sync starts.
										ArrayList<SyncListItem> unsyncedRecipes = db.getUnsyncedRecipeList();
										for (SyncListItem syncItem : unsyncedRecipes) {
											db.deleteRecipe(syncItem.recipe_id);
										}
										SplashActivity.sendStatus(m_activity, "Starting sync");
						    			SyncService.startSync(m_activity, true, true, false);
									}
								});
								return builder;
							}
						}
					} catch (AuthenticatorException | OperationCanceledException | XMLRPCException | IOException e) {
						// Any failure falls through to null, so the user gets the ordinary
						// free-sync confirmation instead.
						Log.e(LOG_TAG, "Unable to check recipe count.", e);
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(AlertDialog.Builder alertBuilder) {
					// A non-null builder means the quota warning applies; otherwise the user
					// confirms a normal free sync.
					if (alertBuilder != null) {
						alertBuilder.create().show();
					} else {
						AlertDialog.Builder freeBuilder = new AlertDialog.Builder(m_activity);				
						freeBuilder.setTitle(com.tormedor.cheftap.beta.R.string.free_sync_confirm_title);
						freeBuilder.setMessage(com.tormedor.cheftap.beta.R.string.free_sync_confirm_body);
						freeBuilder.setPositiveButton(com.tormedor.cheftap.beta.R.string.button_text_continue, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// sync now
								SplashActivity.sendStatus(m_activity, "Starting sync");
				    			SyncService.startSync(m_activity, true, true, false);
				    			dialog.dismiss();
							}
						});
						freeBuilder.setNegativeButton(com.tormedor.cheftap.beta.R.string.button_text_cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();	
							}
						});
						freeBuilder.create().show();						
					}
				}
			};
			// m_activity is passed in as context[0] for the background work.
			checkRecipeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_activity);	
    	} else {
    		// Accounts without a limited free sync span sync at once with no dialog.
    		SplashActivity.sendStatus(m_activity, "Starting sync");
			SyncService.startSync(m_activity, true, true, false);    			
    	}    	
	}
	
	/**
	 * Only one refresh is pending at a time. m_scheduled is set before posting and cleared when
	 * the refresh runs, so the call inside run() posts the next one while the row is still in a
	 * window. A row that left the list or a closed activity stops refreshing until getView shows
	 * it again.
	 */
	private void scheduleRefresh() {
		if (!m_scheduled) {
			m_scheduled = true;
			// The Handler binds to the calling thread's Looper, so the delayed redraw runs on that
			// thread.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Redraw errors are swallowed so the flag below is still cleared.
					try {
						if (m_parent != null) {
							getView(m_parent);
						}
					} catch (Throwable t) {}
					// Cleared before the window check so scheduleRefresh can post again; a
					// getWindowToken of null means the row is not attached.
					m_scheduled = false;
					if (m_view != null && m_view.getWindowToken() != null) {
						scheduleRefresh();
					}
				}
			}, 10 * 60 * 1000);	// refresh every 10 minutes
		}
	}
	
    /**
     * Returns the account whose name matches the stored username case-insensitively; if no
     * accounts exist while a username is stored, or accounts exist but none match, it opens
     * SigninActivity and returns null.
     */
    private Account getCurrentAccount() {
    	// Make sure that the account is still built
		Account curAccount = null;
		Account[] accounts = AccountManager.get(m_activity).getAccountsByType("com.tormedor.cheftap.acct_type");
		String username = ChefTapDBAdapter.getCurrentUsername(m_activity);
		if (accounts == null || accounts.length <= 0) {
			if (username != null && username.length() > 0) {
				Intent intent = new Intent(m_activity, SigninActivity.class);
				m_activity.startActivity(intent);	
			}
		} else if (username.length() == 0) {
		} else {
			for (int i=0; i<accounts.length; i++) {
				if (accounts[i].name.toLowerCase().equals(username.toLowerCase())) {
					curAccount = accounts[i];
				}
			}
			if (curAccount == null) {
				Intent intent = new Intent(m_activity, SigninActivity.class);
				m_activity.startActivity(intent);	
			}
		}
		return curAccount;
    }    
    
    /**
     * Called by NetworkManager after its Wi-Fi dialog; simply retries the whole sync decision.
     */
    @Override
	public void retryConnection() {
		startSync();
	}

	/**
	 * Nothing is in progress here to undo, so cancelling does nothing.
	 */
	@Override
	public void cancel() {
	}  
}
