package com.tormedor.cheftap.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.utils.PhotoCache;

import java.util.ArrayList;

/**
 * A lightweight photo adapter, showing each photo as a cropped image.
 * <p>
 * The photos can be replaced with setPhotos.
 */
public class PhotoAdapter extends BaseAdapter {

    /** The photos shown by the adapter. */
    private ArrayList<Photo> m_photos;

    /**
     * Create the adapter with the given photos.
     * <p>
     * This does not reorder the photos, so specify them in the proper order.
     *
     * @param photos The images to be displayed.
     */
    public PhotoAdapter(ArrayList<Photo> photos) {
        // The list is held by reference. If the caller changes it afterwards, the caller must
        // still trigger a redraw.
        m_photos = photos;
    }

    /**
     * Swaps in a new list and redraws. getCount and getView read the list on every call.
     */
    public void setPhotos(ArrayList<Photo> photos) {
        m_photos = photos;
        this.notifyDataSetChanged();
    }

    /**
     * Get the number of items.
     *
     * @return See {@link BaseAdapter#getCount()}
     */
    @Override
    public int getCount() {
        return m_photos.size();
    }

    /**
     * Get the photo at the position, or null if there are no photos.
     *
     * @param position the position in the list.
     * @return See {@link BaseAdapter#getItem(int)}
     */
    @Override
    public Object getItem(int position) {
        // An empty list returns null. Any other out-of-range position throws from ArrayList.get.
        if (m_photos.size() == 0)
            return null;

        return m_photos.get(position);
    }

    /**
     * Get the item id, which is the position in the list.
     *
     * @param position the position in the list.
     * @return See {@link BaseAdapter#getItemId(int)}
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Make an image view for each photo.
     *
     * @param position the position in the list.
     * @param v (Optional) a layout that this view can repurpose if available.
     * @param parent used for its context.
     * @return See {@link BaseAdapter#getView(int, View, ViewGroup)}
     */
    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Recycle the view if possible
        ImageView photoView = (ImageView) v;

        // Otherwise, make one
        if (photoView == null) {
            // Layout, crop and padding are set only when the view is created. Recycled views
            // already carry them, so only the image changes below.
            photoView = new ImageView(parent.getContext());
            photoView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            photoView.setPadding(0, 0, 0, 0);
        }

        // Set the right image
        photoView.setImageDrawable(PhotoCache.getMainRaw(parent.getContext(), m_photos.get(position)));

        return photoView;
    }
}
