/*
 * Starts one of two diagnostic services when the dial-code broadcast arrives, choosing the service
 * by the host part of the intent's data URI.
 */
package com.miui.powerkeeper.ui.framerate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import miui.os.Build;

public class FrameRateSecretCodeReceiver extends BroadcastReceiver {
    static final String TAG = "FrameRateSecretCodeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.provider.Telephony.SECRET_CODE".equals(action)) {
            String host = intent.getData().getHost();

            /**
             * these actions only allow running in beta or debug version
             */

            if (!Build.IS_DEBUGGABLE && Build.IS_STABLE_VERSION) {
                // The broadcast is ignored only on builds that are both non-debuggable and stable;
                // any other build goes on.
                return;
            }

            Log.i(TAG, "onReceive----secretcode--->" + host);
            // Any other host is logged and otherwise ignored.
            if ("37263".equals(host)) {
                // start FrameRateService
                Intent i = new Intent(context, FrameRateService.class);
                context.startService(i);
            } else if ("2877".equals(host)) {
                // start CurrentFloatingService
                Intent i = new Intent(context, CurrentFloatingService.class);
                context.startService(i);
            }
        }
    }
}
