/*
 * Shows the signup confirmation screen with the new account's email inserted into an
 * HTML-formatted step message, plus an OK button that closes the activity. On first creation the
 * email comes from the launching intent. After recreation it comes from the saved state, and every
 * save writes it back under the same key so the message survives rotation.
 */
package com.tormedor.cheftap.authenticator;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.beta.R;

public class SignupSuccessActivity extends AppCompatActivity {
    private String m_email = "";

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.signup_success );
        // Must run before the message is formatted below, since it is what fills m_email.
        init( savedInstanceState );

        Button b = findViewById( R.id.ok );
        b.setOnClickListener( v -> finish() );

        TextView tv = findViewById( R.id.signup_success_step1 );
        // fromHtml lets the string resource carry markup; the email is passed as the single format
        // argument.
        tv.setText( Html.fromHtml(
                String.format( getString( R.string.signup_success_step1 ), m_email ) ) );
    }


    private void init( Bundle savedInstanceState ) {
        if( savedInstanceState != null ) {
            // A saved copy takes precedence over the intent, so a recreated screen shows the email
            // it had before.
            m_email = savedInstanceState.getString( "com.cheftap.email" );
        } else {
            Intent intent = getIntent();
            m_email = intent.getStringExtra( "com.cheftap.email" );
        }
    }


    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        m_email = savedInstanceState.getString( "com.cheftap.email" );

        super.onRestoreInstanceState( savedInstanceState );
    }


    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        outState.putString( "com.cheftap.email", m_email );

        super.onSaveInstanceState( outState );
    }
}
