/*
 * Fetches the text of a web page on a worker thread and hands it back through a Handler. run has
 * an htmlparser StringBean read the URL, leaving link URLs out and replacing non-breaking spaces,
 * then stores the text in the CallbackWrapper and posts it. On any exception nothing is posted, so
 * the listener is not called.
 */
package com.tormedor.cheftap.http;

import android.content.Context;
import android.os.Handler;

import org.htmlparser.beans.StringBean;

public class AsynchronousSender extends Thread {

    // Strings
    private final String m_strURL;

    // Objects
    private final CallbackWrapper wrapper;
    private final Handler handler;



    protected AsynchronousSender(String strURL, Handler handler, CallbackWrapper wrapper, Context context) {
        m_strURL = strURL;
        this.handler = handler;
        this.wrapper = wrapper;
    }

    public void run() {
        StringBean bean;
        try {
            bean = new StringBean();
            bean.setLinks(false);
            bean.setReplaceNonBreakingSpaces(true);
            bean.setCollapse(false);

            bean.setURL(m_strURL);
            String s = bean.getStrings();
            bean = null;
            System.gc();
            System.out.append(s);
            wrapper.setResponse(s);
            // Posting runs the listener on the Handler's thread instead of this worker thread.
            handler.post(wrapper);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
