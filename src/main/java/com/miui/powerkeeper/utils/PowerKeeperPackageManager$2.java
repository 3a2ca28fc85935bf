package com.miui.powerkeeper.utils;

import com.miui.powerkeeper.PowerKeeperInterface$IUserStatusChangedListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Its methods run on mHandler through the callback built in the constructor. Each change is
 * applied under mLock.
 */
class PowerKeeperPackageManager$2 implements
        PowerKeeperInterface$IUserStatusChangedListener
{

    public void onUserEnableStatusChange(int userId, boolean enable)
    {
        synchronized(packageManager.mLock)
        {
            // A disabled user's map is dropped without any package-removed callbacks.
            if(!enable)
            {
                Map map = (Map)packageManager.mUserPackageUidMap.get(userId, null);
                if(map != null)
                {
                    map.clear();
                    packageManager.mUserPackageUidMap.delete(userId);
                }
            }
        }
    }

    public void onUserRunningStatusChange(int userId, boolean running)
    {
        synchronized(packageManager.mLock)
        {
            if(running)
            {
                // After the rescan, callbacks get a copy, so later edits to the internal map do
                // not reach them.
                if(packageManager.updateCurrentPackageLocked(userId))
                {
                    Map map1 = (Map)packageManager.mUserPackageUidMap.get(userId, null);
                    if(map1 != null)
                        packageManager.notifyUserAdded(userId, new HashMap(map1));
                }
            } else
            {
                // A stopped user is removed silently, and no per-package removals are reported.
                Map map = (Map)packageManager.mUserPackageUidMap.get(userId, null);
                if(map != null)
                {
                    map.clear();
                    packageManager.mUserPackageUidMap.delete(userId);
                }
            }
        }
    }

    public void onUserForegroundStatusChange(int userId, boolean foreground)
    {
    }

    public void onXSpaceStatusChange(int xspaceUserId, boolean running)
    {
        synchronized(packageManager.mLock)
        {
            if(running)
            {
                // The XSpace map is rebuilt with the launchable-only filter before the snapshot is
                // sent.
                if(packageManager.updateXSpacePackageLocked(xspaceUserId))
                {
                    Map map1 = (Map)packageManager.mUserPackageUidMap.get(xspaceUserId, null);
                    if(map1 != null)
                        packageManager.notifyUserAdded(xspaceUserId, new HashMap(map1));
                }
            } else
            {
                Map map = (Map)packageManager.mUserPackageUidMap.get(xspaceUserId, null);
                if(map != null)
                {
                    map.clear();
                    packageManager.mUserPackageUidMap.delete(xspaceUserId);
                }
            }
        }
    }

    final PowerKeeperPackageManager packageManager;

    PowerKeeperPackageManager$2(PowerKeeperPackageManager manager)
    {
        packageManager = manager;
    }
}
