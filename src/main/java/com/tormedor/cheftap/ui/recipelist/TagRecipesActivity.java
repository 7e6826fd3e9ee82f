/*
 * Lists recipes through TagRecipesAdapter so that each recipe's tags can be edited. Tapping a row
 * loads that recipe without its items and keeps it as m_curRecipe. It then opens TagSelectActivity
 * in select mode with the recipe's current tag ids, and the id array that comes back replaces the
 * recipe's tags before the recipe is saved. A spinner switches the adapter between all recipes and
 * untagged ones. While the screen is resumed, RecipeUpgradeService.m_sPauseRecipeUpgrade is held
 * true.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.adapters.TagRecipesAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.importer.services.RecipeUpgradeService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class lists recipes so their tags can be edited, optionally showing only untagged recipes
 */
public class TagRecipesActivity extends AppCompatActivity
{
	private static final String LOG_TAG = "TagRecipesActivity";

	private TagRecipesAdapter m_adapter;
	/**
	 * Recipe whose tags are being edited. It is set on a row tap and read in onActivityResult. Its
	 * id is written by onSaveInstanceState and reloaded at the top of onCreate.
	 */
	private Recipe m_curRecipe = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The tapped recipe is kept across recreation, so the tags chosen for it still apply.
		if (savedInstanceState != null && savedInstanceState.getString("com.cheftap.recipe_id") != null)
		{
			m_curRecipe = ChefTapDBAdapter.getInstance(this).getRecipeNoItems(savedInstanceState.getString("com.cheftap.recipe_id"), false);
		}

		// Nothing to do if there are no recipes loaded
		if (!RecipeListFragment.checkRecipesLoaded(this))
		{
			// Returning here skips setContentView, so no list, adapter, spinner or listeners are
			// created.
			return;
		}

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(R.string.tag_recipes);

		setContentView(R.layout.tag_recipes);

		final ListView list = findViewById(android.R.id.list);

		m_adapter = new TagRecipesAdapter(this);

		list.setAdapter(m_adapter);

		// Each tap reloads the recipe from the database by the row's id rather than using the list
		// item, so the tags sent to TagSelectActivity are the stored ones.
		list.setOnItemClickListener((parent, view, index, id) ->
		{
			final RecipeListItem li = (RecipeListItem) m_adapter.getItem(index);

			final Recipe r = ChefTapDBAdapter.getInstance(this).getRecipeNoItems(li.getId(), false);

			// Recipe is loaded with no items, so set current recipe and go to
			// Category Select activity
			m_curRecipe = r;

			final Intent tagSelect = new Intent(this, TagSelectActivity.class);

			// Pre-populate with any existing tags
			final ArrayList<String> existingTags = new ArrayList<>();
			final ArrayList<Tag> tags = r.getTags();
			for (final Tag t : tags)
			{
				existingTags.add(t.getId());
			}

			// This key must match the one TagSelectActivity reads in init and returns from
			// handleDone.
			tagSelect.putExtra("com.cheftap.selected_tags", existingTags.toArray(new String[] {}));

			// Select mode makes TagSelectActivity skip its zero-recipe check, leave out the
			// uncategorized option and show the add-tag button.
			tagSelect.putExtra(TagSelectActivity.ARG_MODE_SELECT, true);

			// The request code is what lets onActivityResult pick out this result.
			startActivityForResult(tagSelect, RequestCodes.SELECT_TAGS);
		});

        // Spinner positions follow the order of this resource array, and the switch below relies
        // on that order.
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.tag_bulk_recipe_list_filter, R.layout.spinner_view);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		Spinner spinner = findViewById(R.id.filter);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int pos, final long id)
      {
        // Position 0 calls showAll and position 1 calls showUntagged; any other position changes
        // nothing.
        switch (pos)
        {
          case 0:
          {
            TagRecipesActivity.this.m_adapter.showAll();
            break;
          }
          case 1:
          {
            TagRecipesActivity.this.m_adapter.showUntagged();
            break;
          }
        }
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent)
      {
      }
    });
  }

  @Override
  protected void onPause()
  {
    super.onPause();
    RecipeUpgradeService.m_sPauseRecipeUpgrade = false;
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    // Recipe upgrade should be paused
    RecipeUpgradeService.m_sPauseRecipeUpgrade = true;
  }

  @Override
  protected void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (m_curRecipe != null)
    {
      // Uses the same key that onCreate reads back.
      outState.putString("com.cheftap.recipe_id", m_curRecipe.getId(this));
    }
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    switch (item.getItemId())
    {
      case android.R.id.home:
      {
        finish();
        return true;
      }
      default:
      {
        return false;
      }
    }
  }

  /* (non-Javadoc)
   * @see Activity#onActivityResult(int, int, Intent)
   */
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    // An empty array clears the tags and saves the recipe. A first id equal to the uncategorized
    // string is only logged. Otherwise the ids are turned into Tag objects and replace the old
    // tags; for example ["a","b"] becomes the two Tags returned by db.getTags.
    if (requestCode == RequestCodes.SELECT_TAGS)
    {
      if (data != null)
      {
        final String[] existingTags = data.getStringArrayExtra("com.cheftap.selected_tags");

        if (existingTags != null)
        {
          final ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);

          if (existingTags.length == 0)
          {
            m_curRecipe.getTags().clear();
            db.saveRecipeNoItems(m_curRecipe);
          }
          else if (existingTags[0].equalsIgnoreCase(getString(R.string.uncategorized)))
          {
            Log.wtf(LOG_TAG, "Recipe display allowed the 'untagged' tag to be added!!!!");
          }
          else
          {
            final ArrayList<Tag> tags = db.getTags(new ArrayList<>(Arrays.asList(existingTags)));
            m_curRecipe.getTags().clear();
            m_curRecipe.setTags(tags,true);
            db.saveRecipeNoItems(m_curRecipe);
          }
        }
      }
      else
      {
        // With no result intent, the recipe's tags are left as they were.
        Log.w("TagRecipesActivity", "TagSelectActivity returned no results!");
      }
    }
  }
}
