package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Pairs an app-active listener with its Handler. Both fields are public and may be reassigned.
 */
public class PowerKeeperInterface$AppActiveChangedCallback {
        public Handler handler;
        public PowerKeeperInterface$IAppActiveChangedListener listener;

        public PowerKeeperInterface$AppActiveChangedCallback(Handler handler, PowerKeeperInterface$IAppActiveChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }


        /**
         * Leaves handler and listener null until they are set.
         */
        public PowerKeeperInterface$AppActiveChangedCallback() {
            this.clearStatus();
        }

        /**
         * Drops both references so this holder keeps neither object reachable.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }
