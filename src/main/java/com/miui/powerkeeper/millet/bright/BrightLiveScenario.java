/*
 * Declares the "live" scenario: four fixed packages go to whiteAppsInit, and every other behaviour
 * is delegated to BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;

import com.miui.powerkeeper.millet.MilletPolicy;

public class BrightLiveScenario extends BrightScenarioBase {
    private final String appJsonStr =
            "com.duowan.mobile,"
                    + "air.tv.douyu.android,"
                    + "com.duowan.kiwi,"
                    + "com.huajiao";

    /**
     * Sets name and tag after super() returns, then registers the list under "live".
     */
    public BrightLiveScenario(MilletPolicy policy, Context ctx, boolean init, BrightController deepController) {
        super(policy, ctx, init, deepController);
        mScenarioName = "live";
        TAG = "BrightLiveScenario";
        whiteAppsInit("live", appJsonStr);
    }
    /**
     * Same result as the base check; nothing live-specific.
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
