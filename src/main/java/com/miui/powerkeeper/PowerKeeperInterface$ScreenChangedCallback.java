package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Pairs a screen-changed listener with its Handler. Both are public, mutable fields.
 */
public class PowerKeeperInterface$ScreenChangedCallback {
        public Handler handler;
        public PowerKeeperInterface$IScreenChangedListener listener;

        public PowerKeeperInterface$ScreenChangedCallback(Handler handler, PowerKeeperInterface$IScreenChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Both fields are null after this constructor runs.
         */
        public PowerKeeperInterface$ScreenChangedCallback() {
            this.clearStatus();
        }

        /**
         * Nulls both fields, releasing the listener and handler.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }
