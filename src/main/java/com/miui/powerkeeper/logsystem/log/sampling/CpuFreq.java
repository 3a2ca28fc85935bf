/*
 * Records how the CPU time of the app named by the current scene is spread over frequency steps.
 * It also takes a once-per-round dump of each cluster's time_in_state and scaling_min_freq nodes.
 * realProduceSystemLog finds the scene package's uid in the battery-stats uid table and formats
 * that uid's figures. getBatteryStatsInfo keeps the previous per-frequency array, so later samples
 * report increases rather than totals. catchLog writes every sample, appends the cluster dump and
 * sets mFirst again so the next round reads the nodes anew.
 */
package com.miui.powerkeeper.logsystem.log.sampling;

import android.content.Context;
import android.os.BatteryStats;
import android.util.SparseArray;

import com.miui.powerkeeper.batterylife.systeminfo.CpuStatus;
import com.miui.powerkeeper.customerpower.CustomerPowerUtil;
import com.miui.powerkeeper.logsystem.log.BaseLog;
import com.miui.powerkeeper.logsystem.utils.LSUtils;
import com.miui.powerkeeper.powerchecker.BatteryStatsHelper;
import com.miui.powerkeeper.powerchecker.UidStatsData;

import java.util.Locale;

public class CpuFreq extends SamplingCatchedLog {
    public static final String TIME_IN_STATE =
            "/sys/devices/system/cpu/cpufreq/%s/stats/time_in_state";
    public static final String SCALING_MIN_FREQ =
            "/sys/devices/system/cpu/cpufreq/%s/scaling_min_freq";
    private Context mContext;

    /**
     * True until the first sample of a round; cleared there and set again in catchLog.
     */
    private boolean mFirst = true;
    private String   mCpuState;
    /**
     * Cluster names come from CpuStatus; when they are null, getCpuState yields an empty string.
     */
    private String[] mClusters = CpuStatus.mCpuClusters;

    class CpuFreqData extends Data {
        String cpuFreq;
    }

    /**
     * Previous cumulative per-frequency times, carried across samples and flushes to compute
     * increases.
     */
    private long mLastCpuFreqTimes[];

    public CpuFreq(Context context) {
        super(context);
        mContext = context;
    }

    private String getCpuState() {
        if (mClusters == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append("\n").append("time_in_state:").append("\n");
        for (int i = 0 ; i < mClusters.length ; i++) {
            builder.append(String.format(Locale.getDefault(), "%s:",mClusters[ i ]));
            builder.append("\n");
            String info = LSUtils.
                    readSysNodeInfo(String.format(Locale.getDefault(), TIME_IN_STATE, mClusters[i]));
            builder.append(info);
            builder.append("\n");
        }
        builder.append("\n").append("scaling_min_freq:").append("\n");
        for (int i = 0 ; i < mClusters.length ; i++) {
            builder.append(String.format(Locale.getDefault(), "%s: ",mClusters[ i ]));
            String info = LSUtils.
                    readSysNodeInfo(String.format(Locale.getDefault(), SCALING_MIN_FREQ, mClusters[i]));
            builder.append(info);
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * Formats total user and system CPU time, dividing microseconds by 1000 to pass milliseconds,
     * and then the per-frequency times if present. When the previous array has the same length,
     * each step shows its increase, with a drop or no change shown as 0: last [10, 40] and now
     * [15, 30] gives " 5 0". Otherwise it prints the raw values.
     */
    private String getBatteryStatsInfo(UidStatsData data) {
        StringBuilder builder = new StringBuilder();
        long totalTimeUs, totalTimeSys;

        totalTimeUs = data.getUserCpuTimeUs();
        totalTimeSys = data.getSystemCpuTimeUs();
        // The total-time line is left out when neither time is positive.
        if ((totalTimeUs > 0) || (totalTimeSys > 0)) {
            builder.append("Total cpu time: ");
            builder.append("u=");
            BatteryStats.formatTimeMs(builder, totalTimeUs / 1000);
            builder.append(", s=");
            BatteryStats.formatTimeMs(builder, totalTimeSys / 1000);
        }

        final long[] cpuFreqTimes = data.getCpuFreqTimes();
        if (cpuFreqTimes != null) {
            builder.append("\n");
            if (mLastCpuFreqTimes != null &&
                    (mLastCpuFreqTimes.length == cpuFreqTimes.length)) {
                builder.append("Total cpu time increased per freq:");
                for (int i = 0; i < cpuFreqTimes.length; i++) {
                    builder.append(" ");
                    if (cpuFreqTimes[i] > mLastCpuFreqTimes[i]) {
                        builder.append(cpuFreqTimes[i] - mLastCpuFreqTimes[i]);
                    } else {
                        builder.append(0);
                    }
                }
            } else {
                builder.append("Total cpu time per freq:");
                for (int i = 0; i < cpuFreqTimes.length; i++) {
                    builder.append(" ");
                    builder.append(cpuFreqTimes[i]);
                }
            }

            // Keeps this array for the next call; if a later array differs in length, raw values
            // are printed instead of increases.
            mLastCpuFreqTimes = cpuFreqTimes;
        }
        return builder.toString();
    }

    @Override
    public String getInterfaceName() {
        return "CpuFreq";
    }

    @Override
    public int getInterfaceLogType() {
        return 33554432;
    }

    @Override
    protected boolean realProduceSystemLog(String cmd) {
        // The cluster dump is taken only at the first sample after a flush.
        if (mFirst) {
            mFirst = false;
            mCpuState = getCpuState();
        }
        // Without a scene there is no package to match, so nothing is recorded, yet the call still
        // reports success.
        if (BaseLog.mScene == null) {
            return true;
        }
        CpuFreqData localData = new CpuFreqData();
        localData.time = System.currentTimeMillis();
        SparseArray<UidStatsData> uidStats = BatteryStatsHelper.getUidStats();
        // An empty uid table records no sample at all.
        if (uidStats.size() > 0) {
            for (int j = 0; j < uidStats.size(); j++) {
                int uid = uidStats.keyAt(j);
                UidStatsData usd = uidStats.valueAt(j);
                // The scene package's uid is looked up on every iteration; the first uid equal to
                // it is formatted and ends the search.
                int uidCurrent = CustomerPowerUtil.getUidByPackageName(mContext, BaseLog.mScene.getName());
                if ((usd != null) && (uidCurrent == uid)) {
                    localData.cpuFreq = getBatteryStatsInfo(usd);
                    break;
                }
            }
            // Added even when no uid matched; cpuFreq then stays null and the concatenation in
            // catchLog prints "null".
            mList.add(localData);
            return true;
        } else {
            return true;
        }

    }

    @Override
    public void catchLog() {
        mFirst = true;
        for (Data localD : mList) {
            addContent("Time: " + LSUtils.getStringDate(localD.time));
            addContent("cpuFreq: " + ((CpuFreqData) localD).cpuFreq);
        }
        addContent(mCpuState);

        super.catchLog();
    }
}
