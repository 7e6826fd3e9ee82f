/*
 * Drives the settings dialog from the recipe list's menu against a test server on this machine,
 * then checks what each row changed by reading the shared preferences and the server's account
 * record. setUp starts a fresh server before each test; tearDown stops it and resets static state,
 * so no signed-in user or singleton carries over to the next test. Both tests end in a browser
 * launch, and nextBrowserIntent waits for that launch by running the main looper until an activity
 * start is recorded.
 */
package com.tormedor.cheftap.ui.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import appserver.AppServer;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.TestServer;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.ui.recipelist.RecipeListFragment;
import com.tormedor.cheftap.ui.recipelist.RecipeListHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Settings from the recipe list menu: each row changes its setting in settings.db; the account
 * row of a signed-in user opens the go-pro page after caching the login on the server. Go pro
 * without a user opens the page about pro.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingListDialogFragmentTest
{
	/**
	 * Application context passed to TestServer, the preferences and the go-pro launch.
	 */
	private final Context m_context = RuntimeEnvironment.getApplication();
	private AppServer m_server;
	@Rule
	public final RecipeListHost m_list = new RecipeListHost();

	@Before
	public void setUp() throws Exception
	{
		m_server = TestServer.start(m_context);
	}

	@After
	public void tearDown() throws Exception
	{
		m_server.stop();
		TestStatics.reset();
	}

	/**
	 * Polls at most 100 times. Each round advances the main looper by 100 ms of looper time and
	 * sleeps 20 ms of real time, so work on other threads can post back. A recorded activity start
	 * ends the wait early. If nothing starts, getNextStartedActivity gives null and the test fails
	 * at the action check.
	 */
	private Intent nextBrowserIntent() throws InterruptedException
	{
		for (int i = 0; i < 100 && shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		return browser;
	}

	@Test
	public void rowsChangeTheirSettings() throws Exception
	{
		// Signing in first makes the account row show the user name and sends its click down the
		// signed-in path.
		TestServer.signIn(m_context, "cook", "secret");
		// the recipes loaded, as the splash screen leaves them
		RecipeListFragment.setAdapter(m_context);
		RecipeListFragment list = new RecipeListFragment();
		SlidingFragmentActivity host = m_list.show(list);
		// Selecting the menu item directly only posts the dialog's fragment transaction; idling
		// the main looper commits it, so the loop below can find the fragment.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.recipe_list_settings));
		shadowOf(Looper.getMainLooper()).idle();

		// If several fragments match, the last one wins. If none does, settings stays null and
		// getView fails.
		SettingListDialogFragment settings = null;
		for (Object f : host.getSupportFragmentManager().getFragments())
		{
			if (f instanceof SettingListDialogFragment)
			{
				settings = (SettingListDialogFragment) f;
			}
		}
		RecyclerView rows = (RecyclerView) settings.getView();
		// A RecyclerView creates its child rows only once it is measured and laid out. The
		// getChildAt(0) to getChildAt(3) calls below rely on all four rows fitting in this 1000 by
		// 2000 box.
		rows.measure(0, 0);
		rows.layout(0, 0, 1000, 2000);
		assertEquals(4, rows.getAdapter().getItemCount());

		// screen on: checked by default, unchecked now
		CheckBox screenOn = rows.getChildAt(0).findViewById(R.id.checkbox);
		assertTrue(screenOn.isChecked());
		screenOn.performClick();
		// fast scroll: unchecked by default, checked now
		rows.getChildAt(1).findViewById(R.id.checkbox).performClick();
		// device name
		((EditText) rows.getChildAt(2).findViewById(R.id.edit_text)).setText("Kitchen tablet");
		// Reading right after the clicks and setText relies on each row writing its value as it
		// changes, with no separate save step.
		android.content.SharedPreferences prefs = Preferences.getDefaultSharedPreferences(m_context, true);
		assertFalse(prefs.getBoolean("screen_on", true));
		assertTrue(prefs.getBoolean("fast_scroll", false));
		assertEquals("Kitchen tablet", prefs.getString("device_name", ""));

		// account: go pro, signed in
		View account = rows.getChildAt(3);
		// The subtitle of a signed-in account row includes the user name.
		assertTrue(((TextView) account.findViewById(R.id.subtitle)).getText().toString().contains("cook"));
		account.performClick();
		Intent browser = nextBrowserIntent();
		// The expected address is the login page, with the go-pro path as the redirect target and
		// the signed-in name as the log parameter.
		assertEquals(Server.SERVER_HOST + "/wp-login.php?redirect_to=/go-pro/&log=cook", browser.getDataString());
		// The cacheLogin event on the server's account record shows that the click also cached the
		// login on the server.
		assertTrue(m_server.accounts.get("cook").events.contains("cacheLogin"));
	}

	@Test
	public void goProWithoutAUserShowsAboutPro() throws Exception
	{
		// No user is signed in here, because static state is reset after each test, so the
		// learn-more page opens instead of the login page.
		Server.launchGoProPage(m_context);
		assertEquals(Server.getLearnMoreUrl(), nextBrowserIntent().getDataString());
	}
}
