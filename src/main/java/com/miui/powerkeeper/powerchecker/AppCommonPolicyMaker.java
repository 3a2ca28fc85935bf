/*
 * Decides the action for an app whose background power use exceeded a limit, returning a rule code
 * from getRule. Thresholds come from the shared cloud policy, either a per-package AppPolicy or
 * the defaults for the exceed type, and time bases come from the process notifier. Before any
 * policy rule applies, two background scene checks can excuse the app: heavy network traffic
 * first, then heavy audio for apps that are not managed. Policies with a count above 1 also go
 * through the stats object's loose-level check.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.os.Build;
import android.util.Log;

public class AppCommonPolicyMaker extends PowerCheckerPolicyMaker {
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    private static final String TAG = "AppCommonPolicyMaker";

    private PowerCheckerCloudPolicy mCloudPolicy;
    private PowerCheckerProcessNotifier mNotifier;
    private Context mContext;

    public AppCommonPolicyMaker(Context context, PowerCheckerCloudPolicy cloudPolicy, PowerCheckerProcessNotifier notifier) {
        this.mCloudPolicy = cloudPolicy;
        this.mNotifier = notifier;
        this.mContext = context;
    }

    /**
     * Audio counts as active when background audio time, in units of 10% of the non-foreground
     * realtime, reaches the cloud audio threshold. For example, realtime 100000 ms with 20000 ms
     * foreground leaves 80000 ms and an 8000 ms unit, so 24000 ms of audio gives ratio 3.0.
     */
    private boolean IsAudioOnSenceActiveAppBackground(PowerCheckerNotifier.AppPowerExceedInfo appInfo) {
        long audioOnMs = appInfo.info.backgroundAudioOnTimeMs;
        double audioOnRatio;
        long whichBatteryRealtimeMs;
        boolean isActive = false;

        if (audioOnMs > 0) {
            long fgActivityTimeMs = appInfo.info.fgActivityTimeMs;
            audioOnRatio = 0.0;
            long batteryRealtimeFgExcluded = 0;
            whichBatteryRealtimeMs = mNotifier.getBatteryRealTimeInc() / 1000;

            // When foreground time covers the whole realtime, the excluded time stays 0 and the
            // ratio stays 0.0, so the result is true only if the cloud threshold is zero or less.
            if (whichBatteryRealtimeMs > fgActivityTimeMs) {
                batteryRealtimeFgExcluded = whichBatteryRealtimeMs - fgActivityTimeMs;
            }
            if (batteryRealtimeFgExcluded > 0) {
                // Integer math: fewer than 10 ms of non-foreground time yields a unit of 0, which
                // leaves the ratio at 0.0.
                long excludeAudioThreshold = batteryRealtimeFgExcluded * 10 / 100;
                // Audio must exceed one unit to get a ratio, so a nonzero ratio is always above
                // 1.0.
                if (excludeAudioThreshold > 0 && audioOnMs > excludeAudioThreshold) {
                    audioOnRatio = audioOnMs * 1.0 / excludeAudioThreshold;
                }
            }
            if (DEBUG) {
                Log.d(TAG, "AudioOn AppBackground, uid = " + appInfo.uid + ", audioOnTimeMs = " + audioOnMs
                        + ", audioOnRatio = " + audioOnRatio
                        + ", whichBatteryRealtimeMs = " + whichBatteryRealtimeMs
                        + ", fgActivityTimeMs = " + fgActivityTimeMs);
            }

            if (audioOnRatio >= mCloudPolicy.getAudioOnThreshold()) {
                isActive = true;
            }
        }
        return isActive;
    }

    private boolean IsDownloadSenceActiveAppBackground(PowerCheckerNotifier.AppPowerExceedInfo appInfo) {
        long bytes = appInfo.info.backgroundBytes;
        double netSpeed;
        boolean isActive = false;

        if (bytes > 0) {
            long fgActivityTimeMs = appInfo.info.fgActivityTimeMs;
            netSpeed = 0.0;
            // Unlike the audio check, the time base here is the notifier's dummy realtime since
            // current rather than the battery realtime increment.
            long whichBatteryRealtimeMs = mNotifier.getDummyRealTimeSinceCurrent() / 1000;
			long dummyRealtimeFgExcluded = 0;

            if (whichBatteryRealtimeMs > fgActivityTimeMs) {
                dummyRealtimeFgExcluded = whichBatteryRealtimeMs - fgActivityTimeMs;
            }

            if (bytes > 0 && dummyRealtimeFgExcluded > 0) {
                // Bytes per second over the non-foreground time; for example 5,000,000 bytes with
                // 100000 ms realtime and 20000 ms foreground gives 5,000,000 * 1000 / 80000 =
                // 62500.
                netSpeed = bytes * 1000.0 / dummyRealtimeFgExcluded;
            }

            if (DEBUG) {
                Log.d(TAG, "Download AppBackground, uid = " + appInfo.uid + ", Bytes = " + bytes
                        + ", netSpeed = " + netSpeed
                        + ", whichBatteryRealtimeMs = " + whichBatteryRealtimeMs
                        + ", fgActivityTimeMs = " + fgActivityTimeMs);
            }

            // Strictly greater than, so a speed equal to the threshold does not count.
            if (netSpeed > mCloudPolicy.getNetworkSpeedThreshold()) {
                isActive = true;
            }
        }
        return isActive;
    }

    @Override
    public int getRule(int uid, String pkg, PowerCheckerNotifier.PowerExceedInfo info,
            PowerCheckerProcessStats.StatsInfo statsInfo, boolean managed) {
        PowerCheckerNotifier.AppPowerExceedInfo appInfo = (PowerCheckerNotifier.AppPowerExceedInfo) info;
        int type = appInfo.type;
        int level = appInfo.priority;
        boolean active = true;

        // type 4 looks the policy up by the package that owns the uid
        String policyPkg = pkg;
        if (type == 4) {
            policyPkg = PowerCheckerCloudConfigure.getPackageNameByUid(mContext, uid);
        }
        // A per-package AppPolicy, when present, supplies all three values; otherwise each comes
        // from the cloud defaults for the type.
        PowerCheckerCloudPolicy.AppPolicy appPolicy = mCloudPolicy.getAppPolicy(type, policyPkg);
        int ruleTriggerLevel, ruleCount, rule;
        if (appPolicy != null) {
            ruleTriggerLevel = appPolicy.getPolicyLevel();
            ruleCount = appPolicy.getPolicyCount();
            rule = appPolicy.getPolicyAction();
        } else {
            ruleTriggerLevel = mCloudPolicy.getTriggerLevel(type);
            ruleCount = mCloudPolicy.getPolicyCount(type);
            rule = mCloudPolicy.getActionRule(type);
        }

		// The scene checks run after the policy lookup and before any rule, so they override every
		// policy; the download check ignores the managed flag, while the audio excuse (203)
		// applies only to unmanaged apps.
		if (IsDownloadSenceActiveAppBackground(appInfo)) {
            Log.d(TAG, "ignore for download scene active, type = " + type + ", uid = " + uid
                    + ", pkg = " + pkg
                    + ", level = " + level);
            return 201;
        }
        if (IsAudioOnSenceActiveAppBackground(appInfo) && (!managed)) {
            Log.d(TAG, "ignore for audio scene active, type = " + type + ", uid = " + uid
                    + ", pkg = " + pkg
                    + ", level = " + level);
            return 203;
        }

        // A count of 1 or less skips the loose check; otherwise the stats object decides from the
        // priority, trigger level and count, and a false result returns 110.
        if (ruleCount > 1) {
            active = statsInfo.isLoosePolicyLevel(type,
                    level, ruleTriggerLevel, ruleCount,
                    110);
            if (!active) {
                Log.d(TAG, "ignore for app loose ignored, type = " + type + ", uid = " + uid
                        + ", statsInfo = " + statsInfo);
                return 110;
            }
            Log.d(TAG, "app get loose , type = " + type + ", uid = " + uid
                    + ", statsInfo = " + statsInfo);
        }

		// A rule of 0 is reported as 109 instead of being returned; any other rule is returned
		// unchanged.
		if (rule == 0) {
            Log.d(TAG, "ignore for app process ignored, type = " + type + ", uid = " + uid
                    + ", pkg = " + pkg
                    + ", level = " + level);
            return 109;
        }

        return rule;
    }
}
