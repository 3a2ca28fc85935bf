// Stand-in for the vendor whetstone service's com.miui.whetstone.IDanmakuCallBack (AIDL, local only).
package com.miui.whetstone;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IDanmakuCallBack extends IInterface {
    void onDanmakuInfoChanged(int status) throws RemoteException;

    abstract class Stub extends Binder implements IDanmakuCallBack {
        private static final String DESCRIPTOR = "com.miui.whetstone.IDanmakuCallBack";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDanmakuCallBack asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; AIDL-generated code would wrap it in a proxy.
            return iin instanceof IDanmakuCallBack ? (IDanmakuCallBack) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
