/*
 * A fragment that shows one saved product list (history, favorites or staples, chosen by the
 * argument that newInstance stores) and lets the user add products from a search header, act on
 * several selected rows through a contextual action bar, and set staple levels through a gauge
 * dialog. loadProductList reads the chosen list from the database adapter into a
 * ShoppingListProductAdapter, and every action that saves products calls it again to refresh. Bulk
 * actions share m_undoList, plus m_undoAisles for aisle changes, with one snackbar whose undo
 * reverses them; an add to another grocery list waits in m_toList until movePendingItem writes it,
 * either when the snackbar is dismissed or when a new action starts. Typed text that matches no
 * stored product goes to a recipe parser, and its progress comes back through a broadcast receiver
 * that is registered in onResume and kept through a pause while a parse runs. The pro-feature
 * check decides whether multi-select and the add header are enabled.
 */
package com.tormedor.cheftap.ui.grocerylist;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import com.google.android.material.snackbar.Snackbar;
import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.adapters.ProductsByAisle;
import com.tormedor.cheftap.adapters.ShoppingListProductAdapter;
import com.tormedor.cheftap.adapters.ShoppingListSearchSuggestionAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.ingredientparser.GroceryListRecipeParser;
import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.settings.ChefTapPrefs;
import com.tormedor.cheftap.ui.dialogs.FuelGaugeDialogFragment;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;

import java.util.ArrayList;
import java.util.Objects;

public class ShoppingListProductsFragment extends ListFragment implements
		AddNewProductDialogFragment.AddNewProductDialogFragmentListener,
		ShoppingListProductAdapter.Listener,
		FuelGaugeDialogFragment.FuelGaugeDialogFragmentListener {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "ShoppingListProductsFragment";

	/**
	 * Arguments key that holds the list type as the enum constant's name.
	 */
	private static final String ARG_SAVED_ITEM_TYPE = "saved_item_type";
	/**
	 * Saved-state key for the id of the product whose level is being edited, so that a gauge
	 * dialog that outlives recreation still has a product to apply its level to.
	 */
	private static final String EDIT_PRODUCT_ID = "edit_product_id";

	/**
	 * Sentinel ids accepted by newInstance. Only FAVORITES_ID and STAPLES_ID are checked
	 * explicitly; any other string, HISTORY_ID included, gives the history list.
	 */
	public static final String HISTORY_ID		= "***HISTORY***ID***";
	public static final String FAVORITES_ID		= "***FAVORITES***ID***";
	public static final String STAPLES_ID		= "***STAPLES***ID***";

	/**
	 * The constant names are what travels through the arguments Bundle (toString when stored,
	 * valueOf when read back), so renaming a constant changes what is stored and what can be
	 * restored.
	 */
	public enum SavedItemType {
		history,
		favorites,
		staples
	}

	/**
	 * Set in onCreate from the arguments; every type-specific branch below (menus, queries, header
	 * icons, add behaviour) reads it.
	 */
	private SavedItemType m_savedItemType;

	/**
	 * Container of the add-item header. Its background is darkened while a popup list is open and
	 * reset to transparent by hideSuggestions.
	 */
	private FrameLayout   m_headerFrame;
	private FrameLayout   m_suggestionFrame;
	private ListView      m_suggestionList;
	private RelativeLayout m_savedFrame;
	private ListView      m_savedList;
	private EditText      m_editText;
	private View          m_searchButtons;
	private View          m_editButtons;
	/**
	 * Set just before code clears the edit text after a pick, so that afterTextChanged skips that
	 * single change, resets the flag, and leaves the chosen product in place.
	 */
	private boolean       m_suggestionTapped         = false;
	/**
	 * Product picked from the suggestion list or one of the saved-item lists; addItem uses it
	 * ahead of any name lookup. It is reset to null only when the typed text grows past two
	 * characters.
	 */
	private Product       m_selectedProduct          = null;
	private ListView	  m_listView;
	private ShoppingListProductAdapter	m_adapter;
	private View		  m_addBar;
	/**
	 * Slide-down and slide-up animations for m_addBar, driven by the scroll listener in
	 * onViewCreated.
	 */
	private Animation 	  m_updateShadeAnimation;
	private Animation 	  m_updateShadeAnimationUp;
	private ShoppingListProductsListener mListener;
	/**
	 * Spinner shown while the recipe parser runs. It is created in startParseItem, or by the
	 * receiver if none exists, and kept across a pause so that onResume can show it again.
	 */
	private ProgressDialog m_shopProgress = null;
	/**
	 * False when the pro feature is unavailable; handed to the list adapter to disable its rows.
	 */
	private boolean       m_enabled               = true;
	/**
	 * Products affected by the latest bulk action. Undo lambdas and movePendingItem read it when
	 * they run rather than when they are created, so it must not be cleared while their snackbar
	 * is still live.
	 */
	private final ArrayList<Product> m_undoList   = new ArrayList<>();
	/**
	 * Parallel to m_undoList during an aisle change: entry i holds the department that product i
	 * had before the change, so undo restores each product by index.
	 */
	private final ArrayList<GroceryDepartment> m_undoAisles = new ArrayList<>();
	/**
	 * Target list of an add-to still waiting for commit. Non-null means m_undoList has not yet
	 * been written to it.
	 */
	private GroceryList   m_toList        = null;
	private Snackbar m_snackbar;
	/**
	 * Product whose level the gauge dialog is editing; written back by onNewLevel and kept in
	 * saved state by its id.
	 */
	private Product m_productLevelEdit  = null;
	/**
	 * Non-null while a parse is running. startParseItem refuses a second parse, and onPause keeps
	 * the receiver registered, while it is set.
	 */
	private GroceryListRecipeParser m_groceryListParser = null;
	/**
	 * Tracks whether the progress receiver is registered, so onResume does not register it twice
	 * after a pause that kept it, and onDestroy only unregisters it if it is still registered.
	 */
	private boolean m_receiverRegistered = false;

	/**
	 * Maps the sentinel id to a list type and stores the constant's name, e.g.
	 * newInstance(STAPLES_ID) stores "staples" under ARG_SAVED_ITEM_TYPE.
	 */
	public static ShoppingListProductsFragment newInstance(String savedItem) {
		SavedItemType savedItemType = SavedItemType.history;

		if(savedItem.equals(FAVORITES_ID)) {
			savedItemType = SavedItemType.favorites;
		} else if(savedItem.equals(STAPLES_ID)) {
			savedItemType = SavedItemType.staples;
		}
		ShoppingListProductsFragment fragment = new ShoppingListProductsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SAVED_ITEM_TYPE, savedItemType.toString());

		fragment.setArguments(args);
		return fragment;
	}

	public ShoppingListProductsFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null) {
			// valueOf reverses the name stored by newInstance; a name not among the three
			// constants would throw.
			SavedItemType savedItemType = SavedItemType.valueOf(
					getArguments().getString(ARG_SAVED_ITEM_TYPE));
			m_savedItemType = savedItemType;
		}
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_shoppinglist_detail, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Restore state here
		if(savedInstanceState != null) {
			String productID = savedInstanceState.getString(EDIT_PRODUCT_ID);

			if(productID != null) {
				m_productLevelEdit =
						ChefTapDBAdapter.getInstance(getContext()).getProduct(productID);
			}
		}

		// Only the staples list has an options menu, since only it can carry the show/hide-hidden
		// toggle.
		if(m_savedItemType == SavedItemType.staples) {
			setHasOptionsMenu(true);
		} else {
			setHasOptionsMenu(false);
		}

		// loadProductList must run before the pro checks below and before setupHeader, because the
		// contextual bar and setupHeader's pro callback both use m_adapter, which the first load
		// creates.
		m_listView = getListView();
		loadProductList();

		// Pro users get modal multi-select with a contextual action bar; otherwise rows cannot be
		// selected at all.
		ProFeatureManager.isAvailable(
				ProFeatureManager.Type.SHOP,
				getContext(),
				"ShoppingListProductsFragment",
				new ProFeatureManager.ProFeatureResult() {
					@Override
					public void result(boolean b) {
						if(b) {
							m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
							m_listView.setMultiChoiceModeListener(
									new AbsListView.MultiChoiceModeListener() {
										@Override
										public void onItemCheckedStateChanged(android.view.ActionMode mode, int position, long id, boolean checked) {
											// Updates the bar title with the checked count and
											// redraws the rows after each change in checked state.
											ListView list = getListView();
											int selCount = list.getCheckedItemCount();

											// Set the contextual bar's title
											mode.setTitle(String.format(
													getString(R.string.shoppinglist_product_cab_title),
													selCount));

											m_adapter.notifyDataSetChanged();
										}

										@Override
										public boolean onCreateActionMode(android.view.ActionMode mode, Menu menu) {
											// This is called when the CAB is created
											// Inflate a menu resource providing context menu items
											MenuInflater inflater = mode.getMenuInflater();

											// Each list type inflates its own action menu, so the
											// available bulk actions differ per list.
											switch(m_savedItemType) {
												case history: {
													inflater.inflate(
															R.menu.shoppinglist_product_cab_history,
															menu);
													break;
												}

												case favorites: {
													inflater.inflate(
															R.menu.shoppinglist_product_cab_favorites,
															menu);
													break;
												}

												case staples: {
													inflater.inflate(
															R.menu.shoppinglist_product_cab_staples,
															menu);
													break;
												}

												default: {
													return false;
												}
											}
											return true;
										}

										@Override
										public boolean onPrepareActionMode(android.view.ActionMode mode, Menu menu) {
											// Only some action menus contain the hidden toggle.
											// The method returns true only when it actually
											// changed the title, e.g. with show_hidden_products
											// true and the title already "hide hidden" it returns
											// false, meaning nothing was updated.
											MenuItem hiddenItem = menu.findItem(R.id.shoppinglist_product_toggle_hidden);

											if(hiddenItem != null) {
												ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);

												if(prefs.getBoolean("show_hidden_products", false)) {
													if(hiddenItem.getTitle().equals(
															getString(R.string.menu_item_hide_hidden))) {
														return false;
													}
													hiddenItem.setTitle(R.string.menu_item_hide_hidden);
												} else {
													if(hiddenItem.getTitle().equals(
															getString(R.string.menu_item_show_hidden))) {
														return false;
													}
													hiddenItem.setTitle(R.string.menu_item_show_hidden);
												}
												return true;
											}
											return false;
										}

										@Override
										public boolean onActionItemClicked(android.view.ActionMode mode, MenuItem item) {

											// A new action replaces any pending undo. Dismissing
											// the old snackbar and clearing both lists first keeps
											// its undo from acting on the new selection. The lists
											// are cleared even when no snackbar is left, as after a
											// cancelled dialog or a pause. A pending add-to is
											// written now, since the dismissal callback comes later.
											if(m_snackbar != null) {
												m_snackbar.dismiss();
												m_snackbar = null;
											}
											movePendingItem();
											m_undoList.clear();
											m_undoAisles.clear();

											// Respond to clicks on the actions in the CAB
											SparseBooleanArray checked = m_listView.getCheckedItemPositions();
											for(int i = 0; i < checked.size(); i++) {
												if(checked.valueAt(i)) {
													ProductsByAisle.AisleProduct aItem =
															(ProductsByAisle.AisleProduct)
																	m_listView.getItemAtPosition(checked.keyAt(i));
													// The positions count the list header rows, which
													//  give null. An aisle title carries no product.
													if(aItem != null && aItem.product != null) {
														m_undoList.add(aItem.product);
													}
												}
											}

											// A selection made only of header rows or aisle titles
											// yields no products; true is returned and the bar
											// stays open with nothing done.
											if(m_undoList.size() == 0) {
												return true;
											}

											mode.finish(); // Action picked, so close the CAB

											ChefTapDBAdapter db =
													ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity()));

											switch(item.getItemId()) {
												// Only opens the target-list dialog here. The add
												// itself happens later in onBeforeProductAdded, or
												// is abandoned in onAddProductDialogCancelled, so
												// m_undoList must stay intact until one of them
												// runs. Three products, for example, give the label
												// built from the num_items string with 3.
												case R.id.shoppinglist_product_cab_add_to: {
													String productName;
													if(m_undoList.size() == 1) {
														productName = "\"" + m_undoList.get(0).toString().trim() + "\"";
													} else {
														productName = String.format(
																getString(R.string.shoppinglist_product_num_items),
																m_undoList.size());
													}
													FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
													AddProductToListDialogFragment addProductDialog =
															AddProductToListDialogFragment.newInstance(productName);
													addProductDialog.show(fm, "AddProductDialogFragment");
													break;
												}

												// Marks each selected product as a favorite and
												// saves it. The snackbar's undo clears the flag on
												// the same products, which it reads from m_undoList
												// when tapped.
												case R.id.shoppinglist_product_cab_fav: {
													for(Product p : m_undoList) {
														p.setFav(true);
														db.saveProduct(p, null, true);
													}
													loadProductList(); // Refresh

													String productNames;
													if(m_undoList.size() == 1) {
														productNames = "\"" + m_undoList.get(0).toString().trim() + "\"";
													} else {
														productNames = String.format(
																getString(R.string.shoppinglist_product_num_items),
																m_undoList.size());
													}

													String s = String.format(getString(R.string.shoppinglist_product_fav_add_undo), productNames);
													m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), s, Snackbar.LENGTH_LONG);

													m_snackbar.setAction(R.string.button_text_undo, view -> {
														ChefTapDBAdapter db1 =
																ChefTapDBAdapter.getInstance(getActivity());
														for(Product p : m_undoList) {
															p.setFav(false);
															db1.saveProduct(p, null, true);
														}
														loadProductList(); // Refresh
													});
													m_snackbar.show();
													break;
												}

												// Same pattern as favorites, using the staple flag.
												case R.id.shoppinglist_product_cab_staple: {
													for(Product p : m_undoList) {
														p.setStaple(true);
														db.saveProduct(p, null, true);
													}
													loadProductList(); // Refresh
													String productNames;

													if(m_undoList.size() == 1) {
														productNames = "\"" + m_undoList.get(0).toString().trim() + "\"";
													} else {
														productNames = String.format(
																getString(R.string.shoppinglist_product_num_items),
																m_undoList.size());
													}

													String s = String.format(
															getString(R.string.shoppinglist_product_staples_add_undo),
															productNames);
													m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), s, Snackbar.LENGTH_LONG);

													m_snackbar.setAction(R.string.button_text_undo, view -> {
														ChefTapDBAdapter db12 =
																ChefTapDBAdapter.getInstance(getActivity());
														for(Product p : m_undoList) {
															p.setStaple(false);
															db12.saveProduct(p, null, true);
														}
														loadProductList(); // Refresh
													});
													m_snackbar.show();
													break;
												}

												// The list offers every stored department followed
												// by one trailing "unknown" entry. An index below
												// the department count picks that department and the
												// last index means unknown; with 5 departments,
												// items 0 to 4 map to them and item 5 to unknown.
												// The click handler reloads the departments and
												// relies on them coming back in the same order.
												case R.id.shoppinglist_product_change_aisle: {
													AlertDialog.Builder sbuilder = new AlertDialog.Builder(getContext());
													sbuilder.setTitle(R.string.shoppinglist_product_change_aisle_dialog_title);
													ArrayList<String> departments = new ArrayList<>();
													ArrayList<GroceryDepartment> groceryDepartments =
															ChefTapDBAdapter.getInstance(getContext()).getGroceryDepartments();
													for(GroceryDepartment d : groceryDepartments) {
														departments.add(d.getName());
													}
													departments.add(
															new GroceryDepartment(ClassResult.CLASSES.UNKNOWN).getName());

													String[] deps = departments.toArray(new String[0]);
													sbuilder.setItems(deps, (dialog, dwhich) -> {
														ArrayList<GroceryDepartment> groceryDepartments1 =
																ChefTapDBAdapter.getInstance(getContext()).getGroceryDepartments();
														GroceryDepartment assignedAisle = new GroceryDepartment(ClassResult.CLASSES.UNKNOWN);
														if(dwhich < groceryDepartments1.size()) {
															assignedAisle = groceryDepartments1.get(dwhich);
														}

														ChefTapDBAdapter db12 = ChefTapDBAdapter.getInstance(getActivity());
														for(Product p : m_undoList) {
															// The former departments are recorded in the same
															// order as m_undoList, so the undo below pairs them
															// by index.
															m_undoAisles.add(p.getDepartment());
															p.setDepartment(assignedAisle, true);
															db12.saveProduct(p, null, true);
														}
														loadProductList(); // Refresh
														String productNames;

														if(m_undoList.size() == 1) {
															productNames = "\"" + m_undoList.get(0).toString().trim() + "\"";
														} else {
															productNames = String.format(
																	getString(R.string.shoppinglist_product_num_items),
																	m_undoList.size());
														}

														String s = getString(R.string.shoppinglist_product_change_aisle_snackbar,
																productNames,
																assignedAisle.toString());
														m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), s, Snackbar.LENGTH_LONG);
														m_snackbar.setAction(R.string.button_text_undo, view -> {
															ChefTapDBAdapter db121 =
																	ChefTapDBAdapter.getInstance(getActivity());
															for(int i1 = 0; i1 < m_undoList.size(); i1++) {
																Product p = m_undoList.get(i1);
																p.setDepartment(m_undoAisles.get(i1), true);
																db121.saveProduct(p, null, true);
															}
															loadProductList(); // Refresh
														});
														m_snackbar.show();
													});
													AlertDialog dialog = sbuilder.create();
													dialog.show();
													break;
												}

												// Deleting from favorites or staples only clears the
												// matching flag, so the product itself remains
												// stored and undo sets the flag again. For history
												// this switch has no case, so nothing is changed,
												// yet the bar has already closed and true is
												// returned.
												case R.id.shoppinglist_product_cab_delete: {
													switch(m_savedItemType) {
														case favorites: {
															for(Product p : m_undoList) {
																p.setFav(false);
																db.saveProduct(p, null, true);
															}
															loadProductList(); // Refresh

															String productNames;
															if(m_undoList.size() == 1) {
																productNames = "\"" + m_undoList.get(0).toString().trim() + "\"";
															} else {
																productNames = String.format(
																		getString(R.string.shoppinglist_product_num_items),
																		m_undoList.size());
															}

															String s = String.format(
																	getString(R.string.shoppinglist_product_fav_delete_undo),
																	productNames);
															m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), s, Snackbar.LENGTH_LONG);

															m_snackbar.setAction(R.string.button_text_undo, view -> {
																ChefTapDBAdapter db1 =
																		ChefTapDBAdapter.getInstance(getActivity());
																for(Product p : m_undoList) {
																	p.setFav(true);
																	db1.saveProduct(p, null, true);
																}
																loadProductList(); // Refresh
															});
															m_snackbar.show();
															break;
														}
														case staples: {
															for(Product p : m_undoList) {
																p.setStaple(false);
																db.saveProduct(p, null, true);
															}
															loadProductList(); // Refresh
															String productNames;
															if(m_undoList.size() == 1) {
																productNames = "\"" + m_undoList.get(0).toString().trim() + "\"";
															} else {
																productNames = String.format(
																		getString(R.string.shoppinglist_product_num_items),
																		m_undoList.size());
															}

															String s = String.format(
																	getString(R.string.shoppinglist_product_staples_delete_undo),
																	productNames);
															m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), s, Snackbar.LENGTH_LONG);

															m_snackbar.setAction(R.string.button_text_undo, view -> {
																ChefTapDBAdapter db12 =
																		ChefTapDBAdapter.getInstance(getActivity());
																for(Product p : m_undoList) {
																	p.setStaple(true);
																	db12.saveProduct(p, null, true);
																}
																loadProductList(); // Refresh
															});
															m_snackbar.show();
															break;
														}
													}
													break;
												}

												// The first hide shows an explanation once, and the
												// preference is flipped before the dialog so later
												// hides run straight away. Cancelling that dialog
												// hides nothing and leaves the selection in
												// m_undoList until the next action clears it.
												case R.id.shoppinglist_product_hide_selected: {
													ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
													if(prefs.getBoolean("first_hide_staple", true)) {
														prefs.edit().putBoolean("first_hide_staple", false).apply();
														AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
														builder.setTitle(R.string.shoppinglist_product_hide_selected_dialog_title);
														builder.setMessage(R.string.shoppinglist_product_hide_selected_dialog_body);
														builder.setPositiveButton(R.string.button_text_ok, (dialogInterface12, i12) -> hideSelected());
														builder.setNegativeButton(R.string.button_text_cancel, null);
														builder.create().show();
													} else {
														hideSelected();
													}
													break;
												}

												case R.id.shoppinglist_product_unhide_selected: {
													unhideSelected();

													break;
												}

												// Flips the shared show-hidden preference, reloads,
												// and invalidates the bar so that
												// onPrepareActionMode retitles the toggle.
												case R.id.shoppinglist_product_toggle_hidden: {
													ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
													prefs.edit().putBoolean(
															"show_hidden_products",
															!prefs.getBoolean("show_hidden_products", false)).apply();
													loadProductList();
													mode.invalidate();
													break;
												}

												default: {
													return false;
												}
											}
											return true;
										}

										@Override
										public void onDestroyActionMode(android.view.ActionMode mode) {
											// Here you can make any necessary updates to the activity when
											// the CAB is removed. By default, selected items are deselected/unchecked.
										}
									});
						} else {
							m_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
						}
					}
				});

		// Uses the same view id as m_headerFrame, so the bar that slides away on scroll is the
		// whole add-item header.
		m_addBar = Objects.requireNonNull(getView()).findViewById(R.id.shoppinglist_header_frame);

		// The down animation makes the bar visible as it starts; the up animation hides it only
		// after it ends, so the bar stays on screen while sliding away.
		m_updateShadeAnimation =	AnimationUtils.loadAnimation(
				getActivity(),
				R.anim.update_shade
		);
		m_updateShadeAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				m_addBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		m_updateShadeAnimationUp =	AnimationUtils.loadAnimation(
				getActivity(),
				R.anim.update_shade_up
		);
		m_updateShadeAnimationUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				m_addBar.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});

		// Hides the header bar when scrolling down and shows it again when scrolling up. Changes
		// are spaced by the timestamp: nothing changes within 320 ms of the last one, and hiding
		// needs more than 500 ms. At 400 ms after a change, for example, scrolling up can show the
		// bar but scrolling down cannot hide it.
		m_listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			// Starts very high so that the first scroll event at a nonzero position reads as
			// scrolling up, which shows the bar.
			private int prevVisibleItem = 1000000;
			private long timestamp = 0;
			private float addButtonPos = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisible, int visibleItemCount, int totalItemCount) {
				if(m_adapter != null) {
					// At the top of the list, or when every row fits on screen, the bar is forced
					// visible and the timestamp restarted, so it cannot stay hidden where there is
					// nothing to scroll.
					if(firstVisible != 0 && visibleItemCount >= 1 && visibleItemCount != totalItemCount) {
						long timeout = System.currentTimeMillis() - timestamp;
						if(timeout > 320) {
							if(firstVisible > prevVisibleItem) {
								// Scrolling down.
								if(m_addBar.getVisibility() == View.VISIBLE && timeout > 500) {
									m_addBar.startAnimation(m_updateShadeAnimationUp);
									timestamp = System.currentTimeMillis();
								}
							} else if(firstVisible < prevVisibleItem) {
								// Scrolling up.
								if(m_addBar.getVisibility() == View.GONE) {
									m_addBar.setVisibility(View.VISIBLE);
									m_addBar.startAnimation(m_updateShadeAnimation);
									timestamp = System.currentTimeMillis();
								}
							}
						}
					} else {
						m_addBar.setVisibility(View.VISIBLE);
						timestamp = System.currentTimeMillis();
					}
				}
				// Updated on every event, even before an adapter exists, so direction is always
				// measured against the previous event.
				prevVisibleItem = firstVisible;
			}
		});

		// Runs last, after the list and adapter exist, because its pro callback calls
		// m_adapter.setEnabled.
		setupHeader();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

		// Adds the show/hide-hidden item only for staples whose adapter reports hidden products
		// and when the item is not already in the menu; its title reflects the current preference.
		if(menu != null) {
			if(menu.findItem(R.id.shoppinglist_product_toggle_hidden) == null) {
				if(m_adapter != null) {
					if(m_adapter.hasHidden()) {
						if(m_savedItemType == SavedItemType.staples) {
							ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);

							if(prefs.getBoolean("show_hidden_products", false)) {
								menu.add(0, R.id.shoppinglist_product_toggle_hidden, 0, R.string.menu_item_hide_hidden);
							} else {
								menu.add(0, R.id.shoppinglist_product_toggle_hidden, 0, R.string.menu_item_show_hidden);
							}
						}
					}
				}

			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// onPrepareOptionsMenu then keeps the item's visibility and title in step with each
		// reload, since loadProductList invalidates the menu.
		if(m_adapter != null) {
			// If there are hidden items in the adapter then we need to add Show/Hide Hidden to the
			//  menu, if it isn't already there.
			// If there are no hidden items in the adapter then we need to hide the Show/Hide Hidden
			//  menu option
			if(m_savedItemType == SavedItemType.staples) {
				if(menu != null) {
					ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);

					MenuItem item = menu.findItem(R.id.shoppinglist_product_toggle_hidden);
					if(item != null) {
						if(m_adapter.hasHidden()) {
							item.setVisible(true);
							if(prefs.getBoolean("show_hidden_products", false)) {
								item.setTitle(R.string.menu_item_hide_hidden);
							} else {
								item.setTitle(R.string.menu_item_show_hidden);
							}
						} else {
							item.setVisible(false);
						}
					} else if(m_adapter.hasHidden()) {
						if(prefs.getBoolean("show_hidden_products", false)) {
							menu.add(
									0,
									R.id.shoppinglist_product_toggle_hidden,
									0, R.string.menu_item_hide_hidden);
						} else {
							menu.add(
									0,
									R.id.shoppinglist_product_toggle_hidden,
									0, R.string.menu_item_show_hidden);
						}
					}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Flips the preference, updates the title at once, reloads with the new filter, and
		// invalidates the menu so onPrepareOptionsMenu can hide the item if no hidden products
		// remain. Every item still goes on to the superclass.
		if(item.getItemId() == R.id.shoppinglist_product_toggle_hidden) {
			ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
			boolean show = !prefs.getBoolean("show_hidden_products", false);

			prefs.edit().putBoolean("show_hidden_products", show).apply();

			if(show) {
				item.setTitle(R.string.menu_item_hide_hidden);
			} else {
				item.setTitle(R.string.menu_item_show_hidden);
			}
			loadProductList();
			Objects.requireNonNull(getActivity()).invalidateOptionsMenu();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (ShoppingListProductsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ShoppingListProductsListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	/**
	 * Pairs with registration in onResume; the receiver stays registered while a parse runs, so
	 * its finished broadcast is still handled, and is then released in onDestroy.
	 * Dismissing the snackbar here also fires the add snackbar's dismissal callback, which commits
	 * a pending add-to.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if(m_groceryListParser == null) {
			Objects.requireNonNull(getActivity()).unregisterReceiver(m_shopProgressReceiver);
			m_receiverRegistered = false;
		}
		// Dismisses the dialog while the fragment is paused but keeps the field, so onResume can
		// show it again if the parse is still running.
		if(m_shopProgress != null) {
			m_shopProgress.dismiss();
		}
		if(m_snackbar != null) {
			m_snackbar.dismiss();
			m_snackbar = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if(!m_receiverRegistered) {
			Objects.requireNonNull(getActivity()).registerReceiver(
					m_shopProgressReceiver,
					new IntentFilter("com.tormedor.cheftap.shopProgress"));
			m_receiverRegistered = true;
		}
		// Shows the spinner again only while a parse is still running; a finished parse sets the
		// parser to null.
		if(m_shopProgress != null && m_groceryListParser != null) {
			m_shopProgress.show();
		}
	}

	@Override
	public void onDestroy() {
		// Releases a receiver that onPause kept registered because a parse was running.
		if(m_receiverRegistered) {
			Objects.requireNonNull(getActivity()).unregisterReceiver(m_shopProgressReceiver);
			m_receiverRegistered = false;
		}
		super.onDestroy();
	}

	/**
	 * Handles progress broadcasts from the parse: it makes sure a spinner exists, shows either the
	 * line being parsed or a loading message, and on finish turns the first staged entry into a
	 * product that is added like one entered by hand.
	 */
	final BroadcastReceiver m_shopProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String currentLine = intent.getStringExtra("com.cheftap.shop_progress_current_line");

			// Builds the spinner when a broadcast arrives while no dialog object exists.
			if(m_shopProgress == null) {
				m_shopProgress = new ProgressDialog(getActivity());
				m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				m_shopProgress.setTitle(R.string.add_new_product_progress_title);
				m_shopProgress.setCancelable(false);
				m_shopProgress.show();
			}

			if(currentLine != null) {
				String message = String.format(
						Objects.requireNonNull(getActivity()).getString(R.string.shop_recipe_progress_message),
						currentLine);
				m_shopProgress.setMessage(message);
			} else {
				boolean loading = intent.getBooleanExtra("com.cheftap.shop_progress_loading",
						false);

				if(loading) {
					if(m_shopProgress != null) {
						m_shopProgress.setMessage(context.getString(R.string.shop_recipe_progress_loading));
					}
				}
			}

			// The finish step expects m_groceryListParser to be set and its staging list to hold
			// at least one entry, since both are dereferenced directly.
			if(intent.getBooleanExtra("com.cheftap.shop_progress_finished", false)) {
				GroceryList tempList = m_groceryListParser.getStagingList();
				Product product = tempList.getList().get(0).getProduct();

				// When the staged entry has no product attached, one is generated from the entry's
				// text.
				if(product == null) {
					product = Product.generate(
							getContext(),
							tempList.getList().get(0).toString(),
							null, null);
				}
				onAddNewProduct(product);

				if(m_shopProgress != null) {
					m_shopProgress.dismiss();
				}

				// Clearing the parser lets the next startParseItem run and lets onPause unregister
				// the receiver again.
				m_groceryListParser = null;
				// Empties the staging list after reading it, so the next parse starts from an
				// empty list.
				ChefTapDBAdapter.getInstance(getActivity()).emptyGroceryList(tempList);
			}
		}
	};


	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);


	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the level-edit product needs saving; the list type comes back through the
		// arguments.
		if(m_productLevelEdit != null) {
			outState.putString(EDIT_PRODUCT_ID, m_productLevelEdit.getId());
		}
	}

	/**
	 * Hides the selected staples and turns off show-hidden so they disappear from the list, then
	 * offers undo. The clearing branch runs only while a snackbar is still showing; on the direct
	 * call from the contextual bar, m_snackbar has just been set to null, so the selection
	 * collected there stays in m_undoList.
	 */
	private void hideSelected() {
		if(m_snackbar != null) {
			m_snackbar.dismiss();
			m_snackbar = null;
			m_undoList.clear();
			m_undoAisles.clear();
		}

		ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
		prefs.edit().putBoolean("show_hidden_products", false).apply();

		ChefTapDBAdapter db =
				ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity()));

		for(Product p : m_undoList) {
			p.setStapleHidden(true);
			db.saveProduct(p, null, true);
		}
		loadProductList(); // Refresh

		String productNames = m_undoList.size() == 1
				? "\"" + m_undoList.get(0).toString().trim() + "\""
				: String.format(
				getString(R.string.shoppinglist_product_num_items),
				m_undoList.size());

		String s = getString(
				R.string.shoppinglist_product_staples_hide_undo,
				productNames);
		m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), s, Snackbar.LENGTH_LONG);

		m_snackbar.setAction(R.string.button_text_undo, view -> {
			ChefTapDBAdapter db1 =
					ChefTapDBAdapter.getInstance(getActivity());
			for(Product p : m_undoList) {
				p.setStapleHidden(false);
				db1.saveProduct(p, null, true);
			}
			loadProductList(); // Refresh
		});
		m_snackbar.show();
	}

	/**
	 * Mirror of hideSelected: clears the hidden flag on the selection and offers an undo that
	 * hides the products again.
	 */
	private void unhideSelected() {
		if(m_snackbar != null) {
			m_snackbar.dismiss();
			m_snackbar = null;
			m_undoList.clear();
			m_undoAisles.clear();
		}

		ChefTapDBAdapter db =
				ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity()));
		for(Product p : m_undoList) {
			p.setStapleHidden(false);
			db.saveProduct(p, null, true);
		}
		loadProductList(); // Refresh
		String productNames = m_undoList.size() == 1
				? "\"" + m_undoList.get(0).toString().trim() + "\""
				: String.format(
				getString(R.string.shoppinglist_product_num_items),
				m_undoList.size());

		String s = String.format(
				getString(R.string.shoppinglist_product_staples_unhide_undo),
				productNames);
		m_snackbar = Snackbar.make(
				getActivity().findViewById(android.R.id.content),
				s,
				Snackbar.LENGTH_LONG);

		m_snackbar.setAction(R.string.button_text_undo, view -> {
			ChefTapDBAdapter db1 =
					ChefTapDBAdapter.getInstance(getActivity());
			for(Product p : m_undoList) {
				p.setStapleHidden(true);
				db1.saveProduct(p, null, true);
			}
			loadProductList(); // Refresh
		});
		m_snackbar.show();
	}

	/**
	 * Picks the query, aisle grouping and hidden filter by list type. History and favorites always
	 * show hidden products, while staples follow the preference. The first call builds the
	 * adapter, header views and footer; later calls only swap the adapter's data.
	 */
	private void loadProductList() {
		ArrayList<Product> productList = new ArrayList<Product>();
		boolean groupedByAisle = true;
		ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
		boolean showHidden = prefs.getBoolean("show_hidden_products", false);

		switch(m_savedItemType) {
			case history: {
				Objects.requireNonNull(getActivity()).setTitle(R.string.shoppinglist_list_history);
				groupedByAisle = false;
				productList = ChefTapDBAdapter.getInstance(getActivity()).getProductHistory();
				showHidden = true;
				break;
			}

			case favorites: {
				Objects.requireNonNull(getActivity()).setTitle(R.string.shoppinglist_list_favorites);
				groupedByAisle = true;
				productList = ChefTapDBAdapter.getInstance(getActivity()).getProductFavorites();
				showHidden = true;
				break;
			}

			case staples:
				Objects.requireNonNull(getActivity()).setTitle(R.string.shoppinglist_list_staples);
				groupedByAisle = true;
				productList = ChefTapDBAdapter.getInstance(getActivity()).getProductStaples();
			default:
		}

		// Header and footer views are added only with the first adapter, so repeated reloads do
		// not stack spacer rows.
		if(m_adapter == null) {
			// Spacer row under the overlaid header bar. The pro callback sets it to 80dp, or to
			// 110dp when the taller go-pro header is shown.
			View header = new View(getContext());
			header.setMinimumHeight(GraphicsUtils.dp2pixels(Objects.requireNonNull(getContext()), 80));

			ProFeatureManager.isAvailable(
					ProFeatureManager.Type.SHOP,
					getContext(),
					"ShoppingListProductsFragment",
					new ProFeatureManager.ProFeatureResult() {
						@Override
						public void result(boolean b) {
							if(b) {
								header.setMinimumHeight(GraphicsUtils.dp2pixels(header.getContext(), 80));
							} else {
								header.setMinimumHeight(GraphicsUtils.dp2pixels(header.getContext(), 110));
							}

							// Pro history skips the spacer because setupHeader hides the add-item
							// header for that case, leaving nothing on top to make room for.
							if(m_savedItemType != SavedItemType.history || !b) {
								m_listView.addHeaderView(header);
							}

							// Second header row with an icon and caption that name the current
							// list type.
							View historyHeader = View.inflate(
									header.getContext(),
									R.layout.shoppinglist_product_header,
									null);
							ImageView icon = historyHeader.findViewById(R.id.shopping_list_product_header_icon);
							TextView text = historyHeader.findViewById(R.id.shoppinglist_product_header_text);
							switch(m_savedItemType) {
								case history: {
									icon.setImageResource(R.drawable.ic_button_history);
									text.setText(R.string.shoppinglist_product_header_text_history);
									break;
								}
								case favorites: {
									icon.setImageResource(R.drawable.ic_button_favorite);
									text.setText(R.string.shoppinglist_product_header_text_favorites);
									break;
								}
								case staples: {
									icon.setImageResource(R.drawable.ic_button_staple_grey_24dp);
									text.setText(R.string.shoppinglist_product_header_text_staples);
									break;
								}
							}

							m_listView.addHeaderView(historyHeader);
						}
					});

			// Only staples shade hidden products and show level gauges; the other lists show
			// hidden products unshaded.
			boolean shadeHiddenProducts = false;
			if(m_savedItemType == SavedItemType.staples) {
				shadeHiddenProducts = true;
			}
			m_adapter = new ShoppingListProductAdapter(
					getActivity(),
					productList,
					groupedByAisle,
					showHidden,
					this
			);
			m_adapter.setShadeHidden(shadeHiddenProducts);

			if(m_savedItemType == SavedItemType.staples) {
				m_adapter.showGauges(true);
			}

			// 80dp footer spacer so the last row can scroll clear of anything overlaid at the
			// bottom.
			View footer = new View(getContext());
			footer.setMinimumHeight(GraphicsUtils.dp2pixels(getContext(), 80));
			getListView().addFooterView(footer);
			setListAdapter(m_adapter);
		} else {
			m_adapter.setProducts(productList, showHidden);
		}
		// Invalidates the menu so that the hidden toggle follows the reloaded adapter's hasHidden.
		getActivity().invalidateOptionsMenu();
	}

	/**
	 * The popup views and their click handlers are wired once, guarded by m_suggestionList being
	 * null; the edit text wiring below sits outside that guard.
	 */
	private void setupHeader() {
		if(m_suggestionList == null) {
			m_headerFrame = Objects.requireNonNull(getView()).findViewById(R.id.shoppinglist_header_frame);

			m_suggestionFrame = getView().findViewById(R.id.shoppinglist_search_suggestion_frame);
			// Tapping the dimmed area around the suggestions clears the text and closes the
			// popups.
			m_suggestionFrame.setOnClickListener(view -> {
				m_editText.setText("");
				hideSuggestions();
			});
			m_suggestionList = getView().findViewById(R.id.shoppinglist_search_suggestion);
			ShoppingListSearchSuggestionAdapter adapter =
					new ShoppingListSearchSuggestionAdapter(getActivity(), "");
			m_suggestionList.setAdapter(adapter);

			// A picked suggestion becomes m_selectedProduct, so addItem saves it directly and
			// ignores the text passed in. The flag makes the following setText("") skip
			// afterTextChanged, which is why setHeaderButtons is called explicitly afterwards.
			m_suggestionList.setOnItemClickListener((parent, view, position, id) -> {
				Product p = (Product)m_suggestionList.getAdapter().getItem(position);
				if(p != null) {
					m_selectedProduct = p;
					m_suggestionTapped = true;
					hideSuggestions();
					addItem(m_editText.getText().toString());
					m_editText.setText("");
					setHeaderButtons();
					focusAddItem();
				}
			});

			m_savedFrame = getView().findViewById(R.id.shoppinglist_saved_items_frame);
			m_savedFrame.setOnClickListener(view -> hideSuggestions());

			m_savedList = getView().findViewById(R.id.shoppinglist_saved_items);
			// Single choice lets the tapped row highlight; clearChoices after the pick removes the
			// highlight for the next time the list opens.
			m_savedList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			m_savedList.setOnItemClickListener((parent, view, position, id) -> {
				ProductsByAisle.AisleProduct ap =
						(ProductsByAisle.AisleProduct)m_savedList.getAdapter().getItem(position);
				if((ap != null) && (ap.product != null)) {
					m_selectedProduct = ap.product;
					m_suggestionTapped = true;
					hideSuggestions();
					addItem(m_editText.getText().toString());
					m_editText.setText("");
					setHeaderButtons();
					m_savedList.clearChoices();
					focusAddItem();
				}
			});
		}

		m_editText = Objects.requireNonNull(getView()).findViewById(R.id.shoppinglist_header_search_text);
		m_editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
			                              int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
			                          int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Text of up to two characters closes the popups. From three characters on the
				// suggestion frame opens and is filtered by the text, and any earlier pick is
				// forgotten because the text no longer names it; "eg" closes the popups, "egg"
				// filters them.
				if(!m_suggestionTapped) {
					setHeaderButtons();

					if(TextUtils.isEmpty(s.toString()) || (s.toString().length() <= 2)) {
						hideSuggestions();
					} else {
						// Closing first also hides the saved-items frame, so only the suggestion
						// frame is left open.
						hideSuggestions();

						m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
						m_suggestionFrame.setVisibility(View.VISIBLE);

						ShoppingListSearchSuggestionAdapter adapter =
								(ShoppingListSearchSuggestionAdapter)m_suggestionList.getAdapter();
						adapter.setSearchText(s.toString());
						m_selectedProduct = null;
					}
				} else {
					m_suggestionTapped = false;
				}
			}
		});
		m_editText.setOnFocusChangeListener((v, hasFocus) -> {
			if(hasFocus) {
				InputMethodManager inputManager = (InputMethodManager)
						Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(m_editText, 0);
			}
		});
		m_editText.setImeActionLabel(
				getString(R.string.shoppinglist_detail_ime_enter_key),
				KeyEvent.KEYCODE_ENTER
		);
		m_editText.setOnEditorActionListener((v, actionId, event) -> {
			// Always intercept the DONE action!
			// If EditText is not empty and done action is hit then add the item.
			if(!TextUtils.isEmpty(m_editText.getText().toString())) {
				addItem(m_editText.getText().toString());
				hideSuggestions();
				m_editText.setText("");
				focusAddItem();
			}
			return true;
		});
		m_editText.setOnClickListener(view -> {
			InputMethodManager imm = (InputMethodManager)
					Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(m_editText, 0);
		});

		setHeaderButtons();

		final View addItemHeaderFrame = getView().findViewById(R.id.shoppinglist_header);
		final View goProHeader = getView().findViewById(R.id.shoppinglist_go_pro_header);

		// Without pro, the adapter is disabled and the add-item header is replaced by the go-pro
		// header. With pro, history hides the add-item header, since nothing is added to history
		// from here, and the other lists hide the go-pro header.
		ProFeatureManager.isAvailable(
				ProFeatureManager.Type.SHOP,
				Objects.requireNonNull(getContext()),
				"ShoppingListProductsFragment",
				new ProFeatureManager.ProFeatureResult() {
					@Override
					public void result(boolean b) {
						if(!b) {
							m_enabled = false;
							m_adapter.setEnabled(m_enabled);
							addItemHeaderFrame.setVisibility(View.GONE);
							goProHeader.setVisibility(View.VISIBLE);

							getView().findViewById(R.id.shoppinglist_go_pro_button).setOnClickListener(
									view -> Server.launchGoProPage(Objects.requireNonNull(getContext())));
						} else {
							if(m_savedItemType == SavedItemType.history) {
								addItemHeaderFrame.setVisibility(View.GONE);
							} else {
								goProHeader.setVisibility(View.GONE);
							}
						}
					}
				});
	}

	/**
	 * Resets the header background and closes both popup lists.
	 */
	private void hideSuggestions() {
		m_headerFrame.setBackgroundResource(android.R.color.transparent);
		m_suggestionFrame.setVisibility(View.GONE);
		m_savedFrame.setVisibility(View.GONE);
	}

	/**
	 * Focus moves to the list only when it has rows, so the edit text is not left as the focus
	 * target.
	 */
	private void hideKeyboard() {
		View view = Objects.requireNonNull(getActivity()).getCurrentFocus();
		if(view != null) {
			InputMethodManager imm = Objects.requireNonNull(
					(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		m_editText.clearFocus();
		if(m_listView.getCount() > 0) {
			m_listView.requestFocus();
		}
	}

	/**
	 * Returns focus to the edit text with the cursor at the end, ready for the next entry.
	 */
	private void focusAddItem() {
		// Remove focus and selection from current focused item
		View focused = Objects.requireNonNull(getActivity()).getCurrentFocus();
		if(focused != null) {
			focused.clearFocus();
		}

		if(m_editText.requestFocus()) {
			m_editText.setCursorVisible(true);
			m_editText.setTextIsSelectable(true);
			m_editText.setSelection(m_editText.getText().length());
		}
	}

	/**
	 * Wires both header button groups once, then shows the saved-list pickers while the text is
	 * empty and cancel/save once something is typed. The picker for the fragment's own list type
	 * is made invisible, since it would repeat the list already shown.
	 */
	private void setHeaderButtons() {
		if(m_searchButtons == null) {
			m_searchButtons = Objects.requireNonNull(getView()).findViewById(R.id.shoppinglist_header_search_buttons);
			ImageButton favoritesButton = getView().findViewById(R.id.shoppinglist_header_search_favorites);
			if(m_savedItemType == SavedItemType.favorites) {
				favoritesButton.setVisibility(View.INVISIBLE);
			} else {
				favoritesButton.setVisibility(View.VISIBLE);
				favoritesButton.setOnClickListener(v -> {
					m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
					m_savedFrame.setVisibility(View.VISIBLE);

					// Favorites picker: grouped by aisle, hidden products included, rows disabled.
					// An empty result shows a toast and closes the popup instead of opening an
					// empty list.
					ShoppingListProductAdapter adapter = new ShoppingListProductAdapter(
							getActivity(),
							ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getProductFavorites(),
							true,
							true,
							this);
					adapter.setEnabled(false);
					if(adapter.getCount() != 0) {
						m_savedList.setAdapter(adapter);
					} else {
						Toast.makeText(getActivity(), R.string.shoppinglist_header_no_favorites_toast, Toast.LENGTH_LONG).show();
						hideSuggestions();
					}
				});
			}

			ImageButton historyButton = getView().findViewById(R.id.shoppinglist_header_search_history);
			historyButton.setOnClickListener(v -> {
				m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
				m_savedFrame.setVisibility(View.VISIBLE);

				// History picker: not grouped, hidden products included; an empty history shows
				// its own toast.
				ShoppingListProductAdapter adapter = new ShoppingListProductAdapter(
						getActivity(),
						ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getProductHistory(),
						false,
						true,
						this);
				adapter.setEnabled(false);
				if(adapter.getCount() != 0) {
					m_savedList.setAdapter(adapter);
				} else {
					Toast.makeText(getActivity(), R.string.shoppinglist_header_no_history_toast, Toast.LENGTH_LONG).show();
					hideSuggestions();
				}
			});

			ImageButton staplesButton = getView().findViewById(R.id.shoppinglist_header_search_staples);
			if(m_savedItemType == SavedItemType.staples) {
				staplesButton.setVisibility(View.INVISIBLE);
			} else {
				staplesButton.setVisibility(View.VISIBLE);
				staplesButton.setOnClickListener(v -> {
					m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
					m_savedFrame.setVisibility(View.VISIBLE);

					// Staples picker: grouped, hidden staples left out, gauges shown.
					ShoppingListProductAdapter adapter = new ShoppingListProductAdapter(
							getActivity(),
							ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getProductStaples(),
							true,
							false,
							this);
					adapter.setEnabled(false);
					if(adapter.getCount() != 0) {
						adapter.showGauges(true);
						m_savedList.setAdapter(adapter);
					} else {
						Toast.makeText(getActivity(), R.string.shoppinglist_header_no_staples_toast, Toast.LENGTH_LONG).show();
						hideSuggestions();
					}
				});
			}
		}

		if(m_editButtons == null) {
			m_editButtons = Objects.requireNonNull(getView()).findViewById(R.id.shoppinglist_header_edit_buttons);
			ImageButton cancelButton = getView().findViewById(R.id.shoppinglist_header_edit_cancel);
			// Cancel clears the text, which switches back to the search buttons, and drops the
			// keyboard.
			cancelButton.setOnClickListener(v -> {
				m_editText.setText("");
				hideKeyboard();
			});

			ImageButton editButton = getView().findViewById(R.id.shoppinglist_header_edit_edit);
			// The edit action is not offered in this header.
			editButton.setVisibility(View.INVISIBLE);

			ImageButton saveButton = getView().findViewById(R.id.shoppinglist_header_edit_save);

			saveButton.setOnClickListener(v -> {
				addItem(m_editText.getText().toString());
				m_editText.setText("");
				hideSuggestions();
				focusAddItem();
			});
		}

		if(TextUtils.isEmpty(m_editText.getText())) {
			m_searchButtons.setVisibility(View.VISIBLE);
			m_editButtons.setVisibility(View.GONE);
		} else {
			m_searchButtons.setVisibility(View.GONE);
			m_editButtons.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Tries three sources in order: the picked product, then a stored product with the typed name,
	 * then a parse of the text. The lookup treats getting back the very same object it passed in
	 * as no stored match; any other instance is taken as the stored product.
	 */
	private void addItem(String itemName) {
		if(!addSelectedProduct()) {
			Product product = new Product(itemName, "");
			Product p = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).
					getProduct(product);
			if(product != p) {
				m_selectedProduct = p;
				addSelectedProduct();
			} else {
				startParseItem(itemName, null, null);
			}
		}
	}

	/**
	 * Marks the picked product as favorite or staple to match this list, saves it and reloads.
	 * History just saves it. Returns false only when nothing was picked.
	 */
	private boolean addSelectedProduct() {
		if(m_selectedProduct != null) {
			if(m_savedItemType == SavedItemType.favorites) {
				m_selectedProduct.setFav(true);
			} else if(m_savedItemType == SavedItemType.staples) {
				m_selectedProduct.setStaple(true);
			}
			ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()))
					.saveProduct(m_selectedProduct, null, true);
			loadProductList();
			return true;
		}
		return false;
	}

	/**
	 * Lets the host close an open popup on back; true means the press was consumed. Any failure,
	 * such as the views not being set yet, is swallowed and reported as not consumed.
	 */
	public boolean onBackPressed() {
		try {
			if(m_suggestionFrame.getVisibility() == View.VISIBLE ||
					m_savedFrame.getVisibility() == View.VISIBLE) {
				m_editText.setText("");
				hideSuggestions();
				return true;
			}
		} catch(Throwable never) {
			// Do nothing
		}
		return false;
	}

	/**
	 * Commits a pending add-to. A non-null m_toList means products in m_undoList still wait to be
	 * written. Undo clears m_toList, which makes this a no-op. Runs from the add snackbar's
	 * dismissal as well as before a new target is set or a new contextual action runs.
	 */
	public void movePendingItem() {
		if(m_toList != null) {
			ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity()));
			for(Product p : m_undoList) {
				// Each product is wrapped in a new grocery item and list item, and the list is
				// saved once after all of them are added.
				GroceryItem i = new GroceryItem();
				i.setProduct(p);
				GroceryListItem li = new GroceryListItem(i);
				m_toList.add(li);
			}
			db.saveGroceryList(m_toList, true);

			String productName;
			if(m_undoList.size() == 1) {
				productName = "\"" + m_undoList.get(0).toString() + "\"";
			} else {
				productName = String.format(
						getString(R.string.shoppinglist_product_num_items),
						m_undoList.size());
			}

			String s = String.format(
					getString(R.string.shoppinglist_product_add_toast),
					productName,
					m_toList.getName());
			Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
			// Clearing the target and the selection makes later calls, such as the snackbar's
			// dismissal callback, do nothing.
			m_toList = null;
			m_undoList.clear();
		}
	}

	/**
	 * Called with the list chosen in the add-to dialog. Dismissing the old snackbar and calling
	 * movePendingItem commit any earlier add-to before the new target is set, so two add-tos
	 * cannot mix their products.
	 */
	public void onBeforeProductAdded(GroceryList toList) {
		if(m_snackbar != null) {
			m_snackbar.dismiss();
			m_snackbar = null;
		}

		movePendingItem();
		m_toList = toList;

		// m_snackbar was set to null above, so this block always runs.
		if(m_snackbar == null) {
			String productName;
			if(m_undoList.size() == 1) {
				productName = "\"" + m_undoList.get(0).toString() + "\"";
			} else {
				productName = String.format(
						getString(R.string.shoppinglist_product_num_items),
						m_undoList.size());
			}

			String s = String.format(
					getString(R.string.shoppinglist_product_add_snackbar),
					productName,
					m_toList.getName());
			m_snackbar = Snackbar.make(
					Objects.requireNonNull(getActivity()).findViewById(android.R.id.content),
					s,
					Snackbar.LENGTH_LONG);

			// Undo only drops the target. The dismissal that follows then finds m_toList null and
			// writes nothing, and the selection stays in m_undoList until the next action clears
			// it.
			m_snackbar.setAction(R.string.button_text_undo, view -> m_toList = null);
			m_snackbar.setCallback(new Snackbar.Callback() {
				@Override
				public void onDismissed(Snackbar snackbar, int event) {
					movePendingItem();
					super.onDismissed(snackbar, event);
				}
			});
			m_snackbar.show();
		}
	}

	/**
	 * A cancelled add-to dialog drops the selection so that no later step acts on it.
	 */
	public void onAddProductDialogCancelled() {
		m_undoList.clear();
	}

	@Override
	public void onAddNewProduct(Product newProduct) {
		switch(m_savedItemType) {
			case favorites:
				newProduct.setFav(true);
				break;

			case staples:
				newProduct.setStaple(true);
				break;

			default:
				break;
		}

		ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()))
				.saveProduct(newProduct, null, true);
		loadProductList();
	}

	@Override
	public void onGaugeTapped(int position, Product product) {
		m_productLevelEdit = product;
		FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
		FuelGaugeDialogFragment s = FuelGaugeDialogFragment.newInstance(String.format(
				getString(R.string.set_staple_level_dialog_title),
				product.toString().trim()),
				product.getLevel());
		s.show(fm, "FuelGaugeDialogFragment");
	}

	@Override
	public void onNewLevel(float newLevel) {
		// A level arriving with no remembered product is ignored.
		if(m_productLevelEdit != null) {
			m_productLevelEdit.setLevel(newLevel);
			ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()))
					.saveProduct(m_productLevelEdit, null, true);
			loadProductList();
		}
	}

	/**
	 * Only one parse runs at a time. addItem passes no amount or preparation method. The result
	 * arrives later through m_shopProgressReceiver, which adds it with onAddNewProduct.
	 */
	private void startParseItem(String name, String amount, String prepMethod) {
		if(m_groceryListParser != null) { // Don't do more than one at a time!
			return;
		}

		m_shopProgress = new ProgressDialog(getActivity());
		m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_shopProgress.setTitle(R.string.add_new_product_progress_title);
		m_shopProgress.setCancelable(false);
		m_shopProgress.show();

		m_groceryListParser = new GroceryListRecipeParser(getActivity());
		m_groceryListParser.parseIngredient(name, amount, prepMethod, null);
	}

	/**
	 * Empty; onAttach only requires the host activity to implement it.
	 */
	public interface ShoppingListProductsListener {
	}
}
