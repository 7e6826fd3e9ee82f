/*
 * Repeats two RecipeBoxTypes values exactly, so strings from either class compare equal.
 */
package com.tormedor.cheftap.constants;

public class RecipeBoxes
{
    public final static String EPICURIOUS = "epicurious";
    public static final String ALL_RECIPES = "all_recipes";
}
