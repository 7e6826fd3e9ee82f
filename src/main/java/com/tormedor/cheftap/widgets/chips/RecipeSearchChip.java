/*
 * Builds a chip directly from a recipe name and photo, passing no info text.
 */
package com.tormedor.cheftap.widgets.chips;

import android.graphics.drawable.Drawable;

import com.pchmn.materialchips.model.Chip;

public class RecipeSearchChip extends Chip {
    public RecipeSearchChip(String recipeName, Drawable photo) {
        super(photo, recipeName, null);
    }
}
