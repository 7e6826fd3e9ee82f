/*
 * Shows the sign-in screen, checks the typed username and password against the server on a pool
 * thread, and on success replaces every device account of the app's account type with one for this
 * user before finishing. The static launch helpers, onCreate and onDestroy share one instance
 * counter, locked on the log tag string, so a launch is skipped while a screen is already counted.
 * A login runs through handleLogin, onAuthenticationResult, finishLogin and setupAccount, which
 * removes the old accounts. It then runs addAccount, which saves the user record and sets the
 * activity result. Server faults 403, 426 and 428 each lead to their own screen or dialog.
 */
package com.tormedor.cheftap.authenticator;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.onboarding.NotificationActivity;

import java.util.ArrayList;

import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**
 * Activity which displays login screen to the user.
 */
public class SigninActivity extends AccountAuthenticatorActivity {

    /**
     * Besides tagging log lines, this constant is the lock object for every read and write of
     * m_sInstanceCount.
     */
    private static final String LOG_TAG = "AuthenticatorActivity";

    // counter to allow duplicate detection... only allow one GUI authenticator Activity to start...
    private static int m_sInstanceCount = 0;

    /** The Intent flag to confirm credentials. */
    public static final String PARAM_CONFIRMCREDENTIALS = "confirmCredentials";

    /** The Intent extra to store password. */
    public static final String PARAM_PASSWORD = "password";

    /** The Intent extra to store username. */
    public static final String PARAM_USERNAME = "username";

    /** The Intent extra to store the auth token type. */
    public static final String PARAM_AUTHTOKEN_TYPE = "authtokenType";

    private AccountManager m_accountManager;

    /**
     * When this equals the app's own token type, addAccount also returns the password as the auth
     * token in its result.
     */
    private String m_authTokenType;

    /**
     * If set we are just checking that the user knows their credentials, this
     * doesn't cause the user's password or authToken to be changed on the
     * device.
     */
    private Boolean m_confirmCredentials = false;

    /** username for the account. */
    private EditText m_usernameEdit;

    /** password for the account. */
    private EditText m_passwordEdit;

    /**
     * Shows the missing-field hint from getMessage or the failed-login text.
     */
    private TextView m_message;
    /**
     * Filled by init, then overwritten from the username field on each login unless confirming
     * credentials. Background tasks read it to build their Server and the new account.
     */
    private String m_username;
    /**
     * Set from the password field on each login and cleared after a 403 fault. addAccount stores
     * it as the account password.
     */
    private String m_password;
    /**
     * True when no username came from the saved state, the intent or the database. In that case
     * a failed login shows the message naming both fields.
     */
    protected boolean m_requestNewAccount = false;

    private Thread m_authThread;

    private int m_serverRecipeCount = 0;

    /**
     * Starts the screen only when the counter is zero, and takes that slot before starting it. A
     * call while a screen is counted does nothing. Any negative requestCode, such as -1, starts it
     * without waiting for a result.
     */
    public static void showSignIn(Activity activity, int requestCode) {
        synchronized (LOG_TAG) {
            if (m_sInstanceCount == 0) {
                Log.i(LOG_TAG, "Launching sign in activity...");
                m_sInstanceCount++;
                Intent intent = new Intent(activity, SigninActivity.class);
                if (requestCode > -1) {
                    activity.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivity(intent);
                }
            }
        }
    }

    /**
     * Uses the same guard as showSignIn, but returns the intent for the caller to start. It
     * returns null when a screen is already counted. The slot is taken as soon as the intent is
     * returned.
     */
    public static Intent getSigninIntent(Context context) {
        synchronized (LOG_TAG) {
            if (m_sInstanceCount != 0)
                return null;

            Log.i(LOG_TAG, "Launching sign in activity (Intent)...");
            m_sInstanceCount++;
            return new Intent(context, SigninActivity.class);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // A zero count means the activity was started without showSignIn or getSigninIntent. It
        // takes the count that onDestroy gives back. finish() only schedules closing, so the setup
        // below still runs.
        synchronized (LOG_TAG) {
            if (m_sInstanceCount == 0) {
                m_sInstanceCount++;
                finish();
            }
        }

        super.onCreate(bundle);

        // init must run before the views are filled, because it sets m_username, which is shown in
        // the username field.
        m_accountManager = AccountManager.get(this);

        init(bundle);

        setContentView(R.layout.login);
        // Looks up the platform's own title and divider views by name. Where a layout lacks them,
        // the lookup yields null and that styling is skipped.
        TextView titleView = findViewById(getResources().getIdentifier("title", "id", "android"));
        if (titleView != null) {
            titleView.setBackgroundColor(getResources().getColor(R.color.ct_v2_ab_green));
            titleView.setTextColor(getResources().getColor(R.color.ct_v2_white_gray));
        }
        setTitle(R.string.sign_in);
        View divider = findViewById(getResources().getIdentifier("titleDivider", "id", "android"));
        if (divider != null) {
            divider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        m_message = findViewById(R.id.message);
        m_usernameEdit = findViewById(R.id.username_edit);
        m_passwordEdit = findViewById(R.id.password_edit);

        m_usernameEdit.setText(m_username);
        m_message.setText("");

        // With a known username, focus goes straight to the password field.
        if (!TextUtils.isEmpty(m_username)) {
            m_passwordEdit.requestFocus();
        }

        findViewById(R.id.ok).setOnClickListener(view -> handleLogin());

        ((TextView) findViewById(R.id.forgot_password)).setOnClickListener(v -> {
            // Passes the username held at that moment, from init or the last login attempt, not
            // whatever is currently typed in the field.
            Intent intent = new Intent(SigninActivity.this, ForgotPasswordActivity.class);
            intent.putExtra("com.cheftap.auth_user", m_username);
            startActivity(intent);
            finish(); // exit login activity and forward user to ForgotPassword activity
        });
    }

    /**
     * On recreation this restores from the saved bundle, otherwise from the launching intent,
     * using the keys onSaveInstanceState writes. An empty username then falls back to the
     * database's current user.
     */
    private void init(Bundle bundle) {
        if (bundle != null) {
            m_username = bundle.getString("com.cheftap.auth_user");
            m_password = bundle.getString("com.cheftap.auth_pass");
            m_authTokenType = bundle.getString("com.cheftap.auth_token_type");
            m_confirmCredentials = bundle.getBoolean("com.cheftap.auth_confirm");
        } else {
            m_username = getIntent().getStringExtra("com.cheftap.auth_user");
            m_password = getIntent().getStringExtra("com.cheftap.auth_pass");
            m_authTokenType = getIntent().getStringExtra("com.cheftap.auth_token_type");
            m_confirmCredentials = getIntent().getBooleanExtra("com.cheftap.auth_confirm", false);
        }

        if (TextUtils.isEmpty(m_username)) {
            m_username = ChefTapDBAdapter.getCurrentUsername(this);
        }

        if (TextUtils.isEmpty(m_username)) {
            m_requestNewAccount = true;
        }
    }

    @Override
    protected void onDestroy() {
        synchronized (LOG_TAG) {
            // Releases the single-instance slot taken by showSignIn, getSigninIntent or onCreate.
            m_sInstanceCount--;
        }

        super.onDestroy();
    }

    /**
     * Writes the same four keys that init reads, so a recreated screen keeps the username,
     * password, token type and confirm flag.
     */
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        if (bundle != null) {
            bundle.putString("com.cheftap.auth_user", m_username);
            bundle.putString("com.cheftap.auth_pass", m_password);
            bundle.putString("com.cheftap.auth_token_type", m_authTokenType);
            bundle.putBoolean("com.cheftap.auth_confirm", m_confirmCredentials);
        }

        super.onSaveInstanceState(bundle);
    }

    /**
     * AccountAuthenticatorActivity's finish reports a cancel to an account manager caller when no
     * authenticator result has been set, as happens when the user leaves before a login succeeds.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Builds the progress dialog for any id; showProgress and hideProgress both use id 0.
     * Cancelling it interrupts m_authThread and finishes the screen only when that field is
     * non-null.
     */
    @SuppressWarnings("deprecation")
    @Override
    @SuppressLint("all")
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getText(R.string.ui_activity_authenticating));
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(dialog1 -> {
            Log.i(LOG_TAG, "dialog cancel has been invoked");
            if (m_authThread != null) {
                m_authThread.interrupt();
                finish();
            }
        });
        return dialog;
    }

    /**
     * Handles onClick event on the Submit button. Sends username/password to
     * the server for authentication.
     */
    public void handleLogin() {
        // The name typed in the username field is signed in, except when confirming the
        // credentials of the given account.
        if (!m_confirmCredentials) {
            m_username = m_usernameEdit.getText().toString();
        }

        m_password = m_passwordEdit.getText().toString();
        // An empty username or password stops here with a hint from getMessage, and no request is
        // sent.
        if (TextUtils.isEmpty(m_username) || TextUtils.isEmpty(m_password)) {
            m_message.setText(getMessage());
        } else {
            // Show a progress dialog, and kick off a background task to perform
            // the user login attempt.
            showProgress();

            // doInBackground returns true for an accepted login and false for a rejection or any
            // fault other than 426. It returns null after a 426 fault or another XML-RPC error,
            // whose own screen or dialog takes over. onPostExecute passes only non-null results
            // on.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    Server server = new Server(SigninActivity.this, m_username, m_password);

                    try {
                        Boolean res = server.checkLogin();
                        if (res) {
                            // The recipe count is fetched only after the server accepts the login.
                            m_serverRecipeCount = server.getRecipeCount();
                        }

                        return res;
                    } catch (XMLRPCFault e) {
                        // Capture user is not activated faults which come back as 428 errors
                        Log.e(LOG_TAG, "", e);
                        int fc = e.getFaultCode();
                        // On 403 the held and typed passwords are cleared on the UI thread. So is
                        // the stored password of each device account whose name matches the
                        // current database user, ignoring case, so "Chef" matches "chef". The
                        // false result below also shows the failed-login text.
                        if (fc == 403) {
                            runOnUiThread(() -> {
                                m_password = null;
                                m_passwordEdit.setText(null);
                                // Remove Cached password from lockbox
                                Account[] accts = m_accountManager.getAccountsByType("com.tormedor.cheftap.acct_type");
                                if (accts.length > 0) {
                                    UserInfo user = ChefTapDBAdapter.getInstance(SigninActivity.this).getCurrentUser();
                                    if (user.username.length() != 0) {
                                        for (Account acct : accts) {
                                            if (acct.name.toLowerCase().equals(user.username.toLowerCase())) {
                                                m_accountManager.setPassword(acct, null);
                                            }
                                        }
                                    }
                                }
                            });
                        } else if (fc == 426) {
                            // On 426 the notification screen opens with the minimum-version texts
                            // and the update flag, and sign-in closes. Returning null keeps
                            // onPostExecute from showing a login failure.
                            Intent intent = new Intent(SigninActivity.this, NotificationActivity.class);
                            String title = getString(R.string.sync_error_min_version_title);
                            intent.putExtra("com.cheftap.is_notification", true);
                            intent.putExtra("com.cheftap.title", title);
                            intent.putExtra("com.cheftap.message", getString(R.string.sync_error_min_version_body));
                            intent.putExtra("com.cheftap.is_update", true);
                            startActivity(intent);
                            finish();
                            return null;
                        } else if (fc == 428) {
                            // On 428 a dialog offers to resend the activation link for the typed
                            // username, or to cancel. Either button closes the screen. The
                            // finishing check avoids building a dialog on a screen that is going
                            // away.
                            runOnUiThread(() -> {
                                if (isFinishing() || isDestroyed()) return;
                                AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this);
                                builder.setTitle(R.string.sync_error_activate_title);
                                builder.setMessage(R.string.sync_error_activate_body);
                                builder.setPositiveButton(R.string.button_text_resend_activation,
                                        (dialog, which) -> new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... params) {
                                                Server server = new Server(SigninActivity.this, "", "");
                                                try {
                                                    server.resendActivation(m_username);
                                                } catch (XMLRPCException e1) {
                                                    Log.e(LOG_TAG, "Unable to resend activation link", e1);
                                                }
                                                finish();
                                                return null;
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null));
                                builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> {
                                    dialog.dismiss();
                                    finish();
                                });
                                builder.create().show();
                            });
                        }

                        return false;
                    } catch (XMLRPCException e) {
                        // Other XML-RPC errors are reported as a failure to reach the server. The
                        // dialog's OK button closes the screen, and the null result below means no
                        // failed-login text is shown.
                        Log.e(LOG_TAG, "XMLRPCException", e);
                        runOnUiThread(() -> {
                            if (isFinishing() || isDestroyed()) return;
                            AlertDialog.Builder builder = new AlertDialog.Builder(SigninActivity.this);
                            builder.setTitle(R.string.contacting_server_fail_title);
                            builder.setMessage(R.string.contacting_server_fail_body);
                            builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
                                dialog.dismiss();
                                finish();
                            });
                            builder.create().show();
                        });
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    if (result != null) {
                        // Run the result on the UI thread
                        onAuthenticationResult(result);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The result is not used; confirming credentials takes the same account setup path as a normal
     * login.
     */
    protected void finishConfirmCredentials(boolean result) {
        Log.i(LOG_TAG, "finishConfirmCredentials()");

        finishLogin();
    }

    protected void finishLogin() {
        Log.i(LOG_TAG, "finishLogin()");

        setupAccount();
    }

    /**
     * Asks AccountManager to remove every account of the app's type, then polls the removal
     * futures on a pool thread until all report done. Then onPostExecute calls addAccount on the
     * UI thread, so the new account replaces any earlier one.
     */
    private void setupAccount() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Account[] accts = m_accountManager.getAccountsByType("com.tormedor.cheftap.acct_type");
                ArrayList<AccountManagerFuture<Boolean>> list = new ArrayList<>();
                for (Account acct : accts) {
                    Log.i(LOG_TAG, "Removing account: " + acct.name);
                    list.add(m_accountManager.removeAccount(acct, null, null));
                }

                // With nothing to remove, done starts true and the loop never sleeps.
                boolean done = (list.size() == 0);
                while (!done) {
                    Log.d(LOG_TAG, "Waiting for accounts to be removed. " + accts.length);
                    done = true;

                    for (AccountManagerFuture<Boolean> f : list) {
                        if (!f.isDone()) {
                            done = false;
                        }
                    }

                    // Sleeps 500 ms after every check, including the one that finds all removals
                    // done. An interrupt only cuts that wait short.
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                addAccount();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    /**
     * Adds the account with the typed password, turns off automatic sync for the app's authority,
     * and hands back the account name and type through setAccountAuthenticatorResult. An account
     * manager caller receives these when the screen finishes.
     */
    private void addAccount() {
        // Create the account on the device with the entered password
        final Account account = new Account(m_username, "com.tormedor.cheftap.acct_type");
        m_accountManager.addAccountExplicitly(account, m_password, null);
        ContentResolver.setSyncAutomatically(account, "com.tormedor.cheftap", false);

        // Now we tell our caller, could be the Android Account Manager or even our own application,
        // about the new account

        final Intent intent = new Intent();
        // The password doubles as the auth token. It goes into the result only when the requested
        // token type is the app's own.
        String authTokenToSave = m_password;
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, m_username);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.tormedor.cheftap.acct_type");

        if (m_authTokenType != null && m_authTokenType.equals("com.tormedor.cheftap.token_type")) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, authTokenToSave);
        }
        setAccountAuthenticatorResult(intent.getExtras());

        // Once the user has left, the screen is already closing.
        if (!isFinishing() && !isDestroyed()) {
            // Once the user has left, the screen is already closing and no progress dialog is
            // shown.
            showProgress();
        }

        // Fetches the user's profile with the same credentials and saves it to the database. The
        // result code is OK only when that succeeds, but the account has been added either way.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Server server = new Server(SigninActivity.this, m_username, m_password);
                try {
                    UserInfo ui = server.getUserInfo();
                    ChefTapDBAdapter.getInstance(SigninActivity.this).addUpdateUser(ui);
                } catch (XMLRPCException e) {
                    Log.e(LOG_TAG, "XMLRPCException", e);
                    return false;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if (result) {
                    setResult(Activity.RESULT_OK, intent);
                } else {
                    setResult(Activity.RESULT_CANCELED, intent);
                }

                finish();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Dismisses dialog 0 and swallows any throwable, such as the one raised when that dialog was
     * never shown.
     */
    protected void hideProgress() {
        try {
            dismissDialog(0);
        } catch (Throwable e) {
        }
    }

    public void onAuthenticationResult(boolean result) {
        Log.i(LOG_TAG, "onAuthenticationResult(" + result + ")");

        // Hide the progress dialog
        hideProgress();
        if (result) {
            // In confirm mode the same account setup is started; it finishes the screen with its
            // result.
            if (!m_confirmCredentials) {
                finishLogin();
            } else {
                finishConfirmCredentials(true);
            }
        } else {
            Log.e(LOG_TAG, "onAuthenticationResult: failed to authenticate");
            // The red color stays for later hints too, since the message color is not set anywhere
            // else.
            m_message.setTextColor(Color.RED);
            if (m_requestNewAccount) {
                m_message.setText(getText(R.string.login_activity_loginfail_text_both));
            } else {
                m_message.setText(getText(R.string.login_activity_loginfail_text_pwonly));
            }
        }
    }

    // message is coming from resource string, not user string
    private CharSequence getMessage() {
        // The username is checked first, so when both fields are empty the new-account text wins.
        if (TextUtils.isEmpty(m_username)) {
            // If no username, then we ask the user to log in using an
            // appropriate service.
            return getText(R.string.login_activity_newaccount_text);
        }

        if (TextUtils.isEmpty(m_password)) {
            // We have an account but no password
            return getText(R.string.login_activity_loginfail_text_pwmissing);
        }

        // Reached only when both values are present, and handleLogin calls this only when one of
        // them is empty.
        return null;
    }

    /**
     * Shows the progress UI for a lengthy operation.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("all")
    protected void showProgress() {
        // The first call builds the dialog through onCreateDialog; later calls reuse the same
        // managed dialog for id 0.
        showDialog(0);
    }
}
