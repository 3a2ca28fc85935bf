/*
 * Watches battery drain while an app from a configured list stays in the foreground, on battery
 * and with the screen on, and reports windows that drain faster than that app's history.
 * Foreground, battery and screen notifications end any open window; for a listed app they post a
 * message that opens a new window 60 seconds later if the same package is still in front.
 * startTracking then takes a snapshot of charge, signal, network activity, traffic and CPU
 * counters into a TrackingData. While the window is open, UsageMonitor callbacks add background
 * high-CPU apps, VPN time and hotspot time. When it ends, checkPower turns the charge drop into an
 * hourly rate, compares it with AppUsageN history and, if it is too high, sends AbnormalReason
 * entries through MiEventConstructor.
 */
package com.miui.powerkeeper.dfs;

import android.annotation.NonNull;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.BatteryStats;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.android.internal.app.IBatteryStats;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.R;
import com.miui.powerkeeper.batterylife.BLUtils;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.siming.shaosi.AppUsageN;

import service.ServiceHub;

import timing.TimerConstants;
import timing.VpnTimer;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

import miui.os.Build;
import miui.process.ForegroundInfo;

/**
 * State is shared by handler messages on the given looper, the UsageMonitor callback and the
 * public notify and dump calls, so changes to the tracking window are made while holding
 * mTrackingLock.
 */
public class UsageAppTracker {
    public static final String TAG = "DFS-AppUsageTracker";
    /**
     * The what value of the delayed message that starts tracking once a listed app has stayed in
     * front for 60 seconds.
     */
    public static final int MSG_DELAY_FOR_STABILIZED = 0;
    /**
     * Reason strings used only by the reporting path for DfsUtils.VERSION below 4.0, indexed by
     * the two REASON_INDEX constants below.
     */
    public static final String[] REASONS = new String[] {
            "wifi_signal_poor",
            "radio_signal_poor",
    };
    public static final int REASON_INDEX_WIFI_SIGNAL = 0;
    public static final int REASON_INDEX_RADIO_SIGNAL = 1;
    /**
     * Static and shared by every instance; each constructor call appends the resource entries
     * again, and the list is only queried with contains().
     */
    public static final ArrayList<String> TRACKING_APPS = new ArrayList<>();
    private final Handler mHandler;
    private final CloudData mCloudData;
    UsageManager mUsageManager;
    private final Context mContext;
    /**
     * Guards mTracking, mTrackingData, the VPN timer and the hotspot fields, which the monitor
     * callback, the handler and the notify calls all touch.
     */
    private final Object mTrackingLock = new Object();
    /**
     * Volatile because notifyForegroundInfoChanged and dump read it without holding the lock.
     */
    private volatile boolean mTracking;
    /**
     * Non-null only between a successful startTracking and the following stopTracking; checkPower
     * and the reason getters read their baselines from it.
     */
    private TrackingData mTrackingData = null;
    private boolean mOnBattery = false;
    private boolean mScreenOff = false;
    /**
     * Last foreground info received; the delayed start message is checked against its package
     * name.
     */
    private ForegroundInfo mFgInfo;
    /**
     * Set by the VPN callback; startTracking reads it to start the timer when the VPN is already
     * up as a window opens.
     */
    private volatile boolean mVpnEnabled = false;
    /**
     * Created lazily by startRunningVpnTimer on the manager's on-battery time base; its total is
     * read by getVpnEnabled.
     */
    private VpnTimer mVpnTimer;
    private boolean mWifiApEnabled = false;
    /**
     * Hotspot-on time accumulated in the current window; startTracking resets it to 0.
     */
    private long mWifiApDurationMs = 0;
    /**
     * Wall-clock start of the open hotspot interval; it only means something while mWifiApEnabled
     * is true.
     */
    private long mWifiApStartTime = 0;
    /**
     * Filled only in debug builds, so dump can print the last reported reasons.
     */
    private ArrayList<AbnormalReason> mDebugReasonList;

    public UsageAppTracker(CloudData cloudData, UsageManager manager, Looper looper) {
        mCloudData = cloudData;
        mUsageManager = manager;
        mContext = PowerKeeperApplication.getContext();
        // International builds read a different resource array of package names to track.
        int trackAppResId = (Build.IS_INTERNATIONAL_BUILD) ?
                R.array.dfs_app_tracking_international : R.array.dfs_app_tracking;
        String[] trackingApps = mContext.getResources().getStringArray(trackAppResId);
        TRACKING_APPS.addAll(Arrays.asList(trackingApps));

        // Initial battery state; notifyOnBattery keeps it current afterwards.
        mOnBattery = !PowerKeeperManager.getInstance().isCharging();
        WifiManager wm = mContext.getSystemService(WifiManager.class);
        if (wm != null) {
            // Initial hotspot state, so a hotspot already on is counted from the start of the
            // first window; it stays false without a WifiManager.
            mWifiApEnabled = wm.isWifiApEnabled();
        }
        // Delayed start messages are handled on the supplied looper, not on the caller's thread.
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                UsageAppTracker.this.handleMessage(msg);
            }
        };
        // The CPU and hotspot events touch tracking state, and the VPN event can start the VPN
        // timer, so all three run under mTrackingLock.
        UsageMonitor.getInstance(mContext).registerUsageCallback(((type, usageMsg) -> {
            switch (type) {
                case UsageMonitor.TYPE_CPU: {
                    // Background app with high cpu usage
                    synchronized (mTrackingLock) {
                        // CPU events that arrive outside a tracking window are dropped.
                        if (!mTracking) {
                            return;
                        }
                        int uid = usageMsg.getInt("uid");
                        if (mTrackingData != null) {
                            // Each event appends a name, so an app reported twice appears twice in
                            // the high_cpu_usage reason.
                            mTrackingData.bgCpuHighList.add(BLUtils.getAppNameByUid(mContext, uid));
                        }
                    }
                    break;
                }
                case UsageMonitor.TYPE_VPN: {
                    // VPN status changed
                    synchronized (mTrackingLock) {
                        int status = usageMsg.getInt("status");
                        // Only status 1 counts as enabled; any other value counts as disabled.
                        mVpnEnabled = (status == 1);
                        // Outside a window only the flag is kept; startTracking starts the timer
                        // later if the flag is set.
                        if (mTracking) {
                            startRunningVpnTimer(mVpnEnabled);
                        }
                    }
                    break;
                }
                case UsageMonitor.TYPE_WIFI_AP: {
                    // Wifi hotspot status changed
                    synchronized (mTrackingLock) {
                        boolean enabled = usageMsg.getBoolean("state");
                        if (!mTracking) {
                            // Outside a window only the state is kept, so startTracking knows
                            // whether the hotspot is already on.
                            mWifiApEnabled = enabled;
                            return;
                        }
                        // A repeated state is ignored, so a second "on" does not move the start
                        // time and a second "off" does not add the same interval twice.
                        if (mWifiApEnabled == enabled) {
                            return;
                        }
                        if (enabled) {
                            mWifiApStartTime = System.currentTimeMillis();
                        } else {
                            // The closed interval is added, e.g. on at T and off at T+300000 ms
                            // adds 300000 ms.
                            mWifiApDurationMs += System.currentTimeMillis() - mWifiApStartTime;
                        }
                        mWifiApEnabled = enabled;
                    }
                    break;
                }
                default:
                    break;

            }
        }));
    }

    /**
     * Called only from stopTracking while the lock is held and before mTrackingData is cleared; it
     * judges the window that ends now.
     */
    private void checkPower() {
        if (mTrackingData == null) {
            return;
        }
        // The end time comes from the manager's clock, which the VPN timer also uses, while the
        // window length is measured on the wall clock from startTime.
        long endTimeMs = mUsageManager.getmClock().elapsedRealtime();
        long trackingTimeMs = System.currentTimeMillis() - mTrackingData.startTime;
        // The configured minimum is in seconds, e.g. 300 gives 300000 ms; shorter windows are not
        // judged at all.
        long configTimeMs = mCloudData.getAppUsageAbnormalCheck() * 1000L;
        if (trackingTimeMs < configTimeMs) {
            Log.d(TAG, "Track time is too short. trackingTimeMs=" + trackingTimeMs +
                    ", configTimeMs=" + configTimeMs);
            return;
        }
        // Charge drop since startTracking, which getCurrentAm turns into an hourly rate; e.g. a
        // drop of 50 over 1800000 ms gives 50 * 3600000 / 1800000 = 100.
        double currentDiff = mTrackingData.startPower - BSHelper.getCurrentBatteryCap();
        float avgCurrent = getCurrentAm(currentDiff, trackingTimeMs);
        // Without the AppUsageN service no history is available and the window is not judged.
        AppUsageN appUsageN = (AppUsageN) ServiceHub.getInstance().getService(104);
        if (appUsageN == null) {
            return;
        }
        float historyCurrent = appUsageN.getAverageConsumptionPerHour(mTrackingData.trackingPkg);
        if (DfsUtils.DEBUG) {
            Log.d(TAG, "avgCurrent=" + avgCurrent + ", historyCurrent=" + historyCurrent);
            // In debug builds a missing or zero history is replaced by 100 so that the later
            // checks still run.
            if (historyCurrent <= 0) {
                historyCurrent = 100.0f; // Just for debug
                Log.d(TAG, "No history data, just set to 100mA for debug.");
            }
        }
        // The window passes when history is negative or the rate stays below history plus the
        // configured percentage, e.g. history 200 and threshold 50 give a limit of 300, so 280
        // passes; with history 0 the limit is 0, so any non-negative rate goes on.
        if (historyCurrent < 0
                || avgCurrent < historyCurrent
                + (mCloudData.getAppUsageAbnormalThreshold() * historyCurrent) / 100) {
            Log.d(TAG, "The current is normal. avgCurrent=" + avgCurrent +
                    ", historyCurrent=" + historyCurrent);
            return;
        }
        // Every reason getter below reads from IBatteryStats, so without it nothing is reported.
        IBatteryStats bs = DfsUtils.getBatteryStats();
        if (bs == null) {
            Log.d(TAG, "startTracking failed! IBatteryStats is null.");
            return;
        }
        // Below version 4.0 only the two signal checks run, each reported on its own without any
        // network-activity check; from 4.0 on, all reasons are collected into one report.
        if (DfsUtils.VERSION < 4.0f) {
            // Poor-signal time in this window is the current total minus the snapshot taken in
            // startTracking.
            long poorWifiSig = UsageReader.getPoorSignalStrengthTime(bs,
                    2, true) - mTrackingData.wifiPoorSignalDuration;
            long poorMobileSig = UsageReader.getPoorSignalStrengthTime(bs,
                    2, false) - mTrackingData.radioPoorSignalDuration;
            if (DfsUtils.DEBUG) {
                Log.d(TAG, "startTracking wifiSignalPoorS=" + poorWifiSig + ", trackingTimeMs=" + trackingTimeMs);
            }
            // trackingTimeMs * ratio / 100000 equals ratio percent of the window in seconds, e.g.
            // 600000 ms at ratio 30 gives 180.
            if (poorWifiSig > trackingTimeMs * mCloudData.getPoorSignalRatio(1) / 100000) {
                MiEventConstructor.getInstance().upToMiSightAppUsageSignalPool(
                        mTrackingData.trackingPkg, avgCurrent,
                        REASONS[REASON_INDEX_WIFI_SIGNAL]);
            }
            if (poorMobileSig > trackingTimeMs * mCloudData.getPoorSignalRatio(1) / 100000) {
                MiEventConstructor.getInstance().upToMiSightAppUsageSignalPool(
                        mTrackingData.trackingPkg, avgCurrent,
                        REASONS[REASON_INDEX_RADIO_SIGNAL]);
            }
        } else {
            // Reasons are collected in a fixed order: wifi signal, radio signal, background CPU,
            // VPN, mobile and wifi traffic, hotspot, then CPU load.
            ArrayList<AbnormalReason> reasonList = new ArrayList<>();
            // Each found reason sets its log bits in the reported flag
            int checkFlag = 0;
            AbnormalReason reason = getWifiSignalPoor(bs, trackingTimeMs);
            if (reason != null) {
                reasonList.add(reason);
                checkFlag = DfsUtils.addLogBit(DfsUtils.LOG_TYPE_WIFI_FLAG, checkFlag);
            }
            reason = getRadioSignalPoor(bs, trackingTimeMs);
            if (reason != null) {
                reasonList.add(reason);
                checkFlag = DfsUtils.addLogBit(DfsUtils.LOG_TYPE_RADIO_LOG_FLAG,
                        DfsUtils.addLogBit(DfsUtils.LOG_TYPE_MODEM_FLAG, checkFlag));
            }
            reason = getBgCpuHigh(mTrackingData);
            if (reason != null) {
                reasonList.add(reason);
                checkFlag = DfsUtils.addLogBit(DfsUtils.LOG_TYPE_CPU_FLAG, checkFlag);
            }
            reason = getVpnEnabled(trackingTimeMs, endTimeMs);
            if (reason != null) {
                reasonList.add(reason);
                checkFlag = DfsUtils.addLogBit(DfsUtils.LOG_TYPE_VPN_FLAG, checkFlag);
            }
            // Element 0 holds the mobile traffic reason and element 1 the wifi reason; either may
            // be null.
            AbnormalReason[] traffic = getRxTxReason(trackingTimeMs, mTrackingData);
            if (traffic[0] != null) {
                reasonList.add(traffic[0]);
                checkFlag = DfsUtils.addLogBit(DfsUtils.LOG_TYPE_RADIO_LOG_FLAG,
                        DfsUtils.addLogBit(DfsUtils.LOG_TYPE_NETWORK_FLAG,
                                DfsUtils.addLogBit(DfsUtils.LOG_TYPE_MODEM_FLAG, checkFlag)));
            }
            if (traffic[1] != null) {
                reasonList.add(traffic[1]);
                checkFlag = DfsUtils.addLogBit(DfsUtils.LOG_TYPE_NETWORK_FLAG,
                        DfsUtils.addLogBit(DfsUtils.LOG_TYPE_WIFI_FLAG, checkFlag));
            }
            reason = getWifiApEnabled(bs, trackingTimeMs);
            if (reason != null) {
                reasonList.add(reason);
                checkFlag = DfsUtils.addLogBit(DfsUtils.LOG_TYPE_TETHER_FLAG,
                        DfsUtils.addLogBit(DfsUtils.LOG_TYPE_WIFI_FLAG, checkFlag));
            }
            reason = getCpuTimeStatus(trackingTimeMs, mTrackingData);
            if (reason != null) {
                reasonList.add(reason);
                checkFlag = DfsUtils.addLogBit(DfsUtils.LOG_TYPE_CPU_FLAG, checkFlag);
            }
            // With no reason found, the drain is still reported as unknown only when it reaches
            // 2.4 times history, e.g. history 100 needs at least 240.
            if (reasonList.isEmpty()) {
                Log.d(TAG, "Checking finished. Not find any abnormal reason!");
                if (avgCurrent < historyCurrent * 2.4) {
                    Log.d(TAG, "The current is abnormal but acceptable. avgCurrent=" +
                            avgCurrent + ", historyCurrent=" + historyCurrent);
                    return;
                }
                AbnormalReason other = new AbnormalReason();
                other.reasonId = AbnormalReason.ID_UNKNOWN;
                other.reasonDesc = "Unknown";
                other.reasonParams = new String[] { "abnormal" };
                reasonList.add(other);
                Log.d(TAG, "Power consumption is too high, report it anyway. Reason: " + other);
                // -1 has every bit set, so the unknown report asks for all log types instead of
                // per-reason bits.
                checkFlag = -1;
            } else {
                // Any report with concrete reasons also carries the power and battery log bits.
                checkFlag = DfsUtils.addLogBit(DfsUtils.LOG_TYPE_BATTERY_FLAG,
                        DfsUtils.addLogBit(DfsUtils.LOG_TYPE_POWER_FLAG, checkFlag));
            }
            MiEventConstructor.getInstance().upToMiSightAppUsage(
                    mTrackingData.trackingPkg, historyCurrent, avgCurrent, trackingTimeMs, reasonList, checkFlag);
            if (DfsUtils.DEBUG) {
                // Kept so dump can print the last list sent.
                mDebugReasonList = reasonList;
            }
        }
    }

    /**
     * Builds one reason that lists every recorded name, e.g. names a and b give
     * "abnormalApps=[a;b]"; it returns null when none were recorded.
     */
    private AbnormalReason getBgCpuHigh(TrackingData trackingData) {
        if (!trackingData.bgCpuHighList.isEmpty()) {
            AbnormalReason cpuAR = new AbnormalReason();
            cpuAR.reasonId = AbnormalReason.ID_HIGH_CPU_BG_USAGE;
            cpuAR.reasonDesc = "high_cpu_usage";
            cpuAR.reasonParams = new String[1];
            cpuAR.reasonParams[0] = "abnormalApps=[";
            for (String cpuHighApp : trackingData.bgCpuHighList) {
                cpuAR.reasonParams[0] += cpuHighApp + ";";
            }
            // Drops the trailing ';' before closing the bracket; the list is non-empty here, so at
            // least one ';' exists to remove.
            cpuAR.reasonParams[0] = cpuAR.reasonParams[0].substring(0,
                    cpuAR.reasonParams[0].length() - 1) + "]";
            return cpuAR;
        }
        return null;
    }

    /**
     * Returns null when no start snapshot exists; otherwise it compares the end counters with that
     * snapshot.
     */
    private AbnormalReason getCpuTimeStatus(long trackingTimeMs, TrackingData trackingData) {
        if (trackingData.cpuTime == null) {
            return null;
        }
        // Array slots are read as user, kernel, idle, iowait, irq and softirq, so both arrays need
        // at least six entries.
        long[] endCpuTimes = UsageReader.getCpuTime();
        long userTime = endCpuTimes[0] - trackingData.cpuTime[0];
        long kernelTime = endCpuTimes[1] - trackingData.cpuTime[1];
        long idleTime = endCpuTimes[2] - trackingData.cpuTime[2];
        long iowaitTime = endCpuTimes[3] - trackingData.cpuTime[3];
        long irqTime = endCpuTimes[4] - trackingData.cpuTime[4];
        long softirqTime = endCpuTimes[5] - trackingData.cpuTime[5];
        long totalTime = userTime + kernelTime + idleTime +
                iowaitTime + irqTime + softirqTime;
        Log.d(TAG, "getCpuTimeStatus totalTime=" + totalTime + ", idleTime=" + idleTime +
                ", trackingTime="+ trackingTimeMs);
        // A zero total would make the percentage divisions below throw, so the check is skipped.
        if (totalTime == 0) {
            return null;
        }
        // Integer division truncates, e.g. user 500 and kernel 300 out of 1000 give 50 + 30 = 80,
        // below the release limit of 90.
        int userUsage = (int) (userTime * 100L / totalTime);
        int kernelUsage = (int) (kernelTime * 100L / totalTime);
        int irqUsage = (int) ((irqTime + iowaitTime + softirqTime) * 100L / totalTime);
        // Debug builds lower the limits from 90 and 70 to 20 and 10 percent so the reason is
        // easier to trigger.
        int usageThr = DfsUtils.DEBUG ? 20 : 90;
        int irqThr = DfsUtils.DEBUG ? 10 : 70;
        if (userUsage + kernelUsage >= usageThr || irqUsage >= irqThr) {
            AbnormalReason cpuTimeAR = new AbnormalReason();
            cpuTimeAR.reasonId = AbnormalReason.ID_HIGH_CPU_LOAD;
            cpuTimeAR.reasonDesc = "high_cpu_load";
            cpuTimeAR.reasonParams = new String[4];
            cpuTimeAR.reasonParams[0] = "user=" + userUsage + "%";
            cpuTimeAR.reasonParams[1] = "kernel=" + kernelUsage + "%";
            cpuTimeAR.reasonParams[2] = "irq=" + irqUsage + "%";
            cpuTimeAR.reasonParams[3] = "totalTime=" + totalTime;
            Log.d(TAG, "Reason: " + cpuTimeAR);
            return cpuTimeAR;
        }
        Log.d(TAG, "getCpuTimeStatus: cpu load normal");
        return null;
    }

    /**
     * Scales the charge difference to one hour: diff * 3600000 / elapsed ms, e.g. 25 over 900000
     * ms gives 100.
     */
    private float getCurrentAm(double currentDiff, long elapsedRealtimeDiff) {
        return (float) (currentDiff * 3600 * 1000 / elapsedRealtimeDiff);
    }

    /**
     * Reports poor mobile signal only if the radio was active for at least a third of the window,
     * using the same limit as the pre-4.0 path.
     */
    private AbnormalReason getRadioSignalPoor(IBatteryStats bs, long trackingTimeMs) {
        AbnormalReason reason = null;
        long poorSigS = UsageReader.getPoorSignalStrengthTime(bs,
                2, false) - mTrackingData.radioPoorSignalDuration;
        if (!isNetworkActive(bs, trackingTimeMs / 3, false)) {
            return null;
        }
        if (poorSigS > trackingTimeMs * mCloudData.getPoorSignalRatio(1) / 100000) {
            reason = new AbnormalReason();
            reason.reasonId = AbnormalReason.ID_RADIO_SIGNAL_POOR;
            reason.reasonDesc = "radio_signal_poor";
            reason.reasonParams = new String[2];
            reason.reasonParams[0] = "trackingTime=" + trackingTimeMs / 1000;
            reason.reasonParams[1] = "radioSignalPoorS=" + poorSigS;
            Log.d(TAG, "Reason: " + reason);
            return reason;
        }
        return null;
    }

    /**
     * Turns the byte and packet deltas since startTracking into per-second rates; a reason needs
     * both rates above their configured limits.
     */
    private AbnormalReason[] getRxTxReason(long trackingTimeMs, TrackingData trackingData) {
        AbnormalReason[] reasons = new AbnormalReason[] {null, null};
        // A zero-length window gives no rates, so both elements stay null.
        if (trackingTimeMs == 0) {
            return reasons;
        }
        long mobileRxTx = UsageReader.getMobileRxBytes() + UsageReader.getMobileTxBytes();
        long deltaMobileRxTx = mobileRxTx - trackingData.mobileRxTxBytes;
        long mobileRxTxPkts = UsageReader.getMobileRxPackets() + UsageReader.getMobileTxPackets();
        long deltaMobileRxTxPkts = mobileRxTxPkts - trackingData.mobileRxTxPackets;
        // Rates are per second, e.g. 6000000 bytes over 60000 ms gives 100000 bytes per second.
        float mobileByteBps = deltaMobileRxTx * 1000L / (float) trackingTimeMs;
        float mobilePktPS = deltaMobileRxTxPkts * 1000L / (float) trackingTimeMs;

        // Wifi traffic is the total for all interfaces minus mobile, the same split startTracking
        // used for its baseline.
        long wifiRxTx = UsageReader.getTotalRxBytes() + UsageReader.getTotalTxBytes() - mobileRxTx;
        long deltaWifiRxTx = wifiRxTx - trackingData.wifiRxTxBytes;
        long wifiRxTxPkts = UsageReader.getTotalRxPackets() + UsageReader.getTotalTxPackets() - mobileRxTxPkts;
        long deltaWifiRxTxPkts = wifiRxTxPkts - trackingData.wifiRxTxPackets;
        float wifiByteBps = deltaWifiRxTx * 1000L / (float) trackingTimeMs;
        float wifiPktPS = deltaWifiRxTxPkts * 1000L / (float) trackingTimeMs;

        Log.d(TAG, "mobileRxTxBytes:" + mobileRxTx + ", deltaMobileBytes:" + deltaMobileRxTx
                +", mobileRxTxPackets:" + mobileRxTxPkts + ", deltaMobilePackets:" + deltaMobileRxTxPkts
                +", mobileBitRate:" + mobileByteBps + ", mobilePacketRate:" + mobilePktPS
                +", wifiRxTxBytes:" + wifiRxTx + ", deltaWifiBytes:" + deltaWifiRxTx
                +", wifiRxTxPackets:" + wifiRxTxPkts + ", deltaWifiPackets:" + deltaWifiRxTxPkts
                +", wifiBitRate:" + wifiByteBps + ", wifiPacketRate:" + wifiPktPS);

        float threshold = mCloudData.getRxtxByteRate(1);
        if (mobileByteBps > threshold
                && mobilePktPS > mCloudData.getRxtxPacketRate(1)) {
            reasons[0] = new AbnormalReason();
            reasons[0].reasonId = AbnormalReason.ID_MOBILE_RXTX;
            reasons[0].reasonDesc = "mobile_rxtx";
            reasons[0].reasonParams = new String[3];
            reasons[0].reasonParams[0] = "rxtxByte=" + deltaMobileRxTx;
            reasons[0].reasonParams[1] = "rxtxPackets=" + deltaMobileRxTxPkts;
            reasons[0].reasonParams[2] = "rxtxTime=" + trackingTimeMs / 1000;
            Log.d(TAG, "Reason: " + reasons[0]);
        }
        // The wifi check uses the same configured byte and packet limits as the mobile check.
        threshold = mCloudData.getRxtxByteRate(1);
        if (wifiByteBps > threshold
                && wifiPktPS > mCloudData.getRxtxPacketRate(1)) {
            reasons[1] = new AbnormalReason();
            reasons[1].reasonId = AbnormalReason.ID_WIFI_RXTX;
            reasons[1].reasonDesc = "wifi_rxtx";
            reasons[1].reasonParams = new String[3];
            reasons[1].reasonParams[0] = "rxtxByte=" + deltaWifiRxTx;
            reasons[1].reasonParams[1] = "rxtxPackets=" + deltaWifiRxTxPkts;
            reasons[1].reasonParams[2] = "rxtxTime=" + trackingTimeMs / 1000;
            Log.d(TAG, "Reason: " + reasons[1]);
        }
        return reasons;
    }

    /**
     * Returns null if the VPN timer was never created; otherwise it reports a VPN that was on for
     * more than a third of the window.
     */
    private AbnormalReason getVpnEnabled(long trackingTimeMs, long endTimeMs) {
        if (mVpnTimer == null) {
            return null;
        }
        // The timer is queried in microseconds, so the end time in ms is multiplied by 1000, and
        // the result is also in microseconds.
        long vpnTimeMs = mVpnTimer.getTotalTime(endTimeMs * 1000L, 0);
        // vpnTimeMs * 3 / 1000 is three times the VPN time in ms, e.g. 250000000 us gives 750000,
        // which exceeds a 600000 ms window and is reported.
        if (trackingTimeMs < vpnTimeMs * 3 / 1000) {
            AbnormalReason reason = new AbnormalReason();
            reason.reasonId = AbnormalReason.ID_VPN;
            reason.reasonDesc = "vpn_enabled";
            reason.reasonParams = new String[2];
            reason.reasonParams[0] = "trackingTime=" + trackingTimeMs / 1000;
            reason.reasonParams[1] = "vpnDurationS=" + vpnTimeMs / 1000000L; // unit:us -> s
            Log.d(TAG, "Reason: " + reason);
            return reason;
        }
        return null;
    }

    /**
     * Reports a hotspot that was on for more than a third of the window, and only while the radio
     * was active for at least a third of it.
     */
    private AbnormalReason getWifiApEnabled(IBatteryStats bs, long trackingTimeMs) {
        if (mWifiApEnabled) {
            // A hotspot still on at the end has its open interval added here, since no off event
            // has closed it.
            mWifiApDurationMs += System.currentTimeMillis() - mWifiApStartTime;
        }
        if (!isNetworkActive(bs, trackingTimeMs / 3, false)) {
            return null;
        }
        if (trackingTimeMs < mWifiApDurationMs * 3) {
            AbnormalReason reason = new AbnormalReason();
            reason.reasonId = AbnormalReason.ID_WIFI_AP;
            reason.reasonDesc = "wifi_ap_enabled";
            reason.reasonParams = new String[2];
            reason.reasonParams[0] = "wifiApDurationS=" + mWifiApDurationMs / 1000;
            reason.reasonParams[1] = "trackingTimeS=" + trackingTimeMs / 1000;
            Log.d(TAG, "Reason: " + reason);
            return reason;
        }
        return null;
    }

    /**
     * Same check as getRadioSignalPoor, but with wifi signal time and wifi activity.
     */
    private AbnormalReason getWifiSignalPoor(IBatteryStats bs, long trackingTimeMs) {
        AbnormalReason reason = null;
        long poorSigS = UsageReader.getPoorSignalStrengthTime(bs,
                2, true) - mTrackingData.wifiPoorSignalDuration;
        if (!isNetworkActive(bs, trackingTimeMs / 3, true)) {
            return null;
        }
        if (poorSigS > trackingTimeMs * mCloudData.getPoorSignalRatio(1) / 100000) {
            reason = new AbnormalReason();
            reason.reasonId = AbnormalReason.ID_WIFI_SIGNAL_POOR;
            reason.reasonDesc = "wifi_signal_poor";
            reason.reasonParams = new String[2];
            reason.reasonParams[0] = "trackingTime=" + trackingTimeMs / 1000;
            reason.reasonParams[1] = "wifiSignalPoorS=" + poorSigS;
            Log.d(TAG, "Reason: " + reason);
            return reason;
        }
        return null;
    }

    private void handleMessage(Message msg) {
        Log.d(TAG, "handleMessage msg=" + msg.what);
        switch (msg.what) {
            case MSG_DELAY_FOR_STABILIZED:
                // The package from the message is compared with the current foreground so a window
                // only starts if the app has stayed in front for the whole delay.
                ForegroundInfo fgInfo = (ForegroundInfo) msg.getData().get("fgInfo");
                if (fgInfo == null || mFgInfo == null) {
                    return;
                }
                if (!fgInfo.mForegroundPackageName.equals(mFgInfo.mForegroundPackageName)) {
                    // It will hardly happen if mHandler removes the messages when apps changed.
                    Log.d(TAG, "The foreground maybe changed.");
                    return;
                }
                // Battery and screen state may have changed during the delay, so both are checked
                // again under the lock before starting.
                synchronized (mTrackingLock) {
                    if (!mOnBattery || mScreenOff) {
                        return;
                    }
                    startTracking(fgInfo);
                }
                break;
            default:
        }
    }

    /**
     * Active time in this window, in ms, is the current total minus the startTracking snapshot;
     * 1000 ms or less returns false, under the threshold returns false except in debug builds, and
     * a RemoteException returns false.
     */
    private boolean isNetworkActive(IBatteryStats bs, long threshold, boolean isWifi) {
        long activeTime;
        try {
            if (isWifi) {
                activeTime = bs.getWifiBatteryStats().getKernelActiveTimeMillis();
                activeTime -= mTrackingData.wifiActiveTime;
            } else {
                // The radio total is requested with realtime in microseconds and divided by 1000
                // to get ms, matching the snapshot taken in startTracking.
                activeTime = DfsUtils.statLong(bs, "getMobileRadioActiveTime", SystemClock.elapsedRealtime()
                        * 1000, BatteryStats.STATS_SINCE_UNPLUGGED);
                activeTime /= 1000;
                activeTime -= mTrackingData.radioActiveTime;
            }
            if (DfsUtils.DEBUG) {
                Log.d(TAG, "isNetworkActive: \u03b4 activeTime=" + activeTime
                        + ", isWifi=" + isWifi);
            }
            if (activeTime <= 1000) {
                Log.d(TAG, "Discard! Maybe the network is not connected.");
                return false;
            }
            if (activeTime < threshold) {
                Log.d(TAG, "Discard! The network active time too short. threshold=" + threshold);
                return DfsUtils.DEBUG;
            }
            return true;
        } catch (RemoteException e) {
            Log.d(TAG, "Can't get the active status. Just discard.");
            return false;
        }
    }

    /**
     * Stops a running VPN timer and resets it at the end of a window; a timer that is not running
     * is left as it is.
     */
    private void resetTimerIfNeeded() {
        long now = mUsageManager.getmClock().elapsedRealtime();
        if (mVpnTimer != null && mVpnTimer.isRunning()) {
            mVpnTimer.stopRunning(now);
            mVpnTimer.reset(false, now * 1000);
        }
    }

    /**
     * Creates the timer on first use on the manager's on-battery time base, then starts or stops
     * it at the manager's clock time in ms.
     */
    private void startRunningVpnTimer(boolean isStart) {
        if (mVpnTimer == null) {
            mVpnTimer = new VpnTimer(TimerConstants.DEFAULT, null, 0, null, mUsageManager.getmOnBatteryTimeBase());
        }
        if (isStart) {
            mVpnTimer.startRunning(mUsageManager.getmClock().elapsedRealtime());
        } else {
            mVpnTimer.stopRunning(mUsageManager.getmClock().elapsedRealtime());
        }
    }

    /**
     * Callers hold mTrackingLock; the method records the baselines that checkPower and every
     * reason getter subtract from later.
     */
    private void startTracking(ForegroundInfo fgInfo) {
        IBatteryStats bs = DfsUtils.getBatteryStats();
        if (bs == null) {
            Log.d(TAG, "startTracking failed! IBatteryStats is null.");
            return;
        }
        mTracking = true;
        mTrackingData = new TrackingData();
        mTrackingData.trackingPkg = fgInfo.mForegroundPackageName;
        mTrackingData.trackingUid = fgInfo.mForegroundUid;
        mTrackingData.startPower = BSHelper.getCurrentBatteryCap();
        // BSHelper gives -1.0 when the charge counter cannot be read, and no data is kept in that
        // case.
        if (mTrackingData.startPower == -1.0) {
            mTrackingData = null;
            Log.d(TAG, "startTracking failed! Failed to get the charge counter.");
            return;
        }
        // If a RemoteException is thrown, fields not yet set keep their value of 0.
        try {
            mTrackingData.wifiPoorSignalDuration = UsageReader.getPoorSignalStrengthTime(
                    bs, 2, true);
            mTrackingData.wifiActiveTime = bs.getWifiBatteryStats().getKernelActiveTimeMillis();
            mTrackingData.radioPoorSignalDuration = UsageReader.getPoorSignalStrengthTime(
                    bs, 2, false);
            mTrackingData.radioActiveTime = DfsUtils.statLong(bs, "getMobileRadioActiveTime", SystemClock.elapsedRealtime()
                    * 1000, BatteryStats.STATS_SINCE_UNPLUGGED) / 1000;
        } catch (RemoteException e) {
            Log.e(TAG, e.getMessage());
        }

        // The window length in checkPower is measured from this wall-clock time.
        mTrackingData.startTime = System.currentTimeMillis();

        Log.d(TAG, "startTracking! startTime=" + mTrackingData.startTime);

        // When the VPN is already up, the old timer is stopped and reset before restarting, so
        // only VPN time inside this window counts.
        if (mVpnEnabled) {
            if (mVpnTimer != null) {
                long now = mUsageManager.getmClock().elapsedRealtime();
                mVpnTimer.stopRunning(now);
                mVpnTimer.reset(false, now);
            }
            startRunningVpnTimer(true);
        }

        // Hotspot time starts from zero, and a hotspot already on starts its interval now.
        mWifiApDurationMs = 0;
        if (mWifiApEnabled) {
            mWifiApStartTime = System.currentTimeMillis();
        }

        // Traffic baselines use the same mobile plus wifi split as getRxTxReason so the deltas
        // line up.
        mTrackingData.mobileRxTxBytes = UsageReader.getMobileTxBytes() + UsageReader.getMobileRxBytes();
        mTrackingData.mobileRxTxPackets = UsageReader.getMobileTxPackets() + UsageReader.getMobileRxPackets();
        mTrackingData.wifiRxTxBytes = UsageReader.getTotalRxBytes() + UsageReader.getTotalTxBytes()
                - mTrackingData.mobileRxTxBytes;
        mTrackingData.wifiRxTxPackets = UsageReader.getTotalRxPackets() + UsageReader.getTotalTxPackets()
                - mTrackingData.mobileRxTxPackets;

        mTrackingData.cpuTime = UsageReader.getCpuTime();

        Log.d(TAG, mTrackingData.toString());
    }

    /**
     * checkPower must run before mTrackingData is cleared and before the VPN timer is reset,
     * because it reads both; the lock is re-entrant for callers that already hold it.
     */
    private void stopTracking(String reason) {
        synchronized (mTrackingLock) {
            Log.d(TAG, "StopTracking. reason=" + reason);
            checkPower();
            mTrackingData = null;
            resetTimerIfNeeded();
            mTracking = false;
        }
    }

    /**
     * The "cpu" argument injects a CPU event for the given uid, or the foreground uid, which needs
     * mFgInfo set; "vpn" injects a VPN status; a non-numeric id throws from parseInt; otherwise
     * the state is printed.
     */
    public void dump(PrintWriter writer, String[] args) {
        if (args != null && args.length > 0) {
            switch (args[0]) {
                case "cpu": {
                    int uid = mFgInfo.mForegroundUid;
                    if (args.length > 1) {
                        uid = Integer.parseInt(args[1]);
                    }
                    UsageMonitor.getInstance(mContext).notifyCpuAbnormal(uid);
                    writer.println("Report CPU abnormal success. uid = " + uid);
                    return;
                }
                case "vpn": {
                    if (args.length > 1) {
                        UsageMonitor.getInstance(mContext).notifyVpnConnect(0, Integer.parseInt(args[1]));
                        writer.println("Changed VPN status to " + (Integer.parseInt(args[1]) == 1 ? "enabled" : "disabled"));
                    }
                    return;
                }
                default:
            }
        }
        writer.println("mTracking=" + mTracking);
        writer.println("mOnBattery=" + mOnBattery);
        writer.println("mWifiApEnabled=" + mWifiApEnabled);
        writer.println("mVpnEnabled=" + mVpnEnabled);
        if (mVpnTimer != null) {
            writer.println("mVpnTimer=" + mVpnTimer.isRunning());
            writer.println("mVpnTimerCount=" + mVpnTimer.getCount(0));
            writer.println("mVpnTimerTotalTime=" + mVpnTimer.getTotalTime(mUsageManager.getmClock().elapsedRealtime() * 1000, 0));
        } else {
            writer.println("mVpnTimer is Null.");
        }
        if (mTrackingData != null) {
            writer.println("mTrackingData=" + mTrackingData);
        }
        if (mDebugReasonList != null) {
            writer.println("Last Report Events:");
            for (AbnormalReason r : mDebugReasonList) {
                writer.println("  " + r.reasonId + " " + r.reasonDesc + " " + Arrays.toString(r.reasonParams));
            }
        }
    }

    /**
     * A repeated notice for the package being tracked keeps the window open; any other change ends
     * it, cancels a pending start and, for a listed app on battery, schedules a new start.
     */
    public void notifyForegroundInfoChanged(ForegroundInfo fgInfo) {
        if (mFgInfo != null && fgInfo != null && mTracking
                && fgInfo.mForegroundPackageName.equals(mFgInfo.mForegroundPackageName)) {
            return;
        }
        synchronized (mTrackingLock) {
            if (mTracking) {
                stopTracking("fg-changed");
            }
            mFgInfo = fgInfo;
            // A null foreground clears mFgInfo and ends here, after any open window has been
            // closed.
            if (mFgInfo == null) {
                return;
            }
        }
        // While charging no start is scheduled; a message already pending is rejected in
        // handleMessage by its battery check.
        if (!mOnBattery) {
            Log.d(TAG, "Fg changed, new=" + fgInfo.mForegroundPackageName + ", but charging.");
            return;
        }
        // Only the latest foreground app may start a window, so an earlier pending start is
        // dropped.
        if (mHandler.hasMessages(MSG_DELAY_FOR_STABILIZED)) {
            mHandler.removeMessages(MSG_DELAY_FOR_STABILIZED);
        }
        if (!TRACKING_APPS.contains(fgInfo.mForegroundPackageName)) {
            Log.d(TAG, fgInfo.mForegroundPackageName + " is not in tracking list.");
            return;
        }
        Log.d(TAG, fgInfo.mForegroundPackageName + " is in tracking list.");
        Message msg = new Message();
        msg.what = MSG_DELAY_FOR_STABILIZED;
        Bundle bundle = new Bundle();
        bundle.putObject("fgInfo", fgInfo);
        msg.setData(bundle);
        // Tracking starts after 60000 ms so short visits to a listed app never open a window.
        mHandler.sendMessageDelayed(msg, 60000L);
    }

    /**
     * mOnBattery is set before the lock is taken; plugging in ends the window, and unplugging
     * re-runs the foreground logic for the current app.
     */
    public void notifyOnBattery(boolean onBattery) {
        mOnBattery = onBattery;
        synchronized (mTrackingLock) {
            if (!onBattery) {
                if (mTracking) {
                    stopTracking("charging");
                }
            }
            if (onBattery) {
                notifyForegroundInfoChanged(mFgInfo);
            }
        }
    }

    /**
     * Screen off ends the window; screen on reads the foreground from EventsAggregator and runs
     * the same scheduling as a foreground change.
     */
    public void notifyScreenOff(boolean isScreenOff) {
        mScreenOff = isScreenOff;
        synchronized (mTrackingLock) {
            if (mScreenOff && mTracking) {
                stopTracking("screen-off");
            }
            if (!mScreenOff) {
                notifyForegroundInfoChanged(EventsAggregator.getInstance(mContext).getForegroundInfo());
            }
        }
    }

    /**
     * Baselines captured by startTracking, plus CPU-heavy app names gathered during the window;
     * the counters are subtracted from end values in checkPower.
     */
    static class TrackingData {
        String trackingPkg;
        int trackingUid;
        long wifiPoorSignalDuration;
        long wifiActiveTime;
        long radioPoorSignalDuration;
        long radioActiveTime;
        /**
         * Charge reading from BSHelper at start; -1.0 means it could not be read.
         */
        double startPower;
        /**
         * Wall-clock ms, set after the other baselines were read.
         */
        long startTime;
        long mobileRxTxBytes;
        long mobileRxTxPackets;
        long wifiRxTxBytes;
        long wifiRxTxPackets;
        /**
         * CPU counters from UsageReader, read in the order that getCpuTimeStatus expects.
         */
        long[] cpuTime;
        ArrayList<String> bgCpuHighList = new ArrayList<>();

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("mTrackingData = {");
            sb.append("trackingPkg=").append(trackingPkg)
                    .append(";trackingUid=").append(trackingUid)
                    .append(";wifiPoorSignalDuration=").append(wifiPoorSignalDuration)
                    .append(";wifiActiveTime=").append(wifiActiveTime)
                    .append(";radioPoorSignalDuration=").append(radioPoorSignalDuration)
                    .append(";radioActiveTime=").append(radioActiveTime)
                    .append(";startPower=").append(startPower)
                    .append(";startTime=").append(startTime)
                    .append(";mobileRxTxBytes=").append(mobileRxTxBytes)
                    .append(";mobileRxTxPackets=").append(mobileRxTxPackets)
                    .append(";wifiRxTxBytes=").append(wifiRxTxBytes)
                    .append(";wifiRxTxPackets=").append(wifiRxTxPackets);
            if (cpuTime != null) {
                sb.append(";cpuTime=[");
                for (int i = 0; i < cpuTime.length; i++) {
                    sb.append(cpuTime[i]);
                    if (i != cpuTime.length - 1) {
                        sb.append(",");
                    }
                }
                sb.append("]");
            }
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * One reported cause: reasonId is the code sent with the report, reasonDesc a short label, and
     * reasonParams "name=value" strings; toString is used for logs.
     */
    public static class AbnormalReason {
        public static final int ID_VPN = 1;
        public static final int ID_WIFI_AP = 2;
        public static final int ID_WIFI_SIGNAL_POOR = 3;
        public static final int ID_RADIO_SIGNAL_POOR = 4;
        public static final int ID_HIGH_CPU_BG_USAGE = 0;
        public static final int ID_WIFI_RXTX = 5;
        public static final int ID_MOBILE_RXTX = 6;
        public static final int ID_HIGH_CPU_LOAD = 7;
        public static final int ID_UNKNOWN = 32;

        int reasonId;
        String reasonDesc;
        String[] reasonParams;

        @Override
        public String toString() {
            return "reasonId=" + reasonId +
                    ", reasonDesc=" + reasonDesc +
                    ", reasonParams=" + Arrays.toString(reasonParams);
        }
    }
}
