/*
 * Receives raw event-log records, passes each one to EventLogHandler for its accounting, and
 * parses it into an EventLog whose tag decides what is sent to PowerKeeperManager, its power state
 * machine or its manager state machine. Screen and full-screen tags are edge-triggered against the
 * mScreenOn and mFullScreen flags, so repeating the same state sends nothing. A screen-off edge
 * schedules delayed event-13 messages on an EventHandler that runs on the power state machine's
 * looper and, if a cloud switch is on, an exact AlarmManager alarm. The next screen-on edge
 * removes both. A native peer is created and started in the constructor and released in finalize.
 */
package com.miui.powerkeeper.event;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.cloudcontrol.CloudFunctionConfig;
import com.miui.powerkeeper.profile.ProfileCapability;
import com.miui.powerkeeper.utils.EventMessage;
import com.miui.powerkeeper.utils.IMessage;
import com.miui.powerkeeper.utils.Utils;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class EventLogManager {
    private static final String TAG = "PowerKeeperEventLogManager";
    /**
     * Mask tested against the integer flags field of tag 30099 in notifyFullScreen.
     */
    private static final int DISABLE_FLAG_HIDE_IN_FULLSCREEN = 0x00000100;
    PowerKeeperManager mPowerManager;
    private String mForegroundPackageName = null;
    /**
     * Starts false, so a screen-off report is ignored until a screen-on report has been seen.
     */
    private boolean mScreenOn = false;
    private boolean mFullScreen = false;
    /**
     * Gets every raw record before it is parsed, and also backs getResult, dump and onDestory.
     */
    private EventLogHandler mEventLogHandler;
    /**
     * Handle returned by nativeInit and passed back to nativeStart and nativeFinalize.
     */
    private long mPtr;
    private ProfileCapability mProfileCapability = null;

    private static final long SECOND_TO_MILLISECOND = 1000;
    private static final boolean DEBUG = Build.IS_DEBUGGABLE;
    private static final String TIMER_ACTION = "com.miui.powerkeeper.eventlog";
    Context mContext;
    private AlarmManager mAlarmManager;
    /**
     * Set by setScreenTimeoutAlarm and cleared when the alarm fires or is cancelled, so
     * cancelScreenTimeoutAlarm calls AlarmManager only while an alarm is pending.
     */
    private boolean mSetScreenTimeoutAlarm;

    /**
     * Stays null when the state machine has no looper; every use checks for null, so delayed
     * profile timeouts are then not scheduled.
     */
    private EventHandler mEventHandler = null;

    /**
     * The only message code, so removeMessages(MSG_DELAY) drops every pending profile timeout at
     * once.
     */
    private static final int MSG_DELAY = 0;

    public EventLogManager(PowerKeeperManager powerManager, Context context) {
        mPowerManager = powerManager;
        // Sharing the state machine's looper means delayed messages are handled on that thread.
        Looper looper = mPowerManager.getPowerStateMachine().getLooper();
        if (looper != null) {
            mEventHandler = new EventHandler(looper);
        }
        mProfileCapability = ProfileCapability.initCapabilityConfig(context);
        mContext = context;
        mEventLogHandler = new EventLogHandler(context, powerManager);

        mPtr = nativeInit(this);
        nativeStart(mPtr);

        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mSetScreenTimeoutAlarm = false;
    }

    private final AlarmManager.OnAlarmListener mScreenTimeoutListener =
            new AlarmManager.OnAlarmListener() {

        @Override
        public void onAlarm() {
            Log.d(TAG, "receive: " + TIMER_ACTION);
            // The alarm is one-shot, so the flag is cleared first and a later cancel on screen-on
            // does nothing.
            mSetScreenTimeoutAlarm = false;
            // The switches are read again when the alarm fires, so turning all three off during
            // the wait stops event 13 from being sent.
            if((CloudFunctionConfig.getFunctionEnabled(mContext,
                    "screen_off_clean_app", false)
                    || CloudFunctionConfig.getFunctionEnabled(mContext,
                    "screen_off_disable_sync", false)
                    || CloudFunctionConfig.getFunctionEnabled(mContext,
                    "screen_off_force_idle", false))){
                mPowerManager.getPowerStateMachine().sendEvent(EventMessage.obtain(13, null, null));
            }
        }
    };

    /**
     * Returns true for records to drop. Tags of 1000000 and above always pass; below that only
     * 2721, 30001 to 30081, 30099 and 70000 pass. For example 30050 gives false and is kept
     * although dispatchEvent ignores it, while 30090 gives true.
     */
    public boolean filterOut(int logId, int eventTag) {
        // Only the tags handled in dispatchEvent are let through
        return eventTag != 2721 && (eventTag < 30001 || eventTag > 30081) && eventTag != 70000
                && eventTag != 30099 && eventTag < 1000000;
    }

    /**
     * EventLogHandler gets the raw bytes before parsing. An exception from either step is logged
     * and not rethrown; if dispatchEventLog throws, dispatchEvent is skipped for that record.
     */
    public void sendEventLog(byte[] event) {
        try {
            mEventLogHandler.dispatchEventLog(event);
            dispatchEvent(new EventLog(event));
        } catch (Exception e) {
            Log.e(TAG, "sendEventLog: dispatch event failed.", e);
        }
    }

    /**
     * The per-package drain that EventLogHandler has counted.
     */
    public List getResult() {
        return mEventLogHandler.getResult();
    }

    public void onDestory() {
        mEventLogHandler.onDestory();
    }

    public void dump(FileDescriptor fd, PrintWriter pw, String[] args) {
        mEventLogHandler.dump(fd, pw, args);
    }

    /**
     * Fields are read by index. The 30006 and 30007 branches are the same: they need integer
     * fields 0 and 1 and string field 3, and a record missing any of them is logged and dropped.
     */
    private void dispatchEvent(EventLog event) {
        switch (event.getTag()) {
            case 2721:
                notifyCpuStatsUpdate();
                break;
            case 30006:
                String componentName = event.getString(3);
                Integer userId = event.getInteger(0);
                Integer activityToken = event.getInteger(1);
                if (userId == null || componentName == null || activityToken == null) {
                    Log.e(TAG, "oops, parse AM_RESUME_ACTIVITY parameter error");
                    break;
                }
                // unflattenFromString expects the "package/class" form, such as
                // "com.example/.Main", and returns null for other text.
                ComponentName c = ComponentName.unflattenFromString(componentName);
                if (c != null) {
                    notifyForegroundCompomentChanged(c);
                } else {
                    Log.e(TAG, "invliad componentName " + componentName);
                }
                break;
            case 30007:
                componentName = event.getString(3);
                userId = event.getInteger(0);
                activityToken = event.getInteger(1);
                if (userId == null || componentName == null || activityToken == null) {
                    Log.e(TAG, "oops, parse AM_RESUME_ACTIVITY parameter error");
                    break;
                }
                c = ComponentName.unflattenFromString(componentName);
                if (c != null) {
                    notifyForegroundCompomentChanged(c);
                } else {
                    Log.e(TAG, "invliad componentName " + componentName);
                }
                break;
            case 70000:
                Integer screenState = event.getInteger(0);
                if (screenState != null) {
                    notifyScreenChange(screenState);
                }
                break;
            case 30099:
                Integer flags = event.getInteger(0);
                if (flags != null) {
                    notifyFullScreen(flags);
                }
                break;
            case 30030:
                // Tag 30030 reads integer field 3, while 30070, 30071 and 30073 read field 2.
                if (mPowerManager != null)
                    mPowerManager.notifyWakeUpFrozenAppEvent(event.getInteger(3));
                break;
            case 30070:
            case 30071:
            case 30073:
                if (mPowerManager != null)
                    mPowerManager.notifyWakeUpFrozenAppEvent(event.getInteger(2));
                break;
            case 30080:
                if(mPowerManager != null) {
                    // Tags 30080 and 30081 pass the same field 0, with true and false
                    // respectively.
                    mPowerManager.notifyAMExecServiceEvent(event.getInteger(0), true);
                }
                break;
            case 30081:
                if(mPowerManager != null) {
                    mPowerManager.notifyAMExecServiceEvent(event.getInteger(0), false);
                }
                break;
            case 1990201:
                // Tag 1990201 needs string field 0 to be present, and 1990300 checks no field;
                // both need getManagerSM to be non-null.
                if (null != event.getString(0) && mPowerManager.getManagerSM() != null) {
                    mPowerManager.getManagerSM().sendEvent(4);
                }
                break;
            case 1990300:
                if (mPowerManager.getManagerSM() != null) {
                    mPowerManager.getManagerSM().sendEvent(3);
                }
                break;
            default:
                break;
        }
    }

    private void notifyCpuStatsUpdate() {
        Utils.logd(TAG, "notifyCpuStatsUpdate");
        // A checker failure is logged here with its own message instead of reaching the generic
        // handler in sendEventLog.
        try {
            if (mPowerManager.getPowerCheckerManager() != null) {
                mPowerManager.getPowerCheckerManager().triggerPowerChecker();
            }
        } catch (Exception e) {
            Log.e(TAG, "notifyCpuStatsUpdate: triggerPowerChecker failed.", e);
        }
    }

    private void notifyForegroundCompomentChanged(ComponentName componentName) {
        Utils.logd(TAG, "notifyForegroundCompomentChanged " + componentName);
        // The same message object goes to the state machine and to PowerKeeperManager.notifyEvent.
        EventMessage message = EventMessage.obtain(100, "foreground", componentName);
        mPowerManager.getPowerStateMachine().sendEvent(message);
        mPowerManager.notifyEvent(message);
    }

    private void notifyFullScreen(int flags) {
        // Only a change in the masked bit sends anything. For example, flags 0x100 while already
        // full screen sends nothing, and a later 0x0 sends event 1001.
        if (!mFullScreen && (flags & DISABLE_FLAG_HIDE_IN_FULLSCREEN) != 0) {
            Utils.logd(TAG, "notifyEnterFullScreen");
            mFullScreen = true;
            EventMessage message = EventMessage.obtain(1000, "full_screen_enter", null);
            mPowerManager.getPowerStateMachine().sendEvent(message);
        } else if (mFullScreen && (flags & DISABLE_FLAG_HIDE_IN_FULLSCREEN) == 0) {
            Utils.logd(TAG, "notifyExitFullScreen");
            mFullScreen = false;
            EventMessage message = EventMessage.obtain(1001, "full_screen_exit", null);
            mPowerManager.getPowerStateMachine().sendEvent(message);
        }
    }

    private void notifyScreenChange(Integer state) {
        Log.d(TAG, "notifyScreenChange " + state);
        // 1: screen on, 0: screen off
        if (!mScreenOn && state.intValue() == 1) {

            if (mEventHandler != null) {
                // Pending delayed timeouts and the alarm are removed before event 11 is posted, so
                // a timeout left from the last screen-off cannot fire while the screen is on.
                mEventHandler.removeMessages(MSG_DELAY);
                Utils.logd(TAG, "mEventHandler.removeMessages: GlobalConfig.EVENT_ID_SCREEN_OFF_TIME_OUT");
            }
            cancelScreenTimeoutAlarm();

            mScreenOn = true;
            EventMessage message = EventMessage.obtain(11);
            mPowerManager.getPowerStateMachine().sendEvent(message);
            mPowerManager.notifyEvent(message);
        } else if (mScreenOn && state.intValue() == 0) {
            mScreenOn = false;
            EventMessage message = EventMessage.obtain(12);
            mPowerManager.getPowerStateMachine().sendEvent(message);
            mPowerManager.notifyEvent(message);
            if (mProfileCapability != null) {
                // Each profile event containing the prefix schedules its own message, with the
                // suffix taken as seconds. For example, "screen_off_timeout_600" gives 600 * 1000
                // = 600000 ms and an event 13 carrying that string. A non-numeric suffix is logged
                // and the loop goes on to the next entry.
                for (String event : (ArrayList<String>) mProfileCapability.mEventList) {
                    if (event.contains("screen_off_timeout_")) {
                        try {
                            String delayString = event.substring("screen_off_timeout_".length());
                            long delaySeconds = Long.parseLong(delayString);
                            if (mEventHandler != null) {
                                EventMessage eventMessage = EventMessage.obtain(13, event, null);
                                Message msg = mEventHandler.obtainMessage(MSG_DELAY, eventMessage);
                                mEventHandler.sendMessageDelayed(msg,
                                        delaySeconds * SECOND_TO_MILLISECOND);
                                Utils.logd(TAG, "mEventHandler.sendMessageDelayed event:" + event);
                            }
                        } catch (NumberFormatException e) {
                            Utils.loge(TAG, "notifyScreenChange NumberFormatException e:"
                                    + e.getMessage());
                        }
                    }
                }
            }

            // Apart from the profile events, any one of the three cloud switches arms the alarm.
            // The delay comes from "common_screenoff_timeout", and the default "1380" gives
            // 1380000 ms.
            if (CloudFunctionConfig.getFunctionEnabled(mContext,
                    "screen_off_clean_app", false)
                    || CloudFunctionConfig.getFunctionEnabled(mContext,
                    "screen_off_disable_sync", false)
                    || CloudFunctionConfig.getFunctionEnabled(mContext,
                    "screen_off_force_idle", false)) {
                try {
                    String delayString = CloudFunctionConfig.getFunctionParameters(mContext,
                            "common_screenoff_timeout", "1380");
                    long delaySeconds = Long.parseLong(delayString);
                    setScreenTimeoutAlarm(delaySeconds * SECOND_TO_MILLISECOND);
                    Utils.logd(TAG,
                            "screen off, alarm delay " + delaySeconds);
                } catch (NumberFormatException e) {
                    Utils.loge(TAG, "notifyScreenChange NumberFormatException e:"
                            + e.getMessage());
                }
            }
        }
    }

    private void notifyForegroundPackageChanged(String packageName) {
        if (mForegroundPackageName == null || !mForegroundPackageName.equals(packageName)) {
            mForegroundPackageName = packageName;
            Utils.logd(TAG, "notifyForegroundPackageChanged " + packageName);
        }
    }

    @Override
    protected void finalize() {
        try {
            // The native peer is released before super.finalize, and any Throwable is discarded so
            // finalization does not fail.
            nativeFinalize(this, mPtr);
            super.finalize();
        } catch (Throwable t) {
        }
    }

    private native static long nativeInit(EventLogManager eventLogManager);

    private native static void nativeStart(long ptr);

    private native static void nativeFinalize(EventLogManager eventLogManager, long ptr);

    private void setScreenTimeoutAlarm(long timeout) {
        if (DEBUG) {
            Log.d(TAG, "setScreenTimeoutAlarm");
        }

        // elapsedRealtime matches the ELAPSED_REALTIME type, so sleep time counts toward the
        // delay, but this alarm type does not wake the device and fires on the next wake after the
        // deadline.
        long triggerTime = SystemClock.elapsedRealtime() + timeout;

        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME, triggerTime, TIMER_ACTION,
                mScreenTimeoutListener, null);
        mSetScreenTimeoutAlarm = true;
    }

    private void cancelScreenTimeoutAlarm() {
        if (mSetScreenTimeoutAlarm) {
            if (DEBUG) {
                Log.d(TAG, "cancelAlarm");
            }
            mAlarmManager.cancel(mScreenTimeoutListener);
            mSetScreenTimeoutAlarm = false;
        }
    }

    /**
     * When the delay ends, posts the IMessage carried by a MSG_DELAY message to the power state
     * machine; other codes and other objects are ignored.
     */
    private class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Utils.logd(TAG, "EventHandler handleMessage");
            switch (msg.what) {
                case MSG_DELAY:
                    if (msg.obj != null && msg.obj instanceof IMessage) {
                        mPowerManager.getPowerStateMachine().sendEvent((IMessage) msg.obj);
                    }
                    break;
            }
        }
    }

}
