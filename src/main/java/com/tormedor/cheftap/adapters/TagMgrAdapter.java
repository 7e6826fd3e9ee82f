/*
 * Presents every tag in one list: first the recipe's own tags, sorted and checked, then the
 * remaining tags, sorted and unchecked. A position therefore indexes the two lists joined end to
 * end. Checking or unchecking a row moves its tag between the lists and saves the recipe's tags.
 * Editing a name saves the tag on each change, and deleting asks for confirmation, then reloads
 * both lists. Without a recipe id, every tag is listed as available.
 */
package com.tormedor.cheftap.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;
import java.util.Collections;

public class TagMgrAdapter extends BaseAdapter {
	private Context m_context;
	private String m_recipeId = null;
	private ArrayList<Tag> m_recipeTags;
	private ArrayList<Tag> m_availableTags;
	
	public TagMgrAdapter(Context context, String recipeId) {
		m_context = context;
		m_recipeId = recipeId;
		init();
	}
	
	private void init() {
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
		// A null or blank id means no recipe, so nothing is attached and every tag is available.
		if (m_recipeId != null && m_recipeId.trim().length() > 0) {
			m_recipeTags = db.getTagsInRecipe(m_recipeId);
			m_availableTags = db.getTagsNotInRecipe(m_recipeId);
		} else {
			m_recipeTags = new ArrayList<Tag>();
			m_availableTags = db.getTags();
		}
		Collections.sort(m_recipeTags);
		Collections.sort(m_availableTags);
	}
	
	/**
	 * Rereads both lists from the database and redraws; the delete confirmation calls this.
	 */
	public void reinit() {
		init();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return m_recipeTags.size() + m_availableTags.size();
	}

	@Override
	public Object getItem(int position) {
		// With two recipe tags and three others, positions 0 and 1 map to recipe tags, and
		// positions 2 to 4 map to available tags 0 to 2.
		return position >= m_recipeTags.size() ? m_availableTags.get(position - m_recipeTags.size()) : m_recipeTags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = View.inflate(parent.getContext(), R.layout.tag_list_item, null);
			// Listeners are made only when a row is inflated. They read the position from tags set
			// on every bind, so a recycled row acts on its current position.
			CheckBox include = (CheckBox) row.findViewById(R.id.tag_list_item_include);
			include.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					setCheck((Integer)buttonView.getTag(), isChecked);
				}});
			
			EditText edit = (EditText) row.findViewById(R.id.tag_list_item_name);
			TagTextWatcher ttw = new TagTextWatcher();
			row.setTag(R.id.tag_list_item_name, ttw);
			edit.addTextChangedListener(ttw);
			
			Button delete = (Button) row.findViewById(R.id.tag_list_item_delete);
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteTag((Integer)v.getTag());
				}});
		}
		
		CheckBox include = (CheckBox) ViewHolder.get(row, R.id.tag_list_item_include);
		// Must be set before setChecked below, since that call can fire the check listener, which
		// reads this tag.
		include.setTag(Integer.valueOf(position));
		
		TagTextWatcher ttw = (TagTextWatcher) row.getTag(R.id.tag_list_item_name);
		// Updated before setText below, because setText fires the watcher, which calls changeText
		// with the tag's existing text and stores it again for this position.
		ttw.position = position;
		
		EditText edit = (EditText) ViewHolder.get(row, R.id.tag_list_item_name);
		Tag tag = getTag(position);
		if (tag != null) {
			edit.setText(tag.getTagText());
			// Checked exactly when the position falls among the recipe's tags, so binding never
			// moves a tag between lists.
			include.setChecked(isChecked(position));
		}

		Button delete = (Button) ViewHolder.get(row, R.id.tag_list_item_delete);
		delete.setTag(position);

		// Only a null id hides the checkbox; a blank id still shows it.
		if (m_recipeId == null) {
			View view = ViewHolder.get(row, R.id.tag_list_item_include);
			view.setVisibility(View.INVISIBLE);
		}
		return row;
	}
	
	private boolean isChecked(int position) {
		if (position < m_recipeTags.size()) {
			return true;
		}
		return false;
	}
	
	private Tag getTag(int position) {
		Tag tag;
		if (position >= m_recipeTags.size()) {
			tag = m_availableTags.get(position - m_recipeTags.size());
		} else {
			tag = m_recipeTags.get(position);
		}
		return tag;
	}
	
	private void deleteTag(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(m_context);
        builder.setMessage(m_context.getString(R.string.tag_delete_alert))
               .setCancelable(false)
               .setPositiveButton(m_context.getString(R.string.button_text_yes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
           			Tag tag;
        			// The tag is looked up when Yes is pressed, using the position captured when
        			// delete was tapped.
        			if (position >= m_recipeTags.size()) {
        				tag = m_availableTags.get(position - m_recipeTags.size());
        			} else {
        				tag = m_recipeTags.get(position);
        			}
        			if (tag != null) {
        				ChefTapDBAdapter.getInstance(m_context).deleteTag(tag);
        				reinit();
        			}
                   }
               })
               .setNegativeButton(m_context.getString(R.string.button_text_no), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();		
	}
	
	private void changeText(int position, String text) {
		Tag tag;
		if (position >= m_recipeTags.size()) {
			tag = m_availableTags.get(position - m_recipeTags.size());
		} else {
			tag = m_recipeTags.get(position);
		}
		if (tag != null) {
			// The tag object is changed in place and written to the database on every text change.
			tag.setTagText(text);
			ChefTapDBAdapter.getInstance(m_context).editTag(tag);
		}
	}
	
	private void setCheck(int position, boolean bChecked) {
		boolean bChanged = false;
		if (position >= m_recipeTags.size() && bChecked) {
			// With recipe tags [A, B] and available [C, D], checking position 3 removes D (3 - 2 =
			// 1) and appends it to the recipe tags.
			Tag tag = m_availableTags.remove(position - m_recipeTags.size());
			m_recipeTags.add(tag);
			bChanged = true;
		} else if (position < m_recipeTags.size() && !bChecked) {
			Tag tag = m_recipeTags.remove(position);
			m_availableTags.add(tag);
			bChanged = true;
		}
		// Without a recipe id the move stays in memory only, with no sorting, saving or redraw.
		if (m_recipeId != null && bChanged ) {
			Collections.sort(m_recipeTags);
			Collections.sort(m_availableTags);
			ChefTapDBAdapter.getInstance(m_context).saveTags(m_recipeId, m_recipeTags);
			ChefTapDBAdapter.getInstance(m_context);
			notifyDataSetChanged();
		}
	}
	
	// Saves edits of a tag name; position is updated whenever the row is rebound.
	private class TagTextWatcher implements TextWatcher {
		public int position;

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		/**
		 * Fires on each change to the text, including the programmatic setText during binding.
		 */
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			changeText(position, s.toString());
		}
		
	}
}
