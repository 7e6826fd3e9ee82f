/*
 * Robolectric tests of AddEditRecipeActivity, each starting after TestStatics.reset with the
 * application context and the database adapter. The edit test saves a recipe and opens it in
 * RecipeActivity. It builds the editor from the intent that screen's edit item starts, saves the
 * changes and reads the recipe back by id. It then hands RESULT_OK back to that same
 * RecipeActivity and checks its text with RecipeActivityTest.texts. The new-recipe test builds the
 * editor with no intent and declines the dialog it shows.
 */
package com.tormedor.cheftap.ui.recipedisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Recipe;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * Typing a recipe in: a saved recipe is edited from the recipe screen's menu; a new one meets the
 * add-recipe pro gate first, which stays in force.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class AddEditRecipeActivityTest
{
	private final Context m_context = RuntimeEnvironment.getApplication();
	private ChefTapDBAdapter m_db;

	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
		// Fetched after TestStatics.reset has run, so each test takes the adapter only once its
		// starting state is set.
		m_db = ChefTapDBAdapter.getInstance(m_context);
	}

	@Test
	public void editFromTheRecipeScreen()
	{
		Recipe recipe = new Recipe(m_context);
		recipe.setTitle("Pancakes");
		recipe.addRecipeItem(new ClassResult("2 cups flour", ClassResult.CLASSES.INGREDIENTS, 1f));
		recipe.addRecipeItem(new ClassResult("Whisk and fry.", ClassResult.CLASSES.STEPS, 1f));
		m_db.saveRecipe(recipe);
		// The id is read after saveRecipe; it goes into the screen's intent extra and is used to
		// read the edit back.
		String id = recipe.getId(m_context);

		Intent show = new Intent(m_context, RecipeActivity.class).putExtra("com.cheftap.recipe_id", id);
		RecipeActivity display = Robolectric.buildActivity(RecipeActivity.class, show).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(display).clickMenuItem(R.id.menu_edit);
		// The editor is built from this exact intent, so it gets whatever extras RecipeActivity
		// put on it.
		Intent edit = shadowOf(display).getNextStartedActivity();

		AddEditRecipeActivity editor = Robolectric.buildActivity(AddEditRecipeActivity.class, edit).setup().get();
		// editing goes on without the pro prompt
		assertTrue(ShadowDialog.getLatestDialog() == null);
		EditText ingredients = editor.findViewById(R.id.add_edit_recipe_ingredients);
		// Trimmed because the box may hold the ingredient with surrounding whitespace or a line
		// break.
		assertEquals("2 cups flour", ingredients.getText().toString().trim());
		assertEquals("Pancakes", ((EditText) editor.findViewById(R.id.add_edit_recipe_title)).getText().toString());
		// The starred line becomes an ingredient header with its stars dropped, and the blank line
		// and trailing newline add no item. The list reads Batter, 3 cups flour, 1 egg, then the
		// untouched step: 4 items.
		ingredients.setText("*Batter*\n3 cups flour\n\n1 egg\n");
		((EditText) editor.findViewById(R.id.add_edit_recipe_title)).setText("Fluffy pancakes");
		shadowOf(editor).clickMenuItem(R.id.save);
		assertTrue(editor.isFinishing());

		Recipe back = m_db.getRecipe(id);
		assertEquals("Fluffy pancakes", back.getTitle());
		ArrayList<ClassResult> items = back.getRecipe();
		assertEquals(4, items.size());
		assertEquals(ClassResult.CLASSES.ING_HEADER, items.get(0).getClassification());
		assertEquals("Batter", items.get(0).getText());
		assertEquals("1 egg", items.get(2).getText());
		assertEquals("Whisk and fry.", items.get(3).getText());

		// back on the recipe screen, which shows the edit
		shadowOf(display).receiveResult(edit, Activity.RESULT_OK, null);
		// Idling up to a second lets the screen finish reloading the recipe before its text is
		// read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(RecipeActivityTest.texts(display.getWindow().getDecorView()).contains("3 cups flour"));
	}

	@Test
	public void newRecipeMeetsTheProGate()
	{
		AddEditRecipeActivity editor = Robolectric.buildActivity(AddEditRecipeActivity.class).setup().get();
		AlertDialog gate = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(RecipeActivityTest.texts(gate.getWindow().getDecorView()).contains(editor.getString(R.string.add_recipe_go_pro_body)));
		// The negative button declines: the editor finishes, and with nothing saved the recipe
		// count stays 0.
		gate.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(editor.isFinishing());
		assertEquals(0, m_db.getRecipeCount());
	}
}
