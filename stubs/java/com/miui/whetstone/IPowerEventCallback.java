// Stand-in for the vendor whetstone service's com.miui.whetstone.IPowerEventCallback (AIDL, local only).
package com.miui.whetstone;

import android.os.Bundle;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPowerEventCallback extends IInterface {
    void notifyEvent(int resId, Bundle extras) throws RemoteException;

    abstract class Stub extends Binder implements IPowerEventCallback {
        private static final String DESCRIPTOR = "com.miui.whetstone.IPowerEventCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPowerEventCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; AIDL-generated code would wrap it in a proxy.
            return iin instanceof IPowerEventCallback ? (IPowerEventCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
