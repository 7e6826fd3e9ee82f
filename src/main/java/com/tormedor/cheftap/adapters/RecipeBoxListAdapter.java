/*
 * Shows each recipe box stored in the database as a list row with its name and, when one is
 * recorded, its last sync time. The box list is read once in the constructor, so boxes added or
 * changed later only appear in a newly built adapter.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.ui.boximport.RecipeBoxInfo;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;

public class RecipeBoxListAdapter extends BaseAdapter {

    final Context m_context;
    final ArrayList<RecipeBoxInfo> m_boxes;

    public RecipeBoxListAdapter(Context context) {
        m_context = context;
        m_boxes = ChefTapDBAdapter.getInstance(context).getRecipeBoxes();
    }

    @Override
    public int getCount() {
        return m_boxes.size();
    }

    @Override
    public Object getItem(int position) {
        return m_boxes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null)
            convertView = View.inflate(m_context, R.layout.recipe_box_list_item, null);

        TextView name = (TextView) ViewHolder.get(convertView, R.id.recipe_box_item_title);
        name.setText(m_boxes.get(position).getName());

        TextView synced = (TextView) ViewHolder.get(convertView, R.id.recipe_box_item_synced);
        String lastSync = m_boxes.get(position).getLastSync();
        // getLastSync must not return null here, since length() is called on it; an empty string
        // clears the field instead of showing the label with no time.
        if (lastSync.length() == 0)
            synced.setText("");
        else
            synced.setText(String.format(m_context.getString(R.string.recipe_box_list_item_last_sync), lastSync));

        return convertView;
    }
}
