package com.tormedor.cheftap.utils;

import static com.tormedor.cheftap.importer.services.ImportDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.http.PhotoParseJS;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;

import java.lang.reflect.Field;
import java.util.ArrayList;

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
		// the importer is one a process; this test's application is a new one
		Field instance = PhotoImporter.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		HttpServer server = server();
		serve(server, "/img/tiny.png", "image/png", png(40, 40));
		serve(server, "/img/pie.png", "image/png", png(400, 300));
		Recipe recipe = new Recipe(context());
		recipe.setTitle("Apple pie");
		recipe.setSourceURL(base(server) + "/r/pie");
		ChefTapDBAdapter.getInstance(context()).saveRecipe(recipe);

		// what ImportService does (its onCreate made the cookie manager) for a recipe that came without a picture
		CookieSyncManager.createInstance(context());
		PhotoImporter.addRecipe(recipe);
		PhotoImporter importer = PhotoImporter.getInstance(context());
		importer.startImport();
		await(() -> webView(importer) != null && recipe.getSourceURL().equals(shadowOf(webView(importer)).getLastLoadedUrl()));
		WebView wv = webView(importer);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, recipe.getSourceURL());
		await(() -> shadowOf(wv).getLastEvaluatedJavascript() != null);

		PhotoParseJS js = (PhotoParseJS) shadowOf(wv).getJavascriptInterface("PhotoParseJS");
		js.addPhotoURL("/img/tiny.png");
		js.addPhotoURL("/img/pie.png");
		js.finishedParsing();

		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context());
		await(() -> db.getRecipeNoItems(recipe.getId(context()), false).getPhotos().size() == 1);
		Thread waiter = new Thread(importer::waitForFinish);
		waiter.start();
		await(() -> !waiter.isAlive());
		server.stop(0);

		ArrayList<Photo> photos = db.getRecipeNoItems(recipe.getId(context()), false).getPhotos();
		Photo photo = photos.get(0);
		assertEquals(new Rect(0, 0, 400, 300), photo.getMainSize(context()));
		assertTrue(photo.exists(context()));
		assertEquals(new Rect(0, 0, 150, 150), photo.getThumbSize(context()));
	}
}
