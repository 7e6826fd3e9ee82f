/*
 * Robolectric tests of the sign-in, sign-up, forgotten-password and account screens, run against
 * an AppServer that TestServer starts for each test with the account cook and the password secret.
 * Each test builds screens with Robolectric, types into their fields and clicks. It then uses
 * waitFor to let the main looper and the server's threads run until an outcome holds. Server
 * faults come from replacing entries of the server's methods map with handlers that throw
 * AppServer.Fault with a code. TestStatics.reset runs before and after each test, and tearDown
 * stops the server and destroys any screens still open.
 */
package com.tormedor.cheftap.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import appserver.AppServer;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.comms.TestServer;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.ui.onboarding.NotificationActivity;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;
import com.tormedor.cheftap.ui.recipelist.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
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
 * Signing in from the account settings: the authenticator opens SigninActivity, the server (the
 * stand-in) checks the login, the account is added with the password, which is its auth token, and
 * the user's data goes to users.db. Then the server's faults, switching and removing accounts,
 * signing up and the forgotten password.
 */
@RunWith(RobolectricTestRunner.class)
public class SigninActivityTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();
	private AppServer m_server;
	/**
	 * Every sign-in screen that signIn builds is kept here, so tearDown can destroy the ones a
	 * test left open.
	 */
	private final List<ActivityController<SigninActivity>> m_signins = new ArrayList<>();
	/**
	 * Only signInFromTheMainScreen sets this; it stays null otherwise, which tearDown checks.
	 */
	private ActivityController<MainActivity> m_main;

	@Before
	public void setUp() throws Exception
	{
		// Statics left by an earlier test are cleared before the server starts and the account
		// cook is created on it.
		TestStatics.reset();
		m_server = TestServer.start(m_context);
		TestServer.signUp(m_context, "cook", "secret");
	}

	@After
	public void tearDown() throws Exception
	{
		m_server.stop();
		if (m_main != null)
		{
			// the recipe list's activity ends with the test
			m_main.destroy();
		}
		for (ActivityController<SigninActivity> signin : m_signins)
		{
			if (!signin.get().isDestroyed())
			{
				// the single sign-in screen's count is given back
				signin.destroy();
			}
		}
		TestStatics.reset();
	}

	/**
	 * Polls done up to 200 times. Each round moves the main looper on by 100 ms and sleeps 25 ms
	 * of real time so server replies on other threads can arrive, which gives at most 20 s of
	 * looper time and 5 s of sleep before the final assertion fails.
	 */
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
		return signIn("cook", password);
	}

	private ActivityController<SigninActivity> signIn(String username, String password) throws Exception
	{
		// The bundle from addAccount carries, under KEY_INTENT, the intent that opens the sign-in
		// screen.
		Bundle start = new Authenticator(m_context).addAccount(null, AuthConstants.ACCOUNT_TYPE,
				AuthConstants.AUTHTOKEN_TYPE, null, null);
		return signIn((Intent) start.getParcelable(AccountManager.KEY_INTENT), username, password);
	}

	/** The sign-in screen of the intent stays open; the name and password typed in it are sent. */
	private ActivityController<SigninActivity> signIn(Intent intent, String username, String password)
	{
		ActivityController<SigninActivity> controller = Robolectric.buildActivity(SigninActivity.class, intent).setup();
		// The screen is added before the check below, so tearDown destroys it even if the check
		// fails.
		m_signins.add(controller);
		SigninActivity signin = controller.get();
		// A screen that finished during setup could not take the typed credentials;
		// signInOpensAfterTheScreenWasStartedOnItsOwn shows that one started without the
		// authenticator's intent does finish.
		assertFalse(signin.isFinishing());
		((EditText) signin.findViewById(R.id.username_edit)).setText(username);
		((EditText) signin.findViewById(R.id.password_edit)).setText(password);
		// The click only sends the login, so callers wait for its outcome themselves.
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
		// The test never typed this e-mail; it comes from the server's data for cook.
		assertEquals("cook@mail.example", ChefTapDBAdapter.getInstance(m_context).getCurrentUser().email);
	}

	@Test
	public void signInFromTheMainScreen() throws Exception
	{
		// the recipe list's "Sign in" (its start-up check finishes it in onCreate)
		m_main = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity main = m_main.get();
		main.showSignIn();
		// Lets the work posted by showSignIn run, so that its start request is recorded.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		Intent intent;
		// Started intents are taken in order until the sign-in screen's intent comes; if it never
		// does, intent becomes null and the loop's check throws, which fails the test.
		do
		{
			intent = shadowOf(main).getNextStartedActivity();
		} while (!SigninActivity.class.getName().equals(intent.getComponent().getClassName()));
		Activity signin = signIn(intent, "cook", "secret").get();
		waitFor(signin::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
		assertEquals("cook", ChefTapDBAdapter.getCurrentUsername(m_context));
	}

	@Test
	public void serverFaultsOfTheLogin() throws Exception
	{
		ActivityController<SigninActivity> first = signIn("secret");
		waitFor(first.get()::isFinishing);
		first.destroy();
		// The account added by the first sign-in, which the later sign-ins in this test reuse.
		Account account = AccountManager.get(m_context).getAccountsByType(AuthConstants.ACCOUNT_TYPE)[0];

		// 403, a wrong password: the stored password is dropped and the failure is shown
		ActivityController<SigninActivity> bad = signIn("wrong");
		waitFor(() -> AccountManager.get(m_context).getPassword(account) == null);
		// The text is compared only after it has been set, since the reply reaches the screen
		// asynchronously.
		waitFor(() -> ((TextView) bad.get().findViewById(R.id.message)).getText().length() > 0);
		assertEquals(m_context.getString(R.string.login_activity_loginfail_text_pwonly),
				((TextView) bad.get().findViewById(R.id.message)).getText().toString());
		bad.destroy();

		// 426, the app is too old: the update notice (a fault the stand-in's accounts don't give)
		m_server.methods.put("cheftap.checkLogin", p -> {
			throw new AppServer.Fault(426, "Update required");
		});
		ActivityController<SigninActivity> old = signIn("secret");
		waitFor(old.get()::isFinishing);
		Intent notice = shadowOf(old.get()).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), notice.getComponent().getClassName());
		assertTrue(notice.getBooleanExtra("com.cheftap.is_update", false));
		old.destroy();

		// 428, not activated: the dialog offers to send the activation mail again
		m_server.methods.put("cheftap.checkLogin", p -> {
			throw new AppServer.Fault(428, "Not activated");
		});
		// This screen is not destroyed here; tearDown destroys it through m_signins.
		signIn("secret");
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button asks the server to resend the mail, and the server records this as
		// an event on cook's account.
		waitFor(() -> m_server.accounts.get("cook").events.contains("resendActivation"));
	}

	@Test
	public void switchAndRemoveAccounts() throws Exception
	{
		TestServer.signUp(m_context, "baker", "secret");
		// baker's name is typed over the signed-in cook's that the add-account screen offers
		for (String user : new String[]{"cook", "baker"})
		{
			ActivityController<SigninActivity> signin = signIn(user, "secret");
			waitFor(signin.get()::isFinishing);
			signin.destroy();
		}
		// The last sign-in makes baker the current user.
		assertEquals("baker", ChefTapDBAdapter.getCurrentUsername(m_context));

		// switch: the other user's row is tapped, the app restarts as that user
		AccountSwitcherActivity switcher = Robolectric.buildActivity(AccountSwitcherActivity.class).setup().get();
		ListView list = switcher.findViewById(R.id.list);
		// Footer rows are not accounts, so they are subtracted from the count.
		assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
		// The test does not fix the row order, so cook's position is looked up and passed as both
		// the position and the id.
		int cook = "cook".equals(((UserInfo) list.getAdapter().getItem(0)).username) ? 0 : 1;
		list.performItemClick(null, cook, cook);
		assertEquals("cook", ChefTapDBAdapter.getCurrentUsername(m_context));
		Intent restart = shadowOf(switcher).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("com.cheftap.manual_sync", false));

		// remove: the row is tapped and the removal confirmed
		AccountManagerActivity manager = Robolectric.buildActivity(AccountManagerActivity.class).setup().get();
		list = manager.findViewById(R.id.list);
		// With two rows, baker's row is the one that is not cook's.
		int baker = 1 - cook;
		list.performItemClick(null, baker, baker);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the removal posted by the confirmation before the checks read its results.
		shadowOf(Looper.getMainLooper()).idle();
		ArrayList<UserInfo> left = ChefTapDBAdapter.getInstance(m_context).getAccountList();
		assertEquals(1, left.size());
		assertEquals("cook", left.get(0).username);
		// Each user has a database file named by the user name followed by nombox.db, and removing
		// baker deletes baker's file.
		assertFalse(m_context.getDatabasePath("bakernombox.db").exists());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void signUpAndForgottenPassword() throws Exception
	{
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class).setup().get();
		((EditText) signup.findViewById(R.id.edit_full_name)).setText("A Cook");
		((EditText) signup.findViewById(R.id.edit_email)).setText("baker@mail.example");
		((EditText) signup.findViewById(R.id.edit_username)).setText("baker");
		((EditText) signup.findViewById(R.id.edit_password)).setText("secret");
		((EditText) signup.findViewById(R.id.edit_confirm_password)).setText("secret");
		signup.findViewById(R.id.button_signup).performClick();
		waitFor(signup::isFinishing);
		assertEquals(SignupSuccessActivity.class.getName(), shadowOf(signup).getNextStartedActivity().getComponent().getClassName());
		assertEquals("baker@mail.example", m_server.accounts.get("baker").email);

		// the forgotten password: an unknown name is not found; the server knows baker and sends the mail
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		((EditText) forgot.findViewById(R.id.username_edit)).setText("nobody");
		forgot.findViewById(R.id.send_email).performClick();
		// The not-found message is formatted with the unknown name.
		String notFound = m_context.getString(R.string.forgot_password_not_found, "nobody");
		waitFor(() -> notFound.equals(((TextView) forgot.findViewById(R.id.message)).getText().toString()));
		((EditText) forgot.findViewById(R.id.username_edit)).setText("baker");
		forgot.findViewById(R.id.send_email).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog sent = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) sent.findViewById(android.R.id.message)).getText().toString().contains("baker@mail.example"));
		assertTrue(m_server.accounts.get("baker").events.contains("resetPassword"));
	}

	@Test
	public void signInOpensAfterTheScreenWasStartedOnItsOwn() throws Exception
	{
		// started on its own, not through the app's sign-in, the screen closes at once
		ActivityController<SigninActivity> alone = Robolectric.buildActivity(SigninActivity.class).setup();
		assertTrue(alone.get().isFinishing());
		alone.destroy();

		// adding an account from the account settings still opens the sign-in screen
		Bundle start = new Authenticator(m_context).addAccount(null, AuthConstants.ACCOUNT_TYPE,
				AuthConstants.AUTHTOKEN_TYPE, null, null);
		Intent intent = start.getParcelable(AccountManager.KEY_INTENT);
		assertNotNull(intent);
		// The screen opened from the authenticator's intent completes the sign-in, even after a
		// screen in this test closed on its own.
		Activity signin = signIn(intent, "cook", "secret").get();
		waitFor(signin::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
	}

	@Test
	public void forgottenPasswordLeftWhileCheckingShowsNoDialog() throws Exception
	{
		ActivityController<ForgotPasswordActivity> forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup();
		((EditText) forgot.get().findViewById(R.id.username_edit)).setText("cook");
		forgot.get().findViewById(R.id.send_email).performClick();
		// the user leaves the screen before the check returns
		forgot.get().onBackPressed();
		// onBackPressed finishes the screen, and the lifecycle is then run down to destroy while
		// the request is still out.
		assertTrue(forgot.get().isFinishing());
		forgot.pause().stop().destroy();

		// The server has received the request, so its reply will come back to a screen that is
		// already destroyed.
		waitFor(() -> m_server.accounts.get("cook").events.contains("resetPassword"));
		// Twenty more rounds give the reply 2 s of looper time to arrive, during which no dialog
		// may appear.
		for (int i = 0; i < 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(25);
		}
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	@Test
	public void forgottenPasswordOfATooOldAppShowsTheUpdateNotice() throws Exception
	{
		// When checkUsername fails with 426, this screen shows the update notice as a dialog,
		// whereas the sign-in screen opens NotificationActivity for the same fault.
		m_server.methods.put("cheftap.checkUsername", p -> {
			throw new AppServer.Fault(426, "Update required");
		});
		ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
		((EditText) forgot.findViewById(R.id.username_edit)).setText("cook");
		forgot.findViewById(R.id.send_email).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		assertEquals(m_context.getString(R.string.sync_error_min_version_body),
				((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void signInLeftWhileCheckingShowsNoDialog() throws Exception
	{
		// An AtomicBoolean, since the server's handler sets it on its own thread while the test
		// thread reads it.
		AtomicBoolean checked = new AtomicBoolean();
		m_server.methods.put("cheftap.checkLogin", p -> {
			checked.set(true);
			// While the screen is still there, a 428 shows the resend dialog, as in
			// serverFaultsOfTheLogin.
			throw new AppServer.Fault(428, "Not activated");
		});
		ActivityController<SigninActivity> signin = signIn("secret");
		// the user leaves the screen before the check returns
		signin.get().onBackPressed();
		signin.pause().stop().destroy();

		waitFor(checked::get);
		for (int i = 0; i < 20; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(25);
		}
		assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
	}

	/** Confirming the account's password closes the screen only when the account is set up, with its result. */
	@Test
	public void confirmedPasswordAnswersWithTheAccount() throws Exception
	{
		// confirmCredentials is given an Account object for cook that has not been added, and
		// after the sign-in exactly one account of the type exists.
		Bundle start = new Authenticator(m_context).confirmCredentials(null, new Account("cook", AuthConstants.ACCOUNT_TYPE), null);
		Activity signin = signIn((Intent) start.getParcelable(AccountManager.KEY_INTENT), "cook", "secret").get();
		waitFor(signin::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(signin).getResultCode());
		assertEquals(1, AccountManager.get(m_context).getAccountsByType(AuthConstants.ACCOUNT_TYPE).length);
	}
}
