/*
 * Opens thermal.db and brings its schema to version 3 through one chained migration that both
 * onCreate and onUpgrade call. Each step runs in its own transaction and advances the local
 * oldVersion only after its SQL succeeds. A failed step is therefore rolled back and printed, and
 * the later steps do not run. Version 1 creates thermal_duration, version 2 adds its scenario
 * column, and version 3 creates the ThermalInfo table.
 */
package com.miui.powerkeeper.provider.ThermalDB;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.miui.powerkeeper.provider.SQLiteHelper;

public class ThermalHelper extends SQLiteHelper {
    private static final String DATABASE_NAME = "thermal.db";
    private static final int DATABASE_VERSION  = 3;
    private static final String TAG            = "ThermalHelper";

    public ThermalHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.v("ThermalCollector","thermalHelper construct");
    }

    /**
     * Throws IllegalArgumentException for a target other than 3 or for a downgrade.
     */
    private void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        if (newVersion != DATABASE_VERSION) {
            Log.e("ThermalCollector", "Illegal update request. Got " + newVersion + ", expected " + DATABASE_VERSION);
            throw new IllegalArgumentException();
        }

        if (oldVersion > newVersion) {
            Log.e("ThermalCollector", "Illegal update request: can't downgrade from " + oldVersion + " to " + newVersion + ". Did you forget to wipe data?");
            throw new IllegalArgumentException();
        }

        // A fresh database starts at 0 and falls through all three steps in order.
        if (oldVersion < 1) {
            db.beginTransaction();
            try {
                db.execSQL(ThermalDurationConfigure.CREATE_TABLE);
                oldVersion++;
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        // Reached either directly from version 1 or after the step above has succeeded.
        if (oldVersion == 1) {
            db.beginTransaction();
            try {
                String sql = "ALTER TABLE " + ThermalDurationConfigure.TABLE + " ADD COLUMN " + ThermalDurationConfigure.Columns.SCENARIO + " TEXT;";
                db.execSQL(sql);
                oldVersion = 2;
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        // This is the last step, so oldVersion is not advanced afterwards.
        if (oldVersion == 2) {
            db.beginTransaction();
            try {
                db.execSQL(ThermalInfo.CREATE_TABLE);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        updateDatabase(db, 0, DATABASE_VERSION);
        Log.v("ThermalCollector","thermalHelper on create");

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A pair that does not increase is only logged; updateDatabase still runs and throws if
        // oldVersion is above 3.
        if (oldVersion >= newVersion) {
            Log.e(TAG, "error db version");
        }

        updateDatabase(db, oldVersion, DATABASE_VERSION);
    }
}
