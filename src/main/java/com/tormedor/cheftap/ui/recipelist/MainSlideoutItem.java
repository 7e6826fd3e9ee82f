/*
 * Represents one row of the slideout list. It holds a title, a subtitle, a header flag, an
 * optional Action and a selected flag. On its first getView it inflates its layout and caches the
 * view. Header rows get 16sp bold text, full width and bottom alignment; normal rows get 20sp
 * text, content width and vertical centering. doAction runs the Action only when one is set.
 */
package com.tormedor.cheftap.ui.recipelist;

import android.content.Context;
import android.graphics.Color;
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
      @SuppressWarnings("UnusedDeclaration")
      private static final String LOG_TAG = "MainSlideoutItem";

      /**
       * Receives the clicked item itself, so a single Action can inspect which row fired it.
       */
      public static abstract class Action {
            public abstract void onClick(MainSlideoutItem item);
          }

      /**
       * Protected and read only during the first inflation, so changing it after the row is first
       * shown has no effect.
       */
      protected int     m_resLayout = R.layout.main_slideout_item;
      protected String  m_title;
      protected String  m_subtitle;
      protected boolean m_header;
      protected Action  m_action;
      protected boolean m_selected = false;

      /**
       * Built once and reused; later changes to the title, subtitle, header flag or action are not
       * applied to an existing view, and later parent arguments are ignored.
       */
      protected View    m_view;

      public MainSlideoutItem( String title, String subTitle, boolean header, Action action) {
          m_title = title;
          m_subtitle = subTitle;
          m_header = header;
          m_action = action;
        }

      public View getView( ViewGroup parent ) {
          if( m_view == null ) {
                m_view =  View.inflate( parent.getContext(), m_resLayout, null);

                // Rows without an Action, such as spacers and the header, hide the subtitle; its
                // text is still set below but stays invisible.
                if (m_action == null) {
                      View subTitle = ViewHolder.get(m_view, R.id.subtitle);
                      subTitle.setVisibility( View.GONE );
                    }

                Context    ctx = parent.getContext();
                View containerView = m_view.findViewById( R.id.text );
                TextView titleView = ViewHolder.get(m_view, R.id.title);
                titleView.setText( m_title );
                View divider = ViewHolder.get( m_view, R.id.divider );
                int textColor = ctx.getResources().getColor(R.color.ct_v2_list_item_white);
                int headerTextColor = ctx.getResources().getColor(R.color.ct_v2_list_header_white);

                if( m_header ) {
                      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                                                            RelativeLayout.LayoutParams.MATCH_PARENT,
                                                            RelativeLayout.LayoutParams.WRAP_CONTENT
                                                        );
                      rlp.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
                      titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                      titleView.setTextColor( headerTextColor );
                      titleView.setTypeface(Typeface.DEFAULT_BOLD);

                      // The dark gray background is used only for a non-empty title, so spacers
                      // built with an empty title stay transparent. Header rows color the text
                      // container; normal rows color the whole row.
                      if (m_title != null && m_title.length() > 0) {
                            containerView.setBackgroundColor( ctx.getResources().getColor( R.color.ct_v2_list_bg_dk_gray ) );
                          }
                      else {
                              containerView.setBackgroundColor( Color.TRANSPARENT );
                            }

                      rlp.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
                      containerView.setLayoutParams( rlp );
                      // The layout params are replaced after inflation, so a new layout pass is
                      // requested for them to take effect.
                      parent.requestLayout();

                      // The divider takes the same color as the header text, as normal rows do
                      // with their text color below.
                      divider.setBackgroundColor( headerTextColor );
                    }
                else
                    {
                        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                                                              RelativeLayout.LayoutParams.WRAP_CONTENT,
                                                              RelativeLayout.LayoutParams.WRAP_CONTENT
                                                          );
                        rlp.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
                        if (m_title != null && m_title.length() > 0) {
                              m_view.setBackgroundColor( ctx.getResources().getColor( R.color.ct_v2_list_bg_dk_gray ) );
                            }
                        else {
                                m_view.setBackgroundColor( Color.TRANSPARENT );
                              }

                        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        titleView.setTextColor(textColor);
                        titleView.setTypeface(Typeface.DEFAULT);
                        rlp.addRule( RelativeLayout.CENTER_VERTICAL );
                        containerView.setLayoutParams( rlp );
                        parent.requestLayout();

                        divider.setBackgroundColor( textColor );
                      }

                TextView subTitleView = ViewHolder.get(m_view, R.id.subtitle);
                subTitleView.setText(m_subtitle);
              }

          return m_view;
        }

      public void doAction() {
          // Safe for rows built with a null Action: the click is simply ignored.
          if (m_action != null) {
                m_action.onClick(this);
              }
        }

      public void setSelected(boolean selected) {
          m_selected = selected;
        }
    }
