/*
 * Routes content-provider requests either to in-process helper pieces (status, simple settings,
 * active state and others) or to SQLite tables spread over several database helpers. onCreate
 * fills mTables so that each table name maps to the helper whose database holds it, and several
 * names share one helper object. query, insert, update and delete first offer the URI to the
 * helper pieces in a fixed order. Otherwise getSqlArguments turns the first path segment into a
 * table and its helper, and an optional second segment into an equality clause. Writes that change
 * at least one row notify observers on the request URI, and call() is routed by method name alone.
 */
package com.miui.powerkeeper.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.miui.powerkeeper.active.ActiveFakeProvider;
import com.miui.powerkeeper.provider.ThermalDB.ThermalDurationConfigure;
import com.miui.powerkeeper.provider.ThermalDB.ThermalHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The provider of content://com.miui.powerkeeper.configure and
 * content://com.miui.powerkeeper.ui.search. A path names a table of one of the DB helpers, and
 * an optional second segment names one row; SimpleSettings and the call() methods go to the fake
 * providers beside it.
 */
public class PowerKeeperConfigureProvider extends ContentProvider {
    private static final String TAG = PowerKeeperConfigureProvider.class.getSimpleName();

    /**
     * The column that a second path segment matches, where it is not _id.
     */
    private static final Map<String, String> sRowKeys = new HashMap<>();
    static {
        // Rows of the cloud app table are addressed by package name and rows of the app-active
        // table by uid; every other table falls back to _id in getSqlArguments.
        sRowKeys.put(CloudAppConfigure.TABLE, "pkgName");
        sRowKeys.put(AppActiveConfigure.TABLE, "uid");
    }

    /**
     * A table name missing from this map makes getSqlArguments throw, so only names put here in
     * onCreate can be reached through a URI path.
     */
    private final Map<String, SQLiteOpenHelper> mTables = new HashMap<>();
    private SimpleSettingsFakeProvider mSimpleSettingsProvider;
    private ExtremePowerModeProvider mExtremePowerModeProvider;
    private HomeGestureStatusProvider mHomeGestureStatusProvider;
    private PowerKeeperStatusFakeProvider mStatusProvider;
    private ActiveFakeProvider mActiveProvider;

    @Override
    public boolean onCreate() {
        // This one helper object backs five tables and is also handed to the simple-settings
        // piece, so all of them read and write the same database.
        UserDatabaseHelper userDb = new UserDatabaseHelper(getContext());
        for (String table : new String[]{UserConfigure.TABLE,
                GlobalFeatureConfigure.TABLE, CloudAppConfigure.TABLE,
                BroadcastManageCloudAppConfigure.TABLE, TrackConfigure.TABLE}) {
            mTables.put(table, userDb);
        }
        mTables.put(AppActiveConfigure.TABLE, new PowerKeeperInterfaceDatabaseHelper(getContext()));
        ThermalHelper thermalDb = new ThermalHelper(getContext());
        mTables.put(ThermalDurationConfigure.TABLE, thermalDb);
        mTables.put(ThermalInfo.TABLE, thermalDb);
        // These two helpers come from getInstance, while the others are built fresh for this
        // provider.
        mTables.put(PowerCheckerConfigure.TABLE, PowerCheckerDatabaseHelper.getInstance(getContext()));
        mTables.put(CustomerPowerCheckerConfigure.TABLE,
                CustomerPowerCheckerDatabaseHelper.getInstance(getContext()));
        mTables.put(HighRefreshRateConfigure.TABLE, new HighRefreshRateHelper(getContext()));

        mSimpleSettingsProvider = new SimpleSettingsFakeProvider(getContext(), userDb);
        mExtremePowerModeProvider = new ExtremePowerModeProvider(getContext());
        mHomeGestureStatusProvider = new HomeGestureStatusProvider(getContext());
        mStatusProvider = new PowerKeeperStatusFakeProvider(getContext());
        mActiveProvider = new ActiveFakeProvider();
        return true;
    }

    /**
     * The table, the database and the where clause that a URI names.
     */
    private static final class SqlArguments {
        String table;
        SQLiteOpenHelper helper;
        String where;
        String[] args;
    }

    /**
     * Example: a path of the app-active table followed by 1000, with a null selection, gives where
     * "uid = ?" and args {"1000"}; with a selection "a = ?" and args {"x"}, concatenateWhere
     * yields "(a = ?) AND (uid = ?)" and args {"x", "1000"}.
     */
    private SqlArguments getSqlArguments(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        SqlArguments sql = new SqlArguments();
        sql.table = segments.isEmpty() ? null : segments.get(0);
        sql.helper = sql.table == null ? null : mTables.get(sql.table);
        // An empty path, an unregistered table or more than two segments all end in
        // IllegalArgumentException, so callers never receive a null helper.
        if (sql.helper == null || segments.size() > 2) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        sql.where = selection;
        sql.args = selectionArgs;
        if (segments.size() == 2) {
            String key = sRowKeys.containsKey(sql.table) ? sRowKeys.get(sql.table) : "_id";
            sql.where = DatabaseUtils.concatenateWhere(selection, key + " = ?");
            sql.args = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{segments.get(1)});
        }
        return sql;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // The status authority is tested before any checkUri, and only URIs that none of the three
        // pieces claims reach the tables.
        if (PowerKeeperStatusFakeProvider.AUTHORITY.equals(uri.getAuthority())) {
            return mStatusProvider.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        if (mSimpleSettingsProvider.checkUri(uri)) {
            return mSimpleSettingsProvider.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        if (mActiveProvider.checkUri(uri)) {
            return mActiveProvider.query(uri, projection, selection, selectionArgs, sortOrder);
        }
        SqlArguments sql = getSqlArguments(uri, selection, selectionArgs);
        SQLiteDatabase db = sql.helper.getReadableDatabase();
        Cursor cursor = db.query(sql.table, projection, sql.where, sql.args, null, null, sortOrder);
        // Tying the cursor to the request URI lets the notifyChange calls made by the write
        // methods for that URI reach observers of this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Here the active piece is tried before simple settings, the reverse of the order in
        // query.
        if (PowerKeeperStatusFakeProvider.AUTHORITY.equals(uri.getAuthority())) {
            return mStatusProvider.insert(uri, values);
        }
        if (mActiveProvider.checkUri(uri)) {
            return mActiveProvider.insert(uri, values);
        }
        if (mSimpleSettingsProvider.checkUri(uri)) {
            return mSimpleSettingsProvider.insert(uri, values);
        }
        // With no selection passed in, a second path segment still passes the check, but its where
        // clause is never used, so the values go into the table as a new row.
        SqlArguments sql = getSqlArguments(uri, null, null);
        long rowId = sql.helper.getWritableDatabase().insert(sql.table, null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be inserted; no notification
        // goes out then.
        if (rowId < 0) {
            Log.w(TAG, "insert failed: " + uri);
            return null;
        }
        notifyChange(uri);
        // The returned URI is built on PowerKeeperConfigure.CONTENT_URI plus the table and the new
        // row id, not on the request URI.
        return ContentUris.withAppendedId(
                Uri.withAppendedPath(PowerKeeperConfigure.CONTENT_URI, sql.table), rowId);
    }

    /**
     * All rows go in one transaction, with one change notification.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Status and simple-settings URIs insert nothing and report 0; every other URI must
        // resolve to a table in getSqlArguments.
        if (PowerKeeperStatusFakeProvider.AUTHORITY.equals(uri.getAuthority())
                || mSimpleSettingsProvider.checkUri(uri)) {
            return 0;
        }
        SqlArguments sql = getSqlArguments(uri, null, null);
        SQLiteDatabase db = sql.helper.getWritableDatabase();
        int count = 0;
        db.beginTransaction();
        try {
            for (ContentValues value : values) {
                // A row whose insert fails is skipped without aborting, so the rest still commit;
                // for example, three values with one rejected commit two rows and return 2.
                if (db.insert(sql.table, null, value) >= 0) {
                    count++;
                }
            }
            db.setTransactionSuccessful();
        } finally {
            // If an exception escapes the loop, setTransactionSuccessful is never reached and
            // endTransaction rolls back every row inserted so far.
            db.endTransaction();
        }
        // One notification covers the whole batch, and none is sent when no row went in.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (PowerKeeperStatusFakeProvider.AUTHORITY.equals(uri.getAuthority())) {
            return mStatusProvider.update(uri, values, selection, selectionArgs);
        }
        if (mSimpleSettingsProvider.checkUri(uri)) {
            return mSimpleSettingsProvider.update(uri, values, selection, selectionArgs);
        }
        // A second path segment narrows the update to that one row by adding "key = segment" to
        // the caller's selection with AND.
        SqlArguments sql = getSqlArguments(uri, selection, selectionArgs);
        int count = sql.helper.getWritableDatabase().update(sql.table, values, sql.where, sql.args);
        // No observer is woken when the selection matched no row.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (PowerKeeperStatusFakeProvider.AUTHORITY.equals(uri.getAuthority())) {
            return mStatusProvider.delete(uri, selection, selectionArgs);
        }
        if (mSimpleSettingsProvider.checkUri(uri)) {
            return mSimpleSettingsProvider.delete(uri, selection, selectionArgs);
        }
        // The row segment narrows the delete exactly as it narrows update, and observers hear of
        // it only when count is positive.
        SqlArguments sql = getSqlArguments(uri, selection, selectionArgs);
        int count = sql.helper.getWritableDatabase().delete(sql.table, sql.where, sql.args);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Each piece answers only the methods that its checkMethod accepts, whichever authority the
     * call came through.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // If two pieces accept the same method name, the earlier one in this chain answers; a name
        // that none accepts is logged and gets null.
        if (mSimpleSettingsProvider.checkMethod(method)) {
            return mSimpleSettingsProvider.call(method, arg, extras);
        }
        if (mExtremePowerModeProvider.checkMethod(method)) {
            return mExtremePowerModeProvider.call(method, arg, extras);
        }
        if (mHomeGestureStatusProvider.checkMethod(method)) {
            return mHomeGestureStatusProvider.call(method, arg, extras);
        }
        if (mStatusProvider.checkMethod(method)) {
            return mStatusProvider.call(method, arg, extras);
        }
        if (mActiveProvider.checkMethod(method)) {
            return mActiveProvider.call(method, arg, extras);
        }
        Log.w(TAG, "call() with unknown method: " + method);
        return null;
    }
}
