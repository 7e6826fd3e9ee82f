/*
 * Presents a bottom sheet for one recipe line. It finds the line whose ordinal matches the
 * position passed to newInstance, shows that line's text, and lists classifications the line can
 * be changed to, followed by editing actions. The host is reached through the Listener interface,
 * which onAttach takes from the parent fragment or the activity unless setListener already
 * supplied one. onViewCreated asks that listener for the recipe, so a listener must be in place
 * before the view is built. Tapping a row reports either a new classification or an action, with
 * the line position, back to the listener and then dismisses the sheet; the adapter's row order is
 * header, classification rows, second header, action rows, and binding and span sizing both depend
 * on it.
 */
package com.tormedor.cheftap.ui.recipedisplay;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.utils.GraphicsUtils;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A fragment that shows a list of items as a modal bottom sheet.
 * <p/>
 * You can show this modal bottom sheet from your activity like this:
 * <pre>
 *     RecipeLineEditListDialogFragment.newInstance(30).show(getSupportFragmentManager(), "dialog");
 * </pre>
 * <p/>
 * You activity (or fragment) needs to implement {@link RecipeLineEditListDialogFragment.Listener}.
 */
public class RecipeLineEditListDialogFragment extends BottomSheetDialogFragment
{
    /**
     * Tag passed to Log for the error and wtf messages written by the fragment and its adapter.
     */
    private static final String LOG_TAG = "RecipeLineEditListDialogFragment";

    /**
     * Bundle key under which newInstance stores the line position; onViewCreated and the click
     * handler both read it back from the arguments rather than from a field, so the value survives
     * the fragment being recreated from its arguments.
     */
    private static final String ARG_RECIPE_ITEM_POSITION = "item_position";

    /**
     * Receiver of every row tap and source of the recipe; set by setListener or onAttach and
     * cleared in onDetach, so a tap after detach fails the null check in the click handler and
     * does nothing.
     */
    private Listener m_listener;

    /**
     * Ordinal of the line being edited, copied from the arguments in onViewCreated; it stays -1
     * until then, and any negative value makes onViewCreated log an error and dismiss.
     */
    private int m_recipeLinePosition = -1;

    // Basic info on each action available in the bottom sheet list.
    private class ActionInfo
    {
        /**
         * Action codes are compared in the click switch; they must stay distinct from each other
         * and from -1, which ViewHolderItem uses to mean a classification row rather than an
         * action.
         */
        static final int ACTION_SHOP             = 0;
        static final int ACTION_SPLIT            = 1;
        static final int ACTION_DELETE           = 2;
        static final int ACTION_COMBINE_PREVIOUS = 3;
        static final int ACTION_COMBINE_NEXT     = 4;

        final Drawable icon;
        final String   title;
        final int      action;

        ActionInfo( Drawable i,
                    String   t,
                    int      a )
        {
            icon   = i;
            title  = t;
            action = a;
        }
    }

    /**
     * Holder for the two section header rows; its only view is the title that
     * onBindHeaderViewHolder fills according to position.
     */
    private class ViewHolderHeader extends RecyclerView.ViewHolder
    {
        final TextView title;

        ViewHolderHeader( @NonNull LayoutInflater inflater,
                          ViewGroup parent )
        {
            // Inflated without attaching to the parent, because RecyclerView adds the row view
            // itself.
            super( inflater.inflate( R.layout.fragment_recipelineedit_list_dialog_item_header, parent, false ) );

            title = itemView.findViewById( R.id.title );
        }
    }

    /**
     * Holder shared by classification rows and action rows; RecyclerView reuses holders across
     * positions, so which kind it currently is depends only on the action field written during
     * binding.
     */
    private class ViewHolderItem extends RecyclerView.ViewHolder
    {
        final TextView  title;
        final ImageView icon;

        /**
         * Only meaningful while action is -1; action rows leave whatever value a previous binding
         * left here, and the click handler ignores it for them.
         */
        ClassResult.CLASSES targetClass;
        /**
         * -1 marks a classification row; any other value is one of the ActionInfo codes.
         */
        int action = -1;

        ViewHolderItem( @NonNull LayoutInflater inflater,
                        ViewGroup parent )
        {
            super( inflater.inflate( R.layout.fragment_recipelineedit_list_dialog_item, parent, false ) );

            title = itemView.findViewById( R.id.title );
            icon  = itemView.findViewById( R.id.icon );

            // The listener is read at tap time rather than captured, and dismiss sits inside the
            // null check, so a tap while no listener is set leaves the sheet open.
            itemView.setOnClickListener( v -> {
                                                if ( m_listener != null )
                                                {
                                                    if ( action == -1 )
                                                    {
                                                        // Position comes from the fragment arguments, not
                                                        // m_recipeLinePosition; both hold the same value
                                                        // once onViewCreated has run.
                                                        m_listener.onRecipeLineChanged( Objects.requireNonNull(getArguments()).getInt( ARG_RECIPE_ITEM_POSITION ),
                                                                                        targetClass );
                                                    }
                                                    else
                                                    {
                                                        int position = Objects.requireNonNull(getArguments()).getInt( ARG_RECIPE_ITEM_POSITION );
                                                        // An action code with no matching case makes no
                                                        // callback but still reaches the dismiss below.
                                                        switch ( action )
                                                        {
                                                            case ActionInfo.ACTION_SHOP:
                                                                m_listener.onShopLine( position );
                                                                break;

                                                            case ActionInfo.ACTION_DELETE:
                                                                m_listener.onDeleteLine( position );
                                                                break;

                                                            case ActionInfo.ACTION_SPLIT:
                                                                m_listener.onSplitLine( position );
                                                                break;

                                                            case ActionInfo.ACTION_COMBINE_NEXT:
                                                                m_listener.onCombineNextLine( position );
                                                                break;

                                                            case ActionInfo.ACTION_COMBINE_PREVIOUS:
                                                                m_listener.onCombinePreviousLine( position );
                                                                break;
                                                        }
                                                    }
                                                    // Runs after either kind of callback, so every tap
                                                    // handled with a listener present closes the sheet.
                                                    dismiss();
                                                }
                                            } );
        }
    }

    /**
     * Builds the sheet for the line whose ordinal is linePosition; a negative value is accepted
     * here but makes onViewCreated log an error and dismiss.
     */
    public static RecipeLineEditListDialogFragment newInstance( int linePosition )
    {
        final RecipeLineEditListDialogFragment fragment = new RecipeLineEditListDialogFragment();
        final Bundle args = new Bundle();
        args.putInt( ARG_RECIPE_ITEM_POSITION, linePosition );
        fragment.setArguments( args );
        return fragment;
    }

    @Override
    public View onCreateView( LayoutInflater inflater,
                              ViewGroup container,
                              Bundle savedInstanceState )
    {
        // The layout must contain recipe_line, list, toolbar and root_view, which later code looks
        // up, and list must use a GridLayoutManager because onViewCreated casts to it.
        return inflater.inflate( R.layout.fragment_recipelineedit_list_dialog, container, false );
    }

    @Override
    public void onViewCreated( @NonNull View view,
                               Bundle savedInstanceState )
    {
        // Throws if the fragment has no arguments; newInstance always sets them.
        m_recipeLinePosition = Objects.requireNonNull( getArguments() ).getInt( ARG_RECIPE_ITEM_POSITION );

        // Only non-negative ordinals are searched for; m_listener must already be set here because
        // getRecipe is called on it unchecked.
        if ( m_recipeLinePosition >= 0 )
        {
            // find the recipeLine specified
            boolean lineFound = false;
            // Scans every displayed line without stopping at a match, so if two lines shared an
            // ordinal the views would end up bound to the later one.
            for ( ClassResult cr : m_listener.getRecipe().getDisplayRecipe() )
            {
                if ( m_recipeLinePosition == cr.getOrdinal() )
                {
                    final TextView t = view.findViewById( R.id.recipe_line );
                    t.setText( cr.getText() );

                    @SuppressWarnings("SpellCheckingInspection")
                    final RecyclerView rv = view.findViewById( R.id.list );
                    // A fresh adapter is built from the matched line, so its
                    // current-classification labels reflect that line.
                    rv.setAdapter( new RecipeLineEditAdapter( Objects.requireNonNull(getContext()),
                                                              cr ) );

                    // The cast relies on the layout declaring a GridLayoutManager for the list;
                    // the span lookup installed here is what lets header rows be wider than items.
                    GridLayoutManager glm = (GridLayoutManager) Objects.requireNonNull(rv.getLayoutManager());
                    glm.setSpanSizeLookup( new GridLayoutManager.SpanSizeLookup()
                                            {
                                                @Override
                                                public int getSpanSize( int position )
                                                {
                                                    // Items always take one span and headers take two
                                                    // only when large_layout is true, so on a large
                                                    // layout a header can span two columns while each
                                                    // classification or action row fills one.
                                                    int spanSize = 1;
                                                    if ( Objects.requireNonNull(rv.getAdapter()).getItemViewType( position ) ==
                                                         RecipeLineEditAdapter.HEADER )
                                                    {
                                                        if ( getResources().getBoolean( R.bool.large_layout ) )
                                                        {
                                                            spanSize = 2;
                                                        }
                                                    }

                                                    return spanSize;
                                                }
                                            } );

                    lineFound = true;
                }
            }
            // Reached only when no displayed line had a matching ordinal; dismissing here still
            // lets the toolbar listener below be attached.
            if ( !lineFound )
            {
                Log.e( LOG_TAG, "A recipe line item was specified, but couldn't be found in the recipe. Dismissing bottom sheet." );
                dismiss();
            }
        }
        else
        {
            // Negative ordinal: nothing is bound to the list or line text before dismissing.
            Log.e( LOG_TAG, "A recipe line to be edited was not provided. Dismissing bottom sheet." );
            dismiss();
        }

        final Toolbar toolbar = view.findViewById( R.id.toolbar );
        // The navigation icon closes the sheet without any listener callback, leaving the line
        // unchanged.
        toolbar.setNavigationOnClickListener( v -> {
                                                    // close.
                                                    dismiss();
                                                } );
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        // set other params for the peek behavior
        int peek_height = 1200;
        // The bottom sheet behavior belongs to the container that holds this fragment's view, not
        // to the view itself, hence getParent().
        BottomSheetBehavior.from( (View)Objects.requireNonNull(getView()).getParent() ).setPeekHeight( peek_height );

        // make it be 80% of screen height
        View bsLayout = (View)Objects.requireNonNull(getView()).getParent();
        // For a screen 2000 px tall this gives (int)(2000 * 0.8) = 1600 px as the minimum height;
        // the int cast drops any fraction.
        bsLayout.setMinimumHeight( (int)(GraphicsUtils.getScreenHeight( Objects.requireNonNull( (AppCompatActivity)getActivity() ) ) * 0.8) );
        View mainView = bsLayout.findViewById( R.id.root_view );
        // root_view is looked up inside the same container and given that same 80% height, so the
        // content matches the container's minimum.
        mainView.getLayoutParams().height = (int)(GraphicsUtils.getScreenHeight( Objects.requireNonNull((AppCompatActivity)getActivity()) ) * 0.8);
    }

    @Override
    public void onAttach( Context context )
    {
        super.onAttach( context );

        // A listener already set through setListener is kept; otherwise the parent fragment is
        // preferred over the activity context.
        Fragment parent = getParentFragment();
        if ( m_listener == null )
        {
            if ( parent != null)
            {
                m_listener = (Listener) parent;
            }
            else
            {
                if ( context instanceof Listener )
                {
                    m_listener = (Listener) context;
                }
                else
                {
                    // With no listener available the sheet dismisses itself, since onViewCreated
                    // needs the listener's recipe and taps need somewhere to report.
                    dismiss();
                }
            }
        }
    }

    @Override
    public void onDetach()
    {
        // Cleared so the fragment holds no reference to the host after detach; the next onAttach
        // resolves a listener again.
        m_listener = null;
        super.onDetach();
    }

    /**
     * Every callback receives the line ordinal from the fragment arguments; getRecipe supplies the
     * displayed lines that onViewCreated searches.
     */
    public interface Listener
    {
        /**
         * Called for classification rows with the row's target class; the group row always passes
         * STEP_HEADER.
         */
        void onRecipeLineChanged( int linePosition,
                                  ClassResult.CLASSES classification );

        void onShopLine( int linePosition );

        void onSplitLine( int linePosition );

        void onCombinePreviousLine( int linePosition );

        void onCombineNextLine( int linePosition );

        void onDeleteLine( int linePosition );

        Recipe getRecipe();
    }

    /**
     * Called before the sheet is attached, this takes precedence over the parent or activity
     * lookup in onAttach; called later, it replaces whatever onAttach found.
     */
    public void setListener( Listener l )
    {
        m_listener = l;
    }

    /**
     * Row layout is position 0 header, positions 1..n classification rows with n =
     * m_classes.size(), position n+1 second header, then the action rows; with five
     * classifications and five actions that is 12 rows, headers at 0 and 6.
     */
    private class RecipeLineEditAdapter
            extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * Private class to keep basic info on each bottom sheet list of edit classes available.
         */
        private class ItemInfo
        {
            Drawable icon;
            String   title;
            ClassResult.CLASSES target;

            public ItemInfo( Drawable icon,
                             String title,
                             ClassResult.CLASSES target )
            {
                this.icon = icon;
                this.title = title;
                this.target = target;
            }
        }

        private final ClassResult m_classResult;

        /**
         * View types returned by getItemViewType; the span lookup in onViewCreated compares
         * against HEADER to widen header rows.
         */
        public static final int HEADER = 0;
        public static final int ITEM   = 1;

        /**
         * Both lists are filled once in the constructor, and the order of the add calls is the
         * order the rows appear on screen.
         */
        private ArrayList<ItemInfo>  m_classes = new ArrayList<>();
        private ArrayList<ActionInfo> m_actions = new ArrayList<>();

        RecipeLineEditAdapter( Context context,
                               ClassResult classResult )
        {
            m_classResult = classResult;

            // setup the list of recipe line types available to users
            // (note the order in the recipe header item type specifications later)
            ClassResult.CLASSES classResultClass = classResult.getClassification();
            final Drawable ingredients_icon = ContextCompat.getDrawable(context,
                                                                  R.drawable.ic_edit_ingredient);
            final String ingredients_title = context.getString(R.string.menu_recipe_item_ingredient);
            String ingredients_str;
            // The row matching the line's current classification gets the "current" string variant
            // instead of its plain title, so the user sees which class the line already has.
            if ( classResultClass == ClassResult.CLASSES.INGREDIENTS )
            {
                ingredients_str = context.getString( R.string.menu_recipe_item_ingredient_current );
            }
            else
            {
                ingredients_str = ingredients_title;
            }
            m_classes.add( new ItemInfo( ingredients_icon,
                                         ingredients_str,
                                         ClassResult.CLASSES.INGREDIENTS ) );
            final Drawable steps_icon = ContextCompat.getDrawable(context,
                                                                  R.drawable.ic_edit_step);
            final String steps_title = context.getString(R.string.menu_recipe_item_step);
            String steps_str;
            if ( classResultClass == ClassResult.CLASSES.STEPS )
            {
                steps_str = context.getString( R.string.menu_recipe_item_step_current );
            }
            else
            {
                steps_str = steps_title;
            }
            m_classes.add( new ItemInfo( steps_icon,
                                         steps_str,
                                         ClassResult.CLASSES.STEPS ) );
            final Drawable title_icon = ContextCompat.getDrawable(context,
                                                                  R.drawable.ic_edit_title);
            // Titles have no current variant, so a line already classified as a title shows the
            // plain label like any other class.
            final String title_title = context.getString(R.string.menu_recipe_item_title);
            m_classes.add( new ItemInfo( title_icon,
                                         title_title,
                                         ClassResult.CLASSES.TITLES ) );
            final Drawable subTitle_icon = ContextCompat.getDrawable(context,
                                                                  R.drawable.ic_edit_subtitle);
            final String group_title = context.getString(R.string.menu_recipe_item_group);
            String group_str;
            // Either an ingredient header or a step header counts as the current group, yet
            // choosing this row always reports STEP_HEADER.
            if ( (classResultClass == ClassResult.CLASSES.ING_HEADER) || (classResultClass == ClassResult.CLASSES.STEP_HEADER) )
            {
                group_str = context.getString( R.string.menu_recipe_item_group_current );
            }
            else
            {
                group_str = group_title;
            }
            m_classes.add( new ItemInfo( subTitle_icon,
                                         group_str,
                                         ClassResult.CLASSES.STEP_HEADER ) );
            final Drawable preptime_icon = ContextCompat.getDrawable(context,
                                                                  R.drawable.ic_edit_time_yield);
            final String preptime_title = context.getString(R.string.menu_recipe_item_preptime_yield);
            String preptime_str;
            if ( classResultClass == ClassResult.CLASSES.PREPTIME_YIELD )
            {
                preptime_str = context.getString( R.string.menu_recipe_item_preptime_yield_current );
            }
            else
            {
                preptime_str = preptime_title;
            }
            m_classes.add( new ItemInfo( preptime_icon,
                                         preptime_str,
                                         ClassResult.CLASSES.PREPTIME_YIELD ) );

            // Actions are added as shop, split, combine previous, combine next, delete; their rows
            // follow the second header in this order regardless of the ActionInfo code values.
            final Drawable shop_icon = ContextCompat.getDrawable(context,
                                                                 R.drawable.ic_edit_shop);
            final String shop_title = context.getString(R.string.menu_recipe_item_shop);
            m_actions.add( new ActionInfo( shop_icon,
                                           shop_title,
                                           ActionInfo.ACTION_SHOP ) );

            final Drawable edit_icon = ContextCompat.getDrawable(context,
                                                                 R.drawable.ic_edit_edit);
            final String edit_title = context.getString(R.string.menu_recipe_item_split);
            m_actions.add( new ActionInfo( edit_icon,
                                           edit_title,
                                           ActionInfo.ACTION_SPLIT ) );

            final Drawable combine_prev_icon = ContextCompat.getDrawable(context,
                                                                         R.drawable.ic_edit_combine_prev);
            final String combine_prev_title = context.getString(R.string.menu_recipe_item_previous);
            m_actions.add( new ActionInfo( combine_prev_icon,
                                           combine_prev_title,
                                           ActionInfo.ACTION_COMBINE_PREVIOUS ) );

            final Drawable combine_next_icon = ContextCompat.getDrawable(context,
                                                                         R.drawable.ic_edit_combine_next);
            final String combine_next_title = context.getString(R.string.menu_recipe_item_next);
            m_actions.add( new ActionInfo( combine_next_icon,
                                           combine_next_title,
                                           ActionInfo.ACTION_COMBINE_NEXT ) );

            final Drawable delete_icon = ContextCompat.getDrawable(context,
                                                                   R.drawable.ic_edit_delete);
            final String delete_title = context.getString(R.string.menu_recipe_item_extra);
            m_actions.add( new ActionInfo( delete_icon,
                                           delete_title,
                                           ActionInfo.ACTION_DELETE ) );
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder( @NonNull ViewGroup parent,
                                                           int viewType )
        {
            // Any type other than HEADER gets an item holder, so the grid only ever holds these
            // two holder kinds.
            if ( viewType != HEADER )
            {
                return new ViewHolderItem( LayoutInflater.from( parent.getContext() ),
                                           parent );
            }
            else
            {
                return new ViewHolderHeader( LayoutInflater.from( parent.getContext() ),
                                             parent );
            }
        }

        @Override
        public void onBindViewHolder( @NonNull RecyclerView.ViewHolder holder,
                                      int position )
        {
            // Dispatches by view type so each cast matches the holder onCreateViewHolder made for
            // that type.
            switch ( getItemViewType( position ) )
            {
                case HEADER:
                    onBindHeaderViewHolder( (ViewHolderHeader)holder, position );
                    break;

                case ITEM:
                    onBindItemViewHolder( (ViewHolderItem)holder, position );
                    break;
            }
        }

        @SuppressWarnings("WeakerAccess")
        public void onBindHeaderViewHolder( @NonNull ViewHolderHeader holder,
                                            int position )
        {
            // The first header introduces the classification rows; the only other header position,
            // n+1, introduces the actions.
            if ( position == 0 )
            {
                holder.title.setText( R.string.make_this_a );
            }
            else
            {
                holder.title.setText( R.string.edit_recipe_line );
            }
        }

        @SuppressWarnings("WeakerAccess")
        public void onBindItemViewHolder( @NonNull ViewHolderItem h,
                                          int          position )
        {
            // Header positions should never reach this method because getItemViewType routes them
            // to the header holder; if one does, it is logged and left unbound.
            if ( position == 0 )
            {
                Log.wtf( LOG_TAG, "Attempt to bind an item holder to a header position" );
                return;
            }
            else if ( position <= m_classes.size() )
            {
                // Positions 1..n map to m_classes index position - 1, e.g. position 1 is the
                // ingredients row and position 5 the prep time row.
                ItemInfo itemInfo = m_classes.get( position - 1 );
                h.icon.setImageDrawable( itemInfo.icon );
                h.title.setText( itemInfo.title );
                h.targetClass = itemInfo.target;
                // Reset so a reused holder that last showed an action is treated as a
                // classification row when tapped.
                h.action = -1;
            }

            // Classification positions pass this check and fall through to the next test, where
            // their index goes negative.
            if ( position == m_classes.size() + 1 )
            {
                Log.wtf( LOG_TAG, "Attempt to bind an item holder to a header position" );
                return;
            }
            else if ( (position - 2 - m_classes.size()) >= 0 )
            {
                ActionInfo actionInfo = m_actions.get( position - 2 - m_classes.size() );
                h.icon.setImageDrawable( actionInfo.icon );
                h.title.setText( actionInfo.title );
                h.action = actionInfo.action;
            }
        }

        @Override
        public int getItemCount()
        {
            // One header before each list: 1 + 5 + 1 + 5 = 12 rows with the lists built in the
            // constructor.
            return(1 + m_classes.size() +
                   1 + m_actions.size());
        }

        /**
        * Tells whether the component at a position is a header or an item.
        *
        * @param position the ordinal position of the RV component
        * @return HEADER for a header position, otherwise ITEM
         */
        @Override
        public int getItemViewType( int position )
        {
            // These two header positions must agree with the index arithmetic in
            // onBindItemViewHolder and the text choice in onBindHeaderViewHolder.
            if ( (position == 0) || (position == (m_classes.size() + 1)) )
            {
                // header
                return(HEADER);
            }
            else
            {
                // not a header
                return(ITEM);
            }
        }
    }
}
