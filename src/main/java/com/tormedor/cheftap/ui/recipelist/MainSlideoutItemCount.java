/*
 * A slide-out row showing a title, a subtitle and a number. The number comes from the constructor,
 * or from an OnCount that is read again on every getView once it has been set.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;

import com.tormedor.cheftap.utils.ViewHolder;

public class MainSlideoutItemCount extends MainSlideoutItem {

  /**
   * Supplies a live count; when set, its value overwrites m_count each time the view is built.
   */
  public static abstract class OnCount {
    public abstract int getCount();
  }

  protected int m_count = 0;
  protected OnCount m_onCount = null;

  public MainSlideoutItemCount(String title, String subtitle, int count, MainSlideoutItem.Action action) {
    super(title, subtitle, false, action);
    m_count = count;
  }


  @Override
  public View getView(ViewGroup parent) {
    if (m_view == null) {
      // m_resLayout comes from the base class, so a subclass can set a different layout before the
      // first inflation.
      m_view = View.inflate(parent.getContext(), m_resLayout, null);
    }
    
    TextView tv = (TextView) ViewHolder.get(m_view, R.id.title);
    tv.setText(m_title);
    tv = (TextView) ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.subtitle);
    tv.setText(m_subtitle);

    if (m_onCount != null) {
      m_count = m_onCount.getCount();
    }
    tv = (TextView) ViewHolder.get(m_view, com.tormedor.cheftap.beta.R.id.count);
    // Any negative count makes the number invisible but keeps its space; for example, -1 hides it,
    // while 0 shows "0".
    if (m_count > -1) {
      tv.setVisibility(View.VISIBLE);
      tv.setText("" + m_count);
    }
    else {
      tv.setVisibility(View.INVISIBLE);
    }
    return m_view;
  }

  /*************************************************************************
   *  Support
   */
  public void setOnCount(OnCount onCount) {
    m_onCount = onCount;
  }
}
