package com.tormedor.cheftap.ui.boximport;

import android.app.Notification;
import android.content.Intent;
import android.os.Handler;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.http.WebViewContext;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.logging.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * This builds the importer for a specific recipe box.  It exposes an interface
 * for getting the recipes from a recipe box site and sending notifications to the
 * user about the status of the import and also for spitting back a list of all
 * the URLs in the box.
 */

public abstract class RecipeBoxImport implements RecipeBoxListener {
    private static final String LOG_TAG = RecipeBoxImport.class.getName();
    private Notification m_notificationProgress = null;
    private RemoteViews m_remoteProgress = null;
    private boolean m_bManageStatePosted = false;

    public enum LoginType {
        emailPass,
        userPass,
        user
    }

    protected enum LoadingState {
        init, login, checkLogin, recipeBox, ripUrls, error
    }

    final protected AppCompatActivity m_context;
    protected RecipeBoxImportListener m_listener; // << the one who gets state changes and errors
    protected Handler m_UIThreadHandler = null;
    protected WebView m_webview;
    private ArrayList<String> m_strScripts = new ArrayList<>();
    protected String m_commonJS = null;
    protected String m_user;
    protected String m_pass;

    protected LoadingState m_state = LoadingState.init;
    protected int m_curPage = 1;
    protected String m_siteName = "";

    // if time between state changes is too long, it was unsuccessful and we should send user a message
    // and kill the scraper.  This is checked by the watchdog.
    protected long m_lastStateChange = System.currentTimeMillis();

    public RecipeBoxImport(AppCompatActivity context) {
        m_context = context;
        m_UIThreadHandler = new Handler();
        // shared script that is put in front of every script run in the web view
        m_commonJS = getScript( R.raw.common );

        try {
            // create the cookie store to store login info for different sites. If there is already one,
            // this should have no impact.
            CookieSyncManager.createInstance( m_context );
        } catch (Throwable t) {
            Log.w( LOG_TAG, "Unable to create the cookie sync manager", t );
        }
        loadScripts();
    }

    abstract protected void loadScripts();

    static public RecipeBoxImport getBox(AppCompatActivity context, String site_code) {
        if (site_code.equals( "all_recipes" )) {
            return new AllRecipesImport( context );
        } else if (site_code.equals( "all_recipes_uk" )) {
            return new AllRecipesUkImport( context );
        } else if (site_code.equals( "epicurious" )) {
            return new EpicuriousImport( context );
        }

        // return null if we are doing something else
        return null;
    }

    public abstract String getBoxType();

    public abstract LoginType getLoginType();

    public void manageState() {
        m_lastStateChange = System.currentTimeMillis();

        switch (m_state) {
            case init:
                if (null != m_listener)
                    m_listener.stateChange( RecipeBoxImportListener.LOADING );
                m_state = LoadingState.login;
                loadSite();
                break;

            case login:
                if (null != m_listener)
                    m_listener.stateChange( RecipeBoxImportListener.LOGIN );
                m_state = LoadingState.checkLogin;
                login();
                break;

            case checkLogin:
                if (null != m_listener)
                    m_listener.stateChange( RecipeBoxImportListener.LOGIN_CHECK );
                m_state = LoadingState.recipeBox;
                loginCheck( m_webview );
                break;

            case recipeBox:
                if (null != m_listener)
                    m_listener.stateChange( RecipeBoxImportListener.LOADING_RECIPE_BOX );
                m_state = LoadingState.ripUrls;
                loadRecipeBox();
                break;

            case ripUrls:
                if (null != m_listener)
                    m_listener.stateChange( RecipeBoxImportListener.GETTING_URLS );
                // get the recipes (done with JS, callbacks from parser class)
                getRecipes();
                break;

            case error:
                if (null != m_listener)
                    m_listener.stateChange( RecipeBoxImportListener.ERROR );
                break;

            default:
                break;
        }
    }

    private void postManageState() {
        m_UIThreadHandler.postDelayed( () -> {
            m_lastStateChange = System.currentTimeMillis();

            if (m_webview.getProgress() == 100) {
                if (!m_bManageStatePosted) {
                    m_bManageStatePosted = true;
                    manageState();
                }
            } else {
                postManageState();
            }
        }, 5000 );
    }

    /**
     * handle the basic import process.  We create a web view and load the site, then call manageState again
     * as the import progresses.  We will plodder along until something goes bad, following the brunt steps of
     * load, login, get recipes
     * @param user - the username for the site in question
     * @param pass - the password for the site in question
     * @param listener - the recipe box importer listener
     * @param wv - a reused web view from previous iterations.
     */
    public void importRecipes(final String user, final String pass, final RecipeBoxImportListener listener, final WebView wv) {
        m_user = user;
        m_pass = pass;
        m_listener = listener;
        m_webview = wv;
        m_state = LoadingState.init; // set the load state to beginning

        if (null == m_webview) {
            m_UIThreadHandler.post( new Runnable() {
                @Override
                public void run() {
                    // create an offscreen web view for the import
                    m_webview = new WebView( new WebViewContext( m_context, "ImportService" ) );

                    // basic webview settings to allow the javascript to run well.
                    m_webview.getSettings().setJavaScriptEnabled( true );
                    m_webview.getSettings().setBuiltInZoomControls( false );
                    m_webview.getSettings().setSupportZoom( false );

                    m_webview.getSettings().setLoadWithOverviewMode( false );
                    m_webview.getSettings().setGeolocationEnabled( false );
                    m_webview.getSettings().setLoadsImagesAutomatically( false );
                    m_webview.getSettings().setUserAgentString( "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36" );

                    CookieSyncManager.getInstance().sync();

                    // setup a communication channel with JS
                    m_webview.addJavascriptInterface( new RecipeBoxJS( RecipeBoxImport.this ), "RecipeBoxJS" );

                    // we need to set the web client to process anything that loads.
                    m_webview.setWebViewClient( new WebViewClient() {

                        @Override
                        public void onPageFinished(WebView view, String url) {
                            pageFinished();
                            super.onPageFinished( view, url );
                        }

                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                            if (!description.startsWith( "Unsafe" )) {
                                Log.e( LOG_TAG, "Error: " + errorCode + ": " + description + " on " + failingUrl);
                                super.onReceivedError( view, errorCode, description, failingUrl );
                            }
                        }

                        @Override
                        public void onLoadResource(WebView view, String url) {
                            if (m_siteName.contains( "allrecipes.co.uk" )) return;

                            if (url.endsWith( ".gif" ) || url.endsWith( ".jpg" ) || url.endsWith( ".jpeg" ) ||
                                    url.endsWith( ".png" ) || url.endsWith( ".bmp" )) {
                                Log.i( LOG_TAG, "Blocking: " + url);
                                return;
                            }
                            for (String host : ImportService.hostBlock) {
                                if (url.contains( host )) {
                                    Log.i( LOG_TAG, "Blocking: " + url);
                                    return;
                                }
                            }
                        }

                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            // don't override anything
                            return false;
                        }

                        @Override
                        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                            if (m_siteName.contains( "allrecipes.co.uk" )) {
                                return null;
                            }

                            WebResourceResponse resp = null;
                            if (url.endsWith( ".gif" ) || url.endsWith( ".jpg" ) || url.endsWith( ".jpeg" ) ||
                                    url.endsWith( ".png" ) || url.endsWith( ".bmp" )) {
                                resp = new WebResourceResponse( "text/html", "UTF-8", null );
                            } else {
                                for (String host : ImportService.hostBlock) {
                                    if (url.contains( host )) {
                                        resp = new WebResourceResponse( "text/html", "UTF-8", null );
                                        break;
                                    }
                                }
                            }
                            if (null != resp) {
                                Log.i( LOG_TAG, "Blocking: " + url);
                            }
                            return resp;
                        }
                    } );
                    m_webview.setWebChromeClient( new WebChromeClient() {
                        @Override
                        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                            if (message.startsWith( "Unsafe" )) {
                                return;
                            }
                            Log.i( LOG_TAG, "WebView message at line: " + lineNumber + ";\n" + message );
                            super.onConsoleMessage( message, lineNumber, sourceID );
                        }

                        @Override
                        public void onProgressChanged(WebView view, int newProgress) {
                            String strBoxName = String.format(m_context.getString(R.string.notification_import_loading_box_title), m_siteName);
                            String strPage = String.format(m_context.getString(R.string.notification_import_loading_page), m_curPage);
                            broadcastProgress( strBoxName, strPage, 100, newProgress);
                            Log.i( LOG_TAG, "Progress loading " + view.getUrl() + " " + newProgress );
                            super.onProgressChanged( view, newProgress );
                        }
                    } );

                    manageState(); // advance state - pageFinished() does not get called
                }
            } );
        } else {
            // if we have a user and password we will need to do a login
            if ((null == m_user) && (null == m_pass)) {
                m_state = LoadingState.ripUrls;
            }
            manageState(); // advance state - pageFinished() does not get called
        }

        scheduleWatchdog();
    }

    private void pageFinished() {
        if (null != m_webview) {
            Log.i( LOG_TAG, "Finished loading " + m_webview.getUrl() );
        }
        // sync the cookies between Java and the web view
        CookieSyncManager.getInstance().sync();

        manageState();
    }

    protected final Runnable m_watchdog = () -> {
        if ((System.currentTimeMillis() - m_lastStateChange) > 120000) {
            m_listener.notResponding();
        } else {
            scheduleWatchdog();
        }
    };

    // in case we fail to find login links or anything else, this will fire after a while
    // and report that the import is not responding.
    private void scheduleWatchdog() {
        m_UIThreadHandler.removeCallbacks( m_watchdog );
        m_UIThreadHandler.postDelayed( m_watchdog, 60000 );
    }

    protected abstract void loadSite();

    abstract protected void login();

    public abstract void loginCheck(WebView webview);

    protected abstract void loadRecipeBox();

    protected abstract void getRecipes();

    protected void unloadWebView() {
        Log.i( LOG_TAG, "Unloading webview");
        m_UIThreadHandler.removeCallbacks( m_watchdog );
        if (null != m_webview) {
            m_webview.stopLoading();
            m_webview.clearCache( false );
            m_webview.destroy();
        }
        m_webview = null;
    }

    public String getSiteName() {
        return m_siteName;
    }

    @Override
    public void setPage(int newPage) {
        m_curPage = ((newPage == 0) ? 1 : newPage);
    }

    public String getScript(int resID) {
        InputStream is = m_context.getResources().openRawResource( resID );
        BufferedReader r = new BufferedReader( new InputStreamReader( is ), 2048 );

        StringBuilder sb = new StringBuilder();
        String line;
        try {
            while ((line = r.readLine()) != null) {
                sb.append( line ).append( "\n" );
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
                r.close();
            } catch (IOException anException) {
                Log.w( LOG_TAG, "Error closing script loading streams. ", anException);
            }
        }
        return sb.toString();
    }

    /**
     * send an intent to the progress dialog that's on everything if this is being used for a sync.
     * @param strTitle - The title
     * @param strSubTitle - The subtext
     * @param startProgress - the max progress
     * @param curProgress - the current progress
     */
    private void broadcastProgress(String strTitle, String strSubTitle, int startProgress, int curProgress) {
        Intent intent = new Intent( "com.tormedor.cheftap.setProgress" );

        intent.putExtra( "com.cheftap.title", strTitle );
        intent.putExtra( "com.cheftap.subtitle", strSubTitle );
        intent.putExtra( "com.cheftap.progress_max", startProgress );
        intent.putExtra( "com.cheftap.cur_progress", curProgress );
        intent.putExtra( "com.cheftap.hide_cancel", true );

        // send an intent to update the progress dialog
        m_context.sendBroadcast( intent );
    }

}
