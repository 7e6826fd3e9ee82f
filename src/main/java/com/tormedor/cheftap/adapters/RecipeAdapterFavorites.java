/*
 * Supplies the base recipe adapter with the favorites list from the database, with the filter mode
 * fixed at FILTER_AND.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.cheftap.db.ChefTapDBAdapter;

import java.util.ArrayList;

public class RecipeAdapterFavorites extends RecipeAdapter {

    public RecipeAdapterFavorites(ArrayList<String> recipeFilterList, Context context, int mode) {
        // The last constructor argument is fixed at FILTER_AND for this list.
        super(recipeFilterList, context, mode, FILTER_AND);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        // The sub-filter entries are not passed to this query, so they do not change the list.
        return db.getRecipeListByFavorites();
    }
}
