/*
 * Holds the string constants for reporting battery-life results: event names and parameter keys.
 * The screen keys follow the four segment types that BatteryLifePolicy records, namely screen on,
 * screen off, screen off active and screen off at night, some with duration keys. Further keys
 * cover power mode, combined figures, historical averages, fluctuation ratios, top apps, CPU time
 * in state and battery capacity.
 */
package com.miui.powerkeeper.batterylife;

public class TrackData {

    public static final String RESERVED_PARAM = "reserved";
    public static final String ONE_TRACK_APPID = "YOUR_ONETRACK_APP_ID";
    /**
     * Three event names: battery_life, cpu_freq_state and battery_life_mode.
     */
    public static final String ONE_TRACK_EVENT_BL = "battery_life";
    public static final String ONE_TRACK_EVENT_CPU_FREQ = "cpu_freq_state";
    public static final String ONE_TRACK_EVENT_TEST = "battery_life_mode";

    /**
     * Life and duration keys exist for screen on, screen off and screen off at night; screen off
     * active has only a life key.
     */
    public static final String BATTERY_LIFE_SCREEN_OFF = "battery_life_screen_off";
    public static final String BATTERY_LIFE_SCREEN_ON = "battery_life_screen_on";
    public static final String BATTERY_LIFE_SCREEN_OFF_ACTIVE =
            "battery_life_screen_off_active";
    public static final String BATTERY_LIFE_SCREEN_OFF_DURATION =
            "battery_life_screen_off_duration";
    public static final String BATTERY_LIFE_SCREEN_ON_DURATION =
            "battery_life_screen_on_duration";
    public static final String BATTERY_LIFE_SCREEN_OFF_AT_NIGHT =
            "battery_life_screen_off_at_night";
    public static final String BATTERY_LIFE_SCREEN_OFF_AT_NIGHT_DURATION =
            "battery_life_screen_off_at_night_duration";
    /**
     * Historical averages have keys for screen on, screen off, screen off active and the combined
     * figure, but none for night.
     */
    public static final String HISTORICAL_AVG_SCREEN_ON = "historical_average_screen_on";
    public static final String HISTORICAL_AVG_SCREEN_OFF = "historical_average_screen_off";
    public static final String HISTORICAL_AVG_SCREEN_OFF_ACTIVE =
            "historical_average_screen_off_active";
    public static final String BATTERY_LIFE_POWER_MODE = "power_mode";
    public static final String BATTERY_LIFE_POWER_MODE_NAME = "power_mode_name";
    public static final String BATTERY_LIFE_COMP = "battery_life_comprehensive";
    public static final String HISTORICAL_AVG_COMP = "historical_average_comprehensive";
    public static final String BATTERY_LIFE_FLUCTUATING_STATE_COMP = "comp_fluctuating_state";
    public static final String BATTERY_LIFE_FLUCTUATING_STATE_OFF = "off_fluctuating_state";
    public static final String BATTERY_LIFE_FLUCTUATING_STATE_ON = "on_fluctuating_state";
    /**
     * Top-app keys, with app name, package, power, foreground average current, foreground time and
     * foreground total power.
     */
    public static final String TOP_APPS = "top_apps";
    public static final String APP_NAME = "app_name";
    public static final String PKG_NAME = "package_name";
    public static final String APP_POWER = "app_power";
    public static final String APP_FG_AVG_CURRENT = "app_fg_avg_current";
    public static final String APP_FG_TIME = "app_fg_time";

    public static final String APP_FG_TOTAL_POWER = "app_fg_total_power";

    /**
     * CPU time-in-state keys, including freq and time plus a per-cluster key and a duration key.
     */
    public static final String CPU_TIME_IN_STATE_CLUSTER = "time_in_state_cluster";
    public static final String CPU_FREQ_TIME_IN_STATE = "time_in_state";
    public static final String CPU_FREQ_TIME_IN_STATE_FREQ = "freq";
    public static final String CPU_FREQ_TIME_IN_STATE_TIME = "time";
    public static final String CPU_TIME_IN_STATE_DURATION = "time_in_state_duration";
    public static final String BATTERY_CAPACITY = "battery_capacity";
}
