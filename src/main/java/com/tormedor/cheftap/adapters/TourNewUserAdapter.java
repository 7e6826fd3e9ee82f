package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.utils.ViewHolder;

public class TourNewUserAdapter extends BaseAdapter {

    private final Context m_context;
    private final TypedArray m_images;

    /**
     * Constructor.
     * @param ctx
     */
    public TourNewUserAdapter(Context ctx) {
        m_context = ctx;
        // Kept for the adapter's lifetime, because getCount and getView read it on every call.
        m_images = ctx.getResources().obtainTypedArray(R.array.tour_new_image);
    }

    /**
     * Number of pages - one per entry in the tour image array.
     * @return - number of pages
     */
    @Override
    public int getCount() {
        return m_images.length();
    }

    /**
     * Item ID - just the index
     * @param position - index
     * @return - identifier of the item
     */
    @Override
    public long getItemId(int position) {
        // One page per array entry, so the index is the id.
        return position;
    }

    /**
     * Display item.
     * @param position - adapter position
     * @return - a newly inflated view showing the tour image for the position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflate and get an anchor for the list_item
        convertView = View.inflate(parent.getContext(), R.layout.tour_item, null);

        // Example image
        ImageView img = (ImageView) ViewHolder.get(convertView, R.id.tour_image);
        // A resource id of 0 means the entry has no drawable. The image is then GONE, freeing its
        // space.
        int val = m_images.getResourceId(position,0);
        if (val != 0) {
            img.setImageDrawable(m_images.getDrawable(position));
            img.setVisibility(View.VISIBLE);
        } else {
            img.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * There are no backing item objects.
     * @return - always null
     */
    @Override
    public Object getItem(int i) {
        // Pages are identified only by index. Callers must not expect an item object.
        return null;
    }
}
