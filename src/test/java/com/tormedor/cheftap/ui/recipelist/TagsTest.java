/*
 * Drives the tag screens end to end: TagEditList's add, rename and delete dialogs,
 * TagRecipesActivity passing a recipe to TagSelectActivity and taking back its choice,
 * TagBulkRecipeList's tick boxes, and the recipe list filtered by chosen tags. Screens are linked
 * by hand: a started intent is read from the shadow, the next activity is built from it, and its
 * result intent is delivered back with receiveResult. The outcome is checked in the database
 * through m_db, while helpers fill and confirm the latest dialog, fake a row's context-menu item
 * and find a view by its text.
 */
package com.tormedor.cheftap.ui.recipelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.adapters.TagBulkRecipeAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Tags: made, renamed and deleted on the tag list (TagEditList), given to a recipe through the
 * tag-recipes screen and TagSelectActivity, or to recipes ticked on its recipe list
 * (TagBulkRecipeList); the recipe list filtered by tags chosen there.
 */
@RunWith(RobolectricTestRunner.class)
public class TagsTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();
	private ChefTapDBAdapter m_db;
	@Rule
	public final RecipeListHost m_list = new RecipeListHost();

	@Before
	public void setUp()
	{
		// Runs inside the RecipeListHost rule, so the adapter is fetched after TestStatics.reset
		// for this test.
		m_db = ChefTapDBAdapter.getInstance(m_context);
	}

	@Test
	public void addEditAssignAndDeleteATag()
	{
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Pancakes");
		m_db.saveRecipe(recipe);
		// Read after saving, so the id is the one stored in the database.
		String recipeId = recipe.getId(m_context);
		// the recipe list, as SplashActivity's DB task loads it
		RecipeListFragment.setAdapter(m_context);

		// add
		TagEditList tagList = Robolectric.buildActivity(TagEditList.class).setup().get();
		shadowOf(tagList).clickMenuItem(R.id.add_new_tag);
		enterAndConfirm("Breakfast");
		assertEquals("Breakfast", m_db.getTags().get(0).getTagText());
		// One row on screen shows the list was refreshed after the add.
		assertEquals(1, tagList.getListAdapter().getCount());

		// rename from the row's menu
		tagList.onContextItemSelected(rowMenuItem(R.id.edit, tagList.getListView()));
		enterAndConfirm("Brunch");
		assertEquals("Brunch", m_db.getTags().get(0).getTagText());
		// Still one tag, so the rename changed the existing tag rather than adding another.
		assertEquals(1, m_db.getTags().size());

		// give it to the recipe: tag-recipes screen -> TagSelectActivity -> back
		TagRecipesActivity tagRecipes = Robolectric.buildActivity(TagRecipesActivity.class).setup().get();
		ListView recipes = tagRecipes.findViewById(android.R.id.list);
		// Clicking the only recipe starts TagSelectActivity; Robolectric does not launch it, so
		// the intent is read back and the activity built from it.
		recipes.performItemClick(recipes.getAdapter().getView(0, null, recipes), 0, 0);
		Intent select = shadowOf(tagRecipes).getNextStartedActivity();
		TagSelectActivity tagSelect = Robolectric.buildActivity(TagSelectActivity.class, select).setup().get();
		View chip = find(tagSelect.findViewById(R.id.tag_list), "Brunch");
		((View) chip.getParent()).performClick();
		tagSelect.onBackPressed();
		// TagSelectActivity's result intent is handed back to the tag-recipes screen, which then
		// stores the chosen tag on the recipe.
		shadowOf(tagRecipes).receiveResult(select, Activity.RESULT_OK, shadowOf(tagSelect).getResultIntent());
		ArrayList<Tag> tags = m_db.getTagsInRecipe(recipeId);
		assertEquals(1, tags.size());
		assertEquals("Brunch", tags.get(0).getTagText());

		// delete: the tag is used by one recipe, so a second warning follows
		tagList.onContextItemSelected(rowMenuItem(R.id.delete, tagList.getListView()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The idle lets the first confirmation finish and the second warning appear before its
		// button is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_db.getTags().isEmpty());
		// Deleting the tag also leaves the recipe with no tags.
		assertTrue(m_db.getTagsInRecipe(recipeId).isEmpty());
	}

	@Test
	public void filterTheListByTags()
	{
		Tag breakfast = new Tag("Breakfast");
		Tag baking = new Tag("Baking");
		Tag dinner = new Tag("Dinner");
		// Dinner is saved but given to no recipe; the last part of this test relies on that.
		for (Tag tag : new Tag[]{breakfast, baking, dinner})
		{
			m_db.addTag(tag);
		}
		for (String title : new String[]{"Banana bread", "Apple pie", "Carrot soup"})
		{
			Recipe recipe = new Recipe(m_context);
			recipe.setTitle(title);
			// Banana bread gets Baking and Breakfast, Apple pie only Baking, Carrot soup nothing.
			if (!title.startsWith("C"))
			{
				recipe.addTag(baking);
			}
			if (title.startsWith("B"))
			{
				recipe.addTag(breakfast);
			}
			m_db.saveRecipe(recipe);
		}
		RecipeListFragment.setAdapter(m_context);
		SlidingFragmentActivity host = m_list.show(new RecipeListFragment());
		shadowOf(Looper.getMainLooper()).idle();

		// the list's tags menu: pick both tags, "any tag", back to the list
		shadowOf(host).clickMenuItem(R.id.recipe_list_tags);
		// The tags menu starts TagSelectActivity; its intent is taken from the shadow to build
		// that screen.
		Intent select = shadowOf(host).getNextStartedActivity();
		TagSelectActivity tagSelect = Robolectric.buildActivity(TagSelectActivity.class, select).setup().get();
		((View) find(tagSelect.findViewById(R.id.tag_list), "Breakfast").getParent()).performClick();
		((View) find(tagSelect.findViewById(R.id.tag_list), "Baking").getParent()).performClick();
		TextView any = tagSelect.findViewById(R.id.button_any_tag);
		assertEquals(View.VISIBLE, tagSelect.findViewById(R.id.and_or_buttons).getVisibility());
		// With two tags picked, the and/or choice shows and the any-tag button's text carries the
		// count 2.
		assertTrue(any.getText().toString(), any.getText().toString().contains("2"));
		// "Any tag" is OR: bread has both tags and pie has Baking, while soup has neither, so two
		// recipes should remain.
		any.performClick();
		tagSelect.onBackPressed();
		assertTrue(tagSelect.isFinishing());
		shadowOf(host).receiveResult(select, Activity.RESULT_OK, shadowOf(tagSelect).getResultIntent());
		// Idles for a second rather than only running pending tasks, so work posted with a delay
		// also runs before the grid is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		GridView grid = host.findViewById(R.id.recipe_grid);
		ArrayList<String> titles = new ArrayList<>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
		{
			titles.add(((RecipeListItem) grid.getAdapter().getItem(i)).getTitle());
		}
		// Sorted because the list's order is not under test here.
		Collections.sort(titles);
		assertEquals(Arrays.asList("Apple pie", "Banana bread"), titles);

		// a tag no recipe has: the screen says so and stays open
		Intent none = new Intent(m_context, TagSelectActivity.class).putExtra("com.cheftap.selected_tags", new String[]{dinner.getId()});
		TagSelectActivity empty = Robolectric.buildActivity(TagSelectActivity.class, none).setup().get();
		empty.onBackPressed();
		assertTrue(!empty.isFinishing());
		// Going back is refused: the screen stays open with a dialog showing.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void tickRecipesForATag()
	{
		Tag stews = new Tag("Stews");
		m_db.addTag(stews);
		for (String title : new String[]{"Beef stew", "Lamb stew"})
		{
			Recipe recipe = new Recipe(m_context);
			recipe.setTitle(title);
			m_db.saveRecipe(recipe);
		}
		// The two recipes start untagged, so each should end with exactly one tag.
		RecipeListFragment.setAdapter(m_context);

		// the tag's "choose recipes": tick both rows, then the list is drawn again
		Intent intent = new Intent(m_context, TagBulkRecipeList.class).putExtra("com.cheftap.selected_tag", stews.getId());
		TagBulkRecipeList bulk = Robolectric.buildActivity(TagBulkRecipeList.class, intent).setup().get();
		ListView list = bulk.getListView();
		// Each row click should both tick the row and give its recipe the tag.
		list.getChildAt(0).performClick();
		list.getChildAt(1).performClick();
		((TagBulkRecipeAdapter) list.getAdapter()).notifyDataSetChanged();
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < 2; i++)
		{
			String id = ((RecipeListItem) list.getAdapter().getItem(i)).getId();
			assertEquals(1, m_db.getTagsInRecipe(id).size());
			assertTrue(((CheckBox) list.getChildAt(i).findViewById(R.id.check_recipe)).isChecked());
		}
	}

	@Test
	public void tagsChosenAfterTheScreenWasRecreatedReachTheTappedRecipe()
	{
		Tag soups = new Tag("Soups");
		m_db.addTag(soups);
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Leek soup");
		m_db.saveRecipe(recipe);
		RecipeListFragment.setAdapter(m_context);

		// The controller is kept so the screen can be recreated and ended here, as it is outside
		// the rule.
		ActivityController<TagRecipesActivity> controller = Robolectric.buildActivity(TagRecipesActivity.class).setup();
		ListView recipes = controller.get().findViewById(android.R.id.list);
		recipes.performItemClick(recipes.getAdapter().getView(0, null, recipes), 0, 0);
		Intent select = shadowOf(controller.get()).getNextStartedActivity();
		// turned while TagSelectActivity is open: the tag-recipes screen is made anew
		controller.recreate();
		// The result is built by hand, as TagSelectActivity would return it, since no such screen
		// was created.
		Intent chosen = new Intent().putExtra("com.cheftap.selected_tags", new String[]{soups.getId()});
		shadowOf(controller.get()).receiveResult(select, Activity.RESULT_OK, chosen);
		ArrayList<Tag> tags = m_db.getTagsInRecipe(recipe.getId(m_context));
		assertEquals(1, tags.size());
		assertEquals("Soups", tags.get(0).getTagText());
		// Ended here because this activity is not the rule's and would otherwise outlive the test.
		controller.pause().stop().destroy();
	}

	@Test
	public void blankTagNameKeepsTheAddDialogOpen()
	{
		TagEditList tagList = Robolectric.buildActivity(TagEditList.class).setup().get();
		shadowOf(tagList).clickMenuItem(R.id.add_new_tag);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Two spaces count as blank: a toast shows, the dialog stays open and nothing is saved.
		enterAndConfirm("  ");
		assertEquals(m_context.getString(R.string.tag_add_new_error_toast), ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());
		assertTrue(m_db.getTags().isEmpty());

		// The same dialog then accepts a real name and closes.
		enterAndConfirm("Lunch");
		assertEquals("Lunch", m_db.getTags().get(0).getTagText());
		assertFalse(dialog.isShowing());
	}

	/**
	 * Always acts on the latest dialog, so the caller must have opened it first; the idle lets the
	 * confirm's posted work finish.
	 */
	private void enterAndConfirm(String text)
	{
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_box)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A context-menu item for the first row of the list, as a long press gives it */
	private static RoboMenuItem rowMenuItem(int id, ListView list)
	{
		return new RoboMenuItem(id)
		{
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo()
			{
				// Names row 0 with id 0, so every action taken through this item applies to the
				// first row.
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
			}
		};
	}

	/**
	 * Depth-first search for the first TextView whose whole text equals the given text; returns
	 * null when no view matches.
	 */
	private static View find(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
		{
			return view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}
}
