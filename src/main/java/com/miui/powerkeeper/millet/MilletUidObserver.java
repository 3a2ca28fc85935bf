/*
 * Watches app uid lifecycle callbacks from the activity manager and keeps per-uid caches for
 * package name, system flag, last process state, last run-in-background op value and auto-start
 * permission. The caches are static, so every instance and the static helpers share them. State
 * changes drive three paths: a top-state uid while the screen is off sends MSG_SCREEN_ON to the
 * handler; with the screen on, a uid dropping to state 5 or lower has its run-in-background op set
 * to false; a uid with no recorded state gets a 60 second delayed check that posts MSG_NEW_PROCESS
 * or calls the frozen controller. The screen flag comes only from setScreenState.
 */
package com.miui.powerkeeper.millet;

import android.app.ActivityManager;
import android.app.AppGlobals;
import android.app.AppOpsManager;
import android.app.IUidObserver;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.utils.PackageUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MilletUidObserver extends IUidObserver.Stub {
    private static String TAG = "UidObserver";
    private static boolean LOG_DEBUG = true;
    /**
     * Static but set by the constructor, so the static helpers that use it (getPkgNameByUid,
     * isHomeUid) need an instance to exist first.
     */
    private static Context mCtx;
    /**
     * One package name per uid, the first one the package manager returns; removePackage deletes
     * entries by name.
     */
    private static SparseArray<String> mUidPkgName = new SparseArray<String>();
    /**
     * Filled only through putIsSystem, which keeps the first value given for each uid.
     */
    public static SparseBooleanArray mUidSystem = new SparseBooleanArray();
    /**
     * Last allow value written per uid by setAppRunInBackGroundOp; onUidGone resets only uids
     * whose last value was true.
     */
    private static SparseBooleanArray mUidRun = new SparseBooleanArray();
    /**
     * Last process state per uid; a missing entry marks a uid not yet seen, which gates the
     * delayed checks in dealNewProcess and onUidIdle.
     */
    private static SparseIntArray mUidState = new SparseIntArray();
    /**
     * Uids that had at least one package passing isAllowAutoStart when getPkgName first resolved
     * them.
     */
    private static Set<Integer> autoStartLs = new HashSet<Integer>();
    /**
     * -1 means not looked up yet; isHomeUid fills it lazily.
     */
    private static int HOME_UID = -1;

    private AppOpsManager mAppOpsManager = null;
    private boolean isScreenOn = false;
    private MilletHandler mH = null;
    private PowerKeeperManager mPowerKeeperManager;

    public MilletUidObserver(Context context, MilletHandler h, PowerKeeperManager m) {
        mCtx = context;
        mH = h;
        mPowerKeeperManager = m;
    }

    /**
     * Acts only for uids with no recorded state, so callers must run it before storing the new
     * state. Screen off: after 60 s it sends MSG_NEW_PROCESS if the state passed in was above 5.
     * Screen on: after 60 s, if the screen is still on, it hands the uid to the frozen controller.
     * The procState tested is the one captured at the call, not the state at the time the delay
     * ends.
     */
    private void dealNewProcess(final int uid, final int procState) {
        if (!isScreenOn && mUidState.indexOfKey(uid) < 0 && mH != null) {
            Log.d(TAG, "dealNewProcess uid=" + uid);
            mH.postDelayed(new Runnable() {
                public void run() {
                    if (procState > 5) {
                        Message msg = Message.obtain();
                        msg.what = MilletHandler.MSG_NEW_PROCESS;
                        msg.arg1 = uid;
                        mH.sendMessage(msg);
                    }
                }
            }, 60000);
        } else if (isScreenOn && mUidState.indexOfKey(uid) < 0 && mH != null) {
            mH.postDelayed(new Runnable() {
                public void run() {
                    if (isScreenOn && mH.getFrozenCtrl() != null) {
                        mH.getFrozenCtrl().takeNewProcess(uid, null);
                    }
                }
            }, 60000);

        }

    }

    /**
     * Builds a new list in ascending uid order; changing it does not touch the cache.
     */
    public static List<String> getAllPackages() {
        int size = mUidPkgName.size();
        List<String> allPkg = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            allPkg.add(mUidPkgName.valueAt(i));
        }
        return allPkg;
    }

    /**
     * Returns the live set itself, so callers see later additions and their changes reach the
     * cache.
     */
    public static Set<Integer> getAutoStartList() {
        return autoStartLs;
    }

    public static boolean getIsSystemApp(int uid) {
        return mUidSystem.get(uid, false);
    }

    /**
     * A cached uid skips the package-manager call and the auto-start check. When several packages
     * share the uid, the first is cached as its name, e.g. {a, b} caches a. Returns null when the
     * uid has no packages or the lookup throws; nothing is cached then, so a later call retries.
     */
    private String getPkgName(int uid) {
        if (mUidPkgName.indexOfKey(uid) < 0) {
            try {
                String[] pkgs = AppGlobals.getPackageManager().getPackagesForUid(uid);
                if (pkgs == null || pkgs.length < 1) {
                    Log.d(TAG, "getPkgName array null uid:" + uid);
                    return null;
                }
                StringBuilder groupPkgs = new StringBuilder();
                groupPkgs.append("uid:" + uid);
                for (int i = 0; i < pkgs.length; i++) {
                    groupPkgs.append(" " + pkgs[i]);
                    // If AppOpsManager can't be obtained, isAllowAutoStart returns true, so the
                    // first package adds the uid. The loop stops at the first allowed package.
                    if (!isAllowAutoStart(pkgs[i], uid)) {
                        continue;
                    }
                    Log.d(TAG, "autoStart name=" + pkgs[i] + " uid=" + uid);
                    autoStartLs.add(uid);
                    break;
                }
                Log.d(TAG, "getPkgName uid=" + uid + " name=" + pkgs[0]);
                mUidPkgName.put(uid, pkgs[0]);
            } catch (Exception e) {
                Log.e(TAG, "getPkgName error:", e);
                return null;
            }
        }
        return mUidPkgName.get(uid);
    }

    /**
     * Cache first, then PackageUtil; only a name longer than 8 characters is stored, and the
     * method returns the cached value, so a shorter result yields null.
     */
    public static String getPkgNameByUid(int uid) {

        if (mUidPkgName.indexOfKey(uid) <= -1) {
            String pkg = PackageUtil.getPackageNameByUid(mCtx, uid);
            if (pkg.length() > 8) {
                mUidPkgName.put(uid, pkg);
            }
        }
        return mUidPkgName.get(uid);
    }

    /**
     * AppOpsManager is fetched once and reused; when it cannot be obtained the check allows by
     * default.
     */
    private boolean isAllowAutoStart(String pkgName, int uid) {
        if (mAppOpsManager == null) {
            mAppOpsManager = mCtx.getSystemService(AppOpsManager.class);
        }
        if (mAppOpsManager == null) {
            return true;
        }
        // 10008: auto-start app op
        return mAppOpsManager.checkOpNoThrow(10008, uid, pkgName)
                == AppOpsManager.MODE_ALLOWED;
    }

    public static boolean isHomeUid(int uid) {
        if (HOME_UID == -1) {
            // Looked up once and kept in the static field for later calls.
            HOME_UID = PackageUtil.getUidByPackageName(mCtx, "com.miui.home");
        }
        return uid == HOME_UID ? true : false;
    }

    /**
     * Only the first uid whose cached name equals pkgName is dropped from the name cache; that uid
     * is then removed from the system, run and state maps.
     */
    public static void removePackage(String pkgName) {
        int key = -1;
        for (int i = 0; i < mUidPkgName.size(); i++) {
            if (pkgName.equals(mUidPkgName.valueAt(i))) {
                key = mUidPkgName.keyAt(i);
                mUidPkgName.delete(key);
                break;
            }
        }
        mUidSystem.delete(key);
        mUidRun.delete(key);
        mUidState.delete(key);
    }

    @Override
    public void onUidActive(int uid) {
        if (LOG_DEBUG) {
            Log.d(TAG, "onUidActive entry uid = " + uid);
        }
        // Only uids inside the Process application range are tracked; others return early.
        if (uid < Process.FIRST_APPLICATION_UID || uid > Process.LAST_APPLICATION_UID) {
            return;
        }
        // Resolving the name here also fills the auto-start set the first time this uid is seen.
        String name = getPkgName(uid);
        if (name == null) {
            return;
        }
        if (!mUidSystem.get(uid, false)) {
            Log.i(TAG, "onUidActive uid:" + uid + " name:" + mUidPkgName.get(uid) +
                    " isScreenOn=" + isScreenOn);
        }
    }

    @Override
    public void onUidCachedChanged(int uid, boolean cached) {

    }

    @Override
    public void onUidProcAdjChanged(int uid, int adj) {
    }

    @Override
    public void onUidGone(int uid, boolean disabled) {
        Log.d(TAG, "onUidGone entry uid = " + uid);
        if (uid < Process.FIRST_APPLICATION_UID || uid > Process.LAST_APPLICATION_UID) {
            return;
        }
        // Turns the op off only if it was last set to true; deleting the state afterwards makes
        // the next callback treat the uid as new.
        if (mUidRun.indexOfKey(uid) >= 0 && mUidRun.get(uid) == true) {
            setAppRunInBackGroundOp(uid, false);
        }
        mUidState.delete(uid);
    }

    @Override
    public void onUidIdle(final int uid, boolean disabled) {
        if (uid < Process.FIRST_APPLICATION_UID || uid > Process.LAST_APPLICATION_UID) {
            return;
        }

        // The placeholder 100 marks the uid as seen and is above 5, so the delayed check fires
        // unless a state change within the 60 s stores 5 or lower. It also keeps a second idle
        // call or dealNewProcess from scheduling again.
        if (mUidState.indexOfKey(uid) < 0 && mH != null) {
            mUidState.put(uid, 100);
            mH.postDelayed(new Runnable() {
                public void run() {

                    if (mUidState.indexOfKey(uid) >= 0 &&
                            mUidState.get(uid, 100) > 5) {
                        Log.d(TAG, "onUidIdle uid=" + uid + " uidstate="
                                + mUidState.get(uid, -1));
                        Message msg = Message.obtain();
                        msg.what = MilletHandler.MSG_NEW_PROCESS;
                        msg.arg1 = uid;
                        // Screen off goes through the handler message; screen on calls the frozen
                        // controller directly.
                        if (!isScreenOn) {
                            mH.sendMessage(msg);
                        } else if (mH.getFrozenCtrl() != null) {
                            mH.getFrozenCtrl().takeNewProcess(uid, null);
                        }
                    }

                }
            }, 60000);
        }

    }


    public void onUidStateChanged(final int uid, final int procState, long procStateSeq) {
        if (LOG_DEBUG) {
            Log.d(TAG, "onUidStateChanged entry uid = " + uid + " procState=" + procState);
        }
        // Checked before the uid range test, so a top-state system uid also triggers MSG_SCREEN_ON
        // while isScreenOn is false.
        if (procState == ActivityManager.PROCESS_STATE_TOP && mH != null) {
            if (!isScreenOn) {
                Message msg = Message.obtain();
                msg.what = MilletHandler.MSG_SCREEN_ON;
                mH.sendMessage(msg);
            }
        }

        if (uid < Process.FIRST_APPLICATION_UID || uid > Process.LAST_APPLICATION_UID) {
            return;
        }

        // With the screen on, a uid moving to state 5 or lower from no recorded state or from
        // above 5 has its op set to false; getPkgName also caches its name here. E.g. stored 100
        // then 2 triggers it; stored 3 then 2 does not.
        if (isScreenOn && procState <= 5
                && getPkgName(uid) != null) {
            if (mUidState.indexOfKey(uid) < 0 ||
                    (mUidState.indexOfKey(uid) >= 0 &&
                            mUidState.get(uid, 100)
                                    > 5)) {
                setAppRunInBackGroundOp(uid, false);
            }

        }

        // dealNewProcess tests for a missing entry, so it must run before the put.
        dealNewProcess(uid, procState);
        mUidState.put(uid, procState);

    }

    /**
     * Runs the same steps as the three-argument overload; capability is not used.
     */
    @Override
    public void onUidStateChanged(final int uid, final int procState, long procStateSeq,
            int capability) {
        if (LOG_DEBUG) {
            Log.d(TAG, "onUidStateChanged entry uid = " + uid + " procState=" + procState);
        }
        if (procState == ActivityManager.PROCESS_STATE_TOP && mH != null) {
            if (!isScreenOn) {
                Message msg = Message.obtain();
                msg.what = MilletHandler.MSG_SCREEN_ON;
                mH.sendMessage(msg);
            }
        }

        if (uid < Process.FIRST_APPLICATION_UID || uid > Process.LAST_APPLICATION_UID) {
            return;
        }

        if (isScreenOn && procState <= 5
                && getPkgName(uid) != null) {
            if (mUidState.indexOfKey(uid) < 0 ||
                    (mUidState.indexOfKey(uid) >= 0 &&
                            mUidState.get(uid, 100)
                                    > 5)) {
                setAppRunInBackGroundOp(uid, false);
            }
        }
        dealNewProcess(uid, procState);
        mUidState.put(uid, procState);

    }


    /**
     * Only the first call per uid stores the flag and resolves the package name; later calls
     * change nothing.
     */
    public void putIsSystem(int uid, boolean isSystem) {
        if (mUidSystem.indexOfKey(uid) < 0) {
            mUidSystem.put(uid, isSystem);
            getPkgName(uid);
        }
    }

    /**
     * Returns early without recording anything when no AppOpsManager or package name can be found.
     * On Android P and newer, the op is set through the PowerKeeperManager's op manager for every
     * package of a shared uid, or for the cached name when the uid has one package. Below P only
     * the log line runs.
     */
    public void setAppRunInBackGroundOp(int uid, boolean allow) {
        if (uid < Process.FIRST_APPLICATION_UID || uid > Process.LAST_APPLICATION_UID) {
            return;
        }
        if (mAppOpsManager == null) {
            try {
                mAppOpsManager = mCtx.getSystemService(AppOpsManager.class);
            } catch (Exception e) {
                Log.e(TAG, "get AppOpsManager error", e);
                return;
            }
            if (mAppOpsManager == null) {
                Log.w(TAG, "can't get AppOpsManager");
                return;
            }
        }
        if (mUidPkgName.get(uid) == null && getPkgName(uid) == null) {
            Log.d(TAG, "setApp uid=" + uid + " pkgName=" + mUidPkgName.get(uid));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            try {
                String[] pkgs = AppGlobals.getPackageManager().getPackagesForUid(uid);
                if (pkgs != null) {
                    if (pkgs.length > 1) {
                        for (String pkgName : pkgs) {
                            mPowerKeeperManager.getOpRunInBackgroundManager().setOp(TAG, uid,
                                    pkgName, allow);
                        }
                    } else if (pkgs.length == 1) {
                        mPowerKeeperManager.getOpRunInBackgroundManager().setOp(TAG, uid,
                                mUidPkgName.get(uid), allow);
                    }
                }
                // Recorded even when pkgs is null, since the put sits outside that check.
                mUidRun.put(uid, allow);
            } catch (Exception e) {
                Log.d(TAG, "getPackagesForUid error uid=" + uid);
            }

        }
        Log.d(TAG, "setAppRun uid=" + uid + " mode=" + (allow ? 1 : 0));
    }

    /**
     * The only writer of isScreenOn; the callbacks read it but never update it, so the owner must
     * call this on each screen change.
     */
    public void setScreenState(boolean isScreen) {
        isScreenOn = isScreen;
    }

}
