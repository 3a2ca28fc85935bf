/*
 * Runs a three-state machine (init, sensing, non-UI) that puts the device into a reduced mode when
 * a wake-up sensor reports certain values after screen off. Power key, user present, or a changed
 * sensor reading undoes the mode, and screen on cancels sensing. Transitions run on a Handler
 * bound to the PowerStateMachineService thread; the sensor listener, cloud listener, user-setting
 * enable and dispose post messages to it, while a user disable calls disableNonUiMode directly.
 * Entering turns off notification light pulse, keyguard wake-ups, touch and fingerprint, and sets
 * a settings marker and a system property. reset restores them only while that marker exists. The
 * mode is usable only when the sensor exists and both settings flags are true.
 */
package com.miui.powerkeeper.statemachine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.util.LocalLog;
import android.util.Slog;

import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Constant;
import com.miui.powerkeeper.utils.FingerPrintUtils;
import com.miui.powerkeeper.utils.PowerSaveSettingHelper;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NonUiModeController {

    private static final long INVALID_VALUE = -1;

    private static final String TAG = "Power.NonUI";

    private static final int STATE_INIT = 0;
    private static final int STATE_SENSING = 1;
    private static final int STATE_NONUI = 2;

    /**
     * Reason codes passed to exit and step calls; they are used only for log text through
     * getReason.
     */
    private static final int STEP_STATE_UNKNOWN = 0;
    private static final int STEP_STATE_SENSOR = 1;
    private static final int STEP_STATE_POWERKEY = 2;
    private static final int STEP_STATE_USER_PRESENT = 3;
    private static final int STEP_STATE_CLOUD = 4;
    private static final int STEP_STATE_SCREEN_OFF = 5;
    private static final int STEP_STATE_USER_SETTING = 6;
    private static final int STEP_STATE_DISPOSE = 7;

    private static final int MAXLOG = 100;

    private static final int WAKELOCK_DEFAULT_TIMEOUT = 15000;

    private static final int MSG_ENABLE_NONUI_MODE = 10;
    private static final int MSG_CLOUD_UPDATED = 11;
    private static final int MSG_SENSOR_EVENT_CHANGED = 12;
    private static final int MSG_DESTROY = 13;

    /**
     * Marker key written on enter and deleted on exit or reset; reset checks only whether it is
     * present, not its value.
     */
    private static final String TEMP_IN_NONUI = "temp_in_nonui";

    private long mEnterTime = INVALID_VALUE;
    private long mSensingStartTime = INVALID_VALUE;

    private static final String PROP_IN_NONUI = "sys.power.nonui";

    private static Set<String> sNonuiDevices = new HashSet<>(Arrays.asList(
            "jason", "chiron", "polaris", "equuleus", "ursa", "beryllium", "sirius", "platina",
            "dipper", "nitrogen")
    );

    /**
     * Sensor type requested from SensorManager in getSlpiSensor.
     */
    private static final int SENSOR_NONUI = 33171027;

    private int mState;
    private Context mContext;
    private SensorManager mSensorManager;
    private EventsAggregator mEventsAggregator;
    private Sensor mSlpiSensor;
    /**
     * True while mSlpiListener is registered; start and stop check it so the listener is never
     * registered or unregistered twice in a row.
     */
    private boolean mSlpiActive;
    private boolean mEnabled = false;
    private LocalLog mLog = new LocalLog(MAXLOG);

    /**
     * Built as a field initializer, so the PowerStateMachineService thread must already exist when
     * this class is constructed.
     */
    private Handler mHandler = new Handler(PowerStateMachineService.getThread().getLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Both messages exit the mode and stop the sensor whatever the state, logging an
                // error outside sensing or non-UI. Screen-off stays registered, so the next screen
                // off starts sensing again.
                case EventsAggregator.COMMON_MSG_USER_PRESENT:
                    // fall through
                case EventsAggregator.COMMON_MSG_POWER_KEY_PRESSED:
                    int step = STEP_STATE_POWERKEY;
                    // Distinguishes which of the two shared cases fired, choosing the reason
                    // logged by exitNonUiMode.
                    if (msg.what == -7) {
                        step = STEP_STATE_USER_PRESENT;
                    }
                    if (mState != NonUiModeController.STATE_NONUI &&
                            mState != NonUiModeController.STATE_SENSING) {
                        Slog.e(TAG, "error: state ="
                                + getStateName(mState) + ", reason = " + getReason(step));
                    }
                    exitNonUiMode(step);
                    stopSlpiSensor();
                    mState = NonUiModeController.STATE_INIT;
                    break;
                // Screen on matters only while sensing: it stops the sensor and drops the
                // screen-on registration. In the non-UI state it changes nothing.
                case EventsAggregator.COMMON_MSG_SCREEN_ON:
                    if (mState == NonUiModeController.STATE_SENSING) {
                        stopSlpiSensor();
                        mState = NonUiModeController.STATE_INIT;
                        mEventsAggregator.unregisterForScreenOn(mHandler);
                        break;
                    }
                    break;
                case EventsAggregator.COMMON_MSG_SCREEN_OFF:
                    // Screen off starts sensing only from init; in sensing or non-UI it is
                    // ignored.
                    if (mState == NonUiModeController.STATE_INIT) {
                        stepNonUiState(NonUiModeController.STEP_STATE_SCREEN_OFF);
                    }
                    break;
                case MSG_SENSOR_EVENT_CHANGED: {
                    Object obj = msg.obj;
                    if (obj != null) {
                        handleSensorEventChanged((SensorEvent)obj);
                    }
                } break;
                case MSG_CLOUD_UPDATED:
                    handleCloudUpdated();
                    break;
                case MSG_ENABLE_NONUI_MODE:
                    enableNonUiMode();
                    break;
                case MSG_DESTROY:
                    onDestroy();
                    break;
                default:
                    break;
            }
        }
    };

    private final SensorEventListener mSlpiListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // The sensor may already be stopped when an event arrives, so only forward while active.
            Slog.i(TAG, "mSlpiActive: " + mSlpiActive);
            if (mSlpiActive) {
                // The SensorEvent travels as msg.obj and is processed on the handler thread.
                mHandler.sendMessage(mHandler.obtainMessage(MSG_SENSOR_EVENT_CHANGED, event));
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private BroadcastReceiver mUserSettingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Constant.DEBUG) {
                Slog.d(TAG, "receive:" + intent);
            }
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("intent_action_nonui_setting_changed".equals(action)) {
                // updateEnabled returns true only when mEnabled flipped. Enabling is posted to the
                // handler, while disabling runs here in the receiver.
                if (updateEnabled()) {
                    String value = "";
                    if (mEnabled) {
                        Slog.i(TAG, "nonui mode enabled by user");
                        mHandler.sendMessage(mHandler.obtainMessage(MSG_ENABLE_NONUI_MODE));
                        value = "false";
                    } else {
                        Slog.i(TAG, "nonui mode disable by user");
                        disableNonUiMode(STEP_STATE_USER_SETTING);
                    }
                    SystemProperties.set(PROP_IN_NONUI, value);
                }
            }
        }
    };

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("dump NonUi mode: ");
        pw.println("\thas sensor: " + (mSlpiSensor != null));
        pw.println("\tmEnabled: " + mEnabled);
        pw.println("\tmState: " + getStateName(mState));
        mLog.dump(fd, pw, args);
    }

    // mStateMachine-thread
    private void enterNonUiMode() {
        // A partial wake lock with a 15000 ms timeout keeps the CPU up while the settings change;
        // it is released at the end if the timeout has not already dropped it.
        PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nonui_enter");
        wl.acquire(WAKELOCK_DEFAULT_TIMEOUT);

        log("enter non-ui mode");
        // Power key and user present are registered only on entering, and exitNonUiMode
        // unregisters them, so those exits are heard only while in non-UI mode.
        mEventsAggregator.registerForPowerKeyPressed(mHandler, null);
        mEventsAggregator.registerForUserPresent(mHandler, null);
        PowerSaveSettingHelper.disableNotificationLightPulse(mContext, TAG);
        PowerSaveSettingHelper.disableWakeupForKeyguardNotification(mContext, TAG);
        PowerSaveSettingHelper.disableTP(mContext, TAG);
        Slog.i(TAG, "disable fp");
        FingerPrintUtils.setNonUiMode(mContext, true, TAG);
        SystemProperties.set(PROP_IN_NONUI, "true");
        mEnterTime = System.currentTimeMillis();
        // The marker is written after every setting has changed, so its presence tells reset there
        // is something to restore.
        SimpleSettings.Misc.putInt(mContext, TEMP_IN_NONUI, 1);
        if (wl.isHeld()) {
            wl.release();
        }
    }

    private void exitNonUiMode(int step) {

        PowerManager.WakeLock wl = null;
        // Only sensor-triggered exits take a wake lock; the other reasons skip it.
        if (step == STEP_STATE_SENSOR) {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "nonui_exit");
            wl.acquire(WAKELOCK_DEFAULT_TIMEOUT);
        }

        log("exit non-ui mode, reason: " + getReason(step));
        // Restores settings only if the marker exists, so leaving the sensing state without having
        // entered skips the restore.
        reset("exit");
        mEventsAggregator.unregisterForUserPresent(mHandler);
        mEventsAggregator.unregisterForPowerKeyPressed(mHandler);
        System.currentTimeMillis();
        SimpleSettings.Misc.delete(mContext, TEMP_IN_NONUI);
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
    }

    // mStateMachine-thread
    private void handleCloudUpdated() {
        // Re-reads both flags and acts only when the combined value changed, so a repeat cloud
        // push with the same value does nothing.
        boolean isChanged = updateEnabled();
        Slog.i(TAG, "cloud update , nonui = " + mEnabled);
        if (isChanged) {
            String value = "";
            if (mEnabled) {
                enableNonUiMode();
                value = "false";
            } else {
                disableNonUiMode(STEP_STATE_CLOUD);
            }
            SystemProperties.set(PROP_IN_NONUI, value);
        }
    }

    // mStateMachine-thread
    private void handleSensorEventChanged(SensorEvent event) {
        // Readings in [1, 3) count as non-UI. For example, 1.0 and 2.5 are true, while 0.0 and 3.0
        // are false.
        float value = event.values[0];
        boolean nonUI = value >= 1 && value < 3;
        if (Constant.DEBUG) {
            Slog.d(TAG, "value: " + value + ", nonUI: " + nonUI);
        }
        int state = mState;
        if (nonUI) {
            if (state == STATE_SENSING) {
                stepNonUiState(STEP_STATE_SENSOR);
            } else if(state == STATE_INIT) {
                Slog.e(TAG, "error: recevie sensor nonui event in init state");
                // event received in init state: mark active so the listener gets unregistered
                mSlpiActive = true;
                stopSlpiSensor();
            }
        } else {
            // A non-matching reading in non-UI exits the mode but keeps the sensor running and
            // returns to sensing, so a later reading in [1, 3) can re-enter. A non-matching
            // reading while sensing changes nothing.
            if (state == STATE_NONUI) {
                exitNonUiMode(STEP_STATE_SENSOR);
                mState = STATE_SENSING;
            }
        }
    }

    // mStateMachine-thread
    private void stepNonUiState(int step) {
        if (Constant.DEBUG) {
            Slog.d(TAG, "mState=" + getStateName(mState) + ", reason=" + getReason(step));
        }
        // The non-UI state has no case, so a further step while already in non-UI leaves
        // everything unchanged.
        switch (mState) {
            case STATE_INIT:
                startSlpiSensor();
                mState = STATE_SENSING;
                mSensingStartTime = System.currentTimeMillis();
                // Listening for screen on lets a wake-up during sensing cancel it.
                mEventsAggregator.registerForScreenOn(mHandler, null);
                break;
            case STATE_SENSING:
                enterNonUiMode();
                mState= STATE_NONUI;
                break;
        }
    }

    /**
     * Unlike the power-key path, this also drops the screen-on and screen-off registrations, so
     * nothing moves again until enableNonUiMode.
     */
    private void disableNonUiMode(int step) {
        exitNonUiMode(step);
        stopSlpiSensor();
        mEventsAggregator.unregisterForScreenOn(mHandler);
        mEventsAggregator.unregisterForScreenOff(mHandler);
        mState = STATE_INIT;
    }

    // mStateMachine-thread
    private void enableNonUiMode() {
        // Only screen off is registered; the machine then idles in init until the screen goes off.
        mEventsAggregator.registerForScreenOff(mHandler, null);
        mState = STATE_INIT;
    }

    // mStateMachine-thread
    private void onDestroy() {
        // STEP_STATE_DISPOSE has no name in getReason, so the exit log shows "null" as the reason.
        exitNonUiMode(STEP_STATE_DISPOSE);
        stopSlpiSensor();
        mEventsAggregator.unregisterForScreenOn(mHandler);
        mEventsAggregator.unregisterForScreenOff(mHandler);
        mContext.unregisterReceiver(mUserSettingReceiver);
        CloudFunctionConfig.getInstance().unRegisterCloudFunctionConfig(mFunctionListener);
    }

    private void getSlpiSensor() {
        // The boolean asks for the wake-up variant of the sensor type. A null result makes
        // startSlpiSensor a no-op and forces updateEnabled to false.
        mSlpiSensor = mSensorManager.getDefaultSensor(SENSOR_NONUI, true);
    }

    void startSlpiSensor() {
        if (mSlpiSensor != null && !mSlpiActive) {
            if (Constant.DEBUG) {
                Slog.d(TAG, "startSlpiSensor");
            }
            mSensorManager.registerListener(mSlpiListener, mSlpiSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
            mSlpiActive = true;
        }
    }

    void stopSlpiSensor() {
        if (mSlpiActive) {
            if (Constant.DEBUG) {
                Slog.d(TAG, "stopSlpiSensor");
            }
            mSensorManager.unregisterListener(mSlpiListener);
            mSlpiActive = false;
        }
    }

    private void log(String msg) {
        mLog.log(msg);
        Slog.i(TAG, msg);
    }

    /**
     * Restores fingerprint, light pulse, keyguard wake-up and touch, then deletes the marker and
     * sets the property to "false". Without the marker it does nothing, so repeated calls restore
     * at most once.
     */
    private void reset(String event) {
        if (SimpleSettings.Misc.contains(mContext, TEMP_IN_NONUI)) {
            log("reset as: " + event);
            Slog.i(TAG, "restore fp");
            FingerPrintUtils.setNonUiMode(mContext, false, TAG);
            PowerSaveSettingHelper.restoreNotificationLightPulse(mContext, TAG);
            PowerSaveSettingHelper.restoreWakeupForKeyguardNotification(mContext, TAG);
            PowerSaveSettingHelper.restoreTP(mContext, TAG);
            SimpleSettings.Misc.delete(mContext, TEMP_IN_NONUI);
            SystemProperties.set(PROP_IN_NONUI, "false");
        }
    }

    /**
     * The sensor lookup comes before updateEnabled because enabling requires a sensor.
     * reset("create") restores settings if the marker is still stored, and enabling is posted
     * rather than run directly.
     */
    public NonUiModeController(Context context, EventsAggregator eventsAggregator) {
        Slog.i(TAG, "create NonUiModeController");
        mContext = context;
        mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
        getSlpiSensor();
        mState = STATE_INIT;
        mEventsAggregator = eventsAggregator;
        // mFunctionListener is declared below, but field initializers run before the constructor
        // body, so it is already non-null here.
        CloudFunctionConfig.getInstance().registerCloudFunctionConfig(mFunctionListener);
        registerUserNonUiSetting();
        reset("create");
        updateEnabled();
        if (mEnabled) {
            Slog.i(TAG, "nonui mode enabled");
            mHandler.sendMessage(mHandler.obtainMessage(MSG_ENABLE_NONUI_MODE));
        }
    }

    /**
     * Cloud updates arrive on the caller's thread and are posted so that handleCloudUpdated runs
     * on the handler thread.
     */
    private CloudFunctionConfig.ICloudFunctionListener mFunctionListener =
            new CloudFunctionConfig.ICloudFunctionListener() {

        @Override
        public void onCloudFunctionUpdated() {
            mHandler.sendMessage(mHandler.obtainMessage(MSG_CLOUD_UPDATED));
        }
    };

    /**
     * Puts four values under fixed keys; on JSONException the object is returned with whatever
     * keys were added before the failure.
     */
    private JSONObject getJson(long sensing, long enter, long exit, int reason) {
        JSONObject json = new JSONObject();
        try {
            json.put("sensing", sensing);
            json.put("enter", enter);
            json.put("exit", exit);
            json.put("reason", reason);
        } catch (JSONException e) {
            Slog.e(TAG, "get json failed", e);
        }
        return json;
    }

    /**
     * Returns null for any code not listed, including STEP_STATE_DISPOSE.
     */
    private String getReason(int reason) {
        switch (reason) {
            case STEP_STATE_CLOUD:
                return "cloud";
            case STEP_STATE_POWERKEY:
                return "powerkey";
            case STEP_STATE_SCREEN_OFF:
                return "screen_off";
            case STEP_STATE_SENSOR:
                return "sensor";
            case STEP_STATE_USER_PRESENT:
                return "user_present";
            case STEP_STATE_UNKNOWN:
                return "unknown";
            case STEP_STATE_USER_SETTING:
                return "user_setting";
            default:
                break;
        }
        return null;
    }

    private String getStateName(int state) {
        switch (state) {
            case STATE_INIT:
                return "init";
            case STATE_SENSING:
                return "sensing";
            case STATE_NONUI:
                return "nonui";
            default:
                break;
        }
        return null;
    }

    /**
     * Combines sensor presence with two settings flags that default to true. With no sensor,
     * enable is false whatever the settings; with a sensor and "nonui_mode_user" false, it is also
     * false. Returns whether mEnabled changed.
     */
    private boolean updateEnabled() {
        boolean enable = mSlpiSensor != null && SimpleSettings.Misc.getBooleanForUser(mContext,
                "nonui_mode", true, 0);
        enable = enable && SimpleSettings.Misc.getBooleanForUser(mContext, "nonui_mode_user", true,
                0);
        boolean updated = false;
        if (mEnabled != enable) {
            mEnabled = enable;
            updated = true;
        }
        return updated;
    }

    public static boolean featureSupport() {
        return sNonuiDevices.contains(Build.DEVICE);
    }

    private void registerUserNonUiSetting() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent_action_nonui_setting_changed");
        mContext.registerReceiver(mUserSettingReceiver, filter);
    }

    /**
     * Posts MSG_DESTROY so teardown runs on the handler thread after any messages already queued.
     */
    public void dispose() {
        mHandler.obtainMessage(MSG_DESTROY).sendToTarget();
    }
}
