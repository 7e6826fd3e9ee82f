package com.tormedor.cheftap.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.utils.ViewHolder;

/**
 * A list adapter for displaying the sort options in the main toolbar.
 * <p>
 * The adapter displays a two-line items for both the action bar (see getView) and the dropdown
 * (see getDropDownView).  The current sort order is provided via setCurrentSort, to indicate which
 * item shows up in the toolbar.
 * <p>
 * This does not get affected by screen rotation or hibernation because it uses factory-provided
 * (i.e., res/values) lists as its data source.
 */
public class MainNavAdapter extends BaseAdapter {

    /** A reference to the activity used for the recipe count and strings */
    private final MainActivity m_activity;

    /** The items for the list, loaded from resources */
    private final String[] m_items;

    /**
     * The current sort order, shown in the action bar.
     */
    private int m_curSort = 1;

    /**
     * Set the current sort mode and redraw.
     *
     * @param sort The sort flag.
     */
    public void setCurrentSort(int sort)
    {
        // The value is used as an index into m_items in getView, so it must be between 0 and
        // getCount() - 1. Until this is called, index 1 is shown.
        m_curSort = sort;
        this.notifyDataSetChanged();
    }

    /**
     * Create this adapter.
     *
     * @param activity The activity providing the resources and recipe count.
     */
    public MainNavAdapter(MainActivity activity) {
        m_activity = activity;
        // The items come from a resource array, so the count is fixed for the life of the adapter.
        m_items = activity.getResources().getStringArray(R.array.main_nav_items);
    }

    /**
     * Get the number of items.
     *
     * @return See {@link BaseAdapter#getCount()}
     */
    @Override
    public int getCount() {
        return m_items.length;
    }

    /**
     * Get the item at the sort index.
     *
     * @param position The sort value, which is the position in the list.
     * @return See {@link BaseAdapter#getItem(int)}
     */
    @Override
    public Object getItem(int position) {
        return m_items[position];
    }

    /**
     * Get the sort value, which is the position in the list.
     *
     * @param position the position in the list.
     * @return See {@link BaseAdapter#getItemId(int)}
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Get a view for the action bar.
     *
     * @param position what position in the list this view represents
     * @param convertView ignored; a new view is always inflated.
     * @param parent used for its context.
     * @return See {@link BaseAdapter#getView(int, View, ViewGroup)}
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is never reused, so every call inflates a new view. Position is also
        // ignored, because the toolbar always shows the current sort rather than the tapped row.
        View dropDownItem = View.inflate(parent.getContext(), R.layout.main_nav_item_actionbar, null);

        // The count is read on every draw, so the title stays current. With 12 recipes it reads as
        // the all-recipes string followed by " (12)".
        int count = m_activity.getRecipeCount();
        TextView textView = (TextView) dropDownItem.findViewById(R.id
                .title);
        textView.setText(m_activity.getString(R.string.recipe_list_all_recipes)
                + " (" + count + ")");

        textView = (TextView) dropDownItem.findViewById(R.id.current_sort);
        textView.setText(m_items[m_curSort]);

        return dropDownItem;
    }

    /**
     * Creates and renders a view for a particular position in the drop down.
     *  The item will be displayed differently based on the position of the item in the list.
     *
     * @param position what position in the list this view represents
     * @param convertView (Optional) a layout that this view can repurpose if available.
     * @param parent which is rendering this view so that it can look up global attributes.
     * @return See {@link BaseAdapter#getDropDownView(int, View, ViewGroup)}
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // A view is inflated only when there is none to recycle. Otherwise the recycled view is
        // filled in place.
        if (convertView == null)
            convertView = View.inflate(parent.getContext(), R.layout.main_nav_item, null);

        // Cache references to each item
        TextView textView = (TextView) ViewHolder.get(convertView, R.id.text);
        textView.setText(m_items[position]);

        View divider = ViewHolder.get(convertView, R.id.divider);

        // Positions 0 and 6 are section headers with a visible divider
        if ((position == 0) || (position == 6)) {
            int cHeader = parent.getContext().getResources().getColor(android.R.color.white);
            textView.setTextColor(cHeader);
            divider.setBackgroundColor(cHeader);
        }
        // Otherwise, format as a regular item
        else {
            // Both branches set the text and divider colors. A recycled view keeps the colors from
            // its previous position, so skipping either call would leave a header's divider
            // showing on a regular row.
            int cNotHeader = parent.getContext().getResources().getColor(android.R.color.white);
            int cNotDivider = parent.getContext().getResources().getColor(android.R.color
                    .transparent);
            textView.setTextColor(cNotHeader);
            divider.setBackgroundColor(cNotDivider);
        }

        return convertView;
    }
}
