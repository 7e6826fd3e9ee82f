/*
 * Wires a Material bottom navigation bar so that tapping a tab opens the activity for that tab.
 * The constructor highlights the tab of the owning activity and forces every item to show its
 * label. launchTab maps one of four menu item ids to an activity and starts it with no transition
 * animation. onNavigationItemSelected calls launchTab only for tabs other than the owning
 * activity's own tab, and returns false so the highlight set at construction stays put.
 */
package com.tormedor.cheftap.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationMenuView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.ui.grocerylist.ShoppingListListActivity;
import com.tormedor.cheftap.ui.mealplanning.MenuListActivity;
import com.tormedor.cheftap.ui.mealplanning.PlannerActivity;
import com.tormedor.cheftap.ui.recipelist.MainActivity;

public class BottomNavSelectionListener implements BottomNavigationView.OnNavigationItemSelectedListener
{
    private static final String LOG_TAG = BottomNavSelectionListener.class.getSimpleName();

    /**
     * Passing -1 as selectedItem matches no menu item id, because generated resource ids are
     * positive, so every tab tap launches its activity.
     */
    public static final int navigation_no_selection = -1;

    /**
     * These menu item ids are the cases launchTab switches on; any other id launches nothing.
     */
    public static final int NAV_MENUS   = R.id.navigation_menus;
    public static final int NAV_RECIPES = R.id.navigation_recipes;
    public static final int NAV_PLAN    = R.id.navigation_plan;
    public static final int NAV_SHOP    = R.id.navigation_shop;

    private final BottomNavigationView m_bottomNavigationView;
    private final AppCompatActivity    m_activity;
    /**
     * Tab id of the activity that owns this listener; onNavigationItemSelected ignores taps on it.
     */
    private final int                  m_selectedItem;

    public BottomNavSelectionListener(AppCompatActivity activity, BottomNavigationView view, int selectedItem)
    {
        m_activity           = activity;
        m_bottomNavigationView = view;
        m_selectedItem         = selectedItem;

        // The owning activity's tab is highlighted once, here; later taps never move the highlight
        // because onNavigationItemSelected returns false.
        m_bottomNavigationView.setSelectedItemId(m_selectedItem);

        // Remove unwanted increased sizes when tabs are selected/unselected
        disableShiftMode();
    }

    //#region Listener
    public interface Listener
    {
        public void onBottomNavRefresh();
    }
    //#endregion

    @SuppressLint("RestrictedApi")
    private void disableShiftMode()
    {
        // Assumes the view's first child is its BottomNavigationMenuView; any other child type
        // makes the cast throw ClassCastException.
        BottomNavigationMenuView menuView =
                (BottomNavigationMenuView)m_bottomNavigationView.getChildAt(0);

        // LABELED keeps the text label visible on every item, selected or not.
        menuView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    public static void launchTab(Context context, int id)
    {
        // Stays null for any id outside the four cases, so the method then does nothing.
        Intent intent = null;

        switch (id)
        {
            case NAV_MENUS:
                intent = new Intent(context, MenuListActivity.class);
                break;

            case NAV_RECIPES:
                intent = new Intent(context, MainActivity.class);
                break;

            case NAV_PLAN:
                intent = new Intent(context, PlannerActivity.class);
                break;

            case NAV_SHOP:
                intent = new Intent(context, ShoppingListListActivity.class);
                break;
        }

        if ( intent != null )
        {
            // NEW_TASK lets startActivity succeed when the caller passes a non-Activity Context.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

            // A transition can only be suppressed on an activity, so other contexts get the
            // default animation.
            if ( context instanceof AppCompatActivity )
            {
                ((AppCompatActivity)context).overridePendingTransition(0, 0);
            }
        }
    }

    //#region OnNavigationItemSelectedListener
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item)
    {
        final int itemId = item.getItemId();

        // A tap on the current tab does nothing, which keeps the same activity from being
        // relaunched on top of itself.
        if ( itemId != m_selectedItem )
        {
            launchTab(m_activity, itemId);
        }

        // Don't highlight selection
        return false;
    }
    //#endregion
}
