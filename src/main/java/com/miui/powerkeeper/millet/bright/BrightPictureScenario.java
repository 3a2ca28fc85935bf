/*
 * Declares the "picture" scenario: three fixed photo and video packages go to whiteAppsInit, and
 * every other call is delegated to BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;

import com.miui.powerkeeper.millet.MilletPolicy;

public class BrightPictureScenario extends BrightScenarioBase {
    private final String appJsonStr =
            "com.mt.mtxx.mtxx,"
                        + "com.lemon.faceu,"
                        + "com.lemon.lv";

    /**
     * Name and tag are set after super() returns; the list is registered under "picture".
     */
    public BrightPictureScenario(MilletPolicy policy, Context ctx, boolean init, BrightController deepController) {
        super(policy, ctx, init, deepController);
        mScenarioName = "picture";
        TAG = "BrightPictureScenario";
        whiteAppsInit("picture", appJsonStr);
    }
    /**
     * Same result as the base check.
     */
    protected boolean canFreezePkg(String pkg,int scenarioId) {
        if (!super.canFreezePkg(pkg,scenarioId)) {
            return false;
        }
        return true;
    }
    /**
     * Base control for scenarioId first, then includeInScenario(pkg).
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
