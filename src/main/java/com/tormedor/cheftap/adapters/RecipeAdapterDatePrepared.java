package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.cheftap.db.ChefTapDBAdapter;

import java.util.ArrayList;

/**
 * Recipe list sorted by date prepared.
 * <p>
 * Uses no filter params and queries the most recent recipes.
 */
public class RecipeAdapterDatePrepared extends RecipeAdapter {

    public RecipeAdapterDatePrepared(ArrayList<String> recipeFilterList, Context context, int mode) {
        // The last constructor argument is fixed at FILTER_AND.
        super(recipeFilterList, context, mode, FILTER_AND);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        // This uses the same recent-recipes query as RecipeAdapterRecent.
        return db.getRecipeListByRecent();
    }
}
