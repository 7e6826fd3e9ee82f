/*
 * Shows one page of search suggestions (recipes, products or menus) as a list, and on recipe pages
 * adds a tag filter built from the database's tags. The page type and a list of masked ids arrive
 * through the fragment arguments. onCreate reads them and builds the list adapter, and
 * onCreateView wires up the list, the tag widgets, the product action button and the empty-result
 * widgets. The owner sends search text, tags and chip selection through public forwarding methods
 * to the adapter. The adapter reports back through the Listener methods, which this fragment
 * passes on to its own listener after refreshing the empty-result message.
 */
package com.tormedor.cheftap.ui.dialogs.megafinder;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.widgets.ActionStateButton;
import com.tormedor.cheftap.widgets.chips.TagChip;
import com.pchmn.materialchips.ChipsInput;
import com.pchmn.materialchips.model.Chip;
import com.pchmn.materialchips.model.ChipInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class MegaFinderSuggestionFragment
        extends Fragment
        implements MegaFinderSuggestionRecyclerViewAdapter.Listener
{
    private static final String LOG_TAG = "MegaFinderSuggestionFragment";

    /**
     * Argument keys. The suggestion type is stored as its enum ordinal, so reordering the
     * SuggestionType constants changes how saved arguments are read back.
     */
    private static final String ARG_SUGGESTION_TYPE = "suggection_type";
    private static final String ARG_MASKED_IDS   = "masked_ids";

    /// Variables

    // Page information
    private SuggestionType                      m_suggestionType;
    /**
     * Built lazily by getAdapter. It stays null until a context is available, or if its
     * constructor throws.
     */
    private MegaFinderSuggestionRecyclerViewAdapter m_adapter;
    /**
     * Receives new-chip requests, chip selection and dataset changes. It may be null, so every
     * call to it is guarded.
     */
    private Listener                            m_listener;

    /**
     * Read from the arguments in onCreate and handed to the adapter's constructor.
     */
    private ArrayList<String>                   m_maskedIds;

    // Widgets
    private ChipsInput                          m_tagFilter;
    /**
     * The filter holds the tags chosen for recipe filtering and this list holds the remaining
     * tags; a chip moves between the two. Both stay null on pages other than recipes.
     */
    private ChipsInput                          m_availableTags;
    /**
     * Toggles the visibility of the available-tags list.
     */
    private ActionStateButton                   m_tagsButton;

    /**
     * Made visible only on product pages, where it opens the create-item dialog.
     */
    private ActionStateButton                   m_actionButton;

    /**
     * Shown when the adapter has no items. The create button next to it appears only on product
     * pages and offers to create a product from the search text.
     */
    private TextView                            m_emptyNotification;
    private ActionStateButton                   m_createProductButton;


    /**
     * Implemented by the page's owner; the pager adapter registers itself through setListener.
     */
    public interface Listener
    {
        void onNewChip(CharSequence chip);

        void onChipSelected(Chip chip);

        void datasetChanged();
    }

    /**
     * Selects which widgets are set up: only showRecipes gets the tag filter, and only
     * showProducts gets the action and create buttons.
     */
    public enum SuggestionType
    {
        showRecipes,
        showProducts,
        showMenus
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; all
     * setup comes from the arguments set in newInstance.
     */
    public MegaFinderSuggestionFragment()
    {

    }

    /**
     * Example: newInstance(showMenus, ids) stores ordinal 2 and the id list, and getSuggestionType
     * later maps 2 back to showMenus.
     */
    public static MegaFinderSuggestionFragment newInstance(SuggestionType suggType, ArrayList<String> maskedIds)
    {
        MegaFinderSuggestionFragment fragment = new MegaFinderSuggestionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SUGGESTION_TYPE, suggType.ordinal());
        args.putStringArrayList(ARG_MASKED_IDS, maskedIds);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Decodes the type from the arguments on the first call and caches it. Returns null when no
     * arguments were set.
     */
    public SuggestionType getSuggestionType()
    {
        if (m_suggestionType == null && getArguments() != null)
        {
            m_suggestionType = SuggestionType.values()[getArguments().getInt(ARG_SUGGESTION_TYPE)];
        }
        return m_suggestionType;

    }

    /**
     * Creates the adapter once a context exists, passing the m_suggestionType and m_maskedIds
     * fields as they stand. Both must be set first, as onCreate does. A Throwable from the
     * constructor is caught and ignored, leaving null, which every caller checks.
     */
    public MegaFinderSuggestionRecyclerViewAdapter getAdapter()
    {
        if (m_adapter == null && getContext() != null)
        {
            try
            {
                m_adapter = new MegaFinderSuggestionRecyclerViewAdapter(getContext(), this, m_suggestionType, m_maskedIds);
            }
            catch (Throwable t) {}
        }
        return m_adapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            // Order matters: the ids and the type are stored before getAdapter reads them.
            m_maskedIds = getArguments().getStringArrayList(ARG_MASKED_IDS);
            getSuggestionType();
            getAdapter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_megafindersuggestion_list, container, false);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // The list takes whatever getAdapter returns, which is null if the adapter could not be
        // built.
        recyclerView.setAdapter(getAdapter());

        setupTagFilter(view);
        setupActionBar(view);

        // These two must be found before setupEmptySearchWidgets runs, because it uses them
        // directly.
        m_emptyNotification = view.findViewById(R.id.empty_warning);
        m_createProductButton = view.findViewById(R.id.create_product);
        setupEmptySearchWidgets();

        return view;
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    /// ----------------------------------------------------------------
    /// Init
    /// ----------------------------------------------------------------
    private int getAdapterSize()
    {
        // Returns 0 when no adapter exists, without trying to create one as getAdapter does.
        if (m_adapter != null)
        {
            return m_adapter.getItemCount();
        }
        return 0;
    }

    private void setupTagFilter(View view)
    {
        // Non-recipe pages hide the tag bar and tag list and return early. This leaves m_tagFilter
        // null, so getSelectedTags returns null for them.
        if (getSuggestionType() != SuggestionType.showRecipes)
        {
            View tagBar = view.findViewById(R.id.tag_bar);
            if (tagBar != null)
            {
                tagBar.setVisibility(View.GONE);
            }

            View tagButton = view.findViewById(R.id.available_tags);
            if (tagButton != null)
            {
                tagButton.setVisibility(View.GONE);
            }
            return;
        }

        // When the view is rebuilt, the chips selected in the previous filter are collected so the
        // selection carries over to the new widgets.
        List<ChipInterface> oldChips = new ArrayList<>();
        if (m_tagFilter != null)
        {
            oldChips = m_tagFilter.getChips();
        }

        m_tagFilter = (ChipsInput) view.findViewById(R.id.tag_filter);
        m_availableTags = (ChipsInput) view.findViewById(R.id.available_tags);

        ((ChipsLayoutManager) Objects.requireNonNull(m_tagFilter.getRecyclerView().getLayoutManager())).setScrollingEnabledContract(false);
        // Scrolling in the filter's chip layout is turned off just above, and up to 1000 rows are
        // allowed.
        m_tagFilter.setMaxRows(1000);

        // requireNonNull throws if the fragment has no context, so this must run while attached.
        ChefTapDBAdapter adapter = ChefTapDBAdapter.getInstance(Objects.requireNonNull(getContext()));
        List<Tag> allTags = adapter.getTags();
        // Each stored tag goes to the filter if its id matches a previously selected chip,
        // ignoring case; otherwise it goes to the available list. Example: the old filter held id
        // "a" and the database has tags a and b, so a lands in the filter and b in the available
        // list. Old chips are cast to TagChip, so the filter must hold only TagChip chips.
        for (Tag tag : allTags)
        {
            TagChip chip = new TagChip(tag, getContext().getDrawable(R.drawable.ic_tag_tag));
            boolean wasTagAdded = false;
            for (ChipInterface oldTag : oldChips)
            {
                if (((TagChip) oldTag).getTag().getId().equalsIgnoreCase(tag.getId()))
                {
                    m_tagFilter.addChip(chip);
                    wasTagAdded = true;
                }
            }
            if (!wasTagAdded)
            {
                m_availableTags.addChip(chip);
            }
        }

        m_tagFilter.clearFocus();
        // Adding or removing a TagChip in the filter is what updates the adapter's tag filtering,
        // after the delay.
        m_tagFilter.addChipsListener(new ChipsInput.ChipsListener() {
            @Override
            public void onChipAdded(ChipInterface chip, int newSize)
            {
                if (chip instanceof TagChip)
                {
                    // A tag is added to the adapter 1000 ms after its chip appears. A removal is
                    // delayed the same way, so both reach the adapter in order.
                    m_tagFilter.postDelayed(() -> m_adapter.onTagAdded(((TagChip) chip).getTag()),
                            1000);

                }
            }

            @Override
            public void onChipRemoved(ChipInterface chip, int newSize)
            {
                if (chip instanceof TagChip)
                {
                    m_tagFilter.postDelayed(() -> m_adapter.onTagRemoved(((TagChip) chip).getTag()),
                            1000);
                }

                // A removed chip goes back to the available list. That list is then emptied and
                // refilled in TagChip's sort order, so it stays sorted. Every chip in it is cast
                // to TagChip.
                m_availableTags.addChip(chip);

                List<TagChip> allTags = new ArrayList<>();
                List<ChipInterface> currentTags = m_availableTags.getChips();
                for (ChipInterface ci : currentTags)
                {
                    allTags.add((TagChip) ci);
                }
                Collections.sort(allTags);

                m_availableTags.removeAllChips();
                m_availableTags.addChips(allTags);
            }

            @Override
            public void onTextChanged(CharSequence text)
            {

            }

            @Override
            public void onChipClicked(ChipInterface chip)
            {

            }

            @Override
            public void onShowFilterableList()
            {

            }

            @Override
            public void onHideFilterableList()
            {

            }

            @Override
            public void onNewChip(CharSequence newChip)
            {

            }
        });

        m_availableTags.addChipsListener(new ChipsInput.ChipsListener() {
            @Override
            public void onChipAdded(ChipInterface chip, int newSize)
            {

            }

            @Override
            public void onChipRemoved(ChipInterface chip, int newSize)
            {

            }

            @Override
            public void onTextChanged(CharSequence text)
            {

            }

            @Override
            public void onChipClicked(ChipInterface chip)
            {
                // Clicking an available tag moves it into the filter. The add fires the filter's
                // onChipAdded, which schedules the adapter update.
                m_tagFilter.addChip(chip);
                m_availableTags.removeChip(chip);
            }

            @Override
            public void onShowFilterableList()
            {

            }

            @Override
            public void onHideFilterableList()
            {

            }

            @Override
            public void onNewChip(CharSequence newChip)
            {

            }
        });

        m_tagsButton = view.findViewById(R.id.tag_icon);
        m_tagsButton.requestFocus();
        // Each press flips the available list between GONE and VISIBLE; onBackPressed can also
        // hide it.
        m_tagsButton.setOnClickListener(v -> {
            if (m_availableTags.getVisibility() == View.GONE)
            {
                m_availableTags.setVisibility(View.VISIBLE);
            }
            else
            {
                m_availableTags.setVisibility(View.GONE);
            }
        });
    }

    private void setupActionBar(View view)
    {
        // The button is looked up for every page type but only made visible and wired on product
        // pages.
        m_actionButton = view.findViewById(R.id.action_button);

        if (getSuggestionType() != SuggestionType.showProducts)
        {
            return;
        }

        m_actionButton.setVisibility(View.VISIBLE);
        m_actionButton.setText(getString(R.string.create_new_item));
        m_actionButton.setOnClickListener(view1 -> {
            showCreateProductDialog();
        });
    }

    /**
     * Opens a text dialog prefilled with the adapter's current search text. Pressing OK with an
     * empty name shows an error whose OK reopens this dialog, so it repeats until a name is
     * entered or the user cancels. A non-empty name goes to the listener's onNewChip.
     */
    private void showCreateProductDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.create_new_item));

        final EditText input = new EditText(getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        // Reads m_adapter directly, so the adapter must exist when the button is pressed.
        String searchstring = m_adapter.getSearchText();
        input.setText(searchstring);
        builder.setView(input);

        builder.setNegativeButton(R.string.button_text_cancel, null);

        builder.setPositiveButton(R.string.button_text_ok, (dialog, which) -> {
            String name = input.getText().toString();
            if (TextUtils.isEmpty(name))
            {
                AlertDialog.Builder buildError = new AlertDialog.Builder(getContext());
                buildError.setTitle(getString(R.string.create_new_item));
                buildError.setMessage(getString(R.string.enter_product_name));
                buildError.setPositiveButton(R.string.button_text_ok,
                        (dialog1, which1) -> showCreateProductDialog());

                AlertDialog dialog2 = buildError.create();
                dialog2.show();
            }
            else
            {
                if (m_listener != null)
                {
                    m_listener.onNewChip(name);
                }
            }

        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /// ----------------------------------------------------------------
    /// Methods
    /// ----------------------------------------------------------------

    public Listener getListener()
    {
        return m_listener;
    }
    public void setListener(Listener listener)
    {
        m_listener = listener;
    }

    /**
     * Returns the filter's chips, or null on non-recipe pages and before the view was created.
     */
    public List<ChipInterface> getSelectedTags()
    {
        if (m_tagFilter != null)
        {
            return m_tagFilter.getChips();
        }
        return null;
    }

    /**
     * Shows the message that fits an empty result, or hides both widgets when items exist or no
     * adapter exists. The create button is hidden first so that only the product case can show it.
     */
    private void setupEmptySearchWidgets()
    {
        m_createProductButton.setVisibility(View.GONE);

        if (m_adapter != null && m_adapter.getItemCount() == 0)
        {
            switch (getSuggestionType())
            {
                case showRecipes:
                    // Recipes pick one of four messages. Example: with tags selected and search
                    // text "soup", the tag-and-search message is formatted with "soup". With no
                    // tags and empty search text, the plain no-recipes message is shown.
                    List<ChipInterface> tags = getSelectedTags();
                    if (tags != null && tags.size() > 0)
                    {
                        if (TextUtils.isEmpty(m_adapter.getSearchText()))
                        {
                            m_emptyNotification.setText(R.string.megafinder_no_recipe_with_tag);
                        }
                        else
                        {
                            m_emptyNotification.setText(getString(R.string.megafinder_no_recipes_with_tag_and_search, m_adapter.getSearchText()));
                        }
                    }
                    else
                        if (!TextUtils.isEmpty(m_adapter.getSearchText()))
                        {
                            m_emptyNotification.setText(getString(R.string.megafinder_no_recipes_search, m_adapter.getSearchText()));
                        }
                        else
                        {
                            m_emptyNotification.setText(R.string.megafinder_no_recipes);
                        }
                    break;

                case showMenus:
                    if (TextUtils.isEmpty(m_adapter.getSearchText()))
                    {
                        m_emptyNotification.setText(R.string.megafinder_no_menus);
                    }
                    else
                    {
                        m_emptyNotification.setText(getString(R.string.megafinder_no_menus_search, m_adapter.getSearchText()));
                    }
                    break;

                case showProducts:
                    // Products always use the search message, even when the text is empty. They
                    // also show a button that sends the current search text to the listener as a
                    // new chip.
                    m_emptyNotification.setText(getString(R.string.megafinder_no_products_search, m_adapter.getSearchText()));
                    m_createProductButton.setText(getString(R.string.megafinder_create_product_label, m_adapter.getSearchText()));
                    m_createProductButton.setVisibility(View.VISIBLE);
                    m_createProductButton.setOnClickListener(view -> {
                        if (m_listener != null)
                        {
                            m_listener.onNewChip(m_adapter.getSearchText());
                        }
                    });
                    break;
            }
            m_emptyNotification.setVisibility(View.VISIBLE);
        }
        else
        {
            m_emptyNotification.setVisibility(View.GONE);
            m_createProductButton.setVisibility(View.GONE);
        }
    }

    /// ----------------------------------------------------------------
    /// Callback Methods
    /// ----------------------------------------------------------------

    @Override
    public void onChipSelected(Chip chip)
    {
        // Forwards a chip chosen in the list to the owner.
        if (m_listener != null)
        {
            m_listener.onChipSelected(chip);
        }
    }

    /**
     * Called by the adapter when its data changes: refreshes the list, tells the owner, then
     * updates the empty-result widgets. Those widgets are found in onCreateView, so the view must
     * exist.
     */
    @Override
    public void datasetChanged()
    {
        if (m_adapter != null)
        {
            m_adapter.notifyDataSetChanged();
        }

        if (m_listener != null)
        {
            m_listener.datasetChanged();
        }

        setupEmptySearchWidgets();
    }

    /**
     * Formats the page's header string with the current item count. For example, 5 recipes gives
     * the recipe header filled with 5. Returns an empty string when the type is unknown.
     */
    public String getTitle(Context context)
    {
        // This page's title shows the number of items
        if (getSuggestionType() != null)
        {
            // getAdapter may build the adapter here if it does not exist yet.
            int size = (getAdapter() != null) ? getAdapter().getItemCount() : 0;
            switch (getSuggestionType())
            {
                case showRecipes:
                    return String.format(context.getString(R.string.mega_finder_header_recipes), size);

                case showMenus:
                    return String.format(context.getString(R.string.mega_finder_header_menus), size);

                case showProducts:
                    return String.format(context.getString(R.string.mega_finder_header_products), size);
            }
        }
        return "";
    }

    /**
     * These forwarding methods create the adapter on demand through getAdapter and do nothing if
     * it cannot be built.
     */
    public void onTagAdded(Tag tag)
    {
        if (getAdapter() != null)
        {
            getAdapter().onTagAdded(tag);
        }
    }

    public void onTagRemoved(Tag tag)
    {
        if (getAdapter() != null)
        {
            getAdapter().onTagRemoved(tag);
        }
    }

    public void searchText(CharSequence newText)
    {
        if (getAdapter() != null)
        {
            getAdapter().searchText(newText);
        }
    }

    public void setSelectedChip(Chip chip)
    {
        if (getAdapter() != null)
        {
            getAdapter().setSelectedChip(chip);
        }
    }

    public void removeSelectedChip(Chip chip)
    {
        if (getAdapter() != null)
        {
            getAdapter().removeSelectedChip(chip);
        }
    }

    /**
     * Returns 0 when no adapter can be built.
     */
    public int getItemCount()
    {
        if (getAdapter() != null)
        {
            return getAdapter().getItemCount();
        }
        return 0;
    }

    /**
     * Returns true when it consumed the back press by hiding the available-tags list, and false
     * otherwise.
     */
    public boolean onBackPressed()
    {
        // The tag list only exists once the view of a recipe page was created
        if (m_availableTags != null && m_availableTags.getVisibility() == View.VISIBLE)
        {
            m_availableTags.setVisibility(View.GONE);
            return true;
        }
        return false;
    }
}
