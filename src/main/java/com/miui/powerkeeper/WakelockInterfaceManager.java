/*
 * Binds to the WakelockManagerService in the com.miui.powerkeeper package as soon as it is
 * constructed. It keeps the IWakelockManager proxy that the connection callbacks hand back, so
 * callers can fetch it later.
 */
package com.miui.powerkeeper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * 用于连接WakelockManagerService，提供接口IWakelockManager给外部调用
 * 
 */
public class WakelockInterfaceManager {
    private final static String TAG = WakelockInterfaceManager.class.getSimpleName();
    private Context mContext;
    
    /**
     * This is null until onServiceConnected runs, and it is reset to null on disconnect, because
     * binding completes asynchronously after the constructor returns.
     */
    IWakelockManager mWakelockManagerInterface;
    
    private ServiceConnection conn = new ServiceConnection(){
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mWakelockManagerInterface = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mWakelockManagerInterface = IWakelockManager.Stub.asInterface(service);
        }
    };
    
    public WakelockInterfaceManager(Context context) {
        mContext = context;
        Intent intent = new Intent();
        intent.setClassName("com.miui.powerkeeper", 
                "com.miui.powerkeeper.WakelockManagerService");
        mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }
    
    /**
     * This can return null, both before the first connection and after a disconnect, so callers
     * must check the result.
     */
    public IWakelockManager getWakelockManagerInterface() {
        return mWakelockManagerInterface;
    }
}
