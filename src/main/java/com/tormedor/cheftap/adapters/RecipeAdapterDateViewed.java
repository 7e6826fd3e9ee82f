package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.cheftap.db.ChefTapDBAdapter;

import java.util.ArrayList;

/**
 * Recipe list sorted by date viewed.
 * <p>
 * Uses no filter params and queries the recipes by view time.
 */
public class RecipeAdapterDateViewed extends RecipeAdapter {

    public RecipeAdapterDateViewed(ArrayList<String> recipeFilterList, Context context, int mode) {
        // The last constructor argument is fixed at FILTER_AND; only the categories adapter varies it.
        super(recipeFilterList, context, mode, FILTER_AND);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        return db.getRecipeListByViewed();
    }
}
