/*
 * A compound button that inflates an icon, a label and an optional trailing decoration into
 * itself, then fills them from XML attributes. The icon and label setters hide their view with
 * GONE when given null or empty content, so the row shrinks to just what is set. The decoration
 * takes its tint from the label's text colors, which are copied again whenever the text color or
 * the decoration type changes.
 */
package com.tormedor.cheftap.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;

public class ActionStateButton extends LinearLayout {

    private static final String LOG_TAG = "ActionStateButton";
    /**
     * Decoration types for showDecor; DECOR_NONE and any value other than the two below hide the
     * decoration.
     */
    public static final int DECOR_NONE = 0;
    public static final int DECOR_DROPDOWN = 1;
    public static final int DECOR_RIGHT_ARROW = 2;

    private ImageView m_image;
    private TextView m_text;
    private ImageView m_decor;

    public ActionStateButton(Context context) {
        super(context);
        init( context, null );
    }

    public ActionStateButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init( context, attrs );
    }

    public ActionStateButton(Context context, AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr);
        init( context, attrs );
    }

    public ActionStateButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init( context, attrs );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    public void init( Context context, AttributeSet attrs ) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with this view as its root, so the child views attach directly
        // here and the findViewById lookups below can find them.
        inflater.inflate( R.layout.action_state_button, this );

        m_image = (ImageView)this.findViewById( R.id.button_icon );
        m_text = (TextView)this.findViewById( R.id.button_text );
        m_decor = (ImageView)this.findViewById( R.id.decor );

        // attrs is null when the one-argument constructor is used, and then every read falls back
        // to its default: no text hides the label, no drawable hides the icon, and the tint
        // becomes the green color resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActionStateButton, 0, 0);
        setText( a.getString(R.styleable.ActionStateButton_asb_text) );
        setImageDrawable( a.getDrawable(R.styleable.ActionStateButton_asb_icon) );
        setTint( a.getColor( R.styleable.ActionStateButton_asb_tint, getResources().getColor(R.color.ct_v2_ab_green)) );
        // The TypedArray is recycled once all three attributes have been read.
        a.recycle();
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interaction
    ///////////////////////////////////////////////////////////////////////////

    public void setImageDrawable(Drawable d) {
        // A null drawable hides the icon with GONE, so it takes up no space in the row.
        if( d != null ) {
            m_image.setImageDrawable(d);
            m_image.setVisibility(VISIBLE);
        }
        else
            m_image.setVisibility(GONE);
    }

    public void setTint( int color ) {
        // Only the icon is tinted; the label and the decoration keep their own colors.
        m_image.setImageTintList( ColorStateList.valueOf( color ) );
    }

    public void setText( CharSequence text ) {
        // TextUtils.isEmpty treats null and "" alike, so both hide the label.
        if( TextUtils.isEmpty( text) )
            m_text.setVisibility( GONE );
        else {
            m_text.setVisibility(VISIBLE);
            m_text.setText(text);
        }
    }

    public void setTextColor( int color ) {
        m_text.setTextColor( color );
        // The decoration copies the label's ColorStateList, so the arrow matches the text in every
        // state.
        m_decor.setImageTintList( m_text.getTextColors() );
    }

    public void showDecor( int decorType ) {
        // The decoration is made visible first, and the default branch hides it again for unknown
        // types.
        m_decor.setVisibility( VISIBLE );
        switch( decorType ) {
            case DECOR_DROPDOWN:
                m_decor.setImageDrawable( getContext().getDrawable(R.drawable.ic_arrow_drop_down_black_18dp) );
                break;
            case DECOR_RIGHT_ARROW:
                m_decor.setImageDrawable( getContext().getDrawable(R.drawable.ic_keyboard_arrow_right_black_18dp) );
                break;
            default:
                m_decor.setVisibility( GONE );
                break;
        }
        // The tint is applied again after each call so that a newly set drawable matches the
        // current label color.
        m_decor.setImageTintList( m_text.getTextColors() );
    }
}
