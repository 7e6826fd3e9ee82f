package com.tormedor.cheftap.ui;

import static com.tormedor.cheftap.importer.services.ImportDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.importer.ChefTapJS;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.providers.ChefTapDataAccess;
import com.tormedor.cheftap.ui.recipelist.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A link shared from another app is queued and imported: ImportService takes it from the queue,
 * loads the page, runs its scripts, and the ripped text, classified with the recipe classifier,
 * is saved as a recipe, also after the recipe list has been opened and closed.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareIntentReceiverTest
{
	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
	}

	@Test
	public void sharedLinkBecomesARecipe()
	{
		// the recipe list opened and closed: its start-up check finishes it in onCreate
		Robolectric.buildActivity(MainActivity.class).create().destroy();
		String url = "http://127.0.0.1:8123/recipes/pancakes";
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "Look at this: " + url);
		ShareIntentReceiver receiver = Robolectric.buildActivity(ShareIntentReceiver.class, share).setup().get();
		assertTrue(receiver.isFinishing());

		Intent start = shadowOf(receiver).getNextStartedService();
		assertEquals(ImportService.class.getName(), start.getComponent().getClassName());
		ImportService service = startService(start);

		ChefTapJS js = loadPage(service, url);
		ripText(webView(service), js, "Pancakes\n1 cup flour\n2 eggs\n1 cup milk\n1 teaspoon salt\n"
				+ "Whisk the eggs and milk into the flour\nFry in a hot pan until golden\n");

		await(() -> recipeFrom(url) != null);
		noPhotos();
		Recipe recipe = recipeFrom(url);
		assertEquals("Pancakes", recipe.getTitle());
		int ingredients = 0;
		for (ClassResult item : recipe.getRecipe())
		{
			if (item.getClassification() == ClassResult.CLASSES.INGREDIENTS)
			{
				ingredients++;
			}
		}
		assertEquals(4, ingredients);
		// the queue item is taken once the import moves on
		await(() -> new ChefTapDataAccess(context()).getNextURLToImport() == null);
		stop(service);
	}
}
