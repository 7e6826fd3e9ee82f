/*
 * Starts a page-text fetch on its own thread and returns at once.
 */
package com.tormedor.cheftap.http;

import android.content.Context;
import android.os.Handler;

public class HtmlParserClient {

    public static void sendRequest(String targetURL, ResponseListener callbackActivity, Context context) {
        // new Handler() binds to the calling thread's Looper, so the response is delivered on that
        // thread.
        AsynchronousSender sender = new AsynchronousSender(targetURL, new Handler(), new CallbackWrapper(
                callbackActivity), context);
        sender.start();

    }

}
