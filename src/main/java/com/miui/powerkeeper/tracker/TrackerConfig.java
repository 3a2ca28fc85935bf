/*
 * Holds the constants the tracker package uses: the module codes TrackPolicy switches on, event
 * names passed to TrackPolicy, the suffix for international events, and package-private app ids,
 * topics and identifiers.
 */
package com.miui.powerkeeper.tracker;

public abstract class TrackerConfig {

    /**
     * Module codes must stay distinct because each is a case label in TrackPolicy.shunt. A policy
     * with a code outside 0 to 5 is not allowed to track.
     */
    public static final int MODULE_POWER = 0;
    public static final int MODULE_THERMAL = 1;
    public static final int MODULE_GAME = 2;
    public static final int MODULE_RES_FLARE = 3;
    public static final int MODULE_DOU = 4;
    public static final int MODULE_POWERKEEPER = 5;

    /**
     * Appended to every event name under an international policy, so app_duration is sent as
     * app_durationrow.
     */
    public static final String EVENT_SUFFIX = "row";
    /**
     * These event names are public, so code outside this package can build a TrackPolicy with
     * them. Apart from the suffix, Tracker sends them unchanged.
     */
    public static final String EVENT_APP_DURATION = "app_duration";
    public static final String EVENT_APP_CPU_RUNTIME_AND_MEM_TIME = "app_cpu_runtime_and_mem_time";
    public static final String EVENT_BATTERY_LIFE = "battery_life";
    public static final String EVENT_BATTERY_HISOTRY = "battery_history";
    public static final String EVENT_DOU = "DOU";
    public static final String EVENT_SSRU = "ssru";

    public static final String EVENT_DURATION = "thermal_duration";
    public static final String EVENT_APPS = "apps";

    public static final String EVENT_CPU = "uidCpuData";
    public static final String EVENT_LOCATION = "uidLocationData";
    public static final String EVENT_PACKAGE = "uidPackageData";
    public static final String EVENT_RECORD = "uidRecordData";
    public static final String EVENT_SENSOR = "uidSensorData";
    public static final String EVENT_AUDIO_SCREEN_OFF = "uidAudioScreenoffData";
    public static final String EVENT_CAMERA_SCREEN_OFF = "uidCameraScreenoffData";
    public static final String EVENT_BLUETOOTH_SCREEN_OFF = "uidBluetoothScreenoffData";

    public static final String EVENT_UPDATE_STATUS = "preload_game_update_status";

    public static final String EVENT_PROC_CPUINFO = "cpu_info";
    public static final String EVENT_PROC_CPU_TIME_STATS = "cpu_time_stats";
    public static final String EVENT_PROC_AUDIO_TIME_STATS = "audio_time_stats";
    public static final String EVENT_PROC_SCREEN_TIME_STATS = "screen_time_stats";
    public static final String EVENT_PROC_CPU_TIMES = "app_cpu_time_in_state";
    public static final String EVENT_WAKEUP_REASONS = "WakeupReasons";
    public static final String EVENT_FG_SERVICE = "Fgservice";
    public static final String EVENT_EXCEPTION_CHECKER = "ExceptionChecker";
    public static final String EVENT_PERF_EXCEPTION_CHECKER = "PerfExceptionChecker";

    public static final String EVENT_CPU_FREQ = "cpu_freq_state";

    //power
    static final String APPID_POWER = "YOUR_POWER_APP_ID";
    /**
     * Power and thermal are the only modules with separate international app ids. The other
     * modules use one id and are disallowed under an international policy.
     */
    static final String APPID_POWER_INTERNATIONAL = "YOUR_POWER_INTERNATIONAL_APP_ID";
    //thermal
    static final String APPID_THERMAL = "YOUR_THERMAL_APP_ID";
    static final String APPID_THERMAL_INTERNATIONAL = "YOUR_THERMAL_INTERNATIONAL_APP_ID";
    //game coordinate
    static final String APPID_GAME = "YOUR_GAME_APP_ID";
    //res_flare
    static final String APPID_RES_FLARE = "YOUR_RES_FLARE_APP_ID";
    //douqu
    static final String APPID_DOU = "YOUR_DOU_APP_ID";
    //powerkeeper
    static final String APPID_POWERKEEPER = "YOUR_POWERKEEPER_APP_ID";
    /**
     * Only power and thermal policies receive a topic, and only the international path uses it.
     */
    static final String TOPIC_POWER = "mqs_power";
    static final String TOPIC_THERMAL = "mqs_thermal";
    /**
     * Package-private, so only classes in this package can read these.
     */
    static final String CHANNEL = "com.miui.powerkeeper";
    static final String PROJECT_ID = "YOUR_PROJECT_ID";
    static final String PRIVATE_KEY_ID = "YOUR_PRIVATE_KEY_ID";

}
