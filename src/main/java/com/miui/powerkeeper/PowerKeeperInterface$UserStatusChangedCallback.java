package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Pairs a user-status listener with its Handler. This class only stores them.
 */
public class PowerKeeperInterface$UserStatusChangedCallback {
        public Handler handler;
        public PowerKeeperInterface$IUserStatusChangedListener listener;

        public PowerKeeperInterface$UserStatusChangedCallback(Handler handler, PowerKeeperInterface$IUserStatusChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Leaves handler and listener null until they are set.
         */
        public PowerKeeperInterface$UserStatusChangedCallback() {
            this.clearStatus();
        }

        /**
         * Sets both fields to null so neither stays referenced.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }
