package com.miui.powerkeeper;

/**
 * isUidForegroundPreTask reads the current state per uid, with no listener needed.
 */
public interface PowerKeeperInterface$IForegroundPreTaskChangedRegister {
        public void registerForegroundPreTaskChangedListener(PowerKeeperInterface$ForegroundPreTaskChangedCallback callback);

        public void unregisterForegroundPreTaskChangedListener(PowerKeeperInterface$ForegroundPreTaskChangedCallback callback);

        public boolean isUidForegroundPreTask(int uid);
    }
