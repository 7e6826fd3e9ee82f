package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.tormedor.cheftap.adapters.GroceryListCollectionAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.utils.GraphicsUtils;

/**
 * A list fragment representing a list of GroceryLists. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link ShoppingListDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ShoppingListListFragment extends ListFragment {

	/**
	 * Used as a result code, not a request code: the detail activity returns it when it has
	 * deleted a list, with the list id in the "shoppinglist_detail_activity_list_id" extra.
	 */
	public static final int LIST_DETAIL = 1;

	public static GroceryList m_sDeletedList = null;
	
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	private GroceryListCollectionAdapter m_adapter;
	
	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		void onItemSelected(String id);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id) {
		}
	};

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	
	/**
	 * This block builds the contents of the list
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// we have to make the list here so we get a handle to the 
		// instance of GroceryLists
		m_adapter = new GroceryListCollectionAdapter(GroceryListCollection.getInstance(getActivity()));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// get rid of that ugly grayish line
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		
		// Restore the previously serialized activated item position.
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION))
			setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));

		// include a margin at the top of the list so that the first item doesn't
		// collide with the navigation bar
		View topMargin = new View(getContext());
		// This header takes adapter position 0 in the ListView, so every row position is one
		// higher than its adapter index; onListItemClick subtracts it again.
		topMargin.setMinimumHeight(GraphicsUtils.dp2pixels(getContext(), 16F));
		getListView().addHeaderView(topMargin);

		// include a margin at the bottom of the list so that the bottom item doesn't
		// get blocked by the FAB
		View bottomMargin = new View(getContext());
		bottomMargin.setMinimumHeight(GraphicsUtils.dp2pixels(getContext(), 80F));
		getListView().addFooterView(bottomMargin);

		// Older ListView versions accept header and footer views only before an adapter is set, so
		// keep this call after addHeaderView and addFooterView.
		setListAdapter(m_adapter);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// A pending undo offer is dropped when the fragment pauses, so the deletion then stands.
		if (m_snackbar != null) {
			m_snackbar.dismiss();
			m_snackbar = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// if we deleted a grocery list from the detail activity then show an undo option here
		if (resultCode == LIST_DETAIL && data != null) {
			String listId = data.getStringExtra("shoppinglist_detail_activity_list_id");
			onListDeleted(listId);
		}
	}

	private Snackbar	m_snackbar = null;

	/**
	 * The deleted list must still be returned by getGroceryList, because its name goes into the
	 * undo message.
	 */
	public void onListDeleted(final String listId) {
		if (listId != null) {
			// look up the deleted list so its name can be shown in the undo message
			GroceryList deleteMe = ChefTapDBAdapter.getInstance(getContext()).getGroceryList(listId, false);
			
			// Only one undo offer is shown at a time; the undo for any earlier deletion is no
			// longer available.
			if (m_snackbar != null) {
				m_snackbar.dismiss();
				m_snackbar = null;
			}
			
			String message = String.format(getString(R.string.shoppinglist_delete), deleteMe.getName());
			m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
			m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Undo reads the list again, restores its cleared contents, clears the deleted
					// date and saves it, then reloads the collection so the list reappears.
					ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(getContext());
					GroceryList restoreMe = adapter.getGroceryList(listId, false);
					restoreMe.undoClear(getContext());
					restoreMe.setDateDeleted(null);
					adapter.saveGroceryList(restoreMe, true);
					
					// regenerate the ListFragment
					m_adapter = new GroceryListCollectionAdapter(GroceryListCollection.relaodInstance(getActivity()));
					setListAdapter(m_adapter);
				}
			});
			m_snackbar.show();
			
			// regenerate the ListFragment
			m_adapter = new GroceryListCollectionAdapter(GroceryListCollection.relaodInstance(getActivity()));
			setListAdapter(m_adapter);
		}
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		
		// because we are including a margin at the top of the list we have to offset the position when we retrieve the list item 
		position--;
		
		// The adapter's last three entries are History, Favorites and Staples, not grocery lists.
		// With a count of 8, indices 0 to 4 are lists and 5, 6 and 7 are those entries. The footer
		// row ends up with case value 3 and is ignored.
		if (position < m_adapter.getCount() - 3) {
			GroceryList selected = (GroceryList)m_adapter.getItem(position);
			if (selected != null)
				mCallbacks.onItemSelected(selected.getId());
		} else {
			switch (position - (m_adapter.getCount() - 3)) {
				case 0: mCallbacks.onItemSelected("***HISTORY***ID***"); break;
				case 1: mCallbacks.onItemSelected("***FAVORITES***ID***"); break;
				case 2: mCallbacks.onItemSelected("***STAPLES***ID***"); break;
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
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	private void setActivatedPosition(int position) {
		// An invalid position clears the check on the previously activated row instead of checking
		// a new one.
		if (position == ListView.INVALID_POSITION)
			getListView().setItemChecked(mActivatedPosition, false);
		else
			getListView().setItemChecked(position, true);

		mActivatedPosition = position;
	}

	public void reloadLists() {
		// we have to make the list here so we get a handle to the 
		// instance of GroceryLists
		m_adapter = new GroceryListCollectionAdapter(GroceryListCollection.getInstance(getActivity()));
		setListAdapter(m_adapter);
	}

	/**
	 * Returns -1 when there is no adapter yet or the id is not found. Otherwise it scrolls to the
	 * position and returns it.
	 */
	public int selectGroceryList(String listId) {
		int position = -1;
		if (m_adapter == null) {
			position = -1; 
		} else {
			position = m_adapter.getGroceryListPosition(listId);
			if (position > -1) {
				setSelection(position + 1);
			}
		}
		return position;
	}
}
