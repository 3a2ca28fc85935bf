package com.miui.powerkeeper;

/**
 * When isForeground is false, the uid is no longer the foreground pre-task.
 */
public interface PowerKeeperInterface$IForegroundPreTaskChangedListener {
        public void onForegroundPreTaskChanged(int uid, boolean isForeground);
    }
