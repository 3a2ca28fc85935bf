/*
 * Sets up the "read" scenario. The constructor names the scenario and sets the log tag. It then
 * hands a built-in comma-separated package list to whiteAppsInit, which uses that list only when
 * BrightMode holds no configured "read" app set. Freeze checks, control and restore just defer to
 * BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;

import com.miui.powerkeeper.millet.MilletPolicy;

/**
 * miui下阅读类场景.
 */

public class BrightReadScenario extends BrightScenarioBase {
    private String appJsonStr = "com.tencent.weread,com.qidian.QDReader,com.qq.ac.android," +
            "com.ushaqi.zhuishushenqi,com.dragon.read,com.qq.reader,com.shuqi.controller," +
            "com.kmxs.reader,com.duokan.free,com.kuaikan.comic";
    public BrightReadScenario(MilletPolicy policy, Context context, boolean isFreeze, BrightController ctrl) {
        super(policy, context, isFreeze, ctrl);
        mScenarioName = "read";
        TAG = "BrightReadScenario";
        // Must come after mScenarioName is assigned, since whiteAppsInit and getConfig key
        // BrightMode's app map by that name.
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
