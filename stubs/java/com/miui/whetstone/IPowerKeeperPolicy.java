// Stand-in for the vendor whetstone service's com.miui.whetstone.IPowerKeeperPolicy (AIDL, local only).
package com.miui.whetstone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IPowerKeeperPolicy extends IInterface {
    void offerPowerKeeperIBinder(IBinder binder) throws RemoteException;

    void updateWakelockBlockedUid(int uid, String tag, boolean isBlocked) throws RemoteException;

    void setLeScanFeature(boolean enable) throws RemoteException;

    void setLeScanParam(Bundle param) throws RemoteException;

    void setAlarmPolicy(AlarmPolicy[] policies, boolean isReset) throws RemoteException;

    void setBroadcastPolicy(BroadcastPolicy[] policies, boolean isReset) throws RemoteException;

    void setAppBroadcastControlStat(int uid, boolean stat) throws RemoteException;

    boolean getAppBroadcastControlStat(int uid) throws RemoteException;

    void setAppPushAlarmProperty(int uid, Intent intent, boolean status) throws RemoteException;

    void setAppPushAlarmLeader(int uid, Intent intent) throws RemoteException;

    void setAppBGIdleStatus(int uid, boolean enable) throws RemoteException;

    void setAppBGIdleFeatureEnable(boolean enable) throws RemoteException;

    void setAppBGIdleLevel(int uid, int level) throws RemoteException;

    void setSensorControlPolicy(int uid, boolean policy) throws RemoteException;

    boolean getSensorControlPolicy(int uid) throws RemoteException;

    void notifyCloudDimChanged(String config) throws RemoteException;

    void setBacklightParam(String[] apps) throws RemoteException;

    void isBacklightEnable(boolean enable) throws RemoteException;

    void setParam(int mode, String config, Bundle extras) throws RemoteException;

    /**
     * Unlike an AIDL-generated stub, it does not override onTransact, so a call arriving from
     * another process reaches none of these methods.
     */
    abstract class Stub extends Binder implements IPowerKeeperPolicy {
        private static final String DESCRIPTOR = "com.miui.whetstone.IPowerKeeperPolicy";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IPowerKeeperPolicy asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            // A remote binder gives null here; AIDL-generated code would wrap it in a proxy.
            return iin instanceof IPowerKeeperPolicy ? (IPowerKeeperPolicy) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
