/*
 * Holds one ingredient line as free text, plus an ordinal and optional parsed sub-fields (count,
 * amount, name, plural) that are set only through their setters; toString returns just the free
 * text.
 */
package com.tormedor.cheftap.models;

import android.database.Cursor;

public class Ingredient
{
	private static final String	LOG_TAG				= Ingredient.class.getName();

	private int					m_nOrdinal;
	/**
	 * Starts empty so toString does not return null for objects built without a line, unless
	 * setFreetext is later given null.
	 */
	private String				m_strFreetext		= "";
	
	// Sub-fields that may not be generated
	private int					m_nCount;
	/**
	 * These stay 0 or null unless their setters are called; nothing here derives them from the
	 * free text.
	 */
	private int					m_nAmount;
	private String				m_strName;
	private String				m_strPlural;

	
	public Ingredient()
	{
	}

	/**
	 * TODO: Create an ingredient from data record
	 * @param c
	 */
	public Ingredient(Cursor c)
	{
	}
	
	/**
	 * @param strLine ingredient as originally parsed
	 */
	public Ingredient(String strLine)
	{
		m_strFreetext = strLine;
	}

	public void setOrdinal(int Ordinal) { m_nOrdinal = Ordinal; }
	public int getOrdinal() { return m_nOrdinal ; }
	
	public void setFreetext(String Freetext) { m_strFreetext = Freetext; }
	public String getFreetext() { return m_strFreetext ; }
	

	public void setCount(int Count)
	{
		m_nCount = Count;
	}

	public int getCount()
	{
		return m_nCount;
	}

	public void setAmount(int Amount)
	{
		m_nAmount = Amount;
	}

	public int getAmount()
	{
		return m_nAmount;
	}
	
	public void setName(String Name)
	{
		m_strName = Name;
	}

	public String getName()
	{
		return m_strName;
	}
	
	public void setPlural(String Plural)
	{
		m_strPlural = Plural;
	}

	public String getPlural()
	{
		return m_strPlural;
	}

	/**
	 * Ignores the sub-fields, so an ingredient prints exactly as it was parsed or last set.
	 */
	public String toString()
	{
		return getFreetext() ;
	}
}
