/*
 * Adapts the generic recipe-box import flow to allrecipes.com by driving a WebView. Login runs an
 * injected script or posts a form built in code, and an injected recipe-box script reports each
 * found link back through addRecipeURL. finishedParsing then acts on the current m_state on the UI
 * thread. In checkLogin it posts the login form; in ripUrls it writes the collected URLs to the
 * import queue, stops the watchdog and notifies the listener. m_state and m_urls are shared
 * between the page callbacks and that UI-thread step.
 */
package com.tormedor.cheftap.ui.boximport;

import android.os.Handler;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.providers.ChefTapDataAccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class AllRecipesImport extends RecipeBoxImport
{   
    public static final String LOG_TAG = "AllRecipesImport";
    
    private final HashMap<String, String> m_inputs;
    /**
     * Used as a set: a URL reported twice is stored once, and the Boolean value is always true.
     */
    private final HashMap<String, Boolean> m_urls;
    private final ChefTapDataAccess m_dataAccess;

    /**
     * Makes loginCheck reload the home page only on its first call; later calls run the check
     * script instead.
     */
    private boolean m_loginReloaded;
    
    public AllRecipesImport(AppCompatActivity inContext)
    {
        super(inContext);
        m_inputs = new HashMap<String, String>();
        m_urls = new HashMap<String, Boolean>();
        m_dataAccess = new ChefTapDataAccess(inContext);
        m_loginReloaded = false;
        m_siteName = "allrecipes.com";
        // The flow starts in ripUrls, so a finishedParsing call in that state queues whatever URLs
        // were collected.
        m_state = LoadingState.ripUrls;
    }

    @Override
    protected void loadScripts()
    {
        // No scripts
    }

    @Override
    public void addInput(String name, String val)
    {
        // Inputs found on the page are ignored; submitForm() supplies its own
        if (name != null && name.length() > 0 && val != null && val.length() > 0)
        {
        }
    }
    
    @Override
    public void addRecipeURL(String url)
    {
        Log.i(LOG_TAG, "Recipe URL: " + url);
        // Recipes already stored are skipped. m_lastStateChange is still refreshed for every URL
        // reported, duplicate or not.
        if (!m_dataAccess.isDuplicateRecipe(url, false))
        {
            m_urls.put(url, true);
        }
        m_lastStateChange = System.currentTimeMillis();
    }

    @Override
    public void loginFailed()
    {
        Log.w(LOG_TAG, "Login failed");
        m_listener.error("error_login");
        // In the error state finishedParsing falls to its default branch, so later parse callbacks
        // do nothing.
        m_state = LoadingState.error;
    }

    @Override
    public void loginSucceeded(String page)
    {
        Log.i(LOG_TAG, "Login succeeded");
        manageState();
    }

    @Override
    public void loginCheck(WebView wv)
    {
        // The first call switches to checkLogin and reloads the home page. Later calls wait 10000
        // ms and then run the check script. new Handler() binds to the looper of the calling
        // thread.
        if(m_loginReloaded)
        {
            (new Handler()).postDelayed(() -> m_webview.evaluateJavascript("(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_login_check) + " })()", null), 10000);
        }
        else
        {
            m_loginReloaded = true;
            m_state = LoadingState.checkLogin;
            m_webview.loadUrl("http://allrecipes.com");
        }
    }

    @Override
    public LoginType getLoginType()
    {
        return LoginType.emailPass;
    }

    @Override
    protected void loadSite()
    {
        m_webview.loadUrl("http://allrecipes.com");
    }

    @Override
    protected void login()
    {
        // m_commonJS is prepended inside a function wrapper, so the site script can use the shared
        // helpers without leaving globals on the page.
        m_webview.evaluateJavascript("(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_login) + " })()", null);
    }

    @Override
    protected void loadRecipeBox()
    {
        // WebView calls must run on the UI thread, and this method may be invoked from elsewhere.
        m_context.runOnUiThread(() ->
        {
            final String url = "https://allrecipes.com/cook/my/favorites/";
            Log.i(LOG_TAG, "Loading: " + url);
            m_webview.loadUrl(url);
        });
    }

    @Override
    protected void getRecipes()
    {
        m_context.runOnUiThread(() ->
        {
            Log.i(LOG_TAG, "Looking for recipe box recipes.");
            m_webview.evaluateJavascript("(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_recipe_box) + " })()", null);
        });
    }
    
    @Override
    public void finishedParsing()
    {
        // Posted to the UI thread, so the state check and the WebView post both run there,
        // whatever thread reported the end of parsing.
        m_UIThreadHandler.post(() ->
        {
            switch(m_state)
            {
                case checkLogin:
                    submitForm();
                    break;
                // Every collected URL is queued before the watchdog is removed and the listener is
                // told, so the listener sees a complete queue.
                case ripUrls:
                    Iterator<String> it = m_urls.keySet().iterator();
                    while(it.hasNext())
                    {
                        String url = it.next();
                        m_dataAccess.saveURLQueueItem(new URLQueueItem(url, null, true, true, 0));
                    }
                    m_UIThreadHandler.removeCallbacks(m_watchdog);
                    m_listener.finishedParsing();
                    break;
                default:
                    //do nothing
                    break;
            }
        });
    }
    
    /**
     * addInput keeps nothing, so these fields are the whole form body. Both password fields carry
     * m_pass. HashMap order decides the field order, which is not fixed.
     */
    private void submitForm()
    {
        m_inputs.put("ReferringUrl", "http://allrecipes.com/");
        m_inputs.put("ReferringAction", "");
        m_inputs.put("ReferringParams", "");
        m_inputs.put("AuthLayoutMode", "CoreSiteModal");
        m_inputs.put("SocialCsrfToken", "3307093178844596452228138195789400260579156096724014139087804683251950");
        m_inputs.put("txtUserNameOrEmail", m_user);
        m_inputs.put("password", m_pass);
        m_inputs.put("txtPassword", m_pass);
        
        List<NameValuePair> postList = new ArrayList<NameValuePair>();
        Iterator<String> keys = m_inputs.keySet().iterator();
        while(keys.hasNext())
        {
            String k = keys.next();
            String v = m_inputs.get(k);
            postList.add(new BasicNameValuePair(k, v));
        }
        Log.i(LOG_TAG, "Logging in...");
        // The body is form-urlencoded, so a space becomes "+" and the result is plain ASCII before
        // getBytes is called.
        String post = URLEncodedUtils.format(postList,"UTF-8");
        m_webview.postUrl("https://m.allrecipes.com/account/signin", post.getBytes());
    }

    @Override
    public String getBoxType()
    {
        return "all_recipes";
    }
}
