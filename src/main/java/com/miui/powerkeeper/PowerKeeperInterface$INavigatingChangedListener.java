package com.miui.powerkeeper;

/**
 * When isNavigating is false, navigation for that uid has stopped.
 */
public interface PowerKeeperInterface$INavigatingChangedListener {
        void onNavigatingChange(int uid, boolean isNavigating);
    }
