/*
 * Declares the "music" scenario: eight fixed audio packages go to whiteAppsInit, and freeze
 * checks, control and restore are delegated to BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;

import com.miui.powerkeeper.millet.MilletPolicy;

public class BrightMusicScenario extends BrightScenarioBase {
    private final String appJsonStr =
            "com.ximalaya.ting.android,"
                      + "com.tencent.qqmusic,"
                      + "com.kugou.android,"
                      + "com.netease.cloudmusic,"
                      + "com.tencent.karaoke,"
                      + "cn.kuwo.player,"
                      + "cmccwm.mobilemusic,"
                      + "com.changba";
    /**
     * super() runs first; the name, the tag and the whiteAppsInit key all use "music".
     */
    public BrightMusicScenario(MilletPolicy policy, Context ctx, boolean init, BrightController deepController) {
        super(policy, ctx, init, deepController);
        mScenarioName = "music";
        TAG = "BrightMusicScenario";
        whiteAppsInit("music", appJsonStr);
    }
    /**
     * Returns the base class answer unchanged, so music adds no freeze rule.
     */
    protected boolean canFreezePkg(String pkg,int scenarioId) {
        if (!super.canFreezePkg(pkg,scenarioId)) {
            return false;
        }
        return true;
    }
    /**
     * The base control for scenarioId must run before includeInScenario(pkg), matching the other
     * scenarios.
     */
    public void controlScenaroApp(String pkg,int scenarioId) {
        super.controlScenaroApp(scenarioId);
        includeInScenario(pkg);
    }
    /**
     * Both restore overloads only forward to the base class.
     */
    public void restoreCtrl() {
        super.restoreCtrl();
    }

    public void restoreCtrl(int scenarioId) {
        super.restoreCtrl(scenarioId);
    }


}
