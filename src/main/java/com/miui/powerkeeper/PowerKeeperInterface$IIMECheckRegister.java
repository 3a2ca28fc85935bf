package com.miui.powerkeeper;

/**
 * getCurrentIME takes a uid and returns the same int kind as onIMEChange.
 */
public interface PowerKeeperInterface$IIMECheckRegister {
        public void registerIMEChangeListener(PowerKeeperInterface$IMEChangedCallback callback);

        public void unregisterIMEChangeListener(PowerKeeperInterface$IMEChangedCallback callback);

        public int getCurrentIME(int uid);
    }
