/*
 * Static helpers that take system-wide usage readings: CPU time totals parsed from /proc/stat and
 * converted from clock ticks to milliseconds, mobile and total network byte and packet counters
 * from TrafficStats, and the accumulated time in the lower signal-strength bins fetched from
 * IBatteryStats through DfsUtils.statLong. No state is kept between calls except the buffer that
 * receives the parsed /proc/stat fields.
 */
package com.miui.powerkeeper.dfs;

import static android.os.Process.PROC_COMBINE;
import static android.os.Process.PROC_OUT_LONG;
import static android.os.Process.PROC_SPACE_TERM;

import android.net.TrafficStats;
import android.os.Process;
import android.os.RemoteException;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;
import android.text.format.DateUtils;
import android.util.Log;

import com.android.internal.app.IBatteryStats;

public class UsageReader {
    public static final String TAG = "DFS-UsageReader";
    /**
     * The first entry skips the leading cpu label of the aggregate line; the next seven are parsed
     * as longs into mSystemCpuData in the order listed.
     */
    private static final int[] SYSTEM_CPU_FORMAT = {
        PROC_SPACE_TERM|PROC_COMBINE,
        PROC_SPACE_TERM|PROC_OUT_LONG,                   // 0: user time
        PROC_SPACE_TERM|PROC_OUT_LONG,                   // 1: nice time
        PROC_SPACE_TERM|PROC_OUT_LONG,                   // 2: sys time
        PROC_SPACE_TERM|PROC_OUT_LONG,                   // 3: idle time
        PROC_SPACE_TERM|PROC_OUT_LONG,                   // 4: iowait time
        PROC_SPACE_TERM|PROC_OUT_LONG,                   // 5: irq time
        PROC_SPACE_TERM|PROC_OUT_LONG                    // 6: softirq time
    };

    /**
     * Scratch buffer filled by readProcFile and reused on every call; its size must match the
     * seven output fields of SYSTEM_CPU_FORMAT.
     */
    private static final long[] mSystemCpuData = new long[7];

    /**
     * Returns six millisecond totals in this order: user plus nice, system, idle, iowait, irq and
     * softirq. When /proc/stat cannot be read, the array stays all zeros.
     */
    public static long[] getCpuTime() {
        long[] result = new long[6];
        final long[] sysCpu = mSystemCpuData;
        final long jiffyHz = Os.sysconf(OsConstants._SC_CLK_TCK);
        // convert jiffy to milliseconds
        final long mJiffyMillis = (1000 / jiffyHz);
        // Worked example: with 100 ticks per second the factor is 1000 / 100 = 10, so 5000 user
        // plus 200 nice ticks give result[0] = 52000. The factor comes from integer division.
        if (Process.readProcFile("/proc/stat", SYSTEM_CPU_FORMAT,
                null, sysCpu, null)) {
            // Total user time is user + nice time.
            result[0] = (sysCpu[0] + sysCpu[1]) * mJiffyMillis;
            // Total system time is simply system time.
            result[1] = (sysCpu[2]) * mJiffyMillis;
            // Total idle time is simply idle time.
            result[2] = (sysCpu[3]) * mJiffyMillis;
            // Total iowait time is simply iowait time.
            result[3] = sysCpu[4] * mJiffyMillis;
            // Total irq time is simply irq time.
            result[4] = sysCpu[5] * mJiffyMillis;
            // Total softirq time is simply softirq time.
            result[5] = sysCpu[6] * mJiffyMillis;

        }
        if (DfsUtils.DEBUG_INTERNAL) {
            Log.d("DFS-UsageReader", "getCpuTime " + "jiffyHz = " + jiffyHz + ", mJiffyMillis = "
                    + mJiffyMillis + ", sysCpuIdle = " +
                    sysCpu[3] + ", resultUser = "
                    + result[0] + ", resultIdle = " + result[2]);
        }
        return result;
    }

    /**
     * Each getter returns the device-wide TrafficStats counter since boot; the RxTx variants add
     * the receive and transmit directions.
     */
    public static long getMobileRxBytes() {
        return TrafficStats.getMobileRxBytes();
    }

    public static long getMobileRxPackets() {
        return TrafficStats.getMobileRxPackets();
    }

    public final static long getMobileRxTxBytes() {
        return TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
    }

    public final static long getMobileRxTxPackets() {
        return TrafficStats.getMobileTxPackets() + TrafficStats.getMobileRxPackets();
    }

    public static long getMobileTxBytes() {
        return TrafficStats.getMobileTxBytes();
    }

    public static long getMobileTxPackets() {
        return TrafficStats.getMobileTxPackets();
    }

    /**
     * Sums the per-bin times for signal-strength bins 0 through level, stopping after bin level; a
     * level outside 0 to 4 sums all five bins. Each bin is queried with the current elapsed
     * realtime in microseconds.
     */
    public static long getPoorSignalStrengthTime(IBatteryStats bs, int level, boolean isWifi) {
        final int numSignal = 5;
        int ns;
        long totalPoorSignalTime = 0;
        long poorSignalTime;
        try {
            for (ns = 0; ns < numSignal; ns++) {
                if (isWifi) {
                    // Adding half of SECOND_IN_MILLIS before dividing rounds each bin to the
                    // nearest thousand: 3,600,400 becomes (3,600,400 + 500) / 1000 = 3600.
                    poorSignalTime = (DfsUtils.statLong(bs, "getWifiSignalStrengthTime", ns, SystemClock.elapsedRealtime() * 1000,
                                      2) + DateUtils.SECOND_IN_MILLIS / 2)
                                         / DateUtils.SECOND_IN_MILLIS;
                } else {
                    poorSignalTime = (DfsUtils.statLong(bs, "getPhoneSignalStrengthTime", ns, SystemClock.elapsedRealtime() * 1000,
                                      2) + DateUtils.SECOND_IN_MILLIS / 2)
                                         / DateUtils.SECOND_IN_MILLIS;
                }
                totalPoorSignalTime += poorSignalTime;
                if (DfsUtils.DEBUG_INTERNAL) {
                    Log.d(TAG, "poorSignalTime numSignal = " + numSignal + ", ns = " + ns
                        + ", poorSignalTime = " + poorSignalTime + ", totalBadSignalTime = " + totalPoorSignalTime + ", isWifi = " +isWifi);
                }
                if (ns == level) {
                    break;
                }
            }
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }
        // The total is divided by 1000 again with truncation, so a sum of 3600 returns 3.
        return totalPoorSignalTime / DateUtils.SECOND_IN_MILLIS;
    }

    public static long getTotalRxBytes() {
        return TrafficStats.getTotalRxBytes();
    }

    public static long getTotalRxPackets() {
        return TrafficStats.getTotalRxPackets();
    }

    public final static long getTotalRxTxBytes() {
        return TrafficStats.getTotalTxBytes() + TrafficStats.getTotalRxBytes();
    }

    public final static long getTotalRxTxPackets() {
        return TrafficStats.getTotalTxPackets() + TrafficStats.getTotalRxPackets();
    }

    public static long getTotalTxBytes() {
        return TrafficStats.getTotalTxBytes();
    }

    public static long getTotalTxPackets() {
        return TrafficStats.getTotalTxPackets();
    }
}
