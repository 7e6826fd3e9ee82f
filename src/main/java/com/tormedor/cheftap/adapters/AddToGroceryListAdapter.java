package com.tormedor.cheftap.adapters;

import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.settings.ChefTapPrefs;
import com.tormedor.cheftap.utils.ViewHolder;
import com.tormedor.cheftap.widgets.FuelGaugeView;

import java.util.ArrayList;

/**
 * Shows a grocery list with non-staples first and staples last, with a header row at the start of
 * each group. Checkboxes select items, and each row offers either a staple gauge or an add-staple
 * button.
 */
public class AddToGroceryListAdapter extends BaseAdapter
{
	public interface Listener
	{
		public void onGaugeTapped(int nPosition, Product product);
		public void onSetProductStaple(GroceryListItem item);
	}

	private static String LOG_TAG = "AddToGroceryListAdapter";

	private final Listener m_listener;
	/**
	 * Items with a null product count as non-staples.
	 */
	private ArrayList<GroceryListItem> m_reorderedList = new ArrayList<GroceryListItem>();

	/**
	 * Constructor
	 *
	 * @param groceryList  The grocery list whose items are ordered with regular items
	 *                     first and staples last.
	 * @param listener     Receives gauge taps and staple requests.
	 */
	public AddToGroceryListAdapter(GroceryList groceryList, Listener listener)
	{
		super();
		reorderList(groceryList);
		m_listener = listener;
	}

	/* Order or reorder the staples to the bottom of the list.
	 */
	private void reorderList(GroceryList groceryList)
	{
		m_reorderedList.clear();
		ArrayList<GroceryListItem> list = groceryList.getList();

		// Put all the non-staple products at the top
		for (GroceryListItem item : list)
		{
			if (item.getProduct() == null || !item.getProduct().isStaple())
				m_reorderedList.add(item);
		}
		// Put all the staple products at the bottom
		for (GroceryListItem item : list)
		{
			if (item.getProduct() != null && item.getProduct().isStaple())
				m_reorderedList.add(item);
		}
	}

	@SuppressWarnings("unused")
	public void reorderList()
	{
		ArrayList<GroceryListItem> newList = new ArrayList<GroceryListItem>();

		// Put all the non-staple products at the top
		for (GroceryListItem nextItem : m_reorderedList)
		{
			if (nextItem.getProduct() == null || !nextItem.getProduct().isStaple())
				newList.add(nextItem);
		}
		// Put all the staple products at the bottom
		for (GroceryListItem nextItem : m_reorderedList)
		{
			if (nextItem.getProduct() != null && nextItem.getProduct().isStaple())
				newList.add(nextItem);
		}
		m_reorderedList = newList;
		notifyDataSetChanged();
	}

	/**
	 * Set the source list
	 *
	 * @param groceryList
	 */
	public void setList(GroceryList groceryList)
	{
		reorderList(groceryList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return m_reorderedList.size();
	}

	@Override
	public Object getItem(int position)
	{
		return m_reorderedList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = View.inflate(parent.getContext(), R.layout.add_to_list_item, null);
		}

		final GroceryListItem item = m_reorderedList.get(position);

		// Manage the list headers
		if (position == 0)
		{
			ViewHolder.get(convertView, R.id.add_to_list_item_header).setVisibility(View.VISIBLE);

			if (item.getProduct() != null && item.getProduct().isStaple())
			{
				((TextView) ViewHolder.get(convertView, R.id.add_to_list_item_header_text)).setText(parent.getContext().getText(R.string.add_to_list_header_staples));
			}
			else
			{
				((TextView) ViewHolder.get(convertView, R.id.add_to_list_item_header_text)).setText(parent.getContext().getText(R.string.add_to_list_header_select_items));
			}
		}
		else
		{
			if (item.getProduct() != null && item.getProduct().isStaple())
			{
				if (m_reorderedList.get(position - 1).getProduct() == null
						|| !m_reorderedList.get(position - 1).getProduct().isStaple())
				{
					ViewHolder.get(convertView, R.id.add_to_list_item_header).setVisibility(View.VISIBLE);
					((TextView) ViewHolder.get(convertView, R.id.add_to_list_item_header_text)).setText(parent.getContext().getText(R.string.add_to_list_header_staples));
				}
				else
				{
					ViewHolder.get(convertView, R.id.add_to_list_item_header).setVisibility(View.GONE);
				}
			}
			else
			{
				ViewHolder.get(convertView, R.id.add_to_list_item_header).setVisibility(View.GONE);
			}
		}

		// Hook up the checkbox
		CheckBox chkItem = (CheckBox) ViewHolder.get(convertView, R.id.add_to_list_item_check);
		// Rebinds the listener on every call because a recycled view may hold another item's
		// listener. The lambda toggles the flag of the item captured for this row.
		chkItem.setOnClickListener(null);
		chkItem.setChecked(item.isSelected());
		chkItem.setOnClickListener((arg0) -> item.setSelected(!item.isSelected()));

		chkItem.setText(item.toString());

		// Hook up the gauge
		ImageButton btnAddStaple = (ImageButton) ViewHolder.get(convertView, R.id.add_to_list_item_add_staple);
		FuelGaugeView gauge = (FuelGaugeView) ViewHolder.get(convertView, R.id.add_to_list_item_gauge);
		if (item.getProduct() != null && item.getProduct().isStaple())
		{
			// Staples show the gauge instead of the add staple button
			btnAddStaple.setVisibility(View.GONE);

			gauge.setVisibility(View.VISIBLE);
			gauge.setFuelLevel(item.getProduct().getLevel());
			gauge.setOnClickListener((arg0) -> {
				if (m_listener != null)
				{
					// Looks the item up again by position when tapped rather than using the
					// captured item.
					GroceryListItem item1 = (GroceryListItem) AddToGroceryListAdapter.this.getItem(position);
					if (item1.getProduct() != null)
					{
						m_listener.onGaugeTapped(position, item1.getProduct());
					}
				}
			});
		}
		else if (item.getProduct() != null)
		{
			// if this product is not a staple, show the button and hide the gauge
			gauge.setVisibility(View.GONE);
			btnAddStaple.setVisibility(View.VISIBLE);

			// The add staple button makes the product a staple
			btnAddStaple.setOnClickListener((view) -> {
				SharedPreferences prefs = new ChefTapPrefs(view.getContext(), true);
				// The explanation dialog appears only on the first tap ever. The flag is cleared
				// before the dialog is shown, so cancelling does not bring it back. Confirming
				// deselects the item; later taps call the listener without deselecting.
				if (prefs.getBoolean("first_add_to_list_staple", true))
				{
					prefs.edit().putBoolean("first_add_to_list_staple", false).apply();

					AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
					alert.setTitle(R.string.add_to_list_item_add_staple_dialog_title);
					alert.setMessage(view.getResources().getString(R.string.add_to_list_item_add_staple_dialog_body, item.getProduct().toString()));
					alert.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
						if (m_listener != null)
						{
							item.setSelected(false);
							m_listener.onSetProductStaple(item);
						}
					});
					alert.setNegativeButton(R.string.button_text_cancel, null);
					alert.create().show();
				}
				else if (m_listener != null)
				{
					m_listener.onSetProductStaple(item);
				}
			});
		}
		else if (item.getProduct() == null)
		{
			// This was likely not an internal product in the product store
			gauge.setVisibility(View.GONE);
			btnAddStaple.setVisibility(View.VISIBLE);

			// The add staple button explains that the item can't be made a staple
			btnAddStaple.setOnClickListener((view) -> {
				AlertDialog.Builder alert = new AlertDialog.Builder(view.getContext());
				alert.setTitle(R.string.add_product_staple_fail_title);
				alert.setMessage(R.string.add_product_staple_fail_body);
				alert.setPositiveButton(R.string.button_text_ok, null);
				alert.create().show();
			});

		}
		else
		{
			// Hide both controls
			gauge.setVisibility(View.GONE);
			btnAddStaple.setVisibility(View.GONE);
		}

		return convertView;
	}


}
