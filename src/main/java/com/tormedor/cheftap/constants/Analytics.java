/*
 * Holds fixed strings for usage tracking, split by prefix into a category group (CAT_) and an
 * action group (ACTION_). Every field is a public static final String set from a literal, so Java
 * copies each value into any class that reads it when that class is compiled. After editing a
 * value, every such class must be recompiled to pick it up. The field names exist only in the
 * source; the strings are what callers pass on.
 */
package com.tormedor.cheftap.constants;

public class Analytics
{
    /**
     * Category values are title-cased words or phrases, and no two categories share a value.
     */
    public final static String CAT_VIEW = "View";
    public final static String CAT_EDIT = "Edit";
    public final static String CAT_MANAGE = "Manage";
    public final static String CAT_IMPORT = "Import";
    public final static String CAT_PICTURE = "Pictures";
    public final static String CAT_BACKUP = "Backup";
    public final static String CAT_REPORT = "Report";
    public final static String CAT_FUE = "First Experience";
    public final static String CAT_FEEDBACK = "Feedback";
    public final static String CAT_FEEDS = "Feeds";

    public final static String ACTION_ITEM = "Item";
    public final static String ACTION_RESULT = "Result";
    /**
     * Same text as CAT_IMPORT, so a bare string cannot tell the category from the action; keep
     * each tied to its role.
     */
    public final static String ACTION_IMPORT = "Import";
    public final static String ACTION_DOWNLOAD = "Download";
    public final static String ACTION_WEB = "Web Site";

    public final static String ACTION_NOW_COOKING = "Now Cooking";
    public final static String ACTION_DELETE = "Delete";
    public final static String ACTION_BOOKMARK = "Bookmarks";
    public final static String ACTION_SORT = "Sort";

    public final static String ACTION_SEARCH = "Search";
    public final static String ACTION_NO_RESULT = "No Results";

    public final static String ACTION_CATEGORY = "Category";

    public final static String ACTION_PASTE_URL = "Paste URL";
    public final static String ACTION_MANUAL_ENTRY = "Manual Entry";
    public final static String ACTION_DUPLICATE_URL = "Duplicate URL";
    public final static String ACTION_EXISTING = "Existing";
    public final static String ACTION_BAD_URL = "Bad URL";

    /**
     * Equal to CAT_VIEW's value as well, the same overlap as the import pair.
     */
    public final static String ACTION_VIEW = "View";
    public final static String ACTION_CAMERA = "Camera";
    public final static String ACTION_MULTIPLE_RESULTS = "Multiple Results";

    public final static String ACTION_DEVICE_INFO = "Device Info";
    public final static String ACTION_SYNC = "Sync";

    /**
     * The three rating actions all begin with the same word, so a prefix match on it picks up
     * exactly these three.
     */
    public final static String ACTION_RATE = "Rate ChefTap";
    public final static String ACTION_LATER = "Rate Reimnd Later";
    public final static String ACTION_NO_THANKS = "Rate No Thanks";
    public final static String ACTION_RECIPE_UPGRADE = "Recipe Upgrade";

    public final static String ACTION_TOUR = "Tour";

    public final static String ACTION_RECIPE = "Recipe Tab";
    public final static String ACTION_PREP = "Prepared";
    public final static String ACTION_SKIP = "Skip";
    public final static String ACTION_TITLE_SELECT = "Title Select";
    public final static String ACTION_SXS = "Step By Step";

    public final static String ACTION_PINTEREST = "Pinterest Import";
    public final static String ACTION_RECIPE_BOX = "Recipe Box";
    public final static String ACTION_RECIPE_BOX_FAIL = "Recipe Box Fail";

    public final static String ACTION_RESTORE_UPGRADE = "Upgrade Required";
    public final static String ACTION_TITLE_MANUAL = "Title Manual";

    public final static String ACTION_FEED_HELP = "Feed help";
    public final static String ACTION_FEED_TAP = "Feed tap";
    public final static String ACTION_FEED_IMPORT = "Feed import";
}
