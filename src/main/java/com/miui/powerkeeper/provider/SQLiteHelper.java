/*
 * Wraps SQLiteOpenHelper so that the first database request, readable or writable, opens the
 * database writable and checks it with isValidDatabase before it is used. Later requests go
 * straight to the base class. Subclasses override isValidDatabase to decide when the stored
 * database must be rebuilt.
 */
package com.miui.powerkeeper.provider;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public abstract class SQLiteHelper extends SQLiteOpenHelper {

    private static final String TAG = SQLiteHelper.class.getSimpleName();
    private boolean mInitialized = false;

    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);

    }

    public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public SQLiteDatabase getWritableDatabase() {
        return getDatabase(true);
    }

    public SQLiteDatabase getReadableDatabase() {
        return getDatabase(false);
    }

    /**
     * synchronized stops two threads from running the first-open check at once.
     */
    private synchronized SQLiteDatabase getDatabase(boolean writeable) {
        SQLiteDatabase db = null;
        if (mInitialized) {
            db = writeable ? super.getWritableDatabase() : super.getReadableDatabase();
        } else {
            do {
                db = super.getWritableDatabase();
                if (!isValidDatabase(db)) {
                    // Invalid database: reset its version so it gets recreated, then open it again
                    db.setVersion(0);
                    super.close();
                    db = null;
                    Log.e(TAG, "Try to getWritableDatabase again");
                }
            } while (db == null);

            mInitialized = true;
            if (!writeable) {
                // The check needed a writable handle, so that handle is closed and a readable one
                // is opened to match the request.
                super.close();
                db = super.getReadableDatabase();
            }
        }
        return db;
    }

    public boolean isValidDatabase(SQLiteDatabase db) {
        // The default accepts every database, so without an override the loop runs once.
        return true;
    }

}
