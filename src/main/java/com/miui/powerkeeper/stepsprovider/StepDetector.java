/*
 * Value holder for one step sensor sample: a running total, the time it was taken and a mode.
 * StepList collects these in arrival order, and StepMode reads only their timestamp and mode.
 */
package com.miui.powerkeeper.stepsprovider;

import android.util.Log;

import com.miui.powerkeeper.utils.Utils;

public class StepDetector {
    private static final String TAG = "StepDetector";
    private int mTotal;
    private long mTimestamp;
    private int mMode;

    public StepDetector(int total, long timestamp, int mode) {
        mTotal = total;
        mTimestamp = timestamp;
        mMode = mode;
    }

    public void dump() {
        // Each sample logs on its own line, so StepList.dump prints the whole buffer one sample at
        // a time.
        Log.i(TAG, "total:" + mTotal + "\tmode:" + mMode + "\ttime:"
                + Utils.timestamp2String(mTimestamp));
    }

    public int getMode() {
        return mMode;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public int getTotal() {
        return mTotal;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    public void setTimestamp(long timestamp) {
        mTimestamp = timestamp;
    }

    public void setTotal(int total) {
        mTotal = total;
    }
}
