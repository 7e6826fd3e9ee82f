/*
 * Hosts the meal planner screen with bottom navigation, and gives other screens static
 * launchPlanner overloads to open it. The overloads add a "scroll_to_day" time in milliseconds and
 * an optional "show_item" id as intent extras. A Meal is opened at its date and id. A food menu
 * item is opened at the date of the first future meal returned for its item id, or with no extras
 * when there is none. onBottomNavRefresh scrolls the current PlannerActivityFragment back to
 * today.
 */
package com.tormedor.cheftap.ui.mealplanning;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.MealPlanning.FoodMenuItem;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.ui.BottomNavSelectionListener;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;

import java.util.ArrayList;

public class PlannerActivity extends AppCompatActivity implements BottomNavSelectionListener.Listener {
	private static final String LOG_TAG = "PlannerActivity";

	public static void launchPlanner(AppCompatActivity activity){
		Intent intent = new Intent(activity, PlannerActivity.class);
		activity.startActivity(intent);
	}

	public static void launchPlanner(AppCompatActivity activity,
									 DBTime dayMillis,
									 String itemId){
		Intent intent = new Intent(activity, PlannerActivity.class);
		// dayMillis must not be null, because getMillis is called on it unconditionally; a null
		// itemId just leaves out the "show_item" extra.
		intent.putExtra("scroll_to_day", dayMillis.getMillis());
		if (itemId != null) {
			intent.putExtra("show_item", itemId);
		}
		activity.startActivity(intent);
	}

	public static void launchPlanner(AppCompatActivity activity, Meal meal){
		PlannerActivity.launchPlanner(activity, meal.getMealDate(), meal.getId());
	}

	public static void launchPlanner(AppCompatActivity activity, FoodMenuItem foodMenuItem){
		final ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(activity);
		final ArrayList<Meal> futureMeals =
				dbAdapter.getFutureMealsWithItemId(foodMenuItem.getItemId());
		// With no future meals for the item there is no day to scroll to, so the planner opens
		// with no extras.
		if (futureMeals.isEmpty()) {
			launchPlanner(activity);
		} else {
			// Uses the first meal in the order returned by getFutureMealsWithItemId.
			launchPlanner(activity, futureMeals.get(0).getMealDate(), foodMenuItem.getItemId());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_planner);

		// only add navigation to root activities
		BottomNavigationView navigation = findViewById(R.id.bottom_navigation);
		// The listener is given R.id.navigation_plan, the planner's own tab id.
		navigation.setOnNavigationItemSelectedListener(new BottomNavSelectionListener(this, navigation, R.id.navigation_plan));

		ProFeatureManager.anonGuard(ProFeatureManager.Type.PLAN, this, LOG_TAG);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Respond to the action bar's Up/Home button
		switch (item.getItemId()) {
			case android.R.id.home:
				// After finish, the event still goes to super, whose result is returned.
				this.finish();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBottomNavRefresh() {
		// Only acts when the fragment in R.id.fragment is a PlannerActivityFragment; any other
		// fragment, or none, leaves the screen unchanged.
		Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (currentFragment instanceof PlannerActivityFragment) {
			((PlannerActivityFragment) currentFragment).scrollToToday();
		}
	}
}
