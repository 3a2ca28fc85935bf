/*
 * Sets state 1 when one of two listed video packages reports at least 120 fps and 99 otherwise.
 * init looks up the whetstone.activity service and registers a binder callback. That callback
 * reposts each uid and fps report as MSG_REPORT_FPS_VALUE to mElementHandler, so updateFpsState
 * runs on the handler's thread. uninstall unregisters the callback before the base class detaches.
 */
package com.miui.powerkeeper.thermal.listener;

import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.miui.whetstone.IVideoFpsCallBack;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Set;

public class FpsListener extends ElementListener {
    private static final int MSG_REPORT_FPS_VALUE = 1000;

    private IWhetstoneActivityManager mWs;
    private boolean mHighFpsState = false;
    /**
     * The last fps accepted for a listed package; it starts at 60, so a first report of 60 changes
     * nothing.
     */
    private int mEnterHighFpsValue = 60;
    private final IVideoFpsCallBack mVideoFpsCallBack;

    /**
     * Holds the only packages whose reports can change the state.
     */
    private Set<String> mHighFpsPkgSet = new HashSet<>(2);

    public FpsListener() {
        mHighFpsPkgSet.add("com.youku.phone");
        mHighFpsPkgSet.add("tv.danmaku.bili");

        // Built in the constructor but posts to mElementHandler, which exists only after register;
        // the callback is registered in init, after that handler is created.
        mVideoFpsCallBack = new IVideoFpsCallBack.Stub() {
            @Override
            public void onVideoFpsChange(int uid, int fps) {
                Message message = mElementHandler.obtainMessage(MSG_REPORT_FPS_VALUE);
                message.arg1 = uid;
                message.arg2 = fps;
                message.sendToTarget();
            }
        };
    }

    private void registerVideoFpsCallBack() {
        try {
            Log.i(TAG, "register");
            if (mWs == null) {
                Log.e(TAG, "mWs = null");
                return;
            }
            mWs.registVideoFpsCallBack(mVideoFpsCallBack);
        } catch (RemoteException e) {
            Log.e(TAG, "IWhetstoneActivityManager work abnormal");
        }
    }

    private void unRegisterVideoFpsCallBack() {
        try {
            Log.i(TAG, "unregister");
            if (mWs == null) {
                Log.e(TAG, "mWs = null");
                return;
            }
            mWs.unRegistVideoFpsCallBack(mVideoFpsCallBack);
        } catch (RemoteException e) {
            Log.e(TAG, "IWhetstoneActivityManager work abnormal");
        }
    }

    private void updateFpsState(int uid, int fps) {
        String[] pkgs = getContext().getPackageManager().getPackagesForUid(uid);
        // A uid with no packages is ignored.
        if (pkgs == null || pkgs.length <= 0) return;
        Log.i(TAG, "onVideoFpsChange uid = " + uid + " pkg = " + pkgs[0] + " fps = " + fps);

        // Only the uid's first package is checked, and a report repeating the last accepted fps is
        // ignored.
        if (mHighFpsPkgSet.contains(pkgs[0]) && mEnterHighFpsValue != fps) {
            mEnterHighFpsValue = fps;
            // For example, 120 gives state 1, and a later 90 gives 99.
            mHighFpsState = (fps >= 120);
            modifyCurrentState(mHighFpsState ? 1
                    : 99);
        }
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.print("\tmEnterHighFpsValue: " + mEnterHighFpsValue);
    }

    @Override
    public void elementChanged(int what, Object obj, int arg1, int arg2) {
        switch (what) {
            case MSG_REPORT_FPS_VALUE:
                updateFpsState(arg1, arg2);
                break;
            default:
                break;
        }
    }


    @Override
    public int initCurrentState() {
        return 99;
    }

    @Override
    void init() {
        // A missing service leaves mWs null, so registerVideoFpsCallBack only logs and returns.
        mWs = IWhetstoneActivityManager.Stub.asInterface(
                ServiceManager.getService("whetstone.activity"));
        registerVideoFpsCallBack();
    }

    @Override
    public void uninstall() {
        // Unregistered first so that no further reports are posted once the listener is detached.
        unRegisterVideoFpsCallBack();
        super.uninstall();
    }
}
