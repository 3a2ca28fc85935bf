/*
 * Logs only creation and logout; its collect step appends nothing to the cache.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body;

import android.content.Context;

public class GpsInfo extends LogCollector {
    private final String TAG = "GpsInfoCollector";
    private final String TABLE = "Gps Info:";
    private int mSnr = 0;

    public GpsInfo(Context context) {
        super(context);
        mLog.d(TAG,"create");
    }

    @Override
    public void collect() {
    }

    @Override
    public void logout() {
        mLog.d(TAG,"logout");
    }
}
