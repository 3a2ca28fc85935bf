/*
 * Bit-flag constants that select which logs the log system collects, each paired with a display
 * name. The static types use bit 0 and bits 1 to 11, inside LOG_TYPE_MASK (bits 0 to 15). The
 * sampling types use bits 16 to 25, inside LOG_TYPE_SAMPLING_MASK (bits 16 to 29).
 * LOG_TYPE_F_SAMPLING_CURRENT sits at bit 30, outside both masks. LOG_TYPE_COMMON_STATIC is 0 and
 * sets no bit, so any mask test for it succeeds. DEFAULT_LOG_FLAGS is the fallback set that
 * ConfigManager and Scene use when a configured mask is 0.
 */
package com.miui.powerkeeper.logsystem.config;

public class LogType {
    //STATIC LOG TYPE
    public static final int LOG_TYPE_COMMON_STATIC = (0 << 0);//0x00000

    public static final int LOG_TYPE_KERNEL = (1 << 1);//0x00002
    public static final int LOG_TYPE_SF = (1 << 2);//0x00004
    public static final int LOG_TYPE_DISPLAY = (1 << 3);//0x00008
    public static final int LOG_TYPE_SENSOR = (1 << 4);//0x00010
    public static final int LOG_TYPE_WIFI = (1 << 5);//0x00020
    public static final int LOG_TYPE_CONNECTIVITY = (1 << 6);//0x00040
    public static final int LOG_TYPE_PERFSERVICE = (1 << 7);//0x00080
    public static final int LOG_TYPE_MEMINFO = (1 << 8);//0x00100
    public static final int LOG_TYPE_ALARM = (1 << 9);//0x00200
    public static final int LOG_TYPE_GFX = (1 << 10);//0x00400
    public static final int LOG_TYPE_JOB = (1 << 11);//0x00800

    /**
     * Covers bits 0 to 15, which includes LOG_TYPE_CPU at bit 0 even though it is grouped with the
     * sampling types.
     */
    public static final int LOG_TYPE_MASK = 0x0000FFFF;

    //SAMPLING LOG TYPE

    public static final int LOG_TYPE_CPU = (1 << 0);//0x00001
    public static final int LOG_TYPE_SAMPLING_INTERRUPT = (1 << 16);//0x10000
    public static final int LOG_TYPE_SAMPLING_WIFI_DATA = (1 << 17);//0x20000
    public static final int LOG_TYPE_SAMPLING_MOBILE_DATA = (1 << 18);//0x40000
    public static final int LOG_TYPE_SAMPLING_CLOCK = (1 << 19);
    public static final int LOG_TYPE_SAMPLING_SIGNAL_STRENGTH = (1 << 20);
    public static final int LOG_TYPE_SAMPLING_NETWORK_MODE = (1 << 21);
    public static final int LOG_TYPE_SAMPLING_TRANSMIT_POWER = (1 << 22);
    public static final int LOG_TYPE_SAMPLING_DNS = (1 << 23);
    public static final int LOG_TYPE_SAMPLING_TOP = (1 << 24);
    public static final int LOG_TYPE_SAMPLING_CPUFREQ = (1 << 25);
    public static final int LOG_TYPE_F_SAMPLING_CURRENT = (1 << 30);
    /**
     * Spans bits 16 to 29 and so excludes bit 30, LOG_TYPE_F_SAMPLING_CURRENT.
     */
    public static final int LOG_TYPE_SAMPLING_MASK = 0x3FFF0000;

    /**
     * Works out to 0x433F009F. It leaves out wifi, connectivity, meminfo, alarm, gfx, job,
     * transmit power and DNS, which ConfigManager.isLogTypeSupport can therefore never report as
     * supported. It is package-private, so only code in this package reads it.
     */
    static final int DEFAULT_LOG_FLAGS = LOG_TYPE_COMMON_STATIC
            | LOG_TYPE_CPU
            | LOG_TYPE_KERNEL
            | LOG_TYPE_SF
            | LOG_TYPE_DISPLAY
            | LOG_TYPE_SENSOR
            | LOG_TYPE_PERFSERVICE
            | LOG_TYPE_SAMPLING_INTERRUPT
            | LOG_TYPE_SAMPLING_WIFI_DATA
            | LOG_TYPE_SAMPLING_MOBILE_DATA
            | LOG_TYPE_SAMPLING_CLOCK
            | LOG_TYPE_SAMPLING_SIGNAL_STRENGTH
            | LOG_TYPE_SAMPLING_NETWORK_MODE
            | LOG_TYPE_SAMPLING_TOP
            | LOG_TYPE_SAMPLING_CPUFREQ
            | LOG_TYPE_F_SAMPLING_CURRENT;

    //COMMON log type
    public static final String LOG_TYPE_COMMON_STATIC_NAME = "CommonStatus";//0x00000

    /**
     * Each name constant corresponds to the flag with the same stem; the trailing hex comments
     * give that flag's value.
     */
    public static final String LOG_TYPE_KERNEL_NAME = "kernel";//0x00002
    public static final String LOG_TYPE_SF_NAME = "SurfaceFlinger";//0x00004
    public static final String LOG_TYPE_DISPLAY_NAME = "display";//0x00008
    public static final String LOG_TYPE_SENSOR_NAME = "sensorservice";//0x00010
    public static final String LOG_TYPE_WIFI_NAME = "wifi";//0x00020
    public static final String LOG_TYPE_CONNECTIVITY_NAME = "connectivity";//0x00040
    public static final String LOG_TYPE_PERFSERVICE_NAME = "perfservice";//0x00080
    public static final String LOG_TYPE_MEMINFO_NAME = "meminfo";//0x00100
    public static final String LOG_TYPE_ALARM_NAME = "alarm";//0x00200
    public static final String LOG_TYPE_GFX_NAME = "gfxinfo";//0x00400
    public static final String LOG_TYPE_JOB_NAME = "jobscheduler";//0x00800

    //SAMPLING LOG TYPE

    public static final String LOG_TYPE_CPU_NAME = "cpu";//0x00001
    /**
     * The names carry on the flag pairing for the sampling types; several contain spaces, so they
     * are labels rather than identifiers.
     */
    public static final String LOG_TYPE_SAMPLING_INTERRUPT_NAME = "interrupt";//0x10000
    public static final String LOG_TYPE_SAMPLING_WIFI_DATA_NAME = "wifi data";//0x20000
    public static final String LOG_TYPE_SAMPLING_MOBILE_DATA_NAME = "mobile data";//0x40000
    public static final String LOG_TYPE_SAMPLING_CLOCK_NAME = "clock";
    public static final String LOG_TYPE_SAMPLING_SIGNAL_STRENGTH_NAME = "signal strength";
    public static final String LOG_TYPE_SAMPLING_NETWORK_MODE_NAME = "network mode";
    public static final String LOG_TYPE_SAMPLING_TRANSMIT_POWER_NAME = "transmit power";
    public static final String LOG_TYPE_SAMPLING_DNS_NAME = "DNS";
    public static final String LOG_TYPE_SAMPLING_TOP_NAME = "TOP";
    public static final String LOG_TYPE_SAMPLING_CPUFREQ_NAME = "CpuFreq";
    public static final String LOG_TYPE_F_SAMPLING_CURRENT_NAME = "current";




}
