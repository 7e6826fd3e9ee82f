/*
 * Lets the user pick which grocery list a product goes to, or create a new one, from a list whose
 * first row is the add-a-store action. The chosen or created list is reported through
 * onBeforeProductAdded, after which the dialog closes; a cancel is reported through
 * onAddProductDialogCancelled. The listener comes from setListener if it was called before
 * attaching, otherwise from the host activity.
 */
package com.tormedor.cheftap.ui.grocerylist;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tormedor.cheftap.adapters.GroceryListAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;

import java.util.ArrayList;
import java.util.Objects;

public class AddProductToListDialogFragment extends DialogFragment {

    /**
     * onBeforeProductAdded receives the chosen or newly created list; onAddProductDialogCancelled
     * runs when the dialog is cancelled, such as by the back button.
     */
    public interface AddProductToListDialogFragmentListener {
        void onBeforeProductAdded(GroceryList groceryList);
        void onAddProductDialogCancelled();
    }

    private static final String ARG_LIST_PRODUCT_NAME = "list_product_name";

    /**
     * Used only in the dialog title.
     */
    private String m_productName;
    private GroceryListAdapter m_adapter;
    private AddProductToListDialogFragmentListener m_listener;

    public AddProductToListDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @return A new instance of fragment AddProductToListDialogFragment.
     */
    public static AddProductToListDialogFragment newInstance(String param1) {
        AddProductToListDialogFragment fragment = new AddProductToListDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LIST_PRODUCT_NAME, param1);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called before attaching, this listener takes precedence over the host activity.
     */
    public void setListener( AddProductToListDialogFragmentListener listener )
    {
        m_listener = listener;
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
        return inflater.inflate(R.layout.fragment_add_product_to_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the title of the dialog
        String dialogTitle = String.format( getString( R.string.shoppinglist_product_add_header ), m_productName );
        getDialog().setTitle( dialogTitle );

        // Get the Adapter ready.
        ChefTapDBAdapter.getInstance( Objects.requireNonNull(getActivity()));

        // Load the grocery lists we have.
        loadLists();

        ListView listView = Objects.requireNonNull(getView()).findViewById(R.id.shoppinglist_product_add_list);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // The first row is always "Add New Store"
            if( position == 0 )
            {
                addNewShop();
            }
            else
            {
                // Adapter items are offset by one from list positions, so position 1 gives the
                // first list. Without a listener the dialog stays open.
                GroceryList groceryList = (GroceryList) m_adapter.getItem(position - 1);
                if( m_listener != null )
                {
                    m_listener.onBeforeProductAdded(groceryList);
                    dismiss();
                }
            }
        });
    }

    private void loadLists() {
        GroceryListCollection collection = GroceryListCollection.getInstance(getActivity());
        // Copies the collection's lists so the adapter holds its own list object.
        ArrayList<GroceryList> groceryListArrayList = new ArrayList<>( collection.getLists() );
        ListView listView = Objects.requireNonNull(getView()).findViewById(R.id.shoppinglist_product_add_list);

        m_adapter = new GroceryListAdapter( groceryListArrayList );
        listView.setAdapter( m_adapter );
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The context is cast only when no listener was set; after onDetach clears it, a later
            // attach falls back to the host activity.
            if( m_listener == null ) {
                m_listener = (AddProductToListDialogFragmentListener) context;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement AddProductToListDialogFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        m_listener = null;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        if( m_listener != null )
            m_listener.onAddProductDialogCancelled();
    }

    private void addNewShop()
    {
        // Adding a new store.
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(R.string.add_new_store);

        View form = View.inflate(getActivity(), R.layout.single_edit_box, null);
        final EditText editText = form.findViewById(R.id.edit_box);

        builder.setView(form);

        builder.setPositiveButton( R.string.button_text_ok, (dialog, whichButton) -> {
            String groceryListName = editText.getText().toString().trim();
            // A blank or whitespace-only name shows a toast and opens a fresh prompt, since this
            // one closes when OK is pressed.
            if( groceryListName.length() == 0 ) {
                Toast.makeText( getActivity(), R.string.add_new_shop_error_toast, Toast.LENGTH_LONG).show();
                addNewShop();
            }
            else {
                ArrayList<GroceryList> lists = GroceryListCollection.getInstance( getActivity() ).getLists();
                // Go through and make sure it's not the same of another store.
                for( int i = 0; i < lists.size(); i++ )
                {
                    GroceryList groceryList = lists.get( i );
                    // A case-insensitive match on the trimmed name reuses the existing list
                    // instead of creating a duplicate; for example " deli " matches "Deli".
                    if( groceryList.getName().toLowerCase().equals( groceryListName.toLowerCase() ))
                    {
                        if( m_listener != null )
                            m_listener.onBeforeProductAdded(groceryList);
                        dismiss();
                        dialog.dismiss();
                        return;
                    }
                }
                GroceryList list = new GroceryList( groceryListName );
                // Saved to the database before the listener is told about the new list.
                ChefTapDBAdapter.getInstance( getActivity() ).saveGroceryList(list, true);
                m_listener.onBeforeProductAdded(list);
                dismiss();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton( R.string.button_text_cancel, (dialog, whichButton) ->
        {
            // With fewer than two lists, cancelling the prompt also closes this dialog; otherwise
            // the user returns to the list.
            if( GroceryListCollection.getInstance( getActivity() ).size() < 2 )
                dismiss();
            dialog.dismiss();
        });

        builder.create().show();
    }
}
