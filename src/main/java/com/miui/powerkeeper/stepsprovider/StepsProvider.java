/*
 * Serves step-count records from one SQLite table through a content provider, mapping four URI
 * shapes to list, single-row, row-at-offset and refresh-then-list reads. On any user other than
 * the owner, every entry point relays the call to user 0's copy of the provider by adding a "0@"
 * prefix to the URI authority. On the owner user, onCreate opens the shared DBHelper, starts a
 * thread that merges rows from another package's Steps.db, and binds StepsService. Before each
 * query it asks that service to refresh stored data, forced for item_latest and otherwise at most
 * once a minute. restoreStepsLocked swaps the whole table under a static lock and is used both by
 * the merge and by outside callers.
 */
package com.miui.powerkeeper.stepsprovider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.UserHandle;
import android.text.TextUtils;
import android.util.Log;

import com.miui.powerkeeper.utils.PowerLog;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * StepsProvider uses the following schema:
 * <pre>
 * |--kept data--|
 * +-------------+-------------+----------------+-------------+-------------+
 * |   _id       | _begin_time |   _end_time    | _mode       |  _steps     |
 * |  INTEGER    |   INTEGER   |   INTEGER      | INTEGER     |  INTEGER    |
 * +-------------+-------------+----------------+-------------+-------------+
 */

public class StepsProvider extends ContentProvider {
    private static final String TAG = "StepsProvider";
    /**
     * Only gates the debug logs written when a call is relayed to the owner user.
     */
    private static final boolean DEBUG = Build.IS_USERDEBUG;

    private static final String USER_AUTHORITY_PREFIX = "0@";

    /**
     * steps db
     */
    private static final int DB_VERSION = 7;
    private static final String DB_NAME = "Steps.db";
    private static final String DB_TABLE = "StepsTable";
    /**
     * SQLite's bookkeeping table for AUTOINCREMENT; restoreStepsLocked empties it so restored rows
     * get _id values starting from 1 again.
     */
    private static final String DB_SEQUENCE_TABLE = "sqlite_sequence";
    private static final String DB_CREATE = "CREATE TABLE StepsTable (_id INTEGER PRIMARY KEY AUTOINCREMENT, _begin_time INTEGER NOT NULL, _end_time INTEGER NOT NULL, _mode INTEGER NOT NULL, _steps INTEGER NOT NULL);";

    /**
     * Minimum gap in milliseconds (60 000) between unforced refresh requests; checked by
     * canInsertSqlite.
     */
    private static final int QUERY_DELAY = 60 * 1000;

    /**
     * Static, so every provider instance and every outside caller of restoreStepsLocked take turns
     * replacing the table.
     */
    private static final Object mRestoreLock = new Object();

    private static final UriMatcher sUriMatcher;
    /**
     * Maps each of the five columns to itself, so SQLiteQueryBuilder accepts only these names in a
     * projection.
     */
    public static final HashMap<String, String> sStepsProjectionMap;

    private DBHelper mDbHelper = null;
    private ContentResolver mResolver = null;
    private Context mContext = null;
    /**
     * Set and cleared by conn's callbacks; it stays null until the bind completes, and the refresh
     * helpers skip their remote calls while it is null.
     */
    private IStepsProvider sService = null;
    /**
     * Time of the last granted unforced refresh; starting at 0 lets the first query qualify.
     */
    private long mLastQueryTimeInMills = 0;

    /**
     * Inner class used with content provider to help initialize databases
     * and tables based on database name and version information.
     */
    public static class DBHelper extends SQLiteOpenHelper {
        /**
         * One helper per process; getInstance is synchronized, so onCreate, the merge thread and
         * restoreStepsLocked all share the same instance.
         */
        private static DBHelper sSingleton = null;

        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        /**
         * Built lazily from the first caller's context; the context passed by later callers is
         * ignored.
         */
        public synchronized static DBHelper getInstance(Context context) {
            if (sSingleton == null)
                sSingleton = new DBHelper(context, DB_NAME, null, DB_VERSION);
            return sSingleton;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any upgrade drops the table with all its rows and then recreates the current schema
            // empty.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            onCreate(db);
        }
    }

    /**
     * Keeps sService in step with the binding; after a disconnect, queries skip the refresh until
     * onServiceConnected runs again.
     */
    private ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            sService = IStepsProvider.Stub.asInterface(service);
            Log.i(TAG, "Steps Provider Service Connected");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            sService = null;
            Log.i(TAG, "Steps Provider Service Disconnected");
        }
    };

    @Override
    public String getType(Uri uri) {
        // item and item_latest get a directory MIME type, while item/# and pos/# get a single-item
        // type; any other URI throws IllegalArgumentException.
        int match = sUriMatcher.match(uri);
        switch (match) {
        case 1: // item
        case 4: // item_latest
            return "vnd.android.cursor.dir/vnd.com.miui.steps";
        case 2: // item/#
        case 3: // pos/#
            return "vnd.android.cursor.item/vnd.com.miui.steps";
        default:
            throw new IllegalArgumentException("Error Uri: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Non-owner instances never open the database (see onCreate), so the insert runs in user
        // 0's provider and its result is returned unchanged.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            if (DEBUG) {
                Log.d(TAG, "insert, userId = " + UserHandle.myUserId());
            }
            return getContext().getContentResolver().insert(addOwnerUserIdForUri(uri), values);
        }

        int match = sUriMatcher.match(uri);
        // Only the plain item URI accepts inserts; item/#, pos/# and item_latest are rejected.
        if (match != 1) {
            throw new IllegalArgumentException("Error Uri: " + uri);
        }
        Uri result = null;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // With "_id" as the null-column hack, an empty values set becomes an INSERT of NULL
            // into _id, which the NOT NULL columns then reject with rowId -1.
            long rowId = db.insert(DB_TABLE, "_id", values);
            // Throwing routes the failure into the catch below, so the caller gets null and no
            // change notification is sent.
            if (rowId < 0) {
                throw new SQLiteException("Unable to insert " + values
                        + " for " + uri);
            }
            // For example, inserting into .../item with new row 42 returns .../item/42, which is
            // also the URI that is notified.
            result = ContentUris.withAppendedId(uri, rowId);
            mResolver.notifyChange(result, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException e : " + e.getMessage());
        }
        Log.i(TAG, "Steps Provider Insert");
        return result;
    }

    @Override
    public boolean onCreate() {
        mContext = getContext();
        // When StepsService.isStepsRemoved is true, creation reports failure and nothing is opened
        // or bound.
        if (StepsService.isStepsRemoved(mContext)) {
            PowerLog.recordKey("error start steps provider");
            return false;
        }
        // Non-owner instances leave mDbHelper and mResolver null; every operation relays to user 0
        // before it would touch them.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            if (DEBUG) {
                Log.d(TAG, "onCreate, userId = " + UserHandle.myUserId());
            }
            return true;
        }

        mDbHelper = DBHelper.getInstance(mContext);
        // The merge runs off the calling thread; its final table swap goes through
        // restoreStepsLocked and its lock.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mergeDataBaseFromJoyose();
            }
        }).start();
        mResolver = mContext.getContentResolver();
        // Binding is asynchronous, so queries that arrive before onServiceConnected run without a
        // refresh.
        getService();
        Log.i(TAG, "Steps Provider Create");
        return true;
    }

    private boolean canInsertSqlite() {
        // Tests and records together: with the last grant at 0, a call at 30 000 ms returns false
        // and keeps 0, while a call at 61 000 returns true and stores 61 000. The time moves only
        // on a grant, so a steady stream of queries still triggers one refresh per minute.
        boolean canInsert = System.currentTimeMillis() - mLastQueryTimeInMills > QUERY_DELAY;
        if (canInsert) mLastQueryTimeInMills = System.currentTimeMillis();
        return canInsert;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            if (DEBUG) {
                Log.d(TAG, "query, userId = " + UserHandle.myUserId());
            }
            return getContext().getContentResolver().query(addOwnerUserIdForUri(uri), projection,
                    selection, selectionArgs, sortOrder);
        }

        // A refresh is requested only when the service is bound and reports a step sensor; a
        // RemoteException counts as no sensor.
        if (haveStepSensor()) {
            // item_latest bypasses the one-minute throttle and leaves mLastQueryTimeInMills
            // unchanged.
            if (sUriMatcher.match(uri) == 4) {
                getLatestDataForced();
            } else {
                if (canInsertSqlite()) {
                    getLatestData();
                }
            }
        }

        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        Cursor cursor = null;

        String orderBy = null;
        String limit = null;

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        int match = sUriMatcher.match(uri);
        switch (match) {
        case 1: // item
            qb.setTables(DB_TABLE);
            qb.setProjectionMap(sStepsProjectionMap);
            break;
        case 2: // item/#
            // Segment 1 is the number after "item/"; the # pattern in UriMatcher admits only
            // digits before it is appended to the WHERE clause.
            String item_id = uri.getPathSegments().get(1);
            qb.setTables(DB_TABLE);
            qb.setProjectionMap(sStepsProjectionMap);
            qb.appendWhere("_id=" + item_id);
            break;
        case 3: // pos/#
            // The number after "pos/" becomes the offset in SQLite's "offset, count" LIMIT, so
            // pos/5 gives "5, 1": the sixth row in the chosen order, counting from zero.
            String desc = uri.getPathSegments().get(1);
            qb.setTables(DB_TABLE);
            qb.setProjectionMap(sStepsProjectionMap);
            // one row at the given offset
            limit = desc + ", 1";
            break;
        // Reads the same rows as item; only the forced refresh above sets it apart.
        case 4: // item_latest
            qb.setTables(DB_TABLE);
            qb.setProjectionMap(sStepsProjectionMap);
            break;
        default:
            throw new IllegalArgumentException("Error Uri: " + uri);
        }

        // The default order by _id makes pos/# offsets count rows in insertion order.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = "_id asc";
        } else {
            orderBy = sortOrder;
        }
        cursor = qb.query(db, projection, selection, selectionArgs, null, null, orderBy, limit);
        // Lets observers of the returned cursor react to the notifyChange calls made by insert,
        // update and delete.
        cursor.setNotificationUri(mResolver, uri);
        Log.i(TAG, "Steps Provider Query");
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            if (DEBUG) {
                Log.d(TAG, "delete, userId = " + UserHandle.myUserId());
            }
            return getContext().getContentResolver().delete(addOwnerUserIdForUri(uri), selection,
                    selectionArgs);
        }

        // Only SQLiteException is caught, so it is logged and reported as 0 rows; the
        // IllegalArgumentException for an unknown URI passes to the caller.
        int result = 0;
        String where = null;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            int match = sUriMatcher.match(uri);
            switch (match) {
            case 1: // item
                where = selection;
                break;
            case 2: // item/#
                // For example, item/7 with selection "_mode=1" becomes "_id=7 and (_mode=1)"; the
                // parentheses keep an OR inside the selection from widening the match.
                String item_id = uri.getPathSegments().get(1);
                where = "_id=" + item_id
                        + (!TextUtils.isEmpty(selection) ? " and (" + selection + ")" : "");
                break;
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
            }
            result = db.delete(DB_TABLE, where, selectionArgs);
            // Observers are notified even when no row was deleted.
            mResolver.notifyChange(uri, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException e : " + e.getMessage());
        }
        return result;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            if (DEBUG) {
                Log.d(TAG, "update, userId = " + UserHandle.myUserId());
            }
            return getContext().getContentResolver().update(addOwnerUserIdForUri(uri), values,
                    selection, selectionArgs);
        }

        // Follows the same pattern as delete: an SQLiteException gives 0, and an unknown URI
        // throws to the caller.
        int result = 0;
        String where = null;
        String log = null;
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            int match = sUriMatcher.match(uri);
            switch (match) {
            case 1: // item
                where = selection;
                result = db.update(DB_TABLE, values, where, selectionArgs);
                log = "update Steps.ITEM";
                break;
            case 2: // item/#
                // The id from the path is combined with any selection in the same way as in
                // delete.
                String item_id = uri.getPathSegments().get(1);
                where = "_id=" + item_id
                        + (!TextUtils.isEmpty(selection) ? " and (" + selection + ")" : "");
                result = db.update(DB_TABLE, values, where, selectionArgs);
                log = "update Steps.ITEM_ID:" + item_id;
                break;
            default:
                throw new IllegalArgumentException("Error Uri: " + uri);
            }
            Log.i(TAG, log);
            // Sent after any successful update call, including one that changed no rows.
            mResolver.notifyChange(uri, null);
        } catch (SQLiteException e) {
            Log.e(TAG, "SQLiteException e : " + e.getMessage());
        }
        return result;
    }

    private Bundle getItemCount() {
        Log.i(TAG, "StepsProvider.getItemCount");

        // count(*) always yields exactly one row; the moveToFirst guard leaves the count at 0 if
        // it does not.
        Cursor cursor = mDbHelper.getReadableDatabase().rawQuery("select count(*) from " + DB_TABLE, null);
        int count = 0;
        if (cursor.moveToFirst()) count = cursor.getInt(0);

        Bundle bundle = new Bundle();
        bundle.putInt("KEY_ITEM_COUNT", count);

        cursor.close();
        return bundle;
    }

    private void getService() {
        // Binds only while no service is held, and binds as the owner user so the service runs in
        // user 0.
        if (sService == null) {
            Intent intent = new Intent();
            ComponentName component = new ComponentName("com.miui.powerkeeper",
                    "com.miui.powerkeeper.stepsprovider.StepsService");
            intent.setComponent(component);
            mContext.bindServiceAsUser(intent, conn, Context.BIND_AUTO_CREATE, new UserHandle(UserHandle.USER_OWNER));
            Log.i(TAG, "Steps Provider bindService");
        }
    }

    /**
     * Requests an unforced refresh; it does nothing while unbound, and a RemoteException is only
     * logged so the query still reads the stored rows.
     */
    private void getLatestData() {
        try {
            if (sService != null) {
                sService.getLatestData();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Occur RemoteException when getLatestData");
        }
    }

    /**
     * Forced counterpart used for item_latest, with the same silent handling when unbound or on a
     * remote failure.
     */
    private void getLatestDataForced() {
        try {
            if (sService != null) {
                sService.getLatestDataForced();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Occur RemoteException when getLatestDataForced");
        }
   }

    private boolean haveStepSensor() {
        boolean haveStepSensor = false;
        try {
            if (sService != null) {
                haveStepSensor = sService.haveStepSensor();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Occur RemoteException when query haveStepSensor");
        }
        return haveStepSensor;
    }

    /**
     * Reads every row of the other package's Steps.db and tracks its earliest begin and latest end
     * time, then adds the local rows that lie wholly outside that span and replaces the table with
     * the combined list. The source files are deleted only when the restore succeeds, so after a
     * failure the next onCreate tries the merge again.
     */
    private void mergeDataBaseFromJoyose() {
        Log.i(TAG, "mergeDataBaseFromjoyose");
        final String joyose_db_path = "/data/data/com.xiaomi.joyose/databases/Steps.db";
        SQLiteDatabase joyose_db = null;
        File jopyose_db_file = new File(joyose_db_path);
        // A missing file means there is nothing to merge, which is the normal case once a merge
        // has succeeded and deleted it.
        if (!jopyose_db_file.exists()) return;

        Cursor cursor = null;
        // With no source rows these sentinels stay at Long.MAX_VALUE and 0, so the overlap test
        // below is false for every local row and all local rows are kept.
        long joyose_min_time = Long.MAX_VALUE;
        long joyose_max_time = 0;
        ArrayList<ContentValues> items = new ArrayList<>();
        try {
            joyose_db = SQLiteDatabase.openDatabase(joyose_db_path, null, SQLiteDatabase.OPEN_READONLY);
            // Columns are read by position 1 to 4, in DB_CREATE's order; the source _id at
            // position 0 is dropped, so rows get new ids on restore.
            cursor = joyose_db.rawQuery("SELECT * FROM " + DB_TABLE + " ORDER BY _id ASC", null);
        } catch (Exception e) {
            Log.d(TAG, "open database failed", e);
            return;
        }
        while (cursor.moveToNext()) {
            ContentValues contentValues = new ContentValues();
            long begin_time = cursor.getLong(1);
            long end_time = cursor.getLong(2);
            joyose_min_time = Math.min(joyose_min_time, begin_time);
            joyose_max_time = Math.max(joyose_max_time, end_time);

            contentValues.put("_begin_time", begin_time);
            contentValues.put("_end_time", end_time);
            contentValues.put("_mode", cursor.getInt(3));
            contentValues.put("_steps", cursor.getInt(4));
            // Source rows go into the list first and local rows after them, so the new _id order
            // follows that order and not the timestamps.
            items.add(contentValues);
        }
        cursor.close();
        joyose_db.close();

        SQLiteDatabase db = DBHelper.getInstance(mContext).getReadableDatabase();
        Cursor localCursor = db.rawQuery("SELECT * FROM " + DB_TABLE + " ORDER BY _id ASC", null);
        if (localCursor != null) {
            Log.i(TAG, "mergeDataBaseFromjoyose: need merge");
            while (localCursor.moveToNext()) {
                ContentValues contentValues = new ContentValues();
                // Example: with a source span of 1000 to 5000, a local row from 4000 to 6000
                // overlaps (6000 > 1000 and 4000 < 5000) and is dropped, while a row from 5000 to
                // 7000 is kept because 5000 is not below 5000.
                long begin_time = localCursor.getLong(1);
                long end_time = localCursor.getLong(2);
                // skip local rows overlapping the joyose time range
                if (!((end_time > joyose_min_time) && (begin_time < joyose_max_time))) {
                    contentValues.put("_begin_time", begin_time);
                    contentValues.put("_end_time", end_time);
                    contentValues.put("_mode", localCursor.getInt(3));
                    contentValues.put("_steps", localCursor.getInt(4));
                    items.add(contentValues);
                }
            }
            localCursor.close();
        }
        // The external database and its journal are removed only after the combined rows are
        // committed.
        if (restoreStepsLocked(items, mContext)) {
            jopyose_db_file.delete();
            new File(joyose_db_path + "-journal").delete();

        }
    }

    private Uri addOwnerUserIdForUri(Uri uri) {
        if (uri == null) return uri;
        String userInfo = uri.getUserInfo();
        if (!TextUtils.isEmpty(userInfo)) {
            return uri;
        }
        Uri.Builder builder = uri.buildUpon();
        builder.encodedAuthority(USER_AUTHORITY_PREFIX + uri.getEncodedAuthority());
        return builder.build();
    }

    /**
     * Empties the table and the sequence, then inserts each ContentValues in one transaction, all
     * under mRestoreLock. Null or empty entries are skipped. Any exception logs the error and
     * returns false, and because the transaction ends without being marked successful it rolls
     * back and the old rows stay. Rows are written with execSQL, so no observer is notified.
     */
    public static boolean restoreStepsLocked(ArrayList<ContentValues> items, Context context) {
        synchronized (mRestoreLock) {
            SQLiteDatabase db = DBHelper.getInstance(context).getWritableDatabase();
            try {
                db.beginTransaction();
                db.execSQL("DELETE FROM " + DB_TABLE);
                db.execSQL("DELETE FROM " + DB_SEQUENCE_TABLE);
                for (ContentValues values : items) {
                    StringBuilder sql = new StringBuilder();
                    sql.append("INSERT INTO ");
                    sql.append(DB_TABLE);
                    sql.append(" (");
                    int size = values != null && !values.isEmpty()
                            ? values.size() : 0;
                    if (size > 0) {
                        Object[] bindArgs = new Object[size];
                        int i = 0;
                        // Column names and bind arguments come from the same loop, so they stay
                        // aligned; the four usual keys give "INSERT INTO StepsTable (cols...)
                        // VALUES (?,?,?,?)" with one placeholder per key.
                        for (String colName : values.keySet()) {
                            sql.append((i > 0) ? "," : "");
                            sql.append(colName);
                            bindArgs[i++] = values.get(colName);
                        }
                        sql.append(')');
                        sql.append(" VALUES (");
                        for (i = 0; i < size; i++) {
                            sql.append((i > 0) ? ",?" : "?");
                        }
                        sql.append(')');
                        db.execSQL(sql.toString(), bindArgs);
                    }
                }
                db.setTransactionSuccessful();
            } catch (Exception e) {
                Log.e(TAG, "restore failed ", e);
                return false;
            } finally {
                // Commits only if setTransactionSuccessful was reached; otherwise every change
                // made in the transaction is undone.
                db.endTransaction();
            }
            return true;
        }
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Relays to user 0 through the content URI from StepSqlite with the owner prefix, since
        // this instance has no database.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            if (DEBUG) {
                Log.d(TAG, "call, userId = " + UserHandle.myUserId());
            }
            return getContext().getContentResolver().call(addOwnerUserIdForUri(StepSqlite.CONTENT_URI),
                    method, arg, extras);
        }

        // METHOD_GET_ITEM_COUNT is the only supported method; any other name throws
        // IllegalArgumentException.
        if (method.equals("METHOD_GET_ITEM_COUNT")) {
            return getItemCount();
        } else {
            throw new IllegalArgumentException("Error method call: " + method);
        }
    }

    /**
     * Initialize the provider by adding the UriMatcher along with the
     * associated projection maps.
     */
    static {
        // The codes 1 to 4 registered here are the case labels used by getType, insert, query,
        // delete and update; an unmatched URI gives NO_MATCH and reaches their default branches.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI("com.miui.providers.steps", "item", 1);
        sUriMatcher.addURI("com.miui.providers.steps", "item/#", 2);
        sUriMatcher.addURI("com.miui.providers.steps", "pos/#", 3);
        sUriMatcher.addURI("com.miui.providers.steps", "item_latest", 4);

        sStepsProjectionMap = new HashMap<String, String>();
        sStepsProjectionMap.put("_id", "_id");
        sStepsProjectionMap.put("_begin_time", "_begin_time");
        sStepsProjectionMap.put("_end_time", "_end_time");
        sStepsProjectionMap.put("_mode", "_mode");
        sStepsProjectionMap.put("_steps", "_steps");
    }
}
