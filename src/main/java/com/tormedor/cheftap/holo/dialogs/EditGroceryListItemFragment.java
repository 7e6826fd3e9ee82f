/*
 * Shows a dialog for editing one grocery list item and, when a target list id is given, can move
 * that item into that list once editing ends. The item is loaded from the database by the id in
 * the arguments. After the fragment is recreated it is reloaded by the id in the saved state, and
 * if neither gives an item it is asked of the hosting activity through
 * OnFragmentInteractionListener. Editing is run by a ShoppingListItemEditController bound to the
 * inflated view, which calls back into the ShoppingListItemEditListener methods here. close() then
 * moves or saves the item and asks the host to reload its list. saveUnparsedItem and close clear
 * m_groceryListItem before dismissing, so a later onSaveInstanceState does not write the item
 * back.
 */
package com.tormedor.cheftap.holo.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.holo.ShoppingListItemEditController;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListItem;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link EditGroceryListItemFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link EditGroceryListItemFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class EditGroceryListItemFragment extends ThemedDialogFragment
    implements ShoppingListItemEditController.ShoppingListItemEditListener
{
    private static final String LOG_TAG = "EditGroceryListItemFragment";

    // the fragment initialization parameters
    private static final String GROCERY_LIST_ITEM_ID = "grocery_list_item_id";
    private static final String GROCERY_LIST_ITEM_LIST_ID = "grocery_list_item_list_id";
    /**
     * Item under edit. It is set in onCreate or onViewCreated and set to null by saveUnparsedItem
     * and close, which also turns off the save in onSaveInstanceState.
     */
    private GroceryListItem m_groceryListItem;
    // if non-null, then we edit the item and move it
    private String m_targetListId = null;

    /**
     * Set in onAttach and cleared in onDetach; every call through it is null-checked, so host
     * callbacks become no-ops once the fragment is detached.
     */
    private OnFragmentInteractionListener m_listener;

    public EditGroceryListItemFragment()
    {
        // Required empty public constructor
    }

    /**
     * Factory method to create a new instance of a fragment using the provided parameters
     *
     * @return A new instance of fragment EditGroceryListItemFragment.
     */
    public static EditGroceryListItemFragment newInstance(GroceryListItem groceryListItem, String listId)
    {
        EditGroceryListItemFragment fragment = new EditGroceryListItemFragment();
        Bundle args = new Bundle();
        // Only the item's id is put in the arguments, not the object, so onCreate must reload the
        // item from the database; a null listId leaves m_targetListId null and no move happens.
        args.putString(GROCERY_LIST_ITEM_ID, groceryListItem.getId());
        args.putString(GROCERY_LIST_ITEM_LIST_ID, listId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // Without an id argument the item stays null here, and onViewCreated falls back to
            // asking the listener.
            if (getArguments().getString(GROCERY_LIST_ITEM_ID) != null)
            {
                // grab the item
                m_groceryListItem = ChefTapDBAdapter.getInstance(getContext()).getGroceryListItem(getArguments().getString(GROCERY_LIST_ITEM_ID), false);
            }
            if (getArguments().getString(GROCERY_LIST_ITEM_LIST_ID) != null)
            {
                m_targetListId = getArguments().getString(GROCERY_LIST_ITEM_LIST_ID);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // get rid of the dialog title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_edit_grocery_list_item, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        setCancelable(true);

        // make the border clear
        View innerBox = getView().findViewById(R.id.shoppinglist_item_edit_frame);
        // Clearing the frame's background drawable removes its border inside the dialog.
        innerBox.setBackgroundDrawable(null);

        // don't need this one
        getView().findViewById(R.id.shoppinglist_item_edit_grocery_items).setVisibility(View.GONE);

        // On recreation the id stored by onSaveInstanceState is used. That method saved the item
        // to the database first, so this reload returns the edited state rather than the state
        // from the arguments.
        if (savedInstanceState != null)
        {
            String groceryListItemId = savedInstanceState.getString(GROCERY_LIST_ITEM_ID);
            if (groceryListItemId != null)
            {
                // grab the item
                m_groceryListItem = ChefTapDBAdapter.getInstance(getContext()).getGroceryListItem(groceryListItemId, false);
            }
        }
        else if (m_groceryListItem == null)
        {
            // Only reached on a first creation with no item from the arguments; the host may have
            // none to give.
            if (m_listener != null)
            {
                // may return null
                m_groceryListItem = m_listener.getGroceryListItem();
            }
        }
        // Without an item there is nothing to bind, so the dialog is dismissed before the
        // controller is built and before any target-list warning is posted.
        if (m_groceryListItem == null)
        {
            super.setShowsDialog(false);
            dismiss();
            return;
        }

        // The controller is not stored in a field; it works through the views and reports back
        // through this fragment as its listener, with NO_POSITION for its position argument.
        new ShoppingListItemEditController(
                getActivity(),
                m_groceryListItem,
                ShoppingListItemEditController.NO_POSITION,
                getView(),
                this
        );

        // With a target list, a warning offers three buttons. Edit only closes the warning and
        // leaves the editor open. As-is moves the item or marks it dirty, then runs close().
        // Discard dismisses without saving.
        if(m_targetListId != null)
        {
            // delay handling until after draw operation is complete
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog.Builder warning = new AlertDialog.Builder(getContext());
                    warning.setTitle(R.string.shoppinglist_item_edit_add_warning_title);
                    // Caption uses the product name when the item has a product, otherwise the
                    // item's toString().
                    String itemCaption = (m_groceryListItem.getProduct() != null) ? m_groceryListItem.getProduct().getName() : m_groceryListItem.toString();
                    warning.setMessage(getString(R.string.shoppinglist_item_edit_add_warning_body, itemCaption));
                    // A null listener means the button just closes the warning, leaving this
                    // editor showing.
                    warning.setPositiveButton(R.string.shoppinglist_item_edit_add_warning_edit_button, null);
                    warning.setNeutralButton(R.string.shoppinglist_item_edit_add_warning_as_is_button, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // need to do the move
                                    ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
                                    // For example, with the item in list A and target B,
                                    // A.moveTo(item, B) runs and both A and B are saved. If the
                                    // item is already in B, it is only marked dirty so close()
                                    // saves it.
                                    if(!m_groceryListItem.getListId().equals(m_targetListId))
                                    {
                                        GroceryList curGroceryList = db.getGroceryList(m_groceryListItem.getListId(), false);
                                        GroceryList targetGroceryList = db.getGroceryList(m_targetListId, false);

                                        curGroceryList.moveTo(m_groceryListItem, targetGroceryList);
                                        db.saveGroceryList(curGroceryList, true);
                                        db.saveGroceryList(targetGroceryList, true);
                                    }
                                    else
                                    {
                                        // ... just ensure that the item will be added correctly next
                                        // time the grocery list is updated.
                                        m_groceryListItem.setDirty(true);
                                    }

                                    // the rest will be handled by close(), below.
                                    close(-1);
                                }
                            });
                    // Dismissing here skips close(), so the item is neither moved nor saved by
                    // this path.
                    warning.setNegativeButton(R.string.button_text_discard, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dismiss();
                        }
                    });
                    warning.create().show();
                }
            }, 100);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // A failed cast is rethrown with a message naming the activity, so any host activity
            // must implement the interface.
            m_listener = (OnFragmentInteractionListener)activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        try
        {
            InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // A null window token is passed here. Any Throwable is caught, so a failure to hide
            // the keyboard never stops the dismissal.
            inputManager.hideSoftInputFromWindow(null, 0);
        }
        catch(Throwable t)
        {
            // requires view... fails on dismiss after backing out

        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        m_listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (m_groceryListItem != null)
        {
            // The item is written to the database before its id is stored, so onViewCreated can
            // reload it with the user's edits.
            ChefTapDBAdapter.getInstance(getContext()).saveGroceryListItem(m_groceryListItem, true);
            outState.putString(GROCERY_LIST_ITEM_ID, m_groceryListItem.getId());
        }
    }

    @Override
    public void saveUnparsedItem(GroceryListItem groceryListItem)
    {
        // The unparsed item is handed to the host, and the local reference is dropped so
        // onSaveInstanceState will not save it.
        if (m_listener != null)
        {
            m_listener.saveUnparsedItem(groceryListItem);
        }
        m_groceryListItem = null;
        dismiss();
    }

    @Override
    public void notifyDataSetChanged()
    {
        // NA
    }

    @Override
    public void reloadGroceryList()
    {
        if (m_listener != null)
        {
            m_listener.reloadGroceryList();
        }
    }

    /**
     * The position argument is not used. getView() must still be non-null, because its window
     * token is needed to hide the keyboard.
     */
    @Override
    public void close(int position)
    {
        // hide the keyboard
        InputMethodManager inputManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);

        // A move happens only when a target is set and differs from the item's list. Otherwise the
        // item is saved only if dirty. If the item is already in the target list and not dirty,
        // nothing is saved and the host is not asked to reload. The as-is button's setDirty(true)
        // makes that same-list case take the save branch.
        if (m_targetListId != null && !m_groceryListItem.getListId().equals(m_targetListId))
        {
            // need to do the move
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
            GroceryList curGroceryList = db.getGroceryList(m_groceryListItem.getListId(), false);
            GroceryList targetGroceryList = db.getGroceryList(m_targetListId, false);

            curGroceryList.moveTo(m_groceryListItem, targetGroceryList);
            db.saveGroceryList(curGroceryList, true);
            db.saveGroceryList(targetGroceryList, true);

            if(m_listener != null)
            {
                m_listener.reloadGroceryList();
            }
        }
        else if (m_groceryListItem.isDirty())
        {
            ChefTapDBAdapter.getInstance(getContext()).saveGroceryListItem(m_groceryListItem, true);
            if(m_listener != null)
            {
                m_listener.reloadGroceryList();
            }
        }
        // Cleared before dismiss so the item is not saved again by onSaveInstanceState.
        m_groceryListItem = null;
        dismiss();
    }

    /**
     * This dialog edits a single item with NO_POSITION, so a move request has no meaning here and
     * is only logged.
     */
    @Override
    public void move(GroceryListItem groceryListItem, int position)
    {
        // NA
        Log.e(LOG_TAG, "move() called when it shouldn't be possible!");
    }

    /**
     * No deletion is done in this method; the host is only asked to reload its grocery list.
     */
    @Override
    public void deleteGroceryListItem(GroceryListItem groceryListItem)
    {
        if (m_listener != null)
        {
            m_listener.reloadGroceryList();
        }
    }

    @Override
    public void deleteGroceryItem(GroceryItem groceryItem)
    {
        // NA
    }

    @Override
    public void deleteRecipeIngredients(String listId, String recipeId)
    {
        // NA
    }

    /**
     * Host contract: supply an item when none came through the arguments, take over unparsed
     * items, and reload the grocery list after changes.
     */
    public interface OnFragmentInteractionListener
    {
        GroceryListItem getGroceryListItem();

        void saveUnparsedItem(GroceryListItem groceryListItem);

        void reloadGroceryList();
    }
}
