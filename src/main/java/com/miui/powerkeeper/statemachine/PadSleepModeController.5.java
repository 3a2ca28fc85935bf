package com.miui.powerkeeper.statemachine;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UEventObserver;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.LocalLog;
import android.util.Log;
import android.util.Slog;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.tracker.TrackerManager;
import com.miui.powerkeeper.utils.Utils;
import com.miui.whetstone.WhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.json.JSONException;
import org.json.JSONObject;

public class PadSleepModeController extends SleepModeControllerNew {
    private static PadSleepModeController sInstance;
    private static final boolean DBG_SLEEP;
    private static String KEY_RESOURCE_STATE;
    private static String KEY_SLEEP_REBOOT_TIME;
    private Sensor mAmdSensor;
    private AmdSensorListener mAmdSensorListener;
    private BluetoothStartReceiver mBluetoothStartReceiver;
    private CheckDeepStationaryReceiver mCheckDeepStationaryReceiver;
    private CheckSleepPower mCheckSleepPower;
    private CheckStationaryReceiver mCheckStationaryReceiver;
    private ClockReceiver mClockReceiver;
    private Sensor mLightSensor;
    private LightSensorListener mLightSensorListener;
    private RequestWakeReceiver mRequestWakeReceiver;
    private SleepSwitchObserver mSleepSwitchObserver;
    private boolean oppState = false;
    private LocalLog mLocalLog;
    private int mPenHallStatus;
    private List<PowerKeeperInterface.SleepListener> listeners;
    private Set<DeepSleepData> mSetData;
    private DeepSleepData mDeepSleepData;
    private boolean mIsSupportDeadSleep;
    private boolean mNetCheck;
    private boolean mIsEnhanceSleep;
    private final UEventObserver mPenPoseObserver;
    private Context mContext;
    private SleepState mSleepState;
    private SleepHandler mHandler;

    private class DeepSleepData {
        public double deepSleepEnterCa = 0;
        public long deepSleepEnterTime = 0;

        public double deepSleepExitCa = 0;
        public long deepSleepExitTime = 0;
    }

    /*
     * Alarm for night
     */
    private void startNightClockTimer() {
        Calendar time = Calendar.getInstance();
        long now = time.getTimeInMillis();
        // A BEGIN_TIME of 0 means the default of 23, so midnight cannot be chosen as a start hour.
        if (mSleepState.BEGIN_TIME == 0)
            time.set(Calendar.HOUR_OF_DAY, 23);
        else
            time.set(Calendar.HOUR_OF_DAY, mSleepState.BEGIN_TIME);
        time.set(Calendar.MILLISECOND, 0);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MINUTE, 0);
        Intent intent = new Intent("com.miui.powerkeeper.enter_night");
        long delay = time.getTimeInMillis() - now;
        // Rolls a start hour that has already passed today to tomorrow. For example, at 23:30 with
        // start hour 23 the target is 23:00 today, so delay is -30 min and becomes 23 h 30 min.
        if (delay < 0) delay += 24 * 3600 * 1000;
        if (delay < 0) {
            logWithsLocal("startNightClockTimer error negative interval=" + delay);
            return;
        }
        logWithsLocal("startNightClockTimer");
        intent.setPackage(mContext.getPackageName());
        // Same action, package and request code 0 each call, so the new alarm replaces any earlier
        // one instead of stacking.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                mContext, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        long ts = System.currentTimeMillis() + delay;
        // RTC rather than RTC_WAKEUP does not wake a sleeping device; the broadcast arrives at the
        // next wake after the target time.
        am.setExactAndAllowWhileIdle(AlarmManager.RTC, ts, pendingIntent);
    }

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
     * Restores pickup wakeup from bit 128 of the saved state. Bluetooth is turned off only when
     * bit 1024 was set, a device is connected, the pen is connected without the keyboard, and
     * mPenHallStatus is 0.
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
        // Computed once, before the adapter may be switched off below, so the log line and the
        // clearAllApp check both use the connection state from before the disable.
        boolean isBtConnected = isBlueToothConnected(mContext);
        if (s.getPreviousEnable(1024) && isBtConnected) {
            BluetoothAdapter adapter = ((BluetoothManager) mContext.getSystemService(
                    Context.BLUETOOTH_SERVICE)).getAdapter();
            if (getPenOrKeyboardConnectStatus("pen") && !getPenOrKeyboardConnectStatus("keyboard")
                    && mPenHallStatus == 0) {
                logWithsLocal("pen setBluetoothEnabled false");
                // The setting is written before the adapter is disabled, so readers of
                // bluetooth_on see off from then on.
                Settings.Secure.putInt(mContext.getContentResolver(),
                        "bluetooth_on", 0);
                adapter.disable();
            }
        }

        if (mIsSupportDeadSleep) {
            sendDeadSleepControl(1);
        }
        Log.i("power.sleep.pad", "deep sleep check  mNetCheck=" + mNetCheck + "   hasAlarm=" + isAlarmSet() + "   isBTConnected=" + isBtConnected + "  mIsEnhanceSleep=" + mIsEnhanceSleep);

        // Apps are cleared only when enhanced sleep is on and there is no net check, no alarm set
        // and no Bluetooth connection.
        if (mIsEnhanceSleep && !mNetCheck && !isAlarmSet() && !isBtConnected) {
            clearAllApp();
        }
    }

    static boolean cancelCheckStationaryAlarmFor(PadSleepModeController controller, int reason) {
        return controller.cancelCheckStationaryAlarm(reason);
    }

    /**
     * Leaves the current sleep slot according to its state (2 monitoring, 3 asleep, 5 deep sleep);
     * in other states only reasons 64, 128 and 32 do anything. mNetCheck is cleared in every case.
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
                log = cancelScreenOffAlarm(reason);
                // Keeps log true if either alarm was actually cancelled.
                log = cancelCheckStationaryAlarm(reason) ? true : log;
                unregisterLightSensor();
                WhetstoneActivityManager.sleepModeUnregisterGpsCallback();
                // While charging, the failure is recorded as 2 instead of the given reason.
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

            // A cloud switch-off of deep sleep only cancels the pending deep-sleep entry; a plain
            // asleep state (3) is kept.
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
                // Adds battery percent used during this sleep. For example, 80 at entry and 74 now
                // adds 6. The entry level is zeroed so a repeated exit cannot count it twice.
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
            // For reason 32768, the 3 s timeout and the runnable posted below both release the
            // lock. The runnable checks isHeld so whichever fires second does nothing.
            if (reason == 32768) {
                pen_lock.acquire(3 * 1000L);
            }

            restoreSleepConfig(mSleepState);
            // Runs after the slot was set to 4 and before the index moves, so the persisted state
            // is awake.
            writeToDb(mSleepState);
            if (mCheckSleepPower != null) mCheckSleepPower.cancelCheckPowerAlarm();

            // Advancing past MAX_SLEEP_TIMES - 1 would index beyond the per-sleep arrays, so at
            // the limit the index stays put and everything is torn down with 33554432.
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
                    // The next slot starts in_night (1) while any user, cloud or foreign
                    // SIM/network block applies; otherwise it starts monitoring (2).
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
            if (mDeepSleepData != null) {
                mDeepSleepData.deepSleepExitTime = SystemClock.elapsedRealtime();
                mDeepSleepData.deepSleepExitCa = BSHelper.getCurrentBatteryCap();
                mSetData.add(mDeepSleepData);
                uploadDeepSleepData();
            }
        } else {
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
     * Cleanup grows with the reason. Every reason cancels the screen-off and stationary alarms and
     * the light sensor. The listed reasons also drop the stationary receiver. All of them except
     * 16 drop the deep receiver and device-state listening. 262144, used by dispose, also removes
     * the day/night clock and the wake-request receiver.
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
            // Reason 16 keeps the deep-stationary receiver and device-state listening registered.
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
     * Nulls the listener even when no sensor was held; a repeat call returns early.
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

    /**
     * Each unregister helper is a no-op when nothing is registered and nulls the field afterwards,
     * so it can be called repeatedly and dump stays accurate.
     */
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
        mContext.getContentResolverForUser(UserHandle.SYSTEM).
                unregisterContentObserver(mSleepSwitchObserver);
        mSleepSwitchObserver = null;
    }

    private void uploadDeadSleepData() {
        String shipMode = SystemProperties.get("persist.sys.battery.shipmode", "0");
        TrackerManager manager = TrackerManager.getInstance(mContext);
        Slog.d("power.sleep.pad", " uploadDeadSleepData shipmode = " + shipMode + " manager=" + manager);
        if (manager != null) {
            // Tracks only when the ship-mode property is "1", ignoring case; if the property is
            // unset it is read as "0" and nothing is tracked.
            boolean ret = shipMode != null && (shipMode.equalsIgnoreCase("1"));
            if (ret) {
                manager.track(3, "record_shipmode_data",
                        shipMode);
            }
        }
    }

    private void uploadDeepSleepData() {
        JSONObject json = convertToJson();
        // On a null JSON nothing is tracked and the collected data is not reset.
        if (json == null) {
            logWithsLocal("json null error");
            return;
        }
        TrackerManager.getInstance(mContext).track(3, "record_deep_sleep_data", json);
        // This reads the slot after tryToQuitSleep has advanced the index. The data is kept only
        // if that slot is asleep (3) or deep sleep (5); otherwise it is reset after tracking.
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

    @Override
    public void dispose() {
        unregisterAll(262144);
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("dump of PadSleepModeController:");
        mLocalLog.dump(fd, pw, args);
        pw.println("SleepState=" + mSleepState);
        pw.println(KEY_SLEEP_REBOOT_TIME + "=" + SimpleSettings.Misc.getString(mContext, KEY_SLEEP_REBOOT_TIME, ""));
        // Lists registrations still held, to spot ones left behind after teardown.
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

    public boolean isBlueToothConnected(Context context) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(
                Context.BLUETOOTH_SERVICE);
        // Connecting devices count as connected, as well as connected ones.
        int[] connectStates = new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING};
        List<BluetoothDevice> gattServerDevices = bluetoothManager.getDevicesMatchingConnectionStates(
                BluetoothProfile.GATT_SERVER, connectStates);
        List<BluetoothDevice> gattDevices = bluetoothManager.getDevicesMatchingConnectionStates(
                BluetoothProfile.GATT, new int[]{BluetoothProfile.STATE_CONNECTED, BluetoothProfile.STATE_CONNECTING});
        // Uses the larger of the two GATT lists, not their sum.
        int leDeviceCount = Math.max(gattServerDevices.size(), gattDevices.size());
        // Bonded and LE devices count only while the adapter is enabled; an OPP transfer counts
        // regardless.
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

    @Override
    public boolean isInSleep() {
        // Reads the shared instance, not this one; true only for asleep (3), not for deep sleep
        // (5).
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
    public void registerSleepListener(PowerKeeperInterface.SleepListener listener) {
        if (listener != null) {
            // Null listeners are ignored; the same listener added twice is kept twice.
            listeners.add(listener);
        }
    }

    public void setSleepModeStatus(Context context, boolean enable) {
        String hideMode = getHideMode(context);
        // Without a current hide mode, nothing is changed or stored.
        if (TextUtils.isEmpty(hideMode)) {
            Log.e("power.sleep.pad", "hide mode status null");
            return;
        }
        if (enable) {
            setHideMode(context, "sleep");
            // Stores the mode in use before sleep so disabling can restore it.
            mSleepState.oldFeatureStatus = hideMode;
            writeToDb(mSleepState);
        } else {
            String oldFeatureStatus = mSleepState.oldFeatureStatus;
            // Marks the stored mode as sleep and persists it before the old mode is applied.
            mSleepState.oldFeatureStatus = "sleep";
            writeToDb(mSleepState);
            setHideMode(context, oldFeatureStatus);
        }
    }
}
