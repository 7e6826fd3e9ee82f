/*
 * Represents one entry of a meal: a reference by type and id to a menu, recipe or product, plus
 * its position, an optional leftover link and created, modified and deleted timestamps. An
 * instance is built from a database cursor row, from a JSON object, or fresh with a random UUID,
 * and toJson writes the same keys that the JSON constructor reads back. The referenced content is
 * looked up on demand through the ChefTapDBAdapter singleton, using the item id and switching on
 * the type. Name and description are cached in fields after the first successful lookup. The
 * leftover and delete setters also refresh the modified time.
 */
package com.tormedor.cheftap.models.MealPlanning;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.PhotoCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MealItem implements Comparable<MealItem>, PhotoCache.PhotoSource {
    private static final String LOG_TAG = "MealItem";

    /**
     * Cursor rows store the type as an ordinal index into values(), so reordering these constants
     * changes how rows already saved are read.
     */
    public enum Type {
        Menu,
        Recipe,
        Product;

        @Override
        public String toString(){
            // These lowercase names are what JSON carries, and getEnum compares against them.
            switch(this){
                case Menu:
                    return "menu";
                case Recipe:
                    return "recipe";
                case Product:
                    return "product";
            }
            return "";
        }

        /**
         * Matching ignores case, so "Recipe" and "recipe" both give Recipe; an unknown or null
         * value throws IllegalArgumentException.
         */
        public static Type getEnum(String value) {
            for (Type v : values())
                if (v.toString().equalsIgnoreCase(value)) return v;
            throw new IllegalArgumentException();
        }

    }

    /**
     * Shared by all instances and filled from the first cursor seen, so every later cursor must
     * have the same column layout for the cached indexes to stay right.
     */
    private static HashMap<String, Integer> m_sColumns;

    private final String m_id;
    private String m_mealId;
    /**
     * Stays -1 until a cursor, JSON or setPosition supplies a value; compareTo orders items by
     * this field.
     */
    private int m_position = -1;
    private Type m_type;
    private String m_itemId;
    private boolean m_leftover = false;
    private String m_leftoverParent = null;

    private final DBTime m_dateCreated;
    private DBTime m_dateModified;
    private DBTime m_dateDeleted = null;

    private String m_name = null;
    private String m_description = null;

    public MealItem(Cursor cursor) {
        initColumns(cursor);

        // ID's
        m_id = cursor.getString(m_sColumns.get("id"));
        m_mealId = cursor.getString(m_sColumns.get("meal_id"));

        // Properties
        m_position = cursor.getInt(m_sColumns.get("position"));
        // Only the stored integer 1 counts as a leftover; any other value reads as false.
        m_leftover = cursor.getInt(m_sColumns.get("leftover")) == 1;
        m_leftoverParent = cursor.getString(m_sColumns.get("leftover_parent"));

        // Item content
        m_type = Type.values()[cursor.getInt(m_sColumns.get("item_type"))];
        m_itemId = cursor.getString(m_sColumns.get("item_id"));

        // Dates
        String tempDate = cursor.getString(m_sColumns.get("date_added"));
        // A row with no date_added gets the current time instead.
        if(tempDate != null) {
            m_dateCreated = new DBTime(tempDate);
        } else {
            m_dateCreated = new DBTime();
        }

        tempDate = cursor.getString(m_sColumns.get("date_modified"));
        if(tempDate != null){
            m_dateModified = new DBTime(tempDate);
        } else {
            // With no modified date, the modified time reuses the created DBTime instance.
            m_dateModified = m_dateCreated;
        }

        tempDate = cursor.getString(m_sColumns.get("date_deleted"));
        if(tempDate != null){
            m_dateDeleted = new DBTime(tempDate);
        }
    }

    public MealItem(String mealId, Type type, String itemId) {
        m_id = UUID.randomUUID().toString();
        m_mealId = mealId;
        m_type = type;
        m_itemId = itemId;
        // A new item starts with one DBTime instance serving as both created and modified time.
        m_dateCreated = m_dateModified = new DBTime();
    }

    /**
     * A missing required key (id, meal_id, position, leftover, item_type, item_id, date_added,
     * date_modified) throws JSONException; leftover_parent and date_deleted are optional.
     */
    public MealItem(JSONObject json) throws JSONException {
        // ID's
        m_id = json.getString("id");
        m_mealId = json.getString("meal_id");

        // Properties
        m_position = json.getInt("position");
        m_leftover = json.getBoolean("leftover");
        if (json.has("leftover_parent")) {
            m_leftoverParent = json.getString("leftover_parent");
        }

        // Item content
        m_type = Type.getEnum(json.getString("item_type"));
        m_itemId = json.getString("item_id");

        // Dates
        m_dateCreated = new DBTime(json.getString("date_added"));
        m_dateModified = new DBTime(json.getString("date_modified"));
        if(json.has("date_deleted")){
            m_dateDeleted = new DBTime(json.getString("date_deleted"));
        }
    }

    private void initColumns(Cursor cursor){
        // Column indexes are resolved only once, on the first cursor-built item.
        if(m_sColumns != null) return;
        m_sColumns = new HashMap<>();
        m_sColumns.put("id", cursor.getColumnIndex("id"));
        m_sColumns.put("meal_id", cursor.getColumnIndex("meal_id"));
        m_sColumns.put("position", cursor.getColumnIndex("position"));
        m_sColumns.put("leftover", cursor.getColumnIndex("leftover"));
        m_sColumns.put("leftover_parent", cursor.getColumnIndex("leftover_parent"));
        m_sColumns.put("item_type", cursor.getColumnIndex("item_type"));
        m_sColumns.put("item_id", cursor.getColumnIndex("item_id"));
        m_sColumns.put("date_added", cursor.getColumnIndex("date_added"));
        m_sColumns.put("date_modified", cursor.getColumnIndex("date_modified"));
        m_sColumns.put("date_deleted", cursor.getColumnIndex("date_deleted"));
    }

    /**
     * The copy gets a new UUID and fresh dates; it keeps position and the leftover flag but not
     * the parent link, because setLeftover(true) goes through setLeftover(null).
     */
    public MealItem copy(){
        MealItem newMealItem = new MealItem(m_mealId, m_type, m_itemId);
        newMealItem.setPosition(m_position);
        newMealItem.setLeftover(m_leftover);

        return newMealItem;
    }

    public String getId() {
        return m_id;
    }

    public String getMealId() {
        return m_mealId;
    }

    public void setMealId(String mealId) {
        this.m_mealId = mealId;
    }

    public int getPosition() {
        return m_position;
    }

    public void setPosition(int position) {
        this.m_position = position;
    }

    public Type getType() {
        return m_type;
    }

    public void setType(Type type) {
        this.m_type = type;
    }

    public String getItemId() {
        return m_itemId;
    }

    public void setItemId(String itemId) {
        this.m_itemId = itemId;
    }

    /**
     * Throws IllegalStateException unless the type is Menu; getRecipe and getProduct below follow
     * the same pattern for their types.
     */
    public FoodMenu getFoodMenu(Context context) {
        if(getType() != Type.Menu) {
            throw new IllegalStateException("This meal item is not a FoodMenu");
        }
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
        return db.getFoodMenu(getItemId());
    }

    public Recipe getRecipe(Context context) throws IllegalStateException{
        if(getType() != Type.Recipe){
            throw new IllegalStateException("This meal item is not a Recipe");
        }
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
        return db.getRecipe(getItemId());
    }

    public Product getProduct(Context context){
        if(getType() != Type.Product){
            throw new IllegalStateException("This meal item is not a Product");
        }
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
        return db.getProduct(getItemId());
    }

    public DBTime getDateCreated() {
        return m_dateCreated;
    }

    public DBTime getDateModified() {
        return m_dateModified;
    }

    public void setDateModified(DBTime dateModified){
        m_dateModified = dateModified;
    }

    public void setDateModified() {
        m_dateModified = new DBTime();
    }

    public DBTime getDateDeleted() {
        return m_dateDeleted;
    }

    public void setDeleted(){
        m_dateDeleted = new DBTime();
        // Deletion and modification share one timestamp instance, so both report the same moment.
        setDateModified(m_dateDeleted);
    }

    public void undoDeleted(){
        // Clearing the deletion still counts as a change and bumps the modified time.
        m_dateDeleted = null;
        setDateModified();
    }

    public ArrayList<MealItem> getLeftovers(Context context){
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
        return db.getLeftovers(this);
    }

    public boolean isLeftover() {
        return m_leftover;
    }

    /**
     * true marks the item as a leftover with no parent; false clears both the flag and the parent.
     */
    public void setLeftover(boolean isLeftover){
        if (isLeftover) {
            setLeftover(null);
        } else {
            clearLeftover();
        }
    }

    public void setLeftover(MealItem parent){
        // Clearing comes first, so if the same-meal check below throws, the item is already left
        // as not a leftover with a null parent.
        clearLeftover();
        m_leftover = true;
        if(parent != null){
            // Both items must have a meal id; a null meal id on the parent makes this call throw
            // NullPointerException.
            if (parent.getMealId().equals(getMealId())) {
                throw new IllegalArgumentException("A leftover cannot be in the same meal as its parent.");
            }
            // Chains collapse to the original: if B is a leftover of A and C is made a leftover of
            // B, C stores A's id, not B's.
            if (parent.isLeftover() && parent.getLeftoverParentId() != null){
                m_leftoverParent = parent.getLeftoverParentId();
            } else {
                m_leftoverParent = parent.getId();
            }
        }
        setDateModified();
    }

    public String getLeftoverParentId() {
        return m_leftoverParent;
    }

    public Meal getLeftoverParentMeal(Context context) {
        // Returns null for items that are not leftovers and for leftovers set without a parent.
        if (!isLeftover() || getLeftoverParentId() == null) {
            return null;
        }
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
        // Looks up the meal that holds the parent item, not the parent item itself.
        return db.getMealForItem(getLeftoverParentId());
    }

    public void clearLeftover(){
        m_leftover = false;
        m_leftoverParent = null;
        setDateModified();
    }

    public String getName(Context context){
        // Only a non-null name is cached, so a failed or empty lookup is retried on the next call.
        if(m_name != null) { return m_name; }
        try{
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
            switch(m_type){
                case Menu:
                    FoodMenu menu = db.getFoodMenu(getItemId());
                    if(menu != null) {
                        m_name = menu.getName();
                    }
                    break;
                case Recipe:
                    boolean includeItems = false;
                    // Only the title is needed, so the recipe is loaded without its items.
                    Recipe recipe = db.getRecipeNoItems(getItemId(), includeItems);
                    if(recipe != null) {
                        m_name = recipe.getTitle();
                    }
                    break;
                case Product:
                    Product prod = db.getProduct(getItemId());
                    if(prod != null) {
                        m_name = prod.getName();
                    }
                    break;
            }
        } catch (Throwable e) {
            Log.e(LOG_TAG, "Unable to retrieve name.", e);
        }

        return m_name;
    }

    public String getDescription(Context context){
        if(m_description != null) { return m_description; }
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
        // Only menus have a description; recipes and products always yield null here, and lookup
        // errors are not caught.
        switch(m_type){
            case Menu:
                FoodMenu menu = db.getFoodMenu(getItemId());
                if(menu != null) {
                    m_description = menu.getDescription(context);
                }
                break;
        }
        return m_description;
    }

    @Override
    public RoundedBitmapDrawable getThumbnailDrawable(Context context, int px) {
        // Loading thumbnails does database and image work, so calls from the UI thread are
        // rejected with IllegalStateException.
        if(PhotoCache.isUIThread()) {
            throw new IllegalStateException("The method getThumbnailDrawable must be called on a background thread!");
        }
        RoundedBitmapDrawable bm = null;
        try {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
            switch (m_type) {
                case Menu:
                    FoodMenu menu = db.getFoodMenu(getItemId());
                    if (menu != null) {
                        bm = menu.getThumbnailDrawable(context, px);
                    }
                    break;
                case Recipe:
                    boolean includeItems = false;
                    Recipe recipe = db.getRecipeNoItems(getItemId(), includeItems);
                    if (recipe != null && recipe.getMainPhoto() != null) {
                        bm = PhotoCache.getThumbnail(context, recipe.getMainPhoto(), px);
                    } else {
                        // A missing recipe or one without a main photo falls back to the
                        // placeholder thumbnail.
                        bm = Photo.getPlaceholderThumb(context);
                    }
                    break;
                case Product:
                    Product prod = db.getProduct(getItemId());
                    // A missing product or department makes this line throw; the catch below turns
                    // that into a null result.
                    ClassResult.CLASSES dept = prod.getDepartment().getClassifierValue();
                    bm = GroceryDepartment.getThumbnail(context, dept);
            }
        } catch (Throwable e){
            Log.e(LOG_TAG, "Unable to get photo", e);
        }
        return bm;
    }

    @Override
    public Photo getPhoto(Context context){
        // Products have no photo and give null; a missing recipe throws inside the try and also
        // ends as null.
        Photo photo = null;
        try {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
            switch (m_type) {
                case Menu:
                    FoodMenu menu = db.getFoodMenu(getItemId());
                    if (menu != null) {
                        photo = menu.getPhoto(context);
                    }
                    break;
                case Recipe:
                    boolean includeItems = false;
                    Recipe recipe = db.getRecipeNoItems(getItemId(), includeItems);
                    photo = recipe.getMainPhoto();
            }
        } catch (Throwable e){
            Log.e(LOG_TAG, "Unable to get photo", e);
        }
        return photo;
    }

    public Drawable getBackgroundDrawable(Context context) {
        // Products, and menus whose photo type is Product, get an oval in their meal slot's color;
        // every other case gets no background.
        if (m_type == Type.Product || (m_type == Type.Menu && getFoodMenu(context).getPhotoType(context) == FoodMenuItem.Type.Product)) {
            Meal m = getMeal(context);
            GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(m.getMealSlot().getColor());
            return d;
        } else {
            return null;
        }
    }

    @Override
    public int hashCode(){
        // Identity is the id alone, matching equals; each call also writes a debug log line.
        int hash = getId().hashCode();
        Log.d(LOG_TAG, "Hash code for " + getId() + " - " + m_name + ": " + hash);
        return hash;
    }

    @Override
    public boolean equals(Object o){
        if(this == o){
            return true;
        }
        if (!(o instanceof MealItem)){
            return false;
        }
        MealItem other = (MealItem)o;
        // Two items are equal when their ids match, even if their other fields differ.
        return other.getId().equals(getId());
    }

    public void toggleMakeList(Context context){
        // Only recipes are affected: the now-cooking flag is flipped and saved; other types do
        // nothing.
        if(getType() == Type.Recipe){
            Recipe recipe = getRecipe(context);
            if(recipe.isNowCooking()){
                recipe.clearNowCooking();
            } else {
                recipe.setNowCooking();
            }
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
            boolean previousOnly = true;
            db.saveRecipeMeta(recipe, previousOnly);
        }
    }

    public boolean isOnShoppingList(Context context){
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
        // Recipes and products count as listed when any shopping list holds them for this meal;
        // menus decide through the FoodMenu.
        switch(m_type){
            case Menu:
                FoodMenu foodMenu = getFoodMenu(context);
                return foodMenu.isOnShoppingList(context, getMealId());
            case Recipe:
                ArrayList<String> shops = db.getListIdsWithRecipe(m_itemId, getMealId());
                return shops.size() > 0;
            case Product:
                ArrayList<String> listIds = db.getListIdsWithProduct(m_itemId, getMealId());
                return listIds.size() > 0;
        }
        return false;
    }

    public boolean isOnMakeList(Context context){
        switch(m_type){
            case Menu:
                FoodMenu foodMenu = getFoodMenu(context);
                return foodMenu.isOnMakeList(context);
            case Recipe:
                Recipe recipe = getRecipe(context);
                return recipe.isNowCooking();
            case Product:
                // Products never count as being on the make list.
                return false;
        }
        return false;
    }

    public boolean hasRecipes(Context context) {
        // A menu counts when any of its items is a recipe; a null menu or a product gives false.
        switch(m_type) {
            case Menu:
                FoodMenu menu = getFoodMenu(context);
                if (menu != null){
                    ArrayList<FoodMenuItem> items = menu.getItems();
                    for(FoodMenuItem item : items){
                        if(item.getType() == FoodMenuItem.Type.Recipe){
                            return true;
                        }
                    }
                }
                break;
            case Recipe:
                return true;
        }

        return false;
    }

    public ArrayList<String> getShoppingListIds(Context context){
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
        switch(m_type){
            case Menu:
                // For menus the list ids come from the FoodMenu without passing this meal's id,
                // unlike the recipe and product cases.
                FoodMenu foodMenu = getFoodMenu(context);
                return foodMenu.getShoppingListIds(context);
            case Recipe:
                return db.getListIdsWithRecipe(m_itemId, getMealId());
            case Product:
                return db.getListIdsWithProduct(m_itemId, getMealId());
        }
        // Reached only if the type is null or unmatched, giving an empty list.
        return new ArrayList<>();
    }

    /**
     * Makes a new item with a fresh id in the given meal; position stays -1 and any parent link is
     * dropped, as in copy.
     */
    public MealItem duplicate(String mealId){
        MealItem mi = new MealItem(mealId, getType(), getItemId());
        mi.setLeftover(isLeftover());
        return mi;
    }

    public Meal getMeal(Context context){
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
        return db.getMeal(getMealId());
    }

    @Override
    public int compareTo(MealItem another){
        // Sorts ascending by position: positions 3 and 5 give -2, so 3 comes first.
        return getPosition() - another.getPosition();
    }

    /**
     * Optional keys are left out when null, so the output round-trips through the JSON
     * constructor.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", getId());
        json.put("meal_id", getMealId());
        json.put("position", getPosition());
        json.put("leftover", isLeftover());
        if(getLeftoverParentId() != null) {
            json.put("leftover_parent", getLeftoverParentId());
        }
        // Stored as the enum, whose toString gives the lowercase name that getEnum reads back.
        json.put("item_type", getType());
        json.put("item_id", getItemId());
        // Dates are written in getWpTime form, which the JSON constructor passes back into DBTime.
        json.put("date_added", getDateCreated().getWpTime());
        json.put("date_modified", getDateModified().getWpTime());
        if(getDateDeleted() != null){
            json.put("date_deleted", getDateDeleted().getWpTime());
        }
        return json;
    }

    /**
     * Keeps list order; one item failing to serialize aborts the whole array with JSONException.
     */
    public static JSONArray toJson(ArrayList<MealItem> mealItems) throws JSONException {
        JSONArray arr = new JSONArray();
        for(MealItem mi : mealItems){
            arr.put(mi.toJson());
        }
        return arr;
    }
}
