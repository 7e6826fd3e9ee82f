package com.tormedor.cheftap.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import appserver.AppServer;

import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.authenticator.AuthConstants;
import com.tormedor.cheftap.comms.TestServer;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.ui.onboarding.NotificationActivity;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Push messages: each message type GcmBroadcastReceiver (and the ADM handler) hands to
 * MessageDispatcher does its work (not upload_photos, which checks the photos on S3); the device's
 * registration reaches the server (the stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDispatcherTest
{
	private final Application m_context = RuntimeEnvironment.getApplication();
	private AppServer m_server;
	private Account m_account;

	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
		m_server = TestServer.start(m_context);
		m_account = TestServer.signIn(m_context, "cook", "secret");
	}

	@After
	public void tearDown() throws Exception
	{
		m_server.stop();
		TestStatics.reset();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	private void push(String... extras)
	{
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (int i = 0; i < extras.length; i += 2)
		{
			message.putExtra(extras[i], extras[i + 1]);
		}
		// delivered as the service does, to the receiver the manifest declares
		m_context.sendOrderedBroadcast(message.addCategory(m_context.getPackageName()), null);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachMessageTypeDoesItsWork() throws Exception
	{
		// import: the URL is queued and the importer started
		push("type", "import", "url", "https://recipes.example/pie");
		Intent importer = shadowOf(m_context).getNextStartedService();
		assertEquals(ImportService.class.getName(), importer.getComponent().getClassName());
		assertEquals("com.tormedor.cheftap.startImport", importer.getAction());
		URLQueueItem queued = com.tormedor.cheftap.db.ChefTapDBAdapter.getInstance(m_context).getNextURLToImport();
		assertEquals("https://recipes.example/pie", queued.url);

		// notification: shown, and it opens the notification screen with the message
		push("type", "notification", "title", "News", "message", "Hello", "is_update", "true");
		NotificationManager notifications = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getNotification(2);
		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(NotificationActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Hello", open.getStringExtra("com.cheftap.message"));
		assertTrue(open.getBooleanExtra("com.cheftap.is_update", false));

		// sync: a sync of the account is asked for a few seconds later, unless the last one was
		// five minutes ago or less (the clock of the test starts at the epoch, the time of no sync)
		push("type", "sync");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertNull(ShadowContentResolver.getStatus(m_account, AuthConstants.AUTHORITY));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		push("type", "sync");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		ShadowContentResolver.Status sync = ShadowContentResolver.getStatus(m_account, AuthConstants.AUTHORITY);
		assertEquals(1, sync.syncRequests);

		// config_change: the server's limits are fetched and stored, the screens told
		m_server.info.put("app_max_free", 120);
		push("type", "config_change");
		waitFor(() -> shadowOf(m_context).getBroadcastIntents().stream()
				.anyMatch(i -> "com.tormedor.cheftap.config_changed".equals(i.getAction())));
		assertEquals(120, new ServerInfo(m_context).maxFree);
	}

	@Test
	public void pushedNotificationHasItsChannel()
	{
		push("type", "notification", "title", "News", "message", "Hello");
		NotificationManager notifications = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getNotification(2);
		// Android 8 and later drop a notification whose channel does not exist
		assertNotNull(shown.getChannelId());
		assertNotNull(notifications.getNotificationChannel(shown.getChannelId()));
	}

	@Test
	public void theNotificationScreenKeepsItsMessageWhenTurned() throws Exception
	{
		Intent open = new Intent(m_context, NotificationActivity.class)
				.putExtra("com.cheftap.is_notification", true)
				.putExtra("com.cheftap.title", "News")
				.putExtra("com.cheftap.message", "Hello");
		ActivityController<NotificationActivity> screen = Robolectric.buildActivity(NotificationActivity.class, open).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		screen.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("NotificationDialog");
		assertEquals("News", ((TextView) dialog.getDialog().findViewById(R.id.title_text)).getText().toString());
		assertEquals("Hello", ((TextView) dialog.getDialog().findViewById(R.id.message)).getText().toString());
	}

	/** Runs the main looper and the services started, as the system would, until done. */
	private void runUntil(BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent service;
			while ((service = shadowOf(m_context).getNextStartedService()) != null)
			{
				Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
						.create().startCommand(0, 1);
			}
			Thread.sleep(20);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void registrationAndAmazonMessages() throws Exception
	{
		new CloudMessagingAlarmReceiver().onReceive(m_context, new Intent());
		runUntil(() -> m_server.pushDevices.size() > 0);
		String id = Preferences.getDefaultSharedPreferences(m_context, true).getString(Preferences.CM_REG_ID, "");
		assertTrue(id.length() > 0);
		assertTrue(m_server.pushDevices.values().iterator().next().contains(id));

		// an ADM message reaches the dispatcher when its checksum holds, and is dropped otherwise
		NotificationManager notifications = (NotificationManager) m_context.getSystemService(Context.NOTIFICATION_SERVICE);
		Map<String, String> data = new HashMap<>();
		data.put("type", "notification");
		data.put("title", "News");
		data.put("message", "Hello");
		for (String md5 : new String[]{"0000", new ADMMD5ChecksumCalculator().calculateChecksum(data)})
		{
			Intent message = new Intent("com.amazon.device.messaging.intent.RECEIVE").addCategory(m_context.getPackageName());
			data.forEach(message::putExtra);
			m_context.sendBroadcast(message.putExtra("adm_message_md5", md5));
			shadowOf(Looper.getMainLooper()).idle();
			// the receiver hands it to the handler service, which the system runs
			Intent work = shadowOf(m_context).getNextStartedService();
			Robolectric.buildService(ADMMessageHandler.class, work).create().get().onMessage(work);
			assertEquals(md5.equals("0000") ? 0 : 1, shadowOf(notifications).size());
		}
	}

	@Test
	public void amazonUnregistrationClearsTheId() throws Exception
	{
		new CloudMessagingAlarmReceiver().onReceive(m_context, new Intent());
		runUntil(() -> m_server.pushDevices.size() > 0);
		String id = Preferences.getDefaultSharedPreferences(m_context, true).getString(Preferences.CM_REG_ID, "");

		// ADM reports that the device's id is no longer valid
		m_context.sendBroadcast(new Intent("com.amazon.device.messaging.intent.REGISTRATION")
				.addCategory(m_context.getPackageName()).putExtra("unregistered", id));
		runUntil(() -> !m_server.pushDevices.values().iterator().next().contains(id));
		assertEquals("", Preferences.getDefaultSharedPreferences(m_context, true).getString(Preferences.CM_REG_ID, id));
	}
}
