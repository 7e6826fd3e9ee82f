package com.tormedor.cheftap.holo;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.adapters.TagRecipesAdapter;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.holo.dialogs.TagDialog;
import com.tormedor.cheftap.importer.services.RecipeUpgradeService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;

/**
 * Lists recipes so tags can be set one recipe at a time. As the TagDialog listener it saves every
 * checkbox change to the database as soon as it happens.
 */
public class TagRecipesActivity extends AppCompatActivity
    implements TagDialog.TagDialogListener
{
    private static final String LOG_TAG = "TagRecipesActivity";
    private Recipe m_curRecipe = null;
    private TagRecipesAdapter m_adapter;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if ( ! RecipeListFragment.checkRecipesLoaded(this))
        {
            // Recipes are not loaded.
            return;
        }

        // If we have an analytics tracker, track this page or fragment as well.
        try
        {
            ChefTapApp.tracker.trackPageView(LOG_TAG);
        }
        catch (Throwable tr)
        {
            // We had an exception trying to track web page views, but we can ignore it.
            Log.w(LOG_TAG, tr);
        }

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.tag_recipes);

        // This must come before the findViewById calls below, which find nothing without a content
        // view.
        setContentView(R.layout.tag_recipes);

        // Attach our handler to the ListView and the adapter to populate it.
        ListView list = (ListView) findViewById(android.R.id.list);
        m_adapter = new TagRecipesAdapter(this);
        list.setAdapter(m_adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				// Get the item that was clicked.
				RecipeListItem curRecipeItem = (RecipeListItem) m_adapter.getItem(position);
				// Get a reference to the Recipe object from the DB
				m_curRecipe = ChefTapDBAdapter.getInstance(TagRecipesActivity.this).getRecipeNoItems(curRecipeItem.getId(), false);
				
				FragmentManager fm = getSupportFragmentManager();
	            TagDialog dialog = new TagDialog();
	            Bundle args = new Bundle();
	            // The dialog gets only the recipe id, and it passes that id back through
	            // onTagChecked.
	            args.putString("com.cheftap.recipe_id", curRecipeItem.getId());
	            dialog.setArguments(args);
	            dialog.show(fm, "TagDialog");
			}
        });
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
    	        R.array.tag_bulk_recipe_list_filter,
    	        R.layout.spinner_view);
    	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    	
        Spinner spinner = (Spinner) findViewById(R.id.filter);

        spinner.setAdapter(adapter);
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
        	@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
			{
        		// Depending on the selected item, display the appropriate view.
        		// Position '0' just displays all recipes in the Category.
        		// Position '1' displays only recipes without any tags.
        		switch (position)
        		{
        		case 0:
        			m_adapter.showAll();
        			break;
        		case 1:
        			m_adapter.showUntagged();
        			break;
        		}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
 	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
		// Let the background recipe upgrade continue while we are not in front.
		RecipeUpgradeService.m_sPauseRecipeUpgrade = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Holds the background recipe upgrade while this screen is in front. onPause clears the
		// flag again.
		RecipeUpgradeService.m_sPauseRecipeUpgrade = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}
    	    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean rval = false;
    	
        switch (item.getItemId()) 
        {
        // Up just finishes this screen. Any other item returns false and is left unhandled here.
        case android.R.id.home: 
        	{
        		finish();
        		rval = true;
        	}
        	break;
        }
        
        return rval;
    }

	/**
	 * Applies one tag change from the dialog and saves the recipe right away, so each toggle is
	 * stored by itself.
	 */
	@Override
	public void onTagChecked(String recipeId, Tag tag, boolean isChecked) 
	{
		if (m_curRecipe == null)
		{
			// No recipe has been loaded from a click yet, so load it now.
			m_curRecipe = ChefTapDBAdapter.getInstance(TagRecipesActivity.this).getRecipeNoItems(recipeId, false);
		}
		if (isChecked)
		{
			m_curRecipe.addTag(tag);
		}
		else
		{
			m_curRecipe.removeTag(tag);
		}
		
		ChefTapDBAdapter.getInstance(TagRecipesActivity.this).saveRecipeNoItems(m_curRecipe);
	}
}
