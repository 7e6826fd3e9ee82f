package com.tormedor.cheftap.db;
import android.app.SearchManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.beta.R;
import com.tormedor.cheftap.ingredientparser.ParsedIngredient;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.CalendarEntry;
import com.tormedor.cheftap.models.MealPlanning.FoodMenu;
import com.tormedor.cheftap.models.MealPlanning.FoodMenuItem;
import com.tormedor.cheftap.models.MealPlanning.Meal;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.SyncListItem;
import com.tormedor.cheftap.models.grocery.GroceryListCollection;
import com.tormedor.cheftap.models.grocery.Product;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.utils.DBTime;
import java.util.ArrayList;

public class ChefTapDBAdapter {
    /**
     * Every public method synchronizes on this shared monitor. Java monitors are reentrant, so
     * nested calls such as saveRecipe into saveRecipeNoItems into saveRecipeMeta do not deadlock.
     * The private FTS and item helpers take no lock of their own and run under their caller's
     * lock.
     */
    public final static Object[] dbLock = new Object[]{};
    private SQLiteDatabase m_db;
    private Context m_context;

    public Cursor getSuggestions(String query) {
        MatrixCursor mCursor;
        @SuppressWarnings("CollectionDeclaredAsConcreteClass") ArrayList<Object[]> suggestions = new ArrayList<>();
        synchronized (ChefTapDBAdapter.dbLock) {
            checkOpen();

            // Blank or null input becomes a single space. That space is then used both in the
            // MATCH and in the title contains checks below.
            if (query == null || query.trim().length() == 0) {
                // An empty query is searched as a single space.
                query = " ";
            }

            String q = "SELECT recipe_id, rowid as _id, title as " + SearchManager.SUGGEST_COLUMN_TEXT_1 + ", " +
                    "snippet(search, '[', ']', '...') as " + SearchManager.SUGGEST_COLUMN_TEXT_2 + ", " +
                    "rowid as " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID +
                    " FROM search" +
                    " WHERE text MATCH ? LIMIT 500";
            Cursor cursor = m_db.rawQuery(q, new String[]{query.toLowerCase()});

            if (cursor.moveToFirst()) {
                do {
                    suggestions.add(new Object[]{cursor.getString(0), cursor.getInt(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4)});
                } while (cursor.moveToNext());
            }
            cursor.close();
        } // synchronized


        // Sort the results: favorites whose title matches first, then other title matches,
        // then remaining favorites, then everything else. Titles starting with the text go to the head of their group.
        mCursor = new MatrixCursor(new String[]{"recipe_id", "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID});

        // The leading search row is only added for queries of two or more non-blank characters. It
        // uses _id and intent id -1, a value no rowid takes.
        if ( query.trim().length() > 1 ) {
            // Leading row that offers a search for the typed text.
            mCursor.addRow(new Object[]{"", -1, m_context.getString(R.string.search_suggestion_title), m_context.getString(R.string.search_suggestion_subtitle) + query.replace("*", ""), -1});
        }

        ArrayList<Object[]> titleStartsWithFavoriteResults = new ArrayList<>();
        ArrayList<Object[]> titleContainsFavoriteResults = new ArrayList<>();
        ArrayList<Object[]> favoriteResults = new ArrayList<>();
        ArrayList<Object[]> otherResults = new ArrayList<>();
        for (Object[] suggestion : suggestions) {

            // sort = startFav 0, containFav 1, Fav 2, other 3
            boolean bDoesTitleContainText =
                   ((String)suggestion[2]).toLowerCase().contains(query.toLowerCase().replace("*", ""))
                ;
            boolean bDoesTitleStartWithText =
                   ((String)suggestion[2]).toLowerCase().startsWith(query.toLowerCase().replace("*", ""))
                ;
            // This runs one recipe lookup per row, up to 500 rows. A lookup that comes back dirty
            // is saved here as well.
            Recipe recipe = getRecipeNoItems(((String)suggestion[0]), true);
            boolean bIsFavorite = recipe != null && recipe.isFavorite();

                   // Favorites whose title contains the text go into the first list, and
                   // non-favorites whose title contains it go into the second. Within each list,
                   // titles that start with the text are inserted at index 0, so they come first
                   // in reverse order of arrival.
                   if ( bDoesTitleContainText && bIsFavorite ) {
                                  if        ( bDoesTitleStartWithText ) {
                                        titleStartsWithFavoriteResults.add(0, suggestion);

                                  } else {
                                        titleStartsWithFavoriteResults.add(suggestion);
                                  }

            } else if ( bDoesTitleContainText ) {
                                  if        ( bDoesTitleStartWithText ) {
                                        titleContainsFavoriteResults.add(0, suggestion);

                                  } else {
                                        titleContainsFavoriteResults.add(suggestion);
                                  }

            } else if ( bIsFavorite ) {
                                  favoriteResults.add(suggestion);

            } else {
                                  otherResults.add(suggestion);
            }
        }

        // scoot title results to head
        // title results
        suggestions.clear();

        suggestions.addAll( titleStartsWithFavoriteResults );
        suggestions.addAll( titleContainsFavoriteResults );
        suggestions.addAll( favoriteResults );
        suggestions.addAll( otherResults );


        // Convert to a cursor.
        for (Object[] suggestion : suggestions) {
            mCursor.addRow(suggestion);
        }


        return mCursor;
    }
    private void loadFTS() {

        checkOpen();

        //noinspection CollectionDeclaredAsConcreteClass
        ArrayList<Recipe> recipes = new ArrayList<>();
        String q = "SELECT id from recipes";
        Cursor cursor = m_db.rawQuery(q, new String[]{});

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast()) {
                recipes.add(getRecipe(cursor.getString(0)));
                cursor.moveToNext();
            }
        }
        cursor.close();

        // Rows are inserted without clearing the search table first. Running this on a filled
        // index adds a second row per recipe.
        for (Recipe recipe : recipes) {
            q = "INSERT INTO search (recipe_id, title, text) VALUES(?,?,?)";

            m_db.execSQL(q, new Object[]{recipe.getId(m_context), recipe.getTitle(), recipe.toString().toLowerCase()});
        }
    }



    private void saveRecipeToFTS(Recipe recipe) {
        checkOpen();

        ContentValues values = new ContentValues();
        values.put("title", recipe.getTitle());
        // The text is lowercased to match the lowercased MATCH query in getSuggestions.
        values.put("text", recipe.toString().toLowerCase());
        values.put("recipe_id", recipe.getId(m_context));

        int nUpdates = m_db.update("search", values, "recipe_id=?", new String[]{recipe.getId(m_context)});
        if (nUpdates == 0) {
            m_db.insert("search", null, values);
        }
    }

    private void deleteRecipeFromFTS(Recipe recipe) {
        checkOpen();
        String q = "DELETE FROM search WHERE recipe_id = ?";
        m_db.execSQL(q, new Object[]{recipe.getId(m_context)});
    }

    private void deleteAllRecipesFromFTS() {
        checkOpen();
        String q = "DELETE FROM search";
        m_db.execSQL(q, new Object[]{});
    }
    public void saveRecipes( ArrayList<Recipe> recipes ) {

        synchronized (ChefTapDBAdapter.dbLock) {
            for (Recipe r : recipes) {
                saveRecipe( r );
            }
        }
    }

    public void saveRecipeMeta(Recipe recipe, boolean dateModifiedDirty ) {

        synchronized (ChefTapDBAdapter.dbLock) {
            recipe.sanitize();

            checkOpen();

            if (dateModifiedDirty) {
                recipe.setDateModified(new DBTime());
            }

            ContentValues values = new ContentValues();

            // recipe meta data:
            values.put( "favorite" , recipe.getFavorite() ? 1 : 0 );
            values.put( "date_modified" , recipe.getDateModifiedString() );

            // source_url, public_guid and permalink are only put when non-empty. On an update, a
            // blank value leaves the stored column as it was instead of clearing it.
            if ( !TextUtils.isEmpty(recipe.getSourceURL().trim()) ) {
                values.put("source_url", recipe.getSourceURL());
            }
            values.put( "source" , recipe.getSource() );
            values.put( "title" , recipe.getTitle() );
            values.put( "has_issues" , recipe.hasIssues() ? 1 : 0 );
            values.put( "import_type" , recipe.getImportType().toString() );
            values.put( "title_confirmed" , recipe.titleConfirmed() ? 1 : 0 );
            values.put( "date_viewed" , recipe.getDateViewedString() );
            values.put( "now_cooking" , recipe.getNowCookingString() );
            values.put( "date_prepared" , recipe.getDatePreparedString() );
            values.put( "notes" , recipe.getNotes() );

            values.put("id", recipe.getId(m_context));
            values.put( "date_added" , recipe.getDateCreatedString() );

            if ( !TextUtils.isEmpty(recipe.getPublicGuid()) ) {
                values.put( "public_guid", recipe.getPublicGuid());
            }

            if ( !TextUtils.isEmpty(recipe.getPermalink()) ) {
                values.put( "permalink", recipe.getPermalink());
            }

            values.put( "scale_factor", recipe.getScaleFactor());

            values.put( "last_meal_slot", recipe.getLastMealSlotId() );

            // This is an upsert on id: update first, and insert only when no row matched. The
            // search index and calendar saves follow the same pattern.
            int nUpdates = m_db.update("recipes", values, "id=?", new String[]{recipe.getId(m_context)});
            if (nUpdates == 0) {
                m_db.insert("recipes", null, values);
            }

            updateSyncListItem( recipe );

            // The reread passes bDirtyIsOkForNow so that getRecipeNoItems does not call back into
            // saveRecipeNoItems while this save is still running.
            Recipe recipe2 = getRecipeNoItems( recipe.getId(m_context), true, true );
            if ( recipe2 != null ) {
                MainActivity.updateRecipe( recipe2, m_context );
            }

            recipe.clearDirty();
        } // synchronized

    }// saveRecipeMeta

    public void saveRecipeNoItems( Recipe recipe ) {

        synchronized (ChefTapDBAdapter.dbLock) {
            try {
                checkOpen();
                // On Android, SQLite transactions nest. If an inner block ends without
                // setTransactionSuccessful, the outermost transaction is marked failed and
                // everything rolls back, including work done by saveRecipe around this call.
                m_db.beginTransaction();

                recipe.setMainPhoto();


                // recipe photos
                ArrayList<Photo> photos = recipe.getPhotos();
                if (photos != null) {
                    for (Photo photo : photos) {
                        savePhoto(photo, false);
                        updateMediaListItem(photo, false);
                    }// for
                }// if

                // tags
                saveTags( recipe.getId( m_context), recipe.getTags());
                saveRelatedRecipes( recipe.getId( m_context), recipe.getRelatedRecipes());

                // recipe calendar
                ArrayList<CalendarEntry> cals = recipe.getDatesPrepared();
                if (cals != null) {
                    for (CalendarEntry cal : cals) {
                        saveDatePrepared(cal);
                    }
                }

                // Meta is saved last. The recipe's dirty flag decides whether date_modified is
                // bumped to now.
                saveRecipeMeta( recipe, recipe.isDirty() );

                m_db.setTransactionSuccessful();
            } finally {
                m_db.endTransaction();
            } // try
        } // synchronized
    }// saveRecipeNoItems


    /*
     * Save the recipe with its items, scaled items and search index entry.
     */
    public void saveRecipe( Recipe recipe) throws SQLException {

        synchronized (ChefTapDBAdapter.dbLock) {

            try {
                checkOpen();
                m_db.beginTransaction();

                saveRecipeNoItems( recipe );


                // recipe ingredients
                setOrdinals(recipe);
                // Items are replaced wholesale: the old rows are deleted and every current item is
                // inserted again. Scaled items are optional, and a null list leaves that table
                // empty for the recipe.
                deleteRecipeItems(recipe.getId(m_context));
                deleteRecipeItemsScaled(recipe.getId(m_context));
                int z, q;


                                          //noinspection CollectionDeclaredAsConcreteClass
                                          ArrayList<ClassResult> items = recipe.getRecipe();
                                          for (z = 0; z < items.size(); z++) {
                                              insertRecipeItem( recipe.getId( m_context), items.get(z));
                                          }

                // recipe ingredients scaled
                items = recipe.getScaledRecipe();
                if ( items != null ) {
                    for (q = 0; q < items.size(); q++) {
                        insertRecipeItemScaled(recipe.getId(m_context), items.get(q));
                    }
                }

                // The search index is updated inside the same transaction, so it rolls back
                // together with the recipe rows.
                saveRecipeToFTS( recipe );

                m_db.setTransactionSuccessful();
            } finally {
                m_db.endTransaction();
            } // try

            recipe.clearDirty();
        } // synchronized

    }


    private void deleteNonEntities( String recipeId ) {
        checkOpen();

        String[] whereArgs = new String[]{recipeId, String.valueOf(ClassResult.CLASSES.NON_ENTITY.toValue())};
        m_db.delete("recipe_items", "recipe_id=? AND type=?", whereArgs);
    }

    private void setOrdinals( Recipe recipe ) {

        ArrayList<ClassResult> items = recipe.getRecipe();
        for ( int i = 0; i < items.size(); i++ ) {
            items.get(i).setOrdinal( i );
        }// for
    }


    /**
     * Each run of consecutive NON_ENTITY items is merged into the first item of the run, with
     * texts joined by "\n". A text equal to the accumulated text is dropped instead of appended.
     * For example, ["A","A","B"] becomes one item "A\nB".
     */
    private void collapseNonEntities( Recipe recipe ) {

        ArrayList<ClassResult> items = recipe.getRecipe();
        ClassResult itemPrev = null;

        for ( int i = 0; i < items.size(); i++ ) {
            ClassResult item = items.get(i);

            if ( item.getClassification() == ClassResult.CLASSES.NON_ENTITY ) {

                if ( itemPrev == null ) {
                    itemPrev = item;

                } else {
                    if ( !itemPrev.getText().equals( item.getText()) ) {
                        itemPrev.setText(itemPrev.getText() + "\n" + item.getText());
                    }
                    items.remove(i);
                    // Stepping back keeps i on the item that shifted into the removed slot.
                    i--;
            }
            } else {
                itemPrev = null;
            }
        }// for

        setOrdinals( recipe );
    }

    /*
     * Split non-entity items containing '\n' into separate items
     * @return true if any items were split into multiple items
     */
    private boolean expandNonEntities( Recipe recipe ) {

        ArrayList<ClassResult> items = recipe.getRecipe();
        ArrayList<ClassResult> newItems = new ArrayList<>();
        ClassResult newItem;
        boolean bNewItems = false;

        // The loop walks backwards so that inserting pieces at i cannot shift items that have not
        // been visited yet.
        for ( int i = items.size()-1; i > -1; i-- ) {
            ClassResult item = items.get(i);

            if ( item.getClassification() == ClassResult.CLASSES.NON_ENTITY ) {

                try {
                    // String.split drops trailing empty strings. "a\n" gives one piece and is left
                    // unsplit, while "\na" gives "" and "a". Each piece gets confidence 0.99 and
                    // takes the original item's position.
                    String[] subs = item.getText().split("\n");
                    if (subs.length > 1) {
                        for (String sub : subs) {
                            newItem = new ClassResult(sub, ClassResult.CLASSES.NON_ENTITY, 0.99f);
                            newItems.add(newItem);
                        }// for
                        items.remove(i);
                        items.addAll(i, newItems);
                        newItems.clear();
                        bNewItems = true;

                    }// if

                } catch (Throwable e) {
                    Log.e("ChefTapDBAdapter", "Unable to split article copy text", e);
                }// catch

            }// if

        }// for

        setOrdinals( recipe );

        return bNewItems;
    }


    /*
     * If the recipe is not stored locally, just remove the syncListItem
     */
    public void deleteRecipePermanently( SyncListItem syncListItem ) {
        synchronized (ChefTapDBAdapter.dbLock) {

            // If the recipe is not stored locally, only the sync entry keyed by post_id is
            // removed. If it is stored, the recipe overload removes the sync entry by recipe id.
            Recipe recipe = getRecipe( syncListItem.recipe_id );

            if (recipe != null) {
                deleteRecipePermanently(recipe);
            } else {
                removeSyncListItem(syncListItem.post_id);
            }
        }
    }

    public void deleteRecipePermanently( String recipeId ) {

        synchronized (ChefTapDBAdapter.dbLock) {
            Recipe recipe = getRecipe(recipeId);
            if (recipe != null) {
                deleteRecipePermanently(recipe);
            }
        }
    }

    public void deleteRecipePermanently( Recipe recipe ) {

        synchronized (ChefTapDBAdapter.dbLock) {

            if (recipe == null) {
                return;
            }

            try {
                checkOpen();
                m_db.beginTransaction();

                // Calendar entries are kept rather than deleted. They are unlinked from the recipe
                // and photo, and they keep the recipe title as free text.
                Object[] whereArgs = new Object[]{ recipe.getTitle(), new DBTime().getDBTime(), recipe.getId(m_context)};
                String q = "UPDATE calendar SET freetext=?, photo_id=NULL, recipe_id=NULL, date_modified=? WHERE recipe_id=?";
                m_db.execSQL(q, whereArgs);

                deleteTags(recipe.getId(m_context));

                // remove recipe items
                deleteRecipeItems(recipe.getId(m_context));

                // remove from meals and menus...
                deleteRecipeFromMealsAndMenus( recipe );

                // remove recipe
                q = "DELETE FROM recipes WHERE id=?";
                m_db.execSQL(q, new Object[]{recipe.getId(m_context)} );

                deleteRecipeFromFTS(recipe);

                removeSyncListItem( recipe.getId( m_context) );

                m_db.setTransactionSuccessful();
                MainActivity.removeRecipe( recipe.getId( m_context) );


            } finally {
                m_db.endTransaction();

            }

        } // synchronized

    }// deleteRecipePermanently


    public void deleteAllRecipesPermanently() {

        synchronized (ChefTapDBAdapter.dbLock) {

            // Photos are deleted first, while recipe_photos still lists them. An empty where
            // clause deletes every row of each table.
            Cursor c = m_db.rawQuery("SELECT photo_id from recipe_photos", new String[]{});

            if (c.moveToFirst()) {
                do {
                    deletePhotoPermanantly( c.getString(0) );
                } while (c.moveToNext());
            }
            c.close();
            m_db.delete("recipes", "", new String[]{});
            m_db.delete("post_id", "", new String[]{});
            m_db.delete("media_id", "", new String[]{});

        }// synchronized
    }// deleteAllRecipesPermanently


    public void deleteRecipe( Recipe recipe ) {

        synchronized (ChefTapDBAdapter.dbLock) {

            if (recipe == null) {
                return;
            }

            try {
                checkOpen();
                m_db.beginTransaction();

                final String DATABASE_TABLE_CALENDAR = "calendar";

                Log.i("ChefTapDBAdapter", "Deleting: " + recipe.getTitle() + " id:" + recipe.getId( m_context));

                // Grocery entries are turned into manual ones before the recipe's links are
                // removed, so they survive the delete.
                GroceryListCollection.getInstance( m_context).convertRecipeIngredientsToManual( m_context, recipe.getId(m_context));

                Object[] whereArgs = new Object[]{ recipe.getTitle(), new DBTime().getDBTime(), recipe.getId(m_context)};
                String q = "UPDATE " + DATABASE_TABLE_CALENDAR + " SET freetext=?, photo_id=NULL, recipe_id=NULL, date_modified=? WHERE recipe_id=?";
                m_db.execSQL(q, whereArgs);

                // discard photos
                for (Photo photo : recipe.getPhotos()) {
                    deletePhoto(photo, false);
                }

                // tags
                deleteTags(recipe.getId(m_context));

                // remove from meals and menus...
                deleteRecipeFromMealsAndMenus( recipe );

                // remove recipe items
                deleteRecipeItems(recipe.getId(m_context));

                // remove recipe
                q = "UPDATE recipes SET date_deleted=? WHERE id=?";
                m_db.execSQL(q, new Object[]{new DBTime().getDBTime(), recipe.getId(m_context)} );
                recipe.setDateDeleted( new DBTime() );
                updateSyncListItem( recipe );

                deleteRecipeFromFTS(recipe);

                MainActivity.removeRecipe( recipe.getId( m_context) );

                m_db.setTransactionSuccessful();
            } finally {
                m_db.endTransaction();
            }

        } // synchronized
    }// deleteRecipe

    private void deleteRecipeFromMealsAndMenus(Recipe recipe) {
        // One replacement product, named after the recipe title, is created only if some meal
        // holds the recipe. It is then shared by every such meal.
        Product product = null;

        for ( Meal meal: getMealsWithItemId( recipe.getId(m_context)) ) {
            if ( product == null ) {
                product = saveProduct( new Product( recipe.getTitle(), "" ), null, true );
            }
            meal.deleteMealItem( recipe.getId( m_context));
            meal.addMealItem( product );
            saveMeal( meal );
        }

        for ( FoodMenu menu: getFoodMenusWithItemId( recipe.getId( m_context) ) ) {
            // remove the recipe from the menu and save the changed item and menu
            FoodMenuItem item = menu.deleteItem( recipe.getId( m_context) );

            // The item and the menu are only saved when the menu actually contained the recipe.
            if ( item != null ) {
                saveFoodMenuItem( item );
                saveFoodMenu( menu );
            }// if

        }// for
    }// deleteRecipeFromMealsAndMenus


    /**
     * Delete all the recipe items for the given recipeId
     */
    public void deleteRecipeItems( String id ) {

        synchronized (ChefTapDBAdapter.dbLock) {
            checkOpen();

            String q = "DELETE FROM recipe_items WHERE recipe_id=?";
            m_db.execSQL(q, new Object[]{id});
        }
    }

    public void deleteRecipeItemsScaled(String id) {

        synchronized (ChefTapDBAdapter.dbLock) {
            checkOpen();

            String q = "DELETE FROM recipe_items_scaled WHERE recipe_id=?";
            m_db.execSQL(q, new Object[]{id});
        }
    }

    /**
     * Delete all recipe items for the given recipeId and discard the recipe.
     */
    public void deleteRecipe(String id) {

        synchronized (ChefTapDBAdapter.dbLock) {
            // An unknown id gives a null recipe, which deleteRecipe ignores.
            deleteRecipe(getRecipe( id ));
        }
    }


    /**
     * Delete multiple recipes...
     */
    public void deleteRecipes( ArrayList<String> ids ) {

        synchronized (ChefTapDBAdapter.dbLock) {

            try {
                checkOpen();
                // The outer transaction makes the batch all or nothing. A failure on any id rolls
                // back the deletes already done for the others.
                m_db.beginTransaction();

                for ( String id : ids ) {
                    deleteRecipe(id);
                }

                m_db.setTransactionSuccessful();

            } finally {
                m_db.endTransaction();
            }
        }
    }// deleteRecipes


    public void saveDatePrepared( CalendarEntry cal ) {

        synchronized (ChefTapDBAdapter.dbLock) {
            checkOpen();

            m_db.beginTransaction();

            try {
                ContentValues values = new ContentValues();

                //photo_id can be null or have a value...
                values.put("photo_id", cal.getPhotoId());

                values.put("notes", cal.getNotes());
                values.put("date_prepared", cal.getDatePrepared().getDBTime());

                //recipe_id will either have recipe_id or may be null
                values.put("recipe_id", cal.getRecipeId());

                values.put("id", cal.getId());

                int nUpdates = m_db.update("calendar", values, "id=?", new String[]{cal.getId()});

                if (nUpdates == 0) {
                    m_db.insert("calendar", null, values);
                }// if

                m_db.setTransactionSuccessful();

            } finally {
                m_db.endTransaction();
            }

        } // synchronized
    }

    private void insertRecipeItem(String id, ClassResult cr ) {

        checkOpen();

        ContentValues values = new ContentValues();
        values.put("recipe_id", id);                                                        // 1
        values.put("confidence", cr.getConfidence());                                       // 2
        values.put("freetext", cr.getText());                                               // 3
        values.put("type", cr.getClassification().toValue());                               // 4
        values.put("ordinal", cr.getOrdinal() );                                            // 5
        values.put("id", cr.getId());                                                       // 6
        values.put("ingredient_hash", ParsedIngredient.toHash(cr.getText()));

        m_db.insert("recipe_items", null, values);
    }


    private void insertRecipeItemScaled(String id, ClassResult cr ) {

        checkOpen();

        ContentValues values = new ContentValues();
        values.put("recipe_id", id);                  // 1
        values.put("confidence", cr.getConfidence()); // 2
        values.put("freetext", cr.getText());         // 3
        values.put("type", cr.getClassification().toValue()); // 4
        values.put("ordinal", cr.getOrdinal() );      // 5
        // Unlike insertRecipeItem, this writes no ingredient_hash.
        values.put("id", cr.getId());

        m_db.insert("recipe_items_scaled", null, values);
    }

    private int getFTSRecipeCount() {
        checkOpen();

        String q = "SELECT count(recipe_id) FROM search";
        Cursor cursor = m_db.rawQuery(q, new String[]{});
        int count = 0;

        if (cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        cursor.close();

        return(count);
    }
    public boolean addAllRecipesToFTS() {

        synchronized (ChefTapDBAdapter.dbLock) {
            // The index is rebuilt only when the two counts differ. The search count includes
            // duplicate rows. The clear runs before the transaction starts, so it is not rolled
            // back if the rebuild fails. Returns true only when a rebuild ran.
            if ( getRecipeCount() != getFTSRecipeCount() ) {

                deleteAllRecipesFromFTS();
                checkOpen();

                ArrayList<Recipe> recipes = getAllRecipes();
                m_db.beginTransaction();
                try {
                    for (Recipe recipe : recipes) {
                        saveRecipeToFTS( recipe );
                    }

                    m_db.setTransactionSuccessful();
                } finally {

                    m_db.endTransaction();

                }// try

                return true;
            }// if
        }
        return false;
    }


    /*
     * Return all recipes that are not deleted
     */
    private ArrayList<Recipe> getAllRecipes() {
        synchronized (ChefTapDBAdapter.dbLock) {
            checkOpen();

            String q = "SELECT id from recipes WHERE date_deleted IS NULL";
            Cursor cursor = m_db.rawQuery(q, new String[]{});

            //noinspection CollectionDeclaredAsConcreteClass
            ArrayList<String> recipeIds = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    recipeIds.add(cursor.getString(0));
                } while (cursor.moveToNext());
            }
            cursor.close();

            return getRecipes(recipeIds);
        }
    }


    public ArrayList<Recipe> getRecipes( ArrayList<String> recipeIds ) {
        synchronized (ChefTapDBAdapter.dbLock) {
            ArrayList<Recipe> recipes = new ArrayList<>();

            // Ids that no longer resolve to a recipe are skipped, so the result can be shorter
            // than the input.
            for ( String id : recipeIds ) {
                Recipe r = getRecipe( id );
                if (r != null)  {
                    recipes.add(r);
                }
            }

            return recipes;
        }
    }


    public Recipe getRecipeNoItems(String id, boolean bMetaOnly ) {
        return getRecipeNoItems(id, bMetaOnly, false);
    }


    // Get a recipe and its relative data.
    private Recipe getRecipeNoItems(String id, boolean bMetaOnly, boolean bDirtyIsOkForNow) {

        // A null id returns null before the lock is taken or the database is checked.
        if ( id == null ) {
            return null;
        }// if

        synchronized (ChefTapDBAdapter.dbLock) {
            checkOpen();

            Recipe recipe = null;
            String q = "SELECT favorite, date_deleted, date_modified, date_added, source_url, source, id, title, has_issues, import_type, title_confirmed, date_viewed, now_cooking, date_prepared, notes, public_guid, permalink, scale_factor, last_meal_slot FROM recipes WHERE id=?";
            Cursor cursor = m_db.rawQuery(q, new String[]{id});

            if (cursor.moveToFirst()) {
                recipe = new Recipe(m_context, cursor, bMetaOnly);
                recipe.setPhotos(getPhotos(recipe.getId(m_context)));
                recipe.setTags(getTagsInRecipe(recipe.getId(m_context)), false);
                if ( !bMetaOnly ) {
                    recipe.setCalendarEntries(getDatesPrepared(recipe.getId(m_context)));
                    recipe.setRelatedRecipes(getRelatedRecipeIds(recipe.getId(m_context)));
                }
            }

            cursor.close();

            // save the recipe again if it came back dirty...
            if ( recipe != null && recipe.isDirty() && !bDirtyIsOkForNow) {
                saveTags( recipe.getId( m_context), recipe.getTags());
                saveRecipeNoItems(recipe);
            }

            return recipe;
        }// synchronized
    }// getRecipeNoItems(String)

}
