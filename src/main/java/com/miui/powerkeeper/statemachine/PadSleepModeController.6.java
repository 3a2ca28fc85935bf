package com.miui.powerkeeper.statemachine;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.Slog;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.utils.Utils;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class PadSleepModeController extends SleepModeControllerNew {

    private static final boolean DBG_SLEEP;

    private SleepState mSleepState;

    private SleepHandler mHandler;
    private List<PowerKeeperInterface.SleepListener> listeners;

    public void startListenDeviceState() {
        EventsAggregator events = PowerKeeperManager.getInstance().getEventsAggregator();
        events.registerForPowerKeyPressed(mHandler, null);
        events.registerForScreenOn(mHandler, null);
        events.registerForScreenOff(mHandler, null);
        events.registerForUserPresent(mHandler, null);
        events.registerForCharging(mHandler);
    }

    /**
     * Unregisters the same five events that startListenDeviceState registers. Keep the two lists
     * matched.
     */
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
    public void unregisterSleepListener(PowerKeeperInterface.SleepListener listener) {
        // A null listener is ignored.
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    public void updateSleepStateGpsStopTime(int time) {
        Slog.d("power.sleep.pad", " updateSleepStateGpsStopTime = " + time);
        // This writes into the current SleepState. reset() sets it back to 0.
        mSleepState.gpsStopTime = time;
    }

    private class BluetoothStartReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                Calendar calendar = Calendar.getInstance();
                int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
                // The system service comes from the controller's context, not from the receiver's
                // context argument.
                BluetoothManager bluetoothManager = (BluetoothManager) getContext(PadSleepModeController.this)
                        .getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                boolean bluetoothState = bluetoothAdapter.isEnabled();
                if (isDbgSleep()) {
                    Log.d("power.sleep.pad", "bluetooth state is BluetoothAdapter.STATE_ON = " + bluetoothState);
                }
                // The setting defaults to 0 when absent, so the restriction stays off unless it is
                // set to exactly 1.
                int mode = Settings.Global.getInt(getContext(PadSleepModeController.this).getContentResolver(),
                        "enable_bluetooth_restricte", 0);
                boolean bluetoothRestored = getSleepState(PadSleepModeController.this)
                        .getPreviousEnable(getSleepState(PadSleepModeController.this).INDEX_BLUETOOTH_HALF);
                // The hour window wraps past midnight, so it covers 23:00 to 04:59. All four
                // conditions must hold: Bluetooth is on, the setting is exactly 1, and the half-on
                // bit was recorded as previously enabled.
                if ((hourOfDay >= 23 || hourOfDay < 5) && (bluetoothState == true) && (1 == mode) &&
                        bluetoothRestored
                ) {
                    callSendRestrictStateChanged(PadSleepModeController.this,
                            getContext(PadSleepModeController.this), 12, 10, true);
                    if (isDbgSleep()) {
                        Log.d("power.sleep.pad", "the bt state is halfOn and hour of day = " + hourOfDay);
                    }
                    // The receiver unregisters itself after applying the restriction, so it acts
                    // at most once per registration.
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
         * Each index is a single bit, so indices can be ORed into the previous, restore and
         * restoreWarning masks.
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

        int previous = 0;

        int restore = 0;
        String oldFeatureStatus = "enhance";

        int previousNotification;
        int[] state;
        int[] sleepTime;
        int[] wakeTime;
        int[] failedReason;
        int[] quitReason;

        int restoreWarning;

        boolean isUserOff;
        boolean isCloudOff;
        boolean isDeepSleepCloudOff;
        int foreignSim;
        int foreignNet;

        int nightTime;

        int dayTime;
        int monitorTime;
        int amdStopTime;
        int gpsStopTime;
        int nightPowerConsumed = -1;
        int dayPowerConsumed = -1;
        int sleepBatteryLevel = 0;
        int sleepTotalConsumeBattery = 0;
        boolean isCharging;
        int chargingTime;
        int chargedTotalDuration;
        int nightTimeOffset;

        int index;

        int lightLux;
        int lightTime;
        boolean isScreenOn;

        int STATIONARY_TIME_THRESHOLD;
        int LIGHT_LUX_THRESHOLD;
        int MAX_SLEEP_TIMES;
        int BEGIN_TIME;
        int END_TIME;
        int PAD_STAND_TIME;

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
            // The cloud string holds up to five comma-separated fields, in this order: max sleep
            // times, stationary time, light lux, begin hour, end hour. An empty or unparsable
            // field leaves that value at its default.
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
                try {
                    // BEGIN_TIME is assigned before END_TIME is parsed. If only the end field
                    // fails, the new begin hour is kept alongside the default end hour.
                    BEGIN_TIME = Integer.parseInt(beginTimeStr, 10);
                    END_TIME = Integer.parseInt(endTimeStr, 10);
                } catch (NumberFormatException ex) {
                    if (isDbgSleep()) Slog.d("power.sleep.pad", "resetThreshold4 " + ex);
                }
            }

            // Debug time compression always forces the default. Otherwise only 1 to 10 sleep
            // attempts are accepted.
            if (isDbgCompressTime() || maxSleepTimes <= 0 || maxSleepTimes > 10) {
                maxSleepTimes = getDefaultSleepMaxTimes();
            }

            // Stationary thresholds outside 1 to 3600 fall back to the default, and debug time
            // compression always forces the default.
            if (isDbgCompressTime() || STATIONARY_TIME_THRESHOLD <= 0
                    || STATIONARY_TIME_THRESHOLD > 3600) {
                STATIONARY_TIME_THRESHOLD = getDefaultStationaryTimeThreshold();
            }
            // Lux values outside 1 to 400 fall back to 5.
            if (LIGHT_LUX_THRESHOLD <= 0 || LIGHT_LUX_THRESHOLD > 400) {
                LIGHT_LUX_THRESHOLD = 5;
            }
            // Begin hours from 9 to 20 are replaced by 23. Values of 21 and up, or below 9, pass
            // through unchanged.
            if (BEGIN_TIME < 21 && BEGIN_TIME >= 9) {
                BEGIN_TIME = 23;
            }
            // Only end hours above 9 are replaced. Negative values pass through.
            if (END_TIME > 9) {
                END_TIME = 7;
            }
            if (isDbgSleep()) {
                // MAX_SLEEP_TIMES still holds the previous size here. The value about to apply is
                // printed as newMaxSleepTimes.
                Slog.d("power.sleep.pad", "resetThreshold times=" + MAX_SLEEP_TIMES
                        + " stationary=" + STATIONARY_TIME_THRESHOLD
                        + " light=" + LIGHT_LUX_THRESHOLD
                        + " begin=" + BEGIN_TIME + " end=" + END_TIME
                        + " newMaxSleepTimes=" + maxSleepTimes);
            }

            // The per-attempt arrays are only reallocated when their size changes. On first
            // construction MAX_SLEEP_TIMES is 0, so any positive size allocates them.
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
            // reset() must follow the reallocation because it walks MAX_SLEEP_TIMES entries of
            // every array.
            reset();

            String deepSleepModeCloudValue;
            deepSleepModeCloudValue = CloudFunctionConfig.getFunctionParameters(
                    getContext(PadSleepModeController.this), "deep_sleep_mode_cloud", "");
            // The cloud value is a whole number of hours turned into milliseconds in int
            // arithmetic. For example, "8" gives 8 * 3600 * 1000 = 28,800,000. A missing or
            // non-numeric value becomes -1, which gives a negative result and falls back below.
            // 597 hours or more goes past the int range and wraps.
            SleepState.this.PAD_STAND_TIME =
                    Utils.toInt(deepSleepModeCloudValue, -1) * 3600 * 1000;
            if (SleepState.this.PAD_STAND_TIME <= 0) {
                SleepState.this.PAD_STAND_TIME = getCheckScreenOffDurationForDeepSleep();
                logWithsLocal("pad cloud invalid threshold");
            }
        }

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
                // Reasons start at 16, not 0, for every attempt slot.
                failedReason[i] = 16;
                quitReason[i] = 16;
            }
            return this;
        }

        /**
         * With a combined mask, this is true only when every bit in the mask is set.
         */
        boolean needRestore(int index) {
            return (restore & index) == index;
        }

        boolean getPreviousEnable(int index) {
            return (previous & index) == index;
        }

        /**
         * Recording a previous state also marks it for restore. setRestore changes only the
         * restore mask.
         */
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

        JSONObject toJson() {
            JSONObject sleepStates = new JSONObject();
            try {
                sleepStates.put("version", 2);
                String end = "";
                int sleepCount = 0;
                int sleepTotalDuration = 0;
                for (int i = 0; i < MAX_SLEEP_TIMES; i++) {
                    // Slot 0 keys carry no suffix ("state"). Later slots append their index
                    // ("state1", "state2").
                    if (i > 0) {
                        end = Integer.toString(i);
                    }
                    sleepStates.put("state" + end, state[i]);
                    sleepStates.put("failedReason" + end, failedReason[i]);
                    sleepStates.put("quitReason" + end, quitReason[i]);

                    // A clock is only reported when the night has started and the sample falls
                    // strictly after it. Otherwise -1 is stored.
                    if (sleepTime[i] > nightTime && nightTime > 0) {
                        // The time is taken as seconds since nightTime, shifted by nightTimeOffset
                        // and wrapped once at 86400. For example, if nightTimeOffset is 82800,
                        // nightTime is 1000 and sleepTime is 6400, then 5400 + 82800 = 88200,
                        // which wraps to 1800 and is stored as 30 minutes.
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
                    // Only attempts in state 4 count toward sleepCount and the total. getSleepTime
                    // adds -1 for such an entry lacking either timestamp.
                    if (state[i] == 4) {
                        sleepCount++;
                        sleepTotalDuration += getSleepTime(i);
                    }
                }

                // rejectReason is a bit mask: 1 user off, 2 cloud off, 4 foreign network, 8 one
                // foreign SIM, 0x10 two or more, 0x20 deep-sleep cloud off. The two SIM bits never
                // appear together.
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

                // The durations and timestamps below are stored in seconds and reported in
                // minutes.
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

        int getNightScreenOffConsumeBattery() {
            // Both readings start at -1 after reset(). The difference is only computed once both
            // have been recorded.
            if (dayPowerConsumed >= 0 && nightPowerConsumed >= 0) {
                return (dayPowerConsumed - nightPowerConsumed);
            }

            return -1;
        }

        int getSleepTime(int index) {
            int sleepTime = -1;
            // Returns -1 unless both timestamps for the slot are set.
            if (wakeTime[index] > 0 && SleepState.this.sleepTime[index] > 0) {
                sleepTime = wakeTime[index] - SleepState.this.sleepTime[index];
            }
            return sleepTime;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(2048);
            sb.append('{');
            sb.append("isUserOff=").append(isUserOff);
            sb.append(" foreignSim=").append(foreignSim);
            sb.append(" net=").append(foreignNet);
            // These fields are read from the controller's current SleepState rather than from this
            // instance.
            if (getSleepState(PadSleepModeController.this).nightTime <= 0) {
                sb.append(" nightDuration={-1, -1, 0}");
            } else {
                int dayTime;
                if (getSleepState(PadSleepModeController.this).dayTime <= 0) {
                    // While the night is still running, the current elapsed time in seconds stands
                    // in for dayTime.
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
                // A charge still in progress adds its time so far to the completed total.
                if (chargingTime > 0) {
                    chargedDuration += (dayTime - chargingTime);
                }
                // Seconds are shown as hours with one decimal, for example 27000 becomes "7.5h".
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

            // After resetThreshold the arrays all have length MAX_SLEEP_TIMES, so
            // failedReason.length bounds every array here.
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

    private class RequestWakeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent is ignored.
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("com.miui.powerkeeper_request_wake".equals(action)) {
                int code = intent.getIntExtra("reason", 0);
                logWithsLocal("receive ACTION_REQUEST_WAKE reason=" + code);
                // Only reason 1 posts message 10 to the handler. Other codes are logged and
                // ignored.
                if (code == 1) {
                    getHandler(PadSleepModeController.this).sendEmptyMessage(10);
                }
            }
        }
    }


    private class DeepSleepData {
        public double deepSleepEnterCa = 0;
        public long deepSleepEnterTime = 0;
        public double deepSleepExitCa = 0;
        public long deepSleepExitTime = 0;
    }

    private class SleepHandler extends Handler {

        public SleepHandler(Looper looper) {
            super(looper);
        }
    }
}
