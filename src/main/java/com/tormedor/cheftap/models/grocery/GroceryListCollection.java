/*
 * Keeps one shared, name-sorted cache of grocery lists that the database adapter fills, and merges
 * incoming lists into it during sync. The static members manage that cache: reloadInstance
 * rebuilds it, getInstance builds it lazily, and updateGroceryList swaps in a single saved list.
 * Instance methods read and change the list held in m_groceryLists, which getLists hands out live.
 * The JSON constructor and toJson convert a collection to and from an array of list objects, and
 * the constructor merges any entries that share an ID.
 */
package com.tormedor.cheftap.models.grocery;

import android.content.Context;

import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.utils.DBTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class GroceryListCollection {

	private final static String LOG_TAG = "GroceryListCollection";
	
	/**
	 * Sorted case-insensitively by name after reloadInstance and updateGroceryList; addList, sync
	 * and the JSON constructor add lists without sorting.
	 */
	private final ArrayList<GroceryList> m_groceryLists = new ArrayList<GroceryList>();
	private final GroceryList m_defaultGroceryList = null;
	
	/**
	 * Shared cache, built on the first getInstance call and replaced whole by each reloadInstance.
	 */
	private static GroceryListCollection m_instance;
	private GroceryListCollection() {}

	public static GroceryListCollection getInstance(Context context) {
		if (m_instance == null) {
			reloadInstance(context);
		}

		return m_instance;
	}

	/**
	 * The adapter fills a fresh collection (flag false, whereas getSyncList passes true), and the
	 * result is sorted by name. Any Throwable is logged and swallowed, so the return value is
	 * whatever m_instance held when the failure happened, which can be null on the first load.
	 */
	public static GroceryListCollection reloadInstance(Context context)
	{
		try {
			Log.i(LOG_TAG, "Loading grocery lists...");

			GroceryListCollection currentListCollection = new GroceryListCollection();
			m_instance = ChefTapDBAdapter.getInstance(context).getGroceryLists(currentListCollection, false);
			
			Collections.sort(m_instance.getLists(),
					(list1, list2) -> list1.getName().compareToIgnoreCase(list2.getName()));

			Log.i(LOG_TAG, "Finished loading grocery lists");
		} catch (Throwable t) {
			Log.w(LOG_TAG, "Unable to reload grocery lists.", t);
		}

		return m_instance;
	}

	public static void updateGroceryList(Context context, GroceryList list)
	{
		// These two IDs are never put in the cache; the parser ID is matched case-sensitively here
		// but case-insensitively in sync.
		if (list == null ||
			list.getId().equals("***staging***list***name***") ||
			list.getId().equals("GroceryParserMediator list"))
		{
			return;
		}
		
		// A deleted list is not inserted, and an older cached copy with the same ID is left in
		// place.
		if (list.getDateDeleted() != null)
		{
			return;
		}
		
		if (m_instance != null)
		{
			// Find the list and remove it.
			for (GroceryList existingList : m_instance.getLists())
			{
				if (existingList.getId().equals(list.getId()))
				{
                    // Removing inside the for-each is allowed only because the loop breaks at
                    // once; iterating on would throw ConcurrentModificationException.
                    m_instance.getLists().remove(existingList);
					break;
				}
			}

			// Add it.
			m_instance.m_groceryLists.add(list);

			// Sort. This gives us the added one in proper position.
            Collections.sort(m_instance.getLists(),
                    (list1, list2) -> list1.getName().compareToIgnoreCase(list2.getName()));

		}
		else
		{
			// With no cache yet, the whole cache is loaded from the database and the passed list
			// is not added by hand.
			GroceryListCollection.getInstance(context);
		}
	}
	
	/**
	 * Builds a separate, uncached collection with the sync flag set to true.
	 */
	public static GroceryListCollection getSyncList(Context context) {
		return ChefTapDBAdapter.getInstance(context).getGroceryLists(new GroceryListCollection(), true);
	}

	/**
	 * Merges an incoming collection into this one. A matched list (same ID) is synced in place,
	 * and unmatched lists are gathered and appended at the end, so the inner scan never sees them.
	 * The result is true only if some GroceryList.sync call returned true; appended lists do not
	 * count as a change.
	 */
	public boolean sync(Context context, GroceryListCollection collection) {
		boolean recordChanged = false;
		ArrayList<GroceryList> lists = new ArrayList<GroceryList>();
		
		// Need to add new entries for ones we don't have.
		// Need to update ones we do have.
		
		for (GroceryList collectionList : collection.m_groceryLists) {

			boolean found = false;
			for (GroceryList listList : m_groceryLists) {
				if (listList.getId().equals(collectionList.getId())) {
					try {
						// listList.sync runs first, so it runs for every match even after
						// recordChanged is already true.
						if (recordChanged = listList.sync(collectionList) || recordChanged) {
							recordChanged = true;
						}
					} 
					catch (GroceryListSyncException e) {
						// Log it and keep looking rather than propagate the exception.
						Log.e(LOG_TAG, "Unable to sync grocery list:" + listList.getName(), e);
						// A failed sync still counts as found, and the scan continues in case
						// another local list shares the ID.
						found = true;
						continue;
					}
					
					found = true;
					break;
				}
			}

			if (!found) {
				
				// The incoming default list gets its items moved to a new list with a fresh ID,
				// and the old one is marked deleted.
				if (collectionList.getId().equals("main_grocery_list_id") &&
					collectionList.getDateDeleted() == null)
				{
					// Only the fresh list is appended; the old default list is saved as deleted
					// but not added here.
					Log.i(LOG_TAG, "********** Changing default list ID!!!!! **************");
					GroceryList newList = new GroceryList(collectionList.getName());
					collectionList.selectAll();
					collectionList.moveSelectedTo(newList);
					collectionList.setDateDeleted(new DBTime());
					
					// Update both of them.
					ChefTapDBAdapter.getInstance(context).saveGroceryList(collectionList, true);
					ChefTapDBAdapter.getInstance(context).saveGroceryList(newList, true);
					
					// Add the new list.
					lists.add(newList);
				}
				else if (!collectionList.getId().equalsIgnoreCase("GroceryParserMediator list"))
				{
					// Lists with the parser ID, in any letter case, are dropped.
					lists.add(collectionList);
				}
			}
		}
		
		m_groceryLists.addAll(lists);
		return recordChanged;
	}

    public void purgeDeletedPermanently(Context context)
    {
        // Iterate backwards, purging each list's contents before possibly removing the list itself.
        int cur = m_groceryLists.size() - 1;
        // Walks backwards so that remove(cur) shifts only entries that have already been visited.
        // Each list first purges its own deleted contents. A list is removed from the database and
        // from memory only when getSpanDays from its deletion date to now is above 30.0; a span of
        // exactly 30.0 keeps it.
        while (cur >= 0)
        {
            GroceryList groceryList = m_groceryLists.get(cur);
            groceryList.purgeDeletedPermanently(context);
            if (groceryList.getDateDeleted() != null)
            {
                if (groceryList.getDateDeleted().getSpanDays(new DBTime()) > 30.0) {
                    ChefTapDBAdapter.getInstance(context).deleteGroceryListPermanently(groceryList);
                    m_groceryLists.remove(cur);
                }
            }
            cur--;
        }
    }
	
	public int size() {
		return m_groceryLists.size();
	}
	/**
	 * An index at or past the end returns null. A negative index throws inside the try, is logged,
	 * and also returns null.
	 */
	public GroceryList get(int index) {
		try
		{
			if (m_groceryLists.size() > index) {
				return m_groceryLists.get(index);
			}
		}
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "Unable to get grocery list.", t);
		}
		
		return null;
	}
	
	/**
	 * Returns the live list, not a copy, so callers' changes alter the cache and its order.
	 */
	public ArrayList<GroceryList> getLists() {
		return m_groceryLists;
	}
	
	public void addList(GroceryList list) {
		m_groceryLists.add(list);
	}

	public void addItem(GroceryItem item) {
		if (item == null) {
			return;
		}
		
		// Add where the GroceryListItem points back to.
        for (GroceryList list : m_groceryLists) {
            // The first GroceryListItem in list order whose ID equals the item's list item ID
            // receives the item.
            for (GroceryListItem glItem : list.getList()) {
                if (glItem.getId().equals(item.getListItemId())) {
                    glItem.addItem(item, null);
                    return;
                }
            }
        }

        // Otherwise fall back to the default list, if there is one. Not saved to the db here.
		if (m_defaultGroceryList != null) {
			m_defaultGroceryList.add(item);
		} else {
			Log.w(LOG_TAG, "No grocery list found for item: " + item.getListItemId());
		}
	}
	
	public void addItems(ArrayList<GroceryItem> items)
	{
		if (items == null) {
			return;
		}
		
		for (GroceryItem item : items) {
			addItem(item);
		}
	}
	
	/**
	 * Names follow list order, so index i here matches get(i).
	 */
	public ArrayList<CharSequence> getNames()
	{
		ArrayList<CharSequence> names = new ArrayList<>();
		
		for (GroceryList list : m_groceryLists) {
			names.add(list.getName());
		}
		
		return names;
	}
	
	public void convertRecipeIngredientsToManual(Context context, String recipeID)
	{
		for (int c = 0; c < m_groceryLists.size(); c++) {
			GroceryList list = m_groceryLists.get(c);
			list.convertRecipeIngredientsToManual(context, recipeID);
		}
	}
	
	/**
	 * Each list is followed by a blank line, including the last one.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (GroceryList list : m_groceryLists) {
			sb.append(list);
			sb.append("\n");
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
	public String toItemizedString() {
		StringBuilder sb = new StringBuilder();
		for (GroceryList list : m_groceryLists) {
			sb.append(list.toItemizedString());
			sb.append("\n");
			sb.append("\n");
		}
		
		return sb.toString();	
	}


	/**
	 * Entries appear in current list order, in the shape the JSON constructor reads back.
	 */
	public JSONArray toJson() throws JSONException {
		JSONArray	jsonList			= new JSONArray();
		
		for (GroceryList list : m_groceryLists) {
			jsonList.put(list.toJson());
		}
		
		return jsonList;
	}
	
	/**
	 * A null array throws GroceryListSyncException. A parse error is logged and rethrown, so the
	 * collection is never left half-built. Duplicate IDs are merged: for input IDs A, B, A, the
	 * second A is synced into the first and two lists remain. When a merge happens, the lists are
	 * rebuilt from HashMap values, so the input order is lost.
	 */
	public GroceryListCollection(JSONArray jsonList) throws GroceryListSyncException, JSONException {

		if (jsonList == null) {
			throw new GroceryListSyncException("GroceryListCollection passed a null JSON array!");
		}

		// List of lists:

		try {
			// Each list
			for (int c = 0; c < jsonList.length(); c++) {
				m_groceryLists.add(new GroceryList(jsonList.getJSONObject(c)));
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Unable to parse GroceryListCollection", e);
			throw e;
		}

		// Merge duplicate lists with the same ID.

		// Store by ID.
		HashMap<String, GroceryList> map =  new HashMap<String, GroceryList>();
		boolean needToUpdate = false;
		for (GroceryList list : m_groceryLists) {
			GroceryList mapList = map.get(list.getId());
			if (mapList != null) {
				// A GroceryListSyncException from this merge leaves the constructor unhandled.
				mapList.sync(list);
				needToUpdate = true;
			}
			else {
				map.put(list.getId(), list);
			}
		}

		// Update list, if necessary.
		if (needToUpdate) {
			m_groceryLists.clear();
			m_groceryLists.addAll(map.values());
		}
	}

}
