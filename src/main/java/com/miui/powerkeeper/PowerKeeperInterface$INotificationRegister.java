package com.miui.powerkeeper;

/**
 * Takes the listener directly, with no Handler, unlike the callback-based registers.
 */
public interface PowerKeeperInterface$INotificationRegister {
        public void registerNotificationListener(PowerKeeperInterface$INotificationListener listener);

        public void unregisterNotificationListener(PowerKeeperInterface$INotificationListener listener);
    }
