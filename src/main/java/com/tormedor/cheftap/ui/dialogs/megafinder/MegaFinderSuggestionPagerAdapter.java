/*
 * Supplies one to three suggestion pages to a ViewPager, in the fixed order recipes, products,
 * menus, keeping only the pages whose flag was set at construction. Each page fragment is created
 * lazily and cached in a field. Every page gets this adapter as its listener, so page callbacks
 * are forwarded to one outer listener. The caller drives the pages together: search text, tags,
 * chip selection and back presses go to whichever cached pages exist. instantiateItem swaps in the
 * fragment the fragment manager actually returns, so these calls reach the page that is shown.
 */
package com.tormedor.cheftap.ui.dialogs.megafinder;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Tag;
import com.pchmn.materialchips.model.Chip;

import java.util.ArrayList;

public class MegaFinderSuggestionPagerAdapter
        extends FragmentPagerAdapter
        implements MegaFinderSuggestionFragment.Listener
{
    private static final String LOG_TAG = "MegaFinderSuggestionPagerAdapter";

    /// Variables
    private final Context                               m_context;
    /**
     * Fixed for the adapter's life. They set both the page count and which fragment each position
     * maps to.
     */
    private final boolean                               m_showMenus;
    private final boolean                               m_showProducts;
    private final boolean                               m_showRecipes;

    /**
     * The same list is passed to every page's newInstance.
     */
    private final ArrayList<String>                     m_maskedIds;

    // Pages
    private MegaFinderSuggestionFragment                m_recipeFragment;
    /**
     * Cached pages, null until first requested through getItem. instantiateItem may replace them
     * with restored fragments.
     */
    private MegaFinderSuggestionFragment                m_productFragment;
    private MegaFinderSuggestionFragment                m_menuFragment;

    /**
     * Outer receiver of the page callbacks; it may be null.
     */
    private Listener                                    m_listener;

    public interface Listener
    {
        void onNewChip(CharSequence chip);

        void onChipSelected(Chip chip);

        void datasetChanged();
    }

    public MegaFinderSuggestionPagerAdapter(Context context, FragmentManager fm, boolean showMenus, boolean showProducts, boolean showRecipes, ArrayList<String> maskedIds)
    {
        super(fm);
        m_context = context;

        m_showMenus = showMenus;
        m_showProducts = showProducts;
        m_showRecipes = showRecipes;

        m_maskedIds = maskedIds;
    }

    /**
     * Maps a position to the next enabled page in the order recipes, products, menus. Example:
     * with recipes and menus enabled, 0 gives recipes and 1 gives menus; with products and menus,
     * 0 gives products and 1 gives menus. A position with no match falls through to later cases.
     * If nothing fits, it logs an error and returns null.
     */
    @Override
    public Fragment getItem(int position)
    {
        switch (position)
        {
            case 0:
                if (m_showRecipes)
                {
                    return getRecipeFragment();
                }
                else if (m_showProducts)
                {
                    return getProductFragment();
                }
                else if (m_showMenus)
                {
                    return getMenuFragment();
                }
                // Falls through

            case 1:
                if (m_showRecipes)
                {
                    if (m_showProducts)
                    {
                        return getProductFragment();
                    }
                    else if (m_showMenus)
                    {
                        return getMenuFragment();
                    }
                }
                else if (m_showProducts)
                {
                    if (m_showMenus)
                    {
                        return getMenuFragment();
                    }
                }
                // Falls through

            case 2:
                if (m_showRecipes || m_showProducts)
                {
                    return getMenuFragment();
                }
                Log.e(LOG_TAG, "Trying to set a third tab when there shouldn't be a third tab!");
                break;


        }
        return null;
    }

    @Override
    public int getCount()
    {
        // Counts the enabled flags; recipes and menus only gives 2.
        return (m_showRecipes ? 1 : 0) +
                (m_showProducts ? 1 : 0) +
                (m_showMenus ? 1 : 0);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        // The fragment manager may hand back a restored page, so keep that one and listen to it.
        MegaFinderSuggestionFragment page = (MegaFinderSuggestionFragment) super.instantiateItem(container, position);
        // getItem returns the cached field for this position, creating it if needed, which shows
        // which field the returned page belongs to.
        Fragment cached = getItem(position);
        if (cached == m_recipeFragment)
        {
            m_recipeFragment = page;
        }
        else if (cached == m_productFragment)
        {
            m_productFragment = page;
        }
        else if (cached == m_menuFragment)
        {
            m_menuFragment = page;
        }
        // Set again because a restored page was never given a listener by the getter methods.
        page.setListener(this);
        return page;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Calling getItem here may create the page's fragment just to read its title. The title
        // carries the page's item count.
        MegaFinderSuggestionFragment page = (MegaFinderSuggestionFragment) getItem(position);
        if (page != null)
        {
            return page.getTitle(m_context);
        }
        return "";
    }

    @Override
    public int getItemPosition(Object object)
    {
        // Pages are always treated as changed so they get rebuilt
        return POSITION_NONE;
    }

    /**
     * Page callbacks are dropped until this is set.
     */
    public void setListener(Listener listener)
    {
        m_listener = listener;
    }

    /**
     * Every existing page gets the tag, not only the recipe page; each page's adapter handles it.
     */
    public void onTagAdded(Tag tag)
    {
        if (m_recipeFragment != null)
        {
            m_recipeFragment.onTagAdded(tag);
        }

        if (m_productFragment != null)
        {
            m_productFragment.onTagAdded(tag);
        }

        if (m_menuFragment != null)
        {
            m_menuFragment.onTagAdded(tag);
        }
    }

    public void onTagRemoved(Tag tag)
    {
        if (m_recipeFragment != null)
        {
            m_recipeFragment.onTagRemoved(tag);
        }

        if (m_productFragment != null)
        {
            m_productFragment.onTagRemoved(tag);
        }

        if (m_menuFragment != null)
        {
            m_menuFragment.onTagRemoved(tag);
        }
    }

    public void searchText(CharSequence newText)
    {
        // Null search text becomes empty, so pages always receive a non-null value.
        if (newText == null)
        {
            newText = "";
        }

        if (m_recipeFragment != null)
        {
            m_recipeFragment.searchText(newText);
        }

        if (m_productFragment != null)
        {
            m_productFragment.searchText(newText);
        }

        if (m_menuFragment != null)
        {
            m_menuFragment.searchText(newText);
        }
    }

    /**
     * Selection changes go to every existing page.
     */
    public void setSelectedChip(Chip chip)
    {
        if (m_recipeFragment != null)
        {
            m_recipeFragment.setSelectedChip(chip);
        }

        if (m_productFragment != null)
        {
            m_productFragment.setSelectedChip(chip);
        }

        if (m_menuFragment != null)
        {
            m_menuFragment.setSelectedChip(chip);
        }
    }

    public void removeSelectedChip(Chip chip)
    {
        if (m_recipeFragment != null)
        {
            m_recipeFragment.removeSelectedChip(chip);
        }

        if (m_productFragment != null)
        {
            m_productFragment.removeSelectedChip(chip);
        }

        if (m_menuFragment != null)
        {
            m_menuFragment.removeSelectedChip(chip);
        }
    }

    /**
     * Uses the same position mapping as getItem, so it may create the fragment. Returns 0 if no
     * page fits the position or its adapter is missing.
     */
    public int getPageItemCount(int page)
    {
        MegaFinderSuggestionFragment fragment = (MegaFinderSuggestionFragment) getItem(page);
        if (fragment != null)
        {
            return fragment.getItemCount();
        }
        return 0;
    }

    public boolean onBackPressed()
    {
        // Only pages that exist receive the back press. A page
        // whose view was never built returns false.
        boolean handled = false;
        if (m_recipeFragment != null)
        {
            // The page is asked before the ||, so every page gets the call even after another has
            // handled it. Example: the recipe page hides its list and returns true, the product
            // and menu pages still run, and the result stays true.
            handled = m_recipeFragment.onBackPressed() || handled;
        }

        if (m_productFragment != null)
        {
            handled = m_productFragment.onBackPressed() || handled;
        }

        if (m_menuFragment != null)
        {
            handled = m_menuFragment.onBackPressed() || handled;
        }
        return handled;
    }

    /**
     * Each getter creates its page once, registers this adapter as its listener, and returns the
     * cached instance afterward.
     */
    private MegaFinderSuggestionFragment getMenuFragment()
    {
        if (m_menuFragment == null)
        {
            m_menuFragment = MegaFinderSuggestionFragment.newInstance(MegaFinderSuggestionFragment.SuggestionType.showMenus, m_maskedIds);
            m_menuFragment.setListener(this);
        }
        return m_menuFragment;
    }

    private MegaFinderSuggestionFragment getProductFragment()
    {
        if (m_productFragment == null)
        {
            m_productFragment = MegaFinderSuggestionFragment.newInstance(MegaFinderSuggestionFragment.SuggestionType.showProducts, m_maskedIds);
            m_productFragment.setListener(this);
        }
        return m_productFragment;
    }

    private MegaFinderSuggestionFragment getRecipeFragment()
    {
        if (m_recipeFragment == null)
        {
            m_recipeFragment = MegaFinderSuggestionFragment.newInstance(MegaFinderSuggestionFragment.SuggestionType.showRecipes, m_maskedIds);
            m_recipeFragment.setListener(this);
        }
        return m_recipeFragment;
    }

    /**
     * Page callbacks pass straight through to the outer listener when one is set.
     */
    @Override
    public void onNewChip(CharSequence chip)
    {
        if (m_listener != null)
        {
            m_listener.onNewChip(chip);
        }
    }

    @Override
    public void onChipSelected(Chip chip)
    {
        if (m_listener != null)
        {
            m_listener.onChipSelected(chip);
        }
    }

    @Override
    public void datasetChanged()
    {
        if (m_listener != null)
        {
            m_listener.datasetChanged();
        }
    }

}
