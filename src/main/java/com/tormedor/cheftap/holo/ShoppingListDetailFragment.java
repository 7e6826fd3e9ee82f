/*
 * Shows one grocery list, loaded off the main thread from the database by the id in the fragment
 * arguments, and lets the user add, edit, reorder, move, delete, clear and share its items. Text
 * typed in the header box reaches addItem. A product picked from the suggestion, favorites,
 * history or staples lists is added directly. Text that matches a stored product is added as that
 * product. Anything else goes to a recipe-line parser, whose progress comes back as broadcasts to
 * m_shopProgressReceiver. Items that would group with an existing entry go to an edit dialog
 * instead, deletes and clears offer a single undo snackbar, and a trial check disables the add bar
 * and menu after more than 30 days unless the user has unlimited recipes.
 */
package com.tormedor.cheftap.holo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tormedor.cheftap.adapters.ProductsByAisle;
import com.tormedor.cheftap.adapters.ShoppingListItemAdapter;
import com.tormedor.cheftap.adapters.ShoppingListProductAdapter;
import com.tormedor.cheftap.adapters.ShoppingListSearchSuggestionAdapter;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.Server;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.holo.dialogs.EditGroceryListItemFragment;
import com.tormedor.cheftap.holo.dialogs.FuelGaugeDialogFragment;
import com.tormedor.cheftap.holo.dialogs.MoveGroceryItemDialogFragment;
import com.tormedor.cheftap.holo.dialogs.ThemedProgressDialog;
import com.tormedor.cheftap.ingredientparser.GroceryListRecipeParser;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.widgets.ChefTapDynamicListView;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.OnItemMovedListener;
import com.nhaarman.listviewanimations.itemmanipulation.dragdrop.TouchViewDraggableManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * {@link android.support.v4.app.Fragment} subclass that shows
 * grocery list details.
 */
public class ShoppingListDetailFragment extends Fragment
        implements ShoppingListItemAdapter.ShoppingListItemAdapterListener,
        ShoppingListItemEditController.ShoppingListItemEditListener,
        EditGroceryListItemFragment.OnFragmentInteractionListener,
        ShoppingListProductAdapter.Listener,
        FuelGaugeDialogFragment.OnFragmentInteractionListener,
        ChefTapDynamicListView.ChefTapDynamicListViewListener
{
    /**
     * Argument key holding the id of the list to show. onViewCreated loads nothing when the key is
     * absent and finishes the activity when its value is null.
     */
    final static public String ARG_LIST_ID = "list_id";
    private final static String LOG_TAG = "ShoppingListDetailFragment";
    /**
     * Set in onAttach from the host context. renameList and deleteList report to it.
     */
    private OnFragmentInteractionListener m_listener;
    private ShoppingListItemAdapter m_adapter;

    private EditText m_editText;
    /**
     * The product waiting to be added. It is set by a tap in the suggestion or saved lists, or by
     * a name match in addItem. addSelectedProduct consumes it, and the watcher clears it whenever
     * new search text of three or more characters is typed.
     */
    private Product m_selectedProduct = null;
    private FrameLayout m_headerFrame;
    private ListView m_suggestionList;
    private FrameLayout m_suggestionFrame;
    /**
     * Set when a suggestion or saved product is tapped. The setText("") that follows then reaches
     * the text watcher with this flag up, so the watcher resets the flag once instead of reopening
     * or closing panels.
     */
    private boolean m_suggestionTapped = false;
    private View m_searchButtons;
    private View m_editButtons;
    private ListView m_savedList;
    private RelativeLayout m_savedFrame;
    /**
     * Null until the background load in onViewCreated finishes. After that it is the list that
     * adds, clears, renames and deletes operate on, and setGroceryList may replace it.
     */
    private GroceryList m_groceryList;
    /**
     * When true, the next add that completes opens the new item for editing and resets the flag.
     * The add may complete in addSelectedProduct or in the broadcast receiver.
     */
    private boolean m_editLatest = false;
    /**
     * Item being added. It is kept here while an edit dialog decides its amount, and
     * getGroceryListItem hands it out. Each direct add path sets it back to null once the item is
     * in the list.
     */
    private GroceryListItem m_groceryItemEdit = null;
    /**
     * Spinner shown while a typed line is parsed. startParseItem creates it, or the receiver
     * creates it when none has been created yet.
     */
    private ProgressDialog m_shopProgress = null;
    /**
     * The one live undo snackbar. Each new delete or clear dismisses the previous one first, and
     * onPause dismisses it.
     */
    private Snackbar m_snackbar;
    private ChefTapDynamicListView m_listView;
    /**
     * Header bar holding the add controls. It slides away while scrolling down or dragging and
     * slides back on scroll up, at the top, or when a drag ends.
     */
    private View m_addBar;
    /**
     * Slide-in animation. Its listener makes the bar visible as the animation starts.
     */
    private Animation m_updateShadeAnimation;
    /**
     * Slide-out animation. Its listener sets the bar to GONE only when the animation ends.
     */
    private Animation m_updateShadeAnimationUp;
    /**
     * True during a drag. It stops the scroll listener from showing or hiding the add bar while
     * list positions shift under the finger.
     */
    private boolean m_isDragging = false;
    /**
     * Set through setRemoved. Once set, onViewCreated skips the load and setupUI builds nothing.
     */
    private boolean m_isRemoved = false;
    /**
     * Created in onResume and shut down in onPause, so page views are only tracked while the
     * screen is in front.
     */
    private ScheduledThreadPoolExecutor m_analyticsTimer = null;
    /**
     * Non-null while a parse is in flight. startParseItem ignores new requests while it is set,
     * and the receiver clears it after the finished broadcast.
     */
    private GroceryListRecipeParser m_groceryListParser = null;

    public ShoppingListDetailFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this flag onCreateOptionsMenu is never called, so the clear, empty cart, rename,
        // delete and share items would not appear.
        setHasOptionsMenu(true);
        // The receiver listens until destroy, so a parse that finishes while paused is still
        // handled.
        getActivity().registerReceiver(m_shopProgressReceiver,
                new IntentFilter("com.tormedor.cheftap.shopProgress"));
    }

    @Override
    public void onDestroy()
    {
        // Pairs with the registration in onCreate. Unregistering a receiver that was never
        // registered throws, so the two must stay in matching lifecycle calls.
        getActivity().unregisterReceiver(m_shopProgressReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only inflates the layout. Views are looked up later in setupUI and setupHeader, after
        // the list has loaded.
        View rootView = inflater.inflate(R.layout.fragment_shoppinglist_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // getArguments must return a bundle here. A fragment created without arguments fails on
        // containsKey.
        final Bundle arg = getArguments();
        if (arg.containsKey(ARG_LIST_ID) && (! m_isRemoved)) {
            final String listId = getArguments().getString(ARG_LIST_ID);

            if (listId != null) {
                // Loads and regroups the list on a pool thread while a progress dialog blocks the
                // screen. onPostExecute then builds the UI on the main thread, so setupUI always
                // sees the finished load.
                new AsyncTask<Void, Void, Void>() {
                    ThemedProgressDialog m_progress;

                    protected void onPreExecute() {
                        m_progress = new ThemedProgressDialog(getContext());
                        m_progress.setMessage(getString(R.string.shoppinglist_detail_loading_progress_body));
                        m_progress.show();
                    }

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            final String listId = getArguments().getString(ARG_LIST_ID);
                            // The list is assigned to the field straight from the background
                            // thread. setupUI reads it only after onPostExecute, so it sees the
                            // loaded value.
                            m_groceryList = (ChefTapDBAdapter.getInstance(getContext()).getGroceryList(listId, false));

                            if (m_groceryList == null) {
                                //TODO: bad grocery list id!

                            }

                            // Regrouping happens before the adapter is created, so the first draw
                            // already shows merged entries.
                            m_groceryList.regroup(getContext());
                        } catch (Throwable tr) {
                            // Any failure, including a missing list, is only logged. setupUI then
                            // meets a null list and finishes the activity.
                            Log.e(LOG_TAG, "Unable to load grocery list!", tr);
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void aVoid) {
                        // Exceptions are swallowed. For example, if the view is gone by the time
                        // the load ends, getView in setupUI throws and nothing is shown.
                        try {
                            m_progress.dismiss();
                            setupUI();
                        } catch (Throwable t) {

                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
            } else {
                Log.e(LOG_TAG, "Empty grocery list ID sent!!");
                // A key present with a null value cannot name a list, so the hosting activity is
                // closed.
                getActivity().finish();
            }
        }
    }

    private void setupUI()
    {
        // Runs once the background load ends. The list view, adapter, header, spacer row, add-bar
        // animations and scroll behaviour are all wired here.
        if (! m_isRemoved) {
            m_listView = (ChefTapDynamicListView) getView().findViewById(android.R.id.list);

            if (m_groceryList != null) {
                getActivity().setTitle(m_groceryList.getName());

                m_adapter = new ShoppingListItemAdapter(getActivity(), m_groceryList, this);
                // Long-press drag and drop. The reorder is only applied in onItemMoved, after the
                // drop.
                m_listView.enableDragAndDrop();

                m_listView.setOnItemMovedListener(new OnItemMovedListener() {
                    @Override
                    public void onItemMoved(int originalPosition, int newPosition) {
                        // A drop on the same spot neither touches the adapter nor starts the
                        // background reload. The bar is shown again and the drag flag cleared in
                        // every case.
                        if (originalPosition != newPosition) {
                            moveListItem(originalPosition, newPosition);
                        }

                        m_isDragging = false;
                        m_addBar.setVisibility(View.VISIBLE);
                        m_addBar.startAnimation(m_updateShadeAnimation);
                    }
                });

                // Lets the list view call startDrag and endDrag on this fragment.
                m_listView.setListener(this);

                // setupHeader must run before the adapter is set, because the adapter's callbacks
                // and the back handler use the header views it looks up.
                setupHeader();
                // With items present the list takes focus, so the search box does not start
                // focused.
                if (m_groceryList.size() > 0) {
                    m_listView.requestFocus();
                }

                // A blank first row reserves room for the header bar. It is 80dp when the trial is
                // active and 110dp when expired, because setupHeader then shows the go-pro header
                // instead of the add bar.
                View header = new View(getContext());
                if (isGroceryListEnabled()) {
                    header.setMinimumHeight(GraphicsUtils.dp2pixels(getContext(), 80));
                } else {
                    header.setMinimumHeight(GraphicsUtils.dp2pixels(getContext(), 110));
                }
                m_listView.addHeaderView(header);

                m_listView.setAdapter(m_adapter);
            } else {
                Log.e(LOG_TAG, "Bad grocery list id!!!");
                getActivity().finish();
            }

            // This is the same view setupHeader stored as m_headerFrame. It is looked up here,
            // after the adapter is attached, and the drag and scroll callbacks only use it once
            // events arrive.
            m_addBar = getView().findViewById(R.id.shoppinglist_header_frame);
            m_updateShadeAnimation = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.update_shade);
            m_updateShadeAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    m_addBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            m_updateShadeAnimationUp = AnimationUtils.loadAnimation(
                    getActivity(), R.anim.update_shade_up);
            m_updateShadeAnimationUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    m_addBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Shows or hides the add bar by scroll direction, with a time gate so the bar does not
            // flicker. prevVisibleItem starts at 1000000 so the first event can never count as
            // scrolling down, and it is updated on every event, even while dragging.
            m_listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                private int prevVisibleItem = 1000000;
                private long timestamp = 0;
                private float addButtonPos = 0;

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (m_adapter != null && !m_isDragging) {
                        long timeDelta = System.currentTimeMillis() - timestamp;

                        // At the top, with nothing visible, or with every row on screen, the bar
                        // is forced visible and the timer restarts. Holding the list at the top
                        // keeps pushing the timestamp forward, so a hide can only happen 500ms
                        // after leaving it.
                        if (firstVisibleItem == 0 || visibleItemCount < 1
                                || visibleItemCount == totalItemCount) {
                            m_addBar.setVisibility(View.VISIBLE);
                            timestamp = System.currentTimeMillis();
                        } else if (timeDelta > 320) {
                            if (firstVisibleItem > prevVisibleItem) {
                                if (m_addBar.getVisibility() == View.VISIBLE
                                        && timeDelta > 500) {
                                    m_addBar.startAnimation(m_updateShadeAnimationUp);
                                    timestamp = System.currentTimeMillis();
                                }
                            } else if (firstVisibleItem < prevVisibleItem) {
                                // Showing on scroll up only fires when the bar is fully GONE.
                                // While the slide-out is still running the bar is still VISIBLE,
                                // so scrolling up mid-animation has no effect.
                                if (m_addBar.getVisibility() == View.GONE) {
                                    m_addBar.setVisibility(View.VISIBLE);
                                    m_addBar.startAnimation(m_updateShadeAnimation);
                                    timestamp = System.currentTimeMillis();
                                }
                            }
                        }
                    }
                    prevVisibleItem = firstVisibleItem;
                }
            });
        }
    }

    /**
     * Returns false only when a trial start is recorded, more than 30 days have passed, and the
     * user lacks unlimited recipes. A span of 31 days disables, 30 keeps it on. The first call
     * with no start records one, may show the trial-start dialog, and returns true.
     */
    private boolean isGroceryListEnabled()
    {
        boolean enabled = true;
        UserInfo userInfo = ChefTapDBAdapter.getInstance(getActivity()).getCurrentUser();
        if (userInfo == null) {
            userInfo = new UserInfo(getActivity());
        }

        if (userInfo.getShopStart() == null) {
            userInfo.setShopStart();
            if (! userInfo.unlimitedRecipes()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.shop_recipe_trial_start_title);
                builder.setMessage(R.string.shop_recipe_trial_start_body);
                builder.setPositiveButton(R.string.go_pro,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Server.launchGoProPage(getContext());
                            }
                        });
                builder.setNeutralButton(R.string.button_text_ok,
                        null);
                builder.create().show();
            }
        } else if (userInfo.getShopStart().getSpanDays(new DBTime()) > 30) {
            if (! userInfo.unlimitedRecipes()) {
                enabled = false;
            }
        }

        return enabled;
    }

    /**
     * The adapter reorders right away so the drop shows at once. The shared collection is then
     * reloaded on a pool thread, keeping other screens that read it in step.
     */
    private void moveListItem(int originalPosition, int newPosition)
    {
        m_adapter.moveListItem(originalPosition, newPosition);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                GroceryListCollection.relaodInstance(getContext());
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
    }

    @Override
    public void onPause()
    {
        // Dismissing here means an undo action cannot fire after the user has left the screen.
        super.onPause();

        if (m_snackbar != null) {
            m_snackbar.dismiss();
            m_snackbar = null;
        }

        try {
            // A failed shutdown, such as one with no timer created, is only logged.
            m_analyticsTimer.shutdownNow();
        } catch (Throwable tr) {
            Log.w(LOG_TAG, tr);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The adapter exists only after the first setupUI. Reloading here picks up changes made on
        // other screens, such as a move to another list.
        if (m_adapter != null) {
            m_adapter.reloadGroceryList();
        }

        // A fresh single-thread executor each resume, because onPause shuts the previous one down
        // for good. The page view fires at once and then every 60 seconds.
        m_analyticsTimer = new ScheduledThreadPoolExecutor(1);
        m_analyticsTimer.scheduleAtFixedRate(
                new Runnable(){
                    public void run(){
                        try {
                            ChefTapApp.tracker.trackPageView("ShoppingListActivity");
                        } catch (Throwable tr) {
                            Log.w(LOG_TAG, "Google analytics flopped. O_o", tr);
                        }
                    }
                }, 0, 60, TimeUnit.SECONDS);
    }

    /**
     * Receives progress from the recipe-line parser. A current-line extra updates the spinner
     * text, and a loading flag switches it to a lookup message. A finished flag takes the parsed
     * item from the parser's staging list and adds it or opens it for editing.
     */
    BroadcastReceiver m_shopProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String curLine = intent.getStringExtra("com.cheftap.shop_progress_current_line");

            // A broadcast can arrive with no spinner created yet in this fragment, so one is built
            // here. Once created it is never reset to null, so later broadcasts reuse that dialog
            // object even after it has been dismissed.
            if (m_shopProgress == null) {
                m_shopProgress = new ThemedProgressDialog(
                        new ContextThemeWrapper(getActivity(),
                                R.style.Theme_ChefTap_Dialog_Alert));
                m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                m_shopProgress.setTitle(R.string.saving_grocery_item);
                m_shopProgress.setCancelable(false);
                m_shopProgress.show();
            }

            if (curLine != null) {
                m_shopProgress.setMessage(String.format(
                    getActivity().getString(R.string.shop_recipe_progress_message), curLine));
            } else {
                // With no current line, only a true loading flag changes the message. Other
                // broadcasts leave the text as it was.
                boolean lookingUp = intent.getBooleanExtra("com.cheftap.shop_progress_loading", false);
                if (lookingUp && m_shopProgress != null) {
                    m_shopProgress.setMessage(
                            context.getString(R.string.shop_recipe_progress_loading));
                }
            }
            boolean finished = intent.getBooleanExtra("com.cheftap.shop_progress_finished", false);

            // A finished broadcast is ignored unless this fragment started a parse. That leaves
            // the parser reference non-null until then.
            if (finished && m_groceryListParser != null) {
                GroceryList stagingGroceryList = m_groceryListParser.getStagingList();
                // The staging list must hold at least one item here, or get(0) throws. Only that
                // first item is used.
                m_groceryItemEdit = stagingGroceryList.getList().get(0);
                boolean saveItem = true;
                if (m_groceryList.willGroup(m_groceryItemEdit)) {
                    // Only prompt if either of these are still 0.
                    if ((m_groceryItemEdit.isCountItem() && m_groceryItemEdit.getCount().equals(com.tormedor.cheftap.models.numbers.Number.generate(0))) ||
                            (! m_groceryItemEdit.isCountItem() &&
                                    (m_groceryItemEdit.getAmountByRecipes() == null || m_groceryItemEdit.getAmountByRecipes().getAmount().equals(com.tormedor.cheftap.models.numbers.Number.generate(0))))) {
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        EditGroceryListItemFragment item = EditGroceryListItemFragment.newInstance(m_groceryItemEdit, m_groceryList.getId());
                        item.show(fm, "EditGroceryListItemFragment");
                        // The item stays in the staging list and in m_groceryItemEdit for the
                        // dialog to complete. Only the direct path below moves and saves it.
                        saveItem = false;
                    }
                }

                if (saveItem) {
                    // The item is moved from staging into the shown list, and both lists are
                    // saved, so the database no longer holds it in staging.
                    stagingGroceryList.moveTo(m_groceryItemEdit, m_groceryList);
                    ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getActivity());
                    db.saveGroceryList(m_groceryList, true);
                    db.saveGroceryList(stagingGroceryList, true);

                    // The id is captured before the runnable, because the runnable nulls
                    // m_groceryItemEdit at its end.
                    final String groceryListItemId = m_groceryItemEdit.getId();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            notifyAddedItem(m_groceryItemEdit.toString());
                            reloadGroceryList();
                            if (m_editLatest && groceryListItemId != null) {
                                editGroceryListItem(groceryListItemId);
                                m_editLatest = false;
                            }

                            m_groceryItemEdit = null;
                        }
                    });
                }

                // The spinner closes and the parser reference clears on both the dialog path and
                // the direct path, so startParseItem accepts the next entry.
                if (m_shopProgress != null) {
                    m_shopProgress.dismiss();
                }
                m_groceryListParser = null;
            }
        }
    };

    /**
     * Called for BACK button. Returns true if the back press was handled here by closing
     * the suggestion or saved item lists, or false otherwise.
     * @return boolean
     */
    public boolean onBackPressed()
    {
        // Stays false when neither panel is open, so the caller can handle the press itself.
        boolean fullBack = false;
        try {
            if (m_suggestionFrame.getVisibility() == View.VISIBLE
                    || m_savedFrame.getVisibility() == View.VISIBLE) {
                // Clearing the text also runs the text watcher. Calling hideSuggestions directly
                // makes sure both the suggestion and saved panels close.
                m_editText.setText("");
                hideSuggestions();
                fullBack = true;
            }
        } catch (Throwable tr) {
            // Whatever, full back then.
        }
        return fullBack;
    }

    /**
     * The hosting context must implement {@link OnFragmentInteractionListener}.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try {
            // Fails fast with a clearer message when the host does not implement the listener.
            m_listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() +
                    " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyOptionsMenu()
    {
        // Hiding the menu here means its items stop showing once this fragment's menu or view is
        // torn down. onDestroyView calls this for that reason.
        setMenuVisibility(false);
        super.onDestroyOptionsMenu();
    }

    public void setRemoved()
    {
        // Must be called before the view is created to have effect. onViewCreated and setupUI both
        // check the flag.
        m_isRemoved = true;
    }

    @Override
    public void onDestroyView()
    {
        onDestroyOptionsMenu();
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.shoppinglist_detail_fragment, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Repeats the trial check of isGroceryListEnabled inline. When it fails, any menu choice,
        // including unknown ids, shows the expired dialog and returns true without running the
        // action.
        boolean retVal = true;
        boolean pro = true;
        UserInfo userInfo = ChefTapDBAdapter.getInstance(getContext()).getCurrentUser();
        if (userInfo == null) {
            userInfo = new UserInfo(getContext());
        }

        // The first menu use ever records the trial start and shows the start dialog to limited
        // users, but still runs the chosen action, because pro stays true.
        if (userInfo.getShopStart() == null) {
            userInfo.setShopStart();
            if (! userInfo.unlimitedRecipes()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.shop_recipe_trial_start_title);
                builder.setMessage(R.string.shop_recipe_trial_start_body);
                builder.setPositiveButton(R.string.go_pro,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Server.launchGoProPage(getContext());
                            }
                        });
                builder.setNeutralButton(R.string.button_text_ok,
                        null);
                builder.create().show();
            }
        } else if (userInfo.getShopStart().getSpanDays(new DBTime()) > 30) {
            if (! userInfo.unlimitedRecipes()) {
                pro = false;
            }
        }

        if (! pro) {
            try {
                ChefTapApp.tracker.trackPageView("GoProDialog/ShoppingListDetailMenu");
            } catch (Throwable tr) {
                Log.w(LOG_TAG, tr);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setTitle(R.string.shop_recipe_trial_expired_title);
            builder.setMessage(R.string.shop_recipe_trial_expired_body);
            builder.setPositiveButton(R.string.go_pro,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Server.launchGoProPage(getContext());
                        }
                    });
            builder.setNeutralButton(R.string.button_text_no_thanks,
                    null);
            builder.create().show();
        } else {
            switch (item.getItemId()) {
                case R.id.shoppinglist_clear:
                    clearList(false);
                    break;
                case R.id.shoppinglist_empty_cart:
                    clearList(true);
                    break;
                case R.id.shoppinglist_rename:
                    renameList();
                    break;
                case R.id.shoppinglist_delete:
                    deleteList();
                    break;
                case R.id.shoppinglist_share:
                    // Shares the list as HTML produced by the adapter, with a subject built from
                    // the list name.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_SUBJECT,
                            String.format(getString(R.string.shoppinglist_detail_share_list_title),
                                    m_groceryList.getName()));
                    intent.putExtra(Intent.EXTRA_TEXT, m_adapter.toStyledString());
                    startActivity(intent);
                    break;
                default:
                    // Ids not listed here go to the base class, whose answer is returned.
                    retVal = super.onOptionsItemSelected(item);
            }
        }
        return retVal;
    }

    /**
     * Renames through a dialog seeded with the current name. The trimmed text is saved at once on
     * the main thread, then the title is updated and the listener told. An empty name is accepted
     * as is.
     */
    private void renameList()
    {
        final android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.shoppinglist_detail_rename_dialog_title));
        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_SUBJECT);
        input.setText(m_groceryList.getName());
        builder.setView(input);
        builder.setPositiveButton(R.string.button_text_ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String title = input.getText().toString().trim();
                        m_groceryList.setName(title);
                        ChefTapDBAdapter.getInstance(getContext())
                                .saveGroceryList(m_groceryList, true);
                        getActivity().setTitle(m_groceryList.getName());
                        if (m_listener != null) {
                            m_listener.onListRenamed(m_groceryList);
                        }
                    }
                });
        builder.setNegativeButton(R.string.button_text_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * After confirmation the list gets a delete time and its items are cleared, and it is saved.
     * The list stays in the database marked as deleted rather than being removed. The listener
     * decides what the screen does next.
     */
    private void deleteList()
    {
        final android.support.v7.app.AlertDialog.Builder builder
                = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.shoppinglist_detail_delete_list_confirm_title));
        builder.setMessage(getString(R.string.shoppinglist_detail_delete_list_confirm_body));
        builder.setPositiveButton(R.string.button_text_delete,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        m_groceryList.setDateDeleted(new DBTime());
                        m_groceryList.clear(getContext());
                        ChefTapDBAdapter.getInstance(getContext())
                                .saveGroceryList(m_groceryList, true);
                        if (m_listener != null) {
                            m_listener.onListDeleted(m_groceryList);
                        }
                    }
                });
        builder.setNegativeButton(R.string.button_text_cancel, null);
        builder.create().show();
    }

    /**
     * When inCart is true only items in the cart are emptied, otherwise the whole list is cleared.
     * An empty-cart request with no cart items just shows an info dialog. The work runs on a pool
     * thread behind a progress dialog and ends with an undo snackbar.
     */
    private void clearList(final boolean inCart)
    {
        if (inCart && (! m_groceryList.hasItemsInCart())) {
            final android.support.v7.app.AlertDialog.Builder builder
                    = new android.support.v7.app.AlertDialog.Builder(getContext());
            builder.setTitle(R.string.empty_cart_progress_title);
            builder.setMessage(getString(R.string.empty_cart_no_items_dialog_body));
            builder.setNeutralButton(R.string.button_text_ok,
                    null);
            builder.create().show();
        } else {
            // Only one undo can be offered at a time, so any earlier delete's undo is dropped
            // before this clear.
            if (m_snackbar != null) {
                m_snackbar.dismiss();
                m_snackbar = null;
            }

            new AsyncTask<Void, Void, Void>() {
                private ThemedProgressDialog m_progress;

                protected void onPreExecute()
                {
                    m_progress = new ThemedProgressDialog(getContext());
                    if (inCart) {
                        m_progress.setTitle(getString(R.string.empty_cart_progress_title));
                        m_progress.setMessage(getString(R.string.empty_cart_progress_body, m_groceryList.getName()));
                    } else {
                        m_progress.setTitle(R.string.clear_grocery_list_progress_title);
                        m_progress.setMessage(String.format(
                                getString(R.string.clear_grocery_list_progress_body), m_groceryList.getName()));
                    }

                    m_progress.show();
                }

                @Override
                protected Void doInBackground(Void... params) {
                    if (inCart) {
                        m_groceryList.emptyCart(getContext());
                    } else {
                        m_groceryList.clear(getContext());
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid)
                {
                    m_progress.dismiss();
                    // If the fragment was detached during the background work, no snackbar is
                    // shown and the adapter is not refreshed.
                    if (getActivity() == null) {
                        return;
                    }

                    // Built with the clear text and switched to the empty-cart text when needed,
                    // so one snackbar serves both cases.
                    m_snackbar = Snackbar.make(
                            getActivity().findViewById(android.R.id.content),
                            R.string.shoppinglist_clear, Snackbar.LENGTH_LONG);
                    if (inCart) {
                        m_snackbar.setText(R.string.shoppinglist_empty);
                    }
                    // Undo reverses the last clear on the same list object on a pool thread, then
                    // hands the list back to the adapter to redraw.
                    m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AsyncTask<Void, Void, Void>() {
                                ThemedProgressDialog m_progress;

                                protected void onPreExecute() {
                                    m_progress = new ThemedProgressDialog(getContext());
                                    m_progress.setTitle(R.string.unclear_grocery_list_progress_title);
                                    m_progress.setMessage(String.format(
                                            getString(R.string.unclear_grocery_list_progress_body), m_groceryList.getName()));
                                    m_progress.show();
                                }

                                @Override
                                protected Void doInBackground(Void... params) {
                                    m_groceryList.undoClear(getContext());

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    m_progress.dismiss();
                                    m_adapter.setGroceryList(m_groceryList);
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                        }
                    });
                    // The callback only calls the base method, so dismissal without undo leaves
                    // the clear in place.
                    m_snackbar.setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                        }
                    });
                    m_snackbar.show();
                    // The adapter is refreshed after the snackbar shows, so the emptied rows
                    // disappear while undo is still offered.
                    m_adapter.setGroceryList(m_groceryList);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
        }
    }

    /**
     * The block guarded by m_suggestionList binds the suggestion and saved panels once. The
     * search-box listeners and the trial check below run on every call.
     */
    private void setupHeader()
    {
        if (m_suggestionList == null) {
            m_headerFrame = (FrameLayout) getView().findViewById(R.id.shoppinglist_header_frame);
            m_suggestionFrame = (FrameLayout) getView().findViewById(
                    R.id.shoppinglist_search_suggestion_frame);
            // A tap on the dimmed area around the suggestions clears the text and closes the
            // panels.
            m_suggestionFrame.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    m_editText.setText("");
                    hideSuggestions();
                }
            });

            m_suggestionList = (ListView) getView().findViewById(R.id.shoppinglist_search_suggestion);
            // The adapter starts with no search text. The text watcher feeds it once three or more
            // characters are typed.
            final ShoppingListSearchSuggestionAdapter adapter = new ShoppingListSearchSuggestionAdapter(getActivity(), "");
            m_suggestionList.setAdapter(adapter);
            m_suggestionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A tapped suggestion becomes the selected product. addItem then adds it and
                    // ignores the typed text, because addSelectedProduct succeeds first.
                    Product product = (Product) m_suggestionList.getAdapter().getItem(position);
                    if (product != null) {
                        m_selectedProduct = product;
                        m_suggestionTapped = true;

                        hideSuggestions();

                        addItem(m_editText.getText().toString());
                        m_editText.setText("");
                        setHeaderButtons();
                        focusAddItem();
                    }
                }
            });

            m_savedFrame = (RelativeLayout) getView().findViewById(
                    R.id.shoppinglist_saved_items_frame);
            // A tap outside the saved items closes the panels but keeps the typed text.
            m_savedFrame.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    hideSuggestions();
                }
            });

            m_savedList = (ListView) getView().findViewById(R.id.shoppinglist_saved_items);
            // Single choice highlights the tapped row. clearChoices after the add removes the
            // highlight for the next opening.
            m_savedList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            m_savedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ProductsByAisle.AisleProduct aisleProduct = (ProductsByAisle.AisleProduct) m_savedList.getAdapter().getItem(position);
                    if (aisleProduct != null && aisleProduct.product != null) {
                        m_selectedProduct = aisleProduct.product;
                        m_suggestionTapped = true;

                        hideSuggestions();

                        addItem(m_editText.getText().toString());
                        m_editText.setText("");
                        setHeaderButtons();
                        m_savedList.clearChoices();
                        focusAddItem();
                    }
                }
            });
        }

        m_editText = (EditText) getView().findViewById(R.id.shoppinglist_header_search_text);
        m_editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // Suggestions open only for more than two characters. For example, "app" shows
                // matches, while "ap" or an empty box closes both panels.
                if (! m_suggestionTapped) {
                    setHeaderButtons();
                    if (!TextUtils.isEmpty(s.toString()) && s.toString().length() > 2) {
                        // Closing first also shuts the saved-items panel, so only the suggestion
                        // panel is open.
                        hideSuggestions();
                        m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
                        m_suggestionFrame.setVisibility(View.VISIBLE);
                        ((ShoppingListSearchSuggestionAdapter) m_suggestionList.getAdapter())
                                .setSearchText(s.toString());
                        // New typing drops any earlier selection, so the next add uses the text or
                        // its lookup instead of a stale product.
                        m_selectedProduct = null;
                    } else {
                        hideSuggestions();
                    }
                } else {
                    m_suggestionTapped = false;
                }
            }
        });
        m_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(m_editText, 0);
                }
            }
        });
        m_editText.setImeActionLabel(getString(R.string.shoppinglist_detail_ime_enter_key),
                KeyEvent.KEYCODE_ENTER);
        // Any editor action, including Enter, adds non-empty text. It returns true even for empty
        // text, so the action is always consumed.
        m_editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String itemName = m_editText.getText().toString();
                if (! TextUtils.isEmpty(itemName)) {
                    addItem(m_editText.getText().toString());
                    hideSuggestions();
                    m_editText.setText("");
                    focusAddItem();
                }
                return true;
            }
        });
        // Clicking an already focused box fires no focus change, so the keyboard is also requested
        // here.
        m_editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(m_editText, 0);
            }
        });

        // Shows the search or edit button group to match the current text.
        setHeaderButtons();

        UserInfo userInfo = ChefTapDBAdapter.getInstance(getActivity()).getCurrentUser();
        if (userInfo == null) {
            userInfo = new UserInfo(getActivity());
        }
        View goProHeader = getView().findViewById(R.id.shoppinglist_go_pro_header);
        // A third copy of the trial rule. On the first visit it records the start, hides the
        // go-pro header, and shows the start dialog to limited users.
        if (userInfo.getShopStart() == null) {
            userInfo.setShopStart();
            goProHeader.setVisibility(View.GONE);
            if (! userInfo.unlimitedRecipes()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.shop_recipe_trial_start_title);
                builder.setMessage(R.string.shop_recipe_trial_start_body);
                builder.setPositiveButton(R.string.go_pro,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                Server.launchGoProPage(getContext());
                            }
                        });
                builder.setNeutralButton(R.string.button_text_ok,
                        null);
                builder.create().show();
            }
        } else if (userInfo.getShopStart().getSpanDays(new DBTime()) > 30
                && ! userInfo.unlimitedRecipes()) {
            try {
                ChefTapApp.tracker.trackPageView("GoProDialog/ShoppingListDetailHideAddItem");
            } catch (Throwable tr) {
                Log.w(LOG_TAG, tr);
            }

            View addItemHeaderFrame = getView().findViewById(R.id.shoppinglist_header);
            addItemHeaderFrame.setVisibility(View.GONE);
            goProHeader.setVisibility(View.VISIBLE);
            Button goPro = (Button) getView().findViewById(R.id.shoppinglist_go_pro_button);
            goPro.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Server.launchGoProPage(getContext());
                }
            });
        } else {
            goProHeader.setVisibility(View.GONE);
        }
    }

    /**
     * Resets the header background and closes both panels. It needs the views from setupHeader, so
     * it must not run before that.
     */
    private void hideSuggestions()
    {
        m_headerFrame.setBackgroundResource(android.R.color.transparent);
        m_suggestionFrame.setVisibility(View.GONE);
        m_savedFrame.setVisibility(View.GONE);
    }

    /**
     * Closes the keyboard for whichever view has focus, then moves focus to the list when it has
     * items, leaving the search box unfocused.
     */
    private void hideKeyboard()
    {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        m_editText.clearFocus();
        if (m_groceryList.size() > 0) {
            m_listView.requestFocus();
        }
    }

    /**
     * Clears the current focus first so requestFocus moves it. When the box takes focus, the
     * cursor goes to the end of any text, ready for the next entry.
     */
    private void focusAddItem()
    {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            view.clearFocus();
        }
        if (m_editText.requestFocus()) {
            m_editText.setCursorVisible(true);
            m_editText.setTextIsSelectable(true);
            m_editText.setSelection(m_editText.getText().length());
        }
    }

    /**
     * Binds the search group (favorites, history, staples) and the edit group (cancel, edit, save)
     * once each. It then shows the search group for an empty box and the edit group otherwise.
     */
    private void setHeaderButtons()
    {
        if (m_searchButtons == null) {
            m_searchButtons = getView().findViewById(R.id.shoppinglist_header_search_buttons);

            ImageButton button
                    = (ImageButton) getView().findViewById(R.id.shoppinglist_header_search_favorites);
            // Opens the saved panel with favorite products. With none stored, a toast explains and
            // the panel closes again instead of showing an empty list.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
                    m_savedFrame.setVisibility(View.VISIBLE);
                    ShoppingListProductAdapter adapter = new ShoppingListProductAdapter(
                            getActivity(), ChefTapDBAdapter.getInstance(getActivity()).getProductFavorites(),
                            true, true, ShoppingListDetailFragment.this);
                    adapter.setEnabled(false);
                    if (adapter.getCount() == 0) {
                        Toast.makeText(getActivity(),
                                R.string.shoppinglist_header_no_favorites_toast,
                                Toast.LENGTH_LONG).show();
                        hideSuggestions();
                    } else {
                        m_savedList.setAdapter(adapter);
                    }
                }
            });

            // Same flow as favorites, using the product history and its own toast.
            button = (ImageButton) getView().findViewById(R.id.shoppinglist_header_search_history);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
                    m_savedFrame.setVisibility(View.VISIBLE);
                    ShoppingListProductAdapter adapter = new ShoppingListProductAdapter(
                            getActivity(), ChefTapDBAdapter.getInstance(getActivity()).getProductHistory(),
                            false, true, ShoppingListDetailFragment.this);
                    adapter.setEnabled(false);
                    if (adapter.getCount() == 0) {
                        Toast.makeText(getActivity(),
                                R.string.shoppinglist_header_no_history_toast,
                                Toast.LENGTH_LONG).show();
                        hideSuggestions();
                    } else {
                        m_savedList.setAdapter(adapter);
                    }
                }
            });

            button = (ImageButton) getView().findViewById(R.id.shoppinglist_header_search_staples);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_headerFrame.setBackgroundResource(R.color.ct_v2_list_bg_dk_gray);
                    m_savedFrame.setVisibility(View.VISIBLE);
                    ShoppingListProductAdapter adapter = new ShoppingListProductAdapter(
                            getActivity(), ChefTapDBAdapter.getInstance(getActivity()).getProductStaples(), true, false,
                            ShoppingListDetailFragment.this);
                    adapter.setEnabled(false);
                    if (adapter.getCount() == 0) {
                        Toast.makeText(getActivity(),
                                R.string.shoppinglist_header_no_staples_toast,
                                Toast.LENGTH_LONG).show();
                        hideSuggestions();
                    } else {
                        // Only staples show level gauges. Tapping one reaches onGaugeTapped.
                        adapter.showGauges(true);
                        m_savedList.setAdapter(adapter);
                    }
                }
            });
        }

        if (m_editButtons == null) {
            m_editButtons = getView().findViewById(R.id.shoppinglist_header_edit_buttons);

            ImageButton button
                    = (ImageButton) getView().findViewById(R.id.shoppinglist_header_edit_cancel);
            // Cancel drops the typed text and leaves the box, without adding.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_editText.setText("");
                    hideKeyboard();
                }
            });

            button = (ImageButton) getView().findViewById(R.id.shoppinglist_header_edit_edit);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before addItem runs. Adds that complete at once, or later
                    // such as a parse finishing in the shop progress receiver, open the new item
                    // for editing.
                    m_editLatest = true;
                    addItem(m_editText.getText().toString());
                    m_editText.setText("");
                    hideKeyboard();
                }
            });

            // Save adds the text, closes the panels, and returns focus to the box for the next
            // entry.
            button = (ImageButton) getView().findViewById(R.id.shoppinglist_header_edit_save);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addItem(m_editText.getText().toString());
                    m_editText.setText("");
                    hideSuggestions();
                    focusAddItem();
                }
            });
        }

        if (TextUtils.isEmpty(m_editText.getText())) {
            m_searchButtons.setVisibility(View.VISIBLE);
            m_editButtons.setVisibility(View.GONE);
        } else {
            m_searchButtons.setVisibility(View.GONE);
            m_editButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tries the selected product first. Without one, the text is looked up as a product name and
     * added as that product on a hit. Otherwise the text goes to the parser, whose result arrives
     * later through the receiver.
     */
    private void addItem(String newItem)
    {
        if (! addSelectedProduct()) {
            Product product = new Product(newItem, "");
            Product existingProduct = ChefTapDBAdapter.getInstance(getContext()).getProduct(product);
            // A hit means the lookup returned a different object than the probe passed in. Then
            // the stored product becomes the selection and is added at once. When the lookup hands
            // back the probe itself, the text is parsed instead.
            if (product != existingProduct) {
                m_selectedProduct = existingProduct;
                addSelectedProduct();
                notifyAddedItem(existingProduct.toString());
            } else {
                startParseItem(newItem, null, null);
            }
        }
    }

    /**
     * Returns true if a selected product was present and handled.
     */
    private boolean addSelectedProduct()
    {
        boolean selectedProductAdded = false;
        if (m_selectedProduct == null) {

        } else {
            GroceryItem groceryItem = new GroceryItem();
            groceryItem.setProduct(m_selectedProduct);
            m_groceryItemEdit = new GroceryListItem();
            m_groceryItemEdit.addItem(groceryItem, null);

            // The list id must be set before willGroup, and it is passed to the dialog so the edit
            // can target this list.
            m_groceryItemEdit.setListId(m_groceryList.getId());
            if (m_groceryList.willGroup(m_groceryItemEdit)) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                EditGroceryListItemFragment item =
                        EditGroceryListItemFragment.newInstance(m_groceryItemEdit, m_groceryItemEdit.getListId());
                item.show(fm, "EditGroceryListItemFragment");
            } else {
                // The value returned by add replaces the pending item, so the id opened by
                // editGroceryListItem is the one the list holds.
                m_groceryItemEdit = m_groceryList.add(m_groceryItemEdit);
                m_groceryList.regroup(getContext());
                m_adapter.setGroceryList(m_groceryList);

                notifyAddedItem(m_selectedProduct.toString());

                m_selectedProduct = null;

                if (m_editLatest) {
                    editGroceryListItem(m_groceryItemEdit.getId());
                    m_editLatest = false;
                }

                m_groceryItemEdit = null;

                // Only the save leaves the main thread. The in-memory list is already updated, so
                // the UI does not wait for the database.
                new AsyncTask<Void, Void, Void>()
                {   @Override
                    protected Void doInBackground(Void... params) {
                        ChefTapDBAdapter.getInstance(getActivity())
                                .saveGroceryList(m_groceryList, true);
                        return null;
                    } }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void)null);
            }

            selectedProductAdded = true;
        }
        return selectedProductAdded;
    }

    /**
     * Puts the added item's name in the box hint and restores the plain hint 5 seconds later. Each
     * call posts its own reset, so with two adds 3 seconds apart the first reset restores the hint
     * 2 seconds after the second add.
     */
    private void notifyAddedItem(String newItem)
    {
        try {
            m_editText.setHint(String.format(
                    getString(R.string.shoppinglist_header_search_text_hint_added), newItem));
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Errors here are swallowed, for example when getString runs after the
                    // fragment has been detached.
                    try {
                        m_editText.setHint(getString(R.string.shoppinglist_header_search_text_hint));
                    } catch (Throwable tr) {

                    }
                }
            }, 5000);
        } catch (Throwable tr) {
            // whatever now
        }
    }

    @Override
    public void reloadGroceryList() {
        // Callback used by the adapter and dialogs. It assumes setupUI has created the adapter.
        m_adapter.reloadGroceryList();
    }

    private void editGroceryListItem(String groceryListItemId) {
        // The adapter opens the item for editing and returns its row, and the list scrolls there.
        int position = m_adapter.editGroceryListItem(groceryListItemId);
        m_listView.smoothScrollToPosition(position);
    }

    @Override
    public void editItem(GroceryListItem groceryListItem) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Unlike the add paths, no list id is passed when editing an existing item.
        EditGroceryListItemFragment item = EditGroceryListItemFragment.newInstance(groceryListItem, null);
        item.show(fm, "EditGroceryListItemFragment");
    }

    @Override
    public void saveUnparsedItem(GroceryListItem groceryListItem) {
        // Re-parses the item's text, keeping the recipe and ingredient ids of its first entry so
        // the new item stays linked to that recipe. The old item is then deleted from the
        // database.
        startParseItem(groceryListItem.toString(),
                groceryListItem.getItems().get(0).getItemRecipeId(),
                groceryListItem.getItems().get(0).getItemIngredientId());

        ChefTapDBAdapter.getInstance(getActivity()).deleteGroceryListItem(groceryListItem);
    }

    @Override
    public void notifyDataSetChanged() {

    }

    /**
     * Opens the move dialog with only the item's id.
     */
    @Override
    public void moveItem(GroceryListItem groceryListItem) {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        MoveGroceryItemDialogFragment moveItemDialog =
                MoveGroceryItemDialogFragment.newInstance(groceryListItem.getId());
        moveItemDialog.show(fm, "MoveGroceryItemDialogFragment");
    }

    @Override
    public void deleteGroceryListItem(final GroceryListItem groceryListItem) {
        // The row is deleted in the database right away. Undo restores it and re-sorts, and it
        // stays available until the snackbar closes or another delete replaces it.
        ChefTapDBAdapter.getInstance(getActivity()).deleteGroceryListItem(groceryListItem);

        if (m_snackbar != null) {
            m_snackbar.dismiss();
            m_snackbar = null;
        }

        String message = String.format(getString(R.string.shoppinglist_item_delete),
                groceryListItem.toString());
        m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_LONG);
        m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChefTapDBAdapter.getInstance(getActivity()).undeleteGroceryListItem(groceryListItem);
                m_adapter.sortGroceryList();
            }
        });
        m_snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
            }
        });
        m_snackbar.show();
        m_adapter.sortGroceryList();
    }

    @Override
    public void deleteGroceryItem(final GroceryItem groceryItem) {
        // Deletes one entry of a grouped item, with the same undo flow. It reloads the whole list
        // rather than re-sorting it.
        ChefTapDBAdapter.getInstance(getActivity()).deleteGroceryItem(groceryItem);

        if (m_snackbar != null) {
            m_snackbar.dismiss();
            m_snackbar = null;
        }

        String message = String.format(getString(R.string.shoppinglist_item_delete),
                groceryItem.toString());
        m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                message,
                Snackbar.LENGTH_LONG);
        m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChefTapDBAdapter.getInstance(getActivity()).undeleteGroceryItem(groceryItem);
                m_adapter.reloadGroceryList();
            }
        });
        m_snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
            }
        });
        m_snackbar.show();
        m_adapter.reloadGroceryList();
    }

    @Override
    public void deleteRecipeIngredients(String listId, final String recipeId) {
        // Loads the list fresh by id instead of using m_groceryList. The removal and its undo both
        // act on that loaded object and then reload the adapter.
        final ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(getContext());
        final GroceryList groceryList = db.getGroceryList(listId, false);
        groceryList.removeRecipeIngredients(getContext(), recipeId);

        if (m_snackbar != null) {
            m_snackbar.dismiss();
            m_snackbar = null;
        }

        // The recipe is read only for its title, which goes into the snackbar message.
        final Recipe recipe = db.getRecipeNoItems(recipeId, false);
        String message = String.format(getString(R.string.shoppinglist_recipe_delete),
                recipe.getTitle());
        m_snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content), message,
                Snackbar.LENGTH_LONG);
        m_snackbar.setAction(R.string.button_text_undo, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                groceryList.undoRemoveRecipeIngredients(getContext(), recipeId);
                m_adapter.reloadGroceryList();
            }
        });
        m_snackbar.setCallback(new Snackbar.Callback() {
            @Override
            public void onDismissed(Snackbar snackbar, int event) {
                super.onDismissed(snackbar, event);
            }
        });
        m_snackbar.show();
        m_adapter.reloadGroceryList();
    }

    @Override
    public void setGroceryList(GroceryList groceryList) {
        // Lets the adapter or dialogs swap in a list object. Later adds, clears and renames use
        // whichever list was set last.
        m_groceryList = groceryList;
    }

    @Override
    public void close(int position) {

    }

    @Override
    public void startDrag(int position) {
        // Starts the drag and slides the bar away. The flag keeps the scroll listener quiet until
        // onItemMoved or endDrag clears it.
        m_listView.startDragging(position);
        m_addBar.startAnimation(m_updateShadeAnimationUp);
        m_isDragging = true;
    }

    @Override
    public void move(GroceryListItem listItem, int newPosition) {

    }

    @Override
    public void endDrag() {
        // onItemMoved already clears the flag after a drop, so an endDrag after a completed move
        // does nothing. Only a drag that ended some other way restores the bar here.
        if (m_isDragging) {
            m_isDragging = false;
            m_addBar.startAnimation(m_updateShadeAnimation);
            m_adapter.notifyDataSetChanged();
        }
    }

    @Override
    public GroceryListItem getGroceryListItem() {
        // Returns the pending item while an add waits on a dialog, and null once it has been
        // added.
        return m_groceryItemEdit;
    }

    private void startParseItem(final String newItem, final String recipeItemId, final String itemIngredientId)
    {
        // Only one parse runs at a time. A request while one is in flight is dropped, with no
        // spinner and no parse. Results come back as broadcasts handled by m_shopProgressReceiver.
        if (m_groceryListParser == null) {
            m_shopProgress = new ThemedProgressDialog(
                    new ContextThemeWrapper(getActivity(), R.style.Theme_ChefTap_Dialog));
            m_shopProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            m_shopProgress.setTitle(R.string.saving_grocery_item);
            m_shopProgress.setCancelable(false);
            m_shopProgress.show();

            m_groceryListParser = new GroceryListRecipeParser(getActivity());
            m_groceryListParser.parseIngredient(newItem, recipeItemId, itemIngredientId);
        }
    }

    /**
     * Product whose level dialog is open. onNewLevel writes the chosen level to it.
     */
    private Product m_productLevelEdit = null;

    @Override
    public void onGaugeTapped(int position, Product product) {
        // Remembered here because the gauge dialog reports only the new level, not which product
        // it belongs to.
        m_productLevelEdit = product;;
        FragmentManager fm = getActivity().getSupportFragmentManager();

        String title = String.format(getString(R.string.set_staple_level_dialog_title),
                product.toString().trim());
        FuelGaugeDialogFragment gauge =
                FuelGaugeDialogFragment.newInstance(title, product.getLevel());
        gauge.show(fm, "FuelGaugeDialogFragment");
    }

    @Override
    public void onNewLevel(float newLevel) {
        if (m_productLevelEdit != null) {
            // The level is set on the product object held by the saved-items adapter, saved, and
            // the list adapter is asked to redraw.
            m_productLevelEdit.setLevel(newLevel);
            ChefTapDBAdapter.getInstance(getContext()).saveProduct(m_productLevelEdit, null, true);

            m_adapter.notifyDataSetChanged();
        }
    }

    private class ShoppingListTouchViewDraggableManager extends TouchViewDraggableManager
    {
        public ShoppingListTouchViewDraggableManager(int touchViewId) {
            super(touchViewId);
        }

        /**
         * When the base class allows a drag at this touch, the add bar slides away and the drag
         * flag is set before the drag starts.
         */
        @Override
        public boolean isDraggable(View view, int position, float x, float y) {
            boolean draggable = super.isDraggable(view, position, x, y);
            if (draggable) {
                m_addBar.startAnimation(m_updateShadeAnimationUp);
                m_isDragging = draggable;
            }
            return draggable;
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called after a rename is saved, with the renamed list.
         */
        void onListRenamed(GroceryList groceryList);
        /**
         * Called after the list is marked deleted and saved, so the host can close or refresh this
         * screen.
         */
        void onListDeleted(GroceryList groceryList);
    }
}
