/*
 * Shows the user's food menus in a draggable list whose first row is a fixed "add new" entry, with
 * a detail pane beside the list on layouts that contain a detail container and a dialog otherwise.
 * The activity owns one FoodMenuListViewAdapter, created on the first resume and filled by a
 * background FoodMenuLoader; later changes reload it straight from ChefTapDBAdapter. Adding,
 * deleting with undo, and reordering by drag all save to the database and then refresh the adapter
 * through setupRecyclerView. List rows are shifted by one against the adapter's item list, so row
 * n shows item n-1 and row 0 has no item. Opening a menu and adding a menu both run only after
 * ProFeatureManager reports the menu feature available.
 */
package com.tormedor.cheftap.ui.mealplanning;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.FoodMenuItem;
import com.tormedor.cheftap.ui.BottomNavSelectionListener;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;
import com.tormedor.cheftap.widgets.ChefTapDynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;
import com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter;
import com.nhaarman.listviewanimations.util.Swappable;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * An activity representing a list of Menus. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * show the item details in a {@link MenuDetailDialogFragment}.
 * On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */
public class MenuListActivity extends AppCompatActivity implements
        BottomNavSelectionListener.Listener,
        MenuDetailFragmentListener,
        ChefTapDynamicListView.ChefTapDynamicListViewListener{

    /**
     * Tag handed to ProFeatureManager calls so they can tell which screen made the request.
     */
    private static final String LOG_TAG = "MenuListActivity";

    /**
     * Bundle key under which the selected row position is saved and restored.
     */
    private static final String ARG_SELECTED_POSITION = "arg_selected_positon";
    /**
     * Created lazily by setupRecyclerView on the first resume and reused afterwards; null until
     * then, which the state save and restore methods check for.
     */
    private FoodMenuListViewAdapter         m_adapter = null;
    /**
     * Only the most recent undo snackbar is kept; a new deletion dismisses the previous one first.
     */
    private Snackbar                        m_snackbar = null;
    /**
     * Menu waiting for a possible undo; cleared when undo runs or when the current snackbar is
     * dismissed.
     */
    private FoodMenu                        m_deletedFoodMenu = null;

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private boolean mTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout variant chosen by screen size decides below whether the detail container
        // exists.
        setContentView(R.layout.activity_menu_list);

        getSupportActionBar();

        if (findViewById(R.id.menu_detail_container) != null) {
            // The detail container view will be present only in the
            // large-screen layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;
        }

        // Set up the bottom navigation view
        BottomNavigationView bottomNavView = findViewById(R.id.bottom_navigation);
        // Marks the menus item as the current destination so the listener can react to taps on
        // other items.
        bottomNavView.setOnNavigationItemSelectedListener(
                new BottomNavSelectionListener(this, bottomNavView, R.id.navigation_menus));

        // Runs the menu feature check when the screen opens, before any list content is loaded.
        ProFeatureManager.anonGuard(ProFeatureManager.Type.MENU, this, LOG_TAG);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is built or reloaded on every resume, so changes saved while the activity was
        // in the background show up on return.
        setupRecyclerView();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(m_adapter != null){
            // Saves the row position, which counts the "add new" row, so 1 is the first menu and
            // -1 means nothing selected.
            outState.putInt( ARG_SELECTED_POSITION, m_adapter.getSelected());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if(m_adapter != null){
            // Only takes effect if the adapter already exists; the value then goes through
            // setSelected, which ignores -1 and, in one-pane mode, every position.
            m_adapter.setSelected(savedInstanceState.getInt( ARG_SELECTED_POSITION, -1));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // In one-pane mode every options menu item is removed, so only the two-pane layout shows
        // an options menu.
        if(!mTwoPane) {
            menu.clear();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow is routed to the overridden back handling below.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed(){
        BottomNavigationView bottomNavView = findViewById(R.id.bottom_navigation);
        // The superclass is not called, so back does not finish this activity directly; it selects
        // the recipes item in the bottom navigation and leaves the switch to that navigation's
        // listener.
        bottomNavView.setSelectedItemId(R.id.navigation_recipes);
    }

    /**
     * Brings up a dialog to add  new menu
     */
    private void addNewFoodMenu(){
        // The whole dialog is built inside the callback, so nothing appears when the feature check
        // returns false.
        ProFeatureManager.isAvailable(ProFeatureManager.Type.MENU, this, LOG_TAG,
                new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean isAvailable) {
                        if(isAvailable){
                            AlertDialog.Builder  builder = new AlertDialog.Builder(MenuListActivity.this);

                            builder.setTitle( R.string.add_new_food_menu);

                            final View dialogView= View.inflate(MenuListActivity.this, R.layout.single_edit_box, null);
                            final EditText edittext = dialogView.findViewById(R.id.edit_box) ;

                            builder.setView(dialogView);

                            // The lambda is also the dialog's click handler, so it decides here
                            // whether the dialog closes.
                            builder.setPositiveButton(	R.string.button_text_ok, (dialog, which) -> {
                                String newMenuName = edittext.getText().toString().trim();

                                // A blank or whitespace-only name shows a toast and calls this
                                // method again, which runs the feature check and opens a fresh
                                // dialog.
                                if( newMenuName.length() == 0){
                                    Toast.makeText( MenuListActivity.this, R.string.add_new_menu_error_toast, Toast.LENGTH_LONG).show();
                                    addNewFoodMenu();
                                }
                                else{
                                    // Check for existence
                                    FoodMenu newFoodMenu = null;

                                    // Names are compared after lowercasing both sides, so "Lunch"
                                    // matches an existing "lunch"; if several menus match, the
                                    // last one in the returned list wins and no duplicate is
                                    // created.
                                    for(FoodMenu menu : ChefTapDBAdapter.getInstance( MenuListActivity.this).getFoodMenus(false) ){
                                        if( newMenuName.toLowerCase().equals( menu.getName().toLowerCase() ) ){
                                            newFoodMenu = menu ;
                                        }
                                    }

                                    // A new menu is saved only when no name matched; otherwise the
                                    // existing menu is reused and opened.
                                    if( newFoodMenu == null ){
                                        // If no menu was found, create a new one
                                        newFoodMenu = new FoodMenu(newMenuName);
                                        ChefTapDBAdapter.getInstance( MenuListActivity.this).saveFoodMenu(newFoodMenu);
                                    }

                                    // The refresh must run before selection so that the adapter's
                                    // list already contains a newly saved menu.
                                    setupRecyclerView();

                                    // Select
                                    if (mTwoPane) {
                                        // Selection by object looks the menu up by id, which also
                                        // replaces the detail pane with that menu.
                                        m_adapter.setSelected(newFoodMenu);
                                    } else {
                                        // In one-pane mode the menu opens in a dialog fragment
                                        // keyed by the menu id.
                                        MenuDetailDialogFragment editDialog = MenuDetailDialogFragment.newInstance(newFoodMenu.getId(), MenuListActivity.this);
                                        editDialog.show(MenuListActivity.this.getSupportFragmentManager(), "menuDetailDialogFragment");
                                    }

                                    dialog.dismiss();
                                }
                            });

                            builder.setNegativeButton(R.string.button_text_cancel,(dialog, which) -> {
                                dialog.dismiss();
                            });

                            AlertDialog alertdialog = builder.create();

                            alertdialog.show();

                        }
                    }
                });
    }


    /**
     * Deletes the specified menu
     *
     * Marks the menu as deleted and puts up a snackbar that lets users undo
     *  an accidental deletion
     *
     * @param foodMenu The menu to delete
     */
    protected void deleteFoodMenu(FoodMenu foodMenu){

        // This is a soft delete: the menu is flagged and saved rather than removed, which is what
        // lets undo restore it.
        foodMenu.setDeleted();

        m_deletedFoodMenu = foodMenu;

        ChefTapDBAdapter.getInstance(this).saveFoodMenu(m_deletedFoodMenu);

        // Dismissing the old snackbar first means only the newest deletion can be undone; the
        // earlier one stays deleted.
        if(m_snackbar != null){
            m_snackbar.dismiss();
            m_snackbar = null;
        }

        // Anchored to the activity's root content view so it shows in both layouts.
        m_snackbar = Snackbar.make( findViewById(android.R.id.content),
                getResources().getString(R.string.deleted_x, m_deletedFoodMenu.getName()),
                Snackbar.LENGTH_LONG);

        // Undo clears the flag, saves the menu again and reloads the list so the menu reappears.
        m_snackbar.setAction(R.string.button_text_undo,
                v -> {
                    m_deletedFoodMenu.clearDeleted();

                    ChefTapDBAdapter.getInstance(MenuListActivity.this).saveFoodMenu(m_deletedFoodMenu);

                    m_deletedFoodMenu = null;

                    setupRecyclerView();
                });

        // Compares against the field so that dismissing an older snackbar, for example when a
        // second delete replaces it, does not clear the newer deleted menu.
        m_snackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>(){
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
                if (snackbar == m_snackbar) {
                    m_deletedFoodMenu = null;
                }
            }
        });

        m_snackbar.show();

        // Reloads the list without the deleted menu, then selects row 1, the first remaining menu,
        // which in two-pane mode loads its detail or removes the pane if none are left.
        setupRecyclerView();
        m_adapter.setSelected(1);
    }

    /**
     * Use this method whenever adapter content needs to be added, deleted or reordered
     */
    private void setupRecyclerView() {
        // Recorded before the adapter is created because on the first pass the list is still empty
        // while the loader runs, and that empty list must not remove the detail pane.
        boolean firstLoad = m_adapter == null;
        if(m_adapter == null) {
            m_adapter = new FoodMenuListViewAdapter(this, new ArrayList<>(), mTwoPane);
            final ChefTapDynamicListView dynamicListView = findViewById(R.id.menu_list);
            dynamicListView.enableDragAndDrop();
            // Any completed move redraws the list; positions are saved separately when endDrag is
            // called.
            dynamicListView.setOnItemMovedListener((originalPosition, newPosition) -> m_adapter.notifyDataSetChanged());
            // Drags can start only from views with the grabber id, filtered further by the manager
            // class below.
            dynamicListView.setDraggableManager(new FoodMenuListDraggableManager(R.id.grabber));
            dynamicListView.setListener(this);
            dynamicListView.setAdapter(m_adapter);

            // The first fill happens in the background; the adapter starts empty and the loader
            // replaces its contents when the query finishes.
            new FoodMenuLoader(this, m_adapter).execute();
        }
        else {
            // Later refreshes query the database synchronously on the calling thread with no
            // progress dialog.
            m_adapter.reloadFoodMenus(null);
        }

        // In case we're showing the detail view and the selected menu no longer exists
        if (!firstLoad && m_adapter.getItems().size() == 0) {
            // Reached only after a reload leaves no menus, so a detail pane showing a menu that no
            // longer exists is removed.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_detail_container);

            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            }
        }
    }

    @Override
    public void endDrag() {
        // Called when the list reports the end of a drag; the adapter's list already holds the new
        // order after swapItems.
        List<FoodMenu> foodMenus = m_adapter.getItems();

        for(int i = 0; i < foodMenus.size(); i++){
            // Each menu's ordinal becomes its index, so three menus get 0, 1 and 2, and the order
            // is saved for the next load.
            foodMenus.get(i).setOrdinal(i);
        }

        ChefTapDBAdapter.getInstance(this).saveFoodMenus(foodMenus);
    }

    /**
     * Draggable manager that refuses a drag when its integer argument is zero and otherwise lets
     * the superclass decide, using the view id passed to the constructor.
     */
    public class FoodMenuListDraggableManager extends TouchViewDraggableManager {

        public FoodMenuListDraggableManager(int idRes){
            super(idRes);
        }

        @Override
        public boolean isDraggable(View view, int x, float y, float z) {
            if( x == 0 ){
                return false;
            }

            return super.isDraggable(view, x, y, z);
        }
    }


    @Override
    public void onFoodMenuDeleted(FoodMenu foodMenu) {
        deleteFoodMenu(foodMenu);
    }

    @Override
    public void onAddFoodMenu() {
        addNewFoodMenu();
    }

    @Override
    public void onRefreshFoodMenuList() {
        setupRecyclerView();
    }

    @Override
    public void onBottomNavRefresh() {
        // Called when the already selected menus item is tapped again; the list jumps back to its
        // first row.
        ChefTapDynamicListView view = findViewById(R.id.menu_list);
        view.setSelection(0);

        if(mTwoPane){
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.menu_detail_container);

            // Only a MenuDetailFragment in the detail container is scrolled; any other fragment
            // there is left alone.
            if( fragment instanceof MenuDetailFragment){
                ((MenuDetailFragment) fragment).scrollToTop();
            }
        }
    }


    /**
     * List adapter whose row count is the item count plus one: row 0 is the "add new" entry and
     * row n shows item n-1, so every lookup subtracts one from the row position. Selection state
     * lives here and, in two-pane mode, selecting a row also replaces the activity's detail
     * fragment.
     */
    public static class FoodMenuListViewAdapter extends ExpandableListItemAdapter implements ListAdapter, Swappable {
        static final int MENU_LIST_TYPE_ADD_NEW = 0;
        static final int MENU_LIST_TYPE_CONTENT = 1;

        /**
         * Selected row position including the "add new" offset; -1 means no selection has been
         * made.
         */
        private int m_selectedPosition = -1;

        private final MenuListActivity m_parentActivity;

        private final boolean m_twoPane;

        /**
         * One listener is shared by all rows; it reads the row position from the view tag set
         * during binding.
         */
        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                ProFeatureManager.isAvailable(ProFeatureManager.Type.MENU, m_parentActivity, LOG_TAG,
                        new ProFeatureManager.ProFeatureResult() {
                            @Override
                            public void result(boolean isAvailable) {
                                if (isAvailable) {
                                    // In two-pane mode this selection already loads the detail
                                    // pane; in one-pane mode setSelected returns early and the
                                    // dialog below opens instead.
                                    int position = (Integer) view.getTag();
                                    setSelected(position);
                                    if (position > 0) {
                                        FoodMenu menu = (FoodMenu) getItems().get(position - 1);
                                        if (!m_twoPane) {
                                            MenuDetailDialogFragment editDialog = MenuDetailDialogFragment.newInstance(menu.getId(), m_parentActivity);
                                            editDialog.show(m_parentActivity.getSupportFragmentManager(), "menuDetailDialogFragment");
                                        }
                                    } else {
                                        // Row 0 is the "add new" row, so a tap there opens the
                                        // name dialog rather than a menu.
                                        m_parentActivity.addNewFoodMenu();
                                    }
                                }
                            }
                        });
            }
        };

        FoodMenuListViewAdapter(MenuListActivity parent, List<FoodMenu> items, boolean twoPane) {
            super(parent, items);
            m_parentActivity = parent;
            m_twoPane = twoPane;

            // Row 1, not 0, is the first menu, so an initial non-empty list selects its first
            // menu.
            if(getItems().size() > 0) {
                setSelected(1);
            }
        }

        /**
         * Replaces all items; a null argument makes it query the database itself, while the loader
         * passes its own result instead.
         */
        void reloadFoodMenus(ArrayList<FoodMenu> foodMenus){
            clear();

            if(foodMenus != null){
                addAll(foodMenus);
            }
            else{
                addAll(ChefTapDBAdapter.getInstance(m_parentActivity).getFoodMenus(false));
            }

        }

        int getSelected(){
            return m_selectedPosition;
        }

        void setSelected(int position){
            // -1 is the "no selection" value saved by the activity, so restoring it changes
            // nothing.
            if(position == -1) {
                return;
            }

            //  Only 'Selectable' for twoPane displays
            if(!m_twoPane || position == 0) {
                return;
            }

            m_selectedPosition = position;

            // Redraws rows so that onBindViewHolder applies the new selected state.
            notifyDataSetChanged();

            FoodMenu foodMenu = null;

            int unshiftedPosition = position - 1;

            // An out-of-range row, such as row 4 when only two menus remain after a delete, falls
            // back to the first menu; only an empty list leaves foodMenu null.
            if( (unshiftedPosition == -1  || unshiftedPosition >= getItems().size())){
                if(getItems().size() > 0){
                    foodMenu = (FoodMenu) getItems().get(0);
                }
            }
            else{
                foodMenu = (FoodMenu) getItems().get(unshiftedPosition);
            }
            if (foodMenu != null) {
                Bundle bundle = new Bundle();
                // The detail fragment receives only the menu id under "menu_id" and resolves the
                // menu from it.
                bundle.putString("menu_id", foodMenu.getId());
                MenuDetailFragment fragment = new MenuDetailFragment();
                fragment.setArguments(bundle);
                m_parentActivity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.menu_detail_container, fragment)
                        .commit();
            }
            else {
                // If no menu was currently selected, remove the detail view.
                Fragment fragment = m_parentActivity.getSupportFragmentManager().findFragmentById(R.id.menu_detail_container);
                if (fragment != null) {
                    m_parentActivity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                }
            }
        }

        /**
         * Finds the menu by id ignoring case and converts its index i to row i+1, so the third
         * menu becomes row 3.
         */
        void setSelected(FoodMenu foodMenu){
            for(int i = 0; i < getItems().size(); i++){
                if( ((FoodMenu) getItems().get(i)).getId().equalsIgnoreCase(foodMenu.getId())){
                    setSelected(i + 1);
                }
            }
        }

        @Override
        public boolean hasStableIds() {
            // Stable ids depend on getItemId below returning a value that follows the menu rather
            // than its position.
            return true;
        }

        @Override
        public long getItemId(int position) {
            // Row 0 has no menu, so it returns a fixed value; menu rows use the hash of the menu
            // id.
            if(position == 0){
                // Fixed id for the "add new" row
                return 1631433918;
            }
            else {
                return ((FoodMenu) getItems().get(position - 1)).getId().hashCode();
            }
        }

        @Override
        public void swapItems(int positionOne, int positionTwo) {
            // Row positions are converted to item indexes; a swap involving row 0 or a row past
            // the end is ignored.
            int workingPositionOne = positionOne - 1;
            int workingPositionTwo = positionTwo - 1;
            if(workingPositionOne < 0 || workingPositionOne >= getItems().size()){
                return;
            }
            if(workingPositionTwo < 0 || workingPositionTwo >= getItems().size()){
                return;
            }

            // List.set returns the replaced element, so objectOne holds the first item while the
            // second is copied into its slot.
            final Object objectOne = getItems().set(workingPositionOne, getItem(workingPositionTwo));
            notifyDataSetChanged();
            getItems().set(workingPositionTwo, objectOne);
        }

        @Override
        public int getCount() {
            // The extra row is the "add new" entry at position 0.
            return super.getCount() + 1;
        }

        @Override
        public View getTitleView(int position, View convertView, ViewGroup parent) {
            // A new view holder is created and bound on every call; convertView is not reused.
            FoodMenuListViewAdapter.ViewHolder holder = onCreateViewHolder(parent, getItemViewType(position));
            onBindViewHolder(holder, position);
            return holder.itemView;
        }

        @Override
        public View getContentView(int position, View convertView, ViewGroup parent) {
            // Rows carry no expandable content, so an empty view is returned for the content part.
            return new View(parent.getContext());
        }

        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view ;

            // Row 0 uses the "add new" layout and every other row the menu layout.
            if(viewType == MENU_LIST_TYPE_ADD_NEW) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_list_content_add_new, parent, false);
            }
            else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.menu_list_content, parent, false);
            }
            return new ViewHolder(view);
        }

        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Two-pane selection is shown through the view's selected state, which the row style
            // turns into the highlighted background.
            if(m_twoPane) {
                // If two pane, the applied style determines the 'selected' background
                holder.itemView.setSelected( m_selectedPosition == position);
            }
            else {
                // If one-pane, it's always deselected
                holder.itemView.setSelected(false);
            }

            // Content rows need a menu, so only positions from 1 upward reach the content binder.
            if( getItemViewType(position) == MENU_LIST_TYPE_CONTENT){
                onBindContentViewHolder(holder, position);
            }
            else{
                onBindAddNewViewHolder(holder, position);
            }
        }

        void onBindAddNewViewHolder(final ViewHolder holder, int position){
            // The tag carries the position for the shared click listener.
            holder.itemView.setTag(position);
            // Have to manage this because the entire view is selectable
            holder.itemView.setOnClickListener(mOnClickListener);
        }

        void onBindContentViewHolder(final ViewHolder holder, int position){
            holder.itemView.setTag(position);
            // Row position minus one gives the item index, since row 0 is the "add new" entry.
            FoodMenu menu = (FoodMenu) getItems().get(position - 1);

            holder.itemView.setOnClickListener(mOnClickListener);

            holder.m_title.setText( menu.getName());

            Context context = holder.itemView.getContext();

            // The hint joins the recipe and product counts, using singular strings for 1 and
            // plural ones above; for example 1 recipe and 3 products give the single-recipe text,
            // ", ", then the products text with 3.
            StringBuilder countsText = new StringBuilder();
            boolean empty = true;

            int numRecipes = menu.getNumberOf(FoodMenuItem.Type.Recipe);
            if( numRecipes == 1 ){
                countsText.append(
                        context.getString(R.string.food_menu_list_content_hint_recipe, numRecipes));
                empty = false;
            }
            else if(numRecipes > 1){
                countsText.append(
                        context.getString(R.string.food_menu_list_content_hint_recipes, numRecipes));

                empty = false;
            }

            int numProducts = menu.getNumberOf(FoodMenuItem.Type.Product);
            if( numProducts == 1){
                if(countsText.length() > 0){
                    countsText.append(", ");
                }
                countsText.append(
                        context.getString(R.string.food_menu_list_content_hint_product,
                                numProducts));
                empty = false;
            }
            if(numProducts > 1){
                if(countsText.length() > 0){
                    countsText.append(", ");
                }
                countsText.append(
                        context.getString(R.string.food_menu_list_content_hint_products,
                                numProducts));

                empty = false;
            }
            // A menu with no recipes and no products shows the empty-menu text instead.
            if(empty){
                countsText.append(context.getString(R.string.this_menu_is_empty));
            }
            holder.m_contentHint.setText(countsText.toString());

            // Photo
            int maxSize = GraphicsUtils.dp2pixels(context, 48.f);
            PhotoCache.loadPhoto(context, menu, maxSize, holder.m_photo,
                    ()-> {
                // The callback passed to the photo cache gives product-type photos a green oval
                // background; other types keep the image view's default.
                FoodMenuItem.Type type = menu.getPhotoType(context);

                if(type == FoodMenuItem.Type.Product) {

                    GradientDrawable shape = new GradientDrawable();
                    shape.setShape(GradientDrawable.OVAL);
                    shape.setColor(context.getResources().getColor(R.color.ct_v2_ab_green));
                    holder.m_photo.setBackground(shape);
                }
            });
        }

        @Override
        public int getItemViewType(int position) {
            if( position == 0){
                return MENU_LIST_TYPE_ADD_NEW;
            }
            else {
                return MENU_LIST_TYPE_CONTENT;
            }
        }

        /**
         * Holds the row views; the "add new" layout has no photo view, so photo and hint are null
         * for that row and are read only by the content binder.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView  m_title;
            final TextView  m_contentHint;
            final ImageView m_photo;

            ViewHolder(View view) {
                super(view);
                m_title = view.findViewById(R.id.title);

                // The presence of the photo view tells the two row layouts apart.
                if(view.findViewById(R.id.photo) != null) {
                    m_photo = view.findViewById(R.id.photo);
                    m_contentHint = view.findViewById(R.id.content_hint);
                }
                else{
                    m_photo = null;
                    m_contentHint = null;
                }
            }
        }

    }

    /**
     * Loads the food menus in the background while showing a progress dialog
     */
    private static class FoodMenuLoader extends AsyncTask<Void, Void, ArrayList<FoodMenu>> {

        /**
         * Created in onPreExecute and dismissed once the result has been applied to the adapter.
         */
        private ProgressDialog m_progress;

        /**
         * Held weakly so that the task does not keep the activity alive; the dialog and the
         * database lookup both take their context from it.
         */
        private WeakReference<Context> m_contextReference;

        private MenuListActivity.FoodMenuListViewAdapter m_adapter;

        FoodMenuLoader(Context context, MenuListActivity.FoodMenuListViewAdapter adapter) {
            m_contextReference = new WeakReference<>(context);

            m_adapter = adapter;
        }

        @Override
        protected void onPreExecute() {

            m_progress = new ProgressDialog(m_contextReference.get());
            m_progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_progress.setTitle(R.string.menu_list_loading_menus);
            // Not cancelable, so the spinner stays until onPostExecute runs.
            m_progress.setCancelable(false);
            m_progress.show();
        }

        @Override
        protected ArrayList<FoodMenu> doInBackground(Void... voids) {
            // Runs off the main thread; the false argument is the same one every menu query in
            // this document uses.
            return ChefTapDBAdapter.getInstance(m_contextReference.get()).getFoodMenus( false);
        }

        @Override
        protected void onPostExecute(ArrayList<FoodMenu> foodMenus){
            // Runs on the main thread, replacing the adapter's initially empty list with the
            // loaded menus before the spinner is removed.
            m_adapter.reloadFoodMenus(foodMenus);

            m_progress.dismiss();
        }

    }
}
