/*
 * Holds the timing state and event hooks that PowerCheckerService feeds to a power-checker
 * notifier, along with the plain value types that carry per-uid battery statistics. Values arrive
 * through the update methods, and each notify method forwards to a protected on-hook that does
 * nothing here, so a subclass overrides the hooks to act on the events. UidStatsInfo gathers one
 * uid's live counters and resolves its package. UidRecordInfo keeps a copy of those counters as a
 * baseline, and PowerExceedInfo pairs a current copy with a baseline copy. The BaseInfo copy
 * constructor takes each of these snapshots, so later changes to the source object do not reach a
 * stored record.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BatteryStats;
import android.os.Process;
import android.util.ArrayMap;
import android.util.Log;

import com.miui.powerkeeper.utils.PackageUtil;

public class PowerCheckerNotifier {
    private static final String TAG = "PowerChecker.Notifier";

    /**
     * Taken from the service once, when the class initialises. Because it is final, this class
     * never follows any later change made there.
     */
    protected static final boolean DEBUG = PowerCheckerService.DEBUG;
    /**
     * Starts with the service's value but is not final. Because the field is static, one call to
     * updateStatsType changes it for every notifier instance and subclass at once.
     */
    protected static int WHICH = PowerCheckerService.WHICH;


    public  static final String RECORD_SPLITER =
        "======================================";

    /**
     * Replaced, not merged, on each updateBatteryStatsTime call. It is null until the first call.
     */
    protected PowerCheckerService.BatteryStatsTime mBatteryStatsTime;
    protected long mBatteryRealTimeInc;
    protected long mBatteryRealTimeSinceCurrent;
    protected long mDummyRealTimeSinceCurrent;

    /**
     * Set by notifyUnPluggedEvent and reset only by clearUnPluggedEvent. It therefore stays true
     * across any number of unplug events until something clears it.
     */
    protected boolean mUnplugEventFlag = false;

    long getBatteryRealTimeInc()
    {
        return mBatteryRealTimeInc;
    }

    long getBatteryRealTimeSinceCurrent()
    {
        return mBatteryRealTimeSinceCurrent;
    }

    long getDummyRealTimeSinceCurrent()
    {
        return mDummyRealTimeSinceCurrent;
    }

    void updateStatsType(int which) {
        // Locks the class object rather than the instance, because WHICH is static and shared by
        // all instances.
        synchronized (PowerCheckerNotifier.class) {
            WHICH = which;
        }
    }


    /**
     * Keeps the caller's object by reference rather than copying it, so any later change the
     * caller makes to statsDiff shows up here.
     */
    void updateBatteryStatsTime(PowerCheckerService.BatteryStatsTime statsDiff, long BatteryRealTime)
    {
        mBatteryStatsTime = statsDiff;
        mBatteryRealTimeInc = BatteryRealTime;
    }

    /**
     * Both times are always written together, so the two fields describe the same check.
     */
    void updatePowerCheckerBatteryStatsTime(long BatteryRealTime, long DummyRealTime)
    {
        mBatteryRealTimeSinceCurrent = BatteryRealTime;
        mDummyRealTimeSinceCurrent = DummyRealTime;

    }

    void notifyUnPluggedEvent() {
        Log.d(TAG, "UnPlugged event happend after last check");
        mUnplugEventFlag = true;
    }

    void clearUnPluggedEvent() {
        mUnplugEventFlag = false;
    }

    /**
     * Left empty so that a subclass can override it. notifyStartSchedulePowerCheckerCycle always
     * reaches this hook, whichever override is in place.
     */
    protected void onStartSchedulePowerCheckerCycle(boolean powerCheckerEnabled)
    {
    }

    /**
     * Package-private entry point. It passes the flag through unchanged, and virtual dispatch
     * selects the subclass override.
     */
    void notifyStartSchedulePowerCheckerCycle(boolean powerCheckerEnabled)
    {
       onStartSchedulePowerCheckerCycle(powerCheckerEnabled);
    }

    /**
     * Empty hook with the same pattern as the start hook. A subclass overrides it to react to a
     * reschedule.
     */
    protected void onReSchedulePowerChecker(boolean powerCheckerEnableed)
    {

    }

    void notifyReSchedulePowerChecker(boolean powerCheckerEnableed)
    {
       onReSchedulePowerChecker(powerCheckerEnableed);
    }

    /**
     * Empty hook that receives the immediate-stop event. The call carries no arguments.
     */
    protected void onStopPowerCheckerImmediately()
    {
    }

    void   notifyStopPowerCheckerImmediately()
    {
       onStopPowerCheckerImmediately();
    }

    /**
     * One uid's counters. Fields ending in Ms or Time are rendered by toString as formatted
     * durations, and the others as raw numbers.
     */
    public static class BaseInfo {
        long totalFgTimeMs;
        int totalFgTimes;

        long totalFull;
        long totalPartial;
        long totalWindow;
        long totalPartialSinceCharged;

        long fullWifiLockTime;
        long wifiScanTime;

        int countGPS;
        long gpsSensorHoldTime;

        long totalUserCpuTime;
        long totalSystemCpuTime;

        long mobileActiveTime;
        int mobileActiveCount;
        long mobileRxBytes;
        long mobileTxBytes;
        long wifiRxBytes;
        long wifiTxBytes;
        long mobileRxPackets;
        long mobileTxPackets;
        long wifiRxPackets;
        long wifiTxPackets;

        long screenOffBytes;
        long backgroundBytes;

        long fgActivityTimeMs;
        int fgActivityTimes;

        long screenOffAudioOnTimeMs;
        int screenOffAudioOnTimes;

        long backgroundAudioOnTimeMs;
        int backgroundAudioOnTimes;

        /**
         * Every counter starts at zero, so a fresh instance can act as an all-zero baseline.
         */
        public BaseInfo() {
            totalFgTimeMs = 0;
            totalFgTimes = 0;

            totalFull = 0;
            totalPartial = 0;
            totalWindow = 0;
            totalPartialSinceCharged = 0;

            fullWifiLockTime = 0;
            wifiScanTime = 0;

            countGPS=0;
            gpsSensorHoldTime = 0;

            totalUserCpuTime=0;
            totalSystemCpuTime=0;

            mobileActiveTime = 0;
            mobileActiveCount = 0;
            mobileRxBytes = 0;
            mobileTxBytes = 0;
            wifiRxBytes = 0;
            wifiTxBytes = 0;
            mobileRxPackets = 0;
            mobileTxPackets = 0;
            wifiRxPackets = 0;
            wifiTxPackets = 0;

            screenOffBytes = 0;
            backgroundBytes = 0;

            fgActivityTimeMs = 0;
            fgActivityTimes = 0;

            screenOffAudioOnTimeMs = 0;
            screenOffAudioOnTimes = 0;

            backgroundAudioOnTimeMs = 0;
            backgroundAudioOnTimes = 0;
        }

        /**
         * Copies each field one by one. A field added to the class must also be added here, to the
         * default constructor and to toString; otherwise copies lose its value without any error.
         * Passing a null other throws NullPointerException.
         */
        public BaseInfo(BaseInfo other) {
            totalFgTimeMs = other.totalFgTimeMs;
            totalFgTimes = other.totalFgTimes;

            totalFull = other.totalFull;
            totalPartial = other.totalPartial;
            totalWindow = other.totalWindow;
            totalPartialSinceCharged = other.totalPartialSinceCharged;

            fullWifiLockTime = other.fullWifiLockTime;
            wifiScanTime = other.wifiScanTime;

            countGPS = other.countGPS;
            gpsSensorHoldTime = other.gpsSensorHoldTime;

            totalUserCpuTime = other.totalUserCpuTime;
            totalSystemCpuTime = other.totalSystemCpuTime;

            mobileActiveTime = other.mobileActiveTime;
            mobileActiveCount = other.mobileActiveCount;
            mobileRxBytes = other.mobileRxBytes;
            mobileTxBytes = other.mobileTxBytes;
            wifiRxBytes = other.wifiRxBytes;
            wifiTxBytes = other.wifiTxBytes;
            mobileRxPackets = other.mobileRxPackets;
            mobileTxPackets = other.mobileTxPackets;
            wifiRxPackets = other.wifiRxPackets;
            wifiTxPackets = other.wifiTxPackets;

            screenOffBytes = other.screenOffBytes;
            backgroundBytes = other.backgroundBytes;

            fgActivityTimeMs = other.fgActivityTimeMs;
            fgActivityTimes = other.fgActivityTimes;

            screenOffAudioOnTimeMs = other.screenOffAudioOnTimeMs;
            screenOffAudioOnTimes = other.screenOffAudioOnTimes;

            backgroundAudioOnTimeMs = other.backgroundAudioOnTimeMs;
            backgroundAudioOnTimes = other.backgroundAudioOnTimes;
        }

        @Override
        public String toString() {
            // Builds a multi-line block with two leading spaces per field. The tabular byte and
            // packet counters are appended as plain numbers.
            StringBuilder sb = new StringBuilder();
            sb.append("  totalFgTimeMs = ");
            PowerCheckerUtils.formatTimeMs(sb, totalFgTimeMs);
            sb.append(", totalFgTimes = " + totalFgTimes + "\n");
            sb.append("  totalFull = ");
            PowerCheckerUtils.formatTimeMs(sb, totalFull);
            sb.append(", totalPartial = ");
            PowerCheckerUtils.formatTimeMs(sb, totalPartial);
            sb.append(", totalWindow = ");
            PowerCheckerUtils.formatTimeMs(sb, totalWindow);
            sb.append("\n");
            sb.append(", totalPartialSinceCharged = ");
            PowerCheckerUtils.formatTimeMs(sb, totalPartialSinceCharged);
            sb.append("  fullWifiLockTime = ");
            PowerCheckerUtils.formatTimeMs(sb, fullWifiLockTime);
            sb.append(", wifiScanTime = ");
            PowerCheckerUtils.formatTimeMs(sb, wifiScanTime);
            sb.append("\n");
            sb.append("  gpsSensorHoldTime = ");
            PowerCheckerUtils.formatTimeMs(sb, gpsSensorHoldTime);
            sb.append(", countGPS = " + countGPS + "\n");
            sb.append("  totalUserCpuTime = ");
            PowerCheckerUtils.formatTimeMs(sb, totalUserCpuTime);
            sb.append(", totalSystemCpuTime = ");
            PowerCheckerUtils.formatTimeMs(sb, totalSystemCpuTime);
            sb.append("\n");
            sb.append("  mobileActiveTime = ");
            PowerCheckerUtils.formatTimeMs(sb, mobileActiveTime);
            sb.append(", mobileActiveCount = " + mobileActiveCount + "\n");
            sb.append("  mobileRxBytes = " + mobileRxBytes);
            sb.append(", mobileTxBytes = " + mobileTxBytes + "\n");
            sb.append("  mobileRxPackets = " + mobileRxPackets);
            sb.append(", mobileTxPackets = " + mobileTxPackets + "\n");
            sb.append("  wifiRxBytes = " + wifiRxBytes);
            sb.append(", wifiTxBytes = " + wifiTxBytes + "\n");
            sb.append("  wifiRxPackets = " + wifiRxPackets);
            sb.append(", wifiTxPackets = " + wifiTxPackets + "\n");
            sb.append("  screenOffBytes = " + screenOffBytes);
            sb.append(", backgroundBytes = " + backgroundBytes + "\n");
            sb.append("  fgActivityTimeMs = ");
            PowerCheckerUtils.formatTimeMs(sb, fgActivityTimeMs);
            sb.append(", fgActivityTimes = " + fgActivityTimes + "\n");
            sb.append("  screenOffAudioOnTimeMs = ");
            PowerCheckerUtils.formatTimeMs(sb, screenOffAudioOnTimeMs);
            sb.append(", screenOffAudioOnTimes = " + screenOffAudioOnTimes + "\n");
            sb.append("  backgroundAudioOnTimeMs = ");
            PowerCheckerUtils.formatTimeMs(sb, backgroundAudioOnTimeMs);
            sb.append(", backgroundAudioOnTimes = " + backgroundAudioOnTimes + "\n");
            return sb.toString();
        }
    }

    /**
     * Three durations in the unit that PowerCheckerUtils.formatTimeMs formats. The constructor
     * stores them without any checks.
     */
    public static class CpuTime {
        long userTime;
        long systemTime;
        long foregroundTime;

        public CpuTime(long user, long system, long foreground)
        {
            userTime=user;
            systemTime=system;
            foregroundTime=foreground;
        }

        @Override
        public String toString()
        {
            // Yields one line shaped as user "usr + " system "krn ; " foreground "fg", with each
            // duration written by formatTimeMs.
            StringBuilder sb = new StringBuilder();
            PowerCheckerUtils.formatTimeMs(sb,userTime);
            sb.append("usr + ");
            PowerCheckerUtils.formatTimeMs(sb,systemTime);
            sb.append("krn ; ");
            PowerCheckerUtils.formatTimeMs(sb,foregroundTime);
            sb.append("fg");
            return sb.toString();
        }
    }

    /**
     * Records a uid that crossed a threshold. It pairs a snapshot of the current counters with the
     * earlier baseline, under the given type and priorities.
     */
    public static class PowerExceedInfo {
        int uid;

        BatteryStats.Uid uidObj;

        int type;

        BaseInfo info;
        BaseInfo lastInfo;


        int priority;

        int detectPriority;

        String proc;

        CpuTime cpuTime;
        CpuTime lastCpuTime;

        String pkg;

        int wakeupTimes;
        int lastWakeupTimes;

        String packageName;
        String packageVersion;

        /**
         * info must not be null, because its fields are read straight away. lastInfo may be null.
         */
        public PowerExceedInfo(int threshold, int plevel, int dplevel, UidStatsInfo info, UidRecordInfo lastInfo) {
            type = threshold;
            priority = plevel;
            detectPriority = dplevel;

            uid = info.uid;
            // Shares the caller's BatteryStats.Uid reference; it is not copied.
            uidObj = info.uidObj;

            // Copies the counters, so that later updates to the UidStatsInfo do not change this
            // record.
            this.info = new BaseInfo(info.info);

            if (lastInfo == null) {
                // If there is no earlier record, the baseline is all zeros, so this.lastInfo is
                // never null after construction.
                this.lastInfo = new BaseInfo();
            } else {
                this.lastInfo = new BaseInfo(lastInfo.info);
            }

            // The constructor leaves the process, CPU-time, package and wakeup fields empty. They
            // hold only what other code assigns afterwards.
            proc = null;
            cpuTime = null;
            lastCpuTime = null;

            pkg = null;
            wakeupTimes = 0;
            lastWakeupTimes = 0;

            packageName = info.packageName;
            packageVersion = info.packageVersion;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("  uid = " + uid);
            sb.append(", type = " + type);
            sb.append(", priority = " + priority + "\n");
            if (info != null) {
                sb.append(info.toString());
            }
            if (lastInfo != null) {
                sb.append(lastInfo.toString());
            }
            sb.append("  proc = " + proc);
            sb.append(", cpuTime = " + cpuTime);
            sb.append(", lastCpuTime = " + lastCpuTime + "\n");
            sb.append("  pkg = " + pkg);
            sb.append(", wakeupTimes = " + wakeupTimes);
            sb.append(", lastWakeupTimes = " + lastWakeupTimes + "\n");
            sb.append("  packageName = " + packageName);
            sb.append(", packageVersion = " + packageVersion + "\n");
            return sb.toString();
        }
    }

    /**
     * Keeps only a uid and a copy of its counters, without the BatteryStats.Uid object. It serves
     * as a light baseline that can be passed later as lastInfo to PowerExceedInfo.
     */
    public static class UidRecordInfo {
        int uid;

        BaseInfo info;

        public UidRecordInfo(UidStatsInfo info) {
            uid = info.uid;

            this.info = new BaseInfo(info.info);
        }

        @Override
        public String toString() {
            // info is set in the constructor from a copy, so toString does not hit a null there.
            return info.toString();
        }
    }

    /**
     * Live statistics for one uid while they are being collected. It holds the counters, the
     * per-key CPU times, the wakeup counts and the resolved package identity.
     */
    public static class UidStatsInfo {
        int uid;

        BatteryStats.Uid uidObj;

        BaseInfo info;

        /**
         * Keyed by a string name and created empty. The constructor adds no entries.
         */
        ArrayMap<String, CpuTime> procCpuTimeStats = new ArrayMap<String, CpuTime>();

        /**
         * Keyed by package name, holding that package's wakeup count.
         */
        ArrayMap<String, Integer> pkgWakeupStats = new ArrayMap<String, Integer>();

        String packageName;
        String packageVersion;

        /**
         * context must not be null when uid is at or above Process.FIRST_APPLICATION_UID, because
         * only then is getPackageManager called.
         */
        public UidStatsInfo(Context context, int id, BatteryStats.Uid uidObj) {
            uid = id;
            this.uidObj = uidObj;
            info = new BaseInfo();

            packageName = null;
            packageVersion = null;

            // Only application uids get a package lookup, so a uid below the first application uid
            // keeps a null name and version. For example, uid 1000 leaves both fields null.
            if (uid >= Process.FIRST_APPLICATION_UID) {
                PackageManager pm = context.getPackageManager();
                // May return several packages when they share one uid.
                String[] packages = pm.getPackagesForUid(uid);
                if (packages != null && packages.length > 0) {
                    // Takes the first package the platform returns. For example, with packages
                    // ["a", "b"] the name becomes "a", and the version comes from a's package
                    // info.
                    packageName = packages[0];
                    packageVersion = PackageUtil.getAppVersion(pm, packageName);
                } else {
                    // No package known for this uid: fall back to the uid itself
                    packageName = Integer.toString(uid);
                }
            }
        }
    }

    /**
     * A time and a count taken from a battery-stats timer, kept as a snapshot.
     */
    public static class Timer {
        /**
         * Holds a time and a count exactly as passed to the constructor, without any conversion.
         */
        long time;
        int count;

        public Timer(long time, int count) {
            this.time = time;
            this.count = count;
        }

        @Override
        public String toString() {
            return "time = " + time + ", count = " + count;
        }
    }

    /**
     * Counters of one RPM subsystem as the kernel reports them; -1 until read.
     */
    public static class ModuleRpmSubsysStats {
        public long rpmSubsysCount;
        public long rpmSubsysEntry;
        public long rpmSubsysExit;
        public long rpmSubsysDuration;
        public long rpmSubsysStatus;

        /**
         * Stores all five values as given, with no range checks.
         */
        public ModuleRpmSubsysStats(long count, long entry, long exit, long duration, long status) {
            rpmSubsysCount = count;
            rpmSubsysEntry = entry;
            rpmSubsysExit = exit;
            rpmSubsysDuration = duration;
            rpmSubsysStatus = status;
        }

        @Override
        public String toString() {
            // Produces a single line listing the five counters in the order count, entry, exit,
            // duration, status.
            return "count = " + rpmSubsysCount + ", entry = " + rpmSubsysEntry + ", exit = " + rpmSubsysExit
                    + ", duration = " + rpmSubsysDuration + ", status = " + rpmSubsysStatus;
        }
    }
}
