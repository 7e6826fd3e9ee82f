/*
 * Drives a recipe-box import for one recipe site in an off-screen WebView. It supplies the steps
 * that the base class's manageState runs in order: load the login page, post the email and
 * password form, run a login-check script, load the all-recipes page, then run the box-scraping
 * script after a delay. The page scripts call back into addRecipeURL, which turns each found link
 * into a queued database item, and into finishedParsing, which tears the WebView down. Several
 * callbacks refresh m_lastStateChange so the base watchdog sees progress.
 */
package com.tormedor.cheftap.ui.boximport;

import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.providers.ChefTapDataAccess;

import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class EpicuriousImport extends RecipeBoxImport {
    private static final String LOG_TAG = EpicuriousImport.class.getName();

    private final ArrayList<String> m_urls = new ArrayList<>();
    protected int m_curPage = 1;
    private final ChefTapDataAccess m_dataAccess;

    public EpicuriousImport(AppCompatActivity activity) {
        super( activity );
        m_dataAccess = new ChefTapDataAccess( activity );
        m_siteName = "epicurious.com";
    }

    @Override
    public void addInput(String name, String value) {
        // doing nothing for now
    }

    @Override
    public void addRecipeURL(String url) {
        // A relative link from the page script gets the site's host prefixed, so "/recipes/x"
        // becomes a full http URL before the duplicate checks.
        if (!url.startsWith( "http" )) {
            // make the url whole
            url = "http://www.epicurious.com" + url;
        }
        Log.i( LOG_TAG, "Found: " + url );
        // This linear scan catches links already queued during this run, and isDuplicateRecipe
        // below catches recipes already stored, so each URL is queued at most once.
        for (String __url : m_urls) {
            if (__url.equals( url )) {
                return;
            }
        }
        if (!m_dataAccess.isDuplicateRecipe( url, false )) {
            m_dataAccess.saveURLQueueItem( new URLQueueItem( url, null, true, true, 0 ) );
            m_urls.add( url );
        }
        // Updated even when the URL was a duplicate, so a page full of known recipes still counts
        // as activity for the watchdog.
        m_lastStateChange = System.currentTimeMillis();
    }

    @Override
    protected void loadScripts() {
    }

    @Override
    protected void loadSite() {
        // WebView methods must run on the UI thread, so the load is posted through the handler
        // instead of called directly.
        m_UIThreadHandler.post( () -> {
            m_webview.loadUrl( "https://www.epicurious.com/?action=login&returnto=/user/recipe-box/all-recipes" );
        } );
    }

    @Override
    protected void login() {

        m_UIThreadHandler.post( () -> {
            ArrayList<BasicNameValuePair> nvPairs = new ArrayList<>();
            nvPairs.add( new BasicNameValuePair( "email", m_user ) );
            nvPairs.add( new BasicNameValuePair( "password", m_pass ) );
            // The two pairs are form-encoded as email=...&password=..., and postUrl sends that
            // string as the POST body.
            String strData = URLEncodedUtils.format( nvPairs, "UTF-8" );
            m_webview.postUrl( "https://services.epicurious.com/api/user-account/v1/authenticate", strData.getBytes() );
            m_state = LoadingState.checkLogin;
        } );
    }

    @Override
    public void loginCheck(WebView webview) {
        m_webview = webview;
        m_UIThreadHandler.post( () -> {
            // The common script and the login-check script run together in one function, and the
            // result comes back through loginSucceeded or loginFailed on the RecipeBoxJS bridge.
            m_webview.evaluateJavascript( "(function(){ " + m_commonJS + " " + getScript( R.raw.epicurious_login_check ) + " })();", null );
        } );
    }

    @Override
    public void loginFailed() {
        Log.w( LOG_TAG, "Login failed" );
        m_listener.error( RecipeBoxImportListener.ERROR_LOGIN );
        // With the state set to error, any later manageState call only reports ERROR to the
        // listener.
        m_state = LoadingState.error;
    }

    @Override
    public void loginSucceeded(String str) {
        Log.i( LOG_TAG, "Login succeeded" );
        // manageState set the state to recipeBox before calling loginCheck, so this call moves on
        // to loading the recipe box page.
        manageState();
    }

    @Override
    protected void loadRecipeBox() {
        // TODO: make the recipe box url based on the site
        m_UIThreadHandler.postDelayed( () -> {
            m_webview.loadUrl( "https://www.epicurious.com/user/recipe-box/all-recipes" );
        }, 1000 );
    }

    protected boolean firstCall = true;

    @Override
    protected void getRecipes() {
        // getRecipes can be reached again from each page load while the state stays ripUrls, and
        // this flag makes the box script get scheduled once per instance; it is not reset here.
        if (firstCall) {
            firstCall = false;
            getRecipeLoop();
        }
    }

    private void getRecipeLoop() {
        Log.i( LOG_TAG, "About to get recipes..." );

        // The script runs 9 seconds after scheduling, and any throwable is logged so it does not
        // escape the handler.
        m_UIThreadHandler.postDelayed( () -> {
            try {
                Log.i( LOG_TAG, "Getting recipes..." );
                m_webview.evaluateJavascript( "(function(){ " + m_commonJS + " " + getScript( R.raw.epicurious_recipe_box ) + " })();", null );
            } catch (Throwable th) {
                Log.w( LOG_TAG, th );
            }
        }, 9000 );
        m_lastStateChange = System.currentTimeMillis();
        m_listener.stateChange( RecipeBoxImportListener.GETTING_URLS );
    }

    @Override
    public void finishedParsing() {
        // JavascriptInterface callbacks arrive on a background thread, but the WebView must be
        // destroyed on the UI thread, so the teardown is posted.
        m_UIThreadHandler.post( () -> {
            unloadWebView();
            m_listener.finishedParsing();
        } );
    }

    @Override
    public LoginType getLoginType() {
        return LoginType.emailPass;
    }

    @Override
    public String getBoxType() {
        return "epicurious";
    }
}
