/*
 * Tracks CPU time per uid, split into three core tiers (lit, big, sup), and credits each sampled
 * increase to the screen-on/off and foreground/background state the uid held before the sample.
 * Every twelve hours of non-charging time it uploads a JSON summary of background usage and starts
 * over. The constructor picks one of two sampling modes from Build values, and on other devices it
 * stops early and registers nothing. Walt mode parses a proc file of per-uid core times. Bpf mode
 * turns per-frequency times from the batterystats service into capacity-normalised core times. A
 * broadcast receiver and a process observer update screenOn, mCharging and mFgAppUidList, then
 * queue MSG_UPDATE on a background-thread handler, which samples first and recomputes states
 * second, so each diff lands in the previous state's bucket; mPackageMap and mFgAppUidList are
 * each locked on themselves.
 */
package com.miui.powerkeeper.millet;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IProcessObserver;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.Slog;

import com.android.internal.app.IBatteryStats;
import com.android.internal.os.BackgroundThread;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.batterylife.systeminfo.CpuStatus;
import com.miui.powerkeeper.provider.UserConfigureHelper;
import com.miui.powerkeeper.tracker.TrackerManager;
import com.miui.powerkeeper.utils.PackageUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountUidCpuRuntime {

    private final String TAG = "CountUidCpuRuntime";
    // Not final, so that a test off the device can point it at its own file.
    private static String PKG_RUNTIME_INFO_TOTAL_USAGE_PATH = "/proc/package/pkg/show_all";
    private static final String CPU_CAPACITY_PATH_PREFIX = "/sys/devices/system/cpu/cpu";

    /**
     * When true, the sampling paths log each parsed field, each per-uid diff with its wall-clock
     * delta, and each item after a Bpf sample.
     */
    private boolean DEBUG = false;
    /**
     * state
     */
    private boolean isSupportWaltMode = false;
    /**
     * Set only in initCpuStatisticsMode, and only when Walt mode was not chosen, so at most one of
     * the two flags is true; sampling and the observer branch on them.
     */
    private boolean isSupportBpfMode = false;

    /**
     * msg
     */
    private static final int MSG_UPDATE = 1;
    /**
     * Handled exactly like MSG_UPDATE; each site that queues a fresh update first removes pending
     * messages of both kinds, so updates don't pile up.
     */
    private static final int MSG_DELAY_UPDATE = 2;
    /**
     * After uploading, the handler resets delayTime to a full DELTA_TIME and re-arms the alarm.
     */
    private static final int MSG_UPLOAD = 3;

    /**
     * Process-wide cluster description used only in Bpf mode: cpuFreqs is the flat frequency table
     * from batterystats, and the other arrays are indexed by cluster, sized by initCpuCoreInfo and
     * filled by identifyCpuCoreInfo and getCpuCapacity.
     */
    private static class CpuCoreInfo {
        private static int coreNum;    // CpuCoreNum
        private static long[] cpuFreqs; // freq array
        /**
         * Each entry is the last, highest value of that cluster's run in cpuFreqs; cycles are
         * divided by it to give time at full speed.
         */
        private static long[] cpuCoreMaxFreq; // MaxFreq arry
        /**
         * Count of consecutive cpuFreqs entries owned by each cluster; after identifyCpuCoreInfo
         * the counts add up to cpuFreqs.length.
         */
        private static int[] cpuCoreAvailableLength; // available length array
        /**
         * Read from the cpu_capacity file of each cluster's cpu and scaled by 1/1024 during
         * normalisation.
         */
        private static int[] cpuCapacity; //  Capacity
    }

    /**
     * Holds either an absolute reading or the difference of two readings, so a field can be
     * negative when a reading is lower than the previous one.
     */
    public class CoreTimeInfo {
        long litCoreTime = 0;
        long bigCoreTime = 0;
        long supCoreTime = 0;

        public void addDiff(CoreTimeInfo diff) {
            litCoreTime += diff.litCoreTime;
            bigCoreTime += diff.bigCoreTime;
            supCoreTime += diff.supCoreTime;
        }

        CoreTimeInfo() {
        }

        /**
         * Index 0, 1, 2 map to lit, big, sup, the order cyclesToNormalCoreTimes fills; a null
         * array, as that method returns on a cluster-count mismatch, leaves all three at zero.
         */
        CoreTimeInfo(long[] initCoreTime) {
            if (initCoreTime != null) {
                litCoreTime = initCoreTime[0];
                bigCoreTime = initCoreTime[1];
                supCoreTime = initCoreTime[2];
            }
        }

        /**
         * An all-zero diff fails this check, and addDiffToUidCpuRuntimeInfo then credits neither
         * CPU time nor wall-clock time for that interval.
         */
        public boolean checkNeedAdd() {
            return (litCoreTime != 0 || bigCoreTime != 0 || supCoreTime != 0);
        }

        public long getTotalCoreTime() {
            return (litCoreTime + bigCoreTime + supCoreTime);
        }

        @Override
        public String toString() {
            return "[" + litCoreTime + ", " + bigCoreTime + ", "
                    + supCoreTime + "]";
        }
    }

    /**
     * lastState on each item holds one of these between samples; addDiffToUidCpuRuntimeInfo files
     * the next diff under it and drops it for NOT_RUN and CHARGING.
     */
    enum UidState {
        NOT_RUN,           // not running

        SCREEN_ON_IN_FG,   // screen on in fg
        SCREEN_ON_IN_BG,   // screen on in bg

        SCREEN_OFF_IN_FG,  // screen off in fg
        SCREEN_OFF_IN_BG,  // screen off in bg
        CHARGING           // charging
    }

    /**
     * Per-uid accumulator stored in mPackageMap under its uid. For each of the four screen/fg-bg
     * buckets, the *TotalRuntime field sums all three tiers of each credited diff, the *CoreTime
     * field keeps them per tier, and the *Time field adds wall-clock milliseconds between samples.
     */
    private class UidCpuRuntimeInfo {
        int uid = -1;
        /**
         * Holds isCurCpuRuntimeInclude from the previous sample; when false the next diff is not
         * credited, but lastCoreTime still moves forward, so that interval is dropped rather than
         * carried over.
         */
        boolean isInclue = true;    // calc this uid stat
        String pkgName = null; // package name
        /**
         * -1 until resolved, then 1 for a system app and 0 otherwise; the sampling paths fill it
         * in lazily while it is still -1.
         */
        int systemApp = -1;

        long onBgTotalRuntime = 0; // ScreenOnBackgroundTotalRuntime
        long onFgTotalRuntime = 0; // ScreenOnForegroundTotalRuntime

        long offBgTotalRuntime = 0;  // ScreenOffBgTotalRuntime
        long offFgTotalRuntime = 0;  // ScreenOffFgTotalRuntime

        CoreTimeInfo onFgCoreTime = new CoreTimeInfo(); // ScreenOnForgroundCoreTime
        CoreTimeInfo onBgCoreTime = new CoreTimeInfo(); // ScreenOnBackgroudCoreTime

        CoreTimeInfo offFgCoreTime = new CoreTimeInfo(); //  OffForgroudCoreTime
        CoreTimeInfo offBgCoreTime = new CoreTimeInfo(); // OffBackgroudCoreTime

        long onFgTime = 0;          // OnFgTime
        long offFgTime = 0;         // off State in FG
        long onBgTime = 0;          // On State in BG
        long offBgTime = 0;         //off State in BG

        UidState lastState = UidState.NOT_RUN;
        /**
         * System.currentTimeMillis at the last sample, subtracted from the current time to give
         * the wall-clock part of the next credit.
         */
        long lastTime = 0;
        /**
         * Absolute reading from the previous sample; the next diff is taken against it.
         */
        CoreTimeInfo lastCoreTime = new CoreTimeInfo();

        CoreTimeInfo initCoreTime = new CoreTimeInfo();

        @Override
        public String toString() {
            return "uid=" + uid + " pkgName=" + pkgName + " isSystemApp=" + systemApp
                    + " offBgTime=" + offBgTime
                    + " offBgCoreTime=" + offBgCoreTime.toString();
        }
    }

    private final int SYSTEM_SERVICE_UID = 1000; // system uid
    /**
     * When a tracked uid has this package name, its foreground changes are ignored entirely: it is
     * never marked foreground and no update is queued.
     */
    private final String HOME_APPNAME = "com.miui.home"; // MIUI HOME APP name

    private Context mContext; // context

    /**
     * Puts, removes and iteration synchronize on the map itself; the upload clears it, so it only
     * holds uids seen in the current period.
     */
    private Map<Integer, UidCpuRuntimeInfo> mPackageMap = new HashMap<>(); // Map

    /**
     * Maps a uid to the pids that reported foreground activities while the screen was on; a
     * present key is what updateUidState treats as foreground.
     */
    private Map<Integer, List<Integer>> mFgAppUidList = new HashMap<>(); // FgAppList
    /**
     * Uids of packages from UserConfigureHelper.getNoRestrictApps, refreshed before each sample;
     * these uids are kept out of mPackageMap in both modes.
     */
    private List<Integer> mNoRestrictAppUids = new ArrayList<>();

    /**
     * Build.DEVICE values for which Walt mode is tried; Build.HARDWARE must also match.
     */
    private List<String> mSupportWaltWayDeviceList = new ArrayList<>(Arrays.asList("liuqin", "pipa",
            "thor", "cupid", "yudi", "babylon", "shennong", "houji", "sheng", "aurora", "ruyi", "fuxi"));
    /**
     * Build.DEVICE values for Bpf mode, which is tried only when Walt mode was not chosen.
     */
    private List<String> mSupportBpfWayDeviceList = new ArrayList<>(Arrays.asList("yuechu", "dizi",
            "uke", "muyu"));

    private PackageManager mPackageManager = null; // PackageManager
    private ActivityManager mActivityManager = null;

    private IProcessObserver mProcessObserver = null; // ProcessList observer

    private Handler mHandler = null; /// Handler
    private IBatteryStats mIBatteryStats = null;
    private boolean screenOn = true;// current screen state
    private boolean mCharging = false; //  charging state

    /**
     * Milliseconds still to wait before the next upload alarm. Example: armed with 12h, power
     * connected 5h later, cancelAlarm leaves 7h, and unplugging re-arms 7h ahead, so time spent
     * charging doesn't count toward the period.
     */
    private long delayTime = -1;
    /**
     * elapsedRealtime when startAlarm last ran; cancelAlarm subtracts it to find how much of
     * delayTime was used.
     */
    private long mLastStart = -1;
    private final String ALARM_ACTION = "millet_cpuruntime";
    private long DELTA_TIME = 43200000; // 12hours

    /**
     * The mode must be chosen before identifyCpuCoreInfo, which needs cpuFreqs and the arrays
     * initCpuCoreInfo sizes. The process observer is registered after initHandler because its
     * callbacks post to mHandler.
     */
    public CountUidCpuRuntime(Context context) {
        mContext = context;

        // On devices with neither mode, no receiver, handler, observer or alarm is set up, so the
        // object does nothing.
        if (!initCpuStatisticsMode()) return;

        // Splits the flat frequency table into clusters; only Bpf sampling uses the result.
        if (supportBpfMode()) identifyCpuCoreInfo();
        mPackageManager = mContext.getPackageManager();
        mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // The receiver registers itself with the context in its constructor, so no field keeps the
        // instance.
        new MyBroadcastReceiver();

        initHandler();
        initProcessObserver();

        // First sample three seconds after construction.
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE), 3000);

        // The first upload is armed a full twelve hours out.
        delayTime = DELTA_TIME;
        startAlarm();
    }

    /**
     * Registered without a handler, so onReceive runs on the context's main thread, while queued
     * samples run on the background-thread handler.
     */
    public class MyBroadcastReceiver extends BroadcastReceiver {
        public MyBroadcastReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(ALARM_ACTION);
            filter.addAction(Intent.ACTION_POWER_CONNECTED);
            filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            mContext.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                screenOn = true;
                // Pending updates are dropped and one sample runs right away; the interval up to
                // now is credited to each uid's recorded screen-off state before updateUidState
                // applies screenOn.
                mHandler.removeMessages(MSG_UPDATE);
                mHandler.removeMessages(MSG_DELAY_UPDATE);
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE)); // immediately condition screen on
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                screenOn = false;
                mHandler.removeMessages(MSG_UPDATE);
                mHandler.removeMessages(MSG_DELAY_UPDATE);
                mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_UPDATE), 6000); // delay 6s condition screen off
            } else if (ALARM_ACTION.equals(action)) {
                mHandler.sendMessage(mHandler.obtainMessage(MSG_UPLOAD));
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                // Pauses the upload countdown, then samples synchronously on this thread while
                // mCharging is still false, so time up to plugging in is credited to the
                // pre-charging state. Afterwards every running tracked uid becomes CHARGING and
                // its later diffs are dropped.
                cancelAlarm();
                updateUidCpuRuntimeInfo();
                mCharging = true;
                updateUidState();
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                // Re-arms with the remaining delayTime. The sample runs while uids are still
                // CHARGING, so the charging interval is dropped, then states are recomputed with
                // mCharging false.
                startAlarm();
                updateUidCpuRuntimeInfo();
                mCharging = false;
                updateUidState();
            }
        }
    }

    /**
     * Builds the same PendingIntent as startAlarm (same action, request code 0), so it cancels
     * that pending alarm.
     */
    private void cancelAlarm() {
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_ACTION);
        PendingIntent it = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.cancel(it);
        // If delayTime reaches zero or less, the next startAlarm sets a trigger time at or before
        // now, and AlarmManager fires such alarms right away.
        delayTime -= (SystemClock.elapsedRealtime() - mLastStart);
    }

    /**
     * ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device; reusing the same
     * PendingIntent replaces any earlier alarm instead of adding a second one.
     */
    private void startAlarm() {
        mLastStart = SystemClock.elapsedRealtime();
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_ACTION);
        PendingIntent it = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayTime, it);
    }

    private void initProcessObserver() {
        mProcessObserver = new IProcessObserver.Stub() {
            // 手机的前台Activity 变化
            public void onForegroundActivitiesChanged(int pid, int uid,
                                                      boolean foregroundActivities) {
                // In Bpf mode, app uids enter mPackageMap here, because Bpf sampling only walks
                // uids already in the map; Walt mode adds uids from the proc file instead.
                if (supportBpfMode() && uid != SYSTEM_SERVICE_UID) {
                    if (!mPackageMap.containsKey(uid)
                            && !mNoRestrictAppUids.contains(uid)) {
                        if (MilletUtils.isAppUid(uid)) {
                            UidCpuRuntimeInfo item = new UidCpuRuntimeInfo();
                            item.uid = uid;
                            String pkgName = MilletUidObserver.getPkgNameByUid(uid);
                            // With no package name the whole callback returns, so this event also
                            // skips the foreground bookkeeping below.
                            if (pkgName == null) {
                                return;
                            }
                            item.pkgName = pkgName;
                            item.systemApp = MilletUtils.isSystemApp(mContext, uid) ? 1 : 0;
                            synchronized (mPackageMap) {
                                mPackageMap.put(uid, item);
                            }
                        }
                    }
                }
                // Foreground changes while the screen is off are ignored, so the list only
                // reflects screen-on activity.
                if (screenOn && ((!mPackageMap.containsKey(uid)) || (!mPackageMap.get(uid).pkgName.equals(HOME_APPNAME)))) {
                    if (foregroundActivities) {
                        synchronized (mFgAppUidList) {
                            List<Integer> pidList = mFgAppUidList.get(uid);
                            if (pidList == null) {
                                pidList = new ArrayList<>();
                                mFgAppUidList.put(uid, pidList);
                            }
                            // Each foreground report appends its pid, even when that pid is
                            // already listed.
                            pidList.add(pid);
                        }
                    } else {
                        synchronized (mFgAppUidList) {
                            // Losing foreground activities drops the uid with all its pids in one
                            // step.
                            mFgAppUidList.remove(uid);
                        }
                    }

                    // An immediate sample credits the time before this change to the old state,
                    // then recomputes states from the updated list.
                    mHandler.removeMessages(MSG_UPDATE);
                    mHandler.removeMessages(MSG_DELAY_UPDATE);
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE)); // 屏蔽HOME
                }
            }

            // Runs whatever the screen state is; a sample is queued only when the uid's last
            // listed pid dies and the uid stops counting as foreground.
            public void onProcessDied(int pid, int uid) {
                synchronized (mFgAppUidList) {
                    List<Integer> pidList = mFgAppUidList.get(uid);
                    if (pidList != null) {
                        // Integer.valueOf selects List.remove(Object), so the pid value is removed
                        // rather than the element at index pid.
                        pidList.remove(Integer.valueOf(pid));
                        if (pidList.size() == 0) {
                            mFgAppUidList.remove(uid);
                            mHandler.removeMessages(MSG_UPDATE);
                            mHandler.removeMessages(MSG_DELAY_UPDATE);
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE));
                        }
                    }
                }
            }

            @Override
            public void onForegroundServicesChanged(int pid, int uid, int fgServiceTypes) {
            }

            @Override
            public void onProcessStarted(int pid, int processUid, int packageUid,
                                         String packageName, String processName) {
            }
        };
        try {
            // If registration fails the exception is only logged, and mFgAppUidList is then not
            // updated by this observer.
            ActivityManager.getService().registerProcessObserver(mProcessObserver);
        } catch (RemoteException e) {
            Slog.i(TAG, "registerProcessObserver exception: " + e.getMessage());
        }
    }

    /**
     * Walt mode needs both the hardware and device checks to pass. Bpf mode needs the device
     * check, a frequency table from batterystats, and one capacity per cluster.
     */
    private boolean initCpuStatisticsMode() {
        String platform = Build.HARDWARE;
        Slog.w(TAG, "platform=" + platform);
        // String.matches needs the whole HARDWARE value to match the pattern, not just contain it.
        if (platform.matches("qcom") && mSupportWaltWayDeviceList.contains(Build.DEVICE)) {
            isSupportWaltMode = true;
        }
        if (!isSupportWaltMode && mSupportBpfWayDeviceList.contains(Build.DEVICE)) {
            CpuCoreInfo.cpuFreqs = getCpuFreqs();
            if (CpuCoreInfo.cpuFreqs != null && initCpuCoreInfo()) {
                isSupportBpfMode = true;
            }
        }
        if (isSupportWaltMode || isSupportBpfMode) {
            Slog.i(TAG, isSupportWaltMode ? "Walt Mode" : "Bpf Mode");
            return true;
        } else {
            Slog.w(TAG, "not support cpu statistics");
            return false;
        }
    }

    private void initHandler() {
        // All handler work runs one message at a time on the shared BackgroundThread looper.
        mHandler = new Handler(BackgroundThread.getHandler().getLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_UPDATE:
                        updateUidCpuRuntimeInfo();
                        break;
                    case MSG_DELAY_UPDATE:
                        updateUidCpuRuntimeInfo();
                        break;
                    case MSG_UPLOAD:
                        dealMessageUpload();
                        delayTime = DELTA_TIME;
                        startAlarm();
                        break;
                }
            }
        };

    }

    /**
     * Divides each cluster's cycles by its max frequency, giving time at full speed, then scales
     * by capacity/1024. Example: 2,000,000 cycles, max 1,000,000, capacity 512 gives 2 x 0.5 = 1.
     * With more than three clusters the first goes to lit, the last to sup and the middle ones are
     * summed into big; with three or fewer, cluster i maps to slot i.
     */
    private long[] cyclesToNormalCoreTimes(long[] cycles) {
        // Null when the cycle count differs from the capacity count, including when
        // freqTimesToCycles returned null; the CoreTimeInfo built from it then stays all zero.
        if (cycles == null || cycles.length != CpuCoreInfo.cpuCapacity.length) return null;

        long[] coreTimes = new long[3];
        for (int i = 0; i < cycles.length; i++) {
            if (cycles.length > 3) {
                if (i == 0 || i == cycles.length - 1) {
                    coreTimes[i == 0 ? 0 : 2] = (long) (((double) cycles[i] / CpuCoreInfo.cpuCoreMaxFreq[i]) * (CpuCoreInfo.cpuCapacity[i] / 1024.00));
                } else {
                    coreTimes[1] += (long) (((double) cycles[i] / CpuCoreInfo.cpuCoreMaxFreq[i]) * (CpuCoreInfo.cpuCapacity[i] / 1024.00));
                }
            } else {
                coreTimes[i] = (long) (((double) cycles[i] / CpuCoreInfo.cpuCoreMaxFreq[i]) * (CpuCoreInfo.cpuCapacity[i] / 1024.00));
            }
        }
        return coreTimes;
    }

    /**
     * cpuFreqs lists every cluster's frequencies back to back, and cluster i owns the run that
     * starts at the sum of earlier lengths. Example: lengths [3,2] give cluster 1 indexes 3 and 4,
     * so cycles[1] = t3*f3 + t4*f4.
     */
    private long[] freqTimesToCycles(long freqTimes[]) {
        // Null when the uid's time array and the frequency table differ in length.
        if (freqTimes == null || CpuCoreInfo.cpuFreqs == null || CpuCoreInfo.cpuFreqs.length != freqTimes.length) {
            return null;
        }
        long[] cycles = new long[CpuCoreInfo.coreNum];
        for (int i = 0; i < CpuCoreInfo.coreNum; i++) {
            int start = 0;
            for (int j = 0; j < i; j++) {
                start += CpuCoreInfo.cpuCoreAvailableLength[j];
            }
            int end = 0;
            for (int j = 0; j <= i; j++) {
                end += CpuCoreInfo.cpuCoreAvailableLength[j];
            }
            for (int j = start; j < end; j++) {
                cycles[i] += freqTimes[j] * CpuCoreInfo.cpuFreqs[j];
            }
        }
        return cycles;
    }

    private long[] getCpuFreqs() {
        // The batterystats binder is looked up once and cached in mIBatteryStats for later per-uid
        // calls.
        if (mIBatteryStats == null) {
            mIBatteryStats = IBatteryStats.Stub.asInterface(ServiceManager.getService("batterystats"));
        }
        try {
            if (mIBatteryStats == null) return null;
            // getCpuFreqs is gone from IBatteryStats after Android 11, so it is called by name.
            long[] mCpuFreqs = (long[]) IBatteryStats.class.getMethod("getCpuFreqs").invoke(mIBatteryStats);
            return mCpuFreqs;
        } catch (ReflectiveOperationException e) {
            Slog.i(TAG, "getCpuFreqs exception: " + e.getMessage());
        }
        return null;
    }

    private long[] getCpuFreqTimes(int uid) {
        try {
            if (mIBatteryStats == null) {
                mIBatteryStats = IBatteryStats.Stub.asInterface(ServiceManager.getService("batterystats"));
            }
            if (mIBatteryStats == null) return null;
            // Looked up by name like getCpuFreqs; a null result makes the Bpf sample remove this
            // uid from mPackageMap.
            return (long[]) IBatteryStats.class.getMethod("getCpuFreqTime", int.class).invoke(mIBatteryStats, uid);
        } catch (ReflectiveOperationException e) {
            Slog.i(TAG, "getCpuFreqTimes exception: " + e.getMessage());
        }
        return null;
    }

    /**
     * For each cluster entry, the last character of its string is taken as a cpu number, and that
     * cpu's cpu_capacity file is read.
     */
    private int[] getCpuCapacity(String[] cpuCluster) {
        BufferedReader reader = null;
        int[] cpuCapacity = new int[cpuCluster.length];
        for (int i = 0; i < cpuCluster.length; i++) {
            try {
                File file = new File("/sys/devices/system/cpu/cpu" + cpuCluster[i].charAt(cpuCluster[i].length() - 1) + "/cpu_capacity");
                // One missing file makes the whole result null, so initCpuCoreInfo fails and Bpf
                // mode stays off.
                if (!file.exists()) {
                    Slog.i(TAG, "file not exist");
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
                String line;
                // The last line read wins; a parse error is only logged and leaves that cluster's
                // capacity at 0, which zeroes its normalised time.
                while ((line = reader.readLine()) != null) {
                    cpuCapacity[i] = Integer.parseInt(line.trim());
                }
            } catch (Exception e) {
                Slog.i(TAG, "get Cpu Capacity Err " + e);
            } finally {
                try {
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                    Slog.i(TAG, "BufferedReader close erro" + e);
                }
            }
        }
        return cpuCapacity;
    }


    /**
     * Finds cluster boundaries where the frequency table drops, since each cluster's run ascends.
     * Example: [300,600,900,400,800] gives lengths [3,2] and max frequencies [900,800].
     */
    private void identifyCpuCoreInfo() {
        int start = 0;
        int count = 0;
        for (int i = 1; i < CpuCoreInfo.cpuFreqs.length; i++) {
            if (CpuCoreInfo.cpuFreqs[i] < CpuCoreInfo.cpuFreqs[i - 1]) {
                if (count < CpuCoreInfo.coreNum) {
                    CpuCoreInfo.cpuCoreAvailableLength[count] = i - start;
                    CpuCoreInfo.cpuCoreMaxFreq[count] = CpuCoreInfo.cpuFreqs[i - 1];
                    count++;
                    start = i;
                }
            }
        }

        // The last run extends to the end of the table, and its final entry is taken as that
        // cluster's max.
        CpuCoreInfo.cpuCoreAvailableLength[count] = CpuCoreInfo.cpuFreqs.length - start;
        CpuCoreInfo.cpuCoreMaxFreq[count] = CpuCoreInfo.cpuFreqs[CpuCoreInfo.cpuFreqs.length - 1];
        Slog.i(TAG, "CpuFreqs=" + Arrays.toString(CpuCoreInfo.cpuFreqs)
                + " cpuCoreAvailableLength=" + Arrays.toString(CpuCoreInfo.cpuCoreAvailableLength)
                + " CpuCoreInfo.cpuCoreMaxFreq=" + Arrays.toString(CpuCoreInfo.cpuCoreMaxFreq));

        return;
    }

    /**
     * Sizes the per-cluster arrays from the cluster list and reads capacities; it succeeds only
     * when one capacity is present for each cluster.
     */
    private boolean initCpuCoreInfo() {
        String[] cpuCluster = CpuStatus.getCpuCluster();
        if (cpuCluster == null) return false;
        CpuCoreInfo.coreNum = cpuCluster.length;
        CpuCoreInfo.cpuCoreMaxFreq = new long[CpuCoreInfo.coreNum];
        CpuCoreInfo.cpuCoreAvailableLength = new int[CpuCoreInfo.coreNum];
        CpuCoreInfo.cpuCapacity = getCpuCapacity(cpuCluster);
        return CpuCoreInfo.cpuCapacity != null && CpuCoreInfo.cpuCapacity.length == cpuCluster.length ? true : false;
    }

    /**
     * Samples in whichever mode is active, then recomputes states. This order is why each diff is
     * credited to the state from before the call.
     */
    private void updateUidCpuRuntimeInfo() {
        if (supportWaltMode()) { // walt
            updateUidCpuRuntimeWaltMode();
        }
        if (supportBpfMode()) { // bpf
            updateUidCpuRuntimeBpfMode();
        }
        updateUidState();
    }

    // bpf
    private void updateUidCpuRuntimeBpfMode() {
        // Walks only uids already in mPackageMap, reads each one's per-frequency times, normalises
        // them into three-tier core time and diffs that against lastCoreTime.
        long[] curBpfFreqTime = null;
        CoreTimeInfo curBpfCoreTime = null;
        List<Integer> needDeletedUidList = null;

        // The no-restrict list is refreshed first, so excluded uids are out of the map before the
        // walk.
        updateAndRemoveNoRestrictApp();

        synchronized (mPackageMap) {
            for (Map.Entry<Integer, UidCpuRuntimeInfo> entry : mPackageMap.entrySet()) {
                int uid = entry.getKey();
                // Uids with no data are collected and removed after the loop, because removing
                // from the map during entrySet iteration would throw
                // ConcurrentModificationException.
                if ((curBpfFreqTime = getCpuFreqTimes(uid)) == null) {
                    if (DEBUG) Slog.i(TAG, "curBpfFreqTime = null!");
                    if (needDeletedUidList == null) {
                        needDeletedUidList = new ArrayList<>();
                    }
                    needDeletedUidList.add(uid);
                    continue;
                }
                curBpfCoreTime = new CoreTimeInfo(cyclesToNormalCoreTimes(freqTimesToCycles(curBpfFreqTime)));
                UidCpuRuntimeInfo item = entry.getValue();

                if (MilletUtils.isAppUid(uid)) {
                    if (item.initCoreTime == null) {
                        item.initCoreTime = curBpfCoreTime;
                    } else {
                        if (item.isInclue) {
                            if (item.systemApp == -1)
                                item.systemApp = MilletUtils.isSystemApp(mContext, uid) ? 1 : 0;
                            if (item.pkgName == null) {
                                String pkgName = MilletUidObserver.getPkgNameByUid(uid);
                                if (pkgName == null) return;
                                item.pkgName = pkgName;
                            }
                            final CoreTimeInfo diff = calculateCoreTimeDiff(curBpfCoreTime, item.lastCoreTime);
                            addDiffToUidCpuRuntimeInfo(diff, item);
                        }
                    }
                    // Set after crediting, so conditions seen now decide whether the next interval
                    // counts.
                    item.isInclue = isCurCpuRuntimeInclude(uid);
                    item.lastTime = System.currentTimeMillis();
                    // Advances even when nothing was credited, so an excluded or non-running
                    // interval is dropped rather than added later.
                    item.lastCoreTime = curBpfCoreTime;
                    if (DEBUG) Slog.i(TAG, item.toString());
                }
            }
            if (needDeletedUidList != null && needDeletedUidList.size() != 0) {
                for (Integer uid : needDeletedUidList) {
                    mPackageMap.remove(uid);
                }
            }
        }
    }

    /**
     * Per-tier subtraction; example: current [10,5,0] and last [4,5,0] give [6,0,0]. A tier can go
     * negative, and isUidCpuRuntimeInfoValid screens the sup tier and the totals for that before
     * upload.
     */
    private CoreTimeInfo calculateCoreTimeDiff(final CoreTimeInfo curCoreTime,
                                               final CoreTimeInfo lastCoreTime) {
        if (curCoreTime == null || lastCoreTime == null) return null;
        CoreTimeInfo diffCoreTime = new CoreTimeInfo();

        diffCoreTime.supCoreTime = curCoreTime.supCoreTime - lastCoreTime.supCoreTime;
        diffCoreTime.bigCoreTime = curCoreTime.bigCoreTime - lastCoreTime.bigCoreTime;
        diffCoreTime.litCoreTime = curCoreTime.litCoreTime - lastCoreTime.litCoreTime;

        return diffCoreTime;
    }

    // walt
    private void updateUidCpuRuntimeWaltMode() {
        // Reads the proc file one line at a time and hands each line to updateSingleUidCpuRuntime;
        // any exception stops reading the rest of the file and is only logged.
        BufferedReader reader = null;
        File file = new File(PKG_RUNTIME_INFO_TOTAL_USAGE_PATH);
        try {
            if (!file.exists()) {
                Slog.i(TAG, "file not exist");
                return;
            }

            // Refreshed before parsing so lines for excluded uids are skipped.
            updateAndRemoveNoRestrictApp();
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String line;
            while ((line = reader.readLine()) != null) {
                updateSingleUidCpuRuntime(line);
            }
        } catch (Exception e) {
            Slog.i(TAG, "updateAllUidsCpuRuntime " + e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Slog.i(TAG, "BufferedReader close erro" + e);
            }
        }
    }

    private void updateAndRemoveNoRestrictApp() {
        List<String> noRestrictApps = UserConfigureHelper.getNoRestrictApps(mContext);
        // A null or empty config returns before clear, so the previous uid list stays in force.
        if (noRestrictApps == null || noRestrictApps.size() == 0) return;
        int noRestrictAppUid;
        mNoRestrictAppUids.clear();
        for (String pkgName : noRestrictApps) {
            noRestrictAppUid = PackageUtil.getUidByPackageName(mContext, pkgName);
            mNoRestrictAppUids.add(noRestrictAppUid);
            if (mPackageMap.containsKey(noRestrictAppUid)) {
                synchronized (mPackageMap) {
                    mPackageMap.remove(noRestrictAppUid);
                }
            }
        }
    }

    /**
     * Only lines containing '<', one non-space character, optional digits and '>' are parsed. The
     * uid is the text before the first ':'. Each later '<'-piece that starts with s, b or l adds
     * the number between its first space and '[' to that tier, divided by 1,000,000. Example: a
     * piece "b1> 2500000000[" adds 2500 to bigCoreTime.
     */
    private void updateSingleUidCpuRuntime(String line) {
        int uid = -1;
        final Pattern p = Pattern.compile("<\\S\\d*>");
        if (p.matcher(line).find()) {
            String[] infoArray = Pattern.compile("<").split(line);
            if (infoArray != null) {
                uid = Integer.parseInt(infoArray[0]
                        .substring(0, infoArray[0].indexOf(":")).trim());
                if (mNoRestrictAppUids.contains(uid)) return;
                int length = infoArray.length;
                CoreTimeInfo tmpCurCoreTimeInfo = new CoreTimeInfo();
                for (int i = 1; i < length; i++) {
                    if (DEBUG) Slog.d(TAG, infoArray[i]);
                    // Pieces that start with any other character are ignored, and several pieces
                    // for the same tier add up; each is truncated separately by the integer
                    // division.
                    if ('s' == infoArray[i].charAt(0)) {
                        tmpCurCoreTimeInfo.supCoreTime += Long.parseLong(infoArray[i].substring(
                                infoArray[i].indexOf(" "), infoArray[i].indexOf("[")).trim()) / 1000000;
                    } else if ('b' == infoArray[i].charAt(0)) {
                        tmpCurCoreTimeInfo.bigCoreTime += Long.parseLong(infoArray[i].substring(
                                infoArray[i].indexOf(" "), infoArray[i].indexOf("[")).trim()) / 1000000;
                    } else if ('l' == infoArray[i].charAt(0)) {
                        tmpCurCoreTimeInfo.litCoreTime += Long.parseLong(infoArray[i].substring(
                                infoArray[i].indexOf(" "), infoArray[i].indexOf("[")).trim()) / 1000000;
                    }
                }
                UidCpuRuntimeInfo item;
                if (MilletUtils.isAppUid(uid)) {
                    // A uid seen for the first time is stored without credit; crediting starts
                    // from its next line against this reading.
                    if (!mPackageMap.containsKey(uid)) {
                        item = new UidCpuRuntimeInfo();
                        item.uid = uid;
                        String pkgName = MilletUidObserver.getPkgNameByUid(uid);
                        if (pkgName == null) return;
                        item.pkgName = pkgName;
                        item.systemApp = MilletUtils.isSystemApp(mContext, uid) ? 1 : 0;
                        item.initCoreTime = tmpCurCoreTimeInfo;
                        synchronized (mPackageMap) {
                            mPackageMap.put(uid, item);
                        }
                    } else {
                        item = mPackageMap.get(uid);
                        if (item.isInclue) {
                            if (item.systemApp == -1)
                                item.systemApp = MilletUtils.isSystemApp(mContext, uid) ? 1 : 0;
                            if (item.pkgName == null) {
                                String pkgName = MilletUidObserver.getPkgNameByUid(uid);
                                if (pkgName == null) return;
                                item.pkgName = pkgName;
                            }
                            final CoreTimeInfo diffCoreTime = calculateCoreTimeDiff(
                                    tmpCurCoreTimeInfo, item.lastCoreTime);
                            addDiffToUidCpuRuntimeInfo(diffCoreTime, item);
                        }
                    }
                    // As in Bpf mode, the include flag and last reading are updated even when no
                    // credit was given, so the next diff always starts from this reading.
                    item.isInclue = isCurCpuRuntimeInclude(uid);
                    item.lastTime = System.currentTimeMillis();
                    item.lastCoreTime = tmpCurCoreTimeInfo;
                }
            }
        }
    }

    /**
     * Credits one interval to the bucket of lastState: wall-clock ms since lastTime goes to *Time,
     * the three-tier sum to *TotalRuntime, and each tier to *CoreTime. Example: SCREEN_OFF_IN_BG,
     * diff [6,0,2], 60000 ms gives offBgTime +60000, offBgTotalRuntime +8 and offBgCoreTime
     * +[6,0,2].
     */
    private void addDiffToUidCpuRuntimeInfo(final CoreTimeInfo diffCoreTime,
                                            UidCpuRuntimeInfo item) {
        if (diffCoreTime == null || item == null) return;
        long realDeltaTime = 0;
        long diffCoreTimeTotal = diffCoreTime.getTotalCoreTime();

        // All-zero diffs return here, so the *Time fields only grow for intervals in which the uid
        // used CPU.
        if (!diffCoreTime.checkNeedAdd()) return;
        // Time while not running or charging is dropped entirely.
        if (item.lastState == UidState.NOT_RUN || item.lastState == UidState.CHARGING) return;
        realDeltaTime = System.currentTimeMillis() - item.lastTime;
        if (DEBUG) {
            Slog.i(TAG, "uid=" + item.uid + " duration=" + diffCoreTime.toString()
                    + " realDeltaTime=" + realDeltaTime);
        }
        switch (item.lastState) {
            case SCREEN_ON_IN_FG:
                item.onFgTime += realDeltaTime;
                item.onFgTotalRuntime += diffCoreTimeTotal;
                item.onFgCoreTime.addDiff(diffCoreTime);
                break;
            case SCREEN_ON_IN_BG:
                item.onBgTime += realDeltaTime;
                item.onBgTotalRuntime += diffCoreTimeTotal;
                item.onBgCoreTime.addDiff(diffCoreTime);
                break;
            case SCREEN_OFF_IN_FG:
                item.offFgTime += realDeltaTime;
                item.offFgTotalRuntime += diffCoreTimeTotal;
                item.offFgCoreTime.addDiff(diffCoreTime);
                break;
            case SCREEN_OFF_IN_BG:
                item.offBgTime += realDeltaTime;
                item.offBgTotalRuntime += diffCoreTimeTotal;
                item.offBgCoreTime.addDiff(diffCoreTime);
                break;
        }
    }


    /**
     * A running tracked uid gets CHARGING while charging; otherwise screenOn and its presence in
     * mFgAppUidList choose among the four screen states. Tracked uids that are not running get
     * NOT_RUN.
     */
    private void updateUidState() {
        if (mActivityManager == null)
            mActivityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (mActivityManager != null) {
            Set<Integer> runningUid = new HashSet<>();
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = new ArrayList<>();
            try {
                // If the call throws, or returns null, runningUid stays empty, so every tracked
                // uid is marked NOT_RUN and its next interval is dropped.
                runningAppProcessInfo = mActivityManager.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo info : runningAppProcessInfo) {
                    if (info != null) runningUid.add(info.uid);
                }
            } catch (Exception e) {
                Log.e(TAG, "getRunningApp", e);
            }
            for (Integer uid : runningUid) {
                if (mPackageMap.containsKey(uid)) {
                    if (mCharging) {
                        mPackageMap.get(uid).lastState = UidState.CHARGING;
                    } else {
                        if (screenOn) {
                            synchronized (mFgAppUidList) {
                                if (mFgAppUidList.containsKey(uid)) {
                                    mPackageMap.get(uid).lastState = UidState.SCREEN_ON_IN_FG;
                                } else {
                                    mPackageMap.get(uid).lastState = UidState.SCREEN_ON_IN_BG;
                                }
                            }
                        } else {
                            synchronized (mFgAppUidList) {
                                if (mFgAppUidList.containsKey(uid)) {
                                    mPackageMap.get(uid).lastState = UidState.SCREEN_OFF_IN_FG;
                                } else {
                                    mPackageMap.get(uid).lastState = UidState.SCREEN_OFF_IN_BG;
                                }
                            }
                        }
                    }
                }
            }
            // Iteration over the map is locked here, unlike the lookups above.
            synchronized (mPackageMap) {
                for (Map.Entry<Integer, UidCpuRuntimeInfo> entry : mPackageMap.entrySet()) {
                    if (!runningUid.contains(entry.getKey())) {
                        entry.getValue().lastState = UidState.NOT_RUN;
                    }
                }
            }
        }
    }

    private boolean supportWaltMode() {
        return isSupportWaltMode;
    }

    private boolean supportBpfMode() {
        return isSupportBpfMode;
    }

    /**
     * The next interval is excluded while charging, or when MilletUtils.getDownload is true for
     * the uid, when the active controller reports it active, when it uses Bluetooth, or when it
     * has a foreground service; the Bluetooth check is skipped when getInstance returns null.
     */
    private boolean isCurCpuRuntimeInclude(int uid) {
        return !mCharging && (!MilletUtils.getDownload(uid, null))
                && !PowerKeeperManager.getInstance().getActiveController().isAppActive(uid)
                && (BluetoothEvent.getInstance(null, null) == null
                || !BluetoothEvent.getInstance(null, null).isBluetoothActive(uid))
                && !PowerKeeperManager.getInstance().getProcessObserver().isUidForegroundService(uid);
    }

    /**
     * Uploads only uids with at least 180000 ms (three minutes) of both screen-on and screen-off
     * background time, and non-negative totals and sup tiers in those buckets. Example: offBgTime
     * 200000 with onBgTime 120000 is skipped.
     */
    private boolean isUidCpuRuntimeInfoValid(UidCpuRuntimeInfo item) {
        if (item == null) return false;
        return !(item.offBgTime < 3 * 60 * 1000 || item.offBgTotalRuntime < 0
                || item.offBgCoreTime.supCoreTime < 0
                || item.onBgTime < 3 * 60 * 1000 || item.onBgTotalRuntime < 0
                || item.onBgCoreTime.supCoreTime < 0);
    }

    /**
     * Builds {"CountUidCpuRuntime": [...]} from valid items with background fields only; the big
     * tier is reported under Mid keys. Returns null if any put throws.
     */
    private JSONObject makeJson() {
        try {
            JSONObject eventDataFlow = new JSONObject();
            JSONArray appList = new JSONArray();
            JSONObject appData = null;
            UidCpuRuntimeInfo item = null;

            synchronized (mPackageMap) {
                for (Integer uid : mPackageMap.keySet()) {
                    item = mPackageMap.get(uid);
                    if (!isUidCpuRuntimeInfoValid(item)) continue;
                    appData = new JSONObject();
                    appData.put("packageName", item.pkgName);
                    appData.put("screenOnBgTime", item.onBgTime);
                    appData.put("screenOffBgTime", item.offBgTime);
                    appData.put("screenOnBgTotalRuntime", item.onBgTotalRuntime);
                    appData.put("screenOffBgTotalRuntime", item.offBgTotalRuntime);
                    appData.put("screenOffBgSuperCoreTime", item.offBgCoreTime.supCoreTime);
                    appData.put("screenOnBgSuperCoreTime", item.onBgCoreTime.supCoreTime);
                    appData.put("screenOffBgMidCoreTime", item.offBgCoreTime.bigCoreTime);
                    appData.put("screenOnBgMidCoreTime", item.onBgCoreTime.bigCoreTime);
                    appList.put(appData);
                    Log.d(TAG,"makejson: "+item.toString());
                }
            }
            eventDataFlow.put("CountUidCpuRuntime", appList);
            return eventDataFlow;
        } catch (Exception e) {
            Log.e(TAG, "makeJson error", e);
        }
        return null;
    }

    /**
     * Takes a fresh sample, tracks the JSON, clears every uid so the next period starts from zero,
     * then queues an update to rebuild states.
     */
    public void dealMessageUpload() {
        updateUidCpuRuntimeInfo();
        JSONObject eventData = makeJson();
        // On a null JSON it returns before clearing, so the counts carry over into the next
        // period.
        if (eventData == null) {
            Log.d(TAG, "json null error");
            return;
        }
        TrackerManager.getInstance(mContext).track(3,
                "app_cpu_runtime_and_mem_time", eventData);
        // Cleared uids are added again as they are seen: by the proc file in Walt mode, or by the
        // process observer in Bpf mode.
        synchronized (mPackageMap) {
            mPackageMap.clear();
        }
        mHandler.removeMessages(MSG_UPDATE);
        mHandler.removeMessages(MSG_DELAY_UPDATE);
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE));
    }
}
