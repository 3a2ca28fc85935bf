package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Pairs a process-died listener with its Handler. Nothing here posts to the handler.
 */
public class PowerKeeperInterface$ProcessDiedCallback {
        public Handler handler;
        public PowerKeeperInterface$IProcessDiedListener listener;

        public PowerKeeperInterface$ProcessDiedCallback(Handler handler, PowerKeeperInterface$IProcessDiedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Constructs an empty holder, with both fields null.
         */
        public PowerKeeperInterface$ProcessDiedCallback() {
            this.clearStatus();
        }

        /**
         * Releases handler and listener together.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }
