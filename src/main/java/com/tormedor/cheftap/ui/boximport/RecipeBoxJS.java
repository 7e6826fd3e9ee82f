package com.tormedor.cheftap.ui.boximport;

import android.webkit.JavascriptInterface;

import com.tormedor.cheftap.logging.Log;

/**
 * This is a script translator between the somewhat inflexible - but necessary for working well -
 * scripts that parse recipe boxes that were written in JS.  This class exposes the methods as
 * the Java side of the javascript interface.
 */

public class RecipeBoxJS {
    private static final String LOG_TAG = RecipeBoxJS.class.getName();

    RecipeBoxListener m_listener;

    public RecipeBoxJS(RecipeBoxListener listener) {
        m_listener = listener;
    }

    @JavascriptInterface
    public void logString(String str) {
        Log.i( LOG_TAG, str );
    }

    // recipe finder (saves a URL and adds it to a web queue)
    @JavascriptInterface
    public void addRecipeURL(String url) {
        m_listener.addRecipeURL( url );
    }

    // used to save input items such as an id
    @JavascriptInterface
    public void addInput(String id, String value) {
        m_listener.addInput( id, value );
    }

    // called when the script is done parsing the recipe box
    @JavascriptInterface
    public void finishedParsing() {
        m_listener.finishedParsing();
    }

    @JavascriptInterface
    public void loginFailed() {
        m_listener.loginFailed();
    }

    @JavascriptInterface
    public void loginSucceeded(String pageBody) {
        m_listener.loginSucceeded( pageBody );
    }

    @JavascriptInterface
    public void setPage(int nNewPage) {
        m_listener.setPage( nNewPage );
    }
}
