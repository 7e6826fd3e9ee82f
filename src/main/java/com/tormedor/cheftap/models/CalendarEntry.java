package com.tormedor.cheftap.models;

import android.database.Cursor;

import com.tormedor.cheftap.utils.DBTime;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One date a recipe was prepared, as a row of the calendar table and as an entry of a recipe's
 * "dates_prepared" JSON. The photo and the notes are optional.
 */
public class CalendarEntry
{
	private String m_id;
	private String m_recipeId;
	private String m_photoId = null;
	private String m_notes = null;
	private DBTime m_datePrepared;

	/**
	 * The recipe was prepared now.
	 */
	public CalendarEntry(String recipeId)
	{
		m_id = UUID.randomUUID().toString();
		m_recipeId = recipeId;
		m_datePrepared = new DBTime();
	}

	/**
	 * Reads the cursor's current row of the calendar table.
	 */
	public CalendarEntry(Cursor c)
	{
		m_id = c.getString(c.getColumnIndex("id"));
		m_recipeId = c.getString(c.getColumnIndex("recipe_id"));
		m_photoId = c.getString(c.getColumnIndex("photo_id"));
		m_notes = c.getString(c.getColumnIndex("notes"));
		m_datePrepared = new DBTime(c.getString(c.getColumnIndex("date_prepared")));
	}

	private CalendarEntry(JSONObject json) throws JSONException
	{
		m_id = json.getString("id");
		m_recipeId = json.optString("recipe_id", null);
		m_photoId = json.optString("photo_id", null);
		m_notes = json.optString("notes", null);
		m_datePrepared = new DBTime(json.getString("date_prepared"));
	}

	public String getId()
	{
		return m_id;
	}

	public String getRecipeId()
	{
		return m_recipeId;
	}

	public String getPhotoId()
	{
		return m_photoId;
	}

	public String getNotes()
	{
		return m_notes;
	}

	public DBTime getDatePrepared()
	{
		return m_datePrepared;
	}

	/**
	 * Null values are left out of each entry.
	 */
	public static JSONArray toJson(ArrayList<CalendarEntry> entries) throws JSONException
	{
		JSONArray array = new JSONArray();
		for (CalendarEntry entry : entries)
		{
			JSONObject json = new JSONObject();
			json.put("id", entry.m_id);
			json.put("recipe_id", entry.m_recipeId);
			json.put("photo_id", entry.m_photoId);
			json.put("notes", entry.m_notes);
			json.put("date_prepared", entry.m_datePrepared.getDBTime());
			array.put(json);
		}
		return array;
	}

	public static ArrayList<CalendarEntry> fromJson(JSONArray array) throws JSONException
	{
		ArrayList<CalendarEntry> entries = new ArrayList<CalendarEntry>();
		for (int i = 0; i < array.length(); i++)
		{
			entries.add(new CalendarEntry(array.getJSONObject(i)));
		}
		return entries;
	}
}
