/*
 * Drives a standby work mode of StandbyManager from screen, charging, unlock and night events, and
 * forwards the same events to UsageManager. Events from EventsAggregator and the night time span
 * arrive as messages on the DFS-Thread handler and pass through handleMessage. When the screen
 * goes off at night on battery, a receiver is registered and an alarm is set. When that alarm's
 * broadcast arrives on the main thread, startWorkSb begins the work. Unlocking, plugging in a
 * charger or leaving the night span stops it. The flags mScreenOn, mWorking, mCharging and
 * mReceiverRegistered are read from both threads, and the start, stop and screen paths change them
 * under the object lock.
 */
package com.miui.powerkeeper.dfs;

import android.annotation.NonNull;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.util.Slog;

import cloud.CloudObserver;
import cloud.CloudConfigKeys;

import com.miui.powerkeeper.PowerKeeperManager;
import com.miui.powerkeeper.TimeSpan;
import com.miui.powerkeeper.TimeScheduleManager;
import com.miui.powerkeeper.batterylife.systeminfo.BSHelper;
import com.miui.powerkeeper.event.EventsAggregator;

import java.io.PrintWriter;
import java.util.Arrays;

import miui.process.ForegroundInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class DfsPowerManager implements TimeSpan.ITimeSpanNotifier {
    public static final int MSG_INIT = 0;
    public static final int MSG_TIME_SPAN_CHANGED = 1;
    public static final String TAG = "DFS-DfsPowerManager";
    /**
     * Default delay between screen off and the start of work: 180 * 1000 = 180000 ms, three
     * minutes. A cloud screenOffTimeout value replaces it.
     */
    public static final int DEFAULT_SCREEN_OFF_TIMEOUT = 180 * 1000;
    /**
     * Action of the broadcast that the screen-off alarm sends to mDfsReceiver, which is registered
     * only from scheduling until a failed start or stopWorkSb.
     */
    private static final String ACTION_SCREEN_OFF_TIMEOUT = "action.powerkeeper.dfs.screenoff_timeout";
    private final Context mContext;
    private final CloudData mCloudData;
    private final StandbyManager mStandbyManager;
    private final UsageManager mUsageManager;
    private final HandlerThread mHandlerThread;
    private final Handler mHandler;
    private boolean mScreenOn = false;
    private boolean mCharging;
    /**
     * Scene passed to StandbyManager.startWork. inTimeSpan and outTimeSpan switch it between
     * SCENE_NIGHT_SB and SCENE_DEFAULT_SB from the notifier's thread, while DFS-Thread and the
     * main thread read it.
     */
    private volatile int mCurrentScene = DfsUtils.SCENE_DEFAULT_SB;
    /**
     * Whether the night time span is active; the MSG_TIME_SPAN_CHANGED case reads it to choose
     * between starting and stopping.
     */
    private volatile boolean bNight;
    /**
     * Set while mDfsReceiver is registered, which lasts through a successful start until
     * stopWorkSb. scheduleStartWorkSb refuses while it is set, so at most one timer is pending.
     */
    private volatile boolean mReceiverRegistered;
    // means mStandbyManager has been started.
    private volatile boolean mWorking = false;
    /**
     * Milliseconds to wait after screen off. It is updated from the cloud screenOffTimeout key and
     * otherwise keeps its last value.
     */
    private int mScreenOffTimeoutMs = DEFAULT_SCREEN_OFF_TIMEOUT;
    /**
     * Runs on the main thread when the screen-off alarm fires and hands over to startWorkSb, which
     * checks the state again under the lock.
     */
    private final BroadcastReceiver mDfsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "receive " + action);
            if (ACTION_SCREEN_OFF_TIMEOUT.equals(action)) {
                startWorkSb();
            }
        }
    };
    private final UsageMonitor mUsageMonitor;

    /**
     * Reads the charging and night state once as a baseline for the first events. It then starts
     * DFS-Thread and posts MSG_INIT, so that registration runs on that thread.
     */
    public DfsPowerManager(Context context) {
        mContext = context;
        mCloudData = new CloudData();
        mStandbyManager = new StandbyManager(context,mCloudData);
        mUsageMonitor = UsageMonitor.getInstance(mContext);
        PowerKeeperManager pm = PowerKeeperManager.getInstance();
        mCharging = pm.isCharging();
        bNight = TimeSpan.isCurrentNight();

        mHandlerThread = new HandlerThread("DFS-Thread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                DfsPowerManager.this.handleMessage(msg);
            }
        };
        // MSG_INIT is posted before mUsageManager is assigned, so init can run on DFS-Thread while
        // the field is still null. The null checks on mUsageManager cover that case.
        mHandler.sendEmptyMessage(MSG_INIT);

        // UsageManager gets the DFS-Thread looper, the same one that runs handleMessage.
        mUsageManager = new UsageManager(mContext, mCloudData, mHandlerThread.getLooper());
    }

    /**
     * Runs on DFS-Thread. Each event case updates the standby state, forwards the event to
     * UsageManager, or both.
     */
    private void handleMessage(Message msg) {
        switch (msg.what) {
            case EventsAggregator.COMMON_MSG_CHARGING_STATE_CAHNGE:
                // The charging event arrives wrapped in an AsyncResult whose result holds the
                // Boolean charging state.
                AsyncResult asyncResult = (AsyncResult) msg.obj;
                mCharging = (Boolean) asyncResult.result;

                Log.d(TAG, "charging status changed: isCharging=" + mCharging);
                // Plugging in stops work at once. Unplugging only schedules a start, which still
                // needs the screen off and the night scene.
                if (mCharging) {
                    stopWorkSb();
                } else {
                    scheduleStartWorkSb();
                }

                if (mUsageManager != null) {
                    // UsageManager is told the inverse, since on battery means not charging.
                    mUsageManager.notifyOnBattery(!mCharging);
                }
                break;
            case EventsAggregator.COMMON_MSG_SCREEN_OFF:
                // The screen flag is updated before UsageManager hears of the change, and
                // handleMsgScreenOff may schedule the delayed start.
                handleMsgScreenOff();
                if (mUsageManager != null) {
                    mUsageManager.notifyScreenOff(true);
                }
                break;
            case EventsAggregator.COMMON_MSG_SCREEN_ON:
                handleMsgScreenOn();
                if (mUsageManager != null) {
                    mUsageManager.notifyScreenOff(false);
                }
                break;
            // Unlocking stops work. Screen on alone only sets mScreenOn, which blocks any later
            // start until the screen goes off again.
            case EventsAggregator.COMMON_MSG_USER_PRESENT:
                handleMsgUserPresent();
                break;
            case EventsAggregator.COMMON_MSG_FOREGROUND_INFO_CHANGE:
                if (mUsageManager != null) {
                    mUsageManager.notifyForegroundInfoChanged((ForegroundInfo)msg.obj);
                }
                break;
            case EventsAggregator.COMMON_MSG_BATTERY_LEVEL_CHANGE:
                if (mUsageManager != null) {
                    mUsageManager.notifyBatteryLevelChanged(msg.arg1);
                }
                break;
            case MSG_TIME_SPAN_CHANGED:
                // On entering night, running work is restarted so that StandbyManager starts again
                // with the new SCENE_NIGHT_SB scene. Otherwise a start is scheduled, subject to
                // the screen, charging and receiver checks. Leaving night stops work and drops the
                // pending receiver.
                if (bNight) {
                    if (mWorking) {
                        stopWorkSb();
                        startWorkSb();
                    } else {
                        scheduleStartWorkSb();
                    }
                } else {
                    stopWorkSb();
                }
                break;
            case MSG_INIT:
                init();
                break;
        }
    }

    /**
     * Runs once on DFS-Thread. It subscribes the handler to system events and this object to the
     * night schedule, and loads the cloud config. It then reads the night and screen state again,
     * so both reflect the moment of registration.
     */
    private void init() {
        PowerKeeperManager pm = PowerKeeperManager.getInstance();
        EventsAggregator eventsAggregator = pm.getEventsAggregator();
        eventsAggregator.registerForScreenOn(mHandler, null);
        eventsAggregator.registerForScreenOff(mHandler, null);
        eventsAggregator.registerForCharging(mHandler);
        eventsAggregator.registerForUserPresent(mHandler, null);
        eventsAggregator.registerForForegroundInfo(mHandler);
        pm.getTimeScheduleManager().registerNotifier(TimeScheduleManager.TIME_SCHEDULE_TYPE_NIGHT, this);

        // Both values are non-final statics; with 5.1 and 6.0 as set in DfsUtils, this
        // registration is skipped.
        if (DfsUtils.VERSION >= DfsUtils.VERSION_NEXT) {
            eventsAggregator.registerBatteryLevelListener(mHandler);
        }

        registerCloud();
        bNight = TimeSpan.isCurrentNight();
        if (bNight) {
            // Only the night scene is set here. During the day mCurrentScene stays
            // SCENE_DEFAULT_SB, for which isSceneEnabled returns false.
            mCurrentScene = DfsUtils.SCENE_NIGHT_SB;
        }
        mScreenOn = pm.isScreenOn();
        if (mUsageManager != null) {
            mUsageManager.notifyScreenOff(!mScreenOn);
        }
    }

    /**
     * Applies the config present now; after that, updateCloudData runs again on every change that
     * CloudObserver reports.
     */
    private void registerCloud() {
        CloudObserver co = CloudObserver.getInstance();
        int moduleId = CloudConfigKeys.DFS;
        updateCloudData(co.getCloudConfig(moduleId));
        CloudObserver.getInstance().registerObserver(moduleId, (c) -> {
            Log.d(TAG, "Cloud onChanged.");
            updateCloudData(c);
        });
    }

    private void updateCloudData(JSONObject cloudConfig) {
        // Debug mode and a missing config both reset CloudData. mScreenOffTimeoutMs is not reset
        // and keeps its last value.
        if (DfsUtils.DEBUG || cloudConfig == null) {
            if (cloudConfig == null) {
                Log.d(TAG, "Cloud config is empty");
            } else {
                Log.d(TAG, "Debug mode ignore cloud config.");
            }
            mCloudData.reset();
        } else {
            mCloudData.updateCloudConfig(cloudConfig);
            // The key is read as an int in milliseconds, and when it is absent the earlier timeout
            // stays. A value that getInt cannot read raises JSONException, which is rethrown
            // unchecked.
            if (cloudConfig.has("screenOffTimeout")) {
                try {
                    mScreenOffTimeoutMs = cloudConfig.getInt("screenOffTimeout");
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Synchronized on this object like the start and stop paths. The flag makes a repeat call
     * before unregistering do nothing. The receiver is registered before the alarm is set, so the
     * alarm's broadcast finds it in place.
     */
    private synchronized void registerScreenOffTimeout() {
        if (!mReceiverRegistered) {
            Log.d(TAG, "register for ScreenOffTimeout");
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_SCREEN_OFF_TIMEOUT);
            mContext.registerReceiver(mDfsReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            mReceiverRegistered = true;
            setScreenOffTimeoutAlarm();
        }
    }

    /**
     * Unregisters only when registered, because unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered. The alarm itself is left set.
     */
    private synchronized void unRegisterScreenOffTimeout() {
        if (mReceiverRegistered) {
            if (DfsUtils.DEBUG) {
                Log.d(TAG, "unRegisterScreenOffTimeout");
            }
            mContext.unregisterReceiver(mDfsReceiver);
            mReceiverRegistered = false;
        }
    }

    /**
     * Begins the delay before work. Example: at night, with the screen off, on battery, not
     * working and no receiver, debug mode starts work at once. Otherwise the receiver is
     * registered and the alarm fires after mScreenOffTimeoutMs, 180000 ms by default. Any one of
     * screen on, working, charging or receiver already registered ends the call with no change.
     */
    private void scheduleStartWorkSb() {
        if (!DfsUtils.isSceneEnabled(mCurrentScene)) {
            Log.d(TAG, "The scene is not enabled. mCurrentScene=" + mCurrentScene);
            return;
        }
        if (mScreenOn || mWorking || mReceiverRegistered || mCharging) {
            Log.d(TAG, "scheduleStartWorkSb failed. mScreenOn=" + mScreenOn
                    + ", mWorking=" + mWorking + ", mCharging=" + mCharging + ", mReceiverRegistered=" + mReceiverRegistered);
            return;
        }
        if (DfsUtils.DEBUG) {
            startWorkSb();
        } else {
            registerScreenOffTimeout();
        }
    }

    /**
     * ELAPSED_REALTIME counts time since boot, including sleep, but does not wake the device, so
     * the broadcast comes at the first wake after the deadline. Request code 0 and the same Intent
     * yield the same PendingIntent, so a new call replaces an earlier alarm instead of adding one.
     */
    private void setScreenOffTimeoutAlarm() {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ACTION_SCREEN_OFF_TIMEOUT);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_IMMUTABLE);

        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + mScreenOffTimeoutMs,pendingIntent);
    }

    /**
     * The alarm can fire after the screen comes on or the charger is plugged in, so the state is
     * checked again under the lock. The receiver runs on the main thread and the handler on
     * DFS-Thread, hence the lock. mWorking takes the result of startWork, so a failed start leaves
     * it false. If the battery capacity reads -1, no retry is set here. A start that does not
     * begin work unregisters the receiver, so a later scheduleStartWorkSb can set a new timer.
     */
    private void startWorkSb() {
        synchronized (this) {
            if (mScreenOn || mWorking || mCharging) {
                Log.d(TAG, "startWorkSb failed. mScreenOn=" + mScreenOn
                        + ", mWorking=" + mWorking + ", mCharging=" + mCharging);
                if (!mWorking) {
                    unRegisterScreenOffTimeout();
                }
                return;
            }
            if (BSHelper.getCurrentBatteryCap() != -1) {
                mWorking = mStandbyManager.startWork(mCurrentScene);
            } else {
                Slog.w(TAG, "startWork failed: Can't get the charge_counter. Please retry later.");
            }
            if (!mWorking) {
                unRegisterScreenOffTimeout();
            }
        }
    }

    /**
     * Calls StandbyManager.stopWork even when nothing is running, then clears the flag and the
     * receiver so the next screen off can schedule again. The alarm is not cancelled, but with no
     * receiver registered its broadcast does not reach startWorkSb.
     */
    private void stopWorkSb() {
        synchronized (this) {
            mStandbyManager.stopWork();
            mWorking = false;
            unRegisterScreenOffTimeout();
        }
    }

    private void handleMsgScreenOn() {
        synchronized (this) {
            mScreenOn = true;
        }
    }

    /**
     * The lock covers only the write. mWorking is volatile, so the check that follows sees the
     * latest value before scheduling.
     */
    private void handleMsgScreenOff() {
        synchronized (this) {
            mScreenOn = false;
        }
        if (!mWorking) {
            scheduleStartWorkSb();
        }
    }

    /**
     * Unlocking ends running standby work and any pending start.
     */
    private void handleMsgUserPresent() {
        stopWorkSb();
    }

    /**
     * The first argument selects a mode. -s skips the UsageManager output and -u skips the
     * StandbyManager output. -i, -o and -reset, and -f, -event and -wakeup when given a value,
     * change state and return without dumping. Example: {"-u", "x"} prints the header and flags
     * and passes {"x"} to UsageManager.dump.
     */
    public void dump(PrintWriter pw, String[] args) {
        boolean ignoreInfo = false;
        boolean ignoreStatistics = false;

        pw.println("Dump of DFS info for power:");
        pw.println("version=" + DfsUtils.VERSION);
        if (args!=null && args.length>0) {
            switch (args[0]) {
                case "-s":
                    ignoreStatistics = true;
                    break;
                case "-u":
                    ignoreInfo = true;
                    break;
                case "-f":
                    if (args.length == 2) {
                        // Float.parseFloat throws NumberFormatException for a non-numeric value,
                        // which ends the dump.
                        mCloudData.factorBit = Float.parseFloat(args[1]);
                        pw.println("Set factorBit to " + mCloudData.factorBit);
                        return;
                    }
                    break;
                case "-i":
                    // Calls the time-span callbacks directly, so a dump command can trigger night
                    // entry or exit.
                    inTimeSpan();
                    return;
                case "-o":
                    outTimeSpan();
                    return;
                case "-event":
                    if (args.length == 2) {
                        DfsUtils.debugEventId = Integer.parseInt(args[1]);
                        DfsUtils.debugWakeup = null;
                        pw.println("Set debug event to id=" + DfsUtils.debugEventId);
                        return;
                    }
                    break;
                case "-wakeup":
                    if (args.length == 2) {
                        DfsUtils.debugEventId = DfsUtils.EVENT_ID_WAKEUP_ALARM;
                        DfsUtils.debugWakeup = args[1];
                        pw.println("Set debug wakeup to " + DfsUtils.debugWakeup);
                        return;
                    }
                    break;
                case "-reset":
                    DfsUtils.debugEventId = 0;
                    DfsUtils.debugWakeup = null;
                    return;
                default:
                    break;
            }
            // Only the first argument is consumed. The rest go to UsageManager.dump, which
            // receives null when no arguments were given.
            args = Arrays.copyOfRange(args, 1, args.length);
        } else {
            args = null;
        }

        pw.println("mWorking=" + mWorking + ", bNight=" + bNight + ", mReceiverRegistered=" + mReceiverRegistered);
        pw.println("mCurrentScene=" + mCurrentScene);
        if (DfsUtils.DEBUG) {
            pw.println("debugEventId=" + DfsUtils.debugEventId+", debugWakeup="+DfsUtils.debugWakeup);
        }

        if (mStandbyManager != null  && !ignoreInfo) {
            mStandbyManager.dump(pw);
        }
        if (mUsageManager != null && !ignoreStatistics) {
            mUsageManager.dump(pw,args);
        }
    }

    public UsageMonitor getPowerUsageMonitor() {
        return mUsageMonitor;
    }

    /**
     * Called by the night notifier registered in init. It updates the volatile fields at once and
     * leaves the work decision to DFS-Thread through MSG_TIME_SPAN_CHANGED.
     */
    @Override
    public void inTimeSpan() {
        bNight = true;
        mCurrentScene = DfsUtils.SCENE_NIGHT_SB;
        mHandler.sendEmptyMessage(DfsPowerManager.MSG_TIME_SPAN_CHANGED);
    }

    @Override
    public void outTimeSpan() {
        bNight = false;
        mCurrentScene = DfsUtils.SCENE_DEFAULT_SB;
        mHandler.sendEmptyMessage(DfsPowerManager.MSG_TIME_SPAN_CHANGED);
    }
}
