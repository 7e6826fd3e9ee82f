/*
 * Hosts a FeedViewFragment that shows web pages, and turns search requests into recipe searches
 * loaded in it. A system search intent carrying SearchManager.QUERY and an intent with the
 * com.cheftap.search_term extra are both handled at creation and whenever a new intent arrives. A
 * blank query opens the search UI instead of loading anything. Back presses go to the fragment
 * first.
 */
package com.tormedor.cheftap.feeds;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class FeedViewActivity extends AppCompatActivity
  implements FeedUrlLoader
{
  private static final String LOG_TAG = "FeedViewActivity";

  private FeedViewFragment m_viewFragment = null;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.feed_view_frame);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // On a fresh instance the field is always null, so each onCreate builds a new fragment and
    // replace puts it into detail_frame.
    if (m_viewFragment == null)
      m_viewFragment = new FeedViewFragment();

    FragmentManager fm = getSupportFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.replace(R.id.detail_frame, m_viewFragment);
    ft.commit();

    Intent intent = getIntent();
    handleIntent(intent);
  }
  
  @Override
  protected void onNewIntent(Intent intent)
  {
    // setIntent makes later getIntent calls return the newest intent, not the one that started the
    // activity.
    setIntent(intent);
    handleIntent(intent);
  }
  
  private void handleIntent(Intent intent)
  {
    if (intent != null)
    {
      if (Intent.ACTION_SEARCH.equals(intent.getAction()))
      {
        String query = intent.getStringExtra(SearchManager.QUERY);
        if (query != null && query.trim().length() > 0)
        {
          StringBuilder sb = new StringBuilder();
          sb.append("https://www.google.com/search?q=");
          try
          {
            // For example, "apple pie" encodes to "apple+pie" and the URL ends
            // "q=apple+pie+recipe". If encoding fails, the URL loads without the query or suffix.
            sb.append(URLEncoder.encode(query, "UTF-8")).append("+recipe");
          }
          catch (UnsupportedEncodingException uee)
          {
            Log.w(LOG_TAG, uee);
          }
          loadURL(sb.toString());
        }
        else
          onSearchRequested();
      }
      else if (intent.getStringExtra("com.cheftap.search_term") != null)
      {
        String query = intent.getStringExtra("com.cheftap.search_term");
        if (query != null && query.trim().length() > 0)
        {
          try
          {
            // Same form as the system search. If encoding fails, the raw query is used in the URL.
            query = URLEncoder.encode(query, "UTF-8");
          }
          catch (UnsupportedEncodingException uee)
          {
            Log.w(LOG_TAG, uee);
          }
          loadURL("https://www.google.com/search?q=" + query + "+recipe");
        }
        else
          onSearchRequested();
      }
    }
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  public void onBackPressed()
  {
    // The fragment returns true when it handled the press itself. Otherwise the default back
    // behaviour runs.
    if (m_viewFragment == null || !m_viewFragment.onBackPressed())
      super.onBackPressed();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState)
  {
    try
    {
      super.onSaveInstanceState(outState);
      FragmentManager fm = getSupportFragmentManager();
      // Stores the fragment reference in the bundle. Any failure while saving state is logged
      // rather than thrown.
      fm.putFragment(outState, "m_viewFragment", m_viewFragment);
    }
    catch (Throwable tr)
    { Log.w(LOG_TAG, tr); }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    try
    {
      super.onRestoreInstanceState(savedInstanceState);
    }
    catch (Throwable tr)
    { Log.w(LOG_TAG, tr); }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle item selection
    switch (item.getItemId()) {
      // Handle presses on the action bar items
      case android.R.id.home:
        // Up finishes this activity. It does not navigate to a declared parent.
        finish();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void firstUrl(String url)
  {
  }
  
  @Override
  public void loadURL(String url)
  {
    // Relies on m_viewFragment having been set in onCreate, so it must not be called before
    // onCreate.
    m_viewFragment.loadURL(url);
  }
}
