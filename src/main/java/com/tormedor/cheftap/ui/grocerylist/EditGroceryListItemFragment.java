package com.tormedor.cheftap.ui.grocerylist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListItem;

/**
 * This dialog edits one grocery list item. When a target list id is given it also moves the item
 * to that list on close, and warns about the move first.
 */
public class EditGroceryListItemFragment extends DialogFragment implements ShoppingListItemEditController.ShoppingListItemEditListener {
    private static final String LOG_TAG = "EditGroceryListItemFragment";
    private static final String GROCERY_LIST_ITEM_ID = "grocery_list_item_id";
    private static final String GROCERY_LIST_ITEM_LIST_ID = "grocery_list_item_list_id";

    private EditGroceryListItemFragmentListener m_listener;

    public interface EditGroceryListItemFragmentListener {
        GroceryListItem getGroceryListItem();
        void saveUnparsedItem(GroceryListItem item);
        void reloadGroceryList();
    }

    /**
     * The GroceryListItem to be edited
     */
    private GroceryListItem m_groceryListItem = null;
    /**
     * Id of the list to put this item on when finished editing
     */
    private String m_targetListId = null;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameter.
     *
     * @param item Grocery list item to edit
     * @param listId Id of list to put item on after editing if it's not on this list already (due to move)
     * @return A new instance of fragment EditGroceryListItemFragment.
     */
    public static EditGroceryListItemFragment newInstance(GroceryListItem item, String listId) {
        EditGroceryListItemFragment fragment = new EditGroceryListItemFragment();
        Bundle args = new Bundle();
        // Only ids go into the arguments. onCreate loads the item again from the database, so the
        // item is not held in the Bundle.
        args.putString(GROCERY_LIST_ITEM_ID, item.getId());
        args.putString(GROCERY_LIST_ITEM_LIST_ID, listId);
        fragment.setArguments(args);
        return fragment;
    }

    public EditGroceryListItemFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            if (getArguments().getString(GROCERY_LIST_ITEM_ID) != null)
            {
                ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
                m_groceryListItem = db.getGroceryListItem(getArguments().getString(GROCERY_LIST_ITEM_ID), false);
            }

            if (getArguments().getString(GROCERY_LIST_ITEM_LIST_ID) != null)
            {
                m_targetListId = getArguments().getString(GROCERY_LIST_ITEM_LIST_ID);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_grocery_list_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        setCancelable(true);
        //Not currently used
        view.findViewById(R.id.shoppinglist_item_edit_grocery_items).setVisibility(View.GONE);

        // Saved state comes before the arguments. onSaveInstanceState writes the item to the
        // database first, so reloading by id brings back the edits.
        if (savedInstanceState != null)
        {
            String id = savedInstanceState.getString(GROCERY_LIST_ITEM_ID);
            if (id != null) {
                ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(view.getContext());
                m_groceryListItem = dbAdapter.getGroceryListItem(id, false);
            }
        }
        else if (m_groceryListItem == null)
        {
            //Ask the listener for the item to start with
            if (m_listener != null)
            {
                m_groceryListItem = m_listener.getGroceryListItem();
            }
        }

        // Without an item there is nothing to edit, so the dialog is dismissed.
        if (m_groceryListItem == null)
        {
            super.setShowsDialog(false);
            dismiss();
            return;
        }

        //Note this doesn't keep a reference to the controller
        //noinspection unused
        ShoppingListItemEditController controller = new ShoppingListItemEditController(
            getActivity(), m_groceryListItem, ShoppingListItemEditController.NO_POSITION, getView(), this);

        //If we have a target list, this is a move op so hack in a warning
        if (m_targetListId != null)
        {
            //We need to wait for the fragment to be ready to add the alert dialog
            Handler handler = new Handler();
            // The warning is posted 100 ms later so it opens once the fragment is ready.
            handler.postDelayed(() -> {
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());

                b.setTitle(R.string.shoppinglist_item_edit_add_warning_title);
                //Display the raw string if the item wasn't parsed
                b.setMessage(
                    getString(
                        R.string.shoppinglist_item_edit_add_warning_body,
                        m_groceryListItem.getProduct() != null ? m_groceryListItem.getProduct().getName() :
                            m_groceryListItem.toString()));

                //Edit just closes the warning so editing can go on
                b.setPositiveButton(R.string.shoppinglist_item_edit_add_warning_edit_button, null);
                b.setNeutralButton(
                    R.string.shoppinglist_item_edit_add_warning_as_is_button,
                    (dialog, whichButton) -> {
                        //Just move it as is
                        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
                        GroceryList source;
                        // The item moves only when it sits on a different list. If it is already
                        // on the target list, it only needs saving.
                        if (!m_groceryListItem.getListId().equals(m_targetListId))
                        {
                            //Move items to right list
                            source = db.getGroceryList(
                                m_groceryListItem.getListId(), false);
                            GroceryList target = db.getGroceryList(m_targetListId, false);
                            source.moveTo(m_groceryListItem, target);
                            db.saveGroceryList(source, true);
                            db.saveGroceryList(target, true);
                        }
                        else
                        {
                            //Just make sure this is saved
                            m_groceryListItem.setDirty(true);
                        }

                        close(Activity.RESULT_OK);
                    });
                //Discard just closes the editor
                b.setNegativeButton(
                    R.string.button_text_discard, (dialog, whichButton) -> dismiss());
                final AlertDialog alert = b.create();
                alert.show();
            }, 100);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try
        {
            // The host activity must implement EditGroceryListItemFragmentListener; any other host
            // fails here when attached.
            m_listener = (EditGroceryListItemFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ShoppingListProductsListener");
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        //Try to get rid of any leftover keyboard
        try
        {
            ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(null, 0);
        } catch (Throwable tt) {
            //Well we tried
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so callbacks never reach a detached activity; every use checks for null.
        m_listener = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (m_groceryListItem != null)
        {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
            // The item is saved here because the restored dialog reloads it by id from the
            // database.
            db.saveGroceryListItem(m_groceryListItem, true);
            outState.putString(GROCERY_LIST_ITEM_ID, m_groceryListItem.getId());
        }
    }


    /**********************************************
     * ShoppingListItemEditController.ShoppingListItemEditListener
     **********************************************/

    @Override
    public void notifyDataSetChanged() {
        // We always reload the list
    }

    @Override
    public void deleteRecipeIngredients(String name, String id) {
        // We're not supporting this yet
    }

    @Override
    public void reloadGroceryList()
    {
        if (m_listener != null)
        {
            m_listener.reloadGroceryList();
        }
    }

    @Override
    public void deleteGroceryItem(GroceryItem item) {
        // Not used yet
    }

    /**
     * Deletion is handled elsewhere; the host only reloads its list to show the change.
     */
    @Override
    public void deleteGroceryListItem(GroceryListItem glItem) {
        if (m_listener != null)
        {
            m_listener.reloadGroceryList();
        }
    }

    @Override
    public void move(GroceryListItem item, int listPosition) {
        //This should have been caught by menu option not appearing, but if it's called, don't
        Log.e(LOG_TAG, "move() called when it shouldn't be possible!");
    }

    @Override
    public void close(int resultCode) {
        //Hide keyboard right away before seeing any moves
        ((InputMethodManager)getContext().getSystemService(
            Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // A differing target list means a move, and both lists are saved. Otherwise the item is
        // written only if it changed. In both cases the host reloads its list.
        if ((m_targetListId != null) && !m_groceryListItem.getListId().equals(m_targetListId))
        {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
            GroceryList source = db.getGroceryList(m_groceryListItem.getListId(), false);
            GroceryList target = db.getGroceryList(m_targetListId, false);
            source.moveTo(m_groceryListItem, target);
            db.saveGroceryList(source, true);
            db.saveGroceryList(target, true);

            if (m_listener != null)
            {
                m_listener.reloadGroceryList();
            }
        }
        else if (m_groceryListItem.isDirty())
        {
            ChefTapDBAdapter.getInstance(getContext()).saveGroceryListItem(m_groceryListItem, true);

            if (m_listener != null)
            {
                m_listener.reloadGroceryList();
            }
        }
        // Cleared before dismissing so no later callback acts on an item that has already been
        // handled.
        m_groceryListItem = null;
        dismiss();
    }

    @Override
    public void saveUnparsedItem(GroceryListItem glItem) {
        if (m_listener != null)
        {
            m_listener.saveUnparsedItem(glItem);
        }
        // Cleared for the same reason as in close(), after the host has saved the item.
        m_groceryListItem = null;
        dismiss();
    }
}
