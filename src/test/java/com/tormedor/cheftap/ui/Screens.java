package com.tormedor.cheftap.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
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

	/**
	 * Closes the dialogs a test left open: ProFeatureManager shows one dialog at a time and knows
	 * of it until it is dismissed.
	 */
	public static void closeDialogs() throws InterruptedException
	{
		for (android.app.Dialog dialog : ShadowDialog.getShownDialogs())
		{
			dialog.dismiss();
		}
		idle();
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

	/** Clicks the shown view whose text starts with the given text, or its clickable parent. */
	public static void click(View root, String text)
	{
		View view = find(root, text);
		while (view != null && !view.isClickable() && view.getParent() instanceof View)
		{
			view = (View) view.getParent();
		}
		if (view == null)
		{
			throw new AssertionError("no \"" + text + "\" on the screen");
		}
		view.performClick();
	}

	/** Whether a shown view's text starts with the given text. */
	public static boolean shows(View root, String text)
	{
		return find(root, text) != null;
	}

	private static View find(View view, String text)
	{
		if (view.getVisibility() != View.VISIBLE)
		{
			return null;
		}
		if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text))
		{
			return view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	public static String title(AlertDialog dialog)
	{
		return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
	}
}
