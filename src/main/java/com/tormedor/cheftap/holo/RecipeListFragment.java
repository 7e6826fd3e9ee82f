/*
 * Shows the user's recipes in a grid backed by one static RecipeAdapter, which every instance and
 * the static helpers at the end share. Other code queues changes through updateRecipe and
 * removeRecipe into two synchronized collections. A single-thread executor drains them every two
 * seconds on the UI thread, applying them to the adapter, resorting and refreshing counts and the
 * options menu. setUpUI is the central refresh, called after any change to tags, search,
 * now-cooking, view mode or delete selection: it rebuilds the delete header, filter chips,
 * slide-out and empty-state views, and can start a background ListLoader. onResume pauses the
 * recipe upgrade service and re-sorts the list, and onPause lets the service resume and stores the
 * selection and filter.
 */
package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.tormedor.cheftap.adapters.RecipeAdapter;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.feeds.FeedViewActivity;
import com.tormedor.cheftap.holo.dialogs.TagDialog;
import com.tormedor.cheftap.importer.services.RecipeUpgradeService;
import com.tormedor.cheftap.logging.ConfigureLog4J;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.settings.ChefTapPrefs;
import com.tormedor.cheftap.sync.SyncService;
import com.tormedor.cheftap.widgets.FlowLayout;
import com.tormedor.cheftap.widgets.FlowLayout.LayoutParams;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The recipe list.
 */
public class RecipeListFragment extends Fragment {

    private static final String LOG_TAG = "RecipeListFragment";

    /**
     * Static, so the value is shared and readable without an instance; this class only ever sets
     * it to true, when the add button opens the add-recipe selector.
     */
    public static boolean m_sIsImporting = true;

    private View m_rootView = null;
    private GridView m_gridView = null;
    /**
     * Static so the loaded list outlives this fragment and is reachable from checkRecipesLoaded,
     * recipesLoaded, getAdapter and setAdapter; null means the recipes are not loaded, and
     * onActivityCreated then sends the user to the splash screen.
     */
    private static RecipeAdapter m_adapter = null;
    private Button m_addButton = null;

    /**
     * Recipe ids ticked in delete mode, kept across pause and restore so setUpUI can hand them
     * back to the adapter; null outside delete mode and after the delete dialog is answered.
     */
    private ArrayList<String> m_deleteItems = null;

    private View m_recipeFilter;
    /**
     * Only ever hidden, by setUpUI.
     */
    private View m_updateShade;
    private FlowLayout m_tagButtons;
    /**
     * Slides the filter bar in; its start listener makes the bar visible so the animation is
     * drawn.
     */
    private Animation m_updateShadeAnimation;
    /**
     * Slides the filter bar up; its end listener sets the bar to GONE so it stops taking space.
     */
    private Animation m_updateShadeAnimationUp;
    
    /**
     * True only while setupTagButtons found an active tag, search or now-cooking list; while false
     * the scroll listener leaves the filter bar alone.
     */
    private boolean m_showRecipeFilter = false;
	/**
	 * Runs the periodic drain of pending updates and removals; onDestroy shuts it down and puts a
	 * fresh one in its place.
	 */
	private ScheduledThreadPoolExecutor m_updateThread = new ScheduledThreadPoolExecutor(1);
	/**
	 * While true, setUpUI returns at once, so refreshes asked for while paused take effect only
	 * when onResume calls setUpUI.
	 */
	private boolean m_paused = false;
	/**
	 * Read by scheduleActivityResult to stop rescheduling a deferred result once the fragment is
	 * gone.
	 */
	private boolean m_destroyed = false;
	/**
	 * Filter key applied in onResume via RecipeListItem.getFilter; init overwrites it from saved
	 * state or the launching intent, and onPause from the adapter.
	 */
	private String m_curFilterType = "com.cheftap.filter_new";

	/**
	 * Set while a ListLoader is building a list, so a second loader started meanwhile returns no
	 * result.
	 */
	private boolean m_loadingLists = false;
	/**
	 * Used only as the monitor guarding m_loadingLists.
	 */
	private Object[] m_loadingListsSync = new Object[0];

	/**
	 * Pending updates keyed by recipe id, so several updates to one recipe between drains collapse
	 * to the latest; guarded by synchronizing on the map itself.
	 */
	private final HashMap<String, RecipeListItem> m_itemsToUpdate = new HashMap<String, RecipeListItem>();
	/**
	 * Pending removals, applied in insertion order; guarded by synchronizing on the list itself.
	 */
	private final ArrayList<String> m_itemsToRemove = new ArrayList<String>();

    /**
     * Wires every view listener, restores saved state, registers two broadcast receivers and
     * starts the periodic drain; it relies on onCreateView having already set m_rootView and
     * m_gridView.
     */
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are never
        // called.
        setHasOptionsMenu(true);
        setMenuVisibility(true);

        Button btnDeleteSelected = (Button) m_rootView.findViewById(R.id.button_delete);
        btnDeleteSelected.setOnClickListener(new OnClickListener() {
            public void onClick(View v)
            {
                // The selection is read when the button is tapped and captured by the OK handler,
                // which deletes exactly these ids.
                final ArrayList<String> deleteItems = m_adapter.getItemsToDelete();

                // Confirm with the user.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.cheftap_header_delete_title));
                // The selection size fills the confirmation text, so three ticked recipes give a
                // message quoting 3.
                builder.setMessage(String.format(getString(R.string.cheftap_header_delete_confirm), deleteItems.size()));
                builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Delete the items
                        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
                        // Only the database is changed here; the grid is refreshed by setUpUI
                        // below.
                        db.deleteRecipes(deleteItems);

                        // Cleared so the old selection is not pushed back into the adapter by a
                        // later setUpUI in delete mode.
                        m_deleteItems = null;

                        // Reset the selection
                        m_adapter.setViewMode(RecipeAdapter.VIEW_MODE_NORMAL);
                        // With the view mode now normal, setUpUI hides the delete header and shows
                        // the filter bar again.
                        setUpUI();
                    }
                });

                builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        m_deleteItems = null;

                        // Reset the selection
                        m_adapter.setViewMode(RecipeAdapter.VIEW_MODE_NORMAL);
                        setUpUI();
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Register the grid for the context menu and open recipes on click.
        GridView gv = (GridView)m_rootView.findViewById(R.id.recipe_grid);
        // Long-pressing a cell then calls onCreateContextMenu and, on a choice,
        // onContextItemSelected.
        registerForContextMenu(gv);

        gv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Object tmp = m_adapter.getItem(position);
                // Only entries whose class is exactly RecipeListItem open a recipe; any other
                // object in the adapter is ignored on click.
                if(tmp.getClass() == RecipeListItem.class)
                {
                    RecipeListItem li = (RecipeListItem)tmp;
                    Intent intent = new Intent(getActivity(), RecipeActivity.class);
                    // Every screen in this class passes the recipe to open under this same extra
                    // key.
                    intent.putExtra("com.cheftap.recipe_id", li.getId());
                    startActivity(intent);

                    // Set the position to be 1 less-- if the user goes back,
                    // it should be 1 less
                    m_adapter.lastPosition = position - 1;
                }
            }
        });

        m_recipeFilter = m_rootView.findViewById(R.id.recipe_list_filter);

        m_updateShadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.update_shade);
        // Making the bar visible at animation start is what lets the slide-in be seen at all,
        // since the bar may be GONE beforehand.
        m_updateShadeAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				m_recipeFilter.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) { }
		});

        m_updateShadeAnimationUp = AnimationUtils.loadAnimation(getActivity(), R.anim.update_shade_up);
        m_updateShadeAnimationUp.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) { }
			@Override
			public void onAnimationRepeat(Animation animation) { }
			@Override
			public void onAnimationEnd(Animation animation) {
                // Hiding only after the slide-up ends keeps the bar drawn while it animates out.
                m_recipeFilter.setVisibility(View.GONE);
			}
		});

        // Create the add button so that it disappears as the user scrolls down
        // and appears when the user scrolls up
        m_addButton = (Button) m_rootView.findViewById(R.id.button_add_recipe);
        m_addButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Open the add recipe selector
				m_sIsImporting = true;
				// Opens the screen for choosing how to add a recipe.
				Intent intent = new Intent(getActivity(), AddRecipeSelector.class);
                startActivity(intent);
			}
		});

        // Show the button after 1.5 seconds
        m_addButton.postDelayed(new Runnable() {
			public void run() {
		        m_addButton.setVisibility(View.VISIBLE);
			}
		}, 1500);

        m_updateShade = m_rootView.findViewById(R.id.update_shade);

        // Hides the add button and filter bar when scrolling down and brings them back when
        // scrolling up, throttled by the time of the last move; direction is inferred from the
        // first visible index rising or falling.
        m_gridView.setOnScrollListener(new OnScrollListener() {
        	// Starts very large so the first scroll on any realistic list reads as upward and
        	// shows things rather than hiding them.
        	private int prevVisibleItem = 1000000;
        	// Time of the last show, hide or edge hit; moves mid-list need more than 320 ms since
        	// it.
        	private long timestamp = 0;
        	// Resting top of the add button, read on the first callback where it is nonzero; 0
        	// means not yet read.
        	private float addButtonPos = 0;

        	@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
        		if(addButtonPos == 0)
        			addButtonPos = m_addButton.getTop();
        		
        		// Computed once before any branch resets timestamp, so the button and filter bar
        		// below decide on the same delta.
        		final long timeDelta = System.currentTimeMillis() - timestamp;
        		// At the top, with nothing visible, or when every item fits, the button always
        		// returns to its resting spot.
        		if(firstVisibleItem == 0 || visibleItemCount < 1 || visibleItemCount == totalItemCount) {
        	        timestamp = System.currentTimeMillis();
        			
        			// Show the add button, at the bottom
        			m_addButton.animate().y(addButtonPos);
        		} else if(firstVisibleItem + visibleItemCount >= totalItemCount) {
        	        // At the bottom the button stays where it is; only the timer restarts, so the
        	        // next mid-list move waits 320 ms.
        	        timestamp = System.currentTimeMillis();
        		} else if(timeDelta > 320) {
        			// Scrolling down moves the button 500 pixels below its rest, e.g. from y 1200
        			// to y 1700.
        			if(firstVisibleItem > prevVisibleItem) {
        		        timestamp = System.currentTimeMillis();

        		        // Move the add button below the screen.
        			    m_addButton.animate().y(addButtonPos + 500);
        			} else if(firstVisibleItem < prevVisibleItem) {
        		        timestamp = System.currentTimeMillis();

        			    // Set the add button's y position to the top position.
        			    m_addButton.animate().y(addButtonPos);
        			}
        		}
        		
        		// If we're not showing the filter, exit.
    			if(!m_showRecipeFilter)
    			{
	                // The index must be stored even on this early exit, or the next call would
	                // compare against a stale value.
	                prevVisibleItem = firstVisibleItem;
    				return;
    			}
                
        		// Only move the filter shade when not in delete mode.
        		if(m_adapter != null && m_adapter.getViewMode() != RecipeAdapter.VIEW_MODE_DELETE) {
	        		// Same three zones as the button: top, nothing visible or all visible always
	        		// shows the bar.
	        		if(firstVisibleItem == 0 || visibleItemCount < 1 || visibleItemCount == totalItemCount) {
	        			
	        			// Show the update shade, at the bottom
	        			m_recipeFilter.setVisibility(View.VISIBLE);
	        	        timestamp = System.currentTimeMillis();
	        	        
	        		} else if(firstVisibleItem + visibleItemCount >= totalItemCount) {
	        			
	        			// Show the update shade, always
	        			m_recipeFilter.setVisibility(View.VISIBLE);
	        	        timestamp = System.currentTimeMillis();
	        	        
	        		} else if(timeDelta > 320) {
	        			
	        			// Scrolling down hides the bar only if shown and the last move was over
	        			// 1000 ms ago; at a delta of 600 ms the button hides but the bar stays.
	        			if(firstVisibleItem > prevVisibleItem) {
	        				
	        				// Check the timestamp
	        				if(m_recipeFilter.getVisibility() == View.VISIBLE && timeDelta > 1000) {
		        				m_recipeFilter.startAnimation(m_updateShadeAnimationUp);
		        		        timestamp = System.currentTimeMillis();
		        			}
		        			
	        			} else if(firstVisibleItem < prevVisibleItem) {
	        				
	        				// Scrolling up brings the bar back only if it is fully gone, so it
	        				// does not restart an animation already on screen.
	        				if(m_recipeFilter.getVisibility() == View.GONE) {
		        				m_recipeFilter.setVisibility(View.VISIBLE);
		        				m_recipeFilter.startAnimation(m_updateShadeAnimation);
		        		        timestamp = System.currentTimeMillis();
	        				}
	        			}
	        		}
        		}
                prevVisibleItem = firstVisibleItem;
        	}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) { }
		});

		// init must run before setUpDeleteHeader, since it restores the delete selection and
		// filter type that the header and later refreshes use.
		init(savedInstanceState);
        setUpDeleteHeader();

        // Listen for changes in the recipe list.
        getActivity().registerReceiver(m_recipeListChangedReceiver, new IntentFilter("com.tormedor.cheftap.recipeListChanged"));
        // Both receivers are registered on the activity and unregistered in onDetach.
        getActivity().registerReceiver(m_requestHighlighItemReceiver, new IntentFilter("com.tormedor.cheftap.requestHighlightItem"));

        // With a loaded list the grid gets it and its list or picture mode is applied; without one
        // the recipes have not loaded, so the splash screen is opened.
        if(m_adapter != null)
		{
			m_gridView.setAdapter(m_adapter);
			setMode(m_adapter.getMode());
        }
		else
		{
			Intent intent = new Intent(getActivity(), SplashActivity.class);
			startActivity(intent);
		}

        // First run after 5 seconds, then 2 seconds after each run ends; the executor thread only
        // posts work to the UI thread, so the adapter and views are touched on the main thread
        // alone.
        m_updateThread.scheduleWithFixedDelay(new Runnable() {
			private long timestamp = System.currentTimeMillis();
			@Override
			public void run() {
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try
						{
							boolean needsResort = false;
							boolean dataChanged = false;

							// Holding the map's lock while iterating and clearing means
							// updateRecipe on another thread cannot change it mid-loop or add an
							// entry that the clear would drop.
							synchronized (m_itemsToUpdate)
							{
								// Check whether any updates are pending
								if(m_itemsToUpdate.size() > 0)
									dataChanged = true;

								// Items can be updated now that they're ready.
								Iterator<Entry<String, RecipeListItem>> iter = m_itemsToUpdate.entrySet().iterator();
								while(iter.hasNext())
								{
									Entry<String, RecipeListItem> item = iter.next();
			
									Log.v(LOG_TAG, "Updating: " + item.getValue().getId());
			
									// A true result from the adapter marks that order may have
									// changed; the list is then resorted once after all updates,
									// not per item.
									if(m_adapter.updateRecipe(item.getValue()))
										needsResort = true;
								}
								
								m_itemsToUpdate.clear();
							}

							synchronized (m_itemsToRemove)
							{
								// Any removal counts both as a data change and as a reason to
								// resort.
								if(m_itemsToRemove.size() > 0)
								{
									needsResort = true;
									dataChanged = true;
								}

								for(String recipeId : m_itemsToRemove)
								{
									Log.v(LOG_TAG, "Removing: " + recipeId);
									m_adapter.removeRecipe(recipeId);
								}
								
								m_itemsToRemove.clear();
							}

							// The first visible position is saved before resorting and restored
							// afterwards, so the user keeps their place.
							if(needsResort)
							{
								m_adapter.lastPosition = m_gridView.getFirstVisiblePosition();
								m_adapter.resort();
								// Tells every receiver of the list-changed action, through the
								// adapter's context, that the order changed.
								m_adapter.getContext().sendBroadcast(new Intent("com.tormedor.cheftap.recipeListChanged"));
								// Posted so the selection is applied after the grid has laid out
								// the resorted data.
								m_gridView.post(new Runnable() {
									public void run() {
										m_gridView.setSelection(m_adapter.lastPosition);
									}
								});
							}

							// If nothing changed, exit now.
							if(!dataChanged)
								return;

							// Skipped when neither collection had entries, so an idle drain does
							// not redraw the grid.
							m_adapter.notifyDataSetChanged();

							// Both the filtered and the default empty views are hidden once
							// recipes exist.
							if(getRecipeCount() != 0)
							{
								m_rootView.findViewById(R.id.empty).setVisibility(View.GONE);
								m_rootView.findViewById(android.R.id.empty).setVisibility(View.GONE);
							}

							// The activity may be gone by the time the posted work runs.
							Activity parent = getActivity();
							if(parent != null)
							{
								if(parent instanceof MainActivity)
									((MainActivity)parent).updateRecipeCount(m_adapter.getCount());
								
								// Show the options menu, if necessary.
								parent.invalidateOptionsMenu();
							}
						}
						catch(Throwable tr)
						{
							// Catching here keeps a failing drain from escaping, so later drains
							// still run.
							Log.w(LOG_TAG, tr);
						}
					}
				});
			}
		}, 5, 2, TimeUnit.SECONDS);
    }

    /**
     * Does nothing until a list has been loaded.
     */
    public void sort(Comparator<RecipeListItem> sort)
    {
		if(m_adapter != null)
			m_adapter.sort(sort);
    }

    /**
     * Reports 0 when no list has been loaded.
     */
    public int getRecipeCount()
    {
        int count = 0;
		if(m_adapter != null)
			count = m_adapter.getCount();
        return count;
    }

	/**
	 * Drops both the tag filter and the search; m_adapter must already be set.
	 */
	public void clearTags() {
		// Clear tags
		if(m_adapter.getTags().size() > 0)
			m_adapter.clearTags();

		// Clear search
		if(m_adapter.getSearchQuery() != null)
			m_adapter.clearSearch();
    }

	///////////////////////////////////////////////////////////////////////////
	// Lifecycle methods
	///////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        // Reset on each creation so deferred activity results are retried again.
        m_destroyed = false;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates only when the search item is not already in the menu, so the same items are not
        // added twice.
        if (menu.findItem(R.id.recipe_list_search) == null) {
            // Inflate the menu; this adds items to the action bar if it is present.
            inflater.inflate(R.menu.recipe_list, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Rebuilds the now-cooking submenu from the database each time the menu is prepared, which
     * invalidateOptionsMenu triggers from the drain, reloadSlideout and clearNowCooking.
     */
    @Override
	public void onPrepareOptionsMenu(Menu menu) {

    	try
    	{
			// Get the "now cooking" option, and create the submenu.
			ArrayList<RecipeListItem> nowCookingList = ChefTapDBAdapter.getInstance(getActivity()).getRecipeListByNowCooking();
			MenuItem nowCooking = menu.findItem(R.id.recipe_list_now_cooking);
			if(nowCooking != null) {
				if(nowCookingList.size() > 0) {
					nowCooking.setVisible(true);
					SubMenu submenu = nowCooking.getSubMenu();
					submenu.clear();
					for(RecipeListItem item : nowCookingList) {
						// Each entry's id is the hash of its recipe id and it carries an Intent,
						// so choosing one that no handler consumes starts RecipeActivity for that
						// recipe.
						MenuItem subItem = submenu.add(R.id.recipe_list_now_cooking, item.getId().hashCode(), 0, item.getTitle());
			            Intent intent = new Intent(getActivity(),RecipeActivity.class);
			            intent.putExtra("com.cheftap.recipe_id", item.getId());
						subItem.setIntent(intent);
					}

					// These two entries use string resource ids as item ids, which
					// onOptionsItemSelected matches against R.string.menu_item_edit and
					// R.string.menu_item_clear.
					submenu.add(R.id.menu_now_cooking, R.string.menu_item_edit, 0, R.string.menu_item_edit);
					submenu.add(R.id.menu_now_cooking, R.string.menu_item_clear, 0, R.string.menu_item_clear);
				} else {
					// With no recipes being cooked the whole entry is hidden.
					nowCooking.setVisible(false);
				}
			}
    	}
    	catch(Throwable tr)
    	{
    		// A failure here only leaves the now-cooking entry as it was; the search and delete
    		// items below are still set.
    		Log.w(LOG_TAG, tr);
    	}
    	
    	// With no list or no recipes, search is disabled and its icon dimmed to alpha 0x88 only
    	// when no search is active, so a search that matched nothing can still be changed; delete
    	// is always disabled here.
    	if(m_adapter == null || getRecipeCount() == 0)
    	{
    		MenuItem item = menu.findItem(R.id.recipe_list_search);
    		String query = null;
    		if(m_adapter != null)
    			query = m_adapter.getSearchQuery();
    		if(query == null)
    		{
    			item.setEnabled(false);
    			item.getIcon().setAlpha(0x88);
    		}
    		menu.findItem(R.id.recipe_list_delete).setEnabled(false);
    	}
    	else
    	{
    		// Any recipes: both search and delete are enabled and the icon restored to full alpha.
    		MenuItem item = menu.findItem(R.id.recipe_list_search);
			item.setEnabled(true);
			item.getIcon().setAlpha(0xff);
			menu.findItem(R.id.recipe_list_delete).setEnabled(true);
    	}
		super.onPrepareOptionsMenu(menu);
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {

    	try
    	{
			// The menu info's position picks the long-pressed grid entry, which is cast to
			// RecipeListItem.
			AdapterContextMenuInfo info = (AdapterContextMenuInfo) item.getMenuInfo();
			Object tmp = m_adapter.getItem(info.position);

			RecipeListItem recipeItem = (RecipeListItem)tmp;
			final String strRecipeId = recipeItem.getId();

	        switch (item.getItemId()){
	        case R.id.recipe_list_context_view:
	            Intent intent = new Intent(getActivity(),RecipeActivity.class);
	            intent.putExtra("com.cheftap.recipe_id", strRecipeId);
	        	startActivity(intent);
	            return true;
	        case R.id.recipe_list_context_make:
	        	// Marks the recipe as now cooking and stores it with saveRecipeNoItems.
	        	recipeItem.getRecipe().setNowCooking();
				ChefTapDBAdapter.getInstance(getContext()).saveRecipeNoItems(recipeItem.getRecipe());
	        	return true;
	        case R.id.recipe_list_context_edit:
	        	Intent intentEdit = new Intent(getActivity(),AddEditRecipeActivity.class);
	        	intentEdit.putExtra("com.cheftap.recipe_id", strRecipeId);
	        	startActivity(intentEdit);
	        	return true;
	        case R.id.recipe_list_context_share:
	        	// Reads the recipe by id; when none is found the choice does nothing.
	        	Recipe recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(strRecipeId);
	        	if(recipe != null)
	        		recipe.share(getActivity());
	        	return true;
	        case R.id.recipe_list_context_categories:
	        	// Launch the dialog
	        	TagDialog dialog = new TagDialog();
	        	
	        	// The recipe id reaches TagDialog through its arguments.
	        	Bundle args = new Bundle();
	        	args.putString("com.cheftap.recipe_id", recipeItem.getId());
	        	dialog.setArguments(args);
	        	dialog.show(getActivity().getSupportFragmentManager(), "TagDialog");
	    		
	        	return true;
	        case R.id.recipe_list_context_delete:

	        	// Confirm with the user.
	            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	            builder.setTitle(getString(R.string.delete_recipe_title));
	            // The recipe's title fills the confirmation text.
	            builder.setMessage(String.format(getString(R.string.delete_recipe_message), recipeItem.getTitle()));
	            builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	// Only the database is changed here; the grid is not edited by this
	                	// handler.
	                	ChefTapDBAdapter.getInstance(getActivity()).deleteRecipe(strRecipeId);
	                    dialog.dismiss();
	                }
	            });

	            builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                   dialog.dismiss();
	                }
	            });

	            AlertDialog alert = builder.create();
	            alert.show();

	        	return true;
			}
    	}
    	catch(Throwable tr)
    	{
    		Log.w(LOG_TAG, tr);
    	}

        // Unmatched ids and any caught failure fall through to the default handling.
        return super.onContextItemSelected(item);
    }
    
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		// Inflates the same context menu for every long-pressed cell.
		MenuInflater inflater = getActivity().getMenuInflater();
	    inflater.inflate(R.menu.recipe_list_context, menu);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container.
    	m_rootView = inflater.inflate(R.layout.recipe_list, container, false);

    	// Get the grid view
    	m_gridView = (GridView) m_rootView.findViewById(R.id.recipe_grid);

        return m_rootView;
    }
    
	/**
	 * The filter comes from saved state on re-creation and otherwise from the launching intent; if
	 * either yields null it falls back to the new-recipes filter.
	 */
	private void init(Bundle savedInstanceState) {

		if(savedInstanceState != null)
		{
			m_curFilterType = savedInstanceState.getString("com.cheftap.recipe_filter");

			// The saved scroll position is restored only when a list already exists.
			if(m_adapter != null)
				m_adapter.lastPosition = savedInstanceState.getInt("com.cheftap.adapter_position");

			String[] deleteArray = savedInstanceState.getStringArray("com.cheftap.delete_items");
			// Restored selections are only stored; setUpUI pushes them into the adapter when in
			// delete mode.
			if(deleteArray != null)
				setDeleteItems(new ArrayList<String>(Arrays.asList(deleteArray)));
		}
		else
		{
			m_curFilterType = getActivity().getIntent().getStringExtra("com.cheftap.recipe_filter");
		}

		if(m_curFilterType == null)
		{
			m_curFilterType = "com.cheftap.filter_new";
		}

	}

	/**
	 * Shows or hides both delete headers by view mode and swaps the filter bar the other way; in
	 * delete mode it also records the adapter's current selection.
	 */
	private void setUpDeleteHeader()
	{
        if(m_adapter != null)
        {
        	if(m_adapter.getViewMode() == RecipeAdapter.VIEW_MODE_DELETE)
        	{
        		m_rootView.findViewById(R.id.recipe_list_delete_header).setVisibility(View.VISIBLE);
				m_rootView.findViewById(R.id.cheftap_header_delete).setVisibility(View.VISIBLE);
				m_recipeFilter.setVisibility(View.GONE);

        		m_deleteItems = m_adapter.getItemsToDelete();
        	}
        	else
        	{
        		m_rootView.findViewById(R.id.recipe_list_delete_header).setVisibility(View.GONE);
				m_rootView.findViewById(R.id.cheftap_header_delete).setVisibility(View.GONE);
				m_recipeFilter.setVisibility(View.VISIBLE);
        	}
        }
	}

	/**
	 * Builds the subtitle: active tags joined by commas (tags Soup and Vegan give "Soup, Vegan");
	 * for the last-search filter, the stored LastSearch query formatted into a phrase; all other
	 * filters give no text.
	 */
	private String getSubheader()
	{
		String subheaderText = null;

		// Add the category names
		if(m_adapter.getTags().size() > 0)
		{
			StringBuilder tagNames = new StringBuilder();

			for(Tag tag : m_adapter.getTags())
			{
				// Add a comma.
				if(tagNames.length() > 0)
				{
					tagNames.append(", ");
				}

				tagNames.append(tag.getTagText());
			}

			subheaderText = tagNames.toString();
		}
		else if(m_adapter.getFilterType().equals("com.cheftap.filter_a_z"))
		{
			subheaderText = "";
		}
		else if(m_adapter.getFilterType().equals("com.cheftap.filter_favorite"))
		{
			subheaderText = "";
		}
		else if(m_adapter.getFilterType().equals("com.cheftap.filter_last_search"))
		{
			String query = Preferences.getDefaultSharedPreferences(getActivity(), true)
				.getString("LastSearch", "");
			subheaderText = String.format(m_rootView.getContext().getString(R.string.recipe_list_sort_containing), query);
		}
		else if(m_adapter.getFilterType().equals("com.cheftap.filter_new"))
		{
			subheaderText = "";
		}
		else if(m_adapter.getFilterType().equals("com.cheftap.filter_recent"))
		{
			subheaderText = "";
		}
		else if(m_adapter.getFilterType().equals("com.cheftap.filter_viewed"))
		{
			subheaderText = "";
		}
		else
		{
			subheaderText = "";
		}

		return subheaderText;
	}

	/**
	 * Passes the currently selected tag ids so TagSelectActivity can preselect them; its answer
	 * returns through onActivityResult under SELECT_TAGS.
	 */
	public void selectTags() {
    	Intent intent = new Intent(getActivity(), TagSelectActivity.class);
		ArrayList<String> selected = new ArrayList<String>();
		for(Tag tag : m_adapter.getTags())
			selected.add(tag.getId());
		// toArray with a zero-length array returns a new String[] of the right size.
		String[] selectArray = new String[0];
		selectArray = selected.toArray(selectArray);

		intent.putExtra("com.cheftap.selected_tags", selectArray);
		startActivityForResult(intent, SELECT_TAGS);
	}

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	
    	try
    	{
	        switch (item.getItemId()) {
	    		case R.id.recipe_list_settings:
		   			Intent intent = new Intent(getActivity(), SettingsActivity.class);
		   			startActivity(intent);
		    		return true;
	    		case R.id.recipe_list_backup:
		   			Intent intentBackup = new Intent(getActivity(), BackupRestoreActivity.class);
		   			startActivity(intentBackup);
		    		return true;
		    	case R.id.recipe_list_help:
			        Uri uri = Uri.parse("https://help.example/knowledge-base/");
			        startActivity(new Intent(Intent.ACTION_VIEW, uri));
		    		return true;
		    	case R.id.recipe_list_search:
		    		// Opens the activity's search.
		    		getActivity().onSearchRequested();
		    		return true;
		    	case R.id.recipe_list_delete:
		    		// Delete mode always uses list mode, so list mode is set before switching the
		    		// view mode.
		    		m_adapter.setMode(RecipeAdapter.MODE_LIST);
		    		m_adapter.setViewMode(RecipeAdapter.VIEW_MODE_DELETE);
		    		setUpUI();
					return true;
		    	case R.id.recipe_list_feedback:
		    		// Builds a multi-attachment mail carrying the device info as body and every
		    		// file in the log directory.
		    		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					emailIntent.setType("text/RFC1522");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "ChefTap Logs");
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, ChefTapApp.getDeviceInfo(getActivity()));
					File logDir = new File(ConfigureLog4J.LOG_DIR);
					// File.list returns null when the directory is missing, which fails in the
					// loop below; the failure is caught and logged, and the item falls through to
					// the default handling.
					String[] logFiles = logDir.list();
					ArrayList<Uri> uris = new ArrayList<Uri>();
					for (String path : logFiles) {

						File file = new File(logDir.getAbsolutePath()
								+ File.separator + path);
						// Each log file is turned into a content Uri through FileProvider rather
						// than passed as a file path.
						Uri uri2 = FileProvider.getUriForFile(
								getActivity(),
								"com.tormedor.cheftap.beta.provider", file);
						uris.add(uri2);
					}
					emailIntent.putParcelableArrayListExtra(
							android.content.Intent.EXTRA_STREAM, uris);
					startActivity(emailIntent);
		    		return true;
	    		case R.id.recipe_list_export:
	    			ChefTapDBAdapter.getInstance(getActivity()).exportRecipes(getActivity());
		    		return true;
    			// Matches the clear entry added to the now-cooking submenu.
    			case R.string.menu_item_clear:
    				clearNowCooking();
    				return true;
    			case R.string.menu_item_edit:
    				// The edit entry switches the list into now-cooking mode and shows this list
    				// through the main activity.
    				MainActivity.getRecipeListFragment().setNowCooking(true);    				    				
    				((MainActivity) getActivity()).switchContent(MainActivity.getRecipeListFragment());
    				return true;
    			default:
    				
    				break;
	    	}
    	}
    	catch(Throwable tr)
    	{
    		// Any failure is logged, and the item then falls through to the default handling.
    		Log.e(LOG_TAG, "", tr);
    	}
    	
        return super.onOptionsItemSelected(item);
    }

    /**
     * With an empty list it simply leaves the current subset without asking; otherwise it
     * confirms, then clears now-cooking in the database, refreshes the menu and leaves now-cooking
     * mode.
     */
    public void clearNowCooking()
    {
    	if(m_adapter.getCount() == 0) {
    		m_adapter.clearSubset();
    		setUpUI();
    	} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.now_cooking_clear_title);
			builder.setMessage(R.string.now_cooking_clear_body);
			builder.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ChefTapDBAdapter.getInstance(getActivity()).clearNowCooking();
					getActivity().invalidateOptionsMenu();
					// setNowCooking(false) clears only the adapter's flag and broadcasts the mode;
					// it does not call setUpUI.
					setNowCooking(false);
					dialog.dismiss();
				}
			});

			builder.setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
    	}
    }

	/**
	 * Called from the clear button on the filter bar.
	 */
	public void clearSubset() {
		m_adapter.clearSubset();
		setUpUI();
	}

	BroadcastReceiver m_recipeListChangedReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
    };

    /**
     * Answers a highlight request by broadcasting whether the list or picture mode is current.
     */
    BroadcastReceiver m_requestHighlighItemReceiver = new BroadcastReceiver()
    {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			broadcastCurrentMode();
		}
    };

    @Override
    public void onPause()
    {
    	// Set first so setUpUI calls made while pausing return at once.
    	m_paused = true;

    	if(m_adapter != null)
    	{
    		// Stores the selection and filter type so onResume and setUpUI can put them back.
    		m_deleteItems = m_adapter.getItemsToDelete();
    		m_curFilterType = m_adapter.getFilterType();

    		// Stops loading images for cells that are no longer shown.
    		m_adapter.cancelPhotoLoading();
    	}

    	// Let the upgrade service resume
    	RecipeUpgradeService.m_sPauseRecipeUpgrade = false;

    	super.onPause();
    }

    @Override
    public void onDestroy() {
    	// Stops scheduleActivityResult from retrying further.
    	m_destroyed = true;
    	// Stops the periodic drain. A fresh executor starts no thread until a task is scheduled.
    	m_updateThread.shutdownNow();
    	m_updateThread = new ScheduledThreadPoolExecutor(1);
    	super.onDestroy();
    }

    @Override
    public void onDetach() {
    	// unregisterReceiver throws when a receiver is not registered, for example if
    	// onActivityCreated never ran; that is logged and ignored.
    	try
    	{
    		getActivity().unregisterReceiver(m_recipeListChangedReceiver);
    		getActivity().unregisterReceiver(m_requestHighlighItemReceiver);
    	}
    	catch(Throwable tr)
    	{
    		Log.w(LOG_TAG, tr);
    	}
    	super.onDetach();
    }
    
    @Override
    public void onResume()
    {
    	// Must be cleared before setUpUI below, which returns while paused.
    	m_paused = false;

    	// Pause the upgrade service
    	RecipeUpgradeService.m_sPauseRecipeUpgrade = true;
    	
    	if(m_adapter != null)
    	{
    		// Re-applies the filter saved in onPause or init.
    		m_adapter.sort(RecipeListItem.getFilter(m_curFilterType));
    		// Hands the current activity to the adapter, which may be new after re-creation.
    		m_adapter.setActivity(getActivity());
    	}

    	setUpUI();
    	// Restores the scroll position, falling back to the top if it is past the end.
    	scrollToLastPosition();
    	super.onResume();
    }
    
    /**
     * Saves tag ids and delete selection inside a try; the scroll position and filter type are
     * written after it and read directly from m_adapter.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
    	// Put the tags in here
    	try
    	{
	    	ArrayList<String> tagIdList = new ArrayList<String>();
	    	for(Tag tag : m_adapter.getTags())
				tagIdList.add(tag.getId());
			String[] tags = new String[0];
	    	tags = tagIdList.toArray(tags);
			// Tag ids are stored under the same extra key TagSelectActivity receives.
			outState.putStringArray("com.cheftap.selected_tags", tags);

			// Return all the "selected" items
	    	ArrayList<String> deleteItems = m_adapter.getItemsToDelete();
			String[] deleteArray = new String[0];
			deleteArray = deleteItems.toArray(deleteArray);
			outState.putStringArray("com.cheftap.delete_items", deleteArray);
		}
    	catch(Throwable tr)
    	{
    		Log.e(LOG_TAG, "Error trying to save deleted items", tr);
    	}

		outState.putInt("com.cheftap.adapter_position", m_adapter.lastPosition);
		outState.putString("com.cheftap.recipe_filter", m_adapter.getFilterType());

    	super.onSaveInstanceState(outState);
    }
    
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		// Handling is deferred so it runs once the fragment is attached to an activity.
		scheduleActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Runs the result 500 ms later. While the fragment has no activity it reschedules itself every
     * 500 ms until it is attached again or has been destroyed.
     */
    public void scheduleActivityResult(final int requestCode, final int resultCode, final Intent data) {

    	// Wait half a second before handling the result
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				// If the activity isn't running, wait another half a second till
				// it is.
				if(getActivity() == null)
				{
					// A result arriving after destruction is dropped instead of retried.
					if(!m_destroyed)
					{
						scheduleActivityResult(requestCode, resultCode, data);
					}
					return;
				}

		        switch(requestCode)
		        {
		        	case RecipeListFragment.SELECT_TAGS:
		        		if(resultCode == Activity.RESULT_OK){

		        			// An OK result without data is logged and ignored.
		        			if(data == null)
		        			{
		        				Log.w(LOG_TAG, "TagSelectActivity returned no results!");
		        				break;
		        			}

		        			// Get the tag IDs
		        			String[] selected = data.getStringArrayExtra("com.cheftap.selected_tags");

		        			if(selected == null)
		        				break;

		        			// An empty selection clears all tags and sorts by the viewed filter,
		        			// then refreshes.
		        			if(selected.length == 0)
		        			{
		        				m_adapter.sort(RecipeListItem.getFilter("com.cheftap.filter_viewed"));
		        				m_adapter.clearTags();
		        				setUpUI();
		        				break;
		        			}

		    				ArrayList<String> selectedList = new ArrayList<String>(Arrays.asList(selected));

		    				// Get the tags
		    				ArrayList<Tag> tags = ChefTapDBAdapter.getInstance(getActivity()).getTags(selectedList);

			        		// Tags match with OR unless the returned type is the category AND
			        		// filter.
			        		int setType = RecipeAdapter.FILTER_OR;
		        			String selType = data.getStringExtra("com.cheftap.selected_tag_type");
		        			if(selType.equals("com.cheftap.filter_category_and"))
		        				setType = RecipeAdapter.FILTER_AND;

		        			// setTags leaves now-cooking mode and refreshes the UI.
		        			setTags(tags, setType);
		        		}
		        		break;

		        	case RequestCodes.APP_INVITE_SHARE_RECIPE:
		        		// Only a failed invitation is reported, with a long toast.
		        		if(resultCode != Activity.RESULT_OK) {
			    			Toast.makeText(getContext(), R.string.share_recipe_send_failed, Toast.LENGTH_LONG).show();
			    		}
		        		break;
	
		        	default:
		        		// Other request codes go to the default fragment handling.
		        		RecipeListFragment.super.onActivityResult(requestCode, resultCode, data);
		        		break;
		        }
		
			}
		}, 500);
	}

	/**
	 * Runs on the thread pool rather than the serial default executor, so the load does not queue
	 * behind other AsyncTasks.
	 */
	public void reloadLists() {
		new ListLoader().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[])null);
	}

	/**
	 * Central refresh, called after every state change in this class; it does nothing while
	 * paused.
	 */
	private void setUpUI() {
		
		// If paused, exit.
		if(m_paused) {
			return;
		}
		
		Log.i(LOG_TAG, "setUpUI() called");

		// The fast-scroll preference is read on each refresh and defaults to off.
		final SharedPreferences preferences = new ChefTapPrefs(getContext(), true);
		m_gridView.setFastScrollEnabled(preferences.getBoolean("fast_scroll", false));

		// Double-check the adapter
		if(m_adapter == null)
		{
			// Rebuilds the list on the calling thread when none is loaded.
			setAdapter(getActivity());
		}
		
		// In delete mode a stored selection is pushed back into the adapter; in normal mode it is
		// discarded.
		if(m_adapter.getViewMode() == RecipeAdapter.VIEW_MODE_DELETE)
		{
			if(m_deleteItems != null) {
        		m_adapter.setItemsToDelete(m_deleteItems);
			}
		}
		else if(m_adapter.getViewMode() == RecipeAdapter.VIEW_MODE_NORMAL)
		{
			m_deleteItems = null;
		}

		// Save the position, once the grid has laid out rows.
		if(m_gridView.getChildCount() > 0)
			m_adapter.lastPosition = m_gridView.getFirstVisiblePosition();

		// Set up the header
		setUpDeleteHeader();

		// Change the mode, to be sure.
		setMode(m_adapter.getMode());

		// Hide the "updating" shade
		m_updateShade.setVisibility(View.GONE);

		// Redraw the filter
		setupTagButtons();
		// Refreshes the main activity's slide-out and count and the options menu.
		reloadSlideout();

		// scroll to the proper location.
		m_gridView.post(new Runnable() {
			public void run() {
				try
				{
					// The post may run after the fragment's views or list have gone.
					if(m_gridView != null && m_adapter != null)
						m_gridView.setSelection(m_adapter.lastPosition);
				}
				catch(Throwable tr)
				{
					Log.w(LOG_TAG, tr);
				}
			}
		});

		// Make sure the empty views are visible, if call for them
    	if(getRecipeCount() == 0)
    	{
    		String query = m_adapter.getSearchQuery();
    		ArrayList<Tag> tags = m_adapter.getTags();

    		// The empty list is explained by the first match: now cooking, then search, then tags,
    		// then a library with no filters at all.
    		if(m_adapter.isNowCooking())
    		{
				m_rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);

				TextView text = (TextView) m_rootView.findViewById(R.id.empty_search_title);
				text.setText(String.format(getString(R.string.recipe_list_empty_make_title), Tag.getTagString(tags)));

				text = (TextView) m_rootView.findViewById(R.id.empty_search_body);
				text.setText(R.string.recipe_list_empty_make_body);

				text = (TextView) m_rootView.findViewById(R.id.empty_search_link);
				// The text is wrapped in an anchor only to look like a link; the click is handled
				// by the listener below, not the href.
				text.setText(Html.fromHtml("<a href='#'>"
						+ getString(R.string.recipe_list_empty_make_link) + "</a>"));
				text.setVisibility(View.VISIBLE);
				text.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						clearNowCooking();
					}
				});
    		}
    		else if(query != null)
    		{
				m_rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
				// Search with no tags: offers the product tour and a web search for the query.
				if(tags.size() == 0) {
					TextView text = (TextView) m_rootView.findViewById(R.id.empty_search_title);
					text.setText(String.format(getString(R.string.recipe_list_empty_search_title), query));

					text = (TextView) m_rootView.findViewById(R.id.empty_search_body);
					text.setText(String.format(getString(R.string.recipe_list_empty_search_body), query));
	
					text = (TextView) m_rootView.findViewById(R.id.empty_search_link);
					// Show the tour
					text.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), TourActivity.class);
							intent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_new");
							intent.putExtra("com.cheftap.step_number", 1);
							intent.putExtra("com.cheftap.from_help", true);
							startActivity(intent);
						}
					});

					StringBuilder sbSource = new StringBuilder();
					sbSource.append("<a href='#'>")
							.append(String.format(getString(R.string.recipe_list_empty_search_link), query))
							.append("</a>");
					text.setText(Html.fromHtml(sbSource.toString()));
					text.setVisibility(View.VISIBLE);

					text = (TextView) m_rootView.findViewById(R.id.empty_search_link_web);
					text.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent searchIntent = new Intent(getActivity(), FeedViewActivity.class);
							searchIntent.putExtra("com.cheftap.search_term", query);
							startActivity(searchIntent);
						}
					});

					StringBuilder sbSource1 = new StringBuilder();
					sbSource1.append("<a href='#'>")
							.append(String.format(getString(R.string.recipe_list_empty_search_link_web), query))
							.append("</a>");
					text.setText(Html.fromHtml(sbSource1.toString()));
					text.setVisibility(View.VISIBLE);
				} else {
					// Search combined with tags: both links are hidden and the text names the
					// query and tags.
					TextView text = (TextView) m_rootView.findViewById(R.id.empty_search_title);
					text.setText(String.format(getString(R.string.recipe_list_empty_search_tags_title), query, Tag.getTagString(tags)));

					text = (TextView) m_rootView.findViewById(R.id.empty_search_body);
					text.setText(String.format(getString(R.string.recipe_list_empty_search_tags_body), query));

					text = (TextView) m_rootView.findViewById(R.id.empty_search_link);
					text.setVisibility(View.GONE);

					text = (TextView) m_rootView.findViewById(R.id.empty_search_link_web);
					text.setVisibility(View.GONE);
				}
    		}
    		else if(tags.size() > 0)
    		{
    			// Tags only: both links act on the first tag alone.
    			m_rootView.findViewById(R.id.empty).setVisibility(View.VISIBLE);
    			// No search

        		TextView text = (TextView) m_rootView.findViewById(R.id.empty_search_title);
        		text.setText(String.format(getString(R.string.recipe_list_empty_tags_title), Tag.getTagString(tags)));

        		text = (TextView) m_rootView.findViewById(R.id.empty_search_body);
        		text.setText(R.string.recipe_list_empty_tags_body);
        		
        		text = (TextView) m_rootView.findViewById(R.id.empty_search_link);
        		text.setText(Html.fromHtml("<a href='#'>" + String.format(getString(R.string.recipe_list_empty_tags_link), tags.get(0).getTagText()) + "</a>"));
        		text.setVisibility(View.VISIBLE);
        		text.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
		                Intent intent = new Intent(getActivity(), TagBulkRecipeList.class);
		                intent.putExtra("com.cheftap.selected_tag", tags.get(0).getId());
		    			startActivity(intent);
					}
				});


				text = (TextView) m_rootView.findViewById(R.id.empty_search_link_web);
				text.setText(Html.fromHtml("<a href='#'>" + String.format(getString(R.string.recipe_list_empty_search_link_web), tags.get(0).getTagText()) + "</a>"));
				text.setVisibility(View.VISIBLE);
				text.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent searchIntent = new Intent(getContext(), FeedViewActivity.class);
						searchIntent.putExtra("com.cheftap.search_term", tags.get(0).getTagText());
						startActivity(searchIntent);
					}
				});

    		}
    		else
    		{
        		// No filter at all: shows the default empty view, offering sign-in when signed out
        		// and a sync when signed in.
        		m_rootView.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);

    			UserInfo userInfo = ChefTapDBAdapter.getInstance(getContext()).getCurrentUser();

        		Button viewTips = (Button) m_rootView.findViewById(R.id.sign_in_button);
        		if(userInfo == null)
        		{
	        		viewTips.setOnClickListener(new OnClickListener() {
	        			@Override
	        			public void onClick(View v)
	        			{
	        				((MainActivity)getActivity()).showSignIn();
	        			}
	    			});
        		}
        		else
        		{
        			// Change the text on this button
        			m_rootView.findViewById(R.id.have_an_account).setVisibility(View.INVISIBLE);
        			((TextView)m_rootView.findViewById(R.id.sign_in_to_dl)).setText(R.string.sync_recipes_hint);

        			viewTips.setText(R.string.sync_now);
        			viewTips.setOnClickListener(new OnClickListener() {
	        			@Override
	        			public void onClick(View v)
	        			{
	        				// Start syncing.
        					SplashActivity.sendStatus(getActivity(), "Starting sync");

        					// After starting the sync, the sliding menu is opened.
        					SyncService.startSync(getActivity(), true, true, false);
        					((SlidingFragmentActivity)getActivity()).getSlidingMenu().showMenu(true);
	        			}
    				});
        		}
        		
        		viewTips = (Button) m_rootView.findViewById(R.id.clip_tips_button);
        		viewTips.setOnClickListener(new OnClickListener() {
        			@Override
					public void onClick(View v) {
        				Server.launchClipTips(getContext());
        			}
        		});

        		// The filtered empty view is hidden in favour of the default one.
        		m_rootView.findViewById(R.id.empty).setVisibility(View.GONE);

        		// Restart through the splash screen if the database has recipes
        		if(ChefTapDBAdapter.getInstance(getActivity()).getRecipeCount() > 0)
        		{
        			// If the database has recipes while the list is empty, the list is dropped,
        			// this activity finished and the splash screen started to reload.
        			m_adapter = null;
        			getActivity().finish();

    				Intent intent = new Intent(getActivity(), SplashActivity.class);
    				startActivity(intent);
        		}
    		}
    	}
    	else if(!m_adapter.isNowCooking()
    			&& m_adapter.getSearchQuery() == null
    			&& m_adapter.getTags().size() == 0
    			&& ChefTapDBAdapter.getInstance(getActivity()).getRecipeCount() != m_adapter.getCount())
    	{
    		// Unfiltered list whose count differs from the database, e.g. 120 stored and 118
    		// shown: the list is reloaded in the background.
    		reloadLists();
    	}
    	else
    	{
			// Non-empty lists never show either empty view.
			m_rootView.findViewById(R.id.empty).setVisibility(View.GONE);
			m_rootView.findViewById(android.R.id.empty).setVisibility(View.GONE);
    	}
	}

	/**
	 * Failures here are logged so setUpUI can continue.
	 */
	private void reloadSlideout()
	{
        try
        {
			// Reload the list of tags, if necessary
			Activity parent = getActivity();
			if(parent != null)
			{
				if(parent instanceof MainActivity)
				{
					((MainActivity) parent).reloadSlideout();
					((MainActivity) parent).updateRecipeCount(m_adapter.getCount());
				}
				
				// Show the options menu, if necessary.
				parent.invalidateOptionsMenu();
			}
	    }
	    catch(Throwable tr)
	    {
	    	Log.w(LOG_TAG, tr);
	    }
	}

	/**
	 * Clamps a stale position to the top before scrolling, e.g. position 40 with 25 recipes
	 * becomes 0.
	 */
	private void scrollToLastPosition() {
		
		try
		{
			if(m_adapter != null)
			{
				if(m_adapter.lastPosition >= m_adapter.getCount())
					m_adapter.lastPosition = 0;
				m_gridView.setSelection(m_adapter.lastPosition);
			}
		}
		catch(Throwable tr)
		{
			Log.w(LOG_TAG, tr);
		}
	}

	/**
	 * Rebuilds the filter bar's chips from scratch on each call, so it must run after any tag or
	 * search change.
	 */
	private void setupTagButtons() {

        FlowLayout tagButtons = (FlowLayout) m_rootView.findViewById(R.id.tag_buttons);
        tagButtons.removeAllViewsInLayout();
        Context context = getActivity();

        // Count the active tags and search, if any
        int tagCount = m_adapter.getTags().size();
        String query = m_adapter.getSearchQuery();
        boolean isNowCooking = m_adapter.isNowCooking();
        // An active search counts as one more chip.
        if(query != null)
        	tagCount++;

        // With nothing active the bar slides up if it was shown, or is hidden at once otherwise.
        if(tagCount == 0 && !isNowCooking) {
            if(m_showRecipeFilter)
        		m_recipeFilter.startAnimation(m_updateShadeAnimationUp);
        	else
        		m_recipeFilter.setVisibility(View.GONE);
            m_showRecipeFilter = false;
            return;
        }

        m_recipeFilter.setVisibility(View.VISIBLE);
        m_showRecipeFilter = true;

    	// The clear button drops every tag, the search and the now-cooking subset.
    	ImageButton clear = (ImageButton) m_rootView.findViewById(R.id.clear);
    	clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearSubset();
			}
		});

    	// Now-cooking mode shows only its header and no chips.
    	if(m_adapter.isNowCooking())
    	{
    		// Show only the "now cooking" header
    		m_rootView.findViewById(R.id.make_header).setVisibility(View.VISIBLE);
    		return;
    	}
    	else
    	{
    		m_rootView.findViewById(R.id.make_header).setVisibility(View.GONE);
    	}

    	// Add the "add tag" button
        if(ChefTapDBAdapter.getInstance(context).getTags().size() > 0) {
	        // The add-tags button appears only when the database holds any tags.
	        View add_tags = View.inflate(getActivity(), R.layout.add_tags, null);
	        View addButton = add_tags.findViewById(R.id.add_tags);
	        addButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v)
	            {
	                Intent intent = new Intent(getActivity(), TagSelectActivity.class);
	                ArrayList<String> selected = new ArrayList<String>();
	                for(Tag tag : m_adapter.getTags())
	                	selected.add(tag.getId());
	                String[] selectArray = new String[0];
	                selectArray = selected.toArray(selectArray);

	        		intent.putExtra("com.cheftap.selected_tags", selectArray);
	                startActivityForResult(intent, SELECT_TAGS);
	            }
	        });

	        tagButtons.addView(add_tags);
        }

        // The search chip uses the search icon; its close button clears the search.
        if(query != null) {
	        View tagButton = View.inflate(context, R.layout.tag_button, null);

	        ((ImageView)tagButton.findViewById(R.id.tag_type)).setImageResource(R.drawable.ic_tag_search);

			TextView tagNameView = (TextView)tagButton.findViewById(R.id.tag_name);
			tagNameView.setText(query);

			// Add handler
			tagButton.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					m_adapter.clearSearch();
					setUpUI();
				}
			});

	        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

	        tagButton.setLayoutParams(lp);
	        tagButtons.addView(tagButton);
        }

        // A copy, so removing entries below leaves the adapter's own tag list intact.
        ArrayList<Tag> tags = (ArrayList<Tag>) m_adapter.getTags().clone();
		Collections.sort(tags, new Tag.SortByLength());

		// Alternate between the last and the first of the sorted tags.
		boolean even = false;

		// Takes from the end and the start of the sorted copy in turn; sorted a, b, c, d are added
		// as d, a, c, b.
		while(tags.size() > 0) {

			Tag tag = null;
			if(even) {
				tag = tags.remove(0);
			} else {
				tag = tags.remove(tags.size() - 1);
			}

			if(!even) {
				even = true;
			} else {
				even = false;
			}

			// Captured for the close handler, which removes this tag from the filter.
			final String tagId = tag.getId();

			final View tagButton = View.inflate(context, R.layout.tag_button, null);

			TextView tagNameView = (TextView)tagButton.findViewById(R.id.tag_name);
			tagNameView.setText(tag.getTagText());

			// Add handler
			tagButton.findViewById(R.id.close).setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					m_adapter.removeTag(tagId);
					setUpUI();
				}
			});

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			tagButton.setLayoutParams(lp);
			tagButtons.addView(tagButton);
		}
	}

	/**
	 * Runs when a different filter is asked for while a list exists, or whenever a subfilter is
	 * given; the new results are moved into the existing adapter so the grid keeps the same
	 * adapter object.
	 */
	public void setFilter(Context context, String filter, ArrayList<String> subfilter, String filterName) {
		if(filter != null && m_adapter != null && filter.equals(m_adapter.getFilterType()) == false
			|| subfilter != null) {
			// The current list or picture mode carries over to the new results.
			int mode = m_adapter.getMode();
			RecipeAdapter adapter = RecipeAdapter.getAdapter(filter, subfilter, context, mode);
			setNowCooking(false);
			m_adapter.setSearchResults(adapter);
			setUpUI();
		}
	}

	public void setDeleteItems(ArrayList<String> deleteItems) {
		this.m_deleteItems = deleteItems;
	}

	/**
	 * Sets the column count from resources and re-attaches the adapter so cells are rebuilt;
	 * unknown modes are ignored, and it returns when the grid or list is missing.
	 */
	public void setMode(int mode) {

		if(m_gridView == null || m_adapter == null)
			return;

		try
		{
			switch(mode)
			{
				case RecipeAdapter.MODE_LIST:
				{
					m_gridView.setAdapter(m_adapter);
					m_gridView.setNumColumns(m_rootView.getContext().getResources().getInteger(R.integer.num_list_cols));

					m_adapter.setMode(RecipeAdapter.MODE_LIST);
					return;
				}
				case RecipeAdapter.MODE_PICTURE:
				{
					m_gridView.setNumColumns(m_rootView.getContext().getResources().getInteger(R.integer.num_image_cols));

					m_gridView.setAdapter(m_adapter);
					m_adapter.setMode(RecipeAdapter.MODE_PICTURE);
					return;
				}
			}
		}
		catch(Throwable tr)
		{
			Log.w(LOG_TAG, tr);
		}
	}

	/**
	 * No-op if already in the requested state; enabling clears tags and search and refreshes,
	 * disabling only clears the adapter flag, and both broadcast the mode. m_adapter must be set.
	 */
	public void setNowCooking(boolean enable) {

		// Exit if we already have what we need
		if(enable == m_adapter.isNowCooking())
			return;

		if(enable)
		{
			// Clear all tags and searches and enable the now cooking list.
			clearTags();
			m_adapter.setNowCooking();
			setUpUI();
		}
		else
		{
			m_adapter.clearNowCooking();
		}

		broadcastCurrentMode();
	}

	public void setTags(ArrayList<Tag> tags, int setType) {

		// Leaving now-cooking first keeps it from overriding the tag filter.
		setNowCooking(false);

		m_adapter.setTags(tags, setType);

		setUpUI();
	}

	public int getViewMode() {
		return m_adapter != null ? m_adapter.getViewMode() : RecipeAdapter.VIEW_MODE_NORMAL;
	}

	/**
	 * m_adapter must be set.
	 */
	public void setViewMode(int nextViewMode) {
        m_adapter.setViewMode(nextViewMode);
        setUpUI();
	}
	
	/**
	 * Request code matched in scheduleActivityResult for the tag selector's answer.
	 */
	private static final int SELECT_TAGS = 15;
	
	/**
	 * Safe to call from any thread; the list item is built now and applied by the next drain, and
	 * a later update for the same id replaces it.
	 */
	public void updateRecipe(Recipe recipe, Context context)
	{
		synchronized (m_itemsToUpdate)
		{
			m_itemsToUpdate.put(recipe.getId(), new RecipeListItem(context, recipe));
		}
	}

	/**
	 * Applied by the next drain, which also resorts.
	 */
	public void removeRecipe(final String recipeId)
	{
		synchronized (m_itemsToRemove)
		{
			m_itemsToRemove.add(recipeId);
		}
	}

	/**
	 * Clear the recipe list
	 */
	public void clearRecipeList() {
		// Posted to the UI thread; with no activity the call fails and is logged, so nothing is
		// cleared.
		try
		{
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					try
					{
						if(m_adapter != null)
							m_adapter.clearRecipeList();
					}
					catch(Throwable tr)
					{
						Log.w(LOG_TAG, tr);
					}
				}
			});
		}
		catch(Throwable tr)
		{
			Log.w(LOG_TAG, tr);
		}
	}
	
	/**
	 * Without a list the broadcast carries no highlight extra.
	 */
	private void broadcastCurrentMode() {
		Intent intent = new Intent("com.tormedor.cheftap.highlighMenuItem");
		if(m_adapter != null)
		{
			if(m_adapter.getMode() == RecipeAdapter.MODE_LIST)
				intent.putExtra("com.cheftap.highlight_item", "list");
			else
				intent.putExtra("com.cheftap.highlight_item", "pictures");
		}
		m_rootView.getContext().sendBroadcast(intent);
	}

	public static void setAdapter(Context context)
	{
		// Builds the list on the calling thread.
		m_adapter = RecipeAdapter.getAdapter(context);
	}

	public static RecipeAdapter getAdapter()
	{
		return m_adapter;
	}

	/**
	 * Builds a new list off the UI thread and swaps it into the grid on completion.
	 */
	private class ListLoader extends AsyncTask<Object, Object, Adapter[]> {
		@Override
		protected Adapter[] doInBackground(Object... params) {

			// A load already in progress makes this one return null, and onPostExecute then does
			// nothing.
			synchronized(m_loadingListsSync) {
				if(m_loadingLists) {
					return null;
				}

				m_loadingLists = true;
			}

			long timestamp = System.currentTimeMillis();

			RecipeAdapter recipes = RecipeAdapter.getAdapter(getActivity());

			Log.i(LOG_TAG, "Time to reload list: " + (System.currentTimeMillis() - timestamp) + " miliseconds");

			Adapter[] lists = new Adapter[1];
			lists[0] = recipes;
			return lists;
		}
		
		
		@Override
		protected void onPostExecute(Adapter[] result) {
			// swap it in.
			if(result != null) {

	            if(m_adapter != null)
	            {
	            	// Copying into the existing adapter keeps the object that getAdapter returns
	            	// and the grid uses.
	            	m_adapter.copyRecipes((RecipeAdapter)result[0]);
				}
	            else
	            {
	            	m_adapter = (RecipeAdapter)result[0];
	            }
		        m_gridView.setAdapter(m_adapter);
		        
		        // Refreshes with the new data before the loading flag is cleared.
		        setUpUI();

                synchronized (m_loadingListsSync) {
	                m_loadingLists = false;
				}
			}
		}

		@Override
		protected void onPreExecute() {
			try
			{
				// Runs on the UI thread before the load starts.
				setUpDeleteHeader();
			}
			catch(Throwable tr)
			{
				Log.e(LOG_TAG, "Unable to pre-execute the list load task", tr);
			}
		}
	}
    /**
     * Without a list, restarts from the splash screen, clearing the activities above it, finishes
     * the caller and returns false.
     */
    public static boolean checkRecipesLoaded(Activity activity) {

    	if(m_adapter == null)
    	{
	        Intent intent = new Intent(activity, SplashActivity.class);
	        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        activity.startActivity(intent);
	        activity.finish();
	        return false;
    	}

    	return true;
	}

	/**
	 * True only when a list is loaded and holds at least one recipe.
	 */
	public static boolean recipesLoaded() {
		return m_adapter != null && m_adapter.getCount() > 0;
	}

	/**
	 * Prepares a recipe for sharing as an invitation: off the UI thread it makes the recipe public
	 * and fetches its permalink through the server when missing, then builds and launches the
	 * invitation.
	 */
	private class AppInviteRecipe extends AsyncTask<Void, Void, Boolean> {

		private Recipe m_recipe;
		public AppInviteRecipe(Recipe recipe) {
			m_recipe = recipe;
		}
		@Override
		protected Boolean doInBackground(Void... params) {
			ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
			UserInfo user = db.getCurrentUser();

			if(user != null) {
				// Loads the account's credentials before creating the server client.
				user.retrieveAccount(getContext());
				Server server = new Server(getContext(), user.username, user.password);

				if(TextUtils.isEmpty(m_recipe.getPublicGuid())) {

					// Make the recipe public.
					m_recipe = server.makeRecipePublic(m_recipe);
				}

				if(TextUtils.isEmpty(m_recipe.getPermalink())) {
					m_recipe = server.getPermalink(m_recipe);
				}

				// Fails only when both the permalink and the public id are still empty; a
				// signed-out user skips the server and succeeds.
				if(TextUtils.isEmpty(m_recipe.getPermalink()) && TextUtils.isEmpty(m_recipe.getPublicGuid())) {
					return false;
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {

			if(!success) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.share_recipe_fail_dialog_title);
				builder.setMessage(R.string.share_recipe_fail_dialog_body);
				builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				
			} else {

				AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder(getString(R.string.share_recipe_invitation_title));

				builder.setMessage(String.format(getString(R.string.share_recipe_invitation_body), m_recipe.getTitle()));
				// Deep link is the permalink with query parameter ctpr set to the public id, e.g.
				// public id abc gives permalink?ctpr=abc.
				Uri deepLink = Uri.parse(m_recipe.getPermalink() + "?ctpr=" + m_recipe.getPublicGuid());
				builder.setDeepLink(deepLink);
				builder.setOtherPlatformsTargetApplication(1, "YOUR_CLIENT_ID.apps.googleusercontent.com");
				
				Photo photo = m_recipe.getMainPhoto();
				Uri image = null;
				// Uses the recipe's main photo when it has one, otherwise a fixed placeholder
				// image on the server.
				if(photo != null)
					image = Uri.parse(photo.getSource(getActivity()));
				else
					image = Uri.parse(Server.SERVER_HOST + "/wp-content/plugins/cheftap-recipe/img/placeholder_image.png");
				builder.setCustomImage(image);
				builder.setCallToActionText(getString(R.string.share_recipe_invitation_call_to_action));
				Intent intent = builder.build();
				// The answer comes back through scheduleActivityResult under
				// APP_INVITE_SHARE_RECIPE.
				startActivityForResult(intent, RequestCodes.APP_INVITE_SHARE_RECIPE);
			}
		}
	}
}
