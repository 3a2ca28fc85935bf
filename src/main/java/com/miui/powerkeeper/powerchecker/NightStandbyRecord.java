/*
 * Measures the battery and activity a device uses between night-time sleep-state changes, and
 * turns each interval into a compact JSON record. Sleep-state broadcasts and cloud-config updates
 * are posted to a private HandlerThread. There, updateRecordBatteryStats takes a cumulative
 * BatteryStats snapshot at each configured state and subtracts the previous snapshot from it.
 * Every collector keeps a baseline map of the last cumulative values and always refreshes it, but
 * writes into its matching result map only while mCurrentRecordStats is RECORD_CONTINUE. Charging
 * or a changed cloud state list sets RECORD_ABORT, and a daily exact alarm resets the per-night
 * failure flags and the state history.
 */
package com.miui.powerkeeper.powerchecker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.os.BatterySipper;
import com.android.internal.os.BatteryStatsImpl;
import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.KernelRpmStatsReader;
import com.miui.powerkeeper.utils.Utils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every baseline, result and flag in plain instance fields without locks. The collectors run
 * on the NightStandbyHandler thread. The sleep-state receiver writes the current mode, the
 * broadcast history and the failure flags on the thread that delivers its broadcasts.
 */
public class NightStandbyRecord {
    private static final String TAG = "NightStandbyRecord";
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * Short field names written into the produced JSON records. Changing any value changes the
     * field names of every record built by toJson, toUidJson and the helper serializers.
     */
    public static final String KEY_RECORD_TIME = "rt";
    public static final String KEY_TIME_ON_BATTERY_SCREEN_OFF = "toff";
    public static final String KEY_TIME_ON_BATTERY_SCREEN_OFF_UPTIME = "toffup";
    public static final String KEY_TIME_ON_BATTERY = "tob";
    public static final String KEY_TIME_ON_BATTERY_UPTIME = "tobup";
    public static final String KEY_POWER = "power";
    public static final String KEY_TX_MOBILE_NETWORK = "txmntb";
    public static final String KEY_RX_MOBILE_NETWORK = "rxmntb";
    public static final String KEY_TOTAL_TX_MOBILE_NETWORK = "ttxmntb";
    public static final String KEY_TOTAL_RX_MOBILE_NETWORK = "trxmntb";
    public static final String KEY_TX_MOBILE_NETWORK_PACKAGE = "txmntp";
    public static final String KEY_RX_MOBILE_NETWORK_PACKAGE = "rxmntp";
    public static final String KEY_TOTAL_TX_MOBILE_NETWORK_PACKAGE = "ttxmntp";
    public static final String KEY_TOTAL_RX_MOBILE_NETWORK_PACKAGE = "trxmntp";
    public static final String KEY_TX_WIFI_NETWORK = "twntb";
    public static final String KEY_RX_WIFI_NETWORK = "rwntb";
    public static final String KEY_TOTAL_TX_WIFI_NETWORK = "twnttb";
    public static final String KEY_TOTAL_RX_WIFI_NETWORK = "twntrb";
    public static final String KEY_TX_WIFI_NETWORK_PACKAGE = "twntp";
    public static final String KEY_RX_WIFI_NETWORK_PACKAGE = "rwntp";
    public static final String KEY_TOTAL_TX_WIFI_NETWORK_PACKAGE = "twnttp";
    public static final String KEY_TOTAL_RX_WIFI_NETWORK_PACKAGE = "twnrtp";
    public static final String KEY_WIFI_SCAN_TIME = "wst";
    public static final String KEY_MOBILE_RADIO_ACTIVE_COUNT = "mrac";
    public static final String KEY_MOBILE_RADIO_ACTIVE_TIME = "mrat";
    public static final String KEY_UNACCOUNTED = "un";
    public static final String KEY_OVERACCOUNTED = "ov";
    public static final String KEY_SCREEN = "scr";
    public static final String KEY_CELLSTANDBY = "cs";
    public static final String KEY_PHONECALLS = "pcs";
    public static final String KEY_WIFI = "wf";
    public static final String KEY_BLUETOOTH = "bt";
    public static final String KEY_IDLE = "idle";
    public static final String KEY_CAMERA = "cmr";
    public static final String KEY_FLASHLIGHT = "fls";
    public static final String KEY_USER = "user";
    public static final String KEY_COMPUTED = "cp";
    public static final String KEY_ACTUAL = "ac";

    public static final String KEY_UID = "uid";

    public static final String KEY_TAG = "tag";
    public static final String KEY_TIME = "time";
    public static final String KEY_COUNT = "count";

    /**
     * Keys for the kernel wakelock and wakeup-reason arrays and the per-uid array in toJson. They
     * are private because only this class writes them.
     */
    private static final String KEY_KERNEL_WAKELOCK = "kwakelock";
    private static final String KEY_KERNEL_WAKEUP = "kwakeup";
    private static final String KEY_ROM_CORE = "romCore";
    /**
     * Keys for the subsystem bitmask, the per-state wrapper built by toSleepModeJson, and the
     * night summary built by toRecordAllJson: the sleep-state history and the three failure flags.
     */
    public static final String KEY_SUBSYSCHECK = "subsys";
    public static final String KEY_SLEEP_STATE = "sleepstate";
    public static final String KEY_RECORD_SLEEP_MODE_MESSAGE = "sleepmsg";
    public static final String KEY_RECORD_FAIL_CLOUD_UPDATE = "errorcloud";
    public static final String KEY_RECORD_FAIL_REASON_CHARGING = "errorcharg";
    public static final String KEY_RECORD_FAIL_FIRST_CHARGING = "errorfirst";

    public static final String KEY_MOBILE_RADIO_ACTIVE = "mra";

    public static final String KEY_FOREGROUND_ACTIVITIES = "fg";
    public static final String KEY_FOREGROUND_ACTIVITIES_COUNT = "fgc";

    public static final String KEY_FULL_WAKELOCK_TIME = "fwlt";
    public static final String KEY_PARTIAL_WAKELOCK_TIME = "pwlt";
    public static final String KEY_FULL_WIFI_LOCK_TIME = "fwifil";

    public static final String KEY_TOTAL_USER_CPU_TIME = "usercpu";
    public static final String KEY_TOTAL_SYSTEM_CPU_TIME = "syscpu";

    public static final String KEY_SENSOR_GPS_TIME = "gps";
    public static final String KEY_SENSOR_GPS_TIME_COUNT = "gpsc";

    public static final String KEY_RECORD_VALUE = "record";

    /**
     * Distinct powers of two that updateSubSysAwakeRecognition adds into mSubSysCheck, so the sum
     * is a bitmask. For example, APSS plus CDSP gives 2 + 16 = 18, and all five together give 31.
     */
    private static final int MPSS = 1;
    private static final int APSS = 2;
    private static final int ADSP = 4;
    private static final int SLPI = 8;
    private static final int CDSP = 16;
    /**
     * An interval entry is reported when its count exceeds 10 or its time exceeds 60000. Both must
     * be at or below the limit for the entry to be dropped: count 5 with time 30000 is dropped,
     * while count 11 with time 0, or count 3 with time 61000, is kept.
     */
    public static final int LIMIT_MIN_COUNT = 10;
    public static final int LIMIT_MIN_TIME = 60 * 1000;

    /**
     * Recording phase. RECORD_START means baselines are refreshed without producing results.
     * RECORD_CONTINUE means the collectors also fill the result maps. RECORD_ABORT makes the next
     * non-first configured state discard everything.
     */
    private static final int RECORD_START = 0;
    private static final int RECORD_CONTINUE = 1;
    private static final int RECORD_ABORT = -1;

    /**
     * The two message kinds handled by NightStandbyHandler: a sleep-state transition carrying
     * current and previous state in arg1 and arg2, and a request to reread the cloud
     * configuration.
     */
    private static final int MSG_RECORD = 1;
    private static final int MSG_UPDATECLOUDE = 2;

    private static final int NIGHT_MODE_END = 9;

    private Context mContext;

    /**
     * Upper bound on mRpmItemHistoryStats. When the history holds this many items, the oldest is
     * dropped before the newest is added.
     */
    private static final int MAX_RPM_ITEM_NUMS = 30;

    public static final String KEY_PACKAGE = "pkg";
    public static final String KEY_USAGE_POWER = "pwr";
    private static final int ALLOW_SET_ALARM = 1;
    /**
     * Every BatteryStats query here uses the since-charged window. Values are therefore cumulative
     * since the last unplug, and intervals are obtained only by subtracting baselines.
     */
    public static int WHICH = BatteryStats.STATS_SINCE_CHARGED;

    /**
     * Used both as the alarm PendingIntent action and as the filter of the alarm receiver, so the
     * two must stay identical for the daily reset to fire.
     */
    private static final String ACTION_RECORD_CHANGEME =
            "miui.intent.action.powerkeeper_nightstandbyrecord";
    /**
     * Default cloud state list when no parameter is configured. It parses to a single element,
     * which updateRecordBatteryStats treats as too short to record anything.
     */
    private static final String[] MONITER_START = {"-1"};

    /**
     * One reading of the RPM sleep counters. Successive readings are compared field by field to
     * see which counters did not advance between two snapshots.
     */
    private final class SubSysCheckItem {
        public long VddMinCnt;
        public long APSSXoCnt;
        public long MPSSXoCnt;
        public long ADSPXoCnt;
        public long SLPIXoCnt;
        public long CDSPXoCnt;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(512);
            sb.append("VddMinCnt ");
            sb.append(VddMinCnt);
            sb.append(" ");

            sb.append("MPSSXoCnt ");
            sb.append(MPSSXoCnt);
            sb.append(" ");

            sb.append("APSSXoCnt ");
            sb.append(APSSXoCnt);
            sb.append(" ");

            sb.append("ADSPXoCnt ");
            sb.append(ADSPXoCnt);
            sb.append(" ");

            sb.append("SLPIXoCnt ");
            sb.append(SLPIXoCnt);
            sb.append(" ");

            sb.append("CDSPXoCnt ");
            sb.append(CDSPXoCnt);

            return sb.toString();
        }
    }

    /**
     * Ordered sleep states from the cloud parameter. The first element starts a recording, each
     * later element closes an interval stored under that state, and the last element ends the
     * night. It stays null until recording is enabled.
     */
    private int[] mCloudConfigureState;

    /**
     * Non-null exactly while the alarm receiver is registered; registerAlarm and unregisterAlarm
     * use it as their guard.
     */
    private BroadcastReceiver mReceiver;
    private PowerKeeperManager mPowerKeeperManager;
    private PowerKeeperInterface.BatteryChangedCallback mBatteryChangedCallback;

    /**
     * Guards registerBroadcast and unregisterBroadcast, so the sleep receiver and battery listener
     * are each registered at most once.
     */
    private boolean mRegisterBroadcast = false;

    /**
     * Baseline maps of the last cumulative Timer per source. Per-uid maps use keys such as
     * "10123_" plus the wakelock, sync or job name, or the sensor handle. They are only cleared by
     * resetAllStats.
     */
    private ArrayMap<String, PowerCheckerNotifier.Timer> mKernelWakeupStats =
            new ArrayMap<String, PowerCheckerNotifier.Timer>();
    private ArrayMap<String, PowerCheckerNotifier.Timer> mPartialWakelockStats =
            new ArrayMap<String, PowerCheckerNotifier.Timer>();
    private ArrayMap<String, PowerCheckerNotifier.Timer> mSensorStats =
            new ArrayMap<String, PowerCheckerNotifier.Timer>();
    /**
     * Interval wakeup-alarm counts per uid, mapping package name to the positive increase since
     * the previous snapshot.
     */
    private ArrayMap<Integer, ArrayMap<String, Integer>> mWakeupAlarmStatsResult =
            new ArrayMap<Integer, ArrayMap<String, Integer>>();
    /**
     * Last cumulative wakeup-alarm total per "uid_package" key, used to turn the next total into
     * an increase.
     */
    private ArrayMap<String, Integer> mLastWakeupAlarmStats = new ArrayMap<String, Integer>();
    private ArrayMap<String, PowerCheckerNotifier.Timer> mSyncStats =
            new ArrayMap<String, PowerCheckerNotifier.Timer>();
    private ArrayMap<String, PowerCheckerNotifier.Timer> mJobStats =
            new ArrayMap<String, PowerCheckerNotifier.Timer>();
    /**
     * Last cumulative per-uid counters (network, CPU, foreground, wakelock totals), replaced for
     * every uid on each snapshot by recordAppSource.
     */
    private SparseArray<PowerCheckerNotifier.UidRecordInfo> mPowerCheckerUidStats =
            new SparseArray<PowerCheckerNotifier.UidRecordInfo>();
    /**
     * Last cumulative estimated power in mAh per uid from the APP battery sippers.
     */
    private SparseArray<Double> mAppPower = new SparseArray<Double>();
    /**
     * RPM readings, newest first. Only the head is compared with the next reading; older entries
     * merely fill the capacity.
     */
    private final LinkedList<SubSysCheckItem> mRpmItemHistoryStats =
            new LinkedList<SubSysCheckItem>();

    /**
     * Baseline of kernel wakelocks keyed by wakelock name alone, since kernel entries have no uid.
     */
    private ArrayMap<String, PowerCheckerNotifier.Timer> mKernelWakelockStats =
            new ArrayMap<String, PowerCheckerNotifier.Timer>();

    /**
     * Result maps for the interval being closed. toJson reads them, and savePartRecord clears them
     * right after serializing, so each interval starts empty.
     */
    private ArrayMap<String, PowerCheckerNotifier.Timer> mKernelWakelockStatsResult =
            new ArrayMap<String, PowerCheckerNotifier.Timer>();
    private ArrayMap<String, PowerCheckerNotifier.Timer> mKernelWakeupStatsResult =
            new ArrayMap<String, PowerCheckerNotifier.Timer>();
    private ArrayMap<Integer, ArrayMap<String, PowerCheckerNotifier.Timer>>
            mPartialWakelockStatsResult =
            new ArrayMap<Integer, ArrayMap<String, PowerCheckerNotifier.Timer>>();
    private ArrayMap<Integer, ArrayMap<Integer, PowerCheckerNotifier.Timer>> mSensorStatsResult =
            new ArrayMap<Integer, ArrayMap<Integer, PowerCheckerNotifier.Timer>>();
    private ArrayMap<Integer, ArrayMap<String, PowerCheckerNotifier.Timer>> mJobStatsResult =
            new ArrayMap<Integer, ArrayMap<String, PowerCheckerNotifier.Timer>>();
    private ArrayMap<Integer, ArrayMap<String, PowerCheckerNotifier.Timer>> mSyncStatsResult =
            new ArrayMap<Integer, ArrayMap<String, PowerCheckerNotifier.Timer>>();
    /**
     * Positive per-uid power increase in mAh for the interval, with the matching package name.
     * toUidJson only emits uids present here.
     */
    private SparseArray<Double> mAppPowerResult = new SparseArray<Double>();
    private SparseArray<String> mAppPackageResult = new SparseArray<String>();
    private SparseArray<PowerCheckerNotifier.UidRecordInfo> mPowerCheckerUidStatsResult =
            new SparseArray<PowerCheckerNotifier.UidRecordInfo>();

    /**
     * JSON record of each closed interval, keyed by the sleep state that closed it.
     */
    private SparseArray<JSONObject> mSleepModeResult = new SparseArray<JSONObject>();

    /**
     * Every sleep state received since the last resetRecord, in arrival order, for the night
     * summary.
     */
    private ArrayList<Integer> mSleepModeBroacast = new ArrayList<Integer>();

    /**
     * Snapshot taken at the previous configured state. savePartRecord subtracts it from the new
     * snapshot and then replaces it.
     */
    private BatteryUsageStats mLastBatteryUsageStats = new BatteryUsageStats();

    /**
     * Failure flags are 0 or RECORD_ABORT (-1). resetRecord puts them back to 0 at each daily
     * alarm; charging, a config change, or charging on entering state 1 sets them.
     */
    private int mCurrentSleepMode;
    private int mCloudUpdateRecordFail;
    private int mChargingRecordFail;
    private int mFirstModeChargingRecordFail;

    /**
     * Current recording phase; see RECORD_START. The collectors read it after refreshing their
     * baselines.
     */
    private int mCurrentRecordStats;

    private boolean mCharging;

    /**
     * Subsystem bitmask for the interval, or -1 when no comparison was made; toJson omits it while
     * negative.
     */
    private int mSubSysCheck = -1;

    private NightStandbyHandler mHandler;

    /**
     * Handles sleep-state change broadcasts. It records the new state, updates the flags, and
     * forwards the transition to the handler thread, where the actual snapshot is taken.
     */
    private BroadcastReceiver mSleepModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            if ("action_sleep_state_changed".equals(intent.getAction())) {
                // A missing extra reads as state 0.
                int curState = intent.getIntExtra("cur_state", 0);
                int preState = intent.getIntExtra("pre_state", 0);
                mSleepModeBroacast.add(curState);

                mCurrentSleepMode = curState;
                // Entering state 1 while on a charger marks the first-mode failure for the night
                // summary; startFirstRecord will then also abort the recording.
                if (mCurrentSleepMode == 1) {
                    if (mCharging) {
                        mFirstModeChargingRecordFail = RECORD_ABORT;
                    }
                }
                // Snapshots are taken on the handler thread, so the receiver returns before any
                // BatteryStats work.
                sendRecordMessage(curState, preState);

                if (DEBUG) {
                    Log.d(TAG, "receive sleep changed " + "cur_state = " + curState
                            + ", pre_state = " + preState);
                }
            }
        }
    };

    private PowerKeeperInterface.IBatteryChangedListener mBatteryStatusReceiver =
            new PowerKeeperInterface.IBatteryChangedListener() {

        @Override
        public void onBatteryChanged(int status, int health, int level, int scale, int plugTypes) {
            // Any charging report aborts the running recording, so intervals never mix charger
            // time into standby usage.
            mCharging = isCharging(status, plugTypes);

            if (mCharging) {
                mCurrentRecordStats = RECORD_ABORT;
                // The failure is only counted when the device is inside a sleep mode, i.e. the
                // last broadcast state is not 0.
                if (mCurrentSleepMode != 0) {
                    mChargingRecordFail = RECORD_ABORT;
                }
            }
        }
    };
    /**
     * Cloud updates are posted to the handler, so updateCloudFunction then runs on the same thread
     * as the recording and cannot interleave with it.
     */
    private CloudFunctionConfig.ICloudFunctionListener mFunctionListener =
            new CloudFunctionConfig.ICloudFunctionListener() {

        @Override
        public void onCloudFunctionUpdated() {
            Message msg = Message.obtain(mHandler);
            msg.what = MSG_UPDATECLOUDE;
            mHandler.sendMessage(msg);
        }
    };

    /**
     * The HandlerThread and handler are created before updateCloudFunction, because
     * registerBroadcast passes mHandler into the battery callback. Here updateCloudFunction runs
     * on the caller's thread rather than through a message.
     */
    public NightStandbyRecord(Context context) {
        mContext = context;
        mPowerKeeperManager = PowerKeeperManager.getInstance(context);
        CloudFunctionConfig.getInstance().registerCloudFunctionConfig(mFunctionListener);

        HandlerThread mHandlerThread = new HandlerThread("NightStandbyRecord");
        mHandlerThread.start();

        mHandler = new NightStandbyHandler(mHandlerThread.getLooper());
        updateCloudFunction();
        resetRecord();
    }

    /**
     * Builds the alarm receiver. Each firing resets the per-night flags and history, then
     * schedules the next firing, which keeps a one-per-day cycle running as long as the receiver
     * is registered.
     */
    private BroadcastReceiver broadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DEBUG) {
                    Log.d(TAG, "receive: " + action);
                }

                if (ACTION_RECORD_CHANGEME.equals(action)) {
                    resetRecord();
                    setNextAlarm();
                }
            }
        };
    }

    /**
     * Called only when the configured state list changed. It aborts the recording, and it marks
     * the cloud failure if a sleep mode is in progress. Baselines are left for
     * updateRecordBatteryStats to clear.
     */
    private void cloudUpdateAbortRecord(int[] cloudConfigureState) {
        if (DEBUG) {
            Log.d(TAG, "The cloud configure update , " + "mCloudConfigureState.length" +
                    mCloudConfigureState.length + ", cloudConfigureState.length" +
                    cloudConfigureState.length);
        }

        mCurrentRecordStats = RECORD_ABORT;
        if (mCurrentSleepMode != 0) {
            mCloudUpdateRecordFail = RECORD_ABORT;
        }
    }

    /**
     * Compares the new state list with the old one element by element. No comparison happens on
     * first enable, while the old list is still null. Example: [1,2,3] against [1,2] or against
     * [1,3,2] aborts, while [1,2,3] against [1,2,3] leaves the recording running.
     */
    private void cloudUpdateChange(int[] cloudConfigureState) {
        if (null == mCloudConfigureState || null == cloudConfigureState) {
            return;
        }
        if (mCloudConfigureState.length != cloudConfigureState.length) {
            cloudUpdateAbortRecord(cloudConfigureState);
            return;
        }
        for (int i = 0; i < mCloudConfigureState.length; i++) {
            if (mCloudConfigureState[i] != cloudConfigureState[i]) {
                cloudUpdateAbortRecord(cloudConfigureState);
                return;
            }
        }
    }

    /**
     * Wakeup-alarm increase per package of one uid. For each package, the counts of all its alarm
     * tags are summed into one total, which is compared with the total stored under "uid_package".
     */
    private void computeAlarmStats(BatteryStats.Uid u, int uid,
                                   PowerCheckerNotifier.UidStatsInfo uidStatsInfo) {
        Map<String, ? extends BatteryStats.Uid.Pkg> packageStats = u.getPackageStats();
        if (packageStats.size() <= 0) {
            return;
        }
        for (Map.Entry<String, ? extends BatteryStats.Uid.Pkg> ent : packageStats.entrySet()) {
            BatteryStats.Uid.Pkg ps = ent.getValue();
            int wakeups = 0;
            // Any failure while reading one package's alarms skips only that package; the others
            // are still processed.
            try {
                ArrayMap<String, ? extends BatteryStats.Counter> alarms = ps.getWakeupAlarmStats();
                // Example: tags counted 3, 4 and 0 give a package total of 7.
                for (int i = alarms.size() - 1; i >= 0; i--) {
                    wakeups += alarms.valueAt(i)
                            .getCountLocked(NightStandbyRecord.WHICH);
                }

                // Packages with no wakeups keep no baseline entry.
                if (wakeups <= 0) {
                    continue;
                }

                // The previous total must be read before the put below overwrites it.
                Integer lastcount = mLastWakeupAlarmStats.get(
                        uid + "_" + ent.getKey());

                mLastWakeupAlarmStats.put(uid + "_" + ent.getKey(), wakeups);

                // The baseline is refreshed even outside RECORD_CONTINUE, which is how the first
                // snapshot becomes the origin of the first interval.
                if (mCurrentRecordStats != NightStandbyRecord.RECORD_CONTINUE) {
                    continue;
                }

                // Example: last total 12, now 20, so 8 is stored. A total that did not grow is not
                // stored at all, and a package seen for the first time contributes its whole
                // cumulative total.
                if (lastcount != null) {
                    int diff = wakeups - lastcount;
                    if (diff > 0) {
                        uidStatsInfo.pkgWakeupStats.put(ent.getKey(), diff);
                    }
                } else {
                    uidStatsInfo.pkgWakeupStats.put(ent.getKey(), wakeups);
                }
            } catch (Exception e) {
            }
        }
        // The uid gets an alarm entry only when at least one package grew.
        if (uidStatsInfo.pkgWakeupStats.size() > 0) {
            mWakeupAlarmStatsResult.put(uid, uidStatsInfo.pkgWakeupStats);
        }
    }

    /**
     * Adds a job interval to the uid's result map unless both its count and time are at or below
     * the limits; see LIMIT_MIN_COUNT.
     */
    private void computeJobStatsResult(int count, long allTime, ArrayMap<String,
            PowerCheckerNotifier.Timer> jobResultMap, String jobKey) {
        if (count <= LIMIT_MIN_COUNT && allTime <= LIMIT_MIN_TIME) {
            return;
        }
        PowerCheckerNotifier.Timer resultTime = new PowerCheckerNotifier.Timer(allTime, count);
        jobResultMap.put(jobKey, resultTime);
    }

    /**
     * Job usage per uid, computed as the difference from the "uid_jobname" baseline in the same
     * pattern as syncs and sensors. Any exception drops the remaining jobs of this uid.
     */
    private void computeJobStatsResult(BatteryStats.Uid u, int uid, long realtime) {
        try {
            Map<String, ? extends BatteryStats.Timer> jobs = u.getJobStats();
            if (jobs.size() <= 0) {
                return;
            }
            ArrayMap<String, PowerCheckerNotifier.Timer> jobResultMap =
                    new ArrayMap<String, PowerCheckerNotifier.Timer>();
            for (Map.Entry<String, ? extends BatteryStats.Timer> ent : jobs.entrySet()) {
                BatteryStats.Timer t = ent.getValue();
                // Timer values are microseconds; adding 500 before dividing rounds to the nearest
                // millisecond. For example, 1499 gives 1 and 1500 gives 2.
                long totalTime = (t.getTotalTimeLocked(realtime, WHICH) + 500) / 1000;
                int count = t.getCountLocked(WHICH);
                // Jobs with no time are skipped before the baseline update, so they never get a
                // baseline entry.
                if (totalTime <= 0) {
                    continue;
                }
                PowerCheckerNotifier.Timer thisTime = mJobStats.get(
                        uid + "_" + ent.getKey());

                mJobStats.put(uid + "_" + ent.getKey(),
                        new PowerCheckerNotifier.Timer(totalTime, count));

                // Baseline already refreshed above; outside RECORD_CONTINUE nothing is reported.
                if (mCurrentRecordStats != RECORD_CONTINUE) {
                    continue;
                }
                // Example: baseline count 4 and 20000 ms, now 16 and 50000 ms, gives 12 and 30000,
                // which is kept because 12 exceeds 10.
                if (thisTime != null) {
                    count -= thisTime.count;
                    totalTime -= thisTime.time;
                    computeJobStatsResult(count, totalTime, jobResultMap, ent.getKey());
                } else {
                    // First appearance of this job, so its full cumulative count and time are
                    // treated as the interval's usage.
                    count += 0;
                    totalTime -= 0;
                    computeJobStatsResult(count, totalTime, jobResultMap, ent.getKey());
                }
            }
            // Only uids with at least one job over the limits get an entry.
            if (jobResultMap.size() > 0) {
                mJobStatsResult.put(uid, jobResultMap);
            }
        } catch (Exception e) {
            Log.e(TAG, "extract sync stasts info", e);
        }
    }

    /**
     * Keeps a kernel wakeup reason unless both its time and count are at or below the limits.
     * Results are keyed by reason name directly in mKernelWakeupStatsResult.
     */
    private void computeKernelWakeUpStats(long allTime, int count, String wakeKey) {
        if (allTime <= NightStandbyRecord.LIMIT_MIN_TIME
                && count <= NightStandbyRecord.LIMIT_MIN_COUNT) {
            return;
        }
        PowerCheckerNotifier.Timer thisWakeUpTime = new PowerCheckerNotifier.Timer(allTime, count);
        mKernelWakeupStatsResult.put(wakeKey, thisWakeUpTime);
    }

    /**
     * Same limit rule for kernel wakelocks, writing into mKernelWakelockStatsResult.
     */
    private void computeKernelWakelockStats(long allTime, int count, String wakeKey) {
        if (allTime <= LIMIT_MIN_TIME && count <= LIMIT_MIN_COUNT) {
            return;
        }
        PowerCheckerNotifier.Timer thisWakelockTime = new PowerCheckerNotifier.Timer(allTime, count);
        mKernelWakelockStatsResult.put(wakeKey, thisWakelockTime);
    }

    /**
     * Sensor usage per uid for a SparseArray of sensors. The GPS sensor fills the uid totals that
     * computeUidSource later subtracts. Every other sensor is turned into an interval value
     * against the baseline stored under "uid_handle".
     */
    private void computeSensorState(SparseArray<? extends BatteryStats.Uid.Sensor> sensors,
                                    PowerCheckerNotifier.UidStatsInfo uidStatsInfo, int uid, long realtime) {
        if (sensors.size() <= 0) {
            return;
        }
        ArrayMap<Integer, PowerCheckerNotifier.Timer> sensorResultMap =
                new ArrayMap<Integer, PowerCheckerNotifier.Timer>();
        for (int k = 0; k < sensors.size(); k++) {
            BatteryStats.Uid.Sensor s = sensors.valueAt(k);
            // GPS is not thresholded here; its cumulative count and rounded millisecond hold time
            // go into uidStatsInfo.info.
            if (s.getHandle() == BatteryStats.Uid.Sensor.GPS) {
                BatteryStats.Timer timer = s.getSensorTime();
                uidStatsInfo.info.countGPS = timer.getCountLocked(NightStandbyRecord.WHICH);
                uidStatsInfo.info.gpsSensorHoldTime = (timer.getTotalTimeLocked(
                        realtime, NightStandbyRecord.WHICH) + 500) / 1000;
            } else {
                BatteryStats.Timer timer = s.getSensorTime();
                // Sensors without a timer are skipped; the Map overload below does the same with
                // an early continue.
                if (timer != null) {
                    int count = timer.getCountLocked(NightStandbyRecord.WHICH);
                    long time = (timer.getTotalTimeLocked(
                            realtime, NightStandbyRecord.WHICH) + 500) / 1000;

                    if (time <= 0) {
                        continue;
                    }

                    // Previous value read before being replaced by the current one.
                    PowerCheckerNotifier.Timer thisTime = mSensorStats.get(
                            uid + "_" + s.getHandle());

                    mSensorStats.put(uid + "_" + s.getHandle(),
                            new PowerCheckerNotifier.Timer(time, count));

                    if (mCurrentRecordStats != NightStandbyRecord.RECORD_CONTINUE) {
                        continue;
                    }

                    // Example: baseline 2 activations and 10000 ms, now 15 and 40000 ms, gives 13
                    // and 30000, which is reported.
                    if (thisTime != null) {
                        count -= thisTime.count;
                        time -= thisTime.time;
                        computeSensorStateResult(count, time, sensorResultMap, s.getHandle());
                    } else {
                        count += 0;
                        time -= 0;
                        computeSensorStateResult(count, time, sensorResultMap, s.getHandle());
                    }
                }
            }
        }
        // The uid is listed under sensors only when some sensor passed the limits.
        if (sensorResultMap.size() > 0) {
            mSensorStatsResult.put(uid, sensorResultMap);
        }
    }

    /**
     * Same computation as the SparseArray overload for sensors exposed as a Map. Here the baseline
     * and result keys come from the map key rather than from getHandle.
     */
    private void computeSensorState(Map<Integer, ? extends BatteryStats.Uid.Sensor> sensors,
                                    PowerCheckerNotifier.UidStatsInfo uidStatsInfo, int uid, long realtime) {
        if (sensors.size() <= 0) {
            return;
        }
        ArrayMap<Integer, PowerCheckerNotifier.Timer> sensorResultMap =
                new ArrayMap<Integer, PowerCheckerNotifier.Timer>();
        for (Map.Entry<Integer, ? extends BatteryStats.Uid.Sensor> ent : sensors.entrySet()) {
            BatteryStats.Uid.Sensor s = ent.getValue();
            if (s.getHandle() == BatteryStats.Uid.Sensor.GPS) {
                BatteryStats.Timer timer = s.getSensorTime();
                uidStatsInfo.info.countGPS = timer.getCountLocked(NightStandbyRecord.WHICH);
                uidStatsInfo.info.gpsSensorHoldTime = (timer.getTotalTimeLocked(
                        realtime, NightStandbyRecord.WHICH) + 500) / 1000;
            } else {
                BatteryStats.Timer timer = s.getSensorTime();

                if (timer == null) {
                    continue;
                }

                int count = timer.getCountLocked(NightStandbyRecord.WHICH);
                long time = (timer.getTotalTimeLocked(
                        realtime, NightStandbyRecord.WHICH) + 500) / 1000;

                if (time <= 0) {
                    continue;
                }

                // Baseline key uses the map key, e.g. "10123_5" for map key 5.
                PowerCheckerNotifier.Timer thisTime = mSensorStats.get(
                        uid + "_" + ent.getKey());

                mSensorStats.put(uid + "_" + ent.getKey(),
                        new PowerCheckerNotifier.Timer(time, count));

                if (mCurrentRecordStats != NightStandbyRecord.RECORD_CONTINUE) {
                    continue;
                }

                if (thisTime != null) {
                    count -= thisTime.count;
                    time -= thisTime.time;
                    computeSensorStatsResult(count, time, sensorResultMap, ent.getKey());
                } else {
                    count += 0;
                    time -= 0;
                    computeSensorStatsResult(count, time, sensorResultMap, ent.getKey());
                }
            }
        }
        // Result map is stored only when non-empty.
        if (sensorResultMap.size() > 0) {
            mSensorStatsResult.put(uid, sensorResultMap);
        }
    }

    /**
     * Limit filter for sensor intervals, identical in rule to the other Result helpers; the handle
     * is the result key.
     */
    private void computeSensorStateResult(int count, long allTime,
                                          ArrayMap<Integer, PowerCheckerNotifier.Timer> sensorResultMap, int sensorHandle) {
        if (count <= NightStandbyRecord.LIMIT_MIN_COUNT
                && allTime <= NightStandbyRecord.LIMIT_MIN_TIME) {
            return;
        }
        PowerCheckerNotifier.Timer resultTime
                = new PowerCheckerNotifier.Timer(allTime, count);
        sensorResultMap.put(sensorHandle, resultTime);
    }

    /**
     * Limit filter used by the Map sensor overload, with the same rule as
     * computeSensorStateResult.
     */
    private void computeSensorStatsResult(int count, long allTime,
                                          ArrayMap<Integer, PowerCheckerNotifier.Timer> sensorResultMap, int sensorHandle) {
        if (count <= NightStandbyRecord.LIMIT_MIN_COUNT
                && allTime <= NightStandbyRecord.LIMIT_MIN_TIME) {
            return;
        }
        PowerCheckerNotifier.Timer resultTime
                = new PowerCheckerNotifier.Timer(allTime, count);
        sensorResultMap.put(sensorHandle, resultTime);
    }

    /**
     * Sync usage per uid, as differences from the "uid_authority" baselines in mSyncStats. Any
     * exception drops the remaining syncs of this uid and is logged.
     */
    private void computeSyncStats(BatteryStats.Uid u, int uid, long realtime) {
        try {
            Map<String, ? extends BatteryStats.Timer> syncs = u.getSyncStats();
            if (syncs.size() <= 0) {
                return;
            }
            ArrayMap<String, PowerCheckerNotifier.Timer> syncResultMap =
                    new ArrayMap<String, PowerCheckerNotifier.Timer>();
            for (Map.Entry<String, ? extends BatteryStats.Timer> ent : syncs.entrySet()) {
                BatteryStats.Timer t = ent.getValue();
                // Microseconds rounded to the nearest millisecond, as for jobs.
                long totalTime = (t.getTotalTimeLocked(realtime, WHICH) + 500) / 1000;
                int count = t.getCountLocked(WHICH);
                // Syncs with zero rounded time are skipped before the baseline update.
                if (totalTime <= 0) {
                    continue;
                }

                PowerCheckerNotifier.Timer thisTime = mSyncStats.get(
                        uid + "_" + ent.getKey());

                mSyncStats.put(uid + "_" + ent.getKey(),
                        new PowerCheckerNotifier.Timer(totalTime, count));

                if (mCurrentRecordStats != NightStandbyRecord.RECORD_CONTINUE) {
                    continue;
                }

                // The difference goes through the limit filter; see LIMIT_MIN_COUNT.
                if (thisTime != null) {
                    count -= thisTime.count;
                    totalTime -= thisTime.time;
                    computeSyncStatsResult(count, totalTime, syncResultMap, ent.getKey());
                } else {
                    // A sync seen for the first time reports its full cumulative values.
                    count += 0;
                    totalTime -= 0;
                    computeSyncStatsResult(count, totalTime, syncResultMap, ent.getKey());
                }
            }
            if (syncResultMap.size() > 0) {
                mSyncStatsResult.put(uid, syncResultMap);
            }
        } catch (Exception e) {
            Log.e(TAG, "extract sync stasts info", e);
        }
    }

    /**
     * Limit filter for sync intervals, keyed by the sync key.
     */
    private void computeSyncStatsResult(int count, long allTime,
                                        ArrayMap<String, PowerCheckerNotifier.Timer> syncResultMap, String host) {
        if (count <= NightStandbyRecord.LIMIT_MIN_COUNT
                && allTime <= NightStandbyRecord.LIMIT_MIN_TIME) {
            return;
        }
        PowerCheckerNotifier.Timer resultTime = new PowerCheckerNotifier.Timer(allTime, count);
        syncResultMap.put(host, resultTime);
    }

    /**
     * Subtracts the previous per-uid counters from the current ones field by field into
     * resultStatsInfo, and stores the result for toUidJson. Outside RECORD_CONTINUE it does
     * nothing; the caller has already refreshed the baseline.
     */
    private void computeUidSource(int uid, PowerCheckerNotifier.UidStatsInfo resultStatsInfo,
                                  PowerCheckerNotifier.UidStatsInfo uidStatsInfo,
                                  PowerCheckerNotifier.UidRecordInfo mCurrentRecordInfoStats) {
        if (mCurrentRecordStats != NightStandbyRecord.RECORD_CONTINUE) {
            return;
        }
        // Example: previous mobile receive 1000000 bytes, now 1500000, gives 500000 for the
        // interval.
        if (mCurrentRecordInfoStats != null) {
            resultStatsInfo.info.mobileActiveTime = uidStatsInfo.info.mobileActiveTime
                    - mCurrentRecordInfoStats.info.mobileActiveTime;
            resultStatsInfo.info.mobileActiveCount = uidStatsInfo.info.mobileActiveCount
                    - mCurrentRecordInfoStats.info.mobileActiveCount;
            resultStatsInfo.info.mobileRxBytes = uidStatsInfo.info.mobileRxBytes
                    - mCurrentRecordInfoStats.info.mobileRxBytes;
            resultStatsInfo.info.mobileTxBytes = uidStatsInfo.info.mobileTxBytes
                    - mCurrentRecordInfoStats.info.mobileTxBytes;
            resultStatsInfo.info.wifiRxBytes = uidStatsInfo.info.wifiRxBytes
                    - mCurrentRecordInfoStats.info.wifiRxBytes;
            resultStatsInfo.info.wifiTxBytes = uidStatsInfo.info.wifiTxBytes
                    - mCurrentRecordInfoStats.info.wifiTxBytes;
            resultStatsInfo.info.mobileRxPackets = uidStatsInfo.info.mobileRxPackets
                    - mCurrentRecordInfoStats.info.mobileRxPackets;
            resultStatsInfo.info.mobileTxPackets = uidStatsInfo.info.mobileTxPackets
                    - mCurrentRecordInfoStats.info.mobileTxPackets;
            resultStatsInfo.info.wifiRxPackets = uidStatsInfo.info.wifiRxPackets
                    - mCurrentRecordInfoStats.info.wifiRxPackets;
            resultStatsInfo.info.wifiTxPackets = uidStatsInfo.info.wifiTxPackets
                    - mCurrentRecordInfoStats.info.wifiTxPackets;
            resultStatsInfo.info.totalUserCpuTime = uidStatsInfo.info.totalUserCpuTime
                    - mCurrentRecordInfoStats.info.totalUserCpuTime;
            resultStatsInfo.info.totalSystemCpuTime = uidStatsInfo.info.totalSystemCpuTime
                    - mCurrentRecordInfoStats.info.totalSystemCpuTime;
            resultStatsInfo.info.totalFgTimeMs = uidStatsInfo.info.totalFgTimeMs
                    - mCurrentRecordInfoStats.info.totalFgTimeMs;
            resultStatsInfo.info.totalFgTimes = uidStatsInfo.info.totalFgTimes
                    - mCurrentRecordInfoStats.info.totalFgTimes;
            resultStatsInfo.info.wifiScanTime = uidStatsInfo.info.wifiScanTime
                    - mCurrentRecordInfoStats.info.wifiScanTime;
            resultStatsInfo.info.fullWifiLockTime = uidStatsInfo.info.fullWifiLockTime
                    - mCurrentRecordInfoStats.info.fullWifiLockTime;
            resultStatsInfo.info.gpsSensorHoldTime = uidStatsInfo.info.gpsSensorHoldTime
                    - mCurrentRecordInfoStats.info.gpsSensorHoldTime;
            resultStatsInfo.info.totalFull = uidStatsInfo.info.totalFull
                    - mCurrentRecordInfoStats.info.totalFull;
            resultStatsInfo.info.totalPartial = uidStatsInfo.info.totalPartial
                    - mCurrentRecordInfoStats.info.totalPartial;
        } else {
            // A uid with no previous counters reports its full cumulative values for every field.
            resultStatsInfo.info.mobileActiveTime = uidStatsInfo.info.mobileActiveTime - 0;
            resultStatsInfo.info.mobileActiveCount = uidStatsInfo.info.mobileActiveCount + 0;
            resultStatsInfo.info.mobileRxBytes = uidStatsInfo.info.mobileRxBytes - 0;
            resultStatsInfo.info.mobileTxBytes = uidStatsInfo.info.mobileTxBytes - 0;
            resultStatsInfo.info.wifiRxBytes = uidStatsInfo.info.wifiRxBytes - 0;
            resultStatsInfo.info.wifiTxBytes = uidStatsInfo.info.wifiTxBytes - 0;
            resultStatsInfo.info.mobileRxPackets = uidStatsInfo.info.mobileRxPackets - 0;
            resultStatsInfo.info.mobileTxPackets = uidStatsInfo.info.mobileTxPackets - 0;
            resultStatsInfo.info.wifiRxPackets = uidStatsInfo.info.wifiRxPackets - 0;
            resultStatsInfo.info.wifiTxPackets = uidStatsInfo.info.wifiTxPackets - 0;
            resultStatsInfo.info.totalUserCpuTime = uidStatsInfo.info.totalUserCpuTime - 0;
            resultStatsInfo.info.totalSystemCpuTime = uidStatsInfo.info.totalSystemCpuTime - 0;
            resultStatsInfo.info.totalFgTimeMs = uidStatsInfo.info.totalFgTimeMs - 0;
            resultStatsInfo.info.totalFgTimes = uidStatsInfo.info.totalFgTimes + 0;
            resultStatsInfo.info.wifiScanTime = uidStatsInfo.info.wifiScanTime - 0;
            resultStatsInfo.info.fullWifiLockTime = uidStatsInfo.info.fullWifiLockTime - 0;
            resultStatsInfo.info.gpsSensorHoldTime = uidStatsInfo.info.gpsSensorHoldTime - 0;
            resultStatsInfo.info.totalFull = uidStatsInfo.info.totalFull - 0;
            resultStatsInfo.info.totalPartial = uidStatsInfo.info.totalPartial - 0;
        }
        // The difference is stored as a new UidRecordInfo for toUidJson.
        if (resultStatsInfo != null) {
            mPowerCheckerUidStatsResult.put(uid,
                    new PowerCheckerNotifier.UidRecordInfo(resultStatsInfo));
        }
    }

    /**
     * Partial wakelocks per uid. It also accumulates the uid's full and partial wakelock totals
     * into uidStatsInfo; those totals reach the output through computeUidSource rather than
     * through the per-wakelock results.
     */
    private void computeWakelock(PowerCheckerNotifier.UidStatsInfo uidStatsInfo,
                                 BatteryStats.Uid u, int uid, long realtime) {
        Map<String, ? extends BatteryStats.Uid.Wakelock> wakelocks = u.getWakelockStats();
        if (wakelocks.size() <= 0) {
            return;
        }
        ArrayMap<String, PowerCheckerNotifier.Timer> wakeLockResultMap =
                new ArrayMap<String, PowerCheckerNotifier.Timer>();
        for (Map.Entry<String, ? extends BatteryStats.Uid.Wakelock> ent : wakelocks.entrySet()) {
            BatteryStats.Uid.Wakelock wl = ent.getValue();

            BatteryStats.Timer fullWakeTimer = wl.getWakeTime(BatteryStats.WAKE_TYPE_FULL);
            BatteryStats.Timer partialWakeTimer = wl.getWakeTime(BatteryStats.WAKE_TYPE_PARTIAL);

            // Totals are summed over all wakelocks of the uid before any skip, so wakelocks below
            // the limits still count in them.
            uidStatsInfo.info.totalFull += PowerCheckerUtils
                    .computeWakeLockTime(fullWakeTimer, realtime, WHICH);
            uidStatsInfo.info.totalPartial += PowerCheckerUtils
                    .computeWakeLockTime(partialWakeTimer, realtime, WHICH);

            // Only partial wakelocks get per-name interval entries.
            if (partialWakeTimer != null) {
                int count = partialWakeTimer.getCountLocked(WHICH);
                long time = PowerCheckerUtils.computeWakeLockTime(partialWakeTimer,
                        realtime, WHICH);

                // Wakelocks with no time neither get a baseline nor a result.
                if (time <= 0) {
                    continue;
                }

                // Previous value for "uid_wakelockname" read before being overwritten.
                PowerCheckerNotifier.Timer thisTime = mPartialWakelockStats.get(
                        uid + "_" + ent.getKey());

                mPartialWakelockStats.put(uid + "_" + ent.getKey(),
                        new PowerCheckerNotifier.Timer(time, count));

                if (mCurrentRecordStats != NightStandbyRecord.RECORD_CONTINUE) {
                    continue;
                }

                // Example: baseline 30 acquisitions and 50000, now 35 and 130000, gives 5 and
                // 80000, which is kept because the time exceeds 60000.
                if (thisTime != null) {
                    count -= thisTime.count;
                    time -= thisTime.time;
                    computeWakelockResult(count, time, wakeLockResultMap, ent.getKey());
                } else {
                    count += 0;
                    time -= 0;
                    computeWakelockResult(count, time, wakeLockResultMap, ent.getKey());
                }
            }
        }

        // Only uids with a reported wakelock get an entry.
        if (wakeLockResultMap.size() > 0) {
            mPartialWakelockStatsResult.put(uid, wakeLockResultMap);
        }
    }

    /**
     * Limit filter for partial wakelock intervals, keyed by wakelock name.
     */
    private void computeWakelockResult(int count, long allTime,
                                       ArrayMap<String, PowerCheckerNotifier.Timer> wakeLockResultMap, String wakeLockKey) {
        if (count <= NightStandbyRecord.LIMIT_MIN_COUNT
                && allTime <= NightStandbyRecord.LIMIT_MIN_TIME) {
            return;
        }
        PowerCheckerNotifier.Timer resultTime
                = new PowerCheckerNotifier.Timer(allTime, count);
        wakeLockResultMap.put(wakeLockKey, resultTime);
    }

    /**
     * Reads all RPM sleep counters into one item. It returns null when subsystem stats are not
     * supported or the read fails, and then the subsystem check is skipped for this snapshot.
     */
    private SubSysCheckItem getCurRPMStatus() {
        if (KernelRpmStatsReader.isSupportReadSubSystemStat()) {
            try {
                // The counters are refreshed first; each getSubsysSleepCnt call then reads from
                // that refresh.
                KernelRpmStatsReader.readRpmStats();
                SubSysCheckItem item = new SubSysCheckItem();
                item.VddMinCnt =
                        KernelRpmStatsReader.getSubsysSleepCnt(KernelRpmStatsReader.RPMSubsys.RPM_VDD_MIN);

                item.APSSXoCnt =
                        KernelRpmStatsReader.getSubsysSleepCnt(KernelRpmStatsReader.RPMSubsys.RPM_APSS);

                item.MPSSXoCnt =
                        KernelRpmStatsReader.getSubsysSleepCnt(KernelRpmStatsReader.RPMSubsys.RPM_MPSS);

                item.ADSPXoCnt =
                        KernelRpmStatsReader.getSubsysSleepCnt(KernelRpmStatsReader.RPMSubsys.RPM_ADSP);

                item.SLPIXoCnt =
                        KernelRpmStatsReader.getSubsysSleepCnt(KernelRpmStatsReader.RPMSubsys.RPM_SLPI);

                item.CDSPXoCnt =
                        KernelRpmStatsReader.getSubsysSleepCnt(KernelRpmStatsReader.RPMSubsys.RPM_CDSP);

                return item;
            } catch (IOException e) {
                Log.e(TAG, " getCurRPMStatus" + e);
            }
        } else {
            return null;
        }

        return null;
    }

    /**
     * Treats a charging status as charging. A full battery counts only while plugged into AC, USB
     * or wireless: for example, full with plugged 0 is not charging. Any other status is not
     * charging.
     */
    private boolean isCharging(int status, int plugged) {
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            return true;
        } else if (status == BatteryManager.BATTERY_STATUS_FULL) {
            int mask =
                    BatteryManager.BATTERY_PLUGGED_AC | BatteryManager.BATTERY_PLUGGED_USB
                            | BatteryManager.BATTERY_PLUGGED_WIRELESS;
            return (plugged & mask) != 0;
        } else {
            return false;
        }
    }

    /**
     * Walks every uid in BatteryStats, fills a fresh cumulative snapshot of its counters, runs the
     * per-source collectors, and finally turns the counters into interval values. The realtime
     * passed in is battery realtime in microseconds.
     */
    private void recordAppSource(BatteryStatsImpl batteryInfo, long realtime) {
        final SparseArray<? extends BatteryStats.Uid> uidStats = batteryInfo.getUidStats();
        final int NU = uidStats.size();

        for (int iu = 0; iu < NU; iu++) {
            int uid = uidStats.keyAt(iu);
            BatteryStats.Uid u = uidStats.valueAt(iu);

            // Two objects per uid: uidStatsInfo receives the cumulative values and becomes the new
            // baseline, while resultStatsInfo receives the differences.
            PowerCheckerNotifier.UidStatsInfo uidStatsInfo =
                    new PowerCheckerNotifier.UidStatsInfo(mContext, uid, u);
            PowerCheckerNotifier.UidStatsInfo resultStatsInfo =
                    new PowerCheckerNotifier.UidStatsInfo(mContext, uid, u);

            // Foreground time is rounded to milliseconds and stored with the activity count.
            final BatteryStats.Timer fgTime = u.getForegroundActivityTimer();

            if (fgTime != null) {
                uidStatsInfo.info.totalFgTimeMs = (fgTime.getTotalTimeLocked(realtime, WHICH) + 500)
                        / 1000;
                uidStatsInfo.info.totalFgTimes = fgTime.getCountLocked(WHICH);
            }

            // Negative values are clamped to 0 so that they cannot produce negative baselines.
            if (uidStatsInfo.info.totalFgTimeMs < 0) {
                uidStatsInfo.info.totalFgTimeMs = 0;
            }
            if (uidStatsInfo.info.totalFgTimes < 0) {
                uidStatsInfo.info.totalFgTimes = 0;
            }

            computeWakelock(uidStatsInfo, u, uid, realtime);

            computeSyncStats(u, uid, realtime);

            computeJobStatsResult(u, uid, realtime);

            // The sensor collection is passed to whichever overload matches its runtime type.
            SparseArray<? extends BatteryStats.Uid.Sensor> sensors = u.getSensorStats();
            if (sensors instanceof Map) {
                computeSensorState((Map<Integer, ? extends BatteryStats.Uid.Sensor>)
                        sensors, uidStatsInfo, uid, realtime);
            } else if (sensors instanceof SparseArray) {
                computeSensorState(
                        (SparseArray<? extends BatteryStats.Uid.Sensor>) sensors, uidStatsInfo, uid, realtime);
            }

            // Wi-Fi lock and scan times are microseconds truncated to milliseconds.
            uidStatsInfo.info.fullWifiLockTime = u.getFullWifiLockTime(realtime, WHICH) / 1000;

            uidStatsInfo.info.wifiScanTime = u.getWifiScanTime(realtime, WHICH) / 1000;

            // CPU times are microseconds truncated to milliseconds. A failure here only leaves the
            // CPU fields at their initial values.
            try {
                uidStatsInfo.info.totalUserCpuTime = u.getUserCpuTimeUs(WHICH) / 1000;
                uidStatsInfo.info.totalSystemCpuTime = u.getSystemCpuTimeUs(WHICH) / 1000;
            } catch (Exception e) {
                Log.e(TAG, "extract total cpu time stats info", e);
            }
            //记录alarm数据
            computeAlarmStats(u, uid, uidStatsInfo);
            // Radio and traffic counters. If one call fails, the fields after it keep their
            // initial values for this uid.
            try {
                uidStatsInfo.info.mobileActiveTime = u.getMobileRadioActiveTime(WHICH) / 1000;
                uidStatsInfo.info.mobileActiveCount = u.getMobileRadioActiveCount(WHICH);
                uidStatsInfo.info.mobileRxBytes = u
                        .getNetworkActivityBytes(BatteryStats.NETWORK_MOBILE_RX_DATA,
                                WHICH);
                uidStatsInfo.info.mobileTxBytes = u
                        .getNetworkActivityBytes(BatteryStats.NETWORK_MOBILE_TX_DATA,
                                WHICH);
                uidStatsInfo.info.wifiRxBytes = u
                        .getNetworkActivityBytes(BatteryStats.NETWORK_WIFI_RX_DATA,
                                WHICH);
                uidStatsInfo.info.wifiTxBytes = u
                        .getNetworkActivityBytes(BatteryStats.NETWORK_WIFI_TX_DATA,
                                WHICH);
                uidStatsInfo.info.mobileRxPackets = u
                        .getNetworkActivityPackets(BatteryStats.NETWORK_MOBILE_RX_DATA,
                                WHICH);
                uidStatsInfo.info.mobileTxPackets = u
                        .getNetworkActivityPackets(BatteryStats.NETWORK_MOBILE_TX_DATA,
                                WHICH);
                uidStatsInfo.info.wifiRxPackets = u
                        .getNetworkActivityPackets(BatteryStats.NETWORK_WIFI_RX_DATA,
                                WHICH);
                uidStatsInfo.info.wifiTxPackets = u
                        .getNetworkActivityPackets(BatteryStats.NETWORK_WIFI_TX_DATA,
                                WHICH);
            } catch (Exception e) {
                Log.e(TAG, "extract mobile radio active stats info", e);
            }
            // The previous counters must be taken before put replaces them, otherwise
            // computeUidSource would subtract the uid from itself.
            PowerCheckerNotifier.UidRecordInfo mCurrentRecordInfoStats =
                    mPowerCheckerUidStats.get(uid);
            mPowerCheckerUidStats.put(uid, new PowerCheckerNotifier.UidRecordInfo(uidStatsInfo));
            computeUidSource(uid, resultStatsInfo, uidStatsInfo, mCurrentRecordInfoStats);
        }
    }

    /**
     * Copies the estimated mAh of each drain category into record, and tracks per-uid app power
     * against mAppPower. Any exception stops the walk, leaving the remaining categories at zero.
     */
    private void recordBatteryEstimated(BatteryStatsHelper.Helper helper, BatteryUsageStats record) {
        if (helper == null) {
            return;
        }
        try {
            List<BatterySipper> batterySippers = helper.getUsageList();

            final int numSippers = batterySippers.size();

            for (int i = 0; i < numSippers; i++) {
                BatterySipper bs = batterySippers.get(i);
                // Categories are matched by enum name; a name not listed falls to default and is
                // ignored.
                switch (bs.drainType.name()) {
                    case "IDLE":
                        record.mIdleEstimated = bs.totalPowerMah;
                        break;
                    case "CELL":
                        record.mCellStandbyEstimated = bs.totalPowerMah;
                        break;
                    case "PHONE":
                        record.mPhoneEstimated = bs.totalPowerMah;
                        break;
                    case "WIFI":
                        record.mWifiEstimated = bs.totalPowerMah;
                        break;
                    case "BLUETOOTH":
                        record.mBluetoothEstimated = bs.totalPowerMah;
                        break;
                    case "SCREEN":
                        record.mScreenEstimated = bs.totalPowerMah;
                        break;
                    case "CAMERA":
                        record.mCameraEstimated = bs.totalPowerMah;
                        break;
                    case "FLASHLIGHT":
                        record.mFlashEstimated = bs.totalPowerMah;
                        break;
                    case "USER":
                        record.mUserEstimated = bs.totalPowerMah;
                        break;
                    case "UNACCOUNTED":
                        record.mUnaccounted = bs.totalPowerMah;
                        break;
                    case "OVERCOUNTED":
                        record.mOverCounted = bs.totalPowerMah;
                        break;
                    case "APP":
                        // continue here moves on to the next sipper, skipping app sippers without
                        // a uid.
                        if (bs.uidObj == null) {
                            continue;
                        }
                        int uid = bs.uidObj.getUid();
                        String packageName = PowerCheckerCloudConfigure
                                .getPackageNameByUid(mContext, uid);

                        Double power = bs.totalPowerMah;

                        // 0 means no earlier value, so the full power counts.
                        double lastpower = 0.0F;

                        if (mAppPower.size() >= 0 && mAppPower.get(uid) != null) {
                            lastpower = mAppPower.get(uid);
                        }
                        // Baseline refreshed before the checks below, so the first snapshot or a
                        // non-positive value still becomes the next origin.
                        mAppPower.put(uid, power);

                        if (power <= 0) {
                            continue;
                        }

                        if (mCurrentRecordStats != NightStandbyRecord.RECORD_CONTINUE) {
                            continue;
                        }

                        // Example: last 12.5 mAh, now 20.0 mAh, gives 7.5 mAh stored with the
                        // package name. A drop or no change stores nothing.
                        if (lastpower > 0) {
                            double resultpower = power - lastpower;
                            if (!(resultpower > 0)) {
                                continue;
                            }
                            mAppPowerResult.put(uid, resultpower);
                            mAppPackageResult.put(uid, packageName);
                        } else {
                            mAppPowerResult.put(uid, power);
                            mAppPackageResult.put(uid, packageName);
                        }
                        // Ends the APP case after a result was stored.
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "extract battery stats screen off time", e);
        }
    }

    /**
     * Takes one cumulative snapshot. It returns null when the helper or its stats are unavailable,
     * and then no baseline or result is produced. Otherwise it fills the totals, then kernel,
     * estimate, per-uid and RPM data in that order.
     */
    private BatteryUsageStats recordBatteryStats() {
        BatteryStatsHelper.Helper helper =
                BatteryStatsHelper.getBatteryStatsHelper(mContext, NightStandbyRecord.WHICH);
        if (helper == null) {
            return null;
        }
        BatteryStatsImpl mBatteryInfo = helper.mBatteryStatsImpl;
        if (mBatteryInfo == null) {
            return null;
        }

        // BatteryStats expects microseconds, so both clocks are multiplied by 1000.
        long uptimeMills = SystemClock.uptimeMillis();
        long uptime = uptimeMills * 1000;
        long realtimeMills = SystemClock.elapsedRealtime();
        long realtime = realtimeMills * 1000;
        // Kernel and per-uid timers are evaluated at battery realtime, while the totals below use
        // the raw elapsed realtime.
        long realtimeFromBoot = mBatteryInfo.getBatteryRealtime(realtime);

        BatteryUsageStats record = new BatteryUsageStats();
        recordTotalSource(helper, realtime, uptime, record);
        recordKernelWakelock(mBatteryInfo, realtimeFromBoot);
        recordKernelWakeupReason(mBatteryInfo, realtimeFromBoot);
        recordBatteryEstimated(helper, record);
        recordAppSource(mBatteryInfo, realtimeFromBoot);
        // The RPM comparison runs last, on the same snapshot as the other collectors.
        updateSubSysAwakeRecognition();
        return record;
    }

    /**
     * Kernel wakelocks keyed by name. The three PowerManagerService entries are skipped, and the
     * rest are turned into interval results against mKernelWakelockStats.
     */
    private void recordKernelWakelock(BatteryStatsImpl batteryInfo, long realtime) {
        final Map<String, ? extends BatteryStats.Timer> kernelWakelockStats =
                batteryInfo.getKernelWakelockStats();
        if (kernelWakelockStats.isEmpty()) {
            return;
        }

        for (Map.Entry<String, ? extends BatteryStats.Timer> ent : kernelWakelockStats.entrySet()) {
            BatteryStats.Timer timer = ent.getValue();

            if (ent.getKey() == null ||
                    timer == null ||
                    ent.getKey().equals("PowerManagerService.WakeLocks") ||
                    ent.getKey().equals("PowerManagerService.Display") ||
                    ent.getKey().equals("PowerManagerService.Broadcasts")) {
                continue;
            }
            int count = timer.getCountLocked(WHICH);

            final long totalWakeLockTime = PowerCheckerUtils
                    .computeWakeLockTime(timer, realtime, WHICH);

            // Entries with no time get neither baseline nor result.
            if (totalWakeLockTime <= 0) {
                continue;
            }
            PowerCheckerNotifier.Timer keyStats = new PowerCheckerNotifier.Timer(totalWakeLockTime,
                    count);

            // Previous value read before being replaced.
            PowerCheckerNotifier.Timer record = mKernelWakelockStats.get
                    (ent.getKey());

            mKernelWakelockStats.put(ent.getKey(), keyStats);

            if (mCurrentRecordStats != NightStandbyRecord.RECORD_CONTINUE) {
                continue;
            }

            // Example: baseline 100 wakes and 200000, now 130 and 240000, gives 30 and 40000,
            // which is kept because 30 exceeds 10.
            if (record != null) {

                count = keyStats.count - record.count;

                computeKernelWakelockStats(keyStats.time - record.time,
                        count, ent.getKey());

            } else {

                count = keyStats.count + 0;

                computeKernelWakelockStats(keyStats.time - 0, count, ent.getKey());
            }
        }
    }

    /**
     * Kernel wakeup reasons with the same baseline and difference scheme as kernel wakelocks. Any
     * exception ends the walk and is logged.
     */
    private void recordKernelWakeupReason(BatteryStatsImpl batteryInfo, long realtime) {
        try {
            final Map<String, ? extends BatteryStats.Timer> wakeupReasonStats =
                    batteryInfo.getWakeupReasonStats();

            if (wakeupReasonStats.isEmpty()) {
                return;
            }

            for (Map.Entry<String, ? extends BatteryStats.Timer> ent : wakeupReasonStats.entrySet()) {
                BatteryStats.Timer timer = ent.getValue();

                if (ent.getKey() == null || timer == null) {
                    continue;
                }

                int count = timer.getCountLocked(WHICH);

                final long totalWakeTime = PowerCheckerUtils
                        .computeWakeLockTime(timer, realtime, WHICH);

                if (totalWakeTime <= 0) {
                    continue;
                }

                // Previous value read before the new cumulative Timer replaces it.
                PowerCheckerNotifier.Timer thisWakeUpTime = mKernelWakeupStats.get(ent.getKey());

                PowerCheckerNotifier.Timer record = new PowerCheckerNotifier.Timer(totalWakeTime,
                        count);
                mKernelWakeupStats.put(ent.getKey(), record);

                if (mCurrentRecordStats != NightStandbyRecord.RECORD_CONTINUE) {
                    continue;
                }
                // A reason seen for the first time reports its full cumulative values.
                if (thisWakeUpTime != null) {
                    count = record.count - thisWakeUpTime.count;
                    computeKernelWakeUpStats(record.time - thisWakeUpTime.time, count, ent.getKey());
                } else {
                    count = record.count + 0;
                    computeKernelWakeUpStats(record.time - 0, count, ent.getKey());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "extract wakeup reason stats", e);
        }

    }

    /**
     * Fills the device-wide totals of record. Times are microseconds converted to milliseconds;
     * traffic and power are cumulative. With no battery realtime it returns early and leaves every
     * other field at zero.
     */
    private BatteryUsageStats recordTotalSource(BatteryStatsHelper.Helper helper, long realtime,
                                                long uptime, BatteryUsageStats record) {
        if (helper == null) {
            return record;
        }

        BatteryStatsImpl batteryInfo = helper.mBatteryStatsImpl;
        if (batteryInfo == null) {
            return record;
        }

        double computedPower = helper.getComputedPower();

        // Midpoint of the drain bounds. For example, max 120 and min 100 give 110.
        double averagePower =
                (helper.getMaxDrainedPower() + helper.getMinDrainedPower()) / 2;

        try {
            record.mBatteryRealTime =
                    batteryInfo.computeBatteryRealtime(realtime, NightStandbyRecord.WHICH) / 1000;

            // A zero here leaves the record with only its time fields at zero; toJson then omits
            // them.
            if (record.mBatteryRealTime == 0 || realtime == 0) {
                return record;
            }
            record.mBatteryUpTime =
                    batteryInfo.computeBatteryUptime(uptime, NightStandbyRecord.WHICH) / 1000;
            record.mBatteryScreenOffRealTimeInc =
                    batteryInfo.computeBatteryScreenOffRealtime(realtime,
                            NightStandbyRecord.WHICH) / 1000;

            record.mBatteryScreenOffUpTimeInc =
                    batteryInfo.computeBatteryScreenOffUptime(uptime, NightStandbyRecord.WHICH) / 1000;

            record.mMobileRadioActiveTime =
                    batteryInfo.getMobileRadioActiveTime(realtime, NightStandbyRecord.WHICH) / 1000;
            record.mMobileRxTotalBytes = batteryInfo
                    .getNetworkActivityBytes(BatteryStats.NETWORK_MOBILE_RX_DATA,
                            NightStandbyRecord.WHICH);
            record.mMobileTxTotalBytes = batteryInfo
                    .getNetworkActivityBytes(BatteryStats.NETWORK_MOBILE_TX_DATA,
                            NightStandbyRecord.WHICH);
            record.mWifiRxTotalBytes = batteryInfo
                    .getNetworkActivityBytes(BatteryStats.NETWORK_WIFI_RX_DATA,
                            NightStandbyRecord.WHICH);
            record.mWifiTxTotalBytes = batteryInfo
                    .getNetworkActivityBytes(BatteryStats.NETWORK_WIFI_TX_DATA,
                            NightStandbyRecord.WHICH);

            record.mMobileRxTotalPackets = batteryInfo
                    .getNetworkActivityPackets(BatteryStats.NETWORK_MOBILE_RX_DATA,
                            NightStandbyRecord.WHICH);
            record.mMobileTxTotalPackets = batteryInfo
                    .getNetworkActivityPackets(BatteryStats.NETWORK_MOBILE_TX_DATA,
                            NightStandbyRecord.WHICH);
            record.mWifiRxTotalPackets = batteryInfo
                    .getNetworkActivityPackets(BatteryStats.NETWORK_WIFI_RX_DATA,
                            NightStandbyRecord.WHICH);
            record.mWifiTxTotalPackets = batteryInfo
                    .getNetworkActivityPackets(BatteryStats.NETWORK_WIFI_TX_DATA,
                            NightStandbyRecord.WHICH);

            record.mComputedPower = computedPower;
            record.mTotalAveragePower = averagePower;
            // The current level is stored, not a change; substract turns two levels into a drop.
            record.mBatteryLevel = Utils.getCurBatteryLevel(mContext);
        } catch (Exception e) {
            Log.e(TAG, "extract battery stats screen off time", e);
        }
        return record;
    }

    /**
     * The cloud value 1 enables the daily alarm and any other value removes it. The sleep and
     * battery receivers are registered in both cases.
     */
    private void registerBroadcastandAlarm(int setAlarm) {
        if (setAlarm == ALLOW_SET_ALARM) {
            registerAlarm();
        } else {
            unregisterAlarm();
        }
        registerBroadcast();
    }

    /**
     * Empties every per-interval result map and marks the subsystem check as absent. Baselines are
     * kept, so the next interval continues from them.
     */
    private void resetAllResult() {
        mKernelWakelockStatsResult.clear();
        mKernelWakeupStatsResult.clear();
        mPowerCheckerUidStatsResult.clear();
        mWakeupAlarmStatsResult.clear();
        mPartialWakelockStatsResult.clear();
        mSyncStatsResult.clear();
        mSensorStatsResult.clear();
        mJobStatsResult.clear();
        mAppPowerResult.clear();
        mAppPackageResult.clear();
        mSubSysCheck = -1;
    }

    /**
     * Full reset at the end or abort of a night: drops the last snapshot, every baseline, the RPM
     * history, the interval results and the per-state records. The next recording then starts only
     * at the first configured state.
     */
    private void resetAllStats() {
        if (mLastBatteryUsageStats != null) {
            mLastBatteryUsageStats.reset();
        }
        mKernelWakeupStats.clear();
        mKernelWakelockStats.clear();
        mPowerCheckerUidStats.clear();
        mLastWakeupAlarmStats.clear();
        mPartialWakelockStats.clear();
        mSyncStats.clear();
        mSensorStats.clear();
        mJobStats.clear();
        mAppPower.clear();
        mRpmItemHistoryStats.clear();
        resetAllResult();
        resetUploadResult();
    }

    /**
     * Drops the stored per-state records together with the interval results.
     */
    private void resetUploadResult() {
        mSleepModeResult.clear();
        resetAllResult();
    }

    /**
     * Closes one interval. It sets RECORD_CONTINUE so that the collectors fill the result maps,
     * snapshots, serializes the difference from the previous snapshot, and makes the new snapshot
     * the baseline. It returns null when no snapshot was available.
     */
    private JSONObject savePartRecord() {
        mCurrentRecordStats = RECORD_CONTINUE;
        BatteryUsageStats current = recordBatteryStats();
        if (current == null) {
            resetAllResult();
            return null;
        } else {
            // toJson reads the result maps, so it must run before resetAllResult below. With no
            // earlier snapshot, an empty one makes the difference equal to the cumulative values.
            JSONObject recordJson = toJson(current.substract(mLastBatteryUsageStats != null
                    ? mLastBatteryUsageStats : new BatteryUsageStats()));
            // Results are cleared right after use, so they never leak into the next interval.
            resetAllResult();
            mLastBatteryUsageStats = current;
            return recordJson;
        }
    }

    /**
     * Carries the current and previous sleep states in arg1 and arg2 to updateRecordBatteryStats
     * on the handler thread.
     */
    private void sendRecordMessage(int curState, int preState) {
        Message msg = Message.obtain(mHandler);
        msg.what = MSG_RECORD;
        msg.arg1 = curState;
        msg.arg2 = preState;
        mHandler.sendMessage(msg);
    }

    /**
     * Schedules the next alarm broadcast at the time from getNextAlarmTime. Request code 0 with
     * the same intent reuses the same PendingIntent, so a new call replaces the earlier alarm.
     */
    private void setNextAlarm() {
        if (DEBUG) {
            Log.d(TAG, "setNextAlarm");
        }
        Intent intent = new Intent(ACTION_RECORD_CHANGEME);
        PendingIntent restartIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        long nextTime = getNextAlarmTime();
        // An RTC alarm does not wake the device, so it is delivered at the first wake after the
        // target time.
        am.setExact(AlarmManager.RTC, nextTime, restartIntent);
    }

    /**
     * Starts a recording at the first configured state. On a charger it aborts at once; otherwise
     * the current cumulative snapshot becomes the baseline while collectors only refresh their
     * baselines.
     */
    private void startFirstRecord() {
        if (mCharging) {
            mCurrentRecordStats = RECORD_ABORT;
        } else {
            mCurrentRecordStats = RECORD_START;
            mLastBatteryUsageStats = recordBatteryStats();
        }
    }

    /**
     * Serializes one package's wakeup-alarm increase as tag and count.
     */
    private JSONObject toAlarmJson(Map.Entry<String, Integer> ent) {
        Integer entValue = ent.getValue();
        JSONObject json = new JSONObject();
        try {
            json.put(KEY_TAG, ent.getKey());
            json.put(KEY_COUNT, entValue);
        } catch (JSONException e) {
            Log.e(TAG, "toJson", e);
        }
        return json;
    }

    /**
     * Builds one array entry per pair of consecutive configured states, with the record stored
     * under the second state. For example, [1,2,3] gives "1-2" with the record of 2 and "2-3" with
     * the record of 3. It returns null on a JSON error.
     */
    private JSONObject toAllJson() {
        try {
            JSONArray jsonArray = new JSONArray();
            // A state without a stored record yields a null record value; org.json then leaves
            // that key out of the entry.
            for (int i = 0; i < mCloudConfigureState.length - 1; i++) {
                jsonArray.put(toSleepModeJson(mCloudConfigureState[i] + "-" +
                                mCloudConfigureState[i + 1],
                        mSleepModeResult.get(mCloudConfigureState[i + 1])));
            }
            JSONObject json = new JSONObject();
            if (jsonArray.length() != 0) {
                json.put("result", jsonArray);
            }
            return json;
        } catch (JSONException e) {
            Log.e(TAG, "toJson", e);
        }
        return null;
    }

    /**
     * Serializes a per-uid Timer entry. The key is a sync, job or wakelock name, or an Integer
     * sensor handle.
     */
    private JSONObject toAppSourceJson(Map.Entry<?, PowerCheckerNotifier.Timer> ent) {
        JSONObject json = new JSONObject();
        PowerCheckerNotifier.Timer timer = ent.getValue();

        try {
            json.put(KEY_TAG, ent.getKey());
            json.put(KEY_TIME, timer.time);
            json.put(KEY_COUNT, timer.count);
        } catch (JSONException e) {
            Log.e(TAG, "toJson", e);
        }
        return json;
    }

    /**
     * Turns an interval difference and the current result maps into one JSON object. Values that
     * are zero or negative are left out, and kernel arrays and the per-uid array appear only when
     * non-empty.
     */
    private JSONObject toJson(BatteryUsageStats record) {
        JSONObject json = new JSONObject();
        // The record time uses the device's default time zone.
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            //当前记录时间
            json.put(KEY_RECORD_TIME, sdformat.format(new Date(System.currentTimeMillis())));
            //屏幕熄灭时的时间
            if (record.mBatteryScreenOffRealTimeInc > 0) {
                // A zero or negative difference, for example when the snapshot fell back to zeros,
                // is simply omitted.
                json.put(KEY_TIME_ON_BATTERY_SCREEN_OFF, record.mBatteryScreenOffRealTimeInc);
            }
            if (record.mBatteryScreenOffUpTimeInc > 0) {
                json.put(KEY_TIME_ON_BATTERY_SCREEN_OFF_UPTIME, record.mBatteryScreenOffUpTimeInc);
            }
            //电池时间及开机时间
            if (record.mBatteryRealTime > 0) {
                json.put(KEY_TIME_ON_BATTERY, record.mBatteryRealTime);
            }
            if (record.mBatteryUpTime > 0) {
                json.put(KEY_TIME_ON_BATTERY_UPTIME, record.mBatteryUpTime);
            }
            //电池等级
            if (record.mBatteryLevel > 0) {
                // Carries the level drop from substract; no drop or a rise is omitted.
                json.put(KEY_POWER, record.mBatteryLevel);
            }
            //耗电信息记录
            if (record.mComputedPower > 0) {
                json.put(KEY_COMPUTED, PowerCheckerUtils.makemAh(record.mComputedPower));
            }
            if (record.mTotalAveragePower > 0) {
                json.put(KEY_ACTUAL, PowerCheckerUtils.makemAh(record.mTotalAveragePower));
            }
            if (record.mUnaccounted > 0) {
                json.put(KEY_UNACCOUNTED, PowerCheckerUtils.makemAh(record.mUnaccounted));
            }
            if (record.mOverCounted > 0) {
                json.put(KEY_OVERACCOUNTED, PowerCheckerUtils.makemAh(record.mOverCounted));
            }
            if (record.mScreenEstimated > 0) {
                json.put(KEY_SCREEN, PowerCheckerUtils.makemAh(record.mScreenEstimated));
            }
            if (record.mCameraEstimated > 0) {
                json.put(KEY_CAMERA, PowerCheckerUtils.makemAh(record.mCameraEstimated));
            }
            if (record.mFlashEstimated > 0) {
                json.put(KEY_FLASHLIGHT, PowerCheckerUtils.makemAh(record.mFlashEstimated));
            }
            if (record.mUserEstimated > 0) {
                json.put(KEY_USER, PowerCheckerUtils.makemAh(record.mUserEstimated));
            }
            if (record.mCellStandbyEstimated > 0) {
                json.put(KEY_CELLSTANDBY, PowerCheckerUtils.makemAh(record.mCellStandbyEstimated));
            }
            if (record.mPhoneEstimated > 0) {
                json.put(KEY_PHONECALLS, PowerCheckerUtils.makemAh(record.mPhoneEstimated));
            }
            if (record.mWifiEstimated > 0) {
                json.put(KEY_WIFI, PowerCheckerUtils.makemAh(record.mWifiEstimated));
            }
            if (record.mBluetoothEstimated > 0) {
                json.put(KEY_BLUETOOTH, PowerCheckerUtils.makemAh(record.mBluetoothEstimated));
            }
            if (record.mIdleEstimated > 0) {
                json.put(KEY_IDLE, PowerCheckerUtils.makemAh(record.mIdleEstimated));
            }
            //mMobileRadioActiveTime 无线唤醒时间
            if (record.mMobileRadioActiveTime > 0) {
                json.put(KEY_MOBILE_RADIO_ACTIVE_TIME, record.mMobileRadioActiveTime);
            }
            //流量统计
            if (record.mMobileRxTotalBytes > 0) {
                json.put(KEY_TOTAL_RX_MOBILE_NETWORK, record.mMobileRxTotalBytes);
            }
            if (record.mMobileTxTotalBytes > 0) {
                json.put(KEY_TOTAL_TX_MOBILE_NETWORK, record.mMobileTxTotalBytes);
            }
            if (record.mMobileRxTotalPackets > 0) {
                json.put(KEY_TOTAL_RX_MOBILE_NETWORK_PACKAGE, record.mMobileRxTotalPackets);
            }
            if (record.mMobileTxTotalPackets > 0) {
                json.put(KEY_TOTAL_TX_MOBILE_NETWORK_PACKAGE, record.mMobileTxTotalPackets);
            }
            if (record.mWifiRxTotalBytes > 0) {
                json.put(KEY_TOTAL_RX_WIFI_NETWORK, record.mWifiRxTotalBytes);
            }
            if (record.mWifiTxTotalBytes > 0) {
                json.put(KEY_TOTAL_TX_WIFI_NETWORK, record.mWifiTxTotalBytes);
            }
            if (record.mWifiRxTotalPackets > 0) {
                json.put(KEY_TOTAL_RX_WIFI_NETWORK_PACKAGE, record.mWifiRxTotalPackets);
            }
            if (record.mWifiTxTotalPackets > 0) {
                json.put(KEY_TOTAL_TX_WIFI_NETWORK_PACKAGE, record.mWifiTxTotalPackets);
            }

            //kernel相关的数据 wakeup wakelock
            if (mKernelWakelockStatsResult != null) {
                // Each kernel wakelock that passed the limits becomes an array element.
                Iterator<Map.Entry<String, PowerCheckerNotifier.Timer>> it =
                        mKernelWakelockStatsResult.entrySet().iterator();
                JSONArray jsonArray = new JSONArray();
                while (it.hasNext()) {
                    jsonArray.put(toSourceJson(it.next()));
                }
                if (jsonArray.length() != 0) {
                    json.put(KEY_KERNEL_WAKELOCK, jsonArray);
                }
            }
            if (mKernelWakeupStatsResult != null) {
                Iterator<Map.Entry<String, PowerCheckerNotifier.Timer>> it =
                        mKernelWakeupStatsResult.entrySet().iterator();
                JSONArray jsonArray = new JSONArray();
                while (it.hasNext()) {
                    jsonArray.put(toSourceJson(it.next()));
                }
                if (jsonArray.length() != 0) {
                    json.put(KEY_KERNEL_WAKEUP, jsonArray);
                }
            }
            // Present only when the RPM comparison ran for this interval.
            if (mSubSysCheck >= 0) {
                json.put(KEY_SUBSYSCHECK, mSubSysCheck);
            }

            // The uid list comes from a fresh BatteryStats query, so only uids present both there
            // and in mAppPowerResult are emitted.
            JSONArray jsonArrayUid = new JSONArray();
            SparseArray<? extends BatteryStats.Uid> uidStats = BatteryStatsHelper
                    .getBatteryStats(mContext, NightStandbyRecord.WHICH).getUidStats();

            // Uids without a positive power increase are skipped, because toUidJson returns null
            // for them.
            for (int i = 0; i < uidStats.size(); i++) {

                int uid = uidStats.keyAt(i);
                if (toUidJson(uid) != null) {
                    jsonArrayUid.put(toUidJson(uid));
                }
            }

            if (jsonArrayUid.length() != 0) {
                json.put(KEY_ROM_CORE, jsonArrayUid);
            }
        } catch (JSONException e) {
            Log.e(TAG, "toJson", e);
        }
        return json;
    }

    /**
     * Builds the night summary: the record time, the sleep states received since the last reset
     * concatenated as digits, and the three failure flags. It returns null on a JSON error.
     */
    private JSONObject toRecordAllJson() {
        SimpleDateFormat sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            JSONObject json = new JSONObject();
            //当前记录时间
            json.put(KEY_RECORD_TIME, sdformat.format(new Date(System.currentTimeMillis())));
            StringBuilder broadCast = new StringBuilder(1024);
            // Example: states 1, 2, 3 and 0 give "1230".
            for (Integer message : mSleepModeBroacast) {
                broadCast.append(message);
            }
            json.put(KEY_RECORD_SLEEP_MODE_MESSAGE, broadCast);
            // Each flag is 0, or -1 when that failure happened during the night.
            json.put(KEY_RECORD_FAIL_REASON_CHARGING, mChargingRecordFail);
            json.put(KEY_RECORD_FAIL_FIRST_CHARGING, mFirstModeChargingRecordFail);
            json.put(KEY_RECORD_FAIL_CLOUD_UPDATE, mCloudUpdateRecordFail);
            if (DEBUG) {
                Log.d(TAG, "Alarm toRecordAllJson finishedcloudParam == " + broadCast);
            }
            return json;
        } catch (JSONException e) {
            Log.e(TAG, "toJson", e);
        }
        return null;
    }

    /**
     * Wraps one interval record with the state range it covers.
     */
    private JSONObject toSleepModeJson(String rangeSleep, JSONObject json) {
        JSONObject sleepModeJson = new JSONObject();
        try {
            sleepModeJson.put(KEY_SLEEP_STATE, rangeSleep);
            sleepModeJson.put(KEY_RECORD_VALUE, json);
        } catch (JSONException e) {
            Log.e(TAG, "toJson", e);
        }
        return sleepModeJson;
    }

    /**
     * Serializes a kernel wakelock or wakeup reason as tag, time and count.
     */
    private JSONObject toSourceJson(
            Map.Entry<String, PowerCheckerNotifier.Timer> ent) {
        JSONObject json = new JSONObject();
        PowerCheckerNotifier.Timer timer = ent.getValue();

        try {
            json.put(KEY_TAG, ent.getKey().toString());
            json.put(KEY_TIME, timer.time);
            json.put(KEY_COUNT, timer.count);
        } catch (JSONException e) {
            Log.e(TAG, "toJson", e);
        }
        return json;
    }

    /**
     * Builds the per-uid object for one interval, or returns null when the uid has no positive
     * power increase. Counter fields come from mPowerCheckerUidStatsResult, followed by arrays for
     * syncs, jobs, wakelocks, sensors and alarms.
     */
    private JSONObject toUidJson(int uid) {
        try {
            if (mAppPowerResult.get(uid) == null) {
                return null;
            }
            if (mAppPowerResult.get(uid) <= 0) {
                return null;
            }
            JSONObject json = new JSONObject();
            json.put(KEY_UID, uid);
            json.put(KEY_PACKAGE, mAppPackageResult.get(uid));
            json.put(KEY_USAGE_POWER, PowerCheckerUtils.makemAh(mAppPowerResult.get(uid)));

            // A uid with power but no counter differences is emitted with uid, package and power
            // only.
            if (mPowerCheckerUidStatsResult.get(uid) == null) {
                return json;
            }
            PowerCheckerNotifier.UidRecordInfo resultStatsInfo
                    = mPowerCheckerUidStatsResult.get(uid);
            //数据不宜过大，如果大于0，则记录，否则不记录
            if (resultStatsInfo.info.mobileActiveTime > 0) {
                json.put(KEY_MOBILE_RADIO_ACTIVE, resultStatsInfo.info.mobileActiveTime);
            }
            if (resultStatsInfo.info.mobileActiveCount > 0) {
                json.put(KEY_MOBILE_RADIO_ACTIVE_COUNT, resultStatsInfo.info.mobileActiveCount);
            }
            if (resultStatsInfo.info.mobileRxBytes > 0) {
                json.put(KEY_RX_MOBILE_NETWORK, resultStatsInfo.info.mobileRxBytes);
            }
            if (resultStatsInfo.info.mobileTxBytes > 0) {
                json.put(KEY_TX_MOBILE_NETWORK, resultStatsInfo.info.mobileTxBytes);
            }
            if (resultStatsInfo.info.mobileRxPackets > 0) {
                json.put(KEY_RX_MOBILE_NETWORK_PACKAGE, resultStatsInfo.info.mobileRxPackets);
            }
            if (resultStatsInfo.info.mobileTxPackets > 0) {
                json.put(KEY_TX_MOBILE_NETWORK_PACKAGE, resultStatsInfo.info.mobileTxPackets);
            }
            if (resultStatsInfo.info.wifiRxPackets > 0) {
                json.put(KEY_RX_WIFI_NETWORK_PACKAGE, resultStatsInfo.info.wifiRxPackets);
            }
            if (resultStatsInfo.info.wifiTxPackets > 0) {
                json.put(KEY_TX_WIFI_NETWORK_PACKAGE, resultStatsInfo.info.wifiTxPackets);
            }
            if (resultStatsInfo.info.wifiRxBytes > 0) {
                json.put(KEY_RX_WIFI_NETWORK, resultStatsInfo.info.wifiRxBytes);
            }
            if (resultStatsInfo.info.wifiTxBytes > 0) {
                json.put(KEY_TX_WIFI_NETWORK, resultStatsInfo.info.wifiTxBytes);
            }
            if (resultStatsInfo.info.wifiScanTime > 0) {
                json.put(KEY_WIFI_SCAN_TIME, resultStatsInfo.info.wifiScanTime);
            }
            if (resultStatsInfo.info.gpsSensorHoldTime > 0) {
                json.put(KEY_SENSOR_GPS_TIME, resultStatsInfo.info.gpsSensorHoldTime);
            }
            if (resultStatsInfo.info.countGPS > 0) {
                json.put(KEY_SENSOR_GPS_TIME_COUNT, resultStatsInfo.info.countGPS);
            }
            if (resultStatsInfo.info.fullWifiLockTime > 0) {
                json.put(KEY_FULL_WIFI_LOCK_TIME, resultStatsInfo.info.fullWifiLockTime);
            }
            if (resultStatsInfo.info.totalUserCpuTime > 0) {
                json.put(KEY_TOTAL_USER_CPU_TIME, resultStatsInfo.info.totalUserCpuTime);
            }
            if (resultStatsInfo.info.totalSystemCpuTime > 0) {
                json.put(KEY_TOTAL_SYSTEM_CPU_TIME, resultStatsInfo.info.totalSystemCpuTime);
            }
            if (resultStatsInfo.info.totalFgTimeMs > 0) {
                json.put(KEY_FOREGROUND_ACTIVITIES, resultStatsInfo.info.totalFgTimeMs);
            }
            if (resultStatsInfo.info.totalFgTimes > 0) {
                json.put(KEY_FOREGROUND_ACTIVITIES_COUNT, resultStatsInfo.info.totalFgTimes);
            }
            if (resultStatsInfo.info.totalPartial > 0) {
                json.put(KEY_PARTIAL_WAKELOCK_TIME, resultStatsInfo.info.totalPartial);
            }
            if (resultStatsInfo.info.totalFull > 0) {
                json.put(KEY_FULL_WAKELOCK_TIME, resultStatsInfo.info.totalFull);
            }
            // Each source array is added only when the uid has results for it.
            if (mSyncStatsResult.get(uid) != null) {
                Iterator<Map.Entry<String, PowerCheckerNotifier.Timer>> it =
                        mSyncStatsResult.get(uid).entrySet().iterator();
                JSONArray jsonArray = new JSONArray();
                while (it.hasNext()) {
                    jsonArray.put(toAppSourceJson(it.next()));
                }
                if (jsonArray.length() != 0) {
                    json.put("sync", jsonArray);
                }
            }

            if (mJobStatsResult.get(uid) != null) {
                Iterator<Map.Entry<String, PowerCheckerNotifier.Timer>> it =
                        mJobStatsResult.get(uid).entrySet().iterator();

                JSONArray jsonArray = new JSONArray();
                while (it.hasNext()) {
                    jsonArray.put(toAppSourceJson(it.next()));
                }
                if (jsonArray.length() != 0) {
                    json.put("job", jsonArray);
                }
            }

            if (mPartialWakelockStatsResult.get(uid) != null) {
                Iterator<Map.Entry<String, PowerCheckerNotifier.Timer>> it =
                        mPartialWakelockStatsResult.get(uid).entrySet().iterator();
                JSONArray jsonArray = new JSONArray();
                while (it.hasNext()) {
                    jsonArray.put(toAppSourceJson(it.next()));
                }
                if (jsonArray.length() != 0) {
                    json.put("wakelock", jsonArray);
                }
            }

            // Sensor entries use the integer handle as the tag.
            if (mSensorStatsResult.get(uid) != null) {
                Iterator<Map.Entry<Integer, PowerCheckerNotifier.Timer>> it =
                        mSensorStatsResult.get(uid).entrySet().iterator();
                JSONArray jsonArray = new JSONArray();
                while (it.hasNext()) {
                    jsonArray.put(toAppSourceJson(it.next()));
                }
                if (jsonArray.length() != 0) {
                    json.put("sensor", jsonArray);
                }
            }

            // Alarm entries carry counts only, without time.
            if (mWakeupAlarmStatsResult.get(uid) != null) {
                Iterator<Map.Entry<String, Integer>> it =
                        mWakeupAlarmStatsResult.get(uid).entrySet().iterator();

                JSONArray jsonArray = new JSONArray();

                while (it.hasNext()) {
                    jsonArray.put(toAlarmJson(it.next()));
                }

                if (jsonArray.length() != 0) {
                    json.put("alarm", jsonArray);
                }
            }

            return json;
        } catch (JSONException e) {
            Log.e(TAG, "toJson", e);
        }
        return null;
    }

    /**
     * Removes both receivers, the battery listener and the alarm receiver, when the feature is
     * turned off.
     */
    private void unregisterBroadcastandAlarm() {
        unregisterBroadcast();
        unregisterAlarm();
    }

    /**
     * Rereads the feature switch and cloud parameters. When enabled, it registers receivers,
     * aborts a recording whose state list changed, and stores the new list. When disabled, it
     * unregisters everything. A parse failure is logged and leaves the previous list and
     * registrations as they were.
     */
    private void updateCloudFunction() {
        int setAlarm = 0;
        boolean enable = false;
        try {
            enable =
                    SimpleSettings.Misc
                            .getBoolean(mContext, "night_battery_usage", false
                            );
            if (enable) {
                // Each element must be a decimal integer after trimming, or the whole update stops
                // at the parse.
                String[] mCloudConfigureStateStr =
                        CloudFunctionConfig.getFunctionParameter(mContext,
                                "night_battery_usage", MONITER_START);
                int[] cloudConfigureState = new int[mCloudConfigureStateStr.length];

                for (int i = 0; i < mCloudConfigureStateStr.length; i++) {
                    cloudConfigureState[i] = Integer.parseInt(mCloudConfigureStateStr[i].trim());
                }

                // Second cloud parameter, defaulting to "0", so the alarm is off unless the
                // parameter is 1.
                setAlarm = Integer.parseInt(CloudFunctionConfig.getFunctionParameters2(
                        mContext, "night_battery_usage", "0"));
                registerBroadcastandAlarm(setAlarm);
                // The comparison needs the old list, so it runs before the assignment below.
                cloudUpdateChange(cloudConfigureState);
                mCloudConfigureState = cloudConfigureState;
            } else {
                unregisterBroadcastandAlarm();
            }

            if (DEBUG) {
                Log.d(TAG, "enable = " + enable + ", setAlarm = " + setAlarm);
            }
        } catch (Exception e) {
            Log.e(TAG, "get night mode record parameters failed: ", e);
        }
    }

    /**
     * Drives a night's recording on the handler thread. The first configured state starts a
     * recording, each later configured state closes an interval stored under that state, and the
     * last one also resets everything. States outside the list are ignored.
     */
    private void updateRecordBatteryStats(int curState, int preState) {
        if (DEBUG) {
            Log.d(TAG, "update record battery stats state = " + curState + ", prestate = " +
                    preState + ", mCurrentRecordStats = " + mCurrentRecordStats);
        }

        // At least two states are needed for an interval. The default {"-1"} therefore records
        // nothing.
        if (mCloudConfigureState.length <= 1) {
            return;
        }

        // Dropping to state 0 from any state other than 3 aborts the recording.
        if (preState != 3 && curState == 0) {
            mCurrentRecordStats = RECORD_ABORT;
        }

        // The first state always starts over, even after an abort, as long as the device is not
        // charging.
        if (mCloudConfigureState[0] == curState) {
            startFirstRecord();
        } else {
            // After an abort, the first later transition discards all baselines and results, and
            // nothing is saved until the first state comes again.
            if (mCurrentRecordStats == RECORD_ABORT) {
                resetAllStats();
                return;
            }
            if (!ArrayUtils.contains(mCloudConfigureState, curState)) {
                return;
            }
            boolean finished = true;
            if (mCloudConfigureState[mCloudConfigureState.length - 1] != curState) {
                finished = false;
            }
            // Example with [1,2,3]: at state 2 the record of the 1-to-2 interval is stored under
            // 2; at state 3 the 2-to-3 record is stored under 3, and then the reset below clears
            // baselines and stored records.
            mSleepModeResult.put(curState, savePartRecord());
            if (!finished) {
                return;
            }
            resetAllStats();
        }
    }

    /**
     * Compares the newest RPM reading with the previous one. During RECORD_CONTINUE, when the
     * VDD-min count did not change, it sets mSubSysCheck to the sum of bits for subsystems whose
     * counts also stayed the same.
     */
    private void updateSubSysAwakeRecognition() {
        SubSysCheckItem item = getCurRPMStatus();

        if (item == null) {
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "cur state is " + item.toString());
        }

        // The first reading only seeds the history.
        if (mRpmItemHistoryStats.size() > 0) {
            int awakeMsg = 0;
            int awakeMsgCount = 0;
            SubSysCheckItem lastItem = mRpmItemHistoryStats.get(0);

            if (lastItem != null && DEBUG) {
                Log.d(TAG, "last state is " + lastItem.toString());
            }

            if (lastItem == null) {
                return;
            }

            // Removing before adding keeps the history at no more than MAX_RPM_ITEM_NUMS entries.
            if (mRpmItemHistoryStats.size() >= MAX_RPM_ITEM_NUMS) {
                mRpmItemHistoryStats.removeLast();
            }

            // The new reading is stored even when no comparison follows, so the next snapshot
            // compares against it.
            mRpmItemHistoryStats.addFirst(item);

            if (mCurrentRecordStats != NightStandbyRecord.RECORD_CONTINUE) {
                return;
            }

            // If the VDD-min count changed, mSubSysCheck keeps its earlier value, -1 after
            // resetAllResult, and toJson omits it.
            if (lastItem.VddMinCnt == item.VddMinCnt) {
                if (lastItem.APSSXoCnt == item.APSSXoCnt) {
                    awakeMsg += APSS;
                    awakeMsgCount++;
                }
                if (lastItem.ADSPXoCnt == item.ADSPXoCnt) {
                    awakeMsg += ADSP;
                    awakeMsgCount++;
                }
                if (lastItem.MPSSXoCnt == item.MPSSXoCnt) {
                    awakeMsg += MPSS;
                    awakeMsgCount++;
                }
                if (lastItem.SLPIXoCnt == item.SLPIXoCnt) {
                    awakeMsg += SLPI;
                    awakeMsgCount++;
                }
                if (lastItem.CDSPXoCnt == item.CDSPXoCnt) {
                    awakeMsg += CDSP;
                    awakeMsgCount++;
                }
                // Example: APSS and MPSS unchanged, the others advanced, gives 2 + 1 = 3.
                mSubSysCheck = awakeMsg;
                if (DEBUG) {
                    Log.d(TAG, "awake founded msg " + awakeMsg + " " +
                            awakeMsgCount + ", sub sys check = " + mSubSysCheck
                    );
                }
            }
        } else {
            mRpmItemHistoryStats.addFirst(item);
        }
    }

    /**
     * Returns 09:00:00 of the next calendar day in local time. Calendar rolls the day over when
     * the added hours pass midnight, and the milliseconds of the current time are kept.
     */
    public long getNextAlarmTime() {
        Calendar calendar = Calendar.getInstance();
        // Moving from hour h to 33 always lands on hour 9 of the next day. For example, h 22 adds
        // 11 hours, and h 2 adds 31.
        int hour = 33 - calendar.get(Calendar.HOUR_OF_DAY);
        if (DEBUG) {
            Log.d(TAG, "current hour: " + calendar.get(Calendar.HOUR_OF_DAY) +
                    ", add interval: " + hour);
        }
        calendar.add(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Registers the alarm receiver once and schedules the first alarm; from then on each firing
     * reschedules itself.
     */
    public void registerAlarm() {
        if (mReceiver != null) {
            return;
        }
        mReceiver = broadcastReceiver();
        IntentFilter intentFilter = new IntentFilter(ACTION_RECORD_CHANGEME);
        mContext.registerReceiver(mReceiver, intentFilter);
        setNextAlarm();
    }

    /**
     * Registers the battery listener, delivered through mHandler, and the sleep-state receiver
     * together. mRegisterBroadcast keeps a second call from registering either twice.
     */
    void registerBroadcast() {
        if (mRegisterBroadcast) {
            return;
        }
        mBatteryChangedCallback = new PowerKeeperInterface.BatteryChangedCallback(mHandler,
                mBatteryStatusReceiver);
        mPowerKeeperManager.registerBatteryChangedListener(mBatteryChangedCallback);

        IntentFilter sleepFilter = new IntentFilter("action_sleep_state_changed");
        mContext.registerReceiver(mSleepModeReceiver, sleepFilter);
        mRegisterBroadcast = true;
    }

    /**
     * Starts a new night summary: the mode returns to 0 and the failure flags and state history
     * are cleared. Baselines and interval results are untouched.
     */
    public void resetRecord() {
        if (DEBUG) {
            Log.d(TAG, "resetRecord");
        }
        mCurrentSleepMode = 0;
        mCloudUpdateRecordFail = 0;
        mChargingRecordFail = 0;
        mFirstModeChargingRecordFail = 0;

        mSleepModeBroacast.clear();
    }

    /**
     * Unregisters the alarm receiver and clears mReceiver, so registerAlarm can register it again.
     */
    public void unregisterAlarm() {
        if (mReceiver == null) {
            return;
        }
        mContext.unregisterReceiver(mReceiver);
        mReceiver = null;
    }

    /**
     * Removes the sleep receiver and the battery listener registered by registerBroadcast.
     */
    void unregisterBroadcast() {
        if (!mRegisterBroadcast) {
            return;
        }

        if (DEBUG) {
            Log.d(TAG, "un-register sleep mode");
        }
        mContext.unregisterReceiver(mSleepModeReceiver);
        mPowerKeeperManager.unregisterBatteryChangedListener(mBatteryChangedCallback);
        mRegisterBroadcast = false;
    }

    /**
     * Device-wide snapshot of battery times, radio time, traffic, computed and estimated power in
     * mAh, and battery level. Snapshots hold cumulative values until substract turns two of them
     * into an interval.
     */
    private class BatteryUsageStats {
        private long mBatteryRealTime;
        private long mBatteryUpTime;

        private long mMobileRadioActiveTime;

        private long mMobileRxTotalPackets;
        private long mMobileTxTotalPackets;

        private long mWifiRxTotalPackets;
        private long mWifiTxTotalPackets;

        private long mMobileRxTotalBytes;
        private long mMobileTxTotalBytes;
        private long mWifiRxTotalBytes;
        private long mWifiTxTotalBytes;

        private long mBatteryScreenOffRealTimeInc;
        private long mBatteryScreenOffUpTimeInc;
        private long mBatteryLevel;

        private double mComputedPower;
        private double mTotalAveragePower;
        private double mUnaccounted;
        private double mOverCounted;

        private double mScreenEstimated;
        private double mCellStandbyEstimated;
        private double mBluetoothEstimated;
        private double mWifiEstimated;
        private double mIdleEstimated;
        private double mPhoneEstimated;
        private double mCameraEstimated;
        private double mFlashEstimated;
        private double mUserEstimated;

        /**
         * Starts every field at zero, so an empty snapshot subtracted from a real one yields its
         * cumulative values.
         */
        public BatteryUsageStats() {
            mBatteryRealTime = 0;
            mBatteryUpTime = 0;

            mMobileRadioActiveTime = 0;

            mMobileRxTotalPackets = 0;
            mMobileTxTotalPackets = 0;

            mWifiRxTotalPackets = 0;
            mWifiTxTotalPackets = 0;

            mMobileRxTotalBytes = 0;
            mMobileTxTotalBytes = 0;
            mWifiRxTotalBytes = 0;
            mWifiTxTotalBytes = 0;

            mBatteryScreenOffRealTimeInc = 0;
            mBatteryScreenOffUpTimeInc = 0;
            mBatteryLevel = 0;

            mComputedPower = 0.0f;
            mTotalAveragePower = 0.0f;
            mUnaccounted = 0.0f;
            mOverCounted = 0.0f;

            mScreenEstimated = 0.0f;
            mCellStandbyEstimated = 0.0f;
            mBluetoothEstimated = 0.0f;
            mWifiEstimated = 0.0f;
            mIdleEstimated = 0.0f;
            mPhoneEstimated = 0.0f;
            mCameraEstimated = 0.0f;
            mFlashEstimated = 0.0f;
            mUserEstimated = 0.0f;
        }

        /**
         * Zeroes every field in place; resetAllStats uses it on the last snapshot.
         */
        private void reset() {
            mBatteryRealTime = 0;
            mBatteryUpTime = 0;

            mMobileRadioActiveTime = 0;

            mMobileRxTotalPackets = 0;
            mMobileTxTotalPackets = 0;

            mWifiRxTotalPackets = 0;
            mWifiTxTotalPackets = 0;

            mMobileRxTotalBytes = 0;
            mMobileTxTotalBytes = 0;
            mWifiRxTotalBytes = 0;
            mWifiTxTotalBytes = 0;

            mBatteryScreenOffRealTimeInc = 0;
            mBatteryScreenOffUpTimeInc = 0;
            mBatteryLevel = 0;

            mComputedPower = 0.0f;
            mTotalAveragePower = 0.0f;
            mUnaccounted = 0.0f;
            mOverCounted = 0.0f;

            mScreenEstimated = 0.0f;
            mCellStandbyEstimated = 0.0f;
            mBluetoothEstimated = 0.0f;
            mWifiEstimated = 0.0f;
            mIdleEstimated = 0.0f;
            mPhoneEstimated = 0.0f;
            mCameraEstimated = 0.0f;
            mFlashEstimated = 0.0f;
            mUserEstimated = 0.0f;
        }

        /**
         * Returns this snapshot minus last, field by field, in a new object; neither input is
         * changed.
         */
        private BatteryUsageStats substract(BatteryUsageStats last) {
            BatteryUsageStats current = new BatteryUsageStats();

            current.mBatteryRealTime = mBatteryRealTime - last.mBatteryRealTime;
            current.mBatteryUpTime = mBatteryUpTime - last.mBatteryUpTime;

            current.mMobileRadioActiveTime = mMobileRadioActiveTime - last.mMobileRadioActiveTime;

            current.mMobileRxTotalPackets = mMobileRxTotalPackets - last.mMobileRxTotalPackets;
            current.mMobileTxTotalPackets = mMobileTxTotalPackets - last.mMobileTxTotalPackets;

            current.mWifiRxTotalPackets = mWifiRxTotalPackets - last.mWifiRxTotalPackets;
            current.mWifiTxTotalPackets = mWifiTxTotalPackets - last.mWifiTxTotalPackets;

            current.mMobileRxTotalBytes = mMobileRxTotalBytes - last.mMobileRxTotalBytes;
            current.mMobileTxTotalBytes = mMobileTxTotalBytes - last.mMobileTxTotalBytes;
            current.mWifiRxTotalBytes = mWifiRxTotalBytes - last.mWifiRxTotalBytes;
            current.mWifiTxTotalBytes = mWifiTxTotalBytes - last.mWifiTxTotalBytes;

            current.mBatteryScreenOffRealTimeInc = mBatteryScreenOffRealTimeInc -
                    last.mBatteryScreenOffRealTimeInc;
            current.mBatteryScreenOffUpTimeInc = mBatteryScreenOffUpTimeInc -
                    last.mBatteryScreenOffUpTimeInc;

            current.mComputedPower = mComputedPower - last.mComputedPower;
            current.mTotalAveragePower = mTotalAveragePower - last.mTotalAveragePower;
            current.mUnaccounted = mUnaccounted - last.mUnaccounted;
            current.mOverCounted = mOverCounted - last.mOverCounted;

            current.mScreenEstimated = mScreenEstimated - last.mScreenEstimated;
            current.mCellStandbyEstimated = mCellStandbyEstimated - last.mCellStandbyEstimated;
            current.mBluetoothEstimated = mBluetoothEstimated - last.mBluetoothEstimated;
            current.mWifiEstimated = mWifiEstimated - last.mWifiEstimated;
            current.mIdleEstimated = mIdleEstimated - last.mIdleEstimated;
            current.mPhoneEstimated = mPhoneEstimated - last.mPhoneEstimated;
            current.mCameraEstimated = mCameraEstimated - last.mCameraEstimated;
            current.mFlashEstimated = mFlashEstimated - last.mFlashEstimated;
            current.mUserEstimated = mUserEstimated - last.mUserEstimated;

            // Level is reversed, giving the drop. For example, last 80 and now 74 give 6, while a
            // rise gives a negative value that toJson omits.
            current.mBatteryLevel = last.mBatteryLevel - mBatteryLevel;
            return current;
        }

        /**
         * Debug text listing the fields as name-value pairs separated by spaces.
         */
        @Override
        public String toString() {
            StringBuilder stringBuilder = new StringBuilder(1024);
            stringBuilder.append("mBatteryRealTime ");
            stringBuilder.append(mBatteryRealTime);
            stringBuilder.append(" ");
            stringBuilder.append("mBatteryUpTime ");
            stringBuilder.append(mBatteryUpTime);
            stringBuilder.append(" ");

            stringBuilder.append("mMobileRadioActiveTime ");
            stringBuilder.append(mMobileRadioActiveTime);
            stringBuilder.append(" ");

            stringBuilder.append("mMobileRxTotalPackets ");
            stringBuilder.append(mMobileRxTotalPackets);
            stringBuilder.append(" ");
            stringBuilder.append("mMobileTxTotalPackets ");
            stringBuilder.append(mMobileTxTotalPackets);
            stringBuilder.append(" ");

            stringBuilder.append("mWifiRxTotalPackets ");
            stringBuilder.append(mWifiRxTotalPackets);
            stringBuilder.append(" ");
            stringBuilder.append("mWifiTxTotalPackets ");
            stringBuilder.append(mWifiTxTotalPackets);
            stringBuilder.append(" ");

            stringBuilder.append("mBatteryScreenOffRealTimeInc ");
            stringBuilder.append(mBatteryScreenOffRealTimeInc);
            stringBuilder.append(" ");
            stringBuilder.append("mBatteryScreenOffUpTimeInc ");
            stringBuilder.append(mBatteryScreenOffUpTimeInc);
            stringBuilder.append(" ");
            stringBuilder.append("mBatteryLevel ");
            stringBuilder.append(mBatteryLevel);
            stringBuilder.append(" ");

            stringBuilder.append("mComputedPower ");
            stringBuilder.append(mComputedPower);
            stringBuilder.append(" ");

            stringBuilder.append("mTotalAveragePower ");
            stringBuilder.append(mTotalAveragePower);
            stringBuilder.append(" ");
            stringBuilder.append("mUnaccounted ");
            stringBuilder.append(mUnaccounted);
            stringBuilder.append(" ");
            stringBuilder.append("mOverCounted ");
            stringBuilder.append(mOverCounted);
            stringBuilder.append(" ");

            stringBuilder.append("mScreenEstimated ");
            stringBuilder.append(mScreenEstimated);
            stringBuilder.append(" ");
            stringBuilder.append("mCellStandbyEstimated ");
            stringBuilder.append(mCellStandbyEstimated);
            stringBuilder.append(" ");
            stringBuilder.append("mBluetoothEstimated ");
            stringBuilder.append(mBluetoothEstimated);
            stringBuilder.append(" ");
            stringBuilder.append("mWifiEstimated ");
            stringBuilder.append(mWifiEstimated);
            stringBuilder.append(" ");
            stringBuilder.append("mIdleEstimated ");
            stringBuilder.append(mIdleEstimated);
            stringBuilder.append(" ");
            stringBuilder.append("mPhoneEstimated ");
            stringBuilder.append(mPhoneEstimated);
            stringBuilder.append(" ");
            stringBuilder.append("mCameraEstimated ");
            stringBuilder.append(mCameraEstimated);
            stringBuilder.append(" ");
            stringBuilder.append("mFlashEstimated ");
            stringBuilder.append(mFlashEstimated);
            stringBuilder.append(" ");
            stringBuilder.append("mUserEstimated ");
            stringBuilder.append(mUserEstimated);

            return stringBuilder.toString();
        }
    }

    /**
     * Serializes recording and cloud updates on the private HandlerThread, so snapshots, baselines
     * and the state list are never updated by two messages at once.
     */
    private class NightStandbyHandler extends Handler {

        public NightStandbyHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_RECORD:
                    updateRecordBatteryStats(msg.arg1, msg.arg2);
                    break;
                case MSG_UPDATECLOUDE:
                    updateCloudFunction();
                    break;
                default:
                    break;
            }
        }
    }
}
