package com.tormedor.cheftap.ui.feeds;

import android.database.Cursor;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.utils.DBTime;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

/**
 * Represents a RSS channel (feed) in the database
 *
 */
@Deprecated
public class RSSChannel {
    private static final String LOG_TAG = RSSChannel.class.getSimpleName();
    private static HashMap<String, Integer> m_sColumns = null;

    public String	id 				    	= null;
    public String   feedUrl                 = null;
    public String   title                   = "";
    public String   link					= "";
    public String   description             = "";
    public String   content                 = "";
    public DBTime  	pubDate					= new DBTime((long)1);
    public DBTime  	lastBuildDate			= new DBTime((long)1);
    public DBTime  	lastSync				= new DBTime((long)1);
    public int		ttl						= 60;
    public String   imageUrl                = null;
    public String   imageName               = null;

    /**
     * Constructor for a new channel with a fresh id and image name
     */
    public RSSChannel() {
        this.id = UUID.randomUUID().toString();
        this.imageName = UUID.randomUUID().toString() + ".png";
    }

    /**
     * Constructor
     *
     * Create an RSS structure for a current record in the DB
     *
     * @param channelCursor
     */
    public RSSChannel(Cursor channelCursor) {
        initColumns(channelCursor);

        id = channelCursor.getString(m_sColumns.get("id"));
        feedUrl = channelCursor.getString(m_sColumns.get("feed_url"));

        title = channelCursor.getString(m_sColumns.get("title"));
        link = channelCursor.getString(m_sColumns.get("link"));
        description = channelCursor.getString(m_sColumns.get("description"));

        String temp = channelCursor.getString(m_sColumns.get("pub_date"));
        if (temp != null) {
            pubDate = new DBTime(temp);
        }

        temp = channelCursor.getString(m_sColumns.get("last_build_date"));
        if (temp != null) {
            lastBuildDate = new DBTime(temp);
        }

        temp = channelCursor.getString(m_sColumns.get("last_sync"));
        if (temp != null) {
            lastSync = new DBTime(temp);
        }

        try {
            ttl = channelCursor.getInt(m_sColumns.get("ttl"));
        }
        catch (Throwable t) {
            //Do nothing - leave the default TTL
        }

        imageUrl = channelCursor.getString(m_sColumns.get("image_url"));
        imageName = channelCursor.getString(m_sColumns.get("image_name"));
    }

    /*****************************************************************************************
     * Pulls the column indexes for the top level DB document
     * @param channelCursor		The cursor which defines the column indexes
     */
    private void initColumns(Cursor channelCursor) {
        if (null != m_sColumns) {
            return;
        }

        m_sColumns = new HashMap<>();
        m_sColumns.put("id", channelCursor.getColumnIndex("id"));
        m_sColumns.put("feed_url", channelCursor.getColumnIndex("feed_url"));
        m_sColumns.put("title", channelCursor.getColumnIndex("title"));
        m_sColumns.put("link", channelCursor.getColumnIndex("link"));
        m_sColumns.put("description", channelCursor.getColumnIndex("description"));
        m_sColumns.put("pub_date", channelCursor.getColumnIndex("pub_date"));
        m_sColumns.put("last_build_date", channelCursor.getColumnIndex("last_build_date"));
        m_sColumns.put("last_sync", channelCursor.getColumnIndex("last_sync"));
        m_sColumns.put("ttl", channelCursor.getColumnIndex("ttl"));
        m_sColumns.put("image_url", channelCursor.getColumnIndex("image_url"));
        m_sColumns.put("image_name", channelCursor.getColumnIndex("image_name"));
    }

    /**
     * Open a stream to the location specified by feedUrl
     *
     * @return An open stream, or null on failure
     */
    public InputStream openStream() {
        try {
            URL url = new URL(feedUrl);
            InputStream inStream = url.openStream();

            return inStream;
        }
        catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Malformed feed URL!", e);
        }
        catch (IOException e) {
            Log.e(LOG_TAG, "Feed URL I/O exception!", e);
        }

        return null;
    }

    /**
     * Checks the last sync, compared to the TTL
     *
     * @return True if it's time to update the channel
     */
    public boolean needsUpdate() {
        DBTime now = new DBTime();
        long elapsedMinutes = (long) lastSync.getSpanMinutes(now);

        if (elapsedMinutes < ttl) {
            return false;
        }

        return true;
    }

}
