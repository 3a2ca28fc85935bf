package com.miui.powerkeeper;

/**
 * Paired transitions of one battery-heat state, which isBatteryHeat reports on demand.
 */
public interface PowerKeeperInterface$IFeedBackBatteryListener {
        void batteryCoolDown();

        void batteryBecomeHeat();
    }
