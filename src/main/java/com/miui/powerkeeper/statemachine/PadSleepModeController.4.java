package com.miui.powerkeeper.statemachine;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.MiuiSettings;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Slog;

import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.controller.AlarmController;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.CommonAdapter;
import com.miui.powerkeeper.utils.Utils;
import com.miui.powerkeeper.utils.WifiApAdapter;
import com.miui.whetstone.AlarmPolicy;
import com.miui.whetstone.WhetstoneActivityManager;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class PadSleepModeController extends SleepModeControllerNew {
    private static final boolean DBG_SLEEP;

    private static final int CHECK_STATIONARY_DURATION;
    private static final int CHECK_STATIONARY_DURATION_FOR_DEEP_SLEEP;
    private static final int[] CHECK_SCREEN_OFF_DURATION;

    private Context mContext;
    private SleepHandler mHandler;
    private SleepState mSleepState;
    private Set<DeepSleepData> mSetData;

    private static String[] mRestrictPkgs;
    // for timing
    PendingIntent mCheckStationaryPi;
    PendingIntent mCheckStationaryPiDeepSleep;

    // for sensor
    private LightSensorListener mLightSensorListener;
    private Sensor mLightSensor;
    private boolean mIsSupportDeadSleep;

    private RequestWakeReceiver mRequestWakeReceiver;

    private static final int RANDOM_DURATION;

    private SleepSwitchObserver mSleepSwitchObserver;


    private class RequestWakeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;
            if ("com.miui.powerkeeper_request_wake".equals(intent.getAction())) {
                final int reason = intent.getIntExtra("reason", 0);
                logWithsLocal("receive ACTION_REQUEST_WAKE reason=" + reason);
                // Only reason 1 posts message 10; any other reason is logged and ignored.
                if (reason == 1) {
                    getHandler(PadSleepModeController.this).sendEmptyMessage(10);
                }
            }
        }
    }

    // for sensor
    private void registerLightSensor() {
        // An existing sensor and listener are taken to mean the sensor is already registered, so
        // no second listener is added.
        if (mLightSensor != null && mLightSensorListener != null) {
            logWithsLocal("already register light sensor");
            return;
        }

        SensorManager sensorManager = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mLightSensor == null) {
            // Asks for the non-wake-up light sensor. If the device has none, no listener is
            // created and nothing is registered.
            mLightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT, false);
        }
        if (mLightSensor != null && mLightSensorListener == null) {
            mLightSensorListener = new LightSensorListener();
        }
        if (mLightSensor != null) {
            if (DBG_SLEEP) {
                Slog.d("power.sleep.pad", "registerLightSensor mLightSensor=" + mLightSensor);
            }
            // Cleared before each registration so that readings from an earlier session do not
            // carry over.
            mSleepState.lightLux = -1;
            mSleepState.lightTime = 0;
            sensorManager.registerListener(mLightSensorListener, mLightSensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private void registerRequestWakeReceiver() {
        // Registering is idempotent; a receiver that already exists is kept.
        if (mRequestWakeReceiver != null) return;
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "registerRequestWakeReceiver");
        }
        mRequestWakeReceiver = new RequestWakeReceiver();
        IntentFilter filter = new IntentFilter("com.miui.powerkeeper_request_wake");
        // The receiver is exported, but only senders holding the REQUEST_WAKE permission reach it.
        mContext.registerReceiver(mRequestWakeReceiver, filter, "com.miui.powerkeeper.permission.REQUEST_WAKE", null,
                Context.RECEIVER_EXPORTED);
    }

    private void registerSleepSwitchObserver() {
        // Idempotent, like the other register methods.
        if (mSleepSwitchObserver != null) {
            return;
        }

        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "registerSleepSwitchObserver");
        }
        ContentResolver contentResolver = mContext.getContentResolverForUser(UserHandle.SYSTEM);
        mSleepSwitchObserver = new SleepSwitchObserver(mHandler);
        // The switch flags are read before the observer is registered, so they are current before
        // any change notification arrives.
        mSleepState.isUserOff = !Utils.isSleepModeEnabled(mContext);
        mSleepState.isCloudOff = !isSleepModeCloudEnabled();
        mSleepState.isDeepSleepCloudOff = !isDeepSleepModeCloudEnabled();

        // Only these exact URIs are observed, not their descendants.
        contentResolver.registerContentObserver(SimpleSettings.Misc.getUriFor("sleep_mode_user"), false, mSleepSwitchObserver);
        contentResolver.registerContentObserver(SimpleSettings.Misc.getUriFor("sleep_mode_cloud"), false, mSleepSwitchObserver);
        contentResolver.registerContentObserver(SimpleSettings.Misc.getUriFor("deep_sleep_mode_cloud"), false, mSleepSwitchObserver);
    }

    PendingIntent mAmdSensorStopPiDeepSleep;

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
        // ELAPSED_REALTIME does not wake the device, so the alarm is delivered only when the
        // device is next awake. The PendingIntent is created once and reused, and any pending
        // alarm is cancelled before a new one is set.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, mAmdSensorStopPiDeepSleep);
    }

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

        // Uses the fixed CHECK_STATIONARY_DURATION. The deep-sleep variant below has its own
        // action and duration, so the two alarms never cancel each other.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + CHECK_STATIONARY_DURATION,
                mCheckStationaryPi);
    }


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

    PendingIntent mScreeenOffPi;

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
     * Puts back each feature whose restore bit is set, using the value saved in the state. The log
     * line is built up as it goes and written once near the end.
     */
    private void restoreSleepConfig(SleepState state) {
        StringBuilder builder = new StringBuilder(256);
        builder.append("restoreSleepConfig index=" + state.index + " reason=" + state.quitReason[state.index]);
        int delayTime = 0;
        final long MAX_WIFI_CONNECT_TIME = 700;
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Each restore bit is cleared before acting on it, so a flag is handled at most once per
        // call. If the setting already holds the saved value, a warning is recorded instead of
        // writing it again.
        if (state.needRestore(2)) {
            state.setRestore(2, false);
            boolean wifiEnable = state.getPreviousEnable(2);
            if (wifiEnable != wifiManager.isWifiEnabled()) {
                builder.append(" setWifiEnabled:" + wifiEnable);
                wifiManager.setWifiEnabled(wifiEnable);
                if (wifiEnable) {
                    // The cast binds to MAX_WIFI_CONNECT_TIME before the arithmetic, so this is
                    // 700 * 3 / 7 = 300 ms. Only a Wi-Fi switch-on sets it; otherwise it stays 0
                    // and mobile data is set at once below.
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
                // Wi-Fi is restored before mobile data so that delayTime is already known here. A
                // positive delay means Wi-Fi is just being turned on, so the data switch is
                // deferred.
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
                            // Polls every 100 ms for at most about 700 ms, then sets mobile data
                            // whether or not Wi-Fi came up. The ip value is read once before
                            // posting and does not change during the wait. The sleeps run on
                            // mHandler's thread and hold it for that time.
                            while (System.currentTimeMillis() - waitingTime <= MAX_WIFI_CONNECT_TIME
                                    && (!wifiManager.isWifiEnabled() || ip == 0)) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException exception) {
                                    // Restores the interrupt status that Thread.sleep cleared, so
                                    // callers up the stack can still see it.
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
                // The value written here does not depend on enable.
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

        // These steps run after every restore attempt, including ones that only logged warnings:
        // lift the alarm restriction, report sleep state 2, clear the sleep-mode status and stop
        // listening for wake requests.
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

    private void restrictAlarm(boolean isRestrict) {
        Map<String, Integer> packageUids = PowerKeeperManager.getInstance().getPackageUidsMap(mContext.getUserId());
        String[] tags = new String[0];
        AlarmController alarmController = PowerKeeperManager.getInstance().getAlarmController();
        ArrayList<AlarmPolicy> listPackageAlarmPolicy = new ArrayList<AlarmPolicy>();
        // Packages with no uid for this user are skipped. Restricting passes an empty tag array,
        // while releasing passes null tags.
        for (int i = 0; i < mRestrictPkgs.length; ++i) {
            Integer uid = packageUids.get(mRestrictPkgs[i]);
            if (uid != null) {
                listPackageAlarmPolicy.add(isRestrict ? new AlarmPolicy(uid.intValue(), tags) :
                        new AlarmPolicy(uid.intValue(), null));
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

    private void sendDeadSleepControl(int deepSleepStatus) {
        // With no context, nothing is sent.
        if (mContext != null) {
            Intent intent = new Intent("com.miui.powerkeeper.deadsleep.pad");
            intent.putExtra("deepSleepStatus", deepSleepStatus);
            Log.d("power.sleep.pad", "sendDeadSleepControl deepsleep status=" + deepSleepStatus);
            mContext.sendBroadcast(intent);
        }
    }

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
        // Written for USER_OWNER, whereas the pickup setting below uses the calling user's id.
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

    private void startDayClockTimer() {
        Calendar calendar = Calendar.getInstance();
        long now = calendar.getTimeInMillis();
        int day = mSleepState.END_TIME;
        calendar.set(Calendar.HOUR_OF_DAY, day);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        Intent intent = new Intent("com.miui.powerkeeper.enter_day");
        // Time until END_TIME:00:00.000 today, plus a random jitter in [0, RANDOM_DURATION).
        // Random.nextInt throws unless RANDOM_DURATION is positive. For example, at 10:00 with
        // END_TIME 7 the value is about -3 h, and one added day gives about 21 h.
        long interval = calendar.getTimeInMillis() - now + new Random().nextInt(RANDOM_DURATION);
        if (interval < 0) {
            interval += AlarmManager.INTERVAL_DAY;
        }
        // Catches a value that is still negative after one day has been added; no alarm is set in
        // that case.
        if (interval < 0) {
            logWithsLocal("startDayClockTimer error negative interval=" + interval);
            return;
        }
        logWithsLocal("startDayClockTimer");
        // Limits delivery of the enter_day broadcast to this app's own package.
        intent.setPackage(mContext.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        // The alarm is a wall-clock wakeup that may fire even in idle. It is measured from a fresh
        // currentTimeMillis, not from the earlier calendar reading.
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, pi);
    }

    private boolean startListenDeviceStateIfNeeded(int reason) {
        logWithsLocal("startListenDeviceStateIfNeeded reason=" + reasonToString(reason) + SleepState.getNightString(mSleepState));
        int[] arr = mSleepState.state;
        int index = mSleepState.index;
        // Monitoring only starts from state 1, which moves to 2 here. A second call therefore
        // returns false without registering anything again.
        if (arr[index] != 1) {
            return false;
        }
        // A user or cloud switch-off, or any foreign SIM or foreign network count, keeps the state
        // at 1.
        if (mSleepState.isUserOff || mSleepState.isCloudOff ||
                mSleepState.foreignSim > 0 || mSleepState.foreignNet > 0) {
            return false;
        }
        arr[index] = 2;
        // Stored in whole seconds of elapsed realtime, not milliseconds.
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

        // While the device is charging or the screen is on, only the failure reason is recorded
        // and no timer is armed.
        if (mSleepState.isCharging) {
            mSleepState.failedReason[mSleepState.index] = 2;
        } else if (mSleepState.isScreenOn) {
            mSleepState.failedReason[mSleepState.index] = 4;
        } else {
            long screenOffDuration = 0;
            long lastScreenOffTime = PowerKeeperManager.getInstance().getLastScreenOffTime();
            // A last screen-off time of 0 counts as a zero duration, so the full
            // CHECK_SCREEN_OFF_DURATION[0] wait is scheduled.
            if (lastScreenOffTime != 0) {
                screenOffDuration = SystemClock.elapsedRealtime() - lastScreenOffTime;
            }
            logWithsLocal("screenOffDuration = " + screenOffDuration);
            int duration = CHECK_SCREEN_OFF_DURATION[0];
            // If the screen has not been off long enough, the remaining time is scheduled. For
            // example, a first entry of 10 min with 4 min already elapsed gives a 6 min alarm.
            // Otherwise stationary checking starts now.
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
}
