// Stand-in for com.android.internal.os.BatteryStatsHelper (gone from Android 15's framework): the power
// estimate from a battery statistics record. It estimates each app uid's use from the record handed
// to create() and the averages of the device's power profile (cpu, wakelock, wifi scan, gps and
// mobile radio, a reduced form of the platform's model); the drained power comes from the levels the
// record saw discharged and the battery capacity in the power profile.
package com.android.internal.os;

import android.content.Context;
import android.os.BatteryStats;
import android.os.SystemClock;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class BatteryStatsHelper {
    private final Context mContext;
    private BatteryStats mStats;
    private PowerProfile mPowerProfile;
    private final List<BatterySipper> mUsageList = new ArrayList<>();
    private double mComputedPower;
    private double mMinDrainedPower;
    private double mMaxDrainedPower;

    public BatteryStatsHelper(Context context) {
        mContext = context;
    }

    /**
     * collectBatteryBroadcast is ignored; the platform helper keeps it to read the battery-changed
     * broadcast when it loads.
     */
    public BatteryStatsHelper(Context context, boolean collectBatteryBroadcast) {
        mContext = context;
    }

    public void create(BatteryStats stats) {
        mStats = stats;
    }

    public BatteryStats getStats() {
        // Null until create() is called; the platform helper loads the record from the
        // battery-stats service when it has none.
        return mStats;
    }

    public PowerProfile getPowerProfile() {
        if (mPowerProfile == null) {
            mPowerProfile = new PowerProfile(mContext);
        }
        return mPowerProfile;
    }

    private double power(String name) {
        return getPowerProfile().getAveragePower(name);
    }

    /**
     * asUser is ignored and only app uids get entries; the platform helper also adds screen,
     * phone, radio, wifi, bluetooth and idle entries and folds uids by user.
     */
    public void refreshStats(int statsType, int asUser) {
        mUsageList.clear();
        mComputedPower = 0;
        if (mStats == null) {
            return;
        }
        long batteryRealtimeUs = mStats.getBatteryRealtime(SystemClock.elapsedRealtime() * 1000);
        double msPerHour = 60 * 60 * 1000;
        SparseArray<? extends BatteryStats.Uid> uidStats = mStats.getUidStats();
        for (int i = 0; i < uidStats.size(); i++) {
            BatteryStats.Uid u = uidStats.valueAt(i);
            BatterySipper sipper = new BatterySipper(BatterySipper.DrainType.APP, u, 0);
            long cpuMs = (u.getUserCpuTimeUs(statsType) + u.getSystemCpuTimeUs(statsType)) / 1000;
            sipper.cpuPowerMah = cpuMs * power(PowerProfile.POWER_CPU_ACTIVE) / msPerHour;
            long wakeLockMs = 0;
            for (int j = 0; j < u.getWakelockStats().size(); j++) {
                BatteryStats.Timer timer = u.getWakelockStats().valueAt(j).getWakeTime(BatteryStats.WAKE_TYPE_PARTIAL);
                if (timer != null) {
                    wakeLockMs += timer.getTotalTimeLocked(batteryRealtimeUs, statsType) / 1000;
                }
            }
            sipper.wakeLockPowerMah = wakeLockMs * power(PowerProfile.POWER_CPU_IDLE) / msPerHour;
            sipper.wifiPowerMah = u.getWifiScanTime(batteryRealtimeUs, statsType) / 1000
                    * power(PowerProfile.POWER_WIFI_SCAN) / msPerHour;
            BatteryStats.Uid.Sensor gps = u.getSensorStats().get(BatteryStats.Uid.Sensor.GPS);
            if (gps != null) {
                sipper.gpsPowerMah = gps.getSensorTime().getTotalTimeLocked(batteryRealtimeUs, statsType) / 1000
                        * power(PowerProfile.POWER_GPS_ON) / msPerHour;
            }
            sipper.mobileRadioPowerMah = u.getMobileRadioActiveTime(statsType) / 1000
                    * power(PowerProfile.POWER_RADIO_ACTIVE) / msPerHour;
            sipper.sumPower();
            mComputedPower += sipper.totalPowerMah;
            mUsageList.add(sipper);
        }
        Collections.sort(mUsageList);
        double capacity = getPowerProfile().getBatteryCapacity();
        mMinDrainedPower = mStats.getLowDischargeAmountSinceCharge() * capacity / 100;
        mMaxDrainedPower = mStats.getHighDischargeAmountSinceCharge() * capacity / 100;
    }

    public List<BatterySipper> getUsageList() {
        return mUsageList;
    }

    public double getComputedPower() {
        return mComputedPower;
    }

    public double getMinDrainedPower() {
        return mMinDrainedPower;
    }

    public double getMaxDrainedPower() {
        return mMaxDrainedPower;
    }

    public static String makemAh(double power) {
        if (power == 0) {
            return "0";
        }
        final String format;
        if (power < .00001) {
            format = "%.8f";
        } else if (power < .0001) {
            format = "%.7f";
        } else if (power < .001) {
            format = "%.6f";
        } else if (power < .01) {
            format = "%.5f";
        } else if (power < .1) {
            format = "%.4f";
        } else if (power < 1) {
            format = "%.3f";
        } else if (power < 10) {
            format = "%.2f";
        } else if (power < 100) {
            format = "%.1f";
        } else {
            format = "%.0f";
        }
        return String.format(Locale.ENGLISH, format, power);
    }
}
