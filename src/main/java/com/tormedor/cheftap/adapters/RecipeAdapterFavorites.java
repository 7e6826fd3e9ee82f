package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.cheftap.db.ChefTapDBAdapter;

import java.util.ArrayList;

public class RecipeAdapterFavorites extends RecipeAdapter {

    public RecipeAdapterFavorites(ArrayList<String> recipeFilterList, Context context, int sortOrder) {
        // The last constructor argument is fixed at 0 for this list.
        super(recipeFilterList, context, sortOrder, 0);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        return db.getRecipeListByFavorites();
    }
}
