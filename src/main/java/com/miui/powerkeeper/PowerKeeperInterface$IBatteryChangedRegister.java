package com.miui.powerkeeper;

/**
 * Both methods take a BatteryChangedCallback pairing the listener with a Handler.
 */
public interface PowerKeeperInterface$IBatteryChangedRegister {
        void registerBatteryChangedListener(PowerKeeperInterface$BatteryChangedCallback callback);

        void unregisterBatteryChangedListener(PowerKeeperInterface$BatteryChangedCallback callback);
    }
