/*
 * Reads a JSON configuration file named by PROFILE_NAME from the app's private files directory and
 * turns it into values that other power-checking code can consume. getAbnormalConsumeConfig pulls
 * the control flag and a "param" object into a Bundle of int arrays and int thresholds.
 * getIgnoredLists goes through getIgnoredListsConfig and getIgnoredList, copying colon-separated
 * strings into a Bundle and then splitting them into a map of lists. Each public entry point
 * re-reads the file, and no mutable state is kept between calls. getPackageNameByUid separately
 * maps a uid to a readable name, using the table in this class for system uids and PackageManager
 * for app uids.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.google.android.collect.Lists;
import com.miui.powerkeeper.utils.FileUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public class PowerCheckerCloudConfigure {
    /**
     * Root is answered directly in getPackageNameByUid, because ANDROID_IDS_INFO starts at
     * AID_SYSTEM and has no slot for uid 0.
     */
    public static final int AID_ROOT = 0; //traditional unix root user
    /**
     * AID_SYSTEM is the base offset that getPackageNameByUid subtracts to index ANDROID_IDS_INFO.
     */
    public static final int AID_SYSTEM = 1000; //system server
    public static final int AID_RADIO = 1001; //telephony subsystem, RIL
    public static final int AID_BLUETOOTH = 1002; //bluetooth subsystem
    public static final int AID_GRAPHICS = 1003; //graphics devices
    public static final int AID_INPUT = 1004; //input devices
    public static final int AID_AUDIO = 1005; //audio devices
    public static final int AID_CAMERA = 1006; //camera devices
    public static final int AID_LOG = 1007; //log devices
    public static final int AID_COMPASS = 1008; //compass device
    public static final int AID_MOUNT = 1009; //mountd socket
    public static final int AID_WIFI = 1010; //wifi subsystem
    public static final int AID_ADB = 1011; //android debug bridge (adb)
    public static final int AID_INSTALL = 1012; //group for installing packages
    public static final int AID_MEDIA = 1013; //mediaserver process
    public static final int AID_DHCP = 1014; //dhcp server process
    public static final int AID_SDCARD_RW = 1015; //external storage write access
    public static final int AID_VPN = 1016; //vpn system
    public static final int AID_KEYSTORE = 1017; //keystore subsystem
    public static final int AID_USB = 1018; //USB devices
    public static final int AID_DRM = 1019; //DRM server
    public static final int AID_MDNSR = 1020; //MulticastDNSResponder (service discovery)
    public static final int AID_GPS = 1021; //GPS daemon
    public static final int AID_UNUSED1 = 1022;
    public static final int AID_MEDIA_RW = 1023; //internal media storage write access
    public static final int AID_MTP = 1024; //MTP USB driver access
    public static final int AID_UNUSED2 = 1025;
    public static final int AID_DRMRPC = 1026; //group for drm rpc
    public static final int AID_NFC = 1027; //nfc subsystem
    public static final int AID_SDCARD_R = 1028; //external storage read access
    public static final int AID_CLAT = 1029; //clat part of nat464
    public static final int AID_LOOP_RADIO = 1030; //loop radio devices
    public static final int AID_MEDIA_DRM = 1031; //MediaDrm plugins
    public static final int AID_PACKAGE_INFO = 1032; //access to installed package details
    public static final int AID_SDCARD_PICS = 1033; //external storage photos access
    public static final int AID_SDCARD_AV = 1034; //external storage audio/video access
    public static final int AID_SDCARD_ALL = 1035; //access all users external storage
    public static final int AID_LOGD = 1036; //log daemon
    public static final int AID_SHARED_RELRO = 1037; //creator of shared GNU RELRO files
    /**
     * Indexed by uid - AID_SYSTEM, so entry order must match the constants 1000 through 1037
     * exactly, giving 38 entries; for example uid 1013 gives index 13, which is "media". The two
     * unused ids hold null, so a lookup on them returns null just like an out-of-range uid.
     */
    public static final String[] ANDROID_IDS_INFO = {
            "system",//AID_SYSTEM
            "radio",//AID_RADIO
            "bluetooth",//AID_BLUETOOTH
            "graphics",//AID_GRAPHICS
            "input",//AID_INPUT
            "audio",//AID_AUDIO
            "camera",//AID_CAMERA
            "log",//AID_LOG
            "compass",//AID_COMPASS
            "mount",//AID_MOUNT
            "wifi",//AID_WIFI
            "adb",//AID_ADB
            "install",//AID_INSTALL
            "media",//AID_MEDIA
            "dhcp",//AID_DHCP
            "sdcard_rw",//AID_SDCARD_RW
            "vpn",//AID_VPN
            "keystore",//AID_KEYSTORE
            "usb",//AID_USB
            "drm",//AID_DRM
            "mdnsr",//AID_MDNSR
            "gps",//AID_GPS
            null,//AID_UNUSED1
            "media_rw",//AID_MEDIA_RW
            "mtp",//AID_MTP
            null,//AID_UNUSED2
            "drmrpc",//AID_DRMRPC
            "nfc",//AID_NFC
            "sdcard_r",//AID_SDCARD_R
            "clat",//AID_CLAT
            "loop_radio",//AID_LOOP_RADIO
            "mediadrm",//AID_MEDIA_DRM
            "package_info",//AID_PACKAGE_INFO
            "sdcard_pics",//AID_SDCARD_PICS
            "sdcard_av",//AID_SDCARD_AV
            "sdcard_all",//AID_SDCARD_ALL
            "logd",//AID_LOGD
            "shared_relro"//AID_SHARED_RELRO
    };
    //The profile which stores the cloud configure.
    public static final String PROFILE_NAME = "abnormal_consume.config";
    //The key words of config file.
    public static final String FUN_CONTROL  = "control";
    /**
     * Names the nested object that holds every value read by getAbnormalConsumeConfig except the
     * control flag.
     */
    public static final String FUN_PARAM  = "param";
    /**
     * This key and TRIGGER_LEVEL name JSON arrays, and the same strings are reused as the keys of
     * the int arrays in the returned Bundle.
     */
    public static final String ACTION_RULE = "action_rule";
    public static final String TRIGGER_LEVEL = "trigger_level";
    /**
     * The JSON key strings for the thresholds are also the Bundle keys that readers of
     * getAbnormalConsumeConfig's result must use.
     */
    public static final String MAX_APP_COUNT = "max_app_count";
    public static final String MAX_TOTAL_COUNT = "max_total_count";
    public static final String MIN_TIME_INTERVAL = "min_time_interval";
    public static final String MIN_CHECK_INTERVAL = "min_check_interval";
    public static final String NETWORK_SPEED_THRESHOLD = "network_speed_threshold";
    public static final String AUDIO_ON_THRESHOLD = "audio_on_threshold";

    /**
     * The defaults below are used by optInt whenever the matching key is absent from the "param"
     * object or is not numeric.
     */
    public static final int DEFAULT_MAX_APP_PROCESS_COUNT = 10;
    public static final int DEFAULT_MAX_TOTAL_PROCESS_COUNT = 20;
    /**
     * Evaluates to 180000.
     */
    public static final int DEFAULT_MIN_PROCESS_TIME_INTERVAL = 3 * 60 * 1000;
    /**
     * Evaluates to 600000.
     */
    public static final int DEFAULT_MIN_CHECK_TIME_INTERVAL = 600 * 1000;
    /**
     * Evaluates to 10240.
     */
    public static final int DEFAULT_NETWORK_SPEED_THRESHOLD = 10 * 1024;
    public static final int DEFAULT_AUDIO_ON_THRESHOLD = 5;
    //ignored list item key words.
    public static final String PARTIAL_WAKELOCK_DETECT_IGNORED_LIST = "partial_wakelock_detect_ignored_list";
    /**
     * Each ignored-list key serves three roles: the top-level JSON key, the Bundle key in
     * getIgnoredListsConfig, and the map key in getIgnoredLists.
     */
    public static final String WIFI_SCAN_DETECT_IGNORED_LIST = "wifi_scan_detect_ignored_list";
    public static final String CPU_TIME_DETECT_IGNORED_LIST = "cpu_time_detect_ignored_list";
    public static final String SENSOR_GPS_DETECT_IGNORED_LIST = "sensor_gps_detect_ignored_list";
    public static final String WAKEUP_ALARM_DETECT_IGNORED_LIST = "wakeup_alarm_detect_ignored_list";
    public static final String MOBILE_RADIO_DETECT_IGNORED_LIST = "mobile_radio_detect_ignored_list";
    public static final String PARTIAL_WAKELOCK_PROCESS_IGNORED_LIST = "partial_wakelock_process_ignored_list";
    public static final String WIFI_SCAN_PROCESS_IGNORED_LIST = "wifi_scan_process_ignored_list";
    public static final String CPU_TIME_PROCESS_IGNORED_LIST = "cpu_time_process_ignored_list";
    public static final String SENSOR_GPS_PROCESS_IGNORED_LIST = "sensor_gps_process_ignored_list";
    public static final String WAKEUP_ALARM_PROCESS_IGNORED_LIST = "wakeup_alarm_process_ignored_list";
    public static final String MOBILE_RADIO_PROCESS_IGNORED_LIST = "mobile_radio_process_ignored_list";
    //Log tag.
    private static final String TAG = "PowerCheckerCloudConfigure";
    //Log debug flag.
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    /*************************************************************************************************************************/
    //LOCAL SOLUTION OF CLOUD CONTROL
    /*************************************************************************************************************************/
    //Try to get the proc config params set.
    public static Bundle getAbnormalConsumeConfig(Context context) {
        // Stays null on every failure path: missing file, control disabled, or malformed JSON.
        Bundle bundle = null;
        String fileName = context.getFilesDir().getAbsolutePath() + "/" + PROFILE_NAME;
        // A null result means the file could not be read and sends control to the debug-only log
        // in the else branch.
        String cfg = FileUtil.readFromFile(fileName);
        if (cfg != null) {
            try {
                JSONObject json = new JSONObject(cfg);
                // getBoolean throws JSONException when the key is missing or not boolean-like, and
                // that is caught below, so the method returns null.
                boolean controlOn = json.getBoolean(FUN_CONTROL);
                if (!controlOn) {
                    if (DEBUG) {
                        Log.d(TAG, "getAbnormalConsumeConfig, control is disabled");
                    }
                    return null;
                }
                // getJSONObject and getJSONArray throw JSONException when their key is missing, so
                // a config without "param" or either array ends up in the catch block with a null
                // result.
                JSONObject node = json.getJSONObject(FUN_PARAM);
                JSONArray actionRules = node.getJSONArray(ACTION_RULE);
                JSONArray triggerLevels = node.getJSONArray(TRIGGER_LEVEL);
                if (actionRules == null || triggerLevels == null) {
                    Log.e(TAG, "getAbnormalConsumeConfig, kill param is null");
                    return null;
                }
                // optInt yields 0 for an element that cannot be read as a number; for example
                // [1,"x",3] becomes {1,0,3}.
                int[] rules = new int[actionRules.length()];
                for (int i = 0; i < rules.length; i++) {
                    rules[i] = actionRules.optInt(i);
                }
                int[] levels = new int[triggerLevels.length()];
                for (int i = 0; i < levels.length; i++) {
                    levels[i] = triggerLevels.optInt(i);
                }
                int maxAppProcessCount = node.optInt(MAX_APP_COUNT, DEFAULT_MAX_APP_PROCESS_COUNT);
                int maxTotalProcessCount = node.optInt(MAX_TOTAL_COUNT, DEFAULT_MAX_TOTAL_PROCESS_COUNT);
                int minProcessTimeInterval = node.optInt(MIN_TIME_INTERVAL, DEFAULT_MIN_PROCESS_TIME_INTERVAL);
                int minCheckTimeInterval = node.optInt(MIN_CHECK_INTERVAL, DEFAULT_MIN_CHECK_TIME_INTERVAL);
                int networkSpeedThreshold = node.optInt(NETWORK_SPEED_THRESHOLD, DEFAULT_NETWORK_SPEED_THRESHOLD);
                int audioOnThreshold = node.optInt(AUDIO_ON_THRESHOLD, DEFAULT_AUDIO_ON_THRESHOLD);
                // The Bundle is only created after all parsing has succeeded, so a caller never
                // sees a partly filled result.
                bundle = new Bundle();
                bundle.putIntArray(ACTION_RULE, rules);
                bundle.putIntArray(TRIGGER_LEVEL, levels);
                bundle.putInt(MAX_APP_COUNT, maxAppProcessCount);
                bundle.putInt(MAX_TOTAL_COUNT, maxTotalProcessCount);
                bundle.putInt(MIN_TIME_INTERVAL, minProcessTimeInterval);
                bundle.putInt(MIN_CHECK_INTERVAL, minCheckTimeInterval);
                bundle.putInt(NETWORK_SPEED_THRESHOLD, networkSpeedThreshold);
                bundle.putInt(AUDIO_ON_THRESHOLD, audioOnThreshold);
            } catch (JSONException e) {
                // Leaves bundle null, so a malformed file has the same effect for callers as a
                // missing one.
                Log.e(TAG, "getAbnormalConsumeConfig, bad config file" + e);
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, "getAbnormalConsumeConfig, cfg file is null");
            }
        }
        return bundle;
    }

    /**
     * optString returns an empty string for an absent key, so absent and empty entries are both
     * skipped and never put into the Bundle. The boolean result is ignored by the shown caller.
     */
    private static boolean addIgnoredListConfig(JSONObject json, Bundle extras, String ignoredList) {
        boolean bValid = false;
        // Non-string JSON values such as numbers are converted to their string form rather than
        // rejected.
        String ignoredListItem = json.optString(ignoredList);
        if (!TextUtils.isEmpty(ignoredListItem)) {
            bValid = true;
            extras.putString(ignoredList, ignoredListItem);
        }
        return bValid;
    }
    //Get response ignored list settings from cloud config.
    private static Bundle getIgnoredListsConfig(Context context) {
        String fileName = context.getFilesDir().getAbsolutePath() + "/" + PROFILE_NAME;
        String cfg = FileUtil.readFromFile(fileName);
        // Unlike getAbnormalConsumeConfig, this method does not check the control flag, so ignored
        // lists still apply when control is false.
        Bundle bundle = null;
        if (cfg != null) {
            try {
                JSONObject json = new JSONObject(cfg);
                // Once the JSON parses, the Bundle is non-null even if it ends up holding no keys,
                // so null here only signals an unreadable or unparseable file.
                bundle = new Bundle();
                addIgnoredListConfig(json, bundle, PARTIAL_WAKELOCK_DETECT_IGNORED_LIST);
                addIgnoredListConfig(json, bundle, WIFI_SCAN_DETECT_IGNORED_LIST);
                addIgnoredListConfig(json, bundle, CPU_TIME_DETECT_IGNORED_LIST);
                addIgnoredListConfig(json, bundle, SENSOR_GPS_DETECT_IGNORED_LIST);
                addIgnoredListConfig(json, bundle, WAKEUP_ALARM_DETECT_IGNORED_LIST);
                addIgnoredListConfig(json, bundle, MOBILE_RADIO_DETECT_IGNORED_LIST);
                addIgnoredListConfig(json, bundle, PARTIAL_WAKELOCK_PROCESS_IGNORED_LIST);
                addIgnoredListConfig(json, bundle, WIFI_SCAN_PROCESS_IGNORED_LIST);
                addIgnoredListConfig(json, bundle, CPU_TIME_PROCESS_IGNORED_LIST);
                addIgnoredListConfig(json, bundle, SENSOR_GPS_PROCESS_IGNORED_LIST);
                addIgnoredListConfig(json, bundle, WAKEUP_ALARM_PROCESS_IGNORED_LIST);
                addIgnoredListConfig(json, bundle, MOBILE_RADIO_PROCESS_IGNORED_LIST);
            } catch (JSONException e) {
                Log.e(TAG, "getIgnoredListsConfig, bad config file" + e);
            }
        } else {
            if (DEBUG) {
                Log.d(TAG, "getIgnoredListsConfig, cfg file is null");
            }
        }
        return bundle;
    }

    /**
     * Splits the stored string on ':' into a list under the same key, for example "a:b:c" becomes
     * [a, b, c]. String.split drops trailing empty strings but keeps interior ones, so "a::b:"
     * becomes [a, "", b]. Keys that are absent or empty are not put into the map, so callers must
     * handle a missing key.
     */
    private static boolean getIgnoredList(ArrayMap<String, List<String>> ignoredLists, Bundle extras, String ignoredList) {
        boolean bValid = false;
        if (extras.containsKey(ignoredList)) {
            String arrayList = extras.getString(ignoredList);
            List<String> ignoredItems = Lists.newArrayList();
            // The empty check repeats the filtering already done in addIgnoredListConfig.
            if (arrayList != null && !"".equals(arrayList)) {
                String[] items = arrayList.split(":");
                for (int i = 0; i < items.length; i++) {
                    ignoredItems.add(items[i]);
                }
                ignoredLists.put(ignoredList, ignoredItems);
                bValid = true;
            }
        }
        return bValid;
    }
    //Get ignored list map.
    public static ArrayMap<String, List<String>> getIgnoredLists(Context context) {
        ArrayMap<String, List<String>> ignoredLists = null;
        Bundle extras = getIgnoredListsConfig(context);
        // Returns null only when the config could not be read or parsed. A parsed config with no
        // lists gives an empty map instead.
        if (extras == null) {
            return ignoredLists;
        }
        ignoredLists = new ArrayMap<String, List<String>>();
        getIgnoredList(ignoredLists, extras, PARTIAL_WAKELOCK_DETECT_IGNORED_LIST);
        getIgnoredList(ignoredLists, extras, WIFI_SCAN_DETECT_IGNORED_LIST);
        getIgnoredList(ignoredLists, extras, CPU_TIME_DETECT_IGNORED_LIST);
        getIgnoredList(ignoredLists, extras, SENSOR_GPS_DETECT_IGNORED_LIST);
        getIgnoredList(ignoredLists, extras, WAKEUP_ALARM_DETECT_IGNORED_LIST);
        getIgnoredList(ignoredLists, extras, MOBILE_RADIO_DETECT_IGNORED_LIST);
        getIgnoredList(ignoredLists, extras, PARTIAL_WAKELOCK_PROCESS_IGNORED_LIST);
        getIgnoredList(ignoredLists, extras, WIFI_SCAN_PROCESS_IGNORED_LIST);
        getIgnoredList(ignoredLists, extras, CPU_TIME_PROCESS_IGNORED_LIST);
        getIgnoredList(ignoredLists, extras, SENSOR_GPS_PROCESS_IGNORED_LIST);
        getIgnoredList(ignoredLists, extras, WAKEUP_ALARM_PROCESS_IGNORED_LIST);
        getIgnoredList(ignoredLists, extras, MOBILE_RADIO_PROCESS_IGNORED_LIST);
        return ignoredLists;
    }

    /**
     * Returns "root" for uid 0, a fixed name from ANDROID_IDS_INFO for other system uids, the
     * first package of an app uid, or null when none of these applies.
     */
    public static String getPackageNameByUid(Context context, int uid) {
        String name = null;
        if (uid == AID_ROOT) {
            return "root";
        }
        // Uids below FIRST_APPLICATION_UID go to the fixed table, and PackageManager is only asked
        // about app uids.
        if (uid < android.os.Process.FIRST_APPLICATION_UID) {
            int index = uid - AID_SYSTEM;
            // The bounds check turns uids 1 to 999 and 1038 up to the first application uid into
            // null instead of an array index exception.
            if (index >= 0 && index<ANDROID_IDS_INFO.length) {
                name = ANDROID_IDS_INFO[index];
            }
        } else {
            PackageManager pm = context.getPackageManager();
            // A uid shared by several packages returns several names, and only the first is used.
            // An unknown uid gives null or an empty array, both of which leave name null.
            String[] packageNames = pm.getPackagesForUid(uid);
            if (packageNames != null && packageNames.length > 0) {
                name = packageNames[0];
            }
        }
        return name;
    }
}
