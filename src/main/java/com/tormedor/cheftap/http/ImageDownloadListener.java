package com.tormedor.cheftap.http;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

/**
 * Both methods are called from onPostExecute on the UI thread, doneDownloading first. The item
 * passed to useImage is null when the download failed.
 */
public interface ImageDownloadListener {

    /**
     * Tells the callback whether to use the downloaded item. You can either do
     * nothing and return false, or do your own processing on the item and
     * return true.
     * @param strUrl the url where the item was downloaded from
     * @param item a drawable representing the item downloaded from strUrl
     * @param widget the view the item was downloaded for
     */
    boolean useImage(String strUrl, BitmapDrawable item, ImageView widget);

    /**
     * Callback Method used to signify that the download is complete.
     */
    void doneDownloading();
}
