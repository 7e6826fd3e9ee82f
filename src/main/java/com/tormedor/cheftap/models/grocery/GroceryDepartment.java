/*
 * Models a grocery store department tied to a classifier category, with an id and a display name,
 * and renders that category's aisle icon as a tinted, rounded thumbnail. Instances come from a
 * database cursor row, from a classifier value, or from JSON. The static icon lookup is used both
 * by the instance getter and by the thumbnail builder, which decodes the icon resource, pads it,
 * tints it and wraps it in a rounded drawable. toJson writes the same three keys that the JSON
 * constructor reads.
 */
package com.tormedor.cheftap.models.grocery;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.tormedor.bbn.ClassResult.CLASSES;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.utils.GraphicsUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GroceryDepartment {
	private static final String LOG_TAG = "GroceryDepartment";
	
	private String m_id;
	/**
	 * Starts as UNKNOWN, but every constructor overwrites it.
	 */
	private CLASSES m_classifierValue = CLASSES.UNKNOWN;
	private String m_name;

	/**
	 * Columns are read by position, so the query must select the id, the integer classifier value
	 * and the name in that order.
	 */
	public GroceryDepartment(Cursor cursor) {
		m_id = cursor.getString(0);
		m_classifierValue = CLASSES.fromValue(cursor.getInt(1));
		m_name = cursor.getString(2);
	}
	
	public GroceryDepartment(CLASSES classifierValue) {
		// The id is the enum ordinal as text, so the first constant gives "0", and the name is the
		// enum's toString.
		m_id = Integer.toString(classifierValue.ordinal());
		m_classifierValue = classifierValue;
		m_name = classifierValue.toString();
	}

	public GroceryDepartment(JSONObject json) throws JSONException {
		m_id = json.getString("id");
		// Enum valueOf throws IllegalArgumentException if the stored text matches no constant
		// name.
		m_classifierValue = CLASSES.valueOf(json.getString("classifier_value"));
		m_name = json.getString("name");
	}

	/**
	 * Each call builds a fresh instance, so a caller can change its fields without affecting other
	 * callers.
	 */
	public static GroceryDepartment unknown() {
		return new GroceryDepartment(CLASSES.UNKNOWN);
	}
	
	public String getId() {
		return m_id;
	}
	
	public void setId(String id) {
		m_id = id;
	}
	
	public CLASSES getClassifierValue() {
		return m_classifierValue;
	}

	public void setClassifierValue(CLASSES classifierValue) {
		m_classifierValue = classifierValue;
	}

	public String getName() {
		return m_name;
	}
	
	public void setName(String name) {
		m_name = name;
	}
	
	public int getDepartmentIconResource() {
		return getDepartmentIconResource(m_classifierValue);
	}

	/**
	 * UNKNOWN and any constant not listed here all share the generic aisle icon.
	 */
	public static int getDepartmentIconResource(CLASSES classifierValue) {
		switch (classifierValue) {
		case ALCOHOL:
			return R.drawable.icon_aisle_alchohol;
		case BABY:
			return R.drawable.icon_aisle_baby;
		case BAKERY:
			return R.drawable.icon_aisle_bakery;
		case BAKING_NEEDS:
			return R.drawable.icon_aisle_baking;
		case BREAKFAST:
			return R.drawable.icon_aisle_breakfast;
		case CANNED_GOODS:
			return R.drawable.icon_aisle_canned;
		case CHEESE:
			return R.drawable.icon_aisle_cheese;
		case CLEANING_HOME:
			return R.drawable.icon_aisle_cleaning;
		case CONDIMENTS:
			return R.drawable.icon_aisle_condiments;
		case DAIRY:
			return R.drawable.icon_aisle_dairy;
		case DELI:
			return R.drawable.icon_aisle_deli;
		case FROZEN:
			return R.drawable.icon_aisle_frozen;
		case INTERNATIONAL:
			return R.drawable.icon_aisle_international;
		case JUICE_DRINKS:
			return R.drawable.icon_aisle_juice;
		case MEAT:
			return R.drawable.icon_aisle_meat;
		case PAPER_GOODS:
			return R.drawable.icon_aisle_paper;
		case PASTA_GRAINS:
			return R.drawable.icon_aisle_pasta;
		case PERSONAL_CARE_PHARMACY:
			return R.drawable.icon_aisle_personal;
		case PET_CARE:
			return R.drawable.icon_aisle_pets;
		case PRODUCE:
			return R.drawable.icon_aisle_produce;
		case SCHOOL_OFFICE_SUPPLIES:
			return R.drawable.icon_aisle_office;
		case SEAFOOD:
			return R.drawable.icon_aisle_seafood;
		case SNACKS:
			return R.drawable.icon_aisle_nuts;
		case SOUPS:
			return R.drawable.icon_aisle_soup;
		case SPICES:
			return R.drawable.icon_aisle_spices;
		case UNKNOWN:
		default:
			return R.drawable.icon_aisle_other;
		}
	}

	public static RoundedBitmapDrawable getThumbnail(Context context, CLASSES departmentClassifierValue) {
		// Defaults to an opaque white tint.
		return getThumbnail(context, departmentClassifierValue, 255, 255, 255, 255);
	}

	public static RoundedBitmapDrawable getThumbnail(Context context, CLASSES departmentClassifierValue, int a, int r, int g, int b) {
		// The margin pads every side: with 8 px margins, a 48x48 icon becomes a 64x64 bitmap with
		// the icon drawn at (8, 8).
		int margins = GraphicsUtils.dp2pixels(context, 4.f);
		Bitmap unavailableIcon = BitmapFactory.decodeResource(context.getResources(), GroceryDepartment.getDepartmentIconResource(departmentClassifierValue));
		Bitmap bitmap = Bitmap.createBitmap(unavailableIcon.getWidth() + margins*2, unavailableIcon.getHeight() + margins*2, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Fills with fully transparent black, so only the icon shows and the margins stay
		// see-through.
		canvas.drawARGB(0, 0, 0, 0); // our background
		Paint paint = new Paint();
		// tint the icon with the requested colour
		paint.setColorFilter(new PorterDuffColorFilter(Color.argb(a, r, g, b), PorterDuff.Mode.SRC_IN));
		// SRC_IN keeps the icon's alpha shape but replaces its colours with the tint, giving a
		// single-colour silhouette.
		canvas.drawBitmap(unavailableIcon, margins, margins, paint);
		RoundedBitmapDrawable thumbnail = RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
		// Rounds the corners with an 8 dp radius, converted to pixels for this device.
		thumbnail.setCornerRadius(GraphicsUtils.dp2pixels(context, 8.f));
		return thumbnail;
	}

	public String toString() {
		return m_name;
	}

	/**
	 * A JSONException is only logged, so the caller may get an object that lacks the keys after
	 * the put that failed.
	 */
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", m_id);
			json.put("classifier_value", m_classifierValue.toConstant());
			json.put("name", m_name);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "toJson failed:", e);
		}
		return json;
	}
}
