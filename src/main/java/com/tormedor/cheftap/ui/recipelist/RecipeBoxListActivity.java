/*
 * Lists the recipe boxes that can be imported, and on a tap opens FeedViewActivity with a starting
 * URL and the box code. The two allrecipes codes start it as a plain activity. Every other code
 * starts it for a result under IMPORT_BOX, and onActivityResult closes this list when that import
 * returns RESULT_OK.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.adapters.RecipeBoxListAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.ui.boximport.RecipeBoxInfo;
import com.tormedor.cheftap.ui.feeds.FeedViewActivity;

import java.util.Objects;

/**
 *  Displays a list of recipe boxes the user can import from.
 */
public class RecipeBoxListActivity extends AppCompatActivity {

    public static final String LOG_TAG = "RecipeBoxListActivity" ;

    /**
     * Sets up our page
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Set up main UI
        ActionBar action = getSupportActionBar();
        // requireNonNull throws at once if the theme gives no action bar, so the
        // setDisplayHomeAsUpEnabled call below never runs on null.
        Objects.requireNonNull(action).setTitle( R.string.import_recipe_box );
        action.setDisplayHomeAsUpEnabled(true);
        
     	// init has an empty body, so this call currently changes nothing.
     	init( savedInstanceState );

        this.setContentView(R.layout.recipe_box_list);
        
        ListView   box_list = (ListView)findViewById(R.id.recipe_box_list);
        box_list.setAdapter(new RecipeBoxListAdapter(this));
        box_list.setOnItemClickListener((( parent, view, position, id ) -> {
            ListView    boxList = (ListView)findViewById(R.id.recipe_box_list);
            // The list is looked up again and the tapped item is read from its adapter; the item's
            // code decides which URL is used.
            String      strCode = ((RecipeBoxInfo)boxList.getAdapter().getItem(position)).getCode();
        	switch( strCode ) {
        		case "all_recipes_uk" :
					Intent intent = new Intent(RecipeBoxListActivity.this, FeedViewActivity.class );
					intent.putExtra( "com.cheftap.rss_item_url", "https://allrecipes.co.uk/cooks/my-stuff/my-saved-recipes.aspx" );
					intent.putExtra( "com.cheftap.recipe_box_type", ((RecipeBoxInfo)boxList.getAdapter().getItem(position)).getCode() );
				    startActivity(intent);        			            			
        			break;

        		case "all_recipes" :
					Intent intent0 = new Intent(RecipeBoxListActivity.this, FeedViewActivity.class );
					intent0.putExtra( "com.cheftap.rss_item_url", "https://allrecipes.com/cook/my/favorites/" );
					intent0.putExtra( "com.cheftap.recipe_box_type", ((RecipeBoxInfo)boxList.getAdapter().getItem(position)).getCode() );
				    startActivity(intent0);        			            			
	    			break;

        		// Catches every code other than the two allrecipes ones, so any other box type
        		// opens the epicurious login URL.
        		default :
		            Intent importRecipeBox = new Intent(RecipeBoxListActivity.this, FeedViewActivity.class );
		            importRecipeBox.putExtra( "com.cheftap.rss_item_url", "http://www.epicurious.com/?action=login&returnto=/user/recipe-box/all-recipes" );
		            importRecipeBox.putExtra( "com.cheftap.recipe_box_type", ((RecipeBoxInfo)boxList.getAdapter().getItem(position)).getCode() );
		            // Only this branch is started for a result, so only this import closes the
		            // list when it finishes.
		            startActivityForResult( importRecipeBox, RequestCodes.IMPORT_BOX );
        	}
        }));        
    }   // Activity::OnCreate()


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() ) {
            case android.R.id.home:
                // This is called when the Home (Up) button is pressed in the Action Bar.
                // User Clicked on Back arrow (in ActionBar).  Exit...
                finish();
                break;
        }

        // After finish() the item still goes to the parent handler, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Any other request code, or a cancelled import, leaves the list open.
        if( requestCode == RequestCodes.IMPORT_BOX && resultCode == RESULT_OK ) {
            finish();
        }

        super.onActivityResult( requestCode, resultCode, data );
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void init( Bundle savedInstanceState ) {
    }
   
}   // class RecipeBoxListActivity
