/*
 * Keeps two sets of anomaly thresholds: defaults fixed when the class loads (chosen by
 * DfsUtils.DEBUG) and public fields that updateCloudConfig overwrites from a JSONObject. Each
 * getter returns the field only after an update has completed and set bUseCloudConfig; otherwise
 * it returns the default, and reset switches back to the defaults without clearing the fields.
 * Getters that take a strictLevel multiply the chosen value by getFactor, which combines a
 * per-level multiplier with factorBit, and truncate the result to int. The two toString forms are
 * for logging: one shows the raw default and cloud values, the other shows the effective values
 * for one level.
 */
package com.miui.powerkeeper.dfs;

import android.annotation.NonNull;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Device anomaly detection thresholds.
 * Holds the default parameters and the ones updated from the cloud config.
 */
public class CloudData {
    public static final String TAG = "DFS-CloudData";

    /**
     * Each default is a static final picked once from DfsUtils.DEBUG when the class initializes,
     * so changing DEBUG at run time has no effect here. The debug values are set low to make
     * detection trigger easily.
     */
    private static final int DEFAULT_CURRENT = DfsUtils.DEBUG ? 5 : 25;   // 25mA
    private static final int DEFAULT_WAKEUP = DfsUtils.DEBUG ? 1 : 100;  // 100 times/hour
    private static final int DEFAULT_WAKELOCK = DfsUtils.DEBUG ? 1 : 5;
    private static final int DEFAULT_CURRENT_AOD = DfsUtils.DEBUG ? 20 : 45;   // 45mA
    private static final int DEFAULT_POOR_SIGNAL_RATIO = DfsUtils.DEBUG ? 5 : 25;  // 25%
    private static final int DEFAULT_RXTX_BYTE_RATE = DfsUtils.DEBUG ? 1024 : 50 * 1024;  // 50k Bytes
    private static final int DEFAULT_RXTX_PACKET_RATE = DfsUtils.DEBUG ? 10 : 50;    // 50 packets
    private static final int DEFAULT_SUBSYSTEM_RATIO = DfsUtils.DEBUG ? 100 : 20;   // 20%
    private static final int DEFAULT_FLASHLIGHT = DfsUtils.DEBUG ? 1 : 3;     // 3 min
    private static final int DEFAULT_DEVICE_IDLE_RATIO_ALL = DfsUtils.DEBUG ? 99 : 60;    // 60%
    private static final int DEFAULT_DEVICE_IDLE_RATIO_DEEP = DfsUtils.DEBUG ? 99 : 40;   // 40%
    private static final int DEFAULT_APP_USAGE_ABNORMAL = DfsUtils.DEBUG ? 5 : 100;
    private static final int DEFAULT_APP_USAGE_CHECK_TIME = DfsUtils.DEBUG ? 20 : 900;
    /**
     * Computed in int arithmetic and widened to long by minDurationMs: 1000 * 3600 * 4 =
     * 14,400,000 ms normally, or 120,000 ms (two minutes) in debug.
     */
    private static final int DEFAULT_DURATION = DfsUtils.DEBUG ? 1000 * 120 : 1000 * 3600 * 4;     // 4 hours

    /**
     * These public fields hold the cloud values and start equal to the defaults. Callers should
     * read them through the getters, which ignore them until bUseCloudConfig is true.
     */
    public int maxWakeupCountPerHour = DEFAULT_WAKEUP;
    public int maxWakelockTimePerHour = DEFAULT_WAKELOCK;
    public int abnormalCurrent = DEFAULT_CURRENT;
    public int abnormalCurrentAod = DEFAULT_CURRENT_AOD;
    public long minDurationMs = DEFAULT_DURATION;
    public int flashlightMin = DEFAULT_FLASHLIGHT;
    public int deviceIdleRatioAll = DEFAULT_DEVICE_IDLE_RATIO_ALL;
    public int deviceIdleRatioDeep = DEFAULT_DEVICE_IDLE_RATIO_DEEP;
    public int subsystemRatio = DEFAULT_SUBSYSTEM_RATIO;
    public int poorSignalRatio = DEFAULT_POOR_SIGNAL_RATIO;
    public int appUsageAbnormalThreshold = DEFAULT_APP_USAGE_ABNORMAL;
    public int appUsageAbnormalCheck = DEFAULT_APP_USAGE_CHECK_TIME;
    public int rxtxByteRate = DEFAULT_RXTX_BYTE_RATE;
    public int rxtxPacketRate = DEFAULT_RXTX_PACKET_RATE;

    /**
     * Set only at the end of a complete updateCloudConfig pass and cleared only by reset. It
     * decides, for every getter at once, whether the fields or the defaults are used.
     */
    private boolean bUseCloudConfig = false;
    /**
     * Extra multiplier applied to every strict level, since getFactor multiplies it in last. It is
     * public and nothing in this class sets it.
     */
    public float factorBit = 1.f;

    /**
     * Level 2 gives 2, level 1 gives 4, and any other value (0, 3, negative) gives 1, all times
     * factorBit. Example: level 1 with factorBit 1.5 gives 6.0.
     */
    private float getFactor(int strictLevel) {
        float f = 1.f;
        // 根据Strict mode，来调整标准。
        if (strictLevel == 2) {
            f = 2.f;
        } else if (strictLevel == 1) {
            f = 4.f;
        }

        return f * factorBit;
    }

    /**
     * @return the abnormalCurrent
     */
    public int getAbnormalCurrent(int strictLevel) {
        // Cast after multiplying, so fractions are dropped. Example with non-debug defaults and
        // factorBit 1: level 1 gives 25 * 4 = 100, level 2 gives 50, level 0 gives 25. With
        // factorBit 0.5 at level 0, the result is (int) 12.5 = 12.
        return (int) ((bUseCloudConfig ? abnormalCurrent : DEFAULT_CURRENT) * getFactor(strictLevel));
    }

    /**
     * @return the abnormalCurrentAod
     */
    public int getAbnormalCurrentAod(int strictLevel) {
        return (int) ((bUseCloudConfig ? abnormalCurrentAod : DEFAULT_CURRENT_AOD) * getFactor(strictLevel));
    }

    /**
     * @return the appUsageAbnormalCheck
     */
    public int getAppUsageAbnormalCheck() {
        // Unlike the current and rate getters, this one and the other getters without a
        // strictLevel return the value unscaled, so factorBit does not affect them.
        return bUseCloudConfig ? appUsageAbnormalCheck : DEFAULT_APP_USAGE_CHECK_TIME;
    }

    /**
     * @return the appUsageAbnormalThreshold
     */
    public int getAppUsageAbnormalThreshold() {
        return bUseCloudConfig ? appUsageAbnormalThreshold : DEFAULT_APP_USAGE_ABNORMAL;
    }

    /**
     * @return the deviceIdleRatioAll
     */
    public int getDeviceIdleRatioAll() {
        return bUseCloudConfig ? deviceIdleRatioAll : DEFAULT_DEVICE_IDLE_RATIO_ALL;
    }

    /**
     * @return the deviceIdleRatioDeep
     */
    public int getDeviceIdleRatioDeep() {
        return bUseCloudConfig ? deviceIdleRatioDeep : DEFAULT_DEVICE_IDLE_RATIO_DEEP;
    }

    /**
     * @return the flashlightMin
     */
    public int getFlashlightMin() {
        return bUseCloudConfig ? flashlightMin : DEFAULT_FLASHLIGHT;
    }

    /**
     * @return the maxWakelockTimePerHour
     */
    public int getMaxWakelockTimePerHour(int strictLevel) {
        // The non-debug default of 5 at level 1 becomes 20, and at level 2 becomes 10.
        return (int) ((bUseCloudConfig ? maxWakelockTimePerHour : DEFAULT_WAKELOCK) * getFactor(strictLevel));
    }

    /**
     * @return the maxWakeupCountPerHour
     */
    public int getMaxWakeupCountPerHour(int strictLevel) {
        return (int) ((bUseCloudConfig ? maxWakeupCountPerHour : DEFAULT_WAKEUP) * getFactor(strictLevel));
    }

    /**
     * @return the minDurationMs
     */
    public long getMinDurationMs() {
        return bUseCloudConfig ? minDurationMs : DEFAULT_DURATION;
    }

    /**
     * @return the poorSignalRatio
     */
    public int getPoorSignalRatio(int strictLevel) {
        return (int) ((bUseCloudConfig ? poorSignalRatio : DEFAULT_POOR_SIGNAL_RATIO) * getFactor(strictLevel));
    }

    /**
     * Scaled like the current thresholds: the non-debug default of 50 * 1024 = 51,200 becomes
     * 102,400 at level 2 and 204,800 at level 1.
     */
    public int getRxtxByteRate(int strictLevel) {
        return (int) ((bUseCloudConfig ? rxtxByteRate : DEFAULT_RXTX_BYTE_RATE) * getFactor(strictLevel));
    }

    public int getRxtxPacketRate(int strictLevel) {
        return (int) ((bUseCloudConfig ? rxtxPacketRate : DEFAULT_RXTX_PACKET_RATE) * getFactor(strictLevel));
    }

    /**
     * @return the subsystemRatio
     */
    public int getSubsystemRatio() {
        return bUseCloudConfig ? subsystemRatio : DEFAULT_SUBSYSTEM_RATIO;
    }

    /**
     * Only the flag is cleared. The fields keep their cloud values, so a later update that omits
     * some keys brings those older values back into use.
     */
    public void reset() {
        bUseCloudConfig = false;
    }

    @Override
    @NonNull
    public String toString() {
        // This first block always lists the compile-time defaults, whatever the flag says, and
        // prints the factor for levels 0, 1 and 2 with the current factorBit.
        String ret = "CloudData(Default){"
                + "factor=(" + getFactor(0) + "," + getFactor(1) + "," + getFactor(2) + ")"
                + ", abnormalCurrent=" + DEFAULT_CURRENT
                + ", abnormalCurrentAod=" + DEFAULT_CURRENT_AOD
                + ", maxWakeupCountPerHour=" + DEFAULT_WAKEUP
                + ", maxWakelockTimePerHour=" + DEFAULT_WAKELOCK
                + ", minDurationMs=" + DEFAULT_DURATION
                + ", flashlightMin=" + DEFAULT_FLASHLIGHT
                + ", deviceIdleRatioAll=" + DEFAULT_DEVICE_IDLE_RATIO_ALL
                + ", deviceIdleRatioDeep=" + DEFAULT_DEVICE_IDLE_RATIO_DEEP
                + ", subsystemRatio=" + DEFAULT_SUBSYSTEM_RATIO
                + ", poorSignalRatio=" + DEFAULT_POOR_SIGNAL_RATIO
                + ", appUsageAbnormalThreshold=" + DEFAULT_APP_USAGE_ABNORMAL
                + ", appUsageAbnormalCheck=" + DEFAULT_APP_USAGE_CHECK_TIME
                + ", rxtxByteRate=" + DEFAULT_RXTX_BYTE_RATE
                + ", rxtxPacketRate=" + DEFAULT_RXTX_PACKET_RATE
                + "}";
        // The cloud block is appended only while the flag is set. Otherwise nothing is added.
        ret +=  bUseCloudConfig? "\nCloudData(cloud){"
                + ",abnormalCurrent=" + abnormalCurrent
                + ", abnormalCurrentAod=" + abnormalCurrentAod
                + ", maxWakeupCountPerHour=" + maxWakeupCountPerHour
                + ", maxWakelockTimePerHour=" + maxWakelockTimePerHour
                + ", minDurationMs=" + minDurationMs
                + ", flashlightMin=" + flashlightMin
                + ", deviceIdleRatioAll=" + deviceIdleRatioAll
                + ", deviceIdleRatioDeep=" + deviceIdleRatioDeep
                + ", subsystemRatio=" + subsystemRatio
                + ", poorSignalRatio=" + poorSignalRatio
                + ", appUsageAbnormalThreshold=" + appUsageAbnormalThreshold
                + ", appUsageAbnormalCheck=" + appUsageAbnormalCheck
                + ", rxtxByteRate=" + rxtxByteRate
                + ", rxtxPacketRate=" + rxtxPacketRate
                + "}" : "";

        return ret;
    }

    /**
     * Every key is optional, and a missing key leaves its field unchanged. A value of the wrong
     * type makes the getter throw JSONException. Fields assigned before that key keep their new
     * values, but the flag is not set in that call, so a first update that fails leaves the
     * getters on the defaults.
     */
    public void updateCloudConfig(JSONObject json) {
        try {
            // getLong is used because this duration is held as a long in milliseconds. All the
            // other thresholds here are read with getInt.
            if (json.has("minDurationMs")) {
                minDurationMs = json.getLong("minDurationMs");
            }

            if (json.has("maxWakelockTimePerHour")) {
                maxWakelockTimePerHour = json.getInt("maxWakelockTimePerHour");
            }

            if (json.has("maxWakeupCountPerHour")) {
                maxWakeupCountPerHour = json.getInt("maxWakeupCountPerHour");
            }

            if (json.has("abnormalCurrent")) {
                abnormalCurrent = json.getInt("abnormalCurrent");
            }

            if (json.has("abnormalCurrentAod")) {
                abnormalCurrentAod = json.getInt("abnormalCurrentAod");
            }

            if (json.has("flashlightMin")) {
                flashlightMin = json.getInt("flashlightMin");
            }

            if (json.has("deviceIdleRatioAll")) {
                deviceIdleRatioAll = json.getInt("deviceIdleRatioAll");
            }

            if (json.has("deviceIdleRatioDeep")) {
                deviceIdleRatioDeep = json.getInt("deviceIdleRatioDeep");
            }

            if (json.has("subsystemRatio")) {
                subsystemRatio = json.getInt("subsystemRatio");
            }

            if (json.has("poorSignalRatio")) {
                poorSignalRatio = json.getInt("poorSignalRatio");
            }

            if (json.has("appUsageAbnormalThreshold")) {
                appUsageAbnormalThreshold = json.getInt("appUsageAbnormalThreshold");
            }

            if (json.has("appUsageAbnormalCheck")) {
                appUsageAbnormalCheck = json.getInt("appUsageAbnormalCheck");
            }
            // Logged before the flag is set, so on a first update the output shows only the
            // default block and not the newly read values.
            Log.d(TAG, this.toString());
            // Set last, so the getters switch to cloud values only after every present key has
            // parsed.
            bUseCloudConfig = true; //是否启用云控参数
        } catch (JSONException e) {
            // Concatenating this calls toString(), which logs the defaults and, if an earlier
            // update had succeeded, the cloud values.
            Log.d(TAG, "Cloud config parse error. CloudData=" + this);
        }
    }



    /**
     * Unlike toString(), this form shows the effective values the getters would return for this
     * level, with scaling, truncation and the cloud-or-default choice already applied.
     */
    public String toString(int strictLevel) {
        String ret = "CloudData(scene=" + strictLevel + "){"
                + "factorBit=" + factorBit
                + ", factor=" + getFactor(strictLevel)
                + ", abnormalCurrent=" + getAbnormalCurrent(strictLevel)
                + ", abnormalCurrentAod=" + getAbnormalCurrentAod(strictLevel)
                + ", maxWakeupCountPerHour=" + getMaxWakeupCountPerHour(strictLevel)
                + ", maxWakelockTimePerHour=" + getMaxWakelockTimePerHour(strictLevel)
                + ", minDurationMs=" + getMinDurationMs()
                + ", flashlightMin=" + getFlashlightMin()
                + ", deviceIdleRatioAll=" + getDeviceIdleRatioAll()
                + ", deviceIdleRatioDeep=" + getDeviceIdleRatioDeep()
                + ", subsystemRatio=" + getSubsystemRatio()
                + ", poorSignalRatio=" + getPoorSignalRatio(strictLevel)
                + ", appUsageAbnormalThreshold=" + getAppUsageAbnormalThreshold()
                + ", appUsageAbnormalCheck=" + getAppUsageAbnormalCheck()
                + ", rxtxByteRate=" + getRxtxByteRate(strictLevel)
                + ", rxtxPacketRate=" + getRxtxPacketRate(strictLevel)
                + "}";

        return ret;
    }

}
