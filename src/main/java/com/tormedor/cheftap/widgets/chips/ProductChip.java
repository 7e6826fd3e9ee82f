/*
 * Wraps a grocery Product as a chip. Its id, label and avatar all come from the product, and the
 * avatar is chosen by the product's department.
 */
package com.tormedor.cheftap.widgets.chips;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.models.grocery.Product;
import com.pchmn.materialchips.model.Chip;

public class ProductChip extends Chip {

    public final Product m_product;
    private final Context m_context;



    public ProductChip(Context context, Product product)
    {
        super("", "");
        m_context = context;
        m_product = product;
    }


    public Product getProduct() { return m_product; }



    @Override
    public Object getId() {
        return m_product.getId();
    }

    @Override
    public Drawable getAvatarDrawable() {
        // The avatar depends only on the department's classifier value and the fixed numeric
        // arguments, not on any other field of the product.
        return GroceryDepartment.getThumbnail(m_context,
                m_product.getDepartment().getClassifierValue(), 255, 119, 119, 119);
    }

    @Override
    public String getLabel() {
        return m_product.toString();
    }
}
