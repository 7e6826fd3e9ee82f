package com.tormedor.cheftap.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * An adapter for use in a gridview display of photos
 */
public class PhotoGridAdapter extends BaseAdapter {

    private ArrayList<Photo> m_photos;
    private boolean m_deleteMode = false;
    /**
     * Selections are keyed by photo ID, not grid position. An entry can hold false once its box is
     * unchecked. The map is emptied whenever the list is replaced or delete mode turns off.
     */
    private HashMap<String, Boolean> m_checked = new HashMap<>();

    public PhotoGridAdapter(ArrayList<Photo> photos) {
        m_photos = photos;
    }

    /**
     * Update photos in the adapter and clear all current selections
     * @param photos the new list of photos
     */
    public void setPhotos(ArrayList<Photo> photos) {
        m_photos = photos;
        m_checked.clear();
        m_deleteMode = false;
        notifyDataSetChanged();
    }

    /**
     * Set the deletion mode on or off
     * @param delete true if deletion mode is on (to turn on checkboxes)
     */
    public void setDeleteMode(boolean delete) {
        // Only a real change clears selections or redraws, so repeating the same mode keeps the
        // boxes the user has checked.
        if(m_deleteMode != delete) {
            m_deleteMode = delete;
            if(!m_deleteMode) {
                m_checked.clear();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Get the list of selected photo IDs
     * @return the list of photo IDs
     */
    public ArrayList<String> getDeletedIds() {
        // Only entries still holding true are returned, in no fixed order. The result is empty if
        // nothing is checked or delete mode is off.
        ArrayList<String> ids = new ArrayList<>();
        for(Map.Entry<String, Boolean> item: m_checked.entrySet()) {
            if(item.getValue()) {
                ids.add(item.getKey());
            }
        }
        return ids;
    }


    @Override
    public int getCount() {
        return m_photos.size();
    }

    @Override
    public Object getItem(int position) {
        return m_photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the ID, so IDs refer to a different photo after setPhotos
        // replaces the list.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // Inflated without a parent, so the grid layout params and padding are applied by hand
            // below.
            v = View.inflate(parent.getContext(), R.layout.photo_grid_item, null);
            int width = AbsListView.LayoutParams.WRAP_CONTENT;
            int height = AbsListView.LayoutParams.WRAP_CONTENT;
            v.setLayoutParams(new AbsListView.LayoutParams(width, height));
            // Padding is in raw pixels, not density-independent units.
            int padding = 8;
            v.setPadding(padding, padding, padding, padding);
        }

        //show the main photo frame differently
        View frame = ViewHolder.get(v, R.id.photo_grid_item_frame);
        if(m_photos.get(position).isMain()) {
            frame.setBackgroundResource(R.drawable.rectangle_picture_frame_green);
        } else {
            frame.setBackgroundResource(R.drawable.rectangle_picture_frame);
        }

        //get the thumbnail image and put it in the view
        ImageView thumb = (ImageView) ViewHolder.get(v, R.id.photo_grid_item_image);
        thumb.setImageDrawable(PhotoCache.getThumbnail(m_photos.get(position)));

        CheckBox check = (CheckBox) ViewHolder.get(v, R.id.photo_grid_item_delete);
        if(m_deleteMode) {
            check.setVisibility(View.VISIBLE);
            // The listener is replaced before setChecked runs below. A recycled view's old
            // listener would otherwise record this photo's state under the previous photo's ID.
            // Restoring the state fires this listener, which stores the same value back for this
            // photo (false if it had no entry).
            check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    m_checked.put(m_photos.get(position).getId(), isChecked);
                }
            });
            Boolean checked = m_checked.get(m_photos.get(position).getId());
            if(checked == null) {
                check.setChecked(false);
            } else {
                check.setChecked(checked);
            }
        } else {
            check.setVisibility(View.GONE);
        }

        return v;
    }
}
