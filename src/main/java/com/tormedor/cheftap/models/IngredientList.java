/*
 * Keeps an ordered list of ingredients under a header that defaults to "Ingredients"; toString
 * renders the header, a blank line, then one free-text line per ingredient.
 */
package com.tormedor.cheftap.models;

import java.util.ArrayList;

/**
 * Managed list of Ingredients
 */
public class IngredientList {
	private ArrayList<Ingredient> m_ingredients = new ArrayList<Ingredient>();
	private String m_strHeader ;
	
	public IngredientList(String strHeader)
	{
		m_strHeader = strHeader ;
	}
	public IngredientList() { this("Ingredients") ; }
	
	public void add(Ingredient ingredient)
	{
		m_ingredients.add(ingredient);
	}
	
	/**
	 * Wraps the raw line in a new Ingredient, so only its free text is set.
	 */
	public void add(String strFreetext)
	{
		Ingredient ingredient = new Ingredient(strFreetext);
		add(ingredient) ;
	}
	
	/**
	 * @return List of ingredients without header
	 */
	public ArrayList<Ingredient> getList() { return m_ingredients ; }
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(m_strHeader) ;
		sb.append("\n\n") ;
		for (Ingredient ing : m_ingredients)
		{
			sb.append(ing.toString()).append("\n") ;
		}
		return sb.toString() ;
	}
}
