/*
 * Holds the shared string and int constants used as intent action names, extra keys and state or
 * reason values, so that code sending an intent and code reading it use the same strings. The
 * class has no methods and no instance state. Renaming a value here changes what gets matched
 * wherever the constant is used.
 */
package com.miui.powerkeeper;

public class PowerIntents {
    public static final String ACTION_APP_LIST_PREDICT_RESULT = "miui.intent.action.APP_LIST_PREDICT_RESULT";
    public static final String ACTION_APP_PREDICT_RESULT = "miui.intent.action.APP_PREDICT_RESULT";
    public static final String TIME_RECORD_ACTION = "miui.intent.action.powerkeeper_nightstandbyrecord";
    public static final String EXTRA_STATE = "state";
    public static final String EXTRA_TIME = "time";
    public static final String EXTRA_REASON = "reason";
    public static final String EXTRA_PROCESS_NAME = "process_name";
    public static final String EXTRA_DUMP_BACKTRACE = "dump_backtrace";
    public static final String EXTRA_PREDICT_RESULT = "predict_result";
    public static final String EXTRA_PREDICT_BUCKET = "bucket";
    public static final String EXTRA_PREDICT_APP_NAME = "predict_app_name";
    /**
     * The two sleep states are the distinct ints 1 and 2, so a reader can tell entering from
     * exiting sleep; these values must stay different.
     */
    public static final int STATE_ENTER_SLEEP = 1;
    public static final int STATE_EXIT_SLEEP = 2;
    public static final int REASON_DESK_CLOCK = 1;
    public static final String ACTION_REQUEST_WAKE = "com.miui.powerkeeper_request_wake";
    public static final String ACTION_SLEEP_CHANGED = "com.miui.powerkeeper_sleep_changed";
    // Game/Scene optimization state changed.
    //Game optimize state
    public static final String ACTION_GAME_OPTIMIZE_STATE = "action_game_optimize_state";
    /**
     * The key for the game id extra that goes with ACTION_GAME_OPTIMIZE_STATE.
     */
    public static final String INTENT_EXTRA_GAME_ID = "game_id";

    //scene thermal state
    public static final String ACTION_THERMAL_INFO_UPDATE = "action_thermal_control_change";
    public static final String INTENT_EXTRA_THERMAL_CONTROL_LEVEL = "cur_level";

    // Temp state change
    public static final String ACTION_TEMP_STATE_CHANGE = "action_temp_state_change";
    public static final String INTENT_EXTRA_TEMP_STATE_LEVEL = "temp_state";

    // Sleep state changed
    public static final String ACTION_SLEEP_STATE_CHANGED = "action_sleep_state_changed";
    /**
     * The previous and current state travel as two separate extras, so a reader can see the
     * transition from both.
     */
    public static final String INTENT_EXTRA_PRE_STATE = "pre_state";
    public static final String INTENT_EXTRA_CUR_STATE = "cur_state";

    //Camera service
    public static final String ACTION_KILL_CAMERA_SERVICE = "com.android.camera.action.KILL_CAMERA_SERVICE";
}
