/*
 * Decides the action for an app flagged for partial wakelock use with the screen off. getRule
 * first rejects priorities that cannot fit the cloud wakelock limit ratio, then excuses apps with
 * heavy screen-off network traffic or, when unmanaged, audio that explains the wakelock time. It
 * finally asks the stats object whether the excess is continuously abnormal before returning the
 * policy action. isTimeCountChecked is a separate test of wakelock frequency against duration.
 */
package com.miui.powerkeeper.powerchecker;

import android.os.Build;
import android.util.Log;

public class AppWakelockPolicyMaker extends PowerCheckerPolicyMaker {
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    private static final String TAG = "AppWakelockPolicyMaker";

    private PowerCheckerCloudPolicy mCloudPolicy;
    private PowerCheckerProcessNotifier mNotifier;

    public AppWakelockPolicyMaker(PowerCheckerCloudPolicy cloudPolicy, PowerCheckerProcessNotifier notifier) {
        this.mCloudPolicy = cloudPolicy;
        this.mNotifier = notifier;
    }

    /**
     * Returns true when screen-off audio accounts for the wakelock: either audio alone reaches ten
     * minus the cloud audio threshold in units of 10% of battery realtime, or the wakelock time
     * beyond audio stays below the trigger level for type 1. For example, realtime 100000 ms gives
     * unit 10000; 30000 ms audio gives ratio 3.0, which fails against threshold 3 (needs 7), so
     * with a 100000 ms wakelock delta the 70000 ms remainder gives priority 7.0, and a trigger
     * level of 7 or less makes the result false.
     */
    private boolean IsAudioOnSenceActiveScreenOff(PowerCheckerNotifier.AppPowerExceedInfo appInfo) {
        long audioOnMs = appInfo.info.screenOffAudioOnTimeMs;
        boolean notAppWakelock = false;
        double audioOnRatio = 0.0;
        long whichBatteryRealtimeMs;

        // No screen-off audio means no excuse: the method returns false.
        if (audioOnMs > 0) {
            // Wakelock time accumulated since the previous sample, taken as the difference between
            // the current and last snapshot.
            long totalPartialSinceChargedMs = appInfo.info.totalPartialSinceCharged
                    - appInfo.lastInfo.totalPartialSinceCharged;
            whichBatteryRealtimeMs = mNotifier.getBatteryRealTimeInc() / 1000;

            long bathteryRealtimeThreshold = whichBatteryRealtimeMs * 10 / 100;
            if (bathteryRealtimeThreshold > 0 && audioOnMs > bathteryRealtimeThreshold) {
                audioOnRatio = audioOnMs * 1.0 / bathteryRealtimeThreshold;
            }
            if (DEBUG) {
                Log.d(TAG, "AudioOn ScreenOff, uid = " + appInfo.uid + ", audioOnTimeMs = " + audioOnMs
                        + ", audioOnRatio = " + audioOnRatio
                        + ", whichBatteryRealtimeMs = " + whichBatteryRealtimeMs
                        + ", totalPartialSinceChargedInc = " + totalPartialSinceChargedMs);
            }

            if (audioOnRatio >= 10 - mCloudPolicy.getAudioOnThreshold()) {
                notAppWakelock = true;
            }
            if (!notAppWakelock) {
                // audio counts as active unless the wakelock time outside audio is itself heavy
                notAppWakelock = true;
                // A wakelock total no larger than the audio time, a zero unit, or a remainder
                // within one unit leaves the result true.
                if (totalPartialSinceChargedMs > audioOnMs) {
                    long excludeAudioPartialWakelockTime = totalPartialSinceChargedMs - audioOnMs;
                    if (bathteryRealtimeThreshold > 0 && excludeAudioPartialWakelockTime > bathteryRealtimeThreshold) {
                        double excludeAudioPWLPriority = excludeAudioPartialWakelockTime * 1.0 / bathteryRealtimeThreshold;
                        if (DEBUG) {
                            Log.d(TAG, "AudioOn ScreenOff, excludeAudioPWLPriority = " + excludeAudioPWLPriority);
                        }
                        if (excludeAudioPWLPriority >= mCloudPolicy.getTriggerLevel(1)) {
                            notAppWakelock = false;
                        }
                    }
                }
            }
        }

        return notAppWakelock;
    }

    private boolean IsDownloadSenceActiveScreenOff(PowerCheckerNotifier.AppPowerExceedInfo appInfo) {
        long bytes = appInfo.info.screenOffBytes;
        double netSpeed;
        long whichBatteryRealtimeMs;
        boolean isActive = false;

        if (bytes > 0) {
            // Time base is the whole battery realtime since current, with no foreground exclusion,
            // and the speed must strictly exceed the cloud threshold.
            whichBatteryRealtimeMs = mNotifier.getBatteryRealTimeSinceCurrent() / 1000;
            netSpeed = 0.0;
            if (whichBatteryRealtimeMs > 0) {
                netSpeed = bytes * 1000.0 / whichBatteryRealtimeMs;
            }

            if (DEBUG) {
                Log.d(TAG, "Download ScreenOff, uid = " + appInfo.uid + ", Bytes = " + bytes
                        + ", netSpeed = " + netSpeed
                        + ", whichBatteryRealtimeMs = " + whichBatteryRealtimeMs);
            }

            if (netSpeed > mCloudPolicy.getNetworkSpeedThreshold()) {
                isActive = true;
            }
        }
        return isActive;
    }

    private boolean isResultUnreasonable(int level) {
        boolean isUnreasonable = false;
        int wakelockTriggerPercent = mCloudPolicy.getDefaultLimitRatio(1);
        // Integer division bounds the priority: with a 30 percent ratio, 100 / 30 = 3, so level 4
        // and up is unreasonable; a ratio of 0 or less disables the check.
        if (wakelockTriggerPercent > 0 && level > 100 / wakelockTriggerPercent) {
            isUnreasonable = true;
        }
        return isUnreasonable;
    }

    @Override
    public int getRule(int uid, String pkg, PowerCheckerNotifier.PowerExceedInfo info,
            PowerCheckerProcessStats.StatsInfo statsInfo, boolean managed) {
        PowerCheckerNotifier.AppPowerExceedInfo appInfo = (PowerCheckerNotifier.AppPowerExceedInfo) info;
        int type = appInfo.type;
        int level = appInfo.priority;
        boolean abnormal;
        boolean unreasonable;

        PowerCheckerCloudPolicy.AppPolicy appPolicy = mCloudPolicy.getAppPolicy(type, pkg);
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

        // Runs before the scene checks, so an unreasonable level returns 204 even for an app with
        // heavy traffic or audio.
        unreasonable = isResultUnreasonable(level);
        if (unreasonable) {
            Log.d(TAG, "app result is unreasonable, type = " + type + ", uid = " + uid
                    + ", pkg = " + pkg
                    + ", level = " + level);
            return 204;
        }

        if (IsDownloadSenceActiveScreenOff(appInfo)) {
            Log.d(TAG, "ignore for download scene active, type = " + type + ", uid = " + uid
                    + ", pkg = " + pkg
                    + ", level = " + level);
            return 201;
        }
        if (IsAudioOnSenceActiveScreenOff(appInfo) && (!managed)) {
            Log.d(TAG, "ignore for audio scene active, type = " + type + ", uid = " + uid
                    + ", pkg = " + pkg
                    + ", level = " + level);
            return 203;
        }

        // Every remaining case goes through the continuous-abnormal check; unlike the common
        // maker, the rule count does not gate it.
        abnormal = statsInfo.isContinuousAbnormal(type, level,
                ruleTriggerLevel, ruleCount,
                205);
        if (abnormal) {
            Log.d(TAG, "partial wakelock, type = " + type + ", uid = " + uid
                    + ", pkg = " + pkg
                    + ", level = " + level);

            // A rule of 0 maps to 109; a result that is not abnormal falls through to 205.
            if (rule == 0) {
                Log.d(TAG, "ignore for app process ignored, type = " + type + ", uid = " + uid
                        + ", pkg = " + pkg
                        + ", level = " + level);
                return 109;
            }

            return rule;
        }

        Log.d(TAG, "ignore for app wakelock ignored, type = " + type + ", uid = " + uid
                + ", pkg = " + pkg
                + ", level = " + level);
        return 205;
    }

    /**
     * Any zero or negative input returns false.
     */
    public boolean isTimeCountChecked(long whichBatteryRealtimeMs,
            int wakelockCount, long totalTime) {
        boolean checked = false;
        if (whichBatteryRealtimeMs > 0 && wakelockCount > 0 && totalTime > 0) {
            int wakelockTimeBase = mCloudPolicy.getPartialWLTimeBase();
            int wakelockCountBase = mCloudPolicy.getPartialWLCountBase();
            // Count scaled to one hour of realtime, e.g. 5 wakelocks in 1,800,000 ms gives 10; the
            // long cast keeps wakelockCount * 3,600,000 from overflowing int.
            long countPerHour = (long) wakelockCount * 60 * 60 * 1000 / whichBatteryRealtimeMs;
            long timePerCount = totalTime / wakelockCount;

            // Three tiers trade frequency for duration: with count base 10 and time base 1000, 10
            // per hour needs an average time of at least 4000 per wakelock, 20 needs 2000, and 40
            // needs 1000.
            if ((countPerHour >= wakelockCountBase && timePerCount >= wakelockTimeBase * 4)
                    || (countPerHour >= 2 * wakelockCountBase && timePerCount >= wakelockTimeBase * 2)
                    || (countPerHour >= 4 * wakelockCountBase && timePerCount >= wakelockTimeBase)) {
                checked = true;
            }
        }
        return checked;
    }
}
