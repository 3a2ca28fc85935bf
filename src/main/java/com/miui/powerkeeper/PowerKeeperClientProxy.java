/*
 * Binder stub that registers itself with the "whetstone.activity" system service when constructed
 * and then receives callbacks from it. Frozen-app wake-up callbacks are forwarded to the
 * PowerKeeperManager it was given, while both VPN callbacks do nothing. Pre-install works in two
 * steps: checkPreInstallNeeded builds a GoogleAppHelper for the given brand, and preInstallApps
 * copies that helper's app and package names into an "install" intent for
 * GoogleBaseAppInstallService, started as the owner user. If preInstallApps is called before any
 * check, both extras are null.
 */
package com.miui.powerkeeper;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.util.Log;

import com.miui.powerkeeper.googlebase.GoogleAppHelper;
import com.miui.powerkeeper.googlebase.GoogleBaseAppInstallService;
import com.miui.whetstone.IPowerKeeperClient;
import com.miui.whetstone.server.IWhetstoneActivityManager;

public class PowerKeeperClientProxy extends IPowerKeeperClient.Stub {
    private static final String TAG = "PowerKeeper.ClientProxy";
    private PowerKeeperManager powerKeeperManager = null;
    private Context mContext = null;
    private GoogleAppHelper mGoogleAppHelper = null;

    public PowerKeeperClientProxy(PowerKeeperManager powerKeeperManager, Context mContext) {
        Log.d(TAG, "PowerKeeperClientProxy created!");
        this.powerKeeperManager = powerKeeperManager;
        this.mContext = mContext;
        // Registration happens while the object is still being constructed; a failure is only
        // logged, which leaves the proxy unregistered.
        offerPowerKeeperIBinder();
    }

    private void offerPowerKeeperIBinder (){
        try {
            IBinder binder = ServiceManager.getService("whetstone.activity");
            IWhetstoneActivityManager ws =IWhetstoneActivityManager.Stub.asInterface(binder) ;
            // A generated asInterface returns null when the service lookup finds no binder, so
            // this covers the case where the service is absent.
            if(ws == null){
                Log.d(TAG, "ws is null");
                return ;
            }else{
                // The binder is handed over through the policy object returned by the activity
                // manager, not through the manager itself.
                ws.getPowerKeeperPolicy().offerPowerKeeperIBinder(this.asBinder());
            }
        } catch (RemoteException e) {
            Log.e(TAG, "IWhetstoneActivityManager work abnormal");
        }
    }

    @Override
    public void notifyVpnStart(int currentPkgUid) {
    }

    @Override
    public void notifyFrozenAppWakeUpByHighPriorityAlarm(int uid) {
        // When no manager was supplied, the wake-up event is dropped.
        if(powerKeeperManager != null) {
            powerKeeperManager.notifyWakeUpFrozenAppEvent(uid);
        }
    }

    @Override
    public void notifyVpnStatusChanged(String status) {
    }

    @Override
    public boolean checkPreInstallNeeded(String brand) {
        // Each call replaces the helper, so preInstallApps uses whichever brand was checked most
        // recently.
        mGoogleAppHelper = new GoogleAppHelper(mContext,brand);
        return mGoogleAppHelper.checkPreInstallNeeded();
    }

    @Override
    public void preInstallApps() {
        Log.d(TAG, "start preinstall apps");
        Intent intent = new Intent();
        intent.setClass(mContext,GoogleBaseAppInstallService.class);
        intent.setAction("install");
        String appName = mGoogleAppHelper == null ? null : mGoogleAppHelper.getAppName();
        String packageName = mGoogleAppHelper == null ? null : mGoogleAppHelper.getPackageName();
        intent.putExtra("appName", appName);
        intent.putExtra("packageName", packageName);
        mContext.startServiceAsUser(intent, UserHandle.OWNER);
    }
}
