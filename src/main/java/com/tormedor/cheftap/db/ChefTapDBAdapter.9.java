package com.tormedor.cheftap.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.ServerInfo;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.SyncListItem;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.managers.PermissionManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ChefTapDBAdapter {

    private SQLiteDatabase m_db;
    private SQLiteDatabase m_userDb;   // database containing only the user info
    private Context m_context;

    private DBOpenHelper m_dbHelper;
    private static String m_sCurUsername;
    private static UserInfo m_sCurrentUser;
    /**
     * "nombox.db" is the anonymous database. Per-user files prefix the username, e.g. "chef" gives
     * "chefnombox.db".
     */
    public static String DB_NAME = "nombox.db"; // normally per-user
    /**
     * This is a zero-length array used only as a monitor. Being static, it serializes database
     * work across every adapter instance.
     */
    public static final Object[] dbLock = new Object[0];  // static to ensure singularity


    /**
     * Returns a list of the server IDs and date modified/deleted for all recipes
     * that have not been synced to the server
     */
    public ArrayList<SyncListItem> getUnsyncedRecipeList()
    {
        synchronized(dbLock) {
            ArrayList<SyncListItem> ids = new ArrayList<SyncListItem>();
            checkOpen();

            // A post_id of -1 marks a recipe not yet posted to the server. Rows with a deletion
            // date are left out.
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

        // The photo repair runs in its own try, so a failure there does not undo or abort the
        // recipe repair above.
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
                        // -1 is stored as the attachment_id of a photo added to the media list
                        // here.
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

            // Deletions wait until the cursor is closed, so recipe_photos is not changed while it
            // is being read.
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
        // The previous user is read before m_sCurrentUser is overwritten below; the username
        // comparison depends on that order.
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
            // The discount expiry is written only when present. On update the column is left out,
            // so an existing stored value stays.
            if (user.discountExpiry != null) {
                vals.put("discount_expiry", user.discountExpiry.getDBTime());
            }
            vals.put("aws_id_pool_id", user.awsIdPoolId);
            vals.put("aws_id", user.awsId);
            vals.put("aws_token", user.awsToken);
            vals.put("aws_token_expiry", user.awsTokenExpiry.getDBTime());
            vals.put("account_locked", (user.accountLocked ? 1 : 0));

            vals.put("default_meal_slot", UserInfo.getDefaultMealSlotForUser(m_context).getId());

            // This is an upsert keyed on the user id: the row is inserted only when no row was
            // updated.
            if (m_userDb.update("users", vals, "id=?", new String[]{Integer.toString(user.userId)}) == 0) {
                m_userDb.insert("users", null, vals);
            }

            m_sCurrentUser = user;

            // The database is switched only when the username changes. Saving the same user again
            // keeps the open database.
            if (prevUser == null || !prevUser.username.equals(user.username)) {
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

            // Rows are removed under the name as given and again in lower case. Rows are stored
            // lower-cased, and userCan looks them up lower-cased too.
            m_userDb.delete("capabilities", "username" + "=?",
                    new String[] { username });
            username = username.toLowerCase();
            m_userDb.delete("capabilities", "username" + "=?",
                    new String[] { username });

            // One ContentValues is reused, so each insert overwrites only capability and value. A
            // null map value fails on unboxing.
            ContentValues vals = new ContentValues();
            vals.put("username", username);

            Iterator it = capabilities.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                vals.put("capability", (String)pair.getKey());
                String key = (String)pair.getKey();
                // Capabilities are stored as 1 or 0; userCan grants only on 1.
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

        // A null user is stored as empty name and email, which getCurrentUsername reads as no
        // signed-in user. apply() writes asynchronously, so the static field is updated right away
        // as well.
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

                        // The open database is closed before the rename, so the file is not
                        // renamed while a connection holds it.
                        close();

                        DB_NAME = user.username + "nombox.db";

                        try {
                            // A user with an empty username yields "nombox.db" again, so nothing
                            // is renamed.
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
                            // A missing anonymous file is only logged and the switch goes on. Any
                            // other rename failure is logged the same way.
                            Log.w("ChefTapDBAdapter", "DB file not found");
                        } catch (IOException ex) {
                            Log.e("ChefTapDBAdapter", "Error during DB switch");
                            ex.printStackTrace();
                        }
                    }
                }

                setCurrentUser(user);
                DB_NAME = user.username + "nombox.db";

                // The helper is bound to a single file name, so each switch builds a new one for
                // the new DB_NAME. The old connection is closed before the new one is opened.
                m_dbHelper = new DBOpenHelper(m_context, DB_NAME, null, 54);
                close();
                open();

                SharedPreferences.Editor editor = Preferences.getDefaultSharedPreferences(m_context, true).edit();
                editor.putLong("5", 0L);
                editor.apply();

                // The cached recipe list is cleared so the screen does not keep showing the
                // previous user's recipes.
                MainActivity.clearRecipeList();
            }
        }
    }

    public static String getCurrentUsername(Context context)
    {
        // The result is cached in a static field. Later calls skip the preferences and users.db
        // until setCurrentUser changes it.
        if (m_sCurUsername == null) {
            String curUser = Preferences.getDefaultSharedPreferences(context, true).getString("cur_user", "");
            if (curUser.length() == 0) {
                // users.db is opened directly here because this static method has no adapter
                // instance.
                SQLiteDatabase db = new UserDBOpenHelper(context, "users.db", null, 5).getReadableDatabase();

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

                // This takes the first user that has a database file. If none has one,
                // m_sCurUsername stays null and null is returned.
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
                    // With no stored name and no users, the name is empty and DB_NAME becomes
                    // "nombox.db", the anonymous database.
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
        // Only the stored preference changes; the cached m_sCurUsername is not touched.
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
        // The cached user is returned without taking dbLock. A null result is not cached as a hit,
        // so the next call queries again.
        if (m_sCurrentUser != null) {
            return m_sCurrentUser;
        }

        synchronized(dbLock) {
            String username = getCurrentUsername(m_context);
            UserInfo user = null;

            // An empty username means anonymous, and null is returned.
            if (username.length() > 0) {
                // A user made a sign-in at some point.
                Cursor cursor = m_userDb.query("users", new String[] {"*"},
                        "username=?", new String[] { username }, "", "", "");
                if (cursor.moveToFirst()) {
                    // If there's ever more than one, something is wrong
                    user = new UserInfo(m_context, cursor);
                    // DB_NAME is realigned with the user found in users.db.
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
        // dbLock is reentrant for the same thread, so userCan can take it again here.
        synchronized (dbLock) {
            return userCan(getCurrentUser(), capability);
        }
    }

    public boolean userCan(UserInfo user, String capability)
    {
        synchronized (dbLock) {
            boolean can = false;
            if (user != null) {
                // The username is lower-cased to match the lower-cased rows. A missing row means
                // the capability is not granted.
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

        // Account type 0 is limited by maxFree, type 1 is unlimited, and any other type is
        // refused.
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
            // AccountManager is consulted only when accounts exist and the username is not empty.
            // The match is case-insensitive, and removal completes asynchronously.
            if (accounts.length > 0 && userToDelete.username.length() != 0) {
                // Account removal is asynchronous.
                for (Account account : accounts) {
                    if (account.name.toLowerCase().equals(userToDelete.username.toLowerCase())) {
                        mgr.removeAccount(account, null, null);
                    }
                }
            }

            deleteDB(userToDelete);

            m_userDb.delete("capabilities", "username=?", new String[]{userToDelete.username});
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
            // The current user is captured first so it can be restored after switching to the user
            // being deleted.
            UserInfo curUser = getCurrentUser();
            switchUser(user);
            deleteAllRecipesPermanently();
            // The path is read while the database is still open, because close() comes next.
            String path = m_db.getPath();
            close();
            deleteDBFile(path);
            // Resetting to the anonymous name lets switchUser run its rename step if the next user
            // has no file of their own.
            DB_NAME = "nombox.db";

            if (user.userId != curUser.userId) {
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
            // The dialog exists only with an activity. Any failure building it is ignored and
            // leaves m_progress null, which later steps check for.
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

                // Previous exports are cleared so the zip holds only this run. If the directory
                // can't be made, listFiles() returns null, and the catch below ends the export.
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

                    // Titles longer than 21 characters show their first 20 in the progress
                    // message. A 22-character title shows 20 characters; a 21-character title
                    // shows in full.
                    if (title.length() > 21) {
                        m_curTitle = title.substring(0, 20);
                    } else {
                        m_curTitle = title;
                    }

                    publishProgress(i1++);
                    // Each run of non-word characters becomes one underscore, e.g. "Mac & Cheese"
                    // gives "Mac_Cheese.html".
                    String path = m_exportDir.getAbsolutePath() + File.separator
                            + title.trim().replaceAll("\\W+", "_")
                            + (m_useHtml ? ".html" : ".txt");

                    File fp = new File(path);

                    int i2 = 1;
                    // Clashing names get a numbered suffix: the second "Mac_Cheese" becomes
                    // "Mac_Cheese-1.html", then "-2".
                    while (fp.exists()) {
                        path = m_exportDir.getAbsolutePath() + File.separator
                                + title.trim().replaceAll("\\W+", "_")
                                + "-" + String.valueOf(i2++) + (m_useHtml ? ".html" : ".txt");
                        fp = new File(path);
                    }

                    // A failed write is logged and skipped, so the other recipes are still
                    // exported.
                    try {
                        BufferedWriter writer = new BufferedWriter(new FileWriter(fp), 4096);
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
                    // Dialog changes must run on the UI thread, since doInBackground runs on a
                    // worker thread.
                    m_activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            m_progress.setTitle(R.string.export_progress_zipping);
                            m_progress.setMax(fileList.size());
                        }
                    });
                }

                FileOutputStream dest = new FileOutputStream(m_exportZip);
                // 524288 bytes is 512 KiB for both buffers. BEST_SPEED favors speed over size.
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
                    // Entries use the bare file name, so the zip has no folders.
                    ZipEntry entry = new ZipEntry(f.getName());
                    out.putNextEntry(entry);
                    int count;

                    while ((count = origin.read(data, 0, 524288)) != -1) {
                        out.write(data, 0, count);
                    }
                    origin.close();
                }

                // Closing the zip stream writes the zip directory and closes the file stream
                // beneath it.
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

            // Sharing happens only when the zip exists. The FileProvider authority must match a
            // provider declared in the manifest.
            if (m_activity != null && m_exportZip.exists()) {
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("application/zip");
                emailIntent.putExtra(Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(m_activity, "com.tormedor.cheftap.beta.provider", m_exportZip));
                m_activity.startActivity(Intent.createChooser(emailIntent,
                        m_activity.getText(R.string.share_export_zip)));
                m_activity.startActivity(emailIntent);
            } else {
                Log.e("ChefTapDBAdapter", "Unable to share exported log files", null);
            }

            return;
        }
    }
}
