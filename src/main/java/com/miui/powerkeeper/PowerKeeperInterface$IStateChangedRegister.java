package com.miui.powerkeeper;

/**
 * Takes the listener directly, with no Handler wrapper.
 */
public interface PowerKeeperInterface$IStateChangedRegister {
        void registerStateChangedListener(PowerKeeperInterface.IStateChangedListener listener);

        void unregisterStateChangedListener(PowerKeeperInterface.IStateChangedListener listener);
    }
