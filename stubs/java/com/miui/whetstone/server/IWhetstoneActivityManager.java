// Stand-in for the vendor whetstone service's com.miui.whetstone.server.IWhetstoneActivityManager (AIDL, local only).
package com.miui.whetstone.server;

import com.miui.whetstone.IDanmakuCallBack;
import com.miui.whetstone.IPowerEventCallback;
import com.miui.whetstone.IPowerKeeperPolicy;
import com.miui.whetstone.IVideoFpsCallBack;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWhetstoneActivityManager extends IInterface {
    IPowerKeeperPolicy getPowerKeeperPolicy() throws RemoteException;

    void registerPowerEventCallback(IPowerEventCallback callback) throws RemoteException;

    void updateResIds(int resIds) throws RemoteException;

    boolean checkIfPackageIsLockedWithUserId(String packageName, int userId) throws RemoteException;

    long getCpuTimeForPid(int pid) throws RemoteException;

    int[] getTimeInStateByPid(int pid) throws RemoteException;

    boolean getProcessReceiverState(int pid) throws RemoteException;

    boolean isProcessExecutingServices(int pid) throws RemoteException;

    void putUidFrozenState(int uid, int state) throws RemoteException;

    byte[] processTransactionData(String command) throws RemoteException;

    String readSysNodeInfo(String path) throws RemoteException;

    void registVideoFpsCallBack(IVideoFpsCallBack callback) throws RemoteException;

    void unRegistVideoFpsCallBack(IVideoFpsCallBack callback) throws RemoteException;

    void registerDanmakuCallBack(IDanmakuCallBack callback) throws RemoteException;

    void unRegisterDanmakuCallBack(IDanmakuCallBack callback) throws RemoteException;

    /**
     * Unlike an AIDL-generated stub, it does not override onTransact, so calls from another
     * process reach none of these methods.
     */
    abstract class Stub extends Binder implements IWhetstoneActivityManager {
        private static final String DESCRIPTOR = "com.miui.whetstone.server.IWhetstoneActivityManager";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IWhetstoneActivityManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; AIDL-generated code would wrap it in a proxy.
            return iin instanceof IWhetstoneActivityManager ? (IWhetstoneActivityManager) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
