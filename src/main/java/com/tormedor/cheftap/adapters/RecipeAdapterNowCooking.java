/*
 * Lists the recipes that the database adapter reports as now cooking. It loads them when built and
 * reloads them after each change. Tapping a row's text opens the recipe screen for that recipe id.
 * The Done button clears the recipe's now-cooking flag in the database. The last row uses its own
 * layout, and hideList can empty the visible list without dropping its data.
 */
package com.tormedor.cheftap.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.ui.recipedisplay.RecipeActivity;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;

public class RecipeAdapterNowCooking extends BaseAdapter {
	private final static String LOG_TAG = RecipeAdapterNowCooking.class.getName();

	protected ArrayList<RecipeListItem>		m_recipeList;
	protected Activity						m_activity;
	protected String						m_strSubFilter;
	
	public RecipeAdapterNowCooking(String strSubFilter, Activity activity) {
		m_activity = activity;
		m_strSubFilter = strSubFilter;
		m_recipeList = getRecipeList();
	}
	
	/**
	 * When true, getCount reports zero so nothing is drawn, while m_recipeList stays loaded for
	 * getItem and later display.
	 */
	private boolean						m_bHide = false;
	public void hideList(boolean hide) {
		m_bHide = hide;
	}
	
	@Override
	public int getCount() {
		return m_bHide ? 0 : m_recipeList.size();
	}

	@Override
	public Object getItem(int position) {
		return m_recipeList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are plain positions, so they shift whenever the list is reloaded.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		
		// The last row uses its own layout; the tag records which layout a recycled row has.
		if (null == row) {
			// With three recipes, positions 0 and 1 get the normal layout (3 > 1, 3 > 2) and
			// position 2 gets the last-row layout (3 > 3 is false).
			if (m_recipeList.size() > position+1) {
				row = View.inflate(parent.getContext(), R.layout.now_cooking_list_item, null);
				row.setTag(R.id.recipe_list_item, Boolean.valueOf(true));
			} else {
				row = View.inflate(parent.getContext(), R.layout.now_cooking_list_item_last, null);
				row.setTag(R.id.recipe_list_item, Boolean.valueOf(false));				
			}
		} else if (m_recipeList.size() > position+1 && false == (Boolean) row.getTag(R.id.recipe_list_item)) {
			row = View.inflate(parent.getContext(), R.layout.now_cooking_list_item, null);
			row.setTag(R.id.recipe_list_item, Boolean.valueOf(true));
		} else if (m_recipeList.size() == position+1 && true == (Boolean) row.getTag(R.id.recipe_list_item)) {
			row = View.inflate(parent.getContext(), R.layout.now_cooking_list_item_last, null);
			row.setTag(R.id.recipe_list_item, Boolean.valueOf(false));
		}
		
		TextView title = (TextView) ViewHolder.get(row, R.id.recipe_list_item_title);
		title.setText(m_recipeList.get(position).getTitle());
				
		LinearLayout textArea = (LinearLayout) ViewHolder.get(row, R.id.recipe_list_item_text);
		textArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The position is fixed at bind time but the list is read at click time, so a
					// reload in between can point at another recipe or past the end.
					RecipeListItem li = m_recipeList.get(position);
					Intent intent = new Intent(m_activity, RecipeActivity.class);
					intent.putExtra("com.cheftap.recipe_id", li.getId() );
					m_activity.startActivity(intent);
				} catch (Throwable tr){
					Log.w(LOG_TAG, tr);
					// Potential data invalidation going on. Reload the list and notify the view.
					m_recipeList = getRecipeList();
					notifyDataSetChanged();			
				}
			}
		});
		textArea.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				return false;
			}			
		});
		
		Button btnDone = (Button) row.findViewById(R.id.recipe_list_item_done);
		btnDone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Recipe no longer in "now cooking" list.
					RecipeListItem li = m_recipeList.remove(position);
					ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_activity);
					Recipe recipe = db.getRecipe(li.getId());
					recipe.clearNowCooking();
					db.saveRecipeMeta(recipe, false);	
				
					// Finally, refresh our backing store and notify the listview of data change.
					m_recipeList = getRecipeList();
					notifyDataSetChanged();
				} catch (IndexOutOfBoundsException ioobe) {
					// Use of nonexistent index, probably recipe collection changed. It's okay.
				}
			}			
		});

		return row;
	}
	
	
	/**
	 * Called from the constructor, so an override runs before any subclass fields are initialised.
	 */
	protected ArrayList<RecipeListItem> getRecipeList() {
		ArrayList<RecipeListItem> ret = null;
		ret = ChefTapDBAdapter.getInstance(m_activity).getRecipeListByNowCooking();			
		return ret;
	}
}
