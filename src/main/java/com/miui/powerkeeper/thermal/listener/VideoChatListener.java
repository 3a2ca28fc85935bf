/*
 * Tracks whether the foreground app is in a cloud-configured set of packages: state 98 when it is,
 * 99 when not. updateCloudData adds the comma-separated names from the
 * thermal_videochat_config_enable parameter, init registers with DBObserver and for
 * foreground-info events, and each id -9 event repeats the membership test.
 */
package com.miui.powerkeeper.thermal.listener;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.AutoRegister;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.thermal.resource.DBObserver;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import miui.process.ForegroundInfo;

public class VideoChatListener extends ElementListener {
    private final Set<String> mVideoChats = new HashSet<>(20);
    @Override
    public void elementChanged(int elementId, Object newValue, int i1, int i2) {
        switch (elementId) {
            case -9:
                String packageName = ((ForegroundInfo) newValue).mForegroundPackageName;
                modifyCurrentState(mVideoChats.contains(packageName) ? 98 : 99);
                break;
        }
    }

    @Override
    void init() {
        DBObserver.getInstance().registerUser("key_optimize_game_names", this);
        PowerKeeperManager.getInstance().getEventsAggregator().registerForForegroundInfo(mElementHandler);
    }

    @Override
    public int initCurrentState() {
        // Computes the starting state from the aggregator's current foreground info; a null info
        // gives 99, as does an empty set.
        ForegroundInfo foregroundInfo = PowerKeeperManager.getInstance().getEventsAggregator().getForegroundInfo();
        return (foregroundInfo != null && mVideoChats.contains(foregroundInfo.mForegroundPackageName)) ? 98 : 99;
    }

    @Override
    public void uninstall() {
        // Calls the parent uninstall first, then drops the DBObserver registration made in init
        // under the same key.
        super.uninstall();
        DBObserver.getInstance().unregisterUser("key_optimize_game_names", this);
    }

    @Override
    public void updateCloudData() {
        String enables = CloudFunctionConfig.getFunctionParameters2(AutoRegister.getContext(),
                "thermal_videochat_config_enable",
                "");
        mVideoChats.addAll(Arrays.asList(enables.split(",")));
    }

}
