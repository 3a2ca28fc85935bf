package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Pairs an IME-changed listener with its Handler. Both fields are public and mutable.
 */
public class PowerKeeperInterface$IMEChangedCallback {
        public Handler handler;
        public PowerKeeperInterface$IIMEChangedListener listener;

        public PowerKeeperInterface$IMEChangedCallback(Handler handler, PowerKeeperInterface$IIMEChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Both fields are null after construction.
         */
        public PowerKeeperInterface$IMEChangedCallback() {
            this.clearStatus();
        }

        /**
         * Releases handler and listener by setting both to null.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }
