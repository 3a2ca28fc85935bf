/*
 * Owns the SQLite database that holds the high-refresh-rate table and hands out one shared helper
 * per process through getInstance. Both creation and upgrade go through updateDatabase. It checks
 * the version pair and, only when starting from version 0, drops the table and creates it again
 * with an auto-increment id and a required package name.
 */
package com.miui.powerkeeper.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class HighRefreshRateHelper extends SQLiteHelper {

    private static final String      DATABASE_NAME    = "highrefreshrate.db";
    private static final int         DATABASE_VERSION = 1;
    private static final String TAG = HighRefreshRateHelper.class.getSimpleName();

    /**
     * The singleton keeps the first Context it is given for the life of the process; later calls
     * with another Context still get this same instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static       HighRefreshRateHelper hrDatabaseHelper = null;

    public HighRefreshRateHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so that two threads calling at once cannot each build a helper.
     */
    public static synchronized  HighRefreshRateHelper getInstance(Context context) {
        if (hrDatabaseHelper == null) {
            Log.d(TAG, "HighRefreshRateHelper");
            hrDatabaseHelper = new HighRefreshRateHelper(context);
        }
        return hrDatabaseHelper;
    }

    /**
     * Rejects any target other than DATABASE_VERSION, and any downgrade, with
     * IllegalArgumentException before the schema is touched.
     */
    private void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);
        Log.d(TAG, "HighRefreshRateHelper updateDatabase");

        if (newVersion != DATABASE_VERSION) {
            Log.e(TAG, "Illegal update request. Got " + newVersion + ", expected " + DATABASE_VERSION);
            throw new IllegalArgumentException();
        } else if (oldVersion > newVersion) {
            Log.e(TAG, "Illegal update request: can't downgrade from " + oldVersion + " to " + newVersion + ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }

        // Only a start from version 0 rebuilds the table, and any existing rows are lost. A
        // failing statement is logged and swallowed; ending the transaction without marking it
        // successful rolls back both the drop and the create.
        if (oldVersion < 1) {
            db.beginTransaction();
            try {
                Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

                // Delete the old table
                db.execSQL("DROP TABLE IF EXISTS " + HighRefreshRateConfigure.TABLE);

                // Create the new one
                db.execSQL(
                        "CREATE TABLE IF NOT EXISTS " + HighRefreshRateConfigure.TABLE + " ( " +
                                HighRefreshRateConfigure.Columns.ID               + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                HighRefreshRateConfigure.Columns.PACKAGE_NAME     + " TEXT NOT NULL " +
                                ");");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
        }
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(TAG, "HighRefreshRateHelper onCreate");
        updateDatabase(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Passes DATABASE_VERSION instead of the requested newVersion, so the target check in
        // updateDatabase always passes here; only an oldVersion above it is rejected.
        updateDatabase(db, oldVersion, DATABASE_VERSION);
    }
}
