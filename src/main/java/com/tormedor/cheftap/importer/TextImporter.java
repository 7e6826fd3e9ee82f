/*
 * Turns free text into recipes by classifying it line by line with a Classifier and letting
 * ImportedRecipeFactory group the classified lines. importRecipe removes known boilerplate
 * phrases, normalises each line, joins number-only lines to the line after them, skips nutrition
 * and page-control lines, and records a ClassResult for each remaining line in m_results. Each
 * grouped result becomes a Recipe with the RECOGNIZER import type and the factory's confidence.
 * stripKnownCopy is static and is also used by ChefTapJS on text from web pages.
 */
package com.tormedor.cheftap.importer;

import android.content.Context;

import com.tormedor.bbn.ClassResult;
import com.tormedor.bbn.Classifier;
import com.tormedor.bbn.ImportedRecipe;
import com.tormedor.bbn.ImportedRecipeFactory;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.utils.RecipeTextUtils;

import java.io.IOException;
import java.util.ArrayList;

public class TextImporter
{
	private static final String LOG_TAG = "TextImporter";
	
	/**
	 * Shared across calls: importRecipe appends to it without clearing, and getRawResults returns
	 * this same list.
	 */
	private final ArrayList<ClassResult> m_results;
	
	public TextImporter()
	{
		m_results = new ArrayList<>();
    }
	
	/**
	 * A null text gives an empty list; ignoreThreshold goes to every classify call and titleHint
	 * to the factory.
	 */
	public ArrayList<Recipe> importRecipe(Context context, Classifier trainer, String text, String titleHint, boolean ignoreThreshold) throws IOException
	{
		if(text == null)
		{
			return new ArrayList<Recipe>();
		}

		// remove any known text copying
		text = stripKnownCopy(text);
		
		// split at newline characters
		String line;
		String[] lines = text.split("\n");
		
		String merge = "";
		
		ClassResult result;
		
		// for each line of text
		for(String s : lines)
		{
			if(s == null)
			{
				continue;
			}
			
			line = RecipeTextUtils.stripWhitespace(s);
			
			if(line.length() < 1)
			{
				continue;
			}
			
			// prepend a pending number-only line
			if(merge.length() > 0)
			{
				// e.g. the lines "2" and "cups flour" become "2 cups flour".
				line = merge + line;
				
				merge = "";
			}

			// merge number lines with strings below them
			if(line.matches("[\\d\\s.]+"))
			{
				merge = line + " ";
			}
			else if(line.toLowerCase().startsWith("saturated fat") ||
                    line.toLowerCase().startsWith("saturated") ||
                    line.toLowerCase().startsWith("total fat") ||
                    line.toLowerCase().startsWith("fat") ||
                    line.toLowerCase().startsWith("satfat") ||
                    line.toLowerCase().startsWith("monofat") ||
                    line.toLowerCase().startsWith("polyfat") ||
                    line.toLowerCase().startsWith("carbohydrate") ||
                    line.toLowerCase().startsWith("nutritional facts") ||
                    line.toLowerCase().startsWith("%rdi") ||
                    line.toLowerCase().startsWith("sodium") ||
                    line.toLowerCase().startsWith("carbs") ||
                    line.toLowerCase().startsWith("total carbs") ||
                    line.toLowerCase().startsWith("total carbohydrate") ||
                    line.toLowerCase().startsWith("sugars") ||
                    line.toLowerCase().startsWith("est. added sugar") ||
                    line.toLowerCase().startsWith("protein") ||
                    line.toLowerCase().startsWith("calories") ||
                    line.toLowerCase().startsWith("potassium") ||
                    line.toLowerCase().startsWith("cholesterol") ||
                    line.toLowerCase().startsWith("iron") ||
                    line.toLowerCase().startsWith("folate") ||
                    line.toLowerCase().startsWith("calcium") ||
                    line.toLowerCase().startsWith("vitamin a") ||
                    line.toLowerCase().startsWith("vitamin c") ||
                    line.toLowerCase().startsWith("fibres") ||
                    line.toLowerCase().startsWith("fibre") ||
                    line.toLowerCase().startsWith("fiber") ||
                    line.toLowerCase().startsWith("recipe courtesy of") ||
                    line.toLowerCase().startsWith("from:") ||
                    line.toLowerCase().startsWith("nutritional info") ||
                    line.toLowerCase().startsWith("the spruce") ||
                    line.equalsIgnoreCase("Down") ||
                    line.equalsIgnoreCase("Perfect your technique") ||
                    line.endsWith("REVIEW(S)") ||
                    line.endsWith("ratings") ||
                    line.equalsIgnoreCase("What do I need ?") ||
                    line.equalsIgnoreCase("Select All") ||
                    line.equalsIgnoreCase("ADD TO SHOPPING LIST") ||
                    line.equalsIgnoreCase("How do I make it ?") ||
                    line.equalsIgnoreCase("Kraft Canada Recipes") ||
                    line.equalsIgnoreCase("Add a Comment") ||
                    line.equalsIgnoreCase("A Note From Our Recipe Tester") ||
                    line.equalsIgnoreCase("Hide Images") ||
                    line.equalsIgnoreCase("Featured Video") ||
                    line.equalsIgnoreCase("Gather the ingredients.") ||
                    line.toLowerCase().startsWith("save recipe"))
            {
                Log.i(LOG_TAG, "Skipping line: " + line);
            }
            else
            {
                Log.i(LOG_TAG, "Adding line: " + line);

                result = trainer.classify(line, ignoreThreshold);

                // The ordinal is the result's index in m_results, so ordinals keep counting from
                // the previous call's results on this instance.
                result.setOrdinal(m_results.size());

                m_results.add(result);
            }
        }
		
        // The whole m_results list is passed, including results from earlier calls on this
        // instance.
        ArrayList<ImportedRecipe> recipesPre = new ImportedRecipeFactory(m_results, titleHint, trainer).getRecipes();

        ArrayList<Recipe> recipes = new ArrayList<>();
        
		for(ImportedRecipe r : recipesPre)
		{
			Recipe recipe = new Recipe(context);

			recipe.setConfidence(r.getConfidence());
			recipe.setRecipe(r.getRecipe());
			recipe.setImportType(Recipe.ImportType.RECOGNIZER);
			
			recipes.add(recipe);
		}
		
		return recipes;
	}

	public static String stripKnownCopy(String text)
	{
		// Each pattern is a case-sensitive regular expression replaced by a space, so the result
		// can hold runs of spaces. Longer phrases run before the shorter ones they contain, e.g.
		// "Email a friend" before "Email", so the whole phrase goes rather than leaving " a
		// friend". The final pattern removes a dollar sign and any digits and dots after it, e.g.
		// "$3.99" becomes a space.
		return text.replaceAll("Sponsored by:", " ")
				.replaceAll("Print friendly", " ")
				.replaceAll("Printer friendly", " ")
				.replaceAll("Email a friend", " ")
				.replaceAll("Share on Facebook", " ")
				.replaceAll("Save to favourites", " ")
				.replaceAll("Add to favourites", " ")
				.replaceAll("Save to favorites", " ")
				.replaceAll("Pinterest", " ")
				.replaceAll("Facebook", " ")
				.replaceAll("Twitter", " ")
				.replaceAll("Email", " ")
				.replaceAll("VISIT HER WEBSITE", " ")
				.replaceAll("VISIT HIS WEBSITE", " ")
				.replaceAll("Share this Recipe", " ")
				.replaceAll("Recipe From", " ")
				.replaceAll("Tap For Method", " ")
				.replaceAll("Tap For Ingredients", " ")
				.replaceAll("SUBSCRIBE NOW", " ")
				.replaceAll("Save money on a subscription to Jamie Magazine!", " ")
				.replaceAll("Jamie Magazine", " ")
				.replaceAll("Select All Deselect All", " ")
				.replaceAll("Add To Shopping List", " ")
				.replaceAll("Tap or click steps to mark as complete", " ")
				.replaceAll("\u25a2", " ")
				.replaceAll("\\$[\\d.]*", " ");
	}
	
	/**
	 * Returns the live list, not a copy, so later imports on this instance keep adding to what the
	 * caller holds.
	 */
	public ArrayList<ClassResult> getRawResults() { return m_results; }
}
