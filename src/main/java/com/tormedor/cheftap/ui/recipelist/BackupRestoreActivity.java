/*
 * Offers a backup button and a restore button, each starting SplashActivity with a boolean extra
 * that asks it to run that job; this screen does neither itself. The Up arrow closes it.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.IntentExtras;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;

/**
 * This Activity allows the user to create backup snapshots and to restore the last one.
 */
public class BackupRestoreActivity extends AppCompatActivity {
	private static final String LOG_TAG = "BackupRestoreActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Setup the layout
		setContentView(R.layout.backup);

		// Show the home activity indicator
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar!=null ) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.backup_restore_title);
		}

		Button backupButton = (Button) findViewById(R.id.button_backup);
		backupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.i(LOG_TAG, "Snapshot button pressed...");
				Intent start = new Intent( BackupRestoreActivity.this, SplashActivity.class);
				// The backup flag uses a literal extra key, while restore uses the IntentExtras
				// constant.
				start.putExtra("com.cheftap.force_backup", true);
				startActivity(start);
			}
		});

		// A restore is run by SplashActivity too, started with the run_restore extra.
		findViewById(R.id.button_restore).setOnClickListener(v -> {
			Intent start = new Intent(BackupRestoreActivity.this, SplashActivity.class);
			start.putExtra(IntentExtras.RUN_RESTORE, true);
			startActivity(start);
		});
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only Up is handled; other items return false so they stay unconsumed.
		boolean handled = true;
		switch ( item.getItemId() ) {
			case android.R.id.home:
				finish();
				break;
			default:
				handled = false;
		}
		return handled;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
