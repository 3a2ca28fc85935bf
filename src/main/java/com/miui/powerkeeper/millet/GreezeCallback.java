/*
 * Receives reports from the greezer service over binder and turns each into a Message whose what
 * code and Bundle describe the event. Every report except serviceReady goes through sendMsg.
 * sendMsg posts to the MilletHandler while the screen is off. Otherwise it posts only to the
 * bright controller's handler, and only when that controller and the millet policy exist and
 * bright mode is enabled. serviceReady is always posted to the main handler, whatever the screen
 * state.
 */
package com.miui.powerkeeper.millet;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Slog;

import com.miui.powerkeeper.millet.bright.BrightMode;

import miui.greeze.IGreezeCallback;

public class GreezeCallback extends IGreezeCallback.Stub {
    private static final String TAG = "GreezeCallback";
    /**
     * Level 3 is Log.DEBUG; the flag is read once at construction and gates the per-report debug
     * lines.
     */
    private boolean DEBUG = Log.isLoggable(TAG, 3);
    private Handler mHandler = null;
    private Context mContext;

    public GreezeCallback(Context context, Handler  handler) {
        Log.d(TAG, "init!!");
        mContext = context;
        mHandler = handler;
    }

    private void sendMsg(Message msg) {
        // The cast requires the constructor's handler to be a MilletHandler, or every report
        // except serviceReady throws ClassCastException.
        MilletHandler handler = (MilletHandler) mHandler;
        if (!MilletHandler.isScreenOn()) {
            handler.sendMessage(msg);
        } else {
            // with the screen on, only the bright controller handles the message
            MilletPolicy policy = handler.getFrozenCtrl().getMilletPolicy();
            // If any of these three conditions fails while the screen is on, the message is not
            // posted anywhere and the event is dropped.
            if (handler.getFrozenCtrl().getBrightCtrl() != null
                    && policy != null
                    && BrightMode.getInstance(mContext).getBrightEnable())
                handler.getFrozenCtrl().getBrightCtrl().getHandler().sendMessage(msg);
        }
    }

    public void reportBinderState(int uid, int pid, int tid, int reply, long rpcCode) {
        Message msg = Message.obtain();
        if (DEBUG) Log.d(TAG, "st reason="+reply+" uid="+uid);
        msg.what = 5;
        Bundle bundle = new Bundle();
        bundle.putInt("uid", uid);
        bundle.putInt("reason", reply);
        bundle.putInt("pid", pid);
        msg.setData(bundle);
        sendMsg(msg);
    }

    public void reportBinderTrans(int dstUid, int dstPid, int callerUid, int callerPid, int callerTid, boolean rpcFlags, long code, long time) {
        Message msg = Message.obtain();
        if (DEBUG) Slog.d(TAG, "callerPid="+callerPid+" cu="+callerUid+" tu="+dstUid+" oneway="+rpcFlags+" tp="+dstPid+" b="+time);
        msg.what = 6;
        Bundle bundle = new Bundle();
        bundle.putInt("uid", dstUid);
        bundle.putInt("caller_pid", callerPid);
        bundle.putInt("caller_uid", callerUid);
        bundle.putInt("dst_pid", dstPid);
        // Booleans travel as the chars 'T' or 'F', here and in serviceReady.
        bundle.putChar("tf_oneway", rpcFlags ? 'T' : 'F');
        // The long time is cast to int, so values outside the int range wrap.
        bundle.putInt("buffer", (int) time);
        msg.setData(bundle);
        sendMsg(msg);
    }

    public void reportNet(int uid, long time) {
        if (DEBUG) Log.d(TAG, "reportNet uid="+uid);
        Message msg = Message.obtain();
        msg.what = 8;
        Bundle bundle = new Bundle();
        bundle.putInt("uid", uid);
        msg.setData(bundle);
        sendMsg(msg);
    }

    public void reportSignal(int uid, int pid, long inPid) {
        Message msg = Message.obtain();
        msg.what = 7;
        Bundle bundle = new Bundle();
        bundle.putInt("uid", uid);
        bundle.putInt("pid", pid);
        msg.setData(bundle);
        sendMsg(msg);
    }

    public void serviceReady(boolean ready) {
        Log.d(TAG, "serviceReady ready="+ready);
        Message msg = Message.obtain();
        msg.what = 17;
        Bundle bundle = new Bundle();
        bundle.putChar("ready", ready ? 'T' : 'F');
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public void thawedByOther(int uid, int pid, int module) {
        Log.d(TAG, "thawedByOther uid="+uid+" pid="+pid);
        Message msg = Message.obtain();
        msg.what = 18;
        Bundle bundle = new Bundle();
        bundle.putInt("uid", uid);
        bundle.putInt("pid", pid);
        bundle.putInt("module", module);
        msg.setData(bundle);
        sendMsg(msg);
    }
}
