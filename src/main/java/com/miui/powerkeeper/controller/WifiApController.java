/*
 * Turns the Wi-Fi hotspot off after it has run with no connected clients for a delay, while the
 * tether_auto_disable system setting is nonzero. init creates one shared controller, looking up by
 * reflection the call that lists connected stations and the connect-state broadcast action; the
 * constructor defaults the setting to on and watches it. When the switch is on, tether-state
 * monitoring starts connect-state monitoring whenever the hotspot is enabled. That monitoring arms
 * an ELAPSED_REALTIME alarm whose package-scoped broadcast carries a per-instance random token; a
 * matching broadcast disables the hotspot. A client connecting cancels the alarm and the last
 * client leaving re-arms it. On one vendor path init only mirrors the switch into
 * MTK_WIFI_HOTSPOT_AUTO_DISABLE and returns null.
 */
package com.miui.powerkeeper.controller;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.LocalLog;

import miui.util.FeatureParser;

import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.utils.Log;
import com.miui.powerkeeper.utils.Utils;
import com.miui.powerkeeper.utils.WifiApAdapter;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

public class WifiApController {
    private static final String TAG = WifiApController.class.getSimpleName();
    public static final String TETHER_AUTO_DISABLE = "tether_auto_disable";
    private static final String MTK_WIFI_HOTSPOT_AUTO_DISABLE = "wifi_hotspot_auto_disable";
    /**
     * Returned as the default when tether_auto_disable is absent, so it marks a setting that was
     * never written.
     */
    private static final int TETHER_AUTO_DISABLE_UNSUPPORT = -1;
    private static final int TETHER_AUTO_DISABLE_OFF = 0;
    private static final int TETHER_AUTO_DISABLE_ON = 1;
    /**
     * Written to MTK_WIFI_HOTSPOT_AUTO_DISABLE whenever tether_auto_disable is nonzero.
     */
    private static final int MTK_TETHER_AUTO_DISABLE_DEFAULT_TIME = 1;
    /**
     * Set only by init on its reflection path and returned unchanged on later calls.
     */
    private static WifiApController sHotspotController;
    /**
     * Invoked on WifiManager or ConnectivityManager, depending on SDK level, by
     * hasConnectedDevice.
     */
    private final Method GET_TETHER_CONNECTED_STA;
    private final String TETHER_CONNECT_STATE_CHANGED;
    private final String ACTION_STOP_HOTSPOT = "com.miui.PowerKeeper.action.STOP_HOTSPOT";
    private final String EXTRA_STOP_HOTSPOT_TOKEN = "stop_hotspot_token";
    /**
     * Each instance gets a new random token, so stop broadcasts that lack this exact extra are
     * ignored by isStopHotspotRequest.
     */
    private final String mStopHotspotToken = UUID.randomUUID().toString();
    /**
     * 10 * 60 * 1000 = 600000 ms, i.e. ten minutes without clients before the hotspot is stopped.
     */
    private final int DEFAULT_DELAY_TIME = 10 * 60 * 1000;
    private BroadcastReceiver mTetherStateReceiver;
    private BroadcastReceiver mTetherConnectStateReceiver;
    private BroadcastReceiver mStopHotspotReceiver;
    private Context mContext;
    /**
     * Refreshed by updateDelayTime each time connect-state monitoring starts, and read by
     * setAlarm.
     */
    private int mCloseTetherDelayTime = DEFAULT_DELAY_TIME;
    private boolean mIsSwitchOn = false;
    /**
     * Last known client state; receivers act only when it flips, so repeated broadcasts do not
     * re-arm the alarm.
     */
    private boolean mHasConnectedDevice;
    private WifiApAdapter.SoftApCallback mSoftApCallback = null;
    private final LocalLog mLocalLog;
    private WifiApController(Context context, Method getMethod, String field) {
        mContext = context;
        GET_TETHER_CONNECTED_STA = getMethod;
        TETHER_CONNECT_STATE_CHANGED = field;
        // Keeps the last 40 entries, which dump prints.
        mLocalLog = new LocalLog(40);
        int switchEnabled = Settings.System.getInt(mContext.getContentResolver(), TETHER_AUTO_DISABLE,
                TETHER_AUTO_DISABLE_UNSUPPORT);
        // An absent setting is written as ON, so auto disable defaults to enabled; any nonzero
        // value, for example 2, also counts as on.
        if(switchEnabled == TETHER_AUTO_DISABLE_UNSUPPORT) {
            Settings.System.putInt(mContext.getContentResolver(), TETHER_AUTO_DISABLE, TETHER_AUTO_DISABLE_ON);
            switchEnabled = TETHER_AUTO_DISABLE_ON;
        }
        mIsSwitchOn = (switchEnabled != TETHER_AUTO_DISABLE_OFF);
        if(mIsSwitchOn) {
            startMonitorTetherState();
        }
        // mSwitchObserver is a field initializer and already exists here, because field
        // initializers run before the constructor body.
        mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor(TETHER_AUTO_DISABLE), false,
                mSwitchObserver);
    }

    /**
     * isStateChanged is only logged. The intent matches the one from setAlarm (same action,
     * package and request code 0), so this cancels that alarm.
     */
    private void cancelAlarm(boolean isStateChanged) {
        Log.sd(TAG, "cancelAlarm isStateChanged=" + isStateChanged, mLocalLog);
        Intent intent = buildStopHotspotIntent();
        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent, 0);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pending);
    }
    private Intent buildStopHotspotIntent() {
        Intent intent = new Intent(ACTION_STOP_HOTSPOT);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_STOP_HOTSPOT_TOKEN, mStopHotspotToken);
        return intent;
    }

    /**
     * Both the action and the token extra must match; a null intent action simply yields false.
     */
    private boolean isStopHotspotRequest(Intent intent) {
        return ACTION_STOP_HOTSPOT.equals(intent.getAction())
                && mStopHotspotToken.equals(intent.getStringExtra(EXTRA_STOP_HOTSPOT_TOKEN));
    }

    /**
     * Prints nothing when init never created a controller.
     */
    public static void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        if (sHotspotController != null) {
            writer.println("dump WifiApController: ");
            writer.println("mIsSwitchOn: " + sHotspotController.mIsSwitchOn);
            writer.println("mHasConnectedDevice: " + sHotspotController.mHasConnectedDevice);
            sHotspotController.mLocalLog.dump(fd, writer, args);
        }
    }

    /**
     * The service the method is invoked on follows the SDK level used by init when it looked the
     * method up. Any reflection failure leaves macs null, which counts as no clients and therefore
     * lets the stop alarm be armed.
     */
    private boolean hasConnectedDevice() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            return true;
        }
        Object conn;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1){
            conn = mContext.getSystemService(Context.WIFI_SERVICE);
        } else {
            conn = mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        List<?> macs = null;
        try {
            macs = (List<?>) GET_TETHER_CONNECTED_STA.invoke(conn);
        } catch (Exception e) {}
        return macs != null && !macs.isEmpty();
    }

    /**
     * Returns null on P and later, on the MTK path, for any vendor string other than qcom, and
     * when reflection fails; otherwise returns the shared instance.
     */
    public static WifiApController init(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            return null;
        }

        if (sHotspotController != null) {
            return sHotspotController;
        }
        final String vendor = FeatureParser.getString("vendor");
        if ("mediatek".equals(vendor)) {
            final ContentResolver cr = Utils.APP_CONTEXT.getContentResolver();
            int hotspotEnable = Settings.System.getInt(cr, TETHER_AUTO_DISABLE, TETHER_AUTO_DISABLE_UNSUPPORT);
            if (hotspotEnable == TETHER_AUTO_DISABLE_UNSUPPORT) {
                // mtk hotspot supports auto disable, enable it as default state
                Settings.System.putInt(Utils.APP_CONTEXT.getContentResolver(), TETHER_AUTO_DISABLE, TETHER_AUTO_DISABLE_ON);
                hotspotEnable = TETHER_AUTO_DISABLE_ON;
            }
            // Treated as off when absent.
            int auto = Settings.System.getInt(cr, MTK_WIFI_HOTSPOT_AUTO_DISABLE, TETHER_AUTO_DISABLE_OFF);
            // With the switch off the vendor setting is forced to 0; with it on, only a 0 vendor
            // value is raised to 1, and any other nonzero value is kept.
            if (hotspotEnable == TETHER_AUTO_DISABLE_OFF) {
                if (auto != TETHER_AUTO_DISABLE_OFF) {
                    Settings.System.putInt(cr, MTK_WIFI_HOTSPOT_AUTO_DISABLE, TETHER_AUTO_DISABLE_OFF);
                }
            } else if (auto == TETHER_AUTO_DISABLE_OFF) {
                // keep the mtk setting in sync with the enabled auto disable switch
                Settings.System.putInt(cr, MTK_WIFI_HOTSPOT_AUTO_DISABLE, MTK_TETHER_AUTO_DISABLE_DEFAULT_TIME);
            }
            // new Handler() binds to the calling thread's Looper, so init must run on a thread
            // that has one.
            ContentObserver mtkObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    int isHotspotOn = (Settings.System.getInt(cr, TETHER_AUTO_DISABLE, TETHER_AUTO_DISABLE_OFF) != TETHER_AUTO_DISABLE_OFF) ?
                            MTK_TETHER_AUTO_DISABLE_DEFAULT_TIME : TETHER_AUTO_DISABLE_OFF;
                    Log.sd(TAG, "set wifi_hotspot_auto_disable to " + isHotspotOn);
                    Settings.System.putInt(cr, MTK_WIFI_HOTSPOT_AUTO_DISABLE, isHotspotOn);
                }
            };
            cr.registerContentObserver(Settings.System.getUriFor(TETHER_AUTO_DISABLE), false, mtkObserver);
            return null;
        } else if (!"qcom".equals(vendor)) {
            return null;
        }
        Method getConnectedStaMethod;
        String connectStateChanged;
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
                getConnectedStaMethod = null;
                connectStateChanged = null;
            }else if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                // Android O
                getConnectedStaMethod = WifiManager.class.getMethod("getConnectedStations");
                // get(null) reads the constant as a static field.
                connectStateChanged = (String) ConnectivityManager.class.getField("TETHER_CONNECT_STATE_CHANGED").get(null);
            } else {
                getConnectedStaMethod = ConnectivityManager.class.getMethod("getTetherConnectedSta");
                connectStateChanged = (String) ConnectivityManager.class.getField("TETHER_CONNECT_STATE_CHANGED").get(null);
            }
        } catch (Exception e) {
            // A missing method or field yields no controller; sHotspotController stays null, so a
            // later init call tries again.
            Log.sd(TAG, "init return for Env is not ready" + e);
            return null;
        }
        sHotspotController = new WifiApController(context, getConnectedStaMethod, connectStateChanged);
        return sHotspotController;
    }

    private boolean isWifiApEnabled() {
        WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.isWifiApEnabled();
    }

    /**
     * Registers at most once; the null check keeps repeat calls from adding a second callback.
     */
    private void registerSoftApCallback() {
        if (mSoftApCallback != null) {
            return;
        }
        mSoftApCallback = new WifiApAdapter.SoftApCallback() {
            @Override
            public void onStateChanged(int state, int failureReason) {
                if (state == WifiManager.WIFI_AP_STATE_ENABLED) {
                    startMonitorTetherConnectState();
                } else if (state == WifiManager.WIFI_AP_STATE_DISABLED) {
                    stopMonitorTetherConnectState();
                }
            }

            @Override
            public void onNumClientsChanged(int numClients) {
                // Any client cancels the pending stop; zero clients arms a fresh alarm that
                // replaces any earlier one.
                if (numClients > 0) {
                    cancelAlarm(true);
                } else {
                    setAlarm(true);
                }
            }

            @Override
            public void onStaConnected(String mac, int macCount) {

            }

            @Override
            public void onStaDisconnected(String mac, int macCount) {

            }
        };
        WifiApAdapter.registerSoftApCallback(mContext, mSoftApCallback, null);
    }

    /**
     * When isStateChanged is true, the old alarm is cancelled first. FLAG_UPDATE_CURRENT refreshes
     * the token extra. ELAPSED_REALTIME counts sleep but does not wake the device, so a due alarm
     * fires at the next wake; with the default delay it is due 600000 ms from now.
     */
    private void setAlarm(boolean isStateChanged) {
        Log.sd(TAG, "setAlarm needCancelBefore=" + isStateChanged, mLocalLog);
        Intent intent = buildStopHotspotIntent();
        PendingIntent pending = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (isStateChanged) {
            am.cancel(pending);
        }
        am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + mCloseTetherDelayTime, pending);
    }

    /**
     * The null checks make repeat calls no-ops while monitoring is active.
     */
    private void startMonitorTetherConnectState() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            if (mStopHotspotReceiver == null) {
                Log.sd(TAG, "startMonitorTetherConnectState", mLocalLog);
                updateDelayTime();
                mHasConnectedDevice = false;
                // On this path no client query is made; the alarm is armed later by
                // onNumClientsChanged.
                mStopHotspotReceiver = new StopHotspotReceiver().register();
            }
        }else {
            if (mTetherConnectStateReceiver == null) {
                // The receiver is registered before the client query, and the alarm is set only
                // when no client is found at start.
                mTetherConnectStateReceiver = new TetherConnectStateReceiver().register();
                updateDelayTime();
                mHasConnectedDevice = hasConnectedDevice();

                Log.sd(TAG, "startMonitorWifiApConnectState mHasConnectedDevice=" + mHasConnectedDevice,mLocalLog);
                if (!mHasConnectedDevice) {
                    setAlarm(false);
                }
            }
        }

    }

    /**
     * On the pre-P path, if the hotspot is already on when monitoring begins, connect monitoring
     * starts at once instead of waiting for a broadcast.
     */
    private void startMonitorTetherState() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            Log.sd(TAG, "startMonitorTetherState", mLocalLog);
            registerSoftApCallback();
        }else{
            if (mTetherStateReceiver == null) {
                Log.sd(TAG, "startMonitorTetherState", mLocalLog);
                mTetherStateReceiver = new TetherStateReceiver().register();
                if (isWifiApEnabled()) {
                    startMonitorTetherConnectState();
                }
            }
        }

    }

    private void stopMonitorTetherConnectState() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            if (mStopHotspotReceiver != null) {
                Log.sd(TAG, "stopMonitorTetherConnectState", mLocalLog);
                // The alarm is cancelled before the receiver goes, so no stop request remains
                // pending after monitoring ends.
                cancelAlarm(false);
                mContext.unregisterReceiver(mStopHotspotReceiver);
                mStopHotspotReceiver = null;
            }
        }else{
            if (mTetherConnectStateReceiver != null) {
                Log.sd(TAG, "stopMonitorWifiApConnectState", mLocalLog);
                cancelAlarm(false);
                mContext.unregisterReceiver(mTetherConnectStateReceiver);
                mTetherConnectStateReceiver = null;
            }
        }

    }

    private void stopMonitorTetherState() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            Log.sd(TAG, "stopMonitorTetherState", mLocalLog);
            unregisterSoftApCallback();
            // The callback is removed first, so it cannot restart connect monitoring during
            // teardown.
            stopMonitorTetherConnectState();
        }else{
            if (mTetherStateReceiver != null) {
                Log.sd(TAG, "stopMonitorTetherState", mLocalLog);
                mContext.unregisterReceiver(mTetherStateReceiver);
                mTetherStateReceiver = null;
                // Connect monitoring is stopped only if tether-state monitoring was active.
                stopMonitorTetherConnectState();
            }
        }

    }


    private void unregisterSoftApCallback() {
        if (mSoftApCallback == null) {
            return;
        }
        WifiApAdapter.unregisterSoftApCallback(mContext, mSoftApCallback);
        mSoftApCallback = null;
    }

    private class TetherStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every tether state change re-reads the hotspot state; the start and stop methods
            // ignore repeats, so duplicate broadcasts are harmless.
            if (intent.getAction().equals(ConnectivityManager.ACTION_TETHER_STATE_CHANGED)) {
                if (isWifiApEnabled()) {
                    startMonitorTetherConnectState();
                } else {
                    stopMonitorTetherConnectState();
                }
            }
        }

        public TetherStateReceiver register() {
            IntentFilter filter = new IntentFilter(ConnectivityManager.ACTION_TETHER_STATE_CHANGED);
            mContext.registerReceiver(this, filter);
            return this;
        }
    }

    private class TetherConnectStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(TETHER_CONNECT_STATE_CHANGED)) {
                boolean hasConnectedDevice = hasConnectedDevice();
                // Acts only on a flip, for example false to true cancels the alarm, and true to
                // false arms it with the old one cancelled.
                if (mHasConnectedDevice != hasConnectedDevice) {
                    mHasConnectedDevice = hasConnectedDevice;
                    if (mHasConnectedDevice) {
                        cancelAlarm(true);
                    } else {
                        setAlarm(true);
                    }
                }
            }else if (isStopHotspotRequest(intent)) {
                Log.sd(TAG, "close wifi tethering", mLocalLog);
                WifiApAdapter.setWifiApEnabled(context, false);
            }
        }

        public TetherConnectStateReceiver register() {
            IntentFilter filter = new IntentFilter(TETHER_CONNECT_STATE_CHANGED);
            filter.addAction(ACTION_STOP_HOTSPOT);
            mContext.registerReceiver(this, filter);
            return this;
        }
    }

    private class StopHotspotReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Also requires the switch to be on at delivery time.
            if (mIsSwitchOn && isStopHotspotRequest(intent)) {
                Log.sd(TAG, "close wifi tethering", mLocalLog);
                WifiApAdapter.setWifiApEnabled(context, false);
            }
        }
        public StopHotspotReceiver register() {
            Log.d(TAG, "StopHotspotReceiver register");
            IntentFilter filter = new IntentFilter(ACTION_STOP_HOTSPOT);
            mContext.registerReceiver(this, filter);
            return this;
        }
    }

    /**
     * Any nonzero value is on, and an absent setting reads as off here. Only a change from the
     * cached state starts or stops monitoring.
     */
    private ContentObserver mSwitchObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            boolean isOn = (Settings.System.getInt(mContext.getContentResolver(), TETHER_AUTO_DISABLE,
                    TETHER_AUTO_DISABLE_OFF) != TETHER_AUTO_DISABLE_OFF);
            if (mIsSwitchOn != isOn) {
                mIsSwitchOn = isOn;
                if (mIsSwitchOn) {
                    startMonitorTetherState();
                } else {
                    stopMonitorTetherState();
                }
            }
        }

    };

    /**
     * The cloud parameter is parsed as milliseconds and added to elapsedRealtime; for example,
     * "300000" gives five minutes. A missing or non-numeric value, or any exception, falls back to
     * 600000.
     */
    private void updateDelayTime() {
        String str = null;
        int delayTime = DEFAULT_DELAY_TIME;
        try {
            str = CloudFunctionConfig.getFunctionParameters(mContext, "auto_close_wifi_ap", null);
            if (str != null) {
                delayTime = Integer.parseInt(str);
            }
        } catch (Exception e) {
        }
        mCloseTetherDelayTime = delayTime;
    }
}
