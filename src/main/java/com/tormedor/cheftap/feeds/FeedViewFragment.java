/*
 * Hosts an in-app browser that opens a URL taken from saved state, the launching intent or a
 * search term turned into a web search, and lets the user queue the page shown for import by
 * ImportService. When the intent names a recipe box, onPageFinished watches for that box's pages
 * and gives the WebView to RecipeBoxImport, which reports back through stateChange, error,
 * notResponding and finishedParsing. finishedParsing starts the import service, records the box's
 * sync time and closes the activity. onCreateView must run before onActivityCreated, which uses
 * the root view, address field and progress bar that it sets up.
 */
package com.tormedor.cheftap.feeds;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.boximport.RecipeBoxImport;
import com.tormedor.cheftap.boximport.RecipeBoxImportListener;
import com.tormedor.cheftap.boximport.RecipeBoxInfo;
import com.tormedor.cheftap.boximport.RecipeBoxJS;
import com.tormedor.cheftap.holo.dialogs.ThemedProgressDialog;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.providers.ChefTapDataAccess;
import com.tormedor.cheftap.settings.ChefTapPrefs;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Fragment used to view and add feed articles using a web view.
 * 
 */
public class FeedViewFragment extends Fragment implements FeedUrlLoader, RecipeBoxImportListener {

	private static final String LOG_TAG = "FeedViewFragment";

	/**
	 * Static, so it is shared by every instance of this fragment; init resets it whenever a box is
	 * opened, and the first startBoxImport sets it so later matching pages call manageState
	 * instead of opening a second dialog.
	 */
	private static boolean m_boxImportStarted = false;

	private View m_rootView = null;

	private TextView m_address = null;
	private ProgressBar m_progress = null;
	private WebView m_webview = null;

	/**
	 * Last URL requested or finished loading; onSaveInstanceState writes it to the bundle and also
	 * back into the activity intent.
	 */
	private String m_url = null;
	private ChefTapDataAccess m_dataAccess;

	/**
	 * Both stay null when the intent names no known recipe box, and onPageFinished then skips all
	 * box checks.
	 */
	private RecipeBoxImport m_box;
	private RecipeBoxInfo m_info;

	private ProgressDialog m_progressDialog = null;

	/**
	 * Set once the box import reports "getting_urls"; finishedParsing does nothing until then.
	 */
	private boolean m_gettingURLs = false;
	/**
	 * Page number shown in the URL-gathering message, raised by one each time that message is
	 * posted.
	 */
	private int m_curPage = 1;
	/**
	 * Keeps the success toast to one per fragment instance.
	 */
	private boolean importToast = false;

	/**
	 * Reads the URL and box type from saved state if any, else from the launching intent;
	 * m_dataAccess must already exist because the box type is looked up through it.
	 */
	private void init (Bundle savedInstanceState) {

		if (savedInstanceState != null) {

			m_url = savedInstanceState.getString("com.cheftap.rss_item_url");
			m_info = m_dataAccess.getRecipeBox(savedInstanceState.getString("com.cheftap.recipe_box_type"));

		}  else {
			m_url = getActivity().getIntent().getStringExtra("com.cheftap.rss_item_url");
			m_info = m_dataAccess.getRecipeBox(getActivity().getIntent().getStringExtra("com.cheftap.recipe_box_type"));
		}

		if (m_info != null) {
			// Each new box session clears the shared flag so its first matching page shows the
			// progress dialog.
			m_boxImportStarted = false;
			m_box = RecipeBoxImport.getBox(getActivity(), m_info.getCode());


			// Login hint for the box; the handler below closes it after 30000 ms if the user has
			// not, and any failure from that late dismiss is ignored.
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.internal_browser_box_title);
			builder.setMessage(R.string.internal_browser_box_message);
			builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			final AlertDialog alert = builder.create();

			alert.show();


			Handler uiThread = new Handler();
			uiThread.postDelayed(new Runnable() {

				@Override
				public void run() {

					try {
						alert.dismiss();
					}catch (Throwable tr) {

					}
				}


			}, 30000);


		}

		// Check for search term
		Intent intent = getActivity().getIntent();
		if (intent.getStringExtra("com.cheftap.search_term") != null) {

			String query = intent.getStringExtra("com.cheftap.search_term");

			if (query != null && query.trim().length() > 0) {

				StringBuilder sb = new StringBuilder("https://www.google.com/search?q=");
				try {
					sb.append(URLEncoder.encode(query, "UTF-8")).append("+recipe");
				} catch (UnsupportedEncodingException e) {
					Log.w(LOG_TAG, e);
				}
				m_url = sb.toString();
			} else {
				getActivity().onSearchRequested();
			}
		}

	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Created before init, which needs it to look up the recipe box.
		m_dataAccess = new ChefTapDataAccess(getActivity());

		init(savedInstanceState);


		// m_rootView comes from onCreateView, which the framework runs first.
		m_webview = (WebView) m_rootView.findViewById(R.id.web_view);
		m_webview.getSettings().setDatabasePath(this.getActivity().getFilesDir() + "/feedswebkit/");
		m_webview.getSettings().setJavaScriptEnabled(true);
		m_webview.getSettings().setUseWideViewPort(true);
		m_webview.getSettings().setBuiltInZoomControls(true);
		m_webview.getSettings().setSupportZoom(true);
		m_webview.getSettings().setLoadWithOverviewMode(true);
		m_webview.getSettings().setAppCacheEnabled(true);
		m_webview.getSettings().setDomStorageEnabled(true);
		m_webview.getSettings().setGeolocationEnabled(false);



		m_webview.getSettings().setLoadsImagesAutomatically(true);

		// Starts with a fixed desktop-style Chrome agent; loadURL and setUserAgent switch it per
		// URL.
		m_webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.90 Safari/537.36");

		// Page scripts can reach the box helper as RecipeBoxJS and this fragment's
		// @JavascriptInterface method redirectPinterestLogin as FeedViewJS.
		m_webview.addJavascriptInterface(new RecipeBoxJS(m_box), "RecipeBoxJS");
		m_webview.addJavascriptInterface(this, "FeedViewJS");

		m_webview.setWebViewClient(new WebViewClient() {

			@Override
			public void onLoadResource(WebView view, String url) {
			}

			@Override
			public void onPageFinished(WebView view, String url) {


				// Stores the URL the page actually ended on, so saved state and the clip menu use
				// it.
				m_url = url;
				super.onPageFinished(view, url);
				try {

					CookieSyncManager.getInstance().sync();
					m_address.setText(url);
					// Re-runs onPrepareOptionsMenu so the clip item's enabled state matches the
					// new page.
					getActivity().invalidateOptionsMenu();

					// Simple recipe box check
					if (m_box != null) {

						if (url.toLowerCase().contains("allrecipes.com/cook/my/favorites") ||
								url.toLowerCase().contains("allrecipes.co.uk/cooks/my-stuff/")) {

							startBoxImport();

						} else if (url.toLowerCase().contains("allrecipes.com/cook/my/?loginreferringaction")) {

							loadURL("https://allrecipes.com/cook/my/favorites/");

						}
						else if (url.toLowerCase().contains("epicurious.com/user/recipe-box/all-recipes")) {

							startBoxImport();

						} else if (url.toLowerCase().contains("epicurious.com")) {

							if (!url.toLowerCase().contains("/user/recipe-box/all-recipes"))
							{
								loadURL("https://www.epicurious.com/user/recipe-box/all-recipes");
							} else {
								m_box.loginCheck(m_webview);
							}
						}
					}


					URL parsedUrl = new URL(url);
					if (parsedUrl.getHost().equals("www.pinterest.com")) {
						view.loadUrl("javascript:window.FeedViewJS.redirectPinterestLogin(document.documentElement.outerHTML);");
					}

				} catch (Throwable tr) {
					// Every failure in this callback is only logged, for example a malformed URL
					// or a fragment no longer attached to its activity.
					Log.d(LOG_TAG, "onPageFinished", tr);
				}

			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				Log.e(LOG_TAG, "Error: " + errorCode + ": " + description + " on " + failingUrl);
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Returning false keeps every link inside this WebView instead of handing it to
				// another app.
				return (false);
			}
		});

		m_webview.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				Log.i(LOG_TAG, "WebView message at line: " + lineNumber + ";\n" + message);
				super.onConsoleMessage(message, lineNumber, sourceID);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				try {

					getActivity().invalidateOptionsMenu();
					Log.i(LOG_TAG, "Progress loading " + view.getUrl() + " " + newProgress);
					getActivity().invalidateOptionsMenu();

				} catch (Throwable tr) {
					Log.d(LOG_TAG, "onProgressChanged", tr);
				}


				// WebView reports progress from 0 to 100, matching the bar.
				m_progress.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});

		// Without a URL from state, intent or search term, the page stays blank until the user
		// types one.
		if (m_url != null) {
			m_address.setText(m_url);
			loadURL(m_url);
		}

		this.setHasOptionsMenu(true);
		this.setMenuVisibility(true);

	}

	/**
	 * Used by the Go button; null restores the WebView default agent. This test needs
	 * "google.com", while loadURL only needs "google", so a google.co.uk address gets the fixed
	 * agent here but the default one there.
	 */
	private void setUserAgent (String url) {

		// Default user agent for Google and ChefTap pages, the fixed browser agent elsewhere
		if (url.contains("google.com") || url.contains("cheftap.com")) {
			m_webview.getSettings().setUserAgentString(null);
			Log.i(LOG_TAG, "User agent: " + m_webview.getSettings().getUserAgentString());

		} else {
			m_webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.90 Safari/537.36");
			Log.i(LOG_TAG, "User agent: " + m_webview.getSettings().getUserAgentString());

		}

	}

	/**
	 * Synchronized on this fragment. The first call shows a progress dialog that can't be
	 * cancelled and starts importRecipes with this fragment as listener; the dialog stays up until
	 * error or finishedParsing dismisses it.
	 */
	private synchronized void startBoxImport () {

		if (m_boxImportStarted) {
			m_box.manageState();
		}
		else
		{
			m_boxImportStarted = true;
			// Alert user
			m_progressDialog = new ThemedProgressDialog(
					new ContextThemeWrapper(getActivity(), R.style.Theme_ChefTap_Dialog_Alert));

			m_progressDialog.setTitle(getActivity().getString(R.string.recipe_box_import_login_title));
			m_progressDialog.setMessage(String.format(getActivity().getString(R.string.recipe_box_import_login_text), m_info.getName()));
			m_progressDialog.setIndeterminate(true);
			m_progressDialog.setCancelable(false);
			m_progressDialog.show();
			m_box.importRecipes(null, null, this, m_webview);
		}
	}

	@Override
	public void onCreateOptionsMenu (Menu menu, MenuInflater inflater) {

		// Inflates only when the clip item is missing, so repeated calls don't add duplicate
		// items.
		if (menu.findItem(R.id.menu_clip) == null)
			inflater.inflate(R.menu.feed_view, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onPrepareOptionsMenu (Menu menu) {

		// Clipping is disabled on Google pages
		boolean disableImport = false;
		// Clipping is off when the URL contains "google" anywhere, such as a search results page;
		// m_url is used before the WebView has a URL.
		if (m_webview != null && m_webview.getUrl() != null) {
			if (m_webview.getUrl().contains("google"))
				disableImport = true;

		} else if (m_url != null) {
			if (m_url.contains("google"))
				disableImport = true;
		}

		MenuItem item = menu.findItem(R.id.menu_clip);

		if (item != null) {

			if (disableImport) {
				item.setEnabled(false);
			} else {
				item.setEnabled(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		switch (item.getItemId()) {
		case R.id.menu_clip:

			try {
				if (m_webview != null) {

					String url = m_webview.getUrl();
					try {
						ChefTapApp.tracker.trackEvent("Feeds", "Feed import", url, 1);
					}
					catch (Throwable tr) {
						Log.i(LOG_TAG, "Analytics flopped", tr);
					}

					CookieSyncManager.getInstance().sync();

					// A Pinterest URL without "/pin/", such as a board, warns once. The preference
					// is cleared before the dialog shows, so cancelling still means the next board
					// is queued with no warning.
					if (url.contains("pinterest.") && !url.contains("/pin/")) {

						// Warn once before clipping a whole board
						SharedPreferences prefs = new ChefTapPrefs(getContext(), false);
						if (prefs.getBoolean("first_pinboard", true)) {

							prefs.edit().putBoolean("first_pinboard", false).commit();

							AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
							builder.setTitle(R.string.pinboard_clipping_warning_title);
							builder.setMessage(R.string.pinboard_clipping_warning_body);
							builder.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int whichButton) {

									// Queues the URL in the database, then starts ImportService
									// with the startImport action to process the queue.
									m_dataAccess.saveURLQueueItem(
											new URLQueueItem(
													url,
													null,
													true, true, 0
													)
											);

									Toast.makeText(getActivity(), R.string.toast_importing_recipe, Toast.LENGTH_LONG).show();
									getActivity().startService(new Intent("com.tormedor.cheftap.startImport", null, getActivity().getApplicationContext(), ImportService.class));

								}
							});

							builder.setNegativeButton(R.string.button_text_cancel, null);
							builder.create().show();

						} else  {

							m_dataAccess.saveURLQueueItem(
									new URLQueueItem(
											url,
											null,
											true, true, 0
											)
									);

							Toast.makeText(getActivity(), R.string.toast_importing_recipe, Toast.LENGTH_LONG).show();
							getActivity().startService(new Intent("com.tormedor.cheftap.startImport", null, getActivity().getApplicationContext(), ImportService.class));

						}
					} else {

						m_dataAccess.saveURLQueueItem(
								new URLQueueItem(
										url,
										null,
										true, true, 0
										)
								);

						Toast.makeText(getActivity(), R.string.toast_importing_recipe, Toast.LENGTH_LONG).show();
						getActivity().startService(new Intent("com.tormedor.cheftap.startImport", null, getActivity().getApplicationContext(), ImportService.class));

					}
				}

			} catch (Throwable tr) {
				Log.w(LOG_TAG, tr);
			}

			return true;

		case R.id.menu_search:

			try {
				getActivity().onSearchRequested();

			} catch (Throwable tr) {
				Log.w(LOG_TAG, tr);
			}

			return true;

		default:
			return super.onOptionsItemSelected(item);
		}

	}

	/**
	 * Returns true when the WebView went back in its history; otherwise it stops loading and
	 * returns false so the caller handles back itself.
	 */
	public boolean onBackPressed() {

		boolean ret = false;

		if (m_webview != null) {

			if (m_webview.canGoBack()) {

				m_webview.goBack();
				ret = true;

			} else {

				m_webview.stopLoading();

			}
		}

		return ret;
	}

	@Override
	public void onPause() {

		if (m_webview != null) {
			// Stops network loading while the fragment isn't in front.
			m_webview.stopLoading();
		}

		super.onPause();
	}

	@Override
	public void onStop() {

		try {
			if (m_webview != null)
				m_webview.stopLoading();
		}
		catch (Throwable tr) {

		}

		super.onStop();
	}

	@Override
	public void onDestroy() {

		try {
			if (m_webview != null) {

				// Nulling the field makes later m_webview checks in onBackPressed,
				// onPrepareOptionsMenu and loadURL skip the destroyed view.
				m_webview.destroy();
				m_webview = null;
			}
		}
		catch (Throwable tr) {

		}

		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writing into the intent too lets init find the URL through either branch.
		outState.putString("com.cheftap.rss_item_url", m_url);

		super.onSaveInstanceState(outState);
		this.getActivity().getIntent().putExtra(
				"com.cheftap.rss_item_url",
				m_url
				);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflates the layout, wires the Go button to the address field, finds the progress bar
		// and creates the cookie sync manager.
		m_rootView = inflater.inflate(R.layout.feed_view, container, false);

		m_address = (TextView)m_rootView.findViewById(R.id.edit_address);
		Button m_go = (Button)m_rootView.findViewById(R.id.go);
		m_go.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String url = m_address.getText().toString();
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}

				setUserAgent(url);

				m_url = url;
				m_webview.loadUrl(url);

			}
		});

		this.m_progress = (ProgressBar)m_rootView.findViewById(R.id.progress);

		// Initialize cookies
		try {
			// Must exist before onPageFinished and the clip action call
			// CookieSyncManager.getInstance; a failure here is only logged.
			CookieSyncManager.createInstance(this.getActivity());
		}
		catch (Throwable tr) {
			Log.w(LOG_TAG, "Unable to create the cookie sync manager", tr);
		}

		return m_rootView;


	}

	@Override
	public void firstUrl(String url) {
	}

	/**
	 * Stores the URL, picks the user agent, loads the page and hides the keyboard; with no WebView
	 * yet only m_url is stored.
	 */
	@Override
	public void loadURL(String url) {

		m_url = url;

		if (m_webview != null) {

			// Any URL containing "google" or "cheftap.com" gets the default agent, every other URL
			// the fixed one.
			if (!m_url.contains("google") && !m_url.contains("cheftap.com")) {

				// Fixed browser user agent outside Google and ChefTap
				m_webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.90 Safari/537.36");
				Log.i(LOG_TAG, "User agent: " + m_webview.getSettings().getUserAgentString());

			} else {

				// Default user agent
				m_webview.getSettings().setUserAgentString(null);
				Log.i(LOG_TAG, "User agent: " + m_webview.getSettings().getUserAgentString());

			}

			m_webview.loadUrl(m_url);

			// Close keyboard
			InputMethodManager imm = (InputMethodManager)getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(m_webview.getWindowToken(), 0);

		}
	}

	@Override
	public void stateChange(String newState) {

		// Only "getting_urls" is handled; the dialog text is posted to the UI thread, and the
		// first post shows page 1, the next page 2.
		if (newState.equals("getting_urls")) {

			m_gettingURLs = true;

			this.getActivity().runOnUiThread(new Runnable () {

				@Override
				public void run() {

					m_progressDialog.setTitle(R.string.recipe_box_import_urls_title);
					m_progressDialog.setMessage(
							String.format(getString(
									R.string.recipe_box_import_urls_text),
									m_curPage++)
							);
				}
			});

		}
	}

	/**
	 * Logs the failed box code and error type, then on the UI thread dismisses the dialog and
	 * shows the login-failed toast. A dismiss failure, including no dialog having been created, is
	 * ignored.
	 */
	@Override
	public void error(String errorType) {

		try {
			ChefTapApp.tracker.trackEvent(
					"Import",
					"Recipe Box Fail",
					m_info.getCode() + " " + errorType,
					0);
		}
		catch (Throwable tr) {

			Log.w(LOG_TAG, "Google analytics flopped. O_o", tr);

		}

		this.getActivity().runOnUiThread(new Runnable () {

			@Override
			public void run() {

				try {
					m_progressDialog.dismiss();
				} catch (Throwable tr) {

				}
				Toast.makeText(getActivity(), R.string.recipe_box_import_login_fail, Toast.LENGTH_LONG).show();
			}
		});



	}

	/**
	 * Shows the box's site name; OK finishes the activity, broadcasts the restart action and kills
	 * this app's own process.
	 */
	@Override
	public void notResponding() {

		try {

			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.import_box_not_responding_title);
			builder.setMessage(
					String.format(
							this.getString(R.string.import_box_not_responding_body), 
							m_box.getSiteName()
							)
					);
			builder.setNegativeButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {


					getActivity().finish();

					dialog.dismiss();

					// Force service restart
					Intent intent = new Intent("com.tormedor.cheftap.restartService");
					getActivity().sendBroadcast(intent);
					android.os.Process.killProcess(android.os.Process.myPid()); 

				}
			});

			builder.create().show();


		}
		catch (Throwable tr) {

			Log.w(LOG_TAG, tr);

		}

	}

	/**
	 * Starts the import service, records and saves the box's sync time, returns RESULT_OK and
	 * finishes; the toast uses the activity captured before finishing.
	 */
	@Override
	public void finishedParsing() {

		if (m_gettingURLs) {
			getActivity().startService(new Intent("com.tormedor.cheftap.startImport", null, getActivity().getApplicationContext(), ImportService.class));


			try {
				ChefTapApp.tracker.trackEvent(
						"Import",
						"Recipe Box",
						m_info.getCode(),
						0);
			}
			catch (Throwable tr) {

				Log.w(LOG_TAG, "Google analytics flopped. O_o", tr);

			}

			this.getActivity().runOnUiThread(new Runnable () {

				@Override
				public void run() {

					try {
						m_progressDialog.dismiss();
					} catch (Throwable tr) {

					}
				}
			});

			m_info.setLastSync();
			m_dataAccess.saveRecipeBox(m_info);

			getActivity().setResult(Activity.RESULT_OK);
			getActivity().finish();

			if (!importToast) {
				final Activity activity = getActivity();
				activity.runOnUiThread(new Runnable () {

					@Override
					public void run() {
						Toast.makeText(activity, R.string.recipe_box_import_login_pass, Toast.LENGTH_SHORT).show();
					}
				});
				importToast = true;
			}

		}
	}

	/**
	 * WebView calls this from a background thread, so the login page is loaded through the UI
	 * thread; it acts only when the HTML has the literal ">Log in</button>" markup.
	 */
	@JavascriptInterface
	public void redirectPinterestLogin (String html) {

		if (html.contains(">Log in</button>"))
		{

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {

					loadURL("https://www.pinterest.com/login/?referrer=home_page");

				}
			});
		}

	}


}
