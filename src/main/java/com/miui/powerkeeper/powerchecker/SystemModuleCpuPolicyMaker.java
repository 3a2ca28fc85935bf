/*
 * Chooses the action for a system module flagged for CPU use, from a per-package AppPolicy or the
 * cloud defaults for the type.
 */
package com.miui.powerkeeper.powerchecker;

import android.os.Build;
import android.util.Log;

public class SystemModuleCpuPolicyMaker extends PowerCheckerPolicyMaker {
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    private PowerCheckerCloudPolicy mCloudPolicy;
    private static final String TAG = "SMCpuPolicyMaker";

    public SystemModuleCpuPolicyMaker(PowerCheckerCloudPolicy cloudPolicy) {
        this.mCloudPolicy = cloudPolicy;
    }

    @Override
    public int getRule(int uid, String pkg, PowerCheckerNotifier.PowerExceedInfo info,
            PowerCheckerProcessStats.StatsInfo statsInfo, boolean managed) {
        PowerCheckerNotifier.AppPowerExceedInfo appInfo = (PowerCheckerNotifier.AppPowerExceedInfo) info;
        int type = appInfo.type;
        int level = appInfo.priority;
        boolean abnormal = false;
        // Default action 4 is used whenever no per-package AppPolicy exists, since the fallback
        // branch reads only the trigger level and count from the cloud defaults.
        int rule = 4;

        PowerCheckerCloudPolicy.AppPolicy appPolicy = mCloudPolicy.getAppPolicy(type, pkg);
        int ruleTriggerLevel, ruleCount;
        if (appPolicy != null) {
            ruleTriggerLevel = appPolicy.getPolicyLevel();
            ruleCount = appPolicy.getPolicyCount();
            rule = appPolicy.getPolicyAction();
        } else {
            ruleTriggerLevel = mCloudPolicy.getTriggerLevel(type);
            ruleCount = mCloudPolicy.getPolicyCount(type);
        }

        // With a count above 1 the rule applies only when the stats object reports the module
        // heavy; otherwise any nonzero rule applies directly.
        if (ruleCount > 1) {
            abnormal = statsInfo.isHeavyPolicyLevel(type,
                    level, ruleTriggerLevel, ruleCount);
            if (abnormal) {
                Log.d(TAG, "system is heavy , type = " + type + ", uid = " + uid
                            + ", statsInfo = " + statsInfo);
                return rule;
            } else {
                Log.d(TAG, "ignore for system is not heavy, type = " + type + ", uid = " + uid
                        + ", statsInfo = " + statsInfo);
            }
        } else {
            if (rule != 0) {
                return rule;
            }
            Log.d(TAG, "ignore for system module ignored, type = " + type + ", uid = " + uid
                    + ", pkg = " + pkg
                    + ", level = " + level);
        }

        // 0 is returned for every ignored case: not heavy, or a single-count policy whose rule is
        // 0.
        return 0;
    }
}
