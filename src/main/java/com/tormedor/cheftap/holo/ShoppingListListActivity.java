/*
 * Hosts the shopping-list screen: a fragment listing grocery lists, plus a detail pane when the
 * layout has a detail container. Selecting a list goes through onItemSelected. After a short delay
 * it either swaps the detail fragment or starts ShoppingListDetailActivity from the list fragment.
 * Callbacks from the dialog fragments are passed to whichever fragment sits in the detail
 * container, and are dropped if its type doesn't match. Moving an item between lists is held back:
 * onBeforeGroceryItemMoved records a pending move with an undo snackbar, and movePendingItem
 * writes it to the database when the snackbar closes, another move replaces it, or the activity
 * pauses.
 */
package com.tormedor.cheftap.holo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.holo.dialogs.AddNewProductDialogFragment;
import com.tormedor.cheftap.holo.dialogs.AddProductToListDialogFragment;
import com.tormedor.cheftap.holo.dialogs.EditGroceryListItemFragment;
import com.tormedor.cheftap.holo.dialogs.FuelGaugeDialogFragment;
import com.tormedor.cheftap.holo.dialogs.MoveGroceryItemDialogFragment;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.utils.DBTime;

import java.util.ArrayList;

/**
 * An activity representing a list of shopping lists. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link ShoppingListDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * The Activity container for ShoppingListListFragment and the ShoppingListProductsFragment.
 * If we're in two-pane mode, it will also contain the child list ShoppingListDetailFragment
 * otherwise, if we're in one-pane mode, the ListList is shown here and the child list
 * is shown in a separate ShoppingListDetailActivity.
 */
public class ShoppingListListActivity extends AppCompatActivity
    implements ShoppingListListFragment.Callbacks,
        ShoppingListProductsFragment.OnFragmentInteractionListener,
            MoveGroceryItemDialogFragment.OnFragmentInteractionListener,
            AddProductToListDialogFragment.OnFragmentInteractionListener,
            EditGroceryListItemFragment.OnFragmentInteractionListener,
            AddNewProductDialogFragment.OnFragmentInteractionListener,
            FuelGaugeDialogFragment.OnFragmentInteractionListener,
            ShoppingListDetailFragment.OnFragmentInteractionListener
{
    private static final String LOG_TAG = "ShoppingListListActivity";

    /**
     * Bundle key for m_selectedId in saved instance state; it is only written when a list is
     * selected.
     */
    public static final String ARG_SELECTED_LIST_ID = "selected_list_id";
    /**
     * Id of the list shown in the detail pane; it is set inside onItemSelected's delayed runnable
     * and re-selected in onResume when two-pane.
     */
    private String m_selectedId = null;
    /**
     * Extra naming a list to open at launch; onCreate reads it from the launching intent and also
     * looks for it in the saved state bundle.
     */
    public static final String ARG_LAUNCH_LIST_ID = "launch_list_id";

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean m_twoPane;

    /**
     * Two-pane mode is decided solely by whether the inflated layout contains the detail
     * container, so layout resources choose handset or tablet behaviour.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shoppinglist_list);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (findViewById(R.id.shoppinglist_detail_container) != null) {
            m_twoPane = true;

            ((ShoppingListListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.shoppinglist_list))
                    .setActivateOnItemClick(true);

            // When restoring, the saved selection comes back first; a launch id in the same bundle
            // overrides it and is selected right away.
            if (savedInstanceState != null && savedInstanceState.containsKey(ARG_SELECTED_LIST_ID)) {
                m_selectedId = savedInstanceState.getString(ARG_SELECTED_LIST_ID);
                String launchId = savedInstanceState.getString(ARG_LAUNCH_LIST_ID);
                if (launchId != null) {
                    m_selectedId = launchId;
                    onItemSelected(launchId);
                }
            }
        }
        else { // remove any detail fragment still held by the FragmentManager

            // The one-pane layout has no detail container, so a detail fragment the
            // FragmentManager still holds for that id is marked removed and dropped rather than
            // left without a view.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
            if (fragment != null) {
                if (fragment instanceof ShoppingListDetailFragment) {
                    ShoppingListDetailFragment df = (ShoppingListDetailFragment) fragment;
                    df.setRemoved();
                }
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
        // Check if we're launching with an ID
        String launchId = getIntent().getStringExtra(ARG_LAUNCH_LIST_ID);
        // The extra is removed after use so later reads of this intent in the activity do not
        // repeat the launch selection.
        if (launchId != null) {
            m_selectedId = launchId;
            onItemSelected(launchId);
            getIntent().removeExtra(ARG_LAUNCH_LIST_ID);
        }
        // The "screen_on" preference defaults to true when unset, keeping the screen awake while
        // this activity is visible; false clears the flag.
        final SharedPreferences settings = Preferences.getDefaultSharedPreferences(this, true);
        if (settings.getBoolean("screen_on", true)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Runs after onCreate on recreation and re-applies the saved selection and the two-pane setup,
     * including activate-on-click highlighting in the list fragment.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey(ARG_SELECTED_LIST_ID)) {
            m_selectedId = savedInstanceState.getString(ARG_SELECTED_LIST_ID);
        }
        if (findViewById(R.id.shoppinglist_detail_container) != null) {
            m_twoPane = true;

            ((ShoppingListListFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.shoppinglist_list))
                    .setActivateOnItemClick(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In two-pane mode the detail pane is refilled on every resume: the remembered list if
        // there is one, otherwise the first row of the list fragment.
        if (m_twoPane) {
            if (m_selectedId != null) {
                onItemSelected(m_selectedId);
            }
            else {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_list);
                if (fragment != null && fragment instanceof ShoppingListListFragment) {
                    final ShoppingListListFragment listList = (ShoppingListListFragment) fragment;
                    listList.getListView().setItemChecked(0, true);
                    GroceryList gl = (GroceryList) listList.getListView().getItemAtPosition(0);
                    // The null check skips selection when the adapter gives no item for row 0.
                    if (gl != null) {
                        onItemSelected(gl.getId());
                    }
                }
            }
        }
        // The add button's listener is set again on each resume, replacing any earlier one.
        Button fab = (Button) findViewById(R.id.button_add_shopping_list);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addNewShop();
            }
        });
    }

    @Override
    protected void onPause() {
        // Commits any move still waiting for undo before leaving, so leaving the screen never
        // loses it; the later snackbar dismiss then finds the fields null and does nothing.
        movePendingItem();
        if (m_snackbar != null) {
            m_snackbar.dismiss();
            m_snackbar = null;
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is written when no list is selected, so onRestoreInstanceState's containsKey
        // check leaves m_selectedId null.
        if (m_selectedId != null) {
            outState.putString(ARG_SELECTED_LIST_ID, m_selectedId);
        }
    }

    @Override
    public void onBackPressed()
    {
        // A detail or products fragment in the detail container gets first refusal; its
        // onBackPressed returning true means it consumed the press and the activity stays.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (fragment != null) {
            if (fragment instanceof ShoppingListDetailFragment) {
                ShoppingListDetailFragment detailFragment = (ShoppingListDetailFragment) fragment;
                if (!detailFragment.onBackPressed()) {
                    super.onBackPressed();
                }
            }
            else if (fragment instanceof ShoppingListProductsFragment) {
                ShoppingListProductsFragment detailFragment = (ShoppingListProductsFragment) fragment;
                if (!detailFragment.onBackPressed()) {
                    super.onBackPressed();
                }
            }
            else {
                super.onBackPressed();
            }
        }
        else {
            super.onBackPressed();
        }
    }
    /**
     * Called when the user hits the Add New Shop list button.
     * Note if we're in trial mode, we're not allowed to add new shops
     * after 30 days
     */
    private void addNewShop()
    {
        // Falls back to a fresh UserInfo when the database has no current user.
        UserInfo usr = ChefTapDBAdapter.getInstance(this).getCurrentUser();
        if (usr == null) {
            usr = new UserInfo(this);
        }
        // First use records the shop trial start; users without unlimitedRecipes see a trial-start
        // notice, and the code still continues to the add-store dialog below.
        if (usr.getShopStart() == null) {
            usr.setShopStart();
            if(!usr.unlimitedRecipes()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.shop_recipe_trial_start_title);
                builder.setMessage(R.string.shop_recipe_trial_start_body);
                builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Server.launchGoProPage(ShoppingListListActivity.this);
                    }
                });
                builder.setNeutralButton(R.string.button_text_ok, null);
                AlertDialog ad = builder.create();
                ad.show();
            }
        }
        else if (usr.getShopStart().getSpanDays(new DBTime()) > 30 && !usr.unlimitedRecipes()) {
            // Tracking errors are logged and ignored so the go-pro dialog is always shown.
            try {
                ChefTapApp.tracker.trackPageView("GoProDialog/ListListAddNewShop");
            }
            catch(Throwable tr) {
                Log.w(LOG_TAG, tr);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.shop_recipe_trial_expired_title);
            builder.setMessage(R.string.shop_recipe_trial_expired_body);
            builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Server.launchGoProPage(ShoppingListListActivity.this);
                }
            });
            builder.setNeutralButton(R.string.button_text_no_thanks, null);
            AlertDialog ad = builder.create();
            ad.show();
            return;
        }
        // Normal addition stuff here
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_new_store);
        View itemView = View.inflate(this, R.layout.single_edit_box, null);
        final EditText editAddShop = (EditText) itemView.findViewById(R.id.edit_box);
        builder.setView(itemView);
        builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The name is trimmed, so "  " counts as empty; an empty name shows a toast and
                // reopens this whole method, trial checks included.
                String name = editAddShop.getText().toString().trim();
                if (name.length() > 0) {
                    ShoppingListListFragment listList =
                            (ShoppingListListFragment) getSupportFragmentManager()
                                    .findFragmentById(R.id.shoppinglist_list);
                    // If the list fragment isn't found the dialog closes without saving anything.
                    if (listList != null) {
                        GroceryListCollection glc = GroceryListCollection.getInstance(ShoppingListListActivity.this);
                        ArrayList<GroceryList> lists = glc.getLists();
                        for (int i = 0; i < lists.size(); i++) {
                            // Duplicate names match case-insensitively: entering "milk" when
                            // "Milk" exists selects the existing list instead of creating a second
                            // one.
                            if (lists.get(i).getName().toLowerCase().equals(name.toLowerCase())) {
                                listList.selectGroceryList(lists.get(i).getId());
                                dialog.dismiss();
                                return; // bail if the user has entered a pre-existing name
                            }
                        }
                        GroceryList gl = new GroceryList(name);
                        // The new list is saved before reloadLists so its row exists when
                        // selectGroceryList looks for its id.
                        ChefTapDBAdapter.getInstance(ShoppingListListActivity.this).saveGroceryList(gl, true);
                        listList.reloadLists();
                        listList.selectGroceryList(gl.getId());
                    }
                    dialog.dismiss();
                }
                else {
                    Toast.makeText(ShoppingListListActivity.this, R.string.add_new_shop_error_toast, Toast.LENGTH_LONG).show();
                    addNewShop();
                }
            }
        });
        builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog d = builder.create();
        d.show();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        int id = item.getItemId();
        // Up goes to the parent activity declared for this one; other menu ids fall through to the
        // superclass.
        if (id == android.R.id.home) {
            // This ID represents the Home or Up button. In the case of this
            // activity, the Up button is shown.

            NavUtils.navigateUpFromSameTask(this);
            ret = true;
        }
        if (!ret) {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
        Handle selection of a list: shows it in the detail pane in two-pane mode,
        otherwise starts the detail activity.
    */
    @Override
    public void onItemSelected(final String id) {
        // The Handler posts to the thread that calls this, and the work runs 50 ms later; callers
        // in onCreate and onResume return before m_selectedId or any fragment changes.
        Handler h = new Handler();
        h.postDelayed( new Runnable() {
            @Override
            public void run() {
                try {
                    m_selectedId = id;

                    // If we're in two pane mode, add/replace the detail fragment in the Activity's FragmentManager
                    if (m_twoPane) {
                        // Three sentinel ids pick the products fragment rather than a single
                        // list's detail fragment.
                        if (m_selectedId.equals("***FAVORITES***ID***") || m_selectedId.equals("***HISTORY***ID***")
                                ||m_selectedId.equals("***STAPLES***ID***")) {
                            Fragment detailFrag = ShoppingListProductsFragment.newInstance(m_selectedId);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.shoppinglist_detail_container, detailFrag)
                                    .commit();
                        }
                        // Otherwise just show the usual ShoppingListDetailFragment
                        else {
                            Bundle arguments = new Bundle();
                            // "list_id" is the argument key ShoppingListDetailFragment receives
                            // the list id under.
                            arguments.putString("list_id", id);
                            Fragment detailFrag = new ShoppingListDetailFragment();
                            detailFrag.setArguments(arguments);
                            getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.shoppinglist_detail_container, detailFrag)
                                    .commit();
                        }
                    } else {
                        // If this activity is NOT in two-pane mode, start the ShoppingListDetailActivity
                        // from the list fragment to display the shopping-list detail screen.
                        Intent detailIntent = new Intent(ShoppingListListActivity.this, ShoppingListDetailActivity.class);
                        // The detail activity gets the same "list_id" extra, and "list_is_parent"
                        // set to true.
                        detailIntent.putExtra("list_id", id);
                        detailIntent.putExtra("list_is_parent", true);
                        Fragment listFrag = getSupportFragmentManager()
                                .findFragmentById(R.id.shoppinglist_list);
                        // Started from the list fragment with request code 1, so the result is
                        // delivered to that fragment rather than to this activity.
                        listFrag.startActivityForResult(detailIntent, 1);
                    }
                }
                catch(Throwable tr) {
                    // Running inside a posted runnable, any failure is only logged; the selection
                    // silently doesn't happen.
                    Log.e(LOG_TAG, "Unable to select list.", tr);
                }
            }
        }, 50);
    }
    // pending item move, which the user can still undo from the snackbar
    private GroceryListItem m_itemToMove = null;
    /**
     * Destination list of the pending move; m_itemToMove, m_toList and m_fromList are set together
     * in onBeforeGroceryItemMoved and cleared together.
     */
    private GroceryList m_toList = null;
    private GroceryList m_fromList = null;
    /**
     * Snackbar offering undo for the pending move; null when none is showing.
     */
    private Snackbar m_snackbar = null;
    /**
     * Performs the pending move, if there is one.
     * The item does NOT actually get placed on the new list until this is called.
     * This gives the user a chance to "undo" the move from the snackbar.
     */
    public void movePendingItem() {
        // m_fromList is not checked, since the three fields are always assigned as a group.
        if (m_itemToMove != null && m_toList != null) {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(ShoppingListListActivity.this);
            // Both lists are saved because the move changes each of them.
            m_fromList.moveTo(m_itemToMove, m_toList);
            db.saveGroceryList(m_toList, true);
            db.saveGroceryList(m_fromList, true);
            // Only a ShoppingListDetailFragment is reloaded so the visible list reflects the move;
            // a products fragment in the pane is left as is.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
            if(fragment instanceof ShoppingListDetailFragment) {
                ((ShoppingListDetailFragment) fragment).reloadGroceryList();
            }
            // Clearing the fields makes repeat calls no-ops, e.g. onPause followed by the
            // snackbar's onDismissed.
            m_itemToMove = null;
            m_toList = null;
            m_fromList = null;
        }
    }
    @Override
    public void onBeforeGroceryItemMoved(GroceryListItem gli, GroceryList from, GroceryList to) {
        // The old snackbar's callback is detached before dismissing so its onDismissed doesn't
        // fire; the earlier move is committed explicitly on the next line instead.
        if (m_snackbar != null) {
            m_snackbar.setCallback(null);
            m_snackbar.dismiss();
            m_snackbar = null;
        }

        movePendingItem(); // move the previous item, wherever it is

        m_itemToMove = gli;
        m_fromList = from;
        m_toList = to;
        // Always true here, since any previous snackbar was nulled above.
        if (m_snackbar == null) {
            // The message is built from the item's toString and the destination list's name.
            String message = String.format(getString(R.string.shoppinglist_item_move_snackbar),
                            m_itemToMove.toString(), m_toList.getName());
            m_snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
            // Undo only clears the pending fields; when the snackbar then closes, onDismissed
            // finds nothing to move.
            m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_itemToMove = null;
                    m_fromList = null;
                    m_toList = null;
                }
            });
            m_snackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    // A timeout or swipe lands here and commits the move; a replacing move removes
                    // this callback first. After an undo the fields are already null, so nothing
                    // happens.
                    movePendingItem();
                    super.onDismissed(snackbar, event);
                }
            });
            m_snackbar.show();
        }
    }

    /**
     * Passed on only when the products fragment is in the detail pane; otherwise the notice is
     * dropped.
     */
    @Override
    public void onBeforeProductAdded(GroceryList toList) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (fragment != null && fragment instanceof ShoppingListProductsFragment) {
            ShoppingListProductsFragment frag = (ShoppingListProductsFragment) fragment;
            frag.onBeforeProductAdded(toList);
        }
    }

    /**
     * Same forwarding rule as onBeforeProductAdded: ignored unless the products fragment is
     * showing.
     */
    @Override
    public void onAddProductDialogCancelled() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (fragment != null && fragment instanceof ShoppingListProductsFragment) {
            ShoppingListProductsFragment frag = (ShoppingListProductsFragment) fragment;
            frag.onAddProductDialogCancelled();
        }
    }

    /**
     * Supplies the item for a dialog from the detail fragment; returns null when the pane is empty
     * or holds the products fragment.
     */
    @Override
    public GroceryListItem getGroceryListItem() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (fragment != null && fragment instanceof ShoppingListDetailFragment) {
            ShoppingListDetailFragment frag = (ShoppingListDetailFragment) fragment;
            return frag.getGroceryListItem();
        }
        return null;
    }

    /**
     * Forwarded to the detail fragment; dropped when the pane holds anything else.
     */
    @Override
    public void saveUnparsedItem(GroceryListItem gli) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (fragment != null && fragment instanceof ShoppingListDetailFragment) {
            ShoppingListDetailFragment frag = (ShoppingListDetailFragment) fragment;
            frag.saveUnparsedItem(gli);
        }
    }

    /**
     * Reloads only a ShoppingListDetailFragment in the pane; with no pane or another fragment this
     * does nothing.
     */
    @Override
    public void reloadGroceryList() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (fragment != null && fragment instanceof ShoppingListDetailFragment) {
            ShoppingListDetailFragment frag = (ShoppingListDetailFragment) fragment;
            frag.reloadGroceryList();
        }
    }

    /**
     * A newly created product goes to the products fragment, the only pane type that handles it.
     */
    @Override
    public void onAddNewProduct(Product prod) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (fragment != null && fragment instanceof ShoppingListProductsFragment) {
            ShoppingListProductsFragment frag = (ShoppingListProductsFragment) fragment;
            frag.onAddNewProduct(prod);
        }
    }

    /**
     * The fuel gauge's new level is passed to the products fragment; other pane contents ignore
     * it.
     */
    @Override
    public void onNewLevel(float newLevel) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (fragment != null && fragment instanceof ShoppingListProductsFragment) {
            ShoppingListProductsFragment frag = (ShoppingListProductsFragment) fragment;
            frag.onNewLevel(newLevel);
        }
    }

    @Override
    public void onListDeleted(GroceryList gl) {
        // The list fragment drops the deleted list first, so row 0 below is a remaining list.
        final ShoppingListListFragment fragment = (ShoppingListListFragment) getSupportFragmentManager().findFragmentById(R.id.shoppinglist_list);
        fragment.onListDeleted(gl.getId());

        // In two-pane mode the pane is pointed at the new first row after 100 ms; if no row
        // remains the failure is caught and only logged, leaving the pane as it was.
        if (m_twoPane) {
            Handler handler = new Handler();
            handler.postDelayed( new Runnable() {
                @Override
                public void run() {
                    try {
                        fragment.getListView().setItemChecked(0, true);
                        GroceryList gl = (GroceryList) fragment.getListView().getItemAtPosition(0);
                        onItemSelected(gl.getId());
                    }
                    catch(Throwable tr) {
                        Log.w(LOG_TAG, tr);
                    }
                }
            }, 100);

        }
    }
    /**
     * Handles the renaming of a GroceryList title by re-loading everything in the List-List.
     * @param gl - the grocery List which has been renamed
     */
    @Override
    public void onListRenamed(GroceryList gl) {
        // Renaming only refreshes the list fragment's rows; the detail pane is not reloaded.
        ShoppingListListFragment listFrag = (ShoppingListListFragment) getSupportFragmentManager().findFragmentById(R.id.shoppinglist_list);
        if (listFrag != null) {
            listFrag.reloadLists();
        }
    }
}
