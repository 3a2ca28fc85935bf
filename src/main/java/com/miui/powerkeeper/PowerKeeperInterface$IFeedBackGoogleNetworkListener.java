package com.miui.powerkeeper;

/**
 * Paired connect and disconnect events. isGoogleNetworkConnected reports the current state.
 */
public interface PowerKeeperInterface$IFeedBackGoogleNetworkListener {
        void googleNetworkConnected();

        void googleNetworkDisconnect();
    }
