package com.tormedor.cheftap.ui.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.ui.recipelist.RecipeListFragment;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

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
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent next = null;
		for (int round = 0; round < 100 && next == null; round++)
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
		assertEquals(BetaEndActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
		// the DB step ran: the recipe list is loaded
		assertTrue(RecipeListFragment.getAdapter() != null);
	}
}
