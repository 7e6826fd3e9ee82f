package com.tormedor.cheftap.ui.grocerylist;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.ui.BottomNavSelectionListener;
import com.tormedor.cheftap.ui.dialogs.FuelGaugeDialogFragment;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;

import java.util.Objects;

/** An activity representing a single GroceryList detail screen. This
 * activity is only used on handset devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link ShoppingListActivity}.
 *
 * This activity is mostly just a 'shell' activity containing nothing
 * more than a {@link ShoppingListDetailFragment}.
 */
public class ShoppingListDetailActivity extends AppCompatActivity
        implements ShoppingListProductsFragment.ShoppingListProductsListener
        , MoveGroceryItemDialogFragment.OnFragmentInteractionListener
        , AddProductToListDialogFragment.AddProductToListDialogFragmentListener
        , EditGroceryListItemFragment.EditGroceryListItemFragmentListener
        , AddNewProductDialogFragment.AddNewProductDialogFragmentListener
        , FuelGaugeDialogFragment.FuelGaugeDialogFragmentListener
        , ShoppingListDetailFragment.ShoppingListDetailFragmentListener
{
    /**
     * This value equals Activity.RESULT_FIRST_USER, so it stays clear of RESULT_OK (-1) and
     * RESULT_CANCELED (0).
     */
    public static final int LIST_DELETED = RESULT_FIRST_USER;
    private static final String LOG_TAG = "ShoppingListDetailActivity";

    public static final String LIST_IS_PARENT = "list_is_parent";
    // the GroceryList being shown/edited
    public static final String LIST_ID = "shoppinglist_detail_activity_list_id";
    private String m_listId;
    private GroceryListItem m_itemToMove = null;
    private GroceryList m_fromList = null;
    private GroceryList m_toList = null;
    private Snackbar m_moveItemSnackbar = null;
    private boolean m_listIsParent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shoppinglist_detail);
        // Show the Up button in the action bar.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // See what kind of list we're dealing with
            Bundle arguments = new Bundle();
            // The incoming intent uses the key "list_id". LIST_ID is only used for saved state and
            // the deletion result.
            m_listId = getIntent().getStringExtra("list_id");
            // The three fixed ids for favorites, history and staples open
            // ShoppingListProductsFragment. Any other id opens the detail fragment.
            if (m_listId.equals("***FAVORITES***ID***") ||
                    m_listId.equals("***HISTORY***ID***") ||
                    m_listId.equals("***STAPLES***ID***")) {
                // Create the list products fragment and add it to the activity
                // using a fragment transaction.
                ShoppingListProductsFragment fragment = ShoppingListProductsFragment.newInstance(m_listId);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.shoppinglist_detail_container, fragment)
                        .commit();

            } else {
                arguments.putString("list_id", m_listId);
                // Create the detail fragment and add it to the activity
                // using a fragment transaction.
                ShoppingListDetailFragment fragment = new ShoppingListDetailFragment();
                fragment.setArguments(arguments);
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.shoppinglist_detail_container, fragment)
                        .commit();
            }
            m_listIsParent = getIntent().getBooleanExtra(LIST_IS_PARENT, false);
        }
        else {
            // On recreation the restored fragment is already in the container, so only the fields
            // are read back from saved state.
            m_listId = savedInstanceState.getString(LIST_ID);
            m_listIsParent = savedInstanceState.getBoolean(LIST_IS_PARENT);
        }

        // Exit this activity on a large screen in landscape
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // finish() does not return early, so the rest of onCreate still runs for this
            // instance.
            finish();
        }

        // check prefs to see if we should keep the screen on
        if( Preferences.getDefaultSharedPreferences(this,true)
                .getBoolean("screen_on", true) )
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        BottomNavigationView navView = findViewById(R.id.bottom_navigation);
        navView.setOnNavigationItemSelectedListener( new BottomNavSelectionListener(this, navView, R.id.navigation_shop) );

        ProFeatureManager.anonGuard(ProFeatureManager.Type.SHOP, this, LOG_TAG);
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
        if (id == android.R.id.home) {
            // Go back to the parent, or else to the shop list in MainActivity
            if( m_listIsParent ) {
                // When launched from a parent list, Up acts like Back. Otherwise MainActivity is
                // started with the action that shows the shop list.
                super.onBackPressed();
            }
            else {
                Intent upIntent = new Intent(this, MainActivity.class);
                upIntent.setAction("com.cheftap.show_shop_list_action");
                startActivity(upIntent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        // Determine if we are in Viewing or Editing mode and actually return to the previous Activity
        // or go back to Viewing mode
        if (currentFragment instanceof ShoppingListDetailFragment) {
            // A false return means the fragment did not use the back press, so the activity
            // handles it normally.
            if (!((ShoppingListDetailFragment) currentFragment).onBackPressed())
                super.onBackPressed();
        }
        else if (currentFragment != null && currentFragment instanceof ShoppingListProductsFragment) {
            if (!((ShoppingListProductsFragment) currentFragment).onBackPressed())
                super.onBackPressed();
        }
        else
            super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Save anything pending
        movePendingItem();
        super.onPause();
        BottomNavigationView navView = findViewById(R.id.bottom_navigation);
        // The shop tab is reselected on pause and resume, because the bottom-nav listener may have
        // changed the selection on the way out.
        navView.setSelectedItemId(R.id.navigation_shop);
    }


    @Override
    protected void onResume() {
        super.onResume();
        BottomNavigationView navView = findViewById(R.id.bottom_navigation);
        navView.setSelectedItemId(R.id.navigation_shop);
    }


    /**
     * A move is held in m_itemToMove, m_fromList and m_toList and written only here. That happens
     * when the undo snackbar goes away, when another move starts, or on pause.
     */
    public void movePendingItem() {
        // The three fields are always set together in onBeforeGroceryItemMoved, so checking two of
        // them implies m_fromList is set too.
        if (m_itemToMove != null && m_toList != null) {
            // save changes to the database
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(ShoppingListDetailActivity.this);
            // moveTo changes both lists, so both are saved afterwards.
            m_fromList.moveTo(m_itemToMove, m_toList);
            db.saveGroceryList(m_toList, true);
            db.saveGroceryList(m_fromList, true);
            // Update the UI's list
            ShoppingListDetailFragment frag = (ShoppingListDetailFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.shoppinglist_detail_container);
            if (frag != null) {
                frag.reloadGroceryList();
            }
            // Clear the current object references
            m_itemToMove = null;
            m_toList = null;
            m_fromList = null;
        }
    }

    // Callbacks from MoveGroceryItemDialogFragment
    @Override
    public void onBeforeGroceryItemMoved(GroceryListItem groceryListItem,
                                         GroceryList fromList,
                                         GroceryList toList) {
        if (m_moveItemSnackbar != null) {
            m_moveItemSnackbar.setCallback(null);
            m_moveItemSnackbar.dismiss();
            m_moveItemSnackbar = null;
        }

        // move the last pending item before continuing
        movePendingItem();

        m_itemToMove = groceryListItem;
        m_fromList = fromList;
        m_toList = toList;

        // create and display a snackbar undo option
        if (m_moveItemSnackbar == null) {
            String move_string = String.format(getString(R.string.shoppinglist_item_move_snackbar), m_itemToMove.toString(), m_toList.getName());
            m_moveItemSnackbar = Snackbar.make(findViewById(android.R.id.content), move_string, Snackbar.LENGTH_LONG);
            // Undo only clears the pending fields. onDismissed still fires afterwards, but
            // movePendingItem then finds nothing to write.
            m_moveItemSnackbar.setAction(R.string.button_text_undo, (view) -> {
                m_itemToMove = null;
                m_fromList = null;
                m_toList = null;
            });
            m_moveItemSnackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snackbar, int event) {
                    // This runs when the snackbar goes away by timeout, swipe or action; a newer
                    // move removes it first. It commits the move unless undo has cleared it.
                    movePendingItem();
                    super.onDismissed(snackbar, event);
                }
            });
            m_moveItemSnackbar.show();
        }
    }

    @Override
    public void onBeforeProductAdded(GroceryList groceryList) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (currentFragment != null && currentFragment instanceof ShoppingListProductsFragment) {
            ((ShoppingListProductsFragment) currentFragment).onBeforeProductAdded(groceryList);
        }
    }

    @Override
    public void onAddProductDialogCancelled() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (currentFragment != null && currentFragment instanceof ShoppingListProductsFragment) {
            ((ShoppingListProductsFragment) currentFragment).onAddProductDialogCancelled();
        }
    }

    @Override
    public GroceryListItem getGroceryListItem() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (currentFragment != null && currentFragment instanceof ShoppingListDetailFragment) {
            // This returns null whenever the container holds anything other than the detail
            // fragment.
            return ((ShoppingListDetailFragment)currentFragment).getGroceryListItem();
        }
        return null;
    }

    @Override
    public void saveUnparsedItem(GroceryListItem item) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (currentFragment != null && currentFragment instanceof ShoppingListDetailFragment) {
            ((ShoppingListDetailFragment)currentFragment).saveUnparsedItem(item);
        }
    }

    @Override
    public void reloadGroceryList() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (currentFragment != null && currentFragment instanceof ShoppingListDetailFragment) {
            ((ShoppingListDetailFragment)currentFragment).reloadGroceryList();
        }
    }


    @Override
    public void reloadLists() {
        // Do nothing here - we don't have an active/visible list of the shopping lists
    }


    @Override
    public void onAddNewProduct(Product newProduct) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (currentFragment != null && currentFragment instanceof ShoppingListProductsFragment) {
            ((ShoppingListProductsFragment) currentFragment).onAddNewProduct(newProduct);
        }
    }


    @Override
    public void onNewLevel(float newLevel) {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
        if (currentFragment != null && currentFragment instanceof ShoppingListProductsFragment) {
            ((ShoppingListProductsFragment) currentFragment).onNewLevel(newLevel);
        }
    }


    @Override
    public void onListDeleted(GroceryList groceryList) {
        Intent data = new Intent();
        // The deleted list's id is returned under LIST_ID together with LIST_DELETED, so the
        // caller can tell which list to remove.
        data.putExtra(LIST_ID, groceryList.getId());
        setResult(LIST_DELETED, data);
        finish();
    }


    @Override
    public void onListRenamed(GroceryList groceryList) {
        // We don't care if the list is renamed
    }

}
