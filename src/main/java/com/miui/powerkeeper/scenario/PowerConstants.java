/*
 * Handler message codes; the doze and frozen codes double as scenario types passed to listeners.
 */
package com.miui.powerkeeper.scenario;

public class PowerConstants {
    public static final int MSG_DOZE_MODE_CHANGE = 17;
    public static final int MSG_SLEEP_MODE_CHANGE = 18;
    public static final int MSG_FROZEN_MODE_CHANGE = 19;
    public static final int MSG_SET_ALARM = 20;
}
