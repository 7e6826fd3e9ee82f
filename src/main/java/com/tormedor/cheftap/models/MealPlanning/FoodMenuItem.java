/*
 * A menu entry that points at either a recipe or a grocery product by id. It can be built fresh
 * (new UUID, creation and modification time set to now), rebuilt from a JSON object, or read from
 * a database cursor row. The referenced Recipe or Product is loaded lazily through
 * ChefTapDBAdapter and cached in a field. The make-list, grocery-list, name and thumbnail queries
 * all delegate to that object. Deletion is soft: a deletion time is set and the modification time
 * is bumped, and toJson writes the same keys the JSON constructor reads.
 */
package com.tormedor.cheftap.models.MealPlanning;

import android.content.Context;
import android.database.Cursor;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.PhotoCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an item on a food menu, referring either to a recipe or to a product.
 */
public class FoodMenuItem implements PhotoCache.PhotoSource{

    private static final String LOG_TAG = "FoodMenuItem";

    /**
     * The cursor constructor decodes item_type by ordinal through Type.values(), so reordering
     * these constants changes how stored rows are read.
     */
    public enum Type {
        Recipe, Product
    }



    private String m_id;
    private String m_menuId;
    private Type m_type;
    private String m_itemId;
    

    

    /**
     * Stays -1 for items made through init until setPosition is called; JSON and cursor rows
     * supply their own value.
     */
    private int m_position = -1;
    private DBTime m_dateCreated;
    private DBTime m_dateModified;
    /**
     * Null means the item is live; setDeleted and undoDelete switch between a timestamp and null.
     */
    private DBTime m_dateDeleted = null;

    /**
     * Filled by the recipe or product constructors, or on first use by getRecipe or getProduct.
     */
    Recipe m_recipe = null;
    Product m_product = null;


    /**
     * Shared by all instances and filled once from the first cursor seen, so every later cursor
     * must use the same column layout for these indexes to stay correct.
     */
    private static HashMap<String, Integer> m_sColumns;


    /**
     * Caches the passed recipe, so a later getRecipe call does not query the database.
     */
    public FoodMenuItem(Context context, String menuId, Recipe recipe){
        init(menuId, Type.Recipe, recipe.getId(context));
        m_recipe = recipe;
    }

    public FoodMenuItem(String menuId, Product product){
        init(menuId, Type.Product, product.getId());
        m_product = product;
    }

    /**
     * No referenced object is cached here; it is loaded on first request.
     */
    public FoodMenuItem(String menuId, Type type, String itemId){
        init(menuId, type, itemId);
    }

    /**
     * Every key except date_deleted is required, and a missing one throws JSONException; item_type
     * must match an enum name exactly, or valueOf throws.
     */
    public FoodMenuItem(JSONObject json) throws JSONException {
        m_id = json.getString("id");
        m_menuId = json.getString("menu_id");
        m_type = Type.valueOf(json.getString("item_type"));
        m_itemId = json.getString("item_id");
        m_position = json.getInt("position");
        m_dateCreated = new DBTime(json.getString("date_created"));
        m_dateModified = new DBTime(json.getString("date_modified"));
        if( json.has("date_deleted") ){
            m_dateDeleted = new DBTime(json.getString("date_deleted"));
        }
    }

    /**
     * Created and modified share one DBTime instance, and position is left at -1.
     */
    private void init(String menuId, Type type, String itemId) {
        m_id = UUID.randomUUID().toString();
        m_menuId = menuId;
        m_type = type;
        m_itemId = itemId;
        m_dateCreated = m_dateModified = new DBTime();
    }

    /**
     * Unlike the JSON form, item_type is an integer ordinal here, so 0 gives Recipe and 1 gives
     * Product; the date_added column fills the creation time.
     */
    public FoodMenuItem(Cursor cursor) {
        initColumns(cursor);
        m_id = cursor.getString(m_sColumns.get("id"));
        m_menuId = cursor.getString(m_sColumns.get("menu_id"));
        m_type = Type.values()[ cursor.getInt(m_sColumns.get("item_type")) ];
        m_itemId = cursor.getString(m_sColumns.get("item_id"));
        m_position = cursor.getInt(m_sColumns.get("position"));
        m_dateCreated = new DBTime(cursor.getString(m_sColumns.get("date_added")));
        m_dateModified = new DBTime(cursor.getString(m_sColumns.get("date_modified")));
        String dateDeleted = cursor.getString(m_sColumns.get("date_deleted"));
        if( dateDeleted != null ){
            m_dateDeleted = new DBTime(dateDeleted);
        }
    }

    /**
     * Runs only for the first cursor; later calls return at once because the map already exists.
     */
    private void initColumns(Cursor c) {
        if( m_sColumns != null )
            return;

        m_sColumns = new HashMap<>();
        m_sColumns.put("id", c.getColumnIndex("id"));
        m_sColumns.put("menu_id", c.getColumnIndex("menu_id"));
        m_sColumns.put("item_type", c.getColumnIndex("item_type"));
        m_sColumns.put("item_id", c.getColumnIndex("item_id"));
        m_sColumns.put("position", c.getColumnIndex("position"));
        m_sColumns.put("date_added", c.getColumnIndex("date_added"));
        m_sColumns.put("date_modified", c.getColumnIndex("date_modified"));
        m_sColumns.put("date_deleted", c.getColumnIndex("date_deleted"));
    }

    public String getId() {
        return m_id;
    }

    public String getMenuId() {
        return m_menuId;
    }

    public Type getType() {
        return m_type;
    }

    public String getItemId() {
        return m_itemId;
    }

    public void setPosition(int position) {
        m_position = position;
    }

    public int getPosition() {
        return m_position;
    }

    public DBTime getDateCreated() {
        return m_dateCreated;
    }

    public void setDateModified(DBTime dateModified) {
        m_dateModified = dateModified;
    }
    public DBTime getDateModified() {
        return m_dateModified;
    }

    /**
     * The same DBTime object becomes both the deletion and the modification time.
     */
    public void setDeleted(){
        m_dateDeleted = new DBTime();
        setDateModified(m_dateDeleted);
    }

    public DBTime getDateDeleted() {
        return m_dateDeleted;
    }

    /**
     * Clears the deletion mark and stamps a fresh modification time, so the change sorts as newer.
     */
    public void undoDelete(){
        m_dateDeleted = null;
        setDateModified(new DBTime());
    }

    /**
     * Throws for product items; if the database returns null, the field stays null and the lookup
     * is retried on every call.
     */
    public Recipe getRecipe(Context context) throws IllegalStateException{
        if( m_type != Type.Recipe )
            throw new IllegalStateException("Cannot get a Recipe from a Product food menu item!");
        if( m_recipe == null ) {
            m_recipe = ChefTapDBAdapter.getInstance(context).getRecipe(m_itemId);
        }
        return m_recipe;

    }

    public Product getProduct(Context context) throws IllegalStateException{
        if( m_type != Type.Product )
            throw new IllegalStateException("Cannot get a Product from a Recipe food menu item!");
        if( m_product == null ) {
            m_product = ChefTapDBAdapter.getInstance(context).getProduct(m_itemId);
        }
        return m_product;
    }

    /**
     * Treats the item as planned if either its menu id or its item id is found by
     * isMealItemPlanned, checking the menu id first.
     */
    public boolean isOnMealPlan(Context context){
        if( ChefTapDBAdapter.getInstance(context).isMealItemPlanned(getMenuId()))
            return true;
        return ChefTapDBAdapter.getInstance(context).isMealItemPlanned(getItemId());
    }


    /**
     * Only recipes can be on the make list; the second getRecipe call is served from the cached
     * field.
     */
    public boolean isOnMakeList(Context context) {
        switch(m_type){
            case Recipe:
                return getRecipe(context)!=null ? getRecipe(context).isNowCooking() : false;
            default:
                return false;
        }
    }

    /**
     * True when at least one shopping list contains this recipe or product.
     */
    public boolean isOnGroceryList(Context context) {
        return getShoppingListIds(context).size() > 0;
    }


    /**
     * Reports only whether a recipe object is already cached in memory; it does not query the
     * database.
     */
    public boolean hasRecipes(){
        return m_recipe != null;
    }

    /**
     * Returns a list of shopping lists that this menu item is in if any.
     */
    public ArrayList<String> getShoppingListIds(Context context) {
        switch(m_type){
            case Recipe:
                return ChefTapDBAdapter.getInstance(context).getListIdsWithRecipe(m_itemId, null);
            case Product:
                return ChefTapDBAdapter.getInstance(context).getListIdsWithProduct(m_itemId, null);
            default:
                return new ArrayList<>();
        }
    }

    @Override
    public RoundedBitmapDrawable getThumbnailDrawable(Context context, int size){
        // Refuses to run on the UI thread because loading the recipe or photo may hit the database
        // and cache.
        if( PhotoCache.isUIThread() )
            throw new IllegalStateException("The method getThumbnailDrawable must be called on a background thread!");
        RoundedBitmapDrawable thumb = null;
        // Products take their thumbnail from their grocery department's classifier value instead
        // of a photo.
        if (m_type == Type.Recipe) {
            Photo photo = null;
            if (getRecipe(context) != null) {
                photo = getRecipe(context).getMainPhoto();
            }
            if (photo != null) {
                thumb = PhotoCache.getThumbnail(context,
                        photo,
                        size);
            }
            // The placeholder covers a missing recipe, a recipe without a main photo, and a
            // thumbnail the cache could not produce.
            if (thumb == null) {
                thumb = Photo.getPlaceholderThumb(context);
            }
        } else
            thumb = GroceryDepartment.getThumbnail(context, getProduct(context).getDepartment().getClassifierValue());
        return thumb;
    }

    @Override
    public Photo getPhoto(Context context) {
        // Any failure while loading is swallowed, and the method falls through to null.
        try {
            if (m_type == Type.Recipe) {
                if( getRecipe(context) != null )
                    return getRecipe(context).getMainPhoto();
            }
        }
        catch (Throwable e) {
        }
        return null;

    }

    public boolean hasPhoto(Context context) {
        try {
            // Products always count as having a photo because a department thumbnail is used for
            // them.
            if( m_type == Type.Product ){
                return true;
            } else {
                // is a recipe
                if( getRecipe(context) != null ){
                    if ( getRecipe(context).getMainPhoto() != null ){
                        return true;
                    } else
                        return false;
                } else {
                    return false;
                }
            }
        }
        catch (Throwable e) {
        }
        return false;
    }

    /**
     * A missing recipe yields an empty name, while the product branch calls getName on whatever
     * getProduct returns without a null check.
     */
    public String getName(Context context) {
        switch(m_type){
            case Recipe:
                return getRecipe(context)!=null
                        ? getRecipe(context).getTitle()
                        : "";
            case Product:
                return getProduct(context).getName();
            default:
                return "";
        }
    }

    /**
     * Flips the recipe's now-cooking flag and then saves its metadata with its current dirty
     * state; products and missing recipes are left unchanged.
     */
    public void toggleMakeList(Context context) {
        if( m_type == Type.Recipe ){
            Recipe recipe = getRecipe(context);
            if( recipe != null ){
                if( recipe.isNowCooking() ){
                    recipe.clearNowCooking();
                } else {
                    recipe.setNowCooking();
                }
                ChefTapDBAdapter.getInstance(context).saveRecipeMeta(recipe, recipe.isDirty());
            }
        }
    }

    /**
     * Writes the keys the JSON constructor reads, and leaves out date_deleted for live items so a
     * round trip keeps the deletion time null.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put("id", m_id);
        obj.put("item_type", m_type);
        obj.put("item_id", m_itemId);
        obj.put("menu_id", m_menuId);
        obj.put("position", m_position);
        obj.put("date_created", m_dateCreated.getWpTime());
        obj.put("date_modified", m_dateModified.getWpTime());
        if( m_dateDeleted != null ) {
            obj.put("date_deleted", m_dateDeleted.getWpTime());
        }
        return obj;
    }


}
