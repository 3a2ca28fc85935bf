/*
 * Wraps the power checker database helper in a lazily created singleton that deletes old abnormal
 * records and inserts rows; each synchronized call opens the writable database and closes it in
 * finally.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateUtils;

import com.miui.powerkeeper.provider.PowerCheckerDatabaseHelper;

public class PowerCheckerDatabaseCrud {
    private PowerCheckerDatabaseHelper helper;

    private static PowerCheckerDatabaseCrud pcDatabaseCrud;

    private PowerCheckerDatabaseCrud(Context context) {
        helper = PowerCheckerDatabaseHelper.getInstance(context);
    }

    public static PowerCheckerDatabaseCrud getInstance(Context context) {
        // The first call's context builds the helper; contexts passed later are ignored.
        if (pcDatabaseCrud == null)
            pcDatabaseCrud = new PowerCheckerDatabaseCrud(context);
        return pcDatabaseCrud;
    }


    public synchronized int deleteByDate(int olderThanDays) {
        int num = 0;
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            long now = System.currentTimeMillis();
            // Cutoff in epoch milliseconds; 7 days gives now minus 604,800,000, and the long cast
            // keeps large day counts from overflowing int.
            long threshold = now - (long)olderThanDays * DateUtils.DAY_IN_MILLIS;
            String sql = " DELETE FROM abnormalTable WHERE record_time < " + threshold;
            db.execSQL(sql);
        } finally {
            if (db != null)
                db.close();
        }
        return num;
    }

    public synchronized long insert(String tableName, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = 0;
        try {
            // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
            id = db.insert(tableName, null, values);
        } finally {
            if (db != null)
                db.close();
        }
        return id;
    }

}
