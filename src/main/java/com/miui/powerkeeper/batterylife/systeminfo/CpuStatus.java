package com.miui.powerkeeper.batterylife.systeminfo;

import android.text.TextUtils;

import com.miui.powerkeeper.batterylife.BLUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class CpuStatus {
    private static final String CPU_FREQ_DIR = "/sys/devices/system/cpu/cpufreq";
    private static final String CPU_FREQ_TIME_PATH = CPU_FREQ_DIR + "/%s/stats/time_in_state";
    private static final String GPU_CLOCK_STATS_PATH = "/sys/class/kgsl/kgsl-3d0/gpu_clock_stats";

    /**
     * The cpufreq policy directories in cluster order (policy0, policy4, ...), null when there is
     * no cpufreq directory.
     */
    public static final String[] mCpuClusters = getSortedCpuCluster();

    private CpuStatus() {
    }

    private static String[] getSortedCpuCluster() {
        String[] clusters = getCpuCluster();
        if (clusters != null) {
            Arrays.sort(clusters, new MyComparator());
        }
        return clusters;
    }

    /**
     * Returns null when the cpufreq directory is missing. File.list can also return null on I/O
     * error. Entry order is unspecified.
     */
    public static String[] getCpuCluster() {
        File dir = new File(CPU_FREQ_DIR);
        if (dir.exists()) {
            return dir.list();
        }
        return null;
    }

    /**
     * The GPU's time per power level from the kgsl node; the last column is the lowest (idle)
     * level. Empty when the node is missing or unreadable.
     */
    public static long[] readGpuTimeStats() {
        String stats = BLUtils.readSysNodeInfo(GPU_CLOCK_STATS_PATH);
        if (TextUtils.isEmpty(stats)) {
            return new long[0];
        }
        String[] fields = stats.trim().split("\\s+");
        long[] times = new long[fields.length];
        try {
            for (int i = 0; i < fields.length; i++) {
                times[i] = Long.parseLong(fields[i]);
            }
        } catch (NumberFormatException e) {
            return new long[0];
        }
        return times;
    }

    public static HashMap<String, String> getTimeInStateMap() {
        HashMap<String, String> timeinfo = new HashMap<String, String>();
        String[] cpuCluster = getCpuCluster();
        if (cpuCluster == null) {
            return timeinfo;
        }
        // Sorted so that "policy10" comes after "policy2". Plain string order would put it first.
        Arrays.sort(cpuCluster, new MyComparator());
        for (int i = 0; i < cpuCluster.length; i++) {
            String time = BLUtils.readSysNodeInfo(String.format(Locale.getDefault(), CPU_FREQ_TIME_PATH, cpuCluster[i]));
            // Clusters whose stats node is empty or unreadable are left out of the map.
            if (!TextUtils.isEmpty(time)) {
                timeinfo.put(cpuCluster[i], time);
            }
        }
        return timeinfo;
    }

    /**
     * Orders shorter names first, and same length names alphabetically: policy0, policy4, policy7,
     * policy10.
     */
    static class MyComparator implements Comparator<String> {
        @Override
        public int compare(String o1, String o2) {
            //compare the length first, then the alphabet.
            if (o1.length() > o2.length()) {
                return 1;
            } else if (o1.length() < o2.length()) {
                return -1;
            } else {
                return o1.compareTo(o2);
            }
        }
    }
}
