// Stand-in for the vendor whetstone service "whetstone.activity" (IWhetstoneActivityManager): keeps what it is told.
package com.miui.whetstone.server;

import android.util.ArrayMap;

import com.miui.whetstone.IDanmakuCallBack;
import com.miui.whetstone.IPowerEventCallback;
import com.miui.whetstone.IPowerKeeperPolicy;
import com.miui.whetstone.IVideoFpsCallBack;

import java.util.ArrayList;
import java.util.List;

/**
 * Register it with ServiceManager under "whetstone.activity" (a test does this through
 * ShadowServiceManager.addBinderService) for the app to reach it. It keeps the callbacks, resource
 * ids, frozen states and transaction commands it is given. What only the system knows (locked
 * packages, per-pid cpu times and states, node contents) is read from the public fields, which
 * start empty; an unknown pid reads 0, null or false.
 */
public class WhetstoneActivityManagerService extends IWhetstoneActivityManager.Stub {
    public final PowerKeeperPolicyService mPolicy = new PowerKeeperPolicyService();
    public final List<IPowerEventCallback> mPowerEventCallbacks = new ArrayList<>();
    public final List<IVideoFpsCallBack> mVideoFpsCallBacks = new ArrayList<>();
    public final List<IDanmakuCallBack> mDanmakuCallBacks = new ArrayList<>();
    public int mResIds;
    public final ArrayMap<Integer, Integer> mUidFrozenStates = new ArrayMap<>();
    public final List<String> mTransactionCommands = new ArrayList<>();
    public final ArrayMap<String, byte[]> mTransactionData = new ArrayMap<>();
    public final List<String> mLockedPackages = new ArrayList<>();
    public final ArrayMap<Integer, Long> mCpuTimes = new ArrayMap<>();
    public final ArrayMap<Integer, int[]> mTimeInStates = new ArrayMap<>();
    public final ArrayMap<Integer, Boolean> mReceiverStates = new ArrayMap<>();
    public final ArrayMap<Integer, Boolean> mExecutingServices = new ArrayMap<>();
    public final ArrayMap<String, String> mSysNodes = new ArrayMap<>();

    @Override
    public IPowerKeeperPolicy getPowerKeeperPolicy() {
        return mPolicy;
    }

    @Override
    public synchronized void registerPowerEventCallback(IPowerEventCallback callback) {
        mPowerEventCallbacks.add(callback);
    }

    @Override
    public synchronized void updateResIds(int resIds) {
        mResIds = resIds;
    }

    @Override
    public synchronized boolean checkIfPackageIsLockedWithUserId(String packageName, int userId) {
        return mLockedPackages.contains(packageName);
    }

    @Override
    public synchronized long getCpuTimeForPid(int pid) {
        Long time = mCpuTimes.get(pid);
        return time != null ? time : 0;
    }

    @Override
    public synchronized int[] getTimeInStateByPid(int pid) {
        return mTimeInStates.get(pid);
    }

    @Override
    public synchronized boolean getProcessReceiverState(int pid) {
        Boolean state = mReceiverStates.get(pid);
        return state != null && state;
    }

    @Override
    public synchronized boolean isProcessExecutingServices(int pid) {
        Boolean state = mExecutingServices.get(pid);
        return state != null && state;
    }

    @Override
    public synchronized void putUidFrozenState(int uid, int state) {
        mUidFrozenStates.put(uid, state);
    }

    /** Records the command; answers the data kept for it ("" is the system record, else a package). */
    @Override
    public synchronized byte[] processTransactionData(String command) {
        mTransactionCommands.add(command);
        if ("clear".equals(command)) {
            mTransactionData.clear();
            return null;
        }
        return mTransactionData.get(command);
    }

    @Override
    public synchronized String readSysNodeInfo(String path) {
        return mSysNodes.get(path);
    }

    @Override
    public synchronized void registVideoFpsCallBack(IVideoFpsCallBack callback) {
        mVideoFpsCallBacks.add(callback);
    }

    @Override
    public synchronized void unRegistVideoFpsCallBack(IVideoFpsCallBack callback) {
        mVideoFpsCallBacks.remove(callback);
    }

    @Override
    public synchronized void registerDanmakuCallBack(IDanmakuCallBack callback) {
        mDanmakuCallBacks.add(callback);
    }

    @Override
    public synchronized void unRegisterDanmakuCallBack(IDanmakuCallBack callback) {
        mDanmakuCallBacks.remove(callback);
    }
}
