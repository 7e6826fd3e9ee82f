/*
 * Names account capabilities as snake_case strings; callers see the value, not the camelCase field
 * name.
 */
package com.tormedor.cheftap.constants;

public class Capabilities
{
    public final static String multiuser = "multiuser";
    public final static String unlimitedRecipes = "unlimited_recipes";
    public final static String adFree = "ad_free";
    public final static String unlimitedSyncing = "unlimited_syncing";
    public static final String proAccountAvailable = "pro_account_available";
}
