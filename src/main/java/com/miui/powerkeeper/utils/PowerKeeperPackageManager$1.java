package com.miui.powerkeeper.utils;

import com.miui.powerkeeper.PowerKeeperInterface$IPackageManagerListener;
import com.miui.powerkeeper.PowerKeeperInterface$PackageManagerCallback;

class PowerKeeperPackageManager$1
        implements Runnable
{

    /**
     * The listener is read under mLock but called outside it, so it may call back into the
     * manager. A null listener skips the call.
     */
    public void run()
    {
        PowerKeeperInterface$IPackageManagerListener packageManagerlistener;
        synchronized(packageManager.mLock)
        {
            packageManagerlistener = callback.listener;
        }
        if(packageManagerlistener != null)
            packageManagerlistener.onRegistered();
    }

    final PowerKeeperPackageManager packageManager;
    final PowerKeeperInterface$PackageManagerCallback callback;

    PowerKeeperPackageManager$1(PowerKeeperPackageManager manager, PowerKeeperInterface$PackageManagerCallback managerCallback)
    {
        packageManager = manager;
        callback = managerCallback;
    }
}
