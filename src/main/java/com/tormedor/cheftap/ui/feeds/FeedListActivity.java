/*
 * Hosts the feed list and, when the layout has a detail frame, a feed viewer beside it. In
 * single-pane layouts, URLs open in a separate FeedViewActivity instead. The list fragment calls
 * back through FeedUrlLoader: loadURL for a tapped item and firstUrl for the initial item. Both
 * route through m_viewFragment when it exists. Search intents, whether at launch or through
 * onNewIntent, become a web search URL sent down the same loadURL path.
 */
package com.tormedor.cheftap.ui.feeds;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebViewDatabase;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.http.WebViewContext;
import com.tormedor.cheftap.logging.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@Deprecated
public class FeedListActivity extends AppCompatActivity implements FeedUrlLoader
{
    private static final String LOG_TAG = "FeedActivity";
    private FeedListFragment m_listFragment = null;
    /**
     * Non-null only when onCreate found a detail frame, so its presence is what separates the
     * two-pane path from the single-pane path in loadURL, firstUrl and onBackPressed.
     */
    private FeedViewFragment m_viewFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Tapping the up arrow reaches onOptionsItemSelected, which finishes this activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final WebViewContext wvContext = new WebViewContext(this, "FeedView");
        // The returned database is discarded; only the call, made with the wrapping context before
        // the layout is inflated, matters here.
        WebViewDatabase.getInstance(wvContext);
        setContentView(R.layout.feed_frame);

        // Add the detail fragment to the activity UNLESS we use a single
        // layout for phones.  The detail frame will be absent on a phone.
        if (findViewById(R.id.detail_frame) != null)
        {
            // Add the fragment to the 'detail_frame' FrameLayout
            if (m_viewFragment == null) {
                m_viewFragment = new FeedViewFragment();
            }
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // The tag is what onStart searches for when removing a leftover viewer.
            ft.replace(R.id.detail_frame, m_viewFragment, "m_viewFragment");
            ft.commit();
        }

        if (m_listFragment == null) {
            m_listFragment = new FeedListFragment();
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.master_frame, m_listFragment, "m_listFragment");
        ft.commit();

        // Runs after both fragments are created so that a search URL can go to the viewer
        // instance.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Storing the new intent makes later getIntent calls return it rather than the launching
        // one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }

        if (Intent.ACTION_SEARCH.equals(intent.getAction()))
        {
            final String query = intent.getStringExtra(SearchManager.QUERY);
            // A null, empty or whitespace-only query reopens the search UI instead of loading
            // anything.
            if (query != null && query.trim().length() > 0)
            {
                final StringBuilder url = new StringBuilder();
                url.append("https://www.google.com/search?q=");
                try {
                    // For example, "apple pie" encodes to "apple+pie" and becomes
                    // q=apple+pie+recipe.
                    url.append(URLEncoder.encode(query, "UTF-8"));
                    url.append("+recipe");
                } catch (UnsupportedEncodingException e) {
                    // This should be impossible
                    Log.w(LOG_TAG, e);
                }
                loadURL(url.toString());
            }
            else {
                onSearchRequested();
            }
        }
    }

    @Override
    protected void onStart() {
        // On a single fragment layout (no detail frame), remove any
        // FeedView fragment that is still attached.
        if (findViewById(R.id.detail_frame) == null)
        {
            FragmentManager fm = getSupportFragmentManager();
            Fragment f = fm.findFragmentByTag("m_viewFragment");
            if (f != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(f);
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
        // The viewer gets first chance at back; only when it returns false does the activity
        // handle it normally.
        if (m_viewFragment != null && m_viewFragment.onBackPressed())
        {
            // onBackPressed has been handled.
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try {
            super.onSaveInstanceState(outState);
            // m_listFragment is set in every onCreate, so only the viewer needs a null check; any
            // failure is logged rather than thrown.
            getSupportFragmentManager().putFragment(outState, "m_listFragment", m_listFragment);
            if (m_viewFragment != null) {
                getSupportFragmentManager().putFragment(outState, "m_viewFragment", m_viewFragment);
            }
        } catch (Throwable e) {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The item still goes to super, and the result is whatever super returns.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void loadURL(final String url)
    {
        if (m_viewFragment != null)
        {
            m_viewFragment.loadURL(url);
        }
        else  // Single fragment layout
        {
            Intent intent = new Intent(this, FeedViewActivity.class);
            // FeedViewActivity reads the URL from this extra key.
            intent.putExtra("com.cheftap.rss_item_url", url);
            startActivity(intent);
        }
    }

    @Override
    public void firstUrl(final String url)
    {
        // Unlike loadURL, nothing opens in single-pane layouts, so a phone shows the list instead
        // of jumping to the first item.
        if (m_viewFragment != null)
        {
            m_viewFragment.loadURL(url);
        }
    }
}
