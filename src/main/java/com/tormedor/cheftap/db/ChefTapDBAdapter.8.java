package com.tormedor.cheftap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tormedor.bbn.ClassResult;
import com.tormedor.cheftap.ingredientparser.ParsedIngredient;
import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.MediaListItem;
import com.tormedor.cheftap.models.Photo;
import com.tormedor.cheftap.models.Recipe;
import com.tormedor.cheftap.models.SyncListItem;
import com.tormedor.cheftap.models.grocery.GroceryItem;
import com.tormedor.cheftap.utils.DBTime;
import java.util.ArrayList;

/**
 * Reads and writes grocery items, ingredient parse cache, and recipe and media sync rows. Most
 * methods hold the static dbLock, which all instances share, so calls from any adapter are
 * serialized.
 */
public class ChefTapDBAdapter {
  private Context m_context;
  private SQLiteDatabase m_db;
  /**
   * A zero-length array used only as a monitor. Being static, it locks across all adapter
   * instances.
   */
  public static final Object[] dbLock = new Object[]{};
  
  //============================================================
  //
  //  GROCERY LISTS, ETC.
  //
  //============================================================
  
  
  private void saveGroceryItem(GroceryItem item, boolean update) {
    synchronized ( dbLock ) {
      ContentValues values = new ContentValues();
      values.put("id", item.getId());
      values.put("item_group_id", item.getListItemId());
      if ( item.getItemRecipeId() != null ) {
        values.put("recipe_item_id", item.getItemRecipeId());
      } else {
        values.putNull("recipe_item_id");
      }

      if ( item.getItemIngredientId() != null ) {
        values.put("ingredient_item_id", item.getItemIngredientId());
      } else {
        values.putNull("ingredient_item_id");
      }
      
      values.put("ordinal", item.getOrdinal());
      // With no count, item_count is left out. An update then keeps the stored value, and an
      // insert leaves the column to its default.
      if ( item.getCount() != null ) {
        values.put("item_count", item.getCount().doubleValue());
      }
      if ( item.getMeasure() != null ) {
        values.put("measure_type", item.getMeasureType().toString());
        values.put("amount", item.getMeasure().getAmount().toString());
        values.put("measure", item.getMeasure().getMeasure());
      } else {
        values.putNull("measure_type");
        values.putNull("amount");
        values.putNull("measure");
      }

      if ( item.getProduct() != null ) {
        values.put("product_id", item.getProduct().getId());
      } else {
        values.putNull("product_id");
      }
      
      values.put("unparsed_text", item.getUnparsedText());
      if ( item.getUnparsedDept() != null ) {
        values.put("unparsed_category_id", item.getUnparsedDept().getId());
      } else {
        values.putNull("unparsed_category_id");
      }
      values.put("parent_id", item.getParentId());
      values.put("is_alternate", item.isAlternate() ? 1 : 0);
      values.put("date_added", item.getDateAdded().getDBTime());
      values.put("date_modified", item.getDateModified().getDBTime());
      if ( item.getDateDeleted() != null ) {
        values.put("date_deleted", item.getDateDeleted().getDBTime());
      } else {
        values.putNull("date_deleted");
      }
      if ( item.getMealId() != null ) {
        values.put( "meal_id", item.getMealId());
      } else {
        values.putNull("meal_id");
      }
      
      // Upsert: update by id and insert only when no row matched. Both paths write the same
      // values, so a new row gets the full record.
      int affected = m_db.update("grocery_list_items", 
                                 values, 
                                 "id=?", 
                                 new String[] { item.getId() });
      if ( affected == 0 ) {
        m_db.insert("grocery_list_items", null, values);
      }
      
      // The child chain is saved under the same lock and with the same update flag. Java monitors
      // are reentrant, so the nested call does not block.
      GroceryItem child = item.getChild();
      if ( child != null ) {
        saveGroceryItem( child, update );
      }

      // The modification is recorded only for a dirty item and only when update is true. The dirty
      // flag is cleared either way.
      if ( item.isDirty() && update ) {
        touchGroceryItem( item.getId(), item.getDateModified() );
      }
      
      item.setDirty(false);
    }
  }


  private GroceryItem getGroceryItemChild(String id) {
    synchronized ( dbLock ) {
      checkOpen();
      GroceryItem child = null;
      // LIMIT 1 without ORDER BY: only one child per parent is read, and which row comes back is
      // not fixed when several match.
      Cursor cursor = m_db.rawQuery("SELECT * FROM grocery_list_items" + 
                                    " WHERE parent_id" + 
                                    "=? " + "LIMIT 1", 
                                    new String[]{id});
      if (cursor.moveToFirst()) {
        child = getGroceryItem(cursor);
      }
      cursor.close();
      return child;
    }
  }
  
  //============================================================
  //
  //  INGREDIENT PARSING
  //
  //============================================================
  
  
  public ClassResult getNextUnparsedIngredient() {
    synchronized ( dbLock ) {
      ClassResult result = null;
      Cursor cursor = null;
      try {
        checkOpen();
        // Picks one ingredient row (type 2) that has no cached parse yet: its hash is NULL or
        // absent from preparsed_ingredients. NOT IN yields no match at all if the subquery holds a
        // NULL hash, which is one reason purgePreparsedIngredients deletes NULL-hash rows.
        cursor = m_db.rawQuery("SELECT " +
                               "id, " +
                               "confidence, " +
                               "freetext, " +
                               "type, " +
                               "ordinal, " +
                               "ingredient_hash" +
                               " FROM recipe_items" + 
                               " where type=2" + 
                               " AND (ingredient_hash" + 
                               " NOT IN (" + "SELECT ingredient_hash" +
                               " FROM preparsed_ingredients" +
                               ") OR ingredient_hash IS NULL) " +
                               "LIMIT 1", 
                               new String[]{});
        if ( cursor.moveToFirst() ) {
          String freetext = cursor.getString( getClassResultColumnIndex( cursor, 
                                                                         "freetext" ) );
          ClassResult.CLASSES classType = 
                  ClassResult.CLASSES.fromValue( cursor.getInt( getClassResultColumnIndex( cursor, 
                                                                                "type" ) ) );
          float confidence = cursor.getFloat( getClassResultColumnIndex( cursor, 
                                                                         "confidence" ) );
          // I SHOULD ALWAYS HAVE A CONFIDENCE SCORE
          if ( confidence == 0 ) {
            confidence = 0.99f;
          }
          String recipeItemId = cursor.getString( getClassResultColumnIndex( cursor, 
                                                                             "id" ) );
          int ordinal = cursor.getInt( getClassResultColumnIndex( cursor, 
                                                                  "ordinal" ) );
          String ingredientHash = 
                  cursor.getString( getClassResultColumnIndex( cursor, 
                                                               "ingredient_hash" ) );

          result = new ClassResult( freetext,
                                    classType,
                                    confidence,
                                    recipeItemId,
                                    ingredientHash );
          result.setOrdinal( ordinal );
        } 
        cursor.close();
      } catch (Throwable t) {
        com.tormedor.cheftap.logging.Log.e("ChefTapDBAdapter", "Unable to get the next unparsed ingredient!", t);
      }
      return result;
    }
  }
  
  
  /**
   * Returns null when no row has the hash or when the row cannot be turned into a
   * ParsedIngredient.
   */
  public ParsedIngredient getPreparsedIngredient( String ingredientHash ) {
    ParsedIngredient pi = null;
    Cursor cursor = m_db.rawQuery("SELECT ingredient_hash, " +
                                  "parsed_ingredient, " +
                                  "date_added, " +
                                  "date_last_requested, " + 
                                  "unparsable" + 
                                  " FROM preparsed_ingredients" + 
                                  " WHERE ingredient_hash=? " +
                                  "LIMIT 1", 
                                  new String[]{ingredientHash});
    if ( cursor.moveToFirst() ) {
      try {
        pi = new ParsedIngredient( cursor );
      } catch ( Throwable t ) {
        Log.e("ChefTapDBAdapter", "Unable to get parsed ingredient from DB", t );
      }
    }
    cursor.close();
    return pi;
  }
  
  
  public void savePreparsedIngredient( ParsedIngredient pi,
                                       String recipeItemId ) {
    synchronized ( dbLock ) {
      try {
        checkOpen();
        DBTime dbNow = new DBTime();
        // add preparsed ingredient
        ContentValues values = new ContentValues();
        values.put("ingredient_hash", pi.getIngredientHash());
        values.put("parsed_ingredient", pi.toJson().toString() );
        values.put("date_last_requested", dbNow.getDBTime() );
        values.put("unparsable", pi.unparsable() );
        // On an update, date_added is rewritten only for unparsable results. A parsed row keeps
        // its first date_added and gets only a fresh date_last_requested.
        if ( pi.unparsable() ) {
          values.put("date_added", dbNow.getDBTime() );
        }
        int affected = m_db.update("preparsed_ingredients", 
              values, 
              "ingredient_hash=?",
              new String[]{ pi.getIngredientHash() }
        );
        // No existing row, so this is the first save for the hash and date_added is always set
        // before the insert.
        if ( affected == 0 ) {
          values.put("date_added", dbNow.getDBTime() );
          m_db.insert("preparsed_ingredients", 
              null, 
              values);
        }

        // Link the recipe item to its ingredient hash
        if ( recipeItemId != null ) {
          values = new ContentValues();
          values.put("id", recipeItemId );
          values.put("ingredient_hash", pi.getIngredientHash() );
          
          affected = m_db.update("recipe_items", 
              values, 
              "id=?",
              new String[]{ recipeItemId }
          );
          if ( affected == 0 ) {
            Log.w("ChefTapDBAdapter", "Unable to update a recipe item ingredient hash!?");
          }
        }
      } catch (Throwable t) {
        Log.e("ChefTapDBAdapter", "Unable to save preparsed ingredient", t);
      }
    }
  }
  
  
  /**
   * Failures are logged and not rethrown.
   */
  public void deletePreparsedIngredient( String ingredientHash ) {
    try {
      checkOpen();
      m_db.execSQL("DELETE FROM preparsed_ingredients" +
                    " WHERE ingredient_hash=?", 
                    new  Object[]{ ingredientHash });
    } catch ( Throwable t ) {
      Log.e("ChefTapDBAdapter", "Unable to delete preparsed ingredient", t );
    }
  }
  
  
  /**
   * Removes cache rows with no hash or no parsed text, and rows whose hash no recipe item refers
   * to. Errors are logged with the message only.
   */
  public void purgePreparsedIngredients() {
    try {
      m_db.execSQL(
            "DELETE FROM preparsed_ingredients " +
            "WHERE ingredient_hash IS NULL " +
            "OR parsed_ingredient IS NULL " +
            "OR ingredient_hash NOT IN " +
            "(SELECT ingredient_hash from recipe_items)");
    } catch ( Throwable t ) {
      Log.e("ChefTapDBAdapter", "Unable to purge preparsed ingredients: " + t.getMessage() );
    }
  }
  
  
  //============================================================
  //
  //  ID SYNCING
  //
  //============================================================
  
  
  public ArrayList<SyncListItem> getSyncList() {
    synchronized( dbLock ) {
      ArrayList<SyncListItem> list = new ArrayList<SyncListItem>();
      checkOpen();
      // Columns are read by position, so this SELECT order must match the getString and getInt
      // indexes below. A NULL date_deleted leaves the field null.
      Cursor cursor = m_db.rawQuery("SELECT " + 
                                    "recipe_id, " + 
                                    "post_id, " +
                                    "date_modified, " + 
                                    "date_deleted" +
                                    " FROM post_id", 
                                    new String[]{});
      if (cursor.moveToFirst()) {
        do {
          SyncListItem item = new SyncListItem();
          item.recipe_id = cursor.getString(0);
          item.post_id = cursor.getInt(1);
          item.date_modified = new DBTime(cursor.getString(2));
          if ( cursor.getString(3) != null ) {
            item.date_deleted = new DBTime(cursor.getString(3));
          }
          list.add(item);
        } while ( cursor.moveToNext() );
      }
      cursor.close();
      return list;
    }
  }
  
  
  /**
   * Returns the first row for the recipe id, or null if none.
   */
  public SyncListItem getSyncItem ( String recipeId ) {
    synchronized( dbLock ) {
      checkOpen();
      SyncListItem item = null;
      Cursor cursor = m_db.rawQuery("SELECT " + 
                                    "recipe_id, " + 
                                    "post_id, " +
                                    "date_modified, " + 
                                    "date_deleted" +
                                    " FROM post_id" + 
                                    " WHERE recipe_id=?", 
                                    new String[]{ recipeId });
      if (cursor.moveToFirst()) {
        item = new SyncListItem();
        item.recipe_id = cursor.getString(0);
        item.post_id = cursor.getInt(1);
        item.date_modified = new DBTime(cursor.getString(2));
        if ( cursor.getString(3) != null ) {
          item.date_deleted = new DBTime(cursor.getString(3));
        }
      }
      cursor.close();
      return item;
    }
  }
  
  
  /**
   * Returns the first row for the post id, or null if none.
   */
  public SyncListItem getSyncItem ( int post_id ) {
    synchronized( dbLock ) {
      checkOpen();
      SyncListItem item = null;
      Cursor cursor = m_db.rawQuery("SELECT " + 
                                    "recipe_id, " + 
                                    "post_id, " +
                                    "date_modified, " + 
                                    "date_deleted" +
                                    " FROM post_id" + 
                                    " WHERE post_id=?", 
                                    new String[]{ Integer.toString( post_id ) });
      if (cursor.moveToFirst()) {
        item = new SyncListItem();
        item.recipe_id = cursor.getString(0);
        item.post_id = cursor.getInt(1);
        item.date_modified = new DBTime(cursor.getString(2));
        if ( cursor.getString(3) != null ) {
          item.date_deleted = new DBTime(cursor.getString(3));
        }
      }
      cursor.close();
      return item;
    }
  }
  
  
  public int getMediaListCount() {
    checkOpen();
    Cursor cursor = m_db.rawQuery( "SELECT count(*) FROM media_id", 
                                   new String[]{} );
    int count = 0;
    if ( cursor.moveToFirst() )  count = cursor.getInt(0);
    cursor.close();
    return count;
  }
  
  
  public ArrayList<MediaListItem> getMediaList() {
    synchronized( dbLock ) {
      ArrayList<MediaListItem> list = new ArrayList<MediaListItem>();
      checkOpen();
      // Column order here fixes the indexes used below. Stored 1 means confirmed, and anything
      // else reads as false.
      Cursor cursor = m_db.rawQuery("SELECT " + 
                                    "photo_id, " + 
                                    "attachment_id, " +
                                    "date_created, " + 
                                    "date_deleted, " +
                                    "last_check, " +
                                    "link, " +
                                    "confirmed" +
                                    " FROM media_id", 
                                    new String[]{});
      if (cursor.moveToFirst()) {
        do {
          MediaListItem item = new MediaListItem();
          item.photo_id = cursor.getString(0);
          item.attachment_id = cursor.getInt(1);
          item.date_created = new DBTime(cursor.getString(2));
          if ( cursor.getString(3) != null ) {
            item.date_deleted = new DBTime(cursor.getString(3));
          }
          if ( cursor.getString(4) != null ) {
            item.last_check = new DBTime(cursor.getString(4));
          }
          if ( cursor.getString(5) != null ) {
            item.link = cursor.getString(5);
          }
          item.confirmed = ( cursor.getInt(6) == 1 );
          list.add(item);
        } while ( cursor.moveToNext() );
      }
      cursor.close();
      return list;
    }
  }
  
  
  /**
   * Returns null when no row has the photo id.
   */
  public MediaListItem getMediaListItem ( String photo_id ) {
    synchronized( dbLock ) {
      checkOpen();
      MediaListItem item = null;
      Cursor cursor = m_db.rawQuery("SELECT " + 
                                    "photo_id, " + 
                                    "attachment_id, " +
                                    "date_created, " + 
                                    "date_deleted, " +
                                    "last_check, " +
                                    "link, " +
                                    "confirmed" +
                                    " FROM media_id" + 
                                    " WHERE photo_id=?", 
                                    new String[]{ photo_id });
      if (cursor.moveToFirst()) {
        item = new MediaListItem();
        item.photo_id = cursor.getString(0);
        item.attachment_id = cursor.getInt(1);
        item.date_created = new DBTime(cursor.getString(2));
        if ( cursor.getString(3) != null ) {
          item.date_deleted = new DBTime(cursor.getString(3));
        }
        if ( cursor.getString(4) != null ) {
          item.last_check = new DBTime(cursor.getString(4));
        }
        if ( cursor.getString(5) != null ) {
          item.link = cursor.getString(5);
        }
        item.confirmed = ( cursor.getInt(6) == 1);
      }
      cursor.close();
      return item;
    }
  }
  
  
  public void updateSyncItem( SyncListItem item ) {
    if ( item == null ) return;
    
    synchronized ( dbLock ) {
      ContentValues values = new ContentValues();
      values.put("recipe_id", item.recipe_id );
      values.put("post_id", item.post_id);
      // date_modified must be set; only date_deleted may be null.
      values.put("date_modified", item.date_modified.getDBTime() );
      values.put("date_deleted", 
          (item.date_deleted != null)?
              item.date_deleted.getDBTime():null );

      checkOpen();
      int affected = 0;
      // A row with a post id but no usable recipe id, where blank counts as missing, is keyed by
      // post_id. Every other row is keyed by recipe_id. Either branch updates first and inserts
      // only when no row matched.
      if ( item.post_id >= 0 && (item.recipe_id == null || item.recipe_id.trim().length() <= 0)) {
        affected = m_db.update("post_id", 
                               values, 
                               "post_id=?",
                               new String[]{ Integer.toString( item.post_id ) }
                               );
        if ( affected == 0 ) {
          m_db.insert("post_id", 
                      null, 
                      values);
        }
      } else {
        affected = m_db.update("post_id", 
                               values, 
                               "recipe_id=?",
                               new String[]{ item.recipe_id }
                               );
        if ( affected == 0 ) {
          m_db.insert("post_id", 
                      null, 
                      values);
        }
      }
    }
  }
  
  
  /**
   * A recipe that cannot be loaded gives null, and the Recipe overload then does nothing.
   */
  public void updateSyncListItem( String recipe_id ) {
    synchronized( dbLock ) {
      updateSyncListItem( getRecipeNoItems(recipe_id, false, true ) );
    }
  }
  
  
  public void updateSyncListItem( Recipe recipe ) {
    if ( recipe == null ) return;
    
    synchronized( dbLock ) {
      ContentValues values = new ContentValues();
      values.put("recipe_id", recipe.getId( m_context ) );
      values.put("date_modified", recipe.getDateModifiedString() );
      if ( recipe.getDateDeleted() != null ) {
        values.put("date_deleted", recipe.getDateDeleted().getDBTime() );
      } else {
        values.putNull("date_deleted");
      }

      checkOpen();
      int affected = m_db.update("post_id", 
                                 values, 
                                 "recipe_id=?",
                                 new String[]{ recipe.getId( m_context ) }
                                 );
      // post_id is written only on insert, so an existing row keeps its post id. The -1 fails the
      // post_id >= 0 test in updateSyncItem, so such rows are matched by recipe_id.
      if ( affected == 0 ) {
        values.put("post_id", -1 );
        m_db.insert("post_id", 
                    null, 
                    values);
      }
    }
  }
  
  
  public void updateMediaListItem( MediaListItem item ) {
    if ( item == null ) return;
    
    synchronized ( dbLock ) {
      // an item still waiting for its attachment id never overwrites an existing row
      if ( item.attachment_id == -1 ) {
        Cursor cursor = m_db.rawQuery("SELECT count(*) FROM media_id" +
                                      " WHERE photo_id=?",
                                      new String[]{ item.photo_id });
        boolean exists = false;
        if ( cursor.moveToFirst() && cursor.getInt(0) > 0 ) {
          exists = true;
        }
        cursor.close();
        if ( exists ) return;
      }
      
      ContentValues values = new ContentValues();
      values.put("photo_id", item.photo_id );
      values.put("attachment_id", item.attachment_id);
      values.put("date_created", item.date_created.getDBTime() );
      values.put("date_deleted", 
          (item.date_deleted != null)?
              item.date_deleted.getDBTime():null );
      values.put("link", 
          item.link );
      values.put("confirmed", 
          item.confirmed ? 1 : 0 );

      checkOpen();
      // A row matching either the attachment id or the photo id is updated, so a row is found from
      // whichever id it already has.
      int affected = m_db.update("media_id", 
                                 values, 
                                 "attachment_id=? OR " +
                                 "photo_id=?",
                                 new String[]{ Integer.toString(item.attachment_id), item.photo_id }
                                 );
      if ( affected == 0 ) {
        m_db.insert("media_id", 
                    null, 
                    values);
      }
    }
  }
  
  
  /**
   * A null photo is ignored; otherwise this is the same as passing its id.
   */
  public void updateMediaListItem( Photo photo, boolean delete ) {
    if ( photo == null ) return;
    
    String id = photo.getId();
    
    updateMediaListItem( id, delete );
  }
  
  
  public void updateMediaListItem( String photo_id, boolean delete ) {
    if ( photo_id == null ) return;
    
    synchronized( dbLock ) {
      ContentValues values = new ContentValues();
      values.put("photo_id", photo_id );

      // date_created is reset to now on every call, and date_deleted is cleared whenever delete is
      // false.
      values.put("date_created", new DBTime().getDBTime() );
      values.put("date_deleted", 
          (delete)?new DBTime().getDBTime():null );

      checkOpen();
      int affected = m_db.update("media_id", 
                                 values, 
                                 "photo_id=?",
                                 new String[]{ photo_id }
                                 );
      // attachment_id is written only on insert, so an existing row keeps its attachment id. New
      // rows get -1, which updateMediaListItem(MediaListItem) will not overwrite.
      if ( affected == 0 ) {
        values.put("attachment_id", -1 );
        m_db.insert("media_id", 
                    null, 
                    values);
      }
    }
  }
  
  
  /**
   * Only an existing row changes; with no matching row this does nothing.
   */
  public void confirmMediaListItem( String photo_id ) {
    ContentValues values = new ContentValues();
    values.put("confirmed", 1 );
    checkOpen();
    m_db.update("media_id", 
                values, 
                "photo_id=?",
                new String[]{ photo_id }
                );
  }
  
  
  /**
   * last_check records when the photo last failed and is read back by lastFailMediaListItem.
   */
  public void failMediaListItem( String photo_id ) {
    ContentValues values = new ContentValues();
    DBTime now = new DBTime();
    values.put("last_check", now.getDBTime() );
    checkOpen();
    m_db.update("media_id", 
                values, 
                "photo_id=?",
                new String[]{ photo_id }
                );
  }
  
  
  /**
   * Null both when no row exists and when the photo has never failed.
   */
  public DBTime lastFailMediaListItem( String photo_id ) {
    MediaListItem item = getMediaListItem( photo_id );
    if ( item != null ) {
      return item.last_check;
    } else {
      return null;
    }
  }
  
  
  /**
   * A null photo is ignored. Every row with the photo's id is deleted.
   */
  public void removeMediaListItem ( Photo photo ) {
    synchronized( dbLock ) {
      if ( photo == null ) return;
      
      String id = photo.getId();
      m_db.delete("media_id", 
                  "photo_id=?", 
                  new String[]{ id });
    }
  }
  
  
  /**
   * Deletes every row with this attachment id, including all -1 placeholders when passed -1.
   */
  public void removeMediaListItem ( int attachment_id ) {
    synchronized( dbLock ) {
      m_db.delete("media_id", 
                  "attachment_id=?", 
                  new String[]{ Integer.toString( attachment_id ) });
    }
  }
  
  
  public void removeMediaListItem ( String photo_id ) {
    if ( photo_id == null ) return;
    
    synchronized( dbLock ) {
      m_db.delete("media_id", 
                  "photo_id=?", 
                  new String[]{ photo_id });
    }
  }
  
  
  /**
   * A null recipe id is ignored.
   */
  public void removeSyncListItem ( String recipe_id ) {
    if ( recipe_id == null ) return;
    
    synchronized( dbLock ) {
      m_db.delete("post_id", 
                "recipe_id=?", 
                new String[]{ recipe_id });
    }
  }
  
  
  public void removeSyncListItem ( int post_id ) {
    synchronized( dbLock ) {
      m_db.delete("post_id", 
                  "post_id=?", 
                  new String[]{ Integer.toString(post_id) });
    }
  }
  
  
  /**
   * Reports whether any media, post, tag, product, grocery list or menu row was created, modified
   * or deleted after lastSpiceTime. Returns false when every table is empty or none is newer.
   */
  public boolean needsSync( DBTime lastSpiceTime ) {
    synchronized( dbLock ) {
      boolean needsSync = false;
      Cursor cursor;
      DBTime newestRecipeTime = null;
      // SQLite sorts NULL below any value, so DESC LIMIT 1 gives a non-null date whenever any row
      // has one. A null is read only for an empty table or an all-null column. The order is by the
      // stored text, so this finds the newest row only if DBTime strings sort in time order.
      cursor = m_db.rawQuery("SELECT date_created" +
          " FROM media_id" + 
          " ORDER BY date_created" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      // Each table is checked in turn and the first one with a newer timestamp ends the scan.
      // Tables checked later are then not queried.
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSpiceTime ) ) {
        return true;
      }
 
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_deleted" +
          " FROM media_id" + 
          " ORDER BY date_deleted" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSpiceTime ) ) {
        return true;
      }
  
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_modified" +
          " FROM post_id" + 
          " ORDER BY date_modified" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSpiceTime ) ) {
        return true;
      }
  
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_deleted" +
          " FROM post_id" + 
          " ORDER BY date_deleted" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSpiceTime ) ) {
        return true;
      }
  
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_modified" +
          " FROM tags" + 
          " ORDER BY date_modified" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSpiceTime ) ) {
        return true;
      }
  
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_modified" +
          " FROM products" + 
          " ORDER BY date_modified" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSpiceTime ) ) {
        return true;
      }
  
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_modified" +
          " FROM grocery_list" + 
          " ORDER BY date_modified" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSpiceTime ) ) {
        return true;
      }
  
      newestRecipeTime = null;
      cursor = m_db.rawQuery("SELECT date_modified" +
          " FROM food_menus" + 
          " ORDER BY date_modified" + 
          " DESC LIMIT 1",
          new String[]{});
      if ( cursor.moveToFirst() ) {
        String date_created = cursor.getString(0);
        if ( date_created != null ) {
          newestRecipeTime = new DBTime( date_created );
        }
      }
      cursor.close();
      if ( newestRecipeTime != null && newestRecipeTime.after( lastSpiceTime ) ) {
        return true;
      }

      return needsSync;
    }
  }


}
