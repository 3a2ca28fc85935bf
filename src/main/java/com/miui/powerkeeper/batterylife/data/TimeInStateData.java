/*
 * Serializable snapshot that pairs a time value with a map from cpufreq policy directory names to
 * their raw time_in_state text. toString prints the time, then one row per policy, looking up map
 * entries by the names CpuStatus.getCpuCluster returns.
 */
package com.miui.powerkeeper.batterylife.data;

import com.miui.powerkeeper.batterylife.systeminfo.CpuStatus;

import java.io.Serializable;
import java.util.HashMap;

public class TimeInStateData implements Serializable {
    public long time;
    public HashMap<String, String> mTimeInStateMap;

    public String toString() {
        return toString("");
    }

    public String toString(String prefix) {
        StringBuilder builder = new StringBuilder();
        builder.append(prefix + "mTimeInStateMap=" + time + "\n");
        String[] dirs = CpuStatus.getCpuCluster();
        if (dirs == null) {
            return builder.toString();
        }
        // Prints at most the smaller of the map size and the directory count. The index follows
        // the unsorted directory listing from getCpuCluster, which is called again on each row.
        for (int i = 0; i < mTimeInStateMap.size() && i < dirs.length; i++) {
            builder.append(prefix + "time_in_state policy" + i + ": "
                    + mTimeInStateMap.get(CpuStatus.getCpuCluster()[i])
                    + "\n");
        }
        return builder.toString();
    }
}
