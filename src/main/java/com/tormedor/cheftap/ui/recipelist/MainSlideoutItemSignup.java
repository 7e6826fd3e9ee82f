/*
 * Builds the slideout row that shows how many recipes the user has against the limit for their
 * account state, plus sign-in and sign-up buttons. getView inflates the layout once, refreshes the
 * count from the count callback when one is set, and reads the limits from ServerInfo. It then
 * picks one of three states: beta sync hides the title, subtitle and progress bar; a user with no
 * username is measured against maxAnon; a signed-in user is measured against maxFree. The buttons
 * forward to MainActivity only when the host activity is one.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.utils.ViewHolder;

/**
 * Slideout item showing the recipe count against the account limits, with sign in and sign up buttons.
 */
public class MainSlideoutItemSignup extends MainSlideoutItemCount  {

    /**
     * Host activity, used to open the learn-more link in a browser and to reach the sign-in and
     * sign-up screens.
     */
    AppCompatActivity                 m_mainActivity                   = null                       ;

    public MainSlideoutItemSignup(AppCompatActivity mainActivity, String strTitle, String strSubtitle, int iCount, Action actClick ) {
        super( strTitle, strSubtitle, iCount, actClick );    
        // Replaces the layout chosen by the parent class, so getView inflates the signup layout.
        m_resLayout = R.layout.main_slideout_item_signup;
        m_mainActivity = mainActivity;
    }   // MainSlideoutItemSignup constructor

    @Override
    public View getView( ViewGroup parent ) {   
        // The view is inflated only on the first call and reused after that, but its text,
        // visibility and listeners are set again on every call.
        if( m_view == null ) {
            m_view = View.inflate(parent.getContext(), m_resLayout, null );
        }
        
        // Without a count callback the count passed to the constructor is kept.
        if( m_onCount != null ) { 
            m_count = m_onCount.getCount();
        }

        TextView tvLearnMore = (TextView) ViewHolder.get( m_view, R.id.learn_more );      
        // Hidden on every call so that an earlier over-limit state does not leave the link
        // showing; it is made visible again below only when the count has reached maxFree.
        tvLearnMore.setVisibility( View.GONE );
        tvLearnMore.setOnClickListener( v -> {
            Uri uri = Uri.parse( Server.getLearnMoreUrl() );
            m_mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } );

        Context ctx = parent.getContext();

        ServerInfo si = new ServerInfo( ctx );
        if( si.betaSync ) {
            ViewHolder.get( m_view, R.id.title ).setVisibility( View.GONE );           
            ViewHolder.get( m_view, R.id.subtitle ).setVisibility( View.GONE );
            ViewHolder.get( m_view, R.id.progress ).setVisibility( View.GONE );
        }
        else if( ChefTapDBAdapter.getCurrentUsername( ctx ).length() == 0 )
        {
            ((TextView)ViewHolder.get( m_view, R.id.title ))
                    .setText( String.format( ctx.getString(R.string.x_of_y_recipes), m_count, si.maxAnon ) );

            // For example, with maxAnon 50 and maxFree 200: a count of 30 shows "20 more", 120
            // asks for a free account, and 250 asks for a pro account and shows the learn-more
            // link.
            if( m_count >= si.maxAnon ) {
                if( m_count >= si.maxFree ) {
                    ((TextView)ViewHolder.get( m_view, R.id.subtitle )).setText(
                            R.string.needs_pro_account );
                    tvLearnMore.setVisibility( View.VISIBLE );
                }
                else {
                    ((TextView)ViewHolder.get( m_view, R.id.subtitle )).setText(
                            R.string.needs_free_account );
                }
            }
            else {
                ((TextView)ViewHolder.get( m_view, R.id.subtitle )).setText(
                        String.format( ctx.getString(R.string.x_more_before_account), si.maxAnon - m_count ) );
            }

            ProgressBar pb = (ProgressBar) ViewHolder.get( m_view, R.id.progress );
            pb.setMax( si.maxAnon );
            // Clamped so the bar stops at full; for example, a count of 60 against maxAnon 50 sets
            // the progress to 50.
            pb.setProgress( Math.min( m_count, si.maxAnon ) );
        }
        else {
            ((TextView)ViewHolder.get( m_view, R.id.title ))
                    .setText( String.format( ctx.getString(R.string.x_of_y_recipes), m_count, si.maxFree ) );

            // A signed-in user is measured only against maxFree, so there is no free-account
            // prompt in this branch.
            if( m_count >= si.maxFree ) {
                ((TextView)ViewHolder.get( m_view, R.id.subtitle )).setText(
                        R.string.needs_pro_account );
                tvLearnMore.setVisibility( View.VISIBLE );
            }
            else {
                ((TextView)ViewHolder.get( m_view, R.id.subtitle )).setText(
                        String.format( ctx.getString(R.string.x_more_before_account), si.maxFree - m_count ) );
            }

            ProgressBar pb = (ProgressBar) ViewHolder.get( m_view, R.id.progress );
            pb.setMax( si.maxFree );
            pb.setProgress( Math.min( m_count, si.maxFree ) );
        }
        
        Button btnSignin = (Button) ViewHolder.get(m_view, R.id.signin );
        btnSignin.setOnClickListener( v -> {
            // The field is typed as AppCompatActivity, so this check is needed before the cast;
            // under any other host the button does nothing.
            if( m_mainActivity instanceof MainActivity) {
                ((MainActivity)m_mainActivity).showSignIn();
            }
        } );

        Button btnSignup = (Button) ViewHolder.get(m_view, R.id.signup );
        btnSignup.setOnClickListener( v -> {
            if( m_mainActivity instanceof MainActivity) {
                ((MainActivity)m_mainActivity).showSignUp();
            }
        } );

        return m_view;
    }   // MainSlideoutItemSignup::getView()
    
    
}   // class MainSlideoutItemSignup
