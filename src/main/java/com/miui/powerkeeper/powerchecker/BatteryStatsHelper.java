/*
 * Reads the platform battery-stats record inside this process. getBatteryStats pulls the last
 * sticky battery broadcast and the interactive state into the shared BatteryStatsImpl under its
 * lock. getBatteryStatsHelper passes that record to a subclass of the platform BatteryStatsHelper
 * and refreshes it, and getUidStats copies the per-uid counters into UidStatsData. The static
 * HistoryItem getters either test one bit of states or states2 or pull a multi-bit field out by
 * mask and shift.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;

import com.android.internal.os.BatterySipper;
import com.android.internal.os.BatteryStatsImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the battery-stats record for the power checker and its neighbours, after bringing it up to
 * date with the battery and screen state this app can see. Also decodes the states of a history
 * item.
 */
public class BatteryStatsHelper {
    private static final String TAG = "BatteryStatsHelper";

    private final Context mContext;
    /** The platform's usage estimate since charged, as batterylife reads it. */
    public com.android.internal.os.BatteryStatsHelper mSystemBatteryStatsHelper;

    public BatteryStatsHelper(Context context) {
        mContext = context;
    }

    public static BatteryStatsHelper getBatteryStatsHelper(Context context) {
        BatteryStatsHelper helper = new BatteryStatsHelper(context);
        // Can be null when building the platform helper threw; getUsageList then returns an empty
        // list.
        helper.mSystemBatteryStatsHelper = getBatteryStatsHelper(context, BatteryStats.STATS_SINCE_CHARGED);
        return helper;
    }

    public List<BatterySipper> getUsageList() {
        if (mSystemBatteryStatsHelper == null) {
            return Collections.emptyList();
        }
        return mSystemBatteryStatsHelper.getUsageList();
    }

    /**
     * Per-uid figures since charged from the record as it stands, for the log system.
     */
    public static SparseArray<UidStatsData> getUidStats() {
        SparseArray<UidStatsData> result = new SparseArray<>();
        BatteryStatsImpl stats = BatteryStatsImpl.getSystemStats();
        // Holding the record's lock keeps its counters from changing while the snapshot is copied.
        synchronized (stats) {
            int which = BatteryStats.STATS_SINCE_CHARGED;
            // Timers take microseconds: 5 s of elapsed realtime is passed as 5,000,000.
            long batteryRealtime = stats.getBatteryRealtime(SystemClock.elapsedRealtime() * 1000);
            SparseArray<? extends BatteryStats.Uid> uidStats = stats.getUidStats();
            for (int i = 0; i < uidStats.size(); i++) {
                BatteryStats.Uid u = uidStats.valueAt(i);
                List<UidStatsData.Proc> procs = new ArrayList<>();
                // Processes are keyed by process name; user, system and foreground times all use
                // the same which.
                for (int j = 0; j < u.getProcessStats().size(); j++) {
                    BatteryStats.Uid.Proc proc = u.getProcessStats().valueAt(j);
                    procs.add(new UidStatsData.Proc(u.getProcessStats().keyAt(j), proc.getUserTime(which),
                            proc.getSystemTime(which), proc.getForegroundTime(which)));
                }
                List<UidStatsData.WakeLock> wakeLocks = new ArrayList<>();
                for (int j = 0; j < u.getWakelockStats().size(); j++) {
                    BatteryStats.Uid.Wakelock wl = u.getWakelockStats().valueAt(j);
                    // A wake lock may lack some of the three types; toTimer turns a missing timer
                    // into zero time and zero count, and the names are left null.
                    UidStatsData.Timer full = toTimer(null, wl.getWakeTime(BatteryStats.WAKE_TYPE_FULL), batteryRealtime, which);
                    UidStatsData.Timer partial = toTimer(null, wl.getWakeTime(BatteryStats.WAKE_TYPE_PARTIAL), batteryRealtime, which);
                    UidStatsData.Timer window = toTimer(null, wl.getWakeTime(BatteryStats.WAKE_TYPE_WINDOW), batteryRealtime, which);
                    wakeLocks.add(new UidStatsData.WakeLock(u.getWakelockStats().keyAt(j), full.totalTime, full.count,
                            partial.totalTime, partial.count, window.totalTime, window.count));
                }
                SparseArray<UidStatsData.Timer> sensors = new SparseArray<>();
                for (int j = 0; j < u.getSensorStats().size(); j++) {
                    // Keyed the same way as the uid's own sensor stats.
                    sensors.put(u.getSensorStats().keyAt(j),
                            toTimer(null, u.getSensorStats().valueAt(j).getSensorTime(), batteryRealtime, which));
                }
                ArrayMap<String, Integer> alarms = new ArrayMap<>();
                for (int j = 0; j < u.getPackageStats().size(); j++) {
                    // Sums every wakeup alarm counter of the package: tags counting 3 and 4 store
                    // 7.
                    int count = 0;
                    ArrayMap<String, ? extends BatteryStats.Counter> counters =
                            u.getPackageStats().valueAt(j).getWakeupAlarmStats();
                    for (int k = 0; k < counters.size(); k++) {
                        count += counters.valueAt(k).getCountLocked(which);
                    }
                    alarms.put(u.getPackageStats().keyAt(j), count);
                }
                // Indexed by network activity type, one slot per type from 0 to
                // NUM_NETWORK_ACTIVITY_TYPES - 1.
                long[] bytes = new long[BatteryStats.NUM_NETWORK_ACTIVITY_TYPES];
                long[] packets = new long[BatteryStats.NUM_NETWORK_ACTIVITY_TYPES];
                for (int type = 0; type < bytes.length; type++) {
                    bytes[type] = u.getNetworkActivityBytes(type, which);
                    packets[type] = u.getNetworkActivityPackets(type, which);
                }
                // Keyed by uid; the builder carries each figure for the since-charged span held in
                // which.
                result.put(u.getUid(), new UidStatsData.Builder(u.getUid())
                        .userCpuTimeUs(u.getUserCpuTimeUs(which))
                        .systemCpuTimeUs(u.getSystemCpuTimeUs(which))
                        .cpuFreqTimes(u.getCpuFreqTimes(which))
                        .fgActivityTimer(toTimer(null, u.getForegroundActivityTimer(), batteryRealtime, which))
                        .procList(procs)
                        .wakeTime(wakeLocks)
                        .sensorTimer(sensors)
                        .fullWifiLockTime(u.getFullWifiLockTime(batteryRealtime, which))
                        .wifiScanTime(u.getWifiScanTime(batteryRealtime, which))
                        .pkgWakeUpAlarmCount(alarms)
                        .networkActivityBytes(bytes)
                        .networkActivityPackets(packets)
                        .build());
            }
        }
        // Empty when the record holds no uids.
        return result;
    }

    /**
     * Total time and count are both read for the same which, at the given battery realtime.
     */
    private static UidStatsData.Timer toTimer(String name, BatteryStats.Timer timer, long batteryRealtime, int which) {
        if (timer == null) {
            return new UidStatsData.Timer(name, 0, 0);
        }
        return new UidStatsData.Timer(name, timer.getTotalTimeLocked(batteryRealtime, which), timer.getCountLocked(which));
    }

    public BatteryStatsImpl getBatteryStats() {
        // Same as the static form, using the helper's context.
        return getBatteryStats(mContext);
    }

    /**
     * Null while no battery state has been broadcast yet: there is no record to read then.
     */
    public static BatteryStatsImpl getBatteryStats(Context context) {
        BatteryStatsImpl stats = BatteryStatsImpl.getSystemStats();
        synchronized (stats) {
            // Registering a null receiver only returns the last sticky ACTION_BATTERY_CHANGED
            // intent and registers nothing.
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                // Returning here leaves the record untouched, screen state included.
                return null;
            } else {
                // Missing extras fall back to unknown status and health, and to 0 for the other
                // fields, before being written into the record.
                stats.setBatteryStateLocked(
                        battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN),
                        battery.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN),
                        battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0),
                        battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0),
                        battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0),
                        battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Without a PowerManager the screen state in the record stays as it was.
            if (pm != null) {
                // Screen state is reduced to on or off from isInteractive, with no doze states.
                stats.noteScreenStateLocked(pm.isInteractive() ? Display.STATE_ON : Display.STATE_OFF);
            }
        }
        return stats;
    }

    /**
     * The user id is not used: the record covers all users.
     */
    public static BatteryStatsImpl getBatteryStats(Context context, int which) {
        // which is not passed on, so every value gives the same record as the one-argument form.
        return getBatteryStats(context);
    }

    /**
     * The usage estimated for the given stats type, or null when the record can't be read.
     */
    public static Helper getBatteryStatsHelper(Context context, int which) {
        try {
            Helper helper = new Helper(context);
            helper.mBatteryStatsImpl = getBatteryStats(context);
            // create receives the record prepared above, which is null when no battery broadcast
            // exists yet.
            helper.create(helper.mBatteryStatsImpl);
            // USER_ALL makes the estimate cover every user's usage.
            helper.refreshStats(which, UserHandle.USER_ALL);
            return helper;
        } catch (RuntimeException e) {
            Log.e(TAG, "getBatteryStatsHelper", e);
            return null;
        }
    }

    public static class Helper extends com.android.internal.os.BatteryStatsHelper {
        /**
         * Holds the record passed to create.
         */
        BatteryStatsImpl mBatteryStatsImpl;

        Helper(Context context) {
            super(context, false);
        }

        @Override
        public List<BatterySipper> getUsageList() {
            return super.getUsageList();
        }
    }

    public static String makemAh(double power) {
        return com.android.internal.os.BatteryStatsHelper.makemAh(power);
    }

    public static boolean isHistoryItemStart(BatteryStats.HistoryItem item) {
        // A history run counts as starting at either a start command or a reset command.
        return item.cmd == BatteryStats.HistoryItem.CMD_START || item.cmd == BatteryStats.HistoryItem.CMD_RESET;
    }

    public static boolean getGpsState(BatteryStats.HistoryItem item) {
        // Each boolean getter tests one flag bit: a nonzero result after masking means on.
        return (item.states & BatteryStats.HistoryItem.STATE_GPS_ON_FLAG) != 0;
    }

    public static boolean getPlugState(BatteryStats.HistoryItem item) {
        return (item.states & BatteryStats.HistoryItem.STATE_BATTERY_PLUGGED_FLAG) != 0;
    }

    public static boolean getScreenState(BatteryStats.HistoryItem item) {
        return (item.states & BatteryStats.HistoryItem.STATE_SCREEN_ON_FLAG) != 0;
    }

    public static boolean getWifiState(BatteryStats.HistoryItem item) {
        // The Wi-Fi, Bluetooth and in-call flags live in the second word, states2.
        return (item.states2 & BatteryStats.HistoryItem.STATE2_WIFI_ON_FLAG) != 0;
    }

    public static boolean getBluetoothState(BatteryStats.HistoryItem item) {
        return (item.states2 & BatteryStats.HistoryItem.STATE2_BLUETOOTH_ON_FLAG) != 0;
    }

    public static boolean getPhoneInCallState(BatteryStats.HistoryItem item) {
        return (item.states2 & BatteryStats.HistoryItem.STATE2_PHONE_IN_CALL_FLAG) != 0;
    }

    public static int getMobileState(BatteryStats.HistoryItem item) {
        // Masking then shifting yields the field's value: with the field holding 2 and other flags
        // set, the mask drops the flags and the shift returns 2.
        return (item.states & BatteryStats.HistoryItem.STATE_PHONE_STATE_MASK)
                >> BatteryStats.HistoryItem.STATE_PHONE_STATE_SHIFT;
    }

    public static int getMobileDataState(BatteryStats.HistoryItem item) {
        // The same mask-and-shift decoding, for the data connection field.
        return (item.states & BatteryStats.HistoryItem.STATE_DATA_CONNECTION_MASK)
                >> BatteryStats.HistoryItem.STATE_DATA_CONNECTION_SHIFT;
    }
}
