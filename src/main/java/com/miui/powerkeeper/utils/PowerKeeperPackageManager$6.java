package com.miui.powerkeeper.utils;

import com.miui.powerkeeper.PowerKeeperInterface$IPackageManagerListener;
import com.miui.powerkeeper.PowerKeeperInterface$PackageManagerCallback;

class PowerKeeperPackageManager$6
        implements Runnable
{

    /**
     * Reads the listener under mLock and calls it outside. The stored maps are unchanged, and only
     * the uid removal is forwarded.
     */
    public void run()
    {
        PowerKeeperInterface$IPackageManagerListener packageManagerlistener;
        synchronized(packageManager.mLock)
        {
            packageManagerlistener = callback.listener;
        }
        if(packageManagerlistener != null)
            packageManagerlistener.onUidRemoved(userId, uid);
    }

    final PowerKeeperPackageManager packageManager;
    final PowerKeeperInterface$PackageManagerCallback callback;
    final int uid;
    final int userId;

    PowerKeeperPackageManager$6(PowerKeeperPackageManager manager, PowerKeeperInterface$PackageManagerCallback managerCallback, int user, int removedUid)
    {
        packageManager = manager;
        callback = managerCallback;
        userId = user;
        uid = removedUid;
    }
}
