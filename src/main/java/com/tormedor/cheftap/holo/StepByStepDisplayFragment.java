/*
 * Shows one recipe as a swipeable page-per-step flow with an optional ingredient list, and lets
 * the user fix how each imported line of the recipe is classified. The recipe is loaded in init,
 * from the saved state after a restore or from the launching intent otherwise. Every edit changes
 * the recipe's ClassResult list in place, saves the whole recipe, rebuilds the views through
 * reloadLists or loadViewFlow, and asks the parent RecipeActivity to reload its recipe tab. The
 * fields m_edit and m_position carry state from an edit dialog to its OK handler. The options menu
 * also covers duplicating, sharing, text size and the "now cooking" list.
 */
package com.tormedor.cheftap.holo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.adapters.RecipeDisplayAdapter;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.adapters.StepByStepAdapter;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.settings.ChefTapPrefs;
import com.tormedor.cheftap.widgets.CircleFlowIndicator;
import com.tormedor.cheftap.widgets.ViewFlow;

import java.util.ArrayList;

public class StepByStepDisplayFragment extends Fragment
									   implements RecipeActivity.BackPressedListener, RecipeActivity.TabActiveListener {
	
	private static String LOG_TAG = "StepByStepDisplayFragment";
	
	/**
	 * Read in init from the saved state or the intent extra, and written back in
	 * onSaveInstanceState under the same key, so a restored fragment reloads the same recipe.
	 */
	private String m_recipeId = "";
	/**
	 * Every edit changes this object's item list (getRecipe()) and then saves the whole recipe;
	 * reloadLists swaps it for a fresh database copy.
	 */
	private Recipe m_recipe = null;
	private ViewFlow m_viewFlow = null;
	private RecyclerView m_ingredientList;
	/**
	 * Step page to show first. init overwrites this starting value on every path: 0 on a fresh
	 * launch, the saved step after a restore.
	 */
	private int m_prevPosition = 1;
	
	private RecipeDisplayAdapter m_ingredientAdapter = null;
	
	private View m_rootView = null;
	/**
	 * While true, a tap on a list row opens the edit menu at once; while false, ClickListener asks
	 * for three taps and a confirmation first.
	 */
	private boolean m_editOn = true;
	/**
	 * m_edit and m_position are filled when an edit or split dialog is built and read back by that
	 * dialog's OK handler.
	 */
	private EditText m_edit = null;
	private int m_position = 0;
	
	BroadcastReceiver m_importStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Copies the import flag from the broadcast into MainActivity's shared static field; a
			// missing extra counts as false.
			boolean oldStatus = MainActivity.m_sIsImporting;
			MainActivity.m_sIsImporting = intent.getBooleanExtra("com.cheftap.is_importing", false);
			if (oldStatus != MainActivity.m_sIsImporting) {
			}
		}
	};
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView, so m_rootView is already inflated when the views below are
		// looked up.
		super.onActivityCreated(savedInstanceState);
		
		// init may finish the activity and leave m_recipe null, which is why the check below is
		// needed before any view setup.
		init(savedInstanceState);
		
		if (m_recipe == null) {
			// This means we can't go on....
			getActivity().finish();
		}
		else {
			m_ingredientList = (RecyclerView) m_rootView.findViewById(R.id.step_by_step_ingredients);
			// The layout may have no ingredient list; then only the step flow is set up.
			if (m_ingredientList != null) {
	            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
	            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
	            layoutManager.scrollToPosition(0);
	            m_ingredientList.setLayoutManager( layoutManager );
	            m_ingredientList.setHasFixedSize( false );
				m_ingredientList.setItemAnimator( new DefaultItemAnimator() );
				
				// reloadLists reads m_recipe.getId(), so it must stay inside the non-null branch.
				reloadLists();
				
				m_ingredientAdapter.setOnClickListener( getIngredientMenu() );
			}
			
			
			ImageButton button = (ImageButton) m_rootView.findViewById(R.id.step_by_step_back);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back and forward each move the flow by one page from wherever it currently
					// is.
					m_viewFlow.setSelection(m_viewFlow.getCurrentPosition() - 1);
				}
			});
			button = (ImageButton) m_rootView.findViewById(R.id.step_by_step_forward);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					m_viewFlow.setSelection(m_viewFlow.getCurrentPosition() + 1);
				}
			});
			
			// Shows the restored step (0 on a fresh launch), with loadViewFlow capping it to the
			// last page.
			loadViewFlow(m_prevPosition);
			// The same selection is applied again after 200 ms, once the view's queued work has
			// had a chance to run.
			m_viewFlow.postDelayed(new Runnable() {
				@Override
				public void run() {
					m_viewFlow.setSelection(m_prevPosition);
				}
			}, 200);
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		m_rootView = inflater.inflate(R.layout.step_by_step, container, false);
		
		return m_rootView;
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, the fragment's options-menu callbacks below would not be called.
		setHasOptionsMenu(true);
		setMenuVisibility(true);
	}

	
	/**
	 * A new listener is made on each call, so every adapter rebuilt by reloadLists starts with a
	 * fresh tap count.
	 */
	private RecipeDisplayAdapter.OnItemClickListener getIngredientMenu() {
		return new ClickListener();
	}
	
	
	private void reloadLists() {
		// Replaces m_recipe with a fresh copy read from the database by id, so the ingredient
		// list and the step flow are both built from it.
		m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipe.getId());

		if (m_ingredientList != null) {
			m_ingredientAdapter = new RecipeDisplayAdapter( getActivity(), m_recipe, null);
			// This adapter lists only ingredient rows; steps are shown by the view flow instead.
			m_ingredientAdapter.setIngredientsOnly( true );
			m_ingredientAdapter.setOnClickListener( getIngredientMenu() );
			m_ingredientList.setAdapter(m_ingredientAdapter);
			
			// The adapter is new, so this only makes sure the freshly attached list draws its
			// rows.
			m_ingredientAdapter.notifyDataSetChanged();
		}
		
		// The step flow keeps the current step, or starts at step 0 if there is no flow yet.
		loadViewFlow(m_viewFlow != null ? m_viewFlow.getCurrentPosition() : 0);
	}


	/**
	 * Builds a new step adapter from the current m_recipe each time, attaches it and the circle
	 * indicator to the flow, and selects the given page. Only the upper end is capped: with 5
	 * steps, a request for page 7 selects page 4. With no steps the count is 0, so page -1 is
	 * requested.
	 */
	public void loadViewFlow(int position) {
		// The flow is looked up again on each call, so m_viewFlow is set the first time this runs.
		m_viewFlow = (ViewFlow) m_rootView.findViewById(R.id.step_by_step_viewflow);
        StepByStepAdapter adapter =
        	new StepByStepAdapter(getActivity(), m_recipe.getSteps());
        m_viewFlow.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        
       CircleFlowIndicator indic = (CircleFlowIndicator) m_rootView.findViewById(R.id.step_by_step_viewflowindic);
       m_viewFlow.setFlowIndicator(indic);
       // The flow and its indicator each hold a reference to the other.
       indic.setViewFlow(m_viewFlow);
       
       int i = position;
       if (position >= adapter.getCount()) {
    	   i = adapter.getCount() - 1;
       }
       m_viewFlow.setSelection(i);
	}

	
	/**
	 * Loads the recipe, marks it as viewed and saves its metadata. If the recipe cannot be found,
	 * the activity is finished.
	 */
	private void init(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Keys match those written in onSaveInstanceState.
			m_recipeId = savedInstanceState.getString("com.cheftap.recipe_id");
			m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipeId);
			m_prevPosition = savedInstanceState.getInt("com.cheftap.step_number");
		}
		else {
			m_recipeId = getActivity().getIntent().getStringExtra("com.cheftap.recipe_id");
			m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipeId);
			// A fresh launch always starts at the first step.
			m_prevPosition = 0;
			
			if (m_recipe != null) {
				// Analytics failures are caught and logged, so they never stop the recipe from
				// loading.
				try { ChefTapApp.tracker.trackEvent("View", "Step By Step", m_recipe.getSourceURL(), 0); }
				catch (Throwable tr) { Log.w(LOG_TAG, "Google analytics flopped. O_o", tr); }
			}
		}
		
		if (m_recipe == null) {
			Log.e(LOG_TAG, "Could not retrieve the recipe from the database!");
			getActivity().finish();
		}
		else {
			// Only the metadata is saved here; the item list is left as stored.
			m_recipe.setDateViewed();
			ChefTapDBAdapter.getInstance(getActivity()).saveRecipeMeta(m_recipe, true);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try {
			outState.putString("com.cheftap.recipe_id", m_recipeId);
			// Falls back to the restored step if the flow was never built, so the step is not lost
			// across a second restore.
			int pos = m_prevPosition;
			if (m_viewFlow != null) {
				pos = m_viewFlow.getCurrentPosition();
			}
			outState.putInt("com.cheftap.step_number", pos);
		}
		catch (Throwable tr) { Log.e(LOG_TAG, "Unable to save instance state", tr); }
		super.onSaveInstanceState(outState);
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (m_recipe == null) {
			// This means we can't go on....
			getActivity().finish();
		}
		else {
			try { ChefTapApp.tracker.trackPageView("StepByStepDisplayFragment"); } catch (Throwable tr) { Log.w(LOG_TAG, tr); }
			RecipeActivity parent = (RecipeActivity) getActivity();
			if (parent != null) {
				// The parent tells us whether another tab changed the recipe since this one was
				// built; only then are the lists rebuilt from the database.
				if (parent.stepByStepReload()) {
					reloadLists();
				}
			}
			// Rebuilding the menu calls onPrepareOptionsMenu, which refreshes the enabled items
			// and the now-cooking list.
			getActivity().invalidateOptionsMenu();
		}
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The previous-item entry serves as a marker that the step menu is already in the menu, so
		// it is not inflated twice.
		if (menu.findItem(R.id.menu_recipe_item_previous) == null) {
			inflater.inflate(R.menu.step_by_step, menu);
		}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_duplicate: {
				// Only users whose account type is 1 can duplicate; everyone else gets the upgrade
				// dialog.
				SharedPreferences prefs = new ChefTapPrefs( getContext(), true );
				final ChefTapDBAdapter db = ChefTapDBAdapter.getInstance( getContext() );
				UserInfo user = db.getCurrentUser();
				
				if (user != null && user.getAccountType() == 1) {
					// The explanation dialog appears only on the first duplicate. The flag is
					// cleared before the dialog is shown, so cancelling still counts as having
					// seen it.
					if (prefs.getBoolean("first_recipe_dup", true)) {
						prefs.edit().putBoolean("first_recipe_dup", false).commit();
						AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
						builder.setTitle( R.string.recipe_display_duplicate_recipe_title );
						builder.setMessage( R.string.recipe_display_duplicate_recipe_body );
						builder.setPositiveButton( R.string.button_text_duplicate_recipe, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final ChefTapDBAdapter db = ChefTapDBAdapter.getInstance( getContext() );
								// The copy is read fresh from the database, so m_recipe itself is
								// not given the new id or title.
								Recipe recipe = db.getRecipe( m_recipe.getId() );
								
								recipe.generateNewId();
								recipe.setTitle( recipe.getTitle() + getString( R.string.recipe_display_duplicate_recipe_title_suffix ) );
								
								db.saveRecipe( recipe );

								Intent intent = new Intent( getActivity(), RecipeActivity.class );
								intent.putExtra( "com.cheftap.recipe_id", recipe.getId() );
								// The new activity gets both the copy's id and the id of the
								// recipe it was copied from.
								intent.putExtra( "com.cheftap.duplicate_recipe_parent", m_recipe.getId() );
								startActivity( intent );
							}
						});
						builder.setNegativeButton( R.string.button_text_cancel, null );
						
						AlertDialog dlg = builder.create();
						dlg.show();
					}
					else {
						// Same duplication steps as the dialog's OK handler, run without asking.
						Recipe recipe = db.getRecipe( m_recipe.getId() );

						recipe.generateNewId();
						recipe.setTitle( recipe.getTitle() + getString( R.string.recipe_display_duplicate_recipe_title_suffix ) );

						db.saveRecipe( recipe );

						Intent intent = new Intent( getActivity(), RecipeActivity.class );
						intent.putExtra( "com.cheftap.recipe_id", recipe.getId() );
						intent.putExtra( "com.cheftap.duplicate_recipe_parent", m_recipe.getId() );
						startActivity( intent );
					}
				}
				else {
					try { ChefTapApp.tracker.trackPageView("GoProDialog/RecipeDuplicator"); } catch (Throwable tr) { Log.w(LOG_TAG, tr); }
					AlertDialog.Builder builder = new AlertDialog.Builder( getContext() );
					builder.setTitle( R.string.recipe_display_duplicate_recipe_title );
					builder.setMessage( R.string.recipe_display_duplicate_recipe_body_not_pro );
					builder.setPositiveButton( R.string.go_pro, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Server.launchGoProPage( getActivity() );
						}
					});
					builder.setNegativeButton( R.string.button_text_cancel, null );

					AlertDialog dlg = builder.create();
					dlg.show();
				}
				return true;
			}
			case R.id.menu_share: {
				m_recipe.share( getActivity() );
				return true;
			}
			// These cases switch on string ids because onPrepareOptionsMenu adds the now-cooking
			// Edit and Clear submenu items with their string resource ids as item ids.
			case R.string.menu_item_clear: {
				AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
				builder.setTitle( R.string.now_cooking_clear_title );
				builder.setMessage( R.string.now_cooking_clear_body );
				builder.setPositiveButton( R.string.button_text_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears the flag on the in-memory recipe and in the database, then
						// rebuilds the menu so the now-cooking entry can hide.
						m_recipe.clearNowCooking();
						ChefTapDBAdapter.getInstance( getActivity() ).clearNowCooking();
						getActivity().invalidateOptionsMenu();
						dialog.dismiss();
					}
				});
				builder.setNegativeButton( R.string.button_text_no, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				AlertDialog dlg = builder.create();
				dlg.show();
				return true;
			}
			case R.string.menu_item_edit: {
				// Switches the main screen to the recipe list in now-cooking mode, then finishes
				// this activity.
				MainActivity home = (MainActivity)MainActivity.getRecipeListFragment().getActivity();
				MainActivity.getRecipeListFragment().setNowCooking( true );
				home.switchContent( MainActivity.getRecipeListFragment() );
				getActivity().finish();
				return true;
			}
			case R.id.menu_text_size: {
				showTextSizeDialog();
				return true;
			}
			case R.id.menu_recipe_item_group: {
				makeStepHeader();
				return true;
			}
			case R.id.menu_recipe_item_ingredient: {
				makeIngredient();
				return true;
			}
			case R.id.menu_recipe_item_edit: {
				editItem();
				return true;
			}
			case R.id.menu_recipe_item_delete: {
				deleteItem();
				return true;
			}
			case R.id.menu_recipe_item_next: {
				combineNext();
				return true;
			}
			case R.id.menu_recipe_item_previous: {
				combinePrevious();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	/**
	 * Shows zoom buttons that scale the stored text size and rebuild both this fragment's views
	 * and the recipe tab, so the new size shows everywhere.
	 */
	private void showTextSizeDialog() {
		View v = View.inflate(getActivity(), R.layout.text_size, null);

		ZoomControls zc = (ZoomControls) v.findViewById(R.id.zoom_controls);
		zc.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = Preferences.getDefaultSharedPreferences(getActivity(), true);

				SharedPreferences.Editor edit = prefs.edit();
				float size = prefs.getFloat("text_size", Preferences.TEXT_SIZE_DEFAULT);
				// Each zoom-in multiplies by 1.5, capped at 48. From 16 it goes 24, 36, then 48,
				// because 54 is over the cap.
				size *= 1.5f;
				if (size > 48.0f) {
					size = 48.0f;
				}
				edit.putFloat("text_size", size);
				edit.commit();
				
				//Finally we change the text sizes in two places.......
				int step = m_viewFlow.getCurrentPosition();
				reloadLists();
				loadViewFlow(step);
				setRecipeTabReload();
			}
		});
		zc.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences prefs = Preferences.getDefaultSharedPreferences(getActivity(), true);

				SharedPreferences.Editor edit = prefs.edit();
				float size = prefs.getFloat("text_size", Preferences.TEXT_SIZE_DEFAULT);
				// Each zoom-out divides by 1.5, floored at 8. From 12 it goes to 8, since 8 is
				// exactly 12/1.5, and then stays at 8.
				size /= 1.5f;
				if (size < 8.0f) {
					size = 8.0f;
				}
				edit.putFloat("text_size", size);
				edit.commit();

				//Finally we change the text sizes in two places.......
				int step = m_viewFlow.getCurrentPosition();
				reloadLists();
				loadViewFlow(step);
				setRecipeTabReload();
			}
		});
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView( v );
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	
	private void deleteItem() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getString(R.string.delete_recipe_item));
		builder.setMessage( R.string.delete_recipe_item_message );
		builder.setPositiveButton( R.string.button_text_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The current step is not removed from the list; it is reclassified as NON_ENTITY,
				// and the flow is rebuilt from the remaining steps.
				changeClass(ClassResult.CLASSES.NON_ENTITY);
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	
	/**
	 * Flags the recipe tab in the parent activity to reload; this does nothing if the fragment is
	 * detached.
	 */
	private void setRecipeTabReload() {
		RecipeActivity parent = (RecipeActivity) getActivity();
		if (parent != null) {
			parent.reloadRecipeTab();
		}
	}
	
	
	/**
	 * Opens a split dialog for the step on the current page. Each line typed becomes its own item
	 * of the same class, inserted where the original was.
	 */
	private void editItem() {
		ArrayList<ClassResult> item = getCurrentItem();
		ArrayList<ClassResult> recipe = m_recipe.getRecipe();
		int pos;
		
		if (item != null) {
			// A page holding one entry uses that entry; a page holding several uses its second
			// entry. The entry's ordinal is its index in the recipe's item list.
			if (item.size() == 1) {
				pos = item.get(0).getOrdinal();
			}
			else {
				pos = item.get(1).getOrdinal();
			}
			// An ordinal of -1 means the entry has no place in the list, so there is nothing to
			// edit.
			if (pos != -1) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				String type = recipe.get(pos).getClassificationString();
				builder.setTitle(String.format(getString(R.string.split_text_header), type));

				View view = View.inflate(getActivity(), R.layout.single_edit_box, null);
				TextView instructions = (TextView)view.findViewById(R.id.instructions);
				instructions.setText(String.format(getString(R.string.import_web_assist_split_instructions), type));
				instructions.setVisibility(View.VISIBLE);
				m_edit = (EditText) view.findViewById(R.id.edit_box);
				m_edit.setText(m_recipe.getRecipe().get(pos).getText());
				
				m_position = pos;
				builder.setView(view);
				
				builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = m_edit.getText().toString().trim();
						// Blank input leaves the recipe unchanged.
						if (name.length() == 0) {
							dialog.dismiss();
						}
						else {
							try { ChefTapApp.tracker.trackPageView("SplitTextActivity"); } catch (Throwable tr) { Log.w(LOG_TAG, tr); }

							String strText = m_edit.getText().toString().trim();
							// Lines are split on newlines. "Chop onion\nFry" at index 4 becomes
							// "Chop onion" at 4 and "Fry" at 5.
							String text[] = strText.trim().split("\n");
							
							ArrayList<ClassResult> recipe = m_recipe.getRecipe();
							ClassResult.CLASSES itemClass = recipe.get(m_position).getClassification();
							recipe.remove(m_position);
							for (String item: text) {
								// Each new item gets confidence 0.99, and m_position moves on by
								// one after each insert so the lines keep their order.
								recipe.add(m_position ++, new ClassResult(item, itemClass, 0.99f));
							}
							ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
							
							// The flow is rebuilt at the same page after the split.
							int step = m_viewFlow.getCurrentPosition();
							reloadLists();
							loadViewFlow(step);
							setRecipeTabReload();
							
							dialog.dismiss();
						}
					}
				});
				builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	
	private void makeStepHeader() {
		changeClass( ClassResult.CLASSES.STEP_HEADER );
	}
	
	
	private void makeIngredient() {
		changeClass( ClassResult.CLASSES.INGREDIENTS );

		// changeClass rebuilds only the step flow; reloadLists is also needed here so the new
		// ingredient shows in the ingredient list.
		reloadLists();
		if (m_ingredientList != null) {
		}
	}
	
	/**
	 * Changes the class of the current page's entry, saves, and rebuilds the flow at the same
	 * page, capped to the new last page.
	 */
	private void changeClass(ClassResult.CLASSES classy) {
		ArrayList<ClassResult> item = getCurrentItem();
		ArrayList<ClassResult> recipe = m_recipe.getRecipe();
		int pos;
		// Picks the entry the same way as editItem.
		if (item.size() == 1) {
			pos = item.get(0).getOrdinal();
		}
		else {
			pos = item.get(1).getOrdinal();
		}

		if (pos != -1) {
			recipe.get(pos).setClassification(classy);
			ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
			loadViewFlow(m_viewFlow.getCurrentPosition());
			setRecipeTabReload();
		}
	}
	
	/**
	 * Each page of the step adapter is a list of ClassResult entries, hence the unchecked cast.
	 */
	@SuppressWarnings("unchecked")
	private ArrayList<ClassResult> getCurrentItem() {
		int position = m_viewFlow.getCurrentPosition();
		return (ArrayList<ClassResult>) m_viewFlow.getAdapter().getItem(position);
	}
	
	/**
	 * Merges the current step into the next STEPS item in the list, skipping items of any other
	 * class. The merged text is placed in the later item.
	 */
	private void combineNext() {
		ArrayList<ClassResult> item = getCurrentItem();
		ArrayList<ClassResult> recipe = m_recipe.getRecipe();
		ClassResult entity = null;
		if (item.size() == 1) {
			entity = item.get(0);
		}
		else {
			entity = item.get(1);
			
		}
		// Starts scanning just after the current entry. For example, items [0 STEPS "Mix", 1
		// STEP_HEADER "Bake", 2 STEPS "Pour"] with the current entry at 0 skip the header and stop
		// at 2.
		int pos = entity.getOrdinal() + 1;
		
		while (pos != recipe.size() && 
				recipe.get(pos).getClassification() != ClassResult.CLASSES.STEPS) {
			pos ++;
		}
		
		// Reaching the end means there is no later step, so nothing changes.
		if (pos != recipe.size()) {
			ClassResult next = entity;

			next = recipe.get(pos);
			// The later item was fetched before the removal, so shifting indexes do not matter; in
			// the example, "Pour" becomes "Mix Pour".
			StringBuilder sb = new StringBuilder(recipe.remove(entity.getOrdinal()).getText());
			sb.append(" ");
			sb.append(next.getText());
			
			next.setText(sb.toString());
			// Stored items are deleted before the save because the list is now one shorter.
			ChefTapDBAdapter.getInstance(getActivity()).deleteRecipeItems(m_recipe.getId());
			ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
			
			// The merged step now sits at the current page, so the current page is loaded.
			// loadViewFlow limits the position to the last page.
			loadViewFlow(m_viewFlow.getCurrentPosition());
			setRecipeTabReload();
		}
	}
	
	/**
	 * Merges the current step into the nearest earlier STEPS item; the earlier item keeps its text
	 * first, followed by the current text.
	 */
	private void combinePrevious() {
		ArrayList<ClassResult> item = getCurrentItem();
		ArrayList<ClassResult> recipe = m_recipe.getRecipe();
		ClassResult entity = null;
		int pos = 0;
		
		if (item.size() == 1) {
			entity = item.get(0);
			pos = entity.getOrdinal() - 1;
		}
		else {
			entity = item.get(1);
			// For a page with several entries, the scan starts two places back instead of one.
			pos = entity.getOrdinal() - 2;
		}
	
		// Walks back past items of other classes; -1 means no earlier step exists, and nothing
		// changes.
		while (pos != -1 && 
				recipe.get(pos).getClassification() != ClassResult.CLASSES.STEPS) {
			pos --;
		}
		
		if (pos != -1) {
			ClassResult prev = entity;

			prev = recipe.get(pos);
			StringBuilder sb = new StringBuilder(prev.getText());
			sb.append(" ");
			// The earlier item's text comes first: "Mix" followed by "Pour" becomes "Mix Pour".
			sb.append(recipe.remove(entity.getOrdinal()).getText());
			prev.setText(sb.toString());
			
			ChefTapDBAdapter.getInstance(getActivity()).deleteRecipeItems(m_recipe.getId());
			ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
			
			// The current page was merged into the one before it, so the flow opens one page
			// earlier.
			loadViewFlow(m_viewFlow.getCurrentPosition() - 1);
			setRecipeTabReload();
		}
	}
	
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Step controls are adjusted only when the step menu is present.
		if (menu.findItem(R.id.menu_recipe_item_previous) != null) {
			int count = 0;
			if (m_viewFlow != null) {
				count = m_viewFlow.getAdapter().getCount();
			}
			// With no steps, every step edit is disabled.
			if (count == 0) {
				menu.findItem(R.id.menu_recipe_item_previous).setEnabled(false);
				menu.findItem(R.id.menu_recipe_item_next).setEnabled(false);
				
				menu.findItem(R.id.menu_recipe_item_ingredient).setEnabled(false);
				menu.findItem(R.id.menu_recipe_item_group).setEnabled(false);
				menu.findItem(R.id.menu_recipe_item_edit).setEnabled(false);
				menu.findItem(R.id.menu_recipe_item_delete).setEnabled(false);
			}
			else {
				// Previous is off on the first page and Next is off on the last, matching where
				// combinePrevious and combineNext can find a partner.
				if (m_viewFlow.getCurrentPosition() == 0) {
					menu.findItem(R.id.menu_recipe_item_previous).setEnabled(false);
				}
				else {
					menu.findItem(R.id.menu_recipe_item_previous).setEnabled(true);
				}
				if (m_viewFlow.getCurrentPosition() == count - 1) {
					menu.findItem(R.id.menu_recipe_item_next).setEnabled(false);
				}
				else {
					menu.findItem(R.id.menu_recipe_item_next).setEnabled(true);
				}
			}
		}

		// The now-cooking submenu is rebuilt from the database each time the menu is prepared, and
		// the whole entry is hidden when the list is empty.
		ArrayList<RecipeListItem> nowCookingList = ChefTapDBAdapter.getInstance(getActivity()).getRecipeListByNowCooking();
		MenuItem nowCooking = menu.findItem(R.id.menu_now_cooking);
		if (nowCooking != null) {
			if (nowCookingList.size() > 0) {
				nowCooking.setVisible(true);
				SubMenu submenu = nowCooking.getSubMenu();
				submenu.clear();

				for (RecipeListItem item : nowCookingList) {
					// Each recipe item's id is the hash of its recipe id and it carries an intent.
					// onOptionsItemSelected does not handle these ids, so selecting one launches
					// RecipeActivity for that recipe.
					MenuItem subItem = submenu.add(R.id.menu_now_cooking, item.getId().hashCode(), 0, item.getTitle());
					Intent nowCookingRecipeIntent = new Intent(getActivity(), RecipeActivity.class);
					nowCookingRecipeIntent.putExtra("com.cheftap.recipe_id", item.getId());
					subItem.setIntent(nowCookingRecipeIntent);
				}
				// Edit and Clear use their string ids as item ids, which the R.string cases in
				// onOptionsItemSelected match.
				submenu.add(R.id.menu_now_cooking, R.string.menu_item_edit, 0, R.string.menu_item_edit);
				submenu.add(R.id.menu_now_cooking, R.string.menu_item_clear, 0, R.string.menu_item_clear);
			}
			else {
				nowCooking.setVisible(false);
			}
		}
		
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	
	@Override
	public void setActive(boolean active) {
	}
	
	
	/**
	 * Handles taps on list rows: either it unlocks edit mode after repeated taps, or it opens the
	 * item edit menu for the tapped row.
	 */
	private class ClickListener implements RecipeDisplayAdapter.OnItemClickListener {
		private long m_clickTimestamp = System.currentTimeMillis();
		/**
		 * This m_position shadows the fragment's field, so code inside this class, including the
		 * split dialog below, uses the listener's own copy.
		 */
		private int m_clickCount = 0, m_position = -1;
		private RecipeDisplayAdapter m_adapter;
		
		@Override
		public void onItemClick(RecipeDisplayAdapter adapter, int position) {
			if (m_editOn == false) {
				// After the third tap, the count stays above 2 and later taps are ignored until a
				// new listener is made.
				if (m_clickCount > 2) {
					return ;
				}
				long time = System.currentTimeMillis();
				// The count restarts on the first tap, after 8 seconds, or when a different row is
				// tapped. Example: taps on one row at 0 s, 2 s and 3 s give counts 1, 2, then 3,
				// and the third tap shows the dialog.
				if (m_clickCount == 0 || time - m_clickTimestamp > 8000 || m_position != position) {
					m_clickCount = 1;
					m_clickTimestamp = time;
					m_position = position;
				}
				else {
					if (m_clickCount == 1) {
						m_clickCount ++;
						return ;
					}
					if (m_clickCount == 2) {
						m_clickCount ++;
						m_adapter = adapter;
						m_position = position;
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

						builder.setTitle(R.string.edit_menu_dialog_title);
						builder.setMessage(R.string.edit_menu_dialog_body);
						builder.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Yes turns on edit mode and replays the tap, which now takes the
								// edit-menu branch.
								m_editOn = true;
								getActivity().invalidateOptionsMenu();
								onItemClick(m_adapter, m_position);
							}
						});
						builder.setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});

						AlertDialog dialog = builder.create();
						dialog.show();
					}
					return ;
				}
				
			}
			else if (m_editOn) {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					final View view = View.inflate(getActivity(), R.layout.add_recipe_import_web_assist_menu, null);
					
					builder.setView(view);
					// Rows in adapters other than the ingredient adapter are shifted down by one
					// before being translated.
					if (adapter != m_ingredientAdapter) {
						position --;
					}
					final Dialog menu = builder.create();

					// Translates the list row into an index in the recipe's item list; every
					// action below works on that index.
					final int recipeItem = adapter.xlateListPosition( position );
					String text = m_recipe.getRecipe().get(recipeItem).getText();
					// The title uses at most the first 25 characters, and "..." is always added,
					// even to short text.
					String titleText = text.substring(0,  text.length() > 25 ? 25 : text.length()) + "...";
					menu.setTitle( String.format(getString(R.string.menu_recipe_item_context_title), titleText) );
					
					ClassResult.CLASSES itemClass = m_recipe.getRecipe().get(recipeItem).getClassification();

					// Marks the option matching the item's current class as current.
					switch (itemClass) {
					case ING_HEADER:
					case STEP_HEADER: {
						TextView item = (TextView)view.findViewById(R.id.item_group);
						item.setText(R.string.menu_recipe_item_group_current);
						break;
					}
					case INGREDIENTS: {
						TextView item = (TextView)view.findViewById(R.id.item_ingredient);
						item.setText(R.string.menu_recipe_item_ingredient_current);
						break;
					}
					case PREPTIME_YIELD: {
						TextView item = (TextView)view.findViewById(R.id.item_preptime);
						item.setText(R.string.menu_recipe_item_preptime_yield_current);
						break;
					}
					case STEPS: {
						TextView item = (TextView)view.findViewById(R.id.item_step);
						item.setText(R.string.menu_recipe_item_step_current);
						break;
					}
					default:
						break;
					}

					// Each option's row gets the step background when it matches the item's
					// current class.
					LinearLayout item = (LinearLayout) view.findViewById(R.id.import_assist_menu_ingredient);
					if (itemClass == ClassResult.CLASSES.INGREDIENTS) {
						item.setBackgroundResource(R.color.ct_step_bg);
					}
					item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							makeThisA(recipeItem, ClassResult.CLASSES.INGREDIENTS);
							menu.dismiss();
						}
					});
					item = (LinearLayout) view.findViewById(R.id.import_assist_menu_step);
					if (itemClass == ClassResult.CLASSES.STEPS) {
						item.setBackgroundResource(R.color.ct_step_bg);
					}
					item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							makeThisA(recipeItem, ClassResult.CLASSES.STEPS);
							menu.dismiss();
						}
					});
					item = (LinearLayout) view.findViewById(R.id.import_assist_menu_group);
					if (itemClass == ClassResult.CLASSES.ING_HEADER || itemClass == ClassResult.CLASSES.STEP_HEADER) {
						item.setBackgroundResource(R.color.ct_step_bg);
					}
					item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ArrayList<ClassResult> recipe = m_recipe.getRecipe();

							// A group header becomes an ingredient header when the next item is an
							// ingredient or ingredient header; otherwise, and for the last item,
							// it becomes a step header.
							if (recipeItem + 1 < recipe.size()) {
								switch (recipe.get(recipeItem + 1).getClassification()) {
									case INGREDIENTS:
									case ING_HEADER:
										makeThisA(recipeItem, ClassResult.CLASSES.ING_HEADER);
										break;
									default:
										makeThisA(recipeItem, ClassResult.CLASSES.STEP_HEADER);
										break;
								}
							} else {
								makeThisA(recipeItem, ClassResult.CLASSES.STEP_HEADER);
							}
							menu.dismiss();
						}
					});
					item = (LinearLayout) view.findViewById(R.id.import_assist_menu_preptime);
					if (itemClass == ClassResult.CLASSES.PREPTIME_YIELD) {
						item.setBackgroundResource(R.color.ct_step_bg);
					}
					item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							makeThisA( recipeItem, ClassResult.CLASSES.PREPTIME_YIELD );
							menu.dismiss();
						}
					});
					// Delete asks first, then reclassifies the item as NON_ENTITY instead of
					// removing it.
					item = (LinearLayout) view.findViewById(R.id.import_assist_menu_extra);
					item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle(getString(R.string.delete_recipe_item));
							builder.setMessage( R.string.delete_recipe_item_message );
							builder.setPositiveButton( R.string.button_text_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									makeThisA(recipeItem, ClassResult.CLASSES.NON_ENTITY);
									menu.dismiss();
								}
							});
							builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

							AlertDialog dialog = builder.create();
							dialog.show();
						}
					});
					item = (LinearLayout) view.findViewById(R.id.import_assist_menu_title);
					item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							makeThisA(recipeItem, ClassResult.CLASSES.TITLES);
							String recipeName = m_recipe.getRecipe().get(recipeItem).getText();
							StringBuilder sb = new StringBuilder(m_recipe.getSourceURL());
							sb.append(" ").append(m_recipe.getImportType()).append(" From: ").append(m_recipe.getTitle());
							sb.append(" To: ").append(recipeName);
							try { ChefTapApp.tracker.trackEvent("Edit", "Title Manual", sb.toString(), 0); }
							catch (Throwable tr) { Log.w(LOG_TAG, "Google analytics flopped. O_o", tr); }

							// Besides reclassifying, this makes the item's text the recipe title,
							// marks the title as confirmed, and saves the metadata.
							m_recipe.setTitle(recipeName);
							m_recipe.setTitleConfirmed( true );
							ChefTapDBAdapter.getInstance(getActivity()).saveRecipeMeta(m_recipe, false);
							reloadLists();
							menu.dismiss();
						}
					});
					item = (LinearLayout) view.findViewById(R.id.import_assist_menu_previous);
					item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ArrayList<ClassResult> recipe = m_recipe.getRecipe();
							ClassResult.CLASSES itemClass;

							// The first item has nothing before it, so only the menu is closed.
							if (recipeItem > 0) {
								int prevItemIdx = recipeItem - 1;
								itemClass = recipe.get(prevItemIdx).getClassification();

								// Walks back past items that are not ingredients, steps or their
								// headers; -1 means none was found.
								while (itemClass != ClassResult.CLASSES.ING_HEADER
										&& itemClass != ClassResult.CLASSES.INGREDIENTS
										&& itemClass != ClassResult.CLASSES.STEP_HEADER
										&& itemClass != ClassResult.CLASSES.STEPS) {
									prevItemIdx--;
									if (prevItemIdx == -1) {
										break;
									}
									itemClass = recipe.get(prevItemIdx).getClassification();
								}
								if (prevItemIdx != -1) {
									// Removes this item and appends its text to the earlier item.
									// The earlier index is lower, so the removal does not move it.
									ClassResult item = recipe.remove(recipeItem);
									recipe.get(prevItemIdx).setText(recipe.get(prevItemIdx).getText() + " " + item.getText());
									// The save is made while holding the adapter's shared lock.
									synchronized (ChefTapDBAdapter.dbLock) {
										ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
										db.saveRecipe(m_recipe);
									}
									reloadLists();
									setRecipeTabReload();
								}
							}
							menu.dismiss();
						}
					});
					item = (LinearLayout) view.findViewById(R.id.import_assist_menu_next);
					item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							ArrayList<ClassResult> recipe = m_recipe.getRecipe();
							ClassResult.CLASSES itemClass;

							// Any item can merge with a following item except the last, which has
							// nothing to merge with.
							if (recipeItem >= 0) {
								int nextItemIdx = recipeItem + 1;
								if (nextItemIdx >= recipe.size()) {
									return;
								}
								itemClass = recipe.get(nextItemIdx).getClassification();

								while (itemClass != ClassResult.CLASSES.ING_HEADER
										&& itemClass != ClassResult.CLASSES.INGREDIENTS
										&& itemClass != ClassResult.CLASSES.STEP_HEADER
										&& itemClass != ClassResult.CLASSES.STEPS) {
									nextItemIdx++;
									if (nextItemIdx == recipe.size()) {
										break;
									}
									itemClass = recipe.get(nextItemIdx).getClassification();
								}
								// Removes the later item found by the forward scan and appends its
								// text to this item; reaching the end leaves everything unchanged.
								if (nextItemIdx != recipe.size()) {
									ClassResult item = recipe.remove(nextItemIdx);
									recipe.get(recipeItem).setText(recipe.get(recipeItem).getText() + " " + item.getText());
									ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
									reloadLists();
									setRecipeTabReload();
								}
							}
							menu.dismiss();
						}
					});
					// Same split as editItem, but it works on the tapped row. The edit menu is
					// closed as soon as the split dialog opens.
					item = (LinearLayout) view.findViewById(R.id.import_assist_menu_split);
					item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							String type = m_recipe.getRecipe().get(recipeItem).getClassificationString();
							builder.setTitle(String.format(getString(R.string.split_text_header), type));

							View view = View.inflate(getActivity(), R.layout.single_edit_box, null);
							TextView instructions = (TextView) view.findViewById(R.id.instructions);
							instructions.setText(String.format(getString(R.string.import_web_assist_split_instructions), type));
							instructions.setVisibility(View.VISIBLE);
							m_edit = (EditText) view.findViewById(R.id.edit_box);
							m_edit.setText(m_recipe.getRecipe().get(recipeItem).getText());
							// Stored in the listener's own m_position, which the OK handler reads
							// back.
							m_position = recipeItem;
							builder.setView(view);

							builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String name = m_edit.getText().toString().trim();
									if (name.length() == 0) {
										dialog.dismiss();
									} else {
										try {
											ChefTapApp.tracker.trackPageView("SplitTextActivity");
										} catch (Throwable tr) {
											Log.w(LOG_TAG, tr);
										}

										String strText = m_edit.getText().toString().trim();
										String text[] = strText.trim().split("\n");

										ArrayList<ClassResult> recipe = m_recipe.getRecipe();
										ClassResult.CLASSES itemClass = recipe.get(m_position).getClassification();
										recipe.remove(m_position);
										for (String item : text) {
											recipe.add(m_position++, new ClassResult(item, itemClass, 0.99f));
										}
										ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);

										setRecipeTabReload();
										reloadLists();

										dialog.dismiss();
									}
								}
							});
							builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});

							AlertDialog dialog = builder.create();
							dialog.show();
							menu.dismiss();
						}
					});
					
					// The window size is set after show().
					menu.show();

					// Caps the window at 600 by 800 dp, and also at the screen width and the
					// screen height minus 50 dp. At density 2 on a 1080x1920 screen: width
					// min(1200, 1080) = 1080, and height min(1600, 1920 - 100) = 1600.
					DisplayMetrics metrics = new DisplayMetrics();
					getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
					float width = 600.0f * metrics.density, height = 800.0f * metrics.density;
					height = metrics.heightPixels - 50.0f * metrics.density > height ? height : metrics.heightPixels - 50.0f * metrics.density;
					height = (int)height;
					width = metrics.widthPixels > width ? width : metrics.widthPixels;
					width = (int)width;
					WindowManager.LayoutParams wmlp = menu.getWindow().getAttributes();
					wmlp.height = (int)height;
					wmlp.width = (int) width;
					menu.getWindow().setAttributes(wmlp);
				}
				catch (Throwable tr) {
					Log.e(LOG_TAG, "Unable to display the edit menu...", tr);
				}
			}
		}
	}
	
	/**
	 * Records the item's old and new class as an analytics event, then sets the new class, saves
	 * the recipe, rebuilds both lists and flags the recipe tab to reload.
	 */
	private void makeThisA(int recipeItem, ClassResult.CLASSES classyName) {
		StringBuilder sb = new StringBuilder(m_recipe.getSourceURL());
		sb.append(" ").append(m_recipe.getImportType()).append(" From:").append(m_recipe.getRecipe().get(recipeItem).getClassificationString());
		sb.append(" ").append(classyName.toString());
		try { ChefTapApp.tracker.trackEvent("Edit", "Item", sb.toString(), 0); }
		catch (Throwable tr) { Log.w(LOG_TAG, "Google analytics flopped. O_o", tr); }

		m_recipe.getRecipe().get(recipeItem).setClassification(classyName);
		ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
		reloadLists();
		setRecipeTabReload();
	}
}
