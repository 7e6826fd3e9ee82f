package com.tormedor.cheftap.http;

/**
 * Called on the thread that created the Handler, and never called if fetching fails.
 */
public interface ResponseListener {

    /**
     * Called when html content has been downloaded and parsed.
     *
     * @param strContent the text content of the page
     */
    void onResponseReceived(String strContent);

}
