/*
 * Background worker that refreshes stored feed channels reporting they need an update, then
 * fetches small icons for those channels, or for all channels when the intent asks. Feed downloads
 * and icon downloads each run on their own two-thread pool while the intent thread blocks, polling
 * the shared m_active counter that each task raises in its constructor and lowers when its run
 * ends. Channel tasks parse the feed with SAX, respace item times and save the channel and its
 * items through FeedDBAdapter. Icon tasks pick an icon URL, download the image into the photo
 * cache, shrink it and save the channel again. A finished-sync broadcast goes out while, and
 * after, the channel tasks drain.
 */
package com.tormedor.cheftap.ui.feeds;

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
import java.nio.channels.ReadableByteChannel;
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
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * As an IntentService, onHandleIntent runs on a single worker thread and may block for as long as
 * its tasks take, while m_db, m_faviconChannels and m_active are shared between that thread and
 * the pool threads.
 */
@Deprecated
public class FeedService
        extends IntentService {
    private final static String LOG_TAG = "FeedService";
    /**
     * Two core threads with an unbounded queue, so at most two icon downloads run at once and the
     * rest wait their turn.
     */
    private final ScheduledThreadPoolExecutor m_faviconThreadPool = new ScheduledThreadPoolExecutor(2);
    /**
     * The same limit applies to feed downloads: with ten channels due, they are processed two at a
     * time.
     */
    private final ScheduledThreadPoolExecutor m_channelThreadPool = new ScheduledThreadPoolExecutor(2);
    /**
     * Counts tasks created but not yet finished. Constructors increment it on the intent thread
     * before execute, and ChannelDownloader and faviconDownload each lower it once per run, so
     * onHandleIntent can wait for zero. Example: three due channels give 3 right after the loop,
     * falling to 0 as each parse ends.
     */
    private final AtomicInteger m_active = new AtomicInteger(0);

    /**
     * Channels whose icons are fetched after feed sync; cleared and refilled on each intent and
     * only read once the channel tasks have been waited for.
     */
    private final ArrayList<RSSChannel> m_faviconChannels = new ArrayList<RSSChannel>();

    /**
     * Set on each intent and used by the channel tasks to read old items and save results.
     */
    private FeedDBAdapter m_db;
    private NetworkManager      m_networkManager = null;

    public FeedService() {
        super("FeedService");
    }

    @Override
    public void onCreate() {
        // Connectivity checks through this manager gate both each intent and each task's run.
        m_networkManager = new NetworkManager(this);
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // shutdown lets queued tasks finish but rejects any new ones.
        m_faviconThreadPool.shutdown();
        m_channelThreadPool.shutdown();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Offline means no work at all: no channels are read and no broadcast is sent.
        if (!m_networkManager.isConnected()) return;

        // Turns off HTTP keep-alive for the whole process, so HttpURLConnection does not reuse
        // connections between requests.
        System.setProperty("http.keepAlive", "false");

        boolean broadcastSync = false;
        // When true, channels that are not due still get their icons refreshed.
        boolean loadAllFavicons = intent.getBooleanExtra("com.cheftap.load_feedme_favicons", false);
        m_db = FeedDBAdapter.getInstance(this);

        ArrayList<RSSChannel> channels = m_db.getChannels();
        m_faviconChannels.clear();
        new CachedPhoto(this, "", "");

        // Each due channel gets a download task and a queued icon fetch; a lost connection stops
        // queuing further channels, and an exception from one channel is logged while the loop
        // moves on.
        for (RSSChannel channel : channels) {
            if (!m_networkManager.isConnected()) break;
            try {
                if (channel.needsUpdate()) {
                    broadcastSync = true;
                    m_channelThreadPool.execute(new ChannelDownloader(channel));
                    m_faviconChannels.add(channel);
                } else if (loadAllFavicons) {
                    m_faviconChannels.add(channel);
                }
            } catch (Throwable e) {
                Log.w(LOG_TAG, e);
            }
        }

        // Briefly wait, to give the channel-sync tasks a chance to start.
        try {
            Thread.sleep(5000);
        } catch (Throwable e) {
        }

        // Wait until ALL of our channel-sync tasks have finished.
        while (m_active.get() > 0) {
            // Polls every five seconds; when any channel was due, a finished broadcast goes out on
            // each pass, so listeners can refresh with partial results before the last channel is
            // done.
            Log.i(LOG_TAG, "m_active = " + m_active.get());
            try {
                Thread.sleep(5000);
            } catch (Throwable e) {
            }
            if (broadcastSync) {
                Intent newDataIntent = new Intent("com.tormedor.cheftap.feed_sync_finished");
                sendBroadcast(newDataIntent);
            }
        }

        // A final broadcast after all channel tasks have ended, sent only when at least one
        // channel was due.
        if (broadcastSync) {
            Intent newDataIntent = new Intent("com.tormedor.cheftap.feed_sync_finished");
            sendBroadcast(newDataIntent);
        }

        // Now that all of the feed items have synced, sync up all of the channel favicons.
        for (RSSChannel channel : m_faviconChannels) {
            if (!m_networkManager.isConnected()) break;
            // Icon tasks start only after the channel tasks have drained, so a channel task and an
            // icon task never save the same channel at the same time.
            m_faviconThreadPool.execute(new faviconDownload(channel));
        }

        // Briefly wait, to give the favicon tasks a chance to start.
        try {
            Thread.sleep(15000);
        } catch (Throwable e) {
        }

        // Blocks until every icon task has ended, so onHandleIntent does not return and the
        // IntentService does not stop while they run; no broadcast is sent for icons.
        while (m_active.get() > 0) {
            Log.i(LOG_TAG, "m_active = " + m_active.get());
            try {
                Thread.sleep(5000);
            } catch (Throwable e) {
            }
        }
    }

    private class ImageDownloader implements Runnable {
        private final static String LOG_TAG = "ImageDownloader";
        private final RSSItem m_item;

        public ImageDownloader(RSSItem item) {
            m_active.getAndIncrement();
            m_item = item;
        }

        @Override
        public void run() {
            if (!m_networkManager.isConnected()) return;
            try {
                CachedPhoto cachedPhoto = m_item.getCachedPhoto(FeedService.this);
                InputStream inputStream = cachedPhoto.getThumbInputStream(FeedService.this);
                if (inputStream == null) {
                    // Download the source photo, then thumbnail it, if there's no
                    // already-cached thumbnail image.
                    CachedPhoto.downloadPhoto(FeedService.this, cachedPhoto, cachedPhoto.getSource(FeedService.this), -1, -1);
                } else {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            } finally {
                m_active.getAndDecrement();
            }
        }
    }

    /**
     * Downloads one channel's feed, parses it with RSSHandler, records the sync time and stores
     * its items; any failure is logged rather than thrown.
     */
    private class ChannelDownloader implements Runnable {
        private final RSSChannel m_channel;

        public ChannelDownloader(RSSChannel channel) {
            m_active.getAndIncrement();
            m_channel = channel;
        }

        @Override
        public void run() {
            // This return comes before the try, so the count must be lowered here; the finally
            // below never runs on this path.
            if (!m_networkManager.isConnected()) {
                m_active.getAndDecrement();
                return;
            }

            // Parse the data.
            try {
                SAXParserFactory spf = SAXParserFactory.newInstance();
                SAXParser sp = spf.newSAXParser();

                XMLReader xmlReader = sp.getXMLReader();
                // Feeds are remote content, so external entities are not resolved.
                try {
                    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (SAXException e) {
                    // A parser lacking one of these features only logs the error, and parsing
                    // continues.
                    Log.w(LOG_TAG, e);
                }
                RSSHandler handler = new RSSHandler(m_channel);

                // The stream is closed on both the failure and success paths; on failure the
                // exception is rethrown to the outer catch, so nothing is saved for this channel.
                InputStream stream = m_channel.openStream();
                InputSource is = new InputSource(stream);
                xmlReader.setContentHandler(handler);
                try {
                    xmlReader.parse(is);
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "Problem downloading: " + m_channel.feedUrl);
                    if (stream != null) {
                        stream.close();
                    }
                    throw e;
                }

                if (stream != null) {
                    stream.close();
                }

                // The sync time and channel row are saved before the items, so a channel whose
                // item list is null or empty still counts as synced.
                m_channel.lastSync = new DBTime();
                m_db.saveChannel(m_channel);

                ArrayList<RSSItem> items = handler.getItems();
                if (items != null && items.size() > 0) {
                    if (items.size() > 1) {
                        long offset = 1200000; // offset = 60000ms * 20 minutes.
                        long time = items.get(0).pubDate.getMillis();
                        // This is a hack to order the items AS THEY CAME IN. Simply setting them all
                        // to the same time does NOT work, since sorting on 2 rows with the same
                        // value does NOT guarantee that they'll come back TOGETHER!
                        // So this just subtracts 20 minutes per item from the FIRST item's time.
                        for (int i = 1; i < items.size(); i++) {
                            RSSItem item = items.get(i);
                            // Example: if the first item is dated 12:00, the second becomes 11:40
                            // and the third 11:20, while the first keeps its own time.
                            time -= offset;
                            item.pubDate = new DBTime(time);
                        }
                    }

                    // NOTE: we DO want to retain the old pubDate for any item that
                    // we're re-downloading.
                    ArrayList<RSSItem> tempArray = m_db.getItems(m_channel.id);
                    // Items already stored for this channel keep their stored pubDate, matched by
                    // link, so a re-download does not move them; only new links keep the spaced
                    // times from above. Each new item scans the whole stored list.
                    for (RSSItem nextNew : items) {
                        for (RSSItem nextOld : tempArray) {
                            if (nextNew.link.equals(nextOld.link)) {
                                nextNew.pubDate = nextOld.pubDate;
                                break;
                            }
                        }
                    }
                    // Saves the whole list under the channel id, with the times set by the two
                    // passes above.
                    m_db.saveItems(m_channel.id, items);
                }
            } catch (Throwable e) {
                // Every failure, including the rethrown parse error, ends here and is logged, not
                // thrown, so the pool sees a normal return.
                Log.e(LOG_TAG, "Problem downloading: " + m_channel.feedUrl);
            } finally {
                m_active.getAndDecrement();
            }

        }
    }

    /**
     * Chooses an icon URL for one channel, downloads it into the photo cache under the channel's
     * imageName, shrinks it toward 48x48 and saves the channel. Unlike ChannelDownloader, it
     * rethrows anything that escapes its own handling.
     */
    private class faviconDownload implements Runnable {
        private final static String LOG_TAG = "faviconDownload";
        private final RSSChannel m_channel;

        public faviconDownload(RSSChannel channel) {
            m_active.getAndIncrement();
            m_channel = channel;
        }

        @Override
        public void run() {
            try {
                // This early return lowers the count itself, because the finally that also lowers
                // it belongs to the inner try, which begins after this check.
                if (!m_networkManager.isConnected()) {
                    m_active.getAndDecrement();
                    return;
                }

                try {
                    // Derive a site link from the feed url if the channel has none.
                    if (m_channel.link == null || m_channel.link.length() == 0) {
                        // Keeps only the scheme and authority of the feed URL, dropping its path
                        // and query.
                        Uri uri = Uri.parse(m_channel.feedUrl);
                        m_channel.link = uri.getScheme() + "://" + uri.getAuthority();
                    }

                    // Check to see if there's a favicon image...
                    Uri uri = Uri.parse(m_channel.link);
                    // The icon URL is set here to Google's favicon service for the link's
                    // authority, so imageUrl is non-empty from this point on.
                    m_channel.imageUrl = "http://www.google.com/s2/favicons?domain="
                            + uri.getAuthority();

                    //*** Disabling this section for now, but am leaving it here for
                    // possible future use. We probably don't really need the actual
                    // <link rel >...</link> icons, since we just want very small icons
                    // anyhow.
                    if ((m_channel.imageUrl == null ||
                            m_channel.imageUrl.length() == 0) &&
                            (m_channel.link != null && m_channel.link.length() > 0)) {
                        try {
                            URL url = new URL(m_channel.link);
                            // Read all the text returned by the server
                            HttpURLConnection urlConnection = null;
                            urlConnection = (HttpURLConnection) url.openConnection();
                            BufferedReader in = null;
                            try {
                                in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                                boolean foundIconURL = false;
                                String line;
                                while ((line = in.readLine()) != null) {
                                    // Assume the site is written in such a way that the icons will be found within
                                    // the header tags.
                                    if (line.contains("<link") && line.contains("rel=") && line.contains("icon")) {
                                        int end = 0;
                                        int start = line.indexOf("<link", end);
                                        end = line.indexOf(">", start);
                                        while (start != -1) {
                                            String subLine = line.substring(start, end + 1);
                                            if (subLine.contains("rel=") && subLine.contains("icon") && subLine.contains("href")) {
                                                int hrefStart = subLine.indexOf("href=\"");
                                                if (hrefStart != -1) {
                                                    hrefStart += "href=\"".length();
                                                    int hrefEnd = subLine.indexOf('"', hrefStart);
                                                    if (hrefEnd != -1) {
                                                        m_channel.imageUrl = subLine.substring(hrefStart, hrefEnd);
                                                        Uri iconUri = Uri.parse(m_channel.imageUrl);
                                                        if (iconUri.isRelative()) {
                                                            // A relative url needs the website's scheme and
                                                            // authority prepended, since the download later
                                                            // needs an absolute url.
                                                            uri = Uri.parse(m_channel.link);
                                                            m_channel.imageUrl = uri.getScheme() + "://" + uri.getAuthority() + m_channel.imageUrl;
                                                        }
                                                        foundIconURL = true;
                                                        break;
                                                    }
                                                }
                                            }
                                            start = line.indexOf("<link", end);
                                            end = line.indexOf(">", start);
                                        }
                                        if (foundIconURL) {
                                            break;
                                        }
                                    }
                                    // We're only checking the html head area, so we give up pretty early!
                                    if (line.contains("</head>") || line.contains("<body")) {
                                        break;
                                    }
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                if (in != null) {
                                    try {
                                        in.close();
                                        urlConnection.disconnect();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    if (m_channel.imageUrl == null || m_channel.imageUrl.length() == 0) {
                        // Try looking for a standard favicon file on the webSite...
                        Uri uri2 = Uri.parse(m_channel.link);
                        m_channel.imageUrl = uri2.getScheme() + "://" + uri2.getAuthority() + "/favicon.ico";
                    }

                    // Only download if there is an icon url.
                    if (m_channel.imageUrl != null && m_channel.imageUrl.length() > 0) {
                        try {
                            // An imageUrl that is not a valid URL throws MalformedURLException,
                            // which is logged as a warning below and skips the download.
                            URL imageUrl = new URL(m_channel.imageUrl);

                            // create the new connection
                            final AndroidHttpClient client = AndroidHttpClient.newInstance("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");
                            File tempFile = null;

                            try {
                                HttpGet getRequest = new HttpGet(imageUrl.toURI());

                                HttpResponse response = client.execute(getRequest);

                                final HttpEntity entity = response.getEntity();
                                // BufferedHttpEntity holds the body in memory unless the entity is
                                // already repeatable with a known length, so the length used for
                                // the copy is known up front.
                                final BufferedHttpEntity bufferedEntity = new BufferedHttpEntity(entity);

                                // Retrieve photo as stream data...
                                InputStream is = bufferedEntity.getContent();
                                final long totalSize = bufferedEntity.getContentLength();

                                tempFile = File.createTempFile("cheftap", null);
                                final FileOutputStream fos = new FileOutputStream(tempFile);
                                final FileChannel out = fos.getChannel();
                                final ReadableByteChannel in = Channels.newChannel(is);

                                try {
                                    // Copies up to totalSize bytes from the response into the temp
                                    // file, starting at position 0; a zero length writes nothing.
                                    out.transferFrom(in, 0, totalSize);
                                } finally {
                                    out.close();
                                    fos.close();
                                }

                                // Releases the response content once the copy is done.
                                entity.consumeContent();

                                // The favicon download was successful! Now to start doing some work...
                                String cachedFile = CachedPhoto.CACHE_DIRECTORY + m_channel.imageName;
                                Photo.copyFile(tempFile.getAbsolutePath(), cachedFile);
                                // Rotation is read from the full-size copy before any downsampling
                                // replaces it.
                                final int photoRotation = Photo.getRotation(cachedFile);

                                final int width = 48;
                                final int height = 48;
                                // Downsampling runs only when the returned factor exceeds 1;
                                // otherwise the copied file is kept as downloaded.
                                final double sampleSize = Photo.sampleSizeNeeded(width, height, cachedFile);
                                if (sampleSize > 1) {
                                    Bitmap bitmap = Photo.downsamplePhoto(sampleSize, cachedFile);
                                    if (bitmap != null) {
                                        // Overwrites the cached copy under the same name, and the
                                        // bitmap is recycled to free its pixels at once.
                                        Photo.savePhotoToFile(bitmap, CachedPhoto.CACHE_DIRECTORY, m_channel.imageName);
                                        bitmap.recycle();
                                    } else {
                                        Log.w(LOG_TAG, "Unable to downsample blog icon.");
                                    }
                                }

                                // A failed delete is only logged; the finally tries again.
                                if (!tempFile.delete()) {
                                    Log.w(LOG_TAG, "Unable to delete temp icon file.");
                                }

                                // Apply the photo's stored rotation.
                                Photo.correctRotation(cachedFile, photoRotation, 100);
                            } catch (URISyntaxException | IOException ex) {
                                // Do nothing, just fail...
                            } catch (OutOfMemoryError e) {
                                // Do nothing, just fail...
                                System.gc();
                            } finally {
                                // Runs on every path, deleting the temp file when an exception
                                // skipped the delete above.
                                if (tempFile != null) {
                                    tempFile.delete();
                                }
                                if (client != null) {
                                    client.close();
                                }
                            }
                        } catch (MalformedURLException e) {
                            Log.w(LOG_TAG, "Unable to download photo at " + m_channel.imageUrl + " - " + e.getMessage());
                        } catch (Throwable t) {
                            Log.e(LOG_TAG, "Unable to download photo at " + m_channel.imageUrl, t);
                        }
                    }


                    // Saves the link and imageUrl set above, whether or not the icon download
                    // succeeded.
                    FeedDBAdapter.getInstance(FeedService.this).saveChannel(m_channel);
                } finally {
                    m_active.getAndDecrement();
                }
            } catch (Throwable t) {
                // Any throwable, including one from saving the channel, is rethrown unchanged
                // after the count has been lowered.
                throw sneakyThrow(t);
            }
        }

        // Rethrows any throwable without wrapping it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // The cast to T is erased at runtime, so any throwable, checked or not, leaves here
            // unchanged; the method never returns, and its RuntimeException return type only lets
            // the caller write throw.
            throw (T) thrown;
        }
    }
}
