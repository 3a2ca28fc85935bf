// Stand-in for the vendor whetstone service's com.miui.whetstone.WhetstoneActivityManager: GPS users in sleep mode, pid names.
package com.miui.whetstone;

import java.util.HashMap;

/**
 * Keeps what it is told: whether the sleep-mode GPS callback is registered. The GPS user, its stop
 * time and the pid names are what the system (a test) sets here.
 */
public class WhetstoneActivityManager {
    public static String sGpsPkg;
    public static int sSleepStateGpsStopTime;
    public static boolean sGpsCallbackRegistered;
    public static final HashMap<Integer, String> sPackageNamesByPid = new HashMap<>();

    public static synchronized String getGpsPkg() {
        return sGpsPkg;
    }

    public static synchronized int getSleepStateGpsStopTime() {
        return sSleepStateGpsStopTime;
    }

    public static synchronized void sleepModeRegisterGpsCallback() {
        sGpsCallbackRegistered = true;
    }

    public static synchronized void sleepModeUnregisterGpsCallback() {
        sGpsCallbackRegistered = false;
    }

    public static synchronized boolean isEmptyOfGpsCallback() {
        return !sGpsCallbackRegistered;
    }

    public static synchronized String getPackageNamebyPid(int pid) {
        return sPackageNamesByPid.get(pid);
    }
}
