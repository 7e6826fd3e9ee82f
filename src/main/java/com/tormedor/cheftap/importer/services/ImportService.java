package com.tormedor.cheftap.importer.services;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.sqlite.SQLiteException;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.RemoteViews;
import com.tormedor.bbn.Classifier;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.http.ResponseListener;
import com.tormedor.cheftap.http.WebViewContext;
import com.tormedor.cheftap.importer.ChefTapJS;
import com.tormedor.cheftap.importer.ClassifierFactory;
import com.tormedor.cheftap.importer.async.ImportResponseListener;
import com.tormedor.cheftap.importer.async.WebParseListener;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.providers.ChefTapDataAccess;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.regex.Pattern;

@SuppressLint("SetJavaScriptEnabled")
public class ImportService extends Service implements ResponseListener, ImportResponseListener, WebParseListener
{
    private static final String CHANNEL_ID = "import_service_channel";

    public static final ArrayList<String> hostBlock = new ArrayList<String>();
    private static final Pattern m_sPinterestPattern;

    private URLQueueItem m_curItem = null;
    private boolean m_bStarted = false;
    private final Object[] m_startSync = new Object[0];
    private ArrayList<String> m_recipeIds = new ArrayList<String>();
    private final ArrayList<String> m_scripts = new ArrayList<String>();
    private String m_commonJS = null;
    private ServiceHandler m_serviceHandler;
    private Handler m_UIThreadHandler = null;

    private NotificationManager m_notificationMgr = null;
    private Notification m_notificationProgress = null;
    private RemoteViews m_remoteProgress = null;

    private final HashMap<String, Boolean> m_blacklist = new HashMap<String, Boolean>();

    private Classifier m_classy = null;
    private WebView m_webview;
    private boolean m_webviewLoaded = false;
    private boolean m_oneshot = false;
    private NetworkManager m_networkManager = null;

    Thread.UncaughtExceptionHandler m_defaultExceptionHandler = null;

    int m_importCount = 0;
    private static final String LOG_TAG = "ImportService";

    // Reflection for WebSettings.setPluginState
    private Method m_webSettings_setPluginState = null;
    private Class<?> m_webSettings_pluginState = null;

    // Last values shown in the progress notification
    private String m_progressTitle = "";
    private String m_progressSubtitle = "";
    private int m_progressMax = 0;
    private int m_curProgress = 0;

    private long m_timestamp = System.currentTimeMillis();
    private long m_recipeStartTimestamp = System.currentTimeMillis();

    private boolean m_bWatchdogPaused = false;

    // Executors for the watchdog and for result processing
    private final ScheduledThreadPoolExecutor m_watchdogThread = new ScheduledThreadPoolExecutor(1);
    private final ScheduledThreadPoolExecutor m_resultProcessor = new ScheduledThreadPoolExecutor(1);

    // Keep track if we can't find HTML
    private boolean m_bRetriedHTML = false;

    private int m_nSemanticResponses = 0;

    boolean m_bTitle = true;
    boolean m_bIngredients = true;
    boolean m_bDirections = true;

    ArrayList<Recipe> m_SemanticRecipes = null;

    private boolean m_bCancelImport = false;
    private final ArrayList<URLQueueItem> m_iFrames = new ArrayList<URLQueueItem>();

    private boolean m_pinterest = false; //HACK to get around css
    private final ArrayList<String> m_featuredImages = new ArrayList<String>();

    ///HACK: This is for supporting Pinterest go to next page
    private final HashMap<Integer, String> m_pages = new HashMap<Integer, String>();
    private final HashMap<Integer, String> m_pageText = new HashMap<Integer, String>();
    private int m_nCurPage = 0;
    private boolean m_bMultiPage = false;

    ChefTapDataAccess m_dataAccess;

    // Stops the import when the connection drops and resumes it when it comes back
    final BroadcastReceiver m_networkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean connected = m_networkManager.isConnected();
            if (isImporting() && !connected)
            {
                if (m_webview != null)
                {
                    m_UIThreadHandler.post(() -> m_webview.stopLoading());
                }
                if (m_notificationMgr != null)
                {
                    m_notificationMgr.cancel(1);
                }
                Intent restart = new Intent("com.tormedor.cheftap.restartService");
                sendBroadcast(restart);
                stopSelf();
                m_curItem = null;
            }
            else if (connected)
            {
                m_notificationMgr.cancel(4);
                startImport();
            }
        }
    };

    static
    {
        loadHostBlock();
        m_sPinterestPattern = Pattern.compile("(\\S+)+?\\?page=(\\d+)");
    }

    public ImportService() {}

    public ImportService(Context base) {
        attachBaseContext(base);
    }

    private void loadClassifier()
    {
        if (m_classy == null)
        {
            Log.i(LOG_TAG, "Loading classifier...");

            if (m_webview != null)
            {
                m_webview.clearCache(false);
            }

            pauseWatchdog(true);
            {
                try
                {
                    m_classy = ClassifierFactory.getClassifier(this, ClassifierFactory.CLASSIFIER_TYPE.recipe);
                }
                catch (IOException e)
                {
                    Log.e(LOG_TAG, "Error loading classifier!", e);
                    return;
                }
            }
            pauseWatchdog(false);
            Log.i(LOG_TAG, "Done Loading classifier");
        }

        resetWatchdog();
    }

    private void unloadWebView()
    {
        if (m_webview != null)
        {
            m_webview.stopLoading();
            m_webview.clearCache(false);
            m_webview.destroy();
        }
        m_webview = null;
        m_webviewLoaded = false;
    }

    // Looks up WebSettings.setPluginState by reflection, since it is not available on every version
    @SuppressWarnings("unchecked")
    @SuppressLint("DiscouragedPrivateApi")
    private boolean initCompatibility()
    {
        if (m_webSettings_setPluginState == null)
        {
            try
            {
                m_webSettings_pluginState = Class.forName("android.webkit.WebSettings$PluginState");
                m_webSettings_setPluginState = WebSettings.class.getDeclaredMethod("setPluginState", new Class[]{m_webSettings_pluginState});
                return true;
            }
            catch (Throwable e)
            {
                Log.i(LOG_TAG, "New plugin state management not available.", e);
                return false;
            }
        }
        return true;
    }

    private void setPluginsDisabled()
    {
        if (initCompatibility())
        {
            try
            {
                m_webSettings_setPluginState.invoke(m_webview.getSettings(), m_webSettings_pluginState.getDeclaredField("OFF").get(null));
            }
            catch (IllegalArgumentException | SecurityException | IllegalAccessException | InvocationTargetException | NoSuchFieldException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void loadWebView(WebView wv)
    {
        if ((0 != ( getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) ) )
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        if(wv == null) {
            m_webview = new WebView(new WebViewContext(this, "ImportService"));
        } else {
            m_webview = wv;
        }

        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.addJavascriptInterface(new ChefTapJS(this, this), "ChefTapJS");

        m_webview.getSettings().setBuiltInZoomControls(false);
        m_webview.getSettings().setSupportZoom(false);
        m_webview.getSettings().setLoadWithOverviewMode(false);
        m_webview.getSettings().setGeolocationEnabled(false);

        m_webview.getSettings().setLoadsImagesAutomatically(true);
        m_webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");

        m_webview.getSettings().setUseWideViewPort(true);
        m_webview.getSettings().setLoadWithOverviewMode(true);

        // Accept cookies so pages that check for them work.
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);

        m_webview.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                String cookies = CookieManager.getInstance().getCookie(url);
                Log.d(LOG_TAG, "Cookies present: " + (cookies != null));
                Log.i(LOG_TAG, "*** Finished loading page ***");
                resetWatchdog();
                pageFinished(view, url);
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                Log.e(LOG_TAG, "Error: " + errorCode + ": " + description + " on " + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Block stylesheets, images and known hosts to speed up page loading.
                String strURL = request.getUrl().toString();
                WebResourceResponse response = null;
                try {
                    // Pinterest and some image hosts are loaded untouched
                    if (m_pinterest || strURL.contains("pinimg.com") || strURL.contains("traeger.com"))
                        return null;

                    if ((strURL.contains(".css") && !m_curItem.url.contains("nytimes.com") && !m_curItem.url.contains("food52.com")) ||
                            ((m_curItem.url.contains("jovialfoods.com") || m_curItem.url.contains("bbcgoodfood.com")) && strURL.contains(".js"))) {
                        Log.i(LOG_TAG, "Blocking: " + strURL);
                        response = new WebResourceResponse("text/html", "UTF-8", null);
                    }
                    Log.i(LOG_TAG, "Loading: " + strURL);
                    if (strURL.endsWith(".gif") || strURL.endsWith(".jpg") || strURL.endsWith(".jpeg") || strURL.endsWith(".png") ||
                            strURL.endsWith(".bmp") || strURL.endsWith(".css")) {
                            response = new WebResourceResponse("text/html", "UTF-8", null);
                    } else {
                        for (String block : hostBlock) {
                            if (strURL.contains(block)) {
                                response = new WebResourceResponse("text/html", "UTF-8", null);
                                break;
                            }
                        }
                    }

                    if (response != null) {
                        Log.i(LOG_TAG, "Blocking: " + strURL);
                    }
                } catch (Throwable e)
                {
                    Log.e(LOG_TAG, "", e);
                }
                return response;
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return false;
            }
        });

        m_webview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm)
            {
                Log.i(LOG_TAG,"WebView message at line: " + cm.lineNumber() + ";\n" + cm.message());
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress)
            {
                resetWatchdog();
                if(m_curItem == null) {
                    return;
                }

                if(newProgress < 100 || newProgress == 100) {
                    Log.i(LOG_TAG, "Progress loading " + view.getUrl() + " " + newProgress);
                }

                setProgress(null, null, 300, newProgress);
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result)
            {
                result.cancel();
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // New windows are not opened
                return false;
            }
        });

        m_webviewLoaded = true;
    }

    private void pageFinished(WebView view, String url)
    {
        Log.i(LOG_TAG, "Starting scan...");
        if (m_bMultiPage)
        {
            ripPage();
        }
        else if (m_curItem != null)
        {
            // Follow redirects, unless the new address is already imported
            if (!m_curItem.url.equals(url))
            {
                if (m_dataAccess.isDuplicateRecipe(url, true))
                {
                    loadNextBookmark();
                    return;
                }
                m_curItem.url = url;
            }
            if (!m_curItem.finishedLoading)
            {
                m_curItem.finishedLoading = true;
                startDelayedScan();
            }
        }
    }

    void setProgress(String progressTitle, String progressSubtitle, int progressMax, int curProgress)
    {
        try
        {
            if (m_remoteProgress == null)
            {
                return;
            }
            m_remoteProgress.setProgressBar(R.id.notification_import_progress, progressMax, curProgress, false);

            // Null or non-positive values keep the last ones shown
            if (progressTitle != null) {
                m_progressTitle = progressTitle;
            } else {
                progressTitle = m_progressTitle;
            }
            if (progressSubtitle != null) {
                m_progressSubtitle = progressSubtitle;
            } else {
                progressSubtitle = m_progressSubtitle;
            }
            if (progressMax <= 0) {
                progressMax = m_progressMax;
            }
            m_progressMax = progressMax;
            if (curProgress <= 0) {
                curProgress = m_curProgress;
            }
            m_curProgress = curProgress;
            if (curProgress > progressMax) {
                m_curProgress = curProgress / 2;
            }
            m_remoteProgress.setTextViewText(R.id.notification_import_line_1, progressTitle);
            m_remoteProgress.setTextViewText(R.id.notification_import_line_2, progressSubtitle);
            m_notificationMgr.notify(1, m_notificationProgress);
        }
        catch (Throwable e)
        {
            Log.w(LOG_TAG, e);
        }
        broadcastProgress(progressTitle, progressSubtitle, m_progressMax, m_curProgress);
    }

    @Override
    public void onCreate()
    {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            try {
                // Use this for our service so it has a different storage directory
                WebView.setDataDirectorySuffix("ImportServiceData");
            } catch (Throwable ignore) {}
        }
        WebViewDatabase.getInstance(new WebViewContext(this, "ImportService"));

        super.onCreate();

        m_dataAccess = new ChefTapDataAccess(this);

        m_networkManager = new NetworkManager(this);
        m_defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        // Database errors restart the service; anything else goes to the default handler
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> new Thread() {
            @Override
            public void run() {
                if(ex instanceof SQLiteException){
                    Log.w(LOG_TAG, ex);
                    Intent intent = new Intent("com.tormedor.cheftap.restartService");
                    sendBroadcast(intent);
                    stopSelf();
                    return;
                }

                m_defaultExceptionHandler.uncaughtException(thread, ex);
            }
        }.start());

        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        m_commonJS = getScript(R.raw.common);
        m_scripts.add(getScript(R.raw.pagefinder));
        m_scripts.add(getScript(R.raw.iframeripper));
        m_scripts.add(getScript(R.raw.microformat));
        m_scripts.add(getScript(R.raw.microdata));
        m_scripts.add(getScript(R.raw.wprm_ripper));
        m_scripts.add(getScript(R.raw.json_ld_ripper));
        m_scripts.add(getScript(R.raw.wp_tasty_ripper));
        m_scripts.add(getScript(R.raw.textripper));

        m_UIThreadHandler = new Handler();

        m_notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("com.cheftap.recipe_filter", "com.cheftap.filter_new");
        PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        // Watch connectivity changes so that the import can be stopped or resumed
        registerReceiver(m_networkReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        // Start up the thread running the service, so the main thread is not blocked.
        HandlerThread thread = new HandlerThread("ChefTapServiceHandler");
        thread.start();
        
        // Get the HandlerThread's Looper and use it for our Handler 
        Looper serviceLooper = thread.getLooper();
        m_serviceHandler = new ServiceHandler(serviceLooper);

        try {
            CookieSyncManager.createInstance(this);
        }catch (Throwable e)
        {
            Log.w(LOG_TAG, "Unable to create the cookie sync manager", e);
        }
    }

    public void scanWebView(WebView view) {
        loadWebView(view);
        m_curItem = new URLQueueItem(m_webview.getUrl(), null, true, false, 0);
        m_bStarted = true;
        m_oneshot = true;
        m_bWatchdogPaused = true;
        m_webview.loadUrl(m_curItem.url);
    }

    /*****
     * 
     * Send broadcast back to any applications the current state
     * 
     *****/
    private void broadcastImportStatus()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tormedor.cheftap.importStatus");
        broadcast.putExtra("com.cheftap.is_importing", isImporting());
        broadcast.putExtra("com.cheftap.pid", android.os.Process.myPid());
        if(isImporting() == true) {
            broadcast.putExtra("com.cheftap.title", m_progressTitle);
            broadcast.putExtra("com.cheftap.subtitle", m_progressSubtitle);
            broadcast.putExtra("com.cheftap.progress_max", m_progressMax);
            broadcast.putExtra("com.cheftap.cur_progress", m_curProgress);
        }
        sendBroadcast(broadcast);
    }

    /*****
     * 
     * Send broadcast back to any applications the current progress
     * 
     *****/
    private void broadcastProgress(String progressTitle, String progressSubtitle, int progressMax, int curProgress)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tormedor.cheftap.setProgress");
        broadcast.putExtra("com.cheftap.title", progressTitle);
        broadcast.putExtra("com.cheftap.subtitle", progressSubtitle);
        broadcast.putExtra("com.cheftap.progress_max", progressMax);
        broadcast.putExtra("com.cheftap.cur_progress", curProgress);
        sendBroadcast(broadcast);
    }

    /*****
     *
     * Send broadcast back to any applications that recipe was cancelled
     *
     *****/
    private void broadcastRecipeCancelled()
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.tormedor.cheftap.cancelRecipe");
        sendBroadcast(broadcast);
    }

    /*****
     * 
     * Send broadcast back to any applications to display toast msg
     * 
     *****/
    void broadcastNewRecipe(String msg, boolean bToast){
        Intent broadcast = new Intent();
        broadcast.setAction("com.tormedor.cheftap.newRecipe");
        broadcast.putExtra("com.cheftap.title", msg);
        broadcast.putExtra("com.cheftap.show_toast", bToast);
        sendBroadcast(broadcast);
    }

    /*****
     * 
     * Keep our blacklist in memory so we don't have to hit the database for it
     * 
     *****/
    private void loadBlacklist()
    {
        // Already loaded
        if(m_blacklist.size() > 0) {
            return;
        }
        for(String item : m_dataAccess.getBlacklist()) {
            m_blacklist.put(item, true);
        }
    }
}
