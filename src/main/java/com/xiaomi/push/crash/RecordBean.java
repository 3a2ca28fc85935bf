/*
 * Holds one crash record's columns in memory and writes them as a JSON object keyed by CrashDb
 * column names. The same fields back the stored row and the uploaded entry. The row id is written
 * under the key "id". status is not written to the JSON; only toString shows it.
 */
package com.xiaomi.push.crash;

import org.json.JSONObject;

/**
 * One crash record as stored in CrashDb and uploaded as one element of the "report" array.
 */
class RecordBean {
    long _id;
    long appVersion;
    int androidVersion;
    int romVersion;
    String romName;
    String romType;
    String secretParams;
    int type;
    int priority;
    String stack;
    String stackSign;
    long count;
    String eType;
    long createTime;
    long modifiedTime;
    int status;

    /**
     * Returns null when the record cannot be written as JSON.
     */
    JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("id", _id);
            json.put(CrashDb.DbTables.COL_APP_VERSION, appVersion);
            json.put(CrashDb.DbTables.COL_ANDROID_VERSION, androidVersion);
            json.put(CrashDb.DbTables.COL_ROM_VERSION, romVersion);
            json.put(CrashDb.DbTables.COL_ROM_NAME, romName);
            json.put(CrashDb.DbTables.COL_ROM_TYPE, romType);
            json.put(CrashDb.DbTables.COL_SECRET_PARAMS, secretParams);
            json.put(CrashDb.DbTables.COL_TYPE, type);
            json.put(CrashDb.DbTables.COL_PRIORITY, priority);
            json.put(CrashDb.DbTables.COL_STACK, stack);
            json.put(CrashDb.DbTables.COL_STACK_SIGN, stackSign);
            json.put(CrashDb.DbTables.COL_COUNT, count);
            json.put(CrashDb.DbTables.COL_EXCEPTION_TYPE, eType);
            json.put(CrashDb.DbTables.COL_CREATE_TIME, createTime);
            json.put(CrashDb.DbTables.COL_MODIFIED_TIME, modifiedTime);
            return json;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String toString() {
        // Short log form id|stackSign|count|status, for example 7|sig|3|0.
        return _id + "|" + stackSign + "|" + count + "|" + status;
    }
}
