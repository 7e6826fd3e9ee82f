/*
 * Stores and loads the app's recipes, photos, tags, meal plans, food menus, grocery data,
 * products, import queue, sync records and user accounts in two SQLite databases: a recipe
 * database whose file name is DB_NAME, and a separate users database. getInstance hands out one
 * shared adapter, rebinds it to the application context and opens both files. Most methods take
 * the static dbLock and call checkOpen before they use m_db. Writes mostly update by id and insert
 * when no row changed, and a recipe save spreads into photos, tags, related ids, calendar entries,
 * items and the search table inside one transaction. Static backup and restore methods close the
 * adapter, zip or unzip the database file together with the photos, and copy the result into
 * place, while switching users renames or swaps the database file and reopens it.
 */
package com.tormedor.cheftap.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import com.tormedor.bbn.Classifier;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.FileUtils;
import com.tormedor.cheftap.utils.managers.PermissionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.NonReadableChannelException;
import java.nio.channels.NonWritableChannelException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import android.app.SearchManager;
import android.content.ContentValues;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.text.TextUtils;
import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.ingredientparser.ParsedIngredient;
import com.tormedor.cheftap.models.CalendarEntry;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.FoodMenuItem;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.SyncListItem;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.Product;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import java.security.SecureRandom;
import android.content.Intent;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.models.MealPlanning.MealItem;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import com.tormedor.cheftap.importer.ClassifierFactory;
import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.ui.boximport.RecipeBoxInfo;
import java.util.UUID;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.utils.RecipeTextUtils;
import com.tormedor.cheftap.models.MediaListItem;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import androidx.core.content.FileProvider;
import com.tormedor.cheftap.comms.ServerInfo;
import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Database adapter for the app's recipe database and user database.
 * Also handles snapshots (backup) and restore of the recipe database.
 */
public class ChefTapDBAdapter {

    private static final String LOG_TAG = "ChefTapDBAdapter";

    // Database version
    public static final int DB_VERSION = 54;

    /**
     * The users database is its own file, so moving DB_NAME between per-user recipe files never
     * touches the account and capability rows kept here.
     */
    private static final String USER_DB_NAME = "users.db";
    private static final int USER_DB_VERSION = 5;

    private static final int SEMAPHORE_KEY = 1;

    /**
     * Static cache from column name to column index for recipe_items reads, shared by every
     * adapter and filled by initClassResultColumns from the first cursor it sees. The cached
     * numbers only fit queries that list id, confidence, freetext, type, ordinal and
     * ingredient_hash in that order, and every query that reads through the cache uses that order.
     */
    private static HashMap<String, Integer> m_sClassResultColumns;

    /**
     * Always an application context, because getInstanceInternal passes getApplicationContext into
     * both the constructor and init.
     */
    private Context m_context;

    // Login information:
    private static UserInfo m_sCurrentUser;
    /**
     * Cached username. Once it is non-null, getCurrentUsername returns it without reading
     * preferences again; only setCurrentUser and getCurrentUsername assign it.
     */
    private static String m_sCurUsername;

    // Set when the most recent snapshot could not be written.
    private static boolean m_sBackupFailed = false;

    // Database used in the app
    private SQLiteDatabase m_db;

    // Helpers for database interaction and management
    private DBOpenHelper m_dbHelper;

    /**
     * database containing only the user info
     */
    // User info.
    private SQLiteDatabase m_userDb;

    // User database helper
    private UserDBOpenHelper m_userDbHelper;

    // Set once the DB has been opened.
    private boolean m_dbChecked = false;

    public static final String MAIN_GROCERY_LIST_ID = "main_grocery_list_id";

    /**
     * Used for thread safety
     * Every public method synchronizes on this shared monitor. Java monitors are reentrant, so
     * nested calls such as saveRecipe into saveRecipeNoItems into saveRecipeMeta do not deadlock.
     * The private FTS and item helpers take no lock of their own and run under their caller's
     * lock.
     * Monitor that callers and the synchronized methods here lock around database work.
     * Single process-wide monitor that every database method synchronizes on. Java monitors are
     * reentrant, so methods that call other locked methods (clearNowCooking, saveTags, addTags) do
     * not deadlock.
     * Shared monitor for every database call in this class. Java monitors are reentrant, so a
     * method holding it can call others that lock it again, such as editTag calling editTag or
     * getFoodMenusWithItemId calling getFoodMenu.
     * This lock is static, so it is shared by every adapter instance. Java monitors are reentrant,
     * so a method holding it may call others that also take it.
     * This is one shared monitor for every adapter instance. Every database access here runs under
     * it or under a caller that already holds it.
     * A zero-length array used only as a monitor. Being static, it locks across all adapter
     * instances.
     * This is a zero-length array used only as a monitor. Being static, it serializes database
     * work across every adapter instance.
     * static to ensure singularity
     */
    public static final Object[] dbLock = new Object[]{};
    /**
     * Grocery department classifier. It stays null until loadGroceryClassifier builds it on the
     * first department or category lookup, and is then reused for the life of the adapter.
     */
    private Classifier m_groceryClassifier = null;

    /* Single instance of this class. */
    private static ChefTapDBAdapter m_instance;

    /**
     * Anonymous database file name. open compares DB_NAME with it, and switchUser renames this
     * file to a user's file the first time that user signs in without a database of their own.
     */
    private static final String ANNON_DB_NAME = "nombox.db";
    /**
     * The helpers take DB_NAME when they are created in init or in open. Changing it later has no
     * effect until one of those runs again.
     * "nombox.db" is the anonymous database. Per-user files prefix the username, e.g. "chef" gives
     * "chefnombox.db".
     * normally per-user
     */
    public static String DB_NAME = ANNON_DB_NAME;

    /**
     * Private, so getInstanceInternal is the only way to construct an adapter, and m_instance
     * holds that single adapter.
     */
    private ChefTapDBAdapter(Context ctxt) {
        init(ctxt);
    }

    /**
     * Stores the context and builds both open helpers without opening either database; open does
     * the opening later.
     */
    private void init(Context ctxt) {
        m_context = ctxt;

        m_dbHelper = new DBOpenHelper(m_context, DB_NAME, null, DB_VERSION);
        m_userDbHelper = new UserDBOpenHelper(m_context, USER_DB_NAME, null, USER_DB_VERSION);
    }

    public Context getContext() {
        return m_context;
    }

    /**
     * Use this method to get a pointer to the database adapter, so that we don't have open or close it...
     */
    public static ChefTapDBAdapter getInstance(Context ctxt) {
        // Creation and reopening run under dbLock, so no database call can run in the middle of a
        // context switch or a reopen.
        synchronized (dbLock) {
            ChefTapDBAdapter sInstance = getInstanceInternal(ctxt);
            return sInstance;
        }
    }

    /**
     * Compares references only. A caller still holding an adapter that unzipBackup dropped (it
     * sets m_instance to null) gets a fresh instance; otherwise its own adapter comes back
     * unchanged. The comparison itself takes no lock.
     */
    public static ChefTapDBAdapter refreshInstance(Context ctxt, ChefTapDBAdapter instance) {
        if (instance != m_instance) {
            return getInstance(ctxt);
        }
        return instance;
    }

    /**
     * A helper method to ensure that we've created only one instance of this class.
     */
    private static ChefTapDBAdapter getInstanceInternal(Context ctxt) {
        synchronized (dbLock) {
            // Normalizing to the application context keeps the identity check below stable
            // whatever activity or service the caller passed in.
            Context appCtxt = ctxt.getApplicationContext();

            if (m_instance == null) {
                m_instance = new ChefTapDBAdapter(appCtxt);
            } else if (m_instance.m_context != appCtxt) {
                // A different application context closes the old databases and rebuilds both
                // helpers for it, which also picks up whatever DB_NAME holds now.
                m_instance.close();
                m_instance.init(appCtxt);
            }
            // open runs on every getInstance call. When both databases are already open,
            // getWritableDatabase hands back the existing handles, so repeated calls do not reopen
            // the files.
            m_instance.open();
            ChefTapDBAdapter.checkPermission(ctxt);
            if (m_instance == null) {
                return ChefTapDBAdapter.getInstance(ctxt);
            }

            return m_instance;
        }
    }

    /**
     * Call this before accessing the DB
     */
    private void checkOpen() {
        // Both handles are tested because open always gets them as a pair. close, backupDB and
        // unzipBackup close them, and the next checkOpen reopens both on demand.
        if (!m_db.isOpen() || !m_userDb.isOpen()) {
            open();
        }
    }

    /**
     * Open the database, retrying until a writable copy is available.
     */
    public void open() throws SQLiteException {
        synchronized (dbLock) {
            // There is no retry limit: the method only returns once both databases open. It
            // retries every 60 ms in this loop, holding dbLock.
            while (true) {
                try {
                    // If the anonymous DB name is in use but a user is logged in, recreate the DB helper:
                    if (DB_NAME.equals(ANNON_DB_NAME)) {
                        // The first time getCurrentUsername resolves a user, it may itself set
                        // DB_NAME to that user's file name. The helper rebuilt below can then
                        // point at the user's database instead of the anonymous one.
                        String userName = ChefTapDBAdapter.getCurrentUsername(m_context);
                        if (userName != null && userName.length() > 0) {
                            m_dbHelper = new DBOpenHelper(m_context, DB_NAME, null, DB_VERSION);
                        }
                    }

                    m_dbChecked = true;
                    // m_db is assigned before m_userDb. If the users database fails after the
                    // recipe database opened, the whole attempt repeats, including
                    // getWritableDatabase on the recipe helper.
                    m_db = m_dbHelper.getWritableDatabase();
                    m_userDb = m_userDbHelper.getWritableDatabase();
                    return;
                } catch (Throwable t) {
                    String errorMsg = "Unable to get a writable copy of the DB, waiting before retry... " + t.getMessage();
                    Log.w(LOG_TAG, errorMsg);
                    try {
                        // An interrupt during the 60 ms pause is only logged, and the loop keeps
                        // retrying regardless.
                        Thread.sleep(60);
                    } catch (InterruptedException e) {
                        Log.e(LOG_TAG, "", e);
                    }
                }
            }
        }
    }

    /**
     * Close the database
     */
    private void close() {
        synchronized (dbLock) {
            // Only m_db is tested for null because open always assigns both handles together.
            if (m_db != null) {
                m_db.close();
                m_userDb.close();
            }
        }
    }

    /**
     * Load the ids of the recipes that need to be upgraded.
     */
    public ArrayList<String> getRecipesToUpgrade() {
        // Column 0 is the id selected by getRecipesToUpgradeCursor. An empty queue gives an empty
        // list, and the cursor is closed here once read.
        ArrayList<String> recipesToUpgrade = new ArrayList<String>();
        Cursor recipesToUpgradeCursor = getRecipesToUpgradeCursor();
        if (recipesToUpgradeCursor.moveToFirst()) {
            // Iterate through all the rows:
            do {
                recipesToUpgrade.add(recipesToUpgradeCursor.getString(0));

            } while (recipesToUpgradeCursor.moveToNext());
        }
        recipesToUpgradeCursor.close();

        return recipesToUpgrade;
    }

    /**
     * This method removes an upgrade recipe from that DB.
     *
     * @param id the recipe id
     * @return the number of deleted rows
     */
    public int removeUpgradeRecipe(String id) {
        int deletedRows;
        synchronized (dbLock) {
            checkOpen();
            // Returns 0 when the id was not queued, otherwise the number of queue rows that
            // carried it.
            deletedRows = m_db.delete(
                    "recipes_to_upgrade",
                    "id=?",
                    new String[] {
                            id
                    });
        }
        return deletedRows;
    }

    /**
     * Check to see if we have any queued recipes that need to be upgraded.
     *
     * @return true if there are recipes waiting, false otherwise.
     */
    public boolean needsRecipeUpgrade() {
        Cursor countCursor = null;
        synchronized (dbLock) {
            checkOpen();
            // count(*) always yields exactly one row, so the branch reads the total; for example,
            // 3 queued ids give true and an empty table gives false.
            countCursor = m_db.rawQuery("SELECT count(*) FROM recipes_to_upgrade", new String[]{});
            boolean needsUpgrade = false;
            if (countCursor.moveToFirst()) {
                int count = countCursor.getInt(0);
                if (count > 0) {
                    needsUpgrade = true;
                }
            }
            countCursor.close();
            return needsUpgrade;
        }
    }

    /**
     * The cursor is returned open and the caller must close it, as getRecipesToUpgrade does.
     */
    public Cursor getRecipesToUpgradeCursor() {
        Cursor c = null;
        synchronized (dbLock) {
            checkOpen();
            String sql = "SELECT id FROM recipes_to_upgrade";

            c = m_db.rawQuery(sql, new String[]{});
            return c;
        }
    }

    /* Backup tools */

    /**
     * Restore the most recent backup of the database.
     *
     * @return true if the restore succeeded
     */
    public static boolean sdRestoreDB(Context context) {
        /* Copy the imported backup file (if any) to the backup directory */

        /* Setup and infer the relevant directory paths */
        String backupPath = PermissionManager.getInternalDirectory(context) + "backup";
        // Staging copy inside the internal backup directory. unzipBackup looks for exactly this
        // username-prefixed name first.
        String curBackupFile = backupPath + File.separator + ChefTapDBAdapter.getCurrentUsername(context) + "ChefTapBak.zip";

        /* Clean up the backup file structure */
        File backupDir = new File(backupPath);
        try {
            // The staging directory is wiped first, so only an archive copied in below can be
            // restored. A missing directory is only logged.
            FileUtils.deleteRecursive(backupDir);
        } catch (FileNotFoundException e) {
            Log.w(LOG_TAG, e);
        }
        // mkdirs recreates the now empty staging directory before any archive is copied into it.
        backupDir.mkdirs();

        //
        // Copy over the most recent backup to restore from, if any:
        //
        SplashActivity.sendStatus(context, "Copying snapshot file...");
        // See if there's a username-based save file:
        String backupCopyPath = PermissionManager.getInternalDirectory(
                context
        ) + File.separator + "ChefTap" + File.separator + "restore" + File.separator +
                ChefTapDBAdapter.getCurrentUsername(context) +
                "ChefTapBak.zip";

        // Candidates are tried in this order: the username-prefixed file in the restore folder;
        // the unprefixed restore file, only when a username is known; the username-prefixed file
        // in the backup folder; then the unprefixed backup file. The first one that exists is
        // copied into staging.
        File backupCopy = new File(backupCopyPath);
        if (backupCopy.exists()) {
            try {
                Log.i(LOG_TAG, "Found a snapshot file in the restore directory.");
                Log.i(LOG_TAG, "Copying the restore file...");
                // A failed copy is only logged and the restore still goes ahead. unzipBackup then
                // fails when no archive reached staging, and sdRestoreDB returns false.
                ChefTapDBAdapter.copyFile(backupCopyPath, curBackupFile);
            } catch (IOException e) {
                Log.e(LOG_TAG, "Unable to copy snapshot", e);
            }

        } else if (ChefTapDBAdapter.getCurrentUsername(context) != null) {

            backupCopyPath = PermissionManager.getInternalDirectory(
                    context
            ) + File.separator + "ChefTap" + File.separator + "restore" + File.separator +
                    "ChefTapBak.zip";

            backupCopy = new File(backupCopyPath);
            if (backupCopy.exists()) {
                try {
                    Log.i(LOG_TAG, "Found an anonymous snapshot file in the restore directory.");
                    Log.i(LOG_TAG, "Copying the restore file...");
                    ChefTapDBAdapter.copyFile(backupCopyPath, curBackupFile);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Unable to copy snapshot", e);
                }
            }
        }

        // If there's no restore snapshot file in there, then check for one in the backup folder.
        // and copy it over into the backup folder:
        if (!backupCopy.exists()) {
            // Reached when neither restore-folder file exists. zipBackup writes a second copy of
            // every snapshot to this backup-folder location, so the latest snapshot is normally
            // found here.
            backupCopyPath = PermissionManager.getInternalDirectory(
                    context
            ) + File.separator + "ChefTap" + File.separator + "backup" + File.separator +
                    ChefTapDBAdapter.getCurrentUsername(context) + "ChefTapBak.zip";
            backupCopy = new File(backupCopyPath);
            if (backupCopy.exists()) {
                try {
                    Log.i(LOG_TAG, "Found a snapshot file in the backup directory.");
                    ChefTapDBAdapter.copyFile(backupCopyPath, curBackupFile);
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Unable to copy snapshot", e);
                }
            } else {
                if (ChefTapDBAdapter.getCurrentUsername(context) != null) {
                    // Maybe there will be a backup annonymous file to restore...
                    backupCopyPath = PermissionManager.getInternalDirectory(
                            context
                    ) + File.separator + "ChefTap" + File.separator + "backup" + File.separator +
                            "ChefTapBak.zip";
                    backupCopy = new File(backupCopyPath);
                    if (backupCopy.exists()) {
                        try {
                            Log.i(LOG_TAG, "Found an anonymous snapshot file in the backup directory.");
                            ChefTapDBAdapter.copyFile(backupCopyPath, curBackupFile);
                        } catch (IOException e) {
                            Log.e(LOG_TAG, "Unable to copy snapshot", e);
                        }
                    } else {
                        // Neither folder has a candidate. Nothing is staged, the live database is
                        // left untouched and false is returned.
                        return false;
                    }
                } else {
                    // Without a username there is no unprefixed fallback to try in the backup
                    // folder, so the restore ends here.
                    return false;
                }
            }
        }

        // The source file is removed once the restore succeeds, so a given restore or backup
        // snapshot is consumed by one restore.
        boolean restored = ChefTapDBAdapter.restoreDB(context);
        if (restored) {
            // backupCopy holds whichever candidate was assigned last, which is the file that was
            // found and copied into staging.
            backupCopy.delete();
        }
        return restored;
    }

    /**
     * Snapshot the current state of the database and record the backup time.
     */
    public static void sdBackupDB(Context context, boolean updateTS) {
        // Taking a snapshot runs under dbLock, so no other database call can reopen the file while
        // it is closed and copied.
        synchronized (dbLock) {
            ChefTapDBAdapter.backupDB(context);
            // No backup time is recorded when the snapshot could not be written.
            if (m_sBackupFailed) {
                return;
            }
        }

        // The backup time is stored as a DBTime string under last_backup, the same key needsBackup
        // seeds. This write happens after the lock is released.
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(
                context, true
        );
        SharedPreferences.Editor prefEdit = prefs.edit();
        DBTime t = new DBTime();
        prefEdit.putString("last_backup", t.getDBTime());
        prefEdit.apply();
    }

    public static void backupDB(Context context) {
        synchronized (dbLock) {
            // Reset on each run, so a failure from an earlier call does not suppress the timestamp
            // of a later successful snapshot.
            m_sBackupFailed = false;
            try {
                File curDbFile = new File(context.getDatabasePath(DB_NAME).getAbsolutePath());
                if (curDbFile.exists()) {

                    SplashActivity.sendStatus(context, "Taking a snapshot of your recipe database...");
                    // Copy the current db into the backup directory before zipping it up:
                    String backupPath = PermissionManager.getInternalDirectory(context) + "backup";
                    // The copy is staged next to the archive, at the very path zipBackup reads as
                    // its first entry, so both methods must build the path the same way.
                    String backupDbPath = backupPath + File.separator + DB_NAME;

                    // Closing first keeps any open connection from writing to the file while it is
                    // copied. Later calls reopen it through checkOpen or open.
                    if (m_instance != null) {
                        // Make sure that the DB is closed, if it's open:
                        m_instance.close();
                    }

                    ChefTapDBAdapter.copyFile(curDbFile.getAbsolutePath(), backupDbPath);

                    ChefTapDBAdapter.zipBackup(context);
                } else {
                    // Thrown so that a missing database file takes the FileNotFoundException
                    // branch below, like any other missing-file case.
                    throw new FileNotFoundException(curDbFile.getAbsolutePath());
                }
            } catch (FileNotFoundException e1) {
                // This branch leaves m_sBackupFailed false, so sdBackupDB still records a backup
                // time when there was no database file to copy.
                Log.w(LOG_TAG, "DB file not found");
                // Ignore, there's probably no db file to backup yet
            } catch (IOException e2) {
                // Set only for real I/O failures such as a failed copy or zip, which zipBackup
                // always reports as IOException.
                m_sBackupFailed = true;
                Log.e(LOG_TAG, "Error during DB snapshot");
                e2.printStackTrace();
            }
        }
    }

    public static boolean restoreDB(Context context) {
        // Any failure inside unzipBackup, whether an unreadable archive, a bad database entry or a
        // failed final copy, turns into a false result instead of an exception.
        synchronized (dbLock) {
            try {
                Log.i(LOG_TAG, "Restoring backed up recipes...");
                SplashActivity.sendStatus(context, "Restoring your backed up recipes...");

                ChefTapDBAdapter.unzipBackup(context);
            } catch (Exception e1) {
                Log.e(LOG_TAG, "Error during DB backup", e1);
                return false;
            }

            return true;
        }
    }

    /**
     * Unzip the backup file into the internal directory and copy the restored DB into place.
     *
     * @param context Context
     * @throws Exception if the backup file can't be read
     */
    private static void unzipBackup(Context context) throws Exception {


        // The live database must be closed before its file is replaced at the end of the restore.
        if (m_instance != null) {
            // Make sure that the DB is closed, if it's open:
            m_instance.close();
        }

        // Let's see if there's a recovery file given:

        String userNameFile = ChefTapDBAdapter.getCurrentUsername(context);

        // Path of the live database for the current DB_NAME. This file is replaced by the
        // extracted copy once extraction succeeds.
        File anonLastDbFile = context.getDatabasePath(DB_NAME);

        //
        // Replace the existing file with the backed up one.
        //
        String backupPath = PermissionManager.getInternalDirectory(context) + "backup";
        String internalPath = PermissionManager.getInternalDirectory(context);
        // Look for a file first with the username
        String backupFile = backupPath + File.separator + userNameFile + "ChefTapBak.zip";
        // Falls back to the unprefixed archive name when no username-prefixed archive was staged.
        if (!new File(backupFile).exists()) {
            backupFile = backupPath + File.separator + "ChefTapBak.zip";
        }

        // These deletes clear the staged copies before the zip is opened. The live database is
        // only deleted once the archive has been extracted.
        File replaceDbAnon = new File(internalPath + File.separator + DB_NAME);
        replaceDbAnon.delete();
        File replaceDbAnon2 = new File(internalPath + File.separator +
                ANNON_DB_NAME);
        replaceDbAnon2.delete();

        ZipFile zipfile = null;
        ZipEntry entry = null;
        try {
            int size;
            // A 2 KiB buffer is used both for the buffered input stream and for each read during
            // extraction.
            int Buffer = 2048;

            // The progress counter starts at 1, so the first entry already reports a share; with 4
            // entries the messages read 25%, 50%, 75% and 100%.
            float cFile = 1;

            zipfile = new ZipFile(backupFile);
            Enumeration zipFileEntries = zipfile.entries();
            // Held as a float so the progress division below is not integer division, which would
            // report 0% until the last entry.
            float nFiles = zipfile.size();

            Log.i(LOG_TAG, "Restoring files...");
            while (zipFileEntries.hasMoreElements()) {
                try {
                    String msg = "Restore progress... " +
                            String.format("%3.0f",
                                    (cFile++ / nFiles) * 100) + "%";
                    SplashActivity.sendStatus(context, msg);

                    entry = (ZipEntry) zipFileEntries.nextElement();
                    // Each entry other than the database fails on its own: a read error or an
                    // entry that resolves outside internalPath is logged and skipped, and the
                    // remaining entries are still extracted. A failed database entry ends the
                    // restore.
                    if (!entry.isDirectory()) {
                        // Each entry is written under internalPath at its own name, after
                        // resolveEntryFile checks it. Archives made by zipBackup hold bare file
                        // names, so the database entry lands at internalPath plus DB_NAME, where
                        // it is picked up after extraction.
                        File entryFile = resolveEntryFile(internalPath, entry.getName());
                        byte data[] = new byte[Buffer];
                        try (BufferedInputStream bufferedInputStream = new BufferedInputStream(zipfile.getInputStream(entry), Buffer);
                             FileOutputStream fos = new
                                     FileOutputStream(entryFile);
                             BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fos, Buffer)) {
                            // Copies the entry in 2 KiB chunks until the stream reports the end of
                            // that entry.
                            while ((size = bufferedInputStream.read(data, 0, Buffer)) != -1) {
                                bufferedOutputStream.write(data, 0, size);
                            }
                            bufferedOutputStream.flush();
                        }
                    }
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Bad file entry...", t);
                    if (entry != null && (entry.getName().equals(DB_NAME) || entry.getName().equals(ANNON_DB_NAME))) {
                        throw t;
                    }
                }
            }
            zipfile.close();
        } catch (Exception e) {
            // An archive that cannot be opened or enumerated, or whose database entry fails, is
            // deleted so it is not picked up again. The exception still reaches restoreDB, which
            // returns false.
            Log.e(LOG_TAG, "Bad backup file!", e);
            File restoreFile = new File(backupFile);
            restoreFile.delete();
            throw e;
        } finally {
            if (zipfile != null) {
                zipfile.close();
            }
        }

        ChefTapDBAdapter adapter = null;
        // The old adapter is closed and dropped, so the next getInstance builds a new one over the
        // replaced file. refreshInstance lets code holding the old reference detect the change.
        if (m_instance != null) {
            Log.i(LOG_TAG, "Closing the DB");
            adapter = m_instance;
            adapter.close();
            m_instance = null;
        }

        // Prefers an extracted file under the current DB_NAME and falls back to the anonymous
        // name, for example when the archive was made before the user signed in.
        File lastDb = new File(internalPath + File.separator + DB_NAME);
        if (!lastDb.exists()) {
            lastDb = new File(internalPath + File.separator + ANNON_DB_NAME);
        }

        // Put the newly imported database file into the database location for this app:
        anonLastDbFile.delete();
        // The live database file was deleted just before, and the extracted copy is written to its
        // path, so the next open reads only the restored content.
        ChefTapDBAdapter.copyFile(lastDb.getAbsolutePath(),
                anonLastDbFile.getAbsolutePath());
        Log.i(LOG_TAG, "Copying the new DB");

        // The main screen's cached recipe list is cleared so it reloads from the restored
        // database.
        MainActivity.clearRecipeList();
    }

    /**
     * Resolve a zip entry name against the given directory, ensuring it stays within it.
     */
    private static File resolveEntryFile(String baseDir, String entryName) throws IOException {
        // Canonical paths resolve symbolic links and dot segments before the two paths are
        // compared.
        String basePath = new File(baseDir).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            // The trailing separator keeps a sibling such as /data/base2 from passing a prefix
            // check against /data/base.
            basePath = basePath + File.separator;
        }
        File target = new File(baseDir, entryName).getCanonicalFile();
        // Example: base /a/b with entry ../c resolves to /a/c, which does not start with /a/b/, so
        // IOException is thrown and unzipBackup logs and skips that entry.
        if (!target.getPath().startsWith(basePath)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryName);
        }
        return target;
    }

    /**
     * Zip up the backed up DB and the photos into a single save file.
     *
     * @param context
     * @throws IOException
     */
    private static void zipBackup(Context context) throws
            IOException {
        String backupPath = PermissionManager.getInternalDirectory(context) + "backup";
        // The same username-prefixed staging name that sdRestoreDB and unzipBackup look for first.
        String backupFile = backupPath + File.separator + ChefTapDBAdapter.getCurrentUsername(context) + "ChefTapBak.zip";

        File[] backupFileList = Photo.getPhotoList(context);

        File dbFile = new File(backupPath + File.separator + DB_NAME);

        ArrayList<File> fileList = new ArrayList<File>();
        // The staged database copy is always the first entry, followed by every photo file from
        // Photo.getPhotoList.
        fileList.add(dbFile);
        fileList.addAll(Arrays.asList(backupFileList));

        // 512 KiB is used for both the output stream buffer and each read buffer.
        int BUFFER = 512 * 1024;
        try {
            BufferedInputStream origin = null;
            try (FileOutputStream dest = new FileOutputStream(backupFile);
                 ZipOutputStream out = new ZipOutputStream(
                    new BufferedOutputStream(
                            dest, BUFFER))) {
            // Level 1 is the fastest deflate setting, which trades archive size for speed on large
            // photo sets.
            out.setLevel(1);
            byte data[] = new byte[BUFFER];

            float cFile = 1;
            float nFiles = fileList.size();

            for (File file : fileList) {
                Log.i(LOG_TAG, "Adding: " + file.getAbsolutePath());
                String msg = "Snapshot progress... " +
                        String.format("%3.0f", (cFile++ / nFiles) * 100) +
                        "%";
                SplashActivity.sendStatus(context, msg);

                try (FileInputStream fi = new FileInputStream(file)) {
                origin = new BufferedInputStream(fi, BUFFER);
                // Entries carry only the base file name, so the archive has no directories and the
                // database and photos sit side by side.
                ZipEntry entry = new ZipEntry(file.getName());
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
                }
            }
            out.close();
            }
            // A second copy outside the staging folder. sdRestoreDB looks here when the restore
            // folder has no snapshot, and unlike staging it is not wiped before a restore.
            String backupCopy = PermissionManager.getInternalDirectory(context) + File.separator +
                    "ChefTap" + File.separator + "backup" + File.separator +
                    ChefTapDBAdapter.getCurrentUsername(context) + "ChefTapBak.zip";
            String msg = "Copying snapshot file to " + backupCopy;
            SplashActivity.sendStatus(context, msg);
            ChefTapDBAdapter.copyFile(backupFile, backupCopy);

            String presyncTS = PermissionManager.getInternalDirectory(context) + File.separator +
                    "ChefTap" + File.separator + "backup" + File.separator +
                    "presync-" + "ChefTapBak.zip";

            // Keep a copy of the first snapshot, if none exists yet:
            File pSyncTSFile = new File(presyncTS);
            // The presync file is written only when missing, so it keeps the first snapshot taken
            // after it was last absent and later snapshots never replace it.
            if (!pSyncTSFile.exists()) {
                copyFile(backupFile, presyncTS);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure, runtime errors included, reaches backupDB as an IOException, which
            // marks the backup as failed.
            throw new IOException(e);
        }
    }

    /**
     * Copy a file, creating the output file if needed. Channel errors are logged.
     */
    private static void copyFile(String inputFile, String outputFile) throws IOException {
        File fileInput = new File(inputFile);
        File fileOutput = new File(outputFile);

        // Creates any missing parent directories and an empty target file before the channels are
        // opened.
        if (!fileOutput.exists()) {
            fileOutput.getParentFile().mkdirs();
            fileOutput.createNewFile();
        }
        int BUFF_SIZE = 512 * 1024;

        // try-with-resources closes both channels even when a transfer fails partway.
        try (FileChannel inChannel = new FileInputStream(fileInput).getChannel();
             FileChannel outChannel = new FileOutputStream(fileOutput).getChannel()) {

            long transferred = 0L;

            // Copy in chunks until nothing more is transferred
            while (true) {
                // Each call writes up to 512 KiB at the running position. For example, a 1.2 MiB
                // file transfers 524288, 524288 and then the remaining bytes, and a final call
                // returning 0 ends the loop.
                long count = outChannel.transferFrom(
                        inChannel,
                        transferred,
                        BUFF_SIZE);
                transferred += count;

                if (count == 0) {
                    break;
                }
            }
        } catch (IllegalArgumentException | NonWritableChannelException | NonReadableChannelException | IOException e) {
            // Channel failures are logged and passed on as an IOException, so callers' IOException
            // handlers see them.
            Log.e(LOG_TAG, "copyFile error", e);
            throw (e instanceof IOException) ? (IOException) e : new IOException(e);
        }
    }

    /**
     * Record the current time as the last backup time, if none is set yet.
     *
     * @return always false
     */
    public static boolean needsBackup(Context context) {
        SharedPreferences prefs = Preferences.getDefaultSharedPreferences(context, true);
        String lastBackup = prefs.getString("last_backup", "");

        if (lastBackup.length() == 0) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putString("last_backup", new DBTime().getDBTime());
            prefEdit.apply();
        }

        return false;
    }

    public static boolean backup(Context context) {
        // Returns true whatever happened. A failed snapshot shows only through the last_backup
        // time not being updated.
        sdBackupDB(context, true);
        return true;
    }

    /**
     * Ask whether to export the recipes as text or HTML, then run the export.
     */
    public void exportRecipes(AppCompatActivity activity) {
        // The lock covers only building and showing the dialog. The export itself runs later on
        // the thread pool, once the user taps a button.
        synchronized (dbLock) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.export_dialog_ask_html_title);
                builder.setMessage(activity.getString(R.string.export_dialog_ask_html)).setCancelable(true)
                        .setPositiveButton(R.string.button_text_text, (dialog, which) -> {
                            dialog.dismiss();
                            // executeOnExecutor with the thread-pool executor lets the export run
                            // alongside other AsyncTasks instead of waiting behind them in the
                            // serial queue.
                            new RecipeExporter(activity, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        }).setNegativeButton(R.string.button_text_html, (dialog, which) -> {
                            dialog.dismiss();
                            new RecipeExporter(activity, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
                        });
                builder.create().show();
            } catch (Throwable t) {
                Log.e(LOG_TAG, "Unable to export recipes", t);
            }
        }
    }

    /**
     * Look up a particular recipe in the search index, with a known rowid, and get it's recipe id.
     *
     * @param rowIdSearched
     * @return the recipe id, or null if not found
     */
    public String getSearchRecipeId(String rowIdSearched) {
        synchronized (dbLock) {
            checkOpen();

            // search is a full-text table looked up by rowid here. Only the recipe_id column of
            // the result is read.
            String sSql = "SELECT recipe_id, title FROM search WHERE rowid = ?";
            Cursor c = m_db.rawQuery(sSql, new String[]{rowIdSearched});

            String rId = null;
            // A rowid with no matching row leaves the result null.
            if (c.moveToFirst()) {
                rId =
                        c.getString(
                                c.getColumnIndex("recipe_id")
                        );
            }
            c.close();
            return rId;
        }
    }

    /**
     * Look up a particular recipe in the search index, with a known rowid.
     *
     * @param rowIdSearched
     * @return a cursor with the recipe id and title
     */
    public Cursor getSearchRecipeCursor(String rowIdSearched) {
        synchronized (dbLock) {
            checkOpen();

            // The caller owns the returned cursor and must close it.
            String sSql = "SELECT recipe_id, title FROM search WHERE rowid = ?";

            Cursor c = m_db.rawQuery(sSql, new String[]{rowIdSearched});
            return c;
        }
    }

    public ArrayList<RecipeListItem> getRecipeListBySearch(String filter) {
        synchronized (dbLock) {
            // The trailing asterisk makes the last word a prefix query, so "choc" also matches
            // "chocolate".
            String filterWild = filter + "*";
            Cursor c = search(filterWild);
            // loadRecipeList closes the cursor and drops recipes that fail to load or carry a
            // deletion date.
            ArrayList<RecipeListItem> ris = loadRecipeList(c, "com.cheftap.filter_last_search", -1);

            // Recipes whose title contains the filter come first
            ArrayList<RecipeListItem> starredRis = new ArrayList<>();
            ArrayList<RecipeListItem> otherRis = new ArrayList<>();
            // The split keeps search order inside each group; for example, results [Pie, Chocolate
            // Cake, Cookies] for "choc" become [Chocolate Cake, Pie, Cookies].
            for (RecipeListItem ri : ris) {
                if (ri.getTitle().toLowerCase().contains(filter.toLowerCase())) {
                    starredRis.add(ri);
                } else {
                    otherRis.add(ri);
                }
            }
            ris.clear();
            ris.addAll(starredRis);
            ris.addAll(otherRis);
            return ris;
        }
    }

    /**
     * Perform an actual search of the index
     *
     * @param filter
     */
    public Cursor search(String filter) {
        synchronized (dbLock) {
            checkOpen();

            // The query is lowercased because saveRecipeToFTS stores the text column in lowercase.
            String[] whereArgs = new String[]{filter.toLowerCase()};
            // snippet marks matched words with square brackets and shortens the rest with dots.
            // The aliases follow the search suggestion column names.
            String sql = "SELECT recipe_id, rowid as _id, title as suggest_text_1, " +
                    "snippet(search, '[', ']', '...') as suggest_text_2 " +
                    "FROM search WHERE text MATCH ? ";

            // Returned open; the caller closes it.
            Cursor searchCursor = m_db.rawQuery(sql, whereArgs);
            return searchCursor;
        }

    }

    public ArrayList<RecipeListItem> getRecipeListSuggestions(String filter) {

        synchronized (dbLock) {
            // Same prefix form as getRecipeListBySearch, but the order comes from getSuggestions.
            // Its header row has an empty recipe id, which loads no recipe, so loadRecipeList
            // drops it.
            String filterWild = filter + "*";

            Cursor c = getSuggestions(filterWild);

            ArrayList<RecipeListItem> ris = loadRecipeList(c, "com.cheftap.filter_last_search", -1);

            return ris;
        }
    }

    public Cursor getSuggestions(String query) {
        MatrixCursor mCursor;
        @SuppressWarnings("CollectionDeclaredAsConcreteClass") ArrayList<Object[]> suggestions = new ArrayList<>();
        synchronized (ChefTapDBAdapter.dbLock) {
            // The lock covers only the query. Rows are copied into memory so the cursor is closed
            // before the sorting and per-row lookups below.
            checkOpen();

            if (query == null || query.trim().length() == 0) {
                // An empty query is searched as a single space.
                query = " ";
            }

            // Capped at 500 rows. The extra intent-data column repeats the rowid for the search
            // framework.
            String q = "SELECT recipe_id, rowid as _id, title as " + SearchManager.SUGGEST_COLUMN_TEXT_1 + ", " +
                    "snippet(search, '[', ']', '...') as " + SearchManager.SUGGEST_COLUMN_TEXT_2 + ", " +
                    "rowid as " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID +
                    " FROM search" +
                    " WHERE text MATCH ? LIMIT 500";
            Cursor cursor = m_db.rawQuery(q, new String[]{query.toLowerCase()});

            if (cursor.moveToFirst()) {
                do {
                    // Each row is copied as recipe_id, _id, title, snippet and rowid, the same
                    // order as the MatrixCursor columns below.
                    suggestions.add(new Object[]{cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4)});
                } while (cursor.moveToNext());
            }
            cursor.close();
        } // synchronized


        // Sort the results: favorites whose title matches first, then other title matches,
        // then remaining favorites, then everything else. Titles starting with the text go to the head of their group.
        mCursor = new MatrixCursor(new String[]{"recipe_id", "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID});

        // The header row is added only when the trimmed query is longer than one character; for
        // example "p*" qualifies. Its -1 ids mark it as not being a recipe.
        if ( query.trim().length() > 1 ) {
            // Leading row that offers a search for the typed text.
            mCursor.addRow(new Object[]{"", -1, m_context.getString(R.string.search_suggestion_title), m_context.getString(R.string.search_suggestion_subtitle) + query.replace("*", ""), -1});
        }

        ArrayList<Object[]> titleStartsWithFavoriteResults = new ArrayList<>();
        ArrayList<Object[]> titleContainsFavoriteResults = new ArrayList<>();
        ArrayList<Object[]> favoriteResults = new ArrayList<>();
        ArrayList<Object[]> otherResults = new ArrayList<>();
        for (Object[] suggestion : suggestions) {

            // sort = startFav 0, containFav 1, Fav 2, other 3
            boolean bDoesTitleContainText =
                   ((String)suggestion[2]).toLowerCase().contains(query.toLowerCase().replace("*", ""))
                ;
            // Both title tests remove the asterisk the callers append, so "choc*" is compared as
            // "choc".
            boolean bDoesTitleStartWithText =
                   ((String)suggestion[2]).toLowerCase().startsWith(query.toLowerCase().replace("*", ""))
                ;
            // Loads recipe metadata once per suggestion, only to read the favorite flag. A recipe
            // that no longer loads counts as not favorite.
            Recipe recipe = getRecipeNoItems(((String)suggestion[0]), true);
            boolean bIsFavorite = recipe != null && recipe.isFavorite();

                   // Title-matching favorites all go to titleStartsWithFavoriteResults, and those
                   // whose title starts with the text are inserted at the front. So favorites A
                   // (starts), B (contains) and C (starts), in search order, end up as C, A, B.
                   if ( bDoesTitleContainText && bIsFavorite ) {
                                  if        ( bDoesTitleStartWithText ) {
                                        titleStartsWithFavoriteResults.add(0, suggestion);

                                  } else {
                                        titleStartsWithFavoriteResults.add(suggestion);
                                  }

            } else if ( bDoesTitleContainText ) {
                                  // Non-favorite title matches go to titleContainsFavoriteResults,
                                  // again with titles that start with the text inserted at the
                                  // front.
                                  if        ( bDoesTitleStartWithText ) {
                                        titleContainsFavoriteResults.add(0, suggestion);

                                  } else {
                                        titleContainsFavoriteResults.add(suggestion);
                                  }

            } else if ( bIsFavorite ) {
                                  // Favorites matched only through body text keep their search
                                  // order here.
                                  favoriteResults.add(suggestion);

            } else {
                                  otherResults.add(suggestion);
            }
        }

        // scoot title results to head
        // title results
        suggestions.clear();

        // Final order is title-matching favorites, other title matches, remaining favorites, then
        // everything else, all after the optional header row.
        suggestions.addAll( titleStartsWithFavoriteResults );
        suggestions.addAll( titleContainsFavoriteResults );
        suggestions.addAll( favoriteResults );
        suggestions.addAll( otherResults );


        // Convert to a cursor.
        for (Object[] suggestion : suggestions) {
            // Rows are appended after any header row added above.
            mCursor.addRow(suggestion);
        }


        return mCursor;
    }
    /**
     * Fills the search table from every row in recipes, including rows with a deletion date. Each
     * recipe is loaded in full before inserting, and rows are added without clearing the table
     * first.
     */
    private void loadFTS() {

        checkOpen();

        //noinspection CollectionDeclaredAsConcreteClass
        ArrayList<Recipe> recipes = new ArrayList<>();
        String q = "SELECT id from recipes";
        Cursor cursor = m_db.rawQuery(q, new String[]{});

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                recipes.add(getRecipe(cursor.getString(0)));
                cursor.moveToNext();
            }
        }
        cursor.close();

        for (Recipe recipe : recipes) {
            q = "INSERT INTO search (recipe_id, title, text) VALUES(?,?,?)";

            // The text is the recipe's string form in lowercase, the same form saveRecipeToFTS
            // writes.
            m_db.execSQL(q, new Object[]{recipe.getId(m_context), recipe.getTitle(), recipe.toString().toLowerCase()});
        }
    }



    /**
     * Keeps one search row per recipe id: it updates first and inserts only when no row carried
     * the id.
     */
    private void saveRecipeToFTS(Recipe recipe) {
        checkOpen();

        ContentValues values = new ContentValues();
        values.put("title", recipe.getTitle());
        values.put("text", recipe.toString().toLowerCase());
        values.put("recipe_id", recipe.getId(m_context));

        int nUpdates = m_db.update("search", values, "recipe_id=?", new String[]{recipe.getId(m_context)});
        if (nUpdates == 0) {
            m_db.insert("search", null, values);
        }
    }

    /**
     * Removes every search row for this recipe id. deleteRecipe and deleteRecipePermanently call
     * it inside their transactions.
     */
    private void deleteRecipeFromFTS(Recipe recipe) {
        checkOpen();
        String q = "DELETE FROM search WHERE recipe_id = ?";
        m_db.execSQL(q, new Object[]{recipe.getId(m_context)});
    }

    /**
     * Empties the whole search table; addAllRecipesToFTS refills it right after.
     */
    private void deleteAllRecipesFromFTS() {
        checkOpen();
        String q = "DELETE FROM search";
        m_db.execSQL(q, new Object[]{});
    }
    /**
     * The lock is held across the whole batch, but each saveRecipe runs its own transaction, so a
     * failure partway leaves the earlier recipes saved.
     */
    public void saveRecipes( ArrayList<Recipe> recipes ) {

        synchronized (ChefTapDBAdapter.dbLock) {
            for (Recipe r : recipes) {
                saveRecipe( r );
            }
        }
    }

    public void saveRecipeMeta(Recipe recipe, boolean dateModifiedDirty ) {

        synchronized (ChefTapDBAdapter.dbLock) {
            // Sanitizing comes before any value is read, so the stored row holds the cleaned
            // fields.
            recipe.sanitize();

            checkOpen();

            // Only a change the caller declares bumps date_modified, which updateSyncListItem then
            // copies into the sync row.
            if (dateModifiedDirty) {
                recipe.setDateModified(new DBTime());
            }

            ContentValues values = new ContentValues();

            // recipe meta data:
            values.put( "favorite" , recipe.getFavorite() ? 1 : 0 );
            values.put( "date_modified" , recipe.getDateModifiedString() );

            // An empty or blank source URL is left out of the values, so an update never clears a
            // URL already stored.
            if ( !TextUtils.isEmpty(recipe.getSourceURL().trim()) ) {
                values.put("source_url", recipe.getSourceURL());
            }
            values.put( "source" , recipe.getSource() );
            values.put( "title" , recipe.getTitle() );
            values.put( "has_issues" , recipe.hasIssues() ? 1 : 0 );
            values.put( "import_type" , recipe.getImportType().toString() );
            values.put( "title_confirmed" , recipe.titleConfirmed() ? 1 : 0 );
            values.put( "date_viewed" , recipe.getDateViewedString() );
            values.put( "now_cooking" , recipe.getNowCookingString() );
            values.put( "date_prepared" , recipe.getDatePreparedString() );
            values.put( "notes" , recipe.getNotes() );

            // The id is part of the values so the insert branch creates a complete row.
            values.put("id", recipe.getId(m_context));
            values.put( "date_added" , recipe.getDateCreatedString() );

            // public_guid and permalink follow the same rule as source_url: empty values never
            // overwrite stored ones.
            if ( !TextUtils.isEmpty(recipe.getPublicGuid()) ) {
                values.put( "public_guid", recipe.getPublicGuid());
            }

            if ( !TextUtils.isEmpty(recipe.getPermalink()) ) {
                values.put( "permalink", recipe.getPermalink());
            }

            values.put( "scale_factor", recipe.getScaleFactor());

            values.put( "last_meal_slot", recipe.getLastMealSlotId() );

            // Updates by id first; zero affected rows means the recipe is new and it is inserted.
            int nUpdates = m_db.update("recipes", values, "id=?", new String[]{recipe.getId(m_context)});
            if (nUpdates == 0) {
                m_db.insert("recipes", null, values);
            }

            // Copies date_modified and date_deleted into the post_id sync table, creating a row
            // with post id -1 when none exists.
            updateSyncListItem( recipe );

            // Re-read with bDirtyIsOkForNow set, so a dirty result is not saved back; a save-back
            // would call saveRecipeNoItems and this method again.
            Recipe recipe2 = getRecipeNoItems( recipe.getId(m_context), true, true );
            if ( recipe2 != null ) {
                // The main screen gets the freshly stored metadata, not the caller's object.
                MainActivity.updateRecipe( recipe2, m_context );
            }

            recipe.clearDirty();
        } // synchronized

    }// saveRecipeMeta

    public void saveRecipeNoItems( Recipe recipe ) {

        synchronized (ChefTapDBAdapter.dbLock) {
            try {
                checkOpen();
                // When called from saveRecipe, this runs nested inside its transaction. With
                // Android's nested transactions, an inner one that ends without being marked
                // successful rolls back the outer one too.
                m_db.beginTransaction();

                // Main-photo flags are settled before the photos are written, so is_main is stored
                // correctly.
                recipe.setMainPhoto();


                // recipe photos
                ArrayList<Photo> photos = recipe.getPhotos();
                if (photos != null) {
                    for (Photo photo : photos) {
                        // refreshRecipe is false to avoid a main screen update per photo;
                        // saveRecipeMeta refreshes once at the end.
                        savePhoto(photo, false);
                        // Makes sure each photo has a media_id sync row with no deletion date,
                        // resetting that row's date_created to now.
                        updateMediaListItem(photo, false);
                    }// for
                }// if

                // tags
                saveTags( recipe.getId( m_context), recipe.getTags());
                // Tags above and related ids here are both replaced as a whole: the recipe's
                // existing links are deleted and the current lists inserted again.
                saveRelatedRecipes( recipe.getId( m_context), recipe.getRelatedRecipes());

                // recipe calendar
                ArrayList<CalendarEntry> cals = recipe.getDatesPrepared();
                if (cals != null) {
                    for (CalendarEntry cal : cals) {
                        // Each calendar entry is upserted by its own id in its own nested
                        // transaction.
                        saveDatePrepared(cal);
                    }
                }

                // Metadata goes last and bumps date_modified only if the recipe reports itself
                // dirty, so the sync row reflects the final state.
                saveRecipeMeta( recipe, recipe.isDirty() );

                // Without this mark, the endTransaction in finally rolls everything back, for
                // example when savePhoto throws.
                m_db.setTransactionSuccessful();
            } finally {
                m_db.endTransaction();
            } // try
        } // synchronized
    }// saveRecipeNoItems


    /*
     * Save the recipe with its items, scaled items and search index entry.
     */
    public void saveRecipe( Recipe recipe) throws SQLException {

        synchronized (ChefTapDBAdapter.dbLock) {

            try {
                checkOpen();
                m_db.beginTransaction();

                // Photos, tags, related ids, calendar entries and metadata are written first,
                // inside the same outer transaction.
                saveRecipeNoItems( recipe );


                // recipe ingredients
                setOrdinals(recipe);
                // Items are replaced as a whole: every row for the recipe is deleted, and the
                // current list is inserted again with ordinals 0..n-1 from setOrdinals.
                deleteRecipeItems(recipe.getId(m_context));
                deleteRecipeItemsScaled(recipe.getId(m_context));
                int z, q;


                                          //noinspection CollectionDeclaredAsConcreteClass
                                          ArrayList<ClassResult> items = recipe.getRecipe();
                                          for (z = 0; z < items.size(); z++) {
                                              insertRecipeItem( recipe.getId( m_context), items.get(z));
                                          }

                // recipe ingredients scaled
                items = recipe.getScaledRecipe();
                // A recipe without a scaled version stores no scaled rows after the delete above.
                if ( items != null ) {
                    for (q = 0; q < items.size(); q++) {
                        insertRecipeItemScaled(recipe.getId(m_context), items.get(q));
                    }
                }

                // Updating the search row in the same transaction keeps search in step with the
                // saved text.
                saveRecipeToFTS( recipe );

                m_db.setTransactionSuccessful();
            } finally {
                m_db.endTransaction();
            } // try

            // Reached only when no exception escaped, so a failed save leaves the recipe marked
            // dirty.
            recipe.clearDirty();
        } // synchronized

    }


    /**
     * Removes only the non-entity rows of one recipe, matching type against NON_ENTITY's stored
     * value.
     */
    private void deleteNonEntities( String recipeId ) {
        checkOpen();

        String[] whereArgs = new String[]{recipeId, String.valueOf(ClassResult.CLASSES.NON_ENTITY.toValue())};
        m_db.delete("recipe_items", "recipe_id=? AND type=?", whereArgs);
    }

    /**
     * Renumbers items in list order, so three items get ordinals 0, 1 and 2, which getRecipe uses
     * to order rows when reading them back.
     */
    private void setOrdinals( Recipe recipe ) {

        ArrayList<ClassResult> items = recipe.getRecipe();
        for ( int i = 0; i < items.size(); i++ ) {
            items.get(i).setOrdinal( i );
        }// for
    }


    /**
     * Merges each run of consecutive non-entity items into the first item of the run, joined by
     * newlines. An item whose text equals the text gathered so far is dropped without being
     * appended.
     */
    private void collapseNonEntities( Recipe recipe ) {

        ArrayList<ClassResult> items = recipe.getRecipe();
        ClassResult itemPrev = null;

        for ( int i = 0; i < items.size(); i++ ) {
            ClassResult item = items.get(i);

            if ( item.getClassification() == ClassResult.CLASSES.NON_ENTITY ) {

                if ( itemPrev == null ) {
                    itemPrev = item;

                } else {
                    // Example: non-entities "a", "a", "b" followed by an ingredient become one
                    // item "a\nb" before the ingredient; the second "a" equals the first and is
                    // simply removed.
                    if ( !itemPrev.getText().equals( item.getText()) ) {
                        itemPrev.setText(itemPrev.getText() + "\n" + item.getText());
                    }
                    items.remove(i);
                    // Stepping back keeps the index on the item that slid into the removed slot.
                    i--;
            }
            } else {
                // Any other kind of item ends the run, so a later non-entity starts a new merged
                // item.
                itemPrev = null;
            }
        }// for

        setOrdinals( recipe );
    }

    /*
     * Split non-entity items containing '\n' into separate items
     * @return true if any items were split into multiple items
     */
    private boolean expandNonEntities( Recipe recipe ) {

        // The reverse of collapseNonEntities. getRecipe calls it on load, so stored multi-line
        // non-entity text shows up as separate items.
        ArrayList<ClassResult> items = recipe.getRecipe();
        ArrayList<ClassResult> newItems = new ArrayList<>();
        ClassResult newItem;
        boolean bNewItems = false;

        // Walking backwards means inserting the split pieces at i never shifts items that are
        // still to be visited.
        for ( int i = items.size()-1; i > -1; i-- ) {
            ClassResult item = items.get(i);

            if ( item.getClassification() == ClassResult.CLASSES.NON_ENTITY ) {

                try {
                    // Example: "Step one\nStep two" at index 3 becomes two new non-entity items at
                    // indexes 3 and 4, each with confidence 0.99.
                    String[] subs = item.getText().split("\n");
                    if (subs.length > 1) {
                        for (String sub : subs) {
                            newItem = new ClassResult(sub, ClassResult.CLASSES.NON_ENTITY, 0.99f);
                            newItems.add(newItem);
                        }// for
                        items.remove(i);
                        items.addAll(i, newItems);
                        newItems.clear();
                        bNewItems = true;

                    }// if

                } catch (Throwable e) {
                    // A failure, such as text that cannot be split, is logged and that item is
                    // left as it was.
                    Log.e("ChefTapDBAdapter", "Unable to split article copy text", e);
                }// catch

            }// if

        }// for

        // New pieces are numbered along with the rest, so ordinals stay 0..n-1.
        setOrdinals( recipe );

        return bNewItems;
    }


    /*
     * If the recipe is not stored locally, just remove the syncListItem
     */
    public void deleteRecipePermanently( SyncListItem syncListItem ) {
        // Loads the full local recipe. When it no longer exists, only the sync row for the post id
        // is removed.
        synchronized (ChefTapDBAdapter.dbLock) {

            Recipe recipe = getRecipe( syncListItem.recipe_id );

            if (recipe != null) {
                deleteRecipePermanently(recipe);
            } else {
                removeSyncListItem(syncListItem.post_id);
            }
        }
    }

    public void deleteRecipePermanently( String recipeId ) {

        synchronized (ChefTapDBAdapter.dbLock) {
            Recipe recipe = getRecipe(recipeId);
            // An unknown id is ignored.
            if (recipe != null) {
                deleteRecipePermanently(recipe);
            }
        }
    }

    public void deleteRecipePermanently( Recipe recipe ) {

        synchronized (ChefTapDBAdapter.dbLock) {

            if (recipe == null) {
                return;
            }

            try {
                checkOpen();
                m_db.beginTransaction();

                // Calendar entries keep the recipe's title as free text while their recipe and
                // photo links are cleared, so the preparation history survives the deletion.
                Object[] whereArgs = new Object[]{ recipe.getTitle(), new DBTime().getDBTime(), recipe.getId(m_context)};
                String q = "UPDATE calendar SET freetext=?, photo_id=NULL, recipe_id=NULL, date_modified=? WHERE recipe_id=?";
                m_db.execSQL(q, whereArgs);

                // Removes the tag links; the tags themselves remain.
                deleteTags(recipe.getId(m_context));

                // remove recipe items
                deleteRecipeItems(recipe.getId(m_context));

                // remove from meals and menus...
                deleteRecipeFromMealsAndMenus( recipe );

                // remove recipe
                q = "DELETE FROM recipes WHERE id=?";
                // The recipe row itself is deleted, unlike deleteRecipe, which only stamps
                // date_deleted.
                m_db.execSQL(q, new Object[]{recipe.getId(m_context)} );

                deleteRecipeFromFTS(recipe);

                // The sync row goes too, so needsSync and getUnsyncedRecipeList no longer see this
                // recipe.
                removeSyncListItem( recipe.getId( m_context) );

                m_db.setTransactionSuccessful();
                MainActivity.removeRecipe( recipe.getId( m_context) );


            } finally {
                m_db.endTransaction();

            }

        } // synchronized

    }// deleteRecipePermanently


    public void deleteAllRecipesPermanently() {

        synchronized (ChefTapDBAdapter.dbLock) {

            // Each photo row is removed through deletePhotoPermanantly, which also drops its
            // media_id row, calls delete on the photo and refreshes its recipe on the main screen.
            Cursor c = m_db.rawQuery("SELECT photo_id from recipe_photos", new String[]{});

            if (c.moveToFirst()) {
                do {
                    deletePhotoPermanantly( c.getString(0) );
                } while (c.moveToNext());
            }
            c.close();
            // An empty where clause deletes every row. The recipe, sync and media tables are
            // cleared after the photos are gone.
            m_db.delete("recipes", "", new String[]{});
            m_db.delete("post_id", "", new String[]{});
            m_db.delete("media_id", "", new String[]{});

        }// synchronized
    }// deleteAllRecipesPermanently


    /**
     * Soft delete: the recipe row stays with date_deleted set, while its items, tags, photos and
     * meal references are removed or marked.
     */
    public void deleteRecipe( Recipe recipe ) {

        synchronized (ChefTapDBAdapter.dbLock) {

            if (recipe == null) {
                return;
            }

            try {
                checkOpen();
                m_db.beginTransaction();

                final String DATABASE_TABLE_CALENDAR = "calendar";

                Log.i("ChefTapDBAdapter", "Deleting: " + recipe.getTitle() + " id:" + recipe.getId( m_context));

                // Grocery entries that came from this recipe are turned into manual items before
                // the recipe disappears.
                GroceryListCollection.getInstance( m_context).convertRecipeIngredientsToManual( m_context, recipe.getId(m_context));

                Object[] whereArgs = new Object[]{ recipe.getTitle(), new DBTime().getDBTime(), recipe.getId(m_context)};
                String q = "UPDATE " + DATABASE_TABLE_CALENDAR + " SET freetext=?, photo_id=NULL, recipe_id=NULL, date_modified=? WHERE recipe_id=?";
                // The same calendar detachment as in deleteRecipePermanently: the title is kept as
                // free text.
                m_db.execSQL(q, whereArgs);

                // discard photos
                for (Photo photo : recipe.getPhotos()) {
                    // Photos are only marked deleted, and each one's media_id row gets a deletion
                    // date for sync.
                    deletePhoto(photo, false);
                }

                // tags
                deleteTags(recipe.getId(m_context));

                // remove from meals and menus...
                deleteRecipeFromMealsAndMenus( recipe );

                // remove recipe items
                deleteRecipeItems(recipe.getId(m_context));

                // remove recipe
                q = "UPDATE recipes SET date_deleted=? WHERE id=?";
                // List queries filter on date_deleted IS NULL, so setting it hides the recipe from
                // every list.
                m_db.execSQL(q, new Object[]{new DBTime().getDBTime(), recipe.getId(m_context)} );
                // The object must carry the deletion date too, because updateSyncListItem reads it
                // from the recipe, not from the table.
                recipe.setDateDeleted( new DBTime() );
                updateSyncListItem( recipe );

                // Removing the search row keeps deleted recipes out of search results and
                // suggestions.
                deleteRecipeFromFTS(recipe);

                MainActivity.removeRecipe( recipe.getId( m_context) );

                m_db.setTransactionSuccessful();
            } finally {
                m_db.endTransaction();
            }

        } // synchronized
    }// deleteRecipe

    /**
     * Meals lose the recipe but gain a product named after its title, so a planned meal still
     * shows an entry.
     */
    private void deleteRecipeFromMealsAndMenus(Recipe recipe) {
        Product product = null;

        for ( Meal meal: getMealsWithItemId( recipe.getId(m_context)) ) {
            // The product is made at most once per call, and only when a meal held the recipe.
            // saveProduct reuses a stored product with the same name and package type when one
            // exists.
            if ( product == null ) {
                product = saveProduct( new Product( recipe.getTitle(), "" ), null, true );
            }
            meal.deleteMealItem( recipe.getId( m_context));
            meal.addMealItem( product );
            // Each meal is saved with its items, which rewrites the meal_items rows and stamps
            // recipe slots again.
            saveMeal( meal );
        }

        for ( FoodMenu menu: getFoodMenusWithItemId( recipe.getId( m_context) ) ) {
            // remove the recipe from the menu and save the changed item and menu
            FoodMenuItem item = menu.deleteItem( recipe.getId( m_context) );

            // deleteItem returns null when the menu did not hold the recipe, and then nothing is
            // saved.
            if ( item != null ) {
                saveFoodMenuItem( item );
                saveFoodMenu( menu );
            }// if

        }// for
    }// deleteRecipeFromMealsAndMenus


    /**
     * Delete all the recipe items for the given recipeId
     */
    public void deleteRecipeItems( String id ) {

        synchronized (ChefTapDBAdapter.dbLock) {
            checkOpen();

            String q = "DELETE FROM recipe_items WHERE recipe_id=?";
            m_db.execSQL(q, new Object[]{id});
        }
    }

    public void deleteRecipeItemsScaled(String id) {

        synchronized (ChefTapDBAdapter.dbLock) {
            checkOpen();

            String q = "DELETE FROM recipe_items_scaled WHERE recipe_id=?";
            m_db.execSQL(q, new Object[]{id});
        }
    }

    /**
     * Delete all recipe items for the given recipeId and discard the recipe.
     */
    public void deleteRecipe(String id) {

        synchronized (ChefTapDBAdapter.dbLock) {
            // getRecipe returns null for an unknown id, which deleteRecipe ignores.
            deleteRecipe(getRecipe( id ));
        }
    }


    /**
     * Delete multiple recipes...
     */
    public void deleteRecipes( ArrayList<String> ids ) {

        synchronized (ChefTapDBAdapter.dbLock) {

            try {
                checkOpen();
                // One outer transaction covers every deletion, and each deleteRecipe nests its own
                // transaction inside it.
                m_db.beginTransaction();

                for ( String id : ids ) {
                    deleteRecipe(id);
                }

                m_db.setTransactionSuccessful();

            } finally {
                m_db.endTransaction();
            }
        }
    }// deleteRecipes


    public void saveDatePrepared( CalendarEntry cal ) {

        synchronized (ChefTapDBAdapter.dbLock) {
            checkOpen();

            m_db.beginTransaction();

            try {
                ContentValues values = new ContentValues();

                //photo_id can be null or have a value...
                values.put("photo_id", cal.getPhotoId());

                values.put("notes", cal.getNotes());
                values.put("date_prepared", cal.getDatePrepared().getDBTime());

                //recipe_id will either have recipe_id or may be null
                values.put("recipe_id", cal.getRecipeId());

                values.put("id", cal.getId());

                // Upsert keyed by the entry id; a null photo_id or recipe_id is stored as NULL.
                int nUpdates = m_db.update("calendar", values, "id=?", new String[]{cal.getId()});

                if (nUpdates == 0) {
                    m_db.insert("calendar", null, values);
                }// if

                m_db.setTransactionSuccessful();

            } finally {
                m_db.endTransaction();
            }

        } // synchronized
    }

    /**
     * Runs under the caller's lock. ingredient_hash links the item to cached parses in
     * preparsed_ingredients.
     */
    private void insertRecipeItem(String id, ClassResult cr ) {

        checkOpen();

        ContentValues values = new ContentValues();
        values.put("recipe_id", id);                                                        // 1
        values.put("confidence", cr.getConfidence());                                       // 2
        values.put("freetext", cr.getText());                                               // 3
        values.put("type", cr.getClassification().toValue());                               // 4
        values.put("ordinal", cr.getOrdinal() );                                            // 5
        values.put("id", cr.getId());                                                       // 6
        // The hash is computed from the item text, so items with the same text share one cached
        // parse.
        values.put("ingredient_hash", ParsedIngredient.toHash(cr.getText()));

        m_db.insert("recipe_items", null, values);
    }


    /**
     * Scaled items are stored without an ingredient hash.
     */
    private void insertRecipeItemScaled(String id, ClassResult cr ) {

        checkOpen();

        ContentValues values = new ContentValues();
        values.put("recipe_id", id);                  // 1
        values.put("confidence", cr.getConfidence()); // 2
        values.put("freetext", cr.getText());         // 3
        values.put("type", cr.getClassification().toValue()); // 4
        values.put("ordinal", cr.getOrdinal() );      // 5
        values.put("id", cr.getId());

        m_db.insert("recipe_items_scaled", null, values);
    }

    /**
     * Counts search rows, which addAllRecipesToFTS compares with the number of live recipes.
     */
    private int getFTSRecipeCount() {
        checkOpen();

        String q = "SELECT count(recipe_id) FROM search";
        Cursor cursor = m_db.rawQuery(q, new String[]{});
        int count = 0;

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return(count);
    }
    public boolean addAllRecipesToFTS() {

        synchronized (ChefTapDBAdapter.dbLock) {
            // The rebuild runs only when the two counts differ; for example, 120 live recipes
            // against 118 search rows clears and refills the table and returns true.
            if ( getRecipeCount() != getFTSRecipeCount() ) {

                deleteAllRecipesFromFTS();
                checkOpen();

                // All recipes are loaded in full before the transaction starts.
                ArrayList<Recipe> recipes = getAllRecipes();
                m_db.beginTransaction();
                try {
                    for (Recipe recipe : recipes) {
                        saveRecipeToFTS( recipe );
                    }

                    m_db.setTransactionSuccessful();
                } finally {

                    m_db.endTransaction();

                }// try

                return true;
            }// if
        }
        // Equal counts leave the table as it is and return false.
        return false;
    }


    /*
     * Return all recipes that are not deleted
     */
    private ArrayList<Recipe> getAllRecipes() {
        synchronized (ChefTapDBAdapter.dbLock) {
            checkOpen();

            // Only recipes without a deletion date. The ids are collected and the cursor closed
            // before each recipe is loaded, because each load runs queries of its own.
            String q = "SELECT id from recipes WHERE date_deleted IS NULL";
            Cursor cursor = m_db.rawQuery(q, new String[]{});

            //noinspection CollectionDeclaredAsConcreteClass
            ArrayList<String> recipeIds = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    recipeIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();

            return getRecipes(recipeIds);
        }
    }


    public ArrayList<Recipe> getRecipes( ArrayList<String> recipeIds ) {
        synchronized (ChefTapDBAdapter.dbLock) {
            ArrayList<Recipe> recipes = new ArrayList<>();

            for ( String id : recipeIds ) {
                // Ids that no longer load are skipped, so the result can be shorter than the
                // input.
                Recipe r = getRecipe( id );
                if (r != null)  {
                    recipes.add(r);
                }
            }

            return recipes;
        }
    }


    public Recipe getRecipeNoItems(String id, boolean bMetaOnly ) {
        // The public overload always saves a dirty recipe back after loading it.
        return getRecipeNoItems(id, bMetaOnly, false);
    }


    // Get a recipe and its relative data.
    private Recipe getRecipeNoItems(String id, boolean bMetaOnly, boolean bDirtyIsOkForNow) {

        // bMetaOnly skips calendar entries and related ids; bDirtyIsOkForNow turns off the
        // save-back. A null id returns null before any lock is taken.
        if ( id == null ) {
            return null;
        }// if

        synchronized (ChefTapDBAdapter.dbLock) {
            checkOpen();

            Recipe recipe = null;
            String q = "SELECT favorite, date_deleted, date_modified, date_added, source_url, source, id, title, has_issues, import_type, title_confirmed, date_viewed, now_cooking, date_prepared, notes, public_guid, permalink, scale_factor, last_meal_slot FROM recipes WHERE id=?";
            // The Recipe constructor reads this row. Photos and tags are attached whatever the
            // mode.
            Cursor cursor = m_db.rawQuery(q, new String[]{id});

            if (cursor.moveToFirst()) {
                recipe = new Recipe(m_context, cursor, bMetaOnly);
                recipe.setPhotos(getPhotos(recipe.getId(m_context)));
                recipe.setTags(getTagsInRecipe(recipe.getId(m_context)), false);
                if ( !bMetaOnly ) {
                    recipe.setCalendarEntries(getDatesPrepared(recipe.getId(m_context)));
                    recipe.setRelatedRecipes(getRelatedRecipeIds(recipe.getId(m_context)));
                }
            }

            cursor.close();

            // save the recipe again if it came back dirty...
            if ( recipe != null && recipe.isDirty() && !bDirtyIsOkForNow) {
                // A recipe that comes back dirty is written straight back, tags first. Save paths
                // pass bDirtyIsOkForNow so that saveRecipeNoItems, saveRecipeMeta and this method
                // do not call one another without end.
                saveTags( recipe.getId( m_context), recipe.getTags());
                saveRecipeNoItems(recipe);
            }

            return recipe;
        }// synchronized
    }// getRecipeNoItems(String)

    private void initClassResultColumns(Cursor cursor)
    {
        // The column indexes are cached; any that were missing (-1) on an earlier
        // cursor are looked up again on this one.
        if(m_sClassResultColumns != null)
        {
            for(String key : m_sClassResultColumns.keySet())
            {
                if(m_sClassResultColumns.get(key) == -1)
                    m_sClassResultColumns.put(key, cursor.getColumnIndex(key));
            }
            return;
        }
        // Built once from the first cursor. A cursor without a column, such as getClassResult's,
        // which omits ingredient_hash, stores -1, and a later cursor that has the column fills it
        // in.
        m_sClassResultColumns = new HashMap<String, Integer>();
        m_sClassResultColumns.put("id", cursor.getColumnIndex("id"));
        m_sClassResultColumns.put("confidence", cursor.getColumnIndex("confidence"));
        m_sClassResultColumns.put("freetext", cursor.getColumnIndex("freetext"));
        m_sClassResultColumns.put("type", cursor.getColumnIndex("type"));
        m_sClassResultColumns.put("ordinal", cursor.getColumnIndex("ordinal"));
        m_sClassResultColumns.put("ingredient_hash", cursor.getColumnIndex("ingredient_hash"));
    }
    /**
     * Returns the cached index of the named column, or -1 if the cursor does not have it.
     * @param cursor
     * @param test column name
     * @return the column index
     */
    private int getClassResultColumnIndex(Cursor cursor, String test)
    {
        // rebuild the columns if we are missing something.
        initClassResultColumns(cursor);

        // The index comes from the cache, not from this cursor, so it fits only queries that share
        // the cached column order.
        return m_sClassResultColumns.get(test);
    }
    /**
     * Reads the database for just a recipe item, a classification result
     *
     * @param id
     * @return the item, or null if not found
     */
    public ClassResult getClassResult(String id)
    {
        if(TextUtils.isEmpty(id))
        {
            return null;
        }

        ClassResult ret = null;

        // this SQL does NOT attempt to read the hash
        String sql = "SELECT id, confidence, freetext, type, ordinal FROM recipe_items where id=? LIMIT 1";

        String[] columns = new String[]{ id };

        Cursor c = m_db.rawQuery(sql, columns);

        if (c.moveToFirst())
        {
            String s = c.getString(getClassResultColumnIndex(c, "freetext"));
            ClassResult.CLASSES type = ClassResult.CLASSES.fromValue(
                    c.getInt(getClassResultColumnIndex(c, "type")));
            float confidence = c.getFloat(getClassResultColumnIndex(c, "confidence"));
            // A stored confidence of 0 is read back as 0.99.
            if (confidence == 0)
                confidence = .99f;
            String rid = c.getString(getClassResultColumnIndex(c, "id"));
            int order = c.getInt(getClassResultColumnIndex(c, "ordinal"));

            // Built without an ingredient hash, since the query does not select one.
            ret = new ClassResult(s, type, confidence, rid);
            ret.setOrdinal( order );
        }
        c.close();

        return ret;
    }
    /**
     * Loads a recipe with its items and scaled items.
     *
     * @param id
     * @return the recipe, or null if not found or the database is corrupt
     */
    public Recipe getRecipe(String id)
    {
        if(id == null)
            return null;
        synchronized(dbLock) {
            checkOpen();

            // Uses the public overload, so dirty metadata is saved back before the items are read.
            Recipe recipe = getRecipeNoItems(id, false);
            
            if (recipe == null)
                return null;

            try
            {
                ArrayList<ClassResult> items = new ArrayList<ClassResult>();

                // Get each item that is from this recipe
                String sql = "SELECT id, confidence, freetext, type, ordinal, ingredient_hash FROM recipe_items where recipe_id=? ORDER BY ordinal ASC";

                String[] columns = new String[]{id};

                boolean reload = false;
                Cursor c = m_db.rawQuery(sql, columns);
                if (c.moveToFirst())
                {
                    while (!c.isAfterLast())
                    {
                        String s = c.getString(getClassResultColumnIndex(c, "freetext"));
                        ClassResult.CLASSES type = ClassResult.CLASSES.fromValue(
                                c.getInt(getClassResultColumnIndex(c, "type")));
                        float confidence = c.getFloat(getClassResultColumnIndex(c, "confidence"));
                        if (confidence == 0)
                            confidence = .99f;
                        String rid = c.getString(getClassResultColumnIndex(c, "id"));
                        int order = c.getInt(getClassResultColumnIndex(c, "ordinal"));

                        String ingredientHash = null;
                        try
                        {
                            // A database without the ingredient_hash column leaves a cached index
                            // of -1, and reading it throws; that marks the column as missing.
                            ingredientHash = c.getString(getClassResultColumnIndex(c, "ingredient_hash"));
                        }
                        catch(Throwable t)
                        {
                            Log.e("ChefTapDBAdapter", "The ingredient_hash column doesn't exist!!!", t);

                            reload = true;
                        }
                        ClassResult item = new ClassResult(s, type, confidence, rid, ingredientHash);
                        item.setOrdinal( order );

                        items.add(item);

                        c.moveToNext();
                    }
                }
                c.close();

                // Add the missing column
                if(reload)
                    try
                    {
                        // Adds the missing column once; the next initClassResultColumns call
                        // replaces the cached -1 with the real index.
                        m_db.execSQL("ALTER TABLE recipe_items ADD COLUMN ingredient_hash TEXT");
                    }
                    catch(Throwable t)
                    {
                        Log.e("ChefTapDBAdapter", "Unable to upgrade recipe_items for preparsed ingredients: " + t.getMessage());
                    }

                recipe.setRecipe(items);

                // Multi-line non-entity items are split back into single lines after loading.
                expandNonEntities(recipe);

                // Scaled items
                items = new ArrayList<ClassResult>();

                // Get each item that is from this recipe
                sql = "SELECT id, confidence, freetext, type, ordinal FROM recipe_items_scaled where recipe_id=? ORDER BY ordinal ASC";

                columns = new String[]{id};

                c = m_db.rawQuery(sql, columns);
                if (c.moveToFirst())
                {
                    while (!c.isAfterLast())
                    {
                        // Scaled items look up columns on this cursor directly and keep a stored
                        // confidence of 0 unchanged.
                        String s = c.getString(c.getColumnIndex("freetext"));
                        ClassResult.CLASSES type = ClassResult.CLASSES.fromValue(
                                c.getInt(c.getColumnIndex("type")));
                        float confidence = c.getFloat(c.getColumnIndex("confidence"));
                        String rid = c.getString(c.getColumnIndex("id"));
                        int order = c.getInt(c.getColumnIndex("ordinal"));

                        ClassResult item = new ClassResult(s, type, confidence, rid);
                        item.setOrdinal(order);

                        items.add(item);

                        c.moveToNext();
                    }
                }
                c.close();

                recipe.setRecipeScaled(items);
            }
            catch(SQLiteDatabaseCorruptException t)
            {
                // Only a corrupt-database error is caught, turning the load into null; other
                // failures propagate to the caller.
                Log.e("ChefTapDBAdapter", "Corrupt Database!", t);
                Log.e("ChefTapDBAdapter", "Corrupt recipe: " + recipe.toString());

                return (null);
            }

            return recipe;
        }

    }

    /**
     * Reads a single recipe item by id.
     *
     * @param id
     * @return the item, or null if not found
     */
    private ClassResult getRecipeItem(String id)
    {
        // saveProduct passes raw user text here as the id, so text matching no item simply gives
        // null.
        if(TextUtils.isEmpty(id))
        {
            return null;
        }

        ClassResult ret = null;

        String sql = "SELECT id, confidence, freetext, type, ordinal FROM recipe_items where id=? ORDER BY ordinal ASC";

        String[] columns = new String[]{ id };

        Cursor c = m_db.rawQuery( sql, columns );

        if( c.moveToFirst() )
        {
            String s = c.getString(getClassResultColumnIndex(c, "freetext"));
            ClassResult.CLASSES type = ClassResult.CLASSES.fromValue(
                    c.getInt(getClassResultColumnIndex(c, "type")));
            float confidence = c.getFloat(getClassResultColumnIndex(c, "confidence"));
            if(confidence == 0)
                confidence = .99f;
            String rid = c.getString(getClassResultColumnIndex(c, "id"));
            int order = c.getInt(getClassResultColumnIndex(c, "ordinal"));

            ret = new ClassResult(s, type, confidence,rid);
            ret.setOrdinal( order );
        }
        c.close();

        return ret;
    }
    /**
     * Every calendar entry for the recipe, newest preparation date first, whatever its deletion
     * date.
     */
    private ArrayList<CalendarEntry> getDatesPrepared(String id)
    {
        checkOpen();
        String sql =
                "SELECT id, recipe_id, photo_id, notes, date_prepared, date_added, date_modified, date_deleted " +
                        "FROM calendar WHERE recipe_id=? ORDER BY date_prepared DESC";

        String[] columns = new String[]{ id };

        Cursor c = m_db.rawQuery( sql, columns );

        ArrayList<CalendarEntry> items = new ArrayList<CalendarEntry>();

        if( c.moveToFirst() )
        {
            while( !c.isAfterLast() )
            {
                CalendarEntry entry = new CalendarEntry(c);
                items.add(entry);
                c.moveToNext();
            }
        }
        c.close();

        return items;
    }
    
    
    public ArrayList<String> getRecipeIds()
    {
        ArrayList<String> ids = new ArrayList<String>();
        
        // Live recipe ids only; repairSyncList uses them to find recipes without a sync row.
        String sql = "SELECT id FROM recipes WHERE date_deleted IS NULL";

        Cursor c = m_db.rawQuery( sql, new String[] {} );

        if( c.moveToFirst() )
        {
            do{
                ids.add(c.getString(0));
            }while( c.moveToNext() );
        }
        c.close();

        return ids;
    }

    public int getPhotoCount()
    {
        checkOpen();
        // Counts live photos; getRandomPhoto uses the count to pick an offset.
        String sql = "SELECT count(*) FROM recipe_photos where date_deleted IS NULL";

        Cursor c = m_db.rawQuery( sql, new String[] {} );

        int cnt = 0;
        if( c.moveToFirst() )
        {
            cnt = c.getInt( 0 );
        }
        c.close();
        return cnt;
    }
    /**
     * Returns a random photo if any exist.
     * @return the photo, or null if there are none
     */
    public Photo getRandomPhoto()
    {
        int cnt = getPhotoCount();
        if( cnt == 0)
            return null;

        // find a random one
        SecureRandom pickr = new SecureRandom();
        // The remainder ranges from -(cnt-1) to cnt-1 and abs folds it into 0..cnt-1. For example,
        // cnt 5 and nextInt -13 give -3, then offset 3, the fourth live photo.
        int pick = Math.abs( pickr.nextInt() % cnt );

        String sql = "SELECT is_main, photo_id, file_name, recipe_id, source, date_added, date_deleted " +
                "FROM recipe_photos WHERE date_deleted IS NULL LIMIT 1 OFFSET ?";

        String[] columns = new String[]{ Integer.toString( pick)  };

        // An offset that finds no row leaves the result null.
        Cursor c = m_db.rawQuery( sql, columns );

        Photo ret = null;
        if( c.moveToFirst() )
            ret = new Photo( c );
        c.close();

        return ret;
    }

    public ArrayList<Photo> getPhotos()
    {
        checkOpen();
        // Live photos across all recipes, in the order SQLite returns them.
        String sql = "SELECT is_main, photo_id, file_name, recipe_id, source, date_added, date_deleted " +
                "FROM recipe_photos where date_deleted IS NULL";

        Cursor c = m_db.rawQuery( sql, new String[] { } );

        ArrayList<Photo> items = new ArrayList<Photo>();

        if( c.moveToFirst() )
        {
            while( c.isAfterLast() == false)
            {
                Photo photo = new Photo(c);
                items.add(photo);
                c.moveToNext();
            }
        }
        c.close();

        return items;
    }

    private ArrayList<Photo> getPhotos(String id)
    {
        checkOpen();
        // Live photos of one recipe only.
        String sql = "SELECT is_main, photo_id, file_name, recipe_id, source, date_added, date_deleted " +
                "FROM recipe_photos where recipe_id = ? AND date_deleted IS NULL";

        Cursor c = m_db.rawQuery( sql, new String[] { id } );

        ArrayList<Photo> items = new ArrayList<>();

        if( c.moveToFirst() )
        {
            while( c.isAfterLast() == false)
            {
                Photo photo = new Photo(c);

                items.add(photo);

                c.moveToNext();
            }
        }
        c.close();

        return items;
    }

    /**
     * Looks up a photo object for the given photo id.
     * @param id
     * @return the photo, or null if not found
     */
    public Photo getPhoto(String id)
    {
        if(id == null)
            return null;
        synchronized(dbLock) {
            checkOpen();

            // Deleted photos are found too, since there is no date_deleted filter.
            String sql = "SELECT is_main, photo_id, file_name, recipe_id, source, date_added, date_deleted " +
                    "FROM recipe_photos where photo_id = ? LIMIT 1";

            Cursor c = m_db.rawQuery(sql, new String[]{id});

            Photo item = null;

            if (c.moveToFirst()) {
                item = new Photo(c);
            }
            c.close();

            return item;
        }

    }

    /**
     * Saves a photo, inserting it if it does not exist yet.
     *
     * @param photo
     * @param refreshRecipe - whether to refresh the photo's recipe in the main view
     */
    public void savePhoto( Photo photo, boolean refreshRecipe)
    {
        if(photo == null)
            return;
        checkOpen();

        ContentValues values = new ContentValues();
        values.put("is_main", photo.isMain() ? 1 : 0);
        values.put("recipe_id", photo.getRecipeId());
        values.put("file_name", photo.getFilename());
        values.put("photo_id", photo.getId());
        // date_added comes from the photo, while date_modified is always set to now.
        values.put("date_added", photo.getDateAdded().getDBTime());

        DBTime now = new DBTime();
        values.put("date_modified", now.getDBTime());

        DBTime deleteTime = photo.getDateDeleted();
        // The deletion date is written either way, so saving a photo without one clears any stored
        // date_deleted.
        values.put("date_deleted", deleteTime == null ? null : deleteTime.getDBTime());

        // update, otherwise insert
        int cntUpdated = m_db.update("recipe_photos", values, "photo_id=?", new String[]{photo.getId()});
        // Upsert keyed by photo_id.
        if (cntUpdated == 0)
        {
            m_db.insert("recipe_photos", null, values);
        }

        // Read with bDirtyIsOkForNow because saveRecipeNoItems calls this method, and a save-back
        // here would call it again.
        Recipe recipe = getRecipeNoItems(photo.getRecipeId(), true, true);
        if ((recipe != null) && refreshRecipe)
            MainActivity.updateRecipe(recipe, m_context);
    }

    /**
     * Does not just set the delete date, but removes permanently.
     * @param photo
     */
    public void deletePhotoPermanantly(Photo photo)
    {
        // Drops the media_id row before the null check; removeMediaListItem itself returns early
        // on null.
        removeMediaListItem(photo);
        if(photo == null)
            return;
        synchronized(dbLock) {
            checkOpen();

            // The row is removed outright, unlike deletePhoto, which stamps date_deleted.
            m_db.execSQL("DELETE FROM recipe_photos WHERE photo_id = ?",
                    new Object[]{photo.getId()});

            photo.delete(m_context);

            // Uses the public overload, so a dirty recipe is saved back. The result can be null
            // when the recipe is gone, and it is still passed to the main screen.
            Recipe recipe = getRecipeNoItems(photo.getRecipeId(), true);

            MainActivity.updateRecipe(recipe, m_context);
        }

    }

    public void deletePhotoPermanantly(String photoId)
    {
        Photo photo = getPhoto(photoId);
        deletePhotoPermanantly(photo);
    }

    /**
     * Marks a photo deleted by setting its date_deleted value.
     */

    public void deletePhoto( Photo photo, boolean refreshRecipe)
    {
        synchronized(dbLock) {
            if (photo == null) {
                return;
            }
            checkOpen();

            // Soft delete: the row stays with date_deleted set, which getPhotos and getPhotoCount
            // filter out.
            m_db.execSQL("UPDATE recipe_photos SET date_deleted = ? WHERE photo_id = ?",
                    new Object[]{new DBTime().getDBTime(), photo.getId()});

            photo.delete(m_context);
            // Marks the media_id row deleted, so needsSync notices the change through its deletion
            // date.
            updateMediaListItem(photo, true);

            if (refreshRecipe)
                MainActivity.updateRecipe(getRecipeNoItems(photo.getRecipeId(), true), m_context);
        }
    }

    public void deletePhoto( String id, boolean refreshRecipe)
    {
        Photo photo = getPhoto(id);
        deletePhoto(photo, refreshRecipe);
    }

    /**
     * Example: ids [a, b] build "... IN (?,?)" bound to [now, a, b]. Only date_deleted changes,
     * with no media row or file updates.
     */
    public void deletePhotos( ArrayList<String> ids)
    {
        synchronized(dbLock) {
            checkOpen();
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE recipe_photos SET date_deleted = ? WHERE photo_id IN (");
            // One placeholder per id
            for (int i = 0; i < ids.size(); i++) {
                sb.append("?");
                if (i < ids.size() - 1)
                    sb.append(",");
            }
            sb.append(")");

            String sql = sb.toString();

            // The delete date followed by the ids
            ArrayList<String> vals = new ArrayList<String>();
            vals.add(new DBTime().getDBTime());
            vals.addAll(ids);

            String[] strs = new String[0];
            strs = vals.toArray(strs);

            m_db.execSQL(sql, strs);
        }
    }

    /**
     * Maps every recipe_photos photo id to its recipe id.
     */
    public HashMap<String,String> getPhotoIds()
    {
        synchronized (dbLock)
        {
            checkOpen();
            // The single column string expands to two selected columns, so index 0 is photo_id and
            // index 1 is recipe_id. Deleted photos are included.
            Cursor c = m_db.query( "recipe_photos", new String[] { "photo_id, recipe_id" }, null, null, null, null,null);

            HashMap<String,String> ids = new HashMap<>();

            if( c.moveToFirst() )
            {
                do{
                    String key = c.getString( 0 );
                    String recipeId = c.getString( 1 );

                    ids.put(key, recipeId);
                }while( c.moveToNext() );
            }
            c.close();

            return ids;
        }

    }

    /**
     * Turns a cursor whose first column is a recipe id into list items, loading metadata only, and
     * closes the cursor at the end.
     */
    private ArrayList<RecipeListItem> loadRecipeList( Cursor c, String filter, int requiredCount)
    {
        ArrayList<RecipeListItem> items = new ArrayList<RecipeListItem>();

        c.moveToFirst();
        while( c.isAfterLast() == false )
        {
            // With requiredCount 2 from the AND-category query, a recipe whose count column is 1,
            // tagged with only one of two categories, is skipped.
            boolean bUse = true;

            // When a count is given, only rows whose "count" column matches are used
            if(requiredCount > 0 && c.getInt(c.getColumnIndex("count")) != requiredCount)
                bUse = false;

            if(bUse) {
                String id = c.getString( 0 );
                Recipe recipe = getRecipeNoItems(id, true);
                // Category queries do not filter on deletion, so deleted recipes and ids that no
                // longer load are dropped here.
                if (recipe != null && recipe.getDateDeleted() == null)
                {
                    RecipeListItem item = new RecipeListItem(m_context, recipe);
                    items.add(item);
                }

                // Show loading progress on the splash screen
                if (items.size() % 101 == 0) {
                    int mod = items.size() % 4;
                    switch (mod) {
                        case 0: {
                            SplashActivity.sendStatus(m_context, "Loading recipes...");
                            break;
                        }
                        case 1: {
                            SplashActivity.sendStatus(m_context, "Loading recipes.. ");
                            break;
                        }
                        case 2: {
                            SplashActivity.sendStatus(m_context, "Loading recipes.  ");
                            break;
                        }
                        case 3: {
                            SplashActivity.sendStatus(m_context, "Loading recipes   ");
                            break;
                        }
                    }
                }
            }
            c.moveToNext();
        }
        c.close();

        return items;
    }
    public ArrayList<RecipeListItem> getRecipeListByViewed()
    {
        synchronized (dbLock)
        {
            try
            {
                checkOpen();

                // Most recently viewed first; SQLite sorts a NULL date_viewed last in descending
                // order.
                String sql = "SELECT id FROM recipes WHERE date_deleted IS NULL ORDER BY date_viewed DESC";

                Cursor c = m_db.rawQuery(sql, new String[]{});

                return loadRecipeList(c, "com.cheftap.filter_viewed", -1);
            }catch(IllegalStateException ex)
            {
                Log.w("ChefTapDBAdapter", ex);

                // Reopen the database and try again
                try
                {
                    // On IllegalStateException the method pauses 50 ms, reopens and calls itself
                    // again, with no retry limit. Any other failure is logged and null is
                    // returned.
                    Thread.sleep(50);
                }
                catch(InterruptedException iEx){};

                open();

                return getRecipeListByViewed();
            }
            catch( Throwable t)
            {
                Log.e( "ChefTapDBAdapter", "DB error", t);
            }
            return null;
        }

    }

    public ArrayList<RecipeListItem> getRecipeListByNotViewed()
    {
        synchronized (dbLock)
        {
            try {
                checkOpen();

                // Ascending order puts recipes that were never viewed, with a NULL date_viewed,
                // first.
                String sql = "SELECT id FROM recipes WHERE date_deleted IS NULL ORDER BY date_viewed ASC";

                Cursor c = m_db.rawQuery(sql, new String[]{});

                return loadRecipeList(c, "com.cheftap.filter_not_viewed", -1);
            }catch(IllegalStateException ex)
            {
                Log.w("ChefTapDBAdapter", ex);
                try
                {
                    Thread.sleep(50);
                }
                catch(InterruptedException iEx){};

                open();

                return getRecipeListByNotViewed();
            }
            catch( Throwable t)
            {
                Log.e( "ChefTapDBAdapter", "DB error", t);
            }
            return null;
        }

    }

    /**
     * Deletes another stored recipe with the same source url and content, if one exists.
     *
     * @param recipe
     * @return the sync item of the deleted recipe, or null if there was no duplicate
     */
    public SyncListItem replaceDuplicate( Recipe recipe)
    {
        synchronized (dbLock)
        {
            checkOpen();

            // Candidates share the source URL and have no deletion date.
            Cursor c = m_db.rawQuery( "SELECT id FROM recipes WHERE source_url=? AND date_deleted IS NULL",
                    new String[] { recipe.getSourceURL() });

            if( c.moveToFirst() )
            {
                do{
                    Recipe clone = getRecipe(c.getString(0));
                    // A duplicate must have a different id, compared ignoring case, and an
                    // identical string form.
                    if(clone.getId(m_context).toLowerCase().equals( recipe.getId(m_context).toLowerCase() )==false
                            && clone.toString().equals(recipe.toString()))
                    {
                        // The sync item is read before deleteRecipe rewrites the sync row with a
                        // deletion date. Only the first duplicate found is removed.
                        SyncListItem item = getSyncItem(clone.getId(m_context));
                        deleteRecipe(clone);
                        c.close();
                        return item;
                    }
                }while( c.moveToNext() );
            }
            c.close();
            return null;
        }
    }

    /**
     * Deletes recipes that have the same title and content as another stored recipe.
     */
    public void scrubLocalDuplicates()
    {
        // Scans every recipe, deleted ones included, looking for titles that occur more than once.
        checkOpen();

        // Collect the titles that occur more than once
        HashMap<String,String> titles = new HashMap<>();
        ArrayList<String> dupedTitles = new ArrayList<>();

        Cursor c = m_db.rawQuery( "SELECT id, title FROM recipes", new String[] {} );
        if( c.moveToFirst() )
        {
            do{
                String id = c.getString(0);
                String title = c.getString(1);
                // put returns the id already held for that title, so a title seen three times is
                // added to dupedTitles twice.
                if(titles.put(title, id) != null)
                    dupedTitles.add(title);
            }while( c.moveToNext() );
        }
        c.close();

        for(String title : dupedTitles)
        {
            ArrayList<Recipe> recipes = new ArrayList<>();
            Cursor rc = m_db.rawQuery( "SELECT id FROM recipes WHERE title=?", new String[] { title } );
            if( rc.moveToFirst() )
            {
                do{
                    recipes.add(getRecipe(rc.getString(0)));
                }while( rc.moveToNext() );
            }
            rc.close();

            // Delete each recipe whose content matches one still left in the list
            for(int i = recipes.size() - 1; i > -1; i--)
            {
                // Example: recipes A, B and C with identical content. C is popped and matches A
                // and B, so deleteRecipe runs for it once per match; then B matches A and is
                // deleted; A, first in query order, is kept.
                Recipe recipe = recipes.remove(i);
                for(Recipe other : recipes)
                {
                    if( recipe.toString().equals(other.toString()) )
                        deleteRecipe(recipe);
                }
            }
        }
    }

    /**
     * The same test as replaceDuplicate, without deleting anything.
     */
    public boolean isDuplicateRecipe( Recipe recipe)
    {
        synchronized (dbLock)
        {
            checkOpen();
            boolean bDuplicate = false;

            Cursor c = m_db.rawQuery( "SELECT id FROM recipes WHERE source_url=? AND date_deleted IS NULL",
                    new String[] { recipe.getSourceURL() });

            if( c.moveToFirst() )
            {
                do{
                    String id = c.getString(0);
                    Recipe clone = getRecipe(id);
                    if(clone.getId(m_context).toLowerCase().equals( recipe.getId(m_context).toLowerCase() )==false)
                    {
                        if( clone.toString().equals(recipe.toString()) )
                        {
                            bDuplicate = true;
                            break;
                        }
                    }
                }while( c.moveToNext() );
            }
            c.close();
            return bDuplicate;
        }

    }

    /**
     * Checks whether a recipe with this url (and title, if given) is already stored or queued.
     * A stored match gets its date_added refreshed and is saved again.
     */
    public boolean isDuplicateRecipe( String url, String title, boolean skipURLQueue )
    {
        // A null or blank URL is reported as a duplicate.
        if((url == null) || (url.trim().length() == 0 )) return true;

        synchronized(dbLock) {
            checkOpen();

            ContentValues values = new ContentValues();
            // The update doubles as the duplicate test. It refreshes date_added on every live
            // recipe with this URL (and title, when one is given), and any affected row means a
            // duplicate.
            values.put("date_added", new DBTime().getDBTime());

            boolean bDupedURL;
            if(title != null){
                bDupedURL = m_db.update("recipes", values, "source_url=? AND title=? AND date_deleted IS NULL", new String[]{url,title}) > 0;
            }else{
                bDupedURL = m_db.update("recipes", values, "source_url=? AND date_deleted IS NULL", new String[]{url}) > 0;
            }

            // Otherwise a URL already waiting in the import queue also counts, unless skipURLQueue
            // is set.
            if(!bDupedURL && !skipURLQueue) {
                Cursor cursor = m_db.rawQuery("SELECT url from url_queue WHERE url=?",
                        new String[]{url});
                bDupedURL = cursor.getCount() > 0;
                cursor.close();
            }

            // The first matching stored recipe is saved again, so its metadata, sync row and main
            // screen entry pick up the refreshed date_added. A match that exists only in the queue
            // finds no recipe row.
            if(bDupedURL) {
                Log.i("ChefTapDBAdapter", "Duplicate recipe: " + url);
                Cursor cursor = null;
                if (title != null)
                    cursor = m_db.query("recipes", new String[]{"id"}, " source_url=? AND title=? AND date_deleted IS NULL", new String[]{url, title}, null, null, null);
                else
                    cursor = m_db.query("recipes", new String[]{"id"}, " source_url=? AND date_deleted IS NULL", new String[]{url}, null, null, null);
                if (cursor.moveToFirst()) {
                    Recipe recipe = null;
                    String id = cursor.getString(0);
                    try {
                        recipe = getRecipeNoItems(id, false);
                        saveRecipeNoItems(recipe);
                    } catch (Throwable t) {
                        Log.w("ChefTapDBAdapter", t);
                    }
                }
                cursor.close();
            }
            return bDupedURL;
        }
    }

    public ArrayList<RecipeListItem> getRecipeListByRecent() {
        synchronized (dbLock) {
            try {
                checkOpen();
                // Most recently prepared first.
                return loadRecipeList(m_db.rawQuery("SELECT id FROM " +
                                "recipes WHERE date_deleted IS NULL " +
                                "ORDER BY date_prepared DESC",
                        new String[]{}), "com.cheftap.filter_recent", -1);
            } catch (IllegalStateException e) {
                Log.w("ChefTapDBAdapter", e);
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e1) {
                }

                open();
                return getRecipeListByRecent();
            } catch (Throwable e) {
                com.tormedor.cheftap.logging.Log.e("ChefTapDBAdapter", "DB error", e);
                return null;
            }
        }
    }

    public ArrayList<RecipeListItem> getRecipeListByNew() {
        synchronized (dbLock) {
            try {
                checkOpen();
                // Newest date_added first. isDuplicateRecipe refreshes date_added, which moves a
                // reimported recipe to the top of this list.
                return loadRecipeList(m_db.rawQuery("SELECT id FROM " +
                                "recipes WHERE date_deleted IS NULL " +
                                "ORDER BY date_added DESC",
                        new String[]{}), "com.cheftap.filter_new", -1);
            } catch (IllegalStateException e) {
                Log.w("ChefTapDBAdapter", e);
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e1) {
                }

                open();
                return getRecipeListByNew();
            } catch (Throwable e) {
                com.tormedor.cheftap.logging.Log.e("ChefTapDBAdapter", "DB error", e);
                return null;
            }
        }
    }

    public ArrayList<RecipeListItem> getRecipeListByFavorites() {
        synchronized (dbLock) {
            try {
                checkOpen();
                // favorite DESC puts favorites before the rest; the order inside each group is
                // whatever SQLite returns.
                return loadRecipeList(m_db.rawQuery("SELECT id FROM " +
                                "recipes WHERE date_deleted IS NULL " +
                                "ORDER BY favorite DESC",
                        new String[]{}), "com.cheftap.filter_favorite", -1);
            } catch (IllegalStateException e) {
                Log.w("ChefTapDBAdapter", e);

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e1) {
                }

                open();
                return getRecipeListByFavorites();
            } catch (Throwable e) {
                com.tormedor.cheftap.logging.Log.e("ChefTapDBAdapter", "DB error", e);
                return null;
            }
        }
    }

    public ArrayList<RecipeListItem> getRecipeListByA2Z() {
        synchronized (dbLock) {
            try {
                checkOpen();
                // Title order uses SQLite's default binary collation, so uppercase titles sort
                // before lowercase ones.
                return loadRecipeList(m_db.rawQuery("SELECT id " +
                                " FROM recipes WHERE date_deleted IS NULL " +
                                "ORDER BY title",
                        new String[]{}), "com.cheftap.filter_a_z", -1);
            } catch (IllegalStateException e) {
                Log.w("ChefTapDBAdapter", e);

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e1) {
                }

                open();
                return getRecipeListByA2Z();
            } catch (Throwable e) {
                com.tormedor.cheftap.logging.Log.e("ChefTapDBAdapter", "DB error", e);
                return null;
            }
        }
    }

    public ArrayList<RecipeListItem> getRecipeListByNowCooking() {
        synchronized (dbLock) {
            checkOpen();
            // Recipes with any now_cooking value. Unlike the lists above, this one has no
            // reopen-and-retry.
            return loadRecipeList(m_db.rawQuery("SELECT id FROM " +
                            "recipes WHERE date_deleted IS NULL " +
                            "AND now_cooking IS NOT NULL",
                    new String[]{}), "com.cheftap.filter_now_cooking", -1);
        }
    }

    public void clearNowCooking() {
        synchronized (dbLock) {
            // Every recipe is cleared and saved first, then the main screen is updated from
            // freshly loaded full copies.
            ArrayList<RecipeListItem> items = getRecipeListByNowCooking();
            for (RecipeListItem item : items) {
                item.clearNowCooking();
                saveRecipeMeta(item.getRecipe(), true);
            }
            for (RecipeListItem item : items) {
                MainActivity.updateRecipe(getRecipeNoItems(item.getId(), false), m_context);
            }
        }
    }

    public int getRecipeCount() {
        // null categories means counting all live recipes.
        return getRecipeAndCountByCategory(null);
    }

    public int getRecipeAndCountByCategory(ArrayList<String> categories) {
        synchronized (dbLock) {
            checkOpen();
            int count = 0;

            // A null or empty list, a blank first entry, or "ALL" in any case counts every live
            // recipe.
            if (categories == null || categories.size() == 0 ||
                    categories.get(0).trim().length() == 0 ||
                    categories.get(0).equalsIgnoreCase("ALL")) {

                Cursor cursor = m_db.rawQuery("SELECT count(id) FROM recipes" +
                        " WHERE date_deleted IS NULL", new String[0]);
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
                return count;
            }

            StringBuilder sql = new StringBuilder("SELECT recipe_id, count(tag_id) as count FROM recipe_tags WHERE tag_id IN (");
            for (int i = 0; i < categories.size(); i++) {
                sql.append("?");
                if (i < categories.size() - 1)
                    sql.append(",");
            }
            sql.append(") GROUP BY recipe_id");

            String[] categoryArray = categories.toArray(new String[1]);
            Cursor cursor = m_db.rawQuery(sql.toString(), categoryArray);
            if (cursor.moveToFirst()) {
                do {
                    // A recipe counts only when it matched every category. For [a, b], a recipe
                    // tagged a and b has count 2 and counts; one tagged only a does not.
                    if (cursor.getInt(cursor.getColumnIndex("count")) == categories.size()) {
                        count++;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return count;
        }
    }

    public int getRecipeOrCountByCategory(ArrayList<String> categories) {
        synchronized (dbLock) {
            checkOpen();
            int count = 0;
            // Same shortcut as the AND count, except categories must not be null here.
            if (categories.size() == 0 ||
                    categories.get(0).trim().length() == 0 ||
                    categories.get(0).equalsIgnoreCase("ALL")) {

                Cursor cursor = m_db.rawQuery("SELECT count(id) FROM recipes" +
                        " WHERE date_deleted IS NULL", new String[0]);
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
                return count;
            }

            StringBuilder sql = new StringBuilder("SELECT DISTINCT recipe_id FROM recipe_tags WHERE tag_id IN (");
            for (int i = 0; i < categories.size(); i++) {
                sql.append("?");
                if (i < categories.size() - 1)
                    sql.append(",");
            }
            sql.append(") GROUP BY recipe_id");

            String[] categoryArray = categories.toArray(new String[1]);
            Cursor cursor = m_db.rawQuery(sql.toString(), categoryArray);
            if (cursor.moveToFirst()) {
                // getCount gives the number of distinct recipes tagged with at least one of the
                // categories.
                count = cursor.getCount();
            }
            cursor.close();
            return count;
        }
    }

    public ArrayList<RecipeListItem> getRecipeListByAndCategory(ArrayList<String> categories) {
        synchronized (dbLock) {
            checkOpen();

            StringBuilder sql = new StringBuilder("SELECT recipe_id, count(tag_id) as count FROM recipe_tags WHERE tag_id IN (");
            for (int i = 0; i < categories.size(); i++) {
                sql.append("?");
                if (i < categories.size() - 1)
                    sql.append(",");
            }
            sql.append(") GROUP BY recipe_id");

            // The SQL above is built before this check and goes unused on the shortcut path, which
            // lists every recipe row and leaves loadRecipeList to drop deleted ones.
            if (categories.size() == 0 ||
                    categories.get(0).trim().length() == 0 ||
                    categories.get(0).equalsIgnoreCase("ALL")) {

                return loadRecipeList(m_db.rawQuery("SELECT id FROM recipes", new String[0]),
                        "com.cheftap.filter_category_and", -1);
            } else {
                String[] categoryArray = categories.toArray(new String[1]);
                Cursor cursor = m_db.rawQuery(sql.toString(), categoryArray);
                // Passing the category count makes loadRecipeList keep only recipes tagged with
                // all of the categories.
                return loadRecipeList(cursor, "com.cheftap.filter_category_and", categories.size());
            }
        }
    }

    public ArrayList<RecipeListItem> getRecipeListByOrCategory(ArrayList<String> categories) {
        synchronized (dbLock) {
            checkOpen();

            StringBuilder sql = new StringBuilder("SELECT DISTINCT recipe_id FROM recipe_tags WHERE tag_id IN (");
            for (int i = 0; i < categories.size(); i++) {
                sql.append("?");
                if (i < categories.size() - 1)
                    sql.append(",");
            }
            sql.append(") GROUP BY recipe_id");

            if (categories.size() == 0 ||
                    categories.get(0).trim().length() == 0 ||
                    categories.get(0).equalsIgnoreCase("ALL")) {

                return loadRecipeList(m_db.rawQuery("SELECT id FROM recipes", new String[0]),
                        "com.cheftap.filter_category_or", -1);
            } else {
                String[] categoryArray = categories.toArray(new String[1]);
                Cursor cursor = m_db.rawQuery(sql.toString(), categoryArray);
                // No count filter: any recipe with at least one of the tags is listed once.
                return loadRecipeList(cursor, "com.cheftap.filter_category_or", -1);
            }
        }
    }

    public boolean saveURLQueueItem(URLQueueItem item) {
        synchronized (dbLock) {
            try {
                checkOpen();
                // Plain insert. A failure such as a repeated id is logged, and the method still
                // returns true.
                m_db.execSQL("INSERT INTO url_queue (" +
                                "id, " +
                                "url, " +
                                "image, " +
                                "is_recipe, " +
                                "recipe_box, " +
                                "attempts) " +
                                "VALUES (?,?,?,?,?,?)",
                        new Object[]{
                                item.id,
                                item.url,
                                item.image,
                                item.is_recipe ? 1 : 0,
                                item.is_box ? 1 : 0,
                                item.attempts
                        });
            } catch(Throwable t) {
                Log.e("ChefTapDBAdapter", "Unable to add URL to download queue", t);
            }
            return true;
        }
    }

    public void saveURLQueueItems(ArrayList<URLQueueItem> items) {
        synchronized (dbLock) {
            checkOpen();
            // One transaction for the whole batch. Failures inside saveURLQueueItem are swallowed,
            // so the other inserts still commit.
            m_db.beginTransaction();
            try {
                for (URLQueueItem item : items)
                    saveURLQueueItem(item);
                m_db.setTransactionSuccessful();
            } finally {
                m_db.endTransaction();
            }
        }
    }

    public int getURLQueueCount() {
        int count = 0;
        synchronized (dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery("SELECT count(*) FROM url_queue",
                    new String[0]);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        try {
            // Adds files in the import folder whose names end in txt and do not start with "._";
            // for example, 3 queued URLs and 2 such files give 5. The folder is created if
            // missing.
            File dir = new File(PermissionManager.getInternalDirectory(m_context) + "/ChefTap/import");
            dir.mkdirs();
            File[] recipes = dir.listFiles((dir1, name) -> !name.startsWith("._") && name.endsWith("txt"));
            if (recipes != null) {
                count += recipes.length;
            }
        } catch(Throwable e) {
            Log.w("ChefTapDBAdapter", e);
        }
        return count;
    }

    public URLQueueItem getNextURLToImport() {
        URLQueueItem item = null;
        synchronized (dbLock) {
            checkOpen();
            // OFFSET count-1 picks the last row in SQLite's scan order, since no ORDER BY is
            // given. An empty queue gives no row and a null result.
            Cursor cursor = m_db.rawQuery("SELECT id, " +
                    "url, " +
                    "image, " +
                    "is_recipe, " +
                    "recipe_box, " +
                    "attempts" +
                    " from url_queue" +
                    " LIMIT 1 OFFSET (SELECT count(*) " +
                    "FROM url_queue) " +
                    "- 1", new String[0]);
            if (cursor.moveToFirst()) {
                item = new URLQueueItem(
                        cursor.getString(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("url")),
                        cursor.getString(cursor.getColumnIndex("image")),
                        cursor.getInt(cursor.getColumnIndex("is_recipe")) == 1,
                        cursor.getInt(cursor.getColumnIndex("recipe_box")) == 1,
                        cursor.getInt(cursor.getColumnIndex("attempts"))
                );
            }
            cursor.close();
            if (item != null) {
                item.dump("Next URL to import...");
            }
        }
        return item;
    }

    public Cursor getNextURLToImportCursor() {
        synchronized (dbLock) {
            checkOpen();
            // Same selection as getNextURLToImport; the caller closes the cursor.
            return m_db.rawQuery("SELECT id, " +
                            "url, " +
                            "image, " +
                            "is_recipe, " +
                            "recipe_box, " +
                            "attempts" +
                            " from url_queue" +
                            " LIMIT 1 OFFSET (SELECT count(*) " +
                            "FROM url_queue) " +
                            "- 1", new String[0]
            );
        }
    }

    public void removeURLQueueItem(String itemID) {
        synchronized (dbLock) {
            try {
                if (itemID != null) {
                    checkOpen();
                    m_db.execSQL("DELETE from url_queue" +
                            " WHERE id = ?", new String[]{itemID});
                }
            } catch(Throwable t) {
                Log.w("ChefTapDBAdapter", t);
                // A failed delete is retried once after checkOpen, and a second failure is only
                // logged.
                checkOpen();
                try {
                    m_db.execSQL("DELETE from url_queue" +
                            " WHERE id = ?", new String[]{itemID});
                } catch(Throwable t2) {
                    Log.w("ChefTapDBAdapter", t2);
                }
            }
        }
    }

    public void removeURLQueueItem(URLQueueItem item) {
        if (item != null) {
            synchronized (dbLock) {
                item.dump("Removing from DB....");
                removeURLQueueItem(item.id);
            }
        }
    }

    public void incrementURLQueueItem(URLQueueItem item) {
        try {
            synchronized (dbLock) {
                if (item != null) {
                    checkOpen();
                    ContentValues cv = new ContentValues();
                    // The object's counter is raised first and the new value written, so the
                    // object and its row stay in step.
                    item.attempts++;
                    cv.put("attempts", item.attempts);
                    m_db.update("url_queue", cv, "id=?", new String[]{item.id});
                }
            }
        } catch(Throwable t) {
            Log.e("ChefTapDBAdapter", "unable to increment URL import attempt!", t);
        }
    }

    public void incrementURLQueueItem(String id) {
        try {
            synchronized (dbLock) {
                if (id != null) {
                    checkOpen();
                    // Reads the stored count and writes it back one higher, for example 2 becomes
                    // 3. An unknown id changes nothing.
                    Cursor cursor = m_db.query("url_queue", new String[]{"attempts"}, "id=?", new String[]{id}, null, null, null);
                    if (cursor.moveToFirst()) {
                        int attempts = cursor.getInt(0);
                        ContentValues cv = new ContentValues();
                        attempts++;
                        cv.put("attempts", attempts);
                        m_db.update("url_queue", cv, "id=?", new String[]{id});
                    }
                    cursor.close();
                }
            }
        } catch(Throwable t) {
            Log.e("ChefTapDBAdapter", "unable to increment URL import attempt!", t);
        }
    }

    public static void clearImportURLs(Context context) {
        synchronized (dbLock) {
            // Static entry point for callers without an adapter. It fetches the shared instance,
            // opening the databases if needed.
            ChefTapDBAdapter.getInstance(context).clearImportURLs();
        }
    }

    public void clearImportURLs() {
        Log.i("ChefTapDBAdapter", "Clearing import URLS...");
        synchronized (dbLock) {
            checkOpen();
            m_db.execSQL("DELETE FROM url_queue");
        }
    }

    public ArrayList<Tag> getTagsInRecipe(String recipeID) {
        synchronized (dbLock) {
            checkOpen();
            // Soft-deleted tags are excluded, and the results are ordered by tag text with binary
            // collation.
            Cursor cursor = m_db.rawQuery(
                    "SELECT id, tag_text, date_created, date_deleted, date_modified, recipe_id FROM recipe_tags rt " +
                        " JOIN tags t ON rt.tag_id = t.id " +
                        "WHERE rt.recipe_id = ? " +
                        " AND t.date_deleted IS NULL " +
                        "ORDER BY tag_text",
                    new String[]{recipeID});
            ArrayList<Tag> tags = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    tags.add(new Tag(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return tags;
        }
    }

    public int getTagCount(Tag tag) {
        synchronized (dbLock) {
            // Counts link rows, including links to recipes that are marked deleted.
            Cursor cursor = m_db.rawQuery(
                    "SELECT count(*) FROM recipe_tags " +
                            "WHERE tag_id = ?",
                    new String[]{tag.getId()});
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            return count;
        }
    }

    public ArrayList<Tag> getTagsNotInRecipe(String recipeID) {
        synchronized (dbLock) {
            checkOpen();
            // For each live tag, the subquery lists that tag's recipes, and the tag is kept when
            // this recipe is not among them.
            Cursor cursor = m_db.rawQuery(
                    "SELECT DISTINCT id, tag_text, date_created, date_deleted, date_modified FROM tags t WHERE " +
                            "? NOT IN (SELECT recipe_id FROM recipe_tags WHERE tag_id = t.id) " +
                            "AND t.date_deleted IS NULL " +
                            "ORDER BY tag_text",
                            new String[]{recipeID});
            ArrayList<Tag> tags = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    tags.add(new Tag(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return tags;
        }
    }

    public Tag getTag(String id) {
        synchronized (dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery("SELECT id, tag_text, date_created, date_deleted, date_modified FROM tags t " +
                            "WHERE t.date_deleted IS NULL " +
                            " AND id=?",
                    new String[]{id});
            Tag tag = null;
            // A soft-deleted tag is returned as null.
            if (cursor.moveToFirst()) {
                tag = new Tag(cursor);
            }
            cursor.close();
            return tag;
        }
    }

    public ArrayList<Tag> getTags() {
        synchronized (dbLock) {
            checkOpen();
            // Live tags in case-insensitive text order.
            Cursor cursor = m_db.rawQuery(
                    "SELECT id, tag_text, date_created, date_deleted, date_modified FROM tags t " +
                            "WHERE t.date_deleted IS NULL " +
                            "ORDER BY tag_text COLLATE NOCASE",
                    new String[0]);
            ArrayList<Tag> tags = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    tags.add(new Tag(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return tags;
        }
    }

    // Merges tags whose text differs only by case.
    public void repairTags() {
        // Works from the end of the list: x is popped, and every remaining tag whose text matches
        // it ignoring case is removed and merged into x.
        ArrayList<Tag> tags = getTags();
        while (tags.size() > 0) {
            Tag x = tags.remove(tags.size() - 1);
            boolean firstTagMatch = false;
            for (int i = tags.size() - 1; i > -1; i--) {
                if (x.getTagText().toLowerCase().equals(tags.get(i).getTagText().toLowerCase())) {
                    Tag y = tags.remove(i);
                    // Same id: every row for that id is deleted and one row inserted again with
                    // x's text and fresh dates, only for the first such match. Each recipe with
                    // the tag is then saved again with date_modified bumped.
                    if (y.getId().equals(x.getId())) {
                        if (!firstTagMatch) {
                            firstTagMatch = true;
                            m_db.execSQL("DELETE FROM tags WHERE id = ?", new String[] {y.getId()});
                            m_db.execSQL("INSERT INTO tags(id, tag_text, date_created, date_modified)" +
                                            "VALUES(?,?,?,?)",
                                    new Object[]{x.getId(), x.getTagText(), new DBTime().getDBTime(), new DBTime().getDBTime()});
                            ArrayList<String> aryID = new ArrayList<>(); aryID.add(x.getId());
                            ArrayList<RecipeListItem> recipes = getRecipeListByOrCategory(aryID);
                            for(RecipeListItem tmp : recipes) {
                                saveRecipeMeta(tmp.getRecipe(), true);
                            }
                            // The config_changed broadcast lets listeners reload their tag lists.
                            Intent relistTags = new Intent("com.tormedor.cheftap.config_changed");
                            m_context.sendBroadcast(relistTags);
                        }
                    } else {
                        // Different id: y's tag row is deleted, but its recipe_tags links remain,
                        // so the lookup below still finds y's recipes. Each recipe is retagged
                        // with x and saved, and saveTags rewrites its links.
                        m_db.execSQL("DELETE FROM tags WHERE id = ?", new String[]{y.getId()});
                        ArrayList<String> aryID = new ArrayList<>();
                        aryID.add(y.getId());
                        ArrayList<RecipeListItem> recipeIds = getRecipeListByOrCategory(aryID);
                        Recipe r;
                        for(RecipeListItem recipeId : recipeIds) {
                            r = recipeId.getRecipe();
                            r.removeTag(y);
                            r.addTag(x);
                            this.saveRecipeNoItems(r);
                        }
                        Intent relistTags = new Intent("com.tormedor.cheftap.config_changed");
                        m_context.sendBroadcast(relistTags);
                    }
                }
            }
        }
    }

    public ArrayList<Tag> getDeletedTags() {
        synchronized (dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery(
                    "SELECT id, tag_text, date_created, date_deleted, date_modified FROM tags t " +
                            "WHERE t.date_deleted IS NOT NULL",
                    new String[0]);
            ArrayList<Tag> tags = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    tags.add(new Tag(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return tags;
        }
    }

    /**
     * Tags with the given ids, whether or not they are soft-deleted, ordered by text.
     */
    public ArrayList<Tag> getTags(ArrayList<String> categories) {
        synchronized (dbLock) {
            checkOpen();
            StringBuilder sql = new StringBuilder("SELECT id, tag_text, date_created, date_deleted, date_modified FROM tags WHERE id IN (");
            for (int i = 0; i < categories.size(); i++) {
                sql.append("?");
                if (i < categories.size() - 1)
                    sql.append(",");
            }
            sql.append(") ORDER BY tag_text");

            ArrayList<Tag> tags = new ArrayList<>();

            // Same "ALL" or blank shortcut as the category queries, returning every live tag.
            if (categories.size() == 0
                    || categories.get(0).trim().length() == 0
                    || categories.get(0).equalsIgnoreCase("ALL")) {
                return getTags();
            } else {
                String[] categoryArray = categories.toArray(new String[0]);
                Cursor cursor = m_db.rawQuery(sql.toString(), categoryArray);
                if (cursor.moveToFirst()) {
                    do {
                        tags.add(new Tag(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return tags;
        }
    }

    public void saveTags(String recipeID, ArrayList<Tag> tags) {
        synchronized (dbLock) {
            checkOpen();
            // Links are cleared first. addTags then resolves each tag to the id of an existing tag
            // with the same text ignoring case, and the inserts below use those ids.
            m_db.execSQL("DELETE FROM recipe_tags WHERE recipe_id = ?", new Object[]{recipeID});
            addTags(tags);
            for (Tag tag : tags) {
                m_db.execSQL("INSERT INTO recipe_tags(recipe_id, tag_id)" +
                                "VALUES(?,?)",
                        new Object[]{recipeID, tag.getId()});
            }
            // Updates the sync row, then refreshes the main screen with a read that skips the
            // dirty save-back.
            updateSyncListItem(recipeID);
            MainActivity.updateRecipe(getRecipeNoItems(recipeID, false, true), m_context);
        }
    }

    public void addTag(String recipeID, Tag tag) {
        synchronized (dbLock) {
            checkOpen();
            // The link uses the resolved id, which may belong to an existing tag with the same
            // text.
            String id = addTag(tag);
            m_db.execSQL("INSERT INTO recipe_tags(recipe_id, tag_id)" +
                            "VALUES(?,?)",
                    new Object[]{recipeID, id});
        }

        // The broadcast is sent after the lock is released. Nothing checks whether this link
        // already existed before inserting it.
        Intent relistTags = new Intent("com.tormedor.cheftap.config_changed");
        m_context.sendBroadcast(relistTags);
    }

    public String addTag(Tag tag) {
        synchronized (dbLock) {
            checkOpen();
            String id = tag.getId();
            // Matching ignores case and soft-deleted tags. For example, adding "soup" when a live
            // "Soup" exists returns that tag's id and inserts nothing.
            Cursor cursor = m_db.rawQuery("SELECT id FROM tags WHERE lower(tag_text) = lower(?) AND date_deleted IS NULL", new String[]{tag.getTagText()});
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndex("id"));
            } else {
                // A new tag keeps the id it already carries and gets creation and modification
                // dates of now; the broadcast goes out only in this case.
                m_db.execSQL("INSERT INTO tags(id, tag_text, date_created, date_modified)" +
                                "VALUES(?,?,?,?)",
                        new Object[]{tag.getId(), tag.getTagText(), new DBTime().getDBTime(), new DBTime().getDBTime()});
                Intent relistTags = new Intent("com.tormedor.cheftap.config_changed");
                m_context.sendBroadcast(relistTags);
            }
            cursor.close();
            return id;
        }
    }

    public void addTags(ArrayList<Tag> tags) {
        synchronized (dbLock) {
            checkOpen();
            m_db.beginTransaction();
            try {
                for (Tag tag : tags) {
                    // Each tag object takes the resolved id, so later link inserts use it.
                    tag.setId(addTag(tag));
                }
                m_db.setTransactionSuccessful();
            } finally {
                m_db.endTransaction();
            }
        }
    }

    /*
     * Interface to the recipe database
     *
     */

	public void editTag(Tag tag) {
		synchronized(dbLock) {
			checkOpen();
			// Renames in place and bumps date_modified, which needsSync reads from the tags table.
			m_db.execSQL("UPDATE tags SET tag_text=?, date_modified=? WHERE id=?",
					new Object[] { tag.getTagText(), new DBTime().getDBTime(), tag.getId() });
			// Every recipe carrying the tag is saved again without bumping its date_modified.
			notifyTagChange(tag);

			Intent intent = new Intent("com.tormedor.cheftap.config_changed");
			m_context.sendBroadcast(intent);
		}
	}

	public void editTag(Tag oldTag, Tag newTag) {
		synchronized(dbLock) {
			checkOpen();
			// The same id means a plain rename through editTag(Tag).
			if (oldTag.getId().equals(newTag.getId())) {
				editTag(newTag);
			} else {
				// A new id also rewrites the tag's primary id and moves every recipe link to it.
				m_db.execSQL("UPDATE tags SET tag_text=?, id=?, date_modified=? WHERE id=?",
						new Object[] { newTag.getTagText(), newTag.getId(), new DBTime().getDBTime(), oldTag.getId() });
				m_db.execSQL("UPDATE recipe_tags SET tag_id=? WHERE tag_id=?",
						new Object[] { newTag.getId(), oldTag.getId() });
				notifyTagChange(newTag);

				Intent intent = new Intent("com.tormedor.cheftap.config_changed");
				m_context.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Force a resave of all recipes with this tag
	 *
	 * @param tag
	 */
	private void notifyTagChange(Tag tag) {
		synchronized(dbLock) {
			// Resave each recipe with this tag
			ArrayList<String> categories = new ArrayList<String>();
			categories.add(tag.getId());
			// An AND query with one category lists exactly the recipes carrying this tag.
			ArrayList<RecipeListItem> items = getRecipeListByAndCategory(categories);
			for (RecipeListItem item : items) {
				if (item.getRecipe() != null) {
					// dateModifiedDirty is false, so the recipes' modification dates stay
					// unchanged.
					saveRecipeMeta(item.getRecipe(), false);
				}
			}
		}
	}

	public void deleteTag(Tag tag) {
		synchronized(dbLock) {
			checkOpen();
			ArrayList<String> categories = new ArrayList<String>();
			categories.add(tag.getId());
			// Recipes are saved again with date_modified bumped before their links are removed, so
			// sync sees them as changed.
			ArrayList<RecipeListItem> items = getRecipeListByOrCategory(categories);
			for (RecipeListItem item : items) {
				saveRecipeMeta(item.getRecipe(), true);
			}

			m_db.execSQL("DELETE FROM recipe_tags WHERE tag_id = ?", new Object[] { tag.getId() });
			// The tag row stays with date_deleted set, but its links are gone.
			m_db.execSQL("UPDATE tags SET date_deleted=?, date_modified=? WHERE id = ?",
					new Object[] { new DBTime().getDBTime(), new DBTime().getDBTime(), tag.getId() });

			Intent intent = new Intent("com.tormedor.cheftap.config_changed");
			m_context.sendBroadcast(intent);
		}
	}

	/**
	 * Permanently delete the tag
	 *
	 * @param tag
	 */
	public void permantlyDeleteTag(Tag tag) {
		// deleteTag saves the recipes again and removes the links first; the row itself is removed
		// in a second locked step.
		deleteTag(tag);
		synchronized(dbLock) {
			checkOpen();
			m_db.execSQL("DELETE FROM tags WHERE id=?", new Object[] { tag.getId() });
		}
	}

	public void deleteTags(String recipeId) {
		synchronized(dbLock) {
			checkOpen();
			// Only this recipe's links are removed; the tag rows remain.
			m_db.execSQL("DELETE FROM recipe_tags WHERE recipe_id = ?", new Object[] { recipeId });
		}
	}

	/**
	 * Get the ids of a recipe recorded as being related
	 *
	 * @param recipeId
	 * @return
	 */
	public ArrayList<String> getRelatedRecipeIds(final String recipeId) {
		final ArrayList<String> relatedIds = new ArrayList<String>();

		synchronized(dbLock) {
			checkOpen();
			final Cursor c = m_db.rawQuery(
					"SELECT related_recipe_id FROM related_recipes WHERE recipe_id = ?",
					new String[]{recipeId});
			// Order is whatever SQLite returns; an unknown recipe gives an empty list.
			if (c.moveToFirst()) {
				do {
					relatedIds.add(c.getString(0));
				} while (c.moveToNext());
			}
			c.close();
		}

		return relatedIds;
	}

	/**
	 * Save the recorded ids as being related for a recipe.
	 * Replaces all previous saved related recipes ids
	 *
	 * @param recipeId
	 * @param relatedRecipeIds
	 */
	public void saveRelatedRecipes(final String recipeId, ArrayList<String> relatedRecipeIds) {
		synchronized(dbLock) {
			checkOpen();
			// Replaces the whole related set: old rows are deleted and each id inserted again.
			m_db.execSQL("DELETE FROM related_recipes WHERE recipe_id = ?", new Object[]{recipeId});
			for (String related_id : relatedRecipeIds) {
				m_db.execSQL("INSERT INTO related_recipes(recipe_id, related_recipe_id) VALUES(?,?)",
						new Object[]{recipeId, related_id});
			}
		}
	}

	/**
	 * Get the food menu
	 *
	 * @param id
	 * @return
	 */
	public FoodMenu getFoodMenu(String id) {
		FoodMenu foodMenu = null;
		synchronized(dbLock) {
			checkOpen();
			// If several rows share the id, the last one read wins.
			Cursor c = m_db.rawQuery("SELECT * FROM food_menus WHERE id=?", new String[]{id});
			if (c.moveToFirst()) {
				do {
					foodMenu = new FoodMenu(c, this);
				} while(c.moveToNext());
			}
			c.close();
		}
		// A menu that reports itself dirty after loading is saved back once the lock is released.
		if (foodMenu != null && foodMenu.isDirty()) {
			saveFoodMenu(foodMenu);
		}
		return foodMenu;
	}

	public ArrayList<FoodMenu> getFoodMenus(boolean isIncludingDeleted) {
		ArrayList<FoodMenu> foodMenus = new ArrayList<FoodMenu>();
		synchronized(dbLock) {
			checkOpen();
			String selectStatement = "SELECT* FROM food_menus";
			// ORDER BY ordinal applies only when deleted menus are excluded.
			if (!isIncludingDeleted) {
				selectStatement += " WHERE date_deleted IS NULL ORDER BY ordinal";
			}
			Cursor c = m_db.rawQuery(selectStatement, new String[0]);
			if (c.moveToFirst()) {
				do {
					FoodMenu foodMenu = new FoodMenu(c, this);
					foodMenus.add(foodMenu);
					// Dirty menus are saved while the cursor is still open.
					if (foodMenu.isDirty()) {
						saveFoodMenu(foodMenu);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		return foodMenus;
	}

	/**
	 * Save a food menu
	 *
	 * @param foodMenu
	 */
	public void saveFoodMenu(FoodMenu foodMenu) {
		synchronized(dbLock) {
			checkOpen();
			saveFoodMenuInternal(foodMenu);
		}
	}

	/**
	 * Save a list of food menus
	 *
	 * @param foodMenus
	 */
	public void saveFoodMenus(List<FoodMenu> foodMenus) {
		synchronized(dbLock) {
			checkOpen();
			for (FoodMenu foodMenu : foodMenus) {
				saveFoodMenuInternal(foodMenu);
			}
		}
	}

	/**
	 * Save a food menu without touching locks
	 *
	 * @param foodMenu
	 */
	private void saveFoodMenuInternal(FoodMenu foodMenu) {
		ContentValues values = new ContentValues();
		// Upsert keyed by id. date_deleted is written as NULL when absent, so saving a menu
		// without a deletion date clears a stored one.
		values.put("id", foodMenu.getId());
		values.put("name", foodMenu.getName());
		values.put("ordinal", foodMenu.getOrdinal());
		values.put("last_meal_slot", foodMenu.getLastMealSlotId());
		values.put("date_added", foodMenu.getDateCreated().getDBTime());
		values.put("date_modified", foodMenu.getDateModified().getDBTime());
		if (foodMenu.getDateDeleted() != null) {
			values.put("date_deleted", foodMenu.getDateDeleted().getDBTime());
		} else {
			values.putNull("date_deleted");
		}

		int rowsAffected = m_db.update("food_menus", values, "id=?", new String[] { foodMenu.getId() } );
		if (rowsAffected == 0) {
			m_db.insert("food_menus", null, values);
		}

		// Also save all the menu items
		for (FoodMenuItem menuItem : foodMenu.getItems()) {
			// Each item is saved through saveFoodMenuItem, which takes the same lock again.
			saveFoodMenuItem(menuItem);
		}

		// Marked clean only after the menu row and every item are written.
		foodMenu.setDirty(false);
	}

	/**
	 * Get the menu items
	 *
	 * @param menuId
	 *
	 * @return
	 */
	public ArrayList<FoodMenuItem> getFoodMenuItems(String menuId) {
		ArrayList<FoodMenuItem> foodMenuItems = new ArrayList<FoodMenuItem>();
		synchronized(dbLock) {
			checkOpen();
			// Live items of the menu in position order.
			Cursor c = m_db.rawQuery("SELECT * FROM food_menu_items WHERE menu_id=? and date_deleted IS NULL ORDER BY position", new String[]{menuId});
			if (c.moveToFirst()) {
				do {
					FoodMenuItem menuItem = new FoodMenuItem(c);
					foodMenuItems.add(menuItem);
				} while (c.moveToNext());
			}
			c.close();
		}
		return foodMenuItems;
	}

	/**
	 * Save the food menu item
	 *
	 * @param foodMenuItem
	 */
	public void saveFoodMenuItem(FoodMenuItem foodMenuItem) {
		synchronized(dbLock) {
			checkOpen();

			ContentValues values = new ContentValues();
			values.put("id", foodMenuItem.getId());
			values.put("menu_id", foodMenuItem.getMenuId());
			// The type is stored as the enum ordinal, so reordering that enum would change the
			// meaning of rows already stored.
			values.put("item_type", foodMenuItem.getType().ordinal());
			values.put("item_id", foodMenuItem.getItemId());
			values.put("position", foodMenuItem.getPosition());
			values.put("date_added", foodMenuItem.getDateCreated().getDBTime());
			values.put("date_modified", foodMenuItem.getDateModified().getDBTime());
			if (foodMenuItem.getDateDeleted() != null) {
				values.put("date_deleted", foodMenuItem.getDateDeleted().getDBTime());
			} else {
				values.putNull("date_deleted");
			}

			// Upsert keyed by the item id.
			int rowsAffected = m_db.update("food_menu_items", values, "id=?", new String[]{foodMenuItem.getId()});
			if (rowsAffected == 0) {
				m_db.insert("food_menu_items", null, values);
			}
		}
	}

	/**
	 * Get suggested list of food menus given a query
	 * @param sQuery
	 * @return
	 */
	public ArrayList<FoodMenu> getFoodMenuSuggestions(String sQuery) {
		// The query is compared trimmed and in lowercase; a blank query returns every live menu
		// unchanged.
		String sQueryLowerCase = sQuery.trim().toLowerCase();
		ArrayList<FoodMenu> allFoodMenus = getFoodMenus(false);

		// Short-circuit
		if (TextUtils.isEmpty(sQueryLowerCase)) {
			return allFoodMenus;
		}

		// Find the matching food menus
		ArrayList<FoodMenu> orderedFoodMenus = new ArrayList<FoodMenu>();
		ArrayList<FoodMenu> foodMenusByName = new ArrayList<FoodMenu>();
		// Menus whose name contains the text are taken first and removed from the pool as found.
		// Walking backwards keeps removal from skipping entries and reverses their order.
		for (int i = allFoodMenus.size() - 1; i > -1; --i) {
			FoodMenu menuItem = allFoodMenus.get(i);
			if (menuItem.getName().toLowerCase().contains(sQueryLowerCase)) {
				foodMenusByName.add(allFoodMenus.remove(i));
			}
		}

		// Break the results into what we'll search based on
		ArrayList<Object[]> searchResults = new ArrayList<Object[]>();
		ArrayList<String> nameExactResults = new ArrayList<String>();
		ArrayList<String> favoriteExactResults = new ArrayList<String>();
		ArrayList<String> remainingExactResults = new ArrayList<String>();

		synchronized (dbLock) {

			// Query recipe ids using our search index
			checkOpen();
			String query = "SELECT recipe_id, rowid as _id,"
					+ " title as suggest_text_1, snippet(search, '[', ']', '...') as suggest_text_2,"
					+ " rowid as suggest_intent_data_id"
					+ " FROM search WHERE text MATCH ? LIMIT 50";
			// The top 50 search hits for the query, used as a prefix.
			Cursor c = m_db.rawQuery(query, new String[] { sQueryLowerCase + "*" });
			if (c.moveToFirst()) {
				do {
					final Object[] displayAttrs = { c.getString(0), c.getInt(1), c.getString(2),
							c.getString(3), c.getInt(4) };
					searchResults.add(displayAttrs);
				} while (c.moveToNext());
			}
			c.close();
		}

		// Prioritize ones which match exactly
		for (Object[] displayAttrs : searchResults) {
			// Recipe name
			String recipe_name = (String)displayAttrs[2];
			String recipe_name_lower = recipe_name.toLowerCase();
			// is_name_exact means the recipe title contains the query, not that it equals it.
			boolean is_name_exact = recipe_name_lower.contains(sQueryLowerCase);

			Recipe recipeNoItems = getRecipeNoItems((String)displayAttrs[0], true);
			if (recipeNoItems != null) {
				boolean is_favorite = recipeNoItems.isFavorite();

				// Favorite and non-favorite title matches both go to nameExactResults; favorites
				// whose title does not match get their own tier.
				if (is_name_exact && is_favorite) {
					nameExactResults.add(recipeNoItems.getId(m_context));
				} else if (is_name_exact) {
					nameExactResults.add(recipeNoItems.getId(m_context));
				} else if (is_favorite) {
					favoriteExactResults.add(recipeNoItems.getId(m_context));
				} else {
					remainingExactResults.add(recipeNoItems.getId(m_context));
				}
			}
		}

		// Match food menus for each item by quality
		for (int i = allFoodMenus.size() - 1; i > -1; --i) {
			// Each remaining menu joins orderedFoodMenus at its best tier: holding a
			// title-matching recipe, then a favorite hit, then any other hit. Menus with none stay
			// in the pool.
			FoodMenu foodMenu = allFoodMenus.get(i);
			boolean isFound = false;

			// Find exact recipe name matches
			for (String itemId : nameExactResults) {
				if (foodMenu.hasItem(itemId)) {
					orderedFoodMenus.add(allFoodMenus.remove(i));
					isFound = true;
					break;
				}
			}
			if (isFound) {
				continue;
			}

			// Find favorite recipes matches
			for (String itemId : favoriteExactResults) {
				if (foodMenu.hasItem(itemId)) {
					orderedFoodMenus.add(allFoodMenus.remove(i));
					isFound = true;
					break;
				}
			}
			if (isFound) {
				continue;
			}

			// Find remaining recipe matches
			for (String itemId : remainingExactResults) {
				if (foodMenu.hasItem(itemId)) {
					orderedFoodMenus.add(allFoodMenus.remove(i));
					break;
				}
			}
		}

		// Now see if the products match an item in the list menu
		ArrayList<FoodMenu> productResults = new ArrayList<FoodMenu>();
		// Products matching the query pull in remaining menus that contain them.
		ArrayList<Product> productSuggestions = getProductSuggestions(sQueryLowerCase);
		for (int i = allFoodMenus.size() - 1; i > -1; --i) {
			for (Product product : productSuggestions) {
				FoodMenu foodMenu = allFoodMenus.get(i);
				if (foodMenu.hasItem(product.getId())) {
					productResults.add(allFoodMenus.remove(i));
					break;
				}
			}
		}

		ArrayList<FoodMenu> returnedFoodMenus = new ArrayList<FoodMenu>();
		// Result order is menus matched by name, then by recipe, then by product; menus matching
		// nothing are left out.
		returnedFoodMenus.addAll(foodMenusByName);
		returnedFoodMenus.addAll(orderedFoodMenus);
		returnedFoodMenus.addAll(productResults);
		return returnedFoodMenus;
	}

	/**
	 * Get the list of food menus containing the item
	 *
	 * @param itemId
	 * @return
	 */
	public ArrayList<FoodMenu> getFoodMenusWithItemId(String itemId) {
		final ArrayList<FoodMenu> foodMenus = new ArrayList<FoodMenu>();
		synchronized(dbLock) {
			checkOpen();
			// One getFoodMenu call per matching live item, which may save a dirty menu while this
			// cursor is open; a menu holding the item twice appears twice.
			Cursor c = m_db.rawQuery("SELECT menu_id FROM food_menu_items WHERE date_deleted IS NULL AND item_id=?", new String[] { itemId });
			if (c.moveToFirst()) {
				do {
					String menuId = c.getString(0);
					FoodMenu foodMenu = getFoodMenu(menuId);
					if (foodMenu != null) {
						foodMenus.add(foodMenu);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		return foodMenus;
	}

	/**
	 * Check to see if the food menu item has been added in a meal plan in the future
	 *
	 * @param item
	 * @return
	 */
	public boolean isFoodMenuItemPlanned(FoodMenuItem item) {
		synchronized(dbLock) {
			// "Future" means a meal date after the start of today, so later meals today count too.
			final String dbStartToday = new DBTime().getDateStart().getDBTime();
			Cursor c;
			// Matches the item itself or its whole menu, since a meal can hold a menu as a single
			// item.
			c = m_db.rawQuery("SELECT * FROM meal_items WHERE date_deleted IS NULL" +
					" AND (item_id=? OR item_id=?) AND meal_id IN (SELECT id FROM meals" +
					" WHERE date_deleted IS NULL AND meal_date > ?)",
					new String[] { item.getItemId(), item.getMenuId(), dbStartToday });
			boolean isFound = c.moveToFirst();
			c.close();
			return isFound;
		}
	}

	/**
	 * Get a list of all the meal slots
	 *
	 * @return
	 */
	public ArrayList<MealSlot> getMealSlots(boolean is_included_deleted) {
		final ArrayList<MealSlot> mealSlots = new ArrayList<MealSlot>();

		synchronized(dbLock) {
			checkOpen();

			// Query the database
			Cursor c = null;
			// Ordered by position; deleted slots are included only when asked for.
			String sQuery = "SELECT * FROM meal_slots";
			if (!is_included_deleted) {
				sQuery += " WHERE date_deleted IS NULL";
			}
			sQuery += " ORDER BY position";
			try {
				c = m_db.rawQuery(sQuery, new String[0]);
				if (c.moveToFirst()) {
					do {
						MealSlot mealSlot = new MealSlot(c);
						mealSlots.add(mealSlot);
					} while (c.moveToNext());
				}
				c.close();
			} catch (Throwable ex) {
				Log.e("ChefTapDBAdapter", "Unable to query the meal_slot table", ex);
				// A failed query is taken to mean the table is missing. It is created and the
				// method goes on with an empty list, so the defaults follow.
				try {
					// Create the table
					String sCreateTable = "CREATE TABLE meal_slots("
							+ "id TEXT, "
							+ "name TEXT, "
							+ "position NUMERIC, "
							+ "color NUMERIC, "
							+ "date_deleted TEXT, "
							+ "date_modified TEXT, "
							+ "date_added TEXT"
							+ ");";
					m_db.execSQL(sCreateTable);
				} catch (Throwable ex2) {
					Log.e("ChefTapDBAdapter", "Unable to create the meal_slots table!", ex2);
					// If even creating the table fails, an empty list is returned without
					// defaults.
					return mealSlots;
				}
			}
		}

		// Create defaults if required
		if (mealSlots.size() == 0) {
			// With no slots, including when every slot is soft-deleted and deleted ones were
			// excluded, three defaults are created at positions 0, 1 and 2 and saved.
			MealSlot breakfastSlot = new MealSlot("Breakfast");
			breakfastSlot.setPosition(0);
			saveMealSlot(breakfastSlot);
			mealSlots.add(breakfastSlot);

			MealSlot lunchSlot = new MealSlot("Lunch");
			lunchSlot.setPosition(1);
			saveMealSlot(lunchSlot);
			mealSlots.add(lunchSlot);

			MealSlot dinnerSlot = new MealSlot("Dinner");
			dinnerSlot.setPosition(2);
			saveMealSlot(dinnerSlot);
			mealSlots.add(dinnerSlot);
		}

		return mealSlots;
	}

	/**
	 * Get a list of meals with the meal item
	 *
	 * @param mealItemId
	 * @return
	 */
	public ArrayList<Meal> getMealsWithItemId(String mealItemId) {
		ArrayList<Meal> meals = new ArrayList<Meal>();
		synchronized(dbLock) {
			checkOpen();
			// One getMeal call per matching live item, in position order.
			Cursor c = m_db.rawQuery("SELECT meal_id FROM meal_items WHERE item_id=? AND date_deleted IS NULL ORDER BY position", new String[] { mealItemId });
			if (c.moveToFirst()) {
				do {
					Meal meal = getMeal(c.getString(0));
					meals.add(meal);
				} while (c.moveToNext());
			}
			c.close();
		}
		return meals;
	}

	/**
	 * Save the meal slots
	 *
	 * @param mealSlots
	 */
	public void saveMealSlots(ArrayList<MealSlot> mealSlots) {
		synchronized(dbLock) {
			checkOpen();

			// Every existing slot is deleted first, so each update below affects nothing and the
			// table ends up holding exactly the given list.
			m_db.execSQL("DELETE FROM meal_slots");

			for (MealSlot mealSlot : mealSlots) {
				ContentValues values = new ContentValues();
				values.put("id", mealSlot.getId());
				values.put("name", mealSlot.getName());
				values.put("position", mealSlot.getPosition());
				values.put("color", mealSlot.getColor());
				if (mealSlot.getDateDeleted() != null) {
					values.put("date_deleted", mealSlot.getDateDeleted().getDBTime());
				}
				values.put("date_modified", mealSlot.getDateModified().getDBTime());
				values.put("date_added", mealSlot.getDateCreated().getDBTime());

				int rowsAffected = m_db.update("meal_slots", values, "id=?", new String[]{mealSlot.getId()});
				if (rowsAffected == 0) {
					m_db.insert("meal_slots", null, values);
				}
			}
		}
	}

	/**
	 * Save a meal slot
	 *
	 * @param mealSlot
	 */
	public void saveMealSlot(MealSlot mealSlot) {
		synchronized (dbLock) {
			checkOpen();

			ContentValues values = new ContentValues();
			values.put("id", mealSlot.getId());
			values.put("name", mealSlot.getName());
			values.put("position", mealSlot.getPosition());
			values.put("color", mealSlot.getColor());
			// Without a deletion date the column is left out, so an update keeps whatever
			// date_deleted the row already has.
			if (mealSlot.getDateDeleted() != null) {
				values.put("date_deleted", mealSlot.getDateDeleted().getDBTime());
			}
			values.put("date_modified", mealSlot.getDateModified().getDBTime());
			values.put("date_added", mealSlot.getDateCreated().getDBTime());

			int rowsAffected = m_db.update("meal_slots", values, "id=?", new String[]{mealSlot.getId()});
			if (rowsAffected == 0) {
				m_db.insert("meal_slots", null, values);
			}
		}
	}

	/**
	 * Get meal slot for id
	 *
	 * @return
	 */
	public MealSlot getMealSlot(String mealSlotId) {
		if (mealSlotId == null) {
			return null;
		}
		MealSlot mealSlot = null;
		synchronized(dbLock) {
			checkOpen();
			// Deleted slots are found too.
			final Cursor c = m_db.rawQuery("SELECT * FROM meal_slots WHERE id=?", new String[] { mealSlotId });
			if (c.moveToFirst()) {
				mealSlot = new MealSlot(c);
			}
			c.close();
		}
		return mealSlot;
	}

	/**
	 * Get the meal slot for the next meal which hasn't got any items yet
	 * @return
	 */
	public MealSlot getNextMealSlot(final DBTime date, final String lastMealSlotId) {
		// Example: slots Breakfast, Lunch and Dinner, with a Breakfast meal on the date and no
		// last slot, leave Lunch and Dinner. If the default slot is Dinner it is returned;
		// otherwise Lunch, the first by position.
		final ArrayList<MealSlot> mealSlots = getMealSlots(false);
		final ArrayList<Meal> meals = getMeals(date);
		MealSlot nextMealSlot = null;

		// Remove ones for which we've got meals
		for (int i = mealSlots.size() - 1; i > -1; --i) {
			// Only keep the last selected meal slot, if one is given
			if (lastMealSlotId != null && !lastMealSlotId.equalsIgnoreCase(mealSlots.get(i).getId())) {
				mealSlots.remove(i);
				continue;
			}

			for (Meal meal : meals) {
				if (mealSlots.get(i).getId().equalsIgnoreCase(meal.getMealSlotId())) {
					mealSlots.remove(i);
					break;
				}
			}
		}

		// If we have other slots available, give preference to whichever is the default
		if (mealSlots.size() > 0) {
			// The default slot object itself is returned when it is still free, not the matching
			// list entry.
			MealSlot preferredMealSlot = MealSlot.getDefaultMealSlot(m_context);
			boolean foundPreferred = false;
			for (MealSlot mealSlot : mealSlots) {
				if (preferredMealSlot.getId().equals(mealSlot.getId())) {
					foundPreferred = true;
					break;
				}
			}
			if (foundPreferred) {
				nextMealSlot = preferredMealSlot;
			} else {
				nextMealSlot = mealSlots.get(0);
			}
		}

		return nextMealSlot;
	}

	/**
	 * Get a list of meals modified since the date/time
	 *
	 * @param date
	 * @return
	 */
	public ArrayList<Meal> getMealsModifiedSince(final DBTime date) {
		ArrayList<Meal> meals = new ArrayList<Meal>();
		synchronized(dbLock) {
			checkOpen();
			// Includes deleted meals; the list is then sorted by the meals' natural order.
			Cursor c =  m_db.rawQuery("SELECT * FROM meals WHERE date_modified >= ?", new String[] { date.getDBTime()});
			if (c.moveToFirst()) {
				do {
					Meal meal = new Meal(c, this);
					meals.add(meal);
				} while (c.moveToNext());
			}
			c.close();
		}
		Collections.sort(meals);
		return meals;
	}
	
	/**
	 * Get a list of the meals for a date
	 * @param date
	 * @return
	 */
	public ArrayList<Meal> getMeals(final DBTime date) {
		ArrayList<Meal> meals = new ArrayList<Meal>();
		synchronized(dbLock) {
			// Passes the same date as start and end, which the overload widens to the whole day.
			meals = getMeals(date.getDateStart(), date.getDateEnd());
		}
		return meals;
	}
	
	/**
	 * Get a list of meals between these dates
	 * 
	 * @param dateStart
	 * @param dateEnd
	 * @return
	 */
	public ArrayList<Meal> getMeals(final DBTime dateStart, final DBTime dateEnd) {
		ArrayList<Meal> meals = new ArrayList<Meal>();
		synchronized(dbLock) {
			checkOpen();
			// Both ends are stretched to full days and compared inclusively; deleted meals are
			// excluded.
			final String dbStart = dateStart.getDateStart().getDBTime();
			final String dbEnd = dateEnd.getDateEnd().getDBTime();
			Cursor c = m_db.rawQuery("SELECT * FROM meals WHERE meal_date >= ? AND meal_date <= ? AND date_deleted IS NULL", new String[] { dbStart, dbEnd });
			if (c.moveToFirst()) {
				do {
					Meal meal = new Meal(c, this);
					meals.add(meal);
				} while (c.moveToNext());
			}
			c.close();
		}
		Collections.sort(meals);
		return meals;
	}
	
	/**
	 * Get this meal
	 * 
	 * @param id
	 * @return
	 */
	public Meal getMeal(final String id) {
		Meal meal = null;
		synchronized(dbLock) {
			checkOpen();
			// Deleted meals are returned too.
			Cursor c = m_db.rawQuery("SELECT * FROM meals WHERE id=?", new String[] { id });
			if (c.moveToFirst()) {
				meal = new Meal(c, this);
			}
			c.close();
		}
		return meal;
	}
	
	/**
	 * Get the meal items, such as food menu items, for this meal id
	 * 
	 * @param mealId
	 * @return
	 */
	public ArrayList<MealItem> getMealItems(final String mealId) {
		ArrayList<MealItem> mealItems = new ArrayList<MealItem>();
		synchronized(dbLock) {
			checkOpen();
			// Live items of the meal in position order.
			Cursor c = m_db.rawQuery("SELECT * FROM meal_items WHERE meal_id=? AND date_deleted IS NULL ORDER BY position", new String[] { mealId });
			if (c.moveToFirst()) {
				do {
					MealItem mealItem = new MealItem(c);
					mealItems.add(mealItem);
				} while (c.moveToNext());
			}
			c.close();
		}
		return mealItems;
	}
	
	/**
	 * Get the meal item for this id
	 * 
	 * @param mealItemId
	 * @return
	 */
	public MealItem getMealItem(final String mealItemId) {
		MealItem mealItem = null;
		synchronized(dbLock) {
			checkOpen();
			Cursor c = m_db.rawQuery("SELECT * FROM meal_items WHERE id=? AND date_deleted IS NULL LIMIT 1", new String[] { mealItemId });
			if (c.moveToFirst()) {
				mealItem = new MealItem(c);
			}
			c.close();
		}
		return mealItem;
	}
	
	/**
	 * Get the meal, if any, containing this meal item id
	 * 
	 * @param mealItemId
	 * @return
	 */
	public Meal getMealForItem(final String mealItemId) {
		Meal meal = null;
		synchronized (dbLock) {
			checkOpen();
			// Returns the meal even if it is marked deleted.
			Cursor c = m_db.rawQuery("SELECT * FROM meals WHERE id in (SELECT meal_id FROM" + 
					" meal_items WHERE id=?) LIMIT 1", new String[] { mealItemId });
			if (c.moveToFirst()) {
				meal = new Meal(c, this);
			}
			c.close();
		}
		return meal;
	}
	
	/**
	 * Check to see if the meal item has been added in a meal plan in the future
	 * 
	 * @param itemId
	 * @return
	 */
	public boolean isMealItemPlanned(final String itemId) {
		synchronized(dbLock) {
			final String dbStartToday = new DBTime().getDateStart().getDBTime();
			Cursor c = m_db.rawQuery("SELECT * FROM meal_items WHERE date_deleted IS NULL" +
					" AND item_id=? AND meal_id IN (SELECT id FROM meals" +
					" WHERE date_deleted IS NULL AND meal_date > ?)", 
					new String[] { itemId, dbStartToday });
			boolean isFound = c.moveToFirst();
			c.close();
			return isFound;
		}
	}

    public ArrayList<Meal> getFutureMealsWithItemId(String itemId) {
        ArrayList<Meal> aResult = new ArrayList<Meal>();
        synchronized (dbLock) {
            checkOpen();
            ArrayList<String> params = new ArrayList<String>();
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("SELECT * FROM meals WHERE ")
                    .append("date_deleted").append(" IS NULL AND ")
                    .append("meal_date").append(" > ? AND id IN (SELECT DISTINCT meal_id FROM ").append("meal_items")
                    .append(" WHERE ").append("date_deleted").append(" IS NULL AND ").append("item_id").append( " IN(")
                    .append("?");
            // The item id leads the IN list, and every menu holding the item is added, so a meal
            // that plans the menu as a whole counts too.
            params.add(String.valueOf(itemId));

            // Add in any FoodMenus which have this recipe
            ArrayList<FoodMenu> menus = getFoodMenusWithItemId(itemId);
            for(FoodMenu menu : menus) {
                whereBuilder.append(", ?");
                params.add(String.valueOf(menu.getId()));
            }

            // Finish off the SQL
            whereBuilder.append(")) ORDER BY ").append("meal_date").append(" ASC");
            // Example: item r1 held by menus m1 and m2 binds [start of today, r1, m1, m2] and
            // returns live meals after today's start that plan r1, m1 or m2, earliest first.
            DBTime dbNow = new DBTime().getDateStart();
            // The date parameter comes first in the query
            params.add(0, dbNow.getDBTime());

            Cursor c = m_db.rawQuery(whereBuilder.toString(), params.toArray(new String[0]));
            if(c.moveToFirst()) {
                do {
                    aResult.add(new Meal(c, this));
                } while(c.moveToNext());
            }
            c.close();
        }
        return aResult;

    }

	/**
	 * Runs under saveMeal's lock. An empty item list returns early.
	 */
	private void saveMealItems(Meal meal) {
		if(meal == null || meal.getMealItems().size() == 0) return;

		for(MealItem item : meal.getMealItems()) {
			ContentValues values = new ContentValues();
			values.put("id", item.getId());
			values.put("meal_id", item.getMealId());
			values.put("position", item.getPosition());
			values.put("leftover", item.isLeftover() ? 1 : 0);
			if(item.getLeftoverParentId() != null) {
				values.put("leftover_parent", item.getLeftoverParentId());
			} else {
				values.putNull("leftover_parent");
			}
			// Stored as the enum ordinal, as with food menu items.
			values.put("item_type", item.getType().ordinal());
			values.put("item_id", item.getItemId());
			values.put("date_added", item.getDateCreated().getDBTime());
			values.put("date_modified", item.getDateModified().getDBTime());
			if(item.getDateDeleted() != null) {
				values.put("date_deleted", item.getDateDeleted().getDBTime());
			} else {
				values.putNull("date_deleted");
			}
			// Upsert keyed by the item id.
			int nRows = m_db.update("meal_items", values, "id=?", new String[]{item.getId()});
			if(nRows == 0) {
				// Not there, insert it
				m_db.insert("meal_items", null, values);
			}

			// Check if we need to update the last meal slot for the recipe
			if(item.getType() == MealItem.Type.Recipe) {
				// Every save of a meal stamps its slot on each recipe it holds and saves that
				// recipe again with date_modified bumped.
				Recipe recipe = item.getRecipe(m_context);
				if(recipe != null) {
					recipe.setLastMealSlotId(meal.getMealSlotId());
					saveRecipeMeta(recipe, true);
				}
			}

		}
	}

	public Meal getMeal(String mealSlotId, DBTime mealDate) {
		Meal aResult = null;
		synchronized (dbLock) {
			checkOpen();
			String sql = "SELECT * FROM meals WHERE meal_slot_id=? AND meal_date >= ? AND meal_date <= ? AND date_deleted IS NULL";
			// The first live meal in this slot on the given day, or null.
			Cursor c = m_db.rawQuery(sql, new String[]{mealSlotId, mealDate.getDateStart().getDBTime(), mealDate.getDateEnd().getDBTime()});
			if(c.moveToFirst()) {
				aResult = new Meal(c, this);
			}
			c.close();
		}
		return aResult;
	}

	public void saveMeal(Meal meal) {
		if(meal == null) return;

		synchronized (dbLock) {
			checkOpen();

			ContentValues values = new ContentValues();
			values.put("id", meal.getId());
			values.put("meal_slot_id", meal.getMealSlotId());
			values.put("meal_date", meal.getMealDate().getDBTime());
			values.put("notes", meal.getNotes());
			if(meal.getDateDeleted() != null) {
				values.put("date_deleted", meal.getDateDeleted().getDBTime());
			} else {
				values.putNull("date_deleted");
			}
			values.put("date_modified", meal.getDateModified().getDBTime());
			values.put("date_added", meal.getDateCreated().getDBTime());

			// Upsert keyed by the meal id, followed by its items.
			int nRows = m_db.update("meals", values, "id=?", new String[]{meal.getId()});
			if(nRows == 0) {
				// Not there, insert it
				m_db.insert("meals", null, values);
			}

			// Save the Items
			saveMealItems(meal);
		} // Synchronization
	}

	public ArrayList<Meal> getLeftovers(Meal meal) {
		ArrayList<Meal> list = new ArrayList<Meal>();

		if(meal == null) return list;

		synchronized (dbLock) {
			checkOpen();

			String itemQueryLeftover = "SELECT DISTINCT id FROM meal_items WHERE meal_id=? ";
			// Meals holding any item whose leftover_parent is one of this meal's item ids, oldest
			// first. Only the meals are filtered by deletion, not the item rows.
			String queryLeftoverMeals = "SELECT * FROM meals WHERE date_deleted IS NULL AND id in (SELECT DISTINCT meal_id FROM meal_items WHERE leftover_parent in (" + itemQueryLeftover + ")" + ") ORDER BY meal_date";

			Cursor c = m_db.rawQuery(queryLeftoverMeals, new String[] {meal.getId()});
			if(c.moveToFirst()) {
				do {
					list.add(new Meal(c, this));
				} while(c.moveToNext());
			}
			c.close();
		} // Synch

		return list;
	}

	public ArrayList<MealItem> getLeftovers(MealItem item) {
		ArrayList<MealItem> list = new ArrayList<MealItem>();

		if(item == null) return list;

		synchronized (dbLock) {
			checkOpen();
			// Live items that name this item as their leftover parent.
			String sql = "SELECT * FROM meal_items WHERE leftover_parent =? AND date_deleted IS NULL";
			Cursor c = m_db.rawQuery(sql, new String[] {item.getId()});
			if(c.moveToFirst()) {
				do {
					list.add(new MealItem(c));
				} while(c.moveToNext());
			}
			c.close();
		}

		return list;
	}

	public ArrayList<RecipeBoxInfo> getRecipeBoxes() {
		ArrayList<RecipeBoxInfo> aResult = new ArrayList<RecipeBoxInfo>();

		synchronized (dbLock) {
			checkOpen();
			String sql = "SELECT site_code, name, user_name, password, sync_frequency, last_synced FROM recipe_boxes";
			Cursor c = m_db.rawQuery(sql, new String[]{});
			if(c.moveToFirst()) {
				do {
					aResult.add(new RecipeBoxInfo(c));
				} while(c.moveToNext());
			}
			c.close();
		}

		return aResult;
	}

	public RecipeBoxInfo getRecipeBox(String site_code) {
		RecipeBoxInfo aResult = null;
		synchronized (dbLock) {
			// The null check sits inside the lock but returns before any query.
			if(site_code == null) return aResult;
			checkOpen();
			String sql = "SELECT site_code, name, user_name, password, sync_frequency, last_synced FROM recipe_boxes WHERE site_code = ?";
			Cursor c = m_db.rawQuery(sql, new String[]{site_code});
			if(c.moveToFirst()) {
				aResult = new RecipeBoxInfo(c);
			}
			c.close();
		}
		return aResult;
	}

	public Cursor getRecipeBoxCursor(String site_code) {
		Cursor c = null;
		synchronized (dbLock) {
			try {
				// Returns null for a null code or a failed query; otherwise the caller closes the
				// cursor.
				if(site_code == null) return c;
				checkOpen();
				String sql = "SELECT site_code, name, user_name, password, sync_frequency, last_synced FROM recipe_boxes WHERE site_code = ?";
				c = m_db.rawQuery(sql, new String[]{site_code});
			} catch(Throwable t) {
				Log.w("ChefTapDBAdapter", t);
			}
		}
		return c;
	}

	public void saveRecipeBox(RecipeBoxInfo info) {
		synchronized (dbLock) {
			if(info == null) {
				Log.e("ChefTapDBAdapter", "Asked to save a null recipe box!");
				return;
			}

			checkOpen();
			// Update only: a site code without a row stays absent, because nothing is inserted.
			String sql = "UPDATE recipe_boxes SET user_name=?, password=?, sync_frequency=?, last_synced=? WHERE site_code=?";
			m_db.execSQL(sql,
					new Object[]{info.getUserName(), info.getPass(), info.getSyncFrequency(), info.getLastSyncForDB(), info.getCode()});
		}
	}

	// Returns the hosts in the import blacklist
	public ArrayList<String> getBlacklist() {
		synchronized (dbLock) {
			ArrayList<String> domains = new ArrayList<String>();
			// A failure is logged, and whatever hosts were read so far are returned.
			try {
				checkOpen();
				String sql = "SELECT host from import_blacklist";
				Cursor c = m_db.rawQuery(sql, new String[]{});
				if (c.moveToFirst()) {
					do {
						domains.add(c.getString(c.getColumnIndex("host")));
					} while (c.moveToNext());
				}
				c.close();
			} catch(Throwable t) {
				Log.e("ChefTapDBAdapter", "Unable to load blacklist", t);
			}
			return domains;
		}
	}

	public Cursor getBlacklistCursor() {
		synchronized (dbLock) {
			Cursor c = null;
			try {
				checkOpen();
				String sql = "SELECT host from import_blacklist";
				c = m_db.rawQuery(sql, new String[]{});
			} catch(Throwable t) {
				Log.e("ChefTapDBAdapter", "Unable to load blacklist", t);
			}
			// null when the query fails; the caller closes any returned cursor.
			return c;
		}
	}

	public void clearBlacklist() {
		synchronized (dbLock) {
			try {
				checkOpen();
				String sql = "DELETE from import_blacklist";
				m_db.execSQL(sql);
			} catch(Throwable t) {
				Log.e("ChefTapDBAdapter", "Unable to clear blacklist", t);
			}
		}
	}

	public void insertBlacklist(String domain) {
		if (domain == null) return;
		// Hosts are trimmed and blank ones ignored; insert failures, such as a repeated host, are
		// logged.
		domain = domain.trim();
		if (domain.length() == 0) return;
		synchronized (dbLock) {
			try {
				String sql = "INSERT INTO import_blacklist (host) VALUES (?)";
				m_db.execSQL(sql, new Object[]{domain});
			} catch (Throwable t) {
				Log.e("ChefTapDBAdapter", "Unable to insert into blacklist!", t);
			}
		}
	}

	public void dumpBlacklist() {
		// Logs every host on its own line.
		ArrayList<String> listBlacklist = getBlacklist();
		StringBuilder sb = new StringBuilder();
		sb.append("Blacklist:\n");
		for(String domain : listBlacklist) {
			sb.append(domain).append("\n");
		}
		Log.i("ChefTapDBAdapter", sb.toString());
	}

	public ArrayList<GroceryDepartment> getGroceryDepartments() {
		ArrayList<GroceryDepartment> aResult = new ArrayList<GroceryDepartment>();
		checkOpen();
		// Ordered by department name.
		String sql = "SELECT * FROM grocery_category ORDER BY name";
		Cursor c = m_db.rawQuery(sql, new String[]{});
		if (c.moveToFirst()) {
			do {
				aResult.add(new GroceryDepartment(c));
			} while (c.moveToNext());
		}
		c.close();
		return aResult;
	}

	public GroceryDepartment getGroceryDept(String id) {
		// A null or unknown id gives null.
		if (id == null) return null;

		GroceryDepartment aResult = null;
		checkOpen();
		String sql = "SELECT * FROM grocery_category WHERE id=?";
		Cursor c = m_db.rawQuery(sql, new String[]{id});
		if (c.moveToFirst()) {
			aResult = new GroceryDepartment(c);
		}
		c.close();
		return aResult;
	}

	public GroceryDepartment getGroceryDept(ClassResult cr) {
		// Only handle recipe items for now
		ClassResult.CLASSES cls = cr.getClassification();
		// Only items classified as ingredients go to the grocery classifier; anything else gets
		// the unknown department.
		if (cls != ClassResult.CLASSES.INGREDIENTS) {
			return GroceryDepartment.unknown();
		}

		// Load in the ClassResult and then try to determine it's category
		try {
			loadGroceryClassifier();
			// The classifier's class is mapped to a department by lookupGroceryDept; a classifier
			// that fails to load gives the unknown department.
			ClassResult result = m_groceryClassifier.classify(cr.getText(), false);
			return lookupGroceryDept(result.getClassification());
		} catch(IOException e) {
			Log.e("ChefTapDBAdapter", "Unable to load the grocery classifier!", e);
			return GroceryDepartment.unknown();
		}
	}

	public void loadGroceryClassifier() throws IOException {
		// Loaded once on first use, with a status message sent to the splash screen meanwhile.
		if(m_groceryClassifier == null) {
			SplashActivity.sendStatus(m_context, "Loading...");
			m_groceryClassifier = ClassifierFactory.getClassifier(m_context, ClassifierFactory.CLASSIFIER_TYPE.grocery);
		}
	}

	private GroceryDepartment lookupGroceryDept(ClassResult.CLASSES groceryClass) {
		checkOpen();
		String sql = "SELECT * FROM grocery_category WHERE classifier_value=?";
		// Departments are keyed by the ordinal of the classifier's class, so the enum order must
		// match the stored classifier_value column.
		Cursor c = m_db.rawQuery(sql, new String[]{Integer.toString(groceryClass.ordinal())});
		GroceryDepartment aResult = null;
		if (c.moveToFirst()) {
			aResult = new GroceryDepartment(c);
		}
		c.close();
		// No matching department gives the unknown one, never null.
		return aResult == null ? GroceryDepartment.unknown() : aResult;
	}

	public ClassResult.CLASSES getIngredientCategory(ClassResult cr) {
		// Only handle recipe items for now
		ClassResult.CLASSES cls = cr.getClassification();
		// The same gate as getGroceryDept, but it returns the raw class instead of a department.
		if(cls != ClassResult.CLASSES.INGREDIENTS) {
			return ClassResult.CLASSES.UNKNOWN;
		}

		// Load in the ClassResult and then try to determine it's category
		try {
			loadGroceryClassifier();
			ClassResult result = m_groceryClassifier.classify(cr.getText(), false);
			return result.getClassification();
		} catch(IOException e) {
			Log.e("ChefTapDBAdapter", "Unable to load the grocery classifier!", e);
			return ClassResult.CLASSES.UNKNOWN;
		}
	}

	public Product getProduct(String id) {
		if(id == null) return null;

		Product product = null;
		synchronized (dbLock) {
			checkOpen();
			String query = "SELECT * from products WHERE id=? LIMIT 1";
			// Deleted products are returned too; the department is resolved from category_id.
			Cursor c = m_db.rawQuery(query, new String[]{id});
			if(c.moveToFirst()) {
				product = new Product(c);
				product.setDepartment(getGroceryDept(c.getString(Product.m_sColumns.get("category_id"))), false);
			}
			c.close();
		}
		return product;
	}

	// Return the most recently used primary products in the listed departments
	public ArrayList<Product> getAllProducts() {
		ArrayList<Product> products = new ArrayList<Product>();
		synchronized(dbLock) {
			checkOpen();
			// Primary products in a fixed set of department ids, most recently used first, capped
			// at 1000.
			String query = "SELECT * from products WHERE is_primary=1 and category_id IN ('8', '10', '11', '13', '15', '16', '17', '18', '19', '20', '21', '22', '24', '27', '29', '31', '32')"
					+ " ORDER BY date_modified DESC LIMIT 1000";
			Cursor c = m_db.rawQuery(query, new String[]{});
			if(c != null) {
				if(c.moveToFirst()) {
					do {
						Product row = new Product(c);
						row.setDepartment(
								getGroceryDept(c.getString(
											Product.m_sColumns.get("category_id"))),
								false);
						products.add(row);

					} while(c.moveToNext());
				}
				c.close();
			}
		}
		return products;
	}

	/**
	 * Returns a list of product suggestions for the given user entered text
	 */
	public ArrayList<Product> getProductSuggestions(String prefix) {
		// Quick and dirty, no fancy stemming, or search pyrotechnics
		prefix = prefix.toLowerCase();

		// In order to normalize "gal" to "gallon" etc. we need to see if the first word is a known
		// package. If so, we remove that word, and check if there is anything left. If not we show
		// all the products which have that as a packagetype. Otherwise we compare on both.
		ArrayList<Product> products = new ArrayList<Product>();
		prefix = prefix.trim();
		// A blank query falls back to getAllProducts.
		if(TextUtils.isEmpty(prefix)) {
			return getAllProducts();
		}

		// Now split it up
		String[] words = prefix.split("\\s+");
		String packageType = Product.normalizePackage(words[0]);
		// A first word that normalizePackage changes becomes the package type, and the words after
		// it become the name search.
		if(packageType == words[0]) {
			// Always return the same string if no normalization was needed
			packageType = null;
		} else if(words.length > 1) {
			StringBuilder sb = new StringBuilder();
			for(int idx = 1; idx < words.length; ++idx) {
				sb.append(words[idx]).append(" ");
			}
			prefix = sb.toString().trim();
			// A remaining name shorter than two characters is dropped, leaving a search by package
			// only.
			if(prefix.length() < 2) prefix = null;
		} else {
			prefix = null;
		}

		// With neither a name nor a package, the product list stays empty.
		if(!TextUtils.isEmpty(prefix) || !TextUtils.isEmpty(packageType)) {
			synchronized(dbLock) {
				checkOpen();
				// Depending on what the user entered we have different types of queries we can make
				// to our database
				Cursor c;
				if(packageType == null) {
					// Just the name
					String query = "SELECT * from products WHERE name LIKE ? ESCAPE '\\' AND is_primary=1"
							+ " ORDER BY date_modified DESC LIMIT 200";
					// The name search matches anywhere in the name, with percent signs escaped,
					// returning up to 200 rows, newest first.
					c = m_db.rawQuery(query, new String[] {"%" + prefix.replace("%", "\\%") + "%"});
				} else if(prefix == null) {
					// Just the exact package
					String query = "SELECT * FROM products WHERE package_type=? AND is_primary=1"
							+ " ORDER BY date_modified DESC LIMIT 200";
					// Package only: every primary product of that package type.
					c = m_db.rawQuery(query, new String[] {packageType});
				} else {
					// Search by both
					String query = "SELECT * FROM products WHERE package_type=? AND is_primary=1 AND name LIKE ? ESCAPE '\\'"
							+ " ORDER BY date_modified DESC LIMIT 200";
					c = m_db.rawQuery(query, new String[] {packageType, "%" + prefix.replace("%", "\\%") + "%"});
				}

				if(c != null) {
					if(c.moveToFirst()) {
						do {
							Product row = new Product(c);
							row.setDepartment(
									getGroceryDept(c.getString(
												Product.m_sColumns.get("category_id"))),
									false);
							products.add(row);
						} while(c.moveToNext());
					}
					c.close();
				}
			}
		}

		// Now we need to resort this list such that our item is the first (best) match whereever it happens to be
        if(products.size() > 1) {
            // exactMatch joins package and name, so package "p" and name "hot dog" give "p hot
            // dog"; a missing part leaves only the other.
            ArrayList<Product> newBest = new ArrayList<Product>();

            // Start with any we might have which are an exact match for the beginning of our string ('hot dog' if our best is 'hot dog buns')
            // first, so we don't pull in 'buns' from the middle of the list (if there is any)
            String exactMatch = (packageType == null ? "" : packageType + " ") + (prefix == null ? "" : prefix);
            exactMatch = exactMatch.trim(); // In case one is null
            // First pass: user-created products whose string form starts with exactMatch,
            // collected from the end and reversed back to list order.
            for(int idx = products.size() - 1; idx > -1; --idx) {
                if(products.get(idx).toString().toLowerCase().startsWith(exactMatch.toLowerCase())
                        && ! products.get(idx).isPrepopulated()) {
                    // User is specifically asking for this item, put it at top
                    newBest.add(products.remove(idx));
                }
            }
            Collections.reverse(newBest);

            // Add exact matches from user's input
            for(int idx = products.size() - 1; idx > -1; --idx) {
                // Second pass picks up prepopulated products with the same start. These are not
                // reversed, so they end up in reverse list order.
                if(products.get(idx).toString().toLowerCase().startsWith(exactMatch.toLowerCase())) {
                    newBest.add(products.remove(idx));
                }
            }

            // Add in the rest
            newBest.addAll(products);
            products = newBest;

            // Now see if there is an item we want to put at the top specifically
            newBest = new ArrayList<Product>();
            for(int idx = products.size() - 1; idx > -1; --idx) {
                // Last pass moves products whose string form equals exactMatch to the very top;
                // for "hot dog", [hot dog buns, hot dog, relish] becomes [hot dog, hot dog buns,
                // relish].
                if(products.get(idx).toString().trim().equalsIgnoreCase(exactMatch)) {
                    newBest.add(products.remove(idx));
                }
            }

            // Put the list all together
            newBest.addAll(products);
            products = newBest;
        }

		return products;
	}

	// Return all the products we have marked as is_primary sorted by most recent usage
	public ArrayList<Product> getProductHistory() {
		ArrayList<Product> products = new ArrayList<Product>();
		synchronized(dbLock) {
			checkOpen();
			// Excludes rows whose date_modified equals the fixed timestamp literal in the query,
			// newest first.
			String query = "SELECT * from products WHERE is_primary=1 AND date_modified != '19700101T000000Z' ORDER BY date_modified DESC";
			Cursor c = m_db.rawQuery(query, new String[]{});
			if(c.moveToFirst()) {
				do {
					Product row = new Product(c);
					row.setDepartment(getGroceryDept(c.getString(Product.m_sColumns.get("category_id"))), false);
					products.add(row);

				} while(c.moveToNext());
			}
			c.close();
		}
		return products;
	}

	// Return all the favorite products marked as is_primary sorted by name
	public ArrayList<Product> getProductFavorites() {
		ArrayList<Product> products = new ArrayList<Product>();
		synchronized(dbLock) {
			checkOpen();
			// Primary favorites sorted by name, ignoring case.
			String query = "SELECT * from products WHERE is_primary=1 AND favorite=1 ORDER BY name COLLATE NOCASE";
			Cursor c = m_db.rawQuery(query, new String[]{});
			if(c.moveToFirst()) {
				do {
					Product row = new Product(c);
					row.setDepartment(getGroceryDept(c.getString(Product.m_sColumns.get("category_id"))), false);
					products.add(row);
				} while(c.moveToNext());
			}
			c.close();
		}
		return products;
	}

	// Return all the staple products marked as is_primary sorted by name
	public ArrayList<Product> getProductStaples() {
		ArrayList<Product> products = new ArrayList<Product>();
		synchronized(dbLock) {
			checkOpen();
			// Primary staples sorted by name, ignoring case.
			String query = "SELECT * from products WHERE is_primary=1 AND staple=1 ORDER BY name COLLATE NOCASE";
			Cursor c = m_db.rawQuery(query, new String[]{});
			if(c.moveToFirst()) {
				do {
					Product row = new Product(c);
					row.setDepartment(getGroceryDept(c.getString(Product.m_sColumns.get("category_id"))), false);
					products.add(row);
				} while(c.moveToNext());
			}
			c.close();
		}
		return products;
	}

	public boolean productShouldBePrimary(Product p) {
		boolean shouldBePrimary = true;

		// Products that are already primary, staple or favorite always qualify. Any other product
		// qualifies only if a top-level grocery item, one with no parent_id, refers to it.
		if(!p.isPrimary() && !p.isStaple() && !p.isFav()) {
			synchronized(dbLock) {
				checkOpen();
				String query = "SELECT count(*) from grocery_list_items WHERE product_id=? AND parent_id IS NULL LIMIT 1";
				Cursor c = m_db.rawQuery(query, new String[] {p.getId()});
				if(c.moveToFirst()) {
					int nCount = c.getInt(0);
					shouldBePrimary = (nCount > 0);
				} else {
					shouldBePrimary = false;
				}
				c.close();
			}
		}

		return shouldBePrimary;
	}

	public Product saveProduct(Product product, String rawName, boolean touch) {
		if(product == null) {
			Log.w("ChefTapDBAdapter", "saveProduct passed in a null Product!!");
			return null;
		}

		synchronized (dbLock) {
			// Trim spaces from the name
			product.setName(product.getName().trim());

			// Products without an id are first matched against stored ones by name and package
			// type.
			if (product.getId() == null) {
				// Gives back a stored match if the product already exists, otherwise the same object
				Product match = getProduct(product);
				// getProduct hands back the key itself on a miss, so a different object means a
				// stored match. The caller's object takes its id and details and returns without
				// writing, so touch has no effect then.
				if (match != product) {
					product.setId(match.getId()); // Keep the existing id
					product.setPackageType(match.getPackageType()); // Keep the stored package type
					// Make sure our values didn't get clobbered
					product.setDepartment(match.getDepartment(), false);
					product.setSuggestedListId(match.getSuggestedListId());
					product.setSuggestedMeasureType(match.getSuggestedMeasureType());
					return product;
				} else {
					// Totally new item, needs an id
					product.setId(UUID.randomUUID().toString());

					// Do we have a category? getDepartment() gives the unknown department, never null,
					// when none is set.
					if(product.getDepartment().getClassifierValue() == ClassResult.CLASSES.UNKNOWN) {
						// Attempt to classify with what the user typed first (Cheddar, sliced?)
						ClassResult rawResult = getRecipeItem(rawName);
						// rawName is tried as a recipe_items id. When no item has that id, the
						// product's own string form is classified as an ingredient instead.
						if(rawResult == null) {
							// Raw didn't work, try the product name
							rawResult = new ClassResult(product.toString(), ClassResult.CLASSES.INGREDIENTS, .99f);
						}

						GroceryDepartment dept = getGroceryDept(rawResult);
						product.setDepartment(dept, false);
					}
				}
			}

			// Save/update product entry
			ContentValues values = new ContentValues();
			values.put("id", product.getId());
			values.put("suggested_list_id", product.getSuggestedListId());
			values.put("name", product.getName());
			values.put("name_hash", product.getNameHash());
			values.put("favorite", product.isFav() ? 1 : 0);
			values.put("is_primary", product.isPrimary());
			values.put("package_type", product.getPackageType());
			values.put("level", product.getLevel());
			values.put("staple", product.isStaple() ? 1 : 0);
			values.put("stapleHidden", product.isStapleHidden() ? 1 : 0);
			values.put("category_id", product.getDepartment().getId());
			values.put("suggested_measure_type", product.getSuggestedMeasureType().toString());
			if (product.getDateDeleted() != null) {
				values.put("date_deleted", product.getDateDeleted().getDBTime());
			} else {
				values.putNull("date_deleted");
			}

			// touch stamps the current time; otherwise the product keeps its own modification
			// date.
			DBTime dateModified = touch ? new DBTime() : product.getDateModified();
			values.put("date_modified", dateModified.getDBTime());
			values.put("date_added", product.getDateAdded().getDBTime());

			// Try an update first
			int nRows = m_db.update("products", values, "id=?", new String[] {product.getId()});
			if(nRows == 0) {
				// Not there, insert it
				m_db.insert("products", null, values);
			}
		}
		return product;
	}

    public Product getProduct(Product key){
        String name = key.getName();
        Product product = key;
        synchronized(dbLock) {
            checkOpen();
            // Looks up by hash of the lowercased name plus package type, then by singular and
            // plural variants: "tomatoes" also tries "tomatoe" and "tomato", while "tomato" tries
            // "tomatos" and "tomatoes".
            Cursor cursor = m_db.rawQuery("SELECT * from products WHERE name_hash=? AND package_type=? LIMIT 1", new String[]{RecipeTextUtils.toHash(name.toLowerCase()), key.getPackageType()});
            if (cursor.moveToFirst()) {
                product = new Product(cursor);
                product.setDepartment(getGroceryDept(cursor.getString(Product.m_sColumns.get("category_id"))), false);
            } else if (name.lastIndexOf('s') == name.length() - 1) {
                cursor.close();
                // A name ending in s drops it, and if that form also misses, a trailing e is
                // dropped as well.
                name = name.substring(0, name.length() - 1);
                cursor = m_db.rawQuery("SELECT * from products WHERE name_hash=? AND package_type=? LIMIT 1", new String[]{RecipeTextUtils.toHash(name.toLowerCase()), key.getPackageType()});
                if (cursor.moveToFirst()) {
                    product = new Product(cursor);
                    product.setDepartment(getGroceryDept(cursor.getString(Product.m_sColumns.get("category_id"))), false);
                } else if (name.lastIndexOf('e') == name.length() - 1) {
                    //remove e
                    cursor.close();
                    name = name.substring(0, name.length() - 1);
                    cursor = m_db.rawQuery("SELECT * from products WHERE name_hash=? AND package_type=? LIMIT 1", new String[]{RecipeTextUtils.toHash(name.toLowerCase()), key.getPackageType()});
                    if (cursor.moveToFirst()) {
                        product = new Product(cursor);
                        product.setDepartment(getGroceryDept(cursor.getString(Product.m_sColumns.get("category_id"))), false);
                    }
                }
            } else if (name.lastIndexOf('s') != name.length() - 1) {
                //check if there is a plural counterpart
                cursor.close();
                // A name not ending in s tries adding s, then es.
                cursor = m_db.rawQuery("SELECT * from products WHERE name_hash=? AND package_type=? LIMIT 1", new String[]{RecipeTextUtils.toHash(name.toLowerCase() + "s"), key.getPackageType()});
                if (cursor.moveToFirst()) {
                    product = new Product(cursor);
                    product.setDepartment(getGroceryDept(cursor.getString(Product.m_sColumns.get("category_id"))), false);
                } else {
                    cursor.close();
                    cursor = m_db.rawQuery("SELECT * from products WHERE name_hash=? AND package_type=? LIMIT 1", new String[]{RecipeTextUtils.toHash(name.toLowerCase() + "es"), key.getPackageType()});
                    if (cursor.moveToFirst()) {
                        product = new Product(cursor);
                        product.setDepartment(getGroceryDept(cursor.getString(Product.m_sColumns.get("category_id"))), false);
                    }
                }
            }
            cursor.close();
            // The key object itself comes back when nothing matched, which saveProduct relies on
            // to detect a miss.
            return product;
        }

    }
    private void deleteProduct(Product item) {
        // Soft delete: the date is stamped and saved with touch, so the product's date_modified
        // moves as well.
        item.setDateDeleted(new DBTime());
        saveProduct(item, null, true);
    }
    public ArrayList<Product> getProductSyncList(){
        ArrayList<Product> list = new ArrayList<Product>();
        synchronized(dbLock) {
            checkOpen();
            // All products, deleted ones included, except rows still carrying the fixed timestamp
            // literal.
            String sql = "SELECT * FROM products where date_modified != '19700101T000000Z'";
            Cursor cursor = m_db.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    Product product = new Product(cursor);
                    product.setDepartment(getGroceryDept(cursor.getString(Product.m_sColumns.get("category_id"))), false);
                    list.add(product);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
    //========================== GroceryList table ==========================================================
    public GroceryList getGroceryList(String id, boolean includeDeleted){
        GroceryList list = null;
        synchronized(dbLock) {
            checkOpen();
            // includeDeleted controls only whether deleted items of the list are loaded.
            Cursor cursor = m_db.rawQuery("SELECT * FROM grocery_list WHERE id=? LIMIT 1", new String[]{id});
            if (cursor.moveToFirst()) {
                list = new GroceryList(cursor);
                list.setList(getGroceryListItems(id, includeDeleted));
            }
            cursor.close();
        }
        // A missing staging list is created in memory only; nothing is written here.
        if (list == null && id.equalsIgnoreCase("***staging***list***name***")){
            //if we're trying to get the staging list, but it's deleted or doesn't exist, create it
            list = new GroceryList("***staging***list***name***", "***staging***list***name***");
        }
        return list;
    }
    public GroceryListCollection getGroceryLists(GroceryListCollection collection, boolean includeDeleted){
        String sql = "SELECT * FROM grocery_list WHERE date_deleted IS NULL ORDER BY title";
        if (includeDeleted){
            sql = "SELECT * FROM grocery_list ORDER BY title";
        }
        synchronized(dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    GroceryList list = new GroceryList(cursor);
                    // The two internal list ids are kept out of the collection.
                    if (!list.getId().equals("***staging***list***name***") && !list.getId().equals("GroceryParserMediator list")) {
                        collection.addList(list);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Items are loaded after the lock is released, each list through its own locked query.
        for (GroceryList list : collection.getLists())
            list.setList(getGroceryListItems(list.getId(), includeDeleted));
        return collection;
    }
    public ArrayList<String> getListIdsWithRecipe(String recipeItemId, String meal){
        ArrayList<String> list = new ArrayList<String>();
        String sql = "SELECT item_group_id FROM grocery_list_items WHERE date_deleted IS NULL AND recipe_item_id=?";
        String[] rawQuery = {recipeItemId};
        // With a meal id, the match also requires that meal.
        if (meal != null){
            sql = "SELECT item_group_id FROM grocery_list_items WHERE date_deleted IS NULL AND recipe_item_id=? AND meal_id=?";
            rawQuery = new String[] {recipeItemId, meal};
        }
        synchronized(dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery(sql, rawQuery);
            if (cursor.moveToFirst()) {
                String id;
                ArrayList<String> itemIds = new ArrayList<String>();
                do {
                    id = cursor.getString(0);
                    if (id != null)
                        itemIds.add(id);
                } while (cursor.moveToNext());
                cursor.close();
                // Group ids are mapped to the ids of the lists holding them.
                list = getListIdsFromItemGroupIds(itemIds);
            }
            cursor.close();
        }
        return list;
    }
    public ArrayList<String> getListIdsWithProduct(String productId, String meal){
        ArrayList<String> list = new ArrayList<String>();
        String sql = "SELECT item_group_id FROM grocery_list_items WHERE date_deleted IS NULL AND product_id=?";
        String[] rawQuery = {productId};
        if (meal != null){
            sql = "SELECT item_group_id FROM grocery_list_items WHERE date_deleted IS NULL AND product_id=? AND meal_id=?";
            rawQuery = new String[] {productId, meal};
        }
        synchronized(dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery(sql, rawQuery);
            if (cursor.moveToFirst()) {
                String id;
                ArrayList<String> itemIds = new ArrayList<String>();
                do {
                    id = cursor.getString(0);
                    if (id != null)
                        itemIds.add(id);
                } while (cursor.moveToNext());
                cursor.close();
                list = getListIdsFromItemGroupIds(itemIds);
            }
            cursor.close();
        }
        return list;
    }
    private ArrayList<String> getListIdsFromItemGroupIds(ArrayList<String> itemIds){
        ArrayList<String> list = new ArrayList<String>();
        String id;
        if (itemIds.size()>0) {
            StringBuilder onQuery = new StringBuilder(
                    "SELECT list_id FROM grocery_list_item_groups WHERE date_deleted IS NULL AND id IN(");
            for (String ingredientId : itemIds) {
                // Ids are inlined as quoted literals with single quotes doubled, so O'Brien
                // becomes 'O''Brien'.
                onQuery.append("'");
                onQuery.append(ingredientId.replace("'", "''"));
                onQuery.append("',");
            }
            onQuery.deleteCharAt(onQuery.length() - 1); //delete last comma
            onQuery.append(")");
            Cursor cursor = m_db.rawQuery(onQuery.toString(), new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getString(0);
                    // Each list id appears once, and the internal lists are left out.
                    if (id != null && !list.contains(id) && !id.equals("***staging***list***name***") && !id.equals("GroceryParserMediator list"))
                        list.add(id);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
    public String getGroceryListName(String id) {
        if (id == null)
            return "";
        // Returns "" for a null or unknown id.
        String name = "";
        synchronized(dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery("SELECT title from grocery_list WHERE id=?", new String[]{id});
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }
    public void saveGroceryLists(GroceryListCollection collection, boolean includeDeleted){
        synchronized(dbLock) {
            ArrayList<GroceryList> lists = (ArrayList<GroceryList>) collection.getLists().clone();
            for (GroceryList list : lists) {  //clone list so we can edit the original in saveGroceryList()
                saveGroceryList(list, includeDeleted);
            }
        }
    }
    public void saveGroceryList(GroceryList list, boolean includeDeleted){
        if (list == null)
            return;
        synchronized(dbLock) {
            checkOpen();
            ContentValues values = new ContentValues();
            values.put("id", list.getId());
            values.put("title", list.getName());
            if (list.getDateDeleted() != null)
                values.put("date_deleted", list.getDateDeleted().getDBTime());
            else
                values.putNull("date_deleted");
            values.put("date_modified", list.getDateModified().getDBTime());
            values.put("date_added", list.getDateAdded().getDBTime());
            // Upsert keyed by id, then every item is saved with the same includeDeleted flag.
            int rows = m_db.update("grocery_list", values, "id=?", new String[]{list.getId()});
            if (rows == 0) {
                m_db.insert("grocery_list", null, values);
            }
            for (GroceryListItem item : list.getList()) {
                saveGroceryListItem(item, includeDeleted);
            }
            list.purgeDeleted();    //list items saved, now it's safe to remove any deleted items
            // The collection in memory is told about the saved list.
            GroceryListCollection.updateGroceryList(m_context, list);
        }
    }
    public void deleteGroceryListPermanently(GroceryList list){
        if (list == null)
            return;
        // Only items deleted more than 30 days ago are removed; the list row itself is kept.
        for (GroceryListItem item : list.getList()){
            deleteGroceryListItemPermanently(item);
        }
    }
    public void emptyGroceryList(GroceryList list){
        if (list == null)
            return;
        GroceryListItem item;
        ArrayList<GroceryListItem> items = list.getList();
        // Each item is marked deleted and saved before the in-memory list is cleared and the list
        // saved.
        for (Iterator<GroceryListItem> iter = items .iterator(); iter.hasNext();){
            item = iter.next();
            item.setDeleted();
            saveGroceryListItem(item, true);
        }
        items.clear();
        saveGroceryList(list, true);
    }
    //======================= GroceryListItem table ==========================================================
    public void deleteGroceryListItem(GroceryListItem item){
        synchronized(dbLock) {
            checkOpen();
            item.setDeleted();
            // The group row gets its deletion and modification dates in one statement; its grocery
            // items are soft-deleted through saveGroceryItem.
            m_db.execSQL("UPDATE grocery_list_item_groups SET date_deleted=?, date_modified=? WHERE id=?",
                    new String[]{new DBTime().getDBTime(), new DBTime().getDBTime(), item.getId()});
            for (GroceryItem groceryItem : item.getItems()) {
                deleteGroceryItem(groceryItem);
            }
            // Touching the group also stamps the list's date_modified.
            touchGroceryListItem(item.getId(), new DBTime());
        }
    }
    public void deleteGroceryListItemPermanently(GroceryListItem item){
        if (item == null)
            return;
        DBTime date = item.getDateDeleted();
        // Nothing happens unless the item was deleted and getSpanDays reports more than 30 days,
        // so 31 days removes it and 30 keeps it.
        if (date == null || date.getSpanDays(new DBTime()) <= 30)
            return;
        synchronized(dbLock) {
            checkOpen();
            // Removes the group row, then each of its grocery items, which apply their own age
            // check.
            m_db.execSQL("DELETE FROM grocery_list_item_groups WHERE id=?", new String[]{item.getId()});
            for (GroceryItem groceryItem : item.getItems()) {
                permanentlyDeleteGroceryItem(groceryItem);
            }
        }
    }
    public void undeleteGroceryListItem(GroceryListItem item){
        synchronized(dbLock) {
            checkOpen();
            item.setDateDeleted(null);
            // Clears only the deletion date; modification dates stay as they were.
            m_db.execSQL("UPDATE grocery_list_item_groups SET date_deleted=NULL WHERE id=?", new String[]{item.getId()});
            for (GroceryItem groceryItem : item.getItems())
                undeleteGroceryItem(groceryItem);
        }
    }
    public void saveGroceryListItem(GroceryListItem item, boolean includeDeleted){
        DBTime touchTime = null;
        synchronized(dbLock) {
            checkOpen();
            ContentValues values = new ContentValues();
            values.put("id", item.getId());
            values.put("list_id", item.getListId());
            if (item.getProduct() != null) {
                // A dirty product is regenerated from its name and package. When that gives a
                // different id, the item switches to it, and the product is saved with touch.
                if (item.getProduct().isDirty()){
                    Product product = item.getProduct();
                    Product newProduct = Product.generate(m_context, product.getName(), product.getPackageType(), null);
                    if (!newProduct.getId().equals(product.getId())){
                        item.setProduct(newProduct, null);
                    }
                    saveProduct(item.getProduct(), null, true);
                }
                values.put("product_id", item.getProduct().getId());
            }
            values.put("in_cart", item.isInCart() ? 1 : 0);
            values.put("selected", item.isSelected() ? 1 : 0);
            values.put("ordinal", item.getOrdinal());
            if (TextUtils.isEmpty(item.getNotes()))
                values.putNull("notes");
            else
                values.put("notes", item.getNotes());
            // An override count is stored only when greater than zero, otherwise NULL.
            if (item.getOverrideCount()!=null && item.getOverrideCount().doubleValue()> 0.0)
                values.put("edited_count", item.getOverrideCount().doubleValue());
            else
                values.putNull("edited_count");
            // An override amount is stored as text with its measure only when greater than zero;
            // otherwise both columns are NULL.
            if (item.getOverrideAmount()!=null && item.getOverrideAmount().getAmount()!=null && item.getOverrideAmount().getAmount().doubleValue()> 0.0) {
                values.put("edited_amount", item.getOverrideAmount().getAmount().toString());
                if (item.getOverrideAmount().getMeasure()!=null)
                    values.put("edited_measure", item.getOverrideAmount().getMeasure());
                else
                    values.putNull("edited_measure");
            }
            else {
                values.putNull("edited_amount");
                values.putNull("edited_measure");
            }

            if (item.getDateDeleted() != null)
                values.put("date_deleted", item.getDateDeleted().getDBTime());
            else
                values.putNull("date_deleted");
            // Dirty items are stamped with the current time; clean ones keep their own date.
            if (item.isDirty()) {
                touchTime = new DBTime();
                values.put("date_modified", touchTime.getDBTime());
            }
            else {
                touchTime = item.getDateModified();
                values.put("date_modified", touchTime.getDBTime());
            }
            values.put("date_added", item.getDateAdded().getDBTime());
            // Upsert keyed by the group id.
            int rows = m_db.update("grocery_list_item_groups", values, "id=?", new String[]{item.getId()});
            if (rows == 0) {
                m_db.insert("grocery_list_item_groups", null, values);
            }
        }
        // Grocery items are saved after the lock is released, each taking it again.
        for (GroceryItem groceryItem : item.getItems()) {
            saveGroceryItem(groceryItem, includeDeleted);
        }
        // includeDeleted also decides whether the group and list timestamps are touched.
        if (item.isDirty() && includeDeleted) {
            touchGroceryListItem(item.getId(), touchTime);
        }
        item.setDirty(false);
    }
    public GroceryListItem getGroceryListItem(String id, boolean includeDeleted){
        if (id == null)
            return null;
        GroceryListItem item = null;
        synchronized(dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery("SELECT * FROM grocery_list_item_groups WHERE id=? LIMIT 1", new String[]{id});
            if (cursor.moveToFirst()) {
                // Column indexes are worked out again from each cursor before the row is read.
                GroceryListItem.initColumns(cursor);
                Product product = getProduct(cursor.getString(GroceryListItem.m_sColumns.get("product_id")));
                item = new GroceryListItem(cursor, product);
                // Grocery items, including deleted ones when asked, are appended to the new item's
                // list.
                getGroceryItems(item, includeDeleted);
            }
            cursor.close();
        }
        return item;
    }

    private ArrayList<GroceryListItem> getGroceryListItems(String listId, boolean includeDeleted){
        ArrayList<GroceryListItem> list = new ArrayList<GroceryListItem>();
        GroceryListItem item;
        synchronized(dbLock) {
            checkOpen();
            String sql = "SELECT * from grocery_list_item_groups WHERE list_id=?";
            if (!includeDeleted)
                sql += " and date_deleted IS NULL";
            Cursor cursor = m_db.rawQuery(sql, new String[]{listId});
            if (cursor.moveToFirst()) {
                do {
                    GroceryListItem.initColumns(cursor);
                    Product product = getProduct(cursor.getString(GroceryListItem.m_sColumns.get("product_id")));
                    item = new GroceryListItem(cursor, product);
                    getGroceryItems(item, includeDeleted);
                    // A loaded item whose product is not primary promotes the product and saves
                    // the item straight away.
                    if (item.getProduct() != null && !item.getProduct().isPrimary()){
                        item.getProduct().setPrimary(true);
                        saveGroceryListItem(item, true);
                    }
                    list.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
    private void touchGroceryListItem(String groceryListItemId, DBTime date){
        if (groceryListItemId == null)
            return;
        synchronized(dbLock) {
            // Stamps the group, then the list that holds it.
            m_db.execSQL("UPDATE grocery_list_item_groups SET date_modified=? WHERE id=?", new String[]{date.getDBTime(), groceryListItemId});
            Cursor cursor = m_db.rawQuery("SELECT list_id FROM grocery_list_item_groups WHERE id=?", new String[]{groceryListItemId});
            if (cursor.moveToFirst()) {
                String listId = cursor.getString(0);
                if (listId != null) {
                    touchGroceryList(listId, date);
                }
            }
            cursor.close();
        }
    }
    public void getDeletedGroceryItems(GroceryListItem groceryListItem){
        // A group without an id is handed to the permanent delete check, and nothing is loaded.
        if (groceryListItem.getId() == null) {
            deleteGroceryListItemPermanently(groceryListItem);
            return;
        }
        synchronized(dbLock) {
            checkOpen();
            GroceryItem item2;
            String sql = "SELECT * FROM grocery_list_items WHERE item_group_id=? AND date_deleted IS NOT NULL";
            Cursor cursor2 = m_db.rawQuery(sql, new String[]{groceryListItem.getId()});
            if (cursor2.moveToFirst()) {
                ArrayList<GroceryItem> groceryItems =groceryListItem.getItems();
                do {
                    item2 = getGroceryItem(cursor2);
                    boolean replaced = false;
                    // A deleted row replaces an in-memory item with the same id, or is appended
                    // when none matches.
                    for (int index=0; index<groceryItems.size(); index++){
                        if (groceryItems.get(index).getId().equals(item2.getId())){
                            groceryItems.set(index, item2);
                            replaced = true;
                        }
                    }
                    if (!replaced)
                        groceryItems.add(getGroceryItem(cursor2));
                } while (cursor2.moveToNext());
            }
            cursor2.close();
        }
    }
    public ArrayList<GroceryListItem> getDeletedGroceryListItems(String listId){
        ArrayList<GroceryListItem> list = new ArrayList<GroceryListItem>();
        GroceryListItem item;
        synchronized(dbLock) {
            checkOpen();
            // Only deleted groups of the list, each with its deleted grocery items merged in.
            String sql = "SELECT * from grocery_list_item_groups WHERE list_id=? and date_deleted IS NOT NULL";
            Cursor cursor = m_db.rawQuery(sql, new String[]{listId});
            if (cursor.moveToFirst()) {
                do {
                    GroceryListItem.initColumns(cursor);
                    Product product = getProduct(cursor.getString(GroceryListItem.m_sColumns.get("product_id")));
                    item = new GroceryListItem(cursor, product);
                    getDeletedGroceryItems(item);
                    list.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
    private void touchGroceryList(String listId, DBTime date){
        m_db.execSQL("UPDATE grocery_list SET date_modified=? WHERE id=?", new String[]{date.getDBTime(), listId});
    }
    /**
     * Loads the grocery items of the given group into its item list.
     * @param groceryListItem
     * @param includeDeleted
     */
    private void getGroceryItems(GroceryListItem groceryListItem, boolean includeDeleted){
        // Same null-id handling as getDeletedGroceryItems.
        if (groceryListItem.getId() == null) {
            deleteGroceryListItemPermanently(groceryListItem);
            return;
        }
        String sql = "SELECT * FROM grocery_list_items WHERE item_group_id=?";
        if(!includeDeleted)
            sql += " AND date_deleted IS NULL";
        // Runs under the caller's lock and appends to the group's existing item list.
        Cursor cursor2 = m_db.rawQuery(sql, new String[]{groceryListItem.getId()});
        if (cursor2.moveToFirst()) {
            ArrayList<GroceryItem> groceryItems =groceryListItem.getItems();
            do {
                groceryItems.add(getGroceryItem(cursor2));
            } while (cursor2.moveToNext());
        }
        cursor2.close();
    }

    //===================================== GroceryItem table =================================================
    private GroceryItem getGroceryItem(Cursor cursor2) {
        // Builds one item with its product, its unparsed department and the chain of children
        // below it.
        GroceryItem.initColumns(cursor2);
        Product product = getProduct(cursor2.getString(GroceryItem.m_sColumns.get("product_id")));
        GroceryItem item = new GroceryItem(cursor2, product);
        item.setUnparsedDept(getGroceryDept(cursor2.getString(GroceryItem.m_sColumns.get("unparsed_category_id"))));
        // getGroceryItemChild loads the item whose parent_id is this one and recurses through
        // getGroceryItem, so the whole chain is built.
        item.setChild(getGroceryItemChild(item.getId()));
        return item;
    }
    public GroceryItem getGroceryItem(String id){
        GroceryItem item = null;
        synchronized(dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery("SELECT * FROM grocery_list_items WHERE id=? LIMIT 1", new String[]{id});
            if (cursor.moveToFirst()) {
                item = getGroceryItem(cursor);
            }
            cursor.close();
        }
        return item;
    }

    public int getIngredientOnListCount(String ingredientId){
        int count = 0;
        synchronized(dbLock) {
            // GROUP BY on a single id yields one row or none, so the result is that row's count or
            // 0.
            Cursor cursor = m_db.rawQuery("SELECT count(*) FROM grocery_list_items WHERE date_deleted IS NULL AND recipe_item_id=? GROUP BY recipe_item_id", new String[]{ingredientId});
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }
    public void deleteGroceryItem(GroceryItem item){
        if (item == null)
            return;
        synchronized(dbLock) {
            checkOpen();
            // Marks the item deleted and saves it with update set, so group and list timestamps
            // move if the item was dirty.
            item.setDeleted();
            saveGroceryItem(item, true);
        }
    }
    public void undeleteGroceryItem(GroceryItem item){
        synchronized(dbLock) {
            checkOpen();
            item.setDateDeleted(null);
            m_db.execSQL("UPDATE grocery_list_items SET date_deleted=NULL WHERE id=?", new String[]{item.getId()});
        }
    }
    private void permanentlyDeleteGroceryItem(GroceryItem item){
        if (item == null)
            return;
        DBTime date = item.getDateDeleted();
        // An item deleted under 30 days ago is kept, while one with no deletion date is removed at
        // once; its child chain follows through the recursive call.
        if (date != null && date.getSpanDays(new DBTime()) < 30)
            return;
        synchronized(dbLock) {
            checkOpen();
            m_db.execSQL("DELETE FROM grocery_list_items WHERE id=?", new String[]{item.getId()});
            permanentlyDeleteGroceryItem(item.getChild());
        }
    }

    private void touchGroceryItem(String groceryItemId, DBTime date){
        if (groceryItemId == null)
            return;
        m_db.execSQL("UPDATE grocery_list_items SET date_modified=? WHERE id=?", new String[]{date.getDBTime(), groceryItemId});
        // The query finds the row whose parent_id is this item, so parentId holds the id of the
        // item below it, which is touched in turn.
        Cursor cursor2 = m_db.rawQuery("SELECT id FROM grocery_list_items WHERE parent_id=?", new String[] {groceryItemId});
        if (cursor2.moveToFirst()){
            String parentId = cursor2.getString(0);
            if (parentId != null){
                touchGroceryItem(parentId, date);
            }
        }
        cursor2.close();
        // Each level also stamps its group, which stamps the list.
        Cursor cursor3 = m_db.rawQuery("SELECT item_group_id FROM grocery_list_items WHERE id=?", new String[] {groceryItemId});
        if (cursor3.moveToFirst()){
            String groceryListItemId = cursor3.getString(0);
            if (groceryListItemId != null){
                touchGroceryListItem(groceryListItemId, date);
            }
        }
        cursor3.close();
    }

  
  //============================================================
  //
  //  GROCERY LISTS, ETC.
  //
  //============================================================
  
  
  private void saveGroceryItem(GroceryItem item, boolean update) {
    // Called from several locked methods; the monitor is simply taken again here.
    synchronized ( dbLock ) {
      ContentValues values = new ContentValues();
      values.put("id", item.getId());
      values.put("item_group_id", item.getListItemId());
      if ( item.getItemRecipeId() != null ) {
        values.put("recipe_item_id", item.getItemRecipeId());
      } else {
        values.putNull("recipe_item_id");
      }

      if ( item.getItemIngredientId() != null ) {
        values.put("ingredient_item_id", item.getItemIngredientId());
      } else {
        values.putNull("ingredient_item_id");
      }
      
      values.put("ordinal", item.getOrdinal());
      // A null count is left out, so an update keeps the stored count.
      if ( item.getCount() != null ) {
        values.put("item_count", item.getCount().doubleValue());
      }
      if ( item.getMeasure() != null ) {
        values.put("measure_type", item.getMeasureType().toString());
        values.put("amount", item.getMeasure().getAmount().toString());
        values.put("measure", item.getMeasure().getMeasure());
      } else {
        values.putNull("measure_type");
        values.putNull("amount");
        values.putNull("measure");
      }

      if ( item.getProduct() != null ) {
        values.put("product_id", item.getProduct().getId());
      } else {
        values.putNull("product_id");
      }
      
      values.put("unparsed_text", item.getUnparsedText());
      if ( item.getUnparsedDept() != null ) {
        values.put("unparsed_category_id", item.getUnparsedDept().getId());
      } else {
        values.putNull("unparsed_category_id");
      }
      values.put("parent_id", item.getParentId());
      values.put("is_alternate", item.isAlternate() ? 1 : 0);
      values.put("date_added", item.getDateAdded().getDBTime());
      values.put("date_modified", item.getDateModified().getDBTime());
      if ( item.getDateDeleted() != null ) {
        values.put("date_deleted", item.getDateDeleted().getDBTime());
      } else {
        values.putNull("date_deleted");
      }
      if ( item.getMealId() != null ) {
        values.put( "meal_id", item.getMealId());
      } else {
        values.putNull("meal_id");
      }
      
      int affected = m_db.update("grocery_list_items", 
                                 values, 
                                 "id=?", 
                                 new String[] { item.getId() });
      if ( affected == 0 ) {
        m_db.insert("grocery_list_items", null, values);
      }
      
      GroceryItem child = item.getChild();
      if ( child != null ) {
        saveGroceryItem( child, update );
      }

      if ( item.isDirty() && update ) {
        touchGroceryItem( item.getId(), item.getDateModified() );
      }
      
      item.setDirty(false);
    }
  }


  private GroceryItem getGroceryItemChild(String id) {
    synchronized ( dbLock ) {
      checkOpen();
      GroceryItem child = null;
      Cursor cursor = m_db.rawQuery("SELECT * FROM grocery_list_items" + 
                                    " WHERE parent_id" + 
                                    "=? " + "LIMIT 1", 
                                    new String[]{id});
      if (cursor.moveToFirst()) {
        child = getGroceryItem(cursor);
      }
      cursor.close();
      return child;
    }
  }
  
  //============================================================
  //
  //  INGREDIENT PARSING
  //
  //============================================================
  
  
  public ClassResult getNextUnparsedIngredient() {
    synchronized ( dbLock ) {
      ClassResult result = null;
      Cursor cursor = null;
      try {
        checkOpen();
        cursor = m_db.rawQuery("SELECT " +
                               "id, " +
                               "confidence, " +
                               "freetext, " +
                               "type, " +
                               "ordinal, " +
                               "ingredient_hash" +
                               " FROM recipe_items" + 
                               " where type=2" + 
                               " AND (ingredient_hash" + 
                               " NOT IN (" + "SELECT ingredient_hash" +
                               " FROM preparsed_ingredients" +
                               ") OR ingredient_hash IS NULL) " +
                               "LIMIT 1", 
                               new String[]{});
        if ( cursor.moveToFirst() ) {
          String freetext = cursor.getString( getClassResultColumnIndex( cursor, 
                                                                         "freetext" ) );
          ClassResult.CLASSES classType = 
                  ClassResult.CLASSES.fromValue( cursor.getInt( getClassResultColumnIndex( cursor, 
                                                                                "type" ) ) );
          float confidence = cursor.getFloat( getClassResultColumnIndex( cursor, 
                                                                         "confidence" ) );
          // I SHOULD ALWAYS HAVE A CONFIDENCE SCORE
          if ( confidence == 0 ) {
            confidence = 0.99f;
          }
          String recipeItemId = cursor.getString( getClassResultColumnIndex( cursor, 
                                                                             "id" ) );
          int ordinal = cursor.getInt( getClassResultColumnIndex( cursor, 
                                                                  "ordinal" ) );
          String ingredientHash = 
                  cursor.getString( getClassResultColumnIndex( cursor, 
                                                               "ingredient_hash" ) );

          result = new ClassResult( freetext,
                                    classType,
                                    confidence,
                                    recipeItemId,
                                    ingredientHash );
          result.setOrdinal( ordinal );
        } 
        cursor.close();
      } catch (Throwable t) {
        com.tormedor.cheftap.logging.Log.e("ChefTapDBAdapter", "Unable to get the next unparsed ingredient!", t);
      }
      return result;
    }
  }
  
  
  public ParsedIngredient getPreparsedIngredient( String ingredientHash ) {
    ParsedIngredient pi = null;
    Cursor cursor = m_db.rawQuery("SELECT ingredient_hash, " +
                                  "parsed_ingredient, " +
                                  "date_added, " +
                                  "date_last_requested, " + 
                                  "unparsable" + 
                                  " FROM preparsed_ingredients" + 
                                  " WHERE ingredient_hash=? " +
                                  "LIMIT 1", 
                                  new String[]{ingredientHash});
    if ( cursor.moveToFirst() ) {
      try {
        pi = new ParsedIngredient( cursor );
      } catch ( Throwable t ) {
        Log.e("ChefTapDBAdapter", "Unable to get parsed ingredient from DB", t );
      }
    }
    cursor.close();
    return pi;
  }
  
  
  public void savePreparsedIngredient( ParsedIngredient pi,
                                       String recipeItemId ) {
    synchronized ( dbLock ) {
      try {
        checkOpen();
        DBTime dbNow = new DBTime();
        // add preparsed ingredient
        ContentValues values = new ContentValues();
        values.put("ingredient_hash", pi.getIngredientHash());
        values.put("parsed_ingredient", pi.toJson().toString() );
        values.put("date_last_requested", dbNow.getDBTime() );
        values.put("unparsable", pi.unparsable() );
        if ( pi.unparsable() ) {
          values.put("date_added", dbNow.getDBTime() );
        }
        int affected = m_db.update("preparsed_ingredients", 
              values, 
              "ingredient_hash=?",
              new String[]{ pi.getIngredientHash() }
        );
        if ( affected == 0 ) {
          values.put("date_added", dbNow.getDBTime() );
          m_db.insert("preparsed_ingredients", 
              null, 
              values);
        }

        // Link the recipe item to its ingredient hash
        if ( recipeItemId != null ) {
          values = new ContentValues();
          values.put("id", recipeItemId );
          values.put("ingredient_hash", pi.getIngredientHash() );
          
          affected = m_db.update("recipe_items", 
              values, 
              "id=?",
              new String[]{ recipeItemId }
          );
          if ( affected == 0 ) {
            Log.w("ChefTapDBAdapter", "Unable to update a recipe item ingredient hash!?");
          }
        }
      } catch (Throwable t) {
        Log.e("ChefTapDBAdapter", "Unable to save preparsed ingredient", t);
      }
    }
  }
  
  
  public void deletePreparsedIngredient( String ingredientHash ) {
    try {
      checkOpen();
      m_db.execSQL("DELETE FROM preparsed_ingredients" +
                    " WHERE ingredient_hash=?", 
                    new  Object[]{ ingredientHash });
    } catch ( Throwable t ) {
      Log.e("ChefTapDBAdapter", "Unable to delete preparsed ingredient", t );
    }
  }
  
  
  public void purgePreparsedIngredients() {
    try {
      m_db.execSQL(
            "DELETE FROM preparsed_ingredients " +
            "WHERE ingredient_hash IS NULL " +
            "OR parsed_ingredient IS NULL " +
            "OR ingredient_hash NOT IN " +
            "(SELECT ingredient_hash from recipe_items)");
    } catch ( Throwable t ) {
      Log.e("ChefTapDBAdapter", "Unable to purge preparsed ingredients: " + t.getMessage() );
    }
  }
  
  
  //============================================================
  //
  //  ID SYNCING
  //
  //============================================================
  
  
  public ArrayList<SyncListItem> getSyncList() {
    synchronized( dbLock ) {
      ArrayList<SyncListItem> list = new ArrayList<SyncListItem>();
      checkOpen();
      Cursor cursor = m_db.rawQuery("SELECT " + 
                                    "recipe_id, " + 
                                    "post_id, " +
                                    "date_modified, " + 
                                    "date_deleted" +
                                    " FROM post_id", 
                                    new String[]{});
      if (cursor.moveToFirst()) {
        do {
          SyncListItem item = new SyncListItem();
          item.recipe_id = cursor.getString(0);
          item.post_id = cursor.getInt(1);
          item.date_modified = new DBTime(cursor.getString(2));
          if ( cursor.getString(3) != null ) {
            item.date_deleted = new DBTime(cursor.getString(3));
          }
          list.add(item);
        } while ( cursor.moveToNext() );
      }
      cursor.close();
      return list;
    }
  }
  
  
  public SyncListItem getSyncItem ( String recipeId ) {
    synchronized( dbLock ) {
      checkOpen();
      SyncListItem item = null;
      Cursor cursor = m_db.rawQuery("SELECT " + 
                                    "recipe_id, " + 
                                    "post_id, " +
                                    "date_modified, " + 
                                    "date_deleted" +
                                    " FROM post_id" + 
                                    " WHERE recipe_id=?", 
                                    new String[]{ recipeId });
      if (cursor.moveToFirst()) {
        item = new SyncListItem();
        item.recipe_id = cursor.getString(0);
        item.post_id = cursor.getInt(1);
        item.date_modified = new DBTime(cursor.getString(2));
        if ( cursor.getString(3) != null ) {
          item.date_deleted = new DBTime(cursor.getString(3));
        }
      }
      cursor.close();
      return item;
    }
  }
  
  
  public SyncListItem getSyncItem ( int post_id ) {
    synchronized( dbLock ) {
      checkOpen();
      SyncListItem item = null;
      Cursor cursor = m_db.rawQuery("SELECT " + 
                                    "recipe_id, " + 
                                    "post_id, " +
                                    "date_modified, " + 
                                    "date_deleted" +
                                    " FROM post_id" + 
                                    " WHERE post_id=?", 
                                    new String[]{ Integer.toString( post_id ) });
      if (cursor.moveToFirst()) {
        item = new SyncListItem();
        item.recipe_id = cursor.getString(0);
        item.post_id = cursor.getInt(1);
        item.date_modified = new DBTime(cursor.getString(2));
        if ( cursor.getString(3) != null ) {
          item.date_deleted = new DBTime(cursor.getString(3));
        }
      }
      cursor.close();
      return item;
    }
  }
  
  
  public int getMediaListCount() {
    checkOpen();
    Cursor cursor = m_db.rawQuery( "SELECT count(*) FROM media_id", 
                                   new String[]{} );
    int count = 0;
    if ( cursor.moveToFirst() )  count = cursor.getInt(0);
    cursor.close();
    return count;
  }
  
  
  public ArrayList<MediaListItem> getMediaList() {
    synchronized( dbLock ) {
      ArrayList<MediaListItem> list = new ArrayList<MediaListItem>();
      checkOpen();
      Cursor cursor = m_db.rawQuery("SELECT " + 
                                    "photo_id, " + 
                                    "attachment_id, " +
                                    "date_created, " + 
                                    "date_deleted, " +
                                    "last_check, " +
                                    "link, " +
                                    "confirmed" +
                                    " FROM media_id", 
                                    new String[]{});
      if (cursor.moveToFirst()) {
        do {
          MediaListItem item = new MediaListItem();
          item.photo_id = cursor.getString(0);
          item.attachment_id = cursor.getInt(1);
          item.date_created = new DBTime(cursor.getString(2));
          if ( cursor.getString(3) != null ) {
            item.date_deleted = new DBTime(cursor.getString(3));
          }
          if ( cursor.getString(4) != null ) {
            item.last_check = new DBTime(cursor.getString(4));
          }
          if ( cursor.getString(5) != null ) {
            item.link = cursor.getString(5);
          }
          item.confirmed = ( cursor.getInt(6) == 1 );
          list.add(item);
        } while ( cursor.moveToNext() );
      }
      cursor.close();
      return list;
    }
  }
  
  
  public MediaListItem getMediaListItem ( String photo_id ) {
    synchronized( dbLock ) {
      checkOpen();
      MediaListItem item = null;
      Cursor cursor = m_db.rawQuery("SELECT " + 
                                    "photo_id, " + 
                                    "attachment_id, " +
                                    "date_created, " + 
                                    "date_deleted, " +
                                    "last_check, " +
                                    "link, " +
                                    "confirmed" +
                                    " FROM media_id" + 
                                    " WHERE photo_id=?", 
                                    new String[]{ photo_id });
      if (cursor.moveToFirst()) {
        item = new MediaListItem();
        item.photo_id = cursor.getString(0);
        item.attachment_id = cursor.getInt(1);
        item.date_created = new DBTime(cursor.getString(2));
        if ( cursor.getString(3) != null ) {
          item.date_deleted = new DBTime(cursor.getString(3));
        }
        if ( cursor.getString(4) != null ) {
          item.last_check = new DBTime(cursor.getString(4));
        }
        if ( cursor.getString(5) != null ) {
          item.link = cursor.getString(5);
        }
        item.confirmed = ( cursor.getInt(6) == 1);
      }
      cursor.close();
      return item;
    }
  }
  
  
  public void updateSyncItem( SyncListItem item ) {
    if ( item == null ) return;
    
    synchronized ( dbLock ) {
      ContentValues values = new ContentValues();
      values.put("recipe_id", item.recipe_id );
      values.put("post_id", item.post_id);
      values.put("date_modified", item.date_modified.getDBTime() );
      values.put("date_deleted", 
          (item.date_deleted != null)?
              item.date_deleted.getDBTime():null );

      checkOpen();
      int affected = 0;
      if ( item.post_id >= 0 && (item.recipe_id == null || item.recipe_id.trim().length() <= 0)) {
        affected = m_db.update("post_id", 
                               values, 
                               "post_id=?",
                               new String[]{ Integer.toString( item.post_id ) }
                               );
        if ( affected == 0 ) {
          m_db.insert("post_id", 
                      null, 
                      values);
        }
      } else {
        affected = m_db.update("post_id", 
                               values, 
                               "recipe_id=?",
                               new String[]{ item.recipe_id }
                               );
        if ( affected == 0 ) {
          m_db.insert("post_id", 
                      null, 
                      values);
        }
      }
    }
  }
  
  
  public void updateSyncListItem( String recipe_id ) {
    synchronized( dbLock ) {
      updateSyncListItem( getRecipeNoItems(recipe_id, false, true ) );
    }
  }
  
  
  public void updateSyncListItem( Recipe recipe ) {
    if ( recipe == null ) return;
    
    synchronized( dbLock ) {
      ContentValues values = new ContentValues();
      values.put("recipe_id", recipe.getId( m_context ) );
      values.put("date_modified", recipe.getDateModifiedString() );
      if ( recipe.getDateDeleted() != null ) {
        values.put("date_deleted", recipe.getDateDeleted().getDBTime() );
      } else {
        values.putNull("date_deleted");
      }

      checkOpen();
      int affected = m_db.update("post_id", 
                                 values, 
                                 "recipe_id=?",
                                 new String[]{ recipe.getId( m_context ) }
                                 );
      if ( affected == 0 ) {
        values.put("post_id", -1 );
        m_db.insert("post_id", 
                    null, 
                    values);
      }
    }
  }
  
  
  public void updateMediaListItem( MediaListItem item ) {
    if ( item == null ) return;
    
    synchronized ( dbLock ) {
      // an item still waiting for its attachment id never overwrites an existing row
      if ( item.attachment_id == -1 ) {
        Cursor cursor = m_db.rawQuery("SELECT count(*) FROM media_id" +
                                      " WHERE photo_id=?",
                                      new String[]{ item.photo_id });
        boolean exists = false;
        if ( cursor.moveToFirst() && cursor.getInt(0) > 0 ) {
          exists = true;
        }
        cursor.close();
        if ( exists ) return;
      }
      
      ContentValues values = new ContentValues();
      values.put("photo_id", item.photo_id );
      values.put("attachment_id", item.attachment_id);
      values.put("date_created", item.date_created.getDBTime() );
      values.put("date_deleted", 
          (item.date_deleted != null)?
              item.date_deleted.getDBTime():null );
      values.put("link", 
          item.link );
      values.put("confirmed", 
          item.confirmed ? 1 : 0 );

      checkOpen();
      int affected = m_db.update("media_id", 
                                 values, 
                                 "attachment_id=? OR " +
                                 "photo_id=?",
                                 new String[]{ Integer.toString(item.attachment_id), item.photo_id }
                                 );
      if ( affected == 0 ) {
        m_db.insert("media_id", 
                    null, 
                    values);
      }
    }
  }
  
  
  public void updateMediaListItem( Photo photo, boolean delete ) {
    if ( photo == null ) return;
    
    String id = photo.getId();
    
    updateMediaListItem( id, delete );
  }
  
  
  public void updateMediaListItem( String photo_id, boolean delete ) {
    if ( photo_id == null ) return;
    
    synchronized( dbLock ) {
      ContentValues values = new ContentValues();
      values.put("photo_id", photo_id );

      values.put("date_created", new DBTime().getDBTime() );
      values.put("date_deleted", 
          (delete)?new DBTime().getDBTime():null );

      checkOpen();
      int affected = m_db.update("media_id", 
                                 values, 
                                 "photo_id=?",
                                 new String[]{ photo_id }
                                 );
      if ( affected == 0 ) {
        values.put("attachment_id", -1 );
        m_db.insert("media_id", 
                    null, 
                    values);
      }
    }
  }
  
  
  public void confirmMediaListItem( String photo_id ) {
    ContentValues values = new ContentValues();
    values.put("confirmed", 1 );
    checkOpen();
    m_db.update("media_id", 
                values, 
                "photo_id=?",
                new String[]{ photo_id }
                );
  }
  
  
  public void failMediaListItem( String photo_id ) {
    ContentValues values = new ContentValues();
    DBTime now = new DBTime();
    values.put("last_check", now.getDBTime() );
    checkOpen();
    m_db.update("media_id", 
                values, 
                "photo_id=?",
                new String[]{ photo_id }
                );
  }
  
  
  public DBTime lastFailMediaListItem( String photo_id ) {
    MediaListItem item = getMediaListItem( photo_id );
    if ( item != null ) {
      return item.last_check;
    } else {
      return null;
    }
  }
  
  
  public void removeMediaListItem ( Photo photo ) {
    synchronized( dbLock ) {
      if ( photo == null ) return;
      
      String id = photo.getId();
      m_db.delete("media_id", 
                  "photo_id=?", 
                  new String[]{ id });
    }
  }
  
  
  public void removeMediaListItem ( int attachment_id ) {
    synchronized( dbLock ) {
      m_db.delete("media_id", 
                  "attachment_id=?", 
                  new String[]{ Integer.toString( attachment_id ) });
    }
  }
  
  
  public void removeMediaListItem ( String photo_id ) {
    if ( photo_id == null ) return;
    
    synchronized( dbLock ) {
      m_db.delete("media_id", 
                  "photo_id=?", 
                  new String[]{ photo_id });
    }
  }
  
  
  public void removeSyncListItem ( String recipe_id ) {
    if ( recipe_id == null ) return;
    
    synchronized( dbLock ) {
      m_db.delete("post_id", 
                "recipe_id=?", 
                new String[]{ recipe_id });
    }
  }
  
  
  public void removeSyncListItem ( int post_id ) {
    synchronized( dbLock ) {
      m_db.delete("post_id", 
                  "post_id=?", 
                  new String[]{ Integer.toString(post_id) });
    }
  }
  
  
  /**
   * Reports whether any media, post, tag, product, grocery list or menu row was created, modified
   * or deleted after lastSyncTime. Returns false when every table is empty or none is newer.
   */
  public boolean needsSync( DBTime lastSyncTime ) {
    synchronized( dbLock ) {
      boolean needsSync = false;
      Cursor cursor;
      DBTime newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_created" +
          " FROM media_id" + 
          " ORDER BY date_created" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSyncTime ) ) {
        return true;
      }
 
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_deleted" +
          " FROM media_id" + 
          " ORDER BY date_deleted" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSyncTime ) ) {
        return true;
      }
  
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_modified" +
          " FROM post_id" + 
          " ORDER BY date_modified" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSyncTime ) ) {
        return true;
      }
  
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_deleted" +
          " FROM post_id" + 
          " ORDER BY date_deleted" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSyncTime ) ) {
        return true;
      }
  
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_modified" +
          " FROM tags" + 
          " ORDER BY date_modified" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSyncTime ) ) {
        return true;
      }
  
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_modified" +
          " FROM products" + 
          " ORDER BY date_modified" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSyncTime ) ) {
        return true;
      }
  
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_modified" +
          " FROM grocery_list" + 
          " ORDER BY date_modified" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSyncTime ) ) {
        return true;
      }
  
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_modified" +
          " FROM food_menus" + 
          " ORDER BY date_modified" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSyncTime ) ) {
        return true;
      }

      return needsSync;
    }
  }


    /**
     * Returns a list of the server IDs and date modified/deleted for all recipes
     * that have not been synced to the server
     */
    public ArrayList<SyncListItem> getUnsyncedRecipeList()
    {
        synchronized(dbLock) {
            ArrayList<SyncListItem> ids = new ArrayList<SyncListItem>();
            checkOpen();

            String query = "SELECT recipe_id, post_id, date_modified, date_deleted " +
                    "FROM post_id " +
                    "WHERE post_id=-1 AND date_deleted IS NULL";
            Cursor cursor = m_db.rawQuery(query, new String[] {});

            if (cursor.moveToFirst()) {
                do {
                    SyncListItem id = new SyncListItem();
                    id.recipe_id = cursor.getString(0);
                    id.post_id = cursor.getInt(1);
                    id.date_modified = new DBTime(cursor.getString(2));
                    if (cursor.getString(3) != null) {
                        id.date_deleted = new DBTime(cursor.getString(3));
                    }
                    ids.add(id);
                } while (cursor.moveToNext());
            }
            cursor.close();

            return ids;
        }
    }

    /**
     * Accounts for any situation where a recipe or photo was created but not added to the
     * sync list
     */
    public void repairSyncList()
    {
        ArrayList<String> ids = getRecipeIds();
        for (String id : ids) {
            if (getSyncItem(id) == null) {
                Log.i("ChefTapDBAdapter", "Sync repair: adding recipe id: " + id);
                updateSyncListItem(id);
            }
        }

        try {
            // Repair the photo list
            ArrayList<String> ids2del = new ArrayList<String>();
            ContentValues vals = new ContentValues();
            Cursor cursor = m_db.query("recipe_photos",
                    new String[] {"photo_id", "date_added", "date_deleted"},
                    "", new String[] {}, "", "", "");

            if (cursor.moveToFirst()) {
                do {
                    if (getMediaListItem(cursor.getString(0)) == null) {
                        Log.i("ChefTapDBAdapter", "Sync repair: adding photo id: " + cursor.getString(0));
                        vals.put("attachment_id", -1);
                        vals.put("photo_id", cursor.getString(0));
                        vals.put("date_created", cursor.getString(1));

                        // explicitly delete photos marked as deleted (not deleted permanently yet)
                        if ( cursor.getString(2) != null) {
                            ids2del.add(cursor.getString(0));
                        }
                        else {
                            // Add missing photos to the sync list
                            if (m_db.update("media_id", vals, "photo_id=?", new String[]{cursor.getString(0)}) == 0) {
                                m_db.insert("media_id", null, vals);
                            }
                        }
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();

            for (String id : ids2del) {
                deletePhotoPermanantly(id);
            }
        }
        catch (Throwable tr) {
            Log.e("ChefTapDBAdapter", "Unable to repair the photo sync list", tr);
        }
    }

    public void addUpdateUser(UserInfo user)
    {
        // The previous user is read before m_sCurrentUser is overwritten below. Server.getUserInfo
        // fills the current user's own object, so the comparison takes the stored username.
        UserInfo prevUser = getCurrentUser();

        synchronized (dbLock) {
            ContentValues vals = new ContentValues();
            vals.put("id", user.userId);
            vals.put("username", user.username);
            vals.put("last_name", user.lastName);
            vals.put("first_name", user.firstName);
            vals.put("bio", user.bio);
            vals.put("email", user.email);
            vals.put("nickname", user.nickname);
            vals.put("nicename", user.nicename);
            vals.put("url", user.url);
            vals.put("display_name", user.displayName);
            vals.put("registered", user.registered.getDBTime());
            if (user.discountExpiry != null) {
                vals.put("discount_expiry", user.discountExpiry.getDBTime());
            }
            vals.put("aws_id_pool_id", user.awsIdPoolId);
            vals.put("aws_id", user.awsId);
            vals.put("aws_token", user.awsToken);
            vals.put("aws_token_expiry", user.awsTokenExpiry.getDBTime());
            vals.put("account_locked", (user.accountLocked ? 1 : 0));

            vals.put("default_meal_slot", UserInfo.getDefaultMealSlotForUser(m_context).getId());

            if (m_userDb.update("users", vals, "id=?", new String[]{Integer.toString(user.userId)}) == 0) {
                m_userDb.insert("users", null, vals);
            }

            m_sCurrentUser = user;

            if (prevUser == null || !getCurrentUsername(m_context).equals(user.username)) {
                switchUser(user);
            }
        }
    }

    public void updateUserCapabilities(String username, HashMap<String, Boolean> capabilities)
    {
        if (TextUtils.isEmpty(username) || capabilities == null) {
            return;
        }

        synchronized (dbLock) {
            checkOpen();

            m_userDb.delete("capabilities", "username" + "=?",
                    new String[] { username });
            username = username.toLowerCase();
            m_userDb.delete("capabilities", "username" + "=?",
                    new String[] { username });

            ContentValues vals = new ContentValues();
            vals.put("username", username);

            Iterator it = capabilities.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                vals.put("capability", (String)pair.getKey());
                vals.put("value", ((boolean)pair.getValue() ? 1 : 0));
                m_userDb.insert("capabilities", null, vals);
            }
        }
    }

    private void setCurrentUser(UserInfo user)
    {
        String username = "";
        String email = "";

        if (user != null) {
            username = user.username;
            email = user.email;
        }

        SharedPreferences.Editor editor = Preferences.getDefaultSharedPreferences(m_context, true).edit();
        editor.putString("cur_user", username);
        editor.putString("cur_user_email", email);
        editor.apply();
        m_sCurUsername = username;

        m_sCurrentUser = user;
    }

    /**
     * Makes a given user the "active" user and switches to their database.
     * Pass null as the user to set the user to anonymous.
     */
    public void switchUser(UserInfo user)
    {
        synchronized(dbLock) {
            if (user == null) {
                user = new UserInfo(m_context);
            }

            synchronized(dbLock) {
                Log.i("ChefTapDBAdapter", "Switching to " + user.username);

                // If the user has no database yet and the anonymous database is active,
                // rename the anonymous database after this user.
                {
                    // See if there's already a database for this user.
                    if (!databaseExists(m_context, user.username + "nombox.db") && DB_NAME.equals("nombox.db")) {
                        Log.i("ChefTapDBAdapter", "Upgrading anonymous DB to " + user.username);

                        close();

                        DB_NAME = user.username + "nombox.db";

                        try {
                            if (!DB_NAME.equals("nombox.db")) {
                                File fp = m_context.getDatabasePath("nombox.db");
                                if (fp.exists()) {
                                    if (!fp.renameTo(m_context.getDatabasePath(DB_NAME))) {
                                        throw new IOException("Unable to rename DB file");
                                    }
                                }
                                else {
                                    throw new FileNotFoundException(fp.getAbsolutePath());
                                }
                            }
                        } catch (FileNotFoundException ex) {
                            Log.w("ChefTapDBAdapter", "DB file not found");
                        } catch (IOException ex) {
                            Log.e("ChefTapDBAdapter", "Error during DB switch");
                            ex.printStackTrace();
                        }
                    }
                }

                setCurrentUser(user);
                DB_NAME = user.username + "nombox.db";

                m_dbHelper = new DBOpenHelper(m_context, DB_NAME, null, DB_VERSION);
                close();
                open();

                SharedPreferences.Editor editor = Preferences.getDefaultSharedPreferences(m_context, true).edit();
                editor.putLong(Preferences.LAST_SYNC, 0L);
                editor.apply();

                MainActivity.clearRecipeList();
            }
        }
    }

    public static String getCurrentUsername(Context context)
    {
        if (m_sCurUsername == null) {
            String curUser = Preferences.getDefaultSharedPreferences(context, true).getString("cur_user", "");
            if (curUser.length() == 0) {
                SQLiteDatabase db = new UserDBOpenHelper(context, USER_DB_NAME, null, USER_DB_VERSION).getReadableDatabase();

                // Load the user table
                ArrayList<UserInfo> users = new ArrayList<UserInfo>();
                Cursor cursor = db.query("users", new String[] {"*"}, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    do {
                        users.add(new UserInfo(context, cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
                db.close();

                if (users.size() > 0) {
                    // Use the first user that has a database
                    for (UserInfo user : users) {
                        if (databaseExists(context, user.username + "nombox.db")) {
                            m_sCurUsername = user.username;
                            m_sCurrentUser = user;
                            DB_NAME = user.username + "nombox.db";
                            break;
                        }
                    }
                }
                else {
                    DB_NAME = curUser + "nombox.db";
                    m_sCurUsername = curUser;
                }
            }
            else {
                DB_NAME = curUser + "nombox.db";
                m_sCurUsername = curUser;
            }
        }

        return m_sCurUsername;
    }

    public void setCurrentUsername(String username)
    {
        SharedPreferences.Editor editor = Preferences.getDefaultSharedPreferences(m_context, true).edit();
        editor.putString("cur_user", username);
        editor.apply();
    }

    public static String getCurrentUserEmail(Context context)
    {
        String email = Preferences.getDefaultSharedPreferences(context, true).getString("cur_user_email", "");
        return email;
    }

    public void setCurrentUserEmail(String email)
    {
        SharedPreferences.Editor editor = Preferences.getDefaultSharedPreferences(m_context, true).edit();
        editor.putString("cur_user_email", email);
        editor.apply();
    }

    /**
     * Returns the User object for the active user
     * @return can be null
     */
    public UserInfo getCurrentUser()
    {
        if (m_sCurrentUser != null) {
            return m_sCurrentUser;
        }

        synchronized(dbLock) {
            String username = getCurrentUsername(m_context);
            UserInfo user = null;

            if (username != null && username.length() > 0) {
                // A user made a sign-in at some point.
                Cursor cursor = m_userDb.query("users", new String[] {"*"},
                        "username=?", new String[] { username }, "", "", "");
                if (cursor.moveToFirst()) {
                    // If there's ever more than one, something is wrong
                    user = new UserInfo(m_context, cursor);
                    DB_NAME = user.username + "nombox.db";
                }
                cursor.close();
            }

            m_sCurrentUser = user;
            return m_sCurrentUser;
        }
    }

    private static boolean databaseExists(Context context, String name)
    {
        return context.getDatabasePath(name).exists();
    }

    public boolean currentUserCan(String capability)
    {
        synchronized (dbLock) {
            return userCan(getCurrentUser(), capability);
        }
    }

    public boolean userCan(UserInfo user, String capability)
    {
        synchronized (dbLock) {
            boolean can = false;
            if (user != null) {
                Cursor cursor = m_userDb.query("capabilities",
                        new String[]{"value"}, "username" + "=? AND " +
                                "capability" + "=?",
                        new String[]{user.username.toLowerCase(), capability}, null, null, null);
                if (cursor.moveToFirst()) {
                    if (cursor.getInt(0) == 1) {
                        can = true;
                    }
                }
                cursor.close();
            }

            return can;
        }
    }

    public boolean currentUserCanImport()
    {
        ServerInfo serverInfo = new ServerInfo(m_context);

        if (serverInfo.betaSync) {
            return true;
        }

        UserInfo user = getCurrentUser();
        int recipeCount = getRecipeCount();

        if (user == null) {
            // anonymous
            return (serverInfo.maxAnon > recipeCount);
        }

        switch (user.getAccountType()) {
            case 0:
                return (serverInfo.maxFree > recipeCount);
            case 1:
                return true;
            default:
                return false;
        }
    }

    static void checkPermission(Context context)
    {
    }

    public ArrayList<UserInfo> getAccountList()
    {
        synchronized (dbLock) {
            ArrayList<UserInfo> accounts = new ArrayList<UserInfo>();

            Cursor cursor = m_userDb.query("users", new String[]{"*"}, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    accounts.add(new UserInfo(m_context, cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();

            return accounts;
        }
    }

    @SuppressWarnings("deprecation")
    public void removeAccount(UserInfo userToDelete)
    {
        if (userToDelete == null) {
            return;
        }

        synchronized (dbLock) {
            AccountManager mgr = AccountManager.get(m_context);
            Account[] accounts = mgr.getAccountsByType("com.tormedor.cheftap.acct_type");
            if (accounts.length > 0 && userToDelete.username.length() != 0) {
                // Account removal is asynchronous.
                for (Account account : accounts) {
                    if (account.name.toLowerCase().equals(userToDelete.username.toLowerCase())) {
                        mgr.removeAccount(account, null, null);
                    }
                }
            }

            deleteDB(userToDelete);

            m_userDb.delete("capabilities", "username=?", new String[]{userToDelete.username.toLowerCase()});
            m_userDb.delete("users", "username=?", new String[]{userToDelete.username});
        }
    }

    /**
     * Deletes all recipes and the database file of the given user, then switches back to the
     * previous user, or to another user if the given user was the active one.
     */
    private void deleteDB(UserInfo user)
    {
        synchronized (dbLock) {
            UserInfo curUser = getCurrentUser();
            // A user without a database file has nothing to delete, and switching to them could
            // rename the anonymous database.
            if (!databaseExists(m_context, user.username + "nombox.db")) {
                return;
            }
            switchUser(user);
            deleteAllRecipesPermanently();
            String path = m_db.getPath();
            close();
            deleteDBFile(path);
            DB_NAME = "nombox.db";

            if (curUser == null || user.userId != curUser.userId) {
                switchUser(curUser);
            }
            else {
                // Find another user
                Cursor cursor = m_userDb.rawQuery("SELECT * FROM users LIMIT 1", new String[]{});
                UserInfo otherUser = null;
                if (cursor.moveToFirst()) {
                    otherUser = new UserInfo(m_context, cursor);
                }
                cursor.close();

                if (otherUser != null) {
                    switchUser(otherUser);
                }
                else {
                    // nothing to switch to so make it anonymous
                    switchUser(null);
                }
            }
        }
    }

    private static void deleteDBFile(String path)
    {
        File fp = new File(path);
        fp.delete();
    }

    public void markAllRecipesModified()
    {

    }

    private class RecipeExporter extends AsyncTask<Void, Integer, Void> {

        private AppCompatActivity m_activity = null;
        private boolean m_useHtml = true;
        private ProgressDialog m_progress = null;
        private String m_curTitle = "";

        private final File m_exportDir = new File(PermissionManager.getInternalDirectory(m_context) + File.separator
                        + "ChefTap" + File.separator + "export" + File.separator);
        private final File m_exportZip = new File(m_exportDir.getAbsolutePath() + File.separator
                        + "cheftap_export.zip");

        RecipeExporter(AppCompatActivity activity, boolean useHtml)
        {
            m_activity = activity;
            m_useHtml = useHtml;
        }

        @Override
        protected void onPreExecute()
        {
            if (m_activity != null) {
                try {
                    int recipeCount = getRecipeCount();
                    m_progress = new ProgressDialog(m_activity);
                    m_progress.setMax(recipeCount);
                    m_progress.setTitle(R.string.progress_export_title);
                    m_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    m_progress.setMessage(m_activity.getString(R.string.export_progress_loading));
                    m_progress.setCancelable(false);
                    m_progress.show();
                } catch (Throwable tr) {
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            if (m_progress != null) {
                m_progress.setProgress(values[0]);
                m_progress.setMessage(m_curTitle);
            }
        }

        @SuppressWarnings("ResultOfMethodCallIgnored")
        @Override
        protected Void doInBackground(Void... params)
        {
            // Initialize
            try {
                if (!m_exportDir.exists()) {
                    m_exportDir.mkdirs();
                }

                for (File f : m_exportDir.listFiles()) {
                    f.delete();
                }

                // Get all recipes
                ArrayList<Recipe> recipes = getAllRecipes();
                Log.i("ChefTapDBAdapter", "Exporting " + recipes.size() + " recipes");

                // Write the recipes to files
                int i1 = 1;
                for (Recipe recipe : recipes) {
                    String title = recipe.getTitle();

                    if (title.length() > 21) {
                        m_curTitle = title.substring(0, 20);
                    } else {
                        m_curTitle = title;
                    }

                    publishProgress(i1++);
                    String path = m_exportDir.getAbsolutePath() + File.separator
                            + title.trim().replaceAll("\\W+", "_")
                            + (m_useHtml ? ".html" : ".txt");

                    File fp = new File(path);

                    int i2 = 1;
                    while (fp.exists()) {
                        path = m_exportDir.getAbsolutePath() + File.separator
                                + title.trim().replaceAll("\\W+", "_")
                                + "-" + String.valueOf(i2++) + (m_useHtml ? ".html" : ".txt");
                        fp = new File(path);
                    }

                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(fp), 4096)) {
                        writer.write(m_useHtml ? recipe.toHtml() : recipe.toString());
                        writer.close();
                    } catch (IOException ex) {
                        Log.e("ChefTapDBAdapter", "Unable to create the file: " + fp.getName(), ex);
                    }
                }

                // Zip recipes
                if (m_exportZip.exists()) {
                    m_exportZip.delete();
                }

                String[] entries = m_exportDir.list();

                final ArrayList<File> fileList = new ArrayList<File>();

                int i2 = 1;
                for(int i = 0; i < entries.length; i++) {
                    File fp = new File(m_exportDir.getAbsolutePath() + File.separator + entries[i]);
                    if (fp.exists()) {
                        m_curTitle = fp.getName();
                        publishProgress(i2++);
                        fileList.add(fp);
                    }
                    else {
                        Log.w("ChefTapDBAdapter", "Missing recipe: " + fp.getName() + " does not exist!");
                    }
                }

                Log.i("ChefTapDBAdapter", "Compressing " + fileList.size() + " recipes");
                if (m_progress != null) {
                    m_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_progress.setTitle(R.string.export_progress_zipping);
                            m_progress.setMax(fileList.size());
                        }
                    });
                }

                FileOutputStream dest = new FileOutputStream(m_exportZip);
                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest, 524288));
                out.setLevel(Deflater.BEST_SPEED);

                byte data[] = new byte[524288];

                // Create the zip file
                int i = 1;
                for (File f : fileList) {
                    Log.i("ChefTapDBAdapter", "Adding: " + f.getAbsolutePath());
                    m_curTitle = f.getName();
                    publishProgress(i++);

                    FileInputStream fi = new FileInputStream(f);
                    BufferedInputStream origin = new BufferedInputStream(fi, 524288);
                    ZipEntry entry = new ZipEntry(f.getName());
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, 524288)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }

                out.close();
            }
            catch (Exception ex) {
                Log.e("ChefTapDBAdapter", "Unable to zip exported recipes", ex);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            if (m_progress != null) {
                m_progress.dismiss();
            }

            if (m_activity != null && m_exportZip.exists()) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/zip");
                emailIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(m_activity, "com.tormedor.cheftap.beta.provider", m_exportZip));
                m_activity.startActivity(Intent.createChooser(emailIntent,
                        m_activity.getText(R.string.share_export_zip)));
            } else {
                Log.e("ChefTapDBAdapter", "Unable to share exported log files", null);
            }

            return;
        }
    }

}
