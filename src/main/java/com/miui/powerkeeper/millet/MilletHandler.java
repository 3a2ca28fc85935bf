/*
 * Freezes and thaws app uids through FreezeBinder and applies or lifts the matching side
 * restrictions: wakelock blocking, broadcast control and the background-run op. handleMessage is
 * the single dispatcher for handshake, screen, binder, signal, package, query, battery, sync, key,
 * broadcast, bluetooth and geo events. Most thaw events go through thawedAndDelay, which thaws at
 * once and posts a refreeze for later. frozen() records uids it could not freeze and retries them
 * every 5000 ms with MSG_REPEAT_TRY. The sets frozenList, queryList, pkgReportList and
 * failedFrozenList are shared by all paths and are mostly reset by restoreRes. isAlreadyScreenOn
 * is static, so isScreenOn and every instance read the same flag.
 */
package com.miui.powerkeeper.millet;

import android.app.ActivityManagerNative;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.util.Log;
import android.util.Slog;
import android.util.SparseIntArray;
import android.util.SparseLongArray;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.controller.BroadcastController;
import com.miui.powerkeeper.controller.FrozenAppController;
import com.miui.powerkeeper.millet.bright.MilletBrightHandler;
import com.miui.powerkeeper.utils.PackageUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MilletHandler extends Handler {
    /**
     * Codes carried in msg.what; MSG_REPEAT_TRY is also sent to the bright handler, so both
     * handlers read these values the same way.
     */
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
    public static final int MSG_HANDSHAKE = 17;
    public static final int MSG_THAW_OTHER = 18;
    public static final int MSG_SYNC = 19;
    public static final int MSG_KEYCODE = 20;
    public static final int MSG_ORDER_BROADCAST = 22;
    /**
     * Base refreeze delay in milliseconds; for binder-busy and query-timeout paths it is
     * multiplied by a counter, so the third repeat waits 15000 ms.
     */
    private static final int BINDER_DELAYED_TIME = 5000;
    public static final int MSG_BLUETOOTH = 23;
    public static final int MSG_GEO_EVENT = 24;
    private static final String BINDER_REASON = "receiver binder";
    public static final int MSG_ACTIVITY_START_EVENT = 29;
    public static final int MSG_REPEAT_TRY = 30;

    private static String TAG = "MilletHandler";
    /**
     * Starts true, and frozen() returns without freezing while it is true, so nothing is frozen
     * here until MSG_SCREEN_OFF clears it.
     */
    private static boolean isAlreadyScreenOn = true;
    public static boolean DEBUG = Log.isLoggable(TAG, Log.DEBUG) || Build.IS_DEBUGGABLE;
    private long queryTime = 0;
    /**
     * Number of native query timeouts since the last accepted MSG_BINDER_ST; above 20 it triggers
     * MSG_RESET_DATA and starts again from 0.
     */
    private int queryTimeoutCnt = 0;

    /**
     * Uids already reported to the policy with dealPacket, or set by MSG_SET_PKG_DATA; MSG_PKG
     * acts only on uids in this set.
     */
    private Set<Integer> pkgReportList = new HashSet<>();
    /**
     * Uids waiting for a native query; only one query is in flight, and the next one is sent when
     * a MSG_BINDER_ST of type 0 or 1 answers the current one.
     */
    private Set<Integer> queryList = new HashSet<>();
    /**
     * Uids this handler froze, or with VERSION_TWO found frozen at screen on; restoreRes walks it
     * to lift each uid's restrictions.
     */
    private Set<Integer> frozenList = new HashSet<>();
    /**
     * Uids whose freeze failed while they still had processes; every frozen() call merges them
     * back in until a freeze succeeds.
     */
    private Set<Integer> failedFrozenList = new HashSet<>();
    private FrozenAppController mCtrl = null;
    private MilletPolicy mPolicy = null;
    private PowerManager.WakeLock wl = null;
    private PowerManager pm = null;
    private BroadcastController mBroadcastCtrl = null;
    private PowerKeeperManager manager = null;
    private Context mCtx = null;
    private boolean enabled = false;
    private boolean isInitBroadcast = false;
    private boolean mBinderStateRecieved = false;
    private MilletUidObserver uidOb = null;
    /**
     * Per uid count of consecutive busy binder replies; a type 0 reply deletes the entry, which
     * resets the refreeze delay to 5000 ms.
     */
    private SparseIntArray busyStats = new SparseIntArray();
    /**
     * Without VERSION_TWO, pids reported with binder state types 2 to 4, kept per uid until the
     * next busy or idle reply removes them.
     */
    private Map<Integer, Set<Integer>> busyPids = new HashMap<>();
    /**
     * Per uid uptime deadline; a delayed refreeze for a single uid runs only once uptime has
     * reached it.
     */
    private SparseLongArray mPendingUidTime = new SparseLongArray();

    /**
     * The uid observer gets this handler, and the partial wakelock is used only by acquireLock
     * below Android R.
     */
    public MilletHandler(Looper l, FrozenAppController ctrl, MilletPolicy policy, PowerKeeperManager manager, Context ctx) {
        super(l);
        mCtrl = ctrl;
        mCtx = ctx;
        pm = ((PowerManager)ctx.getSystemService(Context.POWER_SERVICE));
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "binder query");
        mPolicy = policy;
        this.manager = manager;
        uidOb = new MilletUidObserver(mCtx, this, manager);
    }

    /**
     * timeout is in milliseconds; callers pass 5 per uid, so freezing 3 uids holds the lock for 15
     * ms. On R and later it does nothing.
     */
    private void acquireLock(long timeout) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return;
        }
        wl.acquire(timeout);
    }

    /**
     * Returns true only when freezing is enabled, the screen is off or VERSION_TWO is set, the uid
     * is an app uid and the uid is in FreezeBinder's frozen set. So events for uids that are not
     * frozen are dropped.
     */
    private boolean checkCanFrozen(int uid, String context, Message msg) {
        if (!enabled || (isAlreadyScreenOn && !MilletUtils.VERSION_TWO) || uid < Process.FIRST_APPLICATION_UID) {
            if (!enabled) {
                Slog.d(TAG, "checkCanFrozen enabled=" + enabled + " screen=" + isAlreadyScreenOn);
            }
            return false;
        }
        // An empty result means no uid is frozen, so there is nothing to thaw for this event.
        int[] frozenUids = FreezeBinder.getInstance().getFrozenUids(1);
        if (frozenUids.length == 0) {
            if (!isAlreadyScreenOn) {
                Slog.d(TAG, "checkCanFrozen getFrozenUids null uid=" + uid);
            }
            return false;
        }
        Set<Integer> set = new HashSet<>();
        for (int i : frozenUids) {
            set.add(i);
        }
        boolean frozen  = set.contains(uid);

        // With VERSION_TWO, a binder state for a uid that was never queued for a query belongs to
        // the bright handler. The copy sent there carries shift=1, so a message that was already
        // forwarded is dropped rather than forwarded again.
        if (MilletUtils.VERSION_TWO && "binder_st".equals(context) && !queryList.contains(uid)
            && mCtrl.getBrightCtrl() != null) {

            if (DEBUG) {
                Log.d(TAG, "checkCanFrozen shift uid=" + uid);
            }

            if (msg.getData().getInt("shift") != 1) {
                mCtrl.getBrightCtrl().getHandler().sendMessage(getNewMsg(msg));
            }
            return false;
        }
        if (!frozen) {
            if (DEBUG) {
                Slog.w(TAG, "checkCanFrozen uid=" + uid + " ret=" + frozenUids.length + " reason=" + context);
            }
            return false;
        }
        return true;
    }

    /**
     * Applies restrictions to newly frozen uids only while the screen is off, freezing is enabled
     * and the change-frozen strategy is on. Message apps get the restricted action list and others
     * get null. dealPacket is reported once per uid until restoreRes clears pkgReportList.
     */
    private void controlRes(List<Integer> uids) {
        if (!isAlreadyScreenOn && enabled && mCtrl.getChangeFrozenStrategy()) {
            // Runs once per handler: restoreRes does not reset isInitBroadcast, so later calls
            // reuse mBroadcastCtrl.
            if (!isInitBroadcast) {
                isInitBroadcast = true;
                if (mBroadcastCtrl == null) {
                    mBroadcastCtrl = manager.getBroadcastController();
                }
                mBroadcastCtrl.checkWhetstoneAMProxy(true);
            }
            for (Integer uid : uids) {
                boolean isMsg = isMessageApp(uid);
                // The uid is frozen again, so its old refreeze deadline no longer applies and a
                // later single-uid thaw starts a fresh one.
                mPendingUidTime.delete(uid);
                mCtrl.updateWakelockBlockedUid(uid, true);
                if (mBroadcastCtrl != null) {
                    mBroadcastCtrl.setBroadcastControlStat(uid, true);
                    if (isMsg) {
                        mBroadcastCtrl.setBroadcastRestrict(uid,
                                MilletUtils.getRestrictActions());
                    } else {
                        mBroadcastCtrl.setBroadcastRestrict(uid, null);
                    }
                }
                if (!pkgReportList.contains(uid)) {
                    pkgReportList.add(uid);
                    mPolicy.dealPacket(uid, true, this);
                }
            }
        }
        // Runs even when the restriction block was skipped, so pending failures always get a retry
        // scheduled unless one is already queued.
        if (!hasMessages(MSG_REPEAT_TRY) && failedFrozenList.size() > 0) {
            sendMessageDelayed(this.obtainMessage(MSG_REPEAT_TRY), 5000);
        }
    }

    /**
     * Freezes the given uids plus all earlier failures, but only those the policy allows. Uids
     * frozen successfully are queued for a native query, restricted and passed to dealWhiteApp.
     * ttl is not read.
     */
    private void frozen(Set<Integer> uids, long ttl, String reason) {
        if (!enabled || (!MilletUtils.VERSION_TWO && pm.isInteractive())) {
            if (DEBUG) {
                Log.d(TAG, "uids =" + uids.toString() + " active=" + pm.isInteractive()
                    + " enable=" + enabled);
            }
            return;
        }
        // This adds to and removes from the caller's own set, so callers that reuse the set after
        // the call see the merged and filtered result.
        uids.addAll(failedFrozenList);
        Iterator<Integer> iterator = uids.iterator();
        while(iterator.hasNext()) {
            Integer uid = iterator.next();
            if (!mPolicy.isAllowFreeze(uid)) {
                iterator.remove();
            }
        }
        if (uids.size() == 0) {
            return;
        }
        int[] uidArr = uids.stream().mapToInt(Integer::valueOf).toArray();
        List<Integer> uidRet = new ArrayList<>();
        // The filtering above has already changed the caller's set; nothing is frozen while the
        // screen flag is on, even with VERSION_TWO.
        if (isAlreadyScreenOn) {
            return;
        }
        if (uidArr.length > 0) {
            // One lock of 5 ms per uid; on Android R and later acquireLock returns without
            // locking.
            acquireLock(uidArr.length * 5);
            uidRet.addAll(FreezeBinder.getInstance().freezeUids(uidArr, 0, reason, false));
            failedFrozenList.removeAll(uidRet);

            // Example: freezing [10100, 10101] returns [10100]; 10101 is kept for retry only if it
            // still has processes, otherwise it is dropped.
            if (uidRet.size() != uidArr.length) {
                for (int i : uidArr) {
                    if (!uidRet.contains(i) && MilletUtils.getPidsForUid(i, mCtx).length > 0) {
                        failedFrozenList.add(i);
                    }
                }
                if (failedFrozenList.size() > 0) {
                    Log.d(TAG, "frozen fail result:" + failedFrozenList.toString());
                }
            }
            frozenList.addAll(uidRet);

            // Each success is queued as a message, so queryList is updated in handleMessage after
            // this call returns and the first one starts the native query.
            for (Integer uid : uidRet) {
                Message msg = Message.obtain();
                msg.what = MSG_QUERYLIST_ADD;
                msg.arg1 = uid;
                sendMessage(msg);
            }

            controlRes(uidRet);
            // Uses the whole filtered set, including uids whose freeze failed.
            mPolicy.dealWhiteApp(false, uids);
            if (DEBUG) {
                Log.d(TAG, "frozen end " + reason + " uids: " + Arrays.toString(uidArr));
            }
        } else {
            if (!hasMessages(MSG_REPEAT_TRY) && failedFrozenList.size() > 0) {
                sendMessageDelayed(this.obtainMessage(MSG_REPEAT_TRY), 5000);
            }
        }
    }

    /**
     * Moves every uid of the given set into failedFrozenList and empties the source; screen off
     * uses this to take over the bright handler's failures.
     */
    public void addFailedList(Set<Integer> set) {
        for (Integer uid : set) {
            failedFrozenList.add(uid);
        }
        set.clear();
    }

    /**
     * Returns the live set, not a copy, so MSG_SCREEN_ON hands this same object to the bright
     * handler.
     */
    public Set<Integer> getFailedList() {
        return failedFrozenList;
    }

    /**
     * Rebuilds a MSG_BINDER_ST with uid, reason and pid copied and shift set to 1, which
     * checkCanFrozen reads to avoid forwarding it again.
     */
    private Message getNewMsg(Message msg) {
        Message mIntent = Message.obtain();
        mIntent.what = MSG_BINDER_ST;
        Bundle args = new Bundle();
        args.putInt("uid", msg.getData().getInt("uid"));
        args.putInt("reason", msg.getData().getInt("reason"));
        args.putInt("pid", msg.getData().getInt("pid"));
        args.putInt("shift", 1);
        mIntent.setData(args);

        return mIntent;
    }

    /**
     * A uid with no known package name counts as not a message app.
     */
    private boolean isMessageApp(int uid) {
        String pkgName = MilletUidObserver.getPkgNameByUid(uid);
        return pkgName != null && MilletPolicy.MESSAGE_APPS.contains(pkgName);
    }

    public static boolean isScreenOn() {
        return isAlreadyScreenOn;
    }

    /**
     * Registration errors are only logged, so the handshake goes on even if the observer never
     * gets registered.
     */
    private void registerUid() {
        try{
            // observer flags and process state cutpoint
            ActivityManagerNative.getDefault().registerUidObserver(uidOb,
                    6,
                    6, mCtx.getOpPackageName());
        } catch(Exception e) {
            Log.e(TAG, "regis exception", e);
        }
    }

    /**
     * Removes every pending message and posted runnable first, so no refreeze, retry or query
     * timeout fires after the restore. Then it lifts restrictions on each uid in frozenList and
     * clears the tracking sets. failedFrozenList, busyStats and busyPids are kept.
     */
    private void restoreRes(int reason) {
        removeCallbacksAndMessages(null);

        for (int mUid : frozenList) {
            uidOb.setAppRunInBackGroundOp(mUid, false);
            if (mBroadcastCtrl != null) {
                mBroadcastCtrl.setBroadcastControlStat(mUid, false);
            }
            mCtrl.updateWakelockBlockedUid(mUid, false);
        }

        if (mPolicy != null) {
            mPolicy.dealWhiteApp(true, frozenList);
            mPolicy.resetDelayList();
        }

        mPendingUidTime.clear();
        pkgReportList.clear();
        frozenList.clear();
        // With VERSION_TWO the screen-on path leaves most uids frozen, so frozenList is filled
        // again from what FreezeBinder still reports.
        if (MilletUtils.VERSION_TWO && reason == MSG_SCREEN_ON) {
            int[] frozenUids = FreezeBinder.getInstance().getFrozenUids(1);
            for (int uid : frozenUids) {
                frozenList.add(uid);
            }
        }
        queryList.clear();
    }

    /**
     * Thaws through FreezeBinder and lifts restrictions on every requested uid. delay is not read.
     */
    private void thawed(Set<Integer> uidList, long delay, String mReason) {
        if (uidList.size() > 0) {
            acquireLock(uidList.size() * 5);
            mPolicy.dealWhiteApp(true, uidList);
            int[] uidArr = uidList.stream().mapToInt(Integer::valueOf).toArray();
            List<Integer> mList = FreezeBinder.getInstance().thawUids(uidArr, mReason);
            // If fewer uids were thawed than asked and the reason has no "signal", the caller's
            // set shrinks to the thawed ones. Example: asking for {A, B} and getting [A] removes
            // only A from frozenList, yet both A and B have their restrictions lifted.
            if (mList.size() != uidArr.length && !mReason.contains("signal")) {
                uidList.retainAll(mList);
            }
            frozenList.removeAll(uidList);

            for (int uid : uidArr) {
                mCtrl.updateWakelockBlockedUid(uid, false);
                uidOb.setAppRunInBackGroundOp(uid, false);
                if (mBroadcastCtrl != null) {
                    mBroadcastCtrl.setBroadcastControlStat(uid, false);
                }
            }
            if (DEBUG) {
                Log.d(TAG, "thawed end " + mReason + " uids:" + Arrays.toString(uidArr));
            }
        }
    }

    /**
     * Thaws now and posts a refreeze after delayTime, then reports each uid to the policy again.
     * restoreRes cancels the posted runnable.
     */
    private void thawedAndDelay(Set<Integer> uids, long delayTime, String reason) {
        Set<Integer> tmpList = new HashSet<>();
        tmpList.addAll(uids);

        // Returns before taking the lock when the set is empty.
        if (uids.size() == 0) {
            return;
        }
        acquireLock(tmpList.size() * 5);

        int uid = 0;
        // Only a single uid gets a deadline. Example: thawed at t=0 and again at t=2000, both with
        // 5000. The deadline becomes 7000, the runnable at 5000 skips the refreeze and the one at
        // 7000 does it. For several uids, singleUid stays 0 and the refreeze is not held back.
        if (uids.size() == 1) {
            uid = uids.iterator().next();
            // SparseLongArray.get returns 0 for a missing uid, so the first thaw always stores a
            // deadline; later thaws only push it further out.
            if (SystemClock.uptimeMillis() + delayTime > mPendingUidTime.get(uid)) {
                mPendingUidTime.put(uid, SystemClock.uptimeMillis() + delayTime);
            }
        }

        // thawed may shrink tmpList to the uids FreezeBinder confirmed thawed, so only those are
        // refrozen later.
        thawed(tmpList, 0, reason);

        final int singleUid = uid;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // Without VERSION_TWO the refreeze is dropped once the screen is on; frozen()
                    // would also return because of the screen flag.
                    if (isAlreadyScreenOn && !MilletUtils.VERSION_TWO) {
                        return;
                    }
                    // uids is the caller's set and may have changed by now. queryList is cleared
                    // right after MSG_QUERY_TIMEOUT calls this, so its size is then 0. The check
                    // falls back to the deadline of singleUid, which is 0 when several uids were
                    // passed.
                    if (uids.size() > 1 || SystemClock.uptimeMillis()
                            >= mPendingUidTime.get(singleUid)) {
                        // frozen merges failedFrozenList into tmpList and removes uids the policy
                        // forbids, so the loop below reports that changed set.
                        frozen(tmpList, delayTime, reason);
                    }

                    for (Integer uid : tmpList) {
                        mPolicy.dealPacket(uid, true, MilletHandler.this);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "thawedAndDelay err", e);
                }
            }
        }, delayTime);
    }

    /**
     * Thaws and refreezes the whole uid through thawedAndDelay, so the single-uid deadline rule
     * applies.
     */
    private void thawedPidsAndDelay(int[] pids, final int uid, long delayTime, String reason) {
        Set<Integer> uids = new HashSet<>();
        uids.add(uid);
        thawedAndDelay(uids, delayTime, reason);
    }

    /**
     * Unregistering errors are only logged, so the reset goes on either way.
     */
    private void unRegisterUid() {
        try{
            ActivityManagerNative.getDefault().unregisterUidObserver(uidOb);
        } catch(Exception e) {
            Log.e(TAG, "unRegis exception", e);
        }
    }

    public FrozenAppController getFrozenCtrl() {
        return mCtrl;
    }

    public MilletUidObserver getUidObserver() {
        return uidOb;
    }

    /**
     * Runs on the looper given to the constructor; posted runnables run on the same thread, so the
     * sets are changed from this thread only.
     */
    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
        // arg1 is the uid, arg2 is 1 to freeze or 0 to thaw, and obj is the reason string; other
        // arg2 values do nothing.
        case MSG_ADD_FROZENLIST:
            {
                Set<Integer> uids = new HashSet<>();
                uids.add(msg.arg1);
                if (msg.arg2 == 1) {

                    // A camera freeze whose reason contains "frozenMillet" is put off by 35 s; the
                    // break leaves the switch without freezing now.
                    if (msg.obj != null && ((String)msg.obj).contains("frozenMillet") &&
                            "com.android.camera".equals(MilletUidObserver.getPkgNameByUid(msg.arg1))) {
                        final String camReason = (String)msg.obj;
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                frozen(uids, 0, camReason);
                            }
                        }, 35*1000);
                        break;
                    }

                    frozen(uids, 0, (String)msg.obj);
                } else if (msg.arg2 == 0) {
                    thawed(uids, 0, (String)msg.obj);
                }
                break;
            }
        // Handles the first screen-on only. VERSION_TWO thaws just the top app, wallpaper, widget
        // and system-app uids and keeps the rest frozen. Otherwise everything is thawed.
        case MSG_SCREEN_ON:
            Log.d(TAG, "MSG_SCREEN_ON " + mCtrl.getChangeFrozenStrategy());
            if (isAlreadyScreenOn) return;

            isAlreadyScreenOn = true;
            if (enabled) {
                if (MilletUtils.VERSION_TWO) {
                    int[] mList = FreezeBinder.getInstance().getFrozenUids(1);
                    Set<Integer> frozen = new HashSet<>();
                    frozen.clear();

                    for (int i = 0; i < mList.length; i++) {
                        if (MilletUtils.isTopApp(mList[i]) ||
                            mList[i] == mPolicy.getWallpaper() ||
                            MilletUtils.isWidget(mList[i]) ||
                            MilletUidObserver.getIsSystemApp(mList[i])) {
                            frozen.add(mList[i]);

                        }
                    }
                    if (frozen.size() > 0) {
                        thawed(frozen, 0, "screen on");
                    }
                } else {
                    FreezeBinder.getInstance().thawAll("screen on", false);
                }
            }
            // With VERSION_TWO, restoreRes runs 300 ms later, so frozenList is refilled from the
            // uids still frozen at that time.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    restoreRes(MSG_SCREEN_ON);
                }
            }, MilletUtils.VERSION_TWO ? 300 : 0);

            uidOb.setScreenState(isAlreadyScreenOn);
            mPolicy.checkSleepMode();
            mCtrl.notifyEvent(11, null);

            if (mCtrl.getBrightCtrl() != null) {
                mCtrl.getBrightCtrl().setScreenState(true);
                // Retry duty moves to the bright handler: local retries stop, the failed set is
                // handed over and the bright handler retries at once.
                removeMessages(MSG_REPEAT_TRY);

                MilletBrightHandler hand = (MilletBrightHandler)mCtrl.getBrightCtrl().getHandler();
                hand.addFailedList(failedFrozenList);
                hand.sendMessage(hand.obtainMessage(MSG_REPEAT_TRY));
            }
            break;
        // Handles the first screen-off only. The policy calls run before the flag flips, then
        // retries move back from the bright handler to this one.
        case MSG_SCREEN_OFF:
            Log.d(TAG, "MSG_SCREEN_OFF " + isAlreadyScreenOn);
            if (!isAlreadyScreenOn) return;
            mPolicy.dealNoRestrictApp();
            mPolicy.dealFindDeviceOpen(mCtx);

            isAlreadyScreenOn = false;
            uidOb.setScreenState(isAlreadyScreenOn);
            mCtrl.notifyEvent(12, null);

            if (mCtrl.getBrightCtrl() != null) {
                mCtrl.getBrightCtrl().setScreenState(false);

                MilletBrightHandler hand = (MilletBrightHandler)mCtrl.getBrightCtrl().getHandler();
                hand.removeMessages(MSG_REPEAT_TRY);
                addFailedList(hand.getFailedList());

                sendMessage(obtainMessage(MSG_REPEAT_TRY));
            }
            break;
        // Starts a native query for arg1 and arms a 5 s timeout, which an accepted MSG_BINDER_ST
        // removes.
        case MSG_QUERY:
            {
                int uid = msg.arg1;
                mCtrl.callNativeQuery(uid);
                queryTime = SystemClock.elapsedRealtime();
                Message timeoutMsg = Message.obtain();
                timeoutMsg.what = MSG_QUERY_TIMEOUT;
                timeoutMsg.arg1 = uid;
                sendMessageDelayed(timeoutMsg, 5 * 1000);
                break;
            }
        // Bundle holds uid, reason type and pid. Types 0 and 1 answer the current query and start
        // the next one in queryList. Type 1 means busy and type 0 lets the uid run in background.
        // Without VERSION_TWO, types 2 to 4 record a pid.
        case MSG_BINDER_ST:
            int uid = msg.getData().getInt("uid");
            if (!checkCanFrozen(uid, "binder_st", msg)) break;
            queryTimeoutCnt = 0;

            mBinderStateRecieved = true;
            // Removes every pending query timeout, not only the one for this uid.
            removeMessages(MSG_QUERY_TIMEOUT);
            int type = msg.getData().getInt("reason");
            if (type == 1 || type == 0) {
                queryList.remove(uid);
                if (queryList.size() > 0) {
                    Message mIntent = obtainMessage(MSG_QUERY, queryList.iterator().next(), 0);
                    mIntent.obj = "receive binder_st";
                    sendMessage(mIntent);
                }
            }
            if (type == 1 && MilletUtils.VERSION_TWO) {
                Set<Integer> mUids = new HashSet<>();
                mUids.add(uid);
                busyStats.put(uid, busyStats.get(uid, 0) + 1);
                // The count was just raised, so it is at least 1; the third busy reply in a row
                // refreezes after 3 * 5000 = 15000 ms.
                thawedAndDelay(mUids, busyStats.get(uid, 1) * BINDER_DELAYED_TIME, "binder busy");
            } else if (type == 1 && !MilletUtils.VERSION_TWO) {
                busyStats.put(uid, busyStats.get(uid, 0) + 1);
                if (busyPids.containsKey(uid)) {
                    thawedPidsAndDelay(busyPids.get(uid).stream().mapToInt(Integer::valueOf).toArray(), uid,
                            busyStats.get(uid, 1) * BINDER_DELAYED_TIME, "binder busy");
                } else {
                    Set<Integer> mUids = new HashSet<>();
                    mUids.add(uid);
                    thawedAndDelay(mUids, busyStats.get(uid, 1) * BINDER_DELAYED_TIME,
                            "binder busy");
                }

                if (DEBUG) {
                    Log.d(TAG, "binder busy uid =" + uid + " delay=" +
                            busyStats.get(uid, 1) * 2000);
                }
                busyPids.remove(uid);
            } else if (type == 0) {
                // Message apps never get the background-run op here; the busy counters for the uid
                // are cleared in any case.
                if (!isMessageApp(uid)) {
                    uidOb.setAppRunInBackGroundOp(uid, true);
                }
                busyStats.delete(uid);
                busyPids.remove(uid);
            } else if (type > 1 && type < 5 && !MilletUtils.VERSION_TWO) {
                int pid = msg.getData().getInt("pid");
                if (!busyPids.containsKey(uid)) {
                    busyPids.put(uid, new HashSet<>());
                }
                busyPids.get(uid).add(pid);
            }
            break;
        // A binder call reached the frozen uid cuid with target pid execPid. A one-way call with a
        // buffer from 1 to 3 is skipped; any other call thaws the uid and refreezes it after 5000
        // ms.
        case MSG_BINDER:
            int callPid = msg.getData().getInt("caller_pid");
            int cuid = msg.getData().getInt("uid");
            int callUid = msg.getData().getInt("caller_uid");
            int execPid = msg.getData().getInt("dst_pid");
            char oneway = msg.getData().getChar("tf_oneway");
            int buffer = msg.getData().getInt("buffer");

            if (!checkCanFrozen(cuid, "binder tp=" + execPid, msg)) break;
            if (buffer < 4 && buffer > 0 && oneway == 'T') {
                break;
            }
            thawedPidsAndDelay(new int[]{execPid}, cuid, BINDER_DELAYED_TIME,
                    BINDER_REASON + " p=" + execPid);
            break;
        // Thaws the uid at once and tries to refreeze it after 3 s if it still has processes. This
        // refreeze does not consult mPendingUidTime. The reason contains "signal", so thawed
        // removes the uid from frozenList even if FreezeBinder reports a partial thaw.
        case MSG_SIG:
            final int sigUid = msg.getData().getInt("uid");
            if (!checkCanFrozen(sigUid, "signal", msg)) break;

            final Set<Integer> sig = new HashSet<>();
            sig.add(sigUid);
            final String ress = "receive signal pid="
                    + msg.getData().getInt("pid");
            thawed(sig, 0, ress);

            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MilletUtils.getPidsForUid(sigUid, mCtx).length > 0) {
                        frozen(sig, 10, ress);
                    }
                }
            }, 3000);
            break;
        // Only uids already in pkgReportList are thawed, and they are refrozen after 10 s.
        case MSG_PKG:
            int pkgUid = msg.getData().getInt("uid");

            if (!checkCanFrozen(pkgUid, "package", msg) || mPolicy == null
                    || !pkgReportList.contains(pkgUid)) {
                break;
            }

            Set<Integer> pkgs = new HashSet<>();
            pkgs.add(pkgUid);
            thawedAndDelay(pkgs, 10 * 1000, "receiver pkg");
            break;
        // Logs the policy lists and this handler's sets without changing them.
        case MSG_STATE_INFO:
            if (mPolicy != null) {
                Log.d(TAG, "show state pkgList:" + mPolicy.getReportList().toString());
                Log.d(TAG, "show state pkgDelayList:" + mPolicy.getDelayUids().toString());
            }
            Log.d(TAG, "show state pkgReportList:" + pkgReportList.toString());
            Log.d(TAG, "show state frozenList:" + frozenList.toString());
            Log.d(TAG, "show state queryList:" + queryList.toString());
            Log.d(TAG, "enabled:" + enabled + " isAlreadyScreenOn=" + isAlreadyScreenOn
                    + " changeStrategy=" + mCtrl.getChangeFrozenStrategy());
            break;
        // Thaws all uids, then restoreRes cancels pending work and clears state. The uid observer
        // is unregistered, but enabled is left as it is.
        case MSG_RESET_DATA:
            Log.d(TAG, "reset_data");
            FreezeBinder.getInstance().thawAll("reset data", false);
            restoreRes(MSG_RESET_DATA);

            unRegisterUid();
            mCtrl.setChangeFrozenStrategy(true, 4, false);
            break;
        // Marks arg1 as reported, so later MSG_PKG events for it are acted on, and passes arg1 and
        // arg2 to the native set.
        case MSG_SET_PKG_DATA:
            pkgReportList.add(msg.arg1);
            Log.d(TAG, "set_pkg_data uid=" + msg.arg1 + " " + msg.arg2);
            mCtrl.callNativeSet(msg.arg1, msg.arg2);
            break;
        // Delay is 10 ms per uid, so 4 delayed uids refreeze after 40 ms. thawedAndDelay copies
        // the uids before the policy list is reset.
        case MSG_PKG_DELAY_THAWED:
            thawedAndDelay(mPolicy.getDelayUids(),
                    mPolicy.getDelayUids().size() * 10, "pkgOrBinder timeout");
            mPolicy.resetDelayList();
            break;
        // Set.add returns false for a duplicate, and only a first entry into an empty list sends
        // MSG_QUERY; later uids wait for the binder_st chain.
        case MSG_QUERYLIST_ADD:
            int listuid = msg.arg1;
            if (queryList.add(listuid) && queryList.size() == 1) {
                Message mIntent = obtainMessage(MSG_QUERY, listuid, 0);
                mIntent.obj = "querylist first";
                sendMessage(mIntent);
            }
            break;
        // Each timeout up to the 20th, while the screen is off, adds the timed-out uid to
        // queryList. It then thaws queryList and the policy's delay uids for count * 5000 ms, so
        // the 4th timeout waits 20000 ms. Past 20 the handler resets.
        case MSG_QUERY_TIMEOUT:
            queryTimeoutCnt++;
            Log.d(TAG, "nativeQuery timeout!!!! uid=" + msg.arg1
                    + " cnt=" + queryTimeoutCnt);
            if (queryTimeoutCnt <= 4 * 5 && !isAlreadyScreenOn) {
                queryList.add(msg.arg1);
                thawedAndDelay(queryList, queryTimeoutCnt * BINDER_DELAYED_TIME, "nativequery timeout");
                thawedAndDelay(mPolicy.getDelayUids(), queryTimeoutCnt * BINDER_DELAYED_TIME,
                        "nativequery timeout");
            } else {
                if (queryTimeoutCnt > 4 * 5) {
                    queryTimeoutCnt = 0;
                    Message mIntent = Message.obtain();
                    mIntent.what = MSG_RESET_DATA;
                    sendMessage(mIntent);
                }
            }
            // Runs in every branch, so the next frozen uid starts a new query chain from an empty
            // list.
            queryList.clear();
            mPolicy.resetDelayList();
            break;
        // Freezes a new process's uid at once when enabled and the strategy is on; frozen() still
        // skips it while the screen flag is on.
        case MSG_NEW_PROCESS:
            if (enabled && mCtrl.getChangeFrozenStrategy()) {
                uid = msg.arg1;
                Set<Integer> mUids = new HashSet<>();
                mUids.add(uid);
                frozen(mUids, 30, "new process");
            }
            break;
        // arg1 of 1 means charging; when the screen is off, every uid is thawed and restored. The
        // strategy is updated with the charging state either way.
        case MSG_BATTEY:
            int charging = msg.arg1;
            if (charging == 1 && !isAlreadyScreenOn) {
                FreezeBinder.getInstance().thawAll("battery charging", false);
                restoreRes(MSG_BATTEY);
            }
            Log.d(TAG, "plugged=" + charging);
            mCtrl.setChangeFrozenStrategy(charging == 1,
                    1, false);
            break;
        // Only a change of state acts: becoming ready enables freezing, registers the uid observer
        // and screen events, and sets the strategy 3 s later. Becoming not ready disables freezing
        // and queues a reset, whose restoreRes also cancels that delayed call if it has not run
        // yet.
        case MSG_HANDSHAKE:
            boolean ready = (msg.getData().getChar("ready") == 'T');
            if (!enabled && ready) {
                enabled = true;
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mCtrl.setChangeFrozenStrategy(true,
                                8, true);
                    }
                }, 3000);
                registerUid();
                mPolicy.registerScreenEvent();
            } else if (enabled && !ready) {
                enabled = false;
                mCtrl.setChangeFrozenStrategy(false, 8,
                        false);
                Message mIntent = Message.obtain();
                mIntent.what = MSG_RESET_DATA;
                sendMessage(mIntent);
            }
            break;
        case MSG_THAW_OTHER:
            int cur = msg.getData().getInt("uid");
            int pid = msg.getData().getInt("pid");
            int module = msg.getData().getInt("module");

            if (DEBUG) {
                Log.d(TAG, "thaw other module=" + module + " uid=" + cur);
            }
            // Removed from frozenList before the screen check, so the list matches even when the
            // handler returns early.
            frozenList.remove(cur);
            if (isAlreadyScreenOn && !MilletUtils.VERSION_TWO) return;

            if (MilletUtils.VERSION_TWO) {
                Set<Integer> mUids = new HashSet<>();
                mUids.add(cur);

                // Module 1000 gets its own reason label; the uid is refrozen after 5000 ms.
                String reason = (module == 1000) ? "from aurogon"
                   : "from module " + module;
                thawedAndDelay(mUids, BINDER_DELAYED_TIME, reason);
            }
            break;
        // With a package name, only that package's uid is thawed, if the policy allows sync.
        // Otherwise each allowed uid of the array is thawed. No refreeze is scheduled.
        case MSG_SYNC:
            int[] arrUids = msg.getData().getIntArray("uids");
            String syncPkg = msg.getData().getString("pkg");
            String mReason = msg.getData().getString("reason");
            int syncState = msg.getData().getInt("state");
            int scene = msg.getData().getInt("scene");

            Log.d(TAG, "MSG_SYNC:" + mReason + " pkg:" + syncPkg + " state=" +
                    syncState + " scene=" + scene);
            if (syncPkg != null) {
                int syncUid = PackageUtil.getUidByPackageName(mCtx, syncPkg);
                if (mPolicy.isAllowSync(syncUid, syncPkg)) {
                    Set<Integer> frozen = new HashSet<>();
                    frozen.clear();
                    frozen.add(syncUid);
                    thawed(frozen, 0, mReason);
                }
            } else {
                Set<Integer> mFro = new HashSet<>();
                mFro.clear();

                for (int i : arrUids) {
                    if (mPolicy.isAllowSync(i, syncPkg)) {
                        mFro.add(i);
                    }
                }
                if (mFro.size() > 0) {
                    thawed(mFro, 0, mReason);
                }
            }
            break;
        // While the screen is off and the strategy is on, every frozen uid is thawed and refrozen
        // after 5000 ms. Several uids means no deadline holds the refreeze back.
        case MSG_KEYCODE:
        {
            String eventReason = "handleMessage what = " + msg.what;
            if (isAlreadyScreenOn || !mCtrl.getChangeFrozenStrategy()) {
                break;
            }

            if (msg.what == MSG_KEYCODE) {
                eventReason = "" + msg.getData().getInt("eventcode");
            }
            int[] mList = FreezeBinder.getInstance().getFrozenUids(1);
            if (mList.length == 0) {
                break;
            }
            Set<Integer> frozen = new HashSet<>();
            for (int i = 0; i < mList.length; i++) {
                frozen.add(mList[i]);
            }
            if (frozen.size() > 0) {
                if (!MilletUtils.VERSION_TWO) {
                    // Without VERSION_TWO, all pending refreezes, retries and timeouts are dropped
                    // first, so only the refreeze posted below remains.
                    removeCallbacksAndMessages(null);
                }
                thawedAndDelay(frozen, BINDER_DELAYED_TIME, "eventReason =" + eventReason);
            }
            break;
         }
        // When VERSION_TWO is set or the screen is off, and the strategy is on, the broadcast's
        // uid is thawed for 5000 ms, but only if FreezeBinder reports it frozen.
        case MSG_ORDER_BROADCAST:
            String eventReason = "off state = " + msg.getData().getInt("state")
                + " pid= " + msg.getData().getInt("pid")
                + " uid= " + msg.getData().getInt("uid")
                + " action = " + msg.getData().getString("action");
            if (DEBUG) {
                Log.d(TAG, eventReason);
            }
            if ((MilletUtils.VERSION_TWO || !isAlreadyScreenOn) && mCtrl.getChangeFrozenStrategy()) {
                int[] t = {msg.getData().getInt("pid")};
                uid = msg.getData().getInt("uid");

                int[] mList = FreezeBinder.getInstance().getFrozenUids(1);
                for (int i = 0; i < mList.length; i++) {
                    if (uid == mList[i]) {
                        thawedPidsAndDelay(t, uid, BINDER_DELAYED_TIME, "eventReason =" + eventReason);
                        break;
                    }
                }
            }
            break;
        // Thaws the starting uid with no refreeze scheduled.
        case MSG_ACTIVITY_START_EVENT:
            {
                int mUid = msg.getData().getInt("uid");
                Set<Integer> mUids = new HashSet<>();
                mUids.clear();
                mUids.add(mUid);
                thawed(mUids, 0, "activity start");
                break;
            }
        // A package under "thirty_apps_start" is thawed for 5000 ms; without it the bundle goes to
        // the policy.
        case MSG_BLUETOOTH:
            String pkg = msg.getData().getString("thirty_apps_start");
            if (pkg != null) {
                int bUid = PackageUtil.getUidByPackageName(mCtx, pkg);
                Set<Integer> mFro = new HashSet<>();
                mFro.add(bUid);
                thawedAndDelay(mFro, BINDER_DELAYED_TIME, "thirty nearby uid=" + bUid);
            } else {
                mPolicy.dealBluetoothEvent(msg.getData());
            }
            break;
        // Thaws the target package's uid for 5000 ms only if it is currently frozen.
        case MSG_GEO_EVENT:
            String targetPkg = msg.getData().getString("target-package");
            int transitionEvent = msg.getData().getInt("transition-event");
            int gUid = PackageUtil.getUidByPackageName(mCtx, targetPkg);
            Log.d(TAG, "geo pkg = " + targetPkg + " uid=" + gUid
                    + " event=" + transitionEvent);

            int[] mList = FreezeBinder.getInstance().getFrozenUids(1);
            if (mList.length == 0) {
                break;
            }
            for (int i = 0; i < mList.length; i++) {
                if (gUid == mList[i]) {
                    Set<Integer> frozen = new HashSet<>();
                    frozen.add(gUid);
                    thawedAndDelay(frozen, BINDER_DELAYED_TIME, "Geo event=" + transitionEvent);
                    break;
                }
            }
            break;
        // Clears duplicate retries, then freezes a copy because frozen() changes the set it gets.
        // A new retry follows every 5000 ms while failures remain, and frozen() leaves the failed
        // set unchanged while the screen flag is on.
        case MSG_REPEAT_TRY:
            removeMessages(MSG_REPEAT_TRY);
            if (DEBUG) {
                Log.d(TAG, " retry failedFrozenList:" + failedFrozenList.toString());
            }
            Set<Integer> mFrz = new HashSet<>();
            for (Integer uid1 : failedFrozenList) {
                mFrz.add(uid1);
            }
            frozen(mFrz, 0, "retry");
            if (failedFrozenList.size() > 0) {
                sendMessageDelayed(this.obtainMessage(MSG_REPEAT_TRY), 5000);
            }
            break;
        }
    }

    /**
     * Reports only uids tracked in frozenList, which restoreRes clears, and MSG_THAW_OTHER and
     * thaws shrink.
     */
    public boolean inFrozenList(Integer uid) {
        return frozenList.contains(uid);
    }

}
