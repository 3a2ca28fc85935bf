/*
 * Records only the current time on each sample, writing it straight into the record. The entries
 * build up until the inherited catchLog flushes them.
 */
package com.miui.powerkeeper.logsystem.log.sampling;

import android.content.Context;

import com.miui.powerkeeper.logsystem.utils.LSUtils;

public class SignalStregth extends SamplingCatchedLog {
    public SignalStregth(Context context) {
        super(context);
    }

    @Override
    public String getInterfaceName() {
        return "signal strength";
    }

    @Override
    public int getInterfaceLogType() {
        return 1048576;
    }

    @Override
    protected boolean realProduceSystemLog(String cmd) {
        // Nothing goes into mList, so the flushed record holds just these timestamps.
        addContent("Time: " + LSUtils.getStringDate(System.currentTimeMillis()));
        return true;
    }

}
