/*
 * Binds one grocery list item to an edit form: it looks up the form's views under a root view,
 * fills each one from the item, and attaches watchers and listeners that write each edit straight
 * back into that same item object. Actions that affect the wider list go to a caller-supplied
 * listener: closing the form, deleting, moving, reloading and refreshing. The constructor does all
 * of the setup, so the root view must already hold the form's views when the controller is built.
 * The save action only marks the item dirty and calls close, and cancel clears that flag. The
 * favourite toggle is the only action that writes the item to the database itself, through
 * saveItem.
 */
package com.tormedor.cheftap.holo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Measure.Measure;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.models.numbers.Number;
import com.tormedor.cheftap.utils.ThemeUtils;
import com.tormedor.cheftap.utils.ViewHolder;
import com.tormedor.cheftap.widgets.NonScrollableListView;

import java.util.ArrayList;

public class ShoppingListItemEditController {
    private static final String LOG_TAG = "ShoppingListItemEditController";
    /**
     * Sentinel position for an item that has no row in a list; setupToolbar inflates a different
     * menu when it is passed in.
     */
    public static final int NO_POSITION = -1;
    /**
     * Handed back unchanged to the listener's close and move callbacks so the host knows which row
     * the form belongs to.
     */
    private int m_position = NO_POSITION;
    /**
     * The single item that every watcher, spinner and button handler mutates in place; the form
     * keeps no separate copy of the edited values.
     */
    private GroceryListItem m_groceryListItem;
    private View m_rootView;
    private Toolbar m_toolbar;
    private TextView m_tvDescription;
    private Spinner m_spinnerPackageType;
    private Spinner m_spinnerMeasure;
    private Spinner m_spinnerAisle;
    private TextView m_tvQuantity;
    private TextView m_tvNotes;
    private TextView m_tvAmount;
    private NonScrollableListView m_lvItems;
    private Context m_context;
    private ShoppingListItemEditListener m_listener;

    /**
     * Only the favourite menu action calls this; a null item is ignored. An item still unparsed
     * whose description was edited (the description watcher sets that flag) goes to the host for
     * parsing. Any other item is written to the database here and the list is reloaded.
     */
    private void saveItem(GroceryListItem item) {
        if (item != null) {
            // Unparsed items with changed text go through the listener to get parsed.
            if (item.isUnparsed() && item.isTextChanged() && m_listener != null) {
                m_listener.saveUnparsedItem(item);
            }
            // Otherwise, the parsing has been done and saving it is straight-forward.
            else {
                // Save directly and reload the list, without notifying a data set change.
                ChefTapDBAdapter.getInstance(m_context).saveGroceryListItem(item, true);
                // Reloading makes the list show the row as it was just stored, including the
                // toggled favourite.
                m_listener.reloadGroceryList();
            }
        }
    }

    /**
     * Callbacks the host implements. Delete, move and close come from the toolbar. The sub-item
     * dialog uses deleteGroceryItem, deleteGroceryListItem, deleteRecipeIngredients, close and
     * reloadGroceryList. The text fields and the measure spinner call notifyDataSetChanged, and
     * saveItem uses saveUnparsedItem or reloadGroceryList.
     */
    public interface ShoppingListItemEditListener {
        void move(GroceryListItem item, int position);
        void deleteGroceryListItem(GroceryListItem groceryListItem);
        void close(int position);
        void saveUnparsedItem(GroceryListItem groceryListItem);
        void notifyDataSetChanged();
        void reloadGroceryList();
        void deleteRecipeIngredients(String listId, String recipeID);
        void deleteGroceryItem(GroceryItem groceryItem);
    }

    /**
     * All views are looked up and wired before the constructor returns. Pass NO_POSITION as the
     * position to get the content-toolbar menu instead of the regular one.
     */
    public ShoppingListItemEditController(@NonNull Context context, @NonNull GroceryListItem groceryListItem, int position, View rootView, @NonNull ShoppingListItemEditListener listener) {
        m_context = context;
        m_groceryListItem = groceryListItem;
        m_listener = listener;
        m_position = position;
        m_rootView = rootView;
        setupEditView();
    }

    private void setupEditView() {
        // With a null root view or item nothing is wired, and every view field stays null.
        if (m_rootView != null && m_groceryListItem != null) {

            // Find the views.
            m_toolbar = (Toolbar) ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_toolbar);
            m_tvDescription = (TextView) ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_description);
            m_tvQuantity = (TextView) ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_qty_text);
            m_tvAmount = (TextView) ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_amount_text);
            m_spinnerMeasure = (Spinner) ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_measure);
            m_spinnerPackageType = (Spinner) ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_pkg_type);
            m_spinnerAisle = (Spinner) ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_aisle_spinner);
            m_tvNotes = (TextView) ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_notes);
            m_lvItems = (NonScrollableListView) ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_grocery_items);

            // The toolbar goes first. Its menu and nav button do not depend on the field setup
            // below.
            setupToolbar();

            // Each setup method fills its view before adding its TextWatcher, so the initial
            // setText does not run the watcher and write the value back into the item.
            setupDescription();
            setupQuantity();
            setupAmount();
            setupMeasure();
            setupPackageType();
            setupAisle();
            setupNotes();
            // Runs last. The quantity watcher casts this list's adapter, which is set here, and
            // that watcher only fires on later user edits.
            setupListItems();
        }
    }

    /**
     * Empty notes leave the field as the layout defines it. From then on, each change replaces the
     * item's notes with the field text.
     */
    private void setupNotes() {

        if (!TextUtils.isEmpty(m_groceryListItem.getNotes())) {
            m_tvNotes.setText(m_groceryListItem.getNotes());
        }

        m_tvNotes.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every keystroke; clearing the field stores an empty string, not null.
                m_groceryListItem.setNotes(s.toString());
            }
        });

        // Focus gain opens the keyboard, and focus loss closes it and refreshes the host list
        // once, not once per keystroke.
        m_tvNotes.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // We should check to be safe
                if (v == m_tvNotes) {
                    // See if we're activating it.
                    if (hasFocus) {
                        // Yup.
                        InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(m_tvNotes, InputMethodManager.SHOW_FORCED);
                    }
                    else {
                        // Nope. So close the keyboard.
                        InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(m_tvNotes.getWindowToken(), 0);
                        // The row in the host list is redrawn only when the user leaves the field.
                        m_listener.notifyDataSetChanged();
                    }
                }
            }
        });

        // A view that already has focus gets no new focus event when tapped again, so the click
        // also asks for the keyboard.
        m_tvNotes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(m_tvNotes, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    /**
     * The amount field holds only the number. The unit belongs to the measure spinner, and the
     * minus and plus buttons change the amount through the item.
     */
    private void setupAmount() {

        // First, find the number.
        Measure amount = m_groceryListItem.getAmount();
        if (amount != null) {
            // Only the numeric part is shown; the unit is shown by selecting it in the measure
            // spinner.
            m_tvAmount.setText(amount.getAmount().toString());
        }

        m_tvAmount.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilds the whole Measure from the field text on each change. Example: amount 2
                // cup, user types 3 → Measure(3, cup). No amount and text "2" → Measure(2, no
                // unit). No amount and empty text → stays null.
                Measure amount = m_groceryListItem.getAmount();
                // If nothing exists yet, and we have an amount, create a new measure out of the overridden amount.
                if (amount == null) {
                    if (!TextUtils.isEmpty(s)) {
                        amount = Measure.generate(Number.generate(s.toString()), null, m_groceryListItem.getMeasureType());
                    }
                }
                // Otherwise, only update it if there's something there or there was something there.
                else  {
                    // Clearing the text of an amount that has no unit drops the amount completely.
                    // If a unit is set, the unit is kept and only the number is rebuilt from the
                    // text.
                    if (TextUtils.isEmpty(s) && TextUtils.isEmpty(amount.getMeasure())) {
                        amount = null;
                    }
                    else {
                        amount = Measure.generate(Number.generate(s.toString()), amount.getMeasure(), m_groceryListItem.getMeasureType());
                    }
                }
                // Called even when the amount stays null, so the item always holds what the field
                // shows.
                m_groceryListItem.overrideAmount(amount);
                // Unlike the notes and description fields, the host list is refreshed on every
                // keystroke here.
                m_listener.notifyDataSetChanged();
            }
        });

        m_tvAmount.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // We should check to be safe
                if (v == m_tvAmount) {
                    // See if we're activating it.
                    if (hasFocus) {
                        // Yup.
                        InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(m_tvAmount, InputMethodManager.SHOW_FORCED);
                    }
                    else {
                        // Nope. So close the keyboard.
                        InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(m_tvAmount.getWindowToken(), 0);
                        m_listener.notifyDataSetChanged();
                    }
                }
            }
        });

        m_tvAmount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(m_tvAmount, InputMethodManager.SHOW_FORCED);
            }
        });

        // The minus button does nothing while the item has no amount.
        Button decButton = (Button)ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_dec_amount);
        decButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_groceryListItem.getAmount() != null) {
                    m_groceryListItem.decrementAmount();
                    // A zero result is shown as an empty field. setText runs the amount watcher
                    // above. Example: 1 with no unit → decrement to 0 → field cleared → the
                    // watcher sees empty text and no unit → amount set to null.
                    if (m_groceryListItem.getAmount().getAmount().doubleValue() != 0.0) {
                        m_tvAmount.setText(m_groceryListItem.getAmount().getAmount().toString());
                    }
                    else {
                        m_tvAmount.setText("");
                    }
                    // Adjust spinner.
                    setMeasureSpinner();
                }
            }
        });
        // The plus button increments and shows the result. setText again runs the amount watcher,
        // which rebuilds the Measure from that text and keeps the current unit.
        Button incButton = (Button)ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_inc_amount);
        incButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                m_groceryListItem.incrementAmount();
                m_tvAmount.setText(m_groceryListItem.getAmount().getAmount().toString());
                // Adjust spinner.
                setMeasureSpinner();
            }
        });

    }

    /**
     * The field shows a count only for count items whose count is above zero; otherwise it starts
     * blank.
     */
    private void setupQuantity() {

        // First, find the number.
        if (m_groceryListItem.isCountItem() && m_groceryListItem.getCount().doubleValue() > 0.0) {
            m_tvQuantity.setText(m_groceryListItem.getCount().toString());
        }

        m_tvQuantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change parses the text into a Number and overrides the count. Only the
                // sub-item list below is redrawn here; the host list waits for focus loss.
                Number count = Number.generate(s.toString());
                m_groceryListItem.overrideCount(count);
                ((ArrayAdapter)m_lvItems.getAdapter()).notifyDataSetChanged();
            }
        });

        m_tvQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v == m_tvQuantity) {
                    if (hasFocus) {
                        InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(m_tvQuantity, InputMethodManager.SHOW_FORCED);
                    }
                    else {
                        // Nope. So close the keyboard.
                        InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(m_tvQuantity.getWindowToken(), 0);
                        m_listener.notifyDataSetChanged();
                    }
                }
            }
        });

        m_tvQuantity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(m_tvQuantity, InputMethodManager.SHOW_FORCED);
            }
        });

        Button decButton = (Button)ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_dec_qty);
        decButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A count of zero is shown as an empty field. Either setText runs the quantity
                // watcher, which overrides the count again from the shown text.
                m_groceryListItem.decrementCount();
                if (m_groceryListItem.getCount().doubleValue() != 0.0) {
                    m_tvQuantity.setText(m_groceryListItem.getCount().toString());
                }
                else {
                    m_tvQuantity.setText("");
                }
            }
        });
        Button incButton = (Button)ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_inc_qty);
        incButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Increments, then shows the new count; the watcher then overrides the count from
                // that same text.
                m_groceryListItem.incrementCount();
                m_tvQuantity.setText(m_groceryListItem.getCount().toString());
            }
        });
    }

    /**
     * Each edit writes the description and marks the text as changed. saveItem checks that flag to
     * send an unparsed item to the host for parsing.
     */
    private void setupDescription() {
        m_tvDescription.setText(m_groceryListItem.getDescription());

        m_tvDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                m_groceryListItem.setDescription(s.toString());
                // A package type change sets this same flag, so both kinds of edit follow the same
                // save path.
                m_groceryListItem.setTextChanged();
            }
        });

        m_tvDescription.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // We should check to be safe
                if (v == m_tvDescription) {
                    // See if we're activating it.
                    if (hasFocus) {
                        // Yup.
                        InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(m_tvDescription, InputMethodManager.SHOW_FORCED);
                    }
                    else {
                        // Nope. So close the keyboard.
                        InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(m_tvDescription.getWindowToken(), 0);
                        m_listener.notifyDataSetChanged();
                    }
                }
            }
        });

        m_tvDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(m_tvDescription, InputMethodManager.SHOW_FORCED);
            }
        });
    }

    /**
     * With no toolbar, neither the menu nor the nav button is set up. The save, favourite, delete
     * and move actions are all handled in one switch on the content-toolbar ids.
     */
    private void setupToolbar() {
        if (m_toolbar != null) {

            // Inflate our menu.
            if (m_position == NO_POSITION) {
                m_toolbar.inflateMenu(R.menu.shoppinglist_item_edit_content_toolbar);
            }
            else {
                // Regular case.
                m_toolbar.inflateMenu(R.menu.shoppinglist_item_edit_toolbar);
            }

            // Add the nav button.
            m_toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
            // Cancel does not undo field edits; the watchers have already written them into the
            // item. It only clears the dirty flag before closing.
            m_toolbar.setNavigationContentDescription(R.string.button_text_cancel);
            m_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_groceryListItem.setDirty(false);
                    m_listener.close(m_position);
                }
            });
            m_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.shoppinglist_item_content_toolbar_save:
                            // Any view in the window supplies the same window token, so the
                            // description field's token closes the keyboard wherever focus is.
                            InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(m_tvDescription.getWindowToken(), 0);
                            // Sanity Check - if the amount is 0, then it makes no sense to have the amount saved at all.
                            if (m_groceryListItem.getAmount() != null &&  m_groceryListItem.getAmount().getAmount() != null && m_groceryListItem.getAmount().getAmount().doubleValue() == 0.0) {
                                // Example: amount 0 cup → the whole amount, unit included, is
                                // removed before closing.
                                m_groceryListItem.overrideAmount(null);
                            }
                            // The host decides in close what to do with a dirty item; this handler
                            // itself writes nothing to the database.
                            m_groceryListItem.setDirty(true);
                            m_listener.close(m_position);
                            break;
                        case R.id.shoppinglist_item_content_toolbar_fav:
                            // Fails if there's no product attached.
                            if (m_groceryListItem.getProduct() != null) {
                                // The favourite flag lives on the product and is saved at once,
                                // separately from the form's save action.
                                m_groceryListItem.getProduct().setFav(!m_groceryListItem.getProduct().isFav());
                                saveItem(m_groceryListItem);
                            }
                            else {
                                // Items without a product cannot be favourited; a one-button
                                // dialog explains this and nothing changes.
                                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                                builder.setTitle(R.string.add_product_fav_fail_title);
                                builder.setMessage(R.string.add_product_fav_fail_body);
                                builder.setNeutralButton(R.string.button_text_ok, null);
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                            break;
                        case R.id.shoppinglist_item_content_toolbar_delete:
                            m_listener.deleteGroceryListItem(m_groceryListItem);
                            break;
                        case R.id.shoppinglist_item_content_toolbar_move:
                            m_listener.move(m_groceryListItem, m_position);
                            break;
                    }
                    // Returns true for any menu id, so every click counts as handled.
                    return true;
                }
            });
            // Sets the starting icon from the product's favourite state. findItem returns null
            // when the inflated menu has no favourite entry.
            if (m_groceryListItem.getProduct() != null && m_groceryListItem.getProduct().isFav()) {
                // Need to set the favorite icon to on color.
                MenuItem favItem = m_toolbar.getMenu().findItem(R.id.shoppinglist_item_content_toolbar_fav);
                if (favItem != null) {
                    favItem.setIcon(R.drawable.ic_icon_favorite_on);
                }
            }
        }

    }

    /**
     * Lists the item's sub-items, hiding those flagged deleted without removing them from the
     * backing list. Does nothing if the item has no sub-item list.
     */
    private void setupListItems() {
        if (m_lvItems != null && m_groceryListItem.getItems() != null) {
            ArrayAdapter<GroceryItem> itemAdapter = new ArrayAdapter<GroceryItem>(
                    m_context, android.R.layout.simple_list_item_2, android.R.id.text1, m_groceryListItem.getItems()) {

                @Override
                public int getCount() {
                    int count = 0;
                    for (int i = 0; i < super.getCount(); i++) {
                        GroceryItem item = super.getItem(i);
                        if (!item.isDeleted()) {
                            count++;
                        }
                    }
                    return count;
                }

                @Override
                public GroceryItem getItem(int position) {
                    int count = 0;
                    GroceryItem item = null;
                    for (int i = 0; i < super.getCount(); i++) {
                        GroceryItem groceryItem = super.getItem(i);
                        if (!groceryItem.isDeleted()) {
                            count++;
                        }
                        // Because position starts at 0 for first item and count starts at 1 for first item (if it's there)
                        // this works out.
                        if (count - 1 == position) {
                            item = super.getItem(i);
                            break;
                        }
                    }
                    return item;
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // ArrayAdapter's own getView calls the overridden getItem, so the recycled row
                    // is bound to the visible item; text1 is then set explicitly.
                    View view = super.getView(position, convertView, parent);
                    // Set the item text.
                    TextView tvAmount = (TextView) ViewHolder.get(view, android.R.id.text1);
                    tvAmount.setText(getItem(position).toString());

                    // Set the recipe title or "Manually added."
                    TextView tvItemTitle = (TextView) ViewHolder.get(view, android.R.id.text2);
                    final GroceryItem groceryItem = getItem(position);
                    final String recipeID = groceryItem.getItemRecipeId();
                    if (recipeID != null) {
                        // Looks up the recipe on each getView call. A recipe id with no stored
                        // recipe is shown the same way as a manually added item.
                        Recipe recipe = ChefTapDBAdapter.getInstance(parent.getContext()).getRecipeNoItems(recipeID, true);
                        if (recipe != null) {
                            tvItemTitle.setText(recipe.getTitle());
                        }
                        else {
                            tvItemTitle.setText(R.string.shoppinglist_item_content_manually_added);
                        }
                    }
                    else {
                        tvItemTitle.setText(R.string.shoppinglist_item_content_manually_added);
                    }

                    // Set up the onclick.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                            String title = String.format(m_context.getString(R.string.shoppinglist_subitem_dialog_title), groceryItem.toString());
                            builder.setTitle(title);

                            final String[] items;
                            final Recipe recipe = ChefTapDBAdapter.getInstance(v.getContext()).getRecipeNoItems(groceryItem.getItemRecipeId(), true);
                            if (recipe != null) {
                                items = m_context.getResources().getStringArray(R.array.shoppinglist_recipe_subitem_options);
                                // The second recipe option is a format string filled with the
                                // recipe title.
                                items[1] = String.format(items[1], recipe.getTitle());
                            }
                            else {
                                items = m_context.getResources().getStringArray(R.array.shoppinglist_manual_subitem_options);
                            }

                            builder.setItems(items, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch(which) {
                                        case 0:
                                            // getCount() counts only the sub-items the adapter
                                            // shows, not those flagged deleted. When no
                                            // other item remains, the whole list item is deleted
                                            // instead of just this one.
                                            if (getCount() > 1) {
                                                if (m_listener != null) {
                                                    m_listener.deleteGroceryItem(groceryItem);
                                                }
                                            }
                                            // If there are no more items, delete the list item, too.
                                            else {
                                                if (m_listener != null) {
                                                    m_listener.deleteGroceryListItem(m_groceryListItem);
                                                }
                                            }
                                            // In either case the form is closed and the list
                                            // reloaded, so it never stays open on a list item that
                                            // was just deleted.
                                            if (m_listener != null) {
                                                m_listener.close(m_position);
                                                m_listener.reloadGroceryList();
                                            }
                                            break;
                                        case 1:
                                            if (m_listener != null) {
                                                // Removes the ingredients that this recipe added to
                                                // the list the item belongs to.
                                                m_listener.deleteRecipeIngredients(m_groceryListItem.getListId(), recipe.getId());
                                            }
                                            break;
                                        case 2:
                                            // View recipe.
                                            Intent intent = new Intent(m_context, RecipeActivity.class);
                                            // The recipe activity receives the recipe id under
                                            // this extra key.
                                            intent.putExtra("com.cheftap.recipe_id", recipe.getId());
                                            m_context.startActivity(intent);
                                            break;
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.button_text_cancel, null);
                            AlertDialog dialog = builder.create();
                            ThemeUtils.dialogCrowbar(m_context, dialog);
                            dialog.show();
                        }
                    });
                    return view;
                }
            };
            m_lvItems.setAdapter(itemAdapter);
        }
    }

    /**
     * Spinner entries are the database departments in their stored order, with an unknown entry
     * appended last. Index i therefore matches groceryDepartments index i, and the final index
     * means unknown.
     */
    private void setupAisle() {
        if (m_spinnerAisle != null) {
            ArrayList<String> departments = new ArrayList<>();

            ChefTapDBAdapter database = ChefTapDBAdapter.getInstance(m_context);
            ArrayList<GroceryDepartment> groceryDepartments = database.getGroceryDepartments();

            for (GroceryDepartment department : groceryDepartments) {
                departments.add(department.getName());
            }
            departments.add(new GroceryDepartment(ClassResult.CLASSES.UNKNOWN).getName());
            ArrayAdapter<String> departmentsAdapter = new ArrayAdapter<>(m_context, android.R.layout.simple_spinner_item, departments);
            departmentsAdapter.setDropDownViewResource(R.layout.spinner_view_white_background);
            m_spinnerAisle.setAdapter(departmentsAdapter);
            // Removing any listener before setSelection keeps the programmatic selection from
            // being treated as a user choice.
            m_spinnerAisle.setOnItemSelectedListener(null);

            GroceryDepartment dept = m_groceryListItem.getDepartment();
            if (dept != null) {
                // Find the department.
                for (int index = 0; index < departments.size(); index++) {
                    // Matched by name; a department whose name is not in the list leaves the
                    // selection unset.
                    if (departments.get(index).equals(dept.getName())) {
                        m_spinnerAisle.setSelection(index);
                        break;
                    }
                }
            }
            // Otherwise, default to "unknown"
            else {
                m_spinnerAisle.setSelection(departmentsAdapter.getCount()-1);
            }


            final int initialSelection = m_spinnerAisle.getSelectedItemPosition();
            // A one-element array, because the anonymous listener can only capture final locals
            // yet must clear this flag after the first callback.
            final boolean[] initialPending = {true};
            m_spinnerAisle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The first callback after layout only reports the initial selection.
                    if (initialPending[0]) {
                        initialPending[0] = false;
                        // If the first callback reports a position other than the initial one, it
                        // falls through and is handled as a real change.
                        if (position == initialSelection) {
                            return;
                        }
                    }
                    ChefTapDBAdapter database = ChefTapDBAdapter.getInstance(m_context);
                    // The departments are read again and are expected to be in the same order as
                    // when the spinner was filled.
                    ArrayList<GroceryDepartment> groceryDepartments = database.getGroceryDepartments();

                    GroceryDepartment department;
                    try {
                        // Update the item's department
                        department = groceryDepartments.get(position);
                    }
                    // Otherwise, use "unknown".
                    catch (Throwable t) {
                        department = new GroceryDepartment(ClassResult.CLASSES.UNKNOWN);
                    }
                    // Only do it if there's a mismatch.
                    if (m_groceryListItem.getDepartment() == null || !m_groceryListItem.getDepartment().getId().equals(department.getId())) {
                        m_groceryListItem.setDepartment(department);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    private void setupPackageType() {
        if (m_spinnerPackageType != null) {
            // This list backs the adapter, so appending to it below adds a spinner entry.
            final ArrayList<String> packageTypes = Product.getPackageSuggestions();
            ArrayAdapter<String> packageAdapter = new ArrayAdapter<>(m_context, android.R.layout.simple_spinner_item, packageTypes);
            packageAdapter.setDropDownViewResource(R.layout.spinner_view_white_background);

            m_spinnerPackageType.setAdapter(packageAdapter);
            m_spinnerPackageType.setOnItemSelectedListener(null);
            if (m_groceryListItem.getProduct() != null && m_groceryListItem.getProduct().getPackageType() != null) {
                boolean existing = false;
                for (int i = 0; i < packageTypes.size(); i++) {
                    if (packageTypes.get(i).equals(m_groceryListItem.getProduct().getPackageType())) {
                        existing = true;
                        m_spinnerPackageType.setSelection(i);
                        break;
                    }
                }
                // Didn't find it? Add it.
                if (!existing) {
                    // An unknown type is appended and selected so the spinner can still show the
                    // product's current package.
                    packageTypes.add(m_groceryListItem.getProduct().getPackageType());
                    packageAdapter.notifyDataSetChanged();
                    m_spinnerPackageType.setSelection(packageTypes.size()-1);
                }
            }
            // When the selection matches the product's type, as when the current type is
            // re-reported, nothing happens.
            m_spinnerPackageType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    GroceryListItem groceryListItem = m_groceryListItem;
                    Product product = groceryListItem.getProduct();
                    if (product == null) {
                        // Without a product, choosing any entry other than the first only shows a
                        // dialog.
                        if (position != 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                            builder.setTitle(R.string.change_package_type_fail_title);
                            builder.setMessage(R.string.change_package_type_fail_body);
                            builder.setNeutralButton(R.string.button_text_ok, null);
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    }
                    // Only do something if there's been a change.
                    else if (!packageTypes.get(position).equals(product.getPackageType())) {

                        boolean fromRecipes = false;
                        // An item counts as coming from recipes if at least one of its sub-items
                        // carries a recipe id.
                        for (GroceryItem groceryItem : m_groceryListItem.getItems()) {
                            if (groceryItem.getItemRecipeId() != null) {
                                fromRecipes = true;
                                break;
                            }
                        }

                        // Recipe-sourced items whose current type is a standard suggestion need
                        // confirmation; the new product is built only to name the change in the
                        // dialog.
                        if (fromRecipes && Product.getPackageSuggestions().contains(product.getPackageType())) {

                            final Product newProduct = Product.generate(m_context, product.getName(), packageTypes.get(position), null);

                            AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                            builder.setTitle(R.string.change_package_type_confirm_title);
                            String body = String.format(m_context.getString(R.string.change_package_type_confirm_body), product.toString(), newProduct.toString());
                            builder.setMessage(body);
                            builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The change is applied only on confirmation. It marks the
                                    // item dirty and text-changed, just as the direct path below
                                    // does.
                                    m_groceryListItem.getProduct().setPackageType(packageTypes.get(position));
                                    m_groceryListItem.setDirty(true);
                                    m_groceryListItem.setTextChanged();
                                }
                            });
                            builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel moves the spinner back to the product's current type,
                                    // looked up in a fresh suggestion list.
                                    ArrayList<String> packageTypes = Product.getPackageSuggestions();
                                    if (m_groceryListItem.getProduct() != null && m_groceryListItem.getProduct().getPackageType() != null) {
                                        for (int i = 0; i < packageTypes.size(); i++) {
                                            if (packageTypes.get(i).equals(m_groceryListItem.getProduct().getPackageType())) {
                                                m_spinnerPackageType.setSelection(i);
                                                break;
                                            }
                                        }
                                    }
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        }
                        else {
                            // Without recipe sub-items, or when the current type is not a standard
                            // suggestion, the new type is applied at once.
                            product.setPackageType(packageTypes.get(position));
                            m_groceryListItem.setDirty(true);
                            m_groceryListItem.setTextChanged();
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * The spinner lists the measure units, and an empty entry stands for no unit.
     * setMeasureSpinner selects the current unit before the listener is attached.
     */
    private void setupMeasure() {
        if (m_spinnerMeasure != null) {
            final ArrayList<String> measureTypes = Measure.getMeasureTypes();
            ArrayAdapter<String> packageAdapter = new ArrayAdapter<>(m_context, android.R.layout.simple_spinner_item, measureTypes);
            packageAdapter.setDropDownViewResource(R.layout.spinner_view_white_background);

            m_spinnerMeasure.setAdapter(packageAdapter);
            m_spinnerMeasure.setOnItemSelectedListener(null);
            setMeasureSpinner();
            m_spinnerMeasure.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
                    // See what it was before.
                    Measure amount = m_groceryListItem.getAmount();
                    // Check this one, too.
                    String newType = Measure.getMeasureTypes().get(position);
                    // If there was no amount before, or it was null, and there's an selection there, generate an amount for that. Otherwise, do nothing.
                    if (amount == null) {
                        if (!TextUtils.isEmpty(newType)) {
                            amount = Measure.generate(Number.generate(0), newType, m_groceryListItem.getMeasureType());
                            m_groceryListItem.overrideAmount(amount);
                            m_listener.notifyDataSetChanged();
                        }
                    }
                    else {
                        // Removing the measure?
                        if (TextUtils.isEmpty(newType)) {
                            // Only if there's a valid amount. Otherwise, drop it from the item.
                            if (amount.getAmount() == null || amount.getAmount().doubleValue() == 0.0) {
                                amount = null;
                            }
                            else {
                                // The new Measure gets a clone of the old number, not the old
                                // Number object.
                                amount = Measure.generate(amount.getAmount().clone(), null, m_groceryListItem.getMeasureType());
                            }
                        }
                        else {
                            // Update the measure type. If there's no amount set, start from 0.

                            Number newAmount;
                            if (amount.getAmount() != null) {
                                newAmount = amount.getAmount().clone();
                            }
                            else {
                                newAmount = Number.generate(0);
                            }
                            // Example: 2 with no unit, pick cup → Measure(2, cup). If the amount
                            // has no number, it starts from 0.
                            amount = Measure.generate(newAmount, newType, m_groceryListItem.getMeasureType());
                        }
                        m_groceryListItem.overrideAmount(amount);
                        m_listener.notifyDataSetChanged();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
    }

    /**
     * Selects the spinner entry whose text equals the amount's unit. No amount, a null unit or an
     * unlisted unit leaves the selection unchanged. Called during setup and after each minus or
     * plus on the amount.
     */
    private void setMeasureSpinner() {
        ArrayList<String> measureTypes = Measure.getMeasureTypes();
        // Select the item's current measure.
        if (m_groceryListItem.getAmount() != null) {
            for (int i = 0; i < measureTypes.size(); i++) {
                if (measureTypes.get(i).equals(m_groceryListItem.getAmount().getMeasure())) {
                    m_spinnerMeasure.setSelection(i);
                    break;
                }
            }
        }
    }
}
