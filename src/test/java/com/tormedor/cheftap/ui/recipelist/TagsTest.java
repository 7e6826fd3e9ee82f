package com.tormedor.cheftap.ui.recipelist;

import static org.junit.Assert.assertEquals;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Tags: made, renamed and deleted on the tag list (TagEditList), given to a recipe through the
 * tag-recipes screen and TagSelectActivity, and its untagged filter.
 */
@RunWith(RobolectricTestRunner.class)
public class TagsTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();
	private final ChefTapDBAdapter m_db = ChefTapDBAdapter.getInstance(m_context);

	@Test
	public void addEditAssignAndDeleteATag()
	{
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Pancakes");
		m_db.saveRecipe(recipe);
		String recipeId = recipe.getId(m_context);
		// the recipe list, as SplashActivity's DB task loads it
		RecipeListFragment.setAdapter(m_context);

		// add
		TagEditList tagList = Robolectric.buildActivity(TagEditList.class).setup().get();
		shadowOf(tagList).clickMenuItem(R.id.add_new_tag);
		enterAndConfirm("Breakfast");
		assertEquals("Breakfast", m_db.getTags().get(0).getTagText());
		assertEquals(1, tagList.getListAdapter().getCount());

		// rename from the row's menu
		tagList.onContextItemSelected(rowMenuItem(R.id.edit, tagList.getListView()));
		enterAndConfirm("Brunch");
		assertEquals("Brunch", m_db.getTags().get(0).getTagText());
		assertEquals(1, m_db.getTags().size());

		// give it to the recipe: tag-recipes screen -> TagSelectActivity -> back
		TagRecipesActivity tagRecipes = Robolectric.buildActivity(TagRecipesActivity.class).setup().get();
		ListView recipes = tagRecipes.findViewById(android.R.id.list);
		recipes.performItemClick(recipes.getAdapter().getView(0, null, recipes), 0, 0);
		Intent select = shadowOf(tagRecipes).getNextStartedActivity();
		TagSelectActivity tagSelect = Robolectric.buildActivity(TagSelectActivity.class, select).setup().get();
		View chip = find(tagSelect.findViewById(R.id.tag_list), "Brunch");
		((View) chip.getParent()).performClick();
		tagSelect.onBackPressed();
		shadowOf(tagRecipes).receiveResult(select, Activity.RESULT_OK, shadowOf(tagSelect).getResultIntent());
		ArrayList<Tag> tags = m_db.getTagsInRecipe(recipeId);
		assertEquals(1, tags.size());
		assertEquals("Brunch", tags.get(0).getTagText());

		// delete: the tag is used by one recipe, so a second warning follows
		tagList.onContextItemSelected(rowMenuItem(R.id.delete, tagList.getListView()));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m_db.getTags().isEmpty());
		assertTrue(m_db.getTagsInRecipe(recipeId).isEmpty());
	}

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
				return new AdapterView.AdapterContextMenuInfo(list.getChildAt(0), 0, 0);
			}
		};
	}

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
