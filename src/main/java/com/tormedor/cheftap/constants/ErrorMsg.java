/*
 * Fixed messages for finding no recipe or more than one.
 */
package com.tormedor.cheftap.constants;

public class ErrorMsg
{
    public static final String NO_RECIPE = "No recipe found";
    public static final String MULTIPLE_RECIPES = "Multiple recipes found";
}
