/*
 * Pairs an item id with a classifier result; each instance gets its own random UUID id, and its
 * custom category starts empty.
 */
package com.tormedor.cheftap.models;

import com.tormedor.bbn.ClassResult;

import java.util.UUID;

public class IngredientCategory
{
	private static final String	LOG_TAG	= IngredientCategory.class.getName() ;
	
	private String m_itemId;
	private String m_customCategory = "" ;
	private ClassResult m_category;
	private String m_id = UUID.randomUUID().toString();
	
	
	public IngredientCategory(String itemId, ClassResult category)
	{
		m_itemId = itemId;
		m_category = category;
	}
	
	
}
