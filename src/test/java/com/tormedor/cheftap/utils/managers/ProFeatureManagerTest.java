package com.tormedor.cheftap.utils.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.comms.LocalXmlRpcServer;
import com.tormedor.cheftap.utils.DBTime;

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
 * The device-clock check behind the trials: the device's clock against the server's current_time;
 * more than 25 hours apart is a warning and a refusal.
 */
@RunWith(RobolectricTestRunner.class)
public class ProFeatureManagerTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();
	private LocalXmlRpcServer m_server;

	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
		m_server = new LocalXmlRpcServer(m_context);
		m_server.answerUser("cook", LocalXmlRpcServer.struct("unlimited_recipes", false));
	}

	@After
	public void tearDown() throws Exception
	{
		m_server.stop();
		TestStatics.reset();
	}

	private void serverTimeIs(long millis)
	{
		m_server.answers.put("cheftap.getServerInfo", LocalXmlRpcServer.struct("sync_beta", 0, "app_current_version", 0,
				"app_min_version", 0, "sync_invite", 0, "app_whats_new", "", "app_max_anon", 50, "app_max_free", 100,
				"sync_span_free", 100080, "sync_span_pro", 5, "current_time", (int) (millis / 1000)));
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
		SlidingFragmentActivity activity = Robolectric.buildActivity(SlidingFragmentActivity.class).setup().get();
		long device = new DBTime().getMillis();

		// two days apart: the warning, and OK refuses
		serverTimeIs(device + 48 * 3600 * 1000L);
		List<Boolean> results = check(activity);
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(results.isEmpty());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[false]", results.toString());

		// a day apart is still fine: the skewed time is fetched again
		warning.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		serverTimeIs(device + 24 * 3600 * 1000L);
		assertEquals("[true]", check(activity).toString());
		assertEquals(2, m_server.bodies("cheftap.getServerInfo").size());
	}
}
