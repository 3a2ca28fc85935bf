/*
 * Runs a tablet night sleep mode as a state machine on one handler thread. Receivers, sensor
 * listeners, a uevent observer and settings observers turn clock alarms and screen, charging,
 * power key, motion, light, GPS, hotspot and pen events into SleepHandler messages, which move
 * SleepState.state[index] through in-night (1), monitoring (2), asleep (3), awake (4) and deep
 * sleep (5). Entering sleep switches radios and wake features off, saving each prior setting as
 * bits in SleepState.previous and restore and persisting them with writeToDb; quitting replays
 * those bits in restoreSleepConfig. Each night allows up to MAX_SLEEP_TIMES attempts, and the
 * enter-day alarm tears monitoring down and arms the next night alarm.
 */
package com.miui.powerkeeper.statemachine;

import android.annotation.NonNull;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.net.wifi.SoftApInfo;
import android.net.wifi.WifiClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.UEventObserver;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.LocalLog;
import android.util.Log;
import android.util.Slog;

import cloud.CloudConfigKeys;
import cloud.CloudObserver;
import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.utils.InternationalAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;
import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.net.wifi.WifiInfo;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.CommonAdapter;
import com.miui.powerkeeper.utils.NetUtils;
import com.miui.powerkeeper.utils.PowerLog;
import com.miui.powerkeeper.utils.WifiApAdapter;
import java.util.Calendar;
import miui.process.ProcessConfig;
import miui.process.ProcessManager;
import org.json.JSONArray;
import android.app.ActivityManager;
import android.content.IntentFilter;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.provider.MiuiSettings;
import android.text.TextUtils;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.utils.Utils;
import miui.util.HardwareInfo;
import org.json.JSONException;
import android.os.Bundle;
import android.os.SystemClock;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.controller.AlarmController;
import com.miui.whetstone.AlarmPolicy;
import com.miui.whetstone.WhetstoneActivityManager;
import java.util.Map;
import java.util.Random;
import android.bluetooth.BluetoothProfile;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.tracker.TrackerManager;
import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Objects;
import android.os.Looper;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import java.text.DecimalFormat;
import android.os.AsyncResult;
import android.os.HandlerExecutor;

// Drives the pad sleep mode state machine: the handler reacts to screen, charging, power key,
// sensor, Wi-Fi AP, GPS and timer events and moves the sleep state between day, asleep and deep sleep.
public class PadSleepModeController extends SleepModeControllerNew {

    private static final String TAG = "power.sleep.pad";
    /**
     * When the debug log property for the time tag is on, every timing constant below shrinks to
     * about a minute (the 30-minute screen-off wait becomes 1 minute, the 24-hour stand time
     * becomes 1 minute). resetThreshold then also ignores cloud limits on attempt count and
     * stationary time. Turning it on also turns on DBG_SLEEP.
     */
    private static final boolean DBG_COMPRESS_TIME = Log.isLoggable("power.sleep.time.pad", Log.DEBUG);
    private static final boolean DBG_SLEEP = DBG_COMPRESS_TIME
            || Log.isLoggable("power.sleep.pad", Log.DEBUG);

    /**
     * Motion sensor of the vendor type in SENSOR_TYPE_AMD, looked up and registered in the
     * constructor. Its events whose first value is 1 restart the deep-sleep countdown through
     * MSG_AMD_SENSOR_CHANGE. It stays null on hardware without such a sensor, and then nothing
     * drives deep sleep from motion.
     */
    private Sensor mAmdSensor;
    private AmdSensorListener mAmdSensorListener;

    /**
     * Ambient light sensor, non-null only while registered: registerLightSensor sets it and
     * unregisterLightSensor clears it. exitDeepSleep and dump read it as a flag that the light
     * part of the stationary check is running.
     */
    private Sensor mLightSensor;

    // for sensor
    private LightSensorListener mLightSensorListener;

    /**
     * Exists only from an enter-night message with the sleep_reboot setting on until the next
     * enter-day message, which disposes it and sets it back to null. Null means no battery-drain
     * reboot check is running tonight, so every use checks it first.
     */
    private CheckSleepPower mCheckSleepPower;
    /**
     * Watches the user, cloud and deep-sleep cloud switches. Non-null means all three observers
     * are registered, which registerSleepSwitchObserver uses to skip a second registration and
     * unregisterSleepSwitchObserver uses to skip removal.
     */
    private SleepSwitchObserver mSleepSwitchObserver;
    /**
     * True between a Bluetooth OPP transfer start and end broadcast. isBlueToothConnected treats a
     * running transfer as a connection, so applySleepConfig leaves Bluetooth on and the enhanced
     * deep-sleep cleanup is skipped during a transfer.
     */
    private boolean oppState = false;

    /**
     * Alarm broadcast actions armed by startDayClockTimer and startNightClockTimer; ClockReceiver
     * turns them into MSG_ENTER_DAY and MSG_ENTER_NIGHT placed at the front of the handler queue.
     */
    private static final String ACTION_ENTER_DAY = "com.miui.powerkeeper.enter_day";
    private static final String ACTION_ENTER_NIGHT = "com.miui.powerkeeper.enter_night";
    /**
     * Lower-case substrings matched against bonded Bluetooth device names by
     * getPenOrKeyboardConnectStatus.
     */
    private static final String KEYBOARD = "keyboard";
    private static final String PEN = "pen";

    /**
     * Handler message numbers. SleepHandler switches on the raw values (8 here, 9 for
     * MSG_SLEEP_CHECK, 14 for the deep check and so on), so renumbering a constant means changing
     * the matching case label too.
     */
    private static final int MSG_SCREEN_OFF_TIMEOUT = 8;
    private static final String ACTION_CHECK_STATIONARY = "com.miui.powerkeeper.check_stationary";
    // alarm for ACTION_CHECK_STATIONARY
    PendingIntent mCheckStationaryPi;
    /**
     * Upper bound of the random delay added to the enter-day alarm: 30 min (1,800,000 ms), or 1
     * min in compressed-time mode, so the day alarm lands somewhere between END_TIME:00 and
     * END_TIME:30.
     */
    private static final int RANDOM_DURATION = (DBG_COMPRESS_TIME ? 1 : 30) * 60 * 1000;
    // screen-off check periods
    private static final int[] CHECK_SCREEN_OFF_DURATION = DBG_COMPRESS_TIME ? // (ms)
             new int[]{60*1000, 60*1000, 60*1000, 60*1000} :
             new int[]{30 *60*1000, 15 *60*1000, 10 *60*1000, 5 *60*1000};

    public static final String FUNC_SLEEP_REBOOT = "sleep_reboot";

    // period of the stationary check (ms)
    private static final int CHECK_STATIONARY_DURATION = DBG_COMPRESS_TIME ? 1 * 60 * 1000 : 10 * 60 * 1000;
    /**
     * Broadcast fired by the screen-off alarm; CheckStationaryReceiver turns it into
     * MSG_SCREEN_OFF_TIMEOUT, which starts the stationary checks once the screen has stayed off
     * long enough.
     */
    private static final String ACTION_SCREEN_OFF_TIMEOUT = "com.miui.powerkeeper.screen_off_timeout";
    // alarm for ACTION_SCREEN_OFF_TIMEOUT
    PendingIntent mScreeenOffPi;

    /**
     * Network connectivity sampled when applySleepConfig runs, and set back to false at the start
     * of every tryToQuitSleep. The enhanced deep-sleep app kill only runs when it is false, so a
     * device that was online at sleep entry keeps its apps.
     */
    private boolean mNetCheck;
    /**
     * Message for the deep stationary alarm; handled as case 14, which either promotes asleep to
     * deep sleep or runs the deep checks.
     */
    private static final int MSG_SLEEP_DEEP_CHECK = 14;

    private static final int MSG_AMD_SENSOR_CHANGE = 15;

    private static final int MSG_DESK_CLOCK_REQUEST_QUIT = 10;

    /**
     * Ring buffer of recent logWithsLocal messages that dump prints; it keeps 128 entries when
     * sleep debugging is on and 64 otherwise, dropping the oldest first.
     */
    private LocalLog mLocalLog = new LocalLog(DBG_SLEEP ? 128 : 64);

    /**
     * Each receiver field is non-null exactly while its receiver is registered: the register
     * methods return early when it is set and the unregister methods null it, so
     * unregisterReceiver is only called on registered receivers.
     */
    private BluetoothStartReceiver mBluetoothStartReceiver;
    private ClockReceiver mClockReceiver;
    private CheckDeepStationaryReceiver mCheckDeepStationaryReceiver;

    private CheckStationaryReceiver mCheckStationaryReceiver;
    private RequestWakeReceiver mRequestWakeReceiver;

    /**
     * Set together with mHotsSpotSoftApCallback when a stationary phase starts (screen-off timeout
     * or AMD timeout) and cleared together when the screen turns on or sleep is entered. Both must
     * be non-null before the callback is unregistered, which every teardown site checks.
     */
    private WifiManager mWifiManager;
    private HotsSpotSoftApCallback mHotsSpotSoftApCallback;

    /**
     * Reason bits, one per cause, so several causes can be OR-ed into failedReason. The handler
     * and tryToQuitSleep compare against raw values (32 is REASON_DESK_CLOCK_REQUEST, 536870912 is
     * REASON_DEEP_CLOUD_SWITCH_OFF, 33554432 is REASON_EXCEED_MAX_TIMES), and reasonToString turns
     * each set bit into a name for logs.
     */
    private final int REASON_PRESS_POWER_KEY = 1 << 0;
    private final int REASON_CHARGING = 1 << 1;
    private final int REASON_SCREEN_ON = 1 << 2;
    private final int REASON_USER_PRESENT = 1 << 3;
    private final int REASON_ENTER_DAY = 1 << 4;
    private final int REASON_DESK_CLOCK_REQUEST = 1 << 5;
    private final int REASON_USER_SWITCH_OFF = 1 << 6;
    private final int REASON_CLOUD_SWITCH_OFF = 1 << 7;
    private final int REASON_LIGHT_LUX = 1 << 8;
    private final int REASON_BACKUP_RESTORE = 1 << 9;
    private final int REASON_AMD_NOT_STATIONARY = 1 << 10;
    private final int REASON_GPS_NOT_STATIONARY = 1 << 11;
    private final int REASON_WIFI_HOTSPOT_CONNECTED = 1 << 12;
    private final int REASON_AMD_SENSOR_TIME_OUT = 1 << 13;
    private final int REASON_AMD_SENSOR_CHANGE = 1 << 14;
    private final int REASON_PEN_PICK_UP = 1 << 15;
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
    private final int REASON_ENTER_DEEP_SLEEP = 1 << 26;
    private final int REASON_EXIT_DEEP_SLEEP = 1 << 27;
    private final int REASON_NOT_SLEEP_STATE = 1 << 28;
    private final int REASON_DEEP_CLOUD_SWITCH_OFF = 1 << 29;
    private final int REASON_DEEP_CLOUD_SWITCH_ON = 1 << 30;
    /**
     * 1 << 31 is Integer.MIN_VALUE, so any reason containing this bit is a negative int; tests
     * with & still work, but ordering comparisons on reasons would not.
     */
    private final int REASON_AUDIO_ACTIVE_BG = 1 << 31;

    /**
     * Bits of rejectReason, which SleepState.toJson builds from the off switches and the foreign
     * SIM and network counts using the same literal values.
     */
    private final int REJECT_REASON_USER_CLOSE = 1;
    private final int REJECT_REASON_CLOUD_CLOSE = 1 << 1;
    private final int REJECT_REASON_FOREIGN_NETWORK = 1 << 2;
    private final int REJECT_REASON_ONE_FOREIGN_SIM = 1 << 3;
    private final int REJECT_REASON_TWO_FOREIGN_SIM = 1 << 4;
    private final int REJECT_REASON_DEEP_SLEEP_CLOUD_CLOSE = 1 << 5;

    /**
     * Values stored in SleepState.state[index]; stateToString and the handler use the raw numbers
     * 0 to 5 rather than these names.
     */
    private final int STATE_DEFAULT = 0;
    private final int STATE_IN_NIGHT = 1;
    private final int STATE_MONITORING = 2;
    private final int STATE_ASLEEP = 3;
    private final int STATE_AWAKE = 4;
    private final int STATE_DEEP_SLEEP = 5;

    private static final String SLEEP_MODE_OFF_BROADCAST = "com.miui.powerkeeper.SLEEP_MODE_OFF_REASON";

    /**
     * True when Build.DEVICE is in mEnhanceSleepDevice; enables killing all apps on deep-sleep
     * entry in switchDifferentPowerSavePolicy.
     */
    private boolean mIsEnhanceSleep = false;
    private List<String> mEnhanceSleepDevice = new ArrayList<String>(Arrays.asList(new String[]{"muyu"}));

    /**
     * Hotspot client count last reported by the soft AP callback; static because the callback
     * class is static. Any count above 0 adds REASON_WIFI_HOTSPOT_CONNECTED to the sleep and
     * deep-sleep checks. It keeps its last value until the next report.
     */
    private static int mNumConnectedDevices = 0;

    /**
     * Default PAD_STAND_TIME: 24 h (86,400,000 ms), or 1 min compressed. resetThreshold falls back
     * to it when the deep-sleep cloud value gives no positive hour count.
     */
    private static final int CHECK_SCREEN_OFF_DURATION_FOR_DEEP_SLEEP = (DBG_COMPRESS_TIME ? 1 : 24 * 60) * 60 * 1000;
    /**
     * Delay from the AMD timeout to the deep stationary check: 15 min, or 1 min compressed; a
     * failed deep check re-arms the same delay.
     */
    private static final int CHECK_STATIONARY_DURATION_FOR_DEEP_SLEEP = (DBG_COMPRESS_TIME ? 1 : 15) * 60 * 1000;
    /**
     * Default number of sleep attempts per night, also the fallback for cloud values outside 1 to
     * 10. In compressed mode resetThreshold always uses it, and then it is 50.
     */
    private static final int DEFAULT_SLEEP_MAX_TIMES = DBG_COMPRESS_TIME ? 50 : 2;
    private List<String> mDeepSleepDevice = new ArrayList<String>(Arrays.asList(new String[]{"muyu"}));
    /**
     * True on devices listed in mDeepSleepDevice; gates the dead-sleep control broadcasts and the
     * ship-mode upload at construction.
     */
    private boolean mIsSupportDeadSleep = false;

    /**
     * Seconds without motion, a GPS stop or a light change before a check counts as stationary:
     * 540 s (9 min), or 60 s compressed. The cloud may set a value from 1 to 3600.
     */
    private static final int DEFAULT_STATIONARY_TIME_THRESHOLD = DBG_COMPRESS_TIME ? 1 * 60 : 9 * 60;
    private static final int GPS_TIME_THRESHOLD = 5;

    // constants for parameters
    private static final int DEFAULT_SLEEP_BEGIN_TIME = 23;   // hour
    private static final int DEFAULT_SLEEP_END_TIME = 7;      // hour
    private static final int DEFAULT_SLEEP_LIGHT_LUX_THRESHOLD = 5; // value of light sensor

    private static final String DEEP_SLEEP_MODE_PARAMS = "deep_sleep_mode_cloud_params";
    private static final String FUCSWITCH = "fucSwitch";

    private static final String EVENT_RECORD_SLEEP_DATA = "record_deep_sleep_data";

    private static final String EVENT_RECORD_SHIPMODE_DATA = "record_shipmode_data";

    /**
     * Packages whose alarms restrictAlarm limits on sleep entry and releases on restore; packages
     * without a uid for the current user are skipped.
     */
    private static String[] mRestrictPkgs = InternationalAdapter.mRestrictPkgs;

    /**
     * Deep-sleep records waiting for upload. Only mDeepSleepData is ever added and DeepSleepData
     * keeps identity equality, so the set holds at most that one object, which later sleeps
     * overwrite in place.
     */
    private Set<DeepSleepData> mSetData = new HashSet<>();

    private final int PENLOCK_DEFAULT_TIMEOUT = 3000;
    /**
     * GPS and then the Wi-Fi hotspot are switched off in separate delayed messages after sleep
     * entry, 2 s apart, each re-checking that the device is still asleep or in deep sleep before
     * acting.
     */
    private static final int MSG_SLEEP_CLOSE_GPS = 11;
    private static final int MSG_SLEEP_CLOSE_WIFIAP = 12;
    /**
     * Package currently using GPS as reported at the last stationary check; non-null fails the
     * GPS-stationary condition whatever the stop time says.
     */
    private String mGpsPkg = null;
    private int mGpsStartTime = 0;
    /**
     * Time of the last AMD event in milliseconds, taken from the sensor timestamp. The deep check
     * divides it by 1000 to compare with elapsed seconds, while SleepState.amdStopTime keeps the
     * same instant in seconds for the normal check.
     */
    private long mAmdStopTime = 0;
    // for STATE_DEEP_SLEEP
    PendingIntent mCheckStationaryPiDeepSleep;
    /**
     * These pending intents are created lazily by the reset methods and nulled by the cancel
     * methods, so null means no alarm of that kind is pending.
     */
    PendingIntent mAmdSensorStopPiDeepSleep;
    private DeepSleepData mDeepSleepData = new DeepSleepData();

    /**
     * Pen hall states derived from two uevent values. mPenHallStatus starts as HALL_FAR, and a
     * change to FAR while in deep sleep is treated as the pen being picked up.
     */
    private static final int HALL_CLOSE = 0;
    private static final int HALL_FAR = 1;
    private int mPenHallStatus = HALL_FAR;
    private static final int MSG_PEN_PICK_UP = 16;

    /**
     * Listeners told true on sleep entry and false on exit by broadcastSleepState. Duplicates are
     * not filtered, so a listener added twice is called twice and must be removed twice.
     */
    private List<PowerKeeperInterface.SleepModeListener> listeners = new ArrayList();

    /**
     * Singleton created by init; isInSleep reads it, so it reports false before init succeeds.
     */
    private static PadSleepModeController sInstance;
    private final UEventObserver mPenPoseObserver;
    private static final int MSG_ENTER_DAY = 7;
    private static final String POWER_SUPPLY_PEN_HALL3_EVENT = "POWER_SUPPLY_PEN_HALL3";
    private static final String POWER_SUPPLY_PEN_HALL4_EVENT = "POWER_SUPPLY_PEN_HALL4";
    /**
     * Secure setting watched by SleepModeSwitchObserver; value 1 turns the switch on, 0 turns it
     * off, and anything else is only logged.
     */
    private static final String SETTINGS_SLEEP_MODE_SWITCH_ATTR = "sec_pc_config_scenario_policies_open";
    /**
     * Broadcast carrying deepSleepStatus 1 on deep-sleep entry and 0 on restore, sent only on
     * dead-sleep devices.
     */
    private static final String ACTION_DEAD_SLEEP_CONTROL = "com.miui.powerkeeper.deadsleep.pad";

    private static final int MSG_ENTER_NIGHT = 6;

    private static final String ACTION_BLUETOOTH_OPP_OUTBOUND_START = "com.android.bluetooth.opp.BLUETOOTH_OPP_OUTBOUND_START";
    private static final String ACTION_BLUETOOTH_OPP_INBOUND_START = "com.android.bluetooth.opp.BLUETOOTH_OPP_INBOUND_START";
    private static final String ACTION_BLUETOOTH_OPP_OUTBOUND_END = "com.android.bluetooth.opp.BLUETOOTH_OPP_OUTBOUND_END";
    private static final String ACTION_BLUETOOTH_OPP_INBOUND_END = "com.android.bluetooth.opp.BLUETOOTH_OPP_INBOUND_END";
    public static final String USER_CLOSE_SLEEP_MODE_BY_BUTTON = "userCloseSleepModeByUIButton";
    private static final int MSG_SLEEP_CHECK = 9;
    private final int WAKELOCK_DEFAULT_TIMEOUT = 200;
    /**
     * Vendor sensor type compared in AmdSensorListener; registerAmdSensor passes the same number
     * as a literal, so both must stay equal.
     */
    private final int SENSOR_TYPE_AMD = 33171211;
    private static final int MSG_AMD_SENSOR_TIMEOUT_DEEP = 13;
    private static final String ACTION_CHECK_STATIONARY_DEEP = "com.miui.powerkeeper.check_stationary.pad";
    private static final String ACTION_AMD_SENSOR_TIMEOUT_DEEP = "com.miui.powerkeeper.amd_stop_timeout.pad";
    /**
     * Settings key of the JSON blob written by writeToDb and read by readFromDb; it carries the
     * saved feature bits across process restarts so the constructor can restore them.
     */
    private static String KEY_RESOURCE_STATE = "key_sleep_state";
    /**
     * Settings key holding the formatted time of the last battery-drain reboot; CheckSleepPower
     * writes it just before rebooting, and readFromDb logging and dump show it.
     */
    private static String KEY_SLEEP_REBOOT_TIME = "sleep_reboot_time";
    private Context mContext;
    /**
     * Handler on the power state machine service thread; every state transition runs there, one
     * message at a time, in queue order.
     */
    private SleepHandler mHandler;

    private SleepState mSleepState;

    /**
     * Forwards each non-null cloud update for the deep-sleep parameter key to putCloudDataToDB,
     * which rewrites the deep_sleep_mode_cloud switch and parameter settings; if
     * SleepSwitchObserver is registered it then reacts to the switch change.
     */
    private class DeepSleepModeCloudParamsObserver implements CloudObserver.CloudChangeCallback {
        @Override
        public void onChanged(JSONObject obj) {
            if (obj != null) {
                callPutCloudDataToDB(PadSleepModeController.this, obj);
            }
        }
    }

    /**
     * receive Action : ACTION_CHECK_STATIONARY
     */
    private class CheckStationaryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both monitoring alarms, the screen-off timeout and the stationary check, share this
            // receiver. It only turns each broadcast into a handler message so every decision runs
            // on the handler thread; a null intent or another action is ignored.
            String action = (intent == null) ? null : intent.getAction();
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
     * Deep-sleep counterpart of CheckStationaryReceiver: the AMD timeout alarm becomes
     * MSG_AMD_SENSOR_TIMEOUT_DEEP (13) and the deep stationary alarm becomes MSG_SLEEP_DEEP_CHECK
     * (14).
     */
    private class CheckDeepStationaryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = (intent == null) ? null : intent.getAction();
            if (ACTION_AMD_SENSOR_TIMEOUT_DEEP.equals(action)) {
                logWithsLocal("receive ACTION_AMD_SENSOR_TIMEOUT_DEEP");
                mHandler.sendEmptyMessage(MSG_AMD_SENSOR_TIMEOUT_DEEP);
            } else if (ACTION_CHECK_STATIONARY_DEEP.equals(action)) {
                logWithsLocal("receive ACTION_CHECK_STATIONARY_DEEP");
                mHandler.sendEmptyMessage(MSG_SLEEP_DEEP_CHECK);
            }
        }
    }

    /**
     * Registered on sleep entry with a broadcast permission and removed on restore. Only a reason
     * extra of 1 asks to quit, sent as MSG_DESK_CLOCK_REQUEST_QUIT, which quits with
     * REASON_DESK_CLOCK_REQUEST (32); a missing extra reads as 0 and is ignored.
     */
    private class RequestWakeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if ("com.miui.powerkeeper_request_wake".equals(intent.getAction())) {
                int reason = intent.getIntExtra("reason", 0);
                logWithsLocal("receive ACTION_REQUEST_WAKE reason=" + reason);
                if (reason == 1) {
                    mHandler.sendEmptyMessage(MSG_DESK_CLOCK_REQUEST_QUIT);
                }
            }
        }
    }

    /**
     * Registered once in the constructor and never unregistered, not even by dispose. It reads the
     * system user's value with a default of 1, so a missing setting reports the switch as on.
     */
    private class SleepModeSwitchObserver extends ContentObserver {

        public SleepModeSwitchObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String segment = uri.getLastPathSegment();
            ContentResolver cr = ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM);
            if (SETTINGS_SLEEP_MODE_SWITCH_ATTR.equals(segment)) {
                int userSwitch = Settings.Secure.getIntForUser(cr, SETTINGS_SLEEP_MODE_SWITCH_ATTR,
                                 1, UserHandle.USER_SYSTEM);
                if (userSwitch == 1) {
                    setSleepModeSwitch(true, 1);
                } else if (userSwitch == 0) {
                    setSleepModeSwitch(false, 1);
                } else {
                    Log.e(TAG, "error, parameter type don't match");
                }
            }
        }
    }

    private class AmdSensorListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Only events of the AMD type whose first value equals 1 are used. Each stores the
            // event time twice, in milliseconds in mAmdStopTime and in seconds in amdStopTime, and
            // posts MSG_AMD_SENSOR_CHANGE to restart the deep-sleep countdown.
            if (event.sensor.getType() == SENSOR_TYPE_AMD) {
                if (event.values[0] == 1) {
                        mAmdStopTime = (int) (event.timestamp / 1000000L);
                        mSleepState.amdStopTime = (int) (event.timestamp / 1000000000L);
                        Message msg = mHandler.obtainMessage(MSG_AMD_SENSOR_CHANGE, REASON_AMD_SENSOR_CHANGE, -1);
                        mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Static, so it holds no controller reference; it only writes the static client count the
     * stationary checks read. For example, one phone joining the hotspot makes the count 1 and
     * adds REASON_WIFI_HOTSPOT_CONNECTED to the next check.
     */
    private static class HotsSpotSoftApCallback implements WifiManager.SoftApCallback {

        @Override
        public void onConnectedClientsChanged(@NonNull SoftApInfo info,
                                              @NonNull List<WifiClient> clients) {
            setNumConnectedDevices(clients.size());
        }
    }

    /**
     * Battery capacity and elapsed-realtime milliseconds at deep-sleep entry and exit;
     * convertToJson skips a record when either side still has both fields at zero.
     */
    private class DeepSleepData {
        public double deepSleepEnterCa = 0.0d;
        public long deepSleepEnterTime = 0L;
        public double deepSleepExitCa = 0.0d;
        public long deepSleepExitTime = 0L;
    }

    /**
     * Order matters: mContext must be set before new SleepState(), because its constructor runs
     * resetThreshold, which reads cloud values through getContext. The handler must exist before
     * the clock receiver, AMD sensor and uevent observer are registered, since their callbacks
     * post to it.
     */
    private PadSleepModeController(Context context) {
        // Both hall values must arrive in the same uevent. Both 1 while CLOSE flips to FAR;
        // exactly one 1 while FAR flips to CLOSE; both 0, or an unparsable value that parseInt
        // turns into -1, changes nothing.
        mPenPoseObserver = new UEventObserver() {
            @Override
            public void onUEvent(UEventObserver.UEvent event) {
                String hall3 = event.get(POWER_SUPPLY_PEN_HALL3_EVENT);
                String hall4 = event.get(POWER_SUPPLY_PEN_HALL4_EVENT);
                if (hall3 != null && hall4 != null) {
                    int hall3Value = callParseInt(PadSleepModeController.this, hall3);
                    int hall4Value = callParseInt(PadSleepModeController.this, hall4);
                    if (hall3Value == 1 && hall4Value == 1 && mPenHallStatus == HALL_CLOSE) {
                        if (isDbgSleep()) {
                            Slog.d(TAG, "hall far");
                        }
                        mPenHallStatus = HALL_FAR;
                        // Only a change to FAR during deep sleep wakes the device: MSG_PEN_PICK_UP
                        // quits with REASON_PEN_PICK_UP (32768).
                        if (mSleepState.state[mSleepState.index] == STATE_DEEP_SLEEP) {
                            mHandler.sendEmptyMessage(MSG_PEN_PICK_UP);
                        }
                    } else if ((hall3Value == 1 && hall4Value == 0 || hall3Value == 0 && hall4Value == 1)
                            && mPenHallStatus == HALL_FAR) {
                        if (isDbgSleep()) {
                            Slog.d(TAG, "hall close");
                        }
                        mPenHallStatus = HALL_CLOSE;
                    }
                }
            }
        };
        this.mContext = context;
        this.mSleepState = new SleepState();
        mHandler = new SleepHandler(PowerStateMachineService.getThread().getLooper());
        registerDayNightClockReceiver();
        registerAmdSensor();
        startUeventObserver();
        getDeepSleepModeCloudFromNewCloud();
        CloudObserver.getInstance().registerCallback(CloudConfigKeys.DEEP_SLEEP_MODE_PARAMS,
                new DeepSleepModeCloudParamsObserver());
        // Reads the persisted blob into index 0. If the process stopped while asleep or in deep
        // sleep, the settings it turned off are restored now from the saved bits, then the state
        // is reset and persisted so the restore is not repeated after the next restart.
        readFromDb(mSleepState);
        int currentState = mSleepState.state[0];
        if (currentState == STATE_ASLEEP || currentState == STATE_DEEP_SLEEP) {
            restoreSleepConfig(mSleepState);
            writeToDb(SleepState.callReset(mSleepState));
        }
        // Evaluates the clock at startup on the handler thread: MSG_ENTER_NIGHT with
        // REASON_POWERKEEPER_RESTART either starts night monitoring or arms the night alarm.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ENTER_NIGHT, REASON_POWERKEEPER_RESTART, -1));
        String device = Build.DEVICE;
        // Device lists are matched against Build.DEVICE exactly, so only listed code names get
        // dead-sleep and enhanced behavior.
        mIsSupportDeadSleep = mDeepSleepDevice.contains(device);
        mIsEnhanceSleep = mEnhanceSleepDevice.contains(device);
        if (mIsSupportDeadSleep) {
            uploadDeadSleepData();
        }
        Slog.d(TAG, " sleep mode private constructor mRestrictPkgs = " + Arrays.toString(mRestrictPkgs)
                + " mIsSupportDeadSleep=" + mIsSupportDeadSleep);
        // Uses the app's default content resolver; this observer has no matching unregister call.
        mContext.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(SETTINGS_SLEEP_MODE_SWITCH_ATTR), false,
                new SleepModeSwitchObserver(mHandler));
    }

    static int callGetIndex(PadSleepModeController controller) {
        return controller.getIndex();
    }

    static boolean callHasTimeToSleep(PadSleepModeController controller) {
        return controller.hasTimeToSleep();
    }

    // Static accessors used by the nested classes.
    static boolean callIsAudioActiveWhenScreenOff(PadSleepModeController x0, Context x1) {
        return x0.isAudioActiveWhenScreenOff(x1);
    }

    static boolean callIsBackupAndRestore(PadSleepModeController x0) {
        return x0.isBackupAndRestore();
    }

    static boolean callIsCheckRegion(PadSleepModeController x0, String x1) {
        return x0.isCheckRegion(x1);
    }

    static boolean callIsDeepSleepModeCloudEnabled(PadSleepModeController x0) {
        return x0.isDeepSleepModeCloudEnabled();
    }

    static boolean callIsSleepModeCloudEnabled(PadSleepModeController x0) {
        return x0.isSleepModeCloudEnabled();
    }

    static void callNotifySleepState(PadSleepModeController x0, int x1, String x2) {
        x0.notifySleepState(x1, x2);
    }

    static int callParseInt(PadSleepModeController x0, String x1) {
        return x0.parseInt(x1);
    }

    static void callPutCloudDataToDB(PadSleepModeController x0, JSONObject x1) {
        x0.putCloudDataToDB(x1);
    }

    static String callReasonToString(PadSleepModeController x0, int x1) {
        return x0.reasonToString(x1);
    }

    static void callRegisterAmdSensor(PadSleepModeController x0) {
        x0.registerAmdSensor();
    }

    static void callRegisterDeepCheckStationaryReceiver(PadSleepModeController x0) {
        x0.registerDeepCheckStationaryReceiver();
    }

    static void callRegisterLightSensor(PadSleepModeController x0) {
        x0.registerLightSensor();
    }

    static void callRegisterSleepSwitchObserver(PadSleepModeController x0) {
        x0.registerSleepSwitchObserver();
    }

    static void callResetAmdSensorAlarmEnterDeep(PadSleepModeController x0, int x1, long x2) {
        x0.resetAmdSensorAlarmEnterDeep(x1, x2);
    }

    static void callResetCheckStationaryAlarm(PadSleepModeController x0, int x1) {
        x0.resetCheckStationaryAlarm(x1);
    }

    static void callResetCheckStationaryAlarmDeepSleep(PadSleepModeController x0, int x1) {
        x0.resetCheckStationaryAlarmDeepSleep(x1);
    }

    static void callResetScreenOffAlarm(PadSleepModeController x0, int x1, long x2) {
        x0.resetScreenOffAlarm(x1, x2);
    }

    static void callRestoreSleepConfig(PadSleepModeController x0, SleepState x1) {
        x0.restoreSleepConfig(x1);
    }

    static void callSendRestrictStateChanged(PadSleepModeController x0, Context x1, int x2, int x3, boolean x4) {
        x0.sendRestrictStateChanged(x1, x2, x3, x4);
    }

    static void callStartDayClockTimer(PadSleepModeController x0) {
        x0.startDayClockTimer();
    }

    static boolean callStartListenDeviceStateIfNeeded(PadSleepModeController x0, int x1) {
        return x0.startListenDeviceStateIfNeeded(x1);
    }

    static void callStartNightClockTimer(PadSleepModeController x0) {
        x0.startNightClockTimer();
    }

    static String callStateToString(PadSleepModeController x0, int x1) {
        return x0.stateToString(x1);
    }

    static void callSwitchDifferentPowerSavePolicy(PadSleepModeController x0, SleepState x1) {
        x0.switchDifferentPowerSavePolicy(x1);
    }

    static long getAmdStopTime(PadSleepModeController x0) {
        return x0.mAmdStopTime;
    }

    static void callTryToQuitSleep(PadSleepModeController x0, int x1) {
        x0.tryToQuitSleep(x1);
    }

    /**
     * Switches features off for both asleep and deep-sleep entry. For each feature it records the
     * current on/off in previous and restore and persists with writeToDb before changing anything,
     * so a stop between steps still leaves enough saved to restore at the next start. Bits match
     * SleepState: 1 data, 2 Wi-Fi, 16 notification wake, 32 fingerprint AOD icon, 128 pickup wake,
     * 512 light, 1024 Bluetooth, 2048 Bluetooth restrict flag.
     */
    private void applySleepConfig(SleepState sleepState) {
        PowerManager pm = (PowerManager) this.mContext.getSystemService("power");
        // The wake lock times out after 200 ms and is released at the end if still held, covering
        // the synchronous part of entry.
        PowerManager.WakeLock wg = pm.newWakeLock(1, "padSleepMode:sleep_enter");
        boolean isMiuiVersionLatest = SystemProperties.getBoolean("persist.sys.spc.powerkill.newpolicy.enable", false);
        this.mNetCheck = NetUtils.isNetConnected(this.mContext);
        wg.acquire(200);
        StringBuilder sb = new StringBuilder(256);
        sb.append("applySleepConfig index=" + sleepState.index);
        Slog.i("power.sleep.pad", "applySleepConfig milletEnable is" + isMiuiVersionLatest + "  mNetCheck=" + this.mNetCheck + "  KillAppEnable=" + getNightKillAppEnable());
        // Apps are cleared unless the new-policy property is on while the cloud night-kill switch
        // is off: with the property false clearApp always runs; with it true it runs only when
        // night_switch is true.
        if (!isMiuiVersionLatest || getNightKillAppEnable()) {
            clearApp();
        }
        TelephonyManager tm = (TelephonyManager) this.mContext.getSystemService("phone");
        // Mobile data is only switched off when it was on, and only then is bit 1 left set for
        // restore.
        sleepState.setPreviousEnable(1, CommonAdapter.isDataEnabled(tm));
        writeToDb(sleepState);
        if (sleepState.getPreviousEnable(1)) {
            sb.append(" setDataEnabled false");
            CommonAdapter.setDataEnabled(tm, false);
        }
        WifiManager wm = (WifiManager) this.mContext.getSystemService("wifi");
        // The connected SSID is saved before Wi-Fi goes off; the placeholder returned when the
        // SSID is hidden from the caller is not stored.
        if (NetUtils.isWifiConnected(this.mContext)) {
            WifiInfo info = wm.getConnectionInfo();
            if (info != null && !info.getSSID().equals("<unknown ssid>")) {
                SimpleSettings.Misc.putString(this.mContext, "wifi_ssid_when_sleep", info.getSSID());
            }
        }
        boolean IsWifiEnable = wm.isWifiEnabled();
        sleepState.setPreviousEnable(2, IsWifiEnable);
        writeToDb(sleepState);
        if (sleepState.getPreviousEnable(2)) {
            sb.append(" setWifiEnabled false");
            wm.setWifiEnabled(false);
        }
        // Message 11 (MSG_SLEEP_CLOSE_GPS) runs 2 s later to turn off GPS and then the hotspot;
        // both steps re-check the state, so a wake within those 2 s leaves GPS and hotspot as they
        // are.
        this.mHandler.sendEmptyMessageDelayed(11, 2000);
        // An unset value (-1) is resolved first: devices without AOD animation write 0 and keep
        // nothing to restore, while the AOD-animation device treats it as 2. Any value above 0 is
        // saved in previousNotification, flagged with bit 16 and forced to 0; for example 2
        // becomes 0 now and 2 again on wake.
        int value = Settings.System.getInt(this.mContext.getContentResolver(), "wakeup_for_keyguard_notification", -1);
        if (value == -1) {
            if (!isSupportAodAnimateDevice()) {
                sb.append("setWakeUpForKeyguardNotification to default 0");
                Settings.System.putInt(this.mContext.getContentResolver(), "wakeup_for_keyguard_notification", 0);
                value = 0;
            } else {
                value = 2;
            }
        }
        sleepState.previousNotification = value;
        sleepState.setRestore(16, sleepState.previousNotification > 0);
        writeToDb(sleepState);
        if (sleepState.previousNotification > 0) {
            sb.append(" setWakeUpForKeyguardNotification from " + value + " to 0");
            Settings.System.putInt(this.mContext.getContentResolver(), "wakeup_for_keyguard_notification", 0);
        }
        // The fingerprint AOD icon is only touched when the ro.hardware.fp.fod property is true;
        // elsewhere bit 32 stays as it was.
        if (SystemProperties.getBoolean("ro.hardware.fp.fod", false)) {
            sleepState.setPreviousEnable(32, isFodAodShowEnable());
            writeToDb(sleepState);
            if (sleepState.getPreviousEnable(32)) {
                sb.append(" setFodAodShowEnable false");
                setFodAodShowEnable(false);
            }
        }
        sleepState.setPreviousEnable(128, isPickupWakeupEnable());
        writeToDb(sleepState);
        if (sleepState.getPreviousEnable(128)) {
            sb.append(" setPickupWakeupEnable false");
            setPickupWakeupEnable(false);
        }
        // The light gesture counts as on only when the setting equals 1; when on it is turned off
        // and bit 512 marked for restore.
        int gestureEnable = Settings.Secure.getIntForUser(this.mContext.getContentResolver(), "light_turn_on", 0, -2);
        sleepState.setPreviousEnable(512, gestureEnable == 1);
        writeToDb(sleepState);
        if (sleepState.getPreviousEnable(512)) {
            sb.append(" setLightEnabled false");
            Settings.Secure.putInt(this.mContext.getContentResolver(), "light_turn_on", 0);
        }
        BluetoothManager bluetoothManager = (BluetoothManager) this.mContext.getSystemService("bluetooth");
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        boolean isBlueToothOpen = false;
        int btOn = Settings.Secure.getIntForUser(this.mContext.getContentResolver(), "bluetooth_on", 0, -2);
        if (btOn == 1) {
            isBlueToothOpen = true;
        }
        // Bluetooth is turned off only when it was on and isBlueToothConnected finds no link or
        // OPP transfer. The restrict flag is recorded in bit 2048 for BluetoothStartReceiver but
        // not changed here.
        boolean isLowPowerRestricted = Settings.Global.getInt(this.mContext.getContentResolver(), "bluetooth_restricte_state", 0) == 1;
        boolean isBtConnected = isBlueToothConnected(this.mContext);
        sleepState.setPreviousEnable(1024, isBlueToothOpen);
        sleepState.setPreviousEnable(2048, isLowPowerRestricted);
        writeToDb(sleepState);
        if (sleepState.getPreviousEnable(1024) && !isBtConnected) {
            sb.append("  setBluetoothEnabled false");
            Settings.Secure.putInt(this.mContext.getContentResolver(), "bluetooth_on", 0);
            adapter.disable();
        }
        // Alarm restriction, the wake-request receiver, the sleep broadcasts and the hide-mode
        // switch come last, after every feature bit is persisted.
        restrictAlarm(true);
        logWithsLocal(sb.toString());
        registerRequestWakeReceiver();
        broadcastSleepState(1);
        notifySleepState(1, null);
        setSleepModeStatus(this.mContext, true);
        if (wg.isHeld()) {
            wg.release();
        }
    }

    static CheckSleepPower getCheckSleepPower(PadSleepModeController x0) {
        return x0.mCheckSleepPower;
    }

    static void callUnregisterAll(PadSleepModeController x0, int x1) {
        x0.unregisterAll(x1);
    }

    /**
     * State 1 means entering sleep and 2 leaving; the broadcast carries the number and listeners
     * receive true only for 1.
     */
    private void broadcastSleepState(int state) {
        Intent intent = new Intent("com.miui.powerkeeper_sleep_changed");
        intent.putExtra("state", state);
        this.mContext.sendBroadcast(intent);
        for (PowerKeeperInterface.SleepModeListener listener : this.listeners) {
            listener.onSleepMode(state == 1);
        }
        Slog.d("power.sleep.pad", "sleepstate broadcast:" + intent);
    }

    static Context getContext(PadSleepModeController x0) {
        return x0.mContext;
    }

    static void callUnregisterAmdSensor(PadSleepModeController x0) {
        x0.unregisterAmdSensor();
    }

    /**
     * The cancel helpers return whether an alarm was pending, which tryToQuitSleep uses to decide
     * whether to log. The pending intent is nulled so the next reset builds a fresh one and the
     * null test stays accurate.
     */
    private boolean cancelAmdSensorAlarmEnterDeep(int reason) {
        if (this.mAmdSensorStopPiDeepSleep == null) {
            return false;
        }
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "cancelAmdSensorAlarmEnterDeep reason=" + reasonToString(reason));
        }
        ((AlarmManager) this.mContext.getSystemService("alarm")).cancel(this.mAmdSensorStopPiDeepSleep);
        this.mAmdSensorStopPiDeepSleep = null;
        return true;
    }

    private boolean cancelCheckStationaryAlarm(int reason) {
        if (this.mCheckStationaryPi == null) {
            return false;
        }
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "cancelCheckStationaryAlarm reason=" + reasonToString(reason));
        }
        ((AlarmManager) this.mContext.getSystemService("alarm")).cancel(this.mCheckStationaryPi);
        this.mCheckStationaryPi = null;
        return true;
    }

    private boolean cancelCheckStationaryAlarmDeepSleep(int reason) {
        if (this.mCheckStationaryPiDeepSleep == null) {
            return false;
        }
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "cancelCheckStationaryAlarmDeepSleep reason=" + reasonToString(reason));
        }
        ((AlarmManager) this.mContext.getSystemService("alarm")).cancel(this.mCheckStationaryPiDeepSleep);
        this.mCheckStationaryPiDeepSleep = null;
        return true;
    }

    /**
     * Rebuilds the enter-night and enter-day broadcasts with request code 0 and cancels the alarms
     * of the matching pending intents; called on deep-sleep entry and on dispose.
     */
    private void cancelClockTimer() {
        logWithsLocal("cancelClockTimer");
        AlarmManager am = (AlarmManager) this.mContext.getSystemService("alarm");
        Intent enterNightIntent = new Intent("com.miui.powerkeeper.enter_night");
        Intent enterDayIntent = new Intent("com.miui.powerkeeper.enter_day");
        am.cancel(PendingIntent.getBroadcast(this.mContext, 0, enterNightIntent, 67108864));
        am.cancel(PendingIntent.getBroadcast(this.mContext, 0, enterDayIntent, 67108864));
    }

    private boolean cancelScreenOffAlarm(int reason) {
        if (this.mScreeenOffPi == null) {
            return false;
        }
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "cancelScreenOffAlarm reason=" + reasonToString(reason));
        }
        ((AlarmManager) this.mContext.getSystemService("alarm")).cancel(this.mScreeenOffPi);
        this.mScreeenOffPi = null;
        return true;
    }

    /**
     * For each SIM slot with a non-empty operator code, counts SIM codes and registered network
     * codes that do not start with 460. Any count above 0 keeps startListenDeviceStateIfNeeded
     * from monitoring and keeps later attempts in-night. Counts only grow until SleepState.reset,
     * which the enter-night message runs just before this; international builds skip it and leave
     * both at 0.
     */
    private void checkChineseUser() {
        if (!miui.os.Build.IS_INTERNATIONAL_BUILD) {
            TelephonyManager mTelephonyManager = (TelephonyManager) this.mContext.getSystemService("phone");
            int simCount = mTelephonyManager.getPhoneCount();
            for (int phoneId = 0; phoneId < simCount; phoneId++) {
                String simCode = mTelephonyManager.getSimOperatorNumericForPhone(phoneId);
                if (!simCode.isEmpty()) {
                    if (!simCode.startsWith("460")) {
                        this.mSleepState.foreignSim++;
                    }
                    String netCode = mTelephonyManager.getNetworkOperatorForPhone(phoneId);
                    if (!netCode.isEmpty() && !netCode.startsWith("460")) {
                        this.mSleepState.foreignNet++;
                    }
                }
            }
        }
    }

    /**
     * Kills processes with ProcessConfig policy 1 while whitelisting the active package list; used
     * only by the enhanced deep-sleep path. A null active list leaves the whitelist unset.
     */
    private void clearAllApp() {
        ProcessConfig pc = new ProcessConfig(1);
        List<String> active = PowerKeeperManager.getInstance().getActiveController().getActivePkgList(this.mContext, 3);
        if (active != null) {
            pc.setWhiteList(active);
        }
        StringBuilder recordKey = new StringBuilder();
        recordKey.append("onekeyclean in sleep ");
        recordKey.append(active == null ? "" : active.toString());
        PowerLog.recordKey(recordKey.toString());
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "clearAllApp whiteList=" + active);
        }
        // A kill failure is logged and does not stop the inactive-app cleanup that follows.
        try {
            ProcessManager.kill(pc);
        } catch (Exception e) {
            Slog.e("power.sleep.pad", "clearApp", e);
        }
        PowerStateMachine.clearUnactiveApps(this.mContext);
    }

    /**
     * Same flow as clearAllApp but with ProcessConfig policy 15; applySleepConfig calls it on
     * every sleep entry the cloud and property allow.
     */
    private void clearApp() {
        ProcessConfig pc = new ProcessConfig(15);
        List<String> active = PowerKeeperManager.getInstance().getActiveController().getActivePkgList(this.mContext, 3);
        if (active != null) {
            pc.setWhiteList(active);
        }
        StringBuilder recordKey = new StringBuilder();
        recordKey.append("AutoLockOffClean in sleep ");
        recordKey.append(active == null ? "" : active.toString());
        PowerLog.recordKey(recordKey.toString());
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "clearApp whiteList=" + active);
        }
        try {
            ProcessManager.kill(pc);
        } catch (Exception e) {
            Slog.e("power.sleep.pad", "clearApp", e);
        }
        PowerStateMachine.clearUnactiveApps(this.mContext);
    }

    /**
     * Runs 2 s after sleep entry from message 11. It acts only if state[index] is still asleep (3)
     * or deep sleep (5), recording whether GPS was on before turning it off. It returns true only
     * when GPS was switched off, which makes the hotspot step wait another 2 s.
     */
    private boolean closeGps() {
        SleepState sleepState = this.mSleepState;
        int i = sleepState.index;
        int[] iArr = sleepState.state;
        if (i < iArr.length) {
            int s = iArr[i];
            if (s == 3 || s == 5) {
                sleepState.setPreviousEnable(8, CommonAdapter.isGpsEnabled(this.mContext));
                writeToDb(this.mSleepState);
                SleepState sleepState2 = this.mSleepState;
                if (sleepState2.getPreviousEnable(8)) {
                    logWithsLocal("setGpsEnabled false");
                    CommonAdapter.setGpsEnabled(this.mContext, false);
                    return true;
                }
                return false;
            }
        }
        logWithsLocal("ignore setGpsEnabled");
        return false;
    }

    /**
     * Same pattern for the Wi-Fi hotspot with bit 4; outside asleep and deep sleep it only logs
     * and leaves the hotspot alone.
     */
    private boolean closeWifiAp() {
        SleepState sleepState = this.mSleepState;
        int i = sleepState.index;
        int[] iArr = sleepState.state;
        if (i < iArr.length) {
            int s = iArr[i];
            if (s == 3 || s == 5) {
                boolean isWifiApEnabled = ((WifiManager) this.mContext.getSystemService("wifi")).isWifiApEnabled();
                SleepState sleepState2 = this.mSleepState;
                sleepState2.setPreviousEnable(4, isWifiApEnabled);
                writeToDb(this.mSleepState);
                SleepState sleepState3 = this.mSleepState;
                if (sleepState3.getPreviousEnable(4)) {
                    logWithsLocal("setWifiApEnabled false");
                    WifiApAdapter.setWifiApEnabled(this.mContext, false);
                    return true;
                }
                return false;
            }
        }
        logWithsLocal("ignore setWifiApEnabled");
        return false;
    }

    /**
     * Builds {"deepSleepData":[...]} from records that have both entry and exit data; a side
     * counts as missing only when both its time and capacity are zero. Any JSON failure returns
     * null, which uploadDeepSleepData logs and skips.
     */
    private JSONObject convertToJson() {
        try {
            JSONObject deepSleepDataJson = new JSONObject();
            JSONArray deepSleepDataArray = new JSONArray();
            for (DeepSleepData deepSleepData : this.mSetData) {
                if ((deepSleepData.deepSleepExitTime == 0 && deepSleepData.deepSleepExitCa == 0.0d) || (deepSleepData.deepSleepEnterTime == 0 && deepSleepData.deepSleepEnterCa == 0.0d)) {
                    logWithsLocal("no exit or enter data");
                } else {
                    JSONObject item = new JSONObject();
                    item.put("deepSleepEnterCa", deepSleepData.deepSleepEnterCa);
                    item.put("deepSleepEnterTime", deepSleepData.deepSleepEnterTime);
                    item.put("deepSleepExitCa", deepSleepData.deepSleepExitCa);
                    item.put("deepSleepExitTime", deepSleepData.deepSleepExitTime);
                    deepSleepDataArray.put(item);
                }
            }
            deepSleepDataJson.put("deepSleepData", deepSleepDataArray);
            return deepSleepDataJson;
        } catch (Exception e) {
            logWithsLocal("convertToJson error");
            return null;
        }
    }

    static DeepSleepData getDeepSleepData(PadSleepModeController x0) {
        return x0.mDeepSleepData;
    }

    static void callUnregisterBluetoothStartReceiver(PadSleepModeController x0) {
        x0.unregisterBluetoothStartReceiver();
    }

    static String getGpsPkg(PadSleepModeController x0) {
        return x0.mGpsPkg;
    }

    static void callUnregisterDayNightClockReceiver(PadSleepModeController x0) {
        x0.unregisterDayNightClockReceiver();
    }

    /**
     * Acts only in deep sleep (5). Entering deep sleep unregistered the day/night clock receiver
     * and cancelled the clock alarms, so it re-registers the receiver first and then re-arms
     * scheduling according to the reason.
     */
    private void exitDeepSleep(int reason) {
        SleepState sleepState = this.mSleepState;
        if (sleepState.state[sleepState.index] == 5) {
            logWithsLocal("deep sleep exit reason " + reasonToString(reason));
            registerDayNightClockReceiver();
            // User-side wakes are power key 1, charging 2, screen on 4, user present 8 and pen
            // pick-up 32768; they bring back the deep stationary receiver. At night, when both the
            // monitoring receiver and light sensor are gone, MSG_ENTER_NIGHT with
            // REASON_EXIT_DEEP_SLEEP (134217728) restarts night monitoring; by day the night alarm
            // is armed and monitoring dropped.
            if (reason == 4 || reason == 8 || reason == 2 || reason == 1 || reason == 32768) {
                registerDeepCheckStationaryReceiver();
                if (hasTimeToSleep()) {
                    logWithsLocal("is night time");
                    if (this.mCheckStationaryReceiver == null && this.mLightSensor == null) {
                        Message message = this.mHandler.obtainMessage(6, 134217728, -1);
                        this.mHandler.sendMessage(message);
                    }
                } else {
                    logWithsLocal("is day time");
                    startNightClockTimer();
                    unregisterCheckStationaryReceiver();
                }
            } else if (reason == 32) {
                if (!hasTimeToSleep()) {
                    startNightClockTimer();
                } else {
                    startDayClockTimer();
                }
            } else {
                // Other reasons, such as the user or cloud switch turning off, stop monitoring and
                // device-state listening and arm only the day alarm.
                unregisterCheckStationaryReceiver();
                stopListenDeviceState(reason);
                startDayClockTimer();
            }
        }
    }

    static SleepHandler getHandler(PadSleepModeController x0) {
        return x0.mHandler;
    }

    static void callUnregisterDeepCheckStationaryReceiver(PadSleepModeController x0) {
        x0.unregisterDeepCheckStationaryReceiver();
    }

    static HotsSpotSoftApCallback getHotsSpotSoftApCallback(PadSleepModeController x0) {
        return x0.mHotsSpotSoftApCallback;
    }

    static void callUnregisterLightSensor(PadSleepModeController x0) {
        x0.unregisterLightSensor();
    }

    /**
     * Seeds the deep-sleep settings from the cached cloud value at startup, so they hold a value
     * before the change callback first fires.
     */
    private void getDeepSleepModeCloudFromNewCloud() {
        JSONObject deepSleepJson;
        if (CloudObserver.getInstance().hasKey(CloudConfigKeys.DEEP_SLEEP_MODE) && (deepSleepJson = CloudObserver.getInstance().getObject(CloudConfigKeys.DEEP_SLEEP_MODE)) != null) {
            putCloudDataToDB(deepSleepJson);
        }
    }

    private static String getHideMode(Context ctx) {
        return GlobalFeatureConfigureHelper.getUserConfigure(ctx);
    }

    /**
     * Maps the hour of day to an index into CHECK_SCREEN_OFF_DURATION, shortening the screen-off
     * wait as the night goes on: hours 1 and 5 give 1 (15 min), 2 gives 2 (10 min), 3 and 4 give 3
     * (5 min), and any other hour, including 23 and 0, gives 0 (30 min). In compressed mode all
     * four waits are 1 min.
     */
    private int getIndex() {
        int hour = Calendar.getInstance().get(11);
        if (hour == 1 || hour == 5) {
            return 1;
        }
        if (hour == 2) {
            return 2;
        }
        if (hour == 3 || hour == 4) {
            return 3;
        }
        return 0;
    }

    /**
     * Returns night_switch from the cloud object, or false when the cloud has no such key.
     */
    private boolean getNightKillAppEnable() {
        JSONObject nightKillAppObject = CloudObserver.getInstance().getObject(CloudConfigKeys.NIGHT_KILL_APP_ENABLE);
        boolean nightKillAppEnable = false;
        if (CloudObserver.getInstance().hasKey(CloudConfigKeys.NIGHT_KILL_APP_ENABLE)) {
            nightKillAppEnable = nightKillAppObject.optBoolean("night_switch", false);
            Log.d("power.sleep.pad", "Sleep Mode nightCleanEnable is " + nightKillAppEnable);
        }
        return nightKillAppEnable;
    }

    /**
     * True when a bonded device's lower-cased name contains the given substring and that device is
     * connected; for example a device named Stylus Pen matches pen. Matching details are logged
     * when debugging.
     */
    private boolean getPenOrKeyboardConnectStatus(String browser) {
        BluetoothManager bluetoothManager = (BluetoothManager) this.mContext.getSystemService("bluetooth");
        Set<BluetoothDevice> bondedDevices = bluetoothManager.getAdapter().getBondedDevices();
        for (BluetoothDevice device : bondedDevices) {
            if (device.getName().toLowerCase().contains(browser) && device.isConnected()) {
                if (DBG_SLEEP) {
                    Slog.d("power.sleep.pad", "type=" + device.getType() + " name=" + device.getName() + " address=" + device.getAddress() + " isConnect=" + device.isConnected());
                }
                return true;
            }
        }
        return false;
    }

    static int getPenHallStatus(PadSleepModeController x0) {
        return x0.mPenHallStatus;
    }

    static void callUploadSleepStatistic(PadSleepModeController x0, SleepState x1) {
        x0.uploadSleepStatistic(x1);
    }

    /**
     * Decides whether the current hour is inside the sleep window, which ends one hour before
     * END_TIME. With BEGIN_TIME above 12 the window wraps midnight: begin 23 and end 7 give true
     * for hours 23 and 0 to 5. Otherwise it is one span: begin 1 and end 7 give true for hours 1
     * to 5.
     */
    private boolean hasTimeToSleep() {
        Calendar c = Calendar.getInstance();
        int curTimeHour = c.get(Calendar.HOUR_OF_DAY);
        boolean ret = false;
        if (mSleepState.BEGIN_TIME > 12) {
            ret = !(curTimeHour < mSleepState.BEGIN_TIME && curTimeHour >= (mSleepState.END_TIME - 1));
        } else {
            ret = !(curTimeHour < mSleepState.BEGIN_TIME || curTimeHour >= (mSleepState.END_TIME - 1));
        }
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "hasTimeToSleep curHour=" + curTimeHour + " ret=" + ret);
        }
        return ret;
    }

    private boolean isAudioCall(int mode) {
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }

    /**
     * With the screen on it always returns false. With it off, a call or communication mode counts
     * only when the voice-call stream volume is above 0; otherwise active music decides. A true
     * result adds REASON_AUDIO_ACTIVE_BG to the stationary checks.
     */
    private boolean isAudioActiveWhenScreenOff(Context ctx) {
        if (!PowerKeeperManager.getInstance().isScreenOn()) {
            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            int mode = audioManager.getMode();
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
            logWithsLocal("is audio or chartcall active = " + audioManager.isMusicActive() + " mode = " + mode + " volume= " + volume);
            if (isAudioCall(mode) && (volume > 0))
                return true;
            else
                return audioManager.isMusicActive();
        } else return false;
    }

    /**
     * Both cloud switches read user 0 and default to true when unset, so a missing value allows
     * sleep.
     */
    private boolean isDeepSleepModeCloudEnabled() {
        return SimpleSettings.Misc.getBooleanForUser(mContext, "deep_sleep_mode_cloud",
                true, 0);
    }

    private boolean isSleepModeCloudEnabled() {
        return SimpleSettings.Misc.getBooleanForUser(mContext, "sleep_mode_cloud", true, 0);
    }

    /**
     * Scans up to 2000 running services for the backup transfer service class in the backup
     * package. A match makes a passing stationary check fail with REASON_BACKUP_RESTORE and stops
     * monitoring for the night. With debugging on, every scanned class name is logged.
     */
    private boolean isBackupAndRestore() {
        List<ActivityManager.RunningServiceInfo> runningServices =
                ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(2000);
        // only collect the service list when debugging
        StringBuilder builder = DBG_SLEEP ? new StringBuilder(2048) : null;
        for (ActivityManager.RunningServiceInfo info : runningServices) {
            if (builder != null) {
                builder.append(',');
                builder.append(info.service.getClassName());
            }
            if (info.service.getClassName().equals("com.miui.backup.service.TransFileService")
                    && info.service.getPackageName().equals("com.miui.backup")) {
                if (builder != null) {
                    Slog.d("power.sleep.pad", "isBackupAndRestore found " + builder);
                }
                return true;
            }
        }
        if (builder != null) {
            Slog.d("power.sleep.pad", "isBackupAndRestore " + builder);
        }
        return false;
    }

    /**
     * Defaults to enabled (1) when the setting is unset, so an unset icon setting is saved as on
     * and restored as on.
     */
    private boolean isFodAodShowEnable() {
        ContentResolver resolver = mContext.getContentResolver();
        boolean ret = Settings.Secure.getIntForUser(resolver, "gxzw_icon_aod_show_enable", 1, 0) == 1;
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "isFodAodShowEnable ret=" + ret);
        }
        return ret;
    }

    private boolean isPickupWakeupEnable() {
        boolean ret = MiuiSettings.System.getBooleanForUser(mContext.getContentResolver(),
                "pick_up_gesture_wakeup_mode", false, UserHandle.myUserId());
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "isPickupWakeupEnable ret=" + ret);
        }
        return ret;
    }

    /**
     * True only for the single device code name in the comparison; it decides how an unset
     * notification-wake value is treated in applySleepConfig.
     */
    private boolean isSupportAodAnimateDevice() {
        return "perseus".equals(Build.DEVICE);
    }

    static SleepState getSleepState(PadSleepModeController controller) {
        return controller.mSleepState;
    }

    static void writeSleepState(PadSleepModeController controller, SleepState state) {
        controller.writeToDb(state);
    }

    static WifiManager getWifiManager(PadSleepModeController controller) {
        return controller.mWifiManager;
    }

    /**
     * Returns the shared array itself; callers only read from it.
     */
    static int[] getCheckScreenOffDuration() {
        return CHECK_SCREEN_OFF_DURATION;
    }

    static void setAmdStopTime(PadSleepModeController controller, long amdStopTime) {
        controller.mAmdStopTime = amdStopTime;
    }

    static int getCheckScreenOffDurationForDeepSleep() {
        return CHECK_SCREEN_OFF_DURATION_FOR_DEEP_SLEEP;
    }

    static void setCheckSleepPower(PadSleepModeController controller, CheckSleepPower checkSleepPower) {
        controller.mCheckSleepPower = checkSleepPower;
    }

    static boolean isDbgCompressTime() {
        return DBG_COMPRESS_TIME;
    }

    static void setGpsPkg(PadSleepModeController controller, String gpsPkg) {
        controller.mGpsPkg = gpsPkg;
    }

    static boolean isDbgSleep() {
        return DBG_SLEEP;
    }

    static void setHotSpotSoftApCallback(PadSleepModeController controller, HotsSpotSoftApCallback callback) {
        controller.mHotsSpotSoftApCallback = callback;
    }

    static int getDefaultSleepMaxTimes() {
        return DEFAULT_SLEEP_MAX_TIMES;
    }

    static void setPenHallStatus(PadSleepModeController controller, int penHallStatus) {
        controller.mPenHallStatus = penHallStatus;
    }

    static int getDefaultStationaryTimeThreshold() {
        return DEFAULT_STATIONARY_TIME_THRESHOLD;
    }

    static void setWifiManager(PadSleepModeController controller, WifiManager wifiManager) {
        controller.mWifiManager = wifiManager;
    }

    static String getKeySleepRebootTime() {
        return KEY_SLEEP_REBOOT_TIME;
    }

    static void setOppState(PadSleepModeController controller, boolean oppState) {
        controller.oppState = oppState;
    }

    static int getNumConnectedDevices() {
        return mNumConnectedDevices;
    }

    static void runApplySleepConfig(PadSleepModeController controller, SleepState state) {
        controller.applySleepConfig(state);
    }

    static void setNumConnectedDevices(int numConnectedDevices) {
        PadSleepModeController.mNumConnectedDevices = numConnectedDevices;
    }

    /**
     * Any non-empty next-alarm text in system settings counts as a set alarm, which skips the
     * enhanced app kill in deep sleep.
     */
    private boolean isAlarmSet() {
        String alarm = Settings.System.getString(mContext.getContentResolver(),
                Settings.System.NEXT_ALARM_FORMATTED);
        if (!TextUtils.isEmpty(alarm)) {
            Log.i("power.sleep.pad", "has set clock=" + alarm);
            return true;
        }
        return false;
    }

    /**
     * Compares the region system property, which defaults to IN when unset, with the argument
     * ignoring case.
     */
    private boolean isCheckRegion(String region) {
        return SystemProperties.get("ro.miui.region", "IN").equalsIgnoreCase(region);
    }

    /**
     * Fills ss from the JSON blob saved by writeToDb. An empty string leaves ss untouched, and
     * malformed JSON fails in the constructor, so it is logged and ss also stays untouched. Only
     * state[0] is loaded, since the blob holds just the state of the index current when it was
     * written.
     */
    private SleepState readFromDb(SleepState ss) {
        JSONObject resourceState = null;

        try {
            String rsString = SimpleSettings.Misc.getString(mContext, KEY_RESOURCE_STATE, "");
            if (!rsString.isEmpty()) {
                resourceState = new JSONObject(rsString);
                ss.state[0] = resourceState.optInt("state", 0);
                ss.previous = resourceState.optInt("previous", 0);
                ss.restore = resourceState.optInt("restore", 0);
                ss.oldFeatureStatus = resourceState.optString("oldFeatureStatus", "enhance");
                ss.previousNotification = resourceState.optInt("previousNotification", 0);
            }
        } catch (JSONException json) {
            Slog.w("power.sleep.pad", "readFromDb exception", json);
        }
        logWithsLocal("readFromDb ss: state=" + ss.state[0] + " previous=0x"
                + Integer.toHexString(ss.previous) + " restore=0x" + Integer.toHexString(ss.restore)
                + " noti=" + ss.previousNotification
                + " rebootTime=" + SimpleSettings.Misc.getString(mContext, KEY_SLEEP_REBOOT_TIME, "")
                + "oldFeatureStatus=" + ss.oldFeatureStatus);
        return ss;
    }

    /**
     * Returns null without creating anything when the sleep-mode UI is not visible or total memory
     * is under 3 GiB. The division truncates, so 2.9 GiB counts as 2 and is rejected. Being
     * synchronized, concurrent first calls still create a single instance.
     */
    public static synchronized PadSleepModeController init(Context context) {
        Slog.d("power.sleep.pad", " sleep mode init mRestrictPkgs = " + Arrays.toString(mRestrictPkgs));
        if (!Utils.isSleepModeViewVisable(true)) {
            if (DBG_SLEEP) {
                Slog.d("power.sleep.pad", "init return for not in regison china");
            }
            return null;
        }

        long sizeGb = HardwareInfo.getTotalPhysicalMemory() / (1024L * 1024 * 1024);
        if (sizeGb < 3) {
            if (DBG_SLEEP) {
                Slog.d("power.sleep.pad", "init return for sizeGb = " + sizeGb);
            }
            return null;
        }
        if (sInstance == null) {
            sInstance = new PadSleepModeController(context);
        }
        return sInstance;
    }

    /**
     * Lists the name of every set bit, comma-separated, in this fixed order rather than bit order;
     * 0 gives default. For example 0x404 (screen_on plus amd) gives screen_on,amd, and 0x80000000,
     * a negative int, still matches its own test.
     */
    private String reasonToString(int reason) {
        String result = null;
        if ((reason & 0x1) != 0) {
            result = "press_power";
        }
        if ((reason & 0x2) != 0) {
            result = (result == null ? "" : (result + ",")) + "charging";
        }
        if ((reason & 0x4) != 0) {
            result = (result == null ? "" : (result + ",")) + "screen_on";
        }
        if ((reason & 0x8) != 0) {
            result = (result == null ? "" : (result + ",")) + "user_present";
        }
        if ((reason & 0x10) != 0) {
            result = (result == null ? "" : (result + ",")) + "enter_day";
        }
        if ((reason & 0x1000000) != 0) {
            result = (result == null ? "" : (result + ",")) + "powerkeeper_restart";
        }
        if ((reason & 0x40) != 0) {
            result = (result == null ? "" : (result + ",")) + "user_off";
        }
        if ((reason & 0x80) != 0) {
            result = (result == null ? "" : (result + ",")) + "cloud_off";
        }
        if ((reason & 0x40000) != 0) {
            result = (result == null ? "" : (result + ",")) + "dispose";
        }
        if ((reason & 0x400) != 0) {
            result = (result == null ? "" : (result + ",")) + "amd";
        }
        if ((reason & 0x800) != 0) {
            result = (result == null ? "" : (result + ",")) + "gps";
        }

        if ((reason & 0x1000) != 0) {
            result = (result == null ? "" : (result + ",")) + "wifi_hotspot";
        }
        if ((reason & 0x80000) != 0) {
            result = (result == null ? "" : (result + ",")) + "screen_off";
        }
        if ((reason & 0x100000) != 0) {
            result = (result == null ? "" : (result + ",")) + "enter_night";
        }
        if ((reason & 0x200000) != 0) {
            result = (result == null ? "" : (result + ",")) + "uncharging";
        }
        if ((reason & 0x10000) != 0) {
            result = (result == null ? "" : (result + ",")) + "user_on";
        }
        if ((reason & 0x20000) != 0) {
            result = (result == null ? "" : (result + ",")) + "cloud_on";
        }
        if ((reason & 0x100) != 0) {
            result = (result == null ? "" : (result + ",")) + "light";
        }
        if ((reason & 0x400000) != 0) {
            result = (result == null ? "" : (result + ",")) + "screen_off_timeout";
        }
        if ((reason & 0x800000) != 0) {
            result = (result == null ? "" : (result + ",")) + "check_stationary_timeout";
        }
        if ((reason & 0x20) != 0) {
            result = (result == null ? "" : (result + ",")) + "desk_clock";
        }
        if ((reason & 0x2000000) != 0) {
            result = (result == null ? "" : (result + ",")) + "max_times";
        }
        if ((reason & 0x200) != 0) {
            result = (result == null ? "" : (result + ",")) + "backup_restore";
        }

        if ((reason & 0x4000000) != 0) {
            result = (result == null ? "" : (result + ",")) + "enter_deep_sleep";
        }
        if ((reason & 0x8000000) != 0) {
            result = (result == null ? "" : (result + ",")) + "exit_deep_sleep";
        }
        if ((reason & 0x10000000) != 0) {
            result = (result == null ? "" : (result + ",")) + "not_in_sleep_state";
        }
        if ((reason & 0x40000000) != 0) {
            result = (result == null ? "" : (result + ",")) + "deep_cloud_on";
        }
        if ((reason & 0x20000000) != 0) {
            result = (result == null ? "" : (result + ",")) + "deep_cloud_off";
        }
        if ((reason & 0x80000000) != 0) {
            result = (result == null ? "" : (result + ",")) + "audio_active_in_bg";
        }
        if ((reason & 0x2000) != 0) {
            result = (result == null ? "" : (result + ",")) + "amd_sensor_time_out";
        }
        if ((reason & 0x4000) != 0) {
            result = (result == null ? "" : (result + ",")) + "amd_sensor_change";
        }
        if ((reason & 0x8000) != 0) {
            result = (result == null ? "" : (result + ",")) + "pen_pick_up";
        }
        if (result == null) {
            result = "default";
        }
        return result;
    }

    /**
     * Passes true for state 1 and false otherwise to the events aggregator; pkg carries a reason
     * text or null.
     */
    private void notifySleepState(int state, String pkg) {
        Log.i("power.sleep.pad", "notifySleepState state=" + state + ", reason=" + pkg);
        EventsAggregator.getInstance(mContext).notifySleepStateListeners(state==1, pkg);
    }

    /**
     * Returns early when both sensor and listener exist. If the device has no sensor of that type,
     * nothing is registered and both fields stay null, so a later call looks the sensor up again.
     */
    private void registerAmdSensor() {
        if (mAmdSensor != null && mAmdSensorListener != null) {
            logWithsLocal("already register amd sensor");
            return;
        }
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mAmdSensor == null) {
            mAmdSensor = sensorManager.getDefaultSensor(33171211, false);
        }
        if (mAmdSensor != null && mAmdSensorListener == null) {
            mAmdSensorListener = new AmdSensorListener();
        }
        if (mAmdSensor != null) {
            if (DBG_SLEEP) {
                Slog.d("power.sleep.pad", "registerAmdSensor mAmdSensor=" + mAmdSensor);
            }
            sensorManager.registerListener(mAmdSensorListener, mAmdSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Registered right after Bluetooth is turned back on during restore; the receiver unregisters
     * itself once it has sent the restrict-state broadcast.
     */
    private void registerBluetoothStartReceiver() {
        if (mBluetoothStartReceiver != null) {
            return;
        }
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "registerBluetoothStartReceiver");
        }
        mBluetoothStartReceiver = new BluetoothStartReceiver();
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        mContext.registerReceiver(mBluetoothStartReceiver, filter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Registered unexported, so only this app's own alarm broadcasts reach it.
     */
    private void registerCheckStationaryReceiver() {
        if (mCheckStationaryReceiver != null) {
            return;
        }
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "registerCheckStationaryReceiver");
        }
        mCheckStationaryReceiver = new CheckStationaryReceiver();
        IntentFilter filter = new IntentFilter("com.miui.powerkeeper.screen_off_timeout");
        filter.addAction("com.miui.powerkeeper.check_stationary");
        mContext.registerReceiver(mCheckStationaryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * One receiver has two registrations: the clock actions unexported and the Bluetooth OPP
     * actions exported so the Bluetooth app's broadcasts reach it. A single unregisterReceiver
     * call removes both.
     */
    private void registerDayNightClockReceiver() {
        if (mClockReceiver == null) {
            logWithsLocal("registerDayNightClockReceiver");
            mClockReceiver = new ClockReceiver();
            IntentFilter dayNightFilter = new IntentFilter("com.miui.powerkeeper.enter_night");
            dayNightFilter.addAction("com.miui.powerkeeper.enter_day");
            mContext.registerReceiver(mClockReceiver, dayNightFilter, Context.RECEIVER_NOT_EXPORTED);
            IntentFilter filter = new IntentFilter("com.android.bluetooth.opp.BLUETOOTH_OPP_INBOUND_START");
            filter.addAction("com.android.bluetooth.opp.BLUETOOTH_OPP_INBOUND_END");
            filter.addAction("com.android.bluetooth.opp.BLUETOOTH_OPP_OUTBOUND_START");
            filter.addAction("com.android.bluetooth.opp.BLUETOOTH_OPP_OUTBOUND_END");
            mContext.registerReceiver(mClockReceiver, filter, Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * Registered unexported, like the normal monitoring receiver; its field guards against
     * registering twice.
     */
    private void registerDeepCheckStationaryReceiver() {
        if (mCheckDeepStationaryReceiver != null) {
            return;
        }
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "registerCheckDeepStationaryReceiver");
        }
        mCheckDeepStationaryReceiver = new CheckDeepStationaryReceiver();
        IntentFilter filter = new IntentFilter("com.miui.powerkeeper.amd_stop_timeout.pad");
        filter.addAction("com.miui.powerkeeper.check_stationary.pad");
        mContext.registerReceiver(mCheckDeepStationaryReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }


    /**
     * Stores fucSwitch, default true, as the deep_sleep_mode_cloud switch, and the param string
     * under deep_sleep_mode_cloud_params, deleting that key when the string is empty. A switch
     * change reaches SleepSwitchObserver when it is registered.
     */
    private void putCloudDataToDB(JSONObject data) {
        boolean fuc = data.optBoolean("fucSwitch", true);
        SimpleSettings.Misc.putBoolean(mContext, "deep_sleep_mode_cloud", fuc);
        String params = data.optString("param");
        if (!TextUtils.isEmpty(params)) {
            SimpleSettings.Misc.putString(mContext, "deep_sleep_mode_cloud_params", params);
        } else {
            SimpleSettings.Misc.delete(mContext, "deep_sleep_mode_cloud_params");
        }
        if (DBG_SLEEP) {
            Log.d("power.sleep.pad", "cloud Data => " + fuc + " - " + params);
        }
    }

    /**
     * Returns -1 for text that is not an integer; the pen observer treats -1 as neither 0 nor 1
     * and ignores the event.
     */
    private int parseInt(String argument) {
        try {
            return Integer.parseInt(argument);
        } catch (NumberFormatException e) {
            logWithsLocal("Invalid integer argument ");
            return -1;
        }
    }

    // for sensor
    private void registerLightSensor() {
        if (mLightSensor != null && mLightSensorListener != null) {
            logWithsLocal("already register light sensor");
            return;
        }

        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mLightSensor == null) {
            mLightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT, false);
        }
        if (mLightSensor != null && mLightSensorListener == null) {
            mLightSensorListener = new LightSensorListener();
        }
        if (mLightSensor != null) {
            if (DBG_SLEEP) {
                Slog.d("power.sleep.pad", "registerLightSensor mLightSensor=" + mLightSensor);
            }
            mSleepState.lightLux = -1;
            mSleepState.lightTime = 0;
            sensorManager.registerListener(mLightSensorListener, mLightSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Exported but guarded by the REQUEST_WAKE permission, so only senders holding it can ask the
     * device to quit sleep.
     */
    private void registerRequestWakeReceiver() {
        if (mRequestWakeReceiver != null) return;
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "registerRequestWakeReceiver");
        }
        mRequestWakeReceiver = new RequestWakeReceiver();
        IntentFilter filter = new IntentFilter("com.miui.powerkeeper_request_wake");
        mContext.registerReceiver(mRequestWakeReceiver, filter, "com.miui.powerkeeper.permission.REQUEST_WAKE", null,
                Context.RECEIVER_EXPORTED);
    }

    /**
     * Samples the three switches before registering so later onChange calls can tell a real flip
     * from a repeated notification. The observers use the system user's resolver, the same one
     * unregisterSleepSwitchObserver removes them from.
     */
    private void registerSleepSwitchObserver() {
        if (mSleepSwitchObserver != null) {
            return;
        }

        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "registerSleepSwitchObserver");
        }
        ContentResolver contentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM);
        mSleepSwitchObserver = new SleepSwitchObserver(mHandler);
        mSleepState.isUserOff = !Utils.isSleepModeEnabled(mContext);
        mSleepState.isCloudOff = !isSleepModeCloudEnabled();
        mSleepState.isDeepSleepCloudOff = !isDeepSleepModeCloudEnabled();

        contentResolver.registerContentObserver(SimpleSettings.Misc.getUriFor("sleep_mode_user"), false, mSleepSwitchObserver);
        contentResolver.registerContentObserver(SimpleSettings.Misc.getUriFor("sleep_mode_cloud"), false, mSleepSwitchObserver);
        contentResolver.registerContentObserver(SimpleSettings.Misc.getUriFor("deep_sleep_mode_cloud"), false, mSleepSwitchObserver);
    }

    /**
     * Creates the pending intent on first use, or cancels the pending alarm, then sets a
     * non-wakeup elapsed-realtime alarm delay ms ahead. With the default PAD_STAND_TIME of
     * 86,400,000 ms it fires 24 h after the last AMD event that restarted it.
     */
    private void resetAmdSensorAlarmEnterDeep(int reason, long delay) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (mAmdSensorStopPiDeepSleep == null) {
            Intent amdstopintent = new Intent("com.miui.powerkeeper.amd_stop_timeout.pad");
            mAmdSensorStopPiDeepSleep = PendingIntent.getBroadcast(mContext, 0, amdstopintent, PendingIntent.FLAG_IMMUTABLE);
            logWithsLocal("resetAmdSensorAlarmEnterDeep delay=" + delay + "ms reason=" + reasonToString(reason));
        } else {
            alarmManager.cancel(mAmdSensorStopPiDeepSleep);
            logWithsLocal("resetAmdSensorAlarmEnterDeep delay=" + delay + "ms with cancel reason=" + reasonToString(reason));
        }
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, mAmdSensorStopPiDeepSleep);
    }

    /**
     * Uses the fixed CHECK_STATIONARY_DURATION of 10 min (1 min compressed). Failed checks call
     * this again, so checks repeat every 10 minutes until one passes or monitoring stops.
     */
    private void resetCheckStationaryAlarm(int reason) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (mCheckStationaryPi == null) {
            Intent intent = new Intent("com.miui.powerkeeper.check_stationary");
            mCheckStationaryPi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            if (DBG_SLEEP) {
                Slog.d("power.sleep.pad", "resetCheckStationaryAlarm reason=" + reasonToString(reason));
            }
        } else {
            alarmManager.cancel(mCheckStationaryPi);
            if (DBG_SLEEP) {
                Slog.d("power.sleep.pad", "resetCheckStationaryAlarm with cancel reason=" + reasonToString(reason));
            }
        }

        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + CHECK_STATIONARY_DURATION,
                mCheckStationaryPi);
    }


    /**
     * Same pattern with the 15-minute deep delay; failed deep checks re-arm it in the same way.
     */
    private void resetCheckStationaryAlarmDeepSleep(int reason) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (mCheckStationaryPiDeepSleep == null) {
            Intent intent = new Intent("com.miui.powerkeeper.check_stationary.pad");
            mCheckStationaryPiDeepSleep = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            if (DBG_SLEEP) {
                Slog.d("power.sleep.pad", "resetCheckStationaryAlarmDeepSleep reason=" + reasonToString(reason));
            }
        } else {
            alarmManager.cancel(mCheckStationaryPiDeepSleep);
            if (DBG_SLEEP) {
                Slog.d("power.sleep.pad", "resetCheckStationaryAlarmDeepSleep with cancel reason=" + reasonToString(reason));
            }
        }

        alarmManager.set(AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + CHECK_STATIONARY_DURATION_FOR_DEEP_SLEEP, mCheckStationaryPiDeepSleep);
    }


    private void resetData() {
        mSetData.clear();
    }

    /**
     * The delay comes from the caller: a remainder of the first 30 minutes, or an hour-based value
     * from getIndex after screen off or unplug.
     */
    private void resetScreenOffAlarm(int reason, long delay) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (mScreeenOffPi == null) {
            Intent intent = new Intent("com.miui.powerkeeper.screen_off_timeout");
            mScreeenOffPi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            logWithsLocal("resetScreenOffAlarm delay=" + delay + "ms reason=" + reasonToString(reason));
        } else {
            alarmManager.cancel(mScreeenOffPi);
            logWithsLocal("resetScreenOffAlarm delay=" + delay + "ms with cancel reason=" + reasonToString(reason));
        }

        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay,
                mScreeenOffPi);
    }

    /**
     * Undoes applySleepConfig and the delayed GPS and hotspot steps. For each bit still marked in
     * restore it clears the mark first, then reapplies the saved setting only when the live value
     * differs; a match is recorded in restoreWarning instead. Because marks are cleared first, a
     * second call does nothing for features already handled.
     */
    private void restoreSleepConfig(SleepState state) {
        StringBuilder builder = new StringBuilder(256);
        builder.append("restoreSleepConfig index=" + state.index + " reason=" + state.quitReason[state.index]);
        int delayTime = 0;
        final long MAX_WIFI_CONNECT_TIME = 700;
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (state.needRestore(2)) {
            state.setRestore(2, false);
            boolean wifiEnable = state.getPreviousEnable(2);
            if (wifiEnable != wifiManager.isWifiEnabled()) {
                builder.append(" setWifiEnabled:" + wifiEnable);
                wifiManager.setWifiEnabled(wifiEnable);
                if (wifiEnable) {
                    // When Wi-Fi is being turned back on, mobile data waits 700 * 3 / 7 = 300 ms
                    // and then polls every 100 ms for up to 700 ms for Wi-Fi to be enabled with an
                    // address. The wait runs on the handler thread, so other messages queue behind
                    // it.
                    delayTime = (int) MAX_WIFI_CONNECT_TIME * 3 / 7;
                }
            } else {
                builder.append(" setWifiEnabled:warning");
                state.setRestoreWarning(2);
            }
        }
        if (state.needRestore(4)) {
            state.setRestore(4, false);
            boolean wifiApEnable = state.getPreviousEnable(4);
            if (wifiApEnable != wifiManager.isWifiApEnabled()) {
                builder.append(" setWifiApEnabled:" + wifiApEnable);
                WifiApAdapter.setWifiApEnabled(mContext, wifiApEnable);
            } else {
                state.setRestoreWarning(4);
                builder.append(" setWifiApEnabled:warning");
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (state.needRestore(1)) {
            state.setRestore(1, false);
            final boolean dataEnable = state.getPreviousEnable(1);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            final int ip = (wifiInfo == null) ? 0 : wifiInfo.getIpAddress();
            if (dataEnable != CommonAdapter.isDataEnabled(telephonyManager)) {
                // Without a Wi-Fi restart the delay stays 0 and data is set immediately.
                if (!(delayTime > 0L)) {
                    builder.append(" setDataEnabled:" + dataEnable);
                    CommonAdapter.setDataEnabled(telephonyManager, dataEnable);
                } else {
                    // wait for wifi to come up before switching mobile data back on
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            logWithsLocal("run setDataEnabled:" + dataEnable);
                            long waitingTime = System.currentTimeMillis();
                            while (System.currentTimeMillis() - waitingTime <= MAX_WIFI_CONNECT_TIME
                                    && (!wifiManager.isWifiEnabled() || ip == 0)) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException exception) {
                                    Thread.currentThread().interrupt();
                                }
                            }
                            CommonAdapter.setDataEnabled(telephonyManager, dataEnable);
                        }
                    };
                    builder.append(" setDataEnabled delayMs=" + delayTime);
                    mHandler.postDelayed(runnable, delayTime);
                }
            } else {
                builder.append(" setDataEnabled:warning");
                state.setRestoreWarning(1);
            }
        }
        if (state.needRestore(8)) {
            state.setRestore(8, false);
            boolean enable = state.getPreviousEnable(8);
            if (enable != CommonAdapter.isGpsEnabled(mContext)) {
                builder.append(" setGpsEnabled:" + enable);
                CommonAdapter.setGpsEnabled(mContext, enable);
            } else {
                builder.append(" setGpsEnabled:warning");
                state.setRestoreWarning(8);
            }
        }
        if (state.needRestore(16)) {
            state.setRestore(16, false);
            int previous = Settings.System.getInt(mContext.getContentResolver(),
                    "wakeup_for_keyguard_notification", 0);
            // The current value is read with a default of 0; the saved value is written back only
            // when it differs from the live one.
            if (state.previousNotification != previous) {
                builder.append(" setWakeUpForKeyguardNotification from 0 to " + state.previousNotification);
                Settings.System.putInt(mContext.getContentResolver(),
                        "wakeup_for_keyguard_notification", state.previousNotification);
            } else {
                builder.append(" setWakeUpForKeyguardNotification:warning");
                state.setRestoreWarning(16);
            }
        }

        if (state.needRestore(32)) {
            state.setRestore(32, false);
            boolean enabled = state.getPreviousEnable(32);
            if (enabled != isFodAodShowEnable()) {
                builder.append(" setFodAodShowEnable:" + enabled);
                setFodAodShowEnable(enabled);
            } else {
                builder.append(" setFodAodShowEnable:warning");
                state.setRestoreWarning(32);
            }
        }

        if (state.needRestore(128)) {
            state.setRestore(128, false);
            boolean enabled = state.getPreviousEnable(128);
            if (enabled != isPickupWakeupEnable()) {
                builder.append(" setPickupWakeupEnable:" + enabled);
                setPickupWakeupEnable(enabled);
            } else {
                builder.append(" setPickupWakeupEnable:warning");
                state.setRestoreWarning(128);
            }
        }

        if (state.needRestore(512)) {
            state.setRestore(512, false);
            boolean enable = state.getPreviousEnable(512);

            if (enable != (Settings.Secure.getIntForUser(mContext.getContentResolver(),
                    "light_turn_on", 0, UserHandle.USER_CURRENT) == 1)) {
                builder.append(" setLightEnabled :" + enable);
                Settings.Secure.putInt(mContext.getContentResolver(), "light_turn_on", 1);
            } else {
                builder.append("setLightEnabled:warning");
                state.setRestoreWarning(512);
            }
        }

        if (state.needRestore(1024)) {
            state.setRestore(1024, false);
            boolean enable = state.getPreviousEnable(1024);
            if (enable != (Settings.Secure.getIntForUser(mContext.getContentResolver(),
                    Settings.Secure.BLUETOOTH_ON, 0, UserHandle.USER_CURRENT) == 1)) {
                builder.append(" setBluetoothEnabled :" + enable);
                Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.BLUETOOTH_ON, 1);
                BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                bluetoothAdapter.enable();
                if (DBG_SLEEP) {
                    Log.d("power.sleep.pad", "sleepmode quit bluetoothAdapter start and send bluetooth broadcast");
                }
                registerBluetoothStartReceiver();
            } else {
                builder.append("setBluetoothEnabled:warning");
                state.setRestoreWarning(1024);
            }
        }

        // After the features come back, alarms are unrestricted, listeners get state 2 with the
        // quit reason text, the hide mode is put back, the wake-request receiver is dropped and,
        // on dead-sleep devices, status 0 is sent.
        restrictAlarm(false);
        logWithsLocal(builder.toString());
        broadcastSleepState(2);
        notifySleepState(2, reasonToString(state.quitReason[state.index]));
        setSleepModeStatus(mContext, false);
        unregisterRequestWakeReceiver();
        if (mIsSupportDeadSleep) {
            sendDeadSleepControl(0);
        }
    }

    /**
     * Builds one AlarmPolicy per restrict package that has a uid for this user: an empty tag array
     * while restricting and a null tag array to lift it. Packages not found are skipped, and an
     * empty list is still passed to the controller.
     */
    private void restrictAlarm(boolean isRestrict) {
        Map<String, Integer> packageUids = PowerKeeperManager.getInstance().getPackageUidsMap(mContext.getUserId());
        String[] tags = new String[0];
        AlarmController alarmController = PowerKeeperManager.getInstance().getAlarmController();
        ArrayList<AlarmPolicy> listPackageAlarmPolicy = new ArrayList<AlarmPolicy>();
        for (int i = 0; i < mRestrictPkgs.length; ++i) {
            Integer uid = packageUids.get(mRestrictPkgs[i]);
            if (uid != null) {
                listPackageAlarmPolicy.add(isRestrict ? new AlarmPolicy(uid.intValue(), tags) :
                        new AlarmPolicy(uid.intValue(), (String[]) null));
            }
        }
        alarmController.setAppsAlarmState(listPackageAlarmPolicy);
    }

    static boolean accessCancelAmdSensorAlarmEnterDeep(PadSleepModeController controller, int reason) {
        return controller.cancelAmdSensorAlarmEnterDeep(reason);
    }

    public static void sendBroadcastOfSleepModeOff(String reason) {
        Intent intent = new Intent("com.miui.powerkeeper.SLEEP_MODE_OFF_REASON");
        intent.putExtra("offReason", reason);
        PowerKeeperApplication.getContext().sendBroadcast(intent);
    }

    /**
     * Status 1 is sent on deep-sleep entry and 0 at restore; a null context sends nothing.
     */
    private void sendDeadSleepControl(int deepSleepStatus) {
        if (mContext != null) {
            Intent intent = new Intent("com.miui.powerkeeper.deadsleep.pad");
            intent.putExtra("deepSleepStatus", deepSleepStatus);
            Log.d("power.sleep.pad", "sendDeadSleepControl deepsleep status=" + deepSleepStatus);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Addressed to the Bluetooth package, carrying the previous and new adapter states and the
     * restrict flag, and sent to all users.
     */
    private void sendRestrictStateChanged(Context context, int wasState, int nowState,
                                          boolean isRestricted) {
        Log.i("power.sleep.pad", "sendRestrictStateChanged Change: " + wasState + " ---> " + nowState);
        Intent intent = new Intent("android.xiaomi.bluetooth.WRITE_RESTRICT_STATE_CHANGED");
        intent.setPackage("com.android.bluetooth");
        intent.putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, wasState);
        intent.putExtra(BluetoothAdapter.EXTRA_STATE, nowState);
        intent.putExtra("android.xiaomi.bluetooth.BLUETOOTH_RESTRICT_STATE_WRITE", isRestricted);
        intent.addFlags(67108864);
        intent.setFlags(268435456);
        context.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    @SuppressWarnings("SameParameterValue")
    private void setFodAodShowEnable(boolean value) {
        Settings.Secure.putIntForUser(mContext.getContentResolver(), "gxzw_icon_aod_show_enable",
                value ? 1 : 0, UserHandle.USER_OWNER);
    }

    private static void setHideMode(Context context, String hideMode) {
        Bundle data = new Bundle();
        data.putString("userConfigureStatus", hideMode);
        GlobalFeatureConfigureHelper.updateGlobalConfigure(context, data);
    }

    @SuppressWarnings("SameParameterValue")
    private void setPickupWakeupEnable(boolean value) {
        MiuiSettings.System.putBooleanForUser(mContext.getContentResolver(), "pick_up_gesture_wakeup_mode", value,
                UserHandle.myUserId());
    }

    /**
     * Arms an exact wake-up RTC alarm at END_TIME:00 plus up to 30 random minutes. A target
     * already past today gets a day added: at 23:10 with END_TIME 7, 07:00 today lies 16 h 10 min
     * back, so after adding 24 h it fires in 7 h 50 min plus the random part. Request code 0 and
     * the same intent reuse one pending intent, so a new arm replaces the old.
     */
    private void startDayClockTimer() {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        int day = mSleepState.END_TIME;
        calendar.set(Calendar.HOUR_OF_DAY, day);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        Intent intent = new Intent("com.miui.powerkeeper.enter_day");
        long interval = calendar.getTimeInMillis() - now + new Random().nextInt(RANDOM_DURATION);
        if (interval < 0) {
            interval += AlarmManager.INTERVAL_DAY;
        }
        if (interval < 0) {
            logWithsLocal("startDayClockTimer error negative interval=" + interval);
            return;
        }
        logWithsLocal("startDayClockTimer");
        intent.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pi);
    }

    /**
     * Moves in-night (1) to monitoring (2) unless the user or cloud switch is off or a foreign SIM
     * or network was counted; any other state returns false without change. Monitoring always
     * starts event listening and the check receivers. Charging or screen on only records the
     * failed reason and waits for events; otherwise the screen-off time decides the next step.
     */
    private boolean startListenDeviceStateIfNeeded(int reason) {
        logWithsLocal("startListenDeviceStateIfNeeded reason=" + reasonToString(reason) + SleepState.getNightString(mSleepState));
        int[] arr = mSleepState.state;
        int index = mSleepState.index;
        if (arr[index] != 1) {
            return false;
        }
        if (mSleepState.isUserOff || mSleepState.isCloudOff ||
                mSleepState.foreignSim > 0 || mSleepState.foreignNet > 0) {
            return false;
        }
        arr[index] = 2;
        mSleepState.monitorTime = (int) (SystemClock.elapsedRealtime() / 1000);
        mSleepState.isScreenOn = PowerKeeperManager.getInstance().isScreenOn();
        mSleepState.isCharging = PowerKeeperManager.getInstance().isCharging();
        if (mSleepState.isCharging) {
            mSleepState.chargingTime = mSleepState.nightTime;
        }

        startListenDeviceState();
        registerCheckStationaryReceiver();
        if (isDeepSleepModeCloudEnabled()) {
            registerDeepCheckStationaryReceiver();
        }

        if (mSleepState.isCharging) {
            mSleepState.failedReason[mSleepState.index] = 2;
        } else if (mSleepState.isScreenOn) {
            mSleepState.failedReason[mSleepState.index] = 4;
        } else {
            // The first wait always uses CHECK_SCREEN_OFF_DURATION[0] (30 min). If the screen went
            // off 12 min ago, the screen-off alarm is set for the remaining 18 min; after 30 min
            // or more the light sensor, GPS callback and 10-minute stationary alarm start at once.
            // A last screen-off time of 0 counts as just switched off.
            long screenOffDuration = 0;
            long lastScreenOffTime = PowerKeeperManager.getInstance().getLastScreenOffTime();
            if (lastScreenOffTime != 0) {
                screenOffDuration = SystemClock.elapsedRealtime() - lastScreenOffTime;
            }
            logWithsLocal("screenOffDuration = " + screenOffDuration);
            int duration = CHECK_SCREEN_OFF_DURATION[0];
            if (screenOffDuration < duration) {
                resetScreenOffAlarm(reason, duration - screenOffDuration);
            } else {
                registerLightSensor();
                WhetstoneActivityManager.sleepModeRegisterGpsCallback();
                resetCheckStationaryAlarm(reason);
            }
        }
        return true;
    }

    /*
     * Alarm for night
     */
    private void startNightClockTimer() {
        // Arms an exact non-wakeup RTC alarm at BEGIN_TIME:00, or 23:00 when BEGIN_TIME is 0,
        // adding 24 h when that time has passed today; at 10:00 with BEGIN_TIME 23 it fires in 13
        // h. A non-wakeup alarm that comes due while the device sleeps is delivered at its next
        // wake.
        Calendar time = Calendar.getInstance();
        long now = time.getTimeInMillis();
        if (mSleepState.BEGIN_TIME == 0)
            time.set(Calendar.HOUR_OF_DAY, 23);
        else
            time.set(Calendar.HOUR_OF_DAY, mSleepState.BEGIN_TIME);
        time.set(Calendar.MILLISECOND, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MINUTE, 0);
        Intent intent = new Intent("com.miui.powerkeeper.enter_night");
        long delay = time.getTimeInMillis() - now;
        if (delay < 0) delay += 24 * 3600 * 1000;
        if (delay < 0) {
            logWithsLocal("startNightClockTimer error negative interval=" + delay);
            return;
        }
        logWithsLocal("startNightClockTimer");
        intent.setPackage(mContext.getPackageName());
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        long ts = System.currentTimeMillis() + delay;
        am.setExactAndAllowWhileIdle(AlarmManager.RTC, ts, pendingIntent);
    }

    /**
     * Watches both pen hall uevent keys; the observer acts only on events that carry both values.
     */
    private void startUeventObserver() {
        mPenPoseObserver.startObserving("POWER_SUPPLY_PEN_HALL3");
        mPenPoseObserver.startObserving("POWER_SUPPLY_PEN_HALL4");
    }

    private String stateToString(int state) {
        switch (state) {
            case 1:
                return "in_night";
            case 2:
                return "monitoring";
            case 3:
                return "asleep";
            case 4:
                return "awake";
            case 5:
                return "deep_sleep";
            default:
                return "default";
        }
    }

    /**
     * Applied on deep-sleep entry, either from asleep or directly. It sets pickup wake back to its
     * pre-sleep value, turns Bluetooth off when it was on, a pen is connected, no keyboard is, and
     * the pen hall reads CLOSE, and sends dead-sleep status 1. On enhanced devices it kills all
     * apps when the network was down at entry, no alarm is set and nothing is on Bluetooth.
     */
    private void switchDifferentPowerSavePolicy(SleepState s) {
        Objects.requireNonNull(s);
        boolean wakeUpEnable = s.getPreviousEnable(128);
        if (wakeUpEnable != isPickupWakeupEnable()) {
            String logStr = " deep_sleep setPickupWakeupEnable:" + wakeUpEnable;
            logWithsLocal(logStr);
            setPickupWakeupEnable(wakeUpEnable);
        } else {
            String logStr = " deep_sleep no need to setPickupWakeupEnable";
            logWithsLocal(logStr);
        }
        boolean isBtConnected = isBlueToothConnected(mContext);
        if (s.getPreviousEnable(1024) && isBtConnected) {
            BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(
                    Context.BLUETOOTH_SERVICE)).getAdapter();
            if (getPenOrKeyboardConnectStatus("pen") && !getPenOrKeyboardConnectStatus("keyboard")
                    && mPenHallStatus == 0) {
                logWithsLocal("pen setBluetoothEnabled false");
                Settings.Secure.putInt(mContext.getContentResolver(),
                        "bluetooth_on", 0);
                adapter.disable();
            }
        }

        if (mIsSupportDeadSleep) {
            sendDeadSleepControl(1);
        }
        Log.i("power.sleep.pad", "deep sleep check  mNetCheck=" + mNetCheck + "   hasAlarm=" + isAlarmSet() + "   isBTConnected=" + isBtConnected + "  mIsEnhanceSleep=" + mIsEnhanceSleep);

        if (mIsEnhanceSleep && !mNetCheck && !isAlarmSet() && !isBtConnected) {
            clearAllApp();
        }
    }

    static boolean cancelCheckStationaryAlarmFor(PadSleepModeController controller, int reason) {
        return controller.cancelCheckStationaryAlarm(reason);
    }

    /**
     * Central exit path, branching on the current state. Monitoring (2) stops the check alarms and
     * sensors and records the failed reason; switch-off and desk-clock reasons also stop all
     * listening. Asleep or deep sleep marks awake, restores features and moves to the next
     * attempt. Other states only react to switch-off and desk-clock reasons. mNetCheck is cleared
     * first in every case.
     */
    private void tryToQuitSleep(int reason) {
        mNetCheck = false;

        int state = mSleepState.state[mSleepState.index];
        boolean log = true;
        if (state == 2) {
            // monitoring
            if (reason == 536870912) {
                logWithsLocal("deep_cloud off");
                cancelAmdSensorAlarmEnterDeep(reason);
                cancelCheckStationaryAlarmDeepSleep(reason);
                unregisterDeepCheckStationaryReceiver();
            } else {
                // log ends true if either alarm was pending, so a quit with nothing to cancel
                // stays quiet unless it is a switch-off or desk-clock reason.
                log = cancelScreenOffAlarm(reason);
                log = cancelCheckStationaryAlarm(reason) ? true : log;
                unregisterLightSensor();
                WhetstoneActivityManager.sleepModeUnregisterGpsCallback();
                // While charging the failed reason is always REASON_CHARGING (2), whatever event
                // caused the quit.
                mSleepState.failedReason[mSleepState.index] = (mSleepState.isCharging)
                        ? 2
                        : reason;
                // reason indicates to quit deepsleep mode, so unregister
                if (reason == 64 || reason == 128 || reason == 32) {
                    log = true;
                    unregisterCheckStationaryReceiver();
                    cancelAmdSensorAlarmEnterDeep(reason);
                    unregisterDeepCheckStationaryReceiver();
                    stopListenDeviceState(reason);
                }

                // A desk-clock request also drops the switch observers for the rest of the night,
                // so switch flips are no longer seen until the next enter-night message.
                if (reason == 32) {
                    unregisterSleepSwitchObserver();
                }

                if (log) {
                    int i = mSleepState.index;
                    String stateStr = stateToString(mSleepState.state[mSleepState.index]);
                    String reasonStr = reasonToString(
                            reason | mSleepState.failedReason[mSleepState.index]);
                    logWithsLocal("tryToQuitSleep index=" + i + " state=" + stateStr + " reason=" + reasonStr);
                }
            }
        } else if (state == 3 || state == 5) {
            // asleep or deep sleep
            boolean isAsleen = (state == 3) ? true : false;

            // Deep-cloud off while only asleep keeps the device asleep and just stops the path
            // toward deep sleep.
            if (isAsleen && reason == 536870912) {
                logWithsLocal("deep_cloud off but alseep not exit");
                cancelAmdSensorAlarmEnterDeep(reason);
                cancelCheckStationaryAlarmDeepSleep(reason);
                unregisterDeepCheckStationaryReceiver();
                return;
            }

            // normal or deeply sleep
            exitDeepSleep(reason);
            // update state to awake
            mSleepState.state[mSleepState.index] = 4;
            // critical trace info
            if (mSleepState.sleepBatteryLevel > 0) {
                // Battery consumed while asleep adds to the night total; for example level 80 at
                // sleep and 77 now adds 3. Zeroing sleepBatteryLevel keeps a later enter-day
                // message from counting the same drop again.
                int consume = mSleepState.sleepBatteryLevel - Utils.getCurBatteryLevel(mContext);
                mSleepState.sleepTotalConsumeBattery += consume;
                // reset to zero
                mSleepState.sleepBatteryLevel = 0;
            }

            mSleepState.quitReason[mSleepState.index] = reason;

            mSleepState.wakeTime[mSleepState.index] =
                    (int) (SystemClock.elapsedRealtime() / 1000);
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            final PowerManager.WakeLock pen_lock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "padSleepMode:pen_pickup");
            // A pen pick-up takes a 3 s partial wake lock so the wake work completes; it times out
            // on its own and the runnable posted below also releases it after 3 s.
            if (reason == 32768) {
                pen_lock.acquire(3 * 1000L);
            }

            restoreSleepConfig(mSleepState);
            writeToDb(mSleepState);
            if (mCheckSleepPower != null) mCheckSleepPower.cancelCheckPowerAlarm();

            // With MAX_SLEEP_TIMES 2, waking from attempt 0 moves to attempt 1; waking from
            // attempt 1 gives 2 >= 2, so everything stops with REASON_EXCEED_MAX_TIMES and index
            // stays at 1.
            if (mSleepState.index + 1 >= mSleepState.MAX_SLEEP_TIMES) {
                if (DBG_SLEEP) Slog.d("power.sleep.pad", "exceed max times");
                // stop sleep
                unregisterAll(33554432);
            } else if (reason == 32) {
                if (DBG_SLEEP) Slog.d("power.sleep.pad", "desk clock request");
                mSleepState.index++;
                unregisterAll(32);
            } else {
                mSleepState.index++;
                if (mSleepState.isUserOff || mSleepState.isCloudOff || mSleepState.isDeepSleepCloudOff
                        || mSleepState.foreignSim > 0 || mSleepState.foreignNet > 0) {
                    mSleepState.state[mSleepState.index] = 1;
                } else {
                    mSleepState.state[mSleepState.index] = 2;
                }
            }
            if (reason == 32768) {
                Runnable pendingTask = new Runnable() {
                    @Override
                    public void run() {
                        if (pen_lock != null && pen_lock.isHeld()) {
                            pen_lock.release();
                            if (PadSleepModeController.isDbgSleep()) Slog.d("power.sleep.pad", "rel pen_lock");
                        }
                    }

                };
                mHandler.postDelayed(pendingTask, 3000);
            }
            // Exit time and capacity complete the record begun on deep-sleep entry before upload;
            // after a plain sleep the entry side may still be zero, and convertToJson then skips
            // the record.
            if (mDeepSleepData != null) {
                mDeepSleepData.deepSleepExitTime = SystemClock.elapsedRealtime();
                mDeepSleepData.deepSleepExitCa = BSHelper.getCurrentBatteryCap();
                mSetData.add(mDeepSleepData);
                uploadDeepSleepData();
            }
        } else {
            // In default, in-night or awake, only user off 64, cloud off 128 and desk clock 32
            // tear down; the deep countdown goes first, then unregisterAll handles the rest.
            if (reason == 64 || reason == 128 || reason == 32) {
                if (DBG_SLEEP) Slog.d("power.sleep.pad", "unregister all");
                cancelAmdSensorAlarmEnterDeep(reason);
                cancelCheckStationaryAlarmDeepSleep(reason);
                unregisterDeepCheckStationaryReceiver();
                unregisterAll(reason);
            }
        }
    }

    static boolean cancelCheckStationaryAlarmDeepSleepFor(PadSleepModeController controller, int reason) {
        return controller.cancelCheckStationaryAlarmDeepSleep(reason);
    }

    /**
     * Stops night monitoring with a depth chosen by reason. Every call cancels the screen-off and
     * stationary alarms, light sensor and GPS callback. User off 64, cloud off 128, desk clock 32,
     * max times 33554432, backup 512, enter day 16 and dispose 262144 also drop the monitoring
     * receiver; all but enter day drop the deep receiver and event listening, so deep detection
     * survives day start. All but user and cloud off drop the switch observers.
     */
    private void unregisterAll(int reason) {
        cancelScreenOffAlarm(reason);
        cancelCheckStationaryAlarm(reason);
        unregisterLightSensor();
        WhetstoneActivityManager.sleepModeUnregisterGpsCallback();

        if (reason == 64 || reason == 128
                || reason == 32 ||
                reason == 33554432
                || reason == 512 ||
                reason == 16 ||
                reason == 262144) {
            unregisterCheckStationaryReceiver();
            if (reason != 16) {
                unregisterDeepCheckStationaryReceiver();
                stopListenDeviceState(reason);
            }
        }

        if (reason == 32
                || reason == 33554432
                || reason == 512
                || reason == 16
                || reason == 262144) {
            unregisterSleepSwitchObserver();
        }

        // Only dispose removes the clock alarms, the clock receiver and the wake-request receiver,
        // ending all scheduling.
        if (reason == 262144) {
            cancelClockTimer();
            if (mClockReceiver != null) {
                mContext.unregisterReceiver(mClockReceiver);
                mClockReceiver = null;
            }
            unregisterRequestWakeReceiver();
        }
    }

    /**
     * Clears the listener even when no sensor was found, so registerAmdSensor starts over on its
     * next call.
     */
    private void unregisterAmdSensor() {
        if (mAmdSensorListener == null) return;
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(
                Context.SENSOR_SERVICE);
        if (mAmdSensor != null) {
            if (DBG_SLEEP) Slog.d("power.sleep.pad", "unregisterAmdSensor mAmdSensor");
            sensorManager.unregisterListener(mAmdSensorListener, mAmdSensor);
            mAmdSensor = null;
        }
        mAmdSensorListener = null;
    }

    private void unregisterBluetoothStartReceiver() {
        if (mBluetoothStartReceiver == null) {
            return;
        }
        if (DBG_SLEEP) Slog.d("power.sleep.pad", "unregisterBluetoothStartReceiver");
        mContext.unregisterReceiver(mBluetoothStartReceiver);
        mBluetoothStartReceiver = null;
    }

    private void unregisterCheckStationaryReceiver() {
        if (mCheckStationaryReceiver == null) {
            return;
        }
        if (DBG_SLEEP) Slog.d("power.sleep.pad", "unregisterCheckStationaryReceiver");
        mContext.unregisterReceiver(mCheckStationaryReceiver);
        mCheckStationaryReceiver = null;
    }

    /**
     * 注销Clock的接受监听器
     */
    private void unregisterDayNightClockReceiver() {
        if (mClockReceiver == null) {
            return;
        }
        logWithsLocal("unregisterDayNightClockReceiver");
        mContext.unregisterReceiver(mClockReceiver);
        mClockReceiver = null;

    }

    private void unregisterDeepCheckStationaryReceiver() {
        if (mCheckDeepStationaryReceiver == null) return;
        if (DBG_SLEEP) Slog.d("power.sleep.pad", "unregisterDeepCheckStationaryReceiver");
        mContext.unregisterReceiver(mCheckDeepStationaryReceiver);
        mCheckDeepStationaryReceiver = null;
    }

    private void unregisterLightSensor() {
        if (mLightSensorListener == null) return;
        SensorManager sensorManager = (SensorManager) mContext.getSystemService(
                Context.SENSOR_SERVICE);
        if (mLightSensor != null) {
            if (DBG_SLEEP) Slog.d("power.sleep.pad", "unregisterLightSensor mLightSensor");
            sensorManager.unregisterListener(mLightSensorListener, mLightSensor);
            mLightSensor = null;
        }
        mLightSensorListener = null;
    }

    private void unregisterRequestWakeReceiver() {
        if (mRequestWakeReceiver == null) return;
        if (DBG_SLEEP) Slog.d("power.sleep.pad", "unregisterRequestWakeReceiver");
        mContext.unregisterReceiver(mRequestWakeReceiver);
        mRequestWakeReceiver = null;
    }

    private void unregisterSleepSwitchObserver() {
        if (mSleepSwitchObserver == null) return;
        if (DBG_SLEEP) Slog.d("power.sleep.pad", "unregisterSleepSwitchObserver");
        ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM).
                unregisterContentObserver(mSleepSwitchObserver);
        mSleepSwitchObserver = null;
    }

    /**
     * Reports ship mode once at construction on dead-sleep devices, and only when the ship-mode
     * property equals 1.
     */
    private void uploadDeadSleepData() {
        String shipMode = SystemProperties.get("persist.sys.battery.shipmode", "0");
        TrackerManager manager = TrackerManager.getInstance(mContext);
        Slog.d("power.sleep.pad", " uploadDeadSleepData shipmode = " + shipMode + " manager=" + manager);
        if (manager != null) {
            boolean ret = shipMode != null && (shipMode.equalsIgnoreCase("1"));
            if (ret) {
                manager.track(3, "record_shipmode_data",
                        shipMode);
            }
        }
    }

    /**
     * Tracks the JSON of completed records. The record set is cleared only when the current state
     * is neither asleep nor deep sleep; tryToQuitSleep has already moved past those states when it
     * calls this.
     */
    private void uploadDeepSleepData() {
        JSONObject json = convertToJson();
        if (json == null) {
            logWithsLocal("json null error");
            return;
        }
        TrackerManager.getInstance(mContext).track(3, "record_deep_sleep_data", json);
        if (mSleepState.state[mSleepState.index] == 5 || mSleepState.state[mSleepState.index] == 3) {
            logWithsLocal("no need to clear");
        } else {
            resetData();
        }
    }

    private void uploadSleepStatistic(SleepState sleepState) {
    }

    static void cancelClockTimerFor(PadSleepModeController controller) {
        controller.cancelClockTimer();
    }

    static boolean cancelScreenOffAlarmFor(PadSleepModeController controller, int reason) {
        return controller.cancelScreenOffAlarm(reason);
    }

    /**
     * Persists state[index], the feature bits, the saved notification value and oldFeatureStatus
     * as one JSON string. A JSON error is logged and whatever was put before it is still written.
     */
    private void writeToDb(SleepState sleepState) {
        JSONObject json = new JSONObject();
        try {
            json.put("state", sleepState.state[sleepState.index])
                    .put("oldFeatureStatus", sleepState.oldFeatureStatus)
                    .put("previous", sleepState.previous)
                    .put("restore", sleepState.restore)
                    .put("previousNotification", sleepState.previousNotification);
        } catch (JSONException e) {
            Slog.w("power.sleep.pad", "writeToDb exception", e);
        }
        SimpleSettings.Misc.putString(mContext, KEY_RESOURCE_STATE, json.toString());
    }

    static void checkChineseUserFor(PadSleepModeController controller) {
        controller.checkChineseUser();
    }

    static boolean closeGpsFor(PadSleepModeController controller) {
        return controller.closeGps();
    }

    static boolean closeWifiApFor(PadSleepModeController controller) {
        return controller.closeWifiAp();
    }

    /**
     * Full teardown with REASON_DISPOSE (262144), including the clock alarms and receivers.
     */
    @Override
    public void dispose() {
        unregisterAll(262144);
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        // Prints the recent log ring, the full SleepState text, the last reboot time and which
        // receivers, sensors and callbacks are still held.
        pw.println("dump of PadSleepModeController:");
        mLocalLog.dump(fd, pw, args);
        pw.println("SleepState=" + mSleepState);
        pw.println(KEY_SLEEP_REBOOT_TIME + "=" + SimpleSettings.Misc.getString(mContext, KEY_SLEEP_REBOOT_TIME, ""));
        StringBuilder builder = new StringBuilder(256);
        if (mCheckStationaryReceiver != null) builder.append(" mCheckStationaryReceiver");
        if (mCheckDeepStationaryReceiver != null) builder.append(" mCheckDeepStationaryReceiver");
        if (mRequestWakeReceiver != null) builder.append(" mRequestWakeReceiver");
        if (mSleepSwitchObserver != null) builder.append(" mSleepSwitchObserver");
        if (!WhetstoneActivityManager.isEmptyOfGpsCallback()) builder.append(" mGpsCallback");
        if (mAmdSensorListener != null) builder.append(" mAmdSensorListener");
        if (mLightSensorListener != null) builder.append(" mLightSensorListener");
        if (mAmdSensor != null) builder.append(" mAmdSensor");
        if (mLightSensor != null) builder.append(" mLightSensor");
        if (builder.length() > 0) {
            pw.println("Not empty pointers:" + builder);
        }
    }

    @Override
    public boolean getSleepModeForEarthquakeWarnFlag() {
        return false;
    }

    /**
     * Counts LE links as the larger of the GATT server and GATT client lists in connected or
     * connecting state, and scans bonded devices for a connection. Both count only while the
     * default adapter is enabled; an active OPP transfer counts regardless.
     */
    public boolean isBlueToothConnected(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(
                Context.BLUETOOTH_SERVICE);
        int[] connectStates = new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING};
        List<BluetoothDevice> gattServerDevices = bluetoothManager.getDevicesMatchingConnectionStates(
                BluetoothProfile.GATT_SERVER, connectStates);
        List<BluetoothDevice> gattDevices = bluetoothManager.getDevicesMatchingConnectionStates(
                BluetoothProfile.GATT, new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING});
        int leDeviceCount = Math.max(gattServerDevices.size(), gattDevices.size());
        if (adapter != null && adapter.isEnabled()) {
            boolean connected = false;
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                connected = device.isConnected();
                if (connected) break;
            }
            Slog.d("power.sleep.pad", "the common bluetooth device state is:" + connected);
            if (connected || leDeviceCount > 0) {
                Slog.d("power.sleep.pad", "low energy bluetooth devices list size is " + leDeviceCount);
                return true;
            }
        }
        if (oppState) {
            Slog.d("power.sleep.pad", "the OPP transpormission state is:" + oppState);
            return true;
        }
        return false;
    }

    /**
     * True only for asleep (3); deep sleep (5) reports false.
     */
    @Override
    public boolean isInSleep() {
        if (sInstance == null) return false;
        SleepState s = sInstance.mSleepState;
        return s.state[s.index] == 3;
    }

    @Override
    public void logWithsLocal(String msg) {
        Slog.i("power.sleep.pad", msg);
        mLocalLog.log(msg);
    }

    @Override
    public void registerSleepListener(PowerKeeperInterface.SleepModeListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Swaps the global hide mode: entering saves the current value in oldFeatureStatus and
     * switches to sleep; leaving writes sleep into oldFeatureStatus and puts the saved value back.
     * An empty current mode aborts both directions without touching anything.
     */
    public void setSleepModeStatus(Context context, boolean enable) {
        String hideMode = getHideMode(context);
        if (TextUtils.isEmpty(hideMode)) {
            Log.e("power.sleep.pad", "hide mode status null");
            return;
        }
        if (enable) {
            setHideMode(context, "sleep");
            mSleepState.oldFeatureStatus = hideMode;
            writeToDb(mSleepState);
        } else {
            String oldFeatureStatus = mSleepState.oldFeatureStatus;
            mSleepState.oldFeatureStatus = "sleep";
            writeToDb(mSleepState);
            setHideMode(context, oldFeatureStatus);
        }
    }

    /**
     * Subscribes the handler to power key, screen on and off, user present and charging events,
     * whose messages SleepHandler handles; stopListenDeviceState removes the same five.
     */
    public void startListenDeviceState() {
        EventsAggregator events = PowerKeeperManager.getInstance().getEventsAggregator();
        events.registerForPowerKeyPressed(mHandler, null);
        events.registerForScreenOn(mHandler, null);
        events.registerForScreenOff(mHandler, null);
        events.registerForUserPresent(mHandler, null);
        events.registerForCharging(mHandler);
    }

    public void stopListenDeviceState(final int stopReason) {
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "stopListenDeviceState stopReason=" + reasonToString(stopReason));
        }
        EventsAggregator events = PowerKeeperManager.getInstance().getEventsAggregator();
        events.unregisterForPowerKeyPressed(mHandler);
        events.unregisterForScreenOn(mHandler);
        events.unregisterForScreenOff(mHandler);
        events.unregisterForUserPresent(mHandler);
        events.unregisterForCharging(mHandler);
    }

    @Override
    public void unregisterSleepListener(PowerKeeperInterface.SleepModeListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    /**
     * Called at each stationary check with the time from the GPS tracker; the check compares it
     * with elapsed seconds.
     */
    public void updateSleepStateGpsStopTime(int time) {
        Slog.d("power.sleep.pad", " updateSleepStateGpsStopTime = " + time);
        mSleepState.gpsStopTime = time;
    }

    /**
     * On each adapter state change between 23:00 and 04:59, with the adapter enabled, the
     * enable_bluetooth_restricte global setting at 1 and the saved BLUETOOTH_HALF bit set, it
     * sends a restrict-state change from 12 to 10 and unregisters itself; otherwise it keeps
     * waiting for the next change.
     */
    private class BluetoothStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Calendar calendar = Calendar.getInstance();
                int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                BluetoothManager bluetoothManager = (BluetoothManager) getContext(PadSleepModeController.this)
                        .getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                boolean bluetoothState = bluetoothAdapter.isEnabled();
                if (isDbgSleep()) {
                    Log.d("power.sleep.pad", "bluetooth state is BluetoothAdapter.STATE_ON = " + bluetoothState);
                }
                int mode = Settings.Global.getInt(getContext(PadSleepModeController.this).getContentResolver(),
                        "enable_bluetooth_restricte", 0);
                // BLUETOOTH_HALF is set in previous only by applySleepConfig, from the
                // bluetooth_restricte_state setting at sleep entry.
                boolean bluetoothRestored = getSleepState(PadSleepModeController.this)
                        .getPreviousEnable(getSleepState(PadSleepModeController.this).INDEX_BLUETOOTH_HALF);
                if ((hourOfDay >= 23 || hourOfDay < 5) && (bluetoothState == true) && (1 == mode) &&
                        bluetoothRestored
                ) {
                    callSendRestrictStateChanged(PadSleepModeController.this,
                            getContext(PadSleepModeController.this), 12, 10, true);
                    if (isDbgSleep()) {
                        Log.d("power.sleep.pad", "the bt state is halfOn and hour of day = " + hourOfDay);
                    }
                    callUnregisterBluetoothStartReceiver(PadSleepModeController.this);
                }
            }
        }
    }

    /**
     * Per-night sleep bookkeeping: thresholds, feature states to restore and
     * the state, times and reasons of each sleep attempt.
     */
    class SleepState {
        /**
         * Bit masks for previous, restore and restoreWarning; applySleepConfig and
         * restoreSleepConfig use the same numbers as literals, and 0x0040 is not assigned.
         */
        final int INDEX_DATA = 0x0001;
        final int INDEX_WIFI = 0x0002;
        final int INDEX_WIFI_AP = 0x0004;
        final int INDEX_GPS = 0x0008;
        final int INDEX_NOTIFICATION = 0x0010;
        final int INDEX_FINGER = 0x0020;
        final int INDEX_PICKUP_WAKE = 0x0080;
        final int INDEX_WIFI_SCAN = 0x0100;
        final int INDEX_LIGHT = 0x0200;
        final int INDEX_BLUETOOTH = 0x0400;
        final int INDEX_BLUETOOTH_HALF = 0x0800;

        /**
         * Pre-sleep on/off of each feature, one bit per mask above.
         */
        int previous = 0;

        /**
         * Features still waiting to be restored. setPreviousEnable sets or clears both masks
         * together, setRestore changes only this one, and restoreSleepConfig clears each bit as it
         * handles it.
         */
        int restore = 0;
        /**
         * Hide mode to go back to on wake; it holds enhance until setSleepModeStatus saves a real
         * one.
         */
        String oldFeatureStatus = "enhance";

        /**
         * Saved keyguard notification-wake value, written back on restore when bit 16 is set.
         */
        int previousNotification;
        /**
         * Per-attempt arrays sized MAX_SLEEP_TIMES and indexed by index; sleepTime and wakeTime
         * are elapsed-realtime seconds.
         */
        int[] state;
        int[] sleepTime;
        int[] wakeTime;
        int[] failedReason;
        int[] quitReason;

        /**
         * Bits for features whose live value already matched the saved one at restore time.
         */
        int restoreWarning;

        boolean isUserOff;
        boolean isCloudOff;
        boolean isDeepSleepCloudOff;
        int foreignSim;
        int foreignNet;

        /**
         * Elapsed seconds when the night began; 0 until then, which toJson and toString read as no
         * night.
         */
        int nightTime;

        int dayTime;
        int monitorTime;
        int amdStopTime;
        int gpsStopTime;
        /**
         * Screen-off consumption sampled at night start and day start; -1 means not sampled, and
         * then the night figure is -1.
         */
        int nightPowerConsumed = -1;
        int dayPowerConsumed = -1;
        /**
         * Battery level at sleep entry, 0 when not asleep; used for night consumption and the
         * drain reboot check.
         */
        int sleepBatteryLevel = 0;
        int sleepTotalConsumeBattery = 0;
        boolean isCharging;
        /**
         * Elapsed second charging began, 0 when not charging; each unplug in the window or day
         * start adds the span to chargedTotalDuration.
         */
        int chargingTime;
        int chargedTotalDuration;
        /**
         * Seconds past local midnight when the night began, used to turn elapsed times into clock
         * times.
         */
        int nightTimeOffset;

        /**
         * Current attempt; reset to 0 each night and advanced by tryToQuitSleep only while index +
         * 1 stays below MAX_SLEEP_TIMES.
         */
        int index;

        /**
         * Last light reading in lux (-1 before any) and the elapsed second of its last threshold
         * crossing.
         */
        int lightLux;
        int lightTime;
        boolean isScreenOn;

        /**
         * Per-night limits set by resetThreshold: hours for BEGIN_TIME and END_TIME, seconds for
         * STATIONARY_TIME_THRESHOLD, milliseconds for PAD_STAND_TIME.
         */
        int STATIONARY_TIME_THRESHOLD;
        int LIGHT_LUX_THRESHOLD;
        int MAX_SLEEP_TIMES;
        int BEGIN_TIME;
        int END_TIME;
        int PAD_STAND_TIME;

        /**
         * Loads the per-night limits and then resets all night data. Defaults come first; the
         * comma-separated cloud value maxSleepTimes,stationary,lux,begin,end then overrides each
         * field that parses. Out-of-range results fall back: count outside 1 to 10, stationary
         * outside 1 to 3600 s, lux outside 1 to 400, a begin hour from 9 to 20, an end hour above
         * 9.
         */
        private void resetThreshold() {
            int maxSleepTimes = getDefaultSleepMaxTimes();
            String maxSleepTimesStr = null;
            String stationaryTimeThresholdStr = null;
            String byteLightLuxThresholdStr = null;
            String beginTimeStr = null;
            String endTimeStr = null;

            STATIONARY_TIME_THRESHOLD = getDefaultStationaryTimeThreshold();
            LIGHT_LUX_THRESHOLD = 5;
            BEGIN_TIME = 23;
            END_TIME = 7;
            PAD_STAND_TIME = getCheckScreenOffDurationForDeepSleep();
            // cloud value: maxSleepTimes,stationaryTime,lightLux,beginHour,endHour
            String sleepModeCloudValue = CloudFunctionConfig.getFunctionParameters2(
                    getContext(PadSleepModeController.this), "sleep_mode_cloud", null);
            if (sleepModeCloudValue != null && !sleepModeCloudValue.isEmpty()) {
                maxSleepTimesStr = Utils.getSeparatedStringAt(sleepModeCloudValue, ',', 0);
                stationaryTimeThresholdStr = Utils.getSeparatedStringAt(sleepModeCloudValue, ',', 1);
                byteLightLuxThresholdStr = Utils.getSeparatedStringAt(sleepModeCloudValue, ',', 2);
                beginTimeStr = Utils.getSeparatedStringAt(sleepModeCloudValue, ',', 3);
                endTimeStr = Utils.getSeparatedStringAt(sleepModeCloudValue, ',', 4);
            }

            if (maxSleepTimesStr != null && !maxSleepTimesStr.isEmpty()) {
                try {
                    maxSleepTimes = Integer.parseInt(maxSleepTimesStr, 10);
                } catch (NumberFormatException ex) {
                    if (isDbgSleep()) Slog.d("power.sleep.pad", "resetThreshold1 " + ex);
                }
            }

            if (stationaryTimeThresholdStr != null && !stationaryTimeThresholdStr.isEmpty()) {
                try {
                    STATIONARY_TIME_THRESHOLD = Integer.parseInt(stationaryTimeThresholdStr, 10);
                } catch (NumberFormatException ex) {
                    if (isDbgSleep()) Slog.d("power.sleep.pad", "resetThreshold2 " + ex);
                }
            }

            if (byteLightLuxThresholdStr != null && !byteLightLuxThresholdStr.isEmpty()) {
                try {
                    LIGHT_LUX_THRESHOLD = Integer.parseInt(byteLightLuxThresholdStr, 10);
                } catch (NumberFormatException ex) {
                    if (isDbgSleep()) Slog.d("power.sleep.pad", "resetThreshold3 " + ex);
                }
            }

            if (beginTimeStr != null && !beginTimeStr.isEmpty()
                    && endTimeStr != null && !endTimeStr.isEmpty()) {
                // Begin is assigned before end is parsed, so if begin parses but end does not,
                // BEGIN_TIME keeps the cloud value while END_TIME stays 7.
                try {
                    BEGIN_TIME = Integer.parseInt(beginTimeStr, 10);
                    END_TIME = Integer.parseInt(endTimeStr, 10);
                } catch (NumberFormatException ex) {
                    if (isDbgSleep()) Slog.d("power.sleep.pad", "resetThreshold4 " + ex);
                }
            }

            // For example the cloud value 3,600,5,22,6 gives 3 attempts, 600 s, 5 lux and a window
            // from 22 to 6, all in range and kept.
            if (isDbgCompressTime() || maxSleepTimes <= 0 || maxSleepTimes > 10) {
                maxSleepTimes = getDefaultSleepMaxTimes();
            }

            if (isDbgCompressTime() || STATIONARY_TIME_THRESHOLD <= 0
                    || STATIONARY_TIME_THRESHOLD > 3600) {
                STATIONARY_TIME_THRESHOLD = getDefaultStationaryTimeThreshold();
            }
            if (LIGHT_LUX_THRESHOLD <= 0 || LIGHT_LUX_THRESHOLD > 400) {
                LIGHT_LUX_THRESHOLD = 5;
            }
            if (BEGIN_TIME < 21 && BEGIN_TIME >= 9) {
                BEGIN_TIME = 23;
            }
            if (END_TIME > 9) {
                END_TIME = 7;
            }
            if (isDbgSleep()) {
                Slog.d("power.sleep.pad", "resetThreshold times=" + MAX_SLEEP_TIMES
                        + " stationary=" + STATIONARY_TIME_THRESHOLD
                        + " light=" + LIGHT_LUX_THRESHOLD
                        + " begin=" + BEGIN_TIME + " end=" + END_TIME
                        + " newMaxSleepTimes=" + maxSleepTimes);
            }

            // Arrays are replaced only when the count changes; the first call, with
            // MAX_SLEEP_TIMES still 0, always allocates. Old per-attempt data is dropped, which
            // reset clears anyway.
            if (MAX_SLEEP_TIMES != maxSleepTimes) {
                MAX_SLEEP_TIMES = maxSleepTimes;
                int[] newInt1 = new int[MAX_SLEEP_TIMES];
                state = newInt1;
                int[] newInt2 = new int[MAX_SLEEP_TIMES];
                sleepTime = newInt2;
                int[] newInt3 = new int[MAX_SLEEP_TIMES];
                wakeTime = newInt3;
                int[] newInt4 = new int[MAX_SLEEP_TIMES];
                failedReason = newInt4;
                int[] newInt5 = new int[MAX_SLEEP_TIMES];
                quitReason = newInt5;
            }
            reset();

            String deepSleepModeCloudValue;
            deepSleepModeCloudValue = CloudFunctionConfig.getFunctionParameters(
                    getContext(PadSleepModeController.this), "deep_sleep_mode_cloud", "");
            // The cloud value is hours, multiplied in int milliseconds; non-numeric or
            // non-positive input falls back to 24 h. A value of 597 h passes the int range and
            // wraps negative, so it falls back too.
            SleepState.this.PAD_STAND_TIME =
                    Utils.toInt(deepSleepModeCloudValue, -1) * 3600 * 1000;
            if (SleepState.this.PAD_STAND_TIME <= 0) {
                SleepState.this.PAD_STAND_TIME = getCheckScreenOffDurationForDeepSleep();
                logWithsLocal("pad cloud invalid threshold");
            }
        }

        /**
         * One-line summary of the current attempt and switches for the start-monitoring log.
         */
        private String nightToString() {
            StringBuilder sb = new StringBuilder(256)
                    .append('{').append("index=").append(index)
                    .append(" state=").append(callStateToString(PadSleepModeController.this, state[index]))
                    .append(" isCharging=").append(isCharging)
                    .append(" isUserOff=").append(isUserOff)
                    .append(" isCloudOff=").append(isCloudOff)
                    .append(" isDeepSleepCloudOff=").append(isDeepSleepCloudOff)
                    .append(" foreignSim=").append(foreignSim)
                    .append(" foreignNet=").append(foreignNet)
                    .append(" nightPowerConsumed=").append(nightPowerConsumed)
                    .append('}');

            return sb.toString();
        }

        private SleepState() {
            resetThreshold();
        }

        static String getNightString(SleepState sleepState) {
            return sleepState.nightToString();
        }

        static SleepState callReset(SleepState sleepState) {
            return sleepState.reset();
        }

        static void callResetThreshold(SleepState sleepState) {
            sleepState.resetThreshold();
        }

        /**
         * failedReason and quitReason start at 16 (REASON_ENTER_DAY), so an attempt that never ran
         * reads as ended by day.
         */
        private SleepState reset() {
            previous = 0;
            restore = 0;
            previousNotification = 0;
            restoreWarning = 0;
            isUserOff = false;
            isCloudOff = false;
            isDeepSleepCloudOff = false;
            foreignSim = 0;
            foreignNet = 0;
            nightTimeOffset = 0;
            nightTime = 0;
            monitorTime = 0;
            dayTime = 0;
            amdStopTime = 0;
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
                failedReason[i] = 16;
                quitReason[i] = 16;
            }
            return this;
        }

        /**
         * True only when every bit of the mask is set; callers pass single bits.
         */
        boolean needRestore(int index) {
            return (restore & index) == index;
        }

        boolean getPreviousEnable(int index) {
            return (previous & index) == index;
        }

        void setPreviousEnable(int index, boolean enable) {
            if (enable) {
                previous |= index;
                restore |= index;
            } else {
                previous &= ~index;
                restore &= ~index;
            }
        }

        void setRestore(int index, boolean enable) {
            if (enable) {
                restore |= index;
            } else {
                restore &= ~index;
            }
        }

        void setRestoreWarning(int index) {
            restoreWarning |= index;
        }

        /**
         * Flattens the night into JSON version 2; per-attempt keys get the attempt number as
         * suffix except attempt 0 (state, state1 and so on). Clock fields are minutes past
         * midnight: a night starting 82,800 s after midnight with sleep 3,600 s later gives
         * 86,400, wrapped to 0, so sleepClock 0. Unknown clocks are -1.
         */
        JSONObject toJson() {
            JSONObject sleepStates = new JSONObject();
            try {
                sleepStates.put("version", 2);
                String end = "";
                int sleepCount = 0;
                int sleepTotalDuration = 0;
                for (int i = 0; i < MAX_SLEEP_TIMES; i++) {
                    if (i > 0) {
                        end = Integer.toString(i);
                    }
                    sleepStates.put("state" + end, state[i]);
                    sleepStates.put("failedReason" + end, failedReason[i]);
                    sleepStates.put("quitReason" + end, quitReason[i]);

                    if (sleepTime[i] > nightTime && nightTime > 0) {
                        int time = sleepTime[i] - nightTime + nightTimeOffset;
                        if (time >= 24 * 60 * 60) {
                            time -= 24 * 60 * 60;
                        }
                        sleepStates.put("sleepClock" + end, time / 60);
                    } else {
                        sleepStates.put("sleepClock" + end, -1);
                    }

                    if (wakeTime[i] > nightTime && nightTime > 0) {
                        int time = wakeTime[i] - nightTime + nightTimeOffset;
                        if (time >= 24 * 60 * 60) {
                            time -= 24 * 60 * 60;
                        }
                        sleepStates.put("wakeClock" + end, time / 60);
                    } else {
                        sleepStates.put("wakeClock" + end, -1);
                    }
                    // Only awake (4) attempts, which finished a sleep, count toward sleepCount and
                    // the total sleep duration.
                    if (state[i] == 4) {
                        sleepCount++;
                        sleepTotalDuration += getSleepTime(i);
                    }
                }

                // Switch bits first, then one SIM bit: 0x10 for two or more foreign SIMs, 8 for
                // exactly one; any foreign network adds 4.
                int rejectReason = (isUserOff ? 1 : 0)
                        | (isCloudOff ? 2 : 0)
                        | (isDeepSleepCloudOff ? 0x20 : 0);
                if (foreignSim >= 2) {
                    rejectReason |= 0x10;
                } else if (foreignSim == 1) {
                    rejectReason |= 8;
                }
                if (foreignNet >= 1) {
                    rejectReason |= 4;
                }

                sleepStates.put("index", index)
                        .put("sleepTotalDuration", sleepTotalDuration / 60)
                        .put("sleepCount", sleepCount)
                        .put("sleepTotalConsumeBattery", sleepTotalConsumeBattery)
                        .put("nightScreenOffConsumeBattery",
                                getNightScreenOffConsumeBattery())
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
                Slog.w("power.sleep.pad", "toJson exception", e);
            }

            return sleepStates;
        }

        /**
         * Screen-off consumption over the night, or -1 when either sample is missing.
         */
        int getNightScreenOffConsumeBattery() {
            if (dayPowerConsumed >= 0 && nightPowerConsumed >= 0) {
                return (dayPowerConsumed - nightPowerConsumed);
            }

            return -1;
        }

        /**
         * Wake minus sleep seconds for one attempt, or -1 when either timestamp is still 0.
         */
        int getSleepTime(int index) {
            int sleepTime = -1;
            if (wakeTime[index] > 0 && SleepState.this.sleepTime[index] > 0) {
                sleepTime = wakeTime[index] - SleepState.this.sleepTime[index];
            }
            return sleepTime;
        }

        /**
         * nightDuration lists night length, total sleep and charged hours to one decimal, using
         * now as the day end before day begins; night at 10,000 s and now 38,800 s gives 8.0h. It
         * reads the controller's state through getSleepState, the same object in practice.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(2048);
            sb.append('{');
            sb.append("isUserOff=").append(isUserOff);
            sb.append(" foreignSim=").append(foreignSim);
            sb.append(" net=").append(foreignNet);
            if (getSleepState(PadSleepModeController.this).nightTime <= 0) {
                sb.append(" nightDuration={-1, -1, 0}");
            } else {
                int dayTime;
                if (getSleepState(PadSleepModeController.this).dayTime <= 0) {
                    dayTime = (int) (SystemClock.elapsedRealtime() / 1000L);
                } else {
                    dayTime = getSleepState(PadSleepModeController.this).dayTime;
                }

                int sleepDuration = 0;
                for (int i = 0; i < MAX_SLEEP_TIMES; i++) {
                    if (state[i] == 4) {
                        int duration = wakeTime[i] - sleepTime[i];
                        sleepDuration += duration;
                    }
                }
                int chargedDuration = chargedTotalDuration;
                if (chargingTime > 0) {
                    chargedDuration += (dayTime - chargingTime);
                }
                DecimalFormat decimalFormat = new DecimalFormat("0.0");
                sb.append(" nightDuration={")
                        .append(decimalFormat.format(
                                (dayTime - getSleepState(PadSleepModeController.this).nightTime) / 3600.0))
                        .append('h');
                sb.append(", ").append(decimalFormat.format(sleepDuration / 3600.0))
                        .append('h');
                sb.append(", ").append(decimalFormat.format(chargedDuration / 3600.0))
                        .append('h');
                sb.append('}');
            }
            if (getSleepState(PadSleepModeController.this).nightPowerConsumed < 0) {
                sb.append(" battery={-1");
            } else {
                sb.append(" battery={").append(getSleepState(PadSleepModeController.this).dayPowerConsumed
                        - getSleepState(PadSleepModeController.this).nightPowerConsumed);
            }
            sb.append(", ").append(getSleepState(PadSleepModeController.this).sleepTotalConsumeBattery);
            sb.append(", ").append(nightPowerConsumed);
            sb.append(", ").append(dayPowerConsumed);
            sb.append('}');
            sb.append(" cloud={")
                    .append(isCloudOff)
                    .append(", ").append(isDeepSleepCloudOff)
                    .append(", ").append(MAX_SLEEP_TIMES)
                    .append(", ").append(PAD_STAND_TIME)
                    .append(", ").append(STATIONARY_TIME_THRESHOLD)
                    .append(", ").append(LIGHT_LUX_THRESHOLD)
                    .append(", ").append(BEGIN_TIME)
                    .append(", ").append(END_TIME)
                    .append('}');
            sb.append(" applyRestore={0x").append(Integer.toHexString(previous))
                    .append(", ").append(previousNotification)
                    .append(", 0x").append(Integer.toHexString(restore))
                    .append(", 0x").append(Integer.toHexString(restoreWarning))
                    .append('}');

            sb.append(" timestamp={").append(nightTimeOffset)
                    .append(", ").append(nightTime)
                    .append(", ").append(monitorTime)
                    .append(", ").append(dayTime)
                    .append(", ").append(amdStopTime)
                    .append(", ").append(gpsStopTime)
                    .append(", ").append(lightTime)
                    .append('}');
            sb.append(" light=").append(lightLux);

            for (int i = 0; i < failedReason.length; i++) {
                sb.append(" state").append(i)
                        .append("={").append(state[i])
                        .append(", ").append(sleepTime[i])
                        .append(", ").append(wakeTime[i])
                        .append(", 0x").append(Integer.toHexString(failedReason[i]))
                        .append(", 0x").append(Integer.toHexString(quitReason[i]))
                        .append('}');
            }

            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * All state changes run here; the negative cases come from the events aggregator subscriptions
     * and the positive ones from the controller's own messages.
     */
    private class SleepHandler extends Handler {
        public SleepHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (PadSleepModeController.isDbgSleep()) {
                Slog.d("power.sleep.pad", "type = " + msg.what + " arg1 = " + msg.arg1);
            }
            switch (msg.what) {
                // A plug-in records chargingTime and quits monitoring, asleep or deep sleep with
                // REASON_CHARGING. An unplug inside the window adds the charged span and, while
                // monitoring, re-arms the screen-off wait for the hour with REASON_UNCHARGING
                // (2097152). Outside the window an unplug changes only isCharging.
                case -8: {
                    // charging state changed
                    AsyncResult obj = (AsyncResult) msg.obj;
                    PadSleepModeController.getSleepState(PadSleepModeController.this).isCharging = (Boolean) obj.result;
                    logWithsLocal("is charging state " + PadSleepModeController.getSleepState(PadSleepModeController.this).isCharging);
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).isCharging) {
                        PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime = (int) (SystemClock.elapsedRealtime() / 1000);
                        int state = PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index];
                        if (state == 2 || state == 3 || state == 5) {
                            PadSleepModeController.callTryToQuitSleep(PadSleepModeController.this, 2);
                        }
                    } else if (PadSleepModeController.callHasTimeToSleep(PadSleepModeController.this)) {
                        if (PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime != 0) {
                            PadSleepModeController.getSleepState(PadSleepModeController.this).chargedTotalDuration += (int) (SystemClock.elapsedRealtime() / 1000) - PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime;
                            PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime = 0;
                        }
                        if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 2) {
                            PadSleepModeController.callResetScreenOffAlarm(PadSleepModeController.this, 2097152, PadSleepModeController.getCheckScreenOffDuration()[PadSleepModeController.callGetIndex(PadSleepModeController.this)]);
                        }
                    }
                    return;
                }
                // Marks the screen on and quits with REASON_USER_PRESENT (8).
                case -7:
                    PadSleepModeController.getSleepState(PadSleepModeController.this).isScreenOn = true;
                    PadSleepModeController.callTryToQuitSleep(PadSleepModeController.this, 8);
                    return;
                // The power key only quits asleep or deep sleep; in default, in-night, monitoring
                // or awake it is ignored.
                case -6: {
                    // power key
                    int state = PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index];
                    if (state != 4 && state != 2 && state != 1 && state != 0) {
                        PadSleepModeController.callTryToQuitSleep(PadSleepModeController.this, 1);
                    } else if (PadSleepModeController.isDbgSleep()) {
                        Slog.d("power.sleep.pad", "Ignore power key event for not in sleep");
                    }
                    return;
                }
                case -5:
                    // screen off
                    // isScreenOn is only cleared inside the sleep window. While charging, no
                    // screen-off alarm is armed.
                    if (PadSleepModeController.callHasTimeToSleep(PadSleepModeController.this)) {
                        if (PadSleepModeController.isDbgSleep()) {
                            Slog.d("power.sleep.pad", "screen off amdStopTime = " + PadSleepModeController.getSleepState(PadSleepModeController.this).amdStopTime);
                        }
                        PadSleepModeController.getSleepState(PadSleepModeController.this).isScreenOn = false;
                        if (!PadSleepModeController.getSleepState(PadSleepModeController.this).isCharging) {
                            // 524288 is REASON_SCREEN_OFF; the wait uses the hour-based duration,
                            // for example 5 min at 03:xx or 30 min at 23:xx.
                            PadSleepModeController.callResetScreenOffAlarm(PadSleepModeController.this, 524288, PadSleepModeController.getCheckScreenOffDuration()[PadSleepModeController.callGetIndex(PadSleepModeController.this)]);
                        }
                    }
                    return;
                // Stops hotspot client tracking before quitting with REASON_SCREEN_ON (4).
                case -4:
                    // screen on
                    if (PadSleepModeController.isDbgSleep()) {
                        Slog.d("power.sleep.pad", "screen on");
                    }
                    if (!(PadSleepModeController.getWifiManager(PadSleepModeController.this) == null || PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this) == null)) {
                        PadSleepModeController.getWifiManager(PadSleepModeController.this).unregisterSoftApCallback(PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this));
                        PadSleepModeController.setWifiManager(PadSleepModeController.this, null);
                        PadSleepModeController.setHotSpotSoftApCallback(PadSleepModeController.this, null);
                    }
                    PadSleepModeController.getSleepState(PadSleepModeController.this).isScreenOn = true;
                    PadSleepModeController.callTryToQuitSleep(PadSleepModeController.this, 4);
                    return;
                // Enter night, also posted at startup and after deep sleep. resetThreshold reloads
                // limits and wipes the night data first, so every night starts at index 0.
                // International builds continue only when the product device property contains
                // _in_ and the region is IN.
                case 6:
                    SleepState.callResetThreshold(PadSleepModeController.getSleepState(PadSleepModeController.this));
                    if (miui.os.Build.IS_INTERNATIONAL_BUILD) {
                        if (!SystemProperties.get("ro.product.mod_device", "").contains("_in_")) {
                            logWithsLocal("quit for region by intertional devices");
                            return;
                        } else if (!callIsCheckRegion(PadSleepModeController.this, "IN")) {
                            logWithsLocal("quit for region");
                            return;
                        }
                    }
                    // Inside the window: mark in-night, timestamp, sample consumption, count
                    // foreign SIMs, watch switches, try to start monitoring with the message
                    // reason, arm the day alarm and, when the sleep_reboot setting is on, create
                    // the drain checker.
                    if (PadSleepModeController.callHasTimeToSleep(PadSleepModeController.this)) {
                        PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = 1;
                        PadSleepModeController.getSleepState(PadSleepModeController.this).nightTime = (int) (SystemClock.elapsedRealtime() / 1000);
                        Calendar time = Calendar.getInstance();
                        // Zeroing second, minute and hour of day gives local midnight, so
                        // nightTimeOffset is seconds since midnight; at 23:30:00 it is 84,600.
                        time.set(13, 0);
                        time.set(12, 0);
                        time.set(11, 0);
                        PadSleepModeController.getSleepState(PadSleepModeController.this).nightTimeOffset = (int) ((System.currentTimeMillis() - time.getTimeInMillis()) / 1000);
                        PadSleepModeController.getSleepState(PadSleepModeController.this).nightPowerConsumed = Utils.getScreenOffPowerConsumed();
                        PadSleepModeController.checkChineseUserFor(PadSleepModeController.this);
                        PadSleepModeController.callRegisterSleepSwitchObserver(PadSleepModeController.this);
                        PadSleepModeController.callStartListenDeviceStateIfNeeded(PadSleepModeController.this, msg.arg1);
                        PadSleepModeController.callStartDayClockTimer(PadSleepModeController.this);
                        if (SimpleSettings.Misc.getBoolean(PadSleepModeController.getContext(PadSleepModeController.this), "sleep_reboot", false)) {
                            PadSleepModeController.setCheckSleepPower(PadSleepModeController.this, new CheckSleepPower());
                            return;
                        }
                        return;
                    }
                    // Outside the window only deep-sleep detection runs, when its cloud switch is
                    // on, and the night alarm is armed.
                    logWithsLocal("state in day");
                    if (PadSleepModeController.callIsDeepSleepModeCloudEnabled(PadSleepModeController.this)) {
                        PadSleepModeController.this.startListenDeviceState();
                        PadSleepModeController.callRegisterDeepCheckStationaryReceiver(PadSleepModeController.this);
                    }
                    PadSleepModeController.callStartNightClockTimer(PadSleepModeController.this);
                    return;
                case 7: {
                    // Enter day: closes the night's charge span and samples consumption; asleep
                    // becomes awake with its battery drop and wake time recorded before the
                    // summary is logged.
                    PadSleepModeController.getSleepState(PadSleepModeController.this).dayTime = (int) (SystemClock.elapsedRealtime() / 1000);
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime != 0) {
                        PadSleepModeController.getSleepState(PadSleepModeController.this).chargedTotalDuration += PadSleepModeController.getSleepState(PadSleepModeController.this).dayTime - PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime;
                        PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime = 0;
                    }
                    PadSleepModeController.getSleepState(PadSleepModeController.this).dayPowerConsumed = Utils.getScreenOffPowerConsumed();
                    boolean needRestore = PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 3;
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 3) {
                        PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = 4;
                        if (PadSleepModeController.getSleepState(PadSleepModeController.this).sleepBatteryLevel > 0) {
                            PadSleepModeController.getSleepState(PadSleepModeController.this).sleepTotalConsumeBattery += PadSleepModeController.getSleepState(PadSleepModeController.this).sleepBatteryLevel - Utils.getCurBatteryLevel(PadSleepModeController.getContext(PadSleepModeController.this));
                        }
                        PadSleepModeController.getSleepState(PadSleepModeController.this).wakeTime[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = PadSleepModeController.getSleepState(PadSleepModeController.this).dayTime;
                    }
                    logWithsLocal("ACTION_ENTER_DAY mSleepState=" + PadSleepModeController.getSleepState(PadSleepModeController.this));
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] != 0) {
                        PadSleepModeController.callUploadSleepStatistic(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                    }
                    // The restore runs after the state has already been set to awake, and
                    // writeToDb then persists that state with the cleared restore bits.
                    if (needRestore) {
                        PadSleepModeController.callRestoreSleepConfig(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                    }
                    PadSleepModeController.writeSleepState(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                    // REASON_ENTER_DAY keeps deep-sleep detection and event listening alive
                    // through the day while dropping night monitoring and the switch observers.
                    PadSleepModeController.callUnregisterAll(PadSleepModeController.this, 16);
                    if (PadSleepModeController.getCheckSleepPower(PadSleepModeController.this) != null) {
                        PadSleepModeController.getCheckSleepPower(PadSleepModeController.this).dispose();
                        PadSleepModeController.setCheckSleepPower(PadSleepModeController.this, null);
                    }
                    PadSleepModeController.callStartNightClockTimer(PadSleepModeController.this);
                    return;
                }
                case 8: {
                    // Screen-off timeout: starts counting hotspot clients, then, if neither
                    // charging nor screen on, starts light and GPS tracking and the 10-minute
                    // stationary alarm with REASON_SCREEN_OFF_TIME_OUT (4194304). Otherwise the
                    // charging or screen-on reason is recorded and reported.
                    PadSleepModeController.setWifiManager(PadSleepModeController.this, (WifiManager) PadSleepModeController.getContext(PadSleepModeController.this).getSystemService("wifi"));
                    PadSleepModeController.setHotSpotSoftApCallback(PadSleepModeController.this, new HotsSpotSoftApCallback());
                    PadSleepModeController.getWifiManager(PadSleepModeController.this).registerSoftApCallback(new HandlerExecutor(new Handler(Looper.myLooper())), PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this));
                    int reason = 0;
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).isCharging) {
                        reason = 2;
                    } else if (PadSleepModeController.getSleepState(PadSleepModeController.this).isScreenOn) {
                        reason = 4;
                    }
                    logWithsLocal("onReceive ACTION_SCREEN_OFF_TIMEOUT reason=" + PadSleepModeController.callReasonToString(PadSleepModeController.this, reason));
                    if (reason == 0) {
                        PadSleepModeController.callRegisterLightSensor(PadSleepModeController.this);
                        WhetstoneActivityManager.sleepModeRegisterGpsCallback();
                        PadSleepModeController.callResetCheckStationaryAlarm(PadSleepModeController.this, 4194304);
                        return;
                    }
                    PadSleepModeController.getSleepState(PadSleepModeController.this).failedReason[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = reason;
                    PadSleepModeController.callNotifySleepState(PadSleepModeController.this, 1, PadSleepModeController.callReasonToString(PadSleepModeController.this, reason));
                    return;
                }
                case 9: {
                    // An alarm arriving when already asleep is only logged.
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 3) {
                        logWithsLocal("ERROR already in asleep");
                        return;
                    }
                    // In deep sleep the normal checks are stopped and only the drain alarm is
                    // re-armed.
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 5) {
                        logWithsLocal("ERROR already in deep sleep");
                        PadSleepModeController.cancelScreenOffAlarmFor(PadSleepModeController.this, 8388608);
                        PadSleepModeController.cancelCheckStationaryAlarmFor(PadSleepModeController.this, 8388608);
                        PadSleepModeController.callUnregisterLightSensor(PadSleepModeController.this);
                        WhetstoneActivityManager.sleepModeUnregisterGpsCallback();
                        if (PadSleepModeController.getCheckSleepPower(PadSleepModeController.this) != null) {
                            PadSleepModeController.getCheckSleepPower(PadSleepModeController.this).resetCheckPowerAlarm();
                            return;
                        }
                        return;
                    }
                    int reason = 0;
                    int now = (int) (SystemClock.elapsedRealtime() / 1000);
                    // Each test compares elapsed seconds. With the 540 s default, an AMD event at
                    // 9,400 s and now 10,000 s gives 600 > 540, so motion is stationary; an event
                    // at 9,500 s gives 500 and adds REASON_AMD_NOT_STATIONARY (1024).
                    boolean isMotionStationary = now - PadSleepModeController.getSleepState(PadSleepModeController.this).amdStopTime > PadSleepModeController.getSleepState(PadSleepModeController.this).STATIONARY_TIME_THRESHOLD;
                    PadSleepModeController.setGpsPkg(PadSleepModeController.this, WhetstoneActivityManager.getGpsPkg());
                    PadSleepModeController.this.updateSleepStateGpsStopTime(WhetstoneActivityManager.getSleepStateGpsStopTime());
                    logWithsLocal("gps is running mGpsPkg =" + PadSleepModeController.getGpsPkg(PadSleepModeController.this) + " gpsStopTime=" + PadSleepModeController.getSleepState(PadSleepModeController.this).gpsStopTime + " interval=" + (now - PadSleepModeController.getSleepState(PadSleepModeController.this).gpsStopTime));
                    // GPS is stationary only when no package uses it and it stopped more than the
                    // threshold ago. Light is stationary when the last reading is at or under
                    // LIGHT_LUX_THRESHOLD and its last crossing is older than the threshold.
                    boolean isGpsStationary = PadSleepModeController.getGpsPkg(PadSleepModeController.this) == null && now - PadSleepModeController.getSleepState(PadSleepModeController.this).gpsStopTime > PadSleepModeController.getSleepState(PadSleepModeController.this).STATIONARY_TIME_THRESHOLD;
                    boolean isLightStationary = PadSleepModeController.getSleepState(PadSleepModeController.this).lightLux <= PadSleepModeController.getSleepState(PadSleepModeController.this).LIGHT_LUX_THRESHOLD && now - PadSleepModeController.getSleepState(PadSleepModeController.this).lightTime > PadSleepModeController.getSleepState(PadSleepModeController.this).STATIONARY_TIME_THRESHOLD;
                    if (PadSleepModeController.isDbgSleep()) {
                        Log.d("power.sleep.pad", "mNumConnectedDevices -> " + PadSleepModeController.getNumConnectedDevices());
                    }
                    boolean isHotspotClientConnected = PadSleepModeController.getNumConnectedDevices() > 0;
                    boolean isMediaRunning = PadSleepModeController.callIsAudioActiveWhenScreenOff(PadSleepModeController.this, PadSleepModeController.getContext(PadSleepModeController.this));
                    // Charging overrides everything with 2; otherwise each failing condition ORs
                    // its bit in, so one check can report several causes.
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).isCharging) {
                        reason = 2;
                    } else {
                        if (!isMotionStationary) {
                            reason = 1024;
                        }
                        if (!isGpsStationary) {
                            reason |= 0x800;
                        }
                        if (isHotspotClientConnected) {
                            reason |= 0x1000;
                        }
                        if (PadSleepModeController.getSleepState(PadSleepModeController.this).isScreenOn) {
                            reason |= 4;
                        }
                        if (!isLightStationary) {
                            reason |= 256;
                        }
                        if (isMediaRunning) {
                            reason |= 0x80000000;
                        }
                    }
                    // All conditions met: a running backup still vetoes sleep for the whole night
                    // through unregisterAll(512). Otherwise the device enters asleep (3), the
                    // sleep config is applied, hotspot tracking and the monitoring checks stop,
                    // and the drain alarm is armed if the checker exists.
                    if (reason == 0) {
                        if (PadSleepModeController.callIsBackupAndRestore(PadSleepModeController.this)) {
                            PadSleepModeController.getSleepState(PadSleepModeController.this).failedReason[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = 512;
                            logWithsLocal("failedReason=" + PadSleepModeController.callReasonToString(PadSleepModeController.this, 512));
                            PadSleepModeController.callUnregisterAll(PadSleepModeController.this, 512);
                            PadSleepModeController.callNotifySleepState(PadSleepModeController.this, 1, PadSleepModeController.callReasonToString(PadSleepModeController.this, 512));
                            return;
                        }
                        PadSleepModeController.getSleepState(PadSleepModeController.this).sleepTime[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = (int) (SystemClock.elapsedRealtime() / 1000);
                        PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = 3;
                        PadSleepModeController.getSleepState(PadSleepModeController.this).sleepBatteryLevel = Utils.getCurBatteryLevel(PadSleepModeController.getContext(PadSleepModeController.this));
                        PadSleepModeController.runApplySleepConfig(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                        if (!(PadSleepModeController.getWifiManager(PadSleepModeController.this) == null || PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this) == null)) {
                            PadSleepModeController.getWifiManager(PadSleepModeController.this).unregisterSoftApCallback(PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this));
                            PadSleepModeController.setWifiManager(PadSleepModeController.this, null);
                            PadSleepModeController.setHotSpotSoftApCallback(PadSleepModeController.this, null);
                        }
                        PadSleepModeController.cancelScreenOffAlarmFor(PadSleepModeController.this, 8388608);
                        PadSleepModeController.cancelCheckStationaryAlarmFor(PadSleepModeController.this, 8388608);
                        PadSleepModeController.callUnregisterLightSensor(PadSleepModeController.this);
                        WhetstoneActivityManager.sleepModeUnregisterGpsCallback();
                        if (PadSleepModeController.getCheckSleepPower(PadSleepModeController.this) != null) {
                            PadSleepModeController.getCheckSleepPower(PadSleepModeController.this).resetCheckPowerAlarm();
                            return;
                        }
                        return;
                    }
                    // A failed check records the reasons and retries in 10 minutes; the light
                    // values are logged when light was one of the causes.
                    String lightAlarmInfo = "";
                    if ((reason & 256) != 0) {
                        lightAlarmInfo = " light=" + PadSleepModeController.getSleepState(PadSleepModeController.this).lightLux + " time=" + PadSleepModeController.getSleepState(PadSleepModeController.this).lightTime;
                    }
                    logWithsLocal("failedReason=" + PadSleepModeController.callReasonToString(PadSleepModeController.this, reason) + lightAlarmInfo);
                    PadSleepModeController.getSleepState(PadSleepModeController.this).failedReason[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = reason;
                    PadSleepModeController.callResetCheckStationaryAlarm(PadSleepModeController.this, reason);
                    PadSleepModeController.callNotifySleepState(PadSleepModeController.this, 1, PadSleepModeController.callReasonToString(PadSleepModeController.this, reason));
                    return;
                }
                // A permitted wake request from the request-wake receiver quits with
                // REASON_DESK_CLOCK_REQUEST (32).
                case 10:
                    PadSleepModeController.callTryToQuitSleep(PadSleepModeController.this, 32);
                    return;
                case 11: {
                    // Closes GPS; if GPS was turned off, the hotspot follows 2 s later in message
                    // 12, otherwise right away.
                    PowerManager pm = (PowerManager) PadSleepModeController.getContext(PadSleepModeController.this).getSystemService("power");
                    PowerManager.WakeLock wl = pm.newWakeLock(1, "padSleepMode:sleep_gps");
                    wl.acquire(200);
                    if (PadSleepModeController.closeGpsFor(PadSleepModeController.this)) {
                        sendEmptyMessageDelayed(12, 2000);
                    } else {
                        PadSleepModeController.closeWifiApFor(PadSleepModeController.this);
                    }
                    if (wl.isHeld()) {
                        wl.release();
                        return;
                    }
                    return;
                }
                case 12: {
                    PowerManager powerManager = (PowerManager) PadSleepModeController.getContext(PadSleepModeController.this).getSystemService("power");
                    PowerManager.WakeLock wl = powerManager.newWakeLock(1, "padSleepMode:sleep_wifiap");
                    wl.acquire(200);
                    PadSleepModeController.closeWifiApFor(PadSleepModeController.this);
                    if (wl.isHeld()) {
                        wl.release();
                        return;
                    }
                    return;
                }
                // AMD timeout, reached after PAD_STAND_TIME without a restart: unless already in
                // deep sleep, start hotspot and GPS tracking and check again 15 min later with
                // REASON_AMD_SENSOR_TIME_OUT (8192).
                case 13:
                    logWithsLocal("onReceive ACTION_AMD_SENSOR_TIMEOUT_DEEP");
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 5) {
                        logWithsLocal("already in deep sleep");
                        return;
                    }
                    PadSleepModeController.setWifiManager(PadSleepModeController.this, (WifiManager) PadSleepModeController.getContext(PadSleepModeController.this).getSystemService("wifi"));
                    PadSleepModeController.setHotSpotSoftApCallback(PadSleepModeController.this, new HotsSpotSoftApCallback());
                    PadSleepModeController.getWifiManager(PadSleepModeController.this).registerSoftApCallback(new HandlerExecutor(new Handler(Looper.myLooper())), PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this));
                    WhetstoneActivityManager.sleepModeRegisterGpsCallback();
                    PadSleepModeController.callResetCheckStationaryAlarmDeepSleep(PadSleepModeController.this, 8192);
                    return;
                case 14:
                    // Deep stationary check. From asleep (3) the device moves straight to deep
                    // sleep without new checks. From any other state the checks run as in message
                    // 9, without light, with live charging and screen queries, and the user switch
                    // and deep cloud switch must both be on.
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 5) {
                        logWithsLocal("ERROR already in deep_asleep");
                        return;
                    } else if (!Utils.isSleepModeEnabled(PadSleepModeController.getContext(PadSleepModeController.this)) || !PadSleepModeController.callIsDeepSleepModeCloudEnabled(PadSleepModeController.this)) {
                        logWithsLocal("user or could close");
                        return;
                    } else if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 3) {
                        logWithsLocal("change from asleep to deep_asleep");
                        PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = 5;
                        PadSleepModeController.callSwitchDifferentPowerSavePolicy(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                        PadSleepModeController.accessCancelAmdSensorAlarmEnterDeep(PadSleepModeController.this, 67108864);
                        PadSleepModeController.cancelCheckStationaryAlarmDeepSleepFor(PadSleepModeController.this, 67108864);
                        PadSleepModeController.callUnregisterDeepCheckStationaryReceiver(PadSleepModeController.this);
                        PadSleepModeController.cancelClockTimerFor(PadSleepModeController.this);
                        PadSleepModeController.callUnregisterDayNightClockReceiver(PadSleepModeController.this);
                        if (PadSleepModeController.getDeepSleepData(PadSleepModeController.this) != null) {
                            PadSleepModeController.getDeepSleepData(PadSleepModeController.this).deepSleepEnterTime = SystemClock.elapsedRealtime();
                            PadSleepModeController.getDeepSleepData(PadSleepModeController.this).deepSleepEnterCa = BSHelper.getCurrentBatteryCap();
                        }
                        return;
                    } else {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("NOT SLEEP STATE CURRENT STATE IS ");
                        stringBuilder.append(PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index]);
                        logWithsLocal(stringBuilder.toString());
                        int now = (int) (SystemClock.elapsedRealtime() / 1000);
                        // mAmdStopTime is in milliseconds, so it is divided by 1000 here to
                        // compare with elapsed seconds.
                        boolean isMotionStationary = ((long) now) - (PadSleepModeController.getAmdStopTime(PadSleepModeController.this) / 1000) > PadSleepModeController.getSleepState(PadSleepModeController.this).STATIONARY_TIME_THRESHOLD;
                        boolean isGpsStationary = PadSleepModeController.getGpsPkg(PadSleepModeController.this) == null && now - PadSleepModeController.getSleepState(PadSleepModeController.this).gpsStopTime > PadSleepModeController.getSleepState(PadSleepModeController.this).STATIONARY_TIME_THRESHOLD;
                        if (PadSleepModeController.isDbgSleep()) {
                            Log.d("power.sleep.pad", "mNumConnectedDevicesDeep -> " + PadSleepModeController.getNumConnectedDevices());
                        }
                        boolean isHotspotClientConnected = PadSleepModeController.getNumConnectedDevices() > 0;
                        boolean isMediaRunning = PadSleepModeController.callIsAudioActiveWhenScreenOff(PadSleepModeController.this, PadSleepModeController.getContext(PadSleepModeController.this));
                        int reason = 0;
                        PowerKeeperManager mPowerKeeperManager = PowerKeeperManager.getInstance();
                        if (mPowerKeeperManager.isCharging()) {
                            reason = 2;
                        } else {
                            if (!isMotionStationary) {
                                reason = 1024;
                            }
                            if (!isGpsStationary) {
                                reason |= 0x800;
                            }
                            if (isHotspotClientConnected) {
                                reason |= 0x1000;
                            }
                            if (mPowerKeeperManager.isScreenOn()) {
                                reason |= 4;
                            }
                            if (isMediaRunning) {
                                reason |= 0x80000000;
                            }
                        }
                        // On success both the full sleep config and the deep-sleep policy apply;
                        // the clock receiver and alarms are dropped, and exitDeepSleep brings them
                        // back on wake.
                        if (reason == 0) {
                            if (PadSleepModeController.callIsBackupAndRestore(PadSleepModeController.this)) {
                                PadSleepModeController.getSleepState(PadSleepModeController.this).failedReason[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = 512;
                                logWithsLocal("deep sleep check fail failedReason=" + PadSleepModeController.callReasonToString(PadSleepModeController.this, 512));
                                PadSleepModeController.callUnregisterAll(PadSleepModeController.this, 512);
                                return;
                            }
                            PadSleepModeController.getSleepState(PadSleepModeController.this).sleepTime[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = (int) (SystemClock.elapsedRealtime() / 1000);
                            PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = 5;
                            PadSleepModeController.getSleepState(PadSleepModeController.this).sleepBatteryLevel = Utils.getCurBatteryLevel(PadSleepModeController.getContext(PadSleepModeController.this));
                            PadSleepModeController.runApplySleepConfig(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                            PadSleepModeController.callSwitchDifferentPowerSavePolicy(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                            if (!(PadSleepModeController.getWifiManager(PadSleepModeController.this) == null || PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this) == null)) {
                                PadSleepModeController.getWifiManager(PadSleepModeController.this).unregisterSoftApCallback(PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this));
                                PadSleepModeController.setWifiManager(PadSleepModeController.this, null);
                                PadSleepModeController.setHotSpotSoftApCallback(PadSleepModeController.this, null);
                            }
                            PadSleepModeController.accessCancelAmdSensorAlarmEnterDeep(PadSleepModeController.this, 67108864);
                            PadSleepModeController.cancelCheckStationaryAlarmDeepSleepFor(PadSleepModeController.this, 67108864);
                            PadSleepModeController.callUnregisterDeepCheckStationaryReceiver(PadSleepModeController.this);
                            PadSleepModeController.cancelClockTimerFor(PadSleepModeController.this);
                            PadSleepModeController.callUnregisterDayNightClockReceiver(PadSleepModeController.this);
                            WhetstoneActivityManager.sleepModeUnregisterGpsCallback();
                            if (PadSleepModeController.getCheckSleepPower(PadSleepModeController.this) != null) {
                                PadSleepModeController.getCheckSleepPower(PadSleepModeController.this).resetCheckPowerAlarm();
                            }
                            if (PadSleepModeController.getDeepSleepData(PadSleepModeController.this) != null) {
                                PadSleepModeController.getDeepSleepData(PadSleepModeController.this).deepSleepEnterTime = SystemClock.elapsedRealtime();
                                PadSleepModeController.getDeepSleepData(PadSleepModeController.this).deepSleepEnterCa = BSHelper.getCurrentBatteryCap();
                                return;
                            }
                            return;
                        }
                        logWithsLocal("failedReason=" + PadSleepModeController.callReasonToString(PadSleepModeController.this, reason));
                        PadSleepModeController.getSleepState(PadSleepModeController.this).failedReason[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = reason;
                        // A failed deep check re-arms the 15-minute deep alarm and records the
                        // reasons; it reports nothing to the events aggregator.
                        PadSleepModeController.callResetCheckStationaryAlarmDeepSleep(PadSleepModeController.this, reason);
                        return;
                    }
                case 15:
                    // Each qualifying AMD event restarts the PAD_STAND_TIME countdown (24 h by
                    // default) with REASON_AMD_SENSOR_CHANGE; while charging or with either switch
                    // off, an existing countdown is left as it is.
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append("amd sensor change mAmdStopTime = ");
                    stringBuilder2.append(PadSleepModeController.getAmdStopTime(PadSleepModeController.this));
                    logWithsLocal(stringBuilder2.toString());
                    if (!PowerKeeperManager.getInstance().isCharging() && Utils.isSleepModeEnabled(PadSleepModeController.getContext(PadSleepModeController.this)) && PadSleepModeController.callIsDeepSleepModeCloudEnabled(PadSleepModeController.this)) {
                        PadSleepModeController.callResetAmdSensorAlarmEnterDeep(PadSleepModeController.this, 16384, PadSleepModeController.getSleepState(PadSleepModeController.this).PAD_STAND_TIME);
                        return;
                    }
                    return;
                // A pen lift in deep sleep quits with REASON_PEN_PICK_UP (32768), which holds a
                // short wake lock.
                case 16:
                    PadSleepModeController.callTryToQuitSleep(PadSleepModeController.this, 32768);
                    return;
                default:
                    return;
            }
        }
    }
    /**
     * Same action strings as the ACTION_BLUETOOTH_OPP constants above; ClockReceiver compares
     * against these.
     */
    private static final String ACTION_OPP_INBOUND_START = "com.android.bluetooth.opp.BLUETOOTH_OPP_INBOUND_START";
    private static final String ACTION_OPP_INBOUND_END = "com.android.bluetooth.opp.BLUETOOTH_OPP_INBOUND_END";
    private static final String ACTION_OPP_OUTBOUND_START = "com.android.bluetooth.opp.BLUETOOTH_OPP_OUTBOUND_START";
    private static final String ACTION_OPP_OUTBOUND_END = "com.android.bluetooth.opp.BLUETOOTH_OPP_OUTBOUND_END";
    /**
     * Same numbers as MSG_SLEEP_CHECK, MSG_AMD_SENSOR_CHANGE and MSG_SLEEP_DEEP_CHECK above.
     */
    private static final int MSG_CHECK_STATIONARY = 9;
    private static final int MSG_AMD_SENSOR_TIMEOUT = 15;
    private static final int MSG_CHECK_STATIONARY_DEEP = 14;

    private static final String SEC_PC_ON = "sec_pc_config_scenario_policies_open";

    /**
     * Posts the night and day messages at the front of the handler queue so the day/night switch
     * runs before queued checks; enter night carries REASON_ENTER_NIGHT (1048576). OPP start and
     * end broadcasts set and clear oppState.
     */
    private class ClockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = (intent == null) ? null : intent.getAction();

            if (ACTION_ENTER_NIGHT.equals(action)) {
                Message msgNight = getHandler(PadSleepModeController.this).obtainMessage(MSG_ENTER_NIGHT, 1048576, -1);
                getHandler(PadSleepModeController.this).sendMessageAtFrontOfQueue(msgNight);
            }
            else if (ACTION_ENTER_DAY.equals(action)) {
                logWithsLocal("receive " + "ACTION_ENTER_DAY");
                Message msgDay = getHandler(PadSleepModeController.this).obtainMessage(MSG_ENTER_DAY);
                getHandler(PadSleepModeController.this).sendMessageAtFrontOfQueue(msgDay);
            }
            else if (ACTION_OPP_INBOUND_START.equals(action) || ACTION_OPP_OUTBOUND_START.equals(action)){
                setOppState(PadSleepModeController.this, true);
            }
            else if (ACTION_OPP_INBOUND_END.equals(action) || ACTION_OPP_OUTBOUND_END.equals(action)){
                setOppState(PadSleepModeController.this, false);
            }
        }
    }


    /**
     * Each key follows one pattern: the stored off flag is compared with the live enabled value,
     * and it flips only when they are equal, meaning the flag is stale. For example, isUserOff
     * false with sleep mode now disabled flips to true and quits with REASON_USER_SWITCH_OFF (64);
     * turning it back on inside the window restarts monitoring with REASON_USER_SWITCH_ON (65536).
     */
    private class SleepSwitchObserver extends ContentObserver {
        public SleepSwitchObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String lastPath = uri.getLastPathSegment();

            if ("sleep_mode_user".equals(lastPath)) {
                if (getSleepState(PadSleepModeController.this).isUserOff
                        != Utils.isSleepModeEnabled(getContext(PadSleepModeController.this))) {
                    return;
                }
                getSleepState(PadSleepModeController.this).isUserOff = !getSleepState(PadSleepModeController.this).isUserOff;
                if (isDbgSleep()) {
                    Slog.d("power.sleep.pad", "onChange isUserOff=" + getSleepState(PadSleepModeController.this).isUserOff);
                }
                if (getSleepState(PadSleepModeController.this).isUserOff) {
                    callTryToQuitSleep(PadSleepModeController.this, 64);
                } else {
                    if (callHasTimeToSleep(PadSleepModeController.this)) {
                        callStartListenDeviceStateIfNeeded(PadSleepModeController.this, 65536);
                    }
                }
            } else if ("sleep_mode_cloud".equals(lastPath)) {

                if (getSleepState(PadSleepModeController.this).isCloudOff
                        != callIsSleepModeCloudEnabled(PadSleepModeController.this)) {
                    return;
                }
                getSleepState(PadSleepModeController.this).isCloudOff = !getSleepState(PadSleepModeController.this).isCloudOff;
                if (isDbgSleep()) {
                    Slog.d("power.sleep.pad", "onChange isCloudOff=" + getSleepState(PadSleepModeController.this).isCloudOff);
                }
                if (getSleepState(PadSleepModeController.this).isCloudOff) {
                    callTryToQuitSleep(PadSleepModeController.this, 128);
                } else {
                    if (callHasTimeToSleep(PadSleepModeController.this)) {
                        callStartListenDeviceStateIfNeeded(PadSleepModeController.this, 131072);
                    }
                }
            } else if ("deep_sleep_mode_cloud".equals(lastPath)) {

                // Deep-cloud off quits with 536870912 (REASON_DEEP_CLOUD_SWITCH_OFF); turning it
                // back on inside the window tries to start monitoring with 1073741824
                // (REASON_DEEP_CLOUD_SWITCH_ON).
                if (getSleepState(PadSleepModeController.this).isDeepSleepCloudOff
                        != callIsDeepSleepModeCloudEnabled(PadSleepModeController.this)) {
                    return;
                }
                getSleepState(PadSleepModeController.this).isDeepSleepCloudOff = !getSleepState(PadSleepModeController.this).isDeepSleepCloudOff;
                if (isDbgSleep()) {
                    Slog.d("power.sleep.pad", "onChange isDeepSleepCloudOff="
                            + getSleepState(PadSleepModeController.this).isDeepSleepCloudOff);
                }
                if (getSleepState(PadSleepModeController.this).isDeepSleepCloudOff) {
                    callTryToQuitSleep(PadSleepModeController.this, 536870912);
                } else {
                    if (callHasTimeToSleep(PadSleepModeController.this)) {
                        callStartListenDeviceStateIfNeeded(PadSleepModeController.this, 1073741824);
                    }
                }

            }
        }
    }

    /**
     * Battery-drain guard: it registers for its own action when created and unregisters in dispose
     * at day start. Its alarm fires 2 h (5 min compressed) after each asleep or deep-sleep entry
     * and after each deep-sleep stationary alarm that finds the device already in deep sleep.
     */
    private class CheckSleepPower extends BroadcastReceiver {
        private final int DEFAULT_DELAY = isDbgCompressTime() ? 5 * 60 * 1000
                : (2 * 60 * 60 * 1000);
        private final String ACTION_SLEEP_CHECK_POWER = "com.miui.powerkeeper.sleep_check_power";

        private PendingIntent mCheckPowerPi;

        public CheckSleepPower() {
            if (isDbgSleep()) {
                Slog.d("power.sleep.pad", "CheckSleepPower construct");
            }

            IntentFilter filter = new IntentFilter(ACTION_SLEEP_CHECK_POWER);
            getContext(PadSleepModeController.this).registerReceiver(this, filter, null,
                    getHandler(PadSleepModeController.this), Context.RECEIVER_NOT_EXPORTED);

        }

        /**
         * Returns whether an alarm was pending; nulling the pending intent makes the next reset
         * build a fresh one.
         */
        public boolean cancelCheckPowerAlarm() {
            if (mCheckPowerPi == null) {
                return false;
            }
            if (isDbgSleep()) {
                Slog.d("power.sleep.pad", "cancelCheckPowerAlarm reason=");
            }

            AlarmManager alarm = (AlarmManager) getContext(PadSleepModeController.this).getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(mCheckPowerPi);
            mCheckPowerPi = null;

            return true;
        }

        public void dispose() {
            if (isDbgSleep()) {
                Slog.d("power.sleep.pad", "CheckSleepPower dispose");
            }

            getContext(PadSleepModeController.this).unregisterReceiver(this);
            cancelCheckPowerAlarm();
        }

        /**
         * Reboots only when still asleep (3) and the drop since sleep entry reaches the cloud
         * sleep_reboot threshold: level 80 at entry, 74 now and threshold 5 give 6 >= 5. An unset
         * or non-positive threshold skips the check outside compressed mode. The reboot time is
         * written first so it survives the restart.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = (intent == null) ? null : intent.getAction();
            if (ACTION_SLEEP_CHECK_POWER.equals(action)) {
                if (getSleepState(PadSleepModeController.this).state[getSleepState(PadSleepModeController.this).index] != 3) {
                    logWithsLocal("CheckSleepPower abandon");
                    return;
                }

                String strThreshold = CloudFunctionConfig.getFunctionParameters(getContext(PadSleepModeController.this),
                        "sleep_reboot", "");
                int threshold = Utils.toInt(strThreshold, -1);
                if (!isDbgCompressTime() && threshold <= 0) {
                    logWithsLocal("CheckSleepPower invalid threshold");
                    return;
                }

                int currentLevel = Utils.getCurBatteryLevel(getContext(PadSleepModeController.this));
                if ((getSleepState(PadSleepModeController.this).sleepBatteryLevel - currentLevel) < threshold) {
                    logWithsLocal("CheckSleepPower ignore threshold=" + threshold
                            + " currentLevel=" + currentLevel + " sleepLevel="
                            + getSleepState(PadSleepModeController.this).sleepBatteryLevel);
                    return;
                }

                SimpleSettings.Misc.putString(getContext(PadSleepModeController.this),
                        getKeySleepRebootTime(), Utils.getCurrentFormatTime());

                PowerManager pm = (PowerManager) getContext(PadSleepModeController.this).getSystemService(Context.POWER_SERVICE);
                pm.reboot("quiescent");
            }
        }

        /**
         * Creates the pending intent on first use or cancels the pending alarm, then sets a
         * non-wakeup alarm DEFAULT_DELAY ahead.
         */
        public void resetCheckPowerAlarm() {
            AlarmManager alarm = (AlarmManager) getContext(PadSleepModeController.this).getSystemService(Context.ALARM_SERVICE);

            if (mCheckPowerPi == null) {

                Intent intent = new Intent(ACTION_SLEEP_CHECK_POWER);
                intent.setPackage(getContext(PadSleepModeController.this).getPackageName());
                mCheckPowerPi = PendingIntent.getBroadcast(getContext(PadSleepModeController.this), 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                logWithsLocal("resetCheckPowerAlarm");

            } else {
                alarm.cancel(mCheckPowerPi);
                logWithsLocal("resetCheckPowerAlarm with cancel");
            }

            alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + DEFAULT_DELAY, mCheckPowerPi);
        }
    }



    /**
     * Every reading is stored, but lightTime moves only when the value crosses LIGHT_LUX_THRESHOLD
     * in either direction; with threshold 5, a reading of 3 then 8 lux stamps the time, while 8
     * then 12 does not. Readings that stay on one side therefore do not restart the stationary
     * wait.
     */
    private class LightSensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                int prevLux = getSleepState(PadSleepModeController.this).lightLux;
                getSleepState(PadSleepModeController.this).lightLux = (int) event.values[0];
                // only a crossing of the lux threshold counts as a light change
                if ((prevLux > getSleepState(PadSleepModeController.this).LIGHT_LUX_THRESHOLD
                        && getSleepState(PadSleepModeController.this).lightLux
                        <= getSleepState(PadSleepModeController.this).LIGHT_LUX_THRESHOLD
                        || (prevLux <= getSleepState(PadSleepModeController.this).LIGHT_LUX_THRESHOLD
                        && getSleepState(PadSleepModeController.this).lightLux
                        > getSleepState(PadSleepModeController.this).LIGHT_LUX_THRESHOLD))) {
                    if (isDbgSleep()) {
                        Slog.d("power.sleep.pad", "onSensorChanged TYPE_LIGHT value0=" + event.values[0]);
                    }
                    getSleepState(PadSleepModeController.this).lightTime = (int) (event.timestamp / 1000000000L);
                } else if (isDbgSleep()) {
                    Slog.d("power.sleep.pad", "onSensorChanged TYPE_LIGHT ignore for shaking value0=" + event.values[0]);
                }
            }
        }
    }

}
