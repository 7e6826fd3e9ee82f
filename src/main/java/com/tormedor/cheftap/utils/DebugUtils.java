/*
 * Maintenance helpers that act on the whole recipe database through the ChefTapDBAdapter
 * singleton, each taking only a Context.
 */
package com.tormedor.cheftap.utils;

import android.content.Context;

import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;

import java.util.ArrayList;

public class DebugUtils {
	private static final String LOG_TAG = "DebugUtils";

	/**
	 * Deletes every photo whose exists check fails from the database, logging each one and then
	 * the total count against the number purged.
	 */
	public static void purgeMissingPhotos(Context context) {
		final ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
		final ArrayList<Photo> photos = dbAdapter.getPhotos();

		int numShow = 0;
		for (final Photo photo : photos) {
			if (!photo.exists(context)) {
				numShow++;
				Log.i(LOG_TAG, "Deleting missing photo: " + photo.getFilename());
				dbAdapter.deletePhoto(photo, true);
			}
		}
		Log.i(LOG_TAG, "Total photos: " + photos.size() + " - " + numShow + " photos purged");
	}

	public static void markAllRecipesModified(Context context) {
		ChefTapDBAdapter.getInstance(context).markAllRecipesModified();
	}

	public static void importMissingPhotos(Context context) {
		// Purging first drops dead photo records, then the import list is cleared so recipes
		// queued by earlier runs are not included, and every recipe, loaded without items, is
		// queued.
		purgeMissingPhotos(context);

		PhotoImporter.clearImportList();
		final ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
		for (final String recipeID : dbAdapter.getRecipeIds()) {
			PhotoImporter.addRecipe(dbAdapter.getRecipeNoItems(recipeID, false));
		}
		PhotoImporter.getInstance(context).startImport();
	}

	public static void deleteAllRecipes(Context context) {
		final ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(context);
		// Every id from getRecipeIds is deleted in a single call.
		adapter.deleteRecipes(adapter.getRecipeIds());
	}
}
