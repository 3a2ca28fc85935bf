package com.miui.powerkeeper.statemachine;

import android.annotation.NonNull;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.net.wifi.SoftApInfo;
import android.net.wifi.WifiClient;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Slog;

import cloud.CloudConfigKeys;
import cloud.CloudObserver;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.CommonAdapter;
import com.miui.powerkeeper.utils.NetUtils;
import com.miui.powerkeeper.utils.PowerLog;
import com.miui.powerkeeper.utils.WifiApAdapter;
import java.util.Calendar;
import java.util.List;
import java.util.Set;

import miui.process.ProcessConfig;
import miui.process.ProcessManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class PadSleepModeController extends SleepModeControllerNew {
    private static final boolean DBG_SLEEP;
    PendingIntent mAmdSensorStopPiDeepSleep;
    private CheckSleepPower mCheckSleepPower;
    PendingIntent mCheckStationaryPi;
    PendingIntent mCheckStationaryPiDeepSleep;
    private CheckStationaryReceiver mCheckStationaryReceiver;
    private Context mContext;
    private DeepSleepData mDeepSleepData;
    private String mGpsPkg;
    private long mAmdStopTime;
    private int mPenHallStatus;
    private SleepHandler mHandler;
    private HotsSpotSoftApCallback mHotsSpotSoftApCallback;
    private List<PowerKeeperInterface.SleepModeListener> listeners;
    private Sensor mLightSensor;
    private boolean mNetCheck;
    private Set<DeepSleepData> mSetData;
    private SleepState mSleepState;

    private static class HotsSpotSoftApCallback implements WifiManager.SoftApCallback {
        @Override // android.net.wifi.WifiManager.SoftApCallback
        public void onConnectedClientsChanged(@NonNull SoftApInfo softApInfo, @NonNull List<WifiClient> clients) {
            // Stores only the count of clients currently connected to the hotspot.
            PadSleepModeController.setNumConnectedDevices(clients.size());
        }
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
     * Puts the device into sleep. For each feature, it records whether the feature was on and
     * writes the state to the DB before switching the feature off. That ordering means a crash
     * after any step still leaves a record of what to restore. Only features found on are switched
     * off, so a restore can leave the rest alone.
     */
    private void applySleepConfig(SleepState sleepState) {
        PowerManager pm = (PowerManager) this.mContext.getSystemService("power");
        // A partial wake lock keeps the CPU up while settings are changed. The 200 ms timeout on
        // acquire stops a slow step from holding it forever, which is why the release at the end
        // checks isHeld first.
        PowerManager.WakeLock wg = pm.newWakeLock(1, "padSleepMode:sleep_enter");
        boolean isMiuiVersionLatest = SystemProperties.getBoolean("persist.sys.spc.powerkill.newpolicy.enable", false);
        this.mNetCheck = NetUtils.isNetConnected(this.mContext);
        wg.acquire(200);
        StringBuilder sb = new StringBuilder(256);
        sb.append("applySleepConfig index=" + sleepState.index);
        Slog.i("power.sleep.pad", "applySleepConfig milletEnable is" + isMiuiVersionLatest + "  mNetCheck=" + this.mNetCheck + "  KillAppEnable=" + getNightKillAppEnable());
        // Apps are cleared whenever the newer kill policy property is off. When it is on, they are
        // cleared only if the cloud night kill switch is enabled.
        if (!isMiuiVersionLatest || getNightKillAppEnable()) {
            clearApp();
        }
        TelephonyManager tm = (TelephonyManager) this.mContext.getSystemService("phone");
        sleepState.setPreviousEnable(1, CommonAdapter.isDataEnabled(tm));
        writeToDb(sleepState);
        if (sleepState.getPreviousEnable(1)) {
            sb.append(" setDataEnabled false");
            CommonAdapter.setDataEnabled(tm, false);
        }
        WifiManager wm = (WifiManager) this.mContext.getSystemService("wifi");
        if (NetUtils.isWifiConnected(this.mContext)) {
            WifiInfo info = wm.getConnectionInfo();
            // The SSID is saved only when Wi-Fi is connected and the name is readable. An
            // "<unknown ssid>" reading leaves any earlier saved value in place.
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
        this.mHandler.sendEmptyMessageDelayed(11, 2000);
        int value = Settings.System.getInt(this.mContext.getContentResolver(), "wakeup_for_keyguard_notification", -1);
        // A value of -1 means the setting was never written. Non-AOD-animate devices persist the
        // default 0. AOD-animate devices treat it as 2 without writing, so it counts as on and is
        // switched off below.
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
        // The restore flag is set only for a positive previous value, so a stored 0 is never
        // rewritten on exit.
        sleepState.setRestore(16, sleepState.previousNotification > 0);
        writeToDb(sleepState);
        if (sleepState.previousNotification > 0) {
            sb.append(" setWakeUpForKeyguardNotification from " + value + " to 0");
            Settings.System.putInt(this.mContext.getContentResolver(), "wakeup_for_keyguard_notification", 0);
        }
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
        // The gesture counts as on only when the value is exactly 1. Any other value is treated as
        // off and left untouched.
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
        boolean isLowPowerRestricted = Settings.Global.getInt(this.mContext.getContentResolver(), "bluetooth_restricte_state", 0) == 1;
        boolean isBtConnected = isBlueToothConnected(this.mContext);
        sleepState.setPreviousEnable(1024, isBlueToothOpen);
        sleepState.setPreviousEnable(2048, isLowPowerRestricted);
        writeToDb(sleepState);
        // Bluetooth stays on while any device is connected, even though its previous-enable bit is
        // still recorded as on. The setting is cleared before the adapter is disabled.
        if (sleepState.getPreviousEnable(1024) && !isBtConnected) {
            sb.append("  setBluetoothEnabled false");
            Settings.Secure.putInt(this.mContext.getContentResolver(), "bluetooth_on", 0);
            adapter.disable();
        }
        restrictAlarm(true);
        logWithsLocal(sb.toString());
        registerRequestWakeReceiver();
        // Listeners and the broadcast run after every setting has been changed, so observers see
        // the finished sleep configuration.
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

    private void broadcastSleepState(int state) {
        Intent intent = new Intent("com.miui.powerkeeper_sleep_changed");
        intent.putExtra("state", state);
        this.mContext.sendBroadcast(intent);
        for (PowerKeeperInterface.SleepModeListener listener : this.listeners) {
            // Listeners receive true only for state 1. Every other state is reported as false.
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
     * Returns false when no alarm is pending. Clearing the field afterwards lets the next reset
     * tell that nothing is scheduled.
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
     * Cancel matches the scheduled broadcasts by action and request code 0. Both must stay the
     * same as where the timers are set, or the alarms survive.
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
     * Skipped on international builds. Empty SIM codes are ignored, and the network operator is
     * checked only for slots with a SIM. The foreignSim and foreignNet counters only grow here;
     * they are never reset.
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

    private void clearAllApp() {
        ProcessConfig pc = new ProcessConfig(1);
        // Packages reported active are whitelisted so the kill spares them. A null list kills
        // without a whitelist, and the log key then ends in an empty string.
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
        // Kill failures are logged and swallowed so clearUnactiveApps still runs.
        try {
            ProcessManager.kill(pc);
        } catch (Exception e) {
            Slog.e("power.sleep.pad", "clearApp", e);
        }
        PowerStateMachine.clearUnactiveApps(this.mContext);
    }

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
     * Acts only when index is in range and the current state is 3 or 5. Returns true only when GPS
     * was on and was switched off here. Any other state logs and returns false without touching
     * the saved flag.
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
     * Same rule as closeGps for the hotspot. The previous state is stored under bit 4 before the
     * hotspot is turned off.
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
     * Skips an entry when its exit time and exit capacity are both zero, or when its enter time
     * and enter capacity are both zero. Zero in both means the value was never recorded. An empty
     * set yields {"deepSleepData":[]}, and any JSON error returns null.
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
     * Does nothing unless the current state is 5. This lookup has no bounds check on index, unlike
     * closeGps.
     */
    private void exitDeepSleep(int reason) {
        SleepState sleepState = this.mSleepState;
        if (sleepState.state[sleepState.index] == 5) {
            logWithsLocal("deep sleep exit reason " + reasonToString(reason));
            registerDayNightClockReceiver();
            // For these reasons the controller stays ready to re-enter deep sleep. At night it may
            // queue message 6, but only when neither the stationary receiver nor the light sensor
            // is registered, so a second check is not started. In the daytime it waits for the
            // night clock instead.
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

    private void getDeepSleepModeCloudFromNewCloud() {
        JSONObject deepSleepJson;
        // The cloud object is stored only when the key exists and its value is non-null.
        if (CloudObserver.getInstance().hasKey(CloudConfigKeys.DEEP_SLEEP_MODE) && (deepSleepJson = CloudObserver.getInstance().getObject(CloudConfigKeys.DEEP_SLEEP_MODE)) != null) {
            putCloudDataToDB(deepSleepJson);
        }
    }

    private static String getHideMode(Context ctx) {
        return GlobalFeatureConfigureHelper.getUserConfigure(ctx);
    }

    /**
     * Field 11 is HOUR_OF_DAY in 24-hour time. Hours 1 and 5 map to 1, hour 2 maps to 2, hours 3
     * and 4 map to 3, and every other hour maps to 0. For example, 23:40 gives 0 and 04:10 gives
     * 3.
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

    private boolean getNightKillAppEnable() {
        // The object is fetched before the key check. Its value is used only when the key exists,
        // otherwise the result is false.
        JSONObject nightKillAppObject = CloudObserver.getInstance().getObject(CloudConfigKeys.NIGHT_KILL_APP_ENABLE);
        boolean nightKillAppEnable = false;
        if (CloudObserver.getInstance().hasKey(CloudConfigKeys.NIGHT_KILL_APP_ENABLE)) {
            nightKillAppEnable = nightKillAppObject.optBoolean("night_switch", false);
            Log.d("power.sleep.pad", "Sleep Mode nightCleanEnable is " + nightKillAppEnable);
        }
        return nightKillAppEnable;
    }

    /**
     * Device names are lowercased before the match, so browser must be given in lowercase. Returns
     * on the first bonded device whose name contains it and that is connected.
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
     * A zero time together with a zero capacity means that half was not recorded. convertToJson
     * drops such entries.
     */
    private class DeepSleepData {
        public double deepSleepEnterCa = 0.0d;
        public long deepSleepEnterTime = 0L;
        public double deepSleepExitCa = 0.0d;
        public long deepSleepExitTime = 0L;
    }
}
