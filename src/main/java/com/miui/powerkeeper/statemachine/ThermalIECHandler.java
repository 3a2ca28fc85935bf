/*
 * Decides, on one Handler looper, when the device enters and leaves an IEC test state, publishes
 * that state through the events aggregator and saves it in settings so it survives a restart.
 * Broadcasts, audio playback callbacks, file observers on thermal nodes, settings observers and
 * aggregator events update monitorSceneMap and post MSG_IS_IEC_TEST_STATE with a snapshot of
 * whether enough scenes are active. handleIsIECTestState joins that snapshot with either a
 * screen-off battery-average rule or board-sensor rules, then posts start or end messages that set
 * the published state. Cloud JSON parameters, reloaded whenever the watched settings change,
 * choose which scenes count, how many must be active, and the timing and temperature thresholds.
 * IECStateByte keeps three flags (test scene, started, battery) that drive both the decisions and
 * the values written to settings, and records can also be inserted for statistics.
 */
package com.miui.powerkeeper.statemachine;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.feedbackcontrol.ThermalInfoCollector;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.provider.ThermalInfoHelper;
import com.miui.powerkeeper.thermalcollector.CollectorManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import miui.process.ForegroundInfo;
import miui.process.ProcessManager;
import miui.process.RunningProcessInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A singleton Handler. Most state changes run in handleMessage on the looper passed to init, but
 * the FileObserver listeners run on their own thread and the broadcast receiver runs on the
 * context's main thread. Those callbacks also write monitorSceneMap and some flags directly, so a
 * change to any of them can race with the handler.
 */
public class ThermalIECHandler extends Handler {

    public static final String TAG = "ThermalIECHandler";

    // launchers for which foreground download stats are not collected
    private static final String DOWNLOAD_STATS_APPS_BACKGROUND = "com.miui.home;com.mi.android.globallauncher";
    /**
     * Foreground download speed (in MB per second) at or above which a one-second poll counts
     * toward the downloading state.
     */
    private static final int DOWNLOAD_MB_PER_SECOND = 4;
    /**
     * Speed in KB per second below which a poll counts toward the not-downloading state; speeds
     * between 500 KB/s and 4096 KB/s reset both counters.
     */
    private static final int NOT_DOWNLOAD_KB_PER_SECOND = 500;
    /**
     * Number of consecutive polls, one second apart, needed to flip mIsForegroundDownload in
     * either direction.
     */
    private static final int DOWNLOAD_STATE_SCEONDS = 10;
    /**
     * Total received bytes at the last poll; -1 means polling has not started, and
     * handleForegroundDownloadStats(String) uses it to avoid posting a second poll chain.
     */
    private long mPrevDownloadData = -1L;
    /**
     * Consecutive fast polls; it is reset by any slower poll.
     */
    private int mDownloadCount = 0;
    private int mNotDownloadCount = 0;
    private boolean mIsForegroundDownload = false;
    /**
     * True while the foreground package is not one of the launchers, which turns on one-second
     * polling; while it is true, getDownloadState uses the polled result instead of the scenario
     * bit.
     */
    private boolean mAllowedForeDownloadStats = false;
    private ForegroundInfo mForegroundInfo = null;
    private EventsAggregator eventsAggregator = null;

    private AudioManager audioManager = null;
    private AudioStateCallback audioStateCallback = null;

    /**
     * Created once by init; later calls return the same instance and ignore their arguments.
     */
    private static ThermalIECHandler sInstance;
    /**
     * Enables the verbose Log.d output; read once when the class loads.
     */
    private static final boolean DEBUG = Log.isLoggable("thermal.iec", Log.DEBUG);
    private Context mContext;
    /**
     * Keys are present only for scenes switched on by mMonitorScenesFunc, and each value says
     * whether that scene is active now; isIECTest counts the true values, so a scene that is
     * switched off neither adds to the score nor shows in upload strings.
     */
    private ConcurrentHashMap<String, Boolean> monitorSceneMap = new ConcurrentHashMap<>();
    private static final String MONITOR_WIFIAP = "wifiAp";
    private static final String MONITOR_FLASH = "flash";
    private static final String MONITOR_CHARGING = "charging";
    private static final String MONITOR_CAMERA = "camera";
    private static final String MONITOR_GAME = "game";
    private static final String MONITOR_NAV = "navigation";
    private static final String MONITOR_VOICECALL = "voicecall";
    private static final String MONITOR_VIDEO = "video";
    private static final String MONITOR_DOWNLOAD = "download";
    /**
     * Order matters: index i matches character i of the scene function string in
     * handleIECCloudParas and position i of the string built by getUploadSceneState.
     */
    private static final String[] MONITOR_SCENES = new String[]{"wifiAp", "flash", "charging", "camera", "game", "navigation", "voicecall", "video", "download"};

    /**
     * Private message codes handled in the same switch as the aggregator's common codes;
     * MSG_IS_IEC_TEST_STATE carries the Boolean result of isIECTest() taken when the message was
     * posted, not when it is handled.
     */
    private final int MSG_OBSERVE_CONTENT_UPDATE = 0;
    private final int MSG_BATTERY_TEMP_STATE_UPDATE = 1;
    private final int MSG_CAMERA_STATE_CHANGED = 2;
    private final int MSG_VOICECALL_STATE_CHANGED = 3;
    private final int MSG_DOWNLOAD_STATE_CHANGED = 4;
    private final int MSG_VIDEO_PLAY_STATE_CHANGED = 5;
    private final int MSG_NAVIGATION_STATE_CHANGED = 6;
    private final int MSG_FOREGROUND_DOWNLOAD_STATE_UPDATE = 7;
    private final int MSG_IS_IEC_TEST_STATE = 8;
    private final int MSG_IS_IEC_TEST_START = 9;
    private final int MSG_IS_IEC_TIMER_END = 10;
    /**
     * Broadcast action whose int extra gives the camera state; 1 marks it active, 2 inactive, and
     * other values leave mIsCamera unchanged.
     */
    private static final String ACTION_CAMERA_STATE = "com.miui.powerkeeper.CAMERA_STATE";

    private static final String EXTRA_CAMERA_STATE = "camera_state";
    /**
     * elapsedRealtime in milliseconds when the IEC test last started or was renewed; -1 when
     * unknown. It is saved in settings while started and checked against the current clock at
     * boot.
     */
    private long mStartIECTime = -1L;
    /**
     * elapsedRealtime of the last screen-off, or -1 while the screen is on; battery sampling only
     * starts while it is set.
     */
    private long mScreenOffTime = -1L;
    /**
     * Time of the last screen-on that followed a screen-off longer than mIECScreenOffTimePeriod;
     * the battery decision is trusted only for mIECScreenOffUpdateTime after it.
     */
    private long mIECScreenOffOverPeriodTime = -1L;
    private boolean mIsCamera = false;
    /**
     * Created only when the collector does not trigger on flash temperature; in that case
     * handleIECCloudParas never starts or stops it, because it applies the same check.
     */
    private FlashStateListener mFlashStateListener = null;
    /**
     * True while the flash scene is enabled, so the file watcher is started once and stopped once.
     */
    private boolean mIsFlashListenerState = false;
    /**
     * Sysfs node read by getFlashState; content "1" means the flash is on.
     */
    private static final String FLASH_STATE_PATH = "/sys/class/thermal/thermal_message/flash_state";
    private BoardSensorTempListener mBoardSensorTempListener = null;
    /**
     * Node watched in board-sensor modes; its raw integer is compared with thresholds multiplied
     * by 1000.
     */
    private static final String BOARD_SENSOR_TEMP_PATH = "/sys/class/thermal/thermal_message/board_sensor_temp";
    private static final String AMBIENT_SENSOR_TEMP_PATH = "/sys/class/thermal/thermal_message/ambient_sensor_temp";
    /**
     * Kept apart from the telephony flag so that either kind of call keeps the voice call scene
     * active.
     */
    private boolean mIsVoipCallActive = false;
    private boolean mIsTeleCallActive = false;
    /**
     * Last board reading seen by the file observer; repeated MODIFY events with the same value are
     * ignored.
     */
    private int mPrevBoardSensorTemp = -1;
    /**
     * Battery temperature that started the current screen-off sample run; -1 means no run yet, so
     * the next battery broadcast while the screen is off seeds it.
     */
    private int mPrevBatteryTemp = -1;
    private int mCurrentBatteryTemp = -1;
    /**
     * Sum of the sampled battery temperatures; it holds mBatteryTempCount + 1 samples because the
     * seed sample is added without a count.
     */
    private long mBatteryTempTotal = 0L;
    private int mBatteryTempCount = 0;
    /**
     * Average battery temperature from the last screen-off run that passed the threshold, used as
     * the battery value of the first-IEC record.
     */
    private int mLastUploadBatteryTemp = 0;
    /**
     * Board reading that first crossed the threshold in mode 1, or -1 when no crossing is being
     * tracked.
     */
    private int mFirstBoardSensorTempOver40 = -1;
    /**
     * Latch set in mode 1 when the board temperature has risen past the first crossing; it is
     * saved in settings and cleared only when the board drops below the reset value or the mode
     * changes.
     */
    private boolean mAllowedIECSwitchByBST = false;
    /**
     * Ambient-temperature votes collected at the crossing checkpoints; compared with
     * mAmbientTempVoteCountNumThresh before latching.
     */
    private int mAmbientTempVoteCount = 0;
    /**
     * Last scene string uploaded as a no-battery record, so only changed scene sets are inserted
     * again.
     */
    private String mLastUploadSceneState = "";

    /**
     * Values published through notifyIECStateChanged and getIECState: OFF, IEC_ALL_48 and IECTest.
     */
    public static final int OFF = 99;
    public static final int IEC_ALL_48 = 1;

    /**
     * Expected results of getIECStateByte: bit 2 set gives "100", bit 0 gives "1" and bit 1 gives
     * "10", since it prints the masked value in binary.
     */
    private static final String IEC_STATE_IS_IEC_LESS_FIXED_TEMP = "100";
    private static final String IEC_STATE_IS_IEC_TEST = "1";
    private static final String IEC_STATE_IS_IEC_TEST_START = "10";
    private static final String THERMAL_IEC_MONITOR_PERSISTENCE_IS_START = "thermal_iec_monitor_persistence_is_start";
    private static final String THERMAL_IEC_MONITOR_PERSISTENCE_BATTERY_STATE = "thermal_iec_monitor_persistence_battery_state";
    public static final String IEC_ALL48 = "IECAll48";
    private static final int DEFAULT_IEC_TEST_SCORE = 4;
    public static final String DEFAULT_ALLOWED_IEC_SKUS = "";
    private static final int DEFAULT_IEC_KILL_SOME_BACK_PRO_BATTERY_TEMP = 44;
    private static final int DEFAULT_IEC_KILL_ALL_BACK_PRO_BATTERY_TEMP = 44;
    private static final int DEFAULT_IEC_KILL_BATTERY_TEMP = 44;
    private static final boolean DEFAULT_IEC_ALL_48_ENABLED = false;
    /**
     * 30000 ms (30 s) in test mode, otherwise 7200000 ms (2 h); how long a started test lasts
     * before it must be renewed.
     */
    private static final int DEFAULT_KEEP_IEC_INTERVAL = isTestMode() ? 30000 : 7200000;
    /**
     * 120000 ms (2 min) in test mode, otherwise 600000 ms (10 min) of screen-off needed before a
     * battery decision is made.
     */
    private static final long DEFAULT_IEC_SCREEN_OFF_TIME_PERIOD = isTestMode() ? 120000 : 600000;
    /**
     * Battery temperatures are in tenths of a degree Celsius, as BatteryManager reports them, so
     * 300 means 30.0 and the test-mode 500 means 50.0.
     */
    private static final int DEFAULT_ALLOWED_IEC_BATTERY_AVG_TEMP = isTestMode() ? 500 : 300;
    private static final int DEFAULT_ALLOWED_IEC_BATTERY_TEMP = isTestMode() ? 500 : 300;
    /**
     * 43200000 ms, i.e. 12 h, during which a battery decision stays valid after the screen comes
     * back on.
     */
    private static final long DEFAULT_IEC_SCREEN_OFF_UPDATE_TIME = 43200000;
    private static final boolean DEFAULT_IEC_ENABLED = false;
    /**
     * Single-bit masks tested against the scenario id in handleSmartPowerScenarioChanged: bits 21,
     * 22, 23, 56 and 61.
     */
    private static final int SMART_POWER_ADDITIONAL_TYPE_DOWNLOAD_SHIFT = 2 * 1024 * 1024; // 2097152
    private static final int SMART_POWER_ADDITIONAL_TYPE_XIAOMI_MARKET_DOWNLOAD_SHIFT = 4 * 1024 * 1024; // 4194304
    private static final int SMART_POWER_ADDITIONAL_TYPE_XUNLEI_DOWNLOAD_SHIFT = 8 * 1024 * 1024; // 8388608
    private static final long SMART_POWER_ADDITIONAL_TYPE_VIDEO_PLAY_SHIFT = 1L << 56; // 72057594037927936
    private static final long SMART_POWER_ADDITIONAL_TYPE_NAVIGATION_SHIFT = 1L << 61; // 2305843009213693952
    private boolean mSmartPowerDownloadIsStart = false;
    private boolean mSmartPowerXiaomiMarketDownload = false;
    private boolean mSmartPowerXunleiDownload = false;
    private boolean mSmartPowerVideoPlay = false;
    private boolean mSmartPowerNavigation = false;
    private static final String THERMAL_IEC_MONITOR_PERSISTENCE_START_TIME = "thermal_iec_monitor_persistence_start_time";
    private static final String THERMAL_IEC_MONITOR_PERSISTENCE_SCREEN_OFF_OVER_PERIOD_TIME = "thermal_iec_monitor_persistence_screen_off_over_period_time";
    private static final String THERMAL_IEC_MONITOR_PERSISTENCE_IEC_SWITCH_BY_BST = "thermal_iec_monitor_persistence_iec_switch_by_bst";
    /**
     * Bit 0 means the scenes currently meet the test score, bit 1 means the test is started, and
     * bit 2 means the screen-off battery average was below the limit.
     */
    private byte IECStateByte = 0;
    private boolean mIECEnabled = DEFAULT_IEC_ENABLED;
    private boolean mIECAll48Enabled = DEFAULT_IEC_ALL_48_ENABLED;
    /**
     * Starts from the all-48 default; both enable flags are off until the first parameter JSON is
     * read.
     */
    private boolean mIECMonitorEnabled = DEFAULT_IEC_ALL_48_ENABLED;
    public String mAllowedIECSkus = DEFAULT_ALLOWED_IEC_SKUS;
    public int mIECKillSomeBackProBatteryTemp = DEFAULT_IEC_KILL_SOME_BACK_PRO_BATTERY_TEMP;
    public int mIECKillAllBackProBatteryTemp = DEFAULT_IEC_KILL_ALL_BACK_PRO_BATTERY_TEMP;
    public int mIECKillBatteryTemp = DEFAULT_IEC_KILL_BATTERY_TEMP;
    private int mIECTestScore = DEFAULT_IEC_TEST_SCORE;
    private int mKeepIECInterval = DEFAULT_KEEP_IEC_INTERVAL;
    private long mIECScreenOffTimePeriod = DEFAULT_IEC_SCREEN_OFF_TIME_PERIOD;
    private long mIECScreenOffUpdateTime = DEFAULT_IEC_SCREEN_OFF_UPDATE_TIME;
    private int mAllowedIECBatteryAvgTemp = DEFAULT_ALLOWED_IEC_BATTERY_AVG_TEMP;
    private int mAllowedIECBatteryTemp = DEFAULT_ALLOWED_IEC_BATTERY_TEMP;
    /**
     * Eight characters cover the first eight scenes only, so the download scene, at index 8, is
     * never added by default and is left as it was by a shorter string.
     */
    private static final String DEFAULT_MONITOR_SCENES_FUNC = "11111110";
    public static final String IEC_MONITOR = "IECMonitor";
    private String mMonitorScenesFunc = DEFAULT_MONITOR_SCENES_FUNC;
    /**
     * Process states below this level count as running in isAppRunning.
     */
    private static final int DEFAULT_PROC_STATE_LEVEL = 19;
    private int mProcStateLevel = DEFAULT_PROC_STATE_LEVEL;
    private static final int DEFAULT_ACTIVITY_STATE_LEVEL = 19;
    private int mProcActivityLevel = DEFAULT_ACTIVITY_STATE_LEVEL;
    /**
     * Chooses between a ProcessManager lookup by procStateLevel and an ActivityManager scan by
     * activityStateLevel; the key present in the JSON decides, and activityStateLevel wins when
     * both are given.
     */
    private boolean mIsUsedProcStateLevel = true;
    /**
     * Makes the started=false value be written only once after each start, not on every end
     * message.
     */
    private boolean mIsFirstIECMonitorEnd = true;
    private static final String IEC_MONITOR_BYTE_STYLE_IS_IEC_TEST = "is_IEC_monitor_test";
    private static final String IEC_MONITOR_BYTE_STYLE_IS_IEC_START = "is_IEC_monitor_start";
    private static final String IEC_MONITOR_BYTE_STYLE_IS_IEC_BATTERY = "is_IEC_monitor_battery";
    /**
     * Settings values read once in the constructor; they are the fallbacks each time
     * setIECCloudParas reloads.
     */
    private boolean mDefaultIECEnable = false;
    private String mDefaultIECEnableParam1 = "";
    private String mDefaultIECEnableParam2 = "";
    /**
     * When false, the battery bit is never changed and the first-IEC check uses the current
     * battery temperature instead of the screen-off average.
     */
    private boolean mBatteryMonitorEnabled = true;
    /**
     * 0 uses the battery rules, 1 uses the latched two-step board rule, and 2 starts whenever the
     * board is above the threshold; other values only affect which branches match.
     */
    private int mBoardSensorTempEnabled = 0;
    /**
     * Compared as value * 1000 against the raw node reading, so 40 becomes 40000.
     */
    private int mBoardSensorTempValueThreshold = 40; // 40 degree
    private int mBoardSensorTempResetValue = 38; // 38 degree
    private int mBoardSensorTempUpDiffValue = 1; // 1 degree
    private int mBoardSensorTempDownDiffValue = 1; // 1 degree
    private static final String THERMAL_IEC_MONITOR_PERSISTENCE_DATA_STYLE_SHUT_DOWN = "thermal_iec_monitor_persistence_data_style_shut_down";
    private static final String THERMAL_IEC_MONITOR_PERSISTENCE_DATA_STYLE_BATTERY_STATE = "thermal_iec_monitor_persistence_data_style_battery_state";
    private static final String THERMAL_IEC_MONITOR_PERSISTENCE_DATA_STYLE_IEC_STATE = "thermal_iec_monitor_persistence_data_style_iec_state";
    private static final String IEC_TYPE_NO_IEC = "0";
    private static final String IEC_TYPE_MONITOR_IEC = "2";
    private static final String IEC_TYPE_ALL_48_IEC = "1";
    private static final String IEC_UPLOAD_DATA_VERSION = "data_version";
    private static final String IEC_UPLOAD_DATA_VERSION_VALUE = "0.2";
    private static final String IEC_UPLOAD_INFO_IEC_TYPE = "iec_type";
    private static final String IEC_UPLOAD_INFO_DATA_TYPE = "iec_data_type";
    private static final String IEC_UPLOAD_INFO_BATTERY_TEMP = "battery_temp";
    private static final String IEC_UPLOAD_INFO_BOARD_TEMP = "board_temp";
    private static final String IEC_UPLOAD_INFO_SCENE_STATE = "scene_state";
    private static final String DATA_TYPE_FIRST_IEC = "0";
    private static final String DATA_TYPE_REIEC = "1";
    private static final String DATA_TYPE_NO_BATTERY = "3";
    private static final String DATA_TYPE_BATTERY = "2";
    /**
     * Allowed dataType values for insertIECUploadInfo.
     */
    private static final String[] DATA_TYPES = new String[]{DATA_TYPE_FIRST_IEC, DATA_TYPE_REIEC, DATA_TYPE_BATTERY, DATA_TYPE_NO_BATTERY};
    private static final String CLOUD_THERMAL_GROUP = "thermal_group";
    private static final boolean DEFAULT_UPLOAD_FOR_STATS_ENABLED = false;
    private static final boolean DEFAULT_UPLOAD_FOR_STATS_CONFIG_SWITCH_ENABLED = true;
    private static final boolean DEFAULT_AMBIENT_TEMP_MONITOR_ENABLED = false;
    /**
     * Ambient readings at or below this value, after getCurrentAmbientSensorTemp drops the leading
     * digit, earn a vote.
     */
    private static final int DEFAULT_AMBIENT_TEMP_VOTE_THRESH = 300;
    private static final int DEFAULT_AMBIENT_TEMP_VOTE_COUNT_NUM_THRESH = 2;
    private boolean mUploadForStatsEnabled = false;
    private boolean mUploadForStatsConfigSwitchEnabled = true;
    private boolean mAmbientTempEnabled = false;
    private int mAmbientTempVoteThresh = 300;
    private int mAmbientTempVoteCountNumThresh = 2;
    public static final int IECTest = 98;
    /**
     * Static, so getIECState reports the last value set by the single instance without a reference
     * to it.
     */
    private static int mIECState = OFF;
    /**
     * Result of the cloud check for monitor mode; when false, most handlers return early and any
     * running test is ended.
     */
    private boolean mIsIECMonitorAllowed = false;
    private boolean mIsIECAll48Allowed = false;
    /**
     * Last all-48 decision that was published, so the state is only sent again when it changes.
     */
    private boolean mCurrentIECAll48Allowed = false;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    static synchronized ThermalIECHandler init(Context context, Looper looper) {
        if (sInstance == null) {
            sInstance = new ThermalIECHandler(context, looper);
        }
        return sInstance;
    }

    public static int getIECState() {
        return mIECState;
    }

    /**
     * Registration and setup must come in this order: both file observers are built before
     * setIECCloudParas, which starts or stops them, and initIECMonitorPersistenceData runs after
     * the parameters because it reads the board-sensor mode and upload switch. If the context is
     * null it returns before doing any of this, leaving every field at its default.
     */
    private ThermalIECHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
        if (mContext == null) {
            return;
        }
        eventsAggregator = PowerKeeperManager.getInstance().getEventsAggregator();
        registerReceiver();
        if (eventsAggregator != null) {
            // Seeds the foreground package so getCameraState works before the first foreground
            // change arrives.
            mForegroundInfo = eventsAggregator.getForegroundInfo();
        }
        if (eventsAggregator != null) {
            eventsAggregator.registerForForegroundInfo(this);
            eventsAggregator.registerForScreenOff(this, null);
            eventsAggregator.registerForScreenOn(this, null);
            eventsAggregator.registerSmartPowerScenarioIdChanged(this);
            eventsAggregator.registerForFlashStateChanged(this);
        }
        ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM);
        // Runs on this handler, so reloads are serialized with message handling.
        ContentObserver contentObserver = new ContentObserver(this) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                // A change to the app group list only refreshes the game, navigation and video
                // scenes; any other watched key reloads every cloud parameter, which also rebuilds
                // the scene map.
                if(uri.equals(SimpleSettings.Misc.getUriFor(CLOUD_THERMAL_GROUP))){
                    updateAppSceneState();
                } else {
                    setIECCloudParas();
                }
                // Posted after the update so the score is recomputed with the new scene values and
                // parameters.
                sendMessage(obtainMessage(MSG_OBSERVE_CONTENT_UPDATE, uri));
            }
        };
        contentResolver.registerContentObserver(SimpleSettings.Misc.getUriFor(CLOUD_THERMAL_GROUP), false, contentObserver);
        contentResolver.registerContentObserver(SimpleSettings.Misc.getUriFor("thermal_IECtest_config_enable"), false, contentObserver);
        contentResolver.registerContentObserver(SimpleSettings.Misc.getUriFor("thermal_IECtest_config_enable_params"), false, contentObserver);
        contentResolver.registerContentObserver(SimpleSettings.Misc.getUriFor("thermal_IECtest_config_enable_params2"), false, contentObserver);
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        // The callback is delivered on this handler, so voice call changes reach handleMessage in
        // order.
        audioManager.registerAudioPlaybackCallback(audioStateCallback = new AudioStateCallback(), this);
        if(!isFlashTempTrigger()) {
            mFlashStateListener = new FlashStateListener(FLASH_STATE_PATH);
        }
        mBoardSensorTempListener = new BoardSensorTempListener(BOARD_SENSOR_TEMP_PATH);
        // Captured once here; later reloads fall back to these values when the settings are empty.
        mDefaultIECEnable = SimpleSettings.Misc.getBoolean(mContext, "thermal_IECtest_config_enable", DEFAULT_IEC_ENABLED);
        mDefaultIECEnableParam1 = CloudFunctionConfig.getFunctionParameters(mContext, "thermal_IECtest_config_enable", "").trim();
        mDefaultIECEnableParam2 = CloudFunctionConfig.getFunctionParameters2(mContext, "thermal_IECtest_config_enable", "").trim();
        setIECCloudParas();
        initIECMonitorPersistenceData();
        eventsAggregator.registerSmartPowerScenarioIdChanged(this);
        // Initial evaluation, so a device already in enough scenes is judged without waiting for
        // an event.
        sendMessage(obtainMessage(MSG_IS_IEC_TEST_STATE, isIECTest()));
    }

    /**
     * Undoes the aggregator, receiver and audio registrations and empties the scene map.
     */
    public void destroy() {
        eventsAggregator.unregisterForForegroundInfo(this);
        eventsAggregator.unregisterForScreenOn(this);
        eventsAggregator.unregisterForScreenOff(this);
        mContext.unregisterReceiver(mReceiver);
        audioManager.unregisterAudioPlaybackCallback(audioStateCallback);
        monitorSceneMap.clear();
    }

    /**
     * Dispatches every event; most scene events update one map entry and then post
     * MSG_IS_IEC_TEST_STATE, so the evaluation runs later as a separate message.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_OBSERVE_CONTENT_UPDATE:
                sendMessage(obtainMessage(MSG_IS_IEC_TEST_STATE, isIECTest()));
                break;
            case MSG_BATTERY_TEMP_STATE_UPDATE:
                // The battery broadcast posts the temperature as an Integer.
                handleBatteryTempState((int)msg.obj);
                break;
            case MSG_CAMERA_STATE_CHANGED:
                int state = (int)msg.obj;
                if(state == 1){
                    mIsCamera = true;
                }else if(state == 2){
                    mIsCamera = false;
                }
                // The camera flag is always tracked, but the map and score change only while the
                // camera scene is enabled.
                if(monitorSceneMap.containsKey(MONITOR_CAMERA)){
                    monitorSceneMap.put(MONITOR_CAMERA, mIsCamera);
                    sendMessage(obtainMessage(MSG_IS_IEC_TEST_STATE, isIECTest()));
                }
                break;
            case MSG_VOICECALL_STATE_CHANGED:
                if(monitorSceneMap.containsKey(MONITOR_VOICECALL)){
                    // Either a telephony call or a VoIP call marks the voice call scene active.
                    if(mIsTeleCallActive == true || mIsVoipCallActive == true){
                        monitorSceneMap.put(MONITOR_VOICECALL, true);
                    }else{
                        monitorSceneMap.put(MONITOR_VOICECALL, false);
                    }
                    sendMessage(obtainMessage(MSG_IS_IEC_TEST_STATE, isIECTest()));
                }
                break;
            case MSG_DOWNLOAD_STATE_CHANGED:
                // The score is recomputed even when the download scene is disabled.
                if(monitorSceneMap.containsKey(MONITOR_DOWNLOAD)) {
                    monitorSceneMap.put(MONITOR_DOWNLOAD, getDownloadState());
                }
                sendMessage(obtainMessage(MSG_IS_IEC_TEST_STATE, isIECTest()));
                break;
            case MSG_VIDEO_PLAY_STATE_CHANGED:
                if(monitorSceneMap.containsKey(MONITOR_VIDEO)) {
                    monitorSceneMap.put(MONITOR_VIDEO, getVideoPlayState());
                }
                sendMessage(obtainMessage(MSG_IS_IEC_TEST_STATE, isIECTest()));
                break;
            case MSG_NAVIGATION_STATE_CHANGED:
                if(monitorSceneMap.containsKey(MONITOR_NAV)) {
                    monitorSceneMap.put(MONITOR_NAV, getNavigationState());
                }
                sendMessage(obtainMessage(MSG_IS_IEC_TEST_STATE, isIECTest()));
                break;
            case MSG_FOREGROUND_DOWNLOAD_STATE_UPDATE:
                handleForegroundDownloadStats();
                break;
            case EventsAggregator.COMMON_MSG_SMART_POWER_SCENARIO_ID_CHANGE:
                // The aggregator delivers one long; it is placed at index 1 because the handler
                // reads its bits only from there.
                handleSmartPowerScenarioChanged(new long[]{0, (long)msg.obj});
                break;
            case EventsAggregator.COMMON_MSG_FLASH_STATE_CHANGE:
                setFlashState((boolean)msg.obj);
                break;
            case EventsAggregator.COMMON_MSG_SCREEN_OFF:
                // Marks the start of a screen-off run; clearing mPrevBatteryTemp lets the next
                // battery broadcast seed a new sample run.
                mScreenOffTime = SystemClock.elapsedRealtime();
                mPrevBatteryTemp = -1;
                // Foreground download polling stops while the screen is off, so getDownloadState
                // falls back to the scenario bit.
                mAllowedForeDownloadStats = false;
                mPrevDownloadData = -1L;
                if(hasMessages(MSG_FOREGROUND_DOWNLOAD_STATE_UPDATE, this))
                    removeMessages(MSG_FOREGROUND_DOWNLOAD_STATE_UPDATE, this);
                break;
            case EventsAggregator.COMMON_MSG_SCREEN_ON:
                handleMsgScreenOn();
                break;
            case EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE:
                // Download polling and the app scenes both follow the foreground package; the
                // score is then recomputed from the updated map.
                handleForegroundDownloadStats(((ForegroundInfo) msg.obj).mForegroundPackageName);
                updateAppSceneState();
                sendMessage(obtainMessage(MSG_IS_IEC_TEST_STATE, isIECTest()));
                break;
            case MSG_IS_IEC_TEST_STATE:
                handleIsIECTestState(msg);
                break;
            case MSG_IS_IEC_TEST_START:
                // When the upload config switch is off, the published state is left as it is, but
                // the start bit and time are still recorded and saved.
                if(mUploadForStatsConfigSwitchEnabled){
                    notifyIECStateChanged(IECTest);
                    mIECState = IECTest;
                }
                // Starts the keep interval that handleAfterIECTestStart measures.
                mStartIECTime = android.os.SystemClock.elapsedRealtime();
                setIECStateBit(IEC_MONITOR_BYTE_STYLE_IS_IEC_START, true);
                storeIECMonitorPersistenceData(THERMAL_IEC_MONITOR_PERSISTENCE_DATA_STYLE_IEC_STATE);
                if (DEBUG) Log.d(TAG, "IECStateByte: " + Integer.toBinaryString(IECStateByte));
                break;
            case MSG_IS_IEC_TIMER_END:
                // Clears the started bit and saves it even when publication is disabled.
                if(mUploadForStatsConfigSwitchEnabled){
                    notifyIECStateChanged(OFF);
                    mIECState = OFF;
                }
                setIECStateBit(IEC_MONITOR_BYTE_STYLE_IS_IEC_START, false);
                storeIECMonitorPersistenceData(THERMAL_IEC_MONITOR_PERSISTENCE_DATA_STYLE_IEC_STATE);
                if (DEBUG) Log.d(TAG, "IECStateByte: " + Integer.toBinaryString(IECStateByte));
                break;
            default:
                Log.w(TAG, "warning for accessing here.");
                break;
        }
    }

    /**
     * Wraps the aggregator call so the test state is not sent while all-48 is allowed; OFF and
     * IEC_ALL_48 always go through.
     */
    private void notifyIECStateChanged(int mIncState){
        // the IEC test state is not reported while all-48 mode is active
        if(mIsIECAll48Allowed && mIncState == IECTest) return;
        eventsAggregator.notifyIECStateChanged(mIncState);
    }

    /**
     * Recomputes only the scenes that depend on the app group list, and only those that are
     * enabled.
     */
    private void updateAppSceneState(){
        if(monitorSceneMap.containsKey(MONITOR_GAME)){
            monitorSceneMap.put(MONITOR_GAME, getSceneState(MONITOR_GAME));
        }
        if(monitorSceneMap.containsKey(MONITOR_NAV)){
            monitorSceneMap.put(MONITOR_NAV, getSceneState(MONITOR_NAV));
        }
        if(monitorSceneMap.containsKey(MONITOR_VIDEO)){
            monitorSceneMap.put(MONITOR_VIDEO, getSceneState(MONITOR_VIDEO));
        }
    }

    /**
     * Does nothing unless monitor mode is allowed. Each flag is set from one bit of the second
     * array element; for example a value with only bit 21 set marks the download as started and
     * clears the other four flags.
     */
    private void handleSmartPowerScenarioChanged(long[] scenarioIdList){
        if(!mIsIECMonitorAllowed) return;
        if (scenarioIdList != null && scenarioIdList.length == 2) {
            mSmartPowerDownloadIsStart = (scenarioIdList[1] & SMART_POWER_ADDITIONAL_TYPE_DOWNLOAD_SHIFT) != 0;
            mSmartPowerXiaomiMarketDownload = (scenarioIdList[1] & SMART_POWER_ADDITIONAL_TYPE_XIAOMI_MARKET_DOWNLOAD_SHIFT) != 0;
            mSmartPowerXunleiDownload = (scenarioIdList[1] & SMART_POWER_ADDITIONAL_TYPE_XUNLEI_DOWNLOAD_SHIFT) != 0;
            mSmartPowerVideoPlay = (scenarioIdList[1] & SMART_POWER_ADDITIONAL_TYPE_VIDEO_PLAY_SHIFT) != 0;
            mSmartPowerNavigation = (scenarioIdList[1] & SMART_POWER_ADDITIONAL_TYPE_NAVIGATION_SHIFT) != 0;
        }
        // Posts a download change only when the computed state differs from the map, so repeated
        // scenario updates do not trigger re-evaluation.
        if(monitorSceneMap.containsKey(MONITOR_DOWNLOAD)){
            boolean isDownload = getDownloadState();
            // Boolean.TRUE.equals treats a missing entry as false.
            boolean last = Boolean.TRUE.equals(monitorSceneMap.get(MONITOR_DOWNLOAD));
            if(isDownload != last){
                sendMessage(obtainMessage(MSG_DOWNLOAD_STATE_CHANGED));
            }
        }
    }

    /**
     * Restores saved state after a process or device restart. Mode 1 restores only the
     * board-sensor latch; other modes restore the start time, the screen-off time and the started
     * and battery flags.
     */
    private void initIECMonitorPersistenceData() {
        if (mBoardSensorTempEnabled == 1) {
            if (SimpleSettings.Misc.contains(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_IEC_SWITCH_BY_BST)) {
                mAllowedIECSwitchByBST = SimpleSettings.Misc.getBoolean(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_IEC_SWITCH_BY_BST, false);
            }
        } else {
            // elapsedRealtime restarts at zero on boot, so saved times greater than now belong to
            // an earlier boot and all saved data is discarded. For example, a saved start of
            // 5000000 read at 60000 clears everything.
            long currentTime = SystemClock.elapsedRealtime();
            if (SimpleSettings.Misc.contains(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_START_TIME)) {
                mStartIECTime = SimpleSettings.Misc.getLong(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_START_TIME, -1);
            }
            if (SimpleSettings.Misc.contains(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_SCREEN_OFF_OVER_PERIOD_TIME)) {
                mIECScreenOffOverPeriodTime = SimpleSettings.Misc.getLong(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_SCREEN_OFF_OVER_PERIOD_TIME, -1);
            }
            if (currentTime < mStartIECTime || currentTime < mIECScreenOffOverPeriodTime) {
                mStartIECTime = -1;
                mIECScreenOffOverPeriodTime = -1;
                storeIECMonitorPersistenceData(THERMAL_IEC_MONITOR_PERSISTENCE_DATA_STYLE_SHUT_DOWN);
                return;
            }
            if (SimpleSettings.Misc.contains(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_IS_START)) {
                // A saved start flag restores the started bit and republishes the test state, so
                // the keep interval continues from the saved start time.
                if (SimpleSettings.Misc.getBoolean(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_IS_START, false)) {
                    setIECStateBit(IEC_MONITOR_BYTE_STYLE_IS_IEC_START, true);
                    if (eventsAggregator != null) {
                        if(mUploadForStatsConfigSwitchEnabled){
                            notifyIECStateChanged(IECTest);
                            mIECState = IECTest;
                        }
                    }
                }
            }
            if (SimpleSettings.Misc.contains(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_BATTERY_STATE)) {
                if (SimpleSettings.Misc.getBoolean(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_BATTERY_STATE, false)) {
                    setIECStateBit(IEC_MONITOR_BYTE_STYLE_IS_IEC_BATTERY, true);
                }
            }
        }
    }

    /**
     * Writes one group of values to settings, chosen by storeDataStyle; the shutdown group resets
     * every value to "not started" with times -1.
     */
    private void storeIECMonitorPersistenceData(String storeDataStyle) {
        if (DEBUG) {
            Log.d(TAG, "storeDataStyle: " + storeDataStyle + "; startIECTime: " + mStartIECTime + "; IECScreenOffOverPeriodTime: " + mIECScreenOffOverPeriodTime + "; allowedIECSwitchByBST: " + mAllowedIECSwitchByBST);
        }
        switch (storeDataStyle) {
            case THERMAL_IEC_MONITOR_PERSISTENCE_IEC_SWITCH_BY_BST:
                SimpleSettings.Misc.putBoolean(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_IEC_SWITCH_BY_BST, mAllowedIECSwitchByBST);
                break;
            case THERMAL_IEC_MONITOR_PERSISTENCE_DATA_STYLE_SHUT_DOWN:
                SimpleSettings.Misc.putBoolean(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_IS_START, false);
                SimpleSettings.Misc.putLong(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_START_TIME, -1);
                SimpleSettings.Misc.putBoolean(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_BATTERY_STATE, false);
                SimpleSettings.Misc.putLong(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_SCREEN_OFF_OVER_PERIOD_TIME, -1);
                break;
            case THERMAL_IEC_MONITOR_PERSISTENCE_DATA_STYLE_BATTERY_STATE:
                // Saves whether the battery bit is set and when the qualifying screen-on happened;
                // nothing is saved when battery monitoring is off.
                if (mBatteryMonitorEnabled) {
                    SimpleSettings.Misc.putBoolean(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_BATTERY_STATE, getIECStateByte(IEC_MONITOR_BYTE_STYLE_IS_IEC_BATTERY).equals(IEC_STATE_IS_IEC_LESS_FIXED_TEMP));
                    SimpleSettings.Misc.putLong(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_SCREEN_OFF_OVER_PERIOD_TIME, mIECScreenOffOverPeriodTime);
                }
                break;
            case THERMAL_IEC_MONITOR_PERSISTENCE_DATA_STYLE_IEC_STATE:
                // While started, saves started=true and the start time; after an end, writes
                // started=false once and then skips further writes until the next start.
                if (getIECStateByte(IEC_MONITOR_BYTE_STYLE_IS_IEC_START).equals(IEC_STATE_IS_IEC_TEST_START)) {
                    mIsFirstIECMonitorEnd = true;
                    SimpleSettings.Misc.putBoolean(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_IS_START, true);
                    SimpleSettings.Misc.putLong(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_START_TIME, mStartIECTime);
                } else if (mIsFirstIECMonitorEnd) {
                    mIsFirstIECMonitorEnd = false;
                    SimpleSettings.Misc.putBoolean(mContext, THERMAL_IEC_MONITOR_PERSISTENCE_IS_START, false);
                }
                break;
            default:
                Log.w(TAG, "warning for access here");
                break;
        }
    }

    /**
     * Matches the text of the playback configuration's toString, so this depends on that format
     * containing "state:started".
     */
    private boolean isActive(AudioPlaybackConfiguration apc) {
        return apc.toString().contains("state:started");
    }

    private boolean isVoiceSource(AudioPlaybackConfiguration apc) {
        return apc.getAudioAttributes().getUsage() == AudioAttributes.USAGE_VOICE_COMMUNICATION;
    }

    /**
     * Only in-call or in-communication audio modes count, so media played with a voice usage
     * outside a call is ignored.
     */
    private boolean isVoiceMode(){
        int mode = audioManager.getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    private class AudioStateCallback extends AudioManager.AudioPlaybackCallback {
        /**
         * Recomputes the VoIP flag from the full list each time and posts only when it changes, so
         * repeated callbacks with the same state do not re-evaluate.
         */
        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
            boolean isVoipCallActive = false;
            for(AudioPlaybackConfiguration config : configs){
                if(isActive(config) && isVoiceSource(config) && isVoiceMode()){
                    isVoipCallActive = true;
                    break;
                }
            }
            boolean changed = isVoipCallActive != mIsVoipCallActive;
            if(changed){
                mIsVoipCallActive = isVoipCallActive;
                sendMessage(obtainMessage(MSG_VOICECALL_STATE_CHANGED));
            }
        }
    }

    /**
     * Listens for camera, battery, hotspot, phone and shutdown/reboot broadcasts. Priority 1000
     * applies to ordered broadcasts, and the receiver runs on the context's main thread, not on
     * this handler.
     */
    private void registerReceiver() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CAMERA_STATE);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(WifiManager.WIFI_AP_STATE_CHANGED_ACTION);
        intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_SHUTDOWN);
        intentFilter.addAction(Intent.ACTION_REBOOT);
        intentFilter.setPriority(1000);
        // These come from the system; other senders are refused.
        mContext.registerReceiver(mReceiver, intentFilter, "miui.permission.USE_INTERNAL_GENERAL_API", null,
                Context.RECEIVER_EXPORTED);
    }

    /**
     * Follows only the scenario bit; there is no polling for video.
     */
    private boolean getVideoPlayState() {
        return mSmartPowerVideoPlay;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        // Handles each action right away; scene changes are posted back to the handler for
        // evaluation.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            boolean state;
            String str;
            switch (action) {
                case ACTION_CAMERA_STATE:
                    // A missing extra gives -1, which changes neither the camera flag nor the
                    // scene.
                    int cameraState = intent.getIntExtra(EXTRA_CAMERA_STATE, -1);
                    sendMessage(obtainMessage(MSG_CAMERA_STATE_CHANGED, cameraState));
                    break;
                case Intent.ACTION_BATTERY_CHANGED:
                    // Full counts as charging, so a device left on the charger stays in the
                    // charging scene.
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                    state = (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL);
                    int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
                    // Battery temperature is always forwarded, even when charging is not a
                    // monitored scene.
                    sendMessage(obtainMessage(MSG_BATTERY_TEMP_STATE_UPDATE, temperature));
                    if(monitorSceneMap.containsKey(MONITOR_CHARGING)){
                        // Compares the stored Boolean with the new state and re-evaluates only
                        // when the charging state flips, because battery broadcasts repeat often.
                        if(monitorSceneMap.get(MONITOR_CHARGING) != state){
                            monitorSceneMap.put(MONITOR_CHARGING, state);
                            sendMessage(obtainMessage(MSG_IS_IEC_TEST_STATE, isIECTest()));
                        }
                    }
                    break;
                case WifiManager.WIFI_AP_STATE_CHANGED_ACTION:
                    int wifiApState = intent.getIntExtra(WifiManager.EXTRA_WIFI_AP_STATE, 0);
                    // Enabling counts as on, so the scene turns active before the hotspot is fully
                    // up.
                    state = (wifiApState == WifiManager.WIFI_AP_STATE_ENABLED || wifiApState == WifiManager.WIFI_AP_STATE_ENABLING);
                    if(monitorSceneMap.containsKey(MONITOR_WIFIAP)){
                        monitorSceneMap.put(MONITOR_WIFIAP, state);
                        sendMessage(obtainMessage(MSG_IS_IEC_TEST_STATE, isIECTest()));
                    }
                    break;
                case TelephonyManager.ACTION_PHONE_STATE_CHANGED:
                    str = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    if (str == null) {
                        Log.w(TAG, "No information attached to call intent");
                        break;
                    } else if (str.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                        mIsTeleCallActive = false;
                    } else {
                        mIsTeleCallActive = true;
                    }
                    sendMessage(obtainMessage(MSG_VOICECALL_STATE_CHANGED));
                    break;
                case Intent.ACTION_SHUTDOWN:
                case Intent.ACTION_REBOOT:
                    // Clears every saved value before power-off, so the next boot starts without a
                    // running test.
                    storeIECMonitorPersistenceData(THERMAL_IEC_MONITOR_PERSISTENCE_DATA_STYLE_SHUT_DOWN);
                    break;
                default:
                    Log.w(TAG, "warning for access here");
                    break;
            }
        }
    };

    /**
     * Reads a scene's state directly from its source; used when a scene is enabled and when the
     * app group changes. Unknown names give false.
     */
    private boolean getSceneState(String scene){
        switch(scene){
            case MONITOR_WIFIAP:
                return getWifiApState();
            case MONITOR_CHARGING:
                return getChargingState();
            case MONITOR_CAMERA:
                return getCameraState();
            case MONITOR_FLASH:
                return getFlashState();
            case MONITOR_GAME:
            case MONITOR_NAV:
            case MONITOR_VIDEO:
                return getAppRunningState(scene);
            case MONITOR_VOICECALL:
                return getVoiceCallState();
            case MONITOR_DOWNLOAD:
                return getDownloadState();
            default:
                Log.w(TAG, "warning for access here");
                return false;
        }
    }

    /**
     * While foreground polling is active, the polled result wins over the scenario bit.
     */
    private boolean getDownloadState(){
        return mAllowedForeDownloadStats ? mIsForegroundDownload : mSmartPowerDownloadIsStart;
    }

    /**
     * Scans the active playback configurations for a VoIP call and sets mIsVoipCallActive from it.
     * The flag becomes false only when the last configuration is checked without a match, so an
     * empty list leaves it unchanged. If no VoIP call is found, the telephony in-call state
     * decides, and mIsTeleCallActive is set to match.
     */
    private boolean getVoiceCallState() {
        int count = 0;
        for(AudioPlaybackConfiguration config : audioManager.getActivePlaybackConfigurations()){
            count ++;
            if(isActive(config) && isVoiceSource(config) && isVoiceMode()) {
                mIsVoipCallActive = true;
                return true;
            }
            if(count == audioManager.getActivePlaybackConfigurations().size()) {
                mIsVoipCallActive = false;
            }
        }
        if(PowerKeeperManager.getInstance().getEventsAggregator().isInCall()){
            mIsTeleCallActive = true;
            return true;
        } else {
            mIsTeleCallActive = false;
            return false;
        }
    }

    private boolean getNavigationState(){
        return mSmartPowerNavigation;
    }

    /**
     * Gets the package list for the scene. In ActivityManager mode, a process counts when its name
     * is a substring of the comma-joined list and its state is below mProcActivityLevel. In
     * ProcessManager mode, each comma-separated name is looked up by process name and compared
     * with mProcStateLevel.
     */
    private boolean getAppRunningState(String scene){
        String pkgNames = getListenerAppPkgs(scene);
        if(!mIsUsedProcStateLevel) {
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> infos = new ArrayList<>();
            if (manager != null)
                infos = manager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo info : infos) {
                if (pkgNames.contains(info.processName) && info.processState < mProcActivityLevel) {
                    if (DEBUG)
                        Log.d(TAG, "pkgName: " + info.processName + "; processState: " + info.processState);
                    return true;
                }
            }
        }else{
            // An empty list means no apps are configured, so the scene is inactive.
            if (!pkgNames.equals("")) {
                String[] packageNames = pkgNames.split(",");
                for (String pkgName: packageNames) {
                    if (isAppRunning(pkgName)) return true;
                }
            }
        }
        return false;
    }

    /**
     * Parses the thermal group JSON from settings on every call. Game packages join four keys with
     * commas, so missing keys leave empty segments such as "a,,,". Empty or unparsable JSON gives
     * an empty string for every scene.
     */
    private String getListenerAppPkgs(String listenerAppStyle) {
        String thermalGroup  = SimpleSettings.Misc.getString(mContext, CLOUD_THERMAL_GROUP, "");
        String gamePkgs = "";
        String navigationPkgs = "";
        String videoPkgs = "";
        try {
            if (thermalGroup == null || "".equals(thermalGroup)) {
                gamePkgs = navigationPkgs = videoPkgs = "";
            }else {
                JSONObject jsonObject = new JSONObject(thermalGroup);
                gamePkgs = jsonObject.optString("game", "") + "," +
                           jsonObject.optString("pubg", "") + "," +
                           jsonObject.optString("game2", "") + "," +
                           jsonObject.optString("yuanshen", "");
                navigationPkgs = jsonObject.optString("navigation", "");
                videoPkgs = jsonObject.optString("video", "");
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
        switch(listenerAppStyle){
            case MONITOR_GAME:
                return gamePkgs;
            case MONITOR_NAV:
                return navigationPkgs;
            case MONITOR_VIDEO:
                return videoPkgs;
            default:
                Log.w(TAG, "warning for access here.");
                break;
        }
        return "";
    }

    /**
     * Returns the masked bit in binary, so a set bit gives "1", "10" or "100" by position and a
     * clear bit gives "0"; callers compare with the IEC_STATE constants.
     */
    private String getIECStateByte(String byteStyle){
        switch(byteStyle){
            case IEC_MONITOR_BYTE_STYLE_IS_IEC_TEST:
                return Integer.toBinaryString(IECStateByte & 1);
            case IEC_MONITOR_BYTE_STYLE_IS_IEC_START:
                return Integer.toBinaryString(IECStateByte & 2);
            case IEC_MONITOR_BYTE_STYLE_IS_IEC_BATTERY:
                return Integer.toBinaryString(IECStateByte & 4);
            default:
                Log.w(TAG, "warning for access here");
                return "";
        }
    }

    /**
     * Always records the latest temperature, but samples only in monitor mode and only after a
     * screen-off. The first reading seeds mPrevBatteryTemp and the total. Later readings are added
     * only when they differ from the last sampled one by 5 or more (0.5 degrees): with a seed of
     * 280, readings of 283 are skipped and 285 is added, giving a total of 565 and a count of 1.
     */
    private void handleBatteryTempState(int currentTemperature){
        mCurrentBatteryTemp = currentTemperature;
        if(!mIsIECMonitorAllowed){
            return;
        }
        if (currentTemperature != -1) {
            if (mPrevBatteryTemp == -1) {
                if (mScreenOffTime != -1) {
                    mPrevBatteryTemp = currentTemperature;
                    mBatteryTempTotal = currentTemperature;
                }
            }
            if (currentTemperature != -1 && mPrevBatteryTemp != -1) {
                if (Math.abs(currentTemperature - mPrevBatteryTemp) >= 5) {
                    mPrevBatteryTemp = currentTemperature;
                    // Near overflow, the total is collapsed to its average and the count reset, so
                    // the average is kept while the sum restarts from one sample.
                    if (mBatteryTempTotal > (Long.MAX_VALUE - 1000)) {
                        long averageTemp = mBatteryTempTotal / (mBatteryTempCount + 1);
                        mBatteryTempTotal = averageTemp;
                        mBatteryTempCount = 0;
                    } else {
                        mBatteryTempCount++;
                        mBatteryTempTotal += currentTemperature;
                    }
                }
            }
        }
    }

    /**
     * Returns the raw integer from the board node, or -1 when it is missing or unreadable.
     */
    private int getCurrentBoardSensorTemp(){
        final String boardSensorTemp = getFileNodeState(BOARD_SENSOR_TEMP_PATH);
        return boardSensorTemp.equals("") ? -1 : Integer.parseInt(boardSensorTemp);
    }

    /**
     * Accepts only a four-character reading of at least 1000 and drops its first digit, so "1285"
     * gives 285. Any other reading gives 1000, which is above the default vote threshold and earns
     * no vote.
     */
    private int getCurrentAmbientSensorTemp(){
        final String ambientSensorTemp = getFileNodeState(AMBIENT_SENSOR_TEMP_PATH).trim();
        if(ambientSensorTemp.equals("")
                || Integer.parseInt(ambientSensorTemp) < 1000
                || ambientSensorTemp.length() != 4){
            return 1000;
        }
        return Integer.parseInt(ambientSensorTemp.substring(1));
    }

    /**
     * Monitor mode wins when both flags are set, although setIECCloudParas already clears all-48
     * in that case.
     */
    private String getIECType(){
        if(mIsIECMonitorAllowed){
            return IEC_TYPE_MONITOR_IEC;
        }
        if(mIsIECAll48Allowed){
            return IEC_TYPE_ALL_48_IEC;
        }
        return IEC_TYPE_NO_IEC;
    }

    /**
     * Builds one character per scene in MONITOR_SCENES order, 1 for active and 0 for inactive or
     * disabled. For example, only charging and game active gives "001010000".
     */
    private String getUploadSceneState(){
        StringBuilder sceneState = new StringBuilder();
        for(String scene : MONITOR_SCENES){
            boolean state = false;
            if(monitorSceneMap.containsKey(scene)){
                state = monitorSceneMap.get(scene);
            }
            if(state){
                sceneState.append("1");
            } else {
                sceneState.append("0");
            }
        }
        return String.valueOf(sceneState);
    }

    /**
     * Inserts one JSON record for statistics when the type appears in the printed DATA_TYPES list
     * and uploads are enabled. First-IEC and re-IEC records also log the full scene map. The
     * record holds a fixed version, the current IEC type, the data type, both temperatures and the
     * scene string, where -1 fills unused temperatures.
     */
    private void insertIECUploadInfo(String dataType, int boardTemp, int batteryTemp, String sceneState){
        if(!(Arrays.toString(DATA_TYPES).contains(dataType))){
            return;
        }
        if(!mUploadForStatsEnabled) return;
        if(dataType.equals(DATA_TYPE_FIRST_IEC)
                ||  dataType.equals(DATA_TYPE_REIEC)){
            Log.d(TAG, "dataType: " + dataType + " batteryTemp: " + batteryTemp + " boardTemp: " + boardTemp + " sceneState: " + sceneState);
            StringBuilder stringBuilder = new StringBuilder();
            for(String scene : MONITOR_SCENES){
                stringBuilder.append(scene);
                stringBuilder.append(":");
                stringBuilder.append(monitorSceneMap.get(scene));
                stringBuilder.append(" ");
            }
            Log.d(TAG, stringBuilder.toString());
        }
        try {
            JSONObject info = new JSONObject();
            info.put(IEC_UPLOAD_DATA_VERSION, IEC_UPLOAD_DATA_VERSION_VALUE);
            info.put(IEC_UPLOAD_INFO_IEC_TYPE, getIECType());
            info.put(IEC_UPLOAD_INFO_DATA_TYPE, dataType);
            info.put(IEC_UPLOAD_INFO_BATTERY_TEMP, batteryTemp);
            info.put(IEC_UPLOAD_INFO_BOARD_TEMP, boardTemp);
            info.put(IEC_UPLOAD_INFO_SCENE_STATE, sceneState);
            ThermalInfoHelper.insertThermalInfo(mContext, info.toString(),
                    ThermalInfoCollector.PHONE_THERMAL_IEC_STATE_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the main decision for one posted snapshot. Without monitor mode it ends a started test
     * and stops. Otherwise it stores the snapshot in bit 0, then either follows the board-sensor
     * latch in mode 1 or, in modes 0 and 2, renews or ends a started test, or starts one when the
     * scenes and the temperature rule agree. When nothing starts, a changed scene set is recorded.
     */
    private void handleIsIECTestState(Message msg){
        boolean notIECTest = true;
        boolean isAllowedIEC;
        if(!mIsIECMonitorAllowed){
            if(getIECStateByte(IEC_MONITOR_BYTE_STYLE_IS_IEC_START).equals(IEC_STATE_IS_IEC_TEST_START)){
                sendMessage(obtainMessage(MSG_IS_IEC_TIMER_END));
            }
            return;
        }
        boolean isIECTest = (boolean) msg.obj;
        setIECStateBit(IEC_MONITOR_BYTE_STYLE_IS_IEC_TEST, isIECTest);
        int boardTemp = getCurrentBoardSensorTemp();
        if(mBoardSensorTempEnabled == 1){
            // Once latched, the test follows the scene score directly: it starts when the scenes
            // qualify and ends when they stop qualifying.
            if(mAllowedIECSwitchByBST){
                isAllowedIEC = getIECStateByte(IEC_MONITOR_BYTE_STYLE_IS_IEC_START).equals(IEC_STATE_IS_IEC_TEST_START);
                if(isIECTest){
                    if(!isAllowedIEC){
                        sendMessage(obtainMessage(MSG_IS_IEC_TEST_START));
                        notIECTest = false;
                        insertIECUploadInfo(DATA_TYPE_REIEC, boardTemp, mCurrentBatteryTemp, getUploadSceneState());
                    }
                } else{
                    if(isAllowedIEC){
                        sendMessage(obtainMessage(MSG_IS_IEC_TIMER_END));
                    }
                }
            } else{
                // Not latched yet: records the first board crossing above the threshold here as
                // well as in the file observer, so a crossing that happens before the scenes
                // qualify is still caught when they do. The ambient vote here is counted only if
                // no vote exists yet.
                if(mFirstBoardSensorTempOver40 == -1 && isIECTest
                        && boardTemp > mBoardSensorTempValueThreshold * 1000 ){
                    mFirstBoardSensorTempOver40 = boardTemp;
                    int ambientTemp = getCurrentAmbientSensorTemp();
                    if(mAmbientTempEnabled && mAmbientTempVoteCount == 0 && ambientTemp <= mAmbientTempVoteThresh){
                        mAmbientTempVoteCount ++;
                        if(DEBUG) {
                            Log.d(TAG, "enter first IEC state ambient temp checkpoint: board_temp: " + boardTemp + "; ambient_temp: " + ambientTemp + "; iec_state:" + getUploadSceneState());
                        }
                    }
                }
            }
        } else {
            if(getIECStateByte(IEC_MONITOR_BYTE_STYLE_IS_IEC_START).equals(IEC_STATE_IS_IEC_TEST_START)){
                // Renewal happens only if the keep interval has passed while the scenes still
                // qualify; otherwise the method may post the end message itself.
                isAllowedIEC = handleAfterIECTestStart();
                if(isAllowedIEC){
                    insertIECUploadInfo(DATA_TYPE_REIEC, -1, -1, getUploadSceneState());
                    notIECTest = false;
                }
            } else {
                // Mode 0 starts on the stored screen-off battery decision and mode 2 on the live
                // board reading; mode 1 never reaches this branch.
                if(isIECTest && ((mBoardSensorTempEnabled == 0 && isIECBatteryTempAllowed())
                     || (mBoardSensorTempEnabled == 2 && isIECBoardTempAllowed()))){
                    if(mBoardSensorTempEnabled == 0) {
                        // With battery monitoring on, the record carries the screen-off average
                        // rather than the current reading.
                        insertIECUploadInfo(DATA_TYPE_FIRST_IEC, boardTemp, mBatteryMonitorEnabled ? mLastUploadBatteryTemp : mCurrentBatteryTemp, getUploadSceneState());
                    }else{
                        insertIECUploadInfo(DATA_TYPE_FIRST_IEC, boardTemp, mCurrentBatteryTemp, getUploadSceneState());
                    }
                    sendMessage(obtainMessage(MSG_IS_IEC_TEST_START));
                    notIECTest = false;
                }
            }
        }
        // Reached when no start or renewal happened; only a scene set that qualifies and differs
        // from the last uploaded one is recorded, which limits repeated records.
        if(notIECTest){
            String currentSceneState = getUploadSceneState();
            if(isIECTest && !currentSceneState.equals(mLastUploadSceneState)){
                mLastUploadSceneState = currentSceneState;
                insertIECUploadInfo(DATA_TYPE_NO_BATTERY, -1, -1, currentSceneState);
            }
        }
        printIECStateByte();
    }

    /**
     * Counts active scenes among the enabled ones and compares with mIECTestScore; with the
     * default score 4, any four active scenes qualify. A score of 0 always qualifies.
     */
    private boolean isIECTest(){
        int count = 0;
        for(Boolean value : monitorSceneMap.values()){
            if(value){
                count ++;
            }
        }
        return count >= mIECTestScore;
    }

    /**
     * With battery monitoring on, the decision needs a qualifying screen-on within
     * mIECScreenOffUpdateTime and the battery bit set. Without it, the current reading must be
     * below mAllowedIECBatteryTemp, where -1 before any broadcast also passes.
     */
    private boolean isIECBatteryTempAllowed(){
        if(mBatteryMonitorEnabled){
            return mIECScreenOffOverPeriodTime != -1
                    && SystemClock.elapsedRealtime() - mIECScreenOffOverPeriodTime < mIECScreenOffUpdateTime
                    && getIECStateByte(IEC_MONITOR_BYTE_STYLE_IS_IEC_BATTERY).equals(IEC_STATE_IS_IEC_LESS_FIXED_TEMP);
        } else {
            return mCurrentBatteryTemp < mAllowedIECBatteryTemp;
        }
    }

    private boolean isIECBoardTempAllowed(){
        // board_sensor_temp
        return getCurrentBoardSensorTemp() > mBoardSensorTempValueThreshold * 1000;
    }

    /**
     * Returns true only when the keep interval has passed and the scenes still qualify, which
     * resets the start time for another interval. If the interval passed without qualifying
     * scenes, it posts the end message and returns false. Before the interval ends, nothing
     * changes.
     */
    private boolean handleAfterIECTestStart(){
        long currentTime = SystemClock.elapsedRealtime();
        // IEC has been on longer than the keep interval
        if(currentTime - mStartIECTime > mKeepIECInterval){
            // still in an IEC test scene: restart the interval
            if (getIECStateByte(IEC_MONITOR_BYTE_STYLE_IS_IEC_TEST).equals(IEC_STATE_IS_IEC_TEST)) {
                if(DEBUG) Log.d(TAG, "reIEC");
                mStartIECTime = currentTime;
                return true;
            }
            sendMessage(obtainMessage(MSG_IS_IEC_TIMER_END));
        }
        return false;
    }

    /**
     * Ends a screen-off sample run. If sampling happened and the screen was off longer than the
     * period, it compares the average with the limit without dividing: the test total < (count +
     * 1) * limit means the average is below the limit. Samples 280 and 290 give 570 < 2 * 300, so
     * the battery bit is set and the recorded average is 285.
     */
    private void handleMsgScreenOn() {
        if(!mIsIECMonitorAllowed){
            return;
        }
        long currentTime = SystemClock.elapsedRealtime();
        if (mBatteryTempTotal != 0 && mScreenOffTime != -1) {
            // screen has been off longer than the configured period
            if (currentTime - mScreenOffTime > mIECScreenOffTimePeriod) {
                // Recorded whether or not the average passed, and saved below with the battery
                // bit.
                mIECScreenOffOverPeriodTime = SystemClock.elapsedRealtime();
                if (mBatteryTempTotal < (long) (mBatteryTempCount + 1) * mAllowedIECBatteryAvgTemp) {
                    setIECStateBit(IEC_MONITOR_BYTE_STYLE_IS_IEC_BATTERY, true);
                    mLastUploadBatteryTemp = (int) (mBatteryTempTotal / (mBatteryTempCount + 1));
                    if(mBatteryMonitorEnabled) {
                        insertIECUploadInfo(DATA_TYPE_BATTERY, getCurrentBoardSensorTemp(), mLastUploadBatteryTemp, String.valueOf("-1"));
                    }
                } else {
                    setIECStateBit(IEC_MONITOR_BYTE_STYLE_IS_IEC_BATTERY, false);
                }
                storeIECMonitorPersistenceData(THERMAL_IEC_MONITOR_PERSISTENCE_DATA_STYLE_BATTERY_STATE);
            }
        }
        // Resets sampling in all cases, so the next run starts clean.
        mScreenOffTime = -1;
        mBatteryTempTotal = 0;
        mBatteryTempCount = 0;
        printIECStateByte();
    }

    /**
     * Debug only: logs every scene value, null for disabled ones, and the flag byte in binary.
     */
    private void printIECStateByte() {
        if (DEBUG) {
            StringBuilder stringBuilder = new StringBuilder();
            for(String scene : MONITOR_SCENES){
                stringBuilder.append(scene);
                stringBuilder.append(":");
                stringBuilder.append(monitorSceneMap.get(scene));
                stringBuilder.append(" ");
            }
            Log.d(TAG, stringBuilder.toString() + "\r\n IECStateByte: " + Integer.toBinaryString(IECStateByte));
        }
    }

    /**
     * Sets a bit by OR-ing in 1, 2 or 4 and clears it with the AND masks 14, 12 and 11; the
     * battery bit does not change while battery monitoring is off.
     */
    private void setIECStateBit(String iecStateBitStyle, boolean isEnabled) {
        switch (iecStateBitStyle) {
            case IEC_MONITOR_BYTE_STYLE_IS_IEC_TEST:
                if (isEnabled) {
                    IECStateByte = (byte) (IECStateByte | 1);
                } else {
                    IECStateByte = (byte) (IECStateByte & 14);
                }
                break;
            case IEC_MONITOR_BYTE_STYLE_IS_IEC_START:
                if (isEnabled) {
                    IECStateByte = (byte) (IECStateByte | 2);
                } else {
                    IECStateByte = (byte) (IECStateByte & 12);
                }
                break;
            case IEC_MONITOR_BYTE_STYLE_IS_IEC_BATTERY:
                // the battery bit is only tracked while battery monitoring is enabled
                if(mBatteryMonitorEnabled) {
                    if (isEnabled) {
                        IECStateByte = (byte) (IECStateByte | 4);
                    } else {
                        IECStateByte = (byte) (IECStateByte & 11);
                    }
                }
                break;
            default:
                Log.w(TAG, "warning for access here");
                break;
        }
    }

    /**
     * Reads the last sticky battery broadcast through registerReceiver with a null receiver, so no
     * receiver stays registered.
     */
    private boolean getChargingState() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryIntent = mContext.registerReceiver(null, intentFilter, Context.RECEIVER_EXPORTED);
        int status = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
        return isCharging;
    }

    /**
     * Active only while the camera package is in the foreground; it can set mIsCamera to true but
     * never clears it, so the broadcast remains the way it is turned off.
     */
    private boolean getCameraState() {
        boolean isInForground = mForegroundInfo != null && mForegroundInfo.mForegroundPackageName != null
                && mForegroundInfo.mForegroundPackageName.equals("com.android.camera");
        if (isInForground) {
            mIsCamera = true;
        }
        return isInForground;
    }

    /**
     * An empty or missing node means the flash is off; any content other than an integer makes
     * parseInt throw.
     */
    private boolean getFlashState(){
        String flashState = getFileNodeState(FLASH_STATE_PATH);
        return flashState.equals("") ? false : Integer.parseInt(flashState) == 1;
    }

    private boolean getWifiApState(){
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        int apState = wifiManager.getWifiApState();
        boolean isWifiApState = apState == WifiManager.WIFI_AP_STATE_ENABLED || apState == WifiManager.WIFI_AP_STATE_ENABLING;
        return isWifiApState;
    }

    /**
     * Reads the whole node and joins its lines without separators, returning "" if the file is
     * missing or reading fails; the reader is closed in all cases.
     */
    private String getFileNodeState(String fileNodePath) {
        String fileNodeState = "";
        BufferedReader reader = null;
        try {
            File fileNode = new File(fileNodePath);
            if (!fileNode.exists()) return fileNodeState;
            String line = null;
            StringBuilder builder = new StringBuilder();
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileNode)));
            line = reader.readLine();
            while (line != null) {
                builder.append(line);
                line = reader.readLine();
            }
            fileNodeState = builder.toString();
        } catch (Exception e) {
            Log.e(TAG, "getNodeState: " + fileNodePath + e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "getNodeState: " + fileNodePath + e);
            }
        }
        return fileNodeState;
    }

    /**
     * Reacts only to MODIFY events on the flash node, updating the flash scene and re-evaluating
     * while that scene is enabled. It runs on the observer's thread.
     */
    private class FlashStateListener extends FileObserver {
        public FlashStateListener(String path) {
            super(path);
        }

        @Override
        public void onEvent(int event, String path) {
            if(event == FileObserver.MODIFY){
                boolean state = getFlashState();
                if(monitorSceneMap.containsKey(MONITOR_FLASH)){
                    monitorSceneMap.put(MONITOR_FLASH, state);
                    sendMessage(obtainMessage(MSG_IS_IEC_TEST_STATE, isIECTest()));
                }
            }
        }
    }

    /**
     * Drives the board-sensor modes on each changed reading from the node. In mode 1, a first
     * crossing above the threshold while the scenes qualify is recorded. A later reading more than
     * the up difference above that crossing latches and starts the test, and falling below the
     * reset value releases the latch. In mode 2, every changed reading above the threshold while
     * the scenes qualify posts a start.
     */
    private class BoardSensorTempListener extends FileObserver{

        public BoardSensorTempListener(String path) {
            super(path);
        }

        @Override
        public void onEvent(int event, String path) {
            if(event == FileObserver.MODIFY){
                int currentBoardSensorTemp = getCurrentBoardSensorTemp();
                // Repeated MODIFY events with an unchanged value are ignored, so each reading is
                // acted on once.
                if(mPrevBoardSensorTemp == currentBoardSensorTemp){
                    return;
                }
                mPrevBoardSensorTemp = currentBoardSensorTemp;
                int currentAmbientSensorTemp = getCurrentAmbientSensorTemp();
                if(mBoardSensorTempEnabled == 1){
                    // Taken once at entry, so a first crossing and the rise that follows it are
                    // never handled in the same event.
                    boolean isFirstBoardSensorTempSceneEnable = mFirstBoardSensorTempOver40 != -1;
                    if(DEBUG){
                        Log.d(TAG, "isFirstBoardSensorTempSceneEnable: " + isFirstBoardSensorTempSceneEnable
                            + "; mAllowedIECSwitchByBST: " + mAllowedIECSwitchByBST
                            + "; isIECTest: " + isIECTest()
                            + "; currentBoardSensorTemp: " + currentBoardSensorTemp
                            + "; currentAmbientSensorTemp: " + currentAmbientSensorTemp
                        );
                    }
                    if(!isFirstBoardSensorTempSceneEnable && !mAllowedIECSwitchByBST
                            && isIECTest()
                            && currentBoardSensorTemp > mBoardSensorTempValueThreshold * 1000){
                        // first time to reach the threshold
                        mFirstBoardSensorTempOver40 = currentBoardSensorTemp;
                        if(mAmbientTempEnabled && currentAmbientSensorTemp <= mAmbientTempVoteThresh){
                            mAmbientTempVoteCount ++;
                            if(DEBUG){
                                Log.d(TAG, "enter first IEC state checkpoint: board_temp: " + currentBoardSensorTemp + "; ambient_temp: " + currentAmbientSensorTemp + "; iec_state:" + getUploadSceneState());
                            }
                        }
                    }
                    if(isFirstBoardSensorTempSceneEnable && !mAllowedIECSwitchByBST) {
                        // With threshold 40 and up difference 1, a first crossing of 40500 needs a
                        // reading above 41500 to start; 41600 qualifies.
                        if (currentBoardSensorTemp > mFirstBoardSensorTempOver40 + mBoardSensorTempUpDiffValue * 1000) {
                            // temperature rose again after the first checkpoint: open IEC
                            if(mAmbientTempEnabled && currentAmbientSensorTemp <= mAmbientTempVoteThresh){
                                mAmbientTempVoteCount ++;
                                if(DEBUG){
                                    Log.d(TAG, "enter second IEC state ambient temp checkpoint: board_temp: " + currentBoardSensorTemp + "; ambient_temp: " + currentAmbientSensorTemp + "; iec_state:" + getUploadSceneState());
                                }
                            }
                            // If ambient monitoring is on, the votes from both checkpoints must
                            // reach the vote threshold; with the default of 2, both readings must
                            // have passed the ambient test. The latch is saved so a restart keeps
                            // it.
                            if(isIECTest()) {
                                if(mAmbientTempEnabled){
                                    if(mAmbientTempVoteCount >= mAmbientTempVoteCountNumThresh) {
                                        mAllowedIECSwitchByBST = true;
                                        sendMessage(obtainMessage(MSG_IS_IEC_TEST_START));
                                        insertIECUploadInfo(DATA_TYPE_FIRST_IEC, currentBoardSensorTemp, mCurrentBatteryTemp, getUploadSceneState());
                                        storeIECMonitorPersistenceData(THERMAL_IEC_MONITOR_PERSISTENCE_IEC_SWITCH_BY_BST);
                                    }
                                } else {
                                    mAllowedIECSwitchByBST = true;
                                    sendMessage(obtainMessage(MSG_IS_IEC_TEST_START));
                                    insertIECUploadInfo(DATA_TYPE_FIRST_IEC, currentBoardSensorTemp, mCurrentBatteryTemp, getUploadSceneState());
                                    storeIECMonitorPersistenceData(THERMAL_IEC_MONITOR_PERSISTENCE_IEC_SWITCH_BY_BST);
                                }
                            }
                            // reset first-threshold tracking
                            mFirstBoardSensorTempOver40 = -1;
                            mAmbientTempVoteCount = 0;
                        }
                        // Uses the first crossing value as it was before this event; after a rise
                        // the field is -1, so this comparison cannot reset it again. A drop of
                        // more than the down difference, e.g. below 39500 from 40500, clears the
                        // tracking.
                        if(currentBoardSensorTemp < mFirstBoardSensorTempOver40 - mBoardSensorTempDownDiffValue * 1000) {
                            // reset first-threshold tracking
                            mFirstBoardSensorTempOver40 = -1;
                            mAmbientTempVoteCount = 0;
                        }
                    }
                    // Release runs only with no crossing being tracked; with reset value 38, a
                    // reading below 38000 clears and saves the latch and ends a started test.
                    if(!isFirstBoardSensorTempSceneEnable && mAllowedIECSwitchByBST
                            && currentBoardSensorTemp < mBoardSensorTempResetValue * 1000){
                        mAllowedIECSwitchByBST = false;
                        storeIECMonitorPersistenceData(THERMAL_IEC_MONITOR_PERSISTENCE_IEC_SWITCH_BY_BST);
                        final boolean isStart = getIECStateByte(IEC_MONITOR_BYTE_STYLE_IS_IEC_START).equals(IEC_STATE_IS_IEC_TEST_START);
                        if(isStart){
                            sendMessage(obtainMessage(MSG_IS_IEC_TIMER_END));
                        }
                    }
                } else if(mBoardSensorTempEnabled == 2 && currentBoardSensorTemp > mBoardSensorTempValueThreshold * 1000 && isIECTest()){
                    sendMessage(obtainMessage(MSG_IS_IEC_TEST_START));
                    insertIECUploadInfo(DATA_TYPE_FIRST_IEC, currentBoardSensorTemp, mCurrentBatteryTemp, getUploadSceneState());
                }
            }
        }
    }

    /**
     * Flash updates from the aggregator; ignored while the flash scene is disabled.
     */
    private void setFlashState(boolean isOpen){
        if(monitorSceneMap.containsKey(MONITOR_FLASH)){
            monitorSceneMap.put(MONITOR_FLASH, isOpen);
            sendMessage(obtainMessage(MSG_IS_IEC_TEST_STATE, isIECTest()));
        }
    }

    /**
     * Matches the device's mod_device property exactly against each configured entry; an empty
     * property never matches.
     */
    private boolean isSkuAllowed(String[] allowedSkus) {
        String osSku = SystemProperties.get("ro.product.mod_device", "");
        if (osSku.equals("")) return false;
        for (String sku : allowedSkus) {
            if (osSku.equals(sku)) {
                return true;
            }
        }
        return false;
    }

    private boolean isFlashTempTrigger() {
        return CollectorManager.getInstance().isFlashTempTrigger();
    }

    /**
     * Reads the system property once per call; any exception counts as normal mode.
     */
    private static boolean isTestMode() {
        boolean isTest = false;
        try {
            isTest = SystemProperties.getBoolean("persist.sys.iecmonitor.test", false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTest;
    }

    /**
     * A non-empty ro.thermal.iec.enable property replaces the SKU check with its boolean value,
     * for example "true"; the global enable flag must still be on. Unknown types are reported as
     * disabled.
     */
    private boolean getIECStrategyTypeEnabled(String type) {
        String debugProp = SystemProperties.get("ro.thermal.iec.enable", "");
        boolean isSkuAllowed = debugProp.equals("") ? isSkuAllowed(mAllowedIECSkus.split(";")) : Boolean.valueOf(debugProp).booleanValue();
        if (!(mIECEnabled && isSkuAllowed)) {
            return false;
        }
        if (type.equals(IEC_ALL48)) {
            return mIECAll48Enabled;
        } else if (type.equals(IEC_MONITOR)) {
            return mIECMonitorEnabled;
        }
        return false;
    }

    /**
     * Reloads every cloud parameter, with settings values replacing the constructor defaults and
     * empty values falling back to them. It then decides monitor versus all-48 (monitor wins),
     * publishes all-48 changes, sends the three kill temperatures to the aggregator and applies
     * the scene mask to the map.
     */
    private void setIECCloudParas() {
        mIECEnabled = SimpleSettings.Misc.getBoolean(mContext, "thermal_IECtest_config_enable", mDefaultIECEnable);
        String iecEnableParam1 = CloudFunctionConfig.getFunctionParameters(mContext, "thermal_IECtest_config_enable", mDefaultIECEnableParam1).trim();
        String iecEnableParam2 = CloudFunctionConfig.getFunctionParameters2(mContext, "thermal_IECtest_config_enable", mDefaultIECEnableParam2).trim();
        iecEnableParam1 = iecEnableParam1.equals("") ? mDefaultIECEnableParam1 : iecEnableParam1;
        iecEnableParam2 = iecEnableParam2.equals("") ? mDefaultIECEnableParam2 : iecEnableParam2;
        setIECCloudPara1(iecEnableParam1);
        setIECCloudPara2(iecEnableParam2);
        mIsIECMonitorAllowed = getIECStrategyTypeEnabled(IEC_MONITOR);
        mIsIECAll48Allowed = getIECStrategyTypeEnabled(IEC_ALL48);
        if(mIsIECMonitorAllowed && mIsIECAll48Allowed){
            mIsIECAll48Allowed = false;
        }
        // Publishes only on a change of the all-48 decision, so reloads with the same result send
        // nothing.
        if(mCurrentIECAll48Allowed != mIsIECAll48Allowed){
            mCurrentIECAll48Allowed = mIsIECAll48Allowed;
            if(mIsIECAll48Allowed){
                notifyIECStateChanged(IEC_ALL_48);
                mIECState = IEC_ALL_48;
            } else {
                notifyIECStateChanged(OFF);
                mIECState = OFF;
            }
        }
        eventsAggregator.notifyIECStateBatteryChanged(new int[]{mIECKillBatteryTemp, mIECKillSomeBackProBatteryTemp, mIECKillAllBackProBatteryTemp});
        // Runs after the parameters so the map follows the newly loaded scene string.
        handleIECCloudParas(mMonitorScenesFunc.toCharArray());
        Log.d(TAG, "IECAll48Enabled: " + mIECAll48Enabled + "; IECMonitorEnabled: " + mIECMonitorEnabled + "; mAllowedIECSkus: " + mAllowedIECSkus
            + "; monitorScenesFunc: " + mMonitorScenesFunc + "; IECTestScore: " + mIECTestScore + "; keepIECInterval: " + mKeepIECInterval
            + "; IECScreenOffTimePeriod: " + mIECScreenOffTimePeriod + "; allowedIECBatteryAvgTemp: " + mAllowedIECBatteryAvgTemp
            + "; allowedIECBatteryTemp: " + mAllowedIECBatteryTemp + "; IECScreenOffUpdateTime: " + mIECScreenOffUpdateTime
            + "; procStateLevel: " + mProcStateLevel + "; activityStateLevel: " + mProcActivityLevel + "; usedProcStateLevel: " + mIsUsedProcStateLevel + "; batteryMonitorEnabled:" + mBatteryMonitorEnabled
            + "; boardSensorTempEnabled:" + mBoardSensorTempEnabled + "; boardSensorTempValueThreshold:" + mBoardSensorTempValueThreshold
            + "; boardSensorTempResetValue:" + mBoardSensorTempResetValue + "; boardSensorTempUpDiffValue:" + mBoardSensorTempUpDiffValue
            + "; boardSensorTempDownDiffValue:" + mBoardSensorTempDownDiffValue + "; uploadForStatsEnabled: " + mUploadForStatsEnabled
            + "; uploadForStatsConfigSwitchEnabled: " + mUploadForStatsConfigSwitchEnabled
            + "; ambientTempMonitorEnabled: " + mAmbientTempEnabled + "; ambientTempVoteThresh: " + mAmbientTempVoteThresh
            + "; ambientTempVoteCountNumThresh: " + mAmbientTempVoteCountNumThresh
            + "; IECMonitorKillBatteryTemp: " + mIECKillBatteryTemp
            + "; IECMonitorKillSomeBackProBatteryTemp: " + mIECKillSomeBackProBatteryTemp
            + "; IECMonitorKillAllBackProBatteryTemp: " + mIECKillAllBackProBatteryTemp
            + "; IECMonitorAllowed: " + mIsIECMonitorAllowed
            + "; IECAll48Allowed: " + mIsIECAll48Allowed);
    }

    /**
     * Parses enable flags, the SKU list and three kill temperatures; empty or malformed input
     * resets all six to defaults. Values are read as strings and then parsed, so a non-numeric
     * temperature is handled like malformed JSON.
     */
    private void setIECCloudPara1(String parameter) {
        if (!parameter.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(parameter);
                mIECAll48Enabled = Boolean.parseBoolean(jsonObject.optString("IECAll48Enabled", String.valueOf(DEFAULT_IEC_ALL_48_ENABLED)));
                mIECMonitorEnabled = Boolean.parseBoolean(jsonObject.optString("IECMonitorEnabled", String.valueOf(DEFAULT_IEC_ALL_48_ENABLED)));
                mAllowedIECSkus = jsonObject.optString("IECTestAllowedSkus", DEFAULT_ALLOWED_IEC_SKUS);
                mIECKillBatteryTemp = Integer.parseInt(jsonObject.optString("IECKillBatteryTemp", String.valueOf(DEFAULT_IEC_KILL_BATTERY_TEMP)));
                mIECKillSomeBackProBatteryTemp = Integer.parseInt(jsonObject.optString("IECKillSomeBackProBatteryTemp", String.valueOf(DEFAULT_IEC_KILL_SOME_BACK_PRO_BATTERY_TEMP)));
                mIECKillAllBackProBatteryTemp = Integer.parseInt(jsonObject.optString("IECKillAllBackProBatteryTemp", String.valueOf(DEFAULT_IEC_KILL_ALL_BACK_PRO_BATTERY_TEMP)));
            } catch (JSONException | NumberFormatException e) {
                // Malformed parameters: reset to defaults.
                mIECAll48Enabled = DEFAULT_IEC_ALL_48_ENABLED;
                mIECMonitorEnabled = DEFAULT_IEC_ALL_48_ENABLED;
                mAllowedIECSkus = DEFAULT_ALLOWED_IEC_SKUS;
                mIECKillBatteryTemp = DEFAULT_IEC_KILL_BATTERY_TEMP;
                mIECKillSomeBackProBatteryTemp = DEFAULT_IEC_KILL_SOME_BACK_PRO_BATTERY_TEMP;
                mIECKillAllBackProBatteryTemp = DEFAULT_IEC_KILL_ALL_BACK_PRO_BATTERY_TEMP;
                e.printStackTrace();
            }
        } else {
            mIECAll48Enabled = DEFAULT_IEC_ALL_48_ENABLED;
            mIECMonitorEnabled = DEFAULT_IEC_ALL_48_ENABLED;
            mAllowedIECSkus = DEFAULT_ALLOWED_IEC_SKUS;
            mIECKillBatteryTemp = DEFAULT_IEC_KILL_BATTERY_TEMP;
            mIECKillSomeBackProBatteryTemp = DEFAULT_IEC_KILL_SOME_BACK_PRO_BATTERY_TEMP;
            mIECKillAllBackProBatteryTemp = DEFAULT_IEC_KILL_ALL_BACK_PRO_BATTERY_TEMP;
        }
    }

    /**
     * Parses the scene string, score, timings, temperature limits, process level choice,
     * board-sensor settings, upload switches and ambient settings; empty or malformed input resets
     * them to defaults. In test mode the interval, screen-off period and battery limits are not
     * read, so the short test defaults stay in force.
     */
    private void setIECCloudPara2(String parameter) {
        if (!parameter.equals("")) {
            try {
                JSONObject jsonObject = new JSONObject(parameter);
                mMonitorScenesFunc = jsonObject.optString("monitorSceneFunc", DEFAULT_MONITOR_SCENES_FUNC);
                mIECTestScore = Integer.parseInt(jsonObject.optString("IECTestScore", String.valueOf(DEFAULT_IEC_TEST_SCORE)));
                if (!isTestMode()) {
                    mKeepIECInterval = Integer.parseInt(jsonObject.optString("keepIECInterval", String.valueOf(DEFAULT_KEEP_IEC_INTERVAL)));
                    mIECScreenOffTimePeriod = Long.parseLong(jsonObject.optString("IECScreenOffTimePeriod", String.valueOf(DEFAULT_IEC_SCREEN_OFF_TIME_PERIOD)));
                    mAllowedIECBatteryAvgTemp = Integer.parseInt(jsonObject.optString("allowedIECBatteryAvgTemp", String.valueOf(DEFAULT_ALLOWED_IEC_BATTERY_AVG_TEMP)));
                    mAllowedIECBatteryTemp = Integer.parseInt(jsonObject.optString("allowedIECBatteryTemp", String.valueOf(DEFAULT_ALLOWED_IEC_BATTERY_TEMP)));
                }
                mIECScreenOffUpdateTime = Long.parseLong(jsonObject.optString("IECScreenOffUpdateTime", String.valueOf(DEFAULT_IEC_SCREEN_OFF_UPDATE_TIME)));
                // A present procStateLevel key selects the ProcessManager check; its absence
                // selects ActivityManager, and a present activityStateLevel key also selects it.
                if (jsonObject.has("procStateLevel")) {
                    mProcStateLevel = Integer.parseInt(jsonObject.optString("procStateLevel", String.valueOf(DEFAULT_PROC_STATE_LEVEL)));
                    mIsUsedProcStateLevel = true;
                } else {
                    mIsUsedProcStateLevel = false;
                }
                if (jsonObject.has("activityStateLevel")) {
                    mProcActivityLevel = Integer.parseInt(jsonObject.optString("activityStateLevel", String.valueOf(DEFAULT_ACTIVITY_STATE_LEVEL)));
                    mIsUsedProcStateLevel = false;
                }
                mBatteryMonitorEnabled = Boolean.parseBoolean(jsonObject.optString("batteryMonitorEnabled", String.valueOf(true)));
                int boardSensorTempEnabled = Integer.parseInt(jsonObject.optString("boardSensorTempEnabled", String.valueOf(0)));
                // Called before the field is updated, so it sees both the old and the new mode.
                handleIECCloudBSTParaEnabled(boardSensorTempEnabled);
                if(mBoardSensorTempEnabled != boardSensorTempEnabled){
                    mBoardSensorTempEnabled = boardSensorTempEnabled;
                }
                mBoardSensorTempValueThreshold = Integer.parseInt(jsonObject.optString("boardSensorTempValue", String.valueOf(40)));
                mBoardSensorTempResetValue = Integer.parseInt(jsonObject.optString("boardSensorTempResetValue", String.valueOf(38)));
                mBoardSensorTempUpDiffValue = Integer.parseInt(jsonObject.optString("boardSensorTempUpDiffValue", String.valueOf(1)));
                mBoardSensorTempDownDiffValue = Integer.parseInt(jsonObject.optString("boardSensorTempDownDiffValue", String.valueOf(1)));
                mUploadForStatsEnabled = Boolean.parseBoolean(jsonObject.optString("uploadForStatsEnabled", String.valueOf(DEFAULT_UPLOAD_FOR_STATS_ENABLED)));
                mUploadForStatsConfigSwitchEnabled = Boolean.parseBoolean(jsonObject.optString("uploadForStatsConfigSwitchEnabled", String.valueOf(DEFAULT_UPLOAD_FOR_STATS_CONFIG_SWITCH_ENABLED)));
                mAmbientTempEnabled = Boolean.parseBoolean(jsonObject.optString("ambientTempMonitorEnabled", String.valueOf(DEFAULT_AMBIENT_TEMP_MONITOR_ENABLED)));
                mAmbientTempVoteThresh = Integer.parseInt(jsonObject.optString("ambientTempVoteThresh", String.valueOf(DEFAULT_AMBIENT_TEMP_VOTE_THRESH)));
                mAmbientTempVoteCountNumThresh = Integer.parseInt(jsonObject.optString("ambientTempVoteCountNumThresh", String.valueOf(DEFAULT_AMBIENT_TEMP_VOTE_COUNT_NUM_THRESH)));
            } catch (JSONException | NumberFormatException e) {
                // malformed parameters: reset to defaults
                mMonitorScenesFunc = DEFAULT_MONITOR_SCENES_FUNC;
                mIECTestScore = DEFAULT_IEC_TEST_SCORE;
                mKeepIECInterval = DEFAULT_KEEP_IEC_INTERVAL;
                mIECScreenOffTimePeriod = DEFAULT_IEC_SCREEN_OFF_TIME_PERIOD;
                mAllowedIECBatteryAvgTemp = DEFAULT_ALLOWED_IEC_BATTERY_AVG_TEMP;
                mAllowedIECBatteryTemp = DEFAULT_ALLOWED_IEC_BATTERY_TEMP;
                mIECScreenOffUpdateTime = DEFAULT_IEC_SCREEN_OFF_UPDATE_TIME;
                mProcStateLevel = DEFAULT_PROC_STATE_LEVEL;
                mBatteryMonitorEnabled = true;
                mBoardSensorTempEnabled = 0;
                mBoardSensorTempValueThreshold = 40;
                mBoardSensorTempResetValue = 38;
                mBoardSensorTempUpDiffValue = 1;
                mBoardSensorTempDownDiffValue = 1;
                mUploadForStatsEnabled = DEFAULT_UPLOAD_FOR_STATS_ENABLED;
                mUploadForStatsConfigSwitchEnabled = DEFAULT_UPLOAD_FOR_STATS_CONFIG_SWITCH_ENABLED;
                mAmbientTempEnabled = DEFAULT_AMBIENT_TEMP_MONITOR_ENABLED;
                mAmbientTempVoteThresh = DEFAULT_AMBIENT_TEMP_VOTE_THRESH;
                mAmbientTempVoteCountNumThresh = DEFAULT_AMBIENT_TEMP_VOTE_COUNT_NUM_THRESH;
                e.printStackTrace();
            }
        } else {
            mMonitorScenesFunc = DEFAULT_MONITOR_SCENES_FUNC;
            mIECTestScore = DEFAULT_IEC_TEST_SCORE;
            mKeepIECInterval = DEFAULT_KEEP_IEC_INTERVAL;
            mIECScreenOffTimePeriod = DEFAULT_IEC_SCREEN_OFF_TIME_PERIOD;
            mAllowedIECBatteryAvgTemp = DEFAULT_ALLOWED_IEC_BATTERY_AVG_TEMP;
            mAllowedIECBatteryTemp = DEFAULT_ALLOWED_IEC_BATTERY_TEMP;
            mIECScreenOffUpdateTime = DEFAULT_IEC_SCREEN_OFF_UPDATE_TIME;
            mProcStateLevel = DEFAULT_PROC_STATE_LEVEL;
            mBatteryMonitorEnabled = true;
            mBoardSensorTempEnabled = 0;
            mBoardSensorTempValueThreshold = 40;
            mBoardSensorTempResetValue = 38;
            mBoardSensorTempUpDiffValue = 1;
            mBoardSensorTempDownDiffValue = 1;
            mUploadForStatsEnabled = DEFAULT_UPLOAD_FOR_STATS_ENABLED;
            mUploadForStatsConfigSwitchEnabled = DEFAULT_UPLOAD_FOR_STATS_CONFIG_SWITCH_ENABLED;
            mAmbientTempEnabled = DEFAULT_AMBIENT_TEMP_MONITOR_ENABLED;
            mAmbientTempVoteThresh = DEFAULT_AMBIENT_TEMP_VOTE_THRESH;
            mAmbientTempVoteCountNumThresh = DEFAULT_AMBIENT_TEMP_VOTE_COUNT_NUM_THRESH;
        }
    }

    /**
     * Handles a board-sensor mode change. Any change ends a started test. A move that differs by
     * one and lands on 0 or 2, such as 1 to 0 or 1 to 2, clears the crossing tracking and any
     * saved latch. The board observer then runs for modes other than 0.
     */
    private void handleIECCloudBSTParaEnabled(int parameter){
        if(parameter != mBoardSensorTempEnabled){
            final boolean isStart = getIECStateByte(IEC_MONITOR_BYTE_STYLE_IS_IEC_START).equals(IEC_STATE_IS_IEC_TEST_START);
            if(isStart){
                sendMessage(obtainMessage(MSG_IS_IEC_TIMER_END));
            }
        }
        if(Math.abs(parameter - mBoardSensorTempEnabled) == 1
                && (parameter == 0 || parameter == 2)){
            mFirstBoardSensorTempOver40 = -1;
            mAmbientTempVoteCount = 0;
            if(mAllowedIECSwitchByBST){
                mAllowedIECSwitchByBST = false;
                storeIECMonitorPersistenceData(THERMAL_IEC_MONITOR_PERSISTENCE_IEC_SWITCH_BY_BST);
            }
        }
        if(parameter == 0){
            mBoardSensorTempListener.stopWatching();
        } else {
            mBoardSensorTempListener.startWatching();
        }
    }

    /**
     * Applies the scene string character by character: '1' puts the scene's current state into the
     * map, refreshing it if present, and '0' removes it. The flash watcher is started when flash
     * is first enabled and stopped when it is removed.
     */
    private void handleIECCloudParas(char[] functionSign) {
        for (int i = 0; i < functionSign.length; i++) {
            boolean isEnabled = functionSign[i] == '1';
            if(isEnabled){
                monitorSceneMap.put(MONITOR_SCENES[i], getSceneState(MONITOR_SCENES[i]));
                if(MONITOR_SCENES[i].equals(MONITOR_FLASH)) {
                    if(!mIsFlashListenerState){
                        mIsFlashListenerState = true;
                        if(!isFlashTempTrigger()) {
                            mFlashStateListener.startWatching();
                        }
                    }
                }
            } else {
                if(monitorSceneMap.containsKey(MONITOR_SCENES[i])){
                    monitorSceneMap.remove(MONITOR_SCENES[i]);
                    if(MONITOR_SCENES[i].equals(MONITOR_FLASH)){
                        if(mIsFlashListenerState){
                            mIsFlashListenerState = false;
                            if(!isFlashTempTrigger()) {
                                mFlashStateListener.stopWatching();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts a package as running when a process of that name exists with a state below
     * mProcStateLevel; a remote failure or a missing process counts as not running.
     */
    private boolean isAppRunning(String packageName) {
        try {
            RunningProcessInfo info = ProcessManager.getRunningProcessInfoByProcessName(packageName);
            if (info != null && info.mProcState < mProcStateLevel) {
                Log.d(TAG, "pkgName: " + packageName + "; processState: " + info.mProcState);
                return true;
            }
        } catch (RemoteException e) {
            Log.d(TAG, "isAppRunning: " + packageName);
        }
        return false;
    }

    /**
     * One poll of the foreground download rate, repeated each second while polling is allowed. Ten
     * consecutive polls at 4096 KB/s or more set the downloading flag, and ten below 500 KB/s
     * clear it; each flip posts a download change. For example, ten polls at 5000 KB/s flip it on
     * at the tenth. The first poll reads 0 because no previous total exists.
     */
    private void handleForegroundDownloadStats() {
        if(!mIsIECMonitorAllowed){
            return;
        }
        double downloadSpeed = getDownloadSpeedKBPerSecond();
        if (downloadSpeed / 1024 >= DOWNLOAD_MB_PER_SECOND) {
            mNotDownloadCount = 0;
            // Caps the counter so it cannot overflow while staying at or above the flip count.
            if (++mDownloadCount == Integer.MAX_VALUE) {
                mDownloadCount = DOWNLOAD_STATE_SCEONDS;
            }
            if (mDownloadCount >= DOWNLOAD_STATE_SCEONDS && !mIsForegroundDownload) {
                // downloading at 4MB per second or more for 10 consecutive checks
                mIsForegroundDownload = true;
                sendMessage(obtainMessage(MSG_DOWNLOAD_STATE_CHANGED));
            }
        } else if (downloadSpeed < NOT_DOWNLOAD_KB_PER_SECOND) {
            mDownloadCount = 0;
            if (++mNotDownloadCount == Integer.MAX_VALUE) {
                mNotDownloadCount = DOWNLOAD_STATE_SCEONDS;
            }
            if (mNotDownloadCount >= DOWNLOAD_STATE_SCEONDS && mIsForegroundDownload) {
                // below 500KB per second for 10 consecutive checks
                mIsForegroundDownload = false;
                sendMessage(obtainMessage(MSG_DOWNLOAD_STATE_CHANGED));
            }
        } else {
            mDownloadCount = 0;
            mNotDownloadCount = 0;
        }
        if(mAllowedForeDownloadStats) {
            // The handler itself is the message object, so removeMessages with this can cancel
            // only these polls.
            sendMessageDelayed(obtainMessage(MSG_FOREGROUND_DOWNLOAD_STATE_UPDATE, this), 1000);
        }
    }

    /**
     * Polling is allowed for any non-null foreground package whose name is not a substring of the
     * launcher list. A poll chain is started only when none is running, as shown by
     * mPrevDownloadData being -1. Otherwise every counter and flag is reset and pending polls are
     * removed.
     */
    private void handleForegroundDownloadStats(String pkgName){
        if(!mIsIECMonitorAllowed){
            return;
        }
        boolean isDownload = pkgName != null && !DOWNLOAD_STATS_APPS_BACKGROUND.contains(pkgName);
        mAllowedForeDownloadStats = isDownload;
        if(mAllowedForeDownloadStats){
            if(mPrevDownloadData == -1){
                sendMessage(obtainMessage(MSG_FOREGROUND_DOWNLOAD_STATE_UPDATE, this));
            }
        } else {
            mDownloadCount = 0;
            mNotDownloadCount = 0;
            mIsForegroundDownload = false;
            mPrevDownloadData = -1;
            if(hasMessages(MSG_FOREGROUND_DOWNLOAD_STATE_UPDATE, this))
                removeMessages(MSG_FOREGROUND_DOWNLOAD_STATE_UPDATE, this);
        }
    }

    /**
     * Returns the received-data difference since the last call in KB; with one-second polling this
     * is KB per second. It is 0 on the first call and updates the stored total every time.
     */
    private double getDownloadSpeedKBPerSecond() {
        final long bytes = TrafficStats.getTotalRxBytes();
        double downloadBytes = 0.0D;
        if (mPrevDownloadData != -1) {
            downloadBytes = (bytes - mPrevDownloadData) / 1024.0D;
        }
        mPrevDownloadData = bytes;
        if (DEBUG) Log.d(TAG, "foreground downloadSpeed(KB/s): " + downloadBytes);
        return downloadBytes;
    }
}
