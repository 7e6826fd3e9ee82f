/*
 * Lets the user move one grocery list item to a different list, or to a new list typed in on the
 * spot, and reports the choice to the host activity rather than moving the item itself. The item
 * id arrives through the arguments bundle built by newInstance and read in onCreate. onViewCreated
 * then loads the item and its current list from the database, fills the list view with every other
 * list in the collection, and wires the click handling. Picking a row or confirming a name in the
 * add-shop dialog calls onBeforeGroceryItemMoved on the attached activity and then dismisses this
 * fragment. When the collection has fewer than two lists, a prompt offers to go straight to the
 * add-shop dialog.
 */
package com.tormedor.cheftap.holo.dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormedor.cheftap.adapters.GroceryListAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.GroceryListItem;

import java.util.ArrayList;

/**
 * Shows the GroceryLists in the current collection in a list.
 * <p/>
 * Activities that use this must implement the OnFragmentInteractionListener
 * interface to handle interaction events.
 */
public class MoveGroceryItemDialogFragment extends ThemedDialogFragment {
    /**
     * Key under which newInstance stores the item id and onCreate reads it back.
     */
    private static final String ARG_LIST_ITEM_ID = "list_item_id";   // Param arguments.
    /**
     * Set in onAttach and cleared in onDetach; the row click and the name-match path check it for
     * null before calling it.
     */
    private OnFragmentInteractionListener m_listener;               // Activities using this must provide this
    /**
     * Holds only the destination candidates, which are the lists other than m_fromList; it is
     * rebuilt in loadLists.
     */
    private GroceryListAdapter m_adapter;  // The underlying data for the list view
    private GroceryListItem m_groceryListItem;
    private String m_itemId;

    /**
     * The list the item currently belongs to, looked up from the item's list id; it is passed as
     * the from argument of each move callback and filtered out of the destinations.
     */
    private GroceryList m_fromList;

    /**
     * Returns a new instance of this fragment using the provided parameters.
     *
     * @param groceryListItemId GroceryList item id.
     * @return A new instance of this fragment.
     */
    public static MoveGroceryItemDialogFragment newInstance(String groceryListItemId) {
        // The id goes into the arguments bundle so it is still there when the framework recreates
        // the fragment through the empty constructor.
        MoveGroceryItemDialogFragment fragment = new MoveGroceryItemDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LIST_ITEM_ID, groceryListItemId);
        fragment.setArguments(args);
        return fragment;
    }

    public MoveGroceryItemDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // When no arguments were set, m_itemId stays null.
            m_itemId = getArguments().getString(ARG_LIST_ITEM_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_move_grocery_item_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setTitle(R.string.shoppinglist_item_move_title);

        // The item must be loaded before its list, because the list lookup uses the item's list
        // id.
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
        m_groceryListItem = db.getGroceryListItem(m_itemId, false);
        m_fromList = db.getGroceryList(m_groceryListItem.getListId(), false);

        TextView textView = (TextView) getView().findViewById(R.id.shoppinglist_item_move_header);
        // The header format string takes two values in this order: the item's text, then the
        // source list's name.
        String text = String.format(getString(R.string.shoppinglist_item_move_header),
                m_groceryListItem.toString(), m_fromList.getName());
        textView.setText(text);

        // loadLists filters on m_fromList, so it has to run after the lookups above.
        loadLists();
        ListView listView = (ListView) getView().findViewById(R.id.shoppinglist_item_move_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 starts the add-new-shop flow; every other position is shifted down by
                // one before indexing the adapter, so position 3 reads adapter item 2.
                if (position == 0) {
                    addNewShop();
                } else {
                    GroceryList groceryList = (GroceryList) m_adapter.getItem(position - 1);
                    // With no listener attached, the click does nothing and the dialog stays open.
                    if (m_listener != null) {
                        m_listener.onBeforeGroceryItemMoved(m_groceryListItem, m_fromList, groceryList);
                        MoveGroceryItemDialogFragment.this.dismiss();
                    }
                }
            }
        });

        GroceryListCollection groceryListCollection = GroceryListCollection.getInstance(getActivity());

        // Warn the user if there are fewer than two shops to move between
        if (groceryListCollection.size() < 2){
            // With zero or one list there is nowhere else to move the item, so Yes opens the same
            // add-shop dialog as position 0, while No leaves this fragment showing.
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.shoppinglist_item_move_error_title);
            builder.setMessage(R.string.shoppinglist_item_move_error_body);
            builder.setNegativeButton(R.string.button_text_no_thanks, null);
            builder.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    addNewShop();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Builds the destination choices by comparing ids against the source list; with a single list
     * in the collection, the adapter ends up empty.
     */
    private void loadLists() {
        GroceryListCollection groceryListCollection = GroceryListCollection.getInstance(getActivity());
        ArrayList<GroceryList> toLists = new ArrayList<GroceryList>();
        for (GroceryList groceryList : groceryListCollection.getLists()){
            if (!groceryList.getId().equals(m_fromList.getId())){
                toLists.add(groceryList);
            }
        }
        ListView listView = (ListView) getView().findViewById(R.id.shoppinglist_item_move_list);
        m_adapter = new GroceryListAdapter(toLists);
        listView.setAdapter(m_adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails at attach time, and the rethrown exception names the activity that
            // lacks the interface.
            m_listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference makes the null checks in the click handlers skip the callback
        // once the activity is gone.
        m_listener = null;
    }

    /**
     * Opens a separate alert with one text box. The matched or newly created list becomes the move
     * target, and both the alert and this fragment are dismissed.
     */
    private void addNewShop() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_new_store);
        // listener for ok and cancel

        View dialogView = View.inflate(getActivity(), R.layout.single_edit_box, null);
        final EditText editAddShop = (EditText) dialogView.findViewById(R.id.edit_box);
        builder.setView(dialogView);

        builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Surrounding spaces are trimmed, so input made only of spaces counts as empty.
                String sTemp = editAddShop.getText().toString().trim();
                if (0 != sTemp.length()) {
                    GroceryListCollection groceryListCollection = GroceryListCollection.getInstance(getActivity());
                    ArrayList<GroceryList> lists = groceryListCollection.getLists();
                    // Names are compared in lower case against every list in the collection,
                    // including the source, so typing "milk" when "Milk" exists reuses that list
                    // instead of saving another.
                    for (int i = 0; i < lists.size(); i++) {
                        if (lists.get(i).getName().toLowerCase().equals(sTemp.toLowerCase())) {
                            // Found a match, just move the item here
                            GroceryList groceryList = lists.get(i);
                            if (m_listener != null) {
                                m_listener.onBeforeGroceryItemMoved(m_groceryListItem, m_fromList, groceryList);
                                MoveGroceryItemDialogFragment.this.dismiss();
                            }
                            dialog.dismiss();
                            return;
                        }
                    }
                    // A new list is created and saved only when no existing name matched, and it
                    // is then handed to the listener as the destination.
                    GroceryList newShop = new GroceryList(sTemp);
                    ChefTapDBAdapter.getInstance(getActivity()).saveGroceryList(newShop, true);

                    m_listener.onBeforeGroceryItemMoved(m_groceryListItem, m_fromList, newShop);
                    MoveGroceryItemDialogFragment.this.dismiss();
                    dialog.dismiss();
                } else {

                    // Empty input shows a toast and calls addNewShop again, which opens a fresh
                    // alert, so the user stays in this loop until a name is entered or Cancel is
                    // pressed.
                    Toast.makeText(getActivity(), R.string.add_new_shop_error_toast, Toast.LENGTH_LONG).show();

                    // if empty, call this method to bring up the add new shop dialog again
                    addNewShop();
                }
            }
        });

        builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // If there are fewer than 2 grocery lists, the user can't do this.
                // So if they hit cancel, the dialog should go away.
                GroceryListCollection groceryListCollection = GroceryListCollection.getInstance(getActivity());
                // With fewer than two lists this fragment has nothing to offer, so it closes too;
                // otherwise only the alert closes and the destination list is shown again.
                if (groceryListCollection.size() < 2)
                    MoveGroceryItemDialogFragment.this.dismiss();
                dialog.dismiss();
            }
        });

        AlertDialog go = builder.create();
        go.show();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the item, its current list and the chosen destination; this fragment dismisses
         * itself right after the call, so the activity does the actual move.
         */
        public void onBeforeGroceryItemMoved(GroceryListItem groceryListItem, GroceryList from, GroceryList to);
    }

}
