package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.cheftap.db.ChefTapDBAdapter;

import java.util.ArrayList;

/**
 * Recipe list of recipes not yet viewed.
 * <p>
 * Uses no filter params and queries the not viewed recipes.
 */
public class RecipeAdapterNotViewed extends RecipeAdapter {

    public RecipeAdapterNotViewed(ArrayList<String> recipeFilterList, Context context, int sortOrder) {
        // The last constructor argument is fixed at 0; only the categories adapter varies it.
        super(recipeFilterList, context, sortOrder, 0);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        return db.getRecipeListByNotViewed();
    }
}
