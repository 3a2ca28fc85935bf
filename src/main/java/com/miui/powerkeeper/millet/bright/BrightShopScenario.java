/*
 * Sets up the "shop" scenario by naming it, setting its log tag and passing a built-in package
 * list to whiteAppsInit. That list counts only when BrightMode has no configured "shop" set.
 * Everything else defers to BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;

import com.miui.powerkeeper.millet.MilletPolicy;

/**
 * miui下购物类场景.
 */

public class BrightShopScenario extends BrightScenarioBase {
    private String appJsonStr = "com.taobao.litetao,com.taobao.taobao,com.jingdong.app.mall," +
            "com.xunmeng.pinduoduo,com.achievo.vipshop,com.alibaba.wireless," +
            "com.taobao.idlefish,com.shizhuang.duapp,com.wuba.zhuanzhuan," +
            "com.tmall.wireless,com.suning.mobile.ebuy";
    public BrightShopScenario(MilletPolicy policy, Context context, boolean isFreeze, BrightController ctrl) {
        super(policy, context, isFreeze, ctrl);
        mScenarioName = "shop";
        TAG = "BrightShopScenario";
        // Must follow the mScenarioName assignment; called earlier, whiteAppsInit would store and
        // look up apps under a null scenario name.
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
