package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.cheftap.db.ChefTapDBAdapter;

import java.util.ArrayList;

/**
 * The "new" sort type for the recipe list adapter.
 */
public class RecipeAdapterNew extends RecipeAdapter {

    public RecipeAdapterNew(ArrayList<String> recipeFilterList, Context context, int mode) {
        // The last constructor argument is fixed at FILTER_AND for this list.
        super(recipeFilterList, context, mode, FILTER_AND);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        return db.getRecipeListByNew();
    }
}
