/*
 * A slide-out row that compares the user's recipe count with limits read from ServerInfo, and that
 * holds sign-in, sign-up and learn-more controls. Each getView call refreshes the count from
 * m_onCount when one is set, reads ServerInfo again and picks one of three branches. Under
 * betaSync the title, subtitle and bar are hidden. With an empty username the count is measured
 * against maxAnon, and once signed in it is measured against maxFree. The buttons call into
 * MainActivity, and the learn-more link opens the server URL in a browser.
 */
package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.utils.ViewHolder;

public class MainSlideoutItemSignup extends MainSlideoutItemCount {
    /**
     * Launches the learn-more browser intent, and is cast to MainActivity for the sign-in and
     * sign-up calls; with any other activity those buttons do nothing.
     */
    Activity m_mainActivity = null;

    public MainSlideoutItemSignup(Activity mainActivity, String title, String subtitle, int count, Action action) {
        super(title, subtitle, count, action);
        m_resLayout = R.layout.main_slideout_item_signup;
        m_mainActivity = mainActivity;
    }
    @Override
    public View getView(ViewGroup parent) {
        if (m_view == null) {
            m_view = View.inflate(parent.getContext(), m_resLayout, null);
        }
        // Without an m_onCount the count given to the constructor is used unchanged.
        if (m_onCount != null) {
            m_count = m_onCount.getCount();
        }

        final TextView learnMore = (TextView) ViewHolder.get(m_view, R.id.learn_more);
        // Hidden on every render, so only the branches that report the pro limit show it again.
        learnMore.setVisibility(View.GONE);
        // Listeners are set again on each render, each one replacing the one before.
        learnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse(Server.getLearnMoreUrl());
                m_mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        final Context context = parent.getContext();
        ServerInfo server = new ServerInfo(context);
        if (server.betaSync) {
            // Hide description and progress.
            ViewHolder.get(m_view, android.support.v4.R.id.title).setVisibility(View.GONE);
            ViewHolder.get(m_view, R.id.subtitle).setVisibility(View.GONE);
            ViewHolder.get(m_view, R.id.progress).setVisibility(View.GONE);
        } else if (ChefTapDBAdapter.getCurrentUsername(context).length() == 0) {
            // Anonymous
            TextView title = ViewHolder.get(m_view, android.support.v4.R.id.title);
            title.setText(String.format(
                    context.getString(R.string.x_of_y_recipes), m_count, server.maxAnon));
            // Example with maxAnon 10 and maxFree 50: a count of 4 gives "6 more" before an
            // account is needed, 12 needs a free account, and 60 needs a pro account and shows
            // learn more.
            if (m_count >= server.maxAnon) {
                if (m_count >= server.maxFree) {
                    TextView subtitle = ViewHolder.get(m_view, R.id.subtitle);
                    subtitle.setText(R.string.needs_pro_account);
                    learnMore.setVisibility(View.VISIBLE);
                } else {
                    TextView subtitle = ViewHolder.get(m_view, R.id.subtitle);
                    subtitle.setText(R.string.needs_free_account);
                }
            } else {
                TextView subtitle = ViewHolder.get(m_view, R.id.subtitle);
                subtitle.setText(String.format(context.getString(R.string.x_more_before_account),
                        server.maxAnon - m_count));
            }

            ProgressBar progress = ViewHolder.get(m_view, R.id.progress);
            progress.setMax(server.maxAnon);
            // The count can exceed the limit, so it is capped at the bar's maximum.
            progress.setProgress(Math.min(m_count, server.maxAnon));
        } else {
            // Logged in
            TextView title = ViewHolder.get(m_view, android.support.v4.R.id.title);
            title.setText(String.format(
                    context.getString(R.string.x_of_y_recipes), m_count, server.maxFree));
            // Signed-in users have no middle tier: below maxFree the subtitle shows the remaining
            // count, and at or above it asks for pro.
            if (m_count >= server.maxFree) {
                TextView subtitle = ViewHolder.get(m_view, R.id.subtitle);
                subtitle.setText(R.string.needs_pro_account);
                learnMore.setVisibility(View.VISIBLE);
            } else {
                TextView subtitle = ViewHolder.get(m_view, R.id.subtitle);
                subtitle.setText(String.format(context.getString(R.string.x_more_before_account),
                        server.maxFree - m_count));
            }

            ProgressBar progress = ViewHolder.get(m_view, R.id.progress);
            progress.setMax(server.maxFree);
            progress.setProgress(Math.min(m_count, server.maxFree));
        }

        Button signInButton = ViewHolder.get(m_view, R.id.signin);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_mainActivity != null && m_mainActivity instanceof MainActivity) {
                    ((MainActivity)m_mainActivity).showSignIn();
                }
            }
        });
        Button signUpButton = ViewHolder.get(m_view, R.id.signup);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_mainActivity != null && m_mainActivity instanceof MainActivity) {
                    ((MainActivity)m_mainActivity).showSignUp();
                }
            }
        });
        return m_view;
    }
}
