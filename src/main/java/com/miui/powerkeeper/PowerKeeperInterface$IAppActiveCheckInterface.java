package com.miui.powerkeeper;

import android.os.Bundle;

/**
 * getUidPolicy and setUidPolicy exchange per-uid settings as a Bundle. enable and disable take no
 * arguments.
 */
public interface PowerKeeperInterface$IAppActiveCheckInterface {
        Bundle getUidPolicy(int uid);

        void setUidPolicy(int uid, Bundle bundle);

        void registerAppActiveChangeListener(PowerKeeperInterface$AppActiveChangedCallback callback);

        void unregisterAppActiveChangeListener(PowerKeeperInterface$AppActiveChangedCallback callback);

        void enable();

        void disable();

        boolean getAppActive(int uid);
    }
