package com.tormedor.cheftap.ui.recipedisplay;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.cheftap.adapters.DownloadedPhotoAdapter;
import com.tormedor.cheftap.beta.R;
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

/**
 * A way to display web photos which acts kind of like the PhotoGallery for photos in the app
 */
public class DownloadedPhotosActivity extends AppCompatActivity implements PhotoParseListener,
DownloadedPhotoAdapter.DownloadActivityListener {
    // Logging
    private static final String LOG_TAG = DownloadedPhotosActivity.class.getName();
    

    // Database
    ChefTapDataAccess m_dataAccess;

    /**
     * This is the list of URLs (at this point) for retrieval
     */
    private final ArrayList<String> m_urls = new ArrayList<>();
    private DownloadedPhotoAdapter m_adapter = null;

    /**
     * An easy-scroll horizontal gallery, attempting to emulate the standard gallery app
     */
    private SlowGallery m_gallery = null;
    private Handler m_UIThreadHandler = null;

    private WebView m_webview;
    private ProgressDialog m_progress;

    /**
     * Contains JS snippets & augmented JS methods for the webpage to use
     */
    private final ArrayList<String> m_strScripts = new ArrayList<>();
    private String m_commonJS = null;

    /**
     * Keeps track of the last load event the method loading photos could report
     */
    private long m_timestamp = System.currentTimeMillis();

    /**
     * A watchdog thread to alert us if something goes wrong while parsing
     */
    private boolean m_bWatchdogPaused = false;
    private final ScheduledThreadPoolExecutor m_watchdogThread = new ScheduledThreadPoolExecutor( 1 );

    /**
     * We have an unknown number of images to download
     * Keep track of them in a decrementable way
     * If we're down to 0, then let's bring back the UI & status message
     */
    int m_downloadCount = 0;
    
    /**
     * This is the recipe we're trying to parse
     */
    private Recipe m_recipe;

    /**
     * A reusable reference to the back button listener
     * Null means we'll finish, if non-null we'll call back with an onClick message
     */
    private abstract class BackButtonListener {
        public abstract void onClick();
    }

    /**
     * Our suggestion of Hosts to block
     */
    private static ArrayList<String> hostBlock = new ArrayList<>();
    static {
        // Runs once, when the class is loaded, so every instance shares hostBlock.
        loadHostBlock();
    }
    
    // The default back button listener, none (null)
    private BackButtonListener m_backButtonListener = null;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        ActionBar actionBar = getSupportActionBar();

        if ( actionBar != null ) {
            actionBar.setDisplayHomeAsUpEnabled( true );
        }

        // Setup the data reference
        m_dataAccess = new ChefTapDataAccess( this );
        
        // init reads through m_dataAccess, so that must be created first.
        init(savedInstanceState);
        // Every later step dereferences m_recipe, so a missing or blank id ends the activity
        // before any UI is built.
        if ( m_recipe == null ) {
            finish();
            return;
        }

        setupUI();

        m_UIThreadHandler = new Handler();

        // This needs to run in a handler for we're making UI objects here
        m_UIThreadHandler.post( new Runnable() {
            @Override
            public void run() {
                WebViewContext c = new WebViewContext( DownloadedPhotosActivity.this, "ImportService" );

                m_webview = new WebView( c );

                m_webview.getSettings().setJavaScriptEnabled( true );
                m_webview.getSettings().setBuiltInZoomControls( true );
                m_webview.getSettings().setSupportZoom( true );
                m_webview.getSettings().setLoadWithOverviewMode( true );

                // Don't auto-load images, we want to do it!
                m_webview.getSettings().setLoadsImagesAutomatically( false );

                // Use a desktop browser user agent
                m_webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");

                // The page's JS reports found photos through this interface
                m_webview.addJavascriptInterface( new PhotoParseJS(DownloadedPhotosActivity.this), "PhotoParseJS" );
                
                m_commonJS = getScript( R.raw.common );
                m_strScripts.add( getScript( R.raw.photo_parser ) );

                // Handles intercepting calls to clients for WebView purposes
                m_webview.setWebViewClient( new WebViewClient() {
                    // This event just marks a loaded object, not necessarily the page itself
                    @Override
                    public void onLoadResource( WebView view, String url ) {
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // Any page-finished or progress event counts as activity for the watchdog.
                        resetWatchdog();

                        Log.i( LOG_TAG, "Finished loading " + view.getUrl() );

                        // Page is done, sync cookies and start scanning for photos
                        CookieSyncManager.getInstance().sync();

                        // A scan is started for every page-finished event the WebView reports.
                        startScan();

                        super.onPageFinished(view, url);
                    }

                    @Override
                    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                        return null;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                        super.onReceivedError(view, errorCode, description, failingUrl);
                    }
                } );

                // Tracks load progress for the watchdog and the progress dialog
                m_webview.setWebChromeClient( new WebChromeClient() {
                    @Override
                    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                        super.onConsoleMessage(message, lineNumber, sourceID);
                    }

                    @Override
                    public void onProgressChanged( WebView view, int newProgress ) {
                        resetWatchdog();

                        // The progress values are 0 to 100, matching setMax(100).
                        m_progress.setProgress( newProgress );

                        super.onProgressChanged( view, newProgress );
                    }
                } );

                // Alert user we're getting the contents
                m_progress = new ProgressDialog( DownloadedPhotosActivity.this );

                m_progress.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL );
                Uri uri = Uri.parse( m_recipe.getSourceURL() );
                m_progress.setMessage("Loading: " + uri.getHost());
                m_progress.setCancelable( true );
                // Cancelling the load dialog leaves the activity instead of showing a partial
                // gallery.
                m_progress.setOnCancelListener( dialog ->
                        // Leave
                        finish()
                );
                m_progress.setMax( 100 );
                m_progress.show();

                m_webview.loadUrl( m_recipe.getSourceURL() );
            }
        } );

    }

    /**
     * Common UI setup, also re-run on configuration changes
     */
    private void setupUI() {
        setContentView( R.layout.downloaded_photo_gallery );

        // Hide the progress indicator
        ((ProgressBar) findViewById( R.id.photo_gallery_progress )).setVisibility( View.GONE );

        // Setup the gallery, keeping the previous selection if there was one
        int nSavedPos = 0;

        // A gallery from the previous layout passes on its selection. On the first call there is
        // none, so the selection starts at 0.
        if ( m_gallery != null ) {
            nSavedPos = m_gallery.getSelectedItemPosition();
        }

        m_gallery = findViewById( R.id.photo_gallery );
        m_gallery.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, final int nPos, long id ) {
                setCount( false );
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent ) {

            }
        } );

        // The adapter exists only after loadImages has run. Before that the new gallery is left
        // empty.
        if ( m_adapter != null ) {
            m_gallery.setAdapter( m_adapter );
            m_gallery.setSelection( nSavedPos );
        }

        TextView t = findViewById( R.id.photo_gallery_title );
        t.setText(m_recipe.getTitle());

        setSource();
    }

    private void init(Bundle bundle) {
        String recipeId;

        // Saved state takes priority over the launching intent. Both use the same key that
        // onSaveInstanceState writes.
        if ( bundle != null ) {
            recipeId = bundle.getString( "com.cheftap.recipe_id" );
        }
        else {
            recipeId = getIntent().getStringExtra( "com.cheftap.recipe_id" );
        }

        // Let's get recipe
        if ( recipeId != null && recipeId.trim().length() > 0 ) {
            // Get the thing. Note, we don't need steps or ingredients
            m_recipe = m_dataAccess.getRecipeNoItems( recipeId );
        }
        else {
            Log.e( LOG_TAG, "Unable to look up recipe in the DB!" );
        }
    }

    @Override
    protected void onSaveInstanceState( Bundle outState ) {
        if ( m_recipe != null ) {
            outState.putString( "com.cheftap.recipe_id", m_recipe.getId( this ) );
        }

        super.onSaveInstanceState( outState );
    }

    /**
     * Sets the photo in the gallery at the current location as the main photo for the recipe
     */
    private void makeDefault() {
        final Photo p = m_recipe.getNewPhoto( this );

        // The selected position is read when the action starts, and the removal in onPostExecute
        // uses that same position.
        final int nPos = m_gallery.getSelectedItemPosition();
        final BitmapDrawable b = m_adapter.getBitmap( nPos );
        
        // If no bitmap is loaded at that position, nothing is saved.
        if ( b != null ) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground( Void... params ) {
                    // Processing and saving run off the UI thread. Only the gallery update and the
                    // toast run in onPostExecute.
                    p.processNewPhoto( DownloadedPhotosActivity.this, b.getBitmap() );
                    m_recipe.addPhoto( p );
                    m_recipe.setMainPhoto( p );
                    m_dataAccess.saveRecipeNoItems( m_recipe );
                    return null;
                }

                @Override
                protected void onPostExecute( Void result ) {
                    m_adapter.remove( nPos ); 
                    Toast.makeText( DownloadedPhotosActivity.this, R.string.photo_download_saved, Toast.LENGTH_SHORT ).show();
                    setCount( true );
                }
            };

            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, (Void) null );
        }
    }

    /**
     * Adds the photo in the gallery at the current location to this recipe
     */
    private void addPhoto() {
        final Photo p = m_recipe.getNewPhoto( this );
        // Same flow as makeDefault, except the main photo is left unchanged.
        final int nPos = m_gallery.getSelectedItemPosition();
        final BitmapDrawable b = m_adapter.getBitmap( nPos );

        if ( b != null ) {
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground( Void... params ) {
                    p.processNewPhoto( DownloadedPhotosActivity.this, b.getBitmap() );
                    m_recipe.addPhoto( p );
                    m_dataAccess.saveRecipeNoItems( m_recipe );
                    return null;
                }

                @Override
                protected void onPostExecute( Void result ) {
                    m_adapter.remove( nPos );
                    Toast.makeText( DownloadedPhotosActivity.this, R.string.photo_download_saved, Toast.LENGTH_SHORT ).show();
                    setCount( true );
                }
            };

            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, (Void) null );
        }
    }

    private void setSource() {
        TextView t = findViewById( R.id.photo_gallery_source );
        String src = m_recipe.getSourceURL();

        // With no source URL, the source line is left blank instead of parsing an empty URI.
        if ( src.length() == 0 ) {
            t.setText( "" );
        }
        else {
            Uri u = Uri.parse( src );
            t.setText( String.format( getString( R.string.photo_gallery_from ), u.getHost() ) );            
        }
        
    }

    /**
     * Update the count of photos for the user
     */
    private void setCount( boolean bAdded ) {
        final int n = m_gallery.getCount();
        
        // An empty gallery ends the activity. bAdded picks the message: the last photo was saved,
        // or no photos were found.
        if ( n == 0 ) {
            if ( bAdded ) {
                Toast.makeText( this, R.string.photo_download_last_picture, Toast.LENGTH_LONG ).show();
            }
            else {
                Toast.makeText( this, R.string.photo_download_no_photos, Toast.LENGTH_LONG ).show();
            }

            finish();
        }

        // The shown position is 1-based. For example, selected index 2 of 5 shows "3 of 5".
        int pos = Math.min( m_gallery.getSelectedItemPosition(), n );

        TextView t = findViewById( R.id.photo_gallery_count );
        t.setText( String.format( getString( R.string.photo_gallery_x_of_n ), pos + 1, n ) );
    }    
    
    /**
     * Returns a script that's in the form of a string from the JS file specified by resourceID
     */
    private String getScript (int resourceID) {
        // Each line is rebuilt with a trailing "\n". On an IOException the text read so far is
        // returned.
        InputStream rawResource = getResources().openRawResource(resourceID);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(rawResource), 2048);
        String line;
        StringBuilder fileContents = new StringBuilder();
        try {
                while ((line = bufferedReader.readLine()) != null) {
                        fileContents.append(line).append("\n");
                }
        } catch (IOException e) {
                e.printStackTrace();
        } finally {
                try
                {
                        rawResource.close();
                        bufferedReader.close();
                } catch (IOException e) {
                        Log.w(LOG_TAG, "Error closing script loading streams. ", e);
                }
        }
        return fileContents.toString();
    }

    /**
     * Loops over the images and removes duplicates, empty entries and advertising sources.
     * This makes relative urls absolute & sends the photos to the gallery
     */
    private void loadImages() {
        int n;
        
        // Remove duplicate and advertising urls
        for ( n = 0; n < m_urls.size(); ++n ) {
            // Scanning from the end lets entries be removed without shifting the ones not yet
            // visited. Null and ad-host entries are always dropped, and a later copy is dropped
            // only when d > n, so the first occurrence of each URL keeps its place. For example,
            // [a, b, a, null] becomes [a, b].
            for ( int d = m_urls.size() - 1; d > -1; --d ) {
                String duplicate = m_urls.get( d );

                if ( duplicate == null || duplicate.contains( "gravatar.com" ) || duplicate.contains( "doubleclick.net" ) || duplicate.contains( "2mdn.net" ) ) {
                    m_urls.remove( d );
                }
                else if ( d > n && duplicate.equals( m_urls.get( n ) ) ) {
                    m_urls.remove( d );
                }
            }
        }

        Log.i( LOG_TAG, "Photo count: " + m_urls.size() );

        // Make relative urls absolute using the recipe's source
        String base = "";

        try {
            URI uri = new URI( m_recipe.getSourceURL() );
            base = uri.getScheme() + "://" + uri.getAuthority();
        } catch ( URISyntaxException e ) {
            e.printStackTrace();
        }

        for ( n = 0; n < m_urls.size(); ++n ) {
            if ( !m_urls.get( n ).contains( "://" ) ) {
                // Removing and re-adding at the same index keeps the gallery order. A URL that
                // fails to parse is not re-added, so it drops out of the list and the next URL,
                // now at this index, is checked next.
                String url = m_urls.remove( n );

                if ( url.startsWith( "//" ) ) {
                    url = base.substring( 0, base.indexOf( ':' ) + 1 ) + url;
                }
                else if ( url.startsWith( "/" ) ) {
                    url = base + url;
                }
                else {
                    url = base + '/' + url;
                }

                // Re-add it to the list if it's good, otherwise, drop it
                try {
                    URI u = new URI( url );
                    m_urls.add( n, u.toString() );
                } catch ( URISyntaxException e ) {
                    e.printStackTrace();
                    --n;
                }
            }
        }

        // Get rid of the thing...
        try {
            m_progress.dismiss();
        }
        catch ( Throwable ignored ) {

        }

        m_adapter = new DownloadedPhotoAdapter( this, m_urls, this );
        m_gallery.setAdapter( m_adapter );
    }

    // PhotoParse Interface
    @Override
    public void addPhotoURL(String url) {
        // Appends every URL the page script reports, including duplicates and relative paths.
        // loadImages cleans them up.
        m_urls.add( url );
    }
    
    @Override
    public void finishedParsing() {
        // The work is posted to the UI handler because it touches the WebView, the progress dialog
        // and the gallery. Any exception is swallowed, so a failure leaves the dialog showing.
        m_UIThreadHandler.post( () -> {
            try {
                // Free up WebView resources & kill JS
                m_webview.clearCache( false );
                // Turning JavaScript off stops the page's scripts once parsing is complete.
                m_webview.getSettings().setJavaScriptEnabled( false );
                loadImages();
            }
            catch ( Throwable ignored ) {
            }
        } );
    }

    /**
     * Loads the common files and starts a request scan
     */
    private void startScan() {
        m_UIThreadHandler.post( () -> {
            // Load scripts on the main thread
            String strScanJS = m_strScripts.get( 0 );

            // Webviews choke on some chars. Just escape the JS itself
            String doc = m_commonJS + " " + strScanJS;

            doc = ImportService.escapeJavaScript(doc);
            // The scan is passed to setTimeout as a double-quoted string, which is why it is
            // escaped first. It runs 1000 ms after the page reports finished.
            doc = "javascript:window.setTimeout(\" " + doc + "\", " + 1000 + ");";

            // Load the thing
            m_webview.loadUrl(doc);

            // Start watching for a broken scan. Scanning counts as activity, so the 60 s quiet
            // period is measured from the start of the scan.
            resetWatchdog();
            startWatchdog();
        } );
    }

    /**
     * Let the watchdog thread know we got an event & are still working
     */
    private void resetWatchdog() {
        m_timestamp = System.currentTimeMillis();
    }

    /**
     * Let the watchdog thread know it should not fire & should reset itself.
     * Note that we have to wait for the thread to unpause, instead of aborting it. Comes from
     * limitations of Executors.
     */
    private void pauseWatchdog( boolean bPause ) {
        // Pausing does not cancel a pending check. That check sees the flag and schedules a fresh
        // one 15 s later.
        m_bWatchdogPaused = bPause;
    }

    /**
     * Starts a watchdog that loads whatever images were found if the page stops reporting progress
     */
    private void startWatchdog() {
        Log.i( LOG_TAG, "Starting watchdog." );

        // Each check runs 15 s after scheduling and schedules the next one until the gallery is
        // built. It loads images once no load event came for more than 60 s.
        m_watchdogThread.schedule( () -> {
            // While paused, just restart the watchdog
            if ( m_bWatchdogPaused ) {
                startWatchdog();
                return;
            }

            if ( m_adapter != null ) {
                return;
            }

            long now = System.currentTimeMillis();
            long diff = now - m_timestamp;
            long timeout = 60000;

            if ( diff > timeout ) {
                Log.w( LOG_TAG, "Watchdog timed out" );
                // loadImages sets up the gallery, so it runs on the UI thread.
                m_UIThreadHandler.post( this::loadImages );
            }
            else {
                startWatchdog();
            }
        }, 15, TimeUnit.SECONDS );
    }

    /**
     * Remove the progress bar when the count goes to zero on downloads.
     */
    @Override
    public synchronized void doneDownloading() {
        --m_downloadCount;
        
        Log.i( LOG_TAG, "download count: " + m_downloadCount );
        
        // Only the last download to finish, the change from 1 to 0, refreshes the count and hides
        // the progress bar.
        if ( m_downloadCount == 0 ) {
            ((ProgressBar) findViewById( R.id.photo_gallery_progress )).setVisibility( View.GONE );
            setCount( false );
        }
    }

    /**
     * Count the downloading activity.
     */
    @Override
    public synchronized void startDownload() {
        // Synchronized with doneDownloading so the count stays consistent. Only the first
        // download, the change from 0 to 1, switches the count text to the loading message.
        ++m_downloadCount;
        
        if ( m_downloadCount == 1 ) {
            ((ProgressBar) findViewById( R.id.photo_gallery_progress )).setVisibility( View.VISIBLE );
            ((TextView) findViewById( R.id.photo_gallery_count )).setText( R.string.photo_gallery_loading );
        }    
    }

    /**
     * Capture back button clicks and cancel our special listener if it's available
     */
    @Override
    public void onBackPressed() {
        // The listener fires once and is then cleared, so the next back press finishes normally.
        if ( m_backButtonListener != null ) {
            m_backButtonListener.onClick();
            m_backButtonListener = null;
        }
        else {
            super.onBackPressed();
        }
    }
    
    // Menu setup
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_download, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        int id = item.getItemId();

        switch ( id ) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.photo_download_make_default:
                makeDefault();
                return true;
            case R.id.photo_download_save:
                addPhoto();
                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Change UI to reflect the other landscape or portrait mode
        setupUI();
        
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        // The WebView is created in a posted runnable and may not exist yet. Loading is stopped
        // before destroy.
        if (m_webview != null) {
            m_webview.stopLoading();
            m_webview.destroy();
        }
        m_watchdogThread.shutdownNow();
        super.onDestroy();
    }

    /**
     * Placeholder for loading a list of advertising hosts to block; currently does nothing
     */
    private static void loadHostBlock() {
    }
}
