/*
 * Bridge that a WebView exposes to JavaScript. Page script reports photo URLs, log lines and the
 * end of parsing. Each report is passed to a PhotoParseListener that is held weakly.
 */
package com.tormedor.cheftap.http;

import android.webkit.JavascriptInterface;

import com.tormedor.cheftap.logging.Log;

import java.lang.ref.WeakReference;

public class PhotoParseJS {

    private static final String LOG_TAG = PhotoParseJS.class.getName();
    /**
     * Held weakly so the bridge does not keep the listener alive. Calls that arrive after the
     * listener has been collected are dropped.
     */
    private final WeakReference<PhotoParseListener> m_listener;

    public PhotoParseJS(PhotoParseListener activity) {
        m_listener = new WeakReference<PhotoParseListener>(activity);
    }

    @JavascriptInterface
    public void addPhotoURL(String url) {
        PhotoParseListener listener = m_listener.get();
        if (listener != null) {
            listener.addPhotoURL(url);
        }
    }

    @JavascriptInterface
    public void logString(String str) {
        Log.i(LOG_TAG, str);
    }

    @JavascriptInterface
    public void finishedParsing() {
        PhotoParseListener listener = m_listener.get();
        if (listener != null) {
            listener.finishedParsing();
        }
    }
}
