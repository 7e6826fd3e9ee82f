package com.tormedor.cheftap.ui;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompatActivity with the list calls of ListActivity. The content view holds a ListView
 * with the id android.R.id.list, and a view with android.R.id.empty shows while it is empty.
 */
public class AppCompatListActivity extends AppCompatActivity
{
	private ListView m_listView = null;

	@Override
	public void onContentChanged()
	{
		super.onContentChanged();
		m_listView = findViewById(android.R.id.list);
		if (m_listView != null)
		{
			View empty = findViewById(android.R.id.empty);
			if (empty != null)
			{
				m_listView.setEmptyView(empty);
			}
			m_listView.setOnItemClickListener((parent, view, position, id) -> onListItemClick(m_listView, view, position, id));
		}
	}

	public ListView getListView()
	{
		return m_listView;
	}

	public void setListAdapter(ListAdapter adapter)
	{
		m_listView.setAdapter(adapter);
	}

	public ListAdapter getListAdapter()
	{
		return m_listView.getAdapter();
	}

	/**
	 * Called when a row of the list is clicked.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
	}
}
