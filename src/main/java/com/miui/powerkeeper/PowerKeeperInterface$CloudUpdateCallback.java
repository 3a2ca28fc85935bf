package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Pairs a cloud-update listener with its Handler. Both are public, mutable fields.
 */
public class PowerKeeperInterface$CloudUpdateCallback {
        public Handler handler;
        public PowerKeeperInterface$ICloudUpdateListener listener;

        public PowerKeeperInterface$CloudUpdateCallback(Handler handler, PowerKeeperInterface$ICloudUpdateListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Constructs an empty holder, with both fields null.
         */
        public PowerKeeperInterface$CloudUpdateCallback() {
            this.clearStatus();
        }

        /**
         * Nulls both fields so neither object stays referenced from here.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }
