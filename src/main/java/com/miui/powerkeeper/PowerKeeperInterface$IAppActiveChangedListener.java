package com.miui.powerkeeper;

/**
 * The flag reports inactivity, so true means the uid is not active.
 */
public interface PowerKeeperInterface$IAppActiveChangedListener {
        void onAppActiveChange(int uid, boolean inactive);
    }
