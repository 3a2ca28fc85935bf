/*
 * Serializable per-uid power record holding a power delta, a foreground time and a total power.
 * compareTo orders records by deltaPowerMah, largest first, so Collections.sort in
 * BSHelper.getTopApps puts the biggest consumers at the head of the list and the smallest at the
 * tail, where trimming happens.
 */
package com.miui.powerkeeper.batterylife.data;

import com.android.internal.os.BatteryStatsHelper;

import java.io.Serializable;

public class MyBatterySipper implements Comparable<MyBatterySipper>, Serializable {

    private double deltaPowerMah;
    private long foregroundTime;
    private int uid;
    private double totalPower;

    @Override
    public int compareTo(MyBatterySipper myBatterySipper) {
        // The arguments are swapped to give descending order: 5.0 against 2.0 returns a negative
        // value, so 5.0 sorts first.
        return Double.compare(myBatterySipper.deltaPowerMah, deltaPowerMah);
    }

    public double getDeltaPowerMah() {
        return deltaPowerMah;
    }

    public long getForegroundTime() {
        return foregroundTime;
    }

    public int getUid() {
        return uid;
    }

    public double getTotalPower() {
        return totalPower;
    }

    public void setDeltaPowerMah(double deltaPowerMah) {
        this.deltaPowerMah = deltaPowerMah;
    }

    public void setForegroundTime(long foregroundTime) {
        this.foregroundTime = foregroundTime;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setTotalPower(double totalPower) {
        this.totalPower = totalPower;
    }

    public String toString() {
        return toString("");
    }

    /**
     * Only deltaPowerMah goes through BatteryStatsHelper.makemAh; the other fields are printed
     * raw.
     */
    public String toString(String prefix) {
        String v = "";
        v += prefix + "deltaPowerMah=" + BatteryStatsHelper.makemAh(deltaPowerMah) + "\n";
        v += prefix + "uid=" + uid + "\n";
        v += prefix + "foregroundTime=" + foregroundTime + "\n";
        v += prefix + "totalPower=" + totalPower + "\n";
        return v;
    }
}
