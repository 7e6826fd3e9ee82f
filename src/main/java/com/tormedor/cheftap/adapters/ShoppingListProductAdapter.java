/*
 * Feeds a ListView of grocery products with checkable rows, either in plain list order or through
 * a ProductsByAisle built from the same list, where a row with no product is shown as a department
 * header. setProducts rebuilds that decorator and the hidden-product flag together, and
 * m_sortByAisle picks which of the two sources getCount, getItem and getView read. Each product
 * row's checkbox mirrors and drives the ListView's own checked state and passes changes on to the
 * list's item click listener. The optional fuel gauge reports taps through Listener instead of
 * checking the row.
 */
package com.tormedor.cheftap.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.utils.ViewHolder;
import com.tormedor.cheftap.widgets.FuelGaugeView;

import java.util.ArrayList;

public class ShoppingListProductAdapter extends BaseAdapter
{
    private static final String LOG_TAG = "ShoppingListProductAdapter";

    final   Context                     m_context;
    ArrayList<Product>                  m_products                = new ArrayList<Product>();
    ProductsByAisle                     m_productsByAisle;
    /**
     * Picks the data source for counts, items and views; when true, positions index the
     * ProductsByAisle rows rather than m_products.
     */
    boolean                             m_sortByAisle             = true;
    boolean                             m_showGauges              = false;
    private Listener                    m_listener                = null;
    /**
     * Taken from the parent in getView and read by the row listeners, so it holds whichever
     * ListView last asked for a view.
     */
    private ListView                    m_listView;
    private boolean                     m_enabled                 = true;
    private boolean                     m_showHidden              = true;
    /**
     * True when any product in the full list is staple-hidden, even while hidden products are not
     * being shown.
     */
    private boolean                     m_hasHidden               = false;
    private boolean                     m_shadeHidden             = false;


    public ShoppingListProductAdapter(Context context, ArrayList<Product> products, boolean sortByAisle, boolean showHidden, Listener listener)
    {
        m_context       = context;
        // m_showHidden starts true, so passing true makes setShowHidden return false and the
        // explicit setProducts call builds the decorator, while passing false rebuilds inside
        // setShowHidden; either way setProducts runs once.
        m_products      = products;

        // setShowHidden already rebuilds the products when the flag changes
        if (!setShowHidden(showHidden))
            setProducts(products, showHidden);

        m_sortByAisle   = sortByAisle;
        m_listener      = listener;
    }


    public void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
        // Redraws so every row reapplies checkbox and gauge visibility for the new state.
        notifyDataSetChanged();
    }


    public boolean hasHidden()
    {
        return m_hasHidden;
    }


    public boolean setShowHidden(boolean showHidden)
    {
        // Returns true only when the flag changed, in which case setProducts has already rebuilt
        // the rows for the current list.
        boolean result=false;

        if (m_showHidden != showHidden)
        {
            m_showHidden = showHidden;
            setProducts(m_products, showHidden);

            result = true;
        }

        return result;
    }


    public void setShadeHidden(boolean shadeHidden)
    {
        // There is no notifyDataSetChanged here, so the shading only shows as rows are next bound
        // in getView.
        m_shadeHidden = shadeHidden;
    }


    public void setProducts(ArrayList<Product> products, boolean showHidden)
    {
        m_showHidden    = showHidden;
        // The decorator is rebuilt with the list because aisle positions come from it; m_hasHidden
        // is then recomputed from the complete list, stopping at the first staple-hidden product.
        m_products      = products;

        // Create the decorator
        m_productsByAisle = new ProductsByAisle(m_context, m_products, m_showHidden);

        // Refresh the view after we have made our changes
        notifyDataSetChanged();

        // Set the flag for seeing if we have any hidden items
        m_hasHidden = false;
        for (Product product : m_products)
        {
            if (product.isStapleHidden())
            {
                m_hasHidden = true;
                break;
            }
        }
    }


    public void showGauges(boolean show)
    {
        // Like setShadeHidden, this takes effect on the next getView.
        m_showGauges = show;
    }


    @Override
    public int getCount()
    {
        if (m_sortByAisle)
            return m_productsByAisle.size();
        else
            return m_products.size();
    }


    @Override
    public Object getItem(int position)
    {
        if (m_sortByAisle)
        {
            // Positions past the end return null instead of throwing.
            if (position > m_productsByAisle.size() - 1)
                return null;
            else
                return m_productsByAisle.get(position);
        }
        else
        {
            if (position > m_products.size() - 1)
                return null;
            else
            {
                // Plain mode wraps the product in an AisleProduct with no department, so getItemId
                // and the gauge handler read one type in both modes.
                ProductsByAisle.AisleProduct ap = new ProductsByAisle.AisleProduct();
                ap.product = m_products.get(position);
                return ap;
            }
        }
    }


    @Override
    public long getItemId(int position)
    {
        ProductsByAisle.AisleProduct ap = (ProductsByAisle.AisleProduct)getItem(position);
        // Header rows take their id from the department's hash and product rows from the
        // product's, so the id depends on those classes' hashCode.
        return (ap.groceryDepartment!=null) ? ap.groceryDepartment.hashCode() : ap.product.hashCode();
    }


    @Override
    public View getView(final int position, View v, ViewGroup parent)
    {
        Product             product = null;
        GroceryDepartment   dept    = null;
        m_listView = (ListView)parent;


        // Get the product
        if (m_sortByAisle)
        {
            // A row without a product is treated as a department header.
            ProductsByAisle.AisleProduct ap = m_productsByAisle.get(position);
            if (ap.product!=null)
                product = ap.product;
            else
                dept = ap.groceryDepartment;
        }
        else
        {
            product = m_products.get(position);
        }


        if (dept!=null)
        {
            // Inflate the view
            v = View.inflate(parent.getContext(), R.layout.shoppinglist_item_header, null);

            TextView tv = ViewHolder.get(v, R.id.shoppinglist_item_header_title);
            tv.setText(dept.getName());
            ImageView iv = ViewHolder.get(v, R.id.shoppinglist_item_header_image);
            iv.setImageResource(dept.getDepartmentIconResource());
        }
        else
        {
            // In aisle mode the recycled view may be a header layout, so product rows are always
            // inflated; in plain mode every row is a product and a passed view can be reused.
            if (m_sortByAisle || (v==null))
            {
                // Inflate the view
                v = View.inflate(parent.getContext(), R.layout.shoppinglist_product_title, null);
            }

            // Grab the text view
            final TextView tv = ViewHolder.get(v, R.id.shoppinglist_product_title_text);

            // Capitalise the first letter
            String s = product.toString();
            // Example: "can tomatoes" becomes "Can tomatoes", then the case-sensitive replace
            // gives "Canned tomatoes"; only "Can " with its trailing space matches, so a final
            // "Can" stays.
            s = s.substring(0,1).toUpperCase() + s.substring(1);
            s = s.replace("Can ", "Canned ");

            // The checkbox is responsible for the ListView selection
            final CheckBox checkbox = ViewHolder.get(v, R.id.shoppinglist_product_title_check);
            // The listener is detached before setChecked so restoring state from the ListView
            // doesn't fire a listener left from the row this view last showed, which would
            // re-check and click that other item.
            checkbox.setOnCheckedChangeListener(null);
            // ListView checked positions count header views, so the adapter position is offset by
            // getHeaderViewsCount here and in both listeners.
            checkbox.setChecked(m_listView.isItemChecked(position + m_listView.getHeaderViewsCount()));
            if (m_enabled)
                checkbox.setVisibility(View.VISIBLE);
            else
                checkbox.setVisibility(View.GONE);

            // Set initial value
            tv.setText(s);

            // Connect to click listener
            tv.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // When disabled the checkbox is gone, so the click goes straight to the list's
                    // item click listener with the row view and the position passed as both
                    // position and id.
                    if (m_enabled)
                    {
                        // Check or uncheck the checkbox as necessary
                        boolean newCheck = !m_listView.isItemChecked(position + m_listView.getHeaderViewsCount());
                        // Toggling the checkbox fires the listener below, so a text tap and a
                        // checkbox tap follow the same path.
                        checkbox.setChecked(newCheck);

                        // This should also update the OnCheckChangeListener which will handle updating the list...
                    }
                    else
                    {
                        // When disabled, pass the click on to the list
                        m_listView.getOnItemClickListener().onItemClick(m_listView, (View)tv.getParent(), position, position);
                    }
                }
            });

            // Connect to any checking or unchecking
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                {
                    if (m_enabled)
                    {
                        // The ListView's checked state is updated first so the item click listener
                        // sees the new value.
                        m_listView.setItemChecked(position + m_listView.getHeaderViewsCount(), isChecked);

                        // Here we have to call the target item listener for the checkbox if we update the checkmarks manually
                        m_listView.getOnItemClickListener().onItemClick(m_listView, (View)compoundButton.getParent(), position, position);
                    }
                }
            });

            // Shade if hidden
            if (m_shadeHidden && product.isStapleHidden())
                tv.setTextColor(m_context.getResources().getColor(R.color.ct_v2_list_bg_dk_gray));
            else
                tv.setTextColor(m_context.getResources().getColor(android.R.color.black));

            // If we are showing the gas gauge image, then set the event handler to launch the dialog
            FuelGaugeView fuelGaugeView =  ViewHolder.get(v, R.id.shoppinglist_product_title_gauge);
            // The gauge shows only while enabled; visibility is set in both branches because
            // plain-mode views are reused.
            if (m_showGauges && m_enabled)
            {
                fuelGaugeView.setVisibility(View.VISIBLE);
                fuelGaugeView.setFuelLevel(product.getLevel());
                fuelGaugeView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Launch dialog (instead of checking off the item)
                        if (m_listener!=null)
                        {
                            // getItem gives an AisleProduct in both modes, and only a row holding
                            // a product reports the tap.
                            ProductsByAisle.AisleProduct aisleProduct = (ProductsByAisle.AisleProduct) getItem(position);
                            if (aisleProduct.product!=null)
                                m_listener.onGaugeTapped(position, aisleProduct.product);
                        }
                    }
                });
            }
            else
            {
                fuelGaugeView.setVisibility(View.GONE);
            }
        }

        return v;
    }


    public interface Listener
    {
        /**
         * Receives the adapter position, without the header offset, and the tapped product.
         */
        void onGaugeTapped(int position, Product product);
    }
}
