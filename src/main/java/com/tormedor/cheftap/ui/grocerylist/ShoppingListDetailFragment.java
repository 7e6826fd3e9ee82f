/*
 * Shows one grocery list from the local database and lets the user add, edit, reorder, delete and
 * bulk-clear its items. onViewCreated loads the list in the background using the ARG_LIST_ID
 * argument, and setupUI then wires the drag-and-drop list, the add bar header and the
 * scroll-driven hiding of that bar. Typed or tapped input goes through addItem: a known product is
 * added directly, or sent to an edit dialog when it would group with an existing entry, while
 * unmatched text starts a GroceryListRecipeParser whose progress broadcasts reach
 * m_shopProgressReceiver. m_groceryItemEdit, m_selectedProduct and m_editLatest carry state across
 * these steps. Deletions and clears offer undo through one shared Snackbar, and changes are
 * reported to the host activity, which must implement ShoppingListDetailFragmentListener.
 */
package com.tormedor.cheftap.ui.grocerylist;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.tormedor.cheftap.adapters.ProductsByAisle;
import com.tormedor.cheftap.adapters.ShoppingListItemAdapter;
import com.tormedor.cheftap.adapters.ShoppingListProductAdapter;
import com.tormedor.cheftap.adapters.ShoppingListSearchSuggestionAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.ingredientparser.GroceryListRecipeParser;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.ui.dialogs.FuelGaugeDialogFragment;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;
import com.tormedor.cheftap.widgets.ChefTapDynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * A fragment representing a single ShoppingList detail screen.
 */

public class ShoppingListDetailFragment
	extends Fragment
	implements ShoppingListItemAdapter.ShoppingListItemAdapterListener,
	ShoppingListItemEditController.ShoppingListItemEditListener,
	EditGroceryListItemFragment.EditGroceryListItemFragmentListener,
	ShoppingListProductAdapter.Listener,
	FuelGaugeDialogFragment.FuelGaugeDialogFragmentListener,
	ChefTapDynamicListView.ChefTapDynamicListViewListener
{
	/**
	 * Callbacks the host activity receives; onAttach casts the attaching context to this type and
	 * throws ClassCastException if it does not implement it.
	 */
	public interface ShoppingListDetailFragmentListener
	{
		/**
		 * Called after the rename dialog has saved the trimmed name and updated the activity
		 * title.
		 */
		void onListRenamed(GroceryList list);

		/**
		 * Called after the list has been given a deletion time, cleared and saved.
		 */
		void onListDeleted(GroceryList list);

		/**
		 * Called after additions, deletions, undos and list replacement so other list screens can
		 * refresh their counts; after an add it runs one second later through a Handler.
		 */
		void reloadLists();
	}

	private static final String LOG_TAG = "ShoppingListDetailFragment";

	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_LIST_ID = "list_id";
	/**
	 * The content this fragment is presenting.
	 */
	private GroceryList m_groceryList;
	/**
	 * Backs m_listView; stays null until setupUI runs with a loaded list, which onResume and the
	 * scroll listener check before using it.
	 */
	private ShoppingListItemAdapter m_adapter;
	/**
	 * Set when a suggestion or saved item is tapped, so the text change caused by clearing the
	 * field is swallowed once by the TextWatcher instead of reopening suggestions.
	 */
	private boolean m_suggestionTapped = false;
	/**
	 * Product picked from suggestions, saved items or a database match; addSelectedProduct
	 * consumes it and resets it to null after a direct add, and typing three or more characters
	 * also clears it.
	 */
	private Product m_selectedProduct = null;
	private ChefTapDynamicListView m_listView;
	private FrameLayout m_headerFrame;
	private View m_addBar;
	/**
	 * Slides the add bar in; its start listener makes the bar visible before the animation plays.
	 */
	private Animation m_updateShadeAnimation;
	private FrameLayout m_suggestionFrame; // contains m_suggestionList
	private ListView m_suggestionList;
	private RelativeLayout m_savedFrame; // contains m_savedList
	private ListView m_savedList;
	private EditText m_editText;
	private View m_searchButtons;
	private View m_editButtons;
	/**
	 * When true, the next item added is opened for editing in the list once saved; set by the
	 * header edit button and reset to false after use.
	 */
	private boolean m_editLatest = false;
	/**
	 * Slides the add bar out; its end listener sets the bar GONE, which the scroll listener tests
	 * before showing it again.
	 */
	private Animation m_updateShadeAnimationUp;
	/**
	 * Only one undo Snackbar is kept; each new delete or clear dismisses the previous one first,
	 * and onPause dismisses it.
	 */
	private Snackbar m_snackbar;
	/**
	 * Item currently being added; set by addSelectedProduct or the parse receiver, handed to
	 * EditGroceryListItemFragment through getGroceryListItem, and reset to null after a direct
	 * add.
	 */
	private GroceryListItem m_groceryItemEdit = null;
	/**
	 * Spinner shown while parsing; created by startParseItem, or by the receiver when a broadcast
	 * arrives and none exists.
	 */
	private ProgressDialog m_shopProgress = null;
	/**
	 * True while a row is being dragged; the scroll listener then only records the position so the
	 * add bar is not toggled mid-drag.
	 */
	private boolean m_isDragging = false;
	/**
	 * Set by setRemoved; onViewCreated and setupUI return at once while it is true.
	 */
	private boolean m_isRemoved = false;
	/**
	 * Non-null while a parse is running; startParseItem refuses to start a second one, and the
	 * receiver resets it when the finished flag arrives.
	 */
	private GroceryListRecipeParser m_groceryListParser = null;
	/**
	 * Staple product whose level is being edited in FuelGaugeDialogFragment; onNewLevel writes the
	 * chosen level back to it.
	 */
	private Product m_productLevelEdit = null;
	private ShoppingListDetailFragmentListener m_listener;

	/**
	 * Handles the parser's progress broadcasts, registered in onCreate. Each intent may carry the
	 * line being parsed, a loading flag and a finished flag; the dialog is created here if none is
	 * showing, and on finish the parsed item is either added or sent to the edit dialog.
	 */
	final BroadcastReceiver m_shopProgressReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// When present, this line text fills the dialog message; when absent, the loading flag
			// selects the generic loading message instead.
			String currentLine = intent.getStringExtra("com.cheftap.shop_progress_current_line");

			if (m_shopProgress == null)
			{
				m_shopProgress = new ProgressDialog(getActivity());
				m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				m_shopProgress.setTitle(R.string.saving_grocery_item);
				m_shopProgress.setCancelable(false);
				m_shopProgress.show();
			}
			if (currentLine != null)
			{
				m_shopProgress.setMessage(String.format(getActivity().getString(R.string.shop_recipe_progress_message), currentLine));
			}
			else if (intent.getBooleanExtra("com.cheftap.shop_progress_loading", false))
			{
				if (m_shopProgress != null)
				{
					m_shopProgress.setMessage(context.getString(R.string.shop_recipe_progress_loading));
				}
			}

			// On finish the parsed item is read from the parser's staging list; the staging list
			// is expected to hold it at index 0.
			if (intent.getBooleanExtra("com.cheftap.shop_progress_finished", false))
			{
				if (m_groceryListParser != null)
				{
					GroceryList stagingList = m_groceryListParser.getStagingList();
					m_groceryItemEdit = stagingList.getList().get(0);

					boolean editItem = false;
					// An item that would merge with an existing entry but has no usable quantity
					// opens the edit dialog so the user can supply one: for a count item a count
					// of 0, otherwise a null or zero recipe amount. For example, parsed eggs with
					// count 0 grouping onto existing eggs open the dialog; eggs with count 6 are
					// moved straight in.
					if (m_groceryList.willGroup(m_groceryItemEdit))
					{
						// If we don't have enough info to group it, edit it
						if ((m_groceryItemEdit.isCountItem() && m_groceryItemEdit.getCount().equals(com.tormedor.cheftap.models.numbers.Number.generate(0)))
							|| (!m_groceryItemEdit.isCountItem() && (m_groceryItemEdit.getAmountByRecipes() == null
							|| m_groceryItemEdit.getAmountByRecipes().getAmount().equals(com.tormedor.cheftap.models.numbers.Number.generate(0)))))
						{
							FragmentManager fm = getActivity().getSupportFragmentManager();
							EditGroceryListItemFragment.newInstance(m_groceryItemEdit, m_groceryList.getId()).show(fm, "EditGroceryListItemFragment");
							editItem = true;
						}
					}

					// Direct path: move the item from the staging list into this list and save
					// both lists so the stored data matches the move.
					if (!editItem)
					{
						stagingList.moveTo(m_groceryItemEdit, m_groceryList);
						ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(getActivity());
						dbAdapter.saveGroceryList(m_groceryList, true);
						dbAdapter.saveGroceryList(stagingList, true);
						final String id = m_groceryItemEdit.getId();

						// The list refresh is posted to the main thread; the id is taken first
						// because m_groceryItemEdit is set to null at the end of the runnable.
						getActivity().runOnUiThread(() ->
						{
							notifyAddedItem(m_groceryItemEdit.toString());
							reloadGroceryList();
							if (m_editLatest && id != null)
							{
								editGroceryListItem(id);
								m_editLatest = false;
							}
							m_groceryItemEdit = null;
						});
					}

				}
				// Reached on both paths, so the spinner closes and a new parse may start even
				// while the edit dialog is still open.
				if (m_shopProgress != null)
				{
					m_shopProgress.dismiss();
				}
				m_groceryListParser = null;
			}
		}
	};

	@Override
	public void close(int position)
	{

	}

	@Override
	public void move(GroceryListItem item, int position)
	{

	}

	@Override
	public void notifyDataSetChanged()
	{

	}

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ShoppingListDetailFragment()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
		// fragment.
		setHasOptionsMenu(true);

		// The receiver listens until destroy and drives the parse progress dialog.
		getActivity().registerReceiver(m_shopProgressReceiver, new IntentFilter("com.tormedor.cheftap.shopProgress"));
	}

	@Override
	public void onDestroy()
	{
		// Pairs with the registration in onCreate; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		getActivity().unregisterReceiver(m_shopProgressReceiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_shoppinglist_detail, container, false);

		return view;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Without ARG_LIST_ID nothing is loaded and the screen stays empty; a null id finishes the
		// activity instead.
		if (this.getArguments().containsKey(ARG_LIST_ID))
		{
			if (m_isRemoved)
				return;

			if (this.getArguments().getString(ARG_LIST_ID) != null)
			{
				// Loads on the thread pool behind a progress dialog: doInBackground fills
				// m_groceryList, and onPostExecute builds the UI on the main thread.
				new AsyncTask<Void, Void, Void>()
				{
					ProgressDialog m_progress;

					@Override
					protected void onPreExecute()
					{
						m_progress = new ProgressDialog(getContext());
						m_progress.setMessage(getString(R.string.shoppinglist_detail_loading_progress_body));
						m_progress.show();
					}

					@Override
					protected Void doInBackground(Void... params)
					{
						try
						{
							// Load the list specified by the fragment arguments
							String id = getArguments().getString(ARG_LIST_ID);
							m_groceryList = ChefTapDBAdapter.getInstance(view.getContext()).getGroceryList(id, false);

							if (m_groceryList != null)
							{
								// Regrouping happens here, off the main thread, before the adapter
								// first sees the list.
								m_groceryList.regroup(view.getContext());
							}
						}
						catch (Throwable exc)
						{
							// A failure leaves m_groceryList null, which setupUI reports as a bad
							// id before finishing the activity.
							Log.e(LOG_TAG, "Unable to load grocery list!", exc);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void v)
					{
						try
						{
							m_progress.dismiss();
							// Any exception here, such as a missing view after the fragment was
							// torn down, is swallowed so a late load does not crash.
							setupUI();
						}
						catch (Throwable exc)
						{
							// Eh, if we crash, that's OK
						}
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
			}
			else
			{
				Log.e(LOG_TAG, "Empty grocery list ID sent!!");
				getActivity().finish();
				return;
			}
		}
	}

	/**
	 * Builds the list UI once the load task has finished; needs the fragment's view, since
	 * getView() is dereferenced throughout.
	 */
	private void setupUI()
	{
		if (m_isRemoved)
			return;

		m_listView = getView().findViewById(android.R.id.list);

		if (m_groceryList != null)
		{
			Objects.requireNonNull(getActivity()).setTitle(m_groceryList.getName());

			m_adapter = new ShoppingListItemAdapter(getActivity(), m_groceryList, this);

			m_listView.enableDragAndDrop();
			// After a drop the adapter reorders only when the position changed; the add bar is
			// shown again either way because starting a drag hid it.
			m_listView.setOnItemMovedListener((originalPosition, newPosition) ->
			{
				if (originalPosition != newPosition)
				{
					moveListItem(originalPosition, newPosition);
				}
				m_isDragging = false;
				m_addBar.setVisibility(View.VISIBLE);
				m_addBar.startAnimation(m_updateShadeAnimation);
			});
			m_listView.setListener(this);

			setupHeader();

			if (m_groceryList.size() > 0)
			{
				m_listView.requestFocus();
			}
			// Blank first row that offsets the items below the header; it starts at 80dp and
			// becomes 110dp when the SHOP pro check fails, the case where setupHeader shows the
			// go-pro header instead of the add bar.
			final View header = new View(getContext());
			header.setMinimumHeight(GraphicsUtils.dp2pixels(Objects.requireNonNull(getContext()), 80));
			// And set the proper height for free or pro version
			ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, getContext(), "ShoppingListDetailFragment", new ProFeatureManager
				.ProFeatureResult()
			{
				@Override
				public void result(boolean result)
				{
					// In case we've been detached since the query...
					if (ShoppingListDetailFragment.this.getContext() != null)
					{
						if (result)
						{
							header.setMinimumHeight(GraphicsUtils.dp2pixels(ShoppingListDetailFragment.this.getContext(), 80));
						}
						else
						{
							header.setMinimumHeight(GraphicsUtils.dp2pixels(ShoppingListDetailFragment.this.getContext(), 110));
						}
					}
				}
			});
			m_listView.addHeaderView(header);

			m_listView.setAdapter(m_adapter);
		}
		else
		{
			Log.e(LOG_TAG, "Bad grocery list id!!!");
			getActivity().finish();
		}

		// Cache this view
		m_addBar = getView().findViewById(R.id.shoppinglist_header_frame);
		m_updateShadeAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.update_shade);
		m_updateShadeAnimation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				m_addBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{

			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});
		m_updateShadeAnimationUp = AnimationUtils.loadAnimation(getActivity(), R.anim.update_shade_up);
		m_updateShadeAnimationUp.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{

			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				m_addBar.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{

			}
		});

		// Hides the add bar when scrolling down and shows it when scrolling up, throttled by the
		// time since the bar last changed, which timestamp records.
		m_listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			// Starting far above any real position makes the first scroll read as upward, which
			// shows the bar if it is hidden.
			private int prevVisibleItem = 1000000;
			private float addButtonPos = 0;
			long timestamp = 0;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem,
				final int visibleItemCount, final int totalItemCount)
			{
				// Before the adapter exists or during a drag, only the position is tracked so the
				// next real scroll compares against it.
				if (m_adapter == null || m_isDragging)
				{
					prevVisibleItem = firstVisibleItem;
					return;
				}

				long millis = System.currentTimeMillis() - timestamp;

				// At the top, with nothing visible, or when every row fits on screen, the bar is
				// forced visible and the timer restarts.
				if (firstVisibleItem == 0 || visibleItemCount < 1 || visibleItemCount == totalItemCount)
				{
					m_addBar.setVisibility(View.VISIBLE);
					timestamp = System.currentTimeMillis();
					prevVisibleItem = firstVisibleItem;
					return;
				}

				// The bar changes only after 320 ms since the last change, and hiding needs 500
				// ms. Example: 400 ms after the bar appeared, scrolling down leaves it visible; at
				// 600 ms it slides out.
				if (millis > 320)
				{
					if (firstVisibleItem > prevVisibleItem)
					{
						// scrolling down. Hide the bar!
						if (m_addBar.getVisibility() == View.VISIBLE)
						{
							if (millis > 500)
							{
								m_addBar.startAnimation(m_updateShadeAnimationUp);
								timestamp = System.currentTimeMillis();
							}
						}
					}
					else if (firstVisibleItem < prevVisibleItem)
					{
						// scrolling up. Force the bar up!
						if (m_addBar.getVisibility() == View.GONE)
						{
							m_addBar.setVisibility(View.VISIBLE);
							m_addBar.startAnimation(m_updateShadeAnimation);
							timestamp = System.currentTimeMillis();
						}
					}
				}
				// Updated on every path so each event compares with the one just before it.
				prevVisibleItem = firstVisibleItem;
			}
		});
	}

	/**
	 * The adapter applies the move, then the shared GroceryListCollection is reloaded on the
	 * thread pool so other screens see the new order.
	 */
	private void moveListItem(int originalPosition, int newPosition)
	{
		m_adapter.moveListItem(originalPosition, newPosition);

		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				GroceryListCollection.reloadInstance(getContext());
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Pause Snackbar
		if (m_snackbar != null)
		{
			// Dismissed on pause so its undo action cannot run after the user leaves the screen.
			m_snackbar.dismiss();
			m_snackbar = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reloads on resume so edits made elsewhere appear; skipped when setupUI has not built the
		// adapter yet.
		if (m_adapter != null)
		{
			m_adapter.reloadGroceryList();
		}
	}

	/**
	 * Returns true when the back press was used to close the suggestion or saved-items panel; if
	 * the panels are not set up yet the exception is swallowed and false lets the host handle it.
	 */
	public boolean onBackPressed()
	{
		try
		{
			if (m_suggestionFrame.getVisibility() == View.VISIBLE
				|| m_savedFrame.getVisibility() == View.VISIBLE)
			{
				// Cancel history window and clear search text
				m_editText.setText("");
				hideSuggestions();
				return true;
			}
		}
		catch (Throwable exc)
		{
		}
		return false;
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);

		try
		{
			m_listener = (ShoppingListDetailFragmentListener)context;
		}
		catch (ClassCastException e)
		{
			throw new ClassCastException(context.toString() + " must implement ShoppingListProductsListener");
		}
	}

	/**
	 * Must be called before the view is created to stop onViewCreated and setupUI from loading and
	 * building the list.
	 */
	public void setRemoved()
	{
		m_isRemoved = true;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.shoppinglist_detail_fragment, menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The five menu actions run only inside this callback and only when the SHOP feature is
		// available.
		ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, getContext(), "ShoppingListDetailMenu", new ProFeatureManager.ProFeatureResult()
		{
			@Override
			public void result(boolean result)
			{
				if (result)
				{
					switch (item.getItemId())
					{
						case R.id.shoppinglist_rename:
							renameList();
							break;
						case R.id.shoppinglist_share:
							// Launch system share dialog
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							// Shared as HTML text built by the adapter, with the list name in the
							// subject.
							sendIntent.setType("text/html");
							sendIntent.putExtra(Intent.EXTRA_SUBJECT, String.format(getString(R.string.shoppinglist_detail_share_list_title), m_groceryList
								.getName()));
							sendIntent.putExtra(Intent.EXTRA_TEXT, m_adapter.toStyledString());
							startActivity(sendIntent);
							break;
						case R.id.shoppinglist_delete:
							deleteList();
							break;
						case R.id.shoppinglist_clear:
							// false clears the whole list; true in the next case empties only the
							// cart.
							clearList(false);
							break;
						case R.id.shoppinglist_empty_cart:
							clearList(true);
							break;
					}
				}
			}
		});

		// These five ids return true at once, before or regardless of the pro check's answer, so
		// the event is always consumed for them.
		switch (item.getItemId())
		{
			case R.id.shoppinglist_clear:
			case R.id.shoppinglist_delete:
			case R.id.shoppinglist_empty_cart:
			case R.id.shoppinglist_rename:
			case R.id.shoppinglist_share:
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroyOptionsMenu()
	{
		// Hides the menu as it is torn down; onDestroyView calls this so the menu also goes when
		// the view is destroyed.
		this.setMenuVisibility(false);
		super.onDestroyOptionsMenu();
	}

	@Override
	public void onDestroyView()
	{
		this.onDestroyOptionsMenu();
		super.onDestroyView();
	}

	private void renameList()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
		alert.setTitle(getString(R.string.shoppinglist_detail_rename_dialog_title));
		final EditText input = new EditText(getContext());

		int leftPadding = GraphicsUtils.dp2pixels(getContext(), 24f);
		int padding = GraphicsUtils.dp2pixels(getContext(), 8f);
		input.setPadding(leftPadding, padding, padding, padding);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
		input.setText(m_groceryList.getName());
		alert.setView(input);

		alert.setPositiveButton(R.string.button_text_ok, (dialog, which) ->
		{
			// The name is trimmed, then saved on the main thread before the title and host are
			// updated.
			String value = input.getText().toString().trim();
			m_groceryList.setName(value);
			ChefTapDBAdapter.getInstance(getContext()).saveGroceryList(m_groceryList, true);
			Objects.requireNonNull(getActivity()).setTitle(m_groceryList.getName());
			if (m_listener != null)
			{
				m_listener.onListRenamed(m_groceryList);
			}
		});

		alert.setNegativeButton(R.string.button_text_cancel, (dialog, which) ->
			// Canceled.
			dialog.cancel());

		alert.show();
	}

	private void deleteList()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
		alert.setTitle(getString(R.string.shoppinglist_detail_delete_list_confirm_title));
		alert.setMessage(getString(R.string.shoppinglist_detail_delete_list_confirm_body));

		alert.setPositiveButton(R.string.button_text_delete, (dialog, which) ->
		{
			// Deletion sets a deletion time, clears the items and saves the list rather than
			// removing its record.
			m_groceryList.setDateDeleted(new DBTime());
			m_groceryList.clear(getContext(), true);
			ChefTapDBAdapter.getInstance(getContext()).saveGroceryList(m_groceryList, true);
			if (m_listener != null)
			{
				m_listener.onListDeleted(m_groceryList);
			}
		});

		alert.setNegativeButton(R.string.button_text_cancel, null);
		alert.create().show();
	}

	private void clearList(boolean emptyCart)
	{
		// Emptying a cart with nothing in it only shows an information dialog and returns.
		if (emptyCart && !m_groceryList.hasItemsInCart())
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setTitle(R.string.empty_cart_progress_title);
			alert.setMessage(getString(R.string.empty_cart_no_items_dialog_body));
			alert.setPositiveButton(R.string.button_text_ok, null);
			alert.create().show();
			return;
		}

		// The old Snackbar is dismissed so its undo cannot act after this clear starts.
		if (m_snackbar != null)
		{
			m_snackbar.dismiss();
			m_snackbar = null;
		}

		new EmptyCartAsyncTask(this, emptyCart).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
	}

	/**
	 * Clears the list or empties its cart in the background, then offers undo. A weak reference
	 * holds the fragment; onPostExecute returns early when the fragment is gone or detached.
	 */
	private static class EmptyCartAsyncTask
		extends AsyncTask<Void, Void, Void>
	{
		private WeakReference<ShoppingListDetailFragment> m_weakFragment;
		private ProgressDialog m_progress;
		/**
		 * true empties only the cart; false clears the whole list.
		 */
		private boolean m_inCart;

		EmptyCartAsyncTask(ShoppingListDetailFragment weakFragment, boolean inCart)
		{
			m_weakFragment = new WeakReference<>(weakFragment);
			m_inCart = inCart;
		}

		@Override
		protected void onPreExecute()
		{
			ShoppingListDetailFragment fragment = m_weakFragment.get();
			m_progress = new ProgressDialog(fragment.getContext());
			if (m_inCart)
			{
				m_progress.setTitle(fragment.getString(R.string.empty_cart_progress_title));
				m_progress.setMessage(fragment.getString(R.string.empty_cart_progress_body, fragment.m_groceryList.getName()));
			}
			else
			{
				m_progress.setTitle(R.string.clear_grocery_list_progress_title);
				m_progress.setMessage(String.format(fragment.getString(R.string.clear_grocery_list_progress_body), fragment.m_groceryList.getName()));
			}
			m_progress.show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			ShoppingListDetailFragment fragment = m_weakFragment.get();
			if (m_inCart)
				fragment.m_groceryList.emptyCart(m_weakFragment.get().getContext());
			else
				fragment.m_groceryList.clear(m_weakFragment.get().getContext(), true);
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			ShoppingListDetailFragment fragment = m_weakFragment.get();
			m_progress.dismiss();
			if (fragment == null || fragment.getActivity() == null)
			{
				return;
			}
			// The message defaults to the clear text and is replaced by the empty-cart text when
			// m_inCart is true; its undo action runs UndoEmptyCartAsyncTask.
			fragment.m_snackbar = Snackbar.make(m_weakFragment.get().getActivity().findViewById(
				android.R.id.content), R.string.shoppinglist_clear, Snackbar.LENGTH_LONG);
			if (m_inCart)
			{
				fragment.m_snackbar.setText(R.string.shoppinglist_empty);
			}
			fragment.m_snackbar.setAction(R.string.button_text_undo, view -> new UndoEmptyCartAsyncTask(fragment).executeOnExecutor(THREAD_POOL_EXECUTOR, (Void)null));
			fragment.m_snackbar.setCallback(new Snackbar.Callback()
			{
				@Override
				public void onDismissed(Snackbar snackbar, int event)
				{
					super.onDismissed(snackbar, event);
				}
			});
			fragment.m_snackbar.show();
			// Rebinds the adapter so the cleared list is shown.
			fragment.m_adapter.setGroceryList(fragment.m_groceryList);
		}

		/**
		 * Reverses either kind of clear with undoClear in the background, then rebinds the
		 * adapter.
		 */
		private static class UndoEmptyCartAsyncTask
			extends AsyncTask<Void, Void, Void>
		{
			private WeakReference<ShoppingListDetailFragment> m_weakFragment;
			ProgressDialog m_progress;

			UndoEmptyCartAsyncTask(ShoppingListDetailFragment weakFragment)
			{
				m_weakFragment = new WeakReference<>(weakFragment);
			}

			@Override
			protected void onPreExecute()
			{
				ShoppingListDetailFragment fragment = m_weakFragment.get();
				m_progress = new ProgressDialog(fragment.getContext());
				m_progress.setTitle(R.string.unclear_grocery_list_progress_title);
				m_progress.setMessage(String.format(fragment.getString(R.string.unclear_grocery_list_progress_body), fragment.m_groceryList.getName()));
				m_progress.show();
			}

			@Override
			protected Void doInBackground(Void... params)
			{
				ShoppingListDetailFragment fragment = m_weakFragment.get();
				fragment.m_groceryList.undoClear(fragment.getContext());
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				ShoppingListDetailFragment fragment = m_weakFragment.get();
				m_progress.dismiss();
				fragment.m_adapter.setGroceryList(fragment.m_groceryList);
			}
		}
	}

	private void setupHeader()
	{
		// The suggestion and saved-item panels are wired once, guarded by m_suggestionList; the
		// edit-text listeners and the pro check below run on every call.
		if (m_suggestionList == null)
		{
			m_headerFrame = Objects.requireNonNull(getView()).findViewById(R.id.shoppinglist_header_frame);
			m_suggestionFrame = getView().findViewById(R.id.shoppinglist_search_suggestion_frame);
			// Tapping the dimmed area around the suggestions clears the text and closes the panel.
			m_suggestionFrame.setOnClickListener(view ->
			{
				m_editText.setText("");
				hideSuggestions();
			});
			m_suggestionList = getView().findViewById(R.id.shoppinglist_search_suggestion);
			ShoppingListSearchSuggestionAdapter adapter = new ShoppingListSearchSuggestionAdapter(getActivity(), "");
			m_suggestionList.setAdapter(adapter);
			// A tapped suggestion becomes m_selectedProduct, so addItem adds that product and
			// ignores the typed text; setting the flag first keeps the text clear from reopening
			// suggestions.
			m_suggestionList.setOnItemClickListener((adapterView, view, pos, id) ->
			{
				Product product = (Product)m_suggestionList.getAdapter().getItem(pos);
				if (product != null)
				{
					m_selectedProduct = product;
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
			// Single choice gives the tapped row a highlight, which clearChoices resets after the
			// add.
			m_savedList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			m_savedList.setOnItemClickListener((adapterView, view, pos, id) ->
			{
				ProductsByAisle.AisleProduct item = (ProductsByAisle.AisleProduct)m_savedList.getAdapter().getItem(pos);
				if (item != null && item.product != null)
				{
					m_selectedProduct = item.product;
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

		m_editText = getView().findViewById(R.id.shoppinglist_header_search_text);
		m_editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// The flag is consumed by exactly one text change, the clear that follows a tap.
				if (m_suggestionTapped)
				{
					m_suggestionTapped = false;
				}
				else
				{
					setHeaderButtons();
					// Suggestions appear only at three or more characters: "eg" hides the panel,
					// "egg" shows it filtered by that text.
					if (TextUtils.isEmpty(s.toString()) || s.toString().length() <= 2)
					{
						hideSuggestions();
					}
					else
					{
						// Hiding first closes the saved-items panel so only the suggestion panel
						// is open.
						hideSuggestions();
						m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
						m_suggestionFrame.setVisibility(View.VISIBLE);
						ShoppingListSearchSuggestionAdapter adapter = (ShoppingListSearchSuggestionAdapter)m_suggestionList.getAdapter();
						adapter.setSearchText(s.toString());
						// New typing drops any earlier pick so the text is matched or parsed
						// afresh.
						m_selectedProduct = null;
					}
				}
			}
		});

		// This forces the keyboard to appear when the edit text is selected.

		m_editText.setOnFocusChangeListener((view, b) ->
		{
			if (b && getActivity() != null)
			{
				InputMethodManager imm = (InputMethodManager)(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
				if (imm != null)
				{
					imm.showSoftInput(m_editText, 0);
				}
			}
		});

		m_editText.setImeActionLabel(getString(R.string.shoppinglist_detail_ime_enter_key), KeyEvent.KEYCODE_ENTER);
		// Any editor action with non-empty text adds it and refocuses the field; returning true
		// consumes the action even for empty text.
		m_editText.setOnEditorActionListener((textView, actionId, keyEvent) ->
		{
			if (!TextUtils.isEmpty(m_editText.getText().toString()))
			{
				addItem(m_editText.getText().toString());
				hideSuggestions();
				m_editText.setText("");
				focusAddItem();
			}
			return true;
		});

		m_editText.setOnClickListener(view ->
		{
			InputMethodManager imm = (InputMethodManager)(Objects.requireNonNull(getActivity()).getSystemService(Context.INPUT_METHOD_SERVICE));
			if (imm != null)
			{
				imm.showSoftInput(m_editText, 0);
			}
		});

		setHeaderButtons();

		// Setup "go pro" frame
		ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, Objects.requireNonNull(getActivity()), "ShoppingListDetailFragment", new
			ProFeatureManager.ProFeatureResult()
		{
			@Override
			public void result(boolean result)
			{
				// SHOP available shows the add header; otherwise the go-pro header with its button
				// is shown. Exceptions, such as a missing view after a late answer, are swallowed.
				try
				{
					View goProHeader = getView().findViewById(R.id.shoppinglist_go_pro_header);
					View header = getView().findViewById(R.id.shoppinglist_header);
					if (result)
					{
						goProHeader.setVisibility(View.GONE);
						header.setVisibility(View.VISIBLE);
					}
					else
					{
						header.setVisibility(View.GONE);
						goProHeader.setVisibility(View.VISIBLE);
						Button goProButton = getView().findViewById(R.id.shoppinglist_go_pro_button);
						goProButton.setOnClickListener(view -> Server.launchGoProPage(Objects.requireNonNull(getContext())));
					}
				}
				catch (Throwable e)
				{

				}
			}
		});
	}

	/**
	 * Restores the transparent header background and closes both panels.
	 */
	private void hideSuggestions()
	{
		m_headerFrame.setBackgroundResource(android.R.color.transparent);
		m_suggestionFrame.setVisibility(View.GONE);
		m_savedFrame.setVisibility(View.GONE);
	}

	/**
	 * Hides the keyboard from whatever view has focus, clears the field's focus, and moves focus
	 * to the list only when it has items.
	 */
	private void hideKeyboard()
	{
		View v = Objects.requireNonNull(getActivity()).getCurrentFocus();
		if (v != null)
		{
			InputMethodManager imm = (InputMethodManager)(getActivity().getSystemService(Context.INPUT_METHOD_SERVICE));
			if (imm != null)
			{
				imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
		m_editText.clearFocus();
		if (m_groceryList.size() > 0)
		{
			m_listView.requestFocus();
		}
	}

	/**
	 * Moves focus from whatever holds it to the add field and puts the cursor at the end of its
	 * text.
	 */
	private void focusAddItem()
	{
		View v = Objects.requireNonNull(getActivity()).getCurrentFocus();
		if (v != null)
		{
			v.clearFocus();
		}

		// Set focus to the "add item" bar
		if (m_editText.requestFocus())
		{
			m_editText.setCursorVisible(true);
			m_editText.setTextIsSelectable(true);
			m_editText.setSelection(m_editText.getText().length());
		}
	}

	/**
	 * Wires the header buttons once each, then shows the search buttons (favorites, history,
	 * staples) when the field is empty and the edit buttons (cancel, edit, save) when it has text.
	 */
	private void setHeaderButtons()
	{
		if (m_searchButtons == null)
		{
			m_searchButtons = Objects.requireNonNull(getView()).findViewById(R.id.shoppinglist_header_search_buttons);
			ImageButton button = getView().findViewById(R.id.shoppinglist_header_search_favorites);
			button.setOnClickListener(view ->
			{
				m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
				m_savedFrame.setVisibility(View.VISIBLE);
				// Favorites are shown in the saved panel; with none stored, a toast explains and
				// the panel closes again.
				ShoppingListProductAdapter adapter = new ShoppingListProductAdapter(getActivity(), ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getProductFavorites(), true, true, this);
				adapter.setEnabled(false);
				if (adapter.getCount() == 0)
				{
					Toast.makeText(getActivity(), R.string.shoppinglist_header_no_favorites_toast, Toast.LENGTH_LONG).show();
					hideSuggestions();
				}
				else
				{
					m_savedList.setAdapter(adapter);
				}
			});
			button = getView().findViewById(R.id.shoppinglist_header_search_history);
			button.setOnClickListener(view ->
			{
				m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
				m_savedFrame.setVisibility(View.VISIBLE);
				ShoppingListProductAdapter adapter = new ShoppingListProductAdapter(getActivity(), ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getProductHistory(), false, true, this);
				adapter.setEnabled(false);
				if (adapter.getCount() == 0)
				{
					Toast.makeText(getActivity(), R.string.shoppinglist_header_no_history_toast, Toast.LENGTH_LONG).show();
					hideSuggestions();
				}
				else
				{
					m_savedList.setAdapter(adapter);
				}
			});
			button = getView().findViewById(R.id.shoppinglist_header_search_staples);
			button.setOnClickListener(view ->
			{
				m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
				m_savedFrame.setVisibility(View.VISIBLE);
				ShoppingListProductAdapter adapter = new ShoppingListProductAdapter(getActivity(), ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getProductStaples(), true, false, this);
				adapter.setEnabled(false);
				if (adapter.getCount() == 0)
				{
					Toast.makeText(getActivity(), R.string.shoppinglist_header_no_staples_toast, Toast.LENGTH_LONG).show();
					hideSuggestions();
				}
				else
				{
					// Only staples show level gauges; tapping one reaches onGaugeTapped through
					// the adapter's Listener.
					adapter.showGauges(true);
					m_savedList.setAdapter(adapter);
				}
			});
		}
		if (m_editButtons == null)
		{
			m_editButtons = Objects.requireNonNull(getView()).findViewById(R.id.shoppinglist_header_edit_buttons);
			ImageButton button = getView().findViewById(R.id.shoppinglist_header_edit_cancel);
			button.setOnClickListener(view ->
			{
				m_editText.setText("");
				hideKeyboard();
			});
			button = getView().findViewById(R.id.shoppinglist_header_edit_edit);
			button.setOnClickListener(view ->
			{
				// The flag is set before addItem runs, so a direct add or the finished branch of
				// the parse receiver reads it.
				m_editLatest = true;
				addItem(m_editText.getText().toString());
				m_editText.setText("");
				hideKeyboard();
			});
			button = getView().findViewById(R.id.shoppinglist_header_edit_save);
			button.setOnClickListener(view ->
			{
				// Unlike the edit button, save keeps the keyboard up and refocuses the field for
				// the next entry.
				addItem(m_editText.getText().toString());
				m_editText.setText("");
				hideSuggestions();
				// Set focus to the "add item" bar
				focusAddItem();
			});
		}
		if (TextUtils.isEmpty(m_editText.getText()))
		{
			m_searchButtons.setVisibility(View.VISIBLE);
			m_editButtons.setVisibility(View.GONE);
		}
		else
		{
			m_searchButtons.setVisibility(View.GONE);
			m_editButtons.setVisibility(View.VISIBLE);
		}
	}

	private void addItem(String text)
	{
		// A product already picked wins; otherwise the text is looked up as a stored product, and
		// failing that it is parsed.
		if (!addSelectedProduct())
		{
			// Try to match text to a product
			Product product = new Product(text, "");
			Product existingProduct = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getProduct(product);
			// Getting back the very same instance is treated as no stored match, which sends the
			// text to the parser; any other instance is used as the product.
			if (!(product == existingProduct))
			{
				m_selectedProduct = existingProduct;
				addSelectedProduct();
				notifyAddedItem(existingProduct.toString());
			}
			else
			{
				// Free text has no recipe or ingredient ids.
				startParseItem(text, null, null);
			}
		}
	}

	/**
	 * Wraps the selected product in a new list item. If it would group with an existing entry, the
	 * edit dialog opens and reads it through getGroceryListItem; otherwise it is added, the list
	 * regrouped and rebound, and saved in the background. Returns false only when nothing is
	 * selected.
	 */
	private boolean addSelectedProduct()
	{
		if (m_selectedProduct == null)
		{
			return false;
		}
		GroceryItem item = new GroceryItem();
		item.setProduct(m_selectedProduct);
		m_groceryItemEdit = new GroceryListItem();
		m_groceryItemEdit.addItem(item, null);
		m_groceryItemEdit.setListId(m_groceryList.getId());

		boolean result = m_groceryList.willGroup(m_groceryItemEdit);
		if (result)
		{
			FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
			EditGroceryListItemFragment.newInstance(m_groceryItemEdit, m_groceryItemEdit.getListId()).show(fm, "EditGroceryListItemFragment");
		}
		else
		{
			// add returns the item as held by the list; its id is what editGroceryListItem looks
			// up.
			m_groceryItemEdit = m_groceryList.add(m_groceryItemEdit);
			m_groceryList.regroup(getContext());
			m_adapter.setGroceryList(m_groceryList);
			notifyAddedItem(m_selectedProduct.toString());
			m_selectedProduct = null;

			if (m_editLatest)
			{
				editGroceryListItem(m_groceryItemEdit.getId());
				m_editLatest = false;
			}
			m_groceryItemEdit = null;

			// Saving runs on the thread pool after the UI has already shown the new item.
			new AsyncTask<Void, Void, Void>()
			{
				@Override
				protected Void doInBackground(Void... params)
				{
					ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveGroceryList(m_groceryList, true);
					return null;
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
		}
		return true;
	}

	/**
	 * Shows the added product in the field's hint for 5 s and asks the host to reload its lists
	 * after 1 s; errors are swallowed as the feedback is optional.
	 */
	private void notifyAddedItem(String productString)
	{
		try
		{
			m_editText.setHint(String.format(getString(R.string.shoppinglist_header_search_text_hint_added), productString));
			// Handler() binds to the calling thread's looper; the callers shown here run on the
			// main thread.
			Handler handler = new Handler();
			handler.postDelayed(() ->
			{
				try
				{
					m_editText.setHint(getString(R.string.shoppinglist_header_search_text_hint));
				}
				catch (Throwable e)
				{

				}
			}, 5000);

			// Notify the shoppinglists list page so it can be refreshed.
			handler.postDelayed(() ->
			{
				// Reload other Lists Activity so they show updated counts
				if (m_listener != null)
				{
					m_listener.reloadLists();
				}
			}, 1000);
		}
		catch (Throwable e)
		{
			// This is OK -- This is a non-critical error
		}
	}

	public void scrollToTop()
	{
		if (m_listView != null)
		{
			m_listView.smoothScrollToPosition(0);
		}
	}

	@Override
	public void reloadGroceryList()
	{
		m_adapter.reloadGroceryList();
	}

	/**
	 * The adapter opens the item for editing and returns its position, which the list then scrolls
	 * to.
	 */
	private void editGroceryListItem(String id)
	{
		int position = m_adapter.editGroceryListItem(id);
		m_listView.smoothScrollToPosition(position);
	}

	@Override
	public GroceryListItem getGroceryListItem()
	{
		// Read by the edit dialog for the pending new item; null when nothing is pending.
		return m_groceryItemEdit;
	}

	@Override
	public void editItem(GroceryListItem listItem)
	{
		FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
		// Existing items open with a null list id, while new items pass their list id.
		EditGroceryListItemFragment.newInstance(listItem, null).show(fm, "EditGroceryListItemFragment");
	}

	@Override
	public void saveUnparsedItem(GroceryListItem listItem)
	{
		// Reparses the item's text, keeping the recipe and ingredient ids of its first grocery
		// item, then deletes the old entry while the parse runs asynchronously.
		startParseItem(listItem.toString(), listItem.getItems().get(0).getItemRecipeId(), listItem.getItems().get(0).getItemIngredientId());
		ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).deleteGroceryListItem(listItem);
	}

	@Override
	public void moveItem(GroceryListItem listItem)
	{
		// Ask user which list to move the item to
		FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
		MoveGroceryItemDialogFragment.newInstance(listItem.getId()).show(fm, "MoveGroceryItemDialogFragment");
	}

	@Override
	public void deleteGroceryListItem(GroceryListItem listItem)
	{
		// Deletes in the database first, then shows an undo Snackbar that restores the entry,
		// resorts the adapter and tells the host.
		ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).deleteGroceryListItem(listItem);

		if (m_snackbar != null)
		{
			m_snackbar.dismiss();
			m_snackbar = null;
		}
		String deleteMessage = String.format(getString(R.string.shoppinglist_item_delete), listItem.toString());
		m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), deleteMessage, Snackbar.LENGTH_LONG);
		final GroceryListItem listItemUndelete = listItem;
		m_snackbar.setAction(R.string.button_text_undo, view ->
		{
			ChefTapDBAdapter.getInstance(getActivity()).undeleteGroceryListItem(listItemUndelete);
			m_adapter.sortGroceryList();
			// Reload other Lists Activity so it shows updated count
			if (m_listener != null)
			{
				m_listener.reloadLists();
			}
		});
		m_snackbar.setCallback(new Snackbar.Callback()
		{
			@Override
			public void onDismissed(Snackbar snackbar, int event)
			{
				super.onDismissed(snackbar, event);
			}
		});
		m_snackbar.show();
		m_adapter.sortGroceryList();
		// Reload other Lists Activity so it can show updated counts
		if (m_listener != null)
		{
			m_listener.reloadLists();
		}
	}

	@Override
	public void deleteGroceryItem(GroceryItem item)
	{
		// Same pattern as deleteGroceryListItem for a single grocery item, but refreshes with
		// reloadGroceryList instead of sorting.
		ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).deleteGroceryItem(item);

		if (m_snackbar != null)
		{
			m_snackbar.dismiss();
			m_snackbar = null;
		}
		String deleteMessage = String.format(getString(R.string.shoppinglist_item_delete), item.toString());
		m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), deleteMessage, Snackbar.LENGTH_LONG);
		final GroceryItem itemUndelete = item;
		m_snackbar.setAction(R.string.button_text_undo, view ->
		{
			ChefTapDBAdapter.getInstance(getActivity()).undeleteGroceryItem(itemUndelete);
			m_adapter.reloadGroceryList();
			// Reload other Lists Activity so it shows updated count
			if (m_listener != null)
			{
				m_listener.reloadLists();
			}
		});
		m_snackbar.setCallback(new Snackbar.Callback()
		{
			@Override
			public void onDismissed(Snackbar snackbar, int event)
			{
				super.onDismissed(snackbar, event);
			}
		});
		m_snackbar.show();
		m_adapter.reloadGroceryList();
		// Reload other Lists Activity so it shows updated count
		if (m_listener != null)
		{
			m_listener.reloadLists();
		}
	}

	@Override
	public void deleteRecipeIngredients(String listId, String recipeId)
	{
		final ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
		// Loads the named list fresh from the database; the undo lambda acts on this same loaded
		// instance.
		final GroceryList groceryList = dbAdapter.getGroceryList(listId, false);
		groceryList.removeRecipeIngredients(getContext(), recipeId, null);

		if (m_snackbar != null)
		{
			m_snackbar.dismiss();
			m_snackbar = null;
		}
		Recipe recipe = dbAdapter.getRecipeNoItems(recipeId, false);
		String deleteMessage = String.format(getString(R.string.shoppinglist_recipe_delete), recipe.getTitle());
		m_snackbar = Snackbar.make(Objects.requireNonNull(getActivity()).findViewById(android.R.id.content), deleteMessage, Snackbar.LENGTH_LONG);
		m_snackbar.setAction(R.string.button_text_undo, view ->
		{
			groceryList.undoRemoveRecipeIngredients(getContext(), recipeId);
			m_adapter.reloadGroceryList();
			// Reload other Lists Activity so it can show updated counts
			if (m_listener != null)
			{
				m_listener.reloadLists();
			}
		});
		m_snackbar.setCallback(new Snackbar.Callback()
		{
			@Override
			public void onDismissed(Snackbar snackbar, int event)
			{
				super.onDismissed(snackbar, event);
			}
		});
		m_snackbar.show();
		m_adapter.reloadGroceryList();
		// Reload other Lists Activity so it shows updated count
		if (m_listener != null)
		{
			m_listener.reloadLists();
		}
	}

	@Override
	public void setGroceryList(GroceryList list)
	{
		// Replaces only the reference; the adapter is not rebound here.
		m_groceryList = list;
		// Reload other Lists Activity so it shows updated count
		if (m_listener != null)
		{
			m_listener.reloadLists();
		}
	}

	@Override
	public void startDrag(int position)
	{
		// Hides the add bar and sets the flag so scroll events during the drag are ignored.
		m_listView.startDragging(position);
		m_addBar.startAnimation(m_updateShadeAnimationUp);
		m_isDragging = true;
	}

	@Override
	public void endDrag()
	{
		// Acts only when a drag is in progress; the item-moved listener in setupUI also clears the
		// flag, so if it ran first nothing happens here.
		if (m_isDragging)
		{
			m_isDragging = false;
			m_addBar.startAnimation(m_updateShadeAnimation);
			m_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Allows one parse at a time; results arrive later as broadcasts handled by
	 * m_shopProgressReceiver.
	 */
	private void startParseItem(String item, String itemRecipeId, String itemIngredientId)
	{
		if (m_groceryListParser != null)
		{
			return;
		}

		m_shopProgress = new ProgressDialog(getActivity());
		m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		m_shopProgress.setTitle(R.string.saving_grocery_item);
		m_shopProgress.setCancelable(false);
		m_shopProgress.show();

		m_groceryListParser = new GroceryListRecipeParser(getActivity());
		m_groceryListParser.parseIngredient(item, itemRecipeId, itemIngredientId, null);
	}

	/**
	 * Drag manager that hides the add bar and marks dragging as soon as a touch qualifies as a
	 * drag.
	 */
	private class ShoppingListTouchViewDraggableManager
		extends TouchViewDraggableManager
	{
		public ShoppingListTouchViewDraggableManager(int touchViewId)
		{
			super(touchViewId);
		}

		@Override
		public boolean isDraggable(final View v, final int position, final float x, final float y)
		{
			boolean amIDraggable = super.isDraggable(v, position, x, y);

			if (amIDraggable)
			{
				m_addBar.startAnimation(m_updateShadeAnimationUp);
				m_isDragging = amIDraggable;
			}

			return amIDraggable;
		}
	}

	@Override
	public void onGaugeTapped(int gauge, Product product)
	{
		// Remembered so onNewLevel knows which product the dialog's result belongs to.
		m_productLevelEdit = product;
		FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
		FuelGaugeDialogFragment.newInstance(String.format(getString(R.string.set_staple_level_dialog_title), product.toString().trim()), product.getLevel()).show(fm, "FuelGaugeDialogFragment");
	}

	@Override
	public void onNewLevel(float level)
	{
		// Saves the new level and redraws the staples rows; ignored when no gauge was tapped.
		if (m_productLevelEdit != null)
		{
			m_productLevelEdit.setLevel(level);
			ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).saveProduct(m_productLevelEdit, null, true);
			m_adapter.notifyDataSetChanged();
		}
	}
}
