package com.tormedor.cheftap.ui.grocerylist;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.ingredientparser.GroceryListRecipeParser;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.FoodMenuItem;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealItem;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Class to parse a stack of recipes, products and ingredient into
 * grocery list
 */
public class GroceryParserMediator
{
    private static final String LOG_TAG = "GroceryParserMediator";

    /**
     * Used as both the id and the name of the in-memory accumulator list.
     */
    public static final String LIST_ID = "GroceryParserMediator list";

    // Accumulate items into a 'staging' grocerylist. When finished, the
    // items are moved to the staging list in the database and the user
    // picks the grocery list they go to.
    private GroceryList m_groceryListAccumulator;

    private AppCompatActivity m_activity;
    // The actual parser
    private GroceryListRecipeParser m_groceryListParser = null;
    /**
     * Created lazily, either by the first progress broadcast or by parseNextItem, whichever comes
     * first.
     */
    private ProgressDialog m_shopProgress = null;
    // Callback when finished.
    private Listener m_listener;

    /**
     * Queue of pending work, consumed from the front by parseNextItem.
     */
    private final ArrayList<ParseItem> m_parseItems = new ArrayList<>();

    /**
     * Receives progress broadcasts from the parser, updates the
     * progress dialog and moves on to the next item once the
     * parser reports it is finished.
     */
    private final BroadcastReceiver m_shopProgressReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cancelling the progress dialog sets the parser to null, so later broadcasts,
            // including the finished one, are dropped and the queue stops advancing.
            if (m_groceryListParser == null) {
                return;
            }

            String currentLine = intent.getStringExtra("com.cheftap.shop_progress_current_line");
            // A dialog is built here only if parseNextItem has not made one yet; this one has no
            // cancel button.
            if (m_shopProgress == null) {
                m_shopProgress = new ProgressDialog(m_activity);
                m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                m_shopProgress.setTitle(R.string.shop_recipe_progress_title);
                m_shopProgress.setCancelable(false);
                m_shopProgress.show();
            }
            if (currentLine != null) {
                // Special case: if line is already formatted: 'Loading items' then just display it
                if (currentLine.equalsIgnoreCase(m_activity.getString(
                        R.string.shoppinglist_detail_loading_progress_body))) {
                    m_shopProgress.setMessage(currentLine);
                }
                else {
                    m_shopProgress.setMessage(String.format(m_activity.getString(
                            R.string.shop_recipe_progress_message), currentLine));
                }
            } else {
                // The loading flag is only read when the broadcast carries no current line.
                if (intent.getBooleanExtra("com.cheftap.shop_progress_loading", false)) {
                    m_shopProgress.setMessage(context.getString(R.string.shop_recipe_progress_loading));
                }
            }

            boolean finished = intent.getBooleanExtra("com.cheftap.shop_progress_finished", false);
            // Each parsed item leaves its output in the staging list in the database. This pulls
            // it into the in-memory accumulator and saves the emptied staging list, so the next
            // item starts from an empty staging list.
            if (finished) {
                ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(m_activity);
                // This name must match the staging list name used in clearDown, which writes the
                // accumulator back into the same list.
                GroceryList groceryList = adapter.getGroceryList("***staging***list***name***", false);
                groceryList.moveAllTo(m_groceryListAccumulator);
                adapter.saveGroceryList(groceryList, false);
                parseNextItem();
            }
        }
    };

    /**
     * Class to capture and keep internally any
     * item that we will parse.
     *
     */
    private class ParseItem
    {
        /**
         * Exactly one of recipe, product or ingredient is set. parseNextItem checks recipe, then
         * ingredient, then product.
         */
        Recipe recipe;
        Product product;
        ClassResult ingredient;
        String mealId;
        /**
         * Only set for a single ingredient, to tie it back to its recipe.
         */
        String recipeIdForIngredient;

        public ParseItem(Recipe recipe, String mealId) {
            this.recipe= recipe;
            this.mealId = mealId;
        }

        public ParseItem(Product product, String mealId) {
            this.product= product;
            this.mealId = mealId;
        }

        public ParseItem(ClassResult ingredient, String recipeId, String mealId) {
            this.ingredient = ingredient;
            this.recipeIdForIngredient = recipeId;
            this.mealId = mealId;
        }
    }

    public GroceryParserMediator(AppCompatActivity activity, Listener listener)
    {
        m_activity = activity;
        m_listener = listener;

        // Accumulate grocery list items in a staging list.
        m_groceryListAccumulator = new GroceryList(LIST_ID, LIST_ID);
    }

    /**
     * Accept a single Recipe for parsing
     */
    public static GroceryParserMediator parse(
            AppCompatActivity activity,
            Recipe recipe, String mealId, Listener listener)
    {
        // Each factory queues its input and starts at once. The returned mediator is already
        // running, so adding more items to it throws.
        GroceryParserMediator parser = new GroceryParserMediator(activity, listener);
        parser.add(recipe, mealId);
        parser.startParsing();

        return parser;
    }

    /**
     * Accept a list of recipes
     */
    public static GroceryParserMediator parseRecipes(
            AppCompatActivity activity,
            ArrayList<Recipe> recipes, String mealId, Listener listener)
    {
        GroceryParserMediator parser = new GroceryParserMediator(activity, listener);
        parser.addRecipes(recipes, mealId);
        parser.startParsing();

        return parser;
    }

    /**
     * Accept a single Product
     */
    public static GroceryParserMediator parse(
            AppCompatActivity activity,
            Product product, String mealId, Listener listener)
    {
        GroceryParserMediator parser = new GroceryParserMediator(activity, listener);
        parser.add(product, mealId);
        parser.startParsing();

        return parser;
    }

    /**
     * Accept a list of pre-selected products.
     */
    public static GroceryParserMediator parseProducts(
            AppCompatActivity activity,
            ArrayList<Product> products, String mealId, Listener listener)
    {
        GroceryParserMediator parser = new GroceryParserMediator(activity, listener);
        parser.addProducts(products, mealId);

        parser.startParsing();
        return parser;
    }

    /**
     * Accept lists of selected recipes and products that can
     * be passed to the parser.
     */
    public static GroceryParserMediator parse(
            AppCompatActivity activity,
            ArrayList<Recipe> recipes, ArrayList<Product> products, String mealId, Listener listener)
    {
        GroceryParserMediator parser = new GroceryParserMediator(activity, listener);
        // Recipes are queued ahead of products, so they are processed first.
        parser.addRecipes(recipes, mealId);
        parser.addProducts(products, mealId);
        parser.startParsing();
        return parser;
    }

    /**
     * Parse a single Ingredient from a ClassResult.
     */
    public static GroceryParserMediator parse(
            AppCompatActivity activity,
            ClassResult ingredient, String recipeIdForIng, String mealId, Listener listener)
    {
        GroceryParserMediator parser = new GroceryParserMediator(activity, listener);
        parser.add(ingredient, recipeIdForIng, mealId);
        parser.startParsing();
        return parser;
    }

    /**
     * Parse a Meal object
     */
    public static GroceryParserMediator parse(
            AppCompatActivity activity,
            Meal meal, Listener listener)
    {
        GroceryParserMediator parser = new GroceryParserMediator(activity, listener);
        parser.add(meal);
        parser.startParsing();
        return parser;
    }

    /**
     * Parse a collection of Meals.
     */
    public static GroceryParserMediator parse(
            AppCompatActivity activity,
            ArrayList<Meal> meals, Listener listener)
    {
        GroceryParserMediator parser = new GroceryParserMediator(activity, listener);
        parser.addMeals(meals);
        parser.startParsing();
        return parser;
    }

    /**
     * Parse a general collection of Meal items.
     */
    public static GroceryParserMediator parseMealItems(
            AppCompatActivity activity,
            ArrayList<MealItem> mealItems, Listener listener)
    {
        GroceryParserMediator parser = new GroceryParserMediator(activity, listener);
        parser.addMealItems(mealItems);
        parser.startParsing();
        return parser;
    }

    /**
     * All clear, wipe out everything from the parse list.
     */
    public void clear() throws IllegalStateException
    {
        // Clearing is refused while a run is active, since parseNextItem is still consuming the
        // queue.
        if (m_groceryListParser != null) {
            throw new IllegalStateException("Can't clear items while parsing");
        }
        m_parseItems.clear();
    }

    /**
     * Add one recipe to the list of items to parse.
     * Throws if there are items being parsed
     */
    public void add(Recipe recipe, String mealId) throws IllegalStateException
    {
        if (m_groceryListParser != null) {
            throw new IllegalStateException("Can't add items while parsing");
        }
        m_parseItems.add(new ParseItem(recipe, mealId));
    }

    /**
     * Add all recipe items from the supplied list to the list of items to parse.
     * Throws if there are items being parsed
     */
    public void addRecipes(ArrayList<Recipe> recipes, String mealId) throws IllegalStateException
    {
        if (m_groceryListParser != null) {
            throw new IllegalStateException("Can't add items while parsing");
        }
        for (Recipe recipe: recipes) {
            m_parseItems.add(new ParseItem(recipe, mealId));
        }
    }

    /**
     * Add one product to the list of items to parse.
     * Throws if there are items being parsed
     */
    public void add(Product product, String mealId) throws IllegalStateException
    {
        if (m_groceryListParser != null) {
            throw new IllegalStateException("Can't add items while parsing");
        }
        m_parseItems.add(new ParseItem(product, mealId));
    }

    /**
     * Add all product items from the supplied list to the list of items to parse.
     * Throws if there are items being parsed
     */
    public void addProducts(ArrayList<Product> products, String mealId) throws IllegalStateException
    {
        if (m_groceryListParser != null) {
            throw new IllegalStateException("Can't add items while parsing");
        }
        for (Product product: products) {
            m_parseItems.add(new ParseItem(product, mealId));
        }
    }

    /**
     * Parse all items from the FoodMenu instance.
     * @throws IllegalStateException if there are items being parsed.
     */
    public void add(FoodMenu foodMenu, String mealId) throws IllegalStateException
    {
        if (m_groceryListParser != null) {
            throw new IllegalStateException("Can't add items while parsing");
        }
        // Every entry of the menu is queued under the caller's meal id, not a per-entry one.
        for (FoodMenuItem menuItem: foodMenu.getItems()) {
            switch (menuItem.getType()) {
                case Recipe:
                    // A menu recipe that cannot be loaded throws NullPointerException here.
                    // Product entries are queued without that check, and other entry types are
                    // ignored.
                    m_parseItems.add(new ParseItem(Objects.requireNonNull(menuItem.getRecipe(m_activity)), mealId));
                    break;
                case Product:
                    m_parseItems.add(new ParseItem(menuItem.getProduct(m_activity), mealId));
                    break;
            }
        }
    }

    /**
     * Collect items from all the supplied menus, ready to parse.
     * @throws IllegalStateException if there are items being parsed ('at present')
     */
    public void addFoodMenus(ArrayList<FoodMenu> foodMenus, String mealId) throws IllegalStateException
    {
        if (m_groceryListParser != null) {
            throw new IllegalStateException("Can't add items while parsing");
        }
        // Menus are expanded in order, so their items are parsed in the order the menus were
        // given.
        for (FoodMenu menu: foodMenus) {
            this.add(menu, mealId);
        }
    }

    /**
     * Add a single ingredient from the ClassResult.
     */
    public void add(ClassResult ingredient, String recipeIdForIng, String mealId) throws IllegalStateException
    {
        if (m_groceryListParser != null) {
            throw new IllegalStateException("Can't add items while parsing");
        }
        m_parseItems.add(new ParseItem(ingredient, recipeIdForIng, mealId));
    }

    /**
     *
     * @param mealItems list of meal items.
     */
    public void addMealItems(ArrayList<MealItem> mealItems)
    {
        // Also guards the nested add calls below, which repeat the same check.
        if (m_groceryListParser != null) {
            throw new IllegalStateException("Can't add items while parsing");
        }

        for (MealItem mi: mealItems) {
            // SKIP LEFTOVERS
            if (mi.isLeftover()) {
                continue;
            }

            // Menu items are expanded into their recipes and products under the meal item's own
            // meal id. Other types are ignored.
            switch (mi.getType()) {
                case Recipe:
                    this.add(mi.getRecipe(m_activity), mi.getMealId());
                    break;
                case Product:
                    this.add(mi.getProduct(m_activity), mi.getMealId());
                    break;
                case Menu:
                    this.add(mi.getFoodMenu(m_activity), mi.getMealId());
                    break;
            }
        }
    }

    /**
     * Add just the MealItems for this meal; this is just a facade for
     * addMealItems().
     */
    public void add(Meal meal)
    {
        // Inherits the parsing guard from addMealItems.
        this.addMealItems(meal.getMealItems());
    }

    /**
     * Add MealItems from all meals; this is just a facade for
     * addMealItems().
     */
    public void addMeals(ArrayList<Meal> meals)
    {
        // Checked once up front so no meal is partly queued when parsing is running.
        if (m_groceryListParser != null) {
            throw new IllegalStateException("Can't add items while parsing");
        }

        for (Meal meal: meals) {
            this.add(meal);
        }
    }

    /**
     * Fire up the parser for all items in the list.
     *
     * The progress indicator will appear
     */
    public void startParsing()
    {
        // Only one run per mediator at a time. The parser is non-null from here until clearDown or
        // cancel.
        if (m_groceryListParser != null) {
            throw new IllegalStateException("Already parsing");
        }

        // Quick exit for no items
        if (m_parseItems.size() == 0) {
            return;
        }

        try {
            // A failed registration is only logged, and parsing still starts.
            m_activity.registerReceiver(m_shopProgressReceiver,
                    new IntentFilter("com.tormedor.cheftap.shopProgress"));
        } catch (Throwable t) {
            Log.w(LOG_TAG, t);
        }

        m_groceryListParser = new GroceryListRecipeParser(m_activity);
        // Emptied before each run so items from an earlier run are not handed over again.
        m_groceryListAccumulator.clear(m_activity, false);

        // Start parsing!
        parseNextItem();
    }

    /**
     * Stop listening for progress broadcasts from the parser.
     */
    public void cancel()
    {
        try {
            m_activity.unregisterReceiver(m_shopProgressReceiver);
        } catch (Throwable t) {
            Log.w(LOG_TAG, t);
        }
    }

    /**
     * Callback/Listener for when all parse items are finished.
     */
    public abstract static class Listener
    {
        /**
         * A single mediator is finished.
         */
        public abstract void onFinished();
    }

    // ----------------------------------------------------- //

    /**
     * Grab the first parse item from the list and sent it off to the
     * GroceryListRecipeParser. The parser will auto-notify us when it is
     * finished.
     */
    private void parseNextItem()
    {
        // An empty queue means the run is over. Results are handed over and the receiver is
        // released in clearDown.
        if (m_parseItems.size() == 0) {
            clearDown();
            return;
        }

        if (m_shopProgress == null) {
            m_shopProgress = new ProgressDialog(m_activity);
            m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_shopProgress.setTitle(m_activity.getString(R.string.grocery_parser_mediator_parser_title));
            m_shopProgress.setCancelable(false);

            // Cancelling sets the parser to null and releases the receiver, so further progress
            // is ignored, and the add and clear guards accept items again.
            m_shopProgress.setButton(DialogInterface.BUTTON_NEGATIVE,
                    m_activity.getString(R.string.button_text_cancel),
                    (dialog, which) -> {
                        m_groceryListParser = null;
                        cancel();
                    });
            m_shopProgress.show();
        }

        // Items are taken first-in, first-out. Recipes and ingredients wait for the parser's
        // finished broadcast, but products skip the parser and go straight into the accumulator.
        ParseItem pi = m_parseItems.remove(0);
        if (pi.recipe != null) {
            m_groceryListParser.parseRecipe(pi.recipe, pi.mealId);
        }
        else if (pi.ingredient != null) {
            m_groceryListParser.parseIngredient(pi.ingredient, pi.recipeIdForIngredient, pi.mealId);
        }
        else if (pi.product != null) {
            m_groceryListAccumulator.add(pi.product, pi.mealId);
            // A product yields no broadcast, so the next item is started directly.
            parseNextItem();
        }
    }

    /**
     * That's all of them. Disconnect listeners and notify.
     */
    private void clearDown()
    {
        if (m_shopProgress != null) {
            m_shopProgress.dismiss();
        }

        // Odd case: our accumulator has disappeared.
        if (m_groceryListAccumulator == null) {
            return;
        }

        ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(m_activity);
        GroceryList groceryList = adapter.getGroceryList("***staging***list***name***", false);
        // The accumulator is emptied into the persisted staging list, which the follow-up screen
        // or dialog reads from.
        m_groceryListAccumulator.moveAllTo(groceryList);
        adapter.saveGroceryList(groceryList, true);

        // With more than one item the user picks lists in AddToGroceryListActivity. With exactly
        // one a store picker is shown. With none nothing is shown. The listener is notified only
        // from the tasks the single-item picker starts.
        if (groceryList.size() > 1) {
            Intent intent = new Intent(m_activity, AddToGroceryListActivity.class);
            m_activity.startActivity(intent);
        }
        else if (groceryList.size() == 1) {
            // Use a dialog to pick which store to add this item to:
            AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
            builder.setTitle(R.string.shop_ingredient_add_to_list_title);
            GroceryListCollection groceryListCollection = GroceryListCollection.getInstance(m_activity);
            ArrayList<GroceryList> shopList = groceryListCollection.getLists();
            ArrayList<String> shopNames = new ArrayList<>();

            for (GroceryList shop: shopList) {
                shopNames.add(shop.getName());
            }

            // "Add new store" goes last, so its index equals the number of existing lists. For
            // example, with 3 stores, indices 0-2 pick a store and 3 adds one.
            shopNames.add(m_activity.getString(R.string.add_new_store));

            builder.setItems(
                    shopNames.toArray(new String[0]),
                    (dialog, selectedStoreIndex) -> {

                        // The last entry creates a new store; any other entry
                        // moves the item to that existing list.
                        GroceryListCollection groceryListCollection1 = GroceryListCollection.getInstance(m_activity);
                        // This relies on the extra entry being appended after every existing list.
                        if (selectedStoreIndex == groceryListCollection1.size()) {
                            dialog.dismiss();
                            GroceryList newList = new GroceryList("New List");
                            groceryList.moveAllTo(newList);
                            // The staging list held exactly one item, so the new list holds it at
                            // index 0.
                            this.addNewShop(newList.getList().get(0));
                        } else {
                            GroceryList list = groceryListCollection1.getLists().get(selectedStoreIndex);
                            groceryList.moveAllTo(list);
                            adapter.saveGroceryList(list, true);
                            // Reload GroceryListCollection singleton before notifying.
                            new ClearDownTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
                            dialog.dismiss();
                        }
                    }
            );
            builder.setNegativeButton(R.string.button_text_cancel, null);
            builder.setOnDismissListener(dialog -> {

                // Always clear the accumulator once the dialog goes away.
                m_groceryListAccumulator.clear(m_activity, false);
            });
            AlertDialog groceryDialog = builder.create();
            groceryDialog.show();
        }
        // This runs as soon as the picker is shown, not after the user chooses. The receiver is
        // released and the mediator can take new items.
        cancel();
        m_groceryListParser = null;
    }

    private void addNewShop(GroceryListItem itemToAdd)
    {
        // When the shop feature is unavailable no dialog is shown and the listener is not
        // notified.
        ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, Objects.requireNonNull(m_activity), "AddNewShop",
                new ProFeatureManager.ProFeatureResult() {
            @Override
            public void result(boolean isAvailable)
            {
                if (isAvailable) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(m_activity);
                    builder.setTitle(R.string.add_new_store);
                    View dialogView = View.inflate(m_activity, R.layout.single_edit_box, null);
                    EditText editText = dialogView.findViewById(R.id.edit_box);
                    builder.setView(dialogView);
                    builder.setPositiveButton(R.string.button_text_ok, (dialog1, which) -> {
                        final String newShopName = editText.getText().toString().trim();

                        // The name is trimmed, so a blank or whitespace-only name counts as empty.
                        if (newShopName.length() != 0) {

                            ArrayList<GroceryList> groceryLists = GroceryListCollection.getInstance(m_activity).getLists();
                            GroceryList groceryList = null;

                            // Look for the list by name
                            for (int i = 0; i < groceryLists.size(); ++i) {
                                // Names are compared case-insensitively, so "Market" reuses an
                                // existing "market" list instead of creating a second one.
                                if (groceryLists.get(i).getName().toLowerCase().equals(newShopName.toLowerCase()))
                                {
                                    groceryList = groceryLists.get(i);
                                    break;
                                }
                            }

                            if (groceryList == null) {
                                groceryList = new GroceryList(newShopName);
                            }

                            // For a reused list this adds to its existing items. A new list holds
                            // just this item.
                            groceryList.add(itemToAdd);

                            // The list is saved and the collection reloaded off the UI thread. The
                            // listener then runs back on the UI thread.
                            new SaveListAndReloadTask(groceryList).executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR, GroceryParserMediator.this);
                            dialog1.dismiss();

                        } else {
                            // On an empty name the dialog is reopened until a name is given or the
                            // user cancels.
                            Toast toast = Toast.makeText(m_activity, R.string.add_new_shop_error_toast, Toast.LENGTH_LONG);
                            toast.show();
                            GroceryParserMediator.this.addNewShop(itemToAdd);
                        }
                    });
                    builder.setNegativeButton(R.string.button_text_cancel, null);
                    AlertDialog dialog2 = builder.create();
                    dialog2.show();

                }
            }
        });
    }

    // ----------------------------------------------------- //

    /**
     * Class to reload the GroceryListCollection and notify listeners.
     */
    private static class ClearDownTask extends AsyncTask<GroceryParserMediator, Void, GroceryParserMediator>
    {
        @Override
        protected GroceryParserMediator doInBackground(GroceryParserMediator... mediators)
        {
            // Always started with exactly one mediator.
            GroceryParserMediator me = mediators[0];
            // The collection singleton is reloaded before notifying so the listener sees the list
            // that was just saved.
            GroceryListCollection.reloadInstance(me.m_activity);
            return me;
        }

        @Override
        protected void onPostExecute(GroceryParserMediator me)
        {
            // Runs on the UI thread. A null listener just skips the notification.
            if (me.m_listener != null) {
                me.m_listener.onFinished();
            }
        }
    }

    // ----------------------------------------------------- //

    /**
     * Add a new list and notify listeners (in that order)
     */
    private static class SaveListAndReloadTask extends AsyncTask<GroceryParserMediator, Void, GroceryParserMediator>
    {
        private final GroceryList targetList;

        private SaveListAndReloadTask(GroceryList targetList) {
            this.targetList = targetList;
        }

        @Override
        protected GroceryParserMediator doInBackground(GroceryParserMediator... mediators)
        {
            GroceryParserMediator me = mediators[0];
            // Saves before reloading, so the reloaded collection includes the new or updated list.
            ChefTapDBAdapter.getInstance(me.m_activity).saveGroceryList(targetList, true);
            GroceryListCollection.reloadInstance(me.m_activity);
            return me;
        }

        @Override
        protected void onPostExecute(GroceryParserMediator me)
        {
            if (me.m_listener != null) {
                me.m_listener.onFinished();
            }
        }
    }
}
