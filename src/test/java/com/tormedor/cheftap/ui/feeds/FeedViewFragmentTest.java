/*
 * Runs FeedViewActivity on one recipe address on this machine and checks three paths. In the
 * first, the test clips the page and plays the page scripts' replies through ChefTapJS callbacks,
 * then reads the saved recipe. In the second, it types an address and presses Go. In the third,
 * clipping is refused for a duplicate and again at the account's recipe limit. showPage builds the
 * activity and reports the page as finished before any of these steps, and setUp resets static
 * state before each test.
 */
package com.tormedor.cheftap.ui.feeds;

import static com.tormedor.cheftap.importer.services.ImportDriver.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.TextView;

import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.db.SettingsDBAdapter;
import com.tormedor.cheftap.importer.ChefTapJS;
import com.tormedor.cheftap.models.Recipe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Clipping the page shown in the built-in browser: an import service in the app's process scans
 * the browser's own WebView and saves the recipe its scripts find. An address typed in its bar
 * is loaded by Go.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedViewFragmentTest
{
	/**
	 * The saved recipe is looked up by this address, and the duplicate test stores a recipe under
	 * it.
	 */
	private static final String URL = "http://127.0.0.1:8123/recipes/stew";

	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
	}

	private FeedViewActivity showPage()
	{
		// The extra names the page to open; setup runs the activity through to resumed, which
		// loads the page into the web view.
		FeedViewActivity activity = Robolectric.buildActivity(FeedViewActivity.class,
				new Intent().putExtra("com.cheftap.rss_item_url", URL)).setup().get();
		WebView wv = activity.findViewById(R.id.web_view);
		assertEquals(URL, shadowOf(wv).getLastLoadedUrl());
		// Robolectric's WebView loads nothing, so the test calls onPageFinished itself to mark the
		// page as ready for clipping.
		shadowOf(wv).getWebViewClient().onPageFinished(wv, URL);
		return activity;
	}

	@Test
	public void clipSavesThePagesRecipe()
	{
		FeedViewActivity activity = showPage();
		shadowOf(activity).clickMenuItem(R.id.menu_clip);

		WebView wv = activity.findViewById(R.id.web_view);
		// pageLoaded from ImportDriver reports the page as loaded and returns the ChefTapJS bridge
		// that the import's scripts report to.
		ChefTapJS js = pageLoaded(wv, URL);
		// page finder and frame ripper find nothing, the microformat reader finds the recipe
		for (int script = 0; script < 2; script++)
		{
			// An UNKNOWN result makes the import load its next script. The test waits for the last
			// loaded URL to change before reporting again, and two such rounds reach the third
			// script.
			String before = shadowOf(wv).getLastLoadedUrl();
			js.finishedParsing("UNKNOWN");
			await(() -> !shadowOf(wv).getLastLoadedUrl().equals(before));
		}
		// The third script's findings: one addItem per line, with its class, label and text,
		// closed by the MICROFORMAT result.
		js.startRecipe();
		js.addItem("TITLES", "", "Beef stew");
		js.addItem("INGREDIENTS", "", "1 lb beef");
		js.addItem("INGREDIENTS", "", "2 carrots");
		js.addItem("PREPTIME_YIELD", "Serves", "4");
		js.addItem("STEPS", "", "Simmer for two hours.");
		js.addItem("UNKNOWN", "source", "Ann Cook");
		js.addItem("UNKNOWN", "tag", "Dinner");
		js.finishedParsing("MICROFORMAT");

		await(() -> recipeFrom(URL) != null);
		noPhotos();
		Recipe recipe = recipeFrom(URL);
		assertEquals("Beef stew", recipe.getTitle());
		assertEquals(Recipe.ImportType.MICROFORMAT, recipe.getImportType());
		// the source and tag lines are kept too, as unknown lines
		assertEquals(7, recipe.getRecipe().size());
		assertEquals("Serves 4", recipe.getRecipe().get(3).getText());
		assertEquals("Ann Cook", recipe.getSource());
		assertEquals("Dinner", recipe.getTags().get(0).getTagText());
	}

	@Test
	public void typedAddressIsLoaded()
	{
		FeedViewActivity activity = showPage();
		TextView address = activity.findViewById(R.id.edit_address);
		// Clearing the bar first leaves only the committed text in it.
		address.setText("");
		// what the keyboard does
		EditorInfo editor = new EditorInfo();
		// Committing through an input connection is how a keyboard enters text. The typed address
		// has no scheme, and after Go the loaded address carries http.
		address.onCreateInputConnection(editor).commitText("127.0.0.1:8123/recipes/soup", 1);
		// The flags the field reported to the keyboard must not include multi-line.
		assertEquals(0, editor.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		activity.findViewById(R.id.go).performClick();
		WebView wv = activity.findViewById(R.id.web_view);
		assertEquals("http://127.0.0.1:8123/recipes/soup", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void clipRefusesADuplicateAndPastTheLimit()
	{
		Recipe recipe = new Recipe(context());
		recipe.setTitle("Beef stew");
		recipe.setSourceURL(URL);
		// A saved recipe with the same source address makes the first clip a duplicate.
		ChefTapDBAdapter.getInstance(context()).saveRecipe(recipe);

		FeedViewActivity activity = showPage();
		shadowOf(activity).clickMenuItem(R.id.menu_clip);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.youve_already_clipped_this_recipe), message());

		// With server_ma set to 0, the next clip is refused by the recipe limit, and its message
		// is checked as literal text.
		SettingsDBAdapter.getInstance(context()).putSetting("server_ma", "0");
		shadowOf(activity).clickMenuItem(R.id.menu_clip);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("You've reached the maximum number of recipes for your account", message());
	}

	private static String message()
	{
		// Reads the body text of the latest dialog; if no dialog was shown this throws instead of
		// returning.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}
}
