/*
 * Receives a broadcast with a splashPackages string and passes it, as message 2, to the preload
 * handler of AIStrategyManager.
 */
package com.miui.powerkeeper.ai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public class SplashPackageReceiver extends BroadcastReceiver {
    private static final String TAG = "AppPredict_SplashPackageReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String splashPackages = intent.getStringExtra("splashPackages");
        // Strings of two characters or fewer are dropped and no message is sent.
        if (!TextUtils.isEmpty(splashPackages) && splashPackages.length()>2) {
            AIStrategyManager.getInstance().getPreloadHandler().sendMessage(
                    AIStrategyManager.getInstance().getPreloadHandler().obtainMessage(2, splashPackages));
        }
    }
}
