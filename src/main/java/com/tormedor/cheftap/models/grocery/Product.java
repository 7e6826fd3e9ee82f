/*
 * Models a grocery product that can be loaded from sync JSON or a database Cursor row, or built
 * from a name and package. generate looks the product up through ChefTapDBAdapter and saves it
 * when the adapter returns the probe object itself. Each setter that checks for a change writes
 * only when the value differs and then sets m_dirty, which records edits not yet saved. Some
 * values are filled on first read: the name hash, an unknown department, and a measure type
 * guessed from keywords in the name. toJson writes the same keys the JSON constructor reads, and
 * Cursor column indexes are cached in a static map the first time a Cursor is read.
 */
package com.tormedor.cheftap.models.grocery;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Measure.Measure;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.RecipeTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Product {

	private static String LOG_TAG = "Product";

	/**
	 * Compared with the modification time's DB string to tell prepopulated products apart.
	 */
	private static final String PREPOPULATED_DATE = "19700101T000000Z";

	/**
	 * Column-name-to-index map shared by all instances; it stays null until initColumns first
	 * runs.
	 */
	public static HashMap<String, Integer> m_sColumns;

	private String m_id;
	private String m_suggestedListId					= null;
	private String m_name								= "";
	private String m_nameHash							= "";
	private boolean m_fav								= false;
	private boolean m_staple							= false;

	private boolean m_stapleHidden						= false;

	private String m_packageType 						= "";

	/**
	 * Defaults to 1.0 and keeps that value unless JSON, a Cursor or setLevel supplies another.
	 */
	private float m_level								= 1.0f;
	private GroceryDepartment m_department;

	private boolean m_primary							= false;

	private Measure.TYPE m_suggestedMeasureType			= Measure.TYPE.UNKNOWN;

	private DBTime m_dateDeleted						= null;
	private DBTime m_dateModified						= new DBTime();
	private DBTime m_dateAdded							= new DBTime();
	
	private boolean m_dirty								= false;
	
	/**
	 * The keys read with get without a has check are required, and a missing one throws
	 * JSONException. An unknown measure name makes valueOf throw IllegalArgumentException. The
	 * dates keep their defaults of now and not deleted when their keys are absent.
	 */
	public Product(JSONObject jsonProduct) throws JSONException
	{
		m_id = jsonProduct.getString("id");
		
		if (jsonProduct.has("suggested_list_id")) {
			m_suggestedListId = jsonProduct.getString("suggested_list_id");
		}
		
		m_name = jsonProduct.getString("name");
		
		if (jsonProduct.has("name_hash")) {
			m_nameHash = jsonProduct.getString("name_hash");
		}
		
		m_fav = jsonProduct.getBoolean("fav");
		m_staple = jsonProduct.getBoolean("staple");

		if (jsonProduct.has("stapleHidden")) {
			m_stapleHidden = jsonProduct.getBoolean("stapleHidden");
		}

		m_packageType = jsonProduct.getString("package_type");
		m_department = new GroceryDepartment(jsonProduct.getJSONObject("department"));
		
		m_level = (float)jsonProduct.getDouble("level");
		
		m_primary = jsonProduct.getBoolean("primary");
		m_suggestedMeasureType = Measure.TYPE.valueOf(jsonProduct.getString("suggested_measure_type"));
		
		if (jsonProduct.has("date_created")) {
			m_dateAdded = new DBTime(jsonProduct.getString("date_created"));
		}
		if (jsonProduct.has("date_modified")) {
			m_dateModified = new DBTime(jsonProduct.getString("date_modified"));
		}
		if (jsonProduct.has("date_deleted")) {
			m_dateDeleted = new DBTime(jsonProduct.getString("date_deleted"));
		}
	}
	
	/**
	 * The department is not read from the row, so getDepartment later falls back to the unknown
	 * department.
	 */
	public Product(Cursor c)
	{
		// Column indexes come from the first Cursor ever passed, so every later Cursor must have
		// the same column layout.
		initColumns(c);
		m_id = c.getString(m_sColumns.get("id"));
		m_suggestedListId = c.getString(m_sColumns.get("suggested_list_id"));
		m_name = c.getString(m_sColumns.get("name"));
		m_nameHash = c.getString(m_sColumns.get("name_hash"));
		m_fav = c.getInt(m_sColumns.get("favorite")) == 1;
		m_packageType = c.getString(m_sColumns.get("package_type"));
		m_staple = c.getInt(m_sColumns.get("staple")) == 1;
		m_stapleHidden = c.getInt(m_sColumns.get("stapleHidden")) == 1;
		m_level = c.getFloat(m_sColumns.get("level"));
		m_primary = c.getInt(m_sColumns.get("is_primary")) == 1;
		// A null column means UNKNOWN, which getSuggestedMeasureType later resolves from the name.
		m_suggestedMeasureType = (c.getString(m_sColumns.get("suggested_measure_type")) == null) ? Measure.TYPE.UNKNOWN : Measure.TYPE.valueOf(c.getString(m_sColumns.get("suggested_measure_type")));
		
		String dateStr = c.getString(m_sColumns.get("date_deleted"));
		if (dateStr != null) {
			m_dateDeleted = new DBTime(dateStr);
		}
		m_dateModified = new DBTime(c.getString(m_sColumns.get("date_modified")));
		m_dateAdded = new DBTime(c.getString(m_sColumns.get("date_added")));
	}
	
	/**
	 * The ID stays null until setId or a save gives it one, and the package is stored without
	 * normalizing.
	 */
	public Product(String name, String packageType)
	{
		m_name = name;
		m_packageType = packageType;
	}
	
	/**
	 * Returns null for a name that is blank after trimming. A package of exactly "can" moves an
	 * unknown department to canned goods, marked dirty. When the adapter returns the same object
	 * it was given, the product is saved with the suggested list ID; otherwise the existing
	 * product is returned.
	 */
	public static Product generate(Context context, String name, String packageStr, String suggestedListId) {
		
		name = name.trim();
		
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		
		Product temp = new Product(name, packageStr);
		Product product = ChefTapDBAdapter.getInstance(context).getProduct(temp);
		
		// Special case canned goods.
		if (product.getDepartment().getClassifierValue() == ClassResult.CLASSES.UNKNOWN && product.getPackageType().trim().equals("can")) {
			product.setDepartment(new GroceryDepartment(ClassResult.CLASSES.CANNED_GOODS), true);
		}
		
		// No existing product was found, so save the new one.
		if (temp == product) {
			product = ChefTapDBAdapter.getInstance(context).saveProduct(temp, suggestedListId, true);
		}
			
		return product;
	}
	
	/**
	 * Runs only once per process; getColumnIndex records -1 for any column the Cursor lacks.
	 */
	public static void initColumns(Cursor c)
	{
		// If we're init'd, we're fine.
		if (m_sColumns != null) {
			return;
		}
		
		// Assign columns. Easy way to load.
		m_sColumns = new HashMap<String, Integer>();
		m_sColumns.put("id", c.getColumnIndex("id"));
		m_sColumns.put("suggested_list_id", c.getColumnIndex("suggested_list_id"));
		m_sColumns.put("name", c.getColumnIndex("name"));
		m_sColumns.put("name_hash", c.getColumnIndex("name_hash"));
		m_sColumns.put("favorite", c.getColumnIndex("favorite"));
		m_sColumns.put("package_type", c.getColumnIndex("package_type"));
		m_sColumns.put("staple", c.getColumnIndex("staple"));

		m_sColumns.put("stapleHidden", c.getColumnIndex("stapleHidden"));

		m_sColumns.put("category_id", c.getColumnIndex("category_id"));
		m_sColumns.put("level", c.getColumnIndex("level"));
		m_sColumns.put("is_primary", c.getColumnIndex("is_primary"));
		m_sColumns.put("suggested_measure_type", c.getColumnIndex("suggested_measure_type"));
		
		m_sColumns.put("date_deleted", c.getColumnIndex("date_deleted"));
		m_sColumns.put("date_modified", c.getColumnIndex("date_modified"));
		m_sColumns.put("date_added", c.getColumnIndex("date_added"));
	}
	
	/**
	 * Overwrites the flag in both directions; nothing in this class clears it except a call with
	 * false.
	 */
	public void setDirty(boolean isDirty)
	{
		m_dirty = isDirty;
	}
	
	public boolean isDirty() {
		return m_dirty;
	}
	
	public String getId() {
		return m_id;
	}
	public void setId(String id) {
		m_id = id;
	}

	public String getSuggestedListId() {
		return m_suggestedListId;
	}
	public void setSuggestedListId(String suggestedListId) {
		
		// Any new value counts as a change while the current one is null, including setting null
		// again.
		if (m_suggestedListId == null || !m_suggestedListId.equals(suggestedListId)) {
			m_suggestedListId = suggestedListId;
			setDirty(true);
		}
	}
	
	public String getName() {
		return m_name;
	}
	
	public void setName(String name) {
		// The hash is rebuilt from the lowercased trimmed name, so "Milk" and "milk " give the
		// same hash.
		if (!m_name.equals(name.trim())) {
			m_name = name.trim();
			m_nameHash = RecipeTextUtils.toHash(m_name.toLowerCase());
			setDirty(true);
		}
	}
	
	/**
	 * Fills the hash lazily for products loaded without one.
	 */
	public String getNameHash() {
		if (TextUtils.isEmpty(m_nameHash)) {
			m_nameHash = RecipeTextUtils.toHash(m_name.toLowerCase());
		}
		return m_nameHash;
	}
	
	public boolean isFav() {
		return m_fav;
	}
	
	public void setFav(boolean fav) {
		if (m_fav != fav) {
			m_fav = fav;
			setDirty(true);
		}
	}

	public boolean isStaple() {
		return m_staple;
	}
	
	public void setStaple(boolean staple) {
		if (m_staple != staple) {
			m_staple = staple;
			setDirty(true);
		}
	}

	public boolean isStapleHidden() {
		return m_stapleHidden;
	}

	public void setStapleHidden(boolean stapleHidden) {
		m_stapleHidden = stapleHidden;
	}

	/**
	 * Turns a null package into an empty string, so callers never see null.
	 */
	public String getPackageType() {
		if (m_packageType == null) {
			m_packageType = "";
		}
		return m_packageType;
	}
	
	public void setPackageType(String packageType) {
		// The raw argument is compared but the normalized form is stored; with "can" stored,
		// passing "Cans" still marks dirty and stores "can".
		if (!getPackageType().equals(packageType)) {
			m_packageType = normalizePackage(packageType);
			setDirty(true);
		}
	}
	
	public float getLevel() {
		return m_level;
	}
	
	public void setLevel(float level) {
		if (m_level != level) {
			m_level = level;
			setDirty(true);
		}
	}
	
	/**
	 * Never returns null; a missing department becomes the unknown one and stays set.
	 */
	public GroceryDepartment getDepartment() {
		if (m_department == null) {
			m_department = GroceryDepartment.unknown();
		}
		return m_department;
	}
	
	/**
	 * Compares departments by ID, and null means unknown. On a change, dirtyFlag replaces the
	 * dirty state, so passing false clears an earlier dirty mark.
	 */
	public void setDepartment(GroceryDepartment department, boolean dirtyFlag) {
		if (department == null) {
			department = GroceryDepartment.unknown();
		}
		
		if (m_department == null || !m_department.getId().equals(department.getId())) {
			m_department = department;
			setDirty(dirtyFlag);
		}
	}
	
	public boolean isPrimary() {
		return m_primary;
	}
	
	/**
	 * Returns this so calls can be chained.
	 */
	public Product setPrimary(boolean fav) {
		if (m_primary != fav) {
			m_primary = fav;
			setDirty(true);
		}
		return this;
	}
	
	public void setSuggestedMeasureType(Measure.TYPE type) {
		
		if (m_suggestedMeasureType != type) {
			m_suggestedMeasureType = type;
			
			// If we lack, calculate.
			if (m_suggestedMeasureType == Measure.TYPE.UNKNOWN) {
				// Setting UNKNOWN triggers the name heuristic right away, so with a non-empty name
				// the field ends up as VOLUME or MASS.
				m_suggestedMeasureType = getSuggestedMeasureType();
			}
			
			setDirty(true);
		}
	}
	
	/**
	 * Classifies only while the type is UNKNOWN and a name exists, then caches the result.
	 * Examples: "olive oil" ends with "oil" and gives VOLUME; "cream cheese" fails the cream rule
	 * because it contains "cheese" and gives MASS.
	 */
	public Measure.TYPE getSuggestedMeasureType() {
		if (m_suggestedMeasureType == Measure.TYPE.UNKNOWN && !TextUtils.isEmpty(m_name)) {
			
			// Classify by name: liquids, sauces, oils, pastes, drinks, rice and chopped
			// things get volume; everything else gets mass.

			String nameLower = m_name.toLowerCase();

			if (nameLower.contains("water ") || nameLower.endsWith("water") ||
				nameLower.contains("milk ") || nameLower.endsWith("milk") ||
				nameLower.contains("sauce") || nameLower.contains("broth") || nameLower.contains("stock") ||
				nameLower.contains("consum\u00e9") ||
				nameLower.contains("oil ") || nameLower.endsWith("oil") ||
				nameLower.contains("paste ") || nameLower.endsWith("paste") ||
				nameLower.contains("mayonnaise") ||
				nameLower.contains("juice ") || nameLower.endsWith("juice") ||
				nameLower.contains("ketchup") || nameLower.contains("ketsup") || nameLower.contains("catsup") ||
				(nameLower.contains("mustard") && !nameLower.contains("green")) ||
				(nameLower.contains("cream") && !nameLower.contains("cheese")) ||
				nameLower.contains("syrup") || nameLower.contains("puree") || nameLower.contains("pur\u00e9e") ||
				nameLower.contains("liquid") || nameLower.contains("vinegar") ||
				nameLower.contains("liquor") || nameLower.contains("wine") || nameLower.contains("ale") || nameLower.contains("cognac") || nameLower.contains("schnapps") || nameLower.contains("schnapps") ||
				((nameLower.contains("rice ") || nameLower.endsWith("rice")) && !nameLower.contains("noodles")) ||
				nameLower.contains("chopped")) {
				
				m_suggestedMeasureType = Measure.TYPE.VOLUME;
				
			} else {
				// Default is weight.
				m_suggestedMeasureType = Measure.TYPE.MASS;
			}
		}
		
		return m_suggestedMeasureType;
	}
	
	public DBTime getDateDeleted() {
		return m_dateDeleted;
	}

	public void setDateDeleted(DBTime dateDeleted) {
		// Objects.equals copes with null on either side. The modification time is set to the same
		// value, or to a new time when the deletion date is cleared.
		if (!Objects.equals(m_dateDeleted, dateDeleted)) {
			m_dateDeleted = dateDeleted;
			// Clearing the deletion date stamps the current time as modified; setting it reuses
			// the deletion time.
			m_dateModified = (dateDeleted != null) ? dateDeleted : new DBTime();
			setDirty(true);
		}
	}

	public DBTime getDateModified() {
		return m_dateModified;
	}

	/**
	 * Expects a non-null current value, which every constructor provides.
	 */
	public void setDateModified(DBTime dateModified) {
		if (!m_dateModified.equals(dateModified)) {
			m_dateModified = dateModified;
			setDirty(true);
		}
	}

	public DBTime getDateAdded() {
		return m_dateAdded;
	}

	/**
	 * Builds a new list on each call, so callers may change it freely.
	 */
	public static ArrayList<String> getPackageSuggestions() {
		ArrayList<String> suggestions = new ArrayList<String>();
		suggestions.add("");
		suggestions.add("can");
		suggestions.add("tin");
		suggestions.add("jar");
		suggestions.add("box");
		suggestions.add("carton");
		suggestions.add("bottle");
		suggestions.add("package");
		suggestions.add("packet");
		suggestions.add("envelope");		
		suggestions.add("bunch");
		suggestions.add("slice");
		suggestions.add("stick");
		suggestions.add("pack");
		suggestions.add("case");
		suggestions.add("jug");
		suggestions.add("container");
		suggestions.add("pouch");
		suggestions.add("bundle");
		suggestions.add("tub");
		return suggestions;
	}
	
	/**
	 * Matches only when the modification time's DB string equals the constant exactly.
	 */
	public boolean isPrepopulated() {
		return m_dateModified.getDBTime().equals(PREPOPULATED_DATE);
	}

	/**
	 * A trailing space follows the name; package "can" with name "beans" gives "can beans ".
	 */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		
		if (getPackageType() != null && getPackageType().length() > 0) {
			builder.append(getPackageType());
			builder.append(" ");
		}
		
		if (getName() != null) {
			builder.append(getName());
			builder.append(" ");
		}
		
		return builder.toString();
	}
	
	public JSONObject toJson() throws JSONException {
		
		JSONObject jsonProduct = new JSONObject();
		
		jsonProduct.put("id", m_id);

		if (m_suggestedListId != null) {
			jsonProduct.put("suggested_list_id", m_suggestedListId);
		}
		
		jsonProduct.put("name", m_name);
		
		// Writes the stored hash as-is, even when getNameHash has never filled it.
		jsonProduct.put("name_hash", m_nameHash);

		jsonProduct.put("fav", m_fav);
		
		jsonProduct.put("staple", m_staple);
		jsonProduct.put("stapleHidden", m_stapleHidden);

		jsonProduct.put("package_type", m_packageType);

		// Goes through getDepartment, so the department object is never null in the output.
		jsonProduct.put("department", getDepartment().toJson());

		jsonProduct.put("level", m_level);

		jsonProduct.put("primary", m_primary);
		jsonProduct.put("suggested_measure_type", m_suggestedMeasureType.toString());
		
		if (m_dateAdded != null) {
			// Written under "date_created", the key the JSON constructor reads back into
			// m_dateAdded.
			jsonProduct.put("date_created", m_dateAdded.getDBTime());
		}

		if (m_dateModified != null) {
			jsonProduct.put("date_modified", m_dateModified.getDBTime());
		}

		if (m_dateDeleted != null) {
			jsonProduct.put("date_deleted", m_dateDeleted.getDBTime());
		}
		
		return jsonProduct;
	}
	
	/**
	 * Lowercases and trims the input, then maps plural and adjective forms to one base word, so "
	 * Canned " becomes "can". Words it does not know come back lowercased and trimmed, and a null
	 * or empty input gives "".
	 */
	public static String normalizePackage(String packageStr)
	{		
		if (TextUtils.isEmpty(packageStr)) {
			return "";
		}
		
		String normalizedPackageStr = packageStr.toLowerCase().trim();

		switch (normalizedPackageStr) {
			// The slice forms map to "sliced", not to the "slice" entry in getPackageSuggestions.
			case "slices":
			case "slice":
			case "sliced":
				normalizedPackageStr = "sliced";
				break;
			case "envelopes":
			case "envelope":
				normalizedPackageStr = "envelope";
				break;
			case "packages":
			case "package":
			case "packaged":
				normalizedPackageStr = "package";
				break;
				
			case "boxes":
			case "box":
			case "boxed":
				normalizedPackageStr = "box";
				break;

			case "cans":
			case "can":
			case "canned":
				normalizedPackageStr = "can";
				break;

			case "tins":
			case "tin":
				normalizedPackageStr = "tin";
				break;

			case "tub":
			case "tubs":
				normalizedPackageStr = "tub";
				break;

			case "jars":
			case "jar":
			case "jarred":
				normalizedPackageStr = "jar";
				break;

			case "bottles":
			case "bottle":
			case "bottled":
				normalizedPackageStr = "bottle";
				break;
			case "jug":
			case "jugs":
			case "jugged":
				normalizedPackageStr = "jug";
				break;

			case "packet":
			case "packets":
				normalizedPackageStr = "packet";
				break;
			case "sticks":
			case "stick":
				normalizedPackageStr = "stick";
				break;
			case "pack":
			case "packs":
				normalizedPackageStr = "pack";
				break;
			case "case":
			case "cases":
				normalizedPackageStr = "case";
				break;
			case "container":
			case "containers":
				normalizedPackageStr = "container";
				break;
				
			case "pouches":
			case "pouch":
				normalizedPackageStr = "pouch";
				break;
			
			case "bundle":
			case "bundles":
				normalizedPackageStr = "bundle";
				break;
			case "bunch":
			case "bunches":
				normalizedPackageStr = "bunch";
				break;

			default:
				break;
		}		
		
		return normalizedPackageStr;
	}
}
