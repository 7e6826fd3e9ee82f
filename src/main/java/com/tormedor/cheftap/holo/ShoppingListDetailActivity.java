/*
 * Hosts a single shopping-list fragment on handsets and passes the callbacks of several dialog
 * fragments through to it. onCreate adds ShoppingListProductsFragment for the three special list
 * ids and ShoppingListDetailFragment for any other id, and it keeps the list id and parent flag
 * across recreation through the saved state. Most listener methods look up the fragment in the
 * container and forward the call only when it is of the expected type; otherwise they do nothing
 * or return null. Moving a grocery item is deferred: the move is held in three fields while an
 * undo snackbar shows, and movePendingItem writes it when the snackbar is dismissed, another move
 * starts, or the activity pauses.
 */
package com.tormedor.cheftap.holo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.holo.dialogs.AddNewProductDialogFragment;
import com.tormedor.cheftap.holo.dialogs.AddProductToListDialogFragment;
import com.tormedor.cheftap.holo.dialogs.EditGroceryListItemFragment;
import com.tormedor.cheftap.holo.dialogs.FuelGaugeDialogFragment;
import com.tormedor.cheftap.holo.dialogs.MoveGroceryItemDialogFragment;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;

/**
 * An activity representing a single ShoppingList parent detail screen. This activity is only used
 * on handset devices. On tablet-size devices, list items are shown side-by-side using two vertical
 * panes.
 * <p>
 * This activity is mostly just a 'shell' activity containing nothing more than a
 * {@link ShoppingListDetailFragment} or a {@link ShoppingListProductsFragment}.
 */
public class ShoppingListDetailActivity extends AppCompatActivity 
        implements ShoppingListProductsFragment.OnFragmentInteractionListener,
        MoveGroceryItemDialogFragment.OnFragmentInteractionListener,
        AddProductToListDialogFragment.OnFragmentInteractionListener,
        EditGroceryListItemFragment.OnFragmentInteractionListener,
        AddNewProductDialogFragment.OnFragmentInteractionListener,
        FuelGaugeDialogFragment.OnFragmentInteractionListener,
        ShoppingListDetailFragment.OnFragmentInteractionListener {
    private static final String LOG_TAG = "ShoppingListDetailActivity";
    /**
     * Key of the list id in the saved instance state and in the result of a deleted list.
     */
    public static final String LIST_ID = "shoppinglist_detail_activity_list_id";

    /**
     * Result code set by onListDeleted; being RESULT_FIRST_USER, it cannot clash with RESULT_OK or
     * RESULT_CANCELED.
     */
    public static final int LIST_DELETED = RESULT_FIRST_USER;

    /**
     * Used both as the intent extra and as the saved-state key; when the flag is true, Up behaves
     * like Back.
     */
    public static final String LIST_IS_PARENT = "list_is_parent";

    /**
     * Read from the "list_id" extra on first creation and from LIST_ID in the saved state after
     * that.
     */
    private String m_listId;
    /**
     * The pending move is these three fields, set together in onBeforeGroceryItemMoved and cleared
     * together; movePendingItem tests only the item and the target list.
     */
    private GroceryListItem m_itemToMove = null;
    private GroceryList m_fromList = null;
    private GroceryList m_toList = null;
    /**
     * The snackbar now offering undo, kept so that a new move can dismiss it.
     */
    private Snackbar m_moveItemSnackbar = null;
    private boolean m_listIsParent = false;

    /**
     * Creates and attaches a {@link ShoppingListDetailFragment}, or a
     * {@link ShoppingListProductsFragment} for the favorites, history and staples lists,
     * based on the list id passed in the incoming intent
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoppinglist_detail);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Fragments are added only on first creation, because after recreation the fragment
        // manager restores them; only the two fields are read back.
        if (savedInstanceState == null) {
            Bundle arguments = new Bundle();
            m_listId = getIntent().getStringExtra("list_id");
            // These three ids select the product-based fragment; any other id is treated as a real
            // grocery list.
            if (m_listId.equals("***FAVORITES***ID***") || m_listId.equals("***HISTORY***ID***") ||
                    m_listId.equals("***STAPLES***ID***")) {
                ShoppingListProductsFragment fragment = ShoppingListProductsFragment.newInstance(m_listId);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.shoppinglist_detail_container, fragment)
                        .commit();
            } else {
                arguments.putString("list_id", m_listId);
                ShoppingListDetailFragment fragment = new ShoppingListDetailFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.shoppinglist_detail_container, fragment)
                        .commit();
            }
            m_listIsParent = getIntent().getBooleanExtra(LIST_IS_PARENT, false);
        } else {
            m_listId = savedInstanceState.getString(LIST_ID);
            m_listIsParent = savedInstanceState.getBoolean(LIST_IS_PARENT);
        }
        // finish() does not return, so the keep-screen-on setup below still runs before the
        // activity closes.
        if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE &&
            getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // If this is a large screen that's wide, finish this activity. It was only here if the
            // orientation changed
            finish();
        }
        // Keep screen on preference
        SharedPreferences sharedPref = Preferences.getDefaultSharedPreferences(this, true);
        // The default is true, so the screen stays on when the preference has never been set.
        if(sharedPref.getBoolean("screen_on", true))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(LIST_ID, m_listId);
        outState.putBoolean(LIST_IS_PARENT, m_listIsParent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // With the parent flag set, Up acts as Back; otherwise it opens MainActivity with the
        // show-shopping-list action.
        if (id == android.R.id.home) {
            if(m_listIsParent)
                super.onBackPressed();
            else {
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.setAction("com.cheftap.show_shop_list_action");
                startActivity(mainIntent);
            }
             return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The hosted fragment gets the first chance to handle Back; when its onBackPressed returns
        // true, the activity stays.
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if(frag != null && frag instanceof ShoppingListDetailFragment) {
            if(!((ShoppingListDetailFragment) frag).onBackPressed())
                super.onBackPressed();
        }
        else if(frag != null && frag instanceof ShoppingListProductsFragment) {
            if(!((ShoppingListProductsFragment) frag).onBackPressed())
                super.onBackPressed();
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Commits a move whose snackbar is still showing, so that leaving the screen does not lose
        // it.
        movePendingItem();
        super.onPause();
    }

    public void movePendingItem() {
        // Both lists are saved after moveTo, and the fields are cleared afterwards, so a second
        // call, from the dismiss callback or from onPause, finds nothing to do.
        if (m_itemToMove != null && m_toList != null) {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);
            m_fromList.moveTo(m_itemToMove, m_toList);
            db.saveGroceryList(m_toList, true);
            db.saveGroceryList(m_fromList, true);
            ShoppingListDetailFragment frag = (ShoppingListDetailFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.shoppinglist_detail_container);
            if(frag != null)
                frag.reloadGroceryList();
            m_itemToMove = null;
            m_toList = null;
            m_fromList = null;
        }
    }

    @Override
    public void onBeforeGroceryItemMoved(GroceryListItem item, GroceryList fromList, GroceryList toList) {
        // Save the move, to be committed even if the user navigates away from this fragment
        if (m_moveItemSnackbar != null) {
            // The earlier snackbar loses its dismiss callback first; its move is committed just
            // below.
            m_moveItemSnackbar.setCallback(null);
            m_moveItemSnackbar.dismiss();
            m_moveItemSnackbar = null;
        }
        // Commits the previous move before the fields are overwritten: if items A and then B are
        // moved quickly, A is written here and B becomes the pending move.
        movePendingItem();
        m_itemToMove = item;
        m_fromList = fromList;
        m_toList = toList;
        // Always true at this point, because the block above nulls the old snackbar, so each move
        // gets its own snackbar.
        if (m_moveItemSnackbar == null) {
            String fmt = getString(R.string.shoppinglist_item_move_snackbar);
            // The format string receives the item's text and the target list's name.
            String message = String.format(fmt, m_itemToMove.toString(), m_toList.getName());
            m_moveItemSnackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
            m_moveItemSnackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Undo only clears the pending move; the dismiss callback that follows then
                    // has nothing to commit.
                    m_itemToMove = null;
                    m_fromList = null;
                    m_toList = null;
                }
            });
            m_moveItemSnackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    // Runs on timeout, swipe or undo. The move is committed in every case except
                    // undo.
                    movePendingItem();
                    super.onDismissed(snackbar, event);
                }
            });
            m_moveItemSnackbar.show();
        }
    }

    @Override
    public void onBeforeProductAdded(GroceryList toList) {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if(frag != null && frag instanceof ShoppingListProductsFragment) {
            ((ShoppingListProductsFragment) frag).onBeforeProductAdded(toList);
        }
    }

    @Override
    public void onAddProductDialogCancelled() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if(frag != null && frag instanceof ShoppingListProductsFragment) {
            ((ShoppingListProductsFragment) frag).onAddProductDialogCancelled();
        }
    }

    @Override
    public GroceryListItem getGroceryListItem() {
        GroceryListItem item = null;
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if(frag != null && frag instanceof ShoppingListDetailFragment) {
            item = ((ShoppingListDetailFragment) frag).getGroceryListItem();
        }
        return item;
    }

    @Override
    public void saveUnparsedItem(GroceryListItem item) {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if(frag != null && frag instanceof ShoppingListDetailFragment) {
            ((ShoppingListDetailFragment) frag).saveUnparsedItem(item);
        }
    }

    @Override
    public void reloadGroceryList() {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if(frag != null && frag instanceof ShoppingListDetailFragment) {
            ((ShoppingListDetailFragment) frag).reloadGroceryList();
        }
    }

    @Override
    public void onAddNewProduct(Product product) {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if(frag != null && frag instanceof ShoppingListProductsFragment) {
            ((ShoppingListProductsFragment) frag).onAddNewProduct(product);
        }
    }

    @Override
    public void onNewLevel(float level) {
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if(frag != null && frag instanceof ShoppingListProductsFragment) {
            ((ShoppingListProductsFragment) frag).onNewLevel(level);
        }
    }

    @Override
    public void onListDeleted(GroceryList deletedList) {
        // Hands the deleted list's id back to the caller under LIST_ID with the LIST_DELETED
        // result code, then closes.
        Intent deleteIntent = new Intent();
        deleteIntent.putExtra(LIST_ID, deletedList.getId());
        setResult(ShoppingListDetailActivity.LIST_DELETED, deleteIntent);
        finish();
    }

    @Override
    public void onListRenamed(GroceryList renamedList) {

    }
}
