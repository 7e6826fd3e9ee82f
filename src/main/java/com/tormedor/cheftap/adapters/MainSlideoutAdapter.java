/*
 * Backs the slide-out menu's list with the given items: positions index straight into that list,
 * item ids are the positions, and each row's view comes from its item instead of from convertView.
 * unselectAll clears the selected flag on every item.
 */
package com.tormedor.cheftap.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tormedor.cheftap.ui.recipelist.MainSlideoutItem;

import java.util.ArrayList;

/**
 * Rows of the slide-out menu. Each item inflates and keeps its own view, so views are not
 * recycled between rows.
 */
public class MainSlideoutAdapter extends BaseAdapter
{
	/**
	 * The caller's list itself, not a copy.
	 */
	private final ArrayList<MainSlideoutItem> m_items;

	public MainSlideoutAdapter(ArrayList<MainSlideoutItem> items)
	{
		m_items = items;
	}

	@Override
	public int getCount()
	{
		return m_items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public int getItemViewType(int position)
	{
		// IGNORE_ITEM_VIEW_TYPE tells the list not to hand these rows back for reuse, which
		// matches getView never reading convertView.
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return m_items.get(position).getView(parent);
	}

	public void unselectAll()
	{
		for (MainSlideoutItem item : m_items)
		{
			item.setSelected(false);
		}
	}
}
