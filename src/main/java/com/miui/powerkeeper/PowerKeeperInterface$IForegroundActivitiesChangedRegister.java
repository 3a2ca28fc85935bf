package com.miui.powerkeeper;

/**
 * isUidForeground answers the current state without registering. The callback carries later
 * changes.
 */
public interface PowerKeeperInterface$IForegroundActivitiesChangedRegister {
        public void registerForegroundActivitiesChangedListener(PowerKeeperInterface$ForegroundActivitiesChangedCallback callback);

        public void unregisterForegroundActivitiesChangedListener(PowerKeeperInterface$ForegroundActivitiesChangedCallback callback);

        public boolean isUidForeground(int uid);
    }
