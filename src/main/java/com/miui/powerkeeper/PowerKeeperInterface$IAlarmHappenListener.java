package com.miui.powerkeeper;

/**
 * Receives the trigger time as a long millisecond value.
 */
public interface PowerKeeperInterface$IAlarmHappenListener {
        void onAlarmHappen(long triggerAtMillis);
    }
