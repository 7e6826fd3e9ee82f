/*
 * Exercises the meal planner and meal type screens under Robolectric. Each test seeds meals,
 * recipes, slots or grocery lists through ChefTapDBAdapter, drives PlannerActivity,
 * EditMealTypesActivity or AddToGroceryListActivity with clicks and toolbar actions, and then
 * checks the database and the shown views. Dialog fragments are found by tag and searched through
 * window(). Alert dialogs come from latestDialog(), and the trial dialog is answered with its
 * negative button. Two tests hand ShadowPausedAsyncTask a list as its executor to hold background
 * work, close the activity, and then run the held work, asserting nothing after it, so they pass
 * when nothing throws.
 */
package com.tormedor.cheftap.ui.mealplanning;

import static com.tormedor.cheftap.ui.Screens.click;
import static com.tormedor.cheftap.ui.Screens.idle;
import static com.tormedor.cheftap.ui.Screens.latestDialog;
import static com.tormedor.cheftap.ui.Screens.shows;
import static com.tormedor.cheftap.ui.Screens.title;
import static com.tormedor.cheftap.ui.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealItem;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.ui.Screens;
import com.tormedor.cheftap.ui.grocerylist.AddToGroceryListActivity;
import com.tormedor.cheftap.ui.recipelist.RecipeListFragment;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.managers.LeftoverManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The meal planner: a meal with a recipe is added behind the PLAN trial and shows on the
 * agenda; a day range's meals go onto a chosen grocery list; meal types are added, and a duplicate
 * name is refused; without an account picking the default changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class PlannerTest
{
	/**
	 * Application context that all database calls and string lookups in these tests share.
	 */
	private final Context m_context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		// Runs before each test, so every test starts from what these two calls set up, whatever
		// an earlier test changed.
		TestStatics.reset();
		Screens.offlineToday(m_context);
	}

	@After
	public void tearDown() throws InterruptedException
	{
		// Runs after a failure too, so dialogs a failed test left open are closed.
		Screens.closeDialogs();
	}

	/**
	 * Root view of a DialogFragment's window, which click() and shows() search. The dialog must
	 * exist already, or getDialog() is null and this throws.
	 */
	private static View window(DialogFragment dialog)
	{
		return dialog.getDialog().getWindow().getDecorView();
	}

	@Test
	public void addMealWithRecipeShowsOnTheAgenda() throws Exception
	{
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Chili");
		recipe.addRecipeItem(new ClassResult("1 lb beans", ClassResult.CLASSES.INGREDIENTS, 1f));
		ChefTapDBAdapter.getInstance(m_context).saveRecipe(recipe);
		// what SplashActivity's DB task does
		RecipeListFragment.setAdapter(m_context);

		PlannerActivity planner = Robolectric.buildActivity(PlannerActivity.class).setup().get();
		// Waits for the empty agenda's 'No events' text before the add menu item is pressed.
		until(() -> shows(planner.getWindow().getDecorView(), "No events"));
		shadowOf(planner).clickMenuItem(R.id.planner_menu_add);
		idle();
		// first use of the PLAN trial: the trial-start dialog, OK goes on
		assertEquals(m_context.getString(R.string.plan_trial_start_title), title(latestDialog()));
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();

		// the new meal's sheet: add an item, pick the recipe in the finder
		DialogFragment meal = (DialogFragment) planner.getSupportFragmentManager().findFragmentByTag("mealAddEditModalFragment");
		click(window(meal), m_context.getString(R.string.list_action_button_meal));
		idle();
		DialogFragment finder = (DialogFragment) planner.getSupportFragmentManager().findFragmentByTag("megafinder");
		until(() -> shows(window(finder), "Chili"));
		click(window(finder), "Chili");
		idle();
		((Toolbar) finder.getDialog().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.done, 0);
		idle();
		// After the sheet closes, the meal is read back for today's date range, so it must have
		// been saved on today's date.
		meal.dismiss();

		ArrayList<Meal> today = ChefTapDBAdapter.getInstance(m_context).getMeals(new DBTime().getDateStart(), new DBTime().getDateEnd());
		assertEquals(1, today.size());
		assertEquals("Chili", today.get(0).getMealItems().get(0).getName(m_context));
		// The agenda must come to show the recipe's title; the assertion repeats the check after
		// the wait.
		until(() -> shows(planner.getWindow().getDecorView(), "Chili"));
		assertTrue(shows(planner.getWindow().getDecorView(), "Chili"));
	}

	@Test
	public void addMealTypeAndRefuseADuplicate() throws Exception
	{
		EditMealTypesActivity types = Robolectric.buildActivity(EditMealTypesActivity.class).setup().get();
		// 'breakfast' in lower case collides with the seeded Breakfast, so the duplicate check
		// ignores case. The duplicate dialog is checked only on this second pass.
		for (String name : new String[]{"Brunch", "breakfast"})
		{
			// Runs idle() at the top of the loop, both after setup and after the previous save,
			// before add is clicked.
			idle();
			click(types.getWindow().getDecorView(), m_context.getString(R.string.add_new_meal_type));
			idle();
			DialogFragment edit = (DialogFragment) types.getSupportFragmentManager().findFragmentByTag("mealsloteditor");
			((EditText) window(edit).findViewById(R.id.title_edit)).setText(name);
			((Toolbar) window(edit).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.save, 0);
			idle();
			if (name.equals("breakfast"))
			{
				assertEquals(m_context.getString(R.string.duplicate_name_dialog_title), title(latestDialog()));
			}
		}
		// The duplicate is not saved, and Brunch comes after the three seeded types.
		assertEquals("[Breakfast, Lunch, Dinner, Brunch]", slotNames().toString());
		assertTrue(shows(types.getWindow().getDecorView(), "Brunch"));

		// no account: picking Breakfast as the default throws nothing and changes no meal type;
		// the default stays the last type
		types.findViewById(R.id.default_meal_dropdown).performClick();
		// The dropdown opens a PopupMenu. Its listener is called with item 0, as a tap on that
		// item would call it.
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
		idle();
		assertEquals("[Breakfast, Lunch, Dinner, Brunch]", slotNames().toString());
		assertTrue(shows(types.findViewById(R.id.default_meal_dropdown), "Brunch"));
	}

	@Test
	public void deleteMealTypeAfterRotation() throws Exception
	{
		ActivityController<EditMealTypesActivity> controller = Robolectric.buildActivity(EditMealTypesActivity.class).setup();
		idle();
		click(controller.get().getWindow().getDecorView(), "Lunch");
		idle();
		// the sheet comes back after rotation, then the user deletes Lunch
		EditMealTypesActivity types = controller.recreate().get();
		idle();
		DialogFragment edit = (DialogFragment) types.getSupportFragmentManager().findFragmentByTag("mealsloteditor");
		((Toolbar) window(edit).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete, 0);
		idle();
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Lunch is gone, and the other two keep their order.
		assertEquals("[Breakfast, Dinner]", slotNames().toString());
	}

	@Test
	public void leavingThePlannerWhileItLoads() throws Exception
	{
		// the meal load waits for a worker until the user has left the planner
		List<Runnable> work = new ArrayList<>();
		// Every task ShadowPausedAsyncTask would run is added to work instead, so none runs before
		// the activity is paused, stopped and destroyed.
		ShadowPausedAsyncTask.overrideExecutor(work::add);
		Robolectric.buildActivity(PlannerActivity.class).setup().pause().stop().destroy();
		// The held tasks then run after the activity is destroyed; the test needs only that
		// nothing throws.
		work.forEach(Runnable::run);
		idle();
	}

	@Test
	public void closingThePlannerWhileAMealLeavesTheList() throws Exception
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		Product milk = Product.generate(m_context, "milk", "", null);
		// The meal takes the first slot and today's date. Milk is both its item and, tied to the
		// meal's id, an entry on the Market list.
		Meal meal = new Meal(db.getMealSlots(false).get(0), new DBTime());
		meal.addMealItem(milk);
		db.saveMeal(meal);
		GroceryList market = new GroceryList("Market");
		market.add(milk, meal.getId());
		db.saveGroceryList(market, true);

		ActivityController<PlannerActivity> controller = Robolectric.buildActivity(PlannerActivity.class).setup();
		idle();
		((PlannerActivityFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment)).deleteMealFromPlan(meal);
		idle();
		// the PLAN trial starts, then the user deletes the meal from the list too and closes the
		// screen before the removal runs
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// The executor is swapped only now, after the trial dialog, so work started by the second
		// dialog's button is held until after destroy.
		List<Runnable> work = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(work::add);
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		controller.pause().stop().destroy();
		work.forEach(Runnable::run);
		idle();
	}

	/**
	 * Meal slot names from getMealSlots(false) in the order they are returned. Callers compare the
	 * list's toString, so the order matters.
	 */
	private List<String> slotNames()
	{
		List<String> names = new ArrayList<>();
		for (MealSlot slot : ChefTapDBAdapter.getInstance(m_context).getMealSlots(false))
		{
			names.add(slot.getName());
		}
		return names;
	}

	@Test
	public void leftoverItemLeavesTheShoppingList() throws Exception
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		Product milk = Product.generate(m_context, "milk", "", null);
		Meal meal = new Meal(db.getMealSlots(false).get(0), new DBTime());
		MealItem item = meal.addMealItem(milk);
		db.saveMeal(meal);
		GroceryList market = new GroceryList("Market");
		market.add(milk, meal.getId());
		db.saveGroceryList(market, true);
		// Checked before the planner opens, so the empty-list check at the end shows a real
		// removal.
		assertTrue(item.isOnShoppingList(m_context));

		PlannerActivity planner = Robolectric.buildActivity(PlannerActivity.class).setup().get();
		idle();
		LeftoverManager.toggleLeftover(planner, meal, item, null);
		idle();
		// the PLAN trial starts, the leftover intro shows once, then removal from the list is asked
		for (int title : new int[]{R.string.plan_trial_start_title, R.string.first_leftover_title})
		{
			assertEquals(m_context.getString(title), title(latestDialog()));
			latestDialog().getButton(title == R.string.first_leftover_title ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
		}
		// The third dialog asks to remove the item from the grocery list, and positive agrees.
		assertEquals(m_context.getString(R.string.set_leftover_delete_grocery), ((android.widget.TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until the saved item is marked as a leftover; the Market list must then be empty.
		until(() -> db.getMeal(meal.getId()).getMealItems().get(0).isLeftover());
		assertTrue(db.getMeal(meal.getId()).getMealItems().get(0).isLeftover());
		assertTrue(db.getGroceryList(market.getId(), false).getList().isEmpty());
	}

	@Test
	public void journalDateCountsCalendarDaysBack() throws Exception
	{
		// 20:00 yesterday is under a day before today's midnight, yet it is yesterday
		Calendar evening = Calendar.getInstance();
		// Starts from today's date start and sets the hour to 20, so minutes and seconds keep
		// their date-start values.
		evening.setTimeInMillis(new DBTime().getDateStart().getMillis());
		evening.set(Calendar.HOUR_OF_DAY, 20);
		// 1 day back must give the 'yesterday' string; 3 days back must give the 'x days ago'
		// string with 3.
		for (int days : new int[]{1, 3})
		{
			Calendar day = (Calendar) evening.clone();
			day.add(Calendar.DAY_OF_MONTH, -days);
			DBTime time = new DBTime(day.getTimeInMillis());
			// name is the date formatted with this pattern, which both expected strings are built
			// from.
			String name = time.getUserTime("%a, %b %d, %Y");
			assertEquals(days == 1 ? m_context.getString(R.string.date_yesterday, name) : m_context.getString(R.string.date_x_days_ago, name, days),
					time.getJournalDate(m_context, false));
		}
	}

	@Test
	public void groceryForADayRangeGoesToTheChosenList() throws Exception
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Soup");
		recipe.addRecipeItem(new ClassResult("2 cups milk", ClassResult.CLASSES.INGREDIENTS, 1f));
		recipe.addRecipeItem(new ClassResult("1 onion", ClassResult.CLASSES.INGREDIENTS, 1f));
		db.saveRecipe(recipe);
		Meal meal = new Meal(db.getMealSlots(false).get(0), new DBTime());
		meal.addMealItem(m_context, recipe);
		db.saveMeal(meal);
		GroceryList market = new GroceryList("Market");
		db.saveGroceryList(market, true);
		// reloadInstance runs after the save, so GroceryListCollection is reloaded with Market in
		// it.
		GroceryListCollection.reloadInstance(m_context);

		PlannerActivity planner = Robolectric.buildActivity(PlannerActivity.class).setup().get();
		until(() -> shows(planner.getWindow().getDecorView(), "Soup"));
		shadowOf(planner).clickMenuItem(R.id.planner_menu_grocery);
		idle();
		// Answers the trial dialog with its negative button before the range picker is looked up.
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// the range picker: tap today, then done
		View picker = window((DialogFragment) planner.getSupportFragmentManager().findFragmentByTag("DateRangePickerDialogFragment"));
		// Today's day of the month as text, for example "7". findViewsWithText can match more than
		// one cell with that number.
		String today = Integer.toString(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
		ArrayList<View> days = new ArrayList<>();
		picker.findViewById(R.id.calendar_view).findViewsWithText(days, today, View.FIND_VIEWS_WITH_TEXT);
		// the first day cell that can be chosen with today's number in it: days before today can't
		days.stream().map(text -> (View) text.getParent()).filter(View::isClickable).findFirst().get().performClick();
		picker.findViewById(R.id.done_button).performClick();

		// the user picks the list for the parsed ingredients
		until(() -> shadowOf(planner).peekNextStartedActivity() != null);
		AddToGroceryListActivity add = Robolectric.buildActivity(AddToGroceryListActivity.class, shadowOf(planner).getNextStartedActivity()).setup().get();
		add.findViewById(R.id.add_to_list_button).performClick();
		until(add::isFinishing);
		// Each ingredient line of the recipe must become one entry on Market, in recipe order, and
		// the meal's item must count as on the shopping list.
		assertEquals("[2 cups milk, 1 onion]", db.getGroceryList(market.getId(), false).getList().toString());
		assertTrue(meal.getMealItems().get(0).isOnShoppingList(m_context));
	}

	/** A day to show beyond the loaded year is looked for a short while, then the planner stops polling. */
	@Test
	public void plannerOpenedOnADayBeyondTheLoadedYearStopsLooking() throws Exception
	{
		// 400 days of milliseconds, 400 × 86,400,000 = 34,560,000,000, which needs the long
		// literal; the result lies beyond a year from now.
		long farAhead = System.currentTimeMillis() + 400L * 24 * 3600 * 1000;
		Robolectric.buildActivity(PlannerActivity.class, new Intent(m_context, PlannerActivity.class)
				.putExtra(PlannerActivityFragment.ARG_SCROLL_TO_DAY, farAhead)).setup();
		idle();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		// idleFor moves the main looper's clock 5 seconds forward and runs the tasks that fall due
		// in that time.
		looper.idleFor(Duration.ofSeconds(5));
		// The next task time must be 0 or more than 100 ms past the current uptime, so no short
		// retry may be pending.
		long next = looper.getNextScheduledTaskTime().toMillis();
		assertTrue(next == 0 || next > SystemClock.uptimeMillis() + 100);
	}
}
