/*
 * Shows a recipe's classified display entries in a RecyclerView, normally preceded by a header row
 * and a details row. mapDisplay builds a map from list positions to indices of getDisplayRecipe()
 * from the ingredients-only, steps-only and hide-non-entities flags, and the setters for those
 * flags rebuild it and refresh the list. onBindViewHolder shifts each adapter position to a list
 * position, then getView, setTitle and setWidgets fill the row through that map. Checkbox and
 * radio state are kept by list position, while their public getters and setters convert to and
 * from display-recipe indices.
 */
package com.tormedor.cheftap.adapters;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.tormedor.bbn.ClassResult;
import com.tormedor.bbn.ClassResult.CLASSES;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.constants.Preferences;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter to display a parsed ClassResult list.
 * <p>
 *     Unless only ingredients are shown, the first row holds the header view and the
 *     second row holds the details view, which is handed to the listener once it is created.
 *     The remaining rows are the cells from the ClassResult list, so an adapter position
 *     does not translate to the index of the ClassResult list.
 *     <br>
 *     The shown entries can further be limited to ingredients, steps or entities, so a
 *     mapping reduces the recipe to the entries that need to be shown.
 *     <br>
 *     The impact of this is that there are multiple functions to translate indices between
 *     the ClassResult list and the adapter cell list.
 * </p>
 */
public class RecipeDisplayAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final static String LOG_TAG =
            "com.tormedor.cheftap.adapters.RecipeDisplayAdapter";

    private final AppCompatActivity m_activity;
    private final SharedPreferences m_prefs;
    private final RecipeDisplayAdapterListener m_listener;
    private Recipe m_recipe;
    /**
     * Keys are always 0..n-1 in order because mapDisplay hands them out by counting, so the map
     * size is the number of item rows.
     */
    private final HashMap<Integer, Integer> m_displayMap = new HashMap<>(); // listposition to classposition
    /**
     * Starts true, so mapDisplay drops NON_ENTITY and other classes outside the ingredient and
     * step groups until hideNonEntities(false); it has no effect in ingredients-only mode.
     */
    private boolean m_bHideNonEntities = true;

    private boolean m_bCheckVisible = false;
    private boolean m_bRadioVisible = false;
    /**
     * -1 means no radio row is selected.
     */
    private int m_nRadioPosition = -1;  // listposition
    /**
     * Button last turned on, kept so that selecting another row can turn it off.
     */
    private RadioButton m_checkedRadio = null;
    /**
     * Rows never touched have no entry; binding a visible checkbox writes false back for unchecked
     * rows.
     */
    private final HashMap<Integer, Boolean> m_checked = new HashMap<>(); // listposition

    private EditText m_edit;

    private View m_header;

    /**
     * At most one of the two filter flags is true, because each setter clears the other.
     */
    private boolean m_ingredientsOnly = false;
    private boolean m_stepsOnly = false;

    private View m_firstItem = null;

    private View m_detailsHeader = null;

    /**
     * Callbacks to the hosting screen: onItemClick gets a list position, radioChecked gets a
     * display-recipe index converted from the list position, and onDetailsCreated gets the details
     * row each time it is bound.
     */
    public static interface RecipeDisplayAdapterListener {
        void onItemClick(final RecipeDisplayAdapter adapter, final int position);
        void radioChecked(final RecipeDisplayAdapter adapter, final int listposition);
        void onDetailsCreated(final View view);
    }

    /**
     * setRecipe must run before mapDisplay because mapDisplay reads m_recipe; a null recipe makes
     * mapDisplay throw.
     */
    public RecipeDisplayAdapter(final AppCompatActivity activity,
                                final Recipe recipe,
                                final RecipeDisplayAdapterListener listener) {
        m_activity = activity;
        setRecipe(recipe);
        m_prefs = Preferences.getDefaultSharedPreferences(m_activity, true);
        m_listener = listener;
        mapDisplay();
    }

    /**
     * Only stores the recipe; the caller must run mapDisplay and notify the adapter for the new
     * entries to show.
     */
    public void setRecipe(final Recipe recipe) {
        m_recipe = recipe;
    }

    /**
     * Must be set before the RecyclerView creates row 0, since onCreateViewHolder returns this
     * view as it is.
     */
    public void setHeader(final View view) {
        m_header = view;
    }

    /**
     * Also turns steps-only off, then remaps and redraws; while it is on, the header and details
     * rows are left out.
     */
    public void setIngredientsOnly(final boolean ingredientsOnly) {
        m_ingredientsOnly = ingredientsOnly;
        m_stepsOnly = false;
        mapDisplay();
        notifyDataSetChanged();
    }

    /**
     * Also turns ingredients-only off, so the header and details rows return, then remaps and
     * redraws.
     */
    public void setStepsOnly(final boolean stepsOnly) {
        m_stepsOnly = stepsOnly;
        m_ingredientsOnly = false;
        mapDisplay();
        notifyDataSetChanged();
    }

    /**
     * Does nothing when the flag already has the requested value, which avoids a needless remap
     * and full redraw.
     */
    public void hideNonEntities(final boolean h){
        if(h != m_bHideNonEntities) {
            m_bHideNonEntities = h;
            mapDisplay();
            notifyDataSetChanged();
        }
    }

    public boolean nonEntitiesHidden(){
        return m_bHideNonEntities;
    }

    /**
     * Converts each checked list position to its display-recipe index, so a position no longer in
     * the map comes back as -1; the order follows the HashMap, not the list.
     */
    public ArrayList<Integer> getCheckedItems() {
        ArrayList<Integer> res = new ArrayList<>();
        for( Map.Entry<Integer,Boolean> item : m_checked.entrySet()){
            if( item.getValue() && item.getKey() != -1) {
                res.add(xlateListPosition(item.getKey()));
            }
        }
        return res;
    }

    /**
     * Takes display-recipe indices and stores them as list positions of the current map, dropping
     * entries that are not shown; e.g. with {0->1, 1->3}, input [3, 2] checks only list position
     * 1. Nothing is redrawn.
     */
    public void setCheckedItems(final ArrayList<Integer> group){
        m_checked.clear();
        for(final Integer p : group){
            final int xpos = xlateRecipePosition(p);
            if( xpos == -1 ) continue;
            m_checked.put(xpos,true);
        }
    }

    public void clearCheckedItems(){
        m_checked.clear();
    }

    /**
     * Returns the display-recipe index of the selected row, or -1 when none is selected.
     */
    public int getRadioPosition(){
        return xlateListPosition(m_nRadioPosition);
    }

    /**
     * Takes a display-recipe index; if that entry is not shown, the selection becomes -1. Nothing
     * is redrawn.
     */
    public void setRadioPosition(final int position){
        m_nRadioPosition = xlateRecipePosition(position);
    }

    public void clearRadioPosition(){
        m_nRadioPosition = -1;
    }

    /**
     * Turning checkboxes on hides radio buttons, but turning them off leaves radio visibility
     * alone; either way every row is redrawn.
     */
    public void setCheckVisible( boolean v ) {
        m_bCheckVisible = v;
        if( v ) m_bRadioVisible = false;
        notifyDataSetChanged();
    }

    public void setRadioVisible( boolean v ) {
        m_bRadioVisible = v;
        if( v ) m_bCheckVisible = false;
        notifyDataSetChanged();
    }

    /**
     * Walks getDisplayRecipe() in order and gives each kept entry the next list position.
     * Ingredients-only keeps ING_HEADER and INGREDIENTS; steps-only keeps STEPS and STEP_HEADER,
     * plus other non-ingredient classes when non-entities are shown; otherwise it keeps all
     * entries or only the four group classes. E.g. [TITLES, ING_HEADER, INGREDIENTS, STEPS] with
     * non-entities hidden gives {0->1, 1->2, 2->3}. Checked and radio positions are not remapped.
     */
    public void mapDisplay(){
        m_displayMap.clear();
        ArrayList<ClassResult> displayRecipe = m_recipe.getDisplayRecipe();
        int listposition = 0;
        for(int classposition=0; classposition < displayRecipe.size(); classposition++){
            ClassResult.CLASSES classification = displayRecipe.get(classposition).getClassification();
            if( m_ingredientsOnly ){
                if( classification == ClassResult.CLASSES.ING_HEADER || classification == ClassResult.CLASSES.INGREDIENTS ) {
                    m_displayMap.put(listposition++, classposition);
                }
            }else if( m_stepsOnly ) {
                if( classification == ClassResult.CLASSES.STEPS || classification == ClassResult.CLASSES.STEP_HEADER ) {
                    m_displayMap.put(listposition++, classposition);
                } else if (!m_bHideNonEntities &&
                        classification != ClassResult.CLASSES.INGREDIENTS && classification != ClassResult.CLASSES.ING_HEADER) {
                    m_displayMap.put(listposition++, classposition);
                }
            }else {
                if (!m_bHideNonEntities) {
                    m_displayMap.put(listposition++, classposition);
                } else {
                    if (classification == ClassResult.CLASSES.STEPS || classification == ClassResult.CLASSES.INGREDIENTS ||
                            classification == ClassResult.CLASSES.STEP_HEADER || classification == ClassResult.CLASSES.ING_HEADER) {
                        m_displayMap.put(listposition++, classposition);
                    }
                }
            }
        }
    }

    /**
     * Takes a list position and returns its display-recipe index by direct lookup, or -1 for a
     * position that is not mapped, such as a negative one or one past the end.
     */
    public int xlateListPosition(final int classresultPosition) {
        final Integer res = m_displayMap.get(classresultPosition);
        return( res != null ) ? res.intValue() : -1;
    }

    /**
     * Reverse lookup by a linear scan over all rows; returns the list position that holds the
     * given display-recipe index, or -1.
     */
    public int xlateRecipePosition(final int listposition) {
        for(Map.Entry<Integer,Integer> item : m_displayMap.entrySet()){
            if( item.getValue() == listposition ){
                return item.getKey();
            }
        }
        return -1;
    }

    /**
     * Constructs the list item from convertView by laying out with a
     * View.inflate() with the layout.
     * <p>
     * If convertView is not null, it is re-used.  However, it is recycled afterwards, so you
     * should get all of your data for the view in each iteration.
     * <p>
     */
    public View getView(final int position, final View convertView, ViewGroup parent) {

        // Rows 0 and 1 are the header and details unless ingredients-only, so adapter position 5
        // becomes list position 3 normally and 5 in ingredients-only mode.
        final int listposition = position - (m_ingredientsOnly ? 0 : 2);

        /**
         * Reset the click handler
         */
        View convertView2 = convertView;
        if (convertView == null) {
            convertView2 = View.inflate(parent.getContext(), R.layout.recipe_display_item, null);
        }

        // The click listener is replaced on each bind so that a recycled view reports the row it
        // now shows.
        convertView2.setOnClickListener(view -> m_listener.onItemClick(RecipeDisplayAdapter.this, listposition));

        // The text size preference is read on every bind, so a change applies to rows as they are
        // redrawn.
        final float textSize = m_prefs.getFloat("text_size", Preferences.TEXT_SIZE_DEFAULT);
        final TextView tv = ViewHolder.get(convertView2, R.id.recipe_display_item_title);
        tv.setTextSize(textSize);

        final TextView rv;

        final ClassResult item;
        // An unmapped list position makes get(-1) throw; the map is then rebuilt, the list
        // refreshed and this row returned without its content filled.
        try {
            item = m_recipe.getDisplayRecipe().get(xlateListPosition(listposition));
        }catch(Throwable t){
            mapDisplay();
            notifyDataSetChanged();
            return convertView2;
        }

        setTitle(convertView2, item, listposition);

        rv = ViewHolder.get(convertView2, R.id.recipe_display_item_text);
        rv.setTextSize(textSize);
        rv.setText(item.getText());

        // The default color is set first because a recycled view may still carry the warning color
        // from an ingredient row.
        rv.setTextColor(convertView2.getContext().getResources().getColor(R.color.ct_v2_dk_gray));
        if (item.getClassification() == CLASSES.ING_HEADER ||
                item.getClassification() == CLASSES.STEP_HEADER) {
            rv.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            rv.setTypeface(Typeface.DEFAULT);
        }

        switch (item.getClassification()) {
            case NON_ENTITY:
                convertView2.setBackgroundResource(R.color.ct_highlight_extra);
                break;

            case ING_HEADER:
            case INGREDIENTS:
                // Only a confidence of exactly 0.0 gets the warning color.
                if (item.getConfidence() == 0.0)
                    rv.setTextColor(convertView2.getContext().getResources().getColor(R.color.ct_warning_stroke));
                convertView2.setBackgroundResource(R.drawable.list_bg_selector_pink);
                break;

            case STEP_HEADER:
            case STEPS:
                convertView2.setBackgroundResource(R.drawable.list_bg_selector_yellow);
                break;

            default:
                convertView2.setBackgroundColor(Color.WHITE);
                break;
        }

        // Find the radio button and checkbox, if visible
        setWidgets(convertView2, listposition, parent);

        // keep the item at list position 1
        if(listposition==1) {
            m_firstItem = convertView2;
        }

        return convertView2;
    }

    /**
     * Shows at most one of checkbox or radio button per row, following the two mode flags, and
     * ties each to the row's list position.
     */
    private void setWidgets(final View view, final int listposition, final ViewGroup parent) {

        final CheckBox cb = ViewHolder.get(view, R.id.recipe_display_item_check);
        if (m_bCheckVisible) {
            cb.setVisibility(View.VISIBLE);

            // The listener is attached before setChecked, so the call below writes this row's
            // state back under its own list position and not under the row the recycled view
            // showed before.
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> m_checked.put(listposition, isChecked));
            if (m_checked.get(listposition) != null && m_checked.get(listposition))
                cb.setChecked(true);
            else
                cb.setChecked(false);

        } else {
            cb.setVisibility(View.GONE);
        }

        final RadioButton rb = ViewHolder.get(view, R.id.recipe_display_item_radio);
        if (m_bRadioVisible) {
            rb.setVisibility(View.VISIBLE);
            // The tag lets a later selection learn which list position the previously checked
            // button belongs to.
            rb.setTag(Integer.valueOf(listposition));

            rb.setOnCheckedChangeListener((buttonView, isChecked) -> {

                // i becomes the list position of the button recorded as on, or -1 when none is
                // recorded.
                Integer i = null;
                if (m_checkedRadio != null) i = (Integer) m_checkedRadio.getTag();
                if (i == null) i = -1;

                if (isChecked) {
                    // Re-checking the row that is already selected only remembers its button.
                    // Otherwise the previous button is unchecked, so only one radio is on at a time.
                    if (m_nRadioPosition == listposition) {
                        m_checkedRadio = (RadioButton) buttonView;
                    } else if (i != listposition) {
                        if (m_checkedRadio != null)
                            m_checkedRadio.setChecked(false);

                        m_checkedRadio = (RadioButton) buttonView;
                        m_nRadioPosition = listposition;
                        if (m_listener != null) {
                            // The listener gets the display-recipe index, not the list position.
                            m_listener.radioChecked(RecipeDisplayAdapter.this, xlateListPosition(listposition));
                        }
                    }
                }
            });

            // For the selected row, setChecked(true) reaches the listener with m_nRadioPosition
            // already equal to this row, so it only records the button and does not call
            // radioChecked again; unchecking fires with isChecked false, which the listener
            // ignores.
            if (m_nRadioPosition != listposition)
                rb.setChecked(false);
            else
                rb.setChecked(true);

        } else {
            rb.setVisibility(View.GONE);
        }

    }

    /**
     * Shows a section title above the first row of a run of ingredients or steps, judged against
     * the row displayed just above it rather than the previous recipe entry.
     */
    private void setTitle(final View view, final ClassResult cr, final int listposition){
        final int position = xlateListPosition(listposition);
        // List row 0 has no row above it, so -1 makes it always start a section.
        final int prevposition = (listposition == 0 ) ? -1 : xlateListPosition(listposition-1) ;
        final TextView titleView = ViewHolder.get(view, R.id.recipe_display_item_title);
        switch (cr.getClassification()) {

            case ING_HEADER:
                titleView.setVisibility(View.GONE);
                break;

            case INGREDIENTS:
                /** determine if we're starting a new list of ingredients or not */
                boolean doTitle = true;
                // E.g. for rows ING_HEADER then INGREDIENTS, the header above hides the title, so
                // the ingredients title appears only when no header or ingredient row precedes.
                if( position != 0 && prevposition > -1 ) {
                    final ClassResult prevCr = m_recipe.getDisplayRecipe().get( xlateListPosition(listposition - 1) );
                    if( prevCr.getClassification() == CLASSES.INGREDIENTS || prevCr.getClassification() == CLASSES.ING_HEADER ) {
                        doTitle = false;
                    }
                }
                if( doTitle ) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(R.string.recipe_display_item_ingredients);
                }else
                    titleView.setVisibility(View.GONE);
                break;

            case NON_ENTITY:
            case STEP_HEADER:
                titleView.setVisibility(View.GONE);
                break;

            case STEPS:
                /** determine if we're starting a new list of steps or not */
                boolean doTitle2 = true;
                if( position != 0 && prevposition > -1 ) {
                    final ClassResult prevCr = m_recipe.getDisplayRecipe().get( xlateListPosition(listposition - 1) );
                    // An ING_HEADER directly above a step also hides the instructions title.
                    if( prevCr.getClassification() == CLASSES.STEPS || prevCr.getClassification() == CLASSES.STEP_HEADER ||
                            prevCr.getClassification() == CLASSES.ING_HEADER) {
                        doTitle2 = false;
                    }
                }
                if( doTitle2 ) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(R.string.recipe_display_item_instructions);
                }else
                    titleView.setVisibility(View.GONE);

                break;

            default:
                break;
        }
    }


    /**
     * Counts mapped entries only; getItemCount adds the header and details rows.
     */
    public int getCount(){
        return m_displayMap.size();
    }

    /**
     * Indexes getDisplayRecipe() directly, so the argument is a display-recipe index, not a list
     * or adapter position.
     */
    public Object getItem(final int classposition){
        return m_recipe.getDisplayRecipe().get(classposition);
    }



    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View item;

        // View types 0 and 1 occur only outside ingredients-only mode (see getItemViewType).
        if( viewType == 0 && !m_ingredientsOnly) {
            item = m_header;
        }else if( viewType == 1 && !m_ingredientsOnly ){
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.recipe_display_details, parent, false);
        }else {
            item = LayoutInflater.from(parent.getContext()).inflate(R.layout.recipe_display_item, parent, false);
        }

        return new ViewHolder(item);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The header row needs no binding; the details row goes to the listener on every bind, and
        // item rows go through getView with their adapter position.
        if (position == 0 && !m_ingredientsOnly) {
            // skip...
        } else if (position == 1 && !m_ingredientsOnly ){
            // details...
            m_listener.onDetailsCreated(holder.itemView);
        } else {
            getView(position, holder.itemView, (ViewGroup) holder.itemView.getParent());
        }
    }

    @Override
    public int getItemCount() {
        // Adds the header and details rows unless ingredients-only.
        return getCount() + (m_ingredientsOnly ? 0 : 2);
    }

    @Override
    public long getItemId(int position) {
        // Ids equal positions, so the same entry gets a different id when the filters change.
        return (long)position;
    }

    @Override
    public int getItemViewType(int position) {
        // Item rows share one view type, Integer.MAX_VALUE - 1, kept apart from the 0 and 1 used
        // by the header and details rows.
        return( position < 2 && !m_ingredientsOnly ) ? position : Integer.MAX_VALUE - 1;
    }
}
