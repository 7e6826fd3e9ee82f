package com.tormedor.cheftap.ui.grocerylist;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.settings.ChefTapPrefs;
import com.tormedor.cheftap.ui.BottomNavSelectionListener;
import com.tormedor.cheftap.ui.dialogs.FuelGaugeDialogFragment;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;

import java.util.ArrayList;
import java.util.Objects;

/** An activity representing a list of ShoppingLists. This activity has different presentations for handset
 * and tablet-size devices. On handsets, the activity presents a list of items, which when touched,
 * lead to a {@link ShoppingListDetailActivity} representing item details. On tablets, the activity
 * presents the list of items and item details side-by-side using two vertical panes.
 */
public class ShoppingListListActivity extends AppCompatActivity
		implements ShoppingListListFragment.Callbacks,
		ShoppingListProductsFragment.ShoppingListProductsListener,
		MoveGroceryItemDialogFragment.OnFragmentInteractionListener,
		AddProductToListDialogFragment.AddProductToListDialogFragmentListener,
		EditGroceryListItemFragment.EditGroceryListItemFragmentListener,
		AddNewProductDialogFragment.AddNewProductDialogFragmentListener,
		FuelGaugeDialogFragment.FuelGaugeDialogFragmentListener,
		ShoppingListDetailFragment.ShoppingListDetailFragmentListener,
		BottomNavSelectionListener.Listener {
	private static final String LOG_TAG = "ShoppingListListActivity";

	/** String argument: id of list to be selected initially (passed in as bundle) */
	public static final String ARG_SELECTED_LIST_ID = "selected_list_id";

	/** String argument: id of a list to be opened up as a new screen after screen startup */
	public static final String ARG_LAUNCH_LIST_ID = "launch_list_id";

	/** Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean m_twoPane;

	/** If we save the selected list id at any point, restore it in onResume() */
	private String m_selectedId = null;

	/** The last grocery list item 'swiped' over to a new list that will eventually
	 * get moved into 'm_toList'. Does not become moved until the user's interaction
	 * is finished and these temporary items are nulled.
	 */
	private GroceryListItem m_itemToMove = null;

	/** List to move the item from */
	private GroceryList m_fromList = null;

	/** List to which item needs to be moved */
	private GroceryList m_toList = null;

	/** Transient info message */
	private Snackbar m_snackbar = null;

	/**
	 * Detects two-pane mode from the layout and picks the initial list. Precedence, highest first:
	 * a launch id in the saved state, then the saved selected id, then the last list stored in
	 * preferences. Each selection posts a delayed fragment replace, so in two-pane mode the last
	 * one posted is what stays shown.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_shoppinglist_list);

		// Hide the Up button in the action bar.
		Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);

		// The detail container view will be present only in the
		// large-screen layouts (res/values-large and
		// res/values-sw600dp). If this view is present, then the
		// activity should be in two-pane mode.
		if (findViewById(R.id.shoppinglist_detail_container) != null) {
			m_twoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			Objects.requireNonNull((ShoppingListListFragment) getSupportFragmentManager()
					.findFragmentById(R.id.shoppinglist_list)).setActivateOnItemClick(true);

			// If a specific list should be selected, use that one instead (takes precedence
			// over last list used)
			if (savedInstanceState != null) {
				// The launch id in the saved state is only read when a selected id was also saved.
				if (savedInstanceState.containsKey(ARG_SELECTED_LIST_ID)) {
					m_selectedId = savedInstanceState.getString(ARG_SELECTED_LIST_ID);

					// Even if we had a selected ID, the request to open an actual
					// list could trump it.
					String selectedFromBundle = savedInstanceState.getString(ARG_LAUNCH_LIST_ID);
					if (selectedFromBundle != null) {
						m_selectedId = selectedFromBundle;
						onItemSelected(m_selectedId);
					}
				}
			}

			if (m_selectedId == null) {
				ChefTapPrefs pref = new ChefTapPrefs(this, true);
				// "LastGroceryList" is written by onItemSelected every time a list is chosen.
				m_selectedId = pref.getString("LastGroceryList", null);
			}
			if (m_selectedId != null) {
				onItemSelected(m_selectedId);
			}
		} else {
			// In single-pane mode a restored detail fragment has no container to live in,
			// so remove it.
			Fragment fragment1 =
					getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
			if (fragment1 != null) {
				if (fragment1 instanceof ShoppingListDetailFragment) {
					((ShoppingListDetailFragment)fragment1).setRemoved();
				}
				getSupportFragmentManager().beginTransaction().remove(fragment1).commit();
			}
		}

		// Open the list requested by the launch intent, if any, only once.
		Intent launchIntent = getIntent();
		String leaveAtListId = launchIntent.getStringExtra(ARG_LAUNCH_LIST_ID);
		if (leaveAtListId != null) {
			m_selectedId = leaveAtListId;
			onItemSelected(leaveAtListId);
			// Cleared after use so later reads of getIntent() in this instance do not handle the
			// same request again.
			getIntent().removeExtra(ARG_LAUNCH_LIST_ID);
		}

		// Keeping the screen on is the default when the "screen_on" preference is unset.
		if (Preferences.getDefaultSharedPreferences(this, true)
				.getBoolean("screen_on", true)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		BottomNavigationView navBot = findViewById(R.id.bottom_navigation);
		navBot.setOnNavigationItemSelectedListener(new BottomNavSelectionListener(this,
				navBot,
				R.id.navigation_shop));

		// Shopping list is a pro-feature
		ProFeatureManager.anonGuard(ProFeatureManager.Type.SHOP, this, LOG_TAG);
	}

	/**
	 * Android calls this only with a non-null bundle, after onStart, so the restored id is in
	 * place before onResume selects it again.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState.containsKey(ARG_SELECTED_LIST_ID)) {
			m_selectedId = savedInstanceState.getString(ARG_SELECTED_LIST_ID);
		}

		if (findViewById(R.id.shoppinglist_detail_container) != null) {
			// The detail container view will be present only in the large-screen layouts
			// (res/values-large and res/values-sw600dp). If this view is present, then the
			// activity should be in two-pane mode.
			m_twoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			Objects.requireNonNull((ShoppingListListFragment) getSupportFragmentManager().findFragmentById(
					R.id.shoppinglist_list)).setActivateOnItemClick(true);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// In two-pane mode the detail pane is refreshed on every resume. The remembered list is
		// used if there is one, otherwise whatever row 0 of the list view holds. When that row
		// yields no GroceryList, nothing is selected.
		if (m_twoPane) {
			// Use the restored one if one should be selected, otherwise use first
			if (m_selectedId != null)  {
				onItemSelected(m_selectedId);
			} else {
				Fragment list =
						getSupportFragmentManager().findFragmentById
								(R.id.shoppinglist_list);
				if (list instanceof ShoppingListListFragment) {
					((ShoppingListListFragment)list)
							.getListView().setItemChecked(0, true);
					GroceryList lm = ((GroceryList)((ShoppingListListFragment) list)
							.getListView().getItemAtPosition(0));
					if (lm != null) {
						onItemSelected(lm.getId());
					}
				}
			}
		}

		Button addShoppingList = findViewById(R.id.button_add_shopping_list);
		addShoppingList.setOnClickListener(v -> {
			addNewShop();
		});

		BottomNavigationView navBot = findViewById(R.id.bottom_navigation);
		navBot.setSelectedItemId(R.id.navigation_shop);
	}

	@Override
	protected void onPause() {
		// The pending move is committed before the snackbar is dismissed. The dismissal callback
		// then finds the fields cleared and does nothing more.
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

		if (m_selectedId != null) {
			outState.putString(ARG_SELECTED_LIST_ID, m_selectedId);
		}
	}

	@Override
	public void onBackPressed() {
		// Go back to the recipes tab
		BottomNavigationView bnb = findViewById(R.id.bottom_navigation);
		// super is not called, so Back switches to the recipes tab instead of finishing this
		// activity.
		bnb.setSelectedItemId(R.id.navigation_recipes);
    }

	/**
	 * Asks for a store name and creates a list, only when the SHOP pro feature is available. A
	 * blank or whitespace-only name shows a toast and reopens the dialog, which runs the
	 * availability check again. A name matching an existing list, ignoring case, selects that list
	 * instead of creating a duplicate.
	 */
	private void addNewShop() {
		ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, this,
				"ListListAddNewShop", new ProFeatureManager.ProFeatureResult() {
					@Override
					public void result(boolean available) {
						if (available) {
							AlertDialog.Builder builder =
									new AlertDialog.Builder(ShoppingListListActivity.this);
							builder.setTitle(R.string.add_new_store);


							View view = View.inflate(ShoppingListListActivity.this,
									R.layout.single_edit_box,
									null);

							final EditText input = view.findViewById(R.id.edit_box);
							builder.setView(view);


							builder.setPositiveButton(R.string.button_text_ok,
									(dialog, which) -> {
										String name = input.getText().toString().trim();
										if (name.length() == 0) {
											Toast.makeText(ShoppingListListActivity.this, R.string.add_new_shop_error_toast,
													Toast.LENGTH_LONG).show();
											addNewShop();
										} else {
											ShoppingListListFragment shoppingListListFragment =
													(ShoppingListListFragment)
															getSupportFragmentManager().findFragmentById
																	(R.id.shoppinglist_list);
											// If the list fragment is not found, nothing is saved
											// and the dialog is only dismissed.
											if (shoppingListListFragment != null) {

												// In case it already exists, change case and check
												ArrayList<GroceryList> recentLists =
														GroceryListCollection.getInstance(ShoppingListListActivity.this).getLists();
												for (int j = 0; j < recentLists.size(); ++j) {
													if (recentLists.get(j).getName().toLowerCase().
															equals(name.toLowerCase())) {
														// select the existing one
														shoppingListListFragment.selectGroceryList(recentLists.get(j).getId());
														dialog.dismiss();
														return;
													}
												}

												GroceryList newGroceryList = new GroceryList(name);
												ChefTapDBAdapter.getInstance(ShoppingListListActivity.this)
														.saveGroceryList(newGroceryList, true);
												// Lists are reloaded before selecting because
												// selectGroceryList looks the id up in the
												// fragment's current adapter.
												shoppingListListFragment.reloadLists();
												shoppingListListFragment.selectGroceryList(newGroceryList.getId());
											}

											dialog.dismiss();
										}

									});
							builder.setNegativeButton(R.string.button_text_cancel,
									(dialog, which) -> {
										// Ignore option to add new list
										dialog.dismiss();
									});
							builder.create().show();
						}
					}
				});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The Up button is hidden, so Home is consumed without any action.
		if (id == android.R.id.home) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	/** Callback method from {@link ShoppingListListFragment.Callbacks}
	 * indicating that the item with the given ID was selected.
	 */
	@Override
	public void onItemSelected(final String id) {
		// save it
		ChefTapPrefs pref = new ChefTapPrefs(this, true);
		// The choice is stored at once, so it is kept even if the delayed selection below fails.
		pref.edit().putString("LastGroceryList", id).apply();

		// Delay the action of selecting the item a little
		new Handler().postDelayed(() -> {
			try {
				// m_selectedId changes only when this runs, about 50 ms after the call. Until then
				// onSaveInstanceState still stores the previous id.
				m_selectedId = id;

				if (m_twoPane) {
					// In two-pane mode, show the detail view in this activity by
					// adding or replacing the detail fragment using a
					// fragment transaction.
					Fragment fragment;
					// These three ids are the History, Favorites and Staples rows sent by
					// ShoppingListListFragment. They get the products fragment rather than a list
					// detail.
					if (m_selectedId.equals("***FAVORITES***ID***") ||
							m_selectedId.equals("***HISTORY***ID***") ||
							m_selectedId.equals("***STAPLES***ID***")) {

						fragment = ShoppingListProductsFragment.newInstance(m_selectedId);
					} else {
						Bundle arguments = new Bundle();
						arguments.putString("list_id", id);
						fragment = new ShoppingListDetailFragment();
						fragment.setArguments(arguments);
					}
					getSupportFragmentManager().beginTransaction().replace(R.id.shoppinglist_detail_container,
							fragment).commit();
				} else {
					// In single-pane mode, simply start the detail activity for the selected item ID.
					Intent detailIntent = new Intent(this,
							ShoppingListDetailActivity.class);
					detailIntent.putExtra("list_id", id);
					detailIntent.putExtra("list_is_parent", true);

					Fragment listFragment = getSupportFragmentManager().findFragmentById(R.id.shoppinglist_list);
					// Started from the list fragment so the result reaches
					// ShoppingListListFragment.onActivityResult, which handles a deletion reported
					// with LIST_DETAIL.
					listFragment.startActivityForResult(detailIntent, ShoppingListListFragment.LIST_DETAIL);
				}
			} catch (Throwable t) {
				// Any failure in the delayed selection is logged and otherwise ignored.
				Log.e(LOG_TAG, "Unable to select list.", t);
			}
		}, 50);
	}

	/**
	 * Commits the pending swipe move: moves the item, saves both lists, refreshes the detail pane,
	 * then clears the three fields so repeated calls do nothing. Nothing happens unless both an
	 * item and a target list are pending. m_fromList is assigned together with them in
	 * onBeforeGroceryItemMoved.
	 */
	public void movePendingItem() {
		if (m_itemToMove != null && m_toList != null) {
			ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(this);

			m_fromList.moveTo(m_itemToMove, m_toList);
			adapter.saveGroceryList(m_toList, true);
			adapter.saveGroceryList(m_fromList, true);

			// then refresh the detail view
			ShoppingListDetailFragment fragment = (ShoppingListDetailFragment) getSupportFragmentManager().findFragmentById(R.id.shoppinglist_detail_container);
			if (fragment != null) {
				fragment.reloadGroceryList();
			}

			m_itemToMove = null;
			m_toList = null;
			m_fromList = null;
		}
	}

	/**
	 * Only one move is pending at a time. Any earlier pending move is committed before the fields
	 * are overwritten, then a snackbar offers undo for the new one.
	 */
	@Override
	public void onBeforeGroceryItemMoved(GroceryListItem toMove, GroceryList fromList, GroceryList toList) {
		// Only one item is moved at a time: the last item which was swiped
		if (m_snackbar != null) {
			// if one exists... dismiss it; the pending move is committed just below
			m_snackbar.setCallback(null);
			m_snackbar.dismiss();
			m_snackbar = null;
		}

		// Keep list saved up
		movePendingItem();

		// Seed for the next one, especially the move list
		m_itemToMove = toMove;
		m_fromList = fromList;
		m_toList = toList;

		if (m_snackbar == null) {
			// if not showing current one, show one
			String msg = String.format(getString(
					R.string.shoppinglist_item_move_snackbar),
					m_itemToMove.toString(), m_toList.getName());
			m_snackbar = Snackbar.make(findViewById(android.R.id.content),
					msg, Snackbar.LENGTH_LONG);
			// Undo clears the pending fields, so the movePendingItem in the dismissal callback
			// finds nothing to move.
			m_snackbar.setAction(R.string.button_text_undo,
					view -> {
						// user undid, so don't move, 'itemToMove' waiting next
						// item gets swiped or popup dismissed
						m_itemToMove = null;
						m_fromList = null;
						m_toList = null;
					});
			// Any dismissal not preceded by undo commits the move, whether it comes from timeout,
			// swipe or onPause. A replacing move removes this callback first.
			m_snackbar.setCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					// if by callback, impose move
					movePendingItem();
					super.onDismissed(snackbar, event);
				}
			});
			m_snackbar.show();
		}
	}

	/**
	 * Forwarded only when the detail pane holds a ShoppingListProductsFragment; otherwise the
	 * event is dropped. The other forwarding callbacks below follow the same rule for their
	 * fragment type.
	 */
	@Override
	public void onBeforeProductAdded(GroceryList list) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.shoppinglist_detail_container);
		if (fragment instanceof ShoppingListProductsFragment) {
			((ShoppingListProductsFragment)fragment).onBeforeProductAdded(list);
		}
	}

	@Override
	public void onAddProductDialogCancelled() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.shoppinglist_detail_container);
		if (fragment instanceof ShoppingListProductsFragment) {
			((ShoppingListProductsFragment)fragment).onAddProductDialogCancelled();
		}
	}

	/**
	 * Returns null unless the detail pane holds a ShoppingListDetailFragment.
	 */
	@Override
	public GroceryListItem getGroceryListItem() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.shoppinglist_detail_container);
		if (fragment != null &&  fragment instanceof ShoppingListDetailFragment) {
			return ((ShoppingListDetailFragment)fragment).getGroceryListItem();
		}
		return null;
	}

	@Override
	public void saveUnparsedItem(GroceryListItem toSave) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.shoppinglist_detail_container);
		if (fragment != null &&  fragment instanceof ShoppingListDetailFragment) {
			((ShoppingListDetailFragment)fragment).saveUnparsedItem(toSave);
		}
	}

	@Override
	public void reloadGroceryList() {
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.shoppinglist_detail_container);
		if (fragment != null &&  fragment instanceof ShoppingListDetailFragment) {
			((ShoppingListDetailFragment)fragment).reloadGroceryList();
		}
	}

	@Override
	public void onAddNewProduct(Product newProduct) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.shoppinglist_detail_container);
		if (fragment instanceof ShoppingListProductsFragment) {
			((ShoppingListProductsFragment)fragment).onAddNewProduct(newProduct);
		}
	}

	@Override
	public void onNewLevel(float level) {
		Fragment fragment = getSupportFragmentManager().findFragmentById(
				R.id.shoppinglist_detail_container);
		if (fragment instanceof ShoppingListProductsFragment) {
			((ShoppingListProductsFragment)fragment).onNewLevel(level);
		}
	}

	@Override
	public void onListDeleted(GroceryList deletedList) {
		// The list fragment shows its undo snackbar and reloads its adapter first. In two-pane
		// mode row 0 is selected 100 ms later, after that reload. Any failure in that delayed
		// selection is only logged.
		ShoppingListListFragment fragment = (ShoppingListListFragment)
				getSupportFragmentManager().findFragmentById(R.id.shoppinglist_list);
		Objects.requireNonNull(fragment).onListDeleted(deletedList.getId());

		// If there is no list selected for the details but there
		// are other lists, select the top list by default.
		if (m_twoPane) {
			// Delay this action of selecting the item a bit until after
			// the list update in above statement
			new Handler().postDelayed(() -> {
				try {
					fragment.getListView().setItemChecked(0, true);
					onItemSelected(
							((GroceryList) fragment
									.getListView().getItemAtPosition
											(0)).getId());
				} catch (Throwable t) {
					Log.w(LOG_TAG, t);
				}
			}, 100);
		}
	}

	@Override
	public void onListRenamed(GroceryList renamedList) {
		ShoppingListListFragment fragment = (ShoppingListListFragment)
				getSupportFragmentManager().findFragmentById(
						R.id.shoppinglist_list);
		if (fragment != null) {
			fragment.reloadLists();
		}
	}

	@Override
	public void reloadLists() {
		ShoppingListListFragment fragment =
				(ShoppingListListFragment)getSupportFragmentManager().
						findFragmentById(R.id.shoppinglist_list);
		if (fragment != null) {
			fragment.reloadLists();
		}
	}

	@Override
	public void onBottomNavRefresh() {
		// Scrolls both panes to the top. The detail pane is scrolled only in two-pane mode.
		if (m_twoPane) {
			// Scroll the detail container to the top
			Fragment fragment = getSupportFragmentManager().findFragmentById(
					R.id.shoppinglist_detail_container);
			if (fragment != null) {
				if (fragment instanceof ShoppingListDetailFragment) {
					((ShoppingListDetailFragment)fragment).scrollToTop();
				}
				else if (fragment instanceof ShoppingListProductsFragment) {
					((ShoppingListProductsFragment) fragment).getListView().smoothScrollToPosition(0);
				}
			}
		}

		// Scroll the list of lists to the top as well
		(Objects.requireNonNull((ShoppingListListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.shoppinglist_list))).getListView().smoothScrollToPosition(0);
	}
}
