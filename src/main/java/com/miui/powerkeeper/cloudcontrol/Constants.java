/*
 * Holds key strings, per-feature service identifiers, time periods and cloud endpoint URLs for the
 * cloud-control code. A static initializer picks the server base, switching to the international
 * one when Build.IS_INTERNATIONAL_BUILD is true, and then appends fixed path segments to it, so
 * every derived URL shares that base. The base has to be settled before any derived URL is built,
 * which is why the switch comes first in the block. Later changes to the base do not reach the
 * derived URLs, because their values are fixed when the class loads.
 */
package com.miui.powerkeeper.cloudcontrol;

import miui.os.Build;

public class Constants {
    /**
     * Key names for update bookkeeping; only their text matters here, so renaming one breaks any
     * reader of the value it keys.
     */
    public static final String CLOUD_UPDATE = "cloud_update";
    public static final String UPDATE_PROFILE = "update_profile";
    public static final String LAST_UPDATE_TIME = "powerkeeper_cloudcontrol_last_update_time";
    public static final String DAY_UPDATE_TIMES = "powerkeeper_cloudcontrol_day_update_times";
    public static final String LAST_DATA_MD5 = "powerkeeper_cloudcontrol_last_data_md5";
    public static final String HIDEMODE_UPDATE_TIME = "hidemode_update_time";
    public static final String ENHANCE_HITS = "powerkeeper_hide_mode_enhance_hits";

    /**
     * Action and key names for test runs that name their own md5 and content addresses for normal,
     * push and broadcast updates.
     */
    public static final String TEST_INTENT_ACTION = "miui.intent.action.POWERKEEPER_CLOUD_TEST";
    public static final String KEY_CONTENT_URL = "key_content_url";
    public static final String KEY_MD5_URL = "key_md5_url";
    public static final String TEST_UPDATE_MD5_ADDR = "cloud_test_update_md5_addr";
    public static final String TEST_UPDATE_CONTENT_ADDR = "cloud_test_update_content_addr";
    public static final String TEST_PUSH_UPDATE_MD5_ADDR = "cloud_test_push_update_md5_addr";
    public static final String TEST_PUSH_UPDATE_CONTENT_ADDR = "cloud_test_push_update_content_addr";
    public static final String TEST_BROADCAST_UPDATE_MD5_ADDR = "cloud_test_broadcast_update_md5_addr";
    public static final String TEST_BROADCAST_UPDATE_CONTENT_ADDR = "cloud_test_broadcast_update_content_addr";
    /**
     * Opaque per-feature identifiers; this class only stores them, and they must be kept exactly
     * as written.
     */
    public static final String CLOUD_ABNORMAL_CONSUME_SID = "B1rSD6PT";
    public static final String CLOUD_THERMAL_SID = "SyvMjGYte";
    public static final String CLOUD_POWER_SID = "NJ80V7-jg";
    public static final String CLOUD_CPU_SID = "VJC5DpJEe";
    public static final String CLOUD_DFPS_SID = "NJLmQimsx";
    public static final String CLOUD_LOCATION_SID = "V1U67oXsl";
    public static final String CLOUD_LIGHT_DOZE_SID = "SyWRDN9R";
    public static final String CLOUD_PUSH_HB_ALIG_SID = "EypPyshsl";
    public static final String CLOUD_BROADCAST_MANAGE_ALIG_SID = "S1Hdt134";
    public static final String CLOUD_TOGGLES_SID = "EJrz4jmix";
    public static final String CLOUD_WAKELOCK_SID = "4yi2DgApe";
    public static final String CLOUD_GPS_BLACK_PACKAGES_SID = "Sk-L5UYc";
    public static final String CLOUD_APP_PREDICT_SID = "APP_PREDICT_SID_PLACEHOLDER";
    public static final String CLOUD_PERF_ENGINE_SID = "PERF_ENGINE_SID_PLACEHOLDER";
    public static final String CLOUD_PERF_SHIELDER_SID = "PERF_SHIELDER_SID_PLACEHOLDER";
    public static final String CLOUD_THERMAL_NEW_SID = "THERMAL_NEW_SID_PLACEHOLDER";
    public static final String GUIDE_PRIVACY = "https://privacy.vendor.example/";
    public static final String FIRST_POWER_ON = "first_power_on";
    public static final String KEY_PUSHHBALIG_MD5_URL = "key_pushHBAlig_md5_url";
    public static final String KEY_PUSHHBALIG_CONTENT_URL = "key_pushHBAlig_content_url";
    public static final String KEY_PUSHHBALIG_LAST_DATA_MD5 = "key_pushHBAlig_last_data_md5";
    public static final String KEY_BUILD_VERSION = "key_build_version";
    public static final String ACTION_ALARM = "action_alarm";
    public static final String IS_FIRST_POWER_ON = "is_first_power_on";

    /**
     * Read as milliseconds, 86400000 is 24 hours, 14400000 is 4 hours and 259200000 is 72 hours.
     */
    public static final long QUERY_PERIOD = 86400000;
    public static final long VERSION_CHECK_PERIOD = 14400000;
    public static final long CTA_QUERY_PERIOD = 259200000;
    /**
     * Left non-final so the static block can replace it with the international base; the derived
     * URLs copy its value at that point.
     */
    public static String CLOUD_SERVER = "https://ccc.sys.vendor.example/api/v1/base/profile/";
    /**
     * These finals are declared blank and each is assigned exactly once in the static block, as
     * Java requires for blank static finals.
     */
    public static final String CLOUD_POWER_MD5_URL;
    public static final String CLOUD_CPU_MD5_URL;
    public static final String CLOUD_DFPS_MD5_URL;
    public static final String CLOUD_LOCATION_MD5_URL;
    public static final String CLOUD_LIGHT_DOZE_MD5_URL;
    public static final String CLOUD_PUSH_HB_ALIG_MD5_URL;
    public static final String CLOUD_BROADCAST_MANAGE_ALIG_MD5_URL;
    public static final String CLOUD_WAKELOCK_MD5_URL;
    public static final String CLOUD_POWER_CONTENT_URL;
    public static final String CLOUD_CPU_CONTENT_URL;
    public static final String CLOUD_DFPS_CONTENT_URL;
    public static final String CLOUD_LOCATION_CONTENT_URL;
    public static final String CLOUD_LIGHT_DOZE_CONTENT_URL;
    public static final String CLOUD_PUSH_HB_ALIG_CONTENT_URL;
    public static final String CLOUD_BROADCAST_MANAGE_CONTENT_URL;
    public static final String CLOUD_TOGGLES_CONTENT_URL;
    public static final String CLOUD_WAKELOCK_CONTENT_URL;
    public static final String CLOUD_GPS_BLACK_PACKAGES_CONTENT_URL;
    public static final String CLOUD_ABNORMAL_CONSUME_CONTENT_URL;
    public static final String CLOUD_THERMAL_CONTENT_URL;
    /**
     * The query endpoint of the newer cloud: callers append "uuid=...&upid=...&regionName=...".
     */
    public static final String CLOUD_NEW_SERVER;
    public static final String CLOUD_THERMAL_CONFIG_FILE_PATH;
    public static final String CLOUD_THERMAL_PERF_LIMITS_PATH;
    /**
     * Path segments come in pairs for most features: an md5 path for a hash check and a common
     * path for the content, with power using common-hash in place of md5.
     */
    private static final String CLOUD_POWER_COMMON_HASH = "power/common-hash/";
    private static final String CLOUD_CPU_MD5 = "cpu/md5/";
    private static final String CLOUD_DFPS_MD5 = "dfps/md5/";
    private static final String CLOUD_LOCATION_MD5 = "location/md5/";
    private static final String CLOUD_LIGHT_DOZE_MD5 = "lightdoze/md5/";
    private static final String CLOUD_PUSH_HB_ALIG_MD5 = "pushHBAlig/md5/";
    private static final String CLOUD_BROADCAST_MANAGE_ALIG_MD5 = "broadcast_alarm/md5/";
    private static final String CLOUD_WAKELOCK_MD5 = "wakelock/md5/";
    private static final String CLOUD_POWER_COMMON = "power/common/";
    private static final String CLOUD_CPU_COMMON = "cpu/common/";
    private static final String CLOUD_DFPS_COMMON = "dfps/common/";
    private static final String CLOUD_LOCATION_COMMON = "location/common/";
    private static final String CLOUD_LIGHT_DOZE_COMMON = "lightdoze/common/";
    private static final String CLOUD_PUSH_HB_ALIG_COMMON = "pushHBAlig/common/";
    private static final String CLOUD_BROADCAST_MANAGE_ALIG_COMMON = "broadcast_alarm/common/";
    /**
     * Toggles, GPS black packages, abnormal consume and thermal have only a content segment, so
     * they get no md5 URL below.
     */
    private static final String CLOUD_TOGGLES_COMMON = "powertoggles/toggle/";
    private static final String CLOUD_WAKELOCK_COMMON = "wakelock/common/";
    private static final String CLOUD_GPS_BLACK_PACKAGES_COMMON = "gpsblack/common/";
    private static final String CLOUD_ABNORMAL_CONSUME_COMMON = "abnormal_consume/common/";
    private static final String CLOUD_THERMAL_COMMON = "thermal/common/";

    static {
        // This test runs before any URL is built, so every derived URL below takes the
        // international base on international builds.
        if (Build.IS_INTERNATIONAL_BUILD) {
            CLOUD_SERVER = "https://ccc.sys.intl.vendor.example/api/v1/base/profile/";
        }

        // Each URL is the base followed by one segment; for example the CPU md5 URL is the base
        // with cpu/md5/ appended.
        CLOUD_POWER_MD5_URL = CLOUD_SERVER + CLOUD_POWER_COMMON_HASH;
        CLOUD_POWER_CONTENT_URL = CLOUD_SERVER + CLOUD_POWER_COMMON;

        CLOUD_CPU_MD5_URL = CLOUD_SERVER + CLOUD_CPU_MD5;
        CLOUD_CPU_CONTENT_URL = CLOUD_SERVER + CLOUD_CPU_COMMON;

        CLOUD_DFPS_MD5_URL = CLOUD_SERVER + CLOUD_DFPS_MD5;
        CLOUD_DFPS_CONTENT_URL = CLOUD_SERVER + CLOUD_DFPS_COMMON;

        CLOUD_LOCATION_MD5_URL = CLOUD_SERVER + CLOUD_LOCATION_MD5;
        CLOUD_LOCATION_CONTENT_URL = CLOUD_SERVER + CLOUD_LOCATION_COMMON;

        CLOUD_LIGHT_DOZE_MD5_URL = CLOUD_SERVER + CLOUD_LIGHT_DOZE_MD5;
        CLOUD_LIGHT_DOZE_CONTENT_URL = CLOUD_SERVER + CLOUD_LIGHT_DOZE_COMMON;

        CLOUD_PUSH_HB_ALIG_MD5_URL = CLOUD_SERVER + CLOUD_PUSH_HB_ALIG_MD5;
        CLOUD_PUSH_HB_ALIG_CONTENT_URL = CLOUD_SERVER + CLOUD_PUSH_HB_ALIG_COMMON;

        CLOUD_BROADCAST_MANAGE_ALIG_MD5_URL = CLOUD_SERVER + CLOUD_BROADCAST_MANAGE_ALIG_MD5;
        CLOUD_BROADCAST_MANAGE_CONTENT_URL = CLOUD_SERVER + CLOUD_BROADCAST_MANAGE_ALIG_COMMON;

        // Content URL only; there is no matching md5 URL for toggles.
        CLOUD_TOGGLES_CONTENT_URL = CLOUD_SERVER + CLOUD_TOGGLES_COMMON;

        CLOUD_WAKELOCK_MD5_URL = CLOUD_SERVER + CLOUD_WAKELOCK_MD5;
        CLOUD_WAKELOCK_CONTENT_URL = CLOUD_SERVER + CLOUD_WAKELOCK_COMMON;

        CLOUD_GPS_BLACK_PACKAGES_CONTENT_URL = CLOUD_SERVER + CLOUD_GPS_BLACK_PACKAGES_COMMON;

        CLOUD_ABNORMAL_CONSUME_CONTENT_URL = CLOUD_SERVER + CLOUD_ABNORMAL_CONSUME_COMMON;

        CLOUD_THERMAL_CONTENT_URL = CLOUD_SERVER + CLOUD_THERMAL_COMMON;

        CLOUD_NEW_SERVER = CLOUD_SERVER + "query?";
        // The thermal config and perf-limits paths come from the same base, so they follow the
        // international switch too.
        CLOUD_THERMAL_CONFIG_FILE_PATH = CLOUD_SERVER + "thermal/config/";
        CLOUD_THERMAL_PERF_LIMITS_PATH = CLOUD_SERVER + "thermal/perflimits/";
    }
}
