package com.tormedor.cheftap.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowDialog;

/** What the screen tests share: a device without network on today's date, waiting, dialogs. */
public class Screens
{
	/**
	 * The device clock shows today's date (Robolectric's starts at 1970), and there is no network,
	 * so the trials' clock check passes without asking the server.
	 */
	public static void offlineToday(Context context)
	{
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** Runs the main looper while the app's background threads work, until done or 20 s. */
	public static void until(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 800 && !done.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(25);
		}
	}

	/** Runs the main looper for a moment. */
	public static void idle() throws InterruptedException
	{
		for (int i = 0; i < 4; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(25);
		}
	}

	public static AlertDialog latestDialog()
	{
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static String title(AlertDialog dialog)
	{
		return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
	}
}
