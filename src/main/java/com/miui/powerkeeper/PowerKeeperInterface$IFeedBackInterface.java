package com.miui.powerkeeper;

/**
 * One registration covers battery, network and Google network events. The is* methods read the
 * current state without a listener.
 */
public interface PowerKeeperInterface$IFeedBackInterface {
        public void registerFeedBackListener(PowerKeeperInterface$FeedBackCallback callback);

        public void unregisterFeedBackListener(PowerKeeperInterface$FeedBackCallback callback);

        public boolean isNetworkConnected();

        public boolean isBatteryHeat();

        public boolean isGoogleNetworkConnected();
    }
