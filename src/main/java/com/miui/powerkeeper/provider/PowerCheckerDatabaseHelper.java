/*
 * Creates and migrates the power checker's abnormalTable inside a process-wide singleton helper,
 * at schema version 2. The create, upgrade and downgrade callbacks all funnel into updateDatabase.
 * Creation and downgrade pass an old version of 0, which drops and rebuilds the version 1 table
 * and then adds the flag column. An upgrade from version 1 only adds the column. An old version
 * above 2, or a target other than 2, is refused with IllegalArgumentException.
 */
package com.miui.powerkeeper.provider;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class PowerCheckerDatabaseHelper extends SQLiteHelper {

    private static final int DATABASE_VERSION = 2;

    private static final String DATABASE_NAME = "powerchecker.db";

    private static final String TAG = PowerCheckerDatabaseHelper.class.getSimpleName();

    @SuppressLint("StaticFieldLeak")
    private static PowerCheckerDatabaseHelper pcDatabaseHelper = null;

    /**
     * Steps run in order and advance oldV only after their transaction commits. A step that throws
     * is logged and rolled back, leaves oldV unchanged, skips later steps, and leads to the
     * failure log and an exception.
     */
    private void updateDatabase(SQLiteDatabase db, int oldV, int newV) {
        Log.i(TAG, "Upgrading database from version " + oldV + " to " + newV);
        // Example: onUpgrade from 1 passes newV 2 and oldV 1 and clears both checks, while
        // onDowngrade from 3 to 1 passes newV 1 and throws here.
        if (newV != DATABASE_VERSION) {
            Log.e(TAG, "Illegal update request. Got " + newV + ", expected " + DATABASE_VERSION);
            throw new IllegalArgumentException();
        } else if (oldV > newV) {
            Log.e(TAG, "Illegal update request: can't downgrade from " + oldV + " to " + newV +
                    ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }
        // The rebuild creates the version 1 schema without a flag column. Setting oldV to 1 below
        // lets the next step add it, so a freshly created database also ends up with the flag
        // column.
        if (oldV < 1) {
            db.beginTransaction();
            try {
                Log.i(TAG, "Upgrading database from version " + oldV + " to " + newV + ", which will destroy all old data");
                db.execSQL("DROP TABLE IF EXISTS " + PowerCheckerConfigure.TABLE);
                db.execSQL("CREATE TABLE IF NOT EXISTS " + PowerCheckerConfigure.TABLE + " ( " +
                        PowerCheckerConfigure.Columns.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        PowerCheckerConfigure.Columns.UID + " INTEGER NOT NULL, " +
                        PowerCheckerConfigure.Columns.PACKAGE_NAME + " TEXT NOT NULL, " +
                        PowerCheckerConfigure.Columns.TYPE + " INTEGER NOT NULL, " +
                        PowerCheckerConfigure.Columns.ACTION + " INTEGER NOT NULL, " +
                        PowerCheckerConfigure.Columns.PRIORITY + " INTEGER NOT NULL, " +
                        PowerCheckerConfigure.Columns.VERSION + " TEXT NOT NULL, " +
                        PowerCheckerConfigure.Columns.RECORD_TIME + " TEXT NOT NULL " +
                        ");");
                db.setTransactionSuccessful();
                oldV = 1;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
        }

        if (oldV == 1) {
            db.beginTransaction();
            try {
                Log.i(TAG, "Upgrading database from version " + oldV + " to " + newV);
                // Existing rows get flag 0 from the DEFAULT, which SQLite requires when adding a
                // NOT NULL column.
                db.execSQL("ALTER TABLE " + PowerCheckerConfigure.TABLE + " ADD COLUMN "
                        + PowerCheckerConfigure.Columns.FLAG + " INTEGER NOT NULL DEFAULT 0 ");
                db.setTransactionSuccessful();
                oldV = DATABASE_VERSION;
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            } finally {
                db.endTransaction();
            }
        }

        // A mismatch is logged and thrown so the version is not recorded.
        if (newV != oldV) {
            Log.e(TAG, "Upgrade database to version " + newV + " fails");
            throw new IllegalStateException("Upgrade database to version " + newV + " fails");
        } else {
            Log.i(TAG, "Upgrade database to version " + newV + " success");
        }
    }

    private PowerCheckerDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build only one helper; later calls return that helper
     * and ignore their context argument.
     */
    public static synchronized PowerCheckerDatabaseHelper getInstance(Context context) {
        if (pcDatabaseHelper == null) {
            pcDatabaseHelper = new PowerCheckerDatabaseHelper(context);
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
        // Passing 0 rebuilds the table and drops all rows; newVersion must be 2 or updateDatabase
        // throws.
        updateDatabase(db, 0, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Passes DATABASE_VERSION rather than newVersion, so the target check always holds here
        // and only an oldVersion above 2 is refused.
        updateDatabase(db, oldVersion, DATABASE_VERSION);
    }
}
