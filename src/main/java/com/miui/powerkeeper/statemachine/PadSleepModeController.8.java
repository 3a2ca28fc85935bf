package com.miui.powerkeeper.statemachine;

import android.annotation.NonNull;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.net.wifi.SoftApInfo;
import android.net.wifi.WifiClient;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;
import android.util.Slog;

import cloud.CloudObserver;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Utils;
import java.util.List;
import org.json.JSONObject;

/**
 * Tablet variant of the sleep mode controller. It connects settings, cloud switches, clock and
 * alarm broadcasts, sensors and hotspot clients to the shared sleep state and handler.
 */
public class PadSleepModeController extends SleepModeControllerNew {

    private static final String ACTION_ENTER_NIGHT = "com.miui.powerkeeper.enter_night";
    private static final String ACTION_ENTER_DAY = "com.miui.powerkeeper.enter_day";
    private static final String ACTION_OPP_INBOUND_START = "com.android.bluetooth.opp.BLUETOOTH_OPP_INBOUND_START";
    private static final String ACTION_OPP_INBOUND_END = "com.android.bluetooth.opp.BLUETOOTH_OPP_INBOUND_END";
    private static final String ACTION_OPP_OUTBOUND_START = "com.android.bluetooth.opp.BLUETOOTH_OPP_OUTBOUND_START";
    private static final String ACTION_OPP_OUTBOUND_END = "com.android.bluetooth.opp.BLUETOOTH_OPP_OUTBOUND_END";

    /**
     * The handler dispatches on these codes, so each value must stay distinct.
     */
    private static final int MSG_ENTER_NIGHT = 6;
    private static final int MSG_ENTER_DAY = 7;
    private static final int MSG_SCREEN_OFF_TIMEOUT = 8;
    private static final int MSG_CHECK_STATIONARY = 9;
    private static final int MSG_AMD_SENSOR_TIMEOUT = 15;
    private static final int MSG_AMD_SENSOR_TIMEOUT_DEEP = 13;
    private static final int MSG_CHECK_STATIONARY_DEEP = 14;

    private static final String ACTION_SCREEN_OFF_TIMEOUT = "com.miui.powerkeeper.screen_off_timeout";
    private static final String ACTION_CHECK_STATIONARY = "com.miui.powerkeeper.check_stationary";

    private static final String ACTION_AMD_SENSOR_TIMEOUT_DEEP = "com.miui.powerkeeper.amd_stop_timeout.pad";
    private static final String ACTION_CHECK_STATIONARY_DEEP = "com.miui.powerkeeper.check_stationary.pad";

    private static final String SEC_PC_ON = "sec_pc_config_scenario_policies_open";

    private class DeepSleepModeCloudParamsObserver implements CloudObserver.Listener {
        @Override
        public void onChanged(JSONObject object) {
            // A null cloud payload is ignored, so the stored data is left as it was.
            if (object != null) {
                callPutCloudDataToDB(PadSleepModeController.this, object);
            }
        }
    }

    private class SleepModeSwitchObserver extends ContentObserver{
        public SleepModeSwitchObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri){
            String lastPath = uri.getLastPathSegment();
            ContentResolver cr = getContext(PadSleepModeController.this).getContentResolverForUser(UserHandle.SYSTEM);
            if (SEC_PC_ON.equals(lastPath)) {
                // An unset value reads as 1, so the switch counts as on by default. Any value
                // other than 0 or 1 is logged and leaves the switch unchanged.
                int open = Settings.Secure.getIntForUser(cr,SEC_PC_ON, 1, UserHandle.USER_SYSTEM);
                if (open == 1){
                    SleepModeControllerNew.setSleepModeSwitch(true, 1);
                }
                else if (open == 0){
                    SleepModeControllerNew.setSleepModeSwitch(false, 1);
                } else {
                    Log.e("power.sleep.pad", "error, parameter type don't match");
                }
            }

        }
    }

    private class ClockReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = (intent == null) ? null : intent.getAction();

            if (ACTION_ENTER_NIGHT.equals(action)) {
                // Night and day messages go to the front of the queue, so they run before messages
                // already pending.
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
    private class CheckStationaryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = (intent == null) ? null : intent.getAction();

            if (ACTION_SCREEN_OFF_TIMEOUT.equals(action)) {
                logWithsLocal("receive " + "ACTION_SCREEN_OFF_TIMEOUT");
                // Alarm broadcasts are turned into handler messages, so the work runs on the
                // handler thread.
                getHandler(PadSleepModeController.this).sendEmptyMessage(MSG_SCREEN_OFF_TIMEOUT);
            } else if (ACTION_CHECK_STATIONARY.equals(action)) {
                logWithsLocal("receive " + "ACTION_CHECK_STATIONARY");
                getHandler(PadSleepModeController.this).sendEmptyMessage(MSG_CHECK_STATIONARY);
            }
        }
    }

    private class CheckDeepStationaryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = (intent == null) ? null : intent.getAction();
            if (ACTION_AMD_SENSOR_TIMEOUT_DEEP.equals(action)) {
                logWithsLocal("receive " + "ACTION_AMD_SENSOR_TIMEOUT_DEEP");
                // The deep variants map to their own message codes, kept apart from the regular
                // stationary check.
                getHandler(PadSleepModeController.this).sendEmptyMessage(MSG_AMD_SENSOR_TIMEOUT_DEEP);

            } else if (ACTION_CHECK_STATIONARY_DEEP.equals(action)) {
                logWithsLocal("receive " + "ACTION_CHECK_STATIONARY_DEEP");
                getHandler(PadSleepModeController.this).sendEmptyMessage(MSG_CHECK_STATIONARY_DEEP);
            }
        }
    }


    private class SleepSwitchObserver extends ContentObserver {
        public SleepSwitchObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String lastPath = uri.getLastPathSegment();

            if ("sleep_mode_user".equals(lastPath)) {
                // Returns when isUserOff already differs from the enabled setting, meaning the
                // stored flag agrees with the setting. Only a change that makes them disagree
                // flips the flag, so repeated notifications do not toggle it back.
                if (getSleepState(PadSleepModeController.this).isUserOff
                        != Utils.isSleepModeEnabled(getContext(PadSleepModeController.this))) {
                    return;
                }
                getSleepState(PadSleepModeController.this).isUserOff = !getSleepState(PadSleepModeController.this).isUserOff;
                if (isDbgSleep()) {
                    Slog.d("power.sleep.pad", "onChange isUserOff=" + getSleepState(PadSleepModeController.this).isUserOff);
                }
                if (getSleepState(PadSleepModeController.this).isUserOff) {
                    // Turning the setting off leaves sleep at once. Turning it on only starts
                    // listening when the current time is within the sleep window.
                    callTryToQuitSleep(PadSleepModeController.this, 64);
                } else {
                    if (checkTimeToSleep(PadSleepModeController.this)) {
                        callStartListenDeviceStateIfNeeded(PadSleepModeController.this, 65536);
                    }
                }
            } else if ("sleep_mode_cloud".equals(lastPath)) {

                // The same agree-then-flip rule as the user setting, with its own pair of codes.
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
                    if (checkTimeToSleep(PadSleepModeController.this)) {
                        callStartListenDeviceStateIfNeeded(PadSleepModeController.this, 131072);
                    }
                }
            } else if ("deep_sleep_mode_cloud".equals(lastPath)) {

                // The same agree-then-flip rule for the deep sleep cloud switch.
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
                    if (checkTimeToSleep(PadSleepModeController.this)) {
                        callStartListenDeviceStateIfNeeded(PadSleepModeController.this, 1073741824);
                    }
                }

            }
        }
    }

    private class CheckSleepPower extends BroadcastReceiver {
        /**
         * 5 minutes with compressed time, otherwise 2 hours (7,200,000 ms).
         */
        private final int DEFAULT_DELAY = isDbgCompressTime() ? 5 * 60 * 1000
                : (2 * 60 * 60 * 1000);
        private final String ACTION_SLEEP_CHECK_POWER = "com.miui.powerkeeper.sleep_check_power";

        private PendingIntent mCheckPowerPi;

        public CheckSleepPower() {
            if (isDbgSleep()) {
                Slog.d("power.sleep.pad", "CheckSleepPower construct");
            }

            IntentFilter filter = new IntentFilter(ACTION_SLEEP_CHECK_POWER);
            // Delivered on the controller's handler, so onReceive is serialized with its messages.
            getContext(PadSleepModeController.this).registerReceiver(this, filter, null,
                    getHandler(PadSleepModeController.this), Context.RECEIVER_NOT_EXPORTED);

        }

        public boolean cancelCheckPowerAlarm() {
            if (mCheckPowerPi == null) {
                return false;
            }
            if (isDbgSleep()) {
                Slog.d("power.sleep.pad", "cancelCheckPowerAlarm reason=");
            }

            AlarmManager alarm = (AlarmManager) getContext(PadSleepModeController.this).getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(mCheckPowerPi);
            // Cleared so that the next reset builds a new PendingIntent, and so that a second
            // cancel returns false.
            mCheckPowerPi = null;

            return true;
        }

        /**
         * Must be called once per instance, since unregistering a receiver that is not registered
         * throws.
         */
        public void dispose() {
            if (isDbgSleep()) {
                Slog.d("power.sleep.pad", "CheckSleepPower dispose");
            }

            getContext(PadSleepModeController.this).unregisterReceiver(this);
            cancelCheckPowerAlarm();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = (intent == null) ? null : intent.getAction();
            if (ACTION_SLEEP_CHECK_POWER.equals(action)) {
                // Acts only while the sleep state at the current index is 3. In any other state
                // the alarm is stale and is dropped.
                if (getSleepState(PadSleepModeController.this).state[getSleepState(PadSleepModeController.this).index] != 3) {
                    logWithsLocal("CheckSleepPower abandon");
                    return;
                }

                String strThreshold = CloudFunctionConfig.getFunctionParameters(getContext(PadSleepModeController.this),
                        "sleep_reboot", "");
                // A missing or unparsable "sleep_reboot" value becomes -1, which disables the
                // reboot unless time compression is on.
                int threshold = Utils.toInt(strThreshold, -1);
                if (!isDbgCompressTime() && threshold <= 0) {
                    logWithsLocal("CheckSleepPower invalid threshold");
                    return;
                }

                int currentLevel = Utils.getCurBatteryLevel(getContext(PadSleepModeController.this));
                // Reboots only when the battery has dropped by at least the threshold since sleep
                // began. For example, sleeping at 80, now at 70, threshold 5 gives a drop of 10,
                // so it reboots. With compressed time and threshold -1, any drop of -1 or more
                // passes.
                if ((getSleepState(PadSleepModeController.this).sleepBatteryLevel - currentLevel) < threshold) {
                    logWithsLocal("CheckSleepPower ignore threshold=" + threshold
                            + " currentLevel=" + currentLevel + " sleepLevel="
                            + getSleepState(PadSleepModeController.this).sleepBatteryLevel);
                    return;
                }

                // The reboot time is stored first because the reboot call does not return.
                SimpleSettings.Misc.putString(getContext(PadSleepModeController.this),
                        getKeySleepRebootTime(), Utils.getCurrentFormatTime());

                PowerManager pm = (PowerManager) getContext(PadSleepModeController.this).getSystemService(Context.POWER_SERVICE);
                pm.reboot("quiescent");
            }
        }

        public void resetCheckPowerAlarm() {
            AlarmManager alarm = (AlarmManager) getContext(PadSleepModeController.this).getSystemService(Context.ALARM_SERVICE);

            // The PendingIntent is created once. Later calls cancel it and set it again, so each
            // call pushes the check out instead of adding a second alarm.
            if (mCheckPowerPi == null) {

                Intent intent = new Intent(ACTION_SLEEP_CHECK_POWER);
                // Restricting the broadcast to this package matches the not-exported registration
                // in the constructor.
                intent.setPackage(getContext(PadSleepModeController.this).getPackageName());
                mCheckPowerPi = PendingIntent.getBroadcast(getContext(PadSleepModeController.this), 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);
                logWithsLocal("resetCheckPowerAlarm");

            } else {
                alarm.cancel(mCheckPowerPi);
                logWithsLocal("resetCheckPowerAlarm with cancel");
            }

            // ELAPSED_REALTIME counts time spent asleep but does not wake the device, so the check
            // may run later than the delay.
            alarm.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + DEFAULT_DELAY, mCheckPowerPi);
        }
    }



    private class LightSensorListener implements SensorEventListener {

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor.getType() == Sensor.TYPE_LIGHT) {
                int prevLux = getSleepState(PadSleepModeController.this).lightLux;
                // lightLux follows every reading, but lightTime changes only on a crossing. For
                // example, with a threshold of 10, 12 to 8 counts, while 12 to 15 or 8 to 5 does
                // not.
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
                    // Event timestamps are nanoseconds, stored here as whole seconds.
                    getSleepState(PadSleepModeController.this).lightTime = (int) (event.timestamp / 1000000000L);
                } else if (isDbgSleep()) {
                    Slog.d("power.sleep.pad", "onSensorChanged TYPE_LIGHT ignore for shaking value0=" + event.values[0]);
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
            // Only a reading of exactly 1.0 from this sensor type is handled. Other values are
            // ignored.
            if (event.sensor.getType() == 33171211 && event.values[0] == 1.0F) {
                // The same timestamp is kept twice: as milliseconds through setAmdStopTime and as
                // seconds in the sleep state.
                setAmdStopTime(PadSleepModeController.this, (int) (event.timestamp / 1000000L));
                getSleepState(PadSleepModeController.this).amdStopTime = (int) (event.timestamp / 1000000000L);
                Message msgSensorTimeout = getHandler(PadSleepModeController.this).obtainMessage(MSG_AMD_SENSOR_TIMEOUT, 16384, -1);
                getHandler(PadSleepModeController.this).sendMessage(msgSensorTimeout);
            }
        }
    };
    private static class HotsSpotSoftApCallback implements WifiManager.SoftApCallback {
             @Override
        public void onConnectedClientsChanged(@NonNull SoftApInfo info, @NonNull List<WifiClient> clients) {
             // Each callback replaces the stored count with the current client list size. An empty
             // list sets it to 0.
             setNumConnectedDevices(clients.size());
        }
    }

}
