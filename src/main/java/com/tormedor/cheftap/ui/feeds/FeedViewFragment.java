/*
 * Hosts an in-app web browser: a WebView with an address field, Go button, progress bar and a menu
 * for clipping the shown page as a recipe or opening search. onCreateView inflates the views.
 * onActivityCreated then reads the start URL and an optional recipe-box record from saved state or
 * the launching intent, configures the WebView and loads the URL. When a box record exists,
 * onPageFinished matches site URLs to drive the box importer. Its callbacks update one shared
 * progress dialog and, at the end, start the import service and finish the activity. m_url is the
 * current address shared by every load path.
 */
package com.tormedor.cheftap.ui.feeds;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.importer.services.ImportService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.providers.ChefTapDataAccess;
import com.tormedor.cheftap.ui.boximport.RecipeBoxImport;
import com.tormedor.cheftap.ui.boximport.RecipeBoxImportListener;
import com.tormedor.cheftap.ui.boximport.RecipeBoxInfo;
import com.tormedor.cheftap.ui.boximport.RecipeBoxJS;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Objects;

@Deprecated
public class FeedViewFragment extends Fragment implements FeedUrlLoader, RecipeBoxImportListener {

    private static final String LOG_TAG = FeedViewFragment.class.getSimpleName();

    /**
     * Set in onCreateView and read in onActivityCreated to find the WebView, so onCreateView must
     * run first.
     */
    private View m_rootView = null;
    private TextView m_address = null;
    private ProgressBar m_progress = null;
    /**
     * Null until onActivityCreated and again after onDestroy; menu, back and lifecycle methods
     * null-check it.
     */
    private WebView m_webview = null;
    /**
     * Current address, or null when there is nothing to load at start; written by loadURL, the Go
     * button and onPageFinished, and saved in onSaveInstanceState.
     */
    private String m_url = null;

    /**
     * Created only in startBoxImport; stateChange, error and finishedParsing assume it exists.
     */
    private ProgressDialog m_progressDialog = null;
    /**
     * At most one import service is held: a new clip destroys the previous one, and onDestroy
     * releases the last.
     */
    private ImportService m_importService = null;

    //Recipe box importer stuff
    private ChefTapDataAccess m_dataAccess;
    /**
     * Non-null only when init found a recipe-box record; it gates all importer logic in
     * onPageFinished.
     */
    private RecipeBoxImport m_box;
    private RecipeBoxInfo m_info;
    /**
     * Becomes true on the "getting_urls" state; finishedParsing does nothing until then.
     */
    private boolean m_gettingURLs = false;
    /**
     * Page number for the URL-collection message; starts at 1 and grows by one per "getting_urls"
     * state.
     */
    private int m_curPage = 1;
    /**
     * Static, so one flag is shared by every instance of this fragment; init resets it whenever a
     * box record is found.
     */
    private static boolean m_boxImportStarted;
    /**
     * Keeps the import-success toast to a single showing per fragment.
     */
    private boolean importToast = false;

    /**
     * Chooses the start URL and recipe-box record, preferring saved state over the intent extras
     * on recreation. m_dataAccess must already be set, as onActivityCreated does. A search-term
     * extra in the intent is checked afterwards and overrides m_url whatever its source.
     */
    private void init(Bundle savedInstanceState) {
        //Check if the importer should be used instead
        if (savedInstanceState != null) {
            m_url = savedInstanceState.getString("com.cheftap.rss_item_url");
            m_info = m_dataAccess.getRecipeBox(savedInstanceState.getString("com.cheftap.recipe_box_type"));
        }
        else {
            m_url = requireActivity().getIntent().getStringExtra("com.cheftap.rss_item_url");
            m_info = m_dataAccess.getRecipeBox(requireActivity().getIntent().getStringExtra("com.cheftap.recipe_box_type"));
        }

        if (null != m_info) {
            // A new box session may start its import once, through startBoxImport.
            m_boxImportStarted = false;
            m_box = RecipeBoxImport.getBox((AppCompatActivity) getActivity(), m_info.getCode());

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(requireActivity());
            dialogBuilder.setTitle(R.string.internal_browser_box_title);
            dialogBuilder.setMessage(R.string.internal_browser_box_message);
            dialogBuilder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> dialog.dismiss());

            AlertDialog dialog = dialogBuilder.create();
            dialog.show();

            //Close the notice automatically after 30 seconds
            new Handler().postDelayed(() -> {
                try {
                    dialog.dismiss();
                }
                catch (Throwable t) {
                    //Ignoring
                }
            }, 30000);
        }

        //See if there was a search term given (i.e., for a search suggestion)
        Intent queryIntent = requireActivity().getIntent();
        if (null != queryIntent.getStringExtra("com.cheftap.search_term")) {
            String searchTerm = queryIntent.getStringExtra("com.cheftap.search_term");

            // A blank or whitespace-only term opens the system search instead and leaves m_url as
            // chosen above.
            if (searchTerm != null && searchTerm.trim().length() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("https://www.google.com/search?q=");

                try {
                    sb.append(URLEncoder.encode(searchTerm, "UTF-8"));
                    sb.append("+recipe");
                }
                catch (UnsupportedEncodingException e) {
                    Log.w(LOG_TAG, e);
                }

                m_url = sb.toString();
            }
            else {
                requireActivity().onSearchRequested();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Order matters: data access before init, because init reads box records. init must run
        // before the JavaScript bridges, because they use m_box. Both clients are installed before
        // the first load.
        super.onActivityCreated(savedInstanceState);

        m_dataAccess = new ChefTapDataAccess(getActivity());

        //Check if the importer should be used instead
        init(savedInstanceState);

        m_webview = m_rootView.findViewById(R.id.web_view);
        // JavaScript is needed for both bridges and for the javascript: URL that onPageFinished
        // loads.
        m_webview.getSettings().setJavaScriptEnabled(true);
        m_webview.getSettings().setUseWideViewPort(true);
        m_webview.getSettings().setBuiltInZoomControls(true);
        m_webview.getSettings().setSupportZoom(true);
        m_webview.getSettings().setLoadWithOverviewMode(true);
        m_webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        m_webview.getSettings().setDomStorageEnabled(true);
        m_webview.getSettings().setGeolocationEnabled(false);
        m_webview.getSettings().setLoadsImagesAutomatically(true);
        // Every page starts with this fixed desktop user agent until loadURL or the Go button
        // picks one per URL.
        m_webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");

        RecipeBoxJS boxjs = new RecipeBoxJS(m_box);
        // Page scripts reach the box importer as window.RecipeBoxJS and this fragment's
        // @JavascriptInterface methods as window.FeedViewJS.
        m_webview.addJavascriptInterface(boxjs, "RecipeBoxJS");
        m_webview.addJavascriptInterface(this, "FeedViewJS");

        CookieManager.getInstance().setAcceptCookie(true);
        m_webview.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // Keeps m_url on the page actually reached after redirects, so a saved or clipped
                // address matches what is shown.
                m_url = url;
                super.onPageFinished(view, url);

                try {
                    // Writes the WebView's cookies to persistent storage after every page.
                    CookieManager.getInstance().flush();

                    Log.d(LOG_TAG, "All the cookies in a string:" + CookieManager.getInstance().getCookie(url));

                    m_address.setText(url);
                    // Re-runs onPrepareOptionsMenu so the clip item's enabled state follows the
                    // new URL.
                    requireActivity().invalidateOptionsMenu();

                    // FOR RECIPE IMPORTING
                    if (null != m_box) {
                        // The lower-cased URL is tested against the branches in order, and only
                        // the first match acts. Favorites or recipe-box pages start the import. A
                        // login-referral page and other pages on the second site are redirected to
                        // those pages. The redirected page's own finish then matches a start
                        // branch.
                        boolean startBoxImport = false;

                        if (url.toLowerCase().contains("allrecipes.com/cook/my/favorites") || url.toLowerCase().contains("allrecipes.co.uk/cooks/my-stuff/")) {
                            startBoxImport = true;
                        }
                        //If AllRecipes is in the process of logging in and should be redirected...
                        else if (url.toLowerCase().contains("allrecipes.com/cook/my/?loginreferringaction")) {
                            loadURL("https://allrecipes.com/cook/my/favorites/");
                        }
                        else if (url.toLowerCase().contains("epicurious.com/user/recipe-box/all-recipes")) {
                            startBoxImport = true;
                        }
                        else if (url.toLowerCase().contains("epicurious.com")) {
                            //Load the recipe box page
                            if (!url.toLowerCase().contains("/user/recipe-box/all-recipes")) {
                                loadURL("https://www.epicurious.com/user/recipe-box/all-recipes");
                            }
                            else {
                                //We may be at the mobile login
                                m_box.loginCheck(m_webview);
                            }
                        }

                        // Later matching pages call startBoxImport again, which then only hands
                        // control to the importer's manageState.
                        if (startBoxImport) {
                            startBoxImport();
                        }
                    }

                    //If this is pinterest, check for the login page
                    URL pUrl = new URL(url);
                    if (pUrl.getHost().equals("www.pinterest.com")) {
                        view.loadUrl( "javascript:window.FeedViewJS.redirectPinterestLogin(document.documentElement.outerHTML);" );
                    }
                }
                catch (Throwable t) {
                    Log.d(LOG_TAG, "onPageFinished", t);
                }
            }

            // Returning false lets the WebView load every link itself, so navigation stays inside
            // this view.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(LOG_TAG, "Error: " + errorCode + ": " + description + " on " + failingUrl);

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

        });

        m_webview.setWebChromeClient(new WebChromeClient() {
            // Forwards page console output to the app log.
            public void onConsoleMessage(String message, int lineNumber, String sourceID) {
                Log.i(LOG_TAG, "WebView message at line: " + lineNumber + ";\n" + message);
                super.onConsoleMessage(message, lineNumber, sourceID);
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Menu refresh is wrapped because requireActivity throws once the fragment is
                // detached.
                try {
                    requireActivity().invalidateOptionsMenu();
                    Log.i(LOG_TAG, "Progress loading " + view.getUrl() + " " + progress);

                    requireActivity().invalidateOptionsMenu();
                }
                catch (Throwable t) {
                    Log.d(LOG_TAG, "onProgressChanged", t);
                }

                // The WebView reports progress from 0 to 100, which is fed straight to the bar.
                m_progress.setProgress(progress);
                super.onProgressChanged(view, progress);
            }
        });

        //If there's a stored URL, go there
        if (m_url != null) {
            m_address.setText(m_url);
            loadURL(m_url);
        }

        setHasOptionsMenu(true);
        setMenuVisibility(true);
    }

    private void setUserAgent(String url) {
        //Set the userAgent for this url
        if (url.contains("google.com") || url.contains("cheftap.com")) {
            m_webview.getSettings().setUserAgentString(null);
            Log.i(LOG_TAG, "User agent: " + m_webview.getSettings().getUserAgentString());
        }
        else {
            m_webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");
            Log.i(LOG_TAG, "User agent: " + m_webview.getSettings().getUserAgentString());
        }
    }

    /**
     * Start the importer, set up the UI
     */
    private synchronized void startBoxImport() {
        // The synchronized method and flag together allow a single import start. The first call
        // shows a non-cancelable dialog and passes this fragment as the importer's listener.
        if (!m_boxImportStarted) {
            m_boxImportStarted = true;

            m_progressDialog = new ProgressDialog(getActivity());
            m_progressDialog.setTitle(requireActivity().getString(R.string.recipe_box_import_login_title));
            // The box record's name is formatted into the login message.
            m_progressDialog.setMessage(String.format(getActivity().getString(R.string.recipe_box_import_login_text), m_info.getName()));
            m_progressDialog.setIndeterminate(true);
            m_progressDialog.setCancelable(false);
            m_progressDialog.show();

            m_box.importRecipes(null, null, this, m_webview);
        }
        else {
            m_box.manageState();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Inflates only when the clip item is absent, so repeated menu creation never adds the
        // items twice.
        if (menu.findItem(R.id.menu_clip) == null) {
            inflater.inflate(R.menu.feed_view, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        //Check if the current page is a google search
        boolean isGoogle = false;
        if (m_webview != null && m_webview.getUrl() != null)
            isGoogle = m_webview.getUrl().contains("google");
        else if (m_url != null)
            isGoogle = m_url.contains("google");

        MenuItem item = menu.findItem(R.id.menu_clip);

        if (item != null) {
            //Google searches can't be clipped
            if (isGoogle) {
                item.setEnabled(false);
            } else {
                item.setEnabled(true);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {

            case R.id.menu_clip:
                try {
                    if (m_webview != null) {
                        String url = m_webview.getUrl();
                        // Cookies are flushed before the service scans the WebView.
                        CookieManager.getInstance().flush();

                        // Order of checks: account quota first, then duplicates by URL; only a new
                        // URL within quota starts a scan.
                        if (m_dataAccess.canImport()) {
                            if (!m_dataAccess.isDuplicateRecipe(url, false)) {
                                //Start the import service
                                if (m_importService != null) m_importService.onDestroy();
                                m_importService = new ImportService(getContext());
                                m_importService.onCreate();
                                m_importService.scanWebView(m_webview);

                                Toast.makeText(getActivity(), R.string.toast_importing_recipe, Toast.LENGTH_LONG).show();

                            }
                            else {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                                dialogBuilder.setTitle(R.string.clip_notification_title);
                                dialogBuilder.setMessage(R.string.youve_already_clipped_this_recipe);
                                dialogBuilder.setPositiveButton(R.string.button_text_ok, null);
                                AlertDialog dialog = dialogBuilder.create();
                                dialog.show();
                            }
                        }
                        else {
                            //Make sure the parse dialogs reappear
                            SharedPreferences prefs = Preferences.getDefaultSharedPreferences(getContext(), false);

                            prefs.edit()
                                    .putBoolean("import_paused_dont_remind_free", false)
                                    .putBoolean("import_paused_dont_remind_pro", false)
                                    .apply();

                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                            dialogBuilder.setTitle(R.string.import_paused_title);
                            dialogBuilder.setMessage("You've reached the maximum number of recipes for your account");
                            dialogBuilder.setPositiveButton(R.string.button_text_dismiss,(dialog, which) -> dialog.dismiss());
                            AlertDialog dialog = dialogBuilder.create();
                            dialog.show();
                        }

                    }
                } catch (Throwable e) {
                    // Any failure, such as a null context, is only logged; the item still counts
                    // as handled.
                    Log.w(LOG_TAG, e);
                }
                return true;
            case R.id.menu_search:
                try {
                    requireActivity().onSearchRequested();
                } catch (Throwable e) {
                    Log.w(LOG_TAG, e);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true when it consumed back by stepping back in WebView history. Otherwise it stops
     * any load and returns false so the caller can run the default back action.
     */
    public boolean onBackPressed() {
        if (m_webview != null) {
            // if the webview can go back
            if (m_webview.canGoBack()) {
                // go back in the webview
                m_webview.goBack();
                // don't do the default action for back button
                return true;
            }
            // else stop loading
            m_webview.stopLoading();
        }
        return false;
    }

    /**
     * See
     * {@link Fragment#onPause()}.
     */
    @Override
    public void onPause() {
        // Stops any page load while the fragment is not in the foreground.
        if (m_webview != null) {
            m_webview.stopLoading();
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        try {
            if (m_webview != null) {
                m_webview.stopLoading();
            }
        }
        catch (Throwable t) {
            //I don't especially care
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        try {
            if (m_webview != null) {
                // The WebView is destroyed and nulled so later calls see no WebView; the import
                // service is released the same way.
                m_webview.destroy();
                m_webview = null;
            }
            if (m_importService != null) {
                m_importService.onDestroy();
                m_importService = null;
            }
        }
        catch (Throwable t) {
            //Nothing to do here
        }

        super.onDestroy();
    }

    /**
     * See
     * {@link Fragment#onResume()}.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the URL is saved, possibly null. It is also written into the activity's intent, so
        // init's intent path sees the latest address too.
        savedInstanceState.putString("com.cheftap.rss_item_url", m_url);

        super.onSaveInstanceState(savedInstanceState);

        //Save the state for later
        requireActivity().getIntent().putExtra("com.cheftap.rss_item_url", m_url);
    }

    /**
     * See
     * {@link Fragment#onCreateView(LayoutInflater, ViewGroup, Bundle)}.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Runs before onActivityCreated, which relies on m_rootView and m_address set here.
        m_rootView = inflater.inflate(R.layout.feed_view, container, false);
        m_address = m_rootView.findViewById(R.id.edit_address);

        Button go = m_rootView.findViewById(R.id.go);

        go.setOnClickListener(v -> {
            String url = m_address.getText().toString();

            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }

            setUserAgent(url);
            m_url = url;
            // Loads directly, so unlike loadURL the keyboard is not hidden.
            m_webview.loadUrl(url);
        });

        m_progress = m_rootView.findViewById(R.id.progress);

        try {
            // A cookie sync manager failure is logged and the view is still returned.
            CookieSyncManager.createInstance(getActivity());
        } catch (Throwable t) {
            Log.w(LOG_TAG, "Unable to create the cookie sync manager", t);
        }

        return m_rootView;
    }

    @Override
    public void loadURL(String url) {
        // The URL is recorded even when there is no WebView yet. With one, the user agent is
        // chosen by substring, the page is loaded and the keyboard is closed.
        m_url = url;
        if (m_webview != null) {

            //Google and ChefTap pages keep the default user agent
            if (m_url.contains("google") || m_url.contains("cheftap.com")) {
                m_webview.getSettings().setUserAgentString(null);
                Log.i(LOG_TAG, "User agent: " + m_webview.getSettings().getUserAgentString());
            }
            else {
                m_webview.getSettings().setUserAgentString("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Safari/537.36");
                Log.i(LOG_TAG, "User agent: " + m_webview.getSettings().getUserAgentString());
            }

            m_webview.loadUrl(m_url);

            //Hide the keyboard
            InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the WebView's window token to close the soft keyboard after the address was
            // typed.
            imm.hideSoftInputFromWindow(m_webview.getWindowToken(), 0);
        }
    }

    @Override
    public void firstUrl(String url) {
    }

    @Override
    public void stateChange(String state) {
        // Only the "getting_urls" state is acted on. The post-increment shows page 1 on the first
        // message and 2 on the next. The dialog is changed on the UI thread.
        if (state.equals("getting_urls")) {
            m_gettingURLs = true;
            requireActivity().runOnUiThread(() -> {
                m_progressDialog.setTitle(R.string.recipe_box_import_urls_title);
                m_progressDialog.setMessage(String.format(getString(R.string.recipe_box_import_urls_text), m_curPage++));
            });
        }
    }

    @Override
    public void error(String msg) {
        requireActivity().runOnUiThread(() -> {
            try {
                // The dialog may never have been shown or may already be gone, so a failed dismiss
                // is ignored before the login-failure toast.
                m_progressDialog.dismiss();
            } catch (Throwable t) {
                //Do nothing here
            }
            Toast.makeText(getActivity(),
                    R.string.recipe_box_import_login_fail, Toast.LENGTH_LONG)
                    .show();
        });
    }

    @Override
    public void notResponding() {
        try {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                    requireActivity());
            dialogBuilder.setTitle(R.string.import_box_not_responding_title);
            // The importer's site name is formatted into the message. Pressing OK finishes the
            // activity and broadcasts the restart-service action.
            String msg = String.format(getString(R.string.import_box_not_responding_body), m_box.getSiteName());
            dialogBuilder.setMessage(msg);
            dialogBuilder.setNegativeButton(R.string.button_text_ok, (dialog, which) -> {
                requireActivity().finish();
                dialog.dismiss();

                Intent restartService = new Intent("com.tormedor.cheftap.restartService");
                getActivity().sendBroadcast(restartService);
            });
            AlertDialog dialog = dialogBuilder.create();

            dialog.show();
        }
        catch (Throwable e) {
            Log.w(LOG_TAG, e);
        }
    }

    @Override
    public void finishedParsing() {
        // Ignored until URL collection has begun. It then starts the import service with the
        // start-import action and dismisses the dialog. The box's last-sync time is stamped and
        // saved, and the activity finishes with RESULT_OK.
        if (m_gettingURLs) {
            //Import each recipe
            requireActivity().startService(new Intent("com.tormedor.cheftap.startImport", null, requireActivity().getApplicationContext(), ImportService.class));

            requireActivity().runOnUiThread(() -> {
                try {
                    m_progressDialog.dismiss();
                } catch (Throwable t) {
                    //Do nothing here
                }
            });

            //Make sure the last sync is set
            m_info.setLastSync();
            m_dataAccess.saveRecipeBox(m_info);

            requireActivity().setResult(Activity.RESULT_OK);
            requireActivity().finish();

            if (!importToast) {
                // The activity is captured first, and importToast keeps the success toast to one
                // showing even if parsing finishes again.
                final Activity activity = requireActivity();
                activity.runOnUiThread(() -> Toast.makeText(activity,
                        R.string.recipe_box_import_login_pass, Toast.LENGTH_SHORT)
                        .show());
                importToast = true;
            }
        }
    }

    @JavascriptInterface
    public void redirectPinterestLogin(String html) {
        // Called from page script with the page HTML on a WebView worker thread, so the load goes
        // through runOnUiThread. Only pages containing the exact text ">Log in</button>" are sent
        // to the login page.
        if (html.contains(">Log in</button>")) {
            requireActivity().runOnUiThread(() -> loadURL("https://www.pinterest.com/login/?referrer=home_page"));
        }
    }

}
