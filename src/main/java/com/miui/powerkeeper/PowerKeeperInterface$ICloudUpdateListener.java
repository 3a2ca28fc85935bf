package com.miui.powerkeeper;

/**
 * Carries no arguments, so the listener learns only that an update occurred.
 */
public interface PowerKeeperInterface$ICloudUpdateListener {
        void onCloudUpdate();
    }
