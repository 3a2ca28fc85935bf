/*
 * Turns a cloud configuration change into a message on the checker, so the txpower flag is re-read
 * and applied on the checker's handler thread.
 */
package com.miui.powerkeeper.powerchecker;

import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig.ICloudFunctionListener;

class TxPowerCloudListener implements ICloudFunctionListener {
    final TxPowerChecker checker;

    TxPowerCloudListener(TxPowerChecker checker) {
        this.checker = checker;
    }

    @Override
    public void onCloudFunctionUpdated() {
        // 2 is the checker's cloud update event
        checker.sendMessage(checker.obtainMessage(2));
    }
}
