package com.tormedor.cheftap.utils.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import appserver.AppServer;

import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.comms.TestServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device-clock check behind the trials: the device's clock against the server's current_time
 * (the stand-in's clock); more than 25 hours apart is a warning and a refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class ProFeatureManagerTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();
	private AppServer m_server;

	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
		m_server = TestServer.start(m_context);
	}

	@After
	public void tearDown() throws Exception
	{
		m_server.stop();
		TestStatics.reset();
	}

	/** Sets the device's clock (which starts at the epoch here) this far off the server's. */
	private static void deviceClockOff(long millis)
	{
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + millis);
	}

	private List<Boolean> check(Context context) throws InterruptedException
	{
		List<Boolean> results = new ArrayList<>();
		ProFeatureManager.isTimeOkay(context, "", new ProFeatureManager.ProFeatureResult()
		{
			@Override
			public void result(boolean isAvailable)
			{
				results.add(isAvailable);
			}
		});
		for (int i = 0; i < 100 && results.isEmpty()
				&& !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		return results;
	}

	@Test
	public void deviceClockAgainstTheServers() throws Exception
	{
		List<List<Object>> fetched = TestServer.calls(m_server, "cheftap.getServerInfo");
		// a day behind is still fine
		deviceClockOff(-24 * 3600 * 1000L);
		SlidingFragmentActivity activity = Robolectric.buildActivity(SlidingFragmentActivity.class).setup().get();
		assertEquals("[true]", check(activity).toString());

		// two days ahead: the skewed time is fetched again, then the warning, and OK refuses
		deviceClockOff(48 * 3600 * 1000L);
		List<Boolean> results = check(activity);
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(results.isEmpty());
		assertTrue(((TextView) warning.findViewById(android.R.id.message)).getText().toString().contains("clock. Trials end early"));
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[false]", results.toString());
		assertEquals(2, fetched.size());
	}
}
