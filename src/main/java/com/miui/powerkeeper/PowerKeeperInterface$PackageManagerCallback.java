package com.miui.powerkeeper;

import android.os.Handler;

/**
 * Pairs a package-manager listener with its Handler. Both fields are public.
 */
public class PowerKeeperInterface$PackageManagerCallback {
        public Handler handler;
        public PowerKeeperInterface$IPackageManagerListener listener;

        public PowerKeeperInterface$PackageManagerCallback(Handler handler, PowerKeeperInterface$IPackageManagerListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        /**
         * Both fields start null through clearStatus.
         */
        public PowerKeeperInterface$PackageManagerCallback() {
            this.clearStatus();
        }

        /**
         * Drops both references by setting them to null.
         */
        public void clearStatus() {
            this.handler = null;
            this.listener = null;
        }
    }
