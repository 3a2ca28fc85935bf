/*
 * Opens a SQLite database through SQLiteHelper and builds its one table, appActiveTable, keyed by
 * a unique uid. Create, upgrade and downgrade all go through updateDatabase. It checks the target
 * version, then drops and recreates the table inside a transaction, so reaching version 1 always
 * discards existing rows.
 */
package com.miui.powerkeeper.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PowerKeeperInterfaceDatabaseHelper extends SQLiteHelper {
    private static final String TAG = PowerKeeperInterfaceDatabaseHelper.class.getSimpleName();

    /**
     * A null name makes SQLiteOpenHelper open an in-memory database instead of a file.
     */
    private static final String DATABASE_NAME = null;
    private static final int DATABASE_VERSION = 1;

    public PowerKeeperInterfaceDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        updateDatabase(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The target passed on is DATABASE_VERSION itself, whatever newVersion the framework
        // reports.
        updateDatabase(db, oldVersion, DATABASE_VERSION);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e(TAG, "Downgrade database from version " + oldVersion + " to " + newVersion);
        // Starting from 0 forces the drop-and-recreate step, so a downgrade wipes the table
        // instead of failing; a newVersion other than DATABASE_VERSION still throws.
        updateDatabase(db, 0, newVersion);
    }

    private void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

        Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion);

        if (newVersion != DATABASE_VERSION) {
            Log.e(TAG, "Illegal update request. Got " + newVersion + ", expected " + DATABASE_VERSION);
            throw new IllegalArgumentException();
        } else if (oldVersion > newVersion) {
            Log.e(TAG, "Illegal update request: can't downgrade from " + oldVersion + " to " + newVersion + ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }

        // oldVersion becomes 1 only after the transaction is marked successful. If a statement
        // throws, the exception is logged, the transaction rolls back and oldVersion stays below
        // 1, so the check below logs failure.
        if (oldVersion < 1) {
            db.beginTransaction();
            try {
                Log.i(TAG, "Upgrading database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data")     ;

                db.execSQL("DROP TABLE IF EXISTS appActiveTable");
                // UNIQUE ON CONFLICT REPLACE on uid means inserting a second row for the same uid
                // deletes the older one.
                db.execSQL("CREATE TABLE IF NOT EXISTS appActiveTable ( " +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "uid INTEGER NOT NULL UNIQUE ON CONFLICT REPLACE, " +
                        "property INTEGER NOT NULL, " +
                        "active TEXT NOT NULL );");

                db.setTransactionSuccessful();
                oldVersion = 1;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
        }

        if (newVersion == oldVersion) {
            Log.i(TAG, "Upgrade database to version " + newVersion + " success");
        } else {
            Log.e(TAG, "Upgrade database to version " + newVersion + " fails");
        }

    }

}
