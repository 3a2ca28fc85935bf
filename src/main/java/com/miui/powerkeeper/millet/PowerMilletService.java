/*
 * Server side of IPowerMillet: it logs state requests and forwards Bluetooth events to the
 * freezing controller's handler as message 23, carrying the caller's bundle.
 */
package com.miui.powerkeeper.millet;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.miui.powerkeeper.controller.FrozenAppController;

public class PowerMilletService extends IPowerMillet.Stub {
    public static final String SERVICE_NAME = "miui.powerkeeper.PowerMillet";
    private static final String TAG = "PowerMilletService";
    private Context mContext;
    private FrozenAppController mFac = null;

    public PowerMilletService(Context context, FrozenAppController frozenAppController) {
        Log.d(TAG, "init!!");
        this.mContext = context;
        this.mFac = frozenAppController;
    }

    @Override // com.miui.powerkeeper.millet.IPowerMillet
    public void showState() {
        Log.d(TAG, "showState");
    }

    @Override // com.miui.powerkeeper.millet.IPowerMillet
    public void notifyBluetoothEvent(int i, Bundle bundle) {
        Log.d(TAG, "notifyBluetoothEvent mFac=" + this.mFac + " uid:" + Binder.getCallingUid());
        // Events are dropped silently when no controller was supplied or the caller has any other
        // uid. Because the interface is one way, the sender never sees an error.
        FrozenAppController frozenAppController = this.mFac;
        // only accept events from the bluetooth uid
        if (frozenAppController != null && Binder.getCallingUid() == 1002) {
            Log.d(TAG, "notifyBluetoothEvent event=" + i);
            Message message = Message.obtain();
            message.what = 23;
            // Tags the caller's bundle with profile=y before it becomes the message data.
            bundle.putString("profile", "y");
            message.setData(bundle);
            // If the controller has no handler yet, the message is discarded.
            if (this.mFac.getMilletHandler() != null) {
                this.mFac.getMilletHandler().sendMessage(message);
            }
        }
    }
}
