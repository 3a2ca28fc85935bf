/*
 * Base for samplers that gather entries over several calls and flush them as one cached log.
 * Subclasses add text through addContent, which opens the MemCatchData record on first use in a
 * round. catchLog closes the record, hands it to MemCache and starts a new record and an empty
 * mList for the next round.
 */
package com.miui.powerkeeper.logsystem.log.sampling;

import android.content.Context;

import com.miui.powerkeeper.logsystem.log.BaseLog;
import com.miui.powerkeeper.logsystem.log.logcatch.MemCache;
import com.miui.powerkeeper.logsystem.log.logcatch.MemCatchData;

import java.util.ArrayList;

public class SamplingCatchedLog extends BaseLog {

    /**
     * Per-round samples kept by subclasses until their catchLog formats them.
     */
    ArrayList<Data> mList;
    /**
     * Records whether catchStart has run on the current record, so it runs once per round.
     */
    boolean mCatchStarted;

    public class Data {
        long time;
    }

    protected SamplingCatchedLog(Context context) {
        super(context);
        mList = new ArrayList<>();
        mCatchStarted = false;
    }


    @Override
    public int getLogCatchType() {
        return 1;
    }

    /**
     * This initializer runs after the BaseLog constructor and calls the overridable
     * getInterfaceName; every subclass shown returns a constant there.
     */
    private MemCatchData mData = new MemCatchData(getInterfaceName());

    private void catchStart() {
        mData.catchStart();
    }

    private void finish() {
        mData.catchEnd();
    }

    public final void addContent(String info) {
        addContent(info, true);
    }

    /**
     * With isAdd true the text goes through addContentLn and ends with a line break; with false it
     * is appended as is.
     */
    public final void addContent(String info, boolean isAdd) {
        if (!mCatchStarted) {
            mCatchStarted = true;
            catchStart();
        }
        if (isAdd) {
            mData.addContentLn(info);
        } else  {
            mData.addContent(info);
        }
    }

    /**
     * If nothing was added this round, catchEnd runs without a prior catchStart and the record is
     * still cached.
     */
    public void catchLog() {
        finish();
        mCatchStarted = false;
        MemCache.getInstance().cacheLog(mData);
        mData = new MemCatchData(getInterfaceName());
        mList.clear();
    }
}
