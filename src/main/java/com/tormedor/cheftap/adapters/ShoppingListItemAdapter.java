/*
 * Shows a grocery list as expandable rows grouped by store department, using
 * ShoppingListItemsByAisle as the flattened row source; each row holds either a department or a
 * list item. Each row has a title view (a department header, or an item with checkbox, notes and
 * drag handle) and a content view shown when the row is expanded. The content view is driven by a
 * ShoppingListItemDisplayController, which calls back into this adapter through
 * ShoppingListItemDisplayListener. Changes that need the host, such as deletes, moves, drags and
 * edits, go out through ShoppingListItemAdapterListener. Checkbox changes are saved on a
 * background task that then reloads the list, and each method here that changes the rows calls
 * notifyDataSetChanged afterwards.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.ui.grocerylist.ShoppingListItemDisplayController;
import com.tormedor.cheftap.utils.ViewHolder;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;
import com.nhaarman.listviewanimations.itemmanipulation.expandablelistitem.ExpandableListItemAdapter;

import java.lang.ref.WeakReference;

public class ShoppingListItemAdapter extends ExpandableListItemAdapter
        implements ShoppingListItemDisplayController.ShoppingListItemDisplayListener
{
    private final static String LOG_TAG = "ShoppingListItemAdapter";
    private final ShoppingListItemsByAisle m_itemsByAisle;
    private final Context m_context;
    private final ShoppingListItemAdapterListener m_listener;
    /**
     * Display controllers keyed by row position and filled in getContentView; a later content view
     * for the same position replaces the earlier entry.
     */
    private final SparseArray< ShoppingListItemDisplayController > m_displayControllers = new SparseArray<>();

    /**
     * Implemented by the host screen, which makes the list changes this adapter passes out:
     * replacing the list, deleting, moving, dragging, saving unparsed items and editing.
     */
    public interface ShoppingListItemAdapterListener {
        void setGroceryList( final GroceryList groceryList );
        void deleteGroceryListItem( final GroceryListItem groceryListItem );
        void deleteGroceryItem( final GroceryItem groceryItem );
        void deleteRecipeIngredients( final String recipeId , final String groceryItemName );
        void moveItem(GroceryListItem item);
        void startDrag( int position );
        void endDrag();
        void saveUnparsedItem( final GroceryListItem item );
        void editItem(GroceryListItem item);
    }

    public ShoppingListItemAdapter( final Context context ,
                                    final GroceryList groceryList ,
                                    final ShoppingListItemAdapterListener listener )
    {
        super(context);
        m_context = context;
        m_listener = listener;
        // The aisle grouping is built here from the initial list; later lists arrive through
        // setGroceryList.
        m_itemsByAisle = new ShoppingListItemsByAisle( context , groceryList );
        setExpandCollapseListener( new ExpandCollapseListener() {
            public void onItemExpanded( int i ) {
            }
            public void onItemCollapsed( int i ) {
                final GroceryListItem item = m_itemsByAisle.get(i).groceryListItem;
            }
        } );
    }

    @Override
    public long getItemId( final int position )
    {
        // Ids come from the department's or list item's hashCode, which backs hasStableIds. A
        // position with no row triggers a redraw and returns -1.
        final ShoppingListItemsByAisle.AisleItem item = m_itemsByAisle.get(position);
        if( item == null )
        {
            notifyDataSetChanged();
            return -1;
        }
        else if( item.groceryDepartment != null )
            return item.groceryDepartment.hashCode();
        else
            return item.groceryListItem.hashCode();

    }


    // EDIT CALLBACKS

    @Override
    public void swapItems( final int src , final int target )
    {
        m_itemsByAisle.swapItems( src, target );
        notifyDataSetChanged();
    }

    public void setGroceryList( final GroceryList groceryList )
    {
        m_itemsByAisle.setGroceryList(groceryList);
        notifyDataSetChanged();
    }

    public void sortGroceryList()
    {
        // After the redraw, any drag in progress is ended through the listener.
        m_itemsByAisle.sortList();
        notifyDataSetChanged();
        if( m_listener != null )
            m_listener.endDrag();
    }

    public void moveListItem( final int src , final int target )
    {
        // Saves the backing list's current order, then redraws.
        m_itemsByAisle.save();
        notifyDataSetChanged();
    }

    @Override
    public void reloadGroceryList()
    {
        // Hands the freshly reloaded list to the host so its copy matches what was saved, then
        // redraws.
        m_listener.setGroceryList( m_itemsByAisle.reloadList() );
        notifyDataSetChanged();
    }


    // CALLED FROM CONTENT CONTROLLER

    @Override
    public void close( final int position )
    {
        collapse( position );
    }

    @Override
    public Object getItem( final int i )
    {
        return m_itemsByAisle.get(i);
    }

    @Override
    public void move( final GroceryListItem groceryListItem , final int position )
    {
        // The host performs the move; the row is collapsed whether or not a listener is set.
        if( m_listener != null )
            m_listener.moveItem( groceryListItem );
        collapse(position);
    }

    @Override
    public void deleteGroceryListItem(GroceryListItem groceryListItem)
    {
        if( m_listener != null )
            m_listener.deleteGroceryListItem( groceryListItem );
    }

    @Override
    public void deleteGroceryItem(GroceryItem groceryItem)
    {
        if( m_listener != null )
            m_listener.deleteGroceryItem( groceryItem );
    }

    @Override
    public void deleteRecipeIngredients(String recipeId, String groceryItemName)
    {
        if( m_listener != null )
            m_listener.deleteRecipeIngredients( recipeId, groceryItemName );
    }

    @Override
    public void editItem(GroceryListItem groceryListItem)
    {
        m_listener.editItem(groceryListItem);
    }


    public int editGroceryListItem( final String listItemId )
    {
        // Expands the row for the given list item id and returns its position. If the id isn't in
        // the list, it returns -1 and nothing is expanded.
        final int position = m_itemsByAisle.getPosition(listItemId);
        if( position > -1 )
            expand(position);
        return position;
    }


    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public int getCount()
    {
        return m_itemsByAisle.size();
    }

    @Override
    public View getTitleView( final int position, View convertView , final ViewGroup parent )
    {

        final ShoppingListItemsByAisle.AisleItem item = m_itemsByAisle.get(position);
        if( item == null )
            Log.e( LOG_TAG , "Null AisleItem!!!" );
        else if( item.groceryDepartment != null )
        {
            // A new view is inflated on every call instead of reusing convertView, so a recycled
            // view of the other row layout is never reused.
            convertView = View.inflate( parent.getContext() , R.layout.shoppinglist_item_header , null );

            // header title
            ( (TextView) ViewHolder.get( convertView , R.id.shoppinglist_item_header_title ) ).setText(item.groceryDepartment.getName());

            // ...and header image
            ImageView iv = (ImageView) ViewHolder.get( convertView , R.id.shoppinglist_item_header_image );
            int id = item.groceryDepartment.getDepartmentIconResource();
            // The meat department icon is swapped for its inverse variant in the header; all other
            // icons are used as is.
            if( id == R.drawable.icon_aisle_meat )
                iv.setImageResource( R.drawable.icon_aisle_meat_inverse );
            else
                iv.setImageResource( id );

        }
        else
        {
            convertView = View.inflate(parent.getContext(), R.layout.shoppinglist_item_title, null);

            final TextView tv = (TextView) ViewHolder.get(convertView, R.id.shoppinglist_item_title_text);
            String strIngredient = item.groceryListItem.toString().trim();
            // Capitalizes the first letter only when there are at least two characters, then
            // expands the case-sensitive "Can " to "Canned ". For example, "can tomatoes" becomes
            // "Can tomatoes" and then "Canned tomatoes".
            if (!TextUtils.isEmpty(strIngredient))
            {
                if (strIngredient.length() > 1)
                    strIngredient = strIngredient.substring(0, 1).toUpperCase() + strIngredient.substring(1);
                strIngredient = strIngredient.replace("Can ", "Canned ");
                tv.setText(strIngredient);
            }
            else
                tv.setText("");

            // notes
            if( !TextUtils.isEmpty(item.groceryListItem.getNotes()) )
            {
                ViewHolder.get( convertView , R.id.shoppinglist_item_notes_row ).setVisibility(View.VISIBLE);
                ( (TextView) ViewHolder.get( convertView , R.id.shoppinglist_item_notes ) ).setText(item.groceryListItem.getNotes());
            }
            else
                ViewHolder.get(convertView, R.id.shoppinglist_item_notes_row).setVisibility(View.GONE);

            final CheckBox cb = (CheckBox) ViewHolder.get( convertView , R.id.shoppinglist_item_check );

            // The listener is cleared first, so the setChecked calls below, which restore the
            // saved state, don't fire a save.
            cb.setOnCheckedChangeListener(null);
            if( item.groceryListItem.isInCart() )
            {
                tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                tv.setTextColor( m_context.getResources().getColor(R.color.ct_v2_list_bg_dk_gray) );
                cb.setChecked(true);
            }
            else
            {
                tv.setPaintFlags(tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                tv.setTextColor( m_context.getResources().getColor(android.R.color.black) );
                cb.setChecked(false);
            }

            // A user toggle saves in the background and restyles the text immediately, so the
            // strike-through appears before the reload that follows the save.
            cb.setOnCheckedChangeListener((buttonView, isChecked) -> {
                new SetCheckAsyncTask(this, item, isChecked)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
                if (isChecked) {
                    tv.setPaintFlags(tv.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    tv.setTextColor(m_context.getResources().getColor(R.color.ct_v2_list_bg_dk_gray ));
                } else {
                    tv.setPaintFlags(tv.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    tv.setTextColor(m_context.getResources().getColor(android.R.color.black));
                }
            });


            // long press starts the drag, a plain tap explains how to drag
            ViewHolder.get( convertView , R.id.shoppinglist_item_drag ).setOnLongClickListener( v -> {
                if( m_listener != null )
                {
                    ((View) v.getParent()).setBackgroundResource( R.color.ct_v2_ab_green_really_transparent );
                    m_listener.startDrag(position);
                }
                // Returning true consumes the long press, so the tap handler below doesn't also
                // fire.
                return true;
            } );
            ViewHolder.get( convertView , R.id.shoppinglist_item_drag ).setOnClickListener( v -> {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder( m_context );
                alertDialog.setTitle(R.string.shoppinglist_drag_and_drop_alert_title);
                alertDialog.setMessage(R.string.shoppinglist_drag_and_drop_alert_body);
                alertDialog.setPositiveButton(R.string.button_text_ok, null);
                final AlertDialog alert = alertDialog.create();
                alert.show();

            } );
        }
        return convertView;
    }

    /**
     * Saves a checkbox change off the UI thread. The adapter is held weakly so a pending task
     * doesn't keep it alive; if the adapter has been collected, the item is neither changed nor
     * saved and no reload happens.
     */
    private static class SetCheckAsyncTask extends AsyncTask<Void, Void, Void> {

        private final WeakReference<ShoppingListItemAdapter> m_shoppingListItemAdapterWeakReference;
        private final ShoppingListItemsByAisle.AisleItem m_aisleItem;
        private final boolean m_isChecked;

        SetCheckAsyncTask(ShoppingListItemAdapter shoppingListItemAdapter, ShoppingListItemsByAisle.AisleItem aisleItem, boolean isChecked)
        {
            m_shoppingListItemAdapterWeakReference = new WeakReference<>(shoppingListItemAdapter);
            m_aisleItem = aisleItem;
            m_isChecked = isChecked;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            if( m_shoppingListItemAdapterWeakReference.get() != null )
            {
                m_aisleItem.groceryListItem.setInCart(m_isChecked);
                ChefTapDBAdapter.getInstance(m_shoppingListItemAdapterWeakReference.get().m_context).saveGroceryListItem(m_aisleItem.groceryListItem, true);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v)
        {
            // onPostExecute runs on the UI thread, which is why the reload and the adapter
            // notification happen here rather than in doInBackground.
            final ShoppingListItemAdapter adapter = m_shoppingListItemAdapterWeakReference.get();
            if( adapter != null )
                adapter.reloadGroceryList();
        }
    }


    @Override
    public View getContentView(final int position, View convertView, final ViewGroup parent )
    {

        final ShoppingListItemsByAisle.AisleItem item = m_itemsByAisle.get( position );
        if( item == null )
            Log.e(LOG_TAG, "Null AisleItem!!!");
        else if( item.groceryDepartment != null )
        {
            // department headers get an empty content view
            convertView = new View( parent.getContext() );
        }
        else
        {
            convertView = View.inflate( parent.getContext() , R.layout.shoppinglist_item_content , null );
            View tap = convertView.findViewById( R.id.shoppinglist_item_content_tapzone );
            tap.setVisibility(View.VISIBLE);
            tap.setOnClickListener(v -> {
                // Editing is gated by the shop pro feature; the edit callback only runs when the
                // result reports it available.
                ProFeatureManager.isAvailable(ProFeatureManager.Type.SHOP, m_context, "EditItem", new ProFeatureManager.ProFeatureResult() {
                    @Override
                    public void result(boolean available) {
                        if( available )
                            ShoppingListItemAdapter.this.editItem( item.groceryListItem );
                    }
                });
            });
            // The controller gets this adapter as its listener, so its close, move, delete and
            // edit actions come back through the methods above.
            m_displayControllers.put( position , new ShoppingListItemDisplayController( m_context , item.groceryListItem , position , convertView , this ) );
        }
        return convertView;
    }

    private void saveItem( final GroceryListItem item )
    {
        // Unparsed items go to the host to save. Parsed items, or unparsed ones when there is no
        // listener, are written straight to the database, and then the list is reloaded.
        if (item == null)
            return;
        if( item.isUnparsed() && m_listener != null )
            m_listener.saveUnparsedItem(item);
        else
        {
            ChefTapDBAdapter.getInstance( m_context ).saveGroceryListItem(item, true);
            reloadGroceryList();
        }
    }


    /**
     * Builds a shareable HTML version of the list. It starts with the bold title from the
     * share-title format string with the list name, then gives each department in bold and each
     * item on its own line after a hollow square glyph. Html.fromHtml treats the newlines as
     * whitespace; the br tags give the actual line breaks.
     */
    public Spanned toStyledString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append("<b>");
        sb.append( String.format( m_context.getString( R.string.shoppinglist_detail_share_list_title ) , m_itemsByAisle.getGroceryList().getName() ) );
        sb.append("</b><br/><br/>\n\n");

        for( int i = 0; i < getCount(); i++ )
        {
            final ShoppingListItemsByAisle.AisleItem aisleItem = m_itemsByAisle.get(i);
            if( aisleItem.groceryDepartment != null )
            {
                sb.append("\n<br/><b>");
                sb.append(aisleItem.groceryDepartment.getName());
                sb.append("</b><br/>\n");
            }
            else if( aisleItem.groceryListItem != null )
            {
                sb.append("\u25a1 ");
                sb.append( aisleItem.groceryListItem.toString() );
                sb.append("<br/>\n");
            }
        }
        return Html.fromHtml(sb.toString());
    }
}
