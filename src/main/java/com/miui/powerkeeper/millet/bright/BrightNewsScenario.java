/*
 * Declares the "News" scenario: a fixed list of news and auto-news packages goes to whiteAppsInit,
 * and freeze checks, control and restore are delegated to BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;

import com.miui.powerkeeper.millet.MilletPolicy;

public class BrightNewsScenario extends BrightScenarioBase {
    /**
     * Several of these packages also appear in the browser scenario list.
     */
    private final String appJsonStr =
            "com.sina.news,"
                         + "com.tencent.news,"
                         + "com.ifeng.news2,"
                         + "com.netease.newsreader.activity,"
                         + "com.cubic.autohom,"
                         + "com.ss.android.auto,"
                         + "com.yiche.autoeasy,"
                         + "com.jifen.qukan,"
                         + "com.yiche.price,"
                         + "com.hipu.yidian,"
                         + "com.yidian.xiaomi,"
                         + "com.ss.android.article.news,"
                         + "com.cubic.autohome";


    /**
     * The name uses a capital N, unlike the lowercase names of the sibling scenarios; the string
     * keys in BrightMode's HashMaps are case-sensitive.
     */
    public BrightNewsScenario(MilletPolicy policy, Context ctx, boolean init, BrightController deepController) {
        super(policy, ctx, init, deepController);
        mScenarioName = "News";
        TAG = "BrightNewsScenario";
        whiteAppsInit("News", appJsonStr);
    }
    /**
     * Returns the base decision unchanged.
     */
    protected boolean canFreezePkg(String pkg,int scenarioId) {
        if (!super.canFreezePkg(pkg,scenarioId)) {
            return false;
        }
        return true;
    }
    /**
     * Runs the base control for scenarioId, then adds pkg with includeInScenario.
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
