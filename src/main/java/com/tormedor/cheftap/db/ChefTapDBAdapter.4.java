package com.tormedor.cheftap.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.tormedor.cheftap.adapters.RecipeListItem;
import com.tormedor.cheftap.importer.services.URLQueueItem;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.ui.recipelist.MainActivity;
import com.tormedor.cheftap.utils.DBTime;
import com.tormedor.cheftap.utils.managers.PermissionManager;
import java.io.File;
import java.util.ArrayList;

public class ChefTapDBAdapter {
    /**
     * Single process-wide monitor that every database method synchronizes on. Java monitors are
     * reentrant, so methods that call other locked methods (clearNowCooking, saveTags, addTags) do
     * not deadlock.
     */
    public static final Object[] dbLock = {};

    private Context m_context = null;
    private SQLiteDatabase m_db = null;

    /**
     * Live recipes, most recently prepared first. An IllegalStateException, treated here as a
     * closed database, is retried after reopening. Any other error is logged and the result is
     * null, so callers must handle null.
     */
    public ArrayList<RecipeListItem> getRecipeListByRecent() {
        synchronized (dbLock) {
            try {
                checkOpen();
                return loadRecipeList(m_db.rawQuery("SELECT id FROM " +
                                "recipes WHERE date_deleted IS NULL " +
                                "ORDER BY date_prepared DESC",
                        new String[]{}), "com.cheftap.filter_recent", -1);
            } catch (IllegalStateException e) {
                Log.w("ChefTapDBAdapter", e);
                try {
                    // The 50 ms pause runs while dbLock is held, so every other database caller
                    // waits too. An interrupt is ignored and the retry goes ahead.
                    Thread.sleep(50L);
                } catch (InterruptedException e1) {
                }

                open();
                // The retry re-enters dbLock on the same thread, which the reentrant monitor
                // allows.
                return getRecipeListByRecent();
            } catch (Throwable e) {
                com.tormedor.cheftap.logging.Log.e("ChefTapDBAdapter", "DB error", e);
                return null;
            }
        }
    }

    /**
     * Same retry-and-null contract as getRecipeListByRecent, ordered by date_added.
     */
    public ArrayList<RecipeListItem> getRecipeListByNew() {
        synchronized (dbLock) {
            try {
                checkOpen();
                return loadRecipeList(m_db.rawQuery("SELECT id FROM " +
                                "recipes WHERE date_deleted IS NULL " +
                                "ORDER BY date_added DESC",
                        new String[]{}), "com.cheftap.filter_new", -1);
            } catch (IllegalStateException e) {
                Log.w("ChefTapDBAdapter", e);
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e1) {
                }

                open();
                return getRecipeListByNew();
            } catch (Throwable e) {
                com.tormedor.cheftap.logging.Log.e("ChefTapDBAdapter", "DB error", e);
                return null;
            }
        }
    }

    /**
     * Same retry-and-null contract. Only favorite is sorted on, so the order among equal values is
     * left to SQLite.
     */
    public ArrayList<RecipeListItem> getRecipeListByFavorites() {
        synchronized (dbLock) {
            try {
                checkOpen();
                return loadRecipeList(m_db.rawQuery("SELECT id FROM " +
                                "recipes WHERE date_deleted IS NULL " +
                                "ORDER BY favorite DESC",
                        new String[]{}), "com.cheftap.filter_favorite", -1);
            } catch (IllegalStateException e) {
                Log.w("ChefTapDBAdapter", e);

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e1) {
                }

                open();
                return getRecipeListByFavorites();
            } catch (Throwable e) {
                com.tormedor.cheftap.logging.Log.e("ChefTapDBAdapter", "DB error", e);
                return null;
            }
        }
    }

    /**
     * Same retry-and-null contract, ordered by title with SQLite's default case-sensitive
     * collation.
     */
    public ArrayList<RecipeListItem> getRecipeListByA2Z() {
        synchronized (dbLock) {
            try {
                checkOpen();
                return loadRecipeList(m_db.rawQuery("SELECT id " +
                                " FROM recipes WHERE date_deleted IS NULL " +
                                "ORDER BY title",
                        new String[]{}), "com.cheftap.filter_a_z", -1);
            } catch (IllegalStateException e) {
                Log.w("ChefTapDBAdapter", e);

                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e1) {
                }

                open();
                return getRecipeListByA2Z();
            } catch (Throwable e) {
                com.tormedor.cheftap.logging.Log.e("ChefTapDBAdapter", "DB error", e);
                return null;
            }
        }
    }

    /**
     * Unlike the other list methods, this has no retry or catch, so exceptions reach the caller.
     */
    public ArrayList<RecipeListItem> getRecipeListByNowCooking() {
        synchronized (dbLock) {
            checkOpen();
            return loadRecipeList(m_db.rawQuery("SELECT id FROM " +
                            "recipes WHERE date_deleted IS NULL " +
                            "AND now_cooking IS NOT NULL",
                    new String[]{}), "com.cheftap.filter_now_cooking", -1);
        }
    }

    /**
     * Saves every recipe first and only then refreshes the UI, so each refresh reads the
     * already-persisted state.
     */
    public void clearNowCooking() {
        synchronized (dbLock) {
            ArrayList<RecipeListItem> items = getRecipeListByNowCooking();
            for (RecipeListItem item : items) {
                item.clearNowCooking();
                saveRecipeMeta(item.getRecipe(), true);
            }
            for (RecipeListItem item : items) {
                MainActivity.updateRecipe(getRecipeNoItems(item.getId(), false), m_context);
            }
        }
    }

    /**
     * Passing null takes the "all live recipes" branch below.
     */
    public int getRecipeCount() {
        return getRecipeAndCountByCategory(null);
    }

    /**
     * AND semantics: counts recipes that carry every listed tag ID. Null, empty, a blank first
     * entry or "ALL" in the first entry returns the count of live recipes instead. Only the first
     * element is checked for blank or "ALL".
     */
    public int getRecipeAndCountByCategory(ArrayList<String> categories) {
        synchronized (dbLock) {
            checkOpen();
            int count = 0;

            if (categories == null || categories.size() == 0 ||
                    categories.get(0).trim().length() == 0 ||
                    categories.get(0).equalsIgnoreCase("ALL")) {

                Cursor cursor = m_db.rawQuery("SELECT count(id) FROM recipes" +
                        " WHERE date_deleted IS NULL", new String[0]);
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
                return count;
            }

            // One placeholder per tag ID. For three IDs the clause is "IN (?,?,?)".
            StringBuilder sql = new StringBuilder("SELECT recipe_id, count(tag_id) as count FROM recipe_tags WHERE tag_id IN (");
            for (int i = 0; i < categories.size(); i++) {
                sql.append("?");
                if (i < categories.size() - 1)
                    sql.append(",");
            }
            sql.append(") GROUP BY recipe_id");

            // The list is non-empty here, so the array has exactly one entry per placeholder.
            String[] categoryArray = categories.toArray(new String[1]);
            Cursor cursor = m_db.rawQuery(sql.toString(), categoryArray);
            if (cursor.moveToFirst()) {
                do {
                    // A recipe counts only when it matched as many tags as were asked for. With
                    // [a, b], a recipe tagged a and b gives 2 and counts, while one tagged only a
                    // gives 1 and does not. A duplicated ID such as [a, a] makes size 2, so a
                    // recipe tagged a once does not count.
                    if (cursor.getInt(cursor.getColumnIndex("count")) == categories.size()) {
                        count++;
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
            return count;
        }
    }

    /**
     * OR semantics: counts recipes that carry at least one listed tag. Unlike the AND variant,
     * categories must not be null here.
     */
    public int getRecipeOrCountByCategory(ArrayList<String> categories) {
        synchronized (dbLock) {
            checkOpen();
            int count = 0;
            if (categories.size() == 0 ||
                    categories.get(0).trim().length() == 0 ||
                    categories.get(0).equalsIgnoreCase("ALL")) {

                Cursor cursor = m_db.rawQuery("SELECT count(id) FROM recipes" +
                        " WHERE date_deleted IS NULL", new String[0]);
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
                return count;
            }

            StringBuilder sql = new StringBuilder("SELECT DISTINCT recipe_id FROM recipe_tags WHERE tag_id IN (");
            for (int i = 0; i < categories.size(); i++) {
                sql.append("?");
                if (i < categories.size() - 1)
                    sql.append(",");
            }
            sql.append(") GROUP BY recipe_id");

            String[] categoryArray = categories.toArray(new String[1]);
            Cursor cursor = m_db.rawQuery(sql.toString(), categoryArray);
            if (cursor.moveToFirst()) {
                // Each row is one distinct recipe, so the row count is the answer. The moveToFirst
                // guard leaves 0 for no matches.
                count = cursor.getCount();
            }
            cursor.close();
            return count;
        }
    }

    /**
     * Filter list for recipes having every listed tag. The blank/"ALL" check dereferences
     * categories, so null is not accepted.
     */
    public ArrayList<RecipeListItem> getRecipeListByAndCategory(ArrayList<String> categories) {
        synchronized (dbLock) {
            checkOpen();

            StringBuilder sql = new StringBuilder("SELECT recipe_id, count(tag_id) as count FROM recipe_tags WHERE tag_id IN (");
            for (int i = 0; i < categories.size(); i++) {
                sql.append("?");
                if (i < categories.size() - 1)
                    sql.append(",");
            }
            sql.append(") GROUP BY recipe_id");

            if (categories.size() == 0 ||
                    categories.get(0).trim().length() == 0 ||
                    categories.get(0).equalsIgnoreCase("ALL")) {

                // The blank/"ALL" path selects from recipes without a date_deleted condition.
                return loadRecipeList(m_db.rawQuery("SELECT id FROM recipes", new String[0]),
                        "com.cheftap.filter_category_and", -1);
            } else {
                String[] categoryArray = categories.toArray(new String[1]);
                Cursor cursor = m_db.rawQuery(sql.toString(), categoryArray);
                // The tag count goes along with the per-recipe count column. The OR variant passes
                // -1.
                return loadRecipeList(cursor, "com.cheftap.filter_category_and", categories.size());
            }
        }
    }

    /**
     * Filter list for recipes having any listed tag, with the same blank/"ALL" shortcut as the AND
     * variant.
     */
    public ArrayList<RecipeListItem> getRecipeListByOrCategory(ArrayList<String> categories) {
        synchronized (dbLock) {
            checkOpen();

            StringBuilder sql = new StringBuilder("SELECT DISTINCT recipe_id FROM recipe_tags WHERE tag_id IN (");
            for (int i = 0; i < categories.size(); i++) {
                sql.append("?");
                if (i < categories.size() - 1)
                    sql.append(",");
            }
            sql.append(") GROUP BY recipe_id");

            if (categories.size() == 0 ||
                    categories.get(0).trim().length() == 0 ||
                    categories.get(0).equalsIgnoreCase("ALL")) {

                return loadRecipeList(m_db.rawQuery("SELECT id FROM recipes", new String[0]),
                        "com.cheftap.filter_category_or", -1);
            } else {
                String[] categoryArray = categories.toArray(new String[1]);
                Cursor cursor = m_db.rawQuery(sql.toString(), categoryArray);
                return loadRecipeList(cursor, "com.cheftap.filter_category_or", -1);
            }
        }
    }

    /**
     * Insert errors are logged and swallowed, so the result is true even when nothing was stored.
     */
    public boolean saveURLQueueItem(URLQueueItem item) {
        synchronized (dbLock) {
            try {
                checkOpen();
                m_db.execSQL("INSERT INTO url_queue (" +
                                "id, " +
                                "url, " +
                                "image, " +
                                "is_recipe, " +
                                "recipe_box, " +
                                "attempts) " +
                                "VALUES (?,?,?,?,?,?)",
                        new Object[]{
                                item.id,
                                item.url,
                                item.image,
                                item.is_recipe ? 1 : 0,
                                item.is_box ? 1 : 0,
                                item.attempts
                        });
            } catch(Throwable t) {
                Log.e("ChefTapDBAdapter", "Unable to add URL to download queue", t);
            }
            return true;
        }
    }

    /**
     * Because saveURLQueueItem swallows its own errors, one failing insert does not roll back the
     * batch. The remaining rows still commit.
     */
    public void saveURLQueueItems(ArrayList<URLQueueItem> items) {
        synchronized (dbLock) {
            checkOpen();
            m_db.beginTransaction();
            try {
                for (URLQueueItem item : items)
                    saveURLQueueItem(item);
                m_db.setTransactionSuccessful();
            } finally {
                m_db.endTransaction();
            }
        }
    }

    /**
     * Pending imports are queued URL rows plus text files waiting in the import directory. For
     * example, 3 rows and 2 files give 5.
     */
    public int getURLQueueCount() {
        int count = 0;
        synchronized (dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery("SELECT count(*) FROM url_queue",
                    new String[0]);
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        try {
            File dir = new File(PermissionManager.getInternalDirectory(m_context) + "/ChefTap/import");
            // Creates the directory if it is absent. A null listFiles result is still handled
            // below.
            dir.mkdirs();
            // Names starting with "._" (AppleDouble sidecar files) are skipped. The test is
            // endsWith("txt"), not ".txt".
            File[] recipes = dir.listFiles((dir1, name) -> !name.startsWith("._") && name.endsWith("txt"));
            if (recipes != null) {
                count += recipes.length;
            }
        } catch(Throwable e) {
            Log.w("ChefTapDBAdapter", e);
        }
        return count;
    }

    /**
     * Takes the last row in SQLite's scan order, since OFFSET is count-1 and there is no ORDER BY.
     * For an empty table, SQLite treats a negative offset as zero and no row comes back, so the
     * result is null.
     */
    public URLQueueItem getNextURLToImport() {
        URLQueueItem item = null;
        synchronized (dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery("SELECT id, " +
                    "url, " +
                    "image, " +
                    "is_recipe, " +
                    "recipe_box, " +
                    "attempts" +
                    " from url_queue" +
                    " LIMIT 1 OFFSET (SELECT count(*) " +
                    "FROM url_queue) " +
                    "- 1", new String[0]);
            if (cursor.moveToFirst()) {
                item = new URLQueueItem(
                        cursor.getString(cursor.getColumnIndex("id")),
                        cursor.getString(cursor.getColumnIndex("url")),
                        cursor.getString(cursor.getColumnIndex("image")),
                        cursor.getInt(cursor.getColumnIndex("is_recipe")) == 1,
                        cursor.getInt(cursor.getColumnIndex("recipe_box")) == 1,
                        cursor.getInt(cursor.getColumnIndex("attempts"))
                );
            }
            cursor.close();
            if (item != null) {
                item.dump("Next URL to import...");
            }
        }
        return item;
    }

    /**
     * Same row choice as getNextURLToImport. The caller owns the returned cursor, must close it,
     * and reads it after dbLock has been released.
     */
    public Cursor getNextURLToImportCursor() {
        synchronized (dbLock) {
            checkOpen();
            return m_db.rawQuery("SELECT id, " +
                            "url, " +
                            "image, " +
                            "is_recipe, " +
                            "recipe_box, " +
                            "attempts" +
                            " from url_queue" +
                            " LIMIT 1 OFFSET (SELECT count(*) " +
                            "FROM url_queue) " +
                            "- 1", new String[0]
            );
        }
    }

    /**
     * A null id does nothing. On failure, the delete is logged and attempted again.
     */
    public void removeURLQueueItem(String itemID) {
        synchronized (dbLock) {
            try {
                if (itemID != null) {
                    checkOpen();
                    m_db.execSQL("DELETE from url_queue" +
                            " WHERE id = ?", new String[]{itemID});
                }
            } catch(Throwable t) {
                Log.w("ChefTapDBAdapter", t);
                checkOpen();
                removeURLQueueItem(itemID);
            }
        }
    }

    /**
     * A null item is ignored.
     */
    public void removeURLQueueItem(URLQueueItem item) {
        if (item != null) {
            synchronized (dbLock) {
                item.dump("Removing from DB....");
                removeURLQueueItem(item.id);
            }
        }
    }

    /**
     * The in-memory attempts value is raised before the update, so it stays raised even if the
     * database write fails. Errors are logged, not thrown.
     */
    public void incrementURLQueueItem(URLQueueItem item) {
        try {
            synchronized (dbLock) {
                if (item != null) {
                    checkOpen();
                    ContentValues cv = new ContentValues();
                    item.attempts++;
                    cv.put("attempts", item.attempts);
                    m_db.update("url_queue", cv, "id=?", new String[]{item.id});
                }
            }
        } catch(Throwable t) {
            Log.e("ChefTapDBAdapter", "unable to increment URL import attempt!", t);
        }
    }

    /**
     * Read-modify-write under dbLock. An id with no row changes nothing.
     */
    public void incrementURLQueueItem(String id) {
        try {
            synchronized (dbLock) {
                if (id != null) {
                    checkOpen();
                    Cursor cursor = m_db.query("url_queue", new String[]{"attempts"}, "id=?", new String[]{id}, null, null, null);
                    if (cursor.moveToFirst()) {
                        int attempts = cursor.getInt(0);
                        ContentValues cv = new ContentValues();
                        attempts++;
                        cv.put("attempts", attempts);
                        m_db.update("url_queue", cv, "id=?", new String[]{id});
                    }
                    cursor.close();
                }
            }
        } catch(Throwable t) {
            Log.e("ChefTapDBAdapter", "unable to increment URL import attempt!", t);
        }
    }

    /**
     * Static entry point that clears the queue of the adapter returned by getInstance, under the
     * same lock.
     */
    public static void clearImportURLs(Context context) {
        synchronized (dbLock) {
            ChefTapDBAdapter.getInstance(context).clearImportURLs();
        }
    }

    public void clearImportURLs() {
        Log.i("ChefTapDBAdapter", "Clearing import URLS...");
        synchronized (dbLock) {
            checkOpen();
            m_db.execSQL("DELETE FROM url_queue");
        }
    }

    /**
     * Only tags not soft-deleted, sorted by text case-sensitively, whereas getTags sorts with
     * NOCASE.
     */
    public ArrayList<Tag> getTagsInRecipe(String recipeID) {
        synchronized (dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery(
                    "SELECT id, tag_text, date_created, date_deleted, date_modified, recipe_id FROM recipe_tags rt " +
                        " JOIN tags t ON rt.tag_id = t.id " +
                        "WHERE rt.recipe_id = ? " +
                        " AND t.date_deleted IS NULL " +
                        "ORDER BY tag_text",
                    new String[]{recipeID});
            ArrayList<Tag> tags = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    tags.add(new Tag(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return tags;
        }
    }

    /**
     * Counts link rows in recipe_tags for the tag, whatever the state of the linked recipes.
     */
    public int getTagCount(Tag tag) {
        synchronized (dbLock) {
            Cursor cursor = m_db.rawQuery(
                    "SELECT count(*) FROM recipe_tags " +
                            "WHERE tag_id = ?",
                    new String[]{tag.getId()});
            int count = 0;
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
            return count;
        }
    }

    /**
     * A tag with no links at all is included, because NOT IN over an empty subquery is true.
     */
    public ArrayList<Tag> getTagsNotInRecipe(String recipeID) {
        synchronized (dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery(
                    "SELECT DISTINCT id, tag_text, date_created, date_deleted, date_modified FROM tags t WHERE " +
                            "? NOT IN (SELECT recipe_id FROM recipe_tags WHERE tag_id = t.id) " +
                            "AND t.date_deleted IS NULL " +
                            "ORDER BY tag_text",
                            new String[]{recipeID});
            ArrayList<Tag> tags = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    tags.add(new Tag(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return tags;
        }
    }

    /**
     * Null when the ID is missing or the tag is soft-deleted.
     */
    public Tag getTag(String id) {
        synchronized (dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery("SELECT id, tag_text, date_created, date_deleted, date_modified FROM tags t " +
                            "WHERE t.date_deleted IS NULL " +
                            " AND id=?",
                    new String[]{id});
            Tag tag = null;
            if (cursor.moveToFirst()) {
                tag = new Tag(cursor);
            }
            cursor.close();
            return tag;
        }
    }

    public ArrayList<Tag> getTags() {
        synchronized (dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery(
                    "SELECT id, tag_text, date_created, date_deleted, date_modified FROM tags t " +
                            "WHERE t.date_deleted IS NULL " +
                            "ORDER BY tag_text COLLATE NOCASE",
                    new String[0]);
            ArrayList<Tag> tags = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    tags.add(new Tag(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return tags;
        }
    }

    // Merges tags whose text differs only by case.
    public void repairTags() {
        ArrayList<Tag> tags = getTags();
        // Each pass removes the last tag as x and drops every case-insensitive match y from the
        // list, so no tag is compared twice.
        while (tags.size() > 0) {
            Tag x = tags.remove(tags.size() - 1);
            boolean firstTagMatch = false;
            for (int i = tags.size() - 1; i > -1; i--) {
                if (x.getTagText().toLowerCase().equals(tags.get(i).getTagText().toLowerCase())) {
                    Tag y = tags.remove(i);
                    // Same ID listed twice: every row with that ID is deleted and one row is
                    // reinserted with fresh timestamps. This happens at most once per x, guarded
                    // by firstTagMatch.
                    if (y.getId().equals(x.getId())) {
                        if (!firstTagMatch) {
                            firstTagMatch = true;
                            m_db.execSQL("DELETE FROM tags WHERE id = ?", new String[] {y.getId()});
                            m_db.execSQL("INSERT INTO tags(id, tag_text, date_created, date_modified)" +
                                            "VALUES(?,?,?,?)",
                                    new Object[]{x.getId(), x.getTagText(), new DBTime().getDBTime(), new DBTime().getDBTime()});
                            ArrayList<String> aryID = new ArrayList<>(); aryID.add(x.getId());
                            // Recipes are found through recipe_tags, which still links to this ID
                            // after the tags row is replaced.
                            ArrayList<RecipeListItem> recipes = getRecipeListByOrCategory(aryID);
                            for(RecipeListItem tmp : recipes) {
                                saveRecipeMeta(tmp.getRecipe(), true);
                            }
                            Intent relistTags = new Intent("com.tormedor.cheftap.config_changed");
                            m_context.sendBroadcast(relistTags);
                        }
                    } else {
                        // Different ID: x survives. Deleting y's row first is fine because the
                        // recipes are still found through y's links in recipe_tags.
                        m_db.execSQL("DELETE FROM tags WHERE id = ?", new String[]{y.getId()});
                        ArrayList<String> aryID = new ArrayList<>();
                        aryID.add(y.getId());
                        ArrayList<RecipeListItem> recipeIds = getRecipeListByOrCategory(aryID);
                        Recipe r;
                        for(RecipeListItem recipeId : recipeIds) {
                            r = recipeId.getRecipe();
                            r.removeTag(y);
                            r.addTag(x);
                            this.saveRecipeNoItems(r);
                        }
                        Intent relistTags = new Intent("com.tormedor.cheftap.config_changed");
                        m_context.sendBroadcast(relistTags);
                    }
                }
            }
        }
    }

    /**
     * Soft-deleted tags only.
     */
    public ArrayList<Tag> getDeletedTags() {
        synchronized (dbLock) {
            checkOpen();
            Cursor cursor = m_db.rawQuery(
                    "SELECT id, tag_text, date_created, date_deleted, date_modified FROM tags t " +
                            "WHERE t.date_deleted IS NOT NULL",
                    new String[0]);
            ArrayList<Tag> tags = new ArrayList<>();
            if (cursor.moveToFirst()) {
                do {
                    tags.add(new Tag(cursor));
                } while (cursor.moveToNext());
            }
            cursor.close();
            return tags;
        }
    }

    /**
     * Blank/"ALL" in the first entry gives all live tags. Otherwise tags are fetched by ID, and
     * soft-deleted ones are included.
     */
    public ArrayList<Tag> getTags(ArrayList<String> categories) {
        synchronized (dbLock) {
            checkOpen();
            StringBuilder sql = new StringBuilder("SELECT id, tag_text, date_created, date_deleted, date_modified FROM tags WHERE id IN (");
            for (int i = 0; i < categories.size(); i++) {
                sql.append("?");
                if (i < categories.size() - 1)
                    sql.append(",");
            }
            sql.append(") ORDER BY tag_text");

            ArrayList<Tag> tags = new ArrayList<>();

            if (categories.size() == 0
                    || categories.get(0).trim().length() == 0
                    || categories.get(0).equalsIgnoreCase("ALL")) {
                return getTags();
            } else {
                String[] categoryArray = categories.toArray(new String[0]);
                Cursor cursor = m_db.rawQuery(sql.toString(), categoryArray);
                if (cursor.moveToFirst()) {
                    do {
                        tags.add(new Tag(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
            return tags;
        }
    }

    /**
     * Replaces the recipe's full tag set. addTags runs before the links are written because it
     * rewrites each tag's ID to the existing tag with the same text.
     */
    public void saveTags(String recipeID, ArrayList<Tag> tags) {
        synchronized (dbLock) {
            checkOpen();
            m_db.execSQL("DELETE FROM recipe_tags WHERE recipe_id = ?", new Object[]{recipeID});
            addTags(tags);
            // Two tags in the list with the same text resolve to one ID and produce two link rows.
            for (Tag tag : tags) {
                m_db.execSQL("INSERT INTO recipe_tags(recipe_id, tag_id)" +
                                "VALUES(?,?)",
                        new Object[]{recipeID, tag.getId()});
            }
            updateSyncListItem(recipeID);
            // Refreshes the UI only after the links are written, so it shows the new tags.
            MainActivity.updateRecipe(getRecipeNoItems(recipeID, false, true), m_context);
        }
    }

    public void addTag(String recipeID, Tag tag) {
        synchronized (dbLock) {
            checkOpen();
            String id = addTag(tag);
            m_db.execSQL("INSERT INTO recipe_tags(recipe_id, tag_id)" +
                            "VALUES(?,?)",
                    new Object[]{recipeID, id});
        }

        // The broadcast is sent after dbLock is released.
        Intent relistTags = new Intent("com.tormedor.cheftap.config_changed");
        m_context.sendBroadcast(relistTags);
    }

    /**
     * Returns the ID of a live tag whose text matches case-insensitively, or inserts this tag
     * under its own ID. A soft-deleted tag with the same text does not match, so a new row is
     * created.
     */
    public String addTag(Tag tag) {
        synchronized (dbLock) {
            checkOpen();
            String id = tag.getId();
            Cursor cursor = m_db.rawQuery("SELECT id FROM tags WHERE lower(tag_text) = lower(?) AND date_deleted IS NULL", new String[]{tag.getTagText()});
            if (cursor.moveToFirst()) {
                id = cursor.getString(cursor.getColumnIndex("id"));
            } else {
                m_db.execSQL("INSERT INTO tags(id, tag_text, date_created, date_modified)" +
                                "VALUES(?,?,?,?)",
                        new Object[]{tag.getId(), tag.getTagText(), new DBTime().getDBTime(), new DBTime().getDBTime()});
                // Tag-list listeners are notified only when a new tag row was inserted.
                Intent relistTags = new Intent("com.tormedor.cheftap.config_changed");
                m_context.sendBroadcast(relistTags);
            }
            cursor.close();
            return id;
        }
    }

    /**
     * Overwrites each passed tag's ID with the resolved one, so the caller's objects change.
     * Everything runs in one transaction, which commits only if no tag throws.
     */
    public void addTags(ArrayList<Tag> tags) {
        synchronized (dbLock) {
            checkOpen();
            m_db.beginTransaction();
            try {
                for (Tag tag : tags) {
                    tag.setId(addTag(tag));
                }
                m_db.setTransactionSuccessful();
            } finally {
                m_db.endTransaction();
            }
        }
    }
}
