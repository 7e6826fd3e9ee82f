/*
 * Lists the tags not yet selected, each with its count, and moves a tag into a separate selected
 * list when it is tapped, then tells the listener. m_tags holds the shown, unselected tags and
 * m_selected holds the chosen ones. selectTag, deselectTag and clearAll move Tags between the two
 * lists, matching by case-insensitive id, and refresh the list. getSelectedIds reports the chosen
 * ids.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.models.Tag;

import java.util.ArrayList;
import java.util.Collections;

public class TagSelectAdapter extends RecyclerView.Adapter<TagSelectAdapter.ViewHolder> {

    /**
     * Listener invoked with onTagSelected(Tag) when a tag is selected from this list.
     */
    public interface TagSelectListener {
        void onTagSelected(Tag t);
    }
    private final TagSelectListener m_listener;

    private ArrayList<Tag> m_tags;
    private final ArrayList<Tag> m_selected = new ArrayList<>();

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public final TextView textView;

        public ViewHolder(TextView t) {
            super(t);
            textView = t;
        }
    }

    public TagSelectAdapter(ArrayList<Tag> tags, ArrayList<String> selected_tag_ids,
                            Context context, TagSelectListener listener) {
        String UNKNOWN_TAG = context.getString(R.string.uncategorized);
        // m_tags is the caller's list itself, so moving tags out of it here and later also changes
        // that list.
        m_tags = tags;
        // Adjust selected list.
        for (String tag_id : selected_tag_ids) {
            // Walking from the end lets remove(i) run without skipping the entry that would shift
            // into index i; every tag matching the id is moved.
            for (int i = m_tags.size() - 1; i > -1; --i) {
                Tag t = m_tags.get(i);
                if (t.getId().equalsIgnoreCase(tag_id)) {
                    m_selected.add(t);
                    m_tags.remove(i);
                }
            }
        }
        m_listener = listener;
    }

    public ArrayList<String> getSelectedIds() {
        ArrayList<String> results = new ArrayList<>();
        for (Tag t : m_selected) {
            results.add(t.getId());
        }
        return results;
    }

    public void deselectTag(Tag t) {
        // The break right after remove ends the loop before the iterator is used again, which
        // would throw ConcurrentModificationException. The Tag passed in, not the stored one, goes
        // back into m_tags.
        for (Tag u : m_selected) {
            if (u.getId().equalsIgnoreCase(t.getId())) {
                m_selected.remove(u);
                m_tags.add(t);
                Collections.sort(m_tags);
                notifyDataSetChanged();
                break;
            }
        }
    }

    public void selectTag(Tag t) {
        // Only the first match from the end is moved; an id not found in m_tags changes nothing
        // and triggers no refresh.
        for (int i = m_tags.size() - 1; i > -1; --i) {
            Tag u = m_tags.get(i);
            if (u.getId().equalsIgnoreCase(t.getId())) {
                m_selected.add(u);
                m_tags.remove(i);
                Collections.sort(m_tags);
                notifyDataSetChanged();
                return;
            }
        }
    }

    public void clearAll() {
        // Selected tags are appended to the end without re-sorting.
        m_tags.addAll(m_selected);
        m_selected.clear();
        notifyDataSetChanged();
    }

    @Override
    public TagSelectAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
        TextView v = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.tag_select_item, null);
        return new TagSelectAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TagSelectAdapter.ViewHolder holder, int position) {
        Tag tag = m_tags.get(position);
        holder.textView.setText(tag.getTagText() + " ("+ tag.getCount(holder.itemView.getContext())+ ")");
        holder.itemView.setOnClickListener(view -> {
            if (m_listener != null) {
                // A tap does nothing when there is no listener; when there is one, the tag is
                // already out of m_tags by the time onTagSelected runs.
                selectTag(tag);
                m_listener.onTagSelected(tag);
            }
        });
    }

    @Override
    public long getItemId(int position) {
        return m_tags.get(position).hashCode();
    }

    @Override
    public int getItemCount() {
        return m_tags.size();
    }
}
