// Stand-in for the vendor whetstone service's com.miui.whetstone.IVideoFpsCallBack (AIDL, local only).
package com.miui.whetstone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IVideoFpsCallBack extends IInterface {
    void onVideoFpsChange(int uid, int fps) throws RemoteException;

    abstract class Stub extends Binder implements IVideoFpsCallBack {
        private static final String DESCRIPTOR = "com.miui.whetstone.IVideoFpsCallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IVideoFpsCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; AIDL-generated code would wrap it in a proxy.
            return iin instanceof IVideoFpsCallBack ? (IVideoFpsCallBack) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
