/*
 * Lists the recipe boxes that can be imported and opens the chosen one in FeedViewActivity. The
 * row's RecipeBoxInfo code picks the start URL and is passed on as the box type. The two codes
 * checked by name just start the feed view, while any other code starts it for a result, so a
 * successful import also closes this list. Below Lollipop an alert explains the requirement, and
 * its only button closes the activity.
 */
package com.tormedor.cheftap.holo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tormedor.cheftap.adapters.RecipeBoxListAdapter;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.boximport.RecipeBoxInfo;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.feeds.FeedViewActivity;
import com.tormedor.cheftap.logging.Log;

public class RecipeBoxListActivity extends AppCompatActivity {

    public static final String LOG_TAG = "RecipeBoxListActivity";


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setTitle(R.string.import_recipe_box);

        actionBar.setDisplayHomeAsUpEnabled( true );


        init(savedInstanceState);

        // The layout must be set before findViewById, or the list lookup below finds no view.
        setContentView(R.layout.recipe_box_list);

        ListView lv = (ListView) findViewById(R.id.recipe_box_list);
		lv.setAdapter(new RecipeBoxListAdapter(this));

		// Setup the onSelect, onClick stuff.
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The position indexes the adapter's RecipeBoxInfo items, and the item's code decides
            // which start page is opened.
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ListView lv = (ListView) findViewById(R.id.recipe_box_list);
                if (((RecipeBoxInfo) lv.getAdapter().getItem(position)).getCode().equals("all_recipes")) {
                    Intent i = new Intent(RecipeBoxListActivity.this, FeedViewActivity.class);
                    i.putExtra("com.cheftap.rss_item_url", "https://allrecipes.com/cook/my/favorites/");
                    i.putExtra("com.cheftap.recipe_box_type", ((RecipeBoxInfo) lv.getAdapter().getItem(position)).getCode());
                    startActivity(i);
                }
                else // All Recipes UK
                    if( ((RecipeBoxInfo) lv.getAdapter().getItem(position)).getCode().equals("all_recipes_uk") ) {
                        Intent i = new Intent(RecipeBoxListActivity.this, FeedViewActivity.class);
                        i.putExtra("com.cheftap.rss_item_url", "https://allrecipes.co.uk/cooks/my-stuff/my-saved-recipes.aspx");
                        i.putExtra("com.cheftap.recipe_box_type", ((RecipeBoxInfo) lv.getAdapter().getItem(position)).getCode());
                        startActivity(i);
                }
				else {
                    // Any code other than the two checked above lands here, so a new box type gets
                    // this start page unless it is given its own branch.
                    Intent i = new Intent(RecipeBoxListActivity.this, FeedViewActivity.class);
					i.putExtra( "com.cheftap.rss_item_url", "http://www.epicurious.com/?action=login&returnto=/user/recipe-box/all-recipes" );
					i.putExtra( "com.cheftap.recipe_box_type", ((RecipeBoxInfo) lv.getAdapter().getItem(position)).getCode() );
					// The request code is matched in onActivityResult, so a successful import
					// closes this list as well.
					startActivityForResult(i,RequestCodes.IMPORT_BOX);
				}
			}
		});

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            String androidVersionName = UserInfo.getAndroidName();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.box_import_android_api_requirement_title);
            // The message is filled with the device's release string and the name given by
            // UserInfo.
            builder.setMessage(getString(R.string.box_import_android_api_requirement_body,
                    android.os.Build.VERSION.RELEASE,
                    androidVersionName));
            // The button closes the whole activity, since box import cannot go on below Lollipop.
            builder.setNeutralButton( R.string.button_text_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick( DialogInterface dialogInterface, int i ) {
                    RecipeBoxListActivity.this.finish();
                }
            });
            AlertDialog dlg = builder.create();
            dlg.show();
        }
    }

    private void init( Bundle icicle ) {
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ) {
            case android.R.id.home: {
                finish();
                break;
            }
        }
        return( super.onOptionsItemSelected(item) );
    }

    @Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		switch(requestCode) {
			// The IMPORT_BOX case runs on into default, which only breaks, so any result other
			// than RESULT_OK, such as backing out, leaves the list open.
			case RequestCodes.IMPORT_BOX: {
				if( resultCode == RESULT_OK ) {
					finish();
				}
			}
			default:
				break;
	    }
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume() {
		super.onResume();
        try {
            // A tracking failure is logged, so it cannot stop the activity from resuming.
            ChefTapApp.tracker.trackPageView("RecipeBoxListActivity");
        } catch( Throwable tr ) {
            Log.w( LOG_TAG, tr );
        }
	}

	
}
