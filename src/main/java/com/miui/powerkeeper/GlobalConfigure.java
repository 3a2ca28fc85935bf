/*
 * Holds shared constants and nothing else: allowed option values, string keys, event and group
 * ids, and numeric limits. Several keys have the same text under two names, such as GROUP and
 * POWER_MODE ("power_group"), or EVENT_ACTIONS and POWER_MODE_ACTIONS. Either name therefore reads
 * or writes the same entry, and changing only one of a pair makes them drift apart.
 */
package com.miui.powerkeeper;

public class GlobalConfigure {

    /**
     * Allowed values for each setting, in a fixed order; final fixes only the array reference, so
     * elements can still be reassigned by any code that holds the array.
     */
    public final static String[] AVAILABLE_CPU_POWERMODE = new String[] {
            "low", "middle", "high"
    };
    public final static String[] AVAILABLE_LCD_MODE = new String[] {
            "movie", "still", "ui"
    };
    /**
     * Booleans are stored as the strings "true" and "false", so values are matched as text rather
     * than parsed.
     */
    public final static String[] AVAILABLE_DATA_CONNECTION_MODE = new String[] {
            "true", "false"
    };
    public final static String[] AVAILABLE_LOCATION_MODE = new String[] {
            "true", "false"
    };
    public final static String[] AVAILABLE_IDLE_NOTIFICATION_MODE = new String[] {
            "true", "false"
    };
    public final static String[] AVAILABLE_KEYGUARD_NOTIFICATION_MODE = new String[] {
            "true", "false"
    };
    public final static String[] AVAILABLE_SYNC_ALARM_MODE = new String[] {
            "true", "false"
    };
    /**
     * Four choices for delaying background data; the last one uses a screen-off condition in place
     * of a number of minutes.
     */
    public final static String[] AVAILABLE_BG_DATA_DELAY_TIME_MODE = new String[] {
            "bg_delay_0_mins", "bg_delay_10_mins", "bg_delay_30_mins", "bg_delay_screen_off"
    };
    /**
     * Same strings as EVENT_NAME_CHARGING_START and EVENT_NAME_CHARGING_END below.
     */
    public final static String START_CHARGING = "start_charging";
    public final static String STOP_CHARGING = "stop_charging";
    public final static String FOREGROUND_CHANGE = "foreground_change";
    public final static String BACKGROUND_CHANGE = "background_change";
    public final static String HEADER_USER_VERSION = "user_version";
    /**
     * Same key text as VERSION, and HEADER_MODEL, HEADER_DEVICE and HEADER_MD5 match MODEL,
     * DEVICES and MD5SUM.
     */
    public final static String HEADER_SYSTEM_VERSION = "version";
    public final static String HEADER_MODEL = "model";
    public final static String HEADER_DEVICE = "device";
    public final static String HEADER_MD5 = "md5sum";
    public final static String HEADER = "header";
    public final static String EVENT_TRIGGER = "event_trigger_capabilities";
    public final static String ACTION_LIST = "action_list";
    public final static String USER_CONFIG = "user_config";
    public final static String GROUP = "power_group";
    public final static String IS_NEW_GROUP = "is_new_group";
    public final static String POWER_CHECKER_TYPE = "power_checker_type";
    public final static String FROZEN_APP_LIST = "frozen_app_list";
    public final static String EVENT_ACTIONS = "event_actions";
    public final static String MIME_LIST = "mime_list";
    public final static String APP_LIST = "app_list";
    public final static String GROUP_TYPE = "group_type";
    public final static String IDLE_ENTER = "idle_enter";
    public final static String FROZEN_CFG_ENABLE = "frozen_enable";

    public final static String OVERRIDE_LIST = "override_list";
    public final static String POWER_STATE_HOME = "home_state";
    public final static String POWER_STATE_IDLE = "idle_state";
    public final static String POWER_STATE_NORMAL = "normal_state";
    public final static String POWER_STATE_KEYGUARD = "keyguard_state";
    public final static String FROZEN_MODE = "frozen_group";

    // power mode actions
    public final static String POWER_MODE = "power_group";
    /**
     * GROUP_ID and GROUP_NAME below use the same key text as these two.
     */
    public final static String POWER_MODE_ID = "group_id";
    public final static String POWER_MODE_NAME = "group_name";
    public final static String POWER_MODE_TYPE = "group_type";
    public final static String POWER_MODE_ACTIONS = "event_actions";
    public final static String POWER_MODE_ACTIONS_EVENT = "event_name";
    public final static String POWER_MODE_ACTIONS_ACTION = "action_list";

    // event log
    public final static String EVENT_LOG_FILE_NAME= "eventLog";
    /**
     * Set to -1, below every other group id defined here, such as HIDE_POWER_MODE_ID (5).
     */
    public final static int NEW_POWER_MODE_ID = -1;
    /**
     * Evaluates to 1,048,576.
     */
    public final static int MAXPROFILE_SIZE = 1 * 1024 * 1024;

    /**
     * The file name at the end of this path is the same as USER_PROFILE_NAME.
     */
    public final static String DEFAULT_PROFILE = "/data/data/com.miui.powerkeeper/files/profile.conf";
    public final static String USER_PROFILE_NAME = "profile.conf";

    public final static String ACTION_BAR_NAME = "action_bar_name";
    public final static String EVENT_NAME = "event_name";
    public final static String ACTION_NAME = "action_name";
    public final static String ACTION_PARAM = "action_param";
    public final static String DEFAULT_ACTION_PARAM = "none";
    public final static String PACKAGE_NAME = "package_name";
    public final static String PACKAGE_LABEL = "package_label";
    public final static String EXCLUDED_APP_LIST = "excluded_app_list";

    public final static String VERSION = "version";
    public final static String MODEL = "model";
    public final static String DEVICES = "device";
    public final static String MD5SUM = "md5sum";
    public final static String GROUP_ID = "group_id";
    public final static String GROUP_NAME = "group_name";
    public final static String GROUP_CLOUD_ENABLE = "cloud_enable";

    public final static String EVENT_NAME_FOREGROUND = "foreground";
    public final static String EVENT_NAME_CHARGING_START = "start_charging";
    public final static String EVENT_NAME_CHARGING_END = "stop_charging";
    public final static String EVENT_NAME_FULL_SCREEN_ENTER = "full_screen_enter";
    public final static String EVENT_NAME_FULL_SCREEN_EXIT = "full_screen_exit";
    public final static String MIME_TYPE = "type";

    // Event ID
    public final static int EVENT_ID_DEFAULT = 10000;
    /**
     * Ids are grouped by base value: screen events are 10 plus an offset (11, 12, 13), full-screen
     * events are 1000 and 1001, and charging events are 2000 and 2001.
     */
    public final static int EVENT_ID_FOREGROUND = 100;
    public final static int EVENT_ID_CHARGING_START = 2000;
    public final static int EVENT_ID_CHARGING_END = 2000 + 1;
    public final static int EVENT_ID_SCREEN_FULL_ENTER = 1000 + 0;
    public final static int EVENT_ID_SCREEN_FULL_EXIT = 1000 + 1;
    public final static int EVENT_ID_SCREEN_ON = 10 + 1;
    public final static int EVENT_ID_SCREEN_OFF = 10 + 2;
    public final static int EVENT_ID_SCREEN_OFF_TIME_OUT = 10 + 3;

    /**
     * Same strings as EVENT_NAME_FULL_SCREEN_ENTER and EVENT_NAME_FULL_SCREEN_EXIT.
     */
    public final static String FULL_SCREEN_ENTER = "full_screen_enter";
    public final static String FULL_SCREEN_EXIT = "full_screen_exit";
    /**
     * The group id and the power mode id for the hidden mode share the value 5.
     */
    public final static int HIDE_MODE_GROUP_ID = 5;
    public final static int HIDE_POWER_MODE_ID = 5;
    public final static int MAX_SYSTEM_GROUP_ID = 10000;
    /**
     * In binary, disabled is 011 and enabled is 111: enabled sets every bit of disabled plus the
     * bit worth 4.
     */
    public final static int GROUP_TYPE_DISABLED = 0x00000003;
    public final static int GROUP_TYPE_ENABLED = 0x00000007;
    /**
     * Set to 15, the highest cpu frequency level given here.
     */
    public final static int CPU_FREQ_LEVEL_MAX =15;


    // frozen setting
    public final static String SCREEN_OFF_TIMEOUT_PREFIX = "screen_off_timeout_";

    public static final String DFPS_MODE = "dfps_mode";

    // action list
    public final static String SET_CPU_POWERMODE = "set_cpu_powermode";
    public final static String SET_CPUFREQ_MAX = "set_cpufreq_max";
    public final static String SET_LCD_MODE = "set_lcd_mode";
    public final static String SET_BRIGHTNESS = "set_brightness";
    public final static String SET_DATA_CONNECTION = "set_data_connection";
    public final static String SET_LOCATION = "set_location";
    public final static String SET_IDLE_NOTIFICATION = "set_idle_notification";
    public final static String SET_KEYGUARD_NOTIFICATION = "set_keyguard_notification";
    public final static String SET_SYNC_ALARM = "set_sync_alarm";
    public final static String SET_BG_DATA_DELAY_TIME = "set_bg_data_delay_time";

    /**
     * Keys for background-data settings beyond the delay time; unlike the entries above, no list
     * of allowed values is defined for them.
     */
    public final static String SET_BG_DATA_MAX_INACTIVE_COUNT = "set_bg_data_max_inactive_count";
    public final static String SET_BG_DATA_PARAMS = "set_bg_data_params";
    public final static String SET_BG_DATA_DELAY_COUNT = "set_bg_data_delay_count";
    public final static String SET_BG_DATA_MIN_DATA_KB = "set_bg_data_min_data_kb";
}
