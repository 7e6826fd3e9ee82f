package com.tormedor.cheftap.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.FoodMenuItem;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealItem;
import com.tormedor.cheftap.models.MealPlanning.MealSlot;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.utils.DBTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Interface to the recipe database
 *
 */
public class ChefTapDBAdapter {

	/**
	 * Shared monitor for every database call in this class. Java monitors are reentrant, so a
	 * method holding it can call others that lock it again, such as editTag calling editTag or
	 * getFoodMenusWithItemId calling getFoodMenu.
	 */
	public static final Object[] dbLock = new Object[0];
	private Context m_context;

	private SQLiteDatabase m_db;

	public void editTag(Tag tag) {
		synchronized(dbLock) {
			checkOpen();
			m_db.execSQL("UPDATE tags SET tag_text=?, date_modified=? WHERE id=?",
					new Object[] { tag.getTagText(), new DBTime().getDBTime(), tag.getId() });
			notifyTagChange(tag);

			// Sent while the lock is held. sendBroadcast only queues the intent, so receivers run
			// later and never inside this lock.
			Intent intent = new Intent("com.tormedor.cheftap.config_changed");
			m_context.sendBroadcast(intent);
		}
	}

	public void editTag(Tag oldTag, Tag newTag) {
		synchronized(dbLock) {
			checkOpen();
			// An unchanged id is a plain text edit. Otherwise the tag row is re-keyed and every
			// recipe link moved to the new id.
			if (oldTag.getId().equals(newTag.getId())) {
				editTag(newTag);
			} else {
				m_db.execSQL("UPDATE tags SET tag_text=?, id=?, date_modified=? WHERE id=?",
						new Object[] { newTag.getTagText(), newTag.getId(), new DBTime().getDBTime(), oldTag.getId() });
				// Links must move before notifyTagChange runs, because it finds recipes by the new
				// id. Run earlier, it would find none.
				m_db.execSQL("UPDATE recipe_tags SET tag_id=? WHERE tag_id=?",
						new Object[] { newTag.getId(), oldTag.getId() });
				notifyTagChange(newTag);

				Intent intent = new Intent("com.tormedor.cheftap.config_changed");
				m_context.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Force a resave of all recipes with this tag
	 *
	 * @param tag
	 */
	private void notifyTagChange(Tag tag) {
		synchronized(dbLock) {
			// Resave each recipe with this tag
			ArrayList<String> categories = new ArrayList<String>();
			categories.add(tag.getId());
			// With a single category, the AND query returns exactly the recipes that carry this
			// tag.
			ArrayList<RecipeListItem> items = getRecipeListByAndCategory(categories);
			for (RecipeListItem item : items) {
				// Items without a loaded recipe are skipped rather than resaved.
				if (item.getRecipe() != null) {
					saveRecipeMeta(item.getRecipe(), false);
				}
			}
		}
	}

	public void deleteTag(Tag tag) {
		synchronized(dbLock) {
			checkOpen();
			ArrayList<String> categories = new ArrayList<String>();
			categories.add(tag.getId());
			// Recipes are resaved while their recipe_tags rows still exist. After the DELETE
			// below, this lookup would find nothing.
			ArrayList<RecipeListItem> items = getRecipeListByOrCategory(categories);
			for (RecipeListItem item : items) {
				saveRecipeMeta(item.getRecipe(), true);
			}

			m_db.execSQL("DELETE FROM recipe_tags WHERE tag_id = ?", new Object[] { tag.getId() });
			// Soft delete: the tag row stays with date_deleted set. Only permantlyDeleteTag
			// removes the row.
			m_db.execSQL("UPDATE tags SET date_deleted=?, date_modified=? WHERE id = ?",
					new Object[] { new DBTime().getDBTime(), new DBTime().getDBTime(), tag.getId() });

			Intent intent = new Intent("com.tormedor.cheftap.config_changed");
			m_context.sendBroadcast(intent);
		}
	}

	/**
	 * Permanently delete the tag
	 *
	 * @param tag
	 */
	public void permantlyDeleteTag(Tag tag) {
		// Unlinks and resaves recipes first, then drops the row. The lock is released between the
		// two steps.
		deleteTag(tag);
		synchronized(dbLock) {
			checkOpen();
			m_db.execSQL("DELETE FROM tags WHERE id=?", new Object[] { tag.getId() });
		}
	}

	public void deleteTags(String recipeId) {
		synchronized(dbLock) {
			checkOpen();
			m_db.execSQL("DELETE FROM recipe_tags WHERE recipe_id = ?", new Object[] { recipeId });
		}
	}

	/**
	 * Get the ids of a recipe recorded as being related
	 *
	 * @param recipeId
	 * @return
	 */
	public ArrayList<String> getRelatedRecipeIds(final String recipeId) {
		final ArrayList<String> relatedIds = new ArrayList<String>();

		synchronized(dbLock) {
			checkOpen();
			final Cursor c = m_db.rawQuery(
					"SELECT related_recipe_id FROM related_recipes WHERE recipe_id = ?",
					new String[]{recipeId});
			if (c.moveToFirst()) {
				do {
					// Ids come back in whatever order SQLite returns them; no ORDER BY is applied.
					relatedIds.add(c.getString(0));
				} while (c.moveToNext());
			}
			c.close();
		}

		return relatedIds;
	}

	/**
	 * Save the recorded ids as being related for a recipe.
	 * Replaces all previous saved related recipes ids
	 *
	 * @param recipeId
	 * @param relatedRecipeIds
	 */
	public void saveRelatedRecipes(final String recipeId, ArrayList<String> relatedRecipeIds) {
		synchronized(dbLock) {
			checkOpen();
			// An empty list clears all related ids for the recipe. Duplicate ids in the list are
			// inserted as duplicate rows.
			m_db.execSQL("DELETE FROM related_recipes WHERE recipe_id = ?", new Object[]{recipeId});
			for (String related_id : relatedRecipeIds) {
				m_db.execSQL("INSERT INTO related_recipes(recipe_id, related_recipe_id) VALUES(?,?)",
						new Object[]{recipeId, related_id});
			}
		}
	}

	/**
	 * Get the food menu
	 *
	 * @param id
	 * @return
	 */
	public FoodMenu getFoodMenu(String id) {
		FoodMenu foodMenu = null;
		synchronized(dbLock) {
			checkOpen();
			Cursor c = m_db.rawQuery("SELECT * FROM food_menus WHERE id=?", new String[]{id});
			if (c.moveToFirst()) {
				do {
					// If several rows share the id, the last row read wins.
					foodMenu = new FoodMenu(c, this);
				} while(c.moveToNext());
			}
			c.close();
		}
		// A menu flagged dirty while being loaded is written back at once. This happens outside
		// the lock, and saveFoodMenu takes the lock itself.
		if (foodMenu != null && foodMenu.isDirty()) {
			saveFoodMenu(foodMenu);
		}
		return foodMenu;
	}

	public ArrayList<FoodMenu> getFoodMenus(boolean isIncludingDeleted) {
		ArrayList<FoodMenu> foodMenus = new ArrayList<FoodMenu>();
		synchronized(dbLock) {
			checkOpen();
			String selectStatement = "SELECT* FROM food_menus";
			if (!isIncludingDeleted) {
				// ORDER BY is only added here, so including deleted menus returns them in
				// unspecified order.
				selectStatement += " WHERE date_deleted IS NULL ORDER BY ordinal";
			}
			Cursor c = m_db.rawQuery(selectStatement, new String[0]);
			if (c.moveToFirst()) {
				do {
					FoodMenu foodMenu = new FoodMenu(c, this);
					foodMenus.add(foodMenu);
					if (foodMenu.isDirty()) {
						// Saving while the cursor is still open is allowed because the lock is
						// reentrant.
						saveFoodMenu(foodMenu);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		return foodMenus;
	}

	/**
	 * Save a food menu
	 *
	 * @param foodMenu
	 */
	public void saveFoodMenu(FoodMenu foodMenu) {
		synchronized(dbLock) {
			checkOpen();
			saveFoodMenuInternal(foodMenu);
		}
	}

	/**
	 * Save a list of food menus
	 *
	 * @param foodMenus
	 */
	public void saveFoodMenus(List<FoodMenu> foodMenus) {
		synchronized(dbLock) {
			checkOpen();
			for (FoodMenu foodMenu : foodMenus) {
				saveFoodMenuInternal(foodMenu);
			}
		}
	}

	/**
	 * Save a food menu without touching locks
	 *
	 * @param foodMenu
	 */
	private void saveFoodMenuInternal(FoodMenu foodMenu) {
		ContentValues values = new ContentValues();
		values.put("id", foodMenu.getId());
		values.put("name", foodMenu.getName());
		values.put("ordinal", foodMenu.getOrdinal());
		values.put("last_meal_slot", foodMenu.getLastMealSlotId());
		values.put("date_added", foodMenu.getDateCreated().getDBTime());
		values.put("date_modified", foodMenu.getDateModified().getDBTime());
		if (foodMenu.getDateDeleted() != null) {
			values.put("date_deleted", foodMenu.getDateDeleted().getDBTime());
		} else {
			values.putNull("date_deleted");
		}

		// Upsert: insert only when no row with this id exists yet.
		int rowsAffected = m_db.update("food_menus", values, "id=?", new String[] { foodMenu.getId() } );
		if (rowsAffected == 0) {
			m_db.insert("food_menus", null, values);
		}

		// Also save all the menu items
		for (FoodMenuItem menuItem : foodMenu.getItems()) {
			saveFoodMenuItem(menuItem);
		}

		// Cleared only after the menu and all its items have been written.
		foodMenu.setDirty(false);
	}

	/**
	 * Get the menu items
	 *
	 * @param menuId
	 *
	 * @return
	 */
	public ArrayList<FoodMenuItem> getFoodMenuItems(String menuId) {
		ArrayList<FoodMenuItem> foodMenuItems = new ArrayList<FoodMenuItem>();
		synchronized(dbLock) {
			checkOpen();
			Cursor c = m_db.rawQuery("SELECT * FROM food_menu_items WHERE menu_id=? and date_deleted IS NULL ORDER BY position", new String[]{menuId});
			if (c.moveToFirst()) {
				do {
					FoodMenuItem menuItem = new FoodMenuItem(c);
					foodMenuItems.add(menuItem);
				} while (c.moveToNext());
			}
			c.close();
		}
		return foodMenuItems;
	}

	/**
	 * Save the food menu item
	 *
	 * @param foodMenuItem
	 */
	public void saveFoodMenuItem(FoodMenuItem foodMenuItem) {
		synchronized(dbLock) {
			checkOpen();

			ContentValues values = new ContentValues();
			values.put("id", foodMenuItem.getId());
			values.put("menu_id", foodMenuItem.getMenuId());
			// Stored as the enum ordinal, so reordering the enum's constants changes the meaning
			// of rows already saved.
			values.put("item_type", foodMenuItem.getType().ordinal());
			values.put("item_id", foodMenuItem.getItemId());
			values.put("position", foodMenuItem.getPosition());
			values.put("date_added", foodMenuItem.getDateCreated().getDBTime());
			values.put("date_modified", foodMenuItem.getDateModified().getDBTime());
			if (foodMenuItem.getDateDeleted() != null) {
				values.put("date_deleted", foodMenuItem.getDateDeleted().getDBTime());
			} else {
				values.putNull("date_deleted");
			}

			int rowsAffected = m_db.update("food_menu_items", values, "id=?", new String[]{foodMenuItem.getId()});
			if (rowsAffected == 0) {
				m_db.insert("food_menu_items", null, values);
			}
		}
	}

	/**
	 * Get suggested list of food menus given a query
	 * @param sQuery
	 * @return
	 */
	public ArrayList<FoodMenu> getFoodMenuSuggestions(String sQuery) {
		// A blank or whitespace-only query returns every non-deleted menu, unfiltered.
		String sQueryLowerCase = sQuery.trim().toLowerCase();
		ArrayList<FoodMenu> allFoodMenus = getFoodMenus(false);

		// Short-circuit
		if (TextUtils.isEmpty(sQueryLowerCase)) {
			return allFoodMenus;
		}

		// Find the matching food menus
		ArrayList<FoodMenu> orderedFoodMenus = new ArrayList<FoodMenu>();
		ArrayList<FoodMenu> foodMenusByName = new ArrayList<FoodMenu>();
		// Walks backwards so remove(i) never shifts an index still to be visited. As a result,
		// matches come out in reverse ordinal order: menus A, B, C all matching give C, B, A.
		for (int i = allFoodMenus.size() - 1; i > -1; --i) {
			FoodMenu menuItem = allFoodMenus.get(i);
			if (menuItem.getName().toLowerCase().contains(sQueryLowerCase)) {
				foodMenusByName.add(allFoodMenus.remove(i));
			}
		}

		// Break the results into what we'll search based on
		ArrayList<Object[]> searchResults = new ArrayList<Object[]>();
		ArrayList<String> nameExactResults = new ArrayList<String>();
		ArrayList<String> favoriteExactResults = new ArrayList<String>();
		ArrayList<String> remainingExactResults = new ArrayList<String>();

		synchronized (dbLock) {

			// Query recipe ids using our search index
			checkOpen();
			String query = "SELECT recipe_id, rowid as _id,"
					+ " title as suggest_text_1, snippet(search, '[', ']', '...') as suggest_text_2,"
					+ " rowid as suggest_intent_data_id"
					+ " FROM search WHERE text MATCH ? LIMIT 50";
			// The trailing "*" makes the full-text MATCH a prefix match. Results are capped at 50.
			Cursor c = m_db.rawQuery(query, new String[] { sQueryLowerCase + "*" });
			if (c.moveToFirst()) {
				do {
					// Columns: recipe_id, rowid, title, snippet, rowid.
					final Object[] displayAttrs = { c.getString(0), c.getInt(1), c.getString(2),
							c.getString(3), c.getInt(4) };
					searchResults.add(displayAttrs);
				} while (c.moveToNext());
			}
			c.close();
		}

		// Prioritize ones which match exactly
		for (Object[] displayAttrs : searchResults) {
			// Recipe name
			String recipe_name = (String)displayAttrs[2];
			String recipe_name_lower = recipe_name.toLowerCase();
			boolean is_name_exact = recipe_name_lower.contains(sQueryLowerCase);

			// Search hits whose recipe cannot be loaded are ignored.
			Recipe recipeNoItems = getRecipeNoItems((String)displayAttrs[0], true);
			if (recipeNoItems != null) {
				boolean is_favorite = recipeNoItems.isFavorite();

				// A name match outranks favourite status, so a matching favourite lands in the
				// name tier.
				if (is_name_exact && is_favorite) {
					nameExactResults.add(recipeNoItems.getId(m_context));
				} else if (is_name_exact) {
					nameExactResults.add(recipeNoItems.getId(m_context));
				} else if (is_favorite) {
					favoriteExactResults.add(recipeNoItems.getId(m_context));
				} else {
					remainingExactResults.add(recipeNoItems.getId(m_context));
				}
			}
		}

		// Match food menus for each item by quality
		for (int i = allFoodMenus.size() - 1; i > -1; --i) {
			FoodMenu foodMenu = allFoodMenus.get(i);
			boolean isFound = false;

			// Find exact recipe name matches
			for (String itemId : nameExactResults) {
				if (foodMenu.hasItem(itemId)) {
					orderedFoodMenus.add(allFoodMenus.remove(i));
					isFound = true;
					break;
				}
			}
			if (isFound) {
				continue;
			}

			// Find favorite recipes matches
			for (String itemId : favoriteExactResults) {
				if (foodMenu.hasItem(itemId)) {
					orderedFoodMenus.add(allFoodMenus.remove(i));
					isFound = true;
					break;
				}
			}
			if (isFound) {
				continue;
			}

			// Find remaining recipe matches
			for (String itemId : remainingExactResults) {
				if (foodMenu.hasItem(itemId)) {
					orderedFoodMenus.add(allFoodMenus.remove(i));
					break;
				}
			}
		}

		// Now see if the products match an item in the list menu
		ArrayList<FoodMenu> productResults = new ArrayList<FoodMenu>();
		// Last pass: menus holding a product that matches the query, only among menus not already
		// taken.
		ArrayList<Product> productSuggestions = getProductSuggestions(sQueryLowerCase);
		for (int i = allFoodMenus.size() - 1; i > -1; --i) {
			for (Product product : productSuggestions) {
				FoodMenu foodMenu = allFoodMenus.get(i);
				if (foodMenu.hasItem(product.getId())) {
					productResults.add(allFoodMenus.remove(i));
					break;
				}
			}
		}

		// Result order: menu-name matches, then recipe matches, then product matches. Menus
		// matching none of these are left out.
		ArrayList<FoodMenu> returnedFoodMenus = new ArrayList<FoodMenu>();
		returnedFoodMenus.addAll(foodMenusByName);
		returnedFoodMenus.addAll(orderedFoodMenus);
		returnedFoodMenus.addAll(productResults);
		return returnedFoodMenus;
	}

	/**
	 * Get the list of food menus containing the item
	 *
	 * @param itemId
	 * @return
	 */
	public ArrayList<FoodMenu> getFoodMenusWithItemId(String itemId) {
		final ArrayList<FoodMenu> foodMenus = new ArrayList<FoodMenu>();
		synchronized(dbLock) {
			checkOpen();
			Cursor c = m_db.rawQuery("SELECT menu_id FROM food_menu_items WHERE date_deleted IS NULL AND item_id=?", new String[] { itemId });
			if (c.moveToFirst()) {
				do {
					String menuId = c.getString(0);
					// Also writes back dirty menus. A menu containing the item in several live
					// rows is added once per row.
					FoodMenu foodMenu = getFoodMenu(menuId);
					if (foodMenu != null) {
						foodMenus.add(foodMenu);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		return foodMenus;
	}

	/**
	 * Check to see if the food menu item has been added in a meal plan in the future
	 *
	 * @param item
	 * @return
	 */
	public boolean isFoodMenuItemPlanned(FoodMenuItem item) {
		synchronized(dbLock) {
			final String dbStartToday = new DBTime().getDateStart().getDBTime();
			Cursor c;
			// Matches meal items pointing at the item itself or at its whole menu. Only meals
			// dated after the start of today count. Dates are compared as the stored DBTime
			// strings.
			c = m_db.rawQuery("SELECT * FROM meal_items WHERE date_deleted IS NULL" +
					" AND (item_id=? OR item_id=?) AND meal_id IN (SELECT id FROM meals" +
					" WHERE date_deleted IS NULL AND meal_date > ?)",
					new String[] { item.getItemId(), item.getMenuId(), dbStartToday });
			boolean isFound = c.moveToFirst();
			c.close();
			return isFound;
		}
	}

	/**
	 * Get a list of all the meal slots
	 *
	 * @return
	 */
	public ArrayList<MealSlot> getMealSlots(boolean is_included_deleted) {
		final ArrayList<MealSlot> mealSlots = new ArrayList<MealSlot>();

		synchronized(dbLock) {
			checkOpen();

			// Query the database
			Cursor c = null;
			String sQuery = "SELECT * FROM meal_slots";
			if (!is_included_deleted) {
				sQuery += " WHERE date_deleted IS NULL";
			}
			sQuery += " ORDER BY position";
			// A failed query is taken to mean the table is missing, so it is created. The list
			// then stays empty and the defaults below are written.
			try {
				c = m_db.rawQuery(sQuery, new String[0]);
				if (c.moveToFirst()) {
					do {
						MealSlot mealSlot = new MealSlot(c);
						mealSlots.add(mealSlot);
					} while (c.moveToNext());
				}
				c.close();
			} catch (Throwable ex) {
				Log.e("ChefTapDBAdapter", "Unable to query the meal_slot table", ex);
				try {
					// Create the table
					String sCreateTable = "CREATE TABLE meal_slots("
							+ "id TEXT, "
							+ "name TEXT, "
							+ "position NUMERIC, "
							+ "color NUMERIC, "
							+ "date_deleted TEXT, "
							+ "date_modified TEXT, "
							+ "date_added TEXT"
							+ ");";
					m_db.execSQL(sCreateTable);
				} catch (Throwable ex2) {
					Log.e("ChefTapDBAdapter", "Unable to create the meal_slots table!", ex2);
					// If creation fails too, an empty list is returned and no defaults are
					// written.
					return mealSlots;
				}
			}
		}

		// Create defaults if required
		if (mealSlots.size() == 0) {
			MealSlot breakfastSlot = new MealSlot("Breakfast");
			breakfastSlot.setPosition(0);
			saveMealSlot(breakfastSlot);
			mealSlots.add(breakfastSlot);

			MealSlot lunchSlot = new MealSlot("Lunch");
			lunchSlot.setPosition(1);
			saveMealSlot(lunchSlot);
			mealSlots.add(lunchSlot);

			MealSlot dinnerSlot = new MealSlot("Dinner");
			dinnerSlot.setPosition(2);
			saveMealSlot(dinnerSlot);
			mealSlots.add(dinnerSlot);
		}

		return mealSlots;
	}

	/**
	 * Get a list of meals with the meal item
	 *
	 * @param mealItemId
	 * @return
	 */
	public ArrayList<Meal> getMealsWithItemId(String mealItemId) {
		ArrayList<Meal> meals = new ArrayList<Meal>();
		synchronized(dbLock) {
			checkOpen();
			Cursor c = m_db.rawQuery("SELECT meal_id FROM meal_items WHERE item_id=? AND date_deleted IS NULL ORDER BY position", new String[] { mealItemId });
			if (c.moveToFirst()) {
				do {
					// getMeal does not filter on date_deleted, so a soft-deleted meal can appear
					// here.
					Meal meal = getMeal(c.getString(0));
					meals.add(meal);
				} while (c.moveToNext());
			}
			c.close();
		}
		return meals;
	}

	/**
	 * Save the meal slots
	 *
	 * @param mealSlots
	 */
	public void saveMealSlots(ArrayList<MealSlot> mealSlots) {
		synchronized(dbLock) {
			checkOpen();

			// The table is wiped first, so slots missing from the list are removed for good. Each
			// update below then matches only a slot saved earlier in the same list.
			m_db.execSQL("DELETE FROM meal_slots");

			for (MealSlot mealSlot : mealSlots) {
				ContentValues values = new ContentValues();
				values.put("id", mealSlot.getId());
				values.put("name", mealSlot.getName());
				values.put("position", mealSlot.getPosition());
				values.put("color", mealSlot.getColor());
				// When null, date_deleted is left out of the values. An update then keeps whatever
				// value is stored, and an insert leaves the column NULL.
				if (mealSlot.getDateDeleted() != null) {
					values.put("date_deleted", mealSlot.getDateDeleted().getDBTime());
				}
				values.put("date_modified", mealSlot.getDateModified().getDBTime());
				values.put("date_added", mealSlot.getDateCreated().getDBTime());

				int rowsAffected = m_db.update("meal_slots", values, "id=?", new String[]{mealSlot.getId()});
				if (rowsAffected == 0) {
					m_db.insert("meal_slots", null, values);
				}
			}
		}
	}

	/**
	 * Save a meal slot
	 *
	 * @param mealSlot
	 */
	public void saveMealSlot(MealSlot mealSlot) {
		synchronized (dbLock) {
			checkOpen();

			ContentValues values = new ContentValues();
			values.put("id", mealSlot.getId());
			values.put("name", mealSlot.getName());
			values.put("position", mealSlot.getPosition());
			values.put("color", mealSlot.getColor());
			if (mealSlot.getDateDeleted() != null) {
				values.put("date_deleted", mealSlot.getDateDeleted().getDBTime());
			}
			values.put("date_modified", mealSlot.getDateModified().getDBTime());
			values.put("date_added", mealSlot.getDateCreated().getDBTime());

			int rowsAffected = m_db.update("meal_slots", values, "id=?", new String[]{mealSlot.getId()});
			if (rowsAffected == 0) {
				m_db.insert("meal_slots", null, values);
			}
		}
	}

	/**
	 * Get meal slot for id
	 *
	 * @return
	 */
	public MealSlot getMealSlot(String mealSlotId) {
		// A null id returns null without querying.
		if (mealSlotId == null) {
			return null;
		}
		MealSlot mealSlot = null;
		synchronized(dbLock) {
			checkOpen();
			final Cursor c = m_db.rawQuery("SELECT * FROM meal_slots WHERE id=?", new String[] { mealSlotId });
			if (c.moveToFirst()) {
				mealSlot = new MealSlot(c);
			}
			c.close();
		}
		return mealSlot;
	}

	/**
	 * Get the meal slot for the next meal which hasn't got any items yet
	 * @return
	 */
	public MealSlot getNextMealSlot(final DBTime date, final String lastMealSlotId) {
		final ArrayList<MealSlot> mealSlots = getMealSlots(false);
		final ArrayList<Meal> meals = getMeals(date);
		MealSlot nextMealSlot = null;

		// Remove ones for which we've got meals
		for (int i = mealSlots.size() - 1; i > -1; --i) {
			// Only keep the last selected meal slot, if one is given
			if (lastMealSlotId != null && !lastMealSlotId.equalsIgnoreCase(mealSlots.get(i).getId())) {
				mealSlots.remove(i);
				continue;
			}

			for (Meal meal : meals) {
				if (mealSlots.get(i).getId().equalsIgnoreCase(meal.getMealSlotId())) {
					mealSlots.remove(i);
					break;
				}
			}
		}

		// If we have other slots available, give preference to whichever is the default
		if (mealSlots.size() > 0) {
			MealSlot preferredMealSlot = MealSlot.getDefaultMealSlot(m_context);
			boolean foundPreferred = false;
			for (MealSlot mealSlot : mealSlots) {
				if (preferredMealSlot.getId().equals(mealSlot.getId())) {
					foundPreferred = true;
					break;
				}
			}
			if (foundPreferred) {
				nextMealSlot = preferredMealSlot;
			} else {
				nextMealSlot = mealSlots.get(0);
			}
		}

		return nextMealSlot;
	}

	/**
	 * Get a list of meals modified since the date/time
	 *
	 * @param date
	 * @return
	 */
	public ArrayList<Meal> getMealsModifiedSince(final DBTime date) {
		ArrayList<Meal> meals = new ArrayList<Meal>();
		synchronized(dbLock) {
			checkOpen();
			// Inclusive: meals modified exactly at date are returned.
			Cursor c =  m_db.rawQuery("SELECT * FROM meals WHERE date_modified >= ?", new String[] { date.getDBTime()});
			if (c.moveToFirst()) {
				do {
					Meal meal = new Meal(c, this);
					meals.add(meal);
				} while (c.moveToNext());
			}
			c.close();
		}
		Collections.sort(meals);
		return meals;
	}
	
	/**
	 * Get a list of the meals for a date
	 * @param date
	 * @return
	 */
	public ArrayList<Meal> getMeals(final DBTime date) {
		ArrayList<Meal> meals = new ArrayList<Meal>();
		synchronized(dbLock) {
			// Covers the whole day of date. The lock is reentrant, so the nested call locks again
			// safely.
			meals = getMeals(date.getDateStart(), date.getDateEnd());
		}
		return meals;
	}
	
	/**
	 * Get a list of meals between these dates
	 * 
	 * @param dateStart
	 * @param dateEnd
	 * @return
	 */
	public ArrayList<Meal> getMeals(final DBTime dateStart, final DBTime dateEnd) {
		ArrayList<Meal> meals = new ArrayList<Meal>();
		synchronized(dbLock) {
			checkOpen();
			// Bounds widen to whole days: from the start of dateStart's day to the end of
			// dateEnd's day, both inclusive.
			final String dbStart = dateStart.getDateStart().getDBTime();
			final String dbEnd = dateEnd.getDateEnd().getDBTime();
			Cursor c = m_db.rawQuery("SELECT * FROM meals WHERE meal_date >= ? AND meal_date <= ? AND date_deleted IS NULL", new String[] { dbStart, dbEnd });
			if (c.moveToFirst()) {
				do {
					Meal meal = new Meal(c, this);
					meals.add(meal);
				} while (c.moveToNext());
			}
			c.close();
		}
		// Uses Meal's natural ordering.
		Collections.sort(meals);
		return meals;
	}
	
	/**
	 * Get this meal
	 * 
	 * @param id
	 * @return
	 */
	public Meal getMeal(final String id) {
		Meal meal = null;
		synchronized(dbLock) {
			checkOpen();
			Cursor c = m_db.rawQuery("SELECT * FROM meals WHERE id=?", new String[] { id });
			if (c.moveToFirst()) {
				meal = new Meal(c, this);
			}
			c.close();
		}
		return meal;
	}
	
	/**
	 * Get the meal items, such as food menu items, for this meal id
	 * 
	 * @param mealId
	 * @return
	 */
	public ArrayList<MealItem> getMealItems(final String mealId) {
		ArrayList<MealItem> mealItems = new ArrayList<MealItem>();
		synchronized(dbLock) {
			checkOpen();
			Cursor c = m_db.rawQuery("SELECT * FROM meal_items WHERE meal_id=? AND date_deleted IS NULL ORDER BY position", new String[] { mealId });
			if (c.moveToFirst()) {
				do {
					MealItem mealItem = new MealItem(c);
					mealItems.add(mealItem);
				} while (c.moveToNext());
			}
			c.close();
		}
		return mealItems;
	}
	
	/**
	 * Get the meal item for this id
	 * 
	 * @param mealItemId
	 * @return
	 */
	public MealItem getMealItem(final String mealItemId) {
		MealItem mealItem = null;
		synchronized(dbLock) {
			checkOpen();
			// Deleted items read as absent. getMealForItem, by contrast, filters neither items nor
			// meals on date_deleted.
			Cursor c = m_db.rawQuery("SELECT * FROM meal_items WHERE id=? AND date_deleted IS NULL LIMIT 1", new String[] { mealItemId });
			if (c.moveToFirst()) {
				mealItem = new MealItem(c);
			}
			c.close();
		}
		return mealItem;
	}
	
	/**
	 * Get the meal, if any, containing this meal item id
	 * 
	 * @param mealItemId
	 * @return
	 */
	public Meal getMealForItem(final String mealItemId) {
		Meal meal = null;
		synchronized (dbLock) {
			checkOpen();
			Cursor c = m_db.rawQuery("SELECT * FROM meals WHERE id in (SELECT meal_id FROM" + 
					" meal_items WHERE id=?) LIMIT 1", new String[] { mealItemId });
			if (c.moveToFirst()) {
				meal = new Meal(c, this);
			}
			c.close();
		}
		return meal;
	}
	
	/**
	 * Check to see if the meal item has been added in a meal plan in the future
	 * 
	 * @param itemId
	 * @return
	 */
	public boolean isMealItemPlanned(final String itemId) {
		synchronized(dbLock) {
			final String dbStartToday = new DBTime().getDateStart().getDBTime();
			// Unlike isFoodMenuItemPlanned, only the item id itself is matched here, not its menu.
			Cursor c = m_db.rawQuery("SELECT * FROM meal_items WHERE date_deleted IS NULL" +
					" AND item_id=? AND meal_id IN (SELECT id FROM meals" +
					" WHERE date_deleted IS NULL AND meal_date > ?)", 
					new String[] { itemId, dbStartToday });
			boolean isFound = c.moveToFirst();
			c.close();
			return isFound;
		}
	}

}
