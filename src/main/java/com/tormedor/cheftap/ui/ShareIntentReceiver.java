/*
 * Receives text shared into the app, pulls URLs out of it and routes each one. Before it extracts
 * anything, it refuses the share and finishes if a backup or restore is running or the user may
 * not import, picking the toast from the recipe count. URLs come first from hidden URLSpans and
 * then from bare links in the text. Links on a fixed set of sites, and Pinterest links, open in
 * FeedViewActivity; pin.it short links are first resolved on a background thread. Every other link
 * is saved as a URLQueueItem. Afterwards the import service is started if the network is up.
 * Otherwise the activity may stay open behind a Wi-Fi dialog until retryConnection or cancel
 * finishes it.
 */
package com.tormedor.cheftap.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.NetworkManagerCallback;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.importer.services.BackupRestoreService;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.feeds.FeedViewActivity;
import com.tormedor.cheftap.utils.LinkFinder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ShareIntentReceiver extends AppCompatActivity implements NetworkManagerCallback
{
    private static final String LOG_TAG = ShareIntentReceiver.class.getSimpleName();
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Cleared only when the Wi-Fi dialog is shown, so that the activity stays alive until a
        // NetworkManagerCallback method finishes it.
        boolean finish = true;
        Intent intent = getIntent();
        // A share with no MIME type skips all processing and falls through to finish.
        if ( intent != null && intent.getType() != null )
        {
            if ( BackupRestoreService.isActive() )
            {
                Toast.makeText(ShareIntentReceiver.this, R.string.toast_no_import_during_backup, Toast.LENGTH_LONG).show();
                finish();
                return;
            }

            ChefTapDBAdapter dataAccess = ChefTapDBAdapter.getInstance(ShareIntentReceiver.this);
            if (!dataAccess.currentUserCanImport())
            {
                ServerInfo info = new ServerInfo(ShareIntentReceiver.this);
                int count = dataAccess.getRecipeCount();
                // Chooses the refusal message: with maxFree 25 and 25 stored recipes the
                // pro-account toast is shown, and with 24 stored recipes the free-account toast is
                // shown.
                if (info.maxFree <= count)
                {
                    Toast.makeText(ShareIntentReceiver.this, R.string.toast_need_pro_account, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Toast.makeText(ShareIntentReceiver.this, R.string.toast_need_free_account, Toast.LENGTH_LONG).show();
                }
                finish();
                return;
            }

            // Lowercased so that the MIME comparison ignores case; any other type finishes without
            // importing.
            String type = intent.getType().toLowerCase();
            if (type.equals("text/plain") || type.equals("text/rfc1522") || type.equals("message/rfc822") || type.equals("message/rfc882"))
            {
                CharSequence emt = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                if (emt != null)
                {
                    // True only until the first URL is handled, whatever its route. It is not
                    // reset between the span loop and the bare-link loop, so with spans [A to a
                    // feed site, B elsewhere], B is queued with false and every bare link gets
                    // false too.
                    boolean first = true;
                    
                    //look for hidden link
                    if (emt instanceof SpannableString)
                    {                       
                        // Only a SpannableString can carry URLSpans, which hold link targets that
                        // need not appear in the visible text.
                        SpannableString ss = (SpannableString) emt;
                        URLSpan[] spans = ss.getSpans(0, ss.length(), URLSpan.class);
                        
                        if (spans != null && spans.length > 0)
                        {
                            first = true;
                            for (URLSpan s : spans)
                            {
                                String url = s.getURL();
                                Log.i(LOG_TAG, "Found URL: " + url);

                                // Links on these sites open directly in FeedViewActivity and are
                                // never queued for import.
                                if ( url.contains("cookscountry.com") ||
                                     url.contains("americastestkitchen.com") ||
                                     url.contains("cooksillustrated.com") ||
                                     url.contains("makegoodfood.ca") )
                                {
                                    Intent feedViewIntent = new Intent(this, FeedViewActivity.class);
                                    feedViewIntent.putExtra("com.cheftap.rss_item_url", s.getURL());
                                    startActivity(feedViewIntent);
                                }
                                else if ( s.getURL().contains("pin.it") || s.getURL().contains("pinterest.com") || s.getURL().contains("pinterest.co.uk") )
                                {
                                    // Replaces the co.uk host with the .com host, so both forms of
                                    // a Pinterest link reach FeedViewActivity the same way.
                                    String url2 = s.getURL().replace("pinterest.co.uk", "pinterest.com");
                                    // Resolving a pin.it link needs a network request, so it runs
                                    // on the thread-pool executor. onPostExecute then starts
                                    // FeedViewActivity on the UI thread with whatever
                                    // resolveRedirectLink returned.
                                    if ( url2.contains("pin.it") )
                                    {
                                        (new AsyncTask<String, Void, String>()
                                        {
                                            @Override
                                            protected String doInBackground(String... strings)
                                            {
                                                String url = strings[0];
                                                return resolveRedirectLink(url);
                                            }

                                            @Override
                                            protected void onPostExecute(String resolvedURL)
                                            {
                                                Intent feedViewIntent = new Intent(ShareIntentReceiver.this, FeedViewActivity.class);
                                                feedViewIntent.putExtra("com.cheftap.rss_item_url", resolvedURL);
                                                ShareIntentReceiver.this.startActivity(feedViewIntent);
                                            }
                                        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url2);
                                    }
                                    else
                                    {
                                        Intent feedViewIntent = new Intent(this, FeedViewActivity.class);
                                        feedViewIntent.putExtra("com.cheftap.rss_item_url", url2);
                                        startActivity(feedViewIntent);
                                    }
                                }
                                else
                                {
                                    ChefTapDBAdapter dba = ChefTapDBAdapter.getInstance(ShareIntentReceiver.this);
                                    // Saved for ImportService, which the network check below
                                    // starts.
                                    dba.saveURLQueueItem(new URLQueueItem(s.getURL(), null, first, false, 0));
                                }

                                first = false;
                            }
                        }
                    }
                    
                    //also look for bare URLs
                    for (String u : LinkFinder.getLinks(emt, 1))
                    {
                        // Bare links found in the text go through the same three routes as the
                        // span URLs above.
                        Log.i(LOG_TAG, "Found URL: " + u);
                        if ( u.contains("cookscountry.com") ||
                             u.contains("americastestkitchen.com") ||
                             u.contains("cooksillustrated.com") ||
                             u.contains("makegoodfood.ca") )
                        {
                            Intent feedViewIntent = new Intent(this, FeedViewActivity.class);
                            feedViewIntent.putExtra("com.cheftap.rss_item_url", u);
                            startActivity(feedViewIntent);
                        }
                        else if ( u.contains("pin.it") || u.contains("pinterest.com") || u.contains("pinterest.co.uk") )
                        {
                            String url2 = u.replace("pinterest.co.uk", "pinterest.com");
                            if ( url2.contains("pin.it") )
                            {
                                (new AsyncTask<String, Void, String>()
                                {
                                    @Override
                                    protected String doInBackground(String... strings)
                                    {
                                        String url = strings[0];
                                        return resolveRedirectLink(url);
                                    }

                                    @Override
                                    protected void onPostExecute(String resolvedURL)
                                    {
                                        Intent feedViewIntent = new Intent(ShareIntentReceiver.this, FeedViewActivity.class);
                                        feedViewIntent.putExtra("com.cheftap.rss_item_url", resolvedURL);
                                        ShareIntentReceiver.this.startActivity(feedViewIntent);
                                    }
                                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url2);
                            }
                            else
                            {
                                Intent feedViewIntent = new Intent(this, FeedViewActivity.class);
                                feedViewIntent.putExtra("com.cheftap.rss_item_url", url2);
                                startActivity(feedViewIntent);
                            }
                        }
                        else
                        {
                            ChefTapDBAdapter dba = ChefTapDBAdapter.getInstance(ShareIntentReceiver.this);
                            dba.saveURLQueueItem(new URLQueueItem(u, null, first, false, 0));
                        }
                        first = false;
                    }
                    //start the import service

                    NetworkManager nm = new NetworkManager(ShareIntentReceiver.this);
                    // This runs whenever EXTRA_TEXT was present, even if no URL was queued.
                    if (nm.isConnected())
                    {
                        Toast.makeText(ShareIntentReceiver.this, R.string.toast_importing_recipe, Toast.LENGTH_LONG).show();
                        Intent startIntent = new Intent("com.tormedor.cheftap.startImport", null, getApplicationContext(), ImportService.class);
                        startService(startIntent);
                    }
                    else if (nm.useWifiOnly() && !nm.isWiFiOnlyDevice())
                    {
                        // The Wi-Fi-only setting blocks another available network. The dialog
                        // receives this activity as its callback, so onCreate must not finish it
                        // here.
                        finish = false;
                        nm.displayWIfiSettingDialog(this);
                    }
                    else
                    {
                        // The items already queued stay saved even though the import service is
                        // not started.
                        Toast.makeText(ShareIntentReceiver.this, R.string.toast_importing_no_network, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

        if (finish)
        {
            finish();
        }
    }

    /**
     * Returns where inUrl finally lands after HTTP redirects. If connecting or reading throws, url
     * still holds the parsed input, so the original address is returned. Null comes back only when
     * the URL constructor itself throws MalformedURLException, an IOException.
     */
    private String resolveRedirectLink(String inUrl)
    {
        URL url = null;
        HttpURLConnection ucon = null;
        try
        {
            url = new URL(inUrl);

            ucon = (HttpURLConnection)url.openConnection();
            ucon.setInstanceFollowRedirects(true);
            ucon.connect();

            //and get the location
            InputStream in = ucon.getInputStream();
            // Must come after getInputStream, because the redirects are followed only once the
            // request is sent and the response is read.
            url = ucon.getURL();

            in.close();
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Unable to resolve URL", e);
        }
        finally
        {
            // Runs on both the success and the failure path, so the connection is released either
            // way.
            if (ucon != null)
                ucon.disconnect();
        }

        return (null != url) ? url.toString() : null;
    }

    /**
     * Called after the Wi-Fi dialog. It starts the same import as the connected path in onCreate
     * and then performs the finish that onCreate skipped.
     */
    @Override
    public void retryConnection()
    {
        Toast.makeText(ShareIntentReceiver.this, R.string.toast_importing_recipe, Toast.LENGTH_LONG).show();
        Intent startIntent = new Intent("com.tormedor.cheftap.startImport", null, getApplicationContext(), ImportService.class);
        startService(startIntent);
        finish();
    }

    @Override
    public void cancel()
    {
        // The URLs queued in onCreate stay saved, but no import is started.
        Toast.makeText(ShareIntentReceiver.this, R.string.toast_importing_no_network, Toast.LENGTH_LONG).show();
        finish();
    }
}
