/*
 * Shows a filterable, checkable list of tags for one recipe and hands the checked tags back to the
 * host when saved. The recipe id comes from fragment arguments on first creation and from saved
 * state after recreation. onActivityCreated wires the buttons, filter field and list adapter once
 * the dialog exists. Typing filters the adapter and updates the empty message, and the add button
 * stores the typed text as a new tag and checks it. Saving calls the host's TagDialogListener, so
 * the host activity must implement it.
 */
package com.tormedor.cheftap.ui.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tormedor.cheftap.adapters.TagDialogAdapter;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Tag;

import java.util.ArrayList;

public class TagDialog extends DialogFragment {
    private TagDialogAdapter m_adapter;
    TextView m_emptyText;
    EditText m_filterText;
    private String m_recipeId;
    private View m_rootView;
    private TagDialogListener m_listener;

    /**
     * Implemented by the host activity; receives the recipe id and the tags checked when Save is
     * pressed.
     */
    public interface TagDialogListener {
        void onSaveTags(String recipeId, ArrayList<Tag> tagList);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host does not implement TagDialogListener.
        m_listener = (TagDialogListener) context;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Must run before the dialog's content is set, which happens after onCreateDialog returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Saved state is read first so a recreated dialog keeps its recipe; on first creation the
     * arguments must hold the id, or getArguments may return null.
     */
    private void init(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            m_recipeId = savedInstanceState.getString("com.cheftap.recipe_id");
        }
        else {
            m_recipeId = getArguments().getString("com.cheftap.recipe_id");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root's params are not resolved against a
        // container.
        m_rootView = inflater.inflate(R.layout.tag_dialog, null);
        return m_rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs first so m_recipeId is set before the adapter is built and the save handler can use
        // it.
        init(savedInstanceState);

        getDialog().findViewById(R.id.cancel_button).setOnClickListener(v -> dismiss());
        getDialog().findViewById(R.id.save_button).setOnClickListener(v -> {
            m_listener.onSaveTags(m_recipeId, m_adapter.getChceckedTags());
            dismiss();
        });

        m_emptyText = (TextView)getDialog().findViewById(R.id.empty_text);

        // Handle the add-tag and clear-filter buttons.
        getDialog().findViewById(R.id.yes_button).setOnClickListener(view -> {
            // Builds a tag from the current filter text, saves it, marks it checked and clears the
            // adapter's filter. m_filterText is assigned below, before any click can reach this
            // handler.
            Tag tag = new Tag(m_filterText.getText().toString());
            ChefTapDBAdapter.getInstance(getContext()).addTag(tag);
            m_adapter.setChecked(tag);
            m_adapter.setFilterText("");
        });
        // Clearing the field fires the text watcher, which resets the adapter's filter.
        getDialog().findViewById(R.id.no_button).setOnClickListener(view -> m_filterText.setText(""));

        m_filterText = (EditText)getDialog().findViewById(R.id.filter_text);
        m_filterText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                m_adapter.setFilterText(s.toString());
                // The empty message is rebuilt on every keystroke with the typed text filled in.
                m_emptyText.setText(getString(R.string.empty_tag_message, s.toString()));
            }
        });

        ListView listTags = (ListView)m_rootView.findViewById(R.id.tag_list);
        // Created after the text watcher is registered; the watcher only fires on later edits,
        // when the adapter already exists.
        m_adapter = new TagDialogAdapter(getActivity(), m_recipeId);
        listTags.setAdapter(m_adapter);
        listTags.setEmptyView(getDialog().findViewById(android.R.id.empty));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same key init reads, so the recipe id survives recreation.
        outState.putString("com.cheftap.recipe_id", m_recipeId);
    }
}
