/*
 * Counts how many times the device switches to wireless charging and keeps the running total in
 * shared preferences. The constructor wraps a battery listener in a callback, and
 * registerListerner and unRegisterListerner attach and detach it through PowerKeeperManager. Each
 * battery update compares the plug type with the last one seen, so only transitions are counted.
 */
package com.miui.powerkeeper.utils;

import android.content.Context;
import android.os.BatteryManager;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;

public class BatteryStatsRecord {
    private static final String TAG = "BatteryStatsRecord";
    private Context mContext;
    /**
     * Last plug type seen; -1 means none yet, so the first update always counts as a change.
     */
    int mBatteryPlugged = -1;
    private PowerKeeperInterface.BatteryChangedCallback mBatteryChangedCallback;

    public BatteryStatsRecord(Context context) {
        this.mContext = context;
        this.mBatteryChangedCallback = new PowerKeeperInterface.BatteryChangedCallback(null, mBatteryChangedReceiver);
    }

    private void saveWirelessChargingStatus() {
        SharedPrefUtil sharedPref = SharedPrefUtil.getInstance(mContext);
        // A missing key reads as 0, so the first wireless session stores 1.
        int count = sharedPref.getIntValue("pref_wireless_charging_count", 0) + 1;
        sharedPref.save("pref_wireless_charging_count", count);
        if (PowerLog.V) PowerLog.v(TAG, "saveWirelessChargingStatus count = " + count);
    }

    public void registerListerner() {
        PowerKeeperManager.getInstance(mContext).registerBatteryChangedListener(mBatteryChangedCallback);
    }

    public void unRegisterListerner() {
        PowerKeeperManager.getInstance(mContext).unregisterBatteryChangedListener(mBatteryChangedCallback);
    }

    private PowerKeeperInterface.BatteryStatusListener mBatteryChangedReceiver =
            new PowerKeeperInterface.BatteryStatusListener() {

        @Override
        public void onBatteryChanged(int status, int health, int level, int temperature,
                                     int plugged, int voltage) {
            // Repeated updates with the same plug type are ignored, so one continuous wireless
            // session adds one to the count; e.g. wireless, wireless, AC, wireless counts 2.
            if (mBatteryPlugged != plugged) {
                mBatteryPlugged = plugged;
                if (mBatteryPlugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                    saveWirelessChargingStatus();
                }
            }
        }
    };
}
