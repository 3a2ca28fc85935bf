/*
 * Tracks, per calling component and per uid, which wakelock tags should be blocked, merges those
 * requests across components, and pushes the per-uid result to the policy reached through the
 * "whetstone.activity" system service. A binder call to LocalService.setWakelockBlock posts a
 * LocalRunnable to a background handler thread. The runnable takes mLock and calls
 * updateWakelockInfoLocked, which edits the component's WakelockInfo and then recomputes that uid
 * with updateRuleForUidLocked. mEnableUidTags mirrors what has already been pushed, so only
 * differences are sent. In both maps, a null value for a uid means every tag is blocked.
 */
package com.miui.powerkeeper;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;
import android.util.SparseArray;

import com.android.internal.util.IndentingPrintWriter;
import com.google.android.collect.Maps;
import com.google.android.collect.Sets;
import com.miui.whetstone.server.IWhetstoneActivityManager;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * 会接收其他进程调用接口IWakelockManager后所发出的消息
 * 根据发送过来的应用组件信息和Uid，统计所有的wakelock block信息
 * 并根据其他进程发出wakelock block，unblock的请求，通过ws进程设置PMS中的对应数据结构
 *
 */
public class WakelockManagerService extends Service {
    static final String TAG = WakelockManagerService.class.getSimpleName();
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;

    //上下文
    private Context mContext;
    //持有一些服务用于处理数据
    private LocalService mLocalService;
    //所有已经收到设置wakelock block信息的组件都保存在这里
    private final Map mUserWakelockMap = Maps.newHashMap();
    //记录当前被wakelock block的uid
    private final SparseArray mEnableUidTags = new SparseArray();

    //负责app和服务之间的messge通信
    Handler mHandler;
    //互斥
    final Object mLock = new Object();

    @Override
    public IBinder onBind(Intent intent) {
        // mLocalService is created in onCreate, which the framework calls before any onBind.
        return mLocalService.asBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLocalService = new LocalService(this);
        // Updates and the IPC calls they trigger run on this background-priority thread rather
        // than on the main thread.
        HandlerThread handlerThread = new HandlerThread(TAG, Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        final Looper looper = handlerThread.getLooper();
        //创建一个Callback，并创建一个负责与app接收消息的handler
        Handler.Callback callBack = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Posted Runnables such as LocalRunnable bypass this callback entirely. Returning
                // false passes any plain message on to the base Handler.
                return false;
            }
        };
        mHandler = new Handler(looper, callBack);
    }

    @Override
    public void onDestroy() {
        mLocalService = null;
        // Pending updates are discarded before the looper quits, so no queued request runs after
        // destruction.
        mHandler.removeCallbacksAndMessages(null);
        mHandler.getLooper().quitSafely();
        mHandler = null;
        super.onDestroy();
    }

    @Override
    public void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        // This first prints the merged per-uid state from mEnableUidTags, then each component's
        // own requests. With no argument it prints all components; with one argument it prints
        // only those whose class name matches args[0], ignoring case.
        synchronized (mLock){
            IndentingPrintWriter pw = new IndentingPrintWriter(writer, "  ");
            pw.println("Enable Uid Wakelock Block Array");
            pw.increaseIndent();
            for(int i=0; i<mEnableUidTags.size(); i++){
                int uid = mEnableUidTags.keyAt(i);
                Set set = (Set) mEnableUidTags.valueAt(i);
                pw.print("uid: " + uid);
                if(set == null){
                    pw.print(", all tags blocked");
                }else {
                    pw.print(", tag:");
                    Iterator ite = set.iterator();
                    while(ite.hasNext()){
                        pw.print(" " + (String)ite.next());
                    }
                }
                pw.println();
            }
            pw.decreaseIndent();

            if(args.length == 0){
                Iterator it = mUserWakelockMap.keySet().iterator();
                while(it.hasNext()){
                    ComponentName name = (ComponentName) it.next();
                    WakelockInfo wakelockInfo = (WakelockInfo) mUserWakelockMap.get(name);
                    wakelockInfo.dump(fd, writer, args);
                }
            }else if(args.length == 1){
                Iterator it = mUserWakelockMap.keySet().iterator();
                while(it.hasNext()){
                    ComponentName name = (ComponentName) it.next();
                    if(name.getClassName().equalsIgnoreCase(args[0])){
                        WakelockInfo wakelockInfo = (WakelockInfo) mUserWakelockMap.get(name);
                        wakelockInfo.dump(fd, writer, args);
                    }
                }
            }
        }
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

    /**
     * Sends one change to the policy, where a null tag addresses the whole uid. If the service is
     * missing, the change is logged and dropped; a RemoteException is logged rather than thrown.
     */
    private void updateWakelockBlockedForUidLocked(int uid, String tag, boolean isBlocked) {
        try{
            IWhetstoneActivityManager ws = IWhetstoneActivityManager.Stub
                    .asInterface(ServiceManager.getService("whetstone.activity"));
            if(ws == null) {
                Log.d(TAG, "ws is null");
                return;
            }
            ws.getPowerKeeperPolicy().updateWakelockBlockedUid(uid, tag, isBlocked);
            Log.d(TAG, "updateWakelockBlockedUid, uid = " + uid + ", tag = " + tag + ", isBlocked = " + isBlocked);
        }catch (RemoteException ex){
            Log.e(TAG, "IWhetstoneActivityManager work abnormal");
        }
    }

    //根据当前维护的所有application的所有wakelock block信息进行筛查，重新设置每个uid的block tag
    private void updateRuleForUidLocked(int uid){
        // Example: component A blocks tags {a, b} for uid 10050 and component B blocks {b, c}, so
        // tagTotal becomes {a, b, c}. If B instead blocks the whole uid, tagTotal becomes null and
        // the loop stops there.
        boolean hasUidBlocked = false;
        Set tagTotal = Sets.newHashSet();
        //遍历所有的应用，找出是否有针对指定uid的block，如果有，则会汇总所有的tag
        Iterator it = mUserWakelockMap.values().iterator();
        while(it.hasNext()){
            WakelockInfo wakelockInfo = (WakelockInfo) it.next();
            if(wakelockInfo.isUidBlocked(uid)){
                hasUidBlocked = true;
                Set set = wakelockInfo.getUidBlockTags(uid);
                //如果某应用拥有block整个uid，那么直接退出，所有的uid将重置为block all
                //所以，一旦出现block uid为null的情况，tagTotal将置为null，表示整个都应该被block
                if(set == null){
                    tagTotal = null;
                    break;
                }else {
                    //否则就将这个set添加到总的set中，留待后用
                    tagTotal.addAll(set);
                }
            }
        }
        // The merged result is compared with the record in mEnableUidTags, and only the
        // differences are sent to the policy.
        if(hasUidBlocked){
            //检测到有uid曾经被block
            if(tagTotal == null){
                //block all
                if(mEnableUidTags.indexOfKey(uid) >= 0){
                    Set oldSet = (Set) mEnableUidTags.get(uid);
                    // A null oldSet means the uid is already pushed as block-all, so nothing is
                    // sent again.
                    if(oldSet != null){
                        //之前并不是block all
                        mEnableUidTags.put(uid, null);
                        updateWakelockBlockedForUidLocked(uid, null, true);
                    }
                }else {
                    //之前并没有被block，直接设置成block all
                    mEnableUidTags.put(uid, null);
                    updateWakelockBlockedForUidLocked(uid, null, true);
                }
            }else {
                //如果之前已经存在于表中
                if(mEnableUidTags.indexOfKey(uid) >= 0){
                    Set oldSet = (Set) mEnableUidTags.get(uid);
                    if(oldSet != null){
                        //移除掉多余的即将被取消block的tag
                        if(!tagTotal.containsAll(oldSet)){
                            // Example: oldSet {a, d} with tagTotal {a, b, c} gives removeSet {d},
                            // which is unblocked. Then b and c are added and blocked one at a
                            // time, leaving oldSet as {a, b, c}.
                            Set removeSet = Sets.newHashSet();
                            Iterator it_old = oldSet.iterator();
                            while(it_old.hasNext()){
                                String tag_old = (String) it_old.next();
                                if(!tagTotal.contains(tag_old)){
                                    removeSet.add(tag_old);
                                }
                            }

                            // oldSet is the very set stored in mEnableUidTags, so editing it in
                            // place updates the record without another put.
                            oldSet.removeAll(removeSet);
                            //去掉被移除uid-wakelock tag的block
                            Iterator rm_it = removeSet.iterator();
                            while(rm_it.hasNext()){
                                updateWakelockBlockedForUidLocked(uid, (String)rm_it.next(), false);
                            }
                        }
                        //添加需要block的tag
                        if(!oldSet.containsAll(tagTotal)){
                            Iterator it_total = tagTotal.iterator();
                            while(it_total.hasNext()){
                                String tag_total = (String) it_total.next();
                                if(!oldSet.contains(tag_total)){
                                    oldSet.add(tag_total);
                                    updateWakelockBlockedForUidLocked(uid, tag_total, true);
                                }
                            }
                        }

                    }else {
                        //之前是block all所以应该把之前uid的block去掉
                        updateWakelockBlockedForUidLocked(uid, null, false);
                        // The whole-uid block was lifted just above. The merged set is then
                        // stored, and each of its tags is blocked separately.
                        mEnableUidTags.put(uid, tagTotal);
                        Iterator it_total = tagTotal.iterator();
                        while (it_total.hasNext()) {
                            String tag_total = (String) it_total.next();
                            updateWakelockBlockedForUidLocked(uid, tag_total, true);
                        }
                    }
                }else {
                    // This is the first block recorded for this uid, so the merged set is stored
                    // as the record and each of its tags is pushed as blocked.
                    mEnableUidTags.put(uid, tagTotal);
                    Iterator it_total = tagTotal.iterator();
                    while (it_total.hasNext()) {
                        String tag_total = (String) it_total.next();
                        updateWakelockBlockedForUidLocked(uid, tag_total, true);
                    }
                }
            }
        }else {
            //说明没有出现过uid被block的情况
            if(mEnableUidTags.indexOfKey(uid) >= 0){
                // No component blocks this uid any more, so the record is dropped and the whole
                // uid is unblocked in a single call.
                mEnableUidTags.remove(uid);
                updateWakelockBlockedForUidLocked(uid, null, false);
            }
        }
    }

    //Service接收到其他进程请求之后的处理函数
    final void updateWakelockInfoLocked(boolean enable, ComponentName user, int uid, List tagList){
        Log.d(TAG, "updateWakelockInfoLocked, Component " + user.toString() +
                ", uid = " + uid +", enable = " + enable + ", tagList = " + tagList );

        // The caller must hold mLock. An unblock from a component with no record changes nothing
        // here, yet the uid is still recomputed below.
        WakelockInfo wakelockInfo = (WakelockInfo) mUserWakelockMap.get(user);
        if(enable){
            if(wakelockInfo == null){
                wakelockInfo = new WakelockInfo(this, user);
                mUserWakelockMap.put(user, wakelockInfo);
            }
            wakelockInfo.set(true, uid, tagList);
        }else {
            if(wakelockInfo != null){
                wakelockInfo.set(false, uid, tagList);
            }
        }
        // Only this uid is recomputed, because a request carries a single uid and edits only that
        // uid's entry.
        updateRuleForUidLocked(uid);
    }

    //由LocalService来调用
    static final class LocalRunnable implements Runnable {
        final WakelockManagerService service;
        private boolean enable = false;
        private ComponentName user;
        private int uid = -1;
        private List tagList;
        public LocalRunnable(WakelockManagerService wakelockmanager, boolean _enable, ComponentName _user,
                             int _uid, List _tagList) {
            service =wakelockmanager;
            user = null;
            uid = -1;
            enable = _enable;
            user = _user;
            uid = _uid;
            tagList = _tagList;
        }
        public void run() {
            // Requests with no component or with uid -1 are dropped; -1 is also the field's
            // initial value.
            if(user == null || uid == -1) return;
            synchronized (service.mLock) {
                service.updateWakelockInfoLocked(enable, user, uid, tagList);
            }
        }
    }

    public static final class LocalService extends IWakelockManager.Stub {
        final WakelockManagerService service;
        public LocalService(WakelockManagerService wakelockmanager) {
            service = wakelockmanager;
        }
        @Override
        public void setWakelockBlock(boolean enable, ComponentName user, int uid, List tagList){
            // This returns to the binder caller at once. The update is applied later on the
            // handler thread.
            service.mHandler.post(new LocalRunnable(service, enable, user, uid, tagList));
        }
    }

    //负责管理每个组件所有的wakelock block信息
    static class WakelockInfo{
        final WakelockManagerService service;
        ComponentName user;
        /**
         * This maps a uid to the Set of tags this component blocks, or to null when it blocks the
         * whole uid. A uid with nothing blocked has no key.
         */
        SparseArray uidEnableArray;

        public WakelockInfo(WakelockManagerService _service, ComponentName _user){
            service = _service;
            user = _user;
            uidEnableArray = new SparseArray();
        }

        /**
         * Example with uid 10050 holding {a, b}: blocking [c] gives {a, b, c}, and blocking with a
         * null or empty list turns the entry into null (all tags). Starting again from {a, b},
         * unblocking [a] gives {b}, and then unblocking [b] empties the set, so the uid is
         * removed.
         */
        public void set(boolean enable, int uid, List tagList){
            if(uidEnableArray.indexOfKey(uid) >= 0){
                //发现该组件的这个uid之前已经被设置过
                Set set = (Set) uidEnableArray.get(uid);
                if(enable){
                    //该请求为block
                    if((tagList == null || tagList.size() == 0) && set != null){
                        //所以该uid应该所有的tag都不应该运行
                        uidEnableArray.put(uid, null);
                    }else {
                        //如果之前是block全部，那么之前设定的block具体情况应该为什么也不用管，因为全部都要block了
                        //or如果想block所有tag中的某一个
                        if(set != null){
                            Iterator it = tagList.iterator();
                            while(it.hasNext()){
                                String tag = (String) it.next();
                                if(!set.contains(tag)){
                                    set.add(tag);
                                }
                            }
                        }else{
                            // Tags requested while the uid is block-all are not remembered. A
                            // later unblock with an empty list clears the uid completely.
                            Log.w(TAG, "uid: " + uid + " is already all blocked");
                        }

                    }
                }else {
                    if(tagList == null || tagList.size() == 0){
                        //应该取消之前block的uid信息就行
                        uidEnableArray.remove(uid);
                    }else {
                        //该请求为unblock某个或者多个的tag
                        if(set != null){
                            Iterator it = tagList.iterator();
                            while(it.hasNext()){
                                String tag = (String) it.next();
                                //从原set中取消对应的tag的block
                                if(set.contains(tag)){
                                    set.remove(tag);
                                }
                            }
                            //如果发现该uid对应的set已经为空，则说明应该将这个uid从map中移除
                            if (set.size() == 0) {
                                uidEnableArray.remove(uid);
                            }
                        }else{
                            // Per-tag unblocking of a block-all uid is refused; only a null or
                            // empty list lifts the block.
                            Log.w(TAG, "cannot unblock uid: " + uid + " wakelock" +
                                    " since it is all blocked");
                        }
                    }
                }
            }else {
                if(enable){
                    if(tagList == null || tagList.size() == 0){
                        // A null or empty list on the first block stores null, meaning every tag
                        // is blocked.
                        uidEnableArray.put(uid, null);
                    }else {
                        Set enableSet = Sets.newHashSet();
                        enableSet.addAll(tagList);
                        uidEnableArray.put(uid, enableSet);
                    }
                }else {
                    // Unblocking a uid this component never blocked only logs a warning.
                    Log.w(TAG, "uid: " + uid + " is unblock state");
                }
            }
        }

        /**
         * The presence of the key, not its value, marks a block, because a null value means
         * block-all.
         */
        public boolean isUidBlocked(int uid) {
            if(uidEnableArray.indexOfKey(uid) >= 0){
                //如果有对指定uid的block信息
                return true;
            }
            return false;
        }

        /**
         * This returns null both for block-all and for an absent uid. Callers must check
         * isUidBlocked first to tell the two apart, as updateRuleForUidLocked does.
         */
        public Set getUidBlockTags(int uid){
            Set set = null;
            if(uidEnableArray.indexOfKey(uid) >= 0){
                set = (Set) uidEnableArray.get(uid);
            }
            return set;
        }

        /**
         * Prints one line per uid, in the same format the service uses for its merged table.
         */
        public void dump(FileDescriptor fd, PrintWriter writer, String[] args){
            IndentingPrintWriter pw = new IndentingPrintWriter(writer, "  ");
            pw.println("Component " + user.toString() + " Enable Uid Wakelock Block Array");
            pw.increaseIndent();
            for(int i=0; i<uidEnableArray.size(); i++){
                int uid = uidEnableArray.keyAt(i);
                Set set = (Set) uidEnableArray.valueAt(i);
                pw.print("uid: " + uid);
                if(set == null){
                    pw.print(", all tags blocked");
                }else {
                    pw.print(", tag:");
                    Iterator ite = set.iterator();
                    while(ite.hasNext()){
                        pw.print(" " + (String)ite.next());
                    }
                }
                pw.println();
            }
            pw.decreaseIndent();
        }
    }
}
