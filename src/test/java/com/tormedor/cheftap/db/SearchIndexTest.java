package com.tormedor.cheftap.db;

import static org.junit.Assert.assertEquals;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.providers.ChefTapContract;
import com.tormedor.cheftap.providers.ChefTapProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The search index follows the saved recipes: a suggestion picked in the search dialog leads, as
 * MainActivity resolves it, to its recipe; a renamed recipe is found by its new words only, and a
 * deleted one no more.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchIndexTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
	}

	@Test
	public void searchFollowsTheSavedRecipes()
	{
		Robolectric.buildContentProvider(ChefTapProvider.class).create(ChefTapContract.AUTHORITY);
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Tomato soup");
		recipe.addRecipeItem(new ClassResult("4 ripe tomatoes", ClassResult.CLASSES.INGREDIENTS, 1f));
		db.saveRecipe(recipe);
		String id = recipe.getId(m_context);

		// a suggestion's data id, as the ACTION_VIEW intent carries it, resolves to the recipe
		List<String> found = suggest("ripe");
		assertEquals(1, found.size());
		assertEquals(id, db.getSearchRecipeId(found.get(0)));

		recipe.setTitle("Tomato bisque");
		db.saveRecipe(recipe);
		assertEquals(0, suggest("soup").size());
		assertEquals(1, suggest("bisque").size());

		db.deleteRecipe(recipe);
		assertEquals(0, suggest("tomato").size());
	}

	/** The intent data ids of the recipe rows the search dialog is offered for the text */
	private List<String> suggest(String text)
	{
		Uri uri = Uri.parse("content://" + ChefTapContract.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + text);
		Cursor c = m_context.getContentResolver().query(uri, null, null, null, null);
		List<String> ids = new ArrayList<>();
		while (c.moveToNext())
		{
			String dataId = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID));
			if (!"-1".equals(dataId))
			{
				ids.add(dataId);
			}
		}
		c.close();
		return ids;
	}
}
