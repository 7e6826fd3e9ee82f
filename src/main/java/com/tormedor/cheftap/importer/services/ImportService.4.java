package com.tormedor.cheftap.importer.services;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.webkit.WebView;
import com.tormedor.bbn.Classifier;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.http.ResponseListener;
import com.tormedor.cheftap.importer.async.AsyncTextImporter;
import com.tormedor.cheftap.importer.async.ImportCallbackWrapper;
import com.tormedor.cheftap.importer.async.ImportResponseListener;
import com.tormedor.cheftap.importer.async.WebParseListener;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.providers.ChefTapDataAccess;
import com.tormedor.cheftap.utils.managers.PermissionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImportService extends Service implements ResponseListener, ImportResponseListener, WebParseListener {

    ChefTapDataAccess m_dataAccess;

    private WebView m_webview;


    private URLQueueItem m_curItem = null;

    public static final ArrayList<String> hostBlock = new ArrayList<String>();



    private final ArrayList<String> m_scripts = new ArrayList<String>();
    private String m_commonJS = null;
    private Handler m_UIThreadHandler = null;
    private ServiceHandler m_serviceHandler;

    private NotificationManager m_notificationMgr = null;
    private Classifier m_classy = null;
    private int m_progressMax = 0;
    private int m_curProgress = 0;
    /**
     * A single worker thread, so queued result work runs in submission order.
     */
    private final ScheduledThreadPoolExecutor m_resultProcessor = new ScheduledThreadPoolExecutor(1);

    private boolean m_bCancelImport = false;
    private final ArrayList<URLQueueItem> m_iFrames = new ArrayList<URLQueueItem>();
    private boolean m_pinterest = false;
    private final ArrayList<String> m_featuredImages = new ArrayList<String>();
    private final HashMap<Integer, String> m_pages = new HashMap<Integer,String>();
    private final HashMap<Integer, String> m_pageText = new HashMap<Integer,String>();
    private int m_nCurPage = 0;
    private boolean m_bMultiPage = false;

    private String stripDuplicateLines(SparseArray<Integer> lines, final String text) {
        List<String> asList = new ArrayList<String>(Arrays.asList(text.split("\\n")));
        StringBuilder sb = new StringBuilder();

        for (String line : asList) {
            // Lines are matched by hashCode alone, and the caller's map persists between calls, so
            // a line already seen in an earlier page is also dropped. For example, "a\nb\na" gives
            // "\na\nb", because each kept line is preceded by a newline.
            if (lines.get(line.hashCode()) != null) {
                continue;
            }
            lines.put(line.hashCode(), line.hashCode());
            sb.append('\n');
            sb.append(line);
        }
        return sb.toString();
    }

    private void loadNextMultiPage() {

        m_UIThreadHandler.post(() -> {
            if (m_bCancelImport || m_webview == null) {
                m_bCancelImport = false;
                broadcastRecipeCancelled();
                loadNextBookmark();
                return;
            }

            // Pages in m_pages are numbered from 2 and the first page's text takes the lowest free
            // slot, so the last page is size+1. For example, with pages {2, 3} the first page is
            // stored at 1, pages 2 and 3 are loaded, and reaching 4 ends the run.
            if (++m_nCurPage == (m_pages.size() + 2)) {

                Log.i("ImportService", "Finished loading multipage recipe.");

                concatenateAndRecognizePages();
                return;
            }

            int maxPage = 0;
            for (int key : m_pages.keySet()) {
                if (key > maxPage)
                    maxPage = key;
            }

            // Skip page numbers that have no known URL
            while (!m_pages.containsKey(m_nCurPage)) {

                if (m_nCurPage >= maxPage)
                    break;
                else {
                    ++m_nCurPage;
                }
            }

            Uri fullOrig = Uri.parse(m_curItem.url);

            Log.i("ImportService", "Loading page: " + m_nCurPage);
            // The stored page value is appended right after the current item's scheme and
            // authority, so it has to be a path beginning with "/".
            m_webview.loadUrl(fullOrig.getScheme() + "://" + fullOrig.getAuthority() + m_pages.get(m_nCurPage));
            setProgress(null, String.format(getString(R.string.notification_import_loading_page),m_nCurPage), 300, 110);

        });

    }

    private boolean thereAreTextFiles() {
        File paywallsDir = new File(PermissionManager.getInternalDirectory(ImportService.this) +
                "/ChefTap/import");
        paywallsDir.mkdirs();
        // mkdirs makes sure the directory exists, because listFiles returns null for a missing
        // directory.
        File[] files = paywallsDir.listFiles((File dir, String name) -> ((! name.startsWith("._") && (name.endsWith("txt") || name.endsWith("export.zip")))
                                            || (name.contains("bookmarks")&&name.endsWith(".html"))||name.equals("products.json")));
        return (files != null && files.length != 0);
    }

    private URLQueueItem getNextFile() {
        File paywallsDir = new File(PermissionManager.getInternalDirectory(ImportService.this) +
                "/ChefTap/import");
        paywallsDir.mkdirs();
        // Names starting with "._" are skipped. listFiles gives no order, so which file is taken
        // first is not fixed. The path is URL-encoded here and decoded again in loadTextFile.
        File[] files = paywallsDir.listFiles((File dir, String name) -> (! name.startsWith("._") && (name.endsWith("txt") || name.endsWith("export.zip")
                        || (name.contains("bookmarks")&&name.endsWith(".html")))));
        try {
            if (files == null || files.length == 0) {
                return null;
            } else
                return new URLQueueItem("file://" + URLEncoder.encode(files[0].getAbsolutePath(), "UTF-8"), null, true,false, 0);
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    private void loadTextFile() {

        Uri fileUri;
        try {
            // Reverses the URLEncoder step in getNextFile, so the path can be parsed as a file URI
            // again.
            fileUri = Uri.parse(URLDecoder.decode(m_curItem.url, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            loadNextBookmark();
            return;
        }
        File recipesFile = new File(fileUri.getPath());
        if (recipesFile.getAbsolutePath().endsWith("export.zip")) {
            loadClassifier();
            // The Springpad import runs on the single-thread result processor, so archives are
            // imported one at a time and never on the UI thread. The watchdog is paused for the
            // whole import.
            m_resultProcessor.execute(() -> {

                pauseWatchdog(true);

                SpringpadImporter importer = new SpringpadImporter(ImportService.this, m_classy, fileUri);
                importer.importRecipes();
                resetWatchdog();
                pauseWatchdog(false);
                loadNextBookmark();
                recipesFile.delete();

            });


        } else if (recipesFile.getAbsolutePath().contains("bookmarks") && recipesFile.getAbsolutePath().endsWith(".html")) {


            Log.i("ImportService", "*** Importing Chrome Bookmarks ***");


            InputStream inScript;
            InputStreamReader in;
            BufferedReader din = null;

            try {
                // The leading greedy ".*" makes each find() consume up to the last HREF on the
                // line, so only one URL is taken from each line. The bookmark export lists one
                // link per line.
                Pattern pattern = Pattern.compile(".*HREF=\"([^\"]+)\"");
                inScript = new FileInputStream(recipesFile);
                in = new InputStreamReader(inScript);
                din = new BufferedReader(in, 8192);
                String line;
                Matcher matcher;
                try {
                    pauseWatchdog(true);
                    while((line = din.readLine()) != null) {
                        Log.i("ImportService", "Reading line: " + line);
                        matcher = pattern.matcher(line);
                        while (matcher.find()) {
                            String uri = matcher.group(1);
                            Log.i("ImportService", "Found: " + uri);
                            URLQueueItem item = new URLQueueItem(uri, null, false,false, 0);
                            m_dataAccess.saveURLQueueItem(item);
                        }
                        // Reset after every line so that a large bookmark file is not treated as a
                        // stalled import.
                        resetWatchdog();
                    }
                    loadNextBookmark();
                    // The file is deleted only after every URL has been queued. If reading fails,
                    // the file stays and is picked up again on the next pass.
                    recipesFile.delete();
                    pauseWatchdog(false);
                    Log.i("ImportService", "*** Finished importing Chrome bookmarks ***");
                } catch (IOException e) {
                    Log.e("ImportService", "Exception reading bookmark file", e);
                } finally {
                    try { inScript.close(); din.close();
                    } catch (IOException ex) {
                        Log.w("ImportService", "Problems closing script loading streams", ex);
                    }
                }
            } catch (FileNotFoundException e2) {
                Log.e("ImportService", "Unable to load " + recipesFile.getPath());
            }
        } else {
            InputStream inScript;
            InputStreamReader in;

            BufferedReader din = null;

            try {
                inScript = new FileInputStream(recipesFile);
                in = new InputStreamReader(inScript);
                din = new BufferedReader(in, 2048);
                StringBuilder text = new StringBuilder();
                String line;

                try {
                    while((line = din.readLine()) != null) {
                        text.append(line);
                        text.append("\n");
                    }
                    // The whole file is passed as one text with bFromDisk set. This branch does
                    // not delete the file.
                    onTextRipped(text.toString(), true);
                } catch (IOException e) {

                    e.printStackTrace();
                } finally {
                    try { inScript.close(); din.close();
                    } catch (IOException ex) {
                        Log.w("ImportService", "Problems closing script loading streams", ex);
                    }
                }
            } catch (FileNotFoundException e2) {
                Log.e("ImportService", "Unable to load " + recipesFile.getPath(), e2);
            }
        }
    }


    @Override
    public synchronized void onTextRipped(final String text, final boolean bFromDisk) {

        resetWatchdog();
        // WebView and the multipage state are only touched on the UI thread. The cancel flag is
        // checked there and cleared once it has been acted on.
        m_UIThreadHandler.post(() -> {
            if (m_bCancelImport) {
                broadcastRecipeCancelled();
                m_bCancelImport = false;
                loadNextBookmark();
                return;
            }
            handleTextRipped(text, bFromDisk);
        });
    }

    public void handleTextRipped(String text, boolean bFromDisk) {

        resetWatchdog();
        // Stops the page once its text has arrived, so later load events do not trigger a second
        // rip.
        if (m_webview != null)
            m_webview.stopLoading();

        if (m_bMultiPage) {
            if (m_nCurPage == 0) {
                // First page
                for (int i=1; i<(m_pages.size()+2); ++i) {
                    if (!m_pages.containsKey(i)) {
                        m_pageText.put(i, text);
                        break;
                    }
                }
            } else
                m_pageText.put(m_nCurPage, text);

            loadNextMultiPage();
        } else {
            try {
                loadClassifier();
                setProgress(null, getString(R.string.notification_import_phase_finding), 300, 200);
                String title = getPageTitle();

                new AsyncTextImporter(this,  m_classy, text,
                        title,"", bFromDisk, new Handler(), new ImportCallbackWrapper(this)).start();
            } catch (Exception e) {
                Log.e("ImportService", "Unable to extract content from HTTP response: " + e.getMessage());
            }
        }
    }

    /**
     * Each line of the raw resource is joined with a newline. A read error is only printed, and
     * the text read up to that point is returned.
     */
    private String getScript(int rawID) {

        InputStream inScript = getResources().openRawResource(rawID);
        InputStreamReader in = new InputStreamReader(inScript);
        BufferedReader din = new BufferedReader(in, 2048);
        StringBuilder text = new StringBuilder();
        String line;

        try {
            while((line = din.readLine()) != null) {
                text.append(line);
                text.append("\n");
            }
        } catch (IOException e) {

            e.printStackTrace();
        } finally {
            try { inScript.close(); din.close();
            } catch (IOException ex) {
                Log.w("ImportService", "Problems closing script loading streams", ex);
            }
        }
        return text.toString();
    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws if the receiver was never registered. That is caught so
            // super.onDestroy still runs.
            unregisterReceiver(m_networkReceiver);
        } catch (Throwable t) {
            Log.e("ImportService", "Unable to unregister receivers", t);
        }

        super.onDestroy();
    }

    private boolean m_bStarted = false;
    /**
     * A zero-length array is used only as a lock object for m_bStarted.
     */
    private final Object[] m_startSync = new Object[0];
    private void startImport() {

        synchronized (m_startSync) {
            if (!m_bStarted) {

                // If the storage check fails, m_bStarted stays false and a later call tries again.
                // Once the check passes, the import can only be started once.
                if (PermissionManager.checkStorage(ImportService.this) >= 100.0F) {
                    m_bStarted = true;

                    loadNextBookmark();
                    Log.i("ImportService", "*************startImport************");
                    broadcastImportStatus();

                }
            }
        }
    }

    private void cancelImport() {

        if (m_curItem == null) {
            return;
        }

        if (m_curItem.url != null) {
            Log.i("ImportService", "Cancelling import of " + Uri.parse(m_curItem.url).getHost());
            m_dataAccess.removeURLQueueItem(m_curItem);
        }

        if (m_webview != null) {
            m_UIThreadHandler.post(() -> m_webview.stopLoading());
        }
        setProgress(null, getString(R.string.notification_import_phase_cancel), 100, 100);

        // Tasks already posted to the UI thread read this flag, broadcast the cancellation, and
        // move on to the next bookmark.
        m_bCancelImport = true;

        if (m_notificationMgr != null)
            m_notificationMgr.cancel(1);

        // The broadcast comes before stopSelf so that the import can be started again afterwards.
        sendBroadcast(new Intent("com.tormedor.cheftap.restartService"));

        stopSelf();
    }

    private boolean isImporting() {
        synchronized (m_startSync) {
            return m_bStarted;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Send message to handler thread
        if (intent == null) {
            Log.i("ImportService", "onStart commend null intent!");
        } else {
            Message msg = m_serviceHandler.obtainMessage();
            // startId goes along with the intent so the handler thread knows which start request
            // it is handling.
            msg.arg1 = startId;
            msg.obj = intent;
            m_serviceHandler.sendMessage(msg);
        }

        return START_STICKY;
    }



    @Override
    public void onAddIframe(String iFrame) {
        if (iFrame != null &&
                !iFrame.contains("static.ak.facebook.com") &&
                !iFrame.contains("platform.twitter.com") &&
                !iFrame.contains("www.facebook.com/plugins/") &&
                !iFrame.contains("/services/poll-cache/") &&
                !iFrame.contains("googlesyndication.com") &&
                !iFrame.contains("demdex.net") &&
                !iFrame.contains("www.googletagmanager.com") &&
                !iFrame.contains("adsystem.com") &&
                !iFrame.contains("snapwidget.com") &&
                !iFrame.contains("ads.pubmatic.com") &&
                !iFrame.contains("apis.google.com") &&
                !iFrame.contains("accounts.google.com") &&
                !iFrame.contains("infusionsoft.com") &&
                !iFrame.contains("rafflecopter.com") &&
                !iFrame.contains("crwdcntrl.net") &&
                !iFrame.contains("liadm.com") &&
                !iFrame.contains("whisk.com") &&
                !iFrame.contains("gigya.com") &&
                !iFrame.contains("agkn.com") &&
                !iFrame.contains("about:blank")) {
            URLQueueItem i =  new URLQueueItem(iFrame, null, false,false, 0);

            // Iframes are kept in memory only and are not persisted like ingredient links.
            m_iFrames.add(i);
        }
    }

    @Override
    public void onAddIngredientURL(String ingURL, String pageURL, boolean attribution) {


        try {

            setProgress(null, null, m_progressMax, m_curProgress+1);
            resetWatchdog();

            Uri ingUri =  Uri.parse(ingURL);

            if (ingUri.isRelative()) {
                // Resolve a relative link against the current page
                Uri pageUrl = Uri.parse(m_curItem.url);
                ingURL = pageUrl.getScheme() + "://" + pageUrl.getAuthority() + ingURL;
                ingUri = Uri.parse(ingURL);
            }

            if (ingUri == null || ingUri.getHost() == null) {
                Log.w("ImportService", "Bad ingredient url: " + ingURL);
            } else {

                if (ingUri.getHost().contains("foodterms.com") ||
                        ingUri.getHost().contains("pomanmeals.com") ||
                        ingUri.getHost().contains("deliciousobsessions.com") ||
                        ingUri.getHost().contains("empoweredsustenance.com") ||
                        ingUri.getHost().contains("amzn.to") ||
                        ingUri.getHost().contains("amazon.com") ||
                        ingUri.getHost().contains("ttpurchase.com") ||
                        ingUri.getHost().contains("thrv.me"))
                    return;

                if (ingUri.getEncodedSchemeSpecificPart().contains("food.com/library/"))
                    return;

                // The skip patterns are checked against the lowercased URL, but the URL is saved
                // with its original case.
                final String ingUrl = ingUri.getEncodedSchemeSpecificPart().toLowerCase();

                if (ingUrl.contains("www.bbc.co.uk/food/")   ||
                        ingUrl.contains("/glossary")   ||
                        ingUrl.contains("/ingredients/")   ||
                        ingUrl.contains("/ingredient/")   ||
                        ingUrl.contains("/products/")   ||
                        ingUrl.contains("/ingredients-guide/")   ||
                        ingUrl.contains("?tag=")   ||
                        ingUrl.contains("/article/recipe/")   ||
                        ingUrl.contains("/product/")   ||
                        ingUrl.contains("/taste_tests/")   ||
                        ingUrl.contains("/shop/")   ||
                        ingUrl.contains("/amazon/")   ||
                        ingUrl.contains("/paleo-ingredient/")   ||
                        ingUrl.contains("/how-to/"))
                    return;

                // A link is queued only if it is not already a known recipe. Queued items are
                // persisted through m_dataAccess.
                if (!m_dataAccess.isDuplicateRecipe(ingURL, false)) {
                    URLQueueItem i = new URLQueueItem(ingURL, pageURL, attribution,false, 0);
                    m_dataAccess.saveURLQueueItem(i);
                }
            }
        } catch(Throwable t) {
            Log.w("ImportService", t);
        }
    }

    @Override
    public void onPinterestURL(String link, String pageURL, boolean attribution) {
        m_pinterest = true;
        if (!link.startsWith("http:\\ad.doubleclick.net")) {
            onAddIngredientURL(link, pageURL, attribution);
        }
    }

    @Override
    public void onFeaturedImage(String image) {

        // Candidates are collected only while the current item has no image of its own.
        if (m_curItem != null && m_curItem.image == null && image != null) {
            if (image.contains("food.fnr.sndimg.com") && !image.contains("fullset"))
                return;

            // Facebook images are kept only when the page itself is on Facebook.
            if (image.contains("facebook.com") && !m_curItem.url.contains("facebook.com"))
                return;

            m_featuredImages.add(image);
        }
    }

    @Override
    public URLQueueItem getURLQueueItem() {
        return m_curItem;
    }

    @Override
    public void onAddNextPageURL(int pageNumber, String pageUrl) {
        // Any next-page link switches the current item to multipage handling.
        m_bMultiPage = true;
        m_pages.put(pageNumber, pageUrl);
    }

    private void ripPage() {
        Log.i("ImportService", "Ripping page text...");
        m_UIThreadHandler.post(() -> {
            if (m_bCancelImport || m_webview == null) {
                Log.i("ImportService", "Clipping cancelled or webview is null");
                broadcastRecipeCancelled();
                m_bCancelImport = false;
                loadNextBookmark();
                return;
            }
            pauseWatchdog(false);

            // The text ripper is always the last script loaded, so m_scripts must not be empty
            // here.
            String ripScript = m_scripts.get(m_scripts.size()-1);

            Log.i("ImportService", "Loading text ripper file for multipage recipe");
            // The shared code and the ripper run together inside one anonymous function in the
            // page.
            m_webview.loadUrl("javascript:(function() {" + escapeJavaScript(m_commonJS + " " + ripScript + " })()"));

            resetWatchdog();
        });
    }

    /*
        Fills the host block list from both predefined host blocks.
     */
    private static void loadHostBlock() {


        // Entries are appended to a static list, so calling this twice leaves duplicates.
        hostBlock.addAll(loadHostBlock1());
        hostBlock.addAll(loadHostBlock2());

    }
}
