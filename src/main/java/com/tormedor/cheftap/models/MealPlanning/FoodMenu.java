/*
 * A named, ordered collection of recipe and product items that can be created new, loaded from a
 * database row plus the items the adapter returns for its id, or rebuilt from JSON, and written
 * back out as JSON. Renames, item deletions and date changes pass through setDateModified, which
 * stamps the time and raises the dirty flag that callers check to decide whether to save. Item
 * queries resolve recipes and products through a Context and the shared ChefTapDBAdapter, for
 * example to split them by whether they appear on a shopping list. Removing an item renumbers the
 * remaining positions with reorderItems, and sanityCheck saves the menu before it purges the items
 * it marked deleted. A last meal slot id is kept only while it parses as a UUID.
 */
package com.tormedor.cheftap.models.MealPlanning;

import android.content.Context;
import android.database.Cursor;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.PhotoCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FoodMenu implements PhotoCache.PhotoSource
{
    private static final String LOG_TAG = "FoodMenu"; //$NON-NLS-1$
    /**
     * Column indexes are cached once, from the first cursor seen, and reused for every later row,
     * so all cursors passed in must share that column layout.
     */
    private static HashMap<String, Integer> m_sColumns = null;

	/**
	 * -1 means no ordinal has been set; it also stays -1 when a JSON ordinal can't be read.
	 */
	private int                    	m_ordinal = -1;
	private ArrayList<FoodMenuItem> m_items  = new ArrayList<FoodMenuItem>();
	private final String			m_id;
	private String        			m_name;
    private String					m_lastMealSlotId = null;
	private final DBTime			m_dateCreated;
	private DBTime					m_dateModified;
	private DBTime					m_dateDeleted = null;
    /**
     * Raised by setDateModified; only an explicit setDirty(false) clears it.
     */
    private boolean                 m_dirty = false;	
	
	public FoodMenu()
	{
		m_id = UUID.randomUUID().toString();
		// Created and modified start as the same DBTime instance.
		m_dateCreated = m_dateModified = new DBTime();
	}

    public FoodMenu(Cursor mealPlanRow, ChefTapDBAdapter adapter)
    {
		initColumns(mealPlanRow);
        m_id = mealPlanRow.getString(m_sColumns.get("id"));
        m_name = mealPlanRow.getString(m_sColumns.get("name"));
        m_ordinal = mealPlanRow.getInt(m_sColumns.get("ordinal"));
        m_dateCreated = new DBTime(mealPlanRow.getString(m_sColumns.get("date_added")));
        m_dateModified = new DBTime(mealPlanRow.getString(m_sColumns.get("date_modified")));
		String s = mealPlanRow.getString(m_sColumns.get("date_deleted"));
		if (s != null)
			m_dateDeleted = new DBTime(s);
        // Items are loaded before the id is validated, so a row with a bad id still carries its
        // items when it is marked deleted.
        m_items = adapter.getFoodMenuItems(m_id);
		try {
			// Parsed only to validate; the result is discarded.
			UUID.fromString(m_id);
		}
		catch (Throwable ignored)
		{
			setDeleted(); // Entries without a valid UUID get erased
		}
        // An invalid stored last slot is kept as null and re-stamps the menu so it is saved again.
        s = mealPlanRow.getString(m_sColumns.get("last_meal_slot"));
        if (s != null)
        {
	        String uuid = null;
	        try
	        {
		        UUID.fromString(s);
		        uuid = s;
	        }
	        catch (Throwable ignored) {}    // Ignore bad UUIDs, I don't want them to crash my app.
	        m_lastMealSlotId = uuid;
	        // Mark the menu modified (and dirty) so it gets saved again.
	        if (uuid == null)
		        setDateModified(new DBTime());
        }
    }

	/**
	 * Fills the cache only when it is null, so a cursor with a different column order would still
	 * get the first cursor's indexes.
	 */
	private void initColumns(Cursor c)
	{
		if (m_sColumns == null)
		{
			m_sColumns = new HashMap<String, Integer>();
			m_sColumns.put("id", c.getColumnIndex("id"));
			m_sColumns.put("name", c.getColumnIndex("name"));
			m_sColumns.put("ordinal", c.getColumnIndex("ordinal"));
			m_sColumns.put("last_meal_slot", c.getColumnIndex("last_meal_slot"));
			m_sColumns.put("date_added", c.getColumnIndex("date_added"));
			m_sColumns.put("date_modified", c.getColumnIndex("date_modified"));
			m_sColumns.put("date_deleted", c.getColumnIndex("date_deleted"));
		}
	}

	public FoodMenu(String name)
	{
		m_id = UUID.randomUUID().toString();
		m_dateCreated = m_dateModified = new DBTime();
		m_name = name;
	}
	
	public String getId()
	{
		return m_id;
	}
	
	public void setName(String name)
	{
		m_name = name;
		setDateModified(new DBTime());	// will be dirty
	}
	
	public String getName()
	{
		return m_name;
	}
	
	/**
	 * Counts only Recipe and Product items and appends the two formatted strings back to back with
	 * no separator. For example, two recipes and one product give the recipes text followed
	 * directly by the products text, and an empty menu gives "".
	 */
	public String getDescription(Context ctx)
	{
		int nRecipes = 0;
		int nProducts = 0;
		for (FoodMenuItem item : m_items)
		{
			if (item.getType() == FoodMenuItem.Type.Recipe)
				nRecipes++;
			else
				if (item.getType() == FoodMenuItem.Type.Product)
					nProducts++;
		}
		StringBuilder sb = new StringBuilder();
		if (nRecipes > 0)
			sb.append(String.format(ctx.getString(R.string.num_recipes), nRecipes));
		if (nProducts > 0)
			sb.append(ctx.getString(R.string.num_products, nProducts));
		return sb.toString();
	}
	
	public int getOrdinal()
	{
		return m_ordinal;
	}
	
	public void setOrdinal(int val)
	{
		m_ordinal = val;
		setDateModified(new DBTime());
		setDirty(true);
	}
	
	/**
	 * Swaps in the list as given without touching the dates or the dirty flag.
	 */
	public void setItems(ArrayList<FoodMenuItem> items)
	{
		m_items = items;
	}
	
	/**
	 * Returns the live list, so changes made through it skip the modified stamp.
	 */
	public ArrayList<FoodMenuItem> getItems()
	{
		return m_items;
	}
	
	/**
	 * Matches case-insensitively on getId, while hasItem and deleteItem(String) match on
	 * getItemId. Returns the first match, or null.
	 */
	public FoodMenuItem getItemWithId(String itemId)
	{
		for (FoodMenuItem item : m_items)
		{
			if (item.getId().equalsIgnoreCase(itemId))
				return item;
		}
		return null;
	}

    /**
     * Checks recipes first and queries products only when no recipe is found on a list other than
     * exceptList.
     */
    public boolean isOnShoppingList(Context ctx, String exceptList)
    {
        if (getRecipesOnShoppingList(ctx, exceptList).size() > 0)
            return true;
        return getProductsOnShoppingList(ctx, exceptList).size() > 0;
    }

    /**
     * Collects ids from every list holding any of the menu's products or recipes, with no list
     * excluded, so one list can appear several times. For example, a list holding two of the
     * menu's products is added twice.
     */
    public ArrayList<String> getShoppingListIds(Context ctx)
    {
        ArrayList<String> ret = new ArrayList<String>();
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(ctx);
        ArrayList<Product> products = getProducts(ctx);
        for (int i = products.size() - 1; i > -1; i--)
            ret.addAll(db.getListIdsWithProduct(products.get(i).getId(), null));
        ArrayList<Recipe> recipes = getRecipes(ctx);
        for (int i = recipes.size() - 1; i > -1; i--)
            ret.addAll(db.getListIdsWithRecipe(recipes.get(i).getId(ctx), null));
        return ret;
    }

    /**
     * Looks up the menu by its own id, not by its items' ids.
     */
    public boolean isOnPlan(Context ctx)
    {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(ctx);
        return db.isMealItemPlanned(getId());
    }

    /**
     * Only recipe items are checked, and the loop stops at the first recipe that is now cooking.
     */
    public boolean isOnMakeList(Context ctx)
    {
        for (FoodMenuItem item : m_items)
        {
            if (item.getType() == FoodMenuItem.Type.Recipe)
            {
                Recipe recipe = item.getRecipe(ctx);
                if (recipe != null && recipe.isNowCooking())
                    return true;
            }
        }
        return false;
    }

    public boolean hasRecipes()
    {
        for (FoodMenuItem item : m_items)
            if (item.hasRecipes())
                return true;
        return false;
    }

    /**
     * Walks backwards so that removing index i doesn't shift entries not yet visited. For example,
     * with products [A, B, C] where only B is on a list, C and then A are removed and [B] is
     * returned.
     */
    public ArrayList<Product> getProductsOnShoppingList(Context ctx, String exceptShoppingListId)
    {
        ArrayList<Product> ret = getProducts(ctx);
        for (int i = ret.size() - 1; i > -1; i--)
            if (ChefTapDBAdapter.getInstance(ctx).getListIdsWithProduct(ret.get(i).getId(), exceptShoppingListId).size() == 0)
                ret.remove(i);
        return ret;
    }

    /**
     * The inverse of getProductsOnShoppingList: a product is kept only when no list other than the
     * excluded one holds it.
     */
    public ArrayList<Product> getProductsNotOnShoppingList(Context ctx, String exceptShoppingListId)
    {
        ArrayList<Product> ret = getProducts(ctx);
        for (int i = ret.size() - 1; i > -1; i--)
            if (ChefTapDBAdapter.getInstance(ctx).getListIdsWithProduct(ret.get(i).getId(), exceptShoppingListId).size() > 0)
                ret.remove(i);
        return ret;
    }

    /**
     * Same backward filter as for products, keyed by each recipe's getId(ctx).
     */
    public ArrayList<Recipe> getRecipesOnShoppingList(Context ctx, String exceptShoppingListId)
    {
        ArrayList<Recipe> ret = getRecipes(ctx);
        for (int i = ret.size() - 1; i > -1; i--)
            if (ChefTapDBAdapter.getInstance(ctx).getListIdsWithRecipe(ret.get(i).getId(ctx), exceptShoppingListId).size() == 0)
                ret.remove(i);
        return ret;
    }

    /**
     * Keeps only the recipes that no list other than the excluded one holds.
     */
    public ArrayList<Recipe> getRecipesNotOnShoppingList(Context ctx, String exceptShoppingListId)
    {
        ArrayList<Recipe> ret = getRecipes(ctx);
        for (int i = ret.size() - 1; i > -1; i--)
            if (ChefTapDBAdapter.getInstance(ctx).getListIdsWithRecipe(ret.get(i).getId(ctx), exceptShoppingListId).size() > 0)
                ret.remove(i);
        return ret;
    }

	/**
	 * Recipe items whose recipe resolves to null are left out, so the result can be shorter than
	 * getNumberOf(Recipe).
	 */
	public ArrayList<Recipe> getRecipes(Context ctx)
	{
		ArrayList<Recipe> rgRet = new ArrayList<Recipe>();
		for (FoodMenuItem item : m_items)
		{
			if (item.getType() == FoodMenuItem.Type.Recipe)
			{
				Recipe recipe = item.getRecipe(ctx);
				if (recipe != null)
				{
					rgRet.add(recipe);
				}
			}
		}
		return rgRet;
	}
	
	public ArrayList<Product> getProducts(Context ctx)
	{
		ArrayList<Product> rgRet = new ArrayList<Product>();
		for (FoodMenuItem item : m_items)
		{
			if (item.getType() == FoodMenuItem.Type.Product)
				rgRet.add(item.getProduct(ctx));
		}
		return rgRet;
	}

    /**
     * An id that no longer parses as a UUID is cleared in place here, without stamping the
     * modified time.
     */
    public String getLastMealSlotId()
    {
	    if (m_lastMealSlotId != null)
	    {
		    try
		    {
			    UUID.fromString(m_lastMealSlotId);
		    }
		    catch (Throwable ignored)
		    {
			    m_lastMealSlotId = null; // erase old ids.
		    }
	    }
		return m_lastMealSlotId;
    }

    /**
     * Compares ignoring case, so the same id in another case changes nothing. A null current value
     * always takes the new value and stamps the time, even when the new value is also null, and a
     * non-null value set to null is also taken, because equalsIgnoreCase(null) is false.
     */
    public void setLastMealSlotId(String lastMealSlotId)
    {
		if ((m_lastMealSlotId == null) || (! m_lastMealSlotId.equalsIgnoreCase(lastMealSlotId)) )
		{
			m_lastMealSlotId = lastMealSlotId;
			setDateModified(new DBTime());	// will be dirty
		}
	}

	public DBTime getDateCreated()
	{
		return m_dateCreated;
	}
	
	/**
	 * Every path that stamps a new modified time also marks the menu dirty here.
	 */
	public void setDateModified(DBTime dt)
	{
		m_dateModified = dt;
		setDirty(true);
	}
	
	public DBTime getDateModified()
	{
		return m_dateModified;
	}

	/**
	 * The deleted and modified times share one DBTime instance.
	 */
	public void setDeleted()
	{
		m_dateDeleted = new DBTime();
		setDateModified(m_dateDeleted);
	}

	public void clearDeleted()
	{
		m_dateDeleted = null;
		setDateModified(new DBTime());
	}
	
	public DBTime getDateDeleted()
	{
		return m_dateDeleted;
	}

	@Override
	public RoundedBitmapDrawable getThumbnailDrawable(Context ctx, int sizePx)
	{
		RoundedBitmapDrawable rbd = null;
		for (FoodMenuItem i : m_items)
		{
			rbd = i.getThumbnailDrawable(ctx, sizePx);
			if (rbd != null)
				break;
		}
		if (rbd == null)
			rbd = Photo.getPlaceholderThumb(ctx);
		return rbd;
	}
	
	@Override
	public Photo getPhoto(Context ctx)
	{
		for (FoodMenuItem i : m_items)
			if (i.hasPhoto(ctx))
				return i.getPhoto(ctx);
		return null;
	}
	
	/**
	 * Defaults to Recipe when no item has a photo, including for an empty menu.
	 */
	public FoodMenuItem.Type getPhotoType(Context ctx)
	{
		for (int i = 0; i < m_items.size(); i++)
		{
			if (m_items.get(i).hasPhoto(ctx))
				return m_items.get(i).getType();
		}
		return FoodMenuItem.Type.Recipe;
	}

    public boolean isDirty()
    {
        return m_dirty;
    }

    public void setDirty(boolean dirty)
    {
        m_dirty = dirty;
    }

	/**
	 * Sets each item's position to its list index, giving 0..n-1.
	 */
	public void reorderItems()
	{
		for (int i = 0; i < m_items.size(); i++)
			m_items.get(i).setPosition(i);
	}

	/**
	 * Removes items backwards so the indexes stay valid, then closes the gaps in the positions.
	 */
	public void purgeDeleted()
	{
		for (int i = m_items.size() - 1; i >= 0; i--)
		{
			if (m_items.get(i).getDateDeleted() != null)
				m_items.remove(i);
		}
		reorderItems();
	}

	/**
	 * An item whose name is null, or whose name lookup throws, is marked deleted. The menu is
	 * saved while those items are still in the list, then they are dropped from memory. Returns
	 * this so the call can be chained.
	 */
	public FoodMenu sanityCheck(Context ctx)
	{
		for (int i = m_items.size() - 1; i > -1; i--)
		{
			FoodMenuItem item = m_items.get(i);
			String name = null;
			try
			{
				name = item.getName(ctx);
			}
			catch (Throwable ignored)
			{
				// do nothing, name is already null, we'll delete the item next.
			}
			if (name == null)
				item.setDeleted();
		}
		ChefTapDBAdapter.getInstance(ctx).saveFoodMenu(this);
		purgeDeleted();
		return this;
	}

	/**
	 * Removes the item by equals and renumbers the rest. The marked item is returned so it can be
	 * handed to undoDeleteItem.
	 */
	public FoodMenuItem deleteItem(FoodMenuItem item)
	{
		item.setDeleted();
		m_items.remove(item);
		setDateModified(new DBTime());
		reorderItems();
		return item;
	}

	/**
	 * Deletes only the first case-insensitive match, and returns null when nothing matches.
	 */
	public FoodMenuItem deleteItem(String itemId)
	{
		FoodMenuItem fmi = null;
		for (FoodMenuItem item : m_items)
			if (item.getItemId().equalsIgnoreCase(itemId))
			{
				fmi = deleteItem(item);
				break;
			}
		return fmi;
	}

	/**
	 * An index out of range throws from ArrayList.get before anything is marked deleted.
	 */
	public FoodMenuItem deleteItem(int index)
	{
		return deleteItem(m_items.get(index));
	}

	/**
	 * Appends the item at the end without calling reorderItems, so its position field keeps
	 * whatever value it already had.
	 */
	public FoodMenuItem undoDeleteItem(FoodMenuItem item)
	{
		item.undoDelete();
		m_items.add(item);
		setDateModified(new DBTime());
		return item;
	}

	public int getNumberOf(FoodMenuItem.Type type)
	{
		int i = 0;
		for (FoodMenuItem item : m_items)
		{
			if (item.getType() == type)
				i++;
		}
		return i;
	}

	/**
	 * Appends the item and renumbers, but doesn't stamp the modified time or set dirty.
	 */
	public void addItem(Product product)
	{
		FoodMenuItem fmi = new FoodMenuItem(m_id, product);
		m_items.add(fmi);
		reorderItems();
	}

	public void addItem(Context ctx, Recipe recipe)
	{
		FoodMenuItem fmi = new FoodMenuItem(ctx, m_id, recipe);
		m_items.add(fmi);
		reorderItems();
	}

	public boolean hasItem(String itemId)
	{
		boolean bRet = false;
		for (FoodMenuItem item : m_items)
		{
			if (item.getItemId().equalsIgnoreCase(itemId))
			{
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	/**
	 * Only recipe items are checked; products never match a tag.
	 */
	public boolean hasTag(Context ctx, Tag tag)
	{
		for (FoodMenuItem item : m_items)
		{
			if (item.getType() == FoodMenuItem.Type.Recipe)
			{
				Recipe r = item.getRecipe(ctx);
				if ((r != null) && (r.hasTag(tag)))
					return true;
			}
		}
		return false;
	}

	/**
	 * An invalid last slot id is cleared in place while serializing, and the key is omitted when
	 * the id is null.
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject jo = new JSONObject();
		jo.put("id", m_id); //$NON-NLS-1$
		jo.put("name", m_name); //$NON-NLS-1$
		jo.put("ordinal", m_ordinal); //$NON-NLS-1$
		if (m_lastMealSlotId != null)
		{
			try
			{
				UUID.fromString(m_lastMealSlotId);
			}
			catch (Throwable ignored)
			{
				m_lastMealSlotId = null;
			}
		}
		if (m_lastMealSlotId != null)
			jo.put("last_meal_slot", m_lastMealSlotId); //$NON-NLS-1$
		jo.put("date_created", m_dateCreated.getWpTime()); //$NON-NLS-1$
		jo.put("date_modified", m_dateModified.getWpTime()); //$NON-NLS-1$
		if (m_dateDeleted != null)
			jo.put("date_deleted", m_dateDeleted.getWpTime()); //$NON-NLS-1$

		JSONArray rgItems = new JSONArray();
		for (FoodMenuItem item : m_items)
			rgItems.put(item.toJson());
		jo.put("items", rgItems); //$NON-NLS-1$
		return jo;
	}

	public FoodMenu(JSONObject json) throws JSONException
	{
		// name, date_created, date_modified and id are required, and getString
		// throws if any is missing; an unreadable ordinal leaves -1.
		m_name = json.getString("name"); //$NON-NLS-1$
		if (json.has("ordinal")) //$NON-NLS-1$
		{
			try
			{
				m_ordinal = json.getInt("ordinal"); //$NON-NLS-1$
			}
			catch (Throwable ignored) {}
		}
		m_dateCreated = new DBTime(json.getString("date_created")); //$NON-NLS-1$
		m_dateModified = new DBTime(json.getString("date_modified")); //$NON-NLS-1$
		if (json.has("date_deleted")) //$NON-NLS-1$
			m_dateDeleted = new DBTime(json.getString("date_deleted")); //$NON-NLS-1$

		// Items are parsed before the id so that an invalid id can fall back to the first item's
		// menu id. With no items, the invalid id is kept as it is.
		if (json.has("items")) //$NON-NLS-1$
		{
			JSONArray rgItems = json.getJSONArray("items"); //$NON-NLS-1$
			for (int i = 0; i < rgItems.length(); i++)
				m_items.add(new FoodMenuItem(rgItems.getJSONObject(i)));
		}
		String uuid = json.getString("id"); //$NON-NLS-1$
		try
		{
			UUID.fromString(uuid);
		}
		catch (Throwable e)
		{
			if (m_items.size() > 0)
				uuid = m_items.get(0).getMenuId();
		}
		m_id = uuid;

		// A missing key gives null.
		String s = json.optString("last_meal_slot", null); //$NON-NLS-1$
        if (s == null || s.equalsIgnoreCase("null"))  //$NON-NLS-1$
        {
            m_lastMealSlotId = s;
            return;
        }
        try
        {
            UUID.fromString(s);
            m_lastMealSlotId = s;
        }
        catch (Throwable e)
        {
            m_lastMealSlotId = null; // Invalid UUID?
            Log.w(LOG_TAG, "Bad UUID", e);  //$NON-NLS-1$
        }
	}

	/**
	 * Serializes the menus in list order; an empty list gives an empty array.
	 */
	public static JSONArray toJson(ArrayList<FoodMenu> menus) throws JSONException
	{
		JSONArray rgMenus = new JSONArray();
		for (FoodMenu menu : menus)
			rgMenus.put(menu.toJson());
		return rgMenus;
	}
}
