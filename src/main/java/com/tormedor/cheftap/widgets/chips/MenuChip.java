/*
 * Wraps a FoodMenu as a chip for the material chips library. Its id and label are read from the
 * menu on each call, so a menu swapped in through setFoodMenu changes what the chip reports.
 */
package com.tormedor.cheftap.widgets.chips;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.FoodMenuItem;
import com.pchmn.materialchips.model.Chip;

public class MenuChip extends Chip {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = MenuChip.class.getSimpleName();

    private final Context m_context;
    private FoodMenu m_foodMenu;



    public MenuChip(Context context, FoodMenu foodMenu) {
        super("", "");
        m_context = context;
        m_foodMenu = foodMenu;
    }


    public FoodMenu getFoodMenu()
    {
        return m_foodMenu;
    }



    public void setFoodMenu(FoodMenu foodMenu)
    {
        m_foodMenu = foodMenu;
    }


    @Override
    public Object getId() {
        // The menu must be non-null whenever the id, label or avatar background is read, because
        // each of them dereferences it.
        return m_foodMenu.getId();
    }

    @Override
    public Drawable getAvatarDrawable() {
        return super.getAvatarDrawable();
    }

    @Override
    public Drawable getAvatarBackgroundDrawable() {
        // A Product-type menu gets a plain oval filled with the app's green colour as its avatar
        // background. Every other photo type keeps the superclass background.
        if (m_foodMenu.getPhotoType(m_context) == FoodMenuItem.Type.Product) {
            GradientDrawable hamburgerIcon = new GradientDrawable();
            hamburgerIcon.setShape(GradientDrawable.OVAL);
            hamburgerIcon.setColor(m_context.getResources().getColor(R.color.ct_v2_ab_green));
            return hamburgerIcon;
        } else {
            return super.getAvatarBackgroundDrawable();
        }

    }

    @Override
    public String getLabel() {
        return m_foodMenu.getName();
    }

}
