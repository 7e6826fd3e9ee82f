/*
 * This screen collects a user name, password, "remember" choice and sync frequency for one recipe
 * box site, then starts the import and listens for its callbacks. onCreate loads the box record
 * and the matching importer through init and fills the form, closing at once if either is missing.
 * OK saves the record, shows a progress dialog and hands the credentials to the importer with this
 * activity as listener. The callbacks update that dialog's text, dismiss it with a failure toast,
 * offer a restart when the site is not responding, or start ImportService and close with RESULT_OK
 * once URLs were being gathered.
 */
package com.tormedor.cheftap.holo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.InputType;
import android.view.Menu;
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

import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.boximport.RecipeBoxImport;
import com.tormedor.cheftap.boximport.RecipeBoxImportListener;
import com.tormedor.cheftap.boximport.RecipeBoxInfo;
import com.tormedor.cheftap.holo.dialogs.ThemedProgressDialog;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.providers.ChefTapDataAccess;

public class ImportRecipeBoxActivity extends AppCompatActivity implements RecipeBoxImportListener
{
	private static final String LOG_TAG = "ImportRecipeBoxActivity";
	
    /**
     * Null until OK is pressed; the importer callbacks update and dismiss it.
     */
    ProgressDialog m_progress;
	RecipeBoxInfo m_info;
	RecipeBoxImport m_box;

	ChefTapDataAccess m_dataAccess;			// initialized in onCreate()

	/**
	 * Set by the "getting_urls" state; finishedParsing does nothing until it is true.
	 */
	private boolean m_gettingURLs = false;
	/**
	 * Page number shown in the URL progress text; it starts at 1 and rises by one on each
	 * "getting_urls" state.
	 */
	private int m_curPage = 1;
	/**
	 * Keeps the success toast to one showing per activity instance.
	 */
	private boolean importToast = false;
	
	//***** Begin Lifecycle stuff
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);			
			actionBar.setTitle(R.string.recipe_box_import_title);
		}

		m_dataAccess = new ChefTapDataAccess(this);
		
		setContentView(R.layout.import_recipe_box);

		// init reads the record through m_dataAccess, so it must run after that field is created.
		init(savedInstanceState);
		
		// With no record for the given type key, or no importer for its code, the screen closes
		// immediately.
		if ((m_info != null) && (m_box != null))
		{
			TextView view = (TextView)findViewById(R.id.recipe_box_import_site);
			view.setText(m_info.getName());

			view = (TextView)findViewById(R.id.recipe_box_import_user);
			// Codes other than these two leave the user label at the layout's default text.
			if( m_info.getCode().equals("all_recipes"))
			{
				view.setText(R.string.recipe_box_import_user_allrecipes);
			}
			else if(m_info.getCode().equals("epicurious"))
			{
				view.setText(R.string.recipe_box_import_user_epicurious);
			}
			
			// No password text for bookmarklet version
			view = (TextView)findViewById(R.id.password_text);
			if (m_box.getLoginType() == RecipeBoxImport.LoginType.user)
			{
				view.setVisibility(View.GONE);
			}
			
			EditText et = (EditText)findViewById(R.id.recipe_box_import_user_edit);
			et.setText(m_info.getUserName());
			et = (EditText)findViewById(R.id.recipe_box_import_pass_edit);
			Button but = (Button)findViewById(R.id.recipe_box_import_show_pass);
			CheckBox check = (CheckBox)findViewById(R.id.recipe_box_import_remember_check);
			// No password for bookmarklet version
			if (m_box.getLoginType() != RecipeBoxImport.LoginType.user)
			{
				et.setText(m_info.getPass());
				but.setOnClickListener(
					new View.OnClickListener(){
						public void onClick(View v)
						{
							EditText pass = (EditText)findViewById(R.id.recipe_box_import_pass_edit);
							// Reveals the password once: the button then hides itself, so there is
							// no way back to masked text.
							pass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
							Button show = (Button)findViewById(R.id.recipe_box_import_show_pass);
							show.setVisibility(View.INVISIBLE);
						}					
					});
						
				// The box starts checked only when a non-blank password was stored.
				check.setChecked(m_info.getPass().trim().length() == 0 ? false : true);
				check.setOnCheckedChangeListener(
					new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
						{
							// Unchecking moves the frequency to position 2, the lowest position
							// the spinner listener below permits without a saved password; for
							// example, position 1 becomes 2.
							if (!isChecked)
							{
								Spinner spFreq = (Spinner)findViewById(R.id.recipe_box_import_frequency);
								spFreq.setSelection(2);
							}
						}					
					});						
			}
			else
			{
				et.setVisibility(View.GONE);
				but.setVisibility(View.GONE);
				check.setVisibility(View.GONE);
			}
			
			Spinner sp = (Spinner)findViewById(R.id.recipe_box_import_frequency);
			sp.setSelection(m_info.getSyncFrequencyPosition());
			sp.setOnItemSelectedListener(
				new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
					{
						// Checking the box here fires its listener with isChecked true, which it
						// ignores, so the two listeners cannot loop.
						if (position < 2)
						{
							// If you need a lower rate, you MUST save the password
							CheckBox check = (CheckBox)findViewById(R.id.recipe_box_import_remember_check);
							check.setChecked(true);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) { }
					
				});
		}
		else
		{
			finish();
		}
	}
	
	//****** Begin Overrides
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.cancel_ok, menu);
		return true;
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Home, cancel and ok are consumed here; any other item goes to the superclass.
		boolean result = true;
		switch(item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		case R.id.cancel:
			finish();
			break;
		case R.id.ok:
			handleOk();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return(result);
	}	

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the box type key is kept; on recreation init fetches the record again from the data
		// store using it.
		outState.putString("com.cheftap.recipe_box_type", getIntent().getStringExtra("com.cheftap.recipe_box_type"));
	}



	@Override
	public void onBackPressed()
	{
		finish();
	}



	@Override
	protected void onDestroy()
	{
		// The dialog is dismissed before teardown so its window does not outlive the activity.
		if (m_progress != null)
		{
			m_progress.dismiss();
		}
		
		super.onDestroy();
		
		// The second dismissal ignores anything it throws.
		try
		{
			if (m_progress != null)
			{
				m_progress.dismiss();
			}
		}
		catch(Throwable tr) {}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);		
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		try {
			// Tracking failures are only logged and do not affect the screen.
			ChefTapApp.tracker.trackPageView("ImportRecipeBoxActivity");
		}
		catch (Throwable tr) {
			Log.w(LOG_TAG, tr);			
		}
	}
	
	//**** Begin Methods
	private void toggleShowPassword()
	{
		EditText et = (EditText)findViewById(R.id.recipe_box_import_pass_edit);
		Button but = (Button)findViewById(R.id.recipe_box_import_show_pass);
		if (et.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD)
		{
			EditText pass = (EditText)findViewById(R.id.recipe_box_import_pass_edit);
			pass.setInputType(InputType.TYPE_NULL);
			Button show = (Button)findViewById(R.id.recipe_box_import_show_pass);
			show.setText(R.string.recipe_box_import_hide_pass);
			show.setOnClickListener(
				new View.OnClickListener(){
					@Override
					public void onClick(View v)
					{
						toggleShowPassword();
					}	
				});
		}
		else
		{
			EditText pass = (EditText)findViewById(R.id.recipe_box_import_pass_edit);
			pass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
			Button show = (Button)findViewById(R.id.recipe_box_import_show_pass);
			show.setText(R.string.recipe_box_import_show_pass);			
			show.setOnClickListener(
					new View.OnClickListener(){
						@Override
						public void onClick(View v)
						{
							toggleShowPassword();
						}			
					});		
		}

	}

	/**
	 * Reads and trims the form, stores the password only when "remember" is checked, saves the
	 * record, shows progress and starts the login. The typed password is still passed to
	 * importRecipes even when it is not remembered.
	 */
	private void handleOk()
	{
		EditText userName = (EditText)findViewById(R.id.recipe_box_import_user_edit);
		String userStr = userName.getText().toString().trim();

		EditText passWord = (EditText)findViewById(R.id.recipe_box_import_pass_edit);
		String passStr = passWord.getText().toString().trim();
		
		CheckBox remember = (CheckBox)findViewById(R.id.recipe_box_import_remember_check);
		boolean rememberSelected = remember.isChecked();
		
		Spinner freq = (Spinner)findViewById(R.id.recipe_box_import_frequency);
		int freqPos = freq.getSelectedItemPosition();
		
		// The record is saved before the login starts, so the choices persist even when login
		// fails.
		m_info.setUserName(userStr);
		
		if (rememberSelected)
		{
			m_info.setPass(passStr);
		}
		else
		{
			m_info.setPass("");
		}
		
		m_info.setFrequency(freqPos);
		m_dataAccess.saveRecipeBox(m_info);
		
		// The dialog stays up until error or finishedParsing dismisses it.
		m_progress = new ThemedProgressDialog(new ContextThemeWrapper(this, R.style.Theme_ChefTap_Dialog_Alert));
		m_progress.setTitle(R.string.recipe_box_import_login_title);
		m_progress.setMessage(String.format(getString(R.string.recipe_box_import_login_text), m_info.getName()));
		m_progress.setIndeterminate(false);
		m_progress.show();
		
		m_box.importRecipes(userStr, passStr, this, null);
	}	

	/**
	 * On recreation the type key comes from the saved state, otherwise from the launching intent.
	 * m_box is looked up only when a record exists, so a missing record leaves both fields null.
	 */
	private void init(Bundle savedInstanceState)
	{
		if (savedInstanceState != null)
		{
			// Fetch fresh copy
			m_info = m_dataAccess.getRecipeBox(savedInstanceState.getString("com.cheftap.recipe_box_type"));
		}
		else
		{
			// Fetch fresh copy
			m_info = m_dataAccess.getRecipeBox(getIntent().getStringExtra("com.cheftap.recipe_box_type"));
		}

		if (m_info != null)
		{
			m_box = RecipeBoxImport.getBox(this, m_info.getCode());
		}
	}

	/**
	 * Only "getting_urls" is handled; any other state is ignored.
	 */
	@Override
	public void stateChange(String newState)
	{
		if (newState.equals("getting_urls"))
		{
			m_gettingURLs = true;
			// The dialog is changed on the UI thread, whatever thread delivers the callback.
			runOnUiThread(
				new Runnable(){
					@Override
					public void run()
					{
						m_progress.setTitle(R.string.recipe_box_import_urls_title);
						// Post-increment: the first message shows page 1, the next page 2.
						m_progress.setMessage(String.format(getString(R.string.recipe_box_import_urls_text), m_curPage++));
					}});
		}
	}

	/**
	 * Every error type is reported with the box code, closes the progress dialog and shows the
	 * same login-failure toast.
	 */
	@Override
	public void error(String errorType)
	{
		try {
			ChefTapApp.tracker.trackEvent("Import", "Recipe Box Fail", m_info.getCode() + " " + errorType, 0);
		}
		catch (Throwable tr) {
			Log.w(LOG_TAG, "Google analytics flopped. O_o", tr);			
		}

		runOnUiThread(
			new Runnable(){
				@Override
				public void run()
				{
					try
					{
						m_progress.dismiss();
					}
					catch(Throwable tr) {}
				}});
		
		runOnUiThread(
			new Runnable(){
				@Override
				public void run()
				{
					Toast.makeText(ImportRecipeBoxActivity.this,
			                R.string.recipe_box_import_login_fail,
			                Toast.LENGTH_LONG).show();
				}});
	}

	/**
	 * The dialog names the site. Its OK button closes the screen, broadcasts the restart action
	 * and then kills this app's own process.
	 */
	@Override
	public void notResponding()
	{
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(ImportRecipeBoxActivity.this);
			builder.setTitle(R.string.import_box_not_responding_title);
			builder.setMessage(
				String.format(getString(R.string.import_box_not_responding_body), 
				m_box.getSiteName()));
			builder.setNegativeButton(R.string.button_text_ok, 
				new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
						dialog.dismiss();
						
						Intent intent = new Intent("com.tormedor.cheftap.restartService");
						sendBroadcast(intent);
						android.os.Process.killProcess(android.os.Process.myPid());
					}});
			AlertDialog dialog = builder.create();
			dialog.show();	
		}
		catch (Throwable tr) {
			Log.w(LOG_TAG, tr);			
		}
	}

	/**
	 * Acts only once "getting_urls" has been seen. It starts ImportService, records the sync time,
	 * returns RESULT_OK and closes.
	 */
	@Override
	public void finishedParsing()
	{
		if (m_gettingURLs)
		{
			startService(
					new Intent("com.tormedor.cheftap.startImport", 
							   null,
							   getApplicationContext(),
							   ImportService.class));

			try {
				ChefTapApp.tracker.trackEvent("Import", "Recipe Box", m_info.getCode(), 0);
			}
			catch (Throwable tr) {
				Log.w(LOG_TAG, "Google analytics flopped. O_o", tr);			
			}
			
			runOnUiThread(
				new Runnable(){
					@Override
					public void run()
					{
						try
						{
							m_progress.dismiss();
						}
						catch(Throwable tr) {}
					}});
			
			// Update last sync
			m_info.setLastSync();
			m_dataAccess.saveRecipeBox(m_info);
			// setResult comes before finish so the caller receives RESULT_OK.
			setResult(RESULT_OK);
			finish();
			
			if (!importToast)
			{
				runOnUiThread(
					new Runnable(){
						@Override
						public void run()
						{
							Toast.makeText(ImportRecipeBoxActivity.this,
					                       R.string.recipe_box_import_login_pass,
					                       Toast.LENGTH_SHORT).show();
						}});
			
				importToast = true;
			}
		}
	}
}
