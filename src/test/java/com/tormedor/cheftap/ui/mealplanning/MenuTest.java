/*
 * Drives the menu screens under Robolectric the way a user would, by clicking labelled views and
 * dialog buttons, and checks each result both in the database read through ChefTapDBAdapter and in
 * the shown view tree. Each test seeds the database first, then builds MenuListActivity or
 * MenuDetailActivity with setup(), so the activity is created, started and resumed before any
 * click. Dialog fragments are found by tag in the activity's support fragment manager and searched
 * through window(). Plain dialogs come from latestDialog(). Most actions are followed by idle(),
 * and until() polls a condition before the test goes on.
 */
package com.tormedor.cheftap.ui.mealplanning;

import static com.tormedor.cheftap.ui.Screens.click;
import static com.tormedor.cheftap.ui.Screens.idle;
import static com.tormedor.cheftap.ui.Screens.latestDialog;
import static com.tormedor.cheftap.ui.Screens.shows;
import static com.tormedor.cheftap.ui.Screens.title;
import static com.tormedor.cheftap.ui.Screens.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.textfield.TextInputLayout;
import com.nhaarman.listviewanimations.util.Swappable;
import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.ui.Screens;
import com.tormedor.cheftap.ui.recipelist.RecipeListFragment;
import com.tormedor.cheftap.utils.DBTime;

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
import org.robolectric.shadows.ShadowDialog;

/**
 * Menus: a menu is made behind the MENU trial, gets a recipe and a new name, and is
 * deleted from the list; a menu is planned for a day; menus are reordered; an anonymous user needs an account after two days.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest
{
	/**
	 * Application context that every database call and string lookup in these tests shares.
	 */
	private final Context m_context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception
	{
		// Runs before each test, so every test starts from the state these two calls set up,
		// whatever the previous test left behind.
		TestStatics.reset();
		Screens.offlineToday(m_context);
	}

	@After
	public void tearDown() throws InterruptedException
	{
		// JUnit runs @After whether the test passed or failed, so dialogs a failed test left open
		// are closed here as well.
		Screens.closeDialogs();
	}

	/**
	 * Returns the root view of a DialogFragment's window, which is the view click() and shows()
	 * search. The fragment's dialog must already exist, because getDialog() returns null before it
	 * does and this line would then throw.
	 */
	private static View window(DialogFragment dialog)
	{
		return dialog.getDialog().getWindow().getDecorView();
	}

	@Test
	public void createFillRenameAndDeleteAMenu() throws Exception
	{
		// The recipe is saved before the list activity is built so the finder can list it; its
		// title is the text that is later matched and clicked.
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Tacos");
		recipe.addRecipeItem(new ClassResult("8 tortillas", ClassResult.CLASSES.INGREDIENTS, 1f));
		ChefTapDBAdapter.getInstance(m_context).saveRecipe(recipe);
		// what SplashActivity's DB task does
		RecipeListFragment.setAdapter(m_context);

		// setup() runs the activity through create, start and resume, so the list and its add
		// button are on screen before they are clicked.
		MenuListActivity menus = Robolectric.buildActivity(MenuListActivity.class).setup().get();
		idle();
		click(menus.getWindow().getDecorView(), m_context.getString(R.string.add_new_food_menu));
		idle();
		// first use of the MENU trial: the trial-start dialog, OK goes on
		assertEquals(m_context.getString(R.string.plan_trial_start_title), title(latestDialog()));
		// The trial dialog goes on through its negative button, not the positive one. The next
		// latest dialog is the name prompt with its edit_box.
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		((EditText) latestDialog().findViewById(R.id.edit_box)).setText("Taco night");
		// The positive button takes the typed name; the test then expects the new menu's sheet
		// under the tag menuDetailDialogFragment.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// the new menu's sheet: add the recipe, rename it, done
		DialogFragment detail = (DialogFragment) menus.getSupportFragmentManager().findFragmentByTag("menuDetailDialogFragment");
		// The sheet's list action button opens the recipe finder, tagged megafinder, in the same
		// fragment manager.
		click(window(detail), m_context.getString(R.string.list_action_button_food_menu));
		idle();
		DialogFragment finder = (DialogFragment) menus.getSupportFragmentManager().findFragmentByTag("megafinder");
		// Waits until 'Tacos' is on the finder's window, so the click below finds that text.
		until(() -> shows(window(finder), "Tacos"));
		click(window(finder), "Tacos");
		idle();
		((Toolbar) finder.getDialog().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.done, 0);
		idle();
		((TextInputLayout) window(detail).findViewById(R.id.title_layout)).getEditText().setText("Taco Tuesday");
		Toolbar bar = window(detail).findViewById(R.id.toolbar);
		// The sheet's done button is reached as an ImageButton child of the toolbar instead of by
		// id; every ImageButton child is clicked, so any other one would be pressed too.
		for (int i = 0; i < bar.getChildCount(); i++)
		{
			if (bar.getChildAt(i) instanceof ImageButton)
			{
				// the done button
				bar.getChildAt(i).performClick();
			}
		}
		idle();
		// Passes false to getFoodMenus. Exactly one menu must come back, with the new name and the
		// recipe as its first item.
		List<FoodMenu> saved = ChefTapDBAdapter.getInstance(m_context).getFoodMenus(false);
		assertEquals(1, saved.size());
		assertEquals("Taco Tuesday", saved.get(0).getName());
		assertEquals("Tacos", saved.get(0).getItems().get(0).getRecipe(m_context).getTitle());
		View list = menus.getWindow().getDecorView();
		// The list row must show the name and the recipe-count hint formatted with 1.
		assertTrue(shows(list, "Taco Tuesday") && shows(list, m_context.getString(R.string.food_menu_list_content_hint_recipe, 1)));

		// open it from the list and delete it
		click(list, "Taco Tuesday");
		idle();
		// Looked up again by tag instead of reusing detail, so the test acts on whichever sheet
		// the list row opened.
		DialogFragment again = (DialogFragment) menus.getSupportFragmentManager().findFragmentByTag("menuDetailDialogFragment");
		((Toolbar) window(again).findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.food_menu_detail_delete, 0);
		idle();
		assertEquals(m_context.getString(R.string.delete_food_menu_title), title(latestDialog()));
		// The positive button on the delete confirmation removes the menu. Both the database and
		// the list view must then be without it.
		latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(ChefTapDBAdapter.getInstance(m_context).getFoodMenus(false).isEmpty());
		// list is the decor view captured before the delete, so this checks that the shown list
		// changed in place.
		assertFalse(shows(list, "Taco Tuesday"));
	}

	@Test
	public void planAMenuForTomorrow() throws Exception
	{
		// Only a saved menu is needed here; planSoupsForTomorrow does all the clicking.
		ChefTapDBAdapter.getInstance(m_context).saveFoodMenu(new FoodMenu("Soups"));
		ArrayList<Meal> meals = planSoupsForTomorrow();
		assertEquals(1, meals.size());
		assertEquals("Soups", meals.get(0).getMealItems().get(0).getName(m_context));
		// the planner opens at the new meal
		Intent planner = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PlannerActivity.class.getName(), planner.getComponent().getClassName());
		assertEquals(meals.get(0).getId(), planner.getStringExtra(PlannerActivityFragment.ARG_HIGHLIGHT_ITEM));
	}

	/** Plans the menu "Soups" from its sheet on tomorrow's date and returns tomorrow's meals. */
	private ArrayList<Meal> planSoupsForTomorrow() throws Exception
	{
		MenuListActivity menus = Robolectric.buildActivity(MenuListActivity.class).setup().get();
		// Waits for the seeded menu's row before clicking it.
		until(() -> shows(menus.getWindow().getDecorView(), "Soups"));
		click(menus.getWindow().getDecorView(), "Soups");
		idle();
		// Answers the dialog that the click opened with its negative button, as the trial dialogs
		// are answered elsewhere in these tests, before the sheet is looked up.
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		DialogFragment detail = (DialogFragment) menus.getSupportFragmentManager().findFragmentByTag("menuDetailDialogFragment");
		window(detail).findViewById(R.id.action_state_plan).performClick();
		// nothing planned yet: the date picker opens; pick tomorrow
		until(() -> ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
		// Tomorrow is now plus 24 × 3600 × 1000 = 86,400,000 ms.
		DBTime tomorrow = new DBTime(System.currentTimeMillis() + 24L * 3600 * 1000);
		// The picker takes year, month and day fields, so the time in milliseconds is split
		// through a Calendar in the default time zone. Calendar.MONTH is zero-based, which is what
		// updateDate expects.
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(tomorrow.getMillis());
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Reads the meals from the start to the end of tomorrow's date, the day the picker was set
		// to.
		return ChefTapDBAdapter.getInstance(m_context).getMeals(tomorrow.getDateStart(), tomorrow.getDateEnd());
	}

	/** A slot other than the one the planner would pick by itself for tomorrow. */
	private MealSlot otherSlotThanNext()
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		// Asks getNextMealSlot for tomorrow, passing null as its second argument. Any slot other
		// than the one it returns lets a test tell a remembered slot from the default pick.
		MealSlot next = db.getNextMealSlot(new DBTime(System.currentTimeMillis() + 24L * 3600 * 1000), null);
		for (MealSlot slot : db.getMealSlots(false))
		{
			if (!slot.getId().equals(next.getId()))
			{
				return slot;
			}
		}
		// An AssertionError makes JUnit report a failure, not an error, when the saved slots hold
		// only the one slot.
		throw new AssertionError("only one meal slot");
	}

	@Test
	public void aMenuIsPlannedInTheSlotItWasLastPlannedIn() throws Exception
	{
		MealSlot slot = otherSlotThanNext();
		FoodMenu menu = new FoodMenu("Soups");
		// The menu remembers a slot the planner would not choose by itself, so a meal that lands
		// there can only have come from this setting.
		menu.setLastMealSlotId(slot.getId());
		ChefTapDBAdapter.getInstance(m_context).saveFoodMenu(menu);

		ArrayList<Meal> meals = planSoupsForTomorrow();
		assertEquals(1, meals.size());
		assertEquals(slot.getId(), meals.get(0).getMealSlotId());
	}

	@Test
	public void aMenuLastPlannedInADeletedSlotIsPlannedInALiveSlot() throws Exception
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		MealSlot slot = otherSlotThanNext();
		// The slot is marked deleted and saved before the menu points at it. The planned meal must
		// then be in any slot but that one.
		slot.setDeleted();
		db.saveMealSlot(slot);
		FoodMenu menu = new FoodMenu("Soups");
		menu.setLastMealSlotId(slot.getId());
		db.saveFoodMenu(menu);

		ArrayList<Meal> meals = planSoupsForTomorrow();
		assertEquals(1, meals.size());
		assertNotEquals(slot.getId(), meals.get(0).getMealSlotId());
	}

	@Test
	public void undoOfASecondMenuDeletedWhileTheFirstUndoShows() throws Exception
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		FoodMenu soups = new FoodMenu("Soups");
		FoodMenu salads = new FoodMenu("Salads");
		db.saveFoodMenu(soups);
		db.saveFoodMenu(salads);
		MenuListActivity menus = Robolectric.buildActivity(MenuListActivity.class).setup().get();
		idle();
		// what the menu's sheet does on delete, twice before the first undo bar has gone
		menus.onFoodMenuDeleted(soups);
		idle();
		// The second delete comes before the first undo bar is used. The one undo click afterwards
		// must bring back only Salads, the latest delete, and leave Soups deleted.
		menus.onFoodMenuDeleted(salads);
		idle();
		click(menus.getWindow().getDecorView(), m_context.getString(R.string.button_text_undo));
		idle();
		List<String> names = new ArrayList<>();
		for (FoodMenu menu : db.getFoodMenus(false))
		{
			names.add(menu.getName());
		}
		// Comparing the list's toString to '[Salads]' also requires that exactly one menu remains.
		assertEquals("[Salads]", names.toString());
	}

	@Test
	public void reorderMenus() throws Exception
	{
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		for (String name : new String[]{"Soups", "Salads"})
		{
			FoodMenu menu = new FoodMenu(name);
			// Each ordinal is the count of menus saved so far, so Soups gets 0 and Salads gets 1.
			menu.setOrdinal(db.getFoodMenus(false).size());
			db.saveFoodMenu(menu);
		}
		MenuListActivity menus = Robolectric.buildActivity(MenuListActivity.class).setup().get();
		ListView list = menus.findViewById(R.id.menu_list);
		// The adapter holds 3 rows for two menus, so it has one row that is not a menu. The
		// positions passed to swapItems count that row.
		until(() -> list.getCount() == 3);
		// what the list does on a drag of the second menu over the first, and on the drop
		((Swappable) list.getAdapter()).swapItems(2, 1);
		// endDrag is called directly, as a drop would call it. The order read back from the
		// database must then be Salads before Soups.
		menus.endDrag();
		List<String> names = new ArrayList<>();
		for (FoodMenu menu : db.getFoodMenus(false))
		{
			names.add(menu.getName());
		}
		assertEquals("[Salads, Soups]", names.toString());
	}

	@Test
	public void anonymousUserNeedsAnAccountAfterTwoDays() throws Exception
	{
		// One day in milliseconds, 86,400,000.
		long day = 24L * 3600 * 1000;
		// Tries 1 day, where no dialog may show, and 3 days, past the two-day limit, where the
		// account dialog must show.
		for (int days : new int[]{1, 3})
		{
			// install_date is written as a DBTime string the given number of days back. commit()
			// stores it before the activity below is built and reads it.
			Preferences.getDefaultSharedPreferences(m_context, true).edit()
					.putString("install_date", new DBTime(System.currentTimeMillis() - days * day).getDBTime()).commit();
			MenuListActivity menus = Robolectric.buildActivity(MenuListActivity.class).setup().get();
			idle();
			AlertDialog need = null;
			// Scans every dialog shown so far and keeps the last AlertDialog that is still
			// showing, skipping any that were closed.
			for (Dialog dialog : ShadowDialog.getShownDialogs())
			{
				if (dialog instanceof AlertDialog && dialog.isShowing())
				{
					need = (AlertDialog) dialog;
				}
			}
			if (days == 1)
			{
				assertNull(need);
			}
			else
			{
				assertEquals(m_context.getString(R.string.plan_trial_start_body_account),
						((TextView) need.findViewById(android.R.id.message)).getText().toString());
				// The negative button on the account dialog must finish the activity.
				need.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				idle();
				assertTrue(menus.isFinishing());
			}
		}
	}

	/** A recipe added on the menu's own screen after it was left and shown again is listed. */
	@Test
	public void recipeAddedAfterTheMenuScreenCameBackIsListed() throws Exception
	{
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Tacos");
		ChefTapDBAdapter.getInstance(m_context).saveRecipe(recipe);
		RecipeListFragment.setAdapter(m_context);
		FoodMenu menu = new FoodMenu("Soups");
		ChefTapDBAdapter.getInstance(m_context).saveFoodMenu(menu);

		// The menu's id is passed in the 'menu_id' extra, so the detail screen opens that saved
		// menu.
		ActivityController<MenuDetailActivity> detail = Robolectric.buildActivity(MenuDetailActivity.class,
				new Intent(m_context, MenuDetailActivity.class).putExtra("menu_id", menu.getId())).setup();
		idle();
		// first use of the PLAN trial: OK goes on
		latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Pausing and then resuming stands for leaving the screen and coming back. The recipe
		// added below must still be listed on the same decor view.
		detail.pause().resume();
		idle();
		View screen = detail.get().getWindow().getDecorView();
		click(screen, m_context.getString(R.string.list_action_button_food_menu));
		idle();
		DialogFragment finder = (DialogFragment) detail.get().getSupportFragmentManager().findFragmentByTag("megafinder");
		until(() -> shows(window(finder), "Tacos"));
		click(window(finder), "Tacos");
		idle();
		((Toolbar) finder.getDialog().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.done, 0);
		idle();
		// The menu is read back fresh by id and must hold exactly the one item, and the screen
		// must show the recipe's title.
		assertEquals(1, ChefTapDBAdapter.getInstance(m_context).getFoodMenu(menu.getId()).getItems().size());
		assertTrue(shows(screen, "Tacos"));
	}
}
