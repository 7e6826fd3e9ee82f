/*
 * Imports saved recipes from allrecipes.co.uk through the WebView and pages through the
 * saved-recipes list. login just calls finishedParsing. In the checkLogin state that call posts
 * the login form, built from m_inputs and any fields gathered by addInput. In the ripUrls state it
 * either moves on to the next page or saves the collected URLs. A page that reports at least ten
 * URLs counts as full, so m_curPage is incremented and manageState runs again; URLs not already
 * stored accumulate in m_urls across pages until a shorter page ends the run.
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
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class AllRecipesUkImport extends RecipeBoxImport {

    public static final String LOG_TAG = AllRecipesUkImport.class.getName();

    /**
     * URLs reported on the current page, already-saved ones included; reset to 0 when the next
     * page is requested.
     */
    private int recipeCount = 0;
    private HashMap<String,String> m_inputs = new HashMap<>();
    /**
     * Accumulates accepted URLs across every page until a short page lets finishedParsing save
     * them.
     */
    private ArrayList<String> m_urls = new ArrayList<>();
    private ChefTapDataAccess m_dataAccess;

    public AllRecipesUkImport(Activity context) {
        super(context);
        m_dataAccess = new ChefTapDataAccess(context);
        m_siteName = "allrecipes.co.uk";
        m_state = LoadingState.ripUrls;
    }

    @Override
    public void addRecipeURL(String url) {
        // Null, blank and the literal text "null" are dropped before counting, so they never count
        // toward a full page.
        if(url == null || url.trim().length() == 0 || url.equals("null")) return;
        Log.i(LOG_TAG, "Found: " + url);
        // Counted before the duplicate check, so a page of ten already-saved recipes still leads
        // to the next page.
        recipeCount++;

        //skip recipes that are already saved
        if(!m_dataAccess.isDuplicateRecipe(url, false)) {
            m_urls.add(url);
        }
    }

    @Override
    public void finishedParsing() {
        // Runs on the calling thread, unlike AllRecipesImport; submitForm calls the WebView
        // directly.
        switch (m_state) {
            case checkLogin:
                submitForm();
                break;
            case ripUrls:

                //continue to the next page if this page was full
                if(recipeCount >= 10) {
                    recipeCount = 0;
                    m_curPage++;
                    m_state = LoadingState.recipeBox;
                    manageState();
                } else {
                    // Saves every URL gathered over all pages, not just those from this last page.
                    for (String url : m_urls) {
                        m_dataAccess.saveURLQueueItem(new URLQueueItem(url, null, true, true, 0));
                    }
                    m_UIThreadHandler.removeCallbacks(m_watchdog);
                    m_listener.finishedParsing();
                }
                break;
        }
    }

    /**
     * Emulate the form submission with regular HTTP posts
     */
    private void submitForm() {
        // These puts replace any fields of the same name supplied earlier through addInput; the
        // password is sent under two names.
        m_inputs.put("dlgLoginUserName", m_user);
        m_inputs.put("dlgLoginPassword", m_pass);
        m_inputs.put("TxtRegPassword", m_pass);
        m_inputs.put("LoginButton","Log in");

        // Pairs come out in HashMap order, which is unspecified.
        ArrayList<BasicNameValuePair> formItems = new ArrayList<>();
        for(Map.Entry<String,String> input : m_inputs.entrySet()) {
            formItems.add(new BasicNameValuePair(input.getKey(), input.getValue()));
        }

        // Percent-encoded name=value pairs joined by &, in UTF-8.
        String postData = URLEncodedUtils.format(formItems, "UTF-8");
        m_webview.postUrl("https://allrecipes.co.uk/login/postlogindialog", postData.getBytes());
    }

    @Override
    protected void loadScripts() {
    }

    @Override
    protected void loadSite() {
        m_webview.loadUrl("http://allrecipes.co.uk");
    }

    @Override
    protected void login() {
        //act on the current state (submits the form when checking the login)
        finishedParsing();
    }

    @Override
    protected void loadRecipeBox() {
        m_context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String url = "https://allrecipes.co.uk/cooks/my-stuff/my-saved-recipes.aspx";
                // Page 0 loads the bare URL; m_curPage 2, for example, appends "?Page=2".
                if(m_curPage > 0) {
                    url += "?Page=" + m_curPage;
                }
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
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    m_webview.evaluateJavascript("(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_uk_recipe_box) + " })()", null);
                } else {
                    m_webview.loadUrl("javascript:(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_uk_recipe_box) + " })()");
                }
            }
        });
    }

    @Override
    public void addInput(String name, String value) {
        // Null or empty names and values are ignored; a repeated name replaces the earlier value.
        if(name != null && name.length() > 0 && value != null && value.length() > 0) {
            m_inputs.put(name, value);
        }
    }

    @Override
    public void loginFailed() {
        Log.w(LOG_TAG, "Login failed");
        m_listener.error("error_login");
        m_state = LoadingState.error;
    }

    @Override
    public void loginCheck(WebView webview) {

        //Wait a few seconds
        m_UIThreadHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //check
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    m_webview.evaluateJavascript("(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_uk_login_check) + " })()", null);
                } else {
                    m_webview.loadUrl("javascript:(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_uk_login_check) + " })()");
                }
            }
        }, 2000);
    }

    @Override
    public void loginSucceeded(String username) {
        Log.i(LOG_TAG, "Login succeeded");
        manageState();
    }

    @Override
    public LoginType getLoginType() {
        // Username and password, unlike the email login of the other two importers.
        return LoginType.userPass;
    }

    @Override
    public String getBoxType() {
        return "all_recipes_uk";
    }
}
