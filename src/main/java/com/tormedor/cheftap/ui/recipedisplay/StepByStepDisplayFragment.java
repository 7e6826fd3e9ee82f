package com.tormedor.cheftap.ui.recipedisplay;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.adapters.RecipeDisplayAdapter;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.adapters.StepByStepAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.settings.ChefTapPrefs;
import com.tormedor.cheftap.ui.BottomNavSelectionListener;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.widgets.CircleFlowIndicator;
import com.tormedor.cheftap.widgets.ViewFlow;

import java.util.ArrayList;
import java.util.Objects;

/**
 * This is the display fragment for step-by-step mode.  It shows the recipe
 * steps one at a time in a view flow, next to the ingredient list.
 */
public class StepByStepDisplayFragment extends Fragment implements RecipeActivity.RecipeActivityListener {
	//----- Defines
	private static final String LOG_TAG = "StepByStepDisplayFragment";

	//-----  Member variables
	/** This is recipe id we're working with. */
	private String m_recipeId = "";
	
	/** This is the recipe we're working with. */
	private Recipe m_recipe = null;	
	
	/** The step-by-step view flow. */
	private ViewFlow m_viewFlow = null;
	
	/** The previous position we want to return to. */
	private int m_prevPosition = 1;
	
	/** This is the ingredient list. */
	private RecyclerView m_ingredientList;

	/** This is the ingredient list adapter. */
	private RecipeDisplayAdapter m_ingredientAdapter = null;

	 /** This is the layout root view. */
	private View m_rootView = null;

	/** This is whether the edit menu is on. */
	private boolean m_editOn = true;

	/** This is the text editing box. */
	private EditText m_edit = null;

	/** This is the position of the edit item. */
	private int m_position = 0;


	//-----  Overridden methods
	
	public void onActivityCreated(Bundle savedInstanceState) 
	{		
		super.onActivityCreated(savedInstanceState);	

		// Perform data initialization.
		init(savedInstanceState);
		
		// Recipe shouldn't be null.  We should have popped the activity instead of getting this far.
		if (m_recipe == null)
		{
			getActivity().finish();
			return;
		}

		m_ingredientList = m_rootView.findViewById(R.id.step_by_step_ingredients);
		// The list is set up only when the inflated layout contains it.
		if (m_ingredientList != null)
		{
			// NOTE: the LayoutManager is a required component for the RecyclerView
			LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
			layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
			layoutManager.scrollToPosition(0);
			m_ingredientList.setLayoutManager(layoutManager);
			m_ingredientList.setHasFixedSize(false);
			m_ingredientList.setItemAnimator(new DefaultItemAnimator());
			reloadLists();
		}

		ImageButton backButton = m_rootView.findViewById(R.id.step_by_step_back);
		backButton.setOnClickListener(v ->
		{
			m_viewFlow.setSelection(m_viewFlow.getCurrentPosition() - 1);
		});

		ImageButton forwardButton = m_rootView.findViewById(R.id.step_by_step_forward);
		forwardButton.setOnClickListener(v ->
		{
			m_viewFlow.setSelection(m_viewFlow.getCurrentPosition() + 1);
		});

		// This comes after reloadLists, which puts the flow at step 0 on first load. Running it
		// second lets the restored step win.
		loadViewFlow(m_prevPosition);
		// Go to the step we were just at.
		final int position = m_prevPosition;
		m_viewFlow.postDelayed(() ->
		{
			m_viewFlow.setSelection(position);
		}, 200);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_rootView = inflater.inflate(R.layout.step_by_step, container, false);
		
		return m_rootView;
	}

	
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);		
		
		// Without this the fragment does not receive the options-menu callbacks below.
		setHasOptionsMenu(true);
		setMenuVisibility(true);
	}
	
	private RecipeDisplayAdapter.RecipeDisplayAdapterListener getIngredientMenu()
	{
		return new ClickListener();
	}

	/**
	 * This reloads the lists using the adapters.
	 */
	private void reloadLists()
	{
		// Reload the data.
		AppCompatActivity activity = (AppCompatActivity)getActivity();
		// The recipe is re-read from the database first, so the ingredient adapter and the view
		// flow below are both built from the fresh copy.
		m_recipe = ChefTapDBAdapter.getInstance(Objects.requireNonNull(activity)).getRecipe(m_recipe.getId(getContext()));

		if (m_ingredientList != null)
		{
			m_ingredientAdapter = new RecipeDisplayAdapter(
					(AppCompatActivity)getActivity(), m_recipe,
					new ClickListener());
			m_ingredientAdapter.setIngredientsOnly(true);
			m_ingredientList.setAdapter(m_ingredientAdapter);
			m_ingredientAdapter.notifyDataSetChanged();
		}		

		// A reload keeps the current step, or starts at the first step if there is no flow yet.
		loadViewFlow(m_viewFlow != null ? m_viewFlow.getCurrentPosition() : 0);
	}

	/**
	 * This loads the ViewFlow with all the recipe step elements, ready for display.
	 * 
	 * @param position - The position to set this at.
	 */
	public void loadViewFlow(int position)
	{
		m_viewFlow = (ViewFlow)m_rootView.findViewById(R.id.step_by_step_viewflow);
		final StepByStepAdapter adapter = new StepByStepAdapter(getActivity(), m_recipe.getSteps());		
		m_viewFlow.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// Slide the view to the position.
		CircleFlowIndicator indic = (CircleFlowIndicator)m_rootView.findViewById(R.id.step_by_step_viewflowindic);
		m_viewFlow.setFlowIndicator(indic);
		indic.setViewFlow(m_viewFlow);
	
		// Perform an initial locate.
		int loc =  position;
		// Positions past the end are clamped to the last step. Example: 5 steps and position 7
		// gives 4.
		if (position >= adapter.getCount())
			loc = adapter.getCount() - 1;
		m_viewFlow.setSelection(loc);
	}

	//-----  Utility methods
	
	/**
	 * This method loads the recipe and performs any other initialization.
	 * 
	 * @param state - The saved bundle.
	 */
	
	private void init(Bundle state)
	{
		// Initialize the data members.
		if (state != null)
		{
			m_recipeId = state.getString("com.cheftap.recipe_id");
			m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipeId);			
			
			// A restored instance resumes at its saved step. A fresh launch always starts at step
			// 0.
			m_prevPosition = state.getInt("com.cheftap.step_number");			
		}
		else
		{
			m_recipeId = getActivity().getIntent().getStringExtra("com.cheftap.recipe_id");
			m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipeId);
			m_prevPosition = 0;
		}		
		
		// A missing recipe finishes the activity. Callers still check m_recipe, because finish()
		// does not stop this method or its caller.
		if (m_recipe == null)
		{
			Log.e(LOG_TAG,	"Could not retrieve the recipe from the database!");
			getActivity().finish();
		}
		else
		{
			// Update the last viewed time stamp for this recipe.
			m_recipe.setDateViewed();
			ChefTapDBAdapter.getInstance(getActivity()).saveRecipeMeta(m_recipe, false);
		}		
	}

	public void onSaveInstanceState(Bundle outState) 
	{
		try
		{
			outState.putString("com.cheftap.recipe_id", m_recipeId);
			
			int step = m_prevPosition;
			// The live flow position is preferred. m_prevPosition is the fallback only when the
			// flow was never created.
			if (m_viewFlow != null)
				step = m_viewFlow.getCurrentPosition();
			
			outState.putInt("com.cheftap.step_number", step);	
		}
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "Unable to save instance state", t);
		}

		super.onSaveInstanceState(outState);
	}
	
	public void onResume()
	{
		super.onResume();
		
		// Recipe shouldn't be null.  We should have popped the activity instead of getting this far.
		if (m_recipe == null)
		{
			getActivity().finish();
			return;
		}

		// Reload if the activity asks for it.
		RecipeActivity recipeActivity = (RecipeActivity)getActivity();
		// A reload happens only when the activity has flagged one.
		if (recipeActivity != null && recipeActivity.stepByStepReload())
		{
			reloadLists();
		}

		// Otherwise, let's call this just in case.
		getActivity().invalidateOptionsMenu();
	}
    
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// This inflates only when the step-by-step items are not already in the menu, so the items
		// are not added twice.
		if (menu.findItem(R.id.menu_recipe_item_previous) == null)
			inflater.inflate(R.menu.step_by_step, menu);		
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{      
		switch (item.getItemId()) 
		{
		case R.id.menu_recipe_item_previous:
			combinePrevious();
			break;

		case R.id.menu_recipe_item_next:
			combineNext();
			break;

		case R.id.menu_recipe_item_ingredient:
			makeIngredient();
			break;

		case R.id.menu_recipe_item_group:
			makeStepHeader();
			break;
			
		case R.id.menu_recipe_item_edit:
			editItem();
			break;

		case R.id.menu_recipe_item_delete:
			deleteItem();
			break;

		case R.id.menu_text_size:
			showTextSizeDialog();
			break;			

		case R.id.menu_duplicate:
			new ChefTapPrefs(getContext(), true);
			UserInfo user = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getCurrentUser();
			// Only account type 1 is offered duplication. Every other account, or no current user,
			// is offered the go-pro page instead.
			if (user != null && user.getAccountType() == 1)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.recipe_display_duplicate_recipe_title);
				builder.setMessage(R.string.recipe_display_duplicate_recipe_body);
				builder.setPositiveButton(R.string.button_text_duplicate_recipe,	(dialog, which) ->
																					{
																						// Duplicate this recipe and edit that one.
																						ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
																						// The copy is read fresh from the database and given
																						// a new id before saving, so the save does not land
																						// on the original's id. The parent id is passed
																						// along with the copy's id.
																						Recipe newRecipe = db.getRecipe(m_recipe.getId(getContext()));
																						newRecipe.generateNewId(getContext());
																						newRecipe.setTitle(newRecipe.getTitle() + getString(R.string.recipe_display_duplicate_recipe_title_suffix));
																						db.saveRecipe(newRecipe);															

																						// Launch the edit activity.
																						Intent intent = new Intent(getActivity(), RecipeActivity.class);
																						intent.putExtra("com.cheftap.recipe_id", newRecipe.getId(getContext()));
																						intent.putExtra("com.cheftap.duplicate_recipe_parent", m_recipe.getId(getContext()));

																						startActivity(intent);
								
																					});
				builder.setNegativeButton(R.string.button_text_cancel, null);				
				AlertDialog dlg = builder.create();
				dlg.show();			
			}
			else
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				builder.setTitle(R.string.recipe_display_duplicate_recipe_title);
				builder.setMessage(R.string.recipe_display_duplicate_recipe_body_not_pro);
				builder.setPositiveButton(R.string.go_pro,	(dialog, which) ->
																	{
																		Server.launchGoProPage(Objects.requireNonNull(getActivity()));								
																	});
				builder.setNegativeButton(R.string.button_text_cancel, null);				
				AlertDialog dlg = builder.create();
				dlg.show();			
			}
			break;

		// The now-cooking submenu entries use string resource ids as their item ids, so these
		// cases match on R.string values and not R.id.
		case R.string.menu_item_edit:
			// Bring them to the main tab for editing.
			MainActivity.getRecipeListFragment().setNowCooking(true);
			((MainActivity) Objects.requireNonNull(MainActivity.getRecipeListFragment().getActivity())).switchContent(MainActivity.getRecipeListFragment());
			BottomNavSelectionListener.launchTab(getActivity(), R.id.navigation_recipes);
			break;
			
		case R.string.menu_item_clear:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.now_cooking_clear_title);
			builder.setMessage(R.string.now_cooking_clear_body);
			builder.setPositiveButton(R.string.button_text_yes,	(dialog, which) ->
																{
																	m_recipe.clearNowCooking();
																	ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).clearNowCooking();
																	getActivity().invalidateOptionsMenu();
																	dialog.dismiss();					
																});
			builder.setNegativeButton(R.string.button_text_no, (dialog, which) -> {dialog.dismiss();});
			AlertDialog dlg = builder.create();
			dlg.show();
			break;
			
		case R.id.menu_share:
			m_recipe.share(getActivity());
			break;

		default:
	        return super.onOptionsItemSelected(item);
	        
		}

		return true;
	}

	/**
	 * This launches a dialog for changing text size.
	 */
	private void showTextSizeDialog()
	{
		View layout = View.inflate(getActivity(), R.layout.text_size, null);

		ZoomControls zoom = (ZoomControls)layout.findViewById(R.id.zoom_controls);
		zoom.setOnZoomInClickListener(v ->
										 	{
											SharedPreferences prefs = Preferences.getDefaultSharedPreferences(getActivity(), true);
											SharedPreferences.Editor edit = prefs.edit();
											float size = prefs.getFloat("text_size", Preferences.TEXT_SIZE_DEFAULT);
											// Increase the size 150%, Max 48px
											size *= 1.5f;
											edit.putFloat("text_size", (size > 48.0f) ? 48.0f : size);
											edit.apply();
											
											loadViewFlow(m_viewFlow.getCurrentPosition());
											reloadLists();
											setRecipeTabReload();
										 	});
		zoom.setOnZoomOutClickListener(v ->
										 {
											SharedPreferences prefs = Preferences.getDefaultSharedPreferences(getActivity(), true);
											SharedPreferences.Editor edit = prefs.edit();
											float size = prefs.getFloat("text_size", Preferences.TEXT_SIZE_DEFAULT);
											// Decrease the size by a factor of 1.5, Min 8px
											size /= 1.5f;
											edit.putFloat("text_size", (size < 8.0f) ? 8.0f : size);
											edit.apply();
											
											loadViewFlow(m_viewFlow.getCurrentPosition());
											reloadLists();
											setRecipeTabReload();
										 });

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(layout);
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * This deletes whatever item is currently shown on the view flow,
	 * after asking the user for confirmation.
	 */
	private void deleteItem()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.delete_recipe_item));
		builder.setMessage(R.string.delete_recipe_item_message);
		// Deleting does not remove the item. It reclassifies it as NON_ENTITY, so it stays in the
		// recipe list.
		builder.setPositiveButton(R.string.button_text_ok,		(dialog, which) -> {changeClass(ClassResult.CLASSES.NON_ENTITY); dialog.dismiss();});
		builder.setNegativeButton(R.string.button_text_cancel,	(dialog, which) -> {dialog.dismiss();});
		AlertDialog dlg = builder.create();
		dlg.show();
	}

	/**
	 * If this is active, it notifies the containing activity
	 * that the recipe tab should reload any necessary data for the new recipe
	 * information.
	 */
	private void setRecipeTabReload()
	{
		RecipeActivity activity = (RecipeActivity) getActivity();
		if (activity != null)
		{
			activity.reloadRecipeTab();
		}
	}

	/**
	 * This launches a dialog to allow the user to edit the current item.
	 */
	private void editItem()
	{
		ArrayList<ClassResult> item = getCurrentItem();

		ArrayList<ClassResult> recipe = m_recipe.getRecipe();

		if (item == null)
			return;

		// Create a dialog to allow them to edit.
		// Get the item results we're working with.
		int position = -1;
		// Step preference over ingredient.
		if (item.size() == 1)
			position = item.get(0).getOrdinal();
		else
			position = item.get(1).getOrdinal();

		if (position != -1)
		{
			AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());			
			String classString = recipe.get(position).getClassificationString();
			alert.setTitle(
					String.format(
							getString(R.string.split_text_header),
							classString));
			View layout = View.inflate(getActivity(), R.layout.single_edit_box, null);
			
			TextView description = (TextView)layout.findViewById(R.id.instructions);
			description.setText(
					String.format(
							getString(R.string.import_web_assist_split_instructions),
							classString));
			description.setVisibility(View.VISIBLE);
					
			m_edit = (EditText)layout.findViewById(R.id.edit_box);
			m_edit.setText(recipe.get(position).getText());
			// This is kept in a field because the OK lambda runs after this method has returned.
			m_position = position;

			alert.setView(layout);
			alert.setPositiveButton(R.string.button_text_ok,		(dialog, whichButton) -> 
			{
				// Input that is empty or only whitespace closes the dialog and leaves the item
				// unchanged.
				if (m_edit.getText().toString().trim().length() == 0)
				{
					dialog.dismiss();
					return;
				}

				ArrayList<ClassResult> theRecipe = m_recipe.getRecipe();

				// Take the current item and split it into multiple items.
				String[] items = m_edit.getText().toString().trim().trim().split("\n");
				ClassResult.CLASSES type = theRecipe.get(m_position).getClassification();
				theRecipe.remove(m_position);
				
				float conf = 0.99f;
				for (String item1: items)
				{
					theRecipe.add(m_position++, new ClassResult(item1, type, conf));
				}

				m_recipe.setDirty();
				ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity()));
				db.saveRecipe(m_recipe);
				loadViewFlow(m_viewFlow.getCurrentPosition());
				reloadLists();
				setRecipeTabReload();
				dialog.dismiss();
			});
			alert.setNegativeButton(R.string.button_text_cancel,	(dialog, which) -> {dialog.dismiss();});
			// Show up the dialog.
			alert.create().show();
		}
	}

	/**
	 * This makes the current item a step/sub-header.
	 */
	private void makeStepHeader()
	{
		changeClass(ClassResult.CLASSES.STEP_HEADER);
	}

	/**
	 * This makes the current item an ingredient.
	 */
	private void makeIngredient()
	{
		changeClass(ClassResult.CLASSES.INGREDIENTS);
		// Only changing an item into an ingredient alters the ingredient list, so only this path
		// rebuilds it. changeClass itself reloads only the view flow.
		reloadLists();
	}

	/**
	 * This changes the class of the current item. This is a helper function.
	 * 
	 * @param newClass The class to change the current selected item to.
	 */
	private void changeClass(ClassResult.CLASSES newClass)
	{	
		ArrayList<ClassResult> item = getCurrentItem();
		ArrayList<ClassResult> recipe = m_recipe.getRecipe();

		// Get the item results we're working with.
		int position = -1;
		// Step preference over ingredient.
		if (item.size() == 1)
			position = item.get(0).getOrdinal();
		else
			position = item.get(1).getOrdinal();


		if (position != -1)
		{
			recipe.get(position).setClassification(newClass);
			m_recipe.setDirty();
 			ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity()));
			db.saveRecipe(m_recipe);			
			loadViewFlow(m_viewFlow.getCurrentPosition());
			setRecipeTabReload();
		}
	}

	/**
	 * This is a helper method that fetches the current selected item in the view flow.
	 * 
	 * @return The ArrayList<ClassResult> for this selected item, or null if the adapter has none.
	 */
	private ArrayList<ClassResult> getCurrentItem()
	{
		// Fetch the current selection to get the position on the file.
		int currentPos = m_viewFlow.getCurrentPosition();		
		// This is an unchecked cast. Callers treat the result as the one- or two-entry list
		// described in editItem.
		Object obj = m_viewFlow.getAdapter().getItem(currentPos);
		return (ArrayList<ClassResult>)obj;
	}

	/**
	 * This combines the current item with the <em>next</em> step.
	 */
	private void combineNext()
	{		
		ArrayList<ClassResult> item = getCurrentItem();
		ArrayList<ClassResult> recipe = m_recipe.getRecipe();

		// Get the current item.  Use the step first.
		ClassResult current = null;
		if (item.size() == 1)
			current = item.get(0);
		else
			current = item.get(1);

		// Start at current + 1, and find the first step.
		int position = current.getOrdinal() + 1;
		while (position != recipe.size())
		{
			if (recipe.get(position).getClassification() == ClassResult.CLASSES.STEPS)
				break;
			position++;
		}

		// Did this find a step?
		if (position != recipe.size())
		{
			// Merge the two items together.
			ClassResult next = recipe.get(position);
			// The next step is held by reference before removing, so the shift in indices after
			// removal does not matter. Example: current at 3 and next step at 6; after removal
			// that step sits at 5 and its text becomes "current next".
			ClassResult item1 = recipe.remove(current.getOrdinal());
			next.setText(item1.getText() + " " + next.getText());

			// Get rid of the currently stored recipe items.
			ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).deleteRecipeItems(m_recipe.getId(getContext()));
			m_recipe.setDirty();
			ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
			// The merged step now sits at the current page, so the current page is loaded.
			loadViewFlow(m_viewFlow.getCurrentPosition());
			setRecipeTabReload();
		}
	}
	
	/**
	 * This combines the current item with the <em>previous</em> step.
	 */
	private void combinePrevious()
	{		
		ArrayList<ClassResult> item = getCurrentItem();
		ArrayList<ClassResult> recipe = m_recipe.getRecipe();

		// Get the current item.  Use the step first.
		ClassResult current = null;
		int position = -1;
		if (item.size() == 1)
		{
			current = item.get(0);
			position = current.getOrdinal() - 1;
		}
		else		
		{
			current = item.get(1);
			// With two entries, the search starts two before the step's ordinal rather than one.
			position = current.getOrdinal() - 2;
		}

		// Search backwards for the first step.

		while (position != -1)
		{
			if (recipe.get(position).getClassification() == ClassResult.CLASSES.STEPS)
				break;
			position--;
		}

		// Did this find a step?
		if (position != -1)
		{
			// Merge the two items together.
			ClassResult next = recipe.get(position);
			// The earlier step's index is below the current ordinal, so removing the current item
			// does not move it. Its text becomes "previous current".
			ClassResult item1 = recipe.remove(current.getOrdinal());
			next.setText(next.getText() + " " + item1.getText());

			// Get rid of the currently stored recipe items.
			ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).deleteRecipeItems(m_recipe.getId(getContext()));
			m_recipe.setDirty();
			ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
			loadViewFlow(m_viewFlow.getCurrentPosition() - 1);
			setRecipeTabReload();
		}
	}

	public void onPrepareOptionsMenu(Menu menu) 
	{
		// The enable logic runs only when this fragment's menu items are present. With no pages,
		// every item-editing action is disabled.
		if (menu.findItem(R.id.menu_recipe_item_previous) != null)
		{		
			// If there aren't any items, gray out the previous/next.
			int size = 0;
			if (m_viewFlow != null)
				size = m_viewFlow.getAdapter().getCount();
			if (size == 0)
			{
				menu.findItem(R.id.menu_recipe_item_previous).setEnabled(false);
				menu.findItem(R.id.menu_recipe_item_next).setEnabled(false);
				menu.findItem(R.id.menu_recipe_item_ingredient).setEnabled(false);
				menu.findItem(R.id.menu_recipe_item_group).setEnabled(false);
				menu.findItem(R.id.menu_recipe_item_edit).setEnabled(false);
				menu.findItem(R.id.menu_recipe_item_delete).setEnabled(false);
			}
			else
			{
				// Set the appropriate enabled states.
				if (m_viewFlow.getCurrentPosition() == 0)
					menu.findItem(R.id.menu_recipe_item_previous).setEnabled(false);
				else
					menu.findItem(R.id.menu_recipe_item_previous).setEnabled(true);

				if (m_viewFlow.getCurrentPosition() == size - 1)
					menu.findItem(R.id.menu_recipe_item_next).setEnabled(false);
				else
					menu.findItem(R.id.menu_recipe_item_next).setEnabled(true);		
			}
		}
		// Fetch the now cooking list.		
		ArrayList<RecipeListItem> list = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getRecipeListByNowCooking();
		MenuItem item = menu.findItem(R.id.menu_now_cooking);
		if (item != null)
		{
			if (list.size() > 0)
			{
				item.setVisible(true);
				SubMenu subMenu = item.getSubMenu();
				subMenu.clear();
				
				// Add the items to the menu.
				for (RecipeListItem recipeListItem : list) 
				{
					// Each recipe entry carries an Intent. Its hashed id falls to the default
					// branch of onOptionsItemSelected, and when nothing consumes the item the
					// framework starts that Intent, which opens the recipe.
					MenuItem temp = subMenu.add(R.id.menu_now_cooking, recipeListItem.getId().hashCode(), 0, recipeListItem.getTitle());
					Intent intent = new Intent(getActivity(), RecipeActivity.class);
					intent.putExtra("com.cheftap.recipe_id", recipeListItem.getId());
					temp.setIntent(intent);
				}
				
				// Add the edit menu
				subMenu.add(R.id.menu_now_cooking, R.string.menu_item_edit, 0, R.string.menu_item_edit);
				
				// Add the clear menu
				subMenu.add(R.id.menu_now_cooking, R.string.menu_item_clear, 0, R.string.menu_item_clear);
			}
			else
			{
				item.setVisible(false);
			}
		}
		super.onPrepareOptionsMenu(menu);
	}	
	
	public void onDestroy()
	{		
		super.onDestroy();
	}
	

	@Override
	public void onMealScheduled(Meal meal)
	{
		Log.w(LOG_TAG, "onMealScheduled shouldn't be called here.");

	}

	@Override
	public void setActiveTab(boolean active)
	{

	}

	BroadcastReceiver m_importStatusReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent) 
		{		
			// This copies the import flag into MainActivity's static field. It is false when the
			// extra is absent.
			MainActivity.m_sIsImporting = intent.getBooleanExtra("com.cheftap.is_importing", false);
		}
	};


	
    /**
     * This method makes the current class the specified class.
     *
     * @param position - The position of the new class.
     * @param classification - The new classification.
     */
    private void makeThisA(int position, ClassResult.CLASSES classification)
    {
		// Change the retrieved <code>ClassResult</code>
		m_recipe.getRecipe().get(position).setClassification(classification);
		m_recipe.setDirty();

		// Save the recipe.
		ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipe(m_recipe);

		// Reload the data.
		reloadLists();
		setRecipeTabReload();
    }

	@Override
	public boolean onBackPressed()
	{
		// Returning false leaves the back press unconsumed.
		return false;
	}

	//-----  Nested Classes
	/**
	 * Handles taps on items in the ingredient list and shows the item edit menu.
	 */
	private class ClickListener implements RecipeDisplayAdapter.RecipeDisplayAdapterListener
	{		
		//----- Member variables		
		private RecipeDisplayAdapter m_adapter;
		private long m_clickTimestamp = System.currentTimeMillis();
		private int m_clickCount = 0;
		private int m_position = -1;
		
		//----- Constructors
		public ClickListener()
		{
		}		
		
		//----- Overridden methods
		
		@Override
		public void onItemClick(RecipeDisplayAdapter adapter, int position)
		{		
			if (m_editOn == false)
			{
				if (m_clickCount > 2)
					return;
					
				long now = System.currentTimeMillis();
				if (m_clickCount == 0 || now - m_clickTimestamp > 8000L || m_position != position)
				{
					m_clickCount = 1;
					m_clickTimestamp = now;
					m_position = position;
					return;
				}
				
				if (m_clickCount == 1)
				{
					m_clickCount += 1;
					return;
				}
				
				if (m_clickCount == 2)
				{
					m_clickCount += 1;
					m_adapter = adapter;
					m_position = position;
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.edit_menu_dialog_title);
					builder.setMessage(R.string.edit_menu_dialog_body);
					builder.setPositiveButton(R.string.button_text_yes, (dialog, which) -> 
																		{
																			// Turning the edit menu on and calling onItemClick
																			// again skips the tap counter. This time the call
																			// falls through to the item menu.
																			m_editOn = true;
																			getActivity().invalidateOptionsMenu();
																			onItemClick(m_adapter, m_position);
																		});
					builder.setNegativeButton(R.string.button_text_no,	(dialog, which) -> {dialog.dismiss();});
					AlertDialog dlg = builder.create();
					dlg.show();
					return;
				}
			}

	    	final Dialog dialog;
	    	try
	    	{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				View view = View.inflate(getActivity(), R.layout.add_recipe_import_web_assist_menu, null);
		    	builder.setView(view);

		    	int adjPos = position;
		    	// Positions from any adapter other than the ingredient adapter are shifted down by
		    	// one before being translated to a recipe index.
		    	if (adapter != m_ingredientAdapter)
		    		adjPos -= 1;
		    	
		    	dialog = builder.create();	    	
		    	final int finalInt = adapter.xlateListPosition(adjPos);
		    	
	    		String fullText = m_recipe.getRecipe().get(finalInt).getText();
	        	int len = 25;
	    		if (fullText.length() <= len)
	    			len = fullText.length();
	    		String text = fullText.substring(0, len) + "...";
		    	// The title always shows at most the first 25 characters followed by "...".
		    	// Example: a 40-character line shows characters 0–24 and then "...".
		    	dialog.setTitle(String.format(getString(R.string.menu_recipe_item_context_title), text));
	    	
		    	ClassResult.CLASSES dialogClass = m_recipe.getRecipe().get(finalInt).getClassification();
		    			    		
		    	switch (dialogClass) 
		    	{		    		
		    		case ING_HEADER:
		    		case STEP_HEADER:
		    			((TextView)view.findViewById(R.id.item_group)).setText(R.string.menu_recipe_item_group_current);
		    			break;
		    			
		    		case INGREDIENTS:
		    			((TextView)view.findViewById(R.id.item_ingredient)).setText(R.string.menu_recipe_item_ingredient_current);
		    			break;
		    			
		    		case PREPTIME_YIELD:
		    			((TextView)view.findViewById(R.id.item_preptime)).setText(R.string.menu_recipe_item_preptime_yield_current);
		    			break;
		    			
		    		case STEPS:
		    			((TextView)view.findViewById(R.id.item_step)).setText(R.string.menu_recipe_item_step_current);
		    			break;

		    		default:
		    			break;
		    	}

		    	// Show which one this currently is.
		    	LinearLayout item = (LinearLayout)view.findViewById(R.id.import_assist_menu_ingredient);
		    	if (dialogClass == ClassResult.CLASSES.INGREDIENTS)
			  		 item.setBackgroundResource(R.color.ct_step_bg);
		    	
		    	item.setOnClickListener(v -> 
	 	    	{	 	    		
	 	    		makeThisA(finalInt, ClassResult.CLASSES.INGREDIENTS);				
					dialog.dismiss();
	 	    	});
		    	
		    	item = (LinearLayout)view.findViewById(R.id.import_assist_menu_step);
		    	if (dialogClass == ClassResult.CLASSES.STEPS)
			  		 item.setBackgroundResource(R.color.ct_step_bg);
		    	item.setOnClickListener(v -> 
		    	{
					makeThisA(finalInt, ClassResult.CLASSES.STEPS);
					dialog.dismiss();
		    	});
		    		    	
				item = (LinearLayout)view.findViewById(R.id.import_assist_menu_group);
		    	if (dialogClass == ClassResult.CLASSES.ING_HEADER
		    			|| dialogClass == ClassResult.CLASSES.STEP_HEADER)
		    		item.setBackgroundResource(R.color.ct_step_bg);
		    	item.setOnClickListener(v -> 
		    	{
		    		ArrayList<ClassResult> recipe = m_recipe.getRecipe();
		    		
		    		// What header do we change into?
		    		if (finalInt + 1 < recipe.size() && 
		    				(	recipe.get(finalInt + 1).getClassification() == ClassResult.CLASSES.ING_HEADER ||
		    					recipe.get(finalInt + 1).getClassification() == ClassResult.CLASSES.INGREDIENTS))
		    			makeThisA(finalInt, ClassResult.CLASSES.ING_HEADER);
		    		else
		    			makeThisA(finalInt, ClassResult.CLASSES.STEP_HEADER);

			    	dialog.dismiss();
		    	});
		    	
				item = (LinearLayout)view.findViewById(R.id.import_assist_menu_preptime);
		    	if (dialogClass == ClassResult.CLASSES.PREPTIME_YIELD)
			  		 item.setBackgroundResource(R.color.ct_step_bg);
		    	item.setOnClickListener(v -> 
		    	{
		    		makeThisA(finalInt, ClassResult.CLASSES.PREPTIME_YIELD);
			    	dialog.dismiss();
		    	});
		    		    	
				item = (LinearLayout)view.findViewById(R.id.import_assist_menu_extra);		    	
				item.setOnClickListener(v -> 
		    	{
					AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
					builder1.setTitle(getString(R.string.delete_recipe_item));
					builder1.setMessage(R.string.delete_recipe_item_message);
					builder1.setPositiveButton(R.string.button_text_ok,	(dlg, which) ->
																			{
																				makeThisA(finalInt, ClassResult.CLASSES.NON_ENTITY);
																				dialog.dismiss();
																			});
					builder1.setNegativeButton(R.string.button_text_cancel,	(dlg, which) -> {dlg.dismiss();});
					AlertDialog dlg1 = builder1.create();
					dlg1.show();
				    	
		    	});
		    	
				item = (LinearLayout)view.findViewById(R.id.import_assist_menu_title);		    	
				item.setOnClickListener(v -> 
		    	{	    		
		    		// Change the retrieved <code>ClassResult</code>
		    		makeThisA(finalInt, ClassResult.CLASSES.TITLES);
		    		
		    		// Update the recipe with this title as the actual title.
		    		String newTitle = m_recipe.getRecipe().get(finalInt).getText();

					// Change the title.
					m_recipe.setTitle(newTitle);
					m_recipe.setTitleConfirmed(true);

					// Save the recipe.
					ChefTapDBAdapter.getInstance(getActivity()).saveRecipeMeta(m_recipe, true);

					// Reload.
					reloadLists();
					dialog.dismiss();
		    	});
		    	
				// Inside this listener, m_position is the listener's own field and not the
				// fragment's. The split action below writes it, and the tap counter reads it too.
				item = (LinearLayout)view.findViewById(R.id.import_assist_menu_previous);		    	
				item.setOnClickListener(v -> 
		    	{	    		
		    		ArrayList<ClassResult> recipe = m_recipe.getRecipe();
		    		// There is nothing before index 0 to merge with, so the menu just closes.
		    		if (finalInt <= 0)
		    		{
		    			dialog.dismiss();
		    			return;
		    		}
		    		
		    		// Go back until there are no more ingredients/steps.
		    		int index = finalInt - 1;
		    		ClassResult.CLASSES classification = recipe.get(index).getClassification();
		    		// This walks backwards, skipping everything that is not a header, an
		    		// ingredient or a step. Reaching -1 means nothing was found and no change is
		    		// made.
		    		while (	classification != ClassResult.CLASSES.ING_HEADER &&
		    				classification != ClassResult.CLASSES.INGREDIENTS &&
		    				classification != ClassResult.CLASSES.STEP_HEADER &&
		    				classification != ClassResult.CLASSES.STEPS &&
		    				--index != -1)
		    		{
		    			classification = recipe.get(index).getClassification();
		    		}
		    		
		    		// did we find it, or should we skip it?
		    		if (index != -1)
		    		{
			    		// Combine the two.
			    		ClassResult removed = recipe.remove(finalInt);
			    		recipe.get(index).setText(recipe.get(index).getText() + " " + removed.getText());
			    		
			    		// Save the combined recipe.
		    			synchronized (ChefTapDBAdapter.dbLock)
		    			{
				    		m_recipe.setDirty();
				    		ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
		    			}
						reloadLists();
						setRecipeTabReload();
		    		}	    		
		    		dialog.dismiss();    		
		    	});

				item = (LinearLayout)view.findViewById(R.id.import_assist_menu_next);		    	
				item.setOnClickListener(v -> 
		    	{	    		
		    		ArrayList<ClassResult> recipe = m_recipe.getRecipe();
		    		if (finalInt < 0)
		    		{
		    			dialog.dismiss();
		    			return;
		    		}
		    		// On the last item nothing is merged and the menu stays open.
		    		if (finalInt + 1 >= recipe.size())
		    			return;
		    		    		
		    		// Go forward until there are no more ingredients/steps.
		    		int index = finalInt + 1;
		    		ClassResult.CLASSES classification = recipe.get(index).getClassification();
		    		// This walks forward the same way. Reaching recipe.size() means nothing was
		    		// found.
		    		while (	classification != ClassResult.CLASSES.ING_HEADER &&
		    				classification != ClassResult.CLASSES.INGREDIENTS &&
		    				classification != ClassResult.CLASSES.STEP_HEADER &&
		    				classification != ClassResult.CLASSES.STEPS)
		    		{
		    			index++;
		    			if (index == recipe.size())
		    				break;
		    			classification = recipe.get(index).getClassification();
		    		}
		    		
		    		// did we find it, or should we skip it?
		    		if (index != recipe.size())
		    		{
			    		// Combine the two.
			    		ClassResult removed = recipe.remove(index);
			    		recipe.get(finalInt).setText(recipe.get(finalInt).getText() + " " + removed.getText());

			    		// Save the combined recipe.
			    		m_recipe.setDirty();
			    		ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);							
						reloadLists();
						setRecipeTabReload();
		    		}	    		
		    		dialog.dismiss();    		
		    	});

				item = (LinearLayout)view.findViewById(R.id.import_assist_menu_split);		    	
				item.setOnClickListener(v -> 
		    	{	    		
		    		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());			
					ClassResult clsResult = m_recipe.getRecipe().get(finalInt);
					String classString = clsResult.getClassificationString();
					alert.setTitle(
						String.format(getString(R.string.split_text_header), classString));
					View layout1 = View.inflate(getActivity(), R.layout.single_edit_box, null);
					
					TextView description = (TextView)layout1.findViewById(R.id.instructions);
					description.setText(
							String.format(
									getString(R.string.import_web_assist_split_instructions),
									classString));
					description.setVisibility(View.VISIBLE);
							
					m_edit = (EditText)layout1.findViewById(R.id.edit_box);
					m_edit.setText(m_recipe.getRecipe().get(finalInt).getText());
					// This sets the listener's m_position, which the tap counter also uses. The
					// split lambda reads it later and moves it forward one per inserted line.
					m_position = finalInt;

					alert.setView(layout1);
					alert.setPositiveButton(R.string.button_text_ok,		(dialog1, whichButton) -> 
					{
						if (m_edit.getText().toString().trim().length() == 0)
						{
							dialog1.dismiss();
							return;
						}

						// Take the current item and split it into multiple items.
						String[] items = m_edit.getText().toString().trim().trim().split("\n");
						ArrayList<ClassResult> theRecipe = m_recipe.getRecipe();
						ClassResult.CLASSES type = theRecipe.get(m_position).getClassification();
						theRecipe.remove(m_position);
						
						float conf = 0.99f;
						for (String item1: items)
						{
							theRecipe.add(m_position++, new ClassResult(item1, type, conf));
						}

						m_recipe.setDirty();

						ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);							
						setRecipeTabReload();
						reloadLists();
						dialog1.dismiss();
					});
					alert.setNegativeButton(R.string.button_text_cancel,	(dialog1, which) -> {dialog1.dismiss();});
					// Show up the dialog.
					alert.create().show();	    		
		    		dialog.dismiss();    		
		    	});
		    		
		    	dialog.show();

		    	DisplayMetrics metrics = new DisplayMetrics();
		    	getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    	float crit = 600 * metrics.density;
		    	float maxCrit = 800 * metrics.density;
		    	// Height is the screen height minus 50dp, capped at 800dp. Width is capped at
		    	// 600dp. Example at density 2 on a 1080×1920 screen: height = min(1920 − 100,
		    	// 1600) = 1600, and width = min(1080, 1200) = 1080.
		    	int height = (int)((metrics.heightPixels - (50 * metrics.density) > maxCrit) ? (maxCrit) : (metrics.heightPixels - (50 * metrics.density)));
		    	int width = (int)((metrics.widthPixels > crit) ? (crit) : metrics.widthPixels);
		    	
		    	// Adjust the layout params.
		    	WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		    	params.height = height;
		    	params.width = width;
		    	dialog.getWindow().setAttributes(params);    	        	
	    	}
	    	catch (Throwable t)
	    	{
	    		Log.e(LOG_TAG, "Unable to display the edit menu...", t);
	    	}
		}

		@Override
		public void radioChecked(RecipeDisplayAdapter adapter, int position)
		{
		}

		@Override
		public void onDetailsCreated(View view)
		{
			
		}

	} // End class ClickListener
	
} // End class StepByStepDisplayFragment
