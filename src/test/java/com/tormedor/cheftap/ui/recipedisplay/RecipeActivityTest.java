/*
 * Robolectric tests of RecipeActivity against a recipe that setUp saves fresh for each test, with
 * no active network. Most tests open it through start, drive taps, menu items, dialogs and
 * navigation items, and then check both the database (read back by id) and the text on screen.
 * Screen text is gathered by texts, which AddEditRecipeActivityTest also uses; find and row locate
 * a list row by its exact text so the row itself can be clicked. Work that ends off the main
 * thread is awaited by idling the main looper for a while or by polling the database.
 */
package com.tormedor.cheftap.ui.recipedisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.ui.dialogs.ScaleRecipeDialogFragment;
import com.tormedor.cheftap.ui.recipelist.RecipeListFragment;
import com.tormedor.cheftap.widgets.ViewFlow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The recipe screen: a saved recipe is shown with its title, ingredients and steps; it is scaled
 * from the toolbar (through the SCALE trial's first-use dialog) and the scale made permanent; it
 * is cooked step by step, put on and cleared from the now-cooking list, and given a related
 * recipe (through the RELATED_RECIPE trial's first-use dialog) that is removed again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class RecipeActivityTest
{
	/**
	 * The application context, used for the database adapter, the intents and the recipe's id.
	 */
	private final Context m_context = RuntimeEnvironment.getApplication();
	/**
	 * Rebuilt and saved in every setUp with four items: index 0 is the title, index 1 the
	 * ingredient 2 cups flour, then two steps.
	 */
	private Recipe m_recipe;

	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
		// offline: no server is asked for the time
		shadowOf((ConnectivityManager) m_context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		m_recipe = new Recipe(m_context);
		m_recipe.setTitle("Pancakes");
		m_recipe.addRecipeItem(new ClassResult("Pancakes", ClassResult.CLASSES.TITLES, 1f));
		m_recipe.addRecipeItem(new ClassResult("2 cups flour", ClassResult.CLASSES.INGREDIENTS, 1f));
		m_recipe.addRecipeItem(new ClassResult("Whisk the batter.", ClassResult.CLASSES.STEPS, 1f));
		m_recipe.addRecipeItem(new ClassResult("Fry on both sides.", ClassResult.CLASSES.STEPS, 1f));
		ChefTapDBAdapter.getInstance(m_context).saveRecipe(m_recipe);
	}

	/**
	 * setup takes the activity through create, start and resume; idling the main looper then runs
	 * what the screen posted while loading the recipe.
	 */
	private RecipeActivity start()
	{
		Intent intent = new Intent(m_context, RecipeActivity.class).putExtra("com.cheftap.recipe_id", m_recipe.getId(m_context));
		RecipeActivity activity = Robolectric.buildActivity(RecipeActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void showsTheSavedRecipe()
	{
		List<String> texts = texts(start().getWindow().getDecorView());
		// The whole text list is the failure message, so a failing run shows what the screen held.
		assertTrue(texts.toString(), texts.contains("Pancakes") && texts.contains("2 cups flour")
				&& texts.contains("Whisk the batter.") && texts.contains("Fry on both sides."));
	}

	@Test
	public void scaleFromTheToolbar() throws Exception
	{
		RecipeActivity activity = start();
		// The first tap on the scale action starts the SCALE trial, whose dialog must be answered
		// before the scale dialog appears.
		activity.findViewById(R.id.action_state_scale).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// first use: the SCALE trial starts with its dialog; OK goes on
		AlertDialog trial = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(trial.getWindow().getDecorView()).contains(activity.getString(R.string.scale_recipe_trial_start_body)));
		trial.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The scale dialog is found by the tag it is shown under; choosing two times and then the
		// scale button saves a factor of 2.
		ScaleRecipeDialogFragment scale = (ScaleRecipeDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ScaleRecipeDialogFragment");
		scale.getView().findViewById(R.id.scale_recipe_two_x).performClick();
		scale.getView().findViewById(R.id.button_scale).performClick();
		// The scaled recipe is saved off the main thread, so the database is polled every 100 ms,
		// up to 100 times or about ten seconds, until its factor reads 2.
		for (int i = 0; i < 100 && ChefTapDBAdapter.getInstance(m_context).getRecipe(m_recipe.getId(m_context)).getScaleFactor() != 2f; i++)
		{
			Thread.sleep(100);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		Recipe back = ChefTapDBAdapter.getInstance(m_context).getRecipe(m_recipe.getId(m_context));
		assertEquals(2f, back.getScaleFactor(), 0f);
		// Index 1 is the ingredient: 2 cups times the factor 2 gives 4 cups in the scaled list,
		// while the stored base items keep 2 cups flour.
		assertEquals("4 cups flour", back.getScaledRecipe().get(1).getText().trim());
		assertEquals("2 cups flour", back.getRecipe().get(1).getText());
		List<String> texts = texts(activity.getWindow().getDecorView());
		// Matched within the joined text rather than as a whole string, since the stored scaled
		// line needed trimming above.
		assertTrue(texts.toString(), texts.toString().contains("4 cups flour"));

		// the scaled recipe's menu: make the scale permanent
		activity.findViewById(R.id.action_state_scale).performClick();
		// With a scale in force the same action opens a popup menu; its listener is called
		// directly with the permanent item, then the confirmation dialog is accepted.
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.scale_option_permanent));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		back = ChefTapDBAdapter.getInstance(m_context).getRecipe(m_recipe.getId(m_context));
		// Making the scale permanent writes the scaled text into the base items, resets the factor
		// to 1 and leaves no scaled list.
		assertEquals(1f, back.getScaleFactor(), 0f);
		assertEquals("4 cups flour", back.getRecipe().get(1).getText().trim());
		assertTrue(back.getScaledRecipe() == null || back.getScaledRecipe().isEmpty());
	}

	@Test
	public void stepByStep()
	{
		RecipeActivity activity = start();
		// Navigation item 1 shows the recipe step by step; the flow's positions count only steps,
		// so position 0 holds Whisk the batter.
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		ViewFlow flow = activity.findViewById(R.id.step_by_step_viewflow);
		assertTrue(texts(flow.getSelectedView()).toString().contains("Whisk the batter."));
		activity.findViewById(R.id.step_by_step_forward).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// One tap forward moves to position 1, the second step.
		assertEquals(1, flow.getCurrentPosition());
		assertTrue(texts(flow.getSelectedView()).toString(), texts(flow.getSelectedView()).toString().contains("Fry on both sides."));
	}

	/** Shows the recipe with a third step, "Serve warm.", step by step at its second step. */
	private RecipeActivity startAtTheSecondOfThreeSteps()
	{
		// Saving the same recipe again stores the added step under the same id, so start loads
		// three steps.
		m_recipe.addRecipeItem(new ClassResult("Serve warm.", ClassResult.CLASSES.STEPS, 1f));
		ChefTapDBAdapter.getInstance(m_context).saveRecipe(m_recipe);
		RecipeActivity activity = start();
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// One step forward leaves the flow at position 1, Fry on both sides.
		activity.findViewById(R.id.step_by_step_forward).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void stepJoinedWithTheNextStaysShown()
	{
		RecipeActivity activity = startAtTheSecondOfThreeSteps();
		ViewFlow flow = activity.findViewById(R.id.step_by_step_viewflow);

		// The next item joins the shown step with the following one, separated by a space, and the
		// flow stays at position 1 on the joined step.
		shadowOf(activity).clickMenuItem(R.id.menu_recipe_item_next);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, flow.getCurrentPosition());
		assertTrue(texts(flow.getSelectedView()).toString(),
				texts(flow.getSelectedView()).toString().contains("Fry on both sides. Serve warm."));
	}

	@Test
	public void firstLineJoinedWithTheNext()
	{
		// the recipe starts with an ingredient: its first line has index 0
		m_recipe.getRecipe().set(0, new ClassResult("1 cup milk", ClassResult.CLASSES.INGREDIENTS, 1f));
		// The item list was changed in place rather than through addRecipeItem, so the recipe is
		// marked dirty before it is saved again.
		m_recipe.setDirty();
		ChefTapDBAdapter.getInstance(m_context).saveRecipe(m_recipe);
		RecipeActivity activity = start();
		activity.getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		RecyclerView ingredients = activity.findViewById(R.id.step_by_step_ingredients);
		// The click goes to the row holding the text, found by walking up from the TextView; it
		// opens a dialog whose next item joins the line with the one after it.
		row(find(ingredients, "1 cup milk")).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().findViewById(R.id.import_assist_menu_next).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("1 cup milk 2 cups flour", ChefTapDBAdapter.getInstance(m_context).getRecipe(m_recipe.getId(m_context)).getRecipe().get(0).getText());
		assertTrue(texts(ingredients).toString(), texts(ingredients).contains("1 cup milk 2 cups flour"));
	}

	@Test
	public void stepMadeAnIngredientKeepsTheStep()
	{
		RecipeActivity activity = startAtTheSecondOfThreeSteps();
		ViewFlow flow = activity.findViewById(R.id.step_by_step_viewflow);

		// step 2 becomes an ingredient: the flow stays at step 2, now the step after it
		shadowOf(activity).clickMenuItem(R.id.menu_recipe_item_ingredient);
		shadowOf(Looper.getMainLooper()).idle();
		// The steps are now Whisk the batter. and Serve warm., so position 1 shows the step that
		// followed, and the converted line appears among the ingredients.
		assertEquals(1, flow.getCurrentPosition());
		assertTrue(texts(flow.getSelectedView()).toString(), texts(flow.getSelectedView()).toString().contains("Serve warm."));
		assertTrue(texts(activity.findViewById(R.id.step_by_step_ingredients)).contains("Fry on both sides."));
	}

	@Test
	public void turnedScreenKeepsTheStep()
	{
		m_recipe.addRecipeItem(new ClassResult("Serve warm.", ClassResult.CLASSES.STEPS, 1f));
		ChefTapDBAdapter.getInstance(m_context).saveRecipe(m_recipe);
		Intent intent = new Intent(m_context, RecipeActivity.class).putExtra("com.cheftap.recipe_id", m_recipe.getId(m_context));
		ActivityController<RecipeActivity> controller = Robolectric.buildActivity(RecipeActivity.class, intent).setup();
		controller.get().getSupportActionBar().setSelectedNavigationItem(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		controller.get().findViewById(R.id.step_by_step_forward).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// recreate destroys the activity and builds a new one from its saved state, as a screen
		// turn does; position 1 must come back with it.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ViewFlow flow = controller.get().findViewById(R.id.step_by_step_viewflow);
		assertEquals(1, flow.getCurrentPosition());
		assertTrue(texts(flow.getSelectedView()).toString(), texts(flow.getSelectedView()).toString().contains("Fry on both sides."));
	}

	@Test
	public void newRecipeDeliveredWhileStoppedIsShown()
	{
		Intent intent = new Intent(m_context, RecipeActivity.class).putExtra("com.cheftap.recipe_id", m_recipe.getId(m_context));
		ActivityController<RecipeActivity> controller = Robolectric.buildActivity(RecipeActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Recipe waffles = new Recipe(m_context);
		waffles.setTitle("Waffles");
		waffles.addRecipeItem(new ClassResult("Waffles", ClassResult.CLASSES.TITLES, 1f));
		waffles.addRecipeItem(new ClassResult("3 eggs", ClassResult.CLASSES.INGREDIENTS, 1f));
		ChefTapDBAdapter.getInstance(m_context).saveRecipe(waffles);

		// e.g. the screen is in the background when a link to another recipe opens it again
		controller.pause().saveInstanceState(new Bundle()).stop();
		// The screen was paused, its state saved and then stopped. The new intent with the
		// waffles' id arrives while it is stopped, and restart then resume bring it back.
		controller.newIntent(new Intent(m_context, RecipeActivity.class).putExtra("com.cheftap.recipe_id", waffles.getId(m_context)));
		controller.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = texts(controller.get().getWindow().getDecorView());
		// The waffles' ingredient is shown and the pancakes' is gone, so the new intent's recipe
		// replaced the one first shown.
		assertTrue(texts.toString(), texts.contains("3 eggs") && !texts.contains("2 cups flour"));
	}

	@Test
	public void makeThenClearNowCooking()
	{
		RecipeActivity activity = start();
		String id = m_recipe.getId(m_context);
		// The make action updates the database at once: it is read back without idling first.
		activity.findViewById(R.id.action_state_make).performClick();
		assertTrue(ChefTapDBAdapter.getInstance(m_context).getRecipe(id).isNowCooking());

		// the now-cooking menu lists it; its "clear" empties the list after a yes
		Menu menu = shadowOf(activity).getOptionsMenu();
		// onPreparePanel is called by hand so the now-cooking submenu is filled before its first
		// item is read.
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		assertEquals("Pancakes", menu.findItem(R.id.menu_now_cooking).getSubMenu().getItem(0).getTitle().toString());
		// clickMenuItem takes an item id; the clear item is reached through
		// R.string.menu_item_clear, and the yes button of the dialog that follows empties the
		// list.
		shadowOf(activity).clickMenuItem(R.string.menu_item_clear);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ChefTapDBAdapter.getInstance(m_context).getRecipeListByNowCooking().isEmpty());
	}

	@Test
	public void addAndRemoveARelatedRecipe()
	{
		Recipe syrup = new Recipe(m_context);
		syrup.setTitle("Maple syrup");
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		db.saveRecipe(syrup);
		// the recipe list the finder offers, as SplashActivity's DB task loads it
		RecipeListFragment.setAdapter(m_context);
		RecipeActivity activity = start();
		RecyclerView related = activity.findViewById(R.id.recipe_display_related_recipes);
		// On first use the related list's action button opens the RELATED_RECIPE trial dialog
		// before the finder.
		related.findViewById(R.id.action_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// first use: the RELATED_RECIPE trial starts with its dialog; OK goes on to the finder
		AlertDialog trial = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(texts(trial.getWindow().getDecorView()).contains(activity.getString(R.string.related_recipe_trial_start_body)));
		trial.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		// The finder is the dialog fragment tagged megafinder; the texts in its window are what it
		// offers.
		DialogFragment finder = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("megafinder");
		View window = finder.getDialog().getWindow().getDecorView();
		List<String> offered = texts(window);
		// the recipe itself is not offered
		assertTrue(offered.toString(), offered.contains("Maple syrup") && !offered.contains("Pancakes"));
		// The syrup's row is selected, then the toolbar's done item adds it as the recipe's only
		// related recipe.
		row(find(window, "Maple syrup")).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		((Toolbar) window.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.done, 0);
		shadowOf(Looper.getMainLooper()).idle();

		String id = m_recipe.getId(m_context);
		// The stored list holds the syrup's id alone, and the related list on screen shows its
		// title.
		assertEquals(Collections.singletonList(syrup.getId(m_context)), db.getRecipe(id).getRelatedRecipes());
		assertTrue(texts(related).contains("Maple syrup"));

		// the row's menu: remove (the trial has started, so no dialog now)
		related.findViewById(R.id.overflow_menu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		// The popup's listener is called directly with the remove item; the stored list empties
		// and the title leaves the screen.
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.remove));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(db.getRecipe(id).getRelatedRecipes().isEmpty());
		assertTrue(!texts(related).contains("Maple syrup"));
	}

	/**
	 * Depth-first search for the first TextView whose whole text equals text, checking a view
	 * before its children and the children in order; returns null when none matches.
	 */
	private static View find(View view, String text)
	{
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
		{
			return view;
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	/** The list row that holds the view */
	private static View row(View view)
	{
		// Walks up from view until its parent is a RecyclerView, so the view returned is the
		// list's row; the view must sit inside a RecyclerView.
		while (!(view.getParent() instanceof RecyclerView))
		{
			view = (View) view.getParent();
		}
		return view;
	}

	/**
	 * Package-private so AddEditRecipeActivityTest can read screen text the same way; the list is
	 * in tree order.
	 */
	static List<String> texts(View view)
	{
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	/**
	 * Adds the text of each TextView, EditText included, then recurses into a ViewGroup's children
	 * in order.
	 */
	private static void collect(View view, List<String> texts)
	{
		if (view instanceof TextView)
		{
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
