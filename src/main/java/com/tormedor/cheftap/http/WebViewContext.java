/*
 * Each override builds the prefixed name, logs it and delegates to ContextWrapper with that name.
 * createPackageContext wraps its result in a new instance that carries the same prefix, so
 * database calls made through the package context are prefixed as well.
 */
package com.tormedor.cheftap.http;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.tormedor.cheftap.logging.Log;

import java.io.File;

/**
 * Context wrapper that prefixes the names of all databases opened, deleted or
 * looked up through it.
 */
public class WebViewContext extends ContextWrapper {

    private static WebViewContext m_sApplication;

    private static final String LOG_TAG = "WebViewContext";

    /**
     * The prefix is static, so the latest constructor call sets it for every instance, including
     * ones created earlier. For example, creating one instance with "a_" and then one with "b_"
     * makes both of them open "b_notes" when asked for "notes".
     */
    private static String DB_PREFIX = "";

    public WebViewContext(Context base, String prefix) {
        super(base);
        DB_PREFIX = prefix;
        Log.i(LOG_TAG, "WebViewContext created in process: " + android.os.Process.myPid());
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler handler) {
        Log.i(LOG_TAG, "openOrCreateDatabase(" + DB_PREFIX + name + ") called");
        return super.openOrCreateDatabase(DB_PREFIX + name, mode, factory, handler);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        Log.i(LOG_TAG, "openOrCreateDatabase(" + DB_PREFIX + name + ") called");
        return super.openOrCreateDatabase(DB_PREFIX + name, mode, factory);
    }

    @Override
    public boolean deleteDatabase(String name) {
        Log.i(LOG_TAG, "deleteDatabase(" + DB_PREFIX + name + ") called");
        return super.deleteDatabase(DB_PREFIX + name);
    }

    @Override
    public File getDatabasePath(String name) {
        Log.i(LOG_TAG, "getDatabasePath(" + DB_PREFIX + name + ") called");
        return super.getDatabasePath(DB_PREFIX + name);
    }

    @Override
    public Context createPackageContext(String packageName, int flags) throws PackageManager.NameNotFoundException {
        Log.i(LOG_TAG, "createPackageContext called");
        // Passes the current prefix on, so the package context also prefixes database names.
        return new WebViewContext(super.createPackageContext(packageName, flags), DB_PREFIX);
    }
}
