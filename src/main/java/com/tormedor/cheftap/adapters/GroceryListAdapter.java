/*
 * Lists the given grocery lists by name beneath a fixed first row that offers to add a new shop,
 * so row n shows list n-1.
 */
package com.tormedor.cheftap.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;

public class GroceryListAdapter extends BaseAdapter
{
	private static final String LOG_TAG = "GroceryListAdapter";
	private final ArrayList<GroceryList> m_groceryLists;

	public GroceryListAdapter(final ArrayList<GroceryList> groceryLists)
	{
		super();

		m_groceryLists = groceryLists;
	}

	@Override
	public int getCount()
	{
		return m_groceryLists.size() + 1;	// add 1 for the "New Shop" item
	}


	@Override
	public Object getItem(int position)
	{
		return m_groceryLists.get(position);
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

		// Every row hides its section divider; INVISIBLE keeps the divider's space in the layout,
		// where GONE would remove it.
		TextView txtName = (TextView) ViewHolder.get(convertView, R.id.shoppinglist_list_item_text);
		View divider = ViewHolder.get(convertView, R.id.shoppinglist_list_section_divider);
		divider.setVisibility(View.INVISIBLE);


		if (position == 0)
		{
			txtName.setText(R.string.shoppinglist_item_move_add_new_shop);

		}
		else
		{
			// Row 0 is taken by the new-shop entry, so the list at index position-1 is shown:
			// position 1 shows the first list.
			txtName.setText(m_groceryLists.get(position - 1).getName());
		}

		return convertView;
	}


}
