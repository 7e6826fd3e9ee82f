/*
 * Asks for a username and checks it with the server on a background task, keeping the username
 * across recreation. The task sets m_userInfo on success, and onPostExecute then shows the
 * e-mail-sent dialog. XML-RPC fault codes 426, 428, 404 and 500 post their own dialogs or a red
 * inline message to the UI thread, while any other fault code only logs. An indeterminate progress
 * dialog (id 0) covers the request, and cancelling it closes the screen.
 */
package com.tormedor.cheftap.authenticator;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.logging.ConfigureLog4J;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.dialogs.ServerNotificationDialogUtils;

import java.io.File;
import java.util.ArrayList;

import org.xmlrpc.android.XMLRPCException;
import org.xmlrpc.android.XMLRPCFault;

/**    A keyboard-input Activity that checks the entered username with the server.  */ 
public class ForgotPasswordActivity extends AppCompatActivity {

	private static final String LOG_TAG = "ForgotPassword";

	
	private EditText 		m_usernameEdit;
	
	private TextView 		m_message;
	
	/**
	 * Shared between the UI thread and the worker; stays null if neither saved state nor intent
	 * carries the key.
	 */
	private	String 			m_username 			= "";

	/**
	 * Written only by the worker; left null on every failure, which is how onPostExecute tells
	 * success from failure.
	 */
	private UserInfo		m_userInfo			= null;

	
	@Override protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		
		// Must run before setContentView so the edit box below is filled with the restored or
		// passed-in name.
		init(icicle);
		
		setContentView(R.layout.forgot_password);
		
		// Restyles the platform title bar when the theme has one; if the lookup finds no view,
		// styling is skipped.
		int title_id = getResources().getIdentifier("title", "id", "android");
		TextView title = (TextView)findViewById(title_id);
		if (title != null) {
			title.setBackgroundColor(getResources().getColor(R.color.ct_v2_ab_green));
			title.setTextColor(getResources().getColor(R.color.ct_v2_white_gray));
		}
		final int divider = getResources().getIdentifier("titleDivider", "id", "android");
		final View titleDivider = findViewById(divider);
		if (titleDivider != null) {
			// Hides the divider by making it transparent rather than removing it.
			titleDivider.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		}
		setTitle(R.string.forgot_password);
		
		m_usernameEdit = (EditText) findViewById(R.id.username_edit);
		// A null username is shown by setText as an empty field.
		m_usernameEdit.setText(m_username);
		m_message = (TextView) findViewById(R.id.message);

		Button btnSendEmail = (Button) findViewById(R.id.send_email);
		btnSendEmail.setOnClickListener(v -> sendEmail());
	}
	
	
	private void init(Bundle bundle)
	{
		// Saved state wins over the launching intent, so text typed before recreation is not
		// replaced by the original extra.
		if (bundle != null) {
			m_username = bundle.getString("com.cheftap.auth_user");
		} else {
			m_username = getIntent().getStringExtra("com.cheftap.auth_user");
		} 
	}

	
	/**    Saves the entered username across recreation.  */
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("com.cheftap.auth_user", m_username);
	}

	
	private void sendEmail()
	{
		// Trimmed before the check, so an entry of only spaces counts as empty.
		m_username = m_usernameEdit.getText().toString().trim();
		
		if (TextUtils.isEmpty(m_username)) {
			// getMessage also turns the message red.
			m_message.setText(getMessage());
			return;
		}
		// Clears any earlier error before a new attempt.
		m_message.setText("");
		
		showProgress();
		
		// Runs on the shared thread pool rather than the serial executor.
		new AsyncTask<Void, Void, Boolean>() {

			@Override protected Boolean doInBackground(Void... voids)
			{
				Server server = new Server(ForgotPasswordActivity.this, m_username, null);
				try {
					// A null reply gives false with no dialog or message; onPostExecute then only
					// hides the progress dialog.
					m_userInfo = server.checkUsername();
					return (m_userInfo != null);
				} catch (XMLRPCFault e) {
					Log.e(LOG_TAG, "", e);
					// Fault codes choose the reaction; any code not listed only logs.
					int error_code = e.getFaultCode();
					switch (error_code) {
					case 426:
						String title = getString(R.string.sync_error_min_version_title);
						String body = getString(R.string.sync_error_min_version_body);
						ForgotPasswordActivity.this.runOnUiThread(() -> ServerNotificationDialogUtils.showDialog(
								ForgotPasswordActivity.this, title, body, true));
						finish();
						break;
					case 428:
						// The resend runs on another pool task because this listener fires on the
						// UI thread; the screen closes afterwards whether or not the resend
						// succeeded.
						final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int id ) { 
								new AsyncTask<Void, Void, Void>() {
									protected Void doInBackground(Void... params)
									{
										Server server = new Server(ForgotPasswordActivity.this, "", ""); 
										try { server.resendActivation(m_username); } 
										catch (XMLRPCException e1) {
											Log.e(LOG_TAG, "Unable to resend activation link", e1);
										}
										finish();
										return null;
									}
								}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null );
							} 
						}; 
						final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() { 
							public void onClick(DialogInterface dialog, int id ) { 
								dialog.dismiss();
								finish();
							} 
						}; 
						ForgotPasswordActivity.this.runOnUiThread(new Runnable() {
							public void run()
							{
								// Skips the dialog if the screen closed while the request ran,
								// since showing it on a dead window would throw.
								if (isFinishing() || isDestroyed()) return;
								AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
								builder.setTitle(R.string.sync_error_activate_title);
								builder.setMessage(R.string.sync_error_activate_body);
								builder.setPositiveButton(R.string.button_text_resend_activation, positiveListener); 
								builder.setNegativeButton(R.string.button_text_cancel, negativeListener); 
								builder.create().show();
							}
						});
						break;
					case 404:
					case 500:
						// Code 500 also shows a server-failure dialog that closes the screen on
						// OK; both 404 and 500 then post the red not-found message.
						if (error_code == 500) {
							ForgotPasswordActivity.this.runOnUiThread(() -> {
								if (isFinishing() || isDestroyed()) return;
								AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
								builder.setTitle(R.string.contacting_server_fail_title);
								builder.setMessage(R.string.contacting_server_fail_body);
								builder.setPositiveButton(R.string.button_text_ok, (dialog, id) -> {
									dialog.dismiss();
									finish();
								});
								builder.create().show();
							});
						}
						ForgotPasswordActivity.this.runOnUiThread(() -> {
							m_message.setTextColor(Color.RED);
							String str = ForgotPasswordActivity.this.getText(R.string.forgot_password_not_found).toString();
							// The not-found string is formatted with the username just sent.
							String msg = String.format(str, ForgotPasswordActivity.this.m_username);
							m_message.setText(msg);
						});
						break;
		            default:
		                break;
					}
				} catch (XMLRPCException e) {
					// Transport or parsing failures that are not faults get the same
					// server-failure dialog as code 500, without the inline message.
					Log.e(LOG_TAG, "XMLRPCException", e);
					ForgotPasswordActivity.this.runOnUiThread(() -> {
						if (isFinishing() || isDestroyed()) return;
						AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
						builder.setTitle(R.string.contacting_server_fail_title);
						builder.setMessage(R.string.contacting_server_fail_body);
						builder.setPositiveButton(R.string.button_text_ok, (dialog, id) -> {
							dialog.dismiss();
							finish();
						});
						builder.create().show();
					});
				}
				// Failure paths return null rather than false; onPostExecute never reads the
				// result.
				return null;
			}

			// Runs on the UI thread. The confirmation appears only when checkUsername returned
			// user info and the screen is still open.
			@Override protected void onPostExecute(Boolean aBoolean)
			{
				// Runs first, so the progress dialog closes on every outcome.
				hideProgress();

				if (m_userInfo != null && !isFinishing() && !isDestroyed()) {
					// Already on the UI thread here, so the runnable executes at once.
					ForgotPasswordActivity.this.runOnUiThread(() -> {
						AlertDialog.Builder builder = new AlertDialog.Builder(ForgotPasswordActivity.this);
						builder.setTitle(R.string.forgot_password_email_sent_title);
						CharSequence text = getText(R.string.forgot_password_email_sent_body);
						// The sent-to address comes from the server's reply.
						String msg = String.format(text.toString(), m_userInfo.email);
						builder.setMessage(msg);
						builder.setPositiveButton(R.string.button_text_ok, (dialog, id) -> {
							dialog.dismiss();
							ForgotPasswordActivity.this.finish();
						}).setNegativeButton(R.string.forgot_password_email_contact_support, (dialog, id) -> {
							// Builds a support mail whose body is getDeviceInfo and whose
							// attachments are every entry of the log directory, shared through the
							// FileProvider authority.
							Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
							emailIntent.setType("text/RFC1522");
							emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
							emailIntent.putExtra(Intent.EXTRA_SUBJECT, "ChefTap Logs");

							emailIntent.putExtra(Intent.EXTRA_TEXT, ChefTapApp.getDeviceInfo(ForgotPasswordActivity.this));

							File logDir = new File(ConfigureLog4J.LOG_DIR);
							// list() returns null when the directory is missing or unreadable,
							// leaving the attachment list empty.
							String[] children = logDir.list();
							ArrayList<Uri> files = new ArrayList<Uri>();

							if (children != null) {
								for (String s : children) {
									File file = new File(logDir.getAbsolutePath() + File.separator + s);
									files.add(FileProvider.getUriForFile(ForgotPasswordActivity.this,
											"com.tormedor.cheftap.beta.provider", file));
								}
							}
							emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);

							ForgotPasswordActivity.this.startActivity(emailIntent);
							dialog.dismiss();
							finish();
						});
						builder.create().show();
					});
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null );
	}


	/**
	 * Returns null when a username is present, which setText shows as blank; sendEmail only calls
	 * it for an empty name.
	 */
	private CharSequence getMessage()
	{
		if (TextUtils.isEmpty(m_username)) {
			m_message.setTextColor(Color.RED);
			return getText(R.string.forgot_password_enter_username);
		}
		return null;
	}
	
	
	protected void showProgress()
	{
		// Id 0 is created by onCreateDialog below.
		showDialog(0);
	}
	

	protected void hideProgress()
	{
		try {
			// dismissDialog throws if dialog 0 was never shown.
			dismissDialog(0);
		} catch (Throwable t) { 
			// This can throw if the dialog wasn't actually showing.
 			// Fine.
		}
	}

	
	/**
	 * Ignores the id and always builds the progress dialog. Cancelling it closes the screen, but
	 * the running task is not stopped; onPostExecute's isFinishing check then suppresses the
	 * result dialog.
	 */
	protected Dialog onCreateDialog(int id, Bundle args)
	{
		                   final ProgressDialog dialog = new ProgressDialog(this);
		                   dialog.setMessage(getText(R.string.forgot_password_checking_server));
		                   dialog.setIndeterminate(true);
		                   dialog.setCancelable(true);
		                   dialog.setOnCancelListener(dialog1 -> {
			                   Log.i(LOG_TAG, "dialog cancel has been invoked");
				finish();
			                });
		                   return dialog;
	}
}
