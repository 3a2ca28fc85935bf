/*
 * Holds the type codes and thresholds for the customer power analysis, with no logic. The type
 * codes fall in bands: 0 for overall, 1–2 for phone hardware, 5–6 for kernel wakelock and wakeup,
 * 10–16 for per-app causes, 20 for too little usage time and 100 for none. Times are int
 * milliseconds; the largest, 2 days = 172,800,000, fits within the int range.
 */
package com.miui.powerkeeper.customerpower;

public class CustomerPowerManager {
    /**
     * @analysis total analysis type
     */
    public static final int TYPE_ALL_NORMAL = 0;

    /**
     * @phone hardware analysis type
     */


    public static final int TYPE_PHONE_SIGNAL = 1;
    public static final int TYPE_PHONE_BRIGHTNESS = 2;

    /**
     * @wakelock analysis type
     */


    public static final int TYPE_SYSTEM_WAKELOCK = 5;
    public static final int TYPE_SYSTEM_WAKEUP = 6;


    /**
     * @app analysis type
     */


    public static final int TYPE_APP_NORMAL = 10;
    public static final int TYPE_APP_BG_CPU = 11;
    public static final int TYPE_APP_WAKELOCK = 12;
    public static final int TYPE_APP_WAKEUP_ALARM = 13;
    public static final int TYPE_APP_MOBILE_RADIO = 14;
    public static final int TYPE_APP_GPS = 15;
    public static final int TYPE_APP_WIFI_SCAN = 16;





    /**
     * @condition TYPE_NONE==100
     */
    public static final int TYPE_NONE = 100;

    public static final int TYPE_TIME_SHORT = 20;




    /**
     * @phone usage
     * ms
     */
    public static final int PHONE_USED_MOST_LONG_TIME = 2 * 24 * 60 * 60 * 1000;
    public static final int PHONE_USED_CPU_TIME = 60 * 60 * 1000;


    public static final int PHONE_SCREENON_SHORTEST_TIME = 60 * 60 * 1000;
    public static final int PHONE_SCREENOFF_SHORTEST_TIME = 60 * 60 * 1000;

    /**
     * These two are floats, while every other threshold here is an int, so they can hold
     * fractional values such as 1.7.
     */
    public static final float POWER_ON_TOOK_OVER = 15;
    public static final float POWER_OFF_TOOK_OVER = 1.7f;


    /**
     * @Application analysis
     */
    public static final int APP_WAKELOCK_RATIO = 50;
    /**
     * Each app cause pairs an int ratio with a minimum time in ms: wakelock and background CPU use
     * 50 with one hour (3,600,000), GPS and Wi-Fi scan use 30 with 30 minutes (1,800,000), and
     * mobile radio uses 30 with one hour.
     */
    public static final int APP_WAKELOCK_TIME = 3600 * 1000;

    public static final int APP_GPS_RATIO = 30;
    public static final int APP_GPS_TIME = 1800 * 1000;

    public static final int APP_WIFI_SCAN_RATIO = 30;
    public static final int APP_WIFI_SCAN_TIME = 1800 * 1000;

    public static final int APP_BG_CPU_RATIO = 50;
    public static final int APP_BG_CPU_TIME = 3600 * 1000;

    public static final int APP_MOBILE_RADIO_RATIO = 30;
    public static final int APP_MOBILE_RADIO_TIME = 3600 * 1000;


    /**
     * Wakeup alarms are judged by a count, 100, and not by a time.
     */
    public static final int APP_WAKEUP_ALARM_COUNT = 100;





    /**
     * @System analysis
     */

    public static final int SYSTEM_PARTIAL_WAKELOCK_RATIO = 50;
    /**
     * Most system thresholds pair a ratio of 50 with one hour; bad signal needs two hours
     * (7,200,000), and kernel wakeups add a count of 500.
     */
    public static final int SYSTEM_PARTIAL_WAKELOCK_TIME = 3600 * 1000;



    public static final int SYSTEM_HIGH_BRIGHTNESS_RATIO = 50;
    public static final int SYSTEM_HIGH_BRIGHTNESS_TIME = 3600 * 1000;


    public static final int SYSTEM_BAD_SIGNAL_RATIO = 50;
    public static final int SYSTEM_BAD_SIGNAL_TIME = 2 * 3600 * 1000;


    public static final int SYSTEM_KERNEL_WAKELOCK_RATIO = 50;
    public static final int SYSTEM_KERNEL_WAKELOCK_TIME = 3600 * 1000;

    public static final int SYSTEM_KERNEL_WAKEUP_RATIO = 50;
    public static final int SYSTEM_KERNEL_WAKEUP_TIME = 3600 * 1000;
    public static final int SYSTEM_KERNEL_WAKEUP_COUNTS = 500;


}
