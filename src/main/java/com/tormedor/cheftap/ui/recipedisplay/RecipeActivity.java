/*
 * Shows one recipe in three tabs (the full recipe, a step-by-step view and a photo gallery),
 * picked from an action-bar list spinner that swaps a tagged fragment into R.id.content. The
 * recipe id and import-error flag come from the launching intent or from saved state through init,
 * and the selected tab index is kept in m_curTab across pause, resume and recreation. Back
 * presses, permission results, scale choices and meal-scheduled events go to whichever fragment
 * setCurrentFragment last recorded. While in the foreground it stores the recipe id under
 * "current_recipe" and sets RecipeUpgradeService's static pause flag, and onCreate starts a
 * background photo check for the recipe.
 */
package com.tormedor.cheftap.ui.recipedisplay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tormedor.cheftap.beta.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.importer.services.RecipeUpgradeService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.settings.ChefTapPrefs;
import com.tormedor.cheftap.ui.BottomNavSelectionListener;
import com.tormedor.cheftap.ui.dialogs.ScaleRecipeDialogFragment;
import com.tormedor.cheftap.ui.mealplanning.PlanItemDialogFragment;
import com.tormedor.cheftap.ui.mealplanning.PlannerActivity;

/**
 * Implements the scale and plan-item dialog listeners so those dialogs report back here, and the
 * events are then handed to the current tab fragment where it can take them.
 */
public class RecipeActivity extends AppCompatActivity implements
        ScaleRecipeDialogFragment.OnFragmentInteractionListener, PlanItemDialogFragment.Listener,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Each tab fragment is added under one of these tags, so init can find the same instances
     * again after recreation and onSaveInstanceState can test which ones the FragmentManager
     * holds.
     */
    private static final String RECIPE_TAB_TAG = "recipe_tab_tag";
    private static final String STEP_BY_STEP_TAB_TAG = "step_by_step_tab_tag";
    private static final String PHOTOS_TAG = "photos_tag";

    private static final String LOG_TAG = "RecipeActivity";

    /**
     * Tab fragments may implement this to take back presses first and to hear of newly scheduled
     * meals; onBackPressed returning true stops the activity from handling the press.
     */
    public interface RecipeActivityListener {
        boolean onBackPressed();
        void setActiveTab(boolean active);
        void onMealScheduled(Meal meal);
    }

    private String m_recipeId = "";
    private boolean m_importError = false;
    /**
     * Spinner position of the shown tab: 0 recipe, 1 step-by-step, 2 photos, the same positions
     * the navigation listener and onCreate switch on.
     */
    private int m_curTab = 0;

    private RecipeDisplayFragment m_recipeDisplay = null;
    private StepByStepDisplayFragment m_stepByStepDisplay = null;
    private PhotoGalleryFragment m_photoGallery = null;
    /**
     * One-shot flags: reloadStepByStep and reloadRecipeTab set them, and stepByStepReload and
     * recipeTabReload return and clear them.
     */
    private boolean m_bReloadStepByStep = false;
    private boolean m_bReloadRecipeTab = false;

    /**
     * Target of every forwarded event; it is null after onNewIntent until a tab is shown again, in
     * which case forwarding does nothing.
     */
    private Fragment m_curFragment;

    /**
     * Maps a spinner position to its fragment, creating it on first use. The gallery gets its
     * recipe-id argument only when it is first created here. Any other position leaves fragment
     * null, so nothing is replaced, though the selection is still reported as handled.
     */
    final private ActionBar.OnNavigationListener m_onNavigationListener = new ActionBar.OnNavigationListener() {
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            String tag = "";
            Fragment fragment = null;

            switch (itemPosition) {
                case 0:
                    if (m_recipeDisplay == null)
                        m_recipeDisplay = new RecipeDisplayFragment();
                    fragment = m_recipeDisplay;
                    tag = RECIPE_TAB_TAG;
                    break;

                case 1:
                    if (m_stepByStepDisplay == null)
                        m_stepByStepDisplay = new StepByStepDisplayFragment();
                    fragment = m_stepByStepDisplay;
                    tag = STEP_BY_STEP_TAB_TAG;
                    break;

                case 2:
                    if (m_photoGallery == null) {
                        m_photoGallery = new PhotoGalleryFragment();

                        Bundle args = new Bundle();
                        args.putString("com.cheftap.recipe_id", m_recipeId);
                        m_photoGallery.setArguments(args);
                    }

                    fragment = m_photoGallery;
                    tag = PHOTOS_TAG;
                    break;
            }

            // The tab is left alone only when the fragment under this tag is the same instance and
            // is visible; for example, reselecting position 1 while the step-by-step view shows
            // does nothing.
            FragmentManager fm = getSupportFragmentManager();
            Fragment curFrag = fm.findFragmentByTag(tag);
            boolean bOnCurTab = false;
            if (curFrag != null)
            {
                if (fragment == null) {
                    bOnCurTab = curFrag.isVisible();
                }
                else {
                    if (curFrag == fragment) {
                        bOnCurTab = curFrag.isVisible();

                        /**
                         * If we're already on this tab, do nothing ...
                         */
                    }
                }
            }

            // An existing fragment is reused for its tab, which is replaced whenever its
            // tagged fragment is not visible.
            if (fragment != null && !bOnCurTab) {

                try {
                    FragmentTransaction ft = fm.beginTransaction();
                    // The previously shown fragment is detached before the replace, and the new
                    // one is attached explicitly so a fragment that was detached earlier is shown
                    // again.
                    if (m_curFragment != null) ft.detach(m_curFragment);
                    ft.replace(R.id.content, fragment, tag);
                    ft.attach(fragment);
                    ft.commit();

                    // Recorded only after the commit call returns; if the transaction throws,
                    // m_curFragment keeps the old fragment.
                    setCurrentFragment(fragment);
                }
                catch (Throwable e) {
                    Log.w(LOG_TAG, e);
                }
            }
            return true;
        }
    };

    /**
     * Saved state takes precedence over the intent. When restoring, the three fragments are found
     * again by tag, so the tab code reuses them instead of building new ones; any that were never
     * added come back null and are created lazily.
     */
    private void init(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            m_recipeId = savedInstanceState.getString("com.cheftap.recipe_id");
            m_importError = (savedInstanceState.getInt("com.cheftap.import_error") == 1);
            // The tab index is read only from saved state; on the intent path m_curTab keeps its
            // current value, which is 0 on a fresh start.
            m_curTab = savedInstanceState.getInt("com.cheftap.current_tab");

            FragmentManager fm = getSupportFragmentManager();

            m_recipeDisplay = (RecipeDisplayFragment)fm.findFragmentByTag(RECIPE_TAB_TAG);
            m_stepByStepDisplay = (StepByStepDisplayFragment)fm.findFragmentByTag(STEP_BY_STEP_TAB_TAG);
            m_photoGallery = (PhotoGalleryFragment)fm.findFragmentByTag(PHOTOS_TAG);
        }
        else {
            m_recipeId = getIntent().getStringExtra("com.cheftap.recipe_id");
            m_importError = (getIntent().getIntExtra("com.cheftap.import_error", 0) == 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.tormedor.cheftap.beta.R.layout.recipe_display_frame);

        getSupportActionBar().setDisplayHomeAsUpEnabled (true);

        init(savedInstanceState);

        // List navigation replaces the title with the tab spinner, whose entries come from the
        // recipe_display_spinner array in spinner-position order.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        actionBar.setDisplayShowTitleEnabled(false);

        ArrayAdapter<CharSequence> navSpinnerAdapter = ArrayAdapter.createFromResource(this,
                com.tormedor.cheftap.beta.R.array.recipe_display_spinner,
                com.tormedor.cheftap.beta.R.layout.actionbar_spinner_view);

        // Selecting the saved tab right after the callbacks are set keeps the spinner in line with
        // m_curTab, for example position 2 after a rotation on the photos tab.
        actionBar.setListNavigationCallbacks(navSpinnerAdapter, m_onNavigationListener);
        // The saved tab is selected at once, so the list's first selection does not put the
        // recipe tab over a restored tab.
        actionBar.setSelectedNavigationItem(m_curTab);

        // The screen_on preference defaults to true, so the screen stays on unless the user turned
        // it off.
        boolean keepScreenOn = Preferences.getDefaultSharedPreferences(this, true).getBoolean("screen_on", true);
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Shows the tab for m_curTab directly as well. If the listener has already put that
        // fragment up and it is visible, the check below skips a second replace.
        String tag = "";
        Fragment fragment = null;

        switch (m_curTab) {
            case 0:
                if (m_recipeDisplay == null)
                    m_recipeDisplay = new RecipeDisplayFragment();

                fragment = m_recipeDisplay;
                tag = RECIPE_TAB_TAG;
                break;

            case 1:
                if (m_stepByStepDisplay == null)
                    m_stepByStepDisplay = new StepByStepDisplayFragment();

                fragment = m_stepByStepDisplay;
                tag = STEP_BY_STEP_TAB_TAG;
                break;

            case 2:
                if (m_photoGallery == null)
                    m_photoGallery = new PhotoGalleryFragment();

                fragment = m_photoGallery;
                tag = PHOTOS_TAG;
                break;
        }

        FragmentManager fm = getSupportFragmentManager();
        Fragment curFrag = fm.findFragmentByTag(tag);
        // Replaces the content unless the tagged fragment exists and is visible, as with a
        // fragment the FragmentManager restored itself.
        boolean bOnCurTab = false;
        if (curFrag != null) {
            bOnCurTab = curFrag.isVisible();
        }

        if (fragment != null && !bOnCurTab) {
            try {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content, fragment, tag);
                ft.commit();

                setCurrentFragment(fragment);
            }
            catch (Throwable e) {
                Log.w(LOG_TAG, e);
            }
        }

        // Passes -1 to the bottom-navigation listener along with the view.
        BottomNavigationView navigation = findViewById(com.tormedor.cheftap.beta.R.id.bottom_navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavSelectionListener(this,
                navigation, -1));

        // Verify photos for recipe
        PhotoVerifier verifier = new PhotoVerifier();
        // Runs off the main thread with the id taken from init; see PhotoVerifier.
        verifier.execute(m_recipeId);
    }

    /**
     * Handles a new recipe arriving while this activity is still alive. All three tab fragments
     * are removed in one transaction and their references are cleared, so the listener builds
     * fresh ones for the new recipe.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reset the intent
        setIntent(intent);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();

        // Release tab fragments
        if(m_recipeDisplay != null) {
            trans.remove(m_recipeDisplay);
        }
        if(m_stepByStepDisplay != null) {
            trans.remove(m_stepByStepDisplay);
        }
        if(m_photoGallery != null) {
            trans.remove(m_photoGallery);
        }

        trans.commit();
        setCurrentFragment(null);

        m_recipeDisplay      = null;
        m_stepByStepDisplay  = null;
        m_photoGallery       = null;

        // Reset data
        init(null) ;

        // Reload the selected tab
        ActionBar actionBar = getSupportActionBar();
        // Called directly because the spinner position does not change, so the action bar would
        // not report a new selection for the tab to be shown again.
        m_onNavigationListener.onNavigationItemSelected(actionBar.getSelectedNavigationIndex(), 0);
    }

    @Override
    protected void onPause() {
        ActionBar actionBar = getSupportActionBar();
        // Saves the spinner position so that onResume can select the same tab again.
        m_curTab = actionBar.getSelectedNavigationIndex();

        // The static flag is true only between onResume and onPause of this activity.
        RecipeUpgradeService.m_sPauseRecipeUpgrade = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Clear the recipe being displayed ...
        if (isFinishing()) {
            // Only a finishing activity clears "current_recipe"; recreation for a configuration
            // change keeps it set.
            SharedPreferences prefs = ChefTapPrefs.create(this, true);
            SharedPreferences.Editor ed = prefs.edit();

            ed.putString("current_recipe", "");
            ed.apply();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {
        RecipeUpgradeService.m_sPauseRecipeUpgrade = true;

        try {
            getSupportActionBar().setSelectedNavigationItem(m_curTab);
        }
        catch (Throwable e) {
            Log.w(LOG_TAG, e);
        }

        // Note the recipe being displayed ...
        SharedPreferences prefs = ChefTapPrefs.create(this, true);
        SharedPreferences.Editor ed = prefs.edit();

        // Marks this recipe as the one on screen each time the activity resumes, including after a
        // new intent.
        ed.putString("current_recipe", m_recipeId);
        ed.apply();

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        // The keys match those init reads, with the import flag stored as 1 or 0 because init
        // compares the int with 1.
        outState.putString("com.cheftap.recipe_id", m_recipeId);
        outState.putInt("com.cheftap.import_error", (m_importError) ? 1 : 0);
        outState.putInt("com.cheftap.current_tab", getSupportActionBar().getSelectedNavigationIndex());

        FragmentManager fm = getSupportFragmentManager();

        // Each fragment is saved only if the manager currently holds one under its tag, and each
        // putFragment is wrapped so one failure doesn't stop the others.
        Fragment curFrag = fm.findFragmentByTag(RECIPE_TAB_TAG);
        if (curFrag != null) {
            try {
                fm.putFragment(outState, RECIPE_TAB_TAG, m_recipeDisplay);
            }
            catch (Throwable e) {
                Log.w(LOG_TAG, e);
            }
        }

        curFrag = fm.findFragmentByTag(STEP_BY_STEP_TAB_TAG);
        if (curFrag != null) {
            try {
                fm.putFragment(outState, STEP_BY_STEP_TAB_TAG, m_stepByStepDisplay);
            }
            catch (Throwable e) {
                Log.w(LOG_TAG, e);
            }
        }

        curFrag = fm.findFragmentByTag(PHOTOS_TAG);
        if (curFrag != null) {
            try {
                fm.putFragment(outState, PHOTOS_TAG, m_photoGallery);
            }
            catch (Throwable e) {
                Log.w(LOG_TAG, e);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs init again from the bundle and selects the saved tab so the spinner matches the
        // restored fragment.
        init(savedInstanceState);
        getSupportActionBar().setSelectedNavigationItem(m_curTab);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu (menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button finishes the activity, and the item is still passed to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The current fragment gets the press first. If it doesn't take it, the gallery returns to the
     * recipe tab (position 0) and any other tab lets the activity go back as normal.
     */
    @Override
    public void onBackPressed() {
        if (m_curFragment != null) {
            boolean bConsumed = false;
            if (m_curFragment instanceof RecipeActivityListener) {
                RecipeActivityListener listener = (RecipeActivityListener)m_curFragment;
                bConsumed = listener.onBackPressed();
            }

            // If not consumed the back press, exit the activity
            // EXCEPT ... if this fragment is the photo gallery
            // Move back to the recipe fragment
            if (!bConsumed) {
                if (m_curFragment instanceof PhotoGalleryFragment) {
                    getSupportActionBar().setSelectedNavigationItem(0);
                    bConsumed = true;
                }
            }

            if (bConsumed) {
                return;
            }
        }

        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Permission results reach the gallery only while it is the current fragment; other tabs
        // never see them.
        if (m_curFragment instanceof PhotoGalleryFragment) {
            PhotoGalleryFragment photosFrag = (PhotoGalleryFragment)m_curFragment;
            photosFrag.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public String getRecipeId() {
        return m_recipeId;
    }

    public void reloadStepByStep() {
        m_bReloadStepByStep = true;
    }

    /**
     * Read and clear: after one reloadStepByStep call, the first call returns true and the next
     * returns false.
     */
    public boolean stepByStepReload() {
        boolean reload = m_bReloadStepByStep;
        m_bReloadStepByStep = false;

        return reload;
    }

    public void reloadRecipeTab() {
        m_bReloadRecipeTab = true;
    }

    public boolean recipeTabReload() {
        boolean reload = m_bReloadRecipeTab;
        m_bReloadRecipeTab = false;

        return reload;
    }

    public void setCurrentFragment(Fragment curFrag) {
        m_curFragment = curFrag;
    }

    /**
     * Scale choices go only to a current fragment that implements the dialog's listener; otherwise
     * they are dropped.
     */
    @Override
    public void onScaleSelected (float fScale) {
        if (m_curFragment instanceof ScaleRecipeDialogFragment.OnFragmentInteractionListener) {
            ScaleRecipeDialogFragment.OnFragmentInteractionListener listener =
                    (ScaleRecipeDialogFragment.OnFragmentInteractionListener) m_curFragment;

            listener.onScaleSelected(fScale);
        }
    }

    @Override
    public void onScheduledItemClicked(Meal meal) {
        // Open the planner for this meal
        PlannerActivity.launchPlanner(this, meal);
    }

    /**
     * Forwarded only when the current fragment implements RecipeActivityListener.
     */
    @Override
    public void onMealScheduled(Meal meal) {
        if (m_curFragment instanceof RecipeActivityListener) {
            RecipeActivityListener listener = (RecipeActivityListener)m_curFragment;
            listener.onMealScheduled(meal);
        }
    }

    // Slots have been refreshed for this day
    @Override
    public void onRefreshMealSlots() {
        /* Empty */
    }

    /**
     * Runs a photo check against the server for the recipe. Nothing is sent when no current user
     * is stored, and any Throwable along the way is swallowed, so failures are silent and the
     * activity is not affected.
     */
    private class PhotoVerifier extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String... params) {
            try {
                String recipeId = params[0];

                ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(RecipeActivity.this);
                // Loads the recipe without its items, only enough to pass it to
                // verifyRecipePhotos.
                Recipe recipe = adapter.getRecipeNoItems(recipeId, false);

                UserInfo user = adapter.getCurrentUser();

                if (user != null) {
                    // retrieveAccount is called before the username and password fields are read
                    // for the Server instance.
                    user.retrieveAccount(RecipeActivity.this);
                    String username = user.username;
                    String pswd = user.password;

                    Server server = new Server(RecipeActivity.this, username, pswd);
                    server.verifyRecipePhotos(recipe, 0);
                }
            }
            catch (Throwable e) {
                // Do nothing
            }
            return null;
        }
    }
}
