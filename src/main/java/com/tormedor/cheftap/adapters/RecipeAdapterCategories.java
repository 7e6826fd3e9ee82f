/*
 * Loads the recipe list for the category sort, picking an AND match or an OR match over the
 * sub-filter entries by the tag sort value that the caller passes through to the base adapter.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.cheftap.db.ChefTapDBAdapter;

import java.util.ArrayList;

/**
 * The categories adapter has sub-options, unlike other adapters.
 */
public class RecipeAdapterCategories extends RecipeAdapter {

    public RecipeAdapterCategories(ArrayList<String> recipeFilterList, Context context, int mode, int tagSort) {
        super(recipeFilterList, context, mode, tagSort);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        // Only a tag sort equal to FILTER_AND selects the AND query; any other value uses the OR
        // query.
        return (m_tagSortType == FILTER_AND) ? ChefTapDBAdapter.getInstance(m_context).getRecipeListByAndCategory(m_subFilter)
                : ChefTapDBAdapter.getInstance(m_context).getRecipeListByOrCategory(m_subFilter);
    }
}
