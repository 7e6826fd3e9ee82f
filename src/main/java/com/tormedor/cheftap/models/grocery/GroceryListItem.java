/*
 * Groups one or more GroceryItem records for the same product into a single shopping-list entry,
 * and derives the count and amount it shows from them unless the user has set an override. An
 * entry is built empty in memory, from a database Cursor (with setItems loading its item rows), or
 * from the JSON that toJson writes. canGroup decides whether an incoming item may join the entry,
 * and addItem and merge build on it. Most mutators set the dirty flag. sync and syncGroceryItems
 * reconcile this entry with another copy that has the same id, using modification times.
 */
package com.tormedor.cheftap.models.grocery;

import android.database.Cursor;
import android.text.TextUtils;

import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Measure.ImperialMass;
import com.tormedor.cheftap.models.Measure.ImperialVolume;
import com.tormedor.cheftap.models.Measure.IncompatibleTypeException;
import com.tormedor.cheftap.models.Measure.Measure;
import com.tormedor.cheftap.models.Measure.UnknownMeasure;
import com.tormedor.cheftap.models.numbers.DecimalNumber;
import com.tormedor.cheftap.models.numbers.Fraction;
import com.tormedor.cheftap.models.numbers.Number;
import com.tormedor.cheftap.models.numbers.WrittenNumber;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.RecipeTextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shopping list item in CheftTap. Contains one or more GroceryItems, which
 * will correspond to the actual recipe items.
 */
public class GroceryListItem implements Comparable<GroceryListItem> {
    private static final String LOG_TAG = "GroceryListItem";

    // This is one of those cheats used to lookup a column name.
    public static HashMap<String, Integer> m_sColumns;

    /**
     * Identifier of this entry; a random UUID unless a constructor, setId or the JSON or Cursor
     * data supplies one, and sync refuses to reconcile entries whose ids differ.
     */
    private String m_id;
    private String m_listId;
    /**
     * The GroceryItem records grouped under this entry; toString, sumCounts and setProduct insert
     * a placeholder item when the list is empty.
     */
    private ArrayList<GroceryItem> m_groceryItems;
    /**
     * The product; getProduct and toString fill it from the first item when it is null, and
     * setProduct only sets it while it is still null.
     */
    private Product m_product = null;
    private boolean m_inCart = false;
    /**
     * Local selection state: starts true, setProduct sets it to false for staple products, toJson
     * leaves it out, sync never overwrites it, and setSelected does not mark the entry dirty.
     */
    private boolean m_selected = true;
    /**
     * Set by the in-memory constructors and by most mutators; nothing in this class sets it back
     * to false except an explicit setDirty(false).
     */
    private boolean m_dirty = false;
    /**
     * Only ever set to true here, and read only through isTextChanged.
     */
    private boolean m_textChanged = false;
    private int m_ordinal = 0;
    private String m_notes = null;
    /**
     * User override of the count; getCount and isCountItem ignore it unless it is above zero, so
     * null and zero both mean the items' sum is used.
     */
    private Number m_editedCount;
    /**
     * User override of the amount; getAmount uses it only while its numeric amount is above zero.
     */
    private Measure m_editedAmount;
    /**
     * Creation and modification times default to construction time; the JSON form stores the
     * creation time under the key date_created.
     */
    private DBTime m_dateAdded = new DBTime();
    private DBTime m_dateModified = new DBTime();
    /**
     * Null means the entry is not deleted; setDateDeleted copies the value into every item.
     */
    private DBTime m_dateDeleted = null;

    /**
     * Fills the static map on the first call only, so every later cursor must share the first
     * one's column layout; a column absent from that first cursor maps to -1, as
     * Cursor.getColumnIndex reports.
     */
    public static void initColumns(Cursor cursor) {
        if (m_sColumns != null) {
            return;
        }

        m_sColumns = new HashMap<>();
        m_sColumns.put("id", cursor.getColumnIndex("id"));
        m_sColumns.put("list_id", cursor.getColumnIndex("list_id"));
        m_sColumns.put("product_id", cursor.getColumnIndex("product_id"));
        m_sColumns.put("in_cart", cursor.getColumnIndex("in_cart"));
        m_sColumns.put("selected", cursor.getColumnIndex("selected"));
        m_sColumns.put("ordinal", cursor.getColumnIndex("ordinal"));
        m_sColumns.put("edited_count", cursor.getColumnIndex("edited_count"));
        m_sColumns.put("edited_amount", cursor.getColumnIndex("edited_amount"));
        m_sColumns.put("edited_measure",
                cursor.getColumnIndex("edited_measure"));
        m_sColumns.put("notes", cursor.getColumnIndex("notes"));
        m_sColumns.put("date_deleted",cursor.getColumnIndex("date_deleted"));
        m_sColumns.put("date_modified",
                cursor.getColumnIndex("date_modified"));
        m_sColumns.put("date_added", cursor.getColumnIndex("date_added"));
    }


    /**
     * Gives the entry a fresh UUID and an empty item list and marks it dirty; the other in-memory
     * constructors chain here and inherit all three.
     */
    public GroceryListItem() {
        m_groceryItems = new ArrayList<>();
        m_id = UUID.randomUUID().toString();
        setDirty(true);
    }

    /**
     * With no items yet, setProduct adds one placeholder GroceryItem for the product, tagged with
     * recipeId as its meal id.
     */
    public GroceryListItem(Product product, String recipeId) {
        this();
        setProduct(product, recipeId);
    }

    /**
     * The given id replaces the UUID from this(); the entry still starts dirty.
     */
    public GroceryListItem(String id, String listId) {
        this();
        this.m_id = id;
        this.m_listId = listId;
    }

    public GroceryListItem(String id, String listId, Product product,
                           String recipeId) {
        this(id, listId);
        setProduct(product, recipeId);
    }

    /**
     * Chains to the single-item constructor first, then sets the list id.
     */
    public GroceryListItem(String listId, GroceryItem item) {
        this(item);
        m_listId = listId;
    }

    public GroceryListItem(GroceryItem item) {
        this();
        // The item is pointed at this entry's id before it is stored; because the list is then
        // non-empty, setProduct below adopts the item's product without adding a placeholder.
        item.setListItemId(getId());
        m_groceryItems.add(item);
        setProduct(item.getProduct(), item.getMealId());
    }

    /**
     * Rebuilds an entry from its toJson form without chaining to this(), so it starts clean, keeps
     * selected true and keeps default dates where keys are absent; id, list_id, in_cart, ordinal
     * and grocery_items are required, and a missing one throws JSONException.
     */
    public GroceryListItem(JSONObject jObj) throws JSONException {
        m_groceryItems = new ArrayList<>();
        m_id = jObj.getString("id");
        m_listId = jObj.getString("list_id");
        if (jObj.has("product")) {
            m_product = new Product(jObj.getJSONObject("product"));
        }
        m_inCart = jObj.getBoolean("in_cart");
        m_ordinal = jObj.getInt("ordinal");
        if (jObj.has("notes")) {
            m_notes = jObj.getString("notes");
        }
        if (jObj.has("edited_amount")) {
            m_editedAmount = Measure.generate(jObj.getJSONObject
                    ("edited_amount"));
        }
        if (jObj.has("edited_count")) {
            m_editedCount = Number.generate(jObj.getJSONObject
                    ("edited_count"));
        }
        if (jObj.has("date_created")) {
            m_dateAdded = new DBTime(jObj.getString("date_created"));
        }
        if (jObj.has("date_modified")) {
            m_dateModified = new DBTime(jObj.getString("date_modified"));
        }
        if (jObj.has("date_deleted")) {
            m_dateDeleted = new DBTime(jObj.getString("date_deleted"));
        }
        // Replaces the list created above with the parsed items; the fallback below reads get(0),
        // so grocery_items must hold at least one item.
        m_groceryItems = GroceryItem.fromJson(jObj.getJSONArray
                ("grocery_items"));
        if (m_product == null && m_groceryItems.get(0).getProduct() != null) {
            m_product = m_groceryItems.get(0).getProduct();
        }
    }

    /**
     * Reads only the entry's own columns; the items come from a separate setItems(Cursor,
     * ChefTapDBAdapter) call, and the entry starts clean because this() is not called.
     */
    public GroceryListItem(Cursor cursor, Product product) {
        m_groceryItems = new ArrayList<>();
        // Assigned before the edited amount is built below, because getMeasureType reads the
        // product through getProduct while the item list is still empty.
        m_product = product;
        initColumns(cursor);
        m_id = cursor.getString(m_sColumns.get("id"));
        m_listId = cursor.getString(m_sColumns.get("list_id"));
        // Booleans are stored as integers, with 1 meaning true and any other value false.
        m_inCart = cursor.getInt(m_sColumns.get("in_cart")) == 1;
        m_selected = cursor.getInt(m_sColumns.get("selected")) == 1;
        m_ordinal = cursor.getInt(m_sColumns.get("ordinal"));
        m_notes = cursor.getString(m_sColumns.get("notes"));
        // The stored edited count is read as an int; getCount only honours it when it is above
        // zero.
        m_editedCount = Number.generate(cursor.getInt(m_sColumns.get
                ("edited_count")));
        String amount = cursor.getString(m_sColumns.get("edited_amount"));
        String measure = cursor.getString(m_sColumns.get("edited_measure"));
        // The edited amount is rebuilt only when both its number and unit columns are non-null.
        if (amount != null && measure != null) {
            m_editedAmount = Measure.generate(Number.generate(amount),
                    measure, getMeasureType());
        }
        m_dateAdded = new DBTime(cursor.getString(m_sColumns.get("date_added")));
        m_dateModified = new DBTime(cursor.getString(m_sColumns.get
                ("date_modified")));
        // A null date_deleted column leaves the entry undeleted.
        String dateDeleted = cursor.getString(m_sColumns.get("date_deleted"));
        if (dateDeleted != null) {
            m_dateDeleted = new DBTime(dateDeleted);
        }
    }

    /**
     * Appends one GroceryItem per cursor row, resolving each row's product through the adapter by
     * its product_id; existing items are kept, and an empty cursor adds nothing.
     */
    public void setItems(Cursor cursor, ChefTapDBAdapter db) {
        if (cursor.moveToFirst()) {
            do {
                GroceryItem.initColumns(cursor);
                GroceryItem item = new GroceryItem(cursor, db.getProduct(
                        cursor.getString(GroceryItem.m_sColumns
                                .get("product_id"))));
                m_groceryItems.add(item);
            } while (cursor.moveToNext());
        }
    }

    /**
     * Falls back to the item's own product, then asks canGroup; on success the item joins this
     * entry and true is returned, otherwise the item is not added and false is returned.
     */
    public boolean addItem(GroceryItem item, Product product) {
        if (product == null) {
            product = item.getProduct();
        }
        if (canGroup(item, product)) {
            // A positive count override is raised by the item's count so the shown total still
            // grows, e.g. an override of 4 plus an item of 2 gives 6; a null or zero override is
            // left alone because getCount already sums the items.
            if (m_editedCount != null && m_editedCount.doubleValue() > 0) {
                m_editedCount = m_editedCount.add(item.getCount());
            }
            // If the units cannot be combined the override amount stays as it was and the error is
            // only logged; the item is still added.
            if (m_editedAmount != null) {
                try {
                    m_editedAmount.add(item.getMeasure());
                } catch (IncompatibleTypeException e) {
                    Log.e(LOG_TAG, "Unable to update the edited amount", e);
                }
            }
            item.setListItemId(this.getId());
            m_groceryItems.add(item);
            // Adopts the product only when the entry had none; the item was just added, so
            // setProduct adds no placeholder.
            if (m_product == null) {
                setProduct(product, null);
            }
            setDirty(true);
            return true;
        } else {
            Log.w(LOG_TAG, "Unable to add " + item.toString() + " to " +
                    this.toString());
            return false;
        }
    }

    public String getId() {
        return m_id;
    }

    public void setId(String id) {
        this.m_id = id;
    }

    public String getListId() {
        return m_listId;
    }

    public void setListId(String listId) {
        this.m_listId = listId;
    }

    /**
     * A getter with a side effect: a missing product is copied from the first item and the entry
     * is marked dirty.
     */
    public Product getProduct() {
        if (m_product == null && m_groceryItems.size() > 0 &&
                m_groceryItems.get(0).getProduct() != null) {
            m_product = m_groceryItems.get(0).getProduct();
            setDirty(true);
        }
        return m_product;
    }

    /**
     * Only the first non-null product takes effect and later calls are ignored; the product's
     * modified time is refreshed, staple products start unselected, and an empty entry gets a
     * placeholder item carrying recipeId as its meal id.
     */
    public void setProduct(Product product, String recipeId) {
        if (product != null && m_product == null) {
            m_product = product;
            m_product.setDateModified(new DBTime());
            m_selected = !product.isStaple();
            if (m_groceryItems.size() == 0) {
                Log.w(LOG_TAG, "GroceryListItem has no items!");
                GroceryItem defaultItem = new GroceryItem();
                // getProduct here returns the product just stored.
                defaultItem.setProduct(getProduct());
                defaultItem.setListItemId(getId());
                defaultItem.setMealId(recipeId);
                m_groceryItems.add(defaultItem);
            }
            setDirty(true);
        }
    }

    /**
     * Falls back to UNKNOWN when neither the entry nor its first item has a product.
     */
    public Measure.TYPE getMeasureType() {
        Measure.TYPE type = Measure.TYPE.UNKNOWN;
        Product p = getProduct();
        if (p != null) {
            type = p.getSuggestedMeasureType();
        }
        return type;
    }

    /**
     * Reads the field directly, so unlike getProduct it does not adopt the first item's product.
     */
    public boolean isUnparsed() {
        return m_product == null;
    }

    /**
     * Without a product the description is the rendered text, and toString may add a placeholder
     * item.
     */
    public String getDescription() {
        if (getProduct() != null) {
            return getProduct().getName();
        } else {
            return toString();
        }
    }

    /**
     * Renames the product when there is one; without a product it rewrites the first item's text
     * only if that item is unparsed, and with no items at all it logs and returns without marking
     * dirty.
     */
    public void setDescription(String description) {
        if (m_product != null) {
            m_product.setName(description);
        } else if (m_groceryItems.size() == 0) {
            Log.e(LOG_TAG, "There's no product and no GroceryItems for " +
                    this.toString());
            return;
        } else if (m_groceryItems.get(0).isUnparsed()) {
            m_groceryItems.get(0).setUnparsedText(description);
        }
        setDirty(true);
    }

    /**
     * The product's department takes precedence over the first item's.
     */
    public GroceryDepartment getDepartment() {
        if (m_product != null) {
            return m_product.getDepartment();
        } else if (m_groceryItems.get(0) != null) {
            return m_groceryItems.get(0).getDepartment();
        } else {
            return null;
        }
    }

    /**
     * Departments are compared by id; the product and each item whose department is null or
     * differs are moved, and the entry is marked dirty only when something changed.
     */
    public void setDepartment(GroceryDepartment department) {
        if (m_product != null && !m_product.getDepartment().getId().equals
                (department.getId()))
        {
            m_product.setDepartment(department, true);
            setDirty(true);
        }

        for (GroceryItem item : m_groceryItems) {
            if (item.getDepartment() == null ||
                    !item.getDepartment().getId().equals(department.getId()))
            {
                item.setDepartment(department);
                setDirty(true);
            }
        }
    }

    public boolean isInCart() {
        return m_inCart;
    }

    /**
     * Marks the entry dirty even if the value did not change.
     */
    public void setInCart(boolean inCart) {
        this.m_inCart = inCart;
        setDirty(true);
    }

    public boolean isSelected() {
        return m_selected;
    }

    /**
     * Does not mark the entry dirty; selection is not part of the JSON form.
     */
    public void setSelected(boolean selected) {
        this.m_selected = selected;
    }

    public boolean isDirty() {
        return m_dirty;
    }

    public void setDirty(boolean dirty) {
        this.m_dirty = dirty;
    }

    public boolean isTextChanged() {
        return m_textChanged;
    }

    public void setTextChanged() {
        this.m_textChanged = true;
    }

    /**
     * Steps from the shown count, which includes any override, and lets overrideCount decide where
     * the change lands.
     */
    public void incrementCount() {

        overrideCount(getCount().increment());
    }

    public void decrementCount() {
        overrideCount(getCount().decrement());
    }

    /**
     * Spreads a requested count over the items: the first item with no recipe id absorbs the
     * difference from the items' sum, and only what it cannot absorb becomes the m_editedCount
     * override. E.g. recipe items of 2 plus a user item of 1 (sum 3): asking for 5 makes the user
     * item 3, asking for 2 deletes it, and asking for 1 deletes it and stores 1 as the override.
     */
    public void overrideCount(Number newCount) {
        // Null is treated as a request for zero.
        if (newCount == null) {
            newCount = new DecimalNumber(0);
        }
        // Nothing changes, not even the dirty flag, when the request equals the shown count.
        if (newCount.doubleValue() == getCount().doubleValue()) {
            return;
        }

        // Only the first item with no recipe id is used; any later ones keep their counts.
        GroceryItem overrideItem = null;
        for (GroceryItem item : m_groceryItems) {
            if (item.getItemRecipeId() == null) {
                overrideItem = item;
                break;
            }
        }

        // The items' sum without the override; deleted items are skipped, and zero counts count as
        // one when there are several items.
        Number knownCount = getCountByRecipes();
        // A stale override from an earlier edit is dropped; only the branches that cannot reach
        // newCount through the items set it again.
        m_editedCount = null;

        if (overrideItem != null) {
            if (newCount.doubleValue() > knownCount.doubleValue()) {
                // Increase the edited item's count
                overrideItem.setCount(overrideItem.getCount()
                        .add(Number.generate((newCount.doubleValue()
                                - knownCount.doubleValue()))));
                // Clearing the deleted date revives an item that an earlier decrease had deleted.
                overrideItem.setDateDeleted(null);
            } else {
                // Decrease the edited item's count
                double amount = knownCount.doubleValue() -
                        newCount.doubleValue();
                // Three cases for the user item: it shrinks and stays positive, shrinks to exactly
                // zero, or would go below zero.
                if (overrideItem.getCount().doubleValue() - amount > 0)
                {
                    overrideItem.setCount(overrideItem.getCount()
                            .subtract(Number.generate(amount)));
                    overrideItem.setDateDeleted(null);
                } else if (overrideItem.getCount().doubleValue() - amount == 0)
                {
                    // The last remaining item is kept with a zero count rather than deleted.
                    if (m_groceryItems.size() > 1)
                        overrideItem.setDeleted();
                    else
                        overrideItem.setCount(Number.generate(0));
                } else {
                    // The edited item can't absorb the decrease: drop it and
                    // keep the requested count as an override
                    overrideItem.setDeleted();
                    m_editedCount = newCount;
                }
            }
        } else {
            // With no user item the recipe items are left as they are, so an increase becomes a
            // new item and a decrease becomes an override.
            if (newCount.doubleValue() > knownCount.doubleValue()) {
                // Create a new item
                GroceryItem addedItem = new GroceryItem();
                addedItem.setProduct(getProduct());
                // The new item carries only the shortfall, e.g. items summing to 2 and a request
                // of 3 give a new item with count 1.
                addedItem.setCount(newCount.subtract(knownCount));
                // The new item takes the first item's amount and unit, built as a new Measure with
                // this entry's measure type.
                if (m_groceryItems.size() > 0 && m_groceryItems.get(0).getMeasure() !=
                        null)
                {
                    Measure m = m_groceryItems.get(0).getMeasure();
                    addedItem.setMeasure(Measure.generate(m.getAmount(),
                            m.getMeasure(), getMeasureType()));
                }
                addedItem.setListItemId(getId());
                m_groceryItems.add(addedItem);
            } else {
                // Decrease the other total
                m_editedCount = newCount;
            }
        }
        setDirty(true);
    }

    /**
     * The raw override, which may be null or zero while getCount returns the items' sum.
     */
    public Number getOverrideCount() {
        return m_editedCount;
    }

    /**
     * An entry with no amount starts at 1 oz as a mass.
     */
    public void incrementAmount() {
        if (getAmount() == null) {
            this.overrideAmount(Measure.generate(Number.generate(1), "oz",
                    Measure.TYPE.MASS));
        } else {
            this.overrideAmount(getAmount().increment());
        }
    }

    /**
     * Does nothing when there is no amount to lower.
     */
    public void decrementAmount() {
        if (getAmount() != null) {
            this.overrideAmount(getAmount().decrement());
        }
    }

    /**
     * The amount is written straight into the item only when the entry's sole item has no recipe
     * id; otherwise it becomes the m_editedAmount override. Since getAmount ignores an override
     * whose amount is not above zero, lowering the override to zero shows the items' sum again.
     */
    public void overrideAmount(Measure newAmount) {
        GroceryItem overrideItem = null;
        for (GroceryItem item : m_groceryItems) {
            if (item.getItemRecipeId() == null) {
                overrideItem = item;
                break;
            }
        }

        if (overrideItem != null && m_groceryItems.size() == 1) {
            overrideItem.setMeasure(newAmount);
            m_editedAmount = null;
        } else {
            m_editedAmount = newAmount;
        }
        setDirty(true);
    }

    public Measure getOverrideAmount() {
        return m_editedAmount;
    }

    public int getOrdinal() {
        return m_ordinal;
    }

    /**
     * Marks dirty only on a real change, so assigning the same ordinal leaves the entry clean.
     */
    public void setOrdinal(int ordinal) {
        if (m_ordinal != ordinal) {
            this.m_ordinal = ordinal;
            setDirty(true);
        }
    }

    /**
     * Null and empty notes both read as an empty string, while toJson writes the raw field
     * whenever it is non-null.
     */
    public String getNotes() {
        return TextUtils.isEmpty(m_notes) ? "" : m_notes;
    }

    /**
     * Marks dirty even when the text is unchanged.
     */
    public void setNotes(String notes) {
        m_notes = notes;
        setDirty(true);
    }

    public DBTime getDateAdded() {
        return m_dateAdded;
    }

    /**
     * Unlike most setters, does not mark the entry dirty.
     */
    public void setDateAdded(DBTime dateAdded) {
        m_dateAdded = dateAdded;
    }

    public DBTime getDateDeleted() {
        return m_dateDeleted;
    }

    /**
     * Cascades the date to every item, including null to undelete, then stamps the modified time,
     * which also marks the entry dirty.
     */
    public void setDateDeleted(DBTime dateDeleted) {
        m_dateDeleted = dateDeleted;
        for (GroceryItem item : m_groceryItems) {
            item.setDateDeleted(m_dateDeleted);
        }
        setDateModified();
    }

    public void setDeleted() {
        setDateDeleted(new DBTime());
    }

    public DBTime getDateModified() {
        return m_dateModified;
    }

    public void setDateModified(DBTime dateModifed) {
        m_dateModified = dateModifed;
        setDirty(true);
    }

    public void setDateModified() {
        setDateModified(new DBTime());
    }

    /**
     * Returns the live list, not a copy; merge depends on this when it clears the absorbed entry's
     * list.
     */
    public ArrayList<GroceryItem> getItems() {
        return m_groceryItems;
    }

    /**
     * Stores the list as given; the items' list item ids are not updated.
     */
    public void setItems(ArrayList<GroceryItem> items) {
        m_groceryItems = items;
    }

    /**
     * Feeds each of the other entry's items through addItem with that entry's product, then clears
     * the other entry's list whether or not addItem accepted each item.
     */
    public void merge(GroceryListItem item) {
        ArrayList<GroceryItem> list = item.getItems();
        for(GroceryItem groceryItem : list) {
            addItem(groceryItem, item.getProduct());
        }

        // Empty the list of items in the GroceryListItem that were absorbed.
        list.clear();
    }

    /**
     * Compares against the other entry's first item and product; an entry with no items matches
     * only when both products exist and their names are equal ignoring case.
     */
    public boolean canGroup(GroceryListItem item) {
        if (item.getItems().size() > 0) {
            return this.canGroup(item.getItems().get(0), item.getProduct());
        } else {
            return m_product != null &&
                    item.getProduct() != null &&
                    m_product.getName().toLowerCase().equals(
                            item.getProduct().getName().toLowerCase());
        }
    }

    /**
     * Decides grouping first by product name ignoring case, then by the first existing item's
     * measure type against the incoming item's measure; a null product argument falls back to the
     * item's product.
     */
    public boolean canGroup(GroceryItem item, Product product) {
        if (item.isUnparsed() || (m_groceryItems.size() > 0 &&
                m_groceryItems.get(0).isUnparsed()))
        {
            // Unparsed text is never grouped:
            return false;
        } else if (m_product == null) {
            // No product yet, so we can just accept the item:
            return true;
        } else if (product == null) {
            product = item.getProduct();
            if (product == null) {
                return false;
            }
        }
        // Different names, compared ignoring case, never group, whatever the measures.
        if (m_product.getName().toLowerCase().equals(
        product.getName().toLowerCase())) {
            if (m_groceryItems.size() == 0) {
                // Weird corner case, but accept the new grocery item:
                return true;
            }
            // Only the first existing item's measure is compared with the incoming one.
            GroceryItem gi = m_groceryItems.get(0);
            if (gi.getMeasure() != null) {
                switch (gi.getMeasure().getType()) {
                    // Existing volume: an incoming volume or no measure groups, an incoming mass
                    // does not, and any other type groups only when it is an ImperialVolume,
                    // ImperialMass or UnknownMeasure instance.
                    case VOLUME:
                        if (item.getMeasure() != null) {
                            switch (item.getMeasure().getType()) {
                                case VOLUME:
                                    return true;
                                case MASS:
                                    return false;
                                default:
                                    return item.getMeasure() instanceof ImperialVolume ||
                                            item.getMeasure() instanceof ImperialMass ||
                                            item.getMeasure() instanceof UnknownMeasure;
                            }
                        } else {
                            return true;
                        }
                    case MASS:
                        /* Unpackaged mass with a count: group only equal amounts */
                        if (TextUtils.isEmpty(m_product.getPackageType()) &&
                                !gi.getCount().equals(new DecimalNumber(0)) &&
                                !gi.getMeasure().getAmount().equals(new DecimalNumber(0)))
                        {
                            return item.getMeasure() != null && gi.getMeasure().getAmount()
                                    .equals(item.getMeasure().getAmount());
                        }
                        // Otherwise the products' string forms must also match, ignoring case.
                        if (m_product.toString().toLowerCase().equals(
                                product.toString().toLowerCase()))
                        {
                            if (item.getMeasure() != null) {
                                switch (item.getMeasure().getType()) {
                                    case VOLUME:
                                    case MASS:
                                        return true;
                                    default:
                                        return item.getMeasure()
                                                instanceof ImperialVolume ||
                                                item.getMeasure()
                                                        instanceof ImperialMass ||
                                                item.getMeasure()
                                                        instanceof UnknownMeasure;
                                }
                            } else {
                                return true;
                            }
                        }
                        return false;
                    default:
                        // Without an incoming measure, grouping needs equal product strings
                        // ignoring case.
                        if (item.getMeasure() == null) {
                            return m_product.toString().toLowerCase().equals(
                                    product.toString().toLowerCase());
                        }
                        switch(item.getMeasure().getType()) {
                            case VOLUME:
                                // An incoming volume against an existing measure of another type
                                // depends only on the existing measure's class.
                                return gi.getMeasure() instanceof ImperialVolume ||
                                        gi.getMeasure() instanceof ImperialMass ||
                                        gi.getMeasure() instanceof UnknownMeasure;
                            case MASS:
                                if (m_product.toString().toLowerCase().equals(
                                        product.toString().toLowerCase()))
                                {
                                    // When neither side is a count item the existing measure's
                                    // class decides; when both are, they group only if the
                                    // incoming package size equals this entry's amount in number
                                    // and unit; a count item never groups with a non-count item
                                    // here.
                                    if (!isCountItem() && !item.isCountItem()) {
                                        return gi.getMeasure() instanceof ImperialVolume ||
                                                gi.getMeasure() instanceof ImperialMass ||
                                                gi.getMeasure() instanceof UnknownMeasure;
                                    }
                                    if (item.isCountItem() && isCountItem() && item.getMeasure()
                                            .getMeasure() != null && item.getMeasure()
                                            .getAmount().equals(getAmount().getAmount()) &&
                                            item.getMeasure().getMeasure().equals(getAmount()
                                                    .getMeasure()))
                                    {
                                        // All the items have the same package size
                                        return true;
                                    }
                                }
                                return false;
                            default:
                                if (m_product.toString().toLowerCase().equals(
                                        product.toString().toLowerCase()))
                                {
                                    if (!isCountItem() && !item.isCountItem()) {
                                        return gi.getMeasure() instanceof ImperialVolume ||
                                                gi.getMeasure() instanceof ImperialMass ||
                                                gi.getMeasure() instanceof UnknownMeasure;
                                    }
                                    // Same rule as for mass, but the package numbers are compared
                                    // as doubles and this entry's unit must also be non-null.
                                    if (item.isCountItem() && isCountItem() && getAmount()
                                            .getMeasure() != null &&
                                            item.getMeasure().getMeasure() != null &&
                                            (item.getMeasure().getAmount()
                                                    .doubleValue() ==
                                                    getAmount().getAmount()
                                                            .doubleValue()) &&
                                            item.getMeasure().getMeasure().equals(
                                                    getAmount().getMeasure()))
                                    {
                                        // All the items have the same package size
                                        return true;
                                    }
                                }
                                return false;
                        }
                }
            } else if (item.getMeasure() != null) {
                if (gi.getCount().equals(new DecimalNumber(0)) && gi.getMeasure() == null) {
                    // Probably just a complex measure with a count, like 14 oz cheese; just add to
                    // list and decide later.
                    return true;
                } else {
                    return false;
                }
            } else {
                // No measures on either side: group only if the products match.
                return m_product.toString().toLowerCase().equals(
                        product.toString().toLowerCase());
            }
        } else {
            return false;
        }
    }

    /**
     * Deleted items are counted too.
     */
    public int size() {
        return m_groceryItems.size();
    }

    public ArrayList<String> toItemizedStringArray() {
        ArrayList<String> list = new ArrayList<>();

        for(GroceryItem item : m_groceryItems) {
            list.add(item.toString());
        }
        return list;
    }

    /**
     * Unparsed entries print their raw text; otherwise the summary line is followed by one "- "
     * line per item, each line ending in a newline and a tab.
     */
    public String toItemizedString() {
        if (m_groceryItems.size() == 0) {
            return "";
        } else if (m_groceryItems.get(0).isUnparsed()) {
            return m_groceryItems.get(0).toString();
        } else {
            StringBuilder sb = new StringBuilder(toString());
            sb.append("\n\t");
            for(GroceryItem item : m_groceryItems) {
                sb.append("- ");
                sb.append(item.toString());
                sb.append("\n\t");
            }
            return sb.toString();
        }
    }

    /**
     * Rendering can change state: an empty entry gets a placeholder item and a missing product is
     * adopted from the first item, both marking the entry dirty.
     */
    public String toString() {
        if (m_groceryItems.size() == 0) {
            Log.w(LOG_TAG, "GroceryListItem has no items!");
            GroceryItem defaultItem = new GroceryItem();
            defaultItem.setProduct(getProduct());
            defaultItem.setListItemId(getId());
            m_groceryItems.add(defaultItem);
            setDirty(true);
        }
        if (m_groceryItems.get(0).isUnparsed()) {
            return m_groceryItems.get(0).toString();
        } else {
            StringBuilder sb = new StringBuilder();
            // Count items print count, then package amount, then product, e.g. a count of 2, an
            // amount of 14 oz and tomatoes give "2 14 oz tomatoes"; a zero count falls through to
            // the amount-only form.
            if (isCountItem() && !getCount().equals(Number.generate(0))) {
                // Display all counts as <count> <type> <product>:
                sb.append(getCount().toString());
                sb.append(" ");
                if (getAmount() != null) {
                    sb.append(getAmount().toString());
                    sb.append(" ");
                }
            } else {
                // Treat <mass> <product> as <mass> <product> regardless of type consistency:
                Measure amount = getAmount();
                if (amount != null) {
                    sb.append(amount.toString());
                    sb.append(" ");
                }
            }
            if (m_product != null) {
                sb.append(m_product.toString());
            } else if (m_groceryItems.size() > 0 &&
                    m_groceryItems.get(0).getProduct() != null)
            {
                m_product = m_groceryItems.get(0).getProduct();
                setDirty(true);
                sb.append(m_product.toString());
            }
            // Because whitespace is the root of all evil:
            String ret = RecipeTextUtils.stripWhitespace(sb.toString());
            // Removes the space a piece may leave before a comma, e.g. "2 cups onion , diced"
            // becomes "2 cups onion, diced".
            ret = ret.replace(" ,", ",");
            return ret;
        }
    }

    /**
     * Writes the keys the JSON constructor reads, leaving out selected; the added date goes under
     * date_created.
     */
    public JSONObject toJson() throws JSONException {
        JSONObject jObj = new JSONObject();
        jObj.put("id", m_id);
        jObj.put("list_id", m_listId);
        if (m_product != null) {
            jObj.put("product", m_product.toJson());
        }
        jObj.put("in_cart", m_inCart);
        jObj.put("ordinal", m_ordinal);
        if (m_notes != null) {
            jObj.put("notes", m_notes);
        }
        if (m_editedAmount != null) {
            jObj.put("edited_amount", m_editedAmount.toJson());
        }
        if (m_editedCount != null) {
            jObj.put("edited_count", m_editedCount.toJson());
        }
        if (m_dateAdded != null) {
            jObj.put("date_created", m_dateAdded.getDBTime());
        }
        if (m_dateModified != null) {
            jObj.put("date_modified", m_dateModified.getDBTime());
        }
        if (m_dateDeleted != null) {
            jObj.put("date_deleted", m_dateDeleted.getDBTime());
            // For a deleted entry this also pushes the deleted date into every item and refreshes
            // the modified time and dirty flag, while date_modified above has already been written
            // with the earlier value.
            this.setDateDeleted(m_dateDeleted);
        }
        // Items are serialized after that cascade, so their deleted dates match the entry's.
        jObj.put("grocery_items",
                GroceryItem.toJson(m_groceryItems));
        return jObj;
    }

    /**
     * Serializes in list order; an exception from any entry aborts the whole array.
     */
    public static JSONArray toJson(ArrayList<GroceryListItem> list)
        throws JSONException {
        JSONArray jArray = new JSONArray();
        for(GroceryListItem item : list) {
            jArray.put(item.toJson());
        }
        return jArray;
    }

    /**
     * Parses each element with the JSON constructor, keeping array order.
     */
    public static ArrayList<GroceryListItem> fromJson(JSONArray jArray)
        throws JSONException
    {
        ArrayList<GroceryListItem> list = new ArrayList<>();
        for (int c = 0; c < jArray.length(); c++) {
            GroceryListItem item = new GroceryListItem(
                    jArray.getJSONObject(c));
            list.add(item);
        }
        return list;
    }

    /**
     * A positive count override alone makes this a count item; with one item that item decides,
     * and with several the package-size rule below may decide.
     */
    public boolean isCountItem() {
        if (m_editedCount != null && m_editedCount.doubleValue() > 0) {
            return true;
        }
        if (m_groceryItems.size() > 0) {
            if (m_groceryItems.size() == 1) {
                return m_groceryItems.get(0).isCountItem();
            } else {
                // Discern case, <count> <type> <product>, to fix e.g., 1 milk gallon
                GroceryItem gi = m_groceryItems.get(0);
                // E.g. a packaged product whose items each have a count and all measure 1 gallon
                // is a count item; one item with another measure, or missing a count or measure,
                // makes it false, and deleted items are checked too.
                if (getProduct() != null && !TextUtils.isEmpty(getProduct()
                        .getPackageType()) && gi.getCount() != null &&
                        gi.getMeasure() != null) {
                    for (GroceryItem item : m_groceryItems) {
                        if (item.getCount() != null && item.getMeasure() != null &&
                                item.getMeasure().equals(gi.getMeasure())) {
                            continue;
                        } else {
                            return false;
                        }
                    }
                    return true;
                }
                // Products with no package type, or a first item lacking a count or measure, defer
                // to the first item.
                return m_groceryItems.get(0).isCountItem();
            }
        } else {
            return false;
        }
    }

    /**
     * A positive override wins; otherwise the amount comes from the items.
     */
    public Measure getAmount() {
        if (m_editedAmount != null &&
                m_editedAmount.getAmount().doubleValue() > 0) {
            return m_editedAmount;
        }
        return getAmountByRecipes();
    }

    /**
     * Count items report the first item's measure as the package size instead of a sum, e.g. three
     * items of 1 gallon show 1 gallon beside a count of 3.
     */
    public Measure getAmountByRecipes() {
        if (isCountItem()) {
            if (m_groceryItems.size() > 0) {
                return m_groceryItems.get(0).getMeasure();
            } else {
                return null;
            }
        } else {
            return sumAmounts();
        }
    }

    /**
     * Same rule as getAmount: a positive override wins, otherwise the items' sum.
     */
    public Number getCount() {
        if (m_editedCount != null && m_editedCount.doubleValue() > 0) {
            return m_editedCount;
        }
        return getCountByRecipes();
    }

    public Number getCountByRecipes(){
        return sumCounts();
    }

    /**
     * Starts from a new Fraction, ensures a placeholder item exists, then adds the counts of items
     * that are not deleted.
     */
    private Number sumCounts() {
        Number total = new Fraction();
        if (m_groceryItems.size() == 0) {
            Log.w(LOG_TAG, "GroceryListItem has no items!");
            GroceryItem defaultItem = new GroceryItem();
            defaultItem.setProduct(getProduct());
            defaultItem.setListItemId(getId());
            m_groceryItems.add(defaultItem);
            setDirty(true);
        }
        for(GroceryItem item : m_groceryItems) {
            if (!item.isDeleted()) {
                Number itemCount = item.getCount();
                // Several items with no count each count as one, e.g. counts 0 and 2 sum to 3,
                // while a single item with count 0 stays 0; the size check includes deleted items.
                if (itemCount.doubleValue() == 0 && m_groceryItems.size() > 1) {
                    itemCount = Number.generate(1);
                }
                total = total.add(itemCount);
            }
        }
        // get(0) cannot fail because of the placeholder above; when the first item has a measure
        // the total is returned as a WrittenNumber of the same value.
        if (m_groceryItems.get(0).getMeasure() != null) {
            /* Items with a measure get their count as a written number: */
            return new WrittenNumber(total.doubleValue());
        } else {
            return total;
        }
    }

    /**
     * Sums the items' measures into one Measure built with the product's measure type, converting
     * each later item with coalesceMeasure.
     */
    private Measure sumAmounts() {
        Measure total = null;
        // The total is seeded with a newly generated measure from the first item that has one.
        // Items before that seed without a measure are skipped. As in sumCounts, deleted items
        // are skipped.
        for(GroceryItem item : m_groceryItems) {
            if (item.isDeleted()) {
                continue;
            }
            if (total == null) {
                if (item.getMeasure() != null) {
                    total = Measure.generate(item.getMeasure().getAmount(),
                            item.getMeasure().getMeasure(),
                            getMeasureType());
                }
            } else {
                try {
                    // An item whose measure cannot be added is logged and skipped, and the rest
                    // are still summed.
                    total.add(item.coalesceMeasure(getMeasureType()));
                } catch (IncompatibleTypeException e) {
                    Log.e(LOG_TAG, "Unable to sum amounts! Could not add " +
                            item.toString() + " to " + getDescription(), e);
                }
            }
        }
        // Only amounts of unpackaged products, or of entries without a product, are normalized;
        // packaged amounts keep the units they were summed in.
        if (total != null && (getProduct() == null || TextUtils.isEmpty
                (getProduct().getPackageType()))) {
            total.normalize();
        }
        return total;
    }

    /* Implement Comparable */
    public int compareTo(GroceryListItem another) {
        // Orders ascending by ordinal; equal ordinals compare as equal.
        return this.m_ordinal - another.getOrdinal();
    }

    /**
     * Returns true if this item or any of its grocery items were updated
     * from the other item; false otherwise.  Will only throw an Exception
     * if attempting to sync two items with different IDs.
     */
    public boolean sync(GroceryListItem another) throws
            GroceryListSyncException
    {
        // Entries with different ids are never reconciled.
        if (!this.m_id.equals(another.m_id)) {
            throw new GroceryListSyncException(
                    "Grocery list item ids don't match!");
        }

        boolean updated = false;
        // The other copy's fields replace the local ones only when its modified time is strictly
        // later, so equal times keep the local values; the override objects are assigned, so both
        // copies then share them, and the product is not touched.
        if (another.m_dateModified.after(this.m_dateModified)) {
            m_listId = another.m_listId;
            m_inCart = another.m_inCart;
            m_ordinal = another.m_ordinal;
            m_notes = another.m_notes;
            m_editedCount = another.m_editedCount;
            m_editedAmount = another.m_editedAmount;
            m_dateAdded = another.m_dateAdded;
            m_dateModified = another.m_dateModified;
            m_dateDeleted = another.m_dateDeleted;
            // Don't overwrite local selection status
            updated = true;
        }
        // Items are reconciled even when the entry's own fields were not newer.
        if (syncGroceryItems(another) || updated){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks the other copy's items: a matching id whose copy is newer is synced into the local
     * item, an unknown id is appended, and local items the other copy lacks are kept.
     */
    private boolean syncGroceryItems(GroceryListItem another) throws
            GroceryListSyncException
    {
        boolean updated = false;
        // Add new items from server:
        for(GroceryItem anotherItem : another.m_groceryItems) {
            boolean foundLocally = false;
            for(GroceryItem thisItem : this.m_groceryItems) {
                if (thisItem.getId().equals(anotherItem.getId())) {
                    if (anotherItem.getDateModified().after(thisItem
                            .getDateModified())) {
                        // Once any item sync reports a change the flag stays true.
                        if (thisItem.sync(anotherItem) || updated) {
                            updated = true;
                        } else {
                            updated = false;
                        }
                    }
                    foundLocally = true;
                }
            }
            if (!foundLocally) {
                // The appended item is the other copy's own object, with its list item id as it
                // was.
                this.m_groceryItems.add(anotherItem);
                updated= true;
            }
        }
        return updated;
    }
}
