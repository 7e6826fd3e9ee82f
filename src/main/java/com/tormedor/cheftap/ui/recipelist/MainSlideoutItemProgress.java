/*
 * A slide-out row showing a running task: two text lines, a progress bar and an optional cancel
 * button, hidden entirely when there is nothing to show. It uses the inherited m_count as the
 * current progress, and -1 means hidden. handleSetProgress updates the inflated view directly and
 * stores its values, so later getView calls keep the same visibility. hideProgress clears the
 * title so getView hides the row. Progress updates have effect only after getView has created the
 * view.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.utils.ViewHolder;

public class MainSlideoutItemProgress extends MainSlideoutItemCount {

  /**
   * Starts at 100 and is replaced by each handleSetProgress call; a value of 0 or less hides the
   * bar.
   */
  private int m_progressMax = 100;

  /**
   * Starts as true, so the cancel button stays hidden until an update passes disablePause as
   * false.
   */
  private boolean m_hideCancel = true;

  private View.OnClickListener m_cancelClick = null;

  public MainSlideoutItemProgress(String title,
                                  String subtitle,
                                  int count,
                                  MainSlideoutItem.Action action,
                                  View.OnClickListener cancelClick) {
    super(title, subtitle, count, action);
    // The layout is set before any getView call, so the progress layout is inflated instead of the
    // base one.
    m_resLayout = R.layout.main_slideout_item_progress;

    m_cancelClick = cancelClick;
  }


  @Override
  public View getView(ViewGroup parent) {
    if (m_view == null) {
      m_view = View.inflate(parent.getContext(), m_resLayout, null);
      // The cancel listener is attached only when the view is first inflated.
      ViewHolder.get(m_view, R.id.button_cancel).setOnClickListener(m_cancelClick);
    }

    // The row shows only when the count is zero or more and the title is not empty. Here the bar
    // is always indeterminate; handleSetProgress switches it to a determinate bar with a max and a
    // progress value.
    if (m_count > -1  && (m_title != null) && (m_title.length() > 0)) {
      m_view.setVisibility(View.VISIBLE);
      TextView tv = (TextView) ViewHolder.get(m_view, R.id.notification_import_line_1);
      tv.setText(m_title);
      tv.setVisibility(View.VISIBLE);
      tv = (TextView) ViewHolder.get(m_view, R.id.notification_import_line_2);
      tv.setText(m_subtitle);
      tv.setVisibility(View.VISIBLE);
      ProgressBar progressBar = (ProgressBar) ViewHolder.get(m_view, R.id.notification_import_progress);
      progressBar.setIndeterminate(true);
      progressBar.setVisibility(View.VISIBLE);
      if (m_hideCancel) {
        ViewHolder.get(m_view, R.id.button_cancel).setVisibility(View.GONE);
      }
      else {
        ViewHolder.get(m_view, R.id.button_cancel).setVisibility(View.VISIBLE);
      }
    }
    else {
      ((TextView) ViewHolder.get(m_view, R.id.notification_import_line_1)).setVisibility(View.GONE);
      ((TextView) ViewHolder.get(m_view, R.id.notification_import_line_2)).setVisibility(View.GONE);
      ((ProgressBar) ViewHolder.get(m_view, R.id.notification_import_progress)).setVisibility(View.GONE);
      ViewHolder.get(m_view, R.id.button_cancel).setVisibility(View.GONE);
      m_view.setVisibility(View.GONE);
    }
    return m_view;
  }

  /*************************************************************************
   *  Support
   */
  public void handleSetProgress(String title, String subtitle, int max, int progress, boolean disablePause) {
    // Updates that arrive before the view exists are dropped completely, because this return comes
    // before any value is stored.
    if (m_view == null) return;

    m_count = progress;
    m_progressMax = max;
    m_hideCancel = disablePause;

    if ((title != null) && (title.length() > 0)) {
      m_view.setVisibility(View.VISIBLE);
      if (title != null) {
        ((TextView) m_view.findViewById(R.id.notification_import_line_1)).setText(title);
        m_title = title;
      }
      if (subtitle != null) {
        ((TextView) m_view.findViewById(R.id.notification_import_line_2)).setText(subtitle);
        m_subtitle = subtitle;
      }
      ProgressBar progressBar = (ProgressBar) m_view.findViewById(R.id.notification_import_progress);
      // For example, max 10 with progress 4 shows a bar 40 percent full, while max 0 hides the bar
      // but keeps the text lines.
      if (m_progressMax > 0) {
        progressBar.setIndeterminate(false);
        progressBar.setMax(m_progressMax);
        progressBar.setProgress(progress);
        progressBar.setVisibility(View.VISIBLE);
      }
      else {
        progressBar.setVisibility(View.GONE);
      }
      if (disablePause) {
        m_view.findViewById(R.id.button_cancel).setVisibility(View.GONE);
      }
      else {
        m_view.findViewById(R.id.button_cancel).setVisibility(View.VISIBLE);
      }
      m_view.setVisibility(View.VISIBLE);
    }
    else {
      // The count is set to -1 so later getView calls keep the row hidden too.
      m_count = -1;
      m_view.setVisibility(View.GONE);
    }
  }

  /**
   *  Hide the progress item.
   */
  public void hideProgress() {
    // Clearing the title sends later getView calls to the hidden branch, even if the count is set
    // again.
    m_title = null;
    m_subtitle = null;
    m_count = -1;
    if (m_view != null) {
      m_view.setVisibility(View.GONE);
    }
  }
}
