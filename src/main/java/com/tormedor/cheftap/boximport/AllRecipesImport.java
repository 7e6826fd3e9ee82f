/*
 * Imports a user's saved favorites from allrecipes.com by driving the WebView and running the
 * allrecipes_login, allrecipes_login_check and allrecipes_recipe_box scripts inside the loaded
 * pages. Reported URLs that are not already stored are held in m_urls. They are written out as URL
 * queue items, and the listener is told, only when finishedParsing runs in the ripUrls state. The
 * first loginCheck call reloads the site in the checkLogin state, so that the following
 * finishedParsing posts the sign-in form. Every later loginCheck call runs the check script after
 * a ten-second wait.
 */
package com.tormedor.cheftap.boximport;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.providers.ChefTapDataAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class AllRecipesImport extends RecipeBoxImport {

    public static final String LOG_TAG = "AllRecipesImport";

    /**
     * Form fields for the sign-in POST; submitForm fills every entry itself just before encoding
     * them.
     */
    private HashMap<String,String> m_inputs = new HashMap<>();
    /**
     * Keyed by URL, so a URL reported twice is queued once; the only value ever stored is true.
     */
    private HashMap<String, Boolean> m_urls = new HashMap<>();
    /**
     * Set by the first loginCheck, so only that call reloads the site; each later call schedules
     * the check script instead.
     */
    private boolean m_loginReloaded = false;
    private ChefTapDataAccess m_dataAccess;

    public AllRecipesImport(Activity context) {
        super(context);
        m_dataAccess = new ChefTapDataAccess(context);
        m_siteName = "allrecipes.com";
        // Starts in ripUrls; loginCheck moves it to checkLogin before the reload.
        m_state = LoadingState.ripUrls;
    }

    @Override
    public void addRecipeURL(String url) {
        Log.i(LOG_TAG, "Recipe URL: " + url);

        //skip recipes that are already saved
        if(!m_dataAccess.isDuplicateRecipe(url, false)) {
            m_urls.put(url, true);
        }
        // Stamped on every call, including calls whose URL was skipped as already saved.
        m_lastStateChange = System.currentTimeMillis();
    }

    @Override
    public void finishedParsing() {
        // Runs on m_UIThreadHandler because both branches touch the WebView or the listener, and
        // WebView calls belong on the thread that owns the view.
        m_UIThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // Any other state leaves the call with nothing done.
                switch (m_state) {
                    case checkLogin:
                        submitForm();
                        break;
                    case ripUrls:
                        // Each URL becomes a URLQueueItem with the same flags and 0; the keys are
                        // unique, so this loop saves no URL twice.
                        for (String url: m_urls.keySet()) {
                            m_dataAccess.saveURLQueueItem(new URLQueueItem(url, null, true, true, 0));
                        }
                        // Drops any pending post of m_watchdog from the handler, so it does not
                        // run after the import has finished.
                        m_UIThreadHandler.removeCallbacks(m_watchdog);
                        m_listener.finishedParsing();
                        break;
                }
            }
        });
    }

    /**
     * Emulate the form submission with regular HTTP posts
     */
    private void submitForm() {
        // Fixed fields plus the user's credentials; the password is sent under both password and
        // txtPassword.
        m_inputs.put("ReferringUrl", "http://allrecipes.com/");
        m_inputs.put("ReferringAction", "");
        m_inputs.put("ReferringParams", "");
        m_inputs.put("AuthLayoutMode", "CoreSiteModal");
        m_inputs.put("SocialCsrfToken", "3307093178844596452228138195789400260579156096724014139087804683251950");
        m_inputs.put("txtUserNameOrEmail", m_user);
        m_inputs.put("password", m_pass);
        m_inputs.put("txtPassword", m_pass);

        // Pairs follow HashMap iteration order, which is unspecified; form decoding on the server
        // does not depend on that order.
        ArrayList<BasicNameValuePair> formItems = new ArrayList<>();
        for(Map.Entry<String,String> input : m_inputs.entrySet()) {
            formItems.add(new BasicNameValuePair(input.getKey(), input.getValue()));
        }

        Log.i(LOG_TAG, "Logging in...");
        // Percent-encodes each name and value in UTF-8 and joins them with &, e.g.
        // txtUserNameOrEmail=a%40b.com&password=....
        String postData = URLEncodedUtils.format(formItems, "UTF-8");
        // postUrl sends these bytes as the body of a POST request; the encoded text is plain
        // ASCII, so the default charset of getBytes does not alter it.
        m_webview.postUrl("https://m.allrecipes.com/account/signin", postData.getBytes());
    }

    @Override
    protected void loadScripts() {
    }

    @Override
    protected void loadSite() {
        m_webview.loadUrl("http://allrecipes.com");
    }

    @Override
    protected void login() {
        // evaluateJavascript exists only from KITKAT on; older versions run the same wrapped code
        // through a javascript: URL.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The common script is placed inside the same function wrapper, so its declarations
            // are in scope for the site script without becoming page globals.
            m_webview.evaluateJavascript("(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_login) + " })()", null);
        } else {
            m_webview.loadUrl("javascript:(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_login) + " })()");
        }
    }

    @Override
    protected void loadRecipeBox() {
        // Posted with runOnUiThread because this can be called off the UI thread and loadUrl must
        // run on it.
        m_context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = "https://allrecipes.com/cook/my/favorites/";
                Log.i(LOG_TAG, "Loading: " + url);
                m_webview.loadUrl(url);
            }
        });
    }

    @Override
    protected void getRecipes() {
        m_context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i(LOG_TAG, "Looking for recipe box recipes.");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    m_webview.evaluateJavascript("(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_recipe_box) + " })()", null);
                } else {
                    m_webview.loadUrl("javascript:(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_recipe_box) + " })()");
                }
            }
        });
    }

    @Override
    public void addInput(String name, String value) {
        if(name != null && name.length() > 0 && value != null && value.length() > 0) {
        }
    }

    @Override
    public void loginFailed() {
        // The listener gets error_login before the state becomes error.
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
    public void loginCheck(WebView webview) {
        if(m_loginReloaded) {
            // A new Handler binds to the calling thread's Looper, so this branch needs a thread
            // that has one.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        m_webview.evaluateJavascript("(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_login_check) + " })()", null);
                    } else {
                        m_webview.loadUrl("javascript:(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_login_check) + " })()");
                    }
                }
            }, 10000);
        } else {
            m_loginReloaded = true;
            // With checkLogin set, the finishedParsing that follows the reload posts the form
            // instead of queueing URLs.
            m_state = LoadingState.checkLogin;
            m_webview.loadUrl("http://allrecipes.com");
        }
    }

    @Override
    public LoginType getLoginType() {
        // Email and password, unlike the UK importer, which uses userPass.
        return LoginType.emailPass;
    }

    @Override
    public String getBoxType() {
        return "all_recipes";
    }
}
