package com.tormedor.cheftap.db;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tormedor.bbn.ClassResult;
import com.tormedor.bbn.Classifier;
import com.tormedor.cheftap.importer.ClassifierFactory;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.MealPlanning.MealItem;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.grocery.GroceryDepartment;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.ui.boximport.RecipeBoxInfo;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;
import com.tormedor.cheftap.utils.DBTime;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

public class ChefTapDBAdapter {
    /**
     * This lock is static, so it is shared by every adapter instance. Java monitors are reentrant,
     * so a method holding it may call others that also take it.
     */
    public static final Object[] dbLock = new Object[]{};
	private Context m_context;
	private SQLiteDatabase m_db;
	private Classifier m_groceryClassifier = null;

    public ArrayList<Meal> getFutureMealsWithItemId(String itemId) {
        ArrayList<Meal> aResult = new ArrayList<Meal>();
        synchronized (dbLock) {
            checkOpen();
            ArrayList<String> params = new ArrayList<String>();
            StringBuilder whereBuilder = new StringBuilder();
            whereBuilder.append("SELECT * FROM meals WHERE ")
                    .append("date_deleted").append(" IS NULL AND ")
                    .append("meal_date").append(" > ? AND id IN (SELECT DISTINCT meal_id FROM ").append("meal_items")
                    .append(" WHERE ").append("date_deleted").append(" IS NULL AND ").append("item_id").append( " IN(")
                    .append("?");
            params.add(String.valueOf(itemId));

            // Add in any FoodMenus which have this recipe
            ArrayList<FoodMenu> menus = getFoodMenusWithItemId(itemId);
            // There is one placeholder per menu id. With two menus the query ends "IN(?, ?, ?)"
            // and params are [itemId, m1, m2] before the date is added.
            for(FoodMenu menu : menus) {
                whereBuilder.append(", ?");
                params.add(String.valueOf(menu.getId()));
            }

            // Finish off the SQL
            whereBuilder.append(")) ORDER BY ").append("meal_date").append(" ASC");
            // The cutoff is the start of today, not the current time, so the rest of today's meals
            // still count as future.
            DBTime dbNow = new DBTime().getDateStart();
            // The date parameter comes first in the query
            params.add(0, dbNow.getDBTime());

            Cursor c = m_db.rawQuery(whereBuilder.toString(), params.toArray(new String[0]));
            if(c.moveToFirst()) {
                do {
                    aResult.add(new Meal(c, this));
                } while(c.moveToNext());
            }
            c.close();
        }
        return aResult;

    }

	/**
	 * Callers are expected to hold dbLock, as saveMeal does; this method takes no lock of its own.
	 * A null meal or an empty item list writes nothing.
	 */
	private void saveMealItems(Meal meal) {
		if(meal == null || meal.getMealItems().size() == 0) return;

		for(MealItem item : meal.getMealItems()) {
			ContentValues values = new ContentValues();
			values.put("id", item.getId());
			values.put("meal_id", item.getMealId());
			values.put("position", item.getPosition());
			values.put("leftover", item.isLeftover() ? 1 : 0);
			if(item.getLeftoverParentId() != null) {
				values.put("leftover_parent", item.getLeftoverParentId());
			} else {
				values.putNull("leftover_parent");
			}
			// The enum ordinal is stored, so reordering MealItem.Type changes the meaning of
			// existing rows.
			values.put("item_type", item.getType().ordinal());
			values.put("item_id", item.getItemId());
			values.put("date_added", item.getDateCreated().getDBTime());
			values.put("date_modified", item.getDateModified().getDBTime());
			if(item.getDateDeleted() != null) {
				values.put("date_deleted", item.getDateDeleted().getDBTime());
			} else {
				values.putNull("date_deleted");
			}
			int nRows = m_db.update("meal_items", values, "id=?", new String[]{item.getId()});
			if(nRows == 0) {
				// Not there, insert it
				m_db.insert("meal_items", null, values);
			}

			// Check if we need to update the last meal slot for the recipe
			if(item.getType() == MealItem.Type.Recipe) {
				Recipe recipe = item.getRecipe(m_context);
				if(recipe != null) {
					recipe.setLastMealSlotId(meal.getMealSlotId());
					saveRecipeMeta(recipe, true);
				}
			}

		}
	}

	public Meal getMeal(String mealSlotId, DBTime mealDate) {
		Meal aResult = null;
		synchronized (dbLock) {
			checkOpen();
			String sql = "SELECT * FROM meals WHERE meal_slot_id=? AND meal_date >= ? AND meal_date <= ? AND date_deleted IS NULL";
			// Any meal in this slot between the start and end of that day matches. Only the first
			// row is returned.
			Cursor c = m_db.rawQuery(sql, new String[]{mealSlotId, mealDate.getDateStart().getDBTime(), mealDate.getDateEnd().getDBTime()});
			if(c.moveToFirst()) {
				aResult = new Meal(c, this);
			}
			c.close();
		}
		return aResult;
	}

	public void saveMeal(Meal meal) {
		if(meal == null) return;

		synchronized (dbLock) {
			checkOpen();

			ContentValues values = new ContentValues();
			values.put("id", meal.getId());
			values.put("meal_slot_id", meal.getMealSlotId());
			values.put("meal_date", meal.getMealDate().getDBTime());
			values.put("notes", meal.getNotes());
			if(meal.getDateDeleted() != null) {
				values.put("date_deleted", meal.getDateDeleted().getDBTime());
			} else {
				values.putNull("date_deleted");
			}
			values.put("date_modified", meal.getDateModified().getDBTime());
			values.put("date_added", meal.getDateCreated().getDBTime());

			int nRows = m_db.update("meals", values, "id=?", new String[]{meal.getId()});
			if(nRows == 0) {
				// Not there, insert it
				m_db.insert("meals", null, values);
			}

			// Save the Items
			saveMealItems(meal);
		} // Synchronization
	}

	public ArrayList<Meal> getLeftovers(Meal meal) {
		ArrayList<Meal> list = new ArrayList<Meal>();

		if(meal == null) return list;

		synchronized (dbLock) {
			checkOpen();

			String itemQueryLeftover = "SELECT DISTINCT id FROM meal_items WHERE meal_id=? ";
			// This finds live meals holding any item whose leftover_parent is an item of the given
			// meal.
			String queryLeftoverMeals = "SELECT * FROM meals WHERE date_deleted IS NULL AND id in (SELECT DISTINCT meal_id FROM meal_items WHERE leftover_parent in (" + itemQueryLeftover + ")" + ") ORDER BY meal_date";

			Cursor c = m_db.rawQuery(queryLeftoverMeals, new String[] {meal.getId()});
			if(c.moveToFirst()) {
				do {
					list.add(new Meal(c, this));
				} while(c.moveToNext());
			}
			c.close();
		} // Synch

		return list;
	}

	public ArrayList<MealItem> getLeftovers(MealItem item) {
		ArrayList<MealItem> list = new ArrayList<MealItem>();

		if(item == null) return list;

		synchronized (dbLock) {
			checkOpen();
			String sql = "SELECT * FROM meal_items WHERE leftover_parent =? AND date_deleted IS NULL";
			Cursor c = m_db.rawQuery(sql, new String[] {item.getId()});
			if(c.moveToFirst()) {
				do {
					list.add(new MealItem(c));
				} while(c.moveToNext());
			}
			c.close();
		}

		return list;
	}

	public ArrayList<RecipeBoxInfo> getRecipeBoxes() {
		ArrayList<RecipeBoxInfo> aResult = new ArrayList<RecipeBoxInfo>();

		synchronized (dbLock) {
			checkOpen();
			String sql = "SELECT site_code, name, user_name, password, sync_frequency, last_synced FROM recipe_boxes";
			Cursor c = m_db.rawQuery(sql, new String[]{});
			if(c.moveToFirst()) {
				do {
					aResult.add(new RecipeBoxInfo(c));
				} while(c.moveToNext());
			}
			c.close();
		}

		return aResult;
	}

	public RecipeBoxInfo getRecipeBox(String site_code) {
		RecipeBoxInfo aResult = null;
		synchronized (dbLock) {
			if(site_code == null) return aResult;
			checkOpen();
			String sql = "SELECT site_code, name, user_name, password, sync_frequency, last_synced FROM recipe_boxes WHERE site_code = ?";
			Cursor c = m_db.rawQuery(sql, new String[]{site_code});
			if(c.moveToFirst()) {
				aResult = new RecipeBoxInfo(c);
			}
			c.close();
		}
		return aResult;
	}

	/**
	 * Returns null for a null code or on any failure. The caller owns the cursor and must close
	 * it.
	 */
	public Cursor getRecipeBoxCursor(String site_code) {
		Cursor c = null;
		synchronized (dbLock) {
			try {
				if(site_code == null) return c;
				checkOpen();
				String sql = "SELECT site_code, name, user_name, password, sync_frequency, last_synced FROM recipe_boxes WHERE site_code = ?";
				c = m_db.rawQuery(sql, new String[]{site_code});
			} catch(Throwable t) {
				Log.w("ChefTapDBAdapter", t);
			}
		}
		return c;
	}

	public void saveRecipeBox(RecipeBoxInfo info) {
		synchronized (dbLock) {
			if(info == null) {
				Log.e("ChefTapDBAdapter", "Asked to save a null recipe box!");
				return;
			}

			checkOpen();
			// This only updates an existing row; a site_code with no row is not saved.
			String sql = "UPDATE recipe_boxes SET user_name=?, password=?, sync_frequency=?, last_synced=? WHERE site_code=?";
			m_db.execSQL(sql,
					new Object[]{info.getUserName(), info.getPass(), info.getSyncFrequency(), info.getLastSyncForDB(), info.getCode()});
		}
	}

	// Returns the hosts in the import blacklist
	public ArrayList<String> getBlacklist() {
		synchronized (dbLock) {
			ArrayList<String> domains = new ArrayList<String>();
			try {
				checkOpen();
				String sql = "SELECT host from import_blacklist";
				Cursor c = m_db.rawQuery(sql, new String[]{});
				if (c.moveToFirst()) {
					do {
						domains.add(c.getString(c.getColumnIndex("host")));
					} while (c.moveToNext());
				}
				c.close();
			} catch(Throwable t) {
				Log.e("ChefTapDBAdapter", "Unable to load blacklist", t);
			}
			return domains;
		}
	}

	public Cursor getBlacklistCursor() {
		synchronized (dbLock) {
			Cursor c = null;
			try {
				checkOpen();
				String sql = "SELECT host from import_blacklist";
				c = m_db.rawQuery(sql, new String[]{});
			} catch(Throwable t) {
				Log.e("ChefTapDBAdapter", "Unable to load blacklist", t);
			}
			return c;
		}
	}

	public void clearBlacklist() {
		synchronized (dbLock) {
			try {
				checkOpen();
				String sql = "DELETE from import_blacklist";
				m_db.execSQL(sql);
			} catch(Throwable t) {
				Log.e("ChefTapDBAdapter", "Unable to clear blacklist", t);
			}
		}
	}

	public void insertBlacklist(String domain) {
		// Null, empty or whitespace-only hosts are skipped. Insert failures are logged, not
		// thrown.
		if (domain == null) return;
		domain = domain.trim();
		if (domain.length() == 0) return;
		synchronized (dbLock) {
			try {
				String sql = "INSERT INTO import_blacklist (host) VALUES (?)";
				m_db.execSQL(sql, new Object[]{domain});
			} catch (Throwable t) {
				Log.e("ChefTapDBAdapter", "Unable to insert into blacklist!", t);
			}
		}
	}

	public void dumpBlacklist() {
		ArrayList<String> listBlacklist = getBlacklist();
		StringBuilder sb = new StringBuilder();
		sb.append("Blacklist:\n");
		for(String domain : listBlacklist) {
			sb.append(domain).append("\n");
		}
		Log.i("ChefTapDBAdapter", sb.toString());
	}

	public ArrayList<GroceryDepartment> getGroceryDepartments() {
		ArrayList<GroceryDepartment> aResult = new ArrayList<GroceryDepartment>();
		// No dbLock is taken here. The product loaders call the grocery lookups while already
		// holding it.
		checkOpen();
		String sql = "SELECT * FROM grocery_category ORDER BY name";
		Cursor c = m_db.rawQuery(sql, new String[]{});
		if (c.moveToFirst()) {
			do {
				aResult.add(new GroceryDepartment(c));
			} while (c.moveToNext());
		}
		c.close();
		return aResult;
	}

	public GroceryDepartment getGroceryDept(String id) {
		// A null id, such as a null category_id column, gives a null department rather than
		// unknown.
		if (id == null) return null;

		GroceryDepartment aResult = null;
		checkOpen();
		String sql = "SELECT * FROM grocery_category WHERE id=?";
		Cursor c = m_db.rawQuery(sql, new String[]{id});
		if (c.moveToFirst()) {
			aResult = new GroceryDepartment(c);
		}
		c.close();
		return aResult;
	}

	public GroceryDepartment getGroceryDept(ClassResult cr) {
		// Only handle recipe items for now
		ClassResult.CLASSES cls = cr.getClassification();
		// Anything not classed as an ingredient, or a classifier load failure, maps to the unknown
		// department.
		if (cls != ClassResult.CLASSES.INGREDIENTS) {
			return GroceryDepartment.unknown();
		}

		// Load in the ClassResult and then try to determine it's category
		try {
			loadGroceryClassifier();
			ClassResult result = m_groceryClassifier.classify(cr.getText(), false);
			return lookupGroceryDept(result.getClassification());
		} catch(IOException e) {
			Log.e("ChefTapDBAdapter", "Unable to load the grocery classifier!", e);
			return GroceryDepartment.unknown();
		}
	}

	public void loadGroceryClassifier() throws IOException {
		// The classifier loads once and is cached. If loading fails the field stays null, so the
		// next call tries again.
		if(m_groceryClassifier == null) {
			SplashActivity.sendStatus(m_context, "Loading...");
			m_groceryClassifier = ClassifierFactory.getClassifier(m_context, ClassifierFactory.CLASSIFIER_TYPE.grocery);
		}
	}

	private GroceryDepartment lookupGroceryDept(ClassResult.CLASSES groceryClass) {
		checkOpen();
		String sql = "SELECT * FROM grocery_category WHERE classifier_value=?";
		// classifier_value holds the enum ordinal. If no row matches, the result is the unknown
		// department.
		Cursor c = m_db.rawQuery(sql, new String[]{Integer.toString(groceryClass.ordinal())});
		GroceryDepartment aResult = null;
		if (c.moveToFirst()) {
			aResult = new GroceryDepartment(c);
		}
		c.close();
		return aResult == null ? GroceryDepartment.unknown() : aResult;
	}

	public ClassResult.CLASSES getIngredientCategory(ClassResult cr) {
		// Only handle recipe items for now
		ClassResult.CLASSES cls = cr.getClassification();
		// This follows the same rules as getGroceryDept(ClassResult), but returns the raw class:
		// UNKNOWN for non-ingredients or load failure.
		if(cls != ClassResult.CLASSES.INGREDIENTS) {
			return ClassResult.CLASSES.UNKNOWN;
		}

		// Load in the ClassResult and then try to determine it's category
		try {
			loadGroceryClassifier();
			ClassResult result = m_groceryClassifier.classify(cr.getText(), false);
			return result.getClassification();
		} catch(IOException e) {
			Log.e("ChefTapDBAdapter", "Unable to load the grocery classifier!", e);
			return ClassResult.CLASSES.UNKNOWN;
		}
	}

	public Product getProduct(String id) {
		if(id == null) return null;

		Product product = null;
		synchronized (dbLock) {
			checkOpen();
			String query = "SELECT * from products WHERE id=? LIMIT 1";
			Cursor c = m_db.rawQuery(query, new String[]{id});
			if(c.moveToFirst()) {
				product = new Product(c);
				// The department is resolved with a separate query for each row while the lock is
				// held.
				product.setDepartment(getGroceryDept(c.getString(Product.m_sColumns.get("category_id"))), false);
			}
			c.close();
		}
		return product;
	}

	// Return the most recently used primary products in the listed departments
	public ArrayList<Product> getAllProducts() {
		ArrayList<Product> products = new ArrayList<Product>();
		synchronized(dbLock) {
			checkOpen();
			String query = "SELECT * from products WHERE is_primary=1 and category_id IN ('8', '10', '11', '13', '15', '16', '17', '18', '19', '20', '21', '22', '24', '27', '29', '31', '32')"
					+ " ORDER BY date_modified DESC LIMIT 1000";
			Cursor c = m_db.rawQuery(query, new String[]{});
			if(c != null) {
				if(c.moveToFirst()) {
					do {
						Product row = new Product(c);
						row.setDepartment(
								getGroceryDept(c.getString(
											Product.m_sColumns.get("category_id"))),
								false);
						products.add(row);

					} while(c.moveToNext());
				}
				c.close();
			}
		}
		return products;
	}

	/**
	 * Returns a list of product suggestions for the given user entered text
	 */
	public ArrayList<Product> getProductSuggestions(String prefix) {
		// Quick and dirty, no fancy stemming, or search pyrotechnics
		prefix = prefix.toLowerCase();

		// In order to normalize "gal" to "gallon" etc. we need to see if the first word is a known
		// package. If so, we remove that word, and check if there is anything left. If not we show
		// all the products which have that as a packagetype. Otherwise we compare on both.
		ArrayList<Product> products = new ArrayList<Product>();
		prefix = prefix.trim();
		// Blank input skips the search and the reordering, and returns the 1000 most recent
		// listed-department products.
		if(TextUtils.isEmpty(prefix)) {
			return getAllProducts();
		}

		// Now split it up
		String[] words = prefix.split("\\s+");
		String packageType = Product.normalizePackage(words[0]);
		// This is a reference comparison, so only the very same String instance counts as "not a
		// package". An equal but distinct string is treated as normalized.
		if(packageType == words[0]) {
			// Always return the same string if no normalization was needed
			packageType = null;
		} else if(words.length > 1) {
			StringBuilder sb = new StringBuilder();
			for(int idx = 1; idx < words.length; ++idx) {
				sb.append(words[idx]).append(" ");
			}
			prefix = sb.toString().trim();
			if(prefix.length() < 2) prefix = null;
		} else {
			prefix = null;
		}

		if(!TextUtils.isEmpty(prefix) || !TextUtils.isEmpty(packageType)) {
			synchronized(dbLock) {
				checkOpen();
				// Depending on what the user entered we have different types of queries we can make
				// to our database
				Cursor c;
				if(packageType == null) {
					// Just the name
					String query = "SELECT * from products WHERE name LIKE ? ESCAPE '\\' AND is_primary=1"
							+ " ORDER BY date_modified DESC LIMIT 200";
					// A '%' typed by the user is escaped so it matches literally. The text may
					// match anywhere in the name.
					c = m_db.rawQuery(query, new String[] {"%" + prefix.replace("%", "\\%") + "%"});
				} else if(prefix == null) {
					// Just the exact package
					String query = "SELECT * FROM products WHERE package_type=? AND is_primary=1"
							+ " ORDER BY date_modified DESC LIMIT 200";
					c = m_db.rawQuery(query, new String[] {packageType});
				} else {
					// Search by both
					String query = "SELECT * FROM products WHERE package_type=? AND is_primary=1 AND name LIKE ? ESCAPE '\\'"
							+ " ORDER BY date_modified DESC LIMIT 200";
					c = m_db.rawQuery(query, new String[] {packageType, "%" + prefix.replace("%", "\\%") + "%"});
				}

				if(c != null) {
					if(c.moveToFirst()) {
						do {
							Product row = new Product(c);
							row.setDepartment(
									getGroceryDept(c.getString(
												Product.m_sColumns.get("category_id"))),
									false);
							products.add(row);
						} while(c.moveToNext());
					}
					c.close();
				}
			}
		}

		// Now we need to resort this list such that our item is the first (best) match whereever it happens to be
        if(products.size() > 1) {
            ArrayList<Product> newBest = new ArrayList<Product>();

            // Start with any we might have which are an exact match for the beginning of our string ('hot dog' if our best is 'hot dog buns')
            // first, so we don't pull in 'buns' from the middle of the list (if there is any)
            String exactMatch = (packageType == null ? "" : packageType + " ") + (prefix == null ? "" : prefix);
            exactMatch = exactMatch.trim(); // In case one is null
            // Removal runs from the end so earlier, unvisited indexes don't shift. Only
            // non-prepopulated products whose display text (toString) starts with the typed text
            // are taken here. The reverse below restores their query order, newest first.
            for(int idx = products.size() - 1; idx > -1; --idx) {
                if(products.get(idx).toString().toLowerCase().startsWith(exactMatch.toLowerCase())
                        && ! products.get(idx).isPrepopulated()) {
                    // User is specifically asking for this item, put it at top
                    newBest.add(products.remove(idx));
                }
            }
            Collections.reverse(newBest);

            // Add exact matches from user's input
            for(int idx = products.size() - 1; idx > -1; --idx) {
                if(products.get(idx).toString().toLowerCase().startsWith(exactMatch.toLowerCase())) {
                    newBest.add(products.remove(idx));
                }
            }

            // Add in the rest
            newBest.addAll(products);
            products = newBest;

            // Now see if there is an item we want to put at the top specifically
            newBest = new ArrayList<Product>();
            // A product whose whole text equals the input moves to the very top. For example, [hot
            // dog buns, chili hot dog, hot dog] typed "hot dog" ends as [hot dog, hot dog buns,
            // chili hot dog].
            for(int idx = products.size() - 1; idx > -1; --idx) {
                if(products.get(idx).toString().trim().equalsIgnoreCase(exactMatch)) {
                    newBest.add(products.remove(idx));
                }
            }

            // Put the list all together
            newBest.addAll(products);
            products = newBest;
        }

		return products;
	}

	// Return all the products we have marked as is_primary sorted by most recent usage
	public ArrayList<Product> getProductHistory() {
		ArrayList<Product> products = new ArrayList<Product>();
		synchronized(dbLock) {
			checkOpen();
			// Rows whose date_modified is still the fixed epoch value count as never used and are
			// left out.
			String query = "SELECT * from products WHERE is_primary=1 AND date_modified != '19700101T000000Z' ORDER BY date_modified DESC";
			Cursor c = m_db.rawQuery(query, new String[]{});
			if(c.moveToFirst()) {
				do {
					Product row = new Product(c);
					row.setDepartment(getGroceryDept(c.getString(Product.m_sColumns.get("category_id"))), false);
					products.add(row);

				} while(c.moveToNext());
			}
			c.close();
		}
		return products;
	}

	// Return all the favorite products marked as is_primary sorted by name
	public ArrayList<Product> getProductFavorites() {
		ArrayList<Product> products = new ArrayList<Product>();
		synchronized(dbLock) {
			checkOpen();
			String query = "SELECT * from products WHERE is_primary=1 AND favorite=1 ORDER BY name COLLATE NOCASE";
			Cursor c = m_db.rawQuery(query, new String[]{});
			if(c.moveToFirst()) {
				do {
					Product row = new Product(c);
					row.setDepartment(getGroceryDept(c.getString(Product.m_sColumns.get("category_id"))), false);
					products.add(row);
				} while(c.moveToNext());
			}
			c.close();
		}
		return products;
	}

	// Return all the staple products marked as is_primary sorted by name
	public ArrayList<Product> getProductStaples() {
		ArrayList<Product> products = new ArrayList<Product>();
		synchronized(dbLock) {
			checkOpen();
			String query = "SELECT * from products WHERE is_primary=1 AND staple=1 ORDER BY name COLLATE NOCASE";
			Cursor c = m_db.rawQuery(query, new String[]{});
			if(c.moveToFirst()) {
				do {
					Product row = new Product(c);
					row.setDepartment(getGroceryDept(c.getString(Product.m_sColumns.get("category_id"))), false);
					products.add(row);
				} while(c.moveToNext());
			}
			c.close();
		}
		return products;
	}

	public boolean productShouldBePrimary(Product p) {
		boolean shouldBePrimary = true;

		// Primary, staple or favorite products always qualify. Any other product qualifies only if
		// a top-level list item (parent_id IS NULL) uses it.
		if(!p.isPrimary() && !p.isStaple() && !p.isFav()) {
			synchronized(dbLock) {
				checkOpen();
				String query = "SELECT count(*) from grocery_list_items WHERE product_id=? AND parent_id IS NULL LIMIT 1";
				Cursor c = m_db.rawQuery(query, new String[] {p.getId()});
				if(c.moveToFirst()) {
					int nCount = c.getInt(0);
					shouldBePrimary = (nCount > 0);
				} else {
					shouldBePrimary = false;
				}
				c.close();
			}
		}

		return shouldBePrimary;
	}

	public Product saveProduct(Product product, String rawName, boolean touch) {
		if(product == null) {
			Log.w("ChefTapDBAdapter", "saveProduct passed in a null Product!!");
			return null;
		}

		synchronized (dbLock) {
			// Trim spaces from the name
			product.setName(product.getName().trim());

			// Only products without an id go through matching and classification. A product that
			// already has an id is written as-is.
			if (product.getId() == null) {
				// Gives back a stored match if the product already exists, otherwise the same object
				Product match = getProduct(product);
				// An existing match returns here without writing anything. Stored id, package
				// type, department and suggestions replace the caller's values, and date_modified
				// is not touched.
				if (match != product) {
					product.setId(match.getId()); // Keep the existing id
					product.setPackageType(match.getPackageType()); // Keep the stored package type
					// Make sure our values didn't get clobbered
					product.setDepartment(match.getDepartment(), false);
					product.setSuggestedListId(match.getSuggestedListId());
					product.setSuggestedMeasureType(match.getSuggestedMeasureType());
					return product;
				} else {
					// Totally new item, needs an id
					product.setId(UUID.randomUUID().toString());

					// Do we have a category?
					if(product.getDepartment() == null) {
						// Attempt to classify with what the user typed first (Cheddar, sliced?)
						ClassResult rawResult = getRecipeItem(rawName);
						if(rawResult == null) {
							// Raw didn't work, try the product name
							rawResult = new ClassResult(product.toString(), ClassResult.CLASSES.INGREDIENTS, .99f);
						}

						GroceryDepartment dept = getGroceryDept(rawResult);
						product.setDepartment(dept, false);
					}
				}
			}

			// Save/update product entry
			ContentValues values = new ContentValues();
			values.put("id", product.getId());
			values.put("suggested_list_id", product.getSuggestedListId());
			values.put("name", product.getName());
			values.put("name_hash", product.getNameHash());
			values.put("favorite", product.isFav() ? 1 : 0);
			// The boolean is bound as 1 or 0, which matches the is_primary=1 filters.
			values.put("is_primary", product.isPrimary());
			values.put("package_type", product.getPackageType());
			values.put("level", product.getLevel());
			values.put("staple", product.isStaple() ? 1 : 0);
			values.put("stapleHidden", product.isStapleHidden() ? 1 : 0);
			// The department must be non-null by now. New products get one above, and products
			// with an id are expected to carry one.
			values.put("category_id", product.getDepartment().getId());
			values.put("suggested_measure_type", product.getSuggestedMeasureType().toString());
			if (product.getDateDeleted() != null) {
				values.put("date_deleted", product.getDateDeleted().getDBTime());
			} else {
				values.putNull("date_deleted");
			}

			// With touch set, the product is stamped now. That moves it up every date_modified
			// DESC list (history, suggestions, all products).
			DBTime dateModified = touch ? new DBTime() : product.getDateModified();
			values.put("date_modified", dateModified.getDBTime());
			values.put("date_added", product.getDateAdded().getDBTime());

			// Try an update first
			int nRows = m_db.update("products", values, "id=?", new String[] {product.getId()});
			if(nRows == 0) {
				// Not there, insert it
				m_db.insert("products", null, values);
			}
		}
		return product;
	}


}
