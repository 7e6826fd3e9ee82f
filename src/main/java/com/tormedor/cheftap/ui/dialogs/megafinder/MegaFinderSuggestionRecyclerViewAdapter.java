/*
 * Builds a tappable suggestion list of one chip kind (recipes, products or menus), fixed at
 * construction by the suggestion type. Every change of search text, selected chips or tag filters
 * goes through searchText, which stores the text and schedules one rebuild on a Handler 100 ms
 * later. The rebuild calls all three search methods, but only the one matching the type does any
 * work. It then refreshes the RecyclerView and tells the Listener. Each row's view holder shows
 * the chip's photo, label and, for recipes, a date subtitle, and a tap hands that chip to the
 * Listener.
 */
package com.tormedor.cheftap.ui.dialogs.megafinder;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.recyclerview.widget.RecyclerView;

import android.text.format.DateUtils;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.ui.recipelist.RecipeListFragment;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.widgets.chips.MenuChip;
import com.tormedor.cheftap.widgets.chips.ProductChip;
import com.tormedor.cheftap.widgets.chips.RecipeChip;
import com.pchmn.materialchips.model.Chip;

import java.util.ArrayList;
import java.util.Collections;

public class MegaFinderSuggestionRecyclerViewAdapter extends RecyclerView.Adapter<MegaFinderSuggestionRecyclerViewAdapter.SuggestionViewHolder>
{
    @SuppressWarnings("unused")
    private static final String LOG_TAG = MegaFinderSuggestionRecyclerViewAdapter.class.getSimpleName();

    /**
     * Used for inflating rows and building chips.
     */
    private final Context m_context;
    private Listener m_listener;
    /**
     * Decides which suggestion list backs the rows and which search method runs; it cannot change
     * afterwards.
     */
    private final MegaFinderSuggestionFragment.SuggestionType m_suggestionType;
    private final ChefTapDBAdapter m_db;

    /**
     * Source for recipe suggestions when the search text is empty; stays an empty list unless the
     * type is showRecipes.
     */
    private ArrayList<RecipeListItem> m_recipeList = new ArrayList<RecipeListItem>();

    /**
     * Recipe chips currently shown as rows, after removing selected recipes and applying the tag
     * filter.
     */
    private final ArrayList<RecipeChip> m_filteredRecipeSuggestions = new ArrayList<RecipeChip>();
    /**
     * Each selected list holds chips the caller has already picked, and those are left out of the
     * next rebuild.
     */
    private final ArrayList<RecipeChip> m_selectedRecipes = new ArrayList<RecipeChip>();

    private final ArrayList<ProductChip> m_productSuggestions = new ArrayList<>();
    private final ArrayList<ProductChip> m_selectedProducts = new ArrayList<>();

    private final ArrayList<MenuChip> m_menuSuggestions = new ArrayList<MenuChip>();
    private final ArrayList<MenuChip> m_selectedMenus = new ArrayList<MenuChip>();

    /**
     * Tags every shown recipe or menu must carry; duplicates are allowed and are removed together
     * by onTagRemoved.
     */
    private final ArrayList<Tag> m_filterTags = new ArrayList<Tag>();

    /**
     * Latest requested search text; selection and tag changes re-run the search with it.
     */
    private CharSequence m_searchText = "";

    /**
     * Zero-length array used only as a lock object guarding m_searchText and m_searchRunning.
     */
    private final Object[] m_searchSemaphore = new Object[0];
    /**
     * True from when a rebuild is scheduled until that rebuild has notified its observers.
     */
    private boolean m_searchRunning = false;

    public MegaFinderSuggestionRecyclerViewAdapter(Context context, Listener listener,
                                                   MegaFinderSuggestionFragment.SuggestionType suggestionType,
                                                   ArrayList<String> excludedRecipeIds)
    {
        m_context = context;
        m_db = ChefTapDBAdapter.getInstance(context);
        m_listener = listener;
        m_suggestionType = suggestionType;

        if (m_suggestionType == MegaFinderSuggestionFragment.SuggestionType.showRecipes) {
            // Excluded recipes are removed from the list object returned by getFullRecipeList.
            m_recipeList = RecipeListFragment.getAdapter().getFullRecipeList();

            if (excludedRecipeIds != null && excludedRecipeIds.size() > 0) {
                for (String menuRecipeId : excludedRecipeIds) {
                    // Scans backwards and stops at the first hit, so each excluded id (compared
                    // case-insensitively) removes one entry, the last one matching in list order.
                    for (int i = m_recipeList.size() - 1; i > -1; i--) {
                        RecipeListItem item = m_recipeList.get(i);
                        if (menuRecipeId.equalsIgnoreCase(item.getId())) {
                            m_recipeList.remove(i);
                            break;
                        }
                    }
                }
            }
        }

        // Schedules the first population, so getItemCount reports 0 until the Handler fires about
        // 100 ms later.
        searchText("");
    }

    @Override
    public SuggestionViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(m_context).inflate(R.layout.mega_finder_suggestion, parent, false);
        return new SuggestionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(SuggestionViewHolder holder, int position)
    {
        switch (m_suggestionType)
        {
            case showRecipes:
                bindRecipeChip(holder, position);
                break;
            case showProducts:
                bindProductChip(holder, position);
                break;
            case showMenus:
                bindMenuChip(holder, position);
                break;
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        // All rows share one view type because the suggestion type is fixed for the adapter's
        // lifetime.
        return m_suggestionType.ordinal();
    }

    @Override
    public int getItemCount()
    {
        // Counts only the list for the active type; for example, in showMenus mode with 3 menu
        // chips it returns 3 even if other lists held items.
        int size = 0;

        switch (m_suggestionType)
        {
            case showRecipes:
                size = m_filteredRecipeSuggestions.size();
                break;
            case showProducts:
                size = m_productSuggestions.size();
                break;
            case showMenus:
                size = m_menuSuggestions.size();
                break;
        }

        return size;
    }

    /**
     * May return text whose search is still pending, so the rows shown can lag behind it.
     */
    public String getSearchText() {
        return m_searchText.toString();
    }

    private void bindMenuChip(RecyclerView.ViewHolder holder, int position) {
        SuggestionViewHolder suggestionViewHolder = (SuggestionViewHolder)holder;
        setSuggestionOnClickListener(suggestionViewHolder);
        suggestionViewHolder.setChip(m_menuSuggestions.get(position));
    }
    private void bindProductChip(RecyclerView.ViewHolder holder, int position) {
        SuggestionViewHolder suggestionViewHolder = (SuggestionViewHolder)holder;
        setSuggestionOnClickListener(suggestionViewHolder);
        suggestionViewHolder.setChip(m_productSuggestions.get(position));
    }
    private void bindRecipeChip(RecyclerView.ViewHolder holder, int position) {
        SuggestionViewHolder suggestionViewHolder = (SuggestionViewHolder)holder;
        setSuggestionOnClickListener(suggestionViewHolder);
        suggestionViewHolder.setChip(m_filteredRecipeSuggestions.get(position));
    }

    /**
     * The click handler reads holder.getChip() at tap time, so a recycled holder reports the chip
     * it is bound to now. The listener is checked for null per tap.
     */
    private void setSuggestionOnClickListener(SuggestionViewHolder holder) {
        holder.getView().setOnClickListener(v -> {
            if (m_listener != null) {
                Chip chip = holder.getChip();
                m_listener.onChipSelected(chip);
            }
        });
    }

    /**
     * The chip is added without a duplicate check. Chips of other classes are ignored, but the
     * search still re-runs.
     */
    public void setSelectedChip(Chip chip) {
        if (chip instanceof MenuChip) {
            m_selectedMenus.add((MenuChip)chip);
        } else if (chip instanceof RecipeChip) {
            m_selectedRecipes.add((RecipeChip)chip);
        } else if (chip instanceof ProductChip) {
            m_selectedProducts.add((ProductChip)chip);
        }
        // Re-searching with the current text drops the newly selected chip from the suggestions.
        searchText(m_searchText);
    }

    public void removeSelectedChip(Chip chip) {
        if (chip instanceof MenuChip) {
            // ArrayList.remove(Object) removes only the first equal chip. Re-running the search
            // lets the removed chip reappear as a suggestion.
            m_selectedMenus.remove((MenuChip)chip);
        } else if (chip instanceof RecipeChip) {
            m_selectedRecipes.remove((RecipeChip)chip);
        } else if (chip instanceof ProductChip) {
            m_selectedProducts.remove((ProductChip)chip);
        }
        searchText(m_searchText);
    }

    /**
     * Throttles searches by scheduling at most one pending rebuild. Later calls within the window
     * only replace m_searchText, and the runnable reads it when it fires. For example, "a" at 0 ms
     * and "ab" at 40 ms give one search for "ab" at about 100 ms.
     */
    public void searchText(CharSequence text) {

        if (text == null) {
            text = "";
        }

        synchronized (m_searchSemaphore) {
            m_searchText = text;
            if (!m_searchRunning) {
                m_searchRunning = true;
                //Throttle search calls
                Handler handler = new Handler();
                handler.postDelayed(() -> {
                    searchMenus(m_searchText);
                    searchProducts(m_searchText);
                    searchRecipes(m_searchText);

                    internalNotifyDataSetChanged();
                    // The flag is cleared only after notifying, so calls made during the rebuild
                    // do not schedule another one.
                    synchronized (m_searchSemaphore) {
                        m_searchRunning = false;
                    }
                }, 100);
            }
        }
    }

    private void searchMenus(CharSequence text) {
        if (m_suggestionType != MegaFinderSuggestionFragment.SuggestionType.showMenus)
        {
            return;
        }

        m_menuSuggestions.clear();

        // Results are rebuilt from the database each time. A menu is skipped when any selected
        // menu's id matches its id ignoring case.
        ArrayList<FoodMenu> foodMenus = m_db.getFoodMenuSuggestions(text.toString());
        for (FoodMenu menu : foodMenus) {
            int foundSelectedMenuCount = 0;
            for (MenuChip selectedMenu : m_selectedMenus) {
                if (selectedMenu.getFoodMenu().getId().equalsIgnoreCase(menu.getId())) {
                    foundSelectedMenuCount++;
                }
            }

            if (foundSelectedMenuCount == 0) {
                m_menuSuggestions.add(new MenuChip(m_context, menu));
            }
        }

        // applyTagFilter also trims the recipe list, which stays empty in this mode.
        applyTagFilter();
    }

    private void searchProducts(CharSequence text) {
        if (m_suggestionType != MegaFinderSuggestionFragment.SuggestionType.showProducts)  {
            return;
        }

        m_productSuggestions.clear();

        // Products get no tag filtering.
        ArrayList<Product> productSuggestions = m_db.getProductSuggestions(text.toString());

        // Sort by name when the first product's modification time is under one day (86400000 ms)
        if (productSuggestions.size() > 0
                && productSuggestions.get(0).getDateModified().getMillis() < DateUtils.DAY_IN_MILLIS) {
            // Sorts with case-sensitive String.compareTo, so "Zucchini" comes before "apple". When
            // the first product's getDateModified().getMillis() is at or above DAY_IN_MILLIS, the
            // database order is kept.
            Collections.sort(productSuggestions, (p1, p2) -> p1.getName().compareTo(p2.getName()));
        }

        for (Product foundProduct : productSuggestions) {
            boolean isSelected = false;
            for (ProductChip selectedProduct : m_selectedProducts) {
                // Ids are compared with equals, unlike the case-insensitive menu match. The loop
                // does not break, but one match is enough.
                if (selectedProduct.getProduct().getId().equals(foundProduct.getId())) {
                    isSelected = true;
                }
            }
            if (!isSelected) {
                m_productSuggestions.add(new ProductChip(m_context, foundProduct));
            }
        }
    }

    private void searchRecipes(CharSequence text)
    {
        if (m_suggestionType != MegaFinderSuggestionFragment.SuggestionType.showRecipes) {
            return;
        }

        // TextUtils.isEmpty treats null and "" alike. Empty text shows the whole recipe list
        // (minus excluded recipes), while other text queries the database.
        if (TextUtils.isEmpty(text)) {
            setSuggestions(m_recipeList);
        } else {
            ArrayList<RecipeListItem> recipeSuggestions =
                    m_db.getRecipeListSuggestions(text.toString());
            setSuggestions(recipeSuggestions);
        }
    }

    /**
     * Replaces the shown recipe chips with the given items, skipping any whose id (from getId with
     * the context) matches a selected recipe chip, then applies the tag filter.
     */
    private void setSuggestions(ArrayList<RecipeListItem> recipeListSuggestions) {
        //Clear existing item selection state/changes.
        m_filteredRecipeSuggestions.clear();

        for (RecipeListItem recipeListItem : recipeListSuggestions)
        {
            Recipe recipe = recipeListItem.getRecipe();
            boolean isSelected = false;
            for (RecipeChip selectedRecipe : m_selectedRecipes) {
                if (selectedRecipe.getId().equals(recipe.getId(m_context))) {
                    isSelected = true;
                    break;
                }
            }
            if (!isSelected) {
                m_filteredRecipeSuggestions.add(new RecipeChip(m_context, recipeListItem.getRecipe()));
            }
        }
        applyTagFilter();
    }

    /**
     * Keeps only suggestions that have every filter tag. With filters {Dinner, Vegan}, a recipe
     * tagged only Dinner is removed. With no filter tags, nothing is removed. Both loops run
     * backwards so removals don't shift items not yet visited.
     */
    private void applyTagFilter() {
        for (int i = m_filteredRecipeSuggestions.size() - 1; i > -1; i--) {
            RecipeChip recipeChip = m_filteredRecipeSuggestions.get(i);
            Recipe recipe = recipeChip.getRecipe();
            boolean shouldFilterOut = false;
            for (Tag tag : m_filterTags) {
                if (!recipe.hasTag(tag)) {
                    shouldFilterOut = true;
                    break;
                }
            }
            if (shouldFilterOut) {
                m_filteredRecipeSuggestions.remove(recipeChip);
            }
        }

        //MenuChip
        for (int i = m_menuSuggestions.size() - 1; i > -1; i--) {
            MenuChip menuChip = m_menuSuggestions.get(i);
            FoodMenu foodMenu = menuChip.getFoodMenu();
            boolean shouldFilterOut = false;
            for (Tag tag : m_filterTags) {
                if (!foodMenu.hasTag(m_context, tag)) {
                    shouldFilterOut = true;
                    break;
                }
            }
            if (shouldFilterOut) {
                m_menuSuggestions.remove(menuChip);
            }
        }
    }

    /**
     * Does a full refresh rather than item-level updates, then lets the listener react, for
     * example by resizing its container.
     */
    private void internalNotifyDataSetChanged() {
        notifyDataSetChanged();
        if (null != m_listener) {
            m_listener.datasetChanged();
        }
    }

    /**
     * Duplicate tags are allowed; the search re-runs with the current text.
     */
    public void onTagAdded(Tag tag) {
        m_filterTags.add(tag);
        searchText(m_searchText);
    }

    public void onTagRemoved(Tag tag) {
        // Removes every tag whose id matches ignoring case, so a tag added twice is cleared by one
        // call.
        for (int i = m_filterTags.size() - 1; i > -1; i--) {
            Tag filterTag = m_filterTags.get(i);
            if (filterTag.getId().equalsIgnoreCase(tag.getId())) {
                m_filterTags.remove(filterTag);
            }
        }
        searchText(m_searchText);
    }

    /**
     * datasetChanged fires after each completed rebuild; onChipSelected fires when a row is
     * tapped.
     */
    public interface Listener {
        void datasetChanged();
        void onChipSelected(Chip chip);
    }

    /**
     * Binds one suggestion row. The chip is kept so both the click handler and the photo loader
     * read the chip currently bound.
     */
    class SuggestionViewHolder extends RecyclerView.ViewHolder
    {
        private static final String LOG_TAG = "SuggestionViewHolder";
        private final View m_view;
        private final ImageView m_photo;
        private final TextView m_label;
        private final TextView m_subtitle;
        private Chip m_chip;

        SuggestionViewHolder(View view)
        {
            super(view);
            m_view = view;
            m_photo = (ImageView) view.findViewById(R.id.photo);
            m_label = (TextView) view.findViewById(R.id.name);
            m_subtitle = (TextView) view.findViewById(R.id.subtitle);
        }

        public Chip getChip() {
            return m_chip;
        }

        /**
         * The image is cleared first so a recycled row doesn't keep showing the previous chip's
         * photo.
         */
        public void setChip(Chip chip) {
            this.m_chip = chip;
            m_photo.setImageDrawable(null);
            //Load photo if available for menu or recipe chip
            if (m_chip instanceof MenuChip) {

                // Menu photos load at 48 dp converted to pixels, and loadPhoto receives the
                // FoodMenu itself.
                PhotoCache.loadPhoto(
                        itemView.getContext(),
                        ((MenuChip)m_chip).getFoodMenu(),
                        GraphicsUtils.dp2pixels(itemView.getContext(), 48.0f),
                        m_photo,
                        null);

            } else if (m_chip instanceof RecipeChip) {

                // The recipe photo source reads m_chip when PhotoCache calls it, not a chip
                // captured at bind time.
                PhotoCache.loadPhoto(
                        itemView.getContext(),
                        new PhotoCache.PhotoSource() {
                            @Override
                            public RoundedBitmapDrawable getThumbnailDrawable(Context context, int thumbnailSize) {
                                Recipe recipe = ((RecipeChip)m_chip).getRecipe();
                                Photo p = recipe.getMainPhoto();
                                return PhotoCache.getThumbnail(context, p, thumbnailSize);
                            }

                            @Override
                            public Photo getPhoto(Context context) {
                                Recipe recipe = ((RecipeChip)m_chip).getRecipe();
                                return recipe.getMainPhoto();
                            }
                        },
                        GraphicsUtils.dp2pixels(itemView.getContext(), 48.0f),
                        m_photo,
                        null);
            }

            //Load avatar background
            m_photo.setBackground(m_chip.getAvatarBackgroundDrawable());

            //Load label String.
            m_label.setText(m_chip.getLabel());

            //Optionally override subtitle text
            if (m_chip instanceof RecipeChip) {
                // The subtitle is written only for recipe chips and follows the recipe list's
                // current filter type. For "new" or "A–Z" it shows "Added on " plus the created
                // date, and for "recent" it shows the prepared-date text alone. For any other
                // filter it shows "Viewed on " plus the viewed date, or "Never Viewed" without the
                // prefix.
                Recipe r = ((RecipeChip)m_chip).getRecipe();
                String currentFilter = RecipeListFragment.getAdapter().getFilterType();
                StringBuilder sb = new StringBuilder();

                if (currentFilter.equals("com.cheftap.filter_new") ||
                        currentFilter.equals("com.cheftap.filter_a_z")) {
                    sb.append("Added on ");
                    sb.append(r.getDateCreatedDisplay());
                } else if (currentFilter.equals("com.cheftap.filter_recent")) {
                    sb.append(r.getDatePreparedDisplay());
                } else {
                    if (r.getDateViewedDisplay().equals("Never Viewed")) {
                        sb.append("Never Viewed");
                    } else {
                        sb.append("Viewed on ");
                        sb.append(r.getDateViewedDisplay());
                    }
                }

                m_subtitle.setText(sb.toString());
            }

            if (m_chip instanceof ProductChip) {
                // Product rows hide the photo view entirely; nothing here makes it visible again.
                m_photo.setVisibility(View.GONE);
            }
        }

        /**
         * Exposed so the adapter can attach the row click listener to the whole row.
         */
        public View getView() {
            return m_view;
        }
    }
}
