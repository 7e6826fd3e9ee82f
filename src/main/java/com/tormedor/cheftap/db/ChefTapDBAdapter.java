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

/**
 * Database adapter for the app's recipe database and user database.
 * Also handles snapshots (backup) and restore of the recipe database.
 */
public class ChefTapDBAdapter {

    /**
     * Database access and snapshot work all synchronize on the static dbLock. Java monitors are
     * reentrant, so the nested synchronized blocks here (getInstance into getInstanceInternal into
     * open) do not deadlock on the same thread.
     */
    private static final String LOG_TAG = "ChefTapDBAdapter";

    // Database version
    public static final int DB_VERSION = 54;

    private static final String USER_DB_NAME = "users.db";
    private static final int USER_DB_VERSION = 5;

    private static final int SEMAPHORE_KEY = 1;

    private static HashMap<String, Integer> m_sClassResultColumns;

    private Context m_context;

    // Login information:
    private static UserInfo m_sCurrentUser;
    private static String m_sCurUsername;

    // Database used in the app
    private SQLiteDatabase m_db;

    // Helpers for database interaction and management
    private DBOpenHelper m_dbHelper;

    // User info.
    private SQLiteDatabase m_userDb;

    // User database helper
    private UserDBOpenHelper m_userDbHelper;

    // Set once the DB has been opened.
    private boolean m_dbChecked = false;

    public static final String MAIN_GROCERY_LIST_ID = "main_grocery_list_id";

    /**
     * Used for thread safety
     */
    public static final Object[] dbLock = new Object[]{};
    private Classifier m_groceryClassifier = null;

    /* Single instance of this class. */
    private static ChefTapDBAdapter m_instance;

    private static final String ANNON_DB_NAME = "nombox.db";
    /**
     * The helpers take DB_NAME when they are created in init or in open. Changing it later has no
     * effect until one of those runs again.
     */
    public static String DB_NAME = ANNON_DB_NAME;

    private ChefTapDBAdapter(Context ctxt) {
        init(ctxt);
    }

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
        // The instance is created, rebound and opened under dbLock, so two threads cannot build
        // separate adapters.
        synchronized (dbLock) {
            ChefTapDBAdapter sInstance = getInstanceInternal(ctxt);
            return sInstance;
        }
    }

    public static ChefTapDBAdapter refreshInstance(Context ctxt, ChefTapDBAdapter instance) {
        // A caller holding an adapter that is no longer the singleton (for example after
        // unzipBackup cleared m_instance) gets the current one back. The lookup also reopens it.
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
            Context appCtxt = ctxt.getApplicationContext();

            // The singleton keeps only the application context. If that context ever differs, the
            // old connections are closed and both helpers are rebuilt before reopening.
            if (m_instance == null) {
                m_instance = new ChefTapDBAdapter(appCtxt);
            } else if (m_instance.m_context != appCtxt) {
                m_instance.close();
                m_instance.init(appCtxt);
            }
            // open runs on every lookup, so a returned adapter always has both databases open.
            m_instance.open();
            ChefTapDBAdapter.checkPermission(ctxt);
            // If m_instance is null after the permission check, the lookup starts over through
            // getInstance.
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
        // This relies on open having run at least once so that m_db and m_userDb are non-null.
        // getInstanceInternal always does that before handing out the adapter.
        if (!m_db.isOpen() || !m_userDb.isOpen()) {
            open();
        }
    }

    /**
     * Open the database, retrying until a writable copy is available.
     */
    public void open() throws SQLiteException {
        synchronized (dbLock) {
            try {
                // If the anonymous DB name is in use but a user is logged in, recreate the DB helper:
                if (DB_NAME.equals(ANNON_DB_NAME)) {
                    String userName = ChefTapDBAdapter.getCurrentUsername(m_context);
                    if (userName != null && userName.length() > 0) {
                        m_dbHelper = new DBOpenHelper(m_context, DB_NAME, null, DB_VERSION);
                    }
                }

                // This is set before either database opens, so it stays true even when the attempt
                // below throws.
                m_dbChecked = true;
                // The recipe database opens before the user database. Both must succeed, or the
                // whole attempt is retried.
                m_db = m_dbHelper.getWritableDatabase();
                m_userDb = m_userDbHelper.getWritableDatabase();

            } catch (Throwable t) {
                String errorMsg = "Unable to get a writable copy of the DB, waiting before retry... " + t.getMessage();
                Log.w(LOG_TAG, errorMsg);
                try {
                    Thread.sleep(60);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, "", e);
                }

                // There is no retry limit: the method only returns once both databases open. It
                // retries every 60 ms, re-entering dbLock on the same thread and adding a stack
                // frame per attempt.
                open();
            }
        }
    }

    /**
     * Close the database
     */
    private void close() {
        synchronized (dbLock) {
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
        ArrayList<String> recipesToUpgrade = new ArrayList<String>();
        Cursor recipesToUpgradeCursor = getRecipesToUpgradeCursor();
        // An empty queue yields an empty list, never null. The cursor is always closed here.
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
            countCursor = m_db.rawQuery("SELECT count(*) FROM recipes_to_upgrade", new String[]{});
            boolean needsUpgrade = false;
            if (countCursor.moveToFirst()) {
                int count = countCursor.getInt(0);
                // Any positive count means work is queued. An empty result row counts as none.
                if (count > 0) {
                    needsUpgrade = true;
                }
            }
            countCursor.close();
            return needsUpgrade;
        }
    }

    /**
     * The returned cursor is open; the caller must close it.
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
        // With no user logged in, Java string concatenation turns the null username into the text
        // "null", giving "nullChefTapBak.zip".
        String curBackupFile = backupPath + File.separator + ChefTapDBAdapter.getCurrentUsername(context) + "ChefTapBak.zip";

        /* Clean up the backup file structure */
        File backupDir = new File(backupPath);
        try {
            // The staging directory is wiped on every restore, so a zip or database left by an
            // earlier snapshot cannot be restored by mistake.
            FileUtils.deleteRecursive(backupDir);
        } catch (FileNotFoundException e) {
            Log.w(LOG_TAG, e);
        }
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

        // Sources are tried in this order: restore/<user>, restore/anonymous, backup/<user>,
        // backup/anonymous. The first existing file wins. The anonymous fallbacks are only tried
        // when a username is set.
        File backupCopy = new File(backupCopyPath);
        if (backupCopy.exists()) {
            try {
                Log.i(LOG_TAG, "Found a snapshot file in the restore directory.");
                Log.i(LOG_TAG, "Copying the restore file...");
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
                        return false;
                    }
                } else {
                    return false;
                }
            }
        }

        // The source file is removed once copied into staging, so a given restore or backup
        // snapshot is consumed by one restore.
        backupCopy.delete();

        boolean restored = ChefTapDBAdapter.restoreDB(context);
        if (!restored) {
            backupCopy.delete();
        }
        return restored;
    }

    /**
     * Snapshot the current state of the database and record the backup time.
     */
    public static void sdBackupDB(Context context, boolean updateTS) {
        ChefTapDBAdapter.backupDB(context);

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
            try {
                // This is the live database file for the current DB_NAME. If it is missing, a
                // warning is logged and nothing is written.
                File curDbFile = new File(context.getDatabasePath(DB_NAME).getAbsolutePath());
                if (curDbFile.exists()) {

                    SplashActivity.sendStatus(context, "Taking a snapshot of your recipe database...");
                    // Copy the current db into the backup directory before zipping it up:
                    String backupPath = PermissionManager.getInternalDirectory(context) + "backup";
                    String repladTs = backupPath + File.separator + DB_NAME;

                    // The connection is closed so the raw file copy does not run while SQLite is
                    // writing. m_instance is kept, so the next checkOpen reopens it.
                    if (m_instance != null) {
                        // Make sure that the DB is closed, if it's open:
                        m_instance.close();
                    }

                    // The plain copy of the database goes into staging first, because zipBackup
                    // reads it from there.
                    ChefTapDBAdapter.copyFile(curDbFile.getAbsolutePath(), repladTs);

                    ChefTapDBAdapter.zipBackup(context);
                } else {
                    throw new FileNotFoundException(curDbFile.getAbsolutePath());
                }
            } catch (FileNotFoundException e1) {
                Log.w(LOG_TAG, "DB file not found");
                // Ignore, there's probably no db file to backup yet
            } catch (IOException e2) {
                Log.e(LOG_TAG, "Error during DB snapshot");
                e2.printStackTrace();
            }
        }
    }

    public static boolean restoreDB(Context context) {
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


        // All connections close before the database files underneath them are deleted and
        // replaced.
        if (m_instance != null) {
            // Make sure that the DB is closed, if it's open:
            m_instance.close();
        }

        // Let's see if there's a recovery file given:

        String userNameFile = ChefTapDBAdapter.getCurrentUsername(context);

        File anonLastDbFile = context.getDatabasePath(DB_NAME);

        //
        // Replace the existing file with the backed up one.
        //
        String backupPath = PermissionManager.getInternalDirectory(context) + "backup";
        String internalPath = PermissionManager.getInternalDirectory(context);
        // Look for a file first with the username
        String backupFile = backupPath + File.separator + userNameFile + "ChefTapBak.zip";
        // The user's zip in staging is preferred, falling back to the anonymous name
        // "ChefTapBak.zip".
        if (!new File(backupFile).exists()) {
            backupFile = backupPath + File.separator + "ChefTapBak.zip";
        }

        // These deletes run before the zip is opened. From here on the live database is gone even
        // if the archive turns out to be unreadable.
        anonLastDbFile.delete();
        File replaceDbAnon = new File(internalPath + File.separator + DB_NAME);
        replaceDbAnon.delete();
        File replaceDbAnon2 = new File(internalPath + File.separator +
                ANNON_DB_NAME);
        replaceDbAnon2.delete();

        ZipFile zipfile = null;
        ZipEntry entry = null;
        try {
            int size;
            int Buffer = 2048;

            // Float counters keep the percentage from truncating. With 4 entries the status reads
            // 25, 50, 75, 100%.
            float cFile = 1;

            zipfile = new ZipFile(backupFile);
            Enumeration zipFileEntries = zipfile.entries();
            float nFiles = zipfile.size();

            Log.i(LOG_TAG, "Restoring files...");
            while (zipFileEntries.hasMoreElements()) {
                try {
                    String msg = "Restore progress... " +
                            String.format("%3.0f",
                                    (cFile++ / nFiles) * 100) + "%";
                    SplashActivity.sendStatus(context, msg);

                    entry = (ZipEntry) zipFileEntries.nextElement();
                    // Each entry fails on its own: a read error or an entry that resolves outside
                    // internalPath is logged and skipped, and the remaining entries are still
                    // extracted.
                    if (!entry.isDirectory()) {
                        // Entries are written flat under internalPath, matching the flat names
                        // zipBackup gives them.
                        File entryFile = resolveEntryFile(internalPath, entry.getName());
                        BufferedInputStream bufferedInputStream = new BufferedInputStream(zipfile.getInputStream(entry), Buffer);
                        byte data[] = new byte[Buffer];
                        FileOutputStream fos = new
                                FileOutputStream(entryFile);
                        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fos, Buffer);
                        while ((size = bufferedInputStream.read(data, 0, Buffer)) != -1) {
                            bufferedOutputStream.write(data, 0, size);
                        }
                        bufferedOutputStream.flush();
                        bufferedOutputStream.close();
                        bufferedInputStream.close();
                    }
                } catch (Throwable t) {
                    Log.e(LOG_TAG, "Bad file entry...", t);
                }
            }
            zipfile.close();
        } catch (Exception e) {
            // An archive that cannot be opened or enumerated is deleted so it is not picked up
            // again. The exception still reaches restoreDB, which returns false.
            Log.e(LOG_TAG, "Bad backup file!", e);
            File restoreFile = new File(backupFile);
            restoreFile.delete();
            throw e;
        }

        ChefTapDBAdapter adapter = null;
        if (m_instance != null) {
            Log.i(LOG_TAG, "Closing the DB");
            adapter = m_instance;
            adapter.close();
            // Clearing the singleton forces the next getInstance to build fresh helpers against
            // the restored file.
            m_instance = null;
        }

        // The extracted database under the current DB_NAME is preferred. Otherwise the anonymous
        // one is used, so an anonymous snapshot restores into a logged-in user's database.
        File lastDb = new File(internalPath + File.separator + DB_NAME);
        if (!lastDb.exists()) {
            lastDb = new File(internalPath + File.separator + ANNON_DB_NAME);
        }

        // Put the newly imported database file into the database location for this app:
        ChefTapDBAdapter.copyFile(lastDb.getAbsolutePath(),
                anonLastDbFile.getAbsolutePath());
        Log.i(LOG_TAG, "Copying the new DB");

        // The cached list would still show rows from the replaced database.
        MainActivity.clearRecipeList();
    }

    /**
     * Resolve a zip entry name against the given directory, ensuring it stays within it.
     */
    private static File resolveEntryFile(String baseDir, String entryName) throws IOException {
        String basePath = new File(baseDir).getCanonicalPath();
        // A trailing separator stops sibling directories sharing the prefix from passing. For
        // example, base "/data/files/" does not prefix "/data/files2/x", whereas "/data/files"
        // would.
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // The canonical form collapses "." and ".." segments and resolves symbolic links. An entry
        // such as "../../x" is therefore judged by where it really lands.
        File target = new File(baseDir + entryName).getCanonicalFile();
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
        String backupFile = backupPath + File.separator + ChefTapDBAdapter.getCurrentUsername(context) + "ChefTapBak.zip";
        File backupFileDir = new File(backupPath);

        File[] backupFileList = Photo.getPhotoList(context);

        File dbFile = new File(backupPath + File.separator + DB_NAME);

        ArrayList<File> fileList = new ArrayList<File>();
        // The database goes in first, followed by every photo. Entry names are bare file names, so
        // two files with the same name in different folders would collide.
        fileList.add(dbFile);
        fileList.addAll(Arrays.asList(backupFileList));

        // 512 KiB is used both for the stream buffer and for each read chunk.
        int BUFFER = 512 * 1024;
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(backupFile);
            ZipOutputStream out = new ZipOutputStream(
                    new BufferedOutputStream(
                            dest, BUFFER));
            // Level 1 favours speed over compression.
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

                FileInputStream fi = new FileInputStream(file);
                origin = new BufferedInputStream(fi, BUFFER);
                ZipEntry entry = new ZipEntry(file.getName());
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }
            out.close();
            String backupCopy = PermissionManager.getInternalDirectory(context) + File.separator +
                    "ChefTap" + File.separator + "backup" + File.separator +
                    ChefTapDBAdapter.getCurrentUsername(context) + "ChefTapBak.zip";
            String msg = "Copying snapshot file to " + backupCopy;
            SplashActivity.sendStatus(context, msg);
            // A second copy is kept under ChefTap/backup, which sdRestoreDB checks when no restore
            // file exists.
            ChefTapDBAdapter.copyFile(backupFile, backupCopy);

            String presyncTS = PermissionManager.getInternalDirectory(context) + File.separator +
                    "ChefTap" + File.separator + "backup" + File.separator +
                    "presync-" + "ChefTapBak.zip";

            // Keep a copy of the first snapshot, if none exists yet:
            File pSyncTSFile = new File(presyncTS);
            // The presync copy is written only when none exists, so it always holds the first
            // snapshot taken, not the latest.
            if (!pSyncTSFile.exists()) {
                copyFile(backupFile, presyncTS);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copy a file, creating the output file if needed. Channel errors are logged.
     */
    private static void copyFile(String inputFile, String outputFile) throws IOException {
        File fileInput = new File(inputFile);
        File fileOutput = new File(outputFile);

        if (!fileOutput.exists()) {
            // Parent directories are created so the first copy into the restore, backup or staging
            // folders works.
            fileOutput.getParentFile().mkdirs();
            fileOutput.createNewFile();
        }
        int BUFF_SIZE = 512 * 1024;

        try (FileChannel inChannel = new FileInputStream(fileInput).getChannel();
             FileChannel outChannel = new FileOutputStream(fileOutput).getChannel()) {

            long transferred = 0L;

            // Copy in chunks until nothing more is transferred
            while (true) {
                // transferFrom writes at the given position in the output and reads from the
                // input's current position. Each call moves at most 512 KiB: a 1.2 MiB file takes
                // three transfers and then a zero.
                long count = outChannel.transferFrom(
                        inChannel,
                        transferred,
                        BUFF_SIZE);
                transferred += count;

                // A zero-length transfer ends the copy. An empty input therefore leaves an empty
                // output file.
                if (count == 0) {
                    break;
                }
            }
        } catch (IllegalArgumentException | NonWritableChannelException | NonReadableChannelException | IOException e) {
            // Channel failures are logged, not rethrown. Callers' IOException handlers see only
            // errors from creating the output file.
            Log.e(LOG_TAG, "copyFile error", e);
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

        // Only the first call stores a timestamp. Later calls leave last_backup untouched, and the
        // method never asks for a backup.
        if (lastBackup.length() == 0) {
            SharedPreferences.Editor prefEdit = prefs.edit();
            prefEdit.putString("last_backup", new DBTime().getDBTime());
            prefEdit.apply();
        }

        return false;
    }

    public static boolean backup(Context context) {
        sdBackupDB(context, true);
        return true;
    }

    /**
     * Ask whether to export the recipes as text or HTML, then run the export.
     */
    public void exportRecipes(AppCompatActivity activity) {
        // The lock only covers building the dialog. The export itself runs later on the thread
        // pool, outside this block.
        synchronized (dbLock) {
            try {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(R.string.export_dialog_ask_html_title);
                builder.setMessage(activity.getString(R.string.export_dialog_ask_html)).setCancelable(true)
                        .setPositiveButton(R.string.button_text_text, (dialog, which) -> {
                            dialog.dismiss();
                            // THREAD_POOL_EXECUTOR lets the export run alongside other AsyncTasks
                            // instead of queuing behind them on the default serial executor.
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

            String sSql = "SELECT recipe_id, title FROM search WHERE rowid = ?";
            Cursor c = m_db.rawQuery(sSql, new String[]{rowIdSearched});

            String rId = null;
            // A rowid with no match returns null.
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

            String sSql = "SELECT recipe_id, title FROM search WHERE rowid = ?";

            // The returned cursor is open; the caller must close it.
            Cursor c = m_db.rawQuery(sSql, new String[]{rowIdSearched});
            return c;
        }
    }

    public ArrayList<RecipeListItem> getRecipeListBySearch(String filter) {
        synchronized (dbLock) {
            // The trailing "*" makes the full-text MATCH a prefix query, so "tom" also finds
            // "tomato".
            String filterWild = filter + "*";
            Cursor c = search(filterWild);
            ArrayList<RecipeListItem> ris = loadRecipeList(c, "com.cheftap.filter_last_search", -1);

            // Recipes whose title contains the filter come first
            ArrayList<RecipeListItem> starredRis = new ArrayList<>();
            ArrayList<RecipeListItem> otherRis = new ArrayList<>();
            for (RecipeListItem ri : ris) {
                // Title matches are case-insensitive. The split keeps the original order within
                // each group, so "starred" results are simply moved ahead.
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

            // The MATCH argument is lowercased. snippet marks matched terms with [ ] and elides
            // gaps with "...".
            String[] whereArgs = new String[]{filter.toLowerCase()};
            String sql = "SELECT recipe_id, rowid as _id, title as suggest_text_1, " +
                    "snippet(search, '[', ']', '...') as suggest_text_2 " +
                    "FROM search WHERE text MATCH ? ";

            Cursor searchCursor = m_db.rawQuery(sql, whereArgs);
            return searchCursor;
        }

    }

    public ArrayList<RecipeListItem> getRecipeListSuggestions(String filter) {

        synchronized (dbLock) {
            String filterWild = filter + "*";

            Cursor c = getSuggestions(filterWild);

            ArrayList<RecipeListItem> ris = loadRecipeList(c, "com.cheftap.filter_last_search", -1);

            return ris;
        }
    }

}
