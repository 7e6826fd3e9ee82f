package com.tormedor.cheftap.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.ui.boximport.RecipeBoxInfo;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Helper used to interact with the ChefTap provider
 */
public class ChefTapDataAccess {
	
	private static final String LOG_TAG = "ChefTapDataAccess";
	
	// this class needs context
	private final Context m_context;
	
	// constructor
	public ChefTapDataAccess(final Context context) {
		// Each method calls getContentResolver() on this context when it runs, so the context must
		// remain usable for as long as this helper is used.
		m_context = context;
	}
	
	// Caching DB interaction operations for reusability
	private static final String m_sDuplicateSelection = "";
	/**
	 * These static arrays are shared by every call and every instance, so they must never be
	 * modified.
	 */
	private static final String[] m_sDuplicateProjection = new String[] { ChefTapContract.Duplicates.URL };
	private static final String[] m_sCanImportProjection = new String[] {};
	private static final String[] m_sCanImportSelectionArgs = new String[] {};
	private static final String m_sGetRecipeSelection = "";
	private static final String[] m_sGetRecipeProjection = new String[] {};
	private static final String m_sDeleteRecipeWhere = "";
	private static final String m_sSaveRecipeWhere = "";
	private static final String[] m_sSaveRecipeArgs = new String[] {};
	private static final String m_sSaveURLQueueWhere = "";
	private static final String m_sURLQueueWhere = "";
	private static final String[] m_sSaveURLQueueArgs = new String[] {};
	private static final String[] m_sBlacklistProjection = new String[] {};
	private static final String m_sBlacklistSelection = "";
	private static final String[] m_sBlacklistSelectionArgs = new String[] {};
	private static final String[] m_sURLQueueProjection = new String[] {};
	private static final String m_sURLQueueSelection = "";
	private static final String[] m_sURLQueueSelectionArgs = new String[] {};
	private static final String m_sIncrementURLQueueWhere = "";
	private static final String[] m_sIncrementURLQueueArgs = new String[] {};
	private static final String m_sRecipeSelection = "";
	private static final String[] m_sRecipeProjection = new String[] {};
	private static final String m_sRecipeBoxSelection = "";
	private static final String[] m_sSaveRecipeBoxArgs = new String[] {};
	private static final String m_sSaveRecipeBoxWhere = "";
	private static final String[] m_sRecipeBoxProjection = new String[] {};
	private static final String m_sSettingsSelection = "";
	private static final String[] m_sSettingsProjection = new String[] {};
	private static final String m_sDeleteSettingWhere = "";
	
	/**
	 * Method to determine if a URL is a duplicate in the database
	 * @param url - the url to check
	 * @return true if in the database, false otherwise
	 */
	public boolean isDuplicateRecipe(final String url, final boolean is_recipe) {
		boolean bReturn = false;
		// The flag goes to the provider as "true" or "false" text, the same spelling deleteRecipe
		// sends.
		String[] tokens = new String[] { url, String.valueOf(is_recipe) };
		Cursor cursor = m_context.getContentResolver().query(ChefTapContract.DUPLICATES_URI, m_sDuplicateProjection, m_sDuplicateSelection, tokens, null);
		if (cursor != null) {
			// A duplicate is reported only when column 0 of the first row equals 1; a null cursor
			// or no rows gives false.
			if (cursor.moveToFirst()) {
				// check if result is 1
				bReturn = (cursor.getInt(0) == 1);
			}
			cursor.close();
		}
		Log.e(LOG_TAG, "isDuplicate=" + bReturn);
		return bReturn;
	}
	
	/**
	 * Method to determine whether or not recipes can be imported
	 * @return whether recipes can be imported
	 */
	public boolean canImport() {
		boolean can = false;
		// Any integer other than 1, a missing row or a null cursor all mean recipes cannot be
		// imported.
		Cursor cursor = m_context.getContentResolver().query(ChefTapContract.CAN_IMPORT_URI, m_sCanImportProjection,
				"", m_sCanImportSelectionArgs, "");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				can = (cursor.getInt(0) == 1);
			}
			cursor.close();
		}
		Log.i(LOG_TAG, "Can import: " + can);
		return can;
	}
	
	/**
	 * Method to get a recipe from the database
	 * @param url
	 * @return the Recipe, null if it does not exist
	 */
	public Recipe getRecipe(final String url) {
		Recipe recipe = null;
		// A null url returns early, so no query runs.
		if (url == null) {
			return null;
		}
		String[] tokens = new String[] { url };
		Cursor cursor = m_context.getContentResolver().query(ChefTapContract.RECIPE_URI, m_sGetRecipeProjection, m_sGetRecipeSelection, tokens, "");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				try {
					// Column 0 holds the recipe JSON. A parse failure is logged and returns null,
					// which looks the same as a missing recipe to the caller.
					recipe = new Recipe(cursor.getString(0));
				} catch (JSONException e) {
					Log.e(LOG_TAG, "Unable to retreive recipe", e);
				}
			}
			cursor.close();
		}
		return recipe;
	}
	
	/**
	 * Method to save a list of recipes into the database
	 * @param recipes - list of recipes to save
	 */
	public void saveRecipes(final ArrayList<Recipe> recipes) {
		// Each recipe is a separate update call; an exception stops the loop, and recipes saved
		// before it stay saved.
		for (final Recipe recipe : recipes) {
			saveRecipe(recipe);
		}
	}
	
	/**
	 * Method to save a recipe into the database
	 * @param recipe - the recipe to save
	 */
	public void saveRecipe(final Recipe recipe) {
		// The whole recipe is stored as one JSON string under Recipes.JSON.
		String json = recipe.toJson().toString();
		ContentValues values = new ContentValues();
		values.put(ChefTapContract.Recipes.JSON, json);
		m_context.getContentResolver().update(ChefTapContract.RECIPE_URI, values, m_sSaveRecipeWhere, m_sSaveRecipeArgs);
	}
	
	/**
	 * Method to delete a recipe from the database
	 * @param url - the url
	 * @param is_recipe - whether or not it is a recipe
	 */
	public void deleteRecipe(final String url, final boolean is_recipe) {
		String[] tokens = new String[] {url, is_recipe ? "true" : "false"};
		m_context.getContentResolver().delete(ChefTapContract.RECIPE_URI, m_sDeleteRecipeWhere, tokens);
	}
	
	/**
	 * Method to save a list of URLQueueItems into the database
	 * @param items - the items to save
	 */
	public void saveURLQueueItems(final ArrayList<URLQueueItem> items) {
		for (final URLQueueItem item : items) {
			saveURLQueueItem(item);
		}
	}
	
	/**
	 * method to save a single URLQueueItem into the database
	 * @param item to save
	 */
	public void saveURLQueueItem(final URLQueueItem item) {
		ContentValues values = new ContentValues();
		values.put(ChefTapContract.URLQueue.URL, item.url);
		values.put(ChefTapContract.URLQueue.IMAGE, item.image);
		// The flags are read back with getInt(...) == 1, so the stored form must compare equal to
		// 1 for true.
		values.put(ChefTapContract.URLQueue.IS_RECIPE, Boolean.valueOf(item.is_recipe));
		values.put(ChefTapContract.URLQueue.IS_BOX, Boolean.valueOf(item.is_box));
		values.put(ChefTapContract.URLQueue.ATTEMPTS, item.attempts);
		m_context.getContentResolver().insert(ChefTapContract.URL_QUEUE_URI, values);
	}
	
	/**
	 * method to get all the blacklisted hosts from the database
	 * @return the list of blacklisted hosts
	 */
	public ArrayList<String> getBlacklist() {
		// The result is never null; a null cursor or no rows gives an empty list.
		ArrayList<String> hosts = new ArrayList<String>();
		Cursor cursor = m_context.getContentResolver().query(ChefTapContract.BLACKLIST_URI, m_sBlacklistProjection, 
				m_sBlacklistSelection, m_sBlacklistSelectionArgs, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					// The column is looked up by the literal name "host", not by a ChefTapContract
					// constant.
					String host = cursor.getString(cursor.getColumnIndex("host"));
					hosts.add(host);
				} while (cursor.moveToNext());
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return hosts;
	}
	
	/**
	 * Method to remove a url from the URL Queue
	 * @param item that needs removal
	 */
	public void removeURLQueueItem(final URLQueueItem item) {
		// Only the item's id is sent, so the other fields of the item play no part in the delete.
		String[] tokens = new String[] { item.id };
		m_context.getContentResolver().delete(ChefTapContract.URL_QUEUE_URI, m_sURLQueueWhere, tokens);
	}
	
	/**
	 * Get the next url from the queue
	 * @return the URL and other details, or null if none exist
	 */
	public URLQueueItem getNextURLToImport() {
		URLQueueItem queue_item = null;
		Cursor cursor = m_context.getContentResolver().query(ChefTapContract.URL_QUEUE_URI, m_sURLQueueProjection, 
				m_sURLQueueSelection, m_sURLQueueSelectionArgs, null);
		if (cursor != null) {
			// Only the first row is read; an empty queue returns null. Columns are found by name,
			// so projection order does not matter here.
			if (cursor.moveToFirst()) {
				queue_item = new URLQueueItem(
						/* id */cursor.getString(cursor.getColumnIndex(ChefTapContract.URLQueue.ID)), 
						/* url */cursor.getString(cursor.getColumnIndex(ChefTapContract.URLQueue.URL)), 
						/* image */cursor.getString(cursor.getColumnIndex(ChefTapContract.URLQueue.IMAGE)), 
						/* is_recipe */cursor.getInt(cursor.getColumnIndex(ChefTapContract.URLQueue.IS_RECIPE)) == 1, 
						/* is_recipe_box */cursor.getInt(cursor.getColumnIndex(ChefTapContract.RECIPE_BOX)) == 1,
						/* attempts */cursor.getInt(cursor.getColumnIndex(ChefTapContract.URLQueue.ATTEMPTS)));
			}
			cursor.close();
		}
		return queue_item;
	}
	
	/**
	 * method to increment an item in the url_queue database
	 * @param item to increment
	 */
	public void incrementURLQueueItem(final URLQueueItem item) {
		ContentValues values = new ContentValues();
		// The id travels inside the ContentValues rather than as a selection argument; which
		// column changes is left to the increment URI.
		values.put(ChefTapContract.URLQueue.ID, item.id);
		m_context.getContentResolver().update(ChefTapContract.URL_QUEUE_INCREMENT_URI, values, m_sIncrementURLQueueWhere, m_sIncrementURLQueueArgs);
	}
	
	/**
	 * method to get a recipe without its items
	 * @param url to use to retrieve
	 * @return the Recipe
	 */
	public Recipe getRecipeNoItems(final String url) {
		Recipe recipe = null;
		// Any Throwable, including a failure inside the provider, is logged as a warning and null
		// is returned.
		try {
			String[] tokens = new String[] { url };
			Cursor cursor = m_context.getContentResolver().query(ChefTapContract.NO_ITEMS_URI, m_sRecipeProjection, m_sGetRecipeSelection, tokens, "");
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					String recipe_json = cursor.getString(0);
					// A null JSON column is treated as not found rather than being parsed.
					if (recipe_json != null) {
						try {
							recipe = new Recipe(recipe_json);
						} catch (JSONException e) {
							// error parsing recipe, leave as null
							Log.e(LOG_TAG, "Unable to parse recipe JSON", e);
						}
					}
				}
				cursor.close();
			}
		} catch (Throwable tr) {
			Log.w(LOG_TAG, tr);
		}
		return recipe;
	}
	
	/**
	 * Method to save a recipe with no items
	 * @param recipe - the recipe to save
	 */
	public void saveRecipeNoItems(final Recipe recipe) {
		// create item for save
		String json = recipe.toJson().toString();
		ContentValues values = new ContentValues();
		values.put(ChefTapContract.Recipes.JSON, json);
		// save recipe
		m_context.getContentResolver().update(ChefTapContract.NO_ITEMS_URI, values, "", m_sSaveRecipeArgs);
	}
	
	/**
	 * Method to save a recipe box
	 */
	public void saveRecipeBox(final RecipeBoxInfo info) {
		ContentValues values = new ContentValues();
		values.put(ChefTapContract.RecipeBox.SITE_CODE, info.getCode());
		values.put(ChefTapContract.RecipeBox.NAME, info.getName());
		values.put(ChefTapContract.RecipeBox.USERNAME, info.getUserName());
		values.put(ChefTapContract.RecipeBox.PASSWORD, info.getPass());
		values.put(ChefTapContract.RecipeBox.FREQUENCY, info.getSyncFrequency());
		// getLastSyncForDB supplies the last-sync value in the form stored in the database.
		values.put(ChefTapContract.RecipeBox.LAST_SYNC, info.getLastSyncForDB());
		m_context.getContentResolver().update(ChefTapContract.RECIPE_BOX_URI, values, m_sSaveRecipeBoxWhere, m_sSaveRecipeBoxArgs);
	}
	
	/**
	 * Method to get a recipe box given the site code
	 * @param site_code - the site code for the site
	 * @return the RecipeBoxInfo, null if not found
	 */
	public RecipeBoxInfo getRecipeBox(final String site_code) {
		RecipeBoxInfo info = null;
		String[] tokens = new String[] {site_code};
		Cursor cursor = m_context.getContentResolver().query(ChefTapContract.RECIPE_BOX_URI, m_sRecipeBoxProjection, 
				m_sRecipeBoxSelection, tokens, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// RecipeBoxInfo reads from the cursor at its first row, so construction must
				// happen before close().
				info = new RecipeBoxInfo(cursor);
			}
			cursor.close();
		}
		return info;
	}
	
	/**
	 * Method to put a setting value into the database
	 * @param key - key for setting
	 * @param value - value for the setting
	 */
	public void putSetting(final String key, final String value) {
		ContentValues values = new ContentValues();
		values.put(ChefTapContract.Settings.KEY, key);
		values.put(ChefTapContract.Settings.VALUE, value);
		// The key is bound as a "?" argument rather than joined into the clause, so quotes in a
		// key need no escaping.
		String where = ChefTapContract.Settings.KEY + "=?";
		m_context.getContentResolver().update(ChefTapContract.SETTINGS_URI, values, where, new String[]{key});
	}
	
	/**
	 * Method to get a setting value given a key
	 * @param key - key for the setting
	 * @return the value for the setting, null if setting for key does not exist
	 */
	public String getSetting(final String key) {
		String ret = null;
		String[] tokens = new String[] { key };
		Cursor cursor = m_context.getContentResolver().query(ChefTapContract.SETTINGS_URI, m_sSettingsProjection, m_sSettingsSelection, tokens, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// The value is read from column 1, so the settings projection must put the value
				// second.
				ret = cursor.getString(1);
			}
			cursor.close();
		}
		return ret;
	}
	
	/**
	 * Method to get all values from the settings table as a map
	 * @return map of settings
	 */
	public HashMap<String, String> getAllSettings() {
		HashMap<String, String> results = new HashMap<String, String>();
		// Rows are read as key in column 0 and value in column 1. If two rows share a key, the
		// later one overwrites the earlier in the map.
		String[] tokens = new String[] { "*" };
		Cursor cursor = m_context.getContentResolver().query(ChefTapContract.SETTINGS_URI, m_sSettingsProjection, m_sDeleteSettingWhere, tokens, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					String key = cursor.getString(0);
					String value = cursor.getString(1);
					results.put(key, value);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		return results;
	}
	
	/**
	 * Method to delete a setting value from the database
	 * @param key for setting to delete
	 */
	public void deleteSetting(final String key) {
		String[] tokens = new String[] { key };
		m_context.getContentResolver().delete(ChefTapContract.SETTINGS_URI, m_sDeleteRecipeWhere, tokens);
	}
	
	
	
	
	
}
