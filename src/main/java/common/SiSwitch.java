package common;

import android.util.ArrayMap;

/**
 * On/off switch per SmartPower monitor (by its package name). A monitor is on until switched off.
 */
public class SiSwitch {
    private static final ArrayMap<String, Boolean> sSwitches = new ArrayMap<>();

    public static synchronized void setEnabled(String name, boolean enabled) {
        sSwitches.put(name, enabled);
    }

    public static synchronized boolean isEnabled(String name) {
        Boolean enabled = sSwitches.get(name);
        return enabled == null || enabled;
    }
}
