/*
 * Sets the background-run app op for each uid from idle requests made by named callers. Each
 * caller name keeps its own uid-to-idle flags. A uid counts as idle when any caller marks it idle,
 * and then the op is set to MODE_IGNORED; otherwise it is set to MODE_ALLOWED. Feature flags per
 * name are combined the same way into mBkGroundIdleControlFlg. The public setters post their work
 * to a handler and run it under mLock, and dump reads under the same lock.
 */
package com.miui.powerkeeper;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.SparseBooleanArray;

import com.android.internal.util.IndentingPrintWriter;
import com.google.android.collect.Maps;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;

public class OpRunInBackgroundManager {
    private static final String TAG = "OpRunInBackgroundManager";
    /**
     * This op code goes straight to AppOpsManager.setMode and noteOpNoThrow.
     */
    private static final int OP_RUN_ANY_IN_BACKGROUND = 70;
    private static final boolean IDLE = true;

    private final Object mLock = new Object();
    /**
     * Caller name to a per-uid map of idle requests.
     */
    private final Map<String,SparseBooleanArray> mUserStatMap = Maps.newHashMap();
    private final Map<String,Boolean> mUserFeatureMap = Maps.newHashMap();
    /**
     * Last combined idle result per uid, kept for dump.
     */
    private final SparseBooleanArray mUidStat =new SparseBooleanArray();
    /**
     * True when any feature entry is enabled; the shown code reads it only in dump.
     */
    private boolean mBkGroundIdleControlFlg = false;
    private AppOpsManager mAppOpsManager = null;
    /**
     * Every state change runs on this looper's thread, in the order it was posted.
     */
    private Handler mHandler = new Handler(PowerKeeperManager.getThread().getLooper());

    public OpRunInBackgroundManager(Context ctx,PowerKeeperManager pkMgr){
        mAppOpsManager = (AppOpsManager)ctx.getSystemService(Context.APP_OPS_SERVICE);
    }

    /**
     * Combines all callers with OR. For example, if caller A marks uid 1000 idle and caller B
     * marks it not idle, the result is idle and the op becomes MODE_IGNORED. Once A clears its
     * flag, the result becomes MODE_ALLOWED.
     */
    private void computeUidState(int uid,String pkgName) {
       boolean stat = !IDLE;
       Iterator iterator = mUserStatMap.entrySet().iterator();
       while(iterator.hasNext()) {
           Map.Entry<String,SparseBooleanArray> entry = (Map.Entry<String, SparseBooleanArray>) iterator.next();
           SparseBooleanArray arry = entry.getValue();
           if((arry != null) && (true == arry.get(uid,false))) {
               stat = IDLE;
               break;
           }
       }
       mUidStat.put(uid, stat);
       changeRunAnyInBackGroundOp(uid,pkgName,stat);
    }
    /**
     * An empty map, or one holding only false or null values, leaves the flag false.
     */
    private void computeFeatureStatus() {
        boolean stat = !IDLE;
        Iterator iterator = mUserFeatureMap.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String,Boolean> entry = (Map.Entry<String, Boolean>) iterator.next();
            Boolean value = entry.getValue();
            if((value != null) && (IDLE == value.booleanValue())) {
                stat = IDLE;
                break;
            }
        }
        mBkGroundIdleControlFlg = stat;
    }
    private void changeRunAnyInBackGroundOp(int uid,String pkgName,boolean isIdle) {
        // Below SDK 28, mUidStat is still updated, but the op is left unchanged.
        if(Build.VERSION.SDK_INT >= 28) {
            int mode = isIdle ? AppOpsManager.MODE_IGNORED : AppOpsManager.MODE_ALLOWED;
            mAppOpsManager.setMode(OP_RUN_ANY_IN_BACKGROUND,uid,pkgName,mode);
        }
    }
    public boolean checkRunAnyInBackGroundIsAllowed(int uid,String pkgName) {
        // noteOpNoThrow also records the op use. Any result other than MODE_ALLOWED, such as
        // MODE_IGNORED or MODE_ERRORED, makes this return true.
        if(mAppOpsManager.noteOpNoThrow(OP_RUN_ANY_IN_BACKGROUND, uid, pkgName) != AppOpsManager.MODE_ALLOWED) {
            return true;
        } else {
            return false;
        }
    }
    private void setOpInternal(String name,int uid,String pkgName,boolean idle) {
        // For a known name, the first entry whose key matches ignoring case is updated; entries
        // with a null array are skipped and the search goes on.
        if(mUserStatMap.containsKey(name)) {
            Iterator iterator = mUserStatMap.entrySet().iterator();
            while(true) {
                // No entry could be updated, so the uid state stays as it was
                if(!iterator.hasNext()) {
                    return;
                }
                Map.Entry<String,SparseBooleanArray> entry = (Map.Entry<String,SparseBooleanArray>)iterator.next();
                String key = entry.getKey();
                if(key.equalsIgnoreCase(name)) {
                    SparseBooleanArray array = entry.getValue();
                    if(null != array) {
                       array.put(uid,idle);
                            break;
                    }
                }
            }
        }else {
            // The first request from a name creates that name's map with this single uid.
            SparseBooleanArray array = new SparseBooleanArray();
            array.put(uid,idle);
            mUserStatMap.put(name,array);
        }
        // Recomputes from every caller rather than only this one, so the op always shows the
        // combined result.
        computeUidState(uid,pkgName);
    }
    private void setOpFeatureInternal(String name,boolean enable) {
        // A later call with the same name replaces the earlier value.
        mUserFeatureMap.put(name,enable);
        computeFeatureStatus();
    }
    public void setOp(final String name,final int uid,final String pkgName,final boolean idle) {
        // Returns before the change is applied, so a check made right after may still see the old
        // op mode.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    setOpInternal(name,uid,pkgName,idle);
                }
            }
        });
    }
    public void setOpFeature(final String name,final boolean enbale) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mLock) {
                    setOpFeatureInternal(name,enbale);
                }
            }
        });
    }
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        synchronized(mLock) {
            IndentingPrintWriter ipw = new IndentingPrintWriter(pw, "  ");
            ipw.println("#######dump OpRunInBackgroundManager#######");
            ipw.println("#######feature config state#######");
            for(Map.Entry<String, Boolean> entry:mUserFeatureMap.entrySet()) {
                String key = entry.getKey();
                Boolean value = entry.getValue();
                if((key != null) && (value != null)) {
                    ipw.println("    name  :  " + key + "    status:  " + value);
                }
            }
            ipw.println("#######feature actual state####### " + mBkGroundIdleControlFlg);
            ipw.println("#######config state#######");
            for(Map.Entry<String, SparseBooleanArray> entry:mUserStatMap.entrySet()) {
                String key = entry.getKey();
                SparseBooleanArray value = entry.getValue();
                if((key != null) && (value != null)) {
                    ipw.println("    name    " + key);
                    // Only uids marked idle are printed; false entries are left out.
                    for(int i = 0;i < value.size();i++) {
                        if(true == value.valueAt(i)) {
                            ipw.println("    uid : " + value.keyAt(i) + " true");
                        }
                    }
                }
            }
            ipw.println("#######actual state#######");
            for(int i =0;i < mUidStat.size();i++) {
                if(true == mUidStat.valueAt(i)) {
                    ipw.println("    uid : " + mUidStat.keyAt(i) + " true");
                }
            }
        }
    }


}
