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
import android.widget.Toast;

import com.tormedor.cheftap.adapters.GroceryListAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AddProductToListDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class AddProductToListDialogFragment extends ThemedDialogFragment {
    // The fragment initialization parameters
    private static final String ARG_LIST_PRODUCT_NAME = "list_product_name";

    private String m_productName;

    private OnFragmentInteractionListener m_listener;
    private GroceryListAdapter m_adapter;

    public AddProductToListDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param productName Name of product being added
     * @return A new instance of fragment AddProductToListDialogFragment.
     */
    public static AddProductToListDialogFragment newInstance(String productName) {
        AddProductToListDialogFragment fragment = new AddProductToListDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LIST_PRODUCT_NAME, productName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            m_productName = getArguments().getString(ARG_LIST_PRODUCT_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_add_product_to_list_dialog, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        String partialTitle = getString(R.string.shoppinglist_product_add_header);
        String title = String.format(partialTitle, m_productName);
        getDialog().setTitle(title);

        ChefTapDBAdapter.getInstance(getActivity());
        loadLists();
        ListView listView = (ListView)getView().findViewById(R.id.shoppinglist_product_add_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // First row adds a new shop, so prompt user to create a name for it
                    addNewShop();
                } else {
                    // Add to existing shop, adapter is one item off
                    GroceryList groceryList = (GroceryList)m_adapter.getItem(position - 1);
                    if (m_listener != null) {
                        m_listener.onBeforeProductAdded(groceryList);
                        dismiss();
                    }
                }
            }
        });
    }

    private void loadLists() {
        GroceryListCollection groceryListCollection = GroceryListCollection.getInstance(getActivity());
        ArrayList<GroceryList> toLists = new ArrayList<>();
        for (GroceryList groceryList : groceryListCollection.getLists()) {
            toLists.add(groceryList);
        }
        // Set up list adapter
        ListView listView = (ListView)getView().findViewById(R.id.shoppinglist_product_add_list);
        m_adapter = new GroceryListAdapter(toLists);
        listView.setAdapter(m_adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            m_listener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_listener = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (m_listener != null)
            m_listener.onAddProductDialogCancelled();
    }

    private void addNewShop() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.add_new_store);

        final View dialogView = View.inflate(getActivity(), R.layout.single_edit_box, null);
        final EditText editAddShop = (EditText)dialogView.findViewById(R.id.edit_box);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.button_text_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String shopName = editAddShop.getText().toString().trim();

                        if (shopName.length() == 0) {
                            // Show toast
                            Toast.makeText(getActivity(),
                                    R.string.add_new_shop_error_toast,
                                    Toast.LENGTH_LONG).show();
                            // Reopen the prompt so the user can enter a name or cancel
                            addNewShop();
                        } else {
                            // If a shop with the same name (ignoring case) exists, use that
                            GroceryListCollection groceryListCollection = GroceryListCollection
                                    .getInstance(getActivity());
                            ArrayList<GroceryList> lists = groceryListCollection.getLists();
                            for (int i = 0; i < lists.size(); i++) {
                                if (lists.get(i).getName().toLowerCase().equals(shopName.toLowerCase())) {
                                    GroceryList groceryList = lists.get(i);
                                    if (m_listener != null)
                                        m_listener.onBeforeProductAdded(groceryList);
                                    dismiss(); // Close the dialog
                                    dialog.dismiss();
                                    return;
                                }
                            }

                            GroceryList newShop = new GroceryList(shopName);
                            ChefTapDBAdapter.getInstance(getActivity()).saveGroceryList(newShop, true);

                            m_listener.onBeforeProductAdded(newShop);
                            dismiss(); // Close the dialog
                            dialog.dismiss();
                        }
                    }
                });
        builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Close this dialog as well unless there are at least two lists
                GroceryListCollection groceryListCollection = GroceryListCollection
                        .getInstance(getActivity());
                if (groceryListCollection.size() < 2) {
                    dismiss();
                }
                dialog.dismiss();
            }
        });
        AlertDialog shopAlert = builder.create();
        shopAlert.show();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onBeforeProductAdded(GroceryList groceryList);
        void onAddProductDialogCancelled();
    }

}
