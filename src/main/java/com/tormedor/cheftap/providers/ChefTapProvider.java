/*
 * Maps each URI under the contract's authority to a match code, then sends query, insert, update
 * and delete for that code to the ChefTapDBAdapter or SettingsDBAdapter singleton. Whole recipes
 * cross the boundary as JSON text in a single column: jsonCursor writes them out and toRecipe
 * reads them back in. Yes/no answers come back as one-row cursors holding 1 or 0. Write calls
 * return 1 without checking what the adapter did. An unregistered URI makes query, insert, update
 * and delete throw IllegalArgumentException, while getType returns null for it.
 */
package com.tormedor.cheftap.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.db.SettingsDBAdapter;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.ui.boximport.RecipeBoxInfo;

import org.json.JSONException;

import java.util.Map;

/**
 * Provider for authority com.tormedor.cheftap: the URIs of ChefTapContract as ChefTapDataAccess
 * uses them (selection arguments carry the keys, the selection strings are empty), the recipe
 * search suggestions of the SEARCH dialog, and the sync adapter's content authority.
 */
public class ChefTapProvider extends ContentProvider
{
	private static final String LOG_TAG = "ChefTapProvider";

	/**
	 * Each registered URI pattern gets one of these codes. SUGGEST is registered under two
	 * patterns, so both search paths reach the same branch.
	 */
	private static final int RECIPES = 1;
	private static final int DUPLICATES = 2;
	private static final int NO_ITEMS = 3;
	private static final int CAN_IMPORT = 4;
	private static final int URL_QUEUE = 5;
	private static final int URL_QUEUE_INCREMENT = 6;
	private static final int BLACKLIST = 7;
	private static final int RECIPE_BOX = 8;
	private static final int SETTINGS = 9;
	private static final int SUGGEST = 10;

	/**
	 * With NO_MATCH as the root code, match returns -1 for any URI not added below, and that value
	 * falls to each switch's default branch.
	 */
	private static final UriMatcher m_sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static
	{
		m_sMatcher.addURI(ChefTapContract.AUTHORITY, ChefTapContract.RECIPES, RECIPES);
		m_sMatcher.addURI(ChefTapContract.AUTHORITY, ChefTapContract.DUPLICATES, DUPLICATES);
		m_sMatcher.addURI(ChefTapContract.AUTHORITY, ChefTapContract.NO_ITEMS, NO_ITEMS);
		m_sMatcher.addURI(ChefTapContract.AUTHORITY, ChefTapContract.CAN_IMPORT, CAN_IMPORT);
		m_sMatcher.addURI(ChefTapContract.AUTHORITY, ChefTapContract.URL_QUEUE, URL_QUEUE);
		m_sMatcher.addURI(ChefTapContract.AUTHORITY, ChefTapContract.URL_QUEUE_INCREMENT, URL_QUEUE_INCREMENT);
		m_sMatcher.addURI(ChefTapContract.AUTHORITY, ChefTapContract.BLACKLIST, BLACKLIST);
		m_sMatcher.addURI(ChefTapContract.AUTHORITY, ChefTapContract.RECIPE_BOX, RECIPE_BOX);
		m_sMatcher.addURI(ChefTapContract.AUTHORITY, ChefTapContract.SETTINGS, SETTINGS);
		m_sMatcher.addURI(ChefTapContract.AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SUGGEST);
		m_sMatcher.addURI(ChefTapContract.AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SUGGEST);
	}

	@Override
	public boolean onCreate()
	{
		// Does no database work here. The adapters are fetched on each call through db() and
		// SettingsDBAdapter.getInstance.
		return true;
	}

	private ChefTapDBAdapter db()
	{
		// No field caches the adapter, so every call goes through getInstance with the provider's
		// context.
		return ChefTapDBAdapter.getInstance(getContext());
	}

	@Override
	public String getType(Uri uri)
	{
		switch (m_sMatcher.match(uri))
		{
			case RECIPES: return ChefTapContract.RECIPES_MIME_TYPE;
			case DUPLICATES: return ChefTapContract.DUPLICATES_MIME_TYPE;
			case NO_ITEMS: return ChefTapContract.NO_ITEMS_MIME_TYPE;
			case CAN_IMPORT: return ChefTapContract.CAN_IMPORT_MIME_TYPE;
			case URL_QUEUE: return ChefTapContract.URL_QUEUE_MIME_TYPE;
			case URL_QUEUE_INCREMENT: return ChefTapContract.URL_QUEUE_INC_MIME_TYPE;
			case BLACKLIST: return ChefTapContract.BLACKLIST_MIME_TYPE;
			case RECIPE_BOX: return ChefTapContract.RECIPE_BOX_MIME_TYPE;
			case SETTINGS: return ChefTapContract.SETTINGS_MIME_TYPE;
			case SUGGEST: return SearchManager.SUGGEST_MIME_TYPE;
			// Returns null for an unknown URI instead of throwing, unlike the data methods.
			default: return null;
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		switch (m_sMatcher.match(uri))
		{
			case RECIPES:
			{
				// Requires selectionArgs with at least one entry. A null or empty array throws
				// before the adapter is reached.
				Recipe recipe = db().getRecipe(selectionArgs[0]);
				return jsonCursor(recipe);
			}
			case NO_ITEMS:
			{
				Recipe recipe = db().getRecipeNoItems(selectionArgs[0], false);
				return jsonCursor(recipe);
			}
			case DUPLICATES:
			{
				// A flag of "true" checks a url the importer has already taken from the queue, so
				// the queue itself is not searched.
				boolean isDuplicate = db().isDuplicateRecipe(selectionArgs[0], null, Boolean.parseBoolean(selectionArgs[1]));
				// The yes/no answer sits under the Duplicates.URL column as 1 or 0.
				return intCursor(ChefTapContract.Duplicates.URL, isDuplicate);
			}
			case CAN_IMPORT:
				// A single row under Recipes.RESULT, 1 when the current user can import.
				return intCursor(ChefTapContract.Recipes.RESULT, db().currentUserCanImport());
			case URL_QUEUE:
				return db().getNextURLToImportCursor();
			case BLACKLIST:
				return db().getBlacklistCursor();
			case RECIPE_BOX:
				return db().getRecipeBoxCursor(selectionArgs[0]);
			case SETTINGS:
			{
				MatrixCursor cursor = new MatrixCursor(new String[] { ChefTapContract.Settings.KEY, ChefTapContract.Settings.VALUE });
				SettingsDBAdapter settings = SettingsDBAdapter.getInstance(getContext());
				// The key "*" returns every setting as a key/value row. Any other key returns one
				// row, or none when getSetting gives null.
				if ("*".equals(selectionArgs[0]))
				{
					for (Map.Entry<String, String> e : settings.getAllSettings().entrySet())
						cursor.addRow(new Object[] { e.getKey(), e.getValue() });
				}
				else
				{
					String value = settings.getSetting(selectionArgs[0]);
					if (value != null)
						cursor.addRow(new Object[] { selectionArgs[0], value });
				}
				return cursor;
			}
			case SUGGEST:
			{
				// Takes the query from selectionArgs first, then from the last path segment when
				// there is more than one segment, otherwise uses an empty string. For example,
				// search_suggest_query/pasta has two segments and yields "pasta".
				String query = (selectionArgs != null && selectionArgs.length > 0) ? selectionArgs[0]
						: (uri.getPathSegments().size() > 1 ? uri.getLastPathSegment() : "");
				// A prefix match, as getRecipeListSuggestions asks for it
				if (query != null && query.trim().length() > 0)
					query = query.trim() + "*";
				// A blank query reaches getSuggestions unchanged, without the "*" suffix.
				return db().getSuggestions(query);
			}
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		// Only the URL queue accepts inserts. Every other URI, even a known one, is rejected.
		if (m_sMatcher.match(uri) != URL_QUEUE)
			throw new IllegalArgumentException("Unknown URI " + uri);

		// A missing ATTEMPTS value becomes 0. Missing boolean flags become false, because
		// Boolean.TRUE.equals(null) is false.
		Integer attempts = values.getAsInteger(ChefTapContract.URLQueue.ATTEMPTS);
		URLQueueItem item = new URLQueueItem(values.getAsString(ChefTapContract.URLQueue.URL),
				values.getAsString(ChefTapContract.URLQueue.IMAGE),
				Boolean.TRUE.equals(values.getAsBoolean(ChefTapContract.URLQueue.IS_RECIPE)),
				Boolean.TRUE.equals(values.getAsBoolean(ChefTapContract.URLQueue.IS_BOX)),
				attempts == null ? 0 : attempts);
		db().saveURLQueueItem(item);
		// The new URI is the queue URI plus item.id, read after saveURLQueueItem has run.
		return Uri.withAppendedPath(uri, item.id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		switch (m_sMatcher.match(uri))
		{
			case RECIPES:
				// selection and selectionArgs are ignored here. The whole recipe arrives as JSON
				// under Recipes.JSON, and bad JSON throws out of toRecipe.
				db().saveRecipe(toRecipe(values));
				return 1;
			case NO_ITEMS:
				db().saveRecipeNoItems(toRecipe(values));
				return 1;
			case URL_QUEUE_INCREMENT:
				// This path takes the item id from the values, unlike delete, which takes its key
				// from selectionArgs.
				db().incrementURLQueueItem(values.getAsString(ChefTapContract.URLQueue.ID));
				return 1;
			case RECIPE_BOX:
				// The arguments are positional: site code, name, username, password, frequency,
				// last sync. Reordering the columns would swap the fields.
				db().saveRecipeBox(new RecipeBoxInfo(values.getAsString(ChefTapContract.RecipeBox.SITE_CODE),
						values.getAsString(ChefTapContract.RecipeBox.NAME),
						values.getAsString(ChefTapContract.RecipeBox.USERNAME),
						values.getAsString(ChefTapContract.RecipeBox.PASSWORD),
						values.getAsString(ChefTapContract.RecipeBox.FREQUENCY),
						values.getAsString(ChefTapContract.RecipeBox.LAST_SYNC)));
				return 1;
			case SETTINGS:
				SettingsDBAdapter.getInstance(getContext()).putSetting(values.getAsString(ChefTapContract.Settings.KEY),
						values.getAsString(ChefTapContract.Settings.VALUE));
				return 1;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		switch (m_sMatcher.match(uri))
		{
			case RECIPES:
				// The key is the recipe id, as for the recipe query
				db().deleteRecipe(selectionArgs[0]);
				return 1;
			case URL_QUEUE:
				// The queue item's key comes from selectionArgs[0].
				db().removeURLQueueItem(selectionArgs[0]);
				return 1;
			case SETTINGS:
				SettingsDBAdapter.getInstance(getContext()).deleteSetting(selectionArgs[0]);
				return 1;
			default:
				throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	private Recipe toRecipe(ContentValues values)
	{
		try
		{
			// Bad JSON is logged, then rethrown as IllegalArgumentException, the same type a
			// caller gets for an unknown URI.
			return new Recipe(values.getAsString(ChefTapContract.Recipes.JSON));
		}
		catch (JSONException e)
		{
			Log.e(LOG_TAG, "Unable to read the recipe JSON", e);
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * One row holding the recipe's JSON in column 0, or no row when there is no such recipe.
	 */
	private static Cursor jsonCursor(Recipe recipe)
	{
		// Both the full-recipe and no-items queries use this single Recipes.JSON column.
		MatrixCursor cursor = new MatrixCursor(new String[] { ChefTapContract.Recipes.JSON });
		if (recipe != null)
			cursor.addRow(new Object[] { recipe.toJson().toString() });
		return cursor;
	}

	private static Cursor intCursor(String column, boolean value)
	{
		MatrixCursor cursor = new MatrixCursor(new String[] { column });
		// Always exactly one row: true is stored as 1 and false as 0.
		cursor.addRow(new Object[] { value ? 1 : 0 });
		return cursor;
	}
}
