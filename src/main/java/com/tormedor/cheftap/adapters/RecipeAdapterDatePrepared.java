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

    public RecipeAdapterDatePrepared(ArrayList<String> recipeFilterList, Context context, int sortOrder) {
        // The last constructor argument is fixed at 0.
        super(recipeFilterList, context, sortOrder, 0);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        // This uses the same recent-recipes query as RecipeAdapterRecent.
        return db.getRecipeListByRecent();
    }
}
