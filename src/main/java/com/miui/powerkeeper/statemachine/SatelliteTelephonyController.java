/*
 * Singleton that watches the system setting satellite_state. When the setting becomes 1 it turns
 * NFC off, restricts alarms for a fixed package list, may enter battery saver and notifies
 * TouchController; when it leaves 1 it undoes those steps. Cloud config, read at construction and
 * on each cloud update, decides which steps run and sets the battery threshold. Setting changes
 * arrive on a handler bound to the PowerKeeperManager thread, which runs the apply or restore path
 * and then persists a small bit-mask state as JSON in SimpleSettings. At construction, a persisted
 * stats of 1 triggers the restore path.
 */
package com.miui.powerkeeper.statemachine;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.PowerManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.ArraySet;
import android.util.LocalLog;
import android.util.Log;
import android.util.Slog;

import cloud.CloudConfigKeys;
import cloud.CloudObserver;

import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.PowerKeeperApplication;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.controller.AlarmController;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.InternationalAdapter;
import com.miui.whetstone.AlarmPolicy;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import miui.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * miui satellite telephony function
 */

public class SatelliteTelephonyController {

    public final static String KEY_SATELLITE_STATE_CHANGE_IS_ENABLE = "is_enable";
    public final static String KEY_SATELLITE_STATE_CHANGE_PHONE_ID = "phone_id";
    public final static String ACTION_SATELLITE_STATE_CHANGE = "com.android.app.action.SATELLITE_STATE_CHANGE";

    private final static String TAG = SatelliteTelephonyController.class.getSimpleName();
    private final static boolean DEBUG = Build.isDebuggable();
    /**
     * Packages whose alarms restrictAlarm limits; a package is skipped there when it has no uid
     * for the current user.
     */
    private final static String[] mRestrictPkgs = InternationalAdapter.mRestrictPkgs;

    private final static String SatelliteTelephonyNameSpace = "st_name_space";
    /**
     * Ring buffer of recent log lines, 128 entries on debuggable builds and 64 otherwise, printed
     * by dump.
     */
    private final LocalLog mLocalLog = new LocalLog(DEBUG ? 128 : 64);

    //cloud key
    private static final String CLOUD_NFC_SWITCH = "nfcSwitch";
    private static final String CLOUD_POWER_SAVE_SWITCH = "powerSaveSwitch";
    private static final String CLOUD_RESTRICT_ALARM_SWITCH = "restrictAlarmSwitch";
    private static final String CLOUD_TOUCH_CONTROLLER_SWITCH = "restrictTouchControllerSwitch";
    private static final String CLOUD_BATTERY_LEVEL_FOR_PS = "batteryLevelForPowerSave";
    private static final String CLOUD_TOUCH_CONTROLLER_APPS = "touchControllerApps";

    private static final String KEY_SATELLITE_TELEPHONY_RESOURCE_STATE = "key_satellite_telephony_state";

    /**
     * Static so the static onCloudFunctionUpdated can check it; assigned in the constructor.
     */
    private static CloudObserver mCloudObserver;

    private final SatelliteTelephonyControllerState mSatelliteTelephonyControllerState;
    private final PowerManager mPowerManager;
    private final Context mContext;
    /**
     * Value of satellite_state meaning the mode is on, and the value of stats while the mode is
     * applied; SATELLITE_TELEPHONE_DEFAULT is the off value and the setting's fallback.
     */
    private final int SATELLITE_TELEPHONE_MODE = 1;
    private final int SATELLITE_TELEPHONE_DEFAULT = 0;

    //switch for cloud control
    private boolean mNfcControllerSwitch = true;
    /**
     * Cloud switches gating each step of apply and restore; without a cloud config they keep their
     * initial values, so touch control stays off and power save is never entered.
     */
    private boolean mPowerSaveControllerSwitch;
    private boolean mRestrictAlarmSwitch = true;
    private boolean mTouchControllerSwitch;

    /**
     * Battery percentage at or below which power save may be entered; 0 until a cloud config sets
     * it, 20 when the config omits the key.
     */
    private int mBatteryLevelForPowerSave;

    /**
     * Mirror of satellite_state == 1, written by SettingsObserver and read by the apply path and
     * the battery listener.
     */
    private boolean mIsSatelliteTelephonyEnabled = false;

    //observer object controller
    private Handler mHandler;
    /**
     * Set to null by destroy after the observer is unregistered, so a second destroy skips that
     * step.
     */
    private ContentResolver mContentResolver;
    private PowerKeeperInterface.BatteryChangedCallback mBatteryChangedCallback;
    private SettingsObserver mSettingsObserver;

    /**
     * Guards only the read of satellite_state in SettingsObserver.
     */
    private final Object mLock;

    /**
     * Packages from the cloud list for TouchController; entries are added across updates and
     * cleared only when the cloud list is empty or missing.
     */
    private final ArraySet<String> mCloudTouchCtrlPkgs = new ArraySet<>(10);

    private static volatile SatelliteTelephonyController sInstance;
    /**
     * Double-checked lazy creation; sInstance is volatile so another thread sees a fully built
     * controller. The instance is never cleared, even by destroy.
     */
    public static SatelliteTelephonyController getInstance() {
        if (sInstance == null) {
            synchronized (SatelliteTelephonyController.class) {
                if (sInstance == null) {
                    sInstance = new SatelliteTelephonyController();
                }
            }
        }
        return sInstance;
    }

    private SatelliteTelephonyController() {

        logWithsLocal("SatelliteTelephonyController init");

        mContext = PowerKeeperApplication.getAppContext();
        mContext.getSharedPreferences(SatelliteTelephonyNameSpace, Context.MODE_PRIVATE);
        //get observer of cloud configuration
        mCloudObserver =  CloudObserver.getInstance();

        mSatelliteTelephonyControllerState = new SatelliteTelephonyControllerState();

        // Cloud switches are set before the persisted state is read below, because
        // restoreSatelliteTelephonyMode consults mRestrictAlarmSwitch and mTouchControllerSwitch.
        registerCloudObserver(); //register some change cloud change callback
        parseSatelliteTelephonyFromDb();    //read configuration from database

        mHandler = new Handler(PowerKeeperManager.getThread().getLooper());
        mLock = new Object();
        mSettingsObserver = new SettingsObserver(mHandler);

        // The observer is registered for UserHandle.USER_CURRENT on the owner's resolver, with
        // callbacks delivered on mHandler.
        mContentResolver = ContextHelper.getContentResolverForUser(mContext, UserHandle.OWNER);
        mContentResolver.registerContentObserver(Settings.System.getUriFor("satellite_state"), false,
                mSettingsObserver, UserHandle.USER_CURRENT);

        mBatteryChangedCallback = new PowerKeeperInterface.BatteryChangedCallback(mHandler,
                new BatteryStatusListener());
        mPowerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        PowerKeeperManager.getInstance().registerBatteryChangedListener(mBatteryChangedCallback);

        //get configuration from the database  page
        readFromDb(mSatelliteTelephonyControllerState);
        logWithsLocal("SatelliteTelephonyControllerState stats IS " + mSatelliteTelephonyControllerState.stats);
        // A stats of 1 on startup means the mode was still applied when the state was last
        // written. resetState leaves stats alone, but restoreSatelliteTelephonyMode sets it to 0
        // unless a step throws first, so the written state then reads as off.
        if (mSatelliteTelephonyControllerState.stats == SATELLITE_TELEPHONE_MODE) {
            restoreSatelliteTelephonyMode();
            writeToDb(SatelliteTelephonyControllerState.resetState(mSatelliteTelephonyControllerState));
        }
    }

    /**
     * Reports false when there is no NFC adapter or the query throws.
     */
    private boolean getNFCEnable() {
        NfcAdapter adapter;
        try {
            adapter = NfcAdapter.getDefaultAdapter(mContext);
            return adapter != null && adapter.isEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private void logWithsLocal(String msg) {
        Slog.i(TAG, msg);
        mLocalLog.log(msg);
    }

    /**
     * Only logs when the cloud observer has not been created; it applies no config.
     */
    public static void onCloudFunctionUpdated(
            Context context, JSONObject jsonObject) {
        if (mCloudObserver == null) {
            Log.i(TAG, "onCloudFunctionUpdated failed");
        }
    }

    /**
     * Reads the switches from the cloud config, not from the settings database; nothing changes
     * when no config exists. Example: touchControllerApps "a,b" adds a and b, and a later "c"
     * leaves {a, b, c}, since the set is not cleared first; split does not trim, so "a, b" yields
     * " b". Unlike the cloud callback, it does not push the list to TouchController.
     */
    private void parseSatelliteTelephonyFromDb() {
        CloudObserver observer = SatelliteTelephonyController.mCloudObserver;
        JSONObject configJSON = observer.getConfig(CloudConfigKeys.SATELLITE_TELEPHONY);
        if (observer.hasConfig(CloudConfigKeys.SATELLITE_TELEPHONY) && configJSON != null) {
            mNfcControllerSwitch = configJSON.optBoolean(CLOUD_NFC_SWITCH, true);
            mPowerSaveControllerSwitch = configJSON.optBoolean(CLOUD_POWER_SAVE_SWITCH, false);
            mRestrictAlarmSwitch = configJSON.optBoolean(CLOUD_RESTRICT_ALARM_SWITCH, true);
            mTouchControllerSwitch = configJSON.optBoolean(CLOUD_TOUCH_CONTROLLER_SWITCH, true);
            mBatteryLevelForPowerSave = configJSON.optInt(CLOUD_BATTERY_LEVEL_FOR_PS, 20);
            //update the apps which will be not touchable during satellite telephony status
            final String appJsonStr = configJSON.optString(CLOUD_TOUCH_CONTROLLER_APPS, null);
            if (appJsonStr != null && !appJsonStr.isEmpty()) {
                final String [] pkgs = appJsonStr.split(",");
                Collections.addAll(mCloudTouchCtrlPkgs, pkgs);
             }else {
                mCloudTouchCtrlPkgs.clear();
            }
            Log.d(TAG, "parseSatelliteTelephonyFromDb mNfcControllerSwitch IS " + mNfcControllerSwitch +
                    ", mPowerSaveControllerSwitch is " + mPowerSaveControllerSwitch + ", mRestrictAlarmSwitch is  "
                    + mRestrictAlarmSwitch + ", mTouchControllerSwitch is " + mTouchControllerSwitch + ", appJsonStr is " + appJsonStr);
        }
    }

    /**
     * Loads previous, restore and stats from the stored JSON string. An empty string leaves the
     * fields unchanged and a missing key reads as 0; malformed JSON is logged and also leaves the
     * fields unchanged. restoreWarning is never stored.
     */
    private void readFromDb(SatelliteTelephonyControllerState state) {
        String value;
        try {
            value = SimpleSettings.Misc.getString(mContext, KEY_SATELLITE_TELEPHONY_RESOURCE_STATE, "");
            if (!value.isEmpty()) {
                JSONObject jsonObject = new JSONObject(value);
                state.previous = jsonObject.optInt("previous", 0);
                state.restore = jsonObject.optInt("restore", 0);
                state.stats = jsonObject.optInt("stats", 0);
            }
        } catch (JSONException exception) {
            Slog.w(TAG, "readFromDb exception", exception);
        }
        logWithsLocal("readFromDb previous=0x" + Integer.toHexString(state.previous) + " " +
                "restore=0x" + Integer.toHexString(state.restore) +
                " rebootTime=" + SimpleSettings.Misc.getString(mContext, KEY_SATELLITE_TELEPHONY_RESOURCE_STATE, ""));
    }

    /**
     * Repeats the parsing of parseSatelliteTelephonyFromDb for each cloud update, then hands the
     * package set to TouchController; a null config changes nothing.
     */
    private void registerCloudObserver() {
        mCloudObserver.registerCallback(CloudConfigKeys.SATELLITE_TELEPHONY, new CloudObserver.CloudChangeCallback() {
            @Override
            public void onChanged(final JSONObject cloudConfig) {
                if (cloudConfig != null) {
                    mNfcControllerSwitch = cloudConfig.optBoolean(CLOUD_NFC_SWITCH, true);
                    mPowerSaveControllerSwitch = cloudConfig.optBoolean(CLOUD_POWER_SAVE_SWITCH, false);
                    mRestrictAlarmSwitch = cloudConfig.optBoolean(CLOUD_RESTRICT_ALARM_SWITCH, true);
                    mTouchControllerSwitch = cloudConfig.optBoolean(CLOUD_TOUCH_CONTROLLER_SWITCH, true);
                    mBatteryLevelForPowerSave = cloudConfig.optInt(CLOUD_BATTERY_LEVEL_FOR_PS, 20);

                    final String appJsonStr = cloudConfig.optString(CLOUD_TOUCH_CONTROLLER_APPS, null);
                    if (appJsonStr != null && !appJsonStr.isEmpty()) {
                        final String [] pkgs = appJsonStr.split(",");
                        Collections.addAll(mCloudTouchCtrlPkgs, pkgs);
                    }else {
                        mCloudTouchCtrlPkgs.clear();
                    }
                    TouchController.updateCloudTouchCtrlPkgs(mCloudTouchCtrlPkgs);
                    logWithsLocal("Callback mNfcControllerSwitch IS " + mNfcControllerSwitch +
                            ", mPowerSaveControllerSwitch is " + mPowerSaveControllerSwitch + ", mRestrictAlarmSwitch is  "
                            + mRestrictAlarmSwitch + ", mTouchControllerSwitch is " + mTouchControllerSwitch + ", appJsonStr is " + appJsonStr);
                }
            }
        });
    }

    //restore the settings changed by satellite telephony mode
    private void restoreSatelliteTelephonyMode() {
        // Undoes each step of applySatelliteTelephonyMode; every exception is printed and
        // swallowed.
        try {

            // setPreviousEnable sets a previous bit and its restore bit together, so a set NFC
            // restore bit means NFC had been on. The comparison is then true when NFC is now off,
            // and NFC is switched back on; if NFC is already on, a warning bit is recorded and the
            // restore bit stays set.
            if (mSatelliteTelephonyControllerState.needRestore(SatelliteTelephonyControllerState.INDEX_NFC)) {
                boolean previous = mSatelliteTelephonyControllerState.getPreviousEnable(SatelliteTelephonyControllerState.INDEX_NFC);
                logWithsLocal("restoreSatelliteTelephonyMode previous is " + previous + ", getNFCEnable is " + getNFCEnable());
                if (previous != getNFCEnable()) {
                    setNFCEnable(true);
                    logWithsLocal("restoreSatelliteTelephonyMode setNFCEnable is true");
                    mSatelliteTelephonyControllerState.setRestore(SatelliteTelephonyControllerState.INDEX_NFC, false);
                } else {
                    logWithsLocal("restoreSatelliteTelephonyMode setNFCEnabled:warning");
                    mSatelliteTelephonyControllerState.setRestoreWarning(SatelliteTelephonyControllerState.INDEX_NFC);
                }
            }
            logWithsLocal("restoreSatelliteTelephonyMode mPowerManager.isPowerSaveMode() is " +
                        mPowerManager.isPowerSaveMode() + ", INDEX_POWER_SAVE is " + mSatelliteTelephonyControllerState.needRestore(SatelliteTelephonyControllerState.INDEX_POWER_SAVE));
            // Power save is switched off only when it is on now and its restore bit is set. The
            // previous bit holds the result of setPowerSaveModeEnabled(true), so both sides of the
            // comparison are true in the usual case. If power save is already off, the restore bit
            // is left set.
            if (mSatelliteTelephonyControllerState.needRestore(SatelliteTelephonyControllerState.INDEX_POWER_SAVE) && mPowerManager.isPowerSaveMode()) {
                boolean previous = mSatelliteTelephonyControllerState.getPreviousEnable(SatelliteTelephonyControllerState.INDEX_POWER_SAVE);
                logWithsLocal("restoreSatelliteTelephonyMode previous is " + previous + ", isPowerSaveMode is " + mPowerManager.isPowerSaveMode());
                if (previous == mPowerManager.isPowerSaveMode()) {
                    mPowerManager.setPowerSaveModeEnabled(false);
                    logWithsLocal("restoreSatelliteTelephonyMode isPowerSaveMode is false");
                    mSatelliteTelephonyControllerState.setRestore(SatelliteTelephonyControllerState.INDEX_POWER_SAVE, false);
                } else {
                    //setRestoreWarning now
                    logWithsLocal("restoreSatelliteTelephonyMode setPowerSaveModeEnabled:warning");
                    mSatelliteTelephonyControllerState.setRestoreWarning(SatelliteTelephonyControllerState.INDEX_POWER_SAVE);
                }
            }

            // The alarm and touch steps run whenever their switches are on, regardless of the
            // restore bits.
            if (mRestrictAlarmSwitch) {
                restrictAlarm(false); //restore the alarms limitation for packages
            }

            if (mTouchControllerSwitch) {
                // Always passes false, so touch restriction is lifted.
                logWithsLocal("restoreSatelliteTelephonyMode notifySatelliteTelephonyStatusChanged is false");
                TouchController.notifySatelliteTelephonyStatusChanged(false);  //restore the package touchable
            }
            // Reached only when no step threw; after an exception stats stays 1, so destroy, or
            // the next startup after the state is written, runs the restore again.
            mSatelliteTelephonyControllerState.stats = SATELLITE_TELEPHONE_DEFAULT;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one AlarmPolicy per listed package that has a uid for the context's user, with an
     * empty package array when restricting and null when lifting. All policies go to
     * AlarmController in one call, even when the list is empty.
     */
    private void restrictAlarm(boolean isEnable) {
        Map<String, Integer> allUids = PowerKeeperManager.getInstance().getPackageUidsMap(mContext.getUserId());
        final String[] EMPTY_LIST = new String[0];
        final String[] mPkgList = EMPTY_LIST;
        AlarmController manager = PowerKeeperManager.getInstance().getAlarmController();
        ArrayList<AlarmPolicy> policies = new ArrayList<>();
        for (int i = 0; i < mRestrictPkgs.length; i++) {
            Integer uid = allUids.get(mRestrictPkgs[i]);
            if (uid != null) {
                AlarmPolicy policy;
                if (isEnable) {
                    policy = new AlarmPolicy(uid, mPkgList);
                } else {
                    policy = new AlarmPolicy(uid, (String[]) null);
                }
                policies.add(policy);
            }
        }
        manager.setAppsAlarmState(policies);
    }

    /**
     * Returns early when NFC is already in the wanted state or no adapter exists. On disable it
     * first records the current NFC state, true here unless it changed since the check above,
     * which sets both NFC bits in the state. Exceptions are printed and swallowed.
     */
    private void setNFCEnable(boolean enable) {
        NfcAdapter adapter;
        if (enable == getNFCEnable()) {
            return;
        }
        try {
            adapter = NfcAdapter.getDefaultAdapter(mContext);
            if (adapter == null) {
                return;
            } else {
                if (enable) {
                    adapter.enable();
                    logWithsLocal("quite satellite telephony open NFC");
                } else {
                    mSatelliteTelephonyControllerState.setPreviousEnable(SatelliteTelephonyControllerState.INDEX_NFC, getNFCEnable());
                    adapter.disable();
                    logWithsLocal("entry satellite telephony close NFC");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores previous, restore and stats as JSON under the key readFromDb uses; restoreWarning is
     * not written. If a put throws, whatever was added so far is still stored.
     */
    private void writeToDb(SatelliteTelephonyControllerState state) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("previous", state.previous)
                    .put("restore", state.restore)
                    .put("stats", state.stats);
        } catch (JSONException exception) {
            Slog.w(TAG, "writeToDb exception", exception);
        }
        SimpleSettings.Misc.putString(mContext, KEY_SATELLITE_TELEPHONY_RESOURCE_STATE, jsonObject.toString());
    }


    /**
     * Runs on mHandler when SettingsObserver sees the mode on. stats is set to 1 before any step,
     * so a later restore still runs even if a step throws.
     */
    public void applySatelliteTelephonyMode() {

        try {
            PowerManager.WakeLock wl;
            PowerManager pm = (PowerManager) mContext
                    .getSystemService(Context.POWER_SERVICE);
            BatteryManager batteryManager = (BatteryManager) (PowerKeeperApplication.getAppContext()).getSystemService(Context.BATTERY_SERVICE);
            // Level is a percentage; a missing BatteryManager gives 0, which passes any
            // non-negative threshold.
            int batteryLevel = batteryManager != null ? batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) : 0;

            wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SatelliteTelephonyController:changeSetting");
            // The wake lock times out after 1000 ms, so it is let go even when a step throws
            // before the release below.
            wl.acquire(1000);

            mSatelliteTelephonyControllerState.stats = SATELLITE_TELEPHONE_MODE;
            //NFC part
            if (mNfcControllerSwitch) {
                logWithsLocal("applySatelliteTelephonyMode setNFCEnable controller");
                setNFCEnable(false);
            }

            //restrict alarms
            if (mRestrictAlarmSwitch) {
                restrictAlarm(true); //set the alarm limitation for packages
                logWithsLocal("applySatelliteTelephonyMode restrictAlarm");
            }

            //entry powersave mode
            if (mPowerSaveControllerSwitch && mIsSatelliteTelephonyEnabled && !mPowerManager.isPowerSaveMode() && batteryLevel <= mBatteryLevelForPowerSave) {
                // Entered only with the switch on, the mode enabled, power save off and the
                // battery at or below the threshold, e.g. 15 with a threshold of 20. The previous
                // bit stores whether the call succeeded, which the restore path checks before
                // switching power save off.
                boolean isPowerSaveMode = mPowerManager.setPowerSaveModeEnabled(true);
                mSatelliteTelephonyControllerState.setPreviousEnable(SatelliteTelephonyControllerState.INDEX_POWER_SAVE, isPowerSaveMode);
                logWithsLocal("applySatelliteTelephonyMode savemode is " + isPowerSaveMode);
            }

            //update touch controller for packages
            if (mTouchControllerSwitch) {
                logWithsLocal("applySatelliteTelephonyMode touch controller is " + mIsSatelliteTelephonyEnabled);
                // Passes the current flag, which is true when this method is reached through
                // SettingsObserver.
                TouchController.notifySatelliteTelephonyStatusChanged(mIsSatelliteTelephonyEnabled);
            }

            // Skips the release when the 1000 ms timeout has already let the lock go.
            if (wl.isHeld()) {
                wl.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Restores and persists only when the mode is still applied, then unregisters the settings
     * observer and the battery listener. Nulling those fields makes a repeated call skip the
     * unregistering.
     */
    public void destroy() {
        try {
            if (mSatelliteTelephonyControllerState.stats == SATELLITE_TELEPHONE_MODE) {
                restoreSatelliteTelephonyMode();
                writeToDb(SatelliteTelephonyControllerState.resetState(mSatelliteTelephonyControllerState));
            }

            if (mContentResolver != null) {
                mContentResolver.unregisterContentObserver(mSettingsObserver);
                mContentResolver = null;
            }

            if (mBatteryChangedCallback != null) {
                PowerKeeperManager.getInstance().unregisterBatteryChangedListener(mBatteryChangedCallback);
                mBatteryChangedCallback = null;
            }
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to destroy satellite telephony controller", e);
        } catch (Exception e) {
            Log.e(TAG, "satellite telephony controller destroy error" + e);
        }
    }

    /**
     * Prints the log ring buffer filled by logWithsLocal.
     */
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        pw.println("dump of SatelliteTelephonyController:");
        mLocalLog.dump(fd, pw, args);
    }

    /**
     * Holds two bit masks indexed by INDEX_NFC and INDEX_POWER_SAVE: previous keeps a per-feature
     * flag recorded when the mode was applied, and restore marks what still needs undoing.
     * Example: setPreviousEnable(INDEX_NFC, true) then setPreviousEnable(INDEX_POWER_SAVE, true)
     * gives previous = restore = 0x3; setRestore(INDEX_NFC, false) then leaves restore = 0x2.
     */
    private static class SatelliteTelephonyControllerState {

        static final int INDEX_NFC = 0x01;
        static final int INDEX_POWER_SAVE = 0x02;

        // save the mPreviousParams
        int previous = 0;
        // mark which param need to restore when reboot from service died
        int restore = 0;
        // 1 while satellite telephony mode is applied, 0 otherwise
        int stats;

        /**
         * Set when a restore step finds nothing to undo; kept in memory only and cleared by reset.
         */
        int restoreWarning;

        /**
         * Clears previous, restore and restoreWarning but not stats, which
         * restoreSatelliteTelephonyMode resets itself.
         */
        private static SatelliteTelephonyControllerState resetState(
                SatelliteTelephonyControllerState state) {
            return state.reset();
        }

        private SatelliteTelephonyControllerState reset() {
            previous = 0;
            restore = 0;
            restoreWarning = 0;
            return this;
        }

        /**
         * True only when every bit of index is set; the indexes used here are single bits.
         */
        boolean getPreviousEnable(int index) {
            return (previous & index) == index;
        }

        boolean needRestore(int index) {
            return (restore & index) == index;
        }

        /**
         * Sets or clears the index bit in previous and restore together, so a restore bit set
         * through here always comes with its previous bit.
         */
        void setPreviousEnable(int index, boolean enabled) {
            if (enabled) {
                previous |= index;
                restore |= index;
            } else {
                previous &= ~index;
                restore &= ~index;
            }
        }

        void setRestore(int index, boolean enabled) {
            if (enabled) {
                restore |= index;
            } else {
                restore &= ~index;
            }
        }

        void setRestoreWarning(int index) {
            restoreWarning |= index;
        }
    }

    /**
     * Watches the satellite_state system setting, with callbacks delivered on mHandler.
     */
    private class SettingsObserver extends ContentObserver {

        public SettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            if (uri == null) {
                return;
            }
            if (DEBUG) {
                Log.d(TAG, uri.toSafeString());
            }
            synchronized (mLock) {
                if (uri.equals(Settings.System.getUriFor("satellite_state"))) {
                    // Reads through the application context's resolver rather than
                    // mContentResolver; any value other than 1, including a missing setting that
                    // falls back to 0, counts as off.
                    mIsSatelliteTelephonyEnabled = Settings.System.getInt(PowerKeeperApplication.getAppContext().getContentResolver(),
                           "satellite_state", SATELLITE_TELEPHONE_DEFAULT) == SATELLITE_TELEPHONE_MODE;
                    // The work is posted to the same handler, and the runnable reads
                    // mIsSatelliteTelephonyEnabled when it runs, so two quick changes both act on
                    // the latest value. Either path persists the state afterwards.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mIsSatelliteTelephonyEnabled) {
                                applySatelliteTelephonyMode();
                                writeToDb(mSatelliteTelephonyControllerState);
                            } else {
                                restoreSatelliteTelephonyMode();
                                writeToDb(mSatelliteTelephonyControllerState);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Enters power save under the same switch and mode conditions as applySatelliteTelephonyMode.
     * It does not record the previous bit, so the restore path switches power save off only if the
     * apply path had recorded it.
     */
    class BatteryStatusListener implements PowerKeeperInterface.BatteryStatusCallback {

        @Override
        public void onBatteryChanged(int status, int health, int level, int scale, int voltage, int temperature) {
            // level is compared as given, without scale; e.g. 18 with a threshold of 20 passes.
            if (level <= mBatteryLevelForPowerSave) {
                try {
                    if (mPowerSaveControllerSwitch && mIsSatelliteTelephonyEnabled && !mPowerManager.isPowerSaveMode()) {
                        boolean isPowerSaveMode = mPowerManager.setPowerSaveModeEnabled(true);
                        logWithsLocal("applySatelliteTelephonyMode savemode is " + isPowerSaveMode);
                    }
                } catch (SecurityException e) {
                    Log.e(TAG, "SecurityException" + e);
                }
            }
        }

    }
}
