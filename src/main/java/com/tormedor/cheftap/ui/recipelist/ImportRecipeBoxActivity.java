/*
 * Collects the login and sync settings for one recipe-box site, saves them, and runs the site's
 * import while a progress dialog reports on it. A box-type code, taken from saved state or else
 * the launching intent, selects the stored RecipeBoxInfo and the matching RecipeBoxImport; if
 * either is missing the activity finishes at once. The OK menu item calls handleOk, which saves
 * the settings, creates the progress dialog and starts importRecipes with this activity as
 * listener. The listener callbacks then update or dismiss that dialog, mostly through
 * runOnUiThread. They therefore depend on handleOk having created m_progress first. On a finished
 * URL pass the activity starts ImportService, records the sync time and closes with RESULT_OK.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.providers.ChefTapDataAccess;
import com.tormedor.cheftap.ui.boximport.RecipeBoxImport;
import com.tormedor.cheftap.ui.boximport.RecipeBoxImportListener;
import com.tormedor.cheftap.ui.boximport.RecipeBoxInfo;


public class ImportRecipeBoxActivity extends AppCompatActivity implements RecipeBoxImportListener {
	
	private static final String                  LOG_TAG   = "ImportRecipeBoxActivity";


	ChefTapDataAccess m_dataAccess      = null;
	RecipeBoxInfo     m_info            = null;
	RecipeBoxImport   m_box             = null;
	ProgressDialog    m_progress        = null;

	
	/**
	 * Set by stateChange on "getting_urls"; finishedParsing does nothing until it is true.
	 */
	private boolean m_gettingURLs  = false;
	/**
	 * Page number shown in the URL-gathering message, incremented after each use: the first
	 * message shows 1, the next 2.
	 */
	private int     m_curPage      = 1;
	/**
	 * Keeps the success toast in finishedParsing to a single showing.
	 */
	private boolean importToast = false;

	
	@Override protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.recipe_box_import_title);
		}

		m_dataAccess = new ChefTapDataAccess( this);
		setContentView( R.layout.import_recipe_box);
		init( savedInstanceState);

		if ((null == m_info) || (null == m_box)) {
			finish();
			
			return;
		}
		
		((TextView)findViewById( R.id.recipe_box_import_site)).setText( m_info.getName());
		TextView userText = (TextView)findViewById( R.id.recipe_box_import_user);
		// Only these two site codes get their own user label; any other code keeps the layout's
		// text.
		if (m_info.getCode().equals( "all_recipes")) {
			userText.setText( R.string.recipe_box_import_user_allrecipes);
		} else  if (m_info.getCode().equals( "epicurious")) {
			userText.setText( R.string.recipe_box_import_user_epicurious);
		}
		
		TextView passwordText = (TextView)findViewById( R.id.password_text);
		// Boxes with the user login type need only a user name, so every password-related control
		// is hidden.
		if (m_box.getLoginType() == RecipeBoxImport.LoginType.user) {
			passwordText.setVisibility( View.GONE);
		}
		
		final EditText userEdit = (EditText)findViewById( R.id.recipe_box_import_user_edit);
		userEdit.setText( m_info.getUserName());
		
		final EditText passEdit = (EditText)findViewById( R.id.recipe_box_import_pass_edit);
		final Button   showPass = (Button)findViewById( R.id.recipe_box_import_show_pass);
		final CheckBox check    = (CheckBox)findViewById( R.id.recipe_box_import_remember_check);
		if (m_box.getLoginType() == RecipeBoxImport.LoginType.user) {
			passEdit.setVisibility( View.GONE);
			showPass.setVisibility( View.GONE);
			check.setVisibility( View.GONE);
		} else {
			passEdit.setText( m_info.getPass());
			// One-way reveal: it switches the box to a visible-password input type and hides the
			// button, so the password cannot be masked again from here.
			showPass.setOnClickListener( (View v) -> {
				((EditText)findViewById( R.id.recipe_box_import_pass_edit))
						.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				((Button)findViewById( R.id.recipe_box_import_show_pass))
						.setVisibility( View.INVISIBLE);
			});
			
			// Remember starts checked only when a non-blank password is already stored.
			check.setChecked( 0 == m_info.getPass().trim().length() ? false :  true);
			// This listener and the frequency listener below keep the pair consistent: unchecking
			// remember moves the frequency to position 2, and picking position 0 or 1 checks
			// remember again.
			check.setOnCheckedChangeListener((((CompoundButton buttonView, boolean isChecked) -> {
                        if (!isChecked) {
                            ((Spinner)findViewById( R.id.recipe_box_import_frequency)).setSelection( 2);
                        }
                    })));
		}
		
		final Spinner frequency = (Spinner)findViewById( R.id.recipe_box_import_frequency);
		frequency.setSelection( m_info.getSyncFrequencyPosition());
		frequency.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected( AdapterView<?> parent, View view, int position, long id) {
				if (position < 2) {
					((CheckBox)findViewById( R.id.recipe_box_import_remember_check))
							.setChecked( true);
				}
			}

			@Override
			public void onNothingSelected( AdapterView<?> parent) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.cancel_ok, menu);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected( MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.cancel:
			finish();
			
			return true;
			
		case R.id.ok:
			handleOk();
			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void toggleShowPassword() {
		final EditText passEdit = (EditText)findViewById( R.id.recipe_box_import_pass_edit);
		final Button   showPass = (Button)findViewById( R.id.recipe_box_import_show_pass);
		// Compares the whole input type for equality, so any other type, such as the
		// visible-password type set in onCreate, takes the else branch and becomes a masked
		// password. Each branch relabels the button and rebinds it to this method.
		if (passEdit.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD) {
			((EditText)findViewById( R.id.recipe_box_import_pass_edit))
					.setInputType( InputType.TYPE_NULL);
			
			showPass.setText( R.string.recipe_box_import_hide_pass);
			showPass.setOnClickListener( (View v) -> toggleShowPassword() );
		} else {
			((EditText)findViewById( R.id.recipe_box_import_pass_edit))
					.setInputType( InputType.TYPE_TEXT_VARIATION_PASSWORD);
			
			showPass.setText( R.string.recipe_box_import_show_pass);
			showPass.setOnClickListener( (View v) -> toggleShowPassword() );
		}
	}
	
	private void handleOk() {
		// The typed password is always handed to importRecipes for this run; the remember box
		// decides only whether it is stored.
		String user = ((EditText)findViewById( R.id.recipe_box_import_user_edit))
				.getText().toString().trim();
		String pass = ((EditText)findViewById( R.id.recipe_box_import_pass_edit))
				.getText().toString().trim();
		boolean remember = ((CheckBox)findViewById( R.id.recipe_box_import_remember_check))
				.isChecked();
		int freq = ((Spinner)findViewById( R.id.recipe_box_import_frequency))
				.getSelectedItemPosition();
		
		m_info.setUserName( user);
		// If remember is unchecked, any password m_info already held is cleared.
		if (remember) {
			m_info.setPass( pass);
		} else {
			m_info.setPass( "");
		}
		m_info.setFrequency( freq);
		// Settings are saved before the import starts, so they persist even if the login then
		// fails.
		m_dataAccess.saveRecipeBox( m_info);
		
		// Created before importRecipes is called because the listener callbacks dereference
		// m_progress without a null check.
		m_progress = new ProgressDialog( this);
		m_progress.setTitle( R.string.recipe_box_import_login_title);
		m_progress.setMessage(String.format(getString(R.string.recipe_box_import_login_text), m_info.getName()));
		m_progress.setIndeterminate( false);
		m_progress.show();

		m_box.importRecipes( user, pass, this, null);
	}

	private void init( Bundle savedInstanceState) {
		if (null != savedInstanceState) {
			// Saved state takes precedence over the launching intent; an unknown or missing code
			// leaves m_info and m_box null, and onCreate then finishes.
			m_info = m_dataAccess.getRecipeBox( savedInstanceState.getString( "com.cheftap.recipe_box_type"));
		} else {
			Intent intent = getIntent();
			m_info = m_dataAccess.getRecipeBox( intent.getStringExtra( "com.cheftap.recipe_box_type"));
		}
		if (null != m_info) {
			 m_box = RecipeBoxImport.getBox(this, m_info.getCode());
		}
	}
	

	
	@Override
	protected void onSaveInstanceState( Bundle outState) {
		super.onSaveInstanceState( outState);
		// Stores the intent's extra rather than the code from m_info, so a restored activity
		// reloads the same box it was launched for.
		outState.putString( "com.cheftap.recipe_box_type", getIntent().getStringExtra( "com.cheftap.recipe_box_type"));
	}
	
	@Override
	public void stateChange( final String where) {
		// Any other state string is ignored. The page counter is incremented inside the posted
		// runnable, that is on the UI thread when the message is shown.
		if (where.equals( "getting_urls")) {
			m_gettingURLs = true;
			runOnUiThread( () -> {
                m_progress.setTitle(R.string.recipe_box_import_urls_title);
                m_progress.setMessage(String.format(getString(R.string.recipe_box_import_urls_text), m_curPage++));
            });
		}
	}

	@Override
	public void error(String msg) {
		// Failures while dismissing are swallowed so that the login-failure toast still shows; the
		// activity stays open for another attempt.
		runOnUiThread(() -> {
            try {
                m_progress.dismiss();
            } catch (Throwable t) {

            }
        });
		
		runOnUiThread(() -> Toast.makeText( this, R.string.recipe_box_import_login_fail,  Toast.LENGTH_LONG).show());
	}

	@Override
	public void notResponding() {
		// The dialog is built and shown directly, not through runOnUiThread; any failure, such as
		// the activity no longer being able to show a window, is logged and dropped.
		try {
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle(R.string.import_box_not_responding_title);
			dlg.setMessage(String.format(getString(R.string.import_box_not_responding_body), m_box.getSiteName()));

			// OK closes this screen and sends the restartService broadcast.
			dlg.setNegativeButton(R.string.button_text_ok, (dlg1, which) -> {
                finish();
                dlg1.dismiss();
                sendBroadcast(new Intent("com.tormedor.cheftap.restartService"));
            });
            AlertDialog dlgWin = dlg.create();
			dlgWin.show();
		} catch (Throwable t) {
			Log.w(LOG_TAG, t);
		}
	}
	
	@Override
	public void finishedParsing() {
		// Ignored unless URL gathering has begun, so finishing a login alone neither imports nor
		// closes the screen.
		if (m_gettingURLs) {
            startService(new Intent("com.tormedor.cheftap.startImport", null, getApplicationContext(), ImportService.class));
			runOnUiThread(() -> {
                try {
                    m_progress.dismiss();
                } catch (Throwable t) {

                }
            });

			// The last-sync time is recorded and saved again so the stored box reflects this run.
			m_info.setLastSync();
			m_dataAccess.saveRecipeBox( m_info);
			
			setResult( RESULT_OK);
			finish();
			
			if (!importToast) {
				runOnUiThread(() -> Toast.makeText( this, R.string.recipe_box_import_login_pass,  Toast.LENGTH_SHORT).show());
				importToast = true;
			}
		}
	}


	@Override
	public void onBackPressed() {
		finish();
	}
	
	
	/**
	 * Dismisses the progress dialog so its window does not outlive the activity; the second call
	 * after super.onDestroy is guarded and swallows any failure.
	 */
	@Override protected void onDestroy() {
		if (null != m_progress) {
			m_progress.dismiss();
		}
		super.onDestroy();
		try {
			if (m_progress != null) {
				m_progress.dismiss();
			}
		} catch (Throwable t) {

		}
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig) {
		super.onConfigurationChanged( newConfig);
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
