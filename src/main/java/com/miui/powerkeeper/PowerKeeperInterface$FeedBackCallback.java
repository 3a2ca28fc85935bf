package com.miui.powerkeeper;

import android.os.Handler;

/**
 * One Handler is shared by three listeners. Any listener may be null, since the no-arg constructor
 * leaves all four fields null.
 */
public class PowerKeeperInterface$FeedBackCallback {
        public PowerKeeperInterface$IFeedBackBatteryListener batteryListener;
        public PowerKeeperInterface$IFeedBackNetworkListener networkListener;
        public PowerKeeperInterface$IFeedBackGoogleNetworkListener googleNetworkListener;
        public Handler handler;

        public PowerKeeperInterface$FeedBackCallback(Handler handler, PowerKeeperInterface$IFeedBackBatteryListener batteryListener, PowerKeeperInterface$IFeedBackNetworkListener networkListener, PowerKeeperInterface$IFeedBackGoogleNetworkListener googleNetworkListener) {
            this.handler = handler;
            this.batteryListener = batteryListener;
            this.networkListener = networkListener;
            this.googleNetworkListener = googleNetworkListener;
        }

        /**
         * All four fields are null after this constructor runs.
         */
        public PowerKeeperInterface$FeedBackCallback() {
            this.clearStatus();
        }

        /**
         * Clears the handler and all three listeners together. None is kept.
         */
        public void clearStatus() {
            this.handler = null;
            this.batteryListener = null;
            this.networkListener = null;
            this.googleNetworkListener = null;
        }
    }
