package com.miui.powerkeeper.thermal.listener;

import android.os.Message;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.miui.powerkeeper.utils.DanmuScenarioUtils;
import com.miui.whetstone.IDanmakuCallBack;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.PrintWriter;
import java.util.HashMap;

/**
 * The listener used to manage the on/off state of danmu feature.
 * It will register to whetstone service to listen miui whetstone danmu notification.
 **/
public class DanmuListener extends ElementListener {
    private String TAG = "DanmuListener";

    /**
     * Whetstone service which notifies the danmu callback.
     */
    private IWhetstoneActivityManager mWs;
    private static final int MSG_REPORT_DANMAKU_STATUS_CHANGED = 1000;

    /**
     * Danmuku status definition, it follow with IPC service.
     */
    private static final int ICON_STATUS_ON = 1;
    private static final int ICON_STATUS_OFF = 2;
    private static final int ICON_STATUS_NOT_SURE = 3;

    /**
     * Danmuku status:
     *  - OFF: disabled;
     *  - ON: enabled;
     *  - NOT_SURE: danmuku enabled but unknown status
     * The last state is record to reload the danmuku status by certain package with status.
     */
    private int mState;
    private static HashMap<String, Integer> mDanmuMap = new HashMap<String, Integer>();
    static {
        mDanmuMap.put("com.youku.phone", 0); // Youku
        mDanmuMap.put("com.tencent.qqlive", 0); // TencentVideo
        mDanmuMap.put("com.qiyi.video", 0); // iQiyi
        mDanmuMap.put("tv.danmaku.bili", 0); // Bilibili
    }

    @Override
    void init() {
        mWs = IWhetstoneActivityManager.Stub.asInterface(
                ServiceManager.getService("whetstone.activity"));
        // Register to whetsone service to get the danmuku status change callback.
        registerDanmakuCallBack();
    }

    @Override
    public void elementChanged(int elementId, Object arg, int arg1, int arg2) {
        switch (elementId) {
            case MSG_REPORT_DANMAKU_STATUS_CHANGED:
                if (arg1 == mState && arg1 != ICON_STATUS_NOT_SURE) {
                    Log.i(TAG, "DanmuStatus not change, return");
                    return;
                } else {
                    mState = arg1;
                }

                //decide use on or off or ignore
                boolean full = DanmuScenarioUtils.getisFullScreenVideoActivity();
                String packageName = DanmuScenarioUtils.getCurPackageName();
                if (arg1 == ICON_STATUS_ON || arg1 == ICON_STATUS_OFF) {
                    Log.i(TAG, "record the DanmuStatus " + arg1);
                    mDanmuMap.put(packageName, arg1);
                } else if (arg1 == ICON_STATUS_NOT_SURE && full) {
                    Log.i(TAG, "DanmuStatus follow lasted state");
                    Integer lastState = mDanmuMap.get(packageName);
                    arg1 = lastState != null ? lastState : 0;
                }

                boolean enable = arg1 == ICON_STATUS_ON;
                Log.i(TAG, "onDanmuStatusChanged mEnable=" + arg1);
                int state = enable ? 1 : 99;
                modifyCurrentState(state);
                break;
            default:
                break;
        }
    }

    @Override
    int initCurrentState() {
        return 99;
    }

    @Override
    public void uninstall() {
        super.uninstall();
        unRegisterDanmakuCallBack();
    }

    @Override
    public void dump(PrintWriter pw) {
        super.dump(pw);
        pw.print("\tDankamuState: " + mState);
    }

    private void registerDanmakuCallBack() {
        try {
            Log.i(TAG, "registerDanmakuCallBack");
            if (mWs != null) {
                mWs.registerDanmakuCallBack(mDanmakuCallback);
            } else {
                Log.e(TAG, "mWs = null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "registerDanmakuCallBack failed");
        }
    }

    private void unRegisterDanmakuCallBack() {
        try {
            Log.i(TAG, "unRegisterDanmakuCallBack");
            if (mWs != null) {
                mWs.unRegisterDanmakuCallBack(mDanmakuCallback);
            } else {
                Log.e(TAG, "mWs = null");
            }
        } catch (RemoteException e) {
            Log.e(TAG, "unregisterDanmakuCallBack failed");
        }
    }

    private final IDanmakuCallBack mDanmakuCallback = new IDanmakuCallBack.Stub() {
        public void onDanmakuInfoChanged(int status) {
            Log.i(TAG, "onDanmakuInfoChanged = " + status);
            Message msg = mElementHandler.obtainMessage(MSG_REPORT_DANMAKU_STATUS_CHANGED);
            msg.arg1 = status;
            msg.sendToTarget();
        }
    };
}
