/*
 * Drives the add-recipe screen through Robolectric from a click on the add-address control to a
 * loaded page. The typed address is confirmed in the dialog, and the test checks three results:
 * the screen finishes, the data access layer now reports the address as a duplicate, and a service
 * start with the import action was requested. The test then starts that service itself through
 * ImportDriver and waits until its web view last loaded the same address.
 */
package com.tormedor.cheftap.ui.recipelist;

import static com.tormedor.cheftap.importer.services.ImportDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.providers.ChefTapDataAccess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A recipe address typed into the "add a recipe" screen is queued and the import service started;
 * the service takes it from the queue and loads the page.
 */
@RunWith(RobolectricTestRunner.class)
public class AddRecipeSelectorTest
{
	@Before
	public void setUp() throws Exception
	{
		// JUnit runs this before each test method, so every test starts after TestStatics.reset.
		TestStatics.reset();
	}

	@Test
	public void typedAddressIsQueuedAndLoaded()
	{
		String url = "http://127.0.0.1:8123/recipes/soup";
		AddRecipeSelector selector = Robolectric.buildActivity(AddRecipeSelector.class).setup().get();
		selector.findViewById(R.id.add_new_url).performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.edit_box)).setText(url);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs whatever the positive click posted to the main looper, so the finish and the queued
		// address are in place before the assertions read them.
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(selector.isFinishing());
		assertTrue(new ChefTapDataAccess(context()).isDuplicateRecipe(url, false));
		Intent start = shadowOf(selector).getNextStartedService();
		assertEquals("com.tormedor.cheftap.startImport", start.getAction());

		ImportService service = startService(start);
		await(() -> webView(service) != null && url.equals(shadowOf(webView(service)).getLastLoadedUrl()));
		// The service took the queued entry once when it loaded the page, so the next entry in the
		// queue shows one attempt.
		assertEquals(1, new ChefTapDataAccess(context()).getNextURLToImport().attempts);
		stop(service);
	}
}
