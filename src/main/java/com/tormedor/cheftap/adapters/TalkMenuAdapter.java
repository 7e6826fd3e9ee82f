package com.tormedor.cheftap.adapters;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;

/**
 * An adapter for the talk menu items
 */
public class TalkMenuAdapter extends BaseAdapter {

    private ArrayList<TalkMenuItem> m_items;
    /**
     * Width and height are stored only for callers; getView never reads them. Both stay 0 until
     * set.
     */
    private int m_height = 0;
    private int m_width = 0;

    public TalkMenuAdapter(ArrayList<TalkMenuItem> items) {
        m_items = items;
    }

    /**
     * Set the presumed item height
     * @param height the height
     */
    public void setHeight(int height) {
        m_height = height;
    }

    /**
     * Getter for height
     * @return the current height in pixels
     */
    public int getHeight() {
        return m_height;
    }

    /**
     * Get the menu item with the specified key
     * @param key the key to look for
     * @return the TalkMenuItem with that key, or null if not found
     */
    public TalkMenuItem getItemWithKey(String key) {
        // Returns the first match in list order. A null key never matches, and an item whose own
        // key is null would throw.
        for(TalkMenuItem tmi: m_items) {
            if(tmi.getKey().equals(key)) {
                return tmi;
            }
        }
        return null;
    }

    /**
     * Set the presumed item width
     * @param width the width
     */
    public void setWidth(int width) {
        m_width = width;
    }

    /**
     * Getter for width
     * @return the current width in pixels
     */
    public int getWidth() {
        return m_width;
    }

    @Override
    public int getCount() {
        return m_items.size();
    }

    @Override
    public Object getItem(int position) {
        return m_items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = View.inflate(parent.getContext(), R.layout.talk_menu_item, null);
        }

        // Every attribute is set on every bind because a recycled row still shows the previous
        // item's indent, divider and background.
        TalkMenuItem item = m_items.get(position);

        //set whether or not there's an indent
        ViewHolder.get(v, R.id.talk_menu_item_indent).setVisibility(item.isIndent() ? View.VISIBLE : View.GONE);

        //set the text
        TextView tv = (TextView) ViewHolder.get(v, R.id.talk_menu_item_text);
        tv.setText(item.getText());

        //show the divider if needed
        View divider = ViewHolder.get(v, R.id.talk_menu_item_divider);
        // INVISIBLE rather than GONE keeps the divider's space, so rows with and without a divider
        // lay out alike.
        divider.setVisibility(item.isDivider() ? View.VISIBLE : View.INVISIBLE);

        //set the background for whether or not this item is "current"
        if(item.isHighlighted()) {
            v.setBackgroundResource(R.drawable.green_rounded_rectangle);
        } else {
            // Reset explicitly so a recycled row does not keep an earlier item's highlight.
            v.setBackgroundColor(Color.TRANSPARENT);
        }

        return v;
    }
}
