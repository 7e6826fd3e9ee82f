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

    public RecipeAdapterDateViewed(ArrayList<String> recipeFilterList, Context context, int sortOrder) {
        // The last constructor argument is fixed at 0; only the categories adapter varies it.
        super(recipeFilterList, context, sortOrder, 0);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        return db.getRecipeListByViewed();
    }
}
