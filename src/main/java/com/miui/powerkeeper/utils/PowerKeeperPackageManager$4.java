package com.miui.powerkeeper.utils;

import com.miui.powerkeeper.PowerKeeperInterface$IPackageManagerListener;
import com.miui.powerkeeper.PowerKeeperInterface$PackageManagerCallback;

class PowerKeeperPackageManager$4
        implements Runnable
{

    /**
     * Reads the listener under mLock and calls it outside the lock. A null listener means nothing
     * is delivered for this add.
     */
    public void run()
    {
        PowerKeeperInterface$IPackageManagerListener packageManagerlistener;
        synchronized(packageManager.mLock)
        {
            packageManagerlistener = callback.listener;
        }
        if(packageManagerlistener != null)
            packageManagerlistener.onPackageAdded(userId, packageName, uid);
    }

    final PowerKeeperPackageManager packageManager;
    final PowerKeeperInterface$PackageManagerCallback callback;
    final String packageName;
    final int uid;
    final int userId;

    PowerKeeperPackageManager$4(PowerKeeperPackageManager manager, PowerKeeperInterface$PackageManagerCallback managerCallback, int user, String pkg, int packageUid)
    {
        packageManager = manager;
        callback = managerCallback;
        userId = user;
        packageName = pkg;
        uid = packageUid;
    }
}
