/*
 * Turns battery temperature, battery level and charging state into a temperature mode and an aware
 * value, using a JSON rule set parsed from the cloud observer or from Base64-encoded asset files.
 * Everything is driven through this Handler: the constructor posts MSG_INIT, and bcasInit then
 * registers the battery listener, loads the config, publishes support flags to Settings.System and
 * watches a Secure switch. Battery events update the shared BatteryStatus snapshot and queue
 * MSG_CHECK_STATS. That check recomputes mode and value, broadcasts changes, tells
 * PowerScheduleController about mode changes and writes a sysfs node. Cloud notifications queue
 * MSG_UPDATE_CLOUD, which reloads the config and queues a fresh check.
 */
package com.miui.powerkeeper.statemachine;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Base64;
import android.util.LocalLog;
import android.util.Log;

import cloud.CloudObserver;

import com.android.internal.util.ArrayUtils;
import com.miui.powerkeeper.ContextHelper;
import com.miui.powerkeeper.PowerKeeperInterface;
import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.utils.AssetUtils;
import com.miui.powerkeeper.utils.FileUtil;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import miui.util.FeatureParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton handler: only init creates it, and every state change below is funnelled through
 * messages handled on the looper passed to init.
 */
public class MiawareBcasHandler extends Handler {
    public static final String TAG = "MiawareBcasHandler";
    /**
     * Broadcast action sent by sendStateInfoChange, carrying the extras is_charging, temp_mode and
     * bcas_level.
     */
    public static final String BCAS_TEMP_MODE_CHANGE = "com.miui.powerkeeper.TEMP_MODE_CHANGE";
    /**
     * Per-device asset directory holding local.config; the _intl variant below is tried first, and
     * only on international builds.
     */
    public static final String LOCAL_CONFIG_FILE_PATH = "overlay/" + Build.DEVICE;
    public static final String INTL_LOCAL_CONFIG_FILE_PATH = "overlay/" + Build.DEVICE + "_intl";
    public static final String CONFIG_FILE_NAME = "local.config";
    private static MiawareBcasHandler sInstance;
    /**
     * Serialises updateTempAwareFile so the cached node value and the file write stay consistent.
     */
    private final Object mLock = new Object();
    private final String TEMP_AWARE_PATH_QCOM = "/sys/class/power_debug/temp_aware";
    private final String TEMP_AWARE_PATH_MTK = "/sys/class/thermal/thermal_message/temp_aware";
    private final String LOW_TEMPERATURE_EXTREME_ENDUREANCE_SUPPORT = "low_temperature_extreme_endurance_support";
    private final String PC_LOW_TEMPERATURE_EXTREME_ENDUREANCE_SWITCH = "pc_low_temperature_extreme_endurance_switch";
    private final String LOW_TEMPERATURE_EXTREME_ENDUREANCE_TEMP_MODE_VALUE = "low_temperature_extreme_endurance_temp_mode_value";
    /**
     * Read once at construction; it enables extra logcat output and lets the debug.power.bcas.ui
     * property override the user switch.
     */
    private final boolean DBG_CONTROL = Log.isLoggable("power.bcas", Log.DEBUG);
    private final int MSG_BASE = 0;
    private final int MSG_CHECK_STATS = MSG_BASE + 1;
    private final int MSG_UPDATE_CLOUD = MSG_BASE + 2;
    private final int MSG_INIT = MSG_BASE + 3;
    /**
     * Value written to the aware node whenever the temp mode is at or below the enabling
     * threshold; it is also the value restored by BatteryStatus.reset.
     */
    private static final String DEFAULT_VAL = "9";
    private Context mContext;
    private PowerKeeperManager mPower;
    private PowerKeeperInterface.BatteryChangedCallback mBatteryChangedCallback;
    private BatteryStatus mCurBatteryStatus;
    private BcasConfig mCurBcasConfig;
    private CloudObserver mCloudObserver;
    /**
     * Source of the loaded config: 0 cloud, 1 international asset, 2 device asset, 3 root asset,
     * -1 none. With 3, temperature changes alone do not trigger a check and the sysfs node is
     * never written.
     */
    private int mConfigType = -1;
    private String mTempAwarePath = null;
    /**
     * Last temp mode broadcast; starting at -1 makes the first check count as a mode change, so it
     * also notifies PowerScheduleController.
     */
    private int mSendTempMode;
    /**
     * Last value actually written to the node (mCurTempAwareVal) and last value broadcast
     * (mCurSendAwareVal); both are compared against new results to suppress repeats.
     */
    private String mCurTempAwareVal = "10";
    private String mCurSendAwareVal = "10";
    private boolean mIsMTKDevice = false;
    private boolean mIsInitDone = false;
    /**
     * Mirrors the user's Secure switch; 0 forces temp mode 0 in updateTempMode.
     */
    private int mLowTempEnduranceSwitch = 0;
    /**
     * Mirror of the System support setting, kept so updateBcasCloud writes it only when it flips.
     */
    private int mLowTempEnduranceSupport = 0;
    private int mLowTempEnduranceTempModeValue = 3;
    /**
     * Devices listed here skip only the device-specific asset lookup; a cloud config still wins if
     * present, otherwise the root asset is used.
     */
    private String[] mDefConfigDeviceArr = new String[] {"xuanyuan", "dijun"};
    /**
     * Devices listed here always use the second node path without consulting the feature flag.
     */
    private String[] mThermalAwareFileDeviceArr = new String[] {"dijun", "jinghu"};
    /**
     * Ring buffer of the last 256 log lines, printed by dump.
     */
    private LocalLog mLocalLog = new LocalLog(256);

    /**
     * Parsed rule set. After a successful parse, thresholds are non-increasing, mTempModeNum is
     * thresholds + 1, and mBatteryLevelModeThreshold holds one entry per mode with mAwareModeNum -
     * 1 non-increasing levels.
     */
    private class BcasConfig {
        List<String> mAwareNodeVal = new ArrayList<>();
        List<Integer> mTempModeThreshold = new ArrayList<>();
        List<Integer> mUpTempModeThreshold = new ArrayList<>();
        List<Integer> mDownTempModeThreshold = new ArrayList<>();
        ArrayMap<Integer, int[]> mBatteryLevelModeThreshold = new ArrayMap<>();
        boolean mBcasEnabled = false;
        int mTempModeNum = -1;
        int mAwareModeNum = -1;
        boolean mTempModeFixed = false;
        boolean mIsValid = false;
        int mPowerSaveTempModeValue = 3;
        int mTempAwareEnabledTempModeThreshold = 0;

        /**
         * Returns to the unusable state (mIsValid false), so callers can discard a partly parsed
         * config.
         */
        private void reset() {
            mTempModeThreshold.clear();
            mUpTempModeThreshold.clear();
            mDownTempModeThreshold.clear();
            mAwareNodeVal.clear();
            mBatteryLevelModeThreshold.clear();
            mBcasEnabled = false;
            mTempModeNum = -1;
            mAwareModeNum = -1;
            mTempModeFixed = false;
            mIsValid = false;
            mPowerSaveTempModeValue = 3;
            mTempAwareEnabledTempModeThreshold = 0;
        }

        @Override
        public String toString() {
            String str = "\n";
            str += "bcasconfig    " + "mAwareNodeVal = " + mAwareNodeVal.toString() + ", \n";
            str += "bcasconfig    " + "mTempModeThreshold = " + mTempModeThreshold.toString() + ", \n";
            str += "bcasconfig    " + "mUpTempModeThreshold = " + mUpTempModeThreshold.toString() + ", \n";
            str += "bcasconfig    " + "mDownTempModeThreshold = " + mDownTempModeThreshold.toString() + ", \n";
            str += "bcasconfig    " + "mBatteryLevelModeThreshold = " + mBatteryLevelModeThreshold.toString() + ", \n";
            str += "bcasconfig    " + "mBcasEnabled = " + mBcasEnabled + ", \n";
            str += "bcasconfig    " + "mTempModeNum = " + mTempModeNum + ", \n";
            str += "bcasconfig    " + "mAwareModeNum = " + mAwareModeNum + ", \n";
            str += "bcasconfig    " + "mTempModeFixed = " + mTempModeFixed + ", \n";
            str += "bcasconfig    " + "mPowerSaveTempModeValue = " + mPowerSaveTempModeValue + ", \n";
            str += "bcasconfig    " + "mTempAwareEnabledTempModeThreshold = " + mTempAwareEnabledTempModeThreshold;
            return str;
        }

        /**
         * Clears the config first, so any early return leaves it invalid. It then takes the first
         * available source in order: cloud, international asset, device asset, root asset. Each
         * source's bcas_group is itself a JSON string. It returns true only when bcasSwitch is on
         * and every field passes validation; a disabled switch falls through to the final false.
         * Malformed numbers throw NumberFormatException, which the generic catch turns into false.
         */
        public boolean updateConfig(Context context) {
            try {
                reset();
                String configData = null;
                if (mCloudObserver != null && mCloudObserver.hasConfig(cloud.CloudConfigKeys.BCAS_CONFIG_KEY)) {
                    JSONObject obj = mCloudObserver.getConfig(cloud.CloudConfigKeys.BCAS_CONFIG_KEY);
                    if (obj != null) {
                        // The type is set to 0 even if bcas_group is absent; a later asset source
                        // then overwrites it.
                        mConfigType = 0;
                        configData = obj.optString("bcas_group", null);
                    }
                }

                if (mDefConfigDeviceArr != null && ArrayUtils.contains(mDefConfigDeviceArr, Build.DEVICE)) {
                    writeLocalLog("skip device unique config, just use common default config for debug");
                } else if (configData == null) {
                    if (miui.os.Build.IS_INTERNATIONAL_BUILD
                            && AssetUtils.doesAssetExist(context, INTL_LOCAL_CONFIG_FILE_PATH, CONFIG_FILE_NAME)) {
                        String encodeData = AssetUtils.getStrFromAssetFile(context,
                                INTL_LOCAL_CONFIG_FILE_PATH + "/" + CONFIG_FILE_NAME);
                        if (!TextUtils.isEmpty(encodeData)) {
                            // Asset files hold Base64 text that decodes to a JSON object wrapping
                            // the bcas_group string.
                            String decodeData = new String(Base64.decode(encodeData, Base64.DEFAULT));
                            if (!TextUtils.isEmpty(decodeData)) {
                                mConfigType = 1;
                                configData = new JSONObject(decodeData).optString("bcas_group", null);
                            }
                        }
                    }
                    if (configData == null
                            && AssetUtils.doesAssetExist(context, LOCAL_CONFIG_FILE_PATH, CONFIG_FILE_NAME)) {
                        String encodeData = AssetUtils.getStrFromAssetFile(context,
                                LOCAL_CONFIG_FILE_PATH + "/" + CONFIG_FILE_NAME);
                        if (!TextUtils.isEmpty(encodeData)) {
                            String decodeData = new String(Base64.decode(encodeData, Base64.DEFAULT));
                            if (!TextUtils.isEmpty(decodeData)) {
                                mConfigType = 2;
                                configData = new JSONObject(decodeData).optString("bcas_group", null);
                            }
                        }
                    }
                }

                // Last resort, also reached for devices in mDefConfigDeviceArr when the cloud has
                // nothing.
                if (configData == null) {
                    String encodeData = AssetUtils.getStrFromAssetFile(context, CONFIG_FILE_NAME);
                    if (!TextUtils.isEmpty(encodeData)) {
                        String decodeData = new String(Base64.decode(encodeData, Base64.DEFAULT));
                        if (!TextUtils.isEmpty(decodeData)) {
                            mConfigType = 3;
                            configData = new JSONObject(decodeData).optString("bcas_group", null);
                        }
                    }
                }

                // No usable source at all: the type goes back to -1 and the previous type is
                // logged.
                if (configData == null || configData.isEmpty()) {
                    int lastConfigType = mConfigType;
                    mConfigType = -1;
                    Log.e(TAG, "reset configType, lastConfigType = " + lastConfigType);
                    return false;
                }

                JSONObject configObj = new JSONObject(configData);
                mBcasEnabled = configObj.optBoolean("bcasSwitch", false);
                if (mBcasEnabled) {
                    String modeTemp = configObj.optString("mode_temp", "");
                    String modeTempGap = configObj.optString("mode_temp_gap", "");
                    String modeBatteryLevel = configObj.optString("mode_battery_level", "");
                    String tempAwareVal = configObj.optString("temp_aware_val", "");
                    mPowerSaveTempModeValue = configObj.optInt(
                            "power_save_temp_mode_value", 4);
                    mTempAwareEnabledTempModeThreshold = configObj.optInt(
                            "temp_aware_enabled_temp_mode", 0);

                    // All four strings are required even in fixed mode, where the gap string is
                    // then ignored.
                    if (TextUtils.isEmpty(modeTemp) || TextUtils.isEmpty(modeBatteryLevel)
                            || TextUtils.isEmpty(tempAwareVal) || TextUtils.isEmpty(modeTempGap)) {
                        return false;
                    }
                    // Colon-separated thresholds from warmest to coldest. For example, "300:100"
                    // gives [300,100] and three modes, and a lone 1000 means a single fixed mode.
                    // Equal neighbours pass; a rising value rejects the config.
                    String[] tempModeThresholdArray = modeTemp.split(":");
                    if (tempModeThresholdArray.length == 1
                            && Integer.valueOf(tempModeThresholdArray[0]) == 1000) {
                        mTempModeFixed = true;
                        mTempModeThreshold.clear();
                        mUpTempModeThreshold.clear();
                        mDownTempModeThreshold.clear();
                    } else {
                        for (int i = 0; i < tempModeThresholdArray.length; i++) {
                            mTempModeThreshold.add(Integer.valueOf(tempModeThresholdArray[i]));
                            if (i > 0 && mTempModeThreshold.get(i) > mTempModeThreshold.get(i - 1)) {
                                Log.d(TAG, "updateConfig error for modeTemp is not valid");
                                mTempModeThreshold.clear();
                                return false;
                            }
                        }
                    }

                    // The format is "inc,inc:dec,dec", with offsets added to each threshold. With
                    // [300,100], "20,20:-20,-20" yields up [320,120] and down [280,80]. Without
                    // exactly two parts the bands stay empty and updateTempMode falls back to the
                    // plain thresholds.
                    String[] tempModeGapArray = modeTempGap.split(":");
                    if (!mTempModeFixed && tempModeGapArray.length == 2) {
                        String[] modeTempGapArrayIncrease =  tempModeGapArray[0].split(",");
                        String[] modeTempGapArrayDecrease =  tempModeGapArray[1].split(",");
                        if (modeTempGapArrayIncrease.length != modeTempGapArrayDecrease.length
                                || modeTempGapArrayIncrease.length != mTempModeThreshold.size()) {
                            Log.d(TAG, "updateConfig error for modeTempGapStr is not valid, modeTempGapStr = " + modeTempGap);
                            return false;
                        }
                        for (int i = 0; i < mTempModeThreshold.size(); i++) {
                            int upTemp = mTempModeThreshold.get(i) + Integer.valueOf(modeTempGapArrayIncrease[i]);
                            int downTemp = mTempModeThreshold.get(i) + Integer.valueOf(modeTempGapArrayDecrease[i]);
                            mUpTempModeThreshold.add(upTemp);
                            mDownTempModeThreshold.add(downTemp);
                        }
                        // each band must enclose its threshold and must not overlap the next (lower) band
                        for (int i = 0; i < mUpTempModeThreshold.size(); i++) {
                            // With up [320,120] and down [280,80], band 0 spans 280..320 and band
                            // 1 spans 80..120. Since 280 > 120 the bands are accepted; a down[0]
                            // of 120 would touch band 1 and be rejected.
                            if (mUpTempModeThreshold.get(i) < mTempModeThreshold.get(i)
                                    || mTempModeThreshold.get(i) < mDownTempModeThreshold.get(i)
                                    || (i < mUpTempModeThreshold.size() - 1 && mDownTempModeThreshold.get(i)
                                            <= mUpTempModeThreshold.get(i + 1))) {
                                Log.d(TAG, "updateConfig error for modeTempGap is not valid");
                                mUpTempModeThreshold.clear();
                                mDownTempModeThreshold.clear();
                                return false;
                            }
                        }
                    }

                    // Aware values are stored as raw strings, but checkBatteryStatus later parses
                    // the chosen one as an integer.
                    String[] tempAwareValArray =  tempAwareVal.split(":");
                    for (int i = 0; i < tempAwareValArray.length; i++) {
                        mAwareNodeVal.add(tempAwareValArray[i]);
                    }
                    // A fixed config has no thresholds, so it yields exactly one mode.
                    mTempModeNum = mTempModeThreshold.size() + 1;
                    mAwareModeNum = mAwareNodeVal.size();

                    Log.d(TAG, "updateConfig modeBatteryLevelStr = " + modeBatteryLevel);
                    // Colon-separated groups, one per mode and indexed by mode. Each group holds
                    // comma-separated battery levels, one fewer than the aware values; for
                    // example, three aware values need groups like "60,20".
                    String[] batteryLevelStrArray = modeBatteryLevel.split(":");
                    if (batteryLevelStrArray.length != mTempModeNum) {
                        Log.d(TAG, "updateConfig error mTempModeNum is not valid");
                        return false;
                    }
                    for (int i = 0; i < batteryLevelStrArray.length; i++) {
                        String[] batteryLevels = batteryLevelStrArray[i].split(",");
                        if (batteryLevels.length + 1  != mAwareModeNum) {
                            Log.d(TAG, "updateConfig error for mAwareModeNum is not valid," + i
                                    + " mAwareModeNum = " + mAwareModeNum + ", batteryLevelArrayNum = "
                                    + batteryLevels.length);
                            return false;
                        }
                        int curBatteryLevelArray[] = new int[batteryLevels.length];
                        for (int j = 0; j <  batteryLevels.length; j++) {
                            // Levels must be non-increasing within a group, because
                            // updateAwareNodeVal picks the first level the battery exceeds.
                            if (j > 0
                                    && Integer.valueOf(batteryLevels[j]) > curBatteryLevelArray[j - 1]) {
                                Log.d(TAG, "updateConfig error for mode battery level is not valid," + j
                                        + " last = " + curBatteryLevelArray[j - 1]
                                        + ", cur = " + batteryLevels[j]);
                                return false;
                            }
                            curBatteryLevelArray[j] = Integer.valueOf(batteryLevels[j]);
                        }
                        mBatteryLevelModeThreshold.put(i, curBatteryLevelArray);
                    }
                    // The only place a config becomes usable; both the listener and updateTempMode
                    // require this flag.
                    mIsValid = true;
                    return true;
                }
            } catch (JSONException e) {
                Log.e(TAG, "updateConfig e= " + e);
            } catch (Exception e) {
                Log.e(TAG, "updateConfig e= ", e);
            }
            return false;
        }
    }

    /**
     * Snapshot of the battery used for mode decisions. Its initializers read mPower, so it must be
     * constructed after mPower is assigned. mLastBatteryTemp holds the previous distinct
     * temperature, so the direction of the last change survives level-only updates.
     */
    private class BatteryStatus {
        private int mBatteryLevel = mPower.getBatteryCurLevel();
        private int mBatteryTemp = mPower.getBatteryCurTemp();
        private int mLastBatteryTemp = mBatteryTemp;
        private boolean mBatteryPlugged = mPower.isCharging();
        private int mTempMode = 0;
        private String mAwareNodeVal = DEFAULT_VAL;

        public boolean getBatteryPlugged() {
            return mBatteryPlugged;
        }

        public int getTempMode() {
            return mTempMode;
        }

        /**
         * Besides zeroing the mode, this reloads from mPower and makes the last temperature equal
         * the current one, so no direction is implied afterwards.
         */
        public void reset() {
            updateBatteryStatus();
            mTempMode = 0;
            mAwareNodeVal = DEFAULT_VAL;
        }

        @Override
        public String toString() {
            String str = "";
            str += "  mBatteryLevel = " + mBatteryLevel;
            str += ", mBatteryTemp = " + mBatteryTemp;
            str += ", mLastBatteryTemp = " + mLastBatteryTemp;
            str += ", mBatteryPlugged = " + mBatteryPlugged;
            str += ", mTempMode = " + mTempMode;
            str += ", mAwareNodeVal = " + mAwareNodeVal;
            return str;
        }

        /**
         * Returns the index of the hysteresis band containing temp, or -1. The scan runs from the
         * coldest band upward; validated bands do not overlap, so at most one matches. For
         * example, with bands 280..320 and 80..120, a temp of 100 gives 1.
         */
        private int isInGrayscaleIntreval(int temp, MiawareBcasHandler.BcasConfig config) {
            for (int i = config.mUpTempModeThreshold.size() - 1; i >= 0; i--) {
                if (temp <= config.mUpTempModeThreshold.get(i)
                        && temp >= config.mDownTempModeThreshold.get(i)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Early exits run in a fixed order: invalid config gives mode 0 and false; fixed config,
         * or user switch off without the debug override, gives 0 and true. Otherwise it applies
         * hysteresis and then picks the first threshold the temperature reaches, so a higher mode
         * means colder.
         */
        private boolean updateTempMode(MiawareBcasHandler.BcasConfig config) {
            if (!config.mBcasEnabled || !config.mIsValid) {
                Log.e(TAG, "updateTempMode error for config is not valid");
                mTempMode = 0;
                return false;
            }

            if (config.mTempModeFixed) {
                mTempMode = 0;
                writeLocalLog("temp mode is 0 for not distinguish temp mode");
                return true;
            }

            boolean debugUserSwitch = false;
            if (DBG_CONTROL) {
                // The debug override is only honoured when the power.bcas tag is loggable.
                debugUserSwitch = SystemProperties.getBoolean("debug.power.bcas.ui", false);
            }
            if (mLowTempEnduranceSwitch == 0 && debugUserSwitch == false) {
                mTempMode = 0;
                writeLocalLog("temp mode is 0 for user disabled, mLowTempEnduranceSwitch = "
                        + mLowTempEnduranceSwitch + ", debugUserSwitch = " + debugUserSwitch);
                return true;
            }

            // If both the old and new temperature sit in the same band, the previous mode is kept.
            // With bands 280..320 and 80..120, moving from 290 to 310 keeps the current mode.
            if (mBatteryTemp != mLastBatteryTemp) {
                int currTemGrayIntervelIndex =  isInGrayscaleIntreval(mBatteryTemp, config);
                int lastTempGrayIntervelIndex =  isInGrayscaleIntreval(mLastBatteryTemp, config);
                if (currTemGrayIntervelIndex != -1 && lastTempGrayIntervelIndex == currTemGrayIntervelIndex) {
                    writeLocalLog("ignore temp mode change for temp in the same grayscale interval, mBatteryTemp = "
                            + mBatteryTemp + ", mTempMode = " + mTempMode);
                    return true;
                } else if (lastTempGrayIntervelIndex != currTemGrayIntervelIndex) {
                    writeLocalLog("grayscale interval change, curTempGrayState = " + currTemGrayIntervelIndex
                            + ", lastTempGrayState = " + lastTempGrayIntervelIndex);
                }
            }

            // rising temperature uses the upper thresholds, falling temperature the lower ones
            List<Integer> threshold;
            // With thresholds [300,100], up [320,120] and down [280,80]: rising to 330 gives mode
            // 0 (330 ≥ 320). Falling from 290 to 250 skips 280, reaches 80, and gives mode 1. An
            // unchanged temperature uses the plain thresholds.
            if (mBatteryTemp > mLastBatteryTemp
                    && config.mUpTempModeThreshold.size() == config.mTempModeThreshold.size()) {
                threshold = config.mUpTempModeThreshold;
            } else if (mBatteryTemp < mLastBatteryTemp
                    && config.mDownTempModeThreshold.size() == config.mTempModeThreshold.size()) {
                threshold =  config.mDownTempModeThreshold;
            } else {
                threshold =  config.mTempModeThreshold;
            }
            if (threshold != null) {
                for (int i = 0; i < threshold.size(); i++) {
                    if (mBatteryTemp >= threshold.get(i)) {
                        mTempMode = i;
                        return true;
                    }
                }
                // Colder than every threshold selects the last mode, which equals mTempModeNum -
                // 1.
                mTempMode = threshold.size();
            }
            return true;
        }

        /**
         * Recomputes the mode, then picks the aware value by battery level: the index of the first
         * level the battery strictly exceeds, else the last value. With levels [60,20], a battery
         * at 75 gives index 0, at 60 gives 1 and at 10 gives 2. Any failure resets the snapshot to
         * mode 0 and the default value.
         */
        public boolean updateAwareNodeVal(MiawareBcasHandler.BcasConfig config) {
            try {
                if (!config.mBcasEnabled || !config.mIsValid || !updateTempMode(config)) {
                    Log.e(TAG, "updateAwareNodeVal error for config is not valid");
                    reset();
                    return false;
                }
                int[] batteryLevelArry = config.mBatteryLevelModeThreshold.get(mTempMode);
                if (batteryLevelArry == null || batteryLevelArry.length + 1 != config.mAwareNodeVal.size()) {
                    Log.e(TAG, "updateAwareNodeVal error for not valid config");
                    reset();
                    return false;
                }
                for (int i = 0; i < batteryLevelArry.length; i++) {
                    if (mBatteryLevel > batteryLevelArry[i]) {
                        mAwareNodeVal = config.mAwareNodeVal.get(i);
                        return true;
                    }
                }
                mAwareNodeVal = config.mAwareNodeVal.get(config.mAwareNodeVal.size() - 1);
                return true;
            } catch (Exception e) {
                Log.e(TAG, "updateAwareNodeVal e= ", e);
                reset();
            }
            return false;
        }

        /**
         * Sets the last temperature equal to the current one, so the next updateTempMode sees no
         * direction and uses the plain thresholds. Does nothing while mPower is null.
         */
        public void updateBatteryStatus() {
            if (mPower != null) {
                mBatteryLevel = mPower.getBatteryCurLevel();
                mBatteryTemp = mPower.getBatteryCurTemp();
                mLastBatteryTemp = mBatteryTemp;
                mBatteryPlugged = mPower.isCharging();
            }
        }
    }

    /**
     * Ignores events until the config is valid and enabled, and then reacts only to a level
     * change, a plug change or a temperature change (the last not for root-asset configs). It
     * updates the snapshot and leaves one pending MSG_CHECK_STATS, dropping any queued one.
     */
    private PowerKeeperInterface.BatteryStatusListener mBatteryStatusReceiver =
            new PowerKeeperInterface.BatteryStatusListener() {
        @Override
        public void onBatteryChanged(int status,
                                     int health,
                                     int percent,
                                     int temp,
                                     int plugged,
                                     int ibat) {
            if (mCurBatteryStatus == null || mCurBcasConfig == null || !mCurBcasConfig.mIsValid
                    || !mCurBcasConfig.mBcasEnabled || !((mCurBatteryStatus.mBatteryLevel != percent
                    || (mConfigType != 3 && mCurBatteryStatus.mBatteryTemp != temp)
                    || mCurBatteryStatus.mBatteryPlugged != mPower.isCharging()))) {
                return;
            }
            // Computed before mBatteryPlugged is overwritten below, otherwise the change would be
            // lost.
            int isChragingStateChange = mCurBatteryStatus.mBatteryPlugged !=
                    mPower.isCharging() ? 1 : 0;
            if (DBG_CONTROL || Build.IS_DEBUGGABLE) {
                Log.d(TAG, "onBatteryChanged plug = " + plugged + ", status = " + status
                        + ", level = " + percent + ", temp = " + temp
                        + ", isChragingStateChange = " + isChragingStateChange);
            }
            mCurBatteryStatus.mBatteryLevel = percent;
            // The last temperature only moves when the reading changes, so the rising or falling
            // direction persists across level-only events.
            if (temp != mCurBatteryStatus.mBatteryTemp) {
                mCurBatteryStatus.mLastBatteryTemp = mCurBatteryStatus.mBatteryTemp;
                mCurBatteryStatus.mBatteryTemp = temp;
            }
            mCurBatteryStatus.mBatteryPlugged = mPower.isCharging();
            if (hasMessages(MSG_CHECK_STATS)) {
                removeMessages(MSG_CHECK_STATS);
            }
            // The arg1 flag marks a charging change; obj false marks this as a non-initial check.
            sendMessage(obtainMessage(MSG_CHECK_STATS, isChragingStateChange, -1, false));
        }
    };

    /**
     * Does nothing before bcasInit finishes. It broadcasts on the initial check, a plug change, a
     * mode change or a value change. PowerScheduleController is notified only on a mode change, so
     * that comparison must run before mSendTempMode is updated. The node write is skipped for
     * root-asset configs.
     */
    private void checkBatteryStatus(boolean isInit, int isChragingStateChange) {
        if (mIsInitDone) {
            mCurBatteryStatus.updateAwareNodeVal(mCurBcasConfig);
            if (isInit || isChragingStateChange == 1
                    || mCurBatteryStatus.getTempMode() != mSendTempMode
                    || !mCurSendAwareVal.equals(mCurBatteryStatus.mAwareNodeVal)) {
                sendStateInfoChange(
                        BCAS_TEMP_MODE_CHANGE,
                        mCurBatteryStatus.getTempMode(),
                        Integer.valueOf(mCurBatteryStatus.mAwareNodeVal),
                        mCurBatteryStatus.getBatteryPlugged());
                if (mCurBatteryStatus.getTempMode() != mSendTempMode) {
                    PowerScheduleController.notifyUpdateTempMode(mCurBatteryStatus.getTempMode());
                }
                mSendTempMode = mCurBatteryStatus.getTempMode();
                mCurSendAwareVal = mCurBatteryStatus.mAwareNodeVal;
            }
            if (mConfigType != 3) {
                updateTempAwareFile(mTempAwarePath,
                        mCurBatteryStatus.mAwareNodeVal, mCurBatteryStatus.getTempMode());
            }
        }
    }

    /**
     * mPower is assigned before BatteryStatus, whose field initializers use it. Posting MSG_INIT
     * defers registration and config loading to the looper thread.
     */
    private MiawareBcasHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
        mPower = PowerKeeperManager.getInstance();
        mSendTempMode = -1;
        updateTempAwarePath();
        mCloudObserver = CloudObserver.getInstance();
        mCurBatteryStatus = new BatteryStatus();
        mCurBcasConfig = new BcasConfig();

        sendEmptyMessage(MSG_INIT);
    }

    /**
     * Only the first call's context and looper are used; later calls return the existing instance.
     */
    public static synchronized MiawareBcasHandler init(Context context, Looper looper) {
        if (sInstance == null) {
            sInstance = new MiawareBcasHandler(context, looper);
        }
        return sInstance;
    }

    /**
     * Returns null until init has been called.
     */
    public static MiawareBcasHandler getInstance() {
        return sInstance;
    }

    /**
     * Reports the live mode only when init is done, the config is valid and not fixed, and the
     * user switch is on; otherwise -1. The debug property is not consulted here.
     */
    public static int getCurBcasTempMode() {
        if (sInstance != null && sInstance.mIsInitDone) {
            if (sInstance.mCurBcasConfig.mIsValid && !sInstance.mCurBcasConfig.mTempModeFixed
                    && sInstance.mLowTempEnduranceSwitch != 0) {
                Log.d(TAG, "support curBcasTempMode = " + sInstance.mCurBatteryStatus.getTempMode());
                return sInstance.mCurBatteryStatus.getTempMode();
            }
        }
        Log.d(TAG, "not support getCurBcasTempMode rerurn -1");
        return -1;
    }

    /**
     * The listener is registered before the config loads, but it ignores events until the config
     * is valid. The support flag and the power-save mode value are published to Settings.System.
     * The user switch is read for user 0 and observed. mIsInitDone is set before the first check
     * is posted with isInit true, which forces a broadcast.
     */
    private void bcasInit() {
        mBatteryChangedCallback = new PowerKeeperInterface.BatteryChangedCallback(this,
                mBatteryStatusReceiver);
        mPower.registerBatteryChangedListener(mBatteryChangedCallback);
        if (!mCurBcasConfig.updateConfig(mContext)) {
            writeLocalLog("mCurBcasConfig = " + mCurBcasConfig.toString());
            // Clears fields such as mBcasEnabled that a parse may have set before failing, so the
            // support checks below see a disabled config.
            mCurBcasConfig.reset();
        }
        if (mCurBcasConfig.mBcasEnabled && mCurBcasConfig.mIsValid
                && !mCurBcasConfig.mTempModeFixed) {
            mLowTempEnduranceSupport = 1;
            mLowTempEnduranceTempModeValue = mCurBcasConfig.mPowerSaveTempModeValue;
            Settings.System.putInt(mContext.getContentResolver(),
                    LOW_TEMPERATURE_EXTREME_ENDUREANCE_TEMP_MODE_VALUE, mLowTempEnduranceTempModeValue);
            Settings.System.putInt(mContext.getContentResolver(),
                    LOW_TEMPERATURE_EXTREME_ENDUREANCE_SUPPORT, 1);
        } else {
            mLowTempEnduranceSupport = 0;
            Settings.System.putInt(mContext.getContentResolver(),
                    LOW_TEMPERATURE_EXTREME_ENDUREANCE_SUPPORT, 0);
        }

        mLowTempEnduranceSwitch = Settings.Secure.getIntForUser(mContext.getContentResolver(),
                PC_LOW_TEMPERATURE_EXTREME_ENDUREANCE_SWITCH, 0, 0);
        ContextHelper.getContentResolverForUser(mContext, UserHandle.SYSTEM).registerContentObserver(
                Settings.Secure.getUriFor(PC_LOW_TEMPERATURE_EXTREME_ENDUREANCE_SWITCH),
                false, new ContentObserver(MiawareBcasHandler.this) {
                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        int lastLowTempEnduranceSwitch = mLowTempEnduranceSwitch;
                        mLowTempEnduranceSwitch = Settings.Secure.getIntForUser(
                                mContext.getContentResolver(),
                                PC_LOW_TEMPERATURE_EXTREME_ENDUREANCE_SWITCH, 0, 0);
                        // A real switch flip refreshes the snapshot, which drops the temperature
                        // direction, and queues a check that is neither initial nor a charging
                        // change.
                        if (lastLowTempEnduranceSwitch != mLowTempEnduranceSwitch
                                && mCurBatteryStatus != null && mCurBcasConfig != null
                                && mCurBcasConfig.mIsValid && mCurBcasConfig.mBcasEnabled) {
                            mCurBatteryStatus.updateBatteryStatus();
                            sendMessage(obtainMessage(MSG_CHECK_STATS, -1, -1, false));
                        }
                    }
                });
        mIsInitDone = true;
        sendMessage(obtainMessage(MSG_CHECK_STATS, 0, -1, true));
    }

    /**
     * The data argument is only logged; the reload reads the config again from the cloud observer.
     * Pending reloads collapse into one, and calls before init are dropped because bcasInit loads
     * the config itself.
     */
    public static void notifyUpdateBcasCloud(JSONObject data) {
        if (sInstance != null && sInstance.mIsInitDone) {
            Log.i(TAG, "Cloud-Observer onChange - DY object is " + data);
            if (sInstance.hasMessages(sInstance.MSG_UPDATE_CLOUD)) {
                sInstance.removeMessages(sInstance.MSG_UPDATE_CLOUD);
            }
            sInstance.sendEmptyMessage(sInstance.MSG_UPDATE_CLOUD);
        }
    }

    /**
     * While disabled, the listener skipped events, so the snapshot is refreshed first. The config
     * is then reloaded, settings are written only when their values change, and a normal check is
     * queued so the new rules take effect.
     */
    private void updateBcasCloud() {
        if (mIsInitDone) {
            if (!mCurBcasConfig.mBcasEnabled) {
                mCurBatteryStatus.updateBatteryStatus();
            }
            if (!mCurBcasConfig.updateConfig(mContext)) {
                writeLocalLog("mCurBcasConfig = " + mCurBcasConfig.toString());
                mCurBcasConfig.reset();
            }
            if (mCurBcasConfig.mBcasEnabled && mCurBcasConfig.mIsValid
                    && mLowTempEnduranceTempModeValue != mCurBcasConfig.mPowerSaveTempModeValue) {
                mLowTempEnduranceTempModeValue = mCurBcasConfig.mPowerSaveTempModeValue;
                Settings.System.putInt(mContext.getContentResolver(),
                        LOW_TEMPERATURE_EXTREME_ENDUREANCE_TEMP_MODE_VALUE,
                        mLowTempEnduranceTempModeValue);
            }
            if (mCurBcasConfig.mBcasEnabled && mCurBcasConfig.mIsValid
                    && !mCurBcasConfig.mTempModeFixed) {
                if (mLowTempEnduranceSupport == 0) {
                    mLowTempEnduranceSupport = 1;
                    Settings.System.putInt(mContext.getContentResolver(),
                            LOW_TEMPERATURE_EXTREME_ENDUREANCE_SUPPORT, 1);
                }
            } else if (mLowTempEnduranceSupport == 1) {
                mLowTempEnduranceSupport = 0;
                Settings.System.putInt(mContext.getContentResolver(),
                        LOW_TEMPERATURE_EXTREME_ENDUREANCE_SUPPORT, 0);
            }
            sendMessage(obtainMessage(MSG_CHECK_STATS, -1, -1, false));
        }
    }

    /**
     * Logs the delivered state and broadcasts to all users; the extras are attached only for the
     * temp mode action.
     */
    private void sendStateInfoChange(String action, int powerbalancingMode,
            int mPowerbalancingLevel, boolean isCharging) {
        writeLocalLog("Delivery_status(" + isCharging + "): bcas_mode=" + powerbalancingMode
                        + ",bcas_l=" + mPowerbalancingLevel
                        + ",b_t=" + mCurBatteryStatus.mBatteryTemp
                        + ",b_l=" + mCurBatteryStatus.mBatteryLevel);
        Intent intent = new Intent(action);
        if (BCAS_TEMP_MODE_CHANGE.equals(action)) {
            intent.putExtra("is_charging", isCharging);
            intent.putExtra("temp_mode", powerbalancingMode);
            intent.putExtra("bcas_level", mPowerbalancingLevel);
        }
        mContext.sendBroadcastAsUser(intent, UserHandle.ALL);
    }

    /**
     * Modes at or below the configured enabling threshold write DEFAULT_VAL; with a threshold of
     * 1, modes 0 and 1 write the default and mode 2 writes the configured value. The file is
     * written only when the value differs from the last successful write, so a failed write is
     * retried on the next check.
     */
    private void updateTempAwareFile(String path, String awareVal, int tempMode) {
        synchronized (mLock) {
            // temp modes up to the configured threshold always write the default value
            if (tempMode == 0 || (mCurBcasConfig != null
                    && tempMode <= mCurBcasConfig.mTempAwareEnabledTempModeThreshold)) {
                awareVal = DEFAULT_VAL;
                if (DBG_CONTROL || Build.IS_DEBUGGABLE) {
                    Log.d(TAG, "change aware val for temp mode zero");
                }
            }
            if (!mCurTempAwareVal.equals(awareVal)) {
                if (!FileUtil.writeToFile(path, awareVal)) {
                    Log.e(TAG, "write " + path + " error");
                } else {
                    mCurTempAwareVal = awareVal;
                    writeLocalLog("write temp aware " + awareVal);
                }
            } else if (DBG_CONTROL || Build.IS_DEBUGGABLE) {
                Log.d(TAG, "ignore for the same value: " + awareVal);
            }
        }
    }

    /**
     * Listed devices take the second path directly and leave mIsMTKDevice false; other devices
     * choose by the feature flag read through FeatureParser.
     */
    private void updateTempAwarePath() {
        if (mThermalAwareFileDeviceArr != null
                && ArrayUtils.contains(mThermalAwareFileDeviceArr, Build.DEVICE)) {
            mTempAwarePath = TEMP_AWARE_PATH_MTK;
            return;
        }
        mIsMTKDevice = FeatureParser.getBoolean("is_mediatek", false);
        if (mIsMTKDevice) {
            mTempAwarePath = TEMP_AWARE_PATH_MTK;
        } else {
            mTempAwarePath = TEMP_AWARE_PATH_QCOM;
            writeLocalLog("temp wawre path: " + mTempAwarePath);
        }
    }

    /**
     * Every line goes to the local ring buffer, prefixed with TAG without a separator; logcat
     * output happens only when debug logging is on.
     */
    private void writeLocalLog(String log) {
        if (DBG_CONTROL) {
            Log.i(TAG, log);
        }
        mLocalLog.log(TAG + log);
    }

    /**
     * Only the battery listener is unregistered here; sInstance keeps pointing at this handler.
     */
    public void destroy() {
        Log.w(TAG, "destroy");
        if (mPower != null) {
            mPower.unregisterBatteryChangedListener(mBatteryChangedCallback);
        }
    }

    /**
     * Prints the ring buffer first, then the source type, the snapshot, the config and the cached
     * node, broadcast and settings values.
     */
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        mLocalLog.dump(fd, writer, args);
        writer.println("bcasconfig mConfigType = " + mConfigType);
        writer.println("bcasconfig mCurBatteryStatus: " + mCurBatteryStatus.toString());
        writer.println("bcasconfig mCurBcasConfig: " + mCurBcasConfig.toString());
        writer.println("bcasconfig mTempAwarePath = " + mTempAwarePath);
        writer.println("bcasconfig mCurSendAwareVal = " + mCurSendAwareVal);
        writer.println("bcasconfig mCurTempAwareVal = " + mCurTempAwareVal);
        writer.println("bcasconfig mLowTempEnduranceSupport = " + mLowTempEnduranceSupport);
        writer.println("bcasconfig mLowTempEnduranceSwitch = " + mLowTempEnduranceSwitch);
        writer.println("bcasconfig mLowTempEnduranceTempModeValue = " + mLowTempEnduranceTempModeValue);
    }

    @Override
    public void handleMessage(Message msg) {
        // Every MSG_CHECK_STATS sender sets obj to a Boolean and arg1 to the charging-change flag,
        // which makes the cast below hold.
        switch (msg.what) {
            case MSG_CHECK_STATS:
                boolean isInit = (boolean) msg.obj;
                int isChragingStateChange = msg.arg1;
                if (DBG_CONTROL || Build.IS_DEBUGGABLE) {
                    Log.d(TAG, "MSG_CHECK_STATS isInit = " + isInit + ", isChragingStateChange = " + isChragingStateChange);
                }
                checkBatteryStatus(isInit, isChragingStateChange);
                break;
            case MSG_UPDATE_CLOUD:
                writeLocalLog("MSG_UPDATE_CLOUD");
                updateBcasCloud();
                break;
            case MSG_INIT:
                writeLocalLog("MSG_INIT");
                bcasInit();
                break;
            }
    }
}
