/*
 * Picks a rule number for an app from its state by overriding the rule hook of AppRuleChecker. An
 * app whose work policy is nonzero gets 1 while its running state is 2, and every other case gets
 * 0.
 */
package com.miui.powerkeeper;

import android.content.Context;
import android.os.Bundle;

public class AppRuleCheckerRegardBackground extends AppRuleChecker {

    public AppRuleCheckerRegardBackground(Context context, PowerKeeperManager powerKeeperManager) {
        super(context, powerKeeperManager);
        // Only this two-argument constructor renames TAG; the other constructors keep whatever TAG
        // the base class sets.
        TAG = AppRuleCheckerRegardBackground.class.getSimpleName();
    }

    public AppRuleCheckerRegardBackground(Context context, PowerKeeperManager powerKeeperManager, String appType){
        super(context, powerKeeperManager, appType);
    }

    public AppRuleCheckerRegardBackground(Context context, PowerKeeperManager powerKeeperManager, String appType, Bundle configBundle){
        super(context, powerKeeperManager, appType, configBundle);
    }

    @Override
    protected int onUpdateRuleForUidLocked(AppState appState) {
        // A policy of 0 short-circuits to 0 whatever the running state is.
        if (appState.workParam.policy != 0) {
            switch (appState.appRunningState) {
                // running in background
                case 2:
                  return 1;
            }
         }
         return 0;
     }
}
