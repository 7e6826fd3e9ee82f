/*
 * Shows one stored recipe and lets the user edit it in place. The recipe is loaded by id from
 * ChefTapDBAdapter, either from the saved bundle or from the host activity's intent. The views are
 * built in a fixed order: onActivityCreated finds whichever lists the layout has (one combined
 * list, or separate ingredient and step lists), builds the photo header and then attaches
 * RecipeDisplayAdapter instances. The details header arrives later through the adapter's
 * onDetailsCreated callback, and only then can setupDetails and setupToolbar fill it. Every line
 * edit (reclassify, split, merge, delete, split recipe) changes the recipe's line list, saves the
 * whole recipe and calls reloadList, which rebinds the adapters and rebuilds both headers. Results
 * from other screens are handled half a second later on a Handler. Two broadcast receivers,
 * registered in onResume and unregistered in onPause, report import status and scaling progress.
 */
package com.tormedor.cheftap.ui.recipedisplay;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.adapters.RecipeDisplayAdapter;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.ui.BottomNavSelectionListener;
import com.tormedor.cheftap.ui.dialogs.EditScaledIngredientFragment;
import com.tormedor.cheftap.ui.dialogs.ScaleRecipeDialogFragment;
import com.tormedor.cheftap.ui.dialogs.megafinder.MegaFinderDialogFragment;
import com.tormedor.cheftap.ui.grocerylist.GroceryParserMediator;
import com.tormedor.cheftap.ui.grocerylist.ShoppingListListActivity;
import com.tormedor.cheftap.ui.mealplanning.PlanItemDialogFragment;
import com.tormedor.cheftap.ui.mealplanning.PlannerActivity;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.ui.recipelist.TagSelectActivity;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;
import com.tormedor.cheftap.widgets.ActionStateRecipeBar;
import com.tormedor.cheftap.widgets.ListItemActionButtonViewHolder;
import com.tormedor.cheftap.widgets.chips.RecipeChip;
import com.tormedor.cheftap.widgets.chips.TagChip;
import com.tormedor.cheftap.widgets.parallaxlistview.ParallaxListView;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.ChipInterface;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Display a recipe the user selected from the main recipe list.
 */
public class RecipeDisplayFragment extends Fragment implements
        RecipeActivity.RecipeActivityListener,
        ScaleRecipeDialogFragment.OnFragmentInteractionListener,
        RecipeLineEditListDialogFragment.Listener {
    private final static String LOG_TAG = "RecipeDisplayFragment";
    private boolean m_isActive;
    private View m_rootView = null;
    /**
     * The recipe on screen. Reload paths (edit, scale, gallery, fix types) replace this with a
     * fresh object from the database, so code must not keep its own reference to an old one. When
     * it is null the load failed, and both initActivityCreated and onResume finish the activity.
     */
    private Recipe m_recipe = null;
    /**
     * Static, so one pending photo is shared by all instances of this fragment. addPhoto creates
     * it before starting the picker; SavePhoto creates it only if it is still null, fills it in
     * and clears it when done.
     */
    static private Photo m_sNewPhoto;
    /**
     * True when the recipe arrived with an import error. It comes from the bundle or intent as an
     * int 1/0, and initActivityCreated can only turn it on, never off.
     */
    private boolean m_bImportError = false;
    private ImageView m_viewPhoto = null;
    /**
     * The photo header is inflated once by setupHeader and then reused. It is handed to the list
     * as its parallax view, and reloadPhoto resizes it to match the photo.
     */
    private View m_parallaxHeader = null;
    /**
     * Details header view supplied by RecipeDisplayAdapter through onDetailsCreated. It stays null
     * until the adapter builds it, and setupDetails and setupToolbar return early while it is
     * null.
     */
    private View m_detailsHeader = null;
    /**
     * Blocking spinner shown by savePhoto and cancelled by SavePhoto.onPostExecute once the photo
     * is stored.
     */
    private ProgressDialog m_progress = null;

    /**
     * Main adapter. In portrait it drives the single combined list; in landscape it drives the
     * steps-only list. Prompts, checks and radios are always applied to it.
     */
    private RecipeDisplayAdapter m_adapter = null;
    /**
     * Ingredient-only adapter. It exists only in the landscape layout and is null otherwise, which
     * is why every use of it checks for null first.
     */
    private RecipeDisplayAdapter m_ingredientAdapter = null;
    private RecyclerView m_relatedRecipesList = null;
    private ActionStateRecipeBar m_actionStateRecipeBar = null;

    /**
     * Which of these three lists is non-null depends on the inflated layout: either the combined
     * list alone, or the ingredient and step lists together.
     */
    private ParallaxListView m_recipeList = null;
    private RecyclerView m_ingredientList = null;
    private ParallaxListView m_stepList = null;
    private ChipsInput m_tagChipInput = null;
    /**
     * Chips input that already has this fragment's chips listener. setupDetails runs many times,
     * and comparing against this view stops a second listener from being added to the same input.
     */
    private ChipsInput m_chipsListenerTarget = null;
    /**
     * Root view that already has the keyboard layout listener. It works the same way as the chips
     * guard, so repeated setupDetails calls add only one listener per view.
     */
    private View m_layoutListenerRoot = null;

    private SharedPreferences m_prefs;
    /**
     * Edit mode for line taps. It is read from and written to the "edit_menu" preference. When
     * false, taps on lines are counted and the third tap offers to turn editing on.
     */
    private boolean m_editOn = true;
    private boolean m_isDirty = false;
    /**
     * Edit box of the most recently opened single-line dialog (title, notes, prep/yield, split).
     * Each OK handler reads its text from here, so opening another such dialog replaces the box an
     * earlier one would read.
     */
    private EditText m_edit = null;
    /**
     * Insertion cursor used by the prep/yield and split-line dialogs. Each dialog resets it and
     * then increments it for every inserted line.
     */
    private int m_position = 0;
    /**
     * Spinner for a scaling run. onScaleSelected creates it, and the scale-progress receiver
     * creates it if it is missing, updates its message and dismisses it when the run finishes.
     */
    private ProgressDialog m_scaleProgress = null;

    /**
     * Last grocery parse started by shopRecipe or shopIngredient. It is kept so onDestroyView can
     * cancel it.
     */
    private GroceryParserMediator m_groceryParserMediator = null;
    /**
     * Only one snackbar is shown at a time. Each new one (duplicate undo, shop-list undo, meal
     * planned) dismisses the previous one first, and onPause dismisses and clears it.
     */
    private Snackbar m_snackbar = null;

    /**
     * Saves only the recipe id and the import flag; init reloads the recipe from the database with
     * them. If the inline prompt is open, its tag ("split_recipe" or "delete_lines") is written as
     * a boolean key of its own, together with that mode's selection. restoreEditUI reads the same
     * keys after the fragment is recreated. Nothing is written when m_recipe is null.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if(m_recipe != null) {
            outState.putString("com.cheftap.recipe_id", m_recipe.getId(getContext()));
            // Stored as 1 or 0 because init compares the int with 1; a missing key reads as 0,
            // which means no error.
            outState.putInt("com.cheftap.import_error", m_bImportError ? 1 : 0);

            if(m_rootView!=null) {
                // One inline prompt bar serves both the split and delete-lines modes, and its view
                // tag records which mode is open.
                View recipeDisplayPrompt = m_rootView.findViewById(R.id.recipe_display_prompt);
                if(recipeDisplayPrompt.getVisibility() == View.VISIBLE) {
                    // make sure any changes are saved
                    ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipe(m_recipe);
                    String promptTag = (String) recipeDisplayPrompt.getTag();
                    if (promptTag != null && promptTag.length() > 0) {
                        outState.putBoolean(promptTag, true);
                        if (promptTag.equals("split_recipe")) {
                            // The split point is the main adapter's selected radio row. If no row
                            // is chosen this is -1, and restoreEditUI passes -1 back unchanged.
                            int position = m_adapter.getRadioPosition();
                            outState.putInt("split_position", position);
                        } else if (promptTag.equals("delete_lines")) {
                            // Collect the checked lines of both adapters
                            ArrayList<Integer> checkedItems = m_adapter.getCheckedItems();

                            // Checked rows from both adapters go into one list. On restore,
                            // restoreEditUI gives that same combined list to each adapter.
                            if(m_ingredientAdapter != null) {
                                checkedItems.addAll(m_ingredientAdapter.getCheckedItems());
                            }

                            outState.putIntegerArrayList("delete_lines_checked", checkedItems);
                        }
                    }
                }
            }
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs from onCreate, before any view exists, so it only loads data. When recreated, the
     * recipe id comes from the bundle; otherwise it comes from the host activity's intent. If the
     * id or the record is missing, m_recipe stays null, and the later lifecycle steps end the
     * activity.
     */
    private void init(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            // Recreating fragment
            m_recipe = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).
                    getRecipe(savedInstanceState.getString("com.cheftap.recipe_id"));
            // A missing key reads as 0, which counts as no import error.
            m_bImportError = savedInstanceState.getInt("com.cheftap.import_error") == 1;
        } else {
            // new Fragment - get recipe from intent
            m_recipe = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getRecipe(getActivity().getIntent().getStringExtra("com.cheftap.recipe_id"));
            m_bImportError = getActivity().getIntent().getIntExtra("com.cheftap.import_error",0) == 1;
            // duplicateRecipe sets this extra when it opens a fresh copy. If it is present, this
            // screen shows that copy and offers to undo it.
            String parentId = getActivity().getIntent().getStringExtra("com.cheftap.duplicate_recipe_parent");
            if (!TextUtils.isEmpty(parentId)) {
                if (m_snackbar != null) {
                    m_snackbar.dismiss();
                }
                m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                        getString(R.string.recipe_display_duplicate_created_snackbar, m_recipe.getTitle()),
                        Snackbar.LENGTH_LONG);
                // Undo deletes the copy shown here and opens the parent recipe, found by its id,
                // in a new RecipeActivity. This screen itself is left open.
                m_snackbar.setAction(R.string.button_text_undo, view -> {
                    ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).deleteRecipe(m_recipe);
                    Intent restoreIntent = new Intent(getActivity(), RecipeActivity.class);
                    restoreIntent.putExtra("com.cheftap.recipe_id", parentId);
                    startActivity(restoreIntent);
                });
                m_snackbar.setCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        super.onDismissed(snackbar, event);
                    }
                });
                m_snackbar.show();
                // Clear the extra so the snackbar isn't shown again
                Objects.requireNonNull(getActivity()).getIntent().removeExtra("com.cheftap.duplicate_recipe_parent");
            }
        }
    }

    private void initActivityCreated(Bundle savedInstanceState) {
        // If init could not load a recipe there is nothing to show, so the error is logged and the
        // host activity is closed. The return stops the method before any use of m_recipe.
        if(m_recipe == null) {
            Log.e(LOG_TAG, "Could not retrieve the recipe from the database!");
            Objects.requireNonNull(getActivity()).finish();
            return;
        }
        // Recording the view date and the issue check both happen on every creation, including
        // recreation after rotation.
        m_recipe.setDateViewed();
        if(!m_bImportError) {
            // Problems recorded in the recipe itself also raise the flag. A flag already set by
            // the intent or bundle is never cleared here.
            m_bImportError = m_recipe.hasIssues();
        }
        // Note: cannot save m_importError state to database - it is transient.
        ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipeMeta(m_recipe, false); // fast, won't mark item dirty
    }

    /**
     * Fills the details header from m_recipe: title, favorite, prep/yield, source link, tags,
     * notes, toolbar and related recipes. It does nothing until onDetailsCreated has supplied the
     * header. It runs again after nearly every change (edits, text size, resume, import
     * broadcasts, tag results), so it overwrites each view's content and handlers instead of
     * adding to them. Listeners that would stack up on the same view are guarded by
     * m_chipsListenerTarget and m_layoutListenerRoot.
     */
    private void setupDetails() {
        if(m_detailsHeader == null) {
            return;
        }

        // Body text uses the stored size, and the title is drawn 2 points larger. For example, a
        // stored size of 16 gives body text at 16 and the title at 18.
        float textSize = m_prefs.getFloat("text_size", Preferences.TEXT_SIZE_DEFAULT);

        TextView rh = (TextView)m_detailsHeader.findViewById(R.id.recipe_display_title);
        rh.setTextSize(textSize+2);
        rh.setText(m_recipe.getTitle());

        // A tap on the title opens the context menu built in onCreateContextMenu, which lists
        // alternate titles and a free-form edit entry.
        registerForContextMenu(rh);
        rh.setOnClickListener(v -> {
            Objects.requireNonNull(getActivity()).openContextMenu(rh);
        });

        CheckBox favorite = (CheckBox)m_detailsHeader.findViewById(R.id.favorite);
        favorite.setChecked(m_recipe.isFavorite());
        // setChecked above can fire the listener left over from an earlier setupDetails run. The
        // comparison makes that call see an equal value and skip the save. Only a real change
        // writes metadata, and it passes the recipe's own dirty flag.
        favorite.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if(isChecked != m_recipe.isFavorite()) {
                m_recipe.setFavorite(isChecked);
                ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipeMeta(m_recipe, m_recipe.isDirty());
            }
        });

        // Build recipe prep time/yield string
        StringBuilder info = new StringBuilder();
        // The toolbar is rebound along with the details so that its plan, scale and shop labels
        // reflect the current recipe.
        setupToolbar();
            // Build time/yield text.
            ArrayList<ArrayList<ClassResult>> prepTimeYields = m_recipe.getPreptimeYieldLists();
            // Only the first prep/yield group is shown, one entry per line. If the trimmed result
            // is empty it becomes null, so the TextView is cleared.
            if(prepTimeYields!=null && prepTimeYields.size()>0) {
                ArrayList<ClassResult> prepTimeYieldList = prepTimeYields.get(0);
                for(ClassResult prepTimeYield : prepTimeYieldList) {
                    info.append(prepTimeYield.getText()).append('\n');
                }
            }
            String infoStr = info.toString().trim();
            if(infoStr.length() == 0) {
                infoStr = null;
            }
            TextView ri = (TextView)m_detailsHeader.findViewById(R.id.recipe_display_info);
            ri.setText(infoStr);
            ri.setTextSize(textSize);
            // Editing prep/yield opens a single edit box filled with the text as currently
            // displayed, one entry per line.
            ri.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
                builder.setTitle(R.string.edit_preptime_yield_title);
                View view = View.inflate(getActivity(), R.layout.single_edit_box, null);
                TextView explain = (TextView)view.findViewById(R.id.instructions);
                explain.setVisibility(View.GONE);

                m_edit = (EditText) view.findViewById(R.id.edit_box);
                m_edit.setText(((TextView) m_detailsHeader.findViewById(R.id.recipe_display_info)).getText());

                builder.setView(view);

                builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
                    // Nothing is edited in place. Every existing prep/yield list is dropped, and
                    // each line of the box becomes a new PREPTIME_YIELD entry with confidence 0.99
                    // at the top of the raw line list. For example, "Serves 4" and "Prep 10 min"
                    // end up as entries 0 and 1, ahead of everything else.
                    m_recipe.deletePreptimeYieldLists();

                    String[] preps = m_edit.getText().toString().split("\n");

                    ArrayList<ClassResult> recipe = m_recipe.getRecipe();
                    m_position = 0;

                    for (String s : preps) {
                        recipe.add(m_position++, new ClassResult(s, ClassResult.CLASSES.PREPTIME_YIELD, 0.99f));
                    }

                    // A scaled recipe keeps a separate line list. The same lines are put at its
                    // top too, so the scaled and unscaled views show the same prep/yield.
                    ArrayList<ClassResult> scaledRecipe = m_recipe.getScaledRecipe();
                    if (scaledRecipe != null && scaledRecipe.size() > 0) {
                        m_position = 0;
                        for (String s : preps) {
                            scaledRecipe.add(m_position++, new ClassResult(s, ClassResult.CLASSES.PREPTIME_YIELD, 0.99f));
                        }
                    }

                    m_recipe.setDirty();
                    ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipe(m_recipe);
                    setupDetails();
                    m_adapter.notifyDataSetChanged();
                    dialog.dismiss();
                });
                builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> dialog.dismiss());

                AlertDialog alert = builder.create();
                alert.show();
            });

            TextView rs = (TextView)m_detailsHeader.findViewById(R.id.recipe_display_source);
            // A link is shown only when the source parses with an http or https scheme, and its
            // text is just the host name. An empty source or any other scheme hides the view but
            // keeps its space.
            String url = m_recipe.getSourceURL().trim();
            if (url.length() == 0) {
                rs.setVisibility(View.INVISIBLE);
            } else {
                StringBuilder content = new StringBuilder();
                Uri uri = Uri.parse(url);
                if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
                    content.append("<a href='").append(url).append("'>").append(uri.getHost()).append("</a>");
                    rs.setText(Html.fromHtml(content.toString()));
                    rs.setMovementMethod(LinkMovementMethod.getInstance());
                    rs.setVisibility(View.VISIBLE);
                    rs.setTextSize(textSize);
                } else {
                    rs.setVisibility(View.INVISIBLE);
                }
            }

            // Chips are rebuilt from the recipe's own tags. The filterable list is filled with
            // every tag in the database.
            m_tagChipInput.removeAllChips();
            for (Tag tag : m_recipe.getTags()) {
                m_tagChipInput.addChip(new TagChip(tag));
            }

            ArrayList<Tag> allTags = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getTags();
            ArrayList<ChipInterface> filterableList = new ArrayList<>();

            for (Tag tag : allTags) {
                filterableList.add(new TagChip(tag));
            }

            m_tagChipInput.setFilterableList(filterableList);

            // TagChipInput actions
            EditText et = m_tagChipInput.getEditText();
            // With input type TYPE_NULL the chips field accepts no typing, so every tap on it, on
            // the tag icon or on the tap zone goes to selectTags instead.
            et.setInputType(InputType.TYPE_NULL);
            et.setOnClickListener(v -> selectTags());

            m_detailsHeader.findViewById(R.id.tags_icon).setOnClickListener(v -> selectTags());
            m_detailsHeader.findViewById(R.id.recipe_display_tags_tapzone).setOnClickListener(v -> selectTags());
            // This listener is attached only once per chips input view. A new view (for example,
            // after the adapter recreates the header) gets it again.
            if (m_chipsListenerTarget != m_tagChipInput) {
                m_chipsListenerTarget = m_tagChipInput;
                m_tagChipInput.addChipsListener(new ChipsInput.ChipsListener() {
                    private ArrayList<Tag> m_allTags = null;
                    private ArrayList<Tag> m_filteredTags = null;


                    @Override
                    public void onChipAdded(ChipInterface chipInterface, int newSize) {
                    }

                    @Override
                    public void onChipRemoved(ChipInterface chipInterface, int newSize) {
                    }

                    @Override
                    public void onTextChanged(CharSequence text) {
                    }

                    @Override
                    public void onChipClicked(ChipInterface chipInterface) {
                        selectTags();
                    }

                    @Override
                    public void onShowFilterableList() {

                    }

                    @Override
                    public void onHideFilterableList() {

                    }

                    // A typed name is stored as a new tag and then read back by its new id, so the
                    // chip holds the stored record rather than the temporary object.
                    @Override
                    public void onNewChip(CharSequence text) {
                        Tag newTag = new Tag(text.toString());
                        ChefTapDBAdapter cdba = ChefTapDBAdapter.getInstance(getContext());
                        String newId = cdba.addTag(newTag);
                        newTag = cdba.getTag(newId);
                        m_tagChipInput.addChip(new TagChip(newTag));
                    }
                });
            }

            // Scroll the list when the soft keyboard opens, drop the tag focus when it closes
            if (m_layoutListenerRoot != m_rootView) {
                // The root view that gets the listener is remembered, so later setupDetails calls
                // on the same root skip adding another one.
                m_layoutListenerRoot = m_rootView;
                m_rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    private int pHeightDiff=-1;
                    @Override
                    public void onGlobalLayout() {
                        // Hidden height is the full root height minus the visible window frame.
                        // For example, a root 1920 px tall with a visible frame of 1000 px leaves
                        // 920 px hidden by the keyboard.
                        Rect r = new Rect();
                        m_rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = m_rootView.getRootView().getHeight();

                        // Height of the screen hidden by the keyboard
                        int curHeightDiff = screenHeight - (r.bottom - r.top);

                        // Global layout fires very often. The stored previous difference makes the
                        // scroll or unfocus run only when the hidden height actually changes.
                        if(curHeightDiff != pHeightDiff){
                            pHeightDiff = curHeightDiff;
                            // Only a difference above 200 dp counts as an open keyboard; smaller
                            // gaps such as system bars count as closed. When open, the list is
                            // scrolled so that row 1 sits 48 px above the list's top edge.
                            if (getContext() != null && curHeightDiff > GraphicsUtils.dp2pixels(getContext(),200)){
                                if (m_recipeList != null) {
                                    LinearLayoutManager llm = ((LinearLayoutManager) Objects.requireNonNull(m_recipeList.getLayoutManager()));
                                    llm.scrollToPositionWithOffset(1, -48);
                                } else if (m_stepList != null) {
                                    LinearLayoutManager llm = ((LinearLayoutManager) Objects.requireNonNull(m_stepList.getLayoutManager()));
                                    llm.scrollToPositionWithOffset(1, -48);

                                    m_rootView.requestLayout();
                                }
                            } else {
                                // When the keyboard closes, focus moves from the tag chips to the
                                // details header.
                                m_tagChipInput.clearFocus();
                                m_detailsHeader.requestFocus();
                            }
                        }
                    }
                });
            }
            // Web addresses, emails and similar text in the notes become tappable through Linkify.
            // A tap elsewhere opens an editor, and on OK the trimmed text is saved and the details
            // are rebuilt.
            TextView note = (TextView)m_detailsHeader.findViewById(R.id.recipe_display_notes);
            note.setText(m_recipe.getNotes());
            Linkify.addLinks(note, Linkify.ALL);
            note.setTextSize(textSize);
            note.setOnClickListener(v -> {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.edit_notes_title);
                View view = View.inflate(getActivity(), R.layout.single_edit_box, null);
                TextView explain = (TextView)view.findViewById(R.id.instructions);
                explain.setVisibility(View.GONE);
                m_edit = (EditText)view.findViewById(R.id.edit_box);
                m_edit.setText(((TextView)m_detailsHeader.findViewById(R.id.recipe_display_notes)).getText());
                builder.setView(view);
                builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
                    String notes = m_edit.getText().toString().trim();
                    m_recipe.setNotes(notes);
                    m_recipe.setDirty();
                    ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipe(m_recipe);
                    setupDetails();
                    m_adapter.notifyDataSetChanged();
                    dialog.dismiss();
                });
                builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> dialog.dismiss());
                AlertDialog alert = builder.create();
                alert.show();
            });


        ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
        // The related-recipes list gets a new adapter each time the details are rebuilt. The
        // listener below receives that adapter's row and menu actions.
        m_relatedRecipesList = m_detailsHeader.findViewById(R.id.recipe_display_related_recipes);
        m_relatedRecipesList.setLayoutManager(new LinearLayoutManager(getContext()));
        RelatedRecipesAdapter relatedRecipesAdapter = new RelatedRecipesAdapter(getContext(), m_recipe, new RelatedRecipeListener() {
            @Override
            public void relatedRecipeClicked(String recipeId) {
                Intent i = new Intent(getContext(), RecipeActivity.class);
                i.putExtra("com.cheftap.recipe_id", recipeId);
                startActivity(i);
            }

            // Toggles the now-cooking mark on the related recipe, not on this one. That recipe is
            // loaded and saved without its lines. Then the adapter reloads, so the make indicator
            // updates, and the options menu is invalidated so the now-cooking submenu is rebuilt.
            @Override
            public void toggleMakeRelatedRecipe(String recipeId) {
                ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
                Recipe recipe = db.getRecipeNoItems(recipeId, false);
                if (recipe.getNowCooking() != null) {
                    recipe.clearNowCooking();
                } else {
                    recipe.setNowCooking();
                }
                db.saveRecipeNoItems(recipe);
                Objects.requireNonNull((RelatedRecipesAdapter) m_relatedRecipesList.getAdapter()).setRecipe(m_recipe);
                Objects.requireNonNull(getActivity()).invalidateOptionsMenu();
            }

            @Override
            public void toggleShopRelatedRecipe(String recipeId) {
            }

            @Override
            public void planRelatedRecipe(String recipeId) {
            }

            // Removes only the link stored on this recipe; the related recipe itself is not
            // changed. Then the row list is reloaded.
            @Override
            public void removeRelatedRecipe(String recipeId) {
                m_recipe.removeRelatedRecipe(recipeId);
                ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).saveRecipeNoItems(m_recipe);
                Objects.requireNonNull((RelatedRecipesAdapter) m_relatedRecipesList.getAdapter()).setRecipe(m_recipe);
            }
            @Override
            public void refreshUI(Meal meal) {
            }
        });
        m_relatedRecipesList.setAdapter(relatedRecipesAdapter);
    }

    /**
     * Opens TagSelectActivity with the ids of the recipe's current tags preselected. The timestamp
     * check ignores repeated opens within 2 seconds: the first call ever proceeds because the
     * timestamp is still 0, a second tap 1.5 s later returns, and a tap 2.5 s after the last
     * accepted open proceeds and restarts the clock.
     */
    private void selectTags() {
        // Guard against opening the tag select activity twice
        if (m_selectTagsTimestamp == 0) {
            m_selectTagsTimestamp = System.currentTimeMillis();
        } else if (System.currentTimeMillis() - m_selectTagsTimestamp < 2000) {
            return;
        }
        m_selectTagsTimestamp = System.currentTimeMillis();

        Intent intent = new Intent(getActivity(), TagSelectActivity.class);
        ArrayList<String> ids = new ArrayList<>();
        for (Tag currentTag : m_recipe.getTags()) {
            ids.add(currentTag.getId());
        }

        String[] selectedTags = new String[ids.size()];
        selectedTags = ids.toArray(selectedTags);
        intent.putExtra("com.cheftap.selected_tags", selectedTags);
        intent.putExtra("arg_mode_select", true);

        // Handled in scheduleDelayedActivityResult as request 15
        startActivityForResult(intent, RequestCodes.SELECT_TAGS);
    }

    /**
     * Needs the RELATED_RECIPE pro feature, and the check reports back through a callback. The
     * finder excludes this recipe and the recipes already linked to it. Only recipe chips from the
     * selection are added. The save, adapter reload and menu refresh run only when the recipe
     * reports itself dirty afterwards.
     */
    private void selectRelatedRecipes() {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.RELATED_RECIPE, Objects.requireNonNull(getActivity()), LOG_TAG, new ProFeatureManager.ProFeatureResult() {
            @Override
            public void result(boolean result) {
                if (result) {
                    ArrayList<String> alreadyOnList = new ArrayList<>();
                    // don't allow the related recipes we just choose to be chosen again
                    // don't allow this recipe to be a related recipe
                    alreadyOnList.add(m_recipe.getId(getContext()));
                    alreadyOnList.addAll(m_recipe.getRelatedRecipes());
                    MegaFinderDialogFragment.showMegaFinder(RecipeDisplayFragment.this,
                            false, false, true, alreadyOnList,
                            chips -> {
                                        // update this entity with the new related recipes
                                        for (ChipInterface chip : chips) {
                                            if (chip instanceof RecipeChip) {
                                                RecipeChip recipeChip = (RecipeChip) chip;
                                                m_recipe.addRelatedRecipe(recipeChip.getRecipe().getId(getContext()));
                                            }
                                        }
                                        if (m_recipe.isDirty()) {
                                            ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).saveRecipeNoItems(m_recipe);
                                            Objects.requireNonNull((RelatedRecipesAdapter) m_relatedRecipesList.getAdapter()).setRecipe(m_recipe);
                                            Objects.requireNonNull(getActivity()).invalidateOptionsMenu();
                                        }
                            });
                }
            }
        });
    }

    /**
     * Binds the action bar in the details header. The bar asks the listener what to show (make
     * state, plan date, scale factor, count on shopping lists) and calls it back on button
     * presses. Calling this again replaces the listener, which is how make toggles, shop removals
     * and new meals refresh the labels.
     */
    private void setupToolbar() {
        if (m_detailsHeader == null) {
            Log.w(LOG_TAG, "m_detailsHeader is null!");
            return;
        }
        m_actionStateRecipeBar = m_detailsHeader.findViewById(R.id.toolbar);
        // Button mask for the recipe display toolbar
        m_actionStateRecipeBar.enableButtons(ActionStateRecipeBar.RECIPE_DISPLAY_ACTIONS);
        m_actionStateRecipeBar.setListener(new ActionStateRecipeBar.ActionStateRecipeBarListener() {
            @Override
            public boolean hasLeftovers() {
                return false;
            }

            @Override
            public void onAddImagesButtonClick() {
                addPhoto();
            }

            @Override
            public boolean isOnMakeList() {
                return m_recipe.isNowCooking();
            }

            @Override
            public String getMakeText() {
                return null;
            }

            // Toggles this recipe's now-cooking mark and shows a toast for the new state. It saves
            // metadata marked dirty, rebuilds the options menu (which lists now-cooking recipes)
            // and rebinds the toolbar so the make button updates.
            @Override
            public void onMakeButtonClick() {
                if (m_recipe.isNowCooking()) {
                    m_recipe.clearNowCooking();
                    Toast.makeText(getActivity(), R.string.now_cooking_remove_toast, Toast.LENGTH_SHORT).show();

                } else {
                    m_recipe.setNowCooking();
                    Toast.makeText(getActivity(), R.string.now_cooking_add_toast, Toast.LENGTH_SHORT).show();
                }
                ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipeMeta(m_recipe, true);
                getActivity().invalidateOptionsMenu();
                setupToolbar();
            }

            @Override
            public void onPlanLeftoversButtonClick() {
            }

            @Override
            public void onPlanButtonClick() {
                showPlanDialog(null);
            }

            // Shows the first future meal the database returns for this recipe, formatted as a
            // short weekday followed by month/day. Returns null when no meal is planned.
            @Override
            public String getPlanText() {
                ArrayList<Meal> meals = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getFutureMealsWithItemId(m_recipe.getId(getContext()));
                if (!meals.isEmpty()) {
                    Meal soonestPlannedMeal = meals.get(0);
                    return soonestPlannedMeal.getMealDate().getUserTime("%a %m/%d");
                }
                return null;
            }

            // An unscaled recipe (factor exactly 1.0) goes straight to the scale dialog. A scaled
            // one first gets a popup with three choices: change the factor, revert by scaling back
            // to 1.0, or make the scaling permanent after a yes/no confirmation.
            @Override
            public void onScaleButtonClick() {
                if (m_recipe.getScaleFactor() != 1.0f) {
                    PopupMenu popup = new PopupMenu(getActivity(), m_actionStateRecipeBar);

                    popup.inflate(R.menu.scale_options);

                    popup.setOnMenuItemClickListener(item -> {
                        switch (item.getItemId()) {
                            case R.id.scale_option_change:
                                scaleRecipe();
                                return true;
                            case R.id.scale_option_revert:
                                m_recipe.scaleRecipe(getActivity(), 1.0F);
                                return true;
                            case R.id.scale_option_permanent:
                                AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
                                builder.setTitle(R.string.scale_recipe_make_permanent_title);
                                builder.setMessage(R.string.scale_recipe_make_permanent_body);
                                builder.setNegativeButton(R.string.button_text_no, null);
                                builder.setPositiveButton(R.string.button_text_yes, (dialog, id) -> {
                                    m_recipe.makeScalePermanent(getActivity());
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                                return true;
                            default:
                                return false;
                        }
                    });
                    popup.show();
                }
            else {
                    scaleRecipe();
                }
            }

            // Fills the scale factor into the scaled_by string, for example a factor of 2.0.
            // Returns null when the factor is 1.0.
            @Override
            public String getScaleText() {
                if (m_recipe.getScaleFactor() != 1.0f) {
                    return String.format(Objects.requireNonNull(getActivity()).getResources().getString(R.string.scaled_by), m_recipe.getScaleFactor());
                }
                return null;
            }

            // If the recipe is on one or more shopping lists, builds a chooser with two rows per
            // list ("open" and "remove") followed by one "add again" row. The actions list is
            // filled in the same order as the labels, so a row's index selects its action. For
            // example, two lists give five rows, and index 4 runs shopRecipe. If the recipe is on
            // no list, it shops straight away.
            @Override
            public void onShopButtonClick() {
                // display existing action options
                ArrayList<String> listIds = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getListIdsWithRecipe(m_recipe.getId(getContext()), null);
                if (listIds.size() > 0) {
                    ArrayList<ShopMenuAction> actions = new ArrayList<>();
                    ArrayList<String> displayOptions = new ArrayList<>();
                    for (String listId : listIds) {
                        String listName = ChefTapDBAdapter.getInstance(getContext()).getGroceryListName(listId);
                        displayOptions.add(String.format(getString(R.string.shoppinglist_shop_options_open), listName));
                        actions.add(new ShopMenuAction() {
                            @Override
                            public void execute() {
                                Intent intent = new Intent(getContext(), ShoppingListListActivity.class);
                                intent.putExtra("launch_list_id", listId);
                                startActivity(intent);
                            }
                        });
                        displayOptions.add(String.format(getString(R.string.shoppinglist_shop_options_remove), listName));
                        actions.add(new ShopMenuAction() {
                            @Override
                            public void execute() {
                                deleteRecipeIngredientsFromList(listId);
                            }
                        });
                    }
                    displayOptions.add(getString(R.string.shoppinglist_shop_options_add_again));
                    actions.add(new ShopMenuAction() {
                        @Override
                        public void execute() {
                            shopRecipe();
                        }
                    });
                    AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getContext()));
                    builder.setTitle(R.string.shoppinglist_shop_options_title);
                    // Looking the action up by the tapped index is guarded, so a bad index is
                    // logged instead of crashing the dialog.
                    builder.setItems(displayOptions.toArray(new String[]{}), (dialog, index) -> {
                        try {
                            ShopMenuAction action = actions.get(index);
                            action.execute();
                        } catch (Throwable t) {
                            Log.e(LOG_TAG, "Bad index for shop dialog options!", t);
                        }
                    });
                    builder.setNegativeButton(R.string.button_text_cancel, null);
                    builder.create().show();
                } else {
                    shopRecipe();
                }
            }

            // Returns null when the recipe is on no shopping list. Otherwise it returns a label
            // built from the database's count of this recipe's ingredients on lists.
            @Override
            public String getShopText() {
                ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
                ArrayList<String> listIds = db.getListIdsWithRecipe(m_recipe.getId(getContext()), null);
                if (listIds.size() > 0) {
                    int itemsOnList = db.getIngredientOnListCount(m_recipe.getId(getContext()));
                    return getString(R.string.x_on_list, itemsOnList);
                } else {
                    return null;
                }
            }
        });
    }

    /**
     * Inflates the photo header once and shows the main photo whenever that photo has a path
     * longer than one character. A tap needs mounted external storage, otherwise a toast is shown.
     * With storage mounted, a recipe with no photos goes to addPhoto, and one with photos switches
     * the action bar to navigation item index 2.
     */
    private void setupHeader() {
        if(m_parallaxHeader== null) {
            m_parallaxHeader = View.inflate(getActivity(), R.layout.recipe_display_header, null);
        }

        m_viewPhoto = (ImageView)m_parallaxHeader.findViewById(R.id.recipe_display_image);

        Photo mainPhoto = m_recipe.getMainPhoto();
        if(mainPhoto != null) {
            // If photo exists, ensure the image is visible, even if it's the placeholder photo.
            m_viewPhoto.setVisibility(View.VISIBLE);

            String path = mainPhoto.getPath(getContext());
            if(path!=null && path.length()>1) {
                m_viewPhoto.setImageDrawable(PhotoCache.getMainRaw(Objects.requireNonNull(getContext()), m_recipe.getMainPhoto()));
            }
        }


        m_viewPhoto.setOnClickListener(v -> {
            String state = Environment.getExternalStorageState();
            if(Environment.MEDIA_MOUNTED.equals(state)) {
                if(m_recipe.getPhotos().size() == 0) {
                    addPhoto();
                } else {
                    ActionBar actionBar = ((AppCompatActivity) Objects.requireNonNull(getActivity())).getSupportActionBar();
                    Objects.requireNonNull(actionBar).setSelectedNavigationItem(2);
                }
            }
            else {
                Toast.makeText(getActivity(), getString(R.string.select_picture_sd_error), Toast.LENGTH_LONG).show();
            }
        });
    }
    
    // Landscape only: ingredients and steps are displayed side-by-side
    private void setUpLandscapeMode() {
        // Runs only when the layout has both side-by-side lists. Each adapter gets its own
        // AdapterListener, and only the steps list carries the parallax photo header, whose
        // returned header view is given to the steps adapter.
        if (m_ingredientList != null && m_stepList != null) {
            m_ingredientAdapter = new RecipeDisplayAdapter((AppCompatActivity) getActivity(), m_recipe, new AdapterListener());
            m_ingredientAdapter.setIngredientsOnly(true);
            m_ingredientList.setAdapter(m_ingredientAdapter);

            m_adapter = new RecipeDisplayAdapter((AppCompatActivity) getActivity(), m_recipe, new AdapterListener());
            m_adapter.setStepsOnly(true);
            m_adapter.setHeader(m_stepList.setParallaxView(m_parallaxHeader));
            m_stepList.setAdapter(m_adapter);
        }
    }

    /**
     * The parallax header is attached only if the combined list has none yet. A second call builds
     * a new adapter but gives it no header view.
     */
    private void setUpPortraitMode() {
        // portrait mode / single recipe list
        if (m_recipeList == null) {
            return;
        }
        m_adapter = new RecipeDisplayAdapter((AppCompatActivity) getActivity(), m_recipe, new AdapterListener());
        if (m_recipeList.getParallaxView() == null) {
            m_adapter.setHeader(m_recipeList.setParallaxView(m_parallaxHeader));
        }
        m_recipeList.setAdapter(m_adapter);
    }


    /**
     * Rebinds every adapter to the current m_recipe, which may be a new object just read from the
     * database, then remaps the rows, refreshes the lists and rebuilds both headers. The current
     * hide-non-entities value is read and set again, and the ingredients-only and steps-only
     * filters are set again, so the remapping keeps the same filtering. In portrait only the first
     * block runs; in landscape the second and third run.
     */
    private void reloadList() {
        if(m_recipeList != null) {
            m_adapter.setRecipe(m_recipe);
            boolean hideNonEntities = m_adapter.nonEntitiesHidden();
            m_adapter.hideNonEntities(hideNonEntities);
            m_adapter.mapDisplay();
            m_adapter.notifyDataSetChanged();
        }
        if(m_ingredientList != null) {
            m_ingredientAdapter.setRecipe(m_recipe);
            m_ingredientAdapter.setIngredientsOnly(true);
            m_ingredientAdapter.mapDisplay();
            m_ingredientAdapter.notifyDataSetChanged();
        }

        if(m_stepList != null) {
            m_adapter.setRecipe(m_recipe);
            boolean hideNonEntities = m_adapter.nonEntitiesHidden();
            m_adapter.hideNonEntities(hideNonEntities);
            m_adapter.setStepsOnly(true);
            m_adapter.mapDisplay();

            m_adapter.notifyDataSetChanged();
        }

        setupHeader();
        setupDetails();
    }

    /**
     * Asks the host RecipeActivity to rebuild its step-by-step view after the lines change. It
     * does nothing while the fragment is detached.
     */
    private void setStepByStepReload() {
        RecipeActivity activity = (RecipeActivity)getActivity();
        if(activity!=null) {
            activity.reloadStepByStep();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Fragment()
    ////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the recipe before any view is created, so onActivityCreated can build everything
        // from it.
        init(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept because prompts, the keyboard listener and the inline buttons
        // are all found from it later.
        m_rootView = inflater.inflate(R.layout.recipe_display, container, false);

        return m_rootView;
    }

    /**
     * The order matters. The recipe is checked first, then the preferences and edit mode are read,
     * then whichever lists the layout contains are configured. The photo header and details come
     * before the adapters, because setUpPortraitMode and setUpLandscapeMode attach the already
     * inflated parallax header. restoreEditUI runs last because it needs the adapters. If the
     * recipe failed to load, the view setup is skipped entirely.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initActivityCreated(savedInstanceState);


        m_prefs = Preferences.getDefaultSharedPreferences(getActivity(), true);
        m_editOn = m_prefs.getBoolean("edit_menu", true);

        m_recipeList = m_rootView.findViewById(R.id.recipe_list);
        if (m_recipeList != null) {
            // Each list starts at row 0 with a 48 px offset. The three list setups differ only in
            // which view they configure.
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            llm.scrollToPositionWithOffset(0, 48);
            m_recipeList.setLayoutManager(llm);
            m_recipeList.setHasFixedSize(false);
            m_recipeList.setItemAnimator(new DefaultItemAnimator());
        }

        m_ingredientList = m_rootView.findViewById(R.id.ingredients);
        if (m_ingredientList != null) {
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            llm.scrollToPositionWithOffset(0, 48);
            m_ingredientList.setLayoutManager(llm);
            m_ingredientList.setHasFixedSize(false);
            m_ingredientList.setItemAnimator(new DefaultItemAnimator());
        }

        m_stepList = m_rootView.findViewById(R.id.steps);
        if (m_stepList != null) {
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            llm.setOrientation(LinearLayoutManager.VERTICAL);
            llm.scrollToPositionWithOffset(0, 48);
            m_stepList.setLayoutManager(llm);
            m_stepList.setHasFixedSize(false);
            m_stepList.setItemAnimator(new DefaultItemAnimator());
        }

        if(m_recipe != null) {
            setupHeader();
            setupDetails();
            setUpPortraitMode();
            setUpLandscapeMode();
            restoreEditUI(savedInstanceState);
        }

        setHasOptionsMenu(true);
        setMenuVisibility(true);
    }


    /**
     * Results are not handled here; they go through scheduleDelayedActivityResult, which waits
     * until the fragment is attached again.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Postpone activity result handling until the fragment is attached again
        scheduleDelayedActivityResult(requestCode, resultCode, data);

    }

    /**
     * Activity results are handled 500 ms later on the looper of the thread that calls this, not
     * at once. If the fragment is still detached when the delay ends, the runnable schedules
     * itself again for another 500 ms. It keeps doing so until getActivity() returns non-null, and
     * stops once the fragment has been destroyed. Every branch below expects m_recipe to be loaded.
     */
    public void scheduleDelayedActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Handler handler = new Handler();
        Runnable r = () -> {
            if (getActivity() == null) {
                if (getLifecycle().getCurrentState() != Lifecycle.State.DESTROYED) {
                    scheduleDelayedActivityResult(requestCode, resultCode, data);
                }
                return;
            }
            // The tag picker returns tag ids. An empty array clears all tags. Otherwise the ids
            // are resolved to stored tags, which replace the current set, and the recipe is saved
            // without its lines. Only the first id is compared with the uncategorized label; that
            // case is logged and nothing is saved.
            if (requestCode == RequestCodes.SELECT_TAGS) {
                // We came from editing the tags associated with this recipe
                if (resultCode == Activity.RESULT_OK) {
                    // Retrieve the user's selected tags
                    if (data != null) {
                        String[] selectedTags = data.getStringArrayExtra("com.cheftap.selected_tags");

                        if (selectedTags != null) {
                            ChefTapDBAdapter cdba = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));

                            if (selectedTags.length == 0) {
                                m_recipe.getTags().clear();
                                cdba.saveRecipeNoItems(m_recipe);
                            }
                            else if (selectedTags[0].equalsIgnoreCase(getString(R.string.uncategorized))) {
                                Log.wtf("RecipeDisplayFragment", "Recipe display allowed the 'untagged' tag to be added!!!!");
                            } else {
                                ArrayList<Tag> tags = cdba.getTags(new ArrayList<>(Arrays.asList(selectedTags)));
                                m_recipe.getTags().clear();
                                m_recipe.setTags(tags, true);
                                cdba.saveRecipeNoItems(m_recipe);
                            }
                            setupDetails();

                        }
                    } else {
                        Log.w("RecipeDisplayFragment", "TagSelectActivity returned no results!");
                    }
                }
            } else if (requestCode == RequestCodes.CHOOSE_PICTURE) {
                // Photo picked from the gallery
                if(data != null) {
                    // Only content URIs are handled; a picked item with any other scheme is
                    // ignored. The stream is decoded into a bitmap, and savePhoto stores it in the
                    // background. The try-with-resources block closes the stream whether or not
                    // decoding succeeds.
                    Uri photo = data.getData();
                    if (Objects.requireNonNull(photo).getScheme().equals("content")) {

                        String authority = photo.getAuthority();
                        if (authority.equals("com.android.gallery3d.provider")) {
                            // Re-map the uri to use Google's gallery provider
                            Uri.Builder b = photo.buildUpon();
                            b.encodedAuthority("com.google.android.gallery3d.provider");
                            photo = b.build();
                        }

                        try (InputStream in = Objects.requireNonNull(getActivity()).getContentResolver().openInputStream(photo)) {
                            Bitmap bitmap = BitmapFactory.decodeStream(in);

                            savePhoto(bitmap);
                        } catch (IOException fnf) {
                            Log.e("RecipeDisplayFragment", "Unable to save photo", fnf);
                        }
                    }
                }
            } else if (requestCode == RequestCodes.FIX_TYPES) {
                // Handled whatever the result code. The recipe is reread by id and the header,
                // details and list are refreshed, since the other screen may have reclassified
                // lines.
                setStepByStepReload();
                m_recipe = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getRecipe(m_recipe.getId(getContext()));
                setupHeader();
                setupDetails();
                m_adapter.notifyDataSetChanged();
            } else if (requestCode == RequestCodes.CHANGE_TITLE_SPLIT) {
                // The toast uses the title returned for the split-off part, or "Your recipe" when
                // none comes back. The prompt buttons are then rebound: go splits again, and
                // cancel becomes Done, which hides the prompt, saves the recipe and closes the
                // activity.
                String recipeTitle = null;
                if(data != null) {
                    recipeTitle = data.getStringExtra("com.cheftap.recipe_title");
                }
                if(recipeTitle == null || recipeTitle.length()<=0) {
                    recipeTitle = "Your recipe";
                }
                Toast.makeText(getActivity(), recipeTitle+getString(R.string.import_web_assist_split_recipe_toast), Toast.LENGTH_LONG).show();

                Button b = (Button)m_rootView.findViewById(R.id.inline_prompt_go);
                b.setText(R.string.button_text_split_again);
                b.setOnClickListener(v -> splitRecipe());
                b = (Button)m_rootView.findViewById(R.id.inline_prompt_cancel);
                b.setText(R.string.button_text_done);
                b.setOnClickListener(v -> {
                    m_rootView.findViewById(R.id.recipe_display_prompt).setVisibility(View.GONE);
                    m_adapter.clearRadioPosition();
                    m_recipe.setDirty();
                    ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
                    getActivity().finish();
                });

                reloadList();
                m_adapter.setRadioVisible(true);
            } else if (requestCode == RequestCodes.EDIT_RECIPE && resultCode == Activity.RESULT_OK) {
                // Returned from the add/edit recipe screen
                m_recipe = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getRecipe(m_recipe.getId(getContext()));
                // Runs only when the edit screen returned OK. A cancelled edit keeps the recipe
                // already on screen.
                reloadList();
                setStepByStepReload();
            } else if (requestCode == RequestCodes.SHOW_GALLERY) {
                // Returned from the downloaded photos screen
                m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipe.getId(getContext()));
                // The recipe is reread so that a newly chosen downloaded photo becomes the main
                // photo. The header and photo size are recalculated, and the combined list is
                // scrolled back to the top so the photo is visible.
                setupHeader();
                reloadPhoto();
                if (m_recipeList != null) {
                    m_recipeList.scrollToPosition(0);
                }
            } else if (requestCode == RequestCodes.APP_INVITE_SHARE_RECIPE && resultCode != Activity.RESULT_OK) {
                // Any result other than OK for a share invitation counts as a failed send.
                Toast.makeText(getContext(), R.string.share_recipe_send_failed, Toast.LENGTH_LONG).show();

            }
        };

        handler.postDelayed(r, 500);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the title context menu. Item id 2 is the free-form title editor; an empty title
        // is rejected with a toast. Every other item in the group that has no submenu is one of
        // the candidate titles added with id 0, and its text becomes the title. Both paths mark
        // the title confirmed and save metadata marked dirty.
        if (item.getGroupId() == R.id.recipe_display_title) {
            if (item.getItemId() == 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.edit_title_header);
                View view = View.inflate(getActivity(), R.layout.single_edit_box, null);
                m_edit = (EditText) view.findViewById(R.id.edit_box);
                m_edit.setText(m_recipe.getTitle());
                builder.setView(view);
                builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
                    String title = m_edit.getText().toString().trim();
                    if (title.length() == 0) {
                        Toast.makeText(getActivity(), R.string.title_edit_error, Toast.LENGTH_LONG).show();
                    } else {
                        m_recipe.setTitle(title);
                        m_recipe.setTitleConfirmed(true);
                        setupHeader();
                        setupDetails();
                        m_adapter.notifyDataSetChanged();
                        ChefTapDBAdapter.getInstance(getActivity()).saveRecipeMeta(m_recipe, true);
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> dialog.dismiss());
                AlertDialog alert = builder.create();
                alert.show();
            } else if (!item.hasSubMenu()) {
                m_recipe.setTitle(item.getTitle().toString());
                m_recipe.setTitleConfirmed(true);
                ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipeMeta(m_recipe, true);
                setupHeader();
                setupDetails();
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Candidate titles are gathered from recognised titles, title headers and the top ten
        // unclassified lines, in that order. All of them go into a submenu with item id 0, which
        // onContextItemSelected treats as a choice. Id 2 is kept for the free-form edit entry.
        if(v.getId() == R.id.recipe_display_title) {
            ArrayList<String> titles = m_recipe.getTitles();
            titles.addAll(m_recipe.getTitleHeaders());
            ArrayList<String> nonEntities = m_recipe.getTopTenNonEntities();
            titles.addAll(nonEntities);
            SubMenu titleMenu = menu.addSubMenu(R.id.recipe_display_title, 0,
                    Menu.NONE, R.string.menu_title_change_choices);
            for (String title : titles) {
                titleMenu.add(R.id.recipe_display_title, 0, Menu.NONE, title);
            }
            menu.add(R.id.recipe_display_title, 2, Menu.NONE, R.string.recipe_display_header_title_edit);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the menu only if it is not already present, so the same items are not added
        // twice.
        if(menu.findItem(R.id.menu_edit)==null) {
            inflater.inflate(R.menu.recipe_display, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);

    }

    /**
     * Rebuilds the now-cooking submenu on every preparation. There is one entry per now-cooking
     * recipe; its id is the hash of the recipe id, and its intent opens that recipe in a
     * single-top RecipeActivity. Two fixed entries follow, using string resource ids as item ids,
     * which onOptionsItemSelected matches. The submenu is hidden when nothing is cooking. Manually
     * entered recipes disable "retrieve missing", and the edit toggle's title names the action the
     * next tap will take.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Setup now cooking menu items:
        ArrayList<RecipeListItem> nowCooking = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getRecipeListByNowCooking();

        MenuItem nowCookingItem = menu.findItem(R.id.menu_now_cooking);
        if (nowCookingItem != null)
        {
            if (nowCooking.size() > 0) {
                nowCookingItem.setVisible(true);
                SubMenu nowCookingMenu = nowCookingItem.getSubMenu();
                nowCookingMenu.clear();
                for (RecipeListItem item : nowCooking)
                {
                    MenuItem menuItem = nowCookingMenu.add(R.id.menu_now_cooking, item.getId().hashCode(), Menu.NONE, item.getTitle());
                    Intent intent = new Intent(getActivity(), RecipeActivity.class);
                    intent.putExtra("com.cheftap.recipe_id", item.getId());
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    menuItem.setIntent(intent);
                }
                nowCookingMenu.add(R.id.menu_now_cooking, R.string.menu_item_edit, Menu.NONE, R.string.menu_item_edit);
                nowCookingMenu.add(R.id.menu_now_cooking, R.string.menu_item_clear, Menu.NONE, R.string.menu_item_clear);
            } else {
                nowCookingItem.setVisible(false);
            }
        }

        if(m_recipe!=null && m_recipe.getImportType() == Recipe.ImportType.MANUAL_ENTRY) {
            menu.findItem(R.id.menu_retrieve_missing).setEnabled(false);
        }
        MenuItem editMenu = menu.findItem(R.id.menu_toggle_edit);
        if(editMenu!=null) {
            if(m_editOn) {
                editMenu.setTitle(R.string.menu_edit_button_menu_off);
            } else {
                editMenu.setTitle(R.string.menu_edit_button_menu_on);
            }
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Ends the activity if no recipe loaded. Registration of the import and scale receivers is
     * wrapped, so a failure is logged rather than thrown; onPause unregisters them the same way.
     * The recipe is reread only when the host activity says the tab needs a reload. The photo,
     * header and details are then rebuilt. If the split prompt is still open, the radio buttons
     * are shown again in both adapters.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (m_recipe == null) {
            getActivity().finish();
            return;
        }

        try {
            getActivity().registerReceiver(m_importStatusReceiver, new IntentFilter("com.tormedor.cheftap.importStatus"));
            getActivity().registerReceiver(m_scaleProgressReceiver, new IntentFilter("com.tormedor.cheftap.scaleProgress"));
        } catch (Throwable t) {
            Log.w(LOG_TAG,t);
        }

        RecipeActivity activity = (RecipeActivity)getActivity();
        if(activity!=null) {
            if(activity.recipeTabReload()) {
                m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipe.getId(getContext()));
                reloadList();
            }
        }
        reloadPhoto();
        setupHeader();
        setupDetails();
        View promptView = m_rootView.findViewById(R.id.recipe_display_prompt);
        if(promptView.getVisibility() == View.VISIBLE) {
            // make sure any changes are saved
            ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
            String promptTag = (String)promptView.getTag();
            if(promptTag!=null && promptTag.length()>0) {
                if(promptTag.equals("split_recipe")) {
                    m_adapter.setRadioVisible(true);
                    if(m_ingredientAdapter!=null) {
                        m_ingredientAdapter.setRadioVisible(true);
                    }
                }
            }
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Edits that change the line list (delete lines, full edit, retrieve missing) are refused with
     * showNoEditDialog while the recipe is scaled, meaning any factor other than 1.0.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_text_size:
                showTextSizeDialog();
                break;
            case R.id.menu_toggle_edit:
                if(m_editOn) {
                    m_editOn = false;
                    Toast.makeText(getActivity(), R.string.toast_edit_menu_off, Toast.LENGTH_SHORT).show();
                } else {
                    m_editOn = true;
                    Toast.makeText(getActivity(), R.string.toast_edit_menu_on, Toast.LENGTH_SHORT).show();
                    // reset 'hide non-entity choices' menu item
                    if(m_adapter!=null && !m_adapter.nonEntitiesHidden()) {
                        reloadList();
                    }
                }
                // The edit-mode choice is saved in preferences, so onActivityCreated restores it
                // next time.
                SharedPreferences.Editor editor = m_prefs.edit();
                editor.putBoolean("edit_menu", m_editOn);
                editor.apply();
                break;
            case R.id.menu_delete_lines:
                if(m_recipe.getScaleFactor() != 1.0f) {
                    showNoEditDialog();
                } else {
                    // The list is scrolled to the top so the inline prompt and the first
                    // checkboxes are in view.
                    setDeleteLinesPrompt();
                    if (m_recipeList != null) {
                        m_recipeList.smoothScrollToPosition(0);
                    } else if (m_stepList != null){
                        m_stepList.smoothScrollToPosition(0);
                    }
                }
                break;
            case R.id.menu_delete_recipe:
                deleteRecipe();
                break;
            case R.id.menu_edit:
                if(m_recipe.getScaleFactor() != 1.0f) {
                    showNoEditDialog();
                } else {
                    Intent intent = new Intent(getActivity(), AddEditRecipeActivity.class);
                    intent.putExtra("com.cheftap.recipe_id", m_recipe.getId(getContext()));
                    // The result comes back as EDIT_RECIPE and, when OK, the recipe is reread from
                    // the database.
                    startActivityForResult(intent, RequestCodes.EDIT_RECIPE);
                }
                break;
            case R.id.menu_share:
                m_recipe.share(getActivity());
                break;
            case R.id.menu_retrieve_missing:
                if(m_recipe.getScaleFactor() != 1.0f) {
                    showNoEditDialog();
                }
                else if(m_recipe.getImportType() == Recipe.ImportType.RECOGNIZER || m_recipe.hasMissingText()) {
                    m_adapter.hideNonEntities(false);
                    m_editOn = true;
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.missing_text_dialog_title));
                    builder.setMessage(getString(R.string.missing_text_dialog_body));
                    builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> dialog.dismiss());
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            case R.id.menu_duplicate:
                UserInfo currentUser = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getCurrentUser();

                // Duplicating is offered only when the current user's account type equals 1. No
                // user, or any other type, gets the go-pro dialog.
                if (currentUser == null || currentUser.getAccountType() != 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.recipe_display_duplicate_recipe_title);
                    builder.setMessage(R.string.recipe_display_duplicate_recipe_body_not_pro);
                    builder.setPositiveButton(R.string.go_pro, (dialog, id) ->
                            Server.launchGoProPage(Objects.requireNonNull(getActivity())));
                    builder.setNegativeButton(R.string.button_text_cancel, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.recipe_display_duplicate_recipe_title);
                    builder.setMessage(R.string.recipe_display_duplicate_recipe_body);
                    builder.setPositiveButton(R.string.button_text_duplicate_recipe, (dialog, id) -> duplicateRecipe());
                    builder.setNegativeButton(R.string.button_text_cancel, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                break;
            case R.string.menu_item_edit:
                    // Swap to the recipe list tab
                    MainActivity.getRecipeListFragment().setNowCooking(true);
                    ((MainActivity)Objects.requireNonNull(MainActivity.getRecipeListFragment().getActivity())).switchContent(MainActivity.getRecipeListFragment());
                    BottomNavSelectionListener.launchTab(getActivity(), R.id.navigation_recipes);
                break;
            case R.string.menu_item_clear:
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.now_cooking_clear_title);
                builder.setMessage(R.string.now_cooking_clear_body);
                builder.setPositiveButton(R.string.button_text_yes, (dialog, id) -> {
                    // Clears this recipe object's mark and every now-cooking mark in the database,
                    // then rebuilds the menu so the submenu disappears.
                    m_recipe.clearNowCooking();
                    ChefTapDBAdapter.getInstance(getActivity()).clearNowCooking();
                    getActivity().invalidateOptionsMenu();
                    dialog.dismiss();
                });
                builder.setNegativeButton(R.string.button_text_no, (dialog, id) -> dialog.dismiss());
                AlertDialog alert = builder.create();
                alert.show();
                break;
            default:
                // Unhandled items go to the superclass so the host activity can still process
                // them.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Unregistering mirrors the registration in onResume and is wrapped the same way, so a
     * receiver that was never registered only logs. Any open snackbar is dismissed and cleared, so
     * its undo action cannot run after the screen is left.
     */
    @Override
    public void onPause() {
        try {
            Objects.requireNonNull(getActivity()).unregisterReceiver(m_importStatusReceiver);
            getActivity().unregisterReceiver(m_scaleProgressReceiver);
        } catch (Throwable t) {
            Log.w(LOG_TAG,t);
        }
        // Save any changes that need saved
        if(m_isDirty) {
            // Writes metadata only when m_isDirty is set, passing the recipe's own dirty flag,
            // then resets m_isDirty.
            ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipeMeta(m_recipe, m_recipe.isDirty());
            m_isDirty = false;
        }

        if (m_snackbar != null) {
            m_snackbar.dismiss();
            m_snackbar = null;
        }

        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops any grocery parse started from this screen once its views are gone.
        if (m_groceryParserMediator != null) {
            m_groceryParserMediator.cancel();
        }
    }

    /**
     * Counterpart of onSaveInstanceState. It reopens whichever inline prompt was open and puts
     * back its selection: the radio position for a split, or the combined list of checked rows for
     * deleting lines. It does nothing on a first creation, when the bundle is null.
     */
    private void restoreEditUI(Bundle savedInstanceState) {
        if(savedInstanceState != null) {
            if(savedInstanceState.getBoolean("split_recipe")) {
                setSplitPrompt();
                m_adapter.setRadioPosition(savedInstanceState.getInt("split_position"));

                if (m_ingredientAdapter != null) {
                    m_ingredientAdapter.setRadioPosition(savedInstanceState.getInt("split_position"));
                }
            } else if(savedInstanceState.getBoolean("delete_lines")) {
                setDeleteLinesPrompt();
                ArrayList<Integer> checkedItems = savedInstanceState.getIntegerArrayList("delete_lines_checked");
                m_adapter.setCheckedItems(checkedItems);
                m_adapter.notifyDataSetChanged();

                if (m_ingredientAdapter != null) {
                    m_ingredientAdapter.setCheckedItems(checkedItems);
                    m_ingredientAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the shared MainActivity.m_sIsImporting flag from each status broadcast. The header
     * and details are rebuilt only when the flag actually changes.
     */
    final BroadcastReceiver m_importStatusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean oldImportState = MainActivity.m_sIsImporting;
            MainActivity.m_sIsImporting = intent.getBooleanExtra("com.cheftap.is_importing", false);
            if(oldImportState != MainActivity.m_sIsImporting) {
                setupHeader();
                setupDetails();
            }
        }
    };

    /**
     * Each broadcast that names a current line updates the spinner's message, creating and showing
     * the spinner first if there is none. When a broadcast reports the run finished, the recipe is
     * reread, and the lists are rebuilt. Any scaled line with confidence 0 makes the errors dialog
     * appear. Then the spinner is dismissed.
     */
    final BroadcastReceiver m_scaleProgressReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String current_line = intent.getStringExtra("com.cheftap.scale_progress_current_line");
            if(current_line!=null) {
                if (m_scaleProgress == null) {
                    m_scaleProgress = new ProgressDialog(getActivity());
                    m_scaleProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    m_scaleProgress.setTitle(R.string.scale_recipe_progress_title);
                    m_scaleProgress.setCancelable(false);
                    m_scaleProgress.show();
                }
                m_scaleProgress.setMessage(String.format(Objects.requireNonNull(getActivity()).getString(R.string.scale_recipe_progress_message), current_line));
            }
            boolean done = intent.getBooleanExtra("com.cheftap.scale_progress_finished",false);
            if(done) {
                m_recipe = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).getRecipe(m_recipe.getId(getContext()));
                reloadList();

                // Show error message if any need to be reported.
                ArrayList<ClassResult> scaledRecipe = m_recipe.getScaledRecipe();
                if(scaledRecipe != null && scaledRecipe.size()>0) {
                    boolean errors = false;
                    for(ClassResult cr : scaledRecipe) {
                        // A confidence of exactly 0 marks a scaled line that could not be
                        // converted. One such line is enough to show the dialog.
                        if(cr.getConfidence() == 0) {
                            errors = true;
                            break;
                        }
                    }
                    if(errors) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.scale_recipe_errors_found_title);
                        builder.setMessage(Html.fromHtml(getResources().getString(R.string.scale_recipe_errors_found_body)));
                        builder.setPositiveButton(R.string.button_text_ok, null);
                        AlertDialog alert = builder.create();
                        alert.show();

                    }
                }
                if (m_scaleProgress != null) {
                    m_scaleProgress.dismiss();
                }
            }
        }
    };

    /**
     * Stores a photo off the UI thread. doInBackground runs on the executor chosen by savePhoto:
     * it processes the bitmap (or the no-bitmap variant when none was decoded), marks the photo as
     * main, adds it to the recipe and saves the recipe without its lines. onPostExecute runs on
     * the UI thread: it refreshes the photo, header and list, closes the spinner and clears the
     * shared pending photo for the next pick.
     */
    private static class SavePhoto extends AsyncTask<Void, Void, Void> {
        RecipeDisplayFragment m_fragment;
        Bitmap m_bitmap;
        SavePhoto( RecipeDisplayFragment fragment, Bitmap bitmap) {
            m_fragment = fragment;
            m_bitmap = bitmap;
        }

        @Override
        protected Void doInBackground(Void... v) {
            if(m_sNewPhoto == null)
                m_sNewPhoto = m_fragment.m_recipe.getNewPhoto(m_fragment.getContext());
            if(m_bitmap!=null) {
                m_sNewPhoto.processNewPhoto(m_fragment.getActivity(), m_bitmap);
            } else {
                m_sNewPhoto.processNewPhoto(m_fragment.getActivity());
            }
            m_sNewPhoto.setMain(true);
            m_fragment.m_recipe.addPhoto(m_sNewPhoto);
            ChefTapDBAdapter.getInstance(Objects.requireNonNull(m_fragment.getContext())).saveRecipeNoItems(m_fragment.m_recipe);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            m_fragment.reloadPhoto();
            m_fragment.setupHeader();
            m_fragment.m_adapter.notifyDataSetChanged();
            m_fragment.m_progress.cancel();
            m_sNewPhoto = null;
        }
    }

    /**
     * Reclassifies one line, where the position indexes the display line list. It then saves the
     * whole recipe and refreshes both the list and the step-by-step view. Deleting a line means
     * setting it to NON_ENTITY, so the line stays in the recipe but drops out of the recipe's
     * sections.
     */
    private void makeThisA(int position, ClassResult.CLASSES cls) {
        m_recipe.getDisplayRecipe().get(position).setClassification(cls);

        m_recipe.setDirty();
        ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipe(m_recipe);
        reloadList();
        setStepByStepReload();
    }

    private void savePreptimeYield(String prepTime) {
        // prepTime should contain newlines if multiple lines.
        if(prepTime == null || prepTime.trim().length() == 0) {
            return;
        }
        ArrayList<ClassResult> recipe = m_recipe.getDisplayRecipe();
        // Delete the old lines.
        for(int i = recipe.size() -1; i > -1; i--) {
            if(recipe.get(i).getClassification() == ClassResult.CLASSES.PREPTIME_YIELD) {
                recipe.remove(i);
            }
        }
        // Add new lines.
        String[] preps = prepTime.split("\n");
        for(String s : preps) {
            recipe.add(new ClassResult(s, ClassResult.CLASSES.PREPTIME_YIELD, 0.99f));
        }
        m_recipe.setRecipe(recipe);
        m_recipe.setDirty();
        ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipe(m_recipe);

    }

    /**
     * Opens the inline prompt in delete mode and shows checkboxes in every adapter. The go button
     * marks each checked row, taken as an index into the raw line list, as NON_ENTITY, first for
     * the main adapter and then for the ingredient adapter. For example, checks on rows 3 and 7
     * turn both lines into non-entities, followed by one save and one reload. The cancel button is
     * hidden, so the prompt closes through the go button or the back key.
     */
    private void setDeleteLinesPrompt() {
        View prompt = m_rootView.findViewById(R.id.recipe_display_prompt);
        prompt.setVisibility(View.VISIBLE);
        prompt.setTag("delete_lines");
        TextView instructions = (TextView)m_rootView.findViewById(R.id.inline_prompt);
        instructions.setText(R.string.import_web_assist_prompt_delete);
        m_adapter.setCheckVisible(true);
        if(m_ingredientAdapter != null) {
            m_ingredientAdapter.setCheckVisible(true);
        }
        Button ok = (Button) m_rootView.findViewById(R.id.inline_prompt_go);
        ok.setText(R.string.button_text_delete_selected);
        ok.setOnClickListener(v -> {
            ArrayList<Integer> checked = m_adapter.getCheckedItems();
            ArrayList<ClassResult> recipe = m_recipe.getRecipe();
            boolean deleted = false;

            if(checked.size()>0) {
                for (Integer i : checked) {
                    recipe.get(i).setClassification(ClassResult.CLASSES.NON_ENTITY);
                }
                m_adapter.clearCheckedItems();
                m_adapter.notifyDataSetChanged();
                deleted = true;
            }

            if(m_ingredientAdapter!=null) {
                checked = m_ingredientAdapter.getCheckedItems();
                if(checked.size() > 0) {
                    for (Integer i : checked) {
                        recipe.get(i).setClassification(ClassResult.CLASSES.NON_ENTITY);
                    }
                    m_ingredientAdapter.clearCheckedItems();
                    m_ingredientAdapter.notifyDataSetChanged();
                    deleted = true;
                }
                m_ingredientAdapter.setCheckVisible(false);
            }

            if(deleted) {
                m_recipe.setDirty();
                ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipe(m_recipe);
                reloadList();
            }

            m_adapter.setCheckVisible(false);
            prompt.setVisibility(View.GONE);
        });
        Button cancel = (Button) m_rootView.findViewById(R.id.inline_prompt_cancel);
        cancel.setVisibility(View.GONE);
    }

    /**
     * Opens the inline prompt in split mode, with radio buttons in every adapter; the tag lets the
     * mode survive recreation. Go runs splitRecipe. Cancel hides the prompt, clears the main
     * adapter's selection and hides the radios.
     */
    private void setSplitPrompt() {
        View prompt = m_rootView.findViewById(R.id.recipe_display_prompt);
        prompt.setVisibility(View.VISIBLE);
        prompt.setTag("split_recipe");
        TextView instructions = (TextView) m_rootView.findViewById(R.id.inline_prompt);
        instructions.setText(R.string.import_web_assist_prompt_split_recipe);
        Button ok = (Button) m_rootView.findViewById(R.id.inline_prompt_go);
        ok.setText(R.string.button_text_split);
        ok.setOnClickListener(v -> splitRecipe());
        Button cancel = (Button) m_rootView.findViewById(R.id.inline_prompt_cancel);
        cancel.setOnClickListener(v -> {
            prompt.setVisibility(View.GONE);
            m_adapter.clearRadioPosition();
            m_adapter.setRadioVisible(false);
            if (m_ingredientAdapter != null) {
                m_ingredientAdapter.setRadioVisible(false);
            }
        });

        m_adapter.setRadioVisible(true);
        if(m_ingredientAdapter!=null) {
            m_ingredientAdapter.setRadioVisible(true);
        }
    }

    /**
     * Shared message for every edit that is refused while the recipe is scaled.
     */
    public void showNoEditDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.scale_recipe_no_edit_title);
        builder.setMessage(R.string.scale_recipe_no_edit_body);
        builder.setPositiveButton(R.string.button_text_ok, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void splitRecipe() {
        // A radio position is an index into the raw line list and marks the last line of the part
        // that moves to a new recipe. If the main list has no selection (-1), the ingredient
        // list's selection is used, when that list exists.
        int position = m_adapter.getRadioPosition();
        boolean hidden = position == -1;

        // Fall back to the ingredient list's selection when the main list has none
        if(hidden && m_ingredientAdapter!=null) {
            position = m_ingredientAdapter.getRadioPosition();
        }

        if(position > -1) {
            Recipe secondHalf = new Recipe(getContext());
            secondHalf.setSourceURL(m_recipe.getSourceURL());

            // Add the first half to the new Recipe
            ArrayList<ClassResult> recipe = new ArrayList<>();

            // Use ArrayList.subList to help with copy/remove of entries.
            List<ClassResult> firstHalf;

            firstHalf = m_recipe.getRecipe().subList(0,position+1);
            for(ClassResult cr : firstHalf) {
                ClassResult copy = new ClassResult(cr);
                copy.generateNewId();
                recipe.add(copy);
            }
            firstHalf.clear();


            int end = m_recipe.getRecipe().size();
            if(end > 10) {
                end = 10;
            }
            List<ClassResult> remainingFirstTen = m_recipe.getRecipe().subList(0,end);
            for(ClassResult cr : remainingFirstTen) {
                ClassResult copy = new ClassResult(cr);
                copy.generateNewId();
                copy.setClassification(ClassResult.CLASSES.NON_ENTITY);
                recipe.add(copy);
            }
            secondHalf.setRecipe(recipe);
            secondHalf.setDirty();
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());

            // Save the new Recipe
            db.saveRecipe(secondHalf);

            m_recipe.setDirty();
            db.saveRecipe(m_recipe);

            reloadList();
            m_adapter.setRadioVisible(true);
            if(m_ingredientAdapter!=null) {
                m_ingredientAdapter.setRadioVisible(true);
            }
        }
    }

    @Override
    public Recipe getRecipe() {
        return m_recipe;
    }

    /**
     * Reclassification chosen in the line edit bottom sheet.
     */
    @Override
    public void onRecipeLineChanged(int item, ClassResult.CLASSES type) {
        makeThisA(item, type);
    }

    /**
     * The value passed in is compared with each line's ordinal, not used as a list index. Every
     * display line with that ordinal is sent to the shopping list parser.
     */
    @Override
    public void onShopLine(int clickedItem) {
        ArrayList<ClassResult> cookingRecipe = m_recipe.getDisplayRecipe();
        for (ClassResult cr : cookingRecipe) {
            if (cr.getOrdinal() == clickedItem) {
                shopIngredient(cr);
            }
        }
    }

    /**
     * Splits one line into several. The box is filled with that line's text, and each line of the
     * edited text replaces it at the same index, keeping its classification, with confidence 0.99.
     * For example, "2 eggs" and "1 cup milk" at index 5 become entries 5 and 6, and everything
     * after shifts down by one. A blank result changes nothing.
     */
    @Override
    public void onSplitLine(int item) {
        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        String type = m_recipe.getDisplayRecipe().get(item).getClassificationString();
        builder.setTitle(String.format(getString(R.string.split_text_header),type));
        View view = View.inflate(getActivity(), R.layout.single_edit_box, null);
        TextView instructions = (TextView)view.findViewById(R.id.instructions);
        instructions.setText(String.format(getString(R.string.import_web_assist_split_instructions),type));
        instructions.setVisibility(View.VISIBLE);
        m_edit = (EditText)view.findViewById(R.id.edit_box);
        m_edit.setText(m_recipe.getRecipe().get(item).getText());
        m_position = item;

        builder.setView(view);
        builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
            String text = m_edit.getText().toString().trim();
            if(text.length() == 0) {
                dialog.dismiss();
                return;
            }
            text = text.trim();
            String[] lines = text.split("\n");

            ArrayList<ClassResult> recipe = m_recipe.getDisplayRecipe();
            ClassResult.CLASSES originalClassification = recipe.get(m_position).getClassification();
            recipe.remove(m_position);

            for(String line : lines) {
                recipe.add(m_position++, new ClassResult(line, originalClassification, 0.99f));
            }

            m_recipe.setDirty();
            ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipe(m_recipe);
            setStepByStepReload();
            reloadList();
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> dialog.dismiss());

        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onCombinePreviousLine(int item) {
        ArrayList<ClassResult> recipe = m_recipe.getDisplayRecipe();
        if(item > 0) {
            int position = item - 1;
            ClassResult cr = recipe.get(position);
            ClassResult.CLASSES classification = cr.getClassification();
            while(classification != ClassResult.CLASSES.ING_HEADER &&
                    classification != ClassResult.CLASSES.INGREDIENTS &&
                    classification != ClassResult.CLASSES.STEP_HEADER &&
                    classification != ClassResult.CLASSES.STEPS) {
                position = position -1;
                if(position == -1) {
                    break;
                }
                cr = recipe.get(position);
                classification = cr.getClassification();
            }

            if(position!=-1) {
                // The target lies before the removed line, so removing first does not shift the
                // target's index.
                cr = recipe.remove(item);
                String t = recipe.get(position).getText();
                t = t+" "+cr.getText();
                recipe.get(position).setText(t);
                synchronized(ChefTapDBAdapter.dbLock) {
                    m_recipe.setDirty();
                    ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipe(m_recipe);
                }

                reloadList();
                setStepByStepReload();
            }
        }
    }

    @Override
    public void onCombineNextLine(int item) {
        // Mirrors the previous-line merge, searching forward: the nearest later header, ingredient
        // or step line is removed and its text appended to this line after a space. A last line,
        // or one with no such later line, stays unchanged. The removed line comes after this one,
        // so this line's index does not move.
        ArrayList<ClassResult> recipe = m_recipe.getDisplayRecipe();
        if(item >= 0) {
            int position = item + 1;
            if(position >= recipe.size()) {
                return;
            }
            ClassResult cr = recipe.get(position);
            ClassResult.CLASSES classification = cr.getClassification();
            while(classification != ClassResult.CLASSES.ING_HEADER &&
                    classification != ClassResult.CLASSES.INGREDIENTS &&
                    classification != ClassResult.CLASSES.STEP_HEADER &&
                    classification != ClassResult.CLASSES.STEPS) {
                position = position +1;
                if(position == recipe.size()) {
                    break;
                }
                cr = recipe.get(position);
                classification = cr.getClassification();
            }

            if(position!= recipe.size()) {
                cr = recipe.remove(position);
                String t = recipe.get(item).getText();
                t = t+" "+cr.getText();
                recipe.get(item).setText(t);
                m_recipe.setDirty();
                ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).saveRecipe(m_recipe);
                reloadList();
                setStepByStepReload();
            }
        }
    }

    /**
     * Asks before turning the line into a non-entity through makeThisA; Cancel leaves it
     * unchanged.
     */
    @Override
    public void onDeleteLine(int clickedItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete_recipe_item));
        builder.setMessage(R.string.delete_recipe_item_message);
        builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> makeThisA(clickedItem, ClassResult.CLASSES.NON_ENTITY));
        builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> dialog.dismiss());

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Offers the device gallery always, and the web photo option only when the recipe has a source
     * URL, so the item index maps to the same action in both layouts. Choosing either creates the
     * pending photo that SavePhoto fills in later. The gallery result comes back as CHOOSE_PICTURE
     * and the downloaded-photos result as SHOW_GALLERY; a failure to open the gallery is logged.
     */
    public void addPhoto() {
        CharSequence[] items;
        if(m_recipe.getSourceURL().length() == 0) {
            items = new CharSequence[1];
            items[0] = getString(R.string.select_picture_dialog_existing);
        }
        else {
            items = new CharSequence[2];
            items[0] = getString(R.string.select_picture_dialog_existing);
            items[1] = getString(R.string.select_picture_dialog_web);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
        builder.setTitle(getString(R.string.select_picture_dialog_title));
        builder.setItems(items, (dialog, item) -> {
            m_sNewPhoto = m_recipe.getNewPhoto(getContext());
            switch (item) {
                case 0:
                    try {
                        Intent pluck = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                        startActivityForResult(pluck, RequestCodes.CHOOSE_PICTURE);
                    } catch(Throwable t) {
                            Log.e(LOG_TAG, "Unable to display the gallery", t);
                    }
                    break;
                case 1:
                    Intent i = new Intent(getActivity(), DownloadedPhotosActivity.class);
                    i.putExtra("com.cheftap.recipe_id", m_recipe.getId(getContext()));
                    startActivityForResult(i, RequestCodes.SHOW_GALLERY);
                    break;
           }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * The spinner cannot be cancelled by the user and stays until SavePhoto.onPostExecute closes
     * it. The task runs on the thread pool, so it does not wait behind other serial AsyncTasks.
     */
    private void savePhoto(Bitmap bitmap) {
        m_progress= new ProgressDialog(getActivity());
        m_progress.setMessage("Adding picture...");
        m_progress.setCancelable(false);
        m_progress.show();
        SavePhoto save = new SavePhoto(this, bitmap);
        save.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Sizes the photo header from the screen height. A main photo with a real path gets half the
     * height; a main photo with no path gets the placeholder at 30%; no main photo collapses the
     * header to 1 px. For example, on a 1920 px tall screen that is 960, 576 or 1 px. The same
     * height goes to the image and to the parallax header, and m_parallaxHeader must already have
     * been inflated by setupHeader.
     */
    private void reloadPhoto() {
        // photo size is being limited based on screen size here
        if(m_recipe == null) {
            return;
        }
        Photo mainPhoto = m_recipe.getMainPhoto();

        Point screenSize = new Point();
        Objects.requireNonNull(getActivity());
        ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);

        int headerPixelHeight;
        m_viewPhoto = (ImageView)m_parallaxHeader.findViewById(R.id.recipe_display_image);
        if(mainPhoto != null) {
            // If photo exists, ensure the image is visible, even if it's the placeholder photo.

            headerPixelHeight = (int)(screenSize.y*0.5);

            String path = mainPhoto.getPath(getContext());

            if(path!=null && path.length()>1) {
                m_viewPhoto.setImageDrawable(PhotoCache.getMainRaw(getContext(),mainPhoto));

            } else {
                // Small image
                headerPixelHeight = (int)(screenSize.y*0.3);
                m_viewPhoto.setImageDrawable(Photo.getPlaceholder(Objects.requireNonNull(getContext())));
            }
            m_viewPhoto.setVisibility(View.VISIBLE);

        } else {
            // No photo - collapse the header
            headerPixelHeight = 1;
        }
        ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.MATCH_PARENT,
                headerPixelHeight);
        m_viewPhoto.setLayoutParams(layoutParams);


        RelativeLayout.LayoutParams parallaxLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                headerPixelHeight);
        m_parallaxHeader.setLayoutParams(parallaxLayoutParams);
    }

    /**
     * Reads a separate copy from the database, so the object on screen is not altered. The copy
     * gets a new id, a creation time of now and a title suffix containing the current time, and is
     * saved. The new RecipeActivity receives the parent id, and init there uses it for the undo
     * snackbar.
     */
    private void duplicateRecipe() {
        ChefTapDBAdapter chefTapDBAdapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
        Recipe duplicatedRecipe = chefTapDBAdapter.getRecipe(m_recipe.getId(getContext()));
        duplicatedRecipe.generateNewId(getContext());
        duplicatedRecipe.setDateCreated(new DBTime());
        duplicatedRecipe.setTitle(duplicatedRecipe.getTitle() + getString(R.string.recipe_display_duplicate_recipe_title_suffix,new DBTime().getUserTime()));
        chefTapDBAdapter.saveRecipe(duplicatedRecipe);
        Intent i = new Intent(getActivity(), RecipeActivity.class);
        i.putExtra("com.cheftap.recipe_id", duplicatedRecipe.getId(getContext()));
        i.putExtra("com.cheftap.duplicate_recipe_parent", m_recipe.getId(getContext()));
        startActivity(i);
    }

    /**
     * Each press rereads the stored size, so presses compound: zooming in multiplies by 1.5 up to
     * 48, and zooming out divides by 1.5 down to 8. For example, 16 becomes 24, then 36, then 48
     * because 54 is capped. Going down, 12 becomes 8 and stays at 8. After each change the header,
     * details, lists and step-by-step view are rebuilt with the new size.
     */
    private void showTextSizeDialog() {
        View view = View.inflate(getActivity(), R.layout.text_size, null);
        ZoomControls zoom = (ZoomControls)view.findViewById(R.id.zoom_controls);
        zoom.setOnZoomInClickListener(v -> {
            SharedPreferences prefs = Preferences.getDefaultSharedPreferences(getActivity(), true);
            SharedPreferences.Editor edit = prefs.edit();
            float textSize = prefs.getFloat("text_size", Preferences.TEXT_SIZE_DEFAULT);
            float largerTextSize = textSize * 1.5f;

            // Cap the text size at 48.
            if(largerTextSize > 48.0f) {
                largerTextSize = 48.0f;
            }
            edit.putFloat("text_size",largerTextSize);
            edit.apply();
            setupHeader();
            setupDetails();
            reloadList();
            setStepByStepReload();
        });
        zoom.setOnZoomOutClickListener(v -> {
            SharedPreferences prefs = Preferences.getDefaultSharedPreferences(getActivity(), true);
            SharedPreferences.Editor edit = prefs.edit();
            float textSize = prefs.getFloat("text_size", Preferences.TEXT_SIZE_DEFAULT);
            float smallerTextSize = textSize / 1.5f;
            if(smallerTextSize < 8.0f) {
                smallerTextSize = 8.0f;
            }
            edit.putFloat("text_size",smallerTextSize);
            edit.apply();
            setupHeader();
            setupDetails();
            reloadList();
            setStepByStepReload();
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Deletes the recipe only after confirmation and then closes the host activity, since there is
     * nothing left to show.
     */
    private void deleteRecipe() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete_recipe_title));
        String formatted = String.format(getString(R.string.delete_recipe_message),m_recipe.getTitle());
        builder.setMessage(formatted);
        builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
            ChefTapDBAdapter.getInstance(Objects.requireNonNull(getActivity())).deleteRecipe(m_recipe);
            getActivity().finish();
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) -> dialog.dismiss());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Needs the SCALE pro feature. The dialog opens on the current factor, and its choice comes
     * back through onScaleSelected, which this fragment implements.
     */
    private void scaleRecipe() {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.SCALE, Objects.requireNonNull(getActivity()), LOG_TAG, new ProFeatureManager.ProFeatureResult() {
            @Override
            public void result(boolean result) {
                if (result) {
                    FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                    ScaleRecipeDialogFragment srdf = ScaleRecipeDialogFragment.newInstance(m_recipe.getScaleFactor());
                    srdf.show(fm, "ScaleRecipeDialogFragment");
                }
            }
        });
    }

    @Override
    public void onScaleSelected(float scaleFactor) {
        Log.i("RecipeDisplayFragment", "Scaled recipe by "+scaleFactor);
        // A positive factor shows a blocking spinner and starts scaling. m_scaleProgressReceiver
        // updates that spinner from the broadcasts and, when the run is reported finished, rereads
        // the recipe and dismisses it. A factor of zero or less shows an error, and its OK button
        // reopens the scale dialog.
        if(scaleFactor > 0) {
            // Show progress bar.
            m_scaleProgress = new ProgressDialog(getActivity());
            m_scaleProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_scaleProgress.setTitle(R.string.scale_recipe_progress_title);
            m_scaleProgress.setCancelable(false);
            m_scaleProgress.show();
            m_recipe.scaleRecipe(getActivity(), scaleFactor);

        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
            builder.setTitle(R.string.scale_recipe_alert_error_title);
            builder.setMessage(R.string.scale_recipe_alert_error_body);
            builder.setPositiveButton(R.string.button_text_ok, (dialog, id) -> {
                scaleRecipe();
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Needs the SHOP pro feature. The mediator returned by the parse is kept, so onDestroyView can
     * cancel it.
     */
    private void shopRecipe() {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, Objects.requireNonNull(getContext()), LOG_TAG, new ProFeatureManager.ProFeatureResult() {
            @Override
            public void result(boolean result) {
                if (result) {
                    m_groceryParserMediator = GroceryParserMediator.parse(Objects.requireNonNull((AppCompatActivity) getActivity()), m_recipe, null, null);
                }
            }
        });
    }

    /**
     * Same as shopRecipe but for a single line, with the recipe id passed along as well.
     */
    private void shopIngredient(ClassResult cr) {
        // currently just handling one ingredient
        ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, Objects.requireNonNull(getContext()), "ShopIngredient", new ProFeatureManager.ProFeatureResult() {
            @Override
            public void result(boolean result) {
                if (result) {
                    m_groceryParserMediator = GroceryParserMediator.parse(Objects.requireNonNull((AppCompatActivity) getActivity()), cr, m_recipe.getId(getContext()), null, null);
                }
            }
        });
    }

    /**
     * Needs the SHOP pro feature. It loads the grocery list and removes this recipe's ingredients
     * from it on the thread pool, and the progress message shows the list name once the list has
     * loaded. Afterwards an undo snackbar is shown. Undo restores the ingredients and saves the
     * list on the serial executor. Any dismissal, including the one that follows undo, saves the
     * list object held here again on that same serial executor, so the two saves run in order. The
     * toolbar is rebound so its shop count updates.
     */
    private void deleteRecipeIngredientsFromList(String listId) {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, Objects.requireNonNull(getContext()), LOG_TAG, new ProFeatureManager.ProFeatureResult() {
            @Override
            public void result(boolean result) {
                if (result) {
                    new AsyncTask<String, Void, Void>() {
                        private ProgressDialog m_progress;
                        private GroceryList m_groceryList;

                        @Override
                        protected void onPreExecute() {
                            m_progress = new ProgressDialog(getContext());
                            m_progress.setMessage(getString(R.string.shop_recipe_progress_loading));
                            m_progress.show();
                        }

                        @Override
                        protected Void doInBackground(String... strings) {
                            String listId = strings[0];

                            m_groceryList = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getGroceryList(listId, false);
                            publishProgress();
                            m_groceryList.removeRecipeIngredients(getContext(), m_recipe.getId(getContext()), null);
                            return null;
                        }

                        @Override
                        protected void onProgressUpdate(Void... values) {
                            m_progress.setMessage(String.format(getString(R.string.shoppinglist_removing_recipe_from), m_groceryList.getName()));
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            if (m_snackbar != null) {
                                m_snackbar.dismiss();
                                m_snackbar = null;
                            }
                            m_progress.dismiss();
                            // Notify to undo
                            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
                            Recipe recipe = db.getRecipeNoItems(m_recipe.getId(getContext()), false);
                            String message = String.format(getString(R.string.shoppinglist_recipe_delete), recipe.getTitle());
                            m_snackbar = Snackbar.make(Objects.requireNonNull(getActivity()).findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
                            m_snackbar.setAction(R.string.button_text_undo, view -> new AsyncTask<GroceryList, Void, Void>() {
                                private ProgressDialog m_progress;
                                private GroceryList m_groceryList;

                                @Override
                                protected void onPreExecute() {
                                    m_progress = new ProgressDialog(getContext());
                                    m_progress.show();
                                }

                                @Override
                                protected Void doInBackground(GroceryList... groceryLists) {
                                    m_groceryList = groceryLists[0];
                                    publishProgress();
                                    m_groceryList.undoRemoveRecipeIngredients(getContext(), m_recipe.getId(getContext()));
                                    ChefTapDBAdapter.getInstance(getContext()).saveGroceryList(m_groceryList, true);
                                    return null;
                                }

                                @Override
                                protected void onProgressUpdate(Void... values) {
                                    m_progress.setMessage(String.format(getString(R.string.shoppinglist_undo_remove_recipe_from), m_groceryList.getName()));

                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    m_progress.dismiss();
                                }
                            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, m_groceryList));
                            m_snackbar.setCallback(new Snackbar.Callback() {
                                @Override
                                public void onDismissed(Snackbar snackbar, int event) {
                                    new AsyncTask<GroceryList, Void, Void>() {
                                        private GroceryList m_groceryList;

                                        @Override
                                        protected Void doInBackground(GroceryList... groceryLists) {
                                            m_groceryList = groceryLists[0];
                                            ChefTapDBAdapter.getInstance(getContext()).saveGroceryList(m_groceryList, true);
                                            return null;
                                        }
                                    }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, m_groceryList);
                                    super.onDismissed(snackbar, event);
                                }
                            });
                            m_snackbar.show();
                            setupToolbar();
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, listId);
                }
            }
        });
    }

    /**
     * Needs the PLAN pro feature. It opens the plan dialog for this recipe with the given slot,
     * which may be null.
     */
    public void showPlanDialog(String slotOptional) {
        ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, Objects.requireNonNull(getContext()), LOG_TAG, new ProFeatureManager.ProFeatureResult() {
            @Override
            public void result(boolean result) {
                if (result) {
                    PlanItemDialogFragment planFragment = PlanItemDialogFragment.newRecipeInstance(m_recipe.getId(getContext()), slotOptional, null);
                    // Show as modal dialog
                    planFragment.show(Objects.requireNonNull(getActivity()).getSupportFragmentManager(), "PlanItemDialogFragment");
                }
            }
        });
    }

    /**
     * Back is consumed in two stages. An open inline prompt is closed first, with checks and
     * radios cleared in both adapters. Otherwise, if unclassified lines are visible, they are
     * hidden again. Returning false lets the host activity handle back; any exception is logged
     * and also returns false.
     */
    @Override
    public boolean onBackPressed() {
        try {
            // If there's a prompt, close it.
            View promptView = m_rootView.findViewById(R.id.recipe_display_prompt);

            if (promptView.getVisibility() == View.VISIBLE) {
                promptView.setVisibility(View.GONE);
                m_adapter.setCheckVisible(false);
                m_adapter.clearCheckedItems();
                m_adapter.setRadioVisible(false);
                m_adapter.clearRadioPosition();

                if (m_ingredientAdapter != null) {
                    m_ingredientAdapter.setCheckVisible(false);
                    m_ingredientAdapter.clearCheckedItems();
                    m_ingredientAdapter.setRadioVisible(false);
                    m_ingredientAdapter.clearRadioPosition();
                }

                reloadList();
                return true;
            }

            if (!m_adapter.nonEntitiesHidden()) {
                m_adapter.hideNonEntities(true);
                reloadList();
                return true;
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, "OnBackPressed()",t);
        }

        return false;
    }

    @Override
    public void setActiveTab(boolean active) {
        m_isActive = active;
    }

    /**
     * Replaces any current snackbar with one whose action opens the planner at the new meal. Its
     * dismissal callback clears the field. The toolbar is rebound so the plan label shows the new
     * date.
     */
    @Override
    public void onMealScheduled(Meal meal) {
        if (m_snackbar != null) {
            m_snackbar.dismiss();
        }
        m_snackbar = Snackbar.make(Objects.requireNonNull(getActivity()).findViewById(android.R.id.content), R.string.snackbar_added_to_planner, Snackbar.LENGTH_LONG);
        m_snackbar.setAction(R.string.snackbar_added_to_planner_view, view -> {
            PlannerActivity.launchPlanner((AppCompatActivity) getActivity(), meal);
        });
        m_snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
            @Override
            public void onDismissed(Snackbar transientBottomBar, int event) {
                super.onDismissed(transientBottomBar, event);
                m_snackbar = null;
            }
        });
        m_snackbar.show();

        setupToolbar();
    }

    /**
     * Time of the last accepted selectTags call in milliseconds; 0 means it has not been called
     * yet.
     */
    long m_selectTagsTimestamp = 0;
    /**
     * One command per row of the shop options dialog. The actions list is built in the same order
     * as the row labels.
     */
    private abstract class ShopMenuAction {
        public abstract void execute();
    }

    /**
     * The rows are the resolvable related recipes followed by one trailing add-related-recipe
     * button row. For example, three related recipes give four rows, and position 3 is the button.
     * Stable ids come from each recipe id's hash, and the button row uses the hash of its label
     * string.
     */
    class RelatedRecipesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private ArrayList<Recipe> m_relatedRecipes = new ArrayList<>();
        private int TYPE_RELATED_RECIPE_ITEM = 0;
        private int TYPE_ADD_RELATED_RECIPE_ITEM = 1;

        private Context m_context;
        private RelatedRecipeListener m_listener;

        RelatedRecipesAdapter(Context context, Recipe recipe, RelatedRecipeListener listener) {
            m_context = context;
            m_listener = listener;
            setRecipe(recipe);

            setHasStableIds(true);
        }

        /**
         * Resolves each stored related id to a recipe. Ids that no longer resolve are skipped, so
         * positions follow only the recipes that exist.
         */
        public void setRecipe(Recipe recipe) {
            m_relatedRecipes.clear();
            for (String id : recipe.getRelatedRecipes()) {
                Recipe relatedRecipe = ChefTapDBAdapter.getInstance(m_context).getRecipeNoItems(id, true);
                if (relatedRecipe != null) {
                    m_relatedRecipes.add(relatedRecipe);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * The view type comes from getItemViewType; the button row's click opens
         * selectRelatedRecipes.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_RELATED_RECIPE_ITEM) {
                return new RelatedRecipeItemViewHolder(LayoutInflater.from(parent.getContext()), parent);
            } else {
                return new ListItemActionButtonViewHolder(LayoutInflater.from(parent.getContext()), parent, m_context.getString(R.string.add_related_recipe), view -> selectRelatedRecipes());
            }
        }

        /**
         * Binds a recipe row: its title, a rounded thumbnail (corner radius 8 dp) when the main
         * photo has a thumbnail stream, a shop indicator when the recipe is on any shopping list,
         * and a make indicator when it is now cooking. The leftover indicator is always hidden.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof RelatedRecipeItemViewHolder) {
                RelatedRecipeItemViewHolder vh = (RelatedRecipeItemViewHolder) holder;
                Recipe recipe = m_relatedRecipes.get(position);
                vh.itemView.setOnClickListener(v -> {
                    if (m_listener != null) {
                        m_listener.relatedRecipeClicked(recipe.getId(m_context));
                    }
                });
                vh.title.setText(recipe.getTitle());
                InputStream photo = null;
                if (recipe.getMainPhoto() != null) {
                    photo = recipe.getMainPhoto().getThumbInputStream(m_context);
                }
                if (photo != null) {
                    try {

                        RoundedBitmapDrawable bm = RoundedBitmapDrawableFactory.create(m_context.getApplicationContext().getResources(), photo);
                        bm.setCornerRadius(GraphicsUtils.dp2pixels(m_context, 8));
                        vh.photo.setImageDrawable(bm);
                        photo.close();
                    } catch (IOException e) {
                    }
                }
                ArrayList<String> listIds = ChefTapDBAdapter.getInstance(m_context).getListIdsWithRecipe(recipe.getId(m_context), null);
                if (listIds.size() > 0) {
                    vh.shopIndicator.setVisibility(View.VISIBLE);
                } else {
                    vh.shopIndicator.setVisibility(View.INVISIBLE);
                }
                if (recipe.getNowCooking() != null) {
                    vh.makeIndicator.setVisibility(View.VISIBLE);
                } else {
                    vh.makeIndicator.setVisibility(View.INVISIBLE);
                }
                vh.leftoverIndicator.setVisibility(View.GONE);
                // The overflow menu renames the make item when the recipe is already cooking.
                // Every choice passes the RELATED_RECIPE pro check before the listener is called.
                vh.overflowMenu.setOnClickListener(v -> {
                    PopupMenu menu = new PopupMenu(vh.itemView.getContext(), vh.overflowMenu);
                    menu.inflate(R.menu.related_recipe_item);
                    if (recipe.getNowCooking() != null) {
                        menu.getMenu().findItem(R.id.make).setTitle(R.string.meal_add_edit_remove_make_list);
                    }

                    menu.setOnMenuItemClickListener(item -> {
                        ProFeatureManager.isAvailable(ProFeatureManager.Type.RELATED_RECIPE, vh.itemView.getContext(), LOG_TAG, new ProFeatureManager.ProFeatureResult() {
                            @Override
                            public void result(boolean result) {
                                if (result) {
                                    switch (item.getItemId()) {
                                        case R.id.make:
                                            if (m_listener != null) {
                                                m_listener.toggleMakeRelatedRecipe(recipe.getId(m_context));
                                            }
                                            break;
                                        case R.id.plan:
                                            if (m_listener != null) {
                                                m_listener.planRelatedRecipe(recipe.getId(m_context));
                                            }
                                            break;
                                        case R.id.shop:
                                            if (m_listener != null) {
                                                m_listener.toggleShopRelatedRecipe(recipe.getId(m_context));
                                            }
                                            break;
                                        case R.id.remove:
                                            if (m_listener != null) {
                                                m_listener.removeRelatedRecipe(recipe.getId(m_context));
                                            }
                                            break;
                                    }
                                }
                            }
                        });
                        return true;
                    });

                    menu.show();
                });
            } else if (!(holder instanceof ListItemActionButtonViewHolder)) {
                Log.e(LOG_TAG, "Invalid view holder type");
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the add button, so even an empty list shows one row.
            return m_relatedRecipes.size() + 1;
        }

        /**
         * Positions at or beyond the recipe count belong to the button row and share its fixed
         * label hash.
         */
        @Override
        public long getItemId(int position) {
            return position >= m_relatedRecipes.size() ? m_context.getString(R.string.add_related_recipe).hashCode() : m_relatedRecipes.get(position).getId(RecipeDisplayFragment.this.getContext()).hashCode();
        }

        @Override
        public int getItemViewType(int position) {
            if (position >= m_relatedRecipes.size()) {
                return TYPE_ADD_RELATED_RECIPE_ITEM;
            } else {
                return TYPE_RELATED_RECIPE_ITEM;
            }
        }
    }

    /**
     * Callbacks from related-recipe rows back to the fragment, one per row action, all keyed by
     * recipe id.
     */
    public interface RelatedRecipeListener {
        void relatedRecipeClicked(String id);
        void toggleMakeRelatedRecipe(String id);
        void toggleShopRelatedRecipe(String id);
        void planRelatedRecipe(String id);
        void removeRelatedRecipe(String id);
        void refreshUI(Meal meal);
    }

    /**
     * Reuses the meal add/edit item layout and looks up its views once, when the holder is
     * created.
     */
    private static class RelatedRecipeItemViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView photo;
        final ImageView makeIndicator;
        final ImageView shopIndicator;
        final ImageView overflowMenu;
        final ImageView leftoverIndicator;

        RelatedRecipeItemViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_mealaddeditmodal_item, parent, false));
            title = itemView.findViewById(R.id.title);
            photo = itemView.findViewById(R.id.photo);
            makeIndicator = itemView.findViewById(R.id.on_make_list);
            shopIndicator = itemView.findViewById(R.id.on_shopping_list);
            overflowMenu = itemView.findViewById(R.id.overflow_menu);
            leftoverIndicator = itemView.findViewById(R.id.is_leftover);
        }
    }

    /**
     * Handles row taps for one RecipeDisplayAdapter; each adapter gets its own instance, with its
     * own tap-count state. The m_adapter and m_position fields here have the same names as the
     * fragment's fields, so inside this class those names refer to the listener's own values.
     */
    private class AdapterListener implements RecipeDisplayAdapter.RecipeDisplayAdapterListener {
        private RecipeDisplayAdapter m_adapter;
        /**
         * Start time of the current tap sequence, in milliseconds.
         */
        private long m_clickTimestamp = System.currentTimeMillis();
        /**
         * Taps counted on the same row while edit mode is off. Once it passes 2, further taps are
         * ignored for the life of this listener.
         */
        private int m_clickCount = 0;
        private int m_position = -1;

        @Override
        public void onItemClick(RecipeDisplayAdapter recipeDisplayAdapter, int rawIndex) {
            // Chooses one of three modes. A scaled recipe allows only ingredient edits, through
            // the scaled-ingredient dialog, and shows the no-edit message for other lines. With
            // editing off, taps are counted. With editing on, the line edit bottom sheet opens.
            // The adapter's raw index is translated to a display line index first.
            if(m_recipe.getScaleFactor() != 1.0f) {
                int position = recipeDisplayAdapter.xlateListPosition(rawIndex);
                ClassResult cr = m_recipe.getDisplayRecipe().get(position);
                if(cr.getClassification() == ClassResult.CLASSES.INGREDIENTS) {
                    FragmentManager fm = Objects.requireNonNull(getActivity()).getSupportFragmentManager();
                    EditScaledIngredientFragment esief = EditScaledIngredientFragment.newInstance(m_recipe.getId(getContext()), cr.getId());
                    esief.show(fm, "EditScaledIngredientFragment");
                } else {
                    // Show message about edit options being unavailable when scaling recipe
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.scale_recipe_no_edit_title);
                    builder.setMessage(R.string.scale_recipe_no_edit_body);
                    builder.setPositiveButton(R.string.button_text_ok, null);
                    AlertDialog alert = builder.create();
                    alert.show();
                }

            } else if(!m_editOn) {
                // Editing is off: a third tap on the same line within 8 seconds offers to turn it on
                if(m_clickCount > 2) {
                    // After the enable-editing prompt has been shown once, later taps do nothing.
                    return;
                } else {
                    long now = System.currentTimeMillis();
                    // A sequence restarts on the first tap, after more than 8 seconds, or on a
                    // different row. For example, taps on row 4 at 0 s, 3 s and 5 s reach the
                    // prompt, but taps on row 4 and then row 5 start again at one.
                    if(m_clickCount == 0 || now - m_clickTimestamp > 8000 || m_position != rawIndex) {
                        m_clickCount = 1;
                        m_clickTimestamp = now;
                        m_position = rawIndex;
                        return;
                    }
                    if(m_clickCount == 1) {
                        m_clickCount++;
                        return;
                    } else if(m_clickCount == 2) {
                        // The third tap shows the prompt. Answering yes turns editing on for this
                        // session only, without writing the preference, and replays the tap, which
                        // now opens the bottom sheet.
                        m_clickCount++;
                        m_adapter = recipeDisplayAdapter;
                        m_position = rawIndex;
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.edit_menu_dialog_title);
                        builder.setMessage(R.string.edit_menu_dialog_body);
                        builder.setPositiveButton(R.string.button_text_yes, (dialog, which) -> {
                            m_editOn = true;
                            Objects.requireNonNull(getActivity()).invalidateOptionsMenu();
                            onItemClick(m_adapter, m_position);
                        });
                        builder.setNegativeButton(R.string.button_text_no, (dialog, which) -> dialog.dismiss());
                        AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }
                }
            } else {
                try {
                    // The bottom sheet gets the display index and reports its choices to this
                    // fragment's RecipeLineEditListDialogFragment.Listener methods. Any failure
                    // while showing it is logged instead of thrown.
                    int position = recipeDisplayAdapter.xlateListPosition(rawIndex);
                    RecipeLineEditListDialogFragment bottomSheetDialogFragment = RecipeLineEditListDialogFragment.newInstance(position);
                    bottomSheetDialogFragment.setListener(RecipeDisplayFragment.this);
                    bottomSheetDialogFragment.show(Objects.requireNonNull(getFragmentManager()), "recipelineeditbottomsheet");

                    // Fallback edit menu when no bottom sheet is available
                    if (bottomSheetDialogFragment == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        View view = View.inflate(getActivity(), R.layout.add_recipe_import_web_assist_menu, null);
                        builder.setView(view);
                        String text = m_recipe.getDisplayRecipe().get(position).getText();
                        String preview = text.substring(0, (text.length() > 25) ? 25 : text.length()) + "...";


                        builder.setTitle(String.format(getString(R.string.menu_recipe_item_context_title), preview));
                        final Dialog dialog = builder.create();
                        ClassResult.CLASSES type = m_recipe.getDisplayRecipe().get(position).getClassification();
                        switch (type) {
                            case ING_HEADER:
                            case STEP_HEADER:
                                ((TextView) view.findViewById(R.id.item_group)).setText(R.string.menu_recipe_item_group_current);
                                break;
                            case INGREDIENTS:
                                ((TextView) view.findViewById(R.id.item_ingredient)).setText(R.string.menu_recipe_item_ingredient_current);
                                break;
                            case PREPTIME_YIELD:
                                ((TextView) view.findViewById(R.id.item_preptime)).setText(R.string.menu_recipe_item_preptime_yield_current);
                                break;
                            case STEPS:
                                ((TextView) view.findViewById(R.id.item_step)).setText(R.string.menu_recipe_item_step_current);
                                break;
                            default:
                                break;
                        }


                        LinearLayout ingredient = (LinearLayout) view.findViewById(R.id.import_assist_menu_ingredient);
                        if (type == ClassResult.CLASSES.INGREDIENTS)
                            ingredient.setBackgroundResource(R.color.ct_step_bg);
                        ingredient.setOnClickListener(v -> {
                            makeThisA(position, ClassResult.CLASSES.INGREDIENTS);
                            dialog.dismiss();
                        });

                        LinearLayout step = (LinearLayout) view.findViewById(R.id.import_assist_menu_step);
                        if (type == ClassResult.CLASSES.STEPS)
                            step.setBackgroundResource(R.color.ct_step_bg);
                        step.setOnClickListener(v -> {
                            makeThisA(position, ClassResult.CLASSES.STEPS);
                            dialog.dismiss();
                        });

                        LinearLayout group = (LinearLayout) view.findViewById(R.id.import_assist_menu_group);
                        if (type == ClassResult.CLASSES.ING_HEADER || type == ClassResult.CLASSES.STEP_HEADER)
                            group.setBackgroundResource(R.color.ct_step_bg);
                        group.setOnClickListener(v -> {
                            ArrayList<ClassResult> recipe = m_recipe.getDisplayRecipe();

                            if ((position + 1) < recipe.size()) {
                                ClassResult next = recipe.get(position + 1);
                                switch (next.getClassification()) {
                                    case ING_HEADER:
                                    case INGREDIENTS:
                                        makeThisA(position, ClassResult.CLASSES.ING_HEADER);
                                        break;
                                    default:
                                        makeThisA(position, ClassResult.CLASSES.STEP_HEADER);
                                        break;
                                }
                            } else {
                                makeThisA(position, ClassResult.CLASSES.STEP_HEADER);
                            }
                            dialog.dismiss();

                        });

                        LinearLayout preptime = (LinearLayout) view.findViewById(R.id.import_assist_menu_preptime);
                        if (type == ClassResult.CLASSES.PREPTIME_YIELD)
                            preptime.setBackgroundResource(R.color.ct_step_bg);
                        preptime.setOnClickListener(v -> {
                            makeThisA(position, ClassResult.CLASSES.PREPTIME_YIELD);
                            dialog.dismiss();
                        });

                        LinearLayout shop = (LinearLayout) view.findViewById(R.id.import_assist_menu_shop);
                        shop.setOnClickListener(v -> {
                            shopIngredient(m_recipe.getDisplayRecipe().get(position));
                            dialog.dismiss();
                        });

                        LinearLayout extra = (LinearLayout) view.findViewById(R.id.import_assist_menu_extra);
                        extra.setOnClickListener(v -> {
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                            builder2.setTitle(getString(R.string.delete_recipe_item));
                            builder2.setMessage(R.string.delete_recipe_item_message);
                            builder2.setPositiveButton(R.string.button_text_ok, (dialog2, which2) -> {
                                makeThisA(position, ClassResult.CLASSES.NON_ENTITY);
                                dialog.dismiss();
                            });
                            builder2.setNegativeButton(R.string.button_text_cancel, (dialog2, which2) -> dialog2.dismiss());

                            AlertDialog alert = builder2.create();
                            alert.show();
                        });

                        LinearLayout title = (LinearLayout) view.findViewById(R.id.import_assist_menu_title);
                        title.setOnClickListener(v -> {
                            makeThisA(position, ClassResult.CLASSES.TITLES);
                            String title_text = m_recipe.getRecipe().get(position).getText();

                            m_recipe.setTitle(title_text);
                            m_recipe.setTitleConfirmed(true);
                            ChefTapDBAdapter.getInstance(getActivity()).saveRecipeMeta(m_recipe, true);

                            setupHeader();
                            setupDetails();
                            reloadList();
                            dialog.dismiss();
                        });

                        LinearLayout prev = (LinearLayout) view.findViewById(R.id.import_assist_menu_previous);
                        prev.setOnClickListener(v -> {
                            ArrayList<ClassResult> recipe = m_recipe.getDisplayRecipe();
                            if (position > 0) {
                                int target = position - 1;
                                ClassResult cr = recipe.get(target);
                                ClassResult.CLASSES classification = cr.getClassification();
                                while (classification != ClassResult.CLASSES.ING_HEADER &&
                                        classification != ClassResult.CLASSES.INGREDIENTS &&
                                        classification != ClassResult.CLASSES.STEP_HEADER &&
                                        classification != ClassResult.CLASSES.STEPS) {
                                    target = target - 1;
                                    if (target == -1) {
                                        break;
                                    }
                                    cr = recipe.get(target);
                                    classification = cr.getClassification();
                                }

                                if (target != -1) {
                                    cr = recipe.remove(position);
                                    String t = recipe.get(target).getText();
                                    t = t + " " + cr.getText();
                                    recipe.get(target).setText(t);
                                    synchronized (ChefTapDBAdapter.dbLock) {
                                        m_recipe.setDirty();
                                        ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
                                    }

                                    reloadList();
                                    setStepByStepReload();
                                }
                            }
                            dialog.dismiss();
                        });

                        LinearLayout next = (LinearLayout) view.findViewById(R.id.import_assist_menu_next);
                        next.setOnClickListener(v -> {
                            ArrayList<ClassResult> recipe = m_recipe.getDisplayRecipe();
                            if (position >= 0) {
                                int target = position + 1;
                                if (target >= recipe.size()) {
                                    return;
                                }
                                ClassResult cr = recipe.get(target);
                                ClassResult.CLASSES classification = cr.getClassification();
                                while (classification != ClassResult.CLASSES.ING_HEADER &&
                                        classification != ClassResult.CLASSES.INGREDIENTS &&
                                        classification != ClassResult.CLASSES.STEP_HEADER &&
                                        classification != ClassResult.CLASSES.STEPS) {
                                    target = target + 1;
                                    if (target == recipe.size()) {
                                        break;
                                    }
                                    cr = recipe.get(target);
                                    classification = cr.getClassification();
                                }

                                if (target != recipe.size()) {
                                    cr = recipe.remove(target);
                                    String t = recipe.get(position).getText();
                                    t = t + " " + cr.getText();
                                    recipe.get(position).setText(t);
                                    m_recipe.setDirty();
                                    ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
                                    reloadList();
                                    setStepByStepReload();
                                }
                            }
                            dialog.dismiss();
                        });

                        LinearLayout split = (LinearLayout) view.findViewById(R.id.import_assist_menu_split);
                        split.setOnClickListener(v -> {
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(getActivity());
                            String type1 = m_recipe.getDisplayRecipe().get(position).getClassificationString();
                            builder2.setTitle(String.format(getString(R.string.split_text_header), type1));
                            View view2 = View.inflate(getActivity(), R.layout.single_edit_box, null);
                            TextView instructions = (TextView) view2.findViewById(R.id.instructions);
                            instructions.setText(String.format(getString(R.string.import_web_assist_split_instructions), type1));
                            instructions.setVisibility(View.VISIBLE);
                            m_edit = (EditText) view2.findViewById(R.id.edit_box);
                            m_edit.setText(m_recipe.getRecipe().get(position).getText());
                            m_position = position;

                            builder2.setView(view2);
                            builder2.setPositiveButton(R.string.button_text_ok, (dialog2, which2) -> {
                                String text1 = m_edit.getText().toString().trim();
                                if (text1.length() == 0) {
                                    dialog2.dismiss();
                                    return;
                                }
                                text1 = text1.trim();
                                String[] lines = text1.split("\n");

                                ArrayList<ClassResult> recipe1 = m_recipe.getDisplayRecipe();
                                ClassResult.CLASSES originalClassification = recipe1.get(m_position).getClassification();
                                recipe1.remove(m_position);

                                for (String line : lines) {
                                    recipe1.add(m_position++, new ClassResult(line, originalClassification, 0.99f));
                                }

                                m_recipe.setDirty();
                                ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
                                setStepByStepReload();
                                reloadList();
                                dialog2.dismiss();
                            });
                            builder2.setNegativeButton(R.string.button_text_cancel, (dialog2, which2) -> dialog2.dismiss());

                            AlertDialog alert2 = builder2.create();
                            alert2.show();
                            dialog.dismiss();
                        });

                        dialog.show();
                        DisplayMetrics metrics = new DisplayMetrics();
                        Objects.requireNonNull(getActivity()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        float pixelMaxWidth = 600 * metrics.density;
                        float pixelMaxHeight = 800 * metrics.density;
                    }


                } catch(Throwable t) {
                    Log.e(LOG_TAG, "Unable to display the edit menu...", t);
                }
            }
        }

        @Override
        public void radioChecked(RecipeDisplayAdapter recipeDisplayAdapter, int position) {
            if(recipeDisplayAdapter == m_adapter && m_ingredientAdapter != null) {
                m_ingredientAdapter.clearRadioPosition();
                m_ingredientAdapter.notifyDataSetChanged();
            } else if(recipeDisplayAdapter == m_ingredientAdapter) {
                m_adapter.clearRadioPosition();
                m_adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onDetailsCreated(View v) {
            // Called by the adapter when it builds the details header. The view and its chips
            // input are stored, focus is moved off the chips, and setupDetails runs, which did
            // nothing until this point.
            m_detailsHeader = v;
            m_tagChipInput = m_detailsHeader.findViewById(R.id.recipe_display_tags);
            m_tagChipInput.clearFocus();
            m_detailsHeader.requestFocus();
            setupDetails();
        }
    }

    private class AppInviteRecipe extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            UserInfo currentUser = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getCurrentUser();
            if (currentUser != null) {
                currentUser.retrieveAccount(getContext());
                Server server = new Server(getContext(), currentUser.username, currentUser.password);
                if (TextUtils.isEmpty(m_recipe.getPublicGuid())) {
                    m_recipe = server.makeRecipePublic(m_recipe);
                }
                if (TextUtils.isEmpty(m_recipe.getPermalink())) {
                    m_recipe = server.getPermalink(m_recipe);
                }
                return !(TextUtils.isEmpty(m_recipe.getPermalink()) && TextUtils.isEmpty(m_recipe.getPublicGuid()));
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            if (!success) {
                AlertDialog.Builder builder = new AlertDialog.Builder(Objects.requireNonNull(getActivity()));
                builder.setTitle(R.string.share_recipe_fail_dialog_title);
                builder.setMessage(R.string.share_recipe_fail_dialog_body);
                builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {});
                builder.create().show();
            }
        }
    }
}
