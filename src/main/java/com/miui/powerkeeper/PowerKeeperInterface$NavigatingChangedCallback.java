package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Pairs a navigating-changed listener with its Handler. This class only stores them.
 */
public class PowerKeeperInterface$NavigatingChangedCallback {
        public Handler handler;
        public PowerKeeperInterface$INavigatingChangedListener listener;

        public PowerKeeperInterface$NavigatingChangedCallback(Handler handler, PowerKeeperInterface$INavigatingChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Leaves both fields null until they are assigned.
         */
        public PowerKeeperInterface$NavigatingChangedCallback() {
            this.clearStatus();
        }

        /**
         * Nulls both fields so this holder keeps no listener reachable.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }
