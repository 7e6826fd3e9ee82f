/*
 * Covers the recipe box import flow under Robolectric. The first test saves a recipe with a known
 * source address and opens the box list, which must hold three boxes. It picks the box whose code
 * is all_recipes and then drives the browser's web view client and its RecipeBoxJS bridge by hand.
 * It then checks the queue: the two new links are present, the known one is absent, and the next
 * entry is flagged is_box. It also checks that ImportService was requested, a sync time was stored
 * and the browser finished with RESULT_OK. The other tests cover the login form across recreation,
 * a login error raised off the main thread, and clearing a stored password.
 */
package com.tormedor.cheftap.ui.recipelist;

import static com.tormedor.cheftap.importer.services.ImportDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.providers.ChefTapDataAccess;
import com.tormedor.cheftap.ui.boximport.RecipeBoxInfo;
import com.tormedor.cheftap.ui.boximport.RecipeBoxJS;
import com.tormedor.cheftap.ui.feeds.FeedViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Importing a recipe box: the list shows the boxes of the recipe_boxes table; the chosen box opens
 * in the built-in browser, and once the user is on the box page its script's links are queued
 * and the import service started. No page is fetched: Robolectric's WebView loads nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class RecipeBoxListActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
	}

	@Test
	public void boxPageLinksAreQueued()
	{
		Recipe known = new Recipe(context());
		known.setTitle("Known");
		known.setSourceURL("https://www.allrecipes.com/recipe/3/c/");
		ChefTapDBAdapter.getInstance(context()).saveRecipe(known);
		RecipeBoxListActivity list = Robolectric.buildActivity(RecipeBoxListActivity.class).setup().get();
		ListView boxes = list.findViewById(R.id.recipe_box_list);
		assertEquals(3, boxes.getAdapter().getCount());
		// Finds the position by box code instead of relying on list order; if several boxes match,
		// the last one wins.
		int allRecipes = -1;
		for (int i = 0; i < boxes.getAdapter().getCount(); i++)
		{
			allRecipes = "all_recipes".equals(((RecipeBoxInfo) boxes.getAdapter().getItem(i)).getCode()) ? i : allRecipes;
		}
		shadowOf(boxes).performItemClick(allRecipes);
		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals(FeedViewActivity.class.getName(), open.getComponent().getClassName());

		FeedViewActivity browser = Robolectric.buildActivity(FeedViewActivity.class, open).setup().get();
		WebView wv = browser.findViewById(R.id.web_view);
		String favorites = shadowOf(wv).getLastLoadedUrl();
		// the user has signed in and is on the favourites page: the box script runs there
		shadowOf(wv).getWebViewClient().onPageFinished(wv, favorites);
		shadowOf(Looper.getMainLooper()).idle();
		// The bridge registered under the name RecipeBoxJS is the object the page script would
		// call; the test calls its methods directly in the script's order.
		RecipeBoxJS js = (RecipeBoxJS) shadowOf(wv).getJavascriptInterface("RecipeBoxJS");
		js.addRecipeURL("https://www.allrecipes.com/recipe/1/a/");
		js.setPage(2);
		js.addRecipeURL("https://www.allrecipes.com/recipe/2/b/");
		// The saved recipe's own source address is offered too, so the test can check that it is
		// filtered out.
		js.addRecipeURL(known.getSourceURL());
		js.finishedParsing();
		shadowOf(Looper.getMainLooper()).idle();

		ChefTapDataAccess data = new ChefTapDataAccess(context());
		assertTrue(data.isDuplicateRecipe("https://www.allrecipes.com/recipe/1/a/", false));
		assertTrue(data.isDuplicateRecipe("https://www.allrecipes.com/recipe/2/b/", false));
		// a recipe already in the box is not queued again
		assertEquals(2, ChefTapDBAdapter.getInstance(context()).getURLQueueCount());
		assertTrue(data.getNextURLToImport().is_box);
		assertEquals(ImportService.class.getName(), shadowOf(browser).getNextStartedService().getComponent().getClassName());
		// Finishing the parse stores a non-empty last sync time on the chosen box.
		assertFalse(data.getRecipeBox("all_recipes").getLastSync().isEmpty());
		assertTrue(browser.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(browser).getResultCode());
	}

	@Test
	public void loginFormSurvivesRotationAndShowsALoginFailure() throws Exception
	{
		Intent open = new Intent(context(), ImportRecipeBoxActivity.class).putExtra("com.cheftap.recipe_box_type", "all_recipes_uk");
		ActivityController<ImportRecipeBoxActivity> form = Robolectric.buildActivity(ImportRecipeBoxActivity.class, open).setup();
		// recreate destroys and rebuilds the activity as a rotation would, and the form must still
		// be open afterwards.
		form.recreate();
		assertFalse(form.get().isFinishing());

		// the site's script reports a failed login from the web view's own thread
		Thread page = new Thread(() -> form.get().error("error_login"));
		page.start();
		page.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(context().getString(R.string.recipe_box_import_login_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void uncheckingRememberClearsTheStoredPassword()
	{
		ChefTapDataAccess data = new ChefTapDataAccess(context());
		RecipeBoxInfo box = data.getRecipeBox("all_recipes_uk");
		box.setUserName("cook");
		box.setPass("secret");
		// A box with a stored user name and password, so the form opens with remember checked.
		data.saveRecipeBox(box);

		Intent open = new Intent(context(), ImportRecipeBoxActivity.class).putExtra("com.cheftap.recipe_box_type", "all_recipes_uk");
		ImportRecipeBoxActivity form = Robolectric.buildActivity(ImportRecipeBoxActivity.class, open).setup().get();
		CheckBox remember = form.findViewById(R.id.recipe_box_import_remember_check);
		assertTrue(remember.isChecked());
		remember.performClick();
		assertFalse(remember.isChecked());
		// The ok menu item saves the form; with remember unchecked, the stored password becomes
		// empty.
		shadowOf(form).clickMenuItem(R.id.ok);

		assertEquals("", data.getRecipeBox("all_recipes_uk").getPass());
	}
}
