package com.tormedor.cheftap.feeds;

import android.content.Context;
import android.database.Cursor;

import com.tormedor.cheftap.models.CachedPhoto;
import com.tormedor.cheftap.utils.DBTime;

import java.util.HashMap;
import java.util.UUID;

/**
 * A class to represent an item in an RSS feed.
 */
public class RSSItem implements Comparable<RSSItem> {

    private static final String LOG_TAG = "RSSItem";

    /**
     * Filled from the first cursor seen and shared by every instance, so all later cursors must
     * use the same column layout.
     */
    private static HashMap<String, Integer> m_sColumns = null;

    // Member Data.
    public String feedId;
    public String title;
    public String link;
    public String description;
    public String content;
    public DBTime pubDate;

    private String m_imageName;
    private String m_imageUrl;
    private CachedPhoto m_cachedPhoto;

    /**
     * Do-Nothing Constructor.
     */
    public RSSItem() {
        feedId = null;
        // Strings start empty, not null, so getImageUrl can call length() without a null check.
        title = "";
        link = "";
        description = "";
        content = "";
        pubDate = new DBTime();
        m_imageName = null;
        m_imageUrl = null;
        m_cachedPhoto = null;
    }

    /**
     * Constructor which pulls RSSItems from the database.
     *
     * @param c     A cursor pointing to the RSSItem to parse
     */
    public RSSItem(Cursor c) {
        this();

        // Avoid constantly calling getColumnIndex
        initColumns(c);

        feedId = c.getString(m_sColumns.get( "feed_id" ));
        title = c.getString(m_sColumns.get( "title" ));
        link = c.getString(m_sColumns.get( "link" ));
        description = c.getString(m_sColumns.get( "description" ));
        String date = c.getString(m_sColumns.get( "pub_date" ));
        // A null pub_date keeps the default DBTime set by this().
        if( date != null ) {
            pubDate = new DBTime(date);
        }
        // The stored image name keeps the item tied to the same image file across loads; content
        // is not read from the cursor and stays "".
        m_imageName = c.getString(m_sColumns.get( "image_name" ));
        m_imageUrl = c.getString(m_sColumns.get( "image_url" ));
    }

    /**
     * Initialize the hashmap which stores database columns for RSSItems,
     *   so the column indexes are looked up only once.
     *
     * @param c     A cursor to a record in the DB which holds RSSItem attributes.
     */
    private void initColumns( Cursor c ) {
        if( m_sColumns == null ) {
            // the static m_sColumns is pretty much static and should only be initialized once.
            m_sColumns = new HashMap<String, Integer>();
            m_sColumns.put( "feed_id", c.getColumnIndex( "feed_id" ));
            m_sColumns.put( "title", c.getColumnIndex( "title" ));
            m_sColumns.put( "link", c.getColumnIndex( "link" ));
            m_sColumns.put( "description", c.getColumnIndex( "description" ));
            m_sColumns.put( "pub_date", c.getColumnIndex( "pub_date" ));
            m_sColumns.put( "image_url", c.getColumnIndex( "image_url" ));
            m_sColumns.put( "image_name", c.getColumnIndex("image_name"));
        }
    }

    public String getImageUrl() {

        if( m_imageUrl == null ) {

            String text = null;

            // Pull image URL from content or description.
            if( content.length() > 0 ) {
                text = content;
            } else if( description != null && description.length() > 0 ) {
                text = description;
            }

            if( text != null ) {
                String lcText = text.toLowerCase();
                int e1 = lcText.indexOf( "<img" );
                if( e1 > -1 ) {
                    e1 += 4;  // for the tag
                    int e2 = lcText.indexOf( "src=\"", e1 );
                    if( e2 > -1 ) {
                        e2 += 5;  // for the attribute

                        int e3 = lcText.indexOf( '"', e2 );
                        if( e3 > -1 ) {
                            m_imageUrl = text.substring( e2, e3 );
                        }
                    }
                }
            }
        }
        return m_imageUrl;
    }
    public String getImageName() {
        if( m_imageName == null ) {
            // The name is generated once per instance and then reused, always with a .png suffix.
            m_imageName = UUID.randomUUID().toString() + ".png";
        }
        return m_imageName;
    }

    /**
     * Get or create the cached photo for this thumbnail.
     *
     * @param context   The current activity context.
     *
     * @return          The cached photo.
     */
    public CachedPhoto getCachedPhoto( Context context ) {

        if( m_cachedPhoto == null ) {
            String id = getImageName().replace( ".png", "" );  // Hide the extension for CachedPhoto class.
            String imageUrl = getImageUrl();
            // With no image URL, no CachedPhoto is created and null is returned; creation is
            // retried on the next call.
            if( imageUrl != null ) {
                m_cachedPhoto = new CachedPhoto( context, id, getImageUrl() );
            }
        }

        return m_cachedPhoto;
    }

    /**
     * Compare two dates.  Return 0 if identical, -1 if value is before that, and 1 if after.
     *
     * @param that      The RSSItem to compare this one to.
     *
     * @return          -1, 0, or 1 depending on if it's before, identical, or after.
     */
    @Override
    public int compareTo( RSSItem that ) {
        // Orders items by pubDate, earliest first; equal dates compare as 0.
        if( this.pubDate.after( that.pubDate )) {
            return 1;
        } else if( this.pubDate.before( that.pubDate )) {
            return -1;
        } else {
            return 0;
        }
    }
}
