/*
 * Backs a recipe list or grid with three layered lists: every recipe the subclass loads, an
 * optional search subset of it, and the displayed list after tag or now-cooking filtering. A layer
 * with no filter of its own is the very same list object as the layer below it, so identity checks
 * tell whether a filter is active. Most mutators first check that they run on the main thread.
 * resort rebuilds the displayed list in a fixed order: tag filter over the search list, then sort,
 * then the now-cooking filter. Row binding writes favorite and done changes to the database and
 * loads thumbnails through PhotoCache, and a static factory maps filter ids to subclasses.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.sync.SyncAdapter;
import com.tormedor.cheftap.ui.recipedisplay.RecipeActivity;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.Executor;

public abstract class RecipeAdapter extends BaseAdapter {
    private static final String LOG_TAG = "RecipeAdapter";

    /**
     * Tag match modes for setTags: AND keeps a recipe only if it carries every selected tag, OR
     * keeps it if it carries any one.
     */
    public static final int FILTER_AND = 0;
    public static final int FILTER_OR = 1;

    public static final int VIEW_MODE_NORMAL = 0;
    public static final int VIEW_MODE_DELETE = 1;
    public static final int MODE_LIST = 0;
    public static final int MODE_PICTURE = 1;
    /**
     * Shared by every adapter instance because it is static; it runs photo work one task at a
     * time.
     */
    public static final Executor PHOTO_DOWNLOAD_EXECUTOR = new PhotoDownloadSerialExecutor();
    /**
     * Passed unchanged to subclasses; the factory makes sure it holds at least one entry, adding
     * "" if it is empty.
     */
    protected final ArrayList<String> m_subFilter;
    protected Context m_context;
    protected int m_tagSortType = FILTER_AND;
    private GridView m_gridView;
    private ArrayList<Tag> m_tags;
    private int m_mode = MODE_LIST;
    private int m_viewMode = VIEW_MODE_NORMAL;
    /**
     * The comparator last given to sort, reused by resort; null means the items' natural ordering.
     */
    private Comparator<RecipeListItem> m_curFilter = null;
    /**
     * The master list: never reassigned after construction, only mutated in place, and the object
     * the other two lists point back to when unfiltered.
     */
    private final ArrayList<RecipeListItem> m_fullRecipeList;
    /**
     * What getView shows: m_fullRecipeList, m_searchList, a tag-filtered or now-cooking copy, or
     * another adapter's full list after copyRecipes.
     */
    private ArrayList<RecipeListItem> m_recipeList;
    private ArrayList<RecipeListItem> m_searchList;
    /**
     * Set to the clicked position when a recipe is opened from a row or cell.
     */
    public int lastPosition;
    /**
     * An empty array used only as a monitor object; just copyRecipes and clearRecipeList lock on
     * it.
     */
    private final Object[] m_recipeListLock = {};
    /**
     * Maps each ImageView to the photo it should currently show; PhotoLoader reads it before and
     * after loading, so a recycled view never receives a stale image.
     */
    private final HashMap<ImageView, Photo> m_photoQueue = new HashMap<>();

    private boolean m_nowCooking = false;


    // @param mode - picture or list mode
    public RecipeAdapter(ArrayList<String> subFilter, Context context, int mode, int tagSortType) {
        this.m_tags = new ArrayList<>();
        this.lastPosition = 0;
        this.m_gridView = null;

        m_mode = mode;
        m_context = context;
        m_subFilter = subFilter;
        m_tagSortType = tagSortType;
        // loadRecipeList runs inside this constructor, before any subclass field initializers, so
        // an override can rely only on the fields set just above. A null result becomes an empty
        // list, and all three list references start as that same object.
        ArrayList<RecipeListItem> loadRecipes = loadRecipeList();
        m_fullRecipeList = loadRecipes == null ? new ArrayList<>() : loadRecipes;
        m_searchList = m_fullRecipeList;
        m_recipeList = m_fullRecipeList;
    }

    protected abstract ArrayList<RecipeListItem> loadRecipeList();

    public void setGridView(GridView gridView) {
        m_gridView = gridView;
    }

    public void setActivity(AppCompatActivity context) {
        m_context = context;
    }

    public Context getContext() {
        return m_context;
    }

    // Shares the other adapter's full list object instead of copying it.
    public void copyRecipes(RecipeAdapter other) {
        // After this, sorting this adapter sorts the other adapter's full list in place, because
        // the object is shared.
        throwIfNotUiThread();
        synchronized (m_recipeListLock) {
            m_recipeList = other.m_fullRecipeList;
        }
        notifyDataSetChanged();
    }

    public void setSearchResults(RecipeAdapter currentFilter) {
        throwIfNotUiThread();

        // With no adapter given, a fresh last-search adapter is built, which loads its own recipe
        // list. resort then reapplies tags and order on top of the new search subset.
        if (currentFilter == null)
            currentFilter = RecipeAdapter.getAdapter("com.cheftap.filter_last_search", null, m_context, m_gridView, getMode());

        m_searchList = currentFilter.m_fullRecipeList;
        resort();
        notifyDataSetChanged();
    }

    public void clearSearch() {
        throwIfNotUiThread();
        m_searchList = m_fullRecipeList;
        resort();
        notifyDataSetChanged();
    }

    public String getSearchQuery() {
        throwIfNotUiThread();
        // A search is active only while m_searchList is a separate object. The query text comes
        // from the LastSearch preference, with "" if it is unset; the method returns null when no
        // search is active.
        return (m_searchList != m_fullRecipeList ? Preferences.getDefaultSharedPreferences(m_context, true).getString("LastSearch", "") : null);
    }

    public boolean showingSubset() {
        throwIfNotUiThread();
        return m_recipeList != m_fullRecipeList;
    }

    public boolean updateRecipe(RecipeListItem recipeListItem) {
        throwIfNotUiThread();
        Log.i(LOG_TAG, "Updating recipe:"+recipeListItem.getTitle()+" id:" + recipeListItem.getId());
        boolean full = false;
        boolean search = false;
        boolean recipe = false;

        {
            // Replace the item with the same id in place, keeping its position; if no item has
            // that id it is appended at the end.
            for(int i = 0; i < m_fullRecipeList.size(); ++i) {
                if(recipeListItem.getId().equals(m_fullRecipeList.get(i).getId())) {
                    full = true;
                    m_fullRecipeList.set(i, recipeListItem);
                    break;
                }
            }
        }
        if(!full){
            m_fullRecipeList.add(recipeListItem);
        }

        // An updated recipe missing from the search subset may now match the search, so the search
        // is rebuilt later on the UI thread rather than during this call.
        if (m_searchList != m_fullRecipeList) {
            for (int i = 0; i < m_searchList.size(); ++i) {
                if (recipeListItem.getId().equals(m_searchList.get(i).getId())) {
                    search = true;
                    m_searchList.set(i, recipeListItem);
                    break;
                }
            }
            if (!search) {
                new Handler().post(() -> {
                    setSearchResults(null);
                });
            }
        }

        if (m_recipeList != m_searchList) {
            for (int i = 0; i < m_recipeList.size(); ++i) {
                if (recipeListItem.getId().equals(m_recipeList.get(i).getId())) {
                    recipe = true;
                    m_recipeList.set(i, recipeListItem);
                    break;
                }
            }
        }
        // The flags for lists that were skipped stay false, so this is true whenever any lookup
        // found nothing. For example, with no search active, search stays false and the method
        // returns true even though the recipe was replaced in the full list.
        return !full || !search || !recipe;
    }

    public boolean removeRecipe(String recipeListItemId) {
        throwIfNotUiThread();
        boolean full = false;
        boolean search = false;
        boolean recipe = false;

        {
            // Only the first item with the id is removed from each list, and only lists that are
            // separate objects are searched, so a shared list is not removed from twice.
            for(int i = 0; i < m_fullRecipeList.size(); ++i) {
                if(recipeListItemId.equals(m_fullRecipeList.get(i).getId())) {
                    full = true;
                    m_fullRecipeList.remove(i);
                    break;
                }
            }
        }

        if(m_searchList != m_fullRecipeList) {
            for(int i = 0; i < m_searchList.size(); ++i) {
                if(recipeListItemId.equals(m_searchList.get(i).getId())) {
                    search = true;
                    m_searchList.remove(i);
                    break;
                }
            }
            // Removing from the search subset triggers a rebuild of the search results on a later
            // pass of the UI thread.
            if(search) {
                new Handler().post(() -> {
                    setSearchResults(null);
                });
            }
        }

        if(m_recipeList != m_fullRecipeList){
            for(int i = 0; i < m_recipeList.size(); ++i) {
                if(recipeListItemId.equals(m_recipeList.get(i).getId())) {
                    recipe = true;
                    m_recipeList.remove(i);
                    break;
                }
            }
        }

        if(full || search || recipe) {
            Log.i(LOG_TAG, "Removed recipe:" + recipeListItemId);
        }
        return full || search || recipe;
    }

    public void clearRecipeList() {
        throwIfNotUiThread();
        synchronized (m_recipeListLock) {
            // All three references are collapsed onto the full list before it is cleared, so no
            // filtered copy keeps old items.
            m_recipeList = m_searchList = m_fullRecipeList;
            m_fullRecipeList.clear();
            m_nowCooking = false;
        }
    }

    public void resort() {
        throwIfNotUiThread();
        // The now-cooking flag is captured first because setTags replaces m_recipeList, which
        // drops the now-cooking subset. That filter is applied again only after sorting. When no
        // tags are set, the sort runs on the search or full list itself, so the now-cooking list
        // rebuilt from the full list keeps the sorted order.
        boolean nowCooking = isNowCooking();
        setTags(m_tags, m_tagSortType);
        sort(m_curFilter);
        if(nowCooking) {
            setNowCooking();
        }
    }

    public int getNowCookingCount() {
        // Counts over every loaded recipe, ignoring search and tag filters, and does not check the
        // thread.
        int nowCookingCount = 0;
        if (m_fullRecipeList != null) {
            for (RecipeListItem recipe : m_fullRecipeList) {
                if(recipe.getNowCooking() != null) {
                    ++nowCookingCount;
                }
            }
        }
        return nowCookingCount;
    }

    public void setNowCooking() {
        throwIfNotUiThread();
        ArrayList<RecipeListItem> tempList = new ArrayList<>();
        // Builds the subset from the full list, so any search or tag filter is dropped while
        // now-cooking is shown.
        for (RecipeListItem r : m_fullRecipeList) {
            if(r.getNowCooking() != null) {
                tempList.add(r);
            }
        }
        m_recipeList = tempList;
        notifyDataSetChanged();
        m_nowCooking = true;
    }

    public void clearNowCooking() {
        throwIfNotUiThread();
        if(m_recipeList != m_fullRecipeList) {
            // Restores the full unfiltered list; search and tag filters take effect again only at
            // the next resort.
            m_recipeList = m_fullRecipeList;
        }
        notifyDataSetChanged();
        m_nowCooking = false;
    }

    public boolean isNowCooking() {
        return m_nowCooking;
    }

    // Note: we preserve the existing sort order.
    public void setTags(ArrayList<Tag> tags, int sortType) {
        throwIfNotUiThread();

        // An empty tag list removes tag filtering entirely; it is not treated as a filter that
        // matches nothing.
        if(tags.size() == 0) {
            clearTags();
            return;
        }

        m_tagSortType = sortType;
        m_tags = tags;

        ArrayList<RecipeListItem> tempList = new ArrayList<>();

        HashMap<String, Boolean> tentative;
        tentative = new HashMap<>();

        for (RecipeListItem r : m_searchList) {
            boolean match = false;

            // A lookup of the current recipe's tag ids, reused across recipes to avoid allocating
            // one per recipe.
            tentative.clear();
            for (Tag rt : r.getTags()) {
                tentative.put(rt.getId(), true);
            }
            int matchCount = 0;
            for (Tag t : tags) {
                boolean tagMatch = tentative.get(t.getId()) != null;
                // A selected tag whose text equals its own id also counts as a match for recipes
                // that carry no tags at all. Example: tags A and B in AND mode, recipe tagged A
                // and C: matchCount reaches 1, never 2, so the recipe is excluded; in OR mode it
                // is kept at A.
                if(tagMatch || (tentative.size() == 0 && t.getTagText().equals(t.getId()))) {
                    if (sortType == FILTER_OR) {
                        match = true;
                        break;
                    } else {
                        ++matchCount;
                        // A duplicate in tags counts twice, so in AND mode [A, A] matches a recipe
                        // tagged only A.
                        if(matchCount == tags.size()) {
                            match = true;
                            break;
                        }
                    }
                }
            }

            if (match) {
                tempList.add(r);
            }
        }
        m_recipeList = tempList;
        notifyDataSetChanged();
    }

    public ArrayList<Tag> getTags() {
        return m_tags;
    }

    public void removeTag(String cat) {
        throwIfNotUiThread();

        // Remove category entirely!
        for (int i = m_tags.size() - 1; i > -1; --i) {
            Tag tag = m_tags.get(i);
            if (tag.getId().equals(cat)) {
                m_tags.remove(tag);
            }
        }
        setTags(m_tags, m_tagSortType);
    }

    public void clearTags() {
        throwIfNotUiThread();
        m_tags.clear();
        // Falls back to the search subset, or to the full list when no search is active.
        m_recipeList = m_searchList;
        notifyDataSetChanged();
    }

    public void clearSubset() {
        throwIfNotUiThread();

        m_recipeList = m_searchList = m_fullRecipeList;
        m_nowCooking = false;
        clearTags();
    }

    public void sort(Comparator<RecipeListItem> f) {
        throwIfNotUiThread();
        m_curFilter = f;
        try {
            if(f == null) {
                // Sorts the displayed list in place; when that is the same object as the search or
                // full list, those are reordered too. A comparator failure is logged and the list
                // is left as the sort left it.
                Collections.sort(m_recipeList);
            }else {
                Collections.sort(m_recipeList, f);
            }
        }catch(Throwable e) {
            Log.w(LOG_TAG, e);
        }
        notifyDataSetChanged();
    }

    public void setViewMode(int viewMode) {
        throwIfNotUiThread();
        m_viewMode = viewMode;
        // Resets every displayed item's delete mark, so a new delete mode starts with nothing
        // selected.
        for(RecipeListItem recipe : m_recipeList) {
            recipe.setDelete(false);
        }
        resort();
    }

    public int getViewMode() {
        return m_viewMode;
    }

    public void setMode(int mode) {
        throwIfNotUiThread();
        if (m_mode != mode) {
            m_mode = mode;
            resort();
        }
    }

    public int getMode() {
        return m_mode;
    }

    public ArrayList<String> getItemsToDelete() {
        ArrayList<String> deleteList = new ArrayList<>();
        for (RecipeListItem recipe : m_recipeList) {
            if (recipe.getDelete()) {
                deleteList.add(recipe.getId());
            }
        }
        return deleteList;
    }

    public void setItemsToDelete(ArrayList<String> deleteList) {
        throwIfNotUiThread();
        for (RecipeListItem recipe : m_recipeList) {
            for (String id : deleteList) {
                if (id.equals(recipe.getId())) {
                    recipe.setDelete(true);
                    break;
                }
            }
        }
    }

    // ============================================================================
    //         BaseAdapter
    // ============================================================================

    public int getCount() {
        return m_recipeList.size();
    }

    public Object getItem(int position) {
        // Returns null past the end instead of throwing, because the list can shrink before the
        // view asks again.
        if(m_recipeList.size() > position) {
            return m_recipeList.get(position);
        }
        return null;
    }

    public long getItemId(int position) {
        // The id is just the position, so ids do not follow a recipe when the list is re-sorted.
        return position;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    public View getView(final int position, View view, final ViewGroup parent) {
        if (m_mode == MODE_LIST) {
            return getViewList(position, view, parent);
        } else {
            return getViewPictures(position, view, parent);
        }
    }

    public View getViewPictures(final int position, View view, final ViewGroup parent) {
        final RecipeListItem recipeData;

        // Reuse view if possible
        if (!(view instanceof ConstraintLayout)) {
            view = View.inflate(m_context, R.layout.recipe_grid_item, null);
        }

        try {
            recipeData = m_recipeList.get(position);
        }catch(Throwable e) {
            notifyDataSetChanged();
            return new View(parent.getContext());
        }

        {
            ImageView thumb = ViewHolder.get(view, R.id.image);
            ViewGroup.LayoutParams params = thumb.getLayoutParams();

            if (m_gridView != null) {
                // Sets the image height to the grid's column width so each thumbnail is as tall as
                // its column is wide.
                int size = m_gridView.getColumnWidth();
                params.height = size;
            }
            schedulePhoto(thumb, recipeData.getPhoto(), recipeData.getTitle());
        }

        // Update the title
        {
            TextView title = ViewHolder.get(view, R.id.title);

            // The position is captured when the cell is bound; if the list changed since then, the
            // lookup may pick another recipe or throw, and the catch only refreshes the view.
            view.setOnClickListener((View v) -> {
                try {
                    RecipeListItem rd = m_recipeList.get(position);
                    Intent i = new Intent(m_context, RecipeActivity.class);
                    i.putExtra("com.cheftap.recipe_id", rd.getId());
                    m_context.startActivity(i);
                    lastPosition = position;
                } catch (Throwable e) {
                    Log.w(LOG_TAG, "UI out of sync with recipe list.", e);
                    notifyDataSetChanged();
                }
            });
            view.setOnLongClickListener(v -> false);
            title.setText(recipeData.getTitle());
        }

        {
            ImageButton done = ViewHolder.get(view, R.id.done);
            // The position is stored on the button and read back on click, so a recycled view acts
            // on the position it was last bound to.
            done.setTag(position);
            if(recipeData.getNowCooking() != null) {
                done.setVisibility(View.VISIBLE);
                done.setOnClickListener((View v) -> {
                    v.setVisibility(View.GONE);
                    int pos = (int) v.getTag();
                    setDone(pos);
                });
            } else {
                done.setVisibility(View.GONE);
            }
        }

        // Set up favorites checkbox
        {
            CheckBox fav = ViewHolder.get(view, R.id.favorite);
            fav.setTag(position);
            // The old listener is removed before setChecked so rebinding a recycled cell does not
            // write the previous recipe's favorite state to the database.
            fav.setOnCheckedChangeListener(null);
            fav.setChecked(recipeData.getFavorite());
            fav.setOnCheckedChangeListener((compoundButton, isChecked) -> setFavorite((int)compoundButton.getTag(), isChecked));
        }
        return view;
    }

    public View getViewList(final int position, View view, final ViewGroup parent) {
        final RecipeListItem recipeData;

        // Reuse view if possible
        if (!(view instanceof LinearLayout)) {
            // List rows are recognised by their LinearLayout root; anything else, such as a
            // recycled grid cell, is replaced by a new inflated row.
            view = View.inflate(parent.getContext(), R.layout.recipe_list_item, null);
        }

        try {
            recipeData = m_recipeList.get(position);
        }catch(Throwable e) {
            notifyDataSetChanged();
            return new View(parent.getContext());
        }

        {
            ImageView thumb = ViewHolder.get(view, R.id.recipe_list_item_image);
            schedulePhoto(thumb, recipeData.getPhoto(), recipeData.getTitle());
        }

        // Update the title and recipe id
        TextView title = ViewHolder.get(view, R.id.recipe_list_item_title);
        title.setText(recipeData.getTitle());

        //------------------------------------------------------------------------------------------
        // Set up detail view to open recipe; the position is read back from the title's tag.
        final LinearLayout detailView = ViewHolder.get(view, R.id.recipe_list_item_frame);
        title.setTag(position);
        detailView.setOnClickListener((v) -> {
            try {
                TextView t = ViewHolder.get(v, R.id.recipe_list_item_title);
                int pos = (int) t.getTag();
                RecipeListItem rd = m_recipeList.get(pos);

                Intent i = new Intent(m_context, RecipeActivity.class);
                i.putExtra("com.cheftap.recipe_id", rd.getId());
                m_context.startActivity(i);
                // lastPosition takes the captured position, while the opened recipe comes from the
                // title's tag.
                lastPosition = position;
            } catch (Throwable e) {
                notifyDataSetChanged();
                Log.w(LOG_TAG, "UI out of sync with recipe list");
            }
        });
        detailView.setOnLongClickListener(v -> false);

        // Set up favorites checkbox
        CheckBox fav = ViewHolder.get(view, R.id.recipe_list_item_fav);
        fav.setTag(position);
        fav.setOnCheckedChangeListener(null);
        fav.setChecked(recipeData.getFavorite());
        fav.setOnCheckedChangeListener((compoundButton, isChecked) -> setFavorite((int)compoundButton.getTag(), isChecked));

        CheckBox delete = ViewHolder.get(view, R.id.recipe_list_item_delete);
        delete.setTag(position);
        ImageButton done = ViewHolder.get(view, R.id.done);
        done.setTag(position);

        if (m_viewMode == VIEW_MODE_NORMAL) {
            if (recipeData.getNowCooking() == null) {
                delete.setVisibility(View.GONE);
                done.setVisibility(View.GONE);
                fav.setVisibility(View.VISIBLE);
                // setFavState adds a click listener next to the checked-change listener; both pass
                // the new value, and setFavorite ignores a value that equals the current one, so
                // one tap writes once.
                setFavState(fav, m_recipeList.get(position).getFavorite());
            }else{
                delete.setVisibility(View.GONE);
                done.setVisibility(View.VISIBLE);
                done.setOnClickListener((View v2) -> {
                    int pos = (int) v2.getTag();
                    setDone(pos);
                });
            }
        } else if (m_viewMode == VIEW_MODE_DELETE) {
            fav.setVisibility(View.GONE);
            done.setVisibility(View.GONE);
            delete.setVisibility(View.VISIBLE);
            // The listener is attached before setChecked, so binding calls setDelete with the
            // value already stored, which changes nothing.
            delete.setOnCheckedChangeListener((compoundButton, isChecked) -> setDelete((int)compoundButton.getTag(), isChecked));
            delete.setChecked(getDelete(position));
        }
        return view;
    }

    private void setFavState(CheckBox fav, boolean isChecked) {
        fav.setChecked(isChecked);
        fav.setOnClickListener((View v) -> {
            int pos = (int) v.getTag();
            // isChecked is the state at bind time, so a click asks for the opposite of what was
            // shown.
            setFavorite(pos, !isChecked);
        });
    }

    private boolean getDelete(int pos) {
        return m_recipeList.get(pos).getDelete();
    }

    private void setDelete(int pos, boolean isChecked) {
        m_recipeList.get(pos).setDelete(isChecked);
    }

    private void setFavorite(int pos, boolean isChecked) {
        // Skips the database write and the resort when the state is unchanged, which is what stops
        // the two favorite listeners from saving twice.
        if (m_recipeList.get(pos).getFavorite() != isChecked) {
            m_recipeList.get(pos).getRecipe().setFavorite(isChecked);
            ChefTapDBAdapter chefTapDBAdapter = ChefTapDBAdapter.getInstance(m_context);
            // The recipe is loaded without its items and saved as metadata only. The second
            // argument is whatever temp.setFavorite returns.
            Recipe temp = chefTapDBAdapter.getRecipeNoItems(m_recipeList.get(pos).getId(), false);
            chefTapDBAdapter.saveRecipeMeta(temp, temp.setFavorite(isChecked));
            // resort re-sorts, and for a sort keyed on favorites the changed recipe may move.
            resort();
        }
    }

    private void setDone(int pos) {
        ChefTapDBAdapter chefTapDBAdapter = ChefTapDBAdapter.getInstance(m_context);
        // The now-cooking state is cleared both in the database and on the in-memory item. The
        // resort that follows rebuilds the now-cooking list when that mode is on, so the finished
        // recipe drops out of it.
        Recipe temp = chefTapDBAdapter.getRecipeNoItems(m_recipeList.get(pos).getId(), false);
        temp.clearNowCooking();
        chefTapDBAdapter.saveRecipeMeta(temp, true);
        m_recipeList.get(pos).clearNowCooking();
        resort();
    }

    private void schedulePhoto(ImageView imageView, Photo photo, String desc) {
        if (photo != null) {
            // Clearing the old bitmap stops a recycled view from showing the previous recipe's
            // image while the new one loads.
            imageView.setImageBitmap(null);
        }
        schedulePhoto(imageView, photo);
    }

    private void schedulePhoto(ImageView imageView, Photo photo) {
        if(photo != null) {
            // The view is tagged with the photo id before the asynchronous load is requested.
            imageView.setTag(photo.getId());
            // The target size is 48dp in list mode, or the grid column width in picture mode once
            // a grid has been set.
            int size = GraphicsUtils.dp2pixels(getContext(), 48);
            if(m_gridView != null && m_mode == MODE_PICTURE) {
                size = m_gridView.getColumnWidth();
            }
            PhotoCache.loadPhoto(m_context, photo, size, imageView, null);
        } else {
            // A recipe without a photo shows the placeholder straight away, with no load.
            imageView.setImageDrawable(Photo.getPlaceholder(m_context));
        }
    }

    public void cancelPhotoLoading() {
        try {
            // Dropping every view-to-photo mapping makes PhotoLoader tasks that are running or
            // queued skip or discard their result.
            m_photoQueue.clear();
        }catch(Throwable e) {
            Log.w(LOG_TAG, e);
        }
    }

    public String getFilterType() {
        return RecipeListItem.getFilterType(m_curFilter);
    }

    private void throwIfNotUiThread() {
        // Compares the current thread with the main looper's thread; a failure is logged and then
        // thrown, so the list is never changed off the UI thread.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            IllegalStateException e = new IllegalStateException("Do not change the RecipeAdapter from a non-UI thread!");
            Log.e(LOG_TAG, "", e);
            throw e;
        }
    }

    // ============================================================================
    //         Static stuff
    // ============================================================================

    private static class PhotoDownloadSerialExecutor implements Executor {
        /**
         * Wrapped tasks waiting to run; mActive is the one running, or null when the executor is
         * idle.
         */
        final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
        Runnable mActive;

        public synchronized void execute(final Runnable r) {
            // Each task is wrapped so the next one is scheduled in finally, and a task that throws
            // does not stall the queue.
            mTasks.offer(() -> {
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            });
            // Only an idle executor starts work here; otherwise the running task's finally block
            // picks up the new one.
            if (mActive == null) {
                scheduleNext();
            }
        }

        synchronized void scheduleNext() {
            if ((mActive = mTasks.poll()) != null) {
                // Tasks run on AsyncTask's shared thread pool, but this executor hands over only
                // one at a time.
                AsyncTask.THREAD_POOL_EXECUTOR.execute(mActive);
            }
        }
    }

    private class PhotoLoader extends AsyncTask<ImageView, Void, RoundedBitmapDrawable> {
        private ImageView m_view;
        private final Photo m_photo;

        public PhotoLoader(Photo photo) {
            m_photo = photo;
        }

        @Override
        protected RoundedBitmapDrawable doInBackground(ImageView... view) {
            m_view = view[0];
            synchronized (m_photoQueue) {
                // The view may have been rebound to another photo while this task waited in the
                // queue; the loader then gives up without doing any file or network work.
                if(m_photoQueue.get(m_view) != m_photo) {
                    return null; // Photo no longer assigned to this view.
                }
            }

            int size = GraphicsUtils.dp2pixels(getContext(), 48);
            if(m_gridView != null && m_mode == MODE_PICTURE) {
                size = m_gridView.getColumnWidth();
            }
            RoundedBitmapDrawable drawable = PhotoCache.getThumbnail(m_context, m_photo, size);
            // With no usable thumbnail, the code first tries to rebuild it from the stored photo.
            // Only if no thumbnail file exists afterwards does it download the photo, and after a
            // download it reads the thumbnail only while no sync is running, otherwise returning
            // null.
            if(drawable == null || drawable.getBitmap() == null) {
                // No usable thumbnail yet: rebuild it, or download the photo.
                m_photo.reprocessThumbnail(m_context, true);
                if(m_photo.thumbExists(m_context)){
                    drawable = PhotoCache.getThumbnail(m_context, m_photo, size);
                }else{
                    if(m_photo.downloadPhoto(m_context)) {
                        if(!SyncAdapter.isSyncing()) {
                            drawable = PhotoCache.getThumbnail(m_context, m_photo, size);
                        }
                    }
                }
            }
            return drawable;
        }

        @Override
        protected void onPostExecute(RoundedBitmapDrawable drawable) {
            // onPostExecute runs on the UI thread; a null result leaves whatever the view shows
            // now.
            if(drawable == null) {
                return;
            }

            boolean assigned = false;
            synchronized (m_photoQueue) {
                // The drawable is applied only if the view still maps to this photo, and the
                // mapping is removed so it is applied once.
                if(m_photoQueue.get(m_view) == m_photo) {
                    m_photoQueue.remove(m_view);
                    assigned = true;
                }
            }

            if(assigned) {
                m_view.setImageDrawable(drawable);
            }
        }
    }

    public ArrayList<RecipeListItem> getFullRecipeList() {
        return m_fullRecipeList;
    }

    public static RecipeAdapter getAdapter(Context context) {
        // Builds a new-recipes adapter in list mode with an empty sub filter list, which that
        // constructor receives as is.
        return new RecipeAdapterNew(new ArrayList<>(), context, RecipeAdapter.MODE_LIST);
    }

    public static RecipeAdapter getAdapter(String filterId, ArrayList<String> adapterSubFilterList, Context context, GridView gridView, int mode) {
        // The caller's own list is changed when it is empty, since "" is added to it, not to a
        // copy.
        if(adapterSubFilterList == null)
            adapterSubFilterList = new ArrayList<>();

        if(adapterSubFilterList.size() == 0)
            adapterSubFilterList.add("");

        for (String s : adapterSubFilterList) {
        }

        // Each filter id maps to one subclass, and the two category ids differ only in tag match
        // mode. An unknown id falls back to the date-viewed adapter.
        switch (filterId) {
            case "com.cheftap.filter_viewed":
                return new RecipeAdapterDateViewed(adapterSubFilterList, context, mode);
            case "com.cheftap.filter_not_viewed":
                return new RecipeAdapterNotViewed(adapterSubFilterList, context, mode);
            case "com.cheftap.filter_favorite":
                return new RecipeAdapterFavorites(adapterSubFilterList, context, mode);
            case "com.cheftap.filter_category_and":
                return new RecipeAdapterCategories(adapterSubFilterList, context, mode, FILTER_AND);
            case "com.cheftap.filter_category_or":
                return new RecipeAdapterCategories(adapterSubFilterList, context, mode, FILTER_OR);
            case "com.cheftap.filter_new":
                return new RecipeAdapterNew(adapterSubFilterList, context, mode);
            case "com.cheftap.filter_recent":
                return new RecipeAdapterRecent(adapterSubFilterList, context, mode);
            case "com.cheftap.filter_a_z":
                return new RecipeAdapterA2Z(adapterSubFilterList, context, mode);
            case "com.cheftap.filter_last_search":
                return new RecipeAdapterLastSearch(adapterSubFilterList, context, mode);
            default:
                return new RecipeAdapterDateViewed(adapterSubFilterList, context, mode);
        }
    }
}
