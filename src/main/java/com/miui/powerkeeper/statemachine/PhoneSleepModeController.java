/*
 * Drives a nightly sleep mode for the phone: inside a configurable hour window it watches screen,
 * charging, step, light, GPS and hotspot signals. Once the device has stayed screen-off and still
 * long enough, it turns off radios and wake features, and it restores them when the user wakes the
 * device or day begins. Alarms and system events are funnelled into SleepHandler on the
 * state-machine thread, which moves the current slot of SleepState through in-night, monitoring,
 * asleep and awake. SleepState also records which settings were changed, and that record is
 * persisted as JSON so a restart during sleep can still undo them.
 */
package com.miui.powerkeeper.statemachine;

import android.annotation.NonNull;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ReflectUtil;
import android.net.IMiuiNetworkManager;
import android.net.Uri;
import android.net.wifi.SoftApInfo;
import android.net.wifi.WifiClient;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerExecutor;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.MiuiSettings;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.LocalLog;
import android.util.Log;
import android.util.Slog;

import cloud.CloudConfigKeys;
import cloud.CloudObserver;

import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.active.ActiveController;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.controller.AlarmController;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.CommonAdapter;
import com.miui.powerkeeper.utils.InternationalAdapter;
import com.miui.powerkeeper.utils.NetUtils;
import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.powerkeeper.utils.PowerLog;
import com.miui.powerkeeper.utils.Utils;
import com.miui.powerkeeper.utils.WifiApAdapter;
import com.miui.whetstone.AlarmPolicy;
import com.miui.whetstone.WhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import miui.os.Build;
import miui.process.ProcessConfig;
import miui.process.ProcessManager;
import miui.process.RunningProcessInfo;
import miui.telephony.TelephonyManagerEx;
import miui.util.HardwareInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance is built, through init, and almost all of its work is driven by SleepHandler
 * messages; setSleepModeSwitch and sUserCloseSleepModeByUIButton, used below, belong to the parent
 * SleepModeControllerNew.
 */
public class PhoneSleepModeController extends SleepModeControllerNew {
    private static final String TAG = "power.sleep";

    public static final String FUNC_SLEEP_REBOOT = "sleep_reboot";

    /**
     * Turning on the power.sleep.time log tag shrinks most timers below to about one minute,
     * raises the default slot count to 50 and turns debug logging on as well, so a whole night
     * cycle can be run in minutes.
     */
    private static final boolean DBG_COMPRESS_TIME = Log.isLoggable("power.sleep.time", Log.DEBUG);
    private static final boolean DBG_SLEEP = DBG_COMPRESS_TIME || Log.isLoggable(TAG, Log.DEBUG);
    private static String KEY_RESOURCE_STATE = "key_sleep_state";
    private static String KEY_SLEEP_REBOOT_TIME = "sleep_reboot_time";

    private static final String ACTION_SCREEN_OFF_TIMEOUT = "com.miui.powerkeeper.screen_off_timeout";
    PendingIntent mScreeenOffPi;
    private static final String ACTION_CHECK_STATIONARY = "com.miui.powerkeeper.check_stationary";
    PendingIntent mCheckStationaryPi;
    private static final String ACTION_ENTER_NIGHT = "com.miui.powerkeeper.enter_night";
    private static final String ACTION_ENTER_DAY = "com.miui.powerkeeper.enter_day";
    private static final String SLEEP_MODE_OFF_BROADCAST = "com.miui.powerkeeper.SLEEP_MODE_OFF_REASON";
    /**
     * Reason codes are single bits, so several can be OR-ed into one failedReason or quitReason
     * entry, and reasonToString prints any mix: REASON_CHARGING | REASON_SCREEN_ON (0x6) gives
     * "charging,screen_on". The lower bits say why sleep failed or ended, and the ones from bit 16
     * up are triggers and teardown causes passed to the start, reset and cancel helpers.
     */
    private final int REASON_PRESS_POWER_KEY  = 1;
    private final int REASON_CHARGING  = 1 << 1;
    private final int REASON_SCREEN_ON  = 1 << 2;
    private final int REASON_USER_PRESENT  = 1 << 3;
    private final int REASON_ENTER_DAY = 1 << 4;
    private final int REASON_DESK_CLOCK_REQUEST = 1 << 5;
    private final int REASON_USER_SWITCH_OFF = 1 << 6;
    private final int REASON_CLOUD_SWITCH_OFF = 1 << 7;
    private final int REASON_LIGHT_LUX = 1 << 8;
    private final int REASON_BACKUP_RESTORE = 1 << 9;
    private final int REASON_STEP_NOT_STATIONARY = 1 << 10;
    private final int REASON_GPS_NOT_STATIONARY = 1 << 11;
    private final int REASON_WIFI_HOTSPOT_CONNECTED = 1 << 12;
    private final int REASON_USER_SWITCH_ON = 1 << 16;
    private final int REASON_CLOUD_SWITCH_ON = 1 << 17;
    private final int REASON_DISPOSE = 1 << 18;
    private final int REASON_SCREEN_OFF = 1 << 19;
    private final int REASON_ENTER_NIGHT = 1 << 20;
    private final int REASON_UNCHARGING = 1 << 21;
    private final int REASON_SCREEN_OFF_TIME_OUT = 1 << 22;
    private final int REASON_CHECK_STATIONARY_TIME_OUT = 1 << 23;
    private final int REASON_POWERKEEPER_RESTART = 1 << 24;
    private final int REASON_EXCEED_MAX_TIMES = 1 << 25;
    /**
     * Bits OR-ed into the rejectReason that toJson reports for a night when monitoring was blocked
     * by a switch or by foreign SIM cards or networks.
     */
    private final int REJECT_REASON_USER_CLOSE = 1;
    private final int REJECT_REASON_CLOUD_CLOSE = 1 << 1;
    private final int REJECT_REASON_FOREIGN_NETWORK = 1 << 2;
    private final int REJECT_REASON_ONE_FOREIGN_SIM = 1 << 3;
    private final int REJECT_REASON_TWO_FOREIGN_SIM = 1 << 4;
    /**
     * Per-slot lifecycle kept in SleepState.state: a slot goes from DEFAULT to IN_NIGHT, then to
     * MONITORING while waiting for a quiet device, to ASLEEP while settings are switched off, and
     * to AWAKE once they are restored. When the constructor reads the state back from storage, it
     * acts only on STATE_ASLEEP.
     */
    private final int STATE_DEFAULT  = 0;
    private final int STATE_IN_NIGHT  = 1;
    private final int STATE_MONITORING  = 2;
    private final int STATE_ASLEEP  = 3;
    private final int STATE_AWAKE  = 4;
    /**
     * Screen-off wait before stillness checks start, indexed by getIndex(): 30 minutes in most
     * hours, 15 at 01 and 05, 10 at 02 and 5 at 03 and 04. A screen turned off at 02:40, for
     * example, waits 10 minutes. startListenDeviceStateIfNeeded always uses entry 0.
     */
    private static final int CHECK_SCREEN_OFF_DURATION[] = DBG_COMPRESS_TIME ? new int[] {60 * 1000, 60 * 1000, 60 * 1000, 60 * 1000} :
                new int[] {30 * 60 * 1000, 15 * 60 * 1000, 10 * 60 * 1000, 5 * 60 * 1000};
    /**
     * startDayClockTimer adds a random delay of up to this length to the morning alarm, so the
     * exit from sleep falls somewhere in the half hour after END_TIME.
     */
    private static final int RANDOM_DURATION = DBG_COMPRESS_TIME ? 60 * 1000 : 30 * 60 * 1000;
    /**
     * Interval of the check-stationary alarm; a failed MSG_SLEEP_CHECK re-arms it, so checks
     * repeat every 10 minutes for as long as the device stays restless.
     */
    private static final int CHECK_STATIONARY_DURATION = DBG_COMPRESS_TIME ? 60 * 1000 : 10 * 60 * 1000;
    private static final int GPS_TIME_THRESHOLD = 5;
    /**
     * resetThreshold falls back to these defaults when the cloud parameter string is missing,
     * unparsable or out of range. The stationary threshold is in seconds (540 s) and is compared
     * with second-based timestamps; begin and end are hours of the day, and 07 is an octal literal
     * equal to 7.
     */
    private static final int DEFAULT_SLEEP_MAX_TIMES = DBG_COMPRESS_TIME ? 50 : 2;
    private static final int DEFAULT_STATIONARY_TIME_THRESHOLD = DBG_COMPRESS_TIME ? 60 : 9 * 60;
    private static final int DEFAULT_SLEEP_LIGHT_LUX_THRESHOLD = 5;
    private static final int DEFAULT_SLEEP_BEGIN_TIME = 23;
    private static final int DEFAULT_SLEEP_END_TIME = 07;

    /**
     * These message codes share one switch with the EventsAggregator COMMON_MSG_* codes, so they
     * must not collide. MSG_SLEEP_CLOSE_WIFIAP must stay exactly one above MSG_SLEEP_CLOSE_GPS,
     * because the GPS step schedules msg.what + 1.
     */
    private static final int MSG_ENTER_NIGHT = 6;
    private static final int MSG_ENTER_DAY = 7;
    private static final int MSG_SCREEN_OFF_TIMEOUT = 8;
    private static final int MSG_SLEEP_CHECK = 9;
    private static final int MSG_DESK_CLOCK_REQUEST_QUIT = 10;
    private static final int MSG_SLEEP_CLOSE_GPS = 11;
    private static final int MSG_SLEEP_CLOSE_WIFIAP = 12;

    /**
     * Milliseconds each short wake lock is held at most; the lock is acquired with a timeout, so
     * it releases itself even if the explicit release is never reached.
     */
    private static final int WAKELOCK_DEFAULT_TIMEOUT = 200;
    /**
     * Volatile so that the double-checked locking in init hands other threads a fully built
     * instance.
     */
    private static volatile PhoneSleepModeController sInstance;
    private ClockReceiver mClockReceiver;
    private SleepState mSleepState;
    private Context mContext;
    private Sensor mStepDetector;
    private Sensor mLightSensor;
    private CheckStationaryReceiver mCheckStationaryReceiver;
    private TelephonyCallback mServiceStateListener;
    private SensorListener mSensorEventListener;
    private BluetoothStartReceiver mBluetoothStartReceiver;
    private SleepHandler mHandler;
    /**
     * Static because the static HotsSpotSoftApCallback writes it; it holds the last reported
     * hotspot client count, and MSG_SLEEP_CHECK treats any value above zero as a reason not to
     * sleep.
     */
    private static int mNumConnectedDevices = 0;
    private RequestWakeReceiver mRequestWakeReceiver;
    private SleepSwitchObserver mSleepSwitchObserver;
    /**
     * True between a Bluetooth OPP transfer start broadcast and its end broadcast;
     * isBlueToothConnected then reports a connection, so applySleepConfig leaves Bluetooth on.
     */
    private boolean oppState = false;
    /**
     * Cloud-driven flags from the bug-apps config: the first decides whether the sleep-mode switch
     * may stay on while earthquake warning is enabled, and the second whether alarms are still
     * restricted in that case.
     */
    public boolean sSleepModeForEarthquakeWarnFlag = true;
    public boolean mControlAlarmEw = true;
    public static final String SLEEP_MODE_PARAMS = "sleep_mode_cloud_params";
    public static final String SLEEP_MODE_PARAMS2 = "sleep_mode_cloud_params2";
    public static final String FUCSWITCH = "fucSwitch";
    public static final String USER_CLOSE_SLEEP_MODE_BY_BUTTON = "userCloseSleepModeByUIButton";
    /**
     * Ring buffer of recent events, written by logWithsLocal and printed by dump; debug builds
     * keep 128 entries instead of 64.
     */
    private LocalLog mLocalLog = new LocalLog(DBG_SLEEP ? 128 : 64);
    private String mGpsPkg = null;
    private int mGpsStartTime = 0;
    /**
     * Set on MSG_ENTER_DAY and cleared on MSG_ENTER_NIGHT; a MSG_SLEEP_CHECK that arrives after
     * day began sees it and does not apply sleep settings.
     */
    private boolean isReceiverEnterDay = false;
    /**
     * Makes the satellite check in MSG_SLEEP_CHECK run once per night; both the day and the night
     * transitions clear it.
     */
    private boolean isStopSatellite = false;
    /**
     * Toggled by the dump option -fs; while true, a sleep check that finds reasons still goes on
     * to sleep.
     */
    private boolean mForceSleep = false;
    /**
     * Set when the screen-off timeout fires so hotspot clients can be counted, and cleared
     * together with its callback once sleep starts or the screen turns on.
     */
    private WifiManager mWifiManager;
    private HotsSpotSoftApCallback mHotsSpotSoftApCallback;
    /**
     * Created each night, and only when the FUNC_SLEEP_REBOOT setting is true; it is armed when
     * sleep starts, cancelled when sleep ends and disposed on day entry.
     */
    private CheckSleepPower mCheckSleepPower;
    private boolean mBugAppClearSwitch;
    /**
     * Notified from broadcastSleepState, with true on sleep entry and false on exit; the list is a
     * plain ArrayList with no locking.
     */
    private List<PowerKeeperInterface.SleepModeListener> listeners = new ArrayList<PowerKeeperInterface.SleepModeListener>();

    /**
     * Construction order matters. Cloud values are loaded before SleepState, whose constructor
     * reads cloud thresholds. The handler exists before any receiver or observer that posts to it.
     * The persisted state is read before the first MSG_ENTER_NIGHT is queued, so a sleep cut short
     * by a restart is undone before a new night starts.
     */
    private PhoneSleepModeController(Context context) {
        // Starts from the built-in network allow list; initCloudConfig may then replace it with
        // the stored setting or the cloud value.
        this.mNetworkAllowApps = InternationalAdapter.sNetworkAllowApps;
        mContext = context;
        getSleepModeCloudFromNewCloud();
        initCloudConfig();
        CloudObserver.getInstance().registerObserver(CloudConfigKeys.SLEEP_MODE, new SleepModeCloudParamsObserver());
        mSleepState = new SleepState();
        // All handler cases run one after another on the power state machine thread. The sensor
        // listener is registered without a handler, however, and writes its SleepState fields from
        // its own thread.
        mHandler = new SleepHandler(PowerStateMachineService.getThread().getLooper());
        mClockReceiver = new ClockReceiver();
        // The private clock actions are registered unexported, and the Bluetooth OPP broadcasts,
        // which come from another app, are registered exported; both filters feed the same
        // ClockReceiver.
        IntentFilter intentFilter = new IntentFilter(ACTION_ENTER_NIGHT);
        intentFilter.addAction(ACTION_ENTER_DAY);
        mContext.registerReceiver(mClockReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        IntentFilter oppIntentFilter = new IntentFilter(ACTION_BLUETOOTH_OPP_INBOUND_START);
        oppIntentFilter.addAction(ACTION_BLUETOOTH_OPP_INBOUND_END);
        oppIntentFilter.addAction(ACTION_BLUETOOTH_OPP_OUTBOUND_START);
        oppIntentFilter.addAction(ACTION_BLUETOOTH_OPP_OUTBOUND_END);
        mContext.registerReceiver(mClockReceiver, oppIntentFilter, Context.RECEIVER_EXPORTED);
        // A persisted STATE_ASLEEP means the process stopped while sleep settings were in force.
        // They are restored at once from the persisted previous and restore bits, and reset()
        // clears those bits before saving, so the next start does not restore again.
        readFromDb(mSleepState);

        if (mSleepState.state[0] == STATE_ASLEEP) {
            restoreSleepConfig(mSleepState);
            writeToDb(mSleepState.reset());
        }
        mContext.registerReceiver(new DumpTheReasonOfSleepModeOff(), new IntentFilter(SLEEP_MODE_OFF_BROADCAST), Context.RECEIVER_EXPORTED);
        // arg1 carries the start reason, which is used only for logging; the message decides
        // whether it is now night and either begins monitoring or schedules the night alarm.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ENTER_NIGHT, REASON_POWERKEEPER_RESTART, -1));
        ContentResolver resolver = mContext.getContentResolver();
        // Follows the secure switch setting and turns each change into a setSleepModeSwitch call
        // through SleepModeSwitchObserver.
        resolver.registerContentObserver(Settings.Secure.getUriFor(SETTINGS_SLEEP_MODE_SWITCH_ATTR),
                false, new SleepModeSwitchObserver(mHandler));

        // The bug-app clear switch is read once here, and the observer registered on the line
        // above keeps it current.
        CloudObserver.getInstance().registerObserver(CloudConfigKeys.BUG_APPS_CLEAR, new PhoneSleepModeController.BugAppsClearSwitchCloudObserver());
        mBugAppClearSwitch = getCloudSwitchOfBugAppsClear();
    }

    /**
     * Static accessor that returns the context of a given instance, for code that holds only a
     * controller reference.
     */
    static Context accessContext(PhoneSleepModeController controller) {
        return controller.mContext;
    }

    /**
     * Returns null rather than an instance when the feature is hidden or the memory total, divided
     * by 1024^3 and truncated, is below 3, so callers must handle null; a total that comes to 2.9
     * becomes 2 and is rejected. The instance is created once under the class lock, and later
     * calls return it and ignore their context argument.
     */
    public static PhoneSleepModeController init(Context context) {
        if(!Utils.isSleepModeViewVisable(true)){
            if(DBG_SLEEP)
                Slog.d(TAG, "init return for not in regison china");
            return null;
        }
        long sizeGb = HardwareInfo.getTotalPhysicalMemory() / (1024 * 1024 * 1024);
        if (sizeGb < 3) {
            if (DBG_SLEEP) {
                Slog.d(TAG, "init return for sizeGb = " + sizeGb);
            }
            return null;
        }
        if (sInstance == null) {
            synchronized (PhoneSleepModeController.class) {
                if (sInstance == null) {
                    sInstance = new PhoneSleepModeController(context);
                }
            }
        }
        return sInstance;
    }

    /**
     * Tears down everything that is registered, including the clock alarms, the clock receiver and
     * the wake receiver, through the REASON_DISPOSE tier of unregisterAll.
     */
    @Override
    public void dispose() {
        unregisterAll(REASON_DISPOSE);
    }

    /**
     * Reads the static singleton rather than this instance, and returns true only while its
     * current slot is STATE_ASLEEP; it returns false before init has built an instance.
     */
    @Override
    public boolean isInSleep() {
        PhoneSleepModeController instance = sInstance;
        if (instance == null) return false;
        return instance.mSleepState.state[instance.mSleepState.index] == STATE_ASLEEP;
    }

    /**
     * Switches the global feature status to "sleep" on entry and back on exit. On entry the
     * earlier status is stored in SleepState and persisted right after the switch, so a restart
     * can still put it back. On exit the stored value is replaced by "sleep" and persisted before
     * the old status is written back. An empty current status aborts without changing anything.
     */
    public void setSleepModeStatus(Context context, boolean enable) {
        String oldFeatureStatus = getHideMode(context);
        if (TextUtils.isEmpty(oldFeatureStatus)) {
            Log.e(TAG, "hide mode status null");
            return;
        }
        if (enable) {
            setHideMode(context, "sleep");
            mSleepState.oldFeatureStatus = oldFeatureStatus;
            writeToDb(mSleepState);
        } else {
            String status = mSleepState.oldFeatureStatus;
            mSleepState.oldFeatureStatus = "sleep";
            writeToDb(mSleepState);
            setHideMode(context, status);
        }
    }

    /**
     * Reads the current user feature status string; when it is empty, setSleepModeStatus does
     * nothing.
     */
    private static String getHideMode(Context context) {
        return GlobalFeatureConfigureHelper.getUserConfigure(context);
    }

    /**
     * Writes the status through a bundle under the userConfigureStatus key.
     */
    private static void setHideMode(Context context, String status) {
        Bundle bundle = new Bundle();
        bundle.putString("userConfigureStatus", status);
        GlobalFeatureConfigureHelper.updateGlobalConfigure(context, bundle);
    }

    /**
     * Broadcasts the reason the sleep mode was turned off; DumpTheReasonOfSleepModeOff in this
     * class receives it and only logs it.
     */
    public static void sendBroadcastOfSleepModeOff(String reason) {
        Intent intent = new Intent(SLEEP_MODE_OFF_BROADCAST);
        intent.putExtra("offReason", reason);
        PowerKeeperApplication.getAppContext().sendBroadcast(intent);
    }

    /**
     * Resolves the network allow list with this precedence: cloud value, then stored setting, then
     * built-in default. The alarm flag is taken from the cloud only when that config is available.
     */
    private void initCloudConfig() {
        CloudObserver observer = CloudObserver.getInstance();
        mNetworkAllowApps = SimpleSettings.Misc.getString(mContext, "sleep_mode_network_white_apps", InternationalAdapter.sNetworkAllowApps);
        if (observer.isConfigAvailable(CloudConfigKeys.BUG_APPS_CLEAR)) {
            JSONObject jSONObject = observer.getConfig(CloudConfigKeys.BUG_APPS_CLEAR);
            if (jSONObject != null) {
                mNetworkAllowApps = jSONObject.optString("networkAllowApps", SimpleSettings.Misc.getString(mContext, "sleep_mode_network_white_apps", InternationalAdapter.sNetworkAllowApps));
                mControlAlarmEw = jSONObject.optBoolean("controlalarmEw", true);
            }
        }
    }

    /**
     * Copies the sleep-mode cloud config into local settings at startup;
     * SleepModeCloudParamsObserver does the same on later changes.
     */
    private void getSleepModeCloudFromNewCloud() {
        CloudObserver observer = CloudObserver.getInstance();
        if (observer.isConfigAvailable(CloudConfigKeys.SLEEP_MODE)) {
            JSONObject jSONObject = CloudObserver.getInstance().getConfig(CloudConfigKeys.SLEEP_MODE);
            if (jSONObject != null) {
                putCloudDataToDB(jSONObject);
            }
        }
    }

    /**
     * Duplicates are not filtered, so a listener added twice is notified twice; null is ignored.
     */
    @Override
    public void registerSleepListener(PowerKeeperInterface.SleepModeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice needs two
     * calls.
     */
    @Override
    public void unregisterSleepListener(PowerKeeperInterface.SleepModeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Stores the last GPS stop time, in seconds, which MSG_SLEEP_CHECK compares with the current
     * boot-second count.
     */
    public void updateSleepStateGpsStopTime(int timestamp) {
        Slog.d(TAG, " updateSleepStateGpsStopTime = " + timestamp);
        mSleepState.gpsStopTime = timestamp;
    }


    /**
     * Applies cloud updates to the bug-app, earthquake and network-allow flags, then sets the
     * sleep-mode switch. The switch goes off when the cloud disallows sleep mode alongside
     * earthquake warning and the user has that warning on; otherwise it follows whether the user
     * closed it from the UI. A null config only resets the bug-app switch to false.
     */
    private class BugAppsClearSwitchCloudObserver implements CloudObserver.CloudChangeCallback {
        @Override
        public void onChanged(JSONObject jSONObject) {
            PhoneSleepModeController.this.mBugAppClearSwitch = false;
            if (jSONObject != null) {
                PhoneSleepModeController.this.mBugAppClearSwitch = jSONObject.optBoolean("bugAppsClearSwitch", false);
                PhoneSleepModeController.this.sSleepModeForEarthquakeWarnFlag = jSONObject.optBoolean("sleepModeforEW", true);
                PhoneSleepModeController.this.mControlAlarmEw = jSONObject.optBoolean("controlalarmEw", true);
                PhoneSleepModeController.this.mNetworkAllowApps = jSONObject.optString("networkAllowApps",
                        SimpleSettings.Misc.getString(PhoneSleepModeController.this.mContext, "sleep_mode_network_white_apps", InternationalAdapter.sNetworkAllowApps));
                Log.d(PhoneSleepModeController.TAG, "Bug Apps Clear Switch CloudObserver changed : " + PhoneSleepModeController.this.mBugAppClearSwitch
                        + ", sSleepModeForEarthquakeWarnFlag is " + PhoneSleepModeController.this.sSleepModeForEarthquakeWarnFlag
                        + ", mNetworkAllowApps is " + PhoneSleepModeController.this.mNetworkAllowApps);
                int earthquakeWarningFlag = Settings.Secure.getIntForUser(
                        ContextHelper.getContentResolverForUser(PhoneSleepModeController.this.mContext, UserHandle.OWNER),
                        "key_open_earthquake_warning", 0, UserHandle.USER_OWNER);
                PhoneSleepModeController.this.logWithsLocal("earthquakeWarningFlag is " + earthquakeWarningFlag + ", sSleepModeForEarthquakeWarnFlag is " +
                        PhoneSleepModeController.this.sSleepModeForEarthquakeWarnFlag + "network apps is " + PhoneSleepModeController.this.mNetworkAllowApps);
                if (!PhoneSleepModeController.this.sSleepModeForEarthquakeWarnFlag && earthquakeWarningFlag == 1) {
                    SleepModeControllerNew.setSleepModeSwitch(false, 4);
                } else if (!SleepModeControllerNew.sUserCloseSleepModeByUIButton) {
                    SleepModeControllerNew.setSleepModeSwitch(true, 4);
                } else {
                    SleepModeControllerNew.setSleepModeSwitch(false, 4);
                }
            }
        }
    }

    /**
     * Reads the cloud value afresh on each call and defaults to true when the config is
     * unavailable or null.
     */
    @Override
    public boolean getSleepModeForEarthquakeWarnFlag() {
        CloudObserver observer = CloudObserver.getInstance();
        boolean sleepModeFuncSwitch = true;
        if (observer.isConfigAvailable(CloudConfigKeys.BUG_APPS_CLEAR)) {
            JSONObject jSONObject = observer.getConfig(CloudConfigKeys.BUG_APPS_CLEAR);
            if (jSONObject != null) {
                sleepModeFuncSwitch = jSONObject.optBoolean("sleepModeforEW", true);
                Log.d(TAG, "getSleepModeForEarthquakeWarnFlag functionSwitch is " + sleepModeFuncSwitch);
            }
        }
        return sleepModeFuncSwitch;
    }

    /**
     * Returns the bug-app clear switch, which is false when the cloud config is unavailable, and
     * as a side effect refreshes sSleepModeForEarthquakeWarnFlag.
     */
    private boolean getCloudSwitchOfBugAppsClear() {
        CloudObserver observer = CloudObserver.getInstance();
        JSONObject jSONObject = observer.getConfig(CloudConfigKeys.BUG_APPS_CLEAR);
        sSleepModeForEarthquakeWarnFlag = getSleepModeForEarthquakeWarnFlag();
        boolean isCloudWorked = observer.isConfigAvailable(CloudConfigKeys.BUG_APPS_CLEAR);
        boolean bugAppsClearSwitch = false;
        if (isCloudWorked && jSONObject != null) {
            bugAppsClearSwitch = jSONObject.optBoolean("bugAppsClearSwitch", false);
            Log.d(TAG, "the cloud data of bug app Clear is " + bugAppsClearSwitch
                    + ", sSleepModeForEarthquakeWarnFlag is " + sSleepModeForEarthquakeWarnFlag);
        }
        return bugAppsClearSwitch;
    }

    /**
     * Keeps local settings in step with the sleep-mode cloud config; null payloads are ignored.
     */
    class SleepModeCloudParamsObserver implements CloudObserver.CloudChangeCallback {
        @Override
        public void onChanged(JSONObject jSONObject) {
            if (jSONObject != null) {
                putCloudDataToDB(jSONObject);
            }
        }
    }

    /**
     * Stores the function switch (default true) and both parameter strings; an empty parameter
     * deletes its key, so stale values do not survive. Writing sleep_mode_cloud also fires
     * SleepSwitchObserver when it is registered, which may quit or start monitoring.
     */
    private void putCloudDataToDB(JSONObject jSONObject) {
        boolean fucSwitch = jSONObject.optBoolean(FUCSWITCH, true);
        SimpleSettings.Misc.putBoolean(mContext, "sleep_mode_cloud", fucSwitch);

        String sleepModeParams = jSONObject.optString("param");
        if (!TextUtils.isEmpty(sleepModeParams)) {
            SimpleSettings.Misc.putString(mContext, SLEEP_MODE_PARAMS, sleepModeParams);
        } else {
            SimpleSettings.Misc.delete(mContext, SLEEP_MODE_PARAMS);
        }
        String sleepModeParams2 = jSONObject.optString("param2");
        if (!TextUtils.isEmpty(sleepModeParams2)) {
            SimpleSettings.Misc.putString(mContext, SLEEP_MODE_PARAMS2, sleepModeParams2);
        } else {
            SimpleSettings.Misc.delete(mContext, SLEEP_MODE_PARAMS2);
        }
        if (DBG_SLEEP) {
            Log.d(TAG, "cloud Data => " + fucSwitch + " - "
                    + sleepModeParams
                    + " - "
                    + sleepModeParams2);
        }
    }

    /**
     * Compares the region property without regard to case; when the property is unset it counts as
     * "IN".
     */
    private boolean isCheckRegion(String str) {
        String regionSwitch = SystemProperties.get("ro.miui.region", "IN");
        return regionSwitch.equalsIgnoreCase(str);
    }

    /**
     * Defaults to enabled when the setting is absent.
     */
    private boolean isSleepModeCloudEnabled() {
        return SimpleSettings.Misc.getBooleanForUser(mContext, "sleep_mode_cloud", true, 0);
    }

    @Override
    public void logWithsLocal(String format) {
        Slog.i(TAG, format);
        mLocalLog.log(format);
    }

    /**
     * Maps state 1 to an "entering sleep" notification and any other value to false; callers pass
     * 1 for entry and for failed checks, and 2 for exit.
     */
    private void notifySleepState(int state, String reason) {
        Log.i(TAG, "notifySleepState state=" + state + ", reason=" + reason);
        EventsAggregator.getInstance(mContext).notifySleepStateListeners(state == 1, reason);
    }

    /**
     * Maps the current hour to an index into CHECK_SCREEN_OFF_DURATION, so the screen-off wait
     * gets shorter towards the middle of the night: 01 and 05 give 1, 02 gives 2, 03 and 04 give
     * 3, and every other hour gives 0.
     */
    private int getIndex() {
        int ret = 0;
        Calendar cl = Calendar.getInstance();
        int curHour = cl.get(Calendar.HOUR_OF_DAY);
        switch (curHour) {
            case 1:
            case 5:
                ret = 1;
                break;
            case 2:
                ret = 2;
                break;
            case 3:
            case 4:
                ret = 3;
                break;
            default: break;
        }
        return ret;
    }

    /**
     * When BEGIN_TIME is after noon the window wraps past midnight; otherwise it lies within one
     * day. In both cases it ends one hour before END_TIME. With the defaults 23 and 7, the hours
     * 23 and 0 to 5 return true and 06 returns false.
     */
    private boolean hasTimeToSleep() {
        boolean ret;

        Calendar cl = Calendar.getInstance();
        int curHour = cl.get(Calendar.HOUR_OF_DAY);
        if (mSleepState.BEGIN_TIME > 12) {
            ret = curHour >= mSleepState.BEGIN_TIME || curHour < mSleepState.END_TIME - 1;
        } else {
            ret = curHour >= mSleepState.BEGIN_TIME && curHour < mSleepState.END_TIME - 1;
        }

        if (DBG_SLEEP) {
            Slog.d(TAG, "hasTimeToSleep curHour=" + curHour + " ret=" + ret);
        }
        return ret;
    }

    /**
     * For each SIM slot, counts SIM operators whose numeric code does not start with 460 and, for
     * slots with a SIM, registered networks that do not. Non-zero counts block monitoring for the
     * night and show up in toJson. International builds skip the check, and reset() zeroes the
     * counters each night.
     */
    private void checkChineseUser() {
        if (Build.IS_INTERNATIONAL_BUILD) {
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int simNumbers = telephonyManager.getPhoneCount();
        for (int i = 0; i < simNumbers; i++) {
            String simOperator = telephonyManager.getSimOperatorNumericForPhone(i);
            if (!simOperator.isEmpty()) {
                if (!simOperator.startsWith("460")) {
                    mSleepState.foreignSim++;
                }
                String networkOperator = telephonyManager.getNetworkOperatorForPhone(i);
                if (!networkOperator.isEmpty()) {
                    if (!networkOperator.startsWith("460")) {
                        mSleepState.foreignNet++;
                    }
                }
            }
        }
    }

    /**
     * Turns the two alarm broadcasts into handler messages, so the checks run on the handler
     * thread.
     */
    private class CheckStationaryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if (ACTION_SCREEN_OFF_TIMEOUT.equals(action)) {
                logWithsLocal("receive ACTION_SCREEN_OFF_TIMEOUT");
                mHandler.sendEmptyMessage(MSG_SCREEN_OFF_TIMEOUT);
            } else if (ACTION_CHECK_STATIONARY.equals(action)) {
                logWithsLocal("receive ACTION_CHECK_STATIONARY");
                mHandler.sendEmptyMessage(MSG_SLEEP_CHECK);
            }
        }
    }

    /**
     * Registered after restoreSleepConfig re-enables Bluetooth. When the adapter reports on
     * between 23:00 and 05:00 and the restricte setting is 1, it sends the restrict-state
     * broadcast and unregisters itself; otherwise it stays registered and waits for the next state
     * change.
     */
    private class BluetoothStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                Calendar cl = Calendar.getInstance();
                int curHour = cl.get(Calendar.HOUR_OF_DAY);
                BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService("bluetooth")).getAdapter();
                boolean isOn = adapter.isEnabled();
                if (DBG_SLEEP) {
                    Log.d(TAG, "bluetooth state is BluetoothAdapter.STATE_ON = " + isOn);
                }
                int currentState = Settings.Global.getInt(mContext.getContentResolver(), "enable_bluetooth_restricte", 0);
                if ((curHour >= 23 || curHour < 5) && isOn && currentState == 1) {
                    sendRestrictStateChanged(mContext, 12, 10, true);
                    if (DBG_SLEEP) {
                        Log.d(TAG, "the bt state is halfOn and hour of day = " + curHour);
                    }
                    unregisterBluetoothStartReceiver();
                }
            }
        }
    }

    /**
     * Repeated calls do nothing. Both switches are snapshotted at registration, so onChange can
     * tell a real flip from a repeated notification.
     */
    private void registerSleepSwitchObserver() {
        if (mSleepSwitchObserver != null) return;
        if (DBG_SLEEP) Slog.d(TAG, "registerSleepSwitchObserver");
        ContentResolver cr = ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM);
        mSleepSwitchObserver = new SleepSwitchObserver(mHandler);
        mSleepState.isUserOff = !Utils.isSleepModeEnabled(mContext);
        mSleepState.isCloudOff = !isSleepModeCloudEnabled();
        cr.registerContentObserver(SimpleSettings.Misc.getUriFor(
                "sleep_mode_user"), false, mSleepSwitchObserver);
        cr.registerContentObserver(SimpleSettings.Misc.getUriFor(
                "sleep_mode_cloud"), false, mSleepSwitchObserver);
    }

    private class SleepSwitchObserver extends ContentObserver {
        public SleepSwitchObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String key = uri.getLastPathSegment();
            if ("sleep_mode_user".equals(key)) {
                // isUserOff normally equals the opposite of the enabled setting, so equality with
                // it means the setting flipped. For example, with isUserOff false and the user
                // disabling the switch, enabled is false, so the flag becomes true and sleep is
                // quit; a repeated notification then finds the two consistent and returns.
                if (mSleepState.isUserOff != Utils.isSleepModeEnabled(mContext)) return;
                mSleepState.isUserOff = !mSleepState.isUserOff;
                if (DBG_SLEEP) Slog.d(TAG, "onChange isUserOff=" + mSleepState.isUserOff);
                if (mSleepState.isUserOff) {
                    tryToQuitSleep(REASON_USER_SWITCH_OFF);
                } else if (hasTimeToSleep()) {
                    startListenDeviceStateIfNeeded(REASON_USER_SWITCH_ON);
                }
            } else if ("sleep_mode_cloud".equals(key)) {
                // Same flip test for the cloud switch; turning it back on restarts monitoring only
                // inside the night window.
                if (mSleepState.isCloudOff != isSleepModeCloudEnabled()) return;
                mSleepState.isCloudOff = !mSleepState.isCloudOff;
                if (DBG_SLEEP) Slog.d(TAG, "onChange isCloudOff=" + mSleepState.isCloudOff);
                if (mSleepState.isCloudOff) {
                    tryToQuitSleep(REASON_CLOUD_SWITCH_OFF);
                } else if (hasTimeToSleep()) {
                    startListenDeviceStateIfNeeded(REASON_CLOUD_SWITCH_ON);
                }
            }
        }
    }


    /**
     * Registered on MSG_SCREEN_OFF_TIMEOUT; it keeps only the latest client count.
     */
    private static class HotsSpotSoftApCallback implements WifiManager.SoftApCallback {
        @Override
        public void onConnectedClientsChanged(@NonNull SoftApInfo info, @NonNull List<WifiClient> clients) {
            mNumConnectedDevices = clients.size();
        }
    }

    /**
     * Looks the sensors up lazily and shares one listener between them. Because lightLux is reset
     * to -1 and lightTime to 0, the first reading counts as a crossing only when it is above the
     * lux threshold. A dark first reading leaves lightTime at 0, so the darkness counts as lasting
     * since boot.
     */
    private void registerStepDetectorSensor() {
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mStepDetector == null) {
            mStepDetector = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR, false);
        }
        if (mLightSensor == null) {
            mLightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT, false);
        }
        if ((mStepDetector != null || mLightSensor != null) && mSensorEventListener == null) {
            mSensorEventListener = new SensorListener();
        }
        if (mStepDetector != null) {
            if (DBG_SLEEP) Slog.d(TAG, "registerStepDetectorSensor mStepDetector=" + mStepDetector);
            sensorManager.registerListener(mSensorEventListener, mStepDetector, SensorManager.SENSOR_DELAY_NORMAL);
        }
        if (mLightSensor != null) {
            if (DBG_SLEEP) Slog.d(TAG, "registerStepDetectorSensor mLightSensor=" + mLightSensor);
            mSleepState.lightLux = -1;
            mSleepState.lightTime = 0;
            sensorManager.registerListener(mSensorEventListener, mLightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private class SensorListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Step events store their time in whole seconds (nanoseconds divided by 10^9), so they
            // can be compared with elapsedRealtime()/1000 in MSG_SLEEP_CHECK.
            final int type = event.sensor.getType();
            if (type == Sensor.TYPE_STEP_DETECTOR) {
                if (event.values[0] == 1.0f) {
                    mSleepState.stepStopTime = (int) (event.timestamp / (1000 * 1000 * 1000));
                    if (DBG_SLEEP) Slog.d(TAG, "onSensorChanged");
                }
            } else if (type == Sensor.TYPE_LIGHT) {
                // Only crossings of the lux threshold move lightTime, so flicker that stays on one
                // side is ignored. With threshold 5, a reading of 3 followed by 4 is ignored,
                // while 4 followed by 20 records a crossing and restarts the stable-light timer.
                int prevLight = mSleepState.lightLux;
                mSleepState.lightLux = (int)event.values[0];
                //the prevLight and the currentLight should not less or bigger than the LIGHT_LUE_THRESHOLD at the same time
                if (prevLight > mSleepState.LIGHT_LUX_THRESHOLD && mSleepState.lightLux <= mSleepState.LIGHT_LUX_THRESHOLD
                        || prevLight <= mSleepState.LIGHT_LUX_THRESHOLD && mSleepState.lightLux > mSleepState.LIGHT_LUX_THRESHOLD) {
                    if (DBG_SLEEP) Slog.d(TAG, "onSensorChanged TYPE_LIGHT value0=" + event.values[0]);
                    mSleepState.lightTime = (int) (event.timestamp / (1000 * 1000 * 1000));
                } else {
                    if (DBG_SLEEP) Slog.d(TAG, "onSensorChanged TYPE_LIGHT ignore for shaking value0=" + event.values[0]);
                }
            }
        }
    }

    /**
     * Also clears the sensor references, so the next registration looks them up again; when there
     * is no listener, nothing was registered.
     */
    private void unregisterStepDetectorSensor() {
        if (mSensorEventListener == null) return;
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mStepDetector != null) {
            if (DBG_SLEEP) Slog.d(TAG, "unregisterStepDetectorSensor mStepDetector");
            sensorManager.unregisterListener(mSensorEventListener, mStepDetector);
            mStepDetector = null;
        }
        if (mLightSensor != null) {
            if (DBG_SLEEP) Slog.d(TAG, "unregisterStepDetectorSensor mLightSensor");
            sensorManager.unregisterListener(mSensorEventListener, mLightSensor);
            mLightSensor = null;
        }
        mSensorEventListener = null;
    }

    /**
     * Keeps one pending intent and cancels its alarm before re-arming, so at most one screen-off
     * timeout is pending. ELAPSED_REALTIME does not wake the device, so a timeout that falls due
     * while the device sleeps is delivered when it next wakes.
     */
    private void resetScreenOffAlarm(int reason, long delay) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (mScreeenOffPi == null) {
            Intent intent = new Intent(ACTION_SCREEN_OFF_TIMEOUT);
            mScreeenOffPi = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            logWithsLocal("resetScreenOffAlarm delay=" + delay
                    + "ms reason=" + reasonToString(reason));
        } else {
            alarmManager.cancel(mScreeenOffPi);
            logWithsLocal("resetScreenOffAlarm delay=" + delay
                    + "ms with cancel reason=" + reasonToString(reason));
        }
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + delay, mScreeenOffPi);
    }

    /**
     * Returns true only when an alarm had been armed; the pending intent is dropped, so the next
     * reset builds a new one.
     */
    private boolean cancelScreenOffAlarm(int reason) {
        if (mScreeenOffPi == null) return false;
        if (DBG_SLEEP) Slog.d(TAG, "cancelScreenOffAlarm reason=" + reasonToString(reason));
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mScreeenOffPi);
        mScreeenOffPi = null;
        return true;
    }

    /**
     * Same single-alarm pattern as resetScreenOffAlarm, but with the fixed
     * CHECK_STATIONARY_DURATION; the reason is only logged.
     */
    private void resetCheckStationaryAlarm(int reason) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (mCheckStationaryPi == null) {
            Intent intent = new Intent(ACTION_CHECK_STATIONARY);

            mCheckStationaryPi = PendingIntent.getBroadcast(mContext, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            if (DBG_SLEEP) Slog.d(TAG, "resetCheckStationaryAlarm reason=" + reasonToString(reason));
        } else {
            alarmManager.cancel(mCheckStationaryPi);
            if (DBG_SLEEP) Slog.d(TAG, "resetCheckStationaryAlarm with cancel reason=" + reasonToString(reason));
        }
        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + CHECK_STATIONARY_DURATION, mCheckStationaryPi);
    }

    /**
     * Returns whether a stationary alarm was armed before cancelling it.
     */
    private boolean cancelCheckStationaryAlarm(int reason) {
        if (mCheckStationaryPi == null) return false;
        if (DBG_SLEEP) Slog.d(TAG, "cancelCheckStationaryAlarm reason=" + reasonToString(reason));
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(mCheckStationaryPi);
        mCheckStationaryPi = null;
        return true;
    }

    /**
     * Receives wake requests from apps that hold the request-wake permission; only reason 1 acts,
     * through MSG_DESK_CLOCK_REQUEST_QUIT, and other values are only logged.
     */
    private class RequestWakeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            String action = intent.getAction();
            if ("com.miui.powerkeeper_request_wake".equals(action)) {
                int reason = intent.getIntExtra("reason", 0);
                logWithsLocal("receive ACTION_REQUEST_WAKE reason=" + reason);
                // reason 1 is a wake request from the desk clock
                if (reason == 1) {
                    mHandler.sendEmptyMessage(MSG_DESK_CLOCK_REQUEST_QUIT);
                }
            }
        }
    }

    /**
     * Registered when sleep is applied and removed when it is restored or on dispose; repeated
     * calls do nothing.
     */
    private void registerRequestWakeReceiver() {
        if (mRequestWakeReceiver != null) return;
        if (DBG_SLEEP) Slog.d(TAG, "registerRequestWakeReceiver");
        mRequestWakeReceiver = new RequestWakeReceiver();
        IntentFilter intentFilter = new IntentFilter("com.miui.powerkeeper_request_wake");
        mContext.registerReceiver(mRequestWakeReceiver, intentFilter,
                "com.miui.powerkeeper.permission.REQUEST_WAKE", null, Context.RECEIVER_EXPORTED);
    }

    private void unregisterRequestWakeReceiver() {
        if (mRequestWakeReceiver == null) return;
        if (DBG_SLEEP) Slog.d(TAG, "unregisterRequestWakeReceiver");
        mContext.unregisterReceiver(mRequestWakeReceiver);
        mRequestWakeReceiver = null;
    }

    private void unregisterCheckStationaryReceiver() {
        if (mCheckStationaryReceiver == null) return;
        if (DBG_SLEEP) Slog.d(TAG, "unregisterCheckStationaryReceiver");
        mContext.unregisterReceiver(mCheckStationaryReceiver);
        mCheckStationaryReceiver = null;
    }

    private void unregisterSleepSwitchObserver() {
        if (mSleepSwitchObserver == null) return;
        if (DBG_SLEEP) Slog.d(TAG, "unregisterSleepSwitchObserver");
        ContentResolver cr = ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM);
        cr.unregisterContentObserver(mSleepSwitchObserver);
        mSleepSwitchObserver = null;
    }

    private void unregisterBluetoothStartReceiver() {
        if (mBluetoothStartReceiver == null) return;
        if (DBG_SLEEP) Slog.d(TAG, "unregisterBluetoothStartReceiver");
        mContext.unregisterReceiver(mBluetoothStartReceiver);
        mBluetoothStartReceiver = null;
    }

    private void registerBluetoothStartReceiver() {
        if (mBluetoothStartReceiver != null) return;
        if (DBG_SLEEP) Slog.d(TAG, "registerBluetoothStartReceiver");
        mBluetoothStartReceiver = new BluetoothStartReceiver();
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mBluetoothStartReceiver, intentFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Registered when monitoring starts; the two actions are private to this app, so the receiver
     * is not exported.
     */
    private void registerCheckStationaryReceiver() {
        if (mCheckStationaryReceiver != null) return;
        if (DBG_SLEEP) Slog.d(TAG, "registerCheckStationaryReceiver");
        mCheckStationaryReceiver = new CheckStationaryReceiver();
        IntentFilter intentFilter = new IntentFilter(ACTION_SCREEN_OFF_TIMEOUT);
        intentFilter.addAction(ACTION_CHECK_STATIONARY);
        mContext.registerReceiver(mCheckStationaryReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Drops the four device-event registrations made by startListenDeviceStateIfNeeded; charging
     * events are handled separately by stopListenChargingState.
     */
    public void stopListenDeviceState(int stopReason) {
        if (DBG_SLEEP) Slog.d(TAG, "stopListenDeviceState stopReason=" + reasonToString(stopReason));
        PowerKeeperManager pm = PowerKeeperManager.getInstance();
        EventsAggregator eventsAggregator = pm.getEventsAggregator();
        eventsAggregator.unregisterForPowerKeyPressed(mHandler);
        eventsAggregator.unregisterForScreenOn(mHandler);
        eventsAggregator.unregisterForScreenOff(mHandler);
        eventsAggregator.unregisterForUserPresent(mHandler);
    }

    /**
     * Moves the current slot from IN_NIGHT to MONITORING unless a switch or a foreign SIM or
     * network blocks it, and returns false in those cases. It then registers power-key, screen and
     * user-present events and picks the first wait. If charging or the screen is lit, it only
     * records a failed reason and waits for the matching event. Otherwise it arms the rest of the
     * first screen-off period or, if that period is already over, starts stillness sensing at
     * once.
     */
    private boolean startListenDeviceStateIfNeeded(int startReason) {
        logWithsLocal("startListenDeviceStateIfNeeded reason=" + reasonToString(startReason)
                + mSleepState.nightToString());
        if (mSleepState.state[mSleepState.index] != STATE_IN_NIGHT) return false;
        if (mSleepState.isUserOff || mSleepState.isCloudOff || mSleepState.foreignSim > 0
                || mSleepState.foreignNet > 0) return false;

        mSleepState.state[mSleepState.index] = STATE_MONITORING;
        mSleepState.monitorTime = (int) (SystemClock.elapsedRealtime() / 1000);

        PowerKeeperManager pm = PowerKeeperManager.getInstance();
        EventsAggregator eventsAggregator = pm.getEventsAggregator();
        eventsAggregator.registerForPowerKeyPressed(mHandler, null);
        mSleepState.isScreenOn = pm.isScreenOn();
        eventsAggregator.registerForScreenOn(mHandler, null);
        eventsAggregator.registerForScreenOff(mHandler, null);
        eventsAggregator.registerForUserPresent(mHandler, null);
        registerCheckStationaryReceiver();
        if (mSleepState.isCharging) {
            mSleepState.failedReason[mSleepState.index] = REASON_CHARGING;
        } else if (mSleepState.isScreenOn) {
            mSleepState.failedReason[mSleepState.index] = REASON_SCREEN_ON;
        } else {
            // Example: if the screen went off 12 minutes ago, the alarm is set for the remaining
            // 18 of the 30 minutes; a last-off time of 0 gives a duration of 0 and so the full 30
            // minutes.
            long ss = pm.getLastScreenOffTime();
            long duration = ss != 0 ? SystemClock.elapsedRealtime() - ss : 0;
            final int validDuration = CHECK_SCREEN_OFF_DURATION[0];
            if (duration < validDuration) {
                resetScreenOffAlarm(startReason, validDuration - duration);
            } else {
                registerStepDetectorSensor();
                WhetstoneActivityManager.sleepModeRegisterGpsCallback();
                resetCheckStationaryAlarm(startReason);
            }
        }
        return true;
    }

    /**
     * Fills only slot 0 of the state array plus the restore bookkeeping; missing keys take
     * defaults, and an empty stored value leaves ss unchanged. Malformed JSON is logged and also
     * leaves ss unchanged.
     */
    private SleepState readFromDb(SleepState ss) {
        try {
            String json = SimpleSettings.Misc.getString(mContext, KEY_RESOURCE_STATE, "");
            if (!json.isEmpty()) {
                JSONObject jo = new JSONObject(json);
                ss.state[0] = jo.optInt("state", 0);
                ss.previous = jo.optInt("previous", 0);
                ss.restore = jo.optInt("restore", 0);
                ss.oldFeatureStatus = jo.optString("oldFeatureStatus", "enhance");
                ss.previousNotification = jo.optInt("previousNotification", 0);
            }
        } catch (JSONException e) {
            Slog.w(TAG, "readFromDb exception", e);
        }
        logWithsLocal("readFromDb ss: state=" + ss.state[0] + " previous=0x" + Integer.toHexString(ss.previous)
                + " restore=0x" + Integer.toHexString(ss.restore) + " noti=" + ss.previousNotification
                + " rebootTime=" + SimpleSettings.Misc.getString(mContext, KEY_SLEEP_REBOOT_TIME, "")
                + " oldFeatureStatus=" + ss.oldFeatureStatus);
        return ss;
    }

    /**
     * Persists the current slot's state, the previous and restore masks, the saved notification
     * value and the saved feature status; the slot index itself is not stored.
     */
    private void writeToDb(SleepState ss) {
        JSONObject jo = new JSONObject();
        try {
            jo.put("state", ss.state[ss.index]).put("oldFeatureStatus", ss.oldFeatureStatus)
                    .put("previous", ss.previous).put("restore", ss.restore)
                    .put("previousNotification", ss.previousNotification);
        } catch (JSONException e) {
            Slog.w(TAG, "writeToDb exception", e);
        }
        SimpleSettings.Misc.putString(mContext, KEY_RESOURCE_STATE, jo.toString());
    }

    private void uploadSleepStatistic(SleepState ss) {
    }

    /**
     * Holds one night's data. Each night has MAX_SLEEP_TIMES slots, index is the current slot, and
     * every per-slot array has that length. The INDEX_* values are bit masks for the previous and
     * restore sets used by applySleepConfig and restoreSleepConfig.
     */
    class SleepState {
        final int INDEX_DATA = 1;
        final int INDEX_WIFI = 1 << 1;
        final int INDEX_WIFI_AP = 1 << 2;
        final int INDEX_GPS = 1 << 3;
        final int INDEX_NOTIFICATION = 1 << 4;
        final int INDEX_FINGER = 1 << 5;
        final int INDEX_PICKUP_WAKE = 1 << 7;
        final int INDEX_WIFI_SCAN = 1 << 8;
        final int INDEX_LIGHT = 1 << 9;
        final int INDEX_BLUETOOTH = 1 << 10;
        final int INDEX_NETWORK = 1 << 11;

        /**
         * previous holds the items that were on before sleep, and restore holds those still
         * waiting to be put back; both are persisted so a restart can finish the restore.
         * previousNotification is the saved keyguard-notification value.
         */
        int previousNotification;
        int previous = 0;
        int restore = 0;

        /**
         * sleepBatteryLevel is the battery level at sleep start (0 when not taken); the two
         * *PowerConsumed values are screen-off counters read at night start and at day, and stay
         * -1 until read.
         */
        int sleepTotalConsumeBattery;
        int sleepBatteryLevel;
        int nightPowerConsumed = -1;
        int dayPowerConsumed = -1;
        /**
         * Collects the items whose value already matched the saved one at restore time.
         */
        int restoreWarning;

        /**
         * The switch flags come from registerSleepSwitchObserver and the foreign counters from
         * checkChineseUser; any one of them keeps the slot in IN_NIGHT.
         */
        boolean isCloudOff;
        boolean isUserOff;
        int foreignSim;
        int foreignNet;

        int index;
        int MAX_SLEEP_TIMES;
        int[] state;
        int[] sleepTime;
        int[] wakeTime;
        int[] failedReason;
        int[] quitReason;

        /**
         * Thresholds that resetThreshold re-reads from the cloud each night: stationary time in
         * seconds, light in lux, and begin and end as hours.
         */
        int STATIONARY_TIME_THRESHOLD;
        int LIGHT_LUX_THRESHOLD;
        int BEGIN_TIME;
        int END_TIME;
        String oldFeatureStatus = "enhance";

        /**
         * Timestamps are seconds since boot (elapsedRealtime/1000), except nightTimeOffset, which
         * is the seconds since local midnight at night start and lets toJson turn boot seconds
         * into clock times.
         */
        int nightTimeOffset;
        int nightTime;
        int monitorTime;
        int dayTime;
        int stepStopTime;
        int gpsStopTime;
        int lightLux;
        int lightTime;

        /**
         * chargingTime is the boot second when charging started, or 0 while not charging; finished
         * periods are added into chargedTotalDuration.
         */
        boolean isScreenOn;
        boolean isCharging;
        int chargingTime;
        int chargedTotalDuration;

        /**
         * resetThreshold allocates the slot arrays, so it must run before any other member is
         * used.
         */
        private SleepState() {
            resetThreshold();
        }

        /**
         * Short form for logs, covering only the fields that decide whether monitoring can start.
         */
        private String nightToString() {
            StringBuilder sb = new StringBuilder(256);
            sb.append('{');
            sb.append("index=");
            sb.append(index);
            sb.append(" state=");
            sb.append(stateToString(state[index]));
            sb.append(" isCharging=");
            sb.append(isCharging);
            sb.append(" isUserOff=");
            sb.append(isUserOff);
            sb.append(" isCloudOff=");
            sb.append(isCloudOff);
            sb.append(" foreignSim=");
            sb.append(foreignSim);
            sb.append(" foreignNet=");
            sb.append(foreignNet);
            sb.append(" nightPowerConsumed=");
            sb.append(nightPowerConsumed);
            sb.append('}');
            return sb.toString();
        }

        /**
         * Clears all per-night data, including the restore masks, and returns this so calls can be
         * chained. Untouched slots get REASON_ENTER_DAY as both their failure and quit reason, so
         * a slot that was never used reports enter_day.
         */
        private SleepState reset() {
            previous = 0;
            restore = 0;
            previousNotification = 0;
            restoreWarning = 0;
            isUserOff = false;
            isCloudOff = false;
            foreignSim = 0;
            foreignNet = 0;
            nightTimeOffset = 0;
            nightTime = 0;
            monitorTime = 0;
            dayTime = 0;
            stepStopTime = 0;
            gpsStopTime = 0;
            lightLux = -1;
            lightTime = 0;
            isScreenOn = false;
            isCharging = false;
            chargingTime = 0;
            chargedTotalDuration = 0;
            nightPowerConsumed = -1;
            dayPowerConsumed = -1;
            sleepBatteryLevel = 0;
            sleepTotalConsumeBattery = 0;
            index = 0;
            for (int i = 0; i < MAX_SLEEP_TIMES; i++) {
                state[i] = 0;
                sleepTime[i] = 0;
                wakeTime[i] = 0;
                failedReason[i] = REASON_ENTER_DAY;
                quitReason[i] = REASON_ENTER_DAY;
            }
            return this;
        }

        /**
         * Rebuilds the thresholds from the cloud parameter string
         * "times,stationarySeconds,lux,beginHour,endHour"; for example "3,600,10,22,6" gives three
         * slots, 600 s, 10 lux and a 22-to-6 window. A parse failure keeps the default for that
         * field, and begin and end are taken only as a pair.
         */
        private void resetThreshold() {
            int times = DEFAULT_SLEEP_MAX_TIMES;
            STATIONARY_TIME_THRESHOLD = DEFAULT_STATIONARY_TIME_THRESHOLD;
            LIGHT_LUX_THRESHOLD = DEFAULT_SLEEP_LIGHT_LUX_THRESHOLD;
            BEGIN_TIME = DEFAULT_SLEEP_BEGIN_TIME;
            END_TIME = DEFAULT_SLEEP_END_TIME;
            final String param = CloudFunctionConfig.getFunctionParameters2(mContext,
                    "sleep_mode_cloud", null);
            String strTimes = null;
            String strTime = null;
            String strLux = null;
            String strBeginTime = null;
            String strEndTime = null;
            if (param != null && !param.isEmpty()) {
                strTimes = Utils.getSeparatedStringAt(param, ',', 0);
                strTime = Utils.getSeparatedStringAt(param, ',', 1);
                strLux = Utils.getSeparatedStringAt(param, ',', 2);
                strBeginTime = Utils.getSeparatedStringAt(param, ',', 3);
                strEndTime = Utils.getSeparatedStringAt(param, ',', 4);
            }
            if (strTimes != null && !strTimes.isEmpty()) {
                try {
                    times = Integer.parseInt(strTimes, 10);
                } catch (NumberFormatException e) {
                    if (DBG_SLEEP) Slog.d(TAG, "resetThreshold1 " + e);
                }
            }
            if (strTime != null && !strTime.isEmpty()) {
                try {
                    STATIONARY_TIME_THRESHOLD = Integer.parseInt(strTime, 10);
                } catch (NumberFormatException e) {
                    if (DBG_SLEEP) Slog.d(TAG, "resetThreshold2 " + e);
                }
            }
            if (strLux != null && !strLux.isEmpty()) {
                try {
                    LIGHT_LUX_THRESHOLD = Integer.parseInt(strLux, 10);
                } catch (NumberFormatException e) {
                    if (DBG_SLEEP) Slog.d(TAG, "resetThreshold3 " + e);
                }
            }
            if (strBeginTime != null && !strBeginTime.isEmpty() && strEndTime != null && !strEndTime.isEmpty()) {
                try {
                    BEGIN_TIME = Integer.parseInt(strBeginTime, 10);
                    END_TIME = Integer.parseInt(strEndTime, 10);
                } catch (NumberFormatException e) {
                    if (DBG_SLEEP) Slog.d(TAG, "resetThreshold4 " + e);
                }
            }

            // Range checks: 1 to 10 slots, 1 to 3600 s of stillness, 1 to 400 lux, a begin hour
            // outside 9 to 20 and an end hour no later than 9. Debug timing forces the default
            // slot count and stillness time. For example, a begin hour of 15 falls back to 23,
            // while 8 is kept.
            if (DBG_COMPRESS_TIME || times <= 0 || times > 10) {
                times = DEFAULT_SLEEP_MAX_TIMES;
            }
            if (DBG_COMPRESS_TIME || STATIONARY_TIME_THRESHOLD <= 0 ||
                    STATIONARY_TIME_THRESHOLD > 60 * 60) {
                STATIONARY_TIME_THRESHOLD = DEFAULT_STATIONARY_TIME_THRESHOLD;
            }
            if (LIGHT_LUX_THRESHOLD <= 0 || LIGHT_LUX_THRESHOLD > 400) {
                LIGHT_LUX_THRESHOLD = DEFAULT_SLEEP_LIGHT_LUX_THRESHOLD;
            }
            if (BEGIN_TIME < 21 && BEGIN_TIME >= 9) {
                BEGIN_TIME = DEFAULT_SLEEP_BEGIN_TIME;
            }
            if (END_TIME > 9) {
                END_TIME = DEFAULT_SLEEP_END_TIME;
            }
            if (DBG_SLEEP) {
                Slog.d(TAG, "resetThreshold " + "times=" + MAX_SLEEP_TIMES + " stationary=" + STATIONARY_TIME_THRESHOLD +
                        " light=" + LIGHT_LUX_THRESHOLD + " begin=" + BEGIN_TIME + " end=" + END_TIME +
                        " newMaxSleepTimes=" + times);
            }
            // The arrays are reallocated only when the slot count changes; reset() then clears
            // them either way.
            if (MAX_SLEEP_TIMES != times) {
                MAX_SLEEP_TIMES = times;
                state = new int[times];
                sleepTime = new int[times];
                wakeTime = new int[times];
                failedReason = new int[times];
                quitReason = new int[times];
            }
            reset();
        }

        /**
         * Length in seconds of a finished slot, or -1 if either end is missing.
         */
        int getSleepTime(int i) {
            if (wakeTime[i] > 0 && sleepTime[i] > 0) {
                return wakeTime[i] - sleepTime[i];
            } else {
                return -1;
            }
        }

        /**
         * True only when every bit of item is set.
         */
        boolean getPreviousEnable(int item) {
            return (previous & item) == item;
        }

        /**
         * Records a pre-sleep value: on sets the item in both previous and restore, so it will be
         * switched back; off clears both, so nothing is restored.
         */
        void setPreviousEnable(int item, boolean enable) {
            if (enable) {
                previous |= item;
                restore |= item;
            } else {
                previous &= ~item;
                restore &= ~item;
            }
        }

        boolean needRestore(int item) {
            return (restore & item) == item;
        }

        /**
         * Touches only the pending-restore mask; restoreSleepConfig clears each item before acting
         * on it, so each item is restored at most once per sleep.
         */
        void setRestore(int item, boolean enable) {
            if (enable) {
                restore |= item;
            } else {
                restore &= ~item;
            }
        }

        void setRestoreWarning(int item) {
            restoreWarning |= item;
        }

        /**
         * Screen-off consumption between the night and day readings, or -1 if either reading is
         * missing.
         */
        int getNightScreenOffConsumeBattery() {
            if (dayPowerConsumed >= 0 && nightPowerConsumed >= 0) {
                return dayPowerConsumed - nightPowerConsumed;
            }
            return -1;
        }

        /**
         * Builds the per-night statistics. Per-slot keys carry the slot number, except for slot 0,
         * which has none (state, state1 and so on). Clock values are minutes since midnight,
         * wrapped once at 24 hours.
         */
        JSONObject toJson() {
            String suffix = "";
            JSONObject json = new JSONObject();
            int sleepTotalSeconds = 0;
            int sleepTimer = 0;
            try {
                json.put("version", 2);
                for (int i = 0; i < MAX_SLEEP_TIMES; i++){
                    if (i > 0) {
                        suffix = Integer.toString(i);
                    }
                    json.put("state" + suffix, state[i]);
                    json.put("failedReason" + suffix, failedReason[i]);
                    json.put("quitReason" + suffix, quitReason[i]);
                    if (sleepTime[i] > nightTime && nightTime > 0) {
                        // Example: the night began at 23:00 (offset 82800 s) at boot second 1000,
                        // and sleep started at boot second 8200. Then 7200 + 82800 = 90000, minus
                        // 86400 gives 3600 s, written as 60, which is 01:00.
                        int timer = sleepTime[i] - nightTime + nightTimeOffset;
                        if (timer >= 24 * 60 * 60) {
                            timer = timer - 24 * 60 * 60;
                        }
                        json.put("sleepClock" + suffix, timer / 60);
                    } else {
                        json.put("sleepClock" + suffix, -1);
                    }
                    if (wakeTime[i] > nightTime && nightTime > 0) {
                        int timer = wakeTime[i] - nightTime + nightTimeOffset;
                        if (timer >= 24 * 60 * 60) {
                            timer = timer - 24 * 60 * 60;
                        }
                        json.put("wakeClock" + suffix, timer / 60);
                    } else {
                        json.put("wakeClock" + suffix, -1);
                    }
                    // Only slots that went through a full sleep count towards sleepCount and
                    // sleepTotalDuration.
                    if (state[i] == STATE_AWAKE) {
                        sleepTimer++;
                        sleepTotalSeconds += getSleepTime(i);
                    }
                }
                int rejectReason = 0;
                if (isUserOff) {
                    rejectReason |= REJECT_REASON_USER_CLOSE;
                }
                if (isCloudOff) {
                    rejectReason |= REJECT_REASON_CLOUD_CLOSE;
                }
                // Two or more foreign SIMs set only the two-SIM bit, not the one-SIM bit as well.
                if (foreignSim >= 2) {
                    rejectReason |= REJECT_REASON_TWO_FOREIGN_SIM;
                } else if (foreignSim == 1) {
                    rejectReason |= REJECT_REASON_ONE_FOREIGN_SIM;
                }
                if (foreignNet >= 1) {
                    rejectReason |= REJECT_REASON_FOREIGN_NETWORK;
                }
                json.put("index", index)
                .put("sleepTotalDuration", sleepTotalSeconds / 60)
                .put("sleepCount", sleepTimer)
                .put("sleepTotalConsumeBattery", sleepTotalConsumeBattery)
                .put("nightScreenOffConsumeBattery", getNightScreenOffConsumeBattery())
                .put("previousNotification", previousNotification)
                .put("previous", previous)
                .put("restoreWarning", restoreWarning)
                .put("rejectReason", rejectReason)
                .put("nightTimeOffset", nightTimeOffset / 60)
                .put("nightTime", nightTime / 60)
                .put("monitorTime", monitorTime / 60)
                .put("dayTime", dayTime / 60)
                .put("lightLux", lightLux)
                .put("chargedTotalDuration", chargedTotalDuration / 60);
            } catch (JSONException e) {
                Slog.w(TAG, "toJson exception", e);
            }
            return json;
        }

        /**
         * Text for dumps. nightDuration gives the hours of night so far (up to dayTime once day
         * began), the hours asleep in finished slots, and the hours charged, including a charge
         * still running. battery lists night screen-off use, total sleep use and the two raw
         * readings.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(2048);

            sb.append('{');
            sb.append("isUserOff=");
            sb.append(isUserOff);
            sb.append(" foreignSim=");
            sb.append(foreignSim);
            sb.append(" net=");
            sb.append(foreignNet);

            int rightNow = 0;
            if (PhoneSleepModeController.this.mSleepState.nightTime <= 0) {
                sb.append(" nightDuration={-1, -1, 0}");
            } else {
                if (PhoneSleepModeController.this.mSleepState.dayTime <= 0) {
                    rightNow = (int) (SystemClock.elapsedRealtime() / 1000);
                } else {
                    rightNow = PhoneSleepModeController.this.mSleepState.dayTime;
                }
                int sleepsTime = 0;
                for (int i = 0; i < MAX_SLEEP_TIMES; i++) {
                    if (state[i] == STATE_AWAKE) {
                        sleepsTime += wakeTime[i] - sleepTime[i];
                    }
                }
                // Example: with 7200 s already charged and charging running for the last 1800 s,
                // the total is 9000 s, shown as 2.5h.
                int chargedDuration = chargedTotalDuration;
                if (chargingTime > 0) {
                    chargedDuration = chargedDuration + (rightNow - chargingTime);
                }
                DecimalFormat df = new DecimalFormat("0.0");
                sb.append(" nightDuration={");
                sb.append(df.format((rightNow - PhoneSleepModeController.this.mSleepState.nightTime) / 3600.0));
                sb.append('h');
                sb.append(", ");
                sb.append(df.format(sleepsTime / 3600.0));
                sb.append('h');
                sb.append(", ");
                sb.append(df.format(chargedDuration / 3600.0));
                sb.append("h}");
            }

            if (PhoneSleepModeController.this.mSleepState.nightPowerConsumed < 0) {
                sb.append(" battery={-1");
            } else {
                sb.append(" battery={");
                sb.append(PhoneSleepModeController.this.mSleepState.dayPowerConsumed -
                        PhoneSleepModeController.this.mSleepState.nightPowerConsumed);
            }
            sb.append(", ");
            sb.append(PhoneSleepModeController.this.mSleepState.sleepTotalConsumeBattery);
            sb.append(", ");
            sb.append(nightPowerConsumed);
            sb.append(", ");
            sb.append(dayPowerConsumed);
            sb.append('}');

            sb.append(" cloud={");
            sb.append(isCloudOff);
            sb.append(", ");
            sb.append(MAX_SLEEP_TIMES);
            sb.append(", ");
            sb.append(STATIONARY_TIME_THRESHOLD);
            sb.append(", ");
            sb.append(LIGHT_LUX_THRESHOLD);
            sb.append(", ");
            sb.append(BEGIN_TIME);
            sb.append(", ");
            sb.append(END_TIME);
            sb.append('}');

            sb.append(" applyRestore={0x");
            sb.append(Integer.toHexString(previous));
            sb.append(", ");
            sb.append(previousNotification);
            sb.append(", 0x");
            sb.append(Integer.toHexString(restore));
            sb.append(", 0x");
            sb.append(Integer.toHexString(restoreWarning));
            sb.append('}');

            sb.append(" timestamp={");
            sb.append(nightTimeOffset);
            sb.append(", ");
            sb.append(nightTime);
            sb.append(", ");
            sb.append(monitorTime);
            sb.append(", ");
            sb.append(dayTime);
            sb.append(", ");
            sb.append(stepStopTime);
            sb.append(", ");
            sb.append(gpsStopTime);
            sb.append(", ");
            sb.append(lightTime);
            sb.append('}');

            sb.append(" light=");
            sb.append(lightLux);

            for (int i = 0; i < failedReason.length; i++) {
                sb.append(" state");
                sb.append(i);
                sb.append("={");
                sb.append(state[i]);
                sb.append(", ");
                sb.append(sleepTime[i]);
                sb.append(", ");
                sb.append(wakeTime[i]);
                sb.append(", 0x");
                sb.append(Integer.toHexString(failedReason[i]));
                sb.append(", 0x");
                sb.append(Integer.toHexString(quitReason[i]));
                sb.append('}');
            }
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Arms the night alarm for today's BEGIN_TIME, or for tomorrow's when that hour has passed. A
     * BEGIN_TIME of 0 is set as hour 24, which the lenient Calendar rolls to the next midnight.
     * For example, at 23:30 with BEGIN_TIME 23 the interval is -30 minutes plus 24 hours, so 23.5
     * hours. RTC does not wake the device, and re-arming the same pending intent replaces the old
     * alarm.
     */
    private void startNightClockTimer() {
        Calendar startCalendar = Calendar.getInstance();
        long now = startCalendar.getTimeInMillis();
        if (mSleepState.BEGIN_TIME == 0) {
            startCalendar.set(Calendar.HOUR_OF_DAY, 24);
        } else {
            startCalendar.set(Calendar.HOUR_OF_DAY, mSleepState.BEGIN_TIME);
        }
        startCalendar.set(Calendar.MILLISECOND, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        Intent intent = new Intent(ACTION_ENTER_NIGHT);

        long interval = startCalendar.getTimeInMillis() - now;
        if (interval < 0) interval = interval + 24 * 60 * 60 * 1000;
        if (interval < 0) {
            logWithsLocal("startNightClockTimer error negative interval=" + interval);
            return;
        }
        logWithsLocal("startNightClockTimer");
        intent.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        am.setExactAndAllowWhileIdle(AlarmManager.RTC,
                System.currentTimeMillis() + interval, pi);
    }

    /**
     * Arms the wake-up alarm for today's END_TIME plus up to 30 random minutes, and adds a day
     * when that time has passed. For example, at 23:10 with END_TIME 7 the raw interval is about
     * -16h10m, so a day is added to give about 7h50m plus the random part. RTC_WAKEUP wakes the
     * device for it.
     */
    private void startDayClockTimer() {
        Calendar startCalendar = Calendar.getInstance();
        long now = startCalendar.getTimeInMillis();
        startCalendar.set(Calendar.HOUR_OF_DAY, mSleepState.END_TIME);
        startCalendar.set(Calendar.MILLISECOND, 0);
        startCalendar.set(Calendar.SECOND, 0);
        startCalendar.set(Calendar.MINUTE, 0);
        Intent intent = new Intent(ACTION_ENTER_DAY);

        long interval = startCalendar.getTimeInMillis() - now +
                new Random().nextInt(RANDOM_DURATION);
        if (interval < 0) interval = interval + 24 * 60 * 60 * 1000;
        if (interval < 0) {
            logWithsLocal("startDayClockTimer error negative interval=" + interval);
            return;
        }
        logWithsLocal("startDayClockTimer");
        intent.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);

        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + interval, pi);
    }

    /**
     * Called only from the dispose tier of unregisterAll.
     */
    private void cancelClockTimer() {
        logWithsLocal("cancelClockTimer");
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent nightIntent = new Intent(ACTION_ENTER_NIGHT);
        Intent dayIntent = new Intent(ACTION_ENTER_DAY);
        PendingIntent nightPi = PendingIntent.getBroadcast(mContext, 0, nightIntent,
                PendingIntent.FLAG_IMMUTABLE);
        PendingIntent dayPi = PendingIntent.getBroadcast(mContext,0, dayIntent,
                PendingIntent.FLAG_IMMUTABLE);
        alarmManager.cancel(nightPi);
        alarmManager.cancel(dayPi);
    }

    /**
     * Maps the secure switch onto setSleepModeSwitch: 1 turns it on, 0 turns it off, and other
     * values are logged; an unset setting reads as 1.
     */
    private class SleepModeSwitchObserver extends ContentObserver {
        public SleepModeSwitchObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean z, Uri uri) {
            String uriPath = uri.getLastPathSegment();
            Context context = PhoneSleepModeController.this.mContext;
            ContentResolver contentResolver = ContextHelper.getContentResolverForUser(context, UserHandle.SYSTEM);
            int value = -1;
            if (SETTINGS_SLEEP_MODE_SWITCH_ATTR.equals(uriPath)) {
                value = Settings.Secure.getIntForUser(contentResolver, SETTINGS_SLEEP_MODE_SWITCH_ATTR,
                        1, UserHandle.USER_OWNER);
                if (value == 1) {
                    SleepModeControllerNew.setSleepModeSwitch(true, 1);
                } else if (value == 0) {
                    SleepModeControllerNew.setSleepModeSwitch(false, 1);
                } else {
                    Log.e(TAG, "error, parameter type don't match");
                }
            }
        }

    }

    /**
     * Clock alarms go to the front of the handler queue, so night and day transitions are not held
     * up behind pending device events; the OPP broadcasts only flip oppState.
     */
    private class ClockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if (ACTION_ENTER_NIGHT.equals(action)) {
                Message msg = mHandler.obtainMessage(MSG_ENTER_NIGHT,REASON_ENTER_NIGHT, -1);
                mHandler.sendMessageAtFrontOfQueue(msg);
            } else if (ACTION_ENTER_DAY.equals(action)) {
                logWithsLocal("receive ACTION_ENTER_DAY");
                Message msg = mHandler.obtainMessage(MSG_ENTER_DAY);
                mHandler.sendMessageAtFrontOfQueue(msg);
            } else if (ACTION_BLUETOOTH_OPP_INBOUND_START.equals(action) || ACTION_BLUETOOTH_OPP_OUTBOUND_START.equals(action)) {
                PhoneSleepModeController.this.oppState = true;
            } else if (ACTION_BLUETOOTH_OPP_INBOUND_END.equals(action) || ACTION_BLUETOOTH_OPP_OUTBOUND_END.equals(action)) {
                PhoneSleepModeController.this.oppState = false;
            }
        }
    }

    /**
     * Logs the off reason sent by sendBroadcastOfSleepModeOff.
     */
    private class DumpTheReasonOfSleepModeOff extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SLEEP_MODE_OFF_BROADCAST.equals(intent.getAction())) {
                String mSleepModeDlgReason = intent.getStringExtra("offReason");
                logWithsLocal("user start/stop sleepModeReason  -> " + mSleepModeDlgReason);
            }
        }
    }

    private class SleepHandler extends Handler {
        public SleepHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Night entry re-reads the thresholds, which also resets all per-night data.
                // International builds go on only for specific device and region values. Outside
                // the window, the night alarm is armed and nothing else happens.
                case MSG_ENTER_NIGHT: {
                    isStopSatellite = false;
                    isReceiverEnterDay = false;
                    if (DBG_SLEEP) Log.d(TAG, "MSG_ENTER_NIGHT -> isReceiverEnterDay : " + isReceiverEnterDay);
                    mSleepState.resetThreshold();
                    if (Build.IS_INTERNATIONAL_BUILD) {
                        if (!SystemProperties.get("ro.product.mod_device", "").contains("_in_")) {
                            logWithsLocal("quit for region by intertional devices");
                            break;
                        }
                        if (!isCheckRegion("IN")) {
                            logWithsLocal("quit for region");
                            break;
                        }
                    }
                    if (!hasTimeToSleep()) {
                        startNightClockTimer();
                        break;
                    }
                    // Order matters here: the SIM check, the charging state and the switch
                    // snapshot must be in place before startListenDeviceStateIfNeeded reads them.
                    // nightTimeOffset is the seconds since local midnight, for example 82800 when
                    // the night begins at 23:00.
                    mSleepState.state[mSleepState.index] = STATE_IN_NIGHT;
                    mSleepState.nightTime = (int) (SystemClock.elapsedRealtime() / 1000);
                    Calendar cl = Calendar.getInstance();
                    cl.set(Calendar.SECOND, 0);
                    cl.set(Calendar.MINUTE, 0);
                    cl.set(Calendar.HOUR_OF_DAY, 0);
                    mSleepState.nightTimeOffset = (int) ((System.currentTimeMillis() - cl.getTimeInMillis())/1000);
                    mSleepState.nightPowerConsumed = Utils.getScreenOffPowerConsumed();
                    checkChineseUser();
                    startListenChargingState();
                    registerSleepSwitchObserver();
                    startListenDeviceStateIfNeeded(msg.arg1);
                    startDayClockTimer();
                    // The reboot check exists only while this setting is on.
                    if (SimpleSettings.Misc.getBoolean(mContext, FUNC_SLEEP_REBOOT, false)) {
                        mCheckSleepPower = new CheckSleepPower();
                    }
                } break;
                // Day entry drops the satellite listener, closes any charging period and takes the
                // day battery reading. A slot that is still asleep becomes awake and is restored,
                // and the state is persisted after the restore so its cleared restore bits are
                // saved. Everything night-related is then unregistered and the next night alarm is
                // armed.
                case MSG_ENTER_DAY: {
                    synchronized (PhoneSleepModeController.class) {
                        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                        if (telephonyManager != null && mServiceStateListener != null) {
                            telephonyManager.unregisterTelephonyCallback(mServiceStateListener);
                            mServiceStateListener = null;
                            logWithsLocal("unregisterTelephonyCallback for enter day !!!");
                        }
                        isStopSatellite = false;
                        isReceiverEnterDay = true;
                        if (DBG_SLEEP) Log.d(TAG, "MSG_ENTER_DAY -> isReceiverEnterDay : " + isReceiverEnterDay);
                        mSleepState.dayTime = (int) (SystemClock.elapsedRealtime() / 1000);
                        if (mSleepState.chargingTime != 0) {
                            mSleepState.chargedTotalDuration += mSleepState.dayTime - mSleepState.chargingTime;
                            mSleepState.chargingTime = 0;
                        }
                        mSleepState.dayPowerConsumed = Utils.getScreenOffPowerConsumed();
                        // Captured before the state changes below, because the restore decision
                        // needs the asleep value.
                        boolean doRestore = mSleepState.state[mSleepState.index] == STATE_ASLEEP;
                        if (mSleepState.state[mSleepState.index] == STATE_ASLEEP) {
                            mSleepState.state[mSleepState.index] = STATE_AWAKE;
                            if (mSleepState.sleepBatteryLevel > 0) {
                                mSleepState.sleepTotalConsumeBattery += mSleepState.sleepBatteryLevel - Utils.getCurBatteryLevel(mContext);
                            }
                            mSleepState.wakeTime[mSleepState.index] = mSleepState.dayTime;
                        }
                        logWithsLocal("ACTION_ENTER_DAY mSleepState=" + mSleepState);
                        if (mSleepState.state[mSleepState.index] != STATE_DEFAULT) {
                            uploadSleepStatistic(mSleepState);
                        }
                        if (doRestore) restoreSleepConfig(mSleepState);
                        writeToDb(mSleepState);
                        unregisterAll(REASON_ENTER_DAY);
                        if (mCheckSleepPower != null) {
                            mCheckSleepPower.dispose();
                            mCheckSleepPower = null;
                        }
                        startNightClockTimer();
                    }
                } break;
                case MSG_DESK_CLOCK_REQUEST_QUIT: {
                    tryToQuitSleep(REASON_DESK_CLOCK_REQUEST);
                } break;
                // Stillness check fired by the stationary alarm; the first check of the night also
                // handles satellite mode. While charging, only REASON_CHARGING is recorded.
                // Otherwise, recent steps, GPS use, hotspot clients, a lit screen and unstable
                // light each add a reason bit.
                case MSG_SLEEP_CHECK: {
                    synchronized (PhoneSleepModeController.class) {
                        if (!isStopSatellite) {
                            stopSatellite();
                            isStopSatellite = true;
                            if (DBG_SLEEP) Log.d(TAG, "stop has benn executed so isStopSatellite set true");
                        }
                        Log.d("SleepModeController", "MSG_SLEEP_CHECK in");
                        if (mSleepState.state[mSleepState.index] == STATE_ASLEEP) {
                            logWithsLocal("ERROR already in asleep");
                            Log.d("SleepModeController", "STATE_ASLEEP in");
                            break;
                        }
                        int reason = mSleepState.isCharging ? REASON_CHARGING : 0;
                        final int now = (int) (SystemClock.elapsedRealtime() / 1000);
                        // Example with the 540 s threshold: a last step at boot second 10000 and
                        // now 10600 gives 600 > 540, so the device is not moving; a step at 10200
                        // gives 400 and adds REASON_STEP_NOT_STATIONARY.
                        final boolean notMoving = (now - mSleepState.stepStopTime) > mSleepState.STATIONARY_TIME_THRESHOLD;
                        mGpsPkg = WhetstoneActivityManager.getGpsPkg();//if it is null means that it has turned off
                        updateSleepStateGpsStopTime(WhetstoneActivityManager.getSleepStateGpsStopTime());
                        logWithsLocal("gps is running mGpsPkg =" + mGpsPkg + " gpsStopTime="
                                + mSleepState.gpsStopTime + " interval="
                                + (now - mSleepState.gpsStopTime));
                        // GPS counts as idle only when no package is using it and its last stop is
                        // older than the threshold.
                        final boolean notUseGps = (mGpsPkg == null)
                                && ((now - mSleepState.gpsStopTime) > mSleepState.STATIONARY_TIME_THRESHOLD);
                        final int lightCurrentStateDuration = now - mSleepState.lightTime;
                        // Light counts as stable only when it is at or below the lux threshold and
                        // has not crossed it for longer than the stationary threshold.
                        final boolean isLightStable = mSleepState.lightLux <= mSleepState.LIGHT_LUX_THRESHOLD
                                && lightCurrentStateDuration > mSleepState.STATIONARY_TIME_THRESHOLD;
                        logWithsLocal("currentLight =" + mSleepState.lightLux + " lightCurrentStateDuration=" + lightCurrentStateDuration);
                        if (DBG_SLEEP) Log.d(TAG, "mNumConnectedDevices -> " + mNumConnectedDevices);
                        final boolean isDeviceUnavailable = mNumConnectedDevices > 0;
                        if (!mSleepState.isCharging) {
                            if (!notMoving) reason |= REASON_STEP_NOT_STATIONARY;
                            if (!notUseGps) {
                                reason |= REASON_GPS_NOT_STATIONARY;
                            }
                            if (isDeviceUnavailable) {
                                reason |= REASON_WIFI_HOTSPOT_CONNECTED;
                            }
                            if (mSleepState.isScreenOn) reason |= REASON_SCREEN_ON;
                            if (!isLightStable)reason |= REASON_LIGHT_LUX;
                        }
                        Log.d("power.sleep", "sleep check reason=" + reasonToString(reason));
                        // Any reason re-arms the check for CHECK_STATIONARY_DURATION later and
                        // stops here, unless -fs forced sleep is on.
                        if (reason != 0 && !mForceSleep) {
                            String extra = "";
                            if ((reason & REASON_LIGHT_LUX) != 0) {
                                extra = " light=" + mSleepState.lightLux
                                        + " lightCurrentStateDuration=" + lightCurrentStateDuration;
                            }
                            logWithsLocal("failedReason=" + reasonToString(reason) + extra);
                            mSleepState.failedReason[mSleepState.index] = reason;
                            resetCheckStationaryAlarm(reason);
                            notifySleepState(1, reasonToString(reason));
                            break;
                        }
                        if (reason != 0) {
                            Log.d("power.sleep", "Try to sleep for FORCE");
                        }
                        // Once day has begun, a late check must not apply sleep.
                        if (isReceiverEnterDay) {
                            if (DBG_SLEEP) Log.d(TAG, "it already has enter Day so that it need not applySleepConfig()");
                            break;
                        }
                        // A running backup transfer ends monitoring for the whole night, since
                        // unregisterAll with REASON_BACKUP_RESTORE also drops the device events
                        // and the switch observer.
                        if (isBackupAndRestore()) {
                            mSleepState.failedReason[mSleepState.index] = REASON_BACKUP_RESTORE;
                            logWithsLocal("failedReason=" + reasonToString(REASON_BACKUP_RESTORE));
                            unregisterAll(REASON_BACKUP_RESTORE);
                            notifySleepState(1, reasonToString(REASON_BACKUP_RESTORE));
                            break;
                        }
                        // Entering sleep: record the time and battery level, apply the settings,
                        // then drop everything used only for monitoring. The device events stay
                        // registered so that waking can be detected.
                        mSleepState.sleepTime[mSleepState.index] = (int) (SystemClock.elapsedRealtime() / 1000);
                        mSleepState.state[mSleepState.index] = STATE_ASLEEP;
                        mSleepState.sleepBatteryLevel = Utils.getCurBatteryLevel(mContext);
                        applySleepConfig(mSleepState);
                        // Hotspot clients no longer matter once asleep, so the callback registered
                        // on the screen-off timeout is dropped.
                        if (mWifiManager != null && mHotsSpotSoftApCallback != null) {
                            mWifiManager.unregisterSoftApCallback(mHotsSpotSoftApCallback);
                            mWifiManager = null;
                            mHotsSpotSoftApCallback = null;
                        }
                        // Both alarms are cancelled, because a screen-off event may have armed a
                        // new timeout while the stationary check was pending.
                        cancelScreenOffAlarm(REASON_CHECK_STATIONARY_TIME_OUT);
                        cancelCheckStationaryAlarm(REASON_CHECK_STATIONARY_TIME_OUT);
                        unregisterStepDetectorSensor();
                        WhetstoneActivityManager.sleepModeUnregisterGpsCallback();
                        // The reboot check is armed only now that sleep has started.
                        if (mCheckSleepPower != null) {
                            mCheckSleepPower.resetCheckPowerAlarm();
                        }
                    }
                } break;
                // The screen-off wait is over, so a soft AP callback is registered to count
                // hotspot clients for the later check. Charging takes precedence over a lit screen
                // as the reason. With neither, stillness sensing and the stationary alarm start;
                // otherwise the failure is recorded, and the uncharging or screen-off event
                // re-arms the wait later.
                case MSG_SCREEN_OFF_TIMEOUT: {
                    mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
                    mHotsSpotSoftApCallback = new HotsSpotSoftApCallback();
                    mWifiManager.registerSoftApCallback(new HandlerExecutor(new Handler(Looper.myLooper())),
                            mHotsSpotSoftApCallback);
                    int reason = !mSleepState.isCharging ? mSleepState.isScreenOn ? REASON_SCREEN_ON :
                            0 : REASON_CHARGING;
                    logWithsLocal("onReceive ACTION_SCREEN_OFF_TIMEOUT reason="
                            + reasonToString(reason));
                    if (reason == 0) {
                        registerStepDetectorSensor();
                        WhetstoneActivityManager.sleepModeRegisterGpsCallback();
                        resetCheckStationaryAlarm(REASON_SCREEN_OFF_TIME_OUT);
                    } else {
                        mSleepState.failedReason[mSleepState.index] = reason;
                        notifySleepState(1, reasonToString(reason));
                    }
                } break;
                // Runs 2 s after applySleepConfig. When GPS was just turned off, the hotspot step
                // follows 2 s later through msg.what + 1; otherwise the hotspot is closed right
                // away.
                case MSG_SLEEP_CLOSE_GPS: {
                    final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "phoneSleepMode:sleep_gps");
                    wl.acquire(WAKELOCK_DEFAULT_TIMEOUT);
                    boolean hasNext = closeGps();
                    if (hasNext) {
                        sendEmptyMessageDelayed(msg.what + 1, 2000);
                    } else {
                        closeWifiAp();
                    }
                    if (wl.isHeld()) {
                        wl.release();
                    }
                } break;
                case MSG_SLEEP_CLOSE_WIFIAP: {
                    final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "phoneSleepMode:sleep_wifiap");
                    wl.acquire(WAKELOCK_DEFAULT_TIMEOUT);
                    closeWifiAp();
                    if (wl.isHeld()) {
                        wl.release();
                    }
                } break;
                // A power key press matters only while asleep.
                case EventsAggregator.COMMON_MSG_POWER_KEY_PRESSED: {
                    if (mSleepState.state[mSleepState.index] != STATE_ASLEEP) {
                        if (DBG_SLEEP) Slog.d(TAG, "Ignore power key event for not in sleep");
                    } else {
                        tryToQuitSleep(REASON_PRESS_POWER_KEY);
                    }
                } break;
                // Screen on ends monitoring or sleep for the current slot; the satellite listener
                // and the hotspot callback are dropped first.
                case EventsAggregator.COMMON_MSG_SCREEN_ON: {
                    TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephonyManager != null && mServiceStateListener != null) {
                        telephonyManager.unregisterTelephonyCallback(mServiceStateListener);
                        mServiceStateListener = null;
                        logWithsLocal("unregisterTelephonyCallback for screen on !!!");
                    }
                    if (mWifiManager != null && mHotsSpotSoftApCallback != null) {
                        mWifiManager.unregisterSoftApCallback(mHotsSpotSoftApCallback);
                        mWifiManager = null;
                        mHotsSpotSoftApCallback = null;
                    }
                    mSleepState.isScreenOn = true;
                    tryToQuitSleep(REASON_SCREEN_ON);
                } break;
                // Each screen-off re-arms the wait with the hour-based length; after a slot wakes
                // into MONITORING, this is what starts the next attempt. While charging nothing is
                // armed, because the uncharging event arms it later.
                case EventsAggregator.COMMON_MSG_SCREEN_OFF: {
                    mSleepState.isScreenOn = false;
                    if (!mSleepState.isCharging) {
                        resetScreenOffAlarm(REASON_SCREEN_OFF,
                                CHECK_SCREEN_OFF_DURATION[getIndex()]);
                    }
                } break;
                case EventsAggregator.COMMON_MSG_USER_PRESENT: {
                    mSleepState.isScreenOn = true;
                    tryToQuitSleep(REASON_USER_PRESENT);
                } break;
                // The start of charging records its time and quits monitoring or sleep; the end of
                // charging adds the period to the total and, while monitoring, re-arms the
                // screen-off wait.
                case EventsAggregator.COMMON_MSG_CHARGING_STATE_CAHNGE: {
                    final AsyncResult ar = (AsyncResult) msg.obj;
                    mSleepState.isCharging = (Boolean) ar.result;
                    if (mSleepState.isCharging) {
                        mSleepState.chargingTime = (int) (SystemClock.elapsedRealtime() / 1000);
                        if (mSleepState.state[mSleepState.index] == STATE_MONITORING
                                || mSleepState.state[mSleepState.index] == STATE_ASLEEP) {
                            tryToQuitSleep(REASON_CHARGING);
                        }
                    } else {
                        // Closes the running charge period; for example, charging from boot second
                        // 5000 to 8600 adds 3600 s.
                        if (mSleepState.chargingTime != 0) {
                            mSleepState.chargedTotalDuration += (int) (SystemClock.elapsedRealtime() / 1000) - mSleepState.chargingTime;
                            mSleepState.chargingTime = 0;
                        }
                        if (mSleepState.state[mSleepState.index] == STATE_MONITORING) {
                            resetScreenOffAlarm(REASON_UNCHARGING,
                                    CHECK_SCREEN_OFF_DURATION[getIndex()]);
                        }
                    }
                } break;
                default:break;
            }
        }
    }

    /**
     * Tears down in tiers by reason. Alarms, sensors and the GPS callback always go. Terminal
     * reasons also drop the stationary receiver and device events. All of those except the two
     * switch-off reasons also drop the switch observer, so turning a switch back on can still
     * restart monitoring. Day and dispose stop charging events, and dispose alone removes the
     * clock alarms and receivers.
     */
    private void unregisterAll(int reason) {
        cancelScreenOffAlarm(reason);
        cancelCheckStationaryAlarm(reason);
        unregisterStepDetectorSensor();
        WhetstoneActivityManager.sleepModeUnregisterGpsCallback();
        if (reason == REASON_USER_SWITCH_OFF || reason == REASON_CLOUD_SWITCH_OFF
                || reason == REASON_DESK_CLOCK_REQUEST || reason == REASON_EXCEED_MAX_TIMES
                || reason == REASON_BACKUP_RESTORE || reason == REASON_ENTER_DAY
                || reason == REASON_DISPOSE) {
            unregisterCheckStationaryReceiver();
            stopListenDeviceState(reason);
        }
        if (reason == REASON_DESK_CLOCK_REQUEST || reason == REASON_EXCEED_MAX_TIMES
                || reason == REASON_BACKUP_RESTORE || reason == REASON_ENTER_DAY
                || reason == REASON_DISPOSE){
            unregisterSleepSwitchObserver();
        }
        if (reason == REASON_ENTER_DAY || reason == REASON_DISPOSE) {
            stopListenChargingState();
        }
        if (reason == REASON_DISPOSE) {
            cancelClockTimer();
            if (mClockReceiver != null) {
                mContext.unregisterReceiver(mClockReceiver);
                mClockReceiver = null;
            }
            unregisterRequestWakeReceiver();
        }
    }

    private void stopListenChargingState() {
        if (DBG_SLEEP) Slog.d(TAG, "stopListenChargingState");
        PowerKeeperManager pm = PowerKeeperManager.getInstance();
        EventsAggregator eventsAggregator = pm.getEventsAggregator();
        eventsAggregator.unregisterForCharging(mHandler);
    }

    /**
     * When the device is already charging at night start, chargingTime is set to the night start,
     * so the night's charged time counts from there; this relies on nightTime being assigned first
     * in MSG_ENTER_NIGHT.
     */
    private void startListenChargingState() {
        PowerKeeperManager pm = PowerKeeperManager.getInstance();
        mSleepState.isCharging = pm.isCharging();
        if (mSleepState.isCharging) {
            mSleepState.chargingTime = mSleepState.nightTime;
        }
        if (DBG_SLEEP) Slog.d(TAG, "startListenChargingState isCharging=" + mSleepState.isCharging);
        EventsAggregator eventsAggregator = pm.getEventsAggregator();
        eventsAggregator.registerForCharging(mHandler);
    }

    /**
     * Names appear in this fixed order whatever the bit positions, and 0 gives "default"; for
     * example, REASON_STEP_NOT_STATIONARY | REASON_LIGHT_LUX gives "step,light".
     */
    private String reasonToString(int reason) {
        String ret = null;
        if ((reason & REASON_PRESS_POWER_KEY) != 0) {
            ret = "press_power";
        }
        if ((reason & REASON_CHARGING) != 0) {
            ret = ret == null ? "charging" : ret + ",charging";
        }
        if ((reason & REASON_SCREEN_ON) != 0) {
            ret = ret == null ? "screen_on" : ret + ",screen_on";
        }
        if ((reason & REASON_USER_PRESENT) != 0) {
            ret = ret == null ? "user_present" : ret + ",user_present";
        }
        if ((reason & REASON_ENTER_DAY) != 0) {
            ret = ret == null ? "enter_day" : ret + ",enter_day";
        }
        if ((reason & REASON_POWERKEEPER_RESTART) != 0) {
            ret = ret == null ? "powerkeeper_restart" : ret + ",powerkeeper_restart";
        }
        if ((reason & REASON_USER_SWITCH_OFF) != 0) {
            ret = ret == null ? "user_off" : ret + ",user_off";
        }
        if ((reason & REASON_CLOUD_SWITCH_OFF) != 0) {
            ret = ret == null ? "cloud_off" : ret + ",cloud_off";
        }
        if ((reason & REASON_DISPOSE) != 0) {
            ret = ret == null ? "dispose" : ret + ",dispose";
        }
        if ((reason & REASON_STEP_NOT_STATIONARY) != 0) {
            ret = ret == null ? "step" : ret + ",step";
        }
        if ((reason & REASON_GPS_NOT_STATIONARY) != 0) {
            ret = ret == null ? "gps" : ret + ",gps";
        }
        if ((reason & REASON_WIFI_HOTSPOT_CONNECTED) != 0) {
            ret = ret == null ? "wifi_hotspot" : ret + ",wifi_hotspot";
        }
        if ((reason & REASON_SCREEN_OFF) != 0) {
            ret = ret == null ? "screen_off" : ret + ",screen_off";
        }
        if ((reason & REASON_ENTER_NIGHT) != 0) {
            ret = ret == null ? "enter_night" : ret + ",enter_night";
        }
        if ((reason & REASON_UNCHARGING) != 0) {
            ret = ret == null ? "uncharging" : ret + ",uncharging";
        }
        if ((reason & REASON_USER_SWITCH_ON) != 0) {
            ret = ret == null ? "user_on" : ret + ",user_on";
        }
        if ((reason & REASON_CLOUD_SWITCH_ON) != 0) {
            ret = ret == null ? "cloud_on" : ret + ",cloud_on";
        }
        if ((reason & REASON_LIGHT_LUX) != 0) {
            ret = ret == null ? "light" : ret + ",light";
        }
        if ((reason & REASON_SCREEN_OFF_TIME_OUT) != 0) {
            ret = ret == null ? "screen_off_timeout" : ret + ",screen_off_timeout";
        }
        if ((reason & REASON_CHECK_STATIONARY_TIME_OUT) != 0) {
            ret = ret == null ? "check_stationary_timeout" : ret + ",check_stationary_timeout";
        }
        if ((reason & REASON_DESK_CLOCK_REQUEST) != 0) {
            ret = ret == null ? "desk_clock" : ret + ",desk_clock";
        }
        if ((reason & REASON_EXCEED_MAX_TIMES) != 0) {
            ret = ret == null ? "max_times" : ret + ",max_times";
        }
        if ((reason & REASON_BACKUP_RESTORE) != 0) {
            ret = ret == null ? "backup_restore" : ret + ",backup_restore";
        }
        return ret == null ? "default" : ret;
    }

    private String stateToString(int state) {
        switch (state) {
            case STATE_IN_NIGHT:
                return "in_night";
            case STATE_MONITORING:
                return "monitoring";
            case STATE_ASLEEP:
                return "asleep";
            case STATE_AWAKE:
                return "awake";
            default:
                return "default";
        }
    }

    private static String[] mRestrictPkgs = InternationalAdapter.mRestrictPkgs;

    /**
     * Builds one policy for each listed package that is installed for this user and skips the
     * rest; it passes an empty window array when restricting and null when lifting, then hands the
     * list to the alarm controller.
     */
    private void restrictAlarm(boolean restrict) {
        logWithsLocal("restrictAlarm is " + restrict);
        PowerKeeperManager powerKeeperManager = PowerKeeperManager.getInstance();
        Map<String, Integer> packageNameToUid = powerKeeperManager.getPackageUidsMap(mContext.getUserId());
        ArrayList<AlarmPolicy> policies = new ArrayList<>();

        String[] windows = new String[0];

        for (int i = 0; i < mRestrictPkgs.length; ++i) {
            Integer uidBoxed = packageNameToUid.get(mRestrictPkgs[i]);
            if (uidBoxed != null) {
                AlarmPolicy policy;
                if (restrict) {
                    policy = new AlarmPolicy(uidBoxed, windows);
                } else {
                    policy = new AlarmPolicy(uidBoxed, (String[]) null);
                }
                policies.add(policy);
            }
        }
        AlarmController alarmController = powerKeeperManager.getAlarmController();
        alarmController.setAppsAlarmState(policies);
    }

    /**
     * Applies the sleep settings. Each item is recorded with setPreviousEnable and persisted
     * before it is changed, so a crash between the two still leaves a restore record. With
     * earthquake warning on, data, Wi-Fi, GPS, hotspot and notification wake are left alone, and
     * the allow-listed apps keep their network instead.
     */
    private void applySleepConfig(SleepState ss) {
        final PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "phoneSleepMode:sleep_enter");
        boolean milletEnable = SystemProperties.getBoolean("persist.sys.spc.powerkill.newpolicy.enable", false);
        wl.acquire(WAKELOCK_DEFAULT_TIMEOUT);
        StringBuilder changedState = new StringBuilder(256);
        changedState.append("applySleepConfig index=" + ss.index);
        Slog.i(TAG, "milletEnable is " + milletEnable);
        // Apps are killed unless the new kill-policy property is on and the cloud night-clean
        // switch is off.
        if (!milletEnable || getNightKillAppEnable()) {
            clearApp();
        }
        Slog.i(TAG, "mBugAppClearSwitch is " + mBugAppClearSwitch);
        if (mBugAppClearSwitch) {
            clearHaveBugApps();
        }
        int earthquakeWarningFlag = Settings.Secure.getIntForUser(
                ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER),
                "key_open_earthquake_warning", 0, UserHandle.USER_OWNER);
        Slog.i(TAG, "earthquakeWarningFlag is " + earthquakeWarningFlag);
        if (earthquakeWarningFlag != 1) {
            final TelephonyManager teleMgr = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            ss.setPreviousEnable(ss.INDEX_DATA, CommonAdapter.isDataEnabled(teleMgr));
            writeToDb(ss);
            if (ss.getPreviousEnable(ss.INDEX_DATA)) {
                changedState.append(" setDataEnabled false");
                CommonAdapter.setDataEnabled(teleMgr, false);
            }
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
            // The connected SSID is saved before Wi-Fi goes off; the platform's unknown-SSID
            // placeholder is not stored.
            if (NetUtils.isWifiConnected(mContext)) {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null && !info.getSSID().equals("<unknown ssid>")) {
                    SimpleSettings.Misc.putString(mContext, "wifi_ssid_when_sleep", info.getSSID());
                }
            }
            ss.setPreviousEnable(ss.INDEX_WIFI, wifiManager.isWifiEnabled());
            writeToDb(ss);
            if (ss.getPreviousEnable(ss.INDEX_WIFI)) {
                changedState.append(" setWifiEnabled false");
                wifiManager.setWifiEnabled(false);
            }
            // GPS and then the hotspot are closed later from the handler, 2 s apart, rather than
            // here.
            mHandler.sendEmptyMessageDelayed(MSG_SLEEP_CLOSE_GPS, 2000);
            // An unset notification setting counts as 2 on one device model and 1 elsewhere; the
            // saved value is written back on restore, and only a positive value needs restoring.
            int notification = Settings.System.getInt(mContext.getContentResolver(),
                    "wakeup_for_keyguard_notification", -1);
            if (notification == -1) {
                notification = isSupportAodAnimateDevice() ? 2 : 1;
            }
            ss.previousNotification = notification;
            ss.setRestore(ss.INDEX_NOTIFICATION, notification > 0);
            writeToDb(ss);
            if (notification > 0) {
                changedState.append(" setWakeUpForKeyguardNotification from " + notification + " to 0");
                Settings.System.putInt(mContext.getContentResolver(),
                        "wakeup_for_keyguard_notification", 0);
            }
        }
        // The fingerprint icon setting is touched only when the device reports this fingerprint
        // hardware property.
        if (SystemProperties.getBoolean("ro.hardware.fp.fod", false)) {
            ss.setPreviousEnable(ss.INDEX_FINGER, isFodAodShowEnable());
            writeToDb(ss);
            if (ss.getPreviousEnable(ss.INDEX_FINGER)) {
                changedState.append(" setFodAodShowEnable false");
                setFodAodShowEnable(false);
            }
        }
        ss.setPreviousEnable(ss.INDEX_PICKUP_WAKE, isPickupWakeupEnable());
        writeToDb(ss);
        if (ss.getPreviousEnable(ss.INDEX_PICKUP_WAKE)) {
            changedState.append(" setPickupWakeupEnable false");
            setPickupWakeupEnable(false);
        }
        ss.setPreviousEnable(ss.INDEX_LIGHT, Settings.Secure.getIntForUser(mContext.getContentResolver(),
                "light_turn_on", 0, UserHandle.USER_CURRENT) == 1);
        writeToDb(ss);
        if (ss.getPreviousEnable(ss.INDEX_LIGHT)) {
            changedState.append(" setLightEnabled false");
            Settings.Secure.putInt(mContext.getContentResolver(), "light_turn_on", 0);
        }
        BluetoothAdapter bluetoothAdapter = ((BluetoothManager) mContext.getSystemService(
                Context.BLUETOOTH_SERVICE)).getAdapter();
        boolean bluetoothOn = Settings.Secure.getIntForUser(mContext.getContentResolver(),
                "bluetooth_on", 0, UserHandle.USER_CURRENT) == 1;
        // Bluetooth is recorded as on whenever its setting is on, but it is switched off only when
        // no device is connected and no OPP transfer is running; when it stays on,
        // restoreSleepConfig later finds nothing to change and records a warning.
        boolean bluetoothConnected = isBlueToothConnected(mContext);
        ss.setPreviousEnable(ss.INDEX_BLUETOOTH, bluetoothOn);
        writeToDb(ss);
        if (ss.getPreviousEnable(ss.INDEX_BLUETOOTH) && !bluetoothConnected) {
            changedState.append("  setBluetoothEnabled false");
            Settings.Secure.putInt(mContext.getContentResolver(), "bluetooth_on", 0);
            bluetoothAdapter.disable();
        }
        if (earthquakeWarningFlag == 1) {
            changedState.append("  setNetworkEnabled false");
            handleNetworkForEarthquakeWarning(ss);
        }
        // Alarms are restricted unless earthquake warning is on and mControlAlarmEw is false;
        // restoreSleepConfig uses the same test to lift the restriction.
        if (earthquakeWarningFlag != 1 || mControlAlarmEw) {
            restrictAlarm(true);
        }
        logWithsLocal(changedState.toString());
        // After the settings change: listen for wake requests, announce sleep (state 1) and switch
        // the feature status to "sleep"; the wake lock is released here only if its timeout has
        // not already released it.
        registerRequestWakeReceiver();
        broadcastSleepState(1);
        notifySleepState(1, null);
        setSleepModeStatus(mContext, true);
        if (wl.isHeld()) {
            wl.release();
        }
    }

    /**
     * Marks the network item in both masks so restoreSleepConfig sees it, then allow-lists the
     * cloud apps.
     */
    private void handleNetworkForEarthquakeWarning(SleepState ss) {
        ss.setPreviousEnable(ss.INDEX_NETWORK, true);
        whitelistCloudAppsForEarthquakeWarning();
    }

    /**
     * Undoes applySleepConfig item by item. Each pending item's restore bit is cleared first, and
     * the saved value is then applied only if the current value differs; an equal value adds the
     * item to restoreWarning. Data, Wi-Fi, hotspot, GPS and notification wake are restored only
     * when earthquake warning is off.
     */
    private void restoreSleepConfig(SleepState ss) {
        StringBuilder changedState = new StringBuilder(256);
        changedState.append("restoreSleepConfig index=" + ss.index + " reason="
                + reasonToString(ss.quitReason[ss.index]));

        int earthquakeWarningFlag = Settings.Secure.getIntForUser(
                ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER),
                "key_open_earthquake_warning", 0, UserHandle.USER_OWNER);
        long delay = 0;
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (earthquakeWarningFlag != 1) {
            if (ss.needRestore(ss.INDEX_WIFI)) {
                ss.setRestore(ss.INDEX_WIFI, false);
                final boolean enable = ss.getPreviousEnable(ss.INDEX_WIFI);
                if (enable != wifiManager.isWifiEnabled()) {
                    changedState.append(" setWifiEnabled:" + enable);
                    wifiManager.setWifiEnabled(enable);
                    // Re-enabling Wi-Fi sets a 300 ms delay, which the data step below uses.
                    if (enable) delay = 300;
                } else {
                    changedState.append(" setWifiEnabled:warning");
                    ss.setRestoreWarning(ss.INDEX_WIFI);
                }
            }
        }
        if (earthquakeWarningFlag != 1) {
            if (ss.needRestore(ss.INDEX_WIFI_AP)) {
                ss.setRestore(ss.INDEX_WIFI_AP, false);
                final boolean enable = ss.getPreviousEnable(ss.INDEX_WIFI_AP);
                if (enable != wifiManager.isWifiApEnabled()) {
                    changedState.append(" setWifiApEnabled:" + enable);
                    WifiApAdapter.setWifiApEnabled(mContext, enable);
                } else {
                    ss.setRestoreWarning(ss.INDEX_WIFI_AP);
                    changedState.append(" setWifiApEnabled:warning");
                }
            }
        }
        final TelephonyManager teleMgr = (TelephonyManager) mContext.getSystemService(
                Context.TELEPHONY_SERVICE);
        if (earthquakeWarningFlag != 1) {
            if (ss.needRestore(ss.INDEX_DATA)) {
                ss.setRestore(ss.INDEX_DATA, false);
                final boolean enable = ss.getPreviousEnable(ss.INDEX_DATA);
                final WifiInfo info = wifiManager.getConnectionInfo();
                final int ip = info == null ? 0 : info.getIpAddress();
                if (enable != CommonAdapter.isDataEnabled(teleMgr)) {
                    // After Wi-Fi was re-enabled, data is set from a delayed runnable on the
                    // handler thread, which polls every 100 ms for up to 700 ms before calling
                    // setDataEnabled.
                    if (delay > 0) {
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                logWithsLocal("run setDataEnabled:" + enable);
                                final long start = System.currentTimeMillis();
                                while (System.currentTimeMillis() - start <= 300 + 400) {
                                    if (wifiManager.isWifiEnabled() && ip != 0) break;
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        Thread.currentThread().interrupt();
                                    }
                                }
                                CommonAdapter.setDataEnabled(teleMgr, enable);
                            }
                        };
                        changedState.append(" setDataEnabled delayMs=" + delay);
                        mHandler.postDelayed(r, delay);
                    } else {
                        changedState.append(" setDataEnabled:" + enable);
                        CommonAdapter.setDataEnabled(teleMgr, enable);
                    }
                } else {
                    changedState.append(" setDataEnabled:warning");
                    ss.setRestoreWarning(ss.INDEX_DATA);
                }
            }
        }
        if (earthquakeWarningFlag != 1) {
            if (ss.needRestore(ss.INDEX_GPS)) {
                ss.setRestore(ss.INDEX_GPS, false);
                final boolean enable = ss.getPreviousEnable(ss.INDEX_GPS);
                if (enable != CommonAdapter.isGpsEnabled(mContext)) {
                    changedState.append(" setGpsEnabled:" + enable);
                    CommonAdapter.setGpsEnabled(mContext, enable);
                } else {
                    changedState.append(" setGpsEnabled:warning");
                    ss.setRestoreWarning(ss.INDEX_GPS);
                }
            }
        }
        if (earthquakeWarningFlag != 1) {
            if (ss.needRestore(ss.INDEX_NOTIFICATION)) {
                ss.setRestore(ss.INDEX_NOTIFICATION, false);
                final int res = Settings.System.getInt(mContext.getContentResolver(),
                        "wakeup_for_keyguard_notification", 0);
                if (ss.previousNotification != res) {
                    changedState.append(" setWakeUpForKeyguardNotification from 0 to "
                            + ss.previousNotification);
                    Settings.System.putInt(mContext.getContentResolver(),
                        "wakeup_for_keyguard_notification", ss.previousNotification);
                } else {
                    changedState.append(" setWakeUpForKeyguardNotification:warning");
                    ss.setRestoreWarning(ss.INDEX_NOTIFICATION);
                }

            }
        }
        // The fingerprint icon, pickup wake, light and Bluetooth are restored whatever the
        // earthquake warning setting, matching applySleepConfig, which changes them in both cases.
        if (ss.needRestore(ss.INDEX_FINGER)) {
            ss.setRestore(ss.INDEX_FINGER, false);
            final boolean enable = ss.getPreviousEnable(ss.INDEX_FINGER);
            if (enable != isFodAodShowEnable()) {
                changedState.append(" setFodAodShowEnable:" + enable);
                setFodAodShowEnable(enable);
            } else {
                changedState.append(" setFodAodShowEnable:warning");
                ss.setRestoreWarning(ss.INDEX_FINGER);
            }
        }
        if (ss.needRestore(ss.INDEX_PICKUP_WAKE)) {
            ss.setRestore(ss.INDEX_PICKUP_WAKE, false);
            final boolean enable = ss.getPreviousEnable(ss.INDEX_PICKUP_WAKE);
            if (enable != isPickupWakeupEnable()) {
                changedState.append(" setPickupWakeupEnable:" + enable);
                setPickupWakeupEnable(enable);
            } else {
                changedState.append(" setPickupWakeupEnable:warning");
                ss.setRestoreWarning(ss.INDEX_PICKUP_WAKE);
            }
        }

        if (ss.needRestore(ss.INDEX_LIGHT)) {
            ss.setRestore(ss.INDEX_LIGHT, false);
            final boolean enable = ss.getPreviousEnable(ss.INDEX_LIGHT);
            if (enable != (Settings.Secure.getIntForUser(mContext.getContentResolver(), "light_turn_on", 0, UserHandle.USER_CURRENT) == 1)) {
                changedState.append(" setLightEnabled :" + enable);
                Settings.Secure.putInt(mContext.getContentResolver(), "light_turn_on", 1);
            } else {
                changedState.append("setLightEnabled:warning");
                ss.setRestoreWarning(ss.INDEX_LIGHT);
            }
        }

        // Re-enabling Bluetooth also registers BluetoothStartReceiver, which sends the
        // restrict-state broadcast once the adapter is on.
        if (ss.needRestore(ss.INDEX_BLUETOOTH)) {
            ss.setRestore(ss.INDEX_BLUETOOTH, false);
            final boolean enable = ss.getPreviousEnable(ss.INDEX_BLUETOOTH);
            if (enable != (Settings.Secure.getIntForUser(mContext.getContentResolver(), "bluetooth_on", 0, UserHandle.USER_CURRENT) == 1)) {
                changedState.append(" setBluetoothEnabled :" + enable);
                Settings.Secure.putInt(mContext.getContentResolver(), "bluetooth_on", 1);
                BluetoothManager bluetoothManager =(BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                bluetoothAdapter.enable();
                if (DBG_SLEEP) {
                    Log.d(TAG, "sleepmode quit bluetoothAdapter start and send bluetooth broadcast");
                }
                registerBluetoothStartReceiver();
            } else {
                changedState.append("setBluetoothEnabled:warning");
                ss.setRestoreWarning(ss.INDEX_BLUETOOTH);
            }
        }
        changedState.append("setTrafficControllerForSleepMode earthquakeWarningFlag is "
                + earthquakeWarningFlag + ", INDEX_NETWORK needRestore is " + ss.needRestore(ss.INDEX_NETWORK));
        // Only the network restore bit is cleared here.
        if (earthquakeWarningFlag == 1 && ss.needRestore(ss.INDEX_NETWORK)) {
            ss.setRestore(ss.INDEX_NETWORK, false);
            changedState.append("Restore network for exit sleep mode.");
        }

        if (earthquakeWarningFlag != 1 || mControlAlarmEw) {
            restrictAlarm(false);
        }

        logWithsLocal(changedState.toString());

        // Announces the exit (state 2) with the quit reason, puts back the saved feature status
        // and stops listening for wake requests.
        broadcastSleepState(2);
        notifySleepState(2, reasonToString(ss.quitReason[ss.index]));
        setSleepModeStatus(mContext, false);
        unregisterRequestWakeReceiver();
    }

    private void setFodAodShowEnable(boolean enable) {
        Settings.Secure.putIntForUser(mContext.getContentResolver(),
                "gxzw_icon_aod_show_enable", enable ? 1 : 0, UserHandle.USER_OWNER);
    }

    private boolean isFodAodShowEnable() {
        boolean ret = Settings.Secure.getIntForUser(mContext.getContentResolver(),
                "gxzw_icon_aod_show_enable", 1, UserHandle.USER_OWNER) == 1;
        if (DBG_SLEEP) {
            Slog.d(TAG, "isFodAodShowEnable ret=" + ret);
        }
        return ret;
    }

    /**
     * Compares the build device name with one fixed name; applySleepConfig uses it for the
     * notification default.
     */
    private boolean isSupportAodAnimateDevice() {
        return "perseus".equals(android.os.Build.DEVICE);
    }

    private boolean isPickupWakeupEnable() {
        boolean ret = MiuiSettings.System.getBooleanForUser(mContext.getContentResolver(),
                "pick_up_gesture_wakeup_mode", false, UserHandle.myUserId());
        if (DBG_SLEEP) {
            Slog.d(TAG, "isPickupWakeupEnable ret=" + ret);
        }
        return ret;
    }

    private void setPickupWakeupEnable(boolean enable) {
        MiuiSettings.System.putBooleanForUser(mContext.getContentResolver(),
                "pick_up_gesture_wakeup_mode", enable ? true : false, UserHandle.myUserId());
    }

    /**
     * Looks through up to 2000 running services for one specific backup transfer service, matched
     * by both class and package; debug builds also log every service name seen.
     */
    private boolean isBackupAndRestore() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceInfos = am.getRunningServices(2000);
        StringBuilder serviceInfoName = DBG_SLEEP ? new StringBuilder(2048) : null;
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfos) {
            if (serviceInfoName != null) {
                serviceInfoName.append(',');
                serviceInfoName.append(serviceInfo.service.getClassName());
            }
            if (serviceInfo.service.getClassName().equals("com.miui.backup.service.TransFileService")
                    && serviceInfo.service.getPackageName().equals("com.miui.backup")) {
                if (serviceInfoName != null) Slog.d(TAG, "isBackupAndRestore found "
                        + serviceInfoName);
                return true;
            }
        }
        if (serviceInfoName != null) Slog.d(TAG, "isBackupAndRestore " + serviceInfoName);
        return false;
    }

    /**
     * Handles three cases by slot state. Monitoring: sensing stops and the failure reason is
     * recorded, with charging taking precedence; switch-off reasons, and a desk clock request
     * between 05:00 and 23:00, also end monitoring for the night. Asleep: settings are restored,
     * the slot becomes awake, and then the next slot is prepared or, after the last slot,
     * everything stops. Any other state: only the switch-off and desk clock reasons tear anything
     * down.
     */
    private void tryToQuitSleep(int reason) {
        if (mSleepState.state[mSleepState.index] == STATE_MONITORING) {
            boolean cancel = cancelScreenOffAlarm(reason);
            if (cancelCheckStationaryAlarm(reason)) cancel = true;
            unregisterStepDetectorSensor();
            WhetstoneActivityManager.sleepModeUnregisterGpsCallback();
            if (mSleepState.isCharging) {
                mSleepState.failedReason[mSleepState.index] = REASON_CHARGING;
            } else {
                mSleepState.failedReason[mSleepState.index] = reason;
            }
            if (reason == REASON_USER_SWITCH_OFF || reason == REASON_CLOUD_SWITCH_OFF) {
                unregisterCheckStationaryReceiver();
                stopListenDeviceState(reason);
                cancel = true;
            }
            boolean close_flag = false;
            if (reason == REASON_DESK_CLOCK_REQUEST) {
                int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                if (DBG_SLEEP) {
                    Log.d(TAG, "monitoring currentHour " + currentHour + "  tryToQuitSleep: " + reasonToString(reason));
                }
                if (currentHour >= 5 && currentHour < 23) {
                    close_flag = true;
                }
                if (close_flag) {
                    unregisterCheckStationaryReceiver();
                    stopListenDeviceState(reason);
                    unregisterSleepSwitchObserver();
                    cancel = true;
                }
            }
            if (cancel) {
                // Logged only when something was actually cancelled or torn down.
                final int index = mSleepState.index;
                logWithsLocal("tryToQuitSleep index=" + index + " state="
                        + stateToString(mSleepState.state[mSleepState.index])
                        + " reason=" + reasonToString(reason | mSleepState.failedReason[mSleepState.index]));
            }
        } else if (mSleepState.state[mSleepState.index] == STATE_ASLEEP) {
            mSleepState.state[mSleepState.index] = STATE_AWAKE;
            if (mSleepState.sleepBatteryLevel > 0) {
                mSleepState.sleepTotalConsumeBattery += mSleepState.sleepBatteryLevel - Utils.getCurBatteryLevel(mContext);
                // The battery drop is added only when a start level was taken, and the start level
                // is then cleared so it is not counted twice.
                mSleepState.sleepBatteryLevel = 0;
            }
            mSleepState.quitReason[mSleepState.index] = reason;
            mSleepState.wakeTime[mSleepState.index] = (int) (SystemClock.elapsedRealtime() / 1000);
            restoreSleepConfig(mSleepState);
            writeToDb(mSleepState);
            if (mCheckSleepPower != null){
                mCheckSleepPower.cancelCheckPowerAlarm();
            }
            // Example with MAX_SLEEP_TIMES 2: waking from slot 0 moves to slot 1, while waking
            // from slot 1 gives 1 + 1 >= 2 and ends the night with REASON_EXCEED_MAX_TIMES.
            if (mSleepState.index + 1 >= mSleepState.MAX_SLEEP_TIMES) {
                unregisterAll(REASON_EXCEED_MAX_TIMES);
            } else {
                // A desk clock request advances the slot but leaves it in its reset state, and
                // between 05:00 and 23:00 it also stops the night.
                if (reason == REASON_DESK_CLOCK_REQUEST) {
                    boolean bool_off = false;
                    mSleepState.index++;
                    int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    if (DBG_SLEEP) {
                        Log.d(TAG, "sleeping currentHour " + currentHour + "  tryToQuitSleep: " + reasonToString(reason));
                    }
                    if (currentHour >= 5 && currentHour < 23) {
                        bool_off = true;
                    }
                    if (bool_off) {
                        unregisterAll(REASON_DESK_CLOCK_REQUEST);
                    }
                } else {
                    mSleepState.index++;
                    // Otherwise the next slot becomes MONITORING, so the next screen-off starts
                    // another attempt, unless a switch or a foreign SIM or network keeps it in
                    // IN_NIGHT.
                    if (mSleepState.isUserOff || mSleepState.isCloudOff || mSleepState.foreignSim > 0
                            || mSleepState.foreignNet > 0) {
                        mSleepState.state[mSleepState.index] = STATE_IN_NIGHT;
                        if (reason == REASON_USER_SWITCH_OFF || reason == REASON_CLOUD_SWITCH_OFF) {
                            unregisterAll(reason);
                        }
                    } else {
                        mSleepState.state[mSleepState.index] = STATE_MONITORING;
                    }
                }
            }
        } else if (reason == REASON_USER_SWITCH_OFF || reason == REASON_CLOUD_SWITCH_OFF||reason == REASON_DESK_CLOCK_REQUEST) {
            unregisterAll(reason);
        }
    }

    /**
     * Runs from the delayed handler message, so it first checks that the slot is still asleep and
     * inside the slot arrays. The current value is recorded and persisted before GPS is changed,
     * so it can be restored. Returns true only when it actually turned GPS off.
     */
    private boolean closeGps() {
        if (mSleepState.index < mSleepState.state.length
                && mSleepState.state[mSleepState.index] == STATE_ASLEEP) {
            mSleepState.setPreviousEnable(mSleepState.INDEX_GPS, CommonAdapter.isGpsEnabled(mContext));
            writeToDb(mSleepState);
            if (mSleepState.getPreviousEnable(mSleepState.INDEX_GPS)) {
                logWithsLocal("setGpsEnabled false");
                CommonAdapter.setGpsEnabled(mContext, false);
                return true;
            }
        } else {
            logWithsLocal("ignore setGpsEnabled");
        }
        return false;
    }

    /**
     * Same as closeGps, but for the hotspot.
     */
    private boolean closeWifiAp() {
        if (mSleepState.index < mSleepState.state.length
                && mSleepState.state[mSleepState.index] == STATE_ASLEEP) {
            final boolean isEnabled = ((WifiManager) mContext.getSystemService(
                    Context.WIFI_SERVICE)).isWifiApEnabled();
            mSleepState.setPreviousEnable(mSleepState.INDEX_WIFI_AP, isEnabled);
            writeToDb(mSleepState);
            if (mSleepState.getPreviousEnable(mSleepState.INDEX_WIFI_AP)) {
                logWithsLocal("setWifiApEnabled false");
                WifiApAdapter.setWifiApEnabled(mContext, false);
                return true;
            }
        } else {
            logWithsLocal("ignore setWifiApEnabled");
        }
        return false;
    }

    /**
     * Broadcasts the state number and tells listeners true for 1 (entry, which equals
     * STATE_IN_NIGHT) and false for 2 (exit).
     */
    private void broadcastSleepState(int state) {
        Intent intent = new Intent("com.miui.powerkeeper_sleep_changed");
        intent.putExtra("state", state);
        mContext.sendBroadcast(intent);

        for (PowerKeeperInterface.SleepModeListener listener : listeners) {
            listener.onSleepMode(state == STATE_IN_NIGHT);
        }
        Slog.d(TAG, "sleepstate broadcast:" + intent);
    }

    /**
     * Sends an explicit broadcast to the Bluetooth package for all users, carrying the previous
     * and new adapter states and a write flag.
     */
    private void sendRestrictStateChanged(Context context, int previousState, int newState, boolean stateWrite) {
        Log.i(TAG, "sendRestrictStateChanged Change: " + previousState + " ---> " + newState);
        Intent intent = new Intent("android.xiaomi.bluetooth.WRITE_RESTRICT_STATE_CHANGED");
        intent.setPackage("com.android.bluetooth");
        intent.putExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", previousState);
        intent.putExtra("android.bluetooth.adapter.extra.STATE", newState);
        intent.putExtra("android.xiaomi.bluetooth.BLUETOOTH_RESTRICT_STATE_WRITE", stateWrite);
        intent.addFlags(0x4000000);
        intent.setFlags(268435456);
        context.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /**
     * Reaches the network manager through reflection: it reads the service name constant, fetches
     * that service's binder, wraps it, asks it for the network manager binder, and invokes
     * onSleepModeWhitelistChange with the uid. Any failure along the chain is logged and
     * swallowed.
     */
    private static void onSleepModeWhitelistChange(final int value,final boolean enabled) {
        try {
            Class<?> contextClass = Class.forName("android.content.Context");
            String serviceKey = (String) ReflectUtil.getStaticObjectField(contextClass,
                    "NETWORKMANAGEMENT_SERVICE", String.class);

            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            IBinder networkManagementServiceIBinderReference = (IBinder) ReflectUtil.callStaticObjectMethod(
                    serviceManagerClass, IBinder.class, "getService", new Class[]{String.class},
                    new Object[]{serviceKey});

            Class<?> networkManagementService$StubClass = Class.forName("android.os.INetworkManagementService$Stub");
            Object iNetworkManagementService = ReflectUtil.callStaticObjectMethod(
                    networkManagementService$StubClass, "asInterface", new Class[]{IBinder.class},
                    new Object[]{networkManagementServiceIBinderReference});

            Object iMiuiNetworkServiceIBinderReference = ReflectUtil.callObjectMethod(
                    iNetworkManagementService, "getMiuiNetworkManager", null, new Object[0]);

            IMiuiNetworkManager imn = IMiuiNetworkManager.Stub.asInterface((IBinder)iMiuiNetworkServiceIBinderReference);

            Method methodReflect = IMiuiNetworkManager.class.getMethod("onSleepModeWhitelistChange",
                            int.class, boolean.class);

            boolean result = (Boolean) methodReflect.invoke(imn, value, enabled);

            if (result) {
                Log.i(TAG, "onSleepModeWhitelistChange: appId is "+value+", added is "+enabled);
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }
    }

    /**
     * Each allow-listed package whose uid resolves is added; a negative uid is skipped.
     */
    private void whitelistCloudAppsForEarthquakeWarning() {
        for (String pkg : getCloudAppsNetWhiteListOfEarthquakeWarn()) {
            int uid = PackageUtil.getUidByPackageName(mContext, pkg);
            Log.i(TAG, "whitelisting network for package " + pkg + " with UID " + uid);
            if (uid >= 0) {
                onSleepModeWhitelistChange(uid, true);
            }
        }
    }

    /**
     * Packages are separated by semicolons; returns null when the config is unavailable or the
     * list is empty.
     */
    private String[] getCloudAppsListOfBugAppsClear() {
        String apps = null;
        String splitAppsConnectStr = ";";
        String [] packageAppsArray = null;
        CloudObserver observer = CloudObserver.getInstance();
        JSONObject jSONObject = observer.getConfig(CloudConfigKeys.BUG_APPS_CLEAR);
        boolean isCloudWorked = observer.isConfigAvailable(CloudConfigKeys.BUG_APPS_CLEAR);

        if (isCloudWorked && jSONObject != null) {
            apps = jSONObject.optString("bugApps", "");
        }

        if (apps != null && !"".equals(apps)) {
            packageAppsArray = apps.split(splitAppsConnectStr);
        }

        return packageAppsArray;
    }

    /**
     * Skips locked apps. For the others with running processes, it takes the first process's uid
     * and kills the package only when its active type shares a bit with 3. Errors are logged per
     * package, so the loop goes on.
     */
    private void clearHaveBugApps() {
        String[] bugApps = getCloudAppsListOfBugAppsClear();
        if (bugApps == null) {
            return;
        }
        for (String pkg : bugApps) {
            boolean isLocked = ProcessManager.isLockedApplication(pkg, 0);
            Log.d(TAG, " is unLocked  \uff1a" + isLocked);
            if (!isLocked) {
                try {
                    List infoList = ProcessManager.getRunningProcessInfoByPackageName(pkg);
                    if (infoList != null && !infoList.isEmpty()) {
                        int uid = ((RunningProcessInfo) infoList.get(0)).mUid;
                        ActiveController activeController = PowerKeeperManager.getInstance().getActiveController();
                        if ((activeController.getAppActiveType(uid) & 3) != 0) {
                            ProcessManager.kill(new ProcessConfig(13, pkg, uid));
                            logWithsLocal("bug Apps Clear kill  " + pkg);
                        } else {
                            Log.d(TAG, "the kill app info " + pkg + "  isKilled : "
                                    + ((activeController.getAppActiveType(uid) & 3) != 0));
                        }
                    } else {
                        Log.d(TAG, pkg + " ->  infoList is null");
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
        }
    }

    private String mNetworkAllowApps;
    /**
     * mNetworkAllowApps is comma-separated and must not be null here; the constructor seeds it
     * before anything else.
     */
    private String[] getCloudAppsNetWhiteListOfEarthquakeWarn() {
        String splitAppsConnectStr = ",";

        Log.i(TAG, "get sleep mode network allow apps is " + mNetworkAllowApps);
        String [] packageAppsArray = mNetworkAllowApps.split(splitAppsConnectStr);
        return packageAppsArray;
    }

    private static final String ACTION_BLUETOOTH_OPP_INBOUND_START = "com.android.bluetooth.opp.BLUETOOTH_OPP_INBOUND_START";
    private static final String ACTION_BLUETOOTH_OPP_INBOUND_END = "com.android.bluetooth.opp.BLUETOOTH_OPP_INBOUND_END";
    private static final String ACTION_BLUETOOTH_OPP_OUTBOUND_START = "com.android.bluetooth.opp.BLUETOOTH_OPP_OUTBOUND_START";
    private static final String ACTION_BLUETOOTH_OPP_OUTBOUND_END = "com.android.bluetooth.opp.BLUETOOTH_OPP_OUTBOUND_END";
    /**
     * True when the adapter is enabled and either a bonded device is connected or a GATT or GATT
     * server device is connected or connecting, or when an OPP transfer is running; false
     * otherwise.
     */
    public boolean isBlueToothConnected(Context context) {
        boolean isEnable = false;
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothManager bluetoothManager = null;
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> leDevices = bluetoothManager.getDevicesMatchingConnectionStates(
                BluetoothProfile.GATT_SERVER, new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING});
        List<BluetoothDevice> devices = bluetoothManager.getDevicesMatchingConnectionStates(
                BluetoothProfile.GATT, new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING});
        int deviceNum = Math.max(leDevices.size(),devices.size());
        if (btAdapter != null) {
            if (btAdapter.isEnabled()) {
                boolean isCommonBTDeviceConntcting = false;
                Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
                for (BluetoothDevice bondedDevice : bondedDevices) {
                    isCommonBTDeviceConntcting = bondedDevice.isConnected();
                    if (isCommonBTDeviceConntcting) {
                        break;
                    }
                }
                Slog.d(TAG, "the common bluetooth device state is:" + isCommonBTDeviceConntcting);
                if (isCommonBTDeviceConntcting || deviceNum > 0) {
                    Slog.d(TAG, "low energy bluetooth devices list size is "+deviceNum);
                    return true;
                }
            }
        }

        if (this.oppState) {
            Slog.d(TAG, "the OPP transpormission state is:" + this.oppState);
            return true;
        }

        return isEnable;
    }


    /**
     * Cloud night-clean switch; false when the config is unavailable.
     */
    private boolean getNightKillAppEnable() {
        boolean nightCleanEnable = false;
        CloudObserver observer = CloudObserver.getInstance();
        JSONObject jSONObject = observer.getConfig(CloudConfigKeys.NIGHT_CLEAN);
        boolean isCloudWorked = CloudObserver.getInstance().isConfigAvailable(CloudConfigKeys.NIGHT_CLEAN);
        if (isCloudWorked && jSONObject != null) {
            nightCleanEnable = jSONObject.optBoolean("night_switch", false);
            Log.d(TAG, "Sleep Mode nightCleanEnable is " + nightCleanEnable);
        }
        return nightCleanEnable;
    }

    /**
     * Kills apps through a process config that spares the active-package whitelist when there is
     * one, logs the key event, and then lets PowerStateMachine clear inactive apps; a kill failure
     * is only logged.
     */
    private void clearApp() {
        ProcessConfig config = new ProcessConfig(15);
        List<String> whiteList = PowerKeeperManager.getInstance().getActiveController().getActivePkgList(mContext, 3);
        if (whiteList != null) {
            config.setWhiteList(whiteList);
        }
        PowerLog.recordKey("AutoLockOffClean in sleep " + (whiteList == null ? "" : whiteList.toString()));
        if (DBG_SLEEP) Slog.d(TAG, "clearApp whiteList=" + whiteList);
        try {
            ProcessManager.kill(config);
        } catch (Exception e) {
            Slog.e(TAG, "clearApp", e);
        }
        PowerStateMachine.clearUnactiveApps(mContext);
    }

    private static final String SETTINGS_SLEEP_MODE_SWITCH_ATTR =
            "sec_pc_config_scenario_policies_open";

    /**
     * Registers the satellite service-state listener only when both the device and the carrier
     * support satellite and it is enabled; the listener turns satellite off once service drops.
     */
    private void stopSatellite() {
        try {
            TelephonyManagerEx telephonyEx = TelephonyManagerEx.getDefault();
            TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyEx == null) {
                Log.d(TAG, "telephonyManagerEx is null");
                return;
            }
            if (!telephonyEx.isSupportSatelliteByDevice()) {
                logWithsLocal("device don't support Satellite");
            } else if (!telephonyEx.isSupportSatelliteByCarrier()) {
                logWithsLocal("sim don't support Satellite");
            } else {
                if (telephonyEx.isSatelliteEnabled()) {
                    // The listener is kept in mServiceStateListener so that screen-on and day
                    // entry can unregister it.
                    mServiceStateListener = new PhoneSleepModeController.SatelliteServiceStateListener();
                    if (telephonyManager != null) {
                        logWithsLocal("registerTelephonyCallback!!!");
                        telephonyManager.registerTelephonyCallback(mContext.getMainExecutor(), mServiceStateListener);
                    }
                } else {
                    logWithsLocal("user don't open satellite!!!");
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * When service is lost while satellite is still enabled, it disables satellite and unregisters
     * itself.
     */
    class SatelliteServiceStateListener extends TelephonyCallback implements TelephonyCallback.ServiceStateListener {
        @Override
        public void onServiceStateChanged(@NonNull ServiceState ss) {
            try {
                TelephonyManagerEx telephonyEx = TelephonyManagerEx.getDefault();
                TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
                logWithsLocal("satellite service state change -> " + ss.getState() + "  satellite isSatelliteEnabled  " + telephonyEx.isSatelliteEnabled());
                if (ServiceState.STATE_OUT_OF_SERVICE == ss.getState()
                        && telephonyEx.isSatelliteEnabled()) {
                    telephonyEx.setSatelliteEnableByUser(false, 1008);
                    logWithsLocal("sleep mode stop the satellite communication\uff0cthe satelliteEnabled is : " + telephonyEx.isSatelliteEnabled());
                    if (telephonyManager != null && mServiceStateListener != null) {
                        telephonyManager.unregisterTelephonyCallback(mServiceStateListener);
                        mServiceStateListener = null;
                        logWithsLocal("sleep mode unregisterTelephonyCallback!!!");
                    }
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * With arguments it runs one debug action and returns: -ed and -en queue day and night entry
     * at the front, -st and -sc fire the screen-off timeout and the stillness check, -fs toggles
     * forced sleep, and -a prints the state. Without arguments it prints the log, the state, the
     * last reboot time and which receivers, observers and sensors are still held.
     */
    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        if (args != null && args.length > 0) {
            switch (args[0]) {
                case "-ed": {
                    mHandler.sendMessageAtFrontOfQueue(
                            mHandler.obtainMessage(MSG_ENTER_DAY));
                    pw.println("Send message MSG_ENTER_DAY");
                } break;
                case "-en": {
                    mHandler.sendMessageAtFrontOfQueue(
                            mHandler.obtainMessage(MSG_ENTER_NIGHT, REASON_ENTER_NIGHT, -1));
                    pw.println("Send message MSG_ENTER_NIGHT");
                } break;
                case "-st": {
                    mHandler.sendEmptyMessage(MSG_SCREEN_OFF_TIMEOUT);
                    pw.println("Send message MSG_SCREEN_OFF_TIMEOUT");
                } break;
                case "-sc": {
                    mHandler.sendEmptyMessage(MSG_SLEEP_CHECK);
                    pw.println("Send message MSG_SLEEP_CHECK");
                } break;
                case "-fs": {
                    mForceSleep = !mForceSleep;
                    pw.println("Force sleep status changed. mForceSleep=" + mForceSleep);
                } break;
                case "-a": {
                    pw.println("SleepState=" + mSleepState);
                } break;
            }
            return;
        }
        pw.println("dump of " + getClass().getSimpleName() + ":");
        mLocalLog.dump(fd, pw, args);
        pw.println("SleepState=" + mSleepState);
        pw.println(KEY_SLEEP_REBOOT_TIME + "=" +
                SimpleSettings.Misc.getString(mContext, KEY_SLEEP_REBOOT_TIME, ""));
        StringBuilder sb = new StringBuilder(256);
        if (mCheckStationaryReceiver != null) sb.append(" mCheckStationaryReceiver");
        if (mRequestWakeReceiver != null) sb.append(" mRequestWakeReceiver");
        if (mSleepSwitchObserver != null) sb.append(" mSleepSwitchObserver");
        if (!WhetstoneActivityManager.isEmptyOfGpsCallback()) sb.append(" mGpsCallback");
        if (mSensorEventListener != null) sb.append(" mSensorEventListener");
        if (mStepDetector != null) sb.append(" mStepDetector");
        if (mLightSensor != null) sb.append(" mLightSensor");
        if (sb.length() > 0) pw.println("Not empty pointers:" + sb);
    }

    /**
     * Optional battery guard: an alarm set 2 hours after sleep starts (5 minutes in debug timing)
     * compares the battery drop since sleep with a cloud threshold and reboots when the threshold
     * is reached; the receiver runs on the handler thread.
     */
    private class CheckSleepPower extends BroadcastReceiver {
        private final int DEFAULT_DELAY = DBG_COMPRESS_TIME ? 5 * 60 * 1000 : 2 * 60 * 60 * 1000;
        private final String ACTION_SLEEP_CHECK_POWER = "com.miui.powerkeeper.sleep_check_power";
        private PendingIntent mCheckPowerPi;

        public CheckSleepPower() {
            if (DBG_SLEEP) Slog.d(TAG, "CheckSleepPower construct");
            IntentFilter ift = new IntentFilter(ACTION_SLEEP_CHECK_POWER);
            mContext.registerReceiver(this, ift, null, mHandler, Context.RECEIVER_NOT_EXPORTED);
        }

        /**
         * Returns whether an alarm was armed; called when sleep ends.
         */
        public boolean cancelCheckPowerAlarm() {
            if (mCheckPowerPi == null) return false;
            if (DBG_SLEEP) Slog.d(TAG, "cancelCheckPowerAlarm reason=");
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(mCheckPowerPi);
            mCheckPowerPi = null;
            return true;
        }

        /**
         * Unregisters this receiver and cancels its alarm; called on day entry.
         */
        public void dispose() {
            if (DBG_SLEEP) Slog.d(TAG, "CheckSleepPower dispose");
            mContext.unregisterReceiver(this);
            cancelCheckPowerAlarm();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent == null ? null : intent.getAction();
            if (ACTION_SLEEP_CHECK_POWER.equals(action)) {
                // Ignored unless the device is still asleep; a missing or non-positive threshold
                // also stops it, except in debug timing.
                if (mSleepState.state[mSleepState.index] != STATE_ASLEEP) {
                    logWithsLocal("CheckSleepPower abandon");
                    return;
                }
                final String threshold = CloudFunctionConfig.getFunctionParameters(mContext,
                        FUNC_SLEEP_REBOOT, "");
                int val = Utils.toInt(threshold, -1);
                if (!DBG_COMPRESS_TIME && val <= 0) {
                    logWithsLocal("CheckSleepPower invalid threshold");
                    return;
                }
                final int newLevel = Utils.getCurBatteryLevel(mContext);
                // Example with threshold 10 and a sleep level of 80: a level of 75 (drop 5) is
                // ignored, while 68 (drop 12) saves the time and reboots. The time is stored first
                // so that dump and readFromDb can show it.
                if (mSleepState.sleepBatteryLevel - newLevel < val) {
                    logWithsLocal("CheckSleepPower ignore threshold=" + val + " currentLevel="
                            + newLevel + " sleepLevel=" + mSleepState.sleepBatteryLevel);
                } else {
                    SimpleSettings.Misc.putString(mContext, KEY_SLEEP_REBOOT_TIME,
                            Utils.getCurrentFormatTime());
                    final PowerManager pm = (PowerManager) mContext.getSystemService(
                            Context.POWER_SERVICE);
                    pm.reboot("quiescent");
                }
            }
        }

        /**
         * One alarm per instance, armed from MSG_SLEEP_CHECK when sleep starts; onReceive does not
         * re-arm it after it fires.
         */
        public void resetCheckPowerAlarm() {
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            if (mCheckPowerPi == null) {
                Intent intent = new Intent(ACTION_SLEEP_CHECK_POWER);
                mCheckPowerPi = PendingIntent.getBroadcast(mContext, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                logWithsLocal("resetCheckPowerAlarm");
            } else {
                alarmManager.cancel(mCheckPowerPi);
                logWithsLocal("resetCheckPowerAlarm with cancel");
            }
            alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime() + DEFAULT_DELAY, mCheckPowerPi);
        }
    }
}
