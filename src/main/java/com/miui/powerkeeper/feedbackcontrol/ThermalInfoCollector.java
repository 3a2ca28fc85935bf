/*
 * Gathers device temperature, battery, charging and usage data and stores it as JSON rows through
 * ThermalInfoHelper under four data-type names. A single instance owns a HandlerThread whose
 * handler runs the plug-status snapshots, total-phone collection, upload, clean, start and stop
 * steps one after another. checkNeedCollectThermalInfo and onPlugedStatusChanged run on the
 * caller's thread, update shared fields and post messages. Foreground-app changes arrive on the
 * handler thread, are buffered in mAppsInfoArray and flushed to the database in batches. Hot apps
 * can also trigger a zipped log capture on a separate thread. start must run before collection has
 * valid baselines; stop and onDestroy undo the registrations.
 */
package com.miui.powerkeeper.feedbackcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.provider.ThermalInfoHelper;
import com.miui.powerkeeper.utils.CommonAdapter;
import com.miui.powerkeeper.utils.FileUtil;
import com.miui.powerkeeper.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import miui.process.ForegroundInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThermalInfoCollector {

    private static final String TAG = "ThermalInfoCollector";

    /**
     * Read once when the class loads, so the test-mode intervals and debug logging below are fixed
     * for the life of the process.
     */
    private static boolean isTestMode = ThermalInfoUtils.isTestMode();

    private static final int MSG_COLLECT_THERMALINFO = 0;
    private static final int MSG_UPLOAD_THERMALINFO = 1;
    private static final int MSG_CLEAN_THERMALINFO = 2;
    private static final int MSG_START_THERMALINFO_COLLECTOR = 3;
    private static final int MSG_STOP_THERMALINFO_COLLECTOR = 4;
    private static final int MSG_PLUGED_STATUS_CHANGED = 6;

    /**
     * The data-type tags for database rows: total-phone rows, per-app rows and per-app exception
     * rows each get an "unre" variant on unreleased builds, so test data stays apart from release
     * data.
     */
    public static final String TOTAL_PHONE_DATA_TYPE = ThermalInfoUtils.isUnReleased() ? "unre_total"
            : "total";
    public static final String TYPICAL_APPS_DATA_TYPE = ThermalInfoUtils.isUnReleased() ? "unre_apps"
            : "apps";
    public static final String TYPICAL_APPS_DATA_EXCP_TYPE = ThermalInfoUtils.isUnReleased() ? "apps_unre_excp"
            : "apps_excp";
    // rows of ThermalIECHandler's IEC thermal-test states
    public static final String PHONE_THERMAL_IEC_STATE_TYPE = ThermalInfoUtils.isUnReleased() ? "unre_iec_state"
            : "iec_state";

    private static final String KEY_APP_NAME = "pkn";
    private static final String KEY_APP_START_TIME = "apst";
    private static final String KEY_APP_END_TIME = "apet";
    private static final String KEY_BATTERY_TEMP = "bt_temp";
    private static final String KEY_XO_TEMP = "xo_temp";
    private static final String KEY_AMBIENT_THERMAL_TEMP = "ambient";
    private static final String KEY_REFRESH_RATE = "refresh";
    private static final String KEY_SCREEN_RESOLUTION = "resolution";
    private static final String KEY_APP_FPS = "app_fps";
    private static final String KEY_URL = "url";
    private static final String KEY_UP_SPEED = "net_up_speed";
    private static final String KEY_DOWN_SPEED = "net_down_speed";
    private static final String KEY_VOL_INDEX = "volume";
    private static final String KEY_SCRREN_BRIGHTNESS = "brightness";
    private static final String KEY_GPS_STATE = "gps";
    private static final String KEY_MODEM_SIGNAL = "modem_sig";
    private static final String KEY_WIFI_SIGNAL = "wifi_sig";
    private static final String KEY_GPS_STRENGTH = "gps_rssi";
    private static final String KEY_TORCH_STATE = "torch";
    private static final String KEY_BLUETOOTH_STATE = "bluetooth";
    private static final String KEY_VERSION = "v";
    private static final String KEY_APP_VERSION = "pkn_version";
    private static final String KEY_HARDWARE_ID = "hardware_id";
    private static final String KEY_B_PLUG_TYPE = "b_plug_type";
    private static final String KEY_E_PLUG_TYPE = "e_plug_type";
    private static final String KEY_B_TIME = "tobt";
    private static final String KEY_E_TIME = "toet";
    private static final String KEY_NETWORK_TYPE = "netype";
    private static final String KEY_TOP_CPU = "top_cpu";
    private static final String KEY_START_BATTERY_CAPACITY = "capstart";
    private static final String KEY_END_BATTERY_CAPACITY = "capend";
    private static final String KEY_E_CURRENT = "e_current";
    private static final String KEY_MULTI_TEMP = "ntc_items";
    private static final String KEY_E_VOLTAGE = "e_voltage";

    public static final long DEFAULT_COLLECT_APPS_INFO_MIN_CHANGED_INTERVAL = ThermalInfoUtils.isUnReleased()
            ? 600000 : 1800000;// 10min in testing ver, 30min in release ver
    public static final long DEFAULT_COLLECT_APPS_INFO_MIN_INTERVAL = ThermalInfoUtils.isUnReleased()
            ? 600000 : 1800000;// 10min in testing ver, 30min in release ver
    public static final long DEFAULT_CATCH_LOG_MIN_INTERVAL = ThermalInfoUtils.isUnReleased()
            ? 3600000 : 10800000;// 1h in testing ver, 3h in release ver
    public static final int DEFAULT_COLLECT_TOTAL_INFO_BATTERY_LEVEL = ThermalInfoUtils.isUnReleased()
            ? 3 : 10;
    /**
     * Stamped into every total and per-app row under KEY_VERSION, so consumers can tell which key
     * layout a row uses.
     */
    private static final int CURRENT_DATA_VERSION = 8;
    private static final long INSERT_APPS_INFO_INTO_DATABASE_MIN_INTERVAL = !isTestMode ? 3600000
            : 600000;// 60min in release ver, 10min in testing ver
    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes; catchLog stops writing once the log directory's
     * reported length reaches this.
     */
    private static long LOG_MAX_SIZE = 10 * 1024 * 1024;// 10M
    private static final long COLLECT_THERMALINFO_INTERVAL = isTestMode ? 2 * 60 * 1000L
            : 10 * 60 * 1000L;// 2min in testing ver, 10min in release ver
    private static final long UPLOAD_THERMALINFO_INTERVAL = !isTestMode ? 24 * 60 * 60 * 1000L
            : 2 * 60 * 1000L;// 24h in release ver, 2min in testing ver
    private static final int UPDATE_AMBIENT_INTERVAL = (isTestMode ? 15
            : 60) * 60 * 1000;// 15min in testing ver, 60min in release ver
    private static final int COLLECT_AMBIENT_TEMP_DELAY_TIME = 22000;
    // when screen off and screen on, if interval > SCREEN_OFF_INTERVAL, will
    // get ambient temp
    private static final int SCREEN_OFF_INTERVAL = (isTestMode ? 5 : 30) * 60
            * 1000;

    /**
     * mAppsInfoArray is flushed as soon as it holds this many rows, even if the insert interval
     * has not passed.
     */
    private static final int RECORD_APPS_INFO_MAX_COUNT = 3;
    public static final String THERMAL_EXCEPTION_LOG_PATH = "/data/vendor/thermal/log";

    private static ThermalInfoCollector sInstance;

    /**
     * Per-app rows waiting to be written. Rows are added and flushed only in
     * collectForgroundAppsInfo and insertIntoDatabaseIfNeeded, both on the handler thread.
     */
    private final List<ArrayMap<String, Object>> mAppsInfoArray = new ArrayList<>();

    /**
     * Guards mStarted and the receiver registrations in start, stop and onDestroy.
     */
    private final Object mLock = new Object();

    private HandlerThread mThread;
    private Handler mHandler;
    private Context mContext;
    private boolean mStarted;
    /**
     * mCurBatteryLevel and mPreBatteryLevel hold the two latest levels recorded at a change of at
     * least 2 percent, with their elapsed times; mLastBatteryLevel is the level at the last
     * total-phone collection.
     */
    private int mCurBatteryLevel;
    private int mLastBatteryLevel;
    private int mPreBatteryLevel;
    private int mPreBatteryLevelrecord;
    private int mCurrentAmbientTemp;
    private int mCurrentAppPlugType;
    private int mCurrentTotalPlugType;

    private LocationManager mLocationManager;

    /**
     * Sum of C/N0 values over all visible satellites, updated by mGpsCallback on the handler
     * thread and reported as KEY_GPS_STRENGTH.
     */
    private int mSnr;
    // satellite for GPS
    private GnssStatusCallback mGpsCallback;

    private boolean mScreenChangeRegisterred;
    private boolean mWifiChangeRegisterred;
    private boolean mForgroundInfoChangeRegisterred;
    private long mLastScreenOffTime;
    private long mLastUpdateAmbientTempTime;
    private long mLastUploadElapsedTime;
    private long mLastCollectTotalElapsedTime;
    private long mLastCollectTotalTime;
    private long mCurrentAppChangedTime;
    private long mCurrentAppChangedElapsedTime;
    private long mCurBatteryLevelElapsedTime;
    private long mPreBatteryLevelElapsedTime;
    private long mCurrentCatchElapsedTime;
    private long mAppsCurrentCapacity;
    private int mXoTermalTemperature;
    private int mBatteryTemperature;
    private int mAppFps;
    private int mPlugType;
    /**
     * Traffic counters and battery capacity at the last foreground change (mAppsCurrentCapacity)
     * or last total collection (mTotalCurrentCapacity); each new row reports its start and end
     * values from these.
     */
    private long mTotalDownBytes;
    private long mTotalUpBytes;
    private long mTotalCurrentCapacity;
    private long lastAppChangedElapsedTime;
    private long mLastCollectAppInfoElapsedTime;
    private long mLastInsertAppInfoElapsedTime;

    /**
     * Held while entries are put into mThermalPkgMap in onThermalConfigChanged.
     */
    private final Object mThermalMapsLock = new Object();
    /**
     * Temperature snapshots taken at each plug change; the apps array is emptied on each per-app
     * flush and the total array after each total-phone row. Each array is locked on itself.
     */
    private JSONArray mPlugStatusInfoApps = new JSONArray();
    private JSONArray mPlugStatusInfoTotal = new JSONArray();
    /**
     * Default is a single space so it is not empty; onThermalConfigChanged replaces it with a
     * comma-separated "package:threshold" list.
     */
    private String mCatchLogThreshhold = " ";
    private boolean mCatchLogEnable = false;
    private long mCollectAppsInfoMinChangedInterval = DEFAULT_COLLECT_APPS_INFO_MIN_CHANGED_INTERVAL;
    private long mCollectAppsInfoMinInterval = DEFAULT_COLLECT_APPS_INFO_MIN_INTERVAL;
    private long mCatchLogMinInterval = DEFAULT_CATCH_LOG_MIN_INTERVAL;
    private int mCollectTotalInfoBatteryLevel = DEFAULT_COLLECT_TOTAL_INFO_BATTERY_LEVEL;
    /**
     * Package name to log-capture threshold, compared with the XO temperature times 1000.
     */
    private ArrayMap<String, Integer> mThermalPkgMap = new ArrayMap(64);

    /**
     * Elapsed-realtime stamps of the latest change to unplugged (notchargingstatus) or plugged
     * (chargingstatus), set in onPlugedStatusChanged and start.
     */
    private long chargingstatus;
    private long notchargingstatus;
    private double powercal = 0;
    private boolean isQcomPlatform = false;

    /**
     * Make the first battery report and first foreground report seed their baselines instead of
     * comparing with zeros.
     */
    private boolean firstbatterystatsreport = false;
    private boolean firstforegroundreport = false;

    /**
     * Refreshes the ambient temperature after a long screen-off. With release values: screen off
     * at 0, on at 40 min (more than 30), last ambient read 70 min ago (not under 60) means a read
     * is posted to run 22 s later.
     */
    private BroadcastReceiver mScreenStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isTestMode)
                Log.d(TAG, "receive action = " + action);
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mLastScreenOffTime = SystemClock.elapsedRealtime();
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                long actionTime = SystemClock.elapsedRealtime();
                // mLastScreenOffTime stays 0 until the first screen-off, so a screen-on before any
                // screen-off never triggers a read.
                if (mLastScreenOffTime != 0
                        && (actionTime - mLastScreenOffTime) > SCREEN_OFF_INTERVAL) {
                    if ((actionTime - mLastUpdateAmbientTempTime) < UPDATE_AMBIENT_INTERVAL)
                        return;
                    if (mHandler != null) {
                        // The reading runs on the handler thread, so the result is written there,
                        // and later collections on that thread pick it up.
                        mHandler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mCurrentAmbientTemp = ThermalManager.ThermalTempInfoHelper
                                        .getAmbientTemp();
                                mLastUpdateAmbientTempTime = SystemClock
                                        .elapsedRealtime();
                                if (isTestMode)
                                    Log.d(TAG, "get current ambient temp "
                                            + mCurrentAmbientTemp);
                            }

                        }, COLLECT_AMBIENT_TEMP_DELAY_TIME);
                    }
                }
            }
        }
    };

    /**
     * Uploads at most once per UPLOAD_THERMALINFO_INTERVAL and only when Wi-Fi reports CONNECTED.
     * Because start sets mLastUploadElapsedTime, the first upload waits a full interval after
     * start.
     */
    private BroadcastReceiver mWifiStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            if (mHandler == null) {
                return;
            }
            String action = i.getAction();
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                try {
                    NetworkInfo info = i
                            .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    if (info == null) {
                        return;
                    }
                    NetworkInfo.State state = info.getState();
                    if (state.equals(NetworkInfo.State.CONNECTED)) {
                        if (isTestMode) {
                            Log.d(TAG, "wifi connected");
                        }
                        long now = SystemClock.elapsedRealtime();
                        // The timestamp is moved forward even if uploadThermalInfo returns early
                        // because the collector is disabled, so that connection does not count as
                        // an upload later.
                        if (now - mLastUploadElapsedTime >= UPLOAD_THERMALINFO_INTERVAL) {
                            uploadThermalInfo();
                            mLastUploadElapsedTime = now;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Runs every queued step on mThread's looper, one message at a time, so the collect and flush
     * methods it calls do not overlap each other.
     */
    private class ThermalCollectorHandler extends Handler {
        public ThermalCollectorHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // arg1 carries the plug status from onPlugedStatusChanged.
                case MSG_PLUGED_STATUS_CHANGED: {
                    int plugType = msg.arg1;
                    collectPlugStatusInfo(plugType);
                    break;
                }
                // collectThermalInfo reads the temperature fields directly; the arg1 and arg2 sent
                // with this message are not read here.
                case MSG_COLLECT_THERMALINFO: {
                    collectThermalInfo();
                    break;
                }
                case MSG_UPLOAD_THERMALINFO: {
                    ThermalInfoHelper.uploadThermalInfo(mContext);
                    break;
                }
                case MSG_CLEAN_THERMALINFO: {
                    ThermalInfoHelper.cleanThermalInfo(mContext);
                    break;
                }
                case MSG_START_THERMALINFO_COLLECTOR: {
                    start();
                    break;
                }
                case MSG_STOP_THERMALINFO_COLLECTOR: {
                    stop();
                    break;
                }
                // The handler is registered for foreground info in registerForgroundInfoChanged;
                // this case expects a ForegroundInfo in msg.obj.
                case -9: { // foreground info changed
                    ForegroundInfo foregroundInfo = (ForegroundInfo) msg.obj;
                    collectForgroundAppsInfo(foregroundInfo);
                    break;
                }
            }
        }
    }

    /**
     * Builds one row for the app that just left the foreground, covering the span since the
     * previous change. Baseline fields are rolled forward before any filtering, so a skipped span
     * is never counted again. The row is buffered only when enough time has passed since the last
     * buffered row, and a log capture is tried when the app is over its configured temperature.
     */
    private void collectForgroundAppsInfo(ForegroundInfo foregroundInfo) {
        Log.i(TAG, "collectForgroundAppsInfo");
        if (foregroundInfo != null && ThermalManager.ThermalCollectorEnabled()) {
            try {
                // In multi-window mode the timer is restarted and no row is made, so the next
                // single-window span starts from this moment.
                if (foregroundInfo.mMultiWindowForegroundPackageName != null) {
                    mCurrentAppChangedElapsedTime = SystemClock
                            .elapsedRealtime();
                    return;
                }
                if (!firstforegroundreport) {
                    mCurrentAppChangedElapsedTime = SystemClock
                            .elapsedRealtime();
                    firstforegroundreport = true;
                }
                String lastPackageName = foregroundInfo.mLastForegroundPackageName;
                lastAppChangedElapsedTime = mCurrentAppChangedElapsedTime;
                long lastCap = mAppsCurrentCapacity;
                int lastPlug = mCurrentAppPlugType;
                mCurrentAppChangedElapsedTime = SystemClock.elapsedRealtime();
                // Example with release values: the previous change at 0 and this one at 25 min
                // gives dur 25 min, under the 30-minute minimum, so no row is made; but the
                // capacity, time, plug and traffic baselines now start from 25 min.
                long dur = mCurrentAppChangedElapsedTime - lastAppChangedElapsedTime;
                long lastChangedTime = mCurrentAppChangedTime;
                mAppsCurrentCapacity = ThermalInfoUtils.getCurrentCapacity();
                mCurrentAppChangedTime = System.currentTimeMillis();
                mCurrentAppPlugType = mPlugType;
                long lastUpByte = mTotalUpBytes;
                long lastDownByte = mTotalDownBytes;
                mTotalUpBytes = TrafficStats.getTotalTxBytes();
                mTotalDownBytes = TrafficStats.getTotalRxBytes();
                // if this interval is less than mCollectAppsInfoMinChangedInterval, return
                if (dur < mCollectAppsInfoMinChangedInterval)
                    return;
                ArrayMap<String, Object> appsInfoObj = new ArrayMap<>();
                appsInfoObj.put(KEY_APP_NAME, lastPackageName);
                appsInfoObj.put(KEY_APP_START_TIME, lastChangedTime);
                appsInfoObj.put(KEY_APP_END_TIME, mCurrentAppChangedTime);
                appsInfoObj.put(KEY_START_BATTERY_CAPACITY, lastCap);
                appsInfoObj.put(KEY_END_BATTERY_CAPACITY, mAppsCurrentCapacity);
                appsInfoObj.put(KEY_XO_TEMP, mXoTermalTemperature);
                appsInfoObj.put(KEY_AMBIENT_THERMAL_TEMP, mCurrentAmbientTemp);
                appsInfoObj.put(KEY_BATTERY_TEMP, mBatteryTemperature);
                appsInfoObj.put(KEY_B_PLUG_TYPE, lastPlug);
                appsInfoObj.put(KEY_E_PLUG_TYPE, mCurrentAppPlugType);
                appsInfoObj.put(KEY_E_CURRENT, ThermalInfoUtils.getBatteryCurrentNow(mContext));
                appsInfoObj.put(KEY_NETWORK_TYPE, ThermalInfoUtils.getNetType(mContext));
                appsInfoObj.put(KEY_E_VOLTAGE, Utils.getBatteryVoltage(mContext));
                // for multi thermal temp
                appsInfoObj.put(KEY_MULTI_TEMP, ThermalInfoUtils.getMultiThermalTemp());
                // for top cpu
                JSONObject processList = ThermalInfoUtils.getProcessList();
                // getProcessList may return null; then the row has no top CPU entry and the
                // capture below gets an empty process list.
                if (processList != null) {
                    appsInfoObj.put(KEY_TOP_CPU, processList.get("total"));
                }

                long intervalTime = SystemClock.elapsedRealtime() - mLastCollectAppInfoElapsedTime;
                // This gap is measured from the last buffered row, not from the last foreground
                // change, so short spans in a row can be made but not recorded.
                if (intervalTime >= mCollectAppsInfoMinInterval) {
                    // if this interval is less than mCollectAppsInfoMinInterval, don't record
                    mAppsInfoArray.add(appsInfoObj);
                    mLastCollectAppInfoElapsedTime = SystemClock.elapsedRealtime();
                    if (isTestMode)
                        Log.i(TAG, "mAppsInfoArray info :" + mAppsInfoArray.toString());
                    insertIntoDatabaseIfNeeded();
                }
                // The threshold is compared in thousandths: with an XO temperature of 45, 45 *
                // 1000 = 45000 meets a configured threshold of 44000 and triggers capture. The
                // check runs whether or not the row was buffered above.
                if (mCatchLogEnable && mThermalPkgMap.containsKey(lastPackageName)
                        && mXoTermalTemperature * 1000 >= mThermalPkgMap.get(lastPackageName)) {
                    // appsInfoObj may be the same map that sits in mAppsInfoArray, so keys added
                    // here also appear in that row if it is flushed later.
                    appsInfoObj.put(KEY_URL, ThermalInfoUtils.createFileName(lastPackageName));// file name for the caught log
                    appsInfoObj.put(KEY_APP_VERSION, ThermalInfoUtils.getAppVersionName(lastPackageName, mContext));
                    appsInfoObj.put(KEY_SCRREN_BRIGHTNESS, ThermalInfoUtils.getScreenBrightness(mContext));
                    appsInfoObj.put(KEY_REFRESH_RATE, ThermalInfoUtils.getRefreshRate(mContext));
                    appsInfoObj.put(KEY_APP_FPS, getAppFPS(lastPackageName));
                    if (Build.DEVICE.equalsIgnoreCase("star") || Build.DEVICE.equalsIgnoreCase("venus")) {
                        appsInfoObj.put(KEY_SCREEN_RESOLUTION, ThermalInfoUtils.getResolution(mContext));
                    }
                    appsInfoObj.put(KEY_MODEM_SIGNAL, ThermalInfoUtils.getModemSignal(mContext));
                    appsInfoObj.put(KEY_WIFI_SIGNAL, ThermalInfoUtils.getWifiSignal(mContext));
                    // The byte counts are the traffic since the previous foreground change, paired
                    // with dur, the same span's length in milliseconds.
                    appsInfoObj.put(KEY_UP_SPEED, ThermalInfoUtils.calculateNetSpeed(dur, mTotalUpBytes - lastUpByte));
                    appsInfoObj.put(KEY_DOWN_SPEED, ThermalInfoUtils.calculateNetSpeed(dur, mTotalDownBytes - lastDownByte));
                    appsInfoObj.put(KEY_VOL_INDEX, ThermalInfoUtils.getVolumeForApp(mContext));
                    appsInfoObj.put(KEY_GPS_STATE, CommonAdapter.isGpsEnabled(mContext));
                    appsInfoObj.put(KEY_GPS_STRENGTH, mSnr);
                    appsInfoObj.put(KEY_TORCH_STATE, ThermalInfoUtils.isTorchState(mContext));
                    appsInfoObj.put(KEY_BLUETOOTH_STATE, Utils.isBlueToothConnectedOrConnecting(mContext));
                    List<String> topThreeProcessList = new ArrayList<>();
                    if (processList != null) {
                        topThreeProcessList = (List<String>) processList.get("detail");
                    }
                    catchExcpInfoIfNeeded(appsInfoObj, topThreeProcessList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the satellite-status callback does anything. It rebuilds mSnr from zero each time as a
     * sum, not an average: C/N0 values 30.5, 25.9 and 20.0 give 30 + 25 + 20 = 75, since each
     * value is cast to int before it is added.
     */
    private class GnssStatusCallback extends GnssStatus.Callback {

        @Override
        public void onStarted() {
        }

        @Override
        public void onStopped() {
        }

        @Override
        public void onFirstFix(int ttffMillis) {
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            super.onSatelliteStatusChanged(status);
            mSnr = 0;
            for (int satelliteId = 0; satelliteId < status.getSatelliteCount(); satelliteId++) {
                mSnr += (int) status.getCn0DbHz(satelliteId);
            }
        }
    }

    /**
     * Private so that instances come only from get; the thread starts here, so the handler can
     * accept messages before start is called.
     */
    private ThermalInfoCollector(Context context) {
        mContext = context;
        mThread = new HandlerThread("ThermalInfoCollect");
        mThread.start();
        mHandler = new ThermalCollectorHandler(mThread.getLooper());
    }

    /**
     * True only when the battery is at most 90, XO is at least 40 and XO does not exceed the
     * battery temperature; for example (45, 42) passes and (45, 50) fails.
     */
    private boolean isTempWithinLimits(int batteryTemp, int xoTemp) {
        return batteryTemp <= 90 && xoTemp >= 40 && xoTemp <= batteryTemp;
    }

    public boolean catchLogEnable() {
        return mCatchLogEnable;
    }

    /**
     * Called with each new temperature and battery report. It always stores the temperatures, then
     * tracks 2 percent battery steps and posts a total-phone collection when three gates pass: the
     * XO threshold, the collect interval and the battery-level change.
     */
    public void checkNeedCollectThermalInfo(int xoTermalTemperature, int batteryTemperature, int batteryLevel) {
        mXoTermalTemperature = xoTermalTemperature;
        mBatteryTemperature = batteryTemperature;
        if (mHandler == null || !ThermalManager.ThermalCollectorEnabled())
            return;
        if (isTestMode)
            Log.d(TAG, "xoTermalTemperature :" + xoTermalTemperature + " batteryLevel:" + batteryLevel);
        // collect total battery and temp info
        if (!firstbatterystatsreport) {
            mPreBatteryLevelrecord = batteryLevel;
            mCurBatteryLevel = batteryLevel;
            mPreBatteryLevel = batteryLevel;
            mCurBatteryLevelElapsedTime = SystemClock.elapsedRealtime();
            mPreBatteryLevelElapsedTime = mCurBatteryLevelElapsedTime;
            firstbatterystatsreport = true;
        }
        // The change is counted from the level at the last recorded step: a first report of 80
        // then 79 records nothing, while 78 (a change of 2) moves 80 into the previous slot and 78
        // into the current one.
        if (Math.abs(batteryLevel - mPreBatteryLevelrecord) >= 2) {
            mPreBatteryLevelrecord = batteryLevel;
            mPreBatteryLevel = mCurBatteryLevel;
            mCurBatteryLevel = batteryLevel;
            mPreBatteryLevelElapsedTime = mCurBatteryLevelElapsedTime;
            mCurBatteryLevelElapsedTime = SystemClock.elapsedRealtime();
        }
        if (xoTermalTemperature < ThermalManager.getXoTempThreshold())
            return;
        long now = SystemClock.elapsedRealtime();
        if (now - mLastCollectTotalElapsedTime < COLLECT_THERMALINFO_INTERVAL)
            return;
        // mLastBatteryLevel starts at 0, so the first hot report after the interval normally
        // passes: at level 80, 80 - 0 = 80 is at least 10.
        if (Math.abs(batteryLevel - mLastBatteryLevel) >= mCollectTotalInfoBatteryLevel) {
            mHandler.obtainMessage(MSG_COLLECT_THERMALINFO, batteryTemperature,
                            xoTermalTemperature).sendToTarget();
            mLastBatteryLevel = batteryLevel;
            mLastCollectTotalElapsedTime = now;
        }
    }

    /**
     * The launcher package uses the display refresh rate; every other package gets the last value
     * from setCurrentFPS, or the refresh rate read in start.
     */
    private int getAppFPS(String app) {
        if (app.equals("com.miui.home"))
            return ThermalInfoUtils.getRefreshRate(mContext);
        else
            return mAppFps;
    }

    /**
     * Only drops the static reference; the dropped instance's thread and registrations are left as
     * they are, and the next get builds a fresh collector.
     */
    public static void onForceDestroy() {
        if (sInstance == null)
            return;
        sInstance = null;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; later calls ignore the
     * context passed in.
     */
    public static synchronized ThermalInfoCollector get(Context context) {
        if (sInstance == null)
            sInstance = new ThermalInfoCollector(context);
        return sInstance;
    }

    /**
     * Flushes when either an hour (10 min in test mode) has passed since the last flush or 3 rows
     * are buffered. Version and hardware id are stamped just before each row is written, then both
     * the row buffer and the apps plug-status snapshots are emptied.
     */
    private void insertIntoDatabaseIfNeeded() {
        try {
            if (SystemClock.elapsedRealtime() - mLastInsertAppInfoElapsedTime >= INSERT_APPS_INFO_INTO_DATABASE_MIN_INTERVAL
                    || mAppsInfoArray.size() >= RECORD_APPS_INFO_MAX_COUNT) {
                for (int i = 0; i < mAppsInfoArray.size(); i++) {
                    ArrayMap<String, Object> oneAppInfoObj = mAppsInfoArray.get(i);
                    oneAppInfoObj.put(KEY_VERSION, CURRENT_DATA_VERSION);
                    oneAppInfoObj.put(KEY_HARDWARE_ID, ThermalInfoUtils.getHardwareId());
                    ThermalInfoHelper.insertThermalInfo(mContext, oneAppInfoObj.toString(), TYPICAL_APPS_DATA_TYPE);
                    if (isTestMode) Log.i(TAG, "appsInfoObj info inserted into the database:" + oneAppInfoObj.toString());
                }
                mLastInsertAppInfoElapsedTime = SystemClock.elapsedRealtime();
                clearAppsInfo();
                clearPlugStatusAppsArray();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void insertExcepInfoIntoDatabase(String excpInfo) {
        if (isTestMode) Log.i(TAG, "insertExcepInfoIntoDatabase");
        ThermalInfoHelper.insertThermalInfo(mContext, excpInfo, TYPICAL_APPS_DATA_EXCP_TYPE);
    }

    /**
     * The exception row is stored before the capture starts, so it is kept even if the capture
     * fails; the capture holds ThermalInfoHelper.sThermalLogLock so it does not overlap other code
     * that holds that lock.
     */
    private void catchLogAndCollectInfo(ArrayMap<String, Object> appsInfoObj, List<String> processInfo) {
        try {
            insertExcepInfoIntoDatabase(appsInfoObj.toString());
            synchronized (ThermalInfoHelper.sThermalLogLock) {
                catchLog(appsInfoObj.get(KEY_URL).toString(), appsInfoObj.toString(), processInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The gap is measured from the previous attempt, not the previous capture, because the
     * timestamp moves forward even when it returns. With a 3 h minimum, attempts at 2 h and then 4
     * h both return (the gaps are 2 h each).
     */
    private void catchExcpInfoIfNeeded(ArrayMap<String, Object> appInfoObj, List<String> processLine) {
        if (isTestMode) Log.i(TAG, "catchExcpInfoIfNeeded");
        long lastCatchElapsedTime = mCurrentCatchElapsedTime;
        mCurrentCatchElapsedTime = SystemClock.elapsedRealtime();
        if (mCurrentCatchElapsedTime - lastCatchElapsedTime <= mCatchLogMinInterval)
            return;
        // catch excp info and log in new thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                catchLogAndCollectInfo(appInfoObj, processLine);
            }
        }).start();
    }

    /**
     * Builds one capture directory named after fileName under the log path, copies the thermal
     * dump into it, appends the row details and top CPU lines, zips it and deletes the directory.
     * Nothing is written if the name is empty, the size cap is reached or the copy fails; if no
     * dump file exists only the empty directory is left.
     */
    private void catchLog(String fileName, String excpInfo, List<String> processLine) {
        if (isTestMode) Log.i(TAG, "catchLog");
        if (TextUtils.isEmpty(fileName)) {
            return;
        }
        try {
            File folder = new File(THERMAL_EXCEPTION_LOG_PATH);
            if (!folder.exists()) {
                folder.mkdir();
            }
            long logSize = folder.length();
            if (logSize >= LOG_MAX_SIZE) {
                return;
            }
            String newFileName = THERMAL_EXCEPTION_LOG_PATH + "/" + fileName;
            File newfolder = new File(newFileName);
            if (!newfolder.exists()) {
                newfolder.mkdir();
            }
            String dumpFileName = "/data/vendor/thermal/thermal.dump";
            File dumpFile = new File(dumpFileName);
            if (dumpFile.exists()) {
                boolean copyResult = FileUtil.copyFile(dumpFileName, newFileName);
                if (!copyResult)
                    return;
                StringBuilder sb = new StringBuilder();
                String excpHeaderLine = "dataDetail:" + excpInfo + "\n";
                sb.append(excpHeaderLine);
                // append top cpu process lines
                String processHeaderLine = "top cpu info:" + "\n";
                sb.append(processHeaderLine);
                for (int i = 0; i < processLine.size(); i++) {
                    String per = processLine.get(i);
                    sb.append(per + "\n");
                }
                String processLines = sb.toString();
                FileUtil.appendFileString(newFileName, processLines);
                // Zipping comes before the delete, so the capture is kept only in the archive that
                // zipLog produces.
                FileUtil.zipLog(newFileName);
                FileUtil.deleteFile(newFileName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearAppsInfo() {
        try {
            if (mAppsInfoArray.size() > 0) {
                // Removes from the end so each removal does not shift the remaining elements.
                for (int i = mAppsInfoArray.size() - 1; i >= 0; i--) {
                    mAppsInfoArray.remove(i);
                }
            }
            if (isTestMode) Log.i(TAG, "mAppsInfoArray length :" + mAppsInfoArray.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearPlugStatusAppsArray() {
        try {
            // Locked on the array itself, the same lock collectPlugStatusInfo uses when it appends
            // snapshots.
            synchronized (mPlugStatusInfoApps) {
                if (mPlugStatusInfoApps != null && mPlugStatusInfoApps.length() > 0) {
                    for (int i = mPlugStatusInfoApps.length() - 1; i >= 0; i--) {
                        mPlugStatusInfoApps.remove(i);
                    }
                    if (isTestMode) Log.i(TAG, "mPlugStatusInfoApps length:" + mPlugStatusInfoApps.length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearPlugStatusTotalArray() {
        try {
            synchronized (mPlugStatusInfoTotal) {
                if (mPlugStatusInfoTotal != null && mPlugStatusInfoTotal.length() > 0) {
                    for (int i = mPlugStatusInfoTotal.length() - 1; i >= 0; i--) {
                        mPlugStatusInfoTotal.remove(i);
                    }
                    if (isTestMode) Log.i(TAG, "mPlugStatusInfoTotal length:" + mPlugStatusInfoTotal.length());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag makes repeated calls register only once; unRegisterScreenChanged clears it so that
     * unregisterReceiver is only called for a receiver that was registered.
     */
    private void registerScreenChanged() {
        if (!mScreenChangeRegisterred) {
            mScreenChangeRegisterred = true;
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            mContext.registerReceiver(mScreenStatusReceiver, intentFilter);
        }
    }

    private void registerWifiChanged() {
        if (!mWifiChangeRegisterred) {
            mWifiChangeRegisterred = true;
            IntentFilter intentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            mContext.registerReceiver(mWifiStatusReceiver, intentFilter);
        }
    }

    /**
     * The flag is set even when the manager, its aggregator or the handler is missing, so
     * registration is not retried until unregisterForgroundInfoChanged resets it.
     */
    private void registerForgroundInfoChanged() {
        if (!mForgroundInfoChangeRegisterred) {
            mForgroundInfoChangeRegisterred = true;
            if (PowerKeeperManager.getInstance() != null
                    && PowerKeeperManager.getInstance().getEventsAggregator() != null
                    && mHandler != null) {
                PowerKeeperManager.getInstance().getEventsAggregator().registerForForegroundInfo(mHandler);
            }
        }
    }

    private void unRegisterScreenChanged() {
        if (mScreenChangeRegisterred) {
            mScreenChangeRegisterred = false;
            mContext.unregisterReceiver(mScreenStatusReceiver);
        }
    }

    private void unregisterWifiChanged() {
        if (mWifiChangeRegisterred) {
            mWifiChangeRegisterred = false;
            mContext.unregisterReceiver(mWifiStatusReceiver);
        }
    }

    private void unregisterForgroundInfoChanged() {
        if (mForgroundInfoChangeRegisterred) {
            mForgroundInfoChangeRegisterred = false;
            if (PowerKeeperManager.getInstance() != null
                    && PowerKeeperManager.getInstance().getEventsAggregator() != null
                    && mHandler != null) {
                PowerKeeperManager.getInstance().getEventsAggregator().unregisterForForegroundInfo(mHandler);
            }
        }
    }

    /**
     * Runs on the caller's thread: mPlugType and the charge-state timestamps change right away, so
     * later rows see the new plug type, while the temperature snapshot is taken on the handler
     * thread.
     */
    public void onPlugedStatusChanged(int plugStatus) {
        if (isTestMode) Log.i(TAG, "onPlugedStatusChanged plugStatus info:" + plugStatus);
        if (mHandler == null || !ThermalManager.ThermalCollectorEnabled())
            return;
        mPlugType = plugStatus;
        long now = SystemClock.elapsedRealtime();
        if (plugStatus == 0) {// unplug state
            notchargingstatus = now;
        } else { // plug state
            chargingstatus = now;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_PLUGED_STATUS_CHANGED, plugStatus, 0));
    }

    /**
     * Appends the current XO, ambient and battery temperatures to both snapshot arrays; the
     * plugStatus argument is only logged and is not part of the snapshot.
     */
    public void collectPlugStatusInfo(int plugStatus) {
        try {
            Log.i(TAG, "collectPlugStatusInfo plugStatus :" + plugStatus);
            JSONObject obj = new JSONObject();
            obj.put(KEY_XO_TEMP, mXoTermalTemperature);// xo temp
            obj.put(KEY_AMBIENT_THERMAL_TEMP, mCurrentAmbientTemp);// ambient temp
            obj.put(KEY_BATTERY_TEMP, mBatteryTemperature);// battery temp
            // plug status --- apps info
            synchronized (mPlugStatusInfoApps) {
                mPlugStatusInfoApps.put(obj);
                if (isTestMode)
                    Log.i(TAG, "mPlugStatusInfoApps info:" + mPlugStatusInfoApps.toString());
            }

            // plug status --- total info
            JSONObject total = new JSONObject();
            total.put(KEY_XO_TEMP, mXoTermalTemperature);// xo temp
            total.put(KEY_AMBIENT_THERMAL_TEMP, mCurrentAmbientTemp);// ambient temp
            total.put(KEY_BATTERY_TEMP, mBatteryTemperature);// battery temp
            synchronized (mPlugStatusInfoTotal) {
                mPlugStatusInfoTotal.put(total);
                if (isTestMode)
                    Log.i(TAG, "mPlugStatusInfoTotal info:" + mPlugStatusInfoTotal.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one total-phone row covering the time from the previous collection to now: start and
     * end capacity, start and end plug type, temperatures, current and voltage. The baselines are
     * then moved forward and the total plug-status snapshots are emptied.
     */
    public void collectThermalInfo() {
        if (mHandler == null || !ThermalManager.ThermalCollectorEnabled())
            return;
        if (isTestMode)
            Log.d(TAG, "collectThermalInfo");

        // collect total phone data
        JSONObject totalPhoneInfoObj = new JSONObject();
        try {
            long lastCapacity = mTotalCurrentCapacity;
            int lastPlugType = mCurrentTotalPlugType;
            mTotalCurrentCapacity = ThermalInfoUtils.getCurrentCapacity();
            long now = System.currentTimeMillis();
            mCurrentTotalPlugType = mPlugType;
            totalPhoneInfoObj.put(KEY_B_TIME, mLastCollectTotalTime);
            totalPhoneInfoObj.put(KEY_E_TIME, now);
            totalPhoneInfoObj.put(KEY_BATTERY_TEMP, mBatteryTemperature);
            totalPhoneInfoObj.put(KEY_XO_TEMP, mXoTermalTemperature);
            totalPhoneInfoObj.put(KEY_B_PLUG_TYPE, lastPlugType);
            totalPhoneInfoObj.put(KEY_E_PLUG_TYPE, mCurrentTotalPlugType);
            totalPhoneInfoObj.put(KEY_E_CURRENT, ThermalInfoUtils.getBatteryCurrentNow(mContext));
            totalPhoneInfoObj.put(KEY_E_VOLTAGE, Utils.getBatteryVoltage(mContext));
            totalPhoneInfoObj.put(KEY_AMBIENT_THERMAL_TEMP, mCurrentAmbientTemp);
            totalPhoneInfoObj.put(KEY_START_BATTERY_CAPACITY, lastCapacity);
            totalPhoneInfoObj.put(KEY_END_BATTERY_CAPACITY, mTotalCurrentCapacity);
            totalPhoneInfoObj.put(KEY_HARDWARE_ID, ThermalInfoUtils.getHardwareId());
            totalPhoneInfoObj.put(KEY_VERSION, CURRENT_DATA_VERSION);
            ThermalInfoHelper.insertThermalInfo(mContext, totalPhoneInfoObj.toString(), TOTAL_PHONE_DATA_TYPE);
            if (isTestMode)
                Log.d(TAG, "collect info " + totalPhoneInfoObj.toString());
            clearPlugStatusTotalArray();
            // Set only after a successful insert; if the insert throws, the next row keeps the old
            // start time, but the capacity and plug baselines above have already moved.
            mLastCollectTotalTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void cleanThermalInfo() {
        if (mHandler == null || !ThermalManager.ThermalCollectorEnabled())
            return;
        mHandler.sendEmptyMessage(MSG_CLEAN_THERMALINFO);
    }

    /**
     * The upload runs 10 s after this call on the handler thread, so the caller never waits for
     * it.
     */
    public void uploadThermalInfo() {
        if (mHandler == null || !ThermalManager.ThermalCollectorEnabled())
            return;
        mHandler.sendEmptyMessageDelayed(MSG_UPLOAD_THERMALINFO, 10000);
    }

    /**
     * Stores the new limits, then parses the threshold list. For "a.b:45000,c.d:47000" it maps a.b
     * to 45000 and c.d to 47000. An entry without a colon or number throws, which stops parsing at
     * that entry; earlier entries stay, and packages from older configs are never removed, only
     * overwritten.
     */
    public void onThermalConfigChanged(boolean catchLogEnable, String catchLogThreshhold,
                                       long catchLogMinInterval, long collectAppsInfoMinChangedInterval,
                                       long collectAppsInfoMinInterval, int collectTotalInfoBatteryLevel) {
        mCatchLogEnable = catchLogEnable;
        mCatchLogThreshhold = catchLogThreshhold;
        mCatchLogMinInterval = catchLogMinInterval;
        mCollectAppsInfoMinChangedInterval = collectAppsInfoMinChangedInterval;
        mCollectAppsInfoMinInterval = collectAppsInfoMinInterval;
        mCollectTotalInfoBatteryLevel = collectTotalInfoBatteryLevel;
        if (TextUtils.isEmpty(mCatchLogThreshhold)) {
            return;
        }
        try {
            String[] catchLogThreshholdArray = mCatchLogThreshhold.split(",");
            for (int i = 0; i < catchLogThreshholdArray.length; i++) {
                String array = catchLogThreshholdArray[i];
                String[] arrays = array.split(":");
                String pkg = arrays[0];
                int threshHold = Integer.parseInt(arrays[1]);
                synchronized (mThermalMapsLock) {
                    mThermalPkgMap.put(pkg, threshHold);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the screen, Wi-Fi, foreground and GNSS listeners and resets every baseline to the
     * current time, capacity, plug type and traffic counters, so the first rows after start cover
     * only time since start. mStarted makes a second call a no-op until stop.
     */
    public void start() {
        Log.d(TAG, "start");
        synchronized (mLock) {
            if (!mStarted) {
                mStarted = true;
                registerScreenChanged();
                registerWifiChanged();
                registerForgroundInfoChanged();
                mGpsCallback = new GnssStatusCallback();
                mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
                // Passing mHandler delivers satellite updates on the collector's thread.
                mLocationManager.registerGnssStatusCallback(mGpsCallback, mHandler);
                mLastUploadElapsedTime = SystemClock.elapsedRealtime();
                mLastCollectTotalElapsedTime = mLastUploadElapsedTime;
                long now = SystemClock.elapsedRealtime();
                mLastCollectAppInfoElapsedTime = now;
                mLastInsertAppInfoElapsedTime = now;
                mCurrentAppChangedElapsedTime = now;
                mCurrentCatchElapsedTime = now;
                mAppsCurrentCapacity = ThermalInfoUtils.getCurrentCapacity();
                mTotalCurrentCapacity = mAppsCurrentCapacity;
                mLastCollectTotalTime = System.currentTimeMillis();
                mCurrentAppChangedTime = mLastCollectTotalTime;
                mPlugType = ThermalInfoUtils.getPlugType(mContext);
                mCurrentTotalPlugType = mPlugType;
                mCurrentAppPlugType = mPlugType;
                if (mPlugType == 0) {
                    notchargingstatus = SystemClock.elapsedRealtime();
                } else {
                    chargingstatus = SystemClock.elapsedRealtime();
                }
                mAppFps = ThermalInfoUtils.getRefreshRate(mContext);
                mTotalUpBytes = TrafficStats.getTotalTxBytes();
                mTotalDownBytes = TrafficStats.getTotalRxBytes();
                mSnr = 0;
                if (Build.HARDWARE.matches("qcom")) {
                    isQcomPlatform = true;
                }
            }
        }
    }

    /**
     * Any start request still waiting is removed first, so rapid calls lead to a single start on
     * the handler thread.
     */
    public void startCollectInfo() {
        if (mHandler != null) {
            if (mHandler.hasMessages(MSG_START_THERMALINFO_COLLECTOR)) {
                mHandler.removeMessages(MSG_START_THERMALINFO_COLLECTOR);
            }
            mHandler.sendMessage(mHandler.obtainMessage(MSG_START_THERMALINFO_COLLECTOR));
        }
    }

    /**
     * Removes the listeners and zeroes the baselines; plug types become -1, so a row made before
     * the next start reports -1 as its plug type.
     */
    public void stop() {
        Log.d(TAG, "stop");
        synchronized (mLock) {
            if (mStarted) {
                mStarted = false;
                unRegisterScreenChanged();
                unregisterWifiChanged();
                unregisterForgroundInfoChanged();
                mLocationManager.unregisterGnssStatusCallback(mGpsCallback);
                mLastUploadElapsedTime = 0;
                mLastCollectTotalElapsedTime = 0;
                mLastCollectAppInfoElapsedTime = 0;
                mLastInsertAppInfoElapsedTime = 0;
                mCurrentAppChangedElapsedTime = 0;
                mAppsCurrentCapacity = 0;
                mTotalCurrentCapacity = 0;
                mLastCollectTotalTime = 0;
                mCurrentAppChangedTime = 0;
                mPlugType = -1;
                mCurrentTotalPlugType = -1;
                mCurrentAppPlugType = -1;
                mAppFps = 0;
                mTotalDownBytes = 0;
                mTotalUpBytes = 0;
                mSnr = 0;
            }
        }
    }

    /**
     * Like startCollectInfo, this collapses pending stop requests into one.
     */
    public void stopCollectInfo() {
        if (mHandler != null) {
            if (mHandler.hasMessages(MSG_STOP_THERMALINFO_COLLECTOR)) {
                mHandler.removeMessages(MSG_STOP_THERMALINFO_COLLECTOR);
            }
            mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_THERMALINFO_COLLECTOR));
        }
    }

    /**
     * Unregisters the receivers and foreground listener, lets queued messages finish through
     * quitSafely, and clears mHandler so that the public entry points which check it return early
     * from then on.
     */
    public void onDestroy() {
        try {
            synchronized (mLock) {
                unRegisterScreenChanged();
                unregisterWifiChanged();
                unregisterForgroundInfoChanged();
            }
            if (mThread != null) {
                mThread.quitSafely();
                mThread = null;
            }
            mHandler = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The value is kept until the next call or the next start or stop, and is reported for any app
     * other than the launcher.
     */
    public void setCurrentFPS(int value) {
        mAppFps = value;
    }
}
