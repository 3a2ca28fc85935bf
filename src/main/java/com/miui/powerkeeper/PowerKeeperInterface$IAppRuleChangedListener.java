package com.miui.powerkeeper;

/**
 * The rule is a plain int, and this interface defines none of its values.
 */
public interface PowerKeeperInterface$IAppRuleChangedListener {
        void onAppRuleChange(int uid, int rule);
    }
