/*
 * Lets the user move items from the staging grocery list into a chosen shop's list. onResume loads
 * the staging list once and builds the item list, the shop spinner and the add button.
 * addItemsToList moves the selected items and saves them on a background thread, then reports on
 * the UI thread. Any items still staged are emptied in onDestroy. Gauge taps open a
 * FuelGaugeDialogFragment, and the level it returns through onNewLevel is saved to the product
 * kept in m_productLevelEdit.
 */
package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.tormedor.cheftap.adapters.AddToGroceryListAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.holo.dialogs.FuelGaugeDialogFragment;
import com.tormedor.cheftap.holo.dialogs.ThemedProgressDialog;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.settings.ChefTapPrefs;

import java.util.ArrayList;

public class AddToGroceryListActivityFragment extends Fragment
        implements AddToGroceryListAdapter.Listener, FuelGaugeDialogFragment.OnFragmentInteractionListener {

    /**
     * Loaded lazily in onResume and kept afterwards, so resuming does not reload it.
     */
    private GroceryList m_stagingList = null;
    private AddToGroceryListAdapter m_adapter = null;
    /**
     * Spinner positions 0 to size-1 index into this collection; position size is the extra "add
     * new store" entry.
     */
    private GroceryListCollection m_groceryLists;
    /**
     * Index into m_groceryLists of the target shop; stays 0 unless the saved preference matches a
     * list or the user picks another.
     */
    private int m_curShopSelection = 0;
    private Spinner m_shopSpinner;
    private Snackbar m_snackbar;
    /**
     * Product whose gauge was last tapped, kept until the dialog's level comes back through
     * onNewLevel.
     */
    private Product m_productLevelEdit = null;

    public AddToGroceryListActivityFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_add_to_grocery_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Dismissed on pause so its undo action cannot fire while the screen is away.
        if ( m_snackbar!= null) {
            m_snackbar.dismiss();
            m_snackbar = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_stagingList == null) {
            m_stagingList = ChefTapDBAdapter.getInstance(getActivity()).getGroceryList(GroceryList.STAGING_LIST_NAME, false);
        }
        // An empty staging list means nothing to add, so the screen closes. Otherwise the views
        // are wired only on the first resume, while m_adapter is still null.
        if ( m_stagingList.getList().size()==0 ) {
            getActivity().finish();
        } else if ( m_adapter==null ){
            m_adapter = new AddToGroceryListAdapter(
                    m_stagingList,
                    AddToGroceryListActivityFragment.this);
            ListView listView = (ListView) getView().findViewById(R.id.add_to_list_items);
            listView.setAdapter(m_adapter);

            // Spinner for choosing the target grocery list
            m_shopSpinner = (Spinner) getView().findViewById(R.id.add_to_list_spinner);

            // Set the list based on preferences, so new items are added to the last shop selected
            ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
            // An empty string means no shop was saved. The first list whose id matches becomes the
            // selection; with no match the selection stays 0.
            String curListId = prefs.getString("LastGroceryList", "");
            if ( !TextUtils.isEmpty(curListId) ){
                m_groceryLists = GroceryListCollection.getInstance(getActivity());
                for ( int i=0; i<m_groceryLists.size(); ++i ) {
                    GroceryList curList = m_groceryLists.get(i);
                    if ( curList.getId().equals(curListId) ) {
                        m_curShopSelection = i;
                        break;
                    }
                }
            }
            loadShopSpinner(m_curShopSelection);
            m_shopSpinner.setOnItemSelectedListener(
                    new AdapterView.OnItemSelectedListener() {
                        @Override public void onNothingSelected(AdapterView<?> parent) {}
                        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // The trailing entry opens the new-shop prompt, and the spinner snaps
                            // back to the previous shop so that entry never stays selected. With 3
                            // lists, position 3 is that entry.
                            if ( position==m_groceryLists.size() ) {
                                addNewShop();
                                m_shopSpinner.setSelection(m_curShopSelection);
                            } else {
                                m_curShopSelection = position;
                            }
                        }
                    });

            // Handle items dropping out when the button is pressed
            final Button addToListButton = (Button)getView().findViewById(R.id.add_to_list_button);
            addToListButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addItemsToList(false);
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any items left in the list have been deselected. Clear out the staging items
        if ( m_stagingList!=null ) {
            // Items still staged here were not moved. They are cleared off the UI thread. The
            // application context is taken in onPreExecute, which runs on the calling thread
            // during onDestroy.
            new AsyncTask<Void,Void,Void>(){
                Context m_context = null;
                @Override protected void onPreExecute() {
                    m_context = getContext().getApplicationContext();
                }
                @Override protected Void doInBackground(Void... params) {
                    ChefTapDBAdapter.getInstance(m_context).emptyGroceryList(m_stagingList);
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        }
    }

    /**
     * finishAfter is true from the Done menu and false from the button; the screen also closes
     * when nothing is left to stage.
     */
    public void addItemsToList(final boolean finishAfter) {
        // Give feedback that they've pressed the button
        getView().findViewById(R.id.add_to_list_button).setEnabled(false);
        final String progressMsg = String.format(getString(R.string.adding_to_list_toast), m_groceryLists.get(m_curShopSelection).getName());
        final ThemedProgressDialog progressDialog = new ThemedProgressDialog(getContext());
        progressDialog.setMessage(progressMsg);
        progressDialog.show();
        // Taken here, while attached; the task may outlive the fragment.
        final Context appContext = getContext().getApplicationContext();

        // Move the selected items on a background thread
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                // The target shop is read when the task runs, using the selection at that moment.
                final GroceryList curList = m_groceryLists.get(m_curShopSelection);

                // Store this as the new default grocery list
                SharedPreferences prefs = new ChefTapPrefs(appContext, true);
                // The shop is saved as the default, which onResume uses to preselect it next time.
                prefs.edit().putString("LastGroceryList", curList.getId()).commit();

                // move them to the proper list
                final int movedCount = m_stagingList.moveSelectedTo(curList);

                // Save the changes
                ChefTapDBAdapter.getInstance(appContext).saveGroceryList(m_stagingList, true);
                ChefTapDBAdapter.getInstance(appContext).saveGroceryLists(m_groceryLists, true);
                // The collection is reloaded after saving, so later spinner use sees the saved
                // state.
                m_groceryLists = GroceryListCollection.relaodInstance(appContext);

                // Finish up on the foreground thread, unless the screen is already gone, now or
                // by the time the update runs; the move is saved either way.
                final Activity activity = getActivity();
                // If the fragment is already detached, the UI update is skipped, but the data is
                // already saved.
                if (activity == null)
                    return null;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() == null)
                            return;
                        progressDialog.dismiss();
                        m_adapter.setList(m_stagingList);
                        String msg;
                        // One moved item uses the singular message. Any other count, including 0,
                        // uses the plural form with the number, e.g. "3 … Safeway".
                        if (movedCount == 1) {
                            msg = String.format(getString(R.string.add_to_list_toast), curList.getName());
                        } else {
                            msg = String.format(getString(R.string.add_to_list_toast_plural), movedCount, curList.getName());
                        }
                        Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();

                        // close the activity if they're done with the list
                        if (finishAfter || m_stagingList.getList().size() == 0) {
                            getActivity().finish();
                        }

                        getView().findViewById(R.id.add_to_list_button).setEnabled(true);
                    }
                });
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Loads the shop spinner with the grocery list names plus an "add new store" entry, and
     * selects the given position.
     *
     * @param initialPosition the position to select once the spinner is loaded.
     */
    private void loadShopSpinner(int initialPosition) {
        // Fetches the collection again so new shops appear. The "add new store" entry is appended
        // after the names, so the spinner has one entry more than there are lists.
        m_groceryLists = GroceryListCollection.getInstance(getActivity());
        ArrayList<CharSequence> allLists = m_groceryLists.getNames();
        allLists.add(getActivity().getString(R.string.add_new_store));
        ArrayAdapter<CharSequence> spinnerAdapter = new ArrayAdapter<CharSequence>(
                getActivity(),
                R.layout.spinner_view_white_background,
                allLists);
        m_shopSpinner.setAdapter(spinnerAdapter);

        // Select the initial position for the spinner
        m_shopSpinner.setSelection(initialPosition);
    }

    /** Prompt for a store name, and add it to the data-base.
     */
    private void addNewShop() {
        // Setup a prompt for the new store name
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.add_new_store);
        View dialog = View.inflate(getActivity(), R.layout.single_edit_box, null);
        final EditText editAddShop = (EditText) dialog.findViewById(R.id.edit_box);
        alert.setView(dialog);
        alert.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The name is trimmed; an empty name shows an error toast and opens a fresh
                // prompt.
                String shopName = editAddShop.getText().toString().trim();
                if ( shopName.length() != 0) {
                    // handle existing shops with that name
                    ArrayList<CharSequence> names = m_groceryLists.getNames();
                    for ( int i=0; i<names.size(); ++i ) {
                        String curName = names.get(i).toString();
                        // Names are compared case-insensitively. A match only selects that
                        // existing shop; selecting it fires onItemSelected, which updates
                        // m_curShopSelection.
                        if ( curName.toLowerCase().equals(shopName.toLowerCase()) ) {
                            // Just swap the shops
                            m_shopSpinner.setSelection(i);
                            dialog.dismiss();
                            return;
                        }
                    }

                    // Save it
                    GroceryList newShop = new GroceryList(shopName);
                    // The new shop is saved and the collection reloaded, then the spinner is
                    // rebuilt with the new entry selected.
                    ChefTapDBAdapter.getInstance(getActivity()).saveGroceryList(newShop, true);
                    GroceryListCollection.relaodInstance(getActivity());

                    // Reload the spinner and select the new item
                    loadShopSpinner(m_groceryLists.size());
                    dialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), R.string.add_new_shop_error_toast, Toast.LENGTH_LONG).show();
                    addNewShop();
                }
            }
        });
        alert.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alert.create().show();
    }

    @Override
    public void onGaugeTapped(int position, Product product) {
        m_productLevelEdit = product;
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        // The dialog title names the product.
        String dialogTitle = String.format(getString(R.string.set_staple_level_dialog_title), product.toString().trim());
        // The product's current level is passed in as the gauge's starting value.
        FuelGaugeDialogFragment dialog = FuelGaugeDialogFragment.newInstance(dialogTitle, product.getLevel());
        dialog.show(fm, "FuelGaugeDialogFragment");
    }

    @Override
    public void onSetProductStaple(final GroceryListItem groceryListItem) {
        // Any earlier snackbar is dismissed, so only the latest staple change offers undo.
        if ( m_snackbar!=null ) {
            m_snackbar.dismiss();
        }
        m_snackbar = Snackbar.make(
                getView(),
                getResources().getString(R.string.add_to_grocery_list_add_staple_snackbar, groceryListItem.getProduct().toString()),
                Snackbar.LENGTH_LONG);
        m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Undo clears the staple flag, reselects the item and reorders the list again.
                groceryListItem.getProduct().setStaple(false);
                groceryListItem.setSelected(true);
                m_adapter.reorderList();
            }
        });
        m_snackbar.show();
        // The change is applied at once; the snackbar only offers to reverse it.
        groceryListItem.getProduct().setStaple(true);
        groceryListItem.setSelected(false);
        m_adapter.reorderList();
    }

    @Override
    public void onNewLevel(float newLevel) {
        // Ignored if no gauge was tapped; otherwise the level is saved right away and the rows are
        // redrawn.
        if ( m_productLevelEdit!=null ) {
            m_productLevelEdit.setLevel(newLevel);
            ChefTapDBAdapter.getInstance(getContext()).saveProduct(m_productLevelEdit, null, true);
            m_adapter.notifyDataSetChanged();
        }
    }
}
