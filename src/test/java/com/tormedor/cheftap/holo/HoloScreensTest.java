/*
 * Each test builds an activity through Robolectric's full lifecycle and clicks a view by id. It
 * then takes the intent the click started from the activity's shadow, since nothing really
 * launches under Robolectric.
 */
package com.tormedor.cheftap.holo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.ui.onboarding.TourActivity;
import com.tormedor.cheftap.ui.recipelist.AddRecipeSelector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The old-version screens: the help screen's rows open the tour at their step, and the welcome
 * screen's import button opens the import chooser.
 */
@RunWith(RobolectricTestRunner.class)
public class HoloScreensTest
{
	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
	}

	@Test
	public void helpRowsOpenTheTourAtTheirStep()
	{
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
		// Each pair is a help row's view id and the tour step its click must request; the
		// what's-new row asks for step 0.
		int[][] rows = { { R.id.help_browser_import, 1 }, { R.id.help_tag_recipes, 4 }, { R.id.help_make_button, 5 },
				{ R.id.help_recipe_recognizer, 6 }, { R.id.help_incorrect_title, 7 }, { R.id.help_edit_lines, 8 },
				{ R.id.help_retrieve_missing, 9 }, { R.id.help_whats_new, 0 } };
		for (int[] row : rows)
		{
			help.findViewById(row[0]).performClick();
			// getNextStartedActivity removes the intent from the shadow's queue, so each pass sees
			// only its own click's intent.
			Intent tour = shadowOf(help).getNextStartedActivity();
			assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
			// The default of -1 makes a missing extra fail instead of matching step 0.
			assertEquals(row[1], tour.getIntExtra("com.cheftap.step_number", -1));
			// Only the what's-new row asks for the update tour; every other row asks for the
			// new-user tour.
			assertEquals(row[0] == R.id.help_whats_new ? "com.cheftap.tour_update" : "com.cheftap.tour_new",
					tour.getStringExtra("com.cheftap.product_tour"));
		}
	}

	@Test
	public void welcomeImportOpensTheImportChooser()
	{
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		welcome.findViewById(R.id.button_import_recipes).performClick();
		Intent chooser = shadowOf(welcome).getNextStartedActivity();
		assertEquals(AddRecipeSelector.class.getName(), chooser.getComponent().getClassName());
		// isFinishing shows that the activity called finish after starting the chooser.
		assertTrue(welcome.isFinishing());
	}
}
