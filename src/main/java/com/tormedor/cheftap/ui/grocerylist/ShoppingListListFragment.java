package com.tormedor.cheftap.ui.grocerylist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.google.android.material.snackbar.Snackbar;
import com.tormedor.cheftap.adapters.GroceryListCollectionAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.utils.GraphicsUtils;

import java.util.Objects;

/** A list fragment representing a list of ShoppingLists. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link ShoppingListDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ShoppingListListFragment extends ListFragment {

	/** The list detail view for a given shopping list */
	public static final int LIST_DETAIL = 1;

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position. Only used on tablets.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/** The optional 'undo' for a removed (aka 'deleted') list */
	public static GroceryList m_sDeletedList;

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position. Only used on tablets.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	// Grocery list collection adapter used to populate the list view.
	private GroceryListCollectionAdapter m_adapter;

	/** Holds the current temporary informative message */
	private Snackbar m_snackbar = null;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item is selected.
		 */
		void onItemSelected(String id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	@SuppressWarnings("WeakerAccess")
	private static final Callbacks sDummyCallbacks = s -> {
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ShoppingListListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This adapter is replaced by reloadLists on every resume.
		m_adapter = new GroceryListCollectionAdapter(
				GroceryListCollection.getInstance(getActivity()));
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		getListView().setDivider(null);
		getListView().setDividerHeight(0);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		}

			// Margin at top of list
			View headerView = new View(getContext());
			// The header takes list position 0, so adapter positions are one lower than list
			// positions; onListItemClick compensates.
			headerView.setMinimumHeight(GraphicsUtils.dp2pixels(Objects.requireNonNull(getContext()), 16));
			getListView().addHeaderView(headerView);

			// Margin at bottom so the last items can be scrolled fully into view
			View footerView = new View(getContext());
			// 80 dp of empty space so the last rows can scroll clear of the bottom edge.
			footerView.setMinimumHeight(GraphicsUtils.dp2pixels(getContext(), 80));
			getListView().addFooterView(footerView);

		setListAdapter(m_adapter);
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);

		// Activities containing this fragment must implement its callbacks.
		if (!(context instanceof Callbacks)) {
			// A host lacking Callbacks fails here at attach time rather than at the first click.
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) context;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (m_snackbar != null) {
			m_snackbar.dismiss();
			m_snackbar = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rebuilds the adapter on every resume so changes made elsewhere, such as in the detail
		// activity, appear.
		reloadLists();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	/**
	 * Opened the shopping list detail activity and completed. If most cases, no
	 * action required. In the case of the list being deleted, see if user desired
	 * an undelete.
	 * @param requestCode Identify who opened up the detail activity: should be {@link #LIST_DETAIL}
	 * @param resultCode Result from the detail activity that indicates the list if it was deleted
	 * @param data Holds the list id
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The detail activity reported a deleted list
		if (resultCode == LIST_DETAIL && data != null) {
			// The detail activity reports a deletion through its result code, which equals
			// LIST_DETAIL. The request code is not checked.
			String affectedList = data.getStringExtra("shoppinglist_detail_activity_list_id");
			onListDeleted(affectedList);
		}
	}

	/**
	 * Only called right after a list was deleted. Offer the user a temporary undo
	 * option.
	 *
	 * @param id ID of the list that was deleted
	 */
	public void onListDeleted(String id) {
		// A null id is ignored. The deleted list can still be read from the database, so its name
		// goes into the message. Undo restores it by reversing the clear, removing its deleted
		// date and saving it.
		if (id != null) {
			GroceryList groceryList = ChefTapDBAdapter.getInstance (
					Objects.requireNonNull(getContext())).getGroceryList(id, false);

			// if one exists... dismiss it and then prepare for another
			if (m_snackbar != null) {
				m_snackbar.dismiss();
				m_snackbar = null;
			}

			String msg = String.format(getString(
					R.string.shoppinglist_delete), groceryList.getName());

			m_snackbar = Snackbar.make(Objects.requireNonNull(getActivity()).
							findViewById(android.R.id.content),
					msg, Snackbar.LENGTH_LONG);

			m_snackbar.setAction(R.string.button_text_undo,
					view -> {
						// undo the deletion (date clear and clear save)
						ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(getContext());
						GroceryList undoneList = adapter.getGroceryList(id, false);

						undoneList.undoClear(getContext());
						undoneList.setDateDeleted(null);
						adapter.saveGroceryList(undoneList, true);

						setListAdapter(m_adapter = new GroceryListCollectionAdapter(
								GroceryListCollection.reloadInstance(getActivity())));
					});

			m_snackbar.show();
			// The adapter is rebuilt from a reloaded collection so the view reflects the deletion.
			// Undo rebuilds it again.
			setListAdapter(m_adapter = new GroceryListCollectionAdapter(
					GroceryListCollection.reloadInstance(getActivity())));
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		// Example: with 5 adapter rows, clicked list rows 1 and 2 become positions 0 and 1, which
		// are real lists. Rows 3 to 5 become positions 2 to 4, which map below to 0 to 2 for
		// History, Favorites and Staples. The footer gives 3, which matches no case and is
		// ignored.
		position--; // 'fake' header view makes index of 0 be subsequent rows

		// The last three rows are the special lists
		if (position < m_adapter.getCount() - 3) {
			// Notify the active callbacks interface (the activity, if the
			// fragment is attached to one) that an item has been selected.
			GroceryList groceryList = (GroceryList) m_adapter.getItem(position);
			if (groceryList != null) {
				mCallbacks.onItemSelected(groceryList.getId());
			}
		} else {
			// go to where?
			position = position - m_adapter.getCount() + 3;
			switch (position) {
				case 0:	// History
					mCallbacks.onItemSelected("***HISTORY***ID***");
					break;

				case 1: // Favorites
					mCallbacks.onItemSelected("***FAVORITES***ID***");
					break;

				case 2: // Staples
					mCallbacks.onItemSelected("***STAPLES***ID***");
					break;
			}
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will
		// automatically give items the 'activated' state when
		// touched.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
				: ListView.CHOICE_MODE_NONE);
	}

	private void setActivatedPosition(int position) {
		// INVALID_POSITION unchecks the previously activated row instead of checking a new one.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	/**
	 * Useful if you just need a refresh from the list fragment.
	 */
	public void reloadLists() {
		setListAdapter(m_adapter = new GroceryListCollectionAdapter(
				GroceryListCollection.reloadInstance(getActivity())));
	}

	/**
	 * Called after the fragment has a list on display to select any selection
	 * for single-pane/two-pane mode.
	 * 
	 * @param id ID of the list to show as selected
	 * @return the position of the list that was selected. If none selected, will be -1
	 */
	public int selectGroceryList(String id) {
		// Returns -1 before the adapter exists. The returned index is the adapter's answer for the
		// id, and only a non-negative index moves the selection.
		if (m_adapter == null) {
			return -1;
		}
		int ndx = m_adapter.getGroceryListPosition(id);
		if (ndx > -1) {
			setSelection(ndx + getListView().getHeaderViewsCount());
		}
		return ndx;
	}
}
