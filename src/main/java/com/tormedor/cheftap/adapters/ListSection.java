/*
 * Groups a section id with the adapter that fills it, plus an optional header view and spinner and
 * an expanded-menu flag, which start null and false.
 */
package com.tormedor.cheftap.adapters;

import android.view.View;
import android.widget.Adapter;
import android.widget.Spinner;

public class ListSection
{
	public final String id;
	public final Adapter adapter;
	public View header;
	public Spinner spinner;
	public boolean menuExpanded;

	public ListSection(String id, Adapter adapter)
	{
		this.header = null;
		this.spinner = null;
		this.menuExpanded = false;
		this.id = id;
		this.adapter = adapter;
	}
}
