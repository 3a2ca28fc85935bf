// Stand-in for the vendor framework's miui.app.IFreeformCallback (AIDL, local only).
package miui.app;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IFreeformCallback extends IInterface {
    void dispatchFreeFormStackModeChanged(int action, MiuiFreeFormManager.MiuiFreeFormStackInfo stackInfo)
            throws RemoteException;

    abstract class Stub extends Binder implements IFreeformCallback {
        private static final String DESCRIPTOR = "miui.app.IFreeformCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A remote binder gives null here; a generated AIDL Stub returns a Proxy for it.
         */
        public static IFreeformCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IFreeformCallback ? (IFreeformCallback) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
