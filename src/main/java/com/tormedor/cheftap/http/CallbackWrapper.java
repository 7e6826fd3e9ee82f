/*
 * Carries one page-text response to a ResponseListener: setResponse stores the text, and run, once
 * posted to a Handler, passes it to onResponseReceived.
 */
package com.tormedor.cheftap.http;

public class CallbackWrapper implements Runnable {

    private final ResponseListener callbackActivity;
    private String m_strContent;


    public CallbackWrapper(ResponseListener callbackActivity) {
        this.callbackActivity = callbackActivity;
    }

    public void run() {
        callbackActivity.onResponseReceived(m_strContent);
    }

    public void setResponse(String strResponse) {
        m_strContent = strResponse;
    }
}
