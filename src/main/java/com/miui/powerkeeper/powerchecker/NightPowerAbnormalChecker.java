/*
 * Watches power behaviour during a nightly time span. When the span opens, SubSysAwakeDetector
 * loads cloud-configured thresholds, then samples RPM sleep counters, wake-up reasons and kernel
 * wakelocks on a handler once per check cycle and compares each sample with the one before it. A
 * subsystem that stayed awake can trigger a capped modem log capture and a request to a bug-report
 * service, and a configured wake-up source can trigger a Wi-Fi report request. Matching anomalies
 * are queued in ReportDataManager, which aggregates them and sends one analytics event when the
 * span closes; screen changes from a registered listener discard the sample history so comparisons
 * restart. Separate methods measure per-uid mobile traffic against a snapshot taken by
 * networkInTime, tracking mobile interface names through a connectivity broadcast receiver.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.NetworkInfo;
import android.net.NetworkStats;
import android.net.TrafficStats;
import android.os.BatteryStats;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.os.BatteryStatsImpl;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.TimeSpan;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.KernelRpmStatsReader;
import com.miui.powerkeeper.utils.NetUtils;
import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.analytics.Actions;
import com.xiaomi.analytics.Analytics;
import com.xiaomi.analytics.LogEvent;
import com.xiaomi.analytics.Tracker;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * in this class we will catch the following info in night:
 * 1.subsys awake
 * 2.wakeup info
 */
public class NightPowerAbnormalChecker implements TimeSpan.ITimeSpanNotifier {

    private static final String TAG = "NightPowerAbnormal";
    private static final String TYPE = "night_power";
    private static final boolean IS_SUPPORT_NETWROK_STATS = false;
    /**
     * Bit flags for a combined catch result; networkOutTime sets FLAG_CATCH_NETWORK_LOG (2) when a
     * monitored uid is over its threshold.
     */
    private static final int FLAG_CATCH_POWER_LOG = 1;
    private static final int FLAG_CATCH_NETWORK_LOG = 2;
    /**
     * Debug logging throughout is enabled only on debuggable builds.
     */
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    private Context mContext;
    /**
     * True between inTimeSpan and outTimeSpan; SubSysAwakeDetector reads it in its screen
     * callbacks and dump to decide whether to restart sampling.
     */
    private boolean mInNight;

    /**
     * Baseline per-uid network stats taken by networkInTime; networkOutTime subtracts it from a
     * fresh read and then clears it, and getMonitoringUid returns null while it is null.
     */
    private NetworkStats mAllUidNetworkStats = null;
    private BroadcastReceiver mBroadcastReceiver = null;
    /**
     * Comma-prefixed list of mobile interface names seen while the receiver is registered, for
     * example ",ifA,ifB"; entries are matched with a substring test, and the list is reset to
     * empty on each register and unregister.
     */
    private String mMobileIfaceName = "";
    /**
     * Running total of mobile traffic for every non-negative uid, added to by updateNetworkStats
     * and printed by dump.
     */
    private TrafficInfo mConsumeMibileTotal;
    /**
     * Per-uid results of the last networkOutTime, kept so dump can print them.
     */
    private SparseArray<UidNetworkStats> mUidStats ;

    /**
     * Owns all sleep, wake-up and wakelock monitoring; created once on the given looper and driven
     * by inTimeSpan and outTimeSpan.
     */
    private final SubSysAwakeDetector mSubSysAwakeDetector;

    public NightPowerAbnormalChecker(Context context, Looper looper) {
        mContext = context;
        mSubSysAwakeDetector = new SubSysAwakeDetector(looper);
    }

    /**
     * Builds the monitored uid set from the first cloud parameter, a JSON array of objects whose
     * "pkg" is either a numeric uid or a package name resolved through PackageUtil. Returns null
     * when no baseline snapshot exists, the network_traffic setting is off, the parameter is
     * empty, or no entry yields a uid other than -1. A parse error stops the loop but keeps the
     * uids read so far.
     */
    private SparseArray<UidNetworkStats> getMonitoringUid() {
        if (mAllUidNetworkStats == null) {
            return null;
        }
        if (!SimpleSettings.Misc.getBoolean(mContext, "network_traffic", false)) {
            return null;
        }
        String para1 = CloudFunctionConfig.getFunctionParameters(mContext, "network_traffic", null);
        if (para1 == null || para1.isEmpty())
            return null;

        SparseArray<UidNetworkStats> ret = null;
        try {
            JSONArray jsonarr = new JSONArray(para1);
            int len = jsonarr.length();
            for (int i=0; i<len; ++i) {
                // get throws when "pkg" is absent, and a value that is neither a number nor a
                // string fails the cast; both are caught below and end the loop.
                Object obj = jsonarr.getJSONObject(i).get("pkg");
                int uid = -1;
                String pkg = null;
                if (obj instanceof Number) {
                    uid = ((Number)obj).intValue();
                }else {
                    pkg = (String)obj;
                    uid = PackageUtil.getUidByPackageName(mContext, pkg);
                }
                // Entries resolving to -1 are skipped, and the array is created only at the first
                // valid uid, so a list of unknown packages still returns null.
                if (uid != -1) {
                    if (ret == null) {
                        ret = new SparseArray<>(len);
                    }else if (ret.get(uid) != null) {//avoid to monitor the same uid twice
                        continue;
                    }
                    ret.put(uid, new UidNetworkStats(uid, pkg));
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "JSONException ", e);
        } catch (Exception e) {
            Log.w(TAG, "Exception", e);
        }

        if (DEBUG) {
            Log.d(TAG, "getMonitoringUid size="+(ret!=null?ret.size():0));
        }

        return ret;
    }

    /**
     * True as soon as any monitored uid exceeds one of its positive thresholds; an empty array
     * gives false.
     */
    private boolean isAbnormalNetworkStats(SparseArray<UidNetworkStats> stats) {
        final int count = stats.size();
        for (int i=0; i<count; ++i) {
            if (stats.valueAt(i).isExceedThreshold()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the baseline snapshot used later by networkOutTime, and starts tracking mobile
     * interfaces only if that snapshot could be read.
     */
    private void networkInTime() {
        if (SimpleSettings.Misc.getBoolean(mContext, "network_traffic", false)) {
            if (DEBUG) {
                Log.d(TAG, "inTimeSpan FUNC_NETWORK_TRAFFIC_CHECK enable");
            }
            mAllUidNetworkStats = NetUtils.getNetworkStats();
            if (mAllUidNetworkStats != null) {
                registerBroadcastReceiver();
            }
        }
    }

    /**
     * Ends a traffic measurement: resolves the monitored uids, fills their mobile usage since the
     * baseline, applies thresholds and returns FLAG_CATCH_NETWORK_LOG if any uid is over. The
     * baseline and receiver are dropped in every case so a later networkInTime starts fresh.
     */
    private int networkOutTime() {
        int catchFlag = 0;
        mUidStats = getMonitoringUid();
        if (mUidStats != null) {
            // Usage must be filled before the threshold check; thresholds come from the second
            // cloud parameter and default to zero, which isExceed treats as disabled.
            updateNetworkStats(mUidStats);
            updateThreshold(mUidStats);
            if (isAbnormalNetworkStats(mUidStats)) {
                catchFlag |= FLAG_CATCH_NETWORK_LOG;
            }
        }
        mAllUidNetworkStats = null;
        unregisterBroadcastReceiverIfNeeded();
        return catchFlag;
    }

    /**
     * Any previous receiver is unregistered first so two receivers never append to the interface
     * list at once.
     */
    private void registerBroadcastReceiver() {
        mMobileIfaceName = "";
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    updateIfaceName();
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mContext.registerReceiver(mBroadcastReceiver, filter);
        // Primes the list with the current network, since the broadcast arrives only on a later
        // change.
        updateIfaceName();
    }

    /**
     * Can be called repeatedly: it unregisters only when a receiver is held, and it always empties
     * the interface list.
     */
    private void unregisterBroadcastReceiverIfNeeded() {
        mMobileIfaceName = "";
        if (mBroadcastReceiver != null) {
            mContext.unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
    }

    /**
     * Appends the active network's interface name to mMobileIfaceName when the network is a mobile
     * type and the name is not already a substring of the list. Example: with the list ",ifA" and
     * a mobile interface ifB, the list becomes ",ifA,ifB"; a Wi-Fi interface is ignored. A
     * disconnected network or missing link properties or interface name leaves the list unchanged.
     */
    private void updateIfaceName() {
        final ConnectivityManager connMgr = ConnectivityManager.from(mContext);
        final NetworkInfo ni = connMgr.getActiveNetworkInfo();
        final LinkProperties activeLink = connMgr.getActiveLinkProperties();
        if (ni == null || !ni.isConnectedOrConnecting() || activeLink == null) {
            if (DEBUG) {
                Log.d(TAG, "updateIfaceName abort for ni=" + ni + " activeLink=" + activeLink);
            }
            return;
        }
        final String ifName = activeLink.getInterfaceName();
        if (ifName == null || ifName.isEmpty()) {
            if (DEBUG) {
                Log.d(TAG, "updateIfaceName abort for ifName="+ifName);
            }
            return;
        }

        if (ConnectivityManager.isNetworkTypeMobile(ni.getType()) && !mMobileIfaceName.contains(ifName)) {
            mMobileIfaceName = mMobileIfaceName + "," + ifName;
        }

        if (DEBUG) {
            Log.d(TAG, "updateIfaceName mMobileIfaceName="+mMobileIfaceName);
        }
    }

    /**
     * Fills each monitored uid with mobile traffic since the baseline: the fresh snapshot minus
     * mAllUidNetworkStats gives per-entry deltas, and only entries whose interface appears in
     * mMobileIfaceName count. If the fresh read fails nothing is added.
     */
    private void updateNetworkStats(SparseArray<UidNetworkStats> stats) {
        final NetworkStats latest = NetUtils.getNetworkStats();
        if (latest == null) {
            return;
        }
        final NetworkStats diff = latest.subtract(mAllUidNetworkStats);
        final int count = diff.size();
        final NetworkStats.Entry entry = new NetworkStats.Entry();
        final int uidCount = stats.size();

        // Scans every diff entry once per monitored uid, so cost grows with uids times entries; a
        // uid can own several entries and all matching ones are summed.
        for (int i=0; i<uidCount; ++i) {
            final UidNetworkStats uidStats = stats.valueAt(i);
            for (int j=0; j<count; ++j) {
                diff.getValues(j, entry);
                if (entry.uid == uidStats.mUid) {
                    if (entry.iface != null && !entry.iface.isEmpty() && mMobileIfaceName.contains(entry.iface)) {
                        uidStats.mMobile.add(entry.rxBytes, entry.txBytes, entry.rxPackets, entry.txPackets);
                    }
                }
            }
        }
        // Second pass adds every non-negative uid's mobile traffic to the overall total,
        // independent of which uids are monitored.
        for (int j=0; j<count; ++j) {
            diff.getValues(j, entry);
            if (entry.iface != null && !entry.iface.isEmpty() && entry.uid >= 0 && mMobileIfaceName.contains(entry.iface)) {
                mConsumeMibileTotal.add(entry.rxBytes, entry.txBytes, entry.rxPackets, entry.txPackets);
            }
        }
    }

    /**
     * Reads per-uid byte limits from the second cloud parameter, a JSON array of objects with
     * "pkg", "rx" and "tx"; pkg is resolved as in getMonitoringUid and entries for uids not being
     * monitored are ignored. Packet thresholds are not set here, so they stay zero and isExceed
     * skips them.
     */
    private void updateThreshold(SparseArray<UidNetworkStats> stats) {
        final String para2 = CloudFunctionConfig.getFunctionParameters2(mContext, "network_traffic", null);
        if (para2 == null || para2.isEmpty())
            return;
        try {
            JSONArray jsonarr = new JSONArray(para2);
            int len = jsonarr.length();
            for (int i = 0; i< len; ++i) {
                JSONObject jsonobj = jsonarr.getJSONObject(i);
                Object obj = jsonobj.get("pkg");
                int uid = -1;
                if (obj instanceof Number) {
                    uid = ((Number)obj).intValue();
                } else {
                    String pkg = (String)obj;
                    uid = PackageUtil.getUidByPackageName(mContext, pkg);
                }
                if (uid != -1) {
                    UidNetworkStats uidStats = stats.get(uid);
                    if (uidStats != null){
                        // getLong throws when rx or tx is missing, which ends the loop with
                        // earlier entries already applied.
                        uidStats.mMobileThreshold.mRxBytes = jsonobj.getLong("rx");
                        uidStats.mMobileThreshold.mTxBytes = jsonobj.getLong("tx");
                    }
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "JSONException ", e);
        } catch (Exception e) {
            Log.w(TAG, "Exception", e);
        }
        if(DEBUG) {
            Log.d(TAG, "updateThreshold");
        }
    }

    public void destroy() {

    }

    /**
     * Prints the night flag, the network traffic settings and last results, then the detector's
     * state.
     */
    public void dump(FileDescriptor fd, PrintWriter writer,
                     String[] args) {
        writer.println("dump NightAbnormal:");
        writer.println("\tinNight = " + mInNight);
        writer.println("nework traffic func enabled = " + SimpleSettings.Misc.getBoolean(mContext, "network_traffic", false));
        writer.println("nework traffic para1= " + CloudFunctionConfig.getFunctionParameters(mContext, "network_traffic", ""));
        writer.println("nework traffic para2 = " + CloudFunctionConfig.getFunctionParameters2(mContext, "network_traffic", ""));
        writer.println("nework traffic mConsumeMibileTotal=" + mConsumeMibileTotal);
        writer.println("nework traffic mUidStats = "+mUidStats);

        mSubSysAwakeDetector.dump(fd, writer, args);
    }

    /**
     * mInNight is set before the detector starts so its screen callbacks see the night as active.
     */
    @Override
    public void inTimeSpan() {
        mInNight = true;
        mSubSysAwakeDetector.inTimeSpan();
    }

    /**
     * The detector stops and uploads while mInNight is still true; the flag is cleared afterwards.
     */
    @Override
    public void outTimeSpan() {
        mSubSysAwakeDetector.outTimeSpan();
        if(mInNight) {
            mInNight = false;
        }
    }

    /**
     * Mobile usage and its limits for one monitored uid; mPkg is null when the uid was given as a
     * number.
     */
    private class UidNetworkStats {
        int mUid;
        String mPkg;
        TrafficInfo mMobile;
        TrafficInfo mMobileThreshold;

        UidNetworkStats(int uid, String pkg) {
            this.mUid = uid;
            this.mPkg = pkg;
            mMobile = new TrafficInfo();
            mMobileThreshold = new TrafficInfo();
        }

        /**
         * True when the accumulated mobile traffic strictly exceeds any positive threshold field.
         */
        boolean isExceedThreshold() {
            if (mMobile != null && mMobileThreshold != null ) {
                if (mMobile.isExceed(mMobileThreshold)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(512);
            sb.append("{ uid=").append(mUid)
                    .append(" pkg=").append(mPkg)
                    .append(" mMobile=").append(mMobile)
                    .append(" mMobileThreshold=").append(mMobileThreshold)
                    .append('}');
            return sb.toString();
        }
    }

    /**
     * Four cumulative counters; add sums deltas into them, and isExceed compares them with another
     * instance used as a limit.
     */
    private class TrafficInfo {
        long mRxBytes;
        long mTxBytes;
        long mRxPackets;
        long mTxPackets;

        void add(long rxBytes, long txBytes, long rxPackets, long txPackets) {
            mRxBytes += rxBytes;
            mTxBytes += txBytes;
            mRxPackets += rxPackets;
            mTxPackets += txPackets;
        }

        /**
         * A zero threshold disables that field, so an all-zero threshold never trips. Example:
         * threshold rx 1,000,000 and tx 0 with usage rx 1,500,000 and tx 9,000,000 returns true
         * through rx; with usage rx 800,000 it returns false, since tx is not checked.
         */
        boolean isExceed(TrafficInfo threshold) {
            if (mRxBytes > threshold.mRxBytes && threshold.mRxBytes > 0) {
                return true;
            }
            if (mTxBytes > threshold.mTxBytes && threshold.mTxBytes > 0){
               return true;
            }

            if (mRxPackets > threshold.mRxPackets && threshold.mRxPackets > 0) {
               return true;
            }
            if (mTxPackets > threshold.mTxPackets && threshold.mTxPackets > 0) {
               return true;
            }
            return false;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(128);
            sb.append("{rxBytes=").append(mRxBytes).append(" txBytes=").append(mTxBytes)
                    .append(" rxPackets=").append(mRxPackets).append(" txPackets=").append(mTxPackets)
                    .append('}');
            return sb.toString();
        }
    }


    /**
     * Night-time sampler driven by messages on mHandler: MSG_PARAM_CFG loads configuration,
     * MSG_SUB_SYS_AWAKE_RECOGNITION takes and compares samples and reschedules itself every
     * mCheckCycle ms, MSG_SUB_SYS_AWAKE_FOUNDED_INFO turns awake subsystems into log captures, and
     * MSG_NOTICE_KLO_UPLOAD asks a bug-report service to collect logs. Public entry points and
     * screen callbacks lock mObject.
     */
    private final class SubSysAwakeDetector implements PowerKeeperInterface.IScreenChangedListener {
        /**
         * Config tag that, in either the wake-up list or the kernel wakelock list, sets default
         * thresholds and whether anomalies are queued for reporting.
         */
        private static final String RDI_VALUE_TAG = "RDIValue";

        /**
         * Bit in mask values that enables queuing report data.
         */
        private static final int RDI_UPLOAD = 1;

        private static final int MSG_PARAM_CFG = 1;
        private static final int MSG_SUB_SYS_AWAKE_RECOGNITION = 2;
        private static final int MSG_SUB_SYS_AWAKE_FOUNDED_INFO = 3;
        private static final int MSG_NOTICE_KLO_UPLOAD = 4;

        /**
         * Subsystem bits combined in mCatchSubSysMask and in the awake result; for example APSS
         * and MPSS both awake give 3, and OTHERS marks a sleep failure with none of the listed
         * subsystems awake.
         */
        private static final int MPSS = 1;
        private static final int APSS = 2;
        private static final int ADSP = 4;
        private static final int SLPI = 8;
        private static final int OTHERS = 0x10;

        /**
         * One hour in milliseconds (3,600,000), the sampling interval until the cloud config sets
         * checkCycle.
         */
        private static final int DEFAULT_CHECK_CYCLE = 60 * 60 * 1000;
        /**
         * 104,857,600 bytes; MPSS counts as stuck awake only if total traffic between two samples
         * stays below this.
         */
        private static final long MAX_MPSS_TRAFFIC_THRESHOLD = 100 * 1024 * 1024;
        private static final int MAX_RPM_ITEM_NUMS = 30; //store 30 pieces of historical data
        /**
         * Default cap on log captures per night for each catch manager.
         */
        private static final int DEFAULT_CATCH_CNT = 1;
        private static final int BUGREPORT_TYPE = 108;

        /**
         * Sample histories, newest first at index 0; each tick compares the new sample with the
         * head.
         */
        private final LinkedList<SubSysCheckItem> mRpmItemHistoryStats = new LinkedList<SubSysCheckItem>();
        private final LinkedList<WakeUpSourceEntry> mWakeUpStats = new LinkedList<WakeUpSourceEntry>();  //store 30 pieces of history data
        private final LinkedList<KernelWakeLockEntry> mKernelWakelockStats = new LinkedList<KernelWakeLockEntry>();

        private final SubsysCatchLogManage mSubsysCatchLogManage = new SubsysCatchLogManage();
        private final WakeUpSourceCatchLogManage mWakeUpSourceCatchLogManage = new WakeUpSourceCatchLogManage();
        private final KernelWakeLockManager mKernelWakeLockManager = new KernelWakeLockManager();
        /**
         * Collects anomaly entries over the night and uploads their aggregate in
         * stopSubsysAwakeCheck.
         */
        private final ReportDataManager mReportDataManager = new ReportDataManager();

        /**
         * Lock held by dump, the time-span entry points and the screen callbacks.
         */
        private final Object mObject = new Object();
        /**
         * Last screen state from the listener; while it is true a tick clears the histories
         * instead of comparing RPM samples.
         */
        private boolean mScreenOn = false;
        /**
         * True from startSubsysAwakeCheck until stop or clear; screen callbacks restart sampling
         * only while both this and mInNight are true.
         */
        private boolean mStatus = false;
        /**
         * Feature switch read from settings on each MSG_PARAM_CFG; start and stop do nothing while
         * it is false.
         */
        private boolean mIsEnable = false;

        private PowerKeeperInterface.ScreenChangedCallback mScreenChangedCallback;
        private Handler mHandler;
        private int mCheckCycle = DEFAULT_CHECK_CYCLE;
        /**
         * Subsystems whose stuck-awake state should trigger log capture; zero until the config
         * provides subsysMask.
         */
        private int mCatchSubSysMask = 0;

        public SubSysAwakeDetector(Looper looper) {
            // All messages run on the supplied looper, so sampling and config parsing happen on
            // that thread.
            mHandler = new Handler(looper) {
                                                                   @Override
                                                                   public void handleMessage(Message msg) {
                                                                       SubSysAwakeDetector.this.onMessageHandler(msg);
                                                                   }
                                                               };
        }

        /**
         * Dispatches the four message kinds. MSG_PARAM_CFG reads settings and two cloud JSON
         * parameters and then calls startSubsysAwakeCheck, so when the feature is enabled sampling
         * starts only after configuration is in place.
         */
        private void onMessageHandler(Message msg) {
            Bundle bundle;
            Intent intent;
            switch(msg.what) {
                case MSG_PARAM_CFG:
                    // When disabled the handler returns before any config is read, and sampling is
                    // not started.
                    mIsEnable = SimpleSettings.Misc.getBoolean(mContext, "subsysawake_check", false);
                    if (!mIsEnable) {
                        if (DEBUG) {
                            Log.d(TAG, "feature is disabled");
                        }
                        return;
                    }
                    String catchCfg = CloudFunctionConfig.getFunctionParameters(mContext, "subsysawake_check", null);
                    if (catchCfg != null && !catchCfg.isEmpty()) {
                        if (DEBUG) {
                            Log.d(TAG, "catchCfg param " + catchCfg);
                        }
                        try {
                            // Fields are read in order with getInt, so a missing key throws and
                            // leaves that field and every later one at the values clearUselessData
                            // set; for example, without checkCycle the mask and RDI value apply,
                            // but the cycle stays one hour and maxCnt and the masks stay at their
                            // defaults.
                            JSONObject jsonObject = new JSONObject(catchCfg);
                            mCatchSubSysMask = jsonObject.getInt("subsysMask");
                            mReportDataManager.mSubsysRDIValue = jsonObject.getInt(RDI_VALUE_TAG);
                            mCheckCycle = jsonObject.getInt("checkCycle");
                            mSubsysCatchLogManage.maxCatchCnt = jsonObject.getInt("maxCnt");
                            mSubsysCatchLogManage.MPSSMask = jsonObject.getInt("MPSSMask");
                            mSubsysCatchLogManage.APSSMask = jsonObject.getInt("APSSMask");
                            mSubsysCatchLogManage.SLPIMask = jsonObject.getInt("SLPIMask");
                            mSubsysCatchLogManage.ADSPMask = jsonObject.getInt("ADSPMask");
                        } catch (JSONException e) {
                            Log.e(TAG, " cfg param " + e);
                        }
                    }else {
                        if (DEBUG) {
                            Log.d(TAG, "get cloud param null");
                        }
                    }
                    // The second parameter holds a wake-up source list and a kernel wakelock list;
                    // a parse error in the first list also skips the second.
                    catchCfg = CloudFunctionConfig.getFunctionParameters2(mContext, "subsysawake_check", null);
                    if (catchCfg != null && !catchCfg.isEmpty()) {
                        if (DEBUG) {
                            Log.d(TAG, "wakeUpCfg param " + catchCfg);
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(catchCfg);
                            mWakeUpSourceCatchLogManage.maxCatchCnt = jsonObject.getInt("maxCnt");
                            JSONArray jsonArray = jsonObject.getJSONArray("wakeupsource");
                            for(int i = 0; i < jsonArray.length(); i++) {
                                // Tags are trimmed to match the trimmed wake-up reason keys stored
                                // by getCurWakeUpState.
                                mWakeUpSourceCatchLogManage.addParam(jsonArray.getJSONObject(i).getString("tag").trim(), jsonArray.getJSONObject(i).getInt("threshold"), jsonArray.getJSONObject(i).getInt("mask"));
                            }
                            jsonArray = jsonObject.getJSONArray("kernelwakelock");
                            for(int i = 0; i < jsonArray.length(); i++) {
                                mKernelWakeLockManager.addParam(jsonArray.getJSONObject(i).getString("tag").trim(), jsonArray.getJSONObject(i).getInt("time_threshold"), jsonArray.getJSONObject(i).getInt("cnt_threshold"), jsonArray.getJSONObject(i).getInt("mask"));
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, " wakeUpCfg param " + e);
                        }
                    }else {
                        if (DEBUG) {
                            Log.d(TAG, "get cloud param2 null");
                        }
                    }
                    startSubsysAwakeCheck();
                    break;
                case MSG_SUB_SYS_AWAKE_RECOGNITION:
                    // RPM sampling schedules the next tick itself; wake-up and kernel wakelock
                    // snapshots are then taken on this tick whatever the screen state, and skipped
                    // when battery stats are unavailable.
                    updateSubSysAwakeRecognition();
                    BatteryStatsImpl batteryStats = BatteryStatsHelper.getBatteryStats(mContext);
                    if (batteryStats != null) {
                        updateWakeUpState(batteryStats);
                        updateKernelWakeLockState(batteryStats);
                    }
                    break;
                case MSG_SUB_SYS_AWAKE_FOUNDED_INFO:
                    // arg1 carries the number of awake subsystems and obj their bit sum; zero
                    // found means nothing to capture.
                    if (msg.arg1 <= 0) {
                        break;
                    }
                    mSubsysCatchLogManage.catchLog((Integer)msg.obj);
                    break;
                case MSG_NOTICE_KLO_UPLOAD:
                    // Builds an explicit service intent for the bug-report component tagged with
                    // BUGREPORT_TYPE; for MODEM the capture time from catchModemLog is added, and
                    // the type string tells modem from wifi.
                    intent = new Intent("upload_one_bugreport");
                    intent.setComponent(new ComponentName("com.miui.klo.bugreport",
                            "com.miui.klo.bugreport.service.FeedbackBackgroundService"));
                    bundle = new Bundle();
                    bundle.putInt("bugreportTypeID", BUGREPORT_TYPE);
                    if (DEBUG) {
                        Log.d(TAG, " MSG_NOTICE_KLO_UPLOAD type is " + msg.arg1);
                    }
                    if (msg.arg1 == SubsysCatchLogManage.MODEM) {
                        bundle.putLong("timestamp", (Long)msg.obj);
                        bundle.putString("type", "modem");
                    }else if (SubsysCatchLogManage.WIFI == msg.arg1){
                        bundle.putString("type", "wifi");
                    }
                    intent.putExtras(bundle);
                    // Started for the current user rather than this process's user.
                    mContext.startServiceAsUser(intent, UserHandle.CURRENT);
                    break;
                default:
                    break;
            }
        }

        /**
         * One sampling tick. With the screen on the histories are cleared; with it off a new RPM
         * sample is compared with the previous one, and when the VddMin count did not move each
         * subsystem selected in mCatchSubSysMask is tested and the result is posted as
         * MSG_SUB_SYS_AWAKE_FOUNDED_INFO. In every case the next tick is scheduled mCheckCycle ms
         * later, so the loop runs until stopSubsysAwakeCheck or a screen callback removes it.
         */
        private void updateSubSysAwakeRecognition() {
            if(mScreenOn) {
                resetOutOfDateInfo();
            } else {
                SubSysCheckItem curStatus = getCurRPMStatus();
                // A null sample (charging, unsupported or read error) leaves the history
                // untouched, so the next comparison spans more than one cycle.
                if (curStatus != null) {
                    if (DEBUG) {
                        Log.d(TAG, "cur state is " + curStatus.toString());
                    }
                    if(mRpmItemHistoryStats.size() > 0){
                        SubSysCheckItem lastStatus = mRpmItemHistoryStats.get(0);
                        if (lastStatus != null) {
                            if (DEBUG) {
                                Log.d(TAG, "last state is " + lastStatus.toString());
                            }
                        }
                        // Drops the oldest sample first so the history never exceeds
                        // MAX_RPM_ITEM_NUMS.
                        if (mRpmItemHistoryStats.size() >= MAX_RPM_ITEM_NUMS) {
                            mRpmItemHistoryStats.removeLast();
                        }
                        mRpmItemHistoryStats.addFirst(curStatus);
                        if (lastStatus != null) {
                            // Report data is recorded for every pair before the catch check,
                            // testing all four subsystems regardless of mCatchSubSysMask.
                            mReportDataManager.dealSubsysData(curStatus, lastStatus);
                            if (lastStatus.VddMinCnt == curStatus.VddMinCnt) {//Real sleep failure
                                int awakeSubsys = 0;
                                int cnt = 0;
                                if (( mCatchSubSysMask & APSS) != 0) {
                                    if(isSubSystemAwake(curStatus, lastStatus, APSS)) {
                                        awakeSubsys +=APSS;
                                        cnt ++;
                                    }
                                }
                                if ((mCatchSubSysMask & ADSP) != 0) {
                                    if (isSubSystemAwake(curStatus, lastStatus, ADSP)) {
                                        awakeSubsys += ADSP;
                                        cnt ++;
                                    }
                                }
                                if ((mCatchSubSysMask & MPSS) != 0) {
                                    if (isSubSystemAwake(curStatus, lastStatus, MPSS)) {
                                        awakeSubsys += MPSS;
                                        cnt ++;
                                    }
                                }
                                if ((mCatchSubSysMask & SLPI) != 0) {
                                    if (isSubSystemAwake(curStatus, lastStatus, SLPI)) {
                                        awakeSubsys += SLPI;
                                        cnt ++;
                                    }
                                }
                                // Sent even when nothing was found; the handler ignores it when
                                // cnt is zero.
                                Message msg = mHandler.obtainMessage(MSG_SUB_SYS_AWAKE_FOUNDED_INFO);
                                msg.obj = awakeSubsys;
                                msg.arg1 = cnt;
                                if (DEBUG) {
                                    Log.d(TAG, "awake founded msg " + awakeSubsys + " " + cnt);
                                }
                                msg.sendToTarget();
                            }
                        }
                    } else {
                        // The first sample after a reset has nothing to compare with and only
                        // seeds the history.
                        mRpmItemHistoryStats.addFirst(curStatus);
                    }
                }
            }
            mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_SUB_SYS_AWAKE_RECOGNITION), mCheckCycle);
        }

        /**
         * A subsystem counts as stuck awake when its XO count did not change between the two
         * samples and the earlier count is not -1. MPSS also needs total traffic growth below
         * MAX_MPSS_TRAFFIC_THRESHOLD: equal counts with 50 MB transferred is awake, with 200 MB it
         * is not. Any other bit value returns false.
         */
        private boolean isSubSystemAwake(SubSysCheckItem curStatus, SubSysCheckItem lastStatus, int detectSubsys) {
            boolean isWakeup = false;

            switch (detectSubsys) {
                case MPSS:
                    isWakeup = (lastStatus.MPSSXoCnt == curStatus.MPSSXoCnt) && lastStatus.MPSSXoCnt != -1 && ((curStatus.totalBytes - lastStatus.totalBytes) < MAX_MPSS_TRAFFIC_THRESHOLD);
                    break;
                case APSS:
                    isWakeup = (lastStatus.APSSXoCnt == curStatus.APSSXoCnt) && lastStatus.APSSXoCnt != -1;
                    break;
                case ADSP:
                    isWakeup = (lastStatus.ADSPXoCnt == curStatus.ADSPXoCnt) && lastStatus.ADSPXoCnt != -1;
                    break;
                case SLPI:
                    isWakeup = (lastStatus.SLPIXoCnt == curStatus.SLPIXoCnt) && lastStatus.SLPIXoCnt != -1;
                    break;
                default:
                    break;
            }

            return isWakeup;
        }

        /**
         * Returns a snapshot of RPM sleep counters plus temperature, wall time and cumulative
         * traffic, or null when subsystem stats are unsupported, the device is charging, or
         * reading fails with IOException.
         */
        private SubSysCheckItem getCurRPMStatus() {
            if (KernelRpmStatsReader.isSupportReadSubSystemStat()) {
                try {
                    if (Utils.isCharging(mContext)) {
                        return null;
                    }

                    KernelRpmStatsReader.readRpmStats();

                    SubSysCheckItem ret = new SubSysCheckItem();
                    ret.VddLowCnt = KernelRpmStatsReader.getSubsysSleepCnt(KernelRpmStatsReader.RPMSubsys.RPM_VDD_LOW);
                    ret.VddMinCnt = KernelRpmStatsReader.getSubsysSleepCnt(KernelRpmStatsReader.RPMSubsys.RPM_VDD_MIN);
                    ret.APSSXoCnt = KernelRpmStatsReader.getSubsysSleepCnt(KernelRpmStatsReader.RPMSubsys.RPM_APSS);
                    ret.MPSSXoCnt = KernelRpmStatsReader.getSubsysSleepCnt(KernelRpmStatsReader.RPMSubsys.RPM_MPSS);
                    ret.ADSPXoCnt = KernelRpmStatsReader.getSubsysSleepCnt(KernelRpmStatsReader.RPMSubsys.RPM_ADSP);
                    ret.SLPIXoCnt = KernelRpmStatsReader.getSubsysSleepCnt(KernelRpmStatsReader.RPMSubsys.RPM_SLPI);
                    ret.temp = Utils.getCurTemp(mContext);
                    ret.time = System.currentTimeMillis();
                    ret.mobileBytes = TrafficStats.getMobileRxBytes() + TrafficStats.getMobileTxBytes();
                    ret.totalBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
                    // Wi-Fi traffic is inferred as total minus mobile; for example 5,000 total and
                    // 2,000 mobile give 3,000.
                    ret.wifiBytes = ret.totalBytes - ret.mobileBytes;
                    return ret;
                } catch (IOException e) {
                    Log.e(TAG, " getCurRPMStatus" + e);
                    return null;
                }
            }else {
                return null;
            }
        }

        /**
         * Stores a new wake-up reason snapshot at the head and, when a previous one exists, lets
         * WakeUpSourceCatchLogManage compare the two. The oldest entry is dropped only when the
         * list already holds more than MAX_RPM_ITEM_NUMS, so it can reach one more than that.
         */
        private void updateWakeUpState(BatteryStatsImpl batteryStats) {
            WakeUpSourceEntry wakeUpState = getCurWakeUpState(batteryStats);
            if (null != wakeUpState) {
                if(mWakeUpStats.size() > 0){
                    WakeUpSourceEntry lastWakeUpState = mWakeUpStats.get(0);
                    if (mWakeUpStats.size() > MAX_RPM_ITEM_NUMS) {
                        mWakeUpStats.removeLast();
                    }
                    mWakeUpStats.addFirst(wakeUpState);
                    if(null != lastWakeUpState) {
                        mWakeUpSourceCatchLogManage.dealWakeUpEvent(wakeUpState, lastWakeUpState);
                    }
                } else {
                    mWakeUpStats.addFirst(wakeUpState);
                }
            }
        }

        /**
         * Maps each trimmed wake-up reason to its count from battery stats. Returns null when
         * there are no reasons or any exception is thrown while reading them.
         */
        private WakeUpSourceEntry getCurWakeUpState (BatteryStatsImpl batteryStats) {
            try {
                WakeUpSourceEntry ret = null;
                Map<String, ? extends BatteryStats.Timer> stats = batteryStats.getWakeupReasonStats();
                if (stats.size() > 0) {
                    ret = new WakeUpSourceEntry();
                    ret.time = System.currentTimeMillis();
                    // Reasons that trim to the same string keep the count of the last one
                    // iterated.
                    for (Map.Entry<String, ? extends BatteryStats.Timer> ent : stats.entrySet()) {
                        BatteryStats.Timer timer = ent.getValue();
                        String reason = ent.getKey();
                        int count = timer.getCountLocked(0);
                        ret.wakeUpStat.put(reason.trim(), count);
                    }
                    return ret;
                }
            } catch (Exception e) {
                Log.e(TAG, "extract wakeup reason stats"+ e);
            }
            return null;
        }

        /**
         * Same newest-first history and comparison as updateWakeUpState, applied to kernel
         * wakelocks.
         */
        private void updateKernelWakeLockState(BatteryStatsImpl batteryStats) {
            KernelWakeLockEntry kernelWakeLockState = getCurKernelWakeLockState(batteryStats);
            if (null != kernelWakeLockState) {
                if(mKernelWakelockStats.isEmpty()){
                    mKernelWakelockStats.addFirst(kernelWakeLockState);
                } else {
                    KernelWakeLockEntry lastKernelWakeLockState = mKernelWakelockStats.get(0);
                    if (mKernelWakelockStats.size() > MAX_RPM_ITEM_NUMS) {
                        mKernelWakelockStats.removeLast();
                    }
                    mKernelWakelockStats.addFirst(kernelWakeLockState);
                    if(null != lastKernelWakeLockState) {
                        mKernelWakeLockManager.dealKernelWakeLockChange(kernelWakeLockState, lastKernelWakeLockState);
                    }
                }
            }
        }

        /**
         * Snapshot of kernel wakelocks with their count and total held time; returns null only
         * when battery stats list none, and an empty entry when every timer has a negative count
         * or time.
         */
        private KernelWakeLockEntry getCurKernelWakeLockState(BatteryStatsImpl batteryStats) {

            KernelWakeLockEntry ret = null;
            Map<String, ? extends BatteryStats.Timer> kernelWakeLocks = batteryStats.getKernelWakelockStats();
            if (!kernelWakeLocks.isEmpty()) {
                ret = new KernelWakeLockEntry();
                ret.time = System.currentTimeMillis();
                for (Map.Entry<String, ? extends BatteryStats.Timer> ent : kernelWakeLocks.entrySet()) {
                    BatteryStats.Timer timer = ent.getValue();
                    int count = timer.getCountLocked(0);
                    long usec = timer.getTotalTimeLocked(
                            batteryStats.getBatteryRealtime(SystemClock.elapsedRealtime() * 1000), 0);
                    if (count >= 0 && 0 <= usec) {
                        KernelWakeLockAttribute att = new KernelWakeLockAttribute();
                        att.count = count;
                        // Microseconds to milliseconds rounded to nearest: 2,499,600 us becomes
                        // 2,500 ms and 2,499,400 us becomes 2,499 ms.
                        att.length = (usec + 500) / 1000;
                        ret.kernelWakeLockStat.put(ent.getKey(), att);
                    }
                }
            }
            return ret;
        }

        /**
         * Drops pending ticks and all three histories so the next comparison starts from a fresh
         * sample; callers schedule the next tick as needed.
         */
        private void resetOutOfDateInfo() {
            mHandler.removeMessages(MSG_SUB_SYS_AWAKE_RECOGNITION);
            mRpmItemHistoryStats.clear();
            mWakeUpStats.clear();
            mKernelWakelockStats.clear();
        }

        /**
         * Configuration is loaded on the handler thread rather than under the caller's lock.
         */
        private void cfgParam() {
            mHandler.obtainMessage(MSG_PARAM_CFG).sendToTarget();
        }

        /**
         * Returns every manager and setting to its default, including the report queue and
         * mSubsysRDIValue; so outTimeSpan must upload before calling it, and inTimeSpan calls it
         * before posting the config message.
         */
        private void clearUselessData() {
            mSubsysCatchLogManage.reset();
            mWakeUpSourceCatchLogManage.reset();
            mReportDataManager.reset();
            mKernelWakeLockManager.reset();
            mRpmItemHistoryStats.clear();
            mWakeUpStats.clear();
            mKernelWakelockStats.clear();
            mCatchSubSysMask = 0;
            mStatus = false;
            mIsEnable = false;
            mCheckCycle = DEFAULT_CHECK_CYCLE;
        }

        /**
         * Registers for screen changes and replaces any pending tick with an immediate one; does
         * nothing when the feature is disabled.
         */
        private void startSubsysAwakeCheck() {
            if (mIsEnable) {
                registerScreenReceiver();
                if (mHandler.hasMessages(MSG_SUB_SYS_AWAKE_RECOGNITION)) {
                    mHandler.removeMessages(MSG_SUB_SYS_AWAKE_RECOGNITION);
                }
                mHandler.obtainMessage(MSG_SUB_SYS_AWAKE_RECOGNITION).sendToTarget();
                mStatus = true;
            }
        }

        /**
         * Stops sampling and uploads the night's aggregated report data; skipped entirely when the
         * feature is disabled.
         */
        private void stopSubsysAwakeCheck() {
            if (mIsEnable) {
                unRegisterScreenReceiver();
                mHandler.removeMessages(MSG_SUB_SYS_AWAKE_RECOGNITION);
                mStatus = false;
                mReportDataManager.upload();
            }
        }

        /**
         * Registers at most one callback; it is built with mHandler and this detector, which
         * receives its notifications through onRegistered and onScreenChanged.
         */
        private void registerScreenReceiver() {
            if (mScreenChangedCallback != null) {
                return;
            }
            mScreenChangedCallback = new PowerKeeperInterface.ScreenChangedCallback(mHandler, this);
            PowerKeeperManager.getInstance(mContext).registerScreenChangedListener(mScreenChangedCallback);
        }

        /**
         * Clears the callback's status before dropping it, so a later register creates a new one.
         */
        private void unRegisterScreenReceiver() {
            if (mScreenChangedCallback == null) {
                return;
            }
            PowerKeeperManager.getInstance(mContext).unregisterScreenChangedListener(mScreenChangedCallback);
            mScreenChangedCallback.clearStatus();
            mScreenChangedCallback = null;
        }

        /**
         * Prints configuration, RPM history, each wake-up snapshot with its time as month-day
         * hour:minute:second.millis, then each manager's state.
         */
        public void dump(FileDescriptor fd, PrintWriter writer,
                         String[] args) {
            synchronized (mObject) {
                writer.println("dump SubSysAwakeDetector:");
                writer.println(" mIsEnable "+mIsEnable + " mScreenOn " + mScreenOn + " mStatus " + mStatus);
                writer.println(" mIsInNight " + mInNight + " mCheckCycle " + mCheckCycle + " mCatchSubSysMask " + mCatchSubSysMask);
                writer.println(mSubsysCatchLogManage.toString());
                for (SubSysCheckItem item : mRpmItemHistoryStats) {
                    writer.println(item.toString());
                }
                for (WakeUpSourceEntry ent : mWakeUpStats) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(ent.time);
                    String time = String.format("%tm-%td %tH:%tM:%tS.%tL", c, c, c, c, c, c);
                    writer.println(" time " + time + "");
                    for(Map.Entry<String, Integer> stat : ent.wakeUpStat.entrySet()) {
                        writer.println(" tag " + stat.getKey() + " cnt " + stat.getValue());
                    }
                }
                mWakeUpSourceCatchLogManage.dump(fd, writer, args);
                mKernelWakeLockManager.dump(fd, writer, args);
                mReportDataManager.dump(fd, writer, args);
            }
        }

        /**
         * Clears the previous night's data, then posts MSG_PARAM_CFG; sampling starts once that
         * message runs.
         */
        public void inTimeSpan() {
            synchronized (mObject) {
                clearUselessData();
                cfgParam();
            }
        }

        /**
         * Upload happens in stopSubsysAwakeCheck before clearUselessData empties the report queue.
         */
        public void outTimeSpan() {
            synchronized (mObject) {
                stopSubsysAwakeCheck();
                clearUselessData();
            }
        }

        /**
         * Receives the screen state when the listener is registered; during an active night it
         * discards history and pending ticks and restarts sampling at once only if the screen is
         * off, otherwise sampling waits for the screen to turn off.
         */
        @Override
        public void onRegistered(boolean isScreenOn) {
            synchronized (mObject) {
                mScreenOn = isScreenOn;
                if (mInNight && mStatus) {
                    resetOutOfDateInfo();
                    mHandler.removeMessages(MSG_SUB_SYS_AWAKE_RECOGNITION);
                    if (!mScreenOn) {
                        mHandler.obtainMessage(MSG_SUB_SYS_AWAKE_RECOGNITION).sendToTarget();
                    }
                }
            }

        }

        /**
         * Acts only on an actual change of state: turning the screen on stops ticks, turning it
         * off starts a fresh sample immediately, both only while mInNight and mStatus are true.
         */
        @Override
        public void onScreenChanged(boolean isScreenOn) {
            synchronized (mObject) {
                if(mScreenOn != isScreenOn) {
                    mScreenOn = isScreenOn;
                    if (mInNight && mStatus) {
                        resetOutOfDateInfo();
                        mHandler.removeMessages(MSG_SUB_SYS_AWAKE_RECOGNITION);
                        if (!mScreenOn) {
                            mHandler.obtainMessage(MSG_SUB_SYS_AWAKE_RECOGNITION).sendToTarget();
                        }
                    }
                }
            }
        }

        /**
         * One RPM sample; counts are cumulative so only differences between two samples matter,
         * and time is wall-clock milliseconds.
         */
        private final class SubSysCheckItem {
            public long VddLowCnt;
            public long VddMinCnt;
            public long APSSXoCnt;
            public long MPSSXoCnt;

            public long ADSPXoCnt;
            public long SLPIXoCnt;
            public long time;
            public int temp;
            public long totalBytes;
            public long mobileBytes;
            public long wifiBytes;

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder(512);
                sb.append("VddLow ").append(VddLowCnt)
                        .append(" VddMin ").append(VddMinCnt)
                        .append(" MPSSXo ").append(MPSSXoCnt)
                        .append(" APSSXo ").append(APSSXoCnt)
                        .append(" ADSPXo ").append(ADSPXoCnt)
                        .append(" SLPIXo ").append(SLPIXoCnt)
                        .append(" time ").append(time)
                        .append(" temp ").append(temp)
                        .append(" totalBytes ").append(totalBytes)
                        .append(" mobileBytes ").append(mobileBytes)
                        .append(" wifiBytes ").append(wifiBytes);

                return sb.toString();
            }
        }

        /**
         * One wake-up reason snapshot mapping each reason to its cumulative count.
         */
        private final class WakeUpSourceEntry {
            public long time;
            public Map<String, Integer> wakeUpStat = new HashMap<String, Integer>();
        }

        /**
         * Count and held time in milliseconds for one kernel wakelock.
         */
        private final class KernelWakeLockAttribute {
            public int count = 0;
            public long length = 0;

            public KernelWakeLockAttribute() {

            }
        }

        private final class KernelWakeLockEntry {
            public long time;
            public Map<String, KernelWakeLockAttribute> kernelWakeLockStat = new HashMap<String, KernelWakeLockAttribute>();

            public KernelWakeLockEntry() {

            }
        }

        /**
         * Handles log capture for stuck subsystems, capped per night by maxCatchCnt; the masks are
         * loaded from the cloud config and select which logs to collect.
         */
        private final class SubsysCatchLogManage {
            public static final int MODEM = 1;
            public static final int WIFI=2;

            private int maxCatchCnt = DEFAULT_CATCH_CNT;
            private int MPSSCnt = 0;
            private int MPSSMask = 0;
            private int APSSMask = 0;
            private int ADSPMask = 0;
            private int SLPIMask = 0;

            private void reset() {
                MPSSCnt = 0;
                maxCatchCnt = DEFAULT_CATCH_CNT;
                MPSSMask = 0;
                APSSMask = 0;
                ADSPMask = 0;
                SLPIMask = 0;
            }

            /**
             * Counts and checks a capture for MPSS only: with maxCatchCnt 1, the first call raises
             * MPSSCnt to 1 and returns false, the second returns true. Any other subsystem is
             * reported as exceeded.
             */
            private boolean isExceedMaxCnt(int subsys) {
                boolean isExceed = true;
                switch (subsys) {
                    case MPSS:
                        if (MPSSCnt < maxCatchCnt) {
                            MPSSCnt += 1;
                            isExceed = false;
                        }
                        break;
                }
                return isExceed;
            }

            /**
             * Acts only on the MPSS bit; a capture slot is used up whenever MPSS is set, even if
             * MPSSMask lacks the MODEM bit.
             */
            private void catchLog(int subsys) {
                if ((subsys & MPSS) != 0) {
                    if (!isExceedMaxCnt(MPSS)) {
                        if ((MPSSMask & MODEM) != 0) {
                            if (DEBUG) {
                                Log.d(TAG, " catch subsys MPSS log");
                            }
                            catchModemLog();
                        }
                        if ((APSSMask & WIFI) != 0) {
                            if (DEBUG) {
                                Log.d(TAG, " catch subsys wifi log");
                            }
                        }
                    }else {
                        if (DEBUG) {
                            Log.d(TAG, " catch subsys MPSS cnt too much " + MPSSCnt);
                        }
                    }
                }
            }

            /**
             * Records the wall time, sets system properties for a capture and starts the init
             * service named mcd_init through ctl.start, then asks for the bug-report upload 5
             * seconds later with that time.
             */
            private void catchModemLog() {
                long time = System.currentTimeMillis();
                SystemProperties.set("mcd.extra.params", "sudebug trigger_subsys 0");
                SystemProperties.set("ctl.start", "mcd_init");
                Message msg = mHandler.obtainMessage(MSG_NOTICE_KLO_UPLOAD);
                msg.obj = time;
                msg.arg1 = MODEM;
                mHandler.sendMessageDelayed(msg, 5 * 1000);
            }

            @Override
            public String toString() {
                StringBuilder sb = new StringBuilder(512);
                sb.append("MAX_CATCH_CNT ").append(maxCatchCnt)
                        .append(" MPSS_MASK ").append(MPSSMask)
                        .append(" APSS_MASK ").append(APSSMask)
                        .append(" ADSP_MASK ").append(ADSPMask)
                        .append(" SLPI_MASK ").append(SLPIMask)
                        .append(" MPSSCnt ").append(MPSSCnt);
                return sb.toString();
            }
        }

        /**
         * Compares wake-up reason counts between snapshots against per-tag thresholds from the
         * cloud config, can request a Wi-Fi report for tags with the WLAN_CE_2 mask bit, and
         * queues report entries when reporting is enabled.
         */
        private final class WakeUpSourceCatchLogManage {
            public static final int WLAN_CE_2 = 1;
            private int maxCatchCnt = DEFAULT_CATCH_CNT;
            /**
             * Wi-Fi report requests made this night, compared with maxCatchCnt.
             */
            private int wifiCnt;
            private boolean mIsNeedReportDataInfo = false;
            private int mRDIDefaultThreshold = 0;

            private final class WakeUpSourceCfg {
                int threshold;
                int mask;

                public WakeUpSourceCfg(int threshold, int mask) {
                    this.threshold = threshold;
                    this.mask = mask;
                }

                public void update(int threshold, int mask) {
                    this.threshold = threshold;
                    this.mask = mask;
                }
            }

            /**
             * Per-tag thresholds keyed by the trimmed tag string.
             */
            private Map<String, WakeUpSourceCfg> wakeUpCfg = new HashMap<String, WakeUpSourceCfg>();
            public WakeUpSourceCatchLogManage() {

            }

            public void reset() {
                maxCatchCnt = DEFAULT_CATCH_CNT;
                wifiCnt = 0;
                wakeUpCfg.clear();
                mIsNeedReportDataInfo = false;
                mRDIDefaultThreshold = 0;
            }

            /**
             * Adds or overwrites the config for a tag; the RDIValue tag, in any letter case, also
             * sets the default threshold for unlisted tags and turns reporting on when its mask
             * has RDI_UPLOAD. Reporting is never turned off here, only by reset.
             */
            public void addParam(String tag, int threshold, int mask) {
                if (wakeUpCfg.get(tag) == null){
                    wakeUpCfg.put(tag, new WakeUpSourceCfg(threshold,  mask));
                } else {
                    wakeUpCfg.get(tag).update(threshold, mask);
                }
                if (RDI_VALUE_TAG.equalsIgnoreCase(tag)) {
                    if ((mask & RDI_UPLOAD) != 0) {
                        mIsNeedReportDataInfo = true;
                    }
                    mRDIDefaultThreshold = threshold;
                }
            }

            /**
             * For each reason present in both snapshots, gap is the count increase since the last
             * tick. A configured tag trips when gap exceeds its threshold: last 10, now 25,
             * threshold 10 gives gap 15 and a trip. Unconfigured tags are considered only when
             * reporting is on and use mRDIDefaultThreshold. Reasons new in this snapshot are
             * skipped.
             */
            public void dealWakeUpEvent(WakeUpSourceEntry cur, WakeUpSourceEntry last) {
                int curCnt, lastCnt, threshold;
                int gap;
                for(Map.Entry<String, Integer> stat : cur.wakeUpStat.entrySet()) {
                    if (null == stat || null == stat.getKey() || null == stat.getValue()) {
                        continue;
                    }
                    boolean wakeUpCatch = false;
                    if (last.wakeUpStat.get(stat.getKey()) != null) {

                        if (wakeUpCfg.get(stat.getKey()) != null) {
                            curCnt = stat.getValue();
                            lastCnt = last.wakeUpStat.get(stat.getKey());
                            threshold = wakeUpCfg.get(stat.getKey()).threshold;
                            if (DEBUG) {
                                Log.d(TAG, "tag " + stat.getKey() + " curCnt " + curCnt + " lastCnt " + lastCnt + " threadHolds " + threshold);
                            }
                            gap = curCnt - lastCnt;
                            if (gap > threshold) {
                                wakeUpCatch = true;
                                // wifiCnt grows only for tags whose mask has WLAN_CE_2, because &&
                                // stops before the increment otherwise; with maxCatchCnt 1 only
                                // the first such trip in a night sends a request.
                                if (((wakeUpCfg.get(stat.getKey()).mask & WLAN_CE_2) != 0) && (++mWakeUpSourceCatchLogManage.wifiCnt <= mWakeUpSourceCatchLogManage.maxCatchCnt)) {
                                    if (DEBUG) {
                                        Log.d(TAG, " find wifi ce wakeup abnormal");
                                    }
                                    Message msg = mHandler.obtainMessage(MSG_NOTICE_KLO_UPLOAD);
                                    msg.arg1 = SubsysCatchLogManage.WIFI;
                                    String tag = "WLAN_CE_2";
                                    msg.obj = tag;
                                    mHandler.sendMessage(msg);
                                }
                            }
                            // A configured tag at or below its threshold is never queued, even
                            // with reporting on, since wakeUpCatch stays false.
                            if (!mIsNeedReportDataInfo) {
                                continue;
                            }
                        } else {
                            if (!mIsNeedReportDataInfo) {
                                continue;
                            }
                            // An unconfigured tag's gap is compared with the default threshold
                            // from RDIValue; at or below it the reason is ignored.
                            gap = stat.getValue() - last.wakeUpStat.get(stat.getKey());
                            if (gap > mRDIDefaultThreshold) {
                                wakeUpCatch = true;
                            }else {
                                continue;
                            }
                        }
                        if (wakeUpCatch) {
                            mReportDataManager.dealWakeUpInfo(stat.getKey(), gap);
                        }
                    }
                }
            }


            public void dump(FileDescriptor fd, PrintWriter writer,
                             String[] args) {
                writer.println("dump wakeUpSourceCatchLogManage:");
                writer.println(" maxCatchCnt " + maxCatchCnt + " wifiCnt " + wifiCnt);
                writer.println(" mIsNeedReportDataInfo " + mIsNeedReportDataInfo + " mRDIDefaultThreshold " + mRDIDefaultThreshold);
                for (Map.Entry<String, WakeUpSourceCfg> ent : wakeUpCfg.entrySet()) {
                    writer.println(" tag " + ent.getKey() + " threshold " + ent.getValue().threshold + " mask " + ent.getValue().mask);
                }
            }
        }

        /**
         * Kernel wakelock counterpart of the wake-up source checks, used only for report data; it
         * does nothing until an RDIValue entry with the RDI_UPLOAD bit enables reporting.
         */
        private class KernelWakeLockManager {
            private Map<String, KernelWakeLockCfg> mKernelWakeLockCfg = new HashMap<String, KernelWakeLockCfg>();
            private boolean mIsNeedReportDataInfo = false;
            private int mRDIDefaultCntThreshold = 0;
            private int mRDIDefaultTimeThreshold = 0;

            public KernelWakeLockManager() {

            }

            private class KernelWakeLockCfg {
                int time_threshold;
                int cnt_threshold;
                int mask;

                public KernelWakeLockCfg(int time_threshold, int cnt_threshold, int mask) {
                    this.time_threshold = time_threshold;
                    this.cnt_threshold = cnt_threshold;
                    this.mask = mask;
                }

                public void update(int time_threshold, int cnt_threshold, int mask) {
                    this.time_threshold = time_threshold;
                    this.cnt_threshold = cnt_threshold;
                    this.mask = mask;
                }
            }

            public void reset() {
                mKernelWakeLockCfg.clear();
                mIsNeedReportDataInfo = false;
                mRDIDefaultCntThreshold = 0;
                mRDIDefaultTimeThreshold = 0;
            }

            /**
             * Same add-or-overwrite rule as the wake-up config; the RDIValue entry sets both
             * default thresholds.
             */
            public void addParam(String tag, int time_threshold, int cnt_threshold, int mask) {
                if (mKernelWakeLockCfg.get(tag) == null){
                    mKernelWakeLockCfg.put(tag, new KernelWakeLockCfg(time_threshold, cnt_threshold, mask));
                } else {
                    mKernelWakeLockCfg.get(tag).update(time_threshold, cnt_threshold,  mask);
                }
                if (RDI_VALUE_TAG.equalsIgnoreCase(tag)) {
                    if ((mask & RDI_UPLOAD) != 0) {
                        mIsNeedReportDataInfo = true;
                    }
                    mRDIDefaultCntThreshold = cnt_threshold;
                    mRDIDefaultTimeThreshold = time_threshold;
                }
            }

            /**
             * For wakelocks present in both snapshots, computes the count and held-time increases
             * and skips either one being negative. Tests run in order: the tag's count limit, its
             * time limit, then the default count and time limits, each skipped when zero. Example:
             * tag limits of 0 count and 5,000 ms, with the wakelock held 6,000 ms longer, leads to
             * a report.
             */
            public void dealKernelWakeLockChange(KernelWakeLockEntry cur, KernelWakeLockEntry last) {
                if (!mIsNeedReportDataInfo) {
                    return;
                }
                long timeDiff;
                int cntDiff;
                for(Map.Entry<String, KernelWakeLockAttribute> stat : cur.kernelWakeLockStat.entrySet()) {
                    if (last.kernelWakeLockStat.get(stat.getKey()) != null) {
                        timeDiff = stat.getValue().length;
                        cntDiff = stat.getValue().count;
                        timeDiff -= last.kernelWakeLockStat.get(stat.getKey()).length;
                        cntDiff -= last.kernelWakeLockStat.get(stat.getKey()).count;
                        if (cntDiff < 0 || timeDiff < 0) {
                            continue;
                        }
                        boolean needReport = false;
                        // A configured tag that passes neither of its own limits is still checked
                        // against the defaults.
                        if (mKernelWakeLockCfg.get(stat.getKey()) != null) {
                            if (mKernelWakeLockCfg.get(stat.getKey()).cnt_threshold != 0 && cntDiff > mKernelWakeLockCfg.get(stat.getKey()).cnt_threshold) {
                                needReport = true;
                            }else if (mKernelWakeLockCfg.get(stat.getKey()).time_threshold != 0 && timeDiff > mKernelWakeLockCfg.get(stat.getKey()).time_threshold) {
                                needReport = true;
                            } else if(mRDIDefaultCntThreshold != 0 && cntDiff > mRDIDefaultCntThreshold) {
                                needReport = true;
                            } else if(mRDIDefaultTimeThreshold != 0 && timeDiff > mRDIDefaultTimeThreshold) {
                                needReport = true;
                            }

                        } else if(mRDIDefaultCntThreshold != 0 && cntDiff > mRDIDefaultCntThreshold) {
                            needReport = true;
                        } else if(mRDIDefaultTimeThreshold != 0 && timeDiff > mRDIDefaultTimeThreshold) {
                            needReport = true;
                        } else {
                            needReport = false;
                        }

                        if (needReport) {
                            mReportDataManager.dealKernelWakeLockInfo(stat.getKey(), timeDiff, cntDiff);
                        }
                    }
                }
            }

            public void dump(FileDescriptor fd, PrintWriter writer,
                             String[] args) {
                writer.println("dump KernelWakeLockManage:");
                writer.println(" mIsNeedReportDataInfo " + mIsNeedReportDataInfo + " mRDIDefaultCntThreshold " + mRDIDefaultCntThreshold + " mRDIDefaultTimeThreshold " + mRDIDefaultTimeThreshold);
                for (Map.Entry<String, KernelWakeLockCfg> ent : mKernelWakeLockCfg.entrySet()) {
                    writer.println(" " + ent.getKey() + " " + ent.getValue().time_threshold + " " + ent.getValue().cnt_threshold + " " + ent.getValue().mask);
                }
            }
        }

        /**
         * Queues anomaly entries through the night and sends one aggregated analytics event from
         * upload; reset empties it.
         */
        private class ReportDataManager {

            /**
             * Indexes into nameMap and into the per-type array built in upload.
             */
            public static final int TYPE_SUBSYS = 0, TYPE_WAKEUP = 1, TYPE_KERNEL_WAKELOCK = 2;

            private final String[] nameMap = {"subsys", "wakeup", "kernelwakelock"};
            /**
             * Set from the cloud config's RDIValue; while its RDI_UPLOAD bit is clear,
             * dealSubsysData records nothing.
             */
            private int mSubsysRDIValue = 0;
            private LinkedList<ReportDataEntry> mRDIData = new LinkedList<ReportDataEntry>();

            /**
             * Aggregate for one tag: cnt counts entries, maxCnt and maxLength keep the largest
             * entry values; the constructor counts the first entry.
             */
            private final class ReportDataStatisticsAttr {
                int cnt = 0;
                int maxCnt = 0;
                long maxLength = 0;

                public ReportDataStatisticsAttr(int maxCnt, long maxLength) {
                    this.cnt += 1;
                    this.maxCnt = maxCnt;
                    this.maxLength = maxLength;
                }

                /**
                 * Counts one more entry and raises the maxima; the cnt parameter is the entry's
                 * value, not this aggregate's count.
                 */
                public void update(int cnt , long length) {
                    this.cnt += 1;
                    if (cnt > this.maxCnt) {
                        this.maxCnt = cnt;
                    }

                    if (length > this.maxLength) {
                        this.maxLength = length;
                    }
                }
            }

            private final class ReportDataStatisticsType {
                Map<String, ReportDataStatisticsAttr> statictis = new HashMap<String, ReportDataStatisticsAttr>();

                public ReportDataStatisticsType() {

                }
            }

            /**
             * One queued anomaly stamped with its creation time; subsys entries keep cnt and
             * time_length at zero.
             */
            private final class ReportDataEntry {
                String tag;
                int type;
                long time;
                long time_length;
                int cnt;

                public ReportDataEntry(int type, String tag) {
                    this.tag = tag;
                    this.type = type;
                    time = System.currentTimeMillis();
                    time_length = 0;
                    cnt = 0;
                }
            }

            public ReportDataManager() {

            }

            /**
             * Records which subsystems stayed awake when VddMin did not advance, testing all four
             * regardless of mCatchSubSysMask; when none did, one OTHERS entry is queued instead.
             */
            public void dealSubsysData(SubSysCheckItem curStatus, SubSysCheckItem lastStatus) {
                if ((mSubsysRDIValue & RDI_UPLOAD) == 0) {
                    return;
                }

                if (lastStatus.VddMinCnt == curStatus.VddMinCnt) {//Real sleep failure
                    int awakeSubsys = 0;
                    if(isSubSystemAwake(curStatus, lastStatus, APSS)) {
                        awakeSubsys += APSS;
                        insertRDIData(new ReportDataEntry(TYPE_SUBSYS, "APSS"));
                    }
                    if (isSubSystemAwake(curStatus, lastStatus, ADSP)) {
                        awakeSubsys += ADSP;
                        insertRDIData(new ReportDataEntry(TYPE_SUBSYS, "ADSP"));
                    }
                    if (isSubSystemAwake(curStatus, lastStatus, MPSS)) {
                        awakeSubsys += MPSS;
                        insertRDIData(new ReportDataEntry(TYPE_SUBSYS, "MPSS"));
                    }
                    if (isSubSystemAwake(curStatus, lastStatus, SLPI)) {
                        awakeSubsys += SLPI;
                        insertRDIData(new ReportDataEntry(TYPE_SUBSYS, "SLPI"));
                    }
                    if (0 == awakeSubsys) {
                        awakeSubsys += OTHERS;
                        insertRDIData(new ReportDataEntry(TYPE_SUBSYS, "OTHERS"));
                    }
                    if (DEBUG) {
                        Log.d(TAG, " subsys awake info " + awakeSubsys);
                    }
                }
            }

            /**
             * gap is the wake-up count increase that passed the threshold.
             */
            public void dealWakeUpInfo(String tag, int gap) {
                ReportDataEntry entry = new ReportDataEntry(TYPE_WAKEUP, tag);
                entry.cnt = gap;
                insertRDIData(entry);
            }

            /**
             * length is the held-time increase in milliseconds and cnt the count increase.
             */
            public void dealKernelWakeLockInfo(String tag, long length, int cnt) {
                ReportDataEntry entry = new ReportDataEntry(TYPE_KERNEL_WAKELOCK, tag);
                entry.cnt = cnt;
                entry.time_length = length;
                insertRDIData(entry);
            }

            private void insertRDIData(ReportDataEntry entry) {
                mRDIData.add(entry);
            }

            public void reset() {
                mSubsysRDIValue = 0;
                mRDIData.clear();
            }

            /**
             * Groups queued entries by type and tag and builds a JSON object with keys subsys,
             * wakeup and kernelwakelock, each an array of objects with tag, cnt, maxCnt and
             * maxLength; a zero maxCnt or maxLength is omitted, so subsys items carry only tag and
             * cnt. Example: two wakeup entries for one tag with gaps 15 and 40 give cnt 2 and
             * maxCnt 40. Nothing is sent when the queue is empty, the upload check fails, or the
             * analytics instance or tracker is missing.
             */
            public void upload() {
                if (mRDIData.isEmpty()) {
                    return;
                }
                ReportDataStatisticsType[] attr = new ReportDataStatisticsType[3];
                for (int i=0; i< 3; i++) {
                    attr[i] = new ReportDataStatisticsType();
                }

                for(ReportDataEntry ent : mRDIData) {
                    // type indexes the three-element array, so it must be one of the TYPE_
                    // constants.
                    ReportDataStatisticsAttr tempAtt = attr[ent.type].statictis.get(ent.tag);
                    if (null == tempAtt) {
                        attr[ent.type].statictis.put(ent.tag, new ReportDataStatisticsAttr(ent.cnt, ent.time_length));
                    }else {
                        tempAtt.update(ent.cnt, ent.time_length);
                    }

                }

                JSONArray jsonArray;
                JSONObject mainJsonObject = new JSONObject();
                for (int i=0; i<3; i++) {//every type collected
                    // A JSON error drops only that type's array; the other types are still added.
                    try {
                        if (!attr[i].statictis.isEmpty()) {
                            jsonArray = new JSONArray();
                            for (Map.Entry<String, ReportDataStatisticsAttr> ent : attr[i].statictis.entrySet()) {//every rdi info collected
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("tag", ent.getKey());
                                jsonObject.put("cnt", ent.getValue().cnt);
                                if (ent.getValue().maxCnt != 0) {
                                    jsonObject.put("maxCnt", ent.getValue().maxCnt);
                                }
                                if (0 != ent.getValue().maxLength) {
                                    jsonObject.put("maxLength", ent.getValue().maxLength);
                                }
                                jsonArray.put(jsonObject);
                            }
                            mainJsonObject.put(nameMap[i], jsonArray);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, " ReportDataManage " + e);
                    }
                }

                if(!Utils.canUploadAnalytics(mContext, 13)) {
                    return;
                }
                Analytics ana = Analytics.getInstance(mContext);
                if (ana == null) {
                    return;
                }

                Tracker mTracker = ana.getTracker("powerkeeper_misc");
                if (mTracker == null) {
                    return;
                }

                if (DEBUG) {
                    Log.d(TAG, " allJsonInfo " + mainJsonObject.toString());
                }

                // Sent as a custom action whose type is night_abnormal1 and whose info is the
                // aggregated JSON.
                mTracker.track(Actions.newCustomAction()
                        .addParam("type", "night_abnormal1")
                        .addParam("info", mainJsonObject),LogEvent.IdType.TYPE_IMEI);
            }

            /**
             * Lists each queued entry with its creation time, tag, type, length and count.
             */
            public void dump(FileDescriptor fd, PrintWriter writer,
                             String[] args) {
                writer.println("dump ReportDataManage:");
                writer.println(" mSubsysRDIValue " + mSubsysRDIValue);
                Calendar c = Calendar.getInstance();
                for(ReportDataEntry ent : mRDIData) {
                    c.setTimeInMillis(ent.time);
                    String time = String.format("%tm-%td %tH:%tM:%tS.%tL", c, c, c, c, c, c);
                    String dumpInfo;
                    StringBuilder tmpBuilder = new StringBuilder();
                    tmpBuilder.append(" time ").append(time + "")
                            .append(" tag ").append(ent.tag)
                            .append(" type ").append(ent.type)
                            .append(" time_length ").append(ent.time_length)
                            .append(" cnt ").append(ent.cnt);
                    dumpInfo = tmpBuilder.toString();
                    writer.println(dumpInfo);
                }
            }
        }
    }
}
