/*
 * Measures how a device behaves in standby over one session and reports sessions that look
 * abnormal. startWork records a starting snapshot in a shared StandbyOriginalData: wakeup reasons,
 * kernel and partial wakelocks, charge counter, flashlight, doze and idle times, and mobile and
 * Wi-Fi signal usage. stopWork takes a second snapshot and turns the cumulative timers into
 * differences. It then hands the data to StandbyAbnormalDetector and sends any result through
 * MiEventConstructor. startWork must run before stopWork, and dump shows only the session state
 * while a session is open.
 */
package com.miui.powerkeeper.dfs;

import android.content.Context;
import android.os.BatteryStats;
import android.os.Parcel;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.WakeLockStats;
import android.util.IndentingPrintWriter;
import android.util.Log;

import com.android.internal.app.IBatteryStats;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class StandbyManager {
    public static final String TAG = "DFS-" + StandbyManager.class.getSimpleName();

    /**
     * Read by dump, possibly from another thread, to decide whether the snapshot fields hold a
     * finished session or a half-built one. It is set only by startWork and cleared by stopWork.
     */
    volatile boolean bWorking = false;
    /**
     * Scene passed to startWork; it picks the cloud thresholds shown by dump and is given to the
     * detector in stopWork.
     */
    private volatile int mWorkingScene = DfsUtils.SCENE_DEFAULT_SB;

    private final Context mContext;
    private final CloudData mCloudData;

    private final StandbyOriginalData mOriginalData;
    private final StandbyAbnormalDetector mAbnormalDetector;
    /**
     * Result of the last stopWork that got as far as detection; null when that run found nothing
     * abnormal or no such run has happened yet.
     */
    private StandbyAbnormalData mAbnormalData;

    public StandbyManager(Context context, CloudData data) {
        mContext = context;
        mCloudData = data;

        mOriginalData = new StandbyOriginalData();
        mAbnormalDetector = new StandbyAbnormalDetector(data);
    }

    /**
     * While a session is open, only the elapsed time is printed, because the flashlight, doze and
     * idle fields still hold start totals rather than differences. Once stopped, it prints the
     * last finished session.
     */
    public void dump(PrintWriter originalWriter) {
        IndentingPrintWriter writer = new IndentingPrintWriter(originalWriter);
        writer.println("====Standby START=====");
        writer.println(mCloudData);
        writer.println(mCloudData.toString(mWorkingScene));
        if (bWorking) {
            long time = SystemClock.elapsedRealtime() - mOriginalData.mStartRealtimeMs;
            writer.println("mWorking=" + bWorking + ", mWorkingScene=" + mWorkingScene
                    + ", time=" + time / 1000 + "s");
            writer.println("Should stop work first.");
        } else {
            writer.println("mWorking=" + bWorking + ", mWorkingScene=" + mWorkingScene);
            writer.println("Standby Original Data:");
            writer.increaseIndent();
            writer.println("charge_counter(Start): " + mOriginalData.mStartChargeCounter + "mAh");
            writer.println("charge_counter(End): " + mOriginalData.mEndChargeCounter + "mAh");
            writer.println("realTime(Start): " + mOriginalData.mStartRealtimeMs + "ms");
            writer.println("realTime(End): " + mOriginalData.mEndRealtimeMs + "ms");
            writer.println("flashlight: " + mOriginalData.mFlashlightOnS + "s");
            writer.println("mScreenDozeS: " + mOriginalData.mScreenDozeS + "s");
            writer.println("lightDoze: " + mOriginalData.mDeviceIdleLightTimeUs + "us");
            writer.println("deepDoze: " + mOriginalData.mDeviceIdleFullTimeUs + "us");

            StringBuilder stringBuilder = new StringBuilder();

            // The loops below run while i <= max, so each list prints up to max + 1 entries: 6
            // normally, 11 in debug builds.
            int max = DfsUtils.DEBUG ? 10 : 5;
            if (mOriginalData.mStartWakeupReasonMap != null) {
                writer.println("All wakeup reasons(Start):");
                writer.increaseIndent();
                int size = mOriginalData.mStartWakeupReasonMap.size();
                for (int i = 0; i < size && i <= max; i++) {
                    DfsUtils.TimerEntry entry = mOriginalData.mStartWakeupReasonMap.get(i);
                    stringBuilder.setLength(0);
                    stringBuilder.append("Wakeup Reason: ").append(entry.name).append(" | ")
                            .append(entry.timeUs).append("us (")
                            .append(entry.count).append(" times)");
                    writer.println(stringBuilder);
                }
                writer.decreaseIndent();
            }
            if (mOriginalData.mEndWakeupReasonMap != null) {
                writer.println("All wakeup reasons(End):");
                writer.increaseIndent();
                int size = mOriginalData.mEndWakeupReasonMap.size();
                for (int i = 0; i < size && i <= max; i++) {
                    DfsUtils.TimerEntry entry = mOriginalData.mEndWakeupReasonMap.get(i);
                    stringBuilder.setLength(0);
                    stringBuilder.append("Wakeup Reason: ").append(entry.name).append(" | ")
                            .append(entry.timeUs).append("us (")
                            .append(entry.count).append(" times)");
                    writer.println(stringBuilder);
                }
                writer.decreaseIndent();
            }
            if (mOriginalData.mStartPartialWakelockList != null) {
                writer.println("All partial wakelocks(Start):");
                writer.increaseIndent();
                int size = mOriginalData.mStartPartialWakelockList.size();
                for (int i = 0; i < size && i <= max; i++) {
                    DfsUtils.TimerEntry entry = mOriginalData.mStartPartialWakelockList.get(i);
                    stringBuilder.setLength(0);
                    stringBuilder.append("Partial Wakelock: ").append(entry.name).append(" | ")
                            .append("uid=").append(entry.id).append(" | ")
                            .append(entry.timeUs).append("us (")
                            .append(entry.count).append(" times)");
                    writer.println(stringBuilder);
                }
                writer.decreaseIndent();
            }
            if (mOriginalData.mEndPartialWakelockList != null) {
                writer.println("All partial wakelocks(End):");
                writer.increaseIndent();
                int size = mOriginalData.mEndPartialWakelockList.size();
                for (int i = 0; i < size && i <= max; i++) {
                    DfsUtils.TimerEntry entry = mOriginalData.mEndPartialWakelockList.get(i);
                    stringBuilder.setLength(0);
                    stringBuilder.append("Partial Wakelock: ").append(entry.name).append(" | ")
                            .append("uid=").append(entry.id).append(" | ")
                            .append(entry.timeUs).append("us (")
                            .append(entry.count).append(" times)");
                    writer.println(stringBuilder);
                }
                writer.decreaseIndent();
            }
            if (mOriginalData.mStartKernelWakelockList != null) {
                writer.println("All kernel wakelocks(Start):");
                writer.increaseIndent();
                int size = mOriginalData.mStartKernelWakelockList.size();
                for (int i = 0; i < size && i <= max; i++) {
                    DfsUtils.TimerEntry entry = mOriginalData.mStartKernelWakelockList.get(i);
                    stringBuilder.setLength(0);
                    stringBuilder.append("Kernel Wakelock: ").append(entry.name).append(" | ")
                            .append("uid=").append(entry.id).append(" | ")
                            .append(entry.timeUs).append("us (")
                            .append(entry.count).append(" times)");
                    writer.println(stringBuilder);
                }
                writer.decreaseIndent();
            }
            if (mOriginalData.mEndKernelWakelockList != null) {
                writer.println("All kernel wakelocks(End):");
                writer.increaseIndent();
                int size = mOriginalData.mEndKernelWakelockList.size();
                for (int i = 0; i < size && i <= max; i++) {
                    DfsUtils.TimerEntry entry = mOriginalData.mEndKernelWakelockList.get(i);
                    stringBuilder.setLength(0);
                    stringBuilder.append("Kernel Wakelock: ").append(entry.name).append(" | ")
                            .append("uid=").append(entry.id).append(" | ")
                            .append(entry.timeUs).append("us (")
                            .append(entry.count).append(" times)");
                    writer.println(stringBuilder);
                }
                writer.decreaseIndent();
            }

            // The End lines for both signal sections are read live from battery stats at dump
            // time, not from anything stored by stopWork.
            final IBatteryStats stats = DfsUtils.getBatteryStats();
            if (mOriginalData.mPhoneSignalStrengthStartData != null && stats != null) {
                writer.println("phoneSignalStrengthData(Start):");
                writer.increaseIndent();
                stringBuilder.setLength(0);
                stringBuilder.append("phoneSignalStrengthData: total=").
                        append(mOriginalData.mPhoneSignalStrengthStartData.totalTimeS)
                        .append("s, poor=")
                        .append(mOriginalData.mPhoneSignalStrengthStartData.poorTimeS).append("s, active=")
                        .append(mOriginalData.mPhoneSignalStrengthStartData.activeTimeMs)
                        .append("s");
                writer.println(stringBuilder);
                writer.decreaseIndent();

                writer.println("phoneSignalStrengthData(End):");
                writer.increaseIndent();
                stringBuilder.setLength(0);
                stringBuilder.append("phoneSignalStrengthData: total=")
                        .append(UsageReader.getPoorSignalStrengthTime(stats, 5, false))
                        .append("s, poor=")
                        .append(UsageReader.getPoorSignalStrengthTime(stats, 2, false))
                        .append("s, active=");

                // A remote failure here is rethrown unchecked, which aborts the rest of the dump.
                try {
                    stringBuilder.append(DfsUtils.statLong(stats, "getMobileRadioActiveTime", SystemClock.elapsedRealtime() * 1000, BatteryStats.STATS_SINCE_UNPLUGGED) / 1000)
                            .append("s");
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }

                writer.println(stringBuilder);
                writer.decreaseIndent();
            }

            if (mOriginalData.mWifiSignalStrengthStartData != null && stats != null) {
                writer.println("wifiSignalStrengthData(Start):");
                writer.increaseIndent();
                stringBuilder.setLength(0);
                stringBuilder.append("wifiSignalStrengthData: total=").
                        append(mOriginalData.mWifiSignalStrengthStartData.totalTimeS)
                        .append("s, poor=")
                        .append(mOriginalData.mWifiSignalStrengthStartData.poorTimeS).append("s, active=")
                        .append(mOriginalData.mWifiSignalStrengthStartData.activeTimeMs)
                        .append("s");
                writer.println(stringBuilder);
                writer.decreaseIndent();

                writer.println("wifiSignalStrengthData(End):");
                writer.increaseIndent();
                stringBuilder.setLength(0);
                stringBuilder.append("wifiSignalStrengthData: total=")
                        .append(UsageReader.getPoorSignalStrengthTime(stats, 5, true))
                        .append("s, poor=")
                        .append(UsageReader.getPoorSignalStrengthTime(stats, 2, true))
                        .append("s, active=");
                try {
                    stringBuilder.append(stats.getWifiBatteryStats().getKernelActiveTimeMillis())
                            .append("s");
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
                writer.println(stringBuilder);
                writer.decreaseIndent();
            }

            writer.decreaseIndent();

            if (mAbnormalData != null) {
                writer.println("Standby Abnormal Data:");
                writer.increaseIndent();
                writer.println(mAbnormalData);
                writer.decreaseIndent();
            }

            // Appends the MiEventConstructor state after this session's data, so a dump shows what
            // was sent upstream.
            MiEventConstructor.getInstance().dump(writer);
        }
        writer.println("====Standby END=====");
    }

    /**
     * Decodes the parcel returned by getKernelWakelockStats, which holds an int count followed by
     * repeated (string name, int count, long time) records. For the start snapshot any positive
     * time is kept. For the end snapshot an entry is kept only if its time reaches the cloud
     * per-hour limit scaled by the session length. Example: a limit of 120 and a session of
     * 3,600,000 ms give a cutoff of 120 * 3,600,000 / 60 = 7,200,000.
     */
    public ArrayList<DfsUtils.TimerEntry> getKernelWakelocks(IBatteryStats stats, long time, boolean forStart) {
        ArrayList<DfsUtils.TimerEntry> entries = new ArrayList<>();
        // The parcel comes from the shared pool, so the finally block must recycle it on every
        // path.
        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = DfsUtils.statBytes(stats, "getKernelWakelockStats");
            if (data != null) {
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                int count = parcel.readInt();
                for (int i = 0; i < count; i++) {
                    String name = parcel.readString();
                    int count2 = parcel.readInt();

                    long timeS = parcel.readLong();
                    if (forStart) {
                        if (timeS > 0) {
                            // Kernel entries carry id 0, since this parcel has no uid field.
                            entries.add(new DfsUtils.TimerEntry(name, timeS * 1000, count2, 0));
                        }
                    } else {
                        if (timeS >= mCloudData.getMaxWakelockTimePerHour(0) * time / 60) {
                            entries.add(new DfsUtils.TimerEntry(name, timeS * 1000, count2, 0));
                        }
                    }
                }
                // Sorting happens only after the whole parcel is read; any exception skips the
                // sort and returns whatever entries were already added.
                entries.sort(DfsUtils.timerComparator);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            parcel.recycle();
        }
        return entries;
    }

    /**
     * Reads per-wakelock totals over binder and keeps only app wakelocks, that is uids at or above
     * FIRST_APPLICATION_UID. Held time is converted from ms to µs before filtering. A
     * RemoteException is logged and returns an empty or partly filled list.
     */
    public ArrayList<DfsUtils.TimerEntry> getPartialWakelocks(IBatteryStats batteryStats, long time, boolean forStart) {
        ArrayList<DfsUtils.TimerEntry> wakelocks = new ArrayList<>();
        try {
            final WakeLockStats wakeLockStats = batteryStats.getWakeLockStats();
            List<WakeLockStats.WakeLock> wakeLocks = wakeLockStats.getWakeLocks();
            for (int i = wakeLocks.size() - 1; i >= 0; i--) {
                WakeLockStats.WakeLock wl = wakeLocks.get(i);
                if (wl.uid < Process.FIRST_APPLICATION_UID) {
                    continue;
                }

                long timeUs = (wl.totalWakeLockData.totalTimeHeldMs) * 1000;
                int count = wl.totalWakeLockData.timesAcquired;
                if (forStart) {
                    // Because timeUs is a whole number of ms times 1000, this keeps any wakelock
                    // held for at least 1 ms (1 ms becomes 1000 > 5).
                    if (timeUs > 5) {
                        wakelocks.add(new DfsUtils.TimerEntry(wl.name, timeUs, count, wl.uid));
                    }
                } else {
                    // This uses the same per-hour cutoff as the kernel list, scaled to
                    // microseconds.
                    if (timeUs > mCloudData.getMaxWakelockTimePerHour(0) * time * 1000 / 60) {
                        wakelocks.add(new DfsUtils.TimerEntry(wl.name, timeUs, count, wl.uid));
                    }
                }
            }
            wakelocks.sort(DfsUtils.timerComparator);
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        return wakelocks;
    }

    /**
     * Uses the same parcel layout as the kernel wakelock reader. It keeps only named entries with
     * positive time that StandbyAbnormalData.getWakeupType recognises, meaning a type of 0 or
     * more. The result is ordered with countComparator rather than timerComparator.
     */
    public ArrayList<DfsUtils.TimerEntry> getWakeupReasons(IBatteryStats batteryStats, long time) {
        ArrayList<DfsUtils.TimerEntry> entries = new ArrayList<>();

        Parcel parcel = Parcel.obtain();
        try {
            byte[] data = DfsUtils.statBytes(batteryStats, "getWakeupReasonStats");
            if (data != null) {
                parcel.unmarshall(data, 0, data.length);
                parcel.setDataPosition(0);
                int count = parcel.readInt();
                for (int i = 0; i < count; i++) {
                    String name = parcel.readString();
                    int count2 = parcel.readInt();
                    long timeS = parcel.readLong();

                    if (name != null && !name.isEmpty() && timeS > 0 &&
                            StandbyAbnormalData.getWakeupType(name) >= 0) {
                        entries.add(new DfsUtils.TimerEntry(name, timeS * 1000, count2));
                    }
                }
                entries.sort(DfsUtils.countComparator);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            parcel.recycle();
        }

        return entries;
    }

    /**
     * Returns false without touching any state when battery stats are unavailable; otherwise it
     * opens the session and returns true. A RemoteException partway through is only logged, so the
     * session still counts as started with some start fields unset.
     */
    public boolean startWork(int scene) {
        Log.d(TAG, "startWork scene=" + scene);
        final IBatteryStats stats = DfsUtils.getBatteryStats();
        if (stats == null) {
            Log.d(TAG, "BatteryStatsImpl get failed! Stop.");
            return false;
        }

        mWorkingScene = scene;
        // The flag is raised before the snapshot is collected, so a dump that runs meanwhile takes
        // the "working" branch instead of printing half-filled fields.
        bWorking = true;

        // Clears the previous session's lists and counters so stale end values can't mix with the
        // new start values.
        mOriginalData.reset();
        mOriginalData.mStartRealtimeMs = SystemClock.elapsedRealtime();
        mOriginalData.mStartWakeupReasonMap = getWakeupReasons(stats, mOriginalData.mStartRealtimeMs * 1000);
        mOriginalData.mStartKernelWakelockList = getKernelWakelocks(stats, -1, true);
        mOriginalData.mStartPartialWakelockList = getPartialWakelocks(stats, -1, true);
        mOriginalData.mStartChargeCounter = BSHelper.getCurrentBatteryCap();

        try {
            // These fields temporarily hold absolute totals; stopWork later subtracts them from
            // end totals. The flashlight and doze values are divided by 1,000,000 to turn
            // microseconds into seconds.
            mOriginalData.mFlashlightOnS = DfsUtils.statLong(stats, "getFlashlightOnTime", mOriginalData.mStartRealtimeMs * 1000, DfsUtils.WHICH) / 1000000;
            mOriginalData.mScreenDozeS = DfsUtils.statLong(stats, "getScreenDozeTime", SystemClock.elapsedRealtime() * 1000, DfsUtils.WHICH) / 1000000;
            mOriginalData.mDeviceIdleLightTimeUs = DfsUtils.statLong(stats, "getDeviceIdleModeTime", BatteryStats.DEVICE_IDLE_MODE_LIGHT,
                    mOriginalData.mStartRealtimeMs * 1000, DfsUtils.WHICH);
            mOriginalData.mDeviceIdleFullTimeUs = DfsUtils.statLong(stats, "getDeviceIdleModeTime", BatteryStats.DEVICE_IDLE_MODE_DEEP,
                    mOriginalData.mStartRealtimeMs * 1000, DfsUtils.WHICH);

            mOriginalData.mPhoneSignalStrengthStartData.poorTimeS =
                    UsageReader.getPoorSignalStrengthTime(stats, 2, false);
            mOriginalData.mPhoneSignalStrengthStartData.totalTimeS =
                    UsageReader.getPoorSignalStrengthTime(stats, 5, false);
            mOriginalData.mPhoneSignalStrengthStartData.activeTimeMs =
                    DfsUtils.statLong(stats, "getMobileRadioActiveTime", SystemClock.elapsedRealtime() * 1000, BatteryStats.STATS_SINCE_UNPLUGGED) / 1000;
            mOriginalData.mPhoneSignalStrengthStartData.packages = UsageReader.getMobileRxTxPackets();
            mOriginalData.mPhoneSignalStrengthStartData.bytes = UsageReader.getMobileRxTxBytes();

            mOriginalData.mWifiSignalStrengthStartData.poorTimeS =
                    UsageReader.getPoorSignalStrengthTime(stats, 2, true);
            mOriginalData.mWifiSignalStrengthStartData.totalTimeS =
                    UsageReader.getPoorSignalStrengthTime(stats, 5, true);
            mOriginalData.mWifiSignalStrengthStartData.activeTimeMs =
                    stats.getWifiBatteryStats().getKernelActiveTimeMillis();
            // Wi-Fi traffic is taken as total minus mobile, so the mobile counters above must be
            // read first. Example: 1000 total packets and 300 mobile packets give 700 for Wi-Fi.
            mOriginalData.mWifiSignalStrengthStartData.packages = UsageReader.getTotalRxTxPackets() -
                    mOriginalData.mPhoneSignalStrengthStartData.packages;
            mOriginalData.mWifiSignalStrengthStartData.bytes = UsageReader.getTotalRxTxBytes() -
                    mOriginalData.mPhoneSignalStrengthStartData.bytes;
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }

        return bWorking;
    }

    public void stopWork() {
        Log.d(TAG, "stopWork");
        // A stop without a matching start is ignored, so repeated stop calls do nothing.
        if (bWorking == false) {
            Log.d(TAG, "Discard! Work not start.");
            return;
        }
        // Cleared before the later checks, so a session that is too short or has no stats still
        // ends up stopped and is simply discarded.
        bWorking = false;

        long timeEnd = SystemClock.elapsedRealtime();
        // Sessions shorter than the cloud minimum are dropped before any end data is collected.
        // That leaves the previous mAbnormalData and the partly filled snapshot in place.
        if (timeEnd - mOriginalData.mStartRealtimeMs < mCloudData.getMinDurationMs()) {
            Log.d(TAG, "Discard! Sampling time is too short. time=" + (timeEnd - mOriginalData.mStartRealtimeMs) + "ms");
            return;
        }

        final IBatteryStats stats = DfsUtils.getBatteryStats();
        if (stats == null) {
            return;
        }

        long time = timeEnd - mOriginalData.mStartRealtimeMs;
        mOriginalData.mEndWakeupReasonMap = getWakeupReasons(stats, timeEnd * 1000);
        // Passing the session length makes the end lists filter against the per-hour cutoff,
        // whereas the start lists used forStart with no cutoff.
        mOriginalData.mEndKernelWakelockList = getKernelWakelocks(stats, time, false);
        mOriginalData.mEndPartialWakelockList = getPartialWakelocks(stats, time, false);
        mOriginalData.mEndChargeCounter = BSHelper.getCurrentBatteryCap();
        mOriginalData.mEndRealtimeMs = timeEnd;

        try {
            // Each stored start total is replaced by end minus start, so after this block these
            // fields hold the amount accrued during the session. If a RemoteException occurs
            // midway, the fields not yet reached keep their start totals.
            mOriginalData.mFlashlightOnS = DfsUtils.statLong(stats, "getFlashlightOnTime", timeEnd * 1000, DfsUtils.WHICH) / 1000000
                    - mOriginalData.mFlashlightOnS;
            mOriginalData.mScreenDozeS = DfsUtils.statLong(stats, "getScreenDozeTime", timeEnd * 1000, DfsUtils.WHICH) / 1000000
                    - mOriginalData.mScreenDozeS;
            mOriginalData.mDeviceIdleLightTimeUs = DfsUtils.statLong(stats, "getDeviceIdleModeTime", BatteryStats.DEVICE_IDLE_MODE_LIGHT,
                    timeEnd * 1000, DfsUtils.WHICH) - mOriginalData.mDeviceIdleLightTimeUs;
            mOriginalData.mDeviceIdleFullTimeUs = DfsUtils.statLong(stats, "getDeviceIdleModeTime", BatteryStats.DEVICE_IDLE_MODE_DEEP,
                    timeEnd * 1000, DfsUtils.WHICH) - mOriginalData.mDeviceIdleFullTimeUs;
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }

        // The detector sees the scene captured at startWork; only a non-null result is sent
        // upstream.
        mAbnormalData = mAbnormalDetector.getAbnormalData(mOriginalData, mWorkingScene);
        if (mAbnormalData == null) {
            Log.d(TAG, "No abnormal");
        } else {
            MiEventConstructor.getInstance().upToMiSight(mAbnormalData);
        }
    }
}
