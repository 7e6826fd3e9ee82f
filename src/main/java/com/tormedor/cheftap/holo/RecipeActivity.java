/*
 * Shows one recipe in three views picked from a drop-down list in the action bar: position 0 is
 * the recipe, 1 is the step-by-step view and 2 is a photo gallery that is given the recipe id.
 * Each view's fragment is built on first use, kept in a field, and found again by its tag after a
 * restore. m_curFragment records the fragment on screen, so that back presses, scale choices and
 * tag checks can be passed to it. The recipe id and import-error flag come from the launching
 * intent or from saved state through init, and the selected tab is saved, restored and selected
 * again across pause, resume and recreation. While resumed, the activity writes its recipe id to
 * preferences, sets the recipe-upgrade pause flag and listens for a network-interference
 * broadcast.
 */
package com.tormedor.cheftap.holo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.holo.dialogs.ScaleRecipeDialogFragment;
import com.tormedor.cheftap.holo.dialogs.TagDialog;
import com.tormedor.cheftap.http.AdBlockDetector;
import com.tormedor.cheftap.importer.services.RecipeUpgradeService;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.settings.ChefTapPrefs;

public class RecipeActivity extends AppCompatActivity implements
                                                            TagDialog.TagDialogListener,
                                                            ScaleRecipeDialogFragment.OnFragmentInteractionListener {
	private static final String LOG_TAG = "RecipeActivity";

    /**
     * These tags name the fragments in the FragmentManager and are also the putFragment keys in
     * saved state, so renaming one loses the lookup of fragments restored under the old name.
     */
    private static final String STEP_BY_STEP_TAB_TAG= "step_by_step_tab_tag";
    private static final String RECIPE_TAB_TAG = "recipe_tab_tag";
	private static final String PHOTOS_TAG = "photos_tag";

	/**
	 * Filled by init from the intent extra or saved state; getStringExtra gives null when the
	 * extra is absent. Written to the current_recipe preference on each resume.
	 */
	private String m_recipeId = "";
	/**
	 * Stored in the bundle as the int 1 or 0; any other saved value reads back as false.
	 */
	private boolean m_importError = false;
    /**
     * Spinner position 0, 1 or 2; captured in onPause, saved by onSaveInstanceState and reapplied
     * in onCreate, onResume and onRestoreInstanceState.
     */
    private int m_curTab = 0;

	private RecipeDisplayFragment m_recipeDisplay = null;
	private StepByStepDisplayFragment m_stepByStepDisplay = null;
	private PhotoGalleryFragment m_photoGallery = null;

	/**
	 * One-shot flags: reloadStepByStep and reloadRecipeTab set them, and the matching getters
	 * return and clear them, so each request is seen once.
	 */
	private boolean m_bReloadStepByStep = false;
	private boolean m_bReloadRecipeTab = false;

    /**
     * The fragment shown last, set only after a swap is committed; onNewIntent resets it to null.
     */
    private Fragment m_curFragment;

    /**
     * Reuses a tab's existing fragment, so a tab that is already shown is not replaced.
     */
    private ActionBar.OnNavigationListener m_onNavigationListener = new ActionBar.OnNavigationListener() {
        @Override
        public boolean onNavigationItemSelected(int itemPosition, long itemId) {
            Fragment newFragment = null;
            String tag = "";
            switch( itemPosition ) {
                case 0: {
                    if( m_recipeDisplay == null ) m_recipeDisplay = new RecipeDisplayFragment();
                    newFragment = m_recipeDisplay;
                    tag = RECIPE_TAB_TAG;
                    break;
                }
                case 1: {
                    if( m_stepByStepDisplay == null ) m_stepByStepDisplay = new StepByStepDisplayFragment();
                    newFragment = m_stepByStepDisplay;
                    tag = STEP_BY_STEP_TAB_TAG;
                    break;
                }
                case 2: {
                    // The recipe id reaches the gallery only through these arguments at creation,
                    // so a new id needs a new fragment, which onNewIntent forces by clearing the
                    // field.
                    if( m_photoGallery == null ) {
                        m_photoGallery = new PhotoGalleryFragment();
                        Bundle args = new Bundle();
                        args.putString("com.cheftap.recipe_id", m_recipeId);
                        m_photoGallery.setArguments(args);
                    }
                    newFragment = m_photoGallery;
                    tag = PHOTOS_TAG;
                    break;
                }
                default: {
                    break;
                }
            }

            FragmentManager fm = getSupportFragmentManager();
            boolean isVisible = false;
            // A tab whose fragment is already shown keeps it, and the swap below is skipped.
            Fragment frag = fm.findFragmentByTag(tag);
            // The found fragment counts as visible only when it is this same cached instance; a
            // different instance under the tag leaves isVisible false, and the cached one replaces
            // it.
            if( frag != null ) {
                if( newFragment != null ) {
                    if( frag == newFragment ) {
                        isVisible = frag.isVisible();
                    }
                }
                else {
                    isVisible = frag.isVisible();
                }
            }

            // A position outside 0 to 2 leaves newFragment null, so nothing changes, but the
            // selection is still accepted by returning true.
            if( (newFragment != null) && !isVisible ) {
                try {
                    FragmentTransaction ft = fm.beginTransaction();
                    // The previous tab is detached and the new one replaces the container's
                    // content under its tag; because fragments live in fields, going back to a tab
                    // reuses the same instance.
                    if( m_curFragment != null ) {
                        ft.detach(m_curFragment);
                    }
                    ft.replace(R.id.content, newFragment, tag);
                    ft.attach(newFragment);
                    ft.commit();
                    // Runs only when the transaction did not throw, so after a failure
                    // m_curFragment still names the old fragment.
                    setCurrentFragment(newFragment);
                } catch( Throwable tr ) {
                    // For example, a commit after the state is saved throws IllegalStateException;
                    // it is logged and the current tab stays.
                    Log.w( LOG_TAG, tr );
                }
            }


            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

        // This layout provides the R.id.content container that every fragment transaction below
        // targets.
        setContentView(R.layout.recipe_display_frame);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Must run before the list callbacks are set, so m_curTab and the fragments restored by
        // tag are known when the saved tab is selected.
        init(savedInstanceState);

        actionBar = getSupportActionBar();

        actionBar.setNavigationMode( ActionBar.NAVIGATION_MODE_LIST );
        actionBar.setDisplayShowTitleEnabled( false );
        // The order of the entries in this array must match the positions 0, 1 and 2 handled by
        // the navigation listener.
        SpinnerAdapter mSpinnerAdapter = ArrayAdapter.createFromResource( this, R.array.recipe_display_spinner,
                R.layout.actionbar_spinner_view );
        actionBar.setListNavigationCallbacks(mSpinnerAdapter, m_onNavigationListener);
        // The saved tab is selected at once, so the list's first selection does not put the
        // recipe tab over a restored tab.
        actionBar.setSelectedNavigationItem( m_curTab );

        // Setting this flag ensures that the device does not go to sleep on this activity.
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(this, true);
        // A missing screen_on preference counts as true.
        boolean bScreenOn = prefs.getBoolean("screen_on", true);
        if( bScreenOn ) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The fragment for the saved tab is also shown directly, unless one with that tag is
        // already visible, as when a restored fragment is back in the container after recreation.
        Fragment fragment = null;
        String tag = "";
        switch( m_curTab ) {
            case 0: {
                if( m_recipeDisplay == null ) m_recipeDisplay = new RecipeDisplayFragment();
                fragment = m_recipeDisplay;
                tag = RECIPE_TAB_TAG;
                break;
            }
            case 2: {
                if( m_photoGallery == null ) m_photoGallery = new PhotoGalleryFragment();
                fragment = m_photoGallery;
                tag = PHOTOS_TAG;
                break;
            }
            case 1: {
                if( m_stepByStepDisplay == null ) m_stepByStepDisplay = new StepByStepDisplayFragment();
                fragment = m_stepByStepDisplay;
                tag = STEP_BY_STEP_TAB_TAG;
                break;
            }
            default:
                break;
        }

        FragmentManager fm = getSupportFragmentManager();
        boolean isVisible = false;
        Fragment frag = fm.findFragmentByTag( tag );
        if( frag != null ) {
            isVisible = frag.isVisible();
        }


        if( (fragment != null) && !isVisible ) {
            try {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.content, fragment, tag);
                ft.commit();
                setCurrentFragment(fragment);
            } catch( Throwable tr ) {
                Log.w( LOG_TAG, tr );
            }
        }


    }

	/**
	 * With saved state, reads the keys written by onSaveInstanceState and rebinds the fields to
	 * the fragments the manager restored; a tab never opened gives null. Without it, reads the
	 * current intent, where a missing import_error counts as 0, meaning false.
	 */
	private void init( Bundle savedInstanceState ) {
		if( savedInstanceState != null ) {
			m_recipeId = savedInstanceState.getString( "com.cheftap.recipe_id" );
			m_importError = (savedInstanceState.getInt( "com.cheftap.import_error" ) == 1);
            m_curTab = savedInstanceState.getInt( "com.cheftap.current_tab" );

            FragmentManager fm = getSupportFragmentManager();
            m_recipeDisplay = (RecipeDisplayFragment) fm.findFragmentByTag(RECIPE_TAB_TAG);
            m_stepByStepDisplay = (StepByStepDisplayFragment) fm.findFragmentByTag( STEP_BY_STEP_TAB_TAG );
            m_photoGallery = (PhotoGalleryFragment) fm.findFragmentByTag( PHOTOS_TAG );
		}
		else {
			m_recipeId = getIntent().getStringExtra( "com.cheftap.recipe_id" );
			m_importError = (getIntent().getIntExtra( "com.cheftap.import_error", 0 ) == 1);
		}
	}


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent( intent );
        // Replacing the stored intent is what lets init(null) below read the new recipe id instead
        // of the one that first started the activity.
        setIntent(intent);

        // All cached fragments are removed and the fields cleared, so no tab keeps showing the old
        // recipe. The listener call at the end rebuilds only the currently selected tab.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if( m_recipeDisplay != null ) ft.remove(m_recipeDisplay);
        if( m_stepByStepDisplay != null ) ft.remove(m_stepByStepDisplay);
        if( m_photoGallery != null ) ft.remove(m_photoGallery);
        ft.commit();
        setCurrentFragment( null );
        m_recipeDisplay = null;
        m_stepByStepDisplay = null;
        m_photoGallery = null;


        init( null );

        ActionBar actionBar = getSupportActionBar();
        m_onNavigationListener.onNavigationItemSelected( actionBar.getSelectedNavigationIndex(), 0 );
    };

    public String getRecipeId() {
        return m_recipeId;
    }

	@Override
	protected void onPause() {
		try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that is logged rather than stopping the pause.
            unregisterReceiver(m_adBlockReceiver);
		}
		catch( Throwable tr ) {
			Log.e( LOG_TAG, "Unable to unregister receivers", tr );
		}

        m_curTab = getSupportActionBar().getSelectedNavigationIndex();

        // The flag is true only between onResume and onPause of this activity.
        RecipeUpgradeService.m_sPauseRecipeUpgrade = false;

		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Only a real finish clears current_recipe; a recreation such as a rotation keeps it, and
		// onResume writes it again.
		if( isFinishing() ) {

            // Clear it out.
            ChefTapPrefs prefs = ChefTapPrefs.create(this, true);
            prefs.edit().putString( "current_recipe", "" ).apply();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
        RecipeUpgradeService.m_sPauseRecipeUpgrade = true;

        // Registered here and unregistered in onPause, so it listens only while resumed.
        registerReceiver( m_adBlockReceiver, new IntentFilter("com.tormedor.cheftap.networkInterference") );

        try {
            getSupportActionBar().setSelectedNavigationItem( m_curTab );
        }
        catch( Throwable tr ) {
            Log.w( LOG_TAG, tr );
        }

        // Set the current recipe id.
        ChefTapPrefs prefs = ChefTapPrefs.create( this, true );
        prefs.edit().putString( "current_recipe", m_recipeId ).apply();

		super.onResume();
	}


	@Override
	protected void onSaveInstanceState( Bundle outState ) {
		outState.putString( "com.cheftap.recipe_id", m_recipeId );
		outState.putInt( "com.cheftap.import_error", m_importError ? 1 : 0 );
        // Read from the action bar, not from m_curTab, so it reflects a selection made since the
        // last pause.
        outState.putInt( "com.cheftap.current_tab", getSupportActionBar().getSelectedNavigationIndex() );

        FragmentManager fm = getSupportFragmentManager();
        // Each tab is saved only when a fragment with its tag is in the manager, under the tag as
        // key; a failed put is logged so the rest of the state is still saved.
        Fragment frag = fm.findFragmentByTag(RECIPE_TAB_TAG);
        if( frag != null ) {
			try {
				fm.putFragment( outState, RECIPE_TAB_TAG, m_recipeDisplay );
			}
			catch( Throwable tr ) {
				Log.w( LOG_TAG, tr );
			}
        }
        frag = fm.findFragmentByTag(STEP_BY_STEP_TAB_TAG);
        if( frag != null ) {
			try {
				fm.putFragment( outState, STEP_BY_STEP_TAB_TAG, m_stepByStepDisplay );
			}
			catch( Throwable tr ) {
				Log.w( LOG_TAG, tr );
			}
        }
        frag = fm.findFragmentByTag(PHOTOS_TAG);
        if( frag != null ) {
	        try {
		        fm.putFragment( outState, PHOTOS_TAG, m_photoGallery );
	        }
			catch( Throwable tr ) {
				Log.w( LOG_TAG, tr );
			}
        }

		super.onSaveInstanceState( outState );
	}
	
	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
		// Runs after onCreate and reapplies the same saved values, then selects the saved tab
		// again.
		init( savedInstanceState );
        getSupportActionBar().setSelectedNavigationItem( m_curTab );
	}

    public interface TabActiveListener {
		public void setActive( boolean bActive );
	}

    /**
     * Returning true means the fragment handled the back press and the activity does nothing more.
     */
    public interface BackPressedListener {
        public boolean onBackPressed();
    }

    @Override
	public boolean onCreateOptionsMenu( Menu menu ) {
        return super.onCreateOptionsMenu( menu );
	}

    /**
     * The broadcast carries a boolean extra named interference; the message is shown only when it
     * is true, and a missing extra counts as false.
     */
    BroadcastReceiver m_adBlockReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent != null ) {
                boolean adBlocker = intent.getBooleanExtra("interference",false);
                if( adBlocker ) {
                    AdBlockDetector.showMessage( RecipeActivity.this );
                }
            }
        }
    };


    /**
     * Up finishes the activity rather than going to a parent screen; the item is still passed to
     * super.
     */
    @Override
	public boolean onOptionsItemSelected( MenuItem item ) {
		switch( item.getItemId() ) {
			case android.R.id.home: {
                finish();
				break;
			}
		}
		return super.onOptionsItemSelected( item );
	}


    @Override
    public void onBackPressed() {
        // The current fragment gets the back press first. If it does not take it, the gallery
        // returns to the recipe tab at position 0 instead of leaving, and any other tab closes
        // normally.
        if( m_curFragment != null ) {
            if( m_curFragment instanceof BackPressedListener  ) {
                if( ((BackPressedListener)m_curFragment).onBackPressed() ) return;
            }
            if( m_curFragment instanceof PhotoGalleryFragment ) {
                getSupportActionBar().setSelectedNavigationItem(0);
                return;
            }
        }
        super.onBackPressed();
    }


	public void reloadStepByStep() {
		m_bReloadStepByStep = true;
	}

	public boolean stepByStepReload() {
		boolean bRet = m_bReloadStepByStep;
		m_bReloadStepByStep = false;
		return( bRet );
	}
	
	public void reloadRecipeTab() {
		m_bReloadRecipeTab = true;
	}
	
	public boolean recipeTabReload() {
		boolean bRet = m_bReloadRecipeTab;
		m_bReloadRecipeTab = false;
		return( bRet );
	}

	/**
	 * @param currentFragment the currentFragment to set
	 */
	public void setCurrentFragment( Fragment currentFragment ) {
		this.m_curFragment = currentFragment;
	}

    @Override
    public void onScaleSelected(float scaleFactor) {
        // A scale choice is dropped when the current fragment does not implement the listener.
        if( m_curFragment instanceof ScaleRecipeDialogFragment.OnFragmentInteractionListener ) {
            ((ScaleRecipeDialogFragment.OnFragmentInteractionListener)m_curFragment).onScaleSelected(scaleFactor);
        }
    }

    @Override
    public void onTagChecked(String recipeId, Tag tag, boolean isChecked) {
        // Demux to RecipeDisplay.
        if( m_curFragment instanceof RecipeDisplayFragment ) {
            ((RecipeDisplayFragment)m_curFragment).onTagChecked(recipeId,tag,isChecked);
        }
    }
}
