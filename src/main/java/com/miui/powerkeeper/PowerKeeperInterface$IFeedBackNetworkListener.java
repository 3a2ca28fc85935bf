package com.miui.powerkeeper;

/**
 * Paired transitions that match isNetworkConnected in the feedback interface.
 */
public interface PowerKeeperInterface$IFeedBackNetworkListener {
        void networkReconnectToInternet();

        void networkDisconnectFromInternet();
    }
