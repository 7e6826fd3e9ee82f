/*
 * Seeds three recipes and two tags, loads the list adapter, shows a RecipeListFragment through the
 * RecipeListHost rule, then drives sorts, tag filters, the now-cooking switch and a stored last
 * search against that one fragment. titles reads what the grid holds after each call, and chips
 * reads the filter bar's labels. The steps build on each other: the filter-bar checks rely on the
 * search set earlier still being in force while tags change.
 */
package com.tormedor.cheftap.ui.recipelist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.GridView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;
import com.tormedor.cheftap.adapters.RecipeAdapter;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The recipe list's sorts and filters: A-Z ignores case, never-viewed recipes sort last, tags
 * filter with AND (OR is in TagsTest) and "untagged", the now-cooking list, the last search, and
 * the filter bar's chips.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipeListFilterTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();
	/**
	 * Assigned once the fragment is shown; titles reads it, so it must be set before the first
	 * assertion.
	 */
	private GridView m_grid;
	@Rule
	public final RecipeListHost m_list = new RecipeListHost();

	@Test
	public void sortsAndFilters()
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		Tag breakfast = new Tag("Breakfast");
		Tag baking = new Tag("Baking");
		db.addTag(breakfast);
		db.addTag(baking);
		// Banana bread gets both tags, pie only Baking, soup none; the AND and untagged filters
		// below depend on exactly this split.
		Recipe bread = recipe("banana bread", breakfast, baking);
		Recipe pie = recipe("Apple pie", baking);
		Recipe soup = recipe("Carrot soup");
		// Pie is the only now-cooking recipe and soup the only viewed one; both flags are set
		// before saving so they reach the database.
		pie.setNowCooking();
		soup.setDateViewed();
		for (Recipe recipe : new Recipe[]{bread, pie, soup})
		{
			db.saveRecipe(recipe);
		}
		// what SplashActivity's DB task does, then the list as MainActivity shows it
		RecipeListFragment.setAdapter(m_context);
		RecipeListFragment list = new RecipeListFragment();
		SlidingFragmentActivity host = m_list.show(list);
		// Runs the main-thread work posted while the fragment was added, so the grid holds the
		// loaded recipes before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		m_grid = host.findViewById(R.id.recipe_grid);

		list.sort(new RecipeListItem.AzSort());
		// "banana bread" is lowercase on purpose: a plain case-sensitive order would put it after
		// "Carrot soup", since lowercase letters sort after uppercase ones.
		assertEquals(Arrays.asList("Apple pie", "banana bread", "Carrot soup"), titles());
		list.sort(new RecipeListItem.ViewedSort());
		// Soup is the only recipe with a viewed date, so it is first and the two never-viewed ones
		// follow.
		assertEquals("Carrot soup", titles().get(0));

		// Back to A-Z so the filtered results below have a known order.
		list.sort(new RecipeListItem.AzSort());
		list.setTags(new ArrayList<>(Arrays.asList(breakfast, baking)), RecipeAdapter.FILTER_AND);
		// AND keeps only recipes with both tags: pie has Baking alone, so only bread remains.
		assertEquals(Arrays.asList("banana bread"), titles());
		list.setTags(new ArrayList<>(Arrays.asList(new Tag("Untagged", "Untagged"))), RecipeAdapter.FILTER_OR);
		// Soup is the only recipe with no tags, so it is all that the untagged tag leaves.
		assertEquals(Arrays.asList("Carrot soup"), titles());

		list.setNowCooking(true);
		assertEquals(Arrays.asList("Apple pie"), titles());
		list.setNowCooking(false);
		list.clearFilter();
		// Three again shows clearFilter dropped the tag filter and the now-cooking switch is off.
		assertEquals(3, titles().size());

		// a search, as MainActivity stores it and sets the filter
		Preferences.getDefaultSharedPreferences(m_context, true).edit().putString("LastSearch", "soup").commit();
		// The filter is named as MainActivity names it; with "soup" stored, only Carrot soup
		// matches.
		list.setFilter(host, "com.cheftap.filter_last_search", null, "Search");
		assertEquals(Arrays.asList("Carrot soup"), titles());

		// two refreshes with the search and a tag: the filter bar shows each chip once
		list.setTags(new ArrayList<>(Arrays.asList(baking)), RecipeAdapter.FILTER_OR);
		// Repeated with the same tag so a chip added on each refresh would show up as a duplicate;
		// the search chip stays ahead of the tag chip.
		list.setTags(new ArrayList<>(Arrays.asList(baking)), RecipeAdapter.FILTER_OR);
		assertEquals(Arrays.asList("soup", "Baking"), chips(host));

		// a second search, then a tag dropped from the filter: the bar keeps no stale chip
		Preferences.getDefaultSharedPreferences(m_context, true).edit().putString("LastSearch", "bread").commit();
		list.setFilter(host, "com.cheftap.filter_last_search", null, "Search");
		list.setTags(new ArrayList<>(Arrays.asList(breakfast, baking)), RecipeAdapter.FILTER_AND);
		// Narrowing AND from two tags to one must drop the Baking chip, and the "bread" search
		// must replace "soup".
		list.setTags(new ArrayList<>(Arrays.asList(breakfast)), RecipeAdapter.FILTER_AND);
		assertEquals(Arrays.asList("bread", "Breakfast"), chips(host));
		// Bread matches both the search and the Breakfast tag, so it is the only recipe left.
		assertEquals(Arrays.asList("banana bread"), titles());
	}

	/**
	 * Labels in the order the filter bar holds its chips.
	 */
	private List<String> chips(SlidingFragmentActivity host)
	{
		List<String> chips = new ArrayList<>();
		for (ChipInterface chip : ((ChipsInput) host.findViewById(R.id.filter_bar)).getChips())
		{
			chips.add(chip.getLabel());
		}
		return chips;
	}

	/**
	 * Builds an unsaved recipe; the caller saves it after setting any flags.
	 */
	private Recipe recipe(String title, Tag... tags)
	{
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle(title);
		for (Tag tag : tags)
		{
			recipe.addTag(tag);
		}
		return recipe;
	}

	private List<String> titles()
	{
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < m_grid.getAdapter().getCount(); i++)
		{
			Object item = m_grid.getAdapter().getItem(i);
			// Only recipe items are counted, so the sizes asserted are counts of recipes.
			if (item instanceof RecipeListItem)
			{
				titles.add(((RecipeListItem) item).getTitle());
			}
		}
		return titles;
	}
}
