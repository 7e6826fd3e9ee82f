package com.tormedor.cheftap.feeds;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.NetworkManagerCallback;
import com.tormedor.cheftap.db.FeedDBAdapter;
import com.tormedor.cheftap.holo.TourActivity;
import com.tormedor.cheftap.logging.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

//
// Fragment for displaying a timeline
//

public class FeedListFragment extends Fragment implements NetworkManagerCallback {

	// Constants
	private static final String	LOG_TAG					= "FeedListFragment";
	
	// Local data
	private GridView			m_gridView				= null;
	private FeedListAdapter 	m_adapter  				= null;	
	private NetworkManager		m_networkManager		= null;
	/**
	 * Static, so the WiFi question is asked at most once per process, across all instances of this
	 * fragment.
	 */
	static private boolean		m_sbAskedAboutWifi		= false;
	private final Handler		m_firstUrlHandler		= new Handler();
	
	// Handle incoming broadcasts
	BroadcastReceiver m_syncFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reload the channels and items after a feed sync
			try {
				// Put channels into hash map
				HashMap<String, RSSChannel> channelHash = new HashMap<String, RSSChannel>();
				// Channels are keyed by id so the adapter can find each item's channel through its
				// feedId.
				ArrayList<RSSChannel> channelArray = FeedDBAdapter.getInstance(context).getChannels();
				Iterator<RSSChannel> channelIt = channelArray.iterator();
				while (channelIt.hasNext()) {
					RSSChannel channel = channelIt.next();
					channelHash.put(channel.id, channel);
				}

				// Load up the DB and assign it to the adapter				
				ArrayList<RSSItem> items = FeedDBAdapter.getInstance(getActivity()).getItems();
				// Any failure during a reload is logged, and the grid keeps its previous items.
				m_adapter.setItems(items, channelHash);
			} catch (Throwable tr) {
				Log.w(LOG_TAG, tr);
			}
		}
	};

	// See if the network status has changed and, if it has, see whether or not it resulted in data no longer being available
	BroadcastReceiver m_networkReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Only a lost connection is acted on. Regaining the connection does nothing here.
			if (m_networkManager.isConnected() == false) {
				// On a device with mobile data and the WiFi-only setting on, the first loss offers
				// the setting dialog. Every other loss shows the no-network alert.
				if (m_networkManager.isWiFiOnlyDevice() == false &&
						m_networkManager.useWifiOnly() == true && m_sbAskedAboutWifi == false) {
					// Not a WiFi-only device but set to use WiFi only, so ask once about the setting
					m_sbAskedAboutWifi = true;
					m_networkManager.displayWIfiSettingDialog(FeedListFragment.this);
				} else {
					notifyNoNetworkDown();
				}
			}
		}
	};

	/**
	 * Required empty constructor
	 */
	public FeedListFragment() {
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Put channels into hash map
		HashMap<String, RSSChannel> channelHash = new HashMap<String, RSSChannel>();
		ArrayList<RSSChannel> channelArray =  FeedDBAdapter.getInstance(getActivity()).getChannels();
		Iterator<RSSChannel> channelIt = channelArray.iterator();
		while (channelIt.hasNext()) {
			RSSChannel channel = channelIt.next();
			channelHash.put(channel.id, channel);
		}

		// Load up the DB and assign it to the adapter
		ArrayList<RSSItem> items = FeedDBAdapter.getInstance(getActivity()).getItems();
		m_adapter = new FeedListAdapter(items, channelHash);
		// m_gridView is set in onCreateView, which runs before onActivityCreated.
		m_gridView.setAdapter(m_adapter);

		// Set up member data
		m_networkManager = new NetworkManager(getActivity());

		m_gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// Position 0 is the adapter's import notice. Tapping it opens the tour at step
					// 0 instead of a feed item.
					if (position == 0) {
						try {
							// Analytics failures are caught on their own so they never block the
							// tour or URL launch.
							ChefTapApp.tracker.trackEvent("Feeds", "Feed help", "", 1);
						} catch (Throwable tr) {
							Log.i(LOG_TAG, "Analytics flopped", tr);
						}
						
						
						// List help item has been clicked
						//Launch the tour activity
						Intent intent = new Intent(getActivity(), TourActivity.class);
						intent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_new");
						intent.putExtra("com.cheftap.step_number", 0);
						intent.putExtra("com.cheftap.from_help", true);
						startActivity(intent);
					} else {
						// A feed item has been clicked
						RSSItem item = (RSSItem) m_adapter.getItem(position);

						try {
							ChefTapApp.tracker.trackEvent("Feeds", "Feed tap", item.link, 1);
						} catch (Throwable tr) {
							Log.i(LOG_TAG, "Analytics flopped", tr);
						}
						
						((FeedUrlLoader)getActivity()).loadURL(item.link);
					}
				} catch (Throwable tr) {
					Log.w(LOG_TAG, tr);
				}
			}
		});


		// Push the first item into the webview on tablets
		try {
			// An empty feed throws here. The exception is caught and logged, and no first URL is
			// pushed.
			RSSItem item = items.get(0);
			String firstUrl = item.link;
			
			scheduleFirstUrl(firstUrl);
		} catch (Throwable tr) {
			Log.w(LOG_TAG, tr);
		}

		// Say that we have menu options
		setHasOptionsMenu(true);
		setMenuVisibility(true);	

	}

	private void scheduleFirstUrl(final String firstUrl) {
		// Retries every second until the fragment is attached, then hands the first item to the
		// activity.
		m_firstUrlHandler.postDelayed(new Runnable() {
	
			@Override
			public void run() {
				Activity activity = getActivity();
				
				if (activity != null) {
					((FeedUrlLoader)getActivity()).firstUrl(firstUrl);
				} else {
					scheduleFirstUrl(firstUrl);
				}
			}
		}, 1000);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Create view and local data member containing grid view
		View m_rootView = inflater.inflate(R.layout.feed_list, container, false);
		m_gridView = (GridView)m_rootView.findViewById(R.id.feed_grid);
		
		return m_rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate only once, so a repeated menu build does not add a second search item.
		if (menu.findItem(R.id.menu_search)==null) {
			inflater.inflate(R.menu.feed_list, menu);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.menu_search: {
			try {
				getActivity().onSearchRequested();
			} catch (Throwable tr) {
				Log.w(LOG_TAG, tr);
			}
			return true;
		} 

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onPause() {
		try {
			// Receivers are unregistered in both onPause and onDetach. Unregistering one that is
			// not registered throws, which the catches absorb.
			getActivity().unregisterReceiver(m_networkReceiver);
		} catch (Throwable tr) {
			Log.w(LOG_TAG, tr);
		}

		try {
			getActivity().unregisterReceiver(m_syncFinishedReceiver);
		} catch (Throwable tr) {
			Log.w(LOG_TAG, tr);
		}
		super.onPause();
	}

	

	@Override
	public void onResume() {
		super.onResume();

		// Register a receiver that will listen for any changes to the feeds table
		getActivity().registerReceiver(m_syncFinishedReceiver, new IntentFilter("com.tormedor.cheftap.feed_sync_finished"));
		// Both network broadcasts share one receiver.
		getActivity().registerReceiver(m_networkReceiver, new IntentFilter("android.net.conn.BACKGROUND_DATA_SETTING_CHANGED"));
		getActivity().registerReceiver(m_networkReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDetach() {
		m_firstUrlHandler.removeCallbacksAndMessages(null);
		try {
			getActivity().unregisterReceiver(m_syncFinishedReceiver);
		} catch (Throwable e) {
			;	//crash avoided
		}

		// Stop the adapter's photo loading and detach it from the grid
		try {
			// Loaders are stopped before the grid lets go of the adapter.
			if (m_adapter != null) {
				m_adapter.shutdown();
				if (m_gridView != null) {
					m_gridView.setAdapter(null);
					m_adapter = null;
				}
			}
		} catch (Throwable e) {
			;	//crash avoided
		}

		super.onDetach();
	}

	private void notifyNoNetworkDown() {

		try {
			AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
			adb.setTitle(R.string.feeds_no_net_title);
			adb.setMessage(R.string.feeds_no_net_body);
			adb.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			adb.create().show();
		} catch (Throwable tr) {
			Log.w(LOG_TAG, tr);
		}
	}

	@Override
	public void retryConnection() {
		// A retry restarts FeedService with no extras.
		Intent intent = new Intent(getActivity(), FeedService.class);
		getActivity().startService(intent);
		
	}

	@Override
	public void cancel() {
	}
}
