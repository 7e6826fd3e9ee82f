package com.tormedor.cheftap.ingredientparser;

import static org.junit.Assert.assertEquals;


import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.TestStatics;
import com.tormedor.cheftap.models.grocery.GroceryItem;

import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.ParseTreeWalker;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ingredient lines parsed by the grammar, as Recipe.scaleRecipe and the grocery parsers take them,
 * then scaled.
 */
@RunWith(RobolectricTestRunner.class)
public class IngredientScalingTest
{
	@Before
	public void setUp() throws Exception
	{
		TestStatics.reset();
	}

	private static ClassResult line(String text)
	{
		return new ClassResult(text, ClassResult.CLASSES.INGREDIENTS, 1f);
	}

	private static void walk(String text, ParseTreeListener listener)
	{
		IngredientsParser parser = new IngredientsParser(new CommonTokenStream(new IngredientsLexer(new ANTLRInputStream(text))));
		new ParseTreeWalker().walk(listener, parser.ingredient());
	}

	/* what Recipe.scaleRecipe does with a line that is not cached yet */
	private static ParsedIngredient preparse(String text)
	{
		IngredientPreparser preparser = new IngredientPreparser(line(text));
		walk(text, preparser);
		return preparser.getParsedIngredient();
	}

	/* the first item the grocery list makes of a line */
	private static GroceryItem groceryItem(String text)
	{
		return new ParsedIngredientGroceryListParser(RuntimeEnvironment.getApplication(), preparse(text), line(text)).getGroceryItems().get(0);
	}

	/* the node types of a parsed ingredient, text nodes left out */
	private static String shape(JSONObject node) throws Exception
	{
		String children = "";
		JSONArray list = node.getJSONArray("children");
		for (int i = 0; i < list.length(); i++)
		{
			JSONObject child = list.getJSONObject(i);
			if (!child.getString("type").equals(ParsedIngredientNode.CTPI_TEXT))
				children += (children.isEmpty() ? "" : " ") + shape(child);
		}
		return node.getString("type") + (children.isEmpty() ? "" : "(" + children + ")");
	}

	@Test
	public void recipeLineScalesThroughParsedIngredient()
	{
		assertEquals("3 cups flour , sifted ", new ParsedIngredientScaler(2.0, preparse("1 1/2 cups flour, sifted")).scale());
	}

	@Test
	public void linesParseIntoThePartsTheListenersRead() throws Exception
	{
		assertEquals("ingredient(ingredient_no_count(amount(count(whole_with_fraction) measure) ingredient_description(description preparation)))",
				shape(preparse("1 1/2 cups flour, sifted").toJson()));
		assertEquals("ingredient(ingredient_count_first(count(decimal) parenthetical_amount(amount(count(decimal) measure)) container(package_type) ingredient_description(description)))",
				shape(preparse("2 (14 oz) cans tomatoes").toJson()));
		assertEquals("ingredient(ingredient_no_count_no_amount(ingredient_description(description subingredient(description) preparation)))",
				shape(preparse("salt and pepper to taste").toJson()));
		assertEquals("ingredient(ingredient_count_first(range(count(decimal) count(decimal)) package_modifier ingredient_description(description)))",
				shape(preparse("3-4 large eggs").toJson()));
	}

	@Test
	public void countFirstScalesTheItemCountOnly()
	{
		// both ends of a leading range, but not the amount in parentheses
		assertEquals("6 - 8 large eggs ", new ParsedIngredientScaler(2.0, preparse("3-4 large eggs")).scale());
		assertEquals("4 ( 14 oz ) cans tomatoes ", new ParsedIngredientScaler(2.0, preparse("2 (14 oz) cans tomatoes")).scale());
		assertEquals("salt and pepper to taste ", new ParsedIngredientScaler(2.0, preparse("salt and pepper to taste")).scale());
	}

	@Test
	public void numbersInTheNameAreWrittenOnce()
	{
		// the item count is scaled, the 7 of "7-inch" stays as it is, once
		assertEquals("4 7 - inch tortillas ", new ParsedIngredientScaler(2.0, preparse("2 7-inch tortillas")).scale());
		ClassResult tortillas = line("2 7-inch tortillas");
		walk(tortillas.getText(), new IngredientScaler(tortillas, 2f));
		assertEquals("4 7 - inch tortillas ", tortillas.getText());
		// a line without count or amount gets the factor in front of its measure
		assertEquals("2 teaspoon salt ", new ParsedIngredientScaler(2.0, preparse("teaspoon salt")).scale());
	}

	@Test
	public void plusJoinsAnItemNotAnAlternate()
	{
		assertEquals("2 eggs plus 1 yolk", groceryItem("2 eggs plus 1 yolk").toString());
	}

	@Test
	public void digitsBeforeAMagnitudeAreTheirProduct()
	{
		// as the grocery list reads a recipe line: "1 dozen eggs" is 12 eggs, as "one dozen" is
		GroceryItem eggs = groceryItem("1 dozen eggs");
		assertEquals(12.0, eggs.getCount().doubleValue(), 0);
		assertEquals("one dozen eggs", eggs.toString());
	}

	@Test
	public void groceryProductKeepsOneSpaceBetweenWords()
	{
		assertEquals("chicken breast", groceryItem("2 lbs chicken breast").getProduct().getName());
		// a range's connector is left out, "%" stays against its number, package words take one
		// space each
		assertEquals("flour", groceryItem("2 to 3 cups flour").getProduct().getName());
		assertEquals("2% milk", groceryItem("1 quart 2% milk").getProduct().getName());
		assertEquals(" cans black beans ", groceryItem("2 cans black beans").getProduct().toString());
	}

	@Test
	public void cachedParseScalesLikeAFreshOne() throws Exception
	{
		ParsedIngredient parsed = preparse("1/2 teaspoon salt");
		JSONObject stored = parsed.toJson();
		ParsedIngredient cached = new ParsedIngredient(new JSONObject(stored.toString()), parsed.getIngredientHash());
		assertEquals("1 teaspoon salt ", new ParsedIngredientScaler(2.0, cached).scale());
	}

	@Test
	public void listenerScalerRewritesTheLine()
	{
		ClassResult flour = line("1 1/2 cups flour, sifted");
		walk(flour.getText(), new IngredientScaler(flour, 2f));
		assertEquals("3 cups flour , sifted ", flour.getText());
	}

	@Test
	public void listenerScalerSnapsFineFractionsToSixteenths()
	{
		// 1/3 x 1/4 = 1/12, snapped to 1/16; eighths and coarser stay as they are
		ClassResult sugar = line("1/3 cup sugar");
		walk(sugar.getText(), new IngredientScaler(sugar, 0.25f));
		assertEquals("1/16 cup sugar ", sugar.getText());

		ClassResult butter = line("3/4 cup butter");
		walk(butter.getText(), new IngredientScaler(butter, 0.5f));
		assertEquals("3/8 cup butter ", butter.getText());
	}
}
