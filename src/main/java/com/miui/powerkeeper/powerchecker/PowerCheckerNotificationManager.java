/*
 * Reports from one checker round are collected both per type and as a per-package count, then
 * turned into a single notification for the current user. The controller calls clearNotifyList at
 * the start of a round, addNotification for each rule-1 event, updateNotification at the end, and
 * removeNotification followed by updateNotification when a process dies. The title depends on how
 * many types have entries: several types give a title with the distinct app count, exactly one
 * type gives a type-specific title with the first app's label, and none cancels the notification.
 */
package com.miui.powerkeeper.powerchecker;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.UserHandle;
import android.util.ArrayMap;
import android.util.Log;

import com.miui.powerkeeper.R;
import com.miui.powerkeeper.utils.PackageUtil;

import java.util.ArrayList;

public class PowerCheckerNotificationManager {
    private static String TAG = "PowerCheckerNotificationManager";
    private static final boolean DEBUG;
    /**
     * A single fixed id, so each post replaces the previous notification and the cancel removes
     * it.
     */
    private static final int ABNORMAL_CONSUME_NOTIFICATION_ID = 12001;

    private Context mContext;
    private NotificationManager mNotificationManager;

    // packages reported per power checker type, and report count per package
    private ArrayList<String> mPartialWakelockNotifyList = new ArrayList<>();
    private ArrayList<String> mWifiScanNotifyList = new ArrayList<>();
    private ArrayList<String> mBackgroundGPSNotifyList = new ArrayList<>();
    private ArrayList<String> mBackgroundCPUNotifyList = new ArrayList<>();
    private ArrayList<String> mWakeupAlarmNotifyList = new ArrayList<>();
    private ArrayList<String> mMobileRadioNotifyList = new ArrayList<>();
    /**
     * Maps each package to the number of times it was reported this round; its size is the
     * distinct app count used in the multi-type title.
     */
    private ArrayMap<String, Integer> mNotifyList = new ArrayMap<String, Integer>();

    static {
        DEBUG = Build.IS_DEBUGGABLE;
    }

    public PowerCheckerNotificationManager(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Empties every list without touching the visible notification, which is only cancelled when
     * updateNotification next finds no types with entries.
     */
    public void clearNotifyList() {
        mPartialWakelockNotifyList.clear();
        mWifiScanNotifyList.clear();
        mBackgroundGPSNotifyList.clear();
        mBackgroundCPUNotifyList.clear();
        mWakeupAlarmNotifyList.clear();
        mMobileRadioNotifyList.clear();
        mNotifyList.clear();
    }

    public void addNotification(int type, String pkg) {
        if(DEBUG) {
            Log.d(TAG, "addNotification, type = " + type + ", pkg = " + pkg);
        }
        // Type 0 passes this check but matches no case below. It is counted in mNotifyList but
        // lands in no type list, so it can raise appSize while leaving count at zero.
        if(!PowerCheckerManager.isValidType(type)) {
            return;
        }
        // For example, a second report of the same package stores 2.
        if(mNotifyList.containsKey(pkg)) {
            Integer count = mNotifyList.get(pkg);
            count++;
            mNotifyList.put(pkg, count);
        } else {
            mNotifyList.put(pkg,1);
        }
        switch (type) {
            case PowerCheckerManager.TYPE_PARTIAL_WAKELOCK:
                mPartialWakelockNotifyList.add(pkg);
                break;
            case PowerCheckerManager.TYPE_WIFI_SCAN:
                mWifiScanNotifyList.add(pkg);
                break;
            case PowerCheckerManager.TYPE_BACKGROUND_GPS:
                mBackgroundGPSNotifyList.add(pkg);
                break;
            case PowerCheckerManager.TYPE_BACKGROUND_CPU:
                mBackgroundCPUNotifyList.add(pkg);
                break;
            case PowerCheckerManager.TYPE_WAKEUP_ALARM:
                mWakeupAlarmNotifyList.add(pkg);
                break;
            case PowerCheckerManager.TYPE_MOBILE_RADIO:
                mMobileRadioNotifyList.add(pkg);
                break;
        }
    }

    /**
     * The package is resolved from the uid alone, and the pid is only logged. Returns true only if
     * that package was tracked, after stripping it from every list.
     */
    public boolean removeNotification(int uid, int pid) {
        if(DEBUG) {
            Log.d(TAG, "removeNotification, uid = " + uid + ", pid = " + pid);
        }
        String pkg = PackageUtil.getPackageNameByUid(mContext, uid);
        if(pkg != null && mNotifyList.containsKey(pkg)) {
            mNotifyList.remove(pkg);
            // ArrayList.remove(Object) drops only the first match, and a package may be listed
            // several times, so each list is looped until clear.
            while(mPartialWakelockNotifyList.contains(pkg)) {
                mPartialWakelockNotifyList.remove(pkg);
            }
            while(mWifiScanNotifyList.contains(pkg)) {
                mWifiScanNotifyList.remove(pkg);
            }
            while(mBackgroundGPSNotifyList.contains(pkg)) {
                mBackgroundGPSNotifyList.remove(pkg);
            }
            while(mBackgroundCPUNotifyList.contains(pkg)) {
                mBackgroundCPUNotifyList.remove(pkg);
            }
            while(mWakeupAlarmNotifyList.contains(pkg)) {
                mWakeupAlarmNotifyList.remove(pkg);
            }
            while(mMobileRadioNotifyList.contains(pkg)) {
                mMobileRadioNotifyList.remove(pkg);
            }

            return true;
        }

        return false;
    }

    /**
     * Falls back to the package name when no label is found. Anything longer than 5 characters is
     * cut to 5 plus "..", so "Calculator" becomes "Calcu..".
     */
    private String getAppLabel(String pkg) {
        String label = pkg;
        CharSequence sequence = PackageUtil.getLabelByPackageName(mContext, pkg);
        if(sequence != null) {
            label = sequence.toString();
        }
        if(label.length() > 5) {
            label = label.substring(0, 5) + "..";
        }
        return label;
    }

    public void updateNotification() {
        String label = "";
        if(mNotificationManager == null) {
            return;
        }
        // These sizes count entries, not distinct packages; one app reported twice for CPU gives
        // cpuSize 2.
        int partialSize = mPartialWakelockNotifyList.size();
        int wifiSize = mWifiScanNotifyList.size();
        int gpsSize = mBackgroundGPSNotifyList.size();
        int cpuSize = mBackgroundCPUNotifyList.size();
        int wakeupsSize = mWakeupAlarmNotifyList.size();
        int radioSize = mMobileRadioNotifyList.size();

        int totalSize = partialSize + wifiSize + gpsSize + cpuSize + wakeupsSize + radioSize;
        int appSize = mNotifyList.size();

        // The number of types with at least one entry; for example, wifi 2 and gps 1 give count 2.
        int count = 0;
        count += (partialSize > 0 ? 1 : 0);
        count += (wifiSize > 0 ? 1 : 0);
        count += (gpsSize > 0 ? 1 : 0);
        count += (cpuSize > 0 ? 1 : 0);
        count += (wakeupsSize > 0 ? 1 : 0);
        count += (radioSize > 0 ? 1 : 0);

        if(DEBUG) {
            Log.d(TAG, "updateNotification, count = " + count + ", total_size = " + totalSize + ", app_size = " + appSize);
        }

        if(count > 1) {
            label = mContext.getString(R.string.power_exception_notification_multi_title, Integer.toString(appSize));
        } else if(count == 1) {
            String pkg = "";
            if(partialSize > 0) {
                pkg = mPartialWakelockNotifyList.get(0);
                label = mContext.getString(partialSize > 1 ? R.string.power_exception_notification_partial_wakelock_multi : R.string.power_exception_notification_partial_wakelock_single, getAppLabel(pkg));
            } else if(wifiSize > 0) {
                pkg = mWifiScanNotifyList.get(0);
                label = mContext.getString(wifiSize > 1 ? R.string.power_exception_notification_wifi_frequent_scan_multi : R.string.power_exception_notification_wifi_frequent_scan_single, getAppLabel(pkg));
            } else if(gpsSize > 0) {
                pkg = mBackgroundGPSNotifyList.get(0);
                label = mContext.getString(gpsSize > 1 ? R.string.power_exception_notification_background_gps_multi : R.string.power_exception_notification_background_gps_single, getAppLabel(pkg));
            } else if(cpuSize > 0) {
                pkg = mBackgroundCPUNotifyList.get(0);
                label = mContext.getString(cpuSize > 1 ? R.string.power_exception_notification_background_cpu_multi : R.string.power_exception_notification_background_cpu_single, getAppLabel(pkg));
            } else if(wakeupsSize > 0) {
                pkg = mWakeupAlarmNotifyList.get(0);
                label = mContext.getString(wakeupsSize > 1 ? R.string.power_exception_notification_wakeups_alarm_multi : R.string.power_exception_notification_wakeups_alarm_single, getAppLabel(pkg));
            } else if(radioSize > 0) {
                pkg = mMobileRadioNotifyList.get(0);
                label = mContext.getString(radioSize > 1 ? R.string.power_exception_notification_mobile_radio_multi : R.string.power_exception_notification_mobile_radio_single, getAppLabel(pkg));
            }
        } else {
            // No type has entries, so any earlier notification is withdrawn.
            mNotificationManager.cancelAsUser(null, ABNORMAL_CONSUME_NOTIFICATION_ID, UserHandle.CURRENT);
        }

        // The notification has no content or delete intent, uses all default alerts, and is
        // auto-cancelled when tapped.
        if(count > 0) {
            Notification.Builder builder = new Notification.Builder(mContext);
            builder.setContentTitle(label);
            builder.setContentText(mContext.getString(R.string.power_exception_notification_content));
            builder.setContentIntent(null);
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setDeleteIntent(null);
            builder.setTicker(label);
            builder.setWhen(System.currentTimeMillis());
            builder.setSmallIcon(R.drawable.icon);
            builder.setAutoCancel(true);
            builder.setOngoing(false);
            Notification notification = builder.build();
            // Posted for the current user under the fixed id, replacing whatever was shown before.
            mNotificationManager.notifyAsUser(null, ABNORMAL_CONSUME_NOTIFICATION_ID, notification,  UserHandle.CURRENT);
        }
    }
}
