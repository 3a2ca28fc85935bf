/*
 * Base for every collector. It gives each one the context and the shared Cache, LogPrinter and
 * PublicSpace singletons. collect appends one section to that cache for the current sample.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body;

import android.content.Context;

import com.miui.powerkeeper.feedbackcontrol.abnormallog.storage.Cache;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.LogPrinter;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.utils.PublicSpace;

abstract public class LogCollector {
    protected final Context mContext;
    protected final LogPrinter mLog;
    protected final Cache mCache;
    protected final PublicSpace mPublicSpace;

    public LogCollector(Context context) {
        mContext = context;
        mCache = Cache.getCache();
        mLog = LogPrinter.getLogPrinter();
        mPublicSpace = PublicSpace.getInstance();
    }

    abstract public void collect();
    abstract public void logout();

}
