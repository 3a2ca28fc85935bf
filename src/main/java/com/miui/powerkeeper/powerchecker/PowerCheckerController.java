/*
 * Power-checker events are funnelled onto one Handler thread, so that the policy decisions, app
 * kills and the shared notification summary are all processed in order on the given Looper. The
 * public methods only post messages, and InternalHandler runs them in the order they were posted.
 * For each exceed event, handleAction resolves a package and a process name, asks
 * PowerCheckerPolicy for a rule, and may add a notification entry or kill the app before
 * forwarding the event to PowerCheckerProcessNotifier. A checker round is expected to post start,
 * then its events, then complete: start clears the collected entries and complete publishes them
 * as one notification.
 */
package com.miui.powerkeeper.powerchecker;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.miui.powerkeeper.utils.PackageUtil;
import com.miui.whetstone.WhetstoneManager;

public class PowerCheckerController {
    private static String TAG = "PowerCheckerController";
    private static final boolean DEBUG;

    /**
     * Keys of the Bundle that handleAction builds for rule 1.
     */
    private static final String KEY_PARAM_TYPE = "type";
    private static final String KEY_PARAM_UID = "uid";
    private static final String KEY_PARAM_LEVEL = "level";
    private static final String KEY_PARAM_PKG = "package";

    /**
     * Values of Message.what that InternalHandler.handleMessage switches on.
     */
    private static final int MSG_ACTION = 0;
    private static final int MSG_START = 1;
    private static final int MSG_END = 2;
    private static final int MSG_REMOVE = 3;

    private Context mContext;
    private Handler mHandler;

    private PowerCheckerPolicy mPolicy;
    private PowerCheckerProcessStats mProcessStats;
    private PowerCheckerProcessNotifier mNotifier;

    /**
     * Package-private so that InternalHandler can reach it; it is only touched from handler
     * messages, so it is used on the looper's thread alone.
     */
    PowerCheckerNotificationManager mPowerCheckerNotificationManager;

    static {
        DEBUG = Build.IS_DEBUGGABLE;
    }

    public PowerCheckerController(Context context, Looper looper, PowerCheckerPolicy policy,
                                  PowerCheckerProcessStats processStats, PowerCheckerProcessNotifier notifier) {
        mContext = context;
        // Every message is handled on the passed looper's thread, which serialises all work on the
        // notification manager and the stats.
        mHandler = new InternalHandler(this, looper);

        mPolicy = policy;
        mProcessStats = processStats;
        mNotifier = notifier;

        mPowerCheckerNotificationManager = new PowerCheckerNotificationManager(context);
    }

    /**
     * dispatch event above the threshold
     * @param info event info when exceed the threshold
     */
    public void dispatchEvent(PowerCheckerNotifier.PowerExceedInfo info) {
        Log.d(TAG, "dispatchEvent, type = " + info.type + ", uid = " + info.uid + ", level " + info.priority);
        // Types outside 0..6 are dropped before posting; for example, a type of 7 is ignored.
        if(!PowerCheckerManager.isValidType(info.type)) {
            return;
        }
        // The info object travels as msg.obj and is cast back in handleAction.
        Message msg = Message.obtain(mHandler, MSG_ACTION, info);
        mHandler.sendMessage(msg);
    }

    /**
     * notify power checker start, PowerCheckerNotificationManager need to clear history list
     */
    public void notifyPowerCheckerStart() {
        Message msg = Message.obtain(mHandler, MSG_START);
        mHandler.sendMessage(msg);
    }

    /**
     * notify power checker complete, PowerCheckerNotificationManager will update notification
     */
    public void notifyPowerCheckerComplete() {
        Message msg = Message.obtain(mHandler, MSG_END);
        mHandler.sendMessage(msg);
    }

    /**
     * notify process died, we need to remove notification if user don't click notify
     * @param uid process uid
     * @param pid process id
     */
    public void notifyProcessDied(int uid, int pid) {
        removeNotification(uid, pid);
    }

    private void removeNotification(int uid, int pid) {
        // The uid and pid are packed into arg1 and arg2; the manager resolves the package from the
        // uid only.
        Message msg = Message.obtain(mHandler, MSG_REMOVE, uid, pid);
        mHandler.sendMessage(msg);
    }


    /**
     * Runs on the handler thread for each MSG_ACTION. The rule from the policy decides whether the
     * app is only reported (rule 0 or less), given a notification entry (1) or killed (2). Every
     * handled rule then also reaches mNotifier through processNotify.
     */
    final void handleAction(Message msg) {
        PowerCheckerNotifier.PowerExceedInfo info = (PowerCheckerNotifier.PowerExceedInfo) msg.obj;
        int type = info.type;
        int uid = info.uid;
        int level = info.priority;
        String pkg = null;
        String proc = null;
        // Wakeup alarms use info.pkg for both names. Background CPU maps the process name to its
        // package and keeps the process name. Every other type uses the uid's package as both.
        if(type == PowerCheckerManager.TYPE_WAKEUP_ALARM) {
            pkg = info.pkg;
            proc = info.pkg;
        } else if(type == PowerCheckerManager.TYPE_BACKGROUND_CPU) {
            pkg = PackageUtil.getPackageNameByProcessName(info.proc);
            proc = info.proc;
        } else {
            pkg = PackageUtil.getPackageNameByUid(mContext, uid);
            proc = pkg;
        }
        // The policy receives the resolved package plus the full info, and the returned int
        // selects the branch below.
        int rule = mPolicy.getAppRule(type, uid, pkg, info);

        Log.d(TAG, "getAppRule, type = " + type + ", uid = " + uid + ", level = " + level + ", rule = " + rule);

        // rule: <= 0 notify only, 1 notify app, 2 kill app
        if(rule <= 0) {
            processNotify(type, rule, info);
        } else  if(rule == 1) {
            // The process name, not the package, is stored under KEY_PARAM_PKG.
            Bundle data = new Bundle();
            data.putInt(KEY_PARAM_TYPE, type);
            data.putInt(KEY_PARAM_UID, uid);
            data.putInt(KEY_PARAM_LEVEL, level);
            data.putString(KEY_PARAM_PKG, proc);
            notifyApp(type, uid, pkg, data);
            processNotify(type, rule, info);
        } else if(rule == 2) {
            autoKillApp(uid, pkg);
            processNotify(type, rule, info);
        }
    }

    /**
     * Maps each type to its notifier method. TYPE_PLATFORM_WAKELOCK (0) passes isValidType but
     * falls into default, so it is not reported.
     */
    private void processNotify(int type, int rule, PowerCheckerNotifier.PowerExceedInfo info) {
        switch (type) {
            case PowerCheckerManager.TYPE_PARTIAL_WAKELOCK:
                mNotifier.notifyUidPartialWakelockExceedLimit(rule, info);
                break;
            case PowerCheckerManager.TYPE_WIFI_SCAN:
                mNotifier.notifyUidWifiScanExceedLimit(rule, info);
                break;
            case PowerCheckerManager.TYPE_BACKGROUND_GPS:
                mNotifier.notifyUidBgGPSTimeExceedLimit(rule, info);
                break;
            case PowerCheckerManager.TYPE_BACKGROUND_CPU:
                mNotifier.notifyUidCPUTimeExceedLimit(rule, info);
                break;
            case PowerCheckerManager.TYPE_WAKEUP_ALARM:
                mNotifier.notifyUidWakeupsExceedLimit(rule, info);
                break;
            case PowerCheckerManager.TYPE_MOBILE_RADIO:
                mNotifier.notifyUidMobileRadioActiveExceedLimit(rule, info);
                break;
            default:
                break;
        }

    }

    /**
     * Queues the package in the summary that is shown on MSG_END. It also stamps the uid's entry
     * in mProcessStats with the current elapsedRealtime.
     */
    private void notifyApp(int type, int uid,String pkg, Bundle data) {
        Log.d(TAG, "notifyApp, uid = " + uid + ", pkg = " + pkg);
        mPowerCheckerNotificationManager.addNotification(type, pkg);
        long current = SystemClock.elapsedRealtime();
        mProcessStats.update(uid, current);
    }

    private void autoKillApp(int uid, String pkg) {
        Log.d(TAG, "autoKillApp, uid = " + uid + ", pkg = " + pkg);
        // With no resolved package, neither the kill nor the stats update happens.
        if (pkg != null) {
            WhetstoneManager.killApplication(pkg, 0, uid);
            long current = SystemClock.elapsedRealtime();
            mProcessStats.update(uid, current);
        }
    }

    /**
     * Static nested class holding an explicit reference to the controller, whose fields it reads
     * directly.
     */
    static class InternalHandler extends Handler {
        final PowerCheckerController controller;

        public InternalHandler(PowerCheckerController managerService, Looper looper) {
            super(looper);
            controller = managerService;
        }

        /**
         * handle power checker message:
         * MSG_START,  notify power checker start, PowerCheckerNotificationManager need to clear history list
         * MSG_END,    notify power checker complete, PowerCheckerNotificationManager will update notification
         * MSG_REMOVE, notify process died, we need to remove notification if user don't click notify
         * MSG_ACTION, handle event above the threshold
         */
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PowerCheckerController.MSG_START:
                    controller.mPowerCheckerNotificationManager.clearNotifyList();
                    break;
                case PowerCheckerController.MSG_END:
                    controller.mPowerCheckerNotificationManager.updateNotification();
                    break;
                case PowerCheckerController.MSG_REMOVE:
                    // The notification is refreshed only when a tracked package was actually
                    // removed.
                    if(controller.mPowerCheckerNotificationManager.removeNotification(msg.arg1, msg.arg2)) {
                        controller.mPowerCheckerNotificationManager.updateNotification();
                    }
                    break;
                case PowerCheckerController.MSG_ACTION:
                    controller.handleAction(msg);
                    break;
                default:
                    break;
            }
        }
    }
}
