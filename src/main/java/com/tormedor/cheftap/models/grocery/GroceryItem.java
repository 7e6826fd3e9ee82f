/*
 * Models one grocery-list entry: an amount (a count plus an optional measure) of a product, or
 * free unparsed text with its own department, optionally linked to one child entry that reads as
 * "or" or "plus". Entries are built fresh, from a database cursor row (with the product supplied
 * by the caller), or from JSON written by toJSON. Most setters stamp the modification time and
 * raise the dirty flag. sync later merges a copy with the same id using the newer modification
 * time. normalizeMeasure is run after the measure or product changes, so the measure matches the
 * item's or the product's measure type.
 */
package com.tormedor.cheftap.models.grocery;

import android.database.Cursor;
import android.text.TextUtils;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Measure.ImperialMass;
import com.tormedor.cheftap.models.Measure.ImperialVolume;
import com.tormedor.cheftap.models.Measure.IncompatibleTypeException;
import com.tormedor.cheftap.models.Measure.Measure;
import com.tormedor.cheftap.models.Measure.MetricMass;
import com.tormedor.cheftap.models.Measure.MetricVolume;
import com.tormedor.cheftap.models.Measure.UnknownMeasure;
import com.tormedor.cheftap.models.numbers.DecimalNumber;
import com.tormedor.cheftap.models.numbers.Number;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.RecipeTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroceryItem {

    /**
     * Cache of cursor column indexes, shared by all instances and filled once by initColumns; the
     * cursor constructor reads every column through it.
     */
    public static HashMap<String, Integer> m_sColumns;

    /**
     * Single linked entry, shown after this one and prefixed "or" or "plus" depending on its own
     * alternate flag.
     */
    private GroceryItem  m_child;
    private String       m_mealId;
    private String       m_parentId;
    private boolean      m_isAlternate;
    private DBTime       m_dateAdded;
    private DBTime       m_dateModified;
    private DBTime       m_dateDeleted;
    private int          m_ordinal;
    private Number       m_count;
    /**
     * Raised by most setters; setId, setMealId and setDateAdded leave it unchanged, and sync never
     * touches it.
     */
    private boolean      m_dirty;
    private Measure      m_measure;
    private Product      m_product;
    private Measure.TYPE m_measureType;        //This overrides any product's measure type.
    private String       m_id;
    private String       m_listItemId;
    private String       m_itemRecipeId;
    private String       m_itemIngredientId;
    /**
     * A non-empty value makes the item unparsed: toString prints only this text, and isCountItem
     * returns false.
     */
    private String       m_unparsedText;
    /**
     * Department used only while no product is set; see getDepartment and setDepartment.
     */
    private GroceryDepartment m_unparsedDept;
    private static final String LOG_TAG = "GroceryItem";

    /**
     * Create a new unique GroceryItem
     */
    public GroceryItem(){
        // Count starts at zero, which toString hides and coalesceMeasure treats as "use the
        // measure as is".
        m_count = new DecimalNumber(0);
        m_measureType = Measure.TYPE.UNKNOWN;
        m_unparsedText = null;
        m_unparsedDept = null;
        m_parentId = null;
        m_isAlternate = false;
        m_child = null;
        m_dateAdded = new DBTime();
        m_dateModified = new DBTime();
        m_dateDeleted = null;
        m_dirty = false;
        // A random UUID gives each new item an id that sync can later match against copies.
        m_id = UUID.randomUUID().toString();
    }

    public GroceryItem(Cursor c,Product prod){
        m_count = new DecimalNumber(0);
        m_measureType = Measure.TYPE.UNKNOWN;
        m_unparsedText = null;
        m_unparsedDept = null;
        m_parentId = null;
        m_isAlternate = false;
        m_child = null;
        m_dateAdded = new DBTime();
        m_dateModified = new DBTime();
        m_dateDeleted = null;
        m_dirty = false;

        // The static index map must exist before any m_sColumns.get call below.
        initColumns(c);
        m_product = prod;
        // A null column keeps UNKNOWN; any other text must match a Measure.TYPE constant exactly,
        // or Enum.valueOf throws IllegalArgumentException.
        m_measureType = ( c.getString(m_sColumns.get("measure_type")) == null ) ? Measure.TYPE.UNKNOWN : Measure.TYPE.valueOf(c.getString(m_sColumns.get("measure_type")));
        m_id                   = c.getString(m_sColumns.get("id"));
        m_listItemId           = c.getString(m_sColumns.get("item_group_id"));
        m_itemRecipeId         = c.getString(m_sColumns.get("recipe_item_id"));
        m_itemIngredientId     = c.getString(m_sColumns.get("ingredient_item_id"));
        m_mealId               = c.getString(m_sColumns.get("meal_id"));
        m_ordinal              = c.getInt(m_sColumns.get("ordinal"));
        m_count                = Number.generate(c.getDouble(m_sColumns.get("item_count")));

        String m_measureAmount = c.getString(m_sColumns.get("amount"));
        // This local holds the measure unit text and hides the field of the same name.
        // getMeasureType() below still reads the field set two statements earlier.
        String m_measureType   = c.getString(m_sColumns.get("measure"));
        // A measure is built only when both amount and unit columns are non-null; otherwise
        // m_measure stays null.
        if( m_measureAmount != null && m_measureType != null) {
            m_measure = Measure.generate(Number.generate(m_measureAmount), m_measureType, getMeasureType());
        }
        m_unparsedText   = c.getString(m_sColumns.get("unparsed_text"));
        m_parentId       = c.getString(m_sColumns.get("parent_id"));
        // The column is stored as an integer; only the value 1 counts as an alternate.
        m_isAlternate    = c.getInt(m_sColumns.get("is_alternate")) == 1;
        m_dateAdded      = new DBTime(c.getString(m_sColumns.get("date_added")));
        m_dateModified   = new DBTime(c.getString(m_sColumns.get("date_modified")));
        String dd = c.getString(m_sColumns.get("date_deleted"));
        if( dd != null ) {
            m_dateDeleted = new DBTime( dd );
        }
        // Runs last because it needs the product, the measure type and the measure loaded above.
        normalizeMeasure();
    }

    /**
     * Reads the keys toJSON writes. "id", "ordinal", "count" and "is_alternate" are required, and
     * the JSONObject getters throw JSONException when one is missing. Unlike the cursor
     * constructor, this does not call normalizeMeasure.
     */
    public GroceryItem( JSONObject jo ) throws JSONException {
        m_count        = new DecimalNumber(0);
        m_measureType  = Measure.TYPE.UNKNOWN;
        m_unparsedText = null;
        m_unparsedDept = null;
        m_parentId     = null;
        m_isAlternate  = false;
        m_child        = null;
        m_dateAdded    = new DBTime();
        m_dateModified = new DBTime();
        m_dateDeleted  = null;
        m_dirty        = false;

        m_id = jo.getString( "id" );
        if( jo.has("list_item_id") ) {
            m_listItemId = jo.getString( "list_item_id" );
        }
        if( jo.has("item_recipe_id") ) {
            m_itemRecipeId = jo.getString( "item_recipe_id" );
        }
        if( jo.has("ingredient_item_id") ) {
            m_itemIngredientId = jo.getString( "ingredient_item_id" );
        }
        if( jo.has("meal_id") ) {
            m_mealId = jo.getString( "meal_id" );
        }
        m_ordinal = jo.getInt( "ordinal" );
        JSONObject item = jo.getJSONObject("count");
        m_count = Number.generate(item);
        if( jo.has( "measure") ) {
            item = jo.getJSONObject("measure");
            Measure readMeasure = Measure.generate(item);
            m_measure = readMeasure;
        }
        if( jo.has("product") ) {
            item = jo.getJSONObject("product");
            m_product = new Product(item);
        }
        if( jo.has("unparsed_text") ) {
            m_unparsedText = jo.getString("unparsed_text");
        }
        if( jo.has("unparsed_dept") ) {
            item = jo.getJSONObject("unparsed_dept");
            m_unparsedDept = new GroceryDepartment(item);
        }
        if( jo.has("parent_id") ) {
            m_parentId = jo.getString("parent_id");
        }
        m_isAlternate = jo.getBoolean("is_alternate");
        if( jo.has("child") ) {
            item = jo.getJSONObject("child");
            // The child is parsed recursively, so a chain of nested children is rebuilt to any
            // depth.
            m_child = new GroceryItem(item);
        }
        if( jo.has("meal_id") ) {
            m_mealId = jo.getString("meal_id");
        }
        // toJSON writes the added date under the key "date_created", so that key is read back
        // here.
        if( jo.has("date_created") ) {
            m_dateAdded = new DBTime(jo.getString("date_created"));
        }
        if( jo.has("date_modified") ) {
            m_dateModified = new DBTime(jo.getString("date_modified"));
        }
        if( jo.has("date_deleted") ) {
            m_dateDeleted = new DBTime(jo.getString("date_deleted"));
        }
    }


    /**
     * Only the first cursor seen fills the map; later cursors must share its column layout. A
     * column the cursor lacks is stored as -1, per Cursor.getColumnIndex.
     */
    public static void initColumns( Cursor c ){
        if( m_sColumns == null ) {
            m_sColumns = new HashMap<>();
            m_sColumns.put( "id",                   c.getColumnIndex( "id" ));
            m_sColumns.put( "item_group_id",        c.getColumnIndex( "item_group_id" ));
            m_sColumns.put( "recipe_item_id",       c.getColumnIndex( "recipe_item_id" ));
            m_sColumns.put( "ingredient_item_id",   c.getColumnIndex( "ingredient_item_id" ));
            m_sColumns.put( "meal_id",              c.getColumnIndex( "meal_id" ));
            m_sColumns.put( "ordinal",              c.getColumnIndex( "ordinal" ));
            m_sColumns.put( "item_count",           c.getColumnIndex( "item_count" ));
            m_sColumns.put( "measure_type",         c.getColumnIndex( "measure_type" ));
            m_sColumns.put( "amount",               c.getColumnIndex( "amount" ));
            m_sColumns.put( "measure",              c.getColumnIndex( "measure" ));
            m_sColumns.put( "product_id",           c.getColumnIndex( "product_id" ));
            m_sColumns.put( "unparsed_text",        c.getColumnIndex( "unparsed_text" ));
            m_sColumns.put( "unparsed_category_id", c.getColumnIndex( "unparsed_category_id" ));
            m_sColumns.put( "parent_id",            c.getColumnIndex( "parent_id" ));
            m_sColumns.put( "is_alternate",         c.getColumnIndex( "is_alternate" ));
            m_sColumns.put( "date_deleted",         c.getColumnIndex( "date_deleted" ));
            m_sColumns.put( "date_modified",        c.getColumnIndex( "date_modified" ));
            m_sColumns.put( "date_added",           c.getColumnIndex( "date_added" ));
        }
    }

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        m_id = id;
    }

    public String getListItemId() {
        return m_listItemId;
    }

    /**
     * Despite the parameter name, this sets the list item id, not m_parentId.
     */
    public void setListItemId(String parentId) {
        m_listItemId = parentId;
        setDirty( true );
    }

    public String getItemRecipeId() {
        return m_itemRecipeId;
    }

    public void setItemRecipeId(String recipeId) {
        this.m_itemRecipeId = recipeId;
        setDirty( true );
    }

    public String getItemIngredientId() {
        return m_itemIngredientId;
    }

    public void setItemIngredientId(String ingredientId) {
        this.m_itemIngredientId = ingredientId;
        setDirty( true );
    }

    public Measure getMeasure() {
        return m_measure;
    }

    /**
     * Normalization may swap the given measure for a converted one, so getMeasure can return a
     * different object than was passed in.
     */
    public void setMeasure(Measure measure) {
        this.m_measure = measure;
        normalizeMeasure( );
        setDateModified();
    }

    public Product getProduct() {
        return m_product;
    }

    public String getProductId() {
        if( m_product != null )
            return m_product.getId();
        else
            return null;
    }

    /**
     * A null product is ignored. For the first product set, when a measure already exists, the
     * passed product's suggested measure type is changed to the measure's type, so
     * normalizeMeasure keeps the measure's unit family.
     */
    public void setProduct(Product product) {
        if( product == null ) {
            return;
        }

        if( m_product == null) {
            if( m_measure != null &&
                product.getSuggestedMeasureType() != m_measure.getType() ) {
                product.setSuggestedMeasureType( m_measure.getType() );
            }
        }

        this.m_product = product;
        normalizeMeasure( );
        setDateModified();
    }

    /**
     * While the item's own type is UNKNOWN, the product's suggested type is copied into
     * m_measureType and kept from then on. This caching does not raise the dirty flag.
     */
    public Measure.TYPE getMeasureType() {
        if( m_measureType == Measure.TYPE.UNKNOWN ) {
            if (m_product != null) {
                m_measureType = m_product.getSuggestedMeasureType();
            }
        }

        return m_measureType ;
    }

    public void setMeasureType(Measure.TYPE measureType) {
        // Setting the same type again does nothing, so the dirty flag is not raised.
        if( m_measureType != measureType ) {
            m_measureType = measureType;
            setDirty( true );
        }
    }

    public GroceryDepartment getDepartment(){
        if( m_product != null ) {
            return m_product.getDepartment();
        } else {
            return m_unparsedDept;
        }
    }

    /**
     * With a product, the department is written to the product through its two-argument setter;
     * otherwise it goes to m_unparsedDept. This matches how getDepartment chooses.
     */
    public void setDepartment( GroceryDepartment dept ){
        if( m_product != null ) {
            m_product.setDepartment( dept, true );
        } else {
            m_unparsedDept = dept;
        }
        setDateModified();
    }

    public void setOrdinal(int ordinal) {
        m_ordinal = ordinal;
        setDateModified();
    }

    public int getOrdinal() {
        return m_ordinal;
    }

    public void setCount( Number count ) {
        this.m_count = count;
        setDateModified();
    }

    public void setCount( int count ){
        m_count = Number.generate( count );
        setDateModified();
    }

    /**
     * A null count is logged and replaced with zero here, so callers of this getter never receive
     * null.
     */
    public Number getCount(){
        if( m_count == null ){
            com.tormedor.cheftap.logging.Log.w(LOG_TAG, "m_count should never be null!");
            m_count = new DecimalNumber( 0 );
        }
        return m_count;
    }

    public String getUnparsedText(){
        return m_unparsedText;
    }

    public void setUnparsedText( String text ){
        m_unparsedText = text;
        setDateModified();
    }

    public GroceryDepartment getUnparsedDept(){
        return m_unparsedDept;
    }

    public void setUnparsedDept( GroceryDepartment dept ){
        m_unparsedDept = dept;
        setDateModified();
    }

    public boolean isUnparsed() {
        return !TextUtils.isEmpty( m_unparsedText );
    }

    public void setParentId( String parentId ) {
        m_parentId = parentId;
        setDateModified();
    }

    public String getParentId() {
        return m_parentId;
    }

    public void setIsAlternate( boolean isAlternate ) {
        m_isAlternate = isAlternate;
        setDateModified();
    }

    public boolean isAlternate() {
        return m_isAlternate;
    }

    /**
     * A null child is ignored and the existing child is kept. The child's parent id is set to this
     * item's id, which also stamps and dirties the child.
     */
    public void setChild( GroceryItem item ){
        if( item == null ) {
            return;
        }

        this.m_child = item;
        this.m_child.setParentId( getId() );
        setDateModified();
    }

    public GroceryItem getChild(){
        return m_child;
    }

    public DBTime getDateAdded(){
        return m_dateAdded;
    }

    /**
     * The dt argument always replaces the field, including with null.
     */
    public void setDateAdded( DBTime dt ){
        if( m_dateAdded == null ){
            m_dateAdded = new DBTime();
        }
        m_dateAdded = dt;
    }

    public DBTime getDateModified(){
        if( m_dateModified == null ){
            m_dateModified = new DBTime();
        }
        return m_dateModified;
    }

    public void setDateModified( DBTime dt ) {
        setDirty( true );
        m_dateModified = dt;
    }

    /**
     * Stamps the current time; every setter that calls this also raises the dirty flag through
     * setDateModified(DBTime).
     */
    public void setDateModified( ) {
        setDateModified(new DBTime());
        setDirty( true );
    }

    public DBTime getDateDeleted(){ return m_dateDeleted; }

    /**
     * Deletion is a timestamp: the same time becomes the modification time, so sync spreads a
     * deletion like any other edit.
     */
    public void setDateDeleted( DBTime dt ) {
        m_dateDeleted = dt;
        setDateModified( dt );
    }

    /**
     * Recursion marks the whole child chain deleted, each with its own current time.
     */
    public void setDeleted(){
        setDateDeleted( new DBTime() );
        if( m_child != null ) {
            m_child.setDeleted();
        }
        setDirty( true );
    }

    public boolean isDeleted(){
        return ( m_dateDeleted != null );
    }

    public boolean isDirty(){
        return m_dirty;
    }

    public void setDirty( boolean dirty ){
        m_dirty = dirty;
    }

    /**
     * Rules in order: unparsed items return false, and items without a measure return true.
     * Otherwise the count must be non-zero and the product must be present with no package type.
     * Example: count 2, measure 16 oz, product with an empty package type gives true; the same
     * item with count 0 gives false. A missing product is only logged before these checks.
     */
    public boolean isCountItem(){
        if( isUnparsed() ) {
            return false;
        }
        if( getProduct() == null ) {
            Log.w( LOG_TAG, "getProduct returned null!!" );
        }
        if( getMeasure() == null ) {
            return true;
        }
        return getCount() != null && !getCount().equals( Number.generate( 0 ) ) &&
                getProduct() != null && TextUtils.isEmpty( getProduct().getPackageType() );
    }

    public String getMealId() {
        return m_mealId;
    }

    /**
     * Unlike most setters, this neither stamps the time nor raises the dirty flag.
     */
    public void setMealId(String mealId) {
        this.m_mealId = mealId;
    }

    /**
     * The count multiplies the measure amount, and a zero count is treated as one. Example:
     * measure 2 cups with count 3 gives 6 cups; with count 0 it gives 2 cups. The result is built
     * with defType, not the item's type.
     */
    public Measure coalesceMeasure(Measure.TYPE defType) {
        // Combine the item's count and measure into a single measure; defaults to 0 oz.
        Measure defMeasure = Measure.generate(Number.generate( 0 ),"oz",defType);
        if( m_measure != null ) {
            if( m_count.equals(Number.generate(0)) ) {
                defMeasure = Measure.generate( m_measure.getAmount(),
                                               m_measure.getMeasure(),
                                               defType );
            } else {
                defMeasure = Measure.generate(m_measure.getAmount().multiply(m_count),
                                              m_measure.getMeasure(),
                                              defType);
            }
        }
        return defMeasure;
    }

    /**
     * Only a measure whose type is still UNKNOWN is retyped. Under VOLUME or MASS, a measure in
     * the other family is converted within its imperial or metric system. For example, an
     * ImperialMass under VOLUME becomes an ImperialVolume. Measure types other than VOLUME and
     * MASS change nothing here.
     */
    public void normalizeMeasure() {
        if( !(m_measure instanceof UnknownMeasure) && m_measure != null ) {
            if( m_measure.getType() == Measure.TYPE.UNKNOWN ) {
                try {
                    Measure.TYPE t = getMeasureType();
                    switch( t ) {
                        case VOLUME: {
                            if( m_measure instanceof ImperialVolume ||
                                m_measure instanceof MetricVolume ) {
                                m_measure.setType(t);
                            } else if( m_measure instanceof ImperialMass ) {
                                m_measure = m_measure.toImperialVolume();
                                m_measure.setType(t);
                            } else if( m_measure instanceof MetricMass ) {
                                m_measure = m_measure.toMetricVolume();
                                m_measure.setType(t);
                            }
                            break;
                        }
                        case MASS: {
                            if( m_measure instanceof ImperialMass ||
                                m_measure instanceof MetricMass ) {
                                m_measure.setType(t);
                            } else if( m_measure instanceof ImperialVolume ) {
                                m_measure = m_measure.toImperialMass();
                                m_measure.setType(t);
                            } else if( m_measure instanceof MetricVolume ) {
                                m_measure = m_measure.toMetricMass();
                                m_measure.setType(t);
                            }
                            break;
                        }
                    }
                } catch( IncompatibleTypeException ite ) {
                    // When conversion fails, the measure keeps its UNKNOWN type, and the converter
                    // call below still runs.
                    Log.e( LOG_TAG, "Unable to normalize the measure.", ite );
                }
            }
            // This runs for every non-null measure that is not an UnknownMeasure, including ones
            // whose type was already known.
            VolumeToWeightConverter.convert( this );
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        // Having a parent id means this entry is a child, so it reads as a continuation of the
        // parent's text.
        if( m_parentId != null ) {
            if(m_isAlternate){
                sb.append("or ");
            } else {
                sb.append("plus ");
            }

        }

        if( !TextUtils.isEmpty( m_unparsedText ) ) {
            sb.append( m_unparsedText );
        } else {
            // Zero counts and zero measure amounts are left out. Example: count 2, no measure,
            // product text X, and an alternate child of count 0 with product text Y gives "2 X or
            // Y".
            if ( m_count != null && !m_count.equals( new DecimalNumber(0) ) ) {
                sb.append( m_count.toString() );
                sb.append( " " );
            }
            if ( m_measure != null && !m_measure.getAmount().equals( new DecimalNumber(0) ) ) {
                sb.append( m_measure );
                sb.append( " " );
            }
            if (getProduct() != null) {
                sb.append( getProduct().toString() );
            }
            if ( m_child != null ) {
                sb.append( " " );
                sb.append( m_child );
            }
        }

        // The pieces are joined with trailing spaces, then passed through
        // RecipeTextUtils.stripWhitespace, and any space left before a comma is dropped.
        return RecipeTextUtils.stripWhitespace( sb.toString() ).replace( " ,", ",");
    }

    /**
     * Null optional fields are omitted rather than written as JSON null, matching the has() checks
     * in the JSON constructor. The child is nested recursively.
     */
    public JSONObject toJSON() throws JSONException {
        JSONObject jo = new JSONObject();

        jo.put( "id", m_id );
        if( m_listItemId != null ) {
            jo.put( "list_item_id", m_listItemId );
        }
        if( m_itemRecipeId != null ) {
            jo.put( "item_recipe_id", m_itemRecipeId );
        }
        if( m_itemIngredientId != null ) {
            jo.put( "ingredient_item_id", m_itemIngredientId );
        }
        jo.put( "ordinal", m_ordinal );
        // Reads the field directly, unlike getCount, so the count is expected to be non-null here.
        jo.put( "count", m_count.toJson() );
        if( m_measure != null ) {
            jo.put( "measure", m_measure.toJson() );
        }
        if( m_product != null ) {
            jo.put( "product", m_product.toJson() );
        }
        if( m_unparsedText != null ) {
            jo.put( "unparsed_text", m_unparsedText );
        }
        if( m_unparsedDept != null ) {
            jo.put( "unparsed_dept", m_unparsedDept.toJson() );
        }
        if( m_parentId != null ) {
            jo.put( "parent_id", m_parentId );
        }
        jo.put( "is_alternate", m_isAlternate );
        if( m_child != null ) {
            jo.put( "child", m_child.toJSON() );
        }

        if( m_mealId != null ) {
            jo.put("meal_id", m_mealId);
        }
        if( m_dateAdded != null ) {
            jo.put("date_created", m_dateAdded.getDBTime());
        }
        if( m_dateModified != null ) {
            jo.put("date_modified", m_dateModified.getDBTime());
        }
        if( m_dateDeleted != null ) {
            jo.put("date_deleted", m_dateDeleted.getDBTime());
        }
        return jo;
    }

    /**
     * Keeps list order, so fromJson rebuilds the items in the same order.
     */
    public static JSONArray toJson( ArrayList<GroceryItem> list ) throws JSONException {
        JSONArray jArray = new JSONArray();
        for (GroceryItem gi : list){
            jArray.put( gi.toJSON() );
        }

        return jArray;
    }

    /**
     * Any malformed element throws JSONException, and no partial list is returned.
     */
    public static ArrayList<GroceryItem> fromJson( JSONArray ja ) throws JSONException {
        ArrayList<GroceryItem> list = new ArrayList<>();
        for( int i = 0; i < ja.length(); i++ ){
            list.add( new GroceryItem( ja.getJSONObject( i ) ) );
        }
        return list;
    }

    /**
     * Overwrites this item with the given one if the given one was modified later.
     * @param item The item to sync from.
     * @return 'true' if the item was updated and 'false' otherwise.
     * @throws GroceryListSyncException This exception is generated when the item ids don't match.
     */
    public boolean sync( GroceryItem item ) throws GroceryListSyncException {
        // A null item returns false. Both items' ids and modification times must be non-null, and
        // only a strictly later time on the incoming item causes a copy.
        boolean update = false;
        if( item != null ) {
            if( !m_id.equals( item.m_id ) ) {
                throw new GroceryListSyncException("Grocery item ids don't match!");
            }
            if( item.m_dateModified.after( m_dateModified ) ) {
                // Fields are copied by reference, so after sync this item shares the incoming
                // measure, product, department and count objects.
                this.m_listItemId           = item.m_listItemId;
                this.m_itemRecipeId         = item.m_itemRecipeId;
                this.m_itemIngredientId     = item.m_itemIngredientId;
                this.m_mealId               = item.m_mealId;
                this.m_ordinal              = item.m_ordinal;
                this.m_count                = item.m_count;
                this.m_measure              = item.m_measure;
                this.m_product              = item.m_product;
                this.m_unparsedText         = item.m_unparsedText;
                this.m_unparsedDept         = item.m_unparsedDept;
                this.m_parentId             = item.m_parentId;
                this.m_isAlternate          = item.m_isAlternate;
                // An existing child with the same id syncs field by field; one with a different id
                // is replaced by the incoming child. If the incoming item has no child,
                // sync(null) returns false and this child stays.
                if( this.m_child != null &&
                    ( item.m_child == null || this.m_child.m_id.equals( item.m_child.m_id ) ) ) {
                    this.m_child.sync( item.m_child );
                } else if( item.m_child != null ) {
                    this.m_child = item.m_child;
                }
                // Timestamps are copied last, so this item takes the incoming item's modification
                // time and a later sync with the same data returns false.
                this.m_dateAdded            = item.m_dateAdded;
                this.m_dateModified         = item.m_dateModified;
                this.m_dateDeleted          = item.m_dateDeleted;
                update = true;
            }
        }
        return update;
    }
}
