/*
 * Receives the feedback control service's binder and wires it into the shared PowerKeeperManager.
 * On connect it wraps the binder, builds a GmsObserver on it and registers the FeedBackManager
 * singleton as the listener. On disconnect it unregisters that listener and clears the listener
 * and control fields; until a connect, those manager fields stay unset.
 */
package com.miui.powerkeeper;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.miui.powerkeeper.feedbackcontrol.IFeedbackControl;
import com.miui.powerkeeper.generalcontrol.GmsObserver;

class FeedbackServiceConnection implements ServiceConnection {
    final PowerKeeperManager powerKeeperManager;
    FeedbackServiceConnection(PowerKeeperManager manager) {
        this.powerKeeperManager = manager;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        this.powerKeeperManager.mFeedbackControlManager = IFeedbackControl.Stub.asInterface(service);
        // GmsObserver is handed the wrapped interface, so it must be built after the line above.
        this.powerKeeperManager.mGmsObserver = new GmsObserver(this.powerKeeperManager.mContext, this.powerKeeperManager.mFeedbackControlManager);
        try {
            this.powerKeeperManager.mFeedbackListener = FeedBackManager.getInstance(this.powerKeeperManager.mContext);
            this.powerKeeperManager.mFeedbackControlManager.registerFeedbackControlListener(this.powerKeeperManager.mFeedbackListener);
        } catch (RemoteException e) {
            // A failed registration is only logged; the control interface and observer set above
            // stay in place.
            Log.e(PowerKeeperManager.TAG, "registerFeedbackControlListener", e);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        try {
            // Unregisters the listener added at connect time; if this remote call fails it is
            // logged and the two fields below are still cleared.
            this.powerKeeperManager.mFeedbackControlManager.unregisterFeedbackControlListener(this.powerKeeperManager.mFeedbackListener);
        } catch (RemoteException e) {
            Log.e(PowerKeeperManager.TAG, "unregisterFeedbackControlListener", e);
        }
        this.powerKeeperManager.mFeedbackListener = null;
        this.powerKeeperManager.mFeedbackControlManager = null;
    }
}
