/*
 * Accumulates, per package, how long a supported foreground app and the whole device spent at each
 * CPU frequency, plus device GPU frequency time, while that app stays in front. Foreground-change
 * and screen on/off events arrive on a handler bound to the background thread's looper. A runnable
 * posted a minute after each switch calls fgChanged to snapshot baseline counters, and calculate
 * later adds the current-minus-baseline deltas into that package's UidTimeStats. The accumulated
 * map is read back by dump, getProcCpuGpuTimes and getProcCpuTimes, and resetAllData empties it.
 */
package com.miui.powerkeeper.batterylife;

import android.annotation.NonNull;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.batterylife.data.CpuTimeStatsData;
import com.miui.powerkeeper.batterylife.systeminfo.CpuStatus;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miui.os.Build;
import miui.process.ForegroundInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcCpuTimeInStateManager {

    public static final String TAG = "CpuTimeInStateManager";
    /**
     * One minute; used both as the delay before a baseline snapshot and as the minimum elapsed
     * time before calculate runs.
     */
    private static final long DELAY_TIME_MS = 60 * 1000;
    private static final String WS_REMOTE_EXCEPTION = "IWhetstoneActivityManager remote exception: ";
    private IWhetstoneActivityManager mWs;
    private Handler mHandler;
    private ForegroundInfo mCurrentInfo;
    private ForegroundInfo mLastFgInfo = null;
    private Context mContext;
    private int mTotalFreqs;
    private int mTotalGpus;
    /**
     * Set to the current time on every foreground switch, on screen on, and again whenever
     * fgChanged snapshots a supported app, so the fg time added by calculate runs from the
     * snapshot onward.
     */
    private long mStartTime;
    /**
     * Once any counter goes backwards these stay true until resetAllData, blocking further
     * accumulation of that category for every package.
     */
    private boolean mAppCpuReseted, mDeviceCpuReseted, mDeviceGpuReseted;
    private boolean isSupprotAllPkgs;
    private String[] mSupportPkgs;
    /**
     * Baseline snapshots taken by fgChanged; calculate subtracts them from fresh readings.
     */
    private int[] mLastTimes;
    private long[] mLastDeviceCpuTimes;
    private long[] mLastGpuTimes;
    /**
     * GPU counters at construction or at the last resetAllData; getDeviceGpuTimes reports time
     * since this baseline. Stays null when the device reports no GPU frequencies.
     */
    private long[] mInitGpuTimes;
    private ArrayMap<String, UidTimeStats> mCpuTimeStatsMap = new ArrayMap<>();

    ProcCpuTimeInStateManager(Context context) {
        mContext = context;
        mWs = IWhetstoneActivityManager.Stub
                .asInterface(ServiceManager.getService("whetstone.activity"));
        // Returning here leaves mHandler null and registers for no events, so isInterfaceEnabled
        // stays false and the manager collects nothing.
        if (mWs == null) {
            Log.d(TAG, "mWs interface error.");
            return;
        }
        // mTotalFreqs is the total frequency count over all clusters, e.g. clusters listing 3 and
        // 5 frequencies give 8, and is the length expected of every flat CPU time array.
        for (String[] s : CpuStatus.mAvailableFrequencies) {
            mTotalFreqs += s.length;
        }
        String[] mAvailableGpuFreqs = CpuStatus.getAvailableGpuFreqs();
        if (mAvailableGpuFreqs != null) {
            mTotalGpus = mAvailableGpuFreqs.length;
            mInitGpuTimes = CpuStatus.readGpuTimeStats();
        } else {
            mTotalGpus = 0;
        }
        isSupprotAllPkgs = false;
        String json = SimpleSettings.Misc.getString(mContext, "proc_cpu_time_in_state", "");
        // An empty setting also returns before the handler is created, so no events are registered
        // and no stats are gathered.
        if (json.length() <= 0) return;
        try {
            JSONObject jsonObj = new JSONObject(json);
            // When pkgList_all is present, only the value "all" enables every package; any other
            // value leaves both the list and the flag unset, and pkgList/pkgList_intl are not
            // consulted.
            if (jsonObj.has("pkgList_all")) {
                if ("all".equalsIgnoreCase(jsonObj.optString("pkgList_all"))) {
                    mSupportPkgs = null;
                    isSupprotAllPkgs = true;
                }
            } else {
                String pkgs;
                if (Build.IS_INTERNATIONAL_BUILD) {
                    pkgs = jsonObj.optString("pkgList_intl");
                } else {
                    pkgs = jsonObj.optString("pkgList");
                }
                if (pkgs.length() > 0) {
                    if ("none".equalsIgnoreCase(pkgs)) {
                        mSupportPkgs = null;
                    } else {
                        // Packages are separated by semicolons, e.g. "a.b;c.d" becomes two
                        // entries; an empty string leaves mSupportPkgs unchanged.
                        mSupportPkgs = pkgs.split(";");
                    }
                }
            }
        } catch (JSONException e) {
            // A parse failure is only printed; construction still continues to create the handler
            // and register for events.
            e.printStackTrace();
        }
        mHandler = new Handler(BackgroundThread.getHandler().getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                ProcCpuTimeInStateManager.this.handleMessage(msg);
            }
        };
        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance()
                .getEventsAggregator();
        if (eventsAggregator != null) {
            eventsAggregator.registerForForegroundInfo(mHandler);
            eventsAggregator.registerForScreenOn(mHandler, null);
            eventsAggregator.registerForScreenOff(mHandler, null);
        }
    }

    /**
     * Runs one minute after a switch or screen on and snapshots baselines for whatever mLastFgInfo
     * holds at that moment.
     */
    private Runnable mStatsRunnable = () -> {
        fgChanged(mLastFgInfo);
    };

    /**
     * Adds the deltas since the last fgChanged snapshot into the given stats, reading the pid from
     * mLastFgInfo, so it must be called before mLastFgInfo is moved to the new app. Any length
     * mismatch returns before anything is added; a null reading or null baseline throws
     * NullPointerException, which is caught and logged.
     */
    private void calculate(UidTimeStats appTimeStats) {
        if (appTimeStats == null) {
            return;
        }
        try {
            int[] times = mWs.getTimeInStateByPid(mLastFgInfo.mForegroundPid);
            long[] deviceTimes = CpuStatus.readDeviceTimeInState();
            long[] gpuTimes = CpuStatus.readGpuTimeStats();
            if (times == null || deviceTimes == null
                    || times.length != mTotalFreqs || deviceTimes.length != mTotalFreqs
                    || mLastTimes.length != mTotalFreqs
                    || mLastDeviceCpuTimes.length != mTotalFreqs) {
                return;
            }
            // Foreground time is credited after the CPU length check but before the GPU check, so
            // a GPU mismatch still keeps the time and CPU deltas.
            appTimeStats.mFgTime += System.currentTimeMillis() - mStartTime;
            for (int i = 0; i < mTotalFreqs; i++) {
                long apkDeltaTime = times[i] - mLastTimes[i];
                // A negative delta means the counter restarted; the flag stops this and later
                // indices from being added, while earlier indices in this pass were already added.
                if (apkDeltaTime < 0) {
                    mAppCpuReseted = true;
                }
                long deviceDeltaTime = deviceTimes[i] - mLastDeviceCpuTimes[i];
                if (deviceDeltaTime < 0) {
                    mDeviceCpuReseted = true;
                }
                if (!mAppCpuReseted) {
                    appTimeStats.mAppCpuTimeStats[i] += apkDeltaTime;
                }
                if (!mDeviceCpuReseted) {
                    appTimeStats.mDeviceCpuTimeStats[i] += deviceDeltaTime;
                }
            }
            // If readGpuTimeStats returns null the length access throws and is caught below;
            // mismatched lengths skip GPU accumulation only.
            if (gpuTimes.length != mTotalGpus || mLastGpuTimes.length != mTotalGpus) {
                return;
            }
            for (int i = 0; i < mTotalGpus; i++) {
                long gpuDeltaTime = gpuTimes[i] - mLastGpuTimes[i];
                if (gpuDeltaTime < 0) {
                    mDeviceGpuReseted = true;
                }
                if (!mDeviceGpuReseted) {
                    appTimeStats.mGpuTimeStats[i] += gpuDeltaTime;
                }
            }
        } catch (NullPointerException | RemoteException e) {
            Log.e(TAG, WS_REMOTE_EXCEPTION + e.getMessage());
        }
    }

    /**
     * Creates an empty UidTimeStats the first time a supported package is seen, then records
     * per-pid app CPU, device CPU and GPU counters as baselines and restarts mStartTime.
     * Unsupported packages leave the baselines and mStartTime untouched.
     */
    private void fgChanged(ForegroundInfo info) {
        if (!isInterfaceEnabled()) return;
        try {
            if (isAppSupport(info.mForegroundPackageName)) {
                if (!mCpuTimeStatsMap.containsKey(info.mForegroundPackageName)) {
                    UidTimeStats timeStats = new UidTimeStats(mTotalFreqs, mTotalGpus);
                    mCpuTimeStatsMap.put(info.mForegroundPackageName, timeStats);
                }
                if (android.os.Build.IS_DEBUGGABLE)
                    Log.d(TAG, "support app:" + info.mForegroundPackageName);
                mLastTimes = mWs.getTimeInStateByPid(info.mForegroundPid);
                mLastDeviceCpuTimes = CpuStatus.readDeviceTimeInState();
                mLastGpuTimes = CpuStatus.readGpuTimeStats();
                mStartTime = System.currentTimeMillis();
            }
        } catch (NullPointerException | RemoteException e) {
            Log.e(TAG, WS_REMOTE_EXCEPTION + e.getMessage());
        }
    }

    /**
     * Runs on the background looper, so all fields here are touched from that one thread.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE:
                mCurrentInfo = (ForegroundInfo) msg.obj;
                if (android.os.Build.IS_DEBUGGABLE)
                    Log.d(TAG, "foreground pkg is " + mCurrentInfo.mForegroundPackageName);
                if (mLastFgInfo != null) {
                    // A switch between packages sharing a uid is ignored entirely: no stats, no
                    // new runnable, and mLastFgInfo keeps the earlier info.
                    if (mLastFgInfo.mForegroundUid == mCurrentInfo.mForegroundUid) return;
                    // Less than a minute since mStartTime means either no baseline was taken yet
                    // or the app ran under a minute after its snapshot; the pending runnable is
                    // dropped and nothing is credited.
                    if (System.currentTimeMillis() - mStartTime < DELAY_TIME_MS) {
                        mHandler.removeCallbacks(mStatsRunnable);
                        if (android.os.Build.IS_DEBUGGABLE)
                            Log.d(TAG, "cancel, running less than 1min");
                    } else {
                        if (isAppSupport(mLastFgInfo.mForegroundPackageName)) {
                            if (android.os.Build.IS_DEBUGGABLE)
                                Log.d(TAG, "start static:" + mLastFgInfo.mForegroundPackageName);
                            calculate(mCpuTimeStatsMap.get(mLastFgInfo.mForegroundPackageName));
                        }
                    }
                }
                // The new app gets its baseline one minute from now, so its first minute in front
                // is never counted.
                mHandler.postDelayed(mStatsRunnable, DELAY_TIME_MS);
                mStartTime = System.currentTimeMillis();
                mLastFgInfo = mCurrentInfo;
                break;
            case EventsAggregator.COMMON_MSG_SCREEN_ON:
                EventsAggregator eventsAggregator = PowerKeeperManager.getInstance()
                        .getEventsAggregator();
                if (eventsAggregator != null) {
                    mCurrentInfo = eventsAggregator.getForegroundInfo();
                    if (mCurrentInfo != null && android.os.Build.IS_DEBUGGABLE)
                        Log.d(TAG, "screen on, foreground pkg is " + mCurrentInfo.mForegroundPackageName);
                    // Clears every pending runnable and message before starting a fresh one-minute
                    // wait for the app now in front.
                    mHandler.removeCallbacksAndMessages(null);
                    mHandler.postDelayed(mStatsRunnable, DELAY_TIME_MS);
                    mStartTime = System.currentTimeMillis();
                    mLastFgInfo = mCurrentInfo;
                }
                break;
            case EventsAggregator.COMMON_MSG_SCREEN_OFF:
                // Credits the app that was in front when the screen turned off, under the same
                // one-minute rule as a foreground switch, and then forgets it so the next switch
                // starts without a previous app.
                if (mLastFgInfo != null && isAppSupport(mLastFgInfo.mForegroundPackageName)) {
                    if (System.currentTimeMillis() - mStartTime >= DELAY_TIME_MS) {
                        if (android.os.Build.IS_DEBUGGABLE)
                            Log.d(TAG, "screen off, start static:" + mLastFgInfo.mForegroundPackageName);
                        calculate(mCpuTimeStatsMap.get(mLastFgInfo.mForegroundPackageName));
                    }
                }
                mLastFgInfo = null;
                break;
            default:
                break;
        }
    }

    /**
     * An explicit package list takes precedence: the all-packages flag is only consulted when
     * mSupportPkgs is null. A null name never matches the list.
     */
    private boolean isAppSupport(String apkName) {
        if (mSupportPkgs != null) {
            for (String cur : mSupportPkgs) {
                if (cur.equals(apkName)) {
                    return true;
                }
            }
        } else if (isSupprotAllPkgs) {
            return true;
        }
        return false;
    }

    /**
     * Drops pending callbacks and unregisters from all three event streams.
     */
    void distroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        EventsAggregator eventsAggregator = PowerKeeperManager.getInstance()
                .getEventsAggregator();
        if (eventsAggregator != null) {
            eventsAggregator.unregisterForForegroundInfo(mHandler);
            eventsAggregator.unregisterForScreenOn(mHandler);
            eventsAggregator.unregisterForScreenOff(mHandler);
        }
    }

    void dump(PrintWriter writer) {
        // Prints nothing when the whetstone interface was unavailable at construction.
        if (mWs == null) return;
        writer.println("mTotalFreqs = " + mTotalFreqs);
        writer.println("CpuFreqs = ");
        for (String[] str : CpuStatus.mAvailableFrequencies) {
            writer.println("  " + Arrays.deepToString(str));
        }
        String[] gpuAvailableFreqs = CpuStatus.getAvailableGpuFreqs();
        if (gpuAvailableFreqs != null && gpuAvailableFreqs.length > 0) {
            writer.println("GpuFreqs = ");
            writer.println(Arrays.toString(gpuAvailableFreqs));
        }
        // Per-package lines are printed only when some package support is configured.
        if (isSupprotAllPkgs || mSupportPkgs != null) {
            writer.println("CpuTimes for Pkgs:");
            for (int i = 0; i < mCpuTimeStatsMap.size(); i++) {
                String appPkg = mCpuTimeStatsMap.keyAt(i);
                UidTimeStats timeStats = mCpuTimeStatsMap.get(appPkg);
                if (timeStats == null || timeStats.mAppCpuTimeStats == null || timeStats.mDeviceCpuTimeStats == null)
                    continue;
                writer.println(appPkg + ":");
                writer.print("  app cpu: ");
                writer.println(Arrays.toString(timeStats.mAppCpuTimeStats));
                writer.print("  device cpu: ");
                writer.println(Arrays.toString(timeStats.mDeviceCpuTimeStats));
                writer.print("  device gpu: ");
                writer.println(Arrays.toString(timeStats.mGpuTimeStats));
                writer.print("  fg_time: ");
                writer.println(timeStats.mFgTime);
            }
        }
    }

    /**
     * Splits each package's flat arrays back into clusters by a running offset; with clusters of 3
     * and 5 frequencies, cluster 0 reads indices 0–2 and cluster 1 reads 3–7.
     */
    List<CpuTimeStatsData> getProcCpuGpuTimes(String[] mGpuAvailableFreqs) {
        List<CpuTimeStatsData> ctsList = new ArrayList<>();
        mCpuTimeStatsMap.forEach((blPkgName, uidTimeStats) -> {
            CpuTimeStatsData cts = new CpuTimeStatsData();
            cts.blPkgName = blPkgName;
            cts.appFgTime = uidTimeStats.mFgTime;
            Map<String, List<CpuTimeStatsData.FreqStats>> appClusterMap = new HashMap<>(16);
            Map<String, List<CpuTimeStatsData.FreqStats>> deviceClusterMap = new HashMap<>(16);
            Map<String, Long> appTotalMap = new HashMap<>(4);
            Map<String, Long> deviceTotalMap = new HashMap<>(4);
            Map<String, Long> gpuTotalMap = new HashMap<>(4);
            int offset = 0;
            for (int i = 0; i < CpuStatus.mAvailableFrequencies.size(); i++) {
                String clusterName = "app_cluster_" + i;
                String deviceName = "device_cluster_" + i;
                List<CpuTimeStatsData.FreqStats> appClusterList = new ArrayList<>();
                List<CpuTimeStatsData.FreqStats> deviceClusterList = new ArrayList<>();
                String[] freqs = CpuStatus.mAvailableFrequencies.get(i);
                // When the app counters were flagged as reset the cluster list stays empty and no
                // app total is written, although the empty list is still put in the map.
                if (!mAppCpuReseted) {
                    long appTotal = 0;
                    for (int j = 0; j < freqs.length; j++) {
                        appClusterList.add(new CpuTimeStatsData.FreqStats(freqs[j],
                                uidTimeStats.mAppCpuTimeStats[offset + j]));
                        appTotal += uidTimeStats.mAppCpuTimeStats[offset + j];
                    }
                    appTotalMap.put(clusterName, appTotal);
                }
                if (!mDeviceCpuReseted) {
                    long deviceTotal = 0;
                    for (int j = 0; j < freqs.length; j++) {
                        deviceClusterList.add(new CpuTimeStatsData.FreqStats(freqs[j],
                                uidTimeStats.mDeviceCpuTimeStats[offset + j]));
                        deviceTotal += uidTimeStats.mDeviceCpuTimeStats[offset + j];
                    }
                    deviceTotalMap.put(deviceName, deviceTotal);
                }
                offset += freqs.length;
                appClusterMap.put(clusterName, appClusterList);
                deviceClusterMap.put(deviceName, deviceClusterList);
            }
            cts.appClusterMap = appClusterMap;
            cts.deviceClusterMap = deviceClusterMap;
            cts.appTotalMap = appTotalMap;
            cts.deviceTotalMap = deviceTotalMap;
            // The caller's GPU frequency array is indexed up to mTotalGpus, so it must hold at
            // least that many entries; gpuTotalMap is attached even when left empty.
            if (mGpuAvailableFreqs != null && mGpuAvailableFreqs.length > 0) {
                List<CpuTimeStatsData.FreqStats> gpuTimeList = new ArrayList<>();
                if (!mDeviceGpuReseted) {
                    long gpuTotal = 0;
                    for (int i = 0; i < mTotalGpus; i++) {
                        if (uidTimeStats.mGpuTimeStats != null) {
                            gpuTimeList.add(new CpuTimeStatsData.FreqStats(mGpuAvailableFreqs[i],
                                    uidTimeStats.mGpuTimeStats[i]));
                            gpuTotal += uidTimeStats.mGpuTimeStats[i];
                        }
                    }
                    gpuTotalMap.put("gpu_total", gpuTotal);
                }
                cts.gpuTimeList = gpuTimeList;
            }
            cts.gpuTotalMap = gpuTotalMap;
            ctsList.add(cts);
        });
        return ctsList;
    }

    /**
     * Returns one map per package keyed 0, 1, 2 and so on, counting only packages that were
     * emitted, so skipped packages leave no gaps. The reset flags are not checked here.
     */
    SparseArray<Map<String, Object>> getProcCpuTimes() {
        int index = 0;
        SparseArray<Map<String, Object>> mList = new SparseArray<>();
        if (isSupprotAllPkgs || mSupportPkgs != null) {
            for (int i = 0; i < mCpuTimeStatsMap.size(); i++) {
                Map<String, Object> mSupportApp = new ArrayMap<>();
                String appPkg = mCpuTimeStatsMap.keyAt(i);
                UidTimeStats timeStats = mCpuTimeStatsMap.get(appPkg);
                if (timeStats == null || timeStats.mAppCpuTimeStats == null || timeStats.mAppCpuTimeStats.length == 0)
                    continue;
                // Arrays built for a different frequency count cannot be split into clusters, so
                // the package is logged and left out.
                if (timeStats.mAppCpuTimeStats.length != mTotalFreqs) {
                    Log.d(TAG, "Data is not matched. mTotalFreqs = " + mTotalFreqs);
                    Log.d(TAG, "times = " + TimeInStateHelper.timesToString(timeStats.mAppCpuTimeStats));
                    continue;
                }
                mSupportApp.put("bl_pkg_name", appPkg);
                mSupportApp.put("bl_app_name", BLUtils.getAppNameByPkg(mContext, appPkg));
                mSupportApp.put("battery_life_version", 5.82F);
                // Stored in whole seconds by integer division, e.g. 125999 ms becomes 125.
                mSupportApp.put("ct_fg_time", timeStats.mFgTime / 1000);
                int j = 0;
                for (int k = 0; k < CpuStatus.mAvailableFrequencies.size(); k++) {
                    List<Map<String, Object>> clusterList = new ArrayList<>();
                    for (int l = 0; l < CpuStatus.mAvailableFrequencies.get(k).length; l++) {
                        Map<String, Object> cluster = new ArrayMap<>();
                        cluster.put("freq", CpuStatus.mAvailableFrequencies.get(k)[l]);
                        cluster.put("time", timeStats.mAppCpuTimeStats[j + l]);
                        clusterList.add(cluster);
                    }
                    // Advances the flat-array offset past this cluster's frequencies, mirroring
                    // the offset in getProcCpuGpuTimes.
                    j += CpuStatus.mAvailableFrequencies.get(k).length;
                    mSupportApp.put("ct_cluster_" + k, clusterList);
                }
                mList.append(index, mSupportApp);
                index++;
            }
        }
        return mList;
    }

    /**
     * Reports device GPU time per frequency since mInitGpuTimes. It returns an empty list when no
     * frequencies are passed, when there is no baseline, or when the reading's length differs from
     * the baseline.
     */
    ArrayList<Object> getDeviceGpuTimes(String[] gpuAvailableFreqs) {
        ArrayList<Object> gpuList = new ArrayList<>();
        if (gpuAvailableFreqs == null || gpuAvailableFreqs.length <= 0) {
            return gpuList;
        }
        long[] gpuTimes = CpuStatus.readGpuTimeStats();
        if (mInitGpuTimes != null && mInitGpuTimes.length == gpuTimes.length) {
            for (int i = 0; i < mTotalGpus; i++) {
                Map<String, Object> gpu = new ArrayMap<>();
                gpu.put("freq", gpuAvailableFreqs[i]);
                gpu.put("time", gpuTimes[i] - mInitGpuTimes[i]);
                gpuList.add(gpu);
            }
        }
        return gpuList;
    }

    public String[] getSupportPkgs() {
        return mSupportPkgs;
    }

    boolean isInterfaceEnabled() {
        return mWs != null;
    }

    /**
     * Clears pending callbacks, all accumulated stats and the reset flags, and forgets the current
     * app; the GPU baseline is re-read only if one existed. Stats resume after the next foreground
     * switch or screen on posts a new snapshot.
     */
    public void resetAllData() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mInitGpuTimes != null) {
            mInitGpuTimes = CpuStatus.readGpuTimeStats();
        }
        mCpuTimeStatsMap.clear();
        mAppCpuReseted = false;
        mDeviceCpuReseted = false;
        mDeviceGpuReseted = false;
        mLastFgInfo = null;
    }

    /**
     * A non-null list always wins over the flag in isAppSupport, so enabling all packages needs
     * pkgs to be null.
     */
    public void setSupportPkgs(String[] pkgs, boolean isSupprotAllPkgs) {
        this.mSupportPkgs = pkgs;
        this.isSupprotAllPkgs = isSupprotAllPkgs;
    }

    /**
     * One accumulator per package; CPU arrays have mTotalFreqs entries in cluster order, GPU
     * entries follow the device GPU frequency order, and mFgTime is in milliseconds.
     */
    static class UidTimeStats {
        public int[] mAppCpuTimeStats;
        public long[] mDeviceCpuTimeStats;
        public long[] mGpuTimeStats;
        public long mFgTime;

        public UidTimeStats(int totalCpus, int totalGpus) {
            mAppCpuTimeStats = new int[totalCpus];
            mDeviceCpuTimeStats = new long[totalCpus];
            mGpuTimeStats = new long[totalGpus];
        }
    }

    static class TimeInStateHelper {
        private TimeInStateHelper() {
        }

        /**
         * Splits on single spaces after trimming, e.g. "10 20 30" gives [10, 20, 30]; consecutive
         * spaces yield an empty token that Long.parseLong rejects with NumberFormatException.
         */
        static long[] stringToTimes(String str) {
            if (str == null || str.length() == 0) {
                return new long[]{};
            }
            List<String> strTimes = Arrays.asList(str.trim().split(" "));
            return strTimes.stream().mapToLong(s -> Long.parseLong(s)).toArray();
        }

        /**
         * Each value is followed by a space, so [1, 2] becomes "1 2 " with a trailing space.
         */
        static String timesToString(int[] times) {
            if (times == null || times.length == 0) {
                return "";
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (int t : times) {
                stringBuilder.append(t).append(" ");
            }
            return stringBuilder.toString();
        }

        /**
         * Adds oldTimes into times in place and returns that same array, e.g. [1, 2] and [3, 4]
         * leave times as [4, 6]. When one side is empty the other is returned, and when lengths
         * differ times is returned unchanged.
         */
        static int[] addTimes(int[] times, int[] oldTimes) {
            if (times == null || times.length == 0) {
                return oldTimes;
            }
            if (oldTimes == null || oldTimes.length == 0) {
                return times;
            }
            if (times.length != oldTimes.length) {
                return times;
            }
            for (int index = 0; index < times.length; index++) {
                times[index] += oldTimes[index];
            }
            return times;
        }
    }
}
