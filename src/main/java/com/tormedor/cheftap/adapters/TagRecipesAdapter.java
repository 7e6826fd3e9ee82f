package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.ui.recipelist.RecipeListFragment;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Read-only list of the shared recipe data showing photo, title and tags.
 */
public class TagRecipesAdapter extends BaseAdapter {

    // Our recipe data
    private final RecipeAdapter m_adapter = RecipeListFragment.getAdapter();
    // Observer for m_adapter, forwards its change events to this adapter
    private final DataSetObserver m_observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
        @Override
        public void onInvalidated() {
            notifyDataSetInvalidated();
        }
    };

    private final HashMap<ImageView, Photo> m_photoQueue = new HashMap<>();

    public TagRecipesAdapter(Context context) {
        // Clearing the shared adapter's subset affects every other view of it too.
        m_adapter.clearSubset();
        // Callers must call unregisterObserver when done, or the shared adapter keeps calling into
        // this one.
        m_adapter.registerDataSetObserver(m_observer);
    }

    public void unregisterObserver() {
        m_adapter.unregisterDataSetObserver(m_observer);
    }


    /**
     * Subclass method - adjust the adapter to only show recipes that have no tags
     */
    public void showUntagged() {
        ArrayList<Tag> untagged = new ArrayList<>();
        untagged.add(new Tag("Untagged", "Untagged"));
        // Replaces the shared subset with the single "Untagged" tag, for all views of the shared
        // adapter.
        m_adapter.setTags(untagged, RecipeAdapter.FILTER_OR);
    }

    public void showAll() {
        m_adapter.clearSubset();
    }

    @Override
    public int getCount() {
        return m_adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return m_adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Position ids are not stable when the data changes.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.tag_recipes_list_item,
                    null);
        }

        RecipeListItem item = (RecipeListItem) m_adapter.getItem(position);

        // Photo data - the slow part of the list. Photos can get loaded later.
        ImageView photoImgView = (ImageView) ViewHolder.get(convertView, R.id.image);
        Photo value = item.getPhoto();

        // Keep the image space reserved even when there is no photo.
        if (value != null) {
            photoImgView.setVisibility(View.VISIBLE);
        } else {
            photoImgView.setVisibility(View.INVISIBLE);
        }

        // Delayed load the image.
        schedulePhoto(photoImgView, value);

        // Field: Recipe Title
        TextView text = (TextView) ViewHolder.get(convertView, R.id.title);
        text.setText(item.getTitle());

        // Field: Descriptive Tags
        text = (TextView) ViewHolder.get(convertView, R.id.tags);
        text.setText(item.getTagsString());

        return convertView;
    }

    private void schedulePhoto(ImageView image, Photo photo) {

        // Set up this photo_data to be scheduled later.
        synchronized (m_photoQueue) {
            // The latest request per view wins. A null entry cancels any earlier pending load for
            // that view.
            m_photoQueue.put(image, photo);
        }

        if (photo != null) {
            try {
                String str = (String)image.getTag();
                // The view's tag holds the id of the photo last started on it. When the id
                // matches, no reload starts.
                if(str == null || !str.equals(photo.getId())) {
                    image.setImageBitmap(null);
                    image.setTag(photo.getId());
                    // SERIAL_EXECUTOR runs thumbnail loads one at a time, in the order they were
                    // scheduled.
                    new PhotoLoader(photo).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, image);
                }
            } catch(Throwable e) {
                Log.w("TagBulkRecipeAdapter", e);
            }
        } else {
            image.setTag(null);
        }
    }

    private class PhotoLoader extends AsyncTask<ImageView, Void,
            RoundedBitmapDrawable> {

        private final Photo m_photo;
        private ImageView m_view;

        public PhotoLoader(Photo p) {
            m_photo = p;
        }

        protected RoundedBitmapDrawable doInBackground(ImageView... views) {
            // Just use the first view.
            m_view = views[0];

            // See if we still want this data before loading.
            synchronized (m_photoQueue) {
                // Skips loading when the view has since been bound to a different Photo (id
                // comparison).
                Photo queued = m_photoQueue.get(views[0]);
                if (queued == null || !m_photo.getId().equals(queued.getId()))
                    return null;
            }

            return PhotoCache.getThumbnail(m_view.getContext(), m_photo, m_view.getWidth());
        }

        protected void onPostExecute(RoundedBitmapDrawable result) {
            // Skip null photo_data - the view may have moved on to another photo.
            if (result == null)
                return;

            // See if we still want this data before displaying
            boolean show;
            synchronized (m_photoQueue) {
                // Checked again on the UI thread, since the row may have been rebound during the
                // load.
                Photo queued = m_photoQueue.get(m_view);
                show = queued != null && m_photo.getId().equals(queued.getId());
            }

            // Display the image.
            if (show)
                m_view.setImageDrawable(result);
        }
    }
}
