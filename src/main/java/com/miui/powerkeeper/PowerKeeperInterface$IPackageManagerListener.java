package com.miui.powerkeeper;

import java.util.Map;

/**
 * onUserReadyPackageAdded delivers many packages at once, as a map from package name to uid.
 */
public interface PowerKeeperInterface$IPackageManagerListener {
        void onRegistered();

        void onUserReadyPackageAdded(int userId, Map<String, Integer> packageUids);

        void onPackageAdded(int uid, String packageName, int userId);

        void onPackageRemoved(int uid, String packageName, int userId);

        void onUidRemoved(int uid, int userId);
    }
