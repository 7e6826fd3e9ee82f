/*
 * Exercises ChefTapProvider through ChefTapDataAccess and through one raw content-resolver query.
 * The provider is registered in setUp under the contract's authority. The tests cover the URL
 * queue, the blacklist, the import limit, recipes saved without items, settings and search
 * suggestions.
 */
package com.tormedor.cheftap.providers;

import android.app.SearchManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.db.SettingsDBAdapter;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.settings.ChefTapPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The provider answers each kind of query the importer makes through ChefTapDataAccess, over a
 * fresh database built from db/dump.sql.
 */
@RunWith(RobolectricTestRunner.class)
public class ChefTapProviderTest
{
	private Context m_context;
	/**
	 * Created only after the provider is registered, so its first call already reaches a live
	 * provider.
	 */
	private ChefTapDataAccess m_dataAccess;

	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
		m_context = RuntimeEnvironment.getApplication();
		// Registers the provider under ChefTapContract.AUTHORITY so that resolver calls with that
		// authority are routed to it. Without this step, every data-access call in the tests would
		// find no provider.
		Robolectric.buildContentProvider(ChefTapProvider.class).create(ChefTapContract.AUTHORITY);
		m_dataAccess = new ChefTapDataAccess(m_context);
	}

	@Test
	public void urlQueueRoundTrip()
	{
		// Both flags are true so that is_recipe and is_box can each be checked on the row read
		// back.
		m_dataAccess.saveURLQueueItem(new URLQueueItem("https://example.com/box/1", null, true, true, 0));

		URLQueueItem item = m_dataAccess.getNextURLToImport();
		assertEquals("https://example.com/box/1", item.url);
		assertTrue(item.is_recipe);
		assertTrue(item.is_box);
		// A queued url is a duplicate for a new clip, but not for the importer that took it
		assertTrue(m_dataAccess.isDuplicateRecipe(item.url, false));
		assertFalse(m_dataAccess.isDuplicateRecipe(item.url, true));

		// The count is written to the database: the fresh read below sees attempts at 1.
		m_dataAccess.incrementURLQueueItem(item);
		assertEquals(1, m_dataAccess.getNextURLToImport().attempts);

		m_dataAccess.removeURLQueueItem(item);
		// With its only item removed, the queue is empty and the next read gives null.
		assertNull(m_dataAccess.getNextURLToImport());
	}

	@Test
	public void blacklistHoldsTheSeededHosts()
	{
		assertTrue(m_dataAccess.getBlacklist().contains("www.bigoven.com"));
		// removed again by the v21 step
		assertFalse(m_dataAccess.getBlacklist().contains("www.bonappetit.com"));
	}

	@Test
	public void canImportFollowsTheAnonymousLimit()
	{
		assertTrue(m_dataAccess.canImport());
		// Writing "0" to the server_ma setting turns canImport from true to false.
		SettingsDBAdapter.getInstance(m_context).putSetting("server_ma", "0");
		assertFalse(m_dataAccess.canImport());
	}

	@Test
	public void recipeWithoutItemsIsSavedReadAndADuplicate()
	{
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Tomato soup");
		recipe.setSourceURL("https://example.com/tomato-soup");
		m_dataAccess.saveRecipeNoItems(recipe);

		// The recipe is read back by the id it got when saved.
		Recipe back = m_dataAccess.getRecipeNoItems(recipe.getId(m_context));
		assertEquals("Tomato soup", back.getTitle());
		assertTrue(m_dataAccess.isDuplicateRecipe("https://example.com/tomato-soup", true));
		// An unknown id gives null rather than an exception.
		assertNull(m_dataAccess.getRecipeNoItems("no-such-recipe"));
	}

	@Test
	public void settingsThroughTheProvider()
	{
		// The false flag gives the prefs that go through the provider; commit finishes the write
		// before the read below.
		SharedPreferences prefs = new ChefTapPrefs(m_context, false);
		prefs.edit().putString("last_import", "soup").commit();
		assertEquals("soup", prefs.getString("last_import", null));
		// the same settings.db that the local prefs read
		assertEquals("soup", new ChefTapPrefs(m_context, true).getString("last_import", null));

		prefs.edit().remove("last_import").commit();
		// Removing the key makes the default, null, come back.
		assertNull(prefs.getString("last_import", null));
	}

	@Test
	public void searchSuggestionsFindTheRecipeByPrefix()
	{
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Tomato soup");
		ChefTapDBAdapter.getInstance(m_context).saveRecipe(recipe);

		// The last path segment, "tom", is the prefix typed; the segment before it is the standard
		// suggestion path.
		Uri uri = Uri.parse("content://" + ChefTapContract.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/tom");
		Cursor c = m_context.getContentResolver().query(uri, null, null, null, null);
		// first the "search the web" row, then the recipe
		assertEquals(2, c.getCount());
		// Position 1 skips the first row, which is not a recipe.
		c.moveToPosition(1);
		assertEquals("Tomato soup", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
		c.close();
	}
}
