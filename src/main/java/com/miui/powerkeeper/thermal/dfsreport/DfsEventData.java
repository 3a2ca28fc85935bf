/*
 * Holds one report event's type plus a string key/value map that callers fill before passing it to
 * EventNotifier listeners.
 */
package com.miui.powerkeeper.thermal.dfsreport;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class DfsEventData {
    private static final String TAG = "powerkeeper.dfsevdata";
    private ReportEventNum mReportEventType;
    private final Map<String, String> mData = new HashMap<String, String>();

    public DfsEventData(ReportEventNum reportEventType) {
        Log.d(TAG, "get " + reportEventType.getDataNum() + " event data");
        mReportEventType = reportEventType;
    }

    /**
     * A repeated argument key replaces the earlier value.
     */
    public boolean addEventData(String argument, String value) {
        if (mData != null) {
            synchronized (mData) {
                mData.put(argument, value);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the backing map itself, so later addEventData calls show up in it.
     */
    public Map<String, String> getData() {
        synchronized (mData) {
            return mData;
        }
    }

    public ReportEventNum getReportEventType() {
        return mReportEventType;
    }
}
