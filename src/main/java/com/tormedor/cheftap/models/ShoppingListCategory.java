/*
 * Groups shopping list items under either a built-in classifier category or a custom category
 * whose display name comes from the database. sort orders items by their ordinal, and an indexed
 * add renumbers every item to match its position.
 */
package com.tormedor.cheftap.models;

import android.content.Context;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A set of items which are grouped by category
 */
public class ShoppingListCategory
{
	private ClassResult.CLASSES m_category	= null;
	private String m_customCategory;
	private ArrayList<ShoppingListItem> m_subList	= new ArrayList<ShoppingListItem>();
	private Context						m_context;
	private String						m_name;
	
	
	/**
	 * Custom category names are loaded on first need and then shared by all instances; nothing
	 * here reloads them.
	 */
	private static HashMap<String, String> m_categoryNames = null ;
	

	public ShoppingListCategory(Context context, String category, String customCategoryId)
	{
		m_context = context;
		if (category != null)
		{
			m_category = ClassResult.CLASSES.fromString(category) ;
			m_name = m_category.toString();
		}

		m_customCategory = customCategoryId ;
		if (m_customCategory != null && m_customCategory.length() > 0)
		{
			if (m_categoryNames == null)
			{
				m_categoryNames = ChefTapDBAdapter.getInstance(context).getCustomCategories() ;
			}
			// A custom id overrides the built-in name; an id that is missing from the map leaves
			// m_name null.
			m_name = m_categoryNames.get(customCategoryId) ;
		}
	}

	public void add(int index, ShoppingListItem item)
	{
		m_subList.add(index, item) ;
		index() ;
	}
	
	/**
	 * Rewrites ordinals to 0..n-1 in list order; for example, inserting at index 1 into [A,B]
	 * gives A=0, the new item 1 and B=2.
	 */
	public void index()
	{
		for (int i = 0 ; i < m_subList.size(); i++)
		{
			m_subList.get(i).ordinal = i ;
		}
	}
	
	/**
	 * Appends without renumbering, so ordinals keep their database values until sort runs or an
	 * indexed add renumbers them.
	 */
	public void add(ShoppingListItem item)
	{
		m_subList.add(item);
	}

	public void remove(int position)
	{
		m_subList.remove(position) ;
	}
	
	public ShoppingListItem get(int position)
	{
		return m_subList.get(position);
	}

	public int getCount()
	{
		return m_subList.size();
	}

	public void sort()
	{
		ShoppingListItem[] sort = new ShoppingListItem[0];
		sort = m_subList.toArray(sort);
		Arrays.sort(sort);
		
		m_subList.clear();
		m_subList.addAll(Arrays.asList(sort)) ;
	}

	public ClassResult.CLASSES getCategory()
	{
		return m_category ;
	}
	
	public String getCustomCategory()
	{
		return m_customCategory ;
	}
	
	public String toString()
	{
		return m_category != ClassResult.CLASSES.NON_ENTITY ? m_category.toString() : m_context.getString(R.string.shopping_list_uncategorized);
	}
}
