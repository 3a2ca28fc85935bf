package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.PowerManager;
import android.os.UserHandle;
import android.util.Log;
import android.view.Display;

import com.android.internal.os.BatterySipper;
import com.android.internal.os.BatteryStatsImpl;

import java.util.List;

/**
 * Reads the battery-stats record for the power checker and its neighbours, after bringing it up to
 * date with the battery and screen state this app can see. Also decodes the states of a history
 * item.
 */
public class BatteryStatsHelper {
    private static final String TAG = "BatteryStatsHelper";

    private final Context mContext;

    public BatteryStatsHelper(Context context) {
        mContext = context;
    }

    public BatteryStatsImpl getBatteryStats() {
        return getBatteryStats(mContext);
    }

    /**
     * Null while no battery state has been broadcast yet: there is no record to read then.
     */
    public static BatteryStatsImpl getBatteryStats(Context context) {
        BatteryStatsImpl stats = BatteryStatsImpl.getSystemStats();
        synchronized (stats) {
            Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (battery == null) {
                return null;
            } else {
                stats.setBatteryStateLocked(
                        battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN),
                        battery.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN),
                        battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0),
                        battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0),
                        battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0),
                        battery.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0));
            }
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                stats.noteScreenStateLocked(pm.isInteractive() ? Display.STATE_ON : Display.STATE_OFF);
            }
        }
        return stats;
    }

    /**
     * The user id is not used: the record covers all users.
     */
    public static BatteryStatsImpl getBatteryStats(Context context, int which) {
        return getBatteryStats(context);
    }

    /**
     * The usage estimated for the given stats type, or null when the record can't be read.
     */
    public static Helper getBatteryStatsHelper(Context context, int which) {
        try {
            Helper helper = new Helper(context);
            helper.mBatteryStatsImpl = getBatteryStats(context);
            helper.create(helper.mBatteryStatsImpl);
            helper.refreshStats(which, UserHandle.USER_ALL);
            return helper;
        } catch (RuntimeException e) {
            Log.e(TAG, "getBatteryStatsHelper", e);
            return null;
        }
    }

    public static class Helper extends com.android.internal.os.BatteryStatsHelper {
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
        return item.cmd == BatteryStats.HistoryItem.CMD_START || item.cmd == BatteryStats.HistoryItem.CMD_RESET;
    }

    public static boolean getGpsState(BatteryStats.HistoryItem item) {
        return (item.states & BatteryStats.HistoryItem.STATE_GPS_ON_FLAG) != 0;
    }

    public static boolean getPlugState(BatteryStats.HistoryItem item) {
        return (item.states & BatteryStats.HistoryItem.STATE_BATTERY_PLUGGED_FLAG) != 0;
    }

    public static boolean getScreenState(BatteryStats.HistoryItem item) {
        return (item.states & BatteryStats.HistoryItem.STATE_SCREEN_ON_FLAG) != 0;
    }

    public static boolean getWifiState(BatteryStats.HistoryItem item) {
        return (item.states2 & BatteryStats.HistoryItem.STATE2_WIFI_ON_FLAG) != 0;
    }

    public static boolean getBluetoothState(BatteryStats.HistoryItem item) {
        return (item.states2 & BatteryStats.HistoryItem.STATE2_BLUETOOTH_ON_FLAG) != 0;
    }

    public static boolean getPhoneInCallState(BatteryStats.HistoryItem item) {
        return (item.states2 & BatteryStats.HistoryItem.STATE2_PHONE_IN_CALL_FLAG) != 0;
    }

    public static int getMobileState(BatteryStats.HistoryItem item) {
        return (item.states & BatteryStats.HistoryItem.STATE_PHONE_STATE_MASK)
                >> BatteryStats.HistoryItem.STATE_PHONE_STATE_SHIFT;
    }

    public static int getMobileDataState(BatteryStats.HistoryItem item) {
        return (item.states & BatteryStats.HistoryItem.STATE_DATA_CONNECTION_MASK)
                >> BatteryStats.HistoryItem.STATE_DATA_CONNECTION_SHIFT;
    }
}
