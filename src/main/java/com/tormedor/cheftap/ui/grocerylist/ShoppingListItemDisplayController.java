/*
 * Fills a shopping-list item detail view from one GroceryListItem and routes user actions back to
 * a host through ShoppingListItemDisplayListener. The constructor stores its inputs and runs
 * setupEditView, which looks up every child view under the root and then fills each part of the
 * screen from the item. Toolbar actions and sub-item dialog actions first pass a SHOP check in
 * ProFeatureManager. When enabled, they either hand the item to the listener (delete, edit, move,
 * close, reload) or flip the product's favourite/staple flag, persist it through saveItem and
 * rebuild the toolbar. The inner ItemAdapter lists only the item's GroceryItems that are not
 * marked deleted, mapping visible rows onto the backing list.
 */
package com.tormedor.cheftap.ui.grocerylist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Measure.Measure;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.ui.recipedisplay.RecipeActivity;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.ViewHolder;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;
import com.tormedor.cheftap.widgets.NonScrollableListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

public class ShoppingListItemDisplayController
{
    /**
     * Tag passed to ProFeatureManager.isAvailable for toolbar actions; ItemAdapter declares its
     * own tag of the same name for the sub-item dialog checks.
     */
    private static final String LOG_TAG = "ShoppingListItemDisplayController";
    /**
     * Sentinel position: when m_position equals it, setupToolbar inflates the edit menu instead of
     * the normal content menu.
     */
    private static final int NO_POSITION = -1;

    /**
     * Callbacks for the hosting screen. Apart from saveItem's database write and the adapter's
     * database reads, every change this controller triggers goes through these methods.
     */
    public interface ShoppingListItemDisplayListener {
        void close(int position);
        void deleteGroceryListItem(GroceryListItem groceryListItem);
        void reloadGroceryList();
        void deleteRecipeIngredients(final String groceryListId, final String recipeId);
        void deleteGroceryItem(GroceryItem groceryItemAsset);
        void notifyDataSetChanged();
        void editItem(GroceryListItem groceryListItem);
        void move(GroceryListItem groceryListItem, int position);
    }

    private final Context m_context;
    private final GroceryListItem m_groceryListItem;
    /**
     * Handed back unchanged to close and move, so the host can find the row this detail view
     * belongs to.
     */
    private int m_position;
    private final ShoppingListItemDisplayListener m_listener;
    private final View m_rootView;

    // Item details
    private Toolbar m_toolbar;
    /**
     * Filled once in setupEditView from m_rootView. The fields named spinner are plain TextViews
     * here and only display text.
     */
    private TextView m_tvDescription;
    private View m_qtyRow;
    private TextView m_tvQuantity;
    private TextView m_tvAmount;
    private TextView m_spinnerMeasure;
    private View m_pkgRow;
    private TextView m_spinnerPackageType;
    private TextView m_spinnerAisle;
    private View m_notesRow;
    private TextView m_tvNotes;
    private NonScrollableListView m_lvItems;

    /**
     * Builds the whole view at once. A null rootView or item leaves every view field null and
     * nothing displayed, and the toolbar has no listeners.
     */
    public ShoppingListItemDisplayController(
            Context context,
            GroceryListItem item,
            int position, // NO_POSITION selects the edit menu
            View rootView,
            ShoppingListItemDisplayListener listener
    ) {
        m_context = context;
        m_groceryListItem = item;
        m_listener = listener;
        m_position = position;
        m_rootView = rootView;
        setupEditView();
    }

    /**
     * setupToolbar, setupListItems, setupAisle, setupPackageType and setupMeasure check their own
     * view for null. setupDescription, setupQtyAmount and setupNotes use their views directly, so
     * the layout must contain those ids.
     */
    private void setupEditView() {
        if (m_rootView == null || m_groceryListItem == null) {
            return;
        }
        m_toolbar = ViewHolder.get(m_rootView,
                R.id.shoppinglist_item_content_toolbar);
        m_tvDescription = (TextView) ViewHolder.get(m_rootView,
                R.id.shoppinglist_item_content_description);
        m_qtyRow = ViewHolder.get(m_rootView,
                R.id.shoppinglist_item_content_qty_row);
        m_tvQuantity = (TextView) ViewHolder.get(m_rootView,
                R.id.shoppinglist_item_content_qty_text);
        m_tvAmount = (TextView) ViewHolder.get(m_rootView,
                R.id.shoppinglist_item_content_amount_text);
        m_spinnerMeasure = (TextView) ViewHolder.get(m_rootView,
                R.id.shoppinglist_item_content_measure);
        m_pkgRow = ViewHolder.get(m_rootView,
                R.id.shoppinglist_item_content_pkg_frame);
        m_spinnerPackageType = (TextView) ViewHolder.get(m_rootView,
                R.id.shoppinglist_item_content_pkg_type);
        m_spinnerAisle = (TextView) ViewHolder.get(m_rootView,
                R.id.shoppinglist_item_content_aisle_spinner);
        m_notesRow = ViewHolder.get(m_rootView,
                R.id.shoppinglist_item_content_notes_row);
        m_tvNotes = (TextView) ViewHolder.get(m_rootView,
                R.id.shoppinglist_item_content_notes);
        m_lvItems = (NonScrollableListView) ViewHolder.get(m_rootView,
                R.id.shoppinglist_item_content_grocery_items);
        // Each setup step reads the item on its own and touches only its own views, so the steps
        // share no state beyond the view fields set above.
        setupToolbar();
        setupDescription();
        setupQtyAmount();
        setupMeasure();
        setupPackageType();
        setupAisle();
        setupNotes();
        setupListItems(); // list and items
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so the notes row is hidden in both cases.
     */
    private void setupNotes() {
        if (!TextUtils.isEmpty(m_groceryListItem.getNotes())) {
            m_notesRow.setVisibility(View.VISIBLE);
            m_tvNotes.setText(m_groceryListItem.getNotes());
        } else {
            m_notesRow.setVisibility(View.GONE);
        }
    }

    /**
     * The row is hidden only when the item has neither an amount Measure nor the count flag. A
     * null or zero value leaves its TextView unchanged rather than writing 0. For example, an
     * amount Measure of 0 on a non-count item keeps the row visible with the amount text left as
     * the layout had it.
     */
    private void setupQtyAmount() {
        boolean bHideQty = true;
        m_qtyRow.setVisibility(View.VISIBLE);
        Measure measure = m_groceryListItem.getAmount();
        if (measure != null) {
            bHideQty = false;
            if (measure.getAmount() != null && measure.getAmount().doubleValue() != 0) {
                m_tvAmount.setText(m_groceryListItem.getAmount().getAmount().toString());
            }
        }
        // Count items show their count even when there is also an amount, so both fields can be
        // filled together.
        if (m_groceryListItem.isCountItem()) {
            bHideQty = false;
            com.tormedor.cheftap.models.numbers.Number numCount = m_groceryListItem.getCount();
            if (numCount != null && numCount.doubleValue() != 0) {
                m_tvQuantity.setText(m_groceryListItem.getCount().toString());
            }
        }
        if (bHideQty) {
            m_qtyRow.setVisibility(View.GONE);
        }
    }

    private void setupDescription() {
        m_tvDescription.setText(m_groceryListItem.getDescription());
    }

    /**
     * Runs from the constructor path and again after each favourite or staple toggle. Because the
     * menu is cleared first, every run rebuilds the menu, icons and both click listeners from the
     * current product state.
     */
    private void setupToolbar() {
        if (m_toolbar == null) {
            return;
        }
        // Drop items from a previous call so the menu is not duplicated
        m_toolbar.getMenu().clear();
        if (m_position == NO_POSITION) {
            m_toolbar.inflateMenu(R.menu.shoppinglist_item_edit_content_toolbar);
        } else {
            m_toolbar.inflateMenu(R.menu.shoppinglist_item_content_toolbar);
        }
        // Cancel clears the item's dirty flag before asking the listener to close with the stored
        // position.
        m_toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
        m_toolbar.setNavigationContentDescription(R.string.button_text_cancel);
        m_toolbar.setNavigationOnClickListener(v -> {
            m_groceryListItem.setDirty(false);
            m_listener.close(m_position);
        });
        // findItem returns null when the inflated menu has no such entry, so the icon is set only
        // for menus that include it. An item without a product always shows the off icon.
        MenuItem mi = m_toolbar.getMenu().findItem(R.id.shoppinglist_item_content_toolbar_fav);
        if (mi != null) {
            if (m_groceryListItem.getProduct() != null && m_groceryListItem.getProduct().isFav()) {
                mi.setIcon(R.drawable.ic_icon_favorite_on_24dp);
            } else {
                mi.setIcon(R.drawable.ic_icon_favorite_off_24dp);
            }
        }
        MenuItem mi_staple = m_toolbar.getMenu().findItem(R.id.shoppinglist_item_content_toolbar_staple);
        if (mi_staple != null) {
            if (m_groceryListItem.getProduct() != null && m_groceryListItem.getProduct().isStaple()) {
                mi_staple.setIcon(R.drawable.ic_button_staple_on);
            } else {
                mi_staple.setIcon(R.drawable.ic_button_staple_white);
            }
        }
        // Every menu click is answered with true at once, so the click counts as consumed. The
        // chosen action runs later in the availability callback, and only when that reports
        // enabled.
        m_toolbar.setOnMenuItemClickListener(item ->
        {
            ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, m_context,
                LOG_TAG, new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean bEnabled) {
                        if (bEnabled) {
                            switch (item.getItemId()) {
                                case R.id.shoppinglist_item_content_toolbar_delete:
                                    m_listener.deleteGroceryListItem(m_groceryListItem);
                                    break;
                                case R.id.shoppinglist_item_content_edit:
                                    m_listener.editItem(m_groceryListItem);
                                    break;
                                // Toggling favourite flips the product flag, saves it (which also
                                // marks the product primary and notifies the host), then shows a
                                // toast with the product name formatted into the on or off string.
                                // Items without a product get an explanatory dialog instead, and
                                // nothing is saved.
                                case R.id.shoppinglist_item_content_toolbar_fav:
                                    if (m_groceryListItem.getProduct() != null) {
                                        m_groceryListItem.getProduct().setFav(
                                                !m_groceryListItem.getProduct().isFav());
                                        saveItem(m_groceryListItem);
                                        if (m_groceryListItem.getProduct().isFav()) {
                                            Toast.makeText(m_context, String.format(
                                                    m_context.getString(R.string.shopinglist_detail_item_toast_fav_on_toast),
                                                    m_groceryListItem.getProduct().getName()),
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(m_context, String.format(
                                                    m_context.getString(R.string.shopinglist_detail_item_toast_fav_off_toast),
                                                    m_groceryListItem.getProduct().getName()),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        // Rebuilding here swaps the favourite icon to match the
                                        // new flag, including back to the off icon.
                                        setupToolbar(); // Just in case we're changing the icon
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                                        builder.setTitle(R.string.add_product_fav_fail_title);
                                        builder.setMessage(R.string.add_product_fav_fail_body);
                                        builder.setPositiveButton(R.string.button_text_ok, null);
                                        builder.create().show();
                                    }
                                    break;
                                // The stored position goes to the host along with the item, so the
                                // host can find the row being moved.
                                case R.id.shoppinglist_item_content_toolbar_move:
                                    m_listener.move(m_groceryListItem, m_position);
                                    break;
                                // Same flow as favourite: flip, save, toast naming the product,
                                // and rebuild the toolbar. A missing product shows a dialog.
                                case R.id.shoppinglist_item_content_toolbar_staple:
                                    if (m_groceryListItem.getProduct() != null) {
                                        m_groceryListItem.getProduct().setStaple(
                                                !m_groceryListItem.getProduct().isStaple());
                                        saveItem(m_groceryListItem);
                                        if (m_groceryListItem.getProduct().isStaple()) {
                                            Toast.makeText(m_context, String.format(
                                                    m_context.getString(R.string.shopinglist_detail_item_toast_staple_on_toast),
                                                    m_groceryListItem.getProduct().getName()),
                                                    Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(m_context, String.format(
                                                    m_context.getString(R.string.shopinglist_detail_item_toast_staple_off_toast),
                                                    m_groceryListItem.getProduct().getName()),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        setupToolbar(); // Just in case we're changing the icon
                                    } else {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                                        builder.setTitle(R.string.add_product_staple_fail_title);
                                        builder.setMessage(R.string.add_product_staple_fail_body);
                                        builder.setPositiveButton(R.string.button_text_ok, null);
                                        builder.create().show();
                                    }
                                    break;
                            }
                        }
                        // Refresh icons to match the product state
                        if (m_groceryListItem.getProduct() != null) {
                            Menu menu = m_toolbar.getMenu();
                            MenuItem mi = menu.findItem(R.id.shoppinglist_item_content_toolbar_fav);
                            if (m_groceryListItem.getProduct().isFav() && mi != null) {
                                mi.setIcon(R.drawable.ic_icon_favorite_on_24dp);
                            }
                            MenuItem mi_staple = menu.findItem(R.id.shoppinglist_item_content_toolbar_staple);
                            if (m_groceryListItem.getProduct().isStaple() && mi_staple != null) {
                                mi_staple.setIcon(R.drawable.ic_button_staple_on);
                            }
                        }
                    }
                }
            );
            return true;
        });
    }

    /**
     * The adapter wraps the item's own list, so entries marked deleted elsewhere drop out of the
     * rows on the next refresh. A null list leaves the ListView without a new adapter.
     */
    private void setupListItems() {
        if (m_lvItems == null) {
            return;
        }
        if (m_groceryListItem.getItems() != null) {
            ItemAdapter adapter = new ItemAdapter(
                    m_groceryListItem.getItems());
            m_lvItems.setAdapter(adapter);
        }
    }

    /**
     * Shows the department name as plain text. The department is read without a null check.
     */
    private void setupAisle() {
        if (m_spinnerAisle == null) {
            return;
        }
        GroceryDepartment department = m_groceryListItem.getDepartment();
        m_spinnerAisle.setText(department.getName());
    }

    /**
     * The package row appears only when there is a product and its package type is non-empty.
     * Otherwise the whole row is hidden, not just left blank.
     */
    private void setupPackageType() {
        if (m_spinnerPackageType == null) {
            return;
        }
        if (m_groceryListItem.getProduct() != null
                && !TextUtils.isEmpty(m_groceryListItem.getProduct().getPackageType())) {
            m_pkgRow.setVisibility(View.VISIBLE);
            m_spinnerPackageType.setText(m_groceryListItem.getProduct().getPackageType());
        } else {
            m_pkgRow.setVisibility(View.GONE);
        }
    }

    /**
     * Only writes the measure text when an amount exists. With no amount, the view keeps whatever
     * text the layout gave it.
     */
    private void setupMeasure() {
        if (m_spinnerMeasure == null) {
            return;
        }
        if (m_groceryListItem.getAmount() != null) {
            m_spinnerMeasure.setText(m_groceryListItem.getAmount().getMeasure());
        }
    }

    /**
     * Used by the favourite and staple toggles. It sets the product as primary, writes the whole
     * list item through the database adapter with the flag true, then asks the host to redraw its
     * data. A null item does nothing.
     */
    private void saveItem(GroceryListItem groceryListItem) {
        if (groceryListItem == null) {
            return;
        }
        // Mark the product as primary before saving
        if (groceryListItem.getProduct() != null) {
            groceryListItem.getProduct().setPrimary(true);
        }
        ChefTapDBAdapter.getInstance(m_context).saveGroceryListItem(groceryListItem, true);
        m_listener.notifyDataSetChanged();
    }

    /**
     * Adapter over the item's GroceryItems held by reference. Deleted entries stay in the list but
     * are skipped, so a row position is not the same as a list index.
     */
    private class ItemAdapter extends BaseAdapter
    {
        private static final String LOG_TAG = "ShoppingListItemDisplayController.ItemAdapter";
        /**
         * The empty list is replaced by the constructor argument. A null argument would make
         * getCount and getItem fail on size().
         */
        private ArrayList<GroceryItem> m_groceryItems = new ArrayList<>();

        public ItemAdapter(ArrayList<GroceryItem> groceryItems)
        {
            m_groceryItems = groceryItems;
        }

        /**
         * Calls getItem for each index up to the backing size and counts the non-null, non-deleted
         * results. That gives the number of visible entries. For [A, B(deleted), C], getItem
         * returns A, C, then null, so the count is 2. Each call rescans the list, so the cost
         * grows with the square of its size.
         */
        public int getCount() {
            int count = 0;
            for (int i = 0; i < m_groceryItems.size(); i++)
            {
                GroceryItem groceryItemAsset = (GroceryItem) getItem(i);
                if (groceryItemAsset != null && !groceryItemAsset.isDeleted())
                {
                    count++;
                }
            }
            return count;
        }

        /**
         * Returns the position-th entry not marked deleted. The running count goes up only for
         * such entries, and the loop stops as soon as count-1 equals position, so for position 0
         * or more a deleted entry is never returned. For [A, B(deleted), C] at position 1: A makes
         * count 1, B leaves it 1, C makes it 2 and is returned. Positions past the end give null.
         */
        public Object getItem(int position) {
            int count = 0;
            Object object = null;
            for (int i = 0; i < m_groceryItems.size(); i++)
            {
                if (!m_groceryItems.get(i).isDeleted())
                {
                    count++;
                }
                if ((count-1) == position)
                {
                    object = m_groceryItems.get(i);
                    break;
                }
            }
            return object;
        }

        /**
         * The row id is the hash code of the visible entry at that position.
         */
        public long getItemId(int position) {
            return getItem(position).hashCode();
        }

        /**
         * Rows are recycled through convertView, so every field is set on every call. The title
         * defaults to the manually-added string and the ingredient text to the item's toString.
         * The image is set even when null, which clears a thumbnail left over from a recycled row.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(), R.layout.shoppinglist_sub_item, null);
            }
            final GroceryItem groceryItem = (GroceryItem) getItem(position);

            String sTitle = parent.getContext().getString(R.string.shoppinglist_item_content_manually_added);
            Drawable image = null;
            String sIngredientText = groceryItem.toString();

            ImageView ivImage = ViewHolder.get(convertView, R.id.shoppinglist_sub_item_image);
            if (groceryItem.getItemRecipeId() != null) {
                // Only entries with a recipe id look up their recipe. When it is found, its title
                // replaces the default and its main photo thumbnail, if there is one, becomes the
                // image.
                Recipe recipe = ChefTapDBAdapter.getInstance(parent.getContext()).getRecipeNoItems(groceryItem.getItemRecipeId(), true);
                if (recipe != null) {
                    sTitle = recipe.getTitle();
                    if (recipe.getMainPhoto() != null) {
                        // try-with-resources closes the thumbnail stream after
                        // RoundedBitmapDrawableFactory has decoded it into a bitmap with 8dp
                        // rounded corners.
                        try (InputStream ins = recipe.getMainPhoto().getThumbInputStream(m_context)) {
                            if (ins != null) {
                                RoundedBitmapDrawable roundDrawable = RoundedBitmapDrawableFactory.create(
                                        parent.getContext().getApplicationContext().getResources(), ins);
                                roundDrawable.setCornerRadius(GraphicsUtils.dp2pixels(convertView.getContext(), 8.0f));
                                image = roundDrawable;
                            }
                        } catch (IOException e) {
                            // The thumbnail is already decoded; a failed close changes nothing shown.
                        }
                    }
                }
            }
            ivImage.setImageDrawable(image);

            TextView tvTitle = ViewHolder.get(convertView, R.id.shoppinglist_sub_item_title);
            tvTitle.setText(sTitle);

            TextView tvIngredientText = ViewHolder.get(convertView, R.id.shoppinglist_sub_item_ingredient);
            // A non-empty ingredient id whose class result exists shows that result's text.
            // Otherwise the item's own toString stays.
            if (!TextUtils.isEmpty(groceryItem.getItemIngredientId())) {
                ClassResult subItemIngredientResult = ChefTapDBAdapter.getInstance(parent.getContext()).getClassResult(groceryItem.getItemIngredientId());
                if (subItemIngredientResult != null) {
                    sIngredientText = subItemIngredientResult.getText();
                }
            }
            tvIngredientText.setText(sIngredientText);

            // Tapping a row opens a dialog titled with the item's text. The recipe is loaded again
            // on each tap to choose the options. Position 0 is delete, 1 clears the recipe, and 2
            // opens it. When a recipe exists, the second option has the recipe title formatted
            // into it.
            convertView.setOnClickListener(v ->
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                String dialogTitle = String.format(m_context.getString(R.string.shoppinglist_subitem_dialog_title), groceryItem.toString());

                builder.setTitle(dialogTitle);

                final Recipe recipe = ChefTapDBAdapter.getInstance(v.getContext()).getRecipeNoItems(groceryItem.getItemRecipeId(), true);
                String[] options;
                if (recipe != null) {
                    options = m_context.getResources().getStringArray(R.array.shoppinglist_recipe_subitem_options);
                    // getStringArray returns an array that is changed here only for this dialog.
                    options[1] = String.format(options[1], recipe.getTitle());
                } else {
                    options = m_context.getResources().getStringArray(R.array.shoppinglist_manual_subitem_options);
                }
                builder.setItems(options, (dialog, which) ->
                {
                    switch (which) {
                        case 0:
                            // Delete
                            ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, m_context,
                                    LOG_TAG, new ProFeatureManager.ProFeatureResult() {
                                        @Override
                                        public void result(boolean bEnabled) {
                                            if (bEnabled) {
                                                // Only entries not marked deleted are counted. With
                                                // more than one entry, only this
                                                // sub-item is removed. Otherwise the whole list item
                                                // is deleted, so no empty entry is left behind.
                                                if (ItemAdapter.this.getCount() > 1) {
                                                    m_listener.deleteGroceryItem(groceryItem);
                                                } else {
                                                    m_listener.deleteGroceryListItem(m_groceryListItem);
                                                }
                                                m_listener.close(m_position);
                                                m_listener.reloadGroceryList();
                                            }
                                        }
                                    });
                            break;
                        // Removes all ingredients of the item's recipe from this list through the
                        // host, using the item's list id. It runs only when enabled and the recipe
                        // loaded, and unlike delete it does not close the view or reload the list.
                        case 1:
                            // Clear Recipe
                            ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, m_context,
                                    LOG_TAG, new ProFeatureManager.ProFeatureResult() {
                                        @Override
                                        public void result(boolean bEnabled) {
                                            if (bEnabled && recipe != null) {
                                                m_listener.deleteRecipeIngredients(
                                                        m_groceryListItem.getListId(),
                                                        recipe.getId(m_context));
                                            }
                                        }
                                    });
                            break;
                        // Opening the recipe skips the pro check. It starts RecipeActivity with
                        // the recipe id under the extra key shown. requireNonNull throws if no
                        // recipe was loaded.
                        case 2:
                            Intent intent = new Intent(m_context, RecipeActivity.class);
                            intent.putExtra("com.cheftap.recipe_id", Objects.requireNonNull(recipe).getId(m_context));
                            m_context.startActivity(intent);
                            break;
                    }
                });
                builder.setNegativeButton(R.string.button_text_cancel, null);
                builder.create().show();
            });
            return convertView;
        }
    }
}
