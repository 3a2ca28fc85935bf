package com.miui.powerkeeper;

/**
 * Both methods take a UserStatusChangedCallback pairing the listener with a Handler.
 */
public interface PowerKeeperInterface$IUserCheckRegister {
        void registerUserStatusChangeListener(PowerKeeperInterface$UserStatusChangedCallback callback);

        void unregisterUserStatusChangeListener(PowerKeeperInterface$UserStatusChangedCallback callback);
    }
