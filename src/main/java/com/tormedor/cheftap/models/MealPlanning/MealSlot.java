/*
 * Models one named, coloured meal slot that can be built fresh, from a database row or from server
 * JSON, and written back out as JSON. Each setter stamps a new modified time through setModified,
 * and setDeleted reuses the deletion time as the modified time. Cursor column indexes are cached
 * in one static map shared by all instances. setAsDefault writes the user's default slot locally
 * first and then pushes it to the server on an AsyncTask.
 */
package com.tormedor.cheftap.models.MealPlanning;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.utils.DBTime;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlrpc.android.XMLRPCException;

public class MealSlot {

    private static final String LOG_TAG = "MealSlot";

    /**
     * Set once in each constructor: a random UUID for new slots, or the stored id from a row or
     * JSON.
     */
    private final String m_id;
    private String m_name = "";
    private int m_position;
    private int m_color;
    /**
     * The fresh-slot constructors give m_dateModified this same object, but setRandomColor then
     * replaces it with a new DBTime.
     */
    private final DBTime m_dateCreated;
    private DBTime m_dateModified;
    /**
     * Null means the slot is not deleted; the row and JSON constructors leave it null when no
     * deletion time is stored.
     */
    private DBTime m_dateDeleted = null;

    // Cached column indexes of the meal slot cursor
    private static HashMap<String, Integer> m_sColumns = null;

    public final static int green = 0xFF4CAF50;
    public final static int dark_gray = 0xFF9E9E9E;
    public final static int yellow_green = 0xFF8BC34A;
    public final static int dark_orange = 0xFFEE5924;
    public final static int slate_gray = 0xFF607D8B;
    public final static int blue_violet = 0xFF663AB7;
    public final static int magenta = 0xFFE91E63;
    public final static int indigo = 0xFF2E2C97;
    public final static int cyan = 0xFF12CCC4;
    public final static int deep_sky_blue = 0xFF2196F3;
    public final static int dark_cyan = 0xFF009688;
    public final static int dark_magenta = 0xFFA63064;
    /**
     * These are the twelve colours a new slot can get, though setRandomColor picks from them with
     * its own switch rather than by indexing this array.
     */
    public final static int[] colorList = {dark_orange, magenta, yellow_green, cyan, indigo, deep_sky_blue, dark_cyan, green, dark_magenta, blue_violet, slate_gray, dark_gray};

    /**
     * Creates a MealSlot with a generated UUID.
     * @param position The meal slot's position in the list of meal slots
     */
    public MealSlot(int position) {
        m_id = UUID.randomUUID().toString();
        m_position = position;
        m_dateCreated = new DBTime();
        m_dateModified = m_dateCreated;
        setRandomColor();
    }

    /**
     * Creates a MealSlot from a database row.
     * @param cursor a Cursor from the database that points to a MealSlot
     */
    public MealSlot(Cursor cursor) {
        // The indexes are read from the first cursor ever passed and reused for every later one,
        // so every cursor must have the same column layout.
        initColumns(cursor);

        m_id = cursor.getString(m_sColumns.get("id"));
        m_name = cursor.getString(m_sColumns.get("name"));
        m_position = cursor.getInt(m_sColumns.get("position"));
        m_color = cursor.getInt(m_sColumns.get("color"));
        m_dateCreated = new DBTime(cursor.getString(m_sColumns.get("date_added")));
        m_dateModified = new DBTime(cursor.getString(m_sColumns.get("date_modified")));

        String temp = cursor.getString(m_sColumns.get("date_deleted"));
        if (temp != null) {
            m_dateDeleted = new DBTime(temp);
        }
    }

    /**
     * Creates a MealSlot with a generated UUID.
     * @param name The name of the meal slot.
     */
    public MealSlot(String name) {
        m_id = UUID.randomUUID().toString();
        m_name = name;
        // Minus one marks a slot that has no place in the list yet.
        m_position = -1;
        m_dateCreated = new DBTime();
        m_dateModified = m_dateCreated;
        setRandomColor();
    }

    public MealSlot(JSONObject json) throws NullPointerException, JSONException {
        if (json == null) {
            throw new NullPointerException("JSON Object is null");
        }

        m_id = json.getString("id");
        m_name = json.getString("name");
        m_color = json.getInt("color");
        m_position = json.getInt("position");
        m_dateCreated = new DBTime(json.getString("date_created"));
        m_dateModified = new DBTime(json.getString("date_modified"));
        // isNull is true for a missing key as well as a JSON null, so JSON written by toJson
        // without date_deleted still parses.
        if (!json.isNull("date_deleted")) {
            m_dateDeleted = new DBTime(json.getString("date_deleted"));
            // A deletion time at or before the epoch, such as 0, is treated as not deleted.
            if (m_dateDeleted.getMillis() < 1) {
                m_dateDeleted = null;
            }
        }
    }

    private void initColumns(Cursor cursor) {

        // The map is static, so after the first call this returns at once for every instance.
        if (m_sColumns != null) {
            return;
        }

        m_sColumns = new HashMap<>();
        m_sColumns.put("id", cursor.getColumnIndex("id"));
        m_sColumns.put("name", cursor.getColumnIndex("name"));
        m_sColumns.put("position", cursor.getColumnIndex("position"));
        m_sColumns.put("color", cursor.getColumnIndex("color"));
        m_sColumns.put("date_added", cursor.getColumnIndex("date_added"));
        m_sColumns.put("date_modified", cursor.getColumnIndex("date_modified"));
        m_sColumns.put("date_deleted", cursor.getColumnIndex("date_deleted"));
    }

    public String getId() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
        setModified();
    }

    public int getPosition() {
        return m_position;
    }

    public void setPosition(int position) {
        m_position = position;
        setModified();
    }

    public void setColor(int color) {
        m_color = color;
        setModified();
    }

    public int getColor() {
        return m_color;
    }

    public DBTime getDateCreated() {
        return m_dateCreated;
    }

    public DBTime getDateModified() {
        return m_dateModified;
    }

    /**
     * Updates the date modified.
     */
    public void setDateModified(DBTime dateModified) {
        m_dateModified = dateModified;
    }

    public void setModified() {
        setDateModified(new DBTime());
    }

    public DBTime getDateDeleted() { return m_dateDeleted; }

    public void setDeleted() {
        m_dateDeleted = new DBTime();
        setDateModified(m_dateDeleted);
    }

    /**
     * Sets this MealSlot as the a default on the server and in the database
     * NOTE: MUST BE CALLED FROM THE MAIN THREAD
     * @param context The application context
     */
    public void setAsDefault(Context context) {
        // AsyncTask.execute must run on the main thread, which is why callers must use the main
        // thread.
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
        UserInfo user = db.getCurrentUser();
        // With no account there is no user record (nor server account) to hold the default.
        if (user == null) {
            return;
        }
        // The default is saved locally before the server call and is not rolled back, so it stays
        // set even if the background update fails.
        user.setDefaultMealSlotId(getId());
        db.addUpdateUser(user);

        UpdateDefaultTask task = new UpdateDefaultTask(context, this);
        task.execute((Void) null);
    }

    /**
     * Retrieves the user's default MealSlot
     * @param context The application context
     */
    public static MealSlot getDefaultMealSlot(Context context) {
        return UserInfo.getDefaultMealSlotForUser(context);
    }

    static class UpdateDefaultTask extends AsyncTask<Void, Void, Void> {
        private final Context m_context;
        private final MealSlot m_mealSlot;

        public UpdateDefaultTask(Context context, MealSlot mealSlot) {
            // Keeps the application context, so the task does not hold on to the caller's context
            // while it runs.
            m_context = context.getApplicationContext();
            m_mealSlot = mealSlot;
        }

        @Override
        protected Void doInBackground(Void... ignore) {
            // Every failure is only logged and the task returns null, so the caller never learns
            // whether the server accepted the new default.
            try {
                Server server = new Server(m_context);
                server.updateDefaultMealSlot(m_mealSlot.getId());
            }
            catch (AuthenticatorException ae) {
                Log.e(LOG_TAG, "Error updating default meal slot", ae);
            }
            catch (OperationCanceledException oce) {
                Log.e(LOG_TAG, "Error updating default meal slot", oce);
            }
            catch (IOException io) {
                Log.e(LOG_TAG, "Error updating default meal slot", io);
            }
            catch (XMLRPCException xe) {
                Log.e(LOG_TAG, "Error updating default meal slot", xe);
            }

            return null;
        }
    }

    private void setRandomColor() {
        // Calculate a random index to the color list of 0..N-1, where N is the number of entries in colorList
        int index = Math.abs((new SecureRandom()).nextInt() % 12);

        switch (index) {
            // default shares case 0, so any index outside 0..11 would still get magenta.
            default:
            case 0:
                m_color = magenta;
                break;
            case 1:
                m_color = yellow_green;
                break;
            case 2:
                m_color = cyan;
                break;
            case 3:
                m_color = indigo;
                break;
            case 4:
                m_color = dark_orange;
                break;
            case 5:
                m_color = deep_sky_blue;
                break;
            case 6:
                m_color = dark_cyan;
                break;
            case 7:
                m_color = green;
                break;
            case 8:
                m_color = dark_magenta;
                break;
            case 9:
                m_color = blue_violet;
                break;
            case 10:
                m_color = slate_gray;
                break;
            case 11:
                m_color = dark_gray;
                break;
        }
        // Marks the slot modified, so each constructor that picks a colour also ends with a new
        // modified time.
        setModified();
    }

    public static JSONArray toJson(ArrayList<MealSlot> mealSlots) {
        JSONArray json = new JSONArray();
        for (MealSlot mealSlot : mealSlots) {
            json.put(mealSlot.toJson());
        }
        return json;
    }

    /**
     * One malformed element throws JSONException, and the slots already parsed are lost with it.
     */
    public static ArrayList<MealSlot> fromJson(JSONArray json) throws JSONException {
        ArrayList<MealSlot> mealSlots = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            MealSlot mealSlot = new MealSlot(json.getJSONObject(i));
            mealSlots.add(mealSlot);
        }

        return mealSlots;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        // If a put fails, the error is only logged and the partly filled object is still returned.
        try {
            json.put("id", m_id);
            json.put("name", m_name);
            json.put("color", m_color);
            json.put("position", m_position);

            // Dates are sent in WordPress time format
            json.put("date_created", m_dateCreated.getWpTime());
            json.put("date_modified", m_dateModified.getWpTime());

            // Make sure to add the date deleted!
            if (m_dateDeleted != null) {
                json.put("date_deleted", m_dateDeleted.getWpTime());
            }
        }
        catch (JSONException je) {
            Log.e(LOG_TAG, "toJson failed:", je);
        }

        return json;
    }
}
