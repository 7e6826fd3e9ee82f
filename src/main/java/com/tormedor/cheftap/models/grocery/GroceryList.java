/*
 * Models one grocery list: its id, name, added/modified/deleted timestamps and the GroceryListItem
 * entries it holds. A list is built from a database cursor, a JSON object or a name. Adding an
 * item merges it into the first live entry that can group with it, and otherwise appends it.
 * Removal, undo, cart and purge operations work through the ChefTapDBAdapter singleton; undo
 * restores only what was deleted under 15 seconds before. sync() folds in another copy of the same
 * list: the newer list-level fields win, and items are matched by id.
 */
package com.tormedor.cheftap.models.grocery;

import android.content.Context;
import android.database.Cursor;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.FoodMenuItem;
import com.tormedor.cheftap.utils.DBTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GroceryList {

    private static String LOG_TAG = GroceryList.class.getSimpleName();

    /**
     * Static cache mapping column names to cursor indexes, shared by every instance and filled
     * once from the first cursor seen, so every cursor passed in later must have the same column
     * layout.
     */
    public static HashMap<String, Integer> m_sColumns;

    private String m_id = null;
    private String m_name = null;
    private DBTime m_dateAdded = new DBTime();
    private DBTime m_dateModified = new DBTime();
    /**
     * Null means the list is not deleted; the cursor and JSON constructors set it only when a
     * deletion date is present.
     */
    private DBTime m_dateDeleted = null;

    private ArrayList<GroceryListItem> m_groceryItems = new ArrayList<GroceryListItem>();

    /**
     * Despite the name, clear() compares this value against the list id, so it is used as the
     * staging list's id.
     */
    public static final String STAGING_LIST_NAME = "***staging***list***name***";

    // constructor
    public GroceryList(Cursor cursor) {
        // Must run before the reads below, because they look indexes up in m_sColumns and would
        // fail on a null map.
        initColumns(cursor);

        m_id = cursor.getString(GroceryList.m_sColumns.get("id"));
        m_name = cursor.getString(GroceryList.m_sColumns.get("title"));
        m_dateAdded = new DBTime(cursor.getString(GroceryList.m_sColumns.get("date_added")));
        m_dateModified = new DBTime(cursor.getString(GroceryList.m_sColumns.get("date_modified")));
        // The row's date_deleted may be null, so it is wrapped only when present and m_dateDeleted
        // otherwise stays null.
        String dateStr = cursor.getString(GroceryList.m_sColumns.get("date_deleted"));
        if (dateStr != null) {
            m_dateDeleted = new DBTime(dateStr);
        }
    }

    /**
     * Gets a fresh random UUID as its id and keeps the field-initializer timestamps.
     */
    public GroceryList(String name) {
        this.m_name = name;
        m_id = UUID.randomUUID().toString();
    }

    public GroceryList(String id, String name) {
        this.m_id = id;
        this.m_name = name;
    }

    /**
     * "id", "name" and "grocery_items" are required and getString/getJSONArray throw JSONException
     * if they are absent; the three dates are optional. The added date is read from
     * "date_created", matching the key toJson() writes.
     */
    public GroceryList(JSONObject json) throws JSONException {
        m_id = json.getString("id");
        m_name = json.getString("name");

        if (json.has("date_created")) {
            m_dateAdded = new DBTime(json.getString("date_created"));
        }
        if (json.has("date_modified")) {
            m_dateModified = new DBTime(json.getString("date_modified"));
        }
        if (json.has("date_deleted")) {
            m_dateDeleted = new DBTime(json.getString("date_deleted"));
        }

        m_groceryItems = GroceryListItem.fromJson(json.getJSONArray("grocery_items"));
    }

    public static void initColumns(Cursor cursor) {
        // Later calls return here, so indexes are never refreshed from a different cursor.
        if (GroceryList.m_sColumns != null) return;

        GroceryList.m_sColumns = new HashMap<String, Integer>();

        GroceryList.m_sColumns.put("id", cursor.getColumnIndex("id"));
        GroceryList.m_sColumns.put("title", cursor.getColumnIndex("title"));
        GroceryList.m_sColumns.put("date_deleted", cursor.getColumnIndex("date_deleted"));
        GroceryList.m_sColumns.put("date_modified", cursor.getColumnIndex("date_modified"));
        GroceryList.m_sColumns.put("date_added", cursor.getColumnIndex("date_added"));
    }

    public String getId() {
        return m_id;
    }

    /**
     * Unlike setDateAdded/setDateModified(DBTime), changing the id or name also stamps the
     * modification time.
     */
    public void setId(String id) {
        this.m_id = id;
        setDateModified();
    }

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        this.m_name = name;
        setDateModified();
    }

    public DBTime getDateAdded() {
        return m_dateAdded;
    }

    public void setDateAdded(DBTime date) {
        this.m_dateAdded = date;
    }

    public DBTime getDateModified() {
        return m_dateModified;
    }

    public void setDateModified(DBTime date) {
        this.m_dateModified = date;
    }

    public void setDateModified() {
        setDateModified(new DBTime());
    }

    public DBTime getDateDeleted() {
        return m_dateDeleted;
    }

    /**
     * The deletion date also becomes the modification date, so a deletion counts as the latest
     * change when sync() compares times; passing null clears both.
     */
    public void setDateDeleted(DBTime date) {
        this.m_dateDeleted = date;
        setDateModified(date);
    }

    /**
     * Counts every entry, including soft-deleted ones.
     */
    public int size() {
        return m_groceryItems.size();
    }

    public boolean willGroup(GroceryListItem newItem) {
        for (GroceryListItem item : m_groceryItems) {
            // Ignore deleted items
            if (item.getDateDeleted() != null) continue;
            if (item.canGroup(newItem)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves where a single GroceryItem goes. If it already names a list item id, it joins the
     * live entry with that id; otherwise it joins the first live entry whose canGroup(toAdd, null)
     * is true. If neither finds a target (including an id with no live match), a new dirty entry
     * wrapping it is created. Only this last case stamps the list as modified.
     */
    public void add(GroceryItem toAdd) {
        // First see if we should group
        String id = toAdd.getListItemId();
        for (GroceryListItem item : m_groceryItems) {
            // ignore deleted
            if (item.getDateDeleted() != null) continue;
            if (id != null) {
                // This is a re-grouping:
                //  First see if we already specified the GroceryListItem
                if (item.getId().equals(id)) {
                    item.addItem(toAdd, null);
                    return;
                }
            } else {
                // This is a brand-new Add
                //  First we'll try to automerge
                if (item.canGroup(toAdd, null)) {
                    item.addItem(toAdd, null);
                    return;
                }
            }
        }
        GroceryListItem g = new GroceryListItem(getId(), toAdd);
        g.setDirty(true);
        m_groceryItems.add(g);
        setDateModified();
    }

    /**
     * Returns the entry that ends up holding the data. That is the existing entry after a merge,
     * in which case toAdd is marked deleted and is not appended, or else toAdd itself after it is
     * appended. regroup() and the move methods rely on telling these two cases apart.
     */
    public GroceryListItem add(GroceryListItem toAdd) {
        // Group it if necessary
        for (GroceryListItem i : m_groceryItems) {
            // ignore deleted
            if (i.getDateDeleted() != null) continue;
            if (i.canGroup(toAdd)) {
                i.merge(toAdd);
                toAdd.setDeleted();
                return i;
            }
        }

        // If we couldn't group it, just add it normally
        toAdd.setListId(getId());
        m_groceryItems.add(toAdd);
        toAdd.setDirty(true);
        setDateModified();
        return toAdd;
    }

    public void add(Product product, String mealId) {
        GroceryListItem g = new GroceryListItem(product, mealId);
        add(g);
    }

    /**
     * Each item goes through add(), so items in the incoming collection can merge with each other
     * as well as with existing entries.
     */
    public void addAll(ArrayList<GroceryListItem> groceryItems) {
        for (GroceryListItem item : groceryItems) {
            add(item);
        }
    }

    public void remove(GroceryListItem item) {
        // Matches by id rather than by reference; the break right after the remove keeps the loop
        // from continuing over a modified list. The list is stamped modified even if nothing
        // matched.
        for (GroceryListItem itemInList : getList()) {
            if (itemInList.getId().equals(item.getId()) ) {
                m_groceryItems.remove(itemInList);
                break;
            }
        }
        setDateModified();
    }

    public void removeFoodMenu(Context context, String foodMenuId, String mealId) {
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
        FoodMenu menu = dbAdapter.getFoodMenu(foodMenuId);
        // An unknown menu id does nothing.
        if (menu != null) {
			removeFoodMenu(context, menu, mealId);
		}
    }

    public void removeFoodMenu(Context context, FoodMenu menu, String mealId) {
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
        // Process menu items
		for (FoodMenuItem item : menu.getItems()) {
            removeFoodMenuItem(context, item, mealId);
        }
    }

    public void removeFoodMenuItem(Context context, FoodMenuItem item, String mealId) {
        // Menu item types other than Recipe and Product are ignored.
        switch (item.getType()) {
        case Recipe:
            removeRecipeIngredients(context, item.getItemId(), mealId);
            break;
        case Product:
            removeProduct(context, item.getItemId(), mealId);
            break;
        default:
            break;
        }
    }

    /**
     * Deletes in the database only; m_groceryItems is not changed here. A grocery item matches
     * when its recipe id equals recipeId. A null mealId matches every meal; items whose meal id
     * differs (case-insensitively) are skipped when both ids are set.
     */
    public void removeRecipeIngredients(Context context, String recipeId, String mealId) {
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
        // get all items
        // TODO: query this
        for (GroceryListItem i : m_groceryItems) {
            int removedCount = 0;
            for (GroceryItem gi : i.getItems()) {
                boolean isMatch = false;
                if (gi.getItemRecipeId() != null && gi.getItemRecipeId().equals(recipeId)) {
                    if (mealId != null && gi.getMealId() != null && !gi.getMealId().equalsIgnoreCase(mealId)) {
                    	continue;
                    }
                    isMatch = true;
                }
                // this is part of the recipe.  remove it from DB
                if (isMatch) {
                    dbAdapter.deleteGroceryItem(gi);
                    removedCount++;
                }
                // remove root item if this was its only item
                if (removedCount == i.getItems().size()) {
                    dbAdapter.deleteGroceryListItem(i);
                }
            }
        }
    }

    /**
     * Same flow as removeRecipeIngredients, matching on product id instead of recipe id, and
     * returning early when productId or context is null.
     */
    public void removeProduct(Context context, String productId, String mealId) {
        if (productId == null || context == null) {
            // can't do anything if we're missing either param
            return;
        }
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
        // get all items
        // TODO: query this
        for (GroceryListItem i : m_groceryItems) {
            int removedCount = 0;
            for (GroceryItem gi : i.getItems()) {
                boolean isMatch = false;
                if (gi.getProductId() != null && gi.getProductId().equals(productId)) {
                    if (mealId != null && gi.getMealId() != null && !gi.getMealId().equalsIgnoreCase(mealId)) {
                    	continue;
                    }
                    isMatch = true;
                }
                // this is the product.  remove it from DB
                if (isMatch) {
                    dbAdapter.deleteGroceryItem(gi);
                    removedCount++;
                }
                // remove root item if this was its only item
                if (removedCount == i.getItems().size()) {
                    dbAdapter.deleteGroceryListItem(i);
                }
            }
        }
    }

    /**
     * Matching items keep their place on the list but lose their recipe and ingredient links, so
     * later recipe removals no longer find them. Both the entry and the list are stamped. The
     * whole list is saved even when nothing matched.
     */
    public void convertRecipeIngredientsToManual(Context context, String recipeId) {
        if (recipeId == null || context == null) {
            // can't do anything if we're missing either param
            return;
        }
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
        // get all items
        // TODO: query this
        for (GroceryListItem i : m_groceryItems) {
            for (GroceryItem gi : i.getItems()) {
                boolean isMatch = false;
                if (gi.getItemRecipeId() != null && gi.getItemRecipeId().equals(recipeId)) {
                    isMatch = true;
                }
                if (isMatch) {
                    // sever the ties with the recipe ingredient
                    gi.setItemRecipeId(null);
                    gi.setItemIngredientId(null);
                    i.setDateModified();
                    setDateModified();
                }
            }
        }
        dbAdapter.saveGroceryList(this, false);
    }

    public void undoRemoveRecipeIngredients(Context context, String recipeId) {
        if (recipeId == null || context == null) {
            // can't do anything if we're missing either param
            return;
        }

        // Restores recently deleted whole entries first, so their sub-items are visited in the
        // loop below.
        undoClear(context);

        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
        // get all items
        // TODO: query this
        for (GroceryListItem i : m_groceryItems) {
            // load the deleted grocery items from DB in case we're undoing a delete
            dbAdapter.getDeletedGroceryItems(i);
            for (GroceryItem gi : i.getItems()) {
                boolean isMatch = false;
                if (gi.getItemRecipeId() != null && gi.getItemRecipeId().equals(recipeId)) {
                    isMatch = true;
                }

                if (isMatch) {
                    // The undo window is under 15 seconds since deletion: an item deleted 10
                    // seconds ago is undeleted, one deleted 20 seconds ago stays deleted. The meal
                    // id is not considered here, so every matching recipe item in the window is
                    // restored.
                    if (gi.getDateDeleted() != null && gi.getDateDeleted().getSpanSeconds(new DBTime()) < 15) {
                        dbAdapter.undeleteGroceryItem(gi);
                    }
                }
            }
        }
    }

    /**
     * Mirrors undoRemoveRecipeIngredients, matching on product id with the same 15-second window.
     */
    public void undoRemoveProduct(Context context, String productId) {
        if (productId == null || context == null) {
            // can't do anything if we're missing either param
            return;
        }

        undoClear(context);

        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
        // get all items
        // TODO: query this
        for (GroceryListItem i : m_groceryItems) {
            // load the deleted grocery items from DB in case we're undoing a delete
            dbAdapter.getDeletedGroceryItems(i);
            for (GroceryItem gi : i.getItems()) {
                boolean isMatch = false;
                if (gi.getProductId() != null && gi.getProductId().equals(productId)) {
                    isMatch = true;
                }

                if (isMatch) {
                    if (gi.getDateDeleted() != null && gi.getDateDeleted().getSpanSeconds(new DBTime()) < 15) {
                        dbAdapter.undeleteGroceryItem(gi);
                    }
                }
            }
        }
    }

    // To reallocate items to the correct departments
    public void regroup(Context context) {
        // Listify and clear it
        ArrayList<GroceryListItem> items = m_groceryItems;
        // The old list is iterated while add() appends to this new one, so the collection being
        // looped over is never modified.
        m_groceryItems = new ArrayList<GroceryListItem>();

        // Tracks whether any item was merged into another
        boolean isDirty = false;
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
        // Iterate through our items and see where they go
        for (GroceryListItem item : items) {
            // First, check to see if we've got unknown class and should retry
            if (item.getProduct() != null && item.getProduct().getDepartment().getClassifierValue() == ClassResult.CLASSES.UNKNOWN) {
                GroceryDepartment dept = dbAdapter.getGroceryDept(new ClassResult(item.getProduct().toString(), ClassResult.CLASSES.INGREDIENTS, 0.99F));
                if (dept.getClassifierValue() != ClassResult.CLASSES.UNKNOWN) {
                    item.getProduct().setDepartment(dept, true);
                    dbAdapter.saveGroceryListItem(item, true);
                }
            }

            // Deleted items are kept as they are and never merged
            if (item.getDateDeleted() != null) {
                m_groceryItems.add(item);
                continue;
            }

            // Now try to juggle it
            GroceryListItem g = add(item);
            // A different reference means the item was merged into an earlier entry and marked
            // deleted by add(), so that deletion is saved.
            if (g != item) {
                dbAdapter.saveGroceryListItem(item, true);
                isDirty = true;
            }
        }

        // Only save list if something changed
        if (isDirty) {
            // The list is saved once, and only when at least one merge happened.
            dbAdapter.saveGroceryList(this, true);
        }
    }

    /* **************************************
     * Collection Modifications
     * **************************************/

    public void selectAll() {
        // Selects every entry, including soft-deleted ones.
        for (GroceryListItem i : m_groceryItems) {
            i.setSelected(true);
        }
    }

    /**
     * Walks backwards so that removing index i does not shift entries not yet visited. An entry is
     * removed here only when newList.add() re-pointed its list id. One merged into an existing
     * entry of newList, or moved to this same list, stays behind. The count includes every
     * selected entry, whether removed or not.
     */
    public int moveSelectedTo(GroceryList newList) {
    	int selectedCount = 0;
        for (int i=m_groceryItems.size()-1; i>-1; i--) {
            if (m_groceryItems.get(i).isSelected()) {
            	selectedCount++;
                GroceryListItem g = m_groceryItems.get(i);
                newList.add(g);
                if (!g.getListId().equals(getId())) {
                    m_groceryItems.remove(i);
                }
            }
        }
        setDateModified();
        return selectedCount;
    }

    /**
     * Uses the same keep-or-remove rule as moveSelectedTo, but for entries whose id equals
     * toMove's id, and removes by object rather than by index.
     */
    public void moveTo(GroceryListItem toMove, GroceryList list) {
        for (int i=m_groceryItems.size()-1; i>-1; i--) {
            GroceryListItem g = m_groceryItems.get(i);
            if (g.getId().equals(toMove.getId())) {
                list.add(g);
                if (!g.getListId().equals(getId())) {
                    m_groceryItems.remove(g);
                }
            }
        }
        setDateModified();
    }

    public void moveAllTo(GroceryList newList) {
        if (m_groceryItems == null || newList == null) {
            return;
        }
        // Entries may merge on the way in through addAll(). The source is emptied regardless, and
        // neither list is stamped modified here.
        newList.addAll(m_groceryItems);
        m_groceryItems.clear();
    }

    /**
     * Removes soft-deleted entries from memory only; the database is not touched.
     */
    public void purgeDeleted() {
        int len = m_groceryItems.size();
        for (int i=len-1; i>-1; i--) {
            GroceryListItem item = m_groceryItems.get(i);
            if (item.getDateDeleted() != null) {
                m_groceryItems.remove(i);
            }
        }
    }

    public void purgeDeletedPermanently(Context context) {
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
        boolean isDirty = false;

        // see if we need to purge
        int len = m_groceryItems.size();
        for (int i=len-1; i>-1; i--) {
            if (m_groceryItems.get(i).getDateDeleted() != null) {
                // The threshold is strictly more than 30 days: an entry deleted 31 days ago is
                // purged from the database and memory, one at exactly 30 is kept. Walking
                // backwards keeps index removal safe.
                if (m_groceryItems.get(i).getDateDeleted().getSpanDays(new DBTime()) > 30) {
                    dbAdapter.deleteGroceryListItemPermanently(m_groceryItems.get(i));
                    m_groceryItems.remove(i);
                    isDirty = true;
                }
            }
        }

        if (isDirty) {
            setDateModified();
        }
    }

    /**
     * Soft-deleted entries are not skipped.
     */
    public boolean hasItemsInCart() {
        for (GroceryListItem i : m_groceryItems) {
            if (i.isInCart()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cart entries are deleted in the database but left in m_groceryItems; GroceryListCollection
     * is then asked to reload.
     */
    public void emptyCart(Context context) {
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
        for (GroceryListItem i : m_groceryItems) {
            if (i.isInCart()) {
                dbAdapter.deleteGroceryListItem(i);
            }
        }
        setDateModified();
        GroceryListCollection.reloadInstance(context);
    }

    public void clear(Context context, boolean doReload) {
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
        // Delete all present locally
        dbAdapter.emptyGroceryList(this);

        // Do not reload the staging list
        if (!m_id.equals(STAGING_LIST_NAME) && doReload) {
            GroceryListCollection.reloadInstance(context);
        }
    }

    /**
     * Relies on every entry returned by getDeletedGroceryListItems having a non-null deletion
     * date. The first loop brings back, by id, entries deleted under 15 seconds ago that are not
     * already in memory. The second loop then undeletes in the database every in-memory entry
     * within that window, including ones that were already present.
     */
    public void undoClear(Context context) {
        ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
        // Get all previously deleted items
        ArrayList<GroceryListItem> items = dbAdapter.getDeletedGroceryListItems(getId());
        // Add all to the list
        for (GroceryListItem item : items) {
            // Only restore if deleted within the last 15 seconds
            if (item.getDateDeleted().getSpanSeconds(new DBTime()) < 15) {
                boolean found = false;
                for (GroceryListItem declutteredItem : m_groceryItems) {
                    if (declutteredItem.getId().equals(item.getId())) {
                        found = true;
                    }
                }
                if (!found) {
                    m_groceryItems.add(item);
                }
            }
        }
        // Restore in db
        for (GroceryListItem item : m_groceryItems) {
            if (item.getDateDeleted() != null && item.getDateDeleted().getSpanSeconds(new DBTime()) < 15) {
                dbAdapter.undeleteGroceryListItem(item);
            }
        }
        setDateModified();
    }


    /**
     * Returns the live list, not a copy, so changes made through it affect this list without
     * stamping it modified.
     */
    public ArrayList<GroceryListItem> getList() {
        return m_groceryItems;
    }

    public void setList(ArrayList<GroceryListItem> m_groceryItems) {
        this.m_groceryItems = m_groceryItems;
    }

    /**
     * Includes soft-deleted entries, unlike toString(), which skips them.
     */
    public String toItemizedString() {
        StringBuilder b = new StringBuilder(m_name);
        b.append("\n\n");
        for (GroceryListItem i : m_groceryItems) {
            b.append(i.toItemizedString());
            b.append("\n");
        }
        return b.toString();
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(m_name);
        b.append("\n\n");
        for (GroceryListItem i : m_groceryItems) {
            if (i.getDateDeleted() == null) {
                b.append(i.toString());
                b.append("\n");
            }
        }
        return b.toString();
    }

    /**
     * Writes the same keys the JSON constructor reads, including "date_created" for the added
     * date, so a list survives a round trip.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("id", m_id);
        data.put("name", m_name);
        if (m_dateAdded != null) {
            data.put("date_created", m_dateAdded.getDBTime());
        }
        if (m_dateModified != null) {
            data.put("date_modified", m_dateModified.getDBTime());
        }
        if (m_dateDeleted != null) {
            data.put("date_deleted", m_dateDeleted.getDBTime());
        }

        data.put("grocery_items", GroceryListItem.toJson(m_groceryItems));
        return data;
    }

    /**
     * Both lists must share an id, or GroceryListSyncException is thrown. List-level fields are
     * copied only when the other list's modification time is strictly after this one's, so equal
     * times keep the local values.
     */
    public boolean sync(GroceryList listItem) throws GroceryListSyncException {
        boolean isDirty = false;
        if (!m_id.equals(listItem.getId())) {
            throw new GroceryListSyncException("Grocery list ids don't match!");
        }

        if (listItem.m_dateModified.after(m_dateModified)) {
            isDirty = true;
            m_dateAdded = listItem.m_dateAdded;
            m_dateModified = listItem.m_dateModified;
            m_dateDeleted = listItem.m_dateDeleted;
            m_name = listItem.m_name;
        }
        // syncListItems is on the left of the ||, so item syncing always runs even when the fields
        // above already changed.
        isDirty = syncListItems(listItem) || isDirty;
        return isDirty;
    }

    /**
     * Incoming items are matched to local ones by id and synced; unmatched incoming items are
     * collected and appended after the loop, so m_groceryItems is not changed while it is being
     * iterated. Local items missing from the incoming list are kept. Returns true if any item sync
     * reported a change or any item was appended.
     */
    public boolean syncListItems(GroceryList list) throws GroceryListSyncException {
        ArrayList<GroceryListItem> newItems = new ArrayList<GroceryListItem>();
        boolean isDirty = false;
        for (GroceryListItem newListItem : list.m_groceryItems) {
            boolean synced = false;
            for (GroceryListItem myListItem : m_groceryItems) {
                if (newListItem.getId().equals(myListItem.getId())) {
                    isDirty = myListItem.sync(newListItem) || isDirty;
                    synced = true;
                }
            }
            if (!synced) {
                isDirty = true;
                newItems.add(newListItem);
            }
        }
        m_groceryItems.addAll(newItems);
        return isDirty;
    }

}
