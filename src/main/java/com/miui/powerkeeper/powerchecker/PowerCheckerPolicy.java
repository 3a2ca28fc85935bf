/*
 * Decides whether a detected power anomaly for an app is acted on, and which rule applies. It
 * combines cloud-supplied thresholds from PowerCheckerCloudPolicy with live checks on package
 * state, lock state, the current input method, network and audio activity, and the rate limits
 * kept in the shared PowerCheckerProcessStats. preFiltered is a cheap gate on the type, priority
 * and process name. getAppRule then runs an ordered chain of exemptions and returns either the
 * configured action or a negative reason code. The notifier supplies battery realtime deltas, used
 * to turn byte counts and audio time into rates.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.powerchecker.PowerCheckerProcessStats.AppStatsInfo;
import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.whetstone.WhetstoneManager;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class PowerCheckerPolicy {
    private static final String TAG = "PowerCheckerPolicy";
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /**
     * Action rules returned by the cloud policy and by getAppRule; RULE_IGNORE (0) means no action
     * for that anomaly type.
     */
    public static final int RULE_IGNORE = 0;
    public static final int RULE_NOTIFY = 1;
    public static final int RULE_AUTO_KILL = 2;
    public static final int RULE_USER_KILL = 3;

    /**
     * Negative codes returned by getAppRule in place of an action, one for each exemption check,
     * so callers can tell which check suppressed the rule.
     */
    public static final int RULE_IGNORE_REASON_PACKAGE_STOPPED = -1;
    public static final int RULE_IGNORE_REASON_PACKAGE_LOCKED = -2;
    public static final int RULE_IGNORE_REASON_CURRENT_IME = -3;
    public static final int RULE_IGNORE_REASON_DOWNLOAD_ACTIVE = -4;
    public static final int RULE_IGNORE_REASON_APP_ACTIVE = -5;
    public static final int RULE_IGNORE_REASON_APP_COUNT_EXCEED = -6;
    public static final int RULE_IGNORE_REASON_APP_TIME_EXCEED = -7;
    public static final int RULE_IGNORE_REASON_TOTAL_COUNT_EXCEED = -8;
    public static final int RULE_IGNORE_REASON_TOTAL_TIME_EXCEED = -9;
    public static final int RULE_IGNORE_REASON_AUDIO_ACTIVE = -10;

    private Context mContext;

    private PowerCheckerCloudPolicy mPowerCheckerCloudPolicy;
    private PowerCheckerProcessStats mProcessStats;
    private PowerCheckerProcessNotifier mNotifier;

    /**
     * Percent of elapsed time used as the audio time budget; with 10, one hour of realtime gives a
     * budget of 360,000 ms.
     */
    private int mDefaultTimeLimitRatio = 10;

    public PowerCheckerPolicy(Context context, PowerCheckerProcessStats processStats, PowerCheckerProcessNotifier notifier) {
        mContext = context;
        mPowerCheckerCloudPolicy = new PowerCheckerCloudPolicy(context);
        mProcessStats = processStats;
        mNotifier = notifier;
    }

    public void updatePolicy() {
        mPowerCheckerCloudPolicy.updatePolicy();
    }

    public int getMinCheckTimeInterval() {
        return mPowerCheckerCloudPolicy.getMinCheckTimeInterval();
    }

    /**
     * Returns true when the anomaly should be skipped and false only when every gate passes. The
     * do/while(false) lets each check break out early with filtered still true, so the order of
     * checks is also the order of short-circuiting.
     */
    public boolean preFiltered(int type, int uid, int priority, String processName, String foregroundPackageName) {
        boolean filtered = true;
        do {
            if (!mPowerCheckerCloudPolicy.isEnable()) {
                break;
            }

            int rule = mPowerCheckerCloudPolicy.getActionRule(type);
            if (rule == RULE_IGNORE) {
                break;
            }

            int triggerLevel = mPowerCheckerCloudPolicy.getTriggerLevel(type);
            // A priority below the cloud trigger level for this type is too weak to report.
            if (priority < triggerLevel) {
                break;
            }

            if (isAppProcessIgnored(type, uid, processName)) {
                break;
            }

            // type 4: background CPU time check
            if (type == 4) {
                String packageName = PackageUtil.getPackageNameByProcessName(processName);
                if (packageName != null && packageName.equals(foregroundPackageName)) {
                    Log.d(TAG, "  skip for proc (as foreground):" + processName);
                    break;
                }
            }

            filtered = false;
        } while (false);
        return filtered;
    }

    public boolean isPartialWakelockDetectIgnored(int type) {
        return mPowerCheckerCloudPolicy.isPartialWakelockDetectIgnored(type);
    }

    public boolean isWifiScanDetectIgnored(int type) {
        return mPowerCheckerCloudPolicy.isWifiScanDetectIgnored(type);
    }

    public boolean isBgGPSTimeDetectIgnored(int type) {
        return mPowerCheckerCloudPolicy.isBgGPSTimeDetectIgnored(type);
    }

    public boolean isBgCPUTimeDetectIgnored(String processName) {
        return mPowerCheckerCloudPolicy.isBgCPUTimeDetectIgnored(processName);
    }

    public boolean isWakeupAlarmDetectIgnored(String processName) {
        return mPowerCheckerCloudPolicy.isWakeupAlarmDetectIgnored(processName);
    }

    public boolean isMobileRadioDetectIgnored(int type) {
        return mPowerCheckerCloudPolicy.isMobileRadioDetectIgnored(type);
    }

    /**
     * Maps the anomaly type to the matching cloud ignore list; some lists are keyed by uid and
     * others by process name, so the argument used differs per case. An unknown type is never
     * ignored here.
     */
    private boolean isAppProcessIgnored(int type, int uid, String processName) {
        boolean IsAppProcessIgnored = false;
        switch (type) {
            case 1: // partial wakelock
                IsAppProcessIgnored = mPowerCheckerCloudPolicy.isPartialWakelockProcessIgnored(uid);
                break;
            case 2: // wifi scan
                IsAppProcessIgnored= mPowerCheckerCloudPolicy.isWifiScanProcessIgnored(uid);
                break;
            case 3: // background GPS
                IsAppProcessIgnored = mPowerCheckerCloudPolicy.isBgGPSTimeProcessIgnored(uid);
                break;
            case 4: // background CPU
                IsAppProcessIgnored = mPowerCheckerCloudPolicy.isBgCPUTimeProcessIgnored(processName);
                break;
            case 5: // wakeup alarm
                IsAppProcessIgnored = mPowerCheckerCloudPolicy.isWakeupAlarmProcessIgnored(processName);
                break;
            case 6: // mobile radio
                IsAppProcessIgnored = mPowerCheckerCloudPolicy.isMobileRadioProcessIgnored(uid);
                break;
            default:
                break;
        }
        return IsAppProcessIgnored;
    }

    /**
     * Runs the exemption checks in a fixed order and stops at the first match, returning its
     * negative reason code. If none match, the cloud action rule for the type is returned
     * unchanged, so a positive result means act. A result of RULE_IGNORE means the type itself is
     * disabled. The stats limits come last, so they are consulted only for apps that would
     * otherwise be acted on.
     */
    public int getAppRule(int type, int uid, String packageName, PowerCheckerNotifier.PowerExceedInfo info) {
        int rule;

        do {
            rule = mPowerCheckerCloudPolicy.getActionRule(type);
            if (rule == RULE_IGNORE) {
                break;
            }

            // Package state checks use the package name, while the lock and input-method checks
            // need the user id derived from the uid.
            if (isPackageStopped(packageName)) {
                rule = RULE_IGNORE_REASON_PACKAGE_STOPPED;
                Log.d(TAG, "ignore for pkg stopped, type = " + type + ", uid = " + uid + ", pkg = " + packageName);
                break;
            }

            int mUserId = UserHandle.getUserId(uid);
            if (checkIfPackageIsLockedWithUserId(packageName, mUserId)) {
                rule = RULE_IGNORE_REASON_PACKAGE_LOCKED;
                Log.d(TAG, "ignore for app locked, type = " + type + ", uid = " + uid + ", pkg = " + packageName);
                break;
            }

            // The current input method is compared by uid within the same user, so the same app
            // under another user is not exempt.
            int curInputMethodUid = PowerKeeperManager.getInstance(mContext).getCurrentIME(UserHandle.getUserId(uid));
            if (uid == curInputMethodUid) {
                rule = RULE_IGNORE_REASON_CURRENT_IME;
                Log.d(TAG, "ignore for input method, type = " + type + ", uid = " + uid + ", pkg = " + packageName);
                break;
            }

            // Type 1 is judged on screen-off traffic and audio, and every other type on background
            // traffic and audio.
            if (type == 1) {
                if (IsDownloadSenceActiveScreenOff(info)) {
                    rule = RULE_IGNORE_REASON_DOWNLOAD_ACTIVE;
                    Log.d(TAG, "ignore for download scene active, type = " + type + ", uid = " + uid + ", pkg = " + packageName);
                    break;
                }
            } else {
                if (IsDownloadSenceActiveAppBackground(info)) {
                    rule = RULE_IGNORE_REASON_DOWNLOAD_ACTIVE;
                    Log.d(TAG, "ignore for download scene active, type = " + type + ", uid = " + uid + ", pkg = " + packageName);
                    break;
                }
            }

            if (type == 1) {
                if (IsAudioOnSenceActiveScreenOff(info)) {
                    rule = RULE_IGNORE_REASON_AUDIO_ACTIVE;
                    Log.d(TAG, "ignore for audio scene active, type = " + type + ", uid = " + uid + ", pkg = " + packageName);
                    break;
                }
            } else {
                if (IsAudioOnSenceActiveAppBackground(info)) {
                    rule = RULE_IGNORE_REASON_AUDIO_ACTIVE;
                    Log.d(TAG, "ignore for audio scene active, type = " + type + ", uid = " + uid + ", pkg = " + packageName);
                    break;
                }
            }

            // The app counts as active when any package sharing the uid is reported active.
            if (isAppActive(uid)) {
                rule = RULE_IGNORE_REASON_APP_ACTIVE;
                Log.d(TAG, "ignore for app active, type = " + type + ", uid = " + uid + ", pkg = " + packageName);
                break;
            }

            // Fetching creates an empty entry if the uid is new, so appStatsInfo is never null.
            // tryReset runs after the fetch, but reset clears entries in place, so this reference
            // still sees the cleared counts.
            AppStatsInfo appStatsInfo = mProcessStats.getAppStatsInfo(uid);

            mProcessStats.tryReset();
            long curTime = SystemClock.elapsedRealtime();

            if (isAppProcessCountOverLimit(appStatsInfo)) {
                rule = RULE_IGNORE_REASON_APP_COUNT_EXCEED;
                Log.d(TAG, "ignore for app count exceed, type = " + type + ", uid = " + uid + ", info = " + appStatsInfo);
                break;
            }

            // The per-app limits are checked before the global ones, so an app over its own quota
            // reports the app reason even when the total quota is also exhausted.
            if (isAppProcessTimeIntervalOverLimit(appStatsInfo, curTime)) {
                rule = RULE_IGNORE_REASON_APP_TIME_EXCEED;
                Log.d(TAG, "ignore for app time exceed, type = " + type + ", uid = " + uid + ", curTime = " + curTime
                        + ", info = " + appStatsInfo);
                break;
            }

            // Counts only grow through the stats update methods; this policy only reads them.
            if (isTotalProcessCountOverLimit()) {
                rule = RULE_IGNORE_REASON_TOTAL_COUNT_EXCEED;
                Log.d(TAG, "ignore for total count exceed, type = " + type + ", uid = " + uid + ", mProcessStats = "
                        + mProcessStats);
                break;
            }

            if (isTotalProcessTimeIntervalOverLimit(curTime)) {
                rule = RULE_IGNORE_REASON_TOTAL_TIME_EXCEED;
                Log.d(TAG, "ignore for total time exceed, type = " + type + ", uid = " + uid + ", curTime = " + curTime
                        + ", mProcessStats = " + mProcessStats);
                break;
            }
        } while (false);

        return rule;
    }

    /**
     * The count is inclusive: with a maximum of 5, the fifth handled anomaly already blocks
     * further ones until the next reset.
     */
    private boolean isTotalProcessCountOverLimit() {
        if (mProcessStats.getTotalProcessCount() >= mPowerCheckerCloudPolicy.getMaxTotalProcessCount()) {
            return true;
        }
        return false;
    }

    /**
     * An interval of -1 means nothing has been handled yet, so there is no limit. Otherwise
     * handling is refused while less than the minimum interval has passed since the last one. For
     * example, with a minimum of 600,000 ms and a last handling 120,000 ms ago, it is blocked.
     */
    private boolean isTotalProcessTimeIntervalOverLimit(long curTime) {
        long timeIntervalGlobal = mProcessStats.getTotalProcessTimeInterval(curTime);
        if (timeIntervalGlobal > 0 && timeIntervalGlobal < mPowerCheckerCloudPolicy.getMinProcessTimeInterval()) {
            return true;
        }
        return false;
    }

    private boolean isAppProcessCountOverLimit(AppStatsInfo appStatsInfo) {
        if (appStatsInfo.getProcessCount() >= mPowerCheckerCloudPolicy.getMaxAppProcessCount()) {
            return true;
        }
        return false;
    }

    private boolean isAppProcessTimeIntervalOverLimit(AppStatsInfo appStatsInfo, long curTime) {
        long timeIntervalApp = appStatsInfo.getProcessTimeInterval(curTime);
        if (timeIntervalApp > 0 && timeIntervalApp < mPowerCheckerCloudPolicy.getMinProcessTimeInterval()) {
            return true;
        }
        return false;
    }

    /**
     * Any failure, such as an unknown package name, is logged and treated as not stopped, so the
     * chain continues.
     */
    private boolean isPackageStopped(String packageName) {
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(packageName, 0);
            return (info != null && ((info.flags & ApplicationInfo.FLAG_STOPPED) != 0));
        } catch (final Exception e) {
            Log.d(TAG, "Exception happens when get whether package is stopped, packageName: " + packageName);
        }
        return false;
    }

    /**
     * Asks the whetstone activity service through its binder; a missing service or a
     * RemoteException is reported as not locked.
     */
    private boolean checkIfPackageIsLockedWithUserId(String packageName, int mUserId) {
        try {
            IWhetstoneActivityManager ws = IWhetstoneActivityManager.Stub.asInterface(ServiceManager
                    .getService("whetstone.activity"));
            if (ws == null) {
                Log.d(TAG, "ws is null");
                return false;
            } else {
                return ws.checkIfPackageIsLockedWithUserId(packageName, mUserId);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "IWhetstoneActivityManager work abnormal");
            return false;
        }
    }

    /**
     * A null or empty package list leaves active false; null package entries are skipped.
     */
    private boolean isAppActive(int uid) {

        boolean active = false;
        PackageManager pm = mContext.getPackageManager();
        String[] packages = pm.getPackagesForUid(uid);

        if (packages != null && packages.length != 0 ) {
            for (String pkg : packages) {
                 if (pkg != null) {
                     active = WhetstoneManager.checkIfAppBelongToActive(pkg, uid);
                     if (active) {
                         break;
                     }
                 }
            }
        }
        return active;
    }

    /**
     * Converts screen-off bytes into bytes per second over the battery realtime window. For
     * example, 6,000,000 bytes over 60,000 ms gives 100,000 B/s, compared against the cloud
     * network speed threshold. A zero or negative window leaves the speed at 0, which never
     * exceeds a non-negative threshold.
     */
    private boolean IsDownloadSenceActiveScreenOff(PowerCheckerNotifier.PowerExceedInfo info) {

        long bytesTransferred = info.info.screenOffBytes;

        // The notifier value is divided by 1000 into the millisecond value used for the rate.
        long whichBatteryRealtimeMs = mNotifier.getBatteryRealTimeSinceCurrent() / 1000;
        double netSpeed = 0;
        if (whichBatteryRealtimeMs > 0) {
            netSpeed = bytesTransferred * 1000D / whichBatteryRealtimeMs;
        }

        if (DEBUG) {
            Log.d(TAG, "Download ScreenOff, uid = " + info.uid + ", Bytes = " + bytesTransferred + ", netSpeed = "
                    + netSpeed + ", whichBatteryRealtimeMs = " + whichBatteryRealtimeMs);
        }

        if (netSpeed > mPowerCheckerCloudPolicy.getNetworkSpeedThreshold()) {
            return true;
        }

        return false;
    }

    /**
     * Measures background traffic only over the time the app had no foreground activity. For
     * example, a 100,000 ms window with 40,000 ms in the foreground leaves 60,000 ms. When
     * foreground time covers the whole window, the speed stays 0 and the download exemption does
     * not apply.
     */
    private boolean IsDownloadSenceActiveAppBackground(PowerCheckerNotifier.PowerExceedInfo info) {

        long bytesTransferred = info.info.backgroundBytes;

        long whichBatteryRealtimeMs = mNotifier.getDummyRealTimeSinceCurrent() / 1000;
        double netSpeed = 0;
        long backgroundRealtimeMs = 0;
        // The strict comparison keeps backgroundRealtimeMs at 0 instead of negative when the
        // foreground time equals or exceeds the window.
        if (whichBatteryRealtimeMs > info.info.fgActivityTimeMs) {
            backgroundRealtimeMs = whichBatteryRealtimeMs - info.info.fgActivityTimeMs;
        }

        if (bytesTransferred > 0 && backgroundRealtimeMs > 0) {
            netSpeed = bytesTransferred * 1000D / backgroundRealtimeMs;
        }

        if (DEBUG) {
            Log.d(TAG, "Download AppBackground, uid = " + info.uid + ", Bytes = " + bytesTransferred
                    + ", netSpeed = " + netSpeed + ", whichBatteryRealtimeMs = " + whichBatteryRealtimeMs
                    + ", fgActivityTimeMs = " + info.info.fgActivityTimeMs);
        }

        if (netSpeed > mPowerCheckerCloudPolicy.getNetworkSpeedThreshold()) {
            return true;
        }

        return false;
    }

    /**
     * Decides whether screen-off audio explains the wakelock time. Audio time is expressed as a
     * multiple of the 10% budget and compared against 10 minus the cloud audio threshold. If that
     * fails, the wakelock time beyond audio is measured in the same budget units. The method
     * returns false only when that extra time reaches the type-1 trigger level; in every other
     * case it returns true.
     */
    private boolean IsAudioOnSenceActiveScreenOff(PowerCheckerNotifier.PowerExceedInfo info) {

        long audioOnTimeMs = info.info.screenOffAudioOnTimeMs;
        long totalPartialWakeTimeInc = info.info.totalPartialSinceCharged - info.lastInfo.totalPartialSinceCharged;
        long whichBatteryRealtimeMs = mNotifier.getBatteryRealTimeInc() / 1000;
        // Example: a 3,600,000 ms window gives a limit of 360,000 ms. Audio of 1,800,000 ms then
        // gives a ratio of 5.0. Audio at or below the limit leaves the ratio at 0.
        long timeLimitMs = (mDefaultTimeLimitRatio * whichBatteryRealtimeMs) / 100;
        double audioOnRatio = 0;
        if (timeLimitMs > 0 && audioOnTimeMs > timeLimitMs) {
            audioOnRatio = 1D * audioOnTimeMs / timeLimitMs;
        }

        if (DEBUG) {
            Log.d(TAG, "AudioOn ScreenOff, uid = " + info.uid + ", audioOnTimeMs = " + audioOnTimeMs + ", audioOnRatio = "
                    + audioOnRatio + ", whichBatteryRealtimeMs = " + whichBatteryRealtimeMs
                    + ", totalPartialSinceChargedInc = " + totalPartialWakeTimeInc);
        }

        // 100/mDefaultTimeLimitRatio is integer division, equal to 10 with the default ratio. With
        // an audio threshold of 3, a ratio of 7 or more qualifies.
        if (audioOnRatio >= (100/mDefaultTimeLimitRatio) - mPowerCheckerCloudPolicy.getAudioOnThreshold()) {
            return true;
        }

        // Example: 2,000,000 ms of new partial wakelock time with 1,800,000 ms of audio leaves
        // 200,000 ms extra. Against a limit of 360,000 ms that extra is not above the limit, so
        // the priority check is skipped and the method returns true.
        if (totalPartialWakeTimeInc > audioOnTimeMs) {
            long extraAudioTime = totalPartialWakeTimeInc - audioOnTimeMs;
            if (timeLimitMs > 0 && extraAudioTime > timeLimitMs) {
                double extraAudioPriority = 1D * extraAudioTime / timeLimitMs;
                if (DEBUG) {
                    Log.d(TAG, "AudioOn ScreenOff, excludeAudioPWLPriority = " + extraAudioPriority);
                }
                if (extraAudioPriority >= mPowerCheckerCloudPolicy.getTriggerLevel(1)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Expresses background audio time as a multiple of 10% of the background window and compares
     * it directly with the cloud audio threshold. Unlike the screen-off variant, it has no
     * wakelock fallback, so anything under the threshold returns false.
     */
    private boolean IsAudioOnSenceActiveAppBackground(PowerCheckerNotifier.PowerExceedInfo info) {

        long audioOnTimeMs = info.info.backgroundAudioOnTimeMs;
        long whichBatteryRealtimeMs = mNotifier.getBatteryRealTimeInc() / 1000;
        long timeLimitMs = 0;
        long backgroundRealtimeMs = 0;
        // Foreground activity time is subtracted so that audio is judged only against background
        // time. Example: a 200,000 ms window with 100,000 ms in the foreground leaves 100,000 ms,
        // giving a limit of 10,000 ms; 50,000 ms of audio then gives a ratio of 5.0.
        if (whichBatteryRealtimeMs > info.info.fgActivityTimeMs) {
            backgroundRealtimeMs = whichBatteryRealtimeMs - info.info.fgActivityTimeMs;
        }
        double audioOnRatio = 0;
        if (backgroundRealtimeMs > 0) {
            timeLimitMs = (mDefaultTimeLimitRatio * backgroundRealtimeMs) / 100;
            if (timeLimitMs > 0 && audioOnTimeMs > timeLimitMs) {
                audioOnRatio = 1D * audioOnTimeMs / timeLimitMs;
            }
        }

        if (DEBUG) {
            Log.d(TAG, "AudioOn AppBackground, uid = " + info.uid + ", audioOnTimeMs = " + audioOnTimeMs + ", audioOnRatio = "
                    + audioOnRatio + ", whichBatteryRealtimeMs = " + whichBatteryRealtimeMs + ", fgActivityTimeMs = "
                    + info.info.fgActivityTimeMs);
        }

        // A ratio of 0, when audio does not exceed the limit, qualifies only if the threshold is 0
        // or less.
        if (audioOnRatio >= mPowerCheckerCloudPolicy.getAudioOnThreshold()) {
            return true;
        }

        return false;
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        mPowerCheckerCloudPolicy.dump(fd, pw, args);
    }

}
