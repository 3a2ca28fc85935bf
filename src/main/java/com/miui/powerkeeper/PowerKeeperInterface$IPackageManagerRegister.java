package com.miui.powerkeeper;

import java.util.Map;

/**
 * getPackageUidsMap returns the same map shape as onUserReadyPackageAdded, for one userId.
 */
public interface PowerKeeperInterface$IPackageManagerRegister {
        public void registerPackageChangedListener(PowerKeeperInterface$PackageManagerCallback callback);

        public void unregisterPackageChangedListener(PowerKeeperInterface$PackageManagerCallback callback);

        public Map<String, Integer> getPackageUidsMap(int userId);
    }
