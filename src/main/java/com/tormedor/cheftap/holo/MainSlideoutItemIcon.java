/*
 * Slide-out row that adds an icon to the base row's view.
 */
package com.tormedor.cheftap.holo;

import android.support.v4.R;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tormedor.cheftap.utils.ViewHolder;

public class MainSlideoutItemIcon extends MainSlideoutItem {
	
	private int m_icon;

	public MainSlideoutItemIcon(String title, String subtitle, int icon, Action action) {
		super(title, subtitle, false, action);
		m_icon = icon;
	}

	@Override
	public View getView(ViewGroup parent) {
		// The base call inflates and fills m_view, so it must run before the icon is looked up in
		// that view.
		super.getView(parent);
		ImageView image = (ImageView) ViewHolder.get(m_view, R.id.icon);
		image.setImageResource(m_icon);
		image.setVisibility(View.VISIBLE);
		return m_view;
	}
}
