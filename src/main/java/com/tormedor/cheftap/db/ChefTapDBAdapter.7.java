package com.tormedor.cheftap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.RecipeTextUtils;
import java.util.ArrayList;
import java.util.Iterator;

public class ChefTapDBAdapter {
	
	private Context m_context;

    /**
     * This is one shared monitor for every adapter instance. Every database access here runs under
     * it or under a caller that already holds it.
     */
    public final static Object[] dbLock = new Object[0];
    private SQLiteDatabase m_db;

    public Product getProduct(Product key){
        String name = key.getName();
        Product product = key;
        synchronized(dbLock) {
            checkOpen();
            // Lookup is by the hash of the lowercased name plus the package type. When nothing
            // matches, the key itself is returned unchanged, so callers get their own object back.
            Cursor cursor = m_db.rawQuery("SELECT * from products WHERE name_hash=? AND package_type=? LIMIT 1", new String[]{RecipeTextUtils.toHash(name.toLowerCase()), key.getPackageType()});
            if (cursor.moveToFirst()) {
                product = new Product(cursor);
                product.setDepartment(getGroceryDept(cursor.getString(Product.m_sColumns.get("category_id"))), false);
            } else if (name.lastIndexOf('s') == name.length() - 1) {
                cursor.close();
                name = name.substring(0, name.length() - 1);
                cursor = m_db.rawQuery("SELECT * from products WHERE name_hash=? AND package_type=? LIMIT 1", new String[]{RecipeTextUtils.toHash(name.toLowerCase()), key.getPackageType()});
                if (cursor.moveToFirst()) {
                    product = new Product(cursor);
                    product.setDepartment(getGroceryDept(cursor.getString(Product.m_sColumns.get("category_id"))), false);
                } else if (name.lastIndexOf('e') == name.length() - 1) {
                    //remove e
                    cursor.close();
                    name = name.substring(0, name.length() - 1);
                    cursor = m_db.rawQuery("SELECT * from products WHERE name_hash=? AND package_type=? LIMIT 1", new String[]{RecipeTextUtils.toHash(name.toLowerCase()), key.getPackageType()});
                    if (cursor.moveToFirst()) {
                        product = new Product(cursor);
                        product.setDepartment(getGroceryDept(cursor.getString(Product.m_sColumns.get("category_id"))), false);
                    }
                }
            } else if (name.lastIndexOf('s') != name.length() - 1) {
                //check if there is a plural counterpart
                cursor.close();
                // Plural fallback. A name not ending in 's' is retried with "s" and then with "es"
                // appended. For example, "potato" tries "potatos" and then "potatoes".
                cursor = m_db.rawQuery("SELECT * from products WHERE name_hash=? AND package_type=? LIMIT 1", new String[]{RecipeTextUtils.toHash(name.toLowerCase() + "s"), key.getPackageType()});
                if (cursor.moveToFirst()) {
                    product = new Product(cursor);
                    product.setDepartment(getGroceryDept(cursor.getString(Product.m_sColumns.get("category_id"))), false);
                } else {
                    cursor.close();
                    cursor = m_db.rawQuery("SELECT * from products WHERE name_hash=? AND package_type=? LIMIT 1", new String[]{RecipeTextUtils.toHash(name.toLowerCase() + "es"), key.getPackageType()});
                    if (cursor.moveToFirst()) {
                        product = new Product(cursor);
                        product.setDepartment(getGroceryDept(cursor.getString(Product.m_sColumns.get("category_id"))), false);
                    }
                }
            }
            cursor.close();
            return product;
        }

    }
    private void deleteProduct(Product item) {
        item.setDateDeleted(new DBTime());
        saveProduct(item, null, true);
    }
    public ArrayList<Product> getProductSyncList(){
        ArrayList<Product> list = new ArrayList<Product>();
        synchronized(dbLock) {
            checkOpen();
            // Products whose modification time is the epoch value are left out of the sync list.
            String sql = "SELECT * FROM products where date_modified != '19700101T000000Z'";
            Cursor cursor = m_db.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    Product product = new Product(cursor);
                    product.setDepartment(getGroceryDept(cursor.getString(Product.m_sColumns.get("category_id"))), false);
                    list.add(product);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
    //========================== GroceryList table ==========================================================
    public GroceryList getGroceryList(String id, boolean includeDeleted){
        GroceryList list = null;
        synchronized(dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery("SELECT * FROM grocery_list WHERE id=? LIMIT 1", new String[]{id});
            if (cursor.moveToFirst()) {
                list = new GroceryList(cursor);
                list.setList(getGroceryListItems(id, includeDeleted));
            }
            cursor.close();
        }
        // The staging list is rebuilt in memory when it is missing or no longer loadable. It is
        // not written to the database here.
        if (list == null && id.equalsIgnoreCase("***staging***list***name***")){
            //if we're trying to get the staging list, but it's deleted or doesn't exist, create it
            list = new GroceryList("***staging***list***name***", "***staging***list***name***");
        }
        return list;
    }
    public GroceryListCollection getGroceryLists(GroceryListCollection collection, boolean includeDeleted){
        String sql = "SELECT * FROM grocery_list WHERE date_deleted IS NULL ORDER BY title";
        if (includeDeleted){
            sql = "SELECT * FROM grocery_list ORDER BY title";
        }
        synchronized(dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery(sql, new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    GroceryList list = new GroceryList(cursor);
                    // The staging list and the mediator list are internal and are left out of the
                    // user-visible collection.
                    if (!list.getId().equals("***staging***list***name***") && !list.getId().equals("GroceryParserMediator list")) {
                        collection.addList(list);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        // Items are loaded after the list cursor is closed. Each load takes dbLock again, which
        // works because synchronized is reentrant.
        for (GroceryList list : collection.getLists())
            list.setList(getGroceryListItems(list.getId(), includeDeleted));
        return collection;
    }
    public ArrayList<String> getListIdsWithRecipe(String recipeItemId, String meal){
        ArrayList<String> list = new ArrayList<String>();
        String sql = "SELECT item_group_id FROM grocery_list_items WHERE date_deleted IS NULL AND recipe_item_id=?";
        String[] rawQuery = {recipeItemId};
        // A null meal matches items from any meal. Group ids that are null are skipped before the
        // list ids are looked up.
        if (meal != null){
            sql = "SELECT item_group_id FROM grocery_list_items WHERE date_deleted IS NULL AND recipe_item_id=? AND meal_id=?";
            rawQuery = new String[] {recipeItemId, meal};
        }
        synchronized(dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery(sql, rawQuery);
            if (cursor.moveToFirst()) {
                String id;
                ArrayList<String> itemIds = new ArrayList<String>();
                do {
                    id = cursor.getString(0);
                    if (id != null)
                        itemIds.add(id);
                } while (cursor.moveToNext());
                cursor.close();
                list = getListIdsFromItemGroupIds(itemIds);
            }
            cursor.close();
        }
        return list;
    }
    public ArrayList<String> getListIdsWithProduct(String productId, String meal){
        ArrayList<String> list = new ArrayList<String>();
        String sql = "SELECT item_group_id FROM grocery_list_items WHERE date_deleted IS NULL AND product_id=?";
        String[] rawQuery = {productId};
        // A null meal matches items from any meal. Group ids that are null are skipped before the
        // list ids are looked up.
        if (meal != null){
            sql = "SELECT item_group_id FROM grocery_list_items WHERE date_deleted IS NULL AND product_id=? AND meal_id=?";
            rawQuery = new String[] {productId, meal};
        }
        synchronized(dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery(sql, rawQuery);
            if (cursor.moveToFirst()) {
                String id;
                ArrayList<String> itemIds = new ArrayList<String>();
                do {
                    id = cursor.getString(0);
                    if (id != null)
                        itemIds.add(id);
                } while (cursor.moveToNext());
                cursor.close();
                list = getListIdsFromItemGroupIds(itemIds);
            }
            cursor.close();
        }
        return list;
    }
    /**
     * This method takes neither dbLock nor checkOpen(), so callers must already hold the lock on
     * an open database. Ids are inlined as quoted literals with single quotes doubled. For
     * example, ids a and b'c give IN('a','b''c'). An empty input returns an empty list without
     * running a query.
     */
    private ArrayList<String> getListIdsFromItemGroupIds(ArrayList<String> itemIds){
        ArrayList<String> list = new ArrayList<String>();
        String id;
        if (itemIds.size()>0) {
            StringBuilder onQuery = new StringBuilder(
                    "SELECT list_id FROM grocery_list_item_groups WHERE date_deleted IS NULL AND id IN(");
            for (String ingredientId : itemIds) {
                onQuery.append("'");
                onQuery.append(ingredientId.replace("'", "''"));
                onQuery.append("',");
            }
            onQuery.deleteCharAt(onQuery.length() - 1); //delete last comma
            onQuery.append(")");
            Cursor cursor = m_db.rawQuery(onQuery.toString(), new String[]{});
            if (cursor.moveToFirst()) {
                do {
                    id = cursor.getString(0);
                    // Each list id is returned once. The staging list and the mediator list are
                    // never reported.
                    if (id != null && !list.contains(id) && !id.equals("***staging***list***name***") && !id.equals("GroceryParserMediator list"))
                        list.add(id);

                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
    public String getGroceryListName(String id) {
        if (id == null)
            return "";
        String name = "";
        synchronized(dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery("SELECT title from grocery_list WHERE id=?", new String[]{id});
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        return name;
    }
    /**
     * The lock is held across the whole loop, so all lists are saved without other database calls
     * in between.
     */
    public void saveGroceryLists(GroceryListCollection collection, boolean includeDeleted){
        synchronized(dbLock) {
            ArrayList<GroceryList> lists = (ArrayList<GroceryList>) collection.getLists().clone();
            for (GroceryList list : lists) {  //clone list so we can edit the original in saveGroceryList()
                saveGroceryList(list, includeDeleted);
            }
        }
    }
    public void saveGroceryList(GroceryList list, boolean includeDeleted){
        if (list == null)
            return;
        synchronized(dbLock) {
            checkOpen();
            ContentValues values = new ContentValues();
            values.put("id", list.getId());
            values.put("title", list.getName());
            if (list.getDateDeleted() != null)
                values.put("date_deleted", list.getDateDeleted().getDBTime());
            else
                values.putNull("date_deleted");
            values.put("date_modified", list.getDateModified().getDBTime());
            values.put("date_added", list.getDateAdded().getDBTime());
            // Upsert: update by id first and insert only when no row matched. Setting date_deleted
            // to NULL explicitly clears any earlier deletion on the row.
            int rows = m_db.update("grocery_list", values, "id=?", new String[]{list.getId()});
            if (rows == 0) {
                m_db.insert("grocery_list", null, values);
            }
            for (GroceryListItem item : list.getList()) {
                saveGroceryListItem(item, includeDeleted);
            }
            list.purgeDeleted();    //list items saved, now it's safe to remove any deleted items
            GroceryListCollection.updateGroceryList(m_context, list);
        }
    }
    public void deleteGroceryListPermanently(GroceryList list){
        if (list == null)
            return;
        // Only items deleted more than 30 days ago are removed. The list row itself is left in
        // place.
        for (GroceryListItem item : list.getList()){
            deleteGroceryListItemPermanently(item);
        }
    }
    public void emptyGroceryList(GroceryList list){
        if (list == null)
            return;
        GroceryListItem item;
        ArrayList<GroceryListItem> items = list.getList();
        for (Iterator<GroceryListItem> iter = items .iterator(); iter.hasNext();){
            item = iter.next();
            // Each item is marked deleted and saved with includeDeleted so that its deletion is
            // written. Only then is the in-memory list cleared. The list row stays, now with no
            // live items.
            item.setDeleted();
            saveGroceryListItem(item, true);
        }
        items.clear();
        saveGroceryList(list, true);
    }
    //======================= GroceryListItem table ==========================================================
    public void deleteGroceryListItem(GroceryListItem item){
        synchronized(dbLock) {
            checkOpen();
            item.setDeleted();
            // Soft delete: the group gets the current time as both its deletion and modification
            // time. Its grocery items are soft-deleted next, and the change is then propagated to
            // the parent list.
            m_db.execSQL("UPDATE grocery_list_item_groups SET date_deleted=?, date_modified=? WHERE id=?",
                    new String[]{new DBTime().getDBTime(), new DBTime().getDBTime(), item.getId()});
            for (GroceryItem groceryItem : item.getItems()) {
                deleteGroceryItem(groceryItem);
            }
            touchGroceryListItem(item.getId(), new DBTime());
        }
    }
    public void deleteGroceryListItemPermanently(GroceryListItem item){
        if (item == null)
            return;
        DBTime date = item.getDateDeleted();
        // Only groups deleted more than 30 days ago are removed. A group that was never deleted,
        // or was deleted 30 days ago or fewer, is kept.
        if (date == null || date.getSpanDays(new DBTime()) <= 30)
            return;
        synchronized(dbLock) {
            checkOpen();
            m_db.execSQL("DELETE FROM grocery_list_item_groups WHERE id=?", new String[]{item.getId()});
            for (GroceryItem groceryItem : item.getItems()) {
                permanentlyDeleteGroceryItem(groceryItem);
            }
        }
    }
    public void undeleteGroceryListItem(GroceryListItem item){
        synchronized(dbLock) {
            checkOpen();
            item.setDateDeleted(null);
            // Only date_deleted is cleared. The modification time is left unchanged.
            m_db.execSQL("UPDATE grocery_list_item_groups SET date_deleted=NULL WHERE id=?", new String[]{item.getId()});
            for (GroceryItem groceryItem : item.getItems())
                undeleteGroceryItem(groceryItem);
        }
    }
    public void saveGroceryListItem(GroceryListItem item, boolean includeDeleted){
        DBTime touchTime = null;
        synchronized(dbLock) {
            checkOpen();
            ContentValues values = new ContentValues();
            values.put("id", item.getId());
            values.put("list_id", item.getListId());
            if (item.getProduct() != null) {
                // A dirty product is regenerated from its name and package type. If that yields a
                // different product id, the item is repointed to the new product before it is
                // saved.
                if (item.getProduct().isDirty()){
                    Product product = item.getProduct();
                    Product newProduct = Product.generate(m_context, product.getName(), product.getPackageType(), null);
                    if (!newProduct.getId().equals(product.getId())){
                        item.setProduct(newProduct, null);
                    }
                    saveProduct(item.getProduct(), null, true);
                }
                values.put("product_id", item.getProduct().getId());
            }
            values.put("in_cart", item.isInCart() ? 1 : 0);
            values.put("selected", item.isSelected() ? 1 : 0);
            values.put("ordinal", item.getOrdinal());
            if (TextUtils.isEmpty(item.getNotes()))
                values.putNull("notes");
            else
                values.put("notes", item.getNotes());
            // Overrides are stored only when positive. Zero, negative or missing values are
            // written as NULL so they clear any earlier override.
            if (item.getOverrideCount()!=null && item.getOverrideCount().doubleValue()> 0.0)
                values.put("edited_count", item.getOverrideCount().doubleValue());
            else
                values.putNull("edited_count");
            if (item.getOverrideAmount()!=null && item.getOverrideAmount().getAmount()!=null && item.getOverrideAmount().getAmount().doubleValue()> 0.0) {
                values.put("edited_amount", item.getOverrideAmount().getAmount().toString());
                // The measure is stored only together with a positive amount. Otherwise both
                // columns are set to NULL.
                if (item.getOverrideAmount().getMeasure()!=null)
                    values.put("edited_measure", item.getOverrideAmount().getMeasure());
                else
                    values.putNull("edited_measure");
            }
            else {
                values.putNull("edited_amount");
                values.putNull("edited_measure");
            }

            if (item.getDateDeleted() != null)
                values.put("date_deleted", item.getDateDeleted().getDBTime());
            else
                values.putNull("date_deleted");
            // A dirty item gets a fresh modification time. A clean one keeps its stored time, so
            // rewriting unchanged data does not make it look modified.
            if (item.isDirty()) {
                touchTime = new DBTime();
                values.put("date_modified", touchTime.getDBTime());
            }
            else {
                touchTime = item.getDateModified();
                values.put("date_modified", touchTime.getDBTime());
            }
            values.put("date_added", item.getDateAdded().getDBTime());
            int rows = m_db.update("grocery_list_item_groups", values, "id=?", new String[]{item.getId()});
            if (rows == 0) {
                m_db.insert("grocery_list_item_groups", null, values);
            }
        }
        // Child items are saved after the group row, each under its own lock.
        for (GroceryItem groceryItem : item.getItems()) {
            saveGroceryItem(groceryItem, includeDeleted);
        }
        // The modification time is pushed up to the list only for dirty items saved with
        // includeDeleted. The dirty flag is cleared only after this point, so it must still be set
        // here.
        if (item.isDirty() && includeDeleted) {
            touchGroceryListItem(item.getId(), touchTime);
        }
        item.setDirty(false);
    }
    public GroceryListItem getGroceryListItem(String id, boolean includeDeleted){
        if (id == null)
            return null;
        GroceryListItem item = null;
        synchronized(dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery("SELECT * FROM grocery_list_item_groups WHERE id=? LIMIT 1", new String[]{id});
            if (cursor.moveToFirst()) {
                GroceryListItem.initColumns(cursor);
                Product product = getProduct(cursor.getString(GroceryListItem.m_sColumns.get("product_id")));
                item = new GroceryListItem(cursor, product);
                getGroceryItems(item, includeDeleted);
            }
            cursor.close();
        }
        return item;
    }

    /**
     * Reading has a side effect. Any item whose product is not yet primary is marked primary and
     * written back straight away, so loading a list can update rows and modification times.
     */
    private ArrayList<GroceryListItem> getGroceryListItems(String listId, boolean includeDeleted){
        ArrayList<GroceryListItem> list = new ArrayList<GroceryListItem>();
        GroceryListItem item;
        synchronized(dbLock) {
            checkOpen();
            String sql = "SELECT * from grocery_list_item_groups WHERE list_id=?";
            if (!includeDeleted)
                sql += " and date_deleted IS NULL";
            Cursor cursor = m_db.rawQuery(sql, new String[]{listId});
            if (cursor.moveToFirst()) {
                do {
                    GroceryListItem.initColumns(cursor);
                    Product product = getProduct(cursor.getString(GroceryListItem.m_sColumns.get("product_id")));
                    item = new GroceryListItem(cursor, product);
                    getGroceryItems(item, includeDeleted);
                    if (item.getProduct() != null && !item.getProduct().isPrimary()){
                        item.getProduct().setPrimary(true);
                        saveGroceryListItem(item, true);
                    }
                    list.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
    /**
     * There is no checkOpen() here, so callers must have opened the database. The new time is
     * copied to the group's list as well.
     */
    private void touchGroceryListItem(String groceryListItemId, DBTime date){
        if (groceryListItemId == null)
            return;
        synchronized(dbLock) {
            m_db.execSQL("UPDATE grocery_list_item_groups SET date_modified=? WHERE id=?", new String[]{date.getDBTime(), groceryListItemId});
            Cursor cursor = m_db.rawQuery("SELECT list_id FROM grocery_list_item_groups WHERE id=?", new String[]{groceryListItemId});
            if (cursor.moveToFirst()) {
                String listId = cursor.getString(0);
                if (listId != null) {
                    touchGroceryList(listId, date);
                }
            }
            cursor.close();
        }
    }
    public void getDeletedGroceryItems(GroceryListItem groceryListItem){
        // A group without an id is passed to the permanent-delete path, which only removes it if
        // it was deleted more than 30 days ago.
        if (groceryListItem.getId() == null) {
            deleteGroceryListItemPermanently(groceryListItem);
            return;
        }
        synchronized(dbLock) {
            checkOpen();
            GroceryItem item2;
            String sql = "SELECT * FROM grocery_list_items WHERE item_group_id=? AND date_deleted IS NOT NULL";
            Cursor cursor2 = m_db.rawQuery(sql, new String[]{groceryListItem.getId()});
            if (cursor2.moveToFirst()) {
                ArrayList<GroceryItem> groceryItems =groceryListItem.getItems();
                do {
                    item2 = getGroceryItem(cursor2);
                    boolean replaced = false;
                    // A deleted row replaces any loaded item with the same id. Rows that match no
                    // loaded item are appended instead.
                    for (int index=0; index<groceryItems.size(); index++){
                        if (groceryItems.get(index).getId().equals(item2.getId())){
                            groceryItems.set(index, item2);
                            replaced = true;
                        }
                    }
                    if (!replaced)
                        groceryItems.add(getGroceryItem(cursor2));
                } while (cursor2.moveToNext());
            }
            cursor2.close();
        }
    }
    public ArrayList<GroceryListItem> getDeletedGroceryListItems(String listId){
        ArrayList<GroceryListItem> list = new ArrayList<GroceryListItem>();
        GroceryListItem item;
        synchronized(dbLock) {
            checkOpen();
            String sql = "SELECT * from grocery_list_item_groups WHERE list_id=? and date_deleted IS NOT NULL";
            Cursor cursor = m_db.rawQuery(sql, new String[]{listId});
            if (cursor.moveToFirst()) {
                do {
                    GroceryListItem.initColumns(cursor);
                    Product product = getProduct(cursor.getString(GroceryListItem.m_sColumns.get("product_id")));
                    item = new GroceryListItem(cursor, product);
                    getDeletedGroceryItems(item);
                    list.add(item);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return list;
    }
    private void touchGroceryList(String listId, DBTime date){
        m_db.execSQL("UPDATE grocery_list SET date_modified=? WHERE id=?", new String[]{date.getDBTime(), listId});
    }
    /**
     * Loads the grocery items of the given group into its item list.
     * @param groceryListItem
     * @param includeDeleted
     */
    private void getGroceryItems(GroceryListItem groceryListItem, boolean includeDeleted){
        // There is no lock or checkOpen() here, so the caller must hold dbLock. Rows are appended
        // to the item's existing list and never cleared first, so loading the same group twice
        // duplicates its items.
        if (groceryListItem.getId() == null) {
            deleteGroceryListItemPermanently(groceryListItem);
            return;
        }
        String sql = "SELECT * FROM grocery_list_items WHERE item_group_id=?";
        if(!includeDeleted)
            sql += " AND date_deleted IS NULL";
        Cursor cursor2 = m_db.rawQuery(sql, new String[]{groceryListItem.getId()});
        if (cursor2.moveToFirst()) {
            ArrayList<GroceryItem> groceryItems =groceryListItem.getItems();
            do {
                groceryItems.add(getGroceryItem(cursor2));
            } while (cursor2.moveToNext());
        }
        cursor2.close();
    }

    //===================================== GroceryItem table =================================================
    private GroceryItem getGroceryItem(Cursor cursor2) {
        // Columns are re-initialised from each cursor before reading. The child item is loaded
        // recursively through getGroceryItemChild.
        GroceryItem.initColumns(cursor2);
        Product product = getProduct(cursor2.getString(GroceryItem.m_sColumns.get("product_id")));
        GroceryItem item = new GroceryItem(cursor2, product);
        item.setUnparsedDept(getGroceryDept(cursor2.getString(GroceryItem.m_sColumns.get("unparsed_category_id"))));
        item.setChild(getGroceryItemChild(item.getId()));
        return item;
    }
    public GroceryItem getGroceryItem(String id){
        GroceryItem item = null;
        synchronized(dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery("SELECT * FROM grocery_list_items WHERE id=? LIMIT 1", new String[]{id});
            if (cursor.moveToFirst()) {
                item = getGroceryItem(cursor);
            }
            cursor.close();
        }
        return item;
    }

    public int getIngredientOnListCount(String ingredientId){
        int count = 0;
        synchronized(dbLock) {
            // Because of GROUP BY, no row comes back when nothing matches, so the count stays 0.
            Cursor cursor = m_db.rawQuery("SELECT count(*) FROM grocery_list_items WHERE date_deleted IS NULL AND recipe_item_id=? GROUP BY recipe_item_id", new String[]{ingredientId});
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }
    public void deleteGroceryItem(GroceryItem item){
        if (item == null)
            return;
        synchronized(dbLock) {
            checkOpen();
            item.setDeleted();
            saveGroceryItem(item, true);
        }
    }
    public void undeleteGroceryItem(GroceryItem item){
        synchronized(dbLock) {
            checkOpen();
            item.setDateDeleted(null);
            m_db.execSQL("UPDATE grocery_list_items SET date_deleted=NULL WHERE id=?", new String[]{item.getId()});
        }
    }
    private void permanentlyDeleteGroceryItem(GroceryItem item){
        if (item == null)
            return;
        DBTime date = item.getDateDeleted();
        // Unlike group removal, a null deletion date does not stop this delete. Only items deleted
        // fewer than 30 days ago are kept.
        if (date != null && date.getSpanDays(new DBTime()) < 30)
            return;
        synchronized(dbLock) {
            checkOpen();
            m_db.execSQL("DELETE FROM grocery_list_items WHERE id=?", new String[]{item.getId()});
            // Recursion follows the child chain and stops when getChild() returns null.
            permanentlyDeleteGroceryItem(item.getChild());
        }
    }

    private void touchGroceryItem(String groceryItemId, DBTime date){
        if (groceryItemId == null)
            return;
        // The time spreads to the first row whose parent_id is this id, then to this item's group
        // and from there to its list.
        m_db.execSQL("UPDATE grocery_list_items SET date_modified=? WHERE id=?", new String[]{date.getDBTime(), groceryItemId});
        Cursor cursor2 = m_db.rawQuery("SELECT id FROM grocery_list_items WHERE parent_id=?", new String[] {groceryItemId});
        if (cursor2.moveToFirst()){
            String parentId = cursor2.getString(0);
            if (parentId != null){
                touchGroceryItem(parentId, date);
            }
        }
        cursor2.close();
        Cursor cursor3 = m_db.rawQuery("SELECT item_group_id FROM grocery_list_items WHERE id=?", new String[] {groceryItemId});
        if (cursor3.moveToFirst()){
            String groceryListItemId = cursor3.getString(0);
            if (groceryListItemId != null){
                touchGroceryListItem(groceryListItemId, date);
            }
        }
        cursor3.close();
    }
}
