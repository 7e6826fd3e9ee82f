package com.tormedor.cheftap.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import appserver.AppServer;

import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.authenticator.SigninActivity;
import com.tormedor.cheftap.comms.TestServer;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.ui.recipelist.RecipeListFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

/**
 * Launching the app: SplashActivity runs its start-up steps (backup, recipe load, sync) and ends
 * on the screen its checks send it to, the beta-end screen, which stays in force.
 */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
	}

	@Test
	public void launchEndsOnTheBetaEndScreen() throws Exception
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = runSteps();
		assertEquals(BetaEndActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// the DB step ran: the recipe list is loaded
		assertTrue(RecipeListFragment.getAdapter() != null);
	}

	/** Runs the start-up steps until a screen is started or a dialog shows. */
	private static Intent runSteps() throws Exception
	{
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent next = null;
		for (int round = 0; round < 100 && next == null && ShadowDialog.getLatestDialog() == null; round++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			Intent service;
			while ((service = app.getNextStartedService()) != null)
			{
				// the system runs the services the splash screen starts
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
						.create().startCommand(0, 1);
			}
			next = app.getNextStartedActivity();
			Thread.sleep(20);
		}
		return next;
	}

	@Test
	public void syncErrorDialogHoldsTheStartUntilAnswered() throws Exception
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// the sync reports a suspended account while the start-up steps still run
		Intent error = new Intent("com.tormedor.cheftap.syncError");
		error.putExtra("com.cheftap.sync_error_type", 2);
		splash.sendBroadcast(error);

		assertNull(runSteps());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		assertEquals(BetaEndActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
		assertNull(app.getNextStartedActivity());
	}

	@Test
	public void startSyncsTheUserSignedInNow() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AppServer server = TestServer.start(context);
		try
		{
			// ann starts the app, then bob signs in within the same process and starts it again
			Account account = null;
			for (String user : new String[]{"ann", "bob"})
			{
				account = TestServer.signIn(context, user, "secret");
				Recipe soup = new Recipe(context);
				soup.setTitle("Soup");
				ChefTapDBAdapter.getInstance(context).saveRecipe(soup);
				RecipeListFragment.setAdapter(context);
				Robolectric.buildActivity(SplashActivity.class).setup();
				// the start goes on to the next screen while the sync runs
				assertNotNull(runSteps());
			}

			assertEquals(1, ShadowContentResolver.getStatus(account, "com.tormedor.cheftap").syncRequests);
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void firstStartLoadsTheRecipesThenSyncs() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		AppServer server = TestServer.start(context);
		try
		{
			// a signed-in user with a saved recipe starts the app; the recipe list is not loaded yet
			Account account = TestServer.signIn(context, "ann", "secret");
			Recipe soup = new Recipe(context);
			soup.setTitle("Soup");
			ChefTapDBAdapter.getInstance(context).saveRecipe(soup);
			Robolectric.buildActivity(SplashActivity.class).setup();

			assertEquals(BetaEndActivity.class.getName(), runSteps().getComponent().getClassName());
			// the load's end is not taken for the sync's: the sync is asked for
			assertEquals(1, ShadowContentResolver.getStatus(account, "com.tormedor.cheftap", true).syncRequests);
		}
		finally
		{
			server.stop();
		}
	}

	@Test
	public void signInAskedByTheSyncAnswersTheStart() throws Exception
	{
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// the sync finds that the user has to sign in again
		Intent error = new Intent("com.tormedor.cheftap.syncError");
		error.putExtra("com.cheftap.sync_error_type", 3);
		splash.sendBroadcast(error);
		shadowOf(Looper.getMainLooper()).idle();

		ShadowActivity.IntentForResult signin = shadowOf(splash).getNextStartedActivityForResult();
		// the user leaves the sign-in screen
		Robolectric.buildActivity(SigninActivity.class, signin.intent).setup().destroy();
		// its result comes back with the request code the start waits for
		assertEquals(RequestCodes.SIGN_IN, signin.requestCode);
	}
}
