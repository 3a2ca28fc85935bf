/*
 * Declares the "nav" scenario: a fixed list of map and ride packages goes to whiteAppsInit, and
 * getForbidApps supplies a fixed set of forbidden packages. Freeze checks, control and restore are
 * delegated to BrightScenarioBase.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;
import android.util.ArraySet;

import com.miui.powerkeeper.millet.MilletPolicy;

import java.util.Set;

public class BrightNavScenario extends BrightScenarioBase {
    /**
     * Seventeen comma-separated packages; the last four are the same packages that getForbidApps
     * returns.
     */
    private final String appJsonStr =
                    "com.autonavi.minimap,"
                    + "com.sogou.map.android.maps,"
                    + "com.baidu.BaiduMap,"
                    + "com.tencent.map,"
                    + "com.neptune.tmap,"
                    + "cn.navibeidou.beidou,"
                    + "com.hongxia.location,"
                    + "cld.navi.mainframe,"
                    + "com.sdu.didi.psnger,"
                    + "com.huaxiaozhu.rider,"
                    + "com.didi.es.psngr,"
                    + "cn.caocaokeji.user,"
                    + "com.t3go.passenger,"
                    + "com.sdu.didi.gsui,"
                    + "com.lalamove.huolala.driver,"
                    + "com.huaxiaozhu.driver,"
                    + "com.didapinche.booking";

    /**
     * "nav" is also one of the scenarios that BrightMode forbids by default when no cloud string
     * exists.
     */
    public BrightNavScenario(MilletPolicy policy, Context ctx, boolean init, BrightController deepController) {
        super(policy, ctx, init, deepController);
        mScenarioName = "nav";
        TAG = "BrightNavScenario";
        whiteAppsInit("nav", appJsonStr);

    }
    /**
     * Builds a new set on each call holding the same four packages, whatever pkg is, so a caller
     * can change the returned set without affecting later calls.
     */
    protected Set<String> getForbidApps(String pkg){
        Set<String> forbidApps=new ArraySet<>();
        forbidApps.add("com.sdu.didi.gsui");
        forbidApps.add("com.lalamove.huolala.driver");
        forbidApps.add("com.huaxiaozhu.driver");
        forbidApps.add("com.didapinche.booking");
        return forbidApps;
    }
    /**
     * Adds no check beyond the base class.
     */
    protected boolean canFreezePkg(String pkg,int scenarioId) {
        if (!super.canFreezePkg(pkg,scenarioId)) {
            return false;
        }
        return true;
    }
    /**
     * Base control for scenarioId first, then pkg is included.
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
