package com.miui.powerkeeper;

/**
 * Both methods take a ProcessDiedCallback pairing the listener with a Handler.
 */
public interface PowerKeeperInterface$IProcessDiedRegister {
        void registerProcessDiedListener(PowerKeeperInterface$ProcessDiedCallback callback);

        void unregisterProcessDiedListener(PowerKeeperInterface$ProcessDiedCallback callback);
    }
