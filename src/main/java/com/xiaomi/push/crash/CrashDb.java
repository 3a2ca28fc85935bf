/*
 * Keeps crash stack traces in a local SQLite table until they are uploaded, and merges repeats of
 * the same trace into one counted row. insert fingerprints each stack with an MD5 sign and stores
 * the full text only once per sign. It bumps a counter when an identical pending record already
 * exists. query returns pending rows with full stacks first, and updateWhenUploaded then marks or
 * deletes them in batches. The schema version lives in shared preferences rather than in SQLite,
 * and a change there drops and recreates the table when it is opened.
 */
package com.xiaomi.push.crash;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.channel.commonutils.string.XMStringUtils;
import com.xiaomi.push.extension.LogPools;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

class CrashDb {

    /**
     * Values for the type column; CrashManager stores every record with TYPE_CRASH.
     */
    public static final int TYPE_CRASH = 0;
    public static final int TYPE_ANR = 1;

    /**
     * Column names of the single records table; _ID comes from BaseColumns and is the
     * autoincrement key that batch updates and deletes select on.
     */
    interface DbTables extends BaseColumns {
        String TABLE_RECORDS = "records";

        String COL_APP_VERSION = "ap_ver";            // int
        String COL_ANDROID_VERSION = "an_ver";        // int
        String COL_ROM_VERSION = "ro_ver";            // int
        String COL_ROM_NAME = "ro_name";              // text
        String COL_ROM_TYPE = "ro_type";              // text
        /** 密钥是动态生成的，不能保存 */
        @Deprecated
        String COL_SECRET_PARAMS = "se_pa";
        String COL_TYPE = "type";                     // int
        String COL_PRIORITY = "pri";                  // int
        String COL_STACK = "stack";                   // text
        String COL_STACK_SIGN = "stack_sn";           // text
        String COL_CREATE_TIME = "time";              // int64
        String COL_MODIFIED_TIME = "mod_time";        // int64 每保存一条相同异常就刷新
        String COL_STATUS = "status";                 // int
        String COL_COUNT = "cnt";                     // int64
        String COL_EXCEPTION_TYPE = "etype";          // text 精简堆栈得到其中一行
    }

    private static final String DB_NAME = "crash.db";
    private static final int DB_VERSION = 2;

    /**
     * Matches rows whose stack is non-empty. Later records of a stack that is already stored get
     * an empty stack, so this separates the row that carries the text from its repeats.
     */
    private static final String WHERE_HAS_STACK = DbTables.COL_STACK + " <> ''";

    private static final String SELECT_COUNT = "SELECT COUNT(*) FROM " + DbTables.TABLE_RECORDS;

    /**
     * Sorts rows that still carry a stack ahead of empty-stack rows, then by higher priority, so a
     * limited query returns full traces first.
     */
    private static final String ORDER_BY_STACK_AND_PRIORITY =
            "CASE WHEN " + WHERE_HAS_STACK + " THEN 1 ELSE 0 END DESC," +
                    DbTables.COL_PRIORITY + " DESC";

    /**
     * A row stays STATUS_INIT until a successful upload and then becomes STATUS_UPLOADED; uploaded
     * rows are the ones reclaimed when the table is full.
     */
    private static final int STATUS_INIT = 0;
    private static final int STATUS_UPLOADED = 1;

    private static final String WHERE_NEED_UPLOAD =
            DbTables.COL_STATUS + " = " + STATUS_INIT;

    private static final String EMPTY_TEXT = "";

    /**
     * Opens SQLite at a fixed version 1, so SQLite's own versioning never changes. The real schema
     * version is compared through shared preferences in the constructor and acted on in onOpen.
     */
    private static class DbSqlite extends SQLiteOpenHelper {

        static final String DB_VERSION_SP_NAME = "sp_crash_db_ver";
        static final String DB_VERSION_KEY = "key_db_ver";

        /**
         * Version read from preferences before this construction (1 when absent) and DB_VERSION;
         * if reading preferences throws, both stay 0 and no recreation happens.
         */
        int mOldVersion;
        int mNewVersion;

        public DbSqlite(Context context) {
            // the schema version is tracked in preferences, the helper always opens version 1
            super(context, DB_NAME, null, 1);
            initAndUpdateVersion(context);
        }

        /**
         * Reads the stored version, then immediately writes DB_VERSION back, so only the first
         * helper built after a change sees a difference. Example: a fresh install has no key,
         * reads 1 and writes 2, and onOpen creates the table; the next launch reads 2 and keeps
         * the data.
         */
        private void initAndUpdateVersion(Context context) {
            try {
                SharedPreferences sp = context.getSharedPreferences(
                        DB_VERSION_SP_NAME, Context.MODE_PRIVATE);
                mOldVersion = sp.getInt(DB_VERSION_KEY, 1);
                mNewVersion = DB_VERSION;
                sp.edit().putInt(DB_VERSION_KEY, mNewVersion).apply();
            } catch (Throwable e) {
                LogPools.CrashLog.w("update ver error " + e);
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            super.onOpen(db);
            // The table is created only here, not in onCreate, so the first open after a fresh
            // install or a version change drops any existing records and builds the current
            // schema.
            if (mOldVersion != mNewVersion) {
                LogPools.CrashLog.w("ver changed, recreate db " + mOldVersion + " " + mNewVersion);
                createDatable(db);
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LogPools.CrashLog.i("should create db");
        }

        /**
         * Drop and create run in one transaction; on failure the error is only logged and the
         * transaction rolls back, leaving the previous table in place.
         */
        private void createDatable(SQLiteDatabase db) {
            db.beginTransaction();
            try {
                db.execSQL("DROP TABLE IF EXISTS " + DbTables.TABLE_RECORDS);
                // COL_COUNT defaults to 1 and most text columns to '', matching what insert writes
                // for a first occurrence.
                String sql = "CREATE TABLE IF NOT EXISTS " + DbTables.TABLE_RECORDS +
                        "(" + DbTables._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        DbTables.COL_APP_VERSION + " INTEGER," +
                        DbTables.COL_ANDROID_VERSION + " INTEGER," +
                        DbTables.COL_ROM_VERSION + " INTEGER," +
                        DbTables.COL_ROM_NAME + " TEXT," +
                        DbTables.COL_SECRET_PARAMS + " TEXT DEFAULT ''," +
                        DbTables.COL_TYPE + " INTEGER," +
                        DbTables.COL_PRIORITY + " INTEGER," +
                        DbTables.COL_STACK + " TEXT," +
                        DbTables.COL_STACK_SIGN + " TEXT," +
                        DbTables.COL_CREATE_TIME + " INTEGER," +
                        DbTables.COL_STATUS + " INTEGER," +
                        DbTables.COL_ROM_TYPE + " TEXT DEFAULT ''," +
                        DbTables.COL_COUNT + " INTEGER  DEFAULT " + 1 + "," +
                        DbTables.COL_EXCEPTION_TYPE + " TEXT  DEFAULT ''," +
                        DbTables.COL_MODIFIED_TIME + " INTEGER  DEFAULT " + 0 +
                        ")";
                db.execSQL(sql);
                db.setTransactionSuccessful();
                LogPools.CrashLog.i("create table succ");
            } catch (Throwable e) {
                LogPools.CrashLog.w("create table error " + e);
            } finally {
                db.endTransaction();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogPools.CrashLog.w("warn upgrade " + oldVersion + " " + newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogPools.CrashLog.w("warn downgrade " + oldVersion + " " + newVersion);
            try {
                // The base implementation throws on downgrade; catching it lets
                // getWritableDatabase continue on a database stored with a higher SQLite version.
                super.onDowngrade(db, oldVersion, newVersion);
            } catch (Throwable e) {
                LogPools.CrashLog.w("downgrade error " + e);
            }
        }

    }

    private Context mAppContext;

    private SQLiteDatabase mDb;

    /**
     * The database opens eagerly here, so constructing CrashDb runs the version check and any
     * table recreation; getContext hands callers the application context kept here.
     */
    public CrashDb(Context context) {
        mAppContext = context.getApplicationContext();
        DbSqlite dbSqlite = new DbSqlite(context);
        mDb = dbSqlite.getWritableDatabase();
    }

    public Context getContext() {
        return mAppContext;
    }

    /**
     * True when at least one row still awaits upload; a failed count yields -1 and so reads as
     * false.
     */
    public boolean checkDatas() {
        return queryCount(WHERE_NEED_UPLOAD) > 0;
    }

    /**
     * Returns up to limitCount pending rows, full stacks first and then by higher priority. It
     * returns null rather than an empty list when nothing matches, and wraps any query failure in
     * DbException.
     */
    public List<RecordBean> query(int limitCount) throws DbException {
        String where = WHERE_NEED_UPLOAD;

        String sql = "SELECT * FROM " + DbTables.TABLE_RECORDS +
                " WHERE " + where +
                " ORDER BY " + ORDER_BY_STACK_AND_PRIORITY +
                " LIMIT " + limitCount;
        Cursor cursor = null;
        List<RecordBean> list;
        try {
            cursor = mDb.rawQuery(sql, null);
            list = cursorToList(cursor);
        } catch (Exception e) {
            throw new DbException("query", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        LogPools.CrashLog.d("query recs:" + list);
        return list;
    }

    /**
     * Row cap checked before each insert.
     */
    private static final int DB_MAX_COUNT = 500;

    /**
     * Records one occurrence of a single-line stack inside a transaction; a null or empty stack is
     * ignored. Only RuntimeException is wrapped, so the cap's DbException leaves directly, and the
     * transaction ends without being marked successful and rolls back.
     */
    public void insert(String stack, int type, int priority) throws DbException {
        if (TextUtils.isEmpty(stack)) {
            return;
        }
        mDb.beginTransaction();
        try {
            // A failed count returns -1 and so passes the cap check.
            long current = queryCount(null);
            // Example: with 500 rows, every uploaded row is deleted first; if none were uploaded,
            // nothing is stored and DbException is thrown.
            if (current >= DB_MAX_COUNT) {
                int count = doDelete(DbTables.COL_STATUS + " = " + STATUS_UPLOADED);
                LogPools.CrashLog.d("too max count:" + current + "-" + count);
                if (count <= 0) {
                    throw new DbException("too max " + current);
                }
            }
            // Computed from the original stack before it may be blanked below, so repeats still
            // get their exception type.
            String etype = getExceptionType(stack);
            String stackSign = XMStringUtils.getMd5Digest(stack);
            // If any row with this sign still holds the full text, whatever its status, the new
            // row stores an empty stack; the text is kept once, and the sign ties the repeats to
            // it.
            boolean contains = containsStack(stackSign);
            if (contains) {
                stack = EMPTY_TEXT;
            }

            // These columns, without stack, count or times, identify a pending record:
            // tryFindAndUpdateCount matches on all of them. The same stack from the same versions,
            // type and priority is counted rather than duplicated. Because status is part of the
            // match, only rows not yet uploaded are merged.
            ContentValues values = new ContentValues();
            values.put(DbTables.COL_APP_VERSION, CrashUtils.getXmsfVersionCode(getContext()));
            values.put(DbTables.COL_ANDROID_VERSION, CrashUtils.getAndroidVersionCode());
            values.put(DbTables.COL_ROM_VERSION, CrashUtils.getRomVersionCode(getContext()));
            values.put(DbTables.COL_ROM_NAME, CrashUtils.getRomVersionName());
            values.put(DbTables.COL_ROM_TYPE, CrashUtils.getRomType());
            values.put(DbTables.COL_TYPE, type);
            values.put(DbTables.COL_PRIORITY, priority);
            values.put(DbTables.COL_STACK_SIGN, stackSign);
            values.put(DbTables.COL_STATUS, STATUS_INIT);

            // When no pending match exists, a new row starts with count 1 and equal create and
            // modify times.
            if (!tryFindAndUpdateCount(values)) {
                ContentValues newValues = new ContentValues();
                newValues.putAll(values);
                newValues.put(DbTables.COL_COUNT, 1);
                newValues.put(DbTables.COL_STACK, stack);
                newValues.put(DbTables.COL_EXCEPTION_TYPE, etype);
                newValues.put(DbTables.COL_CREATE_TIME, System.currentTimeMillis());
                newValues.put(DbTables.COL_MODIFIED_TIME, System.currentTimeMillis());
                long rowId = mDb.insert(DbTables.TABLE_RECORDS, null, newValues);
                LogPools.CrashLog.d("insert rec: " + rowId + " " + stackSign + " " + stack + " " + etype);
            }
            mDb.setTransactionSuccessful();
        } catch (RuntimeException e) {
            throw new DbException("insert", e);
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * 已上传的记录：无堆栈的删除（ignoreStatusInit 为 true 时），其余标记为已上传
     */
    public void updateWhenUploaded(List<RecordBean> ids, boolean ignoreStatusInit)
            throws DbException {

        // A null or empty list does nothing.
        if (ToolUtils.isEmptyList(ids)) {
            return;
        }
        LogPools.CrashLog.d("upd when " + ids);
        StringBuilder updateIds = new StringBuilder();
        StringBuilder deleteIds = new StringBuilder();

        // Ids are flushed every 100 records and after the last one, each flush in its own
        // transaction. Example: 250 records give flushes of 100, 100 and 50; a failure in the
        // third leaves the first two committed.
        int pair = 0;
        int size = ids.size();
        for (int i = 0; i < size; i++) {
            RecordBean record = ids.get(i);
            StringBuilder ids$ = deleteIds;
            // With ignoreStatusInit false every record is marked uploaded; with true, records with
            // a stack are marked and empty-stack repeats are deleted.
            if (!ignoreStatusInit || !TextUtils.isEmpty(record.stack)) {
                ids$ = updateIds;
            }
            if (ids$.length() > 0) {
                ids$.append(",");
            }
            ids$.append(record._id);

            pair++;
            if (pair >= 100 || i == size - 1) {
                String del = deleteIds.toString();
                String upt = updateIds.toString();
                doUpdateBatch(del, upt);

                // Both builders are emptied after each flush so no id is sent to a second batch.
                deleteIds.delete(0, deleteIds.length());
                updateIds.delete(0, updateIds.length());
                pair = 0;
            }
        }
    }

    /**
     * Counts rows matching a raw SQL condition, or all rows when where is null or empty. Returns
     * -1 when the query fails or yields no row, so callers comparing with > 0 treat errors as no
     * rows.
     */
    private long queryCount(String where) {
        String sql;
        Cursor cursor = null;
        try {
            if (!TextUtils.isEmpty(where)) {
                sql = SELECT_COUNT + " WHERE " + where;
            } else {
                sql = SELECT_COUNT;
            }
            cursor = mDb.rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } catch (Exception e) {
            // count unknown, fall through to -1
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * 尝试找项，更新项
     */
    private boolean tryFindAndUpdateCount(ContentValues values) {
        Cursor cursor = null;
        try {
            // Builds one "column = ?" term per entry joined by AND, passing each value as its
            // String.valueOf text; the nine values from insert give nine placeholders.
            int value$sz = values.size();
            String[] args = new String[value$sz];
            String where = EMPTY_TEXT;
            int idx$ = 0;

            Set<Map.Entry<String, Object>> set = values.valueSet();
            for (Map.Entry<String, Object> item : set) {
                if (idx$ > 0) {
                    where += " AND ";
                }
                where += item.getKey() + " = ?";
                args[idx$] = String.valueOf(item.getValue());

                idx$++;
            }

            cursor = mDb.query(DbTables.TABLE_RECORDS, null, where,
                    args, null, null, null);
            if (cursor == null) {
                return false;
            }
            // Only the first matching row is changed: its count grows by one and its modified time
            // is refreshed. The cursor is closed before the update, which is why the finally block
            // checks isClosed.
            if (cursor.moveToFirst()) {
                long id = cursor.getLong(cursor.getColumnIndex(DbTables._ID));
                long cnt = cursor.getLong(cursor.getColumnIndex(DbTables.COL_COUNT));
                cursor.close();

                ContentValues values$ = new ContentValues();
                values$.put(DbTables.COL_COUNT, cnt + 1);
                values$.put(DbTables.COL_MODIFIED_TIME, System.currentTimeMillis());
                int updateCount = mDb.update(DbTables.TABLE_RECORDS, values$,
                        DbTables._ID + " = " + id, null);

                LogPools.CrashLog.d("find and update id=" + id + " cnt=" + cnt + " upt=" + updateCount);
                // False on no match, no row changed or any error, and in each case insert adds a
                // new row instead.
                return updateCount > 0;
            }
        } catch (Throwable e) {
            LogPools.CrashLog.w("find and update error " + e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * True if a row with this sign still carries a non-empty stack, whatever its status.
     */
    private boolean containsStack(String stackSign) {
        return queryCount(DbTables.COL_STACK_SIGN + " = '" +
                stackSign + "'" + " AND " + WHERE_HAS_STACK) > 0;
    }

    /**
     * Maps every row to a RecordBean and returns null for a null or empty cursor. secretParams is
     * not read from the table; it is fetched once per call and shared by all beans.
     */
    private List<RecordBean> cursorToList(Cursor cursor) {
        String secretParams = CrashUtils.getSecretInfos(mAppContext);
        List<RecordBean> list = null;
        if (cursor != null && cursor.moveToFirst()) {
            list = new ArrayList<>();
            do {
                RecordBean bean = new RecordBean();
                bean._id = cursor.getLong(cursor.getColumnIndex(DbTables._ID));
                bean.appVersion = cursor.getLong(cursor.getColumnIndex(DbTables.COL_APP_VERSION));
                bean.androidVersion = cursor.getInt(cursor.getColumnIndex(DbTables.COL_ANDROID_VERSION));
                bean.romVersion = cursor.getInt(cursor.getColumnIndex(DbTables.COL_ROM_VERSION));
                bean.romName = cursor.getString(cursor.getColumnIndex(DbTables.COL_ROM_NAME));
                bean.romType = cursor.getString(cursor.getColumnIndex(DbTables.COL_ROM_TYPE));
                bean.secretParams = secretParams;
                bean.type = cursor.getInt(cursor.getColumnIndex(DbTables.COL_TYPE));
                bean.priority = cursor.getInt(cursor.getColumnIndex(DbTables.COL_PRIORITY));
                bean.stack = cursor.getString(cursor.getColumnIndex(DbTables.COL_STACK));
                bean.stackSign = cursor.getString(cursor.getColumnIndex(DbTables.COL_STACK_SIGN));
                bean.count = cursor.getLong(cursor.getColumnIndex(DbTables.COL_COUNT));
                bean.eType = cursor.getString(cursor.getColumnIndex(DbTables.COL_EXCEPTION_TYPE));
                bean.createTime = cursor.getLong(cursor.getColumnIndex(DbTables.COL_CREATE_TIME));
                bean.modifiedTime = cursor.getLong(cursor.getColumnIndex(DbTables.COL_MODIFIED_TIME));
                bean.status = cursor.getInt(cursor.getColumnIndex(DbTables.COL_STATUS));
                list.add(bean);
            } while (cursor.moveToNext());
        }
        return list;
    }

    private int doDelete(String where) {
        return mDb.delete(DbTables.TABLE_RECORDS, where, null);
    }

    /**
     * idsStr is the comma-separated id list built by updateWhenUploaded, e.g. "3,7,9" gives "_id
     * IN (3,7,9)".
     */
    private String buildWhereIdIn(String idsStr) {
        return DbTables._ID + " IN (" + idsStr + ")";
    }

    /**
     * The deletes and status updates of one batch commit together. An empty string skips its step,
     * and any failure rolls the batch back and surfaces as DbException.
     */
    private void doUpdateBatch(String del, String upt) throws DbException {
        mDb.beginTransaction();
        try {
            if (!TextUtils.isEmpty(del)) {
                int delt = doDelete(buildWhereIdIn(del));
                LogPools.CrashLog.d("do batch del: " + del + "=" + delt);
            }
            if (!TextUtils.isEmpty(upt)) {
                ContentValues values = new ContentValues();
                values.put(DbTables.COL_STATUS, STATUS_UPLOADED);
                int updt = mDb.update(DbTables.TABLE_RECORDS, values, buildWhereIdIn(upt), null);
                LogPools.CrashLog.d("do batch upd: " + upt + "=" + updt);
            }
            mDb.setTransactionSuccessful();
        } catch (Exception e) {
            throw new DbException("update", e);
        } finally {
            mDb.endTransaction();
        }
    }

    /**
     * Takes the first line of a "#n"-joined stack, which is the throwable's header, and cuts it at
     * the first colon; a DeadSystemException anywhere in that line maps to its bare class name.
     * Example: "java.lang.IllegalStateException: bad#nat A.b" gives
     * "java.lang.IllegalStateException". A first line without a colon is kept whole, and errors
     * give "".
     */
    private String getExceptionType(String stack) {
        String etype;
        try {
            String splited = stack.split("#n")[0];
            etype = splited;
            if (etype.contains("android.os.DeadSystemException")) {
                etype = "android.os.DeadSystemException";
            } else if (etype.contains(":")) {
                etype = etype.substring(0, etype.indexOf(":"));
            }
        } catch (Exception e) {
            etype = "";
            LogPools.CrashLog.w("get etype error " + e);
        }
        return etype;
    }

    /**
     * Checked exception that wraps database failures; CrashManager catches it.
     */
    static class DbException extends Exception {

        public DbException(String detailMessage) {
            super(detailMessage);
        }

        public DbException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
