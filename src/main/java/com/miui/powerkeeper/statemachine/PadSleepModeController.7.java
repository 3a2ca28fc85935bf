package com.miui.powerkeeper.statemachine;

import android.annotation.NonNull;
import android.net.wifi.SoftApInfo;
import android.net.wifi.WifiClient;
import android.net.wifi.WifiManager;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerExecutor;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.util.Log;
import android.util.Slog;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Utils;
import com.miui.whetstone.WhetstoneActivityManager;
import java.util.Calendar;
import java.util.List;

// Drives the pad sleep mode state machine: the handler reacts to screen, charging, power key,
// sensor, Wi-Fi AP, GPS and timer events and moves the sleep state between day, asleep and deep sleep.
public class PadSleepModeController extends SleepModeControllerNew {

    /**
     * Keeps only the hotspot client count, held in a static field shared by all instances. The
     * count is 0 when no clients are connected.
     */
    private static class HotsSpotSoftApCallback implements WifiManager.SoftApCallback {
        @Override
        public void onConnectedClientsChanged(@NonNull SoftApInfo softApInfo, @NonNull List<WifiClient> clients) {
            PadSleepModeController.setNumConnectedDevices(clients.size());
        }
    }

    private class SleepHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            if (PadSleepModeController.isDbgSleep()) {
                Slog.d("power.sleep.pad", "type = " + msg.what + " arg1 = " + msg.arg1);
            }
            switch (msg.what) {
                case -8: {
                    // charging state changed
                    AsyncResult obj = (AsyncResult) msg.obj;
                    // The charging flag comes from the AsyncResult result, which is expected to be
                    // a Boolean.
                    PadSleepModeController.getSleepState(PadSleepModeController.this).isCharging = (Boolean) obj.result;
                    logWithsLocal("is charging state " + PadSleepModeController.getSleepState(PadSleepModeController.this).isCharging);
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).isCharging) {
                        PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime = (int) (SystemClock.elapsedRealtime() / 1000);
                        int state = PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index];
                        // Plugging in ends sleep from states 2, 3 and 5 with quit reason 2.
                        // Outside these states only the charge start time is recorded.
                        if (state == 2 || state == 3 || state == 5) {
                            PadSleepModeController.callTryToQuitSleep(PadSleepModeController.this, 2);
                        }
                    } else if (PadSleepModeController.checkTimeToSleep(PadSleepModeController.this)) {
                        if (PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime != 0) {
                            // chargingTime 0 means no charge session is being tracked. Plugged in
                            // at 1000 s and unplugged at 4600 s adds 3600 to the total. This total
                            // only grows when unplugging inside the sleep window or when day is
                            // entered.
                            PadSleepModeController.getSleepState(PadSleepModeController.this).chargedTotalDuration += (int) (SystemClock.elapsedRealtime() / 1000) - PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime;
                            PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime = 0;
                        }
                        // When unplugged in the sleep window while in state 2, the screen-off
                        // alarm is armed again, because it is only set when not charging.
                        if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 2) {
                            PadSleepModeController.callSetScreenOffAlarm(PadSleepModeController.this, 2097152, PadSleepModeController.getScreenOffDelays()[PadSleepModeController.getScreenOffDelayIndex(PadSleepModeController.this)]);
                        }
                    }
                    return;
                }
                case -7:
                    PadSleepModeController.getSleepState(PadSleepModeController.this).isScreenOn = true;
                    PadSleepModeController.callTryToQuitSleep(PadSleepModeController.this, 8);
                    return;
                case -6: {
                    // power key
                    int state = PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index];
                    // The power key only ends sleep from states other than 0, 1, 2 and 4, such as
                    // asleep (3) or deep sleep (5).
                    if (state != 4 && state != 2 && state != 1 && state != 0) {
                        PadSleepModeController.callTryToQuitSleep(PadSleepModeController.this, 1);
                    } else if (PadSleepModeController.isDbgSleep()) {
                        Slog.d("power.sleep.pad", "Ignore power key event for not in sleep");
                    }
                    return;
                }
                case -5:
                    // screen off
                    PadSleepModeController.handleScreenOffFor(PadSleepModeController.this);
                    // Screen-off bookkeeping always runs, but isScreenOn is only cleared inside
                    // the sleep window. While charging, no screen-off alarm is armed.
                    if (PadSleepModeController.checkTimeToSleep(PadSleepModeController.this)) {
                        if (PadSleepModeController.isDbgSleep()) {
                            Slog.d("power.sleep.pad", "screen off amdStopTime = " + PadSleepModeController.getSleepState(PadSleepModeController.this).amdStopTime);
                        }
                        PadSleepModeController.getSleepState(PadSleepModeController.this).isScreenOn = false;
                        if (!PadSleepModeController.getSleepState(PadSleepModeController.this).isCharging) {
                            PadSleepModeController.callSetScreenOffAlarm(PadSleepModeController.this, 524288, PadSleepModeController.getScreenOffDelays()[PadSleepModeController.getScreenOffDelayIndex(PadSleepModeController.this)]);
                        }
                    }
                    return;
                case -4:
                    // screen on
                    if (PadSleepModeController.isDbgSleep()) {
                        Slog.d("power.sleep.pad", "screen on");
                    }
                    // The Wi-Fi manager and hotspot callback are set and cleared together, so both
                    // must be non-null before unregistering. Both are nulled afterwards so a later
                    // unregister is skipped.
                    if (!(PadSleepModeController.getWifiManager(PadSleepModeController.this) == null || PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this) == null)) {
                        PadSleepModeController.getWifiManager(PadSleepModeController.this).unregisterSoftApCallback(PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this));
                        PadSleepModeController.setWifiManager(PadSleepModeController.this, null);
                        PadSleepModeController.setHotsSpotSoftApCallback(PadSleepModeController.this, null);
                    }
                    PadSleepModeController.getSleepState(PadSleepModeController.this).isScreenOn = true;
                    PadSleepModeController.handleScreenOnFor(PadSleepModeController.this);
                    PadSleepModeController.callTryToQuitSleep(PadSleepModeController.this, 4);
                    return;
                case 6:
                    // Thresholds are reset before the region gate, so they are refreshed even when
                    // the gate stops sleep mode here.
                    SleepState.resetThresholds(PadSleepModeController.getSleepState(PadSleepModeController.this));
                    // On international builds, sleep mode continues only when mod_device contains
                    // "_in_" and the region check for "IN" passes. Otherwise this returns without
                    // starting either clock timer.
                    if (miui.os.Build.IS_INTERNATIONAL_BUILD) {
                        if (!SystemProperties.get("ro.product.mod_device", "").contains("_in_")) {
                            logWithsLocal("quit for region by intertional devices");
                            return;
                        } else if (!callIsCheckRegion(PadSleepModeController.this, "IN")) {
                            logWithsLocal("quit for region");
                            return;
                        }
                    }
                    if (PadSleepModeController.checkTimeToSleep(PadSleepModeController.this)) {
                        // Inside the sleep window this starts a night: state 1, night start in
                        // seconds of uptime, and power consumed so far. The day clock timer then
                        // triggers the day transition.
                        PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = 1;
                        PadSleepModeController.getSleepState(PadSleepModeController.this).nightTime = (int) (SystemClock.elapsedRealtime() / 1000);
                        Calendar time = Calendar.getInstance();
                        time.set(13, 0);
                        time.set(12, 0);
                        time.set(11, 0);
                        // Calendar fields 13, 12 and 11 are SECOND, MINUTE and HOUR_OF_DAY, so the
                        // result is seconds since local midnight. At 23:30:00 it is 84600.
                        PadSleepModeController.getSleepState(PadSleepModeController.this).nightTimeOffset = (int) ((System.currentTimeMillis() - time.getTimeInMillis()) / 1000);
                        PadSleepModeController.getSleepState(PadSleepModeController.this).nightPowerConsumed = Utils.getScreenOffPowerConsumed();
                        PadSleepModeController.checkChineseUserFor(PadSleepModeController.this);
                        PadSleepModeController.callRegisterSleepSwitchObserver(PadSleepModeController.this);
                        PadSleepModeController.callStartListenDeviceStateIfNeeded(PadSleepModeController.this, msg.arg1);
                        PadSleepModeController.callStartDayClockTimer(PadSleepModeController.this);
                        // A CheckSleepPower is only created when the sleep_reboot setting is on.
                        // Both branches end here.
                        if (SimpleSettings.Misc.getBoolean(PadSleepModeController.getContext(PadSleepModeController.this), "sleep_reboot", false)) {
                            PadSleepModeController.setCheckSleepPower(PadSleepModeController.this, new CheckSleepPower());
                            return;
                        }
                        return;
                    }
                    logWithsLocal("state in day");
                    // Outside the sleep window, deep-sleep device listening is started only when
                    // the cloud switch enables it. The night clock timer is always rearmed.
                    if (PadSleepModeController.callIsDeepSleepModeCloudEnabled(PadSleepModeController.this)) {
                        PadSleepModeController.this.startListenDeviceState();
                        PadSleepModeController.callRegisterDeepCheckStationaryReceiver(PadSleepModeController.this);
                    }
                    PadSleepModeController.callStartNightClockTimer(PadSleepModeController.this);
                    return;
                case 7: {
                    PadSleepModeController.getSleepState(PadSleepModeController.this).dayTime = (int) (SystemClock.elapsedRealtime() / 1000);
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime != 0) {
                        PadSleepModeController.getSleepState(PadSleepModeController.this).chargedTotalDuration += PadSleepModeController.getSleepState(PadSleepModeController.this).dayTime - PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime;
                        PadSleepModeController.getSleepState(PadSleepModeController.this).chargingTime = 0;
                    }
                    PadSleepModeController.getSleepState(PadSleepModeController.this).dayPowerConsumed = Utils.getScreenOffPowerConsumed();
                    // needRestore has to be read before the state is overwritten below. After 3
                    // becomes 4, nothing else records that the sleep config was applied and must
                    // be restored.
                    boolean needRestore = PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 3;
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 3) {
                        PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = 4;
                        if (PadSleepModeController.getSleepState(PadSleepModeController.this).sleepBatteryLevel > 0) {
                            // Skipped when no level was captured. A level of 80 at sleep and 72 at
                            // wake adds 8.
                            PadSleepModeController.getSleepState(PadSleepModeController.this).sleepTotalConsumeBattery += PadSleepModeController.getSleepState(PadSleepModeController.this).sleepBatteryLevel - Utils.getCurBatteryLevel(PadSleepModeController.getContext(PadSleepModeController.this));
                        }
                        PadSleepModeController.getSleepState(PadSleepModeController.this).wakeTime[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = PadSleepModeController.getSleepState(PadSleepModeController.this).dayTime;
                    }
                    logWithsLocal("ACTION_ENTER_DAY mSleepState=" + PadSleepModeController.getSleepState(PadSleepModeController.this));
                    // Statistics are uploaded only when the night did not stay in state 0.
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] != 0) {
                        PadSleepModeController.callUploadSleepStatistic(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                    }
                    if (needRestore) {
                        PadSleepModeController.callRestoreSleepConfig(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                    }
                    // The state is written after the restore, and the listeners are then
                    // unregistered with reason 16. The power checker is disposed and cleared so
                    // the next night starts without one.
                    PadSleepModeController.writeSleepState(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                    PadSleepModeController.callUnregisterAll(PadSleepModeController.this, 16);
                    if (PadSleepModeController.getCheckSleepPower(PadSleepModeController.this) != null) {
                        PadSleepModeController.getCheckSleepPower(PadSleepModeController.this).dispose();
                        PadSleepModeController.setCheckSleepPower(PadSleepModeController.this, null);
                    }
                    // Rearms the timer for the next night, closing the day and night cycle.
                    PadSleepModeController.callStartNightClockTimer(PadSleepModeController.this);
                    return;
                }
                case 8: {
                    // The hotspot callback is registered whatever the reason below, so a connected
                    // client can block the later stationary check.
                    PadSleepModeController.setWifiManager(PadSleepModeController.this, (WifiManager) PadSleepModeController.getContext(PadSleepModeController.this).getSystemService("wifi"));
                    PadSleepModeController.setHotsSpotSoftApCallback(PadSleepModeController.this, new HotsSpotSoftApCallback());
                    // The executor wraps the looper of the thread running handleMessage, so
                    // client-count updates arrive on this handler's thread, the same thread that
                    // reads the count in the stationary checks.
                    PadSleepModeController.getWifiManager(PadSleepModeController.this).registerSoftApCallback(new HandlerExecutor(new Handler(Looper.myLooper())), PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this));
                    int reason = 0;
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).isCharging) {
                        reason = 2;
                    } else if (PadSleepModeController.getSleepState(PadSleepModeController.this).isScreenOn) {
                        reason = 4;
                    }
                    logWithsLocal("onReceive ACTION_SCREEN_OFF_TIMEOUT reason=" + PadSleepModeController.callReasonToString(PadSleepModeController.this, reason));
                    // Reason 0 means not charging and screen off. The light sensor, GPS callback
                    // and stationary alarm start the asleep check that arrives as message 9.
                    if (reason == 0) {
                        PadSleepModeController.callRegisterLightSensor(PadSleepModeController.this);
                        WhetstoneActivityManager.sleepModeRegisterGpsCallback();
                        PadSleepModeController.callResetCheckStationaryAlarm(PadSleepModeController.this, 4194304);
                        return;
                    }
                    // A failed attempt records its reason for this night's slot and reports it,
                    // without arming the stationary alarm.
                    PadSleepModeController.getSleepState(PadSleepModeController.this).failedReason[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = reason;
                    PadSleepModeController.callNotifySleepState(PadSleepModeController.this, 1, PadSleepModeController.callReasonToString(PadSleepModeController.this, reason));
                    return;
                }
                case 9: {
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 3) {
                        logWithsLocal("ERROR already in asleep");
                        return;
                    }
                    // A repeat check in deep sleep only repeats the cleanup from entering sleep,
                    // so alarms and sensors armed since then are stopped again.
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 5) {
                        logWithsLocal("ERROR already in deep sleep");
                        PadSleepModeController.callResetScreenOffAlarmFor(PadSleepModeController.this, 8388608);
                        PadSleepModeController.cancelStationaryAlarmFor(PadSleepModeController.this, 8388608);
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
                    // Each check counts as stationary only when more than
                    // STATIONARY_TIME_THRESHOLD seconds have passed since its last event. With a
                    // threshold of 1800, an amdStopTime of 1000 and now at 2900, the gap is 1900,
                    // so motion counts as stationary. GPS also needs no package reported, and
                    // light needs lux at or below LIGHT_LUX_THRESHOLD.
                    boolean isMotionStationary = now - PadSleepModeController.getSleepState(PadSleepModeController.this).amdStopTime > PadSleepModeController.getSleepState(PadSleepModeController.this).STATIONARY_TIME_THRESHOLD;
                    PadSleepModeController.setGpsPkg(PadSleepModeController.this, WhetstoneActivityManager.getGpsPkg());
                    PadSleepModeController.this.updateSleepStateGpsStopTime(WhetstoneActivityManager.getSleepStateGpsStopTime());
                    logWithsLocal("gps is running mGpsPkg =" + PadSleepModeController.getGpsPkg(PadSleepModeController.this) + " gpsStopTime=" + PadSleepModeController.getSleepState(PadSleepModeController.this).gpsStopTime + " interval=" + (now - PadSleepModeController.getSleepState(PadSleepModeController.this).gpsStopTime));
                    boolean isGpsStationary = PadSleepModeController.getGpsPkg(PadSleepModeController.this) == null && now - PadSleepModeController.getSleepState(PadSleepModeController.this).gpsStopTime > PadSleepModeController.getSleepState(PadSleepModeController.this).STATIONARY_TIME_THRESHOLD;
                    boolean isLightStationary = PadSleepModeController.getSleepState(PadSleepModeController.this).lightLux <= PadSleepModeController.getSleepState(PadSleepModeController.this).LIGHT_LUX_THRESHOLD && now - PadSleepModeController.getSleepState(PadSleepModeController.this).lightTime > PadSleepModeController.getSleepState(PadSleepModeController.this).STATIONARY_TIME_THRESHOLD;
                    if (PadSleepModeController.isDbgSleep()) {
                        Log.d("power.sleep.pad", "mNumConnectedDevices -> " + PadSleepModeController.getNumConnectedDevices());
                    }
                    boolean isHotspotClientConnected = PadSleepModeController.getNumConnectedDevices() > 0;
                    boolean isMediaRunning = PadSleepModeController.callIsAudioActiveWhenScreenOff(PadSleepModeController.this, PadSleepModeController.getContext(PadSleepModeController.this));
                    // Charging overrides every other check, and reason is then exactly 2.
                    // Otherwise each failed check ORs in its own bit: 1024 motion, 0x800 GPS,
                    // 0x1000 hotspot client, 4 screen on, 256 light, 0x80000000 media. Moving with
                    // the screen on gives 1028.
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
                            // This bit sets the sign bit, so reason and the stored failedReason
                            // become negative. The reason == 0 test and the bit tests still work.
                            reason |= 0x80000000;
                        }
                    }
                    if (reason == 0) {
                        // A backup or restore blocks sleep even when every check passes. It is
                        // recorded as reason 512, and the controller unregisters and reports
                        // failure instead of sleeping.
                        if (PadSleepModeController.callIsBackupAndRestore(PadSleepModeController.this)) {
                            PadSleepModeController.getSleepState(PadSleepModeController.this).failedReason[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = 512;
                            logWithsLocal("failedReason=" + PadSleepModeController.callReasonToString(PadSleepModeController.this, 512));
                            PadSleepModeController.callUnregisterAll(PadSleepModeController.this, 512);
                            PadSleepModeController.callNotifySleepState(PadSleepModeController.this, 1, PadSleepModeController.callReasonToString(PadSleepModeController.this, 512));
                            return;
                        }
                        // Sleep time and the battery level are recorded before the sleep config is
                        // applied. Entering day subtracts the level at wake from this one.
                        PadSleepModeController.getSleepState(PadSleepModeController.this).sleepTime[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = (int) (SystemClock.elapsedRealtime() / 1000);
                        PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = 3;
                        PadSleepModeController.getSleepState(PadSleepModeController.this).sleepBatteryLevel = Utils.getCurBatteryLevel(PadSleepModeController.getContext(PadSleepModeController.this));
                        PadSleepModeController.applySleepConfigFor(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                        // Once asleep, hotspot clients are no longer watched. The callback is
                        // removed, and both fields are cleared so screen-on does not unregister
                        // twice.
                        if (!(PadSleepModeController.getWifiManager(PadSleepModeController.this) == null || PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this) == null)) {
                            PadSleepModeController.getWifiManager(PadSleepModeController.this).unregisterSoftApCallback(PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this));
                            PadSleepModeController.setWifiManager(PadSleepModeController.this, null);
                            PadSleepModeController.setHotsSpotSoftApCallback(PadSleepModeController.this, null);
                        }
                        PadSleepModeController.callResetScreenOffAlarmFor(PadSleepModeController.this, 8388608);
                        PadSleepModeController.cancelStationaryAlarmFor(PadSleepModeController.this, 8388608);
                        PadSleepModeController.callUnregisterLightSensor(PadSleepModeController.this);
                        WhetstoneActivityManager.sleepModeUnregisterGpsCallback();
                        if (PadSleepModeController.getCheckSleepPower(PadSleepModeController.this) != null) {
                            PadSleepModeController.getCheckSleepPower(PadSleepModeController.this).resetCheckPowerAlarm();
                            return;
                        }
                        return;
                    }
                    String lightAlarmInfo = "";
                    // Lux and its time are logged only when light was one of the failure bits.
                    if ((reason & 256) != 0) {
                        lightAlarmInfo = " light=" + PadSleepModeController.getSleepState(PadSleepModeController.this).lightLux + " time=" + PadSleepModeController.getSleepState(PadSleepModeController.this).lightTime;
                    }
                    logWithsLocal("failedReason=" + PadSleepModeController.callReasonToString(PadSleepModeController.this, reason) + lightAlarmInfo);
                    PadSleepModeController.getSleepState(PadSleepModeController.this).failedReason[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = reason;
                    // A failed check rearms the stationary alarm with the failure bits, so the
                    // check repeats later.
                    PadSleepModeController.callResetCheckStationaryAlarm(PadSleepModeController.this, reason);
                    PadSleepModeController.callNotifySleepState(PadSleepModeController.this, 1, PadSleepModeController.callReasonToString(PadSleepModeController.this, reason));
                    return;
                }
                case 10:
                    PadSleepModeController.callTryToQuitSleep(PadSleepModeController.this, 32);
                    return;
                case 11: {
                    PowerManager pm = (PowerManager) PadSleepModeController.getContext(PadSleepModeController.this).getSystemService("power");
                    PowerManager.WakeLock wl = pm.newWakeLock(1, "padSleepMode:sleep_gps");
                    wl.acquire(200);
                    // When closing GPS reports true, the Wi-Fi AP is closed 2 s later by message
                    // 12 under its own wake lock. Otherwise it is closed right away.
                    if (PadSleepModeController.closeGpsFor(PadSleepModeController.this)) {
                        sendEmptyMessageDelayed(12, 2000);
                    } else {
                        PadSleepModeController.closeWifiApFor(PadSleepModeController.this);
                    }
                    // The wake lock times out after 200 ms. Releasing a reference-counted lock
                    // that is no longer held throws, so release only while it is still held.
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
                case 13:
                    logWithsLocal("onReceive ACTION_AMD_SENSOR_TIMEOUT_DEEP");
                    // The deep check is not armed again while already in deep sleep.
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 5) {
                        logWithsLocal("already in deep sleep");
                        return;
                    }
                    // The hotspot callback and GPS callback are registered again so the deep
                    // stationary check sees current client and GPS state.
                    PadSleepModeController.setWifiManager(PadSleepModeController.this, (WifiManager) PadSleepModeController.getContext(PadSleepModeController.this).getSystemService("wifi"));
                    PadSleepModeController.setHotsSpotSoftApCallback(PadSleepModeController.this, new HotsSpotSoftApCallback());
                    PadSleepModeController.getWifiManager(PadSleepModeController.this).registerSoftApCallback(new HandlerExecutor(new Handler(Looper.myLooper())), PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this));
                    WhetstoneActivityManager.sleepModeRegisterGpsCallback();
                    PadSleepModeController.callResetDeepCheckStationaryAlarm(PadSleepModeController.this, 8192);
                    return;
                case 14:
                    if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 5) {
                        logWithsLocal("ERROR already in deep_asleep");
                        return;
                    } else if (!Utils.isSleepModeEnabled(PadSleepModeController.getContext(PadSleepModeController.this)) || !PadSleepModeController.callIsDeepSleepModeCloudEnabled(PadSleepModeController.this)) {
                        logWithsLocal("user or could close");
                        return;
                    } else if (PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] == 3) {
                        logWithsLocal("change from asleep to deep_asleep");
                        // From asleep, deep sleep is entered without rechecking stationarity. The
                        // power-save policy is switched, and the deep alarms, stationary receiver,
                        // clock timer and day/night receiver are all cancelled.
                        PadSleepModeController.getSleepState(PadSleepModeController.this).state[PadSleepModeController.getSleepState(PadSleepModeController.this).index] = 5;
                        PadSleepModeController.callSwitchDifferentPowerSavePolicy(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                        PadSleepModeController.cancelAmdSensorAlarmEnterDeepFor(PadSleepModeController.this, 67108864);
                        PadSleepModeController.cancelDeepSleepStationaryAlarmFor(PadSleepModeController.this, 67108864);
                        PadSleepModeController.callUnregisterDeepCheckStationaryReceiver(PadSleepModeController.this);
                        PadSleepModeController.cancelClockTimerFor(PadSleepModeController.this);
                        PadSleepModeController.callUnregisterDayNightClockReceiver(PadSleepModeController.this);
                        // Deep-sleep data may be absent, and the entry time and battery capacity
                        // are recorded only when it is present.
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
                        // Unlike the asleep check, the motion stop time here comes from the
                        // controller and is divided by 1000 to match now, which is in seconds.
                        // Charging and screen state come from PowerKeeperManager, not from
                        // mSleepState, and light is not checked at all.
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
                        // As in the asleep check, backup or restore blocks deep sleep with reason
                        // 512. Here no failure is notified.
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
                            // Entering deep sleep directly applies both the sleep config and the
                            // deep policy, then stops every alarm and receiver that could trigger
                            // another check.
                            PadSleepModeController.applySleepConfigFor(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                            PadSleepModeController.callSwitchDifferentPowerSavePolicy(PadSleepModeController.this, PadSleepModeController.getSleepState(PadSleepModeController.this));
                            if (!(PadSleepModeController.getWifiManager(PadSleepModeController.this) == null || PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this) == null)) {
                                PadSleepModeController.getWifiManager(PadSleepModeController.this).unregisterSoftApCallback(PadSleepModeController.getHotsSpotSoftApCallback(PadSleepModeController.this));
                                PadSleepModeController.setWifiManager(PadSleepModeController.this, null);
                                PadSleepModeController.setHotsSpotSoftApCallback(PadSleepModeController.this, null);
                            }
                            PadSleepModeController.cancelAmdSensorAlarmEnterDeepFor(PadSleepModeController.this, 67108864);
                            PadSleepModeController.cancelDeepSleepStationaryAlarmFor(PadSleepModeController.this, 67108864);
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
                        // A failed deep check only rearms the deep stationary alarm with the
                        // failure bits. Nothing is notified.
                        PadSleepModeController.callResetDeepCheckStationaryAlarm(PadSleepModeController.this, reason);
                        return;
                    }
                case 15:
                    StringBuilder stringBuilder2 = new StringBuilder();
                    stringBuilder2.append("amd sensor change mAmdStopTime = ");
                    stringBuilder2.append(PadSleepModeController.getAmdStopTime(PadSleepModeController.this));
                    logWithsLocal(stringBuilder2.toString());
                    // Each motion change restarts the deep-entry alarm with PAD_STAND_TIME, so
                    // deep sleep needs that long without motion. While charging, or when either
                    // switch is off, no alarm is set.
                    if (!PowerKeeperManager.getInstance().isCharging() && Utils.isSleepModeEnabled(PadSleepModeController.getContext(PadSleepModeController.this)) && PadSleepModeController.callIsDeepSleepModeCloudEnabled(PadSleepModeController.this)) {
                        PadSleepModeController.callResetAmdSensorAlarmEnterDeep(PadSleepModeController.this, 16384, PadSleepModeController.getSleepState(PadSleepModeController.this).PAD_STAND_TIME);
                        return;
                    }
                    return;
                case 16:
                    PadSleepModeController.callTryToQuitSleep(PadSleepModeController.this, 32768);
                    return;
                default:
                    return;
            }
        }
    }

}
