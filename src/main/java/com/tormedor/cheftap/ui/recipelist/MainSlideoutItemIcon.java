/*
 * Adds an icon to a plain row: MainSlideoutItem builds and fills the view, and then the icon
 * resource is set on it and made visible.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tormedor.cheftap.beta.R;

import com.tormedor.cheftap.utils.ViewHolder;

public class MainSlideoutItemIcon extends MainSlideoutItem {

  private final int m_icon;

  public MainSlideoutItemIcon(String title, String subtitle, int icon, MainSlideoutItem.Action action) {
    super(title, subtitle, false, action);
    m_icon = icon;
  }

  @Override
  public View getView(ViewGroup parent) {
    // The super call must come first because it creates m_view, which the icon lookup needs.
    super.getView(parent);
    ImageView icon = (ImageView) ViewHolder.get(m_view, R.id.icon);
    icon.setImageResource(m_icon);
    icon.setVisibility(View.VISIBLE);
    return m_view;
  }
}
