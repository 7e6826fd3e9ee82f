package com.tormedor.cheftap.ui.mealplanning;

import com.tormedor.cheftap.models.MealPlanning.FoodMenu;

/**
 * Implemented by activities that host a menu detail fragment, to receive its events.
 */
public interface MenuDetailFragmentListener {

    void onFoodMenuDeleted(FoodMenu menu);

    void onAddFoodMenu();

    /**
     * Should manually refresh the list of menus from db and refresh UI.
     */
    void onRefreshFoodMenuList();
}
