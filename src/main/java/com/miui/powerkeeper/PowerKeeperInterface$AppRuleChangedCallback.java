package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Pairs an app-rule listener with its Handler. Both fields are public and mutable.
 */
public class PowerKeeperInterface$AppRuleChangedCallback {
        public Handler handler;

        public PowerKeeperInterface$IAppRuleChangedListener listener;

        public PowerKeeperInterface$AppRuleChangedCallback(Handler handler, PowerKeeperInterface$IAppRuleChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }


        /**
         * Starts empty: both fields are null after construction.
         */
        public PowerKeeperInterface$AppRuleChangedCallback() {
            this.clearStatus();
        }

        /**
         * Nulls both fields, so a retained holder no longer references the listener.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }
