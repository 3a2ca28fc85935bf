/*
 * Pairs a package name with per-volume-bin times and their sum, all stored under Gson names.
 */
package com.miui.powerkeeper.batterylife.data;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AppAudioData {
    @SerializedName("bl_pkg_name")
    public String blPkgName;

    @SerializedName("app_volume_bin_time")
    public long[] volumeBinTimes;

    @SerializedName("app_volume_total_time")
    public long volumeBinTotalTimes;

    /**
     * Sums the bins once, here: bins {10, 0, 5} give a total of 15. The caller's array is kept
     * rather than copied, so later changes to it alter volumeBinTimes without updating the total;
     * a null array throws.
     */
    public AppAudioData(String blPkgName, long[] volumeBinTimes) {
        this.blPkgName = blPkgName;
        this.volumeBinTimes = volumeBinTimes;
        this.volumeBinTotalTimes = 0;
        for (int i = 0; i < this.volumeBinTimes.length; i++) {
            this.volumeBinTotalTimes +=  this.volumeBinTimes[i];
        }
    }


    @Override
    public String toString() {
        return "AppScreenPowerData{" +
                "blPkgName='" + blPkgName + '\'' +
                ", volumeBinTimes=" + Arrays.toString(volumeBinTimes) +
                ", volumeBinTotalTimes=" + volumeBinTotalTimes +
                '}';
    }
}
