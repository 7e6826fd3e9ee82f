package com.tormedor.cheftap.ui.mealplanning;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.ui.BottomNavSelectionListener;
import com.tormedor.cheftap.ui.grocerylist.AddProductToListDialogFragment;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;

/**
 * An activity representing a single Menu detail screen.
 */
public class MenuDetailActivity extends AppCompatActivity implements
        MenuDetailFragmentListener,
        AddProductToListDialogFragment.AddProductToListDialogFragmentListener,
        PlanItemDialogFragment.Listener {

    private static final String LOG_TAG = "MenuDetailActivity";

    /**
     * Set only when this activity creates the fragment itself. After recreation it stays null, so
     * onMealScheduled looks the fragment up in its container instead.
     */
    private MenuDetailFragment m_curFragment = null;


    /**
     * Only the menu id is passed, under "menu_id". onCreate forwards it to the fragment under the
     * same key.
     */
    public static void launchMenuDetailActivity(AppCompatActivity parent, FoodMenu menu) {
        Intent intent = new Intent(parent, MenuDetailActivity.class);
        intent.putExtra("menu_id", menu.getId());
        parent.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_detail);

        ActionBar appBar = getSupportActionBar();
        if (appBar != null) {
            appBar.setDisplayHomeAsUpEnabled(true);
        }

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            Bundle arguments = new Bundle();
            arguments.putString("menu_id",
                    getIntent().getStringExtra("menu_id"));
            m_curFragment = new MenuDetailFragment();
            m_curFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.menu_detail_container, m_curFragment)
                    .commit();
        }

        BottomNavigationView bottomNavView = findViewById(R.id.bottom_navigation);
        bottomNavView.setOnNavigationItemSelectedListener(
                new BottomNavSelectionListener(this, bottomNavView, R.id.navigation_menus));

        ProFeatureManager.anonGuard(ProFeatureManager.Type.MENU, this, LOG_TAG);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up always returns to the menu list, whichever screen opened this one.
            navigateUpTo(new Intent(this, MenuListActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFoodMenuDeleted(FoodMenu menu) {
        // The deleted menu was the only thing this screen shows, so it closes.
        finish();
    }

    @Override
    public void onMealScheduled(Meal meal) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.menu_detail_container);
        if (f instanceof MenuDetailFragment) {
            ((MenuDetailFragment) f).reloadUI();
        }
    }

    @Override
    public void onRefreshFoodMenuList() {
    }

    @Override
    public void onAddFoodMenu() {
        // Adding a menu is not handled from the detail screen; the call is only logged.
        Log.w(LOG_TAG, "onAddFoodMenu() called!!");
    }

    @Override
    public void onBeforeProductAdded(GroceryList list) {
        // The fragment is looked up in its container rather than taken from m_curFragment, so this
        // also works after recreation.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.menu_detail_container);
        if (f instanceof MenuDetailFragment) {
            ((MenuDetailFragment) f).onBeforeProductAdded(list);
        }
    }

    @Override
    public void onAddProductDialogCancelled() {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.menu_detail_container);
        if (f instanceof MenuDetailFragment) {
            ((MenuDetailFragment) f).onAddProductDialogCancelled();
        }
    }

    @Override
    public void onRefreshMealSlots() {
    }

    @Override
    public void onScheduledItemClicked(Meal meal) {
        PlannerActivity.launchPlanner(this, meal);
    }
}
