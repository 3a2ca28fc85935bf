package com.miui.powerkeeper;

/**
 * onRegistered receives the screen state as a boolean, separate from later onScreenChanged calls.
 */
public interface PowerKeeperInterface$IScreenChangedListener {
        void onRegistered(boolean isScreenOn);

        void onScreenChanged(boolean isScreenOn);
    }
