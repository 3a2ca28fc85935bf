package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Pairs a battery-changed listener with its Handler. Nothing here posts to the handler.
 */
public class PowerKeeperInterface$BatteryChangedCallback {
        public Handler handler;
        public PowerKeeperInterface$IBatteryChangedListener listener;

        public PowerKeeperInterface$BatteryChangedCallback(Handler handler, PowerKeeperInterface$IBatteryChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Both fields start null through clearStatus.
         */
        public PowerKeeperInterface$BatteryChangedCallback() {
            this.clearStatus();
        }

        /**
         * Releases the handler and listener by setting both to null.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }
