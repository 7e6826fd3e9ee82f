/*
 * Runs the recipe list screen: a grid backed by one static RecipeAdapter that every instance
 * shares, a chip filter bar for search terms and tags, a delete-mode header, and an empty-state
 * panel. updateRecipe and removeRecipe only queue changes in two synchronized collections; a
 * single-thread scheduler checks the queues every three seconds and applies them to the adapter on
 * the UI thread, then re-sorts, notifies and broadcasts a list-changed intent. That broadcast, and
 * most filter, tag and mode changes, end in setUpUI, which rebuilds the header, filter bar, empty
 * panel and scroll position. Full reloads run off the UI thread in ListLoader, and activity
 * results are handled 500 ms late through scheduleActivityResult. onCreateView must run before
 * onActivityCreated, which reads m_rootView and the static grid that onCreateView sets.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import co.ceryle.segmentedbutton.SegmentedButtonGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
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
import com.tormedor.cheftap.importer.services.RecipeUpgradeService;
import com.tormedor.cheftap.logging.ConfigureLog4J;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.settings.ChefTapPrefs;
import com.tormedor.cheftap.sync.SyncAdapter;
import com.tormedor.cheftap.sync.SyncService;
import com.tormedor.cheftap.ui.dialogs.SettingListDialogFragment;
import com.tormedor.cheftap.ui.feeds.FeedViewActivity;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;
import com.tormedor.cheftap.ui.onboarding.TourActivity;
import com.tormedor.cheftap.ui.recipedisplay.AddEditRecipeActivity;
import com.tormedor.cheftap.ui.recipedisplay.RecipeActivity;
import com.tormedor.cheftap.utils.DebugUtils;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.widgets.chips.RecipeChip;
import com.tormedor.cheftap.widgets.chips.RecipeSearchChip;
import com.tormedor.cheftap.widgets.chips.TagChip;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Fragment showing the recipe list.
 */
public class RecipeListFragment extends Fragment implements ChipsInput.ChipsListener {

    /**
     * Tag passed to every Log call in this class, including the static ListLoader.
     */
    private static final String LOG_TAG = "RecipeListFragment";

    /**
     * Public and static, so other screens can read it. This class only ever sets it to true, when
     * the add button opens AddRecipeSelector, and it starts out true.
     */
    public static boolean m_sIsImporting = true;

    /**
     * Chip input that shows the current search term and tags; setupFilterBar looks it up again on
     * each call, so it always refers to the bar inside the current m_rootView.
     */
    private ChipsInput       m_filterBar;
    /**
     * Clears the whole subset through clearSubset; shown while there are chips, typed text or a
     * now-cooking list.
     */
    private ImageButton      m_clearButton;
    /**
     * Row that holds the filter bar; hidden in delete mode and whenever setFilterBarVisibility
     * finds nothing to show.
     */
    private View             m_recipeFilter;
    /**
     * Two-segment control that appears only when two or more tag chips are present; segment 0
     * selects AND, segment 1 selects OR.
     */
    private SegmentedButtonGroup m_andOrButton;

    /**
     * Inflated in onCreateView; every view lookup in this class goes through it.
     */
    private View m_rootView = null;

    /**
     * Static, so it is shared with the static ListLoader and the static setAdapter; each
     * onCreateView replaces it with the new instance's grid.
     */
    private static GridView    m_gridView;
    /**
     * Process-wide adapter that every instance and ListLoader reuse. Null means no list has been
     * loaded yet, and several paths then start SplashActivity instead.
     */
    private static RecipeAdapter m_adapter;
    private        Button      m_addButton       = null;
    /**
     * Delete selection kept across pause and restore. setUpUI hands it back to the adapter in
     * delete view mode and drops it in normal view mode.
     */
    private ArrayList<String> m_deleteItems     = null;
    /**
     * Time of the last queue drain. While a sync is running and more than one item is queued,
     * drains wait until 30 s have passed since this.
     */
    private        long        m_lastUpdate      = System.currentTimeMillis();
    /**
     * Time the drain last started a sync; after a change it starts another only when more than 30
     * s have passed since this.
     */
    private        long        m_lastSyncCheck   = System.currentTimeMillis();
    /**
     * While true, all chip listener callbacks return at once, so chips re-created from adapter
     * state in setupFilterBar are not applied to the adapter a second time.
     */
    private boolean m_ignoreChipListener = false;
    /**
     * AND/OR mode from the segmented buttons; passed to every setTags call made from this class.
     */
    private int     m_andOrTags          = RecipeAdapter.FILTER_AND;

    /**
     * Runs the periodic queue drain scheduled in onActivityCreated; onDestroy shuts it down and
     * puts a fresh executor in its place.
     */
    private ScheduledThreadPoolExecutor m_updateThread = new ScheduledThreadPoolExecutor(1);
    /**
     * Set in onPause and cleared in onResume; while it is true, setUpUI returns without touching
     * any view.
     */
    private boolean m_paused = false;

    /**
     * The filter bar and root view that already carry this fragment's listeners.
     */
    private ChipsInput m_listenedFilterBar = null;
    /**
     * Compared by identity in setupFilterBar, so the global layout listener is added once per
     * inflated root view and not once per call.
     */
    private View m_layoutListenerView = null;

    /**
     * Key of the sort filter. onPause saves it, init restores it from saved state or the launching
     * intent, and onResume sorts the adapter by it; it falls back to the "new" filter when
     * missing.
     */
    private String m_curFilterType = "com.cheftap.filter_new";

    /**
     * Pending list items keyed by recipe id, so a later update of the same recipe replaces an
     * earlier one that has not been applied. The map also serves as its own lock.
     */
    private final HashMap<String, RecipeListItem> m_itemsToUpdate = new HashMap<>();
    /**
     * Pending ids to remove, in arrival order; a list, so a duplicate id is removed twice. It is
     * also the lock for its own access.
     */
    private final ArrayList<String>               m_itemsToRemove = new ArrayList<>();

    /**
     * Overlay that setUpUI hides on every rebuild; this class never shows it.
     */
    private View m_updateShade;

    /**
     * Task that runs in the background to load the recipe list display.
     */
    private static class ListLoader extends AsyncTask<Object, Object, Adapter[]> {

        // Ensure only one instance of this is ever running
        private static boolean         m_loadingLists     = false;
        /**
         * Zero-length array used only as a monitor for the static busy flag, which is shared by
         * all ListLoader instances.
         */
        private static final Object[]  m_loadingListsSync = new Object[0];
        /**
         * Weak reference, so a pending load does not keep a destroyed fragment alive; every step
         * checks get() again before using it.
         */
        private final      WeakReference<RecipeListFragment> m_recipeListFragmentWeakReference;

        /**
         * Keeps only a weak reference to the fragment; the task reads the shared adapter and grid
         * through the fragment's static fields.
         */
        ListLoader(RecipeListFragment listFragment) {
            m_recipeListFragmentWeakReference = new WeakReference<>(listFragment);
        }


        /**
         * The busy flag is tested and set under the lock, so if two loads start together, one
         * builds the adapter and the other returns null. A null result makes onPostExecute return
         * before it touches the flag, so the flag is left for the running load to clear.
         */
        @Override
        protected Adapter[] doInBackground(Object... objects) {

            synchronized (m_loadingListsSync) {
                if (m_loadingLists) {
                    // We are already busy reloading the list, so leave immediately.
                    return null;
                }

                m_loadingLists = true;
            }

            Adapter[] results;

            // onPostExecute returns at once on a null result, so this early exit must clear the
            // busy flag itself, or every later load would be refused.
            if (m_recipeListFragmentWeakReference.get() == null) {
                synchronized (m_loadingListsSync) {
                    m_loadingLists = false;
                }
                return null;
            }

            // Used only to log how long building the adapter took.
            long startTime = System.currentTimeMillis();

            // Builds a complete new adapter from the activity on the background thread; it is
            // merged into the shared adapter later, on the UI thread.
            RecipeAdapter newRecipeAdapter = RecipeAdapter.getAdapter(m_recipeListFragmentWeakReference.get()
                                                                                                        .getActivity());

            Log.i(LOG_TAG, "Time to reload list: " + (System.currentTimeMillis() - startTime) + " miliseconds");

            // Wrapped in a one-element array to match the task's result type; onPostExecute reads
            // index 0 only.
            results = new Adapter[]{ newRecipeAdapter};

            return results;
        }


        /**
         * Runs on the UI thread, so it may change the grid and the static adapter.
         */
        @Override
        protected void onPostExecute(Adapter[] result) {

            // Null means this task found another load running or the fragment gone; either way the
            // flag belongs to someone else or was already cleared.
            if (result == null) {
                return;
            }

            // The fragment went away while the load ran, so the flag is cleared and the result is
            // dropped.
            if (m_recipeListFragmentWeakReference.get() == null) {
                synchronized (m_loadingListsSync) {
                    m_loadingLists = false;
                }
                return;
            }

            // Replace the recipe data of the existing adapter, if there is one,
            // so the current position in the recipe list is kept.
            if (m_adapter != null) {
                m_adapter.copyRecipes((RecipeAdapter) result[0]);
            } else {
                m_adapter = (RecipeAdapter) result[0];
            }

            // Re-attached in both branches, so the grid shows the merged data even if it held
            // another adapter instance before.
            m_gridView.setAdapter(m_adapter);

            // Rebuilds header, filter bar, empty panel and scroll position for the new data.
            m_recipeListFragmentWeakReference.get().setUpUI();

            // Cleared only after the UI rebuild, so any ListLoader that reaches its check before
            // this point returns null.
            synchronized (m_loadingListsSync) {
                m_loadingLists = false;
            }
        }


        /**
         * Runs on the UI thread before the load starts, so the delete header is in the right state
         * during the load; any failure is only logged.
         */
        @Override
        protected void onPreExecute() {

            try {
                if (m_recipeListFragmentWeakReference.get() == null) {
                    return;
                }
                m_recipeListFragmentWeakReference.get().setUpDeleteHeader();
            } catch (Throwable throwable) {
                Log.e(LOG_TAG, "Unable to pre-execute the list load task", throwable);
            }
        }
    }



    /**
     * Wires all listeners, restores state through init, registers the two receivers, and starts
     * the periodic queue drain. It relies on onCreateView having set m_rootView and m_gridView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would never be called for
        // this fragment.
        setHasOptionsMenu(true);
        setMenuVisibility(true);

        // The delete-mode header button asks for confirmation, then deletes every item that the
        // adapter has checked.
        Button button_delete = m_rootView.findViewById(R.id.button_delete);
        button_delete.setOnClickListener(view -> {
            // Captured when the button is pressed, so the dialog count and the deletion use the
            // same list even if the checks change while the dialog is open.
            final ArrayList<String> deleteItems = m_adapter.getItemsToDelete();
            final AlertDialog.Builder deleteAlert = new AlertDialog.Builder(getActivity());
            deleteAlert.setTitle(getString(R.string.cheftap_header_delete_title));
            deleteAlert.setMessage(String.format(getString(R.string.cheftap_header_delete_confirm),
                                                        deleteItems.size()));
            // Deletes in the database, then leaves delete mode and rebuilds; the selection is
            // dropped so setUpUI does not restore it.
            deleteAlert.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
                ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity()));
                dbAdapter.deleteRecipes(deleteItems);
                m_deleteItems = null;
                m_adapter.setViewMode(RecipeAdapter.VIEW_MODE_NORMAL);
                setUpUI();
            });
            // Cancel also leaves delete mode and drops the selection; it does not just close the
            // dialog.
            deleteAlert.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> {
                m_deleteItems = null;
                m_adapter.setViewMode(RecipeAdapter.VIEW_MODE_NORMAL);
                setUpUI();
                dialog.dismiss();
            });

            AlertDialog alert = deleteAlert.create();
            alert.show();
        });

        // Same grid as m_gridView, looked up again by id for context-menu registration and click
        // handling.
        GridView listView = m_rootView.findViewById(R.id.recipe_grid);

        // A long press on a row then goes through onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(listView);

        // Only rows whose class is exactly RecipeListItem open a recipe; other row types returned
        // by the adapter ignore the tap.
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            Object selectedItem = m_adapter.getItem(i);
            if (selectedItem.getClass() == RecipeListItem.class) {
                RecipeListItem item = (RecipeListItem) selectedItem;
                Intent intent = new Intent(getActivity(), RecipeActivity.class);
                intent.putExtra("com.cheftap.recipe_id", item.getId());
                startActivity(intent);
                // Stores one row before the tapped one, so the scroll restore on return places the
                // tapped item just under the top. Example: tapping position 10 stores 9.
                m_adapter.lastPosition = i-1;
            }
        });

        // Get and cache the recipe filter
        m_recipeFilter = m_rootView.findViewById(R.id.recipe_list_filter);
        m_filterBar = m_rootView.findViewById(R.id.filter_bar);

        // Set up the add button
        m_addButton = m_rootView.findViewById(R.id.button_add_recipe);
        // Sets the shared importing flag before opening the add-recipe selector.
        m_addButton.setOnClickListener(v -> {
            m_sIsImporting = true;
            startActivity(new Intent(getActivity(), AddRecipeSelector.class));
        });
        // The button is made visible 1.5 s after the view is set up.
        m_addButton.postDelayed(() -> m_addButton.setVisibility(View.VISIBLE), 1500);

        m_updateShade = m_rootView.findViewById(R.id.update_shade);

        // Hide the add button when scrolling down
        m_gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            // Starts very high, so the first scroll event counts as scrolling up and leaves the
            // button in place.
            private int prevVisibleItem = 1000000;
            // Time of the last move decision; later moves wait at least 320 ms after it.
            private long timestamp      = 0;
            // Resting y of the add button, captured on the first scroll callback.
            private float addButtonPos = 0;

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }


            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Captured lazily, because the button has no layout position until the grid is
                // already scrolling.
                if (addButtonPos == 0) {
                    addButtonPos = m_addButton.getTop();
                }

                long now = System.currentTimeMillis();
                long then = timestamp;
                long diff = now - then;

                // At the top, with nothing visible, or with every item on screen, the button
                // always returns to its resting place.
                if (firstVisibleItem == 0 || visibleItemCount < 1 || visibleItemCount == totalItemCount) {
                    timestamp = System.currentTimeMillis();
                    m_addButton.animate()
                               .y(addButtonPos);
                } else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                    timestamp = System.currentTimeMillis();
                } else if (diff > 320) {
                    if (firstVisibleItem > prevVisibleItem) {
                        timestamp = System.currentTimeMillis();
                        m_addButton.animate()
                                   .y(addButtonPos + 500);
                    } else if (firstVisibleItem < prevVisibleItem) {
                        timestamp = System.currentTimeMillis();
                        m_addButton.animate()
                                   .y(addButtonPos);
                    }
                }

                // Updated on every callback, including ones where no move was allowed, so each
                // direction check compares consecutive callbacks.
                prevVisibleItem = firstVisibleItem;
            }
        });

        // init must run first, because it restores the delete selection and filter type that the
        // header and later setUpUI calls use.
        init(savedInstanceState);
        setUpDeleteHeader();

        // Register the listener for recipe change broadcasts
        Objects.requireNonNull(getActivity()).registerReceiver(m_recipeListChangedReceiver,
                                            new IntentFilter("com.tormedor.cheftap.recipeListChanged"));
        getActivity().registerReceiver(m_requestHighlighItemReceiver,
                                         new IntentFilter("com.tormedor.cheftap.requestHighlightItem"));

        // Reuses the shared adapter when a list is already loaded; otherwise opens SplashActivity
        // and does not build a list here.
        if (m_adapter != null) {
            m_gridView.setAdapter(m_adapter);
            setMode(m_adapter.getMode());
        } else {
            Intent splashIntent = new Intent(getActivity(), SplashActivity.class);
            startActivity(splashIntent);
        }

        // Set up the background thread that updates recipe list UI asynchronously
        m_updateThread.scheduleWithFixedDelay(() -> {
            // Quick exit on empty queues, so idle runs never post work to the UI thread.
            if (m_itemsToUpdate.size() == 0 && m_itemsToRemove.size() == 0) {
                return;
            }

            // During a sync, a batch of more than one item waits until 30 s have passed since the
            // last drain. Example: 5 queued updates and a drain 10 s ago means skip; a single item
            // is applied at once.
            if ((m_itemsToUpdate.size() > 1 || m_itemsToRemove.size() > 1) && SyncAdapter.isSyncing()) {
                // While syncing, give some time before running through the queues
                if (System.currentTimeMillis() - m_lastUpdate < 30000) {
                    return;
                }
            }

            // Stamped before the UI work is posted, so the next run measures the 30 s from now.
            m_lastUpdate = System.currentTimeMillis();

            // Run the following block on the UI thread of this activity
            Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
                try {
                    // Set under each queue's lock, so an item queued after this run started still
                    // counts as a change when it is drained.
                    boolean changed = false;

                    // Set when any updated item changes the sort position, or when anything is
                    // removed.
                    boolean resort = false;
                    synchronized (m_itemsToUpdate) {
                        if (m_itemsToUpdate.size() > 0) {
                            changed = true;
                        }
                        // Update recipes in the recipe adapter
                        for (Map.Entry<String, RecipeListItem> itemEntry : m_itemsToUpdate.entrySet()) {
                            Log.v(LOG_TAG, "Updating: " + itemEntry.getValue().getId());
                            // updateRecipe reports whether the change affects sort order; one true
                            // result is enough to re-sort once after the loop.
                            boolean didResort = m_adapter.updateRecipe(itemEntry.getValue());
                            if (!resort && didResort) {
                                resort = true;
                            }
                        }
                        // Cleared under the same lock that updateRecipe uses to put entries, so an
                        // entry cannot arrive between the loop and the clear and be lost.
                        m_itemsToUpdate.clear();
                    }

                    synchronized (m_itemsToRemove) {
                        // Remove recipes from the recipe adapter
                        if (m_itemsToRemove.size() > 0) {
                            // Every removal forces a re-sort and a notify, even when no updates
                            // were queued.
                            resort = true;
                            changed = true;
                        }
                        for (String id : m_itemsToRemove) {
                            Log.v(LOG_TAG, "Removing: " + id);
                            m_adapter.removeRecipe(id);
                        }
                        m_itemsToRemove.clear();
                    }

                    if (resort) {
                        // If any of the above data has changed, re-sort the list
                        m_adapter.lastPosition = m_gridView.getFirstVisiblePosition();
                        m_adapter.resort();
                        // This broadcast also reaches this fragment's own list-changed receiver,
                        // which runs setUpUI.
                        m_adapter.getContext()
                                 .sendBroadcast(new Intent("com.tormedor.cheftap.recipeListChanged"));

                        // Scroll back to the previous position
                        m_gridView.post(() -> m_gridView.setSelection(m_adapter.lastPosition));
                    }

                    if (changed) {
                        // If the recipe list has changed...
                        m_adapter.notifyDataSetChanged();

                        // Both empty panels are hidden once the list has rows; the search or tag
                        // panel and the general one are separate views.
                        if (getRecipeCount() != 0) {
                            m_rootView.findViewById(R.id.empty)
                                      .setVisibility(View.GONE);
                            m_rootView.findViewById(android.R.id.empty)
                                      .setVisibility(View.GONE);
                        }

                        // Update the activity
                        Activity activity = getActivity();
                        if (activity != null) {
                            // Only MainActivity shows a recipe count; other host activities just
                            // get the options menu refreshed.
                            if (activity instanceof MainActivity) {
                                // If we are in the main app activity, update the recipe count
                                MainActivity mainActivity = (MainActivity) activity;
                                mainActivity.updateRecipeCount(m_adapter.getCount());
                            }

                            // Makes onPrepareOptionsMenu run again, so the now-cooking submenu and
                            // the enabled state of delete follow the changed list.
                            activity.invalidateOptionsMenu();
                        }

                        // Starts a sync after a change only when none is running and more than 30
                        // s have passed since the last one started here.
                        if (!SyncAdapter.isSyncing() && System.currentTimeMillis() - m_lastSyncCheck > 30000) {
                            m_lastSyncCheck = System.currentTimeMillis();
                            SyncService.startSync(activity, true, true, true, false);
                        }
                    }
                } catch (Throwable throwable) {
                    // Errors in the UI-thread block are logged rather than thrown on the main
                    // thread; the queues may already be cleared by then.
                    Log.w(LOG_TAG, throwable);
                }
            });
        }, 5, 3, TimeUnit.SECONDS);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Inflation is skipped when the delete item is already in the menu, so a repeated call does
     * not add the recipe list items twice.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {

        if (menu.findItem(R.id.recipe_list_delete) == null) {
            // only do this if the menu hasn't been already been inflated
            menuInflater.inflate(R.menu.recipe_list, menu);
        }

        super.onCreateOptionsMenu(menu, menuInflater);
    }


    /**
     * Rebuilds the now-cooking submenu from the database on every prepare, and enables delete only
     * when the list has rows.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        try {
            ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity()));
            ArrayList<RecipeListItem> cookingList = dbAdapter.getRecipeListByNowCooking();

            MenuItem nowCookingMenuItem = menu.findItem(R.id.recipe_list_now_cooking);
            if (nowCookingMenuItem != null) {
                if (cookingList.size() > 0) {
                    nowCookingMenuItem.setVisible(true);
                    SubMenu nowCookingSubMenu = nowCookingMenuItem.getSubMenu();

                    // Cleared first, so repeated prepares do not pile up duplicate entries.
                    nowCookingSubMenu.clear();
                    for (RecipeListItem item : cookingList) {
                        // Each entry's id is the hash of the recipe id, and its attached intent
                        // opens RecipeActivity when onOptionsItemSelected does not consume the
                        // selection.
                        MenuItem myIntent = nowCookingSubMenu.add(R.id.recipe_list_now_cooking, item.getId()
                                                                                                    .hashCode(),
                                                                  0, item.getTitle());

                        Intent intent = new Intent(getActivity(), RecipeActivity.class);
                        intent.putExtra("com.cheftap.recipe_id", item.getId());
                        myIntent.setIntent(intent);
                    }

                    // Edit and clear use string resource ids as item ids; onOptionsItemSelected
                    // matches them by those same resource ids.
                    nowCookingSubMenu.add(R.id.menu_now_cooking, R.string.menu_item_edit, 0, R.string.menu_item_edit);
                    nowCookingSubMenu.add(R.id.menu_now_cooking, R.string.menu_item_clear, 0, R.string.menu_item_clear);
                } else {
                    // With nothing being cooked, the whole now-cooking menu entry is hidden.
                    nowCookingMenuItem.setVisible(false);
                }
            }
        } catch (Throwable throwable) {
            // A failure while building the submenu is only logged, so the delete item below is
            // still enabled or disabled.
            Log.w(LOG_TAG, throwable);
        }

        MenuItem menuItem = menu.findItem(R.id.recipe_list_delete);
        // Deleting is offered only when the list has rows; with no adapter, getRecipeCount returns
        // 0 and the item is disabled.
        if (getRecipeCount() != 0) {
            menuItem.setEnabled(true);
        } else {
            menuItem.setEnabled(false);
        }

        super.onPrepareOptionsMenu(menu);
    }


    /**
     * Delegates to DebugUtils with the host activity and returns true, so the menu selection
     * counts as handled.
     */
    private boolean onPurgeMissingPhotos(MenuItem item) {

        DebugUtils.purgeMissingPhotos(getActivity());

        return true;
    }


    /**
     * Delegates to DebugUtils with the host activity and returns true, so the menu selection
     * counts as handled.
     */
    private boolean onMarkAllRecipesModified(MenuItem item) {

        DebugUtils.markAllRecipesModified(getActivity());

        return true;
    }


    /**
     * Delegates to DebugUtils with the host activity and returns true, so the menu selection
     * counts as handled.
     */
    private boolean onImportMissingPhotos(MenuItem item) {

        DebugUtils.importMissingPhotos(getActivity());

        return true;
    }


    /**
     * Delegates to DebugUtils with the host activity and returns true, so the menu selection
     * counts as handled.
     */
    private boolean onDeleteAllRecipes(MenuItem item) {

        DebugUtils.deleteAllRecipes(getActivity());

        return true;
    }


    /**
     * Resolves the long-pressed row through the menu info's position and acts on that recipe. Any
     * failure, such as a row that is not a RecipeListItem, is logged, and the item is passed to
     * super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        try {
            AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            int position = contextMenuInfo.position;

            // The position is an adapter position, so it indexes the same shared adapter that drew
            // the row.
            final RecipeListItem recipeItem = (RecipeListItem) m_adapter.getItem(position);
            final String recipeID = recipeItem.getId();

            switch (item.getItemId()) {
            case R.id.recipe_list_context_view:
                Intent intent = new Intent(getActivity(), RecipeActivity.class);
                intent.putExtra("com.cheftap.recipe_id", recipeID);
                startActivity(intent);

                return true;

            // Loads the full recipe for sharing; if the database has no such recipe, nothing
            // happens but the item still counts as handled.
            case R.id.recipe_list_context_share:
                Recipe selectedRecipe = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity()))
                                                                                                .getRecipe(recipeID);
                if (selectedRecipe != null) {
                    selectedRecipe.share(getActivity());
                }

                return true;

            case R.id.recipe_list_context_edit:
                Intent editIntent = new Intent(getActivity(), AddEditRecipeActivity.class);
                editIntent.putExtra("com.cheftap.recipe_id", recipeID);
                startActivity(editIntent);

                return true;

            // Confirms, then deletes only the database record; the grid is not changed by this
            // method.
            case R.id.recipe_list_context_delete:
                final AlertDialog.Builder deleteAlert = new AlertDialog.Builder(getActivity());
                deleteAlert.setTitle(getString(R.string.delete_recipe_title));
                deleteAlert.setMessage(String.format(getString(R.string.delete_recipe_message),
                                                            recipeItem.getTitle()));

                deleteAlert.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
                    ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity()));
                    dbAdapter.deleteRecipe(recipeID);
                    dialog.dismiss();
                });

                deleteAlert.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> dialog.dismiss());

                AlertDialog alert = deleteAlert.create();
                alert.show();

                return true;

            // Opens tag selection with the recipe's current tags pre-checked and its id attached;
            // the choice comes back as SELECT_TAGS_FOR_RECIPE in scheduleActivityResult.
            case R.id.recipe_list_context_categories:
                Intent tagSelectionIntent = new Intent(getActivity(), TagSelectActivity.class);
                ArrayList<String> selectedTagIdList = new ArrayList<>();
                for (Tag tag : recipeItem.getTags()) {
                    selectedTagIdList.add(tag.getId());
                }
                tagSelectionIntent.putExtra("com.cheftap.selected_tags",
                                            selectedTagIdList.toArray(new String[0]));
                tagSelectionIntent.putExtra("arg_mode_select", true);
                tagSelectionIntent.putExtra("com.cheftap.recipe_id", recipeItem.getId());
                startActivityForResult(tagSelectionIntent, RequestCodes.SELECT_TAGS_FOR_RECIPE);

                return true;

            // Marks the recipe as now cooking and saves it without its items.
            case R.id.recipe_list_context_make:
                recipeItem.getRecipe().setNowCooking();
                ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
                dbAdapter.saveRecipeNoItems(recipeItem.getRecipe());
                return true;

            // Unknown ids fall out of the switch and reach super after the try block.
            default:
            }
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, throwable);
        }

        return super.onContextItemSelected(item);
    }


    /**
     * Inflates the same context menu for every long press on the registered grid.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        MenuInflater menuInflater = Objects.requireNonNull(getActivity()).getMenuInflater();
        menuInflater.inflate(R.menu.recipe_list_context, menu);
    }


    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup rootContainer, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        m_rootView = layoutInflater.inflate(R.layout.recipe_list, rootContainer, false);
        // Overwrites the static grid shared by all instances, so the static adapter and ListLoader
        // now draw into this instance's view.
        m_gridView = m_rootView.findViewById(R.id.recipe_grid);

        if (m_adapter != null) {
            // An existing shared adapter is pointed at the new grid; otherwise setAdapter does
            // this when the adapter is first created.
            m_adapter.setGridView(m_gridView);
        }

        return m_rootView;
    }


    /**
     * Handles the recipe list menu and the now-cooking submenu items. Any failure is logged, and
     * the item is then passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        try {
            Intent intent;

            switch (item.getItemId()) {
            case R.id.recipe_list_delete:
                // Delete mode always switches to list layout first, then enters delete view mode
                // and rebuilds.
                m_adapter.setMode(RecipeAdapter.MODE_LIST);
                m_adapter.setViewMode(RecipeAdapter.VIEW_MODE_DELETE);
                setUpUI();

                return true;

            case R.id.recipe_list_settings:
                showSettings();
                return true;

            case R.id.recipe_list_search:
                Objects.requireNonNull(getActivity()).onSearchRequested();
                return true;

            case R.id.recipe_list_tags:
                selectTags();
                return true;

            // The export needs an AppCompatActivity, so the host is cast to one.
            case R.id.recipe_list_export:
                ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity()))
                                .exportRecipes((AppCompatActivity) getActivity());
                return true;

            case R.id.recipe_list_backup:
                intent = new Intent(getActivity(), BackupRestoreActivity.class);
                startActivity(intent);
                return true;

            // Opens the help page in whatever app handles a view intent for that link.
            case R.id.recipe_list_help:
                Uri uriUrl = Uri.parse("https://kitchenapp.example/knowledge-base/");
                intent = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(intent);
                return true;

            case R.id.recipe_list_feedback:
                // Builds a send intent that carries device information and every file in the log
                // directory as an attachment.
                intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                intent.setType("text/RFC1522");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@kitchenapp.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "ChefTap Logs");
                intent.putExtra(Intent.EXTRA_TEXT, ChefTapApp.getDeviceInfo(Objects.requireNonNull(getActivity())));

                // Add the attachments...
                File logDir = new File(ConfigureLog4J.LOG_DIR);
                String[] logFiles = logDir.list();
                ArrayList<Uri> uris = new ArrayList<>();
                // If the log directory cannot be listed, requireNonNull throws; the catch below
                // logs it and nothing is sent.
                for (String each : Objects.requireNonNull(logFiles)) {
                    File file = new File(logDir.getAbsolutePath() + File.separator + each);
                    // Each log file is exposed as a content URI through the app's FileProvider
                    // authority, so the receiving app can read it.
                    Uri newUri = FileProvider.getUriForFile(Objects.requireNonNull(getActivity()),
                            "com.tormedor.cheftap.beta.provider", file);
                    uris.add(newUri);
                }

                // convert from paths to Android content URIs
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

                startActivity(intent);

                return true;

            // The now-cooking "edit" entry turns on now-cooking mode in the fragment that
            // MainActivity returns, then makes MainActivity show that fragment.
            case R.string.menu_item_edit:
                MainActivity.getRecipeListFragment().setNowCooking(true);
                ((MainActivity) Objects.requireNonNull(getActivity())).switchContent(MainActivity.getRecipeListFragment());
                return true;

            // The now-cooking "clear" entry asks for confirmation through clearNowCooking when the
            // list has rows.
            case R.string.menu_item_clear:
                clearNowCooking();
                return true;

            default:
                // do nothing
            }

        } catch (Throwable throwable) {
            Log.e(LOG_TAG, "", throwable);
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Saves the delete selection and filter type for the next setUpUI and onResume, and stops
     * photo loading; afterwards setUpUI does nothing until onResume.
     */
    @Override
    public void onPause() {

        m_paused = true;

        if (m_adapter != null) {
            m_deleteItems = m_adapter.getItemsToDelete();
            m_curFilterType = m_adapter.getFilterType();
            m_adapter.cancelPhotoLoading();
        }

            // Tell the upgrade service to resume if and when it can now
            RecipeUpgradeService.m_sPauseRecipeUpgrade = false;

        super.onPause();
    }


    /**
     * The old executor is shut down with shutdownNow, which also interrupts any run in progress;
     * queued items stay in the maps.
     */
    @Override
    public void onDestroy() {
        // Stops the periodic drain. A fresh executor starts no thread until a task is scheduled,
        // so an instance that is shown again schedules it anew.
        m_updateThread.shutdownNow();
        m_updateThread = new ScheduledThreadPoolExecutor(1);
        super.onDestroy();
    }


    /**
     * Unregisters both receivers; the exception thrown for a receiver that is not registered is
     * swallowed.
     */
    @Override
    public void onDetach() {
        try {
            if (getActivity() != null) {
                getActivity().unregisterReceiver(m_recipeListChangedReceiver);
                getActivity().unregisterReceiver(m_requestHighlighItemReceiver);
            }
        } catch (Throwable ignore) {
        }

        super.onDetach();
    }


    /**
     * Clears the paused flag before any rebuild, re-sorts by the saved filter, then rebuilds and
     * restores scroll position and the filter bar.
     */
    @Override
    public void onResume() {

        m_paused = false;
        // Tell the upgrade service to stop what it's doing
        RecipeUpgradeService.m_sPauseRecipeUpgrade = true;

        // Re-sorts the shared adapter by the saved filter key and hands it this instance's
        // activity.
        if (m_adapter != null) {
            m_adapter.sort(RecipeListItem.getFilter(m_curFilterType));
            m_adapter.setActivity((AppCompatActivity) getActivity());
        }

        // Update the UI
        setUpUI();
        // Runs after setUpUI, so an out-of-range saved position is reset to 0 against the current
        // count.
        scrollToLastPosition();
        setupFilterBar();

        Handler handler = new Handler();
        // Posted 50 ms later, so the focus moves from the filter bar to the grid after the rebuilt
        // views have settled.
        handler.postDelayed(() -> {
            m_filterBar.clearFocus();
            m_gridView.requestFocus();
        }, 50);


        super.onResume();

    }


    /**
     * Saves tag ids, the delete selection, the scroll position and the filter type; init reads
     * back the filter, the position and the delete selection.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        try {
            // Save the tags list, if any
            ArrayList<String> tagIdList = new ArrayList<>();
            for (Tag tag : m_adapter.getTags()) {
                tagIdList.add(tag.getId());
            }
            savedInstanceState.putStringArray("com.cheftap.selected_tags", tagIdList.toArray(new String[0]));

            // Save the delete list, if any
            savedInstanceState.putStringArray("com.cheftap.delete_items", m_adapter.getItemsToDelete()
                                                                                         .toArray(new String[0]));
        } catch (Throwable throwable) {
            Log.e(LOG_TAG, "Error trying to save deleted items", throwable);
        }

        // Outside the try block, so these two values are not covered by its catch.
        savedInstanceState.putInt("com.cheftap.adapter_position", m_adapter.lastPosition);
        savedInstanceState.putString("com.cheftap.recipe_filter", m_adapter.getFilterType());

        super.onSaveInstanceState(savedInstanceState);
    }


    /**
     * Every result is deferred through scheduleActivityResult, which also waits until the fragment
     * has an activity again.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        scheduleActivityResult(requestCode, resultCode, data);
    }


    /**
     * Does nothing when no list is loaded.
     */
    public void sort(Comparator<RecipeListItem> compareFunction) {

        if (m_adapter != null) {
            m_adapter.sort(compareFunction);
        }
    }


    /**
     * Returns 0 while no adapter exists, so callers treat "not loaded" the same as "empty".
     */
    public int getRecipeCount() {

        if (m_adapter != null) {
            return m_adapter.getCount();
        }

        return 0;
    }


    /**
     * Clears tags and search in the adapter only when they are set, then removes every chip from
     * the bar.
     */
    public void clearFilter() {

        if (m_adapter.getTags().size() > 0) {
            m_adapter.clearTags();
        }

        if (m_adapter.getSearchQuery() != null) {
            m_adapter.clearSearch();
        }

        m_filterBar.removeAllChips();
    }


    /**
     * Saved state wins over the launching intent, and a missing value falls back to the "new"
     * filter.
     */
    private void init(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            m_curFilterType = savedInstanceState.getString("com.cheftap.recipe_filter");
            // The scroll position is restored only when the shared adapter already exists.
            if (m_adapter != null) {
                m_adapter.lastPosition = savedInstanceState.getInt("com.cheftap.adapter_position");
            }

            String[] deleteItems = savedInstanceState.getStringArray("com.cheftap.delete_items");
            if (deleteItems != null) {
                // Only stored here; setUpUI hands it to the adapter when it is in delete view
                // mode.
                setDeleteItems(new ArrayList<>(Arrays.asList(deleteItems)));
            }
        } else {
            m_curFilterType = Objects.requireNonNull(getActivity()).getIntent()
                                                                       .getStringExtra("com.cheftap.recipe_filter");
        }

        if (m_curFilterType == null) {
            m_curFilterType = "com.cheftap.filter_new";
        }
    }


    /**
     * Does nothing without an adapter. Delete mode shows both headers, hides the filter row and
     * snapshots the selection; any other view mode hides the headers and rebuilds the filter bar.
     */
    private void setUpDeleteHeader() {

        if (m_adapter != null) {
            if (m_adapter.getViewMode() == RecipeAdapter.VIEW_MODE_DELETE) {
                m_rootView.findViewById(R.id.recipe_list_delete_header)
                          .setVisibility(View.VISIBLE);
                m_rootView.findViewById(R.id.cheftap_header_delete)
                          .setVisibility(View.VISIBLE);
                m_recipeFilter.setVisibility(View.GONE);

                m_deleteItems = m_adapter.getItemsToDelete();
            } else {
                m_rootView.findViewById(R.id.recipe_list_delete_header)
                          .setVisibility(View.GONE);
                m_rootView.findViewById(R.id.cheftap_header_delete)
                          .setVisibility(View.GONE);
                setupFilterBar();
            }
        }
    }


    /**
     * Tags take priority and are joined with ", ", for example "Dinner, Quick". Otherwise only the
     * last-search filter produces text, using the saved "LastSearch" term; every other filter
     * gives an empty string.
     */
    private String getSubheader() {

        if (m_adapter.getTags()
                     .size() > 0) {
            StringBuilder result = new StringBuilder();
            for (Tag tag : m_adapter.getTags()) {
                if (result.length() > 0) {
                    result.append(", ");
                }
                result.append(tag.getTagText());
            }
            return result.toString();
        } else if (m_adapter.getFilterType()
                            .equals("com.cheftap.filter_a_z")) {
            return "";
        } else if (m_adapter.getFilterType()
                            .equals("com.cheftap.filter_favorite")) {
            return "";
        } else if (m_adapter.getFilterType()
                            .equals("com.cheftap.filter_last_search")) {
            SharedPreferences prefs = Preferences.getDefaultSharedPreferences(getActivity(), true);
            String fullSearchTerm = prefs.getString("LastSearch", "");
            return String.format(m_rootView.getContext()
                                           .getString(R.string.recipe_list_sort_containing), fullSearchTerm);
        } else if (m_adapter.getFilterType()
                            .equals("com.cheftap.filter_new")) {
            return "";
        } else if (m_adapter.getFilterType()
                            .equals("com.cheftap.filter_recent")) {
            return "";
        } else if (m_adapter.getFilterType()
                            .equals("com.cheftap.filter_viewed")) {
            return "";
        }

        return "";
    }


    /**
     * Opens tag selection with the adapter's current tags pre-checked; the choice returns as
     * SELECT_TAGS.
     */
    public void selectTags() {

        Intent categoryListIntent = new Intent(getActivity(), TagSelectActivity.class);
        ArrayList<String> selectedTagList = new ArrayList<>();

        for (Tag tag : m_adapter.getTags()) {
            selectedTagList.add(tag.getId());
        }

        categoryListIntent.putExtra("com.cheftap.selected_tags", selectedTagList.toArray(new String[0]));

        startActivityForResult(categoryListIntent, RequestCodes.SELECT_TAGS);
    }


    /**
     * When the now-cooking list is empty, the subset is cleared at once without asking; otherwise
     * the user must confirm before the database list is cleared.
     */
    public void clearNowCooking() {

        if (m_adapter.getCount() == 0) {
            m_adapter.clearSubset();
            setUpUI();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.now_cooking_clear_title);
            builder.setMessage(R.string.now_cooking_clear_body);

            // Confirming clears the database list, refreshes the options menu so the submenu
            // hides, and leaves now-cooking mode in the adapter.
            builder.setPositiveButton(R.string.button_text_yes, (dialog, which) -> {
                ChefTapDBAdapter databaseAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity()));
                databaseAdapter.clearNowCooking();

                getActivity().invalidateOptionsMenu();
                setNowCooking(false);

                dialog.dismiss();
            });

            builder.setNegativeButton(R.string.button_text_no, (dialog, which) -> dialog.dismiss());

            AlertDialog alert = builder.create();
            alert.show();
        }
    }


    /**
     * Drops every filter: the adapter's subset, typed text and chips; it then hides the clear
     * button and rebuilds.
     */
    public void clearSubset() {

        m_adapter.clearSubset();
        m_filterBar.setText(null);
        m_filterBar.removeAllChips();
        m_filterBar.clearFocus();
        m_clearButton.setVisibility(View.GONE);

        setUpUI();
    }


    /**
     * Every branch runs inside the delayed post, so all result handling happens at least 500 ms
     * after the result arrives.
     */
    public void scheduleActivityResult(final int requestCode, final int resultCode, final Intent data) {

        final Handler clickHandler;
        clickHandler = new Handler();
        // Runs 500 ms later. While the fragment has no activity, it re-posts itself every 500 ms
        // until the fragment has been destroyed.
        clickHandler.postDelayed((() -> {
            // While the fragment has no activity, it re-posts itself until the fragment is
            // destroyed.
            if (getActivity() == null) {
                // If for some reason the activity is null, reschedule
                if (getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                    scheduleActivityResult(requestCode, resultCode, data);
                }
                return;
            }

            switch (requestCode) {
                case RequestCodes.SELECT_TAGS:
                    if (resultCode == Activity.RESULT_OK) {
                        if (data != null) {
                            // If tags were selected...
                            String[] selectedTagsArray = data.getStringArrayExtra("com.cheftap.selected_tags");
                            if (selectedTagsArray != null) {
                                // An empty selection means the user cleared everything, so all
                                // filters are removed.
                                if (selectedTagsArray.length == 0) {
                                    // If list was cleared, remove all tags
                                    clearFilter();
                                    setUpUI();
                                } else if (selectedTagsArray[0].equalsIgnoreCase(getString(R.string.uncategorized))) {
                                    clearSubset();
                                    clickHandler.postDelayed(() -> {
                                        ArrayList<Tag> tagList = new ArrayList<>();
                                        tagList.add(new Tag(getString(R.string.uncategorized),
                                                                   getString(R.string.uncategorized)));
                                        setTags(tagList, m_andOrTags);
                                    }, 50);
                                } else {
                                    // Else check which new tags were selected and actually add those...
                                    ArrayList<String> selectedIdList = new ArrayList<>(Arrays.asList(selectedTagsArray));
                                    ArrayList<Tag> selectedTagList = ChefTapDBAdapter.getInstance(getActivity()).getTags(selectedIdList);
                                    String tagTypeString = data.getStringExtra("com.cheftap.selected_tag_type");
                                    int tagType = RecipeAdapter.FILTER_AND;
                                    if (!tagTypeString.equals("com.cheftap.filter_category_and")) {
                                        tagType = RecipeAdapter.FILTER_OR;
                                    }
                                    setTags(selectedTagList, tagType);
                                }
                            }
                        } else {
                            Log.w(LOG_TAG, "TagSelectActivity returned no results!");
                        }
                    }
                    break;
                // Only a failed or cancelled invite produces feedback, as a long toast.
                case RequestCodes.APP_INVITE_SHARE_RECIPE:
                    if (resultCode != Activity.RESULT_OK) {
                        Toast.makeText(getContext(), R.string.share_recipe_send_failed, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Replaces a single recipe's tags from the selection and saves it without its
                // items; the list filter is not changed.
                case RequestCodes.SELECT_TAGS_FOR_RECIPE:
                    if (data != null) {
                        // Update the tags of a single recipe
                        String[] selectedTagsArray = data.getStringArrayExtra("com.cheftap.selected_tags");
                        if (selectedTagsArray != null) {
                            ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
                            String recipeId = data.getStringExtra("com.cheftap.recipe_id");
                            if (recipeId != null) {
                                Recipe recipe = dbAdapter.getRecipeNoItems(recipeId, true);
                                // An empty selection strips every tag from the recipe.
                                if (selectedTagsArray.length == 0) {
                                    recipe.getTags().clear();
                                    dbAdapter.saveRecipeNoItems(recipe);
                                } else if (selectedTagsArray[0].equalsIgnoreCase(getString(R.string.uncategorized))) {
                                    // The "uncategorized" entry is not expected here, so it is
                                    // only logged and the recipe is left unchanged.
                                    Log.wtf(LOG_TAG, "Recipe display allowed the 'untagged' tag to be added!!!!");
                                } else {
                                    // The tag list is cleared before setTags, so the saved recipe
                                    // carries exactly the chosen tags.
                                    ArrayList<Tag> recipeTags = dbAdapter.getTags(new ArrayList<>(Arrays.asList(selectedTagsArray)));
                                    recipe.getTags().clear();
                                    recipe.setTags(recipeTags, true);
                                    dbAdapter.saveRecipeNoItems(recipe);
                                }
                            }
                        }
                    } else {
                        Log.w(LOG_TAG, "TagSelectActivity returned no results!");
                    }
                    break;
                default:
                    onActivityResult(requestCode, resultCode, data);
            }
        }), 500);
    }


    /**
     * The load runs on the shared thread-pool executor, so it can overlap other tasks;
     * ListLoader's own flag stops two loads from running together.
     */
    public void reloadLists() {

        // Load lists in async task to leave UI thread available
        ListLoader listLoader = new ListLoader(RecipeListFragment.this);
        listLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Object[]) null);
    }


    /**
     * Central rebuild: skipped while paused. It creates the adapter if missing, applies the delete
     * selection, saves scroll position, then refreshes the header, layout mode, filter bar,
     * slide-out and empty state.
     */
    private void setUpUI() {

        if (m_paused) {
            return;
        }

        Log.i(LOG_TAG, "setUpUI() called");

        ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
        // The fast-scroll setting is read again on each rebuild, so a change in settings takes
        // effect here.
        m_gridView.setFastScrollEnabled(prefs.getBoolean("fast_scroll", false));

        if (m_adapter == null) {
            // Lazily builds the shared adapter when no list exists yet.
            setAdapter(getActivity());
        }

        if (m_adapter.getViewMode() == RecipeAdapter.VIEW_MODE_DELETE) {
            // In delete view mode the selection saved by onPause or init is handed back to the
            // adapter; normal view mode drops it.
            if (m_deleteItems != null) {
                m_adapter.setItemsToDelete(m_deleteItems);
            }
        } else if (m_adapter.getViewMode() == RecipeAdapter.VIEW_MODE_NORMAL) {
            m_deleteItems = null;
        }

        // Remember the current scroll position, once the grid has laid out rows
        if (m_gridView.getChildCount() > 0) {
            m_adapter.lastPosition = m_gridView.getFirstVisiblePosition();
        }

        setUpDeleteHeader();
        setMode(m_adapter.getMode());

        m_updateShade.setVisibility(View.GONE);

        setupFilterBar();
        reloadSlideout();

        // Posted, so the selection is applied after the grid lays out; the grid and adapter are
        // checked again because they may change before it runs.
        m_gridView.post(() -> {
            try {
                if (m_gridView != null && m_adapter != null) {
                    m_gridView.setSelection(m_adapter.lastPosition);
                }
            } catch (Throwable throwable) {
                Log.w(LOG_TAG, throwable);
            }
        });

        // Chooses the empty panel in this order: now cooking, then search (with or without tags),
        // then tags alone, then a list with no filter at all.
        if (getRecipeCount() == 0) {
            // There is no recipe list to show! So show the empty grid view
            String searchQuery = m_adapter.getSearchQuery();
            ArrayList<Tag> tags = m_adapter.getTags();

            // An empty now-cooking list gets a link that leaves now-cooking mode through
            // clearNowCooking.
            if (m_adapter.isNowCooking()) {
                m_rootView.findViewById(R.id.empty)
                          .setVisibility(View.VISIBLE);
                TextView emptyNowCookingTitleView = m_rootView.findViewById(R.id.empty_search_title);
                emptyNowCookingTitleView.setText(getString(R.string.recipe_list_empty_make_title));

                TextView emptyNowCookingTextView = m_rootView.findViewById(R.id.empty_search_body);
                emptyNowCookingTextView.setText(R.string.recipe_list_empty_make_body);

                TextView emptyNowCookingLinkView = m_rootView.findViewById(R.id.empty_search_link);
                emptyNowCookingLinkView.setText(
                        Html.fromHtml("<a href='#'>" + getString(R.string.recipe_list_empty_make_link) + "</a>"));
                emptyNowCookingLinkView.setVisibility(View.VISIBLE);
                emptyNowCookingLinkView.setOnClickListener(v -> clearNowCooking());
            } else if (searchQuery != null) {
                m_rootView.findViewById(R.id.empty)
                          .setVisibility(View.VISIBLE);
                // Search alone offers two links: search tips (tour step 1) and the same query as a
                // web search.
                if (tags.size() == 0) {
                    TextView emptySearchTitleView = m_rootView.findViewById(R.id.empty_search_title);
                    emptySearchTitleView.setText(String.format(getString(R.string.recipe_list_empty_search_title),
                                                                      searchQuery));

                    TextView emptySearchTextView = m_rootView.findViewById(R.id.empty_search_body);
                    emptySearchTextView.setText(String.format(getString(R.string.recipe_list_empty_search_body),
                                                                     searchQuery));

                    TextView emptySearchLinkView = m_rootView.findViewById(R.id.empty_search_link);
                    emptySearchLinkView.setOnClickListener(v -> {
                        // Show search tips...
                        Intent helpIntent = new Intent(getActivity(), TourActivity.class);
                        helpIntent.putExtra("com.cheftap.product_tour", "com.cheftap.tour_new");
                        helpIntent.putExtra("com.cheftap.step_number", 1);
                        helpIntent.putExtra("com.cheftap.from_help", true);
                        startActivity(helpIntent);
                    });
                    emptySearchLinkView.setText(Html.fromHtml("<a href='#'>" + String.format(
                            getString(R.string.recipe_list_empty_search_link), searchQuery) + "</a>"));
                    emptySearchLinkView.setVisibility(View.VISIBLE);

                    TextView emptyWebSearchLinkView = m_rootView.findViewById(R.id.empty_search_link_web);
                    emptyWebSearchLinkView.setOnClickListener(v -> {
                        // Show search results on web...
                        Intent webSearchViewIntent = new Intent(getActivity(), FeedViewActivity.class);
                        webSearchViewIntent.putExtra("com.cheftap.search_term", searchQuery);
                        startActivity(webSearchViewIntent);
                    });
                    emptyWebSearchLinkView.setText(Html.fromHtml("<a href='#'>" + String.format(
                            getString(R.string.recipe_list_empty_search_link_web), searchQuery) + "</a>"));
                    emptyWebSearchLinkView.setVisibility(View.VISIBLE);
                } else {
                    // Search combined with tags names both in the title and hides both links.
                    TextView emptySearchTitleView = m_rootView.findViewById(R.id.empty_search_title);
                    String tagsList = Tag.getTagString(tags);
                    emptySearchTitleView.setText(String.format(getString(R.string.recipe_list_empty_search_tags_title),
                                                                      searchQuery, tagsList));

                    TextView emptySearchTextView = m_rootView.findViewById(R.id.empty_search_body);
                    emptySearchTextView.setText(String.format(getString(R.string.recipe_list_empty_search_tags_body),
                                                                     searchQuery));

                    m_rootView.findViewById(R.id.empty_search_link)
                              .setVisibility(View.GONE);
                    m_rootView.findViewById(R.id.empty_search_link_web)
                              .setVisibility(View.GONE);
                }
            } else if (tags.size() > 0) {
                m_rootView.findViewById(R.id.empty)
                          .setVisibility(View.VISIBLE);

                TextView emptyTagsTitleView = m_rootView.findViewById(R.id.empty_search_title);
                String tagsList = Tag.getTagString(tags);
                emptyTagsTitleView.setText(String.format(getString(R.string.recipe_list_empty_tags_title), tagsList));

                TextView emptyTagsTextView = m_rootView.findViewById(R.id.empty_search_body);
                emptyTagsTextView.setText(R.string.recipe_list_empty_tags_body);

                TextView emptyTagsLinkView = m_rootView.findViewById(R.id.empty_search_link);
                emptyTagsLinkView.setText(Html.fromHtml("<a href='#'>"
                                                                + String.format(
                        getString(R.string.recipe_list_empty_tags_link), tags.get(0)
                                                                                    .getTagText()) + "</a>"));
                emptyTagsLinkView.setVisibility(View.VISIBLE);
                emptyTagsLinkView.setOnClickListener(v -> {
                    Intent intent = new Intent(getActivity(), TagBulkRecipeList.class);
                    intent.putExtra("com.cheftap.selected_tag", tags.get(0)
                                                                      .getId());
                    startActivity(intent);
                });

                TextView emptySearchLinkWebView = m_rootView.findViewById(R.id.empty_search_link_web);
                emptySearchLinkWebView.setText(Html.fromHtml("<a href='#'>" + String.format(getString(
                        R.string.recipe_list_empty_search_link_web), tags.get(0)
                                                                                               .getTagText()) + "</a>"));
                emptySearchLinkWebView.setVisibility(View.VISIBLE);

                emptySearchLinkWebView.setOnClickListener(v -> {
                    // Show search results on web...
                    Intent webSearchViewIntent = new Intent(getContext(), FeedViewActivity.class);
                    webSearchViewIntent.putExtra("com.cheftap.search_term", tags.get(0)
                                                                                      .getTagText());
                    startActivity(webSearchViewIntent);
                });
            } else {
                // With no filter and no rows, the general empty panel is shown, and the filtered
                // panel is hidden below.
                m_rootView.findViewById(android.R.id.empty)
                          .setVisibility(View.VISIBLE);

                ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
                UserInfo userInfo = dbAdapter.getCurrentUser();
                Button signInButton = m_rootView.findViewById(R.id.sign_in_button);
                // With no signed-in user, the button opens sign-in; otherwise it becomes a sync
                // button.
                if (userInfo == null) {
                    signInButton.setOnClickListener(v -> ((MainActivity) Objects.requireNonNull(getActivity())).showSignIn());
                } else {
                    View dlText = m_rootView.findViewById(R.id.have_an_account);
                    dlText.setVisibility(View.INVISIBLE);

                    TextView signInText = m_rootView.findViewById(R.id.sign_in_to_dl);
                    signInText.setText(R.string.sync_recipes_hint);

                    signInButton.setText(R.string.sync_now);
                    // Starts a sync and opens the sliding menu when sliding is enabled and its
                    // touch mode allows it.
                    signInButton.setOnClickListener(v -> {
                        SplashActivity.sendStatus(getActivity(), "Starting sync");
                        SyncService.startSync(getActivity(), true, true, false, false);

                        // Open the Sliding Menu if possible...
                        SlidingMenu sm = ((SlidingFragmentActivity) Objects.requireNonNull(getActivity())).getSlidingMenu();
                        if (sm.isSlidingEnabled() && sm.getTouchModeAbove() != SlidingMenu.TOUCHMODE_NONE) {
                            sm.showMenu(true);
                        }
                    });
                }

                Button clipButton = m_rootView.findViewById(R.id.clip_tips_button);
                clipButton.setOnClickListener(v -> Server.launchClipTips(getContext()));

                m_rootView.findViewById(R.id.empty)
                          .setVisibility(View.GONE);

                // If there are recipes in the database, but we don't seem to be loading them, force
                // a reload of the activity...
                ChefTapDBAdapter dbAdapter2 = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity()));
                // The database has recipes while the shared adapter shows none, so the adapter is
                // dropped and the activity restarts through SplashActivity. Example: 40 recipes
                // stored and 0 rows shown leads to a restart.
                if (dbAdapter2.getRecipeCount() > 0) {
                    m_adapter = null;
                    getActivity().finish();
                    Intent splashIntent = new Intent(getActivity(), SplashActivity.class);
                    startActivity(splashIntent);
                }
            }
        } else {
            // Panels are hidden when a filter explains the row count or when the count matches the
            // database. Example: no filter, 52 stored and 50 shown, so the list is reloaded.
            if (m_adapter.isNowCooking() || m_adapter.getSearchQuery() != null
                    || m_adapter.getTags()
                                .size() != 0
                    || ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getRecipeCount()
                       == m_adapter.getCount()) {
                m_rootView.findViewById(R.id.empty)
                          .setVisibility(View.GONE);
                m_rootView.findViewById(android.R.id.empty)
                          .setVisibility(View.GONE);
            } else {
                reloadLists();
            }
        }
    }


    /**
     * Clicks on individual settings are ignored; only dismissing the dialog re-applies the
     * fast-scroll setting.
     */
    public void showSettings() {

        SettingListDialogFragment dialogFragment = SettingListDialogFragment.newInstance(new SettingListDialogFragment.Listener() {
            @Override
            public void onSettingClicked(SettingListDialogFragment.SettingInfo info) {
            }


            @SuppressWarnings("ConstantConditions")
            @Override
            public void onDissmissed() {
                if (m_gridView != null) {
                    ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
                    m_gridView.setFastScrollEnabled(prefs.getBoolean("fast_scroll", false));
                }
            }
        });
        dialogFragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), "SettingListDialogFragment");
    }


    /**
     * Refreshes MainActivity's slide-out and recipe count, then re-prepares the options menu;
     * failures are only logged.
     */
    private void reloadSlideout() {

        try {
            AppCompatActivity activity = (AppCompatActivity) getActivity();

            if (activity != null) {
                if (activity instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) activity;
                    mainActivity.reloadSlideout();
                    mainActivity.updateRecipeCount(m_adapter.getCount());
                }
                activity.invalidateOptionsMenu();
            }
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, throwable);
        }
    }


    /**
     * Resets a saved position that is past the end to 0 before scrolling. Example: position 30
     * with 12 rows scrolls to 0.
     */
    private void scrollToLastPosition() {

        try {
            if (m_adapter != null) {
                if (m_adapter.lastPosition >= m_adapter.getCount()) {
                    m_adapter.lastPosition = 0;
                }
                m_gridView.setSelection(m_adapter.lastPosition);
            }
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, throwable);
        }
    }


    /**
     * Rebuilds the chips from adapter state with the chip listener muted, wires the and/or, clear
     * and layout listeners, and sets the visibility of the now-cooking header.
     */
    private void setupFilterBar() {

        m_filterBar = m_rootView.findViewById(R.id.filter_bar);
        m_andOrButton = m_rootView.findViewById(R.id.and_or_buttons);

        // Set up and/or buttons...
        m_andOrButton.setOnClickedButtonListener(position -> {
            switch (position) {
            case 0:
                m_andOrTags = RecipeAdapter.FILTER_AND;
                break;

            case 1:
                m_andOrTags = RecipeAdapter.FILTER_OR;
                break;

            default:
            }
            new Handler().postDelayed(() -> {
                setTags(m_adapter.getTags(), m_andOrTags);
            }, 250);
        });

        // Mutes the chip callbacks while chips are removed and re-added from adapter state.
        m_ignoreChipListener = true;

        // The listener is added once per ChipsInput instance, so repeated rebuilds do not give the
        // same bar multiple callbacks.
        if (m_listenedFilterBar != m_filterBar) {
            m_filterBar.addChipsListener(this);
            m_listenedFilterBar = m_filterBar;
        }
        m_filterBar.removeAllChips();

        // If there's no recipe adapter yet, populate it...
        Context context = getActivity();
        // Creates the shared adapter if needed, because the chips below are rebuilt from its tags
        // and search term.
        if (m_adapter == null) {
            setAdapter(getActivity());
        }
        int tagCount = m_adapter.getTags()
                             .size();
        String searchTerm = m_adapter.getSearchQuery();
        boolean nowCooking = m_adapter.isNowCooking();

        EditText filterBar = m_filterBar.getEditText();
        // The inner edit text gets no input type, and its clicks do nothing.
        filterBar.setInputType(InputType.TYPE_NULL);
        filterBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        m_clearButton = m_rootView.findViewById(R.id.clear_button);
        m_clearButton.setOnClickListener(v -> clearSubset());

        setFilterBarVisibility();

        // In now-cooking mode the make header and icon replace the chips; the bar is made
        // invisible, not gone, and the clear button stays available.
        if (nowCooking) {
            m_rootView.findViewById(R.id.make_icon)
                      .setVisibility(View.VISIBLE);
            ((TextView) m_rootView.findViewById(R.id.make_header)).setVisibility(View.VISIBLE);

            m_filterBar.setVisibility(View.INVISIBLE);
            m_clearButton.setVisibility(View.VISIBLE);
        } else {
            m_rootView.findViewById(R.id.make_header)
                      .setVisibility(View.GONE);
            m_rootView.findViewById(R.id.make_icon)
                      .setVisibility(View.GONE);

            m_filterBar.setVisibility(View.VISIBLE);

            // Recreate the search term chip...
            if (searchTerm != null) {
                // The search term chip is re-created from the adapter's query, with a magnifier
                // icon.
                m_filterBar.addChip(Objects.requireNonNull(context)
                                           .getDrawable(R.drawable.ic_magnify_grey600_18dp), searchTerm, "");
            }

            // Recreate the search tag chips...
            // Start by making a copy since we will be consuming it...
            int minChips = 1;
            ArrayList<Tag> tagsCopy = new ArrayList<>();
            if (m_adapter != null) {
                tagsCopy = (ArrayList<Tag>) m_adapter.getTags()
                                              .clone();
            }

            // Sort the tags by length
            Collections.sort(tagsCopy, new Tag.SortByLength());

            // Re-create chips by adding long-named and short-named tag chips in alternating fashion...
            boolean addLongChip = true;

            if (tagsCopy.size() > minChips) {
                m_andOrButton.setVisibility(View.VISIBLE);
            } else {
                m_andOrButton.setVisibility(View.GONE);
            }

            while (tagsCopy.size() > 0) {
                Tag chipTag;
                if (addLongChip) {
                    chipTag = tagsCopy.remove(0);
                } else {
                    chipTag = tagsCopy.remove(tagsCopy.size() - 1);
                }
                addLongChip = !addLongChip;

                TagChip chip = new TagChip(chipTag, context.getDrawable(R.drawable.ic_tag_grey600_18dp));

                m_filterBar.addChip(chip);
                m_clearButton.setVisibility(View.VISIBLE);
            }

            // Hide keyboard when search bar is not visible
            if (m_layoutListenerView != m_rootView) {
                m_layoutListenerView = m_rootView;
                m_rootView.getViewTreeObserver()
                          .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                              private int previousHeightDiff = -1;

                              @Override
                              public void onGlobalLayout() {
                                  Rect r = new Rect();
                                  m_rootView.getWindowVisibleDisplayFrame(r);
                                  int screenHeight = m_rootView.getRootView()
                                                                .getHeight();
                                  int visibleHeight = r.bottom - r.top;
                                  int heightDifference = screenHeight - visibleHeight;

                                  if (heightDifference != previousHeightDiff && getContext() != null) {
                                      previousHeightDiff = heightDifference;
                                      // Example: root 2000 px, visible 1900 px, a difference of
                                      // 100 px, which is under 200 dp at any density of 0.5 or
                                      // more, so focus leaves the bar.
                                      if (heightDifference < GraphicsUtils.dp2pixels(getContext(), 200)) {
                                          m_filterBar.clearFocus();
                                          m_gridView.requestFocus();
                                      }
                                  }
                              }
                          });
            }

            // Unmuted only at the end of this branch; in now-cooking mode the chip callbacks stay
            // muted.
            m_ignoreChipListener = false;
        }
    }


    /**
     * The filter row and clear button show when the bar holds any chip or a now-cooking list is
     * active; otherwise both are gone.
     */
    public void setFilterBarVisibility() {

        if (m_filterBar.getChips()
                       .size() > 0 || m_adapter.isNowCooking()) {
            m_clearButton.setVisibility(View.VISIBLE);
            m_recipeFilter.setVisibility(View.VISIBLE);
        } else {
            // If there is no filtering occurring, then don't show the filter bar...
            m_clearButton.setVisibility(View.GONE);
            m_recipeFilter.setVisibility(View.GONE);
        }
    }


    /**
     * Returns early only when no titles are given and either no filter type or adapter exists or
     * the filter type is unchanged. Example: a second search while "last search" is already
     * active, with no titles, returns here.
     */
    public void setFilter(Context context, String filterType, ArrayList<String> titles, String subheader) {

        if (filterType == null || m_adapter == null || filterType.equals(m_adapter.getFilterType())) {
            if (titles == null) {
                return;
            }
        }

        // Reached without an adapter only when titles are given, and then requireNonNull throws.
        int mode = Objects.requireNonNull(m_adapter).getMode();

        // The new results are built with the current layout mode and copied into the existing
        // shared adapter, so the grid keeps its adapter.
        RecipeAdapter newAdapter = RecipeAdapter.getAdapter(filterType, titles, context, m_gridView, mode);

        setNowCooking(false);
        m_adapter.setSearchResults(newAdapter);

        setUpUI();
    }


    /**
     * Only stored; setUpUI applies it to the adapter when delete view mode is active.
     */
    public void setDeleteItems(ArrayList<String> deleteItems) {

        m_deleteItems = deleteItems;
    }


    /**
     * Does nothing without a grid or adapter. List and picture layouts take their column counts
     * from integer resources; any other mode is ignored.
     */
    public void setMode(int mode) {

        if (m_gridView != null && m_adapter != null) {
            switch (mode) {
            case RecipeAdapter.MODE_LIST:
                try {
                    m_gridView.setAdapter(m_adapter);
                    m_gridView.setNumColumns(m_rootView.getContext()
                                                               .getResources()
                                                               .getInteger(R.integer.num_list_cols));
                    m_adapter.setMode(RecipeAdapter.MODE_LIST);
                } catch (Throwable throwable) {
                    Log.w(LOG_TAG, throwable);
                }
                break;

            case RecipeAdapter.MODE_PICTURE:
                try {
                    m_gridView.setNumColumns(m_rootView.getContext()
                                                               .getResources()
                                                               .getInteger(R.integer.num_image_cols));
                    m_gridView.setAdapter(m_adapter);
                    m_adapter.setMode(RecipeAdapter.MODE_PICTURE);
                } catch (Throwable throwable) {
                    Log.w(LOG_TAG, throwable);
                }
                break;

            default:
                // Do nothing
            }
        }
    }


    /**
     * Acts only on a real change. Entering now-cooking mode clears the filters and rebuilds;
     * leaving only clears the adapter's flag. Either way the current mode is broadcast.
     */
    public void setNowCooking(boolean isNowCooking) {

        if (isNowCooking != m_adapter.isNowCooking()) {
            if (isNowCooking) {
                clearFilter();
                m_adapter.setNowCooking();
                setUpUI();
            } else {
                m_adapter.clearNowCooking();
            }

            broadcastCurrentMode();
        }
    }


    /**
     * Tags always replace now-cooking mode, and the UI is rebuilt with the new tag filter.
     */
    public void setTags(ArrayList<Tag> tagList, int andOr) {

        setNowCooking(false);
        m_adapter.setTags(tagList, andOr);
        setUpUI();
    }


    /**
     * Reports normal view mode while no adapter exists.
     */
    public int getViewMode() {

        if (m_adapter != null) {
            return m_adapter.getViewMode();
        }
        return RecipeAdapter.VIEW_MODE_NORMAL;
    }


    /**
     * Changes the adapter's view mode and rebuilds at once.
     */
    public void setViewMode(int mode) {

        m_adapter.setViewMode(mode);
        setUpUI();
    }


    public void updateRecipe(Recipe recipe, Context context) {

        // Collect up recipes to be updated asynchronously
        // Queued 500 ms later on the UI thread, also while the list is closed, and applied by the
        // update task on its next run. The given context supplies the id and the list item.
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> {
                    synchronized (m_itemsToUpdate) {
                        Log.i(LOG_TAG, "Updating: " + recipe.getTitle());
                        // Keyed by the id from the given context, so a newer version of the same
                        // recipe replaces an older pending one.
                        m_itemsToUpdate.put(recipe.getId(context), new RecipeListItem(context, recipe));
                    }
                }, 500);
    }


    /**
     * Queued at once, while updateRecipe queues only after 500 ms. Within one drain, updates are
     * applied before removals, so a recipe queued in both is removed.
     */
    public void removeRecipe(String recipeId) {

        // Collect recipes to be removed asynchronously
        synchronized (m_itemsToRemove) {
            m_itemsToRemove.add(recipeId);
        }
    }


    /**
     * Clears the shared adapter on the UI thread. Without an activity the call throws, and the
     * outer catch logs it.
     */
    public void clearRecipeList() {

        try {
            getActivity().runOnUiThread(() -> {
                try {
                    if (m_adapter != null) {
                        m_adapter.clearRecipeList();
                    }
                } catch (Throwable throwable) {
                    Log.w(LOG_TAG, throwable);
                }
            });
        } catch (Throwable throwable) {
            Log.w(LOG_TAG, throwable);
        }
    }


    /**
     * Receiver for recipe list change broadcasts.
     */
    final BroadcastReceiver m_recipeListChangedReceiver = new BroadcastReceiver() {
                                                                         @Override
                                                                         public void onReceive(Context context,
                                                                                               Intent intent) {
                                                                             // Rebuilds on every list-changed broadcast,
                                                                             // including the one the queue drain sends after
                                                                             // re-sorting.
                                                                             setUpUI();
                                                                         }
                                                                     };

    /**
     * Receiver for request to highlight a particular item.
     */
    final BroadcastReceiver m_requestHighlighItemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Answers each highlight request with the current layout mode.
            broadcastCurrentMode();
        }
    };


    /**
     * Sends "list" or "pictures" as the highlight extra; without an adapter, the intent carries no
     * extra.
     */
    private void broadcastCurrentMode() {

        Intent highlightIntent = new Intent("com.tormedor.cheftap.highlighMenuItem");

        if (m_adapter != null) {
            if (m_adapter.getMode() == RecipeAdapter.MODE_LIST) {
                highlightIntent.putExtra("com.cheftap.highlight_item", "list");
            } else {
                highlightIntent.putExtra("com.cheftap.highlight_item", "pictures");
            }
        }

        m_rootView.getContext()
                  .sendBroadcast(highlightIntent);
    }


    /**
     * Replaces the shared adapter with a freshly built one and points it at the current static
     * grid.
     */
    public static void setAdapter(Context context) {

        m_adapter = RecipeAdapter.getAdapter(context);
        m_adapter.setGridView(m_gridView);
    }


    public static RecipeAdapter getAdapter() {

        return m_adapter;
    }


    /**
     * With no loaded list, restarts at SplashActivity with CLEAR_TOP, finishes the caller and
     * returns false.
     */
    public static boolean checkRecipesLoaded(AppCompatActivity activity) {

        if (m_adapter == null) {
            Intent splashIntent = new Intent(activity, SplashActivity.class);
            splashIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(splashIntent);
            activity.finish();
            return false;
        }

        return true;
    }


    /**
     * True only when an adapter exists and has at least one row.
     */
    public static boolean recipesLoaded() {

        return m_adapter != null && m_adapter.getCount() > 0;
    }


    /**
     * Muted while setupFilterBar rebuilds chips. Other additions are handled by chip type, and the
     * clear button is then shown.
     */
    @Override
    public void onChipAdded(ChipInterface chip, int i) {

        if (m_ignoreChipListener) {
            return;
        }

        Handler handler = new Handler();

        if (chip instanceof TagChip) {
            // After 50 ms: a normal tag is added to the current tags. The uncategorized tag, whose
            // id equals its text, or any tag added while the uncategorized filter is first,
            // instead clears everything and filters by that tag alone 50 ms later. Example:
            // [Dinner] plus Quick gives [Dinner, Quick].
            handler.postDelayed(() -> {
                Tag tag = ((TagChip) chip).getTag();
                ArrayList<Tag> tags = m_adapter.getTags();
                String words = Objects.requireNonNull(getContext()).getString(R.string.uncategorized);
                if (! tag.getId()
                         .equals(tag.getTagText())
                        && (tags.size() <= 0 || !tags.get(0)
                                                     .getId()
                                                     .equals(words))) {
                    // If this is a new tag, add it to the currently selected tags...
                    tags.add(tag);
                    setTags(tags, m_andOrTags);
                } else {
                    // Clear the current list and add the new tag...
                    clearSubset();
                    tags.clear();
                    handler.postDelayed(() -> {
                        ArrayList<Tag> tagSubset = new ArrayList<>();
                        tagSubset.add(tag);
                        setTags(tagSubset, m_andOrTags);
                    }, 50);
                }
                m_filterBar.clearFocus();
            }, 50);
        } else if (chip instanceof RecipeSearchChip) {
            // After 50 ms, a non-blank term is saved as "LastSearch" and applied as the
            // last-search filter; a blank chip is removed.
            handler.postDelayed(() -> {
                String searchTerm = chip.getLabel();
                if (searchTerm.trim()
                              .length() > 0) {
                    SharedPreferences.Editor prefsEditor = Preferences.getDefaultSharedPreferences(getContext(), true).edit();
                    prefsEditor.putString("LastSearch", searchTerm);
                    prefsEditor.apply();

                    setFilter(getContext(), "com.cheftap.filter_last_search", null, "Search");
                } else {
                    m_filterBar.removeChip(chip);
                }
                m_filterBar.clearFocus();
            }, 50);
        } else if (chip instanceof RecipeChip) {
            // A recipe chip opens the recipe and is removed at once, so it never stays in the bar.
            Recipe recipe = ((RecipeChip) chip).getRecipe();
            Intent intent = new Intent(getContext(), RecipeActivity.class);
            intent.putExtra("com.cheftap.recipe_id", recipe.getId(getContext()));
            startActivity(intent);

            m_filterBar.removeChip(chip);
        }

        m_clearButton.setVisibility(View.VISIBLE);
    }


    /**
     * A tag chip removes that tag by id, any other chip clears the search, and then the UI is
     * rebuilt.
     */
    @Override
    public void onChipRemoved(ChipInterface chip, int i) {

        if (m_ignoreChipListener) {
            return;
        }

        if (chip instanceof TagChip) {
            TagChip tagChip = (TagChip) chip;

            m_adapter.removeTag(tagChip.getTag()
                                       .getId());
        } else {
            m_adapter.clearSearch();
        }

        m_filterBar.clearFocus();
        setUpUI();
    }


    /**
     * Typed text shows the clear button; emptying the text hides it only when no chips remain.
     */
    @Override
    public void onTextChanged(CharSequence text) {

        if (m_ignoreChipListener) {
            return;
        }

        if (text.length() > 0) {
            m_clearButton.setVisibility(View.VISIBLE);
        } else {
            if (m_filterBar.getChips()
                                  .size() == 0) {
                m_clearButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Keeps at most one search chip: an existing one is removed before the new term is added.
     */
    @Override
    public void onNewChip(CharSequence text) {

        // If there is already a search term chip, remove it...
        for (ChipInterface chip : m_filterBar.getChips()) {
            if (chip instanceof RecipeSearchChip) {
                m_filterBar.removeChip(chip);
                break;
            }
        }

        // Now add the new search term...
        RecipeSearchChip recipeSearchChip = new RecipeSearchChip(text.toString(), Objects.requireNonNull(getContext())
                                                                                                                 .getDrawable(R.drawable.ic_magnify_grey600_18dp));
        m_filterBar.addChip(recipeSearchChip);
    }


    @Override
    public void onChipClicked(ChipInterface chip) {

    }

    @Override
    public void onHideFilterableList() {

    }

    @Override
    public void onShowFilterableList() {

    }


    /**
     * Task that makes a recipe public and fetches its permalink in the background.
     */
    private class AppInviteRecipe extends AsyncTask<Void, Void, Boolean> {

        /**
         * Replaced with the objects the server returns, so later checks read the updated public id
         * and link.
         */
        private Recipe m_recipe;

        public AppInviteRecipe(final Recipe recipe) {

            m_recipe = recipe;
        }


        /**
         * With no signed-in user, it reports success and makes no server call. Otherwise it
         * creates a public id and a permalink when missing; success needs either one. Example: an
         * id was made but no link was returned, so the result is still success.
         */
        @Override
        protected Boolean doInBackground(Void... voids) {

            // Log-in current user if possible
            ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
            UserInfo userInfo = dbAdapter.getCurrentUser();
            boolean success = true;

            if (userInfo != null) {
                userInfo.retrieveAccount(getContext());

                Server server = new Server(getContext(), userInfo.username, userInfo.password);

                if (TextUtils.isEmpty(m_recipe.getPublicGuid())) {
                    // If we need to generate a public GUID for this recipe...
                    m_recipe = server.makeRecipePublic(m_recipe);
                }

                if (TextUtils.isEmpty(m_recipe.getPermalink())) {
                    // If we need to generate a full-web-link for this recipe...
                    m_recipe = server.getPermalink(m_recipe);
                }

                success = !TextUtils.isEmpty(m_recipe.getPermalink()) || !TextUtils.isEmpty(m_recipe.getPublicGuid());
            }

            return success;
        }


        /**
         * Runs on the UI thread; only a failure shows a dialog, and its OK button simply closes
         * it.
         */
        @Override
        protected void onPostExecute(final Boolean success) {

            if (! success) {
                // We were unable to get a link for the recipe from the server, so let the user know...
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.share_recipe_fail_dialog_title);
                builder.setMessage(R.string.share_recipe_fail_dialog_body);
                builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
                    // Do nothing
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }
}
