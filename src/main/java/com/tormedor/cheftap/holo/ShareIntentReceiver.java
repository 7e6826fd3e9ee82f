/*
 * Receives shared text and app-invite deep links and turns the links they carry into recipe
 * imports or an opened feed view. onCreate first refuses work while a backup runs or when the user
 * may not import. It then reads EXTRA_TEXT, first through its URLSpans and then through
 * LinkFinder, and routes each URL: four listed sites and Pinterest links go to FeedViewActivity,
 * with pin.it short links resolved off the UI thread by resolveRedirectLink, and every other link
 * is saved as a URL queue item. Once the links are handled, ImportService is started if the
 * network is up; otherwise a Wi-Fi settings dialog may be shown, and its outcome comes back
 * through retryConnection or cancel. Intents without a MIME type are treated as app-invite deep
 * links and keep the activity open until the invitation callback or onConnectionFailed finishes
 * it.
 */
package com.tormedor.cheftap.holo;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInvite;
import com.google.android.gms.appinvite.AppInviteInvitationResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.comms.NetworkManagerCallback;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.feeds.FeedViewActivity;
import com.tormedor.cheftap.importer.services.BackupRestoreService;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.utils.LinkFinder;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ShareIntentReceiver extends FragmentActivity implements NetworkManagerCallback,
        GoogleApiClient.OnConnectionFailedListener {
	private static final String LOG_TAG = "ShareIntentReceiver";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared only on paths that wait for a later callback (the Wi-Fi dialog or the invitation
        // lookup); on every other path the activity finishes at the end of onCreate.
        boolean finish = true;
		Intent intent = getIntent();
        if(intent != null) {
            if(intent.getType() != null) {
                // Imports are refused while a backup or restore is active, before any link is
                // read.
                if(BackupRestoreService.isActive()) {
                    Toast.makeText(this, R.string.toast_no_import_during_backup, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }

                ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);
                // The refusal message depends on the free-recipe limit: with maxFree 50 and 50
                // recipes the pro-account toast shows, and with 49 recipes the free-account toast
                // shows.
                if(!db.currentUserCanImport()) {
                    ServerInfo server = new ServerInfo(this);
                    int recipeCount = db.getRecipeCount();
                    if(server.maxFree <= recipeCount)
                        Toast.makeText(this, R.string.toast_need_pro_account, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this, R.string.toast_need_free_account, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                // The type is lowercased so that "Text/Plain" still matches; any type other than
                // these four falls through, and the activity finishes without doing anything.
                String type = intent.getType().toLowerCase();
                if (type.equals("text/plain") || type.equals("text/rfc1522") || type.equals("message/rfc822") || type.equals("message/rfc882")) {
                    CharSequence extraText = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
                    if (extraText != null) {
                        // Passed as the third URLQueueItem argument; it is set false after each
                        // handled URL, so the LinkFinder loop sees true only if the span loop
                        // handled no URL.
                        boolean firstURL = true;
                        if (extraText instanceof SpannableString) {
                            SpannableString spanString = (SpannableString) extraText;
                            // Rich text can carry link targets in URLSpans that differ from the
                            // visible text, so the spans are read before the plain-text scan.
                            URLSpan[] spans = spanString.getSpans(0, spanString.length(), URLSpan.class);
                            if (spans != null && spans.length > 0) {
                                for (int i = 0; i < spans.length; ++i) {
                                    String url = spans[i].getURL();
                                    Log.i(LOG_TAG, "Found URL: " + url);
                                    // URLs on these four domains skip the import queue and open
                                    // directly in FeedViewActivity.
                                    if (!url.contains("cookscountry.com") && !url.contains("americastestkitchen.com") && !url.contains("cooksillustrated.com") && !url.contains("makegoodfood.ca")) {
                                        if ((url.contains("pin.it") || url.contains("pinterest.com") || url.contains("pinterest.co.uk"))) {
                                            // For example ".../pinterest.co.uk/pin/1" becomes
                                            // ".../pinterest.com/pin/1" before it is opened.
                                            url = url.replace("pinterest.co.uk", "pinterest.com");
                                            if (url.contains("pin.it")) {
                                                // Resolving a pin.it short link needs a network
                                                // request, so it runs on the thread pool;
                                                // onPostExecute runs on the UI thread and opens
                                                // FeedViewActivity with whatever resolveRedirectLink
                                                // returned.
                                                new AsyncTask<String, Void, String>() {

                                                    @Override
                                                    protected String doInBackground(String... params) {
                                                        String fullUrl = params[0];
                                                        return resolveRedirectLink(fullUrl);
                                                    }

                                                    @Override
                                                    protected void onPostExecute(String result) {
                                                        Intent intent = new Intent(ShareIntentReceiver.this, FeedViewActivity.class);
                                                        intent.putExtra("com.cheftap.rss_item_url", result);
                                                        ShareIntentReceiver.this.startActivity(intent);
                                                    }
                                                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                                            } else {
                                                intent = new Intent(this, FeedViewActivity.class);
                                                intent.putExtra("com.cheftap.rss_item_url", url);
                                                this.startActivity(intent);
                                            }
                                        } else {
                                            // Every other link is persisted as a queue item for
                                            // ImportService to pick up.
                                            ChefTapDBAdapter.getInstance(this).saveURLQueueItem(new URLQueueItem(url, null, firstURL, false, 0));
                                        }
                                    } else {
                                        intent = new Intent(this, FeedViewActivity.class);
                                        intent.putExtra("com.cheftap.rss_item_url", url);
                                        this.startActivity(intent);
                                    }
                                    firstURL = false;
                                }
                            }
                        }
                        // This scan runs for both spannable and plain text and finds links written
                        // out in the text itself.
                        for(String url : LinkFinder.getLinks(extraText, 1)) {
                            Log.i(LOG_TAG, "Found URL: " + url);
                            if (!url.contains("cookscountry.com") && !url.contains("americastestkitchen.com") && !url.contains("cooksillustrated.com") && !url.contains("makegoodfood.ca")) {
                                if ((url.contains("pin.it") || url.contains("pinterest.com") || url.contains("pinterest.co.uk"))) {
                                    url = url.replace("pinterest.co.uk", "pinterest.com");
                                    if (url.contains("pin.it")) {
                                        new AsyncTask<String, Void, String>() {

                                            @Override
                                            protected String doInBackground(String... params) {
                                                String fullUrl = params[0];
                                                return resolveRedirectLink(fullUrl);
                                            }

                                            @Override
                                            protected void onPostExecute(String result) {
                                                Intent intent = new Intent(ShareIntentReceiver.this, FeedViewActivity.class);
                                                intent.putExtra("com.cheftap.rss_item_url", result);
                                                ShareIntentReceiver.this.startActivity(intent);
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
                                    } else {
                                        intent = new Intent(this, FeedViewActivity.class);
                                        intent.putExtra("com.cheftap.rss_item_url", url);
                                        this.startActivity(intent);
                                    }
                                } else {
                                    ChefTapDBAdapter.getInstance(this).saveURLQueueItem(new URLQueueItem(url, null, firstURL, false, 0));
                                }
                            } else {
                                intent = new Intent(this, FeedViewActivity.class);
                                intent.putExtra("com.cheftap.rss_item_url", url);
                                this.startActivity(intent);
                            }
                            firstURL = false;
                        }
                        // Start importer
                        NetworkManager netMgr = new NetworkManager(this);
                        // The service is started once, only after every URL has been saved or
                        // opened.
                        if (netMgr.isConnected()) {
                            Toast.makeText(this, R.string.toast_importing_recipe, Toast.LENGTH_LONG).show();
                            startService(new Intent("com.tormedor.cheftap.startImport", null, getApplicationContext(), ImportService.class));

                        } else if (netMgr.useWifiOnly() && !netMgr.isWiFiOnlyDevice()) {
                            // The dialog's outcome comes back through retryConnection or cancel,
                            // which finish the activity that onCreate leaves open here.
                            netMgr.displayWIfiSettingDialog(this);
                            finish = false; // will finish once networking established or the wifi settings dialog has been dismissed
                        } else {
                            // The queue items have already been saved; only the start of the
                            // service is skipped.
                            Toast.makeText(this, R.string.toast_importing_no_network, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else {
                // No type, so assume it's a deep link
                GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this)
                        .addApi(AppInvite.API)
                        .enableAutoManage(this, this)
                        .build();
                // With auto-launch off, the callback opens the deep link itself, in
                // FeedViewActivity; enableAutoManage ties the client to this activity and reports
                // failures to onConnectionFailed.
                boolean autoLaunchDeepLink = false;
                AppInvite.AppInviteApi.getInvitation(mGoogleApiClient, this, autoLaunchDeepLink)
                        .setResultCallback(
                                new ResultCallback<AppInviteInvitationResult>() {
                                    @Override
                                    public void onResult(AppInviteInvitationResult result) {
                                        Log.d(LOG_TAG, "getInvitation:onResult:" + result.getStatus());
                                        // With no invitation intent, nothing is opened and the
                                        // activity simply finishes.
                                        if (result.getInvitationIntent() != null) {
                                            Uri deepLink = result.getInvitationIntent().getData();

                                            Intent intent = new Intent(ShareIntentReceiver.this, FeedViewActivity.class);
                                            intent.putExtra("com.cheftap.rss_item_url", deepLink.toString());
                                            ShareIntentReceiver.this.startActivity(intent);
                                        }

                                        // Finish the activity
                                        ShareIntentReceiver.this.finish();
                                    }
                                });
                // The activity stays open until onResult calls finish.
                finish = false;
            }
		}
		if(finish)
			finish();
	}

    /**
     * Redirects are followed on connect, and reading the input stream makes the request complete,
     * so getURL then gives the final location. It returns null if the URL is malformed, and the
     * original URL if an I/O error occurs after the URL was built.
     */
    private String resolveRedirectLink(String redirectLink) {
        URL url = null;
        HttpURLConnection urlConnection = null;
        try {
            url = new URL(redirectLink);
            urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setInstanceFollowRedirects(true);
            urlConnection.connect();
            InputStream in = urlConnection.getInputStream();
            url = urlConnection.getURL();
            in.close();
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Unable to resolve URL", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Unable to resolve URL", e);
        } finally {
            // Disconnecting in finally releases the connection on the success and the failure
            // paths alike.
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        return url != null ? url.toString() : null;
    }

	@Override
	public void retryConnection() {
		Toast.makeText(this, R.string.toast_importing_recipe, Toast.LENGTH_LONG).show();
		startService(new Intent("com.tormedor.cheftap.startImport", null, getApplicationContext(), ImportService.class));
		finish();
	}

	@Override
	public void cancel() {
		Toast.makeText(this, R.string.toast_importing_no_network, Toast.LENGTH_LONG).show();
		finish();
	}

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this, R.string.toast_importing_no_network, Toast.LENGTH_LONG).show();
        finish();
    }
}
