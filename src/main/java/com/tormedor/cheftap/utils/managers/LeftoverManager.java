package com.tormedor.cheftap.utils.managers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealItem;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.settings.ChefTapPrefs;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Handles the grunt work of toggling the leftover state.
 * This is restricted to pro.
 * Operates on both Meals and MealItems
 * There are two parts to each function:
 * 1. Check if the recipe meets all prerequisites for leftovering. If it doesn't, ask the user
 *    how to proceed.
 * 2. Actually do the leftovering. This just sets the flag.
 */
public class LeftoverManager {

    private static final String LOG_TAG = "LeftoverManager";

    /**
     * Toggle leftover for a meal.
     * @param   weak_context The context
     * @param   meal The Meal
     * @param   onComplete What to do when this function completes.
     */
    public static void toggleLeftover(
            Context weak_context,
            Meal   meal,
            Runnable onComplete)
    {
        // Everything below runs only after the plan feature is confirmed available and any
        // first-use intro has been acknowledged. The branches are exclusive and checked in order:
        // empty meal, existing leftovers, shopping lists, then a plain toggle.
        checkAvailable(weak_context, () -> {
            // Alert 1 - If the meal is empty, there's nothing we can do, but that needs to be
            // communicated
            if (meal.getMealItems().size() == 0)
            {
                // Notify the user that this action is not allowed
                AlertDialog.Builder builder = new AlertDialog.Builder(weak_context);
                // An empty meal is never toggled, and onComplete is not run. The dialog only
                // informs the user.
                builder.setTitle(R.string.list_action_button_leftovers);
                builder.setMessage(weak_context.getString(R.string.leftover_no_empty_meals));
                builder.setPositiveButton(R.string.button_text_ok, null);
                builder.create().show();
            }

            // Alert 2 - If leftovers exist, they will be deleted.
            // List the meal items whose leftovers will be deleted.
            else if (meal.getLeftovers(weak_context).size() > 0) {
                // Leftovers are checked before shopping lists. A meal with both only gets its
                // leftovers deleted and its flag toggled here, and its shopping lists are not
                // touched.
                AlertDialog.Builder builder = new AlertDialog.Builder(weak_context);
                builder.setTitle(R.string.list_action_button_leftovers);
                StringBuilder items = new StringBuilder();
                // Just the meal items with existing leftovers
                for (MealItem item : meal.getMealItems()) {
                    // Only items that have their own leftovers are listed, one name per line. The
                    // result becomes the message's format argument.
                    if (item.getLeftovers(weak_context).size() > 0) {
                        items.append(item.getName(weak_context)).append("\n");
                    }
                }
                builder.setMessage(weak_context.getString(
                        R.string.toggle_leftover_delete_leftovers,
                        items.toString()));
                builder.setNegativeButton(R.string.button_text_cancel, null);
                builder.setPositiveButton(
                        R.string.button_text_delete_leftovers,
                        (dialog, which) -> {
                            // First, delete the leftovers associated with this meal.
                            ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(weak_context);
                            // Leftover meals are marked deleted and saved one by one, before the
                            // source meal's flag is toggled and saved.
                            for (Meal leftoverMeal : meal.getLeftovers(weak_context)) {
                                leftoverMeal.setDeleted();
                                dbAdapter.saveMeal(leftoverMeal);
                            }

                            // Toggle the actual leftover flag
                            meal.toggleLeftover(weak_context);
                            dbAdapter.saveMeal(meal);
                            // Run anything necessary from the calling function
                            if (onComplete != null)
                                onComplete.run();
                        }
                );
                builder.create().show();
            }

            // Alert 3 - If the meal is in a shopping list, it will be removed.
            else if (meal.isOnShoppingList(weak_context, false)) {
                // Ask the user to remove the meal items from the shopping lists
                AlertDialog.Builder builder = new AlertDialog.Builder(weak_context);
                builder.setTitle(R.string.list_action_button_leftovers);
                StringBuilder items = new StringBuilder();
                // Just the meal items that are on a shopping list
                for (MealItem item : meal.getMealItems()) {
                    if (item.isOnShoppingList(weak_context)) {
                        items.append(item.getName(weak_context)).append("\n");
                    }
                }
                builder.setMessage(weak_context.getString(R.string.leftover_delete_from_grocery_lists, items.toString()));
                builder.setNegativeButton(R.string.button_text_cancel, null);
                builder.setPositiveButton(
                        R.string.button_text_delete_leftovers,
                        ((dialog, which) -> {
                            // One background task runs per meal item on a shopping list, each with
                            // that item's current list ids and the same onComplete; an item on no
                            // list goes to the item-level toggle at once. Each ends in the
                            // item-level toggle, not this meal-level one, so onComplete can run
                            // once per item.
                            for (MealItem item : meal.getMealItems()) {
                                ArrayList<String> listIds = item.getShoppingListIds(weak_context);
                                if (listIds.isEmpty()) {
                                    toggleLeftover(weak_context, meal, item, onComplete);
                                    continue;
                                }
                                new DeleteMealItemFromListTask(weak_context).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        new DeleteMealItemFromListInfo(listIds, meal, item, onComplete)
                                );
                            }
                        })
                );
                builder.create().show();
            }
            else {
                // Just set the leftover flag & save
                meal.toggleLeftover(weak_context);
                // Saved immediately, with no dialog in this branch.
                ChefTapDBAdapter.getInstance(weak_context).saveMeal(meal);
                // Run anything necessary from the calling function
                if (onComplete != null)
                    onComplete.run();
            }
        });
    }

    /**
     * Toggle leftover for a meal item.
     * Most of the same logic applies, but there are a few more considerations
     * @param weak_context The context
     * @param meal The owning Meal
     * @param item The relevant MealItem
     * @param onComplete What do we do when we're done?
     */
    public static void toggleLeftover(
            Context weak_context,
                     Meal     meal,
                     MealItem item,
                     Runnable onComplete)
    {
        // Unlike the meal overload, there is no empty-meal or existing-leftovers check here. Only
        // shopping lists block toggling on.
        checkAvailable(weak_context, () -> {
            // The item is saved through its owning meal
            ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(weak_context));

            // Toggling off
            if (item.isLeftover()) {
                // Item changes are persisted by marking the owning meal modified and saving the
                // whole meal.
                item.setLeftover(false);
                meal.setModified();
                dbAdapter.saveMeal(meal);
                // Run anything necessary from the calling function
                if (onComplete != null)
                    onComplete.run();
            }
            // On to toggling on
            else {
                item.getLeftovers(Objects.requireNonNull(weak_context));

                if (item.isOnShoppingList(Objects.requireNonNull(weak_context))) {
                    // Ask the user to remove the item from the shopping lists first
                    AlertDialog.Builder builder = new AlertDialog.Builder(weak_context);
                    builder.setTitle(R.string.list_action_button_leftovers);
                    builder.setMessage(weak_context.getString(R.string.set_leftover_delete_grocery));
                    builder.setNegativeButton(R.string.button_text_cancel, null);
                    builder.setPositiveButton(
                            R.string.remove_from_shopping_list,
                            ((dialog, which) -> {
                                ArrayList<String> listIds = item.getShoppingListIds(weak_context);
                                // When the removal finishes, the task calls this method again for
                                // the same item, so the shopping-list check runs once more before
                                // the flag is set.
                                new DeleteMealItemFromListTask(weak_context).executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                        new DeleteMealItemFromListInfo(listIds, meal, item, onComplete)
                                );
                            })
                    );
                    builder.create().show();
                }
                else {
                    // Not on a shopping list. Just set the leftover flag & save
                    item.setLeftover(true);
                    meal.setModified();
                    dbAdapter.saveMeal(meal);
                    // Run anything necessary from the calling function
                    if (onComplete != null)
                        onComplete.run();
                }
            }
        });
    }

    /**
     * Check that the planning feature is available, showing the first-time leftover intro if needed
     * @param onComplete What to run if the feature is available
     */
    private static void checkAvailable(Context context, Runnable onComplete) {
        // If the feature is unavailable, onComplete is never run.
        ProFeatureManager.isAvailable(
                ProFeatureManager.Type.PLAN,
                context,
                LOG_TAG,
                new ProFeatureManager.ProFeatureResult() {
            @Override
            public void result(boolean is_available) {
                if (is_available) {
                    ChefTapPrefs prefs = ChefTapPrefs.create(context, true);
                    // A missing preference counts as first use.
                    boolean first_leftover = prefs.getBoolean("first_leftover", true);
                    if (first_leftover) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(context.getResources().getString(R.string.first_leftover_title));
                        builder.setIcon(R.drawable.ic_leftovers);
                        builder.setMessage(context.getResources().getString(R.string.first_leftover_body));
                        // The preference is cleared only through this button. Dismissing the intro
                        // any other way runs nothing, and the intro shows again next time.
                        builder.setPositiveButton(R.string.button_text_got_it, (dialog, which) -> {
                            // Don't show this again
                            prefs.edit().putBoolean("first_leftover", false).apply();
                            onComplete.run();
                        });
                        builder.create().show();
                    } else {
                        onComplete.run();
                    }
                }
            }
        });
    }

    /**
     * Carries one item's removal request into the background task and back to the UI thread.
     */
    private static class DeleteMealItemFromListInfo {
        private final ArrayList<String>  m_listIds;
        private final Meal               m_meal;
        private final MealItem           m_mealItem;
        private final Runnable           m_runnable; //This is generic, just passed along

        DeleteMealItemFromListInfo(
                ArrayList<String> listIds,
                Meal             meal,
                MealItem         item,
                Runnable         runnable)
        {
            m_listIds  = listIds;
            m_meal     = meal;
            m_mealItem = item;
            m_runnable = runnable;
        }

        public GroceryList getGroceryList(Context context, String list_id) {
            return ChefTapDBAdapter
                    .getInstance(Objects.requireNonNull(context))
                    .getGroceryList(list_id, false);
        }

        Meal getMeal() { return m_meal; }
        MealItem getMealItem() { return m_mealItem; }
        String getItemName(Context context) { return m_mealItem.getName(context); }
        String getListName(Context context, String list_id) { return getGroceryList(context, list_id).getName(); }
        Runnable getRunnable() { return m_runnable; }

        void removeFromList(Context context) {
            for (String list_id : m_listIds) {
                // Only Recipe and Product items are removed. Any other type leaves the list
                // unchanged.
                switch (m_mealItem.getType()) {
                    case Recipe:
                        // Removal is keyed by both the item id and the meal id.
                        getGroceryList(context, list_id).removeRecipeIngredients(
                                context,
                                m_mealItem.getItemId(),
                                m_mealItem.getMealId());
                        break;
                    case Product:
                        getGroceryList(context, list_id).removeProduct(
                                context,
                                m_mealItem.getItemId(),
                                m_mealItem.getMealId());
                        break;
                }
            }
            // Reloaded once after all lists are changed, so the shared collection reflects the
            // removals.
            GroceryListCollection.reloadInstance(context);
        }
    }

    /**
     * Runs the removal off the UI thread, then re-enters the item-level toggle with the same meal,
     * item and onComplete.
     */
    private static class DeleteMealItemFromListTask extends AsyncTask<DeleteMealItemFromListInfo, String, Void> {

        /**
         * Held weakly so the task does not keep the context alive. get() returns null once the
         * context is collected, and the requireNonNull calls then throw.
         */
        private WeakReference<Context>               m_weakThis;
        private ProgressDialog                       m_progress;
        private LeftoverManager.DeleteMealItemFromListInfo m_itemInfo;

        DeleteMealItemFromListTask(Context context) {
            m_weakThis = new WeakReference<>(context);
        }

        @Override
        protected void onPreExecute() {
            m_progress = new ProgressDialog(m_weakThis.get());
            m_progress.setMessage(m_weakThis.get().getString(R.string.shop_recipe_progress_loading));
            m_progress.show();
        }

        @Override
        protected Void doInBackground(DeleteMealItemFromListInfo... recipes) {
            // Only the first argument is used. It is stored before publishProgress so that
            // onProgressUpdate can read it.
            m_itemInfo = recipes[0];
            // Progress names only the first list. m_listIds must hold at least one id, since
            // get(0) throws on an empty list.
            publishProgress(m_itemInfo.m_listIds.get(0));

            m_itemInfo.removeFromList(Objects.requireNonNull(m_weakThis.get()));

            return null;
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            String list_id = progress[0];
            m_progress.setMessage(String.format(
                    m_weakThis.get().getString(R.string.menu_detail_removing_from),
                    m_itemInfo.getItemName(Objects.requireNonNull(m_weakThis.get())),
                    m_itemInfo.getGroceryList(Objects.requireNonNull(m_weakThis.get()), list_id).getName()));
        }

        @Override
        protected void onPostExecute(Void v) {
            // Dismissed before re-entering the toggle, which may show its own dialog.
            m_progress.dismiss();
            LeftoverManager.toggleLeftover(m_weakThis.get(), m_itemInfo.getMeal(), m_itemInfo.getMealItem(), m_itemInfo.getRunnable());
        }
    }
}
