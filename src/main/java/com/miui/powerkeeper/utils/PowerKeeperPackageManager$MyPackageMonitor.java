package com.miui.powerkeeper.utils;

import android.util.Log;

import com.android.internal.content.PackageMonitor;

/**
 * Registered for all users on the manager's looper. An update that finishes with an unchanged uid
 * sends no event. Removal for all users affects only the user of the given uid.
 */
class PowerKeeperPackageManager$MyPackageMonitor extends PackageMonitor
{

    public void onPackageUpdateFinished(String packageName, int uid)
    {
        packageManager.addPackage(packageName, uid);
    }

    /**
     * Only logs, and the stored maps are left as they are.
     */
    public void onPackageModified(String packageName)
    {
        int userId = getChangingUserId();
        if(PowerKeeperPackageManager.DEBUG)
            Log.d(PowerKeeperPackageManager.TAG, (new StringBuilder()).append("onPackageModified, userId: ").append(userId).append(", packageName: ").append(packageName).toString());
    }

    public void onPackageAdded(String packageName, int uid)
    {
        packageManager.addPackage(packageName, uid);
    }

    public void onPackageRemoved(String packageName, int uid)
    {
        packageManager.removePackage(packageName, uid);
    }

    public void onPackageRemovedAllUsers(String packageName, int uid)
    {
        packageManager.removePackage(packageName, uid);
    }

    public void onUidRemoved(int uid)
    {
        packageManager.removeUid(uid);
    }

    final PowerKeeperPackageManager packageManager;

    PowerKeeperPackageManager$MyPackageMonitor(PowerKeeperPackageManager manager)
    {
        packageManager = manager;
    }
}
