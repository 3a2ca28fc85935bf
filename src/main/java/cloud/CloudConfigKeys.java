/*
 * Integer keys that name each cloud config. CloudObserver turns a key into the settings name
 * "cloud_observer_<key>" and uses it to look up that key's callbacks, and its profile handling
 * reads each JSON member name as one of these numbers.
 */
package cloud;

/**
 * The keys of the cloud configs that CloudObserver keeps. The newer cloud server sends each
 * config under its key number.
 */
public final class CloudConfigKeys {
    private CloudConfigKeys() {
    }

    /**
     * The values run from 1 to 31 with no gaps. The stored setting and the callback list are found
     * by the number alone, so a new key needs a number that no other key uses.
     */
    public static final int MISC = 1;
    public static final int SCENARIO = 2;
    public static final int FILE = 3;
    public static final int THERMAL_COLLECTOR = 4;
    public static final int THERMAL_DFS_DEVICES = 5;
    public static final int THERMAL_SETTING = 6;
    public static final int MODEL = 7;
    public static final int MODEL_THERMAL = 8;
    public static final int MODEL_THERMAL_DFS = 9;
    public static final int MODEL_THERMAL_COLLECTOR = 10;
    public static final int MODEL_SCENARIO_COLLECTOR = 11;
    public static final int DFS = 12;
    public static final int MODULE_UNION_POWER_BASE = 13;
    public static final int MODULE_UNION_POWER_SPECIAL = 14;
    public static final int MODULE_UNION_POWER_OTHER = 15;
    public static final int AUDIO_ACTIVE_CONTROL = 16;
    public static final int BCAS_CONFIG_KEY = 17;
    public static final int BUG_APPS_CLEAR = 18;
    public static final int DEBUG_LABEL_SETTING = 19;
    public static final int DEEP_SLEEP_MODE = 20;
    public static final int DEEP_SLEEP_MODE_PARAMS = 21;
    public static final int DYNAMIC_TURBO_POWER = 22;
    public static final int EXTREME_SCENARIO_AWARE = 23;
    public static final int KILL_APP_CONTROL = 24;
    public static final int NIGHT_CLEAN = 25;
    public static final int NIGHT_KILL_APP_ENABLE = 26;
    public static final int POWER_SAVE_MODE = 27;
    public static final int POWER_SCHEDULE = 28;
    public static final int SATELLITE_TELEPHONY = 29;
    public static final int SLEEP_MODE = 30;
    public static final int SOC_PLATFORM_OPTIMIZATION = 31;
}
