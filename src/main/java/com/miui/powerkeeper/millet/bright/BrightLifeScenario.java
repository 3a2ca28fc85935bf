/*
 * Declares the "life" scenario: a fixed list of everyday-service packages goes to whiteAppsInit,
 * and freeze checks, control and restore are delegated to BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;

import com.miui.powerkeeper.millet.MilletPolicy;

public class BrightLifeScenario extends BrightScenarioBase {
    /**
     * Thirteen packages, comma-separated, with no trailing comma.
     */
    private final String appJsonStr =
            "com.sankuai.meituan,"
                    + "com.sankuai.meituan.takeoutnew,"
                    + "me.ele,"
                    + "com.lianjia.beike,"
                    + "com.anjuke.android.app,"
                    + "com.wuba,"
                    + "com.homelink.android,"
                    + "com.cainiao.wireless,"
                    + "com.baidu.searchbox,"
                    + "com.dianping.v1,"
                    + "com.yek.android.kfc.activitys,"
                    + "com.hexin.plat.android,"
                    + "com.xunlei.downloadprovider";


    /**
     * The base constructor runs before the name and tag are set; the list is registered under
     * "life", the same key as mScenarioName.
     */
    public BrightLifeScenario(MilletPolicy policy, Context ctx, boolean init, BrightController deepController) {
        super(policy, ctx, init, deepController);
        mScenarioName = "life";
        TAG = "BrightLifeScenario";
        whiteAppsInit("life", appJsonStr);

    }
    /**
     * Adds nothing to the base decision, so a package can be frozen exactly when
     * BrightScenarioBase allows it.
     */
    protected boolean canFreezePkg(String pkg,int scenarioId) {
        if (!super.canFreezePkg(pkg,scenarioId)) {
            return false;
        }
        return true;
    }
    /**
     * Order matters here: base control for scenarioId first, then includeInScenario(pkg).
     */
    public void controlScenaroApp(String pkg,int scenarioId) {
        super.controlScenaroApp(scenarioId);
        includeInScenario(pkg);
    }
    public void restoreCtrl() {
        super.restoreCtrl();
    }

    public void restoreCtrl(int scenarioId) {
        super.restoreCtrl(scenarioId);
    }



}
