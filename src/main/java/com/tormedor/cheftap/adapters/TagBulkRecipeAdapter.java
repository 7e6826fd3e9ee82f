package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.ui.recipelist.RecipeListFragment;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Shallow wrapper around the shared RecipeAdapter that lets the user tag or untag recipes in
 * bulk with a single tag. It shares the data model, so changes to that model show up here too.
 */
public class TagBulkRecipeAdapter extends BaseAdapter {

    // Our recipe data
    private final RecipeAdapter m_adapter;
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

    final Context m_context;
    final Tag m_tag;

    // Latest photo requested for each image view.
    private final HashMap<ImageView, Photo> m_photoQueue = new HashMap<>();

    /**
     * Constructor.
     *
     * @param context - Context used to access the database and photos
     * @param t - the tag to add to or remove from recipes
     */
    public  TagBulkRecipeAdapter(Context context, Tag t) {
        m_context = context;
        m_tag = t;

        // Initialize the listener.
        m_adapter = RecipeListFragment.getAdapter();
        // Because the RecipeAdapter is shared, clearing its subset here also resets what every
        // other view of it shows.
        m_adapter.clearSubset();
        // Every caller must call unregisterObserver when done. Otherwise the shared adapter keeps
        // calling into this one and holding a reference to it.
        m_adapter.registerDataSetObserver(m_observer);
    }

    public void unregisterObserver() {
        m_adapter.unregisterDataSetObserver(m_observer);
    }

    /**
     * Subclass method - adjust the adapter to only show recipies that have no tags
     */
    public void showUntagged() {
        ArrayList<Tag> untagged = new ArrayList<>();
        untagged.add(new Tag("Untagged", "Untagged"));
        // The shared adapter's subset becomes the one "Untagged" tag. Like clearSubset, this
        // changes the list for every view that uses the shared adapter.
        m_adapter.setTags(untagged, RecipeAdapter.FILTER_OR);
    }

    public void showAll() {
        m_adapter.clearSubset();
    }

    /**
     * Called by the ListView frame work to get the number of items.
     * @return the total number of items
     */
    @Override
    public int getCount() {
        return m_adapter.getCount();
    }

    /**
     * Called by the ListView frame work to get a single item, for a given position.
     * @param position - location of the item, [0 - getCount())
     * @return a ListItem at the location
     */
    @Override
    public Object getItem(int position) {
        return m_adapter.getItem(position);
    }

    /**
     * Called by the list view framework to get the item id, for a given position.
     * @param position - location of the item, [0 - getCount())
     * @return the item id at the location
     */
    @Override
    public long getItemId(int position) {
        // Ids are list positions, so the same recipe can get a different id after the data
        // changes.
        return position;
    }

    /**
     * Gets a full View for a list item.
     * @param position - the location of the list item
     * @param convertView - the (possibly recycled) View for the recipe item at the position
     * @param parent - the list view that the item will belong to
     * @return a View with fields matching the list item type
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(parent.getContext(), R.layout.tag_bulk_recipe_list_item,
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

        TextView text;

        // Recipe Title
        text = (TextView) ViewHolder.get(convertView, R.id.title);
        text.setText(item.getTitle());

        // Checkbox
        CheckBox check = (CheckBox) ViewHolder.get(convertView, R.id.check_recipe);
        // The listener is replaced on each bind and set before setChecked below. Restoring the box
        // state therefore also runs it. It saves only when addTag or removeTag reports a change.
        check.setOnCheckedChangeListener(
                (buttonView, isChecked) -> {
                    // The item is looked up again at click time instead of captured at bind time.
                    // If the position no longer holds an item, nothing happens.
                    RecipeListItem item1 = (RecipeListItem) m_adapter.getItem(position);
                    if (item1 == null)
                        return;
                    // Add or remove the tag on the recipe and save it if it changed.
                    Recipe recipe = ChefTapDBAdapter.getInstance(m_context).getRecipeNoItems(
                            item1.getId(), false);
                    boolean result = isChecked ? recipe.addTag(m_tag) : recipe.removeTag(m_tag);
                    if (result)
                        ChefTapDBAdapter.getInstance(m_context).saveRecipeNoItems(recipe);
                    // The row's item takes the saved recipe, so a redraw finds the tag it now has.
                    item1.setRecipe(recipe);
                }
        );
        // binarySearch needs getTags() sorted in Tag's natural order. Any result of 0 or more
        // means the recipe already has the tag.
        boolean outcome = Collections.binarySearch(item.getTags(), m_tag) > -1;
        check.setChecked(outcome);
        // A tap anywhere on the row flips the checkbox, which runs the listener above.
        convertView.setOnClickListener(view -> {
            CheckBox select = (CheckBox) ViewHolder.get(view, R.id.check_recipe);
            select.setChecked(!select.isChecked());
        });

        return convertView;
    }

    /**
     * Delayed loader of Photo data. Images are found/loaded on a background thread,
     * then displayed when they are ready.
     * @param image - desired ImageView view to display in
     * @param photo - the photo we want loaded (can be null)
     */
    private void schedulePhoto(ImageView image, Photo photo) {

        // Set up this photo_data to be scheduled later.
        synchronized (m_photoQueue) {
            // The latest request per view wins. A null photo is stored too, so a load still
            // pending for this view's earlier photo is dropped.
            m_photoQueue.put(image, photo);
        }

        if (photo != null) {
            try {
                String str = (String)image.getTag();
                // The view's tag holds the id of the photo last started on it. When the id
                // matches, no second load starts.
                if(str == null || !str.equals(photo.getId())) {
                    // Clears the recycled row's old picture so it does not show the previous
                    // recipe's photo while the new one loads.
                    image.setImageBitmap(null);
                    image.setTag(photo.getId());
                    // THREAD_POOL_EXECUTOR lets several thumbnails load in parallel. Completion
                    // order is not fixed, which is why the queue check below is needed.
                    new PhotoLoader(photo).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, image);
                }
            } catch(Throwable e) {
                // Failures are only logged, so one bad photo cannot break building the row.
                Log.w("TagBulkRecipeAdapter", e);
            }
        } else {
            // No load is started for this view now, so a later bind must start its own.
            image.setTag(null);
        }
    }

    /**
     * Async Task to load a recipe photo thumbnail.
     */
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
                // Skips the load when the view has since been bound to a different photo. The
                // comparison is by id, not by reference.
                Photo queued = m_photoQueue.get(views[0]);
                if (queued == null || !m_photo.getId().equals(queued.getId()))
                    return null;
            }

            return PhotoCache.getThumbnail(m_context, m_photo, m_view.getWidth());
        }

        protected void onPostExecute(RoundedBitmapDrawable result) {
            // Skip null photo_data - the view may have moved on to another photo.
            if (result == null)
                return;

            // See if we still want this data before displaying
            boolean show;
            synchronized (m_photoQueue) {
                // Checked again on the UI thread, because the row may have been rebound while the
                // thumbnail loaded.
                Photo queued = m_photoQueue.get(m_view);
                show = queued != null && m_photo.getId().equals(queued.getId());
            }

            // Display the image.
            if (show)
                m_view.setImageDrawable(result);
        }
    }
}
