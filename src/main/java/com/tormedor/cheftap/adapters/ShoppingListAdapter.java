/*
 * Shows the main shopping list from the database as an expandable list, with categories as groups
 * and items as children. Tapping an item's text slides a small menu in or out. The menu's delete
 * button asks for confirmation, then removes the item from the database and from the in-memory
 * category. Its edit button opens the item editor with the item's id. During a drag, setDragItem
 * marks the row to hide until clearDragItem resets it, and onDrop moves the item within the list
 * and redraws.
 */
package com.tormedor.cheftap.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.holo.ShoppingListItemEditActivity;
import com.tormedor.cheftap.models.ShoppingList;
import com.tormedor.cheftap.models.ShoppingListItem;
import com.tormedor.cheftap.utils.ViewHolder;
import com.tormedor.cheftap.widgets.DropListener;
import com.tormedor.cheftap.widgets.RemoveListener;

public class ShoppingListAdapter extends BaseExpandableListAdapter implements RemoveListener, DropListener {
	private static final String LOG_TAG = "ShoppingListAdapter";
	private ShoppingList m_list;
	private Context m_context;
	/**
	 * Group and child position of the row being dragged; -1, -1 means no drag is in progress.
	 */
	private int[] m_dragItem = { -1, -1 };
	
	/**
	 * Loaded once and shared by the menus of every row.
	 */
	private Animation m_menuInAnimation = null;
	private Animation m_menuOutAnimation = null;
	
	public ShoppingListAdapter(Context context) {
		m_context = context;
		m_menuInAnimation = AnimationUtils.loadAnimation(m_context, R.anim.menu_slide_in);
		m_menuOutAnimation = AnimationUtils.loadAnimation(m_context, R.anim.menu_slide_out);

		m_list = ChefTapDBAdapter.getInstance(context).getMainShoppingList();
	}
	
	
	/**
	 * Copies the two values, so the caller may reuse its array.
	 */
	public void setDragItem(int[] which) {
		m_dragItem[0] = which[0];
		m_dragItem[1] = which[1];
	}
	
	public void clearDragItem() {
		m_dragItem[0] = -1;
		m_dragItem[1] = -1;
	}
	
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return m_list.getCategoryList(groupPosition).get(childPosition);
	}
	
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Every child reports id 0, which matches hasStableIds returning false.
		return 0;
	}
	
	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent) {
		View row = convertView;

		if (row == null) {
			row = View.inflate(parent.getContext(), R.layout.shopping_list_child_item, null);
		}
		
		final View view = row;
		// The menu is hidden on every bind so a recycled row never shows a menu opened for another
		// item.
		ViewHolder.get(view, R.id.menu).setVisibility(View.GONE);
		
		// Hide the row that is currently being dragged.
		if (m_dragItem[0] == groupPosition && m_dragItem[1] == childPosition) {
			// INVISIBLE keeps the row's space, so the list does not close up around the dragged
			// item.
			row.setVisibility(View.INVISIBLE);
		} else {
			row.setVisibility(View.VISIBLE);
		}
		
		final ShoppingListItem item = m_list.getCategoryList(groupPosition).get(childPosition);
		
		CheckBox box = (CheckBox) ViewHolder.get(row, R.id.check_box);
		
		TextView text = (TextView) ViewHolder.get(row, R.id.text);
		text.setText(item.text);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final View menu = view.findViewById(R.id.menu);
				if (menu.getVisibility() == View.VISIBLE) {
					menu.startAnimation(m_menuOutAnimation);
					// The shared out animation gets a fresh listener on each close, so its end
					// hides this row's menu.
					m_menuOutAnimation.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							menu.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}});
				} else {
					menu.setVisibility(View.VISIBLE);
					menu.startAnimation(m_menuInAnimation);
				}
			}});
		
		ImageButton button = (ImageButton) ViewHolder.get(row, R.id.button_delete);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(parent.getContext());
				builder.setTitle(R.string.shopping_list_delete_item_title);
				// The item's text is inserted into the string resource's format to build the
				// confirmation message.
				builder.setMessage(String.format(parent.getContext().getString(R.string.shopping_list_delete_item_body), item.text));
				builder.setPositiveButton(R.string.button_text_delete, new DialogInterface.OnClickListener() {
		        	public void onClick(DialogInterface dialog, int which) {
		        		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(parent.getContext());
		        		// The stored record is removed by the item's itemId before the in-memory
		        		// copy is touched.
		        		db.removeGroceryListItem(item.itemId);
		        		dialog.dismiss();
		        		// The in-memory copy is removed by the child position captured at bind
		        		// time, and the view redraws without rereading the database.
		        		m_list.getCategoryList(groupPosition).remove(childPosition);
		        		notifyDataSetChanged();
		        	}
		        });
				builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		        AlertDialog alert = builder.create();
		        alert.show();
			}});
		
		ImageButton button1 = (ImageButton) ViewHolder.get(row, R.id.button_edit);
		button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(parent.getContext(), ShoppingListItemEditActivity.class);
				// The editor receives the item's id field under this extra key.
				intent.putExtra("com.cheftap.item_id", item.id);
				parent.getContext().startActivity(intent);
			}});
		
		return row;
	}
	
	@Override
	public int getChildrenCount(int groupPosition) {
		return m_list.getCategoryList(groupPosition).getCount();
	}
	
	@Override
	public Object getGroup(int groupPosition) {
		return m_list.getCategoryList(groupPosition);
	}
	
	@Override
	public int getGroupCount() {
		return m_list.getCategoryCount();
	}
	
	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		View row = convertView;
		
		if (row == null) {
			row = View.inflate(parent.getContext(), R.layout.shopping_list_group_item, null);
		}
		
		TextView text = (TextView) ViewHolder.get(row, R.id.group_name);
		// The header fills the format with the category's toString text and its item count, so a
		// category holding 4 items shows 4.
		text.setText(String.format(parent.getContext().getString(R.string.shopping_list_group_name), 
				m_list.getCategoryList(groupPosition).toString(), 
				getChildrenCount(groupPosition)));
		
		return row;
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Children are not selectable; taps are handled by the text and buttons inside each row.
		return false;
	}


	/**
	 * Removal requests are ignored; items are deleted through the confirmation dialog instead.
	 */
	@Override
	public void onRemove(int[] which) {
	}


	@Override
	public void onDrop(int[] from, int[] to) {
		// The list model moves the item using the given context, and the adapter then redraws from
		// the updated list.
		m_list.moveItem(m_context, from, to);
		notifyDataSetChanged();
	}
}
