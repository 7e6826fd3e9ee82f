/*
 * Creates the settings table of key and value text columns. In the same onCreate it copies every
 * entry from the old default shared preferences into that table, so the migration runs only when
 * the database file is first created. onUpgrade is empty, so a higher version number changes
 * nothing in the schema.
 */
package com.tormedor.cheftap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.logging.Log;

import java.util.Map;

public class SettingsDBOpenHelper extends SQLiteOpenHelper
{
    private Context m_context;
    private static final String LOG_TAG = "SettingsDBOpenHelper";
    
    public SettingsDBOpenHelper( final Context context, final String name,
                                 final SQLiteDatabase.CursorFactory factory,
                                 final int version ) {
        super(context, name, factory, version);
        m_context = context;
        Log.d(LOG_TAG, "Set to open version "+String.valueOf(version));
    }

    @Override
    public void onCreate( final SQLiteDatabase db ) {
        try {
            db.execSQL( "CREATE TABLE settings ("
                        + "key TEXT, "
                        + "value TEXT)" );

            // Upgrade an old preferences db if needed
            final Map<String, ?> oldPrefs
                    = Preferences.getOldDefaultSharedPreferences(m_context).getAll();
            for ( String key : oldPrefs.keySet() ) {
                final Object oldValue = oldPrefs.get(key);
                String value = String.valueOf(oldValue);
                // Booleans become "1" or "0"; any other value goes through String.valueOf, so an
                // Integer 30 is stored as "30".
                if ( oldValue instanceof Boolean ) {
                    value = (Boolean)oldValue ? "1" : "0";
                }
                final ContentValues setting = new ContentValues();
                setting.put("key", key);
                setting.put("value", value);
                final int rowCount = db.update("settings", setting, "key=?", new String[]{key});
                if ( rowCount == 0 ) {
                    db.insert("settings", null, setting);
                }
            }

        } catch ( final Throwable e ) {
            // Because the error is swallowed, onCreate returns normally and SQLiteOpenHelper
            // records the version even when the table or the copy failed. Later queries through
            // SettingsDBAdapter then fail and are logged there.
            Log.e(LOG_TAG, "Unable to create the settings DB!", e);
        }
    }

    @Override
    public void onUpgrade( final SQLiteDatabase db, final int oldVersion, final int newVersion ) {
    }
}
