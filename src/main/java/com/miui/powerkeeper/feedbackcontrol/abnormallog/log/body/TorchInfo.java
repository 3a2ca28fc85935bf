/*
 * Appends the torch state as Torch Info: [on] or Torch Info: [off] to the shared cache on each
 * collect. It skips this entirely when the shared space says collection should stop.
 */
package com.miui.powerkeeper.feedbackcontrol.abnormallog.log.body;

import android.content.Context;

import com.miui.powerkeeper.feedbackcontrol.ThermalInfoUtils;

public class TorchInfo extends LogCollector {

    private final String TAG = "TorchInfoCollector";
    private final String TABLE = "Torch Info: ";

    public TorchInfo(Context context) {
        super(context);

        mLog.d(TAG, "create");
    }

    @Override
    public void collect() {

        if (!mPublicSpace.isContinueCollect()) return;

        mLog.d(TAG, "collect");

        final String torchState = ThermalInfoUtils.isTorchState(mContext) ? "on" : "off";

        mCache.append(TABLE + "[" + torchState + "]");
    }

    @Override
    public void logout() {
        mLog.d(TAG, "logout");
    }
}
