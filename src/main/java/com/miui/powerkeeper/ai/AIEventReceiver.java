/*
 * Receives the app-prediction broadcast and, when its action matches case-insensitively and it
 * carries the predicted-use bundle, hands that bundle to AIStrategyManager for preloading. The
 * hand-off happens only if an AppPredict instance exists and its preload setting is on. In every
 * other case the receiver just returns, logging when verbose logging is enabled.
 */
package com.miui.powerkeeper.ai;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.miui.powerkeeper.utils.PowerLog;

public class AIEventReceiver extends BroadcastReceiver {
    public static final String BUNDLE_NAME_AI_APP_PREDICT_USE = "app_predict_use";
    public static final String AI_APP_PREDICT_ACTION = "miui.intent.action.AI_APP_PREDICT";
    private static final String TAG = "AppPredict_AIEventReceiver";
    public static final String BUNDLE_NAME_AI_APP_PREDICT_NOT_USE = "app_predict_not_use";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null && AI_APP_PREDICT_ACTION.equalsIgnoreCase(intent.getAction())) {
            Bundle bundle = intent.getBundleExtra(BUNDLE_NAME_AI_APP_PREDICT_USE);
            if (bundle != null) {
                AppPredict appPredict = AppPredict.getAppPredictInstance();
                // Without a prediction instance there is no setting to consult, so the broadcast
                // is dropped.
                if (appPredict == null) {
                    return;
                }
                boolean appPreloadSetting = appPredict.getAppPreloadSetting();
                if (appPreloadSetting) {
                    if (PowerLog.V)
                        PowerLog.v(TAG,"onReceive appPreloadSetting:" + appPreloadSetting);
                    AIStrategyManager.getInstance().preloadApps(bundle);
                }else{
                    if (PowerLog.V)
                        PowerLog.v(TAG,"onReceive appPreloadSetting:" + appPreloadSetting);
                }
            } else if (PowerLog.V)
                PowerLog.v(TAG, "onReceive predictUseAPP bundle null");
        }
    }
}
