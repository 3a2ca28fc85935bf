/*
 * Records one app's stay in the foreground. It is created with its resume time, and
 * updateByNextApp closes it using the next app's resume time as the stop time, which gives the
 * foreground duration. toString(currentTS) formats the time since resume and the recorded duration
 * for logs.
 */
package com.miui.powerkeeper.ai;

import com.miui.powerkeeper.utils.PowerLog;

public class PredictApp {
    private static final String TAG = "AppPredict_PredictApp";

    public String mPkg = "";
    public long mResumeTimestamp = 0;
    public long mStopTimestamp = 0; //as convenience, mStopTimestamp is resume timestamp of the next app
    public long mFGDurationMs = 0;
    public boolean mIsAI = false;
    public boolean mIsPreloadAppFirstTimeResume = false;

    public PredictApp(String pkg, long timestamp) {
        mPkg = pkg;
        mResumeTimestamp = timestamp;
    }

    public String toString(long currentTS) {
        StringBuilder str = new StringBuilder();
        str.append(mPkg).append(": ");

        // Elapsed time since resume in minutes and in seconds; e.g. currentTS 90000 ms after
        // resume prints 1.5m/90.0s.
        float duraCurMin = (currentTS - mResumeTimestamp)/ 1000f/ 60;
        float duraCurSec = (currentTS - mResumeTimestamp)/ 1000f;
        str.append(duraCurMin).append("m/").append(duraCurSec).append("s: ");

        float fgSec = mFGDurationMs/ 1000f;
        str.append(fgSec).append("s");

        return str.toString();
    }

    public void updateByNextApp(PredictApp nextApp) {
        // A zero duration marks the record as still open, so only the first call sets stop time
        // and duration; later calls only log. E.g. resume 1000 and next resume 6000 give 5000 ms.
        if (mFGDurationMs == 0) {
            if (PowerLog.V) PowerLog.v(TAG,"updateByNextApp A , mFGDurationMs:"+mFGDurationMs);
            // a period: 0 ~ mResumeTimestamp ~ nextApp.mResumeTimestamp
            mStopTimestamp = nextApp.mResumeTimestamp;
            mFGDurationMs = mStopTimestamp - mResumeTimestamp;
            if (PowerLog.V) PowerLog.v(TAG,"updateByNextApp A mStopTimestamp:"+mStopTimestamp+", mFGDurationMs:"+mFGDurationMs);
        } else {
            if (PowerLog.V) PowerLog.v(TAG,"updateByNextApp B mStopTimestamp:"+mStopTimestamp+", mFGDurationMs:"+mFGDurationMs);
        }
    }
}
