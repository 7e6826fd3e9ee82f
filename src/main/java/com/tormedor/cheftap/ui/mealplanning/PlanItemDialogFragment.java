/*
 * Shows a bottom sheet that schedules one recipe, product or food menu into the meal plan. A
 * factory method stores the item id, an optional meal slot id and an optional date as arguments.
 * onViewCreated loads the item and picks a default slot and date, and onResume builds an adapter
 * listing future meals that already contain the item, followed by an "add" row. Tapping that row,
 * or a delayed automatic call when no meals are listed, opens a date picker. onDateSet stores the
 * picked date, may recompute the slot, and addToPlan saves the item into the meal for that slot
 * and date, then opens the planner at it.
 */
package com.tormedor.cheftap.ui.mealplanning;

import android.app.DatePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.widgets.ListItemActionButtonViewHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

public class PlanItemDialogFragment extends BottomSheetDialogFragment
		implements DatePickerDialog.OnDateSetListener {
	private static final String LOG_TAG = "PlanItemDialogFragment";

	private static final String ARG_ITEM_RECIPE_ID = "arg_item_recipe_id";
	private static final String ARG_ITEM_PRODUCT_ID = "arg_item_product_id";
	private static final String ARG_ITEM_FOOD_MENU_ID = "arg_item_food_menu_id";
	private static final String ARG_MEAL_SLOT_ID = "arg_meal_slot_id";
	private static final String ARG_DATE = "arg_date";

	private Listener m_listener;

	private Recipe m_recipe;
	private Product m_product;
	private FoodMenu m_foodMenu;
	private MealSlot m_mealSlot;
	/** True when m_mealSlot came from the item's last use or from ARG_MEAL_SLOT_ID. */
	private boolean m_mealSlotChosen = false;
	/**
	 * Defaults to the current time plus 86,400,000 ms (24 hours). onViewCreated replaces it when a
	 * nonzero ARG_DATE was given, and onDateSet replaces it with the picked day.
	 */
	private DBTime m_date = new DBTime(System.currentTimeMillis() + (24 * 60 * 60 * 1000));  // Tomorrow

	/**
	 * Supplied through setListener, or else taken from the parent fragment or host activity in
	 * onAttach.
	 */
	public interface Listener {
		void onMealScheduled(Meal scheduledMeal);
		void onScheduledItemClicked(Meal mealForItem);
		void onRefreshMealSlots();
	}

	private PlanItemAdapter m_planItemAdapter;

	public PlanItemDialogFragment() {
	}

	/**
	 * A null slot id or date is left out of the bundle, so onViewCreated reads null and 0 for them
	 * and falls back to its defaults. The product and food menu factories below follow the same
	 * rule.
	 */
	public static PlanItemDialogFragment newRecipeInstance(String recipeId, String mealSlotId, DBTime date) {
		final PlanItemDialogFragment fragment = new PlanItemDialogFragment();
		final Bundle args = new Bundle();
		args.putString(ARG_ITEM_RECIPE_ID, recipeId);
		if (mealSlotId != null) {
			args.putString(ARG_MEAL_SLOT_ID, mealSlotId);
		}
		if (date != null) {
			args.putLong(ARG_DATE, date.getMillis());
		}
		fragment.setArguments(args);
		return fragment;
	}

	public static PlanItemDialogFragment newProductInstance(String productId, String mealSlotId, DBTime date) {
		final PlanItemDialogFragment fragment = new PlanItemDialogFragment();
		final Bundle args = new Bundle();
		args.putString(ARG_ITEM_PRODUCT_ID, productId);
		if (mealSlotId != null) {
			args.putString(ARG_MEAL_SLOT_ID, mealSlotId);
		}
		if (date != null) {
			args.putLong(ARG_DATE, date.getMillis());
		}
		fragment.setArguments(args);
		return fragment;
	}

	public static PlanItemDialogFragment newFoodMenuInstance(String foodMenuId, String mealSlotId, DBTime date) {
		final PlanItemDialogFragment fragment = new PlanItemDialogFragment();
		final Bundle args = new Bundle();
		args.putString(ARG_ITEM_FOOD_MENU_ID, foodMenuId);
		if (mealSlotId != null) {
			args.putString(ARG_MEAL_SLOT_ID, mealSlotId);
		}
		if (date != null) {
			args.putLong(ARG_DATE, date.getMillis());
		}
		fragment.setArguments(args);
		return fragment;
	}

	public void setListener(Listener listener) {
		m_listener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
								 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_planitem_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Only one item id is expected; if several were present, the if-chain below gives recipe
		// priority over product, and product over food menu.
		String recipeId = getArguments().getString(ARG_ITEM_RECIPE_ID);
		String productId = getArguments().getString(ARG_ITEM_PRODUCT_ID);
		String foodMenuId = getArguments().getString(ARG_ITEM_FOOD_MENU_ID);
		String mealSlotId = getArguments().getString(ARG_MEAL_SLOT_ID);
		// getLong returns 0 for a missing key, so 0 means no date was passed.
		final long dateLong = getArguments().getLong(ARG_DATE);

		final ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
		// The slot is chosen in three layers: the next slot from now, then the item's last used
		// slot, then ARG_MEAL_SLOT_ID. Each later layer overwrites the earlier one, so an explicit
		// slot argument always wins.
		m_mealSlot = dbAdapter.getNextMealSlot(new DBTime(), null);

		// Defaults
		if (recipeId != null) {
			m_recipe = dbAdapter.getRecipe(recipeId);
			// A recipe's last slot is read without a null check on m_recipe, unlike the food menu
			// branch below.
			if (m_recipe.getLastMealSlotId() != null) {
				m_mealSlot = dbAdapter.getMealSlot(m_recipe.getLastMealSlotId());
				m_mealSlotChosen = true;
			}
		} else if (productId != null) {
			m_product = dbAdapter.getProduct(productId);
		} else if (foodMenuId != null) {
			m_foodMenu = dbAdapter.getFoodMenu(foodMenuId);
			// As long as food menu isn't null
			if (m_foodMenu != null && m_foodMenu.getLastMealSlotId() != null) {
				m_mealSlot = dbAdapter.getMealSlot(m_foodMenu.getLastMealSlotId());
				m_mealSlotChosen = true;
			}
		}
		// Runs after the item branches so that a slot passed in arguments overrides the item's
		// last-used slot.
		if (mealSlotId != null) {
			m_mealSlot = dbAdapter.getMealSlot(mealSlotId);
			m_mealSlotChosen = true;
		}
		if (dateLong != 0) {
			m_date = new DBTime(dateLong);
		}

		setupToolbar();
		// When nothing is scheduled yet, open the date picker right away once the adapter is set up
		new Handler().postDelayed(() -> {
			if (m_planItemAdapter == null || m_planItemAdapter.getItemCount() > 1) {
				return;
			}
			m_planItemAdapter.pickDate();
		}, 333);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// A listener set through setListener is kept. Otherwise the parent fragment or activity is
		// cast, which throws ClassCastException if it does not implement Listener.
		if (m_listener == null) {
			Fragment parentFragment = getParentFragment();
			if (parentFragment != null) {
				m_listener = (Listener) parentFragment;
			} else {
				m_listener = (Listener) context;
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		final View bottomSheet =
				(View) Objects.requireNonNull(getView()).getParent();
		// A 1000-pixel peek height lets the sheet open mostly expanded instead of at its default
		// collapsed height.
		BottomSheetBehavior.from(bottomSheet).setPeekHeight(1000);
	}

	@Override
	public void onResume() {
		super.onResume();

		// The adapter is rebuilt on each resume, so meals saved while the fragment was paused show
		// up in the list.
		setupScheduledDates();
	}

	@Override
	public void onDetach() {
		m_listener = null;
		super.onDetach();
	}

	private void setupScheduledDates() {
		final RecyclerView scheduledDateList =
				Objects.requireNonNull(getView()).findViewById(R.id.schedule_list);
		scheduledDateList.setLayoutManager(new LinearLayoutManager(getContext()));
		final PlanItemAdapter adapter = new PlanItemAdapter(Objects.requireNonNull(getContext()), getItemId());
		m_planItemAdapter = adapter;
		scheduledDateList.setAdapter(adapter);
	}

	/**
	 * Uses the same recipe, product, food menu precedence as onViewCreated. With no item it logs
	 * an error and returns an empty string.
	 */
	private String getItemId() {
		if (m_recipe != null) {
			return m_recipe.getId(getContext());
		} else if (m_product != null){
			return m_product.getId();
		} else if (m_foodMenu != null){
			return m_foodMenu.getId();
		}
		Log.e(LOG_TAG, "No valid item for getItemId()!!!");
		return "";
	}

	private void setupToolbar() {
		final Toolbar toolbar = Objects.requireNonNull(getView()).findViewById(R.id.toolbar);
		toolbar.setNavigationOnClickListener(view -> dismiss());
	}

	/**
	 * Requires m_mealSlot and m_date to be set, which onDateSet does just before calling this.
	 */
	private void addToPlan() {
		// Plan it...
		final ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(this.getContext()));
		// An existing meal for the same slot and date is reused, so the item is added to it and no
		// second meal is created for that slot and day.
		Meal meal = dbAdapter.getMeal(m_mealSlot.getId(), m_date);
		if (meal == null) {
			meal = new Meal(m_mealSlot, m_date);
		}
		if (m_recipe != null) {
			meal.addMealItem(getContext(), m_recipe);
		} else if (m_product != null) {
			meal.addMealItem(m_product);
		} else if (m_foodMenu != null) {
			meal.addMealItem(getContext(), m_foodMenu);
		} else {
			// Returns before saving, so no empty meal is written and the planner is not opened.
			Log.e(LOG_TAG, "PlanItemDialog has no item to plan!");
			return;
		}
		dbAdapter.saveMeal(meal);

		// Open the planner at the newly scheduled meal
		PlannerActivity.launchPlanner(Objects.requireNonNull((AppCompatActivity) getActivity()), meal);
	}

	private String getItemName(){
		String name = "";
		if (m_recipe != null) {
			name = m_recipe.getTitle();
		} else if (m_product != null) {
			name = m_product.getName();
		} else if (m_foodMenu != null) {
			name = m_foodMenu.getName();
		}
		return name;
	}

	/**
	 * Positions 0 to n-1 show the n future meals holding the item, and position n is the
	 * add-to-planner action row. For example, with 2 scheduled meals the count is 3, and position
	 * 2 is the action row.
	 */
	private class PlanItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private static final String LOG_TAG = "PlanItemDialogFragment.PlanItemAdapter";

		private final int ITEM_TYPE_DATE = 0;
		private final int ITEM_TYPE_ACTION = 1;

		private ArrayList<Meal> m_scheduledMeals = new ArrayList<>();

		PlanItemAdapter(Context context, String itemId) {
			// Loaded once at construction. The list only changes when onResume builds a new
			// adapter.
			m_scheduledMeals =
					ChefTapDBAdapter.getInstance(context).getFutureMealsWithItemId(itemId);
		}

		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if (viewType == ITEM_TYPE_DATE) {
				return new PlannerDateViewHolder(LayoutInflater.from(parent.getContext()), parent);
			} else {
				return new ListItemActionButtonViewHolder(LayoutInflater.from(parent.getContext()), parent);
			}
		}

		public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
			if (getItemViewType(position) == ITEM_TYPE_DATE) {
				onBindPlannerDateViewHolder((PlannerDateViewHolder) viewHolder, position);
			} else {
				onBindListItemActionButtonViewHolder((ListItemActionButtonViewHolder) viewHolder, position);
			}
		}

		public int getItemCount() {
			return m_scheduledMeals.size() + 1;
		}

		@Override
		public int getItemViewType(int position) {
			// The action row is the one whose position equals the meal count. With 2 meals,
			// position 2 maps to ITEM_TYPE_ACTION and positions 0 and 1 map to ITEM_TYPE_DATE.
			return (m_scheduledMeals.size() == position) ? ITEM_TYPE_ACTION : ITEM_TYPE_DATE;
		}

		private void onBindListItemActionButtonViewHolder(ListItemActionButtonViewHolder actionViewHolder, int position) {
			if (actionViewHolder != null) {
				actionViewHolder.setText(getString(R.string.list_action_button_add_to_planner));
				actionViewHolder.setOnClickListener(view -> pickDate());
			} else {
				Log.e(LOG_TAG, "Invalid view holder type");
			}
		}

		/**
		 * Seeds the picker with m_date's year, month and day. Calendar.MONTH and DatePickerDialog
		 * both count months from 0, so the month passes through unchanged. The result arrives in
		 * the outer fragment's onDateSet.
		 */
		public void pickDate() {
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(m_date.getMillis());

			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DAY_OF_MONTH);

			DatePickerDialog datePickerDialog =
					new DatePickerDialog(Objects.requireNonNull(getActivity()), PlanItemDialogFragment.this, year, month, day);
			datePickerDialog.show();
		}

		private void onBindPlannerDateViewHolder(PlannerDateViewHolder plannerDateViewHolder, int position) {
			// Tap to go to meal
			if (plannerDateViewHolder != null) {
				// getItemViewType only sends positions below m_scheduledMeals.size() here, so the
				// index is always in range.
				final Meal meal = m_scheduledMeals.get(position);
				plannerDateViewHolder.dateText.setText(meal.getMealDate().getJournalDate(Objects.requireNonNull(getContext()), false));
				plannerDateViewHolder.dateText.setOnClickListener(view -> {
					// The listener may be null after onDetach, so taps then do nothing.
					if (m_listener != null) {
						m_listener.onScheduledItemClicked(meal);
					}
				});
				plannerDateViewHolder.mealSlotButton.setText(meal.getMealSlotName());
				plannerDateViewHolder.mealSlotButton.setTextColor(meal.getMealSlotColor());
				plannerDateViewHolder.mealSlotButton.setOnClickListener(view -> {
					if (m_listener != null) {
						m_listener.onScheduledItemClicked(meal);
					}
				});
			} else {
				Log.e(LOG_TAG, "Invalid view holder type");
			}
		}
	}

	@Override
	public void onDateSet(DatePicker datePicker, int year, int month, int day) {
		// The picked date replaces any default or argument date before the slot check below,
		// because the slot lookup uses it.
		m_date = new DBTime(year, month, day);

		// The slot is recomputed for the picked date unless a slot that still exists and is not
		// deleted was taken from arguments or the item's last use.
		if (!m_mealSlotChosen || m_mealSlot == null || m_mealSlot.getDateDeleted() != null) {
			m_mealSlot = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getNextMealSlot(m_date, null);
		}

		// Called only after both the date and the slot are settled, so the meal is saved under
		// them.
		addToPlan();
	}

}
