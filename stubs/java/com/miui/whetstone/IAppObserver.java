// Stand-in for the vendor whetstone service's com.miui.whetstone.IAppObserver (AIDL, local only).
package com.miui.whetstone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IAppObserver extends IInterface {
    void onScreenAppChanged(AppInfo appInfo, boolean foreground) throws RemoteException;

    abstract class Stub extends Binder implements IAppObserver {
        private static final String DESCRIPTOR = "com.miui.whetstone.IAppObserver";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IAppObserver asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; AIDL-generated code would wrap it in a proxy.
            return iin instanceof IAppObserver ? (IAppObserver) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
