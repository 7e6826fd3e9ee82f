/*
 * Shows a registration form, checks it locally, sends it to the server on a pool thread and marks
 * the fields the server rejected. The button handler copies the trimmed field texts into the
 * string fields, toggles an error view for each local rule, and starts SignupTask only when all of
 * them pass. The task reads those strings and then sets the error views. On success it saves the
 * email in preferences and opens the success screen. If the server info says accounts are not
 * enabled, a dialog closes the screen, and on a beta sync server a notice lets the user continue
 * or leave.
 */
package com.tormedor.cheftap.authenticator;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.logging.Log;

import org.xmlrpc.android.XMLRPCFault;

public class SignupActivity extends AppCompatActivity {
    private static final String LOG_TAG = "SignupActivity";

    private EditText m_editFullName = null;
    private EditText m_editEmail = null;
    private EditText m_editUsername = null;
    private EditText m_editPassword = null;
    private EditText m_editConfirmPassword = null;

    /**
     * Each view is only shown or hidden. The missing and spaces views come from local checks, the
     * taken views from the server reply, and the mismatch view from both.
     */
    private View m_viewEmailTaken = null;
    private View m_viewEmailMissing = null;
    private View m_viewUsernameTaken = null;
    private View m_viewUsernameSpaces = null;
    private View m_viewUsernameMissing = null;
    private View m_viewPasswordsDontMatch = null;

    /**
     * These hold the last submitted, trimmed values. SignupTask reads them on a background thread.
     */
    private String m_fullName  = "";
    private String m_email     = "";
    private String m_username  = "";
    private String m_password  = "";
    private String m_confirmPassword = "";

    /**
     * Created in onPreExecute and dismissed first thing in onPostExecute. It cannot be cancelled,
     * so the form stays blocked for the whole request.
     */
    ProgressDialog m_progress = null;

    private class SignupTask extends AsyncTask<Void, Void, Server.SignupResult> {

        @Override
        protected void onPreExecute() {
            m_progress = new ProgressDialog(SignupActivity.this);
            m_progress.setMessage(getText(R.string.registering));
            m_progress.setIndeterminate(true);
            m_progress.setCancelable(false);
            m_progress.show();
        }

        @Override
        protected Server.SignupResult doInBackground(Void... params) {
            Server server = new Server(SignupActivity.this, null, null);
            try {
                return server.signUp(m_fullName, m_email, m_username, m_password, m_confirmPassword);
            } catch (XMLRPCFault e) {
                Log.e(LOG_TAG, "Unable to sign up", e);
            }

            // A fault is logged. null makes onPostExecute close the dialog, tell the user and leave
            // the form as it was.
            return null;
        }

        @Override
        protected void onPostExecute(Server.SignupResult result) {
            m_progress.dismiss();
            if (result == null) {
                Toast.makeText(SignupActivity.this, "Unable to sign up", Toast.LENGTH_LONG).show();
                return;
            }
            // A server message replaces the per-field marks, which keep whatever visibility they
            // had before.
            if (result.error_message != null) {
                Toast.makeText(SignupActivity.this, result.error_message, Toast.LENGTH_LONG).show();
            } else {
                // Let user know which of the fields the server rejected
                if (result.emailOk) {
                    m_viewEmailTaken.setVisibility(View.GONE);
                } else {
                    m_viewEmailTaken.setVisibility(View.VISIBLE);
                }

                if (result.usernameOk) {
                    m_viewUsernameTaken.setVisibility(View.GONE);
                } else {
                    m_viewUsernameTaken.setVisibility(View.VISIBLE);
                }

                // A rejected password reuses the mismatch view.
                if (result.passwordOk) {
                    m_viewPasswordsDontMatch.setVisibility(View.GONE);
                } else {
                    m_viewPasswordsDontMatch.setVisibility(View.VISIBLE);
                }
            }

            // Success is decided by isOk(), separately from the message branch above.
            if (result.isOk()) {
                // apply() writes the email under "cur_user_email" in the background, so the screen
                // change below does not wait for the write.
                SharedPreferences mPrefs = Preferences.getDefaultSharedPreferences(SignupActivity.this, true);
                SharedPreferences.Editor prefs_editor = mPrefs.edit();
                prefs_editor.putString("cur_user_email", m_email);
                prefs_editor.apply();

                Intent intent = new Intent(SignupActivity.this, SignupSuccessActivity.class);
                intent.putExtra("com.cheftap.email", m_email);
                startActivity(intent);
                finish();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sign_up);
        TextView titleView = findViewById(getResources().getIdentifier("title", "id", "android"));
        if (titleView != null) {
            titleView.setBackgroundColor(getResources().getColor(R.color.ct_v2_ab_green));
            titleView.setTextColor(getResources().getColor(R.color.ct_v2_white_gray));
        }
        View divider = findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }
        setTitle(R.string.sign_up);

        m_editFullName = findViewById(R.id.edit_full_name);
        m_editEmail    = findViewById(R.id.edit_email);
        m_editUsername = findViewById(R.id.edit_username);
        m_editPassword = findViewById(R.id.edit_password);
        m_editConfirmPassword = findViewById(R.id.edit_confirm_password);

        m_viewEmailTaken      = findViewById(R.id.email_taken);
        m_viewEmailMissing    = findViewById(R.id.email_missing);
        m_viewUsernameTaken   = findViewById(R.id.username_taken);
        m_viewUsernameSpaces  = findViewById(R.id.username_spaces);
        m_viewUsernameMissing = findViewById(R.id.username_missing);
        m_viewPasswordsDontMatch = findViewById(R.id.passwords_dont_match);

        // This has to come after the views are found, because it writes into them.
        init(savedInstanceState);

        findViewById(R.id.button_signup).setOnClickListener(v -> {
            // Every rule is checked rather than stopping at the first failure, so all errors show
            // at once. For example, username "a b" with mismatched passwords shows both the spaces
            // view and the mismatch view.
            boolean canSendSignup = true;

            m_fullName        = m_editFullName.getText().toString().trim();
            m_email           = m_editEmail.getText().toString().trim();
            // The email is only checked for being empty; its format is left to the server.
            if (m_email.length() == 0) {
                m_viewEmailMissing.setVisibility(View.VISIBLE);
                canSendSignup = false;
            } else {
                m_viewEmailMissing.setVisibility(View.GONE);
            }

            m_username        = m_editUsername.getText().toString().trim();
            if (m_username.length() == 0) {
                m_viewUsernameMissing.setVisibility(View.VISIBLE);
                canSendSignup = false;
            } else {
                m_viewUsernameMissing.setVisibility(View.GONE);
            }
            // Trimming happens first, so only inner spaces count: " bob " passes, "bo b" fails.
            if (m_username.contains(" ")) {
                m_viewUsernameSpaces.setVisibility(View.VISIBLE);
                canSendSignup = false;
            } else {
                m_viewUsernameSpaces.setVisibility(View.GONE);
            }

            // Passwords are trimmed too, so " pw" and "pw" count as matching, and two empty fields
            // pass this check.
            m_password        = m_editPassword.getText().toString().trim();
            m_confirmPassword = m_editConfirmPassword.getText().toString().trim();
            if (!m_password.equals(m_confirmPassword)) {
                m_viewPasswordsDontMatch.setVisibility(View.VISIBLE);
                canSendSignup = false;
            } else {
                m_viewPasswordsDontMatch.setVisibility(View.GONE);
            }

            if (canSendSignup) {
                // Launch asynchronous sign up...
                new SignupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        // This runs on every onCreate, including after rotation, so the dialog appears again each
        // time.
        ServerInfo si = new ServerInfo(this);
        if (!si.accountsEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.signup_invite_only_title);
            builder.setMessage(R.string.signup_invite_only_body);
            builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
                dialog.dismiss();
                finish();
            });
            builder.create().show();
        } else if (si.betaSync) {
            // Beta sync server: show the invite notice before signing up
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.invite_notification_title);
            builder.setMessage(R.string.invite_notification_dialog_body);
            builder.setPositiveButton(R.string.sign_up, (dialog, which) -> {
                // Continue with sign up
                dialog.dismiss();
            });
            builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> {
                dialog.dismiss();
                finish();
            });
            builder.create().show();
        }
    }

    /**
     * Refills the fields from the keys onSaveInstanceState writes. On a first start there is no
     * bundle and the fields stay as the layout sets them.
     */
    private void init(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            m_editFullName.setText(savedInstanceState.getString("com.cheftap.full_name"));
            m_editEmail.setText(savedInstanceState.getString("com.cheftap.email"));
            m_editUsername.setText(savedInstanceState.getString("com.cheftap.username"));
            m_editPassword.setText(savedInstanceState.getString("com.cheftap.password"));
            m_editConfirmPassword.setText(savedInstanceState.getString("com.cheftap.confirm_password"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the fields' current, untrimmed texts, not the values from the last submission.
        outState.putString("com.cheftap.full_name", m_editFullName.getText().toString());
        outState.putString("com.cheftap.email", m_editEmail.getText().toString());
        outState.putString("com.cheftap.username", m_editUsername.getText().toString());
        outState.putString("com.cheftap.password", m_editPassword.getText().toString());
        outState.putString("com.cheftap.confirm_password", m_editConfirmPassword.getText().toString());
    }

}
