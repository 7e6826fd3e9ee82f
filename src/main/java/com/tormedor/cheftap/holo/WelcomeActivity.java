/*
 * Shows the welcome layout and wires its three buttons: the tour and skip buttons only close the
 * screen, while the import button first opens the recipe-import chooser and then closes.
 */
package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.ui.recipelist.AddRecipeSelector;

/**
 * First-run screen offering three choices. Each button closes this screen.
 */
public class WelcomeActivity extends Activity
{
	private static final String LOG_TAG = "WelcomeActivity" ;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		Button btnTour = (Button) findViewById(R.id.button_take_tour) ;
		btnTour.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish() ;
			}
		}) ;

		Button btnImport = (Button) findViewById(R.id.button_import_recipes) ;
		btnImport.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// The chooser is started before finish(), so this screen is gone once the chooser
				// opens and pressing back from it does not return here.
				Intent i = new Intent(WelcomeActivity.this, AddRecipeSelector.class) ;
				startActivity(i) ;
				finish() ;
			}
		}) ;

		Button btnSkip = (Button) findViewById(R.id.button_skip_this) ;
		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				finish() ;
			}
		}) ;
		
	}
	
	/**
	 * Only delegates to the superclass and adds no behaviour on resume.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
	}

}
