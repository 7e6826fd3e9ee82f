package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.cheftap.db.ChefTapDBAdapter;

import java.util.ArrayList;

/**
 * Recipe list sorted by most recent.
 */
public class RecipeAdapterRecent extends RecipeAdapter {

    public RecipeAdapterRecent(ArrayList<String> recipeFilterList, Context context, int sortOrder) {
        // The last constructor argument is fixed at 0 for this list.
        super(recipeFilterList, context, sortOrder, 0);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        return db.getRecipeListByRecent();
    }
}
