/*
 * Shows one stored recipe as a scrolling card with a photo header, a details header and the recipe
 * lines, and lets the user correct, scale, shop for, photograph, duplicate and share it. onCreate
 * loads the recipe from saved state or the launching intent, onActivityCreated builds the lists
 * and adapters, and onResume and onPause start and stop three broadcast receivers and a repeating
 * page-view ping. Portrait shows one combined list, while landscape splits ingredients and steps
 * into two adapters that share selection state through radioChecked. Most edits change m_recipe in
 * place, save it through ChefTapDBAdapter and then call reloadList, setupHeader or setupDetails to
 * redraw. Scaling and grocery parsing report back through broadcasts, while photo saves and
 * grocery list writes run in AsyncTasks that refresh the header when they finish.
 */
package com.tormedor.cheftap.holo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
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
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;

import com.google.android.gms.appinvite.AppInviteInvitation;
import com.tormedor.bbn.ClassResult;
import com.tormedor.bbn.ClassResult.CLASSES;
import com.tormedor.cheftap.adapters.RecipeDisplayAdapter;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.constants.RequestCodes;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.holo.dialogs.EditScaledIngredientFragment;
import com.tormedor.cheftap.holo.dialogs.ScaleRecipeDialogFragment;
import com.tormedor.cheftap.holo.dialogs.TagDialog;
import com.tormedor.cheftap.holo.dialogs.ThemedProgressDialog;
import com.tormedor.cheftap.ingredientparser.GroceryListRecipeParser;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.settings.ChefTapPrefs;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.PermissionManager;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.utils.ThemeUtils;
import com.tormedor.cheftap.widgets.parallaxlistview.ParallaxListView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Besides being a fragment, it answers adapter radio selections, back presses and tab changes from
 * RecipeActivity, tag toggles from TagDialog and the chosen factor from ScaleRecipeDialogFragment,
 * so those dialogs and the host call straight back into the methods below.
 */
public class RecipeDisplayFragment extends Fragment implements RecipeDisplayAdapter.RadioListener,
        RecipeActivity.BackPressedListener, RecipeActivity.TabActiveListener, TagDialog.TagDialogListener,
        ScaleRecipeDialogFragment.OnFragmentInteractionListener
{
    private static String   LOG_TAG     = "RecipeDisplayFragment";
    /**
     * Photo being filled by the camera, a gallery pick or a downloaded image. It is static, so it
     * is shared by every instance of this class and survives this fragment being recreated in the
     * same process while another app is open for the result. addPhoto sets it, SavePhoto fills and
     * attaches it, and SavePhoto's onPostExecute resets it to null.
     */
    private static Photo    m_sNewPhoto = null;
    private static final int MENU_CLEAN_UP = 1;

    private SharedPreferences     m_prefs         = null;
    private View                  m_rootView      = null;
    /**
     * Recipe on screen. Several paths replace it with a fresh database read after changes made
     * elsewhere, so code reads this field again rather than keeping its own reference to an older
     * copy.
     */
    private Recipe                m_recipe        = null;
    /**
     * True when the launching intent or saved state says the import failed, or when the recipe
     * itself reports issues; onSaveInstanceState writes it back as the integer 1 or 0.
     */
    private boolean               m_bImportError  = false;
    private ImageView             m_viewPhoto     = null;
    /**
     * The two header views are inflated once and then reused, so setupHeader and setupDetails can
     * be called again and again to refresh them without adding more header rows to the adapters.
     */
    private View                  m_parallaxHeader = null;
    private View                  m_detailsHeader  = null;
    private ProgressDialog        m_progress      = null;
    /**
     * In portrait this adapter shows the whole recipe; in landscape it shows only steps with the
     * two headers, and m_ingredientAdapter shows the ingredients. m_ingredientAdapter stays null
     * in portrait, which is why each use of it is null-checked.
     */
    private RecipeDisplayAdapter  m_adapter       = null;
    private RecipeDisplayAdapter  m_ingredientAdapter = null;
    private ParallaxListView      m_recipeList    = null;
    private RecyclerView          m_ingredientList = null;
    private ParallaxListView      m_stepList      = null;
    /**
     * Whether tapping a line opens the edit menu. It is stored in the edit_menu preference and
     * defaults to on; while it is off, three quick taps on one line offer to turn it back on.
     */
    private boolean               m_editOn        = true;
    private boolean               m_isDirty       = false;
    /**
     * Edit box of whichever single-box dialog is open: the title, notes, prep time and split
     * dialogs each store their box here and read it back in their OK handler, which works because
     * only one of them is open at a time.
     */
    private EditText              m_edit          = null;
    /**
     * Running insert index shared by the prep time dialog and the split dialog, which both insert
     * new lines one after another starting at a chosen index.
     */
    private int                   m_position      = 0;
    /**
     * Progress dialogs updated by the scale and shop broadcast receivers; each receiver creates
     * its dialog when the field is still null.
     */
    private ProgressDialog        m_scaleProgress = null;
    private ProgressDialog        m_shopProgress  = null;
    /**
     * Single-thread scheduler for the page-view ping; a new one is made in each onResume and shut
     * down in onPause.
     */
    private ScheduledThreadPoolExecutor m_analyticsTimer = null;
    /**
     * Only one snackbar is kept at a time; code that shows a new one dismisses the old one first,
     * and onPause dismisses whatever is left.
     */
    private Snackbar m_snackbar = null;
    /**
     * Non-null while a grocery parse started here is running. It stops a second parse from
     * starting and gates m_shopProgressReceiver; it is cleared when parsing finishes or when the
     * user presses cancel on the progress dialog.
     */
    private GroceryListRecipeParser m_groceryListParser = null;
    /**
     * Set in onDestroy so that activity results still waiting in scheduleDelayedActivityResult
     * stop rescheduling themselves once the fragment is gone.
     */
    private boolean m_destroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_destroyed = false;
        // Runs before any view exists, so it only loads m_recipe and the import flag and may show
        // the duplicate snackbar; wiring the views waits for onActivityCreated.
        init(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // Only inflated here; the child lists are looked up in onActivityCreated, after the recipe
        // has been checked.
        m_rootView = inflater.inflate(R.layout.recipe_display,
                container, false);
        return m_rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Finishes the host activity when no recipe was loaded, otherwise stamps the view date and
        // saves metadata; a null recipe then skips the UI setup block further down.
        initActivityCreated(savedInstanceState);
        // Preferences are read here rather than in onCreate, so m_prefs is null until this point;
        // setupHeader and setupDetails read text_size from it.
        m_prefs = Preferences.getDefaultSharedPreferences(getActivity(), true);
        m_editOn = m_prefs.getBoolean("edit_menu", true);
        // Which of the three lists exist depends on the inflated layout. isPortrait treats a
        // present recipe_list as portrait, and setUpLandscapeMode needs both ingredients and
        // steps, so normally only one mode's views are found.
        m_recipeList = (ParallaxListView)m_rootView.findViewById(R.id.recipe_list);
        if (m_recipeList != null)
        {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            layoutManager.scrollToPosition(0);
            m_recipeList.setLayoutManager(layoutManager);
            m_recipeList.setHasFixedSize(false);
            m_recipeList.setItemAnimator(new DefaultItemAnimator());
        }

        m_ingredientList = (RecyclerView)m_rootView.findViewById(R.id.ingredients);
        if (m_ingredientList != null)
        {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            layoutManager.scrollToPosition(0);
            m_ingredientList.setLayoutManager(layoutManager);
            m_ingredientList.setHasFixedSize(false);
            m_ingredientList.setItemAnimator(new DefaultItemAnimator());
        }

        m_stepList = (ParallaxListView) m_rootView.findViewById(R.id.steps);
        if (m_stepList != null)
        {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            layoutManager.scrollToPosition(0);
            m_stepList.setLayoutManager(layoutManager);
            m_stepList.setHasFixedSize(false);
            m_stepList.setItemAnimator(new DefaultItemAnimator());
        }

        // Order matters here: the header and details views must exist before the adapters take
        // them as header rows, collapseReadMore needs the details header, and the adapters must
        // exist before restoreEditUI sets radio or check state on them.
        if (m_recipe != null)
        {
            setupHeader();
            setupDetails();
            collapseReadMore();
            setUpPortraitMode();
            setUpLandscapeMode();
            restoreEditUI(savedInstanceState);
        }
        // The items come from onCreateOptionsMenu and are merged into the host activity's menu.
        setHasOptionsMenu(true);
        setMenuVisibility(true);
    }

    /**
     * Reopens the split or delete prompt recorded by onSaveInstanceState. The stored radio
     * position, or the one merged list of checked lines, is given to both adapters in landscape,
     * because onSaveInstanceState combined the two adapters' selections into one value.
     */
    private void restoreEditUI(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            if (savedInstanceState.getBoolean("split_recipe"))
            {
                setSplitPrompt();
                // m_adapter exists by now because setUpPortraitMode or setUpLandscapeMode ran just
                // before this call.
                m_adapter.setRadioPosition(savedInstanceState.getInt("split_position"));
                if (m_ingredientAdapter != null)
                    m_ingredientAdapter.setRadioPosition(savedInstanceState.getInt("split_position"));
            }
            else if (savedInstanceState.getBoolean("delete_lines"))
            {
                setDeleteLinesPrompt();
                ArrayList<Integer> checked = savedInstanceState.getIntegerArrayList("delete_lines_checked");
                m_adapter.setCheckedItems(checked);
                m_adapter.notifyDataSetChanged();
                if (m_ingredientAdapter != null)
                {
                    m_ingredientAdapter.setCheckedItems(checked);
                    m_ingredientAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Portrait is decided only by whether the combined list was found in the layout.
     */
    private boolean isPortrait()
    {
        return m_recipeList != null;
    }

    /**
     * Builds the two-pane form: an ingredients-only adapter for one list and a steps-only adapter
     * that carries the photo and details headers for the other. Each gets its own ClickListener,
     * so tap counting is kept separately per list. Nothing happens unless both lists were found.
     */
    private void setUpLandscapeMode()
    {
        if ( (m_ingredientList != null) && (m_stepList != null) )
        {
            m_ingredientAdapter = new RecipeDisplayAdapter(getActivity(), m_recipe, this);
            m_ingredientAdapter.setIngredientsOnly(true);
            m_ingredientAdapter.setOnClickListener(new ClickListener());
            m_ingredientList.setAdapter(m_ingredientAdapter);
            m_adapter = new RecipeDisplayAdapter(getActivity(), m_recipe, this);
            m_adapter.setStepsOnly(true);
            // setParallaxView returns the view the adapter adds as its first header; the details
            // header is added after it.
            m_adapter.addHeader(m_stepList.setParallaxView(m_parallaxHeader));
            m_adapter.addHeader(m_detailsHeader);
            m_adapter.setOnClickListener(new ClickListener());
            m_stepList.setAdapter(m_adapter);
        }
    }

    /**
     * Builds the single combined list. The two header rows are added only while the list has no
     * parallax view yet, so a second call does not attach the same header views again.
     */
    private void setUpPortraitMode()
    {
        if (m_recipeList != null)
        {
            m_adapter = new RecipeDisplayAdapter(getActivity(), m_recipe, this);
            if (m_recipeList.getParallaxView() == null)
            {
                m_adapter.addHeader(m_recipeList.setParallaxView(m_parallaxHeader));
                m_adapter.addHeader(m_detailsHeader);
            }
            m_adapter.setOnClickListener(new ClickListener());
            m_recipeList.setAdapter(m_adapter);
        }
    }

    /**
     * Reclassifies one line, for example turning a step into an ingredient. The position indexes
     * getDisplayRecipe, which is what ClickListener gets from xlateListPosition. After saving, the
     * lists are rebuilt and the host's step-by-step view is reloaded so both show the new class.
     */
    private void makeThisA(int position, CLASSES newClass)
    {
        StringBuilder sb = new StringBuilder(m_recipe.getSourceURL());
        // The tracking label joins the source URL, the import type, the old class and the new
        // class, separated by spaces.
        sb.append(" ").append(m_recipe.getImportType()).append(" From:").append(m_recipe.getDisplayRecipe().get(position).getClassificationString());
        sb.append(" ").append(newClass.toString());
        // Tracking errors of any kind are caught and logged, so they do not stop the
        // reclassification below.
        try
        {
            ChefTapApp.tracker.trackEvent("Edit","Item", sb.toString(), 0);
        }
        catch (Throwable tr)
        {
            Log.w(LOG_TAG, "Google analytics flopped. O_o", tr);
        }
        m_recipe.getDisplayRecipe().get(position).setClassification(newClass);
        ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
        reloadList();
        setStepByStepReload();
    }

    /**
     * Asks the host RecipeActivity to rebuild its step-by-step view; nothing happens when the
     * fragment is detached and getActivity returns null. The cast assumes the host is a
     * RecipeActivity.
     */
    private void setStepByStepReload()
    {
        RecipeActivity parent = (RecipeActivity)getActivity();
        if (parent != null)
            parent.reloadStepByStep();
    }

    /**
     * Fills and wires the photo header. It is called again after most changes, so the view is
     * inflated only on the first call while every listener and label is set again each time,
     * replacing the earlier ones. The Make and Shop labels are read from the recipe and database
     * at the moment of the call.
     */
    private void setupHeader()
    {
        if (m_parallaxHeader == null)
            m_parallaxHeader = View.inflate(getActivity(), R.layout.recipe_display_header, null);
        Photo photo = m_recipe.getMainPhoto();
        String strPhotoPath = null;
        m_viewPhoto = (ImageView) m_parallaxHeader.findViewById(R.id.recipe_display_image);
        if (photo != null)
        {
            strPhotoPath = photo.getPath();
            // A path of one character or less is treated as no photo, and the image view keeps
            // whatever it already shows.
            if ( (strPhotoPath != null) && (strPhotoPath.length() > 1))
            {
                m_viewPhoto.setImageDrawable(PhotoCache.getMain(m_recipe.getMainPhoto()));
            }
        }
        m_viewPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Photos need mounted external storage; when it is not available a toast explains
                // this instead.
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                {
                    // With no photos the tap starts adding one; with photos it only switches the
                    // action bar to navigation item 2.
                    if (m_recipe.getPhotos().size() == 0)
                        addPhoto();
                    else
                    {
                        try
                        {
                            ChefTapApp.tracker.trackEvent("Pictures", "View", m_recipe.getSourceURL(), 0);
                        }
                        catch (Throwable tr)
                        {
                            Log.w(LOG_TAG, "Google analytics flopped. O_o", tr);
                        }
                        ((AppCompatActivity)getActivity()).getSupportActionBar().setSelectedNavigationItem(2);
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), getString(R.string.select_picture_sd_error), Toast.LENGTH_LONG).show();
                }
            }
        });

        float textSize = m_prefs.getFloat("text_size", Preferences.TEXT_SIZE_DEFAULT);
        String strTitle = null;
        TextView title = (TextView) m_parallaxHeader.findViewById(R.id.recipe_display_title);
        // The title is drawn 2 units larger than the body text: with a text_size of 16 it uses 18.
        title.setTextSize(textSize + 2f);
        strTitle = m_recipe.getTitle();
        title.setText(strTitle);
        // A plain tap on the title opens the same context menu as a long press, whose entries are
        // built in onCreateContextMenu.
        registerForContextMenu(title);
        title.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TextView title = (TextView) m_parallaxHeader.findViewById(R.id.recipe_display_title);
                getActivity().openContextMenu(title);
            }
        });

        Button make = (Button)m_parallaxHeader.findViewById(R.id.button_make);
        make.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggles the recipe's now-cooking mark. Only the metadata is saved; the options
                // menu is then rebuilt so the now-cooking submenu changes, and setupHeader runs
                // again to flip the button between make and done.
                if (m_recipe.getNowCooking() == null)
                {
                    m_recipe.setNowCooking();
                    Toast.makeText(getActivity(), R.string.now_cooking_add_toast, Toast.LENGTH_LONG).show();
                }
                else
                {
                    m_recipe.clearNowCooking();
                    Toast.makeText(getActivity(), R.string.now_cooking_remove_toast, Toast.LENGTH_SHORT).show();
                }
                ChefTapDBAdapter.getInstance(getActivity()).saveRecipeMeta(m_recipe, false);
                getActivity().invalidateOptionsMenu();
                setupHeader();
            }
        });
        if (m_recipe.getNowCooking() == null)
            make.setText(R.string.make);
        else
            make.setText(R.string.button_text_done);

        Button scale = (Button)m_parallaxHeader.findViewById(R.id.button_scale);
        scale.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scaleRecipe();
            }
        });

        Button shop = (Button)m_parallaxHeader.findViewById(R.id.button_shop);
        shop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Lists that already hold this recipe decide the flow: with none, shopping starts
                // at once; otherwise a chooser offers to open or clear each list or to add the
                // recipe again.
                final ArrayList<String> listIds = ChefTapDBAdapter.getInstance(getContext()).getListIdsWithRecipe(m_recipe.getId());
                if (listIds.size() > 0)
                {
                    // actions and dialogOptions are filled in step, so the index the user picks in
                    // the dialog is the index of the action to run. With lists A and B the entries
                    // are open A, remove from A, open B, remove from B, add again, and picking
                    // index 3 removes the recipe from B.
                    final ArrayList<ShopMenuAction> actions = new ArrayList<>();
                    ArrayList<String> dialogOptions = new ArrayList<>();
                    for (final String listId : listIds)
                    {
                        String listTitle = ChefTapDBAdapter.getInstance(getContext()).getGroceryListName(listId);
                        dialogOptions.add(String.format(getString(R.string.shoppinglist_shop_options_open), listTitle));
                        actions.add(new ShopMenuAction()
                        {
                            @Override
                            public void execute()
                            {
                                Intent intent = new Intent(getContext(), ShoppingListListActivity.class);
                                intent.putExtra("launch_list_id", listId);
                                startActivity(intent);
                            }
                        });

                        dialogOptions.add(String.format(getString(R.string.shoppinglist_shop_options_remove), listTitle));
                        actions.add(new ShopMenuAction()
                        {
                            @Override
                            public void execute()
                            {
                                deleteRecipeIngredientsFromList(listId);
                            }
                        });
                    }
                    dialogOptions.add(getString(R.string.shoppinglist_shop_options_add_again));
                    actions.add(new ShopMenuAction()
                    {
                        @Override
                        public void execute()
                        {
                            shopRecipe();
                        }
                    });

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.shoppinglist_shop_options_title);
                    String[] items = dialogOptions.toArray(new String[]{});
                    builder.setItems(items, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // A dialog index with no matching action is caught and logged instead
                            // of crashing.
                            try
                            {
                                ShopMenuAction action = actions.get(which);
                                action.execute();
                            }
                            catch (Throwable tr)
                            {
                                Log.e(LOG_TAG, "Bad index for shop dialog options!", tr);
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.button_text_cancel, null);
                    final AlertDialog alert = builder.create();
                    alert.setOnShowListener(new DialogInterface.OnShowListener()
                    {
                        @Override
                        public void onShow(DialogInterface dialog)
                        {
                            // dialogCrowbar is run from onShow, when the dialog's views exist.
                            ThemeUtils.dialogCrowbar(getActivity(), alert);
                        }
                    });
                    alert.show();
                }
                else
                {
                    shopRecipe();
                }
            }
        });
        // The label comes from a fresh database query, so re-running setupHeader after shopping or
        // after a list change brings it up to date.
        if (ChefTapDBAdapter.getInstance(getContext()).getListIdsWithRecipe(m_recipe.getId()).size() > 0)
            shop.setText(R.string.shoppinglist_shop_button_text_on_list);
        else
            shop.setText(R.string.shoppinglist_shop_button_text_shop);

        Button addPhoto = (Button) m_parallaxHeader.findViewById(R.id.button_add_photo);
        addPhoto.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
                    addPhoto();
                else
                    Toast.makeText(getActivity(), getString(R.string.select_picture_sd_error), Toast.LENGTH_LONG).show();
            }
        });

        // On later calls to setupHeader the previous listener is still attached when setChecked
        // runs and fires; the comparison inside it keeps those echoes from saving the recipe
        // again.
        CheckBox fav = (CheckBox)m_parallaxHeader.findViewById(R.id.favorite);
        fav.setChecked(m_recipe.isFavorite());
        fav.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                boolean isFav = m_recipe.isFavorite();
                if(isChecked != isFav)
                {
                    m_recipe.setFavorite(isChecked);
                    ChefTapDBAdapter.getInstance(getActivity()).saveRecipeMeta(m_recipe, false);
                }
            }
        });

    }

    /**
     * Removes this recipe's items from one grocery list and offers undo. The list is loaded and
     * changed on a pool thread, but it is saved only when the snackbar goes away; undo first
     * restores the items and saves. When isGroceryListEnabled returns false, which it does once
     * the shopping trial has expired for an account without unlimited recipes, nothing is removed.
     */
    private void deleteRecipeIngredientsFromList(final String listId)
    {
        if (isGroceryListEnabled())
        {
            AsyncTask<String, Void, Void> deleteTask = new AsyncTask<String, Void, Void>()
            {
                private GroceryList m_groceryList;
                private ThemedProgressDialog m_progress;

                @Override
                protected void onPreExecute()
                {
                    m_progress = new ThemedProgressDialog(getContext());
                    m_progress.setMessage(getString(R.string.shop_recipe_progress_loading));
                    m_progress.show();
                }

                @Override
                protected Void doInBackground(String... params)
                {
                    // The list's name is known only after loading, so publishProgress runs after
                    // the load to switch the message to one naming the list.
                    String listId = params[0];
                    ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
                    m_groceryList = db.getGroceryList(listId, false);
                    publishProgress();
                    m_groceryList.removeRecipeIngredients(getContext(), m_recipe.getId());
                    return null;
                }

                @Override
                protected void onProgressUpdate(Void... values)
                {
                    m_progress.setMessage(String.format(getString(R.string.shoppinglist_removing_recipe_from), m_groceryList.getName()));
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    // An earlier snackbar is dismissed first, which runs its own dismiss callback
                    // before this one takes its place.
                    if (m_snackbar != null)
                    {
                        m_snackbar.dismiss();
                        m_snackbar = null;
                    }
                    m_progress.dismiss();
                    ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
                    // The title for the message is read fresh from the database, without loading
                    // the recipe's items.
                    Recipe recipe = db.getRecipeNoItems(m_recipe.getId(), false);
                    String message = String.format(getString(R.string.shoppinglist_recipe_delete), recipe.getTitle());
                    m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
                    m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Undo restores the removed items and saves the list. Pressing the
                            // action also dismisses the snackbar, whose callback below queues
                            // another save; both tasks use SERIAL_EXECUTOR, so the undo finishes
                            // before that save starts.
                            AsyncTask<GroceryList, Void, Void> undoDelete = new AsyncTask<GroceryList, Void, Void>()
                            {
                                private GroceryList m_groceryList;
                                private ThemedProgressDialog m_progress;

                                @Override
                                protected void onPreExecute()
                                {
                                    m_progress = new ThemedProgressDialog(getContext());
                                    m_progress.show();
                                }

                                @Override
                                protected Void doInBackground(GroceryList... params)
                                {
                                    m_groceryList = params[0];
                                    publishProgress();
                                    m_groceryList.undoRemoveRecipeIngredients(getContext(), m_recipe.getId());
                                    ChefTapDBAdapter.getInstance(getContext()).saveGroceryList(m_groceryList, true);
                                    return null;
                                }

                                @Override
                                protected void onProgressUpdate(Void... values)
                                {
                                    m_progress.setMessage(String.format(getString(R.string.shoppinglist_undo_remove_recipe_from), m_groceryList.getName()));
                                }

                                @Override
                                protected void onPostExecute(Void aVoid)
                                {
                                    m_progress.dismiss();
                                }
                            };
                            // m_groceryList here is the field of the outer delete task, loaded in
                            // its doInBackground.
                            undoDelete.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new GroceryList[]{m_groceryList});
                        }
                    });
                    // Each way the snackbar can go away, by timeout, swipe, a newer snackbar or
                    // the undo action, saves the list; without undo this save is what makes the
                    // removal stick.
                    m_snackbar.setCallback(new Snackbar.Callback()
                    {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event)
                        {
                            AsyncTask<GroceryList, Void, Void> saveList = new AsyncTask<GroceryList, Void, Void>()
                            {
                                private GroceryList m_groceryList;

                                @Override
                                protected Void doInBackground(GroceryList... params)
                                {
                                    m_groceryList = params[0];
                                    ChefTapDBAdapter.getInstance(getContext()).saveGroceryList(m_groceryList, true);
                                    return null;
                                }
                            };
                            saveList.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new GroceryList[]{m_groceryList});
                            super.onDismissed(snackbar, event);
                        }
                    });
                    m_snackbar.show();
                    setupHeader();
                }
            };
            // The removal itself runs on the thread pool, while the later undo and save tasks use
            // the serial executor.
            deleteTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{listId});
        }
    }

    /**
     * Fills and wires the details header: prep time and yield lines, the source link, tags, notes
     * and the scaled banner. Like setupHeader it inflates once and is re-run to refresh after
     * edits, setting every listener again.
     */
    private void setupDetails()
    {
        if (m_detailsHeader == null)
            m_detailsHeader = View.inflate(getActivity(), R.layout.recipe_display_details, null);
        float textSize = m_prefs.getFloat("text_size", Preferences.TEXT_SIZE_DEFAULT);
        StringBuilder sbInfo = new StringBuilder();
        ArrayList<ArrayList<ClassResult>> pyListList = m_recipe.getPreptimeYieldLists();
        // Only the first prep time and yield group is shown, one entry per line; with no groups
        // the text is empty.
        if ((pyListList != null) && (pyListList.size() > 0))
        {
            ArrayList<ClassResult> pyList = pyListList.get(0);
            for (ClassResult cr : pyList)
            {
                sbInfo.append(cr.getText()).append('\n');
            }
        }
        TextView tvInfo = (TextView)m_detailsHeader.findViewById(R.id.recipe_display_info);
        tvInfo.setText(sbInfo.toString());
        tvInfo.setTextSize(textSize);
        tvInfo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.edit_preptime_yield_title);
                final View dialogView = View.inflate(getActivity(), R.layout.single_edit_box, null);
                ((TextView)dialogView.findViewById(R.id.instructions)).setVisibility(View.GONE);
                m_edit = (EditText) dialogView.findViewById(R.id.edit_box);
                m_edit.setText(((TextView) m_detailsHeader.findViewById(R.id.recipe_display_info)).getText());
                builder.setView(dialogView);
                builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        m_recipe.deletePreptimeYieldLists();
                        String[] items = m_edit.getText().toString().split("\n");
                        ArrayList<ClassResult> recipe = m_recipe.getRecipe();
                        m_position = 0;
                        for ( String item : items )
                        {
                            // m_position serves as the running insert index; each typed line is
                            // stored with a fixed third argument of 0.99f.
                            recipe.add(m_position++, new ClassResult(item, ClassResult.CLASSES.PREPTIME_YIELD, 0.99f));
                        }
                        recipe = m_recipe.getScaledRecipe();
                        if ( (recipe != null) && (recipe.size() > 0) )
                        {
                            m_position = 0;
                            for ( String item : items )
                            {
                                recipe.add(m_position++, new ClassResult(item, ClassResult.CLASSES.PREPTIME_YIELD, 0.99f));
                            }
                        }
                        ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
                        setupDetails();
                        m_adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        TextView tvSource = (TextView)m_detailsHeader.findViewById(R.id.recipe_display_source);
        StringBuilder sbSource = null;
        // An empty source hides the view, and so does any scheme other than http or https, so only
        // web addresses become a clickable link.
        String source = m_recipe.getSourceURL().trim();
        if ( source.length() == 0 )
            tvSource.setVisibility(View.INVISIBLE);
        else
        {
            sbSource = new StringBuilder();
            Uri uri = Uri.parse(source);
            if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
            {
                // The link text is just the host, so a long address shows as its site name while
                // the href keeps the full address.
                sbSource.append("<a href='").append(source).append("'>").append(uri.getHost()).append("</a>");
                tvSource.setText(Html.fromHtml(sbSource.toString()));
                tvSource.setMovementMethod(LinkMovementMethod.getInstance());
                tvSource.setVisibility(View.VISIBLE);
                tvSource.setTextSize(textSize);
            }
            else
                tvSource.setVisibility(View.INVISIBLE);
        }
        TextView tvTags = (TextView)m_detailsHeader.findViewById(R.id.recipe_display_tags);
        tvTags.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TagDialog dialog = new TagDialog();
                Bundle args = new Bundle();
                // TagDialog reports each toggle back through onTagChecked, which saves and calls
                // setupDetails again.
                args.putString("com.cheftap.recipe_id", m_recipe.getId());
                dialog.setArguments(args);
                dialog.show(getActivity().getSupportFragmentManager(), "TagDialog");
            }
        });
        String tags = m_recipe.getTagsString();
        tvTags.setText(tags);
        tvTags.setTextSize(textSize);

        TextView tvNotes = (TextView)m_detailsHeader.findViewById(R.id.recipe_display_notes);
        tvNotes.setText(m_recipe.getNotes());
        // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
        // notes into links.
        Linkify.addLinks(tvNotes, Linkify.ALL);
        tvNotes.setTextSize(textSize);
        tvNotes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.edit_notes_title);
                final View dialogView = View.inflate(getActivity(), R.layout.single_edit_box, null);
                ((TextView)dialogView.findViewById(R.id.instructions)).setVisibility(View.GONE);
                m_edit = (EditText) dialogView.findViewById(R.id.edit_box);
                m_edit.setText(((TextView) m_detailsHeader.findViewById(R.id.recipe_display_notes)).getText());
                builder.setView(dialogView);
                builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String strText = m_edit.getText().toString().trim();
                        // The notes are trimmed before saving, so leading and trailing blank lines
                        // are dropped.
                        m_recipe.setNotes(strText);
                        ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
                        setupDetails();
                        m_adapter.notifyDataSetChanged();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        ((TextView)m_detailsHeader.findViewById(R.id.recipe_display_read_more)).setTextSize(textSize);
        View notesAndDetails = m_detailsHeader.findViewById(R.id.notes_and_details);
        // Tapping anywhere in the notes and details area expands or collapses the extended
        // section.
        notesAndDetails.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleReadMore();
            }
        });

        View scaleHeader = m_detailsHeader.findViewById(R.id.scaled_header);
        // The banner and its popup appear only for a scaled recipe; a factor of exactly 1 hides
        // the banner.
        if (m_recipe.getScaleFactor() != 1)
        {
            scaleHeader.setVisibility(View.VISIBLE);
            TextView scaledText = (TextView)m_detailsHeader.findViewById(R.id.recipe_display_scaled);
            scaledText.setText(String.format(getActivity().getResources().getString(R.string.scaled_by), m_recipe.getScaleFactor()));
            scaleHeader.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    PopupMenu popup = new PopupMenu(getActivity(), v);
                    popup.inflate(R.menu.scale_options);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                    {
                        @Override
                        public boolean onMenuItemClick(android.view.MenuItem item)
                        {
                            boolean handled = true;
                            switch (item.getItemId())
                            {
                                case R.id.scale_option_change:
                                    scaleRecipe();
                                    break;
                                case R.id.scale_option_permanent:
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle(R.string.scale_recipe_make_permanent_title);
                                    builder.setMessage(R.string.scale_recipe_make_permanent_body);
                                    builder.setNegativeButton(R.string.button_text_no, null);
                                    builder.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface dialog, int which)
                                        {
                                            // No reload happens here; this fragment reloads the
                                            // recipe when m_scaleProgressReceiver gets a finished
                                            // broadcast.
                                            m_recipe.makeScalePermanent(getActivity());
                                        }
                                    });
                                    builder.create().show();
                                    break;
                                case R.id.scale_option_revert:
                                    // Reverting is a scale by 1, done through the same scaleRecipe
                                    // call as any other factor.
                                    m_recipe.scaleRecipe(getActivity(), 1);
                                    break;
                                default:
                                    handled = false;
                                    break;
                            }
                            return handled;
                        }
                    });
                    popup.show();
                }
            });
        }
        else
            scaleHeader.setVisibility(View.GONE);
    }

    /**
     * Replaces every prep time and yield line of the display recipe with the lines of info,
     * appended at the end in order. Null or blank input returns before anything is removed.
     */
    private void savePreptimeYield(String info)
    {
        if (info == null)
            return;
        if (info.trim().length() == 0)
            return;
        ArrayList<ClassResult> items = m_recipe.getDisplayRecipe();
        // Walks from the end so that removing an item does not shift the indexes still to be
        // checked.
        for ( int i = (items.size() - 1) ; i > -1 ; --i)
        {
            ClassResult cr = items.get(i);
            if ( cr.getClassification() == CLASSES.PREPTIME_YIELD )
            {
                items.remove(i);
            }
        }
        String[] preptimes = info.split("\n");
        for (String prep : preptimes)
        {
            items.add(new ClassResult(prep, CLASSES.PREPTIME_YIELD, 0.99f));
        }
        m_recipe.setRecipe(items);
        ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
    }

    /**
     * Called by TagDialog for each toggle; the recipe is saved without its items, then the tag
     * line is redrawn.
     */
    @Override
    public void onTagChecked(String recipeId, Tag tag, boolean isChecked)
    {
        if (isChecked)
            m_recipe.addTag(tag);
        else
            m_recipe.removeTag(tag);
        ChefTapDBAdapter.getInstance(getActivity()).saveRecipeNoItems(m_recipe);
        setupDetails();
    }

    /**
     * Expands or collapses the extended details, flipping the arrow icon to match. Expanding only
     * shows the section; collapsing also refreshes and scrolls the list after a delay.
     */
    private void toggleReadMore()
    {
        View extendedInfo = m_detailsHeader.findViewById(R.id.extended_info);
        TextView notesAndDetails = (TextView)m_detailsHeader.findViewById(R.id.recipe_display_read_more);
        if (extendedInfo.getVisibility() == View.VISIBLE)
        {
            notesAndDetails.setCompoundDrawablesWithIntrinsicBounds (0, 0, R.drawable.ic_recipecard_expand, 0);
            extendedInfo.setVisibility(View.GONE);

            // After 600 ms the adapter is notified and the visible list scrolls to position 1,
            // which is where the details header was added as the second header row.
            extendedInfo.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    m_adapter.notifyDataSetChanged();
                    if(m_recipeList != null) {
                        m_recipeList.smoothScrollToPosition(1);
                    } else if (m_stepList != null) {
                        m_stepList.smoothScrollToPosition(1);
                    }
                }
            }, 600);


        }
        else
        {
            notesAndDetails.setCompoundDrawablesWithIntrinsicBounds (0, 0, R.drawable.ic_recipecard_collapse, 0);
            extendedInfo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each newly built screen starts with the details collapsed and the expand arrow shown.
     */
    private void collapseReadMore()
    {
        View extendedInfo = m_detailsHeader.findViewById(R.id.extended_info);
        ((TextView)m_detailsHeader.findViewById(R.id.recipe_display_read_more)).setCompoundDrawablesWithIntrinsicBounds (0, 0, R.drawable.ic_recipecard_expand, 0);
        extendedInfo.setVisibility(View.GONE);
    }

    /**
     * Offers photo sources in a dialog. Existing photos come first, the camera is offered only
     * when one is available, and the web gallery only when the recipe has a source URL, so the
     * list has one to three entries and the handler below must map each index to its meaning.
     */
    public void addPhoto()
    {
        CharSequence cs[];
        if (m_recipe.getSourceURL().length() == 0)
        {
            if (Photo.isCameraAvailable(getActivity()))
            {
                cs = new CharSequence[] {getString(R.string.select_picture_dialog_existing), getString(R.string.select_picture_dialog_new)};
            }
            else
            {
                cs = new CharSequence[] {getString(R.string.select_picture_dialog_existing)};
            }
        }
        else
        {
            if (Photo.isCameraAvailable(getActivity()))
            {
                cs = new CharSequence[] {getString(R.string.select_picture_dialog_existing), getString(R.string.select_picture_dialog_new),
                        getString(R.string.select_picture_dialog_web)};
            }
            else
            {
                cs = new CharSequence[] {getString(R.string.select_picture_dialog_existing), getString(R.string.select_picture_dialog_web)};
            }
        }
        final CharSequence[] items = cs;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.select_picture_dialog_title));
        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                // The target photo is reserved before any choice: the camera writes straight into
                // its path, and SavePhoto fills it for the other sources.
                m_sNewPhoto = m_recipe.getNewPhoto();
                switch (item)
                {
                    case 0:
                        try
                        {
                            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                            startActivityForResult(intent, RequestCodes.CHOOSE_PICTURE);
                        }
                        catch (Throwable tr)
                        {
                            Log.e(LOG_TAG, "Unable to display the gallery", tr);
                        }
                        break;
                    case 1:
                        // Index 1 is the camera or the web gallery depending on what was offered,
                        // so its label is compared. With a source URL and no camera the entries
                        // are existing and web, and index 1 opens the gallery.
                        if (items[1].equals(getString(R.string.select_picture_dialog_new)))
                        {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            File file = new File(m_sNewPhoto.getPath());
                            // The camera app gets a content URI from FileProvider together with
                            // write permission, not a raw file path.
                            Uri outputFileUri = FileProvider.getUriForFile(getActivity(), "com.tormedor.cheftap.beta.provider", file);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                            startActivityForResult(intent, RequestCodes.TAKE_PICTURE);
                        }
                        else
                        {
                            // Second entry is the web option when no camera is available.
                            Intent intent = new Intent(getActivity(), DownloadedPhotosActivity.class);
                            intent.putExtra("com.cheftap.recipe_id", m_recipe.getId());
                            startActivityForResult(intent, RequestCodes.SHOW_GALLERY);
                        }
                        break;
                    // Index 2 exists only when all three entries were offered, so it is the web
                    // gallery.
                    case 2:
                        Intent intent = new Intent(getActivity(), DownloadedPhotosActivity.class);
                        intent.putExtra("com.cheftap.recipe_id", m_recipe.getId());
                        startActivityForResult(intent, RequestCodes.SHOW_GALLERY);
                        break;
                }
            }
        });
        final AlertDialog alert = builder.create();
        alert.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                ThemeUtils.dialogCrowbar(getActivity(), alert);
            }
        });
        alert.show();
    }

    /**
     * Loads the recipe by ID from saved state when the fragment is recreated, otherwise from the
     * launching intent. Only the fresh start can show the duplicate snackbar, and the extra is
     * removed afterwards so a later recreation from the same intent does not show it again.
     */
    private void init(Bundle savedInstanceState)
    {
        if (savedInstanceState != null)
        {
            // A failed lookup leaves m_recipe null, and initActivityCreated and onResume then
            // finish the activity.
            m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(savedInstanceState.getString("com.cheftap.recipe_id"));
            m_bImportError = savedInstanceState.getInt("com.cheftap.import_error") == 1;
        }
        else
        {
            m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(getActivity().getIntent().getStringExtra("com.cheftap.recipe_id"));
            m_bImportError = getActivity().getIntent().getIntExtra("com.cheftap.import_error", 0) == 1;
            final String duplicateParentId = getActivity().getIntent().getStringExtra("com.cheftap.duplicate_recipe_parent");
            if (!TextUtils.isEmpty(duplicateParentId))
            {
                if (m_snackbar != null)
                    m_snackbar.dismiss();
                m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                        getString(R.string.recipe_display_duplicate_created_snackbar, m_recipe.getTitle()), Snackbar.LENGTH_LONG);
                // Undo deletes this duplicate and opens the recipe it was copied from.
                m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        ChefTapDBAdapter.getInstance(getContext()).deleteRecipe(m_recipe);
                        Intent duplicateIntent = new Intent(getActivity(), RecipeActivity.class);
                        duplicateIntent.putExtra("com.cheftap.recipe_id", duplicateParentId);
                        startActivity(duplicateIntent);
                    }
                });
                m_snackbar.setCallback(new Snackbar.Callback()
                {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event)
                    {
                        super.onDismissed(snackbar, event);
                    }
                });
                m_snackbar.show();
                // Removing the extra keeps the snackbar from appearing again for the same intent.
                getActivity().getIntent().removeExtra("com.cheftap.duplicate_recipe_parent");
            }
        }
    }
    /**
     * Runs once the activity exists: it finishes the activity when the recipe is missing,
     * otherwise records the view date and saves the metadata.
     */
    private void initActivityCreated(Bundle savedInstanceState)
    {
        if (m_recipe == null)
        {
            Log.e(LOG_TAG, "Could not retrieve the recipe from the database!");
            getActivity().finish();
        }
        else
        {
            m_recipe.setDateViewed();
            // An import error passed in is kept even when the recipe reports no issues; otherwise
            // hasIssues decides.
            if (!m_bImportError)
                m_bImportError = m_recipe.hasIssues();
            ChefTapDBAdapter.getInstance(getActivity()).saveRecipeMeta(m_recipe, true);
        }
    }

    /**
     * Saves the recipe ID and import flag, plus the open prompt if there is one. The prompt view's
     * tag names it, split_recipe or delete_lines, and is stored as a true boolean under that key,
     * with the radio position or the checked lines next to it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (m_recipe != null)
        {
            outState.putString("com.cheftap.recipe_id", m_recipe.getId());
            outState.putInt("com.cheftap.import_error", m_bImportError ? 1 : 0);
            if (m_rootView != null)
            {
                View prompt = m_rootView.findViewById(R.id.recipe_display_prompt);
                if (prompt.getVisibility() == View.VISIBLE)
                {
                    // Work done under the open prompt is saved first, because init reloads the
                    // recipe from the database when the fragment is recreated.
                    ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
                    String key = (String) prompt.getTag();
                    if ((key != null) && (key.length() > 0))
                    {
                        outState.putBoolean(key, true);
                        if (key.equals("split_recipe"))
                        {
                            outState.putInt("split_position", m_adapter.getRadioPosition());
                        }
                        else if (key.equals("delete_lines"))
                        {
                            // Checked lines from both adapters go into one list, and restoreEditUI
                            // hands that same list to each adapter.
                            ArrayList<Integer> checked = m_adapter.getCheckedItems();
                            if (m_ingredientAdapter != null)
                                checked.addAll(m_ingredientAdapter.getCheckedItems());
                            outState.putIntegerArrayList("delete_lines_checked", checked);
                        }
                    }
                }
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Every result goes through the delayed path below rather than being handled here.
        scheduleDelayedActivityResult(requestCode, resultCode, data);
    }

    /**
     * Dispatches a returned activity result by request code. Camera and gallery picks add a photo,
     * fix and edit results reload the recipe, a split title result switches the prompt to
     * split-again mode, a gallery return redraws the photo, and a failed share shows a toast.
     */
    public void scheduleDelayedActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        Handler handler = new Handler();
        // Results are handled 500 ms later, not at once. If the fragment has no activity by then,
        // the same work is posted again every 500 ms until one is attached or the fragment has
        // been destroyed.
        handler.postDelayed(new Runnable()
        {
            public void run()
            {
                if (getActivity() == null)
                {
                    if (!m_destroyed)
                        scheduleDelayedActivityResult(requestCode, resultCode, data);
                }
                else
                {
                    // A camera shot is already at m_sNewPhoto's path, so no path is passed and the
                    // file is not deleted.
                    if ((requestCode == RequestCodes.TAKE_PICTURE) && (resultCode == Activity.RESULT_OK))
                    {
                        savePhoto(null, false);
                    }
                    else if ((requestCode == RequestCodes.CHOOSE_PICTURE) && (resultCode == Activity.RESULT_OK))
                    {
                        if (data != null)
                        {
                            Uri uri = data.getData();

                            String scheme = uri.getScheme();
                            String filePath = "";
                            boolean deleteFile = false;

                            // content URIs are resolved to a file path through the media columns,
                            // file URIs give their path directly, and other schemes leave filePath
                            // empty so no photo is added.
                            if (scheme.equals("content"))
                            {
                                if (uri.getAuthority().equals("com.android.gallery3d.provider"))
                                {
                                    // use the com.google provider, not the com.android provider.
                                    Uri.Builder builder = uri.buildUpon();
                                    builder.encodedAuthority("com.google.android.gallery3d.provider");
                                    uri = builder.build();
                                }

                                String[] filePathColumn =
                                {
                                    MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE
                                };

                                // The query can return null, and the DATA column can hold null;
                                // either way filePath ends up null or empty and the stream is
                                // copied below instead.
                                Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
                                if (cursor != null)
                                {
                                    // Move to first row
                                    cursor.moveToFirst();

                                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                    filePath = cursor.getString(columnIndex);
                                    columnIndex = cursor.getColumnIndex(filePathColumn[1]);
                                    String mimeType = cursor.getString(columnIndex);
                                    cursor.close();
                                }
                                if ((filePath == null) || (filePath.length() == 0))
                                {
                                    // No file path available, so copy the content stream to a temporary file.
                                    InputStream is = null;
                                    FileChannel destChannel = null;
                                    try
                                    {
                                        String path = null;
                                        // The copy gets a random UUID name with .jpg added, under
                                        // the external directory from PermissionManager.
                                        path = PermissionManager.getExternalDirectory() + UUID.randomUUID().toString() + ".jpg";
                                        is = getActivity().getContentResolver().openInputStream(uri);
                                        File pic = new File(path);
                                        pic.getParentFile().mkdirs();
                                        destChannel = new FileOutputStream(pic).getChannel();
                                        ReadableByteChannel sourceChannel = Channels.newChannel(is);
                                        long totalBytesXfered = 0;
                                        // Copies in chunks of up to 2000 bytes, each written at
                                        // the next file offset, until a call moves nothing. A
                                        // 5000-byte image is copied as 2000, 2000 and 1000 bytes,
                                        // then a transfer of 0 ends the loop.
                                        while (true)
                                        {
                                            long bytesXfered = destChannel.transferFrom(sourceChannel, totalBytesXfered, 2000);
                                            totalBytesXfered += bytesXfered;
                                            if( bytesXfered == 0 )
                                                break;
                                        }
                                        destChannel.close();
                                        sourceChannel.close();
                                        is.close();
                                        filePath = path;
                                        // This copy is only a temporary file, so SavePhoto deletes
                                        // it after processing.
                                        deleteFile = true;
                                    }
                                    catch (FileNotFoundException e)
                                    {
                                        Log.e(LOG_TAG, "Unable to retrieve image", e);
                                    }
                                    catch (IOException e)
                                    {
                                        Log.e(LOG_TAG, "Unable to retrieve image", e);
                                    }
                                    finally
                                    {
                                        // Closing again is harmless when the try block already
                                        // closed these; this covers the paths that threw before
                                        // reaching those calls.
                                        try
                                        {
                                            if (destChannel != null)
                                                destChannel.close();
                                            if (is != null)
                                                is.close();
                                        }
                                        catch (IOException e)
                                        {
                                            Log.w(LOG_TAG, e);
                                        }
                                    }
                                }
                            }
                            else if (scheme.equals("file"))
                            {
                                filePath = uri.getPath();
                            }

                            // Nothing is saved when neither the lookup nor the copy produced a
                            // path.
                            if ((filePath != null) && (filePath.length() > 0))
                            {
                                savePhoto(filePath, deleteFile);
                            }
                        }
                    }
                    else if (requestCode == 9)
                    {
                        m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipe.getId());
                        setupDetails();
                    }
                    else if (requestCode == RequestCodes.FIX_TYPES)
                    {
                        // After fixing types the recipe is read again and the step-by-step view,
                        // header, details and list are all refreshed.
                        setStepByStepReload();
                        m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipe.getId());
                        setupHeader();
                        setupDetails();
                        m_adapter.notifyDataSetChanged();
                    }
                    else if (requestCode == RequestCodes.CHANGE_TITLE_SPLIT)
                    {
                        String recipeName = "Your recipe";
                        if (data != null)
                        {
                            String strTitle = data.getStringExtra("com.cheftap.recipe_title");
                            if ((strTitle != null) && (strTitle.length() > 0))
                                recipeName = strTitle;
                        }
                        Toast.makeText(getActivity(), recipeName + getString(R.string.import_web_assist_split_recipe_toast), Toast.LENGTH_LONG).show();
                        // The prompt buttons become split again and done; done hides the prompt,
                        // clears the radio choice, saves and finishes the activity.
                        Button button = (Button) m_rootView.findViewById(R.id.inline_prompt_go);
                        button.setText(R.string.button_text_split_again);
                        button.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                splitRecipe();
                            }
                        });
                        Button button1 = (Button) m_rootView.findViewById(R.id.inline_prompt_cancel);
                        button1.setText(R.string.button_text_done);
                        button1.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                m_rootView.findViewById(R.id.recipe_display_prompt).setVisibility(View.GONE);
                                m_adapter.clearRadioPosition();
                                ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
                                getActivity().finish();
                            }
                        });
                        reloadList();
                        // The radios stay visible so the user can pick the next split point right
                        // away.
                        m_adapter.setRadioVisible(true);
                    }
                    else if ((requestCode == RequestCodes.EDIT_RECIPE) && (resultCode == Activity.RESULT_OK))
                    {
                        // Only a successful edit reloads; a cancelled edit leaves the screen as it
                        // was.
                        m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipe.getId());
                        setupHeader();
                        reloadList();
                        setStepByStepReload();
                    }
                    else if (requestCode == RequestCodes.SHOW_GALLERY)
                    {
                        // The gallery may have changed the main photo, so the recipe is read again
                        // before redrawing it.
                        m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipe.getId());
                        reloadPhoto();
                    }
                    else if ((requestCode == RequestCodes.APP_INVITE_SHARE_RECIPE) && (resultCode != Activity.RESULT_OK))
                    {
                        // Only a failed or cancelled invite is reported; a sent invite needs no
                        // action.
                        Toast.makeText(getContext(), R.string.share_recipe_send_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }, 500);
    }

    /**
     * Shows a non-cancelable progress dialog, then hands the path and delete flag to SavePhoto on
     * the thread pool. A null path means the photo came from the camera. The flag travels as the
     * string true or false because the task takes String parameters.
     */
    private void savePhoto(String path, boolean deleteFile)
    {
        m_progress = new ProgressDialog(getActivity());
        m_progress.setMessage("Adding picture...");
        m_progress.setCancelable(false);
        m_progress.show();
        try
        {
            ChefTapApp.tracker.trackEvent("Pictures", "Existing", m_recipe.getSourceURL(), 0);
        }
        catch (Throwable tr)
        {
            Log.w(LOG_TAG, tr);
        }
        new SavePhoto(getActivity()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path, deleteFile ? "true" : "false");
    }

    /**
     * Processes m_sNewPhoto off the main thread, attaches it to the recipe and saves the recipe
     * without its items, then refreshes the header and closes the progress dialog on the main
     * thread.
     */
    private class SavePhoto extends AsyncTask<String, Void, Void>
    {
        /**
         * Context captured when the task is created and used for the database save.
         */
        Context m_context = null;
        public SavePhoto(Context context)
        {
            m_context = context;
        }

        @Override
        protected Void doInBackground(String... params)
        {
            String path = null;
            boolean deleteFile = false;
            if (params != null)
            {
                path = params[0];
                // A null second parameter counts as false, so the file is kept.
                if (params[1] == null)
                    deleteFile = false;
                else
                    deleteFile = params[1].equals("true");
            }
            // Creates a new photo when addPhoto has not reserved one.
            if (m_sNewPhoto == null)
                m_sNewPhoto = m_recipe.getNewPhoto();
            if (path != null)
            {
                m_sNewPhoto.processNewPhoto(getActivity(), params[0]);
            }
            else
            {
                // Photo was taken from camera (no path).
                m_sNewPhoto.processNewPhoto(getActivity());
            }
            m_recipe.addPhoto(m_sNewPhoto);
            ChefTapDBAdapter.getInstance(m_context).saveRecipeNoItems(m_recipe);
            // Only temporary copies made from content streams are flagged, and they are deleted
            // after processing has read them.
            if (deleteFile)
            {
                File deleteMe = new File(path);
                deleteMe.delete();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            setupHeader();
            m_progress.cancel();
            // Clearing the shared photo makes the next addPhoto start with a fresh one.
            m_sNewPhoto = null;
        }
    }

    /**
     * Redraws the main photo at full width and half the screen height: a screen 1920 pixels tall
     * gives a 960-pixel-tall image. With no photo, or a path of one character or less, the
     * placeholder is shown and the size is left as it was.
     */
    private void reloadPhoto()
    {
        if (m_recipe != null)
        {
            Photo photo = m_recipe.getMainPhoto();
            String strPhotoPath = null;
            Point screenSize = new Point();
            ((WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
            m_viewPhoto = (ImageView) m_parallaxHeader.findViewById(R.id.recipe_display_image);
            if (photo != null)
            {
                strPhotoPath = photo.getPath();
                if ((strPhotoPath != null) && (strPhotoPath.length() > 1))
                {
                    m_viewPhoto.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int)(screenSize.y * 0.5)));
                    m_viewPhoto.setImageDrawable(PhotoCache.getMain(m_recipe.getMainPhoto()));
                }
                else
                {
                    m_viewPhoto.setImageResource(R.drawable.placeholder_image);
                }
            }
            else
            {
                m_viewPhoto.setImageResource(R.drawable.placeholder_image);
            }
        }
    }

    /**
     * Rebuilds the adapters' contents from m_recipe and then refreshes both headers. Each adapter
     * keeps its current hide-non-entities state by reading it and passing it straight back before
     * remapping its display. In landscape the steps adapter is set to steps only again and the
     * ingredients adapter to ingredients only.
     */
    private void reloadList()
    {
        if (m_recipeList != null)
        {
            m_adapter.setRecipe(m_recipe);
            // Reading the state and passing it back unchanged keeps hidden lines hidden, or shown
            // lines shown, across the remap.
            boolean missingText = m_adapter.nonEntitiesHidden();
            m_adapter.hideNonEntities(missingText);
            m_adapter.mapDisplay();
            m_adapter.notifyDataSetChanged();
        }
        if (m_ingredientList != null)
        {
            m_ingredientAdapter.setRecipe(m_recipe);
            m_ingredientAdapter.setIngredientsOnly(true);
            m_ingredientAdapter.mapDisplay();
            m_ingredientAdapter.notifyDataSetChanged();
        }
        if (m_stepList != null)
        {
            m_adapter.setRecipe(m_recipe);
            boolean missingText = m_adapter.nonEntitiesHidden();
            m_adapter.hideNonEntities(missingText);
            m_adapter.setStepsOnly(true);
            m_adapter.mapDisplay();
            m_adapter.notifyDataSetChanged();
        }
        setupHeader();
        setupDetails();
    }

    /**
     * Mirrors the import status broadcast into MainActivity's shared static flag and redraws the
     * headers only when the flag actually changes.
     */
    BroadcastReceiver m_importStatusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean oldStatus = MainActivity.m_sIsImporting;
            MainActivity.m_sIsImporting = intent.getBooleanExtra("com.cheftap.is_importing", false);
            if (oldStatus != MainActivity.m_sIsImporting)
            {
                setupHeader();
                setupDetails();
            }
        }
    };

    /**
     * Drives the scale progress dialog. Each broadcast with a current line updates the message,
     * creating the dialog when needed; the finished broadcast reloads the recipe, rebuilds the
     * lists, warns about failed lines and closes the dialog.
     */
    BroadcastReceiver m_scaleProgressReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String curLine = intent.getStringExtra("com.cheftap.scale_progress_current_line");
            if (curLine != null)
            {
                if(m_scaleProgress == null)
                {
                    m_scaleProgress = new ThemedProgressDialog(new ContextThemeWrapper(getActivity(), R.style.Theme_ChefTap_Dialog_Alert));
                    m_scaleProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    m_scaleProgress.setTitle(R.string.scale_recipe_progress_title);
                    m_scaleProgress.setCancelable(false);
                    m_scaleProgress.show();
                }
                m_scaleProgress.setMessage(String.format(getActivity().getString(R.string.scale_recipe_progress_message), curLine));
            }
            boolean finished = intent.getBooleanExtra("com.cheftap.scale_progress_finished", false);
            if (finished)
            {
                m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipe.getId());
                reloadList();
                ArrayList<ClassResult> items = m_recipe.getScaledRecipe();
                if ((items != null) && (items.size() > 0))
                {
                    boolean failFound = false;
                    for (ClassResult cr : items)
                    {
                        // One scaled line with a confidence of 0 is enough to show the
                        // errors-found dialog once.
                        if (cr.getConfidence() == 0)
                        {
                            failFound = true;
                            break;
                        }
                    }
                    if (failFound)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.scale_recipe_errors_found_title);
                        builder.setMessage(Html.fromHtml(getResources().getString(R.string.scale_recipe_errors_found_body)));
                        builder.setNeutralButton(R.string.button_text_ok, null);
                        builder.create().show();
                    }
                }
                if (m_scaleProgress != null)
                    m_scaleProgress.dismiss();
            }
        }
    };

    /**
     * Drives the shop progress dialog. Broadcasts are ignored while no parse is running here,
     * including after the user cancelled one. When parsing finishes, the size of the staging
     * grocery list picks the next step.
     */
    BroadcastReceiver m_shopProgressReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (m_groceryListParser != null) {
                String curLine = intent.getStringExtra("com.cheftap.shop_progress_current_line");
                if (m_shopProgress == null) {
                    m_shopProgress = new ThemedProgressDialog(new ContextThemeWrapper(getActivity(), R.style.Theme_ChefTap_Dialog_Alert));
                    m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    m_shopProgress.setTitle(R.string.shop_recipe_progress_title);
                    m_shopProgress.setCancelable(false);
                    m_shopProgress.show();
                }
                if (curLine != null)
                {
                    // The loading text is shown as it is; any other line is placed into the
                    // progress message format.
                    if (curLine.equalsIgnoreCase(getString(R.string.shoppinglist_detail_loading_progress_body))) {
                        m_shopProgress.setMessage(curLine);
                    } else {
                        m_shopProgress.setMessage(String.format(getString(R.string.shop_recipe_progress_message), curLine));
                    }
                }
                else if (intent.getBooleanExtra("com.cheftap.shop_progress_loading", false))
                {
                    m_shopProgress.setMessage(context.getString(R.string.shop_recipe_progress_loading));
                }
                boolean finished = intent.getBooleanExtra("com.cheftap.shop_progress_finished", false);
                if (finished)
                {
                    if (m_shopProgress != null)
                        m_shopProgress.dismiss();
                    final GroceryList stagingList = ChefTapDBAdapter.getInstance(getActivity()).getGroceryList(GroceryList.STAGING_LIST_NAME, false);
                    // More than one staged item opens AddToGroceryListActivity, exactly one gets a
                    // quick list picker here, and an empty staging list shows nothing.
                    if (stagingList.size() > 1)
                    {
                        Intent addGroceriesIntent = new Intent(getActivity(), AddToGroceryListActivity.class);
                        startActivity(addGroceriesIntent);
                    }
                    else if (stagingList.size() == 1)
                    {
                        // Only one entry, so make it easy!
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.shop_ingredient_add_to_list_title);
                        final GroceryListCollection groceryListCollection = GroceryListCollection.getInstance(getContext());
                        ArrayList<String> items = new ArrayList<>();
                        for (GroceryList groceryList : groceryListCollection.getLists())
                        {
                            items.add(groceryList.getName());
                        }
                        // The extra last entry adds a new store: with three lists, indexes 0 to 2
                        // pick a list and index 3 means new store.
                        items.add(getResources().getString(R.string.add_new_store));
                        builder.setItems(items.toArray(new String[]{}), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                GroceryListCollection groceryListCollection = GroceryListCollection.getInstance(getContext());
                                // The collection is fetched again when the user picks, and its
                                // size marks the new-store entry.
                                if (which == groceryListCollection.size())
                                {
                                    dialog.dismiss();
                                    addNewShop(stagingList.getList().get(0));
                                }
                                else
                                {
                                    // The item is added to the chosen list in memory at once; the
                                    // list is then saved on a pool thread and the header refreshed
                                    // when that finishes.
                                    groceryListCollection.getLists().get(which).add(stagingList.getList().get(0));
                                    AsyncTask<GroceryList, Void, Void> save = new AsyncTask<GroceryList, Void, Void>()
                                    {
                                        @Override
                                        protected Void doInBackground(GroceryList... params)
                                        {
                                            ChefTapDBAdapter.getInstance(getContext()).saveGroceryList(params[0], true);
                                            return null;
                                        }

                                        @Override
                                        protected void onPostExecute(Void aVoid)
                                        {
                                            setupHeader();
                                        }
                                    };
                                    save.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, groceryListCollection.getLists().get(which));
                                    dialog.dismiss();
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.button_text_cancel, null);
                        ThemeUtils.dialogCrowbar(getContext(), builder.create()).show();
                    }
                    // Clearing the parser lets the next shop request start and makes this receiver
                    // ignore further broadcasts.
                    m_groceryListParser = null;
                    setupHeader();
                }
            }
        }
    };

    /**
     * Reverses onResume: unregisters the receivers, stops the ping timer, saves pending metadata
     * and drops the snackbar. Each step is guarded so that one failure, such as a receiver that
     * was never registered, does not skip the rest.
     */
    @Override
    public void onPause()
    {
        try
        {
            getActivity().unregisterReceiver(m_importStatusReceiver);
            getActivity().unregisterReceiver(m_scaleProgressReceiver);
            getActivity().unregisterReceiver(m_shopProgressReceiver);
        }
        catch (Throwable tr)
        {
            Log.w(LOG_TAG, tr);
        }
        try
        {
            m_analyticsTimer.shutdownNow();
        }
        catch (Throwable tr)
        {
            Log.w(LOG_TAG, tr);
        }
        if (m_isDirty)
        {
            ChefTapDBAdapter.getInstance(getActivity()).saveRecipeMeta(m_recipe, false);
            m_isDirty = false;
        }
        // Dismissing runs the snackbar's dismiss callback, so a pending grocery list removal is
        // saved before the screen goes away.
        if (m_snackbar != null)
        {
            m_snackbar.dismiss();
            m_snackbar = null;
        }
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        m_destroyed = true;
        super.onDestroy();
    }

    /**
     * Finishes the activity when no recipe is loaded. Otherwise restarts the ping timer, registers
     * the three receivers, reloads the recipe when the host asks, redraws the photo and header,
     * and shows the radios again for an open split prompt.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (m_recipe == null)
        {
            getActivity().finish();
        }
        else
        {
            // A timer left over from an earlier resume is stopped first, so only one ping schedule
            // runs.
            if (m_analyticsTimer != null)
                m_analyticsTimer.shutdownNow();
            m_analyticsTimer = new ScheduledThreadPoolExecutor(1);
            // Pings at once and then every 60 seconds while the screen stays resumed.
            m_analyticsTimer.scheduleAtFixedRate(new Runnable()
            {
                @Override
                public void run()
                {
                    if (m_recipe != null)
                    {
                        try
                        {
                            ChefTapApp.tracker.trackPageView("RecipeDisplayActivity");
                        }
                        catch (Throwable tr)
                        {
                            Log.w(LOG_TAG, "Google analytics flopped. O_o", tr);
                        }
                    }
                }
            }, 0, 60, TimeUnit.SECONDS);
            try
            {
                getActivity().registerReceiver(m_importStatusReceiver, new IntentFilter("com.tormedor.cheftap.importStatus"));
                getActivity().registerReceiver(m_scaleProgressReceiver, new IntentFilter("com.tormedor.cheftap.scaleProgress"));
                getActivity().registerReceiver(m_shopProgressReceiver, new IntentFilter("com.tormedor.cheftap.shopProgress"));
            }
            catch (Throwable tr)
            {
                Log.w(LOG_TAG, tr);
            }

            RecipeActivity parent = (RecipeActivity)getActivity();
            // recipeTabReload lets RecipeActivity ask for the recipe to be read again and the
            // lists rebuilt.
            if ( (parent != null) && (parent.recipeTabReload()) )
            {
                m_recipe = ChefTapDBAdapter.getInstance(getActivity()).getRecipe(m_recipe.getId());
                reloadList();
            }
            reloadPhoto();
            setupHeader();
            View prompt = m_rootView.findViewById(R.id.recipe_display_prompt);
            // An open prompt stays open across pause and resume; the work under it is saved, and
            // for the split prompt the radios are shown again.
            if (prompt.getVisibility() == View.VISIBLE)
            {
                ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
                String key = (String)prompt.getTag();
                if ( (key != null) && (key.length() > 0) )
                {
                    if (key.equals("split_recipe"))
                    {
                        m_adapter.setRadioVisible(true);
                        if (m_ingredientAdapter != null)
                            m_ingredientAdapter.setRadioVisible(true);
                    }
                    else if (key.equals("delete_lines"))
                    {
                    }
                }
            }
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Inflates only when the edit item is not already there, so the host menu does not get the
     * same items twice.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        if ( menu.findItem(R.id.menu_edit) == null )
        {
            inflater.inflate(R.menu.recipe_display, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Rebuilds the now-cooking submenu from the database each time the menu is prepared, sets the
     * retrieve-missing state and the edit toggle title.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        ArrayList<RecipeListItem> nowCookingList = ChefTapDBAdapter.getInstance(getActivity()).getRecipeListByNowCooking();
        MenuItem nowCooking = menu.findItem(R.id.menu_now_cooking);
        if (nowCooking != null)
        {
            if ( nowCookingList.size() > 0 )
            {
                nowCooking.setVisible(true);
                SubMenu submenu = nowCooking.getSubMenu();
                submenu.clear();
                for (RecipeListItem item : nowCookingList)
                {
                    // Each recipe entry uses its ID's hashCode as item ID and carries an intent
                    // that opens that recipe, since these IDs are not matched in
                    // onOptionsItemSelected.
                    MenuItem subItem = submenu.add(R.id.menu_now_cooking, item.getId().hashCode(), 0, item.getTitle());
                    Intent intent = new Intent(getActivity(), RecipeActivity.class);
                    intent.putExtra("com.cheftap.recipe_id", item.getId());
                    subItem.setIntent(intent);
                }
                // Edit and clear use their string resource IDs as item IDs, which
                // onOptionsItemSelected matches in its case labels.
                submenu.add(R.id.menu_now_cooking, R.string.menu_item_edit, 0, R.string.menu_item_edit);
                submenu.add(R.id.menu_now_cooking, R.string.menu_item_clear, 0, R.string.menu_item_clear);
            }
            else
                nowCooking.setVisible(false);
        }
        if (m_recipe != null)
        {
            // Retrieving missing text is disabled for manually entered recipes.
            if (m_recipe.getImportType() == Recipe.ImportType.MANUAL_ENTRY)
                menu.findItem(R.id.menu_retrieve_missing).setEnabled(false);
        }
        MenuItem toggleEdit = menu.findItem(R.id.menu_toggle_edit);
        if (toggleEdit != null)
        {
            // The title offers the opposite of the current state.
            if(m_editOn)
                toggleEdit.setTitle(R.string.menu_edit_button_menu_off);
            else
                toggleEdit.setTitle(R.string.menu_edit_button_menu_on);
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Explains that a scaled recipe cannot be edited; used by the actions that check for a factor
     * other than 1.
     */
    public void showNoEditDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.scale_recipe_no_edit_title);
        builder.setMessage(R.string.scale_recipe_no_edit_body);
        builder.setNeutralButton(R.string.button_text_ok, null);
        builder.create().show();
    }

    /**
     * Handles the recipe menu. Delete lines, edit and retrieve missing are refused for a scaled
     * recipe. Duplicating is limited to users whose account type is 1, with a confirmation on
     * first use; other users see a go-pro dialog.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.menu_delete_lines:
                if (m_recipe.getScaleFactor() != 1)
                {
                    showNoEditDialog();
                }
                else
                {
                    setDeleteLinesPrompt();
                    // Scrolls whichever list is present back to the top.
                    if (m_recipeList != null)
                        m_recipeList.smoothScrollToPosition(0);
                    else if (m_stepList != null)
                        m_stepList.smoothScrollToPosition(0);
                }
                break;
            case R.id.menu_delete_recipe:
                deleteRecipe();
                break;
            case R.id.menu_duplicate:
                SharedPreferences prefs = new ChefTapPrefs(getContext(), true);
                ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
                UserInfo user = db.getCurrentUser();
                if (user != null && user.getAccountType() == 1)
                {
                    // first_recipe_dup defaults to true and is set to false before the dialog
                    // shows, so the confirmation appears only once even when cancelled.
                    if (prefs.getBoolean("first_recipe_dup", true))
                    {
                        prefs.edit().putBoolean("first_recipe_dup", false).commit();
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.recipe_display_duplicate_recipe_title);
                        builder.setMessage(R.string.recipe_display_duplicate_recipe_body);
                        builder.setPositiveButton(R.string.button_text_duplicate_recipe, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                duplicateRecipe();
                            }
                        });
                        builder.setNegativeButton(R.string.button_text_cancel, null);
                        builder.create().show();
                    }
                    else
                    {
                        duplicateRecipe();
                    }
                }
                else
                {
                    try
                    {
                        ChefTapApp.tracker.trackPageView("GoProDialog/RecipeDuplicator");
                    }
                    catch (Throwable tr)
                    {
                        Log.w(LOG_TAG, tr);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.recipe_display_duplicate_recipe_title);
                    builder.setMessage(R.string.recipe_display_duplicate_recipe_body_not_pro);
                    builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            Server.launchGoProPage(getActivity());
                        }
                    });
                    builder.setNegativeButton(R.string.button_text_cancel, null);
                    builder.create().show();
                }
                break;
            case R.id.menu_edit:
                if (m_recipe.getScaleFactor() != 1)
                {
                    showNoEditDialog();
                }
                else
                {
                    Intent intent = new Intent(this.getActivity(), AddEditRecipeActivity.class);
                    intent.putExtra("com.cheftap.recipe_id", m_recipe.getId());
                    startActivityForResult(intent, RequestCodes.EDIT_RECIPE);
                }
                break;
            case R.id.menu_retrieve_missing:
                if (m_recipe.getScaleFactor() != 1)
                {
                    showNoEditDialog();
                }
                else if ( (m_recipe.getImportType() == Recipe.ImportType.RECOGNIZER) || m_recipe.hasMissingText())
                {
                    // Recognizer imports and recipes with missing text show their hidden lines and
                    // turn tap editing on; other recipes get an explanation dialog.
                    m_adapter.hideNonEntities(false);
                    m_editOn = true;
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.missing_text_dialog_title));
                    builder.setMessage(getString(R.string.missing_text_dialog_body));
                    builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                }
                break;
            case R.id.menu_share:
                m_recipe.share(getActivity());
                break;
            case R.id.menu_text_size:
                showTextSizeDialog();
                break;
            case R.id.menu_toggle_edit:
                if (m_editOn)
                {
                    m_editOn = false;
                    Toast.makeText(getActivity(), R.string.toast_edit_menu_off, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    m_editOn = true;
                    Toast.makeText(getActivity(), R.string.toast_edit_menu_on, Toast.LENGTH_SHORT).show();
                    // Turning editing back on while hidden lines are showing rebuilds the list.
                    if ( (m_adapter != null) && (!m_adapter.nonEntitiesHidden()) )
                        reloadList();
                }
                // commit writes the preference synchronously before returning.
                SharedPreferences.Editor edit = m_prefs.edit();
                edit.putBoolean("edit_menu", m_editOn);
                edit.commit();
                break;
            case R.string.menu_item_clear:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.now_cooking_clear_title);
                builder.setMessage(R.string.now_cooking_clear_body);
                builder.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Clears this recipe's mark in memory and calls the database's
                        // clearNowCooking, then rebuilds the menu.
                        m_recipe.clearNowCooking();
                        ChefTapDBAdapter.getInstance(getActivity()).clearNowCooking();
                        getActivity().invalidateOptionsMenu();
                        dialog.dismiss();
                    }
                });
                builder.setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                break;
            }
            case R.string.menu_item_edit:
            {
                // Switches the recipe list into now-cooking mode, shows it in MainActivity and
                // closes this screen.
                MainActivity.getRecipeListFragment().setNowCooking(true);
                ((MainActivity)MainActivity.getRecipeListFragment().getActivity()).switchContent(MainActivity.getRecipeListFragment());
                getActivity().finish();
                break;
            }
            default:
                // Anything else, including the now-cooking recipe entries, goes to the default
                // handler.
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Copies the stored recipe under a new ID and a new creation time, adds a suffix built from
     * the current user time to its title, saves it and opens it. The parent ID extra makes the new
     * screen show an undo snackbar, handled in init.
     */
    private void duplicateRecipe()
    {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
        Recipe duplicateRecipe = db.getRecipe(m_recipe.getId());
        duplicateRecipe.generateNewId();
        duplicateRecipe.setDateCreated(new DBTime());
        duplicateRecipe.setTitle(duplicateRecipe.getTitle() + getString(R.string.recipe_display_duplicate_recipe_title_suffix, new DBTime().getUserTime()));
        db.saveRecipe(duplicateRecipe);
        Intent duplicateIntent = new Intent(getActivity(), RecipeActivity.class);
        duplicateIntent.putExtra("com.cheftap.recipe_id", duplicateRecipe.getId());
        duplicateIntent.putExtra("com.cheftap.duplicate_recipe_parent", m_recipe.getId());
        startActivity(duplicateIntent);
    }


    /**
     * Shows the inline split prompt and turns on the radio buttons. The tag split_recipe is what
     * onSaveInstanceState, onResume and onBackPressed read to know which prompt is open.
     */
    private void setSplitPrompt()
    {
        final View prompt = m_rootView.findViewById(R.id.recipe_display_prompt);
        prompt.setVisibility(View.VISIBLE);
        prompt.setTag("split_recipe");
        ((TextView)m_rootView.findViewById(R.id.inline_prompt)).setText(R.string.import_web_assist_prompt_split_recipe);
        Button button = (Button)m_rootView.findViewById(R.id.inline_prompt_go);
        button.setText(R.string.button_text_split);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                splitRecipe();
            }
        });
        Button button1 = (Button)m_rootView.findViewById(R.id.inline_prompt_cancel);
        button1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Cancel hides the prompt and the radios and clears the selection.
                prompt.setVisibility(View.GONE);
                m_adapter.clearRadioPosition();
                m_adapter.setRadioVisible(false);
                if (m_ingredientAdapter != null)
                    m_ingredientAdapter.setRadioVisible(false);
            }
        });
        m_adapter.setRadioVisible(true);
        if (m_ingredientAdapter != null)
            m_ingredientAdapter.setRadioVisible(true);
    }

    /**
     * Shows the inline delete prompt with checkboxes. Deleting does not remove lines; it
     * reclassifies them as NON_ENTITY. The cancel button is hidden, so the prompt closes through
     * the delete button or back.
     */
    private void setDeleteLinesPrompt()
    {
        final View prompt = m_rootView.findViewById(R.id.recipe_display_prompt);
        prompt.setVisibility(View.VISIBLE);
        prompt.setTag("delete_lines");
        ((TextView)m_rootView.findViewById(R.id.inline_prompt)).setText(R.string.import_web_assist_prompt_delete);
        m_adapter.setCheckVisible(true);
        if (m_ingredientAdapter != null)
            m_ingredientAdapter.setCheckVisible(true);
        Button button = (Button)m_rootView.findViewById(R.id.inline_prompt_go);
        button.setText(R.string.button_text_delete_selected);
        button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checked positions are applied to getRecipe. Both adapters' checks are applied,
                // and the recipe is saved and reloaded only when at least one line changed.
                ArrayList<Integer> checked = m_adapter.getCheckedItems();
                ArrayList<ClassResult> items = m_recipe.getRecipe();
                boolean changesMade = false;
                if (checked.size() > 0)
                {
                    for (Integer pos : checked)
                    {
                        items.get(pos).setClassification(CLASSES.NON_ENTITY);
                    }
                    m_adapter.clearCheckedItems();
                    m_adapter.notifyDataSetChanged();
                    changesMade = true;
                }
                if (m_ingredientAdapter != null)
                {
                    checked = m_ingredientAdapter.getCheckedItems();
                    if (checked.size() > 0)
                    {
                        for (Integer pos : checked)
                        {
                            items.get(pos).setClassification(CLASSES.NON_ENTITY);
                        }
                        m_ingredientAdapter.clearCheckedItems();
                        m_ingredientAdapter.notifyDataSetChanged();
                        changesMade = true;
                    }
                    m_ingredientAdapter.setCheckVisible(false);
                }
                if (changesMade)
                {
                    ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
                    reloadList();
                }
                // The prompt closes even when nothing was checked.
                m_adapter.setCheckVisible(false);
                prompt.setVisibility(View.GONE);
            }
        });
        ((Button)m_rootView.findViewById(R.id.inline_prompt_cancel)).setVisibility(View.GONE);
    }

    /**
     * Shows zoom controls that scale the stored text_size by 1.5 per step, kept between 8 and 48,
     * and redraw the header, details, list and step-by-step view after each change.
     */
    private void showTextSizeDialog()
    {
        View textSizeView = View.inflate(getActivity(), R.layout.text_size, null);
        ZoomControls zc = (ZoomControls)textSizeView.findViewById(R.id.zoom_controls);
        zc.setOnZoomInClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences prefs = Preferences.getDefaultSharedPreferences(getActivity(), true);
                SharedPreferences.Editor edit = prefs.edit();
                float size = prefs.getFloat("text_size", Preferences.TEXT_SIZE_DEFAULT);
                // Zooming in from 20 gives 30, then 45, then 48 because of the cap.
                size *= 1.5f;
                if (size > 48f)
                    size = 48f;
                edit.putFloat("text_size", size);
                edit.commit();
                setupHeader();
                setupDetails();
                reloadList();
                setStepByStepReload();
            }
        });
        zc.setOnZoomOutClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                SharedPreferences prefs = Preferences.getDefaultSharedPreferences(getActivity(), true);
                SharedPreferences.Editor edit = prefs.edit();
                float size = prefs.getFloat("text_size", Preferences.TEXT_SIZE_DEFAULT);
                // Zooming out from 12 gives 8, and further steps stay at 8.
                size /= 1.5f;
                if (size < 8f)
                    size = 8f;
                edit.putFloat("text_size", size);
                edit.commit();
                setupHeader();
                setupDetails();
                reloadList();
                setStepByStepReload();
            }
        });
        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
        builder.setView(textSizeView);
        builder.create().show();
    }

    /**
     * Splits the recipe at the chosen radio position. Copies of every line up to and including it,
     * with new IDs, become a new recipe with the same source, and those lines are removed from the
     * current recipe. Copies of up to the first 10 remaining lines are then appended to the new
     * recipe as NON_ENTITY. With 25 lines and position 7, the new recipe gets 8 lines plus 10
     * more, and the current one keeps 17.
     */
    private void splitRecipe()
    {
        int pos = m_adapter.getRadioPosition();
        // -1 means no selection; the ingredients adapter is asked only when the main adapter has
        // none.
        if (pos == -1 & m_ingredientAdapter != null)
            pos = m_ingredientAdapter.getRadioPosition();
        if (pos > -1)
        {
            Recipe recipe = new Recipe();
            recipe.setSourceURL(m_recipe.getSourceURL());
            ArrayList<ClassResult> items = new ArrayList<ClassResult>();
            List<ClassResult> newItems = m_recipe.getRecipe().subList(0, pos + 1);
            for (ClassResult cr : newItems)
            {
                ClassResult copy = new ClassResult(cr);
                copy.generateNewId();
                items.add(copy);
            }
            // Clearing the subList view removes those lines from the list getRecipe returned.
            newItems.clear();
            int end = m_recipe.getRecipe().size();
            if (end > 10)
                end = 10;
            // end is capped at 10, so a shorter remainder is copied whole: with 6 lines left, all
            // 6 are copied.
            List<ClassResult> extraItems = m_recipe.getRecipe().subList(0, end);
            for (ClassResult cr : extraItems)
            {
                ClassResult copy = new ClassResult(cr);
                copy.generateNewId();
                copy.setClassification(CLASSES.NON_ENTITY);
                items.add(copy);
            }
            recipe.setRecipe(items);
            ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(recipe);
            ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
            reloadList();
            m_adapter.setRadioVisible(true);
            if (m_ingredientAdapter != null)
                m_ingredientAdapter.setRadioVisible(true);
        }
    }

    /**
     * Asks before deleting; OK deletes the recipe and finishes the activity.
     */
    private void deleteRecipe()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.delete_recipe_title));
        builder.setMessage(String.format(getString(R.string.delete_recipe_message), m_recipe.getTitle()));
        builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                ChefTapDBAdapter.getInstance(getActivity()).deleteRecipe(m_recipe);
                getActivity().finish();
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Trial gate for shopping a whole recipe. On first use the start is recorded, and users
     * without unlimited recipes see a trial notice whose OK starts shopping. After more than 30
     * days, users without unlimited recipes only get the expired dialog.
     */
    private void shopRecipe()
    {
        UserInfo userInfo = ChefTapDBAdapter.getInstance(getActivity()).getCurrentUser();
        if (userInfo == null)
        {
            // If the user doesn't exist yet, create one.
            userInfo = new UserInfo(getActivity());
        }
        if (userInfo.getShopStart() == null)
        {
            userInfo.setShopStart();
            if (!userInfo.unlimitedRecipes())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.shop_recipe_trial_start_title);
                builder.setMessage(R.string.shop_recipe_trial_start_body);
                builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Server.launchGoProPage(getActivity());
                    }
                });
                builder.setNeutralButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startShopRecipe();
                    }
                });
                builder.create().show();
            }
            else
                startShopRecipe();
        }
        else if (userInfo.getShopStart().getSpanDays(new DBTime()) > 30 && !userInfo.unlimitedRecipes())
        {
            // Shows the trial expired dialog.
            isGroceryListEnabled();
        }
        else
        {
            startShopRecipe();
        }
    }

    /**
     * Same trial check, but returns whether grocery lists may be used. It returns false only when
     * the trial began more than 30 days ago and the account is not unlimited; on first use it
     * records the start, may show the notice, and still returns true.
     */
    private boolean isGroceryListEnabled()
    {
        UserInfo userInfo = ChefTapDBAdapter.getInstance(getContext()).getCurrentUser();
        if (userInfo == null)
        {
            // If the user doesn't exist yet, create one.
            userInfo = new UserInfo(getContext());
        }
        if (userInfo.getShopStart() == null)
        {
            userInfo.setShopStart();
            if (!userInfo.unlimitedRecipes())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.shop_recipe_trial_start_title);
                builder.setMessage(R.string.shop_recipe_trial_start_body);
                builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Server.launchGoProPage(getContext());
                    }
                });
                builder.setNeutralButton(R.string.button_text_ok, null);
                builder.create().show();
            }
        }
        else if (userInfo.getShopStart().getSpanDays(new DBTime()) > 30 && !userInfo.unlimitedRecipes())
        {
            try
            {
                ChefTapApp.tracker.trackPageView("GoProDialog/RecipeViewGroceryList");
            }
            catch (Throwable tr)
            {
                Log.w(LOG_TAG, tr);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.shop_recipe_trial_expired_title);
            builder.setMessage(R.string.shop_recipe_trial_expired_body);
            builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Server.launchGoProPage(getContext());
                }
            });
            builder.setNeutralButton(R.string.button_text_no_thanks, null);
            builder.create().show();
            return false;
        }
        return true;
    }

    /**
     * Starts parsing the recipe for the grocery list unless a parse is already running. Progress
     * and the finish come back through m_shopProgressReceiver.
     */
    private void startShopRecipe()
    {
        if (m_groceryListParser == null)
        {
            m_shopProgress = new ThemedProgressDialog(new ContextThemeWrapper(getActivity(), R.style.Theme_ChefTap_Dialog));
            m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_shopProgress.setTitle(R.string.shop_recipe_progress_title);
            m_shopProgress.setCancelable(false);
            m_shopProgress.setButton(ProgressDialog.BUTTON_NEGATIVE,
                                     getString(R.string.button_text_cancel),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             // Cancel only drops the parser reference, so later
                                             // broadcasts are ignored and the next shop request
                                             // can start.
                                             m_groceryListParser = null;
                                         }
                                     });
            ThemeUtils.dialogCrowbar(getContext(), m_shopProgress);
            m_shopProgress.show();
            m_groceryListParser = new GroceryListRecipeParser(getActivity());
            m_groceryListParser.parseRecipe(m_recipe);
        }
    }

    /**
     * Trial gate for shopping one line; the rules match shopRecipe and end in startShopIngredient.
     */
    private void shopIngredient(final ClassResult cr)
    {
        UserInfo userInfo = ChefTapDBAdapter.getInstance(getActivity()).getCurrentUser();
        if (userInfo == null)
        {
            // If the user doesn't exist yet, create one.
            userInfo = new UserInfo(getActivity());
        }
        if (userInfo.getShopStart() == null)
        {
            userInfo.setShopStart();
            if (!userInfo.unlimitedRecipes())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.shop_recipe_trial_start_title);
                builder.setMessage(R.string.shop_recipe_trial_start_body);
                builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Server.launchGoProPage(getActivity());
                    }
                });
                builder.setNeutralButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        startShopIngredient(cr);
                    }
                });
                builder.create().show();
            }
            else
                startShopIngredient(cr);
        }
        else if (userInfo.getShopStart().getSpanDays(new DBTime()) > 30 && !userInfo.unlimitedRecipes())
        {
            try
            {
                ChefTapApp.tracker.trackPageView("GoProDialog/ShopIngredient");
            }
            catch (Throwable tr)
            {
                Log.w(LOG_TAG, tr);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.shop_recipe_trial_expired_title);
            builder.setMessage(R.string.shop_recipe_trial_expired_body);
            builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Server.launchGoProPage(getActivity());
                }
            });
            builder.setNeutralButton(R.string.button_text_no_thanks, null);
            builder.create().show();
        }
        else
        {
            startShopIngredient(cr);
        }
    }

    /**
     * Like startShopRecipe, but parses one line, passed with this recipe's ID.
     */
    private void startShopIngredient(ClassResult cr)
    {
        if (m_groceryListParser == null)
        {
            m_shopProgress = new ThemedProgressDialog(new ContextThemeWrapper(getActivity(), R.style.Theme_ChefTap_Dialog));
            m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_shopProgress.setTitle(R.string.shop_recipe_progress_title);
            m_shopProgress.setCancelable(false);
            m_shopProgress.setButton(ProgressDialog.BUTTON_NEGATIVE,
                                     getString(R.string.button_text_cancel),
                                     new DialogInterface.OnClickListener()
                                     {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which)
                                         {
                                             m_groceryListParser = null;
                                         }
                                     });
            ThemeUtils.dialogCrowbar(getContext(), m_shopProgress);
            m_shopProgress.show();
            m_groceryListParser = new GroceryListRecipeParser(getActivity());
            m_groceryListParser.parseIngredient(cr, m_recipe.getId());
        }
    }

    /**
     * Trial gate for scaling. Unlike shopping, the start is recorded only for accounts without
     * unlimited recipes, and the expired check needs a recorded start. Otherwise
     * ScaleRecipeDialogFragment opens with the current factor, and the choice comes back through
     * onScaleSelected.
     */
    private void scaleRecipe()
    {
        UserInfo userInfo = ChefTapDBAdapter.getInstance(getActivity()).getCurrentUser();
        if (userInfo == null)
        {
            // If the user doesn't exist yet, create one.
            userInfo = new UserInfo(getActivity());
        }
        // An unlimited account with no recorded start skips this branch and the expired one, and
        // goes straight to the scale dialog.
        if ((userInfo.getScaleStart() == null) && !userInfo.unlimitedRecipes())
        {
            userInfo.setScaleStart();
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.scale_recipe_trial_start_title);
            builder.setMessage(R.string.scale_recipe_trial_start_body);
            builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Server.launchGoProPage(getActivity());
                }
            });
            builder.setNeutralButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    ScaleRecipeDialogFragment.newInstance(m_recipe.getScaleFactor()).show(fm, "ScaleRecipeDialogFragment");
                }
            });
            builder.create().show();
        }
        else if ((userInfo.getScaleStart() != null) && (userInfo.getScaleStart().getSpanDays(new DBTime()) > 30) && !userInfo.unlimitedRecipes())
        {
            try
            {
                ChefTapApp.tracker.trackPageView("GoProDialog/ScaleRecipe");
            }
            catch (Throwable tr)
            {
                Log.w(LOG_TAG, tr);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.scale_recipe_trial_expired_title);
            builder.setMessage(R.string.scale_recipe_trial_expired_body);
            builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Server.launchGoProPage(getActivity());
                }
            });
            builder.setNeutralButton(R.string.button_text_no_thanks, null);
            builder.create().show();
        }
        else
        {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            ScaleRecipeDialogFragment.newInstance(m_recipe.getScaleFactor()).show(fm, "ScaleRecipeDialogFragment");
        }
    }

    /**
     * Receives the chosen factor. A positive factor shows the progress dialog and starts scaling;
     * zero or a negative value shows an error whose OK reopens the scale flow.
     */
    @Override
    public void onScaleSelected(float scaleFactor)
    {
        Log.i(LOG_TAG, "Scaled recipe by " + scaleFactor);
        if (scaleFactor > 0)
        {
            // m_scaleProgressReceiver updates and later dismisses this dialog, creating its own
            // only when the field is null.
            m_scaleProgress = new ThemedProgressDialog(new ContextThemeWrapper(getActivity(), R.style.Theme_ChefTap_Dialog));
            m_scaleProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_scaleProgress.setTitle(R.string.scale_recipe_progress_title);
            m_scaleProgress.setCancelable(false);
            m_scaleProgress.show();
            m_recipe.scaleRecipe(getActivity(), scaleFactor);
        }
        else
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.scale_recipe_alert_error_title);
            builder.setMessage(R.string.scale_recipe_alert_error_body);
            builder.setNeutralButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    scaleRecipe();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Back first closes an open prompt and clears every check and radio; failing that it hides
     * non-entity lines that are showing; only otherwise is it left to the activity. Any exception
     * also hands back to the activity.
     */
    @Override
    public boolean onBackPressed()
    {
        boolean handled = true;
        try
        {
            View prompt = m_rootView.findViewById(R.id.recipe_display_prompt);
            if (prompt.getVisibility() == View.VISIBLE)
            {
                prompt.setVisibility(View.GONE);
                m_adapter.setCheckVisible(false);
                m_adapter.clearCheckedItems();
                m_adapter.setRadioVisible(false);
                m_adapter.clearRadioPosition();
                if (m_ingredientAdapter != null)
                {
                    m_ingredientAdapter.setCheckVisible(false);
                    m_ingredientAdapter.clearCheckedItems();
                    m_ingredientAdapter.setRadioVisible(false);
                    m_ingredientAdapter.clearRadioPosition();
                }
                reloadList();
            }
            else if (m_adapter.nonEntitiesHidden() == false)
            {
                m_adapter.hideNonEntities(true);
                reloadList();
            }
            else
                handled = false;
        }
        catch (Throwable tr)
        {
            handled = false;
            Log.e(LOG_TAG, "OnBackPressed()", tr);
        }
        return handled;
    }

    @Override
    public void setActive(boolean active)
    {
    }

    /**
     * Title context menu: item ID 2 is the manual edit entry, and the other entries without a
     * submenu are candidate titles from onCreateContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getGroupId())
        {
        case R.id.recipe_display_title:
            if (item.getItemId() == 2)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.edit_title_header);
                final View dialogView = View.inflate(getActivity(), R.layout.single_edit_box, null);
                m_edit = (EditText)dialogView.findViewById(R.id.edit_box);
                m_edit.setText(m_recipe.getTitle());
                builder.setView(dialogView);

                builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        String title = m_edit.getText().toString().trim();
                        // An empty title is refused with a toast, and nothing is saved.
                        if (title.length() == 0)
                            Toast.makeText(getActivity(), R.string.title_edit_error, Toast.LENGTH_LONG).show();
                        else
                        {
                            try
                            {
                                String label = m_recipe.getSourceURL() + " " + m_recipe.getImportType() + " From: " + m_recipe.getTitle() +
                                        " To: " + title;
                                ChefTapApp.tracker.trackEvent("Edit","Title Manual", label, 0);
                            }
                            catch (Throwable tr)
                            {
                                Log.w(LOG_TAG, "Google analytics flopped. O_o", tr);
                            }
                            m_recipe.setTitle(title);
                            m_recipe.setTitleConfirmed(true);
                            setupHeader();
                            setupDetails();
                            m_adapter.notifyDataSetChanged();
                            ChefTapDBAdapter.getInstance(getActivity()).saveRecipeMeta(m_recipe, false);
                            dialog.dismiss();
                        }
                    }
                });
                builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
            else if (item.hasSubMenu() == false)
            {
                // The tracking label records the source, import type, old title and chosen title
                // before the title is replaced.
                String label = m_recipe.getSourceURL() + " " + m_recipe.getImportType() + " From: " + m_recipe.getTitle() +
                                                         " To: " + item.getTitle().toString();
                try
                {
                    ChefTapApp.tracker.trackEvent("Edit","Title Select", label, 0);
                }
                catch (Throwable tr)
                {
                    Log.w(LOG_TAG, "Google analytics flopped. O_o", tr);
                }
                m_recipe.setTitle(item.getTitle().toString());
                m_recipe.setTitleConfirmed(true);
                ChefTapDBAdapter.getInstance(getActivity()).saveRecipeMeta(m_recipe, false);
                setupHeader();
            }
            break;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Candidate titles are the recipe's titles, then its title headers, then its top ten
     * non-entity lines, each added with item ID 0 in the title group, followed by the manual edit
     * entry with item ID 2.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        switch (v.getId())
        {
        case R.id.recipe_display_title:
            ArrayList<String> titles = m_recipe.getTitles();
            titles.addAll(m_recipe.getTitleHeaders());
            titles.addAll(m_recipe.getTopTenNonEntities());
            SubMenu submenu = menu.addSubMenu(R.id.recipe_display_title, 0, 0, R.string.menu_title_change_choices);
            for (String title : titles)
            {
                submenu.add(R.id.recipe_display_title, 0, 0, title);
            }
            menu.add(R.id.recipe_display_title, 2, 0, R.string.recipe_display_header_title_edit);
            break;
        }
    }

    /**
     * Keeps a single radio choice across both panes: a check in one adapter clears the other. In
     * portrait there is no ingredients adapter and nothing happens.
     */
    @Override
    public void radioChecked(RecipeDisplayAdapter adapter, int position)
    {
        if ((adapter == m_adapter) && (m_ingredientAdapter != null))
        {
            m_ingredientAdapter.clearRadioPosition();
            m_ingredientAdapter.notifyDataSetChanged();
        }
        else if (adapter == m_ingredientAdapter)
        {
            m_adapter.clearRadioPosition();
            m_adapter.notifyDataSetChanged();
        }
    }

    /**
     * Handles taps on recipe lines. For a scaled recipe only ingredients can be edited, through
     * EditScaledIngredientFragment. With editing off, three quick taps on one line offer to turn
     * it on. Otherwise an edit menu opens for the tapped line, with one option per class plus
     * merge, split, shop, title and delete.
     */
    private class ClickListener implements RecipeDisplayAdapter.OnItemClickListener
    {
        /**
         * Counting state belongs to each listener, so each list counts its taps separately.
         */
        private long m_clickTimestamp = System.currentTimeMillis();
        private int  m_clickCount     = 0;
        private int  m_position       = -1;
        private RecipeDisplayAdapter m_adapter = null;

        @Override
        public void onItemClick(RecipeDisplayAdapter adapter, int position)
        {
            if (m_recipe.getScaleFactor() != 1)
            {
                // xlateListPosition turns the adapter position into an index into
                // getDisplayRecipe.
                int recipeItem = adapter.xlateListPosition(position);
                final ClassResult cr = m_recipe.getDisplayRecipe().get(recipeItem);
                if (cr.getClassification() == CLASSES.INGREDIENTS)
                {
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    EditScaledIngredientFragment scaleDialog =
                            EditScaledIngredientFragment.newInstance(m_recipe.getId(), cr.getId());
                    scaleDialog.show(fm, "EditScaledIngredientFragment");
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.scale_recipe_no_edit_title);
                    builder.setMessage(R.string.scale_recipe_no_edit_body);
                    builder.setNeutralButton(R.string.button_text_ok, null);
                    builder.create().show();
                }
            }
            else if (m_editOn == false)
            {
                // Counting stops at 3, so once the dialog has been offered this listener ignores
                // further taps while editing stays off.
                if (m_clickCount <= 2)
                {
                    long now = System.currentTimeMillis();
                    if ((m_clickCount == 0) || ((now - m_clickTimestamp) > 8000) || (m_position != position))
                    {
                        m_clickCount = 1;
                        m_clickTimestamp = now;
                        m_position = position;
                    }
                    else
                    {
                        if (m_clickCount == 1)
                        {
                            m_clickCount++;
                        }
                        else if (m_clickCount == 2)
                        {
                            ++m_clickCount;
                            m_adapter = adapter;
                            m_position = position;
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(R.string.edit_menu_dialog_title);
                            builder.setMessage(R.string.edit_menu_dialog_body);
                            builder.setPositiveButton(R.string.button_text_yes, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Yes turns editing on and replays the tap, which now takes
                                    // the edit branch.
                                    m_editOn = true;
                                    getActivity().invalidateOptionsMenu();
                                    onItemClick(m_adapter, m_position);
                                }
                            });
                            builder.setNegativeButton(R.string.button_text_no, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    }
                }
            }
            else
            {
                try
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    final View dialogView = View.inflate(getActivity(), R.layout.add_recipe_import_web_assist_menu, null);
                    builder.setView(dialogView);
                    final int recipeItem = adapter.xlateListPosition(position);
                    String text = m_recipe.getDisplayRecipe().get(recipeItem).getText();
                    String titleText;
                    int len;
                    // The dialog title shows at most 25 characters followed by ...: a 40-character
                    // line shows its first 25, a 10-character line shows all 10.
                    if (text.length() > 25)
                        len = 25;
                    else
                        len = text.length();
                    titleText = text.substring(0, len) + "...";
                    builder.setTitle(String.format(getString(R.string.menu_recipe_item_context_title), titleText));

                    final Dialog menu = builder.create();
                    menu.setOnShowListener(new DialogInterface.OnShowListener()
                    {
                        @Override
                        public void onShow(DialogInterface dialog)
                        {
                            ThemeUtils.dialogCrowbar(getActivity(), menu);
                        }
                    });
                    TextView itemText;
                    ClassResult.CLASSES itemClass = m_recipe.getDisplayRecipe().get(recipeItem).getClassification();
                    // Marks the row of the current class with its current label; classes other
                    // than these get no label.
                    switch (itemClass)
                    {
                        case ING_HEADER:
                        case STEP_HEADER:
                            itemText = (TextView) dialogView.findViewById(R.id.item_group);
                            itemText.setText(R.string.menu_recipe_item_group_current);
                            break;
                        case INGREDIENTS:
                            itemText = (TextView) dialogView.findViewById(R.id.item_ingredient);
                            itemText.setText(R.string.menu_recipe_item_ingredient_current);
                            break;
                        case PREPTIME_YIELD:
                            itemText = (TextView) dialogView.findViewById(R.id.item_preptime);
                            itemText.setText(R.string.menu_recipe_item_preptime_yield_current);
                            break;
                        case STEPS:
                            itemText = (TextView) dialogView.findViewById(R.id.item_step);
                            itemText.setText(R.string.menu_recipe_item_step_current);
                            break;
                    }
                    // The option for the current class is highlighted with the step background
                    // colour.
                    LinearLayout item = (LinearLayout) dialogView.findViewById(R.id.import_assist_menu_ingredient);
                    if (itemClass == ClassResult.CLASSES.INGREDIENTS)
                    {
                        item.setBackgroundResource(R.color.ct_step_bg);
                    }
                    item.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            makeThisA(recipeItem, CLASSES.INGREDIENTS);
                            menu.dismiss();
                        }
                    });

                    LinearLayout item1 = (LinearLayout) dialogView.findViewById(R.id.import_assist_menu_step);
                    if (itemClass == ClassResult.CLASSES.STEPS)
                    {
                        item1.setBackgroundResource(R.color.ct_step_bg);
                    }
                    item1.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            makeThisA(recipeItem, CLASSES.STEPS);
                            menu.dismiss();
                        }
                    });

                    LinearLayout item2 = (LinearLayout) dialogView.findViewById(R.id.import_assist_menu_group);
                    if (itemClass == ClassResult.CLASSES.ING_HEADER || itemClass == ClassResult.CLASSES.STEP_HEADER)
                    {
                        item2.setBackgroundResource(R.color.ct_step_bg);
                    }
                    item2.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // A group header becomes an ingredient header when the next line is an
                            // ingredient or an ingredient header, and a step header otherwise,
                            // including when this is the last line.
                            ArrayList<ClassResult> recipe = m_recipe.getDisplayRecipe();
                            if ((recipeItem + 1) < recipe.size())
                            {
                                switch (recipe.get(recipeItem + 1).getClassification())
                                {
                                    case ING_HEADER:
                                    case INGREDIENTS:
                                        makeThisA(recipeItem, CLASSES.ING_HEADER);
                                        break;
                                    default:
                                        makeThisA(recipeItem, CLASSES.STEP_HEADER);
                                }
                            }
                            else
                            {
                                makeThisA(recipeItem, CLASSES.STEP_HEADER);
                            }
                            menu.dismiss();
                        }
                    });

                    LinearLayout item3 = (LinearLayout) dialogView.findViewById(R.id.import_assist_menu_preptime);
                    if (itemClass == ClassResult.CLASSES.PREPTIME_YIELD)
                    {
                        item3.setBackgroundResource(R.color.ct_step_bg);
                    }
                    item3.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            makeThisA(recipeItem, CLASSES.PREPTIME_YIELD);
                            menu.dismiss();
                        }
                    });

                    LinearLayout item4 = (LinearLayout) dialogView.findViewById(R.id.import_assist_menu_shop);
                    item4.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // The line is looked up again when the option is pressed.
                            shopIngredient(m_recipe.getDisplayRecipe().get(recipeItem));
                            menu.dismiss();
                        }
                    });

                    LinearLayout item5 = (LinearLayout) dialogView.findViewById(R.id.import_assist_menu_extra);
                    item5.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setTitle(getString(R.string.delete_recipe_item));
                            builder.setMessage(R.string.delete_recipe_item_message);
                            builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    makeThisA(recipeItem, CLASSES.NON_ENTITY);
                                    menu.dismiss();
                                }
                            });
                            builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                        }
                    });

                    LinearLayout item6 = (LinearLayout) dialogView.findViewById(R.id.import_assist_menu_title);
                    item6.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Uses the line as the recipe title: it is reclassified as a title,
                            // then the text at the same index of getRecipe becomes the confirmed
                            // title.
                            makeThisA(recipeItem, CLASSES.TITLES);
                            String recipeName = m_recipe.getRecipe().get(recipeItem).getText();
                            String label = m_recipe.getSourceURL() + " " + m_recipe.getImportType() + " From: " + m_recipe.getTitle() +
                                    " To: " + recipeName;
                            try
                            {
                                ChefTapApp.tracker.trackEvent("Edit","Title Manual", label, 0);
                            }
                            catch (Throwable tr)
                            {
                                Log.w(LOG_TAG, "Google analytics flopped. O_o", tr);
                            }
                            m_recipe.setTitle(recipeName);
                            m_recipe.setTitleConfirmed(true);
                            ChefTapDBAdapter.getInstance(getActivity()).saveRecipeMeta(m_recipe, false);
                            setupHeader();
                            setupDetails();
                            reloadList();
                            menu.dismiss();
                        }
                    });

                    LinearLayout item7 = (LinearLayout) dialogView.findViewById(R.id.import_assist_menu_previous);
                    item7.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            ArrayList<ClassResult> recipe = m_recipe.getDisplayRecipe();
                            ClassResult.CLASSES prevItemClass;
                            if (recipeItem > 0)
                            {
                                int prevItemIdx = recipeItem - 1;
                                for (prevItemClass = recipe.get(prevItemIdx).getClassification();
                                     (prevItemClass != ClassResult.CLASSES.ING_HEADER) &&
                                     (prevItemClass != ClassResult.CLASSES.INGREDIENTS) &&
                                     (prevItemClass != ClassResult.CLASSES.STEP_HEADER) &&
                                     (prevItemClass != ClassResult.CLASSES.STEPS);
                                     prevItemClass = recipe.get(prevItemIdx).getClassification())
                                {
                                    if (--prevItemIdx == -1)
                                        break;
                                }
                                if (prevItemIdx != -1)
                                {
                                    // Removing recipeItem first does not shift prevItemIdx, which
                                    // is smaller.
                                    ClassResult classItem = recipe.remove(recipeItem);
                                    recipe.get(prevItemIdx).setText(recipe.get(prevItemIdx).getText() + " " + classItem.getText());
                                    synchronized (ChefTapDBAdapter.dbLock)
                                    {
                                        ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
                                    }
                                    reloadList();
                                    setStepByStepReload();
                                }
                            }
                            menu.dismiss();
                        }
                    });

                    LinearLayout item8 = (LinearLayout) dialogView.findViewById(R.id.import_assist_menu_next);
                    item8.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // Merges the nearest later ingredient, step or header line into this
                            // one, skipping other classes, and removes it. For the last line, or
                            // when no such line follows, nothing changes.
                            ArrayList<ClassResult> recipe = m_recipe.getDisplayRecipe();
                            ClassResult.CLASSES nextItemClass;
                            if (recipeItem >= 0)
                            {
                                int nextItemIdx = recipeItem + 1;
                                if ( nextItemIdx >= recipe.size() )
                                    return;
                                for (nextItemClass = recipe.get(nextItemIdx).getClassification();
                                     (nextItemClass != ClassResult.CLASSES.ING_HEADER) &&
                                     (nextItemClass != ClassResult.CLASSES.INGREDIENTS) &&
                                     (nextItemClass != ClassResult.CLASSES.STEP_HEADER) &&
                                     (nextItemClass != ClassResult.CLASSES.STEPS);
                                     nextItemClass = recipe.get(nextItemIdx).getClassification())
                                {
                                    if (++nextItemIdx == recipe.size())
                                        break;
                                }
                                if (nextItemIdx != recipe.size())
                                {
                                    // The removed index is after recipeItem, so recipeItem still
                                    // points at the same line.
                                    ClassResult classItem = recipe.remove(nextItemIdx);
                                    recipe.get(recipeItem).setText(recipe.get(recipeItem).getText() + " " + classItem.getText());
                                    ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
                                    reloadList();
                                    setStepByStepReload();
                                }
                            }
                            menu.dismiss();
                        }
                    });

                    LinearLayout item9 = (LinearLayout) dialogView.findViewById(R.id.import_assist_menu_split);
                    item9.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            String type = m_recipe.getDisplayRecipe().get(recipeItem).getClassificationString();
                            builder.setTitle(String.format(getString(R.string.split_text_header), type));
                            final View dialogView = View.inflate(getActivity(), R.layout.single_edit_box, null);
                            TextView instructions = (TextView) dialogView.findViewById(R.id.instructions);
                            instructions.setText(String.format(getString(R.string.import_web_assist_split_instructions), type));
                            instructions.setVisibility(View.VISIBLE);
                            m_edit = (EditText) dialogView.findViewById(R.id.edit_box);
                            m_edit.setText(m_recipe.getRecipe().get(recipeItem).getText());
                            // m_position keeps the line's index for the OK handler, which advances
                            // it as it inserts lines.
                            m_position = recipeItem;
                            builder.setView(dialogView);

                            builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Empty text closes the dialog without changing anything.
                                    String title = m_edit.getText().toString().trim();
                                    if (title.length() == 0)
                                        dialog.dismiss();
                                    else
                                    {
                                        try
                                        {
                                            ChefTapApp.tracker.trackPageView("SplitTextActivity");
                                        }
                                        catch (Throwable tr)
                                        {
                                            Log.w(LOG_TAG, tr);
                                        }
                                        String strText = m_edit.getText().toString().trim();
                                        // Each line of the edit becomes its own item with the
                                        // original class, inserted where the old item was:
                                        // splitting item 4 into three lines gives items 4, 5 and
                                        // 6.
                                        String[] items = strText.trim().split("\n");
                                        ArrayList<ClassResult> recipe = m_recipe.getDisplayRecipe();
                                        ClassResult.CLASSES itemClass = recipe.get(m_position).getClassification();
                                        recipe.remove(m_position);
                                        for (String item : items)
                                        {
                                            recipe.add(m_position++, new ClassResult(item, itemClass, 0.99f));
                                        }

                                        ChefTapDBAdapter.getInstance(getActivity()).saveRecipe(m_recipe);
                                        setStepByStepReload();
                                        reloadList();
                                        dialog.dismiss();
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    dialog.dismiss();
                                }
                            });
                            builder.create().show();
                            menu.dismiss();
                        }
                    });
                    menu.show();
                    // After showing, the window is sized to at most 600 dp wide and 800 dp tall,
                    // within the screen width and the screen height less 50 dp. At density 2 a
                    // 1440 by 2560 screen gives 1200 by 1600 pixels, and a 720 by 1280 screen
                    // gives 720 by 1180.
                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    float limDP = (600 * metrics.density);
                    float maxWidth;
                    if (metrics.widthPixels > limDP)
                        maxWidth = limDP;
                    else
                        maxWidth = metrics.widthPixels;
                    limDP = (800 * metrics.density);
                    float screenAdjust = (metrics.heightPixels - (50 * metrics.density));
                    float maxHeight;
                    if (screenAdjust > limDP)
                        maxHeight = limDP;
                    else
                        maxHeight = screenAdjust;

                    int height = (int) maxHeight;
                    int width = (int) maxWidth;
                    WindowManager.LayoutParams layout = menu.getWindow().getAttributes();
                    layout.height = height;
                    layout.width = width;
                    menu.getWindow().setAttributes(layout);
                }
                catch (Throwable tr)
                {
                    Log.e(LOG_TAG, "Unable to display the edit menu...", tr);
                }
            }
        }
    }

    /**
     * Asks for a store name and puts the staged item on that list. The trial rules match the other
     * shop gates; an expired trial stops here, while on first use the notice shows and the name
     * dialog still opens. A name equal to an existing list's name ignoring case reuses that list,
     * otherwise a new list is made. The list is saved on a pool thread and the header refreshed.
     */
    private void addNewShop(final GroceryListItem groceryListItem)
    {
        UserInfo userInfo = ChefTapDBAdapter.getInstance(getContext()).getCurrentUser();
        if (userInfo == null)
        {
            // If the user doesn't exist yet, create one.
            userInfo = new UserInfo(getContext());
        }
        if (userInfo.getShopStart() == null)
        {
            userInfo.setShopStart();
            if (!userInfo.unlimitedRecipes())
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.shop_recipe_trial_start_title);
                builder.setMessage(R.string.shop_recipe_trial_start_body);
                builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Server.launchGoProPage(getContext());
                    }
                });
                builder.setNeutralButton(R.string.button_text_ok, null);
                builder.create().show();
            }
        }
        else if (userInfo.getShopStart().getSpanDays(new DBTime()) > 30 && !userInfo.unlimitedRecipes())
        {
            try
            {
                ChefTapApp.tracker.trackPageView("GoProDialog/AddNewShop");
            }
            catch (Throwable tr)
            {
                Log.w(LOG_TAG, tr);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.shop_recipe_trial_expired_title);
            builder.setMessage(R.string.shop_recipe_trial_expired_body);
            builder.setPositiveButton(R.string.go_pro, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Server.launchGoProPage(getContext());
                }
            });
            builder.setNeutralButton(R.string.button_text_no_thanks, null);
            builder.create().show();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.add_new_store);
        final View dialogView = View.inflate(getContext(), R.layout.single_edit_box, null);
        final EditText editAddShop = (EditText) dialogView.findViewById(R.id.edit_box);
        builder.setView(dialogView);
        builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                String shopName = editAddShop.getText().toString().trim();
                // An empty name shows a toast and opens this dialog again, running the trial check
                // again too.
                if (shopName.length() == 0)
                {
                    Toast.makeText(getContext(), R.string.add_new_shop_error_toast, Toast.LENGTH_LONG).show();
                    addNewShop(groceryListItem);
                }
                else
                {
                    GroceryListCollection groceryListCollection = GroceryListCollection.getInstance(getContext());
                    GroceryList targetList = null;
                    ArrayList<GroceryList> lists = groceryListCollection.getLists();
                    for (int i = 0; i < lists.size(); i++)
                    {
                        // Names are compared in lower case, so Market and market pick the same
                        // list.
                        if (lists.get(i).getName().toLowerCase().equals(shopName.toLowerCase()))
                        {
                            targetList = lists.get(i);
                            break;
                        }
                    }
                    if (targetList == null)
                    {
                        targetList = new GroceryList(shopName);
                    }
                    targetList.add(groceryListItem);
                    AsyncTask<GroceryList, Void, Void> save = new AsyncTask<GroceryList, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(GroceryList... params)
                        {
                            ChefTapDBAdapter.getInstance(getContext()).saveGroceryList(params[0], true);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid)
                        {
                            setupHeader();
                        }
                    };
                    save.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, targetList);
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.button_text_cancel, null);
        builder.create().show();
    }

    /**
     * Prepares the recipe for sharing as an app invitation. In the background it signs in as the
     * current user and, where missing, asks the server for a public ID and a permalink. Without a
     * stored user it reports success without contacting the server. On success the deep link is
     * the permalink with ctpr set to the public ID.
     */
    private class AppInviteRecipe extends AsyncTask<Void, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Void... params)
        {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
            UserInfo user = db.getCurrentUser();
            if (user != null)
            {
                user.retrieveAccount(getContext());
                Server server = new Server(getContext(), user.username, user.password);
                if (TextUtils.isEmpty(m_recipe.getPublicGuid()))
                    m_recipe = server.makeRecipePublic(m_recipe);
                if (TextUtils.isEmpty(m_recipe.getPermalink()))
                    m_recipe = server.getPermalink(m_recipe);
                // Failure is reported only when both the permalink and the public ID are still
                // empty.
                if (TextUtils.isEmpty(m_recipe.getPermalink()) && TextUtils.isEmpty(m_recipe.getPublicGuid()))
                    return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            if (!success)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.share_recipe_fail_dialog_title);
                builder.setMessage(R.string.share_recipe_fail_dialog_body);
                builder.setPositiveButton(R.string.button_text_ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                    }
                });
                builder.create().show();
            }
            else
            {
                AppInviteInvitation.IntentBuilder builder = new AppInviteInvitation.IntentBuilder(getString(R.string.share_recipe_invitation_title));
                builder.setMessage(String.format(getString(R.string.share_recipe_invitation_body), m_recipe.getTitle()));
                builder.setDeepLink(Uri.parse(m_recipe.getPermalink() + "?ctpr=" + m_recipe.getPublicGuid()));
                builder.setOtherPlatformsTargetApplication(1, "YOUR_OAUTH_CLIENT_ID.apps.googleusercontent.com");
                Photo photo = m_recipe.getMainPhoto();
                Uri photoUri;
                // The invitation image is the main photo's source, or a placeholder image on the
                // server when there is no photo.
                if (photo != null)
                    photoUri = Uri.parse(photo.getSource(getActivity()));
                else
                    photoUri = Uri.parse(Server.SERVER_HOST + "/wp-content/plugins/cheftap-recipe/img/placeholder_image.png");
                builder.setCustomImage(photoUri);
                builder.setCallToActionText(getString(R.string.share_recipe_invitation_call_to_action));
                Intent intent = builder.build();
                // A result that is not OK comes back as APP_INVITE_SHARE_RECIPE and shows a toast.
                startActivityForResult(intent, RequestCodes.APP_INVITE_SHARE_RECIPE);
            }
        }
    }

    /**
     * Deferred action for one entry of the shop chooser, so each entry can capture its own list
     * ID.
     */
    private abstract class ShopMenuAction
    {
        public abstract void execute();
    }
}
