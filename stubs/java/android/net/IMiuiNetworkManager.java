// Stand-in for the vendor framework's android.net.IMiuiNetworkManager (AIDL, local only).
package android.net;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMiuiNetworkManager extends IInterface {
    boolean onSleepModeWhitelistChange(int appId, boolean added) throws RemoteException;

    abstract class Stub extends Binder implements IMiuiNetworkManager {
        private static final String DESCRIPTOR = "android.net.IMiuiNetworkManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMiuiNetworkManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; an AIDL-generated Stub wraps it in a Proxy instead.
            return iin instanceof IMiuiNetworkManager ? (IMiuiNetworkManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
