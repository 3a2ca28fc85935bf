// Stand-in for com.android.internal.net.NetworkStatsFactory, the reader of the kernel's per-uid network counters (gone from Android 15's framework).
package com.android.internal.net;

import android.net.NetworkStats;
import android.os.SystemClock;

/**
 * There are no kernel network counters here, so each read gives an empty detail table.
 */
public class NetworkStatsFactory {
    public NetworkStats readNetworkStatsDetail() {
        return new NetworkStats(SystemClock.elapsedRealtime(), 0);
    }

    public NetworkStats readNetworkStatsDetail(int limitUid, String[] limitIfaces, int limitTag, NetworkStats lastStats) {
        return new NetworkStats(SystemClock.elapsedRealtime(), 0);
    }
}
