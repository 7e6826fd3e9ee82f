package com.tormedor.cheftap.feeds;

/**
 * Implemented by FeedViewActivity, which forwards loadURL to its view fragment.
 */
public interface FeedUrlLoader
{
  /**
   * Load this URL into the Web view.
   * Call this if you want to impose on the view
   * which URL to load.
   */
  public void loadURL(String url);
  
  /**
   * If this is the URL to load first, then save it.
   * Otherwise, forget it.
   */
  public void firstUrl(String url);
}
