// Stand-in for the vendor framework's miui.greeze.IGreezeManager, the "greezer" process freezer service (AIDL, local only).
package miui.greeze;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGreezeManager extends IInterface {
    int[] getFrozenUids(int module) throws RemoteException;

    abstract class Stub extends Binder implements IGreezeManager {
        private static final String DESCRIPTOR = "miui.greeze.IGreezeManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IGreezeManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; an AIDL-generated Stub would wrap it in a proxy.
            return iin instanceof IGreezeManager ? (IGreezeManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
