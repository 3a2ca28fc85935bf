/*
 * Collects a package's CPU and GPU frequency residency for Gson output. The app and device maps
 * and the GPU list hold FreqStats entries, and the three Long maps hold single totals per key.
 * There is no constructor, so every field stays null or zero until a caller assigns it.
 */
package com.miui.powerkeeper.batterylife.data;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class CpuTimeStatsData {

    public static final String APP_CLUSTER = "app_cluster_";
    public static final String DEVICE_CLUSTER = "device_cluster_";
    /**
     * Same text as the JSON name of gpuTotalMap.
     */
    public static final String GPU_TOTAL = "gpu_total";

    @SerializedName("bl_pkg_name")
    public String blPkgName;

    @SerializedName("app_fg_time")
    public long appFgTime;

    @SerializedName("cpu_app")
    public Map<String, List<FreqStats>> appClusterMap;

    @SerializedName("cpu_device")
    public Map<String, List<FreqStats>> deviceClusterMap;

    @SerializedName("gpu_stats")
    public List<FreqStats> gpuTimeList;

    /**
     * One frequency step paired with the time spent at it; the frequency is kept as a string,
     * exactly as supplied.
     */
    public static class FreqStats {

        public FreqStats(String freq, long time) {
            this.freq = freq;
            this.time = time;
        }

        @SerializedName("freq")
        public String freq;
        @SerializedName("time")
        public long time;
    }

    @SerializedName("cpu_app_total")
    public Map<String, Long> appTotalMap;

    @SerializedName("cpu_device_total")
    public Map<String, Long> deviceTotalMap;

    @SerializedName("gpu_total")
    public Map<String, Long> gpuTotalMap;

    @Override
    public String toString() {
        return "CpuTimeStatsData{" +
                "blPkgName='" + blPkgName + '\'' +
                ", appFgTime=" + appFgTime +
                ", appClusterMap=" + appClusterMap +
                ", deviceClusterMap=" + deviceClusterMap +
                ", gpuTimeList=" + gpuTimeList +
                ", appTotalMap=" + appTotalMap +
                ", deviceTotalMap=" + deviceTotalMap +
                ", gpuTotalMap=" + gpuTotalMap +
                '}';
    }
}
