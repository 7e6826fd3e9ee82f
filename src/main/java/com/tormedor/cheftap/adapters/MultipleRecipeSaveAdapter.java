package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.ui.recipedisplay.RecipeActivity;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists recipes with a checkbox each and tracks the checked state by recipe id, not by position.
 */
public class MultipleRecipeSaveAdapter extends BaseAdapter {
    private static final String LOG_TAG = MultipleRecipeSaveAdapter.class.getName();

    private ArrayList<Recipe> m_recipes = new ArrayList<>();
    private final HashMap<String, Boolean> m_checked;

    public MultipleRecipeSaveAdapter(Context context, ArrayList<Recipe> recipes) {
        // The map is keyed by recipe id, so recipes that share an id share one checked flag.
        m_checked = new HashMap<>();

        m_recipes = recipes;

        // By default, all of them are checked.
        for (Recipe recipe : recipes)
            m_checked.put(recipe.getId(context), true);
    }

    /**
     * Returns the ids whose flag equals the argument. The order follows HashMap iteration, not the
     * list order.
     */
    private ArrayList<String> getIds(boolean onlyReturnChecked) {
        ArrayList<String> ids = new ArrayList<>();
        for (HashMap.Entry<String, Boolean> check : m_checked.entrySet()) {
            if (check.getValue() == onlyReturnChecked)
                ids.add(check.getKey());
        }
        return ids;
    }

    public ArrayList<String> getCheckedIds() { return getIds(true); }

    public ArrayList<String> getUncheckedIds() { return getIds(false); }

    @Override
    public int getCount() {
        return m_recipes.size();
    }

    /**
     * Get the item at the position.
     *
     * @param position The position in the list
     * @return See {@link BaseAdapter#getItem(int)}
     */
    @Override
    public Object getItem(int position) {
        return m_recipes.get(position);
    }

    /**
     * Get the position in the list.
     *
     * @param position The position in the list
     * @return See {@link BaseAdapter#getItemId(int)}
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Get a view for an item.
     *
     * @param position What position in the list this view represents
     * @param convertView (Optional) a layout that this view can repurpose if available.
     * @param parent which is rendering this view so that it can look up global attributes.
     * @return See {@link BaseAdapter#getView(int, View, ViewGroup)}
     */
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        if (convertView == null)
            convertView = View.inflate(parent.getContext(), R.layout.multiple_recipe_save_item, null);

        Recipe recipe = m_recipes.get(position);

        CheckBox checkBox = (CheckBox) ViewHolder.get(convertView, R.id.multiple_recipe_save_item_check);
        // The listener must be replaced before setChecked. Otherwise a recycled checkbox would
        // fire its old listener and store this recipe's state under the previous row's id.
        checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
            // This reads the id at click time from the captured position, not from the recipe
            // variable bound when the view was built.
            m_checked.put(m_recipes.get(position).getId(parent.getContext()), checked);
        });
        // The constructor seeded every recipe's id with true, so this lookup finds a value for the
        // recipes it was given.
        checkBox.setChecked(m_checked.get(recipe.getId(parent.getContext())));

        TextView titleText = (TextView) ViewHolder.get(convertView, R.id.multiple_recipe_save_item_title);
        String rawTitle = recipe.getTitle();
        boolean hasTitle = (rawTitle != null) && (rawTitle.length() > 0);
        if (hasTitle) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(rawTitle);
        }
        else
            titleText.setVisibility(View.GONE);

        int maxlen = hasTitle ? 50 : 100;
        StringBuilder rawText = new StringBuilder();
        for (ClassResult cr : recipe.getRecipe()) {
            if (rawText.length() + cr.getText().length() >= maxlen)
                break;
            rawText.append(cr.getText()).append(" ");
        }
        TextView previewText = (TextView) ViewHolder.get(convertView, R.id.multiple_recipe_save_item_text);
        previewText.setText(rawText.toString().trim());

        LinearLayout main = (LinearLayout) convertView.findViewById(R.id.multiple_recipe_save_text);
        main.setOnClickListener(view -> {
            // Open the clicked recipe
            Intent intent = new Intent(view.getContext(), RecipeActivity.class);
            // The recipe screen reads this extra key to know which recipe to open.
            intent.putExtra("com.cheftap.recipe_id", m_recipes.get(position).getId(parent.getContext()));
            view.getContext().startActivity(intent);
        });

        return convertView;
    }
}
