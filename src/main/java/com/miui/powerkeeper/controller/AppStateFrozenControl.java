/*
 * Runs the freeze state machine for one uid. FrozenAppController creates one instance per uid and
 * delivers events to handleEvent through its handler, and the code moves mState among thawed (2),
 * freezing (3) and frozen (1). A freeze attempt runs isAllowFrozenNow's ordered checks. If they
 * pass, it blocks the uid's wakelocks, swaps its location policy for the frozen one, and reports
 * the frozen state with the last collected pids to whetstone and, when enabled, to the kernel. If
 * they fail, a reason is recorded and the EVENT_APP_FROZEN_FAIL case picks a retry delay or gives
 * up; thawing undoes the three steps in the same order.
 */
package com.miui.powerkeeper.controller;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class AppStateFrozenControl implements IAppControlActionMethod {

    /**
     * Owning controller, which supplies the context, handler, PowerKeeperManager and the rule,
     * notification and wakelock helpers.
     */
    final FrozenAppController controller;
    private static final int DEFAULT_POLICY_VALUE = -1;
    private static final int POLICY_LOCATION_WHEN_APP_IN_FROZEN = 4;
    /**
     * Values passed to whetstone; the frozen value 1 also serves as mState's frozen state, equal
     * to FrozenAppController.APP_FROZEN.
     */
    private static final int APP_STATE_THAWED_FOR_WHETSTONE = 0x00;
    private static final int APP_STATE_FROZEN_FOR_WHETSTONE = 0x01;
    /**
     * Retry delay of 60 s used when a freeze is blocked by activity, missing pids or a
     * notification.
     */
    private static final int DEFAULT_DELAY_TIME_WHEN_FROZEN_BLOCKED = 60000;
    /**
     * After a single wake-up event thaws a frozen uid, freezing is retried after 30 s.
     */
    private static final int DEFAULT_DELAY_TIME_WHEN_APP_THAWED_BY_SINGLE_EVENT = 30000;
    /**
     * After a process of a frozen uid dies, freezing is retried after 2 minutes (120000 ms).
     */
    private static final int DEFAULT_DELAY_TIME_WHEN_APP_KILLED_CHECK_AGAIN = 1000 * 60 * 2;
    public int mUid;
    /**
     * One of APP_THAWED (2), APP_FREEZING (3) or APP_STATE_FROZEN_FOR_WHETSTONE (1); freezing
     * means a freeze is pending or was refused, and delayed runnables act only while it holds.
     */
    public int mState;
    /**
     * Last event that changed state, -1 until the first; the service-end and screen-off cases read
     * it to decide whether to refreeze.
     */
    public int mEvent;

    /**
     * Location policy saved just before freezing and restored on thaw; -1 marks no saved value.
     */
    private int mLocationPolicy;
    public boolean mIsForeground;
    private int mFrozenFailedReason;
    /**
     * Counts checks that found no pids; after the third such check the retries stop and the count
     * resets.
     */
    public int mHasNoPidsCnt;
    /**
     * Boxed pids of this uid from the most recent check, read by the FrozenUtil probes and sent to
     * the kernel on freeze.
     */
    private ArrayList mPids;

    public AppStateFrozenControl(FrozenAppController controller, int uid, int appState) {
        this.controller = controller;
        mFrozenFailedReason = FrozenAppController.FROZEN_OK;
        mHasNoPidsCnt = 0x00;
        mPids = new ArrayList();
        this.mUid = uid;
        this.mState = appState;
        this.mEvent = -1;
        this.mLocationPolicy = FrozenUtil.getCurLocationPolicyByUid(mUid);
        this.mIsForeground = controller.mPowerKeeperManager.isUidForeground(this.mUid);
    }

    /**
     * Negative reasons, and reasons above the reason-string count, are ignored and leave the
     * previous reason in place.
     */
    private void setFrozenFailedReason(int reason) {
        if ((FrozenAppController.mFailedReasonString.length >= reason) && (reason >= 0)) {
            mFrozenFailedReason = reason;
        }

    }

    /**
     * Used by the controller's dump; the reason indexes mFailedReasonString, so reason 4 prints
     * hasNotifitionSceenOn.
     */
    final String getFrozenFailedReasonString() {
        return FrozenAppController.mFailedReasonString[mFrozenFailedReason];
    }

    private int getFrozenFailedReason() {
        return mFrozenFailedReason;
    }

    /**
     * Rebuilds the pid list from running processes whose uid matches. It is only called with
     * mPids, so the clear and the adds touch the same list. A failed query is logged and leaves
     * the list as filled so far, and a count of 0 is then read as having no pids.
     */
    private int getAppAllPids(ArrayList alllPids) {
        alllPids.clear();
        ActivityManager am = (ActivityManager) controller.mContext.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : list) {
                if (runningAppProcessInfo.uid == mUid) {
                    mPids.add(runningAppProcessInfo.pid);
                }
            }
        } catch (Exception e) {
            Log.e(FrozenAppController.TAG, "getAppAllPids", e);
        }
        return alllPids.size();
    }

    /**
     * Stops at the first check that blocks and records its reason. The controller-state checks run
     * before the per-process ones, and the pid list must be collected before the FrozenUtil probes
     * because they read mPids. Returns true, with reason FROZEN_OK, only when nothing blocks.
     */
    public boolean isAllowFrozenNow() {
        boolean isAllowFrozen = false;
        if (!controller.appIsAllowToFrozen(mUid)) {
            setFrozenFailedReason(FrozenAppController.FROZEN_FAIL_REASON_UID_STATE_DONT_ALLOW);
            Log.d(FrozenAppController.TAG, "FrozenAPP, not allow to frozen by policy");
        } else if (controller.mPowerKeeperManager.isUidForeground(mUid)) {
            setFrozenFailedReason(FrozenAppController.FROZEN_FAIL_REASON_UID_IS_IN_FOREGROUND);
            Log.d(FrozenAppController.TAG, "FrozenAPP, is in foreground");
        } else if (controller.mPowerKeeperManager.getAppActiveState(mUid)) {
            Log.v(FrozenAppController.TAG, "FrozenAPP, is active");
            setFrozenFailedReason(FrozenAppController.FROZEN_FAIL_REASON_UID_IS_ACTIVE);
        } else if (0 == getAppAllPids(mPids)) {
            mHasNoPidsCnt++;
            setFrozenFailedReason(FrozenAppController.FROZEN_FAIL_REASON_UID_HAS_NO_PIDS);
            Log.d(FrozenAppController.TAG, "FrozenAPP, has no pids");
        } else if (FrozenUtil.isHasRunningStateProcess(mPids)) {
            Log.d(FrozenAppController.TAG, "FrozenAPP, has running process");
            setFrozenFailedReason(
                    FrozenAppController.FROZEN_FAIL_REASON_HAS_RUNNING_PROCESSES);
        } else if (FrozenUtil.isExectingService(mPids)) {
            Log.d(FrozenAppController.TAG, "FrozenAPP, has executing service");
            setFrozenFailedReason(
                    FrozenAppController.FROZEN_FAIL_REASON_HAS_EXECTINGSERVICES);
        } else if (FrozenUtil.isReceivingBroadcast(mPids)) {
            Log.d(FrozenAppController.TAG, "FrozenAPP, is receiving broadcast");
            setFrozenFailedReason(
                    FrozenAppController.FROZEN_FAIL_REASON_HAS_RECEIVEING_BROADCAST);
        } else if (FrozenUtil.isHasProcessOOMTooLow(mPids)) {
            Log.d(FrozenAppController.TAG, "FrozenAPP, is HasProcessOOMTooLow");
            setFrozenFailedReason(
                    FrozenAppController.FROZEN_FAIL_REASON_HAS_TOO_LOW_OOM_PROCESS);
        } else if (controller.isScreenOn() && controller.isHasNotification(mUid)) {
            Log.v(FrozenAppController.TAG, "FrozenAPP, has notification");
            setFrozenFailedReason(FrozenAppController.
                    FROZEN_FAIL_REASON_HAS_NOTIFICATION_SCEEN_ON);
        } else {
            setFrozenFailedReason(FrozenAppController.FROZEN_OK);
            isAllowFrozen = true;
        }
        return isAllowFrozen;
    }

    public void init() {

    }

    /**
     * Copies the boxed pids gathered by the last isAllowFrozenNow into an int array for the native
     * kernel call.
     */
    public void noticeFrozenEventToOthers() {
        int[] pids = new int[mPids.size()];
        for (int i = 0; i < mPids.size(); i++) {
            pids[i] = (int) mPids.get(i);
        }
        FrozenUtil.noticeFrozenEventToWhetstone(mUid, APP_STATE_FROZEN_FOR_WHETSTONE);
        FrozenUtil.noticeFrozenEventToKernel(mUid, pids);
    }

    public void noticeThawedEventToOthers() {
        FrozenUtil.noticeThawedEventToWhetstone(mUid, APP_STATE_THAWED_FOR_WHETSTONE);
        FrozenUtil.noticeThawedEventToKernel(mUid);
    }

    @Override
    public void frozenAppNow() {
        // Already frozen: nothing to do.
        if (APP_STATE_FROZEN_FOR_WHETSTONE == mState) {
            return;
        }
        if (isAllowFrozenNow()) {
            blockAllWakelocks();
            saveOldPolicyAndSetDefaultPolicy();
            noticeFrozenEventToOthers();
            mState = APP_STATE_FROZEN_FOR_WHETSTONE;
            Log.v(FrozenAppController.TAG, " frozenAppNow " + toString() + " success");
        } else {
            // Set to freezing before dispatching the failure, because the EVENT_APP_FROZEN_FAIL
            // case acts only in the freezing state.
            mState = FrozenAppController.APP_FREEZING;
            handleEvent(FrozenAppController.EVENT_APP_FROZEN_FAIL);
        }
    }

    @Override
    public void frozenAppLater(int delayMillis) {
        // Negative delays are ignored; zero posts an immediate attempt.
        if (delayMillis < 0) {
            return;
        }
        // The state becomes freezing at once. The runnable freezes only if the state is still
        // freezing when it runs, so a thaw in between (which sets thawed) cancels it without
        // removing the runnable. With no handler nothing is posted and the state stays freezing.
        mState = FrozenAppController.APP_FREEZING;
        if (controller.mHandler != null) {
            mState = FrozenAppController.APP_FREEZING;
            controller.mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mState == FrozenAppController.APP_FREEZING) {
                        frozenAppNow();
                    }
                }
            }, delayMillis);
            Log.d(FrozenAppController.TAG, " frozenAppLater : " + toString() + delayMillis);
        }
    }

    /**
     * Runs the reversal steps whatever the current state; resumeOldPolicy itself restores only
     * when the frozen policy is still in place.
     */
    @Override
    public void thawedAppNow() {
        mState = FrozenAppController.APP_THAWED;
        resumeAllWakelocks();
        resumeOldPolicy();
        noticeThawedEventToOthers();
        // The foreground flag is refreshed here because a thaw often follows the uid coming to the
        // foreground.
        mIsForeground = controller.mPowerKeeperManager.isUidForeground(mUid);
        Log.v(FrozenAppController.TAG, " thawedAppNow : " + toString());
    }

    @Override
    public void handleEvent(int event) {

        switch (event) {
            // A dying process thaws a frozen uid and retries freezing after 2 minutes; a freezing
            // uid is only thawed, which also voids any pending delayed freeze.
            case FrozenAppController.EVENT_APP_KILLING:
                if (APP_STATE_FROZEN_FOR_WHETSTONE == mState) {
                    mEvent = FrozenAppController.EVENT_APP_KILLING;
                    printEventAndState();
                    thawedAppNow();
                    frozenAppLater(DEFAULT_DELAY_TIME_WHEN_APP_KILLED_CHECK_AGAIN);
                } else if (FrozenAppController.APP_FREEZING == mState) {
                    mEvent = FrozenAppController.EVENT_APP_KILLING;
                    printEventAndState();
                    thawedAppNow();
                }
                break;
            case FrozenAppController.EVENT_APP_TO_FOREGROUND:
                if (FrozenAppController.APP_THAWED != mState) {
                    mEvent = FrozenAppController.EVENT_APP_TO_FOREGROUND;
                    printEventAndState();
                    thawedAppNow();
                }
                break;
            // The rule checker asked for freezing: try at once unless already frozen.
            case FrozenAppController.EVENT_APP_CHECKER_SET_FROZEN:
                if ((FrozenAppController.APP_THAWED == mState) || (FrozenAppController.APP_FREEZING == mState)) {
                    mEvent = FrozenAppController.EVENT_APP_CHECKER_SET_FROZEN;
                    printEventAndState();
                    frozenAppNow();
                }
                break;
            case FrozenAppController.EVENT_APP_CHECKER_SET_THAWED:
                if (FrozenAppController.APP_THAWED != mState) {
                    mEvent = FrozenAppController.EVENT_APP_CHECKER_SET_THAWED;
                    printEventAndState();
                    thawedAppNow();
                }
                break;
            // Service start thaws a frozen or freezing uid; the controller's exec-service flag is
            // set in every case.
            case FrozenAppController.EVENT_APP_EXCUTING_SERVICE_START:
                if (FrozenAppController.APP_THAWED != mState) {
                    mEvent = FrozenAppController.EVENT_APP_EXCUTING_SERVICE_START;
                    printEventAndState();
                    thawedAppNow();
                }
                controller.mUidExecServiceState.put(mUid, true);
                break;

            case FrozenAppController.EVENT_APP_EXCUTING_SERVICE_END:
                if (FrozenAppController.APP_THAWED == mState) {
                    // Refreezes only when the service start was the last event, which happens when
                    // that start is what thawed the uid; a uid that was already thawed at the
                    // start stays thawed.
                    if (FrozenAppController.EVENT_APP_EXCUTING_SERVICE_START == mEvent) {
                        printEventAndState();
                        frozenAppNow();
                    }
                    mEvent = FrozenAppController.EVENT_APP_EXCUTING_SERVICE_END;
                }
                controller.mUidExecServiceState.put(mUid, false);
                break;
            // Chooses what to do after a refused freeze. Transient activity retries in 60 s;
            // foreground or a disallowing rule gives up and returns to thawed. A notification
            // retries only if the screen has gone off since the check; otherwise nothing is
            // scheduled and the state stays freezing.
            case FrozenAppController.EVENT_APP_FROZEN_FAIL:
                if (FrozenAppController.APP_FREEZING == mState) {
                    mEvent = FrozenAppController.EVENT_APP_FROZEN_FAIL;
                    printEventAndState();
                    switch (getFrozenFailedReason()) {
                        case FrozenAppController.FROZEN_FAIL_REASON_HAS_EXECTINGSERVICES:
                        case FrozenAppController.FROZEN_FAIL_REASON_HAS_RECEIVEING_BROADCAST:
                        case FrozenAppController.FROZEN_FAIL_REASON_HAS_TOO_LOW_OOM_PROCESS:
                        case FrozenAppController.FROZEN_FAIL_REASON_HAS_RUNNING_PROCESSES:
                        case FrozenAppController.FROZEN_FAIL_REASON_UID_IS_ACTIVE:
                            frozenAppLater(DEFAULT_DELAY_TIME_WHEN_FROZEN_BLOCKED);
                            break;
                        case FrozenAppController.FROZEN_FAIL_REASON_UID_IS_IN_FOREGROUND:
                        case FrozenAppController.FROZEN_FAIL_REASON_UID_STATE_DONT_ALLOW:
                            mState = FrozenAppController.APP_THAWED;
                            break;

                        case FrozenAppController.FROZEN_FAIL_REASON_HAS_NOTIFICATION_SCEEN_ON:
                            if (!controller.isScreenOn()) {
                                frozenAppLater(DEFAULT_DELAY_TIME_WHEN_FROZEN_BLOCKED);
                            }
                            break;
                        case FrozenAppController.FROZEN_FAIL_REASON_UID_HAS_NO_PIDS:
                            // The count rises on each no-pid check: counts 1 and 2 retry after 60
                            // s, and the third (count 3) resets it to 0 with no retry, leaving the
                            // state freezing.
                            if (mHasNoPidsCnt > 0x02) {
                                mHasNoPidsCnt = 0x00;
                            } else {
                                frozenAppLater(DEFAULT_DELAY_TIME_WHEN_FROZEN_BLOCKED);
                            }
                            break;

                        default:
                    }
                }
                break;
            // A single wake-up thaws a freezing uid for good, but thaws a frozen uid only briefly,
            // with a refreeze in 30 s.
            case FrozenAppController.EVENT_WAKE_UP_APP_SINGLE_EVENT:
                if (FrozenAppController.APP_FREEZING == mState) {
                    mEvent = FrozenAppController.EVENT_WAKE_UP_APP_SINGLE_EVENT;
                    printEventAndState();
                    thawedAppNow();
                } else if (APP_STATE_FROZEN_FOR_WHETSTONE == mState) {
                    mEvent = FrozenAppController.EVENT_WAKE_UP_APP_SINGLE_EVENT;
                    printEventAndState();
                    thawedAppNow();
                    frozenAppLater(DEFAULT_DELAY_TIME_WHEN_APP_THAWED_BY_SINGLE_EVENT);
                }
                break;
            // Screen on thaws any frozen or freezing uid that has a notification; this event
            // reaches every running uid.
            case FrozenAppController.EVENT_SCEEN_ON:
                if ((FrozenAppController.APP_THAWED != mState) &&
                        controller.isHasNotification(mUid)) {
                    mEvent = FrozenAppController.EVENT_SCEEN_ON;
                    printEventAndState();
                    thawedAppNow();
                }
                break;
            // Screen off retries freezing in 60 s only for a thawed uid whose last event was that
            // screen-on thaw, or whose last failure was the screen-on notification reason.
            case FrozenAppController.EVENT_SCEEN_OFF:
                if (((FrozenAppController.APP_THAWED == mState)) &&
                        ((FrozenAppController.EVENT_SCEEN_ON == mEvent) ||
                                ((FrozenAppController.EVENT_APP_FROZEN_FAIL == mEvent) &&
                                        ((FrozenAppController.FROZEN_FAIL_REASON_HAS_NOTIFICATION_SCEEN_ON ==
                                                getFrozenFailedReason()))))) {
                    mEvent = FrozenAppController.EVENT_SCEEN_OFF;
                    printEventAndState();
                    frozenAppLater(DEFAULT_DELAY_TIME_WHEN_FROZEN_BLOCKED);
                }
                break;

            default:
                break;
        }
    }

    private void printEventAndState() {
        Log.d(FrozenAppController.TAG, ">>> event = " + mEvent + " >>> state = " + mState +
                " uid " + mUid);
    }

    /**
     * The current policy is read just before it is overwritten so thaw can restore it; a
     * NullPointerException, such as when FrozenUtil.init has not run, is only logged.
     */
    public void saveOldPolicyAndSetDefaultPolicy() {
        try {
            this.mLocationPolicy = FrozenUtil.getCurLocationPolicyByUid(mUid);
            FrozenUtil.setLocationPolicyByUid(mUid, POLICY_LOCATION_WHEN_APP_IN_FROZEN);
            Log.d(FrozenAppController.TAG, "saveOldPolicyAndSetDefaultPolicy uid = " + mUid +
                    " old policy = " + mLocationPolicy);
        } catch (NullPointerException e) {
            Log.e(FrozenAppController.TAG, "saveOldPolicyAndSetDefaultPolicy uid = " + mUid);
        }
    }

    public void resumeOldPolicy() {
        try {
            // Restores only when a value was saved and the uid still holds the frozen policy (4),
            // so a policy changed by others while frozen is kept.
            if ((DEFAULT_POLICY_VALUE != mLocationPolicy) && (POLICY_LOCATION_WHEN_APP_IN_FROZEN ==
                    FrozenUtil.getCurLocationPolicyByUid(mUid))) {
                FrozenUtil.setLocationPolicyByUid(mUid, mLocationPolicy);
                Log.d(FrozenAppController.TAG, "resumeOldPolicy setUidPolicy uid = " + mUid +
                        " policy = " + mLocationPolicy);
            }
        } catch (NullPointerException e) {
            Log.e(FrozenAppController.TAG, "resumeOldPolicy uid = " + mUid);
        }
    }

    /**
     * Wakelock blocking goes through the controller's wakelock manager; failures there are only
     * logged.
     */
    public void blockAllWakelocks() {
        controller.updateWakelockBlockedUid(mUid, true);
    }

    public void resumeAllWakelocks() {
        controller.updateWakelockBlockedUid(mUid, false);
    }

    /**
     * Used by freeze and thaw logs and by the controller's dump.
     */
    @Override
    public String toString() {
        String uidString = " uid: " + mUid;
        String stateString = " mState:" + mState;
        String eventString = " mEvent:" + mEvent;
        String forgroundString = " mIsForeground:" + mIsForeground;
        String locationString = " mLocationPolicy:" + mLocationPolicy;
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(uidString);
        sb.append(stateString);
        sb.append(eventString);
        sb.append(forgroundString);
        sb.append(locationString);
        sb.append("}");
        return sb.toString();
    }
}
