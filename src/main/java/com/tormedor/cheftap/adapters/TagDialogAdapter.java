/*
 * Backs a checkbox list of every stored tag in a recipe's tag dialog, with the recipe's current
 * tags checked at the start. Checked state lives in m_curTags, keyed by tag id and kept apart from
 * the displayed list, so it survives filtering. setFilterText swaps m_filteredTags between a
 * substring match and the full list, and getChceckedTags maps the checked ids back to Tag objects.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class TagDialogAdapter extends BaseAdapter {
    /**
     * Set of checked tag ids; the value repeats the key and is never read.
     */
    private final HashMap<String, String> m_curTags;
    private final ArrayList<Tag> m_allTags;

    private ArrayList<Tag> m_filteredTags;
    private final Context m_context;

    public TagDialogAdapter(Context context, String recipe_id) {
        m_curTags = new HashMap<>();
        m_context = context;
        m_allTags = ChefTapDBAdapter.getInstance(context).getTags();
        // With no filter, the filtered list is the same object as m_allTags, so a tag added by
        // setChecked shows up at once.
        m_filteredTags = m_allTags;

        // Mark the tags the recipe already has
        final ArrayList<Tag> recipeTags =
                ChefTapDBAdapter.getInstance(context).getTagsInRecipe(recipe_id);
        for (Tag tag : recipeTags) {
            m_curTags.put(tag.getId(), tag.getId());
        }
    }

    public void setFilterText(String text) {
        if (text.isEmpty())
            m_filteredTags = m_allTags;
        else {
            m_filteredTags = new ArrayList<>();
            for (Tag t : m_allTags) {
                // Case-insensitive substring match: "sal" keeps both "Salad" and "Vegan Salsa".
                if (t.getTagText().toLowerCase().contains(text.toLowerCase()))
                    m_filteredTags.add(t);
            }
        }
        notifyDataSetChanged();
    }

    public ArrayList<Tag> getChceckedTags() {
        ArrayList<Tag> result = new ArrayList<>();
        // Result order follows HashMap key iteration, not tag order, and an id with no matching
        // tag in m_allTags is left out.
        for (String check : m_curTags.keySet()) {
            for (Tag cur : m_allTags) {
                if (cur.getId().equals(check))
                    result.add(cur);
            }
        }
        return result;
    }

    public void setChecked(Tag t) {
        // binarySearch needs m_allTags to be sorted; the re-sort after adding keeps that true for
        // later calls.
        if (Collections.binarySearch(m_allTags, t) < 0) {
            m_allTags.add(t);
            Collections.sort(m_allTags);
        }
        m_curTags.put(t.getId(), t.getId());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return m_filteredTags.size();
    }

    @Override
    public Object getItem(int position) {
        return m_filteredTags.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (view == null) {
            view = View.inflate(m_context, R.layout.tag_dialog_item, null);
        }

        // The old listener is cleared before setChecked runs, so a recycled view's previous
        // listener cannot edit m_curTags for the row it used to show.
        CheckBox tag = (CheckBox) ViewHolder.get(view, R.id.check);
        tag.setText(m_filteredTags.get(position).getTagText());
        // Clear the old listener.
        tag.setOnCheckedChangeListener(null);

        // Set the check value.
        if (m_curTags.containsKey(m_filteredTags.get(position).getId()))
            tag.setChecked(true);
        else
            tag.setChecked(false);

        // Add the new listener.
        tag.setTag(m_filteredTags.get(position));
        tag.setOnCheckedChangeListener(
                (buttonView, isChecked) -> {
                    // The tag is read from the view, which is set just before the listener is
                    // attached, so it always matches the row the checkbox now shows.
                    Tag t = (Tag) buttonView.getTag();
                    if (isChecked)
                        m_curTags.put(t.getId(), t.getId());
                    else
                        m_curTags.remove(t.getId());
                }
        );
        return view;
    }

}
