/*
 * Gathers string keys for extras, plus a group of int codes for sync errors. Most keys share one
 * dotted prefix, but a few (the split, retrieve-missing and delete-line keys) are bare words, so
 * they match only when sender and reader use these same constants. A sender and a receiver agree
 * only if both name the same field. The values are compile-time constants, so each is copied into
 * the classes that use it, and changing one means recompiling those classes.
 */
package com.tormedor.cheftap.constants;

/**
 * Keys for extras passed between components.
 */
public class IntentExtras {
    /** Recipe Id to retrieve. */
    public static final String RECIPE_ID = "com.cheftap.recipe_id";
    /**
     * Plural form of RECIPE_ID but a separate key; data stored under one is not visible under the
     * other.
     */
    public static final String RECIPE_IDS = "com.cheftap.recipe_ids";
    public static final String RECIPE_TITLE = "com.cheftap.recipe_title";
    public static final String TITLE = "com.cheftap.title";
    public static final String SUBTITLE = "com.cheftap.subtitle";
    public static final String PHOTO_ID = "com.cheftap.photo_id";
    public static final String PHOTO_POSITION = "com.cheftap.photo_position";
    /**
     * Two other keys start with TOUR_ but hold different strings, so the three never collide.
     */
    public static final String TOUR = "com.cheftap.product_tour";

    public static final String PROGRESS_MAX = "com.cheftap.progress_max";
    public static final String CUR_PROGRESS = "com.cheftap.cur_progress";
    public static final String IS_IMPORTING = "com.cheftap.is_importing";
    
    public static final String HIDE_CANCEL = "com.cheftap.hide_cancel";
    public static final String MESSAGE = "com.cheftap.message";
    public static final String SHOW_TOAST = "com.cheftap.show_toast";

    public static final String ITEM_ID = "com.cheftap.item_id";
    public static final String RSS_ITEM_URL = "com.cheftap.rss_item_url";

    /** Step number, used for Step by Step. */
    public static final String STEP_NUMBER = "com.cheftap.step_number";

    /** Split recipe down component lines. */
    public static final String SPLIT_RECIPE = "split_recipe";
    /**
     * Like SPLIT_RECIPE, this key has no dotted prefix.
     */
    public static final String SPLIT_POSITION = "split_position";

    /** Last bubble tapped, to base edit upon that bubble. */
    public static final String BUBBLE_POSITION = "com.cheftap.bubble_position";
    public static final String BUBBLE_TYPE = "com.cheftap.bubble_type";
    /** Last known text sent to Activity */
    public static final String BUBBLE_TEXT = "com.cheftap.bubble_text";
    /** Current edit mode, one of BubbleEditModes. */
    public static final String BUBBLE_EDIT_MODE = "com.cheftap.bubble_edit_mode";

    public static final String HELP_HEADER = "com.cheftap.help_header";
    public static final String HELP_TEXT = "com.cheftap.help_text";

    public static final String TOUR_NEW = "com.cheftap.tour_new";
    public static final String TOUR_UPDATE = "com.cheftap.tour_update";

    public final static String IS_NOTIFICATION = "com.cheftap.is_notification";
    public final static String CHEFTAP_RECIPE_LINK = "com.cheftap.cheftap_recipe_link";

    public final static String FROM_HELP = "com.cheftap.from_help";

    public final static String RECIPE_FILTER = "com.cheftap.recipe_filter";
    public final static String RECIPE_SUB_FILTER = "com.cheftap.recipe_sub_filter";

    public final static String SHOW_MENU = "com.cheftap.show_menu";
    public final static String CURRENT_TAB = "com.cheftap.current_tab";

    public final static String SELECTED_TAG = "com.cheftap.selected_tag";
    public final static String SELECTED_TAG_TYPE = "com.cheftap.selected_tag_type";
    /**
     * SELECTED_TAGS is a separate key from SELECTED_TAG, so the single and plural forms can both
     * be present in one bundle.
     */
    public final static String SELECTED_TAGS = "com.cheftap.selected_tags";

    public final static String ADAPTER_POSITION = "com.cheftap.adapter_position";

    /**
     * Split across two lines only for layout; the value is one literal.
     */
    public final static String BETA_INVITE_ACTION
            = "com.cheftap.beta_invite";
    public final static String PINTEREST_IMPORT_ACTION
            = "com.cheftap.pinterest_action";
    public final static String PINTEREST_IMPORT_URL
            = "com.cheftap.pinterest_url";

    public final static String EMAIL = "com.cheftap.email";
    public final static String PASSWORD = "com.cheftap.password";
    public final static String CONFIRM_PASSWORD = "com.cheftap.confirm_password";
    public final static String FULL_NAME = "com.cheftap.full_name";
    public final static String USERNAME = "com.cheftap.username";
    /**
     * The AUTH_ keys use their own strings, distinct from EMAIL and PASSWORD above, so filling one
     * pair does not fill the other.
     */
    public static final String AUTH_TOKEN_TYPE = "com.cheftap.auth_token_type";
    public static final String AUTH_USER = "com.cheftap.auth_user";
    public static final String AUTH_PASS = "com.cheftap.auth_pass";
    public static final String AUTH_CONFIRM = "com.cheftap.auth_confirm";

    // Recipe List Filters
    public static final String FILTER_RECENT = "com.cheftap.filter_recent";
    /**
     * Every FILTER_ value is distinct, so a bundle can carry several filter entries at once
     * without one overwriting another.
     */
    public static final String FILTER_NOT_VIEWED = "com.cheftap.filter_not_viewed";
    public static final String FILTER_FAVORITE = "com.cheftap.filter_favorite";
    public static final String FILTER_NOW_COOKING = "com.cheftap.filter_now_cooking";
    public static final String FILTER_NEW = "com.cheftap.filter_new";
    public static final String FILTER_VIEWED = "com.cheftap.filter_viewed";
    public static final String FILTER_A_Z = "com.cheftap.filter_a_z";
    public static final String FILTER_DATE_PREPARED = "com.cheftap.filter_date_prepared";
    public static final String FILTER_LAST_SEARCH = "com.cheftap.filter_last_search";
    /**
     * The OR and AND category filters are separate keys, not one key with two values.
     */
    public static final String FILTER_CATEGORY_OR = "com.cheftap.filter_category_or";
    public static final String FILTER_CATEGORY_AND = "com.cheftap.filter_category_and";

    public static final String RECIPE_BOX_TYPE = "com.cheftap.recipe_box_type";
    public static final String SEARCH_TERM = "com.cheftap.search_term";

    /**
     * MANUAL_SYNC, SYNC_SILENT and SYNC_PERIODIC are three separate keys, so one bundle can carry
     * any combination of them.
     */
    public static final String MANUAL_SYNC = "com.cheftap.manual_sync";

    public static final String DUPLICATE_RECIPE_PARENT = "com.cheftap.duplicate_recipe_parent";

    public static final String IMPORT_ERROR = "com.cheftap.import_error";
    public static final String IMPORT_ERROR_AFTER_FIRST = "com.cheftap.import_error_after_first";
    /**
     * No dotted prefix here either, so this bare key shares its namespace with anything else put
     * in the same bundle.
     */
    public static final String RETRIEVE_MISSING = "retreive_missing";
    public static final String HIGHLIGHT_ITEM = "com.cheftap.highlight_item";

    // Shopping List
    public static final String SHOW_SHOP_LIST_ACTION = "com.cheftap.show_shop_list_action";
    /**
     * The three shop progress keys are distinct from the two scale progress keys below, though
     * both sets end in current_line and finished.
     */
    public static final String SHOP_PROGRESS_LOADING = "com.cheftap.shop_progress_loading";
    public static final String SHOP_PROGRESS_CURRENT_LINE = "com.cheftap.shop_progress_current_line";
    public static final String SHOP_PROGRESS_FINISHED = "com.cheftap.shop_progress_finished";

    public static final String SCALE_PROGRESS_CURRENT_LINE = "com.cheftap.scale_progress_current_line";
    public static final String SCALE_PROGRESS_FINISHED = "com.cheftap.scale_progress_finished";

    public static final String NETWORK_ERROR = "com.cheftap.network_error";
    public static final String NETWORK_ERROR_ACTION = "com.cheftap.network_error_action";

    /**
     * Int codes 0 to 4 rather than key strings; each is distinct, so a switch over them has
     * exactly one case per code.
     */
    public static final int SYNC_ERROR_UPGRADE = 0;
    public static final int SYNC_ERROR_ACTIVATE = 1;
    public static final int SYNC_ERROR_SUSPENDED = 2;
    public static final int SYNC_ERROR_SIGNIN = 3;
    public static final int SYNC_ERROR_LOCKED = 4;
    public static final String SYNC_ERROR_TYPE = "com.cheftap.sync_error_type";
    public static final String SYNC_ERROR_MESSAGE = "com.cheftap.sync_error_message";

    public static final String BACKUP_WORK_ITEM = "com.cheftap.backup_workitem";
    public static final String RUN_RESTORE = "com.cheftap.run_restore";

    /**
     * Differs from ChefTapBroadcasts.SYNC_FINISHED in both prefix and spelling, so neither
     * constant can stand in for the other.
     */
    public static final String SYNC_FINISHED = "com.cheftap.sync_finished";

    public static final String IS_UPDATE = "com.cheftap.is_update";

    public static final String SYNC_SILENT = "com.cheftap.sync_silent";

    public static final String DELETE_ITEMS = "com.cheftap.delete_items";
    public static final String SHARE_BACKUP = "com.cheftap.share_backup";
    public static final String DB_FINISHED = "com.cheftap.db_finished";
    public static final String BACKUP_FINISHED = "com.cheftap.backup_finished";

    public static final String LOAD_FAVICONS = "com.cheftap.load_feedme_favicons";

    public static final String SYNC_RESULT = "com.cheftap.sync_result";
    public static final String FORCE_BACKUP = "com.cheftap.force_backup";

    /**
     * DELETE_LINES and DELETE_LINES_CHECKED are both bare keys; the second is a separate entry,
     * not a part of the first.
     */
    public static final String DELETE_LINES = "delete_lines";

    public static final String DELETE_LINES_CHECKED = "delete_lines_checked";

    public static final String SYNC_PERIODIC = "com.cheftap.sync_periodic";
    public static final String PID = "com.cheftap.pid";

    /**
     * As with every key here, a new key needs a value not already used in this class, or it
     * overwrites the existing entry.
     */
    public static final String SYNC_TYPE = "com.cheftap.sync_type";
}
