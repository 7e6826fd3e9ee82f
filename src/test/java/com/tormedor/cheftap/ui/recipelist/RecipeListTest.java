/*
 * Three checks of MainActivity's screens under Robolectric: the recipe grid filled from recipes
 * saved to the database, a row of the multiple-recipe save list for an untitled recipe, and the
 * text rows of the slide-out menu. The RecipeListHost rule resets static state before each test
 * and ends the list's hosting activity afterwards, while the slide-out test builds its own
 * activity.
 */
package com.tormedor.cheftap.ui.recipelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.adapters.MultipleRecipeSaveAdapter;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.ui.Screens;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The recipe list that MainActivity holds, behind the start-up checks: it shows the recipes of
 * the database once SplashActivity's DB task has loaded them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipeListTest
{
	@Rule
	public final RecipeListHost m_list = new RecipeListHost();

	@Test
	public void recipeListShowsTheDatabasesRecipes()
	{
		Context context = RuntimeEnvironment.getApplication();
		// Saved before the adapter is loaded so that the load finds both recipes.
		for (String title : new String[]{"Apple pie", "Bean soup"})
		{
			Recipe recipe = new Recipe(context);
			recipe.setTitle(title);
			ChefTapDBAdapter.getInstance(context).saveRecipe(recipe);
		}
		// what SplashActivity's DB task does
		RecipeListFragment.setAdapter(context);

		// Takes the fragment MainActivity hands out rather than a new one, so that path is what
		// gets shown.
		RecipeListFragment list = MainActivity.getRecipeListFragment();
		SlidingFragmentActivity host = m_list.show(list);
		// Lets the posted loading work run before the grid is read.
		shadowOf(Looper.getMainLooper()).idle();

		GridView grid = host.findViewById(R.id.recipe_grid);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
		{
			Object item = grid.getAdapter().getItem(i);
			// Only recipe items are collected, so any other kind of grid item is left out of the
			// titles.
			if (item instanceof RecipeListItem)
			{
				titles.add(((RecipeListItem) item).getTitle());
			}
		}
		assertEquals(2, list.getRecipeCount());
		// No sort is chosen, so the titles are checked by membership, not order; the list goes in
		// the message to show what was there.
		assertTrue(titles.toString(), titles.contains("Apple pie") && titles.contains("Bean soup"));
	}

	@Test
	public void multipleRecipeSaveRowShowsTheRecipeText()
	{
		Context context = RuntimeEnvironment.getApplication();
		Recipe recipe = new Recipe(context);
		// The recipe has one ingredient line and no title, so its row can only show that text.
		recipe.addRecipeItem(new ClassResult("1 lb beans", ClassResult.CLASSES.INGREDIENTS, 1f));
		ArrayList<Recipe> recipes = new ArrayList<>();
		recipes.add(recipe);

		// an untitled recipe found on a page: its row shows the start of its text
		View row = new MultipleRecipeSaveAdapter(context, recipes).getView(0, null, new android.widget.FrameLayout(context));
		assertTrue(Screens.shows(row, "1 lb beans"));
	}

	@Test
	public void slideOutShowsItsRows() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Recipe recipe = new Recipe(context);
		recipe.setTitle("Apple pie");
		ChefTapDBAdapter.getInstance(context).saveRecipe(recipe);

		// the slide-out in its frame behind the content, as MainActivity places it
		SlidingFragmentActivity host = Robolectric.buildActivity(SlidingFragmentActivity.class).setup().get();
		// The frame must be set as the behind view first, so the fragment transaction has a
		// container with that id.
		host.setBehindContentView(R.layout.slideout_frame);
		host.getSupportFragmentManager().beginTransaction().add(R.id.slideout_frame, new MainSlideoutFragment()).commitNow();
		shadowOf(Looper.getMainLooper()).idle();

		View menu = host.findViewById(R.id.slideout_frame);
		for (String row : new String[]{"1 of ", "Sign up", "Sign in", "Categories"})
		{
			// The row text is the failure message, so a failing run names the missing row.
			assertTrue(row, Screens.shows(menu, row));
		}
	}
}
