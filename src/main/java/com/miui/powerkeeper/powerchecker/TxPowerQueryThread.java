/*
 * Runs one transmit-power query on its own thread; the checker, being a Handler, receives the
 * parsed reading through its message queue.
 */
package com.miui.powerkeeper.powerchecker;

import android.util.Log;

class TxPowerQueryThread extends Thread {
    final TxPowerChecker checker;
    final int radioInterface;

    TxPowerQueryThread(TxPowerChecker checker, String name, int radioInterface) {
        super(name);
        this.checker = checker;
        this.radioInterface = radioInterface;
    }

    @Override
    public void run() {
        // Passing the checker as the handler makes the result arrive in its handleMessage as the
        // done event.
        checker.queryTxPower(radioInterface, checker);
        Log.d("TxPower", "queryTxPower over");
    }
}
