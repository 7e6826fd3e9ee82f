/*
 * Unit tests for the line classifier. train builds one WordBag per class by adding every word of
 * that class's lines as hits and every word of the other class's lines as misses, and then
 * computes probabilities. Two such bags feed a Classifier that must label lines it has not seen.
 * The last test gives ImportedRecipeFactory lines that are already labelled and checks how the
 * title lines split them into recipes.
 */
package com.tormedor.bbn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class ClassifierTest
{
	private static final String[] INGREDIENTS = {
			"2 cups flour", "1 cup sugar", "1 teaspoon salt", "2 tablespoons butter", "1 cup milk",
			"3 cups chopped onion", "1 teaspoon pepper", "2 cups rice" };
	private static final String[] STEPS = {
			"Preheat the oven and grease the pan", "Stir the sauce until it thickens",
			"Bake for 20 minutes until golden", "Whisk the eggs and pour into the pan",
			"Stir in the onion and bake until soft", "Let the cake cool in the pan",
			"Cover and bake until the rice is tender", "Pour the batter into the pan and bake" };

	/* a bag for one class, trained on every line: the class's own lines are hits */
	private static WordBag train(ClassResult.CLASSES classification, String[] hits, String[] misses, int rounds)
	{
		WordBag bag = new WordBag(classification, 1, 0.5f);
		// Each round adds the same lines again, so a word's sightings are its count per round
		// times rounds.
		for (int i = 0; i < rounds; i++)
		{
			for (String line : hits)
				for (String word : line.split(" "))
					bag.add(word, true);
			for (String line : misses)
				for (String word : line.split(" "))
					bag.add(word, false);
		}
		// The probabilities are computed once, after every round has been counted.
		bag.calcProbabilities();
		return bag;
	}

	@Test
	public void trainedBagsClassifyLinesIntoTheirClass()
	{
		ArrayList<WordBag> bags = new ArrayList<>();
		// three rounds, so that the common words pass the five sightings a word needs
		bags.add(train(ClassResult.CLASSES.INGREDIENTS, INGREDIENTS, STEPS, 3));
		bags.add(train(ClassResult.CLASSES.STEPS, STEPS, INGREDIENTS, 3));
		Classifier classifier = new Classifier(bags);

		// "cup" is in two ingredient lines, so three rounds see it 6 times, while "chopped" is in
		// only one line and reaches 3; "walnuts" is never seen.
		ClassResult ingredient = classifier.classify("1 cup chopped walnuts", true);
		assertEquals(ClassResult.CLASSES.INGREDIENTS, ingredient.getClassification());
		assertTrue(ingredient.getConfidence() > 0.9f);
		// No ingredient line holds "until", while four step lines do, which gives 12 sightings
		// over three rounds.
		assertEquals(ClassResult.CLASSES.STEPS, classifier.classify("Bake the bread until golden", true).getClassification());
	}

	@Test
	public void rareWordsAreDropped()
	{
		// "walnut" is seen once, under the five sightings a word needs to be kept
		WordBag bag = train(ClassResult.CLASSES.INGREDIENTS, new String[] { "1 cup walnut", "1 cup", "1 cup", "1 cup", "1 cup" }, STEPS, 1);
		// "cup" is in all five hit lines and in no step line, and the test expects exactly 0.99
		// for it.
		assertEquals(0.5f, bag.getWord("walnut").getHitProbability(), 0f);
		assertEquals(0.99f, bag.getWord("cup").getHitProbability(), 0f);
	}

	@Test
	public void classifiedLinesAreSplitIntoRecipes()
	{
		ArrayList<ClassResult> lines = new ArrayList<>();
		lines.add(new ClassResult("Pancakes", ClassResult.CLASSES.TITLES, 0.9f));
		lines.add(new ClassResult("2 cups flour", ClassResult.CLASSES.INGREDIENTS, 0.9f));
		lines.add(new ClassResult("Share this page", ClassResult.CLASSES.NON_ENTITY, 0.9f));
		lines.add(new ClassResult("Mix and fry", ClassResult.CLASSES.STEPS, 0.9f));
		lines.add(new ClassResult("Syrup", ClassResult.CLASSES.TITLES, 0.9f));
		lines.add(new ClassResult("1 cup sugar", ClassResult.CLASSES.INGREDIENTS, 0.9f));

		// The NON_ENTITY line is left out, so the first recipe holds Pancakes, the flour line and
		// the step, and Syrup starts the second recipe.
		ArrayList<ImportedRecipe> recipes = new ImportedRecipeFactory(lines, "Breakfast", new Classifier()).getRecipes();
		assertEquals(2, recipes.size());
		assertEquals(3, recipes.get(0).getRecipe().size());
		assertEquals("Syrup", recipes.get(1).getRecipe().get(0).getText());

		// a recipe with no title line takes the hint
		ArrayList<ClassResult> untitled = new ArrayList<>(lines.subList(1, 4));
		// subList(1, 4) takes the flour, non-entity and step lines, with no TITLES line among
		// them.
		ArrayList<ImportedRecipe> hinted = new ImportedRecipeFactory(untitled, "Breakfast", new Classifier()).getRecipes();
		assertEquals("Breakfast", hinted.get(0).getRecipe().get(0).getText());
		assertEquals(ClassResult.CLASSES.TITLES, hinted.get(0).getRecipe().get(0).getClassification());
	}
}
