/*
 * Decides when app uids are thawed and refrozen on one Looper, based on events from native and
 * system sources such as binder calls, binder-state replies, signals, ordered broadcasts, key
 * events, geo and bluetooth events. handleMessage dispatches each message to a deal* method. Most
 * paths end in thawedAndDelay, which thaws through FreezeBinder now and schedules a refreeze
 * later. frozen filters out top and scenario-protected uids and records leftover failures in
 * failedFrozenList, which MSG_REPEAT_TRY retries. Newly frozen uids are queued in queryList, where
 * one MSG_QUERY at a time asks native code for binder state; a MSG_BINDER_ST reply or a 20-second
 * MSG_QUERY_TIMEOUT moves the queue on.
 */
package com.miui.powerkeeper.millet.bright;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.UserHandle;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.SparseLongArray;

import com.miui.powerkeeper.controller.FrozenAppController;
import com.miui.powerkeeper.millet.FreezeBinder;
import com.miui.powerkeeper.millet.MilletHandler;
import com.miui.powerkeeper.millet.MilletPolicy;
import com.miui.powerkeeper.millet.MilletUidObserver;
import com.miui.powerkeeper.millet.MilletUtils;
import com.miui.powerkeeper.utils.PackageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import miui.process.ForegroundInfo;

public class MilletBrightHandler extends Handler {
    private String TAG = "MilletBrightHandler";
    private boolean DEBUG = Log.isLoggable("MilletBrightHandler", Log.DEBUG) || Build.IS_DEBUGGABLE;
    /**
     * Starts true and is never reassigned in this class. When VERSION_TWO is false, the key-code
     * path, the broadcast path and delayed refreezes return early if it is false.
     */
    private boolean isAlreadyScreenOn = true;

    public static final int MSG_ADD_FROZENLIST = 1;
    public static final int MSG_SCREEN_ON = 2;
    public static final int MSG_SCREEN_OFF = 3;

    public static final int MSG_QUERY = 4;
    public static final int MSG_BINDER_ST = 5;
    public static final int MSG_BINDER = 6;
    public static final int MSG_SIG = 7;
    public static final int MSG_PKG = 8;
    public static final int MSG_STATE_INFO = 9;
    public static final int MSG_RESET_DATA = 10;
    public static final int MSG_SET_PKG_DATA = 11;
    public static final int MSG_PKG_DELAY_THAWED = 12;

    public static final int MSG_QUERYLIST_ADD = 13;
    public static final int MSG_QUERY_TIMEOUT = 14;
    public static final int MSG_NEW_PROCESS = 15;
    public static final int MSG_BATTEY = 16;

    public static final int MSG_THAW_OTHER = 18;
    public static final int MSG_SYNC = 19;
    public static final int MSG_KEYCODE = 20;
    public static final int MSG_CTS = 21;
    public static final int MSG_ORDER_BROADCAST = 22;
    public static final int MSG_BLUETOOTH = 23;
    public static final int MSG_GEO_EVENT = 24;
    public static final int MSG_FREEZE_CONDITION = 25;
    public static final int MSG_FREEZE_AVAILABLE_STATE = 26;
    public static final int MSG_PKG_EXISTENT_CHANGED = 27;
    public static final int MSG_FREEZE_ENABLE_STATE = 28;
    public static final int MSG_ACTIVITY_START_EVENT = 29;
    public static final int MSG_FOREGROUND_CHANGE = 30;
    public static final int MSG_REPEAT_TRY = 30;

    public static final int EVENT_NOT_VIDEO = 100;


    private static final String BINDER_REASON = "receiver binder";

    private int queryTimeoutCnt = 0;

    /**
     * Uids waiting for a native binder-state query. Only the first entry is queried at a time. An
     * entry is removed when its reply arrives, and the whole set is cleared on a timeout or reset.
     */
    private Set<Integer> queryList = new HashSet<>();
    /**
     * Uids this handler froze: added in freezeLater, removed when thawed, cleared in restoreRes.
     */
    private Set<Integer> frozenList = new HashSet<>();
    /**
     * Uids whose frozen state has been reported once to mPolicy.dealPacket, or that were set
     * through MSG_SET_PKG_DATA. MSG_PKG thaws only uids found in this set.
     */
    private Set<Integer> pkgReportList = new HashSet<>();
    /**
     * Uids that still have processes but did not get frozen. Each frozen call merges this set into
     * its request, and MSG_REPEAT_TRY retries it every BINDER_DELAYED_TIME while it is non-empty.
     */
    private Set<Integer> failedFrozenList = new HashSet<>();
    private MilletPolicy mPolicy = null;
    private Context mCtx = null;

    /**
     * Base delay in milliseconds. It is used for refreezes and retries, and it is multiplied by
     * the busy count or the timeout count.
     */
    private static final int BINDER_DELAYED_TIME = 5000;
    private boolean enabled = false;
    private boolean isAvailable = false;

    private FrozenAppController mFrzCtrl = null;
    /**
     * Counts consecutive busy binder-state replies for each uid. Each busy reply thaws the uid for
     * count times 5000 ms. A state 0 reply clears the count.
     */
    private SparseIntArray busyStats = new SparseIntArray();
    private SparseIntArray mTopUids = new SparseIntArray();
    /**
     * For each uid, the uptime in ms before which a single-uid refreeze must not run. It lets a
     * later, longer thaw win over an earlier, shorter timer. The entry is deleted once the uid is
     * frozen.
     */
    private SparseLongArray mPendingUidTime = new SparseLongArray();

    public MilletBrightHandler(Looper looper, Context ctx, FrozenAppController frzCtrl) {
        super(looper);
        mCtx = ctx;
        mFrzCtrl = frzCtrl;
        // The policy is read once from the controller, so frzCtrl must be non-null here even
        // though later code null-checks mFrzCtrl.
        mPolicy = frzCtrl.getMilletPolicy();
    }

    /**
     * Returns true only when freezing is enabled, the uid is at least 10000 and FreezeBinder
     * currently lists it as frozen. Callers treat true as "currently frozen, so thaw it". An empty
     * frozen list returns false at once.
     */
    private boolean checkCanFrozen(int uid, String reason, Message msg) {
        if (!enabled || uid < 10000) {
            return false;
        }
        int[] ret = FreezeBinder.getInstance().getFrozenUids(1);
        if (ret.length == 0) {
            return false;
        }
        Set<Integer> frozen = new HashSet<>();
        for (int id : ret) {
            frozen.add(id);
        }
        boolean ans = frozen.contains(uid);
        if (MilletUtils.VERSION_TWO) {
            // Under VERSION_TWO, a binder-state reply for a uid not waiting in queryList is not
            // handled here. A copy marked shift=1 is sent to the screen-off handler, and copies
            // that already carry shift=1 are not forwarded again.
            if ("binder st".equals(reason) && !queryList.contains(uid)) {
                if (DEBUG) Log.d(TAG, "checkCanFrozen shift uid=" +uid);
                if (msg.getData().getInt("shift") != 1) mFrzCtrl.getScreenOffHandler().sendMessage(getNewMsg(msg));
                return false;
            }

            if (!ans) {
                if (DEBUG) Log.w(TAG, " ----- checkCanFrozen uid=" + uid + " ret=" + ret.length + " reason=" + reason);
                return false;
            }
        } else {
            if (!ans) {
                if (DEBUG) Log.w(TAG, " ----- checkCanFrozen uid=" + uid + " ret=" + ret.length + " reason=" + reason);
                return false;
            }
        }
        return true;
    }

    private void dealBinder(Message msg) {
        // The caller pid is stored in reason and used only in the log line.
        int reason = msg.getData().getInt("caller_pid");
        int uid = msg.getData().getInt("uid");
        int caller_uid = msg.getData().getInt("caller_uid");
        int dst_pid = msg.getData().getInt("dst_pid");
        char onew = msg.getData().getChar("tf_oneway");
        int buffer = msg.getData().getInt("buffer");

        if (!checkCanFrozen(uid, "binder tp=" +dst_pid, msg)) {
            return;
        }
        //ignore small oneway binder calls
        if (DEBUG) Log.d(TAG, " binder event onew=" + onew + " caller=" + caller_uid + " target=" + uid + " callerPid=" + reason);
        if (MilletUtils.VERSION_TWO) {
            boolean isEn = false;
            if (mFrzCtrl != null && mFrzCtrl.getBrightCtrl() != null) {
                isEn = !mFrzCtrl.getBrightCtrl().getNotificationState();
            } else {
                isEn = true;
            }
            // Small oneway calls ('T' with buffer 1 to 3) are skipped unless the uid's user id is
            // 1000. For example, buffer 2 and uid 10123 (user 0) returns without thawing. Buffer 0
            // or 4 and above still thaws. Under VERSION_TWO the skip applies only when the
            // notification state is false or no bright controller exists.
            if (isEn
                && buffer < 4 && buffer > 0 && onew == 'T' && UserHandle.getUserId(uid) != 1000) {
                return;
            }
        } else {
            if (buffer < 4 && buffer > 0 && onew == 'T' && UserHandle.getUserId(uid) != 1000) {
                return;
            }
        }
        // Thaws the whole target uid for 5000 ms. The pid appears only in the reason text.
        thawedPidsAndDelay(new int[]{dst_pid}, uid, BINDER_DELAYED_TIME, BINDER_REASON
                +" c=" + onew +" b=" + buffer + " pid=" + dst_pid);
    }

    /**
     * Any reply resets the timeout counter and cancels the pending timeout before the frozen check
     * runs. This means even an ignored reply stops the 20-second timer.
     */
    private void dealBinderState(Message  msg) {
        int uid = msg.getData().getInt("uid");
        queryTimeoutCnt = 0;
        removeMessages(MSG_QUERY_TIMEOUT);
        int state = msg.getData().getInt("reason");

        if (!checkCanFrozen(uid, "binder st", msg)) {
            return;
        }
        // States 0 and 1 end the query for this uid and start the query for the next queued uid.
        // Other states leave the queue unchanged.
        if (state == 1 || state == 0) {
            queryList.remove(uid);
            if (queryList.size() > 0) {
                Message queryMsg = obtainMessage(MSG_QUERY, queryList.iterator().next().intValue(), 0);
                queryMsg.obj = "receive binder_st";
                sendMessage(queryMsg);
            }
            if (state == 0) {
                busyStats.delete(uid);
            }
        }

        // binder busy: thaw for longer each time it repeats
        if (state == 1) {
            Set<Integer> set = new HashSet<>();
            set.add(uid);
            // For example, a third consecutive busy reply gives a count of 3, so the uid is thawed
            // for 15000 ms.
            busyStats.put(uid, busyStats.get(uid, 0) + 1);

            thawedAndDelay(set, busyStats.get(uid, 1) * BINDER_DELAYED_TIME, "bbinder busy");
        }
    }

    /**
     * Resolves the package to a uid and thaws it for 5000 ms only if it is currently frozen.
     * Unlike checkCanFrozen, it does not check enabled or the uid range.
     */
    private void dealGeoEvent(Message msg) {

        String pkg = msg.getData().getString("target-package");
        int event = msg.getData().getInt("transition-event");
        int uid = PackageUtil.getUidByPackageName(mCtx, pkg);
        Log.d(TAG, "geo pkg = " + pkg +" uid=" + uid + " event=" + event);

        int[] res = FreezeBinder.getInstance().getFrozenUids(1);
        if (res.length == 0) return;
        for (int i = 0; i < res.length; ++ i) {
            if (uid == res[i]) {
                Set<Integer> set = new HashSet<>();
                set.add(uid);
                thawedAndDelay(set, BINDER_DELAYED_TIME, "Geo event=" + event);
                break;
            }
        }
    }

    /**
     * A key event thaws every currently frozen uid for 5000 ms, but only when the controller's
     * changed-frozen-strategy flag is set.
     */
    private void dealKeyCode(Message msg) {
        if (!isAlreadyScreenOn && !MilletUtils.VERSION_TWO) return;
        if (mFrzCtrl == null || !mFrzCtrl.getChangeFrozenStrategy()) return;
        String eventReason = "";
        eventReason +=  msg.getData().getInt("eventcode");
        int[] ret = FreezeBinder.getInstance().getFrozenUids(1);
        Set<Integer> frozen = new HashSet<>();
        for (int i = 0; i < ret.length; ++ i) frozen.add(ret[i]);
        if (frozen.size() > 0) {
            // Outside VERSION_TWO, all pending messages and posted refreezes on this handler are
            // dropped first. This includes retries and query timeouts, so only the refreeze
            // scheduled by this thaw remains.
            if (!MilletUtils.VERSION_TWO) removeCallbacksAndMessages(null);
            thawedAndDelay(frozen, BINDER_DELAYED_TIME, "bright eventReason =" + eventReason);
        }
    }

    /**
     * Thaws the broadcast's uid for 5000 ms if it is currently frozen. The thaw covers the whole
     * uid, not just the pid.
     */
    private void dealOrderBroadcast(Message msg) {
        String eventReason = "";
        eventReason += "state = " + msg.getData().getInt("state");
        eventReason += " pid= " + msg.getData().getInt("pid");
        eventReason += " uid= " + msg.getData().getInt("uid");
        eventReason += " action = " + msg.getData().getString("action");
        if (DEBUG) Log.d(TAG, eventReason);
        if (!isAlreadyScreenOn && !MilletUtils.VERSION_TWO) return;
        if (!mFrzCtrl.getChangeFrozenStrategy()) return;
        int uid = msg.getData().getInt("uid");
        int[] pids = new int[1];
        pids[0] = msg.getData().getInt("pid");
        int[] ret = FreezeBinder.getInstance().getFrozenUids(1);
        for (int i = 0; i < ret.length; ++i) {
            if (uid == ret[i]) {
                thawedPidsAndDelay(pids, uid, BINDER_DELAYED_TIME, "eventReason =" + eventReason);
                break;
            }
        }
    }

    /**
     * Runs when a query got no reply within 20 s. While the screen is on, for up to 20 timeouts,
     * the uid and everything still queued is thawed for count times 5000 ms; for example, the
     * third timeout gives 15000 ms. After more than 20 timeouts the controller is notified and
     * MSG_RESET_DATA thaws everything.
     */
    private void dealQueryTimeout(Message msg) {
        queryTimeoutCnt++;
        Log.d(TAG, "nativeQuery timeout!!!! uid=" + msg.arg1 + " cnt=" + queryTimeoutCnt);
        MilletHandler milletHandler = (MilletHandler)mFrzCtrl.getScreenOffHandler();
        if (MilletHandler.isScreenOn() && queryTimeoutCnt <= 20) {
            queryList.add(msg.arg1);
            thawedAndDelay(queryList, queryTimeoutCnt * BINDER_DELAYED_TIME, "bnativequery timeout");
        } else if (queryTimeoutCnt > 20) {
            mFrzCtrl.notifyScreenState(true, false);
            Message lastMsg = Message.obtain();
            lastMsg.what = MSG_RESET_DATA;
            sendMessage(lastMsg);
        }
        // The queue is cleared in every case. thawedAndDelay has already copied it, so the
        // scheduled refreeze still has its uids.
        queryList.clear();
    }

    /**
     * Thaws the uid at once with no pending-time bookkeeping. After 3000 ms (5000 × 3 / 5) it
     * refreezes only if the uid still has processes.
     */
    private void dealSignal(Message msg) {
        final int sigUid = msg.getData().getInt("uid");

        if (!checkCanFrozen(sigUid, "signal", msg)) {
            return;
        }

        final Set<Integer> sig = new HashSet<>();
        sig.add(sigUid);
        final String res = "receive signal pid=" + msg.getData().getInt("pid");
        thawed(sig, 0, res);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MilletUtils.getPidsForUid(sigUid, mCtx).length > 0) {
                    frozen(sig, BINDER_DELAYED_TIME / 500, res);
                }
            }
        }, BINDER_DELAYED_TIME * 3 / 5);
    }

    /**
     * Runs after FreezeBinder.freezeUids. It clears failedFrozenList and refills it only with uids
     * from this request that were not frozen but still have processes. If any exist and no retry
     * is pending, it schedules a retry.
     */
    private void freezeLater(int[] uids, List<Integer> frozenUids, String reason) {
        failedFrozenList.clear();
        // When the sizes match, every requested uid was frozen, so the per-uid process scan is
        // skipped.
        if (frozenUids.size() != uids.length) {
            for (int uid : uids) {
                if (frozenUids.contains(uid)) {
                    continue;
                }
                if (MilletUtils.getPidsForUid(uid, mCtx).length > 0) {
                    failedFrozenList.add(uid);
                }
            }
        }
        if (failedFrozenList.size() > 0) {
            Log.d(TAG, "frozen fail result:" + failedFrozenList.toString());
        }
        if (!hasMessages(MSG_REPEAT_TRY) && failedFrozenList.size() > 0) {
            sendMessageDelayed(obtainMessage(MSG_REPEAT_TRY), BINDER_DELAYED_TIME);
        }

        frozenList.addAll(frozenUids);

        if (mFrzCtrl != null && mFrzCtrl.getBrightCtrl() != null && BrightController.REASON_BRIGHT_MILLET_END.equals(reason)) {
            mFrzCtrl.getBrightCtrl().notifyFreezeEvent(true);
        }
        // For each uid that was frozen: its pending refreeze deadline is dropped, scenario control
        // is applied, and the uid is queued for a binder-state query. dealPacket is called once
        // per uid until pkgReportList is cleared.
        for (Integer uid : frozenUids) {
            mPendingUidTime.delete(uid);
            if (mFrzCtrl != null && mFrzCtrl.getBrightCtrl() != null && mFrzCtrl.getBrightCtrl().getScenario() != null) {
                mFrzCtrl.getBrightCtrl().getScenario().controlScenaroApp(uid);
            }
            Message boostMsg = Message.obtain();
            boostMsg.what = MSG_QUERYLIST_ADD;
            boostMsg.arg1 = uid.intValue();
            sendMessage(boostMsg);
            if (!pkgReportList.contains(uid)) {
                pkgReportList.add(uid);
                mPolicy.dealPacket(uid.intValue(), true, this);
            }
        }
    }

    /**
     * Requires enabled and isAvailable, and outside VERSION_TWO also screen-on. It mutates the
     * caller's set, first adding earlier failures and then removing uids that must not be frozen.
     */
    private synchronized void frozen(Set<Integer> set, long time, String reason) {
        if (!enabled || (!MilletUtils.VERSION_TWO && !isScreenOn()) || !isAvailable) {
            if (mFrzCtrl.getBrightCtrl() != null && !mFrzCtrl.getBrightCtrl().isInPerformanceMode()) {
                Log.d(TAG, "frozen return enabled=" + enabled + " avai=" + isAvailable);
            }
            return;
        }
        set.addAll(failedFrozenList);
        Iterator<Integer> iterator = set.iterator();
        if (set.size() == 0) {
            Log.d(TAG, "frozen uids=0");
        } else {
            while (iterator.hasNext()) {
                int uid = iterator.next();
                // Because && binds tighter than ||, the policy check applies only outside
                // VERSION_TWO. Top apps and uids the scenario refuses are removed in every
                // version.
                if (!MilletUtils.VERSION_TWO && !mPolicy.isAllowFreeze(uid)
                    || MilletUtils.isTopApp(uid)
                    || (getFrozenCtrl().getBrightCtrl() != null && getFrozenCtrl().getBrightCtrl().getScenario() != null
                    && !getFrozenCtrl().getBrightCtrl().getScenario().canFreezePkg(null, uid))) {
                    iterator.remove();
                    // A removed uid is kept for retry only if it is not the current bright uid,
                    // lies in 10000 to 19999 and is not a system app.
                    if (uid != getFrozenCtrl().getBrightCtrl().getCurUid() && uid >= 10000 && uid <= 19999 && !MilletUidObserver.getIsSystemApp(uid)) {
                        failedFrozenList.add(uid);
                    }
                }
            }
            int[] uids = set.stream().mapToInt(Integer::valueOf).toArray();
            List<Integer> frozenUids = new ArrayList<>();
            if (!enabled) {
                Log.d(TAG, "enabled return");
                return;
            }
            if (uids.length > 0) {
                // freezeUids returns the uids it actually froze, and those leave the failed list
                // before freezeLater rebuilds it.
                frozenUids.addAll(FreezeBinder.getInstance().freezeUids(uids, 0L, reason, false));
                failedFrozenList.removeAll(frozenUids);
                if (DEBUG) Log.d(TAG, "frozen uids:" + frozenUids.toString() + " reason = " + reason);
                freezeLater(uids, frozenUids, reason);
            } else if (!hasMessages(MSG_REPEAT_TRY) && failedFrozenList.size() > 0) {
                sendMessageDelayed(obtainMessage(MSG_REPEAT_TRY), BINDER_DELAYED_TIME);
            }
        }
    }

    /**
     * Builds a fresh MSG_BINDER_ST that copies uid, reason and pid and adds shift=1.
     */
    private Message getNewMsg(Message msg) {
        Message statInfo = Message.obtain();
        statInfo.what = MSG_BINDER_ST;
        Bundle bundle = new Bundle();
        bundle.putInt("uid", msg.getData().getInt("uid"));
        bundle.putInt("reason", msg.getData().getInt("reason"));
        bundle.putInt("pid", msg.getData().getInt("pid"));
        bundle.putInt("shift", 1);
        statInfo.setData(bundle);
        return statInfo;
    }

    private boolean isMessageApp(int uid) {
        String pkgName = MilletUidObserver.getPkgNameByUid(uid);
        // A null package name gives false.
        return pkgName != null && MilletPolicy.MESSAGE_APPS.contains(pkgName);
    }

    /**
     * Dropping every pending message and posted refreeze means nothing refreezes after a reset.
     * busyStats and failedFrozenList are left as they are.
     */
    private void restoreRes() {
        removeCallbacksAndMessages(null);
        mFrzCtrl.getBrightCtrl().restoreState();
        frozenList.clear();
        pkgReportList.clear();
        queryList.clear();
        mPendingUidTime.clear();
    }

    /**
     * A positive uid restores scenario control for that uid, and -1 restores it for all. Zero and
     * other negative values do nothing, and so does a missing scenario.
     */
    private void restoreThawPolicy(int[] uids) {
        if (mFrzCtrl.getBrightCtrl().getScenario() == null) {
            return;
        }

        for (int uid : uids) {
            if (uid > 0) {
                mFrzCtrl.getBrightCtrl().getScenario().restoreCtrl(uid);
            } else if (uid == -1) {
                mFrzCtrl.getBrightCtrl().getScenario().restoreCtrl();
            }
        }
    }

    /**
     * If not every uid was thawed and the reason does not contain "signal", the set shrinks to the
     * uids actually thawed, so only those leave frozenList. restoreThawPolicy still gets the full
     * requested array. time is used only in the log.
     */
    private synchronized void thawed(Set<Integer> set, long time, String reason) {
        if (set.size() == 0) {
            return;
        }

        int[] uids = set.stream().mapToInt(Integer::valueOf).toArray();
        List<Integer> thawedUids = FreezeBinder.getInstance().thawUids(uids, reason);
        if (thawedUids.size() == uids.length || reason.contains("signal")) {

        } else {
            set.retainAll(thawedUids);
        }
        frozenList.removeAll(set);
        restoreThawPolicy(uids);
        if (DEBUG) Log.d(TAG,"thawed end " + reason + " " + time +" uids:" + Arrays.toString(uids));
    }

    /**
     * Thaws now and refreezes after time ms. For a single uid the latest deadline wins. For
     * example, a 5000 ms thaw at t=0 followed by a 15000 ms thaw at t=2000 sets the deadline to
     * 17000. The runnable at 5000 then skips, and the one at 17000 freezes.
     */
    private void thawedAndDelay(final Set<Integer> set, final long time, final String reason) {
        final int uid;
        // The copy lets frozen mutate its input and lets callers clear their own set afterwards,
        // as dealQueryTimeout does.
        final Set<Integer> uids = new HashSet<>();
        uids.addAll(set);
        if (set.size() == 0) {
            return;
        } else if (set.size() == 1) {
            uid = set.iterator().next();
            // SparseLongArray returns 0 for a missing uid, so the first thaw always records its
            // deadline.
            if (SystemClock.uptimeMillis() + time > mPendingUidTime.get(uid)) {
                mPendingUidTime.put(uid, SystemClock.uptimeMillis() + time);
            }
        } else {
            uid = 0;
        }
        thawed(uids, 0, reason);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isAlreadyScreenOn && !MilletUtils.VERSION_TWO) {
                        return;
                    }
                    // Sets of several uids use uid 0, whose deadline is never written, so their
                    // refreeze is not held back by the deadline check.
                    if (set.size() > 1
                             || SystemClock.uptimeMillis() >= mPendingUidTime.get(uid)) {
                        frozen(uids, time, reason);
                    }
                    // Each uid is reported to the policy after the delay, whether or not it was
                    // refrozen.
                    for (Integer item : uids) {
                        mPolicy.dealPacket(item.intValue(), true, MilletBrightHandler.this);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "thawedAndDelay err", e);
                }
            }
        }, time);
    }

    private void thawedPidsAndDelay(int[] pids, int uid, long time, String reason) {
        Set<Integer> uids = new HashSet<>();
        uids.add(uid);
        thawedAndDelay(uids, time, reason);
    }

    public boolean isScreenOn() {
        return isAlreadyScreenOn;
    }

    /**
     * Moves the uids into the failed list and empties the caller's set. No retry is scheduled
     * here; the next frozen call or MSG_REPEAT_TRY picks them up.
     */
    public void addFailedList (Set<Integer> uids) {
        for (Integer item : uids) {
            failedFrozenList.add(item);
        }
        uids.clear();
    }

    public Set<Integer> getFailedList() {
        // Returns the live set, not a copy.
        return failedFrozenList;
    }

    public FrozenAppController getFrozenCtrl() {
        return mFrzCtrl;
    }

    public MilletPolicy getMilletPolicy() {
        return mPolicy;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            // Negative codes come from outside this class's constants and are forwarded to the
            // bright controller.
            case -22:
                // power mode change
                int mode = msg.arg1;
                mFrzCtrl.getBrightCtrl().setPowerMode(mode);
                break;
            case -9: {
                // foreground app change
                ForegroundInfo foregroundInfo = (ForegroundInfo) msg.obj;
                mFrzCtrl.getBrightCtrl().notifyForegroundChange(foregroundInfo.mForegroundUid, foregroundInfo.mForegroundPackageName);
                break;
            }
            // arg1 is the uid and obj the reason string. arg2 1 freezes, 0 thaws, and any other
            // value is ignored. Neither action schedules a follow-up.
            case MSG_ADD_FROZENLIST: {
                final Set<Integer> set = new HashSet<Integer>();
                set.add(msg.arg1);
                final int type = msg.arg2;
                if (type == 1) {
                    frozen(set, 0, (String)msg.obj);
                } else if (type == 0) {
                    thawed(set, 0, (String)msg.obj);
                }
                break;
            }
            case MSG_BINDER_ST:
                dealBinderState(msg);
                break;
            case MSG_BINDER:
                dealBinder(msg);
                break;
            case MSG_PKG:
                final int pkguid = msg.getData().getInt("uid");
                // Only uids already reported to the policy are thawed, for 10000 ms.
                if (mPolicy != null && pkgReportList.contains(pkguid)) {
                    Set<Integer> pkgSet = new HashSet<Integer>();
                    pkgSet.add(pkguid);
                    thawedAndDelay(pkgSet, 2 * BINDER_DELAYED_TIME, "receiver pkg");
                }
                break;
            case MSG_RESET_DATA:
                Log.d(TAG, "reset_data");
                // Restores scenario control for frozen uids first, then thaws everything and
                // clears local state.
                int[] res = FreezeBinder.getInstance().getFrozenUids(1);
                if (res.length > 0) {
                    restoreThawPolicy(res);
                }
                FreezeBinder.getInstance().thawAll("reset data", true);
                restoreRes();
                break;
            case MSG_SET_PKG_DATA:
                pkgReportList.add(msg.arg1);
                if (DEBUG) Log.d(TAG, "set_pkg_data uid=" + msg.arg1 + " " + msg.arg2);
                mFrzCtrl.callNativeSet(msg.arg1, msg.arg2);
                break;
            case MSG_QUERY:
                final int uid = msg.arg1;
                // Starts a native query and arms a 20-second timeout that a MSG_BINDER_ST reply
                // cancels.
                FrozenAppController.nativeQuery(uid);
                Message quryTimeoutMsg = Message.obtain();
                quryTimeoutMsg.what = MSG_QUERY_TIMEOUT;
                quryTimeoutMsg.arg1 = uid;
                sendMessageDelayed(quryTimeoutMsg, 20*1000);
                break;

            case MSG_QUERYLIST_ADD:
                int targetUid = msg.arg1;
                boolean isFirst = queryList.add(targetUid);
                // A query is sent only when the queue goes from empty to one entry. Later entries
                // wait until a reply or timeout moves the queue on.
                if (isFirst && queryList.size() == 1) {
                    Message queryMsg = obtainMessage(MSG_QUERY, targetUid, 0);
                    queryMsg.obj = "querylist first";
                    sendMessage(queryMsg);
                }
                break;
            case MSG_QUERY_TIMEOUT:
                dealQueryTimeout(msg);
                break;
            case MSG_SCREEN_ON:
            case MSG_SCREEN_OFF:
            case MSG_STATE_INFO:
                break;
            case MSG_THAW_OTHER:
                int thawedUid = msg.getData().getInt("uid");
                int thawedPid =  msg.getData().getInt("pid");
                int module = msg.getData().getInt("module");
                frozenList.remove(thawedUid);
                // Outside VERSION_TWO the uid is only dropped from frozenList. Under VERSION_TWO
                // it is thawed for 5000 ms, and module 1000 is logged as "from system".
                if (isAlreadyScreenOn && !MilletUtils.VERSION_TWO) {
                } else if (MilletUtils.VERSION_TWO) {
                    final Set<Integer> thawedSet = new HashSet<Integer>();
                    thawedSet.add(thawedUid);
                    thawedAndDelay(thawedSet, BINDER_DELAYED_TIME, module == 1000 ? "from system" : "from module " + module);
                }
                break;
            case MSG_SIG:
                dealSignal(msg);
                break;
            case MSG_KEYCODE:
                dealKeyCode(msg);
                break;
            case MSG_ORDER_BROADCAST:
                dealOrderBroadcast(msg);
                break;
            case MSG_GEO_EVENT:
                dealGeoEvent(msg);
                break;
            case MSG_BLUETOOTH:
                String pkgName = msg.getData().getString("thirty_apps_start");
                // A "thirty_apps_start" package thaws its uid for 5000 ms and skips the bluetooth
                // policy.
                if (pkgName != null) {
                    int pktuid = PackageUtil.getUidByPackageName(mCtx, pkgName);
                    Set<Integer> pktuids = new HashSet<>();
                    pktuids.add(pktuid);
                    thawedAndDelay(pktuids, BINDER_DELAYED_TIME, "thirty nearby uid=" + pktuid);
                    break;
                }
                mPolicy.dealBluetoothEvent(msg.getData());
                break;
            case MSG_FREEZE_AVAILABLE_STATE:
                isAvailable = (msg.arg1 == 1);
                break;
            case MSG_FREEZE_ENABLE_STATE:
                enabled = (msg.arg1 == 1);
                // Disabling restores scenario control for frozen uids but does not thaw them here.
                if (!enabled) {
                    int[] ids = FreezeBinder.getInstance().getFrozenUids(1);
                    if (ids.length > 0) {
                        restoreThawPolicy(ids);
                    }
                }
                break;
            case MSG_ACTIVITY_START_EVENT:
                final int startuid = msg.getData().getInt("uid");
                final Set<Integer> activitySet = new HashSet<Integer>();
                activitySet.clear();
                activitySet.add(startuid);
                // Thaws with no delayed refreeze.
                thawed(activitySet, 0, "activity start");
                break;
            case MSG_PKG_EXISTENT_CHANGED:
                mFrzCtrl.getBrightCtrl().onPkgExistentChanged(msg.obj);
                break;
            case MSG_REPEAT_TRY:
                // Removes duplicate retries first. The failed list is copied because frozen merges
                // it into its input and freezeLater clears and refills it.
                removeMessages(MSG_REPEAT_TRY);
                if (DEBUG) Log.d(TAG, " retry failedFrozenList:" + failedFrozenList.toString());
                Set<Integer> repeatFrozen = new HashSet<Integer>();
                for (Integer item : failedFrozenList) {
                    repeatFrozen.add(item);
                }
                frozen(repeatFrozen, 0, "retry");
                if (failedFrozenList.size() > 0) sendMessageDelayed(obtainMessage(MSG_REPEAT_TRY), BINDER_DELAYED_TIME);
                break;
        }
    }
}
