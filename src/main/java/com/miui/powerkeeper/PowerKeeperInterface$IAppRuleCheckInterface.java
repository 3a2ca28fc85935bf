package com.miui.powerkeeper;

import android.os.Bundle;
import android.util.SparseIntArray;

/**
 * getAppsRule answers many uids in one call. A SparseIntArray maps int keys to int values.
 */
public interface PowerKeeperInterface$IAppRuleCheckInterface {
        Bundle getUidPolicy(int uid);

        void setUidPolicy(int uid, Bundle bundle);

        void registerAppRuleChangeListener(PowerKeeperInterface$AppRuleChangedCallback callback);

        void unregisterAppRuleChangeListener(PowerKeeperInterface$AppRuleChangedCallback callback);

        void enable();

        void disable();

        int getAppRule(int uid);

        SparseIntArray getAppsRule(int[] uids);
    }
