/*
 * Moves items from a staging grocery list, loaded from the database under a fixed name, onto a
 * grocery list the user picks in a spinner. onResume loads the staging list once, closes the
 * activity when it is empty, and wires up the item adapter, the spinner and the Add button. The
 * button starts AddItemsToListTask, which moves the selected items off the UI thread, saves both
 * lists, stores the chosen list id and reloads the shared collection before updating the screen.
 * The spinner's last entry creates a new store, and destroying the fragment empties the staging
 * list in the background.
 */
package com.tormedor.cheftap.ui.grocerylist;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.tormedor.cheftap.adapters.AddToGroceryListAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.settings.ChefTapPrefs;
import com.tormedor.cheftap.ui.dialogs.FuelGaugeDialogFragment;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Popup for querying and selecting the grocery list to save things to.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class AddToGroceryListActivityFragment
    extends Fragment
    implements
        AddToGroceryListAdapter.Listener,
        FuelGaugeDialogFragment.FuelGaugeDialogFragmentListener
{
    private static final String LOG_TAG = "AddToGroceryListActivityFragment";
    private Spinner m_shopSpinner;

    /**
     * Spinner positions 0 to size()-1 match these lists in order, and position size() is the extra
     * add-new-store entry; loadShopSpinner and the move task both replace this reference.
     */
    private GroceryListCollection m_groceryLists;
    private GroceryList m_stagingList = null;
    private AddToGroceryListAdapter m_adapter = null;
    /**
     * Index into m_groceryLists of the target list; it stays 0 unless a saved id matches or the
     * user picks another entry.
     */
    private int m_curShopSelection = 0;
    /**
     * Holds the undo snackbar for the latest staple mark so a later mark or a pause can dismiss
     * it.
     */
    private Snackbar m_snackbar;
    //The current Product being edited by the Fuel Gauge dialog
    private Product m_productLevelEdit = null;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_add_to_grocery_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (m_snackbar != null)
        {
            m_snackbar.dismiss();
            m_snackbar = null;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        Objects.requireNonNull(getActivity());
        // Loaded only on the first resume, so later resumes keep using the same object the adapter
        // shows.
        if (m_stagingList == null) {
            m_stagingList = ChefTapDBAdapter.getInstance(getActivity()).getGroceryList("***staging***list***name***", false);
        }
        // An empty staging list leaves nothing to move, so the host activity is closed instead of
        // showing an empty screen.
        if (m_stagingList.getList().size() == 0)
        {
            //No more to move
            Objects.requireNonNull(getActivity()).finish();
            return;
        }

        // A null adapter marks the first resume; views and listeners are wired only once per
        // fragment instance.
        if (m_adapter == null)
        {
            m_adapter = new AddToGroceryListAdapter(m_stagingList, this);
            ListView list = Objects.requireNonNull(getView()).findViewById(R.id.add_to_list_items);
            list.setAdapter(m_adapter);

            m_shopSpinner = getView().findViewById(R.id.add_to_list_spinner);
            final ChefTapPrefs prefs = new ChefTapPrefs(getContext(), true);
            String shopId = prefs.getString("LastGroceryList", "");
            // The id saved by the move task picks the starting list; if no list has that id,
            // m_curShopSelection keeps its current value.
            if (!TextUtils.isEmpty(shopId))
            {
                m_groceryLists = GroceryListCollection.getInstance(getActivity());
                int i = 0;
                for (i = 0; i < m_groceryLists.size(); i++)
                {
                    if (m_groceryLists.get(i).getId().equals(shopId))
                    {
                        m_curShopSelection = i;
                        break;
                    }
                }
            }
            loadShopSpinner(m_curShopSelection);
            m_shopSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                {
                    // With three lists the spinner shows four entries, so position 3 is the
                    // add-new-store entry; the selection is put back so the spinner never rests on
                    // that entry.
                    if (pos == m_groceryLists.size())
                    {
                        //User has added a new store
                        addNewShop();
                        m_shopSpinner.setSelection(m_curShopSelection);
                    }
                    else
                    {
                        m_curShopSelection = pos;
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                    // do nothing
                }
            });

            Button addButton = getView().findViewById(R.id.add_to_list_button);
            // Passing false keeps the screen open until the staging list is empty.
            addButton.setOnClickListener(v -> addItemsToList(false));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (m_stagingList != null) {
            // The staging list's stored contents are cleared on a pool thread, using the context
            // available at destroy time.
            new EmptyGroceryListTask(m_stagingList).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getContext());
        }
    }

    public void addItemsToList(boolean all) {
        // The button stays disabled while the move runs so a second tap cannot start another move;
        // the task's UI callback enables it again.
        Objects.requireNonNull(getView()).findViewById(R.id.add_to_list_button).setEnabled(false);
        AddItemsToListTask task = new AddItemsToListTask(all);
        // The background work gets the application context rather than the fragment's.
        task.appContext = Objects.requireNonNull(getContext()).getApplicationContext();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
    }

    /**
     * AsyncTask to move items over to the chosen list
     */
    private static class AddItemsToListTask extends AsyncTask<AddToGroceryListActivityFragment, AddToGroceryListActivityFragment, Void>
    {
        ProgressDialog progressDialog;
        /**
         * When true, the activity closes after one move even if staging items remain.
         */
        boolean finishAfter;
        Context appContext;

        public AddItemsToListTask(boolean finishAfter) {
            this.finishAfter = finishAfter;
        }

        @Override
        protected void onProgressUpdate(AddToGroceryListActivityFragment... addToGroceryListActivityFragments) {
            AddToGroceryListActivityFragment atgl = addToGroceryListActivityFragments[0];
            String text = String.format(atgl.getString(R.string.adding_to_list_toast),
                    atgl.m_groceryLists.get(atgl.m_curShopSelection).getName());
            progressDialog = new ProgressDialog(atgl.getContext());
            progressDialog.setMessage(text);
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(AddToGroceryListActivityFragment... params) {
            final AddToGroceryListActivityFragment atgl = params[0];
            publishProgress(params);
            // The selection is read when the background work runs, not when the button was tapped.
            GroceryList curList = atgl.m_groceryLists.get(atgl.m_curShopSelection);
            if (curList == null)
            {
                //Shouldn't be possible - cur shop is a valid number or new store is created
                Log.e(LOG_TAG, "No current grocery list!?!?");
                return null;
            }

            final ChefTapPrefs prefs = new ChefTapPrefs(appContext, true);
            SharedPreferences.Editor ed = prefs.edit();
            // Saving this id lets the next onResume preselect the same list.
            ed.putString("LastGroceryList", curList.getId());
            ed.apply();

            // The returned count of moved items drives the singular or plural toast below.
            final int count = atgl.m_stagingList.moveSelectedTo(curList);

            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(appContext);
            //Need to save both lists
            db.saveGroceryList(atgl.m_stagingList, true);
            db = ChefTapDBAdapter.getInstance(appContext);
            db.saveGroceryLists(atgl.m_groceryLists, true);
            //Update the local copy of the lists, too
            atgl.m_groceryLists = GroceryListCollection.reloadInstance(appContext);

            // The activity or view may already be gone by the time the move finishes, or by the
            // time the update runs, which then does nothing. Any failure here is logged, and the
            // move itself is already saved.
            try { atgl.getActivity().runOnUiThread(() -> {
                    // The activity may be gone by the time this runs, and then nothing is touched.
                    if (atgl.getActivity() == null)
                    {
                        return;
                    }
                    progressDialog.dismiss();
                    atgl.m_adapter.setList(atgl.m_stagingList);
                    String localText;
                    // A count of 1 uses the singular message; any other count, 0 included, uses
                    // the plural one with the number.
                    if (count == 1)
                    {
                        localText = String.format(atgl.getString(R.string.add_to_list_toast), curList.getName());
                    }
                    else
                    {
                        localText =
                            String.format(atgl.getString(R.string.add_to_list_toast_plural), count, curList.getName());
                    }
                    Toast.makeText(atgl.getActivity(), localText, Toast.LENGTH_LONG).show();
                    // Finishes when the caller asked to, or when nothing is left to move.
                    if (finishAfter || atgl.m_stagingList.getList().size() == 0)
                    {
                        // all done!
                        atgl.getActivity().finish();
                    }
                    Objects.requireNonNull(atgl.getView()).findViewById(R.id.add_to_list_button).setEnabled(true);
                });
            }
            catch (Throwable tt)
            {
                Log.w(LOG_TAG, "Unable to pop toast", tt);
            }

            return null;
        }

    }

    private void loadShopSpinner(int index)
    {
        // The collection is fetched again so the spinner shows any list added since the last
        // build.
        m_groceryLists = GroceryListCollection.getInstance(getActivity());
        ArrayList<CharSequence> shops = m_groceryLists.getNames();
        // The add-new-store label is appended after the list names, so its position equals the
        // number of lists.
        shops.add(Objects.requireNonNull(getActivity()).getString(R.string.add_new_store));
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
                getActivity(),
            R.layout.spinner_view_white_background,
            shops);
        m_shopSpinner.setAdapter(adapter);
        m_shopSpinner.setSelection(index);
    }

    private void addNewShop()
    {
        final AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        b.setTitle(R.string.add_new_store);
        final View view = View.inflate(getActivity(), R.layout.single_edit_box, null);
        final EditText box = view.findViewById(R.id.edit_box);
        b.setView(view);

        // An empty or whitespace-only name shows an error toast and opens the dialog again.
        b.setPositiveButton(R.string.button_text_ok, (dialog, whichButton) -> {
            String name = box.getText().toString().trim();
            if (name.length() == 0)
            {
                Toast.makeText(getActivity(), R.string.add_new_shop_error_toast, Toast.LENGTH_LONG)
                    .show();
                addNewShop();
                return;
            }
            //If this is a dupe, just set this new shop as the current one
            ArrayList<CharSequence> shops = m_groceryLists.getNames();
            // The match ignores case, so entering "bakery" when "Bakery" exists selects the
            // existing entry and creates nothing.
            for (int i = 0; i < shops.size(); i++)
            {
                if (shops.get(i).toString().toLowerCase().equals(name.toLowerCase()))
                {
                    m_shopSpinner.setSelection(i);
                    dialog.dismiss();
                    return;
                }
            }

            // A new list is saved and the collection reloaded before the spinner is rebuilt.
            GroceryList l = new GroceryList(name);
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
            db.saveGroceryList(l, true);
            GroceryListCollection.reloadInstance(getActivity());
            // The index comes from m_groceryLists before loadShopSpinner replaces it, so with
            // three lists before, it is 3.
            loadShopSpinner(m_groceryLists.size());
            dialog.dismiss();
        });

        b.setNegativeButton(R.string.button_text_cancel, (dialog, whichButton) -> dialog.dismiss());
        b.create().show();
    }

    @Override
    public void onGaugeTapped(int fuelGaugePos, final Product product)
    {
        // Remembered so onNewLevel knows which product the dialog's result belongs to.
        m_productLevelEdit  = product;

        //Show dialog with current level
        final FragmentManager fragMgr = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        FuelGaugeDialogFragment fgdf = FuelGaugeDialogFragment.newInstance(
            String.format(getString(R.string.set_staple_level_dialog_title), product.toString().trim()),
            product.getLevel());
        fgdf.show(fragMgr, "FuelGaugeDialogFragment");
    }

    /** {@inheritDoc}
     */
    @Override
    public void onSetProductStaple(final GroceryListItem item)
    {
        // Dismissing the earlier snackbar leaves only one undo on offer, for the newest staple
        // mark.
        if (m_snackbar != null)
        {
            //Just in case they clicked ANOTHER one before accepting/undoing
            m_snackbar.dismiss();
        }
        m_snackbar = Snackbar.make(
            Objects.requireNonNull(getView()),
            getResources().getString(R.string.add_to_grocery_list_add_staple_snackbar, item.getProduct().toString()),
                            Snackbar.LENGTH_LONG);
        // Undo clears the staple flag, selects the item again and reorders the list.
        m_snackbar.setAction(R.string.button_text_undo, v -> {
            //Undo
            item.getProduct().setStaple(false);
            item.setSelected(true);
            m_adapter.reorderList();
        });
        m_snackbar.show();

        //Mark as a staple and move to bottom
        item.getProduct().setStaple(true);
        item.setSelected(false);
        m_adapter.reorderList();
    }

    @Override
    public void onNewLevel(float level) {
        // Without a product from onGaugeTapped there is nothing to update.
        if (m_productLevelEdit == null)
        {
            return;
        }
        m_productLevelEdit.setLevel(level);
        final ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
        // The new level is saved at once, and the adapter is refreshed to redraw the gauge.
        db.saveProduct(m_productLevelEdit, null, true);
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Keeps the list reference from construction and receives the context as the execute argument.
     */
    private static class EmptyGroceryListTask extends AsyncTask<Context, Void, Void> {
        final GroceryList stagingList;

        private EmptyGroceryListTask(GroceryList list) {
            stagingList = list;
        }

        @Override
        protected Void doInBackground(Context... contexts) {
            ChefTapDBAdapter.getInstance(contexts[0]).emptyGroceryList(stagingList);
            return null;
        }
    }
}
