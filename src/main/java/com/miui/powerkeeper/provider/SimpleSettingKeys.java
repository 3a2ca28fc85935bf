/*
 * Defines the exact string names under which settings are stored and looked up, grouped by block
 * comments into misc, thermal, log-capture and app-info-collection sections. The constants hold no
 * data themselves: each value is plain text of the kind accepted as the name argument of the
 * SimpleSettings.Misc getters and putters, which find an entry by exactly that text. Because
 * SimpleSettings keeps every value as a string, a key's type is fixed only by which typed getter
 * and putter are used with it. One constant's value ends in .log, unlike the setting names around
 * it.
 */
package com.miui.powerkeeper.provider;

public interface SimpleSettingKeys {

    /*===========MISC START===========*/
    public static final String KEY_DEBUG_ENABLE = "debug_enable";

    /**
     * Interface fields are implicitly public static final, so the modifiers change nothing; what
     * gets stored is the string value, not the constant's name.
     */
    public static final String KEY_EXIT_FOREGROUND_APP_ENABLE = "exit_foreground_app_enable";
    public static final String KEY_EXIT_BENCHMARK_ENABLE = "exit_benchmark_enable";
    public static final String KEY_DOWNLOAD_SPEED_THRESHOLD = "download_speed_threshold";
    public static final String KEY_NOT_ALLOWED_KILL_APPS = "not_allowed_kill_apps";
    /**
     * Read each key with the same type it was written with: a value written by putInt as "3" and
     * read by getBoolean yields false, because Boolean.parseBoolean("3") is false.
     */
    public static final String KEY_APP_ACTIVE_COUNT_THRESHOLD = "app_active_count_threshold";
    public static final String KEY_KILL_ALL_BACK_PRO_ENABLE = "kill_all_back_pro_enable";
    public static final String KEY_KILL_SOME_BACK_PRO_ENABLE = "kill_some_back_pro_enable";
    public static final String KEY_APP_STATUS_COUNT_THRESHOLD = "app_status_count_threshold";
    public static final String KEY_APP_BG_TIME_THRESHOLD = "app_bg_time_threshold";
    public static final String KEY_APP_BG_MAX_CHECK_TIME = "app_bg_max_check_time";
    public static final String KEY_ALLOWED_KILL_SOME_BACK_PRO_BATTERY_TEMP_THRESHOLD = "allowed_kill_some_back_pro_battery_temp_threshold";
    public static final String KEY_ALLOWED_KILL_ALL_BACK_PRO_BATTERY_TEMP_THRESHOLD = "allowed_kill_all_back_pro_battery_temp_threshold";

    /**
     * Entries are matched on the exact text, including the threshhold spelling, so altering any
     * value here leaves entries stored under the old text unreachable.
     */
    public static final String KEY_ALLOWED_KILL_BATTERY_TEMP_THRESHHOLD = "allowed_kill_battery_temp_threshhold";
    public static final String KEY_ALLOWED_SHOW_DIALOG_TEMP_THRESHHOLD = "allowed_show_dialog_temp_threshhold";
    public static final String KEY_ALLOWED_SHOW_BENCHMARK_DIALOG_TEMP_THRESHHOLD = "allowed_show_benchmark_dialog_temp_threshhold";
    public static final String KEY_DEFAULT_POWER_MODE = "default_power_mode";
    /**
     * Constant names and stored strings differ here: both strings carry a group_ prefix, and
     * KEY_TP_ACTIVE_DEVICES maps to group_tp_active_device_list.
     */
    public static final String KEY_TP_ACTIVE_DEVICES = "group_tp_active_device_list";
    public static final String KEY_TP_ACTIVE_TIME = "group_tp_active_time";

    /**
     * Some stored strings begin with key_ and others do not; the prefix is part of the stored name
     * and has to be kept to match existing entries.
     */
    public static final String KEY_LAST_SETTING_UPDATE_TIME = "key_last_setting_update_time";
    public static final String KEY_CPU_LOAD_THRESHOLD = "cpu_load_threshold";
    public static final String KEY_STEP_DELAY = "step_delay";
    public static final String KEY_LAST_BATTERY_SCREENOFF_REALTIME_C = "key_last_battery_screenoff_realtime_c";
    public static final String KEY_STEP_RECORD_DELAY = "step_record_delay";
    public static final String KEY_MIN_POLLING_TIME = "min_polling_time";
    public static final String KEY_MAX_POLLING_TIME = "max_polling_time";
    public static final String KEY_NETWORK_MIN_INTERVAL = "key_network_min_interval";
    public static final String KEY_REBOOT_POWER_DISCONNECTED = "key_reboot_power_disconnected";
    public static final String KEY_SYS_WAKEUP_HASH = "sys_wakeup_hash";

    public static final String KEY_TEMP_THRESHOLD = "key_temp_threshold";
    public static final String KEY_TEMP_THRESHOLD_XO_THERMAL = "key_temp_threshold_xo_thermal";
    public static final String KEY_TEMP_THRESHOLD_XO_THERMAL_CHECK = "key_temp_threshold_xo_thermal_check";
    public static final String KEY_TEMP_THRESHOLD_BATTERY_LEVEL = "key_temp_threshold_battery_level";
    public static final String KEY_TEMP_THRESHOLD_BL_THERMAL = "key_temp_threshold_bl_thermal";
    public static final String KEY_IS_CLICK_THERMAL_SWITCH = "key_is_click_thermal_switch";

    public static final String KEY_APP_PREDICT_UPID = "key_app_predict_upid";
    public static final String KEY_PERF_ENGINE_UPID = "key_perf_engine_upid";
    public static final String KEY_PERF_SHIELDER_UPID = "key_perf_shielder_upid";
    public static final String KEY_APP_PREDICT_CLOUD_CONFIG = "app_predict_cloud_config";
    /**
     * The _md5 key is a separate entry from the config key above it; SimpleSettings keeps no link
     * between the two, so writing one never updates the other.
     */
    public static final String KEY_APP_PREDICT_CLOUD_CONFIG_MD5 = "app_predict_cloud_config_md5";
    public static final String KEY_LAST_ENTER_EXTREME_MODE = "last_enter_extreme_mode";
    public static final String KEY_USER_VOLTE_SETTING = "user_volte_setting";
    public static final String KEY_SHUTDOWN_ANALYTICS = "key_shutdown_analytics";

    /**
     * Values under these keys are stored as single strings; the only collection helper in
     * SimpleSettings is the comma-joined integer set of putIntegerSet and getIntegerSet.
     */
    public static final String KEY_USER_DECONFIGURED_APPS = "user_de_configured_apps";
    public static final String KEY_USER_EXTREME_MODE_PICK_APPS = "user_extreme_mode_pick_apps";
    public static final String KEY_WAKELOCK_CLOUD_CONTENT = "key_wakelock_cloud_content";
    public static final String KEY_VIP_FEEDBACK_ID_LIST_CONTENT = "vip_feedback_id_list_content";

    /**
     * These constants have no KEY_ prefix in their names; their stored strings start with
     * extreme_power_, and CLOUD_CURRENT_ENVIRONMENT stores under cloud_current_enviroment exactly
     * as written.
     */
    public static final String EXTREME_POWER_ENABLED = "extreme_power_enabled";
    public static final String EXTREME_POWER_USER_SETTING_LOCK_SCREEN_SHOW_NTF = "extreme_power_user_lock_screen_show_ntf";
    public static final String EXTREME_POWER_USER_SETTING_AUTO_BRIGHTNESS_ADJ = "extreme_power_user_auto_brightness_adj";
    public static final String EXTREME_POWER_USER_SETTING_SCREEN_OFF_TIMEOUT = "extreme_power_user_screen_off_time_out";
    public static final String EXTREME_POWER_USER_SETTING_BUTTON_LIGHT_TIME_OUT = "extreme_power_user_button_light_time_out";
    public static final String EXTREME_POWER_USER_SETTING_SCREEN_BRIGHTNESS = "extreme_power_user_screen_brightness";
    public static final String EXTREME_POWER_FEATURE_ENABLED = "extreme_power_feature_enabled";
    public static final String CLOUD_CURRENT_ENVIRONMENT = "cloud_current_enviroment";

    /**
     * Its value carries a .log extension, so it reads as a file name rather than a setting name
     * like its neighbours.
     */
    public static final String SHUTDOWN_FILE_NAME = "shutdown_power.log";

    public static final String LAST_SLEEP_NOTIFICATION_TIME = "last_sleep_notification_time";
    public static final String SLEEP_NOTIFICATION_COUNT = "sleep_notification_count";

    /* for feedback*/
    public static final String KEY_ABNORMAL_CONSUME_TOTAL_COUNT = "key_abnormal_consume_total_count";
    public static final String KEY_ABNORMAL_CONSUME_RESET_TIME = "key_abnormal_consume_reset_time";
    /**
     * Stored separately from the counter and reset-time entries above; updating one of the three
     * leaves the others as they were.
     */
    public static final String KEY_ABNORMAL_CONSUME_LAST_DATA_MD5 = "key_abnormal_consume_last_data_md5";

    public static final String KEY_IS_ENABLE_OPTIMIZE_GAME = "key_is_enable_optimize_game";
    public static final String KEY_OPTIMIZE_GAME_NAMES = "key_optimize_game_names";
    /*===========MISC END===========*/

    /*===========THERMAL START===========*/
    public static final String KEY_ENABLE_THERMAL_CTRL = "enable";

    /**
     * The constant name and its text differ, KEY_CLEAR against clear_old_iptables_once, so search
     * for both when tracing where it is used.
     */
    public static final String KEY_CLEAR = "clear_old_iptables_once";

    /**
     * Different entry from KEY_ENABLE_THERMAL_CTRL above, which stores under the bare word enable;
     * changing one has no effect on the other.
     */
    public static final String KEY_THERMAL_CLOUD_SWITCH = "key_thermal_cloud_switch";
    public static final String KEY_THERMAL_ENABLE = "key_thermal_enable";
    /**
     * Has no KEY_ prefix in its name, yet its stored string does begin with key_.
     */
    public static final String THERMAL_CONFIG_TAG = "key_thermal_configure";
    public static final String KEY_THERMAL_LAST_DATA_MD5 = "key_thermal_last_data_md5";
    public static final String KEY_XO_TEMP_THRESHOLD = "xo_temp_threshold";
    public static final String KEY_XO_TEMP_THRESHOLDCLR = "xo_temp_thresholdclr";
    public static final String KEY_THERMAL_PERF_LIMITS = "thermal_perf_limits";
    /**
     * Kept apart from thermal_perf_limits itself; nothing here keeps the two entries consistent.
     */
    public static final String KEY_THERMAL_PERF_LIMITS_MD5 = "thermal_perf_limits_md5";
    public static final String KEY_THERMAL_PERFORMANCE_LAST_UPDATE_TIME = "key_thermal_performance_last_update_time";
    public static final String KEY_THERMAL_PERFORMANCE_LAST_UPDATE_FILEID = "key_thermal_performance_last_update_fileid";
    public static final String KEY_THERMAL_ENHANCE_MODE_ENABLE = "thermal_enhance_mode_enable";

    /**
     * Named with FUNC_ instead of KEY_, but its value is an ordinary name string like every other
     * constant here.
     */
    public static final String FUNC_THERMAL_VIDEOCHAT_CONFIG_ENABLE = "thermal_videochat_config_enable";

    /*=============auto feedback enable tag================*/
    public static final String KEY_AUTO_FEEDBACK_ENABLE = "auto_feedback_enable";

    /*=====================AUTO CATCH LOGS CONFIG KEYS====== START===========*/
    public static final String KEY_CATCH_BUG_REPORT_HOT = "key_catch_logs";

    /**
     * Constants named UNRELEASED map to strings containing unre and RELEASED ones to re; these two
     * store under catch_log_unre_enale and catch_log_re_enale exactly.
     */
    public static final String KEY_CATCH_LOG_UNRELEASED_ENABLE = "catch_log_unre_enale";
    public static final String KEY_CATCH_LOG_RELEASED_ENABLE = "catch_log_re_enale";

    /**
     * Values are kept as strings; getInt rejects anything outside int range while getLong accepts
     * it, so read these with the getter whose range fits.
     */
    public static final String KEY_CATCH_LOG_UNRELEASED_THRESHHOLD = "catch_log_unre_threshhold";
    public static final String KEY_CATCH_LOG_RELEASED_THRESHHOLD = "catch_log_re_threshhold";

    public static final String KEY_CATCH_LOG_UNRELEASED_MIN_INTERVAL = "catch_log_unre_min_interval";
    public static final String KEY_CATCH_LOG_RELEASED_MIN_INTERVAL = "catch_log_re_min_interval";
    /*=====================AUTO CATCH LOGS CONFIG KEYS===== END===========*/

    public static final String KEY_COLLECT_APPS_INFO_UNRELEASED_MIN_CHANGED_INTERVAL = "collect_apps_info_unre_min_changed_interval";
    /**
     * Each collection key has an unre and a re form stored as separate entries; writing one form
     * leaves the other untouched.
     */
    public static final String KEY_COLLECT_APPS_INFO_UNRELEASED_MIN_INTERVAL = "collect_apps_info_unre_min_interval";

    public static final String KEY_COLLECT_APPS_INFO_RELEASED_MIN_CHANGED_INTERVAL = "collect_apps_info_re_min_changed_interval";
    public static final String KEY_COLLECT_APPS_INFO_RELEASED_MIN_INTERVAL = "collect_apps_info_re_min_interval";

    public static final String KEY_COLLECT_TOTAL_INFO_UNRELEASED_BATTERY_LEVEL = "collect_total_info_unre_battery_level";
    public static final String KEY_COLLECT_TOTAL_INFO_RELEASED_BATTERY_LEVEL = "collect_total_info_re_battery_level";

    /*===========THERMAL END===========*/
}
