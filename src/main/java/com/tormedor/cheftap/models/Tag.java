/*
 * A text label with an id and created, modified and deleted timestamps, built from raw text, a
 * database cursor, explicit dates or JSON, and written back out as JSON. Text set through the
 * constructors or setTagText passes through RecipeTextUtils.sanitizeLine. Natural ordering
 * compares the text ignoring case, SortByLength orders by text length, and getTagString joins the
 * texts for display.
 */
package com.tormedor.cheftap.models;

import android.content.Context;
import android.database.Cursor;

import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.RecipeTextUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tag implements Comparable<Tag>
{
	/**
	 * Cached from the first cursor and never rebuilt, so every cursor must share that column
	 * layout.
	 */
	private static HashMap<String, Integer> m_sColumns = null;

	private String	m_id;
	private String	m_tagText;
	private DBTime	m_DateCreated;
	private DBTime	m_DateModified;
	private DBTime	m_DateDeleted	= null;

	public Tag(String tagString, String uuid)
	{
		m_id = uuid;
		m_tagText = RecipeTextUtils.sanitizeLine(tagString);
		m_DateModified = new DBTime();
		m_DateCreated = new DBTime();
	}
	
	public Tag(String tagString)
	{
		this(tagString, UUID.randomUUID().toString());
	}

	public Tag(Cursor cursor)
	{
		initColumns(cursor);

		m_id = cursor.getString(m_sColumns.get("id"));
		m_tagText = RecipeTextUtils.sanitizeLine(cursor.getString(m_sColumns.get("tag_text")));
		String s = cursor.getString(m_sColumns.get("date_deleted"));
		if (s != null)
			m_DateDeleted = new DBTime(s);
		m_DateModified = new DBTime(cursor.getString(m_sColumns.get("date_modified")));
		m_DateCreated = new DBTime(cursor.getString(m_sColumns.get("date_created")));
	}

	/**
	 * Delegates first, then overwrites the dates, so a null dateDeleted leaves the tag undeleted.
	 */
	public Tag(String tagString, String uuid, DBTime dateCreated, DBTime modified, DBTime dateDeleted)
	{
		this(tagString, uuid);
		m_DateCreated = dateCreated;
		m_DateModified = modified;
		m_DateDeleted = dateDeleted;
	}

	/**
	 * A deleted time of 0 or less means not deleted. All three Date arguments are dereferenced, so
	 * none may be null.
	 */
	public Tag(String tagString, String uuid, Date created, Date modified, Date deleted)
	{
		this(tagString, uuid);
		m_DateCreated = new DBTime(created.getTime());
		m_DateModified = new DBTime(modified.getTime());
		if (deleted.getTime() > 0)
			m_DateDeleted = new DBTime(deleted.getTime());
	}

	private static void initColumns(Cursor c)
	{
		if (m_sColumns == null)
		{
			m_sColumns = new HashMap<String, Integer>();
			m_sColumns.put("id", c.getColumnIndex("id"));
			m_sColumns.put("tag_text", c.getColumnIndex("tag_text"));
			m_sColumns.put("date_created", c.getColumnIndex("date_created"));
			m_sColumns.put("date_deleted", c.getColumnIndex("date_deleted"));
			m_sColumns.put("date_modified", c.getColumnIndex("date_modified"));
		}
	}

	public String getId()
	{
		return m_id;
	}

	public void setId(String id)
	{
		m_id = id;
	}

	public String getTagText()
	{
		return m_tagText;
	}

	public void setTagText(String tagText)
	{
		m_tagText = RecipeTextUtils.sanitizeLine(tagText);
	}

	/**
	 * The count comes from the database adapter.
	 */
	public int getCount(Context ctx)
	{
		return ChefTapDBAdapter.getInstance(ctx).getTagCount(this);
	}

	public DBTime getDateCreated()
	{
		return m_DateCreated;
	}

	public DBTime getDateModified()
	{
		return m_DateModified;
	}

	public DBTime getDateDeleted()
	{
		return m_DateDeleted;
	}

	/**
	 * Null dates are left out rather than written as null.
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();
		json.put("id", m_id);
		json.put("tag_text", m_tagText);
		if (m_DateCreated != null)
			json.put("date_created", m_DateCreated.getDBTime());
		if (m_DateModified != null)
			json.put("date_modified", m_DateModified.getDBTime());
		if (m_DateDeleted != null)
			json.put("date_deleted", m_DateDeleted.getDBTime());
		return json;
	}
	
	/**
	 * Missing created or modified fields keep the construction-time "now" values, and a missing
	 * deleted field leaves the tag undeleted.
	 */
	static public Tag fromJson(JSONObject json) throws JSONException
	{
		Tag tag = new Tag(json.getString("tag_text"), json.getString("id"));
		if (json.has("date_created"))
			tag.m_DateCreated = new DBTime(json.getString("date_created"));
		if (json.has("date_modified"))
			tag.m_DateModified = new DBTime(json.getString("date_modified"));
		if (json.has("date_deleted"))
			tag.m_DateDeleted = new DBTime(json.getString("date_deleted"));
		return tag;
	}
	
	static public ArrayList<Tag> fromJson(JSONArray rgTags) throws JSONException
	{
		ArrayList<Tag> rgRet = new ArrayList<Tag>();
		for (int i = 0; i < rgTags.length(); i++)
			rgRet.add(Tag.fromJson(rgTags.getJSONObject(i)));
		return rgRet;
	}
	
	/**
	 * Joins the texts with " • ", for example a, b, c give "a • b • c"; an empty list gives "".
	 */
	public static String getTagString(ArrayList<Tag> tags)
	{
		boolean bFirstPassed = false;
        StringBuilder sb = new StringBuilder();
		for (Tag tag : tags)
		{
			if (bFirstPassed)
				sb.append(" • "); //$NON-NLS-1$
			sb.append(tag.getTagText());
			bFirstPassed = true;
		}
        return sb.toString();
	}

	/**
	 * Shorter text sorts first, and equal lengths compare as 0.
	 */
	public static class SortByLength implements Comparator<Tag>
	{
		@Override
		public int compare(Tag lhs, Tag rhs)
		{
			return Integer.compare(lhs.m_tagText.length(), rhs.m_tagText.length());
		}
	}

	/**
	 * Compares lowercased text, so "apple" sorts before "Banana".
	 */
	@Override
	public int compareTo(Tag another)
	{
		return m_tagText.toLowerCase().compareTo(another.getTagText().toLowerCase());
	}
	
	public static JSONArray toJson(ArrayList<Tag> tags) throws JSONException
	{
		JSONArray rgItems = new JSONArray();
		for (Tag tag : tags)
		{
			JSONObject json = tag.toJson();
			rgItems.put(json);
		}
		return rgItems;
	}
}
