package com.tormedor.cheftap.feeds;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebViewDatabase;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.http.WebViewContext;
import com.tormedor.cheftap.logging.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This is used to show list of recipes from various blogs.
 *
 */

public class FeedListActivity extends AppCompatActivity implements FeedUrlLoader {

	// Constants
	private static final String		LOG_TAG					= "FeedActivity";

	// Data
	private FeedListFragment		m_listFragment			= null;
	private FeedViewFragment		m_viewFragment			= null;

	/**
	 * Run when the page is originally created
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Set up the web cache
		WebViewDatabase.getInstance(new WebViewContext(this, "FeedView"));

		// Set up the main/supplemental views
		setContentView(R.layout.feed_frame);

		// Check that we have a detail fragment
		if (findViewById(R.id.detail_frame) != null) {
			// Do webview fragment
			if (m_viewFragment == null) {
				// The view fragment exists only when the layout has a detail_frame. Elsewhere it
				// stays null, and loadURL, firstUrl and onBackPressed treat that null as a
				// one-panel layout.
				m_viewFragment = new FeedViewFragment();
			}
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// The tag "m_viewFragment" is what onStart looks up to drop a leftover detail fragment
			// when the current layout has no detail frame.
			ft.replace(R.id.detail_frame, m_viewFragment, "m_viewFragment");
			ft.commit();
		}

		// Do the list fragment
		if (m_listFragment == null) {
			m_listFragment = new FeedListFragment();
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.master_frame, m_listFragment, "m_listFragment");
		ft.commit();

		// See if we were just called as part of a search        
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Store the new intent so a later getIntent() returns this search rather than the intent
		// that first started the activity.
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (intent != null) {

			String action = intent.getAction();

			if (Intent.ACTION_SEARCH.equals(action)) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				// A blank or whitespace-only query opens the search UI instead of loading a
				// search.
				if (query != null && query.trim().length() > 0) {
					StringBuilder sb = new StringBuilder("https://www.google.com/search?q=");
					try {
						sb.append(URLEncoder.encode(query, "UTF-8")).append("+recipe");
					} catch (UnsupportedEncodingException e) {
						Log.w(LOG_TAG, e);
					}				

					loadURL(sb.toString());
				} else {
					// No search query -- treat it as searching from the Feeds screen
					onSearchRequested();
				}
			}
		}
	}

	@Override
	protected void onStart() {
		// If we aren't dealing with a two-panel view, make sure there's no detail fragment around
		if (findViewById(R.id.detail_frame)==null) {
			FragmentManager fm = getSupportFragmentManager();
			Fragment feedView = fm.findFragmentByTag("m_viewFragment");
			if (feedView != null) {
				FragmentTransaction ft = fm.beginTransaction();
				ft.remove(feedView);
				ft.commit();
			}
		}	

		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onBackPressed() {
		// The detail fragment only exists on two-panel devices
		if (m_viewFragment != null) {
			// The detail fragment gets Back first. The activity handles it only when the fragment
			// returns false.
			if (!m_viewFragment.onBackPressed()) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {

		try {
			super.onSaveInstanceState(outState);
			// Any failure while saving state is logged and swallowed, so it cannot end the
			// activity.
			getSupportFragmentManager().putFragment(outState, "m_listFragment", m_listFragment);
			if (m_viewFragment != null) {
				getSupportFragmentManager().putFragment(outState, "m_viewFragment", m_viewFragment);
			}
		} catch (Throwable tr) {
			Log.w(LOG_TAG, tr);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:	
			// In this case, we use an action-bar item to take us back to the links
			finish();
			break;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/*
	 * A link has been tapped, so load the URL or create the intent
	 */
	@Override
	public void loadURL(String url) {

		// With a detail panel the URL loads in place. Otherwise FeedViewActivity opens with the
		// URL under "com.cheftap.rss_item_url".
		if (m_viewFragment != null) {
			m_viewFragment.loadURL(url);
		} else {
			// If there isn't a detail frame, launch the url in a different intent

			// Start the feed view activity
			Intent intent = new Intent(this, FeedViewActivity.class);
			intent.putExtra("com.cheftap.rss_item_url", url);
			startActivity(intent);     
		}
	}

	/*
	 * Show the first item in the detail frame, if there is one
	 */
	@Override
	public void firstUrl(String url) {
		// On one-panel layouts the first URL is ignored, so nothing opens until an item is tapped.
		if (m_viewFragment != null) {
			m_viewFragment.loadURL(url);
		}
	}
}
