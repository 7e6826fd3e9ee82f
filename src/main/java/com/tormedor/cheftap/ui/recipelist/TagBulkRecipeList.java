/*
 * Shows the recipes of one tag for bulk tagging, with a spinner that switches the list between all
 * recipes and untagged ones. The tag id comes from the intent extra, or from the saved state when
 * the activity is recreated, and the tag is looked up under the database lock. onCreate stops
 * early when recipes are not loaded yet. While the page is resumed it sets
 * RecipeUpgradeService.m_sPauseRecipeUpgrade to true, and onPause sets it back to false.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.tormedor.cheftap.adapters.TagBulkRecipeAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.importer.services.RecipeUpgradeService;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.ui.AppCompatListActivity;

/**
 * Gives the user the recipe list for the selected tag.
 */
public class TagBulkRecipeList extends AppCompatListActivity {
    private static final String LOG_TAG = "TagBulkRecipeList";
    
    // Data Members    
    private Tag               		m_tag                    		;

    /**
     * Adapter that the spinner handler switches between showing all recipes and showing untagged
     * ones.
     */
    private TagBulkRecipeAdapter    m_adapter                       ;



    /**
     * Checks if recipes loaded and sets up our page
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        
        // Stop here if recipes are not loaded yet.
        if( !RecipeListFragment.checkRecipesLoaded( this ) ){
            // Everything below is skipped in this case, so no content view is set and m_tag and
            // m_adapter stay unset.
            return;
        }
        
        // Set up main UI
        ActionBar action = getSupportActionBar();
        action.setDisplayHomeAsUpEnabled(true);
        action.setTitle( R.string.tag_recipe_list );
        
        // Must run before the tag name and the adapter below, which both read m_tag.
        init( savedInstanceState );
        
        this.setContentView( R.layout.tag_bulk_recipe_list );

        
        // Set up our list
        TextView tvName = (TextView) findViewById( R.id.tag_name );
        tvName.setText(m_tag.getTagText());

        m_adapter = new TagBulkRecipeAdapter( this, m_tag );
        setListAdapter(m_adapter);


        // Set up the spinner
        ArrayAdapter<CharSequence> adapter =
                    ArrayAdapter.createFromResource(this,
                            R.array.tag_bulk_recipe_list_filter, R.layout.spinner_view );

        adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );

        Spinner spFilter = (Spinner) findViewById( R.id.filter );
        spFilter.setAdapter( adapter );
        spFilter.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The position indexes the tag_bulk_recipe_list_filter array: 0 shows all recipes,
                // 1 shows untagged ones, and any other position keeps the current filter.
                switch (position) {
                    case 0:
                        m_adapter.showAll();
                        break;
                    case 1:
                        m_adapter.showUntagged();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        } );
    }   // Activity::OnCreate()

    
    private void init( Bundle savedInstanceState ) {
        // The lookup holds the shared database lock, so it cannot overlap other code that holds
        // the same lock.
        synchronized( ChefTapDBAdapter.dbLock ) {
            // On recreation the saved id wins over the intent extra; both are stored under the
            // same key.
            if( savedInstanceState != null ) {
                m_tag = ChefTapDBAdapter.getInstance( this ).getTag( savedInstanceState.getString( "com.cheftap.selected_tag" ) );
            } else {
                m_tag = ChefTapDBAdapter.getInstance( this ).getTag( getIntent().getStringExtra( "com.cheftap.selected_tag" ) );
            }
        }
    }   // TagBulkRecipeList::init()


    
    /***************************************
     * MENU
     ***************************************/
    
    /**
     * Setup the menu.  Nothing special right now.
     */
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        getMenuInflater().inflate( R.menu.done, menu );
        return true;
    }   // TagBulkRecipeList::onCreateOptionsMenu()
    
    
    /**
     * Menu selection handler.  Home and Done both close the page.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        // Home and Done both close the page and return true; any other item returns false so that
        // other handlers can still take it.
        switch( item.getItemId() ) {
	        case android.R.id.home:
	            finish();
	            break;
            case R.id.done : 
                finish();
                break;
            default:
                return false;
        }

        return true;
    }   // TagBulkRecipeList::onOptionsItemSelected()    

    /**
     * Saves the selected tag id.
     */
    @Override public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );

        // Saved under the same key the intent uses, so init finds the tag in either source.
        outState.putString( "com.cheftap.selected_tag", m_tag.getId() );
    }   // TagBulkRecipeList::onSaveInstanceState

    @Override
    protected void onPause() {
        // Cleared before super.onPause so the flag is false once this page leaves the foreground.
        RecipeUpgradeService.m_sPauseRecipeUpgrade = false;
        super.onPause();
    }   // TagBulkRecipeList::onPause()

    @Override
    protected void onResume() {
        super.onResume();

        // Set only while this page is resumed; onPause sets it back.
        RecipeUpgradeService.m_sPauseRecipeUpgrade = true;
    }

}   // class TagBulkRecipeList
