/*
 * Collects instantaneous battery current readings into one text line per round and reports their
 * integer average. realProduceSystemLog writes a header on the first sample of a round, then
 * appends each reading and updates the running sum and count. catchLog emits the line and the
 * average and resets all four fields, so the next round starts with a fresh header.
 */
package com.miui.powerkeeper.logsystem.log.sampling;

import android.content.Context;
import android.os.BatteryManager;
import android.util.Log;

import com.miui.powerkeeper.logsystem.utils.LSUtils;

public class CurrentSampling extends SamplingCatchedLog {
    private StringBuilder mCurrent = new StringBuilder();
    private int mCurrentSum;
    private int mSamplingTimes;
    private BatteryManager mBatteryManager;
    private boolean mFirst = true;

    public CurrentSampling(Context context) {
        super(context);
        mBatteryManager = (BatteryManager) context
                .getSystemService(Context.BATTERY_SERVICE);
    }

    /**
     * BATTERY_PROPERTY_CURRENT_NOW is divided by 1000 with truncation toward zero, so -523900
     * becomes -523. The method returns 0 when there is no BatteryManager.
     */
    private int getBatteryCurrent() {
        if (mBatteryManager == null) {
            return 0;
        }
        int current = mBatteryManager
                .getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
                / 1000;
        Log.d("LS-BaseLog", "CurrentSampling, current = " + current);
        return current;
    }

    @Override
    public String getInterfaceName() {
        return "current";
    }

    @Override
    public int getInterfaceLogType() {
        return 1073741824;
    }

    @Override
    protected boolean realProduceSystemLog(String cmd) {
        if (mFirst) {
            mCurrent.append(getInterfaceName()).append(" ");
            mCurrent.append("Start Time: ").append(LSUtils.getStringDate(System.currentTimeMillis())).append("\n");
            // The 1 s frequency and 60 samples are fixed header text, not derived from how often
            // this method is actually called.
            mCurrent.append("Sampling Frequency: ").append(1)
                    .append("s, ");
            mCurrent.append("Sampling Times: ").append(60)
                    .append("\n");
            mFirst = false;
        }
        int current = getBatteryCurrent();
        mCurrentSum += current;
        mSamplingTimes++;
        mCurrent.append(current).append(" ");
        return true;
    }

    @Override
    public void catchLog() {
        addContent(mCurrent.toString());
        if (mSamplingTimes != 0) {
            // Integer division: a sum of 1000 over 3 samples logs 333mA. The line is skipped when
            // no sample was taken, which avoids dividing by zero.
            addContent("Avg Current: " + mCurrentSum / mSamplingTimes + "mA");
        }
        mCurrent = new StringBuilder();
        mCurrentSum = 0;
        mSamplingTimes = 0;
        mFirst = true;
        super.catchLog();
    }
}
