package com.miui.powerkeeper.perfengine;

/**
 * callback to app. only notice cloud profile/config update, app should fetch
 * latest cloud profile/config after notice.
 */
public interface IPeCloud {

    /**
     * notice app when cloud profile/config update.
     * 
     * @param configName
     *            name of profile/config update
     * @return true-consumed and handled, false-ignored
     */
    public boolean update(String configName);
}
