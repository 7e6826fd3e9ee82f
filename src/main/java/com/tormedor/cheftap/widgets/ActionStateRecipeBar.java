/*
 * A row of six ActionStateButtons inflated from a layout, each backed by one method pair on a
 * listener. init puts every button in its unselected state with a default label, setListener wires
 * the clicks to the listener and pulls its current state through refreshUI, and enableButtons
 * chooses which buttons are shown. A button is selected and shows the listener's text when that
 * text is non-null; otherwise it shows its default label unselected. refreshUI is only called from
 * setListener here, so later changes in the listener's state appear only when refreshUI is called
 * again.
 */
package com.tormedor.cheftap.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;

public class ActionStateRecipeBar extends LinearLayout {

    private static final String LOG_TAG = "ActionStateRecipeBar";

    /**
     * Distinct bit flags for enableButtons, combined with |; NONE hides every button.
     */
    public static final int NONE = 0;
    public static final int SCALE = 1;
    public static final int PLAN = 2;
    public static final int SHOP = 4;
    public static final int MAKE = 8;
    public static final int LEFTOVER = 16;
    public static final int IMAGES = 32;

    /**
     * 1|2|4|8|32 = 47, which covers every button except LEFTOVER.
     */
    public static final int RECIPE_DISPLAY_ACTIONS = SCALE | PLAN | SHOP | MAKE | IMAGES;

    /**
     * A getter that returns null leaves its button unselected with its default label, and
     * isOnMakeList decides whether the make button is selected at all.
     */
    public interface ActionStateRecipeBarListener {

        String getScaleText();
        String getPlanText();
        String getShopText();
        String getMakeText();
        boolean isOnMakeList();
        boolean hasLeftovers();

        void onScaleButtonClick();
        void onPlanButtonClick();
        void onShopButtonClick();
        void onMakeButtonClick();
        void onPlanLeftoversButtonClick();
        void onAddImagesButtonClick();
    }

    private ActionStateRecipeBarListener m_listener;
    private ActionStateButton m_scaleButton;
    private ActionStateButton m_planButton;
    private ActionStateButton m_shopButton;
    private ActionStateButton m_makeButton;
    private ActionStateButton m_planLeftoversButton;
    private ActionStateButton m_addImagesButton;


    public ActionStateRecipeBar(Context context) {
        super(context);
        init( context, null );
    }

    public ActionStateRecipeBar( Context context, AttributeSet attrs ) {
        super(context, attrs);
        init( context, attrs );
    }

    public ActionStateRecipeBar( Context context, AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs, defStyleAttr);
        init( context, attrs );
    }

    public ActionStateRecipeBar( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init( context, attrs );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Lifecycle
    ///////////////////////////////////////////////////////////////////////////

    private void init( Context context, AttributeSet attrs ) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate( R.layout.action_state_recipe_bar, this );

        m_scaleButton = (ActionStateButton)this.findViewById( R.id.action_state_scale );
        m_planButton = (ActionStateButton)this.findViewById( R.id.action_state_plan );
        m_shopButton = (ActionStateButton)this.findViewById( R.id.action_state_shop );
        m_makeButton = (ActionStateButton)this.findViewById( R.id.action_state_make );
        m_planLeftoversButton = (ActionStateButton)this.findViewById( R.id.action_state_leftovers );
        m_addImagesButton = (ActionStateButton)this.findViewById( R.id.action_state_add_image );

        // No listener exists yet, so each button starts with its default label and is not
        // selected.
        setButtonState( m_scaleButton, null );
        setButtonState( m_planButton, null );
        setButtonState( m_shopButton, null );
        setButtonState( m_makeButton, null );
        setButtonState( m_planLeftoversButton, null );
        setButtonState( m_addImagesButton, null );
    }

    ///////////////////////////////////////////////////////////////////////////
    // Interaction
    ///////////////////////////////////////////////////////////////////////////

    public void setListener( ActionStateRecipeBarListener listener ) {
        m_listener = listener;

        if( m_listener != null ) {
            // The lambdas read the field m_listener when a click happens, not the argument, so
            // they call whichever listener is current at that moment.
            m_scaleButton.setOnClickListener((view) -> {
                m_listener.onScaleButtonClick();
            });

            m_planButton.setOnClickListener((view) -> {
                m_listener.onPlanButtonClick();
            });

            m_shopButton.setOnClickListener((view) -> {
                m_listener.onShopButtonClick();
            });

            m_makeButton.setOnClickListener((view) -> {
                m_listener.onMakeButtonClick();
            });

            m_planLeftoversButton.setOnClickListener((view) -> {
                m_listener.onPlanLeftoversButtonClick();
            });

            m_addImagesButton.setOnClickListener((view) -> {
                m_listener.onAddImagesButtonClick();
            });

            refreshUI();
        }
    }

    public void enableButtons( int buttonBitMask ) {
        // Every button is hidden first and then shown again per bit, so the mask fully replaces
        // the earlier visibility; mask 6 (PLAN|SHOP) shows only plan and shop, and mask 0 shows
        // nothing.
        m_scaleButton.setVisibility(GONE);
        m_planButton.setVisibility(GONE);
        m_shopButton.setVisibility(GONE);
        m_makeButton.setVisibility(GONE);
        m_planLeftoversButton.setVisibility(GONE);
        m_addImagesButton.setVisibility(GONE);

        // (mask & bit) == bit checks one flag at a time; bits other than the six flags are
        // ignored.
        if( (buttonBitMask & SCALE) == SCALE )
            m_scaleButton.setVisibility( VISIBLE );
        if( (buttonBitMask & PLAN) == PLAN )
            m_planButton.setVisibility( VISIBLE );
        if( (buttonBitMask & SHOP) == SHOP )
            m_shopButton.setVisibility( VISIBLE );
        if( (buttonBitMask & MAKE) == MAKE )
            m_makeButton.setVisibility( VISIBLE );
        if( (buttonBitMask & LEFTOVER) == LEFTOVER )
            m_planLeftoversButton.setVisibility( VISIBLE );
        if( (buttonBitMask & IMAGES) == IMAGES )
            m_addImagesButton.setVisibility( VISIBLE );
    }

    public void refreshUI() {
        if( m_listener != null ) {
            setButtonState( m_scaleButton, m_listener.getScaleText() );
            setButtonState( m_planButton, m_listener.getPlanText() );
            setButtonState( m_shopButton, m_listener.getShopText() );

            String make = m_listener.getMakeText();
            // The on_list string stands in only when getMakeText returns null and isOnMakeList is
            // true; if isOnMakeList is false, null is passed and the make button shows its default
            // label.
            if( make == null )
                make = getResources().getString( R.string.on_list );

            setButtonState( m_makeButton, m_listener.isOnMakeList() ? make : null );

            // The leftovers button only changes its selected state here; its label stays the
            // default set in init.
            m_planLeftoversButton.setSelected( m_listener.hasLeftovers() );
        }
    }


    /**
     * Buttons are matched by reference against the fields; an unknown button is logged and gets
     * "".
     */
    private String getDefaultButtonText( ActionStateButton button ) {
        String text = "";
        if (button == m_scaleButton)
            text = getResources().getString(R.string.fab_label_scale);
        else if (button == m_planButton) {
            text = getResources().getString(R.string.bottom_nav_menu_plan);
        }
        else if (button == m_shopButton) {
            text = getResources().getString(R.string.bottom_nav_menu_shop);
        }
        else if (button == m_makeButton) {
            text = getResources().getString(R.string.make);
        }
        else if (button == m_planLeftoversButton) {
            text = getResources().getString(R.string.list_action_button_leftovers);
        }
        else if (button == m_addImagesButton) {
            text = getResources().getString(R.string.add_photos);
        }
        else {
            Log.wtf( LOG_TAG, "Default text requested for a non existent button?!" );
        }
        return text;
    }

    /**
     * The selected state is tied to whether text was supplied, so the label and the selection
     * always change together.
     */
    private void setButtonState( ActionStateButton button, String text ) {
        if( text != null ) {
            button.setText( text );
            button.setSelected( true );
        }
        else {
            button.setText( getDefaultButtonText( button ) );
            button.setSelected( false );
        }
    }

}
