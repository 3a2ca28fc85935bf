/*
 * Declares the "pay" scenario: nine fixed banking and payment packages go to whiteAppsInit, and
 * freeze checks, control and restore are delegated to BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;

import com.miui.powerkeeper.millet.MilletPolicy;

public class BrightPayScenario extends BrightScenarioBase {
    private final String appJsonStr =
            "cmb.pb,"
                       + "com.eg.android.AlipayGphone,"
                       + "com.chinamworld.main,"
                       + "com.android.bankabc,"
                       + "com.icbc,"
                       + "com.chinamworld.bocmbci,"
                       + "com.yitong.mbank.psbc,"
                       + "com.jd.jrapp,"
                       + "com.unionpay";

    /**
     * "pay" is one of the scenarios that BrightMode forbids by default when no cloud string
     * exists; the name and the whiteAppsInit key must match that spelling.
     */
    public BrightPayScenario(MilletPolicy policy, Context ctx, boolean init, BrightController deepController) {
        super(policy, ctx, init, deepController);
        mScenarioName = "pay";
        TAG = "BrightPayScenario";
        whiteAppsInit("pay", appJsonStr);

    }
    /**
     * Returns the base answer as is.
     */
    protected boolean canFreezePkg(String pkg,int scenarioId) {
        if (!super.canFreezePkg(pkg,scenarioId)) {
            return false;
        }
        return true;
    }
    /**
     * Base control for scenarioId runs before pkg is included.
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
