/*
 * Shows a full-screen dialog where the user builds a set of chips, by typing in a chip search bar
 * and by picking suggestions from a tabbed pager, and hands the chips to a listener when Done is
 * pressed. The static showMegaFinder helpers pack the menu, product and recipe flags and the
 * masked ids into arguments. setArguments copies them into fields, and onViewCreated reads those
 * fields to choose the title, the hint and the adapter pages. Text and chip changes flow from the
 * search bar into the pager adapter, and chips picked in the adapter flow back into the search
 * bar. Typing an unknown item starts a background parse whose progress arrives through a broadcast
 * receiver; when the parse ends, the product is saved and added as a chip.
 */
package com.tormedor.cheftap.ui.dialogs.megafinder;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.google.android.material.tabs.TabLayout;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.ingredientparser.GroceryListRecipeParser;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.widgets.chips.ProductChip;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.Chip;
import com.pchmn.materialchips.model.ChipInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Serves as the listener of both the suggestion adapter (chip picks, page title refresh, back
 * handling) and the search bar (chip add and remove, text changes, new chips).
 */
public class MegaFinderDialogFragment extends DialogFragment implements
        MegaFinderSuggestionPagerAdapter.Listener,
        ChipsInput.ChipsListener
{
    private static final String LOG_TAG = "MegaFinderDialogFragment";

    public static final String SHOW_MENUS = "show_menus";
    public static final String SHOW_PRODUCTS = "show_products";
    public static final String SHOW_RECIPES = "show_recipes";
    /**
     * Argument key for the id list forwarded to the suggestion adapter; only the overloads that
     * take ids store it.
     */
    public static final String MASKED_IDS = "maksed_ids";

    /**
     * Instance-state key under which the current search text survives recreation.
     */
    private static final String LAST_SEARCH = "last_search";


    private ChipsInput                          m_searchBar;
    private ImageButton                         m_clearButton;
    private ViewPager                           m_viewPager;
    /**
     * Stays null when the dialog is opened through the overload without ids, because
     * getStringArrayList yields null for a missing key.
     */
    private ArrayList<String>                   m_maskedIds;
    private MegaFinderSuggestionPagerAdapter    m_adapter;


    public interface MegaFinderDialogFragmentListener {
        void onAddChips(final List<ChipInterface> chips);
    }

    /**
     * Held in a field rather than in the arguments bundle, so it is set only through setListener.
     */
    private MegaFinderDialogFragmentListener    m_listener = null;
    /**
     * These defaults match the defaults read in setArguments, so with no arguments only recipes
     * are shown.
     */
    private boolean                             m_showMenus = false;
    private boolean                             m_showProducts = false;
    private boolean                             m_showRecipes = true;

    /**
     * The last text typed, kept so it can be saved in onSaveInstanceState and replayed into the
     * adapter after recreation.
     */
    private CharSequence                        m_lastSearch = "";

    /**
     * Guards against registering the receiver twice in onResume, and lets onDestroy unregister
     * only when needed.
     */
    private boolean                             m_receiverRegistered = false;

    /**
     * Opens the dialog without masked ids; if the host has no fragment manager, nothing is shown
     * and an error is logged.
     */
    static public void showMegaFinder(
            Fragment host,
            boolean showMenus,
            boolean showProduct,
            boolean showRecipes,
            MegaFinderDialogFragmentListener listener)
    {
        final FragmentManager fm = host.getFragmentManager();
        if (fm != null) {
            MegaFinderDialogFragment megaFinderDialogFragment = new MegaFinderDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean(SHOW_MENUS, showMenus);
            args.putBoolean(SHOW_PRODUCTS, showProduct);
            args.putBoolean(SHOW_RECIPES, showRecipes);
            megaFinderDialogFragment.setArguments(args);
            megaFinderDialogFragment.setListener( listener);
            megaFinderDialogFragment.show(fm, "megafinder");
        }
        else {
            Log.e(LOG_TAG, "Unable to get the FragmentManager");
        }
    }

    /**
     * Same as the plain overload, but also stores the ids that the adapter receives as masked ids.
     */
    static public void showMegaFinder(
            Fragment host,
            boolean showMenus,
            boolean showProduct,
            boolean showRecipes,
            ArrayList<String> maskedIds,
            MegaFinderDialogFragmentListener listener)
    {
        final FragmentManager fm = host.getFragmentManager();
        if (fm != null) {
            MegaFinderDialogFragment megaFinderDialogFragment = new MegaFinderDialogFragment();
            Bundle args = new Bundle();
            args.putBoolean(SHOW_MENUS, showMenus);
            args.putBoolean(SHOW_PRODUCTS, showProduct);
            args.putBoolean(SHOW_RECIPES, showRecipes);
            args.putStringArrayList(MASKED_IDS, maskedIds);
            megaFinderDialogFragment.setArguments(args);
            megaFinderDialogFragment.setListener( listener);
            megaFinderDialogFragment.show(fm, "megafinder");
        }
        else {
            Log.e(LOG_TAG, "Unable to get the FragmentManager");
        }
    }

    /**
     * Wraps the single id in a one-element list and delegates to the list overload.
     */
    static public void showMegaFinder(
            Fragment host,
            boolean showMenus,
            boolean showProduct,
            boolean showRecipes,
            String maksedId,
            MegaFinderDialogFragmentListener listener)
    {
        ArrayList<String> maskedIds = new ArrayList<>();
        maskedIds.add(maksedId);
        showMegaFinder(host,showMenus, showProduct, showRecipes, maskedIds, listener);
    }


    /**
     * Reading the flags here, rather than in onCreate, fills the fields as soon as arguments are
     * attached; a null bundle leaves the defaults in place.
     */
    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        if (args != null) {
            m_showMenus = args.getBoolean(SHOW_MENUS, false);
            m_showProducts = args.getBoolean(SHOW_PRODUCTS, false);
            m_showRecipes = args.getBoolean(SHOW_RECIPES, true);
            m_maskedIds = args.getStringArrayList(MASKED_IDS);
        }
    }


    public void setListener(MegaFinderDialogFragmentListener listener) {
        m_listener = listener;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_mega_finder_tabbed, container);
        return view;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses go to the adapter first, and the dialog is cancelled only when the adapter
        // reports it did not consume the press.
        final Dialog dialog = new Dialog(Objects.requireNonNull(getActivity())) {
            @Override
            public void onBackPressed() {
                final boolean handled = m_adapter.onBackPressed();
                if (!handled) {
                    cancel();
                }
            }
        };
        // No window title, so the only title is the one set on the layout's toolbar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.inflateMenu(R.menu.megafinder);
        toolbar.setOnMenuItemClickListener((item) -> {
            final int id = item.getItemId();
            if (id == R.id.done) {
                // Without a listener, Done neither reports the chips nor dismisses, so the dialog
                // stays open; the handler returns false on every path.
                if (m_listener != null) {
                    m_listener.onAddChips(m_searchBar.getChips());
                    dismiss();
                }
            }
            return false;
        });

        toolbar.setNavigationOnClickListener(v -> dismiss());

        // A specific noun is used only when exactly one kind is enabled; any other mix, for
        // example menus plus recipes, or none at all, uses the generic items wording.
        if (m_showMenus && !m_showProducts && !m_showRecipes) {
            toolbar.setTitle(getContext().getString(R.string.mega_finder_dialog_title, getContext().getString(R.string.mega_finder_dialog_title_menus)));
        }
        else if (!m_showMenus && m_showProducts && !m_showRecipes) {
            toolbar.setTitle(getContext().getString(R.string.mega_finder_dialog_title, getContext().getString(R.string.mega_finder_dialog_title_products)));
        }
        else if (!m_showMenus && !m_showProducts && m_showRecipes) {
            toolbar.setTitle(getContext().getString(R.string.mega_finder_dialog_title, getContext().getString(R.string.mega_finder_dialog_title_recipes)));
        }
        else {
            toolbar.setTitle(getContext().getString(R.string.mega_finder_dialog_title, getContext().getString(R.string.mega_finder_dialog_title_items)));
        }

        /*
         * Setup the chips .
         */
        m_searchBar = view.findViewById(R.id.search_bar);
        m_searchBar.clearFocus();
        m_searchBar.addChipsListener(this);

        // The cast relies on the chips input's recycler using a ChipsLayoutManager; with scrolling
        // disabled and a large row limit, the chips are laid out without inner scrolling.
        final ChipsLayoutManager layoutManager = (ChipsLayoutManager) m_searchBar.getRecyclerView().getLayoutManager();
        layoutManager.setScrollingEnabledContract(false);

        m_searchBar.setMaxRows(1000);

        // The hint depends only on menus and products: menus on gives the full hint whatever the
        // product flag, and menus off picks between the two narrower hints by the product flag.
        if (!m_showMenus) {
            if (!m_showProducts) {
                m_searchBar.setHint(getString(R.string.mega_finder_search_text_no_menu_no_products));
            }
            else {
                m_searchBar.setHint(getString(R.string.mega_finder_search_text_no_menu));
            }
        }
        else {
            m_searchBar.setHint(getString(R.string.mega_finder_search_text));
        }

        m_clearButton = view.findViewById(R.id.button_clear);
        // Hidden until text is typed; onTextChanged toggles it from then on.
        m_clearButton.setVisibility(View.INVISIBLE);
        m_clearButton.setOnClickListener(v -> m_searchBar.setText(""));


        m_viewPager = view.findViewById(R.id.view_pager);
        // The child fragment manager nests the adapter's page fragments inside this dialog's
        // lifecycle.
        m_adapter = new MegaFinderSuggestionPagerAdapter(
                getContext(),
                getChildFragmentManager(),
                m_showMenus,
                m_showProducts,
                m_showRecipes,
                m_maskedIds);

        m_adapter.setListener(this);

        m_viewPager.setAdapter(m_adapter);

        /*
         * With more than two pages, jump to the last page and back to the first one after a second.
         */
        Handler handler = new Handler();
        // Runs after the adapter is attached; with three pages it moves to index 2 and, one second
        // later, back to index 0, while one or two pages are left alone.
        handler.postDelayed(() -> {
            if (m_adapter.getCount() > 2) {
                m_viewPager.setCurrentItem(m_adapter.getCount() - 1);
                handler.postDelayed(() -> m_viewPager.setCurrentItem(0), 1000);
            }
        },1);

        // restore the last search text.
        if (savedInstanceState != null) {
            String lastSearch = savedInstanceState.getString(LAST_SEARCH);
            // Only non-empty text is replayed, and only into the adapter; the search bar's own
            // text is not restored here.
            if (!TextUtils.isEmpty(lastSearch)) {
                m_lastSearch = lastSearch;
                m_adapter.searchText(m_lastSearch);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // m_lastSearch starts as an empty string and is only reassigned from onTextChanged, so
        // toString has a value to work on.
        outState.putString(LAST_SEARCH, m_lastSearch.toString());
    }

    @Override
    public void onPause() {
        super.onPause();
        // A running parse keeps the receiver registered so its finished broadcast is still handled.
        if (m_groceryListParser != null) {
            return;
        }
        // unregisterReceiver throws when the receiver is not registered; the catch logs that case
        // and leaves the flag unchanged.
        try {
            Objects.requireNonNull(getActivity()).unregisterReceiver(m_newProductAddProgressReceiver);
            m_receiverRegistered = false;
        }
        catch (Throwable e) {
            Log.e(LOG_TAG, "Unable to unregister receiver", e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers the case where onPause kept the receiver registered because a parse was still
        // running.
        if (m_receiverRegistered) {
            try {
                Objects.requireNonNull(getActivity()).unregisterReceiver(m_newProductAddProgressReceiver);
            }
            catch (Throwable e) {
                Log.e(LOG_TAG, "Unable to unregister receiver", e);
            }
            m_receiverRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The receiver is registered while the dialog is resumed and kept while a parse runs,
            // so other progress broadcasts sent while it is paused are missed.
            if (!m_receiverRegistered) {
                Objects.requireNonNull(getActivity()).registerReceiver(
                        m_newProductAddProgressReceiver,
                        new IntentFilter("com.tormedor.cheftap.shopProgress"));
                m_receiverRegistered = true;
            }
        }
        catch (Throwable e) {
            Log.e(LOG_TAG, "Unable to register receiver", e);
        }

        /*
         * Set the size of the dialog.
         */
        final WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public void onChipSelected(final Chip chip) {
        // Called by the adapter when a suggestion is picked; the chip is placed in the search bar.
        m_searchBar.addChip(chip);
    }

    @Override
    public void datasetChanged() {
        // Re-reads every tab title from the adapter, for example so page titles can reflect new
        // data, then sets the pager to the page it is already on.
        final TabLayout layout = Objects.requireNonNull(getView()).findViewById(R.id.tab_layout);
        for (int i = 0; i < layout.getTabCount(); i++) {
            Objects.requireNonNull(layout.getTabAt(i)).setText(m_adapter.getPageTitle(i));
        }
        m_viewPager.setCurrentItem(m_viewPager.getCurrentItem());
    }

    /*
     * (non-Javadoc)
     * @see com.pchmn.materialchips.ChipsInput.ChipsListener#onChipAdded(com.pchmn.materialchips.model.ChipInterface, int)
     */
    @Override
    public void onChipAdded(final ChipInterface chip, final int size) {
        // The cast requires every chip entering the search bar to be a Chip; any other
        // ChipInterface would throw a ClassCastException here and in onChipRemoved.
        m_adapter.setSelectedChip((Chip) chip);
    }

    /*
     * (non-Javadoc)
     * @see com.pchmn.materialchips.ChipsInput.ChipsListener#onChipRemoved(com.pchmn.materialchips.model.ChipInterface, int)
     */
    @Override
    public void onChipRemoved(final ChipInterface chip, final int size) {
        m_adapter.removeSelectedChip((Chip) chip);
    }

    /*
     * (non-Javadoc)
     * @see com.pchmn.materialchips.ChipsInput.ChipsListener#onTextChanged(java.lang.CharSequence)
     */
    @Override
    public void onTextChanged(final CharSequence text) {
        // Every change stores the text, reruns the adapter search and posts a focus request one
        // second later, so fast typing queues one request per change.
        m_lastSearch = text;
        m_adapter.searchText(m_lastSearch);
        m_searchBar.postDelayed(() -> m_searchBar.requestFocus(), 1000);

        // The clear button is shown only while the text has at least one character.
        if (text.length() == 0) {
            m_clearButton.setVisibility(View.INVISIBLE);
        }
        else {
            m_clearButton.setVisibility(View.VISIBLE);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.pchmn.materialchips.ChipsInput.ChipsListener#onChipClicked(com.pchmn.materialchips.model.ChipInterface)
     */
    @Override
    public void onChipClicked(final ChipInterface chip) {
    }

    /*
     * (non-Javadoc)
     * @see com.pchmn.materialchips.ChipsInput.ChipsListener#onShowFilterableList()
     */
    @Override
    public void onShowFilterableList() {
    }

    /*
     * (non-Javadoc)
     * @see com.pchmn.materialchips.ChipsInput.ChipsListener#onHideFilterableList()
     */
    @Override
    public void onHideFilterableList() {
    }


    /*
     * (non-Javadoc)
     * @see com.pchmn.materialchips.ChipsInput.ChipsListener#onNewChip(java.lang.CharSequence)
     */
    @Override
    public void onNewChip(final CharSequence text) {
        // The lookup object carries the typed text and an empty second field; a returned object
        // other than the one passed in is taken to mean the product is already stored.
        final Product newProduct = new Product(text.toString(), "");
        final Product existingProduct = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).getProduct(newProduct);
        if (newProduct != existingProduct) {
            // Checking to see if its already in search box
            for (ChipInterface chip : m_searchBar.getChips()) {
                if (chip instanceof ProductChip) {
                    if (existingProduct.getId().equals(((ProductChip) chip).getProduct().getId())) {
                        // already in the search box
                        return;
                    }
                }
            }

            final ProductChip productChip = new ProductChip(getContext(), existingProduct);
            m_searchBar.addChip(productChip);
        }
        else {
            /*
             * This is new product, save this product
             */
            startParseItem(text.toString(), null, null);
        }
    }

    /**
     * Start parsing the itemText in the background.
     */
    private void startParseItem(final String itemText, final String quentity, final String unit) {
        // Only one parse runs at a time, so a new item typed while a parse is pending is dropped;
        // called from onNewChip with a null quantity and unit.
        if (m_groceryListParser != null) {
            return;
        }
        // The spinner cannot be cancelled, so it stays up until the finished broadcast dismisses
        // it.
        m_newProductProgress = new ProgressDialog(getActivity());
        m_newProductProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_newProductProgress.setTitle(R.string.megafinder_save_item);
        m_newProductProgress.setCancelable(false);
        m_newProductProgress.show();
        m_groceryListParser = new GroceryListRecipeParser(getContext());
        // The result is not returned here; it is picked up from the parser's staging list when the
        // finished broadcast arrives.
        m_groceryListParser.parseIngredient(itemText, quentity, unit, null);
    }

    /**
     * Non-null exactly while a parse started here is pending; onPause, the receiver and
     * startParseItem all use it as that flag.
     */
    private GroceryListRecipeParser    m_groceryListParser = null;
    private ProgressDialog             m_newProductProgress = null;


    /**
     * Handle shop progress broadcasts while a new product is parsed.
     */
    final BroadcastReceiver
            m_newProductAddProgressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts with no parse started from this dialog are ignored.
            if (m_groceryListParser == null) {
                return;
            }
            // The line currently being parsed, when present, takes priority over the loading flag
            // for the spinner message.
            String parsingProduct = intent.getStringExtra("com.cheftap.shop_progress_current_line");
            // The spinner is rebuilt when none exists, so progress still shows during a parse
            // started here.
            if (m_newProductProgress == null) {
                m_newProductProgress = new ProgressDialog(getActivity());
                m_newProductProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                m_newProductProgress.setTitle(R.string.megafinder_save_item);
                m_newProductProgress.setCancelable(false);
                m_newProductProgress.show();
            }

            if (parsingProduct != null) {
                m_newProductProgress.setMessage(String.format(Objects.requireNonNull(getActivity()).getString(R.string.megafinder_save_item_progress), parsingProduct));
            }
            else {
                boolean isLoading = intent.getBooleanExtra("com.cheftap.shop_progress_loading", false);
                if (isLoading && m_newProductProgress != null) {
                    m_newProductProgress.setMessage(context.getString(R.string.shop_recipe_progress_loading));
                }
            }

            // Requiring a live parser makes the finish step run once: the parser is cleared at the
            // end, so a repeated finished broadcast returns early.
            boolean isFinished = intent.getBooleanExtra("com.cheftap.shop_progress_finished", false);
            if (isFinished && m_groceryListParser != null) {
                // Takes the first staged item as the new product, which assumes the parse staged
                // at least one entry.
                final Product product = m_groceryListParser.getStagingList().getList().get(0).getProduct();
                ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext())).saveProduct(product, null, true);
                // The chip is added through the activity's UI thread, and it reaches the adapter
                // through onChipAdded like any other chip.
                getActivity().runOnUiThread(() -> {
                    ProductChip productChip = new ProductChip(getContext(), product);
                    m_searchBar.addChip(productChip);
                });

                if (m_newProductProgress != null) {
                    m_newProductProgress.dismiss();
                }
                // Clearing the parser allows the next unknown item to start a parse, and lets
                // onPause unregister again.
                m_groceryListParser = null;
            }
        }
    };

}
