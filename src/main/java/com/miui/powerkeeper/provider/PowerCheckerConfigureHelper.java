/*
 * Represents one row of the abnormalTable power checker table as a serializable object. Rows are
 * built from a cursor and turned back into ContentValues for writing. createFromTable(Context)
 * queries the whole table through the content resolver, reads it with the Cursor overload, and
 * closes the cursor itself. The constructor's sentinel values stay only in objects built directly,
 * since reading from a cursor overwrites every field.
 */
package com.miui.powerkeeper.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.google.android.collect.Lists;

import java.io.Serializable;
import java.util.List;

public class PowerCheckerConfigureHelper implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String TAG = PowerCheckerConfigureHelper.class.getSimpleName();
    private static boolean DEBUG = Build.IS_DEBUGGABLE;
    /**
     * Stays -1 until the row is read or set; toContentValues leaves the _id column out while it is
     * negative.
     */
    private long id;
    private int uid;
    private String packageName;
    private int type;
    private int action;
    private int priority;
    private String version;
    private long record_time;
    private int flag;

    /**
     * Starts with sentinels: -1 marks id, uid, type and priority as unset, while action, time and
     * flag start at 0 and both strings at null.
     */
    public PowerCheckerConfigureHelper() {
        this.id = -1;
        this.uid = -1;
        this.packageName = null;
        this.type = -1;
        this.action = 0;
        this.priority = -1;
        this.version = null;
        this.record_time = 0;
        this.flag = 0;
    }

    public static List<PowerCheckerConfigureHelper> createFromTable(Context context) {
        Cursor cursor = context.getContentResolver().query(PowerCheckerConfigure.CONTENT_URI, null, null, null, null);
        List<PowerCheckerConfigureHelper> helpers = createFromTable(cursor);
        // A null cursor from the resolver makes the Cursor overload throw inside its try block,
        // which it logs, so callers get an empty list rather than an exception.
        if (cursor != null) cursor.close();
        return helpers;
    }

    /**
     * Does not close the cursor; the caller owns it. Any exception while reading is logged and the
     * rows collected so far are returned, so the list may be partial or empty.
     */
    public static List<PowerCheckerConfigureHelper> createFromTable(Cursor cursor) {
        List<PowerCheckerConfigureHelper> helpers = Lists.newArrayList();
        try {
            int idx_id = cursor.getColumnIndex(PowerCheckerConfigure.Columns.ID);
            int idx_uid = cursor.getColumnIndex(PowerCheckerConfigure.Columns.UID);
            int idx_package_name = cursor.getColumnIndex(PowerCheckerConfigure.Columns.PACKAGE_NAME);
            int idx_type = cursor.getColumnIndex(PowerCheckerConfigure.Columns.TYPE);
            int idx_action = cursor.getColumnIndex(PowerCheckerConfigure.Columns.ACTION);
            int idx_priority = cursor.getColumnIndex(PowerCheckerConfigure.Columns.PRIORITY);
            int idx_version = cursor.getColumnIndex(PowerCheckerConfigure.Columns.VERSION);
            int idx_time = cursor.getColumnIndex(PowerCheckerConfigure.Columns.RECORD_TIME);
            int idx_flag = cursor.getColumnIndex(PowerCheckerConfigure.Columns.FLAG);
            // Reads from the cursor's current position onward, so a cursor that has already moved
            // past some rows yields only the remaining ones.
            while (cursor.moveToNext()) {
                PowerCheckerConfigureHelper helper = new PowerCheckerConfigureHelper();
                helper.id = cursor.getLong(idx_id);
                helper.uid = cursor.getInt(idx_uid);
                helper.packageName = cursor.getString(idx_package_name);
                helper.type = cursor.getInt(idx_type);
                helper.action = cursor.getInt(idx_action);
                helper.priority = cursor.getInt(idx_priority);
                helper.version = cursor.getString(idx_version);
                helper.record_time = cursor.getLong(idx_time);
                helper.flag = cursor.getInt(idx_flag);
                helpers.add(helper);
            }
        } catch (Exception e) {
            Log.e(TAG, "createFromTable" + e);
        }
        return helpers;
    }

    public int getAction() {
        return action;
    }

    /**
     * The stored flag is an int; this only widens it to long.
     */
    public long getFlag() { return flag;}

    public long getId() {
        return id;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getPriority() {
        return priority;
    }

    public long getRecordTime() {
        return record_time;
    }

    public int getType() {
        return type;
    }

    public int getUid() {
        return uid;
    }

    public String getVersion() {
        return version;
    }

    public void setAction(int action) {
        this.action = action;
    }

    /**
     * The cast keeps only the low 32 bits: 0x100000001L is stored as 1, and 0x80000000L becomes
     * Integer.MIN_VALUE.
     */
    public void setFlag(long flag) { this.flag = (int) flag;}

    public void setId(long id) {
        this.id = id;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setRecordTime(long record_time) {
        this.record_time = record_time;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * Maps every field to its column for an insert or update. When id is below 0 the _id column is
     * omitted, so on insert the table's AUTOINCREMENT key assigns one.
     */
    public ContentValues toContentValues() {
        ContentValues v = new ContentValues();
        if (id >= 0) {
            v.put(PowerCheckerConfigure.Columns.ID, id);
        }
        v.put(PowerCheckerConfigure.Columns.UID, uid);
        v.put(PowerCheckerConfigure.Columns.PACKAGE_NAME, packageName);
        v.put(PowerCheckerConfigure.Columns.TYPE, type);
        v.put(PowerCheckerConfigure.Columns.ACTION, action);
        v.put(PowerCheckerConfigure.Columns.PRIORITY, priority);
        v.put(PowerCheckerConfigure.Columns.VERSION, version);
        v.put(PowerCheckerConfigure.Columns.RECORD_TIME, record_time);
        v.put(PowerCheckerConfigure.Columns.FLAG, flag);
        return v;
    }
}
