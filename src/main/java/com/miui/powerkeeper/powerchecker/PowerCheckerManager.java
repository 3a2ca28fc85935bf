/*
 * Defines the integer power-checker event types 0 to 6, a name array indexed by the same numbers,
 * and a range check used before events are queued.
 */
package com.miui.powerkeeper.powerchecker;

public class PowerCheckerManager {

    // power checker type
    public static final int TYPE_PLATFORM_WAKELOCK = 0;
    public static final int TYPE_PARTIAL_WAKELOCK = 1;
    public static final int TYPE_WIFI_SCAN = 2;
    public static final int TYPE_BACKGROUND_GPS = 3;
    public static final int TYPE_BACKGROUND_CPU = 4;
    public static final int TYPE_WAKEUP_ALARM = 5;
    public static final int TYPE_MOBILE_RADIO = 6;
    /**
     * The count of types, and the exclusive upper bound for isValidType;
     * POWER_CHECKER_TYPE_NAMES[type] gives the name of each type.
     */
    public static final int MAX_POWER_CHECKER_TYPE = 7;
    public static final String[] POWER_CHECKER_TYPE_NAMES = {
            "kernel_wakelock",
            "partial_wakelock",
            "wifi_scan",
            "sensor_gps",
            "cpu_time",
            "wakeup_alarm",
            "mobile_radio"};

    /**
     * For example, -1 and 7 return false, while 0 through 6 return true.
     */
    public static boolean isValidType(int type) {
        return type >= 0 && type < MAX_POWER_CHECKER_TYPE;
    }
}
