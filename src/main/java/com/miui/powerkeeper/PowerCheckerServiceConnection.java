/*
 * Holds the PowerKeeperManager's power checker interface only while the bound service is
 * connected. The binder is wrapped and stored on connect and set back to null on disconnect, so
 * callers of getPowerCheckerManager() must allow for null.
 */
package com.miui.powerkeeper;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.miui.powerkeeper.powerchecker.IPowerChecker;

class PowerCheckerServiceConnection implements ServiceConnection {
    final PowerKeeperManager powerKeeperManager;
    PowerCheckerServiceConnection(PowerKeeperManager manager) {
        this.powerKeeperManager = manager;
    }
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.powerKeeperManager.mPowerCheckerManager = IPowerChecker.Stub.asInterface(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        this.powerKeeperManager.mPowerCheckerManager = null;
    }
}
