/*
 * Asks the user to rate the app and offers three buttons, each of which writes a preference and
 * closes the screen. Rate now opens the store listing through a market: URI and sets
 * rating_requested. No thanks sets the same flag without opening anything, and remind later writes
 * the current DBTime to install_date instead. A task posted after 100 ms then restyles the
 * window's title and hides its divider.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.utils.DBTime;

public class RateRequestActivity extends AppCompatActivity {

    private static final String LOG_TAG = "RateRequestActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.rating_request);

        Button rateNow = (Button)findViewById(R.id.button_rate_now);
        rateNow.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Need to go to the Market.
                Intent goToMarket =
                        new Intent( Intent.ACTION_VIEW, Uri.parse(
                                "market://details?id=com.tormedor.cheftap.beta" ) );
                // When no app handles the market: URI, startActivity throws
                // ActivityNotFoundException, and the code below still runs.
                try {
                    startActivity( goToMarket );
                }
                catch( ActivityNotFoundException e ) {
                }
                // The flag is written even when no app could open the listing, and commit writes
                // it at once, before the activity finishes.
                SharedPreferences prefs = Preferences.getDefaultSharedPreferences(RateRequestActivity.this, true);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("rating_requested",true);
                edit.commit();
                RateRequestActivity.this.finish();
            }
        });

        Button remindLater = (Button)findViewById(R.id.button_remind_later);
        remindLater.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset the install date.
                SharedPreferences prefs = Preferences.getDefaultSharedPreferences(RateRequestActivity.this, true);
                SharedPreferences.Editor edit = prefs.edit();
                // Only install_date changes here; rating_requested stays unset.
                edit.putString("install_date", new DBTime().getDBTime());
                edit.commit();
                RateRequestActivity.this.finish();
            }
        });

        Button noThanks = (Button)findViewById(R.id.button_no_thanks);
        noThanks.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keep track they have asked for this.
                SharedPreferences prefs = Preferences.getDefaultSharedPreferences(RateRequestActivity.this, true);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("rating_requested",true);
                edit.commit();
                RateRequestActivity.this.finish();
            }
        });

        // Recolour the dialog title and hide its divider once the window is laid out.
        new Handler().postDelayed( new Runnable() {
            @Override
            public void run() {
                // Get the id.
                int ident =
                        getResources().getIdentifier("title",
                                "id", "com.tormedor.cheftap.beta" );
                // Get the title widget.
                TextView title2 = (TextView) getWindow().findViewById( ident );
                if( title2 != null ) {
                    // Change it's background colour.
                    title2.setBackgroundColor( getResources().getColor(R.color.ct_v2_ab_green) );
                    title2.setTextColor( getResources().getColor( R.color.ct_v2_white_gray ) );
                }
                ident =
                        getResources().getIdentifier("titleDivider",
                                "id", "com.tormedor.cheftap.beta" );
                // The divider is looked up the same way as the title, and it is left alone when
                // the id is not found.
                View titleDivider = getWindow().findViewById( ident );
                if( titleDivider != null ) {
                    titleDivider.setBackgroundColor( getResources().getColor(android.R.color.transparent ) );
                }

            }
        }, 100 );


    }


    @Override
    protected void onResume() {
        super.onResume();
    }
}
