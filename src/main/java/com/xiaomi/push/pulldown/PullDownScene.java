/*
 * Detects the user pulling down the status bar panel and reports it through a callback. listen
 * asks PullDownSupport whether the pull-down broadcast can be subscribed, and if so registers two
 * receivers: one records when an external-touch or power-up key action arrives, the other reacts
 * to the panel-status broadcast. Each panel event is handled on one background thread. That thread
 * reads the two recorded timestamps to decide whether to call trigger through notifyMessage, then
 * resets both timestamps and subscribes again. unlisten unregisters both receivers.
 */
package com.xiaomi.push.pulldown;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.xiaomi.channel.commonutils.android.DeviceInfo;
import com.xiaomi.channel.commonutils.android.ReceiverHelper;
import com.xiaomi.channel.commonutils.android.SafeRunnable;
import com.xiaomi.channel.commonutils.android.ToolUtils;
import com.xiaomi.channel.commonutils.logger.MyLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PullDownScene {
    /**
     * Holds the wall-clock time of the last power-up key action, or -1 when none has arrived since
     * the last handled panel event. The code only tests it against -1 and never uses the time
     * itself. It is volatile because the receiver writes it while the worker thread reads and
     * resets it.
     */
    private volatile long powerUpTime = -1;

    /**
     * Has one worker thread, so panel events are handled one at a time in arrival order, and the
     * sleeps inside one event delay the events after it.
     */
    private ExecutorService singleThreadExecutor;

    private static final String PERMISSION_BROADCAST ="android.permission.STATUS_BAR_SERVICE";

    private static final String KEYCODE_EXTERNAL = "miui.intent.action.KEYCODE_EXTERNAL";
    private static final String KEYCODE_POWER_UP = "android.intent.action.KEYCODE_POWER_UP";
    private static final String STATUSBAR_EXPANDED = "com.xiaomi.action.RESPONSE_STATUS_BAR_PANEL_STATUS";

    private Context sContext;

    private OnTriggerPullDownCallback mCallback;

    private StatusBarExpandedReceiver mStatusBarExpandedReceiver;

    private PowerUpReceiver mPowerUpReceiver;

    /**
     * Becomes true only after both receivers are registered; it keeps listen from registering
     * twice and tells unlisten whether there is anything to unregister.
     */
    private volatile boolean mListened = false;

    /**
     * Follows the same -1 convention as powerUpTime, for the external-touch action.
     */
    private volatile long touchExternalTime = -1;

    private static final String TAG = "PullDownScene";

    public PullDownScene(Context context, OnTriggerPullDownCallback callback) {
        singleThreadExecutor = Executors.newSingleThreadExecutor();
        sContext = context;
        mCallback = callback;
        mStatusBarExpandedReceiver = new StatusBarExpandedReceiver();
        mPowerUpReceiver = new PowerUpReceiver();
    }

    private void initBroadcast() {
        MyLog.w("PullDownScene initBroadcast");

        IntentFilter statusbarExpandedFilter = new IntentFilter();
        statusbarExpandedFilter.addAction(STATUSBAR_EXPANDED);
        // The panel receiver gets the status-bar permission as its permission argument, while the
        // key receiver below gets null.
        ReceiverHelper.registerReceiver(sContext, mStatusBarExpandedReceiver, statusbarExpandedFilter, PERMISSION_BROADCAST, null);

        IntentFilter powerUpFilter = new IntentFilter();
        powerUpFilter.addAction(KEYCODE_POWER_UP);
        powerUpFilter.addAction(KEYCODE_EXTERNAL);
        ReceiverHelper.registerReceiver(sContext, mPowerUpReceiver, powerUpFilter, null, null);
    }

    private void notifyMessage() {
        if (DeviceInfo.isSameSpace()) {
            trigger();
        }
    }

    protected void listen() {
        // The system is asked on every call, before the mListened check, so if the system refuses
        // the subscription no receiver is ever registered.
        if (!PullDownSupport.subscribePullDownBroadcast(sContext)) {
            return;
        }

        if (mListened) {
            return;
        }

        PullDownLog.w("PullDownScene listen");

        try {
            initBroadcast();
            // Set only after both registrations return; if either throws, the flag stays false and
            // a later listen call tries again.
            mListened = true;
        } catch (Exception e) {
            PullDownLog.w("PullDownSceneinit broadcast failed");
        }
    }

    protected void trigger() {
        if (mCallback != null) {
            mCallback.onTrigger();
        }
    }

    protected void unlisten() {
        // Each unregister call has its own try, so a failure on the first still lets the second
        // run; the flag is cleared in every case.
        if (mListened) {
            try {
                sContext.unregisterReceiver(mStatusBarExpandedReceiver);
            } catch (Exception e) {
                PullDownLog.e("PullDownSceneunregister statusbarexpanded_receiver error:" + e);
            }
            try {
                sContext.unregisterReceiver(mPowerUpReceiver);
            } catch (Exception e) {
                PullDownLog.e("PullDownSceneunregister powerup_receiver error" + e);
            }
        }
        mListened = false;
    }

    class PowerUpReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case KEYCODE_EXTERNAL: touchExternalTime = System.currentTimeMillis();
                    break;
                case KEYCODE_POWER_UP: powerUpTime= System.currentTimeMillis();
                    break;
            }
        }
    }

    class StatusBarExpandedReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // While the keyguard is locked the event is dropped, and any recorded timestamps stay
            // in place for the next panel event.
            boolean isKeyguardLocked = ToolUtils.isKeyguardLocked(sContext);
            PullDownLog.w("PullDownScene receive status bar, is keyguard: " + isKeyguardLocked);
            if (!isKeyguardLocked) {
                // With no external touch recorded, the task waits 10 ms and notifies if there is
                // still none. With an external touch but no power-up, it waits 1500 ms and
                // notifies only if no power-up arrived meanwhile. With both recorded, it notifies
                // nothing. Example: external touch at 0 ms, panel event at 100 ms and power-up at
                // 800 ms reach the wrong-event log.
                singleThreadExecutor.execute(new SafeRunnable("receiveStatusBar") {
                    public void safeRun(){
                        if (touchExternalTime == -1) {
                            // give a late external touch broadcast a short moment to arrive
                            try {
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                PullDownLog.e("PullDownScene" + e);
                            }
                        }

                        if (touchExternalTime != -1 && powerUpTime == -1) {
                            try {
                                Thread.sleep(1500);
                                if (powerUpTime == -1) {
                                    PullDownLog.w("PullDownScene notifyPushMessage no powerup");
                                    notifyMessage();
                                } else {
                                    PullDownLog.e("PullDownScene wrong event");
                                }
                            } catch (InterruptedException e) {
                                PullDownLog.e("PullDownScene" + e);
                            }
                        }

                        // When the branch above ran, touchExternalTime is still set here, so the
                        // event is not notified a second time.
                        if (touchExternalTime == -1) {
                            PullDownLog.w("PullDownScene notifyPushMessage no external");
                            notifyMessage();
                        }

                        // Resets after every handled event, so the next panel event starts with no
                        // recorded key actions.
                        touchExternalTime = -1;
                        powerUpTime = -1;

                        // The subscription is renewed after every handled panel event; its result
                        // is only logged.
                        if (PullDownSupport.subscribePullDownBroadcast(sContext)) {
                            PullDownLog.d("PullDownScene subscribePullDownBroadcast succ");
                        } else {
                            PullDownLog.d("PullDownScene subscribePullDownBroadcast failed");
                        }
                    }
                });
            }
        }
    }

    public interface OnTriggerPullDownCallback {
        void onTrigger();
    }
}
