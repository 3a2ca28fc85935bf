/*
 * Measures mobile traffic between consecutive samples. The first call of a round only records
 * baseline rx/tx byte counters and a start time. Each later call stores the bytes received and
 * sent since the previous call, with that interval's bounds, and advances the baseline. catchLog
 * prints every interval and clears mStarted, so the next round takes a fresh baseline.
 */
package com.miui.powerkeeper.logsystem.log.sampling;

import android.content.Context;
import android.net.TrafficStats;

import com.miui.powerkeeper.logsystem.utils.LSUtils;

public class MobileData extends SamplingCatchedLog {

    private boolean mStarted = false;
    private long mMobileRxBytes;
    private long mMobileTxBytes;
    private long mStartTime;

    class MData extends Data {
        long startTime;
        long stopTime;
        long deltaMobileRxBytes;
        long deltaMobileTxBytes;
    }

    public MobileData(Context context) {
        super(context);
    }

    @Override
    public String getInterfaceName() {
        return "mobile data";
    }

    @Override
    public int getInterfaceLogType() {
        return 262144;
    }

    private void sampling() {
        MData data = new MData();

        data.startTime = mStartTime;
        // The stop time also becomes the next interval's start, so intervals follow one another
        // without gaps.
        data.stopTime = mStartTime = System.currentTimeMillis();

        data.deltaMobileRxBytes = TrafficStats.getMobileRxBytes() - mMobileRxBytes;
        data.deltaMobileTxBytes = TrafficStats.getMobileTxBytes() - mMobileTxBytes;

        // Adding the delta sets the baseline to the counter just read: baseline 1000 and a read of
        // 1500 give delta 500 and a new baseline of 1500.
        mMobileRxBytes += data.deltaMobileRxBytes;
        mMobileTxBytes += data.deltaMobileTxBytes;

        mList.add(data);
    }

    private void startCompute() {
        mMobileTxBytes = TrafficStats.getMobileTxBytes();
        mMobileRxBytes = TrafficStats.getMobileRxBytes();
        mStartTime = System.currentTimeMillis();
    }

    @Override
    protected boolean realProduceSystemLog(String cmd) {
        if (!mStarted) {
            mStarted = true;
            startCompute();
        } else {
            sampling();
        }
        return true;
    }

    @Override
    public void catchLog() {
        for (Data localD : mList) {
            MData realD = (MData) localD;

            addContent("From " + LSUtils.getStringDate(realD.startTime)
                    + " to " + LSUtils.getStringDate(realD.stopTime));
            addContent("Totle Mobile Tx Bytes: " + realD.deltaMobileTxBytes);
            addContent("Totle Mobile Rx Bytes: " + realD.deltaMobileRxBytes);
        }
        mStarted = false;
        super.catchLog();
    }
}
