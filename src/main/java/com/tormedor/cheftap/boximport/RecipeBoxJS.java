/*
 * Object exposed to page JavaScript, which RecipeBoxImport registers as "RecipeBoxJS". Each
 * annotated method forwards its arguments unchanged to the listener given at construction, except
 * logString, which only logs.
 */
package com.tormedor.cheftap.boximport;

import android.webkit.JavascriptInterface;

import com.tormedor.cheftap.logging.Log;

public class RecipeBoxJS {
    private static final String LOG_TAG = RecipeBoxJS.class.getName();

    RecipeBoxListener m_listener = null;

    public RecipeBoxJS(RecipeBoxListener listener) {
        m_listener = listener;
    }

    @JavascriptInterface
    public void logString(String toLog)
    {
        Log.i(LOG_TAG, toLog);
    }
    @JavascriptInterface
    public void addRecipeURL(String recipeURL) {
        m_listener.addRecipeURL(recipeURL);
    }

    @JavascriptInterface
    public void addInput(String id, String value) {
        m_listener.addInput(id, value);
    }

    @JavascriptInterface
    public void finishedParsing() {
        m_listener.finishedParsing();
    }
    @JavascriptInterface
    public void loginFailed() {
        m_listener.loginFailed();
    }

    @JavascriptInterface
    public void loginSucceeded(String user) {
        m_listener.loginSucceeded(user);
    }

    /**
     * When the listener is a RecipeBoxImport, page 0 is stored as 1.
     */
    @JavascriptInterface
    public void setPage(int page) {
        m_listener.setPage(page);
    }
}
