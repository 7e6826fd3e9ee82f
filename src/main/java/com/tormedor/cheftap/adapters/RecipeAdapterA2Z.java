package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.cheftap.db.ChefTapDBAdapter;

import java.util.ArrayList;

public class RecipeAdapterA2Z extends RecipeAdapter {
    public RecipeAdapterA2Z(ArrayList<String> recipeFilterList, Context context, int mode) {
        // The last constructor argument is always FILTER_AND here; only the categories adapter takes it
        // from the caller.
        super(recipeFilterList, context, mode, FILTER_AND);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        return db.getRecipeListByA2Z();
    }
}
