/*
 * Decides whether a standby sampling window drained the battery abnormally and, if it did, which
 * single cause to report. getAbnormalData first turns the start and end charge-counter snapshots
 * into an hourly drain rate and compares it with the scene's limit from CloudData. Only above that
 * limit does checkAbnormalByPriority build the result. It drops windows where the flashlight was
 * on for long, then walks ten priorities and runs the check for each mapped event id, returning on
 * the first hit. Each check compares end snapshots in StandbyOriginalData with start snapshots, or
 * with live battery-stats and traffic counters. mAvgCurrent and mWorkingScene are set on entry and
 * read by the checks, so concurrent calls on one instance would overwrite each other's values.
 */
package com.miui.powerkeeper.dfs;

import android.annotation.Nullable;
import android.os.Build;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;

import com.android.internal.app.IBatteryStats;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.util.ArrayList;

/**
 * 判断是否出现了异常需要上报，并检查是哪类异常
 * 将原始数据转换成异常数据
 */
public class StandbyAbnormalDetector {
    public static final String TAG = "DFS-AbnormalDetector";
    /**
     * Hourly drain rate computed by isPowerAbnormal; checkAbnormalByPriority and checkAod read it
     * afterwards, so it is only meaningful after isPowerAbnormal has run.
     */
    private int mAvgCurrent;
    /**
     * Scene index passed to every CloudData threshold lookup; it stays 1 until getAbnormalData
     * sets it.
     */
    private int mWorkingScene = 1;
    private final CloudData mCloudData;

    public StandbyAbnormalDetector(CloudData cloudData) {
        mCloudData = cloudData;
    }

    /**
     * Returns null both when the drain stays within the limit and when the flashlight check
     * suppresses the window; otherwise it returns data whose mEventId names the chosen cause.
     */
    @Nullable
    public StandbyAbnormalData getAbnormalData(StandbyOriginalData original, int sceneType) {
        mWorkingScene = sceneType;
        if (!isPowerAbnormal(original)) {
            return null;
        }

        return checkAbnormalByPriority(original);
    }

    /**
     * 异常时费电
     */
    boolean isPowerAbnormal(StandbyOriginalData original) {
        long timeMs = original.mEndRealtimeMs - original.mStartRealtimeMs;
        // Charge drop scaled to a per-hour rate: a drop of 50 over 1,800,000 ms gives 50 ×
        // 3,600,000 / 1,800,000 = 100. A rising counter gives a negative rate, which fails any
        // non-negative limit.
        mAvgCurrent = (int) ((original.mStartChargeCounter - original.mEndChargeCounter) * 3600D * 1000 / timeMs);

        Log.d(TAG, "isPowerAbnormal mStartChargeCounter=" + original.mStartChargeCounter + ", mEndChargeCounter=" + original.mEndChargeCounter);
        Log.d(TAG, "isPowerAbnormal current=" + mAvgCurrent + ", config current=" + mCloudData.getAbnormalCurrent(mWorkingScene));
        return (mAvgCurrent > mCloudData.getAbnormalCurrent(mWorkingScene));
    }

    /**
     * Only the check that returns true writes fields into data, so the returned object carries the
     * details of the winning cause alone.
     */
    private StandbyAbnormalData checkAbnormalByPriority(StandbyOriginalData original) {
        StandbyAbnormalData data = new StandbyAbnormalData();
        data.mSamplingTimeMs = original.mEndRealtimeMs - original.mStartRealtimeMs;
        data.setAvgCurrent(mAvgCurrent);
        // A window with long flashlight use is not reported at all, so null is returned here
        // rather than an event id.
        if (checkFlashlight(data, original)) {
            return null;
        }

        // The priority loop reuses one data object and overwrites mEventId on each pass; the order
        // in which causes are tried comes from DfsUtils.priorityToEventId.
        for (int priority = 0; priority < 10; priority++) {
            data.mEventId = DfsUtils.priorityToEventId(priority);

            // In debug mode a forced event id replaces the mapped one, so only that check runs and
            // the return after the switch ends the loop after one pass.
            if (DfsUtils.DEBUG && DfsUtils.debugEventId != 0) {
                data.mEventId = DfsUtils.debugEventId;
            }

            switch (data.mEventId) {
                case 903111101:
                    if (checkAod(data, original)) {
                        Log.d(TAG, "checkAbnormalByPriority result: aod");
                        return data;
                    }
                    break;
                case 903111412:
                    if (checkDeviceIdle(data, original)) {
                        Log.d(TAG, "checkAbnormalByPriority result: doze");
                        return data;
                    }
                    break;
                case 903111311:
                    if (checkWakeupReason(data, original)) {
                        Log.d(TAG, "checkAbnormalByPriority result: wakeup");
                        return data;
                    }
                    break;
                case 903111402:
                    if (checkWakelocks(data, original, 1)) {
                        Log.d(TAG, "checkAbnormalByPriority result: kernel wakelock");
                        return data;
                    }
                    break;
                case 903111401:
                    if (checkWakelocks(data, original, 0)) {
                        Log.d(TAG, "checkAbnormalByPriority result: partial wakelock");
                        return data;
                    }
                    break;
                case 903111413:
                    if (checkSignalStrength(data, original, false)) {
                        Log.d(TAG, "checkAbnormalByPriority result: modem signal poor");
                        return data;
                    }
                    break;
                case 903111414:
                    if (checkSignalStrength(data, original, true)) {
                        Log.d(TAG, "checkAbnormalByPriority result: wifi signal poor");
                        return data;
                    }
                    break;
                case 903111201:
                    if (checkLogs(data)) {
                        Log.d(TAG, "checkAbnormalByPriority result: logs");
                        return data;
                    }
                    break;
                // An id with no check here is returned at once as the result, and every lower
                // priority is skipped.
                default:
                    return data;
            }

            if (DfsUtils.DEBUG && DfsUtils.debugEventId != 0) {
                Log.d(TAG, "checkAbnormalByPriority check for " + data.mEventId + " but NO Abnormal.");
                return data;
            }
        }
        // No check matched in all ten priorities, so the window is reported under the catch-all
        // id.
        data.mEventId = 903111501;
        return data;
    }

    /**
     * data.mSamplingTimeMs is an integer divisor here, so a zero-length window throws
     * ArithmeticException.
     */
    private boolean checkAod(StandbyAbnormalData data, StandbyOriginalData original) {
        int threshold = 50;
        if (DfsUtils.DEBUG) {
            threshold = 5;
        }

        // AOD allowance is the threshold scaled by the share of the window spent in doze: dozeS ×
        // 1000 × threshold / window ms. 1800 s of doze in a one-hour window with threshold 50
        // gives 25. AOD is reported when the screen dozed and the drain minus this allowance
        // still exceeds the configured limit.
        long aodCurrent = original.mScreenDozeS * 1000L * threshold / data.mSamplingTimeMs;
        if (original.mScreenDozeS > 0
                && mAvgCurrent - aodCurrent > mCloudData.getAbnormalCurrent(mWorkingScene)) {
            // The doze seconds are narrowed to int for storage; only a dozing screen with drain
            // left over the limit reaches this point.
            data.setAodTime((int) original.mScreenDozeS);
            return true;
        }

        return false;
    }

    /**
     * Either ratio falling below its configured minimum marks the window abnormal, and both ratios
     * are stored when both fall short.
     */
    private boolean checkDeviceIdle(StandbyAbnormalData data, StandbyOriginalData original) {
        boolean bAbnormal = false;

        // Percent of the window spent in any idle mode: 1800 s deep plus 900 s light in a
        // 3,600,000 ms window gives 2,700,000 ms × 100 / 3,600,000 = 75. A negative ratio is
        // ignored.
        int ratioAll = (int) ((original.mDeviceIdleFullTimeUs + original.mDeviceIdleLightTimeUs) / 1000L * 100L / data.mSamplingTimeMs);
        if (ratioAll >= 0 && ratioAll < mCloudData.getDeviceIdleRatioAll()) {
            data.setmDeviceIdleRadio(ratioAll);
            bAbnormal = true;
        }

        // Same percent for deep idle alone, with µs / (ms × 10) folding the µs-to-ms step into the
        // scale: 1,800,000,000 / 36,000,000 = 50.
        int ratioDeep = (int) (original.mDeviceIdleFullTimeUs / (data.mSamplingTimeMs * 10L));
        if (ratioDeep >= 0 && ratioDeep < mCloudData.getDeviceIdleRatioDeep()) {
            data.setmDeviceIdleDeepRadio(ratioDeep);
            bAbnormal = true;
        }

        return bAbnormal;
    }

    /**
     * True when the flashlight was on for at least the configured minutes and for more than a
     * tenth of the window; for a one-hour window that means over 360 s.
     */
    private boolean checkFlashlight(StandbyAbnormalData data, StandbyOriginalData original) {
        return (original.mFlashlightOnS >= (mCloudData.getFlashlightMin() * 60L) &&
                original.mFlashlightOnS * 10000L > data.mSamplingTimeMs);
    }

    /**
     * Ignores the sampling data and flags the window when any of the twelve log types is currently
     * switched on, recording each enabled bit in data.
     */
    private boolean checkLogs(StandbyAbnormalData data) {
        boolean isAbnormal = false;
        Logs logs = new Logs();
        int DEFAULT_LOG_NUM = 12;
        for (int i = 0; i < DEFAULT_LOG_NUM; i++) {
            int type = 1 << i;
            if (Logs.isLogTypeEnabled(logs, type)) {
                Log.d(TAG, "Add log type " + String.format("%#x", type) + " to AbnormalData.");
                data.addLogTypes(type);
                isAbnormal = true;
            }
        }

        return isAbnormal;
    }

    /**
     * Needs three conditions, measured from the start snapshot of the chosen radio: enough
     * poor-signal time, enough traffic and enough active time. In debug mode each failed condition
     * is only logged, but a missing stats service or a RemoteException still returns false.
     */
    private boolean checkSignalStrength(StandbyAbnormalData data, StandbyOriginalData original, boolean checkWifi) {
        IBatteryStats batteryStats = DfsUtils.getBatteryStats();
        if (batteryStats == null) {
            return false;
        }
        StandbyAbnormalData.SignalStrengthData originalData;
        if (checkWifi) {
            originalData = original.mWifiSignalStrengthStartData;
        } else {
            originalData = original.mPhoneSignalStrengthStartData;
        }

        StandbyAbnormalData.SignalStrengthData signalStrengthData = new StandbyAbnormalData.SignalStrengthData();
        // The calls with arguments 2 and 5 give the poor and total counters; subtracting the start
        // snapshot leaves only the window's share.
        signalStrengthData.poorTimeS = UsageReader.getPoorSignalStrengthTime(batteryStats, 2, checkWifi) - originalData.poorTimeS;

        signalStrengthData.totalTimeS = UsageReader.getPoorSignalStrengthTime(batteryStats, 5, checkWifi) - originalData.totalTimeS;
        // Poor time must reach the cloud percent of total time, and also ms / 2500 seconds, which
        // is 40% of the window: 3,600,000 ms needs 1440 s. With a total of 3000 s and a ratio of
        // 50, at least 1500 s is also needed.
        if (signalStrengthData.poorTimeS < signalStrengthData.totalTimeS * mCloudData.getPoorSignalRatio(mWorkingScene) / 100L
                || signalStrengthData.poorTimeS < data.mSamplingTimeMs / 2500L) {
            Log.d(TAG, "Discard! the poorTimes is too short.");
            if (!DfsUtils.DEBUG) {
                return false;
            }
        }

        // The traffic counters are cumulative. Wi-Fi traffic is taken as total minus mobile, and
        // the mWifi variables hold the delta for whichever radio is being checked.
        long mRadioPackages = UsageReader.getMobileRxTxPackets();
        long mRadioBytes = UsageReader.getMobileRxTxBytes();
        long mWifiPackages;
        long mWifiBytes;
        if (checkWifi) {
            Log.d(TAG, "checkSignalStrength originalDataWifi packages=" + original.mWifiSignalStrengthStartData.packages + ", bytes=" + original.mWifiSignalStrengthStartData.bytes);
            mWifiPackages = UsageReader.getTotalRxTxPackets() - mRadioPackages - original.mWifiSignalStrengthStartData.packages;
            mWifiBytes = UsageReader.getTotalRxTxBytes() - mRadioBytes - original.mWifiSignalStrengthStartData.bytes;
        } else {
            Log.d(TAG, "checkSignalStrength originalDataRadio packages=" + original.mPhoneSignalStrengthStartData.packages + ", bytes=" + original.mPhoneSignalStrengthStartData.bytes);
            mWifiPackages = mRadioPackages - original.mPhoneSignalStrengthStartData.packages;
            mWifiBytes = mRadioBytes - original.mPhoneSignalStrengthStartData.bytes;
        }
        Log.d(TAG, "checkSignalStrength packages=" + mWifiPackages + ", bytes=" + mWifiBytes);
        // The window is discarded only when both the packet and the byte deltas fall below their
        // limits; enough of either one keeps it.
        if (mWifiPackages < 2048000L && mWifiBytes < 524288000L) {
            Log.d(TAG, "Discard! The tx/rx data is too little.");
            if (!DfsUtils.DEBUG) {
                return false;
            }
        }

        try {
            if (checkWifi) {
                long wifiActiveTime = batteryStats.getWifiBatteryStats().getKernelActiveTimeMillis();
                // The radio must have been active for at least a third of the window, which is
                // 1,200,000 ms of a one-hour window.
                if (wifiActiveTime - original.mWifiSignalStrengthStartData.activeTimeMs < data.mSamplingTimeMs / 3) {
                    Log.d(TAG, "Discard! Maybe the wifi is not connect. activeTime=" + wifiActiveTime);
                    if (!DfsUtils.DEBUG) {
                        return false;
                    }
                }
            } else {
                // Realtime is passed in microseconds, and the result is divided by 1000 to compare
                // with the activeTimeMs snapshot.
                long mobileActiveTime = DfsUtils.statLong(batteryStats, "getMobileRadioActiveTime", SystemClock.elapsedRealtime() * 1000L, 2) / 1000L;
                if (mobileActiveTime - original.mPhoneSignalStrengthStartData.activeTimeMs < data.mSamplingTimeMs / 3) {
                    Log.d(TAG, "Discard! Maybe the mobile is not connect. activeTime=" + mobileActiveTime);
                    if (!DfsUtils.DEBUG) {
                        return false;
                    }
                }
            }
        } catch (RemoteException e) {
            Log.d(TAG, "Can't get the active status. Just discard.");
            return false;
        }

        // Only the poor and total deltas are stored; the traffic and active-time figures serve as
        // filters alone.
        data.setSignalStrengthData(signalStrengthData, checkWifi);
        return true;
    }

    /**
     * Type 0 selects partial wakelocks, and any other value selects kernel ones. The result keeps
     * at most five entries, ordered by held-time delta from largest to smallest.
     */
    private boolean checkWakelocks(StandbyAbnormalData data, StandbyOriginalData original, int type) {
        ArrayList<DfsUtils.TimerEntry> abnormalList = new ArrayList<DfsUtils.TimerEntry>();
        ArrayList<DfsUtils.TimerEntry> startList;
        ArrayList<DfsUtils.TimerEntry> endList;
        if (type == 0) {
            startList = original.mStartPartialWakelockList;
            endList = original.mEndPartialWakelockList;
        } else {
            startList = original.mStartKernelWakelockList;
            endList = original.mEndKernelWakelockList;
        }
        // Smallest delta among kept entries, used to skip cheap candidates once the list holds
        // five.
        long lowestTimeParcel = 0L;
        DfsUtils.TimerEntry wmAbnormalEntry = new DfsUtils.TimerEntry();
        // An entry without a matching start snapshot counts from zero, so its whole end value
        // becomes the delta.
        for (int i = 0; i < endList.size(); i++) {
            DfsUtils.TimerEntry e = endList.get(i);
            String name = e.name;
            int uid = e.id;
            DfsUtils.TimerEntry s = null;
            // the last matching start entry wins
            for (int j = 0; j < startList.size(); j++) {
                if (startList.get(j).name.equals(name) &&
                        startList.get(j).id == uid) {
                    s = startList.get(j);
                }
            }

            long s_time = 0;
            int s_count = 0;
            if (s != null) {
                s_count = s.count;
                s_time = s.timeUs;
            }
            int deltaCount = e.count - s_count;
            long deltaTime = e.timeUs - s_time;

            // Entries that were not held during the window are skipped before any threshold is
            // applied.
            if (deltaTime == 0) {
                continue;
            }

            // The minimum held time scales with the window: 3,600,000 ms with a config of 2 needs
            // 3,600,000 × 2 × 1000 / 60 = 120,000,000 µs. Debug builds skip this filter.
            if (!DfsUtils.DEBUG && deltaTime < (data.mSamplingTimeMs * mCloudData.getMaxWakelockTimePerHour(mWorkingScene) * 1000L / 60)) {
                if (DfsUtils.DEBUG_INTERNAL) {
                    Log.d(TAG, "deltaTime=" + deltaTime + " is smaller than config=" + data.mSamplingTimeMs * mCloudData.getMaxWakelockTimePerHour(mWorkingScene) / 3600000L);
                    Log.d(TAG, "Discard this entry: " + name + ", uid=" + e.id);
                }
                continue;
            }

            if (deltaTime < lowestTimeParcel && abnormalList.size() == 5) {
                continue;
            }
            // An entry with no positive delta is never kept first; on the empty-list path below,
            // the loop has nothing to walk, so the entry is dropped.
            if (abnormalList.isEmpty() && (deltaTime > 0 || deltaCount > 0)) {
                abnormalList.add(new DfsUtils.TimerEntry(name, deltaTime, deltaCount, uid));
                lowestTimeParcel = deltaTime;
                if (DfsUtils.DEBUG_INTERNAL) {
                    Log.d(TAG, "timeStart=" + s_time + " timeEnd=" + e.timeUs);
                    Log.d(TAG, "Add first wakelock entry: " + name + " " + deltaTime + "us " + deltaCount + "times uid=" + uid);
                }
            } else if (abnormalList.size() < 5) {
                // wmAbnormalEntry is a scratch object that is filled first and inserted only if a
                // slot is found; it is replaced after each insert so list entries are never
                // shared.
                wmAbnormalEntry.count = deltaCount;
                wmAbnormalEntry.timeUs = deltaTime;
                wmAbnormalEntry.name = name;
                wmAbnormalEntry.id = uid;
                if (DfsUtils.DEBUG_INTERNAL) {
                    Log.d(TAG, "timeStart=" + s_time + " timeEnd=" + e.timeUs);
                    Log.d(TAG, "Add new wakelock1 entry: " + name + " " + deltaTime + "us " + deltaCount + "times uid=" + uid);
                }

                // Inserts before the first kept entry with a smaller time, so equal times stay
                // behind earlier ones; appending at the tail is the only case that lowers the
                // minimum.
                for (int loop = 0; loop < abnormalList.size(); loop++) {
                    if (deltaTime > abnormalList.get(loop).timeUs) {
                        abnormalList.add(loop, wmAbnormalEntry);
                        wmAbnormalEntry = new DfsUtils.TimerEntry();
                        break;
                    } else if (loop == abnormalList.size() - 1) {
                        abnormalList.add(loop + 1, wmAbnormalEntry);
                        wmAbnormalEntry = new DfsUtils.TimerEntry();
                        lowestTimeParcel = deltaTime;
                        break;
                    }
                }
            } else {
                // The list is full and deltaTime is not below the minimum; an entry equal to the
                // minimum finds no smaller entry and is not inserted.
                for (int loop = 0; loop < abnormalList.size(); loop++) {
                    if (deltaTime > abnormalList.get(loop).timeUs) {
                        wmAbnormalEntry.count = deltaCount;
                        wmAbnormalEntry.timeUs = deltaTime;
                        wmAbnormalEntry.name = name;
                        wmAbnormalEntry.id = uid;

                        if (DfsUtils.DEBUG_INTERNAL) {
                            Log.d(TAG, "timeStart=" + s_time + " timeEnd=" + e.timeUs);
                            Log.d(TAG, "Add new wakelock2 entry: " + name + " " + deltaTime + "us " + deltaCount + "times uid=" + uid);
                        }
                        abnormalList.add(loop, wmAbnormalEntry);
                        // The evicted sixth entry becomes the next scratch object. For example,
                        // with [9,7,5,3,2] and a new 6, the list becomes [9,7,6,5,3,2], the 2 is
                        // evicted and the minimum becomes 3.
                        while (abnormalList.size() > 5) {
                            wmAbnormalEntry = abnormalList.remove(5);
                        }
                        lowestTimeParcel = abnormalList.get(abnormalList.size() - 1).timeUs;
                        break;
                    }
                }
            }
        }
        // An empty list means no wakelock passed the filters, so this priority does not fire.
        if (!abnormalList.isEmpty()) {
            if (type == 0) {
                data.setPartialWakelocks(abnormalList);
            } else {
                data.setKernelWakelocks(abnormalList);
            }
            return true;
        }

        return false;
    }

    /**
     * Mirrors checkWakelocks, but matches entries by reason name alone, ranks them by wake-up
     * count instead of time, and keeps no uid.
     */
    private boolean checkWakeupReason(StandbyAbnormalData data, StandbyOriginalData original) {
        ArrayList<DfsUtils.TimerEntry> abnormalList = new ArrayList<DfsUtils.TimerEntry>();

        int lowestCountParcel = 0;
        DfsUtils.TimerEntry wmAbnormalEntry = new DfsUtils.TimerEntry();
        for (int i = 0; i < original.mEndWakeupReasonMap.size(); i++) {
            DfsUtils.TimerEntry e = original.mEndWakeupReasonMap.get(i);
            String reason = e.name;

            DfsUtils.TimerEntry s = null;
            // the last matching start entry wins
            for (int j = 0; j < original.mStartWakeupReasonMap.size(); j++) {
                if (original.mStartWakeupReasonMap.get(j).name.equals(reason)) {
                    s = original.mStartWakeupReasonMap.get(j);
                }
            }

            long s_time = 0;
            int s_count = 0;
            if (s != null) {
                s_count = s.count;
                s_time = s.timeUs;
            }
            int deltaCount = e.count - s_count;
            long deltaTime = e.timeUs - s_time;

            // A debug wake-up reason limits the scan to entries of the same wake-up type.
            if (DfsUtils.DEBUG) {
                if (DfsUtils.debugWakeup != null) {
                    if (StandbyAbnormalData.getWakeupType(e.name) != StandbyAbnormalData.getWakeupType(DfsUtils.debugWakeup)) {
                        continue;
                    }
                }
            }
            if (deltaCount == 0) {
                continue;
            }

            // The threshold is the hourly count scaled to the window with integer division: one
            // hour at 60 per hour needs 60. A 10-minute window at 3 per hour gives 0, so any
            // positive count passes.
            if (!DfsUtils.DEBUG && deltaCount < (data.mSamplingTimeMs * mCloudData.getMaxWakeupCountPerHour(mWorkingScene) / 3600000L)) {
                if (DfsUtils.DEBUG_INTERNAL) {
                    Log.d(TAG, "deltaCount=" + deltaCount + " is smaller than config=" + data.mSamplingTimeMs * mCloudData.getMaxWakeupCountPerHour(mWorkingScene) / 3600000L);
                    Log.d(TAG, "Discard this entry: " + reason);
                }
                continue;
            }

            // Once five reasons are kept, counts below the smallest kept count are skipped; a
            // count equal to it reaches the full-list branch and is not inserted.
            if (deltaCount < lowestCountParcel && abnormalList.size() == 5) {
                continue;
            }
            if (abnormalList.isEmpty() && (deltaTime > 0 || deltaCount > 0)) {
                abnormalList.add(new DfsUtils.TimerEntry(reason, deltaTime, deltaCount));
                lowestCountParcel = deltaCount;
                if (DfsUtils.DEBUG_INTERNAL) {
                    Log.d(TAG, "timeStart=" + s_time + " timeEnd=" + e.timeUs);
                    Log.d(TAG, "Add first wakeup entry: " + reason + " " + deltaTime + "us " + deltaCount + "times");
                }
            } else if (abnormalList.size() < 5) {
                wmAbnormalEntry.count = deltaCount;
                wmAbnormalEntry.timeUs = deltaTime;
                wmAbnormalEntry.name = reason;
                if (DfsUtils.DEBUG_INTERNAL) {
                    Log.d(TAG, "timeStart=" + s_time + " timeEnd=" + e.timeUs);
                    Log.d(TAG, "Add new wakeup1 entry: " + reason + " " + deltaTime + "us " + deltaCount + "times");
                }

                // Keeps descending count order; lowestCountParcel changes only when the new entry
                // is appended at the tail.
                for (int loop = 0; loop < abnormalList.size(); loop++) {
                    if (deltaCount > abnormalList.get(loop).count) {
                        abnormalList.add(loop, wmAbnormalEntry);
                        wmAbnormalEntry = new DfsUtils.TimerEntry();
                        break;
                    } else if (loop == abnormalList.size() - 1) {
                        abnormalList.add(loop + 1, wmAbnormalEntry);
                        wmAbnormalEntry = new DfsUtils.TimerEntry();
                        lowestCountParcel = deltaCount;
                        break;
                    }
                }
            } else {
                for (int loop = 0; loop < abnormalList.size(); loop++) {
                    if (deltaCount > abnormalList.get(loop).count) {
                        wmAbnormalEntry.count = deltaCount;
                        wmAbnormalEntry.timeUs = deltaTime;
                        wmAbnormalEntry.name = reason;
                        if (DfsUtils.DEBUG_INTERNAL) {
                            Log.d(TAG, "timeStart=" + s_time + " timeEnd=" + e.timeUs);
                            Log.d(TAG, "Add new wakeup2 entry: " + reason + " " + deltaTime + "us " + deltaCount + "times");
                        }
                        abnormalList.add(loop, wmAbnormalEntry);
                        // Trimming back to five reuses the evicted entry as the next scratch
                        // object, and the minimum is then read from the new tail.
                        while (abnormalList.size() > 5) {
                            wmAbnormalEntry = abnormalList.remove(5);
                        }
                        lowestCountParcel = abnormalList.get(abnormalList.size() - 1).count;
                        break;
                    }
                }
            }
        }
        if (!abnormalList.isEmpty()) {
            data.setWakeupReasons(abnormalList);
            return true;
        }

        return false;
    }

    /**
     * Reports which device logging features are on, using system properties and the kernel command
     * line; each type is one bit from 1 << 0 to 1 << 11.
     */
    public static class Logs {
        /**
         * Resolved once when the class is initialised, from the device name; it is null for
         * devices not listed.
         */
        private static final String CONFIG_UART_CONFIG = getUartConfig();
        private static final String CONFIG_OFFLINE_KERNEL = "persist.sys.offlinelog.logcatkernel";
        private static final String CONFIG_OFFLINE_LOGCAT = "persist.sys.offlinelog.logcat";
        private static final String CONFIG_STABILITY_LOGCAT = "persist.sys.miuiofflinedb";
        private static final String CONFIG_OFFLINE_LOG_ENABLE = "debug.offline_log.enable";
        private static final String CONFIG_OFFLINE_MODULE = "debug.offline_log.module";
        private static final String CONFIG_OFFLINE_LOG_DIAG_BUFFER = "debug.sensors.diag_buffer_log";
        private static final String CONFIG_WIFI_CNSS = "init.svc.vendor.cnss_diag";
        private static final String CONFIG_WIFI_TCPDUMP = "init.svc.vendor.tcpdump";
        private static final String CONFIG_BT = "persist.bluetooth.btsnoopenable";
        private static final String CONFIG_QSEE = "ro.boot.dp";

        /**
         * Static entry point, so callers outside this class do not need access to the private
         * instance check.
         */
        static boolean isLogTypeEnabled(Logs logs, int type) {
            return logs.isLogEnabled(type);
        }

        /**
         * Returns the text that must appear in the kernel command line for UART logging to count
         * as enabled.
         */
        private static String getUartConfig() {
            switch (Build.DEVICE) {
                case "babylon":
                    return "qcom_geni_serial.con_enabled=1";
                case "shennong":
                case "aurora":
                case "houji":
                    return "console=ttyMSM0";
                case "vermeer":
                case "manet":
                    return "unknown_todo";
            }
            return null;
        }

        /**
         * Unknown bits return false. Bits 0–2 and 8 read boolean properties that default to false,
         * so an unset property means disabled.
         */
        private boolean isLogEnabled(int type) {
            switch (type) {
                case (1 << 0):
                    return SystemProperties.getBoolean(CONFIG_OFFLINE_KERNEL, false);
                case (1 << 1):
                    return SystemProperties.getBoolean(CONFIG_OFFLINE_LOGCAT, false);
                case (1 << 2):
                    return SystemProperties.getBoolean(CONFIG_STABILITY_LOGCAT, false);
                case (1 << 3):
                    return isOfflineModuleEnabled("modem");
                case (1 << 4):
                    return isOfflineModuleEnabled("audio");
                case (1 << 5):
                    return isOfflineModuleEnabled("gps");
                case (1 << 6):
                    return isOfflineModuleEnabled("sensor");
                case (1 << 7):
                    return isOfflineModuleEnabled("charger");
                case (1 << 8):
                    return SystemProperties.getBoolean(CONFIG_BT, false);
                case (1 << 9):
                    return SystemProperties.get(CONFIG_WIFI_CNSS, "stopped").equals("running") &&
                            SystemProperties.get(CONFIG_WIFI_TCPDUMP, "stopped").equals("running");
                case (1 << 10):
                    // The property must equal 0xb; the 0x20 default means an unset property never
                    // matches.
                    return SystemProperties.getInt(CONFIG_QSEE, 0x20) == 0xb;
                case (1 << 11):
                    // Devices without a configured marker cannot report UART logging.
                    if (CONFIG_UART_CONFIG == null) {
                        Log.d(TAG, "Unable to parse the uart log configuration info.");
                        return false;
                    }

                    boolean uartEnabled = false;
                    String uartEnabledStatus = CONFIG_UART_CONFIG;
                    String cmdline = null;
                    // If the service is not registered, cmdline stays null and the type reads as
                    // disabled.
                    IWhetstoneActivityManager whetstone = IWhetstoneActivityManager.Stub.asInterface(
                            ServiceManager.getService("whetstone.activity"));
                    if (whetstone != null) {
                        try {
                            cmdline = whetstone.readSysNodeInfo(UART_FILE);
                        } catch (RemoteException e) {
                            // Unlike every other failure here, a RemoteException is rethrown
                            // unchecked, so it escapes checkLogs and getAbnormalData.
                            throw new RuntimeException(e);
                        }
                    }
                    Log.d(TAG, "cmdline=" + cmdline + ", uartEnabledStatus:" + uartEnabledStatus);
                    if (cmdline != null && cmdline.contains(uartEnabledStatus)) {
                        uartEnabled = true;
                    }
                    return uartEnabled;
                default:
                    return false;
            }
        }

        /**
         * Diag-buffer logging must be off, which is also the case when that property is unset
         * since its default is true. Offline logging must be on, and the module property must name
         * exactly this module, so at most one module reads as enabled at a time.
         */
        private boolean isOfflineModuleEnabled(String module) {
            return !SystemProperties.getBoolean(CONFIG_OFFLINE_LOG_DIAG_BUFFER, true) &&
                    SystemProperties.getBoolean(CONFIG_OFFLINE_LOG_ENABLE, false) &&
                    SystemProperties.get(CONFIG_OFFLINE_MODULE, "").equals(module);
        }

        /**
         * Path handed to the system service, which reads the kernel command line for the UART
         * check.
         */
        private static final String UART_FILE = "proc/cmdline";
    }
}
