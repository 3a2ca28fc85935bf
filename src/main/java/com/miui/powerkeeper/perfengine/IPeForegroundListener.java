package com.miui.powerkeeper.perfengine;

import miui.process.ForegroundInfo;

/**
 * foreground change callback.
 */
public interface IPeForegroundListener {

    /**
     * called when foreground change
     * 
     * @param foregroundInfo new foreground info
     */
    public void onForegroundChanged(ForegroundInfo foregroundInfo);
}
