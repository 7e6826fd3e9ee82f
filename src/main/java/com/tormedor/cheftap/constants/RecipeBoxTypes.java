/*
 * Names recipe box kinds as lowercase snake_case strings; every value is distinct.
 */
package com.tormedor.cheftap.constants;

public class RecipeBoxTypes
{
    public final static String EPICURIOUS = "epicurious";

    public final static String ALL_RECIPES = "all_recipes";

    /**
     * Differs from ALL_RECIPES by its suffix only.
     */
    public final static String ALL_RECIPES_UK = "all_recipes_uk";

    /** Request a Site to import. */
    public static final String REQUEST_A_SITE = "request_a_site";
}
