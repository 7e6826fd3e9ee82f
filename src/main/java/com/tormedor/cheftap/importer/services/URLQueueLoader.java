package com.tormedor.cheftap.importer.services;

import android.content.Context;
import android.database.Cursor;
import android.provider.Browser;

import com.tormedor.cheftap.db.ChefTapDBAdapter;

import java.util.ArrayList;

/**
 * <p>
 * Pulls a list of bookmarks from the system and loads them into the ChefTap
 * queue.
 * </p>
 */
public class URLQueueLoader
{
	/**
	 * Load the android bookmarks into the URL queue.
	 * 
	 * @param context
	 */
	public static void loadBookmarks(Context context)
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
		Cursor URLs = null;

		try
		{
			// Any failure here, including bookmarks being unreadable, is swallowed, and nothing is
			// queued.
			URLs = Browser.getAllBookmarks(context.getContentResolver());

			ArrayList<URLQueueItem> items = new ArrayList<URLQueueItem>();
			if (URLs.moveToFirst())
			{
				do
				{
					String strURL = URLs.getString(URLs.getColumnIndex("url"));

					// Bookmarks that already match a saved recipe are skipped.
					if (!db.isDuplicateRecipe(strURL, null, false))
					{
						URLQueueItem item = new URLQueueItem(strURL, null, false, false, 0);
						items.add(item);
						item.dump("Loaded bookmark...");
					}
				}
				while (URLs.moveToNext());

				// Saved once after the loop. An empty cursor saves nothing.
				db.saveURLQueueItems(items);
			}
		}
		catch (Throwable e)
		{
			// Bookmarks unavailable; nothing is queued
		}
		finally
		{
			if (URLs != null)
			{
				URLs.close();
			}
		}

	}

}
