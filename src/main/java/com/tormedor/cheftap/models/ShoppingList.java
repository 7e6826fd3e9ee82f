package com.tormedor.cheftap.models;

import android.content.Context;
import android.database.Cursor;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.db.ChefTapDBAdapter;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A shopping list is a set of individual 'to buys' and includes references back
 * to the source recipes or locations so that the list can be reconstructed as
 * the recipes change.
 */
public class ShoppingList
{
	private ArrayList<ShoppingListCategory>	m_list			= new ArrayList<ShoppingListCategory>();

	
	/**
	 * Generates shopping list from database.
	 * 
	 * @param context
	 * @param c
	 */
	public ShoppingList(Context context, Cursor c)
	{
		// Rows are grouped by custom category id when one is set, otherwise by the built-in
		// category constant. Custom ids therefore win over built-in categories.
		HashMap<String, ShoppingListCategory> list = new HashMap<String, ShoppingListCategory>();
		
		if (c.moveToFirst())
		{
			do {
				ShoppingListItem item = new ShoppingListItem(c);
				// Search for the category
				String customCategory = c.getString(c.getColumnIndex("custom_category_id"));
				String category = ClassResult.CLASSES.fromValue(c.getInt(c.getColumnIndex("category"))).toConstant();
				ShoppingListCategory subList = list.get(customCategory != null ? customCategory : category);
				if (subList == null)
				{
					// Both values are passed so the category can take its name from the custom id
					// when present.
					subList = new ShoppingListCategory(context, category, customCategory);
					list.put(customCategory != null ? customCategory : category, subList);
				}
				subList.add(item);
			} while (c.moveToNext());
		}
		
		// Copy the list, sorting as you go
		for (ShoppingListCategory cat : list.values())
		{
			// HashMap iteration order is not defined, so the order of groups may vary. Within each
			// group, items are sorted by ordinal.
			cat.sort();
			m_list.add(cat);
		}
	}

	/**
	 * @return the number of top-level categories
	 */
	public int getCategoryCount()
	{
		return m_list.size();
	}

	/**
	 * @return the entries at a single category
	 */
	public ShoppingListCategory getCategoryList(int groupPosition)
	{
		return m_list.get(groupPosition);
	}

	/**
	 * Shift a single item
	 * 
	 * @param from
	 * @param to
	 */
	public void moveItem(Context context, int[] from, int[] to)
	{
		// Positions are [category, item] pairs. Any exception, such as an out-of-range position,
		// is swallowed.
		try {
			if ((from[0] != to[0]) || (from[1] != to[1]))
			{
				// Get source category
				ShoppingListCategory src = getCategoryList(from[0]);
				// Get source item
				ShoppingListItem item = src.get(from[1]) ;
				
				// Remove from current location
				src.remove(from[1]) ;
				
				// Shift to destination
				ShoppingListCategory dest = getCategoryList(to[0]);
				// to[1] counts positions after the item has left its source. This add renumbers
				// the destination's ordinals as 0..n-1.
				dest.add(to[1], item) ;
				
				// Update orderings in DB
				saveCategoryOrder(context, src) ;
				// When both positions are in one category, that category is saved twice.
				saveCategoryOrder(context, dest) ;
			}
		}
		catch (Throwable e) { /* Do nothing */}
	}

	public void saveCategoryOrder(Context context, ShoppingListCategory category)
	{
		ChefTapDBAdapter.getInstance(context).saveGroceryListCategoryOrder(category) ;
	}
	
}
