/*
 * Edits one planned meal in a bottom sheet: it loads or creates a Meal from its fragment
 * arguments, shows the meal's items in a list that can be reordered by dragging, and handles the
 * adapter's callbacks for adding and removing items, grocery shopping, the cooking list and
 * leftovers. Many actions first call ProFeatureManager.isAvailable and do their work only inside
 * the result callback, when the feature is available. Removing items or a whole meal from grocery
 * lists runs in AsyncTask subclasses that hold the fragment through weak references and show a
 * ProgressDialog. The m_snackbar field is shared by the product-add undo, leftover planning and
 * list removal, and each of them dismisses the previous snackbar before showing its own. Changes
 * are saved through ChefTapDBAdapter and then passed to the host through Listener, mostly as
 * refreshUI calls.
 */
package com.tormedor.cheftap.ui.mealplanning;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.h6ah4i.android.widget.advrecyclerview.animator.DraggableItemAnimator;
import com.h6ah4i.android.widget.advrecyclerview.draggable.RecyclerViewDragDropManager;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.FoodMenuItem;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealItem;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.settings.ChefTapPrefs;
import com.tormedor.cheftap.ui.dialogs.LeftoverPlanDialogFragment;
import com.tormedor.cheftap.ui.dialogs.megafinder.MegaFinderDialogFragment;
import com.tormedor.cheftap.ui.grocerylist.AddProductToListDialogFragment;
import com.tormedor.cheftap.ui.grocerylist.GroceryParserMediator;
import com.tormedor.cheftap.ui.grocerylist.ShoppingListListActivity;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.managers.LeftoverManager;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;
import com.tormedor.cheftap.widgets.chips.MenuChip;
import com.tormedor.cheftap.widgets.chips.ProductChip;
import com.tormedor.cheftap.widgets.chips.RecipeChip;
import com.pchmn.materialchips.model.ChipInterface;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

/**
 * Implements the adapter's Listener, so row and header actions in the meal list arrive here. Also
 * implements the add-product dialog listener, so the list chosen in that dialog can drive the
 * deferred add and its undo snackbar.
 */
public class MealAddEditModalFragment extends BottomSheetDialogFragment
        implements MealAddEditModalAdapter.Listener, AddProductToListDialogFragment.AddProductToListDialogFragmentListener {
    private static final String LOG_TAG = "MealAddEditModalFragment";

    /**
     * When present, setupRecycleView loads this existing meal and ignores every other argument.
     */
    public static final String ARG_MEAL_ID = "arg_meal_id";

    /**
     * Read only when no meal id is given and both slot and date are present. If both are set, the
     * recipe is used and the menu id is ignored.
     */
    public static final String ARG_RECIPE_ID = "arg_recipe_id";
    public static final String ARG_FOOD_MENU_ID = "arg_food_menu_id";

    /**
     * Slot id and the DBTime database string. If either one is missing, setupRecycleView creates a
     * new meal at the next slot from the current time instead.
     */
    public static final String ARG_MEAL_SLOT = "arg_meal_slot";
    public static final String ARG_MEAL_DATE = "arg_meal_date";

    /**
     * Meal item id. It is looked up and passed to addMealItem as the leftover parent of the recipe
     * or menu being added.
     */
    public static final String ARG_LEFTOVER_PARENT = "arg_leftover_parent";

    private RecyclerView m_mealItems;
    /**
     * Built once, in the first setupRecycleView call, and kept when the view is recreated. It
     * holds the Meal that every action reads through getMeal.
     */
    private MealAddEditModalAdapter m_adapter;

    /**
     * Host callbacks. They are set by a factory method or resolved in onAttach, and cleared in
     * onDetach, so callers check for null before each use.
     */
    private Listener m_listener;

    // Used to create undo messages for add product functions
    private Product m_productUndo;
    /**
     * Shared by the product-add undo, the leftover planner and the list-removal task. Whichever
     * creates a new snackbar dismisses the one held here first.
     */
    private Snackbar m_snackbar = null;
    /**
     * List chosen in the add-product dialog. The undo action sets it to null, and the snackbar's
     * dismiss callback then skips the add.
     */
    private GroceryList m_toList;

    /**
     * Holds the mediator returned by the most recent GroceryParserMediator.parse or parseMealItems
     * call.
     */
    private GroceryParserMediator m_groceryParserMediator = null;

    /**
     * Implemented by the hosting fragment or activity. The sheet forwards item clicks, meal
     * deletion, date jumps and refresh requests to it.
     */
    public interface Listener {
        void mealItemClicked(Meal meal, MealItem mealItem);

        void deleteMealFromPlan(Meal meal);

        void setCurrentDate(DBTime newDate);

        void refreshUI();
    }

    /**
     * Resolves the meal slot before the fragment exists. It asks getNextMealSlot for the given day
     * and time; if that returns null, it moves the day forward by DAY_IN_MILLIS and asks again
     * until a slot is found. The date stored in the arguments is therefore the day on which the
     * slot was found, not necessarily the day that was passed in.
     */
    public static MealAddEditModalFragment newInstance(Context context,
                                                       DBTime day,
                                                       String mealTime,
                                                       Listener listener) {

        // Find the next meal slot, moving ahead a day at a time until one is found
        ChefTapDBAdapter dba = ChefTapDBAdapter.getInstance(context);
        MealSlot slot = dba.getNextMealSlot(day, mealTime);
        while (slot == null) {
            day = new DBTime(day.getMillisPlus(DateUtils.DAY_IN_MILLIS));
            slot = dba.getNextMealSlot(day, mealTime);
        }
        // From here on, mealTime holds the found slot's id, whatever value the caller passed.
        mealTime = slot.getId();

        MealAddEditModalFragment frag = new MealAddEditModalFragment();
        Bundle args = new Bundle();

        if (mealTime != null) {
            args.putString(ARG_MEAL_SLOT, mealTime);
        }
        // Stored as the DBTime database string. setupRecycleView rebuilds the DBTime from it with
        // new DBTime(String).
        args.putString(ARG_MEAL_DATE, day.getDBTime());

        frag.setArguments(args);
        frag.setListener(listener);
        return frag;
    }

    /**
     * Stores only the meal id, so setupRecycleView loads that meal from the database and never
     * creates a new one.
     */
    public static MealAddEditModalFragment newInstanceForMeal(String mealId, Listener listener) {
        MealAddEditModalFragment frag = new MealAddEditModalFragment();

        Bundle args = new Bundle();
        args.putString(ARG_MEAL_ID, mealId);

        frag.setArguments(args);
        frag.setListener(listener);
        return frag;
    }

    /**
     * Calls newInstance first, so the slot and date are already resolved, then adds the recipe id
     * and an optional leftover parent to the same Bundle. setupRecycleView then creates a meal
     * with that recipe and saves it at once.
     */
    public static MealAddEditModalFragment newInstanceForRecipe(Context context,
                                                                String recipeId,
                                                                DBTime day,
                                                                String mealTime,
                                                                String leftoverParentId,
                                                                Listener listener) {
        MealAddEditModalFragment frag = newInstance(context, day, mealTime, listener);

        Bundle args = frag.getArguments();
        // newInstance calls setArguments unconditionally, so the Bundle read back here is the one
        // it created.
        Objects.requireNonNull(args).putString(ARG_RECIPE_ID, recipeId);
        if (leftoverParentId != null) {
            args.putString(ARG_LEFTOVER_PARENT, leftoverParentId);
        }
        frag.setArguments(args);
        frag.setListener(listener);
        return frag;
    }

    /**
     * Works like newInstanceForRecipe but stores a food menu id. If the menu cannot be loaded
     * later, the meal is still created and saved, with no items.
     */
    public static MealAddEditModalFragment newInstanceForFoodMenu(Context context,
                                                                  String foodMenuId,
                                                                  DBTime day,
                                                                  String mealTime,
                                                                  String leftoverParentId,
                                                                  Listener listener) {
        MealAddEditModalFragment frag = newInstance(context, day, mealTime, listener);

        Bundle args = frag.getArguments();
        Objects.requireNonNull(args).putString(ARG_FOOD_MENU_ID, foodMenuId);
        if (leftoverParentId != null) {
            args.putString(ARG_LEFTOVER_PARENT, leftoverParentId);
        }
        frag.setArguments(args);
        frag.setListener(listener);
        return frag;
    }

    /**
     * Lets the factory methods supply a listener. onAttach falls back to the parent fragment or
     * the context only while this is still null.
     */
    public void setListener(Listener listener) {
        m_listener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mealaddeditmodal, container, false);
    }

    /**
     * An empty meal is not kept: when the sheet closes and the meal has no items, deleteMeal asks
     * the host to remove the meal from the plan. This reads m_adapter, which onViewCreated sets up
     * through setupRecycleView.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (m_adapter.getMeal().getMealItems().size() == 0) {
            deleteMeal();
        }
    }

    /**
     * Builds the meal list before the toolbar, so the adapter and its meal exist before any menu
     * action can reach them.
     */
    @Override
    public void onViewCreated(@NonNull View view,
                              @Nullable Bundle savedInstanceState) {
        m_mealItems = view.findViewById(R.id.list);
        setupRecycleView();

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.menu_meal_add_edit);
        // Each menu action runs inside the switch. The listener then returns false for every item,
        // including ones that matched a case.
        toolbar.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                // Copy this meal to a date the user chooses
                case R.id.meal_add_edit_copy:
                    onCopyMeal();
                    break;
                case R.id.meal_add_edit_create_menu:
                    onSaveAsMenu();
                    break;

                case R.id.meal_add_edit_delete:
                    deleteMeal();
                    break;
            }
            return false;
        });
    }

    /**
     * Picks the listener in this order: a listener already supplied by a factory wins, then the
     * parent fragment, then the host context. If the cast fails, the error is caught and logged
     * and m_listener stays null; the code that uses it checks for null first.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (m_listener == null) {
            try {
                Fragment parentFragment = getParentFragment();
                if (parentFragment != null) {
                    // Most likely launched from a Fragment
                    m_listener = (Listener) parentFragment;
                } else {
                    // Most likely launched from an Activity
                    m_listener = (Listener) context;
                }
            } catch (Throwable t) {
                com.tormedor.cheftap.logging.Log.w(LOG_TAG, "Unable to set the listener", t);
            }
        }
    }

    /**
     * Expands the sheet fully every time the fragment starts. The BottomSheetBehavior is taken
     * from the parent of the fragment's root view, because that parent is the sheet container.
     */
    @Override
    public void onStart() {
        super.onStart();
        BottomSheetBehavior.from((View) Objects.requireNonNull(getView()).getParent()).setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Asks the adapter to reload its meal on every resume, so the list reflects edits made while
     * another screen was on top, such as the item detail or a grocery list.
     */
    @Override
    public void onResume() {
        super.onResume();
        m_adapter.reloadMeal();
    }

    /**
     * Drops the host reference. Callbacks that arrive after this see null and skip the host
     * notifications.
     */
    @Override
    public void onDetach() {
        m_listener = null;
        super.onDetach();
    }

    /**
     * Creates the adapter only on the first call and picks the meal by argument priority: a meal
     * id loads that meal; a slot plus a date creates a meal there, optionally with a recipe or
     * menu; otherwise a meal is made at the next slot from now. New meals are saved before the
     * adapter is built. The drag-drop wrapper, animator, divider and touch guard are attached on
     * every call.
     */
    private void setupRecycleView() {
        if (m_adapter == null) {
            Meal meal;

            String mealId = Objects.requireNonNull(getArguments()).getString(ARG_MEAL_ID);
            String recipeId = getArguments().getString(ARG_RECIPE_ID);
            String menuId = getArguments().getString(ARG_FOOD_MENU_ID);
            String leftoverParentId = getArguments().getString(ARG_LEFTOVER_PARENT);
            String mealSlotId = getArguments().getString(ARG_MEAL_SLOT);
            String mealDateStr = getArguments().getString(ARG_MEAL_DATE);
            // The date is optional. A null date here sends creation down the next-slot branch,
            // even when a slot id was given.
            DBTime mealDate = (mealDateStr != null ? new DBTime(mealDateStr) : null);

            ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
            if (mealId != null) {
                // Look up and return the meal with the given id
                meal = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getMeal(mealId);
            } else {
                // Recipe, menu and leftover-parent arguments are used only in the else branch
                // below, which needs both a slot id and a date.
                if (mealSlotId == null || mealDate == null) {
                    // Create a new meal on the next date and time we can find
                    DBTime nextDate = new DBTime();
                    // The search starts from the current time. Any slot id that was given is
                    // passed as the second argument.
                    MealSlot mealSlot = dbAdapter.getNextMealSlot(nextDate, mealSlotId);

                    meal = new Meal(mealSlot, nextDate);
                    // Saved at once, so the meal exists in the database while the sheet is open.
                    // If it is still empty when the sheet closes, onDismiss deletes it again.
                    dbAdapter.saveMeal(meal);

                } else {
                    // Stays null unless a leftover parent id was passed. It is handed to
                    // addMealItem so the added recipe or menu is recorded as a leftover of that
                    // item.
                    MealItem leftoverParent = null;
                    if (leftoverParentId != null) {
                        leftoverParent = dbAdapter.getMealItem(leftoverParentId);
                    }

                    MealSlot mealSlot = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()))
                            .getMealSlot(mealSlotId);
                    meal = new Meal(mealSlot, mealDate);

                    // The recipe takes precedence. A menu id is used only when there is no recipe
                    // id, and a menu that fails to load is skipped, so the meal is saved with no
                    // items.
                    if (recipeId != null) {
                        Recipe recipe = dbAdapter.getRecipe(recipeId);
                        meal.addMealItem(Objects.requireNonNull(getContext()), recipe, leftoverParent);

                    } else if (menuId != null) {
                        FoodMenu menu = dbAdapter.getFoodMenu(menuId);
                        if (menu != null) {
                            meal.addMealItem(getContext(), menu, leftoverParent);
                        }
                    }
                    dbAdapter.saveMeal(meal);
                }
            }
            m_adapter = new MealAddEditModalAdapter(this, meal, this);
        }

        // Dragging starts only on a long press, not on movement, so short taps and normal
        // scrolling still reach the rows.
        RecyclerViewDragDropManager dragMgr = new RecyclerViewDragDropManager();
        dragMgr.setInitiateOnLongPress(true);
        dragMgr.setInitiateOnMove(false);
        // The RecyclerView gets this wrapped adapter instead of m_adapter, so the drag manager can
        // sit between the list and the rows.
        RecyclerView.Adapter<?> wrappedAdapter = dragMgr.createWrappedAdapter(m_adapter);
        final DraggableItemAnimator animator = new DraggableItemAnimator();

        m_mealItems.setHasFixedSize(true);
        m_mealItems.setAdapter(wrappedAdapter);
        m_mealItems.setLayoutManager(new LinearLayoutManager(getContext()));
        m_mealItems.setItemAnimator(animator);

        DividerItemDecoration itemDecoration = new DividerItemDecoration(m_mealItems.getContext(), DividerItemDecoration.VERTICAL);
        m_mealItems.addItemDecoration(itemDecoration);

        // The guard stops vertical scrolling while an item animation is running, so a drag is not
        // interrupted by the list scrolling.
        final RecyclerViewTouchActionGuardManager guardMgr = new RecyclerViewTouchActionGuardManager();

        // Enable the guard to manage the long and vertical scrolling
        guardMgr.setInterceptVerticalScrollingWhileAnimationRunning(true);
        guardMgr.setEnabled(true);
        guardMgr.attachRecyclerView(m_mealItems);

        dragMgr.attachRecyclerView(m_mealItems);
    }

    /**
     * Saves the current meal as a new, named FoodMenu. An empty meal gets an explanatory alert and
     * nothing is created. Otherwise a dialog asks for a name and, while the user types, disables
     * OK for an empty name or one that matches an existing menu. On OK, items are flattened: a
     * meal item that is itself a menu contributes its own products and recipes, so the new menu
     * contains no nested menu. The menu is then saved and MenuListActivity is opened.
     */
    private void onSaveAsMenu()  {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, Objects.requireNonNull(getContext()), "MealAddEditActivity",
                new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isAvailable) {
                        if (isAvailable) {
                            // Did the user try to create a menu from a meal that is empty?
                            if (m_adapter.getMeal().getMealItems().size() == 0) {
                                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                                alertBuilder.setTitle(R.string.save_as_menu);
                                alertBuilder.setMessage(R.string.save_as_menu_empty_message);
                                alertBuilder.setPositiveButton(R.string.button_text_ok, null);
                                alertBuilder.create().show();
                                return;
                            }

                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
                            alertBuilder.setTitle(R.string.save_as_menu);
                            View view = View.inflate(getContext(), R.layout.single_edit_box, null);

                            final TextView messageText = view.findViewById(R.id.instructions);
                            messageText.setText(R.string.save_as_menu_message);
                            messageText.setVisibility(View.VISIBLE);
                            final EditText menuTitle = view.findViewById(R.id.edit_box);
                            ChefTapDBAdapter dba = ChefTapDBAdapter.getInstance(getContext());
                            // Existing menus are read once, when the dialog opens, and used by the
                            // duplicate-name check in the text watcher.
                            final ArrayList<FoodMenu> menus = dba.getFoodMenus(false);

                            alertBuilder.setView(view);
                            alertBuilder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
                                // A name that is empty after trimming shows a toast and calls
                                // onSaveAsMenu again, which repeats the feature check and opens a
                                // new dialog.
                                String name = menuTitle.getText().toString().trim();
                                if (name.length() == 0) {
                                    Toast.makeText(getContext(),
                                            R.string.add_new_menu_error_toast,
                                            Toast.LENGTH_LONG).show();
                                    onSaveAsMenu();

                                } else {
                                    FoodMenu menu = new FoodMenu(name);

                                    Meal meal = m_adapter.getMeal();
                                    // Flattens the meal. Menu items are expanded into their
                                    // products and recipes, and direct recipe and product items
                                    // are added as they are.
                                    for (MealItem mealItem : meal.getMealItems()) {
                                        switch (mealItem.getType()) {
                                            case Menu:
                                                FoodMenu foodMenu = mealItem.getFoodMenu(getContext());
                                                for (FoodMenuItem foodMenuItem : foodMenu.getItems()) {
                                                    switch (foodMenuItem.getType()) {
                                                        case Product:
                                                            menu.addItem(foodMenuItem.getProduct(getContext()));
                                                            break;
                                                        case Recipe:
                                                            // A recipe inside a menu that no longer loads is
                                                            // skipped instead of being added.
                                                            if (foodMenuItem.getRecipe(getContext()) != null) {
                                                                menu.addItem(getContext(), foodMenuItem.getRecipe(getContext()));
                                                            }
                                                            break;
                                                    }
                                                }
                                                break;

                                            case Recipe:
                                                menu.addItem(getContext(), mealItem.getRecipe(getContext()));
                                                break;

                                            case Product:
                                                menu.addItem(mealItem.getProduct(getContext()));
                                                break;
                                        }
                                    }

                                    ChefTapDBAdapter.getInstance(getContext()).saveFoodMenu(menu);

                                    // After saving, the user is taken to the menu list, where the
                                    // new menu appears; the naming dialog is dismissed after that.
                                    Intent viewMenuIntent = new Intent(getContext(), MenuListActivity.class);
                                    Objects.requireNonNull(getActivity()).startActivity(viewMenuIntent);

                                    dialog.dismiss();
                                }
                            });
                            alertBuilder.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> dialog.dismiss());
                            final AlertDialog dialog = alertBuilder.create();

                            // Checks each change against the menu names loaded above, ignoring
                            // case. Example: with menus "Tacos" and "Soup", typing "tacos"
                            // matches, so the message turns red and OK is disabled; deleting the
                            // last letter to get "taco" restores the black message and re-enables
                            // OK, because the text is not empty.
                            menuTitle.addTextChangedListener(new TextWatcher() {
                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    boolean menuExists = false;
                                    Iterator<FoodMenu> it = menus.iterator();

                                    while (it.hasNext()) {
                                        FoodMenu menu = it.next();
                                        if (menu.getName().equalsIgnoreCase(s.toString())) {
                                            menuExists = true;
                                            break;
                                        }
                                    }

                                    if (menuExists) {
                                        messageText.setTextColor(Color.RED);
                                        messageText.setText(R.string.save_as_menu_message_error);
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                    } else {
                                        messageText.setTextColor(Color.BLACK);
                                        messageText.setText(R.string.save_as_menu_message);
                                        if (s.length() == 0) {
                                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                        } else {
                                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                        }
                                    }
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                }
                            });

                            // Shown after the watcher is attached. The watcher calls getButton
                            // only as the user types, which happens after show.
                            dialog.show();
                        }
                    }
                });
    }

    /**
     * Shows a one-time explanation before the first copy, controlled by the first_meal_copy
     * preference. The flag is cleared only when the user taps OK, which also goes on to copyMeal;
     * closing the dialog any other way leaves the flag set and copies nothing. Once the flag is
     * cleared, calls go straight to copyMeal.
     */
    private void onCopyMeal() {
        ChefTapPrefs prefs = ChefTapPrefs.create(getContext(), true);

        // FUE Dialog
        if (prefs.getBoolean("first_meal_copy", true)) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
            alertBuilder.setTitle(R.string.copy_meal_fue_title);
            alertBuilder.setMessage(R.string.copy_meal_fue_body);
            alertBuilder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
                prefs.edit().putBoolean("first_meal_copy", false).apply();
                copyMeal();
            });
            alertBuilder.create().show();
        } else {
            copyMeal();
        }
    }

    // Copy this meal to a date the user chooses
    private void copyMeal() {
        // Opens a date picker preset to the day after the meal. When a date is chosen, the meal is
        // duplicated, moved with handleDateChange and saved in that method's callback. A new sheet
        // then opens for the copy, the host is asked to refresh, and this sheet closes.
        ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, Objects.requireNonNull(getContext()), "MealAddEditActivity",
                new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isAvailable) {
                        if (isAvailable) {
                            Calendar cal = Calendar.getInstance();
                            // Example: for a meal on the 10th, the picker opens on the 11th of the
                            // same month.
                            cal.setTimeInMillis(m_adapter.getMeal().getMealDate().getMillisPlus(DateUtils.DAY_IN_MILLIS));

                            int year = cal.get(Calendar.YEAR);
                            int month = cal.get(Calendar.MONTH);
                            int day = cal.get(Calendar.DATE);

                            // The picker reports the month in Calendar's zero-based form, and that
                            // value goes to DBTime unchanged, as it was set up from Calendar.MONTH
                            // above.
                            DatePickerDialog datePicker = new DatePickerDialog(Objects.requireNonNull(getContext()), (view, y, m, d) -> {
                                DBTime dbTime = new DBTime(y, m, d);
                                final Meal duplicate = m_adapter.getMeal().duplicate();
                                duplicate.handleDateChange(getContext(), dbTime, meal -> {
                                    ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).saveMeal(meal);

                                    // The copy opens in its own sheet with the same listener, so
                                    // the new sheet reports to the same host as this one.
                                    MealAddEditModalFragment frag = MealAddEditModalFragment.newInstanceForMeal(meal.getId(),
                                            m_listener);
                                    frag.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), "mealAddEditModalFragment");

                                    if (m_listener != null) {
                                        m_listener.refreshUI();
                                    }
                                    dismiss();
                                });
                            }, year, month, day);

                            // Create a custom date picker title
                            TextView title = new TextView(getActivity());
                            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            title.setLayoutParams(lp);
                            title.setPadding(10, 10, 10, 10);
                            title.setGravity(Gravity.CENTER);
                            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                            title.setText(R.string.meal_add_edit_modal_choose_copy_date);
                            title.setTextColor(Color.WHITE);
                            title.setBackgroundColor(getResources().getColor(R.color.ct_v2_green));

                            // Apply the text to the DatePicker as a title
                            datePicker.setCustomTitle(title);
                            datePicker.show();
                        }
                    }
                });
    }

    /**
     * Adds or removes every recipe of the meal, both direct recipes and recipes inside menus, on
     * the now-cooking list as one group. If any loaded recipe is not yet cooking, every such
     * recipe is marked and saved; only when all of them are already cooking are they all cleared.
     * Example: two recipes, one cooking, leaves both cooking. An empty meal gets an alert and a
     * host refresh.
     */
    private void toggleMakeList() {
        Meal meal = m_adapter.getMeal();
        if (meal.getMealItems().size() == 0) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
            alertBuilder.setTitle(R.string.meal_add_edit_make_list_title);
            alertBuilder.setMessage(R.string.meal_add_edit_make_list_body);
            alertBuilder.setPositiveButton(R.string.button_text_ok, null);
            alertBuilder.create().show();
            if (m_listener != null) {
                m_listener.refreshUI();
            }
            return;
        }

        ChefTapDBAdapter dba = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
        ArrayList<Recipe> toAdd = new ArrayList<>();
        ArrayList<Recipe> toDelete = new ArrayList<>();

        // Check which of the recipes can be added, and which should be removed
        for (MealItem item : meal.getMealItems()) {
            if (item.getType() == MealItem.Type.Recipe) {
                Recipe recipe = item.getRecipe(getContext());
                if (recipe == null) {
                    continue;
                }

                if (!recipe.isNowCooking()) {
                    toAdd.add(recipe);
                } else {
                    toDelete.add(recipe);
                }

            } else if (item.getType() == MealItem.Type.Menu) {
                FoodMenu menu = item.getFoodMenu(getContext());
                if (menu != null) {
                    for (FoodMenuItem menuItem : menu.getItems()) {
                        if (menuItem.getType() == FoodMenuItem.Type.Recipe) {
                            Recipe recipe = menuItem.getRecipe(getContext());
                            if (recipe == null) {
                                continue;
                            }

                            if (!recipe.isNowCooking()) {
                                toAdd.add(recipe);
                            } else {
                                toDelete.add(recipe);
                            }
                        }
                    }
                }
            }
        }

        // Clearing happens only when no uncooked recipe was found. A meal with no loadable recipes
        // has both lists empty, so this branch saves nothing and only shows the removed toast.
        if (toAdd.size() == 0) {
            for (Recipe recipe : toDelete) {
                recipe.clearNowCooking();
                dba.saveRecipeMeta(recipe, true);
            }
            Toast.makeText(getActivity(), R.string.meal_add_edit_removed_from_make_list,
                    Toast.LENGTH_SHORT).show();
            m_adapter.notifyDataSetChanged();

        } else {
            for (Recipe recipe : toAdd) {
                if (!recipe.isNowCooking()) {
                    recipe.setNowCooking();
                    dba.saveRecipeMeta(recipe, true);
                }
            }
            Toast.makeText(getActivity(), R.string.meal_add_edit_added_to_make_list,
                    Toast.LENGTH_SHORT).show();
            m_adapter.notifyDataSetChanged();
        }

        if (m_listener != null) {
            m_listener.refreshUI();
        }
    }

    /**
     * Asks the host to remove the meal from the plan and then closes the sheet. Any throwable from
     * the host call or from dismiss is caught and ignored, so this method never throws to the
     * toolbar handler or to onDismiss.
     */
    private void deleteMeal() {
        try {
            if (m_listener != null) {
                m_listener.deleteMealFromPlan(m_adapter.getMeal());
            }
            dismiss();
        } catch (Throwable e) {
        }
    }

    /**
     * Sends the meal to a grocery list based on which items are not on one yet. If those items are
     * all leftovers, an alert explains they cannot be added. If none of the meal is on a list, the
     * whole meal is parsed. If everything is already on a list, the user is offered a removal.
     * Otherwise only the missing items are parsed. Example: of three items, one is on a list and
     * two non-leftovers are not, so parseMealItems gets those two.
     */
    private void shopMeal() {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, Objects.requireNonNull(getContext()), "MealAddEditModalFragment",
                new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isAvailable) {
                        if (isAvailable) {
                            Meal meal = m_adapter.getMeal();

                            ArrayList<MealItem> mealItems =
                                    meal.getMealItemsNotOnShoppingList(Objects.requireNonNull(getContext()));
                            // Starts true only when the set is not empty, so an empty set is not
                            // treated as all leftovers and instead reaches the already-on-list
                            // branch below.
                            boolean allLeftovers = mealItems.size() > 0;
                            for (MealItem mealItem : mealItems) {
                                if (!mealItem.isLeftover()) {
                                    allLeftovers = false;
                                    break;
                                }
                            }
                            if (allLeftovers) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(getString(R.string.nothing_to_add));
                                builder.setMessage(getString(R.string.leftovers_cant_be_added_to_a_grocery_list));
                                builder.setPositiveButton(getString(R.string.button_text_ok), null);
                                builder.create().show();
                                return;
                            }

                            // When the number of items missing from lists equals the meal's item
                            // count, the whole meal is passed to the parser instead of the item
                            // subset.
                            if (mealItems.size() == meal.getMealItems().size()) {
                                m_groceryParserMediator = GroceryParserMediator.parse(Objects.requireNonNull((AppCompatActivity) getActivity()),
                                        meal, new GroceryParserMediator.Listener() {
                                    @Override
                                    public void onFinished() {
                                        m_adapter.notifyDataSetChanged();
                                    }
                                });

                            } else if (mealItems.size() == 0) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(getString(R.string.already_on_list));
                                builder.setMessage(getString(R.string.everythin_on_list));
                                builder.setNegativeButton(R.string.button_text_cancel, null);
                                builder.setPositiveButton(R.string.button_text_remove, (dialog, which) -> {
                                    Log.i(LOG_TAG, "User asked to remove meal on " + meal.getMealDate().getUserDate() + " from grocery list");
                                    removeMealFromShoppingList();
                                });
                                builder.create().show();

                            } else {
                                m_groceryParserMediator = GroceryParserMediator.parseMealItems(Objects.requireNonNull((AppCompatActivity) getActivity()),
                                        mealItems, new GroceryParserMediator.Listener() {
                                    @Override
                                    public void onFinished() {
                                        m_adapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Runs on the thread pool executor, so it does not wait behind other AsyncTasks queued on the
     * default serial executor.
     */
    private void removeMealFromShoppingList() {
        new MealAddEditModalFragment.RemoveFromShoppingListTask(this, m_adapter)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the adapter's meal. Menu items match no case and are left alone.
     */
    private void shopMealItem(MealItem mealItem) {
        switch (mealItem.getType()) {
            case Recipe:
                shopRecipe(m_adapter.getMeal(), mealItem.getRecipe(getContext()));
                break;

            case Product:
                shopProduct(mealItem.getProduct(getContext()));
                break;
        }
    }

    // *****************************************************
    // MealAddEditModalAdapter.Listener Implementation
    // *****************************************************
    @Override
    public void mealItemClicked(Meal meal, MealItem mealItem) {
        if (m_listener != null) {
            m_listener.mealItemClicked(meal, mealItem);
        }
    }

    /**
     * Opens the finder and turns each selected chip into a meal item according to its chip type:
     * product, recipe or menu; other chip types are ignored. After all the selections are added,
     * the meal is saved once, the list is redrawn and the host is refreshed.
     */
    @Override
    public void addMealItem(Meal meal) {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, Objects.requireNonNull(getContext()), "MealAddEditActivity",
                new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isAvailable) {
                        if (isAvailable) {
                            MegaFinderDialogFragment.showMegaFinder(MealAddEditModalFragment.this,
                                    true, true, true,
                                    selections -> {
                                        for (ChipInterface chip : selections) {
                                            if (chip instanceof ProductChip) {
                                                Product p = ((ProductChip) chip).getProduct();
                                                m_adapter.getMeal().addMealItem(p);

                                            } else if (chip instanceof RecipeChip) {
                                                Recipe r = ((RecipeChip) chip).getRecipe();
                                                m_adapter.getMeal().addMealItem(Objects.requireNonNull(getContext()), r);

                                            } else if (chip instanceof MenuChip) {
                                                FoodMenu f = ((MenuChip) chip).getFoodMenu();
                                                m_adapter.getMeal().addMealItem(Objects.requireNonNull(getContext()), f);
                                            }
                                        }

                                        ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).saveMeal(m_adapter.getMeal());
                                        m_adapter.notifyDataSetChanged();
                                        if (m_listener != null) {
                                            m_listener.refreshUI();
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * If the item is on one or more lists, builds a chooser with two entries per list, one to open
     * the list and one to remove the item from it. actions and actionOptions grow together, so the
     * index the user picks selects the matching action. Example: on lists A and B the options are
     * open A, remove from A, open B, remove from B. An item on no list goes to shopMealItem
     * instead.
     */
    @Override
    public void toggleShopMealItem(final Meal meal, final MealItem mealItem) {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, Objects.requireNonNull(getContext()), "MealAddEditModalFragment",
                new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isAvailable) {
                        if (isAvailable) {
                            // If on a shopping list ask the user what action they would like to take
                            ArrayList<String> listIds = mealItem.getShoppingListIds(Objects.requireNonNull(getContext()));
                            if (listIds.size() > 0) {
                                final ArrayList<ShopMealItemAction> actions = new ArrayList<>();
                                final ArrayList<String> actionOptions = new ArrayList<>();
                                for (final String listId : listIds) {
                                    String listName = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()))
                                            .getGroceryListName(listId);

                                    actionOptions.add(String.format(getString(R.string.menu_detail_shop_options_open), listName));
                                    actions.add(new ShopMealItemAction() {
                                        @Override
                                        public void execute() {
                                            Intent myIntent = new Intent(getContext(), ShoppingListListActivity.class);
                                            myIntent.putExtra("launch_list_id", listId);
                                            startActivity(myIntent);
                                        }
                                    });

                                    actionOptions.add(String.format(getString(R.string.menu_detail_shop_options_remove),
                                            mealItem.getName(getContext()),
                                            listName));
                                    // Each remove action gets its own one-element id list, so
                                    // removing the item from A leaves it on B.
                                    final ArrayList<String> listIdList = new ArrayList<>();
                                    listIdList.add(listId);
                                    actions.add(new ShopMealItemAction() {
                                        @Override
                                        public void execute() {
                                            // allowUndo is true here, so the task shows an undo
                                            // snackbar when it finishes.
                                            deleteMealItemFromList(mealItem, listIdList, true, null);
                                        }
                                    });
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                                builder.setTitle(R.string.shoppinglist_shop_options_title);
                                builder.setItems(actionOptions.toArray(new String[0]), (dialog, which) -> {
                                    // An index with no matching action is caught and logged
                                    // instead of crashing the dialog's click handler.
                                    try {
                                        actions.get(which).execute();
                                    } catch (Throwable t) {
                                        com.tormedor.cheftap.logging.Log.e(LOG_TAG, "Bad index for shop dialog options!", t);
                                    }
                                });
                                builder.setNegativeButton(R.string.button_text_cancel, null);
                                builder.create().show();

                            } else {
                                shopMealItem(meal, mealItem);
                            }
                        }
                    }
                });
    }

    /**
     * Checks the SHOP feature here; shopMeal then checks PLAN before doing anything.
     */
    @Override
    public void toggleShopMeal() {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, Objects.requireNonNull(getContext()), "MealAddEditModalFragment",
                new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isAvailable) {
                        if (isAvailable) {
                            shopMeal();
                        }
                    }
                });
    }

    /**
     * Recipes are parsed onto a list and products go through the list chooser. Menu items match no
     * case and are left alone.
     */
    private void shopMealItem(Meal meal, MealItem mealItem) {
        switch (mealItem.getType()) {
            case Recipe:
                shopRecipe(meal, mealItem.getRecipe(getContext()));
                break;

            case Product:
                shopProduct(mealItem.getProduct(getContext()));
                break;
        }
    }

    /**
     * Keeps the product in m_productUndo before showing the list chooser. The chooser's callbacks,
     * onBeforeProductAdded and onAddProductDialogCancelled, use or clear it.
     */
    private void shopProduct(Product product) {
        m_productUndo = product;

        FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
        AddProductToListDialogFragment addProductFragment = AddProductToListDialogFragment.newInstance(m_productUndo.getName());
        addProductFragment.setListener(this);

        addProductFragment.show(fm, "AddProductDialogFragment");
    }

    /**
     * Delays the actual add. Instead of adding at once, it shows an undo snackbar and adds the
     * product in onDismissed, unless undo has set m_toList to null. When a newer snackbar replaces
     * this one, the add also goes ahead, because onDismissed then sees snackbar != m_snackbar.
     * Example: the user picks list L and taps Undo, so m_toList is null and nothing is added; if
     * the snackbar times out instead, m_toList is still L and the product is added with the meal
     * id and L is saved.
     */
    @Override
    public void onBeforeProductAdded(GroceryList list) {
        // Nothing is added unless a product was chosen through shopProduct first.
        if (m_productUndo == null) {
            return;
        }

        if (m_snackbar != null) {
            m_snackbar.dismiss();
            m_snackbar = null;
        }

        m_toList = list;
        String msg = String.format(getString(R.string.shoppinglist_product_add_snackbar), m_productUndo.getName(), list.getName());
        m_snackbar = Snackbar.make(Objects.requireNonNull(getView()), msg, Snackbar.LENGTH_LONG);
        m_snackbar.setAction(R.string.button_text_undo, v -> {
            // Undo the operation by ensuring the on dismissed event sees a null toList field:
            m_toList = null;
        });
        // Copied into final variables so the callback adds the product to the list this snackbar
        // was made for, even if the fields change before it is dismissed.
        final Product product = m_productUndo;
        final GroceryList toList = list;
        m_snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                if (snackbar != m_snackbar || m_toList != null) {
                    toList.add(product, m_adapter.getMeal().getId());
                    ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).saveGroceryList(toList, true);
                }
                // The list is redrawn on every dismissal, whether the add went ahead or was
                // undone.
                m_adapter.notifyDataSetChanged();
                super.onDismissed(snackbar, event);
            }
        });
        m_snackbar.show();
    }

    /**
     * Clears both undo fields, so a later onBeforeProductAdded without a new shopProduct call does
     * nothing.
     */
    @Override
    public void onAddProductDialogCancelled() {
        m_productUndo = null;
        m_toList = null;
    }

    /**
     * Parses the recipe's ingredients onto a grocery list, tagged with the meal id, and redraws
     * the list when the mediator reports that it has finished.
     */
    private void shopRecipe(final Meal meal, final Recipe recipe) {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, Objects.requireNonNull(getContext()), "MealAddEditModalFragment",
                new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isAvailable) {
                        if (isAvailable) {
                            m_groceryParserMediator = GroceryParserMediator.parse(Objects.requireNonNull((AppCompatActivity) getActivity()),
                                    recipe, meal.getId(),
                                    new GroceryParserMediator.Listener() {
                                        @Override
                                        public void onFinished() {
                                            m_adapter.notifyDataSetChanged();
                                        }
                                    });
                        }
                    }
                });
    }

    /**
     * Removes the item from each given list in a background task. allowUndo controls whether an
     * undo snackbar appears afterwards. A non-null runnable runs after the task finishes, which
     * internalRemoveMealItem uses to continue deleting the item once its lists are cleaned up.
     */
    protected void deleteMealItemFromList(final MealItem mealItem,
                                          final ArrayList<String> listIds,
                                          final boolean allowUndo,
                                          @Nullable final Runnable runnable) {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, Objects.requireNonNull(getContext()), "MealAddEditModalFragment",
                new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isAvailable) {
                        if (isAvailable) {
                            DeleteMealItemFromListInfo info = new DeleteMealItemFromListInfo(listIds, mealItem);
                            new MealAddEditModalFragment.DeleteMealItemFromListTask(MealAddEditModalFragment.this,
                                    allowUndo, runnable)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, info);
                        }
                    }
                });
    }

    /**
     * Switches one item's make-list state and redraws the whole list, because the adapter is not
     * told which row changed.
     */
    @Override
    public void toggleMakeMealItem(final Meal meal, final MealItem mealItem) {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, Objects.requireNonNull(getContext()), "MealAddEditModalFragment",
                new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isAvailable) {
                        if (isAvailable) {
                            mealItem.toggleMakeList(getContext());
                            m_adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * toggleMakeList already notifies the adapter when the meal has items. This call redraws
     * again, including after the empty-meal alert.
     */
    @Override
    public void toggleMakeMeal() {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, Objects.requireNonNull(getContext()), "MealAddEditModalFragment",
                new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isAvailable) {
                        if (isAvailable) {
                            toggleMakeList();
                            m_adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    /**
     * Opens the leftover planner on the same slot, starting the day after this meal. The dialog
     * gets dates that already have leftovers from getScheduledDates and reports the final choice
     * through onSelectedDates. On every selected date, earlier leftovers of this item are deleted
     * first; then, unless the date was turned off, a copy of the item marked as a leftover is put
     * into the meal at the chosen slot, or into a new meal.
     */
    @Override
    // Plan the leftover of this meal to another meal
    public void planLeftoverItem(final Meal currentMeal, final MealItem currentMealItem) {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, Objects.requireNonNull(getContext()), "MealAddEditModalFragment",
                new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isAvailable) {
                        if (isAvailable) {
                            LeftoverPlanDialogFragment frag = LeftoverPlanDialogFragment.newInstance(currentMeal.getMealSlotId(),
                                    new DBTime(currentMeal.getMealDate().getMillisPlus(DateUtils.DAY_IN_MILLIS)),
                                    new LeftoverPlanDialogFragment.LeftoverPlanDialogListener() {
                                        // Maps the date of each existing leftover meal to its id
                                        // and slot, with deleted set to false, to give the dialog
                                        // its starting state.
                                        @Override
                                        public HashMap<DBTime, LeftoverPlanDialogFragment.SelectionState> getScheduledDates() {
                                            HashMap<DBTime, LeftoverPlanDialogFragment.SelectionState> scheduledDates = new HashMap<>();

                                            for (Meal meal : ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getLeftovers(currentMeal)) {
                                                scheduledDates.put(meal.getMealDate(),
                                                        new LeftoverPlanDialogFragment.SelectionState(meal.getId(), meal.getMealSlot(), false));
                                            }
                                            return scheduledDates;
                                        }

                                        @Override
                                        public void onSelectedDates(HashMap<DBTime, LeftoverPlanDialogFragment.SelectionState> selectedDates) {
                                            ChefTapDBAdapter ctDba = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
                                            LeftoverPlanDialogFragment.SelectionState selectedState;

                                            for (Map.Entry<DBTime, LeftoverPlanDialogFragment.SelectionState> entry : selectedDates.entrySet()) {
                                                selectedState = entry.getValue();

                                                // The loop below is written for several parents but
                                                // receives only the current item. Clearing a date's
                                                // old leftovers first means that saving a date again
                                                // replaces the leftover instead of duplicating it,
                                                // and a date that was turned off ends up with none.
                                                ArrayList<String> leftoverParents = new ArrayList<>();
                                                leftoverParents.add(currentMealItem.getId());

                                                // Remove any of the leftovers we've planned for a previous meal.
                                                for (Meal plannedMeal : ctDba.getMeals(entry.getKey())) {
                                                    boolean changed = false;

                                                    // Delete every meal item that is a leftover of this item
                                                    for (MealItem mealItem : plannedMeal.getMealItems()) {
                                                        for (String leftoverParent : leftoverParents) {
                                                            if (mealItem.getLeftoverParentId() != null) {
                                                                if (mealItem.getLeftoverParentId().equals(leftoverParent)) {
                                                                    mealItem.setDeleted();
                                                                    changed = true;
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // If there was a change, save the updated meal
                                                    if (changed) {
                                                        // If all meal items have been deleted, delete the meal
                                                        boolean allDeleted = true;
                                                        // If every item now has a deletion date, the meal
                                                        // itself is marked deleted, so the plan does not
                                                        // keep an empty meal.
                                                        for (MealItem mealItem : plannedMeal.getMealItems()) {
                                                            if (mealItem.getDateDeleted() == null) {
                                                                allDeleted = false;
                                                                break;
                                                            }
                                                        }
                                                        if (allDeleted) {
                                                            plannedMeal.setDeleted();
                                                        }

                                                        // Save the current state of the meal back to the database
                                                        ctDba.saveMeal(plannedMeal);
                                                    }
                                                }

                                                // Create or update the meal with this meal item
                                                if (!selectedState.deleted) {
                                                    // A temporary meal on the selected date carries the
                                                    // duplicated item. It starts with the current meal's
                                                    // slot, which is replaced below by the selected slot
                                                    // when no meal exists there.
                                                    Meal meal = new Meal(currentMeal.getMealSlot(), entry.getKey());

                                                    // The item is duplicated under the temporary meal's
                                                    // id and linked back to the original with
                                                    // setLeftover.
                                                    MealItem item = currentMealItem.duplicate(meal.getId());
                                                    item.setLeftover(currentMealItem);
                                                    meal.addMealItem(item);

                                                    // Example: the item is planned for dinner on a
                                                    // Tuesday. If a dinner meal already exists that day,
                                                    // the item is merged into it with addAllMealItems;
                                                    // otherwise the new meal takes the selected slot.
                                                    // Either meal is then saved.
                                                    Meal old = ctDba.getMeal(selectedState.mealSlot.getId(), entry.getKey());
                                                    if (old != null) {
                                                        old.addAllMealItems(meal);
                                                        meal = old;
                                                    } else {
                                                        meal.setMealSlot(selectedState.mealSlot);
                                                    }
                                                    ctDba.saveMeal(meal);
                                                }
                                            }

                                            // Replaces any current snackbar. Its View action moves
                                            // the host to the date of the first leftover meal, if
                                            // there is one, and closes this sheet.
                                            if (m_snackbar != null) {
                                                m_snackbar.dismiss();
                                            }
                                            m_snackbar = Snackbar.make(Objects.requireNonNull(getView()), "Leftovers planned",
                                                    Snackbar.LENGTH_LONG);
                                            m_snackbar.setText("Leftovers have been updated");
                                            m_snackbar.setAction("View", v -> {
                                                ArrayList<Meal> leftovers = currentMeal.getLeftovers(getContext());
                                                if (leftovers.size() > 0) {
                                                    if (m_listener != null) {
                                                        m_listener.setCurrentDate(leftovers.get(0).getMealDate());
                                                    }
                                                }
                                                m_snackbar.dismiss();
                                                dismiss();
                                            });
                                            m_snackbar.show();
                                            refreshUI();
                                        }

                                        // Adapts the dialog's slot-creation listener to the
                                        // adapter's type, so the slot editor used by the meal list
                                        // also serves the leftover planner.
                                        @Override
                                        public void createMealSlot(final LeftoverPlanDialogFragment.CreateMealSlotListener createMealSlotListener) {
                                            MealAddEditModalFragment.this.createMealSlot(new MealAddEditModalAdapter.CreateMealSlotListener() {
                                                @Override
                                                public void onNewMealSlot(MealSlot mealSlot) {
                                                    createMealSlotListener.onNewMealSlot(mealSlot);
                                                }

                                                @Override
                                                public void onCanceled() {
                                                    createMealSlotListener.onCanceled();
                                                }
                                            });
                                        }
                                    });
                            // Shown with the fragment manager that this sheet belongs to, not with
                            // the sheet's child manager.
                            frag.show(MealAddEditModalFragment.this.getFragmentManager(), "LeftoverPlanDialogFragment");

                        }
                    }
                });
    }

    /**
     * Hands the toggle to LeftoverManager and reloads the meal in the callback passed to it.
     */
    @Override
    public void toggleLeftover(final Meal currentMeal, final MealItem currentMealItem) {
        LeftoverManager.toggleLeftover(Objects.requireNonNull(getContext()), currentMeal, currentMealItem, () -> m_adapter.reloadMeal());
    }

    /**
     * Starts the removal chain with both prompts enabled.
     */
    @Override
    public void removeMealItem(final Meal meal, final MealItem mealItem) {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, Objects.requireNonNull(getContext()), "MealAddEditModalFragment",
                new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isAvailable) {
                        if (isAvailable) {
                            internalRemoveMealItem(meal, mealItem, true, true);
                        }
                    }
                });
    }

    /**
     * Removal is a chain of prompts. Each step calls this method again with its own flag turned
     * off once it is handled: first the grocery question, then the leftovers question, then the
     * delete itself. Example: an item on a list that has leftovers; "Keep" calls again with
     * promptForGroceries false, the leftovers prompt appears, and "Delete leftovers" calls again
     * with both false, so the item is deleted and saved.
     */
    private void internalRemoveMealItem(final Meal meal,
                                        final MealItem mealItem,
                                        final boolean promptForLeftovers,
                                        final boolean promptForGroceries) {
        // Prompt for clean up of grocery list first, leftovers second
        if (promptForGroceries && mealItem.isOnShoppingList(getContext())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
            builder.setTitle(R.string.delete_meal);
            builder.setMessage(getString(R.string.delete_meal_keep_grocery_question));
            builder.setPositiveButton(getString(R.string.button_text_keep), (dialog, which) -> internalRemoveMealItem(meal, mealItem, promptForLeftovers, false));
            // Deleting removes the item from its lists without an undo snackbar, and the chain
            // continues from the task's completion runnable. With no list ids, nothing further
            // happens.
            builder.setNegativeButton(R.string.button_text_delete, (dialog, which) -> {
                ArrayList<String> listIds = mealItem.getShoppingListIds(getContext());
                if (listIds.size() > 0) {
                    deleteMealItemFromList(mealItem, listIds, false,
                            () -> internalRemoveMealItem(meal, mealItem, promptForLeftovers, false));
                }
            });
            builder.create().show();
            return;
        }

        // Cancelling the leftovers prompt stops the chain, so the item is kept.
        if (promptForLeftovers) {
            final ArrayList<MealItem> leftovers = mealItem.getLeftovers(Objects.requireNonNull(getContext()));
            if (leftovers.size() > 0) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.list_action_button_leftovers);
                builder.setMessage(R.string.this_meal_item_has_leftovers_delete);
                builder.setPositiveButton(R.string.delete_leftovers, (dialog, which) -> {
                    ChefTapDBAdapter dba = ChefTapDBAdapter.getInstance(getContext());
                    // Each leftover is removed from its own meal, the meal is saved, and deleted
                    // items are purged from it in memory. A leftover meal left with no items is
                    // then marked deleted and saved again.
                    for (MealItem leftover : leftovers) {
                        Meal leftoverMeal = leftover.getMeal(getContext());
                        leftoverMeal.deleteMealItem(leftover);
                        dba.saveMeal(leftoverMeal);
                        leftoverMeal.purgeDeleted();

                        // If leftover meal was emptied, also delete it
                        if (leftoverMeal.getMealItems().size() == 0) {
                            leftoverMeal.setDeleted();
                            dba.saveMeal(leftoverMeal);
                        }
                    }
                    // Leftovers are now handled, so the next call skips this prompt but keeps the
                    // grocery flag it was given.
                    internalRemoveMealItem(meal, mealItem, false, promptForGroceries);
                });
                builder.setNegativeButton(R.string.button_text_cancel, null);
                builder.create().show();
                return;
            }
        }

        // If we can delete the item outright...
        meal.deleteMealItem(mealItem);
        // The delete is saved before purgeDeleted drops deleted items from the in-memory meal, and
        // the adapter reloads after both.
        ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).saveMeal(meal);
        meal.purgeDeleted();
        m_adapter.reloadMeal();
    }

    /**
     * Opens the slot editor in the child fragment manager and forwards its saved and cancelled
     * callbacks to the caller's listener.
     */
    @Override
    public void createMealSlot(final MealAddEditModalAdapter.CreateMealSlotListener createMealSlotListener) {
        MealSlotEditDialogFragment.showMealSlotEditDialog(getChildFragmentManager(), new MealSlotEditDialogFragment.Listener() {
            @Override
            public void onMealSlotSaved(MealSlot mealSlot) {
                createMealSlotListener.onNewMealSlot(mealSlot);
            }

            @Override
            public void onCancelMealSlotEdit() {
                createMealSlotListener.onCanceled();
            }
        }, null);
    }

    /**
     * Forwards date jumps requested by the adapter to the host, when there is one.
     */
    @Override
    public void setCurrentDate(DBTime newDate) {
        if (m_listener != null) {
            m_listener.setCurrentDate(newDate);
        }
    }

    /**
     * Forwards refresh requests to the host; the leftover planner also calls this after saving.
     */
    @Override
    public void refreshUI() {
        if (m_listener != null) {
            m_listener.refreshUI();
        }
    }

    /**
     * One entry of the shop chooser. The chooser runs the action at the index the user picked.
     */
    private abstract class ShopMealItemAction {
        public abstract void execute();
    }

    /**
     * Data handed to the delete and undo tasks: the list ids and the meal item, with helpers that
     * perform the removal, or undo it, on each list.
     */
    private static class DeleteMealItemFromListInfo {
        private final ArrayList<String> m_listIds;
        private final MealItem m_mealItem;

        DeleteMealItemFromListInfo(ArrayList<String> listIds, MealItem mealItem) {
            m_listIds = listIds;
            m_mealItem = mealItem;
        }

        String getItemName(Context context) {
            return m_mealItem.getName(context);
        }

        /**
         * One list id gives that list's name; any other count gives the literal "all lists".
         * Example: ids [A] give A's name, while [A, B] give "all lists".
         */
        String getListName(Context context) {
            return (m_listIds.size() == 1)? ChefTapDBAdapter.getInstance(Objects.requireNonNull(context))
                    .getGroceryList(m_listIds.get(0), false).getName(): "all lists";

        }

        /**
         * Products and recipes are removed by item id, limited to this item's meal id; menu items
         * match a case that does nothing. The grocery collection is reloaded once, after all the
         * lists.
         */
        void removeFromLists(Context context) {
            // Remove from each of the grocery lists that this meal was added to.
            for (String listId : m_listIds) {
                GroceryList groceryList = ChefTapDBAdapter.getInstance(Objects
                        .requireNonNull(context)).getGroceryList(listId, false);

                switch (m_mealItem.getType()) {
                    case Product:
                        groceryList.removeProduct(context, m_mealItem.getItemId(), m_mealItem.getMealId());
                        break;

                    case Recipe:
                        groceryList.removeRecipeIngredients(context, m_mealItem.getItemId(), m_mealItem.getMealId());
                        break;

                    case Menu:
                        break;
                }
            }
            GroceryListCollection.reloadInstance(context);
        }

        /**
         * Follows removeFromLists but passes no meal id, and reloads the grocery collection after
         * each list instead of once at the end.
         */
        void undoRemoveFromList(Context context) {
            for (String listId : m_listIds) {
                GroceryList groceryList = ChefTapDBAdapter.getInstance(Objects.requireNonNull(context)).getGroceryList(listId, false);

                switch (m_mealItem.getType()) {
                    case Product:
                        groceryList.undoRemoveProduct(context, m_mealItem.getItemId());
                        break;

                    case Recipe:
                        groceryList.undoRemoveRecipeIngredients(context, m_mealItem.getItemId());
                        break;

                    case Menu:
                        break;
                }
                GroceryListCollection.reloadInstance(context);
            }
        }
    }

    // Runs a progress dialog while undoing a meal item removal. i.e., adding the meal item to the list.
    private static class UndoDeleteMealItemFromListTask extends AsyncTask<DeleteMealItemFromListInfo, Void, Void> {
        private WeakReference<MealAddEditModalFragment> m_weakThis;
        private DeleteMealItemFromListInfo m_itemInfo;
        private ProgressDialog m_progress;

        /**
         * Holds the fragment weakly, so a running task does not keep a closed sheet in memory.
         */
        UndoDeleteMealItemFromListTask(MealAddEditModalFragment weakThis) {
            m_weakThis = new WeakReference<>(weakThis);
        }

        @Override
        protected void onPreExecute() {
            m_progress = new ProgressDialog(m_weakThis.get().getContext());
            m_progress.show();
        }

        @Override
        protected Void doInBackground(DeleteMealItemFromListInfo... deleteInfoItems) {
            // The message needs m_itemInfo, which exists only here, so publishProgress passes
            // control to onProgressUpdate on the UI thread to set the message before the slow work
            // starts.
            m_itemInfo = deleteInfoItems[0];
            publishProgress((Void) null);

            m_itemInfo.undoRemoveFromList(Objects.requireNonNull(m_weakThis.get().getContext()));

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            m_progress.setMessage(String.format(m_weakThis.get().getString(R.string.menu_detail_undo_remove_from),
                    m_itemInfo.getItemName(Objects.requireNonNull(m_weakThis.get().getContext())),
                    m_itemInfo.getListName(Objects.requireNonNull(m_weakThis.get().getContext()))));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            m_progress.dismiss();
        }
    }

    /**
     * Removes one meal item from its lists on a worker thread while a progress dialog is shown.
     * Back on the main thread it can show an undo snackbar, then redraws the list and runs the
     * completion runnable.
     */
    private static class DeleteMealItemFromListTask extends AsyncTask<DeleteMealItemFromListInfo, Void, Void> {
        private WeakReference<MealAddEditModalFragment> m_weakThis;
        private DeleteMealItemFromListInfo m_itemInfo;
        private ProgressDialog m_progress;
        private boolean m_showSnackbar;
        private Runnable m_runnable;

        DeleteMealItemFromListTask(MealAddEditModalFragment weakThis, boolean showSnackbar, Runnable runnable) {
            m_weakThis = new WeakReference<>(weakThis);
            m_showSnackbar = showSnackbar;
            m_runnable = runnable;
        }

        @Override
        protected void onPreExecute() {
            m_progress = new ProgressDialog(m_weakThis.get().getContext());
            m_progress.setMessage(m_weakThis.get().getString(R.string.shop_recipe_progress_loading));
            m_progress.show();
        }

        @Override
        protected Void doInBackground(DeleteMealItemFromListInfo... deleteInfoItems) {
            // Same order as the undo task: the info is stored, the message is published for the UI
            // thread, then the removal runs.
            m_itemInfo = deleteInfoItems[0];
            publishProgress((Void) null);

            m_itemInfo.removeFromLists(Objects.requireNonNull(m_weakThis.get().getContext()));

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... voids) {
            m_progress.setMessage(String.format(m_weakThis.get().getString(R.string.menu_detail_removing_from),
                    m_itemInfo.getItemName(Objects.requireNonNull(m_weakThis.get().getContext())),
                    m_itemInfo.getListName(Objects.requireNonNull(m_weakThis.get().getContext()))));
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            m_progress.dismiss();
            // Only the user-initiated removal from the shop chooser asks for this snackbar. The
            // removal chain in internalRemoveMealItem passes false.
            if (m_showSnackbar) {
                if (m_weakThis.get().m_snackbar != null) {
                    m_weakThis.get().m_snackbar.dismiss();
                    m_weakThis.get().m_snackbar = null;
                }

                String msg = String.format(m_weakThis.get().getString(R.string.menu_detail_delete),
                        m_itemInfo.getItemName(Objects.requireNonNull(m_weakThis.get().getContext())),
                        m_itemInfo.getListName(Objects.requireNonNull(m_weakThis.get().getContext())));
                m_weakThis.get().m_snackbar = Snackbar.make(Objects.requireNonNull(m_weakThis.get().getView()),
                        msg, Snackbar.LENGTH_LONG);
                m_weakThis.get().m_snackbar.setAction(R.string.button_text_undo, v -> {
                    // Undo runs UndoDeleteMealItemFromListTask with the same info, which adds the
                    // item back to the same lists.
                    new UndoDeleteMealItemFromListTask(m_weakThis.get())
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, m_itemInfo);
                });
                m_weakThis.get().m_snackbar.show();
            }
            m_weakThis.get().m_adapter.notifyDataSetChanged();

            // Runs last, after the lists are updated, so a continuing internalRemoveMealItem call
            // sees the item off its lists.
            if (m_runnable != null) {
                m_runnable.run();
            }
        }
    }

    // Runs a progress dialog while running the remove from shopping list async task
    private static class RemoveFromShoppingListTask extends AsyncTask<Void, Void, Void> {
        private WeakReference<MealAddEditModalFragment> m_weakThis;
        /**
         * The adapter is held separately so the task can reach the meal and redraw the list
         * through its own reference.
         */
        private WeakReference<MealAddEditModalAdapter> m_weakAdapter;
        private ProgressDialog m_progress;

        RemoveFromShoppingListTask(MealAddEditModalFragment weakThis, MealAddEditModalAdapter adapter) {
            m_weakThis = new WeakReference<>(weakThis);
            m_weakAdapter = new WeakReference<>(adapter);
        }

        @Override
        protected void onPreExecute() {
            m_progress = new ProgressDialog(m_weakThis.get().getContext());
            m_progress.setMessage(m_weakThis.get().getString(R.string.shop_recipe_progress_loading));
            m_progress.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            publishProgress((Void) null);

            // The meal's grocery removal runs on the worker thread. The message published just
            // before this names the meal's slot.
            m_weakAdapter.get().getMeal().removeMealFromShoppingList(Objects.requireNonNull(m_weakThis.get().getContext()));

            return null;
        }

        @Override
        protected void onProgressUpdate(Void... params) {
            m_progress.setMessage(String.format(m_weakThis.get().getString(R.string.menu_detail_removing_meal),
                    m_weakAdapter.get().getMeal().getMealSlot().getName()));
        }

        @Override
        protected void onPostExecute(Void params) {
            m_progress.dismiss();
            // Redraws after the removal and asks the host, if it is still attached, to refresh its
            // view of the plan.
            m_weakAdapter.get().notifyDataSetChanged();
            if (m_weakThis.get().m_listener != null) {
                m_weakThis.get().m_listener.refreshUI();
            }
        }
    }
}
