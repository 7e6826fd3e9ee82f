package com.tormedor.cheftap.boximport;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.http.WebViewContext;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public abstract class RecipeBoxImport implements RecipeBoxListener {
    public enum LoginType {
        emailPass,
        userPass,
        user
    }
    protected enum LoadingState {
        init,
        login,
        checkLogin,
        recipeBox,
        ripUrls,
        error
    }
    private static final String LOG_TAG = RecipeBoxImport.class.getName();

    protected WebView m_webview;

    protected RecipeBoxImportListener m_listener;
    protected String m_user;
    protected String m_pass;
    protected Handler m_UIThreadHandler = null;
    protected Activity m_context;
    private ArrayList<String> m_strScripts = new ArrayList<String>();
    protected String m_commonJS = null;

    protected LoadingState m_state = LoadingState.init;
    protected int m_curPage = 1;
    protected String m_siteName = "";
    protected long m_lastStateChange = System.currentTimeMillis();

    private Notification m_notificationProgress = null;
    private RemoteViews m_remoteProgress = null;

    private boolean m_bManageStatePosted = false;

    protected final Runnable m_watchdog = new Runnable() {
        @Override
        public void run() {
            if (System.currentTimeMillis()- m_lastStateChange>1000*60*2) {
                m_listener.notResponding();
            } else {
                scheduleWatchdog();
            }
        }
    };
    public RecipeBoxImport(Activity context) {
        m_context = context;
        m_UIThreadHandler = new Handler();
        m_commonJS = getScript(R.raw.common);

        try {
            CookieSyncManager.createInstance(m_context);
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Unable to create the cookie sync manager", t);
        }
        loadScripts();
    }


    /**
     * State machine for handling the loading of web pages and acting on them.
     * Do not call directly. Called from page finished and from a timer to ensure progress.
     */
    public void manageState() {
        m_lastStateChange = System.currentTimeMillis();
        switch (m_state) {
            case init:
                if (m_listener != null) m_listener.stateChange(RecipeBoxImportListener.LOADING);
                m_state = LoadingState.login;
                loadSite();
                break;
            case login:
                if (m_listener != null) m_listener.stateChange(RecipeBoxImportListener.LOGIN);
                m_state = LoadingState.checkLogin;
                login();
                break;
            case checkLogin:
                if (m_listener != null) m_listener.stateChange(RecipeBoxImportListener.LOGIN_CHECK);
                m_state = LoadingState.recipeBox;
                loginCheck(m_webview);
                break;
            case recipeBox:
                if (m_listener != null) m_listener.stateChange(RecipeBoxImportListener.LOADING_RECIPE_BOX);
                m_state = LoadingState.ripUrls;
                loadRecipeBox();
                break;
            case ripUrls:
                if (m_listener != null) m_listener.stateChange(RecipeBoxImportListener.GETTING_URLS);
                getRecipes();
                break;
            case error:
                m_UIThreadHandler.removeCallbacks(m_watchdog);
                if (m_listener != null)m_listener.stateChange(RecipeBoxImportListener.ERROR);
                break;
        }
    }

    /**
     * Post a delayed call to the state machine.
     * It will make sure that there isn't currently a progress loading.
     */
    private void postManageState() {
        m_UIThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run () {
                m_lastStateChange = System.currentTimeMillis();

                if (m_webview.getProgress() == 100) {
                    if (!m_bManageStatePosted) {
                        m_bManageStatePosted = true;
                        manageState();
                    }
                } else {
                    postManageState();
                }
            }
        }, 5000);
    }

    /**
     * Setup the import process. If there is no webView passed into here, it will create
     * a new one. If you already have a web view, make sure you pass it in.
     *
     * @param user The user's user name
     * @param pass The user's password
     * @param iListener A listener for the updates this class will give
     * @param webview WebView to use for importing
     */
    public void importRecipes(final String user, final String pass, final RecipeBoxImportListener iListener, WebView webview) {
        this.m_user = user;
        this.m_pass = pass;
        this.m_listener = iListener;
        this.m_webview = webview;
        m_state = LoadingState.init;

        // create web view if one doesn't exist already. It would be null if no webView were passed.
        if (m_webview == null) {
            m_UIThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    // create the web view as well as any other necessary services that will help
                    m_webview = new WebView(new WebViewContext(m_context,"ImportService"));
                    m_webview.getSettings().setJavaScriptEnabled(true);
                    m_webview.getSettings().setBuiltInZoomControls(false);
                    m_webview.getSettings().setSupportZoom(false);
                    m_webview.getSettings().setLoadWithOverviewMode(false);
                    m_webview.getSettings().setGeolocationEnabled(false);
                    m_webview.getSettings().setLoadsImagesAutomatically(false);
                    // identify as a Chrome browser
                    m_webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.90 Safari/537.36");
                    CookieSyncManager.getInstance().sync();
                    m_webview.addJavascriptInterface(new RecipeBoxJS(RecipeBoxImport.this), "RecipeBoxJS");

                    m_webview.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            pageFinished();
                            super.onPageFinished(view, url);
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            if (!description.startsWith("Unsafe")) {
                                Log.e(LOG_TAG, "Error: " + errorCode + ": " + description + " on " + failingUrl);
                                super.onReceivedError(view, errorCode, description, failingUrl);
                            }
                        }

                        @Override
                        public void onLoadResource(WebView view, String url) {
                            // images, stylesheets and blocked hosts are only logged, except on allrecipes.co.uk
                            if (!m_siteName.contains("allrecipes.co.uk")) {
                                if (url.endsWith(".gif") || url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png") ||
                                        url.endsWith(".bmp") || url.endsWith(".css")) {
                                    Log.i(LOG_TAG, "Blocking: " + url);
                                    return;
                                }
                                for (String block : ImportService.hostBlock) {
                                    if (url.contains(block)) {
                                        Log.i(LOG_TAG, "Blocking: " + url);
                                        return;
                                    }
                                }
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            return false;
                        }


                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                            WebResourceResponse ret = null;
                            // images, stylesheets and blocked hosts get an empty response, except on allrecipes.co.uk
                            if (!m_siteName.contains("allrecipes.co.uk")) {
                                if (url.endsWith(".gif") || url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".png") ||
                                        url.endsWith(".bmp") || url.endsWith(".css")) {
                                    ret = new WebResourceResponse("text/html", "UTF-8", null);
                                } else {
                                    for (String block : ImportService.hostBlock) {
                                        if (url.contains(block)) {
                                            ret = new WebResourceResponse("text/html", "UTF-8", null);
                                            break;
                                        }
                                    }
                                }
                                if (ret != null) {
                                    Log.i(LOG_TAG, "Blocking: " + url);
                                }
                            }
                            return ret;
                        }
                    });

                    // debug messages to console
                    m_webview.setWebChromeClient(new WebChromeClient() {
                        @Override
                        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                            if (!message.startsWith("Unsafe")) {
                                Log.i(LOG_TAG, "WebView message at line: " + lineNumber + ";\n" + message);
                                super.onConsoleMessage(message, lineNumber, sourceID);
                            }
                        }

                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            String title = String.format(m_context.getString(R.string.notification_import_loading_box_title),
                                    m_siteName);
                            String subtitle = String.format(m_context.getString(R.string.notification_import_loading_page),
                                    m_curPage);
                            broadcastProgress(title, subtitle, 100, newProgress);
                            Log.i(LOG_TAG, "Progress loading " + view.getUrl() + " " + newProgress);
                            super.onProgressChanged(view, newProgress);
                        }
                    });

                    // everything runs through manage state, lets kick it off
                    manageState();
                }});
        } else {
            // no login provided so go to the rip urls page that is the next one
            if (m_user == null && m_pass == null) {
                m_state = LoadingState.ripUrls;
            }
            manageState();
        }
        scheduleWatchdog();
    }

    private void pageFinished() {
        if (m_webview != null) Log.i(LOG_TAG, "Finished loading " + m_webview.getUrl());
        // always call sync after pages finish loading to make sure the cookies are kept
        CookieSyncManager.getInstance().sync();
        manageState();
    }

    /**
     * Set to go off every minute. If someone has not been making progress in a
     * long time call not responding on the listener
     */
    private void scheduleWatchdog() {
        m_UIThreadHandler.removeCallbacks(m_watchdog);
        m_UIThreadHandler.postDelayed(m_watchdog, 1000*60*1);// every minute
    }

    /**
     * Tries to clear out all the memory it can.
     */
    protected void unloadWebView() {
        Log.i(LOG_TAG, "Unloading webview");
        m_UIThreadHandler.removeCallbacks(m_watchdog);
        if (m_webview != null) {
            m_webview.stopLoading();
            m_webview.freeMemory();
            m_webview.clearCache(false);
            m_webview.destroy();
        }
        m_webview = null;
    }

    public String getSiteName() {
        return m_siteName;
    }

    public abstract String getBoxType();

    public abstract LoginType getLoginType();

    public abstract void loginCheck(WebView view);

    @Override
    public void setPage(int page) {
        m_curPage = page==0?1:page;
    }

    protected abstract void loadScripts();

    protected abstract void loadSite();

    protected abstract void login();

    protected abstract void loadRecipeBox();

    protected abstract void getRecipes();
    /**
     * Load javascript file and returns as a string.
     * @param resId resource for js file to load
     */
    public String getScript(int resId) {
        InputStream inputStream = m_context.getResources().openRawResource(resId);

        BufferedReader in = new BufferedReader(
                new InputStreamReader(inputStream), 2048);
        StringBuilder buffer = new StringBuilder();
        String line;

        try {
            while ((line = in.readLine()) != null) {
                buffer.append(line).append("\n");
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
        return buffer.toString();
    }
    private void broadcastProgress(String title, String subtitle, int progressMax, int curProgress) {
        Intent intent = new Intent("com.tormedor.cheftap.setProgress");

        intent.putExtra("com.cheftap.title", title);
        intent.putExtra("com.cheftap.subtitle", subtitle);
        intent.putExtra("com.cheftap.progress_max", progressMax);
        intent.putExtra("com.cheftap.cur_progress",curProgress);
        intent.putExtra("com.cheftap.hide_cancel", true);

        m_context.sendBroadcast(intent);
    }


    /** Get the instance of your site
     * @param iContext Context needed for RecipeBox constructor
     * @param code Code of RecipeBox type
     * @return RecipeBox with that site code. null if not found.
     */
    public static RecipeBoxImport getBox(Activity iContext, String code) {
        if (code.equals("all_recipes")) {
            return new AllRecipesImport(iContext);
        } else
        if (code.equals("all_recipes_uk")) {
            return new AllRecipesUkImport(iContext);
        } else
        if (code.equals("epicurious")) {
            return new EpicuriousImport(iContext);
        }
        return null;
    }
}
