/*
 * Keeps an extreme power saving mode in step with a user configure value. Observers watch the
 * global feature configure and the POWER_SAVE_MODE_OPEN system setting, and a change posts
 * MSG_SET_EXTREME_POWER to one handler on the PowerStateMachineService thread, which also runs
 * init and dispose. Entering the mode turns off Wi-Fi, Bluetooth, NFC, sounds and other settings
 * through PowerSaveSettingHelper, stores the user's brightness, timeouts and lock-screen
 * notification value in SimpleSettings, disables a package list, sets the sys.power.extreme
 * property, starts a record and listens to battery changes. Leaving it reverses these steps from
 * the stored values, and the battery listener leaves the mode on its own once charging passes a
 * threshold.
 */
package com.miui.powerkeeper.statemachine;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.hardware.display.IDisplayManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IPowerManager;
import android.os.Message;
import android.os.ServiceManager;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.LocalLog;
import android.util.Log;
import android.util.Slog;

import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.event.EventsAggregator;
import com.miui.powerkeeper.provider.GlobalFeatureConfigure;
import com.miui.powerkeeper.provider.GlobalFeatureConfigureHelper;
import com.miui.powerkeeper.provider.SimpleSettings;
import com.miui.powerkeeper.utils.Constant;
import com.miui.powerkeeper.utils.ExtremePowerUtils;
import com.miui.powerkeeper.utils.GmsCoreUtils;
import com.miui.powerkeeper.utils.PowerSaveSettingHelper;
import com.miui.powerkeeper.utils.SharedPrefUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import miui.os.Build;
import miui.os.DeviceFeature;
import miui.util.ReflectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Created with a context and an EventsAggregator; the constructor only posts MSG_INIT, so every
 * field set in init stays null until the handler thread has run it.
 */
public class ExtremePowerController {
    private static final String PROP_EXTREME = "sys.power.extreme";
    /**
     * Automatic exit while charging: if the mode started below 30 percent it ends once the level
     * reaches 30; otherwise it ends only at 100 (EXIT_EXTREME_POWER_MODE_PERCENT2).
     */
    private static final int EXIT_EXTREME_POWER_MODE_PERCENT = 30;
    private static final int EXIT_EXTREME_POWER_MODE_PERCENT2 = 100;
    private static final String EXTREME_POWER_MODE_START_PERCENT = "extreme_power_mode_start_percent";
    /**
     * User configure value in GlobalFeatureConfigure that means the mode is on; any other value
     * means off.
     */
    private static final String EXTREME_MODE = "ultimate_extra";
    /**
     * System setting that reads as 1 while the separate ultimate power mode is on; that mode
     * shares the sync and GPS state with this one.
     */
    private static final String KEY_POWER_MODE_OPEN = "POWER_SAVE_MODE_OPEN";
    /**
     * Lifetime cap on exit notifications; the count kept in SharedPrefUtil is only incremented in
     * this class.
     */
    private static final int SHOW_SAVE_MODE_EXIT_NOTIFY_COUNT = 3;
    private static final String EXTREME_MODE_EXIT_NOTIFY_COUNT = "extreme_mode_exit_notify_count";
    private static final String LOCK_SCREEN_SHOW_NOTIFICATIONS = "lock_screen_show_notifications";
    /**
     * True in SimpleSettings while this mode holds sync and GPS off, so only this owner restores
     * them.
     */
    private static final String EXTREME_POWER_SET_GPS_SYNC = "extreme_power_set_gps_sync";
    private static final int MAX_LOCAL_LOG_LINES = 100;
    /**
     * Message codes for mCallback; arg1 of MSG_SET_EXTREME_POWER is 1 to enter and 0 to leave.
     */
    private static final int MSG_INIT = 1;
    private static final int MSG_SET_EXTREME_POWER = 2;
    private static final int MSG_DISPOSE = 3;
    private static String TAG = "PowerKeeper.Extreme";

    /**
     * Test build flag: init forces the feature on and sets the configure to EXTREME_MODE,
     * configureExtremePowerFeature keeps the feature on, and the battery listener never exits the
     * mode.
     */
    private final boolean IS_CMCC_TEST = Build.IS_CM_CUSTOMIZATION_TEST;

    private Context mContext;
    private Handler mHandler;
    private ExtremePowerObserver mExtremePowerObserver;
    private UltimatePowerObserver mUltimatePowerObserver;
    private PowerKeeperManager mPowerKeeperManager;
    private Record mRecord;
    private BatteryManager mBatteryManager;
    private BatteryChangedListener mBatteryStatusReceiver;
    /**
     * Guards registerBroadcast and unregisterBroadcast so the battery callback is added at most
     * once and removed only if it was added.
     */
    private boolean mRegisterBroadcast;

    /**
     * Volatile so readers such as isExtremePowerEnabled and dump see the latest value written by
     * init, the observers or configureExtremePowerFeature.
     */
    private volatile boolean mExtremePowerEnabled;
    private volatile boolean mExtremePowerFeature;
    private volatile boolean mUltimatePowerEnabled;

    private EventsAggregator mEventsAggregator;

    private PowerKeeperInterface.BatteryChangedCallback mBatteryChangedCallback;

    /**
     * Ring buffer of up to 100 lines of brightness, timeout and notification changes, printed by
     * dump.
     */
    private final LocalLog mLocalLog;

    private DisableComponentsKeeper mDisableComponentsKeeper;

    /**
     * Runs on the looper of the PowerStateMachineService thread, so init, setExtremePower and
     * disposeInternal never overlap; an unknown code returns false so the Handler falls back to
     * its own handleMessage.
     */
    private Handler.Callback mCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_INIT:
                    init();
                    break;
                case MSG_SET_EXTREME_POWER:
                    setExtremePower(msg.arg1 > 0);
                    break;
                case MSG_DISPOSE:
                    disposeInternal();
                    break;
                default:
                    return false;
            }
            return true;
        }
    };

    /**
     * Two setups by build. On builds that are neither international nor the test build, nothing is
     * created unless the mode was stored as on; then the observers, record and listener are built,
     * ExtremePowerUtils.switchExtremePowerMode(false, false) is called, the same call the battery
     * listener uses to leave the mode, and init returns without setting the property or adding the
     * battery listener. On other builds the stored state is announced to PowerStateMachineProxy
     * and EventsAggregator, the observers are always registered, and a stored on state is resumed.
     */
    private void init() {
        if (Constant.DEBUG) {
            Slog.d(TAG, "init");
        }

        // Writes the configure and the feature flag before they are read below, so the reads that
        // follow already see the feature as on.
        if (IS_CMCC_TEST) {
            Bundle mbundle = new Bundle();
            mbundle.putString("userConfigureStatus", EXTREME_MODE);
            GlobalFeatureConfigureHelper.updateGlobalConfigure(mContext, mbundle);
            SimpleSettings.Misc.putBoolean(mContext, "extreme_power_feature_enabled", true);
        }
        mExtremePowerFeature = SimpleSettings.Misc.getBoolean(mContext,
                "extreme_power_feature_enabled", false);

        mExtremePowerEnabled = SimpleSettings.Misc.getBoolean(mContext,
                "extreme_power_enabled", false);
        ContentResolver resolver = getContentResolver();

        if (!Build.IS_INTERNATIONAL_BUILD && !IS_CMCC_TEST) {
            if (mExtremePowerEnabled) {
                mUltimatePowerEnabled = isUltimatePowerEnabled();
                mDisableComponentsKeeper = new DisableComponentsKeeper();
                mExtremePowerObserver = new ExtremePowerObserver(mHandler);
                mUltimatePowerObserver = new UltimatePowerObserver(mHandler);
                mPowerKeeperManager = PowerKeeperManager.getInstance();
                // Registered with notifyForDescendants true, so a change to any URI under the
                // configure provider calls onChange, which rereads the value and acts only on a
                // real change.
                resolver.registerContentObserver(GlobalFeatureConfigure.CONTENT_URI, true, mExtremePowerObserver);
                resolver.registerContentObserver(
                        Settings.System.getUriFor(KEY_POWER_MODE_OPEN), true, mUltimatePowerObserver);
                mRecord = new Record();
                mBatteryManager = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
                mBatteryStatusReceiver = new BatteryChangedListener();
                ExtremePowerUtils.switchExtremePowerMode(mContext, false, false);
            }
            return;
        }

        mExtremePowerFeature = SimpleSettings.Misc.getBoolean(mContext,
                "extreme_power_feature_enabled", false);

        mExtremePowerEnabled = SimpleSettings.Misc.getBoolean(mContext,
                "extreme_power_enabled", false);

        mUltimatePowerEnabled = isUltimatePowerEnabled();

        // Sends event 4010 or 4011 and tells EventsAggregator even when the mode is off, so
        // listeners receive the stored state at start.
        notifyExtremePowerEnable(mExtremePowerEnabled);

        mDisableComponentsKeeper = new DisableComponentsKeeper();
        mExtremePowerObserver = new ExtremePowerObserver(mHandler);
        mUltimatePowerObserver = new UltimatePowerObserver(mHandler);
        mPowerKeeperManager = PowerKeeperManager.getInstance();
        resolver.registerContentObserver(GlobalFeatureConfigure.CONTENT_URI, true, mExtremePowerObserver);

        resolver.registerContentObserver(
                Settings.System.getUriFor(KEY_POWER_MODE_OPEN), true, mUltimatePowerObserver);
        mRecord = new Record();
        mBatteryManager = (BatteryManager) mContext.getSystemService(Context.BATTERY_SERVICE);
        mBatteryStatusReceiver = new BatteryChangedListener();

        // Resumes after a restart with the mode on: the property is set again, restoreState keeps
        // the stored entry time and battery, and the battery listener is added again; settings are
        // not changed a second time, since their saved user values are still in SimpleSettings.
        if (mExtremePowerEnabled) {
            setExtremeProperty(true);
            mRecord.restoreState();
            registerBroadcast();
        }
    }

    /**
     * Resets the listener's previous percent to 0 before wrapping it in a BatteryChangedCallback
     * tied to mHandler, so the first charging report after registration is always compared against
     * 0.
     */
    public void registerBroadcast() {
        if (mRegisterBroadcast) {
            return;
        }

        mBatteryStatusReceiver.onRegister();
        mBatteryChangedCallback = new PowerKeeperInterface.BatteryChangedCallback(
                mHandler, mBatteryStatusReceiver);
        mPowerKeeperManager.registerBatteryChangedListener(mBatteryChangedCallback);
        mRegisterBroadcast = true;
    }

    /**
     * Leaves mBatteryChangedCallback in place; a later registerBroadcast replaces it with a new
     * wrapper.
     */
    void unregisterBroadcast() {
        if (!mRegisterBroadcast) {
            return;
        }
        mPowerKeeperManager.unregisterBatteryChangedListener(mBatteryChangedCallback);
        mRegisterBroadcast = false;
    }

    /**
     * Reads the setting for user 0 with default 0, so a missing value counts as off.
     */
    private boolean isUltimatePowerEnabled() {
        return Settings.System.getIntForUser(getContentResolver(), KEY_POWER_MODE_OPEN, 0, 0) == 1;
    }

    private void notifyExtremePowerEnable(boolean enable) {
        int what = enable ? 4010 : 4011;
        PowerStateMachineProxy.getInstance().sendEvent(what, null);
        mEventsAggregator.notifyForExtremePower(enable);
    }

    /**
     * Writes the string true or false; init and setExtremePower keep it in step with the mode.
     */
    private void setExtremeProperty(boolean enable) {
        SystemProperties.set(PROP_EXTREME, String.valueOf(enable));
    }

    private ContentResolver getContentResolver() {
        return mContext.getContentResolver();
    }

    /**
     * Persists the feature flag only when it changes, and resends the enable notification while
     * the mode is on. On the test build any argument becomes true.
     */
    public void configureExtremePowerFeature(boolean enable) {
        if (IS_CMCC_TEST) {
            enable = true;
        }

        if (mExtremePowerFeature != enable) {
            mExtremePowerFeature = enable;
            SimpleSettings.Misc.putBoolean(mContext,
                "extreme_power_feature_enabled",
                enable);
            if (mExtremePowerEnabled) {
                notifyExtremePowerEnable(true);
            }
        }
    }

    /**
     * Runs only on the handler thread through MSG_SET_EXTREME_POWER. Enter order: settings off,
     * user values saved, packages disabled, property set, record started, start percent saved,
     * battery listener added; leave undoes them, ends the record and removes the listener last.
     * Sync and GPS are left alone while the ultimate mode is on; UltimatePowerObserver picks them
     * up when it turns off.
     */
    private void setExtremePower(boolean enable) {
        Slog.d(TAG, "setExtremePower, enable = " + enable);

        if (enable) {
            if (!mUltimatePowerEnabled) {
                PowerSaveSettingHelper.disableSync(mContext, TAG);
                PowerSaveSettingHelper.disableGps(mContext, TAG);
                // Marks that this mode, not the ultimate mode, turned sync and GPS off, so only
                // this owner restores them.
                SimpleSettings.Misc.putBoolean(mContext, EXTREME_POWER_SET_GPS_SYNC, true);
            }
            PowerSaveSettingHelper.disableWifi(mContext, TAG);
            PowerSaveSettingHelper.disableWifiAp(mContext, TAG);
            PowerSaveSettingHelper.disableMobile(mContext, TAG);
            PowerSaveSettingHelper.disableBluetooth(mContext, TAG);
            PowerSaveSettingHelper.disableNFC(mContext, TAG);
            PowerSaveSettingHelper.disableTP(mContext, TAG);
            PowerSaveSettingHelper.disableNotificationLightPulse(mContext, TAG);
            PowerSaveSettingHelper.disableWakeupForKeyguardNotification(mContext, TAG);
            PowerSaveSettingHelper.disablePaperMode(mContext, TAG);
            PowerSaveSettingHelper.disableAOD(mContext, TAG);
            PowerSaveSettingHelper.disablePickupWakeup(mContext, TAG);
            PowerSaveSettingHelper.disableDtmfTone(mContext, TAG);
            PowerSaveSettingHelper.disableSoundEffects(mContext, TAG);
            PowerSaveSettingHelper.disableLockscreenSounds(mContext, TAG);
            PowerSaveSettingHelper.disableScreenshotSounds(mContext, TAG);
            PowerSaveSettingHelper.disableHapticFeedback(mContext, TAG);
            PowerSaveSettingHelper.disableDriveMode(mContext, TAG);
            PowerSaveSettingHelper.disableTorch(mContext, TAG);

            // Each of these saves the user value only when none is stored, so entering twice
            // without a leave keeps the first saved value.
            disableButtonLightTimeout();
            disableScreenTimeout();
            disableNotificationOnLockScreen();

            configureBrightness();
            disableGmsCoreIfNecessary();

            // Disables the packages from getComponents and persists the set so restore still works
            // after a restart.
            mDisableComponentsKeeper.disable();

            setExtremeProperty(true);
            mRecord.startRecord();

            // Record the battery percent at start; it decides when the mode
            // is exited automatically while charging.
            int startPercent = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            SharedPrefUtil.getInstance(mContext).save(EXTREME_POWER_MODE_START_PERCENT,
                    startPercent);

            // Added last so battery events only reach exitExtremePowerMode once the start percent
            // has been saved.
            registerBroadcast();
        } else {
            if (!mUltimatePowerEnabled) {
                // Don't restore sync state if ultimate power mode is enabled.
                boolean extremeSyncCtrl = SimpleSettings.Misc.getBoolean(mContext,
                        EXTREME_POWER_SET_GPS_SYNC, false);
                // Restores only when this mode turned them off; if UltimatePowerObserver already
                // restored them or this mode never took them, the flag is false.
                if (extremeSyncCtrl) {
                    PowerSaveSettingHelper.restoreSync(mContext, TAG);
                    PowerSaveSettingHelper.restoreGps(mContext, TAG);
                    SimpleSettings.Misc.putBoolean(mContext, EXTREME_POWER_SET_GPS_SYNC, false);
                }
            }

            PowerSaveSettingHelper.restoreWifi(mContext, TAG);
            PowerSaveSettingHelper.restoreWifiAp(mContext, TAG);
            PowerSaveSettingHelper.restoreMobile(mContext, TAG);
            PowerSaveSettingHelper.restoreBluetooth(mContext, TAG);
            PowerSaveSettingHelper.restoreNFC(mContext, TAG);
            PowerSaveSettingHelper.restoreTP(mContext, TAG);
            PowerSaveSettingHelper.restoreNotificationLightPulse(mContext, TAG);
            PowerSaveSettingHelper.restoreWakeupForKeyguardNotification(mContext, TAG);
            PowerSaveSettingHelper.restorePaperMode(mContext, TAG);
            PowerSaveSettingHelper.restoreAOD(mContext, TAG);
            PowerSaveSettingHelper.restorePickupWakeup(mContext, TAG);
            PowerSaveSettingHelper.restoreDtmfTone(mContext, TAG);
            PowerSaveSettingHelper.restoreSoundEffects(mContext, TAG);
            PowerSaveSettingHelper.restoreLockscreenSounds(mContext, TAG);
            PowerSaveSettingHelper.restoreScreenshotSounds(mContext, TAG);
            PowerSaveSettingHelper.restoreHapticFeedback(mContext, TAG);

            // Each restore writes the stored value back only if the setting still holds the value
            // this mode set, so a change the user made during the mode is kept.
            restoreButtonLightTimeout();
            restoreScreenTimeout();
            restoreNotificationOnLockScreen();

            restoreBrightness();
            mDisableComponentsKeeper.restore();

            setExtremeProperty(false);
            mRecord.endRecord();

            unregisterBroadcast();
        }
    }

    /**
     * Halves the user's brightness once per entry and stores the original for restoreBrightness.
     * Only the key for the current brightness mode is kept; the other mode's key is deleted first.
     * The new value is also passed to a temporary override through the display manager on P and
     * later or the power manager before that.
     */
    private void configureBrightness() {
        int isAutoBright = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        int currentVersion = android.os.Build.VERSION.SDK_INT;
        if (isAutoBright == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            SimpleSettings.Misc.delete(mContext, "extreme_power_user_screen_brightness");
            // Without this device feature, auto brightness is left untouched and nothing is stored
            // for it.
            if (!DeviceFeature.SUPPORT_AUTO_BRIGHTNESS_OPTIMIZE) {
                return;
            }
            //when enter extreme power mode, we set brightness as half of user' last set
            if (SimpleSettings.Misc.contains(mContext, "extreme_power_user_auto_brightness_adj")) {
                return;
            }
            float brightnessValue = Settings.System.getFloat(mContext.getContentResolver(),
                    Settings.System.SCREEN_AUTO_BRIGHTNESS_ADJ, 0.0f);
            SimpleSettings.Misc.putFloat(mContext,
                    "extreme_power_user_auto_brightness_adj",
                    brightnessValue);
            // Halves the distance from -1: adjustment 0.0 gives (0.0 + 1) / 2 - 1 = -0.5, 1.0
            // gives 0.0, and -1.0 stays -1.0.
            brightnessValue = (brightnessValue + 1.0f) / 2 - 1.0f;
            Settings.System.putFloat(mContext.getContentResolver(),
                    Settings.System.SCREEN_AUTO_BRIGHTNESS_ADJ,
                    brightnessValue);
            // The temporary adjustment goes to the display manager on P and later and to the power
            // manager before that, each through reflection.
            if (currentVersion >= android.os.Build.VERSION_CODES.P) {
                IDisplayManager displayManager = IDisplayManager.Stub.asInterface(ServiceManager
                        .getService(Context.DISPLAY_SERVICE));
                if (displayManager != null) {
                    setTemporaryAutoBrightnessAdjustment(displayManager, brightnessValue);
                }
            } else {
                IPowerManager iPowerManager = IPowerManager.Stub.asInterface(
                        ServiceManager.getService(Context.POWER_SERVICE));
                if (iPowerManager != null) {
                    setTemporaryScreenAutoBrightnessAdjustmentSettingOverride(iPowerManager, brightnessValue);
                }
            }
            Slog.d(TAG, "configureAutoBrightness to " + brightnessValue);
            mLocalLog.log("configureAutoBrightness to " + brightnessValue);
        } else {
            SimpleSettings.Misc.delete(mContext, "extreme_power_user_auto_brightness_adj");
            if (SimpleSettings.Misc.contains(mContext, "extreme_power_user_screen_brightness")) {
                return;
            }
            // A missing setting reads as 100.
            int value = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 100);
            SimpleSettings.Misc.putInt(mContext, "extreme_power_user_screen_brightness", value);
            // minimum brightness of the brightness setting
            int min_brightness = mContext.getResources().getInteger(
                    com.android.internal.R.integer.config_screenBrightnessSettingMinimum);
            // Halves the distance above the minimum with integer division: minimum 10 and value
            // 101 give 10 + 91 / 2 = 10 + 45 = 55; a value at the minimum stays there.
            value = min_brightness + (value - min_brightness) / 2;
            Settings.System.putInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, value);
            if (currentVersion >= android.os.Build.VERSION_CODES.P) {
                IDisplayManager iDisplayManager = IDisplayManager.Stub.asInterface(
                        ServiceManager.getService(Context.DISPLAY_SERVICE));
                if (iDisplayManager != null) {
                    setTemporaryBrightness(iDisplayManager, value);
                }
            } else {
                IPowerManager iPowerManager = IPowerManager.Stub.asInterface(
                        ServiceManager.getService(Context.POWER_SERVICE));
                // Without a power manager the method returns before logging; the setting itself
                // has already been written.
                if (iPowerManager == null) {
                    return;
                }
                setTemporaryScreenBrightnessSettingOverride(iPowerManager, value);
                Slog.d(TAG, "configureManualBrightness to " + value);
                mLocalLog.log("configureManualBrightness to " + value);
            }
        }
    }

    /**
     * The four helpers call platform methods by name through ReflectionUtils and log any
     * exception, so a method missing on this platform version never stops setExtremePower.
     */
    private void setTemporaryScreenAutoBrightnessAdjustmentSettingOverride(IPowerManager p, float v) {
        try {
            ReflectionUtils.callMethod(p, "setTemporaryScreenAutoBrightnessAdjustmentSettingOverride",
                    float.class, new Object[]{v});
        } catch (Exception e) {
            Slog.e(TAG, "setTemporaryScreenAutoBrightnessAdjustmentSettingOverride exception: ", e);
        }
    }

    private void setTemporaryScreenBrightnessSettingOverride(IPowerManager p, int v) {
        try {
            ReflectionUtils.callMethod(p, "setTemporaryScreenBrightnessSettingOverride",
                    int.class, new Object[]{v});
        } catch (Exception e) {
            Slog.e(TAG, "setTemporaryScreenBrightnessSettingOverride exception: ", e);
        }
    }

    private void setTemporaryBrightness(IDisplayManager d, int v) {
        try {
            ReflectionUtils.callMethod(d, "setTemporaryBrightness",
                    int.class, new Object[]{v});
        } catch (Exception e) {
            Slog.e(TAG, "setTemporaryBrightness exception: ", e);
        }
    }

    private void setTemporaryAutoBrightnessAdjustment(IDisplayManager d, float v) {
        try {
            ReflectionUtils.callMethod(d, "setTemporaryAutoBrightnessAdjustment",
                    float.class, new Object[]{v});
        } catch (Exception e) {
            Slog.e(TAG, "setTemporaryAutoBrightnessAdjustment exception: ", e);
        }
    }

    /**
     * Reads the brightness mode at leave time, so only the stored value for the current mode is
     * applied; a missing key returns early and leaves the setting as it is. Both keys are deleted
     * at the end only on the paths that reach it.
     */
    private void restoreBrightness() {
        int isAutoBright = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        int currentVersion = android.os.Build.VERSION.SDK_INT;
        if (isAutoBright == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
            if (!DeviceFeature.SUPPORT_AUTO_BRIGHTNESS_OPTIMIZE) {
                return;
            }
            if (!SimpleSettings.Misc.contains(mContext,
                    "extreme_power_user_auto_brightness_adj")) {
                return;
            }
            float userLastAutoBright = SimpleSettings.Misc.getFloat(mContext,
                    "extreme_power_user_auto_brightness_adj",
                    0.0f);
            Settings.System.putFloat(mContext.getContentResolver(),
                    Settings.System.SCREEN_AUTO_BRIGHTNESS_ADJ,
                    userLastAutoBright);
            if (currentVersion >= android.os.Build.VERSION_CODES.P) {
                IDisplayManager displayManager = IDisplayManager.Stub.asInterface(
                        ServiceManager.getService(Context.DISPLAY_SERVICE));
                if (displayManager != null) {
                    setTemporaryAutoBrightnessAdjustment(displayManager, userLastAutoBright);
                }
            } else {
                IPowerManager iPowerManager = IPowerManager.Stub.asInterface(
                        ServiceManager.getService(Context.POWER_SERVICE));
                if (iPowerManager != null) {
                    setTemporaryScreenAutoBrightnessAdjustmentSettingOverride(iPowerManager, userLastAutoBright);
                }
            }
            Slog.d(TAG, "restoreAutoBrightness to " + userLastAutoBright);
            mLocalLog.log("restoreAutoBrightness to " + userLastAutoBright);
        } else {
            if (!SimpleSettings.Misc.contains(mContext,
                    "extreme_power_user_screen_brightness")) {
                return;
            }
            // The 0 default is never used, because the contains check above returns when the key
            // is missing.
            int userBrightness = SimpleSettings.Misc.getInt(mContext,
                    "extreme_power_user_screen_brightness", 0);
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, userBrightness);
            if (currentVersion >= android.os.Build.VERSION_CODES.P) {
                IDisplayManager displayManager = IDisplayManager.Stub.asInterface(
                        ServiceManager.getService(Context.DISPLAY_SERVICE));
                if (displayManager != null) {
                    setTemporaryBrightness(displayManager, userBrightness);
                }
            } else {
                IPowerManager iPowerManager = IPowerManager.Stub.asInterface(
                        ServiceManager.getService(Context.POWER_SERVICE));
                if (iPowerManager != null) {
                    setTemporaryScreenBrightnessSettingOverride(iPowerManager, userBrightness);
                }
            }
            Slog.d(TAG, "restoreManualBrightness to " + userBrightness);
            mLocalLog.log("restoreManualBrightness to " + userBrightness);
        }
        SimpleSettings.Misc.delete(mContext, "extreme_power_user_auto_brightness_adj");
        SimpleSettings.Misc.delete(mContext, "extreme_power_user_screen_brightness");
    }

    /**
     * 1000 ms is both the value written and the marker restoreButtonLightTimeout compares against.
     */
    private void disableButtonLightTimeout() {
        setButtonLightTimeout(1000);
    }

    private void restoreButtonLightTimeout() {
        restoreButtonLightTimeout(1000);
    }

    /**
     * Restores only when the setting still equals time and a different user value is stored; a
     * missing stored value defaults to time and so writes nothing. Example: user 5000, mode 1000,
     * setting still 1000, so 5000 is written back; if the user picked 3000 during the mode, 3000
     * stays. The stored key is deleted either way.
     */
    private void restoreButtonLightTimeout(int time) {
        int setting = Settings.System.getInt(mContext.getContentResolver(),
                "screen_buttons_timeout", 5000);
        int storedTime = SimpleSettings.Misc.getInt(mContext,
                "extreme_power_user_button_light_time_out", time);
        if ((setting == time) && (storedTime != time)) {
            Settings.System.putInt(mContext.getContentResolver(),
                    "screen_buttons_timeout", storedTime);
            Slog.d(TAG, "restore button light time out to " + storedTime);
            mLocalLog.log("restore button light time out to " + storedTime);
        }

        SimpleSettings.Misc.delete(mContext, "extreme_power_user_button_light_time_out");
    }

    /**
     * Does nothing if a value is already stored. If the current value already equals time there is
     * nothing to restore, so the key is deleted. A missing setting reads as 5000.
     */
    private void setButtonLightTimeout(int time) {
        if (SimpleSettings.Misc.contains(mContext, "extreme_power_user_button_light_time_out")) {
            return;
        }
        int current = Settings.System.getInt(mContext.getContentResolver(),
                "screen_buttons_timeout", 5000);
        if (current != time) {
            SimpleSettings.Misc.putInt(mContext, "extreme_power_user_button_light_time_out",
                    current);
            Settings.System.putInt(mContext.getContentResolver(),
                    "screen_buttons_timeout", time);
            Slog.d(TAG, "set button light time out to " + time);
            mLocalLog.log("set button light time out to " + time);
        } else {
            SimpleSettings.Misc.delete(mContext, "extreme_power_user_button_light_time_out");
        }
    }

    /**
     * 15000 ms screen-off timeout, with the same save and restore pattern as the button light
     * timeout and 30000 as the default for a missing setting.
     */
    private void disableScreenTimeout() {
        setScreenTimeout(15000);
    }

    private void restoreScreenTimeout() {
        restoreScreenTimeout(15000);
    }

    private void restoreScreenTimeout(int time) {
        int setting = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        int storedTime = SimpleSettings.Misc.getInt(mContext,
                "extreme_power_user_screen_off_time_out", time);
        if ((setting == time) && (storedTime != time)) {
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, storedTime);
            Slog.d(TAG, "restore screen time out to " + storedTime);
            mLocalLog.log("restore screen time out to " + storedTime);
        }

        SimpleSettings.Misc.delete(mContext, "extreme_power_user_screen_off_time_out");
    }

    private void setScreenTimeout(int time) {
        if (SimpleSettings.Misc.contains(mContext, "extreme_power_user_screen_off_time_out")) {
            return;
        }
        int current = Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        if (current != time) {
            SimpleSettings.Misc.putInt(mContext, "extreme_power_user_screen_off_time_out", current);
            Settings.System.putInt(mContext.getContentResolver(),
                    Settings.System.SCREEN_OFF_TIMEOUT, time);
            Slog.d(TAG, "set screen time out to " + time);
            mLocalLog.log("set screen time out to " + time);
        } else {
            SimpleSettings.Misc.delete(mContext, "extreme_power_user_screen_off_time_out");
        }
    }

    /**
     * Saves and clears only a positive value; a missing setting (-1) or 0 is left alone and the
     * key deleted, so restore has nothing to write.
     */
    private void disableNotificationOnLockScreen() {
        if (SimpleSettings.Misc.contains(mContext, "extreme_power_user_lock_screen_show_ntf")) {
            return;
        }
        int current = Settings.Secure.getInt(mContext.getContentResolver(),
                LOCK_SCREEN_SHOW_NOTIFICATIONS, -1);
        if (current > 0) {
            SimpleSettings.Misc.putInt(mContext, "extreme_power_user_lock_screen_show_ntf",
                    current);
            Settings.Secure.putInt(mContext.getContentResolver(), LOCK_SCREEN_SHOW_NOTIFICATIONS, 0);
            Slog.d(TAG, "disable notification on lockScreen");
            mLocalLog.log("disable notification on lockScreen");
        } else {
            SimpleSettings.Misc.delete(mContext, "extreme_power_user_lock_screen_show_ntf");
        }
    }

    /**
     * Writes back only when the setting is still 0, as the mode left it, and a nonzero value was
     * stored; the key is deleted in every case.
     */
    private void restoreNotificationOnLockScreen() {
        int current = Settings.Secure.getInt(mContext.getContentResolver(),
                LOCK_SCREEN_SHOW_NOTIFICATIONS, -1);
        int storedValue = SimpleSettings.Misc.getInt(mContext,
                "extreme_power_user_lock_screen_show_ntf", 0);
        if (current == 0) {
            if (storedValue != 0) {
                Settings.Secure.putInt(mContext.getContentResolver(), LOCK_SCREEN_SHOW_NOTIFICATIONS, storedValue);
                Slog.d(TAG, "restore notification on lockScreen");
                mLocalLog.log("restore notification on lockScreen");
            }
        }
        SimpleSettings.Misc.delete(mContext, "extreme_power_user_lock_screen_show_ntf");
    }

    /**
     * Acts only on non-international builds whose has_gmscore system property equals 1 and where
     * GmsCoreUtils reports the apps as not installed.
     */
    private void disableGmsCoreIfNecessary() {
        if (!Build.IS_INTERNATIONAL_BUILD && "1".equals(SystemProperties.get("ro.miui.has_gmscore"))) {
            if (!GmsCoreUtils.isInstalledGoogleApps(mContext)) {
                GmsCoreUtils.setGmsCoreState(mContext, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
            }
        }
    }

    /**
     * Registered with mHandler, so onChange runs on the handler thread. It compares the configure
     * value with the cached flag, so repeated notifications for the same state do nothing; on a
     * change it persists the flag, announces it and queues setExtremePower instead of calling it
     * directly.
     */
    private class ExtremePowerObserver extends ContentObserver {
        public ExtremePowerObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            boolean enable = EXTREME_MODE.equals(
                GlobalFeatureConfigureHelper.getUserConfigure(mContext));
            Slog.d(TAG, "onChange, extreme enable " + enable);
            if (enable != mExtremePowerEnabled) {
                mExtremePowerEnabled = enable;
                SimpleSettings.Misc.putBoolean(mContext, "extreme_power_enabled", enable);
                notifyExtremePowerEnable(enable);
                setExtremePowerAsync(enable);
            }
        }
    }

    /**
     * Handles the ultimate mode turning off while sync and GPS ownership is out of step: with this
     * mode on and the flag clear it turns sync and GPS off and sets the flag; with this mode off
     * and the flag set it restores them. Turning the ultimate mode on changes nothing here.
     */
    private class UltimatePowerObserver extends ContentObserver {
        public UltimatePowerObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            mUltimatePowerEnabled = isUltimatePowerEnabled();
            Slog.d(TAG, "mUltimatePowerEnabled = " + mUltimatePowerEnabled);
            if (!mUltimatePowerEnabled) {
                boolean extremeSyncCtrl = SimpleSettings.Misc.getBoolean(mContext,
                        EXTREME_POWER_SET_GPS_SYNC, false);
                if (mExtremePowerEnabled && !extremeSyncCtrl) {
                    PowerSaveSettingHelper.disableSync(mContext, TAG);
                    PowerSaveSettingHelper.disableGps(mContext, TAG);
                    SimpleSettings.Misc.putBoolean(mContext, EXTREME_POWER_SET_GPS_SYNC, true);
                } else if (!mExtremePowerEnabled && extremeSyncCtrl) {
                    PowerSaveSettingHelper.restoreSync(mContext, TAG);
                    PowerSaveSettingHelper.restoreGps(mContext, TAG);
                    SimpleSettings.Misc.putBoolean(mContext, EXTREME_POWER_SET_GPS_SYNC, false);
                }
            }
        }
    }

    // We may be invoked on other thread. We should transform it to mHandler.
    private void setExtremePowerAsync(boolean enable) {
        // arg1 carries the flag as 1 or 0, turned back into a boolean by arg1 > 0 in mCallback.
        mHandler.obtainMessage(MSG_SET_EXTREME_POWER, enable ? 1 : 0, 0).sendToTarget();
    }

    public boolean isExtremePowerEnabled() {
        return mExtremePowerEnabled;
    }

    /**
     * Removes both observers and every pending message, so a queued MSG_SET_EXTREME_POWER does not
     * run after disposal, then drops the handler.
     */
    private void disposeInternal() {
        ContentResolver resolver = getContentResolver();
        resolver.unregisterContentObserver(mExtremePowerObserver);
        resolver.unregisterContentObserver(mUltimatePowerObserver);
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        writer.println("dump ExtremePowerController:");
        writer.println("extreme power " + (mExtremePowerEnabled ? "enabled" : "disabled"));
        writer.println("extreme power feature " + (!mExtremePowerFeature ? "disable" : "enabled"));

        if (mLocalLog != null) {
            mLocalLog.dump(fd, writer, args);
        }
    }

    /**
     * Queues disposal behind any messages already sent, so an earlier init or setExtremePower
     * finishes first.
     */
    public void dispose() {
        mHandler.sendEmptyMessage(MSG_DISPOSE);
    }

    /**
     * Posts MSG_INIT instead of calling init, so the settings reads and observer registration
     * happen on the PowerStateMachineService thread; mEventsAggregator is assigned first because
     * init uses it.
     */
    public ExtremePowerController(Context context, EventsAggregator eventsAggregator) {
        mContext = context;
        mLocalLog = new LocalLog(MAX_LOCAL_LOG_LINES);

        mEventsAggregator = eventsAggregator;
        mHandler = new Handler(PowerStateMachineService.getThread().getLooper(), mCallback);
        mHandler.sendEmptyMessage(MSG_INIT);
        mEventsAggregator.setObserver(this);
    }

    /**
     * Only a rising level while charging or full is checked, and mPrevPercent moves only then, so
     * repeated reports of the same level or a drop never reach exitExtremePowerMode.
     */
    private class BatteryChangedListener implements PowerKeeperInterface.BatteryStatusListener {
        int mPrevPercent = 0;

        void onRegister() {
            mPrevPercent = 0;
        }

        @Override
        public void onBatteryChanged(int status, int health, int level, int temperature, int plugType, int voltageMv) {

            if (mExtremePowerEnabled) {
                // BatteryStateObserver reports the level in percent
                int percent = level;
                boolean batteryCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                if ((percent > mPrevPercent) && batteryCharging) {
                    exitExtremePowerMode(percent);
                    mPrevPercent = percent;
                }
            }
        }

        /**
         * Uses the start percent saved in setExtremePower, or -1 when none was saved, which counts
         * as below 30. Example: started at 20 and charging reaches 30, so the mode exits; started
         * at 45, it exits only at 100. On exit it shows the notification while the lifetime count
         * is below 3 and increments the count. Returns true when it exited; the caller ignores the
         * result.
         */
        private boolean exitExtremePowerMode(int percent) {
            if (IS_CMCC_TEST) {
                return false;
            }
            int modeStartPercent = SharedPrefUtil.getInstance(mContext).getIntValue(
                    EXTREME_POWER_MODE_START_PERCENT, -1);
            if ((modeStartPercent < EXIT_EXTREME_POWER_MODE_PERCENT && percent >= EXIT_EXTREME_POWER_MODE_PERCENT)
                    || (percent >= EXIT_EXTREME_POWER_MODE_PERCENT2)) {
                ExtremePowerUtils.switchExtremePowerMode(mContext, false, false);

                int showTimes = SharedPrefUtil.getInstance(mContext).getIntValue(
                        EXTREME_MODE_EXIT_NOTIFY_COUNT, 0);
                if (showTimes < SHOW_SAVE_MODE_EXIT_NOTIFY_COUNT) {
                    ExtremePowerUtils.showExitExtremeModeNotification(mContext, percent);
                    SharedPrefUtil.getInstance(mContext).save(EXTREME_MODE_EXIT_NOTIFY_COUNT,
                            showTimes + 1);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Tracks one stay in the mode: entry time and battery are persisted as time,percent under
     * last_enter_extreme_mode so restoreState can resume after a restart, while exit time and
     * battery are kept only in memory.
     */
    private class Record {
        private boolean mInRecording = false;
        private long mInit;
        private long mEnter;
        private long mExit;
        private int mEnterBattery;
        private int mExitBattery;

        public Record() {
            mInit = System.currentTimeMillis();
        }

        /**
         * Parses the persisted entry; a string without a comma sets mEnter and leaves
         * mEnterBattery at 0. With nothing stored it starts a new record with now as the entry
         * time.
         */
        public void restoreState() {
            String data = SimpleSettings.Misc.getString(mContext, "last_enter_extreme_mode", null);
            if (!TextUtils.isEmpty(data)) {
                mInRecording = true;
                try {
                    mEnter = Long.parseLong(data.split(",")[0]);
                    mEnterBattery = Integer.parseInt(data.split(",")[1]);
                } catch (ArrayIndexOutOfBoundsException e) {}
            } else {
                startRecord();
            }
        }

        public void startRecord() {
            mInRecording = true;
            mEnter = System.currentTimeMillis();
            mEnterBattery = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            SimpleSettings.Misc.putString(mContext, "last_enter_extreme_mode",
                    mEnter + "," + mEnterBattery);
        }

        /**
         * Ignored when no record is open, so a leave without a matching entry keeps the previous
         * exit values.
         */
        public void endRecord() {
            if (!mInRecording) {
                return;
            }
            mExit = System.currentTimeMillis();
            mExitBattery = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            mInRecording = false;
        }

        /**
         * Values are boxed into the JSONObject; fields never set stay 0, for example exit before
         * the first leave.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            addJsonObject(json, "enter", mEnter);
            addJsonObject(json, "enter_battery", mEnterBattery);
            addJsonObject(json, "exit", mExit);
            addJsonObject(json, "exit_battery", mExitBattery);
            addJsonObject(json, "init", mInit);
            return json;
        }

        /**
         * Skips a null JSONObject or value and an empty string; a JSONException from put is
         * dropped, which leaves the key out.
         */
        private void addJsonObject(JSONObject json, String key, Object value) {
            try {
                if (json != null && value != null) {
                    if (value instanceof String && ((String) value).isEmpty()) {
                        return;
                    }
                    json.put(key, value);
                }
            } catch (JSONException e) {}
        }
    }

    /**
     * Disables packages while the mode is on and enables them again on leave. The set is kept in
     * memory and as its toString form in SimpleSettings, so restore works after a restart.
     */
    class DisableComponentsKeeper {
        private static final String EXTREME_DISABLE_COMPONENTS_RESTORE = "extreme_disable_components_restore";

        private Set<String> mRestoreComponents;

        private List<String> sCoreApps = new ArrayList<String>(Arrays.asList(
                "com.miui.systemAdSolution"));

        /**
         * Union of sCoreApps and the cloud parameter list, minus the cloud ignore list, both split
         * on semicolons. Splitting an empty string yields one empty entry, which is removed last.
         * Example: list a;b and ignore list b give sCoreApps plus a.
         */
        private Set<String> getComponents() {
            Set<String> components = new HashSet<String>(sCoreApps);
            String allData = CloudFunctionConfig.getFunctionParameters(mContext,
                    "extreme_disable_components", "");
            String ignoredData = CloudFunctionConfig.getFunctionParameters2(mContext,
                    "extreme_disable_components", "");
            List<String> coreList = Arrays.asList(allData.split(";"));
            List<String> ignoreList = Arrays.asList(ignoredData.split(";"));
            components.addAll(coreList);
            components.removeAll(ignoreList);
            components.remove("");
            return components;
        }

        /**
         * The SimpleSettings switch defaults to true, so packages are disabled unless it was set
         * to false.
         */
        public void disable() {

            if (!SimpleSettings.Misc.getBoolean(mContext,
                    "extreme_disable_components", true)) {
                return;
            }

            Set<String> components = getComponents();
            if (components == null) {
                return;
            }
            PackageManager pm = mContext.getPackageManager();
            if (pm == null) {
                Log.e(TAG, "PackageManager is null!");
                return;
            }
            // Persisted as Set.toString, for example [a, b], the form restore parses back.
            mRestoreComponents = components;
            SimpleSettings.Misc.putString(mContext,
                    EXTREME_DISABLE_COMPONENTS_RESTORE, components.toString());
            //Call disable interface of PMS
            // A package that is missing throws IllegalArgumentException; the later packages are
            // still disabled.
            for (String component : components) {
                try {
                    pm.setApplicationEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "extreme disable comp failed: ", e);
                }
            }
        }

        /**
         * Only when the in-memory set is null, as after a restart, it rebuilds it from the
         * persisted string by dropping the brackets and splitting on comma and space: [a, b] gives
         * a and b. Nothing stored leaves the set empty and returns. Each package is enabled on its
         * own, so one missing package does not stop the rest.
         */
        public void restore() {
            if (mRestoreComponents == null) {
                mRestoreComponents = new HashSet<String>();
                String restoreStr = SimpleSettings.Misc.getString(mContext,
                        EXTREME_DISABLE_COMPONENTS_RESTORE);
                if (!TextUtils.isEmpty(restoreStr)) {
                    mRestoreComponents.addAll(Arrays.asList(
                            restoreStr.substring(1, restoreStr.length() - 1).split(", ")));
                }
            }
            if (mRestoreComponents.isEmpty()) {
                return;
            }
            PackageManager pm = mContext.getPackageManager();
            if (pm == null) {
                Log.e(TAG, "PackageManager is null!");
                return;
            }
            for (String component : mRestoreComponents) {
                try {
                    pm.setApplicationEnabledSetting(component, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "extreme restore comp failed: ", e);
                }
            }
        }
    }
}
