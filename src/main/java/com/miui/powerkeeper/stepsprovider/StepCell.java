/*
 * Holds one step interval (time span, step count and mode) and writes it to the steps content
 * provider. The static insert is the entry point: it chooses between adding a row and extending
 * the previous one. That choice uses class-wide state remembering the last inserted row's URI and
 * whether that row had zero steps, so all cells share one history.
 */
package com.miui.powerkeeper.stepsprovider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.miui.powerkeeper.utils.Utils;

public class StepCell {
    private static final String TAG = "StepCell";
    /**
     * URI returned by the latest real insert; update relies on it and is reached only after an
     * insert has set sLastZeroInsert.
     */
    private static Uri sLastInsertUri;
    private static boolean sLastZeroInsert;
    private int mId;
    private long mBeginTime;
    private long mEndTime;
    private int mMode;
    private int mSteps;

    public StepCell(int id, long begin, long end, int steps, int mode) {
        mId = id;
        mBeginTime = begin;
        mEndTime = end;
        mMode = mode;
        mSteps = steps;
    }

    /**
     * mId is not written, so the row id is left to the provider.
     */
    private Uri insert(ContentResolver cr) {
        ContentValues values = new ContentValues();
        values.put("_begin_time", mBeginTime);
        values.put("_end_time", mEndTime);
        values.put("_mode", mMode);
        values.put("_steps", mSteps);
        Log.i(TAG, "Insert into stepsprovider");
        return cr.insert(StepSqlite.CONTENT_URI, values);
    }

    /**
     * Consecutive zero-step cells merge into one row. After a zero-step insert, each further
     * zero-step cell only moves that row's end time forward, while any cell with steps starts a
     * new row and clears the flag. Example: cells with 0, 0, 5 steps give an insert, an update of
     * that row, then a second row.
     */
    public static void insert(ContentResolver resolver, StepCell step) {
        if (step.getSteps() == 0 && sLastZeroInsert) {
            step.update(resolver);
        } else {
            sLastInsertUri = step.insert(resolver);
            sLastZeroInsert = step.getSteps() == 0;
        }
    }

    /**
     * The begin time and mode of the existing row stay as first inserted.
     */
    private void update(ContentResolver resolver) {
        ContentValues values = new ContentValues();
        values.put("_end_time", mEndTime);
        values.put("_steps", 0);
        Log.i(TAG, "Update into stepsprovider");
        resolver.update(sLastInsertUri, values, null, null);
    }

    public void dump() {
        Log.i(TAG, "mSteps:" + mSteps + "mMode:" + mMode + "\tmBeginTime:" +
                Utils.timestamp2String(mBeginTime) + "\tmEndTime:" +
                Utils.timestamp2String(mEndTime));
    }

    public long getBeginTime() {
        return mBeginTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public int getId() {
        return mId;
    }

    public int getMode() {
        return mMode;
    }

    public int getSteps() {
        return mSteps;
    }

    public void setBeginTime(long beginTime) {
        mBeginTime = beginTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public void setId(int id) {
        mId = id;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setSteps(int steps) {
        mSteps = steps;
    }
}
