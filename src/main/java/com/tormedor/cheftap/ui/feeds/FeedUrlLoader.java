/*
 * Two URL callbacks; FeedViewActivity loads pages through loadURL and ignores firstUrl.
 */
package com.tormedor.cheftap.ui.feeds;

@Deprecated
public interface FeedUrlLoader {
    void loadURL(String url);
    void firstUrl(String url);
}
