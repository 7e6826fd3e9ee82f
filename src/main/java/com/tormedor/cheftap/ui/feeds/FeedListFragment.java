/*
 * Shows feed items in a grid backed by FeedListAdapter, using channels and items read from
 * FeedDBAdapter, with channels keyed by their id. Cell 0 is an extra import cell that opens the
 * tour. Other cells pass the item link to the host activity through FeedUrlLoader. About a second
 * after setup, the first item's link is sent to the host as firstUrl. Between onResume and
 * onPause, two receivers are active: one rebuilds the adapter data when a feed sync finishes, and
 * the other warns about lost connectivity. onDetach cancels pending callbacks and shuts down the
 * adapter's photo threads.
 */
package com.tormedor.cheftap.ui.feeds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.NetworkManagerCallback;
import com.tormedor.cheftap.db.FeedDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.onboarding.TourActivity;

import java.util.ArrayList;
import java.util.HashMap;

@Deprecated
public class FeedListFragment
        extends Fragment
        implements NetworkManagerCallback
{
    private static final String LOG_TAG = "FeedListFragment";

    private GridView m_gridView = null;
    private FeedListAdapter m_adapter = null;
    private NetworkManager m_networkManager = null;
    private final Handler m_handler = new Handler();

    /**
     * Registered only between onResume and onPause, so a sync that finishes while paused is not
     * reflected until the next setup. With duplicate channel ids, the last channel read wins in
     * the map.
     */
    final BroadcastReceiver m_syncFinishedReceiver = new BroadcastReceiver()
    {
        public void onReceive(final Context context, Intent intent)
        {
            try
            {
                // A sync finished, so rebuild the channel map and items
                final HashMap<String, RSSChannel> hashMap = new HashMap<>();
                final ArrayList<RSSChannel> allChannels = FeedDBAdapter.getInstance(context).getChannels();
                for (RSSChannel channel : allChannels) {
                    hashMap.put(channel.id, channel);
                }

                ArrayList<RSSItem> items = FeedDBAdapter.getInstance(getActivity()).getItems();
                // setItems replaces both collections and calls notifyDataSetChanged, so the grid
                // redraws with the new data.
                m_adapter.setItems(items, hashMap);
            }
            catch (Throwable e)
            {
                Log.w(LOG_TAG, e);
            }
        }
    };

    /**
     * Runs after onCreateView, which is where m_gridView is assigned; calling setAdapter before
     * that would throw.
     */
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The adapter looks channels up by item.feedId, so the keys must be channel ids.
        final HashMap<String, RSSChannel> hashMap = new HashMap<>();
        final ArrayList<RSSChannel> allChannels = FeedDBAdapter.getInstance(getActivity()).getChannels();
        for (RSSChannel channel : allChannels) {
            hashMap.put(channel.id, channel);
        }

        ArrayList<RSSItem> items = FeedDBAdapter.getInstance(getActivity()).getItems();

        //Create an adapter to bind the items with the view
        m_adapter = new FeedListAdapter(items, hashMap);
        m_gridView.setAdapter(m_adapter);

        // Save a reference to network manager
        m_networkManager = new NetworkManager(getActivity());

        // Register a callback to be invoked when items in the list are clicked
        m_gridView.setOnItemClickListener((parent, view, position, id) ->
        {
            try {
                // The adapter reports one more cell than there are items, and position 0 is that
                // extra cell.
                if (position == 0) { // Click on "import and such" opens the tour in special mode
                    Intent tourIntent = new Intent(getActivity(), TourActivity.class);
                    tourIntent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_new");
                    tourIntent.putExtra("com.cheftap.step_number", 0);
                    tourIntent.putExtra("com.cheftap.from_help", true);
                    startActivity(tourIntent);
                }
                else {
                    // getItem subtracts one, so position 3 yields m_items index 2.
                    RSSItem item = (RSSItem) m_adapter.getItem(position);
                    ((FeedUrlLoader) getActivity()).loadURL(item.link);
                }
            }
            catch (Throwable e)
            {
                Log.w(LOG_TAG, e);
            }
        });

        try {
            // With an empty item list, get(0) throws; the exception is logged and no first URL is
            // scheduled.
            String url = items.get(0).link;
            scheduleFirstUrl(url);
        }
        catch (Throwable ex) {
            Log.w(LOG_TAG, ex);
        }

        setHasOptionsMenu(true);
        setMenuVisibility(true);
    }

    /**
     * Rechecks every 1000 ms until getActivity is non-null, so it can loop while detached.
     * removeCallbacksAndMessages in onDetach is what stops a pending retry.
     */
    private void scheduleFirstUrl(final String url)
    {
        // Show the first item after a short delay; retry until the
        // fragment is attached to an activity.
        m_handler.postDelayed(() ->
        {
            if ((AppCompatActivity) getActivity() != null) {
                ((FeedUrlLoader) getActivity()).firstUrl(url);
            }
            else {
                scheduleFirstUrl(url);
            }
        }, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.feed_list, container, false);

        m_gridView = (GridView) v.findViewById(R.id.feed_grid);

        return v;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Inflates the menu only when the search item is absent, so a menu that already holds it
        // does not get a duplicate.
        if (menu.findItem(R.id.menu_search) == null) {
            inflater.inflate(R.menu.feed_list, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_search:
                    try { getActivity().onSearchRequested(); }
                    catch (Throwable e) {
                        Log.w(LOG_TAG, e);
                    }
                // Returns true even when the search request threw.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        try
        {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example when onResume did not complete, so each call is guarded
            // separately.
            getActivity().unregisterReceiver(m_networkReceiver);
        }
        catch (Throwable ex)
        {
            Log.w(LOG_TAG, ex);
        }

        try
        {
            getActivity().unregisterReceiver(m_syncFinishedReceiver);
        }
        catch (Throwable e)
        {
            Log.w(LOG_TAG, e);
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Paired with the unregister calls in onPause; registering again without them would leave
        // duplicates.
        getActivity().registerReceiver(m_syncFinishedReceiver,
                new IntentFilter("com.tormedor.cheftap.feed_sync_finished"));

        getActivity().registerReceiver(m_networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDetach()
    {
        // Usually onPause has already unregistered this receiver, so the resulting exception is
        // ignored.
        try { getActivity().unregisterReceiver(m_syncFinishedReceiver); }
        catch (Throwable e) { }

        m_handler.removeCallbacksAndMessages(null);

        // Shut down the adapter's background threads and detach it.
        try {
            if (m_adapter != null) {
                // Stops the thread pool, clears the shared photo queue and waits up to 5 seconds
                // for running loads.
                m_adapter.shutdown();
                if (m_gridView != null) {
                    // m_adapter is cleared only when the grid exists; otherwise the shut-down
                    // adapter stays referenced.
                    m_gridView.setAdapter(null);
                    m_adapter = null;
                }
            }
        } catch (Throwable ex) {
        }

        super.onDetach();
    }

    //***********************************************
    //***               Networkin'                ***
    //***********************************************

    /**
     *  Static flag so we ask only once about Wi-Fi.
     */
    private static boolean m_sbAskedAboutWifi = false;

    /**
     * Acts only on a disconnected state. The static flag lasts for the process, across fragment
     * instances, so the Wi-Fi prompt appears at most once. Every later disconnect event shows the
     * plain no-network alert instead.
     */
    final BroadcastReceiver m_networkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Check if we lost the network connection
            if (!m_networkManager.isConnected())
            {
                // Not connected.  Do we need to show a dialog??
                if (!m_networkManager.isWiFiOnlyDevice()
                        && m_networkManager.useWifiOnly()
                        && !m_sbAskedAboutWifi)
                {
                    // Wi-Fi only is set but we have no connection, and
                    // we haven't asked yet.  Ask the user once.
                    m_sbAskedAboutWifi = true;

                    // This fragment is passed as the NetworkManagerCallback, whose cancel and
                    // retryConnection are implemented below.
                    m_networkManager.displayWIfiSettingDialog(FeedListFragment.this);
                }
                else
                {
                    notifyNoNetworkDown();
                }
            }
        }
    };

    /**
     * Any failure while building or showing the dialog, such as a missing activity, is logged
     * rather than thrown.
     */
    private void notifyNoNetworkDown()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.feeds_no_net_title);
            builder.setMessage(R.string.feeds_no_net_body);
            builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> dialog.dismiss());
            builder.create().show();
        }
        catch (Throwable e)
        {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public void cancel() { }

    @Override
    public void retryConnection()
    {
        // Restart the feed service
        Intent it = new Intent(getActivity(), FeedService.class);
        // Starts FeedService with no extras, unlike the adapter's favicon request, which sets a
        // flag extra.
        getActivity().startService(it);
    }
}
