/*
 * Runs the thermal service for the owner user only: it builds the thermal subsystems on one shared
 * background thread, schedules a daily alarm that restarts the service with a "settlement" action,
 * and exposes a binder for scenario listeners. onCreate queues an init message. Init gathers the
 * singletons, runs the state observer's abnormal check and then queues the alarm setup. Start
 * commands become handler messages, and settlement is always followed, a minute later, by saving
 * and uploading temperature info. Every step runs serially on sHandlerThread, so the fields that
 * init fills are read later only by messages queued after it.
 */
package com.miui.powerkeeper.thermal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.UserHandle;

import com.miui.powerkeeper.cloudcontrol.CloudControlManager;
import com.miui.powerkeeper.feedbackcontrol.abnormallog.ThermalCollector;
import com.miui.powerkeeper.provider.ThermalInfoHelper;
import com.miui.powerkeeper.statemachine.CastingHandler;
import com.miui.powerkeeper.thermal.callback.ScenarioCallbackManager;
import com.miui.powerkeeper.thermal.dfscheck.CollectionData;
import com.miui.powerkeeper.thermal.dfsreport.ThermalStateObserver;
import com.miui.powerkeeper.thermalcollector.CollectorManager;
import com.miui.powerkeeper.utils.TemperatureObserver;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.ref.SoftReference;
import java.util.Calendar;

public class ThermalService extends Service {
    private static final String TAG = "ThermalLogService";
    /**
     * Delay in milliseconds, one minute, between settlement and the log upload that follows it.
     */
    private static final long UPLOAD_LOG_DELAY = 60000;
    private static final int MESSAGE_INIT = -1;
    private static final int MESSAGE_LOG = 2;
    private static final int MESSAGE_SETTLEMENT = 3;
    private static final int MESSAGE_SET_ALARM = 5;
    /**
     * There is one thread per process, started in the static block and shared through getThread,
     * and every MyHandler message runs on it.
     */
    private static final HandlerThread sHandlerThread = new HandlerThread(TAG);
    private CloudControlManager mCloudControlManager;
    private MyHandler mHandler;
    private ThermalCollector mThermalCollector;
    private CollectorManager mCollectorManager;
    private ScenarioManager mScenarioManager;
    private TemperatureObserver mTemperatureObserver;
    private ThermalSwitchHandler mThermalSwitchHandler;
    private MyBinderService mBinderService;
    private ThermalStateObserver thermalStateObserver;

    static {
        sHandlerThread.start();
    }

    public static HandlerThread getThread() {
        return sHandlerThread;
    }

    /**
     * Binder stub whose calls are forwarded to the callback manager singleton, which queues the
     * work on its own handler instead of doing it on the binder thread.
     */
    static class MyBinderService extends IThermalScenario.Stub {
        ScenarioCallbackManager mManager = ScenarioCallbackManager.getInstance();

        @Override
        public void registerListener(int[] threshold, IThermalScenarioListener listener) {
            mManager.registerCallback(threshold, listener);
        }

        @Override
        public void unregisterListener(IThermalScenarioListener listener) {
            mManager.unregisterCallback(listener);
        }

        /**
         * Reports the casting state, or 0 when no CastingHandler instance exists.
         */
        @Override
        public int isInCastingWithCamera() {
            CastingHandler handler = CastingHandler.getInstance();
            if (handler == null) {
                return 0;
            } else {
                return handler.getCurrentState();
            }
        }
    }

    /**
     * Runs on sHandlerThread through MESSAGE_INIT rather than on the thread that called onCreate.
     * The alarm is set by a separate message queued last, so it runs after everything here has
     * finished.
     */
    private void init() {
        mTemperatureObserver = new TemperatureObserver(mHandler);
        mCloudControlManager = CloudControlManager.getInstance();
        mThermalCollector = ThermalCollector.getInstance(this);
        mScenarioManager = ScenarioManager.getInstance();
        mThermalSwitchHandler = ThermalSwitchHandler.getInstance();

        mCollectorManager = CollectorManager.getInstance();
        thermalStateObserver = ThermalStateObserver.getThermalStateObserverInstance();
        thermalStateObserver.checkAbnormal();
        mHandler.sendEmptyMessage(MESSAGE_SET_ALARM);
    }

    /**
     * Schedules the first run for 18:00 today, or for tomorrow if 18:00 has already been reached.
     * For example, 14:30 gives today at 18:00, while 19:10 or 18:05 gives tomorrow at 18:00.
     * Seconds and milliseconds are kept from the current time. The alarm then repeats daily and
     * wakes the device. Because the request code and intent are the same each time, calling this
     * again replaces the earlier alarm instead of adding a second one.
     */
    private void setAlarm() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= 18) {
            calendar.add(Calendar.DATE, 1);
        }
        calendar.set(Calendar.HOUR_OF_DAY, 18);
        calendar.set(Calendar.MINUTE, 0);
        Intent intent = new Intent(ThermalService.this, ThermalService.class);
        intent.setAction("settlement");
        PendingIntent pendingIntent = PendingIntent.getService(
                ThermalService.this, 1, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
                pendingIntent);
    }

    /**
     * The first argument picks one section to print. With no argument or an unknown one, both the
     * scenario and collector managers are printed, each only if init has already set it.
     */
    @Override
    protected void dump(FileDescriptor fd, PrintWriter writer, String[] args) {
        String arg = "";
        if (args.length > 0) {
            arg = args[0];
        }
        writer.println("======== ThermalService dumping ========");
        switch (arg) {
            case "cast":
                CastingHandler handler = CastingHandler.getInstance();
                if (handler == null) {
                    writer.println(0);
                } else {
                    writer.println(handler.getCurrentState());
                    handler.dump(writer);
                }
                break;
            case "-sm":
                mScenarioManager.dump(writer, args, 1);
                break;
            case "-sh":
                mThermalSwitchHandler.dump(writer);
                break;
            case "-dfs":
                CollectionData.getCollectionDataInstance().dump(writer);
                break;
            case "-cm":
                mCollectorManager.dump(writer, args, 1);
                break;
            default:
                if (mScenarioManager != null) {
                    mScenarioManager.dump(writer, args, 1);
                }
                if (mCollectorManager != null) {
                    mCollectorManager.dump(writer, args, 1);
                }
                break;
        }
        writer.println("======== ThermalService end ========");
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Callers in any other user get null, so binding yields no interface.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            return null;
        }
        if (mBinderService == null) {
            mBinderService = new MyBinderService();
        }
        return mBinderService.asBinder();
    }

    @Override
    public void onCreate() {
        // A non-owner instance stops at once and leaves mHandler null, so onStartCommand then
        // ignores every action.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            stopSelf();
            return;
        }
        mHandler = new MyHandler(sHandlerThread.getLooper(), this);
        mHandler.sendEmptyMessage(MESSAGE_INIT);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky service can be restarted with a null intent; such starts, and starts without an
        // action, do nothing.
        if (intent == null || intent.getAction() == null) {
            return START_STICKY;
        }
        String action = intent.getAction();
        if (mHandler != null) {
            // "settlement" is the action the daily alarm sends. "upload" skips settlement and runs
            // the log step directly.
            if (action.equals("settlement")) {
                mHandler.sendEmptyMessage(MESSAGE_SETTLEMENT);
            } else if (action.equals("upload")) {
                mHandler.sendEmptyMessage(MESSAGE_LOG);
            }
        }
        return START_STICKY;
    }

    /**
     * Static and holding only a SoftReference, so a handler on the long-lived thread does not keep
     * the service strongly reachable.
     */
    private static class MyHandler extends Handler {
        SoftReference<ThermalService> mServiceReference;

        private MyHandler(Looper looper, ThermalService service) {
            super(looper);
            mServiceReference = new SoftReference<ThermalService>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final ThermalService service = mServiceReference.get();
            switch (msg.what) {
                case MESSAGE_INIT -> service.init();
                case MESSAGE_SETTLEMENT -> {
                    service.mCollectorManager.settlement();
                    // The upload is queued as its own delayed message, so other messages can be
                    // handled during the one-minute gap.
                    sendEmptyMessageDelayed(MESSAGE_LOG, UPLOAD_LOG_DELAY);
                }
                case MESSAGE_LOG -> {
                    service.mThermalCollector.saveTempInfo();
                    ThermalInfoHelper.uploadThermalInfo(service);
                }
                case MESSAGE_SET_ALARM -> service.setAlarm();
            }
        }
    }
}
