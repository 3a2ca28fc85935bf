/*
 * Declares the "browser" scenario: a fixed comma-separated package list goes to whiteAppsInit, and
 * freeze checks, scenario control and restore are all delegated to BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;

import com.miui.powerkeeper.millet.MilletPolicy;

public class BrightBrowserScenario extends BrightScenarioBase {
    /**
     * Packages are separated by commas, with no spaces and no trailing comma; several of them also
     * appear in the News scenario list.
     */
    private final String appJsonStr =
            "com.ss.android.article.lite,"
                    + "com.ss.android.article.news,"
                    + "com.xingin.xhs,"
                    + "com.sina.weibog3,"
                    + "com.sina.weibolite,"
                    + "com.sina.weibo,"
                    + "com.UCMobile,"
                    + "com.zhihu.android,"
                    + "com.tencent.mtt,"
                    + "com.jifen.qukan,"
                    + "com.netease.newsreader.activity,"
                    + "com.sina.news,"
                    + "com.ifeng.news2,"
                    + "com.android.browser,"
                    + "com.tencent.news,"
                    + "com.yidian.xiaomi,"
                    + "com.baidu.tieba,"
                    + "com.tencent.qt.qtl,"
                    + "cn.xiaochuankeji.tieba";

    /**
     * The base constructor runs first, so mScenarioName and TAG are set only after it returns; the
     * list is registered last, under the same "browser" key.
     */
    public BrightBrowserScenario(MilletPolicy policy, Context ctx, boolean init, BrightController deepController) {
        super(policy, ctx, init, deepController);
        mScenarioName = "browser";
        TAG = "BrightBrowserScenario";
        whiteAppsInit("browser", appJsonStr);
    }

    /**
     * Returns exactly what the base class decides; the browser scenario adds no rule of its own.
     */
    protected boolean canFreezePkg(String pkg,int scenarioId) {
        if (!super.canFreezePkg(pkg,scenarioId)) {
            return false;
        }
        return true;
    }
    /**
     * Runs the base control for scenarioId before pkg is added with includeInScenario.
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
