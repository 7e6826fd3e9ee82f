package com.tormedor.cheftap.importer.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.importer.ChefTapJS;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.utils.PhotoImporter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Test helper: runs ImportService as the system would and plays the part of its WebView, which
 * under Robolectric loads no page and runs no script: it reports the page loaded and makes the
 * bridge calls that the page scripts make. Also a local web server for pages and images.
 */
public class ImportDriver
{
	/** The platform's WebView gives an empty title, not null, before it has loaded a page. */
	@Implements(WebView.class)
	public static class PlatformWebView extends ShadowWebView
	{
		@Implementation
		@Override
		protected String getTitle()
		{
			return super.getTitle() == null ? "" : super.getTitle();
		}
	}

	public static Context context()
	{
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper and waits until the condition holds (the importer works on threads). */
	public static void await(BooleanSupplier condition)
	{
		long deadline = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < deadline && !condition.getAsBoolean())
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
		if (!condition.getAsBoolean())
		{
			throw new AssertionError("timed out");
		}
	}

	public static ImportService startService(Intent intent)
	{
		return Robolectric.buildService(ImportService.class, intent).create().startCommand(0, 1).get();
	}

	public static WebView webView(Object owner)
	{
		try
		{
			Field f = owner.getClass().getDeclaredField("m_webview");
			f.setAccessible(true);
			return (WebView) f.get(owner);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	/** Waits for the service's WebView to load url, reports the page loaded and waits for the scripts. */
	public static ChefTapJS loadPage(ImportService service, String url)
	{
		await(() -> webView(service) != null && url.equals(shadowOf(webView(service)).getLastLoadedUrl()));
		return pageLoaded(webView(service), url);
	}

	public static ChefTapJS pageLoaded(WebView wv, String url)
	{
		shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
		await(() -> shadowOf(wv).getLastLoadedUrl().startsWith("javascript:"));
		return (ChefTapJS) shadowOf(wv).getJavascriptInterface("ChefTapJS");
	}

	/** What the script chain does on a page without markup: each finds nothing, the text ripper sends the text. */
	public static void ripText(WebView wv, ChefTapJS js, String text)
	{
		for (int script = 0; script < 7; script++)
		{
			String before = shadowOf(wv).getLastLoadedUrl();
			js.finishedParsing("UNKNOWN");
			await(() -> !shadowOf(wv).getLastLoadedUrl().equals(before));
		}
		js.setRippedText(text);
	}

	/** photo_parser finds no pictures on the page PhotoImporter loads for a new recipe; its run ends. */
	public static void noPhotos()
	{
		PhotoImporter importer = PhotoImporter.getInstance(context());
		shadowOf(Looper.getMainLooper()).idle();
		importer.finishedParsing();
		Thread waiter = new Thread(importer::waitForFinish);
		waiter.start();
		await(() -> !waiter.isAlive());
	}

	/** Ends the service's timers, as the end of its process would. */
	public static void stop(ImportService service)
	{
		try
		{
			for (String name : new String[]{"m_watchdogThread", "m_resultProcessor"})
			{
				Field f = ImportService.class.getDeclaredField(name);
				f.setAccessible(true);
				((ExecutorService) f.get(service)).shutdownNow();
			}
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
		service.onDestroy();
	}

	public static ArrayList<Recipe> recipes()
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context());
		return db.getRecipes(db.getRecipeIds());
	}

	public static Recipe recipeFrom(String url)
	{
		for (Recipe r : recipes())
		{
			if (url.equals(r.getSourceURL()))
			{
				return r;
			}
		}
		return null;
	}

	/** A web server on this machine; serve(path, type, body) before the request. */
	public static HttpServer server() throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		return server;
	}

	public static void serve(HttpServer server, String path, String type, byte[] body)
	{
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(body);
			}
		});
	}

	/** A PNG picture of the given size, as a web server would send it. */
	public static byte[] png(int width, int height) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	public static String base(HttpServer server)
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}
}
