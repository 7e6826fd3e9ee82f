package com.tormedor.cheftap.db;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.text.TextUtils;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.CalendarEntry;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.SyncListItem;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.utils.DBTime;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads and writes recipes, recipe items, photos and calendar entries through m_db. Several
 * methods also push updates to the main and splash screens.
 */
public class ChefTapDBAdapter
{
    private Context m_context;

    private SQLiteDatabase m_db;

    /**
     * Monitor that callers and the synchronized methods here lock around database work.
     */
    public static final Object[] dbLock = new Object[0];

    /**
     * Shared by every instance. The cached values are positions in the SELECT list, so every query
     * read through this cache must list id, confidence, freetext, type, ordinal first and in that
     * order. ingredient_hash, when present, comes sixth.
     */
    private static HashMap<String, Integer> m_sClassResultColumns;
    /**
     * Cache of column positions shared by the recipe_items readers.
     */
    private void initClassResultColumns(Cursor cursor)
    {
        // The column indexes are cached; any that were missing (-1) on an earlier
        // cursor are looked up again on this one.
        if(m_sClassResultColumns != null)
        {
            for(String key : m_sClassResultColumns.keySet())
            {
                if(m_sClassResultColumns.get(key) == -1)
                    m_sClassResultColumns.put(key, cursor.getColumnIndex(key));
            }
            return;
        }
        m_sClassResultColumns = new HashMap<String, Integer>();
        m_sClassResultColumns.put("id", cursor.getColumnIndex("id"));
        m_sClassResultColumns.put("confidence", cursor.getColumnIndex("confidence"));
        m_sClassResultColumns.put("freetext", cursor.getColumnIndex("freetext"));
        m_sClassResultColumns.put("type", cursor.getColumnIndex("type"));
        m_sClassResultColumns.put("ordinal", cursor.getColumnIndex("ordinal"));
        m_sClassResultColumns.put("ingredient_hash", cursor.getColumnIndex("ingredient_hash"));
    }
    /**
     * Returns the cached index of the named column, or -1 if the cursor does not have it.
     * @param cursor
     * @param test column name
     * @return the column index
     */
    private int getClassResultColumnIndex(Cursor cursor, String test)
    {
        // rebuild the columns if we are missing something.
        initClassResultColumns(cursor);

        // test must be one of the six names cached above. A missing column comes back as -1.
        return m_sClassResultColumns.get(test);
    }
    /**
     * Reads the database for just a recipe item, a classification result
     *
     * @param id
     * @return the item, or null if not found
     */
    public ClassResult getClassResult(String id)
    {
        if(TextUtils.isEmpty(id))
        {
            return null;
        }

        ClassResult ret = null;

        // this SQL does NOT attempt to read the hash
        String sql = "SELECT id, confidence, freetext, type, ordinal FROM recipe_items where id=? LIMIT 1";

        String[] columns = new String[]{ id };

        Cursor c = m_db.rawQuery(sql, columns);

        if (c.moveToFirst())
        {
            String s = c.getString(getClassResultColumnIndex(c, "freetext"));
            ClassResult.CLASSES type = ClassResult.CLASSES.fromValue(
                    c.getInt(getClassResultColumnIndex(c, "type")));
            float confidence = c.getFloat(getClassResultColumnIndex(c, "confidence"));
            // A stored confidence of 0 is read back as 0.99. Scaled items below keep the stored
            // value.
            if (confidence == 0)
                confidence = .99f;
            String rid = c.getString(getClassResultColumnIndex(c, "id"));
            int order = c.getInt(getClassResultColumnIndex(c, "ordinal"));

            ret = new ClassResult(s, type, confidence, rid);
            ret.setOrdinal( order );
        }
        c.close();

        return ret;
    }
    /**
     * Loads a recipe with its items and scaled items.
     *
     * @param id
     * @return the recipe, or null if not found or the database is corrupt
     */
    public Recipe getRecipe(String id)
    {
        if(id == null)
            return null;
        // The open check and all reads for this recipe run under dbLock.
        synchronized(dbLock) {
            checkOpen();

            Recipe recipe = getRecipeNoItems(id, false);
            
            if (recipe == null)
                return null;

            try
            {
                ArrayList<ClassResult> items = new ArrayList<ClassResult>();

                // Get each item that is from this recipe
                String sql = "SELECT id, confidence, freetext, type, ordinal, ingredient_hash FROM recipe_items where recipe_id=? ORDER BY ordinal ASC";

                String[] columns = new String[]{id};

                boolean reload = false;
                Cursor c = m_db.rawQuery(sql, columns);
                if (c.moveToFirst())
                {
                    while (!c.isAfterLast())
                    {
                        String s = c.getString(getClassResultColumnIndex(c, "freetext"));
                        ClassResult.CLASSES type = ClassResult.CLASSES.fromValue(
                                c.getInt(getClassResultColumnIndex(c, "type")));
                        float confidence = c.getFloat(getClassResultColumnIndex(c, "confidence"));
                        if (confidence == 0)
                            confidence = .99f;
                        String rid = c.getString(getClassResultColumnIndex(c, "id"));
                        int order = c.getInt(getClassResultColumnIndex(c, "ordinal"));

                        String ingredientHash = null;
                        // With no ingredient_hash column the cached index is -1 and getString
                        // throws. The item is kept with a null hash and the column is added after
                        // the cursor closes. The -1 entry is looked up again on the next cursor.
                        try
                        {
                            ingredientHash = c.getString(getClassResultColumnIndex(c, "ingredient_hash"));
                        }
                        catch(Throwable t)
                        {
                            Log.e("ChefTapDBAdapter", "The ingredient_hash column doesn't exist!!!", t);

                            reload = true;
                        }
                        ClassResult item = new ClassResult(s, type, confidence, rid, ingredientHash);
                        item.setOrdinal( order );

                        items.add(item);

                        c.moveToNext();
                    }
                }
                c.close();

                // Add the missing column
                if(reload)
                    try
                    {
                        m_db.execSQL("ALTER TABLE recipe_items ADD COLUMN ingredient_hash TEXT");
                    }
                    catch(Throwable t)
                    {
                        Log.e("ChefTapDBAdapter", "Unable to upgrade recipe_items for preparsed ingredients: " + t.getMessage());
                    }

                recipe.setRecipe(items);

                // Must follow setRecipe, since it works on the recipe's items.
                expandNonEntities(recipe);

                // Scaled items
                items = new ArrayList<ClassResult>();

                // Get each item that is from this recipe
                sql = "SELECT id, confidence, freetext, type, ordinal FROM recipe_items_scaled where recipe_id=? ORDER BY ordinal ASC";

                columns = new String[]{id};

                c = m_db.rawQuery(sql, columns);
                if (c.moveToFirst())
                {
                    while (!c.isAfterLast())
                    {
                        // Scaled rows look up their indexes directly rather than through the
                        // shared cache.
                        String s = c.getString(c.getColumnIndex("freetext"));
                        ClassResult.CLASSES type = ClassResult.CLASSES.fromValue(
                                c.getInt(c.getColumnIndex("type")));
                        float confidence = c.getFloat(c.getColumnIndex("confidence"));
                        String rid = c.getString(c.getColumnIndex("id"));
                        int order = c.getInt(c.getColumnIndex("ordinal"));

                        ClassResult item = new ClassResult(s, type, confidence, rid);
                        item.setOrdinal(order);

                        items.add(item);

                        c.moveToNext();
                    }
                }
                c.close();

                recipe.setRecipeScaled(items);
            }
            catch(SQLiteDatabaseCorruptException t)
            {
                Log.e("ChefTapDBAdapter", "Corrupt Database!", t);
                Log.e("ChefTapDBAdapter", "Corrupt recipe: " + recipe.toString());

                return (null);
            }

            return recipe;
        }

    }

    /**
     * Reads a single recipe item by id.
     *
     * @param id
     * @return the item, or null if not found
     */
    private ClassResult getRecipeItem(String id)
    {
        if(TextUtils.isEmpty(id))
        {
            return null;
        }

        ClassResult ret = null;

        String sql = "SELECT id, confidence, freetext, type, ordinal FROM recipe_items where id=? ORDER BY ordinal ASC";

        String[] columns = new String[]{ id };

        Cursor c = m_db.rawQuery( sql, columns );

        if( c.moveToFirst() )
        {
            String s = c.getString(getClassResultColumnIndex(c, "freetext"));
            ClassResult.CLASSES type = ClassResult.CLASSES.fromValue(
                    c.getInt(getClassResultColumnIndex(c, "type")));
            float confidence = c.getFloat(getClassResultColumnIndex(c, "confidence"));
            if(confidence == 0)
                confidence = .99f;
            String rid = c.getString(getClassResultColumnIndex(c, "id"));
            int order = c.getInt(getClassResultColumnIndex(c, "ordinal"));

            ret = new ClassResult(s, type, confidence,rid);
            ret.setOrdinal( order );
        }
        c.close();

        return ret;
    }
    /**
     * Calendar entries for one recipe, newest date_prepared first.
     */
    private ArrayList<CalendarEntry> getDatesPrepared(String id)
    {
        checkOpen();
        String sql =
                "SELECT id, recipe_id, photo_id, notes, date_prepared, date_added, date_modified, date_deleted " +
                        "FROM calendar WHERE recipe_id=? ORDER BY date_prepared DESC";

        String[] columns = new String[]{ id };

        Cursor c = m_db.rawQuery( sql, columns );

        ArrayList<CalendarEntry> items = new ArrayList<CalendarEntry>();

        if( c.moveToFirst() )
        {
            while( !c.isAfterLast() )
            {
                CalendarEntry entry = new CalendarEntry(c);
                items.add(entry);
                c.moveToNext();
            }
        }
        c.close();

        return items;
    }
    
    
    public ArrayList<String> getRecipeIds()
    {
        ArrayList<String> ids = new ArrayList<String>();
        
        String sql = "SELECT id FROM recipes WHERE date_deleted IS NULL";

        Cursor c = m_db.rawQuery( sql, new String[] {} );

        if( c.moveToFirst() )
        {
            do{
                ids.add(c.getString(0));
            }while( c.moveToNext() );
        }
        c.close();

        return ids;
    }

    public int getPhotoCount()
    {
        checkOpen();
        String sql = "SELECT count(*) FROM recipe_photos where date_deleted IS NULL";

        Cursor c = m_db.rawQuery( sql, new String[] {} );

        int cnt = 0;
        if( c.moveToFirst() )
        {
            cnt = c.getInt( 0 );
        }
        c.close();
        return cnt;
    }
    /**
     * Returns a random photo if any exist.
     * @return the photo, or null if there are none
     */
    public Photo getRandomPhoto()
    {
        int cnt = getPhotoCount();
        if( cnt == 0)
            return null;

        // find a random one
        SecureRandom pickr = new SecureRandom();
        // nextInt() % cnt lies between -(cnt-1) and cnt-1, so abs gives a valid OFFSET from 0 to
        // cnt-1. Example: nextInt() = -7, cnt = 5 gives -2, then 2. If rows are deleted between
        // the count and this query, the offset can pass the end and null is returned.
        int pick = Math.abs( pickr.nextInt() % cnt );

        String sql = "SELECT is_main, photo_id, file_name, recipe_id, source, date_added, date_deleted " +
                "FROM recipe_photos WHERE date_deleted IS NULL LIMIT 1 OFFSET ?";

        // The OFFSET is bound as a string argument.
        String[] columns = new String[]{ Integer.toString( pick)  };

        Cursor c = m_db.rawQuery( sql, columns );

        Photo ret = null;
        if( c.moveToFirst() )
            ret = new Photo( c );
        c.close();

        return ret;
    }

    public ArrayList<Photo> getPhotos()
    {
        checkOpen();
        String sql = "SELECT is_main, photo_id, file_name, recipe_id, source, date_added, date_deleted " +
                "FROM recipe_photos where date_deleted IS NULL";

        Cursor c = m_db.rawQuery( sql, new String[] { } );

        ArrayList<Photo> items = new ArrayList<Photo>();

        if( c.moveToFirst() )
        {
            while( c.isAfterLast() == false)
            {
                Photo photo = new Photo(c);
                items.add(photo);
                c.moveToNext();
            }
        }
        c.close();

        return items;
    }

    private ArrayList<Photo> getPhotos(String id)
    {
        checkOpen();
        String sql = "SELECT is_main, photo_id, file_name, recipe_id, source, date_added, date_deleted " +
                "FROM recipe_photos where recipe_id = ? AND date_deleted IS NULL";

        Cursor c = m_db.rawQuery( sql, new String[] { id } );

        ArrayList<Photo> items = new ArrayList<>();

        if( c.moveToFirst() )
        {
            while( c.isAfterLast() == false)
            {
                Photo photo = new Photo(c);

                items.add(photo);

                c.moveToNext();
            }
        }
        c.close();

        return items;
    }

    /**
     * Looks up a photo object for the given photo id.
     * @param id
     * @return the photo, or null if not found
     */
    public Photo getPhoto(String id)
    {
        if(id == null)
            return null;
        synchronized(dbLock) {
            checkOpen();

            String sql = "SELECT is_main, photo_id, file_name, recipe_id, source, date_added, date_deleted " +
                    "FROM recipe_photos where photo_id = ? LIMIT 1";

            Cursor c = m_db.rawQuery(sql, new String[]{id});

            Photo item = null;

            if (c.moveToFirst()) {
                item = new Photo(c);
            }
            c.close();

            return item;
        }

    }

    /**
     * Saves a photo, inserting it if it does not exist yet.
     *
     * @param photo
     * @param refreshRecipe - whether to refresh the photo's recipe in the main view
     */
    public void savePhoto( Photo photo, boolean refreshRecipe)
    {
        if(photo == null)
            return;
        checkOpen();

        ContentValues values = new ContentValues();
        values.put("is_main", photo.isMain() ? 1 : 0);
        values.put("recipe_id", photo.getRecipeId());
        values.put("file_name", photo.getFilename());
        values.put("photo_id", photo.getId());
        values.put("date_added", photo.getDateAdded().getDBTime());

        DBTime now = new DBTime();
        values.put("date_modified", now.getDBTime());

        DBTime deleteTime = photo.getDateDeleted();
        values.put("date_deleted", deleteTime == null ? null : deleteTime.getDBTime());

        // update, otherwise insert
        int cntUpdated = m_db.update("recipe_photos", values, "photo_id=?", new String[]{photo.getId()});
        // Upsert keyed by photo_id: insert only when no row was updated.
        if (cntUpdated == 0)
        {
            m_db.insert("recipe_photos", null, values);
        }

        Recipe recipe = getRecipeNoItems(photo.getRecipeId(), true, true);
        if ((recipe != null) && refreshRecipe)
            MainActivity.updateRecipe(recipe, m_context);
    }

    /**
     * Does not just set the delete date, but removes permanently.
     * @param photo
     */
    public void deletePhotoPermanantly(Photo photo)
    {
        removeMediaListItem(photo);
        if(photo == null)
            return;
        synchronized(dbLock) {
            checkOpen();

            // Removes the row outright rather than setting date_deleted.
            m_db.execSQL("DELETE FROM recipe_photos WHERE photo_id = ?",
                    new Object[]{photo.getId()});

            photo.delete(m_context);

            Recipe recipe = getRecipeNoItems(photo.getRecipeId(), true);

            MainActivity.updateRecipe(recipe, m_context);
        }

    }

    public void deletePhotoPermanantly(String photoId)
    {
        Photo photo = getPhoto(photoId);
        deletePhotoPermanantly(photo);
    }

    /**
     * Marks a photo deleted by setting its date_deleted value.
     */

    public void deletePhoto( Photo photo, boolean refreshRecipe)
    {
        synchronized(dbLock) {
            if (photo == null) {
                return;
            }
            checkOpen();

            // Soft delete: the row stays, with date_deleted set to now.
            m_db.execSQL("UPDATE recipe_photos SET date_deleted = ? WHERE photo_id = ?",
                    new Object[]{new DBTime().getDBTime(), photo.getId()});

            photo.delete(m_context);
            updateMediaListItem(photo, true);

            if (refreshRecipe)
                MainActivity.updateRecipe(getRecipeNoItems(photo.getRecipeId(), true), m_context);
        }
    }

    public void deletePhoto( String id, boolean refreshRecipe)
    {
        Photo photo = getPhoto(id);
        deletePhoto(photo, refreshRecipe);
    }

    public void deletePhotos( ArrayList<String> ids)
    {
        synchronized(dbLock) {
            checkOpen();
            StringBuilder sb = new StringBuilder();
            sb.append("UPDATE recipe_photos SET date_deleted = ? WHERE photo_id IN (");
            // One placeholder per id
            for (int i = 0; i < ids.size(); i++) {
                sb.append("?");
                if (i < ids.size() - 1)
                    sb.append(",");
            }
            sb.append(")");

            String sql = sb.toString();

            // The delete date followed by the ids
            ArrayList<String> vals = new ArrayList<String>();
            // The delete date is bound first, matching the first ? before the IN list.
            vals.add(new DBTime().getDBTime());
            vals.addAll(ids);

            String[] strs = new String[0];
            strs = vals.toArray(strs);

            m_db.execSQL(sql, strs);
        }
    }

    /**
     * Maps every recipe_photos photo id to its recipe id.
     */
    public HashMap<String,String> getPhotoIds()
    {
        synchronized (dbLock)
        {
            checkOpen();
            // The single column string expands to both photo_id and recipe_id. Deleted photos are
            // included, and for a repeated photo_id the last row read wins.
            Cursor c = m_db.query( "recipe_photos", new String[] { "photo_id, recipe_id" }, null, null, null, null,null);

            HashMap<String,String> ids = new HashMap<>();

            if( c.moveToFirst() )
            {
                do{
                    String key = c.getString( 0 );
                    String recipeId = c.getString( 1 );

                    ids.put(key, recipeId);
                }while( c.moveToNext() );
            }
            c.close();

            return ids;
        }

    }

    private ArrayList<RecipeListItem> loadRecipeList( Cursor c, String filter, int requiredCount)
    {
        ArrayList<RecipeListItem> items = new ArrayList<RecipeListItem>();

        c.moveToFirst();
        while( c.isAfterLast() == false )
        {
            boolean bUse = true;

            // When a count is given, only rows whose "count" column matches are used
            if(requiredCount > 0 && c.getInt(c.getColumnIndex("count")) != requiredCount)
                bUse = false;

            if(bUse) {
                String id = c.getString( 0 );
                Recipe recipe = getRecipeNoItems(id, true);
                if (recipe != null && recipe.getDateDeleted() == null)
                {
                    RecipeListItem item = new RecipeListItem(m_context, recipe);
                    items.add(item);
                }

                // Show loading progress on the splash screen
                if (items.size() % 101 == 0) {
                    int mod = items.size() % 4;
                    switch (mod) {
                        case 0: {
                            SplashActivity.sendStatus(m_context, "Loading recipes...");
                            break;
                        }
                        case 1: {
                            SplashActivity.sendStatus(m_context, "Loading recipes.. ");
                            break;
                        }
                        case 2: {
                            SplashActivity.sendStatus(m_context, "Loading recipes.  ");
                            break;
                        }
                        case 3: {
                            SplashActivity.sendStatus(m_context, "Loading recipes   ");
                            break;
                        }
                    }
                }
            }
            c.moveToNext();
        }
        c.close();

        return items;
    }
    public ArrayList<RecipeListItem> getRecipeListByViewed()
    {
        synchronized (dbLock)
        {
            try
            {
                checkOpen();

                String sql = "SELECT id FROM recipes WHERE date_deleted IS NULL ORDER BY date_viewed DESC";

                Cursor c = m_db.rawQuery(sql, new String[]{});

                return loadRecipeList(c, "com.cheftap.filter_viewed", -1);
            }catch(IllegalStateException ex)
            {
                Log.w("ChefTapDBAdapter", ex);

                // Reopen the database and try again
                try
                {
                    Thread.sleep(50);
                }
                catch(InterruptedException iEx){};

                open();

                return getRecipeListByViewed();
            }
            catch( Throwable t)
            {
                Log.e( "ChefTapDBAdapter", "DB error", t);
            }
            return null;
        }

    }

    public ArrayList<RecipeListItem> getRecipeListByNotViewed()
    {
        synchronized (dbLock)
        {
            try {
                checkOpen();

                String sql = "SELECT id FROM recipes WHERE date_deleted IS NULL ORDER BY date_viewed ASC";

                Cursor c = m_db.rawQuery(sql, new String[]{});

                return loadRecipeList(c, "com.cheftap.filter_not_viewed", -1);
            }catch(IllegalStateException ex)
            {
                Log.w("ChefTapDBAdapter", ex);
                try
                {
                    Thread.sleep(50);
                }
                catch(InterruptedException iEx){};

                open();

                return getRecipeListByNotViewed();
            }
            catch( Throwable t)
            {
                Log.e( "ChefTapDBAdapter", "DB error", t);
            }
            return null;
        }

    }

    /**
     * Deletes another stored recipe with the same source url and content, if one exists.
     *
     * @param recipe
     * @return the sync item of the deleted recipe, or null if there was no duplicate
     */
    public SyncListItem replaceDuplicate( Recipe recipe)
    {
        synchronized (dbLock)
        {
            checkOpen();

            Cursor c = m_db.rawQuery( "SELECT id FROM recipes WHERE source_url=? AND date_deleted IS NULL",
                    new String[] { recipe.getSourceURL() });

            if( c.moveToFirst() )
            {
                do{
                    Recipe clone = getRecipe(c.getString(0));
                    // Ids are compared case-insensitively so the recipe does not match itself.
                    // Content equality is judged by toString.
                    if(clone.getId(m_context).toLowerCase().equals( recipe.getId(m_context).toLowerCase() )==false
                            && clone.toString().equals(recipe.toString()))
                    {
                        // The sync item is read before the delete, and only the first matching
                        // duplicate is removed.
                        SyncListItem item = getSyncItem(clone.getId(m_context));
                        deleteRecipe(clone);
                        c.close();
                        return item;
                    }
                }while( c.moveToNext() );
            }
            c.close();
            return null;
        }
    }

    /**
     * Deletes recipes that have the same title and content as another stored recipe.
     */
    public void scrubLocalDuplicates()
    {
        checkOpen();

        // Collect the titles that occur more than once
        HashMap<String,String> titles = new HashMap<>();
        ArrayList<String> dupedTitles = new ArrayList<>();

        Cursor c = m_db.rawQuery( "SELECT id, title FROM recipes", new String[] {} );
        if( c.moveToFirst() )
        {
            do{
                String id = c.getString(0);
                String title = c.getString(1);
                // put returns the previous id for a repeated title, so a title seen three times is
                // added to dupedTitles twice. The query has no date_deleted filter, so deleted
                // recipes count too.
                if(titles.put(title, id) != null)
                    dupedTitles.add(title);
            }while( c.moveToNext() );
        }
        c.close();

        for(String title : dupedTitles)
        {
            ArrayList<Recipe> recipes = new ArrayList<>();
            Cursor rc = m_db.rawQuery( "SELECT id FROM recipes WHERE title=?", new String[] { title } );
            if( rc.moveToFirst() )
            {
                do{
                    recipes.add(getRecipe(rc.getString(0)));
                }while( rc.moveToNext() );
            }
            rc.close();

            // Delete each recipe whose content matches one still left in the list
            for(int i = recipes.size() - 1; i > -1; i--)
            {
                Recipe recipe = recipes.remove(i);
                for(Recipe other : recipes)
                {
                    if( recipe.toString().equals(other.toString()) )
                        deleteRecipe(recipe);
                }
            }
        }
    }

    public boolean isDuplicateRecipe( Recipe recipe)
    {
        synchronized (dbLock)
        {
            checkOpen();
            boolean bDuplicate = false;

            Cursor c = m_db.rawQuery( "SELECT id FROM recipes WHERE source_url=? AND date_deleted IS NULL",
                    new String[] { recipe.getSourceURL() });

            if( c.moveToFirst() )
            {
                do{
                    String id = c.getString(0);
                    Recipe clone = getRecipe(id);
                    if(clone.getId(m_context).toLowerCase().equals( recipe.getId(m_context).toLowerCase() )==false)
                    {
                        if( clone.toString().equals(recipe.toString()) )
                        {
                            bDuplicate = true;
                            break;
                        }
                    }
                }while( c.moveToNext() );
            }
            c.close();
            return bDuplicate;
        }

    }

    /**
     * Checks whether a recipe with this url (and title, if given) is already stored or queued.
     * A stored match gets its date_added refreshed and is saved again.
     */
    public boolean isDuplicateRecipe( String url, String title, boolean skipURLQueue )
    {
        // A null or blank url is reported as a duplicate.
        if((url == null) || (url.trim().length() == 0 )) return true;

        synchronized(dbLock) {
            checkOpen();

            ContentValues values = new ContentValues();
            values.put("date_added", new DBTime().getDBTime());

            boolean bDupedURL;
            if(title != null){
                // The update is both the duplicate test and the refresh: any matching live row
                // gets a new date_added, and a nonzero row count means a duplicate.
                bDupedURL = m_db.update("recipes", values, "source_url=? AND title=? AND date_deleted IS NULL", new String[]{url,title}) > 0;
            }else{
                bDupedURL = m_db.update("recipes", values, "source_url=? AND date_deleted IS NULL", new String[]{url}) > 0;
            }

            // The url_queue is checked only when no stored recipe matched and the caller has not
            // asked to skip it.
            if(!bDupedURL && !skipURLQueue) {
                Cursor cursor = m_db.rawQuery("SELECT url from url_queue WHERE url=?",
                        new String[]{url});
                // Any url_queue row with this url counts as a duplicate.
                bDupedURL = cursor.getCount() > 0;
                cursor.close();
            }

            if(bDupedURL) {
                Log.i("ChefTapDBAdapter", "Duplicate recipe: " + url);
                Cursor cursor = null;
                if (title != null)
                    cursor = m_db.query("recipes", new String[]{"id"}, " source_url=? AND title=? AND date_deleted IS NULL", new String[]{url, title}, null, null, null);
                else
                    cursor = m_db.query("recipes", new String[]{"id"}, " source_url=? AND date_deleted IS NULL", new String[]{url}, null, null, null);
                // For a match found only in url_queue this finds no row and nothing is saved.
                // Otherwise only the first matching recipe is saved again.
                if (cursor.moveToFirst()) {
                    Recipe recipe = null;
                    String id = cursor.getString(0);
                    try {
                        recipe = getRecipeNoItems(id, false);
                        saveRecipeNoItems(recipe);
                    } catch (Throwable t) {
                        Log.w("ChefTapDBAdapter", t);
                    }
                }
                cursor.close();
            }
            return bDupedURL;
        }
    }

}
