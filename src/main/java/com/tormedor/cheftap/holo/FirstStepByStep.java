/*
 * A one-time setup screen asks whether to keep the screen lit while cooking. Pressing OK stores
 * the choice as the boolean "screen_on" in the app's shared preferences and closes the screen.
 * About 100 ms after creation it also recolours the window's title view and makes its divider
 * transparent, but only if views with those identifier names exist.
 */
package com.tormedor.cheftap.holo;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;

public class FirstStepByStep extends AppCompatActivity
{
	private static final String LOG_TAG = "FirstStepByStep";
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The title-bar request comes before setContentView, because window features cannot be
		// requested once content has been added.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.first_step_by_step);
		
		Button ok = (Button)findViewById(R.id.button_ok);
		ok.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					SharedPreferences prefs = Preferences.getDefaultSharedPreferences(FirstStepByStep.this, true);
					SharedPreferences.Editor edit = prefs.edit();
					RadioGroup group = (RadioGroup)findViewById(R.id.radio_group_screen);
					// Any state other than the keep-lit button being checked stores false,
					// including no selection at all (-1).
					if (group.getCheckedRadioButtonId() == R.id.radio_keep_screen_lit)
					{
						edit.putBoolean("screen_on", true);
					}
					else
					{
						edit.putBoolean("screen_on", false);						
					}
					// commit writes synchronously, so the value is stored before finish closes the
					// screen.
					edit.commit();
					
					finish();
				}
			}
		);
		
		// The title lookup runs once, 100 ms later on this thread's handler; the null checks below
		// skip any view that was not found under that name.
		new Handler().postDelayed(new Runnable() {
            public void run() {
            	int titleId = getResources().getIdentifier("title", "id", "com.tormedor.cheftap.beta");
        		TextView title = (TextView)getWindow().findViewById(titleId);
        		if (title != null)
        		{
	        		title.setBackgroundColor(getResources().getColor(R.color.ct_v2_ab_green));
	                title.setTextColor(getResources().getColor(R.color.ct_v2_white_gray));
        		}
        		
            	int titleDividerId = getResources().getIdentifier("titleDivider", "id", "com.tormedor.cheftap.beta");
        		View titleDivider = getWindow().findViewById(titleDividerId);
        		if (titleDivider != null)
        		{
        			titleDivider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        		}
            }
		}, 100);
	}
		
	@Override
	protected void onResume()
	{
		super.onResume();
	}
}
