/*
 * Lets the user pick which stored account is signed in, with a check mark on the current one and a
 * footer button that opens AccountManagerActivity. Picking a different account switches the user
 * in ChefTapDBAdapter, sets RESULT_OK and launches SplashActivity with the manual-sync extra. Any
 * tap on an account row then closes the switcher. Returning from the account manager also ends
 * this screen, with the same splash launch when accounts changed. With no accounts at all, the
 * manager opens at once.
 */
package com.tormedor.cheftap.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tormedor.cheftap.adapters.AccountListAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;

public class AccountSwitcherActivity extends Activity {
    private final static String LOG_TAG = "AccountSwitcherActivity";

    private AccountListAdapter m_adapter;

    @Override
    protected void onCreate(Bundle savedInstance) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Throwable ex) {
            Log.w(LOG_TAG, ex);
            // ignore
        }
        super.onCreate(savedInstance);

        setContentView(R.layout.account_switcher);
        final Activity activity = this;

        init(savedInstance);

        View footer = View.inflate(this, R.layout.account_list_footer, null);

        Button button = (Button) footer.findViewById(R.id.button);
        button.setOnClickListener((v) -> activity.startActivityForResult(new Intent(activity, AccountManagerActivity.class),
                                                                         RequestCodes.ACCOUNT_MANAGER));

        // true shows a check box on each row, ticked only for the signed-in user.
        m_adapter = new AccountListAdapter(this, true);
        ListView list = (ListView) findViewById(R.id.list);
        // Added before setAdapter, since older ListView versions accept footers only before an
        // adapter is set.
        list.addFooterView(footer);
        list.setAdapter(m_adapter);

        list.setOnItemClickListener((parent, view, position, id) -> {
            UserInfo user = (UserInfo) m_adapter.getItem(position);
            if (user != null) {
                // Skip this if we're already signed in as the current user.
                if (!user.username.equals(ChefTapDBAdapter.getCurrentUsername(activity))) {
                    ChefTapDBAdapter.getInstance(activity).switchUser(user);
                    activity.setResult(Activity.RESULT_OK);
                    Intent splash = new Intent(activity, SplashActivity.class);
                    // The same extra is sent from onActivityResult, so both ways of changing
                    // accounts start SplashActivity alike.
                    splash.putExtra("com.cheftap.manual_sync", true);
                    activity.startActivity(splash);
                }
            }
            // Reached for every account tap, switched or not.
            activity.finish();
        });

        // With an empty list the switcher has nothing to offer, so the manager is opened and its
        // result decides what happens next.
        if (ChefTapDBAdapter.getInstance(this)
                            .getAccountList()
                            .size() == 0) {
            // If no accounts exist, then show the manage accounts screen.
            startActivityForResult(new Intent(this, AccountManagerActivity.class),
                                   RequestCodes.ACCOUNT_MANAGER);
        }

        // Style the window title and make its divider transparent.
        new Handler().postDelayed(() -> {
            // Same deferred title styling as the account manager, without changing the title text;
            // the null checks skip missing views.
            int titleId = activity.getResources().getIdentifier("title",
                                                                "id",
                                                                "com.tormedor.cheftap.beta");

            TextView title = activity.getWindow()
                                     .findViewById(titleId);
            if (title != null) {
                title.setBackgroundColor(activity.getResources().getColor(R.color.ct_v2_ab_green));
                title.setTextColor(activity.getResources().getColor(R.color.ct_v2_white_gray));
            }
            int dividerId = activity.getResources().getIdentifier("titleDivider",
                                                                  "id",
                                                                  "com.tormedor.cheftap.beta");

            View divider = activity.getWindow().findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(activity.getResources()
                                                   .getColor(android.R.color.transparent));
            }
        }, 100);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Any result from the manager finishes this activity. Only RESULT_OK, set there after an
        // account is added or removed, also passes RESULT_OK back and restarts through
        // SplashActivity.
        if (requestCode == RequestCodes.ACCOUNT_MANAGER) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                Intent splash = new Intent(this, SplashActivity.class);
                splash.putExtra("com.cheftap.manual_sync", true);
                startActivity(splash);
                finish();
            } else {
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void init(Bundle savedInstance) {

    }
}
