/*
 * Runs a periodic power-abuse check as an Android service. An alarm, a binder trigger or a dump
 * request posts a cycle message to one handler thread. That thread pulls a fresh BatteryStatsImpl
 * and compares kernel wakelocks and each uid's partial wakelock, Wi-Fi scan, background GPS,
 * background CPU, wakeup alarm and mobile radio figures against percentage limits. Totals go to
 * the detect notifier, while growth since the previous cycle, kept in per-uid and per-process
 * snapshots, goes through the policy pre-filter to the controller. Battery, screen, foreground,
 * process-death and active-app events feed the same handler and lock, and boot completion loads
 * limits and arms the first alarm.
 */
package com.miui.powerkeeper.powerchecker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.BatteryStats;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.Log;
import android.util.Slog;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.android.internal.os.BatteryStatsImpl;
import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.TimeScheduleManager;
import com.miui.powerkeeper.analysis.MiStatsWrapper;
import com.miui.powerkeeper.analysis.PrivacyAuthorizationObserver;
import com.miui.powerkeeper.analysis.SettingUploadJobService;
import com.miui.powerkeeper.batterylife.BatteryLifeChecker;
import com.miui.powerkeeper.customerpower.CustomerPowerReceiver;
import com.miui.powerkeeper.compat.ContentObserverCompat;
import com.miui.whetstone.AppInfo;
import com.miui.whetstone.WhetstoneManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import miui.util.ReflectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state is guarded by mLock, and limits are kept as defaults plus per-uid SparseIntArray
 * overrides, read with the default as fallback. The cycle, the binder setters, the screen callback
 * and the content observer take the lock. The battery callback takes it only for the level update.
 * Handler messages all run on mHandlerThread.
 */
public class PowerCheckerService extends Service {
    static final String TAG = "PowerCheckerService";
    /**
     * Gates logd and several Log.d calls, so per-uid detail is logged only on debuggable builds.
     */
    static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * Lives in the app files dir and starts with a model line and a build-version line written by
     * createRecordFile. At boot, a header that does not match the current build makes
     * handleBootCompleted delete and recreate it.
     */
    public static final String RECORD_FILE = "power_check_stats.log";
    /**
     * An optional key=value file in the files dir, read once at boot by loadLimitConfig. Without
     * it the built-in defaults below stay in force.
     */
    public static final String DEFAULT_CONFIG_FILE = "power_check_default.conf";

    /**
     * Keys are trimmed and matched ignoring case in loadLimitConfig. Each one sets a single
     * default limit, which applies to any uid without its own override.
     */
    static final String KEY_ANDROID_WAKELOCK_RATIO = "default_android_wakelock_ratio";
    static final String KEY_AVG_WAKEUP_INTERVAL_LIMIT = "default_avg_wakeup_interval";
    static final String KEY_CPU_TIME_RATIO = "default_CPU_time_ratio";
    static final String KEY_GPS_TIME_RATIO = "default_bg_GPS_time_ratio";
    static final String KEY_KERNEL_WAKELOCK_RATIO = "default_kernel_wakelock_ratio";
    static final String KEY_MOBILE_RADIO_RATIO = "default_mobile_radio_ratio";
    static final String KEY_WIFI_SCAN_RATIO = "default_wifi_scan_ratio";
    /**
     * These build properties form the version string that createRecordFile writes into the record
     * header and that checkVersionWithRecordFile compares against it.
     */
    static final String MIUI_MODE_DEVICE_PROP = "ro.product.mod_device";
    static final String MIUI_PRODUCT_PROP = "ro.product.model";
    static final String MIUI_VERSION_PROP = "ro.build.version.incremental";

    private HandlerThread mHandlerThread;
    PowerCheckerService.PowerCheckHandler mHandler;

    PowerKeeperManager mPowerKeeperManager;

    final Object mLock = new Object();

    private BatteryStatsHelper mBatteryStatsHelper;
    private BatteryStatsImpl mBatteryStatsImpl;

    private BatteryUsageAttribute mBatteryUsageAttribute;

    private static final int WAKEUP_INTERVAL = 300000;
    /**
     * Divisor in the kernel wakelock count rule: more than one acquisition per 5,000 ms of battery
     * realtime is treated as excessive.
     */
    private static final int WAKELOCK_INTERVAL = 5000;
    private PowerCheckerDetectNotifier mPowerCheckerDetectNotifier;
    private PowerKeeperInterface.ProcessDiedCallback mProcessDiedCallback;
    private PowerKeeperInterface.ForegroundActivitiesChangedCallback mForegroundActivitiesChangedCallback;
    private PowerKeeperInterface.BatteryChangedCallback mBatteryChangedCallback;
    private PowerKeeperInterface.ScreenChangedCallback mScreenChangedCallback;

    /**
     * Baselines saved at the end of each check run with WHICH 3: raw elapsed realtime and UTC time
     * in microseconds, and the WHICH battery realtime. Zero means no baseline, so the next check
     * reports totals only and skips every per-cycle comparison.
     */
    private long mLastRawRealTime = 0;
    private long mLastBatteryRealTime = 0;
    private long mLastRawUTCTime = 0;
    /**
     * Battery stats start clock time, in microseconds, from the previous check. If it changes to a
     * time after the last UTC baseline, the stats are treated as reset.
     */
    private long mLastStartClockTime = 0;

    /**
     * True while the alarm schedule runs. Start and reschedule set it and stop clears it.
     * startPowerCheckerCycle re-arms the alarm only while it is set.
     */
    private boolean mPowerCheckerState = false;

    /**
     * Used when mUidPowerCheckerStates has no entry for a uid, so every uid is checked until
     * enableUidPowerCheck turns it off. The entry for uid 0 also switches the kernel wakelock
     * scan.
     */
    private boolean mDefaultUidPowerCheckState = true;
    /**
     * Default limits as percentages of battery realtime. mDefaultAverageWakeupIntervalLimit is the
     * exception: it is the minimum average gap between wakeups, in ms. loadLimitConfig may
     * overwrite any of them at boot.
     */
    private int mPlatformWakelockContributeLimitRatio = 10;
    private int mDefaultUidPartialWakelockLimitRatio = 10;
    private int mDefaultUidWifiScanLimitRatio = 10;
    private int mDefaultUidBgGPSTimeLimitRatio = 10;
    private int mDefaultUidBgCPUTimeLimitRatio = 10;
    private int mDefaultAverageWakeupIntervalLimit = 150000;
    private int mDefaultUidMobileRadioActiveLimitRatio = 10;

    /**
     * Per-uid overrides keyed by uid. A missing key falls back to the matching default above, and
     * a new put replaces an earlier override.
     */
    SparseBooleanArray mUidPowerCheckerStates = new SparseBooleanArray();
    private SparseIntArray mUidPartialWakelockLimitRatio = new SparseIntArray();
    private SparseIntArray mUidWifiScanLimitRatio = new SparseIntArray();
    private SparseIntArray mUidBgGPSTimeLimitRatio = new SparseIntArray();
    private SparseIntArray mUidBgCPUTimeLimitRatio = new SparseIntArray();
    private SparseIntArray mUidAverageWakeupIntervalLimit = new SparseIntArray();
    private SparseIntArray mUidMobileRadioActiveLimitRatio = new SparseIntArray();
    /**
     * Maps a uid, stored as a boxed Integer key, to the tag list stored by setUidLogTags. The
     * whole map is handed to LogCatcher in startLogging.
     */
    HashMap mUidLogTags = new HashMap();

    private static final String TIMER_ACTION = "com.miui.powerkeeper.powerchecker.startpowercheck";
    /**
     * Ten minutes in ms. It is also the minimum battery time, and the minimum growth since the
     * last check, that a check needs before it reports anything.
     */
    private static final int POWER_CHECK_CYCLE_INTERVAL = 600000;
    /**
     * Replaced by the policy's minimum interval on every config update. The fastcheck dump option
     * sets it to 180,000 ms.
     */
    int mPowerCheckCycleInterval = POWER_CHECK_CYCLE_INTERVAL;
    private AlarmManager mAlarmManager;
    /**
     * Records whether an alarm may be pending, so cancelScreenTimeoutAlarm cancels only after
     * setPowerCheckerCycleAlarm has run.
     */
    private boolean mSetPowerCheckerCycleAlarm;

    /**
     * Snapshots from the previous check run with WHICH 3: a UidRecordInfo per app uid, CPU times
     * per "uid_process" key and wakeup counts per "uid_package" key. Each check reads the old
     * entry before storing the new one, and the difference gives the increment.
     */
    private SparseArray mPowerCheckerUidStats = new SparseArray();
    private ArrayMap<String, PowerCheckerNotifier.CpuTime> mProcCpuTimeStats = new ArrayMap<String, PowerCheckerNotifier.CpuTime>();
    private ArrayMap<String,Integer> mPkgWakeupStats = new ArrayMap<String, Integer>();

    /**
     * Stats type passed to every BatteryStats query. The dump path switches it to 0 for one check
     * and then back to 3. Only a value of 3 opens a controller pass, updates snapshots and moves
     * baselines.
     */
    public static int WHICH = 3;
    /**
     * Handler message codes. arg1 and arg2 carry the charging state, a uid or an on/off flag,
     * depending on the message.
     */
    private static final int MSG_POWER_CHECK_CYCLE_START = 1;
    private static final int MSG_POWER_CHECK_CYCLE_DONE = 2;
    private static final int MSG_POWER_CHECK_UPDATE_CONFIG = 3;
    private static final int MSG_POWER_CHECK_POWER_CHANGE = 4;
    private static final int MSG_POWER_CHECK_SCREEN_CHANGE = 5;
    private static final int MSG_POWER_CHECK_FOREGROUND_ACTIVITY_CHANGE = 6;
    private static final int MSG_POWER_CHECK_AUDIO_STATUS_CHANGE = 7;
    /**
     * Set when the battery level drops and cleared after each cycle. triggerPowerCheckerInternal
     * starts a check only while this flag or mFastCheck is set.
     */
    boolean mPowerCheckerReady = false;
    private boolean mFastCheck = false;
    /**
     * Volatile because the handler thread reads it without holding mLock.
     */
    volatile boolean mScreenOn;
    /**
     * These start at -1, so the first battery report always counts as a status change. isCharging
     * treats -1 as not charging.
     */
    int mBatteryStatus = -1;
    int mBatteryPlugged = -1;
    /**
     * Starts at 0, so the first report (say level 85) only records the level. A later drop to 84
     * makes checks ready.
     */
    int mBatteryLevel;
    PowerCheckerController mPowerCheckerController;
    PowerCheckerBatteryStats mPowerCheckerBatteryStats;
    private PowerCheckerProcessStats mPowerCheckerProcessStats;
    PowerCheckerPolicy mPowerCheckerPolicy;
    private PowerCheckerProcessNotifier mPowerCheckerProcessNotifier;
    private boolean mBootCompleted;
    NightPowerAbnormalChecker mNightPowerAbnormalChecker;
    NightStandbyRecord mNightStandbyRecord;

    /**
     * Registered in onCreate for TIMER_ACTION only. It turns each alarm broadcast into a cycle
     * message.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "receive: " + action);
            if (TIMER_ACTION.equals(action)) {
                // Posting a message rather than calling the cycle directly keeps the check on the
                // handler thread, while the broadcast itself arrives on the main thread.
                mHandler.sendEmptyMessage(MSG_POWER_CHECK_CYCLE_START);
            }
        }
    };

    /**
     * When PowerCheckerCloudUpdate reports that a cloud update was applied, a config message is
     * posted so the policy and the cycle interval are reread.
     */
    private PowerKeeperInterface.ICloudUpdateListener mCloudUpdateListener = new PowerKeeperInterface.ICloudUpdateListener() {
        public void onCloudUpdate() {
            if (PowerCheckerCloudUpdate.startCloudUpdate(PowerCheckerService.this)) {
                mHandler.sendEmptyMessage(MSG_POWER_CHECK_UPDATE_CONFIG);
            }
        }
    };

    /**
     * Foreground changes are passed on as a handler message, so the battery stats bookkeeping
     * happens on the handler thread.
     */
    private PowerKeeperInterface.IForegroundActivitiesChangedListener mProcessObserver = new PowerKeeperInterface.IForegroundActivitiesChangedListener() {
        public void onForegroundActivitiesChanged(int uid, boolean foreground) {
            updateForFgUidChangedLocked(uid, foreground);
        }
    };

    /**
     * Process deaths go straight to the controller, without a handler message.
     */
    private PowerKeeperInterface.IProcessDiedListener mProcessDiedObserver = new PowerKeeperInterface.IProcessDiedListener() {
        public void onProcessDiedListener(int pid, int uid) {
            mPowerCheckerController.notifyProcessDied(pid, uid);
        }
    };

    /**
     * Level changes are recorded under mLock. Charging transitions are derived from status and
     * plug, then posted as MSG_POWER_CHECK_POWER_CHANGE with arg1 1 for charging and 0 for not
     * charging.
     */
    private PowerKeeperInterface.IBatteryChangedListener mBatteryStatusReceiver = new PowerKeeperInterface.IBatteryChangedListener() {
        public void onBatteryChanged(int status, int health, int level, int scale, int plugged) {
            Log.d(TAG, "onBatteryChanged, mBatteryLevel = " + mBatteryLevel + ", status = " + status + ", level = " + level + ", plug = " + plugged);
            synchronized (mLock) {
                // A rising level, as while charging, updates the stored level without making
                // checks ready.
                if (level != mBatteryLevel) {
                    // Power checking becomes ready once the level drops
                    if (level < mBatteryLevel) {
                        mPowerCheckerReady = true;
                    }
                    mBatteryLevel = level;
                }
            }
            // Only a flip of isCharging posts a message. Going from charging to full while still
            // plugged keeps charging true, so nothing is sent.
            if ((status != mBatteryStatus) || (plugged != mBatteryPlugged)) {
                boolean wasCharging = isCharging(mBatteryStatus, mBatteryPlugged);
                boolean charging = isCharging(status, plugged);
                mBatteryStatus = status;
                mBatteryPlugged = plugged;
                if (wasCharging != charging) {
                    Message message;
                    if (charging) {
                        message = Message.obtain(mHandler, MSG_POWER_CHECK_POWER_CHANGE, 1, 0);
                    } else {
                        message = Message.obtain(mHandler, MSG_POWER_CHECK_POWER_CHANGE, 0, 0);
                    }
                    mHandler.sendMessage(message);
                }
            }
        }
    };

    /**
     * A notification that matches the state already recorded is ignored, so repeated screen events
     * do not post the screen message again.
     */
    private PowerKeeperInterface.IScreenChangedListener mScreenReceiver = new PowerKeeperInterface.IScreenChangedListener() {
        public void onRegistered(boolean registered) {}

        public void onScreenChanged(boolean screenOn) {
            synchronized (mLock) {
                if (mScreenOn != mPowerKeeperManager.isScreenOn()) {
                    updateForScreenChangedLocked();
                }
            }
        }
    };

    /**
     * Each bind returns a new stub over this service. All stubs share the service's state and
     * lock.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinderService(this).asBinder();
    }

    //active_app
    private ContentObserver mActiveContentObserver;
    /**
     * Matches URIs with one extra path segment under the querybyapp path of the active policy
     * provider and maps them to TYPE_ACTIVE_APP.
     */
    private static final UriMatcher sMatcher;
    private static final int TYPE_ACTIVE_APP = 256;
    /**
     * Bit mask tested against the cursor's type column. A type sharing any bit with 10 (binary
     * 1010) marks the uid as active.
     */
    private static final int mActiveTypeMatcher = 10;
    static {
        // Unmatched URIs return NO_MATCH, which the switch in onActiveContentChangeLocked ignores.
        sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sMatcher.addURI("com.miui.whetstone", "activepolicymanager/querybyapp/*", TYPE_ACTIVE_APP);
    }

    /**
     * Observes the querybyapp URI and everything under it (notifyForDescendants is true) for the
     * owner user. onChange runs on mHandler's thread and forwards the change under mLock.
     */
    private void registerActiveCheck() {
        ContentResolver contentResolver = ContextHelper.getContentResolverForUser(this, UserHandle.OWNER);
        Uri mActiveAppUri = Uri.parse("content://com.miui.whetstone/activepolicymanager/querybyapp");
        mActiveContentObserver = new ContentObserverCompat(mHandler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // A null URI carries no package or uid, so it is ignored.
                if (uri == null) {
                    return;
                }
                synchronized (mLock) {
                    onActiveContentChangeLocked(selfChange, uri);
                }
            }
        };
        contentResolver.registerContentObserver(mActiveAppUri, true, mActiveContentObserver);
    }

    /**
     * Handles a change to one app's entry. The provider is queried with the changed URI, and the
     * first row's type decides whether the app is active. The result goes to the handler as
     * MSG_POWER_CHECK_AUDIO_STATUS_CHANGE, with the uid in arg1 and 1 or 0 in arg2.
     */
    final void onActiveContentChangeLocked(boolean selfChange, Uri uri) {
        if(DEBUG) {
            Log.d(TAG,"onActiveContentChangeLocked, " + uri.toSafeString());
        }
        switch(sMatcher.match(uri)) {
            case TYPE_ACTIVE_APP:
                // The last path segment must hold "package|uid". For example,
                // "com.example.app|10123" yields package com.example.app and uid 10123.
                String packageName = uri.getLastPathSegment().trim().split("\\|")[0];
                int uid = Integer.parseInt(uri.getLastPathSegment().trim().split("\\|")[1]);
                boolean active = false;

                if(DEBUG) Log.d(TAG,"onActiveContentChangeLocked, packageName: " + packageName + " uid: " + uid);
                Cursor activecursor = ContextHelper.getContentResolverForUser(this, UserHandle.OWNER)
                        .query(uri, null, null, null, null);
                // No cursor, an empty cursor, or a type without the mask bits all leave active
                // false, so the app is reported inactive.
                if(activecursor != null) {
                    if (activecursor.getCount() != 0 && activecursor.moveToFirst()) {
                        int type = activecursor.getInt(ACTIVE_INFO_COLUMN.TYPE_INDEX);
                        if ((type & mActiveTypeMatcher) != 0) {
                            // These two reads only feed the debug log.
                            String pkgName = activecursor.getString(ACTIVE_INFO_COLUMN.PACKAGE_NAME_INDEX);
                            int uid_temp = activecursor.getInt(ACTIVE_INFO_COLUMN.UID_INDEX);
                            active = true;
                            if(DEBUG) Log.d(TAG,"onActiveContentChangeLocked, packageName: " + pkgName + " uid: " + uid_temp + " type: " + type);
                        }
                    }
                    activecursor.close();
                }
                Log.d(TAG,"onActiveContentChangeLocked, uid: " + uid + " Active: " + active);
                // A message is sent for every matched change, active or not, so the inactive state
                // also reaches the battery stats helper.
                Message message = Message.obtain(mHandler,MSG_POWER_CHECK_AUDIO_STATUS_CHANGE, uid, (active ? 1 : 0));
                mHandler.sendMessage(message);
                break;
        }

    }

    /**
     * Build order matters. The handler thread and handler exist before any helper that takes
     * mHandler or its looper, and listeners are registered only after the objects they call into
     * are built.
     */
    @Override
    public void onCreate() {
        mPowerKeeperManager = PowerKeeperManager.getInstance(this);
        mBatteryStatsHelper = new BatteryStatsHelper(this);
        mPowerCheckerDetectNotifier = new PowerCheckerDetectNotifier(this);
        mBatteryUsageAttribute = new BatteryUsageAttribute(this, mLock);
        // The thread must be started before its looper is taken for mHandler, the controller and
        // the night checkers. Every message in this service runs on it.
        mHandlerThread = new HandlerThread("PowerCheckerService");
        mHandlerThread.start();
        mHandler = new PowerCheckerService.PowerCheckHandler(this, mHandlerThread.getLooper());
        mPowerCheckerBatteryStats = new PowerCheckerBatteryStats(this);
        mPowerCheckerProcessStats = new PowerCheckerProcessStats(this);
        mPowerCheckerProcessNotifier = new PowerCheckerProcessNotifier(this);
        mPowerCheckerPolicy = new PowerCheckerPolicy(this, mPowerCheckerProcessStats,
                mPowerCheckerProcessNotifier);
        mPowerCheckerController = new PowerCheckerController(this, mHandlerThread.getLooper(), mPowerCheckerPolicy,
                mPowerCheckerProcessStats, mPowerCheckerProcessNotifier);
        // The cloud update listener is wrapped with mHandler. An applied update posts
        // MSG_POWER_CHECK_UPDATE_CONFIG.
        PowerKeeperInterface.CloudUpdateCallback cloudUpdateCallback = new PowerKeeperInterface.CloudUpdateCallback(mHandler, mCloudUpdateListener);
        mPowerKeeperManager.registerCloudUpdateListener(cloudUpdateCallback);
        mAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
        mSetPowerCheckerCycleAlarm = false;
        IntentFilter filter = new IntentFilter(TIMER_ACTION);
        registerReceiver(mReceiver, filter);
        mForegroundActivitiesChangedCallback = new PowerKeeperInterface.ForegroundActivitiesChangedCallback(mHandler, mProcessObserver);
        mPowerKeeperManager.registerForegroundActivitiesChangedListener(mForegroundActivitiesChangedCallback);
        mProcessDiedCallback = new PowerKeeperInterface.ProcessDiedCallback(mHandler, mProcessDiedObserver);
        mPowerKeeperManager.registerProcessDiedListener(mProcessDiedCallback);
        mBatteryChangedCallback = new PowerKeeperInterface.BatteryChangedCallback(mHandler, mBatteryStatusReceiver);
        mPowerKeeperManager.registerBatteryChangedListener(mBatteryChangedCallback);
        // The screen state is read before the screen listener is registered, so the listener's
        // comparison has a starting value.
        mScreenOn = mPowerKeeperManager.isScreenOn();
        mScreenChangedCallback = new PowerKeeperInterface.ScreenChangedCallback(mHandler, mScreenReceiver);
        mPowerKeeperManager.registerScreenChangedListener(mScreenChangedCallback);

        registerActiveCheck();

        // The night checks run beside the periodic check: the abnormal checker on the night time
        // span, the standby record on its own sleep-state broadcasts.
        mNightPowerAbnormalChecker = new NightPowerAbnormalChecker(this, mHandlerThread.getLooper());
        mPowerKeeperManager.getTimeScheduleManager().registerNotifier(
                TimeScheduleManager.TIME_SCHEDULE_TYPE_NIGHT, mNightPowerAbnormalChecker);
        mNightStandbyRecord = new NightStandbyRecord(this);
        // battery life per power mode, accounted when the night time span starts
        BatteryLifeChecker batteryLifeChecker = new BatteryLifeChecker(this, mHandlerThread.getLooper());
        mPowerKeeperManager.getTimeScheduleManager().registerNotifier(
                TimeScheduleManager.TIME_SCHEDULE_TYPE_NIGHT, batteryLifeChecker);
        CustomerPowerReceiver.register(this);
        new PrivacyAuthorizationObserver().register(this);
        MiStatsWrapper.initMitats(this);
    }

    /**
     * Only the handler thread is stopped here. quitSafely still lets messages that are already due
     * run first.
     */
    @Override
    public void onDestroy() {
        mHandlerThread.quitSafely();
    }

    /**
     * A start with an action reacts only to ACTION_BOOT_COMPLETED and takes startImmediately from
     * the extra. A start with no intent or no action, such as a sticky restart, checks
     * sys.boot_completed instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && intent.getAction() != null) {
            Slog.d(TAG, "onStartCommand: " + intent.toString());
            if(intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
                handleBootCompleted(intent.getBooleanExtra("startImmediately", false));
            }
        } else {
            if(SystemProperties.get("sys.boot_completed").equals("1")) {
                handleBootCompleted(false);
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which lands in the
        // property check above.
        return START_STICKY;
    }

    /**
     * Runs once per service instance, because mBootCompleted turns later calls into no-ops. It
     * loads default limits, validates or recreates the record file, and queues a policy reload. It
     * then primes the battery stats helper with the screen state and starts the schedule.
     */
    public void handleBootCompleted(boolean startImmediately) {
        if(!mBootCompleted) {
            File defaultConfig = new File(getFilesDir().getAbsolutePath() + "/" + DEFAULT_CONFIG_FILE);
            if (defaultConfig.exists()) {
                loadLimitConfig(defaultConfig);
            }
            File file = new File(getFilesDir().getAbsolutePath() + "/" + RECORD_FILE);
            // A record file from another build is deleted. If the delete fails, the old file stays
            // and is reused as it is.
            if (file.exists() && !checkVersionWithRecordFile(file)) {
                if (!file.delete()) {
                    Log.e(TAG, file + " delete fail");
                }
            }
            if (!file.exists()) {
                createRecordFile(file);
            }
            // The config message is handled later on the handler thread, so the alarm armed below
            // may still use the interval held before this reload.
            mHandler.sendEmptyMessage(MSG_POWER_CHECK_UPDATE_CONFIG);
            // Screen off is passed as true here, which matches what the screen-change handler
            // passes.
            mPowerCheckerBatteryStats.setBatteryState(!mPowerKeeperManager.isScreenOn());
            mPowerCheckerBatteryStats.setDummyState(true);
            Slog.d(TAG, "enable slog the cpu usage");
            // Sets the events.cpu property on the first boot handling of each service instance.
            SystemProperties.set("events.cpu","true");
            mBootCompleted = true;
            // With startImmediately, a cycle runs at once. Otherwise the first check comes one
            // interval later, by alarm.
            startSchedulePowerCheckerInternal(startImmediately);
            SettingUploadJobService.scheduleSettingUploadJob(this);
        }
    }

    /**
     * Reads key=value lines and uses only those that split into exactly two parts on '='. Keys are
     * trimmed and compared ignoring case, and values are parsed as they stand, so a space around a
     * value fails. A bad number throws NumberFormatException, which ends the read and keeps
     * whatever was set before it. Values are not range-checked here, unlike in the binder setters.
     */
    private void loadLimitConfig(File config) {
        String line;
        BufferedReader reader = null;
        InputStreamReader inputStreamReader = null;
        FileInputStream inputStream = null;

        try {
            inputStream = new FileInputStream(config);
            inputStreamReader = new InputStreamReader(inputStream);

            reader = new BufferedReader(inputStreamReader);
            while ((line = reader.readLine()) != null) {
                Log.d(TAG, line);
                if (line.split("=").length == 2) {
                    String key = line.split("=")[0];
                    String value = line.split("=")[1];
                    if (key.trim().equalsIgnoreCase(KEY_KERNEL_WAKELOCK_RATIO)) {
                        mPlatformWakelockContributeLimitRatio = Integer.parseInt(value);
                    }
                    if (key.trim().equalsIgnoreCase(KEY_ANDROID_WAKELOCK_RATIO)) {
                        mDefaultUidPartialWakelockLimitRatio = Integer.parseInt(value);
                    }
                    if (key.trim().equalsIgnoreCase(KEY_WIFI_SCAN_RATIO)) {
                        mDefaultUidWifiScanLimitRatio = Integer.parseInt(value);
                    }
                    if (key.trim().equalsIgnoreCase(KEY_GPS_TIME_RATIO)) {
                        mDefaultUidBgGPSTimeLimitRatio = Integer.parseInt(value);
                    }
                    if (key.trim().equalsIgnoreCase(KEY_CPU_TIME_RATIO)) {
                        mDefaultUidBgCPUTimeLimitRatio = Integer.parseInt(value);
                    }
                    if (key.trim().equalsIgnoreCase(KEY_AVG_WAKEUP_INTERVAL_LIMIT)) {
                        mDefaultAverageWakeupIntervalLimit = Integer.parseInt(value);
                    }
                    if (key.trim().equalsIgnoreCase(KEY_MOBILE_RADIO_RATIO)) {
                        mDefaultUidMobileRadioActiveLimitRatio = Integer.parseInt(value);
                    }
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "loadLimitConfig", e);
        } catch (NumberFormatException e) {
            Log.e(TAG, "loadLimitConfig", e);
        } finally {
            // Each wrapper is closed separately and close errors are ignored. Closing the
            // BufferedReader already closes the reader and stream beneath it.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Returns true only when a "Build Version" line longer than 15 characters exists and matches
     * the current build string. A missing header or a read error returns false, which makes the
     * caller delete and recreate the file.
     */
    private boolean checkVersionWithRecordFile(File file) {
        boolean ret = false;
        String line;
        BufferedReader reader = null;
        InputStreamReader inputStreamReader = null;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(inputStream);

            reader = new BufferedReader(inputStreamReader);
            while ((line = reader.readLine()) != null) {
                String currentVersion;
                // "Build Version: " is 15 characters, so substring(15) drops exactly the prefix
                // that createRecordFile writes. Only the first matching line is compared.
                if (line.startsWith("Build Version") && line.length() > 15) {
                    String recordVersion = line.substring(15).trim();
                    StringBuilder sb = new StringBuilder();
                    sb.append(SystemProperties.get(MIUI_VERSION_PROP, "(unknown)"));
                    // The "-alpha" suffix rule mirrors createRecordFile, so a file written by the
                    // same build compares equal.
                    if (SystemProperties.get(MIUI_MODE_DEVICE_PROP, "(unknown)").contains("alpha")) {
                        sb.append("-alpha");
                    }
                    currentVersion = sb.toString();
                    if (currentVersion.equals(recordVersion)) {
                        ret = true;
                    } else {
                        logd("records version: " + recordVersion + ", current version: " + sb);
                    }
                    break;
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "checkVersionWithRecordFile", e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
        }
        return ret;
    }

    /**
     * Writes two header lines: "Model: " plus the model property, and "Build Version: " plus the
     * incremental version. "-alpha" is appended when the mod device property contains alpha. An
     * IOException is logged and leaves the file with whatever was written so far.
     */
    private void createRecordFile(File file) {
        PrintWriter pw = null;
        try {
            // createNewFile returns false when the file already exists. FileOutputStream then
            // truncates it in either case.
            file.createNewFile();
            pw = new PrintWriter(new FileOutputStream(file));
            pw.println("Model: " + SystemProperties.get(MIUI_PRODUCT_PROP, "(unknown)"));
            pw.print("Build Version: " + SystemProperties.get(MIUI_VERSION_PROP, "(unknown)"));
            if (SystemProperties.get(MIUI_MODE_DEVICE_PROP, "(unknown)").contains("alpha")) {
                pw.println("-alpha");
            } else {
                pw.println();
            }
        } catch (IOException e) {
            Log.e(TAG, "createRecordFile", e);
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Manual trigger. It drops a queued cycle message, then posts a new one only if checks are
     * ready or fastcheck is on. It also needs either no baseline yet or at least one cycle
     * interval since the last check run with WHICH 3.
     */
    void triggerPowerCheckerInternal() {
        synchronized(mLock) {
            if(mPowerCheckerState && mHandler.hasMessages(MSG_POWER_CHECK_CYCLE_START)) {
                mHandler.removeMessages(MSG_POWER_CHECK_CYCLE_START);
            }

            if (mPowerCheckerReady || mFastCheck) {
                // mLastRawRealTime is in microseconds, so elapsedRealtime is scaled up and the
                // difference scaled back to ms. Example: a last check at 1,000,000 ms is stored as
                // 1,000,000,000 us. At 1,500,000 ms the gap is 500,000 ms, below 600,000, so only
                // a warning is logged.
                if (mLastRawRealTime == 0
                        || (SystemClock.elapsedRealtime() * 1000 - mLastRawRealTime) / 1000 >= mPowerCheckCycleInterval) {
                    mHandler.sendEmptyMessage(MSG_POWER_CHECK_CYCLE_START);
                } else {
                    Log.w(TAG, "Time interval is too short since last check");
                }
            }
        }
    }

    /**
     * Drops any queued cycle message, then either runs a cycle now or arms the alarm one interval
     * ahead. It then tells both notifiers and marks the schedule as running, all under mLock.
     */
    void startSchedulePowerCheckerInternal(boolean startImmediately) {
        synchronized(mLock) {
            if(mPowerCheckerState && mHandler.hasMessages(MSG_POWER_CHECK_CYCLE_START)) {
                mHandler.removeMessages(MSG_POWER_CHECK_CYCLE_START);
            }

            if (startImmediately) {
                mHandler.sendEmptyMessage(MSG_POWER_CHECK_CYCLE_START);
            } else {
                setPowerCheckerCycleAlarm(mPowerCheckCycleInterval);
            }
            mPowerCheckerDetectNotifier.notifyStartSchedulePowerCheckerCycle(startImmediately);
            mPowerCheckerProcessNotifier.notifyStartSchedulePowerCheckerCycle(startImmediately);
            mPowerCheckerState = true;
        }
    }

    /**
     * The alarm is cancelled and mPowerCheckerState cleared under mLock. A cycle that runs
     * afterwards therefore does not re-arm the alarm.
     */
    void stopPowerCheckerImmediatelyInternal() {
        synchronized (mLock) {
            if (mPowerCheckerState && mHandler.hasMessages(MSG_POWER_CHECK_CYCLE_START)) {
                mHandler.removeMessages(MSG_POWER_CHECK_CYCLE_START);
            }
            cancelScreenTimeoutAlarm();
            mPowerCheckerDetectNotifier.notifyStopPowerCheckerImmediately();
            mPowerCheckerProcessNotifier.notifyStopPowerCheckerImmediately();
            mPowerCheckerState = false;
        }
    }

    /**
     * Same steps as startSchedulePowerCheckerInternal, except that the notifiers receive the
     * reschedule call instead of the start call.
     */
    void reSchedulePowerCheckerInternal(boolean startImmediately) {
        synchronized(mLock) {
            if(mPowerCheckerState && mHandler.hasMessages(MSG_POWER_CHECK_CYCLE_START)) {
                mHandler.removeMessages(MSG_POWER_CHECK_CYCLE_START);
            }

            if (startImmediately) {
                mHandler.sendEmptyMessage(MSG_POWER_CHECK_CYCLE_START);
            } else {
                setPowerCheckerCycleAlarm(mPowerCheckCycleInterval);
            }
            mPowerCheckerDetectNotifier.notifyReSchedulePowerChecker(startImmediately);
            mPowerCheckerProcessNotifier.notifyReSchedulePowerChecker(startImmediately);
            mPowerCheckerState = true;
        }
    }

    /**
     * Accepts 1 to 100 inclusive; 0, negative values and values above 100 are logged and ignored.
     * The per-uid ratio setters below apply the same rule and store their value as an override
     * keyed by uid.
     */
    void setPlatformWakelockContributeLimitRatioInternal(int ratio) {
        if (ratio > 100 || ratio <= 0) {
            Slog.w(TAG, "Invalid parameter, ratio should be in (0~100]");
            return;
        }
        synchronized(mLock) {
            mPlatformWakelockContributeLimitRatio = ratio;
        }
    }

    void setUidPartialWakelockLimitRatioInternal(int uid,int ratio) {
        if (ratio > 100 || ratio <= 0) {
            Slog.w(TAG, "Invalid parameter, ratio should be in (0~100]");
            return;
        }
        synchronized(mLock) {
            mUidPartialWakelockLimitRatio.put(uid,ratio);
        }
    }

    void setUidWifiScanLimitRatioInternal(int uid,int ratio) {
        if (ratio > 100 || ratio <= 0) {
            Slog.w(TAG, "Invalid parameter, ratio should be in (0~100]");
            return;
        }
        synchronized(mLock) {
            mUidWifiScanLimitRatio.put(uid,ratio);
        }
    }

    void setUidBackgroundGPSTimeLimitRatioInternal(int uid,int ratio) {
        if (ratio > 100 || ratio <= 0) {
            Slog.w(TAG, "Invalid parameter, ratio should be in (0~100]");
            return;
        }
        synchronized(mLock) {
            mUidBgGPSTimeLimitRatio.put(uid,ratio);
        }
    }

    void setUidBackgroundCPUTimeLimitRatioInternal(int uid,int ratio) {
        if (ratio > 100 || ratio <= 0) {
            Slog.w(TAG, "Invalid parameter, ratio should be in (0~100]");
            return;
        }
        synchronized(mLock) {
            mUidBgCPUTimeLimitRatio.put(uid,ratio);
        }
    }

    /**
     * Unlike the ratio setters, this accepts any value except zero.
     */
    void setUidAverageWakeupIntervalLimitInternal(int uid,int intervalLimit) {
        // The value later becomes a divisor in the wakeup rule of doPowerCheck.
        if (intervalLimit == 0) {
            Slog.w(TAG, "Invalid parameter, intervalLimit should not be 0");
            return;
        }
        synchronized(mLock) {
            mUidAverageWakeupIntervalLimit.put(uid,intervalLimit);
        }
    }

    void setUidMobileRadioActiveLimitRatioInternal(int uid,int ratio) {
        if (ratio > 100 || ratio <= 0) {
            Slog.w(TAG, "Invalid parameter, ratio should be in (0~100]");
            return;
        }
        synchronized(mLock) {
            mUidMobileRadioActiveLimitRatio.put(uid,ratio);
        }
    }

    /**
     * One scheduled cycle, run under mLock. It fetches a fresh BatteryStatsImpl and runs
     * doPowerCheck. When the check reports, it posts MSG_POWER_CHECK_CYCLE_DONE so logging runs as
     * a separate message. Readiness is cleared either way, and the next alarm is armed while the
     * schedule is on.
     */
    final void startPowerCheckerCycle() {
        long startTime = SystemClock.elapsedRealtime();
        logd("power check cycle start...");

        synchronized(mLock) {
            mBatteryStatsImpl = mBatteryStatsHelper.getBatteryStats();
            // A null snapshot skips the check, but readiness is still cleared and the alarm still
            // re-armed.
            if (mBatteryStatsImpl != null) {
                if (doPowerCheck()) {
                    mHandler.sendEmptyMessage(MSG_POWER_CHECK_CYCLE_DONE);
                }
            }
            mPowerCheckerReady = false;
            if(mPowerCheckerState) {
                setPowerCheckerCycleAlarm(mPowerCheckCycleInterval);
            }
        }
        logd("power check cycle done, consume time " + (SystemClock.elapsedRealtime() - startTime) + "ms");
    }

    /**
     * Uses the class lock, not mLock. The dump path calls it while already holding mLock. Both
     * notifiers receive the same type as the queries that follow.
     */
    void updateStatsType(int type) {
        synchronized(PowerCheckerService.class) {
            WHICH = type;
            mPowerCheckerDetectNotifier.updateStatsType(type);
            mPowerCheckerProcessNotifier.updateStatsType(type);
        }
    }

    /**
     * Returns the cached snapshot unless currentData asks for a fresh one. The result is whatever
     * the helper last returned, which may be null.
     */
    BatteryStatsImpl getBatteryStatsData(boolean currentData) {
        synchronized (mLock) {
            if (currentData) {
                mBatteryStatsImpl = mBatteryStatsHelper.getBatteryStats();
            }
            return mBatteryStatsImpl;
        }
    }

    /**
     * Clears the baselines and every snapshot map, so the next check reports totals only and
     * records new baselines. It is called on unplug and when battery stats look reset.
     * mLastStartClockTime is kept.
     */
    final void reset() {
        synchronized (mLock) {
            mLastRawRealTime = 0;
            mLastBatteryRealTime = 0;
            mLastRawUTCTime = 0;
            mPowerCheckerUidStats.clear();
            mProcCpuTimeStats.clear();
            mPkgWakeupStats.clear();
        }
    }

    /**
     * Acts only while the screen is off. It zeroes totalPartial in each stored uid snapshot and
     * leaves totalPartialSinceCharged, the figure the per-cycle partial rule compares, unchanged.
     */
    final void resetWakelock() {
        synchronized (mLock) {
            if (!mScreenOn) {
                for (int uidIndex = 0; uidIndex < mPowerCheckerUidStats.size(); uidIndex++) {
                    PowerCheckerNotifier.UidRecordInfo uidRecordInfo = (PowerCheckerNotifier.UidRecordInfo)
                            mPowerCheckerUidStats.valueAt(uidIndex);
                    if (uidRecordInfo != null) {
                        if (uidRecordInfo.info != null) {
                            uidRecordInfo.info.totalPartial = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Core check. The caller holds mLock and has set mBatteryStatsImpl. It returns false without
     * reporting when stats look reset, when battery time under WHICH is shorter than one interval,
     * or when that time grew by less than one interval since the baseline. Otherwise it scans
     * kernel wakelocks and every enabled uid, then returns true. Times from BatteryStats are
     * microseconds, and limits are divided by 1000 before comparing against ms.
     */
    private boolean doPowerCheck() {
        long uptimeMillis = SystemClock.uptimeMillis();
        // BatteryStats takes microsecond timestamps, hence the scaling by 1000.
        long uptimeUs = uptimeMillis * 1000;
        long realtimeMillis = SystemClock.elapsedRealtime();
        long realtimeUs = realtimeMillis * 1000;
        long totalUptime = mBatteryStatsImpl.getBatteryUptime(uptimeUs);
        long totalRealtime = mBatteryStatsImpl.getBatteryRealtime(realtimeUs);
        long whichUptime = mBatteryStatsImpl.computeBatteryUptime(uptimeUs, WHICH);
        long whichRealtime = mBatteryStatsImpl.computeBatteryRealtime(realtimeUs, WHICH);
        long startClockTime = 0;

        BatteryStatsTime batteryStatsTime = new BatteryStatsTime(
                uptimeUs,
                realtimeUs,
                totalUptime,
                totalRealtime,
                whichUptime,
                whichRealtime
        );
        Log.d(TAG, batteryStatsTime.toString());
        // UTC time in microseconds, saved as mLastRawUTCTime so the next check can tell whether a
        // new start clock time is later than this check.
        long utcRealtime = System.currentTimeMillis() * 1000;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Method getStartClockTimeMethod;
            try {
                // getStartClockTime is looked up by reflection. Any failure is logged, and the
                // reset test is skipped for this check.
                getStartClockTimeMethod = BatteryStats.class.getDeclaredMethod(
                        "getStartClockTime");
                startClockTime = (long) getStartClockTimeMethod.invoke(mBatteryStatsImpl);
                startClockTime *= 1000;
                Log.d(TAG, "startClockTime = " + startClockTime + " us" +
                        " mLastStartClockTime = " + mLastStartClockTime + " us" +
                        " mLastRawUTCTime = " + mLastRawUTCTime + " us");

                // A reset is assumed when both earlier values exist and the start clock moved to a
                // time after the previous check. Baselines and snapshots are then dropped, and
                // this check reports nothing.
                if (mLastRawUTCTime != 0 && mLastStartClockTime != 0
                        && startClockTime != mLastStartClockTime && startClockTime > mLastRawUTCTime) {
                    Log.w(TAG, "battery stats must have been reset just now");
                    mLastStartClockTime = startClockTime;
                    reset();
                    return false;
                }
                mLastStartClockTime = startClockTime;
            } catch (Exception e) {
                Log.e(TAG, "extract battery stats start clock time", e);
            }
        }

        // whichRealtime is in microseconds, so dividing by 1000 gives ms to compare with the
        // 600,000 ms interval. With 9 minutes on battery (540,000,000 us), the check is skipped.
        if (whichRealtime / 1000 < mPowerCheckCycleInterval) {
            Log.w(TAG, "Time on battery is too short since last " + (WHICH == 0 ? "charged" : "unlugged") + ", skip this check");
            return false;
        }

        long whichRealtimeInc = 0;

        // Applies only when a baseline exists: the growth must be at least one interval, and it
        // becomes whichRealtimeInc, the span every per-cycle limit is scaled to. Without a
        // baseline it stays 0, which turns off every per-cycle comparison below.
        if (mLastRawRealTime != 0) {
            Log.d(TAG, "mLastBatteryRealTime = " + mLastBatteryRealTime + " us whichBatteryRealtime = " +
                    whichRealtime + " us");
            whichRealtimeInc = whichRealtime - mLastBatteryRealTime;
            if (whichRealtime == mLastBatteryRealTime || (whichRealtimeInc / 1000) < mPowerCheckCycleInterval) {
                Log.w(TAG, "Time on battery is not increased since last check");
                return false;
            }
        }

        // Both notifiers receive the time frame before any limit is reported against it.
        mPowerCheckerDetectNotifier.updateBatteryStatsTime(batteryStatsTime, whichRealtimeInc);
        mPowerCheckerProcessNotifier.updateBatteryStatsTime(batteryStatsTime, whichRealtimeInc);

        // The foreground app is passed to each pre-filter call. A null result gives package null
        // and uid -1.
        AppInfo foreground = WhetstoneManager.getForegroundPreTaskApp();
        String currentForegroundApp = foreground == null ? null : foreground.mScreenPackageName;
        int currentForegroundAppUid = foreground == null ? -1 : foreground.mScreenUid;
        Log.d(TAG, "foreground, uid = " + currentForegroundAppUid + ", app = " + currentForegroundApp);

        // The value is in microseconds: ratio × whichRealtime / 100. Example: 10% of one hour
        // (3,600,000,000 us) is 360,000,000, and dividing by 1000 gives a 360,000 ms limit per
        // wakelock.
        long limitMillis = (mPlatformWakelockContributeLimitRatio * whichRealtime) / 100;

        Map kernelWakelockStats = mBatteryStatsImpl.getKernelWakelockStats();
        // The kernel wakelock scan runs only while uid 0 is enabled (the default) and the map is
        // not empty.
        if (mUidPowerCheckerStates.get(0, mDefaultUidPowerCheckState) && kernelWakelockStats.size() > 0) {
            ArrayList timerEntityList = new ArrayList();
            for (Iterator<Map.Entry<String, BatteryStats.Timer>> iterator = kernelWakelockStats.entrySet().iterator(); iterator.hasNext(); ) {
                Map.Entry<String, BatteryStats.Timer> entry = iterator.next();
                BatteryStats.Timer timer = entry.getValue();
                long totalTime = PowerCheckerUtils.computeWakeLockTime(timer,totalRealtime,WHICH);
                // Entries with no time under WHICH are dropped. The sorted list is also handed to
                // the notifier as context for each report.
                if(totalTime > 0) {
                    timerEntityList.add(new PowerCheckerUtils.TimerEntry(entry.getKey(), 0, timer, totalTime));
                }
            }
            PowerCheckerUtils.sortTimerEntry(timerEntityList);
            long totalKernelWakeLockTimeMs = 0;
            for(int i = 0; i < timerEntityList.size(); i++) {
                PowerCheckerUtils.TimerEntry timerEntry = (PowerCheckerUtils.TimerEntry) timerEntityList.get(i);
                // The three PowerManagerService entries are only logged, and they are kept out of
                // the total.
                if(timerEntry.mName != null && timerEntry.mName.equals("PowerManagerService.WakeLocks")) {
                    logd("PowerManagerService.WakeLocks " + PowerCheckerUtils.computeWakeLockTime(timerEntry.mTimer,totalRealtime,WHICH) + "ms");
                } else if(timerEntry.mName != null && timerEntry.mName.equals("PowerManagerService.Display")) {
                    logd("PowerManagerService.Display " + PowerCheckerUtils.computeWakeLockTime(timerEntry.mTimer,totalRealtime,WHICH) + "ms");
                } else if(timerEntry.mName != null && timerEntry.mName.equals("PowerManagerService.Broadcasts")) {
                    logd("PowerManagerService.Broadcasts " + PowerCheckerUtils.computeWakeLockTime(timerEntry.mTimer,totalRealtime,WHICH) + "ms");
                } else {
                    int totalCount = timerEntry.mTimer.getCountLocked(WHICH);
                    long totalTimeMs = PowerCheckerUtils.computeWakeLockTime(timerEntry.mTimer,totalRealtime,WHICH);
                    // Time is checked first, and the count rule applies only when the time is
                    // within the limit. Example: 720,000 ms against a 360,000 ms limit gives
                    // priority 2.
                    if (totalTimeMs > (limitMillis / 1000)) {
                        double processPriority = ((double) totalTimeMs) / (limitMillis / 1000);
                        mPowerCheckerDetectNotifier.notifyPlatformWakelockExceedLimit(timerEntry, (int) processPriority, timerEntityList);
                    } else if (totalCount > (totalRealtime / WAKELOCK_INTERVAL / 1000)) {
                        double processPriority = ((double) totalCount) / (totalRealtime / WAKELOCK_INTERVAL / 1000);
                        mPowerCheckerDetectNotifier.notifyPlatformWakelockExceedLimit(timerEntry, (int) processPriority, timerEntityList);
                    }
                    totalKernelWakeLockTimeMs += totalTimeMs;
                }
            }

            logd("totalKernelWakeLockTimeMs = " + totalKernelWakeLockTimeMs + " ms");
            // The summed time must exceed twice the limit, but the priority still divides by one
            // limit. Example: 900,000 ms against 360,000 ms gives priority 2.
            if(totalKernelWakeLockTimeMs > (2 * (limitMillis / 1000))) {
                double processPriority = ((double) totalKernelWakeLockTimeMs) / (limitMillis / 1000);
                mPowerCheckerDetectNotifier.notifyPlatformWakelockExceedLimit((int)processPriority, timerEntityList);
            }
        }
        // Only stats type 3 opens a controller pass and refreshes the helper's own battery stats.
        // The times passed on use the helper's type 1.
        if(WHICH == 3) {
            mPowerCheckerController.notifyPowerCheckerStart();

            mPowerCheckerBatteryStats.updateExternalStats();
            long currRealtime = mPowerCheckerBatteryStats.computeBatteryRealtime(realtimeUs, 1);
            long currDummyRealtime = mPowerCheckerBatteryStats.computeDummyRealtime(realtimeUs, 1);
            mPowerCheckerDetectNotifier.updatePowerCheckerBatteryStatsTime(currRealtime, currDummyRealtime);
            mPowerCheckerProcessNotifier.updatePowerCheckerBatteryStatsTime(currRealtime, currDummyRealtime);
        }

        // Per-uid pass. Each of six rules compares the WHICH total against ratio × whichRealtime
        // and reports to the detect notifier. For an app uid with WHICH 3, a snapshot and positive
        // growth, it also compares the growth since the snapshot against ratio × whichRealtimeInc.
        // If preFiltered does not suppress it, that result is dispatched to the controller.
        SparseArray uidStats = mBatteryStatsImpl.getUidStats();
        for (int i = 0; i < uidStats.size(); i++) {
            int uid = uidStats.keyAt(i);
            BatteryStats.Uid uidEntity = (BatteryStats.Uid) uidStats.valueAt(i);
            long newTotalPartial;

            // Uids turned off through enableUidPowerCheck are skipped entirely, so they also get
            // no new snapshot.
            if (!mUidPowerCheckerStates.get(uid, mDefaultUidPowerCheckState)) {
                Log.d(TAG, "skip power check for uid=" + uid);
                continue;
            }

            PowerCheckerNotifier.UidStatsInfo uidStatsInfo = new PowerCheckerNotifier.UidStatsInfo(this, uid, uidEntity);

            BatteryStats.Timer foregroundActivityTimer = uidEntity.getForegroundActivityTimer();
            long totalTimeMs_PKMS = 0;
            if (foregroundActivityTimer != null) {
                // Adding 500 before dividing rounds microseconds to the nearest ms: 1,499,600 us
                // gives 1,500 ms.
                uidStatsInfo.info.totalFgTimeMs = (foregroundActivityTimer.getTotalTimeLocked(totalRealtime, WHICH) +
                        500) / 1000;
                uidStatsInfo.info.totalFgTimes = foregroundActivityTimer.getCountLocked(WHICH);
                totalTimeMs_PKMS = (foregroundActivityTimer.getTotalTimeLocked(realtimeUs, WHICH) + 500) / 1000;
            }
            logd("uid:" + uid + " batteryRealtime:" + totalRealtime + " ForegroundActivityTime:" + uidStatsInfo.info.totalFgTimeMs + "ms(" + uidStatsInfo.info.totalFgTimes + ")");
            logd("uid:" + uid + " rawRealtime:" + realtimeUs + " ForegroundActivityTime:" + totalTimeMs_PKMS);

            // Negative readings are clamped to 0 before the background GPS and CPU subtractions
            // use them.
            if (uidStatsInfo.info.totalFgTimeMs < 0) {
                uidStatsInfo.info.totalFgTimeMs = 0;
            }
            if (uidStatsInfo.info.totalFgTimes < 0) {
                uidStatsInfo.info.totalFgTimes = 0;
            }

            Map wakelockStats = uidEntity.getWakelockStats();
            if(wakelockStats.size() > 0) {
                for (Iterator<Map.Entry<String, BatteryStats.Uid.Wakelock>> iterator1 = wakelockStats.entrySet().iterator(); iterator1.hasNext(); ) {
                    Map.Entry<String, BatteryStats.Uid.Wakelock> entry = iterator1.next();
                    BatteryStats.Uid.Wakelock wakelock = entry.getValue();
                    // All three wakelock types are summed over every wakelock name. Partial time
                    // is also taken with type 0, into totalPartialSinceCharged, which the
                    // per-cycle partial rule compares between snapshots.
                    BatteryStats.Timer fullWake = wakelock.getWakeTime(BatteryStats.WAKE_TYPE_FULL);
                    BatteryStats.Timer partialWake = wakelock.getWakeTime(BatteryStats.WAKE_TYPE_PARTIAL);
                    BatteryStats.Timer windowWake = wakelock.getWakeTime(BatteryStats.WAKE_TYPE_WINDOW);

                    uidStatsInfo.info.totalFull += PowerCheckerUtils.computeWakeLockTime(fullWake, totalRealtime, WHICH);
                    uidStatsInfo.info.totalPartial += PowerCheckerUtils.computeWakeLockTime(partialWake, totalRealtime, WHICH);
                    uidStatsInfo.info.totalWindow += PowerCheckerUtils.computeWakeLockTime(windowWake, totalRealtime, WHICH);
                    uidStatsInfo.info.totalPartialSinceCharged += PowerCheckerUtils.computeWakeLockTime(partialWake, totalRealtime, 0);
                }
            }
            logd("  totalPartial = " + uidStatsInfo.info.totalPartial + " ms" +
                 " totalPartialSinceCharged = " + uidStatsInfo.info.totalPartialSinceCharged + " ms");
            // Dividing by 1000 turns microseconds into ms, truncating.
            uidStatsInfo.info.fullWifiLockTime = uidEntity.getFullWifiLockTime(totalRealtime, WHICH) / 1000;
            uidStatsInfo.info.wifiScanTime = uidEntity.getWifiScanTime(totalRealtime, WHICH) / 1000;
            logd("  wifiScanTime = " + uidStatsInfo.info.wifiScanTime + " ms");

            Object sensorStats = uidEntity.getSensorStats();
            // sensor stats come either as a Map or as a SparseArray depending on the platform
            if(sensorStats instanceof Map) {
                Map sensorMap = (Map) sensorStats;
                if(sensorMap.size() > 0) {
                    for(Iterator<Map.Entry<String, BatteryStats.Uid.Sensor>> iterator1 = sensorMap.entrySet().iterator(); iterator1.hasNext(); ) {
                        Map.Entry<String, BatteryStats.Uid.Sensor> entry = iterator1.next();
                        BatteryStats.Uid.Sensor sensor = entry.getValue();
                        // Only the GPS sensor is read. If several entries carry the GPS handle,
                        // the last one visited wins.
                        if (sensor.getHandle() == BatteryStats.Uid.Sensor.GPS) {
                            BatteryStats.Timer sensorTime = sensor.getSensorTime();
                            uidStatsInfo.info.countGPS = sensorTime.getCountLocked(WHICH);
                            uidStatsInfo.info.gpsSensorHoldTime = (sensorTime.getTotalTimeLocked(totalRealtime, WHICH) + 500) / 1000;
                        }
                    }
                }
            }
            if(sensorStats instanceof SparseArray) {
                SparseArray sensorArray = (SparseArray) sensorStats;
                if(sensorArray.size() > 0) {
                    for (int index = 0; index < sensorArray.size(); index++) {
                        BatteryStats.Uid.Sensor sensor = (BatteryStats.Uid.Sensor)sensorArray.valueAt(index);
                        if (sensor.getHandle() == BatteryStats.Uid.Sensor.GPS) {
                            BatteryStats.Timer sensorTime = sensor.getSensorTime();
                            uidStatsInfo.info.countGPS = sensorTime.getCountLocked(WHICH);
                            uidStatsInfo.info.gpsSensorHoldTime = (sensorTime.getTotalTimeLocked(totalRealtime, WHICH) + 500) / 1000;
                        }
                    }
                }
            }
            logd("  gpsSensorHoldTime = " + uidStatsInfo.info.gpsSensorHoldTime + " ms");

            // On M and later, uid CPU times come through reflection. A missing method or a failed
            // call is logged and leaves both fields as they were.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    Method mGetUserCpuTimeUs = BatteryStats.Uid.class.getDeclaredMethod("getUserCpuTimeUs",int.class);
                    Method mGetSystemCpuTimeUs = BatteryStats.Uid.class.getDeclaredMethod("getSystemCpuTimeUs",int.class);
                    long userCpuTimeUs = (long) mGetUserCpuTimeUs.invoke(uidEntity, WHICH);
                    uidStatsInfo.info.totalUserCpuTime = userCpuTimeUs / 1000;
                    long systemCpuTimeUs = (long) mGetSystemCpuTimeUs.invoke(uidEntity, WHICH);
                    uidStatsInfo.info.totalSystemCpuTime = systemCpuTimeUs / 1000;
                    logd("  totalUserCpuTime = " + uidStatsInfo.info.totalUserCpuTime + " ms" +
                         " totalSystemCpuTime = " + uidStatsInfo.info.totalSystemCpuTime + " ms");
                } catch (Exception e) {
                    Log.e(TAG, "extract total cpu time stats info", e);
                }
            }

            Map processStats = uidEntity.getProcessStats();
            if(processStats.size() > 0) {
                for (Iterator<Map.Entry<String, BatteryStats.Uid.Proc>> iterator1 = processStats.entrySet().iterator(); iterator1.hasNext(); ) {
                    Map.Entry<String, BatteryStats.Uid.Proc> entry = iterator1.next();
                    BatteryStats.Uid.Proc proc = entry.getValue();
                    long userTime;
                    long systemTime;
                    long foregroundTime;
                    // Before M, each of the three process times is multiplied by ten before it is
                    // stored.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        userTime = proc.getUserTime(WHICH) * 10;
                        systemTime = proc.getSystemTime(WHICH) * 10;
                        foregroundTime = proc.getForegroundTime(WHICH) * 10;
                    } else {
                        userTime = proc.getUserTime(WHICH);
                        systemTime = proc.getSystemTime(WHICH);
                        foregroundTime = proc.getForegroundTime(WHICH);
                    }

                    uidStatsInfo.procCpuTimeStats.put(entry.getKey(),new PowerCheckerNotifier.CpuTime(userTime,systemTime,foregroundTime));
                }
            }

            // Wakeup counts are gathered only once whichRealtime reaches six times the interval
            // value. Until then pkgWakeupStats stays empty, and the wakeup rule has nothing to
            // check.
            if (whichRealtime >= (mPowerCheckCycleInterval * 6)) {
                Map packageStats = uidEntity.getPackageStats();
                if(packageStats.size() > 0) {
                    Method getWakeups = null;
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        // Before M, a per-package getWakeups(int) gives the count. From M on,
                        // getWakeupAlarmStats returns named counters, which are summed. A missing
                        // method skips collection, a failing call skips that package silently, and
                        // only positive counts are stored.
                        getWakeups = ReflectionUtils.tryFindMethodBestMatch(BatteryStats.Uid.Pkg.class, "getWakeups", int.class);
                    } else {
                        getWakeups = ReflectionUtils.tryFindMethodBestMatch(BatteryStats.Uid.Pkg.class, "getWakeupAlarmStats");
                    }
                    if(getWakeups != null) {
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            for (Iterator<Map.Entry<String, BatteryStats.Uid.Pkg>> iterator = packageStats.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<String, BatteryStats.Uid.Pkg> entry = iterator.next();
                                BatteryStats.Uid.Pkg pkg = entry.getValue();
                                try {
                                    int wakeups = (int) getWakeups.invoke(pkg, WHICH);
                                    if (wakeups > 0) {
                                        uidStatsInfo.pkgWakeupStats.put(entry.getKey(), new Integer(wakeups));
                                        logd("  pkg:" + entry.getKey() + "  wakeups = " + wakeups);
                                    }
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            for (Iterator<Map.Entry<String, BatteryStats.Uid.Pkg>> iterator = packageStats.entrySet().iterator(); iterator.hasNext(); ) {
                                Map.Entry<String, BatteryStats.Uid.Pkg> entry = iterator.next();
                                BatteryStats.Uid.Pkg pkg = entry.getValue();
                                try {
                                    ArrayMap<String,BatteryStats.Counter> alarms = (ArrayMap<String,BatteryStats.Counter>) getWakeups.invoke(pkg);
                                    // The counters are summed from the last index down; the order
                                    // does not change the total.
                                    int count = alarms.size() - 1;
                                    int wakeups = 0;
                                    for(int j = count; j >= 0; j--) {
                                        BatteryStats.Counter counter = alarms.valueAt(j);
                                        wakeups += counter.getCountLocked(WHICH);
                                    }
                                    if (wakeups > 0) {
                                        uidStatsInfo.pkgWakeupStats.put(entry.getKey(), new Integer(wakeups));
                                        logd("  pkg:" + entry.getKey() + "  wakeups = " + wakeups);
                                    }
                                } catch (Exception e) {
                                }
                           }
                        }
                    }
                }
            }

            // Radio and traffic figures come through reflection, and the first int argument
            // selects mobile rx, mobile tx, wifi rx and wifi tx for 0 to 3, per the fields they
            // fill. Any failure is logged and abandons the remaining reads for this uid.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    Method getMobileRadioActiveTime = BatteryStats.Uid.class.getDeclaredMethod("getMobileRadioActiveTime",int.class);
                    Method getMobileRadioActiveCount = BatteryStats.Uid.class.getDeclaredMethod("getMobileRadioActiveCount",int.class);
                    Method getNetworkActivityBytes = BatteryStats.Uid.class.getDeclaredMethod("getNetworkActivityBytes",int.class,int.class);
                    Method getNetworkActivityPackets = BatteryStats.Uid.class.getDeclaredMethod("getNetworkActivityPackets",int.class,int.class);
                    uidStatsInfo.info.mobileActiveTime = (long) getMobileRadioActiveTime.invoke(uidEntity,WHICH) / 1000;
                    uidStatsInfo.info.mobileActiveCount = (int) getMobileRadioActiveCount.invoke(uidEntity,WHICH);
                    uidStatsInfo.info.mobileRxBytes = (long) getNetworkActivityBytes.invoke(uidEntity,0,WHICH);
                    uidStatsInfo.info.mobileTxBytes = (long) getNetworkActivityBytes.invoke(uidEntity,1,WHICH);
                    uidStatsInfo.info.wifiRxBytes = (long) getNetworkActivityBytes.invoke(uidEntity,2,WHICH);
                    uidStatsInfo.info.wifiTxBytes = (long) getNetworkActivityBytes.invoke(uidEntity,3,WHICH);
                    uidStatsInfo.info.mobileRxPackets = (long) getNetworkActivityPackets.invoke(uidEntity,0,WHICH);
                    uidStatsInfo.info.mobileTxPackets = (long) getNetworkActivityPackets.invoke(uidEntity,1,WHICH);
                    uidStatsInfo.info.wifiRxPackets = (long) getNetworkActivityPackets.invoke(uidEntity,2,WHICH);
                    uidStatsInfo.info.wifiTxPackets = (long) getNetworkActivityPackets.invoke(uidEntity,3,WHICH);
                    logd("  mobileActiveTime = " + uidStatsInfo.info.mobileActiveTime + " ms" +
                         " mobileActiveCount = " + uidStatsInfo.info.mobileActiveCount);
                } catch (Exception e) {
                    Log.e(TAG, "extract mobile radio active stats info", e);
                }
            }

            // Screen-off, background, foreground-activity and audio figures come from the helper's
            // own stats with type 1, and only for app uids the helper has stats for.
            if(WHICH == 3 && UserHandle.isApp(uid) && mPowerCheckerBatteryStats.hasUidStats(uid)) {
                uidStatsInfo.info.screenOffBytes = mPowerCheckerBatteryStats.getNetworkActivityBytes(uid, 1);
                uidStatsInfo.info.backgroundBytes = mPowerCheckerBatteryStats.getBackgroundNetworkActivityBytes(uid, 1);
                uidStatsInfo.info.fgActivityTimeMs = mPowerCheckerBatteryStats.getForegroundActivityTime(uid, 1);
                uidStatsInfo.info.fgActivityTimes = mPowerCheckerBatteryStats.getForegroundActivityCount(uid, 1);
                uidStatsInfo.info.screenOffAudioOnTimeMs = mPowerCheckerBatteryStats.getAudioTurnedOnTime(uid, 1);
                uidStatsInfo.info.screenOffAudioOnTimes = mPowerCheckerBatteryStats.getAudioTurnedOnCount(uid, 1);
                uidStatsInfo.info.backgroundAudioOnTimeMs = mPowerCheckerBatteryStats.getBackgroundAudioTurnedOnTime(uid, 1);
                uidStatsInfo.info.backgroundAudioOnTimes = mPowerCheckerBatteryStats.getBackgroundAudioTurnedOnCount(uid, 1);
            }

            PowerCheckerNotifier.UidRecordInfo lastUidEntity = null;
            // The previous snapshot is read before it is replaced. lastUidEntity is therefore null
            // on a uid's first check, and the per-cycle rules stay off for it.
            if(WHICH == 3 && UserHandle.isApp(uid)) {
                lastUidEntity = (PowerCheckerNotifier.UidRecordInfo) mPowerCheckerUidStats.get(uid);
                mPowerCheckerUidStats.put(uid, new PowerCheckerNotifier.UidRecordInfo(uidStatsInfo));
            }

            // type 1: partial wakelock
            int partialWakelockRatio = mUidPartialWakelockLimitRatio.get(uid, mDefaultUidPartialWakelockLimitRatio);
            // Limits stay in microseconds until divided by 1000. Example: 10% of a 10-minute
            // increase (600,000,000 us) is 60,000,000, that is 60,000 ms. 150,000 ms of new
            // partial wakelock then gives current priority 2, which is dispatched along with the
            // total priority.
            long totalPartialWakelockLimitMs = (partialWakelockRatio * whichRealtime) / 100;
            long currentPartialWakelockLimitMs = (partialWakelockRatio * whichRealtimeInc) / 100;
            double ratio = 0.0;
            // The total rule uses totalPartial under WHICH. The per-cycle rule below uses the
            // growth of since-charged partial time between snapshots.
            if (!mPowerCheckerPolicy.isPartialWakelockDetectIgnored(uid) &&
                    uidStatsInfo.info.totalPartial > (totalPartialWakelockLimitMs / 1000)) {
                ratio = ((double)uidStatsInfo.info.totalPartial) / (totalPartialWakelockLimitMs / 1000);
                PowerCheckerNotifier.PowerExceedInfo info = new PowerCheckerNotifier.PowerExceedInfo(
                        PowerCheckerManager.TYPE_PARTIAL_WAKELOCK, (int) ratio, 0, uidStatsInfo, null);
                mPowerCheckerDetectNotifier.notifyUidPartialWakelockExceedLimit(info);
            }
            if(WHICH == 3 && UserHandle.isApp(uid) && whichRealtimeInc > 0 && lastUidEntity != null) {
                newTotalPartial = uidStatsInfo.info.totalPartialSinceCharged -
                        lastUidEntity.info.totalPartialSinceCharged;
                if (newTotalPartial > (currentPartialWakelockLimitMs / 1000)) {
                    double currentRatio = ((double)newTotalPartial) / (currentPartialWakelockLimitMs / 1000);
                    // preFiltered receives the type, uid, integer priority, a process or package
                    // name (null here) and the foreground package. A true result suppresses the
                    // dispatch and is only logged.
                    if(mPowerCheckerPolicy.preFiltered(PowerCheckerManager.TYPE_PARTIAL_WAKELOCK,uid, (int) currentRatio, null, currentForegroundApp)) {
                        logd("  partial wakelock skip for pre filtered, uid:" + uid + " priority:" + (int) currentRatio);
                    } else {
                        PowerCheckerNotifier.PowerExceedInfo info = new PowerCheckerNotifier.PowerExceedInfo(
                                PowerCheckerManager.TYPE_PARTIAL_WAKELOCK, (int) currentRatio, (int) ratio, uidStatsInfo, lastUidEntity);
                        mPowerCheckerController.dispatchEvent(info);
                    }
                }
            }

            // type 2: wifi scan
            int wifiLimitRatio = mUidWifiScanLimitRatio.get(uid, mDefaultUidWifiScanLimitRatio);
            long totalWifiLimitMs = (wifiLimitRatio * whichRealtime) / 100;
            long currentWifiLimitMs = (wifiLimitRatio * whichRealtimeInc) / 100;
            ratio = 0.0;
            if (!mPowerCheckerPolicy.isWifiScanDetectIgnored(uid) &&
                    uidStatsInfo.info.wifiScanTime > (totalWifiLimitMs / 1000)) {
                ratio = ((double)uidStatsInfo.info.wifiScanTime) / (totalWifiLimitMs / 1000);
                PowerCheckerNotifier.PowerExceedInfo info = new PowerCheckerNotifier.PowerExceedInfo(
                        PowerCheckerManager.TYPE_WIFI_SCAN, (int) ratio, 0, uidStatsInfo, null);
                mPowerCheckerDetectNotifier.notifyUidWifiScanExceedLimit(info);
            }
            if(WHICH == 3
                    && UserHandle.isApp(uid)
                    && whichRealtimeInc > 0
                    && lastUidEntity != null) {
                // Same pattern as the partial wakelock rule, applied to wifiScanTime.
                // newTotalPartial is reused to hold the scan-time growth.
                newTotalPartial = uidStatsInfo.info.wifiScanTime - lastUidEntity.info.wifiScanTime;
                if (newTotalPartial > (currentWifiLimitMs / 1000)) {
                    double currentRatio = ((double)newTotalPartial) / (currentWifiLimitMs / 1000);
                    if(mPowerCheckerPolicy.preFiltered(PowerCheckerManager.TYPE_WIFI_SCAN,uid, (int) currentRatio, null, currentForegroundApp)) {
                        logd("  wifi scan skip for pre filtered, uid:" + uid + " processPriority:" + (int) currentRatio);
                    } else {
                        PowerCheckerNotifier.PowerExceedInfo info = new PowerCheckerNotifier.PowerExceedInfo(
                                PowerCheckerManager.TYPE_WIFI_SCAN, (int) currentRatio, (int) ratio, uidStatsInfo, lastUidEntity);
                        mPowerCheckerController.dispatchEvent(info);
                    }
                }
            }

            // type 3: background GPS
            int gpsLimitRatio = mUidBgGPSTimeLimitRatio.get(uid,mDefaultUidBgGPSTimeLimitRatio);
            long totalGPSLimitMs = (gpsLimitRatio * whichRealtime) / 100;
            long currentGPSLimitMs = (gpsLimitRatio * whichRealtimeInc) / 100;
            ratio = 0.0;
            // Background GPS is hold time minus the uid's foreground activity time. Only that
            // excess must beat the limit, yet the priority divides the full hold time. Example:
            // 500,000 ms hold, 100,000 ms foreground and a 360,000 ms limit leave an excess of
            // 400,000, reported with priority 1.
            if (!mPowerCheckerPolicy.isBgGPSTimeDetectIgnored(uid) &&
                    uidStatsInfo.info.gpsSensorHoldTime > uidStatsInfo.info.totalFgTimeMs
                    && (uidStatsInfo.info.gpsSensorHoldTime - uidStatsInfo.info.totalFgTimeMs) > (totalGPSLimitMs / 1000)) {
                ratio = ((double)uidStatsInfo.info.gpsSensorHoldTime) / (totalGPSLimitMs / 1000);
                PowerCheckerNotifier.PowerExceedInfo info = new PowerCheckerNotifier.PowerExceedInfo(
                        PowerCheckerManager.TYPE_BACKGROUND_GPS, (int) ratio, 0, uidStatsInfo, null);
                mPowerCheckerDetectNotifier.notifyUidBgGPSTimeExceedLimit(info);
            }
            if(WHICH == 3
                    && UserHandle.isApp(uid)
                    && whichRealtimeInc > 0
                    && lastUidEntity != null) {
                // The per-cycle growth of hold time and of foreground time is compared the same
                // way, with the limit scaled to whichRealtimeInc.
                long gpsSensorHoldTimeInc = uidStatsInfo.info.gpsSensorHoldTime - lastUidEntity.info.gpsSensorHoldTime;
                long fgTimeMsInc = uidStatsInfo.info.totalFgTimeMs - lastUidEntity.info.totalFgTimeMs;
                if(gpsSensorHoldTimeInc > fgTimeMsInc && (gpsSensorHoldTimeInc - fgTimeMsInc) > (currentGPSLimitMs / 1000)) {
                    double currentRatio = ((double)gpsSensorHoldTimeInc) / (currentGPSLimitMs / 1000);
                    if(mPowerCheckerPolicy.preFiltered(PowerCheckerManager.TYPE_BACKGROUND_GPS,uid, (int) currentRatio, null, currentForegroundApp)) {
                        logd("  bg gps skip for pre filtered, uid:" + uid + " priority:" + (int) currentRatio);
                    } else {
                        PowerCheckerNotifier.PowerExceedInfo info = new PowerCheckerNotifier.PowerExceedInfo(
                                PowerCheckerManager.TYPE_BACKGROUND_GPS, (int) currentRatio, (int) ratio, uidStatsInfo, lastUidEntity);
                        mPowerCheckerController.dispatchEvent(info);
                    }
                }
            }

            // type 4: background CPU, limits are already in ms
            int cpuLimitRatio = mUidBgCPUTimeLimitRatio.get(uid,mDefaultUidBgCPUTimeLimitRatio);
            // Rounds microseconds to ms first, then takes the percentage. One hour at 10% gives
            // 3,600,000 × 10 / 100 = 360,000 ms.
            long totalCPULimitMs = ((1000/2 + whichRealtime) / 1000 * cpuLimitRatio) / 100;
            long currentCPULimitMs = ((1000/2 + whichRealtimeInc) / 1000 * cpuLimitRatio) / 100;
            ratio = 0.0;
            for(Map.Entry<String,PowerCheckerNotifier.CpuTime> entry : uidStatsInfo.procCpuTimeStats.entrySet()) {
                String procName = entry.getKey();
                if (mPowerCheckerPolicy.isBgCPUTimeDetectIgnored(procName)) continue;
                // These process names are skipped, so they never take part in the CPU rule.
                if (procName.equals("*wakelock*") || procName.equals("*wifi*") || procName.equals("(Unknown)")) continue;
                PowerCheckerNotifier.CpuTime cpuTime = entry.getValue();

                long totalTimeMs = cpuTime.userTime + cpuTime.systemTime;
                long fgTimeMs = cpuTime.foregroundTime;

                // The total rule subtracts the uid's foreground time from the process's user plus
                // system time. The priority then divides the full CPU time by the limit.
                if (totalTimeMs > uidStatsInfo.info.totalFgTimeMs &&
                        (totalTimeMs - uidStatsInfo.info.totalFgTimeMs) > totalCPULimitMs) {
                    ratio = ((double) totalTimeMs) / totalCPULimitMs;
                    PowerCheckerNotifier.PowerExceedInfo info = new PowerCheckerNotifier.PowerExceedInfo(
                            PowerCheckerManager.TYPE_BACKGROUND_CPU, (int) ratio, 0, uidStatsInfo, null);
                    info.proc = procName;
                    info.cpuTime = cpuTime;
                    mPowerCheckerDetectNotifier.notifyUidCPUTimeExceedLimit(info);
                }
                if(WHICH == 3 && UserHandle.isApp(uid)) {
                    // The old per-process entry is read and replaced on every check of an app uid
                    // with WHICH 3, even when no growth comparison follows. The next check
                    // therefore has a baseline.
                    PowerCheckerNotifier.CpuTime lastCpuTime = mProcCpuTimeStats.get(uid + "_" + procName);
                    mProcCpuTimeStats.put(uid + "_" + procName, cpuTime);
                    if (whichRealtimeInc > 0
                            && lastUidEntity != null
                            && lastCpuTime != null) {
                        long lastTotalTimeMs = lastCpuTime.userTime + lastCpuTime.systemTime;
                        long lastFgTimeMs = lastCpuTime.foregroundTime;

                        long fgTimeMsInc = uidStatsInfo.info.totalFgTimeMs - lastUidEntity.info.totalFgTimeMs;
                        long totalTimeMsInc = totalTimeMs - lastTotalTimeMs;
                        long fgTimeMsInc2 = fgTimeMs - lastFgTimeMs;
                        long bgTimeMsInc = 0;
                        // Foreground growth is the larger of the uid's growth and the process's
                        // own. Background growth is total growth beyond that, or 0. Example: total
                        // +150,000 ms, uid foreground +20,000 and process foreground +30,000 leave
                        // 120,000 ms. Against a 10-minute increase at 10%, which allows 60,000 ms,
                        // that gives priority 2.
                        if (fgTimeMsInc <= fgTimeMsInc2) fgTimeMsInc = fgTimeMsInc2;
                        if (fgTimeMsInc < 0 || totalTimeMsInc <= fgTimeMsInc) {
                            bgTimeMsInc = 0;
                        } else {
                            bgTimeMsInc = totalTimeMsInc - fgTimeMsInc;
                        }
                        logd("  proc:" + procName + "  totalFgTimeMs = " + uidStatsInfo.info.totalFgTimeMs + " ms" +
                                "  totalTimeMs = " + totalTimeMs + " ms" +
                                "  fgTimeMs = " + fgTimeMs + " ms");

                        logd("  proc:" + procName + "  lastTotalFgTimeMs = " + lastUidEntity.info.totalFgTimeMs + " ms" +
                                "  lastTotalTimeMs = " + lastTotalTimeMs + " ms" +
                                "  lastFgTimeMs = " + lastFgTimeMs + " ms" +
                                "  backgroundTimeMsInc = " + bgTimeMsInc + " ms");
                        if (bgTimeMsInc > currentCPULimitMs) {
                            double currentRatio = ((double) bgTimeMsInc) / currentCPULimitMs;
                            if(mPowerCheckerPolicy.preFiltered(PowerCheckerManager.TYPE_BACKGROUND_CPU,uid, (int) currentRatio, procName, currentForegroundApp)) {
                                logd("  bg cpu skip for pre filtered, uid:" + uid + " priority:" + (int) currentRatio + " proc:" + procName);
                            } else {
                                PowerCheckerNotifier.PowerExceedInfo info = new PowerCheckerNotifier.PowerExceedInfo(
                                        PowerCheckerManager.TYPE_BACKGROUND_CPU, (int) currentRatio, (int) ratio, uidStatsInfo, lastUidEntity);
                                info.proc = procName;
                                info.cpuTime = cpuTime;
                                info.lastCpuTime = lastCpuTime;
                                mPowerCheckerController.dispatchEvent(info);
                            }
                        }
                    }
                }
            }

            // type 5: wakeup alarms
            int intervalLimit = mUidAverageWakeupIntervalLimit.get(uid, mDefaultAverageWakeupIntervalLimit);
            // Allowed wakeups are battery time divided by the minimum average interval: one hour
            // (3,600,000 ms) / 150,000 ms = 24. The limit is a divisor here, and
            // setUidAverageWakeupIntervalLimitInternal takes any value except zero.
            long totalWakeupLimit = (1000/2 + whichRealtime) / 1000 / intervalLimit;
            long currentWakeupLimit = (1000/2 + whichRealtimeInc) / 1000 / intervalLimit;
            ratio = 0.0;
            int wakeups;
            // Each package's wakeups are checked against the allowed count. A package the policy
            // ignores gets no report and no baseline update.
            for(Map.Entry<String,Integer> entry : uidStatsInfo.pkgWakeupStats.entrySet()) {
                String procName = entry.getKey();
                if (mPowerCheckerPolicy.isWakeupAlarmDetectIgnored(procName)) continue;
                wakeups = entry.getValue().intValue();
                // An over-limit total reports wakeups divided by the allowed count: 60 wakeups
                // against 24 allowed give priority 2.
                if (wakeups > totalWakeupLimit) {
                    ratio = ((double) wakeups) / totalWakeupLimit;
                    PowerCheckerNotifier.PowerExceedInfo info = new PowerCheckerNotifier.PowerExceedInfo(
                            PowerCheckerManager.TYPE_WAKEUP_ALARM, (int) ratio, 0, uidStatsInfo, null);
                    info.pkg = procName;
                    info.wakeupTimes = wakeups;
                    mPowerCheckerDetectNotifier.notifyUidWakeupsExceedLimit(info);
                }
                if(WHICH == 3 && UserHandle.isApp(uid)) {
                    // Per-cycle baseline per "uid_package". A 10-minute increase allows
                    // (600,000,000 + 500) / 1000 / 150,000 = 4 wakeups, so 10 new ones give
                    // priority 2.
                    Integer lastWakeups = mPkgWakeupStats.get(uid + "_" + procName);
                    mPkgWakeupStats.put(uid + "_" + procName, new Integer(wakeups));
                    if (whichRealtimeInc > 0
                            && lastUidEntity != null
                            && lastWakeups != null) {
                        int wakeupsInc = wakeups - lastWakeups.intValue();
                        if (wakeupsInc > currentWakeupLimit) {
                            double currentRatio = ((double) wakeupsInc) / currentWakeupLimit;
                            if(mPowerCheckerPolicy.preFiltered(PowerCheckerManager.TYPE_WAKEUP_ALARM,uid, (int) currentRatio, procName, currentForegroundApp)) {
                                logd("  wakeup alarm skip for pre filtered, uid:" + uid + " priority:" + (int) currentRatio + " pkg:" + procName);
                            } else {
                                PowerCheckerNotifier.PowerExceedInfo info = new PowerCheckerNotifier.PowerExceedInfo(
                                        PowerCheckerManager.TYPE_WAKEUP_ALARM, (int) currentRatio, (int) ratio, uidStatsInfo, lastUidEntity);
                                info.pkg = procName;
                                info.wakeupTimes = wakeups;
                                info.lastWakeupTimes = lastWakeups.intValue();
                                mPowerCheckerController.dispatchEvent(info);
                            }
                        }
                    }
                }
            }

            // type 6: mobile radio
            int mobileRadioLimitRatio = mUidMobileRadioActiveLimitRatio.get(uid, mDefaultUidMobileRadioActiveLimitRatio);
            // Same pattern as the partial wakelock rule, with mobileActiveTime in ms.
            // newTotalPartial holds the radio-time growth.
            long totalMobileRadioLimitMs = (mobileRadioLimitRatio * whichRealtime) / 100;
            long currentMobileRadioLimitMs = (mobileRadioLimitRatio * whichRealtimeInc) / 100;
            ratio = 0.0;
            if (!mPowerCheckerPolicy.isMobileRadioDetectIgnored(uid) &&
                    uidStatsInfo.info.mobileActiveTime > (totalMobileRadioLimitMs / 1000)) {
                ratio = ((double)uidStatsInfo.info.mobileActiveTime) / (totalMobileRadioLimitMs / 1000);
                PowerCheckerNotifier.PowerExceedInfo info = new PowerCheckerNotifier.PowerExceedInfo(
                        PowerCheckerManager.TYPE_MOBILE_RADIO, (int) ratio, 0, uidStatsInfo, null);
                mPowerCheckerDetectNotifier.notifyUidMobileRadioActiveExceedLimit(info);
            }
            if(WHICH == 3 && UserHandle.isApp(uid) && whichRealtimeInc > 0 && lastUidEntity != null) {
                newTotalPartial = uidStatsInfo.info.mobileActiveTime -
                        lastUidEntity.info.mobileActiveTime;
                if (newTotalPartial > (currentMobileRadioLimitMs / 1000)) {
                    double currentRatio = ((double)newTotalPartial) / (currentMobileRadioLimitMs / 1000);
                    if(mPowerCheckerPolicy.preFiltered(PowerCheckerManager.TYPE_MOBILE_RADIO,uid, (int) currentRatio, null, currentForegroundApp)) {
                        logd("  mobile radio skip for pre filtered, uid:" + uid + " priority:" + (int) currentRatio);
                    } else {
                        PowerCheckerNotifier.PowerExceedInfo info = new PowerCheckerNotifier.PowerExceedInfo(
                                PowerCheckerManager.TYPE_MOBILE_RADIO, (int) currentRatio, (int) ratio, uidStatsInfo, lastUidEntity);
                        mPowerCheckerController.dispatchEvent(info);
                    }
                }
            }
        }
        // Runs after every uid was visited: it closes the controller pass and clears the helper's
        // current stats, passing the foreground uid.
        if(WHICH == 3) {
            mPowerCheckerController.notifyPowerCheckerComplete();
            mPowerCheckerBatteryStats.resetAllStatsCurrent(currentForegroundAppUid);
        }
        // Baselines move only under WHICH 3, so a dump-triggered check with WHICH 0 leaves the
        // scheduled increments intact.
        if(WHICH == 3) {
            mLastRawRealTime = realtimeUs;
            mLastBatteryRealTime = whichRealtime;
            mLastRawUTCTime = utcRealtime;
        }
        return true;
    }

    /**
     * Runs as its own message after a reporting cycle. It recreates the record file if it is gone
     * (for example after genklofile) and runs any pending LogCatcher request with the per-uid
     * tags. It then notifies the detect notifier and clears the request, whether or not one was
     * pending.
     */
    final void startLogging() {
        long startTime = SystemClock.elapsedRealtime();
        logd("logging start...");
        File file = new File(getFilesDir().getAbsolutePath() + "/" + RECORD_FILE);
        if (!file.exists()) {
            createRecordFile(file);
        }
        if (LogCatcher.getInstance().hasLoggingRequestPending()) {
            LogCatcher.getInstance().startLogging(mUidLogTags);
        }
        mPowerCheckerDetectNotifier.notifyLoggingCompleted();
        LogCatcher.getInstance().clearLoggingRequest();
        logd("logging done, consume time " + (SystemClock.elapsedRealtime() - startTime) + "ms");
    }

    /**
     * Writes only on debuggable builds.
     */
    private void logd(String msg) {
        if (DEBUG) {
            Log.d(TAG, msg);
        }
    }

    /**
     * Options are read left to right. json, battery_usage, battery_tpp, batterylife, genklofile
     * and fulllog stop the scan and select one output, while fastcheck and nocheck keep scanning.
     * Without a selecting option and without nocheck, a check runs with WHICH 0 before the state
     * is printed.
     */
    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        boolean generateKLOFile = false, dumpJsonStr = false;
        boolean dumpFullLog = false, fastCheck = false, noCheck = false;
        boolean dumpBatteryUsageAttribute = false, dumpBatteryTPP = false, dumpBatteryLife = false;
        String logPath = null;
        int level = 1;
        int i = 0;
        while(i < args.length) {
            String opt = args[i];
            // json and genklofile need a following argument; as the last argument they do not
            // match, and the scan goes on. A non-numeric json level falls back to 2.
            if(opt.equalsIgnoreCase("json") && i < args.length-1) {
                dumpJsonStr = true;
                try {
                    level = Integer.parseInt(args[++i]);
                }catch(Exception e) {
                    level = 2;
                }
                break;
            } else if(opt.equalsIgnoreCase("battery_usage")) {
                dumpBatteryUsageAttribute = true;
                break;
            } else if(opt.equalsIgnoreCase("battery_tpp")) {
                dumpBatteryTPP = true;
                break;
            } else if(opt.equalsIgnoreCase("batterylife")) {
                dumpBatteryLife = true;
                break;
            } else if(opt.equalsIgnoreCase("genklofile") && i < args.length-1) {
                generateKLOFile = true;
                logPath = args[++i];
                break;
            } else if(opt.equalsIgnoreCase("fulllog")) {
                dumpFullLog = true;
                break;
            } else if(opt.equalsIgnoreCase("fastcheck")) {
                fastCheck = true;
            } else if(opt.equalsIgnoreCase("nocheck")) {
                noCheck = true;
            }
            i++;
        }

        if(dumpJsonStr) {
            JSONObject result = mPowerCheckerDetectNotifier.getJsonSummary(level);
            // An empty JSON object prints nothing.
            if(result.names() != null) pw.println(result.toString());
            return;
        } else if(dumpBatteryUsageAttribute) {
            JSONObject result = mBatteryUsageAttribute.dumpBatteryUsageAttributeJson(true);
            if(result.names() != null) pw.println(result.toString());
            return;
        } else if(dumpBatteryTPP) {
            // ms per 1% drop overall, screen on and screen off, under the keys ai/AppPredict reads.
            JSONObject usage = mBatteryUsageAttribute.dumpBatteryUsageAttributeJson(true);
            JSONObject tpp = new JSONObject();
            try {
                // A missing key prints -1.
                tpp.put("tpp", usage.optLong("total_avg", -1));
                tpp.put("ontpp", usage.optLong("screenOn_avg", -1));
                tpp.put("offtpp", usage.optLong("screenOff_avg", -1));
            } catch (JSONException e) {
                Log.e(TAG, "dump battery_tpp", e);
            }
            pw.println(tpp.toString());
            return;
        } else if(dumpBatteryLife) {
            BatteryLifeChecker checker = BatteryLifeChecker.getInstance();
            if (checker != null) {
                checker.dump(pw, args);
            } else {
                pw.println("BatteryLifeChecker is not running");
            }
            return;
        } else if(generateKLOFile) {
            // Copies the record file to logPath under a name carrying the current time in seconds,
            // then deletes the original. startLogging or the next boot writes a new header. If
            // there is no record file, nothing is written.
            File currFile = new File(getFilesDir().getAbsolutePath() + "/" + RECORD_FILE);
            File logFile = new File(logPath + "/" + RECORD_FILE.substring(0,RECORD_FILE.lastIndexOf('.')) +
                    "_" + System.currentTimeMillis()/1000 + ".log");
            boolean deleted = false;
            FileOutputStream fout = null;
            FileInputStream fin = null;
            try {
                if(!currFile.exists()) return;
                fin = new FileInputStream(currFile);
                fout = new FileOutputStream(logFile);
                // transferFrom copies the source's full size from position 0 in one call.
                fout.getChannel().transferFrom(fin.getChannel(),0,fin.getChannel().size());
                deleted = currFile.delete();
                if(!deleted) {
                    Log.e(TAG, "delete file " + currFile.getAbsolutePath() + "failed");
                }
            } catch (IOException e) {
                Log.e(TAG, "generateKLOFile IOException", e);
            } catch (RuntimeException e) {
                Log.e(TAG, "generateKLOFile RuntimeException", e);
            } finally {
                if(fin != null) {
                    try {
                        fin.close();
                    } catch (IOException e) {}
                }
                if(fout != null) {
                    try {
                        fout.close();
                    } catch (IOException e) {}
                }
            }
            return;
        } else if(dumpFullLog) {
            // Schedules an immediate cycle on the handler, then yields for up to 100 ms while the
            // record file is not newer than the request time. The file is printed in whatever
            // state it has by then.
            startSchedulePowerCheckerInternal(true);

            long start = SystemClock.elapsedRealtime();
            long recordTime = System.currentTimeMillis();
            File file = new File(getFilesDir().getAbsolutePath() + "/" + RECORD_FILE);
            while((SystemClock.elapsedRealtime() - start) < 100 && file.lastModified() <= recordTime) {
                Thread.yield();
            }

            if(file.exists()) {
                String line;
                BufferedReader reader = null;
                FileReader fileReader = null;
                try {
                    fileReader = new FileReader(file);
                    reader = new BufferedReader(fileReader);
                    while ((line = reader.readLine()) != null) {
                        pw.println(line);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "dumpFullLog", e);
                } finally {
                    if (reader != null) {
                        try {
                            reader.close();
                        } catch (IOException e) {
                        }
                    }
                    if(fileReader != null) {
                        try {
                            fileReader.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            return;
        } else if(fastCheck) {
            synchronized (mLock) {
                // Shortens the interval to 3 minutes and lets manual triggers skip the level-drop
                // rule, without printing anything. A later config update replaces the interval but
                // leaves mFastCheck set.
                mPowerCheckCycleInterval = 180000;
                mFastCheck = true;
            }
            return;
        } else if(!noCheck) {
            synchronized(mLock) {
                // Runs one check against type 0 stats under mLock, then restores type 3. With
                // WHICH 0 no snapshot or baseline changes, though total reports still reach the
                // detect notifier.
                updateStatsType(0);
                mBatteryStatsImpl = mBatteryStatsHelper.getBatteryStats();
                if (mBatteryStatsImpl != null) {
                    doPowerCheck();
                }
                updateStatsType(3);
            }
        }
        dumpService(fd,pw,args);
    }

    /**
     * Prints the limits and per-uid overrides under mLock, then the helpers' own dumps outside it.
     * The battery stats helper is dumped for types 0, 1 and 2, then its last current stats.
     */
    private void dumpService(FileDescriptor fd, PrintWriter pw, String[] args) {
        synchronized(mLock) {
            pw.println("PowerCheckerService dump start >>>>>>");
            pw.println("mPowerCheckerState =" + mPowerCheckerState);
            pw.println("mPowerCheckCycleInterval =" + mPowerCheckCycleInterval);
            pw.println("  mDefaultUidPowerCheckState =" + mDefaultUidPowerCheckState);
            pw.println("  mPlatformWakelockContributeLimitRatio =" + mPlatformWakelockContributeLimitRatio + "%");
            pw.println("  mDefaultUidWifiScanLimitRatio =" + mDefaultUidWifiScanLimitRatio + "%");
            pw.println("  mDefaultUidBgGPSTimeLimitRatio =" + mDefaultUidBgGPSTimeLimitRatio + "%");
            pw.println("  mDefaultUidBgCPUTimeLimitRatio =" + mDefaultUidBgCPUTimeLimitRatio + "%");
            pw.println("  mDefaultAverageWakeupIntervalLimit =" + mDefaultAverageWakeupIntervalLimit + "ms");
            pw.println("  mDefaultUidMobileRadioActiveLimitRatio =" + mDefaultUidMobileRadioActiveLimitRatio + "%");

            for (int i = 0; i < mUidPartialWakelockLimitRatio.size(); i++) {
                pw.println("uid = " + mUidPartialWakelockLimitRatio.keyAt(i) + ", partial wake lock time limit ratio: " +
                        mUidPartialWakelockLimitRatio.valueAt(i) + "%");
            }
            for (int i = 0; i < mUidWifiScanLimitRatio.size(); i++) {
                pw.println("uid = " + mUidWifiScanLimitRatio.keyAt(i) + ", wifi scan time limit ratio: " +
                        mUidWifiScanLimitRatio.valueAt(i) + "%");
            }
            for (int i = 0; i < mUidBgGPSTimeLimitRatio.size(); i++) {
                pw.println("uid = " + mUidBgGPSTimeLimitRatio.keyAt(i) + ", hold GPS at background time limit ratio: " +
                        mUidBgGPSTimeLimitRatio.valueAt(i) + "%");
            }
            for (int i = 0; i < mUidBgCPUTimeLimitRatio.size(); i++) {
                pw.println("uid = " + mUidBgCPUTimeLimitRatio.keyAt(i) + ", consume CPU resource at background time limit ratio: " +
                        mUidBgCPUTimeLimitRatio.valueAt(i) + "%");
            }
            for (int i = 0; i < mUidAverageWakeupIntervalLimit.size(); i++) {
                pw.println("uid = " + mUidAverageWakeupIntervalLimit.keyAt(i) + ", average wakeup interval min: " +
                        mUidAverageWakeupIntervalLimit.valueAt(i) + "ms");
            }
            for (int i = 0; i < mUidMobileRadioActiveLimitRatio.size(); i++) {
                pw.println("uid = " + mUidMobileRadioActiveLimitRatio.keyAt(i) + ", mobile radio active time limit ratio: " +
                        mUidMobileRadioActiveLimitRatio.valueAt(i) + "%");
            }
            pw.println();
        }
        mPowerCheckerDetectNotifier.dump(fd, pw, args);
        mBatteryUsageAttribute.dumpBatteryUsageAttribute(fd, pw, args);

        mPowerCheckerPolicy.dump(fd, pw, args);
        mPowerCheckerProcessStats.dump(fd, pw, args);
        mPowerCheckerProcessNotifier.dump(fd, pw, args);
        mPowerCheckerBatteryStats.dump(fd, pw, args, 0);
        mPowerCheckerBatteryStats.dump(fd, pw, args, 1);
        mPowerCheckerBatteryStats.dump(fd, pw, args, 2);
        mPowerCheckerBatteryStats.dumpLastStatsCurrent(fd, pw, args);
    }

    /**
     * The caller holds mLock. This stores the screen state and posts the screen message; the
     * handler then resets wakelock snapshots on screen off and updates the helper.
     */
    final void updateForScreenChangedLocked() {
        mScreenOn = mPowerKeeperManager.isScreenOn();
        if (DEBUG){
            Log.d(TAG, "updateForScreenChangedLocked, mScreenOn = " + mScreenOn);
        }
        mHandler.sendEmptyMessage(MSG_POWER_CHECK_SCREEN_CHANGE);
    }

    /**
     * Posts the uid in arg1 and 1 or 0 in arg2; the handler passes both to
     * noteForegroundActivitiesChanged.
     */
    final void updateForFgUidChangedLocked(int uid, boolean foregroundActivities) {
        if (DEBUG){
            Log.d(TAG, "updateForFgUidChangedLocked, mScreenOn = " + mScreenOn + " uid = " + uid + " foreground = " + foregroundActivities);
        }
        Message msg = Message.obtain(mHandler, MSG_POWER_CHECK_FOREGROUND_ACTIVITY_CHANGE, uid, (foregroundActivities ? 1 : 0));
        mHandler.sendMessage(msg);
    }

    /**
     * An ELAPSED_REALTIME alarm does not wake the device, so while asleep a cycle may run later
     * than the delay. Request code 0 with the same intent makes each call replace the previous
     * alarm instead of adding one.
     */
    private void setPowerCheckerCycleAlarm(long delay) {
        if(DEBUG) {
            Log.d(TAG, "setPowerCheckerCycleAlarm, delay: " + delay);
        }
        PendingIntent alarm = PendingIntent.getBroadcast(this, 0, new Intent(TIMER_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        long wakeupTime = SystemClock.elapsedRealtime() + delay;
        mAlarmManager.set(AlarmManager.ELAPSED_REALTIME, wakeupTime, alarm);
        mSetPowerCheckerCycleAlarm = true;
    }

    /**
     * Rebuilds the same PendingIntent so that cancel matches the alarm set by
     * setPowerCheckerCycleAlarm.
     */
    private void cancelScreenTimeoutAlarm() {
        if(mSetPowerCheckerCycleAlarm) {
            if (DEBUG) {
                Log.d(TAG, "cancelAlarm");
            }
            PendingIntent alarm = PendingIntent.getBroadcast(this, 0, new Intent(TIMER_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
            mAlarmManager.cancel(alarm);
            mSetPowerCheckerCycleAlarm = false;
        }
    }

    /**
     * Charging status counts whatever the plug. Full counts only while plugged into AC, USB or
     * wireless. Anything else, including -1, is not charging.
     */
    final boolean isCharging(int status, int plugType) {
        boolean isCharging = false;
        if(status == BatteryManager.BATTERY_STATUS_CHARGING) {
            isCharging = true;
        } else if(status == BatteryManager.BATTERY_STATUS_FULL) {
            if ((plugType & (BatteryManager.BATTERY_PLUGGED_AC |
                    BatteryManager.BATTERY_PLUGGED_USB |
                    BatteryManager.BATTERY_PLUGGED_WIRELESS)) != 0) {
                isCharging = true;
            }
        }
        return isCharging;
    }

    /**
     * Runs cycles, logging, config reloads and battery stats bookkeeping one at a time on the
     * service's handler thread. Unknown codes are ignored.
     */
    static class PowerCheckHandler
      extends Handler
    {
      final PowerCheckerService service;
  
      public PowerCheckHandler(PowerCheckerService service, Looper looper)
      {
        super(looper);
        this.service = service;
      }
  
      public void handleMessage(Message message)
      {
        switch (message.what)
        {
        default: 
          return;
        case MSG_POWER_CHECK_CYCLE_START: 
          this.service.startPowerCheckerCycle();
          return;
        case MSG_POWER_CHECK_CYCLE_DONE: 
          this.service.startLogging();
          return;
        case MSG_POWER_CHECK_UPDATE_CONFIG: 
          this.service.mPowerCheckerPolicy.updatePolicy();
          // Replaces the interval with the policy's value, including an interval shortened by
          // fastcheck.
          this.service.mPowerCheckCycleInterval = this.service.mPowerCheckerPolicy.getMinCheckTimeInterval();
          return;
        case MSG_POWER_CHECK_POWER_CHANGE: 
          // arg1 is 1 while the device is charging
          boolean charging = message.arg1 == 1;
          // Unplugging drops the baselines, so the first check on battery reports totals only. The
          // helper is enabled only while not charging.
          if (!charging) {
            this.service.reset();
          }
          this.service.mPowerCheckerBatteryStats.setEnabledState(!charging, true);
          return;
        case MSG_POWER_CHECK_SCREEN_CHANGE: 
          // Screen off zeroes partial wakelock totals in the snapshots before the helper switches
          // state. The current foreground uid, if any, is then noted with the new screen state.
          if (!this.service.mScreenOn) {
            this.service.resetWakelock();
          }
          this.service.mPowerCheckerBatteryStats.setBatteryState(!this.service.mScreenOn);
          AppInfo foregroundApp = WhetstoneManager.getForegroundPreTaskApp();
          String packageName = foregroundApp == null ? null : foregroundApp.mScreenPackageName;
          int uid = foregroundApp == null ? -1 : foregroundApp.mScreenUid;
          Log.d(TAG, "foreground, uid = " + uid + ", app = " + packageName);
          // A uid of -1 means no foreground app was found.
          if (uid >= 0) {
            this.service.mPowerCheckerBatteryStats.noteForegroundActivitiesChanged(uid, this.service.mScreenOn);
          }
          return;
        case MSG_POWER_CHECK_FOREGROUND_ACTIVITY_CHANGE: 
          this.service.mPowerCheckerBatteryStats.noteForegroundActivitiesChanged(message.arg1, message.arg2 == 1);
          return;
        case MSG_POWER_CHECK_AUDIO_STATUS_CHANGE: 
          // arg1 is the uid and arg2 is 1 when the provider reported the app active.
          this.service.mPowerCheckerBatteryStats.notifyAudioStatusChanged(message.arg1, message.arg2 == 1);
          return;
        }
      }
    }

    /**
     * Binder surface. Per-uid calls accept the system uid or the uid itself, while schedule,
     * trigger and platform calls accept only the system uid. Refused calls are logged and return
     * without effect.
     */
    static class MyBinderService
      extends IPowerChecker.Stub
    {
      final PowerCheckerService service;
  
      MyBinderService(PowerCheckerService service)
      {
        super();
        this.service = service;
      }
  
      public void enableUidPowerCheck(int uid, boolean enabled)
      {
        int callingUid = Binder.getCallingUid();
        if ((callingUid != Process.SYSTEM_UID) && (callingUid != uid))
        {
          Slog.d(TAG, "uid " + callingUid + " have no permission to enableUidPowerCheck for uid " + uid);
          return;
        }
        synchronized (this.service.mLock)
        {
          // A turned-off uid is skipped in every per-uid pass; for uid 0 this also switches the
          // kernel wakelock scan.
          this.service.mUidPowerCheckerStates.put(uid, enabled);
          return;
        }
      }
  
      public List getUidLogTags(int uid)
      {
        List tags = null;
        int callingUid = Binder.getCallingUid();
        if ((callingUid != Process.SYSTEM_UID) && (callingUid != uid))
        {
          Slog.d(TAG, "uid " + callingUid + " have no permission to getUidLogTags for uid " + uid);
          return null;
        }
        synchronized (this.service.mLock)
        {
          // Returns the stored list itself, or null when none was set.
          tags = (List)this.service.mUidLogTags.get(uid);
          return tags;
        }
      }
  
      public void reSchedulePowerChecker(boolean enable)
      {
        if (Binder.getCallingUid() != Process.SYSTEM_UID)
        {
          Log.d(TAG, "Only system user can start/stop PowerChecker feature");
          return;
        }
        // The flag is passed on as startImmediately: true runs a cycle now, false arms the alarm
        // one interval ahead.
        this.service.reSchedulePowerCheckerInternal(enable);
      }
  
      public void setPlatformWakelockContributeLimitRatio(int ratio)
      {
        if (Binder.getCallingUid() != Process.SYSTEM_UID)
        {
          Slog.d(TAG, "Only system user can setPlatformWakelockContributeLimitRatio");
          return;
        }
        this.service.setPlatformWakelockContributeLimitRatioInternal(ratio);
      }
  
      public boolean setUidLogTags(int uid, List tags)
      {
        int callingUid = Binder.getCallingUid();
        if ((callingUid != Process.SYSTEM_UID) && (callingUid != uid))
        {
          Slog.d(TAG, "uid " + callingUid + " have no permission to setUidLogTags for uid " + uid);
          return false;
        }
        if (tags == null)
        {
          Slog.e(TAG, "setUidLogTags: Invalid argument");
          return false;
        }
        synchronized (this.service.mLock)
        {
          // The previous list is emptied in place before the new one is stored, so a caller still
          // holding it from getUidLogTags sees it empty.
          List oldTags = (List)this.service.mUidLogTags.get(uid);
          if (oldTags != null) {
            oldTags.clear();
          }
          this.service.mUidLogTags.put(uid, tags);
          return true;
        }
      }
  
      public void setUidAverageWakeupIntervalLimit(int uid, int limit)
      {
        int callingUid = Binder.getCallingUid();
        if ((callingUid != Process.SYSTEM_UID) && (callingUid != uid))
        {
          Slog.d(TAG, "uid " + callingUid + " have no permission to setUidAverageWakeupIntervalLimit for uid " + uid);
          return;
        }
        // Zero is refused inside the service method, and any other value is stored.
        this.service.setUidAverageWakeupIntervalLimitInternal(uid, limit);
      }
  
      public void setUidBackgroundCPUTimeLimitRatio(int uid, int ratio)
      {
        int callingUid = Binder.getCallingUid();
        if ((callingUid != Process.SYSTEM_UID) && (callingUid != uid))
        {
          Slog.d(TAG, "uid " + callingUid + " have no permission to setUidBackgroundCPUTimeLimitRatio for uid " + uid);
          return;
        }
        this.service.setUidBackgroundCPUTimeLimitRatioInternal(uid, ratio);
      }
  
      public void setUidBackgroundGPSTimeLimitRatio(int uid, int ratio)
      {
        int callingUid = Binder.getCallingUid();
        if ((callingUid != Process.SYSTEM_UID) && (callingUid != uid))
        {
          Slog.d(TAG, "uid " + callingUid + " have no permission to setUidBackgroundGPSTimeLimitRatio for uid " + uid);
          return;
        }
        this.service.setUidBackgroundGPSTimeLimitRatioInternal(uid, ratio);
      }
  
      public void setUidMobileRadioActiveLimitRatio(int uid, int ratio)
      {
        int callingUid = Binder.getCallingUid();
        if ((callingUid != Process.SYSTEM_UID) && (callingUid != uid))
        {
          Slog.d(TAG, "uid " + callingUid + " have no permission to setUidMobileRadioActiveLimitRatio for uid " + uid);
          return;
        }
        this.service.setUidMobileRadioActiveLimitRatioInternal(uid, ratio);
      }
  
      public void setUidPartialWakelockLimitRatio(int uid, int ratio)
      {
        int callingUid = Binder.getCallingUid();
        if ((callingUid != Process.SYSTEM_UID) && (callingUid != uid))
        {
          Slog.d(TAG, "uid " + callingUid + " have no permission to setUidPartialWakelockLimitRatio for uid " + uid);
          return;
        }
        this.service.setUidPartialWakelockLimitRatioInternal(uid, ratio);
      }
  
      public void setUidWifiScanLimitRatio(int uid, int ratio)
      {
        int callingUid = Binder.getCallingUid();
        if ((callingUid != Process.SYSTEM_UID) && (callingUid != uid))
        {
          Slog.d(TAG, "uid " + callingUid + " have no permission to setUidWifiScanLimitRatio for uid " + uid);
          return;
        }
        this.service.setUidWifiScanLimitRatioInternal(uid, ratio);
      }
  
      public void startSchedulePowerChecker(boolean enable)
      {
        if (Binder.getCallingUid() != Process.SYSTEM_UID)
        {
          Slog.d(TAG, "Only system user can start/stop PowerChecker feature");
          return;
        }
        // The flag means start immediately: true runs a cycle now, false waits one interval by
        // alarm.
        this.service.startSchedulePowerCheckerInternal(enable);
      }
  
      public void stopPowerCheckerImmediately()
      {
        if (Binder.getCallingUid() != Process.SYSTEM_UID)
        {
          Slog.d(TAG, "Only system user can start/stop PowerChecker feature");
          return;
        }
        this.service.stopPowerCheckerImmediatelyInternal();
      }
  
      public void triggerPowerChecker()
      {
        if (Binder.getCallingUid() != Process.SYSTEM_UID)
        {
          Slog.d(TAG, "Only system user can trigger PowerChecker feature");
          return;
        }
        // Still subject to the readiness and interval rules of triggerPowerCheckerInternal, so a
        // call may only log a warning.
        this.service.triggerPowerCheckerInternal();
      }
    }

    /**
     * Holds the six time values of one check, all in microseconds. It is passed to both notifiers
     * and logged through toString.
     */
    static class BatteryStatsTime
    {
      long batteryRealtime;
      long batteryUptime;
      long rawRealtime;
      long rawUptime;
      long whichBatteryRealtime;
      long whichBatteryUptime;
  
      /**
       * The parameters run raw, then total battery, then WHICH-based, each pair as uptime then
       * realtime.
       */
      public BatteryStatsTime(long rawUptime, long rawRealtime, long batteryUptime, long batteryRealtime, long whichBatteryUptime, long whichBatteryRealtime)
      {
        this.rawUptime = rawUptime;
        this.rawRealtime = rawRealtime;
        this.batteryUptime = batteryUptime;
        this.batteryRealtime = batteryRealtime;
        this.whichBatteryUptime = whichBatteryUptime;
        this.whichBatteryRealtime = whichBatteryRealtime;
      }
  
      /**
       * Prints each value on its own line with a us suffix.
       */
      public String toString()
      {
        return "rawUptime = " + this.rawUptime + " us\n" + "rawRealtime = " + this.rawRealtime + " us\n" + "batteryUptime = " + this.batteryUptime + " us\n" + "batteryRealtime = " + this.batteryRealtime + " us\n" + "whichBatteryUptime = " + this.whichBatteryUptime + " us\n" + "whichBatteryRealtime = " + this.whichBatteryRealtime + " us\n";
      }
    }

    /**
     * Column positions in the active-app cursor. onActiveContentChangeLocked reads columns by
     * these indexes.
     */
    interface ACTIVE_INFO_COLUMN
    {
      public static final String LEVEL = "level";
      public static final int LEVEL_INDEX = 4;
      public static final String PACKAGE_NAME = "package_name";
      public static final int PACKAGE_NAME_INDEX = 1;
      public static final String PID = "pid";
      public static final int PID_INDEX = 3;
      public static final String TYPE = "type";
      public static final int TYPE_INDEX = 0;
      public static final String UID = "uid";
      public static final int UID_INDEX = 2;
    }
}
