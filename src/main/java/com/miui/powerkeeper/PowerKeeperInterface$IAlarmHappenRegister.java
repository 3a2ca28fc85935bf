package com.miui.powerkeeper;

/**
 * Both methods take an AlarmHappenCallback, carrying the listener and Handler together.
 */
public interface PowerKeeperInterface$IAlarmHappenRegister {
        void registerAlarmHappenListener(PowerKeeperInterface$AlarmHappenCallback callback);

        void unregisterAlarmHappenListener(PowerKeeperInterface$AlarmHappenCallback callback);
    }
