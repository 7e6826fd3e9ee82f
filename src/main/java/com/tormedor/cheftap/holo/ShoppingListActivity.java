/*
 * Shows the shopping list in a `DragNDropListView` backed by `ShoppingListAdapter`. Three
 * listeners turn drag gestures into adapter changes. Starting a drag marks the item in the
 * adapter; moving expands groups under the pointer and scrolls at the edges; dropping moves the
 * item and clears the mark; removing deletes the item. Each listener acts only when the list's
 * adapter is a `ShoppingListAdapter`. Item positions are passed as int arrays, whose layout the
 * adapter interprets.
 */
package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.tormedor.cheftap.adapters.ShoppingListAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.widgets.DragListener;
import com.tormedor.cheftap.widgets.DragNDropListView;
import com.tormedor.cheftap.widgets.DropListener;
import com.tormedor.cheftap.widgets.RemoveListener;

/**
 * Displays a shopping list for the current shopping list
 */
public class ShoppingListActivity extends Activity
{
    @SuppressWarnings("unused")
	private static final String LOG_TAG = "ShoppingListActivity";
    /**
     * The list view that all three listeners query for its adapter and redraw after changes.
     */
    private DragNDropListView m_list;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shopping_list);
        m_list = (DragNDropListView) findViewById(R.id.shopping_list);
        
        // The adapter is set before the listeners so that any drag callback finds a
        // `ShoppingListAdapter` to act on.
        m_list.setAdapter(new ShoppingListAdapter(this));
        
        if (m_list instanceof DragNDropListView)
        {
	    	m_list.setDropListener(mDropListener);
	        m_list.setRemoveListener(mRemoveListener);
	        m_list.setDragListener(mDragListener);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
        super.onSaveInstanceState(outState);
    }

	/*===========================================================================*
	 * Drag'n'drop
	 *===========================================================================*/
    /**
     * Currently handles dropping a shopping list item in a new position.  
     */
    private DropListener mDropListener = new DropListener() 
    {
        public void onDrop(int[] from, int[] to) 
        {
        	// The adapter is moved first and the drag mark cleared afterward, so the redraw shows
        	// the item in its new place without the drag styling.
        	ExpandableListAdapter adapter = m_list.getExpandableListAdapter();
        	if (adapter instanceof ShoppingListAdapter)
        	{
        		((ShoppingListAdapter)adapter).onDrop(from, to);
        		((ShoppingListAdapter)adapter).clearDragItem();
            	// `invalidateViews` redraws the rows now showing; `notifyDataSetChanged` then
            	// makes the list rebuild from the adapter's new order.
            	m_list.invalidateViews();
            	((ShoppingListAdapter)adapter).notifyDataSetChanged();
        	}
        }
    };
    
    /**
     * Removes an item no longer needed for this shopping list
     */
    private RemoveListener mRemoveListener = new RemoveListener() 
    {
        public void onRemove(int[] which) 
        {
        	ExpandableListAdapter adapter = m_list.getExpandableListAdapter();
        	if (adapter instanceof ShoppingListAdapter)
        	{
        		((ShoppingListAdapter)adapter).onRemove(which);
            	// Only the visible rows are redrawn after removal.
            	m_list.invalidateViews();
        	}
        }
    };

    /**
     * When the drag starts and stops and when it moves.
     */
    private DragListener mDragListener = new DragListener() 
    {
        int backgroundColor = Color.WHITE;
        int defaultBackgroundColor;
        // The group the pointer was last over; -1 before the first move, so the first group
        // entered can be expanded.
        int curGroup = -1;
        
        public void onDrag(int x, int y, ExpandableListView listView)
        {
        	int position = listView.pointToPosition(x,y);
        	// Converts the flat row index into a packed group/child position, so the type check
        	// below can tell headers from children.
        	long longposition = listView.getExpandableListPosition(position);
        	int type = ExpandableListView.getPackedPositionType(longposition);
        	if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD)
        	{
	            int groupPosition = ExpandableListView.getPackedPositionGroup(longposition);
	            int childPosition = ExpandableListView.getPackedPositionChild(longposition);
	            Log.d("Test", "group: " + groupPosition + " and child: " + childPosition);
	            // Recording the child's group means that moving from a child up onto its own
	            // header does not call `expandGroup` again.
	            curGroup = groupPosition;
        	}
        	else if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP)
        	{
        		int groupPosition = ExpandableListView.getPackedPositionGroup(longposition);
	            Log.d("Test", "group: " + groupPosition);
	            // Expand a group when dragging over it
	            if (curGroup != groupPosition)
	            {
	            	// Expands only when entering a different group. For example, pointer over
	            	// group 2's children, then group 2's header: `curGroup` is already 2, so
	            	// nothing happens.
	            	listView.expandGroup(groupPosition);
	            }
	            curGroup = groupPosition;
        	}
        	// Scroll when dragging at the edges of the visible area
        	if (listView.getLastVisiblePosition() == position)
        	{
        		// Scrolls one row when the pointer sits on an edge row. For example, with rows 10
        		// to 17 visible and the pointer on 17, it scrolls to 18; on 10, it scrolls to 9.
        		listView.smoothScrollToPosition(position + 1);
   			}
    		else
    		if (listView.getFirstVisiblePosition() == position)
    		{
    			listView.smoothScrollToPosition(position - 1);
    		}
        }
        
        public void onStartDrag(View itemView, int[] which, ExpandableListView listView)
        {
        	ExpandableListAdapter adapter = m_list.getExpandableListAdapter();
        	if (adapter instanceof ShoppingListAdapter)
        	{
        		((ShoppingListAdapter)adapter).setDragItem(which);
            	m_list.invalidateViews();
        	}
        }

        public void onStopDrag(View itemView, int[] which, ExpandableListView listView)
        {
           	ExpandableListAdapter adapter = m_list.getExpandableListAdapter();
        	if (adapter instanceof ShoppingListAdapter)
        	{
         	}
        }
    };
}
