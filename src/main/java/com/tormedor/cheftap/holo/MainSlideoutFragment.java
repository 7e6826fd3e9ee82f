/*
 * Builds and drives the app's sliding side menu: progress rows for import and sync, account
 * details, an invite entry, tools, explore links, tag filters and help, each row carrying its own
 * click action. setupAdapter assembles a fresh item list and adapter each time it runs, from
 * onActivityCreated, refreshList and an OK authenticator result, and onListItemClick hands the
 * tapped row to its action. Two broadcast receivers, registered in onActivityCreated and removed
 * in onDetach, update the selection highlight and the blurred background photo. Outside callers
 * push import and sync progress through the handle and hide methods, which need setupAdapter to
 * have run first because they use the progress rows and the adapter directly.
 */
package com.tormedor.cheftap.holo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tormedor.cheftap.adapters.MainSlideoutAdapter;
import com.tormedor.cheftap.adapters.RecipeAdapter;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.feeds.FeedListActivity;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.sync.SyncAdapter;

import java.util.ArrayList;

/**
 * List fragment whose rows are MainSlideoutItem objects; most navigation rows switch the content
 * of a hosting MainActivity or start another activity and then close the menu.
 */
public class MainSlideoutFragment extends ListFragment 
{
	private final static String LOG_TAG = "MainSlideoutFragment";
	/**
	 * Replaced by every setupAdapter call and null until the first one, which refreshList relies
	 * on to tell whether the list has been built yet.
	 */
	private MainSlideoutAdapter m_adapter = null;
	/**
	 * Row fed by handleSetProgress and hideProgress; its click handler offers to cancel the
	 * current import or all queued imports.
	 */
	private MainSlideoutItemProgress m_importProgress = null;
	/**
	 * Row fed by handleSyncProgress and handleSyncHide; its click handler cancels a running sync
	 * for the signed-in account.
	 */
	private MainSlideoutItemProgress m_syncProgress = null;
	/**
	 * Assigned only when the recipe list reports at least one recipe being cooked; otherwise it
	 * keeps the row from an earlier build or stays null.
	 */
	private MainSlideoutItemIcon m_nowCooking = null;
	/**
	 * Set in onDestroy and cleared in onCreate; the delayed activity-result retry loop checks it
	 * to know when to stop.
	 */
	private boolean m_destroyed = false;
	/**
	 * Photo currently blurred behind the menu, as returned by Photo.setBlurredBackground; the now
	 * showing row opens its recipe and does nothing while this is null.
	 */
	private Photo m_curPhoto;								
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        return inflater.inflate(R.layout.slideout_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
        super.onActivityCreated(savedInstanceState);
		setupAdapter();
		
		// Both receivers are registered on the activity rather than the fragment, so onDetach must
		// remove them from the same activity.
		getActivity().registerReceiver(m_highlightReceiver, 
				new IntentFilter("com.tormedor.cheftap.highlighMenuItem"));
		
		getActivity().registerReceiver(m_photoChangeReceiver, 
				new IntentFilter("com.tormedor.cheftap.beta.change_photo"));
		
		// Sent only after the highlight receiver is registered, so any highlight broadcast sent in
		// reply can already be received here.
		Intent requestIntent = new Intent("com.tormedor.cheftap.requestHighlightItem");
        getActivity().sendBroadcast(requestIntent);  		
	}
	
	//
	// Activity results are handled after a short delay, and retried until the fragment
	// is attached to an activity again or has been destroyed. Two requests are handled here:
	//    1) Request 17 with an OK result rebuilds the whole list
	//    2) The app invite result is logged
	//
	public void scheduleActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// The Handler binds to the looper of the calling thread, so the runnable and any retries
		// it schedules run there.
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() 
		{
			@Override
			public void run() 
			{
				if (getActivity() == null)
				{
					// While detached, the same result is posted again with another 500 ms delay.
					// It keeps polling every 500 ms until an activity is attached, and stops once
					// the fragment has been destroyed.
					if (!m_destroyed)
					{
						scheduleActivityResult(requestCode, resultCode, data);
					}
				} else
				{
					// Only an OK result for the authenticator request rebuilds the list, so that
					// rows depending on the current user, such as the account and sign-up
					// sections, reflect the new state; this path does not pass the result to the
					// base class.
					if (requestCode == RequestCodes.AUTHENTICATOR && resultCode == Activity.RESULT_OK) 
					{
						//
						// We need to rebuild my list
						//
						setupAdapter();						
					} else
					{
						if (requestCode == RequestCodes.APP_INVITE) 
						{
							if (resultCode == Activity.RESULT_OK) 
							{
								// Get the invitation IDs of all sent messages
								String[] ids = AppInviteInvitation.getInvitationIds(resultCode,data);
								// The invitation ids come from the result intent, and only their
								// count is logged.
								Log.i(LOG_TAG, String.format("App invitation sent! # of invites:%d", ids.length));
							} else 
							{
								Log.i(LOG_TAG, "App invitation failed");
							}
						}
						
						// Every result other than an OK authenticator result, invite or not, still
						// reaches the base implementation.
						MainSlideoutFragment.super.onActivityResult(requestCode, resultCode, data);
					}
				}
			}
		}, 500);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Called with no specific photo on each resume; the photo actually used is kept in
		// m_curPhoto by setSlideoutBackground.
		setSlideoutBackground(null);
	}
	
	/**
	 * While the view exists but has a zero width or height, the call reposts itself onto the
	 * view's queue until layout gives it a size; for example a view measuring 0 by 800 retries,
	 * while 320 by 800 applies the background. With no view at all nothing happens.
	 */
	private void setSlideoutBackground(Photo photo) {
		if (getView() != null && (getView().getHeight() < 1 || getView().getWidth() < 1)) {
			getView().post(new Runnable() {
				@Override
				public void run() {
					setSlideoutBackground(photo);
				}
			});
		} else if (getView() != null) {
			m_curPhoto = Photo.setBlurredBackground(getActivity(), photo, getView());
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Cleared here so that results scheduled by this instance keep retrying while it lives.
		m_destroyed = false;
	}

	@Override
	public void onDestroy()
	{
		// Set before the base call so any pending retry runnable sees it on its next run and stops
		// rescheduling.
		m_destroyed = true;
		super.onDestroy();
	}

	@Override
	public void onDetach()
	{
		// Each receiver is removed in its own try block so a failure on the first, such as a
		// receiver that was never registered, does not skip the second; failures are only logged.
		try 
		{
			getActivity().unregisterReceiver(m_highlightReceiver);
		} catch (Throwable tr)
		{
			Log.w(LOG_TAG, tr);
		}
		
		try 
		{
			getActivity().unregisterReceiver(m_photoChangeReceiver);
		} catch (Throwable tr)
		{
			Log.w(LOG_TAG, tr);
		}		
						
		super.onDetach();
	}
	
	/**
	 * Does nothing before the first build, so calls that arrive before onActivityCreated are
	 * ignored.
	 */
	public void refreshList()
	{
		if (m_adapter != null)
		{
			setupAdapter();
		}
	}
	
	/*
	 * ******************************************************************
	 * Receiver
	 * ******************************************************************
	 */
	
	BroadcastReceiver m_highlightReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// A missing extra ignores the broadcast; otherwise every row is unselected first, so
			// "list" and "pictures" end with nothing selected and "now_cooking" selects only the
			// now cooking row.
			String item = intent.getStringExtra("com.cheftap.highlight_item");
			if (item != null)
			{
				m_adapter.unselectAll();
				
				if (item.equals("list"))
				{
				} else if (item.equals("pictures"))
				{
				} else if (item.equals("now_cooking"))
				{
					m_nowCooking.setSelected(true);
				}
			
				m_adapter.notifyDataSetChanged();
			}	
		}
    };
    
	BroadcastReceiver m_photoChangeReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// The photo id from the broadcast is looked up in the database and handed to
			// setSlideoutBackground, which waits for layout if the view has no size yet.
			String photoId = intent.getStringExtra("com.cheftap.photo_id");
			ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(getActivity());
			Photo photo  = adapter.getPhoto(photoId);
			setSlideoutBackground(photo);
		}
    };

	/*
	 * ******************************************************************
	 * List Handling
	 * ******************************************************************
	 */
    
	private void setupAdapter()
	{
		
        // The first visible position is remembered so that after the adapter is replaced the list
        // returns to it; for example a list scrolled to row 5 is set back to row 5 by
        // setSelection.
        ListView list = getListView();
        int curPosition = list.getFirstVisiblePosition();
        
        Context context = getActivity();
		ArrayList<MainSlideoutItem> items = new ArrayList<MainSlideoutItem>();
				
		//
		// Progress bars
		//
		{
			// Both progress rows are created with empty text and no action object and are added
			// first, so they always sit at the top of the menu.
			m_importProgress = new MainSlideoutItemProgress("", "", -1, null, 
					new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.cancel_import_dialog_title);
					builder.setMessage(R.string.cancel_import_dialog_body);
					builder.setCancelable(true);
					// Cancel current sends the cancelImport action to ImportService and hides the
					// import row at once, without waiting for the service.
					builder.setPositiveButton(R.string.cancel_import_dialog_cancel_current, 
							new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							getActivity().startService(new Intent("com.tormedor.cheftap.cancelImport", null,
									getActivity().getApplicationContext(), ImportService.class));
							m_importProgress.hideProgress();
							Toast.makeText(getActivity(), R.string.toast_cancel_current, Toast.LENGTH_LONG).show();							
							dialog.dismiss();
						}
					});
					builder.setNegativeButton(R.string.cancel_import_dialog_cancel_all, 
							new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							
							// Cancel all first clears the queued import URLs in the database, then
							// sends the same cancel action so the running import stops too.
							ChefTapDBAdapter.getInstance(getActivity()).clearImportURLs();
							getActivity().startService(new Intent("com.tormedor.cheftap.cancelImport", null,
									getActivity().getApplicationContext(), ImportService.class));
							m_importProgress.hideProgress();
							Toast.makeText(getActivity(), R.string.toast_cancel_all, Toast.LENGTH_LONG).show();							
							dialog.dismiss();							
						}
					});				
					
					builder.show();
				}
			});
			items.add(m_importProgress);
			
			m_syncProgress = new MainSlideoutItemProgress("", "", -1, null, 
					new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					//
					// Cancelling the sync - we first cancel with the system, then tell the
					// sync adapter to stop.
					//
					Account[] accounts = AccountManager.get(getActivity()).getAccountsByType(
							"com.tormedor.cheftap.acct_type");			
					// The current username is matched against the app's accounts
					// case-insensitively; with an empty username no search is made, and if several
					// accounts match the last one wins.
					Account theOne = null;
					String curAcct = ChefTapDBAdapter.getCurrentUsername(getActivity());
					if (accounts != null && accounts.length > 0) {
						//
						// See if we have our account
						//
						if (curAcct.length() != 0) 
						{
							for (int i = 0; i < accounts.length; i++) {
								if (accounts[i].name.toLowerCase().equals(curAcct.toLowerCase())) {
									theOne = accounts[i];
								}
							}
						}
					}
					
					// With no matching account nothing is cancelled and no message is shown.
					if (theOne != null)
					{
						SplashActivity.sendStatus(getActivity(), "Cancelling sync. This could take a few seconds");
						ContentResolver.cancelSync(theOne, "com.tormedor.cheftap");
						
						SyncAdapter.cancelSync();
						
						Toast.makeText(getActivity(), "Cancelling sync. This could take a few seconds", Toast.LENGTH_LONG).show();
					}
				}
			});
			items.add(m_syncProgress);
		}
		
		//
		// Account Info
		//
		{
	    	// The account section, preceded by a blank row, appears only when the database has a
	    	// current user.
	    	UserInfo user = ChefTapDBAdapter.getInstance(context).getCurrentUser();
	    	if (user != null)
	    	{
				items.add(new MainSlideoutItem("", "", false, null));
				items.add(new MainSlideoutItemAccount((SlidingFragmentActivity)getActivity(), "", "", null, user));			
	    	}
		}
		
		//
		// Promote the app with an app invite (or a plain share intent without Play services)
		//
		{
			String title = context.getString(R.string.main_slideout_promote);
			items.add(new MainSlideoutItem(title, "", false, new MainSlideoutItem.Action() {			
				@Override
				public void onClick(MainSlideoutItem item) 
				{
					GoogleApiAvailability gaa = GoogleApiAvailability.getInstance();
					int code = gaa.isGooglePlayServicesAvailable(getContext());
					// Success builds an invite intent and starts it with the APP_INVITE code, so
					// its result returns through onActivityResult; missing or invalid services
					// fall back to a plain share intent; an update or disabled state offers a
					// dialog; any other code does nothing.
					switch (code)
					{
						case ConnectionResult.SUCCESS:
						{	
							Log.i(LOG_TAG, "Displaying app invite dialog");
							AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder(getString(R.string.app_invite_title));
							builder.setMessage(getString(R.string.app_invite_body));
							builder.setCallToActionText(getString(R.string.share_recipe_invitation_call_to_action));
							builder.setDeepLink(Uri.parse(getString(R.string.app_name)));
							int platform = 1;
							String otherAppId = "YOUR_CLIENT_ID.apps.googleusercontent.com";
							builder.setOtherPlatformsTargetApplication(platform, otherAppId);
							Intent intent = builder.build();
							startActivityForResult(intent, RequestCodes.APP_INVITE);							
						} break;
						
						case ConnectionResult.SERVICE_MISSING:
						case ConnectionResult.SERVICE_INVALID:
						{
							sendNonPlayInvite();
						} break;
						
						case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
						case ConnectionResult.SERVICE_DISABLED:
						{
							final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(R.string.share_recipe_update_play_title);
							builder.setMessage(R.string.share_recipe_update_play_body);
							builder.setPositiveButton(R.string.button_text_update, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which) 
								{
									// The store app is tried first through its own scheme; if no
									// activity handles it, the same package page is opened in the
									// browser instead.
									try 
									{
										startActivity(new Intent(Intent.ACTION_VIEW, 
												Uri.parse("market://details?id=com.google.android.gms")));
									}  catch (ActivityNotFoundException anfe) 
									{
										startActivity(new Intent(Intent.ACTION_VIEW, 
												Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")));
									}
								}
							});
							
							builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int which) 
								{
								}
							});
							
							builder.create().show();
						} break;
						
						default:
							break;
					}					
				}
			}));
		}
		
		//
		// Sign-up for an account (if we don't have one)
		//
		if (ChefTapDBAdapter.getInstance(context).getCurrentUser() == null &&
				ChefTapDBAdapter.getInstance(context).getRecipesToUpgrade().size() == 0)
		{
			items.add(new MainSlideoutItem("", "", false, null));

			MainSlideoutItemSignup m_signup = new MainSlideoutItemSignup(getActivity(), "", "", 0, null);
			m_signup.setOnCount(new MainSlideoutItemCount.OnCount()
			{
				@Override
				public int getCount()
				{
					// The count is read from the database on each request, so it follows recipes
					// added after the menu was built.
					int count = ChefTapDBAdapter.getInstance(getActivity()).getRecipeCount();
					return count;
				}			
			});
			items.add(m_signup);
			items.add(new MainSlideoutItem("", "", false, null));
		}
		
		//
		// Helpful tools
		//
		{
			String title = context.getString(R.string.main_slideout_tools);
			items.add(new MainSlideoutItem(title, "", true, null));
			
			title = context.getString(R.string.main_slideout_shopping_lists);
			items.add(new MainSlideoutItemIcon(title, "", R.drawable.ic_action_shop, 
					new MainSlideoutItem.Action() 
			{
				@Override
				public void onClick(MainSlideoutItem item) 
				{
					try
					{
						// Analytics failures are caught and logged so the navigation below still
						// happens.
						ChefTapApp.tracker.trackPageView("ShoppingListActivity");
					} catch (Throwable tr)
					{
						Log.i(LOG_TAG, "Analytics flopped", tr);
					}
					
					Intent intent = new Intent(getActivity(), ShoppingListListActivity.class);
					startActivity(intent);					
					((MainActivity)getActivity()).getSlidingMenu().showContent();	
				}
			}));
			
			title = getString(R.string.main_slideout_staples);
			items.add(new MainSlideoutItemIcon(title, "", R.drawable.ic_button_staple_on, 
					new MainSlideoutItem.Action() 
			{
				@Override
				public void onClick(MainSlideoutItem item) 
				{
					try
					{
						ChefTapApp.tracker.trackPageView("ShoppingListActivity");
					} catch (Throwable tr)
					{
						Log.i(LOG_TAG, "Analytics flopped", tr);
					}
					
					Intent intent = new Intent(getActivity(), ShoppingListListActivity.class);
					// A fixed identifier in launch_list_id makes the shopping list screen open a
					// specific list instead of the list overview.
					intent.putExtra("launch_list_id", "***STAPLES***ID***");
					startActivity(intent);					
					((MainActivity)getActivity()).getSlidingMenu().showContent();	
				}
			}));
			
			title = getString(R.string.main_slideout_favorites);
			items.add(new MainSlideoutItemIcon(title, "", R.drawable.ic_icon_favorite_off, 
					new MainSlideoutItem.Action() 
			{
				@Override
				public void onClick(MainSlideoutItem item) 
				{
					try
					{
						ChefTapApp.tracker.trackPageView("ShoppingListActivity");
					} catch (Throwable tr)
					{
						Log.i(LOG_TAG, "Analytics flopped", tr);
					}

					Intent intent = new Intent(getActivity(), ShoppingListListActivity.class);
					// Same screen as the staples row, opened on a different fixed list identifier.
					intent.putExtra("launch_list_id", "***FAVORITES***ID***");
					startActivity(intent);					
					((MainActivity)getActivity()).getSlidingMenu().showContent();	
				}
			}));
			items.add(new MainSlideoutItem("", "", false, null));	
		}
		
		//
		// Look at other options
		//
		{
			String title = context.getString(R.string.main_slideout_explore);
			items.add(new MainSlideoutItem(title, "", true, null));
			title = context.getString(R.string.main_slideout_feed_me);
			items.add(new MainSlideoutItem(title, "", false, new MainSlideoutItem.Action() {			
				@Override
				public void onClick(MainSlideoutItem item) 
				{
					try
					{
						ChefTapApp.tracker.trackPageView("FeedListActivity");
					} catch (Throwable tr)
					{
						Log.i(LOG_TAG, "Analytics flopped", tr);
					}

					Intent intent = new Intent(getActivity(), FeedListActivity.class);
					startActivity(intent);
					((MainActivity)getActivity()).getSlidingMenu().showContent();		
				}
			}));
			
			title = context.getString(R.string.main_slideout_now_showing);
			items.add(new MainSlideoutItem(title, "", false, new MainSlideoutItem.Action() {			
				@Override
				public void onClick(MainSlideoutItem item) 
				{
					// Until a background photo has been set there is no recipe to open, so the tap
					// is ignored.
					if (m_curPhoto != null)
					{
						Intent intent = new Intent(getActivity(), RecipeActivity.class);
						intent.putExtra("com.cheftap.recipe_id", m_curPhoto.getRecipeId());
						startActivity(intent);
						((MainActivity)getActivity()).getSlidingMenu().showContent();	
					}
				}
			}));			
		}

		//
		// Tags
		// 
		{
			String title = context.getString(R.string.main_slideout_categories);
			items.add(new MainSlideoutItem(title, "", true, null));
				
			title = context.getString(R.string.recipe_list_categories);
			items.add(new MainSlideoutItemIcon(title, "", R.drawable.ic_action_edit_white, 
					new MainSlideoutItem.Action() 
				{
					@Override
					public void onClick(MainSlideoutItem item) 
					{
						Intent intent = new Intent(getActivity(), TagEditList.class);
						startActivity(intent);
					}
				}));
				
				// The tag recipes and advanced selection rows appear only when at least one tag
				// exists.
				if (ChefTapDBAdapter.getInstance(context).getTags().size() > 0)
				{
					title = context.getString(R.string.main_slideout_tag_recipes);
					items.add(new MainSlideoutItem(title, "", false, new MainSlideoutItem.Action() {			
						@Override
						public void onClick(MainSlideoutItem item) 
						{
							Intent intent = new Intent(getActivity(), TagRecipesActivity.class);
							startActivity(intent);
							((MainActivity)getActivity()).getSlidingMenu().showContent();	
						}
					}));
					
					title = context.getString(R.string.main_slideout_advanced_selection);
					items.add(new MainSlideoutItem(title, "", false, new MainSlideoutItem.Action() {			
						@Override
						public void onClick(MainSlideoutItem item) 
						{
							MainActivity.getRecipeListFragment().selectTags();
							((MainActivity)getActivity()).getSlidingMenu().showContent();	
						}
					}));
				}
		}

		//
		// Views
		//
		{
			String title = context.getString(R.string.main_slideout_recipe_views);
			items.add(new MainSlideoutItem(title, "", true, null));

			int numCooking = 0;
			// The count comes from the recipe list's adapter and stays 0 when that adapter does
			// not exist, which hides the now cooking row.
			RecipeAdapter listAdapter = RecipeListFragment.getAdapter();
			if (listAdapter != null)
			{
				numCooking = listAdapter.getNowCookingCount();
			}
			
			if (numCooking > 0)
			{
				title = context.getString(R.string.main_slideout_now_cooking);
				ChefTapDBAdapter.getInstance(context).getRecipeListByNowCooking().size();
				String subtitle = "";
				m_nowCooking = new MainSlideoutItemIcon(title, subtitle, R.drawable.ic_action_bowl, 
						new MainSlideoutItem.Action() {			
					@Override
					public void onClick(MainSlideoutItem item) 
					{
						// Puts the recipe list into now cooking mode, marks only this row as
						// selected, redraws, then shows the recipe list.
						MainActivity.getRecipeListFragment().setNowCooking(true);
						m_adapter.unselectAll();
						item.setSelected(true);
						m_adapter.notifyDataSetChanged();
						switchContent(MainActivity.getRecipeListFragment());
					}
				});
				items.add(m_nowCooking);
			}
			SharedPreferences sp = Preferences.getDefaultSharedPreferences(getActivity(),true);
			sp.getString(getString(R.string.settings_default_view_key), "list");
			
			title = context.getString(R.string.main_slideout_all_recipes);
			items.add(new MainSlideoutItem(title, "", false, new MainSlideoutItem.Action() {			
				@Override
				public void onClick(MainSlideoutItem item) 
				{
					// Clearing the subset returns the recipe list to all recipes before this row
					// is selected and the list is shown.
					MainActivity.getRecipeListFragment().clearSubset();
					m_adapter.unselectAll();
					item.setSelected(true);
					m_adapter.notifyDataSetChanged();
					switchContent(MainActivity.getRecipeListFragment());					
				}
			}));
			
			items.add(new MainSlideoutItem(context.getString(R.string.uncategorized), "", false, 
					new MainSlideoutItem.Action() 
			{			
				@Override
				public void onClick(MainSlideoutItem item) 
				{
					// Builds a one-tag subset whose text and id are both the localized
					// uncategorized string, filtered with FILTER_OR.
					String uncat = getActivity().getString(R.string.uncategorized);
					Tag tag = new Tag(uncat, uncat);
					ArrayList<Tag> tagSubset = new ArrayList<Tag>();
					tagSubset.add(tag);		
					MainActivity.getRecipeListFragment().setTags(tagSubset, RecipeAdapter.FILTER_OR);
					m_adapter.unselectAll();
					item.setSelected(true);
					m_adapter.notifyDataSetChanged();
					switchContent(MainActivity.getRecipeListFragment());
				}
			}));
			
			ArrayList<Tag> tags = ChefTapDBAdapter.getInstance(context).getTags();
			// One row per database tag, in the order getTags returns; the tag is final so each
			// click handler filters on its own tag alone.
			for (final Tag tag : tags)
			{
				items.add(new MainSlideoutItem(tag.getTagText(), "", false, 
						new MainSlideoutItem.Action() 
				{			
					@Override
					public void onClick(MainSlideoutItem item) 
					{
						ArrayList<Tag> tagSubset = new ArrayList<Tag>();
						tagSubset.add(tag);
						MainActivity.getRecipeListFragment().setTags(tagSubset, RecipeAdapter.FILTER_OR);
						m_adapter.notifyDataSetChanged();
						switchContent(MainActivity.getRecipeListFragment());
					}
				}));
			}
		}

		//
		// Help
		//
		{
			String title = context.getString(R.string.main_slideout_help);
			items.add(new MainSlideoutItem(title, "", true, null));	
			
			title = context.getString(R.string.main_slideout_help_topics);
			items.add(new MainSlideoutItem(title, "", false, new MainSlideoutItem.Action() {			
				@Override
				public void onClick(MainSlideoutItem item) 
				{
					String url = "https://help-center.example/knowledge-base/";
					Uri uri = Uri.parse(url);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));						
					((MainActivity)getActivity()).getSlidingMenu().showContent();	
				}
			}));			
		}
		
		// A new adapter is made on every build, so progress shown on the previous rows is not
		// carried over to the new ones.
		m_adapter = new MainSlideoutAdapter(items);
		m_adapter.notifyDataSetChanged();
		list.setAdapter(m_adapter);
		list.setSelection(curPosition);
	}	
	
	@Override
	public void onListItemClick(ListView lv, View v, int position, long id) 
	{
		// The position indexes the built item list directly, so headers and blank rows are
		// dispatched like any other row.
		MainSlideoutItem item = (MainSlideoutItem)m_adapter.getItem(position);
		item.doAction();
	}
	
	/*
	 * ******************************************************************
	 * Activity Result Handling
	 * ******************************************************************
	 */
	
	@Override  
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)  
	{
		// Every result goes through the 500 ms delayed path, even when the fragment is attached.
		scheduleActivityResult(requestCode, resultCode, data);
	}

	private void switchContent(Fragment fragment) 
	{
		// Switching only happens inside a MainActivity; in any other host, or with no activity,
		// the request is ignored.
		Activity activity = getActivity();
		if (activity != null && activity instanceof MainActivity)
		{					
    		((MainActivity)activity).switchContent(fragment);
		}
	}	
	
	//
	// Shows the sync progress and keeps the screen on while the sync runs
	//
	public void handleSyncProgress(String s1, String s2) 
	{
		// The sync row is given both texts with a maximum and a progress of 0, then the list is
		// redrawn.
		m_syncProgress.handleSetProgress(s1, s2, 0, 0, false);
		m_adapter.notifyDataSetChanged();
		try
		{
			// Errors from the window flag, such as having no activity while detached, are
			// swallowed so the progress update still counts.
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Throwable tr)
		{
		}
	}	
	
	//
	// Hides the sync progress and lets the screen turn off again
	//
	public void handleSyncHide()
	{
		m_syncProgress.hideProgress();
		m_adapter.notifyDataSetChanged();		
		try
		{
			// Cleared on the same activity's window that handleSyncProgress set it on; errors are
			// swallowed for the same reason.
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} catch (Throwable tr)
		{
		}
	}	

	
	public void handleSetProgress(String s1, String s2, int progressMax, int curProgress, boolean hideCancel) 
	{
	 	// Import progress is forwarded unchanged to the import row, then the list is redrawn so
	 	// the row shows it.
	 	m_importProgress.handleSetProgress(s1, s2, progressMax, curProgress, hideCancel);

	 	m_adapter.notifyDataSetChanged();
	}
	
	public void hideProgress()
	{
		m_importProgress.hideProgress();
		m_adapter.notifyDataSetChanged();		
	}	
	
	private void sendNonPlayInvite()
	{
		try       
		{           
	    	// Any failure while building or starting the share intent, including no app to handle
	    	// it, ends in a toast instead of a crash.
	    	Intent intent = getShareIntent(getContext());
	    	getContext().startActivity(intent);       
		}    
		catch(Throwable e)        
		{           
        	Toast.makeText(getContext(), R.string.toast_no_email_app, Toast.LENGTH_LONG).show();
		}
	}
	
	public Intent getShareIntent(Context context)
	{
	    Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    intent.setType("text/rfc1521");
	    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_invite_title));
	    // The subject uses the invite title, and the body joins the invite body and the non-Play
	    // text with no separator between them.
	    intent.putExtra(android.content.Intent.EXTRA_TEXT, context.getString(R.string.app_invite_body) + 
	    		context.getString(R.string.app_invite_body_non_play));
	    return intent;
	}
}
