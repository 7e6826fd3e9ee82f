/*
 * Imports the epicurious.com recipe box through the WebView. The site is opened at a login URL.
 * login then posts the email and password to an authentication endpoint and switches to
 * checkLogin, and loadRecipeBox opens the all-recipes page one second later. getRecipes runs the
 * scrape script only on its first call, after a wait of 9 seconds (90 seconds before KitKat). Each
 * new URL is saved as a queue item as soon as addRecipeURL receives it, so finishedParsing only
 * unloads the WebView and notifies the listener.
 */
package com.tormedor.cheftap.boximport;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.providers.ChefTapDataAccess;

import java.util.ArrayList;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class EpicuriousImport extends RecipeBoxImport {

    private static final String LOG_TAG = EpicuriousImport.class.getName();
    /**
     * Full URLs already queued in this run; they are checked one by one so that a repeated report
     * is skipped.
     */
    private ArrayList<String> m_urls = new ArrayList<>();
    protected int m_curPage = 1;
    /**
     * Lets getRecipes schedule the scrape only once per instance.
     */
    protected boolean firstCall = true;
    private ChefTapDataAccess m_dataAccess;

    public EpicuriousImport(Activity context) {
        super(context);
        m_dataAccess = new ChefTapDataAccess(context);
        m_siteName = "epicurious.com";
    }

    /**
     * Processing a recipe item
     * @param url the URL of a recipe
     */
    @Override
    public void addRecipeURL(String url) {
        String fullURL = url;
        if(!fullURL.startsWith("http")) {
            fullURL = "http://www.epicurious.com" + url;
        }

        Log.i(LOG_TAG, "Found: " + fullURL);

        //skip URLs that were already found
        for(String curUrl: m_urls) {
            if(curUrl.equals(fullURL)) {
                return;
            }
        }

        // Already-saved URLs are never added to m_urls, so each new report of one checks storage
        // again.
        if(!m_dataAccess.isDuplicateRecipe(fullURL, false)) {
            // Queued immediately rather than batched at the end of parsing.
            m_dataAccess.saveURLQueueItem(new URLQueueItem(fullURL, null, true, true, 0));
            m_urls.add(fullURL);
        }
        // Stamped on every call except those that return early on a URL already in m_urls.
        m_lastStateChange = System.currentTimeMillis();
    }

    @Override
    protected void loadScripts() {

    }

    @Override
    protected void loadSite() {
        m_UIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // The returnto parameter carries the recipe-box path.
                m_webview.loadUrl("http://www.epicurious.com/?action=login&returnto=/user/recipe-box/all-recipes");
            }
        });
    }

    @Override
    protected void login() {
        m_UIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<BasicNameValuePair> formItems = new ArrayList<>();
                formItems.add(new BasicNameValuePair("email", m_user));
                formItems.add(new BasicNameValuePair("password", m_pass));

                String postData = URLEncodedUtils.format(formItems, "UTF-8");
                m_webview.postUrl("https://services.epicurious.com/api/user-account/v1/authenticate", postData.getBytes());
                // Set inside the posted runnable, so the state changes only after postUrl has been
                // called, not when login returns.
                m_state = LoadingState.checkLogin;
            }
        });
    }

    @Override
    protected void loadRecipeBox() {
        //Wait a second, then load the recipe box
        m_UIThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                m_webview.loadUrl("https://www.epicurious.com/user/recipe-box/all-recipes");
            }
        }, 1000);
    }

    @Override
    protected void getRecipes() {
        // Later calls do nothing, so the scrape script is scheduled once.
        if(firstCall) {
            firstCall = false;
            getRecipeLoop();
        }
    }

    /**
     * Wait a bit, then run the recipe box script to collect recipes
     */
    private void getRecipeLoop() {
        Log.i(LOG_TAG, "About to get recipes...");
        // 9000 ms normally; before KITKAT it is multiplied by 10 to 90000 ms.
        long scrapeDelay = 9000L;

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            scrapeDelay *= 10;
        }
        m_UIThreadHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Any Throwable from the script call is logged and not rethrown, so it cannot
                // escape the handler's run loop.
                try {
                    Log.i(LOG_TAG, "Getting recipes...");
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        m_webview.evaluateJavascript("(function(){ " + m_commonJS + " " + getScript(R.raw.epicurious_recipe_box) + " })();", null);
                    } else {
                        m_webview.loadUrl("javascript:(function(){ " + m_commonJS + " " + getScript(R.raw.epicurious_recipe_box) + " })();");
                    }
                } catch (Throwable tr) {
                    Log.w(LOG_TAG, tr);
                }
            }
        }, scrapeDelay);
        // The timestamp and the getting_urls notice are set when the scrape is scheduled, not when
        // it runs.
        m_lastStateChange = System.currentTimeMillis();
        m_listener.stateChange("getting_urls");
    }

    @Override
    public void finishedParsing() {

        m_UIThreadHandler.post(new Runnable() {
            @Override
            public void run() {

                // The WebView is unloaded before the listener is told that parsing has finished.
                unloadWebView();
                m_listener.finishedParsing();
            }
        });
    }

    @Override
    public void addInput(String name, String value) {
    }

    @Override
    public void loginCheck(WebView webview) {
        // Stores the supplied WebView first, so that the check script runs in that view.
        m_webview = webview;

        m_UIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    m_webview.evaluateJavascript("(function(){ " + m_commonJS + " " + getScript(R.raw.epicurious_login_check) + " })();", null);
                } else {
                    m_webview.loadUrl("javascript:(function(){ " + m_commonJS + " " + getScript(R.raw.epicurious_login_check) + " })();");
                }
            }
        });
    }

    @Override
    public void loginFailed() {
        Log.w(LOG_TAG, "Login failed");
        m_listener.error("error_login");
        m_state = LoadingState.error;
    }

    @Override
    public void loginSucceeded(String username) {
        Log.i(LOG_TAG, "Login succeeded");
        manageState();
    }

    @Override
    public LoginType getLoginType() {
        // Email and password login.
        return LoginType.emailPass;
    }

    @Override
    public String getBoxType() {
        return "epicurious";
    }
}
