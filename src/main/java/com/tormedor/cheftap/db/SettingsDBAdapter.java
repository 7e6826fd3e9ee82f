package com.tormedor.cheftap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.tormedor.cheftap.logging.Log;

import java.util.HashMap;

/**
 * Settings are string key-value pairs that are generic to the application.
 */
public class SettingsDBAdapter
{
    private static final int SETTINGS_DB_VERSION = 1;
    private static final String SETTINGS_DB_NAME = "settings.db";

    private static SettingsDBAdapter m_instance = null;
    private SettingsDBOpenHelper m_settingsDbHelper;
    private SQLiteDatabase m_db;
    /** Object whose lock is used to synchronize access to the DB. */
    private final static Object[] dbLock = {};
    private Context m_context = null;

    private static final String LOG_TAG = "SettingsDBAdapter";

    private SettingsDBAdapter(final Context context) {
        init(context);
    }

    private void init(final Context context) {
        m_context = context;
        m_settingsDbHelper = new SettingsDBOpenHelper(m_context,
                SETTINGS_DB_NAME,
                null,
                SETTINGS_DB_VERSION);
    }

    /**
     * Same reuse rule as the feed adapter: one instance per application context, reopened on every
     * call. checkPermission gets the caller's original context, not the application context.
     */
    public static SettingsDBAdapter getInstance(final Context context) {
        synchronized (dbLock) {
            final Context lContext = context.getApplicationContext();
            if (m_instance == null) {
                final SettingsDBAdapter settings = new SettingsDBAdapter(lContext);
                m_instance = settings;
            } else if (m_instance.m_context != lContext) {
                m_instance.close();
                m_instance.init(lContext);
            }

            m_instance.open();

            ChefTapDBAdapter.checkPermission(context);

            if (m_instance == null) {
                return SettingsDBAdapter.getInstance(context);
            }
            return m_instance;
        }
    }

    /**
     * Retries every 60 ms until a writable handle is returned, releasing dbLock between attempts
     * unless the caller already holds it.
     */
    public void open() throws SQLiteException {
        while (true) {
            synchronized(dbLock) {
                try {
                    m_db = m_settingsDbHelper.getWritableDatabase();
                    return;
                } catch ( final Throwable e ) {
                    Log.w(LOG_TAG, "Unable to get a writable copy of the DB, waiting before retry... " + e.getMessage());
                }
            }
            try {
                Thread.sleep(60);
            } catch (final InterruptedException e2) {
                Log.e(LOG_TAG, "", e2);
            }
        }
    }

    private void close() {
        synchronized(dbLock) {
            if ( m_db != null ) {
                m_db.close();
            }
        }
    }

    /**
     * Saves a key-value pair in the table.  Duplicate keys are not allowed.  Calls to put
     * with a existing key will overwrite the old key, replacing the value.  If a key is not
     * found, then this call will add it to the table.
     */
    public void putSetting(final String key, final String value) {
        synchronized(dbLock) {
            Log.i(LOG_TAG, "Settings: put key:" + key + " value:" + value + " PID:" + android.os.Process.myPid());
            // Any failure is only logged, so the caller cannot tell whether the value was stored.
            try {
                final ContentValues vals = new ContentValues();
                vals.put("key", key);
                vals.put("value", value);
                // The table has no unique constraint on key. Updating first and inserting only
                // when no row matched is what keeps each key to a single row. If duplicates
                // already exist, the update changes all of them.
                final int rowCount = m_db.update("settings", vals, "key=?", new String[]{key});
                if (rowCount == 0) {
                    m_db.insert("settings", null, vals);
                }
            } catch (final Throwable e) {
                Log.e(LOG_TAG, "Unable to save setting", e);
            }
        }
    }

    /**
     * Returns the value associated with the given key, or null if there is none.
     */
    public String getSetting(final String key) {
        // Returns null when the key is absent, when the stored value is NULL, or when the read
        // fails. With duplicate keys, which row comes first is not defined.
        synchronized(dbLock) {
            String value = null;
            try {
                final Cursor cursor = m_db.query("settings",
                        new String[]{"value"},
                        "key=?",
                        new String[]{key},
                        "", "", "");
                if (cursor.moveToFirst()) {
                    value = cursor.getString(0);
                }
                cursor.close();
            } catch (final Throwable e) {
                Log.e(LOG_TAG, "Unable to get setting", e);
            }
            return value;
        }
    }

    /**
     * Returns a hashmap of all the settings currently listed in the table.  The key is the key
     * associated with the setting, and the value is the string value of the setting.  There is
     * no priority to which setting gets stored and which setting is jettisoned if duplicate keys
     * happen to exist in the database (they shouldn't).  The duplicates will be filtered when the
     * hashmap is populated.
     *
     * @return A hash map of strings, where each record is made up of the string key
     *         associated with the setting (as given by
     *         {@link #putSetting(String key, String value)}, and the value associated with
     *         the key (also given by putSetting()).
     */
    public HashMap<String, String> getAllSettings() {
        // Created before the lock and filled inside it. After a read error it holds only the rows
        // read before the failure, possibly none.
        final HashMap<String, String> settings = new HashMap<>();
        synchronized(dbLock) {
            try {
                final Cursor cursor = m_db.query("settings",
                        new String[]{"key", "value"}, "", new String[]{}, "", "", "");
                if (cursor.moveToFirst()) {
                    do {
                        final String key = cursor.getString(0);
                        final String value = cursor.getString(1);
                        // With duplicate keys, the later row read overwrites the earlier one.
                        settings.put(key, value);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            } catch (final Throwable e) {
                Log.e(LOG_TAG, "Unable to get all settings", e);
            }
            return settings;
        }
    }

    /**
     * Deletes the key-value pair associated with the given key.
     * If the string is only a "*" then the whole table is wiped.
     */
    public void deleteSetting(final String key) {
        synchronized(dbLock) {
            try {
                // Only the exact string "*" clears the table; any other value, including " *",
                // deletes just that key. A null key throws inside the try and is logged.
                if ( key.equals("*") ) {
                    // An empty where clause adds no WHERE, so every row is deleted.
                    m_db.delete("settings", "", new String[]{} );
                } else {
                    m_db.delete("settings", "key=?", new String[]{key} );
                }
            } catch (final Throwable e) {
                Log.e(LOG_TAG, "Unable to delete setting", e);
            }
        }
    }
}
