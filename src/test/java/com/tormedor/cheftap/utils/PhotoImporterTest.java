package com.tormedor.cheftap.utils;

import static com.tormedor.cheftap.importer.services.ImportDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.http.PhotoParseJS;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A recipe imported without a photo gets one from its page: PhotoImporter loads the page, the
 * photo parser reports its pictures, and the first one big enough is downloaded, from a server on
 * this machine, into the photos folder with its thumbnail; both files decode as the platform's
 * BitmapFactory reads them.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoImporterTest
{
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pagePictureBecomesTheRecipesPhoto() throws Exception
	{
		HttpServer server = server();
		Recipe recipe = importPhoto(server, "Apple pie", "/r/pie");
		server.stop(0);

		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context());
		ArrayList<Photo> photos = db.getRecipeNoItems(recipe.getId(context()), false).getPhotos();
		Photo photo = photos.get(0);
		assertEquals(new Rect(0, 0, 400, 300), photo.getMainSize(context()));
		assertTrue(photo.exists(context()));
		assertEquals(new Rect(0, 0, 150, 150), photo.getThumbSize(context()));
		// the recipe screen's main photo, read from the file on first show
		assertEquals(300, PhotoCache.getMainRaw(context(), photo).getBitmap().getHeight());
	}

	/** Each import's watchdog stops when the list runs out, so the lock is released once for each import. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void finishedImportStopsItsWatchdog() throws Exception
	{
		HttpServer server = server();
		importPhoto(server, "Apple pie", "/r/pie");
		ExecutorService firstWatchdog = (ExecutorService) field("m_watchdogThread");
		Recipe later = importPhoto(server, "Cherry pie", "/r/cherry");
		server.stop(0);

		assertTrue(firstWatchdog.isShutdown());
		assertTrue(((ExecutorService) field("m_watchdogThread")).isShutdown());
		assertEquals(1, ((Semaphore) field("m_lock")).availablePermits());
		assertEquals(1, ChefTapDBAdapter.getInstance(context()).getRecipeNoItems(later.getId(context()), false).getPhotos().size());
	}

	/** A page reporting no address, or its picture's address without a scheme, still gives the recipe that picture. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureWithoutSchemeBecomesTheRecipesPhoto() throws Exception
	{
		HttpServer server = server();
		Recipe recipe = importPhoto(server, "Apple pie", "/r/pie", null, "//127.0.0.1:" + server.getAddress().getPort() + "/img/pie.png");
		server.stop(0);

		Photo photo = ChefTapDBAdapter.getInstance(context()).getRecipeNoItems(recipe.getId(context()), false).getPhotos().get(0);
		assertEquals(new Rect(0, 0, 400, 300), photo.getMainSize(context()));
	}

	/** A recipe queued by a sync while another recipe's photo is still being imported gets its photo in the same run; the sync thread is not held. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void recipeQueuedDuringAnImportGetsItsPhoto() throws Exception
	{
		HttpServer server = server();
		Recipe first = newRecipe(server, "Apple pie", "/r/pie");
		Recipe second = newRecipe(server, "Cherry pie", "/r/cherry");
		PhotoImporter importer = PhotoImporter.getInstance(context());
		PhotoImporter.addRecipe(first);
		importer.startImport();

		Thread sync = new Thread(() ->
		{
			PhotoImporter.addRecipe(second);
			importer.startImport();
		});
		sync.start();
		await(() -> !sync.isAlive());
		pagePhotos(importer, first, "/img/pie.png");
		pagePhotos(importer, second, "/img/pie.png");
		server.stop(0);
	}

	/** A deleted recipe at the head of the list is passed over, and the next one gets its photo. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void deletedRecipeAtTheHeadIsPassedOver() throws Exception
	{
		HttpServer server = server();
		Recipe deleted = newRecipe(server, "Old pie", "/r/old");
		deleted.setDateDeleted(new DBTime());
		Recipe later = newRecipe(server, "Cherry pie", "/r/cherry");
		PhotoImporter.addRecipe(deleted);
		PhotoImporter.addRecipe(later);
		PhotoImporter.getInstance(context()).startImport();
		pagePhotos(PhotoImporter.getInstance(context()), later, "/img/pie.png");
		server.stop(0);
	}

	/** A page that finishes twice is parsed twice, its picture is downloaded once, and its web view is destroyed when the next recipe's page opens. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pageFinishedTwiceGetsOnePhoto() throws Exception
	{
		HttpServer server = server();
		Recipe first = newRecipe(server, "Apple pie", "/r/pie");
		Recipe second = newRecipe(server, "Cherry pie", "/r/cherry");
		PhotoImporter importer = PhotoImporter.getInstance(context());
		PhotoImporter.addRecipe(first);
		PhotoImporter.addRecipe(second);
		importer.startImport();
		await(() -> webView(importer) != null && first.getSourceURL().equals(shadowOf(webView(importer)).getLastLoadedUrl()));
		WebView wv = webView(importer);
		PhotoParseJS js = (PhotoParseJS) shadowOf(wv).getJavascriptInterface("PhotoParseJS");
		for (int i = 0; i < 2; i++)
		{
			shadowOf(wv).getWebViewClient().onPageFinished(wv, first.getSourceURL());
			js.addPhotoURL("/img/pie.png");
			js.finishedParsing();
		}
		pagePhotos(importer, second, "/img/pie.png");
		Thread waiter = new Thread(importer::waitForFinish);
		waiter.start();
		await(() -> !waiter.isAlive());
		server.stop(0);

		assertTrue(shadowOf(wv).wasDestroyCalled());
		assertEquals(1, ChefTapDBAdapter.getInstance(context()).getRecipeNoItems(first.getId(context()), false).getPhotos().size());
		assertEquals(1, ((Semaphore) field("m_lock")).availablePermits());
	}

	private static Recipe importPhoto(HttpServer server, String title, String path) throws Exception
	{
		return importPhoto(server, title, path, "/img/tiny.png", "/img/pie.png");
	}

	/** What ImportService does for a recipe that came without a picture; waits until the importer has finished. */
	private static Recipe importPhoto(HttpServer server, String title, String path, String... urls) throws Exception
	{
		Recipe recipe = newRecipe(server, title, path);
		PhotoImporter.addRecipe(recipe);
		PhotoImporter importer = PhotoImporter.getInstance(context());
		importer.startImport();
		pagePhotos(importer, recipe, urls);
		Thread waiter = new Thread(importer::waitForFinish);
		waiter.start();
		await(() -> !waiter.isAlive());
		return recipe;
	}

	/** A saved recipe without a photo from a page of the server, whose pictures the server serves. */
	private static Recipe newRecipe(HttpServer server, String title, String path) throws Exception
	{
		serve(server, "/img/tiny.png", "image/png", png(40, 40));
		serve(server, "/img/pie.png", "image/png", png(400, 300));
		Recipe recipe = new Recipe(context());
		recipe.setTitle(title);
		recipe.setSourceURL(base(server) + path);
		ChefTapDBAdapter.getInstance(context()).saveRecipe(recipe);

		// its onCreate made the cookie manager
		CookieSyncManager.createInstance(context());
		return recipe;
	}

	/** The importer's page for the recipe loads and reports these pictures; waits until the recipe has its photo. */
	private static void pagePhotos(PhotoImporter importer, Recipe recipe, String... urls)
	{
		await(() -> webView(importer) != null && recipe.getSourceURL().equals(shadowOf(webView(importer)).getLastLoadedUrl()));
		WebView wv = webView(importer);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, recipe.getSourceURL());
		await(() -> shadowOf(wv).getLastEvaluatedJavascript() != null);

		PhotoParseJS js = (PhotoParseJS) shadowOf(wv).getJavascriptInterface("PhotoParseJS");
		for (String url : urls)
		{
			js.addPhotoURL(url);
		}
		js.finishedParsing();

		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context());
		await(() -> db.getRecipeNoItems(recipe.getId(context()), false).getPhotos().size() == 1);
	}

	private static Object field(String name) throws Exception
	{
		Field f = PhotoImporter.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(PhotoImporter.getInstance(context()));
	}

	/** the importer is one a process; each test's application is a new one */
	@Before
	public void newImporter() throws Exception
	{
		TestStatics.reset();
		Field instance = PhotoImporter.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
