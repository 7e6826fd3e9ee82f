/*
 * Shows the pictures found on a recipe's source web page so the user can attach one to the recipe.
 * onCreate loads the recipe by id, then loads its source URL into an off-screen WebView and shows
 * a progress dialog. When the page finishes, the parser script is injected and a watchdog is
 * started. URLs arrive through addPhotoURL and completion through finishedParsing. loadImages then
 * cleans the URL list and builds the gallery adapter, either when parsing finishes or when the
 * watchdog fires after 60 silent seconds. Menu actions save the selected bitmap to the recipe on a
 * background thread and remove it from the gallery.
 */
package com.tormedor.cheftap.holo;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tormedor.cheftap.adapters.DownloadedPhotoAdapter;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.holo.dialogs.ThemedProgressDialog;
import com.tormedor.cheftap.http.PhotoParseJS;
import com.tormedor.cheftap.http.PhotoParseListener;
import com.tormedor.cheftap.http.WebViewContext;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.providers.ChefTapDataAccess;
import com.tormedor.cheftap.widgets.SlowGallery;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownloadedPhotosActivity extends AppCompatActivity implements
PhotoParseListener , DownloadedPhotoAdapter.DownloadActivityListener {
	private static final String LOG_TAG = DownloadedPhotosActivity.class.getName();
	private Recipe m_recipe = null;
	/**
	 * Raw URLs collected by addPhotoURL. loadImages removes nulls, blocked ad hosts and
	 * duplicates, makes relative URLs absolute, then hands the list to the adapter.
	 */
	private ArrayList<String> m_urls = new ArrayList<String>();
	private DownloadedPhotoAdapter m_adapter = null;
	private SlowGallery m_gallery		= null;
	private ProgressDialog m_progress	= null;
	private Handler m_UIThreadHandler 	= null;
	/**
	 * Parser scripts read from raw resources; startScan only injects index 0, prefixed by
	 * m_commonJS.
	 */
	private ArrayList<String> m_strScripts	= new ArrayList<String>();
	private String m_commonJS			= null;
	private WebView m_webview 			= null;
	/**
	 * Time of the last page activity. Page progress, page finish and scan start refresh it, and
	 * the watchdog compares it against a 60 second limit.
	 */
	private long m_timestamp			= System.currentTimeMillis();
	/**
	 * While true, each watchdog check only reschedules itself and never builds the gallery.
	 */
	private boolean m_bWatchdogPaused	= false;
	/**
	 * A single thread runs the delayed watchdog checks; onDestroy shuts it down so no check fires
	 * after the activity is gone.
	 */
	private final ScheduledThreadPoolExecutor m_watchdogThread = new ScheduledThreadPoolExecutor(1);
	private abstract class BackButtonListener { public abstract void onClick(); }
	/**
	 * Consumed by onBackPressed: when set, it runs once and is cleared, so the next back press
	 * behaves normally.
	 */
	private BackButtonListener m_backButtonListener = null;
	private static ArrayList<String> hostBlock = new ArrayList<String>();
	ChefTapDataAccess m_dataAccess;

	static {
		loadHostBlock();
	}

	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		try {
			ChefTapApp.tracker.trackPageView(DownloadedPhotosActivity.class.getName());
		}
		catch( Throwable tr ) { Log.w(LOG_TAG, tr); }
		// Enable the home button on the action bar
		ActionBar ab = getSupportActionBar();
		if(ab!=null)
			ab.setDisplayHomeAsUpEnabled(true);

		// Must be created before init, which looks the recipe up through it.
		m_dataAccess = new ChefTapDataAccess(this);

		init(savedInstanceState);
		// If init found no recipe, the activity closes without building any UI.
		if(m_recipe == null) {
			finish();
		}
		else {
			setupUI();
			
			m_UIThreadHandler = new Handler();
			
			// The WebView, its clients and the dialog are built in a runnable posted to the UI
			// thread, so they exist only after onCreate returns. m_webview and m_progress are null
			// until it runs.
			m_UIThreadHandler.post( new Runnable( ) {
				@SuppressLint("SetJavaScriptEnabled")
				public void run() {
					m_webview = new WebView(new WebViewContext(DownloadedPhotosActivity.this,
							"ImportService"));
					m_webview.getSettings().setJavaScriptEnabled(true);
					m_webview.getSettings().setBuiltInZoomControls(true);
					m_webview.getSettings().setSupportZoom(true);
					m_webview.getSettings().setLoadWithOverviewMode(true);
					// The WebView does not fetch the page's images. The gallery works from the
					// collected image URLs instead.
					m_webview.getSettings().setLoadsImagesAutomatically(false);

					// Identify as a desktop Chrome browser
					m_webview.getSettings().setUserAgentString("Mozilla/5.0 (Linux) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/60.0.3112.90 Safari/537.36");

					// Exposed to page scripts as window.PhotoParseJS, which lets the injected
					// parser report back to this activity.
					m_webview.addJavascriptInterface(new PhotoParseJS(DownloadedPhotosActivity.this), 
					"PhotoParseJS");

					m_commonJS = getScript(R.raw.common);
					m_strScripts.add(getScript(R.raw.photo_parser));
					
					m_webview.setWebViewClient(new WebViewClient() {
						// Refreshes the watchdog and syncs cookies, then injects the parser. This
						// runs each time the WebView reports a finished page, so each call starts
						// another scan and another watchdog chain.
						@Override
						public void onPageFinished(WebView view, String url) {
							resetWatchdog();
							Log.i(LOG_TAG, "Finished loading " + view.getUrl());
							CookieSyncManager.getInstance().sync();
							startScan();
							super.onPageFinished(view, url);
						}
						
						public void onReceivedError(WebView view, int errorCode,
								String description, String failingUrl) {
							super.onReceivedError(view, errorCode, description, failingUrl);
						}
						
						@Override
						public void onLoadResource(WebView view, String url) {
							return;
						}
						
						@Override
						public WebResourceResponse shouldInterceptRequest(WebView view,
																		  String url) {
							// Returning null lets the WebView load every request itself.
							WebResourceResponse ret = null;

							boolean blockHost = false;
							if( blockHost ) {
								Log.i(LOG_TAG, "Blocking: " + url);
							}
							return ret;
						}
					});
					m_webview.setWebChromeClient(new WebChromeClient() {
						@Override
						public void onConsoleMessage(String message, int lineNumber, String sourceID) {
							super.onConsoleMessage(message, lineNumber, sourceID);
						}
						
						@Override
						public void onProgressChanged(WebView view, int newProgress) {
							// Progress updates keep the watchdog alive, so a slow but active page
							// is not cut off. m_progress is assigned later in the same runnable
							// but before loadUrl, so it exists by the time progress arrives.
							resetWatchdog();
							m_progress.setProgress(newProgress);
							super.onProgressChanged(view, newProgress);
						}
					});
					
					m_progress = new ThemedProgressDialog(new ContextThemeWrapper(
										DownloadedPhotosActivity.this,
										R.style.Theme_ChefTap_Dialog_Alert));
					m_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					Uri uri = Uri.parse(m_recipe.getSourceURL());
					m_progress.setMessage("Loading: " + uri.getHost());
					m_progress.setCancelable(true);
					// Cancelling the dialog closes the whole activity.
					m_progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});
					m_progress.setMax(100);
					m_progress.show();
					// Loading starts only after the clients, JS interface and dialog are in place.
					m_webview.loadUrl(m_recipe.getSourceURL());
				}
			});
		}
	}
	
	/**
	 * Called from onCreate and again on configuration changes. The old gallery's selected position
	 * is read before the layout is re-inflated, then restored on the new gallery if an adapter
	 * already exists.
	 */
	private void setupUI() {
		setContentView(R.layout.downloaded_photo_gallery);
		
		((ProgressBar)findViewById(R.id.photo_gallery_progress)).setVisibility(View.GONE);
		int item = 0;
		if(m_gallery!=null) {
			item = m_gallery.getSelectedItemPosition();
		}
		
		// Create a gallery from the image URLs
		m_gallery = (SlowGallery)findViewById(R.id.photo_gallery);
  	  	m_gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				setCount(false);
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}
  	  	});
		
		if(m_adapter != null) {
			m_gallery.setAdapter(m_adapter);
			m_gallery.setSelection(item);
		}
		
		TextView tv = (TextView)this.findViewById(R.id.photo_gallery_title);
		tv.setText(m_recipe.getTitle());
		
		setSource();
	}
	
	/**
	 * A saved instance state takes precedence over the launching intent. Both use the key written
	 * by onSaveInstanceState. A null, empty or whitespace-only id leaves m_recipe null.
	 */
	private void init(Bundle savedInstanceState) {
		String recipeID = null;
		
		if(savedInstanceState != null)
			recipeID = savedInstanceState.getString("com.cheftap.recipe_id");
		else {
			Intent intent = getIntent();
			recipeID = intent.getStringExtra("com.cheftap.recipe_id");
		}
		
		
		if(recipeID != null && recipeID.trim().length() > 0)
			m_recipe = m_dataAccess.getRecipeNoItems(recipeID);
		else {
			Log.e(LOG_TAG, "Unable to look up recipe in the DB!");
		}
		
	}
	
	protected void onSaveInstanceState(Bundle outState) {
		if(m_recipe != null)
			outState.putString("com.cheftap.recipe_id", m_recipe.getId());
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Sets the selected bitmap as the recipe's main photo. The position is captured before the
	 * background work, so onPostExecute removes the same item. Nothing happens when the adapter
	 * has no bitmap at that position.
	 */
	private void makeDefault() {
		// Save the selected picture and make it the recipe's main photo
		final Photo newPhoto				= m_recipe.getNewPhoto();
		final int position = m_gallery.getSelectedItemPosition();
		final BitmapDrawable newBitmap	= m_adapter.getBitmap(position);
		if(newBitmap!=null) {
			try {
				ChefTapApp.tracker.trackEvent(
						"Pictures", 
						"Web Site", 
						m_recipe.getSourceURL() + " " + m_recipe.getImportType(), 0);
			}
			catch( Throwable tr ) { Log.w(LOG_TAG, "Google analytics flopped. O_o", tr); }
			
			// Processing and saving run on the thread pool; onPostExecute runs on the UI thread,
			// where the adapter and views can be touched.
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... p) {
			        newPhoto.processNewPhoto(DownloadedPhotosActivity.this,
							newBitmap.getBitmap());
			        m_recipe.addPhoto(newPhoto);
					m_recipe.setMainPhoto(newPhoto);
					m_dataAccess.saveRecipeNoItems(m_recipe);
					return null; 
				}
				
				@Override
				protected void onPostExecute(Void c) {
					m_adapter.remove(position);
					Toast.makeText(DownloadedPhotosActivity.this, R.string.photo_download_saved, Toast.LENGTH_SHORT).show();
					setCount(true);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		}
	}
	
	/**
	 * Same as makeDefault, except the photo is only added to the recipe and does not become the
	 * main photo.
	 */
	private void addPhoto() {
		// Save the selected picture to the recipe
		final Photo newPhoto				= m_recipe.getNewPhoto();
		final int position = m_gallery.getSelectedItemPosition();
		final BitmapDrawable newBitmap	= m_adapter.getBitmap(position);
		if(newBitmap!=null) {
			try {
				ChefTapApp.tracker.trackEvent(
						"Pictures", 
						"Web Site", 
						m_recipe.getSourceURL() + " " + m_recipe.getImportType(), 0);
			}
			catch( Throwable tr ) { Log.w(LOG_TAG, "Google analytics flopped. O_o", tr); }
			
			new AsyncTask<Void, Void, Void>() {
				@Override
			    protected Void doInBackground(Void... p) {
			        newPhoto.processNewPhoto(DownloadedPhotosActivity.this,
							newBitmap.getBitmap());
			        m_recipe.addPhoto(newPhoto);
					m_dataAccess.saveRecipeNoItems(m_recipe);
					return null; 
				}
			    protected void onPostExecute(Void c) {
			        m_adapter.remove(position);
			        Toast.makeText(DownloadedPhotosActivity.this, R.string.photo_download_saved, Toast.LENGTH_SHORT).show();
			        setCount(true);
			    }
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		}
	}
	
	private void setSource() {
		TextView tv = (TextView)this.findViewById(R.id.photo_gallery_source);
		
		String source = m_recipe.getSourceURL();
		
		String cap = null;
		// An empty source URL clears the label. Otherwise the label shows only the host, formatted
		// into photo_gallery_from.
		if(source.length()==0)
			tv.setText("");
		else {
			Uri uri = Uri.parse(source);
			cap = String.format(getString(R.string.photo_gallery_from), uri.getHost());
			tv.setText(cap);
		}
	}
	
	/**
	 * Updates the "x of n" label. When the gallery is empty, it toasts and finishes; afterSave
	 * picks the message for the last photo having just been saved. finish does not return early,
	 * so the label is still set.
	 */
	private void setCount(boolean afterSave) {
		int count = m_gallery.getCount();
		
		if(count == 0) {
			if(afterSave) {
				Toast.makeText(this, R.string.photo_download_last_picture, Toast.LENGTH_LONG).show();
			}
			else {
				Toast.makeText(this, R.string.photo_download_no_photos, Toast.LENGTH_LONG).show();
			}
			finish();
		}
		
		// This prevents count from going very wrong right after a 
		// layout change.
		int current = Math.min(m_gallery.getSelectedItemPosition(), count);
		
		TextView tv = (TextView)this.findViewById(R.id.photo_gallery_count);
		// Example: selected position 2 in a gallery of 5 gives the arguments 3 and 5. With no
		// selection the position is -1, so the first argument becomes 0.
		String cap = String.format(getString(R.string.photo_gallery_x_of_n), current+1, count);
		tv.setText(cap);
	}
	
	/**
	 * Reads a raw resource line by line and re-appends a newline after each line, so the script
	 * keeps its line breaks. If reading fails, the text read so far is returned.
	 */
	private String getScript(int id) {
        InputStream inputStream = getResources().openRawResource(id);

        BufferedReader in = new BufferedReader(new InputStreamReader(inputStream), 2048);
        String read;
        StringBuilder src = new StringBuilder(); 

        try {
        	while((read=in.readLine()) != null) {
        		src.append(read).append("\n");
        	}
        } catch (IOException e) {
        	e.printStackTrace();
        } finally {
        	try {
        		inputStream.close();
        		in.close();
        	} catch (IOException e) {
        		Log.w(LOG_TAG, "Error closing script loading streams. ", e);
        	}
        }
        return src.toString();
	}
	
	private void loadImages() {

		// Look for duplicates and blacklisted domains
        for (int i = 0; i < m_urls.size(); i++) {
        	// For each i, scans from the end so removals do not shift indices still to be visited.
        	// Nulls and blocked ad hosts are dropped on the first pass. Any later copy of the
        	// entry at i is dropped too: for a, b, a, the pass with i at 0 removes the last a.
        	for (int j = m_urls.size()-1; j > -1; j--) {
        		String url = m_urls.get(j);

				// Now check for known bad bits we don't want.
        		if ((url == null) 
						|| url.contains("gravatar.com")
						|| url.contains("doubleclick.net")
						|| url.contains("2mdn.net")) {
					m_urls.remove(j);
				} else {
					if (j > i && url.equals(m_urls.get(i))) {
						m_urls.remove(j);
        	        }
                }
            }
		}
		
		Log.i(LOG_TAG, "Photo count: " + m_urls.size());

		URI root;
		String uriStr = "";
		String scheme = "";
		// If the source URL does not parse, uriStr and scheme stay empty, and relative URLs get
		// only an empty prefix.
		try {
			// Get the host root so we can make relative URLs complete
			root = new URI(m_recipe.getSourceURL());
			uriStr = root.getScheme() + "://" + root.getAuthority();
			scheme = root.getScheme();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		// Fix up relative URLs
		for (int i = 0; i < m_urls.size(); i++) {
			String uri = m_urls.get(i);
			// Protocol-relative URLs get the page's scheme; all other relative URLs are resolved
			// against the host root built from scheme and authority, never the page's directory.
			if (!uri.contains("://")) {
				// The entry is removed and reinserted at the same index to keep the order. If the
				// result does not parse, it is not reinserted; i is stepped back so the element
				// that shifted into this slot is still checked.
				uri = m_urls.remove(i);
				if (uri.startsWith("//")) {
					uri = scheme + ":" + uri;
				}
				else if (uri.startsWith("/")) {
					uri = uriStr + uri;
				}
				else {
					uri = uriStr + "/" + uri;
				}

				try {
					uri = (new URI(uri)).toString();
					m_urls.add(i, uri);
				} catch( URISyntaxException exc ) {
					exc.printStackTrace();
					i--;
				}
			}
		}
		
		// Exceptions from dismissing the dialog are ignored.
		try{ m_progress.dismiss(); }
		catch(Throwable e) {}
		
		// The activity is passed as the DownloadActivityListener, whose startDownload and
		// doneDownloading drive the spinner and the count label.
		m_adapter = new DownloadedPhotoAdapter(this, m_urls, this);
		m_gallery.setAdapter(m_adapter);
	}
	
	public void addPhotoURL(String url) {
		m_urls.add(url);
	}
	
	/**
	 * Switches to the UI thread, where the gallery views can be touched. JavaScript is disabled
	 * and the in-memory cache cleared before the gallery is built. On any error the dialog is
	 * still dismissed.
	 */
	public void finishedParsing() {
		m_UIThreadHandler.post(new Runnable() {
			public void run() {
				try {
					m_webview.clearCache(false);
					m_webview.getSettings().setJavaScriptEnabled(false);
					loadImages();
				}
				catch(Throwable e) {
					Log.w(LOG_TAG, "Error loading images", e);
					try{ m_progress.dismiss(); }
					catch(Throwable t) {}
				}
			}
		});
	}

	private void startScan() {
		m_UIThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				String score = m_strScripts.get(0);
				// The scripts are escaped because they are embedded in a double-quoted string
				// passed to window.setTimeout. The 1000 ms delay is applied inside the page.
				String js = ImportService.escapeJavaScript(m_commonJS + " " + score);
				m_webview.loadUrl("javascript:window.setTimeout(\" " + js + "\", 1000);");
				resetWatchdog();
				startWatchdog();
			}
		});
	}
	
	
	private void resetWatchdog() {
		m_timestamp = System.currentTimeMillis();
	}
	
	private void pauseWatchdog(boolean bPaused) {
		m_bWatchdogPaused = bPaused;
	}
	
	
	/**
	 * The check runs 15 seconds after scheduling and reschedules itself until the gallery is built.
	 * If page progress has been silent for more than 60 seconds, the gallery is built from
	 * whatever URLs arrived so far.
	 */
	private void startWatchdog() {
		Log.i(LOG_TAG, "Starting watchdog.");
		m_watchdogThread.schedule(
				new Runnable() {
					@Override
					public void run() {
						// A paused watchdog keeps rescheduling every 15 seconds without checking
						// the time.
						if( m_bWatchdogPaused ) {
							startWatchdog();
						}
						else if( m_adapter == null ) {
							long diff = System.currentTimeMillis() - m_timestamp;
							// Example: last activity 70 s ago gives diff 70000, which is over
							// 60000, so the gallery is built from the URLs collected so far. At 40
							// s it checks again in 15 s.
							if(diff > (1000 * 60)) {
								Log.w(LOG_TAG,"Watchdog timed out");
								// loadImages sets up the gallery, so it runs on the UI thread.
								m_UIThreadHandler.post(new Runnable() {
									public void run() {
										loadImages();
									}
								});
							}
							else {
								startWatchdog();
							}
						}
					}
				}, 
				15, 
				TimeUnit.SECONDS);
	}

	/**
	 * Number of downloads currently in flight, changed only in the two synchronized callbacks. The
	 * spinner appears on the change from 0 to 1 and hides when the count returns to 0, and then
	 * the count label is refreshed.
	 */
	int m_downloadCount = 0;
	@Override
	public synchronized void doneDownloading() {
		m_downloadCount--;
		Log.i(LOG_TAG, "download count: " + m_downloadCount);
		if( m_downloadCount == 0 ) {
			((ProgressBar)findViewById(R.id.photo_gallery_progress)).setVisibility(View.GONE);
			setCount(false);
		}
	}


	@Override
	public synchronized void startDownload() {
		m_downloadCount++;
		if( m_downloadCount == 1 ) {
			((ProgressBar)findViewById(R.id.photo_gallery_progress)).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.photo_gallery_count)).setText(R.string.photo_gallery_loading);
		}
	}

	@Override
	public void onBackPressed() {
		if(m_backButtonListener!=null) {
			m_backButtonListener.onClick();
			m_backButtonListener = null;
		}
		else
			super.onBackPressed();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.photo_download, menu);
		return true;
	}


	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
        // Handle item selection
       	switch (item.getItemId()) {
       		case R.id.photo_download_save:
           		addPhoto();
           		handled = true;
           		break;
       		case R.id.photo_download_make_default:
           		makeDefault();
           		handled = true;
           		break;
       		case android.R.id.home:
       			finish();
       			handled = true;
			    break;
       		default:
       			handled = super.onOptionsItemSelected(item);
        }
       	return handled;
	}


	@Override
	protected void onResume() {
	    super.onResume();

		try {
			ChefTapApp.tracker.trackPageView("DownloadedPhotosActivity");
		}
		catch( Throwable tr ) { Log.w(LOG_TAG, tr); }
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Rebuilds the layout for the new configuration; setupUI keeps the adapter and the
		// selected position.
		setupUI();
		super.onConfigurationChanged(newConfig);
	}


	@Override
	protected void onDestroy() {
		if( m_webview != null ) {
			m_webview.stopLoading();
			m_webview.destroy();
		}
		// shutdownNow drops any pending watchdog check, so none runs loadImages after destruction.
		m_watchdogThread.shutdownNow();
		super.onDestroy();
	}

	private static void loadHostBlock() {
	}
}
