// Stand-in for the vendor whetstone service's com.miui.whetstone.IPowerKeeperClient (AIDL, local only).
package com.miui.whetstone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPowerKeeperClient extends IInterface {
    void notifyVpnStart(int currentPkgUid) throws RemoteException;

    void notifyFrozenAppWakeUpByHighPriorityAlarm(int uid) throws RemoteException;

    void notifyVpnStatusChanged(String status) throws RemoteException;

    boolean checkPreInstallNeeded(String brand) throws RemoteException;

    void preInstallApps() throws RemoteException;

    abstract class Stub extends Binder implements IPowerKeeperClient {
        private static final String DESCRIPTOR = "com.miui.whetstone.IPowerKeeperClient";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPowerKeeperClient asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null here; AIDL-generated code would wrap it in
            // a forwarding proxy.
            return iin instanceof IPowerKeeperClient ? (IPowerKeeperClient) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
