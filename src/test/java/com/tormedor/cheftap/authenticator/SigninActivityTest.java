package com.tormedor.cheftap.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.LocalXmlRpcServer;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.ui.onboarding.NotificationActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Signing in from the account settings: the authenticator opens SigninActivity, the server checks
 * the login, the account is added with the password, which is its auth token, and the user's data
 * goes to users.db.
 */
@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();
	private LocalXmlRpcServer m_server;

	@Before
	public void setUp() throws Exception
	{
		LocalXmlRpcServer.forgetCurrentUser();
		m_server = new LocalXmlRpcServer(m_context);
		m_server.answerUser("cook", LocalXmlRpcServer.struct("unlimited_recipes", false));
	}

	@After
	public void tearDown() throws Exception
	{
		m_server.stop();
		LocalXmlRpcServer.forgetCurrentUser();
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(25);
		}
		assertTrue(done.getAsBoolean());
	}

	private ActivityController<SigninActivity> signIn(String password) throws Exception
	{
		Bundle start = new Authenticator(m_context).addAccount(null, AuthConstants.ACCOUNT_TYPE,
				AuthConstants.AUTHTOKEN_TYPE, null, null);
		Intent intent = start.getParcelable(AccountManager.KEY_INTENT);
		ActivityController<SigninActivity> controller = Robolectric.buildActivity(SigninActivity.class, intent).setup();
		SigninActivity signin = controller.get();
		((EditText) signin.findViewById(R.id.username_edit)).setText("cook");
		((EditText) signin.findViewById(R.id.password_edit)).setText(password);
		signin.findViewById(R.id.ok).performClick();
		return controller;
	}

	@Test
	public void signInAddsTheAccountWithThePasswordAsToken() throws Exception
	{
		Activity signin = signIn("secret").get();
		waitFor(signin::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
		Account[] accounts = AccountManager.get(m_context).getAccountsByType(AuthConstants.ACCOUNT_TYPE);
		assertEquals(1, accounts.length);
		assertEquals("cook", accounts[0].name);
		assertEquals("secret", AccountManager.get(m_context).getPassword(accounts[0]));
		// the authenticator hands the stored password out as the token
		Bundle token = new Authenticator(m_context).getAuthToken(null, accounts[0], AuthConstants.AUTHTOKEN_TYPE, null);
		assertEquals("secret", token.getString(AccountManager.KEY_AUTHTOKEN));
		// the user's data is stored and the user is the current one
		assertEquals("cook", ChefTapDBAdapter.getCurrentUsername(m_context));
		assertEquals("cook@mail.example", ChefTapDBAdapter.getInstance(m_context).getCurrentUser().email);
		assertTrue(m_server.bodies("cheftap.checkLogin").get(0).contains("secret"));
	}

	@Test
	public void serverFaultsOfTheLogin() throws Exception
	{
		ActivityController<SigninActivity> first = signIn("secret");
		waitFor(first.get()::isFinishing);
		first.destroy();
		Account account = AccountManager.get(m_context).getAccountsByType(AuthConstants.ACCOUNT_TYPE)[0];

		// 403, a bad password: the stored password is dropped and the failure is shown
		m_server.answers.put("cheftap.checkLogin", new LocalXmlRpcServer.Fault(403));
		ActivityController<SigninActivity> bad = signIn("wrong");
		waitFor(() -> AccountManager.get(m_context).getPassword(account) == null);
		waitFor(() -> ((TextView) bad.get().findViewById(R.id.message)).getText().length() > 0);
		assertEquals(m_context.getString(R.string.login_activity_loginfail_text_pwonly),
				((TextView) bad.get().findViewById(R.id.message)).getText().toString());
		bad.destroy();

		// 426, the app is too old: the update notice
		m_server.answers.put("cheftap.checkLogin", new LocalXmlRpcServer.Fault(426));
		ActivityController<SigninActivity> old = signIn("secret");
		waitFor(old.get()::isFinishing);
		Intent notice = shadowOf(old.get()).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), notice.getComponent().getClassName());
		assertTrue(notice.getBooleanExtra("com.cheftap.is_update", false));
		old.destroy();

		// 428, not activated: the dialog offers to send the activation mail again
		m_server.answers.put("cheftap.checkLogin", new LocalXmlRpcServer.Fault(428));
		m_server.answers.put("cheftap.resendActivation", true);
		signIn("secret");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> m_server.bodies("cheftap.resendActivation").size() == 1);
		assertTrue(m_server.bodies("cheftap.resendActivation").get(0).contains("cook"));
	}
}
