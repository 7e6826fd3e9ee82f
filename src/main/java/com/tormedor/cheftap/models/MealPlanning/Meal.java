/*
 * Models one planned meal: a meal slot and a day holding an ordered list of meal items, built from
 * a JSON payload, from a database row, or fresh with a random UUID. Edits go through setters that
 * stamp the modified date, and deletion is soft: a deleted date is stamped on the meal and its
 * items until purgeDeleted drops them from memory. Leftover links between items limit where items
 * may go, and addMealItem and isConflict enforce them. mergeMeals moves a meal to a new slot or
 * date: it may ask the user about leftover meals through dialogs, re-enters itself with NoAction,
 * then saves through ChefTapDBAdapter and hands the resulting meal to a MergeListener.
 */
package com.tormedor.cheftap.models.MealPlanning;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Window;

import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.comms.UserInfo;
import com.tormedor.cheftap.db.ChefTapDBAdapter;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryList;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.ui.dialogs.AlertMessageListDialog;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.PhotoCache;
import com.tormedor.cheftap.utils.managers.ProFeatureManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Meal implements Comparable<Meal>
{
	/**
	 * Tells mergeMeals how to treat this meal's leftover meals on a date change: NoAction skips
	 * leftover handling, Ask shows dialogs (and also allows the merge confirmation), Shift moves
	 * them by the same offset, Delete removes those on or before the new date.
	 */
	public enum LeftoverStrategy
	{
		NoAction,
		Ask,
		Shift,
		Delete
	};

	/**
	 * Receives the meal that holds the items after a move: this meal when nothing was merged or
	 * the merge was cancelled, the target meal after a forced merge.
	 */
	public interface MergeListener
	{
		void onMergedMeal(Meal meal);
	}

	private static final String LOG_TAG = "Meal";
	/**
	 * Column indexes are cached by the first cursor seen and shared by every instance, so all
	 * cursors passed in must have the same column layout.
	 */
	private static HashMap<String, Integer> m_sColumns;

	private final String	  m_id;
	private MealSlot		  m_mealSlot;
	private DBTime			  m_mealDate;
	private String			  m_notes = "";
	private ArrayList<MealItem> m_mealItems = new ArrayList<>();

	private final DBTime      m_dateCreated;
	private DBTime			  m_dateModified;
	private DBTime            m_dateDeleted = null;
	/**
	 * Null until isOnShoppingList first runs; item edits do not reset it, so callers pass useCache
	 * false to get a fresh answer.
	 */
	private Boolean           m_isOnShoppingList = null; // Cached result of isOnShoppingList()


	/**
	 * The keys id, meal_date, notes, meal_items, date_created and date_modified must be present or
	 * getString/getJSONArray throw JSONException; only meal_slot_id and date_deleted are optional.
	 * Unlike the other constructors, meal_date is not cut to the start of the day here.
	 */
	public Meal(Context context, JSONObject json) throws JSONException
	{
		m_id        = json.getString("id");
		m_mealDate = new DBTime(json.getString("meal_date"));
		m_notes     = json.getString("notes");

		if (json.has("meal_slot_id"))
		{
			String slotId = json.getString("meal_slot_id");
			if (!TextUtils.isEmpty(slotId))
			{
				ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
				m_mealSlot = dbAdapter.getMealSlot(slotId);
			}
		}

		// An absent or empty slot id, or one the database does not know, falls back to the user's
		// default slot, which can itself be null.
		if (m_mealSlot == null)
		{
			ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
			dbAdapter.getCurrentUser();

			UserInfo.getDefaultMealSlotForUser(context);
			m_mealSlot = UserInfo.getDefaultMealSlotForUser(context);
		}

		JSONArray mealItems = json.getJSONArray("meal_items");
		for (int ii = 0; ii < mealItems.length(); ++ii)
		{
			JSONObject mealItem = mealItems.getJSONObject(ii);
			m_mealItems.add(new MealItem(mealItem));
		}

		m_dateCreated  = new DBTime(json.getString("date_created"));
		m_dateModified = new DBTime(json.getString("date_modified"));

		if (json.has("date_deleted"))
		{
			m_dateDeleted = new DBTime(json.getString("date_deleted"));
		}
	}


	/**
	 * Reads one meal row; the meal's items are loaded separately by meal id. A null meal_date
	 * leaves the date null, and a null date_added becomes the current time.
	 */
	public Meal(Cursor cursor, ChefTapDBAdapter dbAdapter)
	{
		initColumns(cursor);

		m_id = cursor.getString(m_sColumns.get("id"));

		String mealDate = cursor.getString(m_sColumns.get("meal_date"));
		if (mealDate != null) // might be null
		{
			DBTime dbTime = new DBTime(mealDate);
			m_mealDate = dbTime.getDateStart();
		}

		m_notes = cursor.getString(m_sColumns.get("notes"));

		String dateCreated = cursor.getString(m_sColumns.get("date_added"));
		if (dateCreated != null) // might be null
		{
			m_dateCreated = new DBTime(dateCreated);
		}
		else
		{
			m_dateCreated = new DBTime();
		}

		String dateModified = cursor.getString(m_sColumns.get("date_modified"));
		if (dateModified != null)
		{
			m_dateModified = new DBTime(dateModified);
		}
		else
		{
			// Both fields then refer to the same DBTime object.
			m_dateModified = m_dateCreated; // If not modified, then use the date created
		}

		String dateDeleted = cursor.getString(m_sColumns.get("date_deleted"));
		if (dateDeleted != null)
		{
			m_dateDeleted = new DBTime(dateDeleted);
		}
		// No else: Leave it null if not deleted

		m_mealItems = dbAdapter.getMealItems(m_id); // Get the meal items

		String id = cursor.getString(m_sColumns.get("meal_slot_id"));
		if (id != null) // might be null
		{
			m_mealSlot = dbAdapter.getMealSlot(id);
		}
		
		// A row with no usable slot gets the user's default slot and is saved at once, so building
		// a Meal from a cursor can write to the database.
		if (m_mealSlot == null)
		{
			Context context = dbAdapter.getContext();
			m_mealSlot = UserInfo.getDefaultMealSlotForUser(context);
			if (m_mealSlot == null)
			{
				Log.wtf(LOG_TAG, "Unable to get the default meal slot!! They mey not have any slots.");
			}
			else
			{
				dbAdapter.saveMeal(this);
			}
		}
	}


	/**
	 * A null date means today; either way the date is cut to the start of the day. The new meal
	 * has no items and empty notes.
	 */
	public Meal(MealSlot mealSlot, DBTime date)
	{
		m_id       = UUID.randomUUID().toString();
		m_mealSlot = mealSlot;

		if (date == null)
		{
			date    = new DBTime();
			m_mealDate = date.getDateStart();
		}
		else
		{
			m_mealDate = date.getDateStart();
		}

		m_dateCreated = new DBTime();

		m_dateModified = m_dateCreated;
	}


	private void initColumns(Cursor cursor)
	{
		// Only the first cursor fills the map; later calls return immediately.
		if (m_sColumns != null) return;

		m_sColumns = new HashMap<>();

		m_sColumns.put("id"             , cursor.getColumnIndex("id"));
		m_sColumns.put("meal_slot_id"   , cursor.getColumnIndex("meal_slot_id"));
		m_sColumns.put("meal_date"      , cursor.getColumnIndex("meal_date"));
		m_sColumns.put("notes"          , cursor.getColumnIndex("notes"));
		m_sColumns.put("date_added"     , cursor.getColumnIndex("date_added"));
		m_sColumns.put("date_modified"  , cursor.getColumnIndex("date_modified"));
		m_sColumns.put("date_deleted"   , cursor.getColumnIndex("date_deleted"));
	}


	// Makes a copy of the meal
	public Meal copy()
	{
		// The copy gets a new id and today's date, not this meal's date, because null is passed;
		// slot, notes and copies of the items carry over.
		Meal meal = new Meal(m_mealSlot, null);
		meal.setNotes(new String(m_notes));

		for (MealItem mealItem : m_mealItems)
		{
			meal.addMealItem(mealItem.copy());
		}

		return meal;
	}

	public String getId()
	{
		return m_id;
	}

	public MealSlot getMealSlot()
	{
		return m_mealSlot;
	}

	public void setMealSlot(MealSlot mealSlot)
	{
		// A null slot is refused with a warning and the modified date is left unchanged.
		if (mealSlot != null)
		{
			m_mealSlot = mealSlot;
			setModified();
		}
		else
		{
			Log.w(LOG_TAG, "Setting meal slot to null!!");
		}
	}

	public String getMealSlotName()
	{
		if (m_mealSlot == null)
		{
			return "";
		}
		else
		{
			return m_mealSlot.getName();
		}
	}

	public int getMealSlotColor()
	{
		// Fixed fallback color returned when the meal has no slot.
		int defaultColor = -6381922;
		MealSlot mealSlot = getMealSlot();

		return (mealSlot != null ? mealSlot.getColor() : defaultColor);
	}

	public String getMealSlotId()
	{
		if (m_mealSlot != null)
		{
			return m_mealSlot.getId();
		}
		else
		{
			return null;
		}
	}

	// Gets the date at the start of the day
	public DBTime getMealDate()
	{
		return m_mealDate;
	}

	public void setMealDate(DBTime date)
	{
		// Cuts the time to the start of the day, so two dates on the same day store the same
		// value; a null date throws.
		m_mealDate = date.getDateStart();
		setModified();
	}

	public String getNotes()
	{
		return m_notes;
	}

	public void setNotes(String notes)
	{
		// Null notes are stored as an empty string, so getNotes never returns null after this
		// setter.
		if (notes == null)
		{
			notes = "";
		}

		m_notes = notes.trim(); // Saves some white space
		setModified();
	}

	public RoundedBitmapDrawable getPhoto(Context context, int size)
	{
		// Throws IllegalStateException when called on the UI thread.
		if (PhotoCache.isUIThread())
		{
			throw new IllegalStateException("Must be called from background thread!!");
		}

		int recipes = m_mealItems.size();
		if (recipes == 0)
		{
			// There are no meal items
			return null;
		}

		RoundedBitmapDrawable thumbnail = null;
		// Returns the first thumbnail found in list order; items without one are skipped, and null
		// comes back if none has one.
		for (MealItem item : m_mealItems)
		{
			thumbnail = item.getThumbnailDrawable(context, size);
			if (thumbnail != null)
			{
				break;
			}
		}

		return thumbnail;
	}

	public ArrayList<MealItem> getMealItems()
	{
		return m_mealItems;
	}

	public void setMealItems(ArrayList<MealItem> mealItems)
	{
		// Keeps the caller's list itself and sorts it in place, so the caller sees the new order;
		// positions are not renumbered.
		m_mealItems = mealItems;
		sortMealItems();
	}

	public MealItem getMealItemWithId(String mealItemId)
	{
		for (MealItem mealItem : m_mealItems)
		{
			// Case-insensitive id match; the first match wins and null is returned when none
			// matches.
			if (mealItem.getId().equalsIgnoreCase(mealItemId))
			{
				return mealItem;
			}
		}

		return null;
	}

	public ArrayList<MealItem> getMealItemsNotOnShoppingList(Context context)
	{
		ArrayList<MealItem> notOnShoppingList = new ArrayList<>();

		// The list still holds soft-deleted items until purgeDeleted, so they are counted here and
		// in the loops below.
		for (MealItem item : m_mealItems)
		{
			if (!item.isOnShoppingList(context))
			{
				notOnShoppingList.add(item);
			}
		}

		return notOnShoppingList;
	}

	public int getMealItemShoppingListCount(Context context)
	{
		int count = 0;

		for (MealItem item : m_mealItems)
		{
			if (item.isOnShoppingList(context))
			{
				++count;
			}
		}

		return count;
	}

	public int getMealItemMakeListCount(Context context)
	{
		int count = 0;

		for (MealItem item : m_mealItems)
		{
			if (item.isOnMakeList(context))
			{
				++count;
			}
		}

		return count;
	}

	public boolean hasRecipes(Context context)
	{
		for (MealItem item : m_mealItems)
		{
			if (item.hasRecipes(context))
			{
				return true;
			}
		}

		return false;
	}

	public void addMealItem(MealItem mealItem) throws IllegalArgumentException
	{
		// Two rules are checked against every existing item before anything changes: the new item
		// may not be a leftover of an existing item, and no existing item may be a leftover of the
		// new item. Either case throws and leaves the meal untouched.
		boolean isLeftover = mealItem.isLeftover();
		String leftoverParentId = mealItem.getLeftoverParentId();

		// If this or an existing item is a leftover, then make sure this mealItem isn't a child
		// of an existing meal.

		for (MealItem existingMealItem : m_mealItems)
		{
			if (isLeftover && leftoverParentId != null && leftoverParentId.equals(existingMealItem.getId()))
			{
				throw new IllegalArgumentException("A leftover item cannot be added to the same meal as its parent.");
			}

			if (existingMealItem.isLeftover() && existingMealItem.getLeftoverParentId() != null
				&& existingMealItem.getLeftoverParentId().equals(mealItem.getId()))
			{
				throw new IllegalArgumentException("A meal with leftover items cannot be merged with the same meal as its parent.");
			}
		}

		// Appends at the end: with 2 items already present the new item gets position 2, and it is
		// re-parented to this meal's id.
		mealItem.setPosition(m_mealItems.size());
		mealItem.setMealId(getId());
		m_mealItems.add(mealItem);
		setModified();
	}

	public MealItem addMealItem(Product product)
	{
		MealItem mealItem = new MealItem(getId(), MealItem.Type.Product, product.getId());
		addMealItem(mealItem);

		return mealItem;
	}

	public MealItem addMealItem(Context context, Recipe recipe)
	{
		// Records this meal's slot on the recipe and saves its metadata if that made it dirty; a
		// meal without a slot throws here.
		MealItem mealItem = new MealItem(getId(), MealItem.Type.Recipe, recipe.getId(context));
		recipe.setLastMealSlotId(m_mealSlot.getId());

		if (recipe.isDirty())
		{
			ChefTapDBAdapter.getInstance(context).saveRecipeMeta(recipe, true);
		}

		addMealItem(mealItem);

		return mealItem;
	}

	public MealItem addMealItem(Context context, Recipe recipe, MealItem leftover)
	{
		MealItem mealItem = addMealItem(context, recipe);

		if (leftover != null)
		{
			mealItem.setLeftover(leftover);
		}

		return mealItem;
	}

	public MealItem addMealItem(Context context, FoodMenu foodMenu)
	{
		// Same as the recipe case, but the menu is saved after the item is added.
		MealItem mealItem = new MealItem(getId(), MealItem.Type.Menu, foodMenu.getId());
		foodMenu.setLastMealSlotId(m_mealSlot.getId());
		addMealItem(mealItem);

		if (foodMenu.isDirty())
		{
			ChefTapDBAdapter.getInstance(context).saveFoodMenu(foodMenu);
		}

		return mealItem;
	}

	public MealItem addMealItem(Context context, FoodMenu foodMenu, MealItem leftover)
	{
		MealItem mealItem = addMealItem(context, foodMenu);

		if (leftover != null)
		{
			// Setting the leftover link saves the menu again, even if it was already saved above.
			mealItem.setLeftover(leftover);
			ChefTapDBAdapter.getInstance(context).saveFoodMenu(foodMenu);
		}

		return mealItem;
	}

	public void addAllMealItems(Meal srcMeal)
	{
		// Take all the meal items from the source and add them to the dest

		for (int ii = srcMeal.getMealItems().size() - 1; ii > -1; --ii)
		{
			addMealItem(srcMeal.getMealItems().remove(ii));
		}
	}

	public DBTime getDateCreated()
	{
		return m_dateCreated;
	}

	public DBTime getDateModified()
	{
		return m_dateModified;
	}

	public void setDateModified(DBTime dateModified)
	{
		m_dateModified = dateModified;
	}

	public void setModified()
	{
		// Every mutating method funnels through here to stamp the current time.
		DBTime dateModified = new DBTime();
		setDateModified(dateModified);
	}

	public DBTime getDateDeleted()
	{
		return m_dateDeleted;
	}

	public void setDeleted()
	{
		// The modified date is set to the same DBTime as the deleted date, and each item still in
		// the list is soft-deleted too.
		m_dateDeleted = new DBTime();
		setDateModified(m_dateDeleted);

		// Force any items to be deleted too

		for (MealItem item : m_mealItems)
		{
			item.setDeleted();
		}
	}

	public boolean isDeleted()
	{
		return (m_dateDeleted != null);
	}

	public void undoDeleted()
	{
		// Restores the meal and every item still in the list, and stamps a new modified date.
		m_dateDeleted = null;
		setModified();

		for (MealItem item : m_mealItems)
		{
			item.undoDeleted();
		}
	}

	public void sortMealItems()
	{
		// Uses MealItem's natural ordering; positions are not renumbered here.
		Collections.sort(m_mealItems);
	}

	public void reorderMealItems()
	{
		// Renumbers positions 0 to n-1 in current list order, soft-deleted items included, and
		// marks the meal modified.
		for (int ii = 0; ii < m_mealItems.size(); ++ii)
		{
			m_mealItems.get(ii).setPosition(ii);
		}

		setModified();
	}

	public boolean isOnShoppingList(Context context, boolean useCache)
	{
		// With useCache true, a stored answer is returned even if items changed since it was
		// computed.
		if (m_isOnShoppingList != null && useCache)
		{
			return m_isOnShoppingList.booleanValue();
		}
		else
		{
			m_isOnShoppingList = false;

			// Scans every item without stopping early; the result is true if any item is on a
			// shopping list.
			for (MealItem mealItem : m_mealItems)
			{
				if (mealItem.isOnShoppingList(context))
				{
					m_isOnShoppingList = true;
				}
			}

			return m_isOnShoppingList.booleanValue();
		}
	}


	public boolean isOnMakeList(Context context)
	{
		for (MealItem mealItem : m_mealItems)
		{
			if (mealItem.isOnMakeList(context))
			{
				return true;
			}
		}

		return false;
	}

	public boolean isLeftover()
	{
		for (MealItem mealItem : m_mealItems)
		{
			if (mealItem.isLeftover())
			{
				return true;
			}
		}

		return false;
	}

	public void toggleLeftover(Context context)
	{
		// Turn leftovers on if any item isn't a leftover yet, otherwise turn them off
		boolean turnLeftoversOn = false;

		for (MealItem mealItem : m_mealItems)
		{
			if (!mealItem.isLeftover())
			{
				turnLeftoversOn = true;
				break;
			}
		}

		for (MealItem mealItem : m_mealItems)
		{
			if (turnLeftoversOn)
			{
				if (mealItem.getLeftovers(context).size() == 0)
				{
					mealItem.setLeftover(true);
				}
			}
			else
			{
				mealItem.setLeftover(false);
			}
		}

		setModified();
	}

	// Creates a new meal with all the same meal items but a new date

	public Meal createLeftover(DBTime mealDate)
	{
		// A null date gives today. Each item is duplicated under the new meal's id and linked back
		// to its source item, so the new meal's items are leftovers of this meal's items. Nothing
		// is saved.
		Meal meal = new Meal(getMealSlot(), mealDate);

		for (MealItem item : m_mealItems)
		{
			MealItem newItem = item.duplicate(meal.getId());
			newItem.setLeftover(item);
			meal.addMealItem(newItem);
		}

		return meal;
	}

	// Gets list of leftover meals for the meal

	public ArrayList<Meal> getLeftovers(Context context) {
		// Read from the database on every call, so results follow the last save rather than
		// unsaved changes.
		return ChefTapDBAdapter.getInstance(context).getLeftovers(this);
	}

	public void removeMealFromShoppingList(Context context)
	{
		// Does nothing, not even the collection reload, when the meal has no items.
		if (m_mealItems.size() > 0)
		{
			ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);

			for (MealItem item : m_mealItems)
			{
				ArrayList<String> listIds = item.getShoppingListIds(context);
				if (listIds.size() > 0)
				{
					GroceryList list = null;
					for (String listId : listIds)
					{
						// Only consecutive equal ids (ignoring case) reuse the loaded list; any
						// other id loads again.
						if (list == null || !list.getId().equalsIgnoreCase(listId))
						{
							// Avoid re-lookup
							list = dbAdapter.getGroceryList(listId, false);
						}

						// Each removal is scoped by this meal's id, so the same recipe, menu or
						// product added for another meal stays on the list.
						switch (item.getType())
						{
							case Menu:
							{
								list.removeFoodMenu(context, item.getItemId(), getId());
							}
							break;

							case Recipe:
							{
								list.removeRecipeIngredients(context, item.getItemId(), getId());
							}
							break;

							case Product:
							{
								list.removeProduct(context, item.getItemId(), getId());
							}
							break;

							default:
							{
							}
							break;
						}
					}
				}

			}

			// Reloads the shared grocery list collection so it reflects the removals made through
			// the adapter.
			GroceryListCollection.reloadInstance(context);
		}
	}


	public void deleteMealItem(String itemId)
	{
		for (MealItem item : m_mealItems)
		{
			// Matches either the meal item's own id or the id of the recipe, menu or product it
			// points to, so every item pointing at the same recipe is soft-deleted.
			if (item.getId().equalsIgnoreCase(itemId) || item.getItemId().equalsIgnoreCase(itemId))
			{
				item.setDeleted();
			}
		}

		// Deleted items stay in the list, so renumbering still counts them.
		reorderMealItems();
	}


	public MealItem deleteMealItem(MealItem mealItem)
	{
		MealItem deleteMe = mealItem;

		for (MealItem item : m_mealItems)
		{
			// Matches by referenced item id; the last match in the list wins.
			if (item.getItemId().equals(mealItem.getItemId()))
			{
				// Found it.  Use the item that is on the list.
				deleteMe = item;
			}
		}

		// When nothing matched, the passed item itself is marked deleted; either way it stays in
		// the list until purgeDeleted.
		deleteMe.setDeleted();

		reorderMealItems();

		return deleteMe;
	}

	public MealItem undoDeleteMealItem(MealItem mealItem)
	{
		// The item is appended and then renumbered, so it ends in the last position.
		mealItem.undoDeleted();

		m_mealItems.add(mealItem);
		setModified();
		reorderMealItems();

		return mealItem;
	}

	public void purgeDeleted()
	{
		// Runs backward so each removal does not shift indices still to be visited.
		for (int ii = m_mealItems.size() - 1; ii >= 0; --ii)
		{
			MealItem item = m_mealItems.get(ii);
			if (item.getDateDeleted() != null)
			{
				m_mealItems.remove(ii);
			}
		}
	}

	public Meal sanityCheck(Context context)
	{
		boolean saveMeal = false;

		// An item whose name is null, or whose getName throws, is soft-deleted.
		for (int ii = m_mealItems.size() - 1; ii > -1; --ii)
		{
			MealItem item = m_mealItems.get(ii);

			String itemName = null;
			try
			{
				itemName = item.getName(context);
			}
			catch (Throwable th)
			{
				// Ignored; an item without a name gets deleted below
			}

			if (itemName == null)
			{
				item.setDeleted();
				saveMeal = true;
			}
		}

		// The save must come before purgeDeleted so the database receives the deleted dates;
		// purging first would drop the items from memory without recording them.
		if (saveMeal)
		{
			ChefTapDBAdapter.getInstance(context).saveMeal(this);
			purgeDeleted();
		}

		return this;
	}

	public Meal duplicate()
	{
		// Keeps this meal's slot and date, unlike copy, which uses today. Items are duplicated
		// with this meal's id, but addMealItem then re-parents them to the new meal.
		Meal newMeal = new Meal(getMealSlot(), getMealDate());
		newMeal.setNotes(getNotes());

		for (MealItem item : m_mealItems)
		{
			newMeal.addMealItem(item.duplicate(getId()));
		}

		return newMeal;
	}

	@Override
	public int compareTo(Meal other)
	{
		int compare;

		// Orders by day first; the slot position breaks ties only when both meals have a slot.
		compare = getMealDate().compareDate(other.getMealDate());

		if (compare == 0 && m_mealSlot != null && other.getMealSlot() != null)
		{
			// Example: same day with slot positions 2 and 0 gives 2, so this meal sorts after the
			// other.
			compare = m_mealSlot.getPosition() - other.getMealSlot().getPosition();
		}

		// Result:
		//		< 0 : other is greater than me
		//		  0 : we are equal
		//		> 0 : I am greater than other

		return compare;
	}

	/**
	 * Uses the same keys the JSON constructor reads. A null slot id passed to org.json put removes
	 * the key, which the constructor handles through its has() check.
	 */
	public JSONObject toJson() throws JSONException
	{
		JSONObject json = new JSONObject();

		json.put("id"			, getId());
		json.put("meal_slot_id"	, getMealSlotId());
		json.put("meal_date"	, getMealDate().getWpTime());
		json.put("notes"        , getNotes());

		json.put("meal_items"   , MealItem.toJson(getMealItems()));

		json.put("date_created" , getDateCreated().getWpTime());
		json.put("date_modified", getDateModified().getWpTime());

		if (getDateDeleted() != null)
		{
			json.put("date_deleted", getDateDeleted().getWpTime());
		}

		return json;
	}


	static public JSONArray toJson(ArrayList<Meal> meals) throws JSONException
	{
		JSONArray jsonMeals = new JSONArray();

		for (Meal meal : meals)
		{
			jsonMeals.put(meal.toJson());
		}

		return jsonMeals;
	}


	public void handleSlotChange(Context context, MealSlot newSlot, MergeListener listener)
	{
		// The check reports back through a callback, so the move happens only if and when the plan
		// feature is available; otherwise nothing changes.
		ProFeatureManager.isAvailable(ProFeatureManager.Type.PLAN, context, "MealAddEditActivity", new ProFeatureManager.ProFeatureResult()
		{
			@Override
			public void result(boolean isAvailable)
			{
				if (isAvailable)
				{
					// Optimization if they are the same don't do anything
					if (getMealSlotId().equalsIgnoreCase(newSlot.getId()))
					{
						return;
					}

					ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
					// Looks up the meal already in the new slot on the same day; it may be null,
					// which mergeMeals treats as an empty spot.
					Meal otherMeal = dbAdapter.getMeal(newSlot.getId(), getMealDate());
					mergeMeals(context, otherMeal, newSlot, null, LeftoverStrategy.Ask, listener);
				}
			}
		});

	}

	public void handleDateChange(Context context, DBTime planDate, MergeListener listener)
	{
		if (getMealDate().equals(planDate))
		{
			return;
		}

		ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
		// Looks up the meal in the same slot on the new date as the merge target.
		Meal otherMeal = dbAdapter.getMeal(getMealSlotId(), planDate);
		mergeMeals(context, otherMeal, null, planDate, LeftoverStrategy.Ask, listener);
	}


	public boolean canChangeToDate(Context context, DBTime newTime)
	{
		// Find all leftovers in the meal

		for (MealItem item : m_mealItems)
		{
			// Only leftover items whose parent item and parent meal can be found are checked.
			if (item.isLeftover() && item.getLeftoverParentId() != null)
			{
				Meal leftoverMeal = item.getLeftoverParentMeal(context);
				if (leftoverMeal != null)
				{
					// Example: a parent meal on Monday dinner blocks moving this meal to Sunday or
					// to Monday dinner, but allows Monday lunch.
					if (newTime.before(leftoverMeal.getMealDate()))
					{
						// The leftover can't be moved before its parent meal
						return false;
					}
					else if (newTime.isSameDate(leftoverMeal.getMealDate()))
					{
						if (getMealSlotId().equals(leftoverMeal.getMealSlotId()))
						{
							// The date is being changed to the same date and slot as the parent
							return false;
						}
					}
				}
			}
		}

		return true;
	}


	/**
	 * Call with targetMeal as the meal already at the destination (or null), and newSlot or
	 * newTime for whatever is changing. A target whose items are leftovers of this meal's items,
	 * or their parents, is treated as absent.
	 */
	public void mergeMeals(Context context, Meal targetMeal, MealSlot newSlot, DBTime newTime, LeftoverStrategy strategy, MergeListener listener)
	{
		// See if there is a meal there that can be merged with
		Meal otherMeal = isConflict(targetMeal) ? null : targetMeal;

		// If there are leftovers and we're changing dates, then we need to deal with them.
		//	Special case: the strategy is to not do anything with leftovers

		if (strategy != LeftoverStrategy.NoAction && getLeftovers(context).size() > 0)
		{
			// Leftover handling only runs for date changes; a slot-only change goes straight to
			// the merge below.
			if (newTime != null)
			{
				// Example: moving from the 10th to the 12th gives two days of milliseconds,
				// 172,800,000, which every shift then adds to each leftover's date.
				long changeInMillis = newTime.getMillis() - getMealDate().getMillis();

				// If they asked to shift or delete them, then do it.
				if (strategy == LeftoverStrategy.Shift)
				{
					// Shift and Delete act at once and then re-enter with NoAction, so the second
					// pass skips this block and does the merge.
					shiftLeftovers(context, changeInMillis);
					mergeMeals(context, otherMeal, newSlot, newTime, LeftoverStrategy.NoAction, listener);
					return; // Reprocess!!
				}
				else if (strategy == LeftoverStrategy.Delete)
				{
					deleteLeftoversBefore(context, newTime);
					mergeMeals(context, otherMeal, newSlot, newTime, LeftoverStrategy.NoAction, listener);
					return; // Reprocess!!
				}

				ArrayList<Meal> leftovers = getLeftovers(context);
				// Moving later: if any leftover now falls on or before the new date, the user must
				// shift or delete; otherwise shifting is optional.
				if (getMealDate().before(newTime))
				{
					// Scan to see if any of the leftovers are before the new date.  If so,
					// then we have to do something with them.

					boolean anyLeftoversBeforeNewDate = false;
					for (Meal leftover : leftovers)
					{
						if (leftover.getMealDate().before(newTime) || leftover.getMealDate().isSameDate(newTime))
						{
							anyLeftoversBeforeNewDate = true;
							break;
						}
					}

					if (anyLeftoversBeforeNewDate)
					{
						// The movement of date will mean that all, or some, of the leftovers will need to be
						// moved or deleted.

						ArrayList<Runnable> leftoverActions = new ArrayList<>();
						ArrayList<String> leftoverLabels = new ArrayList<>();

						DBTime planDate = getMealDate();
						// Sets the day count shown in the label; the int cast drops any fraction.
						double days = planDate.getSpanDays(newTime);
						if (days == 1.0)
						{
							leftoverLabels.add(context.getString(R.string.shift_leftovers_one_day));
						}
						else
						{
							leftoverLabels.add(context.getString(R.string.shift_leftovers_x_days, (int)days));
						}

						leftoverActions.add(() ->
						{
							shiftLeftovers(context, changeInMillis);
							mergeMeals(context, otherMeal, newSlot, newTime, LeftoverStrategy.NoAction, listener);
						});

						// The label shows the day after the new date because deleteLeftoversBefore
						// removes leftovers on or before the new date.
						leftoverLabels.add(context.getString(R.string.delete_leftovers_before_x, new DBTime(newTime.getMillisPlus(DateUtils.DAY_IN_MILLIS)).getUserDate()));

						leftoverActions.add(() ->
						{
							deleteLeftoversBefore(context, newTime);
							mergeMeals(context, otherMeal, newSlot, newTime, LeftoverStrategy.NoAction, listener);
						});

						leftoverLabels.add(context.getString(R.string.button_text_cancel));
						leftoverActions.add(() ->
						{
							// Do nothing
						});

						AlertMessageListDialog.show(context
							, context.getString(R.string.list_action_button_leftovers)
							, context.getString(R.string.merge_meal_leftovers_before, newTime.getUserDate())
							, leftoverLabels
							, (parent, view, position, id) ->
							{
								try
								{
									// Labels and actions are added in step, so a list position
									// maps to the action at the same index.
									Runnable action = leftoverActions.get(position);
									action.run();
								}
								catch(Throwable throwable)
								{
									Log.e(LOG_TAG, "Bad index for leftover dialog options!", throwable);
								}
							}
						);

						// The merge now continues only from a dialog choice; Cancel returns
						// without calling the listener.
						return;
					}
					else
					{
						// Ask if they want to move the leftovers too

						ArrayList<Runnable> leftoverActions = new ArrayList<>();
						ArrayList<String> leftoverLabels = new ArrayList<>();

						double days = getMealDate().getSpanDays(newTime);
						if (days == 1.0)
						{
							leftoverLabels.add(context.getString(R.string.shift_leftovers_one_day));
						}
						else
						{
							leftoverLabels.add(context.getString(R.string.shift_leftovers_x_days, (int)days));
						}

						leftoverActions.add(() ->
						{
							shiftLeftovers(context, changeInMillis);
							mergeMeals(context, otherMeal, newSlot, newTime, LeftoverStrategy.NoAction, listener);
						});

						leftoverLabels.add(context.getString(R.string.dont_move_leftovers));

						leftoverActions.add(() ->
						{
							mergeMeals(context, otherMeal, newSlot, newTime, LeftoverStrategy.NoAction, listener);
						});

						leftoverLabels.add(context.getString(R.string.button_text_cancel));
						leftoverActions.add(() ->
						{
							// Do nothing
						});

						AlertMessageListDialog.show(context
							, context.getString(R.string.list_action_button_leftovers)
							, context.getString(R.string.merge_meal_leftovers, newTime.getUserDate())
							, leftoverLabels
							, (parent, view, position, id) ->
							{
								try
								{
									Runnable action = leftoverActions.get(position);
									action.run();
								}
								catch(Throwable throwable)
								{
									Log.e(LOG_TAG, "Bad index for leftover dialog options!", throwable);
								}
							}
						);

						return;
					}
				}
				else if (getMealDate().after(newTime))
				{
					// The meal moves to an earlier date: ask whether to shift the leftovers back too

					ArrayList<Runnable> leftoverActions = new ArrayList<>();
					ArrayList<String> leftoverLabels = new ArrayList<>();

					// Same day-count label logic for a move to an earlier date.
					double days = getMealDate().getSpanDays(newTime);
					if (days == 1.0)
					{
						leftoverLabels.add(context.getString(R.string.shift_leftovers_back_one_day));
					}
					else
					{
						leftoverLabels.add(context.getString(R.string.shift_leftovers_back_x_days, (int)days));
					}

					leftoverActions.add(() ->
					{
						// Here the meal is merged first and the leftovers are shifted back only
						// afterwards, inside the wrapped listener, before the original listener is
						// called.
						mergeMeals(context, otherMeal, newSlot, newTime, LeftoverStrategy.NoAction, mergedMeal ->
						{
							shiftLeftovers(context, changeInMillis);
							listener.onMergedMeal(mergedMeal);
						});
					});

					leftoverLabels.add(context.getString(R.string.dont_move_leftovers));

					leftoverActions.add(() ->
					{
						mergeMeals(context, otherMeal, newSlot, newTime, LeftoverStrategy.NoAction, listener);
					});

					leftoverLabels.add(context.getString(R.string.button_text_cancel));
					leftoverActions.add(() ->
					{
						// Do nothing
					});

					AlertMessageListDialog.show(context
						, context.getString(R.string.list_action_button_leftovers)
						, context.getString(R.string.merge_meal_leftovers, newTime.getUserDate())
						, leftoverLabels
						, (parent, view, position, id) ->
						{
							try
							{
								Runnable action = leftoverActions.get(position);
								action.run();
							}
							catch(Throwable throwable)
							{
								Log.e(LOG_TAG, "Bad index for leftover dialog options!", throwable);
							}
						}
					);

					return;
				}
				else
				{
					// The date isn't actually being changed, so just continue on.
				}
			}
		}

		// Can merge

		if (otherMeal == null)
		{
			// There is no other meal, so there is nothing to merge
			if (newSlot != null)
			{
				// No meal at the destination: this meal just takes the new slot and date and is
				// saved.
				setMealSlot(newSlot);
			}
			if (newTime != null)
			{
				setMealDate(newTime);
			}

			ChefTapDBAdapter.getInstance(context).saveMeal(this);

			// No other merged meal
			listener.onMergedMeal(this);
		}
		else if (otherMeal.getMealItems().size() == 0)
		{
			// Change the meal slot and date
			// Delete the other meal
			// Run the callback into the current meal

			// Change slot and date of current meal
			if (newSlot != null)
			{
				// The destination meal is empty: this meal moves there and the empty meal is
				// soft-deleted and saved, so one meal remains in that slot and day.
				setMealSlot(newSlot);
			}
			if (newTime != null)
			{
				setMealDate(newTime);
			}

			ChefTapDBAdapter.getInstance(context).saveMeal(this);

			// Tell the other meal that it's deleted
			otherMeal.setDeleted();

			// Delete the other meal
			ChefTapDBAdapter.getInstance(context).saveMeal(otherMeal);

			// Run the callback into the current meal
			listener.onMergedMeal(this);
		}
		else if (strategy == LeftoverStrategy.Ask && getMealItems().size() > 0)
		{
			// Ask with items on both sides needs confirmation; Merge runs forceMergeMeals, and
			// Cancel gives the listener this meal unmoved and unsaved.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.meal_merge_title);
			MealSlot mealSlot = newSlot != null ? newSlot : getMealSlot();
			DBTime mealDate   = newTime != null ? newTime : getMealDate();
			builder.setMessage(context.getString(R.string.meal_merge_slot_date_body, mealSlot.getName(), mealDate.getUserDate()));

			builder.setPositiveButton("Merge", (dialog, which) ->
			{
				forceMergeMeals(context, otherMeal, listener);
			});

			builder.setNegativeButton(R.string.button_text_cancel, (dialog, which) ->
			{
				listener.onMergedMeal(this);
			});

			AlertDialog alert = builder.create();
			alert.requestWindowFeature(Window.FEATURE_NO_TITLE);
			alert.show();
		}
		else
		{
			// Any other strategy, or an empty source meal, merges without asking.
			forceMergeMeals(context, otherMeal, listener);
		}
	}

	private boolean isConflict(Meal meal)
	{
		// Return true if this meal will conflict with the meal items in this
		// meal.  This will be true if the meal has this meal as a leftover
		// or in the case this meal is a leftover and the other meal is its parent.

		if (meal == null)
		{
			// No meal at the destination means nothing to conflict with.
			return false;
		}

		ArrayList<MealItem> mealItems = meal.getMealItems();
		for (MealItem mealItem : mealItems)
		{
			if (isConflict(mealItem))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * True when the test item is a leftover of one of this meal's items, or one of this meal's
	 * items is a leftover of the test item; a null item never conflicts.
	 */
	private boolean isConflict(MealItem testItem)
	{
		if (testItem == null)
		{
			return false;
		}

		for (MealItem item : m_mealItems)
		{
			String itemId = testItem.getId();
			String testItemParentId = testItem.getLeftoverParentId();

			String myId = item.getId();
			String myParentId = item.getLeftoverParentId();

			if (testItemParentId != null && testItemParentId.equals(myId))
			{
				// test item is a leftover from the item in this Meal,
				// which means that they both are not able to exist in the
				// same meal.

				return true;
			}

			if (myParentId != null && myParentId.equals(itemId))
			{
				// test item is parent to an item in this meal, which
				// means they can't be in the same meal either.

				return true;
			}
		}

		return false;
	}

	private void forceMergeMeals(Context context, Meal otherMeal, MergeListener listener)
	{
		// Save the other meal and delete this one

		otherMeal.addAllMealItems(this);
		this.setDeleted();
		ChefTapDBAdapter.getInstance(context).saveMeal(this);

		// Save the updated (other) meal
		ChefTapDBAdapter.getInstance(context).saveMeal(otherMeal);

		listener.onMergedMeal(otherMeal);
	}

	private void shiftLeftovers(Context context, long offset)
	{
		// Leftovers are read from the database before the zero check, so a zero offset still costs
		// a query.
		ArrayList<Meal> leftovers = getLeftovers(context);

		if (offset == 0)
		{
			return;
		}
		else if (offset > 0)
		{
			// Moving forward: shift the last ones first so they don't run into the ones behind them
			Collections.reverse(leftovers);
		}

		for (Meal leftover : leftovers)
		{
			// Each leftover merges into whatever meal sits in its own slot on the shifted day,
			// with the Shift strategy, so its own leftovers move by the same offset in turn.
			DBTime newDate = new DBTime(leftover.getMealDate().getMillisPlus(offset));
			Meal otherMeal = ChefTapDBAdapter.getInstance(context).getMeal(leftover.getMealSlotId(), newDate);
			leftover.mergeMeals(context, otherMeal, null, newDate, LeftoverStrategy.Shift, meal ->
			{
				// Nothing to deal with
			});
		}
	}

	private void deleteLeftoversBefore(Context context, DBTime date)
	{
		ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
		ArrayList<Meal> leftovers = getLeftovers(context);
		for (Meal leftover : leftovers)
		{
			// Removes leftovers dated on or before the given date, together with their direct
			// leftovers, and saves each one.
			if (leftover.getMealDate().before(date) || leftover.getMealDate().isSameDate(date))
			{
				leftover.deleteLeftovers(context);
				leftover.setDeleted();
				dbAdapter.saveMeal(leftover);
			}
		}
	}

	/**
	 * Soft-deletes and saves this meal's direct leftovers only; it does not go further down the
	 * chain.
	 */
	private void deleteLeftovers(Context context)
	{
		ChefTapDBAdapter dbAdapter = ChefTapDBAdapter.getInstance(context);
		ArrayList<Meal> leftovers = getLeftovers(context);
		for (Meal leftover : leftovers)
		{
			leftover.setDeleted();
			dbAdapter.saveMeal(leftover);
		}
	}
}
