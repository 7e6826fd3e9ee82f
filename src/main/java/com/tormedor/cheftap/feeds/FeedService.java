/*
 * Refreshes the stored feed channels in the background and then fetches a small icon for each one.
 * onHandleIntent runs on the IntentService worker thread. It reads the channels from FeedDBAdapter
 * and queues a ChannelDownloader for each channel whose needsUpdate is true. It then waits until
 * the shared m_active counter drops to zero and broadcasts that the sync has finished. Next it
 * queues a faviconDownload for every updated channel, or for every channel when the intent asks
 * for favicons, and waits again. Each task increments m_active in its constructor and decrements
 * it when it ends, and both waits poll that counter.
 */
package com.tormedor.cheftap.feeds;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.AndroidHttpClient;

import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.db.FeedDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.CachedPhoto;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.utils.DBTime;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class FeedService extends IntentService
{
  private final static String LOG_TAG = "FeedService";
  
  /**
   * Two pools of two threads each, so at most two feeds parse and two icons download at the same
   * time.
   */
  private ScheduledThreadPoolExecutor m_faviconThreadPool = new ScheduledThreadPoolExecutor(2);
  private ScheduledThreadPoolExecutor m_channelThreadPool = new ScheduledThreadPoolExecutor(2);
  /**
   * Counts tasks that have been created but have not finished. The worker thread and the pool
   * threads both write it, so it is atomic.
   */
  private AtomicInteger m_active = new AtomicInteger(0);
  /**
   * Channels queued for an icon download in the current run. It is cleared at the start of each
   * intent.
   */
  private ArrayList<RSSChannel> m_faviconChannels = new ArrayList<>();
  private NetworkManager m_networkManager = null;
  /**
   * Set in onHandleIntent before any task is queued, and read by ChannelDownloader tasks on pool
   * threads.
   */
  private FeedDBAdapter m_db;
  
  public FeedService()
  {
    super("FeedService");
  }
  
  @Override
  public void onCreate()
  {
    // Every task checks this manager before it touches the network.
    m_networkManager = new NetworkManager(this);
    
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // shutdown lets tasks already queued finish but accepts no new ones. IntentService calls
    // onDestroy after the last queued intent has been handled.
    m_faviconThreadPool.shutdown();
    m_channelThreadPool.shutdown();
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    // With no connection the intent is dropped: nothing is queued and no broadcast is sent.
    if (m_networkManager.isConnected())
    {
      // Turns off HTTP connection reuse for the whole process, including the connections the tasks
      // open.
      System.setProperty("http.keepAlive", "false");
      
      // When this is true, channels that do not need a feed update still get their icon refreshed.
      boolean loadFavicons = intent.getBooleanExtra("com.cheftap.load_feedme_favicons", false);
      boolean channelsUpdated = false;
      m_faviconChannels.clear();
      
      m_db = FeedDBAdapter.getInstance(this);
      ArrayList<RSSChannel> channels = m_db.getChannels();
      new CachedPhoto(this, "", "");
      
      for (RSSChannel channel : channels)
      {
        // Connectivity is checked again for each channel. Losing it stops queueing the remaining
        // channels, but tasks already queued still run.
        if (!m_networkManager.isConnected())
          break;
        try
        {
          if (channel.needsUpdate())
          {
            channelsUpdated = true;
            // The task increments m_active in its constructor on this thread, before execute. The
            // wait loop below therefore cannot miss a task that has not started yet.
            m_channelThreadPool.execute(new ChannelDownloader(channel));
            m_faviconChannels.add(channel);
          }
          else if (loadFavicons)
          {
            m_faviconChannels.add(channel);
          }
        }
        catch (Throwable tr) { Log.w(LOG_TAG, tr); }
      }
      // The first poll comes after 5 s and later polls every 5 s. For example, with three tasks
      // still running it logs "m_active = 3" and sleeps again.
      try { Thread.sleep(5000); } catch (Throwable tr2) { /* ignore */ }
      while (m_active.get() > 0)
      {
        Log.i(LOG_TAG, "m_active = " + m_active.get());
        try { Thread.sleep(5000); } catch (Throwable tr2) { /* ignore */ }
        
        // While updated channels are still downloading, a broadcast goes out on every poll, so
        // listeners can refresh from partly synced data.
        if (channelsUpdated)
        {
          Intent sendIntent = new Intent("com.tormedor.cheftap.feed_sync_finished");
          sendBroadcast(sendIntent);
        }
      }
      // Sent once more after every channel task has finished, so the last broadcast follows the
      // complete sync.
      if (channelsUpdated)
      {
        Intent sendIntent = new Intent("com.tormedor.cheftap.feed_sync_finished");
        sendBroadcast(sendIntent);
      }

      for (RSSChannel channel : m_faviconChannels)
      {
        if (!m_networkManager.isConnected())
          break;
        // Icon tasks start only after the channel wait above. The channel object each one saves
        // then already carries the fields that ChannelDownloader set on it.
        m_faviconThreadPool.execute(new faviconDownload(channel));
      }

      // A longer first pause of 15 s is followed by 5 s polls. The method returns only when every
      // icon task has finished, and that keeps the service from being destroyed while its pools
      // are still working.
      try { Thread.sleep(15000); } catch (Throwable tr2) { /* ignore */ }
      while (m_active.get() > 0)
      {
        Log.i(LOG_TAG, "m_active = " + m_active.get());
        try { Thread.sleep(5000); } catch (Throwable tr2) { /* ignore */ }
      }
    }
  }
  
  /**
   * Makes sure an item's photo is in the cache. It downloads the source photo only when no
   * thumbnail stream can be opened, and it counts itself in m_active from the moment it is
   * constructed.
   */
  private class ImageDownloader implements Runnable
  {
    private final static String LOG_TAG = "ImageDownloader";
    
    private RSSItem m_item;

    public ImageDownloader(RSSItem item)
    {
      m_active.getAndIncrement();
      m_item = item;
    }

    public void run()
    {
      if (m_networkManager.isConnected())
      {
        try
        {
          CachedPhoto photo = m_item.getCachedPhoto(FeedService.this);
          InputStream is = photo.getThumbInputStream();
          // A null thumbnail stream is taken to mean that the photo is not cached yet.
          if (is == null)
          {
            CachedPhoto.downloadPhoto(FeedService.this, photo, photo.getSource(FeedService.this), -1, -1);
          }
          else
          {
            // The stream was opened only to test whether the photo exists, so it is closed at
            // once.
            try { is.close(); } catch (IOException ioe) { /* ignore */ }
          }
        }
        finally
        {
          m_active.getAndDecrement();
        }
      }
    }
  }
  
  /**
   * Fetches a channel's icon into the photo cache under the channel's imageName, shrinks it toward
   * 48x48, and saves the channel to the database.
   */
  private class faviconDownload implements Runnable
  {
    private static final String LOG_TAG = "faviconDownload";
    private RSSChannel m_channel;

    public faviconDownload(RSSChannel channel)
    {
      m_active.getAndIncrement();
      m_channel = channel;
    }

    public void run()
    {
      boolean connected = m_networkManager.isConnected();
      // When offline, the counter is released here, because the finally below runs only on the
      // connected path.
      if (!connected)
        m_active.getAndDecrement();
      if (connected)
      {
        try
        {
          if (m_channel.link == null || (m_channel.link).length() == 0)
          {
            Uri uri = Uri.parse(m_channel.feedUrl);
            m_channel.link = uri.getScheme() + "://" + uri.getAuthority();
          }
          Uri channelUri = Uri.parse(m_channel.link);
          m_channel.imageUrl = "http://www.google.com/s2/favicons?domain=" + channelUri.getAuthority();
          
          if (m_channel.imageUrl == null || m_channel.imageUrl.length() == 0)
          {
            if (m_channel.link != null && m_channel.link.length() > 0)
            {
              try
              {
                HttpURLConnection con = (HttpURLConnection) new URL(m_channel.link).openConnection();
                BufferedReader httpReader = null;
                try
                {
                  httpReader = new BufferedReader(new InputStreamReader(con.getInputStream()));
                  boolean found = false;
                  String line = httpReader.readLine();
                  while (line != null)
                  {
                    if (line.contains("<link") && line.contains("rel=") && line.contains("icon"))
                    {
                      int i1 = line.indexOf("<link", 0);
                      int i2 = line.indexOf(">", i1);
                      while (i1 != -1)
                      {
                        String link = line.substring(i1, i2+1);
                        if (link.contains("rel=") && link.contains("icon") && link.contains("href"))
                        {
                          // <link rel="shortcut icon" href="images/favicon.png" />
                          int offset = link.indexOf("href=\"");
                          if (offset != -1)
                          {
                            offset += 6;
                            int end = link.indexOf('"', offset);
                            if (end != -1)
                            {
                              m_channel.imageUrl = link.substring(offset, end);
                              Uri test = Uri.parse(m_channel.imageUrl);
                              if (test.isRelative())
                              {
                                Uri curUri = Uri.parse(m_channel.link);
                                m_channel.imageUrl = curUri.getScheme() + "://" + curUri.getAuthority() + m_channel.imageUrl;
                              }
                              found = true;
                              break;
                            }
                          }
                        }
                        i1 = line.indexOf("<link", i2);
                        i2 = line.indexOf(">", i1);
                      }
                      if (found)
                        break;
                    }
                    if (line.contains("</head>") || line.contains("<body"))
                      break;
                    
                    line = httpReader.readLine();
                  }
                }
                catch (IOException ioe) { ioe.printStackTrace(); }
                finally
                {
                  if (httpReader != null)
                  {
                    try { httpReader.close(); con.disconnect(); } catch (IOException ioe) { ioe.printStackTrace(); }
                  }
                }
              }
              catch (Exception e) { e.printStackTrace(); }
            }
          }
          
          if (m_channel.imageUrl == null || m_channel.imageUrl.length() == 0)
          {
            Uri uri = Uri.parse(m_channel.link);
            m_channel.imageUrl = uri.getScheme() + "://" + uri.getAuthority() + "/favicon.ico";
          }
          
          if (m_channel.imageUrl != null && m_channel.imageUrl.length() > 0)
          {
            try
            {
              URL fileUrl = new URL(m_channel.imageUrl);
              // A desktop browser user agent string is sent with the request. The client is closed
              // in the finally below.
              AndroidHttpClient httpclient = AndroidHttpClient.newInstance("Mozilla/5.0 (Linux) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.90 Safari/537.36");
              HttpEntity httpentity = null;
              File temp = null;
              try
              {
                HttpGet httpRequest = new HttpGet(fileUrl.toURI());
                HttpResponse response = httpclient.execute(httpRequest);
                httpentity = response.getEntity();
                // BufferedHttpEntity holds a non-repeatable body in memory, so getContentLength
                // reports its real size. transferFrom then copies that many bytes into the temp
                // file.
                BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(httpentity);
                InputStream is = bufHttpEntity.getContent();
                long nContentLength = bufHttpEntity.getContentLength();
                {
                  temp = File.createTempFile("cheftap", null);
                  FileOutputStream fos = new FileOutputStream(temp);
                  FileChannel destChannel = fos.getChannel();
                  
                  try
                  {
                    destChannel.transferFrom(Channels.newChannel(is), 0, nContentLength);
                  }
                  finally
                  {
                    destChannel.close();
                    fos.close();
                  }
                  // Releases the response content once the copy to the temp file is done.
                  httpentity.consumeContent();
                  
                  // The icon is first copied whole to its cache path. Its rotation is read from
                  // that copy before any downsampling can rewrite the file.
                  String path = CachedPhoto.CACHE_DIRECTORY + m_channel.imageName;
                  Photo.copyFile(temp.getAbsolutePath(), path);
                  int rotation = Photo.getRotation(path);
                  double sampleSize = Photo.sampleSizeNeeded(48, 48, path);
                  // A sample size above 1 means the icon is larger than the 48x48 target, so a
                  // downsampled bitmap overwrites the cached file.
                  if (sampleSize > 1)
                  {
                    Bitmap shrunkIcon = Photo.downsamplePhoto(sampleSize, path);
                    if (shrunkIcon != null)
                    {
                      Photo.savePhotoToFile(shrunkIcon, CachedPhoto.CACHE_DIRECTORY, m_channel.imageName);
                      shrunkIcon.recycle();
                    }
                    else
                      Log.w(LOG_TAG, "Unable to downsample blog icon.");
                  }
                  if (!temp.delete())
                  {
                    Log.w(LOG_TAG, "Unable to delete temp icon file.");
                  }
                  // Applies the rotation read earlier to the final cached file.
                  Photo.correctRotation(path, rotation, 100);
                }
              }
              catch (URISyntaxException use) { /* ignore */ }
              catch (IOException ioe) { /* ignore */ }
              catch (OutOfMemoryError oome)
              {
                // An out-of-memory error while decoding is absorbed after a GC request, so the
                // task still reaches saveChannel.
                System.gc();
              }
              finally
              {
                // Deletes the temp file again in case an exception skipped the delete above.
                if (temp != null)
                  temp.delete();
                if (httpclient != null)
                  { httpclient.close(); }
              }
            }
            catch (MalformedURLException mue)
            {
              Log.w(LOG_TAG, "Unable to download photo at " + m_channel.imageUrl + " - " + mue.getMessage());
            }
            catch (Throwable tr1)
            {
              Log.e(LOG_TAG, "Unable to download photo at " + m_channel.imageUrl, tr1);
            }
          }
          
          // The channel is saved even when the icon download failed, which keeps the link and
          // imageUrl set above.
          FeedDBAdapter.getInstance(FeedService.this).saveChannel(m_channel);
        }
        finally
        {
          m_active.getAndDecrement();
        }
      }
    }
  }
  
  /**
   * Parses one channel's feed with SAX through RSSHandler, records the sync time, and stores the
   * items with normalized publication times.
   */
  private class ChannelDownloader implements Runnable
  {
    private RSSChannel m_channel;

    public ChannelDownloader(RSSChannel channel)
    {
      m_active.getAndIncrement();
      m_channel = channel;
    }

    public void run()
    {
      boolean connected = m_networkManager.isConnected();
      if (!connected)
        m_active.getAndDecrement();
      if (connected)
      {
        try
        {
          SAXParserFactory spf = SAXParserFactory.newInstance();
          SAXParser sp = spf.newSAXParser();
          XMLReader xr = sp.getXMLReader();
          // Feeds never need external entities; keep the parser from resolving them.
          try
          {
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          }
          catch (Exception e) { /* feature not supported by this parser */ }
          RSSHandler handler = new RSSHandler(m_channel);
          // The channel opens its own stream, and the finally below closes it whether or not
          // parsing succeeds.
          InputStream is = m_channel.openStream();
          InputSource is2 = new InputSource(is);
          xr.setContentHandler(handler);
          try
          {
            xr.parse(is2);
          }
          catch (Throwable tr)
          {
            Log.w(LOG_TAG, "Problem downloading: " + m_channel.feedUrl);
            // Rethrown so the outer catch skips the code below. After a failed parse, lastSync
            // stays unchanged and no items are saved.
            throw tr;
          }
          finally
          {
            if (is != null)
              is.close();
          }
          
          // lastSync is stamped and the channel is saved before any items are stored.
          m_channel.lastSync = new DBTime();
          m_db.saveChannel(m_channel);
          
          ArrayList<RSSItem> items = handler.getItems();
          if (items != null && items.size() > 0)
          {
            // The first item keeps its parsed time, and each later item is set 20 minutes earlier
            // than the one before it, ignoring the feed's own dates. With a first time of T ms,
            // the second item gets T − 1,200,000 and the third T − 2,400,000, so time order
            // follows feed order.
            if (items.size() > 1)
            {
              DBTime firstPub = items.get(0).pubDate;
              
              long decrementTime = firstPub.getMillis();
              long twentyMinutesOfMilliseconds = 20 * 60 * 1000;
              for (int i = 1; i < items.size(); i++)
              {
                RSSItem item = items.get(i);
                decrementTime -= twentyMinutesOfMilliseconds;
                item.pubDate = new DBTime(decrementTime);
              }
            }
            
            // An item whose link matches an item already stored for this channel takes the stored
            // pubDate instead. A known item therefore keeps its place across syncs, while new
            // items take the 20-minute steps.
            ArrayList<RSSItem> existingItems = m_db.getItems(m_channel.id);
            for (RSSItem newItem : items)
            {
              for (RSSItem oldItem : existingItems)
              {
                if (newItem.link.equals(oldItem.link))
                { 
                  // Keep the old time order preferences.
                  newItem.pubDate = oldItem.pubDate;
                  break;
                }
              }
            }
            
            // saveItems gets the full parsed list with the adjusted times.
            m_db.saveItems(m_channel.id, items);
          }
        }
        catch (Throwable e)
        {
          // Any failure in parsing or saving is logged here, and the counter is still released in
          // the finally.
          Log.e(LOG_TAG, "Problem downloading: " + m_channel.feedUrl);
        }
        finally
        {
          m_active.getAndDecrement();
        }
      }
    }
  }
}
