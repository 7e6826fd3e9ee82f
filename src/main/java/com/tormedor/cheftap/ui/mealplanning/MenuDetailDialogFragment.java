/*
 * Shows one food menu in a bottom sheet where it can be edited, saved, deleted and acted on.
 * onViewCreated loads the menu by id from ChefTapDBAdapter, or starts a new FoodMenu when no id is
 * given, then builds the drag-sortable item list and the toolbar. The shared m_foodMenu and
 * m_adapter are replaced with fresh database copies on resume and after a meal is scheduled. A
 * state bar runs Plan, Shop and Make for the whole menu, and the adapter's callbacks run the same
 * work per item. Removing items from grocery lists runs in AsyncTasks that hold the fragment
 * through weak references, and most changes offer undo through one shared snackbar.
 */
package com.tormedor.cheftap.ui.mealplanning;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.animator.GeneralItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.FoodMenuItem;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealItem;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.ui.dialogs.megafinder.MegaFinderDialogFragment;
import com.tormedor.cheftap.ui.grocerylist.AddProductToListDialogFragment;
import com.tormedor.cheftap.ui.grocerylist.GroceryParserMediator;
import com.tormedor.cheftap.ui.grocerylist.ShoppingListListActivity;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;
import com.tormedor.cheftap.widgets.ActionStateRecipeBar;
import com.tormedor.cheftap.widgets.chips.ProductChip;
import com.tormedor.cheftap.widgets.chips.RecipeChip;
import com.pchmn.materialchips.model.ChipInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The fragment is its own adapter listener for row events and its own PlanItemDialogFragment
 * listener for the plan dialogs it opens, so both kinds of dialog report back here.
 */
public class MenuDetailDialogFragment extends BottomSheetDialogFragment
        implements FoodItemAdapter.Listener, PlanItemDialogFragment.Listener {
    /**
     * Besides logging, this tag is also passed to each ProFeatureManager.isAvailable check.
     */
    private static final String LOG_TAG = "MenuDetailDialogFragment";

    /**
     * The menu being edited. It stays null only when onViewCreated finds no stored menu for the
     * given id.
     */
    private FoodMenu                m_foodMenu;
    /**
     * Built once in setupRecyclerView. The RecyclerView holds a drag-and-drop wrapper around it,
     * and this field keeps the inner adapter for setFoodMenu and notify calls.
     */
    private FoodItemAdapter         m_adapter                   = null;

    /**
     * Kept only in this field, not in the arguments bundle. It is cleared in onDetach, and every
     * use checks it for null first.
     */
    private MenuDetailFragmentListener m_listener;

    /**
     * A null value under this key means a new, unsaved menu.
     */
    public static final String ARG_MENU_ID = "menu_id";

    /**
     * The single snackbar on screen. Each code path that shows a new one first dismisses and
     * clears the old one.
     */
    private Snackbar                m_snackbar                  = null;
    /**
     * The product waiting in the add-to-list dialog opened by shopProduct. It is cleared when that
     * dialog is cancelled.
     */
    private Product                 m_productUndo;

    /**
     * Spinner shown while RemoveAllItemsTask runs. The task's onPostExecute dismisses it.
     */
    private ProgressDialog          m_shopProgress              = null;
    private GroceryParserMediator   m_groceryParserMediator     = null;
    /**
     * The item removed most recently, kept for undo. It is cleared after an undo, or when its own
     * snackbar goes away.
     */
    private FoodMenuItem            m_deletedMenuItem           = null;

    /**
     * Its text is the menu name that saveMenu checks and stores.
     */
    private TextInputLayout         m_titleLayout;

    /**
     * Pass a null menuId to create a new menu. The listener is set directly on the new instance.
     */
    public static MenuDetailDialogFragment newInstance(String menuId, MenuDetailFragmentListener listener){
        MenuDetailDialogFragment mdf = new MenuDetailDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MENU_ID, menuId);

        mdf.setArguments(args);
        mdf.setListener(listener);
        return mdf;
    }

    /**
     * Sizes the sheet after the view exists: a peek height of 1000 pixels, then a minimum height
     * and root height of 80% of the screen. For example, a 2000-pixel-tall screen gives 1600, and
     * the int cast drops any fraction.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The sheet container is the parent of this fragment's view. BottomSheetBehavior.from
        // needs that parent's layout params to carry the behavior.
        View bottomSheet = (View) Objects.requireNonNull(getView()).getParent();

        BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
        behavior.setPeekHeight(1000);


        // Make the sheet take up 80% of the screen height
        bottomSheet = (View) Objects.requireNonNull(getView()).getParent();
        bottomSheet.setMinimumHeight((int) (GraphicsUtils.getScreenHeight(Objects.
                requireNonNull((AppCompatActivity) getActivity())) * 0.8));
        // The inner root view gets the same 80% height, so the content fills the taller sheet and
        // does not only set its lower bound.
        View view = bottomSheet.findViewById(R.id.root_view);
        view.getLayoutParams().height = (int) (GraphicsUtils.getScreenHeight(Objects.
                requireNonNull((AppCompatActivity) getActivity())) * 0.8);
    }

    /**
     * Only inflates here. The menu, list and toolbar are wired in onViewCreated.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_menudetailmodal_list_dialog, container,
                false);

        return view;
    }

    /**
     * Order matters here: the menu must be set before setupRecyclerView, because the adapter is
     * built from m_foodMenu and refreshUI reads its items.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable final Bundle savedInstanceState) {
        RecyclerView recyclerView = view.findViewById(R.id.food_menu_items);

        // newInstance always sets arguments, so requireNonNull only fails for instances created
        // some other way.
        String menuId = Objects.requireNonNull(getArguments()).getString(ARG_MENU_ID);// We're creating a new menu
        if (menuId == null)
            m_foodMenu = new FoodMenu();
        else {  // Retrieve existing menu from the db
            m_foodMenu = ChefTapDBAdapter.getInstance(
                    Objects.requireNonNull(getContext())).getFoodMenu(menuId);
            // Returning here skips setupRecyclerView, so m_adapter stays null. onResume copes with
            // this because it returns early when m_foodMenu is null.
            if (m_foodMenu == null) {
                Log.e(LOG_TAG, "Food menu does not exist ing the DB.");
                dismiss();
                return;
            }
        }

        setupRecyclerView(recyclerView);

        m_titleLayout = view.findViewById(R.id.title_layout);
        Objects.requireNonNull(m_titleLayout.getEditText()).setText(m_foodMenu.getName());

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.food_menu_detail);
        // Every click is consumed at once by returning true. The real action waits for the pro
        // check's callback, and only the delete item is handled there.
        toolbar.setOnMenuItemClickListener(item -> {
                ProFeatureManager.isAvailable(ProFeatureManager.Type.MENU,
                        Objects.requireNonNull(getActivity()),LOG_TAG, new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean available) {
                        if (available) {
                            switch (item.getItemId()) {
                                case R.id.food_menu_detail_delete:
                                    deleteMenu();
                                    break;
                            }
                        }
                    }
                });

                return true;
        });
        // The done icon closes the sheet only when saveMenu succeeds. An empty or duplicate name
        // leaves it open behind an alert.
        toolbar.setNavigationOnClickListener(v -> {
            if (saveMenu())
                dismiss();
        });
        toolbar.setNavigationIcon(R.drawable.ic_action_done);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Expands the sheet fully on every start, so it opens at full height rather than at the
     * 1000-pixel peek.
     */
    public void onStart() {
        super.onStart();
        BottomSheetBehavior bottomSheetBehavior = BottomSheetBehavior.from((View) Objects.requireNonNull(getView()).getParent());
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Clearing the listener stops later saves, deletes and schedules from calling into a host the
     * fragment has left.
     */
    @Override
    public void onDetach() {
        m_listener = null;
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (m_foodMenu == null)
            return;
        // The menu is reloaded by id on every resume, so changes saved to the database while the
        // sheet was paused are shown. A missing row closes the sheet unless the menu is new.
        FoodMenu storedMenu = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).
                getFoodMenu(m_foodMenu.getId());
        if (storedMenu != null)
            m_foodMenu = storedMenu;
        else if (Objects.requireNonNull(getArguments()).getString(ARG_MENU_ID) != null) {
            Log.e(LOG_TAG, "Unable to retrieve the food menu from the DB.");
            dismiss();
            return;
        }

        // The adapter gets the reloaded object, so its rows no longer point at the copy that was
        // replaced. The button bar is rebuilt to match.
        m_adapter.setFoodMenu(m_foodMenu);
        setupButtonBar();
    }

    /**
     * Opens the finder and handles the chips picked. Product chips and recipe chips each add one
     * item and save the whole menu right away, and other chip types are skipped. The UI is
     * refreshed once, after the loop.
     */
    private void addItems() {
        MegaFinderDialogFragment.showMegaFinder(this, false, true, true,
                chipInterfaces -> {
                    for (ChipInterface chipInterface : chipInterfaces) {
                        ChefTapDBAdapter cdb = ChefTapDBAdapter.getInstance(
                                Objects.requireNonNull(getContext()));
                        if (chipInterface instanceof ProductChip) {
                            ProductChip productChip = (ProductChip) chipInterface;
                            m_foodMenu.addItem(productChip.getProduct());
                            cdb.saveFoodMenu(m_foodMenu);
                        } else if (chipInterface instanceof RecipeChip) {
                            RecipeChip recipeChip = (RecipeChip) chipInterface;
                            m_foodMenu.addItem(getContext(), recipeChip.getRecipe());
                            cdb.saveFoodMenu(m_foodMenu);
                        }
                    }
                    refreshUI();
                    m_adapter.notifyDataSetChanged();
                });
    }

    //region FoodItemAdapter.Listener
    // Delete a normal FoodMenuItem
    @Override
    public void onDeleteItem(@NonNull FoodMenuItem foodMenuItem) {
        // The item is flagged deleted and removed from the menu. The item returned by deleteItem
        // is then saved on its own, so its deleted flag is stored apart from the menu's row.
        foodMenuItem.setDeleted();
        m_deletedMenuItem = m_foodMenu.deleteItem(foodMenuItem);
        ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).saveFoodMenu(m_foodMenu);
        ChefTapDBAdapter.getInstance(getContext()).saveFoodMenuItem(m_deletedMenuItem);
        refreshUI();
        m_adapter.notifyDataSetChanged();

        // Dismissing the older snackbar still fires its onDismissed later. By then m_snackbar
        // points at the new one, so the check below leaves this new undo item alone.
        if (m_snackbar != null) {
            m_snackbar.dismiss();
            m_snackbar = null;
        }
        String delete = String.format(getString(R.string.menu_edit_delete_item_snacbar),
                        foodMenuItem.getName(getContext()));
        m_snackbar = Snackbar.make(Objects.requireNonNull(getActivity()).
                findViewById(android.R.id.content),
                delete, Snackbar.LENGTH_LONG);
        // Undo puts back the held item, saves the menu, and clears the reference so the same item
        // cannot be restored twice.
        m_snackbar.setAction(R.string.button_text_undo, view -> {
            m_foodMenu.undoDeleteItem(m_deletedMenuItem);
            ChefTapDBAdapter.getInstance(getContext()).saveFoodMenu(m_foodMenu);
            m_deletedMenuItem = null;
            refreshUI();
            m_adapter.notifyDataSetChanged();
        });
        // When this snackbar goes away (timeout, swipe) while still the current one, the undo
        // reference is dropped.
        m_snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                // The identity check stops a replaced snackbar from clearing the undo item of the
                // snackbar that replaced it.
                if (transientBottomBar == m_snackbar)
                    m_deletedMenuItem = null;
            }
        });
        m_snackbar.show();
    }

    // From toggling the Make button
    private void toggleMakeList() {
        // The target state is the opposite of the current all-cooking state. With three recipes
        // and two cooking, isOnMakeList is false, so the third is set. With all three cooking, all
        // three are cleared. Product items are skipped.
        boolean isOnList = !isOnMakeList();
        ChefTapDBAdapter cdb = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
        for (FoodMenuItem item : m_foodMenu.getItems())
            if (item.getType() == FoodMenuItem.Type.Recipe)
                try {
                    Recipe recipe = item.getRecipe(getContext());
                    if (recipe != null) {
                        if (isOnList) {
                            if (! recipe.isNowCooking())
                                recipe.setNowCooking();
                        } else {
                            if (recipe.isNowCooking())
                                recipe.clearNowCooking();
                        }
                        // Each recipe's metadata is saved one by one, passing its dirty flag
                        // along.
                        cdb.saveRecipeMeta(recipe, recipe.isDirty());
                    }
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "Unable to toggle food menu Make list!", e);
                }

        m_adapter.notifyDataSetChanged();
        setupButtonBar();
    }

    /**
     * Returns false on the first recipe that resolves and is not cooking. A menu with no recipes,
     * or an empty menu, counts as on the list, and recipes that throw are logged and skipped.
     */
    private boolean isOnMakeList() {
        for (FoodMenuItem item : m_foodMenu.getItems())
            if (item.getType() == FoodMenuItem.Type.Recipe)
                try {
                    Recipe recipe = item.getRecipe(getContext());
                    if (recipe != null && ! recipe.isNowCooking())
                        return false;
                } catch (Throwable e) {
                    Log.e(LOG_TAG, "Unable to tell if this item is on the Make list!", e);
                }
        return true;
    }

    /**
     * One instance for each row of the shop options dialog. Its index in the action list matches
     * its label's index in the string list.
     */
    private abstract class ShopFoodMenuAction {
        public abstract void execute();
    }

    // From toggling the Plan button
    public void onOptionsPlanSelected() {
        PlanItemDialogFragment newFragment = PlanItemDialogFragment.
                newFoodMenuInstance(m_foodMenu.getId(), null, null);
        newFragment.setListener(this);
        newFragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(),
                "PlanItemDialogFragment");
    }

    // From toggling the Shop button
    private void shopFoodMenu() {
        // An empty menu only gets an explanatory alert. Otherwise the Shop action waits for the
        // pro check.
        if (m_foodMenu.getItems().size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.empty_menu_dialog_title);
            builder.setMessage(R.string.empty_menu_dialog_body);
            builder.setPositiveButton(R.string.button_text_ok, null);
            builder.create().show();
        } else
            ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP,
                    Objects.requireNonNull(getActivity()), LOG_TAG, new ProFeatureManager.ProFeatureResult() {
                        @Override
                        public void result(boolean available) {
                            if (available)
                                startShopAllRecipes();
                        }
                    });
    }

    /**
     * Works as a toggle. Recipes and products not yet on any list go to GroceryParserMediator
     * together. When nothing is left to add, every item is removed from all lists instead.
     */
    private void startShopAllRecipes() {
        ArrayList<Recipe> recipes = m_foodMenu.getRecipesNotOnShoppingList(
                Objects.requireNonNull(getContext()),null);
        ArrayList<Product> products = m_foodMenu.getProductsNotOnShoppingList(getContext(),null);
        if (recipes.size() > 0 || products.size() > 0) {
            m_groceryParserMediator = GroceryParserMediator.parse(
                    Objects.requireNonNull((AppCompatActivity) getActivity()),
                            recipes, products, null, null);
        } else
            // If all the menu items are on a shopping list, then we're going to remove them.
            removeAllItemsFromShoppingLists();
    }

    private void removeAllItemsFromShoppingLists() {
        // setCancelable(false) blocks back-press and outside-touch dismissal while the task runs
        // on the thread pool executor.
        m_shopProgress = new ProgressDialog(getActivity());
        m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_shopProgress.setTitle(R.string.remove_shop_recipe_progress_title);
        m_shopProgress.setCancelable(false);
        m_shopProgress.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.button_text_cancel), (dialog, which) -> {
                });
        m_shopProgress.show();
        new RemoveAllItemsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                (Void) null);
    }

    /**
     * Static, with a weak reference, so the running task does not keep the fragment strongly
     * reachable.
     */
    private static class RemoveAllItemsTask extends AsyncTask<Void, String, Void> {
        private final WeakReference<MenuDetailDialogFragment> m_weakThis;

        RemoveAllItemsTask(MenuDetailDialogFragment mdf) {
            m_weakThis = new WeakReference<>(mdf);
        }

        /**
         * Runs on the main thread with the item name sent by doInBackground, and shows it in the
         * spinner's message.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            String progressText = m_weakThis.get().getString(
                    R.string.remove_shop_recipe_progress_message, values[0]);
            m_weakThis.get().m_shopProgress.setMessage(progressText);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ChefTapDBAdapter cdb = ChefTapDBAdapter.getInstance(Objects.
                        requireNonNull(m_weakThis.get().getContext()));
                GroceryListCollection collection = GroceryListCollection.
                        getInstance(m_weakThis.get().getContext());
                // The lists come once from the shared collection, and that same collection is
                // saved at the end, so every removal lands in it.
                ArrayList<GroceryList> listArrayList = collection.getLists();
                for (FoodMenuItem item : m_weakThis.get().m_foodMenu.getItems()) {
                    publishProgress(item.getName(m_weakThis.get().getContext()));
                    for (GroceryList list : listArrayList)
                        switch (item.getType()) {
                            case Recipe:
                                list.removeRecipeIngredients(
                                        Objects.requireNonNull(m_weakThis.get().getContext()), item.getItemId(), null);
                                break;
                            case Product:
                                list.removeProduct(m_weakThis.get().getContext(), item.getItemId(), null);
                                break;
                        }
                }
                // All lists are saved once, after every removal. Any throwable above skips this
                // save and is logged.
                cdb.saveGroceryLists(collection, false);

            } catch (Throwable e) {
                Log.e(LOG_TAG, "Unable to remove the food menu items from the grocery lists!", e);
            }
            return null;
        }

        /**
         * Back on the main thread. Dismisses the spinner and refreshes the rows and the button
         * bar, since items have left their lists.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            m_weakThis.get().m_adapter.notifyDataSetChanged();
            m_weakThis.get().m_shopProgress.dismiss();
            m_weakThis.get().refreshUI();
        }
    }

    /**
     * A recipe item is shopped only when its recipe resolves, and products go straight to the
     * add-to-list dialog. Other item types do nothing.
     */
    private void shopFoodMenuItem(FoodMenuItem foodMenuItem) {
        switch (foodMenuItem.getType()) {
            case Recipe:
                if (foodMenuItem.getRecipe(getContext()) != null)
                    shopRecipe(foodMenuItem.getRecipe(getContext()));
                break;
            case Product:
                shopProduct(foodMenuItem.getProduct(getContext()));
                break;
        }
    }

    /**
     * Opens the add-to-list dialog by product name. The product is really added only when the
     * confirming snackbar closes without an undo.
     */
    private void shopProduct(Product product) {
        m_productUndo = product;
        FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        AddProductToListDialogFragment dialogFragment = AddProductToListDialogFragment.
                newInstance(product.getName());
        dialogFragment.setListener(new AddProductToListDialogFragment.AddProductToListDialogFragmentListener() {
            // The list chosen in the dialog. Undo or cancel sets it to null, and a non-null value
            // at dismissal means the add goes ahead.
            private GroceryList m_toList;

            @Override
            public void onBeforeProductAdded(final GroceryList toList) {
                // Stops here if a cancel has already cleared the pending product.
                if (m_productUndo == null)
                    return;

                if (m_snackbar != null) {
                    m_snackbar.dismiss();
                    m_snackbar = null;
                }

                m_toList = toList;
                String add = getString(R.string.shoppinglist_product_add_snackbar);
                add = String.format(add, m_productUndo.getName(), toList.getName());
                m_snackbar = Snackbar.make(Objects.requireNonNull(getActivity()).
                        findViewById(android.R.id.content), add, Snackbar.LENGTH_LONG);
                // Undo only clears the target list. The dismissal callback below then sees null
                // and adds nothing.
                m_snackbar.setAction(R.string.button_text_undo, view -> m_toList = null);
                // The product is only added once the snackbar is gone without an undo
                final Product product = m_productUndo;
                m_snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        // Any close other than after undo adds the product: timeout, swipe, or
                        // replacement by a newer snackbar. The list is saved right after.
                        if (m_toList != null) {
                            m_toList.add(product, null);
                            ChefTapDBAdapter cdb = ChefTapDBAdapter.getInstance(Objects.
                                    requireNonNull(getContext()));
                            cdb.saveGroceryList(m_toList, true);
                        }

                        m_adapter.notifyDataSetChanged();

                        super.onDismissed(transientBottomBar, event);
                    }
                });
                m_snackbar.show();
            }

            @Override
            public void onAddProductDialogCancelled() {
                m_productUndo = null;
                m_toList = null;
            }
        });
        dialogFragment.show(fm, "AddProductDialogFragment");
    }

    /**
     * After the pro check, hands this one recipe to GroceryParserMediator. Its onFinished callback
     * redraws the rows so their shop state is current.
     */
    private void shopRecipe(final Recipe recipe) {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, Objects.requireNonNull(getContext()),
                LOG_TAG, new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean available) {
                        if (available) {
                            m_groceryParserMediator = GroceryParserMediator.parse(Objects.requireNonNull(
                                    (AppCompatActivity) getActivity()), recipe, null,
                                    new GroceryParserMediator.Listener() {
                                        @Override
                                        public void onFinished() {
                                            m_adapter.notifyDataSetChanged();
                                        }
                                    });
                        }
                    }
                });
    }

    // From clicking on the shop button for a food menu item.
    @Override
    public void toggleShopItem(final FoodMenuItem foodMenuItem) {
        // If the item is already on lists, builds a chooser. Each list gives two entries, open and
        // remove, and one add-again entry comes last. Two lists A and B give open A, remove from
        // A, open B, remove from B, add again: five labels matched by five actions. An item on no
        // list is shopped directly.
        ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, Objects.requireNonNull(getContext()),
                LOG_TAG, new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean available) {
                        if (available) {
                            if (foodMenuItem.isOnGroceryList(getContext())) {
                                // Get the list ids
                                ArrayList<String> listIds = foodMenuItem.
                                        getShoppingListIds(getContext());
                                // An empty id list shows no dialog and does nothing.
                                if (listIds.size() > 0) {
                                    ArrayList<ShopFoodMenuAction> actions = new ArrayList<>();
                                    final ArrayList<String> strings = new ArrayList<>();
                                    for (final String listId : listIds) {
                                        // The list name is looked up for each id, to build both
                                        // labels for that list.
                                        String listName = ChefTapDBAdapter.getInstance(getContext()).
                                                getGroceryListName(listId);
                                        strings.add(String.format(getString(R.string.menu_detail_shop_options_open), listName));
                                        ShopFoodMenuAction action = new ShopFoodMenuAction() {
                                            @Override
                                            public void execute() {
                                                Intent intent = new Intent(getContext(), ShoppingListListActivity.class);
                                                // Opens the shopping list screen with this list's id
                                                // passed under launch_list_id.
                                                intent.putExtra("launch_list_id", listId);
                                                startActivity(intent);
                                            }
                                        };
                                        actions.add(action);
                                        strings.add(String.format(getString(R.string.menu_detail_shop_options_remove),
                                                foodMenuItem.getName(getContext()), listName));
                                        action = new ShopFoodMenuAction() {
                                            @Override
                                            public void execute() {
                                                deleteMenuItemFromList(foodMenuItem, listId);
                                            }
                                        };
                                        actions.add(action);
                                    }
                                    strings.add(getString(R.string.shoppinglist_shop_options_add_again));
                                    actions.add(new ShopFoodMenuAction() {
                                        @Override
                                        public void execute() {
                                            shopFoodMenuItem(foodMenuItem);
                                        }
                                    });
                                    AlertDialog.Builder menu = new AlertDialog.Builder(
                                            getContext());
                                    menu.setTitle(R.string.shoppinglist_shop_options_title);
                                    menu.setItems(strings.toArray(new String[0]),
                                            (dialog, which) -> {
                                                try {
                                                    actions.get(which).execute();
                                                } catch (Throwable e) {
                                                    Log.e(LOG_TAG, "Bad index for " +
                                                            "shop dialog options!", e);
                                                }
                                            });
                                    menu.setNegativeButton(R.string.button_text_cancel,
                                            null);
                                    menu.create().show();
                                }
                            } else
                                shopFoodMenuItem(foodMenuItem);
                        }
                    }
                });
    }

    @Override
    public void toggleShopItem(MealItem mealItem) {
        //Never allow meal items' shop state to be changed
        Log.wtf(LOG_TAG, "Trying to toggle a MealItem on the shopping list!");
    }

    /**
     * After the pro check, removes the item from one list in the background. The info object
     * carries the list id and the item into the task.
     */
    protected void deleteMenuItemFromList(final FoodMenuItem foodMenuItem, final String listId) {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, Objects.requireNonNull(getContext()),
                LOG_TAG, new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean available) {
                        if (available) {
                            new RemoveFromGroceryListTask(MenuDetailDialogFragment.this).
                                    executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                            new DeleteFoodMenuItemFromListInfo(listId, foodMenuItem));
                        }
                    }
                });
    }

    /**
     * Shows a loading dialog, removes the item in the background, then offers undo in a snackbar.
     * Each step reads the shared info object kept in m_itemInfo.
     */
    private static class RemoveFromGroceryListTask extends AsyncTask<DeleteFoodMenuItemFromListInfo, Void, Void> {
        private final WeakReference<MenuDetailDialogFragment>   m_weakThis;
        private ProgressDialog                                      m_progress;
        private DeleteFoodMenuItemFromListInfo m_itemInfo;

        RemoveFromGroceryListTask(MenuDetailDialogFragment mdf) {
            m_weakThis = new WeakReference<>(mdf);
        }

        @Override
        protected void onPreExecute() {
            m_progress = new ProgressDialog(m_weakThis.get().getContext());
            m_progress.setMessage(m_weakThis.get().getString(R.string.shop_recipe_progress_loading));
            m_progress.show();
        }

        @Override
        protected Void doInBackground(DeleteFoodMenuItemFromListInfo... foodMenuItems) {
            // Only the first argument is used. It is kept in a field so onProgressUpdate and
            // onPostExecute can read it on the main thread.
            m_itemInfo = foodMenuItems[0];
            // Progress is published before the removal, so the message names the item and list
            // while the work runs. That message loads the list on the main thread, and the lock on
            // getGroceryList covers that second thread.
            publishProgress((Void) null);
            m_itemInfo.removeFromList(Objects.requireNonNull(m_weakThis.get().getContext()));
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            m_progress.setMessage(String.format(m_weakThis.get().getString(R.string.menu_detail_removing_from),
                    m_itemInfo.getItemName(Objects.requireNonNull(m_weakThis.get().getContext())),
                    m_itemInfo.getGroceryList(Objects.requireNonNull(m_weakThis.get().getContext())).getName()));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Any earlier snackbar is replaced, keeping the single-snackbar rule.
            if (m_weakThis.get().m_snackbar != null) {
                m_weakThis.get().m_snackbar.dismiss();
                m_weakThis.get().m_snackbar = null;
            }
            m_progress.dismiss();
            m_weakThis.get().m_adapter.notifyDataSetChanged();

            Context context = Objects.requireNonNull(m_weakThis.get().getContext());
            String delete = String.format(context.getString(R.string.menu_detail_delete),
                    m_itemInfo.getItemName(context), m_itemInfo.getListName(context));
            m_weakThis.get().m_snackbar = Snackbar.make(Objects.requireNonNull(m_weakThis.get().
                            getActivity()).findViewById(android.R.id.content),
                    delete, Snackbar.LENGTH_LONG);
            // Undo starts a new task with the same info object, so it works on the GroceryList
            // instance already cached there.
            m_weakThis.get().m_snackbar.setAction(R.string.button_text_undo,
                    view ->
                            new UndoRemoveFromGroceryListTask(m_weakThis.get()).
                            executeOnExecutor(THREAD_POOL_EXECUTOR,
                            new DeleteFoodMenuItemFromListInfo[]{m_itemInfo})
            );
            m_weakThis.get().m_snackbar.show();
        }

        /**
         * Mirrors the removal task: it restores the item on the cached list and then only redraws
         * the rows.
         */
        private static class UndoRemoveFromGroceryListTask extends
                AsyncTask<DeleteFoodMenuItemFromListInfo, Void, Void> {
            private final WeakReference<MenuDetailDialogFragment>   m_weakThis;
            private ProgressDialog                                      m_progress;
            private DeleteFoodMenuItemFromListInfo m_itemInfo;

            UndoRemoveFromGroceryListTask(MenuDetailDialogFragment mdf) {
                m_weakThis = new WeakReference<>(mdf);
            }

            @Override
            protected void onPreExecute() {
                // The dialog starts with no message. onProgressUpdate fills it in once
                // doInBackground publishes.
                m_progress = new ProgressDialog(m_weakThis.get().getContext());
                m_progress.show();
            }

            @Override
            protected Void doInBackground(DeleteFoodMenuItemFromListInfo... foodMenuItems) {
                m_itemInfo = foodMenuItems[0];
                publishProgress((Void) null);
                m_itemInfo.undoRemoveFromList(Objects.requireNonNull(m_weakThis.get().getContext()));
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                m_progress.setMessage(String.format(m_weakThis.get().getString(R.string.menu_detail_undo_remove_from),
                        m_itemInfo.getItemName(Objects.requireNonNull(m_weakThis.get().getContext())),
                        m_itemInfo.getListName(Objects.requireNonNull(m_weakThis.get().getContext()))));
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                m_progress.dismiss();
                m_weakThis.get().m_adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Pairs one list id with one menu item for the remove and undo tasks. It loads the GroceryList
     * lazily and caches it, so remove and undo act on the same object.
     */
    private static class DeleteFoodMenuItemFromListInfo {
        private GroceryList m_groceryList;
        private final String m_listId;
        private final FoodMenuItem m_foodMenuItem;

        DeleteFoodMenuItemFromListInfo(String listId, FoodMenuItem foodMenuItem) {
            m_listId = listId;
            m_foodMenuItem = foodMenuItem;
        }

        /**
         * Synchronized because it is called from both background and main threads. The first call
         * loads the list by id, and every later call returns that cached object.
         */
        public synchronized GroceryList getGroceryList(Context context) {
            if (m_groceryList == null)
                m_groceryList = ChefTapDBAdapter.getInstance(Objects.requireNonNull(context)).
                        getGroceryList(m_listId, false);
            return m_groceryList;
        }

        String getItemName(Context context) {
            return m_foodMenuItem.getName(context);
        }

        String getListName(Context context) {
            return this.getGroceryList(context).getName();
        }

        /**
         * Items that are neither Recipe nor Product fall through the switch, but
         * GroceryListCollection.reloadInstance still runs afterwards in every case.
         */
        void removeFromList(Context context) {
            switch (m_foodMenuItem.getType()) {
                case Recipe:
                    this.getGroceryList(context).removeRecipeIngredients(context,
                            m_foodMenuItem.getItemId(), null);
                    break;
                case Product:
                    this.getGroceryList(context).
                            removeProduct(context, m_foodMenuItem.getItemId(), null);
                    break;
            }
            GroceryListCollection.reloadInstance(context);
        }

        /**
         * Reverses removeFromList by item id on the same cached list, then makes the same
         * reloadInstance call.
         */
        void undoRemoveFromList(Context context) {
            switch (m_foodMenuItem.getType()) {
                case Recipe:
                    this.getGroceryList(context).
                            undoRemoveRecipeIngredients(context, m_foodMenuItem.getItemId());
                    break;
                case Product:
                    this.getGroceryList(context).undoRemoveProduct(context, m_foodMenuItem.getItemId());
                    break;
            }
            GroceryListCollection.reloadInstance(context);
        }
    }
    //endregion

    @Override
    public void onDeleteItem(@NonNull MealItem mealItem) {
        // Do nothing.
    }

    @Override
    public void onRefreshMealSlots() {
        // Do nothing.
    }

    //region PlanItemDialogFragment
    @Override
    public AppCompatActivity getParentActivity() {
        // Gives the plan dialogs this fragment's host activity.
        return (AppCompatActivity) getActivity();
    }

    @Override
    public void onPlanFoodMenuItem(FoodMenuItem foodMenuItem) {
        // Opens a plan dialog for one item, recipe or product, by its item id, with this fragment
        // as listener again. Other types open nothing.
        switch (foodMenuItem.getType()) {
            case Recipe:
                PlanItemDialogFragment newFragment = PlanItemDialogFragment.
                        newRecipeInstance(foodMenuItem.getItemId(), null, null);
                newFragment.setListener(this);
                newFragment.show(Objects.requireNonNull(getActivity()).
                        getSupportFragmentManager(), "PlanItemDialogFragment");
                break;
            case Product:
                newFragment = PlanItemDialogFragment.
                        newProductInstance(foodMenuItem.getItemId(), null, null);
                newFragment.setListener(this);
                newFragment.show(Objects.requireNonNull(getActivity()).
                                getSupportFragmentManager(), "PlanItemDialogFragment");
                break;
        }
    }

    @Override
    public void onAddItem() {
        addItems();
    }

    @Override
    public void onScheduledItemClicked(Meal meal) {
        // Opens the planner on the meal behind the clicked schedule entry.
        PlannerActivity.launchPlanner(
                Objects.requireNonNull((AppCompatActivity) getActivity()), meal);
    }

    @Override
    public void refreshUI() {
        // Called here and by the adapter. It redraws the rows and rebuilds the button bar texts.
        m_adapter.notifyDataSetChanged();
        setupButtonBar();
    }

    @Override
    public void onMealScheduled(Meal meal) {
        // The host list is told first, then the menu is reloaded, since scheduling may have
        // changed its stored state.
        if (m_listener != null) m_listener.onRefreshFoodMenuList();
        m_foodMenu = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).
                getFoodMenu(m_foodMenu.getId());
        // Unlike onResume, a missing row here closes the sheet even for a new menu.
        if (m_foodMenu == null) {
            Log.e(LOG_TAG, "Unable to retrieve the food menu from the DB.");
            dismiss();
            return;
        }

        m_adapter.setFoodMenu(m_foodMenu);
        setupButtonBar();
    }
    //endregion

    private boolean saveMenu() {
        // Checks in order: an empty name shows an alert, then a name already used by another menu
        // shows an alert, and only then the save runs. Matching ignores case, so "Tacos" clashes
        // with a different menu named "tacos". A menu matching its own id may keep or recase its
        // name.
        ChefTapDBAdapter helper = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));

        String name = Objects.requireNonNull(m_titleLayout.getEditText()).getText().toString();
        if (TextUtils.isEmpty(name)) {
            AlertDialog.Builder b = new AlertDialog.Builder(getContext());
            b.setTitle(getString(R.string.save_menu));
            b.setMessage(getString(R.string.enter_name_for_menu));
            b.setPositiveButton(R.string.button_text_ok, (dialogInterface, i) -> {
                m_titleLayout.requestFocus();
                dialogInterface.dismiss();
            });
            b.create().show();
            return false;
        } else {
            List<FoodMenu> list = helper.getFoodMenus(false);
            for (FoodMenu menu: list) {
                if (menu.getName().equalsIgnoreCase(name) &&
                        ! menu.getId().equals(m_foodMenu.getId())) {
                    AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                    b.setTitle(getString(R.string.save_menu));
                    String mesg = getString(R.string.duplicate_menu_name, name);
                    b.setMessage(mesg);
                    b.setPositiveButton(R.string.button_text_ok, (dialogInterface, i) -> {
                        m_titleLayout.requestFocus();
                        dialogInterface.dismiss();
                    });
                    b.create().show();
                    return false;
                }
            }

            // The name is set only after both checks pass, so a rejected name never reaches
            // m_foodMenu.
            m_foodMenu.setName(name);
            helper.saveFoodMenu(m_foodMenu);
            if (m_listener != null)
                m_listener.onRefreshFoodMenuList();

            return true;
        }
    }

    private void deleteMenu() {
        // Asks first. On yes, the menu is flagged deleted and saved, not removed as a row, then
        // the listener hears of it and the sheet closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.delete_food_menu_title);
        builder.setMessage(getResources().getString(R.string.delete_food_menu_body,
                m_foodMenu.getName()));
        builder.setPositiveButton(R.string.button_text_yes, (dialog, which) -> {
            m_foodMenu.setDeleted();
            ChefTapDBAdapter helper = ChefTapDBAdapter.getInstance(
                    Objects.requireNonNull(getContext()));
            helper.saveFoodMenu(m_foodMenu);
            if (m_listener != null)
                m_listener.onFoodMenuDeleted(m_foodMenu);
            dismiss();
        });
        builder.setNegativeButton(R.string.button_text_cancel, null);
        builder.create().show();
    }

    /**
     * newInstance uses this. It can also replace the listener later, since onDetach sets it back
     * to null.
     */
    public void setListener(MenuDetailFragmentListener listener) {
        m_listener = listener;
    }

    private void setupRecyclerView(@NonNull RecyclerView recyclerView) {
        // Only the first call builds the adapter, the drag wrapper, the animator and the touch
        // guard. Later calls only refresh.
        if (m_adapter == null) {
            m_adapter = new FoodItemAdapter(this, m_foodMenu);

            final RecyclerViewDragDropManager dragDropManager = new RecyclerViewDragDropManager();
            // The RecyclerView gets the wrapped adapter, while m_adapter keeps the inner one that
            // the rest of the class notifies.
            final RecyclerView.Adapter wrappedAdapter = dragDropManager.createWrappedAdapter(m_adapter);
            final GeneralItemAnimator animator = new DraggableItemAnimator();

            // Disable the change animation.
            animator.setSupportsChangeAnimations(false);

            recyclerView.setAdapter(wrappedAdapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setItemAnimator(animator);

            final RecyclerViewTouchActionGuardManager touchActionGuardManager = new RecyclerViewTouchActionGuardManager();
            // Vertical scrolling is blocked while an item animation runs, so a scroll cannot cut
            // into a drag or drop animation.
            touchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
            touchActionGuardManager.setEnabled(true);
            touchActionGuardManager.attachRecyclerView(recyclerView);

            // Drags start only on a long press, not on a plain move, so normal scrolling and taps
            // still work.
            dragDropManager.setInitiateOnLongPress(true);
            dragDropManager.setInitiateOnMove(false);
            dragDropManager.attachRecyclerView(recyclerView);
        }

        // refreshUI also builds the button bar, which needs getView. The view exists once
        // onViewCreated runs.
        refreshUI();
        m_adapter.notifyDataSetChanged();
    }

    /**
     * Sets up the state button bar.
     */
    private void setupButtonBar() {
        ChefTapDBAdapter.getInstance(
                Objects.requireNonNull(this.getContext()));
        View v = getView();
        // Each call builds a fresh listener around the current m_foodMenu, so a reloaded menu is
        // picked up.
        ActionStateRecipeBar mealBar = v.findViewById(R.id.state_bar);
        // The flags are combined with a bitwise OR, and only Plan, Shop and Make are enabled.
        mealBar.enableButtons(ActionStateRecipeBar.PLAN | ActionStateRecipeBar.SHOP | ActionStateRecipeBar.MAKE);
        mealBar.setListener(new ActionStateRecipeBar.ActionStateRecipeBarListener() {
            @Override
            public String getPlanText() {
                // Counts the items that are on a meal plan, but only when the menu as a whole is
                // on the plan. Otherwise it returns null.
                if (m_foodMenu.isOnPlan(getContext())) {
                    int count = 0;
                    for (FoodMenuItem item : m_foodMenu.getItems()) {
                        if (item.isOnMealPlan(getContext())) {
                            count += 1;
                        }
                    }
                    return getString(R.string.plan_button_text_info, count);
                } else {
                    return null;
                }
            }

            @Override
            public String getShopText() {
                // Checking the size first avoids asking about shopping lists for an empty menu.
                // The count adds recipes and products on lists: 2 recipes and 1 product give 3.
                if (m_foodMenu.getItems().size() > 0 &&
                        m_foodMenu.isOnShoppingList(Objects.requireNonNull(getContext()), null)) {
                    int recipeCount = m_foodMenu.getRecipesOnShoppingList(getContext(), null).size();
                    int productCount = m_foodMenu.getProductsOnShoppingList(getContext(), null).size();
                    return getString(R.string.x_on_list, recipeCount + productCount);
                } else {
                    return null;
                }
            }

            @Override
            public String getScaleText() {
                return null;
            }

            @Override
            public boolean isOnMakeList() {
                return m_foodMenu.isOnMakeList(getContext());
            }

            @Override
            public String getMakeText() {
                // Like the plan text, it counts items on the Make list only when the menu itself
                // is on it.
                if (m_foodMenu.isOnMakeList(getContext())) {
                    int count = 0;
                    for (FoodMenuItem item : m_foodMenu.getItems()) {
                        if (item.isOnMakeList(getContext())) {
                            count += 1;
                        }
                    }
                    return getString(R.string.x_on_list, count);
                } else {
                    return null;
                }
            }

            @Override
            public void onPlanButtonClick() {
                onOptionsPlanSelected();
            }

            @Override
            public void onShopButtonClick() {
                shopFoodMenu();
            }

            // Menus have no leftovers, and the scale, leftover and image actions do nothing here.
            @Override
            public boolean hasLeftovers() {
                return false;
            }

            @Override
            public void onPlanLeftoversButtonClick() {
            }

            @Override
            public void onScaleButtonClick() {
            }

            @Override
            public void onMakeButtonClick() {
                toggleMakeList();
            }

            @Override
            public void onAddImagesButtonClick() {
            }
        });

        // With no items the whole bar is hidden, so Plan, Shop and Make stay out of reach until
        // something is added.
        if (m_foodMenu.getItems().size() == 0)
            mealBar.setVisibility(View.GONE);
        else
            mealBar.setVisibility(View.VISIBLE);
    }
}
