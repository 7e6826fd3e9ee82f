/*
 * Lists the stored accounts without check marks and lets the user remove one after a yes/no
 * confirmation, or add one through SigninActivity. A removal or a successful sign-in sets
 * RESULT_OK, so the launching activity knows the account set changed. It also reloads the adapter,
 * so the list updates at once. Whether the add button is offered depends on the account count and
 * on the current user's "multiuser" permission. On start it either offers a recipe upgrade or,
 * when no accounts exist, opens sign-in straight away.
 */
package com.tormedor.cheftap.authenticator;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import androidx.appcompat.app.AlertDialog;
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

public class AccountManagerActivity extends Activity {
    private final static String LOG_TAG = "AccountManagerActivity";

    private AccountListAdapter m_adapter;

    @Override
    protected void onCreate(Bundle savedInstance) {
        try {
            // Window features must be requested before setContentView; any failure here is logged
            // and otherwise ignored, leaving the default window decoration.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Throwable ex) {
            Log.w(LOG_TAG, ex);
            // ignore
        }
        super.onCreate(savedInstance);

        final Activity activity = this;

        setContentView(R.layout.account_manager);
        final ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);

        db.getCurrentUser();

        // false hides the check box on every row, since this screen removes accounts rather than
        // choosing one.
        m_adapter = new AccountListAdapter(this, false);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(m_adapter);

        list.setOnItemClickListener((parent, view, position, id) -> {
            final UserInfo user = (UserInfo) m_adapter.getItem(position);
            if (user != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.remove_account_title);
                builder.setMessage(activity.getString(R.string.remove_account_body));
                builder.setPositiveButton(R.string.button_text_yes,
                        (dialog, whichButton) -> {
                            // Removing first, then setting RESULT_OK, then reloading keeps the
                            // caller informed and drops the row from the list.
                            ChefTapDBAdapter.getInstance(activity).removeAccount(user);
                            activity.setResult(Activity.RESULT_OK);
                            m_adapter.loadList();
                        });
                builder.setNegativeButton(R.string.button_text_no,
                        (dialog, whichButton) -> dialog.dismiss());
                builder.create().show();
            }
        });

        // With one account or more, a user lacking the "multiuser" permission gets no add button.
        // With none, the button always shows, so a first account can be added.
        if (db.getAccountList().size() > 0 && !db.currentUserCan("multiuser")) {
            (findViewById(R.id.buttons)).setVisibility(View.GONE);
        } else {
            Button signin = (Button) findViewById(R.id.add_account);
            signin.setOnClickListener((v) -> SigninActivity.showSignIn(activity, RequestCodes.AUTHENTICATOR));
        }

        // The upgrade check wins over the empty-list check: when an upgrade is pending, the
        // sign-in screen is not opened. Both dialog buttons just finish this activity.
        if (ChefTapDBAdapter.getInstance(this).needsRecipeUpgrade()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(R.string.upgrade_recipes_title);
            builder.setMessage(R.string.upgrade_recipes_before_sync_body);
            builder.setPositiveButton(R.string.button_text_upgrade_now,
                                      (dialog, whichButton) -> activity.finish());
            builder.setNegativeButton(R.string.button_text_later,
                                      (dialog, whichButton) -> activity.finish());
            builder.create().show();
        }
        else if (db.getAccountList().size() == 0) {
            // If no accounts exist, then show the sign in screen.
            SigninActivity.showSignIn(this, RequestCodes.AUTHENTICATOR);
        }

        // Style the window title and make its divider transparent.
        new Handler().postDelayed(() -> {
            // Runs from the main-thread handler after onCreate returns. getIdentifier returns 0
            // when the package has no id of that name, and the null checks then leave the window
            // as it is.
            int titleId = activity.getResources().getIdentifier("title",
                                                                "id",
                                                                "com.tormedor.cheftap.beta");

            TextView title = activity.getWindow()
                                     .findViewById(titleId);
            if (title != null) {
                title.setBackgroundColor(activity.getResources().getColor(R.color.ct_v2_ab_green));
                title.setTextColor(activity.getResources().getColor(R.color.ct_v2_white_gray));
                title.setText(R.string.add_a_new_recipe);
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
        // Only a successful sign-in started from this screen is handled here; reloading the list
        // picks up the new account.
        if (requestCode == RequestCodes.AUTHENTICATOR
            && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            m_adapter.loadList();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
