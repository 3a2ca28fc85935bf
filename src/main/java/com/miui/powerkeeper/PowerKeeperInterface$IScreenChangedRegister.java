package com.miui.powerkeeper;

/**
 * isScreenOn reads the current state without registering a callback.
 */
public interface PowerKeeperInterface$IScreenChangedRegister {
        void registerScreenChangedListener(PowerKeeperInterface$ScreenChangedCallback callback);

        void unregisterScreenChangedListener(PowerKeeperInterface$ScreenChangedCallback callback);

        boolean isScreenOn();
    }
