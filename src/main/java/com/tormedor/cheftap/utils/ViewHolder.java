package com.tormedor.cheftap.utils;

import android.util.SparseArray;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A plain RecyclerView holder for an item view, and get(), which finds a child of a list row
 * once and keeps it in the row's tag for the next time the row is reused.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }

    /**
     * @return the child of view with the given id, or null. A row whose tag is already something
     * else is searched each time, and its tag is left alone.
     */
    @SuppressWarnings("unchecked")
    public static <T extends View> T get(View view, int id) {
        Object tag = view.getTag();
        if (tag == null) {
            tag = new SparseArray<View>();
            view.setTag(tag);
        } else if (!(tag instanceof SparseArray)) {
            return (T) view.findViewById(id);
        }
        SparseArray<View> children = (SparseArray<View>) tag;
        View child = children.get(id);
        if (child == null) {
            child = view.findViewById(id);
            children.put(id, child);
        }
        return (T) child;
    }
}
