/*
 * Lets the user pick tags, choose whether recipes must match all of them (AND) or any of them
 * (OR), and return that choice to the caller. The starting selection comes from the saved state or
 * the launching intent, and is handed to a TagSelectAdapter that owns the live selection. The AND
 * and OR radio labels show counts that arrive through recipeCount and are redrawn by setupAndOr.
 * Done or Up checks the chosen mode still finds recipes before returning RESULT_OK with the tag
 * ids and filter type.
 */
package com.tormedor.cheftap.holo;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.tormedor.cheftap.adapters.TagSelectAdapter;
import com.tormedor.cheftap.adapters.TagSelectCountListener;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class TagSelectActivity extends AppCompatListActivity implements TagSelectCountListener
{
    private static final String LOG_TAG = "TagSelectActivity";
	private RadioButton   m_viewAnd;
	private RadioButton   m_viewOr;
	/**
	 * Only the starting selection passed to the adapter; after onCreate the adapter's
	 * getSelectedIds is the source of truth for what is checked.
	 */
	ArrayList<String> m_selectedTags = new ArrayList<String>();
	private static final int VIEW_AND = 0;
	private static final int VIEW_OR  = 1;
	/**
	 * Filter mode, VIEW_AND or VIEW_OR; it chooses which count handleDone checks and which filter
	 * type is returned.
	 */
	private int m_view = VIEW_AND;
	/**
	 * Latest recipe counts for the current selection under AND and OR matching, set only through
	 * recipeCount.
	 */
	private int m_andCount = 0;
	private int m_orCount = 0;
		
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
	    init(savedInstanceState);

	    setContentView(R.layout.tag_select_list);

	    // ActionBar Setup
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.tag_select_header);

        findViewById(R.id.tag_list_header);
        m_viewAnd = (RadioButton) findViewById(R.id.tag_select_and);
        m_viewOr = (RadioButton) findViewById(R.id.tag_select_or);
        
   		// Only the AND button has a listener, so any change to its checked state sets the mode:
   		// checked means AND, unchecked means OR.
   		m_viewAnd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
   		{
   			@Override
   			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
   			{
   				if (isChecked)
   				{
   					m_view = VIEW_AND;
   				}
   				else
   				{
   					m_view = VIEW_OR;
   				}
   				setupAndOr();
   			}
   		});
	
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);
        // The adapter must be set before recipeCount below, because setupAndOr reads the selection
        // back from getListAdapter().
        TagSelectAdapter adapter = new TagSelectAdapter(db.getTags(), m_selectedTags, this, this);
        setListAdapter(adapter);
        
        // Seeds both counts for the restored selection so the labels are right before the user
        // touches anything.
        recipeCount(db.getRecipeAndCountByCategory(m_selectedTags),
        		    db.getRecipeOrCountByCategory(m_selectedTags));
        
	    setupAndOr();
	    
	}
	
	/**
	 * Runs for both Done and Up: it returns a result only when the chosen mode matches at least
	 * one recipe, otherwise it shows a dialog and the screen stays open.
	 */
	private void handleDone()	
	{
        ArrayList<String> selected = ((TagSelectAdapter)this.getListAdapter()).getSelectedIds();
        String[] idArray = new String[0];
		String[] selout = selected.toArray(idArray);
		
		// If there are no recipes, prompt the user.
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);
		int numRecipes;
		// The count is recomputed from the database here instead of reading m_andCount or
		// m_orCount.
		if (m_view == VIEW_AND)
		{
			numRecipes = db.getRecipeAndCountByCategory(selected);
		}
		else
		{
			numRecipes = db.getRecipeOrCountByCategory(selected);			
		}
	    // With zero matches the user stays here to change the tags or the mode.
	    if (numRecipes == 0)
	    {
			AlertDialog.Builder d = new AlertDialog.Builder(this);
			d.setTitle(getString(R.string.tag_select_none_found_title));
			d.setMessage(getString(R.string.tag_select_none_found_message));
			d.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					dialog.dismiss();
				}
			});
	
			d.create().show();
	    }
	    else
	    {
	        // The caller gets the ids as a String[] plus a type string naming AND or OR matching.
	        Intent intent = new Intent();
	        intent.putExtra("com.cheftap.selected_tags", selout );
	        intent.putExtra("com.cheftap.selected_tag_type", (m_view == VIEW_AND) ? "com.cheftap.filter_category_and" : "com.cheftap.filter_category_or");
	        setResult(RESULT_OK, intent);
	        finish();
	    }			
	}
	
	/**
	 * Saved state wins over the intent, so a recreated screen keeps the user's edits; if neither
	 * holds the key, m_selectedTags stays the empty list.
	 */
	private void init(Bundle savedInstanceState)
	{
	    String[] selected = null;
	    if (savedInstanceState != null)
	    {
	    	selected = savedInstanceState.getStringArray("com.cheftap.selected_tags");	    	
	    }
	    else
	    {
	    	selected = getIntent().getStringArrayExtra("com.cheftap.selected_tags");	    	
	    }
	    if (selected != null)
	    {
	    	m_selectedTags = new ArrayList<String>( Arrays.asList(selected) );
	    }
	}

	/**
	 * With nothing selected the labels are formatted with an empty string, so no count is shown.
	 */
	private void setupAndOr()
	{
	    ArrayList<String> selected = ((TagSelectAdapter)this.getListAdapter()).getSelectedIds();
	    if (selected.size() > 0)
	    {	    	
	    	m_viewAnd.setText(String.format(getString(R.string.tag_select_and), m_andCount));
	    	m_viewOr.setText(String.format(getString(R.string.tag_select_or), m_orCount));
	    	
	    	// Switches to OR when no recipe has every selected tag but some have at least one; for
	    	// example and=0, or=3 checks the OR button, whose change unchecks AND through its
	    	// listener.
	    	if (m_andCount == 0 && m_orCount != 0)
	    	{
	    		m_viewOr.setChecked(true);
	    	}
	    }
	    else
	    {
	    	// Don't display any counts.
	    	m_viewAnd.setText(String.format(getString(R.string.tag_select_and), ""));
	    	m_viewOr.setText(String.format(getString(R.string.tag_select_or), ""));
	    }
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.clearall_done, menu);
        return true;
    }
    
	@SuppressLint("NewApi")
	@Override
    public boolean onPrepareOptionsMenu(Menu menu)
	{
		int selectedCount = 0;
		// Any failure, such as no adapter yet, is swallowed and leaves the count at 0, so Clear
		// All is then disabled.
		try
		{
		    ArrayList<String> selected = ((TagSelectAdapter)this.getListAdapter()).getSelectedIds();
		    selectedCount = selected.size();
		}
		catch (Throwable e) { }
		
		MenuItem clear = menu.findItem(R.id.clear_all);
		if (selectedCount == 0) 
		{
			clear.setEnabled(false);
		} 
		else
		{
			clear.setEnabled(true);
		}
      
        return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
    	boolean rval = false;
    	
        switch (item.getItemId()) 
        {
        case android.R.id.home: 
        	{
                handleDone();
        		rval = true;
            }
        	break;
        // Clear All empties the adapter's selection and closes without calling setResult, so
        // unlike Done no tag list is returned.
        case R.id.clear_all:
            ((TagSelectAdapter)this.getListAdapter()).clearAll();
            finish();
    		rval = true;
            break;
        case R.id.done:
        	handleDone();
    		rval = true;
            break;
        }
        
        return rval;
    }

    /**
     * Stores the adapter's current selection under the key init reads first, so checked tags
     * survive recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
		String[] idArray = new String[0];
		ArrayList<String> selected = ((TagSelectAdapter)this.getListAdapter()).getSelectedIds();
	    String[] selout = selected.toArray(idArray);
        outState.putStringArray("com.cheftap.selected_tags", selout );
		super.onSaveInstanceState(outState);
    }

	/**
	 * Count callback from TagSelectCountListener, also called once from onCreate; it stores both
	 * counts, then redraws the labels.
	 */
	@SuppressLint("NewApi")
	@Override
	public void recipeCount(int and, int or)
	{
		m_andCount = and;
		m_orCount = or;
		
		setupAndOr();
		
        // Rebuilds the options menu so onPrepareOptionsMenu re-evaluates whether Clear All is
        // enabled.
        invalidateOptionsMenu();
		
		invalidateOptionsMenu();
	}
	
	/**
	 * Page-view tracking runs on every resume, not only on creation.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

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
	}
}
