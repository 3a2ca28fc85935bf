/*
 * Maps the foreground app's package name to a listener state: the map built in the constructor
 * gives states 1 to 3 for five packages, and any other package gives 97. init registers for
 * foreground-info events, and each event with id -9 pushes the looked-up state through
 * modifyCurrentState.
 */
package com.miui.powerkeeper.thermal.listener;

import com.miui.powerkeeper.PowerKeeperManager;

import java.util.HashMap;
import java.util.Map;

import miui.process.ForegroundInfo;

public class SpecialForegroundListener extends ElementListener {
    /**
     * Protected so subclasses can add entries in their own constructors, which run after this one
     * has filled the map.
     */
    protected final Map<String, Integer> mSpecialForegroundMap = new HashMap<>(4);

    public SpecialForegroundListener() {
        mSpecialForegroundMap.put("com.tencent.tmgp.sgame", 1);
        mSpecialForegroundMap.put("com.tencent.mm", 2);
        mSpecialForegroundMap.put("com.sina.weibo", 2);
        mSpecialForegroundMap.put("com.ss.android.article.news", 2);
        mSpecialForegroundMap.put("air.tv.douyu.android", 3);
    }
    @Override
    public void elementChanged(int id, Object newValue, int replace2, int replace3) {

        switch (id) {
            case -9:
                String forGroundPackage = ((ForegroundInfo)newValue).mForegroundPackageName;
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
