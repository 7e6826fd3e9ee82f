/*
 * Offers the ways to add a recipe: searching in the in-app browser, syncing a recipe box,
 * importing from a typed URL, entering one by hand, or viewing clipping tips. Each option is a
 * click listener set in onCreate. Every option except clipping tips starts its target screen and
 * then finishes this selector. The URL option first checks import rights, then opens the dialog
 * that onCreateDialog builds. That dialog's OK button queues the URL in the database and starts
 * the import service.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.feeds.FeedViewActivity;
import com.tormedor.cheftap.ui.recipedisplay.AddEditRecipeActivity;



public class AddRecipeSelector extends AppCompatActivity {
	/**
	 * Dialog id passed to showDialog by the URL option and matched in onCreateDialog.
	 */
	static final int DIALOG_URL            = 0;

	private static final String LOG_TAG = "AddRecipeSelector";
	
	/**
	 * URL box inside the dialog, assigned each time onCreateDialog inflates it and read by the OK
	 * handler, so it is null until the dialog has been built.
	 */
	private EditText      m_edit         = null;


	
	@Override protected void onCreate( Bundle savedInstanceState) {
		try {
			// Must run before setContentView; any failure is logged and ignored so the screen
			// still opens with its default window.
			requestWindowFeature( Window.FEATURE_NO_TITLE);
		} catch (Throwable t) {
			Log.w(LOG_TAG, t);
		}

		super.onCreate( savedInstanceState);
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			bar.setTitle(R.string.add_a_new_recipe);
		}
		
		setContentView( R.layout.add_recipe_selector);
		
		findViewById( R.id.add_new_internal_browser).setOnClickListener( v -> {
			Intent i = new Intent(AddRecipeSelector.this, FeedViewActivity.class);
			// The extra gives the feed viewer the page to open first.
			i.putExtra("com.cheftap.rss_item_url", "https://www.google.com/search");
			startActivity(i);
			finish();
		});

		findViewById(R.id.add_new_sync).setOnClickListener(v -> {
			startActivity( new Intent( AddRecipeSelector.this, RecipeBoxListActivity.class));
			finish();
		});
		
		findViewById(R.id.add_new_url).setOnClickListener(v -> {
			ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(AddRecipeSelector.this);
			// Users who cannot import get a toast and the selector closes without the dialog: with
			// maxFree 25 and 25 stored recipes the pro-account toast shows, with 10 recipes the
			// free-account toast does.
			if (!db.currentUserCanImport()) {
				ServerInfo info = new ServerInfo(AddRecipeSelector.this);
				int recCnt = db.getRecipeCount();
				if (info.maxFree <= recCnt) {
					Toast.makeText(AddRecipeSelector.this, R.string.toast_need_pro_account, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(AddRecipeSelector.this, R.string.toast_need_free_account, Toast.LENGTH_LONG).show();
				}
				finish();
				
				return;
			}
			showDialog(DIALOG_URL);
		});

		findViewById(R.id.add_new_manually).setOnClickListener(v -> {
			startActivity( new Intent( AddRecipeSelector.this, AddEditRecipeActivity.class));

			finish();
		});

		// Unlike the other options this leaves the selector open.
		findViewById(R.id.clip_tips).setOnClickListener(v -> Server.launchClipTips(AddRecipeSelector.this));

		// Restyle the window title and its divider, if present.
		new Handler().postDelayed(() -> {
			// Ids are looked up by name in the package "com.tormedor.cheftap.beta"; if a name is
			// not found, or the view isn't in this window, findViewById gives null and the null
			// checks skip restyling. Posting delays the lookup by 100 ms, until after onCreate has
			// returned.
			int id = getResources()
					.getIdentifier("title", "id", "com.tormedor.cheftap.beta");
			TextView title = (TextView) getWindow().findViewById(id);
			if (title != null) {
				title.setBackgroundColor(getResources().getColor(R.color.ct_v2_ab_green));
				title.setTextColor(getResources().getColor(R.color.ct_v2_white_gray));
				title.setText(R.string.add_a_new_recipe);
			}

			id = getResources()
					.getIdentifier("titleDivider", "id", "com.tormedor.cheftap.beta");
			View titleDivider = getWindow().findViewById(id);
			if (titleDivider != null) {
				titleDivider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
			}
		}, 100);
	}
	
	
	@Override
	protected void onSaveInstanceState( Bundle outState) {
		super.onSaveInstanceState( outState);
	}




	@Override protected void onDestroy() {
		super.onDestroy();
	}


	@Override
	protected Dialog onCreateDialog( int id) {
		// Only DIALOG_URL is built here; any other id falls through to the default handling.
		switch (id) {
		case DIALOG_URL:
			AlertDialog.Builder dialog = new AlertDialog.Builder( this);
			dialog.setTitle( R.string.add_recipe_selector_web);
			
			LayoutInflater   inflater = LayoutInflater.from( this);
			// Inflated with no parent because the dialog supplies the container through setView.
			View             v        = inflater.inflate( R.layout.single_edit_box, null);
			TextView     instructions = (TextView)v.findViewById( R.id.instructions);
			instructions.setText( R.string.add_recipe_selector_url_tip);
			instructions.setVisibility( View.VISIBLE);
			m_edit = (EditText)v.findViewById( R.id.edit_box);
			m_edit.setHint( R.string.add_recipe_selector_url);
			
			dialog.setView( v);
				
			dialog.setPositiveButton( R.string.button_text_ok, (output, which) -> {
				String  url = m_edit.getText().toString();
				// Blank or whitespace-only input just closes the dialog and leaves the selector
				// open; otherwise the untrimmed text is queued.
				if (0 == url.trim().length()) {
					output.dismiss();
					return;
				}
                ChefTapDBAdapter.getInstance(this).saveURLQueueItem(new URLQueueItem(url, null, true, false, 0));
                // The service is started only after the item is saved, and with the same
                // startImport action that ImportRecipeBoxActivity uses.
                startService(new Intent("com.tormedor.cheftap.startImport", null, getApplicationContext(), ImportService.class));

				output.dismiss();
				finish();
			});
				
			dialog.setNegativeButton( R.string.button_text_cancel, (output, which) -> output.dismiss());
				
			return dialog.create();
		}
	
		return super.onCreateDialog( id);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
