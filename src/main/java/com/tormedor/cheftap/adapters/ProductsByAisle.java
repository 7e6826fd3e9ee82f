package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.models.grocery.Product;

import java.util.ArrayList;

/**
 * Groups products into one flat list by aisle. Each aisle that has products contributes a header
 * row followed by its products, in department order.
 */
public class ProductsByAisle {
    private static final String LOG_TAG = "ShoppingListItemsByAisle";

    public static class AisleProduct {
        public GroceryDepartment groceryDepartment;
        public Product product;
    }

    private class Aisle {
        private static final String LOG_TAG = ProductsByAisle.LOG_TAG + ".Aisle";

        private final GroceryDepartment m_groceryDept;

        private final ArrayList<Product> m_products = new ArrayList<>();

        public Aisle(GroceryDepartment dept) {
            m_groceryDept = dept;
        }

        public boolean stocks(Product product) {
            // Products without a department belong in the unknown aisle
            if (product.getDepartment() == null)
                return m_groceryDept.getClassifierValue() == ClassResult.CLASSES.UNKNOWN;

            // Otherwise match on the department id
            return m_groceryDept.getId().equals(product.getDepartment().getId());
        }

        public int size() {
            // If this aisle stocks nothing, don't use a section header for it
            if (m_products.size() == 0)
                return 0;

            // Otherwise, add one for the section header
            return m_products.size() + 1;
        }

        public AisleProduct get(int pos) {
            // Returning null tells the outer get to move on to the next aisle. For example, an
            // aisle with 2 products has size 3: position 0 is the header, 1 and 2 are products,
            // and 3 returns null. An empty aisle returns null for every position.
            if (pos > size() - 1)
                return null;

            AisleProduct deptProduct = new AisleProduct();

            // The first item should be this aisle
            if (pos == 0)
                deptProduct.groceryDepartment = m_groceryDept;
            else
                deptProduct.product = m_products.get(pos - 1);

            return deptProduct;
        }

        public void add(Product product) {
            m_products.add(product);
        }

        public void save(Context context) {
            // Writes each product in this aisle to the database, one call per product.
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
            for (Product product: m_products)
                db.saveProduct(product, null, true);
        }
    }

    /**
     * The list of products that this class formats
     */
    private final ArrayList<Product> m_products;

    /**
     * The list of aisles in the store
     */
    private ArrayList<Aisle> m_aisles = new ArrayList<>();

    private final Context m_context;

    /**
     * A flag indicating whether to show hidden staple products or not.
     */
    private boolean m_showHidden;

    public ProductsByAisle(Context context, ArrayList<Product> products, boolean showHidden) {
        m_context = context;
        m_products = products;
        m_showHidden = showHidden;
        sortList();
    }

    private void sortList() {
        // The aisles are rebuilt from scratch on each call, so earlier grouping never carries
        // over.
        m_aisles = new ArrayList<>();
        ArrayList<GroceryDepartment> departments = ChefTapDBAdapter.getInstance(m_context)
                .getGroceryDepartments();


        // Make an aisle for all the departments
        for (GroceryDepartment department : departments) {
            Aisle aisle = new Aisle(department);
            m_aisles.add(aisle);
        }

        // Catch-all aisle for products without a department
        GroceryDepartment unknownDept = new GroceryDepartment(ClassResult.CLASSES.UNKNOWN);
        // The unknown aisle is added last, so any product with a department is matched against the
        // real departments first. A product whose department matches no listed department is
        // placed in no aisle and is not shown.
        Aisle unknownAisle = new Aisle(unknownDept);
        m_aisles.add(unknownAisle);

        // Copy in the products
        for (Product product : m_products) {

            // Loop through each aisle until the product fits
            for (Aisle aisle : m_aisles) {
                // Add it to the first aisle that stocks it, unless it is a hidden staple
                if (aisle.stocks(product) && ((!product.isStapleHidden()) || m_showHidden)) {
                    // The first aisle that stocks the product takes it. Hidden staples are dropped
                    // unless m_showHidden is set.
                    aisle.add(product);
                    break;
                }
            }
        }
    }

    /**
     * Total number of rows, including the aisle headers.
     */
    public int size() {
        // Empty aisles add nothing, because they have no header row.
        int count = 0;

        for (Aisle aisle : m_aisles)
            if (aisle.size() > 0)
                count += aisle.size();

        return count;
    }

    /**
     * Return the item at a position.
     * <p>
     * Aisle headers have groceryDepartment set; product rows have product set.
     */
    public AisleProduct get(int pos) {
        AisleProduct deptProduct = null;

        // Walk through the aisles, offsetting the position by each aisle's size
        for (Aisle aisle : m_aisles) {
            // Each aisle that misses subtracts its size. For aisles sized 3, 0 and 4, position 5
            // becomes 2 in the third aisle, which is its second product. A position past the end
            // returns null.
            deptProduct = aisle.get(pos);
            if (deptProduct != null)
                break;
            pos -= aisle.size();

        }

        return deptProduct;
    }

    public int getPosition(String uuid) {
        // Header rows have no product, so they are skipped. If no product has the uuid, the result
        // is -1.
        for (int i = 0; i < size(); i++) {
            AisleProduct deptProduct = get(i);
            if ((deptProduct.product != null)
                    && (deptProduct.product.getId().equals(uuid)))
                return i;
        }

        return -1;
    }
}
