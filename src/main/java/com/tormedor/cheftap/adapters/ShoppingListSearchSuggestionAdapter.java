/*
 * Lists product suggestions for the typed search text in a one-line dropdown layout, querying the
 * database each time the text changes and refreshing the bound views.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.utils.GraphicsUtils;
import com.tormedor.cheftap.utils.ViewHolder;

import java.util.ArrayList;

public class ShoppingListSearchSuggestionAdapter extends BaseAdapter
{
    private static final String LOG_TAG = "ShoppingListSearchSuggestionAdapter";

    final Context                       m_context;


    ArrayList<Product>                  m_products  = new ArrayList<Product>();


    public ShoppingListSearchSuggestionAdapter(Context context, String searchText)
    {
        m_context       = context;

        setSearchText(searchText);
    }


    public void setSearchText(String searchText)
    {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        // Replaces the whole list with the database result for the text, then tells observers to
        // redraw.
        m_products = db.getProductSuggestions(searchText);

        // Refresh the view after we have made our changes
        notifyDataSetChanged();
    }


    @Override
    public int getCount()
    {
        return m_products.size();
    }


    @Override
    public Object getItem(int position)
    {
        // Past the end returns null rather than throwing.
        if (position>m_products.size()-1)
            return null;
        else
            return m_products.get(position);
    }


    @Override
    public long getItemId(int position)
    {
        // The id is the position, so it shifts whenever a new search reorders the list.
        return position;
    }


    @Override
    public View getView(final int position, View v, ViewGroup parent)
    {
        // A passed view is reused; all styling below is reapplied each time, so a recycled row
        // looks the same as a fresh one.
        if (v==null)
        {
            // Inflate the view
            v = View.inflate(m_context, android.R.layout.simple_dropdown_item_1line, null);
         }

        // Grab the text view
        TextView tv = ViewHolder.get(v, android.R.id.text1);
        tv.setTextColor(m_context.getResources().getColor(android.R.color.black));
        // 48dp minimum height with 2dp side and 8dp vertical padding, converted to pixels for the
        // display; setSingleLine(false) lets long names wrap.
        tv.setMinHeight(GraphicsUtils.dp2pixels(m_context, 48));
        tv.setSingleLine(false);
        tv.setPadding(GraphicsUtils.dp2pixels(m_context, 2), GraphicsUtils.dp2pixels(m_context, 8), GraphicsUtils.dp2pixels(m_context, 2), GraphicsUtils.dp2pixels(m_context, 8));

        // Capitalise the first letter
        String s = m_products.get(position).toString().trim();
        // Trimmed first, then capitalised with "Can " turned into "Canned " as in the product
        // list, e.g. " can corn" becomes "Canned corn".
        s = s.substring(0,1).toUpperCase() + s.substring(1);
        s = s.replace("Can ", "Canned ");

        // Set initial value
        tv.setText(s);

        return v;
    }
}
