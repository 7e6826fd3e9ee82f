/*
 * A progress row for the slide-out list, with a title line, a subtitle line, an optional bar and
 * an optional cancel button; the inherited count serves as the current progress. getView inflates
 * the layout on first use and then renders from the stored fields. handleSetProgress writes new
 * values both into those fields and straight into the inflated view, but does nothing at all, not
 * even storing, until getView has created the view. hideProgress clears the title, subtitle and
 * count so the row stays hidden on later renders. The row is visible only while the count is at
 * least 0 and the title is non-empty.
 */
package com.tormedor.cheftap.holo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.utils.ViewHolder;

public class MainSlideoutItemProgress extends MainSlideoutItemCount {
    /**
     * Maximum for the bar; 0 or less hides the bar instead of drawing it.
     */
    private int m_progressMax = 100;
    /**
     * The cancel button stays hidden until handleSetProgress passes false.
     */
    private boolean m_hideCancel = true;
    /**
     * Bound to the cancel button only when the view is first inflated, so the listener has to be
     * supplied through the constructor.
     */
    private View.OnClickListener m_cancelClick = null;
    public MainSlideoutItemProgress(String title, String subtitle, int count,
                                    Action action, View.OnClickListener cancelClick) {
        super(title, subtitle, count, action);
        // getView inflates this layout, so its ids must include the two text lines, the progress
        // bar and button_cancel.
        m_resLayout = R.layout.main_slideout_item_progress;
        m_cancelClick = cancelClick;
    }

    @Override
    public View getView(ViewGroup parent) {
        if (m_view == null) {
            m_view = View.inflate(parent.getContext(), m_resLayout, null);
            // Bound only here because later renders reuse the same view object.
            ViewHolder.get(m_view, R.id.button_cancel).setOnClickListener(m_cancelClick);
        }
        // hideProgress and a blank title passed to handleSetProgress both set the count to -1,
        // which sends every later render to the hidden branch.
        if (m_count > -1 && m_title != null && m_title.length() > 0) {
            // Show progress
            m_view.setVisibility(View.VISIBLE);
            TextView text = ViewHolder.get(m_view, R.id.notification_import_line_1);
            text.setText(m_title);
            text.setVisibility(View.VISIBLE);
            TextView subtitle = ViewHolder.get(m_view, R.id.notification_import_line_2);
            subtitle.setText(m_subtitle);
            subtitle.setVisibility(View.VISIBLE);
            ProgressBar progress = ViewHolder.get(m_view, R.id.notification_import_progress);
            // Example: with a max of 100 and a count of 40 the bar shows 40 percent, and with a
            // max of 0 it is removed from the layout.
            if (m_progressMax > 0) {
                progress.setMax(m_progressMax);
                progress.setProgress(m_count);
                progress.setVisibility(View.VISIBLE);
            } else {
                progress.setVisibility(View.GONE);
            }
            if (m_hideCancel) {
                ViewHolder.get(m_view, R.id.button_cancel).setVisibility(View.GONE);
            } else {
                ViewHolder.get(m_view, R.id.button_cancel).setVisibility(View.VISIBLE);
            }
        } else {
            // Don't show progress
            TextView text = ViewHolder.get(m_view, R.id.notification_import_line_1);
            text.setVisibility(View.GONE);
            TextView subtitle = ViewHolder.get(m_view, R.id.notification_import_line_2);
            subtitle.setVisibility(View.GONE);
            ProgressBar progress = ViewHolder.get(m_view, R.id.notification_import_progress);
            progress.setVisibility(View.GONE);
            ViewHolder.get(m_view, R.id.button_cancel).setVisibility(View.GONE);
            m_view.setVisibility(View.GONE);
        }
        return m_view;
    } // getView

    /**
     * Updates the progress UI.
     * @param progressMax  0 means no progress bar, max progress otherwise
     */
    public void handleSetProgress(String title, String subtitle, int progressMax, int curProgress, boolean hideCancel) {
        if (null != m_view) {
            // These are stored before the title check, so getView renders the same values the next
            // time it rebuilds the row.
            m_count = curProgress;
            m_progressMax = progressMax;
            m_hideCancel = hideCancel;
            // A null or empty title hides the row but leaves the stored title and subtitle as they
            // were. The max and cancel flag are still stored, and the count is set to -1 so later
            // renders stay hidden.
            if (title != null && title.length() > 0) {
                // Show progress
                m_view.setVisibility(View.VISIBLE);
                if (title != null) {
                    ((TextView) m_view.findViewById(R.id.notification_import_line_1)).setText(title);
                    m_title = title;
                }
                // A null subtitle keeps the previous subtitle, both on screen and in the field.
                if (subtitle != null) {
                    ((TextView) m_view.findViewById(R.id.notification_import_line_2)).setText(subtitle);
                    m_subtitle = subtitle;
                }
                ProgressBar bar = ((ProgressBar) m_view.findViewById(R.id.notification_import_progress));
                if (m_progressMax > 0) {
                    bar.setMax(m_progressMax);
                    // curProgress is the value just stored in m_count, so this matches what
                    // getView would draw.
                    bar.setProgress(curProgress);
                    bar.setVisibility(View.VISIBLE);
                } else {
                    bar.setVisibility(View.GONE);
                }

                if (hideCancel) {
                    m_view.findViewById(R.id.button_cancel).setVisibility(View.GONE);
                } else {
                    m_view.findViewById(R.id.button_cancel).setVisibility(View.VISIBLE);
                }

                m_view.setVisibility(View.VISIBLE);
            } else {
                // Don't show progress
                m_count = -1;
                m_view.setVisibility(View.GONE);
            }
        } // if we have a view
    } // handleSetProgress

    /**
     * Hide progress UI
     */
    public void hideProgress() {
        // With the title cleared, getView hides the row even if the count is later set back to 0
        // or more.
        m_title = null;
        m_subtitle = null;
        m_count = -1;
        if (null != m_view) {
            m_view.setVisibility(View.GONE);
        }
    }
}
