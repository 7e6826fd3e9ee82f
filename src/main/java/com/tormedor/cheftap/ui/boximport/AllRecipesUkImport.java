/*
 * Runs the same WebView-driven import as the allrecipes.com version, against allrecipes.co.uk.
 * Form inputs found on the login page are kept by addInput and posted together with the
 * credentials. Saved recipes are read page by page. When a pass in ripUrls reports at least 10
 * links, finishedParsing advances m_curPage and reloads the box. A shorter page ends the run by
 * queuing every URL collected across pages. Unlike the allrecipes.com version, finishedParsing
 * runs on the calling thread.
 */
package com.tormedor.cheftap.ui.boximport;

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

public class AllRecipesUkImport extends RecipeBoxImport
{
    public static final String LOG_TAG = AllRecipesUkImport.class.getName();
    
    /**
     * Counts valid links reported on the current page, duplicates included; reset to 0 each time
     * the page advances.
     */
    private int recipeCount = 0;
    
    private final HashMap<String, String> m_inputs;
    /**
     * Accumulates non-duplicate URLs across all pages in the order they were found; they are
     * queued only when the last page is reached.
     */
    private final ArrayList<String> m_urls;
    private final ChefTapDataAccess m_dataAccess;

    public AllRecipesUkImport(AppCompatActivity inContext)
    {
        super(inContext);
        m_inputs = new HashMap<String, String>();
        m_urls = new ArrayList<String>();
        m_dataAccess = new ChefTapDataAccess(inContext);
        m_siteName = "allrecipes.co.uk";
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
        if (name != null && name.length() > 0 && val != null && val.length() > 0)
        {
            // Stored under the page's own field name; submitForm later overwrites any of the four
            // names it sets.
            m_inputs.put(name, val);
        }
    }
    
    @Override
    public void addRecipeURL(String url)
    {
        // Rejects null, blank and the literal text "null" before anything is counted.
        if (url != null && url.trim().length() != 0 && !url.equals("null"))
        {
            Log.i(LOG_TAG, "Found: " + url);
            recipeCount++;
            if (!m_dataAccess.isDuplicateRecipe(url, false))
            {
                m_urls.add(url);
            }
        }
    }

    @Override
    public void loginFailed()
    {
        Log.w(LOG_TAG, "Login failed");
        m_listener.error("error_login");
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
        // Waits 2000 ms on the UI handler and then runs the login-check script.
        m_UIThreadHandler.postDelayed(() ->
            m_webview.evaluateJavascript("(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_uk_login_check) + " })()", null),2000);
    }

    @Override
    public LoginType getLoginType()
    {
        return LoginType.userPass;
    }

    @Override
    protected void loadSite()
    {
        m_webview.loadUrl("http://allrecipes.co.uk");
    }

    @Override
    protected void login()
    {
        // No script is injected. finishedParsing posts the form only when m_state is checkLogin;
        // in ripUrls it runs the page-counting step instead.
        finishedParsing();
    }

    @Override
    protected void loadRecipeBox()
    {
        m_context.runOnUiThread(() ->
        {
            // Page 0 uses the bare address; with m_curPage 2 the request ends in "?Page=2".
            String url = (m_curPage > 0) ?
                    "https://allrecipes.co.uk/cooks/my-stuff/my-saved-recipes.aspx?Page=" + m_curPage :
                    "https://allrecipes.co.uk/cooks/my-stuff/my-saved-recipes.aspx";
            Log.i(LOG_TAG, "Loading: " + url);
            m_webview.loadUrl(url);
        });
    }

    @Override
    protected void getRecipes()
    {
        m_context.runOnUiThread(() -> m_webview.evaluateJavascript("(function(){ " + m_commonJS + " " + getScript(R.raw.allrecipes_uk_recipe_box) + " })()", null));
    }

    @Override
    public void finishedParsing()
    {
        switch(m_state)
        {
        case checkLogin:
            submitForm();
            break;
        // With 10 links found, m_curPage goes from 0 to 1 and the box reloads. With 7, the run
        // ends. A last page holding exactly 10 causes one more load, which reports 0 and ends the
        // run.
        case ripUrls:
            // A full page of results means there may be another page to load
            if(recipeCount >= 10)
            {
                recipeCount = 0;
                m_curPage++;
                m_state = LoadingState.recipeBox;
                manageState();
            }
            else
            {
                for(String url : m_urls)
                {
                    m_dataAccess.saveURLQueueItem(new URLQueueItem(url, null, true, true, 0));
                }
                // The watchdog is removed only on this final branch, so it stays armed while more
                // pages load.
                m_UIThreadHandler.removeCallbacks(m_watchdog);
                m_listener.finishedParsing();
            }
            break;
        default:
            //do nothing
            break;
        }
    }

    /**
     * The credential fields are written after the page inputs, so they replace any same-named
     * values collected by addInput.
     */
    private void submitForm()
    {
        m_inputs.put("dlgLoginUserName", m_user);
        m_inputs.put("dlgLoginPassword", m_pass);
        m_inputs.put("TxtRegPassword", m_pass);
        m_inputs.put("LoginButton", "Log in");

        List<NameValuePair> postList = new ArrayList<NameValuePair>();
        Iterator<String> keys = m_inputs.keySet().iterator();
        while(keys.hasNext())
        {
            String k = keys.next();
            String v = m_inputs.get(k);
            postList.add(new BasicNameValuePair(k, v));
        }

        String post = URLEncodedUtils.format(postList,"UTF-8");
        // The body is form-urlencoded ASCII, so getBytes yields the same bytes under any
        // ASCII-compatible default charset.
        m_webview.postUrl("https://allrecipes.co.uk/login/postlogindialog", post.getBytes());
    }

    @Override
    public String getBoxType()
    {
        return "all_recipes_uk";
    }
}
