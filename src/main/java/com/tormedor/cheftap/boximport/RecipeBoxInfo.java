/*
 * Holds one recipe box's settings: site code, display name, credentials, sync frequency and last
 * sync time. It is built from explicit values, from a database cursor row, or as the fixed
 * "request a site" entry, and it converts between the stored frequency strings and list positions
 * 0 to 2.
 */
package com.tormedor.cheftap.boximport;

import android.content.Context;
import android.database.Cursor;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.utils.DBTime;

public class RecipeBoxInfo {
    public static final String SYNC_NOW = "sync_now";
    public static final String SYNC_WEEKLY = "sync_weekly";
    public static final String SYNC_DAILY = "sync_daily";

    public RecipeBoxInfo(String code, String name, String user, String pass, String freq, String lastSync) {
        m_code = code;
        m_name = name;
        m_user = user;
        m_pass = pass;
        m_syncFrequency = freq;
        // Only a string longer than 7 characters is parsed as a time; null or shorter values mean
        // never synced, so both last-sync getters return "".
        if (lastSync != null && lastSync.length() > 7) {
            m_lastSync = new DBTime(lastSync);
        } else {
            m_lastSync = null;
        }
    }

    /**
     * The cursor must already be on a row and must contain every named column, since each value is
     * read by column name.
     */
    public RecipeBoxInfo(Cursor data) {
        m_code = data.getString(data.getColumnIndex("site_code"));
        m_name = data.getString(data.getColumnIndex("name"));
        m_user = data.getString(data.getColumnIndex("user_name"));
        m_pass = data.getString(data.getColumnIndex("password"));
        m_syncFrequency = data.getString(data.getColumnIndex("sync_frequency"));
        String lastSync = data.getString(data.getColumnIndex("last_synced"));
        if (lastSync != null && lastSync.length() > 7) {
            m_lastSync = new DBTime(lastSync);
        } else {
            m_lastSync = null;
        }
    }

    private RecipeBoxInfo() {

    }
    private String m_code;
    private String m_name;
    private String m_user;
    private String m_pass;
    private DBTime m_lastSync;
    /**
     * This default only survives on the private-constructor path; both public constructors and
     * getRequestASite overwrite it.
     */
    private String m_syncFrequency = SYNC_NOW;

    /**
     * Builds a placeholder list entry with code "request_a_site" and empty credentials and
     * frequency, so its getters return "" rather than null.
     */
    public static RecipeBoxInfo getRequestASite(Context context) {
        RecipeBoxInfo box = new RecipeBoxInfo();
        box.m_code = "request_a_site";
        box.m_lastSync = null;
        box.m_name = context.getString(R.string.recipe_box_item_request);
        box.m_pass = "";
        box.m_syncFrequency = "";
        box.m_user = "";
        return box;
    }

    public String getCode() {
        return m_code;
    }

    public String getName() {
        return m_name;
    }

    /**
     * A null user or password is reported as "", so callers can use the result without a null
     * check.
     */
    public String getUserName() {
        return m_user==null?"":m_user;
    }

    public void setUserName(String user) {
        this.m_user = user;
    }

    public String getPass() {
        return m_pass==null?"":m_pass;
    }

    public void setPass(String pass) {
        this.m_pass = pass;
    }

    public String getLastSync() {
        return m_lastSync==null?"":m_lastSync.getUserTime("%m-%d-%Y");
    }

    public String getLastSyncForDB() {
        return m_lastSync==null?"":m_lastSync.getDBTime();
    }

    public void setLastSync() {
        m_lastSync = new DBTime();
    }

    public String getSyncFrequency() {
        return m_syncFrequency;
    }

    public void setSyncFrequency(String syncFreq) {
        this.m_syncFrequency = syncFreq;
    }

    /**
     * Weekly maps to 0 and daily to 1; any other value, including SYNC_NOW or "", maps to 2. The
     * frequency must not be null here.
     */
    public int getSyncFrequencyPosition() {
        return m_syncFrequency.equals(SYNC_WEEKLY)?0:
                m_syncFrequency.equals(SYNC_DAILY)?1:2;
    }
    /**
     * Inverse of getSyncFrequencyPosition for 0 to 2; other values store "", which reads back as
     * position 2 (for example, 5 becomes "" and then 2).
     */
    public void setFrequency(int which) {
        switch (which) {
            case 0:
                m_syncFrequency = SYNC_WEEKLY;
                break;
            case 1:
                m_syncFrequency = SYNC_DAILY;
                break;
            case 2:
                m_syncFrequency = SYNC_NOW;
                break;
            default:
                m_syncFrequency = "";
        }
    }
}
