/*
 * Shows the first-import notice without a title feature; its OK button just closes the screen. 100
 * ms after creation it recolors the window's title view and title divider if these can be found.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;

public class FirstImportActivity extends AppCompatActivity{
	private static final String LOG_TAG = "FirstImportActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this precedes
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.first_import);
		
		Button ok = (Button)findViewById(R.id.button_ok);
		ok.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				FirstImportActivity.this.finish();
			}
		});
		
		// Recolor the window title bar shortly after creation;
		// waiting 100ms looks instant to the user
		new Handler().postDelayed(new Runnable(){
			@Override public void run(){
		
						// getIdentifier returns 0 when the name is not found. findViewById then
						// yields null, which the null checks skip.
						int id = getResources().getIdentifier(
								"title", "id", "com.tormedor.cheftap.beta");
						TextView title = (TextView) getWindow().findViewById(id);
						if(title != null) {
							title.setBackgroundColor(getResources().getColor(R.color.ct_v2_ab_green));
							title.setTextColor(getResources().getColor(R.color.ct_v2_white_gray));
						}
						id = getResources().getIdentifier(
								"titleDivider", "id", "com.tormedor.cheftap.beta");
						View div = getWindow().findViewById(id);
						if(div != null) {
							div.setBackgroundColor(getResources().getColor(android.R.color.transparent));
						}
		}}, 100);
	} //end onCreate()
	
	
	
	@Override
	protected void onResume() {
	    super.onResume();
	}
}
