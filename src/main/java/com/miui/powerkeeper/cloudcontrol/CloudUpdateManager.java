/*
 * Keeps a list of cloud-update callbacks and, when onCloudUpdate is called, posts each callback's
 * listener notification to a handler, then calls CloudFunctionConfig.getCloudFunctionConfig with
 * the stored context. Registering, unregistering and the notification loop all lock the same list,
 * so a change to the list cannot interleave with a pass over it. Listeners run later on their
 * handlers, outside that lock.
 */
package com.miui.powerkeeper.cloudcontrol;

import android.content.Context;
import android.os.Handler;

import com.android.internal.os.BackgroundThread;
import com.google.android.collect.Lists;
import com.miui.powerkeeper.PowerKeeperInterface.CloudUpdateCallback;
import com.miui.powerkeeper.PowerKeeperInterface.ICloudUpdateRegister;

import java.util.List;

public class CloudUpdateManager implements ICloudUpdateRegister {
    private String TAG = CloudUpdateManager.class.getSimpleName();
    private Context mContext;
    private List<CloudUpdateCallback> mCallbacks;

    public CloudUpdateManager(Context context) {
        mContext = context;
        mCallbacks = Lists.newArrayList();
    }

    public void onCloudUpdate() {

        synchronized (this.mCallbacks) {
            for (final CloudUpdateCallback callback : this.mCallbacks) {
                Handler handler = callback.handler;
                // A callback registered without a handler falls back to the shared background
                // handler, so the post below never runs on a null handler.
                if (handler == null) {
                    handler = BackgroundThread.getHandler();
                }
                handler.post(new Runnable() {
                    public void run() {
                        // The listener is checked when the runnable runs, not when it is posted,
                        // so a listener cleared in between is skipped.
                        if (callback.listener != null) {
                            callback.listener.onCloudUpdate();
                        }
                    }
                });
            }
        }
        CloudFunctionConfig.getCloudFunctionConfig(mContext);
    }

    @Override
    public void registerCloudUpdateListener(CloudUpdateCallback callback) {
        synchronized (this.mCallbacks) {
            // The contains check keeps duplicates out, so one callback is notified at most once
            // per update.
            if (!this.mCallbacks.contains(callback)) {
                this.mCallbacks.add(callback);
            }
        }
    }

    @Override
    public void unregisterCloudUpdateListener(CloudUpdateCallback callback) {
        synchronized (this.mCallbacks) {
            if (this.mCallbacks.contains(callback)) {
                this.mCallbacks.remove(callback);
            }
        }
    }
}
