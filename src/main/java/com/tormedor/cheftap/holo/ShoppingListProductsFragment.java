package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.adapters.ProductsByAisle;
import com.tormedor.cheftap.adapters.ShoppingListProductAdapter;
import com.tormedor.cheftap.adapters.ShoppingListSearchSuggestionAdapter;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.holo.dialogs.AddNewProductDialogFragment;
import com.tormedor.cheftap.holo.dialogs.AddProductToListDialogFragment;
import com.tormedor.cheftap.holo.dialogs.FuelGaugeDialogFragment;
import com.tormedor.cheftap.holo.dialogs.ThemedProgressDialog;
import com.tormedor.cheftap.ingredientparser.GroceryListRecipeParser;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.settings.ChefTapPrefs;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.ThemeUtils;

import java.util.ArrayList;

/**
 * Shows the history, favorites or staples product list, with an add bar, search suggestions and a
 * multi-select action bar. Edits are saved at once and can be undone from a snackbar.
 */
public class ShoppingListProductsFragment extends ListFragment implements AddNewProductDialogFragment.OnFragmentInteractionListener, ShoppingListProductAdapter.Listener, FuelGaugeDialogFragment.OnFragmentInteractionListener {
	private static final String LOG_TAG = "ShoppingListProductsFragment";

	private static final String ARG_SAVED_ITEM_TYPE = "saved_item_type";

	/**
	 * Sentinel list ids passed to newInstance to pick favorites or staples.
	 */
	public static final String FAVORITES_ID = "***FAVORITES***ID***";
	public static final String HISTORY_ID = "***HISTORY***ID***";
	public static final String STAPLES_ID = "***STAPLES***ID***";

	private OnFragmentInteractionListener mListener;
	private ListView m_listView;
	private ShoppingListProductAdapter m_adapter;
	private View m_searchButtons;
	private View m_editButtons;
	private EditText m_editText;
	private FrameLayout m_headerFrame;
	private FrameLayout m_suggestionFrame;
	private ListView m_suggestionList;
	// The Favorites or History List view that gets inflated when searching over a list
	private RelativeLayout m_savedFrame;
	private ListView m_savedList;
	private boolean m_suggestionTapped = false;
	private Product m_selectedProduct = null;
	private ShoppingListProductsFragment.SavedItemType m_savedItemType;
	private ProgressDialog m_shopProgress = null;
	private boolean m_enabled = true;
	private View m_addBar;

	private Animation m_updateShadeAnimation;
	private Animation m_updateShadeAnimationUp;

	/**
	 * Products acted on by the last contextual action; they stay here after the action so the
	 * snackbar's undo, or a pending move to a list, can still reach them.
	 */
	private ArrayList<Product> m_undoList = new ArrayList<>();
	private ArrayList<GroceryDepartment> m_undoAisles = new ArrayList<>();
	private GroceryList m_toList = null;
	private Product m_productLevelEdit = null;

	private static final String EDIT_PRODUCT_ID = "edit_product_id";

	private GroceryListRecipeParser m_groceryListParser = null;
	private boolean m_receiverRegistered = false;

	private Snackbar m_snackbar;

	// no-arg constructor required
	public ShoppingListProductsFragment() {
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters, specifically the type of list that opened this view
	 *
	 * @param listId
	 *
	 * @return A new instance of fragment ShoppingListProductsFragment.
	 */
	public static ShoppingListProductsFragment newInstance(String listId) {
		// Any id other than the favorites or staples sentinel, including a real list id, opens the
		// history view.
		ShoppingListProductsFragment.SavedItemType savedItemType = ShoppingListProductsFragment.SavedItemType.history;
		if (listId.equals(FAVORITES_ID)) {
			savedItemType = ShoppingListProductsFragment.SavedItemType.favorites;
		} else if (listId.equals(STAPLES_ID)) {
			savedItemType = ShoppingListProductsFragment.SavedItemType.staples;
		}

		ShoppingListProductsFragment fragment = new ShoppingListProductsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_SAVED_ITEM_TYPE, savedItemType.toString());

		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// valueOf only accepts the exact enum constant name that newInstance stored; any other
			// string throws IllegalArgumentException.
			m_savedItemType = ShoppingListProductsFragment.SavedItemType.valueOf(getArguments().getString(ARG_SAVED_ITEM_TYPE));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_shoppinglist_detail, container, false);

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (savedInstanceState != null) {
			String editProductId = savedInstanceState.getString(EDIT_PRODUCT_ID);
			if (editProductId != null) {
				m_productLevelEdit = ChefTapDBAdapter.getInstance(getContext()).getProduct(editProductId);
			}
		}

		// The options menu holds only the show/hide hidden toggle, which applies to staples alone.
		if (m_savedItemType == SavedItemType.staples) {
			setHasOptionsMenu(true);
		} else {
			setHasOptionsMenu(false);
		}
		m_listView = getListView();

		loadProductList();

		if (isGroceryListEnabled()) {
			// Set the long-press / multi-select editor
			m_listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
			m_listView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

				@Override
				public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
					// Update the title in the CAB with the number of selected items
					int checkedCount = getListView().getCheckedItemCount();

					String title = String.format(getString(R.string.shoppinglist_product_cab_title), checkedCount);
					mode.setTitle(title);
					// Redraws the rows so each one's checked state is shown.
					m_adapter.notifyDataSetChanged();
				}

				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					// Inflate the menu for the CAB
					MenuInflater inflater = mode.getMenuInflater();
					boolean result;
					switch (m_savedItemType) {
						case history:
							inflater.inflate(R.menu.shoppinglist_product_cab_history, menu);
							result = true;
							break;
						case favorites:
							inflater.inflate(R.menu.shoppinglist_product_cab_favorites, menu);
							result = true;
							break;
						case staples:
							inflater.inflate(R.menu.shoppinglist_product_cab_staples, menu);
							result = true;
							break;
						default:
							result = false;
							break;
					}

					return result;
				}

				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Returns true only when a title was actually changed, so the mode menu is
					// refreshed only when needed.
					boolean changed = false;
					MenuItem menuItem = menu.findItem(R.id.shoppinglist_product_toggle_hidden);
					if (menuItem != null) {
						// Set "hide"/"show hidden" status
						ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
						boolean showHidden = prefs.getBoolean("show_hidden_products", false);
						// Check the text and only set it if it is wrong
						if (showHidden) {
							if (!menuItem.getTitle().equals(getString(R.string.menu_item_hide_hidden))) {
								menuItem.setTitle(R.string.menu_item_hide_hidden);
								changed = true;
							}
						} else {
							if (!menuItem.getTitle().equals(getString(R.string.menu_item_show_hidden))) {
								menuItem.setTitle(R.string.menu_item_show_hidden);
								changed = true;
							}
						}
					}
					return changed;
				}

				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					// Respond to clicks on the actions in the CAB
					// Cancel any outstanding Snackbar
					if (m_snackbar != null) {
						m_snackbar.dismiss();
						m_snackbar = null;
					}
					// Complete any pending operation now, as the dismissal callback comes later
					movePendingItem();
					// Start from an empty selection, also when no snackbar was left
					m_undoList.clear();
					m_undoAisles.clear();
					// Start by building a list of items to be acted on
					SparseBooleanArray checkedItems = m_listView.getCheckedItemPositions();
					// The checked-position array can keep entries whose value is false, so each
					// value is tested, not just each key.
					for (int i = 0; i < checkedItems.size(); i++) {
						boolean isChecked = checkedItems.valueAt(i);

						if (isChecked){
							// The positions count the list headers, which give null; an aisle title has no product
							ProductsByAisle.AisleProduct aisleProduct = (ProductsByAisle.AisleProduct) m_listView.getItemAtPosition(checkedItems.keyAt(i));
							if (aisleProduct != null && aisleProduct.product != null) {
								m_undoList.add(aisleProduct.product);
							}
						}
					}

					// Now apply the action
					boolean result;
					// With nothing checked, the action is reported handled and the action mode
					// stays open.
					if (m_undoList.size() == 0) {
						// Nothing selected
						result = true;
					} else {
						// Close the Contextual Action Bar
						mode.finish();

						ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
						// Run the action
						switch (item.getItemId()) {
							case R.id.shoppinglist_product_change_aisle:
								// Modify the aisle for the selected Products
								// Show a Dialog for selecting the target grocery Aisle
								AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
								builder.setTitle(R.string.shoppinglist_product_change_aisle_dialog_title);
								ArrayList<String> aisles = new ArrayList<>();
								for (GroceryDepartment aisle : ChefTapDBAdapter.getInstance(getContext()).getGroceryDepartments()) {
									aisles.add(aisle.getName());
								}
								aisles.add(new GroceryDepartment(ClassResult.CLASSES.UNKNOWN).getName());
								String[] aisleArray = aisles.toArray(new String[0]);
								builder.setItems(aisleArray, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Get the department the user selected
										ArrayList<GroceryDepartment> depts = ChefTapDBAdapter.getInstance(getContext()).getGroceryDepartments();
										GroceryDepartment targetDept = new GroceryDepartment(ClassResult.CLASSES.UNKNOWN);
										// The dialog's last row is the Unknown aisle appended
										// after the stored departments. With 5 departments, rows
										// 0–4 map to depts and row 5 (which == size) keeps
										// Unknown. This only lines up if getGroceryDepartments
										// returns the same list in the same order as when the
										// dialog was built.
										if (which < depts.size()) {
											targetDept = depts.get(which);
										}
										// Set the department for each product and save
										ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
										for (Product product : m_undoList) {
											// m_undoAisles is kept parallel to m_undoList: entry i
											// holds the old aisle of product i, and the undo below
											// restores by that same index.
											m_undoAisles.add(product.getDepartment());
											product.setDepartment(targetDept, true);
											db.saveProduct(product, null, true);
										}
										loadProductList();
										String productName;
										if (m_undoList.size() == 1) {
											productName = "\"" + m_undoList.get(0).toString().trim() + "\"";
										} else {
											productName = String.format(getString(R.string.shoppinglist_product_num_items), m_undoList.size());
										}
										String snackText = getString(R.string.shoppinglist_product_change_aisle_snackbar, productName, targetDept.toString());
										m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), snackText, Snackbar.LENGTH_LONG);
										m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// Restore the Department for each item in m_undoList
												ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
												for (int i = 0; i < m_undoList.size(); i++) {
													Product product = m_undoList.get(i);
													product.setDepartment(m_undoAisles.get(i), true);
													db.saveProduct(product, null, true);
												}
												loadProductList();
											}
										});
										m_snackbar.show();
									}
								});
								AlertDialog alert = builder.create();
								ThemeUtils.dialogCrowbar(getContext(), alert);
								alert.show();
								result = true;
								break;
							case R.id.shoppinglist_product_cab_add_to:
								String productName;
								if (m_undoList.size() == 1) {
									productName = "\"" + m_undoList.get(0).toString().trim() + "\"";
								} else {
									productName = String.format(getString(R.string.shoppinglist_product_num_items), m_undoList.size());
								}
								FragmentManager fm = getActivity().getSupportFragmentManager();
								AddProductToListDialogFragment addProductDialog = AddProductToListDialogFragment.newInstance(productName);
								addProductDialog.show(fm, "AddProductDialogFragment");
								result = true;
								break;
							case R.id.shoppinglist_product_cab_delete:
								switch (m_savedItemType) {
									case favorites:
										// Remove selected items from Favorites
										for (Product product : m_undoList) {
											product.setFav(false);
											// save but don't increment total saves
											db.saveProduct(product, null, true);
										}
										loadProductList();
										// Offer an undo
										if (m_undoList.size() == 1) {
											productName = "\"" + m_undoList.get(0).toString().trim() + "\"";
										} else {
											productName = String.format(getString(R.string.shoppinglist_product_num_items), m_undoList.size());
										}
										String snackText = String.format(getString(R.string.shoppinglist_product_fav_delete_undo), productName);
										m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), snackText, Snackbar.LENGTH_LONG);
										m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
												for (Product product : m_undoList) {
													product.setFav(true);
													// save but don't increment total saves
													db.saveProduct(product, null, true);
												}
												loadProductList();
											}
										});
										m_snackbar.show();
										result = true;
										break;
									case staples:
										// Remove selected items from Staples
										for (Product product : m_undoList) {
											product.setStaple(false);
											// save but don't increment total saves
											db.saveProduct(product, null, true);
										}
										loadProductList();
										// Offer an undo
										if (m_undoList.size() == 1) {
											productName = "\"" + m_undoList.get(0).toString().trim() + "\"";
										} else {
											productName = String.format(getString(R.string.shoppinglist_product_num_items), m_undoList.size());
										}
										snackText = String.format(getString(R.string.shoppinglist_product_staples_delete_undo), productName);
										m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), snackText, Snackbar.LENGTH_LONG);
										m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
												for (Product product : m_undoList) {
													product.setStaple(true);
													// save but don't increment total saves
													db.saveProduct(product, null, true);
												}
												loadProductList();
											}
										});
										m_snackbar.show();
										result = true;
										break;
									default:
										result = true;
										break;
								}
								break;
							case R.id.shoppinglist_product_cab_fav:
								// Add selected items to Favorites
								for (Product product : m_undoList) {
									product.setFav(true);
									// save but don't increment total saves
									db.saveProduct(product, null, true);
								}
								loadProductList();
								// Show snackbar with undo
								if (m_undoList.size() == 1) {
									productName = "\"" + m_undoList.get(0).toString().trim() + "\"";
								} else {
									productName = String.format(getString(R.string.shoppinglist_product_num_items), m_undoList.size());
								}
								String snackText = String.format(getString(R.string.shoppinglist_product_fav_add_undo), productName);
								m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), snackText, Snackbar.LENGTH_LONG);
								m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
										for (Product product : m_undoList) {
											product.setFav(false);
											// save but don't increment total saves
											db.saveProduct(product, null, true);
										}
										loadProductList();
									}
								});
								m_snackbar.show();
								result = true;
								break;
							case R.id.shoppinglist_product_cab_staple:
								// Add selected items to Staples
								for (Product product : m_undoList) {
									product.setStaple(true);
									// save but don't increment total saves
									db.saveProduct(product, null, true);
								}
								loadProductList();
								// Show snackbar with undo
								if (m_undoList.size() == 1) {
									productName = "\"" + m_undoList.get(0).toString().trim() + "\"";
								} else {
									productName = String.format(getString(R.string.shoppinglist_product_num_items), m_undoList.size());
								}
								snackText = String.format(getString(R.string.shoppinglist_product_staples_add_undo), productName);
								m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), snackText, Snackbar.LENGTH_LONG);
								m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
										for (Product product : m_undoList) {
											product.setStaple(false);
											db.saveProduct(product, null, true);
										}
										loadProductList();
									}
								});
								m_snackbar.show();
								result = true;
								break;
							case R.id.shoppinglist_product_hide_selected:
								ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
								// Check whether this is the first time for this option, and if so, display a warning dialog
								if (prefs.getBoolean("first_hide_staple", true)) {
									// Clear the first-time flag
									prefs.edit().putBoolean("first_hide_staple", false).commit();
									// display a dialog before continuing
									AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
									dialogBuilder.setTitle(R.string.shoppinglist_product_hide_selected_dialog_title);
									dialogBuilder.setMessage(R.string.shoppinglist_product_hide_selected_dialog_body);
									dialogBuilder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											hideSelected();
										}
									});
									dialogBuilder.setNegativeButton(R.string.button_text_cancel, null);
									AlertDialog dialog = dialogBuilder.create();
									dialog.show();
								} else {
									hideSelected();
								}
								result = true;
								break;
							case R.id.shoppinglist_product_toggle_hidden:
								prefs = new ChefTapPrefs(getContext(), true);
								boolean showHidden = prefs.getBoolean("show_hidden_products", false);
								prefs.edit().putBoolean("show_hidden_products", !showHidden).commit();
								// Reload list
								loadProductList();
								mode.invalidate();
								result = true;
								break;
							case R.id.shoppinglist_product_unhide_selected:
								// Make items visible again immediately, then allow for an undo
								unhideSelected();
								result = true;
								break;
							default:
								result = false;
								break;
						}
					}

					return result;
				}

				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}
			});
		} else {
			// If they can't use the feature, then make the list selection static
			m_listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		}

		// Add a header for instructional purposes
		View explanationHeader = View.inflate(getContext(), R.layout.shoppinglist_product_header, null);
		ImageView image = (ImageView) explanationHeader.findViewById(R.id.shopping_list_product_header_icon);
		TextView text = (TextView) explanationHeader.findViewById(R.id.shoppinglist_product_header_text);
		switch (m_savedItemType) {
			case history:
				image.setImageResource(R.drawable.ic_button_history);
				text.setText(R.string.shoppinglist_product_header_text_history);
				break;
			case favorites:
				image.setImageResource(R.drawable.ic_button_favorite);
				text.setText(R.string.shoppinglist_product_header_text_favorites);
				break;
			case staples:
				image.setImageResource(R.drawable.ic_button_staple);
				text.setText(R.string.shoppinglist_product_header_text_staples);
				break;
		}
		m_listView.addHeaderView(explanationHeader);

		// The same view as m_headerFrame; the scroll listener slides it in and out.
		m_addBar = getView().findViewById(R.id.shoppinglist_header_frame);
		m_updateShadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.update_shade);
		m_updateShadeAnimation.setAnimationListener( new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {
				m_addBar.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation anim) {}
			public void onAnimationEnd(Animation anim) {
			}
		});
		m_updateShadeAnimationUp = AnimationUtils.loadAnimation(getActivity(), R.anim.update_shade_up);
		m_updateShadeAnimationUp.setAnimationListener( new Animation.AnimationListener() {
			public void onAnimationStart(Animation anim) {}
			public void onAnimationRepeat(Animation anim) {}
			// The bar is only marked gone once the slide-up finishes, so it stays visible while
			// animating.
			public void onAnimationEnd(Animation anim) {
				m_addBar.setVisibility(View.GONE);
			}
		});
		m_listView.setOnScrollListener(
				new AbsListView.OnScrollListener() {
					// Starts very high so the first scroll event can never count as scrolling
					// down.
					private int prevVisibleItem = 1000000;
					private long timestamp = 0;
					private float addButtonPos = 0.0f;

					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {

					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						if (m_adapter != null) {
							long timeDelta = System.currentTimeMillis() - timestamp;
							// At the top of the list, with no rows, or when every row fits, the
							// add bar is always shown and the debounce timer is restarted.
							if (firstVisibleItem == 0 || visibleItemCount < 1 || visibleItemCount == totalItemCount) {
								// Make sure the "add item" bar is visible
								m_addBar.setVisibility(View.VISIBLE);
								timestamp = System.currentTimeMillis();
							} else if (timeDelta > 320) {
								if (firstVisibleItem > prevVisibleItem) {
									// Indicates the list has been scrolled down
									if (m_addBar.getVisibility() == View.VISIBLE && timeDelta > 500) {
										m_addBar.startAnimation(m_updateShadeAnimationUp);
										timestamp = System.currentTimeMillis();
									}
								} else if (firstVisibleItem < prevVisibleItem) {
									if (m_addBar.getVisibility() == View.GONE) {
										// Made visible before the slide-in starts so the animation
										// is actually drawn.
										m_addBar.setVisibility(View.VISIBLE);
										m_addBar.startAnimation(m_updateShadeAnimation);
										timestamp = System.currentTimeMillis();
									}
								}
							}
						}
						prevVisibleItem = firstVisibleItem;
					}
				}
		);

		// Runs after loadProductList because setupHeader uses m_adapter when the grocery list is
		// disabled.
		setupHeader();
	}

	private void hideSelected() {
		// Hide selected items from Staples (don't remove them), then offer an undo
		if (m_snackbar != null) {
			m_snackbar.dismiss();
			m_snackbar = null;
			m_undoList.clear();
			m_undoAisles.clear();
		}
		ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
		// Hiding also turns "show hidden" off, so the newly hidden items disappear from view at
		// once.
		prefs.edit().putBoolean("show_hidden_products", false).commit();
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
		for (Product product : m_undoList) {
			product.setStapleHidden(true);
			// save but don't increment total saves
			db.saveProduct(product, null, true);
		}
		loadProductList();
		String productName;
		if (m_undoList.size() == 1) {
			productName = "\"" + m_undoList.get(0).toString().trim() + "\"";
		} else {
			productName = String.format(getString(R.string.shoppinglist_product_num_items), m_undoList.size());
		}
		String snackText = getString(R.string.shoppinglist_product_staples_hide_undo, productName);
		m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), snackText, Snackbar.LENGTH_LONG);
		m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
				for (Product product : m_undoList) {
					product.setStapleHidden(false);
					// save but don't increment total saves
					db.saveProduct(product, null, true);
				}
				loadProductList();
			}
		});
		m_snackbar.show();
	}

	private void unhideSelected() {
		if (m_snackbar != null) {
			m_snackbar.dismiss();
			m_snackbar = null;
			m_undoList.clear();
			m_undoAisles.clear();
		}
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
		for (Product product : m_undoList) {
			product.setStapleHidden(false);
			// save but don't increment total saves
			db.saveProduct(product, null, true);
		}
		loadProductList();
		String productName;
		if (m_undoList.size() == 1) {
			productName = "\"" + m_undoList.get(0).toString().trim() + "\"";
		} else {
			productName = String.format(getString(R.string.shoppinglist_product_num_items), m_undoList.size());
		}
		String snackText = String.format(getString(R.string.shoppinglist_product_staples_unhide_undo), productName);
		m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), snackText, Snackbar.LENGTH_LONG);
		m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
				for (Product product : m_undoList) {
					product.setStapleHidden(true);
					// save but don't increment total saves
					db.saveProduct(product, null, true);
				}
				loadProductList();
			}
		});
		m_snackbar.show();
	}

	private void loadProductList() {
		ArrayList<Product> products = new ArrayList<>();
		boolean sortByAisle = true;
		ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
		boolean showHidden = prefs.getBoolean("show_hidden_products", false);
		boolean shadeHidden = false;


		switch (m_savedItemType) {
			case history:
				getActivity().setTitle(R.string.shoppinglist_list_history);
				// Show List of History Products
				products = ChefTapDBAdapter.getInstance(getActivity()).getProductHistory();
				sortByAisle = false;
				// For the History list, we will always show hidden products
				showHidden = true;
				break;
			case favorites:
				getActivity().setTitle(R.string.shoppinglist_list_favorites);
				// Show list of Favorite Products
				products = ChefTapDBAdapter.getInstance(getActivity()).getProductFavorites();
				// For the Favorites list, we will always show hidden products
				showHidden = true;
				break;
			case staples:
				getActivity().setTitle(R.string.shoppinglist_list_staples);
				// Show list of Staple Products and their status
				products = ChefTapDBAdapter.getInstance(getActivity()).getProductStaples();
				shadeHidden = true;
				break;
		}

		// The adapter, top padding and footer are built only on the first load; later loads just
		// swap in the new products.
		if (m_adapter == null) {
			// pad the top of the list so the "add item" box doesn't obscure the first ones
			View header = new View(getContext());
			if (isGroceryListEnabled()) {
				// The padding is taller, 110dp rather than 80dp, when the Go Pro header is shown
				// instead of the add bar.
				header.setMinimumHeight(GraphicsUtils.dp2pixels(getContext(), 80f));
			} else {
				header.setMinimumHeight(GraphicsUtils.dp2pixels(getContext(), 110f));
			}
			// Never include the header pad for History, but only if the Shopping list has been enabled
			// [if the shopping list hasn't been enabled, then we add the Go Pro header, which needs
			// enough padding to come out from behind the add bar when it is present]
			if (m_savedItemType != SavedItemType.history || !isGroceryListEnabled()) {
				m_listView.addHeaderView(header);
			}
			m_adapter = new ShoppingListProductAdapter(getActivity(), products, sortByAisle, showHidden, this);
			// Alert the adapter if these should be treated as staples that can be hidden
			m_adapter.setShadeHidden(shadeHidden);
			// Tell the adapter to show gauges, if we're on the Staples list
			if (m_savedItemType == SavedItemType.staples) {
				m_adapter.showGauges(true);
			}
			// Now pad the bottom, too, so the last item isn't behind the footer
			View footer = new View(getContext());
			footer.setMinimumHeight(GraphicsUtils.dp2pixels(getContext(), 80f));
			getListView().addFooterView(footer);
			setListAdapter(m_adapter);
		} else {
			m_adapter.setProducts(products, showHidden);
		}
		// Refresh the options menu
		getActivity().invalidateOptionsMenu();
	}

	private void setupHeader() {
		// If these are non-null then this has already been done
		if (m_suggestionList == null) {
			m_headerFrame = (FrameLayout) getView().findViewById(R.id.shoppinglist_header_frame);
			m_suggestionFrame = (FrameLayout) getView().findViewById(R.id.shoppinglist_search_suggestion_frame);
			m_suggestionFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping outside the suggestions clears the entry and closes them
					m_editText.setText("");
					hideSuggestions();
				}
			});
			m_suggestionList = (ListView) getView().findViewById(R.id.shoppinglist_search_suggestion);
			ShoppingListSearchSuggestionAdapter adapter = new ShoppingListSearchSuggestionAdapter(getActivity(), "");
			m_suggestionList.setAdapter(adapter);
			// Attach the adapter to an on-click listener
			m_suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Use the product the user tapped, hide the suggestion box and add it
					Product product = (Product) m_suggestionList.getAdapter().getItem(position);
					if (product != null) {
						m_selectedProduct = product;
						// save the event
						m_suggestionTapped = true;
						hideSuggestions();
						// Add it to the list
						addItem(m_editText.getText().toString());
						m_editText.setText("");
						setHeaderButtons();
						focusAddItem();
					}
				}
			});
			m_savedFrame = (RelativeLayout) getView().findViewById(R.id.shoppinglist_saved_items_frame);
			m_savedFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					hideSuggestions();
				}
			});
			m_savedList = (ListView) getView().findViewById(R.id.shoppinglist_saved_items);
			m_savedList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			// Attach the adapter to an on-click listener
			m_savedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Use the product the user tapped, hide the saved list and add it
					ProductsByAisle.AisleProduct product = (ProductsByAisle.AisleProduct) m_savedList.getAdapter().getItem(position);
					if (product != null && product.product != null) {
						m_selectedProduct = product.product;
						// save the event
						m_suggestionTapped = true;
						hideSuggestions();
						// Add it to the list
						addItem(m_editText.getText().toString());
						m_editText.setText("");
						setHeaderButtons();
						m_savedList.clearChoices();
						focusAddItem();
					}
				}
			});
		}
		m_editText = (EditText) getView().findViewById(R.id.shoppinglist_header_search_text);
		m_editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Nothing to do here
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Nothing to do here
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A tapped suggestion sets this flag so that the setText("") which follows skips
				// one round of button and suggestion updates. The flag is reset on that change.
				if (!m_suggestionTapped) {
					setHeaderButtons();
					// Suggestions are searched only from three characters on: "eg" hides the
					// frame, "egg" shows it.
					if (TextUtils.isEmpty(s.toString()) || s.toString().length() <= 2) {
						// Hide the suggestion frame
						hideSuggestions();
					} else {
						hideSuggestions();
						m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
						m_suggestionFrame.setVisibility(View.VISIBLE);
						((ShoppingListSearchSuggestionAdapter) m_suggestionList.getAdapter()).setSearchText(s.toString());

						// Typing new text drops any previously tapped product, so addItem falls
						// back to the typed text.
						m_selectedProduct = null;
					}
				} else {
					m_suggestionTapped = false;
				}
			}
		});
		m_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(m_editText, 0);
				}
			}
		});

		m_editText.setImeActionLabel(getString(R.string.shoppinglist_detail_ime_enter_key), KeyEvent.KEYCODE_ENTER);
		m_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				String itemName = m_editText.getText().toString();
				if (!TextUtils.isEmpty(itemName)) {
					addItem(m_editText.getText().toString());
					hideSuggestions();
					m_editText.setText("");
					focusAddItem();
				}
				// The editor action is always consumed, even when the box is empty and nothing is
				// added.
				return true;
			}
		});
		m_editText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(m_editText, 0);
			}
		});

		setHeaderButtons();

		View addItemHeaderFrame = getView().findViewById(R.id.shoppinglist_header);
		View goProHeader = getView().findViewById(R.id.shoppinglist_go_pro_header);
		if (!isGroceryListEnabled()) {
			// Show Go Pro Message
			// disable products
			m_enabled = false;
			// m_adapter is already set here because loadProductList ran earlier in onViewCreated.
			m_adapter.setEnabled(m_enabled);
			try {
				ChefTapApp.tracker.trackPageView("GoProDialog/ProductAddItemHide");
			} catch (Throwable tr) {
				Log.w(LOG_TAG, tr);
			}
			addItemHeaderFrame.setVisibility(View.GONE);
			goProHeader.setVisibility(View.VISIBLE);
			Button goPro = (Button) getView().findViewById(R.id.shoppinglist_go_pro_button);
			goPro.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Server.launchGoProPage(getContext());
				}
			});
		} else {
			if (m_savedItemType == SavedItemType.history) {
				addItemHeaderFrame.setVisibility(View.GONE);
			} else {
				goProHeader.setVisibility(View.GONE);
			}
		}
	}

	private boolean isGroceryListEnabled() {
		boolean enabled = true;
		UserInfo userInfo = ChefTapDBAdapter.getInstance(getActivity()).getCurrentUser();
		if (userInfo == null) {
			userInfo = new UserInfo(getActivity());
		}
		// With no start date yet, the trial begins now and this call reports enabled; the
		// explanation dialog appears only for users without unlimited recipes.
		if (userInfo.getShopStart() == null) {
			// Start the 30-day trial
			userInfo.setShopStart();
			if (!userInfo.unlimitedRecipes()) {
				// Explain the trial, with a shortcut to the Go Pro page
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.shop_recipe_trial_start_title);
				builder.setMessage(R.string.shop_recipe_trial_start_body);
				builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Server.launchGoProPage(getContext());
					}

				});
				builder.setNeutralButton(R.string.button_text_ok, null);
				AlertDialog alert = builder.create();
				alert.show();
			}
		} else if (userInfo.getShopStart().getSpanDays(new DBTime()) > 30d && !userInfo.unlimitedRecipes()) {
			// Trial expired and unlimited recipes have not been enabled
			enabled = false;
		}
		return enabled;
	}

	private void hideSuggestions() {
		m_headerFrame.setBackgroundResource(android.R.color.transparent);
		m_suggestionFrame.setVisibility(View.GONE);
		m_savedFrame.setVisibility(View.GONE);
	}

	private void hideKeyboard() {
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
		// Move the focus to the list, so the keyboard doesn't pop up again
		m_editText.clearFocus();
		// Focus moves to the list only when it has rows to take it.
		if (m_listView.getCount() > 0) {
			m_listView.requestFocus();
		}
	}

	private void focusAddItem() {
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			view.clearFocus();
		}
		// Move keyboard focus to the add item box
		if (m_editText.requestFocus()) {
			m_editText.setCursorVisible(true);
			m_editText.setTextIsSelectable(true);
			m_editText.setSelection(m_editText.getText().length());
		}
	}

	private void setHeaderButtons() {
		if (m_searchButtons == null) {
			m_searchButtons = getView().findViewById(R.id.shoppinglist_header_search_buttons);
			ImageButton button = (ImageButton) getView().findViewById(R.id.shoppinglist_header_search_favorites);
			// INVISIBLE rather than GONE keeps the remaining buttons in place; the button for the
			// current list makes no sense here.
			if (m_savedItemType == SavedItemType.favorites) {
				button.setVisibility(View.INVISIBLE);
			} else {
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
						m_savedFrame.setVisibility(View.VISIBLE);
						// Show favorites list
						ShoppingListProductAdapter adapter = new ShoppingListProductAdapter(getActivity(), ChefTapDBAdapter.getInstance(getActivity()).getProductFavorites(), true, true, ShoppingListProductsFragment.this);
						adapter.setEnabled(false);
						// An empty list shows a toast and closes the frame instead of showing an
						// empty list.
						if (adapter.getCount() == 0) {
							Toast.makeText(getActivity(), R.string.shoppinglist_header_no_favorites_toast, Toast.LENGTH_LONG).show();
							hideSuggestions();
						} else {
							m_savedList.setAdapter(adapter);
						}
					}
				});
			}
			ImageButton button1 = (ImageButton) getView().findViewById(R.id.shoppinglist_header_search_history);
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
					m_savedFrame.setVisibility(View.VISIBLE);
					// Show history list
					ShoppingListProductAdapter adapter = new ShoppingListProductAdapter(getActivity(), ChefTapDBAdapter.getInstance(getActivity()).getProductHistory(), false, true, ShoppingListProductsFragment.this);
					adapter.setEnabled(false);
					if(adapter.getCount() == 0) {
						Toast.makeText(getActivity(), R.string.shoppinglist_header_no_history_toast, Toast.LENGTH_LONG).show();
						hideSuggestions();
					} else {
						m_savedList.setAdapter(adapter);
					}
				}
			});
			button = (ImageButton) getView().findViewById(R.id.shoppinglist_header_search_staples);
			if (m_savedItemType == SavedItemType.staples) {
				button.setVisibility(View.INVISIBLE);
			} else {
				button.setVisibility(View.VISIBLE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
						m_savedFrame.setVisibility(View.VISIBLE);
						// Show staples list
						ShoppingListProductAdapter adapter = new ShoppingListProductAdapter(getActivity(), ChefTapDBAdapter.getInstance(getActivity()).getProductStaples(), true, false, ShoppingListProductsFragment.this);
						adapter.setEnabled(false);
						if(adapter.getCount() == 0) {
							Toast.makeText(getActivity(), R.string.shoppinglist_header_no_staples_toast, Toast.LENGTH_LONG).show();
							hideSuggestions();
						} else {
							adapter.showGauges(true);
							m_savedList.setAdapter(adapter);
						}
					}
				});
			}
		}
		if (m_editButtons == null) {
			m_editButtons = getView().findViewById(R.id.shoppinglist_header_edit_buttons);
			ImageButton button = (ImageButton) getView().findViewById(R.id.shoppinglist_header_edit_cancel);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_editText.setText("");
					hideKeyboard();
				}
			});
			ImageButton button1 = (ImageButton) getView().findViewById(R.id.shoppinglist_header_edit_edit);
			button1.setVisibility(View.INVISIBLE);
			ImageButton button2 = (ImageButton) getView().findViewById(R.id.shoppinglist_header_edit_save);
			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					addItem(m_editText.getText().toString());
					m_editText.setText("");
					hideSuggestions();
					focusAddItem();
				}
			});
		}
		// An empty edit box shows the search buttons, typed text shows the cancel and save
		// buttons.
		if (TextUtils.isEmpty(m_editText.getText())) {
			// Show searching buttons
			m_searchButtons.setVisibility(View.VISIBLE);
			m_editButtons.setVisibility(View.GONE);
		} else {
			// Show editing buttons
			m_searchButtons.setVisibility(View.GONE);
			m_editButtons.setVisibility(View.VISIBLE);
		}
	}

	private void addItem(String newItem) {
		if (!addSelectedProduct()) {
			// Create a product using the text the user has entered; if that matches an existing product in the db, then use that
			Product product = new Product(newItem, "");
			Product existingProduct = ChefTapDBAdapter.getInstance(getContext()).getProduct(product);
			// Identity comparison, not equals: getProduct handing back a different instance is
			// taken as a stored match. Getting the same instance back means no match, so the text
			// goes to the parser instead.
			if (product != existingProduct) {
				// switch to the matching product
				m_selectedProduct = existingProduct;
				// re-add so it will be the correct product
				addSelectedProduct();
			} else {
				// Parse the text in the background; the result is added when the progress receiver reports it finished
				startParseItem(newItem, null, null);
			}
		}
	}

	private boolean addSelectedProduct() {
		boolean result;
		// With no selected product the caller falls back to the typed text.
		if (m_selectedProduct == null) {
			result = false;
		} else {
			// A product added from the favorites or staples view is marked as such; in history it
			// is only saved.
			if (m_savedItemType == SavedItemType.favorites) {
				m_selectedProduct.setFav(true);
			} else if (m_savedItemType == SavedItemType.staples) {
				m_selectedProduct.setStaple(true);
			}
			// We save the product again to make sure it is updated in the db
			ChefTapDBAdapter.getInstance(getContext()).saveProduct(m_selectedProduct, null, true);
			// And reload to show the user the item was added
			loadProductList();
			result = true;
		}
		return result;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Skip if the toggle is already present, so repeated menu creation never adds a second
		// copy.
		if (menu != null && menu.findItem(R.id.shoppinglist_product_toggle_hidden) == null) {
			if (m_adapter != null && m_adapter.hasHidden() && m_savedItemType == SavedItemType.staples) {
				// Add a "hide"/"show hidden" menu item
				ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
				boolean showHidden = prefs.getBoolean("show_hidden_products", false);
				if (showHidden) {
					menu.add(0, R.id.shoppinglist_product_toggle_hidden, 0, R.string.menu_item_hide_hidden);
				} else {
					menu.add(0, R.id.shoppinglist_product_toggle_hidden, 0, R.string.menu_item_show_hidden);
				}
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (m_adapter != null && m_savedItemType == SavedItemType.staples && menu != null) {
			ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
			MenuItem menuItem = menu.findItem(R.id.shoppinglist_product_toggle_hidden);
			if (menuItem != null){
				if (m_adapter.hasHidden()) {
					// Ensure it is set correctly and visible
					menuItem.setVisible(true);
					boolean showHidden = prefs.getBoolean("show_hidden_products", false);
					if (showHidden) {
						menuItem.setTitle(R.string.menu_item_hide_hidden);
					} else {
						menuItem.setTitle(R.string.menu_item_show_hidden);
					}
				} else {
					menuItem.setVisible(false);
				}
			} else if (m_adapter.hasHidden()) {
				// Add the menu item since it isn't there yet
				boolean showHidden = prefs.getBoolean("show_hidden_products", false);
				if (showHidden) {
					menu.add(0, R.id.shoppinglist_product_toggle_hidden, 0, R.string.menu_item_hide_hidden);
				} else {
					menu.add(0, R.id.shoppinglist_product_toggle_hidden, 0, R.string.menu_item_show_hidden);
				}
			}
		}

	}

	/**
	 * Callback for options menu item select.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.shoppinglist_product_toggle_hidden:
				ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
				boolean showHidden = prefs.getBoolean("show_hidden_products", false);
				// Toggle the value
				prefs.edit().putBoolean("show_hidden_products", !showHidden).commit();
				// showHidden holds the value before the toggle, so the title reflects the new
				// state.
				if (!showHidden) {
					item.setTitle(R.string.menu_item_hide_hidden);
				} else {
					item.setTitle(R.string.menu_item_show_hidden);
				}
				// Reload list
				loadProductList();
				getActivity().invalidateOptionsMenu();
				break;
			default:
				break;
		}
		// The toggle is handled above, but the superclass result is still returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (OnFragmentInteractionListener) activity;
		} catch (ClassCastException e) {
			// Hosting activities must implement OnFragmentInteractionListener; anything else fails
			// when the fragment is attached.
			throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the registerReceiver in onResume; a running parse keeps the receiver
		// registered so its finished broadcast is still handled, and onDestroy releases it.
		if (m_groceryListParser == null) {
			getActivity().unregisterReceiver(m_shopProgressReceiver);
			m_receiverRegistered = false;
		}
		if (m_shopProgress != null) {
			m_shopProgress.dismiss();
		}
		// Dismiss any outstanding snackbar
		if (m_snackbar != null) {
			m_snackbar.dismiss();
			m_snackbar = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!m_receiverRegistered) {
			getActivity().registerReceiver(m_shopProgressReceiver, new IntentFilter("com.tormedor.cheftap.shopProgress"));
			m_receiverRegistered = true;
		}
		if (m_shopProgress != null && m_groceryListParser != null) {
			m_shopProgress.show();
		}
	}

	@Override
	public void onDestroy() {
		if (m_receiverRegistered) {
			getActivity().unregisterReceiver(m_shopProgressReceiver);
			m_receiverRegistered = false;
		}
		super.onDestroy();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (mListener != null) {
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Remember the product whose level is being edited
		if (m_productLevelEdit != null) {
			// Only the id is saved; onViewCreated reloads the product from the database with it.
			outState.putString(EDIT_PRODUCT_ID, m_productLevelEdit.getId());
		}
	}

	public boolean onBackPressed() {
		try {
			// Close an open suggestion or saved items list instead of leaving
			if (m_suggestionFrame.getVisibility() == View.VISIBLE || m_savedFrame.getVisibility() == View.VISIBLE) {
				m_editText.setText("");
				hideSuggestions();
				return true;
			}
		} catch (Throwable e) {
		}
		return false;
	}


	BroadcastReceiver m_shopProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String curLine = intent.getStringExtra("com.cheftap.shop_progress_current_line");
			// Creates the progress dialog if none exists yet when a progress broadcast arrives.
			if (m_shopProgress == null) {
				// Pop the loading dialog up
				m_shopProgress = new ThemedProgressDialog(new ContextThemeWrapper(getActivity(), R.style.Theme_ChefTap_Dialog_Alert));
				m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				m_shopProgress.setTitle(R.string.add_new_product_progress_title);
				m_shopProgress.setCancelable(false);
				m_shopProgress.show();
			}

			if (curLine != null) {
				m_shopProgress.setMessage(String.format(getActivity().getString(R.string.shop_recipe_progress_message), curLine));
			} else {
				// Check whether this is the preceding "loading" progress indicator
				boolean loading = intent.getBooleanExtra("com.cheftap.shop_progress_loading", false);
				if (loading && m_shopProgress != null) {
					m_shopProgress.setMessage(context.getString(R.string.shop_recipe_progress_loading));
				}
			}

			boolean finished = intent.getBooleanExtra("com.cheftap.shop_progress_finished", false);
			// Completion is signalled only through this broadcast extra; addItem relies on it to
			// add the parsed product.
			if (finished) {

				// The operation is complete; resume.
				GroceryList stagingGroceryList = m_groceryListParser.getStagingList();

				// Take the first parsed item, generating a product for it if needed
				GroceryListItem gli = stagingGroceryList.getList().get(0);
				Product product = gli.getProduct();
				if (product == null) {
					// The parser may not link a product to the item, in which case one is
					// generated from the item's text.
					product = Product.generate(getContext(), gli.toString(), null, null);
				}
				onAddNewProduct(product);

				if (m_shopProgress != null) {
					m_shopProgress.dismiss();
				}

				// Make sure we remove the staging list
				m_groceryListParser = null;
				ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
				db.emptyGroceryList(stagingGroceryList);
			}
		}
	};

	/**
	 * Does nothing when undo cleared m_toList. After a move, the target and selection are cleared
	 * so a later call cannot move them again.
	 */
	public void movePendingItem() {
		if (m_toList != null) {
			// Add each item in m_undoList to m_toList, then save
			ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
			for (Product product : m_undoList) {
				// Add the product to the list directly in the db
				GroceryItem groceryItem = new GroceryItem();
				groceryItem.setProduct(product);
				GroceryListItem groceryListItem = new GroceryListItem(groceryItem);
				m_toList.add(groceryListItem);
			}
			db.saveGroceryList(m_toList, true);
			String productName;
			if (m_undoList.size() == 1) {
				productName = "\"" + m_undoList.get(0).toString() + "\"";
			} else {
				productName = String.format(getString(R.string.shoppinglist_product_num_items), m_undoList.size());
			}
			String snackText = String.format(getString(R.string.shoppinglist_product_add_toast), productName, m_toList.getName());
			Toast.makeText(getActivity(), snackText, Toast.LENGTH_LONG).show();
			m_toList = null;
			m_undoList.clear();
		}
	}

	// Moving the item(s) to a list is delayed until the Snackbar is dismissed, so it can be undone
	public void onBeforeProductAdded(GroceryList toList) {
		// Cancel any current Snackbar
		if (m_snackbar != null) {
			m_snackbar.dismiss();
			m_snackbar = null;
		}
		// Complete any pending operation
		movePendingItem();
		// Remember which list this goes to
		m_toList = toList;

		if (m_snackbar == null) {
			String productName;
			if (m_undoList.size() == 1) {
				productName = "\"" + m_undoList.get(0).toString() + "\"";
			} else {
				productName = String.format(getString(R.string.shoppinglist_product_num_items), m_undoList.size());
			}
			String snackText = String.format(getString(R.string.shoppinglist_product_add_snackbar), productName, m_toList.getName());
			m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), snackText, Snackbar.LENGTH_LONG);
			m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_toList = null;
				}
			});
			// The move to the list happens only when the snackbar goes away, whether it times out,
			// is dismissed or is replaced. Undo nulls m_toList first, so that dismissal then moves
			// nothing.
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
	 * Drops the selection held for a list that was never chosen.
	 */
	public void onAddProductDialogCancelled() {
		// No other side-effects, just flush the product
		m_undoList.clear();
	}

	@Override
	public void onAddNewProduct(Product product) {
		// Update the Product as either a History, Fav or Staple
		switch (m_savedItemType) {
			case history:
				break;
			case favorites:
				product.setFav(true);
				break;
			case staples:
				product.setStaple(true);
				break;
		}
		// Save as a permanent product and rebuild the product list on the page
		ChefTapDBAdapter.getInstance(getContext()).saveProduct(product, null, true);
		loadProductList();
	}

	@Override
	public void onGaugeTapped(int position, Product product) {
		// Remember the product so the new level can be applied to it
		m_productLevelEdit = product;
		FragmentManager fm = getActivity().getSupportFragmentManager();
		// display a fuel gauge with the product name on top
		String dialogTitle = String.format(getString(R.string.set_staple_level_dialog_title), product.toString().trim());
		FuelGaugeDialogFragment dialog = FuelGaugeDialogFragment.newInstance(dialogTitle, product.getLevel());
		dialog.show(fm, "FuelGaugeDialogFragment");
	}

	@Override
	public void onNewLevel(float newLevel) {
		// Without a remembered product, the chosen level is discarded.
		if (m_productLevelEdit != null) {
			// Set the new level on the product being edited
			m_productLevelEdit.setLevel(newLevel);
			ChefTapDBAdapter.getInstance(getContext()).saveProduct(m_productLevelEdit, null, true);
			loadProductList();
		}
	}

	private void startParseItem(String newItem, String recipeItemId, String itemIngredientId) {
		// Only one parse runs at a time; a second request while m_groceryListParser is set is
		// dropped, not queued.
		if (m_groceryListParser == null) {
			// The dialog is created here before parsing starts, so the receiver reuses it instead
			// of creating its own.
			m_shopProgress = new ThemedProgressDialog(new ContextThemeWrapper(getActivity(), R.style.Theme_ChefTap_Dialog));
			m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			m_shopProgress.setTitle(R.string.add_new_product_progress_title);
			m_shopProgress.setCancelable(false);
			m_shopProgress.show();

			m_groceryListParser = new GroceryListRecipeParser(getActivity());
			m_groceryListParser.parseIngredient(newItem, recipeItemId, itemIngredientId);
		}
	}


	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnFragmentInteractionListener {
	}

	/**
	 * The constant names are stored in fragment arguments and read back with valueOf, so renaming
	 * one breaks arguments saved under the old name.
	 */
	public enum SavedItemType {
		history,
		favorites,
		staples
	}
}
