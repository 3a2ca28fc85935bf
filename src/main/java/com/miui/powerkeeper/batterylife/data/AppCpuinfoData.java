/*
 * Carries a package name and an array of CPU info strings for Gson output.
 */
package com.miui.powerkeeper.batterylife.data;

import com.google.gson.annotations.SerializedName;

import java.util.Arrays;

public class AppCpuinfoData {
    @SerializedName("bl_pkg_name")
    public String blPkgName;

    @SerializedName("app_cpu_info")
    public String[] appCpuInfo;

    /**
     * Starts with three empty strings rather than null, so callers can fill slots 0 to 2 without
     * allocating.
     */
    public AppCpuinfoData(String blPkgName) {
        this.blPkgName = blPkgName;
        this.appCpuInfo = new String[]{"", "", ""};
    }

    /**
     * Keeps the given array itself, so the slot count and any nulls are up to the caller.
     */
    public AppCpuinfoData(String blPkgName, String[] cpuInfo) {
        this.blPkgName = blPkgName;
        this.appCpuInfo = cpuInfo;
    }

    @Override
    public String toString() {
        return "AppCpuinfoData{" +
                "blPkgName='" + blPkgName + '\'' +
                ", brightnessBinTimes=" + Arrays.toString(appCpuInfo) +
                '}';
    }
}
