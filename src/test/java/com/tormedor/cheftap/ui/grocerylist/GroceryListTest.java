/*
 * Works the grocery screens on Robolectric. ShoppingListListActivity makes lists behind the SHOP
 * trial. ShoppingListDetailActivity shows a stored list or, for special ids, the history, staples
 * and favorites. Models such as GroceryListItem and GroceryList are also tested directly. The
 * screen tests tap views and then wait with Screens.until or Screens.idle, because parsing,
 * classification and saving finish on other threads and post back to the main looper; results are
 * read back through ChefTapDBAdapter. setUp resets static state and sets the device offline on
 * today's date so the trial's date check passes, and tearDown closes any dialogs left showing.
 */
package com.tormedor.cheftap.ui.grocerylist;

import static com.tormedor.cheftap.ui.Screens.idle;
import static com.tormedor.cheftap.ui.Screens.latestDialog;
import static com.tormedor.cheftap.ui.Screens.title;
import static com.tormedor.cheftap.ui.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.adapters.ProductsByAisle;
import com.tormedor.cheftap.adapters.ShoppingListItemsByAisle;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.models.numbers.Number;
import com.tormedor.cheftap.ui.Screens;
import com.tormedor.cheftap.utils.DBTime;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Grocery lists: a list is made on the lists screen behind the SHOP trial; a typed item is
 * parsed, shown under its aisle, checked into the cart and kept in the product history; a recipe's
 * ingredients go to a chosen list and an item moves to another; a staple typed on the staples tab
 * goes under its aisle; an ended trial refuses.
 */
@RunWith(RobolectricTestRunner.class)
public class GroceryListTest
{
	/**
	 * Application context for the databases, the preferences and the intents.
	 */
	private final Context m_context = RuntimeEnvironment.getApplication();
	/**
	 * Title of the first dialog that createList meets, kept so a test can check which trial dialog
	 * appeared.
	 */
	private String m_trialTitle;

	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
		Screens.offlineToday(m_context);
	}

	@After
	public void tearDown() throws InterruptedException
	{
		Screens.closeDialogs();
	}

	/**
	 * Adds a list through the dialogs of a fresh lists screen. On first use the trial-start dialog
	 * comes before the name dialog. Its negative button is the one that goes on, and the name
	 * dialog's positive button saves. Returns the lists screen so the caller can open the list or
	 * read the activities started from it.
	 */
	private ShoppingListListActivity createList(String name) throws InterruptedException
	{
		ShoppingListListActivity lists = Robolectric.buildActivity(ShoppingListListActivity.class).setup().get();
		lists.findViewById(R.id.button_add_shopping_list).performClick();
		idle();
		// the trial-start dialog of the first use: OK goes on
		m_trialTitle = title(latestDialog());
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		((EditText) latestDialog().findViewById(R.id.edit_box)).setText(name);
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return lists;
	}

	/** The rows of a list screen: "[aisle]" headers and items, or product names. */
	private static List<String> rows(ListView list)
	{
		// Aisle headers become the department name in brackets; items and products use their
		// toString, with products trimmed. Rows of any other type, such as header views, are
		// skipped. Example: an apples item under Produce gives [[Produce], 2 apples].
		List<String> rows = new ArrayList<>();
		// A null adapter gives an empty list, so until() can poll before the screen has loaded.
		for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++)
		{
			Object row = list.getItemAtPosition(i);
			if (row instanceof ShoppingListItemsByAisle.AisleItem)
			{
				ShoppingListItemsByAisle.AisleItem item = (ShoppingListItemsByAisle.AisleItem) row;
				rows.add(item.groceryDepartment != null ? "[" + item.groceryDepartment.getName() + "]" : item.groceryListItem.toString());
			}
			else if (row instanceof ProductsByAisle.AisleProduct)
			{
				ProductsByAisle.AisleProduct item = (ProductsByAisle.AisleProduct) row;
				rows.add(item.product != null ? item.product.toString().trim() : "[" + item.groceryDepartment.getName() + "]");
			}
		}
		return rows;
	}

	@Test
	public void createListAddTypedItemByAisleCheckOffAndHistory() throws Exception
	{
		ShoppingListListActivity lists = createList("Market");
		// The first dialog must be the trial start, and starting the trial stores its date under
		// shopd.
		assertEquals(m_context.getString(R.string.shop_recipe_trial_start_title), m_trialTitle);
		assertTrue(Preferences.getDefaultSharedPreferences(m_context, true).getString("shopd", "").length() > 0);

		// tap the new list: its detail screen opens
		ListView names = ((ShoppingListListFragment) lists.getSupportFragmentManager().findFragmentById(R.id.shoppinglist_list)).getListView();
		// The loop's index is the list position with headers counted, which is what
		// performItemClick expects.
		for (int i = 0; i < names.getCount(); i++)
		{
			if (names.getItemAtPosition(i) instanceof GroceryList && ((GroceryList) names.getItemAtPosition(i)).getName().equals("Market"))
			{
				names.performItemClick(null, i, i);
			}
		}
		// The list screen opens the detail screen through an intent, and the test builds the
		// detail screen from that intent so it gets the list_id extra.
		until(() -> shadowOf(lists).peekNextStartedActivity() != null);
		Intent open = shadowOf(lists).getNextStartedActivity();
		assertEquals(ShoppingListDetailActivity.class.getName(), open.getComponent().getClassName());
		ShoppingListDetailActivity detail = Robolectric.buildActivity(ShoppingListDetailActivity.class, open).setup().get();
		ListView items = detail.findViewById(android.R.id.list);
		// The adapter is set only after the list loads off the main thread.
		until(() -> items.getAdapter() != null);

		// type an item: the ingredient grammar parses it, the grocery classifier finds its aisle
		((EditText) detail.findViewById(R.id.shoppinglist_header_search_text)).setText("2 apples");
		detail.findViewById(R.id.shoppinglist_header_edit_save).performClick();
		// Two rows are expected: the Produce header, then the item. Once the list has an item, the
		// empty view is gone from the screen.
		until(() -> rows(items).size() == 2);
		assertEquals("[[Produce], 2 apples]", rows(items).toString());
		assertNull(detail.findViewById(android.R.id.empty));

		// check it off: it is in the cart
		items.getAdapter().getView(items.getHeaderViewsCount() + 1, null, items).findViewById(R.id.shoppinglist_item_check).performClick();
		// The check is saved off the main thread, so the test polls the stored list until an item
		// is in the cart.
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		until(() -> db.getGroceryList(open.getStringExtra("list_id"), false).hasItemsInCart());
		assertTrue(db.getGroceryList(open.getStringExtra("list_id"), false).getList().get(0).isInCart());

		// the history tab lists the product
		ShoppingListDetailActivity history = Robolectric.buildActivity(ShoppingListDetailActivity.class,
				new Intent(m_context, ShoppingListDetailActivity.class).putExtra("list_id", "***HISTORY***ID***")).setup().get();
		// The history id opens the product history rather than a stored list; its one row is the
		// product apples, without the count.
		ListView products = history.findViewById(android.R.id.list);
		until(() -> rows(products).size() > 0);
		assertEquals("[apples]", rows(products).toString());
	}

	@Test
	public void recipeIngredientsGoToTheChosenListAndMove() throws Exception
	{
		ShoppingListListActivity host = createList("Market");
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Soup");
		// Each line is given its class with confidence 1, so the classifier is not asked.
		recipe.addRecipeItem(new ClassResult("2 cups milk", ClassResult.CLASSES.INGREDIENTS, 1f));
		recipe.addRecipeItem(new ClassResult("1 onion, chopped", ClassResult.CLASSES.INGREDIENTS, 1f));
		recipe.addRecipeItem(new ClassResult("salt and pepper to taste", ClassResult.CLASSES.INGREDIENTS, 1f));
		recipe.addRecipeItem(new ClassResult("Simmer for an hour.", ClassResult.CLASSES.STEPS, 1f));
		ChefTapDBAdapter.getInstance(m_context).saveRecipe(recipe);

		// what the recipe screen's shop action does; the user picks the list
		GroceryParserMediator.parse(host, recipe, null, null);
		// parse ends by starting AddToGroceryListActivity, where the user picks the list. Market
		// is the only list, so the add button puts the ingredients there.
		until(() -> shadowOf(host).peekNextStartedActivity() != null);
		Intent pick = shadowOf(host).getNextStartedActivity();
		assertEquals(AddToGroceryListActivity.class.getName(), pick.getComponent().getClassName());
		AddToGroceryListActivity add = Robolectric.buildActivity(AddToGroceryListActivity.class, pick).setup().get();
		add.findViewById(R.id.add_to_list_button).performClick();
		// The add screen finishes once the ingredients are added.
		until(add::isFinishing);

		// reloadInstance reads the lists from the database again; Market is the only list, so it
		// is at index 0.
		GroceryList market = GroceryListCollection.reloadInstance(m_context).getLists().get(0);
		ActivityController<ShoppingListDetailActivity> detail = Robolectric.buildActivity(ShoppingListDetailActivity.class,
				new Intent(m_context, ShoppingListDetailActivity.class).putExtra("list_id", market.getId())).setup();
		ListView items = detail.get().findViewById(android.R.id.list);
		until(() -> rows(items).size() > 0);
		// the step is left out; salt and pepper are two products
		List<String> shown = rows(items);
		// The step is left out, the onion loses its preparation note, and salt and pepper become
		// two products. The Dairy header must sit directly above the milk.
		assertTrue(shown.toString(), shown.contains("2 cups milk") && shown.contains("1 onion") && shown.contains("salt")
				&& shown.contains("black pepper") && shown.indexOf("[Dairy]") == shown.indexOf("2 cups milk") - 1);

		// move the milk to another list from its row's toolbar; the move is kept once the undo
		// snackbar is gone
		GroceryList home = new GroceryList("Home");
		// Home is saved and the collection reloaded, so the move dialog lists Home as a target.
		ChefTapDBAdapter.getInstance(m_context).saveGroceryList(home, true);
		GroceryListCollection.reloadInstance(m_context);
		// Adapter positions count the header views, so the milk's row is its index in rows() plus
		// the headers.
		int milk = items.getHeaderViewsCount() + shown.indexOf("2 cups milk");
		((Toolbar) items.getAdapter().getView(milk, null, items).findViewById(R.id.shoppinglist_item_content_toolbar)).getMenu()
				.performIdentifierAction(R.id.shoppinglist_item_content_toolbar_move, 0);
		// Idling lets the move dialog's fragment attach so it can be found by its tag.
		idle();
		MoveGroceryItemDialogFragment move = (MoveGroceryItemDialogFragment) detail.get().getSupportFragmentManager()
				.findFragmentByTag("MoveGroceryItemDialogFragment");
		((ListView) move.getView().findViewById(R.id.shoppinglist_item_move_list)).performItemClick(null, 1, 1);
		idle();
		// Pausing the screen ends the undo window, and only then is the move written. Without the
		// pause, Home would still be empty when read.
		detail.pause();
		assertEquals("2 cups milk", ChefTapDBAdapter.getInstance(m_context).getGroceryList(home.getId(), false).getList().get(0).toString());
		// Market keeps the onion, salt and black pepper: three items.
		assertEquals(3, ChefTapDBAdapter.getInstance(m_context).getGroceryList(market.getId(), false).getList().size());
	}

	/**
	 * Builds a GroceryItem from a product name, a count and the id of the recipe it came from; a
	 * null id marks an item added by hand.
	 */
	private static GroceryItem item(String product, int count, String recipeId)
	{
		GroceryItem item = new GroceryItem();
		item.setProduct(new Product(product, ""));
		item.setCount(count);
		item.setItemRecipeId(recipeId);
		return item;
	}

	@Test
	public void typedCountIsShown()
	{
		// a recipe's 3 eggs: 2 typed into the count field, then 4
		GroceryListItem eggs = new GroceryListItem(item("eggs", 3, "soup"));
		// Each typed count replaces the one before it, so the count ends at the latest value, 4.
		eggs.overrideCount(Number.generate("2"));
		eggs.overrideCount(Number.generate("4"));
		assertEquals(4, eggs.getCount().doubleValue(), 0);

		// a recipe's 2 onions and one added by hand without a count show 3: 2 typed, then 3
		GroceryListItem onions = new GroceryListItem(item("onions", 2, "soup"));
		// A count of 0 with no recipe is merged into the onions and, by the comment above, counts
		// as one, making 3. Typing 2 and then 3 must end at 3.
		onions.addItem(item("onions", 0, null), null);
		onions.overrideCount(Number.generate("2"));
		onions.overrideCount(Number.generate("3"));
		assertEquals(3, onions.getCount().doubleValue(), 0);
	}

	@Test
	public void removedRecipeLeavesNoEmptyItem()
	{
		// two helpings of the same recipe's eggs share one list item
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		GroceryList market = new GroceryList("Market");
		market.add(new GroceryListItem(item("eggs", 2, "soup")));
		market.add(new GroceryListItem(item("eggs", 2, "soup")));
		db.saveGroceryList(market, true);
		// The same product with the same recipe id merges on save, so two adds of 2 eggs are
		// stored as one item.
		assertEquals(1, db.getGroceryList(market.getId(), false).getList().size());

		// Removing the recipe's ingredients must take the merged item out entirely rather than
		// leave it with nothing in it.
		db.getGroceryList(market.getId(), false).removeRecipeIngredients(m_context, "soup", null);
		assertEquals(0, db.getGroceryList(market.getId(), false).getList().size());
	}

	@Test
	public void secondMoveWaitsBehindItsOwnUndo() throws Exception
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		GroceryList market = new GroceryList("Market");
		for (String name : new String[]{"milk", "eggs"})
		{
			GroceryItem item = new GroceryItem();
			item.setProduct(Product.generate(m_context, name, "", null));
			market.add(new GroceryListItem(item));
		}
		db.saveGroceryList(market, true);
		GroceryList home = new GroceryList("Home");
		db.saveGroceryList(home, true);
		// The screen shows Market, so the moves below go through the activity's undo handling.
		ShoppingListDetailActivity detail = Robolectric.buildActivity(ShoppingListDetailActivity.class,
				new Intent(m_context, ShoppingListDetailActivity.class).putExtra("list_id", market.getId())).setup().get();
		idle();

		// two moves in a row: the first is kept, the second still waits for its undo snackbar
		GroceryList from = db.getGroceryList(market.getId(), false);
		GroceryListItem milk = from.getList().get(0);
		GroceryListItem eggs = from.getList().get(1);
		// Calling onBeforeGroceryItemMoved directly starts a move with its undo snackbar, as the
		// row toolbar would. Starting a second move commits the first.
		detail.onBeforeGroceryItemMoved(milk, from, home);
		idle();
		detail.onBeforeGroceryItemMoved(eggs, from, home);
		idle();
		// The extra idle moves the looper another 200 ms, and the second move must still be
		// waiting after it.
		idle();
		// One item on each side: the milk has moved and the eggs are still waiting.
		assertEquals(1, db.getGroceryList(home.getId(), false).getList().size());
		assertEquals(1, db.getGroceryList(market.getId(), false).getList().size());
	}

	@Test
	public void typedItemLandsWhenParseEndsWhilePaused() throws Exception
	{
		GroceryList market = new GroceryList("Market");
		ChefTapDBAdapter.getInstance(m_context).saveGroceryList(market, true);
		ActivityController<ShoppingListDetailActivity> detail = Robolectric.buildActivity(ShoppingListDetailActivity.class,
				new Intent(m_context, ShoppingListDetailActivity.class).putExtra("list_id", market.getId())).setup();
		((EditText) detail.get().findViewById(R.id.shoppinglist_header_search_text)).setText("2 apples");
		detail.get().findViewById(R.id.shoppinglist_header_edit_save).performClick();
		// The screen pauses right after Save, while the parse may still be running; the parsed
		// item must still reach the list.
		detail.pause();
		until(() -> ChefTapDBAdapter.getInstance(m_context).getGroceryList(market.getId(), false).getList().size() > 0);
		assertEquals("[2 apples]", ChefTapDBAdapter.getInstance(m_context).getGroceryList(market.getId(), false).getList().toString());
	}

	@Test
	public void typedStapleGoesUnderItsAisle() throws Exception
	{
		// The staples id opens the staples tab rather than a stored list.
		ShoppingListDetailActivity staples = Robolectric.buildActivity(ShoppingListDetailActivity.class,
				new Intent(m_context, ShoppingListDetailActivity.class).putExtra("list_id", "***STAPLES***ID***")).setup().get();
		idle();
		((EditText) staples.findViewById(R.id.shoppinglist_header_search_text)).setText("bleach");
		staples.findViewById(R.id.shoppinglist_header_edit_save).performClick();
		ListView products = staples.findViewById(android.R.id.list);
		until(() -> rows(products).contains("bleach"));
		// Bleach is classified under Cleaning/Home and is the only row below its header.
		assertEquals("[[Cleaning/Home], bleach]", rows(products).toString());
		// The typed product is saved as a staple.
		assertTrue(ChefTapDBAdapter.getInstance(m_context).getProductStaples().get(0).isStaple());
	}

	@Test
	public void shopTrialRefusesAfterThirtyDays() throws Exception
	{
		// Milliseconds in one day. At 29 days the trial is still running, and at 31 days it has
		// ended.
		long day = 24L * 3600 * 1000;
		for (int days : new int[]{29, 31})
		{
			// Backdating shopd moves the trial's start, so each round tests one side of the limit.
			Preferences.getDefaultSharedPreferences(m_context, true).edit()
					.putString("shopd", new DBTime(System.currentTimeMillis() - days * day).getDBTime()).commit();
			ShoppingListListActivity lists = Robolectric.buildActivity(ShoppingListListActivity.class).setup().get();
			lists.findViewById(R.id.button_add_shopping_list).performClick();
			idle();
			AlertDialog dialog = latestDialog();
			if (days == 29)
			{
				// still in the trial: straight to the name of the new list
				assertNotNull(dialog.findViewById(R.id.edit_box));
				// The negative button closes the name dialog without adding a list.
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			}
			else
			{
				assertEquals(m_context.getString(R.string.shop_recipe_trial_expired_title), title(dialog));
				dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				idle();
				// OK refuses: no name dialog follows
				assertTrue(latestDialog() == dialog && !dialog.isShowing());
			}
		}
	}

	/** Saved products milk and apples on the favorites or staples screen, with the SHOP trial running. */
	private ActivityController<ShoppingListDetailActivity> savedProducts(String listId) throws InterruptedException
	{
		// Each product is saved as primary and flagged for the screen's tab: as a favorite for the
		// favorites id, as a staple for the staples id.
		for (String name : new String[]{"milk", "apples"})
		{
			Product product = Product.generate(m_context, name, "", null);
			product.setPrimary(true);
			product.setFav(listId.equals(ShoppingListProductsFragment.FAVORITES_ID));
			product.setStaple(listId.equals(ShoppingListProductsFragment.STAPLES_ID));
			ChefTapDBAdapter.getInstance(m_context).saveProduct(product, null, true);
		}
		// shopd set to now keeps the trial running, so the screen's actions are allowed.
		Preferences.getDefaultSharedPreferences(m_context, true).edit()
				.putString("shopd", new DBTime(System.currentTimeMillis()).getDBTime()).commit();
		ActivityController<ShoppingListDetailActivity> screen = Robolectric.buildActivity(ShoppingListDetailActivity.class,
				new Intent(m_context, ShoppingListDetailActivity.class).putExtra("list_id", listId)).setup();
		idle();
		return screen;
	}

	/** The shown row of a list screen with the given text. */
	private static View row(ListView list, String text)
	{
		// Turns a row text into its child view. The index in rows() plus the header views gives
		// the adapter position, and subtracting the first visible position gives the child index.
		// The row must be on screen, which is why longPress scrolls first.
		return list.getChildAt(list.getHeaderViewsCount() + rows(list).indexOf(text) - list.getFirstVisiblePosition());
	}

	/** Scrolls to a row, then a finger is held on its edge past the long-press time. */
	private static void longPress(ListView list, String text) throws InterruptedException
	{
		// setSelection scrolls the row into view so that row() finds a child for it.
		list.setSelection(list.getHeaderViewsCount() + rows(list).indexOf(text));
		idle();
		// The touch lands at x = 1, the row's left edge, at the row's vertical middle.
		float y = row(list, text).getTop() + row(list, text).getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, y, 0));
		// Holding for one second of looper time passes the long-press timeout before the finger
		// lifts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, y, 0));
		idle();
	}

	/** Picks an item of the contextual bar that the selection opened. */
	private static void action(View view, int id) throws InterruptedException
	{
		// Walks the whole view tree and performs the item on each shown ActionMenuView whose menu
		// has it, so the contextual bar is found wherever it is attached.
		if (view instanceof ActionMenuView && view.isShown() && ((ActionMenuView) view).getMenu().findItem(id) != null)
		{
			((ActionMenuView) view).getMenu().performIdentifierAction(id, 0);
			idle();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			action(((ViewGroup) view).getChildAt(i), id);
		}
	}

	private boolean staple(String name)
	{
		// Looks up the stored product by name and reads its staple flag.
		return ChefTapDBAdapter.getInstance(m_context).getProduct(new Product(name, "")).isStaple();
	}

	@Test
	public void selectedRowsBelowTheHeadersAreActedOn() throws Exception
	{
		ShoppingListDetailActivity favorites = savedProducts(ShoppingListProductsFragment.FAVORITES_ID).get();
		ListView products = favorites.findViewById(android.R.id.list);
		// Favorites are grouped under aisle headers: Dairy with the milk, then Produce with the
		// apples.
		assertEquals("[[Dairy], milk, [Produce], apples]", rows(products).toString());

		// a long press on the aisle title opens the selection, the milk's box adds it
		longPress(products, "[Dairy]");
		// With the selection opened from the Dairy header, ticking the milk's box selects it. Only
		// the milk may become a staple, not the apples under the next header.
		row(products, "milk").findViewById(R.id.shoppinglist_product_title_check).performClick();
		idle();
		action(favorites.getWindow().getDecorView(), R.id.shoppinglist_product_cab_staple);
		assertTrue(staple("milk"));
		assertFalse(staple("apples"));
	}

	@Test
	public void anActionAfterLeavingTheScreenLeavesEarlierProducts() throws Exception
	{
		ActivityController<ShoppingListDetailActivity> staples = savedProducts(ShoppingListProductsFragment.STAPLES_ID);
		ListView products = staples.get().findViewById(android.R.id.list);
		longPress(products, "milk");
		// The milk is made a favorite from the staples screen, then the pause and resume leave the
		// screen and return to it.
		action(staples.get().getWindow().getDecorView(), R.id.shoppinglist_product_cab_fav);
		staples.pause().resume();
		idle();

		longPress(products, "apples");
		// Deleting after coming back must act on the apples alone, so the milk stays a staple.
		action(staples.get().getWindow().getDecorView(), R.id.shoppinglist_product_cab_delete);
		assertTrue(staple("milk"));
		assertFalse(staple("apples"));
	}

	@Test
	public void anActionWhileTheAddUndoShowsAddsTheEarlierProducts() throws Exception
	{
		GroceryList home = new GroceryList("Home");
		ChefTapDBAdapter.getInstance(m_context).saveGroceryList(home, true);
		GroceryListCollection.reloadInstance(m_context);
		ShoppingListDetailActivity favorites = savedProducts(ShoppingListProductsFragment.FAVORITES_ID).get();
		ListView products = favorites.findViewById(android.R.id.list);
		longPress(products, "milk");
		action(favorites.getWindow().getDecorView(), R.id.shoppinglist_product_cab_add_to);
		AddProductToListDialogFragment add = (AddProductToListDialogFragment) favorites.getSupportFragmentManager()
				.findFragmentByTag("AddProductDialogFragment");
		((ListView) add.getView().findViewById(R.id.shoppinglist_product_add_list)).performItemClick(null, 1, 1);
		idle();

		// the next action comes while the add's undo snackbar still shows
		longPress(products, "apples");
		// The staple action comes while the add's undo is still showing. The pending add of the
		// milk must be kept, and the apples become a staple.
		action(favorites.getWindow().getDecorView(), R.id.shoppinglist_product_cab_staple);
		idle();
		assertEquals("[milk]", ChefTapDBAdapter.getInstance(m_context).getGroceryList(home.getId(), false).getList().toString());
		assertTrue(staple("apples"));
	}
}
