/*
 * Presents a menu of ways to add a recipe and sends each choice to its own screen, service or
 * dialog. onCreate wires a click listener on each row; most start another activity and finish this
 * one so Back does not return here. The paste-a-URL row first checks whether the user may import,
 * then opens the DIALOG_URL dialog. onCreateDialog builds that dialog; its OK button queues the
 * entered text in the database and starts ImportService. A runnable posted at the end of onCreate
 * recolors the window's title views.
 */
package com.tormedor.cheftap.holo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.feeds.FeedViewActivity;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;

/**
 * Activity for selecting the "add new recipe" source.
 */
public class AddRecipeSelector extends AppCompatActivity {
	private static final String LOG_TAG = "AddRecipeSelector";
	/**
	 * Dialog id passed to showDialog by the URL row and matched in onCreateDialog.
	 */
	static final int DIALOG_URL = 0;

	/**
	 * Set only when the URL dialog is built, and read later by that dialog's OK handler; null
	 * before the dialog first exists.
	 */
	private EditText m_edit = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Window features must be requested before content is added, so this runs before
			// super.onCreate and setContentView; a failure is only logged and setup continues.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		} catch (Throwable tr) {
			Log.w(LOG_TAG, tr);
		}
		super.onCreate(savedInstanceState);
		try {
			// Analytics failures are logged and swallowed so they cannot stop the screen from
			// being built.
			ChefTapApp.tracker.trackPageView(AddRecipeSelector.class.getName());
		} catch (Throwable tr) {
			Log.w(LOG_TAG, tr);
		}

		ActionBar actionBar = getSupportActionBar();
		// With the no-title feature there may be no action bar, so the title is set only when one
		// exists.
		if (actionBar!=null) {
			actionBar.setTitle(R.string.add_a_new_recipe);
		}
		setContentView(R.layout.add_recipe_selector);

		// Browse the web and clip recipes
		View item = findViewById(R.id.add_new_internal_browser);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AddRecipeSelector.this, FeedViewActivity.class);
				// Opens the in-app browser on a web search page as the starting point for
				// clipping.
				intent.putExtra("com.cheftap.rss_item_url", "https://www.google.com/search");
				startActivity(intent);
				finish();
			}
		});

		// Sync Clip History
			item = findViewById(R.id.add_new_sync);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AddRecipeSelector.this, RecipeBoxListActivity.class);
					startActivity(intent);
					finish();
				}
			});
			// Devices older than Honeycomb get a different subtitle text for the sync row.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				TextView view = (TextView) item.findViewById(R.id.add_new_sync_subtitle);
				view.setText(R.string.add_new_sync_subtitle_gingerbread);
			}

		// Import text file...
		item = findViewById(R.id.add_new_txt);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// launch the instructions activity
				Intent intent = new Intent(AddRecipeSelector.this, ImportTxtInstructions.class);
				startActivity(intent);
			}
		});

		item = findViewById(R.id.add_new_txt);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// launch the instructions activity
				Intent intent = new Intent(AddRecipeSelector.this, ImportTxtInstructions.class);
				startActivity(intent);
			}
		});

		// Import url...
		item = findViewById(R.id.add_new_url);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Warn if the user can't import any more
				ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(AddRecipeSelector.this);
				// When importing is blocked, the recipe count picks the message: with maxFree 10
				// and 10 recipes the user is told to get a pro account, with 5 recipes to sign in.
				// The screen closes in both cases.
				if (!db.currentUserCanImport()) {
					ServerInfo info = new ServerInfo(AddRecipeSelector.this);
					int numRecipes = db.getRecipeCount();

					if (info.maxFree <= numRecipes) {
						// If they are not a paid user, tell them to get a paid account
						Toast.makeText(AddRecipeSelector.this, R.string.toast_need_pro_account, Toast.LENGTH_LONG).show();
					} else {
						// Otherwise they need to login to the server
						Toast.makeText(AddRecipeSelector.this, R.string.toast_need_free_account, Toast.LENGTH_LONG).show();
					}
					finish();
				} else {
					// showDialog creates the dialog through onCreateDialog the first time and
					// reuses it afterwards, so m_edit keeps pointing at the same field.
					showDialog(DIALOG_URL);
				}
			}
		});

		// Add new manually...
		item = findViewById(R.id.add_new_manually);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent( AddRecipeSelector.this, AddEditRecipeActivity.class );
				startActivity(intent);
				finish();
			}
		});

		// Handle the "clip tips" option's click
		item = findViewById(R.id.clip_tips);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Server.launchClipTips( AddRecipeSelector.this );
			}
		});

		// Show the dialog title bar, but tweak its colors for the themes
		Handler hand = new Handler();
		// Looks the title and divider views up by resource name in this package; each is changed
		// only if found, so the runnable does nothing where they don't exist.
		Runnable updateColors = new Runnable() {
			@Override
			public void run() {
				int titleId = getResources().getIdentifier("title", "id", "com.tormedor.cheftap.beta");
				TextView title = (TextView) getWindow().findViewById(titleId);
				if ( title!=null ) {
					title.setBackgroundColor( getResources().getColor(R.color.ct_v2_ab_green) );
					title.setTextColor( getResources().getColor(R.color.ct_v2_white_gray) );
					title.setText(R.string.add_a_new_recipe);
				}
				int titleDividerId = getResources().getIdentifier("titleDivider", "id", "com.tormedor.cheftap.beta");
				View titleDivider = getWindow().findViewById(titleDividerId);
				if ( titleDivider!=null ) {
					titleDivider.setBackgroundColor( getResources().getColor(android.R.color.transparent) );
				}
			}
		};
		// Posted with a 100 ms delay, so it runs after onCreate has returned and the window is set
		// up.
		hand.postDelayed(updateColors, 100L);
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_URL:
				// Create the dialog
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
				alertDialog.setTitle(R.string.add_recipe_selector_web);

				View view = View.inflate(this, R.layout.single_edit_box, null);

				final TextView instructions = (TextView)view.findViewById(R.id.instructions);
				instructions.setText(R.string.add_recipe_selector_url_tip);
				instructions.setVisibility(View.VISIBLE);

				// Setup the edit
				m_edit = (EditText)view.findViewById(R.id.edit_box);
				m_edit.setHint(R.string.add_recipe_selector_url);
				alertDialog.setView(view);


				// Show/handle the buttons
				alertDialog.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = m_edit.getText().toString();
						// Blank or whitespace-only text only closes the dialog; nothing is queued.
						if ( name.trim().length()!=0 ) {
							// Analytics
							try {
								ChefTapApp.tracker.trackEvent("Import", "Paste URL", name, 0);
							} catch ( Throwable tr ) {
								Log.w(LOG_TAG, tr);
							}
							// Queue it and start the import
							ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(AddRecipeSelector.this);
							URLQueueItem urlItem = new URLQueueItem(name, null, true, false, 0);
							// The URL is saved to the import queue before the start intent is
							// sent, and the screen closes once the import is under way.
							db.saveURLQueueItem(urlItem);
							startService(new Intent("com.tormedor.cheftap.startImport", null, getApplicationContext(), ImportService.class));
							dialog.dismiss();
							finish();
						}
						dialog.dismiss();
					}
				});
				alertDialog.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				dialog = alertDialog.create();
				break;
			default:
				// Ids other than DIALOG_URL go to the superclass.
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Also tracked on every resume, not just on creation.
			ChefTapApp.tracker.trackPageView("AddRecipeSelector");
		} catch ( Throwable tr ) {
			Log.w(LOG_TAG, tr);
		}
	}
}
