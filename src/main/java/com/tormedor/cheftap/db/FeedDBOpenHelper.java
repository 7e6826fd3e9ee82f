/*
 * Builds and rebuilds the SQLite schema for the feed database: a channels table and an articles
 * table whose feed_id refers to a channel id. On creation it also seeds one channels row for each
 * non-blank line of the asset db/feeds.txt, read through readAssetFileAsString. SQLiteOpenHelper
 * calls onCreate or onUpgrade from getWritableDatabase, which FeedDBAdapter.open calls. An upgrade
 * drops both tables and reruns onCreate, so every stored channel and article is replaced by the
 * seed list.
 */
package com.tormedor.cheftap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.feeds.RSSChannel;

import java.io.BufferedInputStream;
import java.io.IOException;

@Deprecated
public class FeedDBOpenHelper extends SQLiteOpenHelper
{
    private final Context m_context;
    private static final String LOG_TAG = "FeedDbOpenHelper";

    /**
     * Asset path, relative to the app's assets folder; each line of the file is one feed URL that
     * onCreate inserts as a channel.
     */
    private static final String DB_CREATE_FILE_PATH = "db/feeds.txt";
    
    public FeedDBOpenHelper(final Context context,
                            final String name,
                            final SQLiteDatabase.CursorFactory factory,
                            final int version) {
        super(context, name, factory, version);
        m_context = context;
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        try {
            db.execSQL("CREATE TABLE channels (id TEXT, " +
                    "feed_url TEXT, " +
                    "title TEXT, " +
                    "link TEXT, " +
                    "description TEXT, " +
                    "pub_date TEXT, " +
                    "last_build_date TEXT, " +
                    "last_sync TEXT, " +
                    "ttl NUMERIC, " +
                    "image_url TEXT, " +
                    "image_name TEXT)");

            // Rows are tied to channels only by feed_id matching channels.id; no key or constraint
            // enforces that link.
            db.execSQL("CREATE TABLE articles (feed_id TEXT, " +
                    "title TEXT, " +
                    "link TEXT, " +
                    "description TEXT, " +
                    "pub_date TEXT, " +
                    "image_url TEXT, " +
                    "image_name TEXT)");
            Log.d(LOG_TAG, "onCreate version " + db.getVersion());

            /*
             * We need to retrieve initial feeds from the assets that we'll use to create
             * the database
             */
            try {
                String[] feedUrlStrings = readAssetFileAsString(DB_CREATE_FILE_PATH);
                // One ContentValues is reused for every row; this works because each iteration
                // puts all eleven columns again, overwriting the previous row's values.
                final ContentValues vals = new ContentValues();

                for (final String feedUrlString : feedUrlStrings) {
                    // Whitespace-only lines are skipped, but the URL itself is stored untrimmed,
                    // exactly as the line reads.
                    if (feedUrlString.trim().length() > 0) {
                        // Every column except feed_url takes its value from a freshly constructed
                        // RSSChannel, including the id.
                        final RSSChannel channel = new RSSChannel();
                        vals.put("id", channel.id);
                        vals.put("feed_url", feedUrlString);
                        vals.put("title", channel.title);
                        vals.put("link", channel.link);
                        vals.put("description", channel.description);
                        vals.put("pub_date", channel.pubDate.getDBTime());
                        vals.put("last_build_date", channel.lastBuildDate.getDBTime());
                        vals.put("last_sync", channel.lastSync.getDBTime());
                        vals.put("ttl", channel.ttl);
                        vals.put("image_url", channel.imageUrl);
                        vals.put("image_name", channel.imageName);
                        db.insert("channels", "", vals);
                    }
                }

            } catch (final Throwable e)  {
                // The tables already exist, so a missing or unreadable seed file only leaves them
                // without channels.
                Log.e(LOG_TAG, "Unable to retreive the creation SQL from assets.", e);
            }

        } catch (final Throwable e) {
            // Errors are logged and rethrown, so SQLiteOpenHelper does not record the new version.
            // A failed create is therefore repeated on the next open.
            Log.e(LOG_TAG, "Unable to create feed DB: ", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        try {
            // remove the old tables
            db.execSQL("DROP TABLE channels");
            db.execSQL("DROP TABLE articles");
            // create the tables based on new schema
            onCreate(db);
        } catch (final Throwable e) {
            Log.e(LOG_TAG, "Unable to upgrade the feed DB!", e);
        }
    }

    /**
     * Returns an array of strings, split on "\n".
     */
    private String[] readAssetFileAsString(final String filename) throws IOException {
        final StringBuilder sb = new StringBuilder(1000);
        final BufferedInputStream bis =
                new BufferedInputStream(m_context.getAssets().open(filename), 2048);
        final byte[] b = new byte[1024];
        int read;
        while((read = bis.read(b, 0, 1024)) != -1) {
            sb.append(new String(b, 0, read));
        }
        bis.close();
        // split drops trailing empty strings, so a final newline adds no entry; with CRLF line
        // endings each entry keeps its trailing \r.
        return sb.toString().split("\n");
    }

}
