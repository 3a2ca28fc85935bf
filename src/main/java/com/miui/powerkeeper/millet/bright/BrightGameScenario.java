/*
 * Declares the "game" scenario: seven fixed packages go to whiteAppsInit, and freeze decisions,
 * control and restore are delegated to BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;

import com.miui.powerkeeper.millet.MilletPolicy;

public class BrightGameScenario extends BrightScenarioBase {
    private final String appJsonStr =
            "com.miHoYo.ys.mi,"
                    + "com.tencent.tmgp.sgame,"
                    + "com.tencent.tmgp.pubgmhd,"
                    + "com.miHoYo.Yuanshen,"
                    + "com.tencent.tmgp.speedmobile,"
                    + "com.tencent.tmgp.cf,"
                    + "com.tencent.tmgp.cod";

    /**
     * Name and tag are assigned after super() returns; the key passed to whiteAppsInit matches
     * mScenarioName.
     */
    public BrightGameScenario(MilletPolicy policy, Context ctx, boolean init, BrightController deepController) {
        super(policy, ctx, init, deepController);
        mScenarioName = "game";
        TAG = "BrightGameScenario";
        whiteAppsInit("game", appJsonStr);
    }
    /**
     * Returns the base class result unchanged; no game-specific check is added.
     */
    protected boolean canFreezePkg(String pkg,int scenarioId) {
        if (!super.canFreezePkg(pkg,scenarioId)) {
            return false;
        }
        return true;
    }
    /**
     * Base control for scenarioId comes first, then pkg is added through includeInScenario.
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
