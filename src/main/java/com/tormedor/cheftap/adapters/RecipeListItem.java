/*
 * Wraps a Recipe for display in the recipe list, passing most reads straight through to it and
 * adding a cached prep-time/yield lookup, a per-row delete flag and several orderings. The Context
 * given at construction is kept for id lookups and database reads. Its natural order puts the most
 * recently created recipe first, and the nested comparators give the other orderings.
 * getFilterType and getFilter translate between a comparator and a string key, so a chosen
 * ordering can be stored and restored.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.CalendarEntry;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.utils.DBTime;

import java.util.ArrayList;
import java.util.Comparator;

public class RecipeListItem implements Comparable<RecipeListItem>
{
    private static final String LOG_TAG = RecipeListItem.class.getName();

    // todo - figure out a better way to do this once RecipeListItem has a better name...
    private final Context m_context; // Context for DB calls.

    private Recipe m_recipe;

    /**
     * Cached result of getPreptimeYieldLists; null means not loaded yet, and setRecipe clears it
     * so a swapped-in recipe never shows the previous recipe's values.
     */
    private ArrayList<ArrayList<ClassResult>> m_preptimeYield = null;

    // todo - decouple delete-ness from recipelistitem
    private boolean m_bDelete = false;

    public RecipeListItem( final Context context )
    {
        m_context = context;
    }

    public RecipeListItem( final Context context , final Recipe recipe )
    {
        this( context );
        m_recipe = recipe;
    }

    public Recipe getRecipe()
    {
        return m_recipe;
    }

    public void setRecipe( final Recipe recipe )
    {
        this.m_recipe = recipe;
        m_preptimeYield = null;
    }

    public String getId()
    {
        return m_recipe.getId(m_context);
    }

    public String getTitle()
    {
        return m_recipe.getTitle();
    }

    public Photo getPhoto()
    {
        return m_recipe.getMainPhoto();
    }

    public DBTime getNowCooking()
    {
        return m_recipe.getNowCooking();
    }

    public void clearNowCooking()
    {
        m_recipe.clearNowCooking();
    }

    public boolean getFavorite()
    {
        return m_recipe.getFavorite();
    }

    /**
     * Loads prep time and yield lazily. When the wrapped recipe already holds its body
     * (getRecipe() is non-empty), the lists come straight from it; otherwise the full recipe is
     * read from the database by id. If that read returns null, the cache stays null, so the next
     * call tries the database again.
     */
    public ArrayList<ArrayList<ClassResult>> getPreptimeYieldLists()
    {
        if( m_preptimeYield == null )
        {
            if( m_recipe.getRecipe().size() > 0 ) //If we've already got the whole recipe, no need for DB call
                m_preptimeYield = m_recipe.getPreptimeYieldLists();
            else
            {
                Recipe recipe = ChefTapDBAdapter.getInstance(m_context).getRecipe( m_recipe.getId(m_context) );
                if( recipe != null )
                    m_preptimeYield = recipe.getPreptimeYieldLists();
            }
        }

        return m_preptimeYield;
    }

    public ArrayList<CalendarEntry> getDatesPrepared()
    {
        return m_recipe.getDatesPrepared();
    }

    public String getSourceURL()
    {
        return m_recipe.getSourceURL();
    }

    public String getNotes()
    {
        return m_recipe.getNotes();
    }

    public String getTagsString()
    {
        return m_recipe.getTagsString();
    }

    public ArrayList<Tag> getTags()
    {
        return m_recipe.getTags();
    }

    // todo - move delete bit into list mode controller
    public void setDelete( final boolean delete )
    {
        m_bDelete = delete;
    }

    public boolean getDelete()
    {
        return m_bDelete;
    }

    @Override
    public int compareTo( RecipeListItem entry2 )
    {
        int i;

        // Newest creation date sorts first: if this recipe was created before the other, it
        // returns 1 and sorts after it. For example, a recipe created yesterday comes after one
        // created today, and equal dates give 0.
        if( this.m_recipe.getDateCreated().equals(entry2.m_recipe.getDateCreated()) )
            i = 0;
        else if( this.m_recipe.getDateCreated().before(entry2.m_recipe.getDateCreated()) )
            i = 1;
        else
            i = -1;
        return i;
    }


    public String getSubtitle(final String type )
    {
        return "";
    }

    public void recycle()
    {
        //todo - delete or use
    }


    /**
     * Most recently viewed first. Recipes never viewed (null date) sort after every viewed one,
     * and two null dates compare equal.
     */
    public static class ViewedSort implements Comparator<RecipeListItem> {
        @Override
        public int compare( RecipeListItem entry1 , RecipeListItem entry2 )
        {
            DBTime d1 = entry1.m_recipe.getDateViewed();
            DBTime d2 = entry2.m_recipe.getDateViewed();
            int i;

            if( (d1 == null) && (d2 == null) )
                i = 0;
            else if( (d1 != null) && (d2 == null) )
                i = -1;
            else if( (d1 == null) && (d2 != null) )
                i = 1;
            else if( d1.before(d2) )
                i = 1;
            else if( d2.before(d1) )
                i = -1;
            else
                i = 0;
            return i;
        }
    }

    /**
     * Same rule as ViewedSort but on the date last prepared: latest first, and recipes with no
     * prepared date last.
     */
    public static class PreparedSort implements Comparator<RecipeListItem> {
        @Override
        public int compare( RecipeListItem ps1 , RecipeListItem ps2 )
        {
            DBTime d3 = ps1.m_recipe.getDatePrepared();
            DBTime d4 = ps2.m_recipe.getDatePrepared();
            int i;

            if( (d3 == null) && (d4 == null) )
                i = 0;
            else if( (d3 != null) && (d4 == null) )
                i = -1;
            else if( (d3 == null) && (d4 != null) )
                i = 1;
            else if( d3.before(d4) )
                i = 1;
            else if( d4.before(d3) )
                i = -1;
            else
                i = 0;
            return i;
        }
    }

    /**
     * Alphabetical by title, ignoring case by lowercasing both sides, so "apple pie" and "Apple
     * Pie" compare equal.
     */
    public static class AzSort implements Comparator<RecipeListItem> {
        @Override
        public int compare( RecipeListItem entry1 , RecipeListItem entry2 )
        {
            return entry1.getTitle().toLowerCase().compareTo( entry2.getTitle().toLowerCase() );
        }
    }

    /**
     * Favorites first. Two favorites, or two non-favorites, compare equal, so a stable sort keeps
     * their existing relative order.
     */
    public static class FavSort implements Comparator<RecipeListItem> {
        @Override
        public int compare( RecipeListItem entry1 , RecipeListItem entry2 )
        {
            if( (entry1.getFavorite() && entry2.getFavorite()) || (!entry1.getFavorite() && !entry2.getFavorite()) )
                return 0;
            else if( entry1.getFavorite() )
                return -1;
            else
                return 1;
        }
    }

    /**
     * Maps a comparator back to its string key by checking its class. Null or an unrecognised
     * comparator yields the new key, which matches getFilter returning null for that key, so the
     * two round-trip.
     */
    public static String getFilterType( final Comparator<RecipeListItem> comparator )
    {
        String filter = "com.cheftap.filter_new";
        if( comparator != null )
        {
            if( comparator instanceof ViewedSort )
                filter = "com.cheftap.filter_viewed";
            else if( comparator instanceof PreparedSort )
                filter = "com.cheftap.filter_date_prepared";
            else if( comparator instanceof AzSort )
                filter = "com.cheftap.filter_a_z";
            else if( comparator instanceof FavSort )
                filter = "com.cheftap.filter_favorite";
            // else nothing, cuz going with new
        }
        return filter;
    }


    /**
     * Builds a fresh comparator for a stored key; the new key and any unknown key give null.
     * filterType must not be null, because switching on a null String throws NullPointerException.
     */
    public static Comparator<RecipeListItem> getFilter(String filterType )
    {
        Comparator<RecipeListItem> filter;

        switch( filterType )
        {
            case "com.cheftap.filter_a_z":
                filter = new RecipeListItem.AzSort();
                break;
            case "com.cheftap.filter_favorite":
                filter = new RecipeListItem.FavSort();
                break;
            case "com.cheftap.filter_date_prepared":
                filter = new RecipeListItem.PreparedSort();
                break;
            case "com.cheftap.filter_viewed":
                filter = new RecipeListItem.ViewedSort();
                break;
            case "com.cheftap.filter_new":
            default:
                filter = null;
        }
        return filter;
    }
}
