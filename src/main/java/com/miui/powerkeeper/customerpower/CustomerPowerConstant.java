/*
 * Holds the shared constants for the customer power check: the debug flag and log tag prefix,
 * labels for each kind of drain, file and directory paths, the broadcast actions with their
 * PASS/FAIL/NONE result strings, the two check modes and size limits. The action and result
 * strings are built from TEST_CUSTOMER_POWER and TEST_FACTORY_CUSTOMER_POWER when the class loads,
 * so renaming a test name changes its action and all three of its result tokens together.
 */
package com.miui.powerkeeper.customerpower;

import android.os.Build;

public class CustomerPowerConstant {

    /**
     * Both file-name constants hold the same string, so code that picks between them by mode gets
     * the same name either way.
     */
    public static final String CUSTOMER_POWER_FILE = "autotestfile";

    public static final String MAINTENANCE_MODE_POWER_FILE = "autotestfile";


    /**
     * CP=CustomerPower
     */
    public static final String TAG = "CP_";
    /**
     * Read once when the class loads; every log call in CustomerPowerHelper is gated on it, so
     * builds where it is false skip the per-uid and per-timer logging.
     */
    public static final boolean DEBUG = Build.IS_DEBUGGABLE ? true : false;
    public static final String POWER_NORMAL = "Power normal";
    public static final String POWER_NONE = "Power none";
    public static final String POWER_NOT_CHECKED = "Power not checked";
    public static final String APP_BG_CPU = "App bg cpu";
    public static final String APP_PARTIAL_WAKELOCK = "App partial wakelock";
    public static final String KERNEL_WAKEUP = "Kernel wakeup";
    public static final String KERNEL_WAKELOCK = "Kernel wakelock";
    public static final String BAD_SIGNAL = "Bad signal";
    public static final String HIGH_BTIGHT = "High brightness";
    public static final String POWER_TIME_SHORT = "Time is short";



    /**
     * The database that we are using
     */
    public static final String CUSTOMER_POWER_DATABASE_NAME = "customerpowerchecker.db";

    public static final String CUSTOMER_POWER_NORMAL_MODE_DIR_PATH = "/data/data/com.miui.powerkeeper/databases";

    /**
     * maintenance_mode directory
     */
    public static final String CUSTOMER_POWER_MAINTENANCE_MODE_DIR_PATH = "/data/local/maintenance_mode";

    /**
     * CPU time threshold for system processes, ms
     */
    public static final long PROC_CPU_TIME = 30 * 60 * 1000;

    /**
     * Broadcast Customer power Check
     */

    public static final String TEST_CUSTOMER_POWER = "TEST_CUSTOMER_POWER";
    public static final String TEST_FACTORY_CUSTOMER_POWER = "TEST_FACTORY_CUSTOMER_POWER";

    /**
     * Each action is the prefix plus the test name, e.g. "action.mi.autotest.TEST_CUSTOMER_POWER";
     * CustomerPowerReceiver registers for these two actions.
     */
    public static final String ACTION_CUSTOMER_POWER = "action.mi.autotest." + TEST_CUSTOMER_POWER;
    public static final String ACTION_FACTORY_CUSTOMER_POWER = "action.mi.autotest." + TEST_FACTORY_CUSTOMER_POWER;


    /**
     * Each result token is the test name plus a status suffix, e.g. "TEST_CUSTOMER_POWER:PASS" or
     * "TEST_FACTORY_CUSTOMER_POWER:NONE".
     */
    public static final String CUSTOMER_POWER_RESULT_PASS = TEST_CUSTOMER_POWER+":PASS";
    public static final String CUSTOMER_POWER_RESULT_FAIL = TEST_CUSTOMER_POWER+":FAIL";
    public static final String CUSTOMER_POWER_RESULT_NONE = TEST_CUSTOMER_POWER+":NONE";

    public static final String FACTORY_CUSTOMER_POWER_RESULT_PASS =  TEST_FACTORY_CUSTOMER_POWER+":PASS";
    public static final String FACTORY_CUSTOMER_POWER_RESULT_FAIL =  TEST_FACTORY_CUSTOMER_POWER+":FAIL";
    public static final String FACTORY_CUSTOMER_POWER_RESULT_NONE =  TEST_FACTORY_CUSTOMER_POWER+":NONE";
    /**
     * Customer power check modes
     */
    public static final int CUSTOMER_POWER_MODE_NORMAL = 0;
    /**
     * CustomerPowerReceiver maps ACTION_CUSTOMER_POWER to mode 0 and ACTION_FACTORY_CUSTOMER_POWER
     * to mode 1 before it starts the check.
     */
    public static final int CUSTOMER_POWER_MODE_FACTORY = 1;


    /**
     * CustomerPowerHelper uses this value minus one (5) as the loop bound for both the
     * signal-strength bins and the screen-brightness bins.
     */
    public static final int NUM_SIGNAL_STRENGTH_BINS = 6;
    public static final int NUM_TOP_RECORD = 10;
}
