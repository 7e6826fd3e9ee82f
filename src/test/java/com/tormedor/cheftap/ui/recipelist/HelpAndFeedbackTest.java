/*
 * Checks the recipe list's help and feedback menu items, the tour's page navigation and the What's
 * New dialog under Robolectric. The feedback test first sets up logging in the test's files and
 * logs one line. It then expects a multi-send mail intent with one content URI per file in the log
 * directory, the first being cheftap.log. The tour test starts on step 1, goes back to 0, then
 * forward to the last page, checking the arrows and that pages carry different pictures. The
 * What's New test closes the dialog with back and expects a second call to show it again, which
 * its positive button then closes.
 */
package com.tormedor.cheftap.ui.recipelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.ConfigureLog4J;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.ui.onboarding.TourActivity;
import com.tormedor.cheftap.widgets.ViewFlow;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * Help and feedback from the recipe list menu: the knowledge base in the browser, and a mail to
 * support with the app's log files attached through the FileProvider. The tour's pages, and
 * What's New after an update.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpAndFeedbackTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();
	@Rule
	public final RecipeListHost m_list = new RecipeListHost();

	@Test
	public void helpAndFeedbackWithTheLogs() throws Exception
	{
		// logging as the app's start sets it up, in this test's files dir
		Field configured = ConfigureLog4J.class.getDeclaredField("m_bConfigured");
		configured.setAccessible(true);
		// With the flag false, configure runs as on a first app start instead of keeping an
		// earlier setup.
		configured.set(null, false);
		ConfigureLog4J.configure(m_context);
		// This line must end up in cheftap.log, which the test reads back at the end.
		Log.i("HelpAndFeedbackTest", "something to report");

		RecipeListFragment.setAdapter(m_context);
		RecipeListFragment list = new RecipeListFragment();
		SlidingFragmentActivity host = m_list.show(list);

		// The help item starts a view intent for the knowledge base page.
		list.onOptionsItemSelected(new RoboMenuItem(R.id.recipe_list_help));
		Intent help = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("https://kitchenapp.example/knowledge-base/", help.getDataString());

		list.onOptionsItemSelected(new RoboMenuItem(R.id.recipe_list_feedback));
		Intent mail = shadowOf(host).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("support@kitchenapp.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		ArrayList<Uri> logs = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		// The attachment count must equal the number of files in LOG_DIR, however many logging has
		// created.
		assertEquals(new File(ConfigureLog4J.LOG_DIR).list().length, logs.size());
		// Attachments are content URIs under the app's FileProvider authority rather than file
		// paths, with cheftap.log first.
		assertTrue(logs.get(0).toString().startsWith("content://com.tormedor.cheftap.beta.provider/"));
		assertTrue(logs.get(0).toString().endsWith("/logs/cheftap.log"));
		String log = new String(java.nio.file.Files.readAllBytes(new File(ConfigureLog4J.LOG_DIR, "cheftap.log").toPath()));
		assertTrue(log.contains("something to report"));
	}

	@Test
	public void tourPagesStepForwardAndBack() throws Exception
	{
		// as the empty search's link starts it
		Intent start = new Intent(m_context, TourActivity.class).putExtra("com.cheftap.product_tour", "com.cheftap.tour_new")
				.putExtra("com.cheftap.step_number", 1);
		TourActivity tour = Robolectric.buildActivity(TourActivity.class, start).setup().get();
		// Lets work the tour posted during setup run before positions and visibility are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		ViewFlow pages = tour.findViewById(R.id.view_flow);
		View prev = tour.findViewById(R.id.tour_prev);
		View next = tour.findViewById(R.id.tour_next);
		assertEquals(1, pages.getCurrentPosition());
		// The back arrow shows on step 1 and is hidden on step 0, as the next assertions check.
		assertEquals(View.VISIBLE, prev.getVisibility());

		prev.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, pages.getCurrentPosition());
		assertEquals(View.INVISIBLE, prev.getVisibility());

		// From position 0, clicking next last times reaches the final page. The assertion below
		// expects position 9, so tour_new_image has 10 entries.
		int last = m_context.getResources().obtainTypedArray(R.array.tour_new_image).length() - 1;
		for (int i = 0; i < last; i++)
		{
			next.performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// one page for each step the callers name (holo/HelpActivity's rows go up to 9), each its own picture
		assertEquals(9, pages.getCurrentPosition());
		assertEquals(View.INVISIBLE, next.getVisibility());
		// Each page's image is a GradientDrawable, so comparing the solid colours of page 9 and
		// page 2 shows that the pages do not all share one picture.
		int shown = ((GradientDrawable) ((ImageView) pages.getChildAt(9).findViewById(R.id.tour_image)).getDrawable()).getColor().getDefaultColor();
		int third = ((GradientDrawable) ((ImageView) pages.getChildAt(2).findViewById(R.id.tour_image)).getDrawable()).getColor().getDefaultColor();
		assertTrue(shown != third);

		tour.findViewById(R.id.exit_tour).performClick();
		assertTrue(tour.isFinishing());
	}

	@Test
	public void whatsNewClosedWithBackShowsAgain()
	{
		// as MainActivity shows it after an update
		Activity main = Robolectric.buildActivity(SlidingFragmentActivity.class).setup().get();
		// show(false) is expected to return true on both calls here, because back does not
		// acknowledge the dialog.
		assertTrue(new SimpleWhatsNew(main).show(false));
		Dialog first = ShadowDialog.getLatestDialog();
		// Back closes the dialog without pressing any of its buttons.
		first.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(first.isShowing());

		// not acknowledged, so the next screen shows it again
		assertTrue(new SimpleWhatsNew(main).show(false));
		AlertDialog second = (AlertDialog) ShadowDialog.getLatestDialog();
		// A new dialog, not the first one shown again; its positive button then closes it.
		assertTrue(second != first && second.isShowing());
		second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(second.isShowing());
	}
}
