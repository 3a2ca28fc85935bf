// Stand-in for the push client SDK's com.xiaomi.mipush.sdk.PushMessageReceiver: the app's receiver for push messages and command results.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The push service hands messages to these callbacks; no push service runs here, so broadcasts
 * carry nothing for them.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }
}
