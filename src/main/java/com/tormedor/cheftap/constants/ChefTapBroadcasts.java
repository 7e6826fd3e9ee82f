/*
 * Action strings for broadcasts, each prefixed with the app's package name; every value in the
 * class is distinct.
 */
package com.tormedor.cheftap.constants;

public class ChefTapBroadcasts
{
    public final static String IMPORT_STATUS = "com.tormedor.cheftap.importStatus";
    /**
     * Not the same string as IntentExtras.SYNC_FINISHED despite the shared field name; one is an
     * action, the other an extra key.
     */
    public final static String SYNC_FINISHED = "com.tormedor.cheftap.syncFinished";
    public final static String SYNC_PROGRESS = "com.tormedor.cheftap.syncProgress";
    public final static String SYNC_ERROR = "com.tormedor.cheftap.syncError";
    public final static String SET_PROGRESS = "com.tormedor.cheftap.setProgress";
    public final static String NEW_RECIPE = "com.tormedor.cheftap.newRecipe";
    public final static String HIGHLIGHT_MENU_ITEM = "com.tormedor.cheftap.highlighMenuItem";
    public final static String REQUEST_HIGHLIGHT_ITEM = "com.tormedor.cheftap.requestHighlightItem";
    /**
     * CLIP_CHEFTAP, REGISTER_DEVICE and CHANGE_PHOTO carry an extra .beta segment, so matching on
     * the plain prefix plus name misses them.
     */
    public final static String CLIP_CHEFTAP = "com.tormedor.cheftap.beta.clip_cheftap";
    public final static String REGISTER_DEVICE = "com.tormedor.cheftap.beta.register_device";

    public final static String SCALE_PROGRESS = "com.tormedor.cheftap.scaleProgress";
    public final static String SHOP_PROGRESS = "com.tormedor.cheftap.shopProgress";

    public final static String NETWORK_INTERFERENCE = "com.tormedor.cheftap.networkInterference";

    public final static String RESTART_SERVICE = "com.tormedor.cheftap.restartService";
    public final static String RELOAD_RECIPE = "com.tormedor.cheftap.reloadRecipe";
    public static final String CANCEL_RECIPE = "com.tormedor.cheftap.cancelRecipe";

    public static final String CONFIG_CHANGED = "com.tormedor.cheftap.config_changed";

    public static final String CHANGE_PHOTO = "com.tormedor.cheftap.beta.change_photo";
    public static final String RECIPE_LIST_CHANGED = "com.tormedor.cheftap.recipeListChanged";

    /**
     * Uses underscores where most names here use camelCase; actions match only as exact strings.
     */
    public static final String FEED_SYNC_FINISHED = "com.tormedor.cheftap.feed_sync_finished";
}
