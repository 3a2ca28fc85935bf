/*
 * Holds the snapshots of one standby session, written by StandbyManager. The list fields keep
 * separate start and end captures, while the flashlight, doze and idle fields hold start totals
 * until stopWork replaces them with differences. The signal objects capture start-time mobile and
 * Wi-Fi usage, and the detector reads all of it.
 */
package com.miui.powerkeeper.dfs;

import java.util.ArrayList;

public class StandbyOriginalData {
    protected ArrayList<DfsUtils.TimerEntry> mStartKernelWakelockList;
    protected ArrayList<DfsUtils.TimerEntry> mEndKernelWakelockList;
    protected ArrayList<DfsUtils.TimerEntry> mStartPartialWakelockList;
    protected ArrayList<DfsUtils.TimerEntry> mEndPartialWakelockList;
    protected ArrayList<DfsUtils.TimerEntry> mStartWakeupReasonMap;
    protected ArrayList<DfsUtils.TimerEntry> mEndWakeupReasonMap;
    protected long mFlashlightOnS;
    protected long mScreenDozeS;
    protected long mDeviceIdleLightTimeUs;
    protected long mDeviceIdleFullTimeUs;

    protected StandbyAbnormalData.SignalStrengthData mPhoneSignalStrengthStartData =
            new StandbyAbnormalData.SignalStrengthData();
    protected StandbyAbnormalData.SignalStrengthData mWifiSignalStrengthStartData =
            new StandbyAbnormalData.SignalStrengthData();

    protected double mStartChargeCounter;
    protected double mEndChargeCounter;
    protected long mStartRealtimeMs;
    protected long mEndRealtimeMs;

    /**
     * Charge counters are set to -1 to mark them as not yet read. The idle times and signal
     * objects are not cleared here; startWork overwrites them right after calling reset.
     */
    public void reset() {
        mStartPartialWakelockList = null;
        mEndPartialWakelockList = null;
        mStartKernelWakelockList = null;
        mEndKernelWakelockList = null;
        mStartWakeupReasonMap = null;
        mEndWakeupReasonMap = null;
        mStartChargeCounter = -1;
        mEndChargeCounter = -1;
        mStartRealtimeMs = 0;
        mEndRealtimeMs = 0;
        mFlashlightOnS = 0;
        mScreenDozeS = 0;
    }
}
