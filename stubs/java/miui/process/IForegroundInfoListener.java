// Stand-in for the vendor framework's miui.process.IForegroundInfoListener (AIDL, local only).
package miui.process;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IForegroundInfoListener extends IInterface {
    void onForegroundInfoChanged(ForegroundInfo foregroundInfo) throws RemoteException;

    /**
     * Unlike AIDL-generated Stubs, no onTransact dispatches calls, and asInterface returns null
     * for remote binders.
     */
    abstract class Stub extends Binder implements IForegroundInfoListener {
        private static final String DESCRIPTOR = "miui.process.IForegroundInfoListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IForegroundInfoListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IForegroundInfoListener ? (IForegroundInfoListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
