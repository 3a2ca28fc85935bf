package com.miui.powerkeeper;

/**
 * Delivers five ints per change. This interface fixes no units for any of them.
 */
public interface PowerKeeperInterface$IBatteryChangedListener {
        void onBatteryChanged(int level, int voltage, int temperature, int status, int statusTag);
    }
