package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;

import java.util.ArrayList;

/**
 * The last search type for the recipe list adapter.
 * <p>
 * Lists the recipes matching the saved last search; the first sub-filter entry is used when
 * no search has been saved.
 */
public class RecipeAdapterLastSearch extends RecipeAdapter {
    public static final String LOG_TAG = "RecipeAdapterLastSearch";

    public RecipeAdapterLastSearch(ArrayList<String> recipeFilterList, Context context, int sortOrder) {
        super(recipeFilterList, context, sortOrder, 0);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        String lastSearch = "";

        try {
            // The default m_subFilter.get(0) is evaluated even when a search is saved. An empty
            // list throws here, is logged, and the search runs with the empty string.
            lastSearch = Preferences.getDefaultSharedPreferences(m_context, true).
                    getString("LastSearch", m_subFilter.get(0));
        } catch (Throwable t) {
            Log.w(LOG_TAG, t);
        }

        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        return db.getRecipeListBySearch(lastSearch);
    }
}
