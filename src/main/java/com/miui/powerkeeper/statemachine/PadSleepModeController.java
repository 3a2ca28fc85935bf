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
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.utils.InternationalAdapter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.json.JSONObject;

public class PadSleepModeController extends SleepModeControllerNew {

    private static final String TAG = "power.sleep.pad";
    private static final boolean DBG_COMPRESS_TIME = Log.isLoggable("power.sleep.time.pad", Log.DEBUG);
    /**
     * Turning on time compression also turns on sleep debug logging.
     */
    private static final boolean DBG_SLEEP = DBG_COMPRESS_TIME
            || Log.isLoggable("power.sleep.pad", Log.DEBUG);

    private Sensor mAmdSensor;
    private AmdSensorListener mAmdSensorListener;

    private Sensor mLightSensor;
    private LightSensorListener mLightSensorListener;

    private CheckSleepPower mCheckSleepPower;
    private SleepSwitchObserver mSleepSwitchObserver;
    private boolean oppState = false;

    private static final String ACTION_ENTER_DAY = "com.miui.powerkeeper.enter_day";
    private static final String ACTION_ENTER_NIGHT = "com.miui.powerkeeper.enter_night";
    private static final String KEYBOARD = "keyboard";
    private static final String PEN = "pen";

    private static final int MSG_SCREEN_OFF_TIMEOUT = 8;
    private static final String ACTION_CHECK_STATIONARY = "com.miui.powerkeeper.check_stationary";
    // alarm for ACTION_CHECK_STATIONARY
    PendingIntent mCheckStationaryPi;
    /**
     * 30 min normally, 1 min when time compression is on.
     */
    private static final int RANDOM_DURATION = (DBG_COMPRESS_TIME ? 1 : 30) * 60 * 1000;
    // screen-off check periods
    private static final int[] CHECK_SCREEN_OFF_DURATION = DBG_COMPRESS_TIME ? // (ms)
             new int[]{60*1000, 60*1000, 60*1000, 60*1000} :
             new int[]{30 *60*1000, 15 *60*1000, 10 *60*1000, 5 *60*1000};

    public static final String FUNC_SLEEP_REBOOT = "sleep_reboot";

    // period of the stationary check (ms)
    private static final int CHECK_STATIONARY_DURATION = DBG_COMPRESS_TIME ? 1 * 60 * 1000 : 10 * 60 * 1000;
    private static final String ACTION_SCREEN_OFF_TIMEOUT = "com.miui.powerkeeper.screen_off_timeout";
    // alarm for ACTION_SCREEN_OFF_TIMEOUT
    PendingIntent mScreeenOffPi;

    private boolean mNetCheck;
    private static final int MSG_SLEEP_DEEP_CHECK = 14;

    private static final int MSG_AMD_SENSOR_CHANGE = 15;

    private static final int MSG_DESK_CLOCK_REQUEST_QUIT = 10;

    /**
     * Keeps 128 log lines when debugging and 64 otherwise; older lines are dropped.
     */
    private LocalLog mLocalLog = new LocalLog(DBG_SLEEP ? 128 : 64);

    private BluetoothStartReceiver mBluetoothStartReceiver;
    private ClockReceiver mClockReceiver;
    private CheckDeepStationaryReceiver mCheckDeepStationaryReceiver;

    private CheckStationaryReceiver mCheckStationaryReceiver;
    private RequestWakeReceiver mRequestWakeReceiver;

    private WifiManager mWifiManager;
    private HotsSpotSoftApCallback mHotsSpotSoftApCallback;

    /**
     * Each reason is a distinct bit so several can be ORed into one int mask.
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
     * 1 << 31 is Integer.MIN_VALUE, a negative int, so reason masks must be tested with bitwise
     * AND, not with a sign or magnitude comparison.
     */
    private final int REASON_AUDIO_ACTIVE_BG = 1 << 31;

    /**
     * Reject reasons are also distinct bits and can be combined.
     */
    private final int REJECT_REASON_USER_CLOSE = 1;
    private final int REJECT_REASON_CLOUD_CLOSE = 1 << 1;
    private final int REJECT_REASON_FOREIGN_NETWORK = 1 << 2;
    private final int REJECT_REASON_ONE_FOREIGN_SIM = 1 << 3;
    private final int REJECT_REASON_TWO_FOREIGN_SIM = 1 << 4;
    private final int REJECT_REASON_DEEP_SLEEP_CLOUD_CLOSE = 1 << 5;

    private final int STATE_DEFAULT = 0;
    private final int STATE_IN_NIGHT = 1;
    private final int STATE_MONITORING = 2;
    private final int STATE_ASLEEP = 3;
    private final int STATE_AWAKE = 4;
    private final int STATE_DEEP_SLEEP = 5;

    private static final String SLEEP_MODE_OFF_BROADCAST = "com.miui.powerkeeper.SLEEP_MODE_OFF_REASON";

    private boolean mIsEnhanceSleep = false;
    private List<String> mEnhanceSleepDevice = new ArrayList<String>(Arrays.asList(new String[]{"muyu"}));

    /**
     * Static, so it holds the last client count reported by the hotspot callback rather than a
     * per-instance value.
     */
    private static int mNumConnectedDevices = 0;

    /**
     * 24 h, that is 86,400,000 ms, which still fits in an int; 1 min when time compression is on.
     */
    private static final int CHECK_SCREEN_OFF_DURATION_FOR_DEEP_SLEEP = (DBG_COMPRESS_TIME ? 1 : 24 * 60) * 60 * 1000;
    /**
     * 15 min normally, 1 min when time compression is on.
     */
    private static final int CHECK_STATIONARY_DURATION_FOR_DEEP_SLEEP = (DBG_COMPRESS_TIME ? 1 : 15) * 60 * 1000;
    /**
     * 2 normally, raised to 50 when time compression is on.
     */
    private static final int DEFAULT_SLEEP_MAX_TIMES = DBG_COMPRESS_TIME ? 50 : 2;
    private List<String> mDeepSleepDevice = new ArrayList<String>(Arrays.asList(new String[]{"muyu"}));
    private boolean mIsSupportDeadSleep = false;

    /**
     * 9 * 60 normally and 1 * 60 when time compression is on, in the same unit either way.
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

    private static String[] mRestrictPkgs = InternationalAdapter.mRestrictPkgs;

    private Set<DeepSleepData> mSetData = new HashSet<>();

    private final int PENLOCK_DEFAULT_TIMEOUT = 3000;
    private static final int MSG_SLEEP_CLOSE_GPS = 11;
    private static final int MSG_SLEEP_CLOSE_WIFIAP = 12;
    private String mGpsPkg = null;
    private int mGpsStartTime = 0;
    private long mAmdStopTime = 0;
    // for STATE_DEEP_SLEEP
    PendingIntent mCheckStationaryPiDeepSleep;
    PendingIntent mAmdSensorStopPiDeepSleep;
    private DeepSleepData mDeepSleepData = new DeepSleepData();

    private static final int HALL_CLOSE = 0;
    private static final int HALL_FAR = 1;
    private int mPenHallStatus = HALL_FAR;
    private static final int MSG_PEN_PICK_UP = 16;

    private List<PowerKeeperInterface.SleepModeListener> listeners = new ArrayList();

    private static PadSleepModeController sInstance;
    private final UEventObserver mPenPoseObserver;
    private static final int MSG_ENTER_DAY = 7;
    private static final String POWER_SUPPLY_PEN_HALL3_EVENT = "POWER_SUPPLY_PEN_HALL3";
    private static final String POWER_SUPPLY_PEN_HALL4_EVENT = "POWER_SUPPLY_PEN_HALL4";
    private static final String SETTINGS_SLEEP_MODE_SWITCH_ATTR = "sec_pc_config_scenario_policies_open";
    private static final String ACTION_DEAD_SLEEP_CONTROL = "com.miui.powerkeeper.deadsleep.pad";
    private static final int MSG_ENTER_NIGHT = 6;

    private static final String ACTION_BLUETOOTH_OPP_OUTBOUND_START = "com.android.bluetooth.opp.BLUETOOTH_OPP_OUTBOUND_START";
    private static final String ACTION_BLUETOOTH_OPP_INBOUND_START = "com.android.bluetooth.opp.BLUETOOTH_OPP_INBOUND_START";
    private static final String ACTION_BLUETOOTH_OPP_OUTBOUND_END = "com.android.bluetooth.opp.BLUETOOTH_OPP_OUTBOUND_END";
    private static final String ACTION_BLUETOOTH_OPP_INBOUND_END = "com.android.bluetooth.opp.BLUETOOTH_OPP_INBOUND_END";
    public static final String USER_CLOSE_SLEEP_MODE_BY_BUTTON = "userCloseSleepModeByUIButton";
    private static final int MSG_SLEEP_CHECK = 9;
    private final int WAKELOCK_DEFAULT_TIMEOUT = 200;
    private final int SENSOR_TYPE_AMD = 33171211;
    private static final int MSG_AMD_SENSOR_TIMEOUT_DEEP = 13;
    private static final String ACTION_CHECK_STATIONARY_DEEP = "com.miui.powerkeeper.check_stationary.pad";
    private static final String ACTION_AMD_SENSOR_TIMEOUT_DEEP = "com.miui.powerkeeper.amd_stop_timeout.pad";
    private static String KEY_RESOURCE_STATE = "key_sleep_state";
    private static String KEY_SLEEP_REBOOT_TIME = "sleep_reboot_time";
    private Context mContext;
    private SleepHandler mHandler;

    private SleepState mSleepState;

    private class DeepSleepModeCloudParamsObserver implements CloudObserver.CloudChangeCallback {
        @Override
        public void onChanged(JSONObject obj) {
            // A null cloud payload is dropped so the stored cloud data is kept.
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
            // A null intent yields a null action, which matches neither branch.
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

    private class RequestWakeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if ("com.miui.powerkeeper_request_wake".equals(intent.getAction())) {
                int reason = intent.getIntExtra("reason", 0);
                logWithsLocal("receive ACTION_REQUEST_WAKE reason=" + reason);
                // Only reason 1 triggers the quit. A missing extra reads as 0 and is ignored.
                if (reason == 1) {
                    mHandler.sendEmptyMessage(MSG_DESK_CLOCK_REQUEST_QUIT);
                }
            }
        }
    }

    private class SleepModeSwitchObserver extends ContentObserver {

        public SleepModeSwitchObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String segment = uri.getLastPathSegment();
            ContentResolver cr = mContext.getContentResolverForUser(UserHandle.SYSTEM);
            if (SETTINGS_SLEEP_MODE_SWITCH_ATTR.equals(segment)) {
                // An unset setting defaults to 1, meaning on. Values other than 0 or 1 are logged
                // and leave the switch unchanged.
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
            if (event.sensor.getType() == SENSOR_TYPE_AMD) {
                // Only a reading of 1 is acted on; every other value of the AMD sensor is ignored.
                if (event.values[0] == 1) {
                        // event.timestamp is in nanoseconds. For example, 5,000,000,000 ns gives
                        // 5000 ms here and 5 s in the next line, so the two fields use different
                        // units.
                        mAmdStopTime = (int) (event.timestamp / 1000000L);
                        mSleepState.amdStopTime = (int) (event.timestamp / 1000000000L);
                        // arg1 carries the reason bit and arg2 is unused (-1).
                        Message msg = mHandler.obtainMessage(MSG_AMD_SENSOR_CHANGE, REASON_AMD_SENSOR_CHANGE, -1);
                        mHandler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Being static, this callback cannot reach the instance, so it updates the shared static
     * counter through a static setter.
     */
    private static class HotsSpotSoftApCallback implements WifiManager.SoftApCallback {

        @Override
        public void onConnectedClientsChanged(@NonNull SoftApInfo info,
                                              @NonNull List<WifiClient> clients) {
            setNumConnectedDevices(clients.size());
        }
    }

    private class DeepSleepData {
        public double deepSleepEnterCa = 0.0d;
        public long deepSleepEnterTime = 0;
        public double deepSleepExitCa = 0.0d;
        public long deepSleepExitTime = 0;
    }

    private PadSleepModeController(Context context) {
        // This observer reads mSleepState and mHandler, which are assigned further down, so
        // startUeventObserver() must stay after both assignments.
        mPenPoseObserver = new UEventObserver() {
            @Override
            public void onUEvent(UEventObserver.UEvent event) {
                String hall3 = event.get(POWER_SUPPLY_PEN_HALL3_EVENT);
                String hall4 = event.get(POWER_SUPPLY_PEN_HALL4_EVENT);
                // Events that lack either hall key are ignored, so a partial report never changes
                // mPenHallStatus.
                if (hall3 != null && hall4 != null) {
                    int hall3Value = callParseInt(PadSleepModeController.this, hall3);
                    int hall4Value = callParseInt(PadSleepModeController.this, hall4);
                    // Both halls reading 1 counts as the pen leaving; this fires only on a CLOSE
                    // to FAR change, so repeated identical events post nothing. The pick-up
                    // message is sent only while the current state is STATE_DEEP_SLEEP.
                    if (hall3Value == 1 && hall4Value == 1 && mPenHallStatus == HALL_CLOSE) {
                        if (isDbgSleep()) {
                            Slog.d(TAG, "hall far");
                        }
                        mPenHallStatus = HALL_FAR;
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
        // Every receiver, observer and sensor callback posts to this handler, so all state changes
        // run in order on the state machine thread. It must exist before any registration below.
        mHandler = new SleepHandler(PowerStateMachineService.getThread().getLooper());
        registerDayNightClockReceiver();
        registerAmdSensor();
        startUeventObserver();
        getDeepSleepModeCloudFromNewCloud();
        CloudObserver.getInstance().registerCallback(CloudConfigKeys.DEEP_SLEEP_MODE_PARAMS,
                new DeepSleepModeCloudParamsObserver());
        readFromDb(mSleepState);
        // If the process stopped while asleep or in deep sleep, the saved config is restored and
        // the reset state is persisted before the night check runs again.
        int currentState = mSleepState.state[0];
        if (currentState == STATE_ASLEEP || currentState == STATE_DEEP_SLEEP) {
            restoreSleepConfig(mSleepState);
            writeToDb(SleepState.reset(mSleepState));
        }
        // A fresh night evaluation tagged REASON_POWERKEEPER_RESTART, so a restart re-enters the
        // state machine from a known state.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_ENTER_NIGHT, REASON_POWERKEEPER_RESTART, -1));
        String device = Build.DEVICE;
        // Build.DEVICE must match a listed name exactly; both lists hold a single device name.
        mIsSupportDeadSleep = mDeepSleepDevice.contains(device);
        mIsEnhanceSleep = mEnhanceSleepDevice.contains(device);
        // Deep sleep data is uploaded only on devices that support deep sleep.
        if (mIsSupportDeadSleep) {
            uploadDeadSleepData();
        }
        Slog.d(TAG, " sleep mode private constructor mRestrictPkgs = " + Arrays.toString(mRestrictPkgs)
                + " mIsSupportDeadSleep=" + mIsSupportDeadSleep);
        mContext.getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(SETTINGS_SLEEP_MODE_SWITCH_ATTR), false,
                new SleepModeSwitchObserver(mHandler));
    }

    /**
     * Static forwarder so code outside the instance can reach the instance method.
     */
    static int callGetIndex(PadSleepModeController controller) {
        return controller.getIndex();
    }

    /**
     * Static forwarder to the instance method, with no logic of its own.
     */
    static boolean callHasTimeToSleep(PadSleepModeController controller) {
        return controller.hasTimeToSleep();
    }

}
