/*
 * Binds an edit form for one GroceryListItem to the views under a root view, and writes each edit
 * straight into that item. Every text field and spinner gets a listener that updates the item, and
 * the form reports to the host through ShoppingListItemEditListener: close, refresh, move, delete
 * and save. The toolbar menu shows either save, favourite, delete and move actions or a different
 * menu, depending on whether a list position was given. The nested list shows the item's grocery
 * sub-items with deleted ones hidden, and each row opens a dialog with per-item actions. Setup
 * runs once, from the constructor.
 */
package com.tormedor.cheftap.ui.grocerylist;

import android.content.Context;
import android.content.Intent;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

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
import com.tormedor.cheftap.ui.recipedisplay.RecipeActivity;
import com.tormedor.cheftap.utils.ViewHolder;
import com.tormedor.cheftap.widgets.NonScrollableListView;

import java.util.ArrayList;

/**
 * Holds no data of its own besides the edited item and view references; every change is made on
 * m_groceryListItem, which the host also holds, so the host sees edits even before save.
 */
public class ShoppingListItemEditController
{
    private static final String LOG_TAG = ShoppingListItemEditController.class.getSimpleName();
    /**
     * Passed as the position when the item has no row in the list; setupToolbar then inflates
     * shoppinglist_item_edit_content_toolbar instead of shoppinglist_item_edit_toolbar.
     */
    public static final int NO_POSITION = -1;

    /**
     * Callbacks the host implements. The controller never closes itself, deletes rows or reloads
     * the list; it asks the host through these.
     */
    public interface ShoppingListItemEditListener
    {
        void close(int position);
        void notifyDataSetChanged();
        void move(GroceryListItem item, int position);
        void deleteGroceryListItem(GroceryListItem item);
        void deleteGroceryItem(GroceryItem item);
        void reloadGroceryList();
        /**
         * Receives the list id and recipe id, so the host can remove every ingredient of one
         * recipe from one list.
         */
        void deleteRecipeIngredients(String listId, String recipeId);
        /**
         * Used by saveItem instead of the database save when the item is unparsed and its text has
         * been edited.
         */
        void saveUnparsedItem(GroceryListItem item);
    }

    private final Context m_context;
    private final GroceryListItem m_groceryListItem;
    /**
     * Handed back unchanged to close and move, so the host knows which row the form belongs to.
     */
    private int m_position;
    private final View m_rootView;
    private TextView m_tvDescription;
    private TextView m_tvQuantity;
    private TextView m_tvAmount;
    private TextView m_tvNotes;
    private Toolbar m_toolbar;
    private Spinner m_spinnerAisle;
    private Spinner m_spinnerPackageType;
    private Spinner m_spinnerMeasure;
    private NonScrollableListView m_lvItems;
    private final ShoppingListItemEditListener m_listener;

    /**
     * Wires every listener at once, so the root view must already hold the edit layout when the
     * controller is built.
     */
    public ShoppingListItemEditController(Context context, GroceryListItem groceryListItem, int position, View rootView, ShoppingListItemEditListener listener)
    {
        m_context = context;
        m_groceryListItem = groceryListItem;
        m_listener = listener;
        m_position = position;
        m_rootView = rootView;

        setupEditView();

    }

    private void setupEditView()
    {
        // With a null view or item, setup stops here and every view field stays null; the
        // controller then does nothing.
        if(null == m_rootView || null == m_groceryListItem)
            return;

        m_toolbar = ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_toolbar);
        m_tvDescription = ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_description);
        m_tvQuantity = ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_qty_text);
        m_tvAmount = ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_amount_text);
        m_spinnerMeasure = ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_measure);
        m_spinnerPackageType = ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_pkg_type);
        m_spinnerAisle = ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_aisle_spinner);
        m_tvNotes = ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_notes);
        m_lvItems = ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_grocery_items);

        // Order matters in two places. setupQuantity's watcher reaches m_lvItems's adapter, which
        // only setupListItems creates. setupToolbar reads m_tvDescription, which is already
        // assigned above.
        setupToolbar();
        setupDescription();
        setupQuantity();
        setupAmount();
        setupMeasure();
        setupPackageType();
        setupAisle();
        setupNotes();
        setupListItems();
    }

    /**
     * Copies the notes into the field, then mirrors every keystroke back into the item. The focus
     * and click handling is the same for all four text fields.
     */
    private void setupNotes()
    {
        // Empty or null notes leave the field's layout text in place rather than setting blank
        // text.
        if(false == TextUtils.isEmpty(m_groceryListItem.getNotes()))
            m_tvNotes.setText(m_groceryListItem.getNotes());
        m_tvNotes.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Stores the whole text on every change, so the item always matches what the field
                // shows.
                m_groceryListItem.setNotes(s.toString());
            }
        });
        // Shows the soft keyboard on focus. On blur it hides the keyboard and calls
        // notifyDataSetChanged, so the host list redraws with the edited value.
        m_tvNotes.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (v == m_tvNotes)
            {
                if (hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(m_tvNotes, InputMethodManager.SHOW_FORCED);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(m_tvNotes.getWindowToken(), 0);
                    m_listener.notifyDataSetChanged();
                }
            }
        });
        // Also shows the keyboard on a click, because tapping a field that already has focus fires
        // no focus change.
        m_tvNotes.setOnClickListener(v ->
        {
            final InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(m_tvNotes, InputMethodManager.SHOW_FORCED);
        });
    }

    /**
     * Shows the numeric part of the item's Measure and rebuilds the Measure from the typed text.
     * The unit string and the item's measure type are kept.
     */
    private void setupAmount()
    {
        Measure measure = m_groceryListItem.getAmount();
        // Only the amount is shown here; the unit is shown by the measure spinner.
        if(null != measure)
            m_tvAmount.setText(measure.getAmount().toString());
        m_tvAmount.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Reads the current Measure on each change, so a unit picked in the measure
                // spinner in between is kept.
                Measure measure = m_groceryListItem.getAmount();
                if(null == measure)
                {
                    // With no Measure yet, empty text keeps it null. Typing "2" creates a Measure
                    // of amount 2 with no unit and the item's measure type.
                    if(TextUtils.isEmpty(s))
                    {
                        measure = null;;
                    }
                    else
                    {
                        measure = Measure.generate(Number.generate(s.toString()), null, m_groceryListItem.getMeasureType());
                    }
                }
                else
                {
                    // Drops the Measure only when both the text and the unit are empty. Clearing
                    // "2" with unit "cup" still gives a Measure, built from Number.generate("")
                    // with unit "cup".
                    if(TextUtils.isEmpty(s) && TextUtils.isEmpty(measure.getMeasure()))
                        measure = null;
                    else
                        measure = Measure.generate(Number.generate(s.toString()), measure.getMeasure(), m_groceryListItem.getMeasureType());
                }
                // overrideAmount replaces the item's amount, null included, and the host is told
                // so its row redraws.
                m_groceryListItem.overrideAmount(measure);
                m_listener.notifyDataSetChanged();
            }
        });
        m_tvAmount.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (v == m_tvAmount)
            {
                if (hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(m_tvAmount, InputMethodManager.SHOW_FORCED);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(m_tvAmount.getWindowToken(), 0);
                    m_listener.notifyDataSetChanged();
                }
            }
        });
        m_tvAmount.setOnClickListener(v ->
        {
            final InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(m_tvAmount, InputMethodManager.SHOW_FORCED);
        });
    }

    /**
     * Shows the count only for a count item whose count is above zero, so a zero count starts as a
     * blank field.
     */
    private void setupQuantity()
    {
        if(true == m_groceryListItem.isCountItem() && m_groceryListItem.getCount().doubleValue() > 0.0)
            m_tvQuantity.setText(m_groceryListItem.getCount().toString());
        m_tvQuantity.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Each edit parses the text into a Number and overrides the count. The sub-item
                // list's adapter is then refreshed, so its rows redraw.
                Number number = Number.generate(s.toString());
                m_groceryListItem.overrideCount(number);
                ((ArrayAdapter) m_lvItems.getAdapter()).notifyDataSetChanged();
            }
        });
        // Same keyboard show and hide rules as the notes field; losing focus also notifies the
        // host.
        m_tvQuantity.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (v == m_tvQuantity)
            {
                if (hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(m_tvQuantity, InputMethodManager.SHOW_FORCED);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(m_tvQuantity.getWindowToken(), 0);
                    m_listener.notifyDataSetChanged();
                }
            }
        });
        m_tvQuantity.setOnClickListener(v ->
        {
            final InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(m_tvQuantity, InputMethodManager.SHOW_FORCED);
        });
        Button b = ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_dec_qty);
        // Decrements through the item. The new count is then written to the field, and that text
        // runs back through the watcher above into overrideCount.
        b.setOnClickListener(v ->
        {
            m_groceryListItem.decrementCount();
            // A count that reaches exactly 0.0 is shown as a blank field, matching the initial
            // display rule.
            if(m_groceryListItem.getCount().doubleValue() != 0.0)
                m_tvQuantity.setText(m_groceryListItem.getCount().toString());
            else
                m_tvQuantity.setText("");
        });
        b = ViewHolder.get(m_rootView, R.id.shoppinglist_item_edit_inc_qty);
        // Increments and shows the result. Like decrement, the setText re-enters the watcher.
        b.setOnClickListener(v ->
        {
            m_groceryListItem.incrementCount();
            m_tvQuantity.setText(m_groceryListItem.getCount().toString());
        });
    }

    /**
     * Mirrors the description text into the item and records that the text was edited.
     */
    private void setupDescription()
    {
        m_tvDescription.setText(m_groceryListItem.getDescription());
        m_tvDescription.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                m_groceryListItem.setDescription(s.toString());
                // setTextChanged sets the flag that saveItem checks before sending an unparsed
                // item to saveUnparsedItem.
                m_groceryListItem.setTextChanged();
            }
        });
        m_tvDescription.setOnFocusChangeListener((v, hasFocus) ->
        {
            if (v == m_tvDescription)
            {
                if (hasFocus)
                {
                    InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(m_tvDescription, InputMethodManager.SHOW_FORCED);
                }
                else
                {
                    InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(m_tvDescription.getWindowToken(), 0);
                    m_listener.notifyDataSetChanged();
                }
            }
        });
        m_tvDescription.setOnClickListener(v ->
        {
            final InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(m_tvDescription, InputMethodManager.SHOW_FORCED);
        });
    }

    /**
     * Clears and re-inflates the menu and re-registers both listeners, so it can be called again,
     * as the favourite action does, to redraw the icons.
     */
    private void setupToolbar()
    {
        if(m_toolbar == null)
            return;

        // Without clearing, each extra call would add a second copy of the menu items.
        m_toolbar.getMenu().clear();
        // A missing position, NO_POSITION, picks the content-toolbar menu; any real position picks
        // the other menu.
        if(NO_POSITION == m_position)
            m_toolbar.inflateMenu(R.menu.shoppinglist_item_edit_content_toolbar);
        else
            m_toolbar.inflateMenu(R.menu.shoppinglist_item_edit_toolbar);
        m_toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
        m_toolbar.setNavigationContentDescription(R.string.button_text_cancel);
        // Cancel marks the item not dirty before asking the host to close, so the host can tell
        // cancel from save. Edits already written into the item are not rolled back here.
        m_toolbar.setNavigationOnClickListener((v) ->
        {
            m_groceryListItem.setDirty(false);
            m_listener.close(m_position);

        });
        m_toolbar.setOnMenuItemClickListener((item) ->
        {
            switch (item.getItemId())
            {
                case R.id.shoppinglist_item_content_toolbar_save:
                {
                    InputMethodManager imm = (InputMethodManager) m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(m_tvDescription.getWindowToken(), 0);
                    // A Measure whose amount is exactly 0.0 is dropped on save. For example,
                    // picking "cup" in the measure spinner creates amount 0; if no number is then
                    // typed, the item is saved with no amount.
                    if(null != m_groceryListItem.getAmount() && null != m_groceryListItem.getAmount().getAmount() && m_groceryListItem.getAmount().getAmount().doubleValue() == 0.0)
                        m_groceryListItem.overrideAmount(null);
                    // Dirty true is the signal to the host's close handler that changes should be
                    // kept.
                    m_groceryListItem.setDirty(true);
                    m_listener.close(m_position); // Save recorded changes & exit
                    break;
                }

                case R.id.shoppinglist_item_content_toolbar_fav:
                {
                    // Favourites belong to the Product, so an item with no product only gets an
                    // explanatory dialog.
                    if(null != m_groceryListItem.getProduct())
                    {
                        m_groceryListItem.getProduct().setFav(!m_groceryListItem.getProduct().isFav());
                        saveItem(m_groceryListItem);
                        // Rebuilds the toolbar so the favourite icon matches the new state.
                        setupToolbar();
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                        builder.setTitle(R.string.add_product_fav_fail_title);
                        builder.setMessage(R.string.add_product_fav_fail_body);
                        builder.setPositiveButton(R.string.button_text_ok, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                    break;
                }

                case R.id.shoppinglist_item_content_toolbar_delete:
                {

                    // The host decides what happens to the open form after the delete; nothing
                    // here closes it.
                    m_listener.deleteGroceryListItem(m_groceryListItem);
                    break;
                }

                case R.id.shoppinglist_item_content_toolbar_move:
                {
                    m_listener.move(m_groceryListItem, m_position);
                    break;
                }
            }
            return true;
        });

        // The "on" icon is set only when favourited. The freshly inflated menu carries its default
        // icon otherwise, and findItem may return null when the inflated menu lacks the favourite
        // item.
        if(m_groceryListItem.getProduct() != null && m_groceryListItem.getProduct().isFav())
        {
            MenuItem item = m_toolbar.getMenu().findItem(R.id.shoppinglist_item_content_toolbar_fav);
            if(item != null)
                item.setIcon(R.drawable.ic_icon_favorite_on_24dp);
        }

    }

    /**
     * Lists the item's GroceryItems with deleted ones filtered out by overriding getCount and
     * getItem. The rows show either their source recipe or "manually added".
     */
    private void setupListItems()
    {
        // An item with no sub-item list gets no adapter here. The quantity watcher, which casts
        // this adapter, relies on one being set.
        if(m_lvItems == null || null == m_groceryListItem.getItems())
            return;

        ArrayAdapter groceryListItemsAdapter = new ArrayAdapter<GroceryItem>(m_context, android.R.layout.simple_list_item_2, android.R.id.text1, m_groceryListItem.getItems())
        {
            @Override
            public int getCount()
            {
                // Counts only items not flagged deleted. Items [A, B deleted, C] give a count of
                // 2.
                int count = 0;
                for(int i = 0; i < super.getCount(); i++)
                {
                    GroceryItem gi = super.getItem(i);
                    if(false == gi.isDeleted())
                        count++;
                }
                return count;
            }

            @Override
            public GroceryItem getItem(int position)
            {
                // Maps a visible position to the backing index. For [A, B deleted, C], getItem(1)
                // passes A with visibleCount 1, skips B still at 1, and returns C when
                // visibleCount reaches 2.
                int visibleCount = 0;
                for(int i = 0; i < super.getCount(); i++)
                {
                    GroceryItem gi = super.getItem(i);
                    if(false == gi.isDeleted()) // Skip deleted items
                        visibleCount++;
                    if((visibleCount - 1) == position)
                        return super.getItem(i);
                }
                return null;
            }

            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
            {
                // The title is then set explicitly from the filtered getItem, so it shows the
                // visible item for this position.
                View view = super.getView(position, convertView, parent);
                final TextView title = ViewHolder.get(view, android.R.id.text1);
                title.setText(getItem(position).toString());
                final TextView sub = ViewHolder.get(view, android.R.id.text2);
                final GroceryItem item = getItem(position);
                String recipeId = item.getItemRecipeId();
                // A recipe id that no longer matches a stored recipe falls back to the same
                // "manually added" text as no id.
                if(null != recipeId)
                {
                    // Reads the database on the UI thread for every row drawn.
                    Recipe recipe = ChefTapDBAdapter.getInstance(parent.getContext()).getRecipeNoItems(recipeId, true);
                    if(null != recipe)
                        sub.setText(recipe.getTitle());
                    else
                        sub.setText(R.string.shoppinglist_item_content_manually_added);
                }
                else
                {
                    sub.setText(R.string.shoppinglist_item_content_manually_added);
                }

                // The row click builds a fresh dialog each time. Its options depend on whether the
                // item's recipe is still found.
                view.setOnClickListener((v)->
                {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                    String msg = String.format(m_context.getString(R.string.shoppinglist_subitem_dialog_title), item.toString());
                    builder.setTitle(msg);

                    String[] options;
                    // A null recipe id and a recipe that is not found both lead to the manual
                    // options array.
                    final Recipe recipe = ChefTapDBAdapter.getInstance(v.getContext()).getRecipeNoItems(item.getItemRecipeId(), true);
                    if(null != recipe)
                    {
                        options = m_context.getResources().getStringArray(R.array.shoppinglist_recipe_subitem_options);
                        // The second recipe option is a format string filled with the recipe
                        // title.
                        options[1] = String.format(options[1], recipe.getTitle());
                    }
                    else
                    {
                        options = m_context.getResources().getStringArray(R.array.shoppinglist_manual_subitem_options);
                    }
                    builder.setItems(options,
                                         (dialog, which) ->
                                         {
                                             // The choice index lines up with the order in the
                                             // chosen string array: delete this item, delete all
                                             // of the recipe's items, open the recipe.
                                             switch (which)
                                             {
                                                 // With more than one visible sub-item only this
                                                 // GroceryItem is removed. With one left, the whole
                                                 // list item goes, so no empty item remains. Either
                                                 // way the form closes and the list reloads.
                                                 case 0:
                                                 {
                                                     // Delete item from the GroceryListItem
                                                     if(getCount() > 1)
                                                     {
                                                         if(null != m_listener)
                                                             m_listener.deleteGroceryItem(item);
                                                     }
                                                     else
                                                     {
                                                         if(null != m_listener)
                                                             m_listener.deleteGroceryListItem(m_groceryListItem);
                                                     }
                                                     if(null != m_listener)
                                                     {
                                                         m_listener.close(m_position);
                                                         m_listener.reloadGroceryList();
                                                     }
                                                     break;
                                                 }

                                                 // Removes the recipe's ingredients from this item's
                                                 // list through the host; the form itself stays open.
                                                 case 1:
                                                 {
                                                     // Delete all grocery items for this recipe
                                                     if(null != m_listener)
                                                         m_listener.deleteRecipeIngredients(m_groceryListItem.getListId(), recipe.getId(m_context));
                                                     break;
                                                 }

                                                 case 2:
                                                 {
                                                     // Open the recipe
                                                     Intent intent = new Intent(m_context, RecipeActivity.class);
                                                     // RecipeActivity receives the recipe id under the
                                                     // "com.cheftap.recipe_id" extra key.
                                                     intent.putExtra("com.cheftap.recipe_id", recipe.getId(m_context));
                                                     m_context.startActivity(intent);
                                                     break;
                                                 }
                                             }
                                         });

                    builder.setNegativeButton(R.string.button_text_cancel, null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                });

                return view;
            }
        };
        m_lvItems.setAdapter(groceryListItemsAdapter);
    }

    /**
     * Fills the aisle spinner with department names from the database plus an unknown entry at the
     * end. It selects the item's department, then writes later user choices back to the item.
     */
    private void setupAisle()
    {
        if(null == m_spinnerAisle)
            return;

        ArrayList<String> groceryDepartments = new ArrayList<>();
        // Spinner positions 0 to size-1 match this list's order. onItemSelected re-reads the list
        // and relies on the same order.
        ArrayList<GroceryDepartment> depts = ChefTapDBAdapter.getInstance(m_context).getGroceryDepartments();
        for(GroceryDepartment dept : depts)
            groceryDepartments.add(dept.getName());
        // Add in an unknown for general category
        GroceryDepartment unknownDept = new GroceryDepartment(ClassResult.CLASSES.UNKNOWN);
        // LEAVE THIS LAST; the selected item in the spinner is set based on the unknown dept
        groceryDepartments.add(unknownDept.getName());

        // Holds names only; positions are mapped back to GroceryDepartment objects in
        // onItemSelected.
        final ArrayAdapter categoryAdapter = new ArrayAdapter(m_context, android.R.layout.simple_spinner_item, groceryDepartments);
        categoryAdapter.setDropDownViewResource(R.layout.spinner_view_white_background);
        m_spinnerAisle.setAdapter(categoryAdapter);

        // Pre-set the aisle spinner
        m_spinnerAisle.setOnItemSelectedListener(null);
        // Matching is by name. A department whose name is not in the list leaves the spinner at
        // its default first entry.
        GroceryDepartment dept = m_groceryListItem.getDepartment();
        if(null != dept)
        {
            for(int i = 0; i < groceryDepartments.size(); i++)
            {
                String s = groceryDepartments.get(i);
                if(s.equals(dept.getName()))
                {
                    m_spinnerAisle.setSelection(i);
                    break;
                }
            }
        }

        else
        {
            // No department selects the last entry, the unknown department added above.
            m_spinnerAisle.setSelection(categoryAdapter.getCount()-1);
        }

        // Remembers the preset position so the first callback, which only reports the preset, can
        // be ignored.
        final int initialSelection = m_spinnerAisle.getSelectedItemPosition();
        // A one-element array, so the anonymous listener can clear the flag.
        final boolean[] initialPending = {true};
        m_spinnerAisle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The first callback after layout only reports the initial selection.
                if(initialPending[0])
                {
                    initialPending[0] = false;
                    // A first callback at a different position is a real user change and falls
                    // through.
                    if(position == initialSelection)
                        return;
                }
                GroceryDepartment dept;
                // Reloads the departments from the database on each selection rather than reusing
                // the setup list.
                ArrayList<GroceryDepartment> allDepts = ChefTapDBAdapter.getInstance(m_context).getGroceryDepartments();
                try
                {
                    // The unknown entry sits one past the last database department. With five
                    // departments, position 5 makes get throw, and the catch turns that into the
                    // unknown department.
                    dept = allDepts.get(position);
                }
                catch (Throwable t)
                {
                    dept = new GroceryDepartment(ClassResult.CLASSES.UNKNOWN);
                }
                // Re-selecting the item's current department leaves the item untouched.
                if( (null != m_groceryListItem.getDepartment()) && (m_groceryListItem.getDepartment().getId().equals(dept.getId())))
                        return; // It's still the same category; nothing to change here
                // Only the department changes. Neither dirty nor the text-changed flag is set
                // here.
                m_groceryListItem.setDepartment(dept);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Offers the package suggestions plus the product's own type when it is not among them. A
     * change is applied to the product directly, or after confirmation when recipe ingredients
     * depend on it.
     */
    private void setupPackageType()
    {
        if(null == m_spinnerPackageType)
            return;
        
        // This list is extended below, so packageTypes may end up one entry longer than a fresh
        // getPackageSuggestions.
        ArrayList<String> packageTypes = Product.getPackageSuggestions();
        ArrayAdapter<String> pkgAdapter = new ArrayAdapter<>(m_context, android.R.layout.simple_spinner_item, packageTypes);
        pkgAdapter.setDropDownViewResource(R.layout.spinner_view_white_background);
        m_spinnerPackageType.setAdapter(pkgAdapter);

        // Setup the package type
        m_spinnerPackageType.setOnItemSelectedListener(null);
        // Without a product or a package type the spinner stays at its first entry.
        boolean found = false;
        if(null != m_groceryListItem.getProduct() && null != m_groceryListItem.getProduct().getPackageType())
        {
            for(int i = 0; i < packageTypes.size(); i++)
            {
                String s = packageTypes.get(i);
                if(s.equals(m_groceryListItem.getProduct().getPackageType()))
                {
                    found = true;
                    m_spinnerPackageType.setSelection(i);
                    break;
                }
            }
            if(false == found)
            {
                // A custom type is appended as the last entry and selected, so it can be shown and
                // chosen again.
                packageTypes.add(m_groceryListItem.getProduct().getPackageType());
                pkgAdapter.notifyDataSetChanged();
                m_spinnerPackageType.setSelection(packageTypes.size()-1);
            }
        }

        // Unlike the aisle spinner, this listener does not skip the first callback. With a
        // product, a callback at the already-selected type matches the product's type and changes
        // nothing.
        m_spinnerPackageType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                Product product = m_groceryListItem.getProduct();
                if(null == product)
                {
                    // With no product, choosing any entry but the first shows a warning and
                    // changes nothing; the spinner keeps the chosen entry.
                    if(position != 0)
                    {
                        // You can't set a grocery item with no product, to a specific package type. Warn user
                        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                        builder.setTitle(R.string.change_package_type_fail_title);
                        builder.setMessage(R.string.change_package_type_fail_body);
                        builder.setPositiveButton(R.string.button_text_ok, null);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                }

                else
                {
                    // Check if the selection has changed
                    if(false == packageTypes.get(position).equals(product.getPackageType()))
                    {
                        // It has changed!
                        // If there are ingredients, we need to confirm the change.
                        boolean hasIngredients = false;
                        // A sub-item with a recipe id counts as a recipe ingredient, and that
                        // makes the change need confirmation.
                        for(GroceryItem item : m_groceryListItem.getItems())
                        {
                            String recipeId = item.getItemRecipeId();
                            if(null != recipeId)
                            {
                                hasIngredients = true;
                                break;
                            }
                        }
                        // Confirmation is asked only when the current type is a standard
                        // suggestion. A custom type is changed at once.
                        if(true == hasIngredients && Product.getPackageSuggestions().contains(product.getPackageType()))
                        {
                            // Builds a product only to render the old and new names in the
                            // message; it is not stored.
                            Product newProduct = Product.generate(m_context, product.getName(), packageTypes.get(position), null);
                            AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                            builder.setTitle(R.string.change_package_type_confirm_title);
                            String msg = String.format(m_context.getString(R.string.change_package_type_confirm_body), product.toString(), newProduct.toString());
                            builder.setMessage(msg);
                            // On OK the product's type changes, and the item is marked dirty and
                            // text-changed, like the direct path below.
                            builder.setPositiveButton(R.string.button_text_ok, (dialog, which) ->
                            {
                                // Indexes the spinner's own list, which may hold an appended
                                // custom type past the suggestions.
                                m_groceryListItem.getProduct().setPackageType(packageTypes.get(position));
                                m_groceryListItem.setDirty(true);
                                m_groceryListItem.setTextChanged();
                            });
                            // Cancel moves the spinner back to the product's current type,
                            // searching only the standard suggestions.
                            builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) ->
                            {
                                ArrayList<String> packageSuggestions1 = Product.getPackageSuggestions();
                                if(null != m_groceryListItem.getProduct() && null != m_groceryListItem.getProduct().getPackageType())
                                {
                                    for(int i = 0; i < packageSuggestions1.size(); i++)
                                    {
                                        String s = packageSuggestions1.get(i);
                                        if(s.equals(m_groceryListItem.getProduct().getPackageType()))
                                        {
                                            m_spinnerPackageType.setSelection(i);
                                            break;
                                        }
                                    }
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }

                        else
                        {
                            // Changes the product in place and flags the item, so saving and the
                            // unparsed-item check see the change.
                            product.setPackageType(packageTypes.get(position));
                            m_groceryListItem.setDirty(true);
                            m_groceryListItem.setTextChanged();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Offers the measure unit types and keeps the item's Measure in step with the chosen unit,
     * carrying over any amount already typed.
     */
    private void setupMeasure()
    {
        if(null == m_spinnerMeasure)
            return;

        // Suggest some weights for the measure
        ArrayList<String> measureTypes = Measure.getMeasureTypes();
        ArrayAdapter<String> measureAdapter = new ArrayAdapter<>(m_context, android.R.layout.simple_spinner_item, measureTypes);
        measureAdapter.setDropDownViewResource(R.layout.spinner_view_white_background);
        m_spinnerMeasure.setAdapter(measureAdapter);
        // The listener is removed before the preset selection and attached afterwards.
        m_spinnerMeasure.setOnItemSelectedListener(null);
        // Presets the spinner from the item's current unit before the listener is attached.
        setMeasureSpinner();
        m_spinnerMeasure.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // The unit is read by position from a fresh Measure.getMeasureTypes(), which must
                // keep the same order as the adapter's list.
                Measure measure = m_groceryListItem.getAmount();
                // New spinner selection
                String measureType = Measure.getMeasureTypes().get(position);
                if(null == measure) // No measure is set yet; create one for a non-empty selection
                {
                    // With no Measure, an empty unit changes nothing. A non-empty unit creates a
                    // Measure of amount 0 in that unit, which the save action drops again if the
                    // amount stays 0.
                    if (false == TextUtils.isEmpty(measureType))
                    {
                        Measure newMeasure = Measure.generate(Number.generate(0), measureType, m_groceryListItem.getMeasureType());
                        m_groceryListItem.overrideAmount(newMeasure);
                        m_listener.notifyDataSetChanged();
                    }
                }
                else
                {
                    if(TextUtils.isEmpty(measureType))
                    {
                        // An empty unit with no amount, or an amount of 0.0, removes the Measure
                        // entirely.
                        if(null == measure.getAmount() || measure.getAmount().doubleValue() == 0.0)
                        {
                            measure = null; // Remove the measure object
                        }
                        else
                        {
                            // An empty unit with a real amount keeps that amount, cloned, and
                            // clears the unit. For example, 2 cup becomes a bare 2.
                            Measure newMeasure = Measure.generate(measure.getAmount().clone(), null, m_groceryListItem.getMeasureType());
                            measure = newMeasure;
                        }
                    }
                    else
                    {
                        // A unit change keeps a cloned copy of the current amount, or 0 when there
                        // is none. For example, 2 cup becomes 2 tbsp.
                        Measure newMeasure = Measure.generate((null != measure.getAmount()) ? measure.getAmount().clone() :
                                Number.generate(0), measureType,
                                m_groceryListItem.getMeasureType());
                        measure = newMeasure;
                    }
                    // Only reached when a Measure already existed; the no-measure branch above
                    // stores its own result.
                    m_groceryListItem.overrideAmount(measure);
                    m_listener.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Selects the spinner entry whose text equals the item's current unit.
     */
    private void setMeasureSpinner()
    {
        // Select the item's measure in the spinner
        ArrayList<String> measureTypes = Measure.getMeasureTypes();
        // With no amount, or a unit not in the list, the spinner keeps its default selection.
        if(null != m_groceryListItem.getAmount())
        {
            for (int i = 0; i < measureTypes.size(); i++)
            {
                String s = measureTypes.get(i);
                if (s.equals(m_groceryListItem.getAmount().getMeasure()))
                {
                    m_spinnerMeasure.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Persists one list item. It is used by the favourite action, so the product's new favourite
     * flag is stored immediately.
     */
    private void saveItem(GroceryListItem currentItem)
    {
        if(null == currentItem)
            return;

        // An unparsed item with edited text goes to the host instead of the database. With no
        // listener it falls through to the direct save.
        if(currentItem.isUnparsed() && currentItem.isTextChanged()) // Only when the item is unparsed and its text was edited
        {
            if (null != m_listener)
            {
                m_listener.saveUnparsedItem(currentItem);
                return;
            }
        }
        // Saves the item, then asks the host to reload so the list shows the stored state.
        ChefTapDBAdapter.getInstance(m_context).saveGroceryListItem(currentItem, true);
        m_listener.reloadGroceryList();
    }
}
