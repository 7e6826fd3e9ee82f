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

    public RecipeAdapterLastSearch(ArrayList<String> recipeFilterList, Context context, int mode) {
        super(recipeFilterList, context, mode, FILTER_AND);
    }

    @Override
    protected ArrayList<RecipeListItem> loadRecipeList() {
        String lastSearch = "";

        try {
            // The default is the first sub-filter entry, or the empty string when the list is
            // empty.
            lastSearch = Preferences.getDefaultSharedPreferences(m_context, true).
                    getString("LastSearch", m_subFilter.isEmpty() ? "" : m_subFilter.get(0));
        } catch (Throwable t) {
            Log.w(LOG_TAG, t);
        }

        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        return db.getRecipeListBySearch(lastSearch);
    }
}
