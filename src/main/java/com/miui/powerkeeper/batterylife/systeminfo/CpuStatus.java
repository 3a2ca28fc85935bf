package com.miui.powerkeeper.batterylife.systeminfo;

import android.text.TextUtils;

import com.miui.powerkeeper.batterylife.BLUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CpuStatus {
    private static final String CPU_FREQ_DIR = "/sys/devices/system/cpu/cpufreq";
    private static final String CPU_FREQ_TIME_PATH = CPU_FREQ_DIR + "/%s/stats/time_in_state";
    private static final String GPU_CLOCK_STATS_PATH = "/sys/class/kgsl/kgsl-3d0/gpu_clock_stats";
    private static final String GPU_AVAILABLE_FREQS_PATH = "/sys/class/kgsl/kgsl-3d0/gpu_available_frequencies";
    private static final String CPU_AVAILABLE_FREQS_PATH = CPU_FREQ_DIR + "/%s/scaling_available_frequencies";

    /**
     * The cpufreq policy directories in cluster order (policy0, policy4, ...), null when there is
     * no cpufreq directory.
     */
    public static final String[] mCpuClusters = getSortedCpuCluster();

    /**
     * Each cluster's available frequencies, in cluster order; the time_in_state rows follow the
     * same order.
     */
    public static final List<String[]> mAvailableFrequencies = readAvailableFrequencies();

    private CpuStatus() {
    }

    private static String[] getSortedCpuCluster() {
        String[] clusters = getCpuCluster();
        if (clusters != null) {
            Arrays.sort(clusters, new MyComparator());
        }
        return clusters;
    }

    private static List<String[]> readAvailableFrequencies() {
        List<String[]> frequencies = new ArrayList<>();
        if (mCpuClusters == null) {
            return frequencies;
        }
        for (String cluster : mCpuClusters) {
            String freqs = BLUtils.readSysNodeInfo(String.format(Locale.getDefault(), CPU_AVAILABLE_FREQS_PATH, cluster));
            frequencies.add(TextUtils.isEmpty(freqs) ? new String[0] : freqs.trim().split("\\s+"));
        }
        return frequencies;
    }

    /**
     * The GPU's available frequencies, null when the kgsl node is missing.
     */
    public static String[] getAvailableGpuFreqs() {
        String freqs = BLUtils.readSysNodeInfo(GPU_AVAILABLE_FREQS_PATH);
        return TextUtils.isEmpty(freqs) ? null : freqs.trim().split("\\s+");
    }

    /**
     * The device's time at each frequency of every cluster, clusters in order (the second column
     * of each time_in_state row); null when a cluster's node cannot be read.
     */
    public static long[] readDeviceTimeInState() {
        if (mCpuClusters == null) {
            return null;
        }
        List<Long> times = new ArrayList<>();
        for (String cluster : mCpuClusters) {
            String stats = BLUtils.readSysNodeInfo(String.format(Locale.getDefault(), CPU_FREQ_TIME_PATH, cluster));
            if (TextUtils.isEmpty(stats)) {
                return null;
            }
            for (String row : stats.split("\n")) {
                String[] fields = row.trim().split("\\s+");
                if (fields.length > 1) {
                    times.add(Long.parseLong(fields[1]));
                }
            }
        }
        long[] result = new long[times.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = times.get(i);
        }
        return result;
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
