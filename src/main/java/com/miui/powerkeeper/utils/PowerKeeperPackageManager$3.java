package com.miui.powerkeeper.utils;

import com.miui.powerkeeper.PowerKeeperInterface$IPackageManagerListener;
import com.miui.powerkeeper.PowerKeeperInterface$PackageManagerCallback;

import java.util.Map;

class PowerKeeperPackageManager$3
        implements Runnable
{

    /**
     * Delivers the user-ready snapshot. The listener is read under mLock and called outside it, so
     * it may call back into the manager. The map is shared by all callbacks.
     */
    public void run()
    {
        PowerKeeperInterface$IPackageManagerListener packageManagerlistener;
        synchronized(packageManager.mLock)
        {
            packageManagerlistener = callback.listener;
        }
        if(packageManagerlistener != null)
            packageManagerlistener.onUserReadyPackageAdded(userId, packageUidsMap);
    }

    final PowerKeeperPackageManager packageManager;
    final PowerKeeperInterface$PackageManagerCallback callback;
    final Map packageUidsMap;
    final int userId;

    PowerKeeperPackageManager$3(PowerKeeperPackageManager manager, PowerKeeperInterface$PackageManagerCallback managerCallback, int user, Map map)
    {
        packageManager = manager;
        callback = managerCallback;
        userId = user;
        packageUidsMap = map;
    }
}
