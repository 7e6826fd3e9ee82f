/*
 * Holds one feed entry, either filled field by field (as RSSHandler does while parsing) or read
 * from one database cursor row. Image details are worked out lazily and kept on the instance: the
 * URL comes from the first img tag in the content, falling back to the description; the file name
 * is a random UUID with a .png suffix; and both are used to build a CachedPhoto. Items sort by
 * pubDate.
 */
package com.tormedor.cheftap.ui.feeds;

import android.content.Context;
import android.database.Cursor;

import com.tormedor.cheftap.models.CachedPhoto;
import com.tormedor.cheftap.utils.DBTime;

import java.util.HashMap;
import java.util.UUID;

@Deprecated
public class RSSItem implements Comparable<RSSItem> {

	private static final String LOG_TAG = "RSSItem";

	public String feedId = null;
	public String title = "";
	public String link = "";
	public String description = "";
	public String content = "";
	public DBTime pubDate = new DBTime();

	private String m_imageName = null;
	private String m_imageUrl = null;
	
	private CachedPhoto m_cachedPhoto = null;
	
	/**
	 * Column indices shared by every instance and filled from the first cursor seen, so every
	 * cursor passed in later must have the same column layout.
	 */
	private static HashMap<String, Integer> m_sColumns;

	public RSSItem() {}
	
	public RSSItem( Cursor cursor )
	{
		initColumns(cursor);

		// content is not read from the cursor, so it stays empty and getImageUrl falls back to the
		// description for such items.
		feedId = cursor.getString( m_sColumns.get("feed_id") );
		title = cursor.getString( m_sColumns.get("title") );
		link = cursor.getString( m_sColumns.get("link") );
		description = cursor.getString( m_sColumns.get("description") );
		String dateString = cursor.getString( m_sColumns.get("pub_date") );
		// A null date keeps the default DBTime from the field initializer.
		if( dateString != null ) {
			pubDate = new DBTime(dateString);
		}
		m_imageName = cursor.getString( m_sColumns.get("image_name") );
		m_imageUrl = cursor.getString( m_sColumns.get("image_url") );
	}

	private void initColumns( Cursor cursor )
	{
		// Built once; later cursors reuse these indices without looking them up again.
		if( m_sColumns != null )
			return;

		m_sColumns = new HashMap<>();
		m_sColumns.put( "feed_id", cursor.getColumnIndex( "feed_id" ));
		m_sColumns.put( "title", cursor.getColumnIndex( "title" ));
		m_sColumns.put( "link", cursor.getColumnIndex( "link" ));
		m_sColumns.put( "description", cursor.getColumnIndex( "description" ));
		m_sColumns.put( "pub_date", cursor.getColumnIndex( "pub_date" ));
		m_sColumns.put( "image_url", cursor.getColumnIndex( "image_url" ));
		m_sColumns.put( "image_name", cursor.getColumnIndex( "image_name" ));
	}
	
	public String getImageUrl() {
		// Only a found URL is kept; when none is found the HTML is scanned again on each call.
		if( m_imageUrl == null ) {
			String html = null;
			
			// We want to prefer the item content over the description. But if there is no item content,
			// let's use the item description.
			if( content.length() > 0 ) {
				html = content;
			} else if( description != null && description.length() > 0 ) {
				html = description;
			}
			
			if( html != null ) {
				String lowerHtml = html.toLowerCase();
				// Searching a lowercase copy makes the tag and attribute match in any case, and
				// only a double-quoted src after the tag is found. Example: for <IMG SRC="A.jpg">,
				// srcIndex is 5, the URL starts at 10 and the closing quote is at 15, giving
				// "A.jpg" with its case kept.
				int imageIndex = lowerHtml.indexOf( "<img" );
				if( imageIndex > -1 ) {
					int srcIndex = lowerHtml.indexOf( "src=\"", imageIndex+4 );
					if( srcIndex > -1 ) {
						int endIndex = lowerHtml.indexOf( '\"', srcIndex+5 );
						if( endIndex > -1 ) {
							// Take the URL from the original html so its case is kept.
							m_imageUrl = html.substring( srcIndex+5, endIndex );
						}
					}
				}
			}
		}
		return m_imageUrl;
	}
	
	public String getImageName() {
		if( m_imageName == null ) {
			// Made once and kept, so repeated calls and getCachedPhoto use the same name.
			m_imageName = UUID.randomUUID().toString() + ".png";
		}
		return m_imageName;
	}
	
	public CachedPhoto getCachedPhoto( Context context ) {
		if( m_cachedPhoto == null ) {
			// Strip the extension from the image name.
			String imageName = getImageName().replace( ".png", "" );
			// With no image URL nothing is kept and null is returned, so a later call tries again.
			if( getImageUrl() != null ) {
				m_cachedPhoto = new CachedPhoto( context, imageName, getImageUrl() );
			}
		}
		return m_cachedPhoto;
	}
	
	// BEGIN inherited implementation
	// =================================================================================================================

	// Implementation of the Comparable interface
	
	@Override
	public int compareTo( RSSItem other )
	{
		// Sorts oldest first; items with equal dates compare as 0.
		if( this.pubDate.after( other.pubDate )) return 1;
		if( this.pubDate.before( other.pubDate )) return -1;
		return 0;
	}
	
	// =================================================================================================================
	// END inherited implementation
}
