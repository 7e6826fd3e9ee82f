/*
 * Builds and migrates the app's SQLite database through Android's SQLiteOpenHelper callbacks. A
 * new database is filled from a SQL asset. readAssetFileAsString splits that asset into statements
 * and loadSQL runs them. onCreate then adds a full-text search table and queues every live recipe
 * in recipes_to_upgrade. An older database goes through onUpgrade, which calls every upgradeToVn
 * step in ascending order; each step runs only when the stored version is below n, so one pass
 * applies every step newer than that version. Each step catches and logs its own errors, so a
 * failure stops only the rest of that step and never the steps after it.
 */
package com.tormedor.cheftap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormedor.cheftap.logging.Log;
import com.tormedor.cheftap.models.Tag;
import com.tormedor.cheftap.ui.onboarding.SplashActivity;
import com.tormedor.cheftap.utils.DBTime;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class DBOpenHelper extends SQLiteOpenHelper
{
	/**
	 * Tag passed to every Log call in this class.
	 */
	private static final String 	LOG_TAG					= "DBOpenHelper";
	/**
	 * Asset path of the schema script run by onCreate; its statements must be separated by a
	 * semicolon followed by a line break, since readAssetFileAsString splits on exactly that.
	 */
	private static final String		DB_CREATE_FILE_PATH		= "db/dump.sql";
	/**
	 * Asset path of the product data script, loaded by upgradeToV42 with the same splitting rule.
	 */
	private static final String		DB_ADD_PRODUCTS_PATH	= "db/products.sql";
	private static final String		IMG_DIR					= "db/images";
	
	/**
	 * Context kept from construction; used to open assets and to send status text to
	 * SplashActivity during upgrades.
	 */
	private Context	m_Context;
	
	/**
	 * Only stores the arguments; SQLiteOpenHelper opens the file later, on the first request for a
	 * database, and that open is what triggers onCreate or onUpgrade.
	 */
	public DBOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
	{
		super(context, name, factory, version);
		
		Log.d(LOG_TAG, "Set to open version " + String.valueOf(version) + " of " + name);
		m_Context = context;
	}

	/**
	 * Called by SQLiteOpenHelper when the database has version 0. It runs the schema asset, and if
	 * that throws it falls back to replaying upgrade steps from the file's user_version. The
	 * search-table block below has its own try, so it is attempted whether or not the schema load
	 * worked.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		Log.d(LOG_TAG, "onCreate version " + db.getVersion());
		
		// Load the creation SQL from the assets
		try
		{
			// Statements come back without their terminators and loadSQL adds them again; a
			// statement that throws aborts the rest of the script, and statements already run stay
			// applied.
			loadSQL(db, readAssetFileAsString(DB_CREATE_FILE_PATH));
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to retreive the creation SQL from assets.", t);
			
			// Do **any** upgrades as necessary
			Cursor cursor = db.rawQuery("PRAGMA user_version", new String[] {});
			// user_version is the value SQLiteDatabase.getVersion reports; if it still reads 0, as
			// for a new file the script did not set, every step from V2 to V54 runs against
			// whatever the script had managed to create.
			if(cursor.moveToFirst())
			{
				// The target passed is ChefTapDBAdapter.DB_VERSION, but only oldVersion decides
				// which steps run.
				onUpgrade(db, cursor.getInt(0), ChefTapDBAdapter.DB_VERSION);
			}
			// Closed whether or not a row came back.
			cursor.close();
		}
		
		// Both statements share one try, so if CREATE VIRTUAL TABLE fails, for example because the
		// fallback above already ran upgradeToV7 and the table exists, no recipes are marked.
		try
		{
			// Create the search table
			db.execSQL("CREATE VIRTUAL TABLE search USING fts3 (recipe_id, title, text, tokenize=porter)");
			// Needs the recipes_to_upgrade table, which on this path must come from the schema
			// asset or from the fallback's upgradeToV14.
			markRecipesToUpgrade(db);
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to create search table", t);
		}
	}

	/**
	 * Called by SQLiteOpenHelper when the stored version is lower than the one given to the
	 * constructor, and by onCreate's fallback. Every step is called and each one decides for
	 * itself: upgradeToVn returns at once when oldVersion > n-1. For example, oldVersion 40 skips
	 * V2 through V40 and runs V41 to V54 in turn. The order matters because later steps alter
	 * tables that earlier ones create, such as V29 changing the grocery_list_items table that V28
	 * rebuilds.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		Log.i(LOG_TAG, "Attempting to upgrade DB from version " + oldVersion + " to " + newVersion);
		// Status is pushed to SplashActivity before and after the steps; the closing message is
		// sent even when steps logged errors, because no step rethrows.
		SplashActivity.sendStatus(m_Context, "Attempting to upgrade database from version " + oldVersion + " to " + newVersion);
		
		// A step only runs if it is listed here, and the list must stay ascending so each step
		// sees the tables its predecessors made.
		upgradeToV2(db, oldVersion, newVersion);
		upgradeToV3(db, oldVersion, newVersion);
		upgradeToV4(db, oldVersion, newVersion);
		upgradeToV5(db, oldVersion, newVersion);
		upgradeToV6(db, oldVersion, newVersion);
		upgradeToV7(db, oldVersion, newVersion);
		upgradeToV8(db, oldVersion, newVersion);
		upgradeToV9(db, oldVersion, newVersion);
		upgradeToV10(db, oldVersion, newVersion);
		upgradeToV11(db, oldVersion, newVersion);
		upgradeToV12(db, oldVersion, newVersion);
		upgradeToV13(db, oldVersion, newVersion);
		upgradeToV14(db, oldVersion, newVersion);
		upgradeToV15(db, oldVersion, newVersion);
		upgradeToV16(db, oldVersion, newVersion);
		upgradeToV17(db, oldVersion, newVersion);
		upgradeToV18(db, oldVersion, newVersion);
		upgradeToV19(db, oldVersion, newVersion);
		upgradeToV20(db, oldVersion, newVersion);
		upgradeToV21(db, oldVersion, newVersion);
		upgradeToV22(db, oldVersion, newVersion);
		upgradeToV23(db, oldVersion, newVersion);
		upgradeToV24(db, oldVersion, newVersion);
		upgradeToV25(db, oldVersion, newVersion);
		upgradeToV26(db, oldVersion, newVersion);
		upgradeToV27(db, oldVersion, newVersion);
		upgradeToV28(db, oldVersion, newVersion);
		upgradeToV29(db, oldVersion, newVersion);
		upgradeToV30(db, oldVersion, newVersion);
		upgradeToV31(db, oldVersion, newVersion);
		upgradeToV32(db, oldVersion, newVersion);
		upgradeToV33(db, oldVersion, newVersion);
		upgradeToV34(db, oldVersion, newVersion);
		upgradeToV35(db, oldVersion, newVersion);
		upgradeToV36(db, oldVersion, newVersion);
		upgradeToV37(db, oldVersion, newVersion);
		upgradeToV38(db, oldVersion, newVersion);
		upgradeToV39(db, oldVersion, newVersion);
		upgradeToV40(db, oldVersion, newVersion);
		upgradeToV41(db, oldVersion, newVersion);
		upgradeToV42(db, oldVersion, newVersion);
		upgradeToV43(db, oldVersion, newVersion);
		upgradeToV44(db, oldVersion, newVersion);
		upgradeToV45(db, oldVersion, newVersion);
		upgradeToV46(db, oldVersion, newVersion);
		upgradeToV47(db, oldVersion, newVersion);
		upgradeToV48(db, oldVersion, newVersion);
		upgradeToV49(db, oldVersion, newVersion);
		upgradeToV50(db, oldVersion, newVersion);
		upgradeToV51(db, oldVersion, newVersion);
		upgradeToV52(db, oldVersion, newVersion);
		upgradeToV53(db, oldVersion, newVersion);
		upgradeToV54(db, oldVersion, newVersion);
		
		SplashActivity.sendStatus(m_Context, "Database upgrade successful");
	}
	
	/**
	 * Runs only for oldVersion 1 or lower and inserts one host row into import_blacklist, a table
	 * it expects to exist already; a failure is logged with an empty message.
	 */
	private void upgradeToV2(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added bigoven.com import blacklisting
		if(oldVersion > 1)
			return;
		
		try
		{
			db.execSQL("INSERT INTO import_blacklist VALUES('www.bigoven.com')");
		} 
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "", t);
		}
	}
	
	/**
	 * The insert gives no column list, so its six values must match the recipe_boxes column count
	 * or it throws and is logged; the first value is NULL.
	 */
	private void upgradeToV3(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added uk.allrecipes.com import support
		if(oldVersion > 2)
			return;
		
		try
		{
			db.execSQL("INSERT INTO recipe_boxes VALUES(NULL,'allrecipes.co.uk',NULL,'all_recipes_uk','sync_now',NULL)");
		} 
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "", t);
		}
	}

	private void upgradeToV4(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added southernfood.about.com import blacklisting
		if(oldVersion > 3)
			return;
		
		try
		{
			db.execSQL("INSERT INTO import_blacklist VALUES('southernfood.about.com')");
		} 
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "", t);
		}
	}

	/**
	 * Creates four grocery tables with no keys or constraints. A CREATE fails if its table exists,
	 * and the statements after it in this block are then skipped. upgradeToV28 later drops three
	 * of these, so only grocery_list lasts past version 28.
	 */
	private void upgradeToV5(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added grocery list support
		if(oldVersion > 4)
			return;
		
		try
		{
			db.execSQL("CREATE TABLE custom_ingredient_category(id TEXT, freetext TEXT)");
			db.execSQL("CREATE TABLE recipe_ingredient_category(item_id TEXT, category NUMERIC, custom_category TEXT)");
			db.execSQL("CREATE TABLE grocery_list(id TEXT, title TEXT)");
			db.execSQL("CREATE TABLE grocery_list_items(id TEXT, list_id TEXT, item_id TEXT, item_count NUMERIC, ordinal NUMERIC)");
		} 
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "", t);
		}
	}

	private void upgradeToV6(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added deliaonline.com import blacklisting
		if(oldVersion > 5)
			return;
		
		try
		{
			db.execSQL("INSERT INTO import_blacklist VALUES('www.deliaonline.com')");
		} 
		catch (Throwable t)
		{
			Log.e(LOG_TAG, "", t);
		}
	}

	/**
	 * Same FTS3 table, with the Porter stemming tokenizer, that onCreate makes for new databases;
	 * this covers databases made before version 7.
	 */
	private void upgradeToV7(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added recipe search functionality
		if(oldVersion > 6)
			return;
		
		try
		{
			// Create the table
			db.execSQL("CREATE VIRTUAL TABLE search USING fts3 (recipe_id, title, text, tokenize=porter)");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to create search table", t);
		}
	}

	/**
	 * Existing url_queue rows hold NULL in the new attempts column.
	 */
	private void upgradeToV8(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added support to attempt an import more than once
		if(oldVersion > 7)
			return;
		
		try
		{
			db.execSQL("ALTER TABLE url_queue ADD COLUMN attempts NUMERIC");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add attempts column to url_queue", t);
		}
	}	

	/**
	 * Each CREATE INDEX throws if that index already exists, which skips the rest of the list;
	 * indexes made before the failure stay.
	 */
	private void upgradeToV9(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added indicies to the relationship tables
		if(oldVersion > 8)
			return;
		
		try
		{
			db.execSQL("CREATE INDEX idx_recipe_items ON recipe_items(recipe_id)");
			db.execSQL("CREATE INDEX idx_recipe_photos ON recipe_photos(recipe_id)");
			db.execSQL("CREATE INDEX idx_recipe_tags ON recipe_tags(recipe_id)");
			db.execSQL("CREATE INDEX idx_recipes ON recipes(id)");
			db.execSQL("CREATE INDEX idx_tags ON tags(id)");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add indicies", t);
		}
	}

	private void upgradeToV10(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added cdkitchen.com import blacklisting
		if(oldVersion > 9)
			return;
		
		try
		{
			db.execSQL("INSERT INTO import_blacklist VALUES('www.cdkitchen.com')");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add cdkitchen to the blacklist", t);
		}
	}

	private void upgradeToV11(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added mrfood.com import blacklisting
		// Added the ability to attach images to queued URL's
		if(oldVersion > 10)
			return;
		
		try
		{
			db.execSQL("INSERT INTO import_blacklist VALUES('www.mrfood.com')");
			// Shares the try with the insert above, so this column is added only if that insert
			// succeeded.
			db.execSQL("ALTER TABLE url_queue ADD COLUMN image TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add mrfood to the blacklist", t);
		}
	}
	
	private void upgradeToV12(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added eatthelove.com import blacklisting
		// Added punchfork recipe box
		if(oldVersion > 11)
			return;
		
		try
		{
			db.execSQL("INSERT INTO import_blacklist VALUES('www.eatthelove.com')");
			// upgradeToV18 deletes this row again, so a database taken past version 18 in one pass
			// holds it only between those two steps.
			db.execSQL("INSERT INTO recipe_boxes VALUES(NULL,'punchfork.com',NULL,'punchfork','sync_now',NULL)");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add eatthelove to the blacklist", t);
		}
	}

	private void upgradeToV13(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added the post id table
		if(oldVersion > 12)
			return;
		
		try
		{
			db.execSQL("CREATE TABLE post_id(recipe_id TEXT, post_id NUMERIC, date_modified TEXT, date_deleted TEXT)");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to create the post_id table!", t);
		}
	}

	private void upgradeToV14(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added the media id and recipes to upgrade tables
		if(oldVersion > 13)
			return;
		
		try
		{
			// media_id gets three more columns later, from upgradeToV22 to upgradeToV24.
			db.execSQL("CREATE TABLE media_id(photo_id TEXT, attachment_id NUMERIC, date_created TEXT, date_deleted TEXT)");
			db.execSQL("CREATE TABLE recipes_to_upgrade(id TEXT)");
			
			// Queues the recipes present when version 14 is reached; recipes_to_upgrade has no
			// unique constraint, so each call adds a fresh row per recipe.
			markRecipesToUpgrade(db);
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to create the media ID table!", t);
		}
	}

	private void upgradeToV15(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added an index for the calendar table
		if(oldVersion > 14)
			return;
		
		try
		{
			db.execSQL("CREATE INDEX idx_calendar ON calendar(recipe_id);");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to create the calendar index!", t);
		}
	}

	private void upgradeToV16(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Fixed the names in the recipe boxes table
		if(oldVersion > 15)
			return;
		
		try
		{
			// One ContentValues is reused: each put replaces its single name entry, so every
			// update below writes only name, matched by site_code. A site code with no row updates
			// nothing and raises no error.
			ContentValues cv = new ContentValues();
			
			cv.put("name", "Epicurious.com");
			db.update("recipe_boxes", cv, "site_code=?", new String[]{"epicurious"});
			
			cv.put("name", "AllRecipes.com");
			db.update("recipe_boxes", cv, "site_code=?", new String[]{"all_recipes"});
			
			cv.put("name", "AllRecipes.co.uk");
			db.update("recipe_boxes", cv, "site_code=?", new String[]{"all_recipes_uk"});
			
			cv.put("name", "Punchfork.com");
			db.update("recipe_boxes", cv, "site_code=?", new String[]{"punchfork"});
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to create the recipe boxes", t);
		}
	}
	
	private void upgradeToV17(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Re-saves all tags with a new modified date so they are treated as changed.
		if(oldVersion > 16)
			return;
		
		try
		{
			// All live tags are read into memory and the cursor closed before any UPDATE runs, so
			// no write happens while the query is open.
			Cursor c = db.rawQuery("SELECT id, tag_text, date_created, date_deleted, date_modified FROM tags t WHERE t.date_deleted IS NULL ORDER BY tag_text COLLATE NOCASE", new String[]{});
			
			// Load all the tags up at once
			ArrayList<Tag> tags = new ArrayList<Tag>();
			if(c.moveToFirst())
			{
				do
				{
					tags.add(new Tag(c));
				}while(c.moveToNext());
			}
			c.close();

			for(Tag t : tags)
			{
				// The text and id written back come from a new Tag built from the old one's
				// values; the row is matched by id.
				Tag updatedTag = new Tag(t.getTagText(), t.getId());
				// Bound arguments keep tag text out of the SQL string; each row gets a fresh
				// DBTime stamp as date_modified.
				db.execSQL("UPDATE tags SET tag_text=?, date_modified=? WHERE id=?", 
						new Object[]{
							updatedTag.getTagText(),
							new DBTime().getDBTime(),
							updatedTag.getId()
						});
			}
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to upgrade to v17", t);
		}
	}

	private void upgradeToV18(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added recipelion.com and mygourmetconnection.com import blacklisting.
		// Removed the punchfork recipe box.
		if(oldVersion > 17)
			return;
		
		try
		{
			db.execSQL("INSERT INTO import_blacklist VALUES('www.recipelion.com')");
			db.execSQL("INSERT INTO import_blacklist VALUES('www.mygourmetconnection.com')");
			
			// Removes the row upgradeToV12 added; a delete that matches nothing is not an error.
			db.execSQL("DELETE FROM recipe_boxes WHERE site_code='punchfork'");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "", t);
		}
	}
	
	private void upgradeToV19(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added bonappetit.com and myrecipemagic.com import blacklisting
		if(oldVersion > 18)
			return;
		
		try
		{
			// The site is listed under both its www and bare host forms, as two separate rows.
			db.execSQL("INSERT INTO import_blacklist VALUES('www.bonappetit.com')");
			db.execSQL("INSERT INTO import_blacklist VALUES('www.myrecipemagic.com')");
			db.execSQL("INSERT INTO import_blacklist VALUES('myrecipemagic.com')");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "", t);
		}
	}
	
	private void upgradeToV20(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Added abc.go.com import blacklisting
		if(oldVersion > 19)
			return;
		
		try
		{
			db.execSQL("INSERT INTO import_blacklist VALUES('abc.go.com')");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "", t);
		}
	}	

	private void upgradeToV21(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Removed bonappetit.com from the import blacklist
		if(oldVersion > 20)
			return;
		
		try
		{
			// Undoes the insert of this host in upgradeToV19; a database at version 18 or below
			// gets the insert and then this delete in the same pass, ending with no such row.
			db.execSQL("DELETE FROM import_blacklist where host='www.bonappetit.com'");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "", t);
		}
	}
	
	private void upgradeToV22(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Tracking the last time an attachment was checked
		if(oldVersion > 21)
			return;
		
		try
		{
			// Adds a column to the media_id table from upgradeToV14; existing rows hold NULL in
			// it.
			db.execSQL("ALTER TABLE media_id ADD COLUMN last_check TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add last_check column to media_id", t);
		}
	}
	
	private void upgradeToV23(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Storing the link of an attachment
		if(oldVersion > 22)
			return;
		
		try
		{
			db.execSQL("ALTER TABLE media_id ADD COLUMN link TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add link column to media_id", t);
		}
	}

	private void upgradeToV24(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Tracking whether an attachment has been confirmed
		if(oldVersion > 23)
			return;
		
		try
		{
			db.execSQL("ALTER TABLE media_id ADD COLUMN confirmed NUMERIC");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add confirmed column to media_id", t);
		}
	}
	
	private void upgradeToV25(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Removed abc.go.com from the import blacklist
		if(oldVersion > 24)
			return;
		
		try
		{
			// Undoes the row from upgradeToV20 the same way upgradeToV21 undoes one from
			// upgradeToV19.
			db.execSQL("DELETE FROM import_blacklist where host='abc.go.com'");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "", t);
		}
	}	

	private void upgradeToV26(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adding a public guid and a permalink to recipes
		if(oldVersion > 25)
			return;
		
		try
		{
			// If this ALTER throws, permalink below is not added either.
			db.execSQL("ALTER TABLE recipes ADD COLUMN public_guid TEXT");
			db.execSQL("ALTER TABLE recipes ADD COLUMN permalink TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add public_guid and permalink columns to recipes", t);
		}
	}
	
	private void upgradeToV27(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adding support for scaled serving sizes
		if(oldVersion > 26)
			return;
		
		try
		{
			db.execSQL("CREATE TABLE recipe_items_scaled (id TEXT, ordinal NUMERIC, confidence NUMERIC, freetext TEXT, recipe_id NUMERIC, type NUMERIC)");
			db.execSQL("CREATE INDEX idx_recipe_items_scaled ON recipe_items_scaled(recipe_id)");
			// Existing recipes hold NULL for scale_factor until something writes it; if the table
			// or index above fails, this column is not added.
			db.execSQL("ALTER TABLE recipes ADD COLUMN scale_factor NUMERIC");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to create the scaled items table!", t);
		}
	}

	/**
	 * Rebuilds the grocery schema inside its own transaction: setTransactionSuccessful is reached
	 * only if every statement ran, and endTransaction in finally commits in that case or rolls all
	 * of them back otherwise, so the drops never take effect without the new tables.
	 */
	private void upgradeToV28(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Replacing the old ingredient tables with the product based grocery tables
		if(oldVersion > 27)
			return;
		
		try
		{
			db.beginTransaction();
			// Each DROP skips a table that does not exist, so the creates and inserts below
			// still run.
			db.execSQL("DROP TABLE IF EXISTS ingredients");
			db.execSQL("DROP TABLE IF EXISTS measurement_type");
			db.execSQL("DROP TABLE IF EXISTS recipe_course");
			db.execSQL("DROP TABLE IF EXISTS recipe_dietary");
			db.execSQL("DROP TABLE IF EXISTS recipe_dish_type");
			db.execSQL("DROP TABLE IF EXISTS custom_ingredient_category");
			db.execSQL("DROP TABLE IF EXISTS recipe_ingredient_category");
			db.execSQL("DROP TABLE IF EXISTS grocery_list_items");

			// Recreated with a new column set right after the drop above, so any rows it held are
			// gone.
			db.execSQL("CREATE TABLE grocery_list_items(id TEXT, recipe_item_id TEXT, ordinal NUMERIC, item_count NUMERIC, amount TEXT,  measure TEXT, product_id TEXT, date_deleted TEXT, date_modified TEXT, date_added TEXT)");
			db.execSQL("CREATE TABLE products(id TEXT, suggested_list_id TEXT, name TEXT, favorite NUMERIC, package_type TEXT, staple NUMERIC, category_id TEXT)");

			// Seeds ids 8 to 25 with classifier_value equal to the id; upgradeToV41 replaces this
			// table with a longer list.
			db.execSQL("CREATE TABLE grocery_category(id TEXT, classifier_value NUMERIC, name TEXT)");
			db.execSQL("INSERT INTO grocery_category VALUES('8', 8, 'Alcohol')");
			db.execSQL("INSERT INTO grocery_category VALUES('9', 9, 'Bakery')");
			db.execSQL("INSERT INTO grocery_category VALUES('10', 10, 'Baking Needs')");
			db.execSQL("INSERT INTO grocery_category VALUES('11', 11, 'Canned Goods')");
			db.execSQL("INSERT INTO grocery_category VALUES('12', 12, 'Cheese')");
			db.execSQL("INSERT INTO grocery_category VALUES('13', 13, 'Condiments')");
			db.execSQL("INSERT INTO grocery_category VALUES('14', 14, 'Dairy')");
			db.execSQL("INSERT INTO grocery_category VALUES('15', 15, 'Deli')");
			db.execSQL("INSERT INTO grocery_category VALUES('16', 16, 'Frozen')");
			db.execSQL("INSERT INTO grocery_category VALUES('17', 17, 'International')");
			db.execSQL("INSERT INTO grocery_category VALUES('18', 18, 'Juice/Drinks')");
			db.execSQL("INSERT INTO grocery_category VALUES('19', 19, 'Meat')");
			db.execSQL("INSERT INTO grocery_category VALUES('20', 20, 'Pasta/Cereals')");
			db.execSQL("INSERT INTO grocery_category VALUES('21', 21, 'Produce')");
			db.execSQL("INSERT INTO grocery_category VALUES('22', 22, 'Seafood')");
			db.execSQL("INSERT INTO grocery_category VALUES('23', 23, 'Nuts/Dried Fruit/Jellies/Snacks')");
			db.execSQL("INSERT INTO grocery_category VALUES('24', 24, 'Soups')");
			db.execSQL("INSERT INTO grocery_category VALUES('25', 25, 'Spices')");
			
			db.setTransactionSuccessful();
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to create the grocery items table!", t);
		}
		finally
		{
			db.endTransaction();
		}
	}
	
	private void upgradeToV29(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adding unparsed text and category to grocery list items
		if(oldVersion > 28)
			return;
		
		try
		{
			// If upgradeToV28 rolled back, these columns go onto whatever grocery_list_items was
			// left in place.
			db.execSQL("ALTER TABLE grocery_list_items ADD COLUMN unparsed_text TEXT");
			db.execSQL("ALTER TABLE grocery_list_items ADD COLUMN unparsed_category_id TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to create the grocery items table!", t);
		}
	}	

	private void upgradeToV30(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion > 29)
			return;
		
		try
		{
			// products comes from upgradeToV28; this step, V31 to V33 and V40 each widen it, and
			// existing rows hold NULL in every new column.
			db.execSQL("ALTER TABLE products ADD COLUMN date_deleted TEXT");
			db.execSQL("ALTER TABLE products ADD COLUMN date_modified TEXT");
			db.execSQL("ALTER TABLE products ADD COLUMN date_added TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to alter the products table!", t);
		}
	}	
	
	private void upgradeToV31(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion > 30)
			return;
		
		try
		{
			db.execSQL("ALTER TABLE products ADD COLUMN suggested_measure_type TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to alter the products table!", t);
		}
	}
	
	private void upgradeToV32(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion > 31)
			return;
		
		try
		{
			db.execSQL("ALTER TABLE products ADD COLUMN is_primary NUMERIC");
			db.execSQL("ALTER TABLE grocery_list_items ADD COLUMN parent_id TEXT");
			db.execSQL("ALTER TABLE grocery_list_items ADD COLUMN is_alternate NUMERIC");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to alter the products table!", t);
		}
	}

	private void upgradeToV33(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion > 32)
			return;
		
		try
		{
			db.execSQL("ALTER TABLE products ADD COLUMN name_hash TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to alter the products table!", t);
		}
	}

	private void upgradeToV34(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion > 33)
			return;
		
		try
		{
			// Up the lists with sync support
			db.execSQL("ALTER TABLE grocery_list ADD COLUMN date_deleted TEXT");
			db.execSQL("ALTER TABLE grocery_list ADD COLUMN date_modified TEXT");
			db.execSQL("ALTER TABLE grocery_list ADD COLUMN date_added TEXT");
			
			// Up the items to have a group
			db.execSQL("ALTER TABLE grocery_list_items ADD COLUMN item_group_id TEXT");
			
			// Add the new table
			db.execSQL("CREATE TABLE grocery_list_item_groups(id TEXT, list_id TEXT, product_id TEXT, in_cart NUMERIC, selected NUMERIC, date_deleted TEXT, date_modified TEXT, date_added TEXT)");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to alter the grocery_list table!", t);
		}
	}
	
	private void upgradeToV35(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion > 34)
			return;
		
		try
		{
			// upgradeToV41 later drops this table and recreates it with these three columns
			// already in its definition.
			db.execSQL("ALTER TABLE grocery_category ADD COLUMN date_deleted TEXT");
			db.execSQL("ALTER TABLE grocery_category ADD COLUMN date_modified TEXT");
			db.execSQL("ALTER TABLE grocery_category ADD COLUMN date_added TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to alter the grocery_list table!", t);
		}
	}
	
	private void upgradeToV36(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion > 35)
			return;
		
		try
		{
			// Adds to the group table from upgradeToV34; V37 to V39 each add further edit and note
			// columns to it.
			db.execSQL("ALTER TABLE grocery_list_item_groups ADD COLUMN ordinal NUMERIC");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to alter the grocery_list_item_groups table!", t);
		}
	}
	
	private void upgradeToV37(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion > 36)
			return;
		
		try
		{
			db.execSQL("ALTER TABLE grocery_list_item_groups ADD COLUMN edited_count NUMERIC");
			db.execSQL("ALTER TABLE grocery_list_item_groups ADD COLUMN edited_amount TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to alter the grocery_list_item_groups table!", t);
		}
	}

	private void upgradeToV38(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion > 37)
			return;
		
		try
		{
			db.execSQL("ALTER TABLE grocery_list_item_groups ADD COLUMN edited_measure TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to alter the grocery_list_item_groups table!", t);
		}
	}

	private void upgradeToV39(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion > 38)
			return;
		
		try
		{
			db.execSQL("ALTER TABLE grocery_list_item_groups ADD COLUMN notes TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to alter the grocery_list_item_groups table!", t);
		}
	}
	
	private void upgradeToV40(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion > 39)
			return;
		
		try
		{
			db.execSQL("ALTER TABLE products ADD COLUMN level NUMERIC");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to alter the products table!", t);
		}
	}

	private void upgradeToV41(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion > 40)
			return;
		
		try
		{
			// Without IF EXISTS this DROP throws when the table is absent, and then none of the
			// rows below are written.
			db.execSQL("DROP TABLE grocery_category");
			db.execSQL("CREATE TABLE grocery_category(id TEXT, classifier_value NUMERIC, name TEXT, date_deleted TEXT, date_modified TEXT, date_added TEXT);");
	        // Rebuilt with 25 rows, ids 8 to 32, classifier_value equal to the id and the same
	        // fixed added and modified time on each. Ids no longer line up with upgradeToV28's
	        // names: id 9 was Bakery there and is Baby here.
	        db.execSQL("INSERT INTO grocery_category VALUES('8',8,'Alcohol',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('9',9,'Baby',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('10', 10, 'Bakery', NULL, '20110910T181742Z', '20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('11',11,'Baking Needs',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('12', 12, 'Breakfast', NULL, '20110910T181742Z', '20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('13',13,'Canned Goods',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('14', 14, 'Cleaning/Home', NULL, '20110910T181742Z', '20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('15',15,'Cheese',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('16', 16, 'Condiments', NULL, '20110910T181742Z', '20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('17',17,'Dairy',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('18', 18, 'Deli', NULL, '20110910T181742Z', '20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('19',19,'Frozen',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('20', 20, 'International', NULL, '20110910T181742Z', '20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('21',21,'Juice/Drinks',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('22', 22, 'Meat', NULL, '20110910T181742Z', '20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('23',23,'Paper Goods',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('24', 24, 'Pasta/Grains', NULL, '20110910T181742Z', '20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('25',25,'Personal Care/Pharmacy',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('26', 26, 'Pet Care', NULL, '20110910T181742Z', '20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('27',27,'Produce',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('28', 28, 'School/Office Supplies', NULL, '20110910T181742Z', '20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('29',29,'Seafood',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('30',30,'Nuts/Dried Fruit/Jellies/Snacks',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('31',31,'Soups',NULL,'20110910T181742Z','20110910T181742Z');");
	        db.execSQL("INSERT INTO grocery_category VALUES('32', 32, 'Spices', NULL, '20110910T181742Z', '20110910T181742Z');");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to alter the products table!", t);
		}
	}
	
	private void upgradeToV42(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		if(oldVersion > 41)
			return;
		
		try
		{
			// Same read, split and execute path as onCreate; a failing statement stops the rest of
			// the file, while rows already inserted stay.
			loadSQL(db, readAssetFileAsString(DB_ADD_PRODUCTS_PATH));
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to alter the products table!", t);
		}
	}
	
	private void upgradeToV43(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adding recipe table indecies...
		if(oldVersion > 42)
			return;
		
		try
		{
			// Any index that already exists throws and skips the indexes listed after it.
			db.execSQL("CREATE INDEX idx_recipes_prepared ON recipes(date_prepared);");
			db.execSQL("CREATE INDEX idx_recipes_now_cooking ON recipes(now_cooking);");
			db.execSQL("CREATE INDEX idx_recipes_viewed ON recipes(date_viewed);");
			db.execSQL("CREATE INDEX idx_recipes_favorite ON recipes(favorite);");
			db.execSQL("CREATE INDEX idx_recipes_added ON recipes(date_added);");
			db.execSQL("CREATE INDEX idx_recipes_title ON recipes(title);");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to create recipe table indecies", t);
		}
	}	
	
	private void upgradeToV44(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adding measurement type to grocery list quantities
		if(oldVersion > 43)
			return;
		
		try
		{
			db.execSQL("ALTER TABLE grocery_list_items ADD COLUMN measure_type TEXT;");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add measure type to grocery_list_items", t);
		}
	}
	
	private void upgradeToV45(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Linking grocery list items to their ingredient item
		if(oldVersion > 44)
			return;
		
		try
		{
			db.execSQL("ALTER TABLE grocery_list_items ADD COLUMN ingredient_item_id TEXT;");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add ingredient_item_id to grocery_list_items", t);
		}
	}

	private void upgradeToV46(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adding a hidden flag for staple products
		if(oldVersion > 45)
			return;
		
		try
		{
			// Any error here, such as the column already existing, is logged and the open
			// goes ahead.
			db.execSQL("ALTER TABLE products ADD COLUMN stapleHidden NUMERIC;");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add stapleHidden to products", t);
		}
	}
	
	private void upgradeToV47(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adding pre-parsed ingredient table
		if(oldVersion > 46)
			return;
		
		try
		{
			// The hash index speeds lookups by ingredient_hash; recipe_items gains a matching
			// column that starts NULL, and only the error message, not the stack trace, is logged
			// on failure.
			db.execSQL("CREATE TABLE preparsed_ingredients(ingredient_hash TEXT, parsed_ingredient TEXT, date_added TEXT, date_last_requested TEXT, unparsable NUMERIC)");
			db.execSQL("CREATE INDEX idx_preparsed_ingredients_hash ON preparsed_ingredients(ingredient_hash)");
			db.execSQL("ALTER TABLE recipe_items ADD COLUMN ingredient_hash TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to upgrade DB for preparsed ingredients: " + t.getMessage());
		}
	}
	
	private void upgradeToV48(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adding related recipe support
		if(oldVersion > 47)
			return;
		
		try
		{
			db.execSQL("CREATE TABLE related_recipes(recipe_id TEXT, related_recipe_id TEXT)");
			db.execSQL("CREATE INDEX idx_related_recipes ON related_recipes(recipe_id)");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to upgrade DB for related recipes: " + t.getMessage());
		}
	}	
	
	private void upgradeToV49(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Meal planning support
		if(oldVersion > 48)
			return;
		
		try
		{
			// Create the menu items
			db.execSQL("CREATE TABLE food_menu_items(id TEXT, menu_id TEXT, item_type NUMERIC, item_id TEXT, position NUMERIC, date_deleted TEXT, date_modified TEXT, date_added TEXT);");
			db.execSQL("CREATE INDEX idx_food_menu_items ON food_menu_items(menu_id);");

			// Create the menu 
			db.execSQL("CREATE TABLE food_menus(id TEXT, name TEXT, last_meal_slot TEXT, date_deleted TEXT, date_modified TEXT, date_added TEXT);");

			// Create the meal items
			db.execSQL("CREATE TABLE meal_items(id TEXT, meal_id TEXT, position NUMERIC, leftover NUMERIC, item_type NUMERIC, item_id TEXT, date_deleted TEXT, date_modified TEXT, date_added TEXT);");
			db.execSQL("CREATE INDEX idx_meal_items ON meal_items(meal_id);");

			// Create the meals
			db.execSQL("CREATE TABLE meals(id TEXT, meal_slot_id TEXT, meal_date TEXT, date_deleted TEXT, date_modified TEXT, date_added TEXT)");

			// Up the recipes and products...
			db.execSQL("ALTER TABLE recipes ADD COLUMN last_meal_slot TEXT;");
			db.execSQL("ALTER TABLE products ADD COLUMN last_meal_slot TEXT;");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to create meal planning tables: " + t.getMessage());
		}
	}
	
	private void upgradeToV50(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adding color support to meal slots
		if(oldVersion > 49)
			return;
		
		try
		{
			// Needs an existing meal_slots table, and the inserts give no column list, so after
			// this ALTER the table must have exactly seven columns. A failed ALTER, such as one
			// for a color column already present, skips all three rows.
			db.execSQL("ALTER TABLE meal_slots ADD COLUMN color NUMERIC");
			db.execSQL("INSERT INTO meal_slots VALUES ('853d69f4-1723-42a6-bd3d-7785bb12ca08', 'Breakfast', 0, -1156828, NULL, '20110910T181742Z','20110910T181742Z');");
			db.execSQL("INSERT INTO meal_slots VALUES ('853d69f4-1723-42a6-bd3d-7785bb12ca09', 'Lunch', 1, -7617718, NULL, '20110910T181742Z','20110910T181742Z');");
			db.execSQL("INSERT INTO meal_slots VALUES ('853d69f4-1723-42a6-bd3d-7785bb12ca10', 'Dinner', 2, -13751145, NULL, '20110910T181742Z','20110910T181742Z');");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add the color column to the meal_slots table");
		}
	}

	private void upgradeToV51(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adding notes support to the meals table
		if(oldVersion > 50)
			return;
		
		try
		{
			// Adds to the meals table created by upgradeToV49.
			db.execSQL("ALTER TABLE meals ADD COLUMN notes TEXT");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add the notes column to the meals table");
		}
	}
	
	private void upgradeToV52(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adding meal support to grocery items
		if(oldVersion > 51)
			return;
		
		try
		{
			db.execSQL("ALTER TABLE grocery_list_items ADD COLUMN meal_id TEXT;");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add meal_id to grocery_list_items", t);
		}
	}
	
	private void upgradeToV53(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adding leftover parent support to the meal items table
		if(oldVersion > 52)
			return;
		
		try
		{
			// Adds to the meal_items table created by upgradeToV49.
			db.execSQL("ALTER TABLE meal_items ADD COLUMN leftover_parent TEXT;");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add leftover_parent to meal_items", t);
		}
	}		
	
	private void upgradeToV54(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Adding ordinal to the menu table
		if(oldVersion > 53)
			return;
		
		try
		{
			// Adds to the food_menus table created by upgradeToV49.
			db.execSQL("ALTER TABLE food_menus ADD COLUMN ordinal NUMERIC;");
		}
		catch(Throwable t)
		{
			Log.e(LOG_TAG, "Unable to add leftover_parent to meal_items", t);
		}
	}		
	
	/**
	 * Runs the pieces in order; empty or whitespace-only pieces are skipped. Any execSQL exception
	 * goes to the caller and stops the remaining pieces.
	 */
	private void loadSQL(SQLiteDatabase db, String[] sql)
	{
		for(String sqlStatement : sql)
		{
			// Add the semi-colon back in, and run the SQL string
			if(sqlStatement.trim().length() > 0)
			{
				// Statements mentioning meal_slot are echoed to the info log before they run.
				if(sqlStatement.contains("meal_slot"))
					Log.i(LOG_TAG, sqlStatement);
					
				// split removed the terminator, so it is appended again; execSQL runs one
				// statement per call.
				db.execSQL(sqlStatement + ";");
			}
		}
	}

	/*
	 * Marks all existing, non-deleted recipes in the
	 * recipes_to_upgrade table.
	 */
	private void markRecipesToUpgrade(SQLiteDatabase db)
	{
		// Recipes with a date_deleted set are left out.
		Cursor c = db.rawQuery("SELECT id FROM recipes WHERE date_deleted IS NULL", new String[] {});
		if(c.moveToFirst())
		{
			// Reused for every row: the id entry is overwritten each time, so each insert writes
			// only the current recipe's id.
			ContentValues cv = new ContentValues();
			do
			{
				cv.put("id", c.getString(0));
				db.insert("recipes_to_upgrade", null, cv);
			}while(c.moveToNext());
		}
		c.close();
	}
	
	/**
	 * Reads the whole asset into memory and returns it split into statements; an IOException from
	 * opening or reading goes to the caller.
	 */
	private String[] readAssetFileAsString(String filename)
			throws IOException
	{
		// Collects the decoded text once at the end; both 1000 sizes are only starting capacities.
		StringBuilder contents = new StringBuilder(1000);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(1000);
		// Reads through a 2 KB buffer over the asset stream.
		BufferedInputStream input = new BufferedInputStream(m_Context.getAssets().open(filename), 2*1024);
		
		byte[] buffer = new byte[1024];
		int bytesRead = 0;

		// read returns -1 only at end of stream, and each chunk writes only the bytesRead bytes
		// actually filled. The bytes are decoded once, after the whole asset is read.
		while((bytesRead = input.read(buffer, 0, buffer.length)) != -1)
		{
			bytes.write(buffer, 0, bytesRead);
			buffer = new byte[1024];
		}
		input.close();
		// bytes.toString() decodes with the platform's default charset. For an asset holding
		// "CREATE TABLE a(x);\r\nINSERT INTO a VALUES(1);\r\n", the line breaks become \n and
		// split returns two pieces, "CREATE TABLE a(x)" and "INSERT INTO a VALUES(1)", as split
		// drops the trailing empty string. A semicolon followed by a line break inside a statement
		// would cut it in two.
		contents.append(bytes.toString());

		// Normalize Windows line endings, then split into ";\n" terminated statements
		return contents.toString().replace("\r\n", "\n").split(";\n");
	}
}
