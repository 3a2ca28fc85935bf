package com.miui.powerkeeper.statemachine;

import android.annotation.NonNull;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.SoftApInfo;
import android.net.wifi.WifiClient;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.MiuiSettings;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Slog;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Utils;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import miui.util.HardwareInfo;
import org.json.JSONException;
import org.json.JSONObject;

public class PadSleepModeController extends SleepModeControllerNew {
    private static final boolean DBG_COMPRESS_TIME;
    private static PadSleepModeController sInstance;

    private static final boolean DBG_SLEEP;

    private static final int DEFAULT_SLEEP_MAX_TIMES;
    private static final int[] CHECK_SCREEN_OFF_DURATION;
    private static final int CHECK_SCREEN_OFF_DURATION_FOR_DEEP_SLEEP;
    private static final int DEFAULT_STATIONARY_TIME_THRESHOLD;

    private static String[] mRestrictPkgs;
    private static int mNumConnectedDevices;

    private Sensor mAmdSensor;
    private AmdSensorListener mAmdSensorListener;
    private BluetoothStartReceiver mBluetoothStartReceiver;
    private CheckDeepStationaryReceiver mCheckDeepStationaryReceiver;
    private CheckSleepPower mCheckSleepPower;
    private CheckStationaryReceiver mCheckStationaryReceiver;
    private ClockReceiver mClockReceiver;
    private HotsSpotSoftApCallback mHotsSpotSoftApCallback;
    private WifiManager mWifiManager;
    private boolean oppState = false;
    private String mGpsPkg;
    private long mAmdStopTime;
    private Context mContext;

    private class CheckStationaryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or an unlisted action sends no message; the deep receiver below
            // behaves the same way.
            String action = intent == null ? null : intent.getAction();
            if ("com.miui.powerkeeper.screen_off_timeout".equals(action)) {
                logWithsLocal("receive ACTION_SCREEN_OFF_TIMEOUT");
                getHandler(PadSleepModeController.this).sendEmptyMessage(8);
            } else if ("com.miui.powerkeeper.check_stationary".equals(action)) {
                logWithsLocal("receive ACTION_CHECK_STATIONARY");
                getHandler(PadSleepModeController.this).sendEmptyMessage(9);
            }
        }
    }

    private class CheckDeepStationaryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent == null ? null : intent.getAction();
            if ("com.miui.powerkeeper.amd_stop_timeout.pad".equals(action)) {
                logWithsLocal("receive ACTION_AMD_SENSOR_TIMEOUT_DEEP");
                getHandler(PadSleepModeController.this).sendEmptyMessage(13);
            } else if ("com.miui.powerkeeper.check_stationary.pad".equals(action)) {
                logWithsLocal("receive ACTION_CHECK_STATIONARY_DEEP");
                getHandler(PadSleepModeController.this).sendEmptyMessage(14);
            }
        }
    }

    private class AmdSensorListener implements SensorEventListener {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {}

        /**
         * Only events whose type matches the sensor requested in registerAmdSensor pass the check
         * below. A values[0] other than 1.0 is ignored and sends no message.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            // vendor AMD sensor reports 1.0 when the device has stopped moving
            if (event.sensor.getType() == 33171211 && event.values[0] == 1.0F) {
                // SensorEvent.timestamp is in nanoseconds. Dividing by 10^6 gives milliseconds for
                // mAmdStopTime, and dividing by 10^9 gives seconds for the stored state, so
                // 5,000,000,000 ns becomes 5000 and 5.
                setAmdStopTime(PadSleepModeController.this, (int) (event.timestamp / 1000000L));
                getSleepState(PadSleepModeController.this).amdStopTime = (int) (event.timestamp / 1000000000L);
                // arg1 carries the amd_sensor_change reason bit
                Message message = getHandler(PadSleepModeController.this).obtainMessage(15, 16384, -1);
                getHandler(PadSleepModeController.this).sendMessage(message);
            }
        }
    }

    private static class HotsSpotSoftApCallback implements WifiManager.SoftApCallback {
        @Override
        public void onConnectedClientsChanged(@NonNull SoftApInfo info, @NonNull List<WifiClient> clients) {
            // The count covers all connected hotspot clients and lands in a static field shared by
            // every instance. An empty list sets it to 0.
            setNumConnectedDevices(clients.size());
        }
    }

    private boolean hasTimeToSleep() {
        Calendar c = Calendar.getInstance();
        int curTimeHour = c.get(Calendar.HOUR_OF_DAY);
        boolean ret = false;
        // The sleep window runs from BEGIN_TIME up to END_TIME - 1 in whole hours, so it closes
        // one hour before END_TIME. A BEGIN_TIME after noon means the window wraps past midnight.
        // With 23 and 7, hours 23 through 5 return true and hours 6 through 22 return false.
        if (mSleepState.BEGIN_TIME > 12) {
            ret = !(curTimeHour < mSleepState.BEGIN_TIME && curTimeHour >= (mSleepState.END_TIME - 1));
        } else {
            // A BEGIN_TIME of 12 or less keeps the window within one day. With 1 and 7, hours 1
            // through 5 return true and every other hour returns false.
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
     * Always false while the screen is on. With the screen off, a call or communication mode
     * counts only if the voice call volume is above zero; otherwise music playback decides.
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

    private boolean isDeepSleepModeCloudEnabled() {
        // Both cloud switches read as enabled when never written, and both are read for user 0.
        return SimpleSettings.Misc.getBooleanForUser(mContext, "deep_sleep_mode_cloud",
                true, 0);
    }

    private boolean isSleepModeCloudEnabled() {
        return SimpleSettings.Misc.getBooleanForUser(mContext, "sleep_mode_cloud", true, 0);
    }

    private boolean isBackupAndRestore() {
        // The running service list is capped at 2000 entries. The backup service counts only when
        // both its class name and package name match.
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

    private boolean isFodAodShowEnable() {
        ContentResolver resolver = mContext.getContentResolver();
        // An unset value counts as enabled through the default of 1, and it is read for user 0.
        // The pickup setting below is read for the calling process's user instead.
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

    private boolean isSupportAodAnimateDevice() {
        return "perseus".equals(Build.DEVICE);
    }

    private static String KEY_SLEEP_REBOOT_TIME;
    private static String KEY_RESOURCE_STATE;

    private SleepState mSleepState;
    private int mPenHallStatus;

    static SleepState getSleepState(PadSleepModeController controller) {
        return controller.mSleepState;
    }

    static void writeSleepState(PadSleepModeController controller, SleepState state) {
        controller.writeToDb(state);
    }

    static WifiManager getWifiManager(PadSleepModeController controller) {
        return controller.mWifiManager;
    }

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

    private boolean isAlarmSet() {
        String alarm = Settings.System.getString(mContext.getContentResolver(),
                Settings.System.NEXT_ALARM_FORMATTED);
        // A null or empty formatted alarm string means no alarm is set.
        if (!TextUtils.isEmpty(alarm)) {
            Log.i("power.sleep.pad", "has set clock=" + alarm);
            return true;
        }
        return false;
    }

    private boolean isCheckRegion(String region) {
        // Falls back to "IN" when the property is unset, and the comparison ignores case.
        return SystemProperties.get("ro.miui.region", "IN").equalsIgnoreCase(region);
    }

    /**
     * Fills ss in place and returns the same object. An empty stored string leaves every field as
     * it was, and missing keys fall back to 0 or "enhance". Only the JSONObject constructor can
     * throw here, so malformed JSON also leaves every field untouched rather than half written.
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
     * Returns null and creates nothing when the sleep mode view is not visible or memory is below
     * 3 GiB, so callers must handle null. The method is synchronized so that concurrent first
     * calls build only one instance.
     */
    public static synchronized PadSleepModeController init(Context context) {
        Slog.d("power.sleep.pad", " sleep mode init mRestrictPkgs = " + Arrays.toString(mRestrictPkgs));
        if (!Utils.isSleepModeViewVisable(true)) {
            if (DBG_SLEEP) {
                Slog.d("power.sleep.pad", "init return for not in regison china");
            }
            return null;
        }

        // Integer division truncates. A total of 3.5 * 2^30 gives 3 and passes, while anything
        // under 3 * 2^30 gives 2 or less and is rejected.
        long sizeGb = HardwareInfo.getTotalPhysicalMemory() / (1024L * 1024 * 1024);
        if (sizeGb < 3) {
            if (DBG_SLEEP) {
                Slog.d("power.sleep.pad", "init return for sizeGb = " + sizeGb);
            }
            return null;
        }
        // Both checks above run on every call, so a later call can still return null after the
        // instance exists.
        if (sInstance == null) {
            sInstance = new PadSleepModeController(context);
        }
        return sInstance;
    }

    /**
     * Each set bit adds its name, joined by commas, in the order the checks appear below rather
     * than in bit order, and zero gives "default". For example 0x2 | 0x4 gives
     * "charging,screen_on", and 0x4000 | 0x400 gives "amd,amd_sensor_change".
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
        // 0x80000000 is the int sign bit, so this matches any negative reason.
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

    private void notifySleepState(int state, String pkg) {
        Log.i("power.sleep.pad", "notifySleepState state=" + state + ", reason=" + pkg);
        // Listeners receive true only for state 1; every other value is reported as not sleeping.
        // pkg is passed through as the reason text.
        EventsAggregator.getInstance(mContext).notifySleepStateListeners(state==1, pkg);
    }

    /**
     * A call after a successful registration only logs. The false argument asks for the
     * non-wake-up variant of the sensor. If the device has none, nothing is registered and both
     * fields stay null, so a later call queries again.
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

    private void registerBluetoothStartReceiver() {
        // A non-null field marks the receiver as registered, so repeated calls never register it
        // twice. The same guard is used by the other register methods.
        if (mBluetoothStartReceiver != null) {
            return;
        }
        if (DBG_SLEEP) {
            Slog.d("power.sleep.pad", "registerBluetoothStartReceiver");
        }
        mBluetoothStartReceiver = new BluetoothStartReceiver();
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        // Exported so that broadcasts from other apps reach it. The receivers for
        // com.miui.powerkeeper actions are registered as not exported.
        mContext.registerReceiver(mBluetoothStartReceiver, filter, Context.RECEIVER_EXPORTED);
    }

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

    private void registerDayNightClockReceiver() {
        // The same ClockReceiver is registered twice under one null guard. The day and night
        // actions are not exported, while the Bluetooth OPP transfer actions are exported so they
        // can arrive from other apps.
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
     * A missing fucSwitch counts as enabled. An empty or missing param deletes the stored params
     * instead of writing an empty string, so params from an earlier push do not remain.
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
     * Returns -1 for null or non-numeric input, so a failure cannot be told apart from a literal
     * "-1".
     */
    private int parseInt(String argument) {
        try {
            return Integer.parseInt(argument);
        } catch (NumberFormatException e) {
            logWithsLocal("Invalid integer argument ");
            return -1;
        }
    }

}
