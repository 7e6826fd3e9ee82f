/*
 * Binds one grocery list item to a detail view. The constructor stores the context, item,
 * position, root view and listener, then setupEditView looks up the child views by id and fills
 * each section: toolbar, description, quantity and amount, measure, package type, aisle, notes and
 * the sub-item list. Toolbar menu actions and sub-item dialog actions first pass through
 * isGroceryListEnabled, which starts or checks a 30-day trial held on the current user. They are
 * then forwarded to the ShoppingListItemDisplayListener for editing, moving, deleting, closing or
 * reloading. Favourite and staple toggles are saved through the database adapter before the
 * listener is told the data changed.
 */
package com.tormedor.cheftap.holo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Measure.Measure;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.ThemeUtils;
import com.tormedor.cheftap.utils.ViewHolder;
import com.tormedor.cheftap.widgets.NonScrollableListView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Controller for the item being displayed
 */
public class ShoppingListItemDisplayController {
    /**
     * Used for the warning logged when page-view tracking throws; ItemAdapter declares its own tag
     * that shadows this one.
     */
    private static final String LOG_TAG = "ShoppingListItemDisplayController";

    /**
     * Sentinel position. When m_position equals it, setupToolbar inflates the edit menu instead of
     * the viewer menu, and the same value is still handed to close and move.
     */
    public static final int NO_POSITION = -1;

    /**
     * If this is null when the constructor runs, setupEditView returns early and every view field
     * below stays null.
     */
    private View m_rootView;
    /** The position of the ShoppingListItem currently being displayed in the overall list */
    private int m_position = NO_POSITION;

    /**
     * The item, listener and context are set once in the constructor and read by every setup
     * method and click handler, including the anonymous listeners created later.
     */
    private GroceryListItem m_groceryListItem;
    private ShoppingListItemDisplayListener m_listener;
    private Context m_context;

    /**
     * These row containers are switched between VISIBLE and GONE as a whole, so a label and its
     * value appear or disappear together.
     */
    private View m_qtyRow;
    private View m_pkgRow;
    private View m_notesRow;
    private TextView m_tvDescription;
    private TextView m_tvQuantity;
    private TextView m_tvAmount;
    /**
     * These three fields are plain TextViews and only ever receive text. They are never used for
     * selection.
     */
    private TextView m_spinnerMeasure;
    private TextView m_spinnerPackageType;
    private TextView m_spinnerAisle;
    private TextView m_tvNotes;
    /**
     * Can be null if the layout lacks the id; setupListItems checks for that before attaching the
     * adapter.
     */
    private NonScrollableListView m_lvItems;

    private Toolbar m_toolbar;

    /**
     * Everything is bound immediately. Pass NO_POSITION as position to get the editing toolbar
     * rather than the viewing one.
     */
    public ShoppingListItemDisplayController(@NonNull Context context,
                                             @NonNull GroceryListItem groceryListItem,
                                             int position,
                                             View view,
                                             @NonNull ShoppingListItemDisplayListener listener){
        m_context = context;
        m_groceryListItem = groceryListItem;
        m_listener = listener;
        m_position = position;
        m_rootView = view;
        // The views are bound only here, so the display reflects the item as it was at
        // construction.
        setupEditView();
    }



    private void setupEditView(){

        // A missing view or item leaves the controller inert. The setup methods below would
        // otherwise dereference null.
        if(m_rootView == null || m_groceryListItem == null){
            return;
        }

        // All lookups must finish before the setup calls. setupDescription, setupQtyAmount and
        // setupNotes use their views without null checks, so the layout must contain those ids.
        // The toolbar, measure, package type, aisle and list views are checked.
        m_toolbar = (Toolbar)ViewHolder.get(m_rootView, R.id.shoppinglist_item_content_toolbar);
        m_tvDescription = (TextView)ViewHolder.get(m_rootView, R.id.shoppinglist_item_content_description);
        m_qtyRow = ViewHolder.get(m_rootView, R.id.shoppinglist_item_content_qty_row);
        m_tvQuantity = (TextView)ViewHolder.get(m_rootView, R.id.shoppinglist_item_content_qty_text);
        m_tvAmount = (TextView)ViewHolder.get(m_rootView, R.id.shoppinglist_item_content_amount_text);
        m_spinnerMeasure = (TextView)ViewHolder.get(m_rootView, R.id.shoppinglist_item_content_measure);
        m_pkgRow = ViewHolder.get(m_rootView, R.id.shoppinglist_item_content_pkg_frame);
        m_spinnerPackageType = (TextView)ViewHolder.get(m_rootView, R.id.shoppinglist_item_content_pkg_type);
        m_spinnerAisle = (TextView)ViewHolder.get(m_rootView, R.id.shoppinglist_item_content_aisle_spinner);
        m_notesRow = ViewHolder.get(m_rootView, R.id.shoppinglist_item_content_notes_row);
        m_tvNotes = (TextView)ViewHolder.get(m_rootView, R.id.shoppinglist_item_content_notes);
        m_lvItems = (NonScrollableListView) ViewHolder.get(m_rootView,
                R.id.shoppinglist_item_content_grocery_items);

        // Each setup method reads m_groceryListItem and writes only its own views, so their
        // relative order does not matter. Together they must follow the lookups above.
        setupToolbar();
        setupDescription();
        setupQtyAmount();
        setupMeasure();
        setupPackageType();
        setupAisle();
        setupNotes();
        setupListItems();
    }

    /**
     * Check whether the user should be allowed to modify the grocery list.
     * @return true if the controller should go ahead with the proposed action.
     */
    private boolean isGroceryListEnabled(){

        // default user info if null
        UserInfo userInfo = ChefTapDBAdapter.getInstance(m_context).getCurrentUser();
        // With no stored user, a fresh UserInfo is built so the trial check below still has an
        // object to read and mark.
        if(userInfo == null){
            userInfo = new UserInfo(m_context);
        }

        // A null shop start means the trial has not begun. It is started now and the action is
        // allowed; users without unlimited recipes also see a dialog offering the upgrade page.
        if(userInfo.getShopStart() == null){

            // this is the first run, and the clock will now start.
            userInfo.setShopStart();
            if(! userInfo.unlimitedRecipes()){
                // inform user that their free trial has started
                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                builder.setTitle(R.string.shop_recipe_trial_start_title);
                builder.setMessage(R.string.shop_recipe_trial_start_body);
                builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Server.launchGoProPage(m_context);
                    }
                });
                builder.setNeutralButton(R.string.button_text_ok, null);
                builder.create().show();
            }

        } else if(userInfo.getShopStart().getSpanDays(new DBTime()) > 30) {

            // The trial is over when more than 30 days have passed since the start. For example, a
            // start 31 days ago gives a span of 31, which is greater than 30, so the action is
            // blocked; at exactly 30 days it is still allowed. Users with unlimited recipes are
            // never blocked.
            if(! userInfo.unlimitedRecipes()){

                // Tracking is wrapped in a catch of Throwable so that an analytics failure only
                // logs a warning and never stops the expiry dialog from appearing.
                try {
                    ChefTapApp.tracker.trackPageView("GoProDialog/ShoppingListItemDisplayController");
                } catch (Throwable tr) {
                    Log.w(LOG_TAG, tr);
                }

                // 30 days past the first time user started a shopping list
                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                builder.setTitle(R.string.shop_recipe_trial_expired_title);
                builder.setMessage(R.string.shop_recipe_trial_expired_body);
                builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Server.launchGoProPage(m_context);
                    }
                });
                builder.setNeutralButton(R.string.button_text_no_thanks, null);
                builder.create().show();

                // A false result makes every caller drop the requested action. The user sees only
                // the expiry dialog.
                return false;
            }
        }

        // Reached on the first run, within the trial window, or for unlimited users after it.
        return true;
    }

    /**
     * Null or empty notes hide the whole notes row, not just its text.
     */
    private void setupNotes() {
        if(!TextUtils.isEmpty(m_groceryListItem.getNotes())){
            m_notesRow.setVisibility(View.VISIBLE);
            m_tvNotes.setText(m_groceryListItem.getNotes());
        } else {
            m_notesRow.setVisibility(View.GONE);
        }
    }

    /**
     * The row is made visible up front because it is hidden only in one specific case below.
     */
    private void setupQtyAmount(){
        m_qtyRow.setVisibility(View.VISIBLE);

        boolean hideQty = false;

        // A non-null amount whose number is null or zero is treated as blank. The text view is
        // left untouched rather than showing "0", and the row stays visible.
        if(m_groceryListItem.getAmount() != null) {
            Measure measure = m_groceryListItem.getAmount();
            if(measure.getAmount() != null && measure.getAmount().doubleValue() != 0){
                m_tvAmount.setText(m_groceryListItem.getAmount().getAmount().toString());
            }
        } else {
            // Only a completely missing amount marks the row as hideable.
            hideQty = true;
        }

        // For count items the row always stays visible, and the count is written only when
        // non-zero. For example, an item with no amount and count 2 shows "2". An item with no
        // amount that is not a count item hides the row.
        if(m_groceryListItem.isCountItem()) {
            if(m_groceryListItem.getCount() != null && m_groceryListItem.getCount().doubleValue() != 0){
                m_tvQuantity.setText(m_groceryListItem.getCount().toString());
            }
        } else if(hideQty){
            m_qtyRow.setVisibility(View.GONE);
        }
    }

    private void setupDescription() {
        m_tvDescription.setText(m_groceryListItem.getDescription());
    }

    /**
     * The toolbar is optional. Without it the item offers no edit, favourite, staple, move or
     * delete actions.
     */
    private void setupToolbar(){

        if(m_toolbar != null) {

            // In edit mode the caller has no list position, so a different menu resource is used.
            if(m_position == NO_POSITION){
                // the detail view is an editor, not just a viewer
                m_toolbar.inflateMenu(R.menu.shoppinglist_item_edit_content_toolbar);
            } else {
                m_toolbar.inflateMenu(R.menu.shoppinglist_item_content_toolbar);
            }
            m_toolbar.setNavigationIcon(R.drawable.ic_action_cancel);
            m_toolbar.setNavigationContentDescription(R.string.button_text_cancel);
            m_toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel marks the item as not dirty before the listener closes the view for
                    // this position.
                    m_groceryListItem.setDirty(false);
                    m_listener.close(m_position);
                }
            });
            m_toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // When the trial check fails, the method still returns true so the click
                    // counts as handled even though nothing happens.
                    if(! isGroceryListEnabled()){
                        return true;
                    }

                    switch(item.getItemId()) {
                        case R.id.shoppinglist_item_content_edit:
                            m_listener.editItem(m_groceryListItem);
                            break;
                        case R.id.shoppinglist_item_content_toolbar_fav:
                            // Favouriting needs an attached product. The flag is flipped, the item
                            // is saved, and a toast names the product using the on or off message
                            // that matches the new state. Without a product, a dialog explains
                            // that the item cannot be favourited.
                            if (m_groceryListItem.getProduct() != null) {
                                m_groceryListItem.getProduct().setFav(
                                        !m_groceryListItem.getProduct().isFav()
                                );
                                saveItem(m_groceryListItem);

                                if (m_groceryListItem.getProduct().isFav()) {
                                    Toast.makeText(m_context,
                                            String.format(m_context.getString(
                                                    R.string.shopinglist_detail_item_toast_fav_on_toast),
                                                    m_groceryListItem.getProduct().getName())
                                            ,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(m_context,
                                            String.format(m_context.getString(
                                                    R.string.shopinglist_detail_item_toast_fav_off_toast),
                                                    m_groceryListItem.getProduct().getName())
                                            ,
                                            Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                                builder.setTitle(R.string.add_product_fav_fail_title);
                                builder.setMessage(R.string.add_product_fav_fail_body);
                                builder.setNeutralButton(R.string.button_text_ok, null);
                                builder.create().show();
                            }
                            break;
                        case R.id.shoppinglist_item_content_toolbar_staple:
                            // The staple toggle follows the same pattern as the favourite toggle:
                            // flip, save, then toast based on the new value.
                            if (m_groceryListItem.getProduct() != null) {
                                m_groceryListItem.getProduct().setStaple(
                                        !m_groceryListItem.getProduct().isStaple()
                                );
                                saveItem(m_groceryListItem);

                                if (m_groceryListItem.getProduct().isStaple()) {
                                    Toast.makeText(m_context,
                                            String.format(m_context.getString(
                                                    R.string.shopinglist_detail_item_toast_staple_on_toast),
                                                    m_groceryListItem.getProduct().getName())
                                            ,
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(m_context,
                                            String.format(m_context.getString(
                                                    R.string.shopinglist_detail_item_toast_staple_off_toast),
                                                    m_groceryListItem.getProduct().getName())
                                            ,
                                            Toast.LENGTH_SHORT).show();
                                }

                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                                builder.setTitle(R.string.add_product_staple_fail_title);
                                builder.setMessage(R.string.add_product_staple_fail_body);
                                builder.setNeutralButton(R.string.button_text_ok, null);
                                builder.create().show();
                            }
                            break;
                        // Move and delete only forward the request. The listener decides what
                        // happens to the list and the view.
                        case R.id.shoppinglist_item_content_toolbar_move:
                            m_listener.move(m_groceryListItem, m_position);
                            break;
                        case R.id.shoppinglist_item_content_toolbar_delete:
                            m_listener.deleteGroceryListItem(m_groceryListItem);
                            break;
                    }
                    return true;
                }
            });

            // if product was set, see if the toolbar should be modified
            if(m_groceryListItem.getProduct() != null){
                Menu menu = m_toolbar.getMenu();
                MenuItem item = menu.findItem(R.id.shoppinglist_item_content_toolbar_fav);
                if(m_groceryListItem.getProduct().isFav() && item != null){
                    item.setIcon(R.drawable.ic_icon_favorite_on);
                }
                item = menu.findItem(R.id.shoppinglist_item_content_toolbar_staple);
                if(m_groceryListItem.getProduct().isStaple() && item != null){
                    item.setIcon(R.drawable.ic_button_staple_on);
                }
            }
        }
    }

    /**
     * The adapter is given the item's own list, so the sub-items shown are exactly those in
     * getItems() that are not flagged deleted.
     */
    private void setupListItems(){
        if(m_lvItems != null && m_groceryListItem.getItems() != null){
            ItemAdapter itemAdapter = new ItemAdapter(m_groceryListItem.getItems());
            m_lvItems.setAdapter(itemAdapter);
        }
    }

    /**
     * Presents only non-deleted grocery items. Positions are counted among visible items, so
     * position 1 in [A, deleted B, C] is C.
     */
    private class ItemAdapter extends BaseAdapter {

        private static final String LOG_TAG = "ShoppingListItemDisplayController.ItemAdapter";

        /**
         * The initial empty list is replaced in the constructor, and setupListItems passes only a
         * non-null list.
         */
        private ArrayList<GroceryItem> m_groceryItems = new ArrayList<>();

        public ItemAdapter(ArrayList<GroceryItem> groceryItems){
            m_groceryItems = groceryItems;
        }

        @Override
        public int getCount() {
            // getCount calls getItem with raw indices 0 to size-1. Indices at or beyond the
            // visible count return null and are skipped. For [A, deleted B, C], getItem(0)=A,
            // getItem(1)=C and getItem(2)=null, giving 2. Each call rescans the list, so the cost
            // grows with the square of its size.
            int count = 0;
            for(int i=0; i<m_groceryItems.size(); i++){
                GroceryItem item = (GroceryItem) getItem(i);
                if(item != null && !item.isDeleted()){
                    count += 1;
                }
            }
            return count;
        }

        @Override
        public Object getItem(int position){
            Object groceryItem = null;
            int j = 0;
            // j counts non-deleted items seen so far. The match is tested after every element, but
            // for any position of 0 or more it first succeeds on a non-deleted item, so a deleted
            // item is never returned.
            for(int i=0; i<m_groceryItems.size(); i++){
                GroceryItem item = m_groceryItems.get(i);
                if(!item.isDeleted()){
                    j += 1;
                }
                if(j - 1 == position){
                    groceryItem = m_groceryItems.get(i);
                    break;
                }
            }
            // This is null when position is not below the number of visible items.
            return groceryItem;
        }

        @Override
        public long getItemId(int position) {
            // The id is the item's hashCode. Position must be within getCount, because getItem
            // returns null otherwise.
            return getItem(position).hashCode();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, so every view in it is overwritten below.
            if (convertView == null) {
                convertView = View.inflate(parent.getContext(),
                        R.layout.shoppinglist_sub_item, null);
            }

            final GroceryItem groceryItem = (GroceryItem) getItem(position);

            // The defaults cover manually added items: a fixed title and the item's own toString
            // as the ingredient line.
            String title = parent.getContext().getString(R.string.shoppinglist_item_content_manually_added);
            String ingredient = groceryItem.toString();

            ImageView imageView = (ImageView) ViewHolder.get(convertView, R.id.shoppinglist_sub_item_image);
            BitmapDrawable image = null;

            // For items from a recipe, the title becomes the recipe title, and the recipe's
            // main-photo thumbnail is decoded when there is one. The stream is closed in finally,
            // and a close failure is only logged.
            if(groceryItem.getItemRecipeId() != null) {
                Recipe recipe = ChefTapDBAdapter.getInstance(parent.getContext())
                        .getRecipeNoItems(groceryItem.getItemRecipeId(), true);
                if(recipe != null){
                    title = recipe.getTitle();

                    if(recipe.getMainPhoto() != null){
                        InputStream is = recipe.getMainPhoto().getThumbInputStream();
                        if(is != null){
                            try {
                                image = new BitmapDrawable(is);
                            } finally {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    Log.w(LOG_TAG, e);
                                }
                            }
                        }
                    }
                }
            }

            // This runs even when image is null, which clears any thumbnail left in a recycled
            // row.
            imageView.setImageDrawable(image);

            TextView textView = (TextView) ViewHolder.get(convertView, R.id.shoppinglist_sub_item_title);
            textView.setText(title);

            textView = (TextView) ViewHolder.get(convertView, R.id.shoppinglist_sub_item_ingredient);
            // A known ingredient id replaces the toString text with the text of the stored class
            // result, when one is found.
            if(!TextUtils.isEmpty(groceryItem.getItemIngredientId())){
                ClassResult classResult = ChefTapDBAdapter.getInstance(parent.getContext())
                        .getClassResult(groceryItem.getItemIngredientId());
                if(classResult != null){
                    ingredient = classResult.getText();
                }
            }
            textView.setText(ingredient);

            // Tapping a sub-item opens a dialog of actions. The recipe is looked up again here
            // rather than reused from the row binding.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
                    String title = String.format(
                            m_context.getString(R.string.shoppinglist_subitem_dialog_title),
                            groceryItem.toString());

                    builder.setTitle(title);

                    final Recipe recipe = ChefTapDBAdapter.getInstance(view.getContext())
                            .getRecipeNoItems(groceryItem.getItemRecipeId(), true);

                    String[] options;
                    // For recipe items, entry 1 of the options array is a format string that is
                    // filled with the recipe title. Manual items use a separate options array.
                    if(recipe != null) {
                        options = m_context.getResources().getStringArray(
                                R.array.shoppinglist_recipe_subitem_options);

                        options[1] = String.format(options[1], recipe.getTitle());
                    } else {
                        options = m_context.getResources().getStringArray(
                                R.array.shoppinglist_manual_subitem_options);
                    }



                    builder.setItems(options, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The indices follow the order of the options arrays. Cases 1 and 2
                            // call recipe.getId(), so they rely on the dialog having been built
                            // from the recipe options.
                            switch (i) {
                                case 0: // DELETE

                                    // If more than one visible sub-item remains, only this one is
                                    // deleted. Otherwise the whole list item is deleted, because
                                    // it would be left with nothing. Either way the view closes
                                    // and the list reloads.
                                    if(isGroceryListEnabled()) {
                                        // If there is only one subitem, delete the entire item
                                        if (ItemAdapter.this.getCount() > 1) {
                                            if (m_listener != null) {
                                                m_listener.deleteGroceryItem(groceryItem);
                                            }
                                        } else {
                                            if (m_listener != null) {
                                                m_listener.deleteGroceryListItem(m_groceryListItem);
                                            }
                                        }
                                        m_listener.close(m_position);
                                        m_listener.reloadGroceryList();
                                    }
                                    break;

                                case 1: // DELETE ALL
                                    // This removes every ingredient of this recipe from the item's
                                    // list, keyed by list id and recipe id.
                                    if(isGroceryListEnabled()) {
                                        if (m_listener != null) {
                                            m_listener.deleteRecipeIngredients(
                                                    m_groceryListItem.getListId(), recipe.getId());
                                        }
                                    }
                                    break;

                                case 2: // Visit Recipe
                                    // The recipe screen receives the recipe id under this extra
                                    // key.
                                    Intent intent = new Intent(m_context, RecipeActivity.class);
                                    intent.putExtra("com.cheftap.recipe_id", recipe.getId());
                                    m_context.startActivity(intent);
                                    break;
                            }
                        }
                    });

                    builder.setNegativeButton(R.string.button_text_cancel, null);
                    AlertDialog dialog = builder.create();

                    // Applied to the created dialog before show is called.
                    ThemeUtils.dialogCrowbar(m_context, dialog);

                    dialog.show();
                }
            });

            return convertView;
        }
    }


    /**
     * When there is no amount, the measure text is left as the layout provides it.
     */
    private void setupMeasure(){
        if(m_spinnerMeasure != null) {
            if (m_groceryListItem.getAmount() != null) {
                m_spinnerMeasure.setText(m_groceryListItem.getAmount().getMeasure());
            }
        }
    }

    /**
     * The package row is shown only when a product exists and has a non-empty package type;
     * otherwise the whole row is hidden.
     */
    private void setupPackageType(){
        if(m_spinnerPackageType != null) {
            if(m_groceryListItem.getProduct() != null
                    && !TextUtils.isEmpty(m_groceryListItem.getProduct().getPackageType())){
                m_pkgRow.setVisibility(View.VISIBLE);
                m_spinnerPackageType.setText(m_groceryListItem.getProduct().getPackageType());
            } else {
                m_pkgRow.setVisibility(View.GONE);
            }
        }
    }

    /**
     * getDepartment is dereferenced directly, so the item is expected to always carry a
     * department.
     */
    private void setupAisle(){
        if(m_spinnerAisle != null){
            GroceryDepartment groceryDept = m_groceryListItem.getDepartment();
            m_spinnerAisle.setText(groceryDept.getName());
        }
    }

    /**
     * The attached product is marked primary before the save. The listener is notified only after
     * the database write, and a null item skips both steps.
     */
    private void saveItem(GroceryListItem item){
        if(item != null) {
            if(item.getProduct() != null){
                item.getProduct().setPrimary(true);
            }
            ChefTapDBAdapter.getInstance(m_context).saveGroceryListItem(item, true);
            m_listener.notifyDataSetChanged();
        }
    }

    /**
     * Implemented by the host. Every user action that changes the list or closes the view goes
     * through these callbacks, apart from the favourite and staple saves, which are written here.
     */
    public interface ShoppingListItemDisplayListener {
        void notifyDataSetChanged();

        void close(int position);

        void editItem(GroceryListItem item);

        void deleteGroceryListItem(GroceryListItem item);

        void deleteGroceryItem(GroceryItem m_groceryItem);

        void deleteRecipeIngredients(String m_groceryListId, String recipe_id);

        void reloadGroceryList();

        void move(GroceryListItem item, int position);
    }
}
