package com.tormedor.cheftap.adapters;

import android.content.Context;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListItem;
import com.tormedor.cheftap.models.grocery.Product;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Flattens a grocery list into one run of positions: each non-empty aisle takes a header position
 * followed by its items, in database department order with the unknown aisle last. For example,
 * aisles holding 2 and 3 items give header 0, items 1-2, header 3, items 4-6, and size 7.
 */
public class ShoppingListItemsByAisle
{
    private static final String LOG_TAG = "ShoppingListItemsByAisle";

    private final Context                       m_context;
    private GroceryList                         m_groceryList;
    private ArrayList<Aisle>                    m_aisles    = new ArrayList<Aisle>();


    public ShoppingListItemsByAisle(Context context, GroceryList groceryList)
    {
        m_context       = context;
        m_groceryList   = groceryList;

        sortList();
    }


    public GroceryList getGroceryList()
    {
        return m_groceryList;
    }


    /**
     * Rebuilds every aisle from scratch on each call. Deleted items are skipped, and an item that
     * no aisle stocks is left out of every aisle.
     */
    public void sortList()
    {
        Product             product;


        m_aisles = new ArrayList<Aisle>();

        // Create an aisle for each department we have
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        ArrayList<GroceryDepartment> depts = db.getGroceryDepartments();
        for (GroceryDepartment dept : depts)
        {
            Aisle aisle = new Aisle(dept);
            m_aisles.add(aisle);
        }

        // Add an unknown department
        Aisle aisle = new Aisle(new GroceryDepartment(ClassResult.CLASSES.UNKNOWN));
        // Appended after the database departments, so its header comes last and the first-match
        // search below tries every real department before it.
        m_aisles.add(aisle);

        // Sort through the items
        for (GroceryListItem li : m_groceryList.getList())
        {
            if (li.getDateDeleted()!=null)
                continue;

            // Process unknown items
            product = li.getProduct();
            if (product!=null)
            {
                GroceryDepartment  department = product.getDepartment();
                // Only items that are still unknown and packaged as a can are reclassified, as
                // canned goods. This path needs a non-null department and package type. The change
                // is written to the database at once, not deferred to save().
                if ((department.getClassifierValue() == ClassResult.CLASSES.UNKNOWN) && product.getPackageType().trim().equals("can"))
                {
                    // Create a grocery department
                    product.setDepartment(new GroceryDepartment(ClassResult.CLASSES.CANNED_GOODS), true);

                    // Reattach the item to the category on the product with the same name (if there is one)
                    Product dbProduct = db.getProduct(product);
                    // The database product also gets the canned department before the item is
                    // pointed at it, so item and stored product agree.
                    dbProduct.setDepartment(product.getDepartment(), true);
                    li.setProduct(dbProduct, null);
                    db.saveGroceryListItem(li, true);
                }
            }

            // The first matching aisle wins, so an item lands in at most one aisle. add() also
            // overwrites the item's department with that aisle's.
            for (Aisle aisle1 : m_aisles)
            {
                if (aisle1.stocks(li))
                {
                    aisle1.add(li);
                    break;
                }
            }
        }


        // Now sort each aisle
        for (Aisle aisle1 : m_aisles)
        {
            // Sorting also renumbers each aisle's ordinals from 0.
            aisle1.sort();
        }
    }


    public void setGroceryList(GroceryList list)
    {
        m_groceryList = list;
        sortList();
    }


    /**
     * Replaces the list with a fresh database copy of the same id and rebuilds the aisles. Edits
     * held only in the old aisles are dropped unless save() ran first.
     */
    public GroceryList reloadList()
    {
        ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(m_context);
        m_groceryList = db.getGroceryList(m_groceryList.getId(), false);
        m_groceryList.regroup(m_context);
        sortList();

        return m_groceryList;
    }


    /**
     * Only items flagged dirty are written.
     */
    public void save()
    {
        // Save any modified items
        for (Aisle aisle : m_aisles)
        {
            aisle.save(m_context);
        }
    }


    public int size()
    {
        int size = 0;

        for (Aisle aisle : m_aisles)
        {
            if (aisle.size()>0)
                size += aisle.size();
        }
        return size;
    }


    /**
     * Subtracts each aisle's size until the position falls inside one. With aisle sizes 3 and 4,
     * position 5 misses the first aisle and becomes 2, which is the second item of the next aisle.
     * Position 0 of an aisle yields its header. The result is null only past the end.
     */
    public AisleItem get(int position)
    {
        AisleItem li = null;

        for (Aisle aisle : m_aisles)
        {
            li = aisle.get(position);
            if (li!=null)
                break;

            // Try again...
            position -= aisle.size();
        }

        if (li==null)
        {
            // We should never get here!!!!!
            Log.w(LOG_TAG, "Null aisle item being returned!!!");
        }

        return li;
    }


    /**
     * Empty aisles are never chosen, since no position is below 0. A position past the end inserts
     * nothing.
     */
    public void insert(AisleItem item, int position)
    {
        Aisle targetAisle = null;

        for (Aisle aisle : m_aisles)
        {
            if (position < aisle.size())
            {
                targetAisle = aisle;
                break;
            }

            // Try again...
            position -= aisle.size();
        }

        if (targetAisle!=null)
            targetAisle.insert(item, position);
    }


    /**
     * Puts an item at a flattened position without ever overwriting a header. prevAisle tracks the
     * last non-empty aisle before the target.
     */
    public void replace(AisleItem item, int position)
    {
        Aisle targetAisle = null;
        Aisle prevAisle   = null;

        for (Aisle aisle : m_aisles)
        {
            // Ignore aisles that don't have items in them
            if (aisle.size()==0)
                continue;

            if (position < aisle.size())
            {
                targetAisle = aisle;
                break;
            }

            // Try again...
            position -= aisle.size();

            // Keep track of previous aisles
            prevAisle = aisle;
        }

        if (targetAisle!=null)
        {
            // Position 0 is the target aisle's header, so a list item dropped there crosses the
            // aisle boundary instead of replacing it. A header item is never placed.
            if (position==0)
            {
                if (item.groceryListItem!=null)
                {
                    // Same department means the item is moving upward over its own header. It
                    // joins the end of the preceding aisle, or stays directly below the header
                    // when there is none.
                    if (item.groceryListItem.getDepartment().getId().equals(targetAisle.getDepartment().getId()))
                    {
                        if (prevAisle!=null)
                        {
                            // Put the item in the previous aisle (we don't know what the section header is so we can't just add to same aisle
                            prevAisle.add(item.groceryListItem);
                            targetAisle.remove(item.groceryListItem.getId());
                        }
                        else
                        {
                            targetAisle.replace(item, position);
                        }
                    }
                    else
                    {
                        // Different department means the item came down from the previous aisle,
                        // or from a later one when there is none. It enters this aisle just below
                        // the header and leaves the aisle it came from.
                        Aisle fromAisle = (prevAisle!=null) ? prevAisle : getAisle(item.groceryListItem.getDepartment());
                        targetAisle.replace(item, position);

                        // Remove the item from the aisle it came from (it has now changed aisles!)
                        if (fromAisle!=null)
                            fromAisle.remove(item.groceryListItem.getId());
                    }
                }

                // Don't want to replace a grocery department
            }
            else
                targetAisle.replace(item, position);
        }
    }


    /**
     * A header position returns the department but removes nothing, because Aisle.remove(0) leaves
     * the list untouched.
     */
    public AisleItem remove(int position)
    {
        AisleItem li = null;

        for (Aisle aisle : m_aisles)
        {
            li = aisle.remove(position);
            if (li!=null)
                break;

            // Try again...
            position -= aisle.size();
        }
        return li;
    }


    public AisleItem remove(String itemId)
    {
        return remove(getPosition(itemId));
    }


    /**
     * A linear scan where each get() walks the aisles again. Header rows never match, and the
     * result is -1 when the id is absent.
     */
    public int getPosition(String itemId)
    {
        AisleItem li;

        for (int ii=0; ii<size(); ii++)
        {
            li = get(ii);

            // Ignore section headers
            if ((li.groceryListItem != null) && li.groceryListItem.getId().equals(itemId))
                return ii;
        }

        return -1;
    }


    /**
     * Both entries are read before either replace, so the second replace still uses the original
     * item.
     */
    public void swapItems(int positionOne, int positionTwo)
    {
        AisleItem one = get(positionOne);
        AisleItem two = get(positionTwo);

        // Don't want to move grocery departments
        if ((one.groceryDepartment != null ) && (two.groceryDepartment != null ))
            return;

        // If we are just swapping first places in the same aisle, ignore
        if ((positionOne==0)&&(positionTwo==1))
        {
            // TODO: Check if they are in the same aisle
            return;
        }

        replace(two, positionOne);
        replace(one, positionTwo);

        // Reset the ordinals for each of the aisles enclosing the items
        if (one.groceryListItem!=null)
            getAisle(one.groceryListItem.getDepartment()).setOrdinals();

        if (two.groceryListItem!=null)
            getAisle(two.groceryListItem.getDepartment()).setOrdinals();
    }


    /**
     * Matches by department id and returns null when no aisle has it.
     */
    public Aisle getAisle(GroceryDepartment department)
    {
        for (Aisle aisle : m_aisles)
        {
            if (aisle.getDepartment().getId().equals(department.getId()))
            {
                return aisle;
            }
        }

        return null;
    }



    /**
     * One department's items. Position 0 is the header and item i sits at position i+1.
     */
    private class Aisle
    {
        private static final String     LOG_TAG  = "ShoppingListItemsByAisle.Aisle";
        private final GroceryDepartment m_groceryDept;
        private final ArrayList<GroceryListItem> m_groceryListItems = new ArrayList<GroceryListItem>();


        public Aisle(GroceryDepartment dept)
        {
            m_groceryDept = dept;
        }


        /**
         * An item without a department belongs only to the unknown aisle.
         */
        public boolean stocks(GroceryListItem gli)
        {
            // Items without a department belong in the unknown aisle
            if (gli.getDepartment()==null)
            {
                return (m_groceryDept.getClassifierValue() == ClassResult.CLASSES.UNKNOWN);
            }
            else
                return m_groceryDept.getId().equals(gli.getDepartment().getId());
        }


        /**
         * An empty aisle takes no positions at all, not even a header.
         */
        public int size()
        {
            if (m_groceryListItems.size()==0)
                return 0;
            else
                return m_groceryListItems.size() + 1;   // 1 extra position for the header
        }


        public GroceryDepartment getDepartment()
        {
            return m_groceryDept;
        }


        /**
         * A null result tells the caller the position belongs to a later aisle, so it subtracts
         * size() and moves on.
         */
        public AisleItem get(int position)
        {
            AisleItem li = new AisleItem();

            // Return null  (ie you are trying to get a position from the next section)
            if (position > size() - 1)
                return null;

            // Try to grab an item
            if (position == 0)
            {
                // Return the department
                li.groceryDepartment = m_groceryDept;
            }
            else
            {
                // Adjust for the header position
                li.groceryListItem = m_groceryListItems.get(position-1);
            }

            return li;
        }


        public AisleItem remove(int position)
        {
            AisleItem li = new AisleItem();

            // Return null  (ie you are trying to get a position from the next section)
            if (position > size() - 1)
                return null;

            // Try to remove the item
            if (position == 0)
            {
                // Return the department
                li.groceryDepartment = m_groceryDept;
            }
            else
            {
                // Adjust for the header position
                li.groceryListItem = m_groceryListItems.remove(position-1);
            }
            return li;
        }


        public AisleItem remove(String itemId)
        {
            for (GroceryListItem gli : m_groceryListItems)
            {
                if (gli.getId().equals(itemId))
                {
                    // We found the item, remove it from the list
                    m_groceryListItems.remove(gli);

                    // Return it for the next aisle, or the user
                    AisleItem li = new AisleItem();
                    li.groceryListItem = gli;
                    return li;
                }
            }

            return null;
        }


        public void add(GroceryListItem gli)
        {
            // Make sure it's "stocked" in the department where it displays
            gli.setDepartment(getDepartment());
            m_groceryListItems.add(gli);
        }


        /**
         * Position 0 goes through insert, so the header slot is never overwritten. A position one
         * past the last item appends.
         */
        public void replace(AisleItem ali, int position)
        {
            if (position == 0)
                insert(ali, position);
            else if (ali.groceryListItem!=null)
            {
                if ((position-1)<m_groceryListItems.size())
                    m_groceryListItems.set(position-1, ali.groceryListItem);
                else
                    m_groceryListItems.add(position-1, ali.groceryListItem);
            }
        }


        /**
         * Positions 0 and 1 both insert at the top of the list, just under the header.
         */
        public void insert(AisleItem ali, int position)
        {
            if (position==0)
                position = 1;

            // Add the item to the position just below the section header
            if (ali.groceryListItem!=null)
            {
                ali.groceryListItem.setDepartment(getDepartment());
                m_groceryListItems.add(position - 1, ali.groceryListItem);
                setOrdinals();
            }
        }


        /**
         * A header anchor puts the item at the top. Otherwise it goes right after the item with
         * the matching id.
         */
        public void insertAfter(GroceryListItem gli, AisleItem ali)
        {
            if (ali.groceryDepartment!=null)
            {
                // If we get a department header, then insert at the top of the list
                m_groceryListItems.add(0, gli);
            }
            else
            {
                //TODO: Use existing methods
                for (int ii=0; ii<m_groceryListItems.size(); ii++)
                {
                    if (m_groceryListItems.get(ii).getId().equals(ali.groceryListItem.getId()))
                    {
                        m_groceryListItems.add(ii+1, gli);
                    }
                }
            }
            setOrdinals();
        }


        public void sort()
        {
            Collections.sort(m_groceryListItems);
            setOrdinals();
        }


        /**
         * Ordinals follow list order from 0, and the header is not counted.
         */
        public void setOrdinals()
        {
            for (int ii=0; ii<m_groceryListItems.size(); ii++)
            {
                m_groceryListItems.get(ii).setOrdinal(ii);
            }
        }


        public void save(Context context)
        {
            ChefTapDBAdapter db = ChefTapDBAdapter.getInstance(context);
            for (GroceryListItem gli : m_groceryListItems)
            {
                if (gli.isDirty())
                {
                    db.saveGroceryListItem(gli, true);
                }
            }
        }

    }







    public class AisleItem
    {
        public GroceryDepartment    groceryDepartment;
        public GroceryListItem      groceryListItem;
    }



}
