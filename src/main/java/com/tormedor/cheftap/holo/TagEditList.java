/*
 * Lists all tags and lets the user add, rename or delete them, or open bulk recipe tagging for
 * one. Tapping a row opens the same context menu as a long press. The chosen action reads the tag
 * at the menu's position into m_contextTag, which the dialog callbacks use later. The add and
 * rename dialogs share m_editAdd and check the trimmed text the same way: an empty name shows a
 * toast and keeps the dialog open. After each database change, loadList rebuilds the adapter from
 * the database. onResume does the same, so edits made on other screens appear.
 */
package com.tormedor.cheftap.holo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tormedor.cheftap.adapters.TagEditAdapter;
import com.tormedor.cheftap.app.ChefTapApp;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.utils.ThemeUtils;

public class TagEditList extends AppCompatListActivity {

	private final static String LOG_TAG = "TagEditList";

	private Tag m_contextTag;
	private EditText m_editAdd;
	private Dialog m_editDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			ChefTapApp.tracker.trackPageView(TagEditList.class.getName());
		} catch (Throwable tr) {
			Log.w(LOG_TAG, tr);
		}

		setContentView(R.layout.tag_edit_list);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setTitle(R.string.recipe_list_categories);
		}

		View emptyView = findViewById(android.R.id.empty);
		TextView textEmpty = (TextView)emptyView.findViewById(R.id.tag_list_empty_text);
		// The string resource is parsed as HTML, and the resulting text is parsed as HTML a second
		// time. This way markup stored escaped in the resource is rendered as formatting.
		textEmpty.setText(Html.fromHtml(Html.fromHtml(getString(R.string.tag_select_empty)).toString()));

		loadList();
	}

	private void loadList() {
		// load the listview
		ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(this);
		// Creates a new adapter from the current tags on every call rather than updating the old
		// one, so the list reflects the latest add, rename or delete.
		TagEditAdapter adapter = new TagEditAdapter(db.getTags());
		setListAdapter(adapter);
		registerForContextMenu(getListView());
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onListItemClick(ListView l, View view, int position, long id) {
		// A plain tap shows the context menu for the tapped row, giving the same actions as a long
		// press.
		if (view != null)
			getListView().showContextMenuForChild(view);
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			ChefTapApp.tracker.trackPageView("CategoryBulkList");
		} catch (Throwable tr) {
			Log.w(LOG_TAG, tr);
		}

		// Reloads the tags on every resume so that changes made in TagBulkRecipeList or elsewhere
		// show up.
		setListAdapter(new TagEditAdapter(ChefTapDBAdapter.getInstance(this).getTags()));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Handle item selection
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		// The tag is kept in a field because the dialog listeners run later and need it. It is
		// overwritten on each menu selection.
		m_contextTag = (Tag)getListAdapter().getItem(info.position);
		switch (item.getItemId()) {
			case R.id.choose_recipes: {
				// Passes the tag id under the key that TagBulkRecipeList reads in init.
				Intent i = new Intent(this, TagBulkRecipeList.class);
				i.putExtra("com.cheftap.selected_tag", m_contextTag.getId());
				startActivity(i);
				return true;
			}
			case R.id.edit: {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.edit_tag);
				// set the view
				View editView = View.inflate(this, R.layout.single_edit_box, null);
				m_editAdd = (EditText)editView.findViewById(R.id.edit_box);
				m_editAdd.setMaxLines(1);
				m_editAdd.setText(m_contextTag.getTagText());
				// The keyboard action applies the same check as OK and closes the dialog through
				// m_editDialog. That field is assigned before the dialog is shown, so it is set by
				// the time the action fires.
				m_editAdd.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						String tag = m_editAdd.getText().toString().trim();
						if (tag.length() == 0) {
							Toast.makeText(TagEditList.this, R.string.tag_add_new_error_toast, Toast.LENGTH_LONG).show();
						} else {
							// Renaming changes the in-memory tag, then writes it with editTag. The
							// list is rebuilt so the new text shows.
							m_contextTag.setTagText(tag);
							ChefTapDBAdapter.getInstance(TagEditList.this).editTag(m_contextTag);
							loadList();
							m_editDialog.dismiss();
						}
						return true;
					}
				});
				builder.setView(editView);
				// set the buttons
				final DialogInterface.OnClickListener okListener;
				// The listener is also kept in okListener so that the show listener below can call
				// it directly.
				builder.setPositiveButton(R.string.button_text_ok, okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String tag = m_editAdd.getText().toString().trim();
						if (tag.length() == 0) {
							Toast.makeText(TagEditList.this, R.string.tag_add_new_error_toast, Toast.LENGTH_LONG).show();
						} else {
							m_contextTag.setTagText(tag);
							ChefTapDBAdapter.getInstance(TagEditList.this).editTag(m_contextTag);
							loadList();
							dialog.dismiss();
						}
					}
				});
				builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				m_editDialog = builder.create();
				// OK closes the dialog only for a valid name, so an empty one can be fixed.
				m_editDialog.setOnShowListener(d -> m_editDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> okListener.onClick(m_editDialog, AlertDialog.BUTTON_POSITIVE)));
				m_editDialog.show();
				return true;
			}
			case R.id.delete:
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// The dialog is not cancelable, so only Yes or No close it. Yes deletes the tag
				// held in m_contextTag and reloads the list.
				builder.setMessage(getString(R.string.tag_delete_alert)).setCancelable(false).setPositiveButton(getString(R.string.button_text_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						Log.i(LOG_TAG, "User is deleting the tag: " + m_contextTag.getTagText());
						ChefTapDBAdapter.getInstance(TagEditList.this).deleteTag(m_contextTag);
						loadList();
					}
				}).setNegativeButton(getString(R.string.button_text_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				ThemeUtils.dialogCrowbar(this, alert);
				alert.show();
				return true;
			default:
				return false;
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		MenuInflater menuInflater = getMenuInflater();
		// The menu is the same for every row. Which tag it applies to is taken from the menu info
		// in onContextItemSelected.
		menuInflater.inflate(R.menu.tag_edit_list_context, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the action bar
		getMenuInflater().inflate(R.menu.add_tag, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home: // needed to handle the 'home as up'
				finish();
				return true;
			case R.id.add_new_tag:
				// add the tag
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.add_new_tag);
				// set the view
				View editView = View.inflate(this, R.layout.single_edit_box, null);
				// Reuses the m_editAdd field shared with the rename dialog. The OK listener reads
				// whichever box was inflated last.
				m_editAdd = (EditText)editView.findViewById(R.id.edit_box);
				builder.setView(editView);
				// set the buttons
				final DialogInterface.OnClickListener okListener;
				builder.setPositiveButton(R.string.button_text_ok, okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						String tag = m_editAdd.getText().toString().trim();
						if (tag.length() == 0) {
							Toast.makeText(TagEditList.this, R.string.tag_add_new_error_toast, Toast.LENGTH_LONG).show();
						} else {
							// A new Tag is built from the trimmed text and stored with addTag.
							// Duplicate names are not checked here.
							Tag newTag = new Tag(tag);
							ChefTapDBAdapter.getInstance(TagEditList.this).addTag(newTag);
							loadList();
							dialog.dismiss();
						}
					}
				});
				builder.setNegativeButton(R.string.button_text_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				AlertDialog dialog = builder.create();
				// The same override as in the rename dialog: the OK click goes straight to
				// okListener, so an empty name leaves the dialog open for correction.
				dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> okListener.onClick(dialog, AlertDialog.BUTTON_POSITIVE)));
				dialog.show();
				return true;
			default:
				return false;
		}
	}
}
