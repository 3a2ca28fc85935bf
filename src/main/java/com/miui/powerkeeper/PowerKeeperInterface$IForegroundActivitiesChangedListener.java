package com.miui.powerkeeper;

/**
 * When isForeground is false, the uid has left the foreground.
 */
public interface PowerKeeperInterface$IForegroundActivitiesChangedListener {
        public void onForegroundActivitiesChanged(int uid, boolean isForeground);
    }
