/*
 * The tests drive ImportService through ImportDriver. They seed the import folder or the URL
 * queue, start the service with the startImport action, then poll the database with await while
 * the service works on its own threads. For pages, the test stands in for the WebView by reporting
 * loads and making the script bridge calls. Each test ends with stop, which shuts the service's
 * two executors down and calls onDestroy so no threads outlive the test. The PlatformWebView
 * shadow makes getTitle return an empty string before a load, as the platform does.
 */
package com.tormedor.cheftap.importer.services;

import static com.tormedor.cheftap.importer.services.ImportDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.importer.ChefTapJS;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.providers.ChefTapDataAccess;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Files left in files/ChefTap/import are imported by the service before the queue: text files
 * are classified into recipes, one a file, a browser's bookmark export is queued, a Springpad
 * export is unpacked into recipes and queued links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ImportDriver.PlatformWebView.class)
public class ImportServiceTest
{
	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
	}

	/**
	 * A linear search by exact title over every saved recipe. It returns null until the service
	 * has saved that recipe, which is what the await conditions below poll for.
	 */
	private static Recipe titled(String title)
	{
		for (Recipe r : recipes())
		{
			if (title.equals(r.getTitle()))
			{
				return r;
			}
		}
		return null;
	}

	@Test
	public void importFolderFilesAreImported() throws IOException
	{
		File dir = new File(context().getFilesDir(), "ChefTap/import");
		dir.mkdirs();
		Files.write(new File(dir, "waffles.txt").toPath(), ("Waffles\n2 cups flour\n2 eggs\n1 cup milk\n"
				+ "Whisk the eggs and milk into the flour\nBake in a hot waffle iron until golden\n").getBytes(StandardCharsets.UTF_8));
		Files.write(new File(dir, "pancakes.txt").toPath(), ("Pancakes\n1 cup flour\n1 egg\n1 cup milk\n"
				+ "Whisk the egg and milk into the flour\nFry in a hot pan until golden\n").getBytes(StandardCharsets.UTF_8));
		// The bookmark links point at a port nothing listens on; the test only checks that they
		// are queued, not fetched.
		Files.write(new File(dir, "bookmarks_1_2.html").toPath(), ("<DL><p>\n<DT><A HREF=\"http://127.0.0.1:8123/r/chili\">Chili</A>\n"
				+ "<DT><A HREF=\"http://127.0.0.1:8123/r/naan\">Naan</A>\n</DL>\n").getBytes(StandardCharsets.UTF_8));
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "springpad_export.zip"))))
		{
			zip.putNextEntry(new ZipEntry("My_Springpad_Export/"));
			zip.putNextEntry(new ZipEntry("My_Springpad_Export/export.json"));
			// There are three entry types. A Recipe with separate ingredient and direction blocks,
			// a Note whose text is a whole recipe to classify, and a Bookmark whose URL should be
			// queued. Its image is the string "null", not JSON null.
			zip.write(("[{\"type\":\"Recipe\",\"name\":\"Lentil soup\",\"ingredients\":\"1 cup lentils\\n1 onion\","
					+ "\"directions\":\"Chop the onion.\\nSimmer with the lentils.\"},"
					+ "{\"type\":\"Note\",\"name\":\"Scones\",\"text\":\"Scones\\n2 cups flour\\n1 cup milk\\n2 tablespoons butter\\n"
					+ "Stir the milk into the flour\\nBake for 20 minutes until golden\"},"
					+ "{\"type\":\"Bookmark\",\"url\":\"http://127.0.0.1:8123/r/tacos\",\"image\":\"null\"}]").getBytes(StandardCharsets.UTF_8));
		}

		// startService runs create and one startCommand, as the system would for this action.
		ImportService service = startService(new Intent("com.tormedor.cheftap.startImport", null, context(), ImportService.class));
		// text files' recipes have no page for PhotoImporter, which passes over them
		await(() -> titled("Waffles") != null && titled("Pancakes") != null);
		// The Note entry comes back as a recipe titled Scones because its text is classified like
		// a plain text file.
		await(() -> titled("Lentil soup") != null && titled("Scones") != null);
		ChefTapDataAccess data = new ChefTapDataAccess(context());
		// The check passes once the URL is queued, so the queued links are checked without
		// fetching them.
		await(() -> data.isDuplicateRecipe("http://127.0.0.1:8123/r/tacos", false));
		for (String link : new String[]{"chili", "naan"})
		{
			assertTrue(link, data.isDuplicateRecipe("http://127.0.0.1:8123/r/" + link, false));
		}
		// Every file, the zip included, must be removed from the folder once handled.
		assertEquals(0, dir.list().length);

		int ingredients = 0;
		for (ClassResult item : titled("Waffles").getRecipe())
		{
			ingredients += item.getClassification() == ClassResult.CLASSES.INGREDIENTS ? 1 : 0;
		}
		// waffles.txt has three ingredient lines (flour, eggs, milk), and exactly those must be
		// tagged INGREDIENTS.
		assertEquals(3, ingredients);
		// the Springpad recipe's blocks are split into lines
		assertEquals(4, titled("Lentil soup").getRecipe().size());
		// Without this the service's executor threads keep running into the next test.
		stop(service);
	}

	@Test
	public void pageWithoutARecipeIsReadAgainAndKeptForReview() throws Exception
	{
		HttpServer server = server();
		// The page has only footer text, no ingredient or step lines.
		serve(server, "/r/blog", "text/html", ("<html><body><p>Privacy Policy</p><p>Terms of Use</p>"
				+ "<p>Follow us on Instagram</p></body></html>").getBytes(StandardCharsets.UTF_8));
		String url = base(server) + "/r/blog";
		new ChefTapDataAccess(context()).saveURLQueueItem(new URLQueueItem(url, null, true, false, 0));

		ImportService service = startService(new Intent("com.tormedor.cheftap.startImport", null, context(), ImportService.class));
		// loadPage waits until the service asks its WebView for this URL. It then reports the page
		// finished and returns the bridge object the service registered.
		ChefTapJS js = loadPage(service, url);
		// ripText answers that nothing was found for each of the seven markup scripts, then hands
		// over this text, which also holds no recipe.
		ripText(webView(service), js, "Leave a comment\nSign up for our newsletter\n");
		// no recipe in the page's text: the page is fetched and read again, then kept as it is
		await(() -> recipeFrom(url) != null);
		// PhotoImporter's run for the new recipe waits on a page nothing parses here; noPhotos
		// ends it.
		noPhotos();
		// The server stays up until the re-read is over, since that second read fetches the page
		// again.
		server.stop(0);
		Recipe recipe = recipeFrom(url);
		assertTrue(recipe.hasIssues());
		// The title is the page's first paragraph, not a line of the ripped text, so the kept
		// recipe came from the fetched HTML.
		assertEquals("Privacy Policy", recipe.getTitle());
		assertEquals(Recipe.ImportType.RECOGNIZER, recipe.getImportType());
		stop(service);
	}

	@Test
	public void queueSkipsWhatItCannotImport()
	{
		ChefTapDataAccess data = new ChefTapDataAccess(context());
		// This is the only item the service should load; every item queued after it is taken first
		// and must be passed over.
		String next = "http://127.0.0.1:8123/r/new";
		Recipe known = new Recipe(context());
		known.setTitle("Known");
		known.setSourceURL("http://127.0.0.1:8123/r/known");
		data.saveRecipe(known);
		// taken last in, first out
		data.saveURLQueueItem(new URLQueueItem(next, null, true, false, 0));
		// The items after next are a site root, an ftp link, one with 4 as its last argument, a
		// URL already saved as a recipe, and a cookscountry.com page.
		data.saveURLQueueItem(new URLQueueItem("http://127.0.0.1:8123/", null, false, false, 0));
		data.saveURLQueueItem(new URLQueueItem("ftp://127.0.0.1/r/soup", null, true, false, 0));
		data.saveURLQueueItem(new URLQueueItem("http://127.0.0.1:8123/r/tried", null, true, false, 4));
		data.saveURLQueueItem(new URLQueueItem(known.getSourceURL(), null, true, false, 0));
		data.saveURLQueueItem(new URLQueueItem("https://www.cookscountry.com/recipes/1-stew", null, true, false, 0));

		ImportService service = startService(new Intent("com.tormedor.cheftap.startImport", null, context(), ImportService.class));
		// The service reaching next shows that every later item was passed over without being
		// loaded.
		await(() -> webView(service) != null && next.equals(shadowOf(webView(service)).getLastLoadedUrl()));
		// Only next remains queued, so passed-over items are removed rather than put back.
		assertEquals(1, ChefTapDBAdapter.getInstance(context()).getURLQueueCount());
		// that site's pages are handed to the share screen, which opens them in the browser
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.tormedor.cheftap.ui.ShareIntentReceiver", share.getComponent().getClassName());
		assertEquals("https://www.cookscountry.com/recipes/1-stew", share.getStringExtra(Intent.EXTRA_TEXT));

		// links the page's scripts report are queued, unless shop or glossary links, or known
		ChefTapJS js = pageLoaded(webView(service), next);
		js.addIngredientURL("/r/stock");
		js.addIngredientURL("https://www.amazon.com/dp/1");
		js.addIngredientURL("/glossary/roux");
		js.addIngredientURL(known.getSourceURL());
		// The count is two: next itself plus /r/stock. The Amazon, glossary and already-known
		// links add nothing.
		assertEquals(2, ChefTapDBAdapter.getInstance(context()).getURLQueueCount());
		assertTrue(data.isDuplicateRecipe("http://127.0.0.1:8123/r/stock", false));
		stop(service);
	}
}
