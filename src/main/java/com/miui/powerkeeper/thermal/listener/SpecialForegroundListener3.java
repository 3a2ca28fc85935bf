/*
 * Works like SpecialForegroundListener but as a separate ElementListener with its own map, so it
 * inherits none of those entries. init registers for foreground info, each event with id -9 looks
 * up the foreground package, and modifyCurrentState gets 1 to 4 from the named constants, or 97
 * for unlisted packages. Events with other ids change nothing.
 */
package com.miui.powerkeeper.thermal.listener;

import com.miui.powerkeeper.PowerKeeperManager;

import java.util.HashMap;
import java.util.Map;

import miui.process.ForegroundInfo;

public class SpecialForegroundListener3 extends ElementListener {
    private static final int ELEMENT_SP_GAME = 1;
    private static final int ELEMENT_SP_APP = 2;
    private static final int ELEMENT_SP_MARKET = 3;
    private static final int ELEMENT_SP_ARTICLE = 4;

    protected final Map<String, Integer> mSpecialForegroundMap = new HashMap<>(4);

    public SpecialForegroundListener3() {
        mSpecialForegroundMap.put("com.tencent.tmgp.sgame", ELEMENT_SP_GAME);
        mSpecialForegroundMap.put("com.tencent.mm", ELEMENT_SP_APP);
        mSpecialForegroundMap.put("com.sina.weibo", ELEMENT_SP_APP);
        mSpecialForegroundMap.put("com.ss.android.article.news", ELEMENT_SP_ARTICLE);
        mSpecialForegroundMap.put("com.xiaomi.market", ELEMENT_SP_MARKET);
    }

    @Override
    public void elementChanged(int id, Object newValue, int replace2, int replace3) {

        switch (id) {
            case -9:
                String forGroundPackage = ((ForegroundInfo) newValue).mForegroundPackageName;
                // A package absent from the map, including a null name, yields 97, the same value
                // initCurrentState starts from.
                modifyCurrentState(mSpecialForegroundMap.getOrDefault(forGroundPackage, 97));
                break;
        }
    }

    @Override
    void init() {
        PowerKeeperManager.getInstance().getEventsAggregator().registerForForegroundInfo(mElementHandler);
    }

    @Override
    public int initCurrentState() {
        return 97;
    }
}
