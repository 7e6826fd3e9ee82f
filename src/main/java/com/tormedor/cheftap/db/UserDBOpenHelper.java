/*
 * Defines the users and capabilities tables of the user database. onCreate builds the full current
 * schema in one step. onUpgrade brings an older file forward by calling four step methods in
 * ascending order; each step adds the columns of one version and returns early when oldVersion
 * already includes them. Each step catches and logs its own errors, so one failed ALTER neither
 * stops the later steps nor stops SQLiteOpenHelper from recording the new version.
 */
package com.tormedor.cheftap.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormedor.cheftap.logging.Log;

public class UserDBOpenHelper extends SQLiteOpenHelper
{
    private static final String LOG_TAG = "UserDBOpenHelper";
    
    public UserDBOpenHelper( final Context context, final String name,
                                 final SQLiteDatabase.CursorFactory factory,
                                 final int version ) {
        super(context, name, factory, version);
        Log.d(LOG_TAG, "Set to open version "+String.valueOf(version));
    }

    @Override
    public void onCreate( final SQLiteDatabase db ) {
        try {
            // This column order differs from that of an upgraded table, because ALTER TABLE
            // appends columns at the end. A file upgraded from version 1 ends with roles, the four
            // aws columns, discount_expiry, account_locked and default_meal_slot, while this order
            // puts discount_expiry before the aws columns, so rows must be read by column name,
            // not by position.
            db.execSQL( "CREATE TABLE users ("
                        + "id TEXT, "
                        + "username TEXT, "
                        + "first_name TEXT, "
                        + "last_name TEXT, "
                        + "bio TEXT, "
                        + "email TEXT, "
                        + "nickname TEXT, "
                        + "nicename TEXT, "
                        + "url TEXT, "
                        + "display_name TEXT, "
                        + "registered TEXT, "
                        + "roles TEXT, "
                        + "discount_expiry TEXT, "
                        + "aws_id_pool_id TEXT, "
                        + "aws_id TEXT, "
                        + "aws_token TEXT, "
                        + "aws_token_expiry TEXT, "
                        + "account_locked NUMERIC, "
                        + "default_meal_slot TEXT)" );


            db.execSQL( "CREATE TABLE capabilities ("
                        + "username TEXT, "
                        + "capability TEXT, "
                        + "value NUMERIC)" );
        } catch ( final Throwable e ) {
            Log.e(LOG_TAG, "Unable to create the user DB!", e);
        }
    }

    @Override
    public void onUpgrade( final SQLiteDatabase db, final int oldVersion, final int newVersion ) {
        Log.i(LOG_TAG, "Attempting to upgrade DB from version " + oldVersion + " to " + newVersion);

        // For example, upgrading from version 2 runs upgradeToV3, V4 and V5 and skips V2, because
        // its guard sees oldVersion > 1. newVersion is passed along, but no step reads it.
        upgradeToV2(db, oldVersion, newVersion);
        upgradeToV3(db, oldVersion, newVersion);
        upgradeToV4(db, oldVersion, newVersion);
        upgradeToV5(db, oldVersion, newVersion);
    }

    private void upgradeToV2(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Version 1 files lack the four aws columns; any file at version 2 or above already has
        // them.
        if (oldVersion > 1) {
            return;
        }

        try {
            db.execSQL("ALTER TABLE users ADD COLUMN aws_id_pool_id TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN aws_id TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN aws_token TEXT");
            db.execSQL("ALTER TABLE users ADD COLUMN aws_token_expiry TEXT");
        } catch (final Throwable e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    private void upgradeToV3(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (oldVersion > 2) {
            return;
        }

        try {
            db.execSQL("ALTER TABLE users ADD COLUMN discount_expiry TEXT");
        } catch (final Throwable e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    /**
     * Adds the "account-locked" column to the user table.
     */
    private void upgradeToV4(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (oldVersion > 3) {
            return;
        }

        try {
            db.execSQL("ALTER TABLE users ADD COLUMN account_locked NUMERIC");
        } catch (final Throwable e) {
            Log.e(LOG_TAG, "", e);
        }
    }

    private void upgradeToV5(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        if (oldVersion > 4) {
            return;
        }

        try {
            db.execSQL("ALTER TABLE users ADD COLUMN default_meal_slot TEXT");
        } catch (final Throwable e) {
            Log.e(LOG_TAG, "Unable to add the default_meal_slot column");
        }
    }
}
