/*
 * Collects battery-life statistics behind a cloud-controlled switch and uploads them as OneTrack
 * events. The constructor watches two settings and, when the feature is on, posts MSG_INIT; doInit
 * then builds a BatteryLifePolicy and subscribes to screen, battery, power-mode and foreground
 * events, which are forwarded to that policy. Time-span callbacks run accounting at most once
 * every ten hours and, through MSG_IN_TIME_SPAN, upload per-power-mode battery life and
 * per-cluster CPU frequency residency. Init, disable and uploads all run as handler messages on
 * one looper, so they happen in the order they were posted.
 */
package com.miui.powerkeeper.batterylife;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.os.BatteryStatsImpl;
import com.google.gson.Gson;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.TimeSpan;
import com.miui.powerkeeper.batterylife.data.BatteryLife;
import com.miui.powerkeeper.batterylife.data.MyBatterySipper;
import com.miui.powerkeeper.batterylife.data.TimeInStateData;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.batterylife.systeminfo.CpuStatus;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.PowerLog;
import com.miui.powerkeeper.utils.Utils;
import com.xiaomi.onetrack.Configuration;
import com.xiaomi.onetrack.OneTrack;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The callbacks from time spans, screen, battery and BatteryStats all return early when mPolicy is
 * null, because the policy only exists between a handled MSG_INIT and a disable.
 */
public class BatteryLifeChecker implements TimeSpan.ITimeSpanNotifier,
        PowerKeeperInterface.IScreenChangedListener,
        PowerKeeperInterface.BatteryStatusListener,
        BatteryStatsImpl.BatteryCallback {
    private static final String TAG = "BL-" + BatteryLifeChecker.class.getSimpleName();

    /**
     * These message codes share the handler with the EventsAggregator codes, which onMessage also
     * switches on.
     */
    private static final int MSG_IN_TIME_SPAN = 0;
    private static final int MSG_INIT = 1;
    private static final int MSG_DISABLE = 2;
    /**
     * Set to this object by doInit and cleared by disable, so getInstance returns null while the
     * feature is off.
     */
    public static BatteryLifeChecker sInstance;
    /**
     * 10 * 3600 * 1000 = 36,000,000 ms, which is ten hours between accepted accountings.
     */
    private static final int MIN_ACCOUNT_INTERVAL = 10 * 3600 * 1000;
    private PowerKeeperInterface.ScreenChangedCallback mScreenChangedCallback;
    private PowerKeeperInterface.BatteryChangedCallback mBatteryChangedCallback;
    private Handler mHandler;
    private boolean mIsEnabled;
    private BatteryLifePolicy mPolicy;
    private Context mContext;
    /**
     * Wall-clock time of the last accepted inTimeSpan. Zero means none has happened since this
     * object was created, so the value does not survive a process restart.
     */
    private long mLastInTimeSpan = 0;
    /**
     * Holds one OneTrack client per app id, created lazily by track and reused for later events.
     */
    private HashMap<String, OneTrack> mOneTrackMap = new HashMap<String, OneTrack>();

    private static synchronized void setInstance(BatteryLifeChecker instance) {
        sInstance = instance;
    }

    public BatteryLifeChecker(Context context, Looper looper) {
        Log.d(TAG, "BatteryLifeChecker start.");
        mContext = context;
        // Every message, including those posted by the cloud observer, is handled on the given
        // looper, so doInit, disable and the uploads never overlap.
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                onMessage(msg);
            }
        };

        // Re-reads the switch whenever either cloud setting changes. It only posts MSG_INIT when
        // no policy exists yet, so repeated changes while enabled do not rebuild the policy.
        ContentObserver cloudObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                Log.d(TAG, "mCloudObserver onChange.");
                mIsEnabled = isFeatureEnabled();
                if (mIsEnabled) {
                    if (mPolicy != null) {
                        Log.d(TAG, "mCloudObserver feature has been init, just return.");
                        return;
                    }
                    mHandler.sendEmptyMessage(MSG_INIT);
                } else {
                    mHandler.sendEmptyMessage(MSG_DISABLE);
                }
            }
        };

        mContext.getContentResolver().registerContentObserver(SimpleSettings.Misc.getUriFor("battery_life_do_log"),
                false, cloudObserver);
        mContext.getContentResolver().registerContentObserver(SimpleSettings.Misc.getUriFor("battery_life_do_log_params"),
                false, cloudObserver);

        // Initial read. When the feature is off, nothing is posted and the checker waits for an
        // observer change or a dump "-fe".
        mIsEnabled = isFeatureEnabled();

        if (mIsEnabled) {
            mHandler.sendEmptyMessage(MSG_INIT);
        }
    }

    public static synchronized BatteryLifeChecker getInstance() {
        return sInstance;
    }

    /**
     * Leaves night mode directly on the caller's thread, whereas inTimeSpan enters night mode only
     * after the upload message has been handled.
     */
    @Override
    public void outTimeSpan() {
        Log.d(TAG, " outTimeSpan.");
        if (mPolicy == null) {
            return;
        }
        mPolicy.intoNight(false);
    }

    /**
     * Accounts and uploads at most once per MIN_ACCOUNT_INTERVAL.
     */
    @Override
    public void inTimeSpan() {
        Log.d(TAG, " inTimeSpan. ");
        if (mPolicy == null) {
            return;
        }

        if (mIsEnabled) {
            // Example: a first call at T records T and accounts. A call at T+3 h is rejected
            // because 10,800,000 < 36,000,000, and a call at T+11 h accounts again. The timestamp
            // is refreshed before accounting, so a false return from accounting still starts a new
            // ten-hour window.
            if (mLastInTimeSpan == 0) {
                mLastInTimeSpan = System.currentTimeMillis();
                Log.d(TAG, " inTimeSpan. First In");
            } else if (System.currentTimeMillis() - mLastInTimeSpan < MIN_ACCOUNT_INTERVAL) {
                Log.d(TAG, " inTimeSpan. interval is too short, maybe PowerKeeper restart.");
                return;
            }

            mLastInTimeSpan = System.currentTimeMillis();
            // Only a successful accounting posts the upload, and intoNight(true) waits until that
            // message runs.
            if (mPolicy.accounting()) {
                mHandler.sendEmptyMessage(MSG_IN_TIME_SPAN);
            }
        } else {
            Log.d(TAG, " inTimeSpan. discard because feature is not enabled.");
        }
    }

    @Override
    public void onRegistered(boolean batteryChanged) {
    }

    /**
     * Screen changes reach the policy only while the feature is enabled and the policy has been
     * built.
     */
    @Override
    public void onScreenChanged(boolean screenOn) {
        if (!mIsEnabled) {
            Log.d(TAG, "onScreenChanged, Feature is not enabled.");
            return;
        }
        Log.d(TAG, " onScreenChanged. screenOn = " + screenOn);

        if (mPolicy != null) {
            mPolicy.onScreenChanged(screenOn);
        }
    }

    @Override
    public void onBatteryChanged(int status, int health, int level, int temp, int plug,
                                 int scale) {
        if (!mIsEnabled) {
            Log.d(TAG, "onBatteryChanged, Feature is not enabled.");
            return;
        }
        Log.d(TAG, "onBatteryChanged, status = " + status
                + ", level = " + level
                + ", plug = " + plug
                + ", temp = " + temp
                + ", scale = " + scale);
        // The device counts as on battery only when nothing is plugged in and the status is known.
        boolean onBattery = plug == 0 && status != BatteryManager.BATTERY_STATUS_UNKNOWN;
        // For example, plug 0 with a charging-neutral discharging status gives true, while any
        // non-zero plug value gives false.
        if (mPolicy != null) {
            mPolicy.onBatteryChanged(onBattery);
        }
    }

    public void batterySendBroadcast(Intent intent) {

    }

    public void batteryNeedsCpuUpdate() {

    }

    public void batteryPowerChanged(boolean powerOn) {

    }

    /**
     * Passes the BatteryStats reset on to the policy so its cached statistics can be reset too.
     */
    public void batteryStatsReset() {
        Log.d(TAG, " batteryStatsReset.");
        if (mPolicy != null) {
            mPolicy.resetBatteryStats();
        }
    }

    /**
     * Does the same work as MSG_DISABLE, but synchronously on the caller's thread.
     */
    public void destory() {
        Log.d(TAG, " destory.");
        disable();
    }

    public void dump(PrintWriter printWriter, String[] args) {
        // "-fe" forces the feature on without the cloud and settings checks and posts MSG_INIT. It
        // returns before printing anything.
        if (args != null && args.length > 1 && args[1].equals("-fe")) {
            mIsEnabled = true;
            mHandler.sendEmptyMessage(MSG_INIT);
            return;
        }

        // While disabled, only "-cloud" prints the raw setting and device list; every other option
        // just reports that the feature is disabled.
        if (!mIsEnabled) {
            if (args != null && args.length > 1 && args[1].equals("-cloud")) {
                printWriter.println("feature is enabled: "
                        + SimpleSettings.Misc.getBoolean(mContext, "battery_life_do_log", false));
                printWriter.println("config devices: " +
                        CloudFunctionConfig.getFunctionParameters(mContext, "battery_life_do_log", "").trim());
            }
            printWriter.println("dump, Feature is not enabled.");
            Log.d(TAG, "dump, Feature is not enabled.");
            return;
        } else {
            // This covers the case where the feature is enabled but MSG_INIT has not been handled
            // yet.
            if (mPolicy == null) {
                printWriter.println("dump, Policy init is not finished.");
                Log.d(TAG, "dump, Policy init is not finished.");
                return;
            }
        }

        if (args != null && args.length > 1) {
            switch (args[1]) {
                case "-cloud":
                    printWriter.println("yunkong is enabled: "
                            + SimpleSettings.Misc.getBoolean(mContext, "battery_life_do_log", false));
                    printWriter.println("feature is enabled: " + mIsEnabled);
                    return;
                // Accounts immediately and posts the same upload message as inTimeSpan, skipping
                // the ten-hour interval check.
                case "-a":
                    if (mPolicy.accounting()) {
                        mHandler.sendEmptyMessage(MSG_IN_TIME_SPAN);
                    }
                    return;
                case "-e":
                    mPolicy.handleException();
                    return;
                // Reading index 5 of a two-element array throws ArrayIndexOutOfBoundsException, so
                // the second println never completes and the exception leaves dump.
                case "-f":
                    printWriter.println("make exception to restart.");
                    int[] tmp = new int[2];
                    printWriter.println("make exception to restart." + tmp[5]);
                    return;
                case "-help":
                case "-h":
                    printHelp(printWriter);
                    return;
                case "-cpu":
                    printWriter.println("cpuFreq: \n" + new Gson().toJson(getTimeInState()));
                    return;
                case "-top":
                case "-t":
                    printWriter.println(BLUtils.listToString(BSHelper.getTopApps(mContext, null)));
                    return;
                case "-u":
                    printWriter.println(BLUtils.listToString(BSHelper.getBatteryUsageList(mContext)));
                    return;
                case "-s":
                    printWriter.println(BLUtils.listToString(mPolicy.getTopAppsManager().getTmpTopAppsUsageList()));
                    return;
                case "-o":
                    printWriter.println(BLUtils.listToString(mPolicy.getTopAppsManager().getTopAppsOrigUsageList()));
                    return;
                case "-r":
                    // Deserializes the file at the policy's file path and prints it. Nothing is
                    // printed when readFile returns null.
                    BatteryData batteryData = (BatteryData) BLUtils.readFile(mPolicy.getFilePath());
                    if (batteryData != null) {
                        printWriter.println(batteryData.toString());
                    }
                    return;
                // Unknown options fall through to the full policy dump below.
                default:
                    break;
            }
        }

        printWriter.println("dump BatteryLifeChecker:");
        mPolicy.dump(printWriter);
    }

    private void onMessage(Message msg) {
        Log.d(TAG, " onMessage. what = " + msg.what);

        switch (msg.what) {
            case MSG_INIT:
                doInit();
                break;
            case MSG_IN_TIME_SPAN:
                uploadData();
                if (mPolicy != null) {
                    mPolicy.intoNight(true);
                }
                break;
            case MSG_DISABLE:
                disable();
                break;
            // arg1 carries the uid and arg2 == 1 marks it as entering the foreground. Only entries
            // reach the policy; exits are just logged.
            case EventsAggregator.COMMON_MSG_FOREGROUND_ACTIVITY_CHANGE:
                int foregroundUid = msg.arg1;
                boolean isForeground = false;
                if (msg.arg2 == 1) {
                    isForeground = true;
                }

                if (isForeground && mPolicy != null) {
                    mPolicy.onForegroundChanged(foregroundUid);
                }

                Log.d(TAG, " onMessage. Foreground uid = " + foregroundUid + ", isForeground = " + isForeground);
                break;

            case EventsAggregator.COMMON_MSG_POWER_MODE_CHANGED:
                int powerMode = msg.arg1;
                if (mPolicy != null) {
                    mPolicy.onPowerModeChanged(powerMode);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Publishes the instance and registers listeners before the policy exists. Any listener call
     * that lands before mPolicy is assigned is dropped by the null checks in the listener methods.
     * The policy is also handed to CrashHandler, and disable clears it there.
     */
    private void doInit() {
        setInstance(this);
        registerReceiver();
        mPolicy = new BatteryLifePolicy(mContext);
        CrashHandler.getInstance().setPolicy(mPolicy);
    }

    /**
     * Reverses doInit. Afterwards the uploads and listener methods return early because mPolicy is
     * null.
     */
    private void disable() {
        setInstance(null);
        unRegisterReceiver();
        mPolicy = null;
        CrashHandler.getInstance().setPolicy(null);
    }

    /**
     * The callbacks are built around mHandler, and the power-mode and foreground listeners receive
     * mHandler itself, so those events arrive in onMessage as COMMON_MSG codes. A non-null
     * callback field means registration already happened, so a second call returns without
     * registering again.
     */
    private void registerReceiver() {
        if (mScreenChangedCallback != null) {
            return;
        }
        mScreenChangedCallback = new PowerKeeperInterface.ScreenChangedCallback(mHandler, this);
        PowerKeeperManager.getInstance(mContext).registerScreenChangedListener(mScreenChangedCallback);

        if (mBatteryChangedCallback != null) {
            return;
        }

        mBatteryChangedCallback = new PowerKeeperInterface.BatteryChangedCallback(mHandler, this);
        PowerKeeperManager.getInstance(mContext).registerBatteryChangedListener(mBatteryChangedCallback);

        PowerKeeperManager.getInstance().getEventsAggregator().registerPowerModeListener(mHandler);
        PowerKeeperManager.getInstance().getEventsAggregator().registerForegroundActivityChangeListener(mHandler);
    }

    /**
     * A null screen callback means nothing is registered, so the method returns. Otherwise it
     * unregisters in the same order as registerReceiver and clears each callback's status.
     */
    private void unRegisterReceiver() {
        if (mScreenChangedCallback == null) {
            return;
        }

        PowerKeeperManager.getInstance(mContext).unregisterScreenChangedListener(mScreenChangedCallback);
        mScreenChangedCallback.clearStatus();
        mScreenChangedCallback = null;

        if (mBatteryChangedCallback == null) {
            return;
        }else{
            PowerKeeperManager.getInstance(mContext).unregisterBatteryChangedListener(mBatteryChangedCallback);
            mBatteryChangedCallback.clearStatus();
            mBatteryChangedCallback = null;
        }

        PowerKeeperManager.getInstance().getEventsAggregator().unregisterPowerModeListener(mHandler);
        PowerKeeperManager.getInstance().getEventsAggregator().unregisterForegroundActivityChangeListener(mHandler);
    }

    /**
     * Two gates must both pass. First, the cloud parameter must equal "all" (compared ignoring
     * case), or one of its semicolon-separated, trimmed entries must match this device through
     * BLUtils.isCurrentDevice. Second, the battery_life_do_log setting must be true, and it counts
     * as false when absent. Example: "a; b" splits into "a" and " b", and the second is trimmed to
     * "b" before matching.
     */
    private boolean isFeatureEnabled() {
        String config = CloudFunctionConfig.getFunctionParameters(mContext, "battery_life_do_log", "").trim();

        if (!config.equalsIgnoreCase("all")) {
            boolean inCloudControl = false;
            String[] cloudStrs = config.split(";");
            for (String cloudStr : cloudStrs) {
                if (BLUtils.isCurrentDevice(cloudStr.trim())) {
                    inCloudControl = true;
                    break;
                }
            }

            if (!inCloudControl) {
                return false;
            }
        }

        return SimpleSettings.Misc.getBoolean(mContext, "battery_life_do_log", false);
    }

    private void printHelp(PrintWriter printWriter) {

        printWriter.println("HELP: dumpsys activity service com.miui.powerkeeper/.powerchecker.PowerCheckerService batterylife ");
        printWriter.println("Usage:");
        printWriter.println("    -cloud: 云控配置信息");
        printWriter.println("    -a: 强制统计数据并打点上传");
        printWriter.println("    -e: 模拟调用异常处理函数");
        printWriter.println("    -f: 制造异常,触发app crash重启");
        printWriter.println("    -t, -top: 打印Top5 App信息");
        printWriter.println("    -r: 读取系统缓存序列化文件内容");
        printWriter.println("    -s: 获取两次usage缓存差值");
        printWriter.println("    -u: 读取系统BatteryStats UsageList");
        printWriter.println("");
        printWriter.println("    -h, -help: Show this help.");
    }

    private void uploadBatteryLife() {
        // Nothing is uploaded unless the user-experience and privacy check allows it.
        if (!Utils.isUserExperienceAndPrivacyAllowed(mContext)) {
            return;
        }
        if (mPolicy == null) {
            return;
        }
        BatteryData data = mPolicy.getData();

        // Only the newest entry of mEstimateBatteryLifeDQ is reported below. An empty queue means
        // there is no estimate yet.
        if (data.mEstimateBatteryLifeDQ.size() <= 0) {
            Log.d(TAG, " uploadData failed, data is null");
            return;
        }

        // Builds one map per top app. app_power is the sipper's delta power formatted with two
        // decimals in the default locale.
        List<Map<String, Object>> topAppsList = new ArrayList<>();
        List<MyBatterySipper> topAppsUsageList = mPolicy.getTopAppsManager().getTopAppsUsageList();
        for (MyBatterySipper sipper : topAppsUsageList) {
            Map<String, Object> mp = new ArrayMap<>();
            mp.put("package_name", BLUtils.getPackageForUid(mContext, sipper.getUid()));
            mp.put("app_name", BLUtils.getAppNameByUid(mContext, sipper.getUid()));
            mp.put("app_power", String.format(Locale.getDefault(), "%.2f", sipper.getDeltaPowerMah()));

            // 前台时长和功耗都有效时，上报前台时长、功耗与平均电流
            if (sipper.getForegroundTime() > 0 && sipper.getTotalPower() > 0) {
                mp.put("app_fg_time", sipper.getForegroundTime());
                mp.put("app_fg_total_power", String.format(Locale.getDefault(), "%.2f", sipper.getTotalPower()));
                // The average current is total power × 3,600,000 / foreground time. For example,
                // total power 5 and foreground time 1,800,000 give 5 × 3,600,000 / 1,800,000 =
                // 10.00.
                mp.put("app_fg_avg_current", String.format(Locale.getDefault(), "%.2f",
                        sipper.getTotalPower() * 3600 * 1000 / sipper.getForegroundTime()));
            }
            topAppsList.add(mp);
        }


        List<Map<String, Object>> reservedList = new ArrayList<>();
        String ssid = BLUtils.getWifiSSID(mContext);
        // The reserved list gets its single placeholder map only when the current Wi-Fi SSID
        // contains the substring checked here; otherwise an empty list is sent.
        if (ssid != null && ssid.contains("LabNet-Example")) {
            reservedList.add(getReservedData());
        }

        BatteryLife.FluctuatingState f = mPolicy.getFluctuatingState();
        // Six slots keyed 0 to 5 are appended in order, so each key equals its index and
        // valueAt(powerMode) finds that mode's map. Each mode therefore yields at most one event.
        SparseArray<Map<String, Object>> ma = new SparseArray<>();

        for (int i = 0; i < 6; ++i) {
            ma.append(i, null);
        }


        // Each Data entry fills its mode's map. For life and duration, indices 0, 1 and 3 are
        // screen on, screen off and screen off at night; life index 4 is the comprehensive value.
        // Appending a key that already exists replaces its null placeholder.
        for (BatteryLife.Data d : data.mEstimateBatteryLifeDQ.getLast().dataList) {
            Map<String, Object> map = ma.valueAt(d.powerMode);

            if (map == null) {
                map = new ArrayMap<>();
                ma.append(d.powerMode, map);
            }

            map.put("battery_life_screen_on", d.life[0]);
            map.put("battery_life_screen_off", d.life[1]);
            map.put("battery_life_screen_off_at_night", d.life[3]);
            map.put("battery_life_comprehensive", d.life[4]);

            map.put("power_mode", d.powerMode);

            map.put("battery_life_screen_on_duration", d.duration[0]);
            map.put("battery_life_screen_off_duration", d.duration[1]);
            map.put("battery_life_screen_off_at_night_duration", d.duration[3]);
            map.put("battery_capacity", (int) mPolicy.getTotalBatteryCap());

            if (BLUtils.isFlagSupport(BLUtils.FLAG_HISTORYICAL)) {
                // 当前统计时间波动程度
                map.put("comp_fluctuating_state", f.fluctuatingStateComp[d.powerMode]);
                map.put("off_fluctuating_state", f.fluctuatingStateOff[d.powerMode]);
                map.put("on_fluctuating_state", f.fluctuatingStateOn[d.powerMode]);
            }

            // Top apps and the reserved list are attached only to the power-mode 2 event.
            if (d.powerMode == 2) {
                map.put("top_apps", topAppsList);
                // 保留参数，预留以后用
                map.put("reserved", reservedList);
            }
        }


        if (BLUtils.isFlagSupport(BLUtils.FLAG_HISTORYICAL)) {
            // Historical averages merge into the same per-mode maps. A mode with no current
            // estimate gets a new map holding only power_mode and the historical fields.
            for (BatteryLife.Data d : mPolicy.getHistoricalAverage().dataList) {
                Map<String, Object> map = ma.valueAt(d.powerMode);

                if (map == null) {
                    map = new ArrayMap<>();
                    ma.append(d.powerMode, map);

                    map.put("power_mode", d.powerMode);
                }

                map.put("historical_average_screen_on", d.life[0]);
                map.put("historical_average_screen_off", d.life[1]);
                map.put("historical_average_comprehensive", d.life[4]);

            }
        }

        // A slot that is still null had no data for that mode, so it sends no event.
        for (int i = 0; i < 6; ++i) {
            if (ma.valueAt(i) != null) {
                track(mContext, "<ONETRACK_APP_ID>", "battery_life", ma.valueAt(i));
            }
        }

        Log.d(TAG, "uploadBatteryLife success.");
    }

    private void uploadCpuFreq() {
        if (!Utils.isUserExperienceAndPrivacyAllowed(mContext)) {
            return;
        }
        if (mPolicy == null) {
            return;
        }
        // Sends one cpu_freq_state event per cluster entry, then calls resetTimeInState on the
        // policy after all of them have been tracked.
        SparseArray<Map<String, Object>> sparseArray = getTimeInState();

        for (int i = 0; i < sparseArray.size(); ++i) {
            track(mContext, "<ONETRACK_APP_ID>", "cpu_freq_state", sparseArray.valueAt(i));
        }
        Log.d(TAG, "uploadCpuFreq success.");
        mPolicy.resetTimeInState();
    }

    private void uploadData() {
        // Called from MSG_IN_TIME_SPAN. Both checks are repeated here because the feature may have
        // been disabled after the message was posted. Each of the two uploads also applies its own
        // privacy check.
        if (!mIsEnabled) {
            Log.d(TAG, "uploadData, Feature is not enabled.");
            return;
        }
        if (mPolicy == null) {
            Log.d(TAG, "uploadData, Policy init is not finished.");
            return;
        }

        Log.d(TAG, "Do uploadData.");
        uploadBatteryLife();
        uploadCpuFreq();
    }

    /**
     * The placeholder map has exactly one entry, "null" mapped to "null".
     */
    private Map<String, Object> getReservedData() {
        Map<String, Object> map = new ArrayMap<>();
        map.put("null", "null");
        return map;
    }

    /**
     * Compares the current per-cluster time_in_state text with the snapshot held by the policy.
     * Each text has one "frequency time" pair per line, and lines are paired by position. A
     * cluster is skipped when either snapshot is missing or their line counts differ. Example: now
     * "1800000 500" and last "1800000 200" give freq "1800000" and time
     * numberStringSubtract("500", "200"). The index only grows for clusters that are emitted, so
     * keys run 0..k-1 without gaps.
     */
    private SparseArray<Map<String, Object>> getTimeInState() {
        SparseArray<Map<String, Object>> appObject = new SparseArray<>();
        TimeInStateData cData = new TimeInStateData();
        cData.time = System.currentTimeMillis();
        cData.mTimeInStateMap = CpuStatus.getTimeInStateMap();
        int index = 0;

        TimeInStateData lData = mPolicy.getLastTimeInState();
        String[] clusterStr = CpuStatus.getCpuCluster();
        // Without a cluster list the result is empty and no CPU events are sent.
        if (clusterStr == null) {
            return appObject;
        }

        for (String cluster : clusterStr) {
            if (!TextUtils.isEmpty(cluster)) {
                Map<String, Object> map = new ArrayMap<>();
                map.put("time_in_state_cluster", cluster);
                // The duration is the wall-clock gap since the policy's last snapshot, in
                // System.currentTimeMillis units.
                map.put("time_in_state_duration", cData.time - lData.time);

                String lastStr = lData.mTimeInStateMap.get(cluster);
                String[] l = null;
                String[] n = null;

                if (lastStr != null) {
                    l = lastStr.split("\n");
                }

                String nowStr = cData.mTimeInStateMap.get(cluster);
                if (nowStr != null) {
                    n = nowStr.split("\n");
                }

                if (n == null || l == null || n.length != l.length) {
                    continue;
                }
                List<Map<String, Object>> list = new ArrayList<>();

                for (int i = 0; i < n.length; ++i) {
                    Map<String, Object> mp = new ArrayMap<>();
                    String freq = n[i].split("\\s+")[0].trim();
                    long timeState = BLUtils.numberStringSubtract(n[i].split("\\s+")[1], l[i].split("\\s+")[1]);
                    mp.put("freq", freq);
                    mp.put("time", timeState);

                    list.add(mp);
                }

                map.put("time_in_state", list);
                appObject.append(index++, map);
            }
        }

        return appObject;
    }

    /**
     * Creates a OneTrack client the first time an app id is seen, configured for app mode with the
     * PowerKeeper channel and automatic activity tracking. Later calls reuse it, and both branches
     * send the event. Params are logged only when verbose logging is on.
     */
    public void track(Context context, String APPID, String eventName, Map<String, Object> params) {
        OneTrack oneTrack;
        if (mOneTrackMap.containsKey(APPID)) {
            oneTrack = mOneTrackMap.get(APPID);

            if (oneTrack != null) {
                if (PowerLog.V) {
                    PowerLog.v(TAG, "Exist track, APPID:" + APPID + ", eventName:" + eventName + " params:" + params.toString());
                }
                oneTrack.track(eventName, params);
            }
        } else {
            oneTrack = OneTrack.createInstance(context.getApplicationContext(),
                    new Configuration.Builder()
                            .setAppId(APPID)
                            .setChannel("com.miui.powerkeeper")
                            .setMode(OneTrack.Mode.APP)
                            .setAutoTrackActivityAction(true)
                            .build());

            mOneTrackMap.put(APPID, oneTrack);
            if (PowerLog.V) {
                PowerLog.v(TAG, "New track, APPID:" + APPID + ", eventName:" + eventName + " params:" + params.toString());
            }
            oneTrack.track(eventName, params);
        }
    }
}
