/*
 * Holds one app's screen energy, foreground time and brightness-bin times for Gson output.
 */
package com.miui.powerkeeper.batterylife.data;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AppScreenPowerData {
    @SerializedName("bl_pkg_name")
    public String blPkgName;

    @SerializedName("app_power_mah")
    public double powerMah;

    @SerializedName("app_fg_time")
    public long fgTimeMs;

    @SerializedName("app_brightness_bin_time")
    public long[] brightnessBinTimes;

    @SerializedName("app_brightness_total_time")
    public long brightnessBinTotalTimes;

    public AppScreenPowerData(String blPkgName) {
        this.blPkgName = blPkgName;
        this.powerMah = 0;
        this.fgTimeMs = 0;
        // One hundred bins, all zero, indexed by callers from 0 to 99.
        this.brightnessBinTimes = new long[100];
        // Not derived from the bins: whoever fills brightnessBinTimes must keep this total in
        // step, since toString and serialization report it as stored.
        this.brightnessBinTotalTimes = 0;
    }


    @Override
    public String toString() {
        return "AppScreenPowerData{" +
                "blPkgName='" + blPkgName + '\'' +
                ", powerMah=" + powerMah +
                ", fgTimeMs=" + fgTimeMs +
                ", brightnessBinTimes=" + Arrays.toString(brightnessBinTimes) +
                ", brightnessBinTotalTimes=" + brightnessBinTotalTimes +
                '}';
    }
}
