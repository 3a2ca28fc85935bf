package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Pairs a widget-changed listener with its Handler. Both fields are public and mutable.
 */
public class PowerKeeperInterface$WidgetChangedCallback {
        public Handler handler;
        public PowerKeeperInterface$IWidgetChangedListener listener;

        public PowerKeeperInterface$WidgetChangedCallback(Handler handler, PowerKeeperInterface$IWidgetChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Starts empty, with both fields null.
         */
        public PowerKeeperInterface$WidgetChangedCallback() {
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
