/*
 * Declares the "office" scenario: eight fixed work and mail packages go to whiteAppsInit, and
 * everything else is delegated to BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;

import com.miui.powerkeeper.millet.MilletPolicy;

public class BrightOfficeScenario extends BrightScenarioBase {
    private final String appJsonStr =
                    "com.alibaba.android.rimet,"
                    + "com.hpbr.bosszhipin,"
                    + "com.tencent.wework,"
                    + "com.zhaopin.social,"
                    + "com.baidu.netdisk,"
                    + "com.tencent.wemeet.app,"
                    + "com.job.android,"
                    + "com.tencent.androidqqmail";

    /**
     * "office" is one of the scenarios that BrightMode forbids by default when no cloud string
     * exists.
     */
    public BrightOfficeScenario(MilletPolicy policy, Context ctx, boolean init, BrightController deepController) {
        super(policy, ctx, init, deepController);
        mScenarioName = "office";
        TAG = "BrightOfficeScenario";
        whiteAppsInit("office", appJsonStr);
    }
    /**
     * No office-specific rule; the base class result is returned.
     */
    protected boolean canFreezePkg(String pkg,int scenarioId) {
        if (!super.canFreezePkg(pkg,scenarioId)) {
            return false;
        }
        return true;
    }
    /**
     * The base control for scenarioId must precede includeInScenario(pkg).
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
