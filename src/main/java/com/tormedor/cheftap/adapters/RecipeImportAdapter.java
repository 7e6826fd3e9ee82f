/*
 * Lists every parsed entry of a recipe's getRecipe() in a ListView during import, each drawn as a
 * colored bubble by classification, with an optional dropdown, checkbox or radio widget.
 * mapDisplay maps display positions to recipe indices, skipping NON_ENTITY entries while they are
 * hidden, and getView, setWidgets and setItemText resolve each row through that map. Checks are
 * stored by recipe index and the radio selection by display position; hideNonEntities moves the
 * radio selection so it stays on the same entry. Clicks on the bubble or dropdown are passed on as
 * item clicks of the parent ListView.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tormedor.bbn.ClassResult;
import com.tormedor.bbn.ClassResult.CLASSES;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * List adapter for the parsed ClassResult list from the recipe import step in the Add
 * Recipe screens.
 * <p>
 * <b>Dropdown list:</b> If item has this field true, it will
 * show a dropdown arrow that, when clicked, will call back to onItemClick() so this can act
 * as an AdapterView.
 * <p>
 * <b>Checkbox List:</b> If item has this field true, the list draws a checkbox and clicking on
 * the checkbox marks it checked.  Checked rows are available in CheckedItems.
 * <p>
 * <b>Radio List:</b> Same as checkbox, but radio-restricted.
 *
 * </p>
 */
public class RecipeImportAdapter extends BaseAdapter {

    private final static String LOG_TAG =
            "com.tormedor.cheftap.adapters.RecipeImportAdapter";

    private final Recipe m_recipe;

    private Context m_context = null;

    /**
     * Highest recipe index any drawn row has shown; it only grows.
     */
    private int m_nHighestPosition = 0;

    private boolean m_bDropdownVisible = false;
    private boolean m_bCheckVisible = false;
    private boolean m_bRadioVisible = false;
    /**
     * Display position of the selected radio row, -1 for none.
     */
    private int m_nRadioPosition = -1;
    private RadioButton m_checkedRadio = null;

    private boolean m_bHideNonEntities = false;

    /**
     * Because checks are keyed by recipe index, they stay valid when non-entities are hidden or
     * shown.
     */
    private final HashMap<Integer,Boolean> m_checked = new HashMap<>(); // recipe index to checked
    private final HashMap<Integer,Integer> m_displayMap = new HashMap<>(); // displayed to recipe index

    /**
     * The recipe must be stored before mapDisplay, which reads it.
     */
    public RecipeImportAdapter( Context context, Recipe recipe ) {
        m_context = context;
        m_recipe = recipe;
        mapDisplay();
    }

    /**
     * Returns the recipe indices whose checkbox is on, in HashMap order.
     */
    public ArrayList<Integer> getCheckedItems() {
        ArrayList<Integer> res = new ArrayList<>();
        for( Map.Entry<Integer,Boolean> item : m_checked.entrySet()){
            if( item.getValue() ) res.add(item.getKey());
        }
        return res;
    }

    public void clearCheckedItems(){
        m_checked.clear();
    }

    /**
     * Returns the recipe index of the selected row, or -1.
     */
    public int getRadioPosition(){
        return xlatePosition(m_nRadioPosition);
    }

    public void clearRadioPosition(){
        m_nRadioPosition = -1;
    }

    /**
     * Keeps the radio on the same entry across the remap: with [NON_ENTITY, INGREDIENTS, STEPS]
     * and display row 2 (recipe 2) selected, hiding gives {0->1, 1->2}, so the selection moves to
     * display row 1. A hidden selected entry becomes -1.
     */
    public void hideNonEntities(boolean h){
        if(h != m_bHideNonEntities) {
            m_bHideNonEntities = h;
            final int radioIndex = xlatePosition(m_nRadioPosition);
            mapDisplay();
            m_nRadioPosition = -1;
            for( Map.Entry<Integer,Integer> e : m_displayMap.entrySet() ) {
                if( e.getValue() == radioIndex ) m_nRadioPosition = e.getKey();
            }
            notifyDataSetChanged();
        }
    }

    /**
     * With hiding on, [TITLES, NON_ENTITY, INGREDIENTS] maps to {0->0, 1->2}; with it off every
     * index maps to itself.
     */
    private void mapDisplay() {
        m_displayMap.clear();
        ArrayList<ClassResult> recipe = m_recipe.getRecipe();
        int position = 0;
        for( int r=0; r < recipe.size(); r++ ) {
            if( !m_bHideNonEntities || recipe.get(r).getClassification() != ClassResult.CLASSES.NON_ENTITY ) {
                m_displayMap.put(position, r);
                position++;
            }
        }

    }

    /**
     * Returns -1 for display positions outside the map.
     */
    public int xlatePosition(int position){
        final Integer res = m_displayMap.get(position);
        return( res != null ) ? res.intValue() : -1;
    }

    /**
     * Turning one mode on turns the other two off. None of these setters redraws, so rows change
     * when the list next draws them.
     */
    public void setDropdownVisible( boolean v ){
        m_bDropdownVisible = v;
        if(v){
            m_bCheckVisible = false;
            m_bRadioVisible = false;
        }
    }

    public void setCheckVisible( boolean v ) {
        m_bCheckVisible = v;
        if(v){
            m_bDropdownVisible = false;
            m_bRadioVisible = false;
        }
    }

    public void setRadioVisible( boolean v ) {
        m_bRadioVisible = v;
        if(v){
            m_bDropdownVisible = false;
            m_bCheckVisible = false;
        }
    }

    public int getHighestPosition(){
        return m_nHighestPosition;
    }

    @Override
    public int getCount(){
        return m_displayMap.size();
    }

    @Override
    public Object getItem(int position){
        // Takes a display position and returns the mapped recipe entry.
        return m_recipe.getRecipe().get( xlatePosition(position) );
    }

    @Override
    public long getItemId(int position){
        return position;
    }

    @Override
    public View getView( final int position, View convertView, final ViewGroup parent) {
        View item;

        if( convertView != null ) {
            item = convertView;
        }else{
            item = View.inflate(parent.getContext(), R.layout.add_recipe_import_web_assist_list_item, null);
        }

        setWidgets(item, position, parent);
        setItemText(item, position);

        /**
         * Set the rounded rectangle background by classification.
         */
        LinearLayout bubble = item.findViewById(R.id.import_web_assist_bubble);
        switch(m_recipe.getRecipe().get(xlatePosition(position)).getClassification()) {
            case ING_HEADER:
            case STEP_HEADER:
                bubble.setBackgroundResource(R.drawable.rounded_rectangle_group);
                break;
            case INGREDIENTS:
                bubble.setBackgroundResource(R.drawable.rounded_rectangle_ingredient);
                break;
            case STEPS:
                bubble.setBackgroundResource(R.drawable.rounded_rectangle_step);
                break;
            case TITLES:
                bubble.setBackgroundResource(R.drawable.rounded_rectangle_title);
                break;
            case PREPTIME_YIELD:
                bubble.setBackgroundResource(R.drawable.rounded_rectangle_preptime_yield);
                break;
            case NON_ENTITY:
            default:
                bubble.setBackgroundResource(R.drawable.rounded_rectangle_extra);
                break;
        }

        // parent is cast to ListView, so this adapter must feed a ListView; the click reaches its
        // item-click listener with the display position.
        bubble.setOnClickListener( view -> ((ListView)parent).performItemClick(item, position, getItemId(position)) );

        if( xlatePosition(position) > m_nHighestPosition ) {
            m_nHighestPosition = xlatePosition(position);
        }
        return item;
    }

    /**
     * Builds HTML for Html.fromHtml: headers bold, ingredients prefixed with a bullet, steps
     * trimmed and titles as h1. The header line is hidden first and shown only for the first row
     * of a run.
     */
    private void setItemText(View view, int position){
        TextView tvHeader = view.findViewById(R.id.import_web_assist_item_header);
        tvHeader.setVisibility(View.GONE);

        ClassResult item = m_recipe.getRecipe().get(xlatePosition(position));

        StringBuilder tvString = new StringBuilder();

        switch (item.getClassification()) {

            case ING_HEADER:
            case STEP_HEADER:
                tvString.append("<b>");
                tvString.append(item.getText());
                tvString.append("</b>");
                break;

            case INGREDIENTS:
                ClassResult preItem = null;
                // The run check uses the previous recipe index, not the previous displayed row, so
                // with non-entities hidden, [INGREDIENTS, NON_ENTITY, INGREDIENTS] shows the
                // header on both displayed rows.
                if (xlatePosition(position) - 1 > -1) {
                    preItem = m_recipe.getRecipe().get(xlatePosition(position) - 1);
                }

                if (preItem == null ||
                        (preItem.getClassification() != CLASSES.INGREDIENTS) &&
                                (preItem.getClassification() != CLASSES.ING_HEADER)) {
                    tvHeader.setVisibility(View.VISIBLE);
                    tvHeader.setText(Html.fromHtml(m_context.getString(R.string.import_web_assist_list_item_header_ingredient)));
                }
                tvString.append("&bull;");
                tvString.append(item.getText());
                break;

            case STEPS:
                ClassResult preItem2 = null;
                // Same check for steps; recipe index 0 has no predecessor, so a step there always
                // shows the header.
                if (xlatePosition(position) - 1 > -1) {
                    preItem2 = m_recipe.getRecipe().get(xlatePosition(position) - 1);
                }

                if (preItem2 == null ||
                        (preItem2.getClassification() != CLASSES.STEPS) &&
                                (preItem2.getClassification() != CLASSES.STEP_HEADER)) {
                    tvHeader.setVisibility(View.VISIBLE);

                    tvHeader.setText(Html.fromHtml(m_context.getString(R.string.import_web_assist_list_item_header_step)));
                }
                tvString.append(item.getText().trim());
                break;
            case TITLES:
                tvString.append("<h1>").append(item.getText()).append("</h1>");
                break;

            case NON_ENTITY:
            case PREPTIME_YIELD:
            default:
                tvString.append(item.getText());
        }
        TextView tvItem = ViewHolder.get(view, R.id.import_web_assist_item_text);
        tvItem.setText(Html.fromHtml(tvString.toString()));
    }

    private void setWidgets(View view, final int position, final ViewGroup parent ){
        // The dropdown is made INVISIBLE, keeping its space, while the checkbox and radio use
        // GONE.
        Button b = ViewHolder.get(view, R.id.import_web_assist_item_dropdown);

        if (m_bDropdownVisible) {
            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(view1 -> ((ListView)parent).performItemClick(view, position, getItemId(position)));

        } else {
            b.setVisibility(View.INVISIBLE);
        }

        CheckBox cb = ViewHolder.get(view, R.id.import_web_assist_item_check);
        if (m_bCheckVisible) {
            cb.setVisibility(View.VISIBLE);

            // The listener is attached before setChecked, so the state written back goes to this
            // row's recipe index and not to the one the recycled view showed.
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> m_checked.put(xlatePosition(position), isChecked));
            final Boolean checked = m_checked.get(xlatePosition(position));
            if (checked != null && checked)
                cb.setChecked(true);
            else
                cb.setChecked(false);

        } else {
            cb.setVisibility(View.GONE);
        }

        RadioButton rb = ViewHolder.get(view, R.id.import_web_assist_item_radio);
        if (m_bRadioVisible) {
            rb.setVisibility(View.VISIBLE);

            // Turning a radio on turns off the previously recorded button and stores this display
            // position; uncheck events are ignored.
            rb.setOnCheckedChangeListener((buttonView, isChecked) -> {

                if (isChecked) {
                    if (m_checkedRadio != null)
                        m_checkedRadio.setChecked(false);
                    m_checkedRadio = (RadioButton) buttonView;
                    m_nRadioPosition = position;
                }
            });

            // Only the row at the stored display position is drawn checked.
            if (m_nRadioPosition != position)
                rb.setChecked(false);
            else
                rb.setChecked(true);

        } else {
            rb.setVisibility(View.GONE);
        }

    }

}
