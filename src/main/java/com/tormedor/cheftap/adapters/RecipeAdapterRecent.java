package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.cheftap.db.ChefTapDBAdapter;

import java.util.ArrayList;

/**
 * Recipe list sorted by most recent.
 */
public class RecipeAdapterRecent extends RecipeAdapter {

    public RecipeAdapterRecent(ArrayList<String> recipeFilterList, Context context, int mode) {
        // The last constructor argument is fixed at FILTER_AND for this list.
        super(recipeFilterList, context, mode, FILTER_AND);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        return db.getRecipeListByRecent();
    }
}
