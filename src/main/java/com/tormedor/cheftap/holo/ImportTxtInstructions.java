/*
 * Shows a static instructions layout for importing text files, with an action-bar title and an up
 * arrow that closes the screen.
 */
package com.tormedor.cheftap.holo;

import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;

import com.tormedor.cheftap.beta.R;

public class ImportTxtInstructions extends AppCompatActivity
{
	private static final String LOG_TAG = "ImportTxtInstructions";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setTitle(R.string.import_txt_files);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		setContentView(R.layout.import_sd_instructions);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the home item is consumed; other items return false without reaching the
		// superclass.
		boolean result = false;
		if (item.getItemId() == android.R.id.home)
		{
			finish();
			result = true;
		}
		return(result);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
