package com.miui.powerkeeper.siming.shaosi;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.miui.powerkeeper.PowerKeeperApplication;

import java.io.FileDescriptor;
import java.io.PrintWriter;

import common.log.SmLog;
import service.ServiceHub;

/**
 * A SmartPower monitor: it is found in ServiceHub under its id and in SiManager under its package
 * name. Its own messages go to handleMessage, and the notifications it registers with SiRegistry
 * arrive on the same handler as onNotify(id, data). Lite mode logs every step.
 */
public abstract class BaseMonitor {
    private static final int MSG_NOTIFY = 0x5100;

    protected final int mId;
    protected final Context mContext;
    protected final String mPackageName;
    protected boolean mLiteMode;
    protected final Handler mHandler;

    protected BaseMonitor(Looper looper, int id) {
        mId = id;
        mContext = PowerKeeperApplication.getAppContext();
        mPackageName = getClass().getName();
        mHandler = new Handler(looper) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_NOTIFY) {
                    onNotify(msg.arg1, msg.getData());
                } else {
                    BaseMonitor.this.handleMessage(msg);
                }
            }
        };
        ServiceHub.getInstance().addService(id, this);
        SiManager.getInstance().addMonitor(this);
    }

    public void notify(int id, Bundle info) {
        Message msg = mHandler.obtainMessage(MSG_NOTIFY, id, 0);
        msg.setData(info);
        mHandler.sendMessage(msg);
    }

    public void setLiteMode(boolean enabled) {
        mLiteMode = enabled;
    }

    protected void logMessage(String tag, String msg) {
        if (mLiteMode) {
            SmLog.info(tag, msg);
        } else {
            SmLog.debug(tag, msg);
        }
    }

    public void handleMessage(Message msg) {
    }

    public abstract void onNotify(int id, Bundle info);

    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
    }
}
