/*
 * Provides two routes to stored settings, plus the key strings read and written through them.
 * getOldDefaultSharedPreferences opens a fixed-name preferences file through
 * Context.getSharedPreferences in multi-process mode. getDefaultSharedPreferences builds a fresh
 * ChefTapPrefs on each call and passes the thread flag straight through. The private helpers
 * supply only that file name and mode, so both are the same for every caller.
 */
package com.tormedor.cheftap.constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormedor.cheftap.settings.ChefTapPrefs;

/**
 * Keys used with SharedPreferences.
 *
 */
public class Preferences
{
    private static final String LOG_TAG = "Preferences";

    /**
     * Multi-process mode asks the platform to reload the file when another process may have
     * changed it.
     */
    private static int getDefaultSharedPreferencesMode() {
        return Context.MODE_MULTI_PROCESS;
    }

    /**
     * The name of the file that stores the old default preferences.
     */
    private static String getDefaultSharedPreferencesName(Context context) {
        return "com.tormedor.cheftap.beta_preferences";
    }

    /**
     * Opens the old file by its fixed name; within a process, the platform returns the same
     * instance for repeated calls with that name.
     */
    public static SharedPreferences getOldDefaultSharedPreferences(Context context) {
        return context.getSharedPreferences(getDefaultSharedPreferencesName(context),
                getDefaultSharedPreferencesMode());
    }

    /**
     * A new ChefTapPrefs is constructed on every call, unlike the old route, and isThreadSave goes
     * to its constructor unchanged.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context,
                                                                boolean isThreadSave) {
        return new ChefTapPrefs(context, isThreadSave);
    }

    public final static String INSTALL_DATE = "install_date";
    public final static String TEXT_SIZE = "text_size";
    public final static String KEEP_SCREEN_ON = "screen_on";
    public final static String VIEW_PICTURES = "pictures";
    public final static String VIEW_LIST = "list";
    public final static String DEFAULT_VIEW = "default_view";
    public final static String DEFAULT_SORT = "default_sort";

    /**
     * A float, so reading it back as a stored default needs a float getter, not an int one.
     */
    public final static float TEXT_SIZE_DEFAULT = 16;

    /**
     * These report, count, sync and device keys are short digit strings rather than words. All
     * seven are distinct, covering 0 to 6, so a new key must not use any of those digits as its
     * whole value.
     */
    public final static String LAST_WEEKLY_REPORT = "2";
    public final static String LAST_MONTHLY_REPORT = "0";

    public final static String WEEKLY_COUNT = "4";
    public final static String LAST_DAILY_REPORT = "1";
    public final static String DAILY_COUNT = "3";
    public final static String LAST_SYNC = "5";
    public final static String DEVICE_ID = "6";
    public final static String BLACKLIST_TIMESTAMP = "blacklist_timestamp";

    public static final String WIFI_ONLY = "wifi_only";

    public final static String CUR_USER = "cur_user";
    public final static String CUR_USER_EMAIL = "cur_user_email";

    /** Registered app version. */
    public final static String CM_APP_VERSION = "appVersion";

    public final static String CURRENT_RECIPE = "current_recipe";
    public final static String EDIT_MENU = "edit_menu";
    /**
     * The two keys share a prefix, but lookups match whole keys, so they do not overlap.
     */
    public static final String DATE_ACTIVE = "tick_tick";
    public static final String LAST_DATE_CHECK = "tick_tick_tock";

    public static final String FIRST_TAB = "first_tab";
    
    public static final String PLAN_DATE = "pland";
    public static final String SCALE_DATE = "sd";
    public static final String SHOP_DATE = "shopd";
    public static final String RELATED_RECIPES_DATE = "relatedd";

    /**
     * Not a key like its neighbours but a default value in slash-separated date form.
     */
    public static final String DEFAULT_DATE = "11/22/2012";

    // Cloud messaging
    public final static String CM_REG_ID = "registration_id";
    /** Absolute time in milliseconds when device registration expires. */
    public final static String CM_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

    public static final String SORT_NEW = "new";
    public static final String SORT_FAVS = "favs";
    public static final String SORT_AZ = "az";
    public static final String SORT_VIEWED = "viewed";
    public static final String SORT_PREPARED = "prepared";

    public static final String FIRST_LEFTOVER = "first_leftover";

    public static final String FIRST_SxS = "first_sxs";
    public static final String FIRST_SLIDEOUT = "first_slideout";
    /**
     * The pro and free reminders use separate keys, so dismissing one leaves the other as it was.
     */
    public static final String IMPORT_PAUSED_DONT_REMIND_PRO = "import_paused_dont_remind_pro";
    public static final String IMPORT_PAUSED_DONT_REMIND_FREE = "import_paused_dont_remind_free";
    public static final String FIRST_IMPORT = "first_import";
    public static final String FIRST_HIDE_STAPLE = "first_hide_staple";

    public static final String INVITE_CODE = "ic";

    public static final String FIRST_LAST_UPDATE = "first_last_update";

    public final static String FAST_SCROLL = "fast_scroll";
    public static final String FORCE_MEDIA_RELOAD = "force_media_reload";

    /**
     * LastSearch and LastGroceryList are the only keys here that start with a capital; lookups are
     * case-sensitive, so a lowercase spelling finds nothing.
     */
    public static final String LAST_SEARCH = "LastSearch";
    public static final String LAST_FEED_SYNC = "feed_sync";

    public static final String FIRST_PINBOARD = "first_pinboard";

    public final static String LAST_BACKUP = "last_backup";

    public static final String RATING_REQUESTED = "rating_requested";

    public final static String EXTRA_MESSAGE = "message";

    public static final String AD_MESSAGE = "ad_message";

    public static final String DEVICE_NAME = "device_name";

    public final static String FIRST_ADD_TO_LIST_STAPLE = "first_add_to_list_staple";

    public static final String FIRST_MEAL_COPY = "first_meal_copy";

    public final static String LAST_GROCERY_LIST = "LastGroceryList";

    public static final String SHOW_MEAL_TYPE_FAB_HINT = "show_meal_type_fab_hint";
    public static final String FIRST_RECIPE_FAB = "first_recipe_fab";

    public static final String SHOW_HIDDEN_PRODUCTS = "show_hidden_products";
    /**
     * FIRST_RUN_V2 and FIRST_RUN are separate keys, so setting one leaves the other unchanged.
     */
    public final static String FIRST_RUN_V2 = "first_run_v2";
    public final static String FIRST_RUN = "first_run";

    // Server Versions
    public static final String SERVER_MIN_VERSION = "server_mv";
    /**
     * The server keys are short codes after a server_ prefix; each is distinct, and the field name
     * is the only link to what it holds.
     */
    public static final String SERVER_CURRENT_VERSION = "server_cv";
    public static final String SERVER_WHATS_NEW = "server_wn";
    // Server Limits
    public static final String SERVER_MAX_ANON = "server_ma";
    public static final String SERVER_MAX_FREE = "server_mf";
    public static final String SERVER_SPAN_FREE = "server_sf";
    public static final String SERVER_SPAN_PRO = "server_sp";
    public static final String SERVER_SYNC_BETA = "server_sb";
    public static final String SERVER_SYNC_INVITE = "server_si";
}
