// Stand-in for the vendor framework's miui.process.IActivityChangeListener (AIDL, local only).
package miui.process;

import android.content.ComponentName;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IActivityChangeListener extends IInterface {
    void onActivityChanged(ComponentName preName, ComponentName curName) throws RemoteException;

    /**
     * Unlike AIDL-generated Stubs, no onTransact dispatches calls, and asInterface returns null
     * for remote binders.
     */
    abstract class Stub extends Binder implements IActivityChangeListener {
        private static final String DESCRIPTOR = "miui.process.IActivityChangeListener";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IActivityChangeListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IActivityChangeListener ? (IActivityChangeListener) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
