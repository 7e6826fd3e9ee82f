/*
 * Lets the user pick another grocery list to move one item into. onCreate reads the item id from
 * the arguments set by newInstance. onViewCreated loads that item and its source list from the
 * database and fills a ListView with every other list, with row 0 reserved for adding a new shop.
 * A choice, either a listed list or a name typed into the add-shop prompt, is passed to the
 * attached context through OnFragmentInteractionListener.onBeforeGroceryItemMoved. The fragment
 * does not move anything itself, and onAttach requires the context to implement that interface.
 */
package com.tormedor.cheftap.ui.grocerylist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.tormedor.cheftap.adapters.GroceryListAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.ui.dialogs.CustomDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;

/** A simple {@link Fragment} subclass.
 * Use the {@link MoveGroceryItemDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
@SuppressWarnings("WeakerAccess")
public class MoveGroceryItemDialogFragment extends CustomDialogFragment {
    /**
     * Bundle key written by newInstance and read in onCreate; arguments survive fragment
     * recreation, so the id does too.
     */
    private static final String ARG_LIST_ITEM_ID = "list_item_id";

    /**
     * Set only from the arguments; onViewCreated needs it to load the item, so building the
     * fragment without newInstance leaves nothing to load.
     */
    private String m_itemId;
    /**
     * Source list; loadLists leaves it out of the choices and it is passed as fromList to the
     * listener.
     */
    private GroceryList m_fromList;
    private GroceryListItem m_groceryListItem;
    /**
     * Built by loadLists; the click handler reads entry position-1 from it because row 0 starts
     * adding a new shop.
     */
    private GroceryListAdapter m_adapter;

    /**
     * Set in onAttach and cleared in onDetach, so callbacks arriving after detach see null.
     */
    private OnFragmentInteractionListener m_listener;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param listItemId The ID of the {@link GroceryListItem} being moved.
     * @return A new instance of fragment MoveGroceryItemDialogFragment.
     */
    public static MoveGroceryItemDialogFragment newInstance(String listItemId) {
        MoveGroceryItemDialogFragment fragment = new MoveGroceryItemDialogFragment();
        Bundle args = new Bundle();
        // Example: newInstance("42") stores "42" under ARG_LIST_ITEM_ID, and onCreate later copies
        // it into m_itemId.
        args.putString(ARG_LIST_ITEM_ID, listItemId);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            m_itemId = getArguments().getString(ARG_LIST_ITEM_ID);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_move_grocery_item_dialog,
                container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getDialog().setTitle(R.string.shoppinglist_item_move_title);

        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(getActivity());
        // The item is fetched first because the source list id comes from it.
        m_groceryListItem = dbAdapter.getGroceryListItem(m_itemId, false);
        String listId = m_groceryListItem.getListId();
        m_fromList = dbAdapter.getGroceryList(listId, false);

        TextView txtHeaderView = (TextView) getView().findViewById(R.id.shoppinglist_item_move_header);
        // The header string is formatted with the item's text first and the source list's name
        // second.
        txtHeaderView.setText(String.format(getString(R.string.shoppinglist_item_move_header), m_groceryListItem.toString(), m_fromList.getName()));

        // Must run after m_fromList is set, since loadLists compares against its id.
        loadLists();
        ((ListView) getView().findViewById(R.id.shoppinglist_item_move_list)).setOnItemClickListener((adapterView, view1, position, id) -> {
            // Position 3, for example, maps to adapter entry 2.
            if (position == 0)
                addNewShop();
            else {
                GroceryList toList = (GroceryList)m_adapter.getItem(position-1);
                // Without a listener the dialog stays open and the click does nothing.
                if (m_listener != null) {
                    m_listener.onBeforeGroceryItemMoved(m_groceryListItem, m_fromList, toList);
                    dismiss();
                }
            }
        });
        // With fewer than two lists, a prompt offering to add a new shop is
        // prepared and shown here
        if (GroceryListCollection.getInstance(getActivity()).size() < 2) {
            // Choosing No leaves this dialog open with no targets; Yes goes straight to the name
            // prompt.
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.shoppinglist_item_move_error_title);
            dialog.setMessage(R.string.shoppinglist_item_move_error_body);
            dialog.setNegativeButton(R.string.button_text_no_thanks, null);
            dialog.setPositiveButton(R.string.button_text_yes, (d,w) -> addNewShop());
            dialog.show();
        }

    }


    private void loadLists() {
        GroceryListCollection list = GroceryListCollection.getInstance(getActivity());
        ArrayList<GroceryList> output = new ArrayList<>();
        Iterator<GroceryList> map =list.getLists().iterator();
        while (map.hasNext()) {
            GroceryList l = map.next();
            // Lists are filtered by id, so a different list that shares the source's name is still
            // offered.
            if (!l.getId().equals(m_fromList.getId())) {
                output.add(l);
            }
        }
        ((ListView) getView().findViewById(R.id.shoppinglist_item_move_list)).setAdapter(m_adapter = new GroceryListAdapter(output));
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the interface fails here at attach time rather than
            // later on the first choice.
            m_listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ShoppingListProductsListener");
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        m_listener = null;
    }


    // create the add new shop AlertDialog
    private void addNewShop() {
        // First, have the user verify list creation before doing any actual work
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setTitle(R.string.add_new_store);
        View view = View.inflate(getActivity(), R.layout.single_edit_box, null);
        final EditText editText = (EditText) view.findViewById(R.id.edit_box);
        dialog.setView(view);
        // set up buttons
        dialog.setPositiveButton(R.string.button_text_ok, (d, w) -> {
            // Trimming makes input of only spaces count as empty.
            String listName = editText.getText().toString().trim();
            if(listName.length() == 0){
                Toast.makeText(getActivity(), R.string.add_new_shop_error_toast, Toast.LENGTH_LONG).show();
                // The prompt closes when a button is pressed, so an empty name reopens a fresh
                // prompt after the toast.
                addNewShop();
            }
            else {
                GroceryListCollection map = GroceryListCollection.getInstance(getActivity());
                ArrayList<GroceryList> groceryLists = map.getLists();
                for (int i = 0; i < groceryLists.size(); i++) {
                    // The match ignores case, so typing "market" reuses a list named "Market"
                    // instead of creating a second one.
                    if (groceryLists.get(i).getName().toLowerCase().equals(listName.toLowerCase())) {
                        GroceryList toList = groceryLists.get(i);
                        if (m_listener != null) {
                            m_listener.onBeforeGroceryItemMoved(m_groceryListItem, m_fromList, toList);
                            dismiss();
                        }
                        // The name prompt closes even when no listener is attached.
                        d.dismiss();
                        return;
                    }
                }
                // If we made it here, the list was not found
                GroceryList toList = new GroceryList(listName);
                // The new list is saved before it is handed to the listener, so the target exists
                // in the database when the move is committed.
                ChefTapDBAdapter.getInstance(getActivity()).saveGroceryList(toList, true);
                m_listener.onBeforeGroceryItemMoved(m_groceryListItem, m_fromList, toList);
                dismiss();
                d.dismiss();
            }
        });

        dialog.setNegativeButton(R.string.button_text_cancel, (d,w) -> {
            // Only close this dialog if it's the only list we have
            if (GroceryListCollection.getInstance(getActivity()).size() < 2) {
                this.dismiss();
            }
            d.dismiss();
        });

        AlertDialog alert = dialog.create();
        alert.show();
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called once the user has chosen a target. ShoppingListDetailActivity answers by holding
         * the move as pending behind an undo snackbar and saving both lists when that snackbar is
         * dismissed.
         */
        void onBeforeGroceryItemMoved(GroceryListItem groceryListItem,
                                      GroceryList fromList,
                                      GroceryList toList);
    }

}
