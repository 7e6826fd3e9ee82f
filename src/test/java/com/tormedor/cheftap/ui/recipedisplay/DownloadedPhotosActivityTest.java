package com.tormedor.cheftap.ui.recipedisplay;

import static com.tormedor.cheftap.importer.services.ImportDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.adapters.DownloadedPhotoAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.http.ImageDownloadListener;
import com.tormedor.cheftap.http.ImageDownloader;
import com.tormedor.cheftap.http.PhotoParseJS;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;

import java.io.OutputStream;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Picking a photo from the recipe's web page: the screen loads the page, the photo parser reports
 * its pictures, the gallery downloads them from a server on this machine, and "save" adds the
 * shown one to the recipe.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadedPhotosActivityTest
{
	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
	}

	@Test
	public void shownPictureIsSavedToTheRecipe() throws Exception
	{
		HttpServer server = server();
		serve(server, "/img/icon.png", "image/png", png(64, 64));
		serve(server, "/img/soup.png", "image/png", png(400, 300));
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context());
		DownloadedPhotosActivity activity = reportPhotos(server, "/img/icon.png", "/img/soup.png");
		String id = activity.getIntent().getStringExtra("com.cheftap.recipe_id");

		// the icon is too small to offer and drops out; the soup's picture takes its place
		AdapterView<?> gallery = activity.findViewById(R.id.photo_gallery);
		await(() -> gallery.getAdapter() != null && gallery.getAdapter().getCount() == 1
				&& ((DownloadedPhotoAdapter) gallery.getAdapter()).getBitmap(0) != null);
		shadowOf(activity).clickMenuItem(R.id.photo_download_save);
		await(() -> db.getRecipeNoItems(id, false).getPhotos().size() == 1);
		server.stop(0);

		Photo photo = db.getRecipeNoItems(id, false).getPhotos().get(0);
		assertTrue(photo.exists(context()));
		assertEquals(400, photo.getMainSize(context()).width());
	}

	@Test
	public void replacedDownloadsGiveBackTheirSlot() throws Exception
	{
		HttpServer server = server();
		byte[] soup = png(400, 300);
		AtomicInteger asked = new AtomicInteger();
		AtomicInteger done = new AtomicInteger();
		Semaphore answer = new Semaphore(0);
		server.createContext("/slow.png", exchange -> {
			asked.incrementAndGet();
			answer.acquireUninterruptibly();
			exchange.sendResponseHeaders(200, soup.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(soup);
			}
		});
		ImageDownloader downloader = new ImageDownloader(context(), new ImageDownloadListener()
		{
			@Override
			public boolean useImage(String url, BitmapDrawable item, ImageView view)
			{
				return true;
			}

			@Override
			public void doneDownloading()
			{
				done.incrementAndGet();
			}
		});
		// scrolling gives one view a new picture while its last one is still loading; four
		// downloads may run at once, so the fifth only starts if replaced ones gave their slot back
		ImageView view = new ImageView(context());
		for (int i = 0; i < 5; i++)
		{
			int requests = i + 1;
			downloader.download(base(server) + "/slow.png?" + i, view);
			answer.release();
			await(() -> asked.get() == requests);
		}
		answer.release(5);
		// every download ends here, not in the next test
		await(() -> done.get() == 5);
		server.stop(0);
	}

	/** A page may report no address, or one without its scheme: the picture it has is offered. */
	@Test
	public void pictureAfterAMissingAddressWithoutSchemeIsOffered() throws Exception
	{
		HttpServer server = server();
		serve(server, "/img/soup.png", "image/png", png(400, 300));
		AdapterView<?> gallery = reportPhotos(server, null, "//127.0.0.1:" + server.getAddress().getPort() + "/img/soup.png").findViewById(R.id.photo_gallery);
		await(() -> gallery.getAdapter() != null && ((DownloadedPhotoAdapter) gallery.getAdapter()).getBitmap(0) != null);
		server.stop(0);
		assertEquals(1, gallery.getAdapter().getCount());
	}

	/** An address that is not a URI drops out; the one after it is still made whole and offered. */
	@Test
	public void pictureAfterABadAddressIsOffered() throws Exception
	{
		HttpServer server = server();
		serve(server, "/img/soup.png", "image/png", png(400, 300));
		AdapterView<?> gallery = reportPhotos(server, "/img/a b.png", "/img/soup.png").findViewById(R.id.photo_gallery);
		await(() -> gallery.getAdapter() != null && ((DownloadedPhotoAdapter) gallery.getAdapter()).getBitmap(0) != null);
		server.stop(0);
		assertEquals(1, gallery.getAdapter().getCount());
	}

	/** Opens the screen on a recipe from server's page, whose photo parser reports urls; returns the screen. */
	private static DownloadedPhotosActivity reportPhotos(HttpServer server, String... urls)
	{
		Recipe recipe = new Recipe(context());
		recipe.setTitle("Onion soup");
		recipe.setSourceURL(base(server) + "/r/soup");
		ChefTapDBAdapter.getInstance(context()).saveRecipe(recipe);
		// MainActivity, which comes before this screen, made the process's cookie manager
		CookieSyncManager.createInstance(context());
		DownloadedPhotosActivity activity = Robolectric.buildActivity(DownloadedPhotosActivity.class,
				new Intent().putExtra("com.cheftap.recipe_id", recipe.getId(context()))).setup().get();
		await(() -> webView(activity) != null && recipe.getSourceURL().equals(shadowOf(webView(activity)).getLastLoadedUrl()));
		WebView wv = webView(activity);
		shadowOf(wv).getWebViewClient().onPageFinished(wv, recipe.getSourceURL());
		await(() -> shadowOf(wv).getLastLoadedUrl().startsWith("javascript:"));
		PhotoParseJS js = (PhotoParseJS) shadowOf(wv).getJavascriptInterface("PhotoParseJS");
		for (String url : urls)
		{
			js.addPhotoURL(url);
		}
		js.finishedParsing();
		return activity;
	}
}
