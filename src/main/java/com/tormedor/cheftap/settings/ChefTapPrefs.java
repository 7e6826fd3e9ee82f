/*
 * Reads settings as text from the SettingsDBAdapter singleton when local, or from a
 * ChefTapDataAccess instance otherwise. It parses each value into the requested type and falls
 * back to the caller's default when the store returns null. Every getter fetches from the store on
 * each call, with no caching here. edit hands out a ChefTapEditor for the same store, so its
 * changes show up in these getters once it commits. Registering change listeners has no effect.
 */
package com.tormedor.cheftap.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.tormedor.cheftap.db.SettingsDBAdapter;
import com.tormedor.cheftap.providers.ChefTapDataAccess;

import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences backed either by the database's Settings table (local)
 * or by ChefTapDataAccess. Values are stored as strings.
 */
public class ChefTapPrefs implements SharedPreferences
{
    private static final String     LOG_TAG = "ChefTapPrefs";

    /**
     * Kept so that edit can build an editor on the same context and store choice.
     */
    private Context                 m_context;
    private boolean                 m_local;

    private ChefTapDataAccess       m_prefs = null;
    private SettingsDBAdapter       m_settingsDB = null;

    /**
     *
     * @param local     Uses SettingsDB if true (otherwise ChefTapDataAccess)
     */
    public ChefTapPrefs(Context c, boolean local)
    {
        m_context = c;
        m_local = local;

        if (local)
            m_settingsDB = SettingsDBAdapter.getInstance(c);
        else
            m_prefs = new ChefTapDataAccess(c);
    }

    public static ChefTapPrefs create(Context c, boolean local)
    {
        return new ChefTapPrefs(c, local);
    }

    // *********************************************************************************************

    @Override
    public boolean contains(String key)
    {
        Map<String,String> m;

        // Loads the whole settings map to test a single key, so the cost grows with the number of
        // stored settings.
        if (m_local)
            m = m_settingsDB.getAllSettings();
        else
            m = m_prefs.getAllSettings();

        return m.containsKey(key);
    }

    @Override
    public SharedPreferences.Editor edit()
    {
        // Returns a new editor on each call, and its pending changes stay private to it until
        // commit.
        return new ChefTapEditor(m_context, m_local);
    }

    @Override
    public Map<String, ?> getAll()
    {
        // Returns the store's map as it stands, and every value in it is a String.
        if (m_local)
            return m_settingsDB.getAllSettings();
        else
            return m_prefs.getAllSettings();
    }

    @Override
    public boolean getBoolean(String key, boolean defValue)
    {
        String boolStr;

        if (m_local)
            boolStr = m_settingsDB.getSetting(key);
        else
            boolStr = m_prefs.getSetting(key);

        // Maps the text written by putBoolean to digits: putBoolean(k, true) stores "true", which
        // becomes "1" and reads back as true. A stored "0" or "1" passes through unchanged.
        if (boolStr != null)
        {
            if (boolStr.equals("true"))
                boolStr = "1";
            else if (boolStr.equals("false"))
                boolStr = "0";
        }

        // Only exactly 1 yields true, so "2" reads as false. Text that is neither a number nor
        // "true" or "false" makes Integer.parseInt throw NumberFormatException.
        if (boolStr != null)
            defValue = (Integer.parseInt(boolStr) == 1);

        return defValue;
    }

    @Override
    public float getFloat(String key, float defValue)
    {
        String floatStr;

        if (m_local)
            floatStr = m_settingsDB.getSetting(key);
        else
            floatStr = m_prefs.getSetting(key);

        // Non-numeric stored text throws NumberFormatException instead of returning defValue.
        if (floatStr != null)
            defValue = Float.parseFloat(floatStr);

        return defValue;
    }

    @Override
    public int getInt(String key, int defValue)
    {
        String intStr;

        if (m_local)
            intStr = m_settingsDB.getSetting(key);
        else
            intStr = m_prefs.getSetting(key);

        // A value stored by putLong outside int range, such as "3000000000", makes
        // Integer.parseInt throw instead of returning defValue.
        if (intStr != null)
            defValue = Integer.parseInt(intStr);

        return defValue;    }

    @Override
    public long getLong(String key, long defValue)
    {
        String longStr;

        if (m_local)
            longStr = m_settingsDB.getSetting(key);
        else
            longStr = m_prefs.getSetting(key);

        // Reads values written by putInt or putLong alike, since both are stored as decimal text.
        if (longStr != null)
            defValue = Long.parseLong(longStr);

        return defValue;
    }

    @Override
    public String getString(String key, String defValue)
    {
        String strValue;

        if (m_local)
            strValue = m_settingsDB.getSetting(key);
        else
            strValue = m_prefs.getSetting(key);

        // Only a null from the store falls back to defValue.
        if (strValue != null)
            defValue = strValue;

        return defValue;
    }

    @Override
    public Set<String> getStringSet(String key, Set<String> defValues) { return null; }

    @Override
    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) { }
}
