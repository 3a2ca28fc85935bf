/*
 * Reads a BatteryStatsImpl snapshot and turns it into the figures the customer power check judges.
 * Each time getter passes the caller's elapsedRealtimeUs and stats selector straight to
 * BatteryStats, so callers should use one pair for all calls to keep the figures comparable.
 * Microsecond timer values are rounded to the nearest millisecond with (x + 500) / 1000.
 * getAppStatusRecords builds CPAppStatusRecord entries, the kernel methods build TimerEntry lists,
 * and the other methods return single totals or discharge levels. No method caches anything or
 * shares state with another.
 */
package com.miui.powerkeeper.customerpower;

import android.content.Context;
import android.os.BatteryStats;
import android.os.Process;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.os.BatteryStatsImpl;

import java.util.ArrayList;
import java.util.Map;

public class CustomerPowerHelper {
    private static final String TAG = CustomerPowerConstant.TAG + CustomerPowerHelper.class.getSimpleName();

    /**
     * Index 0 is passed to Wakelock.getWakeTime to read only the partial wakelock timer; no other
     * wake type is added to the total.
     */
    private static final int WAKE_TYPE_PARTIAL = 0;

    /**
     * Walks every uid in the stats. For each uid it sums partial wakelock time and reads user CPU,
     * system CPU and foreground activity time. System and root uids are split into processes, and
     * a process is recorded only if its CPU time outside the foreground exceeds PROC_CPU_TIME. Any
     * other uid is recorded once under its package name if at least one figure is positive. The
     * list follows uidStats order, and it is empty when no uid qualifies.
     */
    public static ArrayList<CPAppStatusRecord> getAppStatusRecords(Context sContext, BatteryStatsImpl sStats, long elapsedRealtimeUs, int sWhich) {
        long totalPartialWakelockTime;
        long userCpuTimeUs, systemCpuTimeUs, foregroundActivityTime;

        ArrayList<CPAppStatusRecord> appStatus = new ArrayList<>();

        final SparseArray<? extends BatteryStats.Uid> uidStats = sStats.getUidStats();
        final int NU = uidStats.size();
        for (int iu = 0; iu < NU; iu++) {
            int uid = uidStats.keyAt(iu);
            BatteryStats.Uid u = uidStats.valueAt(iu);

            if (CustomerPowerConstant.DEBUG) {
                Log.d(TAG, "getAppStatusRecords uid = " + uid);
            }

            /**
             * * get partial wakelock
             */
            totalPartialWakelockTime = 0;
            ArrayMap<String, ? extends BatteryStats.Uid.Wakelock> wakelocks = u.getWakelockStats();

            // The total is reset to 0 for each uid before this loop, so each record carries only
            // its own uid's sum; the loop runs backwards, but the order does not matter because
            // the values are only added.
            for (int i = wakelocks.size() - 1; i >= 0; i--) {
                String wakeLockName = wakelocks.keyAt(i).trim();
                final BatteryStats.Uid.Wakelock wakelock = wakelocks.valueAt(i);
                final BatteryStats.Timer timer;
                timer = wakelock.getWakeTime(WAKE_TYPE_PARTIAL);
                if (timer != null) {
                    // Rounds to the nearest ms: 1,499 µs gives (1,499 + 500) / 1000 = 1 ms, and
                    // 1,500 µs gives 2 ms.
                    long totalTimeMs = (timer.getTotalTimeLocked(elapsedRealtimeUs, sWhich) + 500) / 1000;
                    // Timers that round to 0 ms and the wakelocks named AudioMix and
                    // ProximitySensor are left out of the total; the names were trimmed, so keys
                    // with padding still match.
                    if (totalTimeMs <= 0 || "AudioMix".equals(wakeLockName) || "ProximitySensor".equals(wakeLockName)) {
                        continue;
                    }
                    totalPartialWakelockTime += totalTimeMs;
                    if (CustomerPowerConstant.DEBUG) {
                        Log.d(TAG, "getAppStatusRecords wakelockName = " + wakeLockName + ", totalTimeMicros = " + totalTimeMs);
                    }
                }
            }

            /**
             * get cpu time
             * microseconds
             */

            userCpuTimeUs = u.getUserCpuTimeUs(sWhich);
            systemCpuTimeUs = u.getSystemCpuTimeUs(sWhich);

            /**
             * get foreground time ,microseconds
             */

            final BatteryStats.Timer foregroundActivityTimer = u.getForegroundActivityTimer();
            if (foregroundActivityTimer != null) {
                foregroundActivityTime = (foregroundActivityTimer.getTotalTimeLocked(elapsedRealtimeUs, sWhich) + 500) / 1000;
            } else {
                foregroundActivityTime = 0;
            }
            // From here on the uid CPU figures are in ms; they are used in the filters below and
            // in the regular-app record.
            userCpuTimeUs = (userCpuTimeUs + 500) / 1000;
            systemCpuTimeUs = (systemCpuTimeUs + 500) / 1000;


            /**
             * system and root uids: check single processes
             */
            if (uid == Process.SYSTEM_UID || uid == Process.ROOT_UID) {
                // For system and root, the uid CPU totals are not recorded; each process is judged
                // by its own timers, so one uid can produce several records or none.
                ArrayMap<String, ? extends BatteryStats.Uid.Proc> allProcess = u.getProcessStats();
                for (int ip = allProcess.size() - 1; ip >= 0; ip--) {
                    BatteryStats.Uid.Proc tempProc = allProcess.valueAt(ip);
                    String procName = allProcess.keyAt(ip).trim();
                    long procUserTime = tempProc.getUserTime(sWhich);
                    long procSystemTime = tempProc.getSystemTime(sWhich);
                    long foregroundTime = tempProc.getForegroundTime(sWhich);

                    if (CustomerPowerConstant.DEBUG) {
                        Log.d(TAG, "getAppStatusRecords procName = " + procName + " procUserTime = " + procUserTime + ", procSystemTime = " + procSystemTime + ", foregroundTime = " + foregroundTime);
                    }
                    if (procName == null || ((totalPartialWakelockTime < 0) && (userCpuTimeUs <= 0) && (systemCpuTimeUs <= 0) && (foregroundActivityTime < 0))) {
                        continue;
                    }
                    // Process timers are used as read, with no rounding; e.g. 2,000,000 user +
                    // 500,000 system − 600,000 foreground = 1,900,000, which is above
                    // PROC_CPU_TIME (1,800,000), so a record is added.
                    if (procName != null && ((procUserTime + procSystemTime) - foregroundTime) > CustomerPowerConstant.PROC_CPU_TIME) {

                        // Each process record gets the whole uid's partial wakelock total, because
                        // wakelocks are summed per uid and not per process; the package name is
                        // null and the process name fills the slot after it.
                        appStatus.add(new CPAppStatusRecord(uid, null, procName, (procUserTime + procSystemTime), null, totalPartialWakelockTime, foregroundTime, null, 0, 0, 0));

                    }

                }
            } else {
                /**
                 * regular app info
                 */

                String packageName = CustomerPowerUtil.getPackageNameByUid(sContext, uid);
                if (CustomerPowerConstant.DEBUG) {
                    Log.d(TAG, "getAppStatusRecords pkgName = " + packageName + " userCpuTimeUs = " + userCpuTimeUs + ", systemCpuTimeUs = " + systemCpuTimeUs + ", foregroundActivityTime = " + foregroundActivityTime);
                }
                // A regular uid is dropped when its package name cannot be resolved, or when all
                // four figures are 0 or less; a single positive figure, e.g. 1 ms of wakelock, is
                // enough to keep it.
                if (packageName == null || ((totalPartialWakelockTime <= 0) && (userCpuTimeUs <= 0) && (systemCpuTimeUs <= 0) && (foregroundActivityTime <= 0))) {
                    continue;
                }
                // The CPU figure is user plus system time in ms, e.g. 1,200 + 300 = 1,500; the
                // process name is null for app records.
                appStatus.add(new CPAppStatusRecord(uid, packageName, null, (userCpuTimeUs + systemCpuTimeUs), null, totalPartialWakelockTime, foregroundActivityTime, null, 0, 0, 0));
            }
        }
        return appStatus;
    }


    /**
     * get signal Time bad signal
     */
    public static long getBadSignalTime(BatteryStatsImpl sStats, long elapsedRealtimeUs, int sWhich) {
        // The loop bound is 5, but the break at ns == 2 limits the sum to bins 0, 1 and 2; e.g.
        // bins of 10, 20, 30 and 40 ms give 60, and bin 3 is never read.
        int numSingnal = CustomerPowerConstant.NUM_SIGNAL_STRENGTH_BINS - 1;
        int ns = 0;
        long totalBadSignalTime = 0;
        long badSignalTime = 0;
        for (ns = 0; ns < numSingnal; ns++) {
            long signalTime = (sStats.getPhoneSignalStrengthTime(ns, elapsedRealtimeUs, sWhich) + 500) / 1000;

            badSignalTime = signalTime;
            totalBadSignalTime = totalBadSignalTime + badSignalTime;
            if (CustomerPowerConstant.DEBUG) {
                Log.d(TAG, "badSignalTime numSingnal = " + numSingnal + ", ns = " + ns + ", badSignalTime = " + badSignalTime + ", totalBadSignalTime = " + totalBadSignalTime);
            }

            // only the three weakest signal levels count as bad signal
            if (ns == 2) {
                break;
            }
        }


        return totalBadSignalTime;
    }


    /**
     * get brightness time
     * high brightness
     */
    public static long getHighBrightnessTime(BatteryStatsImpl sStats, long elapsedRealtimeUs, int sWhich) {
        int numberBright = CustomerPowerConstant.NUM_SIGNAL_STRENGTH_BINS - 1;
        int i = 0;
        long brightnessHigtTime = 0;
        long screenBrightnessTime = 0;
        // Starts at bin 4 (6 − 1 − 1) and counts down, stopping after bin 2, so bins 4, 3 and 2
        // are summed and bins 1 and 0 are never read.
        for (i = numberBright - 1; i >= 0; i--) {
            screenBrightnessTime = (sStats.getScreenBrightnessTime(i, elapsedRealtimeUs, sWhich) + 500) / 1000;
            brightnessHigtTime = brightnessHigtTime + screenBrightnessTime;

            if (CustomerPowerConstant.DEBUG) {
                Log.d(TAG, "highBrightnessTime numberBright = " + numberBright + ", i = " + i + ", screenBrightnessTime = " + screenBrightnessTime + ", brightnessHigtTime = " + brightnessHigtTime);
            }

            // only the three brightest levels count as high brightness
            if (i == 2) {
                break;
            }
        }

        return brightnessHigtTime;
    }

    /**
     * @return TimerEntry list
     */

    public static ArrayList<CustomerPowerUtil.TimerEntry> getKernelWakelockStats(BatteryStatsImpl sStats, long elapsedRealtimeUs, int sWhich) {
        // Returns an empty list when the stats hold no kernel wakelocks; entries come in map
        // iteration order, each with -1 as the first TimerEntry argument.
        ArrayList<CustomerPowerUtil.TimerEntry> timers = new ArrayList<>();

        final Map<String, ? extends BatteryStats.Timer> kernelWakelockStats = sStats.getKernelWakelockStats();
        if (kernelWakelockStats.size() > 0) {
            for (Map.Entry<String, ? extends BatteryStats.Timer> ent : kernelWakelockStats.entrySet()) {
                String wakelockName = ent.getKey().trim();
                final BatteryStats.Timer timer = ent.getValue();
                long wakelockTime = (timer.getTotalTimeLocked(elapsedRealtimeUs, sWhich) + 500) / 1000;
                int wakelockCount = timer.getCountLocked(sWhich);

                // Entries whose trimmed name is empty, or whose time rounds to 0 ms (under 500
                // µs), are skipped; the count is read before this check but kept only for entries
                // that pass.
                if (wakelockName == null || !(wakelockName.length() > 0) || wakelockTime <= 0)
                    continue;
                if (CustomerPowerConstant.DEBUG) {
                    Log.d(TAG, "kernel wakelock wakelockName = " + wakelockName + ", length = " + wakelockName.length() + ", wakelockCount = " + wakelockCount + ", wakelockTime = " + wakelockTime);
                }
                timers.add(new CustomerPowerUtil.TimerEntry(-1, wakelockName, wakelockTime, wakelockCount));
            }
        }
        return timers;
    }

    /**
     * Applies the same rounding and filtering as getKernelWakelockStats to the wakeup reason
     * timers, so each entry pairs a reason's total ms with its count.
     */
    public static ArrayList<CustomerPowerUtil.TimerEntry> getKernelWakeups(BatteryStatsImpl sStats, long elapsedRealtimeUs, int sWhich) {
        ArrayList<CustomerPowerUtil.TimerEntry> timers = new ArrayList<>();

        final Map<String, ? extends BatteryStats.Timer> kernelWakeups = sStats.getWakeupReasonStats();
        if (kernelWakeups.size() > 0) {
            for (Map.Entry<String, ? extends BatteryStats.Timer> ent : kernelWakeups.entrySet()) {
                String wakeupName = ent.getKey().trim();
                final BatteryStats.Timer timer = ent.getValue();
                long wakeupTime = (timer.getTotalTimeLocked(elapsedRealtimeUs, sWhich) + 500) / 1000;
                int wakeupCount = timer.getCountLocked(sWhich);

                if (wakeupName == null || !(wakeupName.length() > 0) || wakeupTime <= 0)
                    continue;
                if (CustomerPowerConstant.DEBUG) {
                    Log.d(TAG, "kernel wakeup wakeupName = " + wakeupName + ", length = " + wakeupName.length() + ", wakeupCount = " + wakeupCount + ", wakeupTime = " + wakeupTime);
                }
                timers.add(new CustomerPowerUtil.TimerEntry(-1, wakeupName, wakeupTime, wakeupCount));
            }
        }
        return timers;
    }

    /**
     * micro seconds to milli seconds
     *
     */
    public static long getScreenOnTime(BatteryStatsImpl sStats, long elapsedRealtimeUs, int sWhich) {
        // Rounds the screen-on time from µs to the nearest ms, the same way the other time getters
        // do.
        return (sStats.getScreenOnTime(elapsedRealtimeUs, sWhich) + 500) / 1000;
    }

    public static long getScreenOffTime(BatteryStatsImpl sStats, long elapsedRealtimeUs, int sWhich) {
        return (sStats.computeBatteryScreenOffRealtime(elapsedRealtimeUs, sWhich) + 500) / 1000;
    }

    public static long getWhichBatteryRealtime(BatteryStatsImpl sStats, long elapsedRealtimeUs, int sWhich) {
        return (sStats.computeBatteryRealtime(elapsedRealtimeUs, sWhich) + 500) / 1000;
    }

    /**
     * Discharge amounts are returned exactly as BatteryStats gives them, with no scaling; unlike
     * the time getters, they take no selector.
     */
    public static int getScreenOnDischargedLevel(BatteryStatsImpl sStats) {
        return sStats.getDischargeAmountScreenOnSinceCharge();
    }

    public static int getScreenOffDischargedLevel(BatteryStatsImpl sStats) {
        return sStats.getDischargeAmountScreenOffSinceCharge();
    }

    /**
     * Returned as is, without the ms rounding used by the time getters.
     */
    public static long getStartClockTime(BatteryStatsImpl sStats) {
        return sStats.getStartClockTime();
    }

    /**
     * Reads one signal-strength or brightness bin by index and rounds it to ms; the summing
     * methods above are limited to fixed bins, while this one can read any bin.
     */
    public static long getPhoneSignalStrengthTime(BatteryStatsImpl sStats, long elapsedRealtimeUs, int sWhich, int ns) {
        return (sStats.getPhoneSignalStrengthTime(ns, elapsedRealtimeUs, sWhich) + 500) / 1000;
    }

    public static long getScreenBrightnessTime(BatteryStatsImpl sStats, long elapsedRealtimeUs, int sWhich, int i) {
        return (sStats.getScreenBrightnessTime(i, elapsedRealtimeUs, sWhich) + 500) / 1000;
    }
}
