/*
 * Each test gets its database either through DBOpenHelper on a named file or through the
 * ChefTapDBAdapter singleton, on the Robolectric application context. Two tests open fresh or
 * hand-made files to check the create path and the upgrade from version 27. The third saves a
 * recipe through saveRecipe and reads it back with getRecipe. That checks the order and
 * classification of its items and that its tag shows up both on the recipe and in getTagsInRecipe.
 */
package com.tormedor.cheftap.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A fresh install builds the v54 database from assets/db/dump.sql, and recipes with their items
 * and tags go in and come back out.
 */
@RunWith(RobolectricTestRunner.class)
public class ChefTapDBAdapterTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		// Runs before every test so that static state left by an earlier test does not carry into
		// this one.
		TestStatics.reset();
	}

	@Test
	public void freshDatabaseHasEveryTable()
	{
		// A file name no other test opens makes the helper take its create path.
		// getWritableDatabase is the call that triggers it.
		SQLiteDatabase db = new DBOpenHelper(m_context, "fresh.db", null, ChefTapDBAdapter.DB_VERSION).getWritableDatabase();
		Set<String> tables = new HashSet<>();
		// Filtering on type='table' leaves out indexes, views and triggers, so only real tables
		// can satisfy the checks below.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
		while (c.moveToNext())
		{
			tables.add(c.getString(0));
		}
		c.close();
		for (String table : new String[]{"recipes", "recipe_items", "recipe_items_scaled", "recipe_photos", "tags",
				"recipe_tags", "calendar", "import_blacklist", "recipe_boxes", "url_queue", "post_id", "media_id",
				"recipes_to_upgrade", "grocery_list", "grocery_list_items", "grocery_list_item_groups", "products",
				"grocery_category", "preparsed_ingredients", "related_recipes", "food_menus", "food_menu_items",
				"meals", "meal_items", "meal_slots", "search"})
		{
			// The table name is the failure message, so a missing table is reported by name.
			assertTrue(table, tables.contains(table));
		}
		// SQLiteOpenHelper records the version only after its create or upgrade step returns, so
		// this also shows that step finished.
		assertEquals(ChefTapDBAdapter.DB_VERSION, db.getVersion());
		// the seed rows of the upgrade steps are there too
		c = db.rawQuery("SELECT COUNT(*) FROM grocery_category", null);
		c.moveToFirst();
		// The count is exact, so seed rows inserted twice or skipped on the create path both fail
		// here.
		assertEquals(25, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void upgradeFromV27WithoutTheOldIngredientTables()
	{
		// Creates an empty file stamped as version 27, with none of that version's tables, so the
		// helper must upgrade from 27 rather than create.
		SQLiteDatabase old = m_context.openOrCreateDatabase("v27.db", Context.MODE_PRIVATE, null);
		old.setVersion(27);
		old.close();
		// Asking for DB_VERSION on a file at 27 makes SQLiteOpenHelper call onUpgrade(27,
		// DB_VERSION). Any step that needs the old tables to exist would throw here.
		SQLiteDatabase db = new DBOpenHelper(m_context, "v27.db", null, ChefTapDBAdapter.DB_VERSION).getWritableDatabase();
		assertEquals(ChefTapDBAdapter.DB_VERSION, db.getVersion());
		// The products table existing afterwards shows the upgrade built it without the older
		// tables.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='products'", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void recipeWithItemsAndTagsRoundTrips()
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Pancakes");
		// The items go in as title, two ingredients and one step, and the assertions below index
		// them 0 to 3.
		recipe.addRecipeItem(new ClassResult("Pancakes", ClassResult.CLASSES.TITLES, 1f));
		recipe.addRecipeItem(new ClassResult("1 1/2 cups flour", ClassResult.CLASSES.INGREDIENTS, 1f));
		recipe.addRecipeItem(new ClassResult("2 eggs", ClassResult.CLASSES.INGREDIENTS, 1f));
		recipe.addRecipeItem(new ClassResult("Whisk everything and fry.", ClassResult.CLASSES.STEPS, 1f));
		recipe.addTag(new Tag("Breakfast"));
		db.saveRecipe(recipe);

		Recipe back = db.getRecipe(recipe.getId(m_context));
		assertEquals("Pancakes", back.getTitle());
		ArrayList<ClassResult> items = back.getRecipe();
		// All four items come back, the title line included, so each line is stored on its own.
		assertEquals(4, items.size());
		assertEquals("1 1/2 cups flour", items.get(1).getText());
		assertEquals(ClassResult.CLASSES.STEPS, items.get(3).getClassification());
		assertEquals(1, back.getTags().size());
		assertEquals("Breakfast", back.getTags().get(0).getTagText());
		// getTagsInRecipe is a separate query from getTags, so the one tag must be found through
		// both.
		assertEquals(1, db.getTagsInRecipe(recipe.getId(m_context)).size());
	}
}
