package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Pairs a foreground pre-task listener with its Handler. Both fields are public.
 */
public class PowerKeeperInterface$ForegroundPreTaskChangedCallback {
        public Handler handler;
        public PowerKeeperInterface$IForegroundPreTaskChangedListener listener;

        public PowerKeeperInterface$ForegroundPreTaskChangedCallback(Handler handler, PowerKeeperInterface$IForegroundPreTaskChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Leaves both fields null until they are assigned.
         */
        public PowerKeeperInterface$ForegroundPreTaskChangedCallback() {
            this.clearStatus();
        }

        /**
         * Drops both references held by this holder.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }
