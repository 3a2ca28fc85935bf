/*
 * Shared integer message codes and string names for the thermal collector and the control manager.
 * Codes are grouped by handler and overlap across groups: DEFAULT, START_WORK and UPLOAD_LOG_CODE
 * are all 0, and STOP_WORK and SAVE_FILE_CODE are both 1. A code has meaning only to the handler
 * that expects it.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.control;

public abstract class MessageType {
    public static final int INIT = -1;

    public static final int DEFAULT = 0;
    public static final int START_WORK = 0;
    public static final int STOP_WORK = 1;

    public static final int UPLOAD_LOG_CODE = 0;
    public static final int SAVE_FILE_CODE = 1;

    public static final int UPLOAD_LOG = 2;

    public static final String UPLOAD = "upload";
    public static final String SAVE_FILE = "save_file";

    public static final int SETTLEMENT = 3;
    public static final int TIMING_TRIGGER = 4;

    public static final int SET_ALARM = 5;

    //场景名称
    public static final String ENTIRETY = "entirety";
    /**
     * These strings key ThermalCollector's record map and its stored rows, so a stored row whose
     * name no longer matches a key is not restored.
     */
    public static final String OTHER = "other";
    public static final String SCREEN_OFF = "screen_off";
    public static final String SCENARIO_SGAME_MM = "sgame_mm";
    public static final String SCENARIO_APP_RIMET = "app_rimet";


    public static final int BOARD_SENSOR_TEMP_HIGHT_REPORT = 101;
    public static final int DIALOG_ABNORMAL_REPORT = 102;
    public static final int DEVICE_STATE_REPORT = 103;
    public static final int AUXILIARY_INFOR_REPORT_CPUHOTPLUG = 104;
    public static final int MODULE_ABNORMAL_REPORT = 105;


    /**
     * ThermalState maps 2000 to 2003 to SCENARIO_SGAME_MM and 2004 to 2007 to SCENARIO_APP_RIMET.
     */
    public static final int COMPOUND_ID_SGAME_0 = 2000;
    public static final int COMPOUND_ID_SGAME_1 = 2001;
    public static final int COMPOUND_ID_SGAME_2 = 2002;
    public static final int COMPOUND_ID_SGAME_3 = 2003;
    public static final int COMPOUND_ID_APP_4 = 2004;
    public static final int COMPOUND_ID_APP_5 = 2005;
    public static final int COMPOUND_ID_APP_6 = 2006;
    public static final int COMPOUND_ID_APP_7 = 2007;

    public static final String ACTION_SETTLEMENT = "settlement";
    /**
     * ThermalCollector reads this every 10 seconds; its content must be an integer in thousandths
     * of a degree.
     */
    public static final String BOARD_FILE = "/sys/class/thermal/thermal_message/board_sensor_temp";
}
