/*
 * Holds start and stop charge-counter readings with their millisecond timestamps for one interval;
 * reset marks counters unset with -1.
 */
package com.miui.powerkeeper.resource.bigdata.resourcelight;

public class OriginalData {
    public double mStartChargeCounter;
    public double mStopChargeCounter;
    public long mStartTimeMs;
    public long mStopTimeMs;

    public void reset() {
        mStartChargeCounter = -1;
        mStopChargeCounter = -1;
        mStartTimeMs = 0;
        mStopTimeMs = 0;
    }
}
