package com.tormedor.cheftap.importer.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.tormedor.bbn.ClassResult;
import com.tormedor.bbn.Classifier;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.NetworkManager;
import com.tormedor.cheftap.http.ResponseListener;
import com.tormedor.cheftap.importer.ChefTapDotComClipReceiver;
import com.tormedor.cheftap.importer.async.AsyncTextImporter;
import com.tormedor.cheftap.importer.async.ImportCallbackWrapper;
import com.tormedor.cheftap.importer.async.ImportResponseListener;
import com.tormedor.cheftap.importer.async.WebParseListener;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.providers.ChefTapDataAccess;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
* Imports recipes from the URL queue and from text files in the background
*/
public class ImportService extends Service implements ResponseListener, ImportResponseListener, WebParseListener
{
	private WebView m_webview;

	private URLQueueItem m_curItem = null;

	private boolean m_bStarted = false;
	private final Object[] m_startSync = new Object[0];

	private ArrayList<String> m_recipeIds = new ArrayList<>();

	private final ArrayList<String> m_scripts = new ArrayList<>();
	private String m_commonJS = null;

	private Handler m_UIThreadHandler = null;

	private NotificationManager m_notificationMgr = null;
	private Notification m_notificationProgress = null;
	private RemoteViews m_remoteProgress = null;

	private final HashMap<String,Boolean> m_blacklist = new HashMap<>();
	private Classifier m_classy = null;

	//When set, loadNextBookmark does not move on to the next item
	private boolean m_oneshot = false;

	/**Used to check connectivity*/
	private NetworkManager m_networkManager = null;

	ChefTapDataAccess m_dataAccess;
	int m_importCount = 0;

	//Watchdog state
	private long m_timestamp = System.currentTimeMillis();
	private long m_recipeStartTimestamp = System.currentTimeMillis();
	private boolean m_bWatchdogPaused = false;
	private final ScheduledThreadPoolExecutor m_watchdogThread = new ScheduledThreadPoolExecutor(1);

	private boolean m_bRetriedHTML = false;
	private int m_nSemanticResponses = 0;
	boolean m_bTitle = true;
	boolean m_bIngredients = true;
	boolean m_bDirections = true;

	ArrayList<Recipe> m_SemanticRecipes = null;

	/**Flag to indicate the current import task should be cancelled*/
	private boolean m_bCancelImport = false;

	private final ArrayList<URLQueueItem> m_iFrames = new ArrayList<>();
	private boolean m_pinterest = false;
	private final ArrayList<String> m_featuredImages = new ArrayList<>();
	private final HashMap<Integer, String> m_pages = new HashMap<>();
	private final HashMap<Integer, String> m_pageText = new HashMap<>();
	private int m_nCurPage = 0;
	private boolean m_bMultiPage = false;





	private void loadNextBookmark()
	{
		//Check for one shot mode
		if (m_oneshot) return;

		resetWatchdog();

		//Restart the service after a number of imports
		if (m_importCount++ >20)
		{
			Log.i("ImportService","Restarting import service...");
			restartService();
		}

		//Start the next import on the UI thread (so webView can be created)
		m_UIThreadHandler.post(() -> {
			if ((!m_networkManager.isConnected() && !thereAreTextFiles()) || !m_dataAccess.canImport())
			{
				m_curItem = null;
				stopForeground(true);
				m_notificationMgr.cancel(1);
				Log.i("ImportService","Finished importing recipes.");
				synchronized (m_startSync)
				{
					m_bStarted = false;
				}
				Log.i("ImportService","*************Import idle************");

				unloadWebView();
				broadcastImportStatus();
				return;
			}
			Log.i("ImportService","*************Loading next URL************");

			m_SemanticRecipes = null;
			m_recipeIds = new ArrayList<>();

			m_bTitle = true;
			m_bIngredients = true;
			m_bDirections = true;
			m_bRetriedHTML = false;
			m_iFrames.clear();
			m_pages.clear();
			m_pageText.clear();
			m_nCurPage = 0;
			m_bMultiPage = false;
			m_pinterest = false;
			m_featuredImages.clear();

			unloadWebView();
			loadWebView(null);

			if (m_curItem != null)
			{
				Uri uri = null;
				String scheme = null;
				try
				{
					if (m_curItem.url != null)
						uri = Uri.parse(m_curItem.url);
					if (uri != null) scheme = uri.getScheme();
				}
				catch (Throwable err)
				{
					//Do nothing
				}
				 if (uri != null && scheme != null && scheme.equals("file"))
				{
					try
					{
						String t = URLDecoder.decode(m_curItem.url, "UTF-8");
						uri = Uri.parse(t);
						File f = new File(uri.getPath());
						f.delete();
					}
					catch (Throwable err)
					{
						Log.e("ImportService", "Unable to deleteGroceryListItem file: " + m_curItem.url, err);
					}
				}
				else
				{
					m_dataAccess.removeURLQueueItem(m_curItem);
				}
			}

			m_curItem = getNextFile();

			if (m_curItem == null)
			{
				try
				{
					boolean bReady = false;

					//Find the next url
					while (!bReady)
					{
						m_curItem = m_dataAccess.getNextURLToImport();
						bReady = true;
						if (m_curItem != null)
						{
							Uri uri = null;
							try
							{
								if (m_curItem.url != null) uri = Uri.parse(m_curItem.url);
							}
							catch (Throwable err)
							{
								//Do nothing
							}
							if (uri != null && uri.getPath() != null)
							{
								String path = uri.toString();
								Log.i("ImportService","*** URL = " + path);
								if ((uri.getPath().equals("/") && !m_curItem.is_recipe))
								{
									Log.i("ImportService", "Skipping: " + m_curItem.url);
									m_dataAccess.removeURLQueueItem(m_curItem);
									bReady = false;
								}
								else if (path.contains("cookscountry.com") || path.contains("americastestkitchen.com") ||
												path.contains("cooksillustrated.com"))
								{
									//Hand these sites over to the share receiver
									final Intent shareIntent = new Intent(Intent.ACTION_SEND);
									shareIntent.setClassName("com.tormedor.cheftap.beta",
											"com.tormedor.cheftap.ui.ShareIntentReceiver");
									shareIntent.setType("text/plain");
									shareIntent.putExtra(Intent.EXTRA_TEXT, path);
									shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
									startActivity(shareIntent);
									m_dataAccess.removeURLQueueItem(m_curItem);
									bReady = false;
								}
								else if (path.contains("livechatinc.com"))
								{
									Log.i("ImportService", "Skipping: " + m_curItem.url);
									m_dataAccess.removeURLQueueItem(m_curItem);
									bReady = false;
								}
							}
						}
					}
				}
				catch (Throwable err)
				{
					Log.e("ImportService", "Unable to get the next URL to import!", err);
				}
			}
			if (m_curItem != null)
			{
				if (m_curItem.url == null || m_curItem.url.trim().length() == 0)
				{
					Log.w("ImportService", "Null URL in import queue!!!");
					loadNextBookmark();
					return;
				}
				if (m_curItem.attempts > 3)
				{
					m_dataAccess.removeURLQueueItem(m_curItem);
					Log.w("ImportService", "Too many import attempts for " + m_curItem.url + " Skipping...");
					loadNextBookmark();
					return;
				}

				//Increment attempts
				m_dataAccess.incrementURLQueueItem(m_curItem);

				//Only http, https and file URLs are imported
				String scheme = null;
				try
				{
					URI uri = new URI(m_curItem.url);
					scheme = uri.getScheme();
					if (scheme == null || (!scheme.equals("http") && !scheme.equals("https") && !scheme.equals("file")))
					{
						Log.w("ImportService", "Bad URL: " + m_curItem.url);
						loadNextBookmark();
						return;
					}
				}
				catch (Throwable err)
				{
					Log.w("ImportService", "Bad URL, bad! ", err);
					loadNextBookmark();
					return;
				}

				//Rewrite url
				m_curItem.url = URLRewriter.rewrite(m_curItem.url);

				//Check whether URL is a duplicate
				if (m_dataAccess.isDuplicateRecipe(m_curItem.url, true))
				{
					Log.i("ImportService", "Duplicate url " + m_curItem.url);
					loadNextBookmark();
					return;
				}

				//Set up progress notification
				if (Build.VERSION.SDK_INT >= 26)
				{
					final CharSequence name = getString(R.string.clip_notification_title);
					final String description = getString(R.string.clip_notification_description);
					int importance = NotificationManager.IMPORTANCE_LOW;
					NotificationChannel channel = new NotificationChannel("import_service_channel", name, importance);
					channel.setDescription(description);
					(Objects.requireNonNull((NotificationManager) getSystemService(NOTIFICATION_SERVICE))).createNotificationChannel(channel);
				}

				Intent intent = new Intent(this, MainActivity.class);
				intent.putExtra("com.cheftap.recipe_filter", "com.cheftap.filter_new");

				PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

				m_notificationProgress = new NotificationCompat.Builder(this, "import_service_channel")
						.setSmallIcon(R.drawable.ic_action_sync)
						.setPriority(Notification.PRIORITY_DEFAULT)
						.setContentIntent(pi)
						.build();
				m_remoteProgress = new RemoteViews(getPackageName(), R.layout.progress_notification);
				m_notificationProgress.contentView = m_remoteProgress;
				m_notificationProgress.contentIntent = pi;
				startForeground(1, m_notificationProgress);

				//Initialize notification
				String title = Uri.parse(m_curItem.url).getHost();
				if (Uri.parse(m_curItem.url).getHost() != null)
				{
					title = Uri.parse(m_curItem.url).getHost();
				}
				else
				{
					title = Uri.parse(m_curItem.url).getPath();
				}

				String phase = getString(R.string.notification_import_phase_loading);
				switch (m_curItem.attempts)
				{
					default:
						break;

					case 2:
						phase = getString(R.string.notification_import_phase_loading_2);
						break;

					case 3:
						phase = getString(R.string.notification_import_phase_loading_3);
						break;
				}
				setProgress(String.format(getString(R.string.notification_import_title), title), phase,300, 0);
				Log.i("ImportService","*************Loading: " + title + "************");

				//Check whether it's a file:// URL
				Uri uri = Uri.parse(m_curItem.url);
				if (uri.getScheme().equals("file"))
				{
					loadTextFile();
					return;
				}

				//Load URL
				Uri parsed = Uri.parse(m_curItem.url);
				if (parsed.getHost().contains("cheftap.com") || parsed.getPort() == 8888)
				{
					Intent broadcast = new Intent(this, ChefTapDotComClipReceiver.class);
					broadcast.putExtra("com.cheftap.cheftap_recipe_link", uri.toString());
					sendBroadcast(broadcast);
					loadNextBookmark();
				}
				else
				{
					m_curItem.blacklisted = m_blacklist.containsKey(Uri.parse(m_curItem.url).getHost());
					loadWebView(null);
					m_webview.stopLoading();
					m_webview.loadUrl(m_curItem.url);
				}
				startWatchdog();
			}
			else
			{
				Log.i("ImportService", "Finished importing bookmarks.");
				synchronized (m_startSync)
				{
					m_bStarted = false;
				}
				Log.i("ImportService", "*************Import idle************");

				unloadWebView();
				stopForeground(true);
				m_notificationMgr.cancel(1);
				broadcastImportStatus();
			}
		});
	}

	private void startDelayedScan()
	{
		m_UIThreadHandler.postDelayed(this::startScan, 1000);
	}

	/**
	* Inject the appropriate script to rip out the recipe-looking parts,
	* depending on what site the user is looking at.
	* */
	private void startScan()
	{
		if (m_bCancelImport || m_webview == null || m_curItem == null || m_curItem.url == null)
		{
			broadcastRecipeCancelled();
			m_bCancelImport = false;
			loadNextBookmark();
			return;
		}


		setProgress(null, getString(R.string.notification_import_phase_scanning),300, 100);

		m_nSemanticResponses = 0;

		//Inject first script
		String prelim;
		if (m_curItem.url.contains("pinterest.com"))
		{
			prelim = getScript(R.raw.pinterestripper);
		}
		else if (m_curItem.url.contains("foodgawker.com"))
		{
			if (m_curItem.url.contains("/favorites/") || m_curItem.url.contains("/post/"))
			{
				prelim = getScript(R.raw.foodgawkerripper);
			}
			else
			{
				//No script for gallery page
				loadNextBookmark();
				return;
			}
		}
		else if (m_curItem.url.contains("americastestkitchen.com") || m_curItem.url.contains("cookscountry.com") ||
				m_curItem.url.contains("cooksillustrated.com"))
		{
			prelim = getScript(R.raw.atk_ripper);
		}
		else
		{
			prelim = m_scripts.get(0);
		}

		String jsFile = getAltScript();

		Log.i("ImportService", "Loading first javascript file");

		String cmd = "javascript:window.setTimeout(\"  " +
				escapeJavaScript(m_commonJS + " " + jsFile + " " + prelim) + "\", 1000);";

		m_webview.loadUrl(cmd);
		startWatchdog();

	}

	public static String escapeJavaScript(final String input)
	{
		return escapeJavaStyleString(input, false);
	}
	public static void escapeJavaScript(final Writer writer, final String input) throws IOException
	{
		escapeJavaStyleString(writer, input, true);
	}


	private static String escapeJavaStyleString(final String input, final boolean escapeSingleQuotes)
	{
		if (input == null)
		{
			return null;
		}
		try
		{
			final StringWriter writer = new StringWriter(input.length() * 2);
			escapeJavaStyleString(writer, input, escapeSingleQuotes);
			return writer.toString();
		}
		catch (final IOException ioe)
		{
			ioe.printStackTrace();
			return null;
		}
	}

	private static void escapeJavaStyleString(final Writer out, final String str, final boolean escapeSingleQuotes) throws IOException
	{
		if (out == null)
		{
			throw new IllegalArgumentException("The Writer must not be null");
		}
		if (str == null)
		{
			return;
		}
		final int sz;
		sz = str.length();
		for (int i = 0; i < sz; i++)
		{
			final char ch = str.charAt(i);
			// handle unicode
			if (ch > 0xfff)
			{
				out.write("\\u" + hex(ch));
			}
			else if (ch > 0xff)
			{
				out.write("\\u0" + hex(ch));
			}
			else if (ch > 0x7f)
			{
				out.write("\\u00" + hex(ch));
			}
			else if (ch < 32)
			{
				switch (ch)
				{
					case '\b':
						out.write('\\');
						out.write('b');
						break;
					case '\n':
						out.write('\\');
						out.write('n');
						break;
					case '\t':
						out.write('\\');
						out.write('t');
						break;
					case '\f':
						out.write('\\');
						out.write('f');
						break;
					case '\r':
						out.write('\\');
						out.write('r');
						break;
					default:
						if (ch > 0xf)
						{
							out.write("\\u00" + hex(ch));
						}
						else
						{
							out.write("\\u000" + hex(ch));
						}
						break;
				}
			}
			else
			{
				switch (ch)
				{
					case '\'':
						if (escapeSingleQuotes)
						{
							out.write('\\');
						}
						out.write('\'');
						break;
					case '"':
						out.write('\\');
						out.write('"');
						break;
					case '\\':
						out.write('\\');
						out.write('\\');
						break;
					default:
						out.write(ch);
						break;
				}
			}
		}
	}


	private static String hex(final char hex)
	{
		return Integer.toHexString(hex).toUpperCase();
	}

	/**
	* Site-specific extra script for the current item
	* @return Script content, or an empty string
	* */
	private String getAltScript()
	{
		if (m_curItem != null && !m_curItem.url.isEmpty())
		{
			//BBC Goodfood
			if (!m_curItem.url.contains("bbcgoodfood.com"))
			{
				if (m_curItem.url.contains("itv.com"))
				{
					return getScript(R.raw.itv);
				}
			}
		}
		return "";
	}


	/**Record progress so the watchdog does not fire*/
	void resetWatchdog()
	{
		m_timestamp = System.currentTimeMillis();
	}

	public void pauseWatchdog(boolean b)
	{
		m_bWatchdogPaused = b;
	}

	private void startWatchdog()
	{
		m_recipeStartTimestamp = System.currentTimeMillis();
		resetWatchdog();
		scheduleWatchdog();
	}


	private void scheduleWatchdog()
	{

		m_watchdogThread.schedule(() -> {
			try
			{
				if (m_pinterest)
				{
					m_UIThreadHandler.post(() -> {
						m_webview.flingScroll(0, 20000);
					});
				}
				if (m_bWatchdogPaused)
				{
					resetWatchdog();
					scheduleWatchdog();
					return;
				}
				//Don't let any single recipe take more than 3 minutes
				if (System.currentTimeMillis() - m_recipeStartTimestamp > (60 * 3) * 1000)
				{
					m_recipeStartTimestamp = System.currentTimeMillis();
					if (!m_pinterest) loadNextBookmark();
				}
				//In case a file gets stuck in the parser
				else if (System.currentTimeMillis() - m_timestamp > (60 * 2) * 1000 && !m_pinterest)
				{
					if (m_webview != null)
					{
						m_UIThreadHandler.post(() -> {
							WebView webview = m_webview;
							if (webview != null)
							{
								ImportService.this.pageFinished(webview, webview.getUrl());
							}
						});
					}
				}
				//Reschedule unless imports have completely hung
				else if (System.currentTimeMillis() - m_timestamp <= (60 * 3) * 1000 || m_pinterest)
				{
					scheduleWatchdog();
				}
			}
			catch (Throwable err)
			{
				Log.w("ImportService", err);
				scheduleWatchdog();
			}
		}, 15, TimeUnit.SECONDS);

	}

	/**Restart import service related processes*/
	private void restartService()
	{
		Intent broadcast = new Intent("com.tormedor.cheftap.restartService");
		sendBroadcast(broadcast);
		stopSelf();
	}

	/**
	* The page content has been received
	* */
	@Override
	public synchronized void onResponseReceived(final String content)
	{
		resetWatchdog();

		try
		{
			loadClassifier();
			setProgress(null, getString(R.string.notification_import_phase_finding),300, 200);

			String title = getPageTitle();

			new AsyncTextImporter(this, m_classy, content, title, "", false, new Handler(), new ImportCallbackWrapper(this)).start();
		}
		catch (Exception e)
		{
			Log.e("ImportService","Unable to extract content from HTTP response: " + e.getMessage());
		}
	}

	@Override
	public synchronized void onImportResponse(final ArrayList<Recipe> recipes, final ArrayList<ClassResult> results, String url)
	{
		resetWatchdog();
		m_UIThreadHandler.post(() -> {
			try
			{
				if (m_bCancelImport)
				{
					Log.i("ImportService", "Import cancelled");
					broadcastRecipeCancelled();
					m_bCancelImport = false;
					loadNextBookmark();
					return;
				}

				if (results != null)
				{
					for (int i = results.size() - 1; i > -1; i--)
					{
						if (results.get(i).getText() == null)
						{
							results.remove(i);
						}
					}
				}

				if (recipes == null || (results != null && results.size() < 1))
				{
					Log.i("ImportService", "No results, loading next URL");
					broadcastRecipeCancelled();
					loadNextBookmark();
					return;
				}
				handleImportResponse(recipes, results);
			}
			catch (Throwable err)
			{
				Log.w("ImportService", "Error handling import response", err);
				loadNextBookmark();
			}
		});
	}

}
