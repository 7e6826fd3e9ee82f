/*
 * Callbacks for dragging an item in an ExpandableListView: start, each position change, and stop.
 */
package com.tormedor.cheftap.widgets;

import android.view.View;
import android.widget.ExpandableListView;

public interface DragListener {
    public void onDrag(int x, int y, ExpandableListView listView);
    public void onStartDrag(View itemView, int[] itemLocation, ExpandableListView listView);
    public void onStopDrag(View itemView, int[] itemLocation, ExpandableListView listView);
}
