/*
 * The test saves two recipes, then writes queue rows straight into the adapter's database file and
 * runs RecipeUpgradeService. It polls needsRecipeUpgrade until the queue empties. It then checks
 * three things: the queued recipe lives under a different id with its items intact, the unqueued
 * one is untouched, and the row naming no recipe did not stop the queue from emptying.
 */
package com.tormedor.cheftap.importer.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The re-id upgrade that the splash screen starts: each recipe queued in recipes_to_upgrade is
 * saved again under a new id and the old one deleted; a queued id without a recipe is dropped.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipeUpgradeServiceTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
	}

	@Test
	public void queuedRecipesGetNewIds() throws Exception
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		List<String> ids = new ArrayList<>();
		for (String title : new String[]{"Apple pie", "Bean soup"})
		{
			Recipe recipe = new Recipe(m_context);
			recipe.setTitle(title);
			recipe.addRecipeItem(new ClassResult("1 cup " + title, ClassResult.CLASSES.INGREDIENTS, 1f));
			db.saveRecipe(recipe);
			ids.add(recipe.getId(m_context));
		}
		// the queue as a database from before version 14 holds it: the pie, and a recipe long gone
		SQLiteDatabase file = SQLiteDatabase.openDatabase(m_context.getDatabasePath("nombox.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// A second connection to nombox.db inserts the rows without any adapter method. Closing it
		// before needsRecipeUpgrade lets the adapter see them.
		file.execSQL("INSERT INTO recipes_to_upgrade(id) VALUES(?)", new Object[]{ids.get(0)});
		// "gone" matches no recipe, so the queue can only empty if the service drops such rows.
		file.execSQL("INSERT INTO recipes_to_upgrade(id) VALUES(?)", new Object[]{"gone"});
		file.close();
		assertTrue(db.needsRecipeUpgrade());

		// The service works off the main thread. The loop idles the main looper and sleeps 20 ms,
		// at most 1000 times, until the queue is empty.
		Robolectric.buildService(RecipeUpgradeService.class).create().startCommand(0, 1);
		for (int i = 0; i < 1000 && ChefTapDBAdapter.getInstance(m_context).needsRecipeUpgrade(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		db = ChefTapDBAdapter.getInstance(m_context);
		assertFalse(db.needsRecipeUpgrade());
		Recipe old = db.getRecipe(ids.get(0));
		// The old id may be removed outright or kept with a deletion date; either passes.
		assertTrue(old == null || old.getDateDeleted() != null);
		assertEquals("Bean soup", db.getRecipe(ids.get(1)).getTitle());
		String pie = null;
		// The test does not know the new id, so it finds the pie by title in the A-to-Z list.
		for (RecipeListItem item : db.getRecipeListByA2Z())
		{
			if (item.getTitle().equals("Apple pie"))
			{
				pie = item.getId();
			}
		}
		assertNotEquals(ids.get(0), pie);
		Recipe upgraded = db.getRecipe(pie);
		// The last item is the ingredient line, so the items were copied under the new id.
		assertEquals("1 cup Apple pie", upgraded.getRecipe().get(upgraded.getRecipe().size() - 1).getText());
	}
}
