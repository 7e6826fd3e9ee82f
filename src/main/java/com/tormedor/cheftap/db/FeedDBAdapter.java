package com.tormedor.cheftap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.feeds.RSSChannel;
import com.tormedor.cheftap.ui.feeds.RSSItem;

import java.util.ArrayList;

/**
 * Process-wide singleton over feed.db. Every public method holds the static dbLock, so all DB work
 * through this class is serialized. The lock is reentrant, so methods can call one another.
 */
public class FeedDBAdapter
{
    /**
     * Raising this makes SQLiteOpenHelper call FeedDBOpenHelper.onUpgrade. That drops both tables
     * and recreates them, so all stored channels and articles are lost.
     */
    private static final int DB_VERSION = 41;        // database version - increment to get new one
    private static final String DB_NAME = "feed.db"; // on-disk file name of the database

    private static FeedDBAdapter m_instance = null;
    /** Object whose lock is used to synchronize access to the DB. */
    private final static Object[] dbLock = {};

    private FeedDBOpenHelper m_dbHelper = null;
    private SQLiteDatabase m_db;
    private Context m_context = null;

    private static final String LOG_TAG = "FeedDBAdapter";

    private void init(final Context context) {
        m_context = context;
        m_dbHelper = new FeedDBOpenHelper(m_context, DB_NAME, null, DB_VERSION);
    }

    private FeedDBAdapter(final Context context) {
        init(context);
    }

    /**
     * Stores the application context rather than the caller's, so instances are compared and kept
     * per application. If the application context differs from the stored one, the old handle is
     * closed and a new helper is built. open() runs on every call, even when the instance is
     * reused.
     */
    public static FeedDBAdapter getInstance(final Context context) {
        synchronized (dbLock) {
            final Context lContext = context.getApplicationContext();
            if (m_instance == null) {
                m_instance = new FeedDBAdapter(lContext);
            } else if (m_instance.m_context != lContext) {
                m_instance.close();
                m_instance.init(lContext);
            }

            m_instance.open();

            if (m_instance == null) {
                return FeedDBAdapter.getInstance(context);
            }
            return m_instance;
        }
    }

    /**
     * On any failure this sleeps 60 ms and tries once more; if that also fails, its exception is
     * thrown to the caller. The caller blocks meanwhile, holding dbLock, so every other DB call
     * through this class waits too. An interrupt during the sleep is logged and the retry still
     * happens.
     */
    public void open() throws SQLiteException {
        synchronized(dbLock) {
            try {
                m_db = m_dbHelper.getWritableDatabase();
            } catch ( Throwable e ) {
                Log.w(LOG_TAG, "Unable to get a writable copy of the feed DB, waiting before retry... " + e.getMessage());
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e2) {
                    Log.e(LOG_TAG, "", e2);
                }
                m_db = m_dbHelper.getWritableDatabase();
            }
        }
    }

    /**
     * Closes the current handle but leaves m_db set. Callers must reopen before the next query, as
     * getInstance does.
     */
    private void close() {
        synchronized(dbLock) {
            if ( m_db != null ) {
                m_db.close();
            }
        }
    }

    /**
     * Returns all the RSS channels in the database.
     */
    public ArrayList<RSSChannel> getChannels()  {
        synchronized(dbLock) {
            ArrayList<RSSChannel> channels = new ArrayList<>();
            // Each row goes to RSSChannel(Cursor), so changing this column list or its order
            // changes what that constructor receives.
            Cursor c = m_db.rawQuery("SELECT id, " +
                            "feed_url, " +
                            "title, " +
                            "link, " +
                            "description, " +
                            "pub_date, " +
                            "last_build_date, " +
                            "last_sync, " +
                            "ttl, " +
                            "image_url, " +
                            "image_name " +
                            "FROM channels",
                    new String[] {});
            // An empty table gives an empty list, never null.
            if ( c.moveToFirst() ) {
                do {
                    channels.add(new RSSChannel(c));
                } while ( c.moveToNext() );
            }
            c.close();
            return channels;
        } // synchronized
    }

    /**
     * Updates the record of a channel that already exists in the database,
     * looked up based on the channel ID.
     */
    public void saveChannel(final RSSChannel channel) {
        synchronized(dbLock) {
            ContentValues vals = new ContentValues();
            vals.put("feed_url", channel.feedUrl);
            vals.put("title", channel.title);
            vals.put("link", channel.link);
            vals.put("description", channel.description);
            vals.put("pub_date", channel.pubDate.getDBTime());
            vals.put("last_build_date", channel.lastBuildDate.getDBTime());
            vals.put("last_sync", channel.lastSync.getDBTime());
            vals.put("ttl", channel.ttl);
            vals.put("image_url", channel.imageUrl);
            vals.put("image_name", channel.imageName);
            // Only changes an existing row. If no row has this id, nothing is written and no row
            // is added. pubDate, lastBuildDate and lastSync must be non-null, or a
            // NullPointerException is thrown before the update.
            m_db.update("channels", vals, "id=?", new String[] { channel.id });
        }
    }

    /**
     * This does not add new items to the database, it only replaces all the items
     * of the given channel with what is supplied.
     */
    public void saveItems(final String channelId, final ArrayList<RSSItem> items) {
        // The lock is held from the delete through the last insert, so other callers of this
        // adapter cannot read between them. Items are inserted under their own feedId, which is
        // not checked against channelId.
        synchronized(dbLock) {
            deleteItems(channelId);
            for ( RSSItem item : items ) {
                saveItem(item);
            }
        }
    }

    /**
     * Deletes all items associated with the given channel.
     */
    public void deleteItems(final String channelId) {
        synchronized(dbLock) {
            m_db.delete("articles", "feed_id=?", new String[]{channelId});
        }
    }

    /**
     * Saves a single item.
     */
    public void saveItem(RSSItem item) {
        synchronized(dbLock) {
            ContentValues vals = new ContentValues();
            vals.put("feed_id", item.feedId);
            vals.put("title", item.title);
            vals.put("link", item.link);
            vals.put("description", item.description);
            vals.put("pub_date", item.pubDate.getDBTime());
            vals.put("image_url", item.getImageUrl());
            vals.put("image_name", item.getImageName());
            // Always adds a row; saving the same item twice stores it twice.
            m_db.insert("articles", "", vals);
        }
    }

    /**
     * Returns all the RSS items of all RSS channels in the database.
     */
    public ArrayList<RSSItem> getItems()  {
        synchronized(dbLock) {
            ArrayList<RSSItem> items = new ArrayList<>();
            // pub_date is a TEXT column, so this order compares the stored getDBTime() strings as
            // text, not as times.
            Cursor c = m_db.rawQuery("SELECT feed_id, " +
                            "title, " +
                            "link, " +
                            "description, " +
                            "pub_date, " +
                            "image_url, " +
                            "image_name " +
                            "FROM articles " +
                            "ORDER BY pub_date DESC",
                    new String[]{});
            if (c.moveToFirst()) {
                do {
                    items.add(new RSSItem(c));
                } while (c.moveToNext());
            }
            c.close();
            return items;
        } // synchronized
    }

    /**
     * Returns all the RSS items of the given RSS channel in the database.
     */
    public ArrayList<RSSItem> getItems(final String feedId)  {
        synchronized(dbLock) {
            ArrayList<RSSItem> items = new ArrayList<>();
            Cursor c = m_db.rawQuery("SELECT feed_id, " +
                            "title, " +
                            "link, " +
                            "description, " +
                            "pub_date, " +
                            "image_url, " +
                            "image_name " +
                            "FROM articles " +
                            "WHERE feed_id=? " +
                            "ORDER BY pub_date DESC",
                    new String[]{feedId});
            if ( c.moveToFirst() ) {
                do {
                    items.add(new RSSItem(c));
                } while ( c.moveToNext() );
            }
            c.close();
            return items;
        } // synchronized
    }
}
