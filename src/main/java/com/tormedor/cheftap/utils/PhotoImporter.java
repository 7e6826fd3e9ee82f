/*
 * Imports cover photos for queued recipes: each recipe's source page is loaded in a hidden
 * WebView, injected JavaScript reports image URLs back through the PhotoParseListener callbacks,
 * and a background task downloads up to two of them. A one-permit semaphore is held while an
 * import runs; startImport takes it, and startImportInternal releases it once the queue holds no
 * eligible recipe. The static import list is shared state; finished recipes are removed from it
 * and startImportInternal is posted again for the next head. WebView work runs through a
 * main-looper Handler, and a watchdog acts after 30 seconds without progress.
 */
package com.tormedor.cheftap.utils;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.http.PhotoParseJS;
import com.tormedor.cheftap.http.PhotoParseListener;
import com.tormedor.cheftap.http.WebViewContext;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.providers.ChefTapDataAccess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class PhotoImporter implements PhotoParseListener {

    private static final String LOG_TAG  = "PhotoImporter";
    private final Context m_context;
    private WebView m_webview;
    /**
     * Lazily created by getInstance; the context of the first call is the one kept.
     */
    private static PhotoImporter m_instance;
    /**
     * Bound to the main looper; WebView calls and most list changes are posted through it, and its
     * FIFO order lets later posts rely on earlier ones having run.
     */
    private Handler m_UIThreadHandler = null;
    /**
     * startScan injects entry 0 of this list.
     */
    private final ArrayList<String> m_strScripts = new ArrayList<>();
    private String m_commonJS = null;
    /**
     * Filled by addPhotoURL from the page script, filtered and made absolute by loadImages, then
     * read by the download task.
     */
    private final ArrayList<String> m_urls = new ArrayList<>();
    /**
     * One permit, held from startImport until startImportInternal finds nothing left to import.
     */
    private final Semaphore m_lock = new Semaphore(1);
    private final ChefTapDataAccess m_dataAccess;
    /**
     * Static queue filled by addRecipe; its head is the recipe being processed.
     */
    private static final ArrayList<Recipe> m_importList = new ArrayList<>();
    /**
     * Set when the image phase starts; it makes finishedParsing ignore repeat calls and picks the
     * watchdog's timeout action.
     */
    private boolean m_loadingImages = false;
    private Recipe m_curRecipe;
    /**
     * Time of the last sign of progress; the watchdog times out when this is more than 30 seconds
     * old.
     */
    private long m_timestamp = System.currentTimeMillis();
    /**
     * While set, each watchdog tick refreshes the timestamp, so no timeout fires.
     */
    private boolean m_bWatchdogPaused = false;
    /**
     * A shut-down executor rejects new tasks, so startImport builds a fresh one for each import.
     */
    private ScheduledThreadPoolExecutor m_watchdogThread = new ScheduledThreadPoolExecutor(1);

    private PhotoImporter(Context context) {
        m_context = context;
        m_UIThreadHandler = new Handler(context.getMainLooper());
        m_dataAccess = new ChefTapDataAccess(m_context);
    }

    public static PhotoImporter getInstance(Context context) {
        if (m_instance == null) {
            m_instance = new PhotoImporter(context);
        }
        return m_instance;
    }

    public static void clearImportList() {
        m_importList.clear();
    }

    public static void addRecipe(Recipe r) {
        m_importList.add(r);
    }

    /**
     * Blocks until the permit is free and hands it straight back, so it returns as soon as no
     * import holds it, and at once if none is running.
     */
    public void waitForFinish() {
        try {
            m_lock.acquireUninterruptibly();
            m_lock.release();
        } catch (Throwable t) {
            Log.w(LOG_TAG, t);
        }
    }

    public synchronized void startImport() {
        try {
            // an import already running takes the added recipes from the list itself
            if (!m_lock.tryAcquire()) {
                return;
            }
            m_watchdogThread = new ScheduledThreadPoolExecutor(1);
            startWatchdog();
            startImportInternal();
        } catch (Throwable t) {
            Log.e(LOG_TAG, "Unable to start import.", t);
        }
    }

    /**
     * Drops head entries that are null, deleted, without a source URL or already holding photos.
     * The loop ends with an eligible head or an empty list. Example: [deleted, hasPhotos, ok]
     * removes two entries and leaves ok current.
     */
    private synchronized void startImportInternal() {
        m_loadingImages = false;
        m_urls.clear();

        if (m_importList.size() > 0) {
            m_curRecipe = m_importList.get(0);
            while(m_importList.size() > 0 && (m_curRecipe == null ||
                    m_curRecipe.getDateDeleted() != null ||
                    m_curRecipe.getSourceURL() == null ||
                    m_curRecipe.getSourceURL().trim().length() == 0 ||
                    m_curRecipe.getPhotos().size() > 0)) {
                m_importList.remove(0);
                if (m_importList.size() > 0) {
                    m_curRecipe = m_importList.get(0);
                }
            }
            // When the list empties, m_curRecipe still points at the last removed entry, so the
            // size check is what stops a stale recipe being imported.
            if (m_importList.size() > 0 && m_curRecipe != null && m_curRecipe.getSourceURL() != null &&
                    m_curRecipe.getPhotos().size() == 0 && m_curRecipe.getDateDeleted() == null){
                // The WebView is rebuilt on the UI thread for each recipe, destroying the previous
                // one.
                m_UIThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (m_webview != null) {
                            m_webview.destroy();
                        }
                        m_webview = new WebView(new WebViewContext(m_context, "PhotoImporter"));
                        m_webview.getSettings().setJavaScriptEnabled(true);
                        m_webview.getSettings().setBuiltInZoomControls(true);
                        m_webview.getSettings().setSupportZoom(true);
                        m_webview.getSettings().setLoadWithOverviewMode(true);
                        // Page images are not fetched here; the script only collects their URLs.
                        m_webview.getSettings().setLoadsImagesAutomatically(false);
                        m_webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");
                        // The parser script reaches addPhotoURL and finishedParsing through this
                        // bridge name.
                        m_webview.addJavascriptInterface(new PhotoParseJS(PhotoImporter.this), "PhotoParseJS");
                        // Read from raw resources; startScan prepends the common script to the
                        // parser.
                        m_commonJS = getScript(R.raw.common);
                        m_strScripts.add(getScript(R.raw.photo_parser));
                        m_webview.setWebViewClient(new WebViewClient() {

                            // This can fire more than once for a page; each time the scan runs
                            // again and the watchdog is refreshed.
                            @Override
                            public void onPageFinished(WebView view, String url) {
                                resetWatchdog();
                                Log.i(LOG_TAG, "Finished loading " + view.getUrl());
                                CookieSyncManager.getInstance().sync();
                                startScan();
                                super.onPageFinished(view, url);
                            }

                            @Override
                            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                                Log.e(LOG_TAG, "Error: " + errorCode + ": " + description + "" + failingUrl);
                                super.onReceivedError(view, errorCode, description, failingUrl);
                            }
                        });

                        m_webview.setWebChromeClient(new WebChromeClient() {
                            @Override
                            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                                Log.e(LOG_TAG, "WebView message at line: " + lineNumber + ";\n" + message);
                                super.onConsoleMessage(message, lineNumber, sourceID);
                            }

                            @Override
                            public void onProgressChanged(WebView view, int newProgress) {
                                resetWatchdog();
                                Log.i(LOG_TAG, "Progress: " + newProgress);
                                broadcastProgress("Importing photos...", view.getUrl(), 100, newProgress);
                                super.onProgressChanged(view, newProgress);
                                // Progress above 88 stops the page load rather than waiting for
                                // the rest.
                                if (newProgress > 88) {
                                    m_webview.stopLoading();
                                }
                            }
                        });
                    }
                });


                Log.i(LOG_TAG, "Importing images for " + m_curRecipe.getTitle());
                Log.i(LOG_TAG, "Importing images for " + m_curRecipe.getSourceURL());
                // Posted after the setup runnable, so the Handler's ordering guarantees m_webview
                // is the new instance when loadUrl runs.
                m_UIThreadHandler.post(() -> {
                    try {
                        resetWatchdog();
                        m_webview.loadUrl(m_curRecipe.getSourceURL());
                    } catch (Throwable t){}
                });
            } else {
                // No eligible recipe: the watchdog stops and the permit is returned, so
                // waitForFinish returns and a later startImport can begin.
                m_watchdogThread.shutdown();
                m_lock.release();
            }

        } else {
            m_watchdogThread.shutdown();
            m_lock.release();
        }
    }

    @Override
    public void addPhotoURL(String imageUrl) {
        m_urls.add(imageUrl);
    }

    @Override
    public void finishedParsing() {
        m_UIThreadHandler.post(() -> {
            // a page that finishes more than once is parsed again; its images load once
            if (m_loadingImages) {
                return;
            }
            try {
                m_webview.clearCache(false);
                loadImages();
            } catch (Throwable t){}
        });
    }

    /**
     * For each i, a backward scan removes nulls, gravatar/doubleclick/2mdn URLs and later copies
     * of entry i. Example: [a, x.doubleclick.net/p, a, b] becomes [a, b] on the i=0 pass. Scanning
     * backwards keeps indices below j valid after each removal.
     */
    private void loadImages() {
        m_loadingImages = true;
        resetWatchdog();
        for (int i=0; i<m_urls.size(); i++) {
            for (int j=m_urls.size()-1; j>-1; j--) {
                String tmp = m_urls.get(j);
                if (tmp != null && !tmp.contains("gravatar.com") &&
                        !tmp.contains("doubleclick.net") && !tmp.contains("2mdn.net")) {
                    if (j > i && tmp.equals(m_urls.get(i))) {
                        m_urls.remove(j);
                    }
                } else {
                    m_urls.remove(j);
                }
            }
        }
        Log.i(LOG_TAG, "Photo count: " + m_urls.size());
        // Nothing to download, so the recipe is dropped and the next one started.
        if (m_urls.size() == 0) {
            m_UIThreadHandler.post(() -> {
                m_importList.remove(m_curRecipe);
                startImportInternal();
            });
        } else {
            String rootUrl = "";
            try {
                URI uri = new URI(m_curRecipe.getSourceURL());
                rootUrl = uri.getScheme() + "://" + uri.getAuthority();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            for (int i = 0; i < m_urls.size(); i++) {
                if (!m_urls.get(i).contains("://")) {
                    String url = m_urls.remove(i);
                    if (url.startsWith("//")) {
                        url = rootUrl.substring(0, rootUrl.indexOf(':') + 1) + url;
                    } else if (url.startsWith("/")) {
                        url = rootUrl + url;
                    } else {
                        url = rootUrl + "/" + url;
                    }
                    try {
                        URI uri = new URI(url);
                        m_urls.add(i, uri.toString());
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        // The entry was already removed, so stepping back keeps i on the element
                        // that shifted into its slot.
                        i--;
                    }
                }
            }

            // The task holds a weak reference to this importer and moves to the next recipe when
            // it is done.
            DownloadPhotoAsyncTask mDownloadImageTask = new DownloadPhotoAsyncTask(this);
            mDownloadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Wrapping both scripts in one immediately invoked function keeps their top-level names local
     * to that call; the result is ignored because findings come back through the bridge.
     */
    private void startScan() {
        m_UIThreadHandler.post(() -> {
            String js = m_strScripts.get(0);
            Log.i(LOG_TAG, "Loading first javascript file");
            m_webview.evaluateJavascript("(function(){ " + m_commonJS + " " + js + " })()", null);
            resetWatchdog();
        });
    }

    private void resetWatchdog() {
        m_timestamp = System.currentTimeMillis();
        Log.i(LOG_TAG, "Resetting watchdog.");
    }

    private void pauseWatchdog(boolean paused) {
        m_bWatchdogPaused = paused;
        Log.i(LOG_TAG, "watchdog paused");
    }

    /**
     * Ticks every 5 seconds. On the first 30-second timeout it starts loadImages with whatever
     * URLs have arrived. loadImages refreshes the timestamp and sets m_loadingImages, so a second
     * timeout 30 seconds later skips the recipe.
     */
    private void startWatchdog() {
        Log.i(LOG_TAG, "Starting watchdog.");
        resetWatchdog();

        // the check runs on the UI thread, which owns the lists it changes
        m_watchdogThread.scheduleWithFixedDelay(() -> m_UIThreadHandler.post(() -> {
            if (m_bWatchdogPaused) {
                resetWatchdog();
            } else if ((System.currentTimeMillis() - m_timestamp) > (30 * 1000)) {
                if (m_loadingImages == false) {
                    loadImages();
                } else {
                    m_importList.remove(m_curRecipe);

                    // startImportInternal then makes a new head current, so the check in the
                    // download task's callback no longer matches and that task does not advance
                    // the import a second time.
                    m_UIThreadHandler.post(this::startImportInternal);
                }
            }
        }), 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Reads the resource line by line, adding each newline back; after an IOException the text
     * read so far is returned.
     */
    private String getScript(int id) {
        InputStream inputStream = m_context.getResources().openRawResource(id);
        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream), 2048);
        StringBuilder s = new StringBuilder();
        try {
            String line = null;
            while ((line = in.readLine()) != null) {
                s.append(line).append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
                in.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Error closing script loading streams. ", e);
            }
        }
        return s.toString();
    }

    /**
     * Sends a progress broadcast carrying a title, the URL as subtitle, max and current progress,
     * and a flag to hide cancel.
     */
    private void broadcastProgress(String title, String url, int max, int progress) {
        Intent intent = new Intent("com.tormedor.cheftap.setProgress");
        intent.putExtra("com.cheftap.title", title);
        intent.putExtra("com.cheftap.subtitle", url);
        intent.putExtra("com.cheftap.progress_max", max);
        intent.putExtra("com.cheftap.cur_progress", progress);
        intent.putExtra("com.cheftap.hide_cancel", true);

        m_context.sendBroadcast(intent);
    }

    /**
     * The recipe and the URL list are read once at the start of the run and used for the whole
     * download loop.
     */
    private static class DownloadPhotoAsyncTask extends AsyncTask<Void, Void, Void> {
        private final WeakReference<PhotoImporter> m_photoImporterWeakReference;

        DownloadPhotoAsyncTask(PhotoImporter photoImport) {
            m_photoImporterWeakReference = new WeakReference<PhotoImporter>(photoImport);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (m_photoImporterWeakReference.get() == null) {
                return null;
            }
            Context context = m_photoImporterWeakReference.get().m_context;
            Recipe curRecipe = m_photoImporterWeakReference.get().m_curRecipe;
            ArrayList<String> urls = m_photoImporterWeakReference.get().m_urls;
            ChefTapDataAccess dataAccess = m_photoImporterWeakReference.get().m_dataAccess;
            int downloaded = 0;
            // downloaded counts successes, since a failure undoes the loop's increment. Example:
            // [fail, ok, ok, d] tries three URLs and stops with two photos saved.
            for (int i=0; i<m_photoImporterWeakReference.get().m_urls.size() && downloaded<2; i++, downloaded++) {
                Photo photo = Photo.downloadPhoto(context, null, curRecipe.getId(context),
                        urls.get(i), curRecipe.getSourceURL(), 118, 176);
                if (photo == null) {
                    downloaded--;
                } else {
                    curRecipe.addPhoto(photo);
                    // The recipe is saved after each photo, so a photo that downloads is kept even
                    // if later downloads fail.
                    dataAccess.saveRecipeNoItems(curRecipe);
                }
            }

            // Recipe finished for whatever reason, remove it from the list and keep going, unless
            // the watchdog has moved the import on already
            m_photoImporterWeakReference.get().m_UIThreadHandler.post(() -> {
                m_importList.remove(curRecipe);
                PhotoImporter importer = m_photoImporterWeakReference.get();
                // The task only advances the import if the importer is still in the image phase
                // for this same recipe; otherwise the watchdog has already moved on.
                if (importer.m_loadingImages && importer.m_curRecipe == curRecipe) {
                    importer.startImportInternal();
                }
            });

            return null;
        }
    }
}
