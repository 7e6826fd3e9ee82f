/*
 * Shows each grocery list in the collection with its item count, followed by three fixed rows for
 * history, favorites and staples. All rows share one layout, so getView resets the icon, count,
 * dividers and text on every call before filling them, because a recycled view may still carry
 * another row's state. The last real list gets the section divider in place of the plain divider,
 * marking where the fixed rows begin.
 */
package com.tormedor.cheftap.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.utils.ViewHolder;

public class GroceryListCollectionAdapter extends BaseAdapter
{
	private static final String LOG_TAG = "GroceryListCollectionAdapter";
	private final GroceryListCollection m_groceryListCollection;

	public GroceryListCollectionAdapter(final GroceryListCollection groceryListCollection )
	{
		super();

		m_groceryListCollection = groceryListCollection;
	}

	@Override
	public int getCount()
	{
		return m_groceryListCollection.size() + 3; // add 3 for History, Favorites, and Staples
	}


	@Override
	public Object getItem(int position)
	{
		return m_groceryListCollection.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = View.inflate(parent.getContext(), R.layout.shoppinglist_list_item, null);
		}

		final ImageView ivIcon = (ImageView) ViewHolder.get(convertView, R.id.shoppinglist_list_item_icon);
		final TextView txtName = (TextView) ViewHolder.get(convertView, R.id.shoppinglist_list_item_text);
		final TextView txtItemCount = (TextView) ViewHolder.get(convertView, R.id.shoppinglist_list_item_count);
		final View viewSectionDivider = ViewHolder.get(convertView, R.id.shoppinglist_list_section_divider);
		// These are the defaults for each row; the branches below override them as needed.
		viewSectionDivider.setVisibility(View.GONE);
		final View viewDivider = ViewHolder.get(convertView, R.id.divider);
		viewDivider.setVisibility(View.VISIBLE);


		if ( position < m_groceryListCollection.size() )
		{
			ivIcon.setVisibility(View.GONE);
			txtName.setText(m_groceryListCollection.get(position).getName());
			txtItemCount.setText(String.format("%d", m_groceryListCollection.get(position).getList().size()));

			// With four lists, position 3 is the last list, and it draws the section divider that
			// separates the lists from the fixed rows.
			if ( position == m_groceryListCollection.size() - 1 )
			{
				viewSectionDivider.setVisibility(View.VISIBLE);
				viewDivider.setVisibility(View.GONE);
			}
			else
			{
				viewSectionDivider.setVisibility(View.GONE);
				viewDivider.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			ivIcon.setVisibility(View.VISIBLE);
			txtItemCount.setText("");

			// Subtracting the list count numbers the fixed rows from zero: with four lists,
			// positions 4, 5 and 6 become cases 0, 1 and 2.
			switch (position - m_groceryListCollection.size())
			{
				case 0: // activity history
					txtName.setText(R.string.shoppinglist_list_history);
					ivIcon.setImageResource(R.drawable.ic_button_history_grey_24dp);
					break;

				case 1: // favorites
					txtName.setText(R.string.shoppinglist_list_favorites);
					ivIcon.setImageResource(R.drawable.ic_button_favorite_grey_24dp);
					break;

				case 2: // staples
					txtName.setText(R.string.shoppinglist_list_staples);
					ivIcon.setImageResource(R.drawable.ic_button_staple_grey_24dp);
					break;

				default:
					break;
			}

			// Fixed rows never show the section divider, while the plain divider keeps the visible
			// default set above.
			viewSectionDivider.setVisibility(View.GONE);
		}

		return convertView;
	}

	//****************************************************************************
	//* getGroceryListPosition
	//****************************************************************************
	/**
	 *
	 * @param listName the id of the grocery list to find
	 * @return the position in the list for groceryList, or -1 if not found in list
	 */
	public int getGroceryListPosition(final String listName)
	{
		// Scans the whole collection without stopping, so if two lists share the id, the later
		// index is returned; -1 remains when none match or the collection is empty.
		int nPos = -1;
		for ( int i=0; i<m_groceryListCollection.size(); ++i )
		{
			if ( m_groceryListCollection.get(i).getId().equals(listName) )
				nPos = i;
		}
		return nPos;
	}



}
