/*
 * Holds one shopping list row read from a cursor by column name, and orders items by ascending
 * ordinal so that a category can sort them.
 */
package com.tormedor.cheftap.models;

import android.database.Cursor;

public class ShoppingListItem implements Comparable
{
	public String id ;
	public String listId; 
	public String itemId;
	public int count;
	public String text;
	
	public String recipeId;
	public int ordinal;
	
	public ShoppingListItem(Cursor c)
	{
		id = c.getString(c.getColumnIndex("id"));
		listId = c.getString(c.getColumnIndex("list_id"));
		itemId = c.getString(c.getColumnIndex("item_id"));
		count = c.getInt(c.getColumnIndex("item_count"));
		text = c.getString(c.getColumnIndex("freetext"));

		recipeId = c.getString(c.getColumnIndex("recipe_id"));
		ordinal = c.getInt(c.getColumnIndex("ordinal"));
	}
	
	/**
	 * Orders items by their ordinal.
	 */
	@Override
	public int compareTo(Object that)
	{
		if (that instanceof ShoppingListItem)
		{
			// Returns -1, 1 or 0 by comparing ordinals; an object of any other type compares as
			// equal.
			return (ordinal < ((ShoppingListItem) that).ordinal) ? -1 : (ordinal > ((ShoppingListItem) that).ordinal) ? 1 : 0;
		}
		return 0;
	}
	
}
