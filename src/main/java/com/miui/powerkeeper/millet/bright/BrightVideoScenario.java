/*
 * Sets up the "video" scenario. The constructor names it, sets the log tag and passes the built-in
 * package list to whiteAppsInit, which uses it only when BrightMode has no configured "video" set.
 * All other behaviour defers to BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;

import com.miui.powerkeeper.millet.MilletPolicy;

/**
 * miui下视频类场景.
 */

public class BrightVideoScenario extends BrightScenarioBase {
    /**
     * Fallback list of 20 package names. Uninstalled entries still go into BrightMode's set but
     * are skipped for mSceCurrentPackages.
     */
    private String appJsonStr = "com.ss.android.ugc.aweme.lite,com.ss.android.ugc.live," +
            "com.kuaishou.nebula,com.miui.video,tv.danmaku.bili,com.qiyi.video," +
            "com.qiyi.video.pad,com.tencent.qqlive,com.tencent.videolite.android," +
            "com.ss.android.ugc.aweme,com.smile.gifmaker,com.youku.phone," +
            "com.babycloud.hanju,com.ss.android.article.video," +
            "com.hunantv.imgo.activity,com.baidu.haokan," +
            "com.pplive.androidphone,com.tencent.weishi," +
            "com.sohu.sohuvideo,com.letv.android.client";
    public BrightVideoScenario(MilletPolicy policy, Context context, boolean isFreeze, BrightController ctrl) {
        super(policy, context, isFreeze, ctrl);
        mScenarioName = "video";
        TAG = "BrightVideoScenario";
        // Runs after mScenarioName is assigned, since whiteAppsInit keys BrightMode's app map by
        // that name.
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
