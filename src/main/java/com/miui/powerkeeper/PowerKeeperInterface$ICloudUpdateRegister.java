package com.miui.powerkeeper;

/**
 * Both methods take a CloudUpdateCallback pairing the listener with a Handler.
 */
public interface PowerKeeperInterface$ICloudUpdateRegister {
        void registerCloudUpdateListener(PowerKeeperInterface$CloudUpdateCallback callback);

        void unregisterCloudUpdateListener(PowerKeeperInterface$CloudUpdateCallback callback);
    }
