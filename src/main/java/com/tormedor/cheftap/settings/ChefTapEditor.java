/*
 * Buffers SharedPreferences edits in memory and writes them on commit to one of two stores: the
 * SettingsDBAdapter singleton when local, otherwise a ChefTapDataAccess instance. Each number or
 * boolean put is turned into text with String.valueOf and queued in a pending-writes map. remove
 * and clear queue keys for deletion instead. commit deletes the queued keys first, then writes the
 * queued values, then empties both queues, and apply just calls commit.
 */
package com.tormedor.cheftap.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormedor.cheftap.db.SettingsDBAdapter;
import com.tormedor.cheftap.providers.ChefTapDataAccess;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences.Editor backed either by the database's Settings table (local)
 * or by ChefTapDataAccess. Values are stored as strings.
 */
public class ChefTapEditor implements SharedPreferences.Editor
{
    private ChefTapDataAccess m_prefs = null;
    private SettingsDBAdapter m_settingsDB = null;
    private boolean m_local = false;
    /**
     * Pending writes keyed by setting name. A second put of the same key replaces the earlier
     * value, so only the last one reaches the store.
     */
    private final HashMap<String,String> m_settings = new HashMap<>();
    /**
     * Pending deletions: commit uses only the keys and ignores the values. The field is not final
     * because clear swaps in a whole new map.
     */
    private HashMap<String,String> m_remove = new HashMap<>();

    public ChefTapEditor(Context c, boolean local)
    {
        m_local = local;

        if (local)
            m_settingsDB = SettingsDBAdapter.getInstance(c);
        else
            m_prefs = new ChefTapDataAccess(c);
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value)
    {
        m_settings.put(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values)
    {
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value)
    {
        m_settings.put(key, String.valueOf(value));
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value)
    {
        m_settings.put(key, String.valueOf(value));
        return this;
    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value)
    {
        m_settings.put(key, String.valueOf(value));
        return this;
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value)
    {
        m_settings.put(key, String.valueOf(value));
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key)
    {
        m_remove.put(key, "");
        return this;
    }

    @Override
    public SharedPreferences.Editor clear()
    {
        // Snapshots every key now in the store as a pending deletion, replacing keys queued by
        // earlier remove calls. Values put before or after clear are still written, because commit
        // deletes before it puts.
        if (m_local)
            m_remove = m_settingsDB.getAllSettings();
        else
            m_remove = m_prefs.getAllSettings();

        return this;
    }

    @Override
    public boolean commit()
    {
        // Remove first, then put
        for (Map.Entry<String,String> e : m_remove.entrySet())
        {
            if (m_local)
                m_settingsDB.deleteSetting(e.getKey());
            else
                m_prefs.deleteSetting(e.getKey());
        }

        // Because the deletions ran first, clear() followed by putString("a", "1") deletes key a
        // and then writes it again, so it ends as "1".
        for (Map.Entry<String,String> e : m_settings.entrySet())
        {
            if (m_local)
                m_settingsDB.putSetting(e.getKey(), e.getValue());
            else
                m_prefs.putSetting(e.getKey(), e.getValue());
        }
        m_settings.clear();
        m_remove = new HashMap<>();
        // Always reports success; the maps are emptied, so a second commit on the same editor
        // only applies changes made since the last commit.
        return true;
    }

    @Override
    public void apply()
    {
        // Runs synchronously on the calling thread, since it does nothing beyond commit.
        commit();
    }
}
