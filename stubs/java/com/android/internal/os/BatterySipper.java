// Stand-in for com.android.internal.os.BatterySipper (gone from Android 15's framework): the power drawn
// by one consumer, an app uid or a hardware part.
package com.android.internal.os;

import android.os.BatteryStats;

public class BatterySipper implements Comparable<BatterySipper> {
    public enum DrainType {
        AMBIENT_DISPLAY, APP, BLUETOOTH, CAMERA, CELL, FLASHLIGHT, IDLE, MEMORY, OVERCOUNTED, PHONE, SCREEN,
        UNACCOUNTED, USER, WIFI
    }

    public DrainType drainType;
    public BatteryStats.Uid uidObj;
    public double totalPowerMah;
    public double cpuPowerMah;
    public double wakeLockPowerMah;
    public double wifiPowerMah;
    public double gpsPowerMah;
    public double mobileRadioPowerMah;

    public BatterySipper(DrainType drainType, BatteryStats.Uid uid, double value) {
        this.drainType = drainType;
        this.uidObj = uid;
        this.totalPowerMah = value;
    }

    public int getUid() {
        return uidObj == null ? 0 : uidObj.getUid();
    }

    public double sumPower() {
        // Sums five parts only; the platform's sumPower also adds sensor, camera, flashlight,
        // bluetooth, audio and video power.
        totalPowerMah = cpuPowerMah + wakeLockPowerMah + wifiPowerMah + gpsPowerMah + mobileRadioPowerMah;
        return totalPowerMah;
    }

    @Override
    public int compareTo(BatterySipper other) {
        return Double.compare(other.totalPowerMah, totalPowerMah);
    }
}
