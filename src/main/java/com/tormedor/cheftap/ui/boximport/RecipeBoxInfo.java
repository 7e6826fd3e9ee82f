/*
 * Holds one configured recipe box: its site code, display name, credentials, sync frequency and
 * last sync time, built from a database cursor row or from explicit values. The sync frequency is
 * kept as one of three string codes and mapped to and from list positions 0 to 2. The last sync
 * time is stored as a DBTime and rendered either for display or for the database, giving an empty
 * string when unset. getRequestASite builds a placeholder entry with empty fields for the
 * request-a-site list item.
 */
package com.tormedor.cheftap.ui.boximport;

import android.content.Context;
import android.database.Cursor;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.utils.DBTime;

/**
 * basic class to manage some of the information about the recipe boxes
 */

public class RecipeBoxInfo {
    public static final String SYNC_WEEKLY = "sync_weekly";
    public static final String SYNC_DAILY = "sync_daily";
    public static final String SYNC_NOW = "sync_now";

    private String m_code;
    private String m_name;
    private String m_user;
    private String m_pass;
    private String m_syncFrequency = SYNC_NOW;
    private DBTime m_lastSync;

    public RecipeBoxInfo(Cursor cur) {
        // Columns are read by name from the cursor's current row, so the caller must have
        // positioned the cursor first.
        m_code = cur.getString(cur.getColumnIndex("site_code"));
        m_name = cur.getString(cur.getColumnIndex("name"));
        m_user = cur.getString(cur.getColumnIndex("user_name"));
        m_pass = cur.getString(cur.getColumnIndex("password"));
        m_syncFrequency = cur.getString(cur.getColumnIndex("sync_frequency"));
        String strSyncTime = cur.getString( cur.getColumnIndex( "last_synced" ) );
        // Only values longer than seven characters are parsed; null or short values such as ""
        // leave m_lastSync null, and the getters then return "".
        if ((null != strSyncTime) && (strSyncTime.length() > 7)) {
            m_lastSync = new DBTime( strSyncTime );
        } else {
            m_lastSync = null;
        }
    }

    public RecipeBoxInfo(String code, String name, String user, String pass, String syncFreq, String lastSync) {
        m_code = code;
        m_name = name;
        m_user = user;
        m_pass = pass;
        m_syncFrequency = syncFreq;
        if ((null != lastSync) && (lastSync.length() > 7)) {
            m_lastSync = new DBTime( lastSync );
        } else {
            m_lastSync = null;
        }
    }

    private RecipeBoxInfo() {
        // to be created on the fly in getRequestASite, below
    }

    public String getCode() {
        return m_code;
    }

    public String getName() {
        return m_name;
    }

    public String getUserName() {
        // A null credential is returned as an empty string.
        return (null == m_user) ? "" : m_user;
    }

    public void setUserName(String user) {
        m_user = user;
    }

    public String getPass() {
        return (null == m_pass ) ? "" : m_pass;
    }

    public void setPass(String pass) {
        m_pass = pass;
    }

    // user time formatted last sync time.
    public String getLastSync() {
        return (null == m_lastSync) ? "" : m_lastSync.getUserTime("%m-%d-%Y");
    }

    // db compatible last sync time.
    public String getLastSyncForDB() {
        return (null == m_lastSync) ? "" : m_lastSync.getDBTime();
    }

    public void setLastSync() {
        m_lastSync = new DBTime();
    }

    // db compatible sync frequency string
    public String getSyncFrequency() {
        return m_syncFrequency;
    }

    public void setSyncFrequency(String syncFreq) {
        m_syncFrequency = syncFreq;
    }

    // list position of the sync frequency
    public int getSyncFrequencyPosition() {
        // The order weekly, daily, now matches setFrequency, and any unknown code falls through to
        // 2; for example "sync_daily" gives 1.
        switch (m_syncFrequency) {
            case SYNC_WEEKLY:
                return 0;
            case SYNC_DAILY:
                return 1;
            case SYNC_NOW:
            default:
                return 2;
        }
    }

    public void setFrequency(int freq) {
        switch (freq) {
            case 0:
                m_syncFrequency = SYNC_WEEKLY;
                break;
            case 1:
                m_syncFrequency = SYNC_DAILY;
                break;
            case 2:
                m_syncFrequency = SYNC_NOW;
                break;
            // A position outside 0 to 2 stores an empty code, which getSyncFrequencyPosition then
            // reads back as 2; for example setFrequency(5) stores "" and then gives 2.
            default:
                m_syncFrequency = "";
        }
    }

    static public RecipeBoxInfo getRequestASite(Context context) {
        RecipeBoxInfo rbi = new RecipeBoxInfo();
        // getBox matches none of its site codes against this value and returns null, so this entry
        // cannot start an import.
        rbi.m_code = "request_a_site";
        rbi.m_lastSync = null;
        rbi.m_name = context.getString( R.string.recipe_box_item_request );
        rbi.m_pass = "";
        rbi.m_syncFrequency = "";
        rbi.m_user = "";
        return rbi;
    }
}
