package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Pairs a foreground-activities listener with its Handler. This class only stores them.
 */
public class PowerKeeperInterface$ForegroundActivitiesChangedCallback {
        public Handler handler;
        public PowerKeeperInterface$IForegroundActivitiesChangedListener listener;

        public PowerKeeperInterface$ForegroundActivitiesChangedCallback(Handler handler, PowerKeeperInterface$IForegroundActivitiesChangedListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Both fields start null and must be assigned before use.
         */
        public PowerKeeperInterface$ForegroundActivitiesChangedCallback() {
            this.clearStatus();
        }

        /**
         * Sets handler and listener to null, releasing both references.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }
