/*
 * Creates and migrates the customer power record SQLite table behind a process-wide singleton
 * helper. The create, upgrade and downgrade callbacks all route into updateDatabase. It checks the
 * target version and, when the old version is below 1, drops and recreates the table inside one
 * transaction. Since DATABASE_VERSION is 1, an upgrade from version 1 passes the checks and
 * changes nothing, while a downgrade rebuilds the table and discards its rows.
 */
package com.miui.powerkeeper.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class CustomerPowerCheckerDatabaseHelper extends SQLiteHelper {

    private static final int DATABASE_VERSION = 1;

    private static final String DATABASE_NAME = "customerpowerchecker.db";

    private static final String TAG = CustomerPowerCheckerDatabaseHelper.class.getSimpleName();

    @SuppressLint("StaticFieldLeak")
    private static CustomerPowerCheckerDatabaseHelper pcDatabaseHelper = null;

    private void updateDatabase(SQLiteDatabase db, int oldV, int newV) {
        Log.i(TAG, "Upgrading database from version " + oldV + " to " + newV);

        // The target must be exactly 1 and the old version at most 1; anything else throws
        // IllegalArgumentException before the database is touched.
        if (newV != DATABASE_VERSION) {
            Log.e(TAG, "Illegal update request. Got " + newV + ", expected " + DATABASE_VERSION);
            throw new IllegalArgumentException();
        } else if (oldV > newV) {
            Log.e(TAG, "Illegal update request: can't downgrade from " + oldV + " to " + newV +
                    ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }
        // Only reached from onCreate, onDowngrade, or an upgrade whose old version is 0.
        if (oldV < 1) {
            db.beginTransaction();
            try {
                Log.i(TAG, "Upgrading database from version " + oldV + " to " + newV + ", which will destroy all old data");
                db.execSQL("DROP TABLE IF EXISTS " + CustomerPowerCheckerConfigure.TABLE);
                db.execSQL("CREATE TABLE IF NOT EXISTS " + CustomerPowerCheckerConfigure.TABLE + " ( " +
                        CustomerPowerCheckerConfigure.Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
                        CustomerPowerCheckerConfigure.Columns.TYPE + " INTEGER NOT NULL, " +
                        CustomerPowerCheckerConfigure.Columns.TYPE_NAME + " TEXT NOT NULL, " +
                        CustomerPowerCheckerConfigure.Columns.DETAIL_NAME + " TEXT, " +
                        CustomerPowerCheckerConfigure.Columns.RECORD_TIME + " TEXT NOT NULL " +
                        ");");
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
        }

    }

    private CustomerPowerCheckerDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build only one helper; later calls return that helper
     * and ignore their context argument.
     */
    public static synchronized CustomerPowerCheckerDatabaseHelper getInstance(Context context) {
        if (pcDatabaseHelper == null) {
            pcDatabaseHelper = new CustomerPowerCheckerDatabaseHelper(context);
        }
        return pcDatabaseHelper;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        updateDatabase(db, 0, DATABASE_VERSION);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db,int oldVersion, int newVersion) {
        Log.e(TAG, "Downgrade database from version " + oldVersion + " to " + newVersion);
        // Passing 0 rebuilds the table and drops every row; newVersion must be 1 or updateDatabase
        // throws.
        updateDatabase(db, 0, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Passes DATABASE_VERSION rather than newVersion, so the target check always holds here
        // and only an oldVersion above 1 is refused.
        updateDatabase(db, oldVersion, DATABASE_VERSION);
    }

}
