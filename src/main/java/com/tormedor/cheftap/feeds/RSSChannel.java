/*
 * Holds one RSS channel's fields, built either fresh with a random id and image file name or from
 * one database cursor row. The channel can open its feed URL as a stream and decides from its last
 * sync time and TTL whether a refresh is due.
 */
package com.tormedor.cheftap.feeds;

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
 * Container for RSS channel fields and data.
 * 
 */
public class RSSChannel {

	private static final String LOG_TAG = "RSSChannel";

	public String id = null;
	public String feedUrl = null;
	public String title = "";
	public String link = "";
	public String description = "";
	public String content = "";
	public DBTime pubDate = new DBTime(1L);
	public DBTime lastBuildDate = new DBTime(1L);
	public DBTime lastSync = new DBTime(1L);
	/**
	 * Minutes, compared against the span since lastSync in needsUpdate.
	 */
	public int ttl = 60;
	public String imageUrl = null;
	public String imageName = null;

	/**
	 * Column indexes cached from the first cursor read and reused for every later cursor, so all
	 * cursors passed in must share that column layout.
	 */
	private static HashMap<String, Integer> m_sColumns = null;

	public RSSChannel () {

		id = UUID.randomUUID().toString();
		// Each new channel gets its own random .png file name for its image.
		imageName = UUID.randomUUID().toString() + ".png";

	}

	public RSSChannel (Cursor c) {

		String s;
		initColumns(c);

		id = c.getString(m_sColumns.get("id"));
		feedUrl = c.getString(m_sColumns.get("feed_url"));
		title = c.getString(m_sColumns.get("title"));
		link = c.getString(m_sColumns.get("link"));
		description = c.getString(m_sColumns.get("description"));

		// A null date column keeps the field's DBTime(1L) default.
		s = c.getString(m_sColumns.get("pub_date"));
		if (s != null)
			pubDate = new DBTime(s);

		s = c.getString(m_sColumns.get("last_build_date"));
		if (s != null)
			lastBuildDate = new DBTime(s);

		s = c.getString(m_sColumns.get("last_sync"));
		if (s != null)
			lastSync = new DBTime(s);

		try {
			// Keep the default TTL if the column can't be read
			ttl = c.getInt(m_sColumns.get("ttl"));
		} catch (Throwable tr) {

		}

		imageUrl = c.getString(m_sColumns.get("image_url"));
		imageName = c.getString(m_sColumns.get("image_name"));

	}

	private void initColumns (Cursor c) {

		if (m_sColumns == null) {

			m_sColumns = new HashMap<String, Integer>();
			m_sColumns.put("id", c.getColumnIndex("id")); 
			m_sColumns.put("feed_url", c.getColumnIndex("feed_url")); 
			m_sColumns.put("title", c.getColumnIndex("title")); 
			m_sColumns.put("link", c.getColumnIndex("link")); 
			m_sColumns.put("description", c.getColumnIndex("description")); 
			m_sColumns.put("pub_date", c.getColumnIndex("pub_date")); 
			m_sColumns.put("last_build_date", c.getColumnIndex("last_build_date")); 
			m_sColumns.put("last_sync", c.getColumnIndex("last_sync")); 
			m_sColumns.put("ttl", c.getColumnIndex("ttl")); 
			m_sColumns.put("image_url", c.getColumnIndex("image_url")); 
			m_sColumns.put("image_name", c.getColumnIndex("image_name")); 

		}

	}

	/**
	 * Returns null on a malformed URL or an I/O error, so callers must check for null and close
	 * any stream returned.
	 */
	public InputStream openStream () {

		InputStream in = null;

		try
		{ 
			URL url = new URL(feedUrl);
			in = url.openStream();
		}
		catch (MalformedURLException e)
		{
			Log.e(LOG_TAG, "Malformed feed URL!", e);
		}
		catch (IOException e)
		{
			Log.e(LOG_TAG, "Feed URL I/O exception!", e);
		}

		return in;
	}

	/**
	 * With ttl 60, a sync 45 minutes ago gives false; at 60 minutes or more it gives true.
	 */
	public boolean needsUpdate () {

		boolean ret = true;

		DBTime now = new DBTime();

		if (lastSync.getSpanMinutes(now) < ttl) {
			ret = false;
		}

		return ret;
	}

}
