/*
 * Screen that hosts a FeedViewFragment and turns incoming search requests into a web search for
 * recipes shown in that fragment. onCreate installs the fragment in detail_frame and then passes
 * the launching intent to handleIntent, and onNewIntent does the same for later intents. A
 * non-empty query, from the standard search action or the search_term extra, becomes a Google
 * search URL ending in "+recipe" and goes through loadURL to the fragment, while a blank query
 * opens the search UI. Back presses go to the fragment first.
 */
package com.tormedor.cheftap.ui.feeds;

import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@Deprecated
public class FeedViewActivity extends AppCompatActivity implements FeedUrlLoader {
    private final static String LOG_TAG = "FeedViewActivity";
    private FeedViewFragment m_viewFragment = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.feed_view_frame);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The field is null on every new activity instance, so each onCreate installs a new
        // fragment, replacing whatever detail_frame held.
        if (m_viewFragment == null) {
            m_viewFragment = new FeedViewFragment();
        }
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(
                R.id.detail_frame, m_viewFragment
        );
        fragmentTransaction.commit();

        // Handled after the transaction is committed, so m_viewFragment is set by the time loadURL
        // forwards to it.
        handleIntent(this.getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Stores the new intent so later getIntent calls return it rather than the launching one.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(final Intent intent) {
        if (intent == null) return;

        // is this a search intent?
        if ("android.intent.action.SEARCH".equals(intent.getAction())) {
            final String queryStr = intent.getStringExtra(SearchManager.QUERY);
            // If the user had JUST clicked the SEARCH button, then the query string is EMPTY!
            if (queryStr != null && queryStr.trim().length() > 0) {
                final StringBuilder url = new StringBuilder("https://www.google.com/search?q=");
                try {
                    // URLEncoder turns spaces into '+', so "apple pie" gives q=apple+pie+recipe.
                    url.append(URLEncoder.encode(queryStr, "UTF-8"));
                    url.append("+recipe");
                } catch (UnsupportedEncodingException e) {
                    Log.w(LOG_TAG, e);
                }
                loadURL(url.toString());
            } else {
                // A blank query opens the search dialog instead of loading a page.
                onSearchRequested();
            }
        } else if (intent.getStringExtra("com.cheftap.search_term") != null) {
            // A search term passed in directly is loaded into the browser as a google-search.
            final String queryStr = intent.getStringExtra("com.cheftap.search_term");
            if (queryStr != null && queryStr.trim().length() > 0) {
                // Append "+recipe" to the search to favour actual cooking recipes.
                final String url = "https://www.google.com/search?q=" + Uri.encode(queryStr) + "+recipe";
                // Uri.encode escapes spaces as %20, so the same query gives q=apple%20pie+recipe
                // on this path.
                loadURL(url);
            } else {
                onSearchRequested();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Let the fragment handle the back press first.
        if (m_viewFragment == null || !m_viewFragment.onBackPressed()) {
            // Reached when there is no fragment, or when the fragment returns false because it did
            // not consume the press.
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Any failure while saving state, including from putFragment, is logged rather than
        // thrown.
        try {
            super.onSaveInstanceState(outState);
            getSupportFragmentManager().putFragment(outState, "m_viewFragment", m_viewFragment);
        } catch (Throwable t) {
            Log.w(LOG_TAG, t);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        try {
            super.onRestoreInstanceState(savedInstanceState);
        } catch (Throwable t) {
            Log.w(LOG_TAG, t);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                // Up navigation closes this screen, and the item is still passed to super
                // afterwards.
                finish();
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void loadURL(String url) {
        // Depends on onCreate having set m_viewFragment.
        m_viewFragment.loadURL(url);
    }

    @Override
    public void firstUrl(final String webPageURL) {
    }
}
