/*
 * Lets the user choose which recipes carry one tag. The tag id comes from saved state or the
 * intent, init loads that tag, and a TagBulkRecipeAdapter built with it fills the list. A spinner
 * switches the adapter between showing all recipes and only untagged ones. onSaveInstanceState
 * writes the tag id back under the same key that init reads, so the screen survives recreation.
 * While the activity is resumed, the recipe upgrade service's pause flag is set; it is cleared
 * again on pause.
 */
package com.tormedor.cheftap.holo;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.tormedor.cheftap.adapters.TagBulkRecipeAdapter;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.importer.services.RecipeUpgradeService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Tag;

public class TagBulkRecipeList extends AppCompatListActivity {

	private final static String LOG_TAG = "TagBulkRecipeList";

	private Tag m_tag;
	private TagBulkRecipeAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// only continue once the recipes have been loaded
		if (RecipeListFragment.checkRecipesLoaded(this)) {
			// If the recipes are not loaded yet, none of this block runs, so no content view, tag
			// or adapter is set up. Page-view tracking errors are logged and swallowed so they
			// cannot stop the screen from opening.
			try {
				ChefTapApp.tracker.trackPageView(TagBulkRecipeList.class.getName());
			}
			catch (Throwable tr) {
				Log.w(LOG_TAG, tr);
			}

			// get the action bar so we can set the title and a home-as-up indicator
			final ActionBar actionBar = getSupportActionBar();
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.tag_recipe_list);

			// Must run before the tag name is shown and before the adapter is built, since both
			// read m_tag.
			init(savedInstanceState);

			setContentView(R.layout.tag_bulk_recipe_list);

			TextView nameTextView = (TextView)findViewById(R.id.tag_name);
			nameTextView.setText(m_tag.getTagText());

			// create our adapter with a reference to the selected tag so it knows which recipes to 'check'
			m_adapter = new TagBulkRecipeAdapter(this, m_tag);
			setListAdapter(m_adapter);

			// create the display options
			ArrayAdapter<CharSequence> filterAdapter = ArrayAdapter.createFromResource(this, R.array.tag_bulk_recipe_list_filter, R.layout.spinner_view);
			filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			Spinner filter = (Spinner)findViewById(R.id.filter);
			filter.setAdapter(filterAdapter);
			filter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int selectedPosition, long id) {
					// Positions follow the order of the tag_bulk_recipe_list_filter array: 0 shows
					// all recipes and 1 only untagged ones. Any other position leaves the current
					// filter in place.
					switch (selectedPosition) {
						case 0: m_adapter.showAll(); break;
						case 1: m_adapter.showUntagged(); break;
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
	}

	private void init(Bundle savedInstanceState) {
		// The tag lookup runs under the shared database lock. Saved state takes precedence over
		// the intent. Both use the key that onSaveInstanceState writes, so a recreated activity
		// reloads the same tag.
		synchronized (ChefTapDBAdapter.dbLock) {
			if (savedInstanceState != null) {
				String id = savedInstanceState.getString("com.cheftap.selected_tag");
				m_tag = ChefTapDBAdapter.getInstance(this).getTag(id);
			} else {
				String id = getIntent().getStringExtra("com.cheftap.selected_tag");
				m_tag = ChefTapDBAdapter.getInstance(this).getTag(id);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		getMenuInflater().inflate(R.menu.done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// The up arrow and the done item both simply finish the activity.
			case android.R.id.home: // needed to handle the 'home as up'
			case R.id.done:
				// just end this activity
				finish();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Needs m_tag to be set, which onCreate does only after the recipes-loaded check passes.
		outState.putString("com.cheftap.selected_tag", m_tag.getId());
	}

	@Override
	protected void onPause() {
		// The upgrade pause flag is true only while this activity is resumed. It is cleared before
		// super.onPause.
		RecipeUpgradeService.m_sPauseRecipeUpgrade = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			ChefTapApp.tracker.trackPageView("TagBulkRecipeList");
		} catch (Throwable tr) {
			Log.w(LOG_TAG, tr);
		}

		RecipeUpgradeService.m_sPauseRecipeUpgrade = true;
	}
}
