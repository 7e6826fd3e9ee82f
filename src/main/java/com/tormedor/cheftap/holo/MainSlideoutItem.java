/*
 * One entry in the main slide-out list, holding a title, a subtitle, a header flag and an optional
 * click action. getView inflates and styles the row on its first call and caches it, so later
 * calls return the same view. Header rows get bold 16sp text in the secondary colour, aligned to
 * the bottom. Other rows get 20sp text in the main colour, centred vertically. doAction forwards a
 * click to the action, if there is one.
 */
package com.tormedor.cheftap.holo;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.utils.ViewHolder;

public class MainSlideoutItem
{
    @SuppressWarnings("unused")
    private static final String LOG_TAG = "MainSlideoutItem";

    /**
     * Built on the first getView call and never rebuilt, so later field changes do not reach the
     * view.
     */
    protected View m_view;
    protected String m_title = "";
    protected String m_subtitle = "";
    /**
     * Protected, so a subclass can swap the layout before the first getView call.
     */
    protected int m_resLayout = R.layout.main_slideout_item;
    protected boolean m_header = false;
    protected Action m_action = null;
    protected boolean m_selected = false;

    public MainSlideoutItem(String title, String subtitle, boolean header, Action action)
    {
        m_title = title;
        m_subtitle = subtitle;
        m_header = header;
        m_action = action;
    }

    /**
     * Callback that receives the item that was clicked.
     */
    public abstract static class Action
    {
        public abstract void onClick(MainSlideoutItem item);

    }

    /**
     * The parent supplies the context and gets a layout request; it is not used again once the
     * view is cached.
     */
    public View getView(ViewGroup parent)
    {
        if (m_view == null)
        {
            m_view = View.inflate(parent.getContext(), m_resLayout, null);

            // Rows without an action hide their subtitle; the subtitle text is still set below.
            if (m_action == null)
            {
                ViewHolder.get(m_view, R.id.subtitle).setVisibility(View.GONE);
            }

            Context context = parent.getContext();

            View linearLayout = m_view.findViewById(android.support.v4.R.id.text);
            TextView title = (TextView) ViewHolder.get(m_view, android.support.v4.R.id.title);
            title.setText(m_title);

            View divider = ViewHolder.get(m_view, R.id.divider);

            int mainColor = context.getResources().getColor(R.color.ct_v2_list_item_white);
            int secondaryColor = context.getResources().getColor(R.color.ct_v2_list_header_white);

            if (m_header)
            {
                // Header rows span the full width, pinned to the parent's left edge and, below, to
                // its bottom.
                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                title.setTextColor(secondaryColor);
                title.setTypeface(Typeface.DEFAULT_BOLD);

                // A null or empty title gives a transparent background (colour 0). Header rows
                // colour only the inner layout, while normal rows colour the whole row.
                if (m_title == null || m_title.length() <= 0)
                {
                    linearLayout.setBackgroundColor(0);
                }
                else
                {
                    linearLayout.setBackgroundColor(
                            context.getResources().getColor(R.color.ct_v2_list_bg_dk_gray));
                }

                lParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                linearLayout.setLayoutParams(lParams);
                // Requests a new layout pass on the parent, since the child's layout params were
                // just replaced.
                parent.requestLayout();

                divider.setBackgroundColor(secondaryColor);
            }
            else
            {
                RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

                // Same empty-title rule as the header branch, but applied to the whole row view.
                if (m_title == null || m_title.length() <= 0)
                {
                    m_view.setBackgroundColor(0);
                }
                else
                {
                    m_view.setBackgroundColor(
                            context.getResources().getColor(R.color.ct_v2_list_bg_dk_gray));
                }

                title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                title.setTextColor(mainColor);
                title.setTypeface(Typeface.DEFAULT);
                lParams.addRule(RelativeLayout.CENTER_VERTICAL);
                linearLayout.setLayoutParams(lParams);
                parent.requestLayout();

                divider.setBackgroundColor(mainColor);
            }

            TextView subtitle = (TextView) ViewHolder.get(m_view, R.id.subtitle);
            subtitle.setText(m_subtitle);
        }

        return m_view;
    }

    /**
     * Does nothing when the item was built without an action.
     */
    public void doAction()
    {
        if (m_action != null)
        {
            m_action.onClick(this);
        }
    }

    public void setSelected(boolean selected)
    {
        m_selected = selected;
    }
}
