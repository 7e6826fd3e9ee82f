package com.tormedor.cheftap.providers;

import android.net.Uri;

/**
 * Contracts for tables and items in the provider.
 */
public final class ChefTapContract {
	/**
	 * Every URI below starts with this authority, so it must match the authority the provider is
	 * registered under.
	 */
	public static final String AUTHORITY = "com.tormedor.cheftap";
	
    public static final String RECIPES = "recipes";
    public static final String SETTINGS = "settings";
    public static final String DUPLICATES = "recipes/duplicates";
    public static final String NO_ITEMS = "recipes/no_items";
    public static final String CAN_IMPORT = "recipescan_import";
    
    public static final String URL_QUEUE = "url_queue";
    /**
     * ChefTapDataAccess sends an update to this URI with only the item id in the values.
     */
    public static final String URL_QUEUE_INCREMENT = "url_queue/increment";
    
    public static final String BLACKLIST = "blacklist";
    
    public static final String RECIPE_BOX = "recipe_box";
    
    
    /**
     * getNextURLToImport looks up these columns by name. It reads the flag columns as ints, where
     * 1 means true.
     */
    public final class URLQueue {
    	 public static final String ID = "id";
         public static final String URL = "url";
         public static final String IMAGE = "image";
         public static final String IS_RECIPE = "is_recipe";
         public static final String IS_BOX = "is_box";
         public static final String ATTEMPTS = "attempts";
    }
    
    /**
     * saveRecipeBox writes all six of these columns in a single update.
     */
    public final class RecipeBox {
    	public static final String SITE_CODE = "site_code";
        public static final String NAME = "site_name";
        public static final String USERNAME = "username";
        public static final String PASSWORD = "password";
        public static final String LAST_SYNC = "last_sync";
        public static final String FREQUENCY = "frequency";
    }
    
    public final class Duplicates {
    	public static final String URL = "url";
    }
    
    /**
     * JSON holds the whole recipe serialized by Recipe.toJson; saveRecipe and saveRecipeNoItems
     * put only this column.
     */
    public final class Recipes {
    	public static final String JSON = "json";
    	public static final String RECIPE = "recipe";
        public static final String RESULT = "result";
    }
    
    /**
     * getSetting reads the value from cursor column 1, and getAllSettings reads the key from
     * column 0.
     */
    public final class Settings {
    	public static final String KEY = "key";
    	public static final String VALUE = "value";
    }
    
    public static final Uri RECIPE_URI = Uri.parse("content://" + AUTHORITY + "/" + RECIPES);
    /**
     * Each MIME type is the base plus "." plus the path; RECIPES_MIME_TYPE is
     * "vnd.android.cursor.item/vnd.tormedor.cheftap.recipes.recipes".
     */
    public static final String RECIPE_MIME_TYPE_BASE = "vnd.android.cursor.item/vnd.tormedor.cheftap." + RECIPES;
    public static final String RECIPES_MIME_TYPE = RECIPE_MIME_TYPE_BASE + "." + RECIPES;
    
    public static final Uri DUPLICATES_URI = Uri.parse("content://" + AUTHORITY + "/" + DUPLICATES);
    /**
     * Keeps the slash from the path, giving
     * "vnd.android.cursor.item/vnd.tormedor.cheftap.recipes.recipes/duplicates".
     */
    public static final String DUPLICATES_MIME_TYPE = RECIPE_MIME_TYPE_BASE + "." + DUPLICATES;
    
    public static final Uri NO_ITEMS_URI = Uri.parse("content://" + AUTHORITY + "/" + NO_ITEMS);
    public static final String NO_ITEMS_MIME_TYPE = RECIPE_MIME_TYPE_BASE + "." + NO_ITEMS;
    
    public static final Uri CAN_IMPORT_URI = Uri.parse("content://" + AUTHORITY + "/" + CAN_IMPORT);
    public static final String CAN_IMPORT_MIME_TYPE = RECIPE_MIME_TYPE_BASE + "." + CAN_IMPORT;
    
    public static final Uri URL_QUEUE_URI = Uri.parse("content://" + AUTHORITY + "/" + URL_QUEUE);
    public static final String URL_QUEUE_MIME_TYPE_BASE = "vnd.android.cursor.item/vnd.tormedor.cheftap." + URL_QUEUE;
    public static final String URL_QUEUE_MIME_TYPE = URL_QUEUE_MIME_TYPE_BASE + "." + URL_QUEUE;
    
    public static final Uri URL_QUEUE_INCREMENT_URI = Uri.parse("content://" + AUTHORITY + "/" + URL_QUEUE_INCREMENT);
    /**
     * This type builds on the queue base rather than the recipe base, giving
     * "vnd.android.cursor.item/vnd.tormedor.cheftap.url_queue.url_queue/increment".
     */
    public static final String URL_QUEUE_INC_MIME_TYPE = URL_QUEUE_MIME_TYPE_BASE + "." + URL_QUEUE_INCREMENT;
    
    public static final Uri BLACKLIST_URI = Uri.parse("content://" + AUTHORITY + "/" + BLACKLIST);
    /**
     * Unlike the other bases, this one uses the vnd.android.cursor.dir prefix, which Android uses
     * for a set of rows; getBlacklist reads every row.
     */
    public static final String BLACKLIST_MIME_TYPE_BASE = "vnd.android.cursor.dir/vnd.tormedor.cheftap." + BLACKLIST;
    public static final String BLACKLIST_MIME_TYPE = BLACKLIST_MIME_TYPE_BASE + "." + BLACKLIST;
    
    public static final Uri RECIPE_BOX_URI = Uri.parse("content://" + AUTHORITY + "/" + RECIPE_BOX);
    /**
     * This base does not use the vnd.tormedor prefix, so RECIPE_BOX_MIME_TYPE ends in
     * "recipe_box.recipe_box".
     */
    public static final String RECIPE_BOX_MIME_TYPE_BASE = "vnd.android.cursor.item/vnd.minframedesign.cheftap.recipe_box";
    public static final String RECIPE_BOX_MIME_TYPE = RECIPE_BOX_MIME_TYPE_BASE + "." + RECIPE_BOX;
    
    /**
     * putSetting updates this URI with the where clause "key=?" and the key as its only argument.
     */
    public static final Uri SETTINGS_URI = Uri.parse("content://" + AUTHORITY + "/" + SETTINGS);
    public static final String SETTINGS_MIME_TYPE_BASE = "vnd.android.cursor.item/vnd.tormedor.cheftap." + SETTINGS;
    public static final String SETTINGS_MIME_TYPE = SETTINGS_MIME_TYPE_BASE + "." + SETTINGS;
}
