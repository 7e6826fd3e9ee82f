/*
 * Slide-out row with a title, subtitle and numeric badge, where the count is either fixed at
 * construction or pulled from an OnCount callback every time the row is drawn.
 */
package com.tormedor.cheftap.holo;

import android.support.v4.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormedor.cheftap.utils.ViewHolder;

public class MainSlideoutItemCount extends MainSlideoutItem {

	/**
	 * -1 means no count, which hides the badge.
	 */
	protected int m_count = -1;
	protected OnCount m_onCount = null;

	public abstract static class OnCount {
		public abstract int getCount();
	}

	public MainSlideoutItemCount(String title, String subtitle, int count, Action action) {
		super(title, subtitle, false, action);
		m_count = count;
	}

	@Override
	public View getView(ViewGroup parent) {
		if (m_view == null) {
			m_view = View.inflate(parent.getContext(), m_resLayout, null);
		}
		((TextView)ViewHolder.get(m_view, R.id.title)).setText(m_title);
		((TextView)ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.subtitle)).setText(m_subtitle);
		// When a callback is set it overrides the stored count on every render.
		if (m_onCount != null) {
			m_count = m_onCount.getCount();
		}
		TextView count = (TextView)ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.count);
		if (m_count > -1) {
			count.setVisibility(View.VISIBLE);			
			count.setText("" + m_count);
		} else {
			// INVISIBLE rather than GONE keeps the badge's space, so rows line up whether or not
			// they show a count.
			count.setVisibility(View.INVISIBLE);			
		}
		return m_view;
	}
	
	public void setOnCount(OnCount count) {
		m_onCount = count;
	}
}
