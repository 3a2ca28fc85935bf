/*
 * Sets up the "social" scenario. The constructor names it, sets the log tag and gives
 * whiteAppsInit a built-in package list, used only when BrightMode holds no configured "social"
 * set. Freeze, control and restore behave as in BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;

import com.miui.powerkeeper.millet.MilletPolicy;

/**
 * miui下社交类场景.
 */

public class BrightSocialScenario extends BrightScenarioBase {
    private String appJsonStr = "com.tencent.mobileqq,com.tencent.mm,cn.soulapp.android," +
            "me.yidui,com.immomo.momo,com.p1.mobile.putong," +
            "com.tencent.gamehelper.smoba,com.alibaba.android.rimet," +
            "com.ss.android.lark,com.tencent.wework";
    public BrightSocialScenario(MilletPolicy policy, Context context, boolean isFreeze, BrightController ctrl) {
        super(policy, context, isFreeze, ctrl);
        mScenarioName = "social";
        TAG = "BrightSocialScenario";
        // Depends on mScenarioName being set just above, because BrightMode's app map is keyed by
        // the scenario name.
        whiteAppsInit(mScenarioName, appJsonStr);
    }

    @Override
    protected boolean canFreezePkg(String pkg, int uid) {
        if (!super.canFreezePkg(pkg, uid)) {
            return false;
        }

        return true;
    }

    public void controlScenaroApp(String pkg, int uid) {
        super.controlScenaroApp(uid);
        includeInScenario(pkg);
    }
	
    @Override
    public void restoreCtrl() {
        super.restoreCtrl();
    }

    @Override
    public void restoreCtrl(int uid) {
        super.restoreCtrl(uid);
    }
}
