/*
 * Shows a list of Tag objects in a list view with Android's built-in one-text row, filling each
 * row with its tag's text; item ids are the positions.
 */
package com.tormedor.cheftap.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormedor.cheftap.models.Tag;

import java.util.ArrayList;

/**
 * The tags of the tag editing screen, one row with the tag's text each.
 */
public class TagEditAdapter extends BaseAdapter
{
	private final ArrayList<Tag> m_tags;

	public TagEditAdapter(ArrayList<Tag> tags)
	{
		m_tags = tags;
	}

	@Override
	public int getCount()
	{
		return m_tags.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_tags.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row is reused as it is, since every row has the same layout; only its text is
		// replaced below.
		View row = convertView;
		if (row == null)
		{
			row = View.inflate(parent.getContext(), android.R.layout.simple_list_item_1, null);
		}
		((TextView) row.findViewById(android.R.id.text1)).setText(m_tags.get(position).getTagText());
		return row;
	}
}
