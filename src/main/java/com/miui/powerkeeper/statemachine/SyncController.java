/*
 * Turns off device-wide automatic sync at screen-off timeout when the cloud switch
 * screen_off_disable_sync is on. It turns sync back on at the next screen on, but only if this
 * object was the one that turned it off.
 */
package com.miui.powerkeeper.statemachine;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;

class SyncController {

    private static final String TAG = "PowerKeeper.Sync";
    private Context mContext;
    /**
     * True only while sync is off because of onScreenOffTimeout, so onScreenOn never turns on sync
     * that was already off.
     */
    private boolean changed = false;

    public SyncController(Context context) {
        Log.d(TAG, "sync controller created");
        mContext = context;
    }

    public void onScreenOffTimeout() {
        if (CloudFunctionConfig.getFunctionEnabled(mContext, "screen_off_disable_sync", false)) {
            if (ContentResolver.getMasterSyncAutomatically()) {
                ContentResolver.setMasterSyncAutomatically(false);
                changed = true;
                Log.d(TAG, "set sync to false");
            }
        }
    }

    public void onScreenOn() {
        if (changed) {
            Log.d(TAG, "set sync back to true");
            ContentResolver.setMasterSyncAutomatically(true);
            changed = false;
        }
    }
}
