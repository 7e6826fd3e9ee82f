/*
 * Wraps a Recipe as a chip whose id and title label come from the current recipe. setRecipe may
 * replace that recipe after construction.
 */
package com.tormedor.cheftap.widgets.chips;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.tormedor.cheftap.models.Recipe;
import com.pchmn.materialchips.model.Chip;

public class RecipeChip extends Chip {
    private final Context m_context;
    private Recipe m_recipe;




    public RecipeChip(Context context, Recipe recipe)
    {
        super("", "");
        m_context = context;
        setRecipe(recipe);
    }



    public void setRecipe(Recipe recipe) {
        m_recipe = recipe;
    }

    public Recipe getRecipe() {
        return m_recipe;
    }


    @Override
    public Object getId() {
        // Reading the recipe id needs a Context, so the chip keeps the one it was built with.
        return m_recipe.getId(m_context);
    }

    @Override
    public Drawable getAvatarDrawable()
    {
        return super.getAvatarDrawable();
    }



    @Override
    public String getLabel() {
        return m_recipe.getTitle();
    }
}
