/*
 * Turns power-limit violations into text reports, keeps the latest report per key, and sends each
 * one as an analytics event. Each notify method reads a PowerExceedInfo that holds a current and a
 * previous snapshot. It writes the growth between them first, then the totals since unplugged,
 * wraps both in a PowerExceedRecord, stores it in the map for its type, and uploads it.
 * updatePowerExceedRecordAction later changes a stored record's action and uploads it again, and
 * the cycle callbacks empty the maps. mBatteryStatsTime, mBatteryRealTimeInc,
 * mBatteryRealTimeSinceCurrent, mDummyRealTimeSinceCurrent, WHICH and DEBUG are inherited, and are
 * read at the moment a report is built.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.BatteryStats;
import android.os.BatteryStats.Timer;
import android.os.BatteryStats.Uid;
import android.os.Build;
import android.os.Process;
import android.util.Log;

import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.analytics.Action;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.Tracker;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PowerCheckerProcessNotifier extends PowerCheckerNotifier {
    private static final String TAG = "PowerChecker.ProcessNotifier";
    /**
     * Indexed by the record type number that the notify methods pass to PowerExceedRecord and that
     * updatePowerExceedRecordAction switches on. For example, type 2 selects
     * "processed_wifi_scan_too_many_times" as the keyword suffix.
     */
    private static final String[] sRecordTypeStringMap = {
            "processed_kernel_wakelock_hold_too_long",
            "processed_android_wakelock_hold_too_long",
            "processed_wifi_scan_too_many_times",
            "processed_hold_gps_at_background_too_long",
            "processed_consume_too_much_cpu_at_background",
            "processed_alarm_wakeup_device_too_many_times",
            "processed_mobile_radio_active_too_many_times"
    };
    /**
     * JSON field names written by PowerExceedRecord.toJson.
     */
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_ACTION = "action";
    public static final String KEY_RECORD_TIME = "record_time";
    public static final String KEY_TIME_ON_BATTERY = "time_on_battery";
    public static final String KEY_SUMMARY = "summary";
    public static final String KEY_TYPE = "type";
    public static final String KEY_UID = "uid";
    public static final String KEY_PACKAGE_NAME = "package_name";
    public static final String KEY_PACKAGE_VERSION = "package_version";
    /**
     * Shared with every PowerExceedRecord, which formats its record time through this notifier's
     * instance for both toString and toJson.
     */
    SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
    private Context mContext;
    private PackageManager mPackageManager;
    /**
     * Raw maps, so callers cast values to PowerExceedRecord. Types 1, 2, 3 and 6 are keyed by
     * boxed uid, type 4 (CPU) by process name, and type 5 (wakeups) by package name. Each map
     * holds at most one record per key.
     */
    private HashMap mUidWifiScanRecords;
    private HashMap mUidBgGPSTimeRecords;
    private HashMap mUidPartialWaklockRecords;
    private HashMap mUidMobileRadioRecords;
    private HashMap mProcBgCPUTimeRecords;
    private HashMap mPkgWakeupTimesRecords;

    /**
     * All maps start empty, and the PackageManager is cached for the version lookup in
     * notifyUidWakeupsExceedLimit.
     */
    public PowerCheckerProcessNotifier(Context context) {
        mContext = context;
        mUidWifiScanRecords = new HashMap();
        mUidBgGPSTimeRecords = new HashMap();
        mUidPartialWaklockRecords = new HashMap();
        mUidMobileRadioRecords = new HashMap();
        mProcBgCPUTimeRecords = new HashMap();
        mPkgWakeupTimesRecords = new HashMap();
        mPackageManager = mContext.getPackageManager();
    }

    /**
     * Drops every stored record, so updatePowerExceedRecordAction and dump see nothing until new
     * violations are reported.
     */
    private void clearPowerExceedRecords() {
        mUidPartialWaklockRecords.clear();
        mUidWifiScanRecords.clear();
        mUidBgGPSTimeRecords.clear();
        mPkgWakeupTimesRecords.clear();
        mProcBgCPUTimeRecords.clear();
        mUidMobileRadioRecords.clear();
    }

    /**
     * Old records survive a planned start and are cleared only when the cycle starts immediately.
     */
    @Override
    protected void onStartSchedulePowerCheckerCycle(boolean immediately) {
        Log.i(TAG, "notify start a new schedule power check cycle");
        if (immediately) {
            Log.i(TAG, "start immediately, clear old records");
            clearPowerExceedRecords();
        }
    }

    @Override
    protected void onStopPowerCheckerImmediately() {
        Log.i(TAG, "notify stop power check cycle");
        clearPowerExceedRecords();
    }

    /**
     * Unlike a new cycle, a re-schedule clears records whether it is immediate or planned.
     */
    @Override
    protected void onReSchedulePowerChecker(boolean immediately) {
        Log.i(TAG, "notify re-schedule a power check cycle "
                + (immediately ? "immediately" : "planned"));
        clearPowerExceedRecords();
    }

    /**
     * Builds a type 1 report. The keyword names the uid itself for uids below
     * Process.FIRST_APPLICATION_UID and the package otherwise, so uid 1000 gives
     * "1000:processed_android_wakelock_hold_too_long". The summary lists wakelock and network
     * growth since the last snapshot, then totals since unplugged, then every wakelock and sync of
     * the uid, then counters since the checker's current point.
     */
    void notifyUidPartialWakelockExceedLimit(int action, PowerExceedInfo info) {
        int uid = info.uid;
        int priority = info.priority;
        StringBuilder mKeywords = new StringBuilder();
        StringBuilder mSummaryDesc = new StringBuilder();
        if (uid < Process.FIRST_APPLICATION_UID) {
            mKeywords.append(uid + ":" + sRecordTypeStringMap[1]);
        } else {
            mKeywords.append(info.packageName + ":" + sRecordTypeStringMap[1]);
        }
        // Each value is the current snapshot minus the previous one. A partial total of 900000 now
        // against 300000 last time reports 600000.
        long totalFull = info.info.totalFull - info.lastInfo.totalFull;
        long totalPartial = info.info.totalPartial - info.lastInfo.totalPartial;
        long totalWindow = info.info.totalWindow - info.lastInfo.totalWindow;
        long totalPChrg = info.info.totalPartialSinceCharged - info.lastInfo.totalPartialSinceCharged;
        mSummaryDesc.append("Total Full Wake Lock: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, totalFull);
        mSummaryDesc.append("\n");
        mSummaryDesc.append("Total Partial Wake Lock (unplugged): ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, totalPartial);
        mSummaryDesc.append("\n");
        mSummaryDesc.append("Total Partial Wake Lock (charged): ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, totalPChrg);
        // The bracket shows both raw since-charged totals, so a reader can check the subtraction
        // above.
        mSummaryDesc.append("(");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.totalPartialSinceCharged);
        mSummaryDesc.append(" - ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.lastInfo.totalPartialSinceCharged);
        mSummaryDesc.append(")");
        mSummaryDesc.append("\n");
        mSummaryDesc.append("Total Window Wake Lock: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, totalWindow);
        mSummaryDesc.append("\n");
        long mRxB = info.info.mobileRxBytes - info.lastInfo.mobileRxBytes;
        long mTxB = info.info.mobileTxBytes - info.lastInfo.mobileTxBytes;
        long mRxP = info.info.mobileRxPackets - info.lastInfo.mobileRxPackets;
        long mTxP = info.info.mobileTxPackets - info.lastInfo.mobileTxPackets;
        // The mobile line is written only when at least one counter grew. Identical snapshots
        // leave it out entirely.
        if ((mRxB > 0) || (mTxB > 0) || (mRxP > 0) || (mTxP > 0)) {
            mSummaryDesc.append("Mobile network: ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(mRxB) + " received, ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(mTxB) + " sent ");
            mSummaryDesc.append("(packets " + mRxP + " received, " + mTxP + " sent)\n");
        }
        long wRxB = info.info.wifiRxBytes - info.lastInfo.wifiRxBytes;
        long wTxB = info.info.wifiTxBytes - info.lastInfo.wifiTxBytes;
        long wRxP = info.info.wifiRxPackets - info.lastInfo.wifiRxPackets;
        long wTxP = info.info.wifiTxPackets - info.lastInfo.wifiTxPackets;
        if ((wRxB > 0) || (wTxB > 0) || (wRxP > 0) || (wTxP > 0)) {
            mSummaryDesc.append("Wi-Fi network: ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(wRxB) + " received, ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(wTxB) + " sent ");
            mSummaryDesc.append("(packets " + wRxP + " received, " + wTxP + " sent)\n");
        }
        mSummaryDesc.append("Stats since unplugged:\n");
        mSummaryDesc.append("priority: " + info.detectPriority + "\n");
        mSummaryDesc.append("Time on Battery: ");
        // whichBatteryRealtime is divided by 1000 before formatTimeMs. For example, 7200000000
        // becomes 7200000 and prints as two hours.
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, mBatteryStatsTime.whichBatteryRealtime / 1000);
        mSummaryDesc.append("\n");
        // This block prints the raw current counters rather than deltas, under the "since
        // unplugged" heading.
        if (info.info.mobileRxBytes > 0 || info.info.mobileTxBytes > 0
                || (info.info.mobileRxPackets > 0) || (info.info.mobileTxPackets > 0)) {
            mSummaryDesc.append("Mobile network: ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(info.info.mobileRxBytes) + " received, ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(info.info.mobileTxBytes) + " sent ");
            mSummaryDesc.append("(packets " + info.info.mobileRxPackets + " received, " + info.info.mobileTxPackets + " sent)\n");
        }
        if (info.info.wifiRxBytes > 0 || info.info.wifiTxBytes > 0
                || (info.info.wifiRxPackets > 0) || (info.info.wifiTxPackets > 0)) {
            mSummaryDesc.append("Wi-Fi network: ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(info.info.wifiRxBytes) + " received, ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(info.info.wifiTxBytes) + " sent ");
            mSummaryDesc.append("(packets " + info.info.wifiRxPackets + " received, " + info.info.wifiTxPackets + " sent)\n");
        }
        // Reads every wakelock the uid holds. The loop body never runs when the map is empty, so
        // the size check only skips creating the iterator.
        Uid u = info.uidObj;
        final Map<String, ? extends Uid.Wakelock> uidWakelocks = u.getWakelockStats();
        final int N = uidWakelocks.size();
        if (N > 0) {
            Iterator wakelocksIt = uidWakelocks.entrySet().iterator();
            while (wakelocksIt.hasNext()) {
                Map.Entry ent = (Map.Entry) wakelocksIt.next();
                Uid.Wakelock wl = (Uid.Wakelock) ent.getValue();
                mSummaryDesc.append("Wake lock ");
                mSummaryDesc.append(ent.getKey() + ":");
                long batteryRealtime = mBatteryStatsTime.batteryRealtime;
                String wType = null;
                BatteryStats.Timer fTimer = wl.getWakeTime(BatteryStats.WAKE_TYPE_FULL);
                BatteryStats.Timer pTimer = wl.getWakeTime(BatteryStats.WAKE_TYPE_PARTIAL);
                BatteryStats.Timer wTimer = wl.getWakeTime(BatteryStats.WAKE_TYPE_WINDOW);
                long activeTime = 0;
                int count = 0;
                // The first non-null timer in the order full, partial, window picks the label and
                // the counts. If all three are null, wType stays null and the line reads "null (0
                // times)" with zero time.
                if (fTimer != null) {
                    wType = "full";
                    activeTime = PowerCheckerUtils.computeWakeLockTime(fTimer, batteryRealtime, WHICH);
                    count = fTimer.getCountLocked(WHICH);
                } else if (pTimer != null) {
                    wType = "partial(unplugged)";
                    activeTime = PowerCheckerUtils.computeWakeLockTime(pTimer, batteryRealtime, WHICH);
                    count = pTimer.getCountLocked(WHICH);
                } else if (wTimer != null) {
                    wType = "window";
                    activeTime = PowerCheckerUtils.computeWakeLockTime(wTimer, batteryRealtime, WHICH);
                    count = wTimer.getCountLocked(WHICH);
                }
                PowerCheckerUtils.formatTimeMs(mSummaryDesc, activeTime);
                mSummaryDesc.append(wType + " (" + count + " times) realtime\n");
                // The partial timer is read again and reported a second time with which = 0, the
                // BatteryStats since-charged statistic. A full or window wakelock that also has a
                // partial timer therefore gets two lines.
                pTimer = wl.getWakeTime(BatteryStats.WAKE_TYPE_PARTIAL);
                if (pTimer != null) {
                    mSummaryDesc.append("Wake lock ");
                    mSummaryDesc.append(ent.getKey() + ":");
                    long tTicks = PowerCheckerUtils.computeWakeLockTime(pTimer,
                            batteryRealtime,
                            0);
                    count = pTimer.getCountLocked(0);
                    PowerCheckerUtils.formatTimeMs(mSummaryDesc, tTicks);
                    mSummaryDesc.append("partial(charged) (" + count + " times) realtime\n");
                }
            }
        }
        // Sync stats are read only on API 21 and later. Any reflection or cast failure is logged
        // and the report continues without sync lines.
        if (Build.VERSION.SDK_INT >= 21) {
            try {
                // getSyncStats is not public API, so it is looked up reflectively
                Method getSyncStats = Uid.class.getDeclaredMethod("getSyncStats");
                final Map<String, BatteryStats.Timer> syncStats = (Map<String, BatteryStats.Timer>) getSyncStats.invoke(u);
                final int NSY = syncStats.size();
                if (NSY > 0) {
                    Iterator syncIt = syncStats.entrySet().iterator();
                    while (syncIt.hasNext()) {
                        Map.Entry ent = (Map.Entry) syncIt.next();
                        BatteryStats.Timer timer = (BatteryStats.Timer) ent.getValue();
                        // Adding 500 before dividing by 1000 rounds to the nearest unit. For
                        // example, 2499499 gives 2499 and 2499500 gives 2500.
                        long totalTime = (timer.getTotalTimeLocked(mBatteryStatsTime.batteryRealtime,
                                WHICH) + 500) / 1000;
                        int count = timer.getCountLocked(WHICH);
                        mSummaryDesc.append("Sync ");
                        mSummaryDesc.append(ent.getKey() + ": ");
                        // A sync whose rounded time is 0 is still listed, but marked "(not used)"
                        // without a count.
                        if (totalTime != 0) {
                            PowerCheckerUtils.formatTimeMs(mSummaryDesc, totalTime);
                            mSummaryDesc.append("realtime (" + count + " times)\n");
                        } else {
                            mSummaryDesc.append("(not used)\n");
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "extract sync stasts info", e);
            }
        }
        mSummaryDesc.append("Power checker battery stats since current:\n");
        mSummaryDesc.append("Time on Battery and Screen off: ");
        // mBatteryRealTimeSinceCurrent is scaled down by 1000 the same way as the battery realtime
        // above.
        PowerCheckerUtils.formatTimeMs(mSummaryDesc,
                mBatteryRealTimeSinceCurrent / 1000);
        mSummaryDesc.append("\n");
        // Screen-off network and audio lines appear only when their totals are positive.
        if (info.info.screenOffBytes > 0) {
            mSummaryDesc.append("Screen off network: ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(info.info.screenOffBytes) + " \n");
        }
        if (info.info.screenOffAudioOnTimeMs > 0) {
            mSummaryDesc.append("Screen off audio: ");
            PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.screenOffAudioOnTimeMs);
            mSummaryDesc.append("realtime (" + info.info.screenOffAudioOnTimes + " times)\n");
        }
        if (mUidPartialWaklockRecords.containsKey(uid)) {
            mUidPartialWaklockRecords.remove(uid);
        }
        // The record takes mBatteryRealTimeInc as its time on battery. Putting it under the uid
        // replaces any earlier type 1 record for that uid, so updates and dump always see the
        // newest one.
        PowerExceedRecord record = new PowerExceedRecord(this, uid, 1, info.packageName,
                info.packageVersion, null, priority, action, mKeywords, mSummaryDesc, mBatteryRealTimeInc);
        mUidPartialWaklockRecords.put(uid, record);
        uploadRecord(record);
    }

    /**
     * Builds a type 2 report with full Wi-Fi lock time and scan time, first as growth since the
     * last snapshot, then as totals since unplugged. The keyword follows the same uid-or-package
     * rule as the wakelock report.
     */
    void notifyUidWifiScanExceedLimit(int action, PowerExceedInfo info) {
        int uid = info.uid;
        int priority = info.priority;
        StringBuilder mKeywords = new StringBuilder();
        StringBuilder mSummaryDesc = new StringBuilder();
        if (uid < Process.FIRST_APPLICATION_UID) {
            mKeywords.append(uid + ":" + sRecordTypeStringMap[2]);
        } else {
            mKeywords.append(info.packageName + ":" + sRecordTypeStringMap[2]);
        }
        long wlt;
        wlt = info.info.fullWifiLockTime - info.lastInfo.fullWifiLockTime;
        mSummaryDesc.append("Full Wifi Lock: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, wlt);
        // The delta is multiplied by 1000 so it shares a unit with mBatteryRealTimeInc. For
        // example, 60000 against 600000000 gives a ratio of one tenth.
        mSummaryDesc.append("(" + PowerCheckerUtils.formatRatioLocked(wlt * 1000, mBatteryRealTimeInc) + ")\n");
        wlt = info.info.wifiScanTime - info.lastInfo.wifiScanTime;
        mSummaryDesc.append("Wifi Scan: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, wlt);
        mSummaryDesc.append("(" + PowerCheckerUtils.formatRatioLocked(wlt * 1000, mBatteryRealTimeInc) + ")\n");
        mSummaryDesc.append("Stats since unplugged:\n");
        mSummaryDesc.append("priority: " + info.detectPriority + "\n");
        mSummaryDesc.append("Time on Battery: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, mBatteryStatsTime.whichBatteryRealtime / 1000);
        mSummaryDesc.append("\n");
        mSummaryDesc.append("Full Wifi Lock: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.fullWifiLockTime);
        // The totals are compared against whichBatteryRealtime, not the increment used for the
        // deltas above.
        mSummaryDesc.append("(" + PowerCheckerUtils.formatRatioLocked(info.info.fullWifiLockTime * 1000, mBatteryStatsTime.whichBatteryRealtime) + ")\n");
        mSummaryDesc.append("Wifi Scan: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.wifiScanTime);
        mSummaryDesc.append("(" + PowerCheckerUtils.formatRatioLocked(info.info.wifiScanTime * 1000, mBatteryStatsTime.whichBatteryRealtime) + ")\n");
        if (mUidWifiScanRecords.containsKey(uid)) {
            mUidWifiScanRecords.remove(uid);
        }
        PowerExceedRecord record = new PowerExceedRecord(this, uid, 2, info.packageName,
                info.packageVersion, null, priority, action, mKeywords, mSummaryDesc, mBatteryRealTimeInc);
        mUidWifiScanRecords.put(uid, record);
        uploadRecord(record);
    }

    /**
     * Builds a type 3 report: growth in GPS sensor hold time and hold count since the last
     * snapshot, then the totals since unplugged.
     */
    void notifyUidBgGPSTimeExceedLimit(int action, PowerExceedInfo info) {
        int uid = info.uid;
        int priority = info.priority;
        StringBuilder mKeywords = new StringBuilder();
        StringBuilder mSummaryDesc = new StringBuilder();
        if (uid < Process.FIRST_APPLICATION_UID) {
            mKeywords.append(uid + ":" + sRecordTypeStringMap[3]);
        } else {
            mKeywords.append(info.packageName + ":" + sRecordTypeStringMap[3]);
        }
        mSummaryDesc.append("Sensor GPS: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.gpsSensorHoldTime - info.lastInfo.gpsSensorHoldTime);
        mSummaryDesc.append("realtime (" + (info.info.countGPS - info.lastInfo.countGPS) + " times)\n");
        mSummaryDesc.append("Stats since unplugged:\n");
        mSummaryDesc.append("priority: " + info.detectPriority + "\n");
        mSummaryDesc.append("Time on Battery: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, mBatteryStatsTime.whichBatteryRealtime / 1000);
        mSummaryDesc.append("\n");
        mSummaryDesc.append("Sensor GPS: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.gpsSensorHoldTime);
        mSummaryDesc.append("realtime (" + info.info.countGPS + " times)\n");
        if (mUidBgGPSTimeRecords.containsKey(uid)) {
            mUidBgGPSTimeRecords.remove(uid);
        }
        PowerExceedRecord record = new PowerExceedRecord(this, uid, 3, info.packageName,
                info.packageVersion, null, priority, action, mKeywords, mSummaryDesc, mBatteryRealTimeInc);
        mUidBgGPSTimeRecords.put(uid, record);
        uploadRecord(record);
    }

    /**
     * Builds a type 4 report for one process. The keyword always uses the process name, whatever
     * the uid. The record is keyed by process name, so two processes of the same uid keep separate
     * records.
     */
    void notifyUidCPUTimeExceedLimit(int action, PowerExceedInfo info) {
        int uid = info.uid;
        int priority = info.priority;
        StringBuilder mKeywords = new StringBuilder();
        StringBuilder mSummaryDesc = new StringBuilder();
        String procName = info.proc;
        CpuTime cpuTime = info.cpuTime;
        // The delta is built field by field from the current and previous CpuTime. For example,
        // user 5000 against 2000 gives 3000.
        CpuTime deltaCpuTime = new CpuTime(cpuTime.userTime - info.lastCpuTime.userTime,
                cpuTime.systemTime - info.lastCpuTime.systemTime,
                cpuTime.foregroundTime - info.lastCpuTime.foregroundTime);
        mKeywords.append(procName + ":" + sRecordTypeStringMap[4]);
        mSummaryDesc.append("Proc " + procName + ":\n");
        mSummaryDesc.append("CPU: " + deltaCpuTime.toString() + "\n");
        mSummaryDesc.append("Foreground activities: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.totalFgTimeMs - info.lastInfo.totalFgTimeMs);
        mSummaryDesc.append(" (" + (info.info.totalFgTimes - info.lastInfo.totalFgTimes) + " times)\n");
        mSummaryDesc.append("Total cpu time: u=");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.totalUserCpuTime - info.lastInfo.totalUserCpuTime);
        mSummaryDesc.append(" s=");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.totalSystemCpuTime - info.lastInfo.totalSystemCpuTime);
        mSummaryDesc.append("\n");

        mSummaryDesc.append("Stats since unplugged:\n");
        mSummaryDesc.append("priority: " + info.detectPriority + "\n");
        mSummaryDesc.append("Time on Battery: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, mBatteryStatsTime.whichBatteryRealtime / 1000);
        mSummaryDesc.append("\n");
        mSummaryDesc.append("Proc " + procName + ":\n");
        mSummaryDesc.append("CPU: " + cpuTime.toString() + "\n");
        mSummaryDesc.append("Foreground activities: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.totalFgTimeMs);
        mSummaryDesc.append(" (" + info.info.totalFgTimes + " times)\n");
        mSummaryDesc.append("Total cpu time: u=");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.totalUserCpuTime);
        mSummaryDesc.append(" s=");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.totalSystemCpuTime);
        mSummaryDesc.append("\n");
        mSummaryDesc.append("Power checker battery stats since current:\n");
        mSummaryDesc.append("Time on Battery: ");
        // The since-current time here comes from mDummyRealTimeSinceCurrent, not
        // mBatteryRealTimeSinceCurrent as in the wakelock report.
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, mDummyRealTimeSinceCurrent / 1000);
        mSummaryDesc.append("\n");
        // Background network and audio lines are written only when positive. The foreground
        // activity line is always written.
        if (info.info.backgroundBytes > 0) {
            mSummaryDesc.append("Background network: ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(info.info.backgroundBytes) + " \n");
        }
        mSummaryDesc.append("Foreground activities: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.fgActivityTimeMs);
        mSummaryDesc.append(" (" + info.info.fgActivityTimes + " times)\n");
        if (info.info.backgroundAudioOnTimeMs > 0) {
            mSummaryDesc.append("Background audio: ");
            PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.backgroundAudioOnTimeMs);
            mSummaryDesc.append("realtime (" + info.info.backgroundAudioOnTimes + " times)\n");
        }
        if (mProcBgCPUTimeRecords.containsKey(procName)) {
            mProcBgCPUTimeRecords.remove(procName);
        }
        // Package name is null and procName is set, so the record's text and JSON show the process
        // name in the package field.
        PowerExceedRecord record = new PowerExceedRecord(this, uid, 4, null,
                info.packageVersion, procName, priority, action, mKeywords, mSummaryDesc, mBatteryRealTimeInc);
        mProcBgCPUTimeRecords.put(procName, record);
        uploadRecord(record);
    }

    /**
     * Builds a type 5 report for one package. It compares the alarm wakeup count against the
     * previous count, so 42 against 30 reports 12 wakeup alarms. The record is keyed by package
     * name.
     */
    void notifyUidWakeupsExceedLimit(int action, PowerExceedInfo info) {
        int uid = info.uid;
        int priority = info.priority;
        StringBuilder mKeywords = new StringBuilder();
        StringBuilder mSummaryDesc = new StringBuilder();
        String pkgName = info.pkg;
        int wakeupTimes = info.wakeupTimes;
        int lastCount = info.lastWakeupTimes;
        mKeywords.append(pkgName + ":" + sRecordTypeStringMap[5]);
        mSummaryDesc.append("Apk " + pkgName + ":" + (wakeupTimes - lastCount) + " wakeup alarms\n");

        mSummaryDesc.append("Stats since unplugged:\n");
        mSummaryDesc.append("priority: " + info.detectPriority + "\n");
        mSummaryDesc.append("Time on Battery: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, mBatteryStatsTime.whichBatteryRealtime / 1000);
        mSummaryDesc.append("\n");
        mSummaryDesc.append("Apk " + pkgName + ":" + wakeupTimes + " wakeup alarms\n");
        if (mPkgWakeupTimesRecords.containsKey(pkgName)) {
            mPkgWakeupTimesRecords.remove(pkgName);
        }
        // The version is looked up from the package manager by name instead of taken from
        // info.packageVersion.
        String versionName = PackageUtil.getAppVersion(mPackageManager, pkgName);
        PowerExceedRecord record = new PowerExceedRecord(this, uid, 5, pkgName, versionName,
                null, priority, action, mKeywords, mSummaryDesc, mBatteryRealTimeInc);
        mPkgWakeupTimesRecords.put(pkgName, record);
        uploadRecord(record);
    }

    /**
     * Builds a type 6 report: mobile traffic growth, radio active time as a ratio of battery
     * realtime, activation count, and active time per packet. The same set follows as totals since
     * unplugged.
     */
    void notifyUidMobileRadioActiveExceedLimit(int action, PowerExceedInfo info) {
        int uid = info.uid;
        int priority = info.priority;
        StringBuilder mKeywords = new StringBuilder();
        StringBuilder mSummaryDesc = new StringBuilder();
        if (uid < Process.FIRST_APPLICATION_UID) {
            mKeywords.append(uid + ":" + sRecordTypeStringMap[6]);
        } else {
            mKeywords.append(info.packageName + ":" + sRecordTypeStringMap[6]);
        }

        long mRxB = info.info.mobileRxBytes - info.lastInfo.mobileRxBytes;
        long mTxB = info.info.mobileTxBytes - info.lastInfo.mobileTxBytes;
        long mRxP = info.info.mobileRxPackets - info.lastInfo.mobileRxPackets;
        long mTxP = info.info.mobileTxPackets - info.lastInfo.mobileTxPackets;
        if ((mRxB > 0) || (mTxB > 0) || (mRxP > 0) || (mTxP > 0)) {
            mSummaryDesc.append("Mobile network: ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(mRxB) + " received, ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(mTxB) + " sent ");
            mSummaryDesc.append("(packets " + mRxP + " received, " + mTxP + " sent)\n");
        }

        mSummaryDesc.append("Mobile radio active: ");
        long mobileActiveDelta = info.info.mobileActiveTime - info.lastInfo.mobileActiveTime;
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, mobileActiveDelta);
        mSummaryDesc.append("(" + PowerCheckerUtils.formatRatioLocked(mobileActiveDelta * 1000, mBatteryStatsTime.whichBatteryRealtime) + ") ");
        mSummaryDesc.append((info.info.mobileActiveCount - info.lastInfo.mobileActiveCount) + "x");
        // Active time per packet is the active time divided by the total packet count. Zero
        // packets is raised to 1 to avoid dividing by zero, so 30000 with no packets gives 30000,
        // while 150 packets gives 200.
        long mspp = mRxP + mTxP;
        if (mspp == 0) {
            mspp = 1;
        }
        mSummaryDesc.append(" @ " + PowerCheckerUtils.makemAh((double) mobileActiveDelta / mspp) + " mspp\n");

        mSummaryDesc.append("Stats since unplugged:\n");
        mSummaryDesc.append("priority: " + info.detectPriority + "\n");
        mSummaryDesc.append("Time on Battery: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, mBatteryStatsTime.whichBatteryRealtime / 1000);
        mSummaryDesc.append("\n");

        if (info.info.mobileRxBytes > 0 || info.info.mobileTxBytes > 0
                || (info.info.mobileRxPackets > 0) || (info.info.mobileTxPackets > 0)) {
            mSummaryDesc.append("Mobile network: ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(info.info.mobileRxBytes) + " received, ");
            mSummaryDesc.append(PowerCheckerUtils.formatBytesLocked(info.info.mobileTxBytes) + " sent ");
            mSummaryDesc.append("(packets " + info.info.mobileRxPackets + " received, " + info.info.mobileTxPackets + " sent)\n");
        }

        mSummaryDesc.append("Mobile radio active: ");
        PowerCheckerUtils.formatTimeMs(mSummaryDesc, info.info.mobileActiveTime);
        mSummaryDesc.append("(" + PowerCheckerUtils.formatRatioLocked(info.info.mobileActiveTime * 1000, mBatteryStatsTime.whichBatteryRealtime) + ") ");
        mSummaryDesc.append(info.info.mobileActiveCount + "x");
        // The same per-packet figure is computed again from the raw totals, with the same zero
        // guard.
        mspp = info.info.mobileRxPackets + info.info.mobileTxPackets;
        if (mspp == 0) {
            mspp = 1;
        }
        mSummaryDesc.append(" @ " + PowerCheckerUtils.makemAh((double) info.info.mobileActiveTime / mspp) + " mspp\n");
        if (mUidMobileRadioRecords.containsKey(uid)) {
            mUidMobileRadioRecords.remove(uid);
        }
        PowerExceedRecord record = new PowerExceedRecord(this, uid, 6, info.packageName,
                info.packageVersion, null, priority, action, mKeywords, mSummaryDesc, mBatteryRealTimeInc);
        mUidMobileRadioRecords.put(uid, record);
        uploadRecord(record);
    }

    /**
     * Changes the action of an already stored record and uploads it again as a new event. Types 4
     * and 5 look it up by key, the others by uid. An unknown type or a key with no record does
     * nothing.
     */
    void updatePowerExceedRecordAction(int type, int uid, String key, int action) {
        PowerExceedRecord record;
        switch (type) {
            case 1:
                if (mUidPartialWaklockRecords.containsKey(uid)) {
                    record = (PowerExceedRecord) mUidPartialWaklockRecords.get(uid);
                    record.updateAction(action);
                    uploadRecord(record);
                }
                break;
            case 2:
                if (mUidWifiScanRecords.containsKey(uid)) {
                    record = (PowerExceedRecord) mUidWifiScanRecords.get(uid);
                    record.updateAction(action);
                    uploadRecord(record);
                }
                break;
            case 3:
                if (mUidBgGPSTimeRecords.containsKey(uid)) {
                    record = (PowerExceedRecord) mUidBgGPSTimeRecords.get(uid);
                    record.updateAction(action);
                    uploadRecord(record);
                }
                break;
            case 4:
                if (mProcBgCPUTimeRecords.containsKey(key)) {
                    record = (PowerExceedRecord) mProcBgCPUTimeRecords.get(key);
                    record.updateAction(action);
                    uploadRecord(record);
                }
                break;
            case 5:
                if (mPkgWakeupTimesRecords.containsKey(key)) {
                    record = (PowerExceedRecord) mPkgWakeupTimesRecords.get(key);
                    record.updateAction(action);
                    uploadRecord(record);
                }
                break;
            case 6:
                if (mUidMobileRadioRecords.containsKey(uid)) {
                    record = (PowerExceedRecord) mUidMobileRadioRecords.get(uid);
                    record.updateAction(action);
                    uploadRecord(record);
                }
                break;
            case 0:
            default:
                break;
        }
    }

    /**
     * Prints each non-empty map under its own heading in the fixed order 1, 2, 3, 4, 5, 6, using
     * each record's toString. Order within a map follows HashMap iteration.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("-------------PowerCheckerProcessNotifier-------------");
        if (mUidPartialWaklockRecords.size() > 0) {
            pw.println("android wakelock hold long exceeded the limit:");
            for (Iterator it = mUidPartialWaklockRecords.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry ent = (Map.Entry) it.next();
                pw.println(((PowerExceedRecord) ent.getValue()).toString());
            }
        }
        if (mUidWifiScanRecords.size() > 0) {
            pw.println("applicaiton scan wifi too many exceeded the limit:");
            for (Iterator it = mUidWifiScanRecords.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry ent = (Map.Entry) it.next();
                pw.println(((PowerExceedRecord) ent.getValue()).toString());
            }
        }
        if (mUidBgGPSTimeRecords.size() > 0) {
            pw.println("application hold GPS too long exceed the limit:");
            for (Iterator it = mUidBgGPSTimeRecords.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry ent = (Map.Entry) it.next();
                pw.println(((PowerExceedRecord) ent.getValue()).toString());
            }
        }
        if (mProcBgCPUTimeRecords.size() > 0) {
            pw.println("process use too many cpu resource exceeded the limit:");
            for (Iterator it = mProcBgCPUTimeRecords.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry ent = (Map.Entry) it.next();
                pw.println(((PowerExceedRecord) ent.getValue()).toString());
            }
        }
        if (mPkgWakeupTimesRecords.size() > 0) {
            pw.println("application wakeup deivce too many times exceeded the limit:");
            for (Iterator it = mPkgWakeupTimesRecords.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry ent = (Map.Entry) it.next();
                pw.println(((PowerExceedRecord) ent.getValue()).toString());
            }
        }
        if (mUidMobileRadioRecords.size() > 0) {
            pw.println("applicaiton use too many mobile radio exceeded the limit:");
            for (Iterator it = mUidMobileRadioRecords.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry ent = (Map.Entry) it.next();
                pw.println(((PowerExceedRecord) ent.getValue()).toString());
            }
        }
        pw.println("-----------------------------------------------");
        pw.println();
    }

    /**
     * Sends nothing unless Utils.canUploadAnalytics allows it for value 4, and returns quietly if
     * the Analytics instance or its tracker is null. Each call sends one custom action whose
     * "stats" parameter is the record's JSON.
     */
    private void uploadRecord(PowerExceedRecord record) {
        if (!Utils.canUploadAnalytics(mContext, 4)) {
            if (DEBUG)
                Log.d(TAG, "not record analytics");
            return;
        }
        Analytics analytics = Analytics.getInstance(mContext);
        if (analytics == null)
            return;
        Tracker tracker = analytics.getTracker("powerkeeper_powerchecker");
        if (tracker == null)
            return;
        if (DEBUG)
            Log.d(TAG, "uploadRecord");
        Action action = Actions.newCustomAction().addParam("stats", record.toJson());
        tracker.track(action);
    }
}
