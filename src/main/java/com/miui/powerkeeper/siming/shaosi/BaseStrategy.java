package com.miui.powerkeeper.siming.shaosi;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import service.ServiceHub;

/**
 * A SmartPower strategy: it is found in ServiceHub under its id, and the notifications it
 * registers with StrategyDispatcher arrive on notifyHandler as onNotify(what, data).
 */
public abstract class BaseStrategy {
    protected final int mId;
    protected final Handler notifyHandler;

    protected BaseStrategy(Looper looper, int id) {
        mId = id;
        notifyHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                onNotify(msg.what, msg.getData());
            }
        };
        ServiceHub.getInstance().addService(id, this);
    }

    public abstract void onNotify(int what, android.os.Bundle info);

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
    }
}
